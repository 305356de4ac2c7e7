package ru.symedor.radiocent.impl.player.utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;

import ru.symedor.radiocent.impl.player.TagHelper;

/**
 * Reads the current title (StreamTitle) from a Shoutcast/Icecast stream's in-stream metadata.
 */
public class IcyStreamMeta {

    private URL streamUrl;

    public IcyStreamMeta(URL streamUrl) {
        this.streamUrl = streamUrl;
    }

    /**
     * @return the current StreamTitle, "" when the stream sends none
     */
    public String getTitle() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) streamUrl.openConnection();
        connection.setRequestProperty("Icy-MetaData", "1");
        try {
            int metaInt;
            try {
                metaInt = Integer.parseInt(connection.getHeaderField("icy-metaint"));
            } catch (NumberFormatException e) {
                return "";
            }
            DataInputStream in = new DataInputStream(connection.getInputStream());
            // the metadata block follows metaInt bytes of audio; its first byte is its length / 16
            in.readFully(new byte[metaInt]);
            byte[] meta = new byte[in.readUnsignedByte() * 16];
            in.readFully(meta);
            // one char per byte, as TagHelper.decodeString expects before it re-decodes the title
            Matcher m = TagHelper.PATERN_FOR_TITLE.matcher(new String(meta, "Cp1252"));
            return m.find() ? m.group(1) : "";
        } finally {
            connection.disconnect();
        }
    }
}
