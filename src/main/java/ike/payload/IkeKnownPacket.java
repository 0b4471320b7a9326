/*
 * Builds and recognises nonce-style payloads that carry one of seven fixed 16-byte values. Each
 * factory method prepends a four-byte request or response prefix to the raw value, or to
 * hex-decoded bytes, and parses the result from offset 0 through NoncePayload, which copies
 * everything after the first four bytes into nonce. The constructor then overrides the payload
 * type with 13. matchesKnownPrefix tests a parsed nonce against two of the values, and
 * knownPayloads builds a ready-made list of six wrapped values.
 */
package ike.payload;


import com.elviro.common.ByteUtils;

import java.util.ArrayList;
import java.util.List;

public class  IkeKnownPacket extends NoncePayload {

    private static byte[] knownKeyA = ByteUtils.hexToBytes("af:ca:d7:13:68:a1:f1:c9:6b:86:96:fc:77:57:01:00");
    private static byte[] knownKeyB = ByteUtils.hexToBytes("4a:13:1c:81:07:03:58:45:5c:57:28:f2:0e:95:45:2f");

    private static byte[] knownKeyC = ByteUtils.hexToBytes("40:48:b7:d5:6e:bc:e8:85:25:e7:de:7f:00:d6:c2:d3");
    private static byte[] knownKeyD = ByteUtils.hexToBytes("7d:94:19:a6:53:10:ca:6f:2c:17:9d:92:15:52:9d:56");

    private static byte[] knownKeyE = ByteUtils.hexToBytes("90:cb:80:91:3e:bb:69:6e:08:63:81:b5:ec:42:7b:1f");

    private static byte[] knownKeyF = ByteUtils.hexToBytes("cd:60:46:43:35:df:21:f8:7c:fd:b2:fc:68:b6:a4:48");

    private static byte[] knownKeyG = ByteUtils.hexToBytes("44:85:15:2d:18:b6:bb:cd:0b:e8:a8:46:95:79:dd:cc");


    /**
     * The two prefixes differ only in their first byte; they are public, non-final arrays, so
     * changing either alters every packet the factories build afterwards.
     */
    public static byte[] requestPrefix = new byte[]{0x0D,0x00,0x00,0x14};
    public static byte[] responsePrefix = new byte[]{0x00,0x00,0x00,0x14};


    public static IkeKnownPacket parseRequestHex(String hex){
        byte[] packetData = ByteUtils.concat(requestPrefix, ByteUtils.hexToBytes(hex));
        return new IkeKnownPacket(packetData,0,packetData.length);
    }
    public static IkeKnownPacket wrapRequest(byte[] nonceData){
        byte[] packetData = ByteUtils.concat(requestPrefix, nonceData);
        return new IkeKnownPacket(packetData,0,packetData.length);
    }
    public static IkeKnownPacket wrapResponse(byte[] nonceData){
        byte[] packetData = ByteUtils.concat(responsePrefix,nonceData);
        return new IkeKnownPacket(packetData,0,packetData.length);
    }

    public IkeKnownPacket(byte[] data, int offset, int length) {
        super(data, offset, length);
        payloadType = 13;
    }

    /**
     * True only when the whole nonce equals knownKeyA or knownKeyB byte for byte; a nonce that
     * merely starts with one of them does not match.
     */
    public boolean matchesKnownPrefix(){
        if(ByteUtils.arrayEquals(knownKeyA,nonce)||ByteUtils.arrayEquals(knownKeyB,nonce)){
            return true;
        }else
            return false;
    }

    /**
     * Five entries use the request prefix and one, knownKeyA, uses the response prefix; a new list
     * is built on each call.
     */
    public static List<IkePayload> knownPayloads(){
        List ret = new ArrayList<IkePayload>();
        ret.add(wrapRequest(knownKeyB));
        ret.add(wrapRequest(knownKeyD));
        ret.add(wrapRequest(knownKeyE));
        ret.add(wrapRequest(knownKeyF));
        ret.add(wrapRequest(knownKeyG));
        ret.add(wrapResponse(knownKeyA));
        return ret;
    }
}
