package app.cli;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

import org.apache.sshd.common.Factory;
import org.apache.sshd.server.Command;
import org.apache.sshd.server.ExitCallback;
import org.junit.Assume;
import org.junit.Test;

/**
 * The SSH shell and the TCP CLI stop reading when the client closes its input. Their classes are
 * reached by name: they compile once the VPN engine's PeerInfo is in the build, and these tests are
 * skipped until then.
 */
public class CliEofTest {

    private static Class<?> cliClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            Assume.assumeNoException(e);
            return null;
        }
    }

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
    @SuppressWarnings("unchecked")
    public void theSshShellExitsAtEndOfInput() throws Exception {
        Command shell = ((Factory<Command>) cliClass("app.cli.ShellFactory").newInstance()).create();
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
        Class<?> type = cliClass("app.cli.CliServer");
        Method readLine = type.getDeclaredMethod("readLine", InputStream.class, OutputStream.class);
        readLine.setAccessible(true);
        Object server = type.getConstructor(int.class).newInstance(0);
        assertNull(readLine.invoke(server, new ByteArrayInputStream("ab".getBytes()), sink(new StringBuilder())));
    }
}
