/*
 * Decorates another DatagramTransport so that every outgoing payload is AES-encrypted before it is
 * handed on, and every incoming payload is decrypted after the inner transport fills the packet.
 * Both directions point the caller's DatagramPacket at a fresh 2048-byte buffer whose data starts
 * at offset 50, so callers must read getData() together with getOffset(). Close, local port and
 * connect go straight to the inner transport.
 */
package app.net3;

import com.elviro.common.encrypt.AES;

import app.logging.LogConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

import org.apache.log4j.Logger;

/**
 * Wraps a transport and encrypts/decrypts every packet with AES-128.
 */
public class AesDatagramSocket implements DatagramTransport {

    private static Logger log = LogConfig.getLogger(AesDatagramSocket.class);

    /**
     * Transport that actually moves the bytes; every I/O call ends up here.
     */
    private DatagramTransport inner = null;

    private AES aes = null;

    private byte[] key;

    /**
     *  Constructor. The bytes of the given secret are used as the AES key.
     */
    public AesDatagramSocket(String sec, DatagramTransport i) {
        inner = i;
        // String.getBytes() uses the platform default charset, so the same secret yields the same
        // key bytes only where the charsets agree.
        key = sec.getBytes();
        try {
            aes = new AES(key, 128);
        } catch (Exception ex) {
            log.error(ex, ex);
        }
    }

    /**
     *  Constructor using the built-in default key.
     */
    public AesDatagramSocket(DatagramTransport i) {
        inner = i;
        key = new String("DEFAULT_KEY_PLACEHOLDER").getBytes();
        try {
            aes = new AES(key, 128);
        } catch (Exception ex) {
            log.error(ex, ex);
        }
    }

    @Override
    public void receive(DatagramPacket paramDatagramPacket) throws IOException {
        inner.receive(paramDatagramPacket);

        int cipherSize = 0;

        // decrypt the payload into a new buffer behind a 50 byte header
        byte[] encBytes = new byte[2048];
        try {
            // Only the bytes between the packet's offset and offset plus length are decrypted, so
            // any header the inner transport left in front of them is ignored.
            cipherSize = aes.decrypt(paramDatagramPacket.getData(), paramDatagramPacket.getOffset(), paramDatagramPacket.getLength(), encBytes, 50);
        } catch (Exception ex) {
            log.error(ex, ex);
            throw new IOException(ex);
        }

        // After this the packet no longer refers to the buffer the caller supplied; its offset is
        // 50 and its length is the decrypted size.
        paramDatagramPacket.setData(encBytes, 50, cipherSize);
    }

    @Override
    public void send(DatagramPacket paramDatagramPacket) throws IOException {
        int cipherSize = 0;

        // encrypt the payload into a new buffer behind a 50 byte header
        byte[] encBytes = new byte[2048];
        try {
            cipherSize = aes.encrypt(paramDatagramPacket.getData(), paramDatagramPacket.getOffset(), paramDatagramPacket.getLength(), encBytes, 50);
        } catch (Exception ex) {
            log.error(ex);
            throw new IOException(ex);
        }

        // The ciphertext goes into a new buffer each time, so the caller's plaintext array is
        // never overwritten, but the packet itself now points at the ciphertext.
        paramDatagramPacket.setData(encBytes, 50, cipherSize);

        if (log.isDebugEnabled())
            log.debug("after encryption size:" + paramDatagramPacket.getLength());

        inner.send(paramDatagramPacket);
    }

    @Override
    public void close() {
        inner.close();
    }

    @Override
    public int getLocalPort() {
        return inner.getLocalPort();
    }

    @Override
    public void connect(InetAddress address,int port)
    	    throws IOException {
    	inner.connect(address, port);
    }

}
