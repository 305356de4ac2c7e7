// Stand-in for the station feed (xml.station-feed.example, stream.station-feed.example) and its radio streams, on
// port 80 of 127.0.0.1 (the run points those host names here through stubs/hosts). From the data files in stubs/feed
// (system property feed.dir) it serves /country/, /genre/ and /convert/?format=json as they are, /pls/<id> (one entry
// per bitrate of the station whose StationID decodes to <id>) and /stream/<id>/<kbps>: an ICY stream (icy-metaint) of
// silent MPEG audio frames sent in real time, whose StreamTitle (titles.txt, sent in cp1251) changes every
// feed.titlePeriod ms (default 8000). The streams of the stations listed in offline.txt answer 404.
// Run alone (as root, for port 80): java stubs/ru/symedor/radiocent/stub/StationFeedServer.java
package ru.symedor.radiocent.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StationFeedServer {

    private static final String STREAM_URL = "http://stream.station-feed.example/stream/";
    private static final int METAINT = 4096;
    private static final List<Integer> BITRATES = Arrays.asList(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224,
            256, 320);
    private static final Pattern STATION = Pattern.compile(
            "\"id\": *\"([0-9a-fA-F]+)\".*\"nm\": *\"(.*?)\".*\"btr\": *\"(.*?)\"");

    private static Thread acceptor;

    public static void main(String[] args) throws Exception {
        start();
        acceptor.join();
    }

    // Starts the server once per JVM (the flag is a system property, as test sandboxes load this class anew)
    public static synchronized void start() throws IOException {
        if (System.getProperty("feed.server.started") != null) return;
        final ServerSocket server = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
        System.setProperty("feed.server.started", "true");
        acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true)
                    try {
                        final Socket socket = server.accept();
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    serve(socket);
                                } catch (IOException e) {
                                } finally {
                                    try {
                                        socket.close();
                                    } catch (IOException e) { }
                                }
                            }
                        });
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        return;
                    }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static File data(String name) {
        return new File(System.getProperty("feed.dir", "stubs/feed"), name);
    }

    private static void serve(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        String request = readLine(in);
        while (!readLine(in).isEmpty()) ;
        String[] parts = request.split(" ");
        String path = parts.length > 1 ? parts[1] : "";
        path = path.startsWith("http://") ? path.substring(path.indexOf('/', 7)) : path;
        OutputStream out = socket.getOutputStream();
        if (path.equals("/country/") || path.equals("/genre/"))
            answer(out, "application/json", Files.readAllBytes(data(path.replace("/", "") + ".json").toPath()));
        else if (path.startsWith("/convert/"))
            answer(out, "application/json", Files.readAllBytes(data("stations.json").toPath()));
        else if (path.startsWith("/pls/") && station(path.substring(5)) != null) {
            String[] station = station(path.substring(5));
            String[] bitrates = station[2].split(" ");
            StringBuilder pls = new StringBuilder("[playlist]\nnumberofentries=" + bitrates.length + "\n");
            for (int i = 1; i <= bitrates.length; i++)
                pls.append("file").append(i).append("=").append(STREAM_URL).append(station[0]).append("/")
                        .append(bitrates[i - 1]).append("\nbitrate").append(i).append("=").append(bitrates[i - 1])
                        .append("\nagent").append(i).append("=RadioCent\n");
            answer(out, "audio/x-scpls", pls.append("version=2\n").toString().getBytes("UTF-8"));
        } else if (path.matches("/stream/\\d+/\\d+") && streamed(path.split("/")[2], path.split("/")[3]))
            stream(out, station(path.split("/")[2])[1], Integer.parseInt(path.split("/")[3]));
        else
            out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
        out.flush();
    }

    // {PLS id, name, bitrates} of the station whose StationID decodes to the PLS id, as the app decodes it
    private static String[] station(String plsId) throws IOException {
        for (String line : Files.readAllLines(data("stations.json").toPath(), Charset.forName("UTF-8"))) {
            Matcher m = STATION.matcher(line);
            if (m.find() && String.valueOf(Integer.parseInt(m.group(1), 16) ^ 213559).equals(plsId))
                return new String[] {plsId, m.group(2), m.group(3)};
        }
        return null;
    }

    // Whether the station has a stream at this bitrate and is not offline
    private static boolean streamed(String plsId, String kbps) throws IOException {
        String[] station = station(plsId);
        return station != null && Arrays.asList(station[2].split(" ")).contains(kbps)
                && BITRATES.contains(Integer.parseInt(kbps)) && !Files.readAllLines(data("offline.txt").toPath()).contains(plsId);
    }

    private static void answer(OutputStream out, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(body);
    }

    // Streams MPEG-1 layer III frames (48 kHz: 3 bytes per kbit/s, 125 bytes per second per kbit/s) in real time
    private static void stream(OutputStream out, String name, int kbps) throws IOException {
        out.write(("ICY 200 OK\r\nicy-name:" + name + "\r\nicy-br:" + kbps + "\r\nicy-metaint:" + METAINT
                + "\r\ncontent-type:audio/mpeg\r\n\r\n").getBytes("UTF-8"));
        byte[] frame = new byte[3 * kbps];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) (BITRATES.indexOf(kbps) << 4 | 1 << 2);
        frame[3] = (byte) 0xC0;
        List<String> titles = new ArrayList<String>();
        for (String t : Files.readAllLines(data("titles.txt").toPath(), Charset.forName("UTF-8")))
            if (!t.trim().isEmpty()) titles.add(t.trim());
        long period = Long.getLong("feed.titlePeriod", 8000), start = System.currentTimeMillis();
        int lastTitle = -1;
        for (long sent = 0; ; sent += METAINT) {
            byte[] block = new byte[METAINT];
            for (int i = 0; i < METAINT; i++) block[i] = frame[(int) ((sent + i) % frame.length)];
            long due = start + sent * 1000 / (125L * kbps);
            try {
                Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                return;
            }
            out.write(block);
            int title = (int) ((System.currentTimeMillis() - start) / period % titles.size());
            byte[] meta = title == lastTitle ? new byte[0]
                    : ("StreamTitle='" + titles.get(title) + "';").getBytes(Charset.forName("Cp1251"));
            lastTitle = title;
            byte[] padded = Arrays.copyOf(meta, (meta.length + 15) / 16 * 16);
            out.write(padded.length / 16);
            out.write(padded);
            out.flush();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) throw new IOException("Connection closed");
            if (b != '\r') line.append((char) b);
        }
        return line.toString();
    }
}
