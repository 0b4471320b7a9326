/*
 * A nonce payload reported as type 8, either parsed from bytes or wrapping a given nonce with its
 * length field fixed at 24.
 */
package ike.payload;

public class ShortNoncePayload extends NoncePayload{

    public ShortNoncePayload(byte[] data, int offset, int length) {
        super(data, offset, length);
        payloadType = 8;
    }
    public ShortNoncePayload(byte[] data){
        super();
        payloadType = 8;
        payloadLength = 24;
        nonce=data;
    }
}
