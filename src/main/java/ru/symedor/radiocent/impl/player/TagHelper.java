/*
 * Pulls the song title, station name and bitrate out of stream metadata with regular expressions,
 * and re-decodes title text whose bytes were read in the wrong charset. getTitle takes one
 * metadata string and runs its match through decodeString; getTags takes an array of header lines.
 * The charset detector is one static instance, reset after each use so the next call starts empty.
 */
package ru.symedor.radiocent.impl.player;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.universalchardet.UniversalDetector;

import ru.symedor.radiocent.domain.IRadioStation;
import ru.obnolio.utilcommons.StringUtils;

public class TagHelper {

    public static final String BITRATE = "bitrate";
    public static final String RADIO_NAME = "radioName";

    public static final Pattern PATERN_FOR_TITLE = Pattern.compile("StreamTitle='(.*?)'");
    public static final Pattern PATERN_FOR_RADIO_NAME = Pattern.compile("icy-name:(.*?)$");
    /**
     * Without MULTILINE, $ matches only at the end of the whole string, so each header must be its
     * own array element.
     */
    public static final Pattern PATERN_FOR_BITRATE = Pattern.compile("icy-br:(.*?)$");

    private static UniversalDetector detector = new UniversalDetector(null);

    /**
     * Takes one of two paths. For the three listed station ids with a detected charset, the bytes
     * are re-read in that charset and decoded as UTF-8. Every other case, a null station included,
     * treats each char as a windows-1252 byte and reads the bytes as windows-1251. Detection runs
     * on input.getBytes(), which uses the platform default charset.
     */
    public static String decodeString(String input, IRadioStation station) throws UnsupportedEncodingException {
        if (StringUtils.isEmpty(input)) return input;

        detector.handleData(input.getBytes(), 0, input.getBytes().length);
        detector.dataEnd();
        String encoding = detector.getDetectedCharset();
        detector.reset();
        if (encoding == null || station == null
                || !(station.getId().equals("02E5F3")
                    || station.getId().equals("01252E")
                    || station.getId().equals("0248A0"))) {
            return new String(input.getBytes("windows-1252"), "windows-1251");
        } else {
            return new String(input.getBytes(encoding), "UTF-8");
        }
    }

    public static Map<String, String> getTags(Object meta) {
        Map<String, String> result = null;
        // Returns null unless meta is a String[]; a later match overwrites an earlier one for the
        // same key.
        if (meta != null && meta instanceof String[]) {
            result = new HashMap<String, String>();
            String[] metaString = (String[]) meta;
            Matcher m;
            for (String str : metaString) {
                m = PATERN_FOR_RADIO_NAME.matcher(str);

                while (m.find()) {
                    result.put(RADIO_NAME, m.group(1));
                }

                m = PATERN_FOR_BITRATE.matcher(str);

                while (m.find()) {
                    result.put(BITRATE, m.group(1));
                }
            }
        }
        return result;
    }

    public static String getTitle(Object meta, final IRadioStation source) {
        String metaStr;
        if (meta != null && meta instanceof String) {
            metaStr = (String) meta;
            String result = "";
            try {
                Matcher m = PATERN_FOR_TITLE.matcher(metaStr);

                // When there are several matches, the last one wins.
                while (m.find()) {
                    result = m.group(1);
                }

                if (!StringUtils.isEmpty(result)) {
                    result = decodeString(result, source);
                } else {
                    // An empty match gives null, the same result as non-string meta.
                    return null;
                }
                return result.trim();
            } catch (UnsupportedEncodingException e) {
                Log.e("myLog", e.getMessage());
            }
        }
        return null;
    }
}
