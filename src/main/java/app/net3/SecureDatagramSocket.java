package app.net3;

import com.elviro.common.encrypt.AES;
import com.elviro.common.encrypt.EncryptionInterface;
import com.elviro.common.encrypt.PasswordEncryptor;
import com.elviro.vpn.common.ConfigManager;
import com.elviro.vpn.common.MessageSender;

import app.logging.LogConfig;
import compress.CleverCompress;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

import org.apache.log4j.Logger;

/**
 * Implements encryption and compression for a datagram socket.  It will
 * encrypt/decrypt and compress/decompress the payload being sent/received by
 * this instance of a socket.  The transport wrapped by this object is expected
 * to implement DatagramTransport.
 */
public class SecureDatagramSocket implements DatagramTransport {

    private static Logger log = LogConfig.getLogger(SecureDatagramSocket.class);

    private DatagramTransport inner = null;

    private boolean compressEnabled = true;

    private CleverCompress compressor = new CleverCompress();

    private int encryptionMode = 0; // 0 = none, 1 = xor, 4 = AES

    private static Class customCipherClass = null;
    private EncryptionInterface cipher = null;

    private static long sentCount = 0L;

    private byte[] encryptBuffer = new byte[1600];

    private boolean cloneOutput = false; // true if multithreaded transport

    /**
     * Constructor. For AES mode the cipher is set up from the configuration,
     * either the default AES or a configured custom encryption class.
     */
    public SecureDatagramSocket(DatagramTransport i, boolean c, int m)
            throws Exception {
        inner = i;
        /* Transports that will have more than one thread
         * writing into the same packet.
         */
        if (inner instanceof SessionTransport
                || inner instanceof ReliableDatagramTransport) {
            cloneOutput = true;
        }
        compressEnabled = c;
        encryptionMode = m;

        // make sure the class instance is initialized
        if (encryptionMode == 4) {
            try {
                boolean useDefaultEncryption = ConfigManager.getBoolean("useDefaultEncryption", true);
                if (useDefaultEncryption) {
                    int keyStrength = ConfigManager.getInt("AES_Strength", 128);
                    if (keyStrength != 128 && keyStrength != 192 && keyStrength != 256) {
                        log.error("The AES strength must be one of 128,192,256. Use defaul strength: 128");
                        keyStrength = 128;
                    }
                    if (keyStrength != 128) {
                        log.info("You are using AES " + keyStrength + " encryption.");
                    }
                    cipher = new AES(xorKey, keyStrength);
                } else {
                    // load the customized encryption instance for the first time
                    if (customCipherClass == null) {
                        String cipherClassName = ConfigManager.getValue("customizedEncryptionClass");
                        if (cipherClassName != null && cipherClassName.trim().length() > 0) {
                            customCipherClass = Class.forName(cipherClassName);
                        } else {
                            log.error("You need to configure Customized Encryption Class name first. The key is \"customizedEncyptionClass\"");
                        }
                    }
                    // then initialize this class instance
                    try {
                        log.info("Initialize the customized encryption class instance.");
                        // Pass the key to encryption class as something internal
                        EncryptionInterface.threadLocal.set(xorKey);
                        cipher = (EncryptionInterface) customCipherClass.newInstance();
                    } catch (Exception ex) {
                        log.error(ex, ex);
                        throw ex;
                    }
                }
            } catch (Exception ex) {
                log.error(ex, ex);
                throw ex;
            }
        }
    } // constructor

    /**
     * This method reads packets and decrypts and then decompresses it after
     * forwarding the request to the wrapped class. Note we decrypt the payload
     * only.
     *
     * @param p
     *            DatagramPacket Packet on which to read data
     * @throws IOException
     *             Thrown if there is a nextwork layer error.
     */
    @Override
    public synchronized void receive(DatagramPacket p) throws IOException {

        inner.receive(p);

        if (statsListener != null)
            statsListener.addBytes(p.getLength());

        // Skip packets of minimal size, i.e. have no payload
        if (p.getLength() <= 1) {
            return;
        }

        if (!encryptionDisabled && encryptionMode != 0) {
            if (encryptionMode == 1) {
                if (log.isDebugEnabled())
                    log.debug("decrypt xor");
                xorInPlace(p.getData(), p.getOffset(), p.getLength(), xorKey);
            } else if (encryptionMode == 4) {
                int cipherSize = 0;
                byte[] encBytes = new byte[1600];
                try {
                    cipherSize = cipher.decrypt(p.getData(), p.getOffset(), p.getLength(), encBytes, 50);
                } catch (Exception ex) {
                    log.error(ex, ex);
                    throw new IOException(ex);
                }
                p.setData(encBytes, 50, cipherSize);
            } else {
                log.error("Can't support this encryption:" + encryptionMode);
            }
        }

        if (!compressEnabled) {
            log.debug("no unzip");
            return;
        }

        compressor.decompressPacket(p);

    } // method receive

