/*
 * Frames UDP payloads with one leading mode byte: MODE_COMPRESSED followed by zlib-deflated data,
 * or MODE_PLAIN followed by the original bytes. compressPacket and decompressPacket rewrite a
 * DatagramPacket to point at a new or pooled array; each instance keeps its own Deflater,
 * Inflater, scratch buffers and mode state, and locks on the deflater or inflater so several
 * threads can share it. A sender keeps compressing while it shrinks packets, falls back to plain
 * mode after ten straight failures and retries compression every tenth packet. The byte statistics
 * and configuration flags are static and shared by all instances.
 */
package compress;

import app.logging.LogConfig;

import com.elviro.common.ByteUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.log4j.Logger;

public class CleverCompress {
    private static Logger logger = LogConfig.getLogger(CleverCompress.class);

    public static final byte MODE_PLAIN = 0;
    public static final byte MODE_COMPRESSED = 1;
    /**
     * Returned by getModeByte for any first byte other than 0 or 1.
     */
    public static final byte MODE_ERROR = -1;
    public static final int MAX_PACKET_SIZE = 1600;

    /**
     * One-element arrays so ByteUtils.concatRanges can prepend the mode byte when there is no
     * spare byte before the payload.
     */
    public static final byte[] PLAIN_MARKER = { MODE_PLAIN };   // prefix not compressed packets
    public static final byte[] COMPRESSED_MARKER = { MODE_COMPRESSED }; // prefix compressed packets

    /**
     * Static, so switching it changes every instance; both ends must also agree on useDictionary,
     * or inflation fails.
     */
    private static boolean compressionEnabled = true; // false to disable ZIP compression
    private static boolean useDictionary = false; // true to use the preset dictionary
    /**
     * With zlib headers kept, the inflater can report needsDictionary(), which decompressPacket
     * relies on when useDictionary is set.
     */
    private static boolean noWrap = false; // true to omit zlib headers
    private static boolean useBufferPool = false; // true to enable buffer pool

    // input buffer pool (to keep references)
    private int inputBufferCount = 1000;
    /**
     * Ring position in the pool; after inputBufferCount packets the same buffer is handed out
     * again.
     */
    private int inputIndex = 0;
    private byte[][] inputBuffers = null;

    // output buffer pool (to keep references)
    private int outputBufferCount = 1000;
    private int outputIndex = 0;
    private byte[][] outputBuffers = null;

    // stats
    private static long bytesSaved = 0;
    private static long bytesInflated = 0;

    // preset compression dictionary
    public static final byte[] DICTIONARY =
            "abc,abcdefghijklmnopqrstuvw,xyz,haoran,lin"
            .getBytes();

    // buffers (to avoid repetitive allocations)
    private byte[] inflateBuffer = new byte[DATA_OFFSET + MAX_PACKET_SIZE];
    /**
     * The deflated data is written from DATA_OFFSET, leaving room to place the mode byte directly
     * before it without shifting the data.
     */
    private byte[] deflateBuffer = new byte[MAX_PACKET_SIZE];

