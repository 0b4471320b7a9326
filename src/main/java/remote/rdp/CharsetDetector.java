/*
 * Guesses the charset of a byte array. A byte order mark decides at once; otherwise detect scans
 * the bytes, tracking whether any byte has its top bit set and whether every such byte starts a
 * well-formed UTF-8 style sequence, then picks US-ASCII, UTF-8 or the configured default. The
 * default comes from the constructor or setCharset and falls back to the charset named by
 * file.encoding. The static detectFile methods read the head of a file and run the same check on
 * it.
 */
package remote.rdp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;

public class CharsetDetector {
    /**
     * Without an explicit default, detect falls back to the platform charset named by
     * file.encoding.
     */
    public CharsetDetector(byte[] data) {
        this.data = data;
        this.charset = defaultCharset();
    }

    public CharsetDetector(byte[] data, Charset defaultCharset) {
        this.data = data;
        // Going through setCharset means a null default is replaced by the platform charset.
        this.setCharset(defaultCharset);
    }

    public void setCharset(Charset charset) {
        if (charset != null)
            this.charset = charset;
        else
            this.charset = defaultCharset();
    }

    /**
     * When true, data with no top-bit byte reports the configured default instead of US-ASCII.
     */
    public void setAsciiDefault(boolean value) {
        asciiDefault = value;
    }

    public boolean isAsciiDefault() {
        return asciiDefault;
    }

    public Charset getCharset() {
        return charset;
    }

    /**
     * Examines the data and returns a likely candidate for the charset it is
     * encoded with. A byte order mark selects UTF-8 or UTF-16. Data without
     * any byte that has the top bit set is reported as US-ASCII, unless ASCII
     * default is set, in which case the default charset is returned. Data
     * that is valid UTF-8 is reported as UTF-8; otherwise the default charset
     * is returned.
     *
     * @return the detected charset
     */
    public Charset detect() {
        // Byte order marks are checked before the scan; a UTF-16 mark of either order returns the
        // generic UTF-16 charset, whose decoder reads the mark itself to choose the byte order.
        if (hasUtf8Bom(data))
            return Charset.forName("UTF-8");
        if (hasUtf16LeBom(data) || hasUtf16BeBom(data))
            return Charset.forName("UTF-16");

        byte c, b, a, k, m, n;
        boolean utf8 = true;
        boolean topBitSet = false;
        int len = data.length;

        // Final locals with constant initializers are compile-time constants, so they can serve as
        // the case labels of the switch below.
        final char oneByte = 0;
        final char twoByte = 1;
        final char threeByte = 2;
        final char fourByte = 3;
        final char fiveByte = 4;
        final char sixByte = 5;

        for (int i = 0; i < len - 6; ++i) {
            a = data[i];
            b = data[i + 1];
            c = data[i + 2];
            k = data[i + 3];
            m = data[i + 4];
            n = data[i + 5];

            char occurance = oneByte;

            // A negative byte has its top bit set, that is, it is 0x80 or above, so the data is
            // not plain 7-bit ASCII.
            if (a < 0) {
                topBitSet = true;

                // Lead ranges in signed form: -64..-33 is 0xC0..0xDF, -32..-17 is 0xE0..0xEF,
                // -16..-9 is 0xF0..0xF7, -8..-5 is 0xF8..0xFB and -4..-3 is 0xFC..0xFD; each needs
                // one to five following bytes in -128..-65, that is 0x80..0xBF.
                if (isTwoByteLead(a)) {
                    if (!isTrailByte(b))
                        utf8 = false;
                    else
                        occurance = twoByte;
                } else if (isThreeByteLead(a)) {
                    if (!isTrailByte(b) || !isTrailByte(c))
                        utf8 = false;
                    else
                        occurance = threeByte;
                } else if (isFourByteLead(a)) {
                    if (!isTrailByte(b) || !isTrailByte(c) || !isTrailByte(k))
                        utf8 = false;
                    else
                        occurance = fourByte;
                } else if (isFiveByteLead(a)) {
                    if (!isTrailByte(b) || !isTrailByte(c) || !isTrailByte(k) || !isTrailByte(m))
                        utf8 = false;
                    else
                        occurance = fiveByte;
                } else if (isSixByteLead(a)) {
                    if (!isTrailByte(b) || !isTrailByte(c) || !isTrailByte(k) || !isTrailByte(m) || !isTrailByte(n))
                        utf8 = false;
                    else
                        occurance = sixByte;
                } else {
                    // A top-bit byte that is a trail byte standing alone, or 0xFE or 0xFF, cannot
                    // start a sequence.
                    utf8 = false;
                }
            }
            // The first bad sequence ends the scan; topBitSet is already true at that point, so
            // the default charset is returned.
            if (utf8 == false)
                break;

            // skip the trail bytes of a valid multi-byte sequence
            switch (occurance) {
            case oneByte:
                break;
            case twoByte:
                i += 1;
                break;
            // Example: 0xE2 0x82 0xAC gives a = -30, a three-byte lead, with b = -126 and c = -84
            // both trail bytes; i advances by 2 here and by 1 in the loop header, landing on the
            // byte after the sequence.
            case threeByte:
                i += 2;
                break;
            case fourByte:
                i += 3;
                break;
            case fiveByte:
                i += 4;
                break;
            case sixByte:
                i += 5;
                break;
            }
        }

        // With no top-bit byte seen, UTF-8 and ASCII read the data the same way, so asciiDefault
        // only decides which name is reported.
        if (!topBitSet)
            return (asciiDefault) ? charset : Charset.forName("US-ASCII");

        if (utf8) {
            return Charset.forName("UTF-8");
        } else {
            return charset;
        }
    }

