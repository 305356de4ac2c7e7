// Stand-in for the native BASS sound library (its Java side, com.un4seen.bass.BASS), with the members Player calls.
// No sound device and no codec: nothing is heard. What the caller reads back is real: URL streams are read over HTTP
// (ICY metadata taken out of the audio bytes), tags, file positions and syncs come from the bytes really read, and a
// playing channel's position advances by its byte rate in real time. Set-and-get values are kept.
package com.un4seen.bass;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class BASS {

    public static final int BASS_CONFIG_NET_PROXY = 1, BASS_CONFIG_NET_BUFFER = 2, BASS_CONFIG_NET_TIMEOUT = 3,
            BASS_CONFIG_NET_READTIMEOUT = 4, BASS_CONFIG_NET_PLAYLIST = 5, BASS_CONFIG_FLOATDSP = 6,
            BASS_CONFIG_NET_AGENT = 7;
    public static final int BASS_TAG_META = 1, BASS_TAG_HTTP = 2, BASS_TAG_ICY = 3;
    public static final int BASS_SYNC_END = 1, BASS_SYNC_META = 2, BASS_SYNC_OGG_CHANGE = 3;
    public static final int BASS_FILEPOS_CURRENT = 0, BASS_FILEPOS_END = 1, BASS_FILEPOS_CONNECTED = 2,
            BASS_FILEPOS_BUFFER = 3;
    public static final int BASS_DATA_FFT256 = 0x80000000;
    public static final int BASS_FX_DX8_PARAMEQ = 1, BASS_FX_DX8_REVERB = 2;
    public static final int BASS_STREAM_AUTOFREE = 0x40000, BASS_STREAM_RESTRATE = 0x80000,
            BASS_STREAM_BLOCK = 0x100000, BASS_STREAM_STATUS = 0x800000;
    public static final int BASS_ATTRIB_VOL = 2;

    // Byte rate of a recorded file (128 kbit/s) and of a stream that names no icy-br
    static final int FILE_BYTE_RATE = 16000;

    public interface DOWNLOADPROC {
        void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
    }

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    public static class BASS_DX8_PARAMEQ {
        public float fCenter, fBandwidth, fGain;
    }

    public static class BASS_DX8_REVERB {
        public float fInGain, fReverbMix, fReverbTime, fHighFreqRTRatio;
    }

    private static final AtomicInteger handles = new AtomicInteger(0x10000);
    private static final Map<Integer, Object> config = new ConcurrentHashMap<Integer, Object>();
    private static final Map<Integer, Channel> channels = new ConcurrentHashMap<Integer, Channel>();
    private static final Map<Integer, Object> fxParams = new ConcurrentHashMap<Integer, Object>();
    private static volatile boolean paused;
    private static volatile float volume = 1;

    private static class Sync {
        int handle, type;
        SYNCPROC proc;
        Object user;
    }

    private static class Channel extends Thread {
        final int handle = handles.incrementAndGet();
        final List<Sync> syncs = new CopyOnWriteArrayList<Sync>();
        final Map<Integer, Float> attribs = new ConcurrentHashMap<Integer, Float>();
        final List<Integer> fx = new CopyOnWriteArrayList<Integer>();
        volatile boolean playing, freed, connected, autofree;
        volatile long length = -1, downloaded, tick;
        volatile double position;
        int rate = FILE_BYTE_RATE;
        Socket socket;
        InputStream in;
        int metaint, sinceMeta;
        volatile String meta;
        String[] httpTags, icyTags;
        DOWNLOADPROC proc;
        Object user;

        // Position in bytes, advanced by the byte rate while playing (up to the end of the file or the bytes read)
        synchronized long position() {
            long now = System.nanoTime();
            if (playing && !paused)
                position = Math.min(socket == null ? length : downloaded, position + (now - tick) / 1e9 * rate);
            tick = now;
            return (long) position;
        }

        // Reads one block of the stream; false at its end
        boolean readBlock() throws IOException {
            byte[] block = new byte[metaint > 0 ? Math.min(4096, metaint - sinceMeta) : 4096];
            int n = in.read(block);
            if (n < 0) return false;
            synchronized (this) { downloaded += n; }
            if (proc != null) proc.DOWNLOADPROC(ByteBuffer.wrap(block, 0, n), n, user);
            sinceMeta += n;
            if (metaint > 0 && sinceMeta == metaint) {
                sinceMeta = 0;
                int size = in.read() * 16;
                byte[] data = new byte[Math.max(size, 0)];
                for (int r = 0; r < size; ) {
                    int m = in.read(data, r, size - r);
                    if (m < 0) return false;
                    r += m;
                }
                String text = new String(data, Charset.forName("Cp1252")).replace("\0", "");
                if (size > 0 && !text.equals(meta)) {
                    meta = text;
                    fire(BASS_SYNC_META);
                }
            }
            return true;
        }

        @Override
        public void run() {
            if (socket != null) {
                try {
                    while (!freed && readBlock()) ;
                } catch (IOException e) { }
                connected = false;
                if (!freed) end();
            } else
                while (!freed) {
                    if (playing && position() >= length) {
                        playing = false;
                        end();
                    }
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) { }
                }
        }

        void end() {
            fire(BASS_SYNC_END);
            if (autofree) free(handle);
        }

        void fire(int type) {
            for (Sync s : syncs)
                if (s.type == type && !freed) s.proc.SYNCPROC(s.handle, handle, 0, s.user);
        }
    }

    /**
     * Always succeeds and ignores device, freq and flags; BASS itself fails when the device can't
     * be opened or when it is already initialised.
     */
    public static boolean BASS_Init(int device, int freq, int flags) {
        return true;
    }

    public static boolean BASS_SetConfig(int option, int value) {
        config.put(option, value);
        return true;
    }

    public static boolean BASS_SetConfigPtr(int option, Object value) {
        config.put(option, value == null ? "" : value);
        return true;
    }

    public static boolean BASS_Start() {
        for (Channel c : channels.values()) c.position();
        paused = false;
        return true;
    }

    public static boolean BASS_Pause() {
        for (Channel c : channels.values()) c.position();
        paused = true;
        return true;
    }

    /**
     * Only pauses, so a later BASS_Start resumes every channel; in BASS, stopping after a pause
     * keeps the paused channels from being resumed by BASS_Start.
     */
    public static boolean BASS_Stop() {
        return BASS_Pause();
    }

    public static boolean BASS_SetVolume(float value) {
        volume = value;
        return true;
    }

    // No plugin (codec) can be loaded
    public static int BASS_PluginLoad(String file, int flags) {
        return 0;
    }

    /**
     * Any existing file opens whatever its bytes, and flags other than BASS_STREAM_AUTOFREE are
     * ignored; BASS fails on a file it can't decode.
     */
    public static int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
        File f = new File(file);
        if (!f.isFile()) return 0;
        Channel c = new Channel();
        c.length = length > 0 ? length : f.length() - offset;
        c.autofree = (flags & BASS_STREAM_AUTOFREE) != 0;
        channels.put(c.handle, c);
        c.setDaemon(true);
        c.start();
        return c.handle;
    }

    // Connects (through the proxy set by BASS_CONFIG_NET_PROXY, with the BASS_CONFIG_NET_AGENT user agent), reads the
    // first block and goes on reading on the channel's own thread. 0 when the address can't be read.
    public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
        // BASS_STREAM_STATUS is ignored here, so proc gets only audio bytes, never the HTTP
        // headers that BASS passes to it under that flag.
        Channel c = new Channel();
        try {
            URI uri = new URI(url);
            String proxy = String.valueOf(config.containsKey(BASS_CONFIG_NET_PROXY) ? config.get(BASS_CONFIG_NET_PROXY) : "");
            String auth = proxy.contains("@") ? proxy.substring(0, proxy.lastIndexOf('@')) : null;
            String target = proxy.isEmpty() ? uri.getHost() + ":" + (uri.getPort() < 0 ? 80 : uri.getPort())
                    : proxy.substring(proxy.lastIndexOf('@') + 1);
            int colon = target.lastIndexOf(':');
            c.socket = new Socket();
            c.socket.connect(colon < 0 ? new InetSocketAddress(target, 80) : new InetSocketAddress(
                    target.substring(0, colon), Integer.parseInt(target.substring(colon + 1))),
                    intConfig(BASS_CONFIG_NET_TIMEOUT, 5000));
            c.socket.setSoTimeout(intConfig(BASS_CONFIG_NET_READTIMEOUT, 0));
            String path = uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            StringBuilder request = new StringBuilder("GET ").append(proxy.isEmpty() ? path
                    + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) : url).append(" HTTP/1.0\r\n");
            request.append("Host: ").append(uri.getHost()).append("\r\nIcy-MetaData: 1\r\n");
            if (config.get(BASS_CONFIG_NET_AGENT) != null)
                request.append("User-Agent: ").append(config.get(BASS_CONFIG_NET_AGENT)).append("\r\n");
            if (auth != null)
                request.append("Proxy-Authorization: Basic ")
                        .append(Base64.getEncoder().encodeToString(auth.getBytes("UTF-8"))).append("\r\n");
            if (offset > 0) request.append("Range: bytes=").append(offset).append("-\r\n");
            OutputStream out = c.socket.getOutputStream();
            out.write(request.append("\r\n").toString().getBytes("UTF-8"));
            out.flush();
            c.in = c.socket.getInputStream();
            List<String> lines = new ArrayList<String>();
            for (String line = readLine(c.in); !line.isEmpty(); line = readLine(c.in)) lines.add(line);
            String[] status = lines.isEmpty() ? new String[0] : lines.get(0).split(" ");
            if (status.length < 2 || !status[1].equals("200")) {
                c.socket.close();
                return 0;
            }
            for (String line : lines) {
                String name = line.contains(":") ? line.substring(0, line.indexOf(':')).trim().toLowerCase() : "";
                String value = line.substring(line.indexOf(':') + 1).trim();
                if (name.equals("icy-metaint")) c.metaint = Integer.parseInt(value);
                if (name.equals("icy-br")) c.rate = Integer.parseInt(value.split(",")[0]) * 125;
                if (name.equals("content-length")) c.length = Long.parseLong(value);
            }
            String[] tags = lines.toArray(new String[0]);
            if (lines.get(0).startsWith("ICY")) c.icyTags = tags;
            else c.httpTags = tags;
            c.proc = proc;
            c.user = user;
            c.connected = true;
            c.autofree = (flags & BASS_STREAM_AUTOFREE) != 0;
            channels.put(c.handle, c);
            if (!c.readBlock()) c.connected = false;
        } catch (Exception e) {
            try {
                if (c.socket != null) c.socket.close();
            } catch (IOException e1) { }
            channels.remove(c.handle);
            return 0;
        }
        c.setDaemon(true);
        c.start();
        return c.handle;
    }

    private static int intConfig(int option, int byDefault) {
        Object value = config.get(option);
        return value instanceof Integer ? (Integer) value : byDefault;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) throw new IOException("Connection closed");
            if (b != '\r') line.append((char) b);
        }
        return line.toString();
    }

    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        Channel c = channels.get(handle);
        if (c == null) return false;
        c.position();
        synchronized (c) {
            if (restart && c.socket == null) c.position = 0;
            c.playing = true;
        }
        return true;
    }

    public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        Channel c = channels.get(handle);
        if (c == null) return 0;
        Sync s = new Sync();
        s.handle = handles.incrementAndGet();
        s.type = type;
        s.proc = proc;
        s.user = user;
        c.syncs.add(s);
        return s.handle;
    }

    public static Object BASS_ChannelGetTags(int handle, int tags) {
        Channel c = channels.get(handle);
        if (c == null) return null;
        return tags == BASS_TAG_META ? c.meta : tags == BASS_TAG_HTTP ? c.httpTags : tags == BASS_TAG_ICY ? c.icyTags : null;
    }

    /**
     * Converts with the stream's byte rate, the unit position() counts in, for example 32000 bytes
     * at 16000 bytes a second gives 2.0; BASS converts by the channel's decoded sample format, so
     * its seconds for the same byte count differ.
     */
    public static double BASS_ChannelBytes2Seconds(int handle, long pos) {
        Channel c = channels.get(handle);
        return c == null || pos < 0 ? -1.0 : (double) pos / c.rate;
    }

    public static long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        Channel c = channels.get(handle);
        return c == null || pos < 0 ? -1 : (long) (pos * c.rate);
    }

    public static long BASS_ChannelGetLength(int handle, int mode) {
        Channel c = channels.get(handle);
        return c == null || c.socket != null ? -1 : c.length;
    }

    public static long BASS_ChannelGetPosition(int handle, int mode) {
        Channel c = channels.get(handle);
        return c == null ? -1 : c.position();
    }

    public static boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        Channel c = channels.get(handle);
        if (c == null || c.socket != null || pos < 0 || pos > c.length) return false;
        c.position();
        synchronized (c) {
            c.position = pos;
        }
        return true;
    }

    public static long BASS_StreamGetFilePosition(int handle, int mode) {
        Channel c = channels.get(handle);
        if (c == null) return -1;
        long position = c.position();
        switch (mode) {
            case BASS_FILEPOS_CURRENT:
                return position;
            case BASS_FILEPOS_END:
                return c.socket == null || c.length >= 0 ? c.length : c.downloaded;
            case BASS_FILEPOS_BUFFER:
                return c.socket == null ? -1 : c.downloaded - position;
            case BASS_FILEPOS_CONNECTED:
                return c.socket == null ? -1 : c.connected ? 1 : 0;
        }
        return -1;
    }

    // No decoder: a live channel has no sample or FFT data to give (0); a freed one gives -1
    public static int BASS_ChannelGetData(int handle, ByteBuffer buffer, int length) {
        return channels.containsKey(handle) ? 0 : -1;
    }

    /**
     * priority is ignored and every type but BASS_FX_DX8_PARAMEQ gets reverb parameters; BASS
     * orders effects by priority and fails on a type it doesn't know.
     */
    public static int BASS_ChannelSetFX(int handle, int type, int priority) {
        Channel c = channels.get(handle);
        if (c == null) return 0;
        int fx = handles.incrementAndGet();
        fxParams.put(fx, type == BASS_FX_DX8_PARAMEQ ? new BASS_DX8_PARAMEQ() : new BASS_DX8_REVERB());
        c.fx.add(fx);
        return fx;
    }

    public static boolean BASS_FXSetParameters(int handle, Object params) {
        Object stored = fxParams.get(handle);
        return stored != null && copy(params, stored);
    }

    public static boolean BASS_FXGetParameters(int handle, Object params) {
        Object stored = fxParams.get(handle);
        return stored != null && copy(stored, params);
    }

    private static boolean copy(Object from, Object to) {
        if (from.getClass() != to.getClass()) return false;
        try {
            for (Field f : from.getClass().getFields()) f.set(to, f.get(from));
        } catch (IllegalAccessException e) {
            return false;
        }
        return true;
    }

    public static boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
        Channel c = channels.get(handle);
        if (c == null) return false;
        c.attribs.put(attrib, value);
        return true;
    }

    // Frees a MOD music; there are none here (streams are freed with BASS_StreamFree)
    public static boolean BASS_MusicFree(int handle) {
        return false;
    }

    public static boolean BASS_StreamFree(int handle) {
        return free(handle);
    }

    public static boolean BASS_ChannelStop(int handle) {
        Channel c = channels.get(handle);
        if (c == null) return false;
        c.position();
        c.playing = false;
        return true;
    }

    private static boolean free(int handle) {
        Channel c = channels.remove(handle);
        if (c == null) return false;
        c.freed = true;
        c.playing = false;
        for (Integer fx : c.fx) fxParams.remove(fx);
        try {
            if (c.socket != null) c.socket.close();
        } catch (IOException e) { }
        return true;
    }
}
