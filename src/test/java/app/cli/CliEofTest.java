package app.cli;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.apache.sshd.server.Command;
import org.apache.sshd.server.ExitCallback;
import org.junit.Assume;
import org.junit.Test;

/**
 * The SSH shell and the TCP CLI stop reading when the client closes its input.
 */
public class CliEofTest {

    /** Collects what is written, and fails a writer that floods it instead of stopping. */
    private static OutputStream sink(final StringBuilder written) {
        return new OutputStream() {
            public void write(int b) throws IOException {
                if (written.length() > 100) {
                    throw new IOException("flooded");
                }
                written.append((char) b);
            }
        };
    }

    @Test(timeout = 5000)
    public void theSshShellExitsAtEndOfInput() throws Exception {
        Command shell = new ShellFactory().create();
        StringBuilder out = new StringBuilder();
        final CountDownLatch exited = new CountDownLatch(1);
        shell.setInputStream(new ByteArrayInputStream("\r".getBytes()));
        shell.setOutputStream(sink(out));
        shell.setExitCallback(new ExitCallback() {
            public void onExit(int exitValue) {
                exited.countDown();
            }

            public void onExit(int exitValue, String exitMessage) {
                exited.countDown();
            }
        });
        shell.start(null);
        exited.await();
        assertEquals("\r\n#\r\n\r\n#", out.toString());
    }

    @Test(timeout = 5000)
    public void theTcpCliReadsNoLineAtEndOfInput() throws Exception {
        Method readLine = CliServer.class.getDeclaredMethod("readLine", InputStream.class, OutputStream.class);
        readLine.setAccessible(true);
        assertNull(readLine.invoke(new CliServer(0), new ByteArrayInputStream("ab".getBytes()), sink(new StringBuilder())));
    }

    /** Starts the TCP CLI on a free port and returns the port. */
    private static int startTcpCli() throws Exception {
        ServerSocket free = new ServerSocket(0);
        final int port = free.getLocalPort();
        free.close();
        Thread server = new Thread() {
            public void run() {
                new CliServer(port).listen();
            }
        };
        server.setDaemon(true);
        server.start();
        return port;
    }

    private static Socket connect(InetAddress address, int port) throws Exception {
        while (true) {
            try {
                return new Socket(address, port);
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
    }

    @Test(timeout = 5000)
    public void theTcpCliPromptsASecondClientWhileTheFirstIsSilent() throws Exception {
        int port = startTcpCli();
        Socket silent = connect(InetAddress.getByName("127.0.0.1"), port);
        Socket second = new Socket("127.0.0.1", port);
        byte[] prompt = new byte[6];
        new DataInputStream(second.getInputStream()).readFully(prompt);
        assertEquals("Login:", new String(prompt));
        second.close();
        silent.close();
    }

    @Test(timeout = 10000)
    public void theTcpCliClosesAConnectionFromAnotherHost() throws Exception {
        InetAddress other = null;
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) other = address;
            }
        }
        Assume.assumeNotNull(other);
        Socket socket = connect(other, startTcpCli());
        assertEquals(-1, socket.getInputStream().read());
        socket.close();
    }
}
