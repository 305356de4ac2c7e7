/*
 * Runs a local server socket and gives every accepted connection its own daemon thread. Each
 * thread records the request head in requests, then writes an ICY header followed by zero bytes
 * without end. The open list holds the live sockets, so drop can close them; close also stops
 * accepting new ones.
 */
package ru.symedor.radiocent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A radio stream on 127.0.0.1 in the test's hands: it keeps the head of every request it gets and answers each with
 * an endless ICY stream of silent bytes at 128 kbit/s; drop() cuts the open connections, as a lost network does.
 */
public class LoopbackStream {

    /**
     * A CopyOnWriteArrayList because serving threads add to it while the test thread reads its
     * size.
     */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    private final List<Socket> open = new CopyOnWriteArrayList<Socket>();
    private final ServerSocket server;

    public LoopbackStream() throws IOException {
        // Port 0 lets the system pick a free port, which port() reads back. The backlog is 50, and
        // only the loopback address is bound.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // Once close() shuts the server socket, accept throws; the empty catch
                        // then ends the loop and the thread quietly.
                        final Socket socket = server.accept();
                        open.add(socket);
                        Thread talk = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                        talk.setDaemon(true);
                        talk.start();
                    }
                } catch (IOException e) { }
            }
        });
        // Daemon threads, so neither the acceptor nor any serving thread keeps the JVM running
        // after the tests.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void drop() throws IOException {
        for (Socket socket : open) {
            socket.close();
        }
        // Each serving thread whose socket was closed fails on its next write and exits through
        // its catch.
        open.clear();
    }

    public void close() throws IOException {
        server.close();
        drop();
    }

    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            StringBuilder head = new StringBuilder();
            // Reading stops at the blank line that ends the HTTP head, or at end of stream.
            // readLine strips the CRLF, and every line is stored with '\n'.
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                head.append(line).append('\n');
            }
            requests.add(head.toString());
            OutputStream out = socket.getOutputStream();
            out.write("ICY 200 OK\r\nicy-br:128\r\ncontent-type:audio/mpeg\r\n\r\n".getBytes("UTF-8"));
            while (true) {
                // 1600 bytes every 100 ms is 16000 bytes per second, which is 128 kbit/s and
                // matches icy-br:128.
                out.write(new byte[1600]);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) { }
    }
}