    /**
     * Reads up to len bytes from the start of the file in a single read call and closes the stream
     * before detecting.
     */
    public static Charset detectFile(File source, int len) throws FileNotFoundException, IOException {
        FileInputStream fin;
        fin = new FileInputStream(source);
        byte[] data = new byte[len];
        fin.read(data);
        fin.close();

        CharsetDetector cd = new CharsetDetector(data);
        // This is the same default the one-argument constructor already set.
        cd.setCharset(defaultCharset());
        return cd.detect();

    }

    public static Charset detectFile(File source, int len, Charset defaultCharset)
            throws FileNotFoundException, IOException {
        FileInputStream fin;
        fin = new FileInputStream(source);
        byte[] data = new byte[len];
        fin.read(data);
        fin.close();

        // A null defaultCharset becomes the platform charset through setCharset.
        CharsetDetector cd = new CharsetDetector(data);
        cd.setCharset(defaultCharset);
        return cd.detect();

    }

    private static boolean isTrailByte(byte b) {
        return (-128 <= b && b <= -65);
    }

    private static boolean isTwoByteLead(byte b) {
        return (-64 <= b && b <= -33);
    }

    private static boolean isThreeByteLead(byte b) {
        return (-32 <= b && b <= -17);
    }

    private static boolean isFourByteLead(byte b) {
        return (-16 <= b && b <= -9);
    }

    private static boolean isFiveByteLead(byte b) {
        return (-8 <= b && b <= -5);
    }

    private static boolean isSixByteLead(byte b) {
        return (-4 <= b && b <= -3);
    }

    /**
     * Returns the default charset as determined by the value of the
     * <code>"file.encoding"</code> system property.
     *
     * @return the default charset
     */
    public static Charset defaultCharset() {
        return Charset.forName(System.getProperty("file.encoding"));
    }

    private static boolean hasUtf8Bom(byte[] data) {
        return (data[0] == (byte) 0xef && data[1] == (byte) 0xbb && data[2] == (byte) 0xbf);
    }

    private static boolean hasUtf16LeBom(byte[] data) {
        return (data[0] == (byte) 0xff && data[1] == (byte) 0xfe);
    }

    private static boolean hasUtf16BeBom(byte[] data) {
        return (data[0] == (byte) 0xfe && data[1] == (byte) 0xff);
    }

    public static Charset[] availableCharsets() {
        // Copies the values of Charset.availableCharsets, a map sorted by canonical name, so the
        // array keeps that order.
        Collection<Charset> c = new ArrayList<Charset>();
        c.addAll(Charset.availableCharsets().values());
        return c.toArray(new Charset[c.size()]);
    }

    private byte[] data;
    private Charset charset;
    private boolean asciiDefault;

    {
        // Runs before either constructor body and leaves asciiDefault false, the same as the field
        // default.
        asciiDefault = false;
    }
}