    // deflater and inflater (need to be reset after each use)
    private Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, noWrap);
    private Inflater inflater = new Inflater(noWrap);

    private static final int HEADER_LENGTH = 8;
    /**
     * Instance field reset at the start of every compress call under the deflater lock; in plain
     * mode it stays 0, which steers the code into the plain branch.
     */
    private int compressedLength = 0;
    private static final int DATA_OFFSET = HEADER_LENGTH;
    private int inflatedLength = 0;



    // flip/flop mode between deflate/no-deflate
    private int modeSwitchInterval = 10; // flip to other mode every Xth packet
    /**
     * Counts calls since the last mode switch or success; reaching modeSwitchInterval toggles
     * currentMode.
     */
    private int packetCounter = 0;
    private int failCount = 0; // consecutive deflate ratio problems
    private int failLimit = 10; // fail to deflate # to switch to no-deflate mode 
    /**
     * The first packets are attempted compressed.
     */
    private int currentMode = MODE_COMPRESSED;



    /**
     * With the pool enabled this allocates 1000 × 1600 + 1000 × 1608 = 3,208,000 bytes up front.
     */
    public CleverCompress()
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Create CleverCompress object:" + this);
        }

        if (useBufferPool)
        {
            inputBuffers = new byte[inputBufferCount][MAX_PACKET_SIZE];
            outputBuffers = new byte[outputBufferCount][DATA_OFFSET + MAX_PACKET_SIZE];
        }
    }

    public static int getModeByte(byte[] bb, int offset)
    {
        if (bb[offset] == MODE_PLAIN)
        {
            return MODE_PLAIN;
        }
        else if (bb[offset] == MODE_COMPRESSED)
        {
            return MODE_COMPRESSED;
        }
        else
        {
            return MODE_ERROR;
        }
    }

    /**
     * Strips the mode byte and, for compressed packets, inflates into inflateBuffer at
     * DATA_OFFSET, producing at most MAX_PACKET_SIZE bytes. Any first byte other than
     * MODE_COMPRESSED is treated as plain. It returns true even when inflation failed, in which
     * case the packet is left with zero length.
     */
    public boolean decompressPacket(DatagramPacket p) throws IOException
    {
        int offset = p.getOffset();
        int length = p.getLength();
        byte[] bb = p.getData();

        if (getModeByte(bb, offset) == MODE_COMPRESSED)    // skip first-byte mode indicator
        {
            // inflater, inflateBuffer and inflatedLength belong to the instance, so concurrent
            // calls must not interleave between reset and setData.
            synchronized (inflater)
            {
                inflater.reset ();
                inflater.setInput(bb, offset + 1, length - 1); // skip 0-byte mode indicator
                try {
                    inflatedLength = inflater.inflate(inflateBuffer, DATA_OFFSET, inflateBuffer.length - DATA_OFFSET);
                    // An inflate that returns 0 while needsDictionary() is true means the sender
                    // preset a dictionary; the data is inflated again after supplying it.
                    if (useDictionary && inflatedLength == 0 && inflater.needsDictionary()) {
                        inflater.setDictionary(DICTIONARY);
                        inflatedLength = inflater.inflate(inflateBuffer, DATA_OFFSET, inflateBuffer.length - DATA_OFFSET);
                    }
                }
                catch (DataFormatException e) {
                    inflatedLength = 0;
                    logger.error(e, e);
                }

                // Counts the growth per packet: 101 bytes received (mode byte plus 100 deflated)
                // that inflate to 400 add 299. A failed inflate adds -length.
                bytesInflated += (inflatedLength - length);

                if (! useBufferPool) {
                    // A clone is needed because inflateBuffer is reused by the next call; the
                    // whole buffer, header space included, is copied.
                    p.setData((byte[]) inflateBuffer.clone(), DATA_OFFSET, inflatedLength);
                }
                else {
                    // A pooled buffer is reused after outputBufferCount packets, so a caller
                    // holding on to packet data longer than that sees it overwritten.
                    System.arraycopy(inflateBuffer, DATA_OFFSET, outputBuffers[outputIndex], DATA_OFFSET, inflatedLength);
                    p.setData(outputBuffers[outputIndex], DATA_OFFSET, inflatedLength);
                    outputIndex++;
                    if (outputIndex >= outputBufferCount) {
                        outputIndex = 0;
                    }
                }
            }
        }
        else
        {
            // skip first-byte mode indicator
            p.setData((byte[]) bb.clone(), offset + 1, length - 1);
        }

        return true;
    }

    /**
     * Returns true only when the packet now carries compressed data; on every path the packet
     * gains a leading mode byte. When offset > 0 the byte just before the payload in the caller's
     * array is overwritten, so callers must reserve it.
     */
    public boolean compressPacket(DatagramPacket p) throws IOException
    {
        boolean ret = false;

        int offset = p.getOffset();
        int length = p.getLength();
        byte[] bb = p.getData();

        if (!compressionEnabled)
        {
            if (offset > 0) 
            {
                bb[offset - 1] = MODE_PLAIN;
                p.setData(bb, offset - 1, length + 1);
            }
            else 
            {
                // With no spare byte before the payload, a new array of length + 1 bytes is built
                // and the packet's offset becomes 0.
                byte[] b2 = ByteUtils.concatRanges(PLAIN_MARKER, 0, 1, bb, offset, length);
                p.setData(b2);
                p.setLength(b2.length);
            }
            return ret;
        }

        synchronized (deflater) {
            compressedLength = 0;

            if (logger.isDebugEnabled()) {
            }

            // periodically flip between compressed and plain mode
            packetCounter++;

            // Trace: in plain mode after failures, the tenth call flips to compressed and tries
            // once; a success resets the counter and keeps compressing, while a failure with
            // failCount already at failLimit resets the counter and returns to plain.
            if (packetCounter >= modeSwitchInterval)
            {
                packetCounter = 0;
                if (currentMode == MODE_PLAIN) {
                    currentMode = MODE_COMPRESSED;
                }
                else {
                    currentMode = MODE_PLAIN;
                }
            }

            if (currentMode == MODE_COMPRESSED) {
                if (logger.isDebugEnabled()) {
                }
                if (logger.isDebugEnabled()) {
                }


                // reset() is required because finish() from the previous call has ended that
                // stream.
                deflater.reset ();
                if (useDictionary) {
                    deflater.setDictionary(DICTIONARY);
                }


                deflater.setInput (bb, offset, length);
                
                if (logger.isDebugEnabled()) {
                }


                deflater.finish ();
                
                if (logger.isDebugEnabled()) {
                }

                int err = 0;
                // The output capacity is 1600 - 8 = 1592 bytes; if the deflated data needs more,
                // finished() stays false and the attempt counts as a failure.
                compressedLength = deflater.deflate(deflateBuffer, DATA_OFFSET, deflateBuffer.length - DATA_OFFSET);

                if (logger.isDebugEnabled()) {
                    logger.debug("try compress");
                }
            }

            // Compression is kept only if it is strictly smaller and complete: a 200-byte payload
            // that deflates to 120 bytes is sent as 121 bytes and adds 80 to bytesSaved, while one
            // that deflates to 200 bytes is sent plain as 201.
            if (compressedLength != 0 && compressedLength < length && deflater.finished()) {
                ret = true;
                bytesSaved += (length - compressedLength);

                if (! useBufferPool) {
                    // Writing the mode byte at DATA_OFFSET - 1 makes it contiguous with the
                    // deflated data, so a single clone covers both.
                    deflateBuffer[DATA_OFFSET - 1] = MODE_COMPRESSED;
                    p.setData((byte[]) deflateBuffer.clone(), DATA_OFFSET - 1, compressedLength + 1);
                }
                else {
                    // Pooled buffers are reused round-robin, so packet data from this call shares
                    // storage with the call inputBufferCount packets later.
                    inputBuffers[inputIndex][DATA_OFFSET - 1] = MODE_COMPRESSED;
                    System.arraycopy(deflateBuffer, DATA_OFFSET, inputBuffers[inputIndex], DATA_OFFSET, compressedLength);
                    p.setData(inputBuffers[inputIndex], DATA_OFFSET - 1, compressedLength + 1);
                    inputIndex++;
                    if (inputIndex >= inputBufferCount) {
                        inputIndex = 0;
                    }
                }

                // success! reset packet counter and restore compressed mode
                packetCounter = 0;
                if (logger.isDebugEnabled()) {
                    logger.debug("recover zip mode");
                    logger.debug("before zip:" + length + "  " + "after zip:" + (compressedLength + 1));
                }
                currentMode = MODE_COMPRESSED;
                // Only a success clears failCount, so the limit counts consecutive failed
                // attempts.
                failCount = 0;

            }
            else {
                // compressedLength is 0 in plain mode, so plain packets never add to failCount.
                if (compressedLength > 0) {
                    failCount++;
                    // Resetting the counter here postpones the next compression retry by a full
                    // modeSwitchInterval.
                    if (failCount >= failLimit) {
                        packetCounter = 0;
                        if (logger.isDebugEnabled()) {
                            logger.debug("recover unzip mode");
                        }
                    }
                }

                if (offset > 0) 
                {
                    bb[offset - 1] = MODE_PLAIN;
                    p.setData(bb, offset - 1, length + 1);
                }
                else 
                {
                    byte[] b2 = ByteUtils.concatRanges(PLAIN_MARKER, 0, 1, bb, offset, length);
                    p.setData(b2);
                    p.setLength(b2.length);
                }

                // decide which mode to run
                if (failCount >= failLimit) 
                {
                    // Once failCount has reached failLimit it stays there until a success, so
                    // every plain-mode packet keeps choosing plain until the periodic flip retries
                    // compression.
                    currentMode = MODE_PLAIN;
                }
                else 
                {
                    currentMode = MODE_COMPRESSED;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("no compress");
                }
            }
        }

        return ret;
    }

    public static boolean isCompressionEnabled() {
        return compressionEnabled;
    }

    public static void setCompressionEnabled(boolean bb) {
        compressionEnabled = bb;
    }

    public static long getBytesSaved() {
        return bytesSaved;
    }

    public static long getBytesInflated() {
        return bytesInflated;
    }
}
