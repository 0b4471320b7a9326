/*
 * Helpers shared by the proxy tests. startWebServer runs a daemon thread that answers each
 * connection with a fixed 200 reply and stores the request head in lastHead. startInstance
 * configures an instance through AppLifecycle attributes and waits until it accepts connections,
 * and exchange sends one request and reads until the other side closes.
 */
package app.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import config.AppLifecycle;

/**
 * A web server on loopback that answers every request "hello" and keeps the last request head,
 * and helpers that start proxy instances through AppLifecycle and talk to them.
 */
class ProxyTestSupport {

    /**
     * Volatile because the web server thread writes it and the test threads read it.
     */
    static volatile String lastHead;

    static int startWebServer() throws IOException {
        final ServerSocket server = new ServerSocket(0);
        Thread thread = new Thread() {
            public void run() {
                while (true) {
                    try (Socket s = server.accept()) {
                        lastHead = readHead(s.getInputStream());
                        s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 5\r\n\r\nhello".getBytes());
                    } catch (IOException e) {
                        // Any IOException, from accept or from one connection, ends the loop and
                        // the server thread.
                        return;
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        // Reads one byte at a time, so nothing past the blank line that ends the head is consumed;
        // end of stream also stops it, returning what was read.
        while (!head.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0) {
            head.append((char) c);
        }
        return head.toString();
    }

    static int freePort() throws IOException {
        // Port 0 lets the system choose a free port, which is released again for the instance to
        // bind.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts the instance on a free loopback port, with the given settings (key, value, ...). */
    static int startInstance(String id, String... settings) throws Exception {
        int port = freePort();
        AppLifecycle.setAttribute(id, "listenPort", "" + port);
        AppLifecycle.setAttribute(id, "listenAddr", "127.0.0.1");
        AppLifecycle.setAttribute(id, "listenAddrMode", "0");
        // Settings come as key/value pairs; an odd count makes settings[i + 1] throw.
        for (int i = 0; i < settings.length; i += 2) {
            AppLifecycle.setAttribute(id, settings[i], settings[i + 1]);
        }
        AppLifecycle.start(id);
        // Tries up to 100 connections, 50 ms apart, about five seconds, before giving up on the
        // instance.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return port;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IOException(id + " does not listen");
    }

    /** Sends the text to the port and reads the reply until the other side closes. */
    static String exchange(int port, String text) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(5000);
            s.getOutputStream().write(text.getBytes());
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            int n;
            // Reads until end of stream; a peer that never closes ends this with a timeout after 5
            // seconds.
            while ((n = s.getInputStream().read(data)) >= 0) {
                reply.write(data, 0, n);
            }
            return reply.toString();
        }
    }
}