    /**
     * This method first compresses then encrypts a payload and forwards it to
     * the wrapped class.
     *
     * @param t
     *            DatagramPacket Packet to be sent. The payload will be
     *            compressed and encrypted.
     * @throws IOException
     *             Thrown if there is a nextwork layer error.
     */
    @Override
    public void send(DatagramPacket t) throws IOException {

        if (log.isDebugEnabled())
            log.debug("send raw size:" + t.getLength());

        // remember whether this is a ping packet
        boolean isPing = false;
        if (MessageSender.isPingPacket(t.getData(), t.getOffset()))
            isPing = true;

        if (!compressEnabled) {
            if (log.isDebugEnabled())
                log.debug("no zip");
        } else {
            compressor.compressPacket(t);
        }

        if (!encryptionDisabled) {
            if (log.isDebugEnabled())
                log.debug("before encrypt size:" + t.getLength());

            // Encryption is enable
            if (encryptionMode != 0) {
                if (encryptionMode == 1) {
                    xorInPlace(t.getData(), t.getOffset(), t.getLength(), xorKey);
                    if (log.isDebugEnabled())
                        log.debug("encrypt xor");
                } else if (encryptionMode == 4) {
                    int cipherSize = 0;
                    try {
                        cipherSize = cipher.encrypt(t.getData(), t.getOffset(), t.getLength(), encryptBuffer, 50);
                    } catch (Exception ex) {
                        log.error(ex);
                        throw new IOException(ex);
                    }
                    t.setData(cloneOutput ? (byte[]) encryptBuffer.clone() : encryptBuffer, 50, cipherSize);
                    if (log.isDebugEnabled())
                        log.debug("after encryption size:" + t.getLength());
                } else {
                    log.error("Can't support this encryption:" + encryptionMode);
                }
            }

        }

        if (log.isDebugEnabled()) {
            log.debug("p:" + t.getLength());
            log.debug("p dst port:" + t.getPort());
            log.debug("p dst address:" + t.getAddress());
        }

        // Clear the flags byte in front of the payload, and set it to 1
        // if this is a "ping" packet
        int flagPtr = t.getOffset() - 1;
        if (flagPtr >= 0) {
            t.getData()[flagPtr] = (byte) (0x00);
            if ( isPing ) {
                t.getData()[flagPtr] = (byte) (0x01);
            }
        }

        inner.send(t);

        if (log.isDebugEnabled())
            log.debug("send 4:" + sentCount);

        // if we're measuring data rate, record the status of sending.
        if (statsListener != null)
            statsListener.addBytes(t.getLength());

        if (log.isDebugEnabled()) {
            log.debug("send end:" + sentCount);
            sentCount++;
        }

    } // method send

    private byte[] xorCopy(byte[] src, int offset, int count, byte[] key) {
        byte[] buf = src;
        if (encryptionMode == 0) {
            return buf;
        }

        buf = new byte[1600];
        int i1 = 0;
        for (int i2 = 0; i2 < count; i2++) {
            buf[offset + i2] = (byte) (src[offset + i2] ^ key[i1]);
            i1++;
            if (i1 == xorKeyLength) {
                i1 = 0;
            }
        }
        return buf;

    }

    /**
     * This method will apply a XOR encryption algorithm to a data packet basing
     * on a given key. The key consists of bytes and every byte will be XOR'ed
     * onto bytes in the packet. Note the size of the byte array containing
     * the packet may be bigger than the actual packet.
     */
    private void xorInPlace(byte[] src, int offset, int count, byte[] key) {
        int i1 = 0;
        for (int i2 = 0; i2 < count; i2++) {
            src[offset + i2] = (byte) (src[offset + i2] ^ key[i1]);
            i1++;
            if (i1 == xorKeyLength) {
                i1 = 0;
            }
        }
    }

    /**
     * Forward the close request to the wrapped class.
     */
    @Override
    public void close() {
        inner.close();
    }

    /**
     * Forward connect request to inner class.
     */
    @Override
    public void connect(InetAddress address,int port)
    	    throws IOException {
    	inner.connect(address, port);
    }

    /**
     * Forward getLocalPort request to inner class.
     */
    @Override
    public int getLocalPort() {
        return inner.getLocalPort();
    }

    /**
     * Receives the sizes of received and sent packets for rate accounting.
     */
    private static RateSettings statsListener = null;

    public static void setStatsListener(RateSettings rs) {
        statsListener = rs;
    }

    /**
     * Set from the disableEncryption system property to turn off encryption
     */
    private static boolean encryptionDisabled = false;


    static {
        // This is our default key, used for XOR and AES
        xorKey = PasswordEncryptor.getInstance().decrypt("4cvvULVVTKsSo1qCZr3nba==").getBytes();

        xorKeyLength = SecureDatagramSocket.xorKey.length;

        // Look for disable encryption flag
        encryptionDisabled = System.getProperty("disableEncryption", "false")
                .toLowerCase().equals("true");
    }
    /**
     * The XOR key
     */
    private static byte[] xorKey;
    /**
     * The length of XOR key text
     */
    private static int xorKeyLength;

    /**
     * Returns xor key byte array.
     */
    public static byte[] getXorKey() {
        return xorKey;
    }

    /**
     * Set the xor key text byte array.
     */
    public static void setXorKey(byte[] s) {
        xorKey = s;
        xorKeyLength = xorKey.length;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(inner);
        return buffer.toString();
    }

} // class SecureDatagramSocket
