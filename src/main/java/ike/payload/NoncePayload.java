/*
 * A payload whose body after a four-byte header is an opaque nonce: parsing copies that body out,
 * and setNonce or updateLength keep payloadLength equal to the nonce length plus four.
 */
package ike.payload;


import com.elviro.common.ByteUtils;

public class NoncePayload extends IkePayload {
    byte[] nonce;

    public NoncePayload(byte[] data, int offset, int length) {
        super(data, offset, length);
        payloadType = 10;
        // Uses the length the superclass read from the header, so a length of 20 copies 16 bytes
        // starting at offset+4.
        this.nonce = ByteUtils.copyRange(data,offset+4,getPayloadLength()-4);
    }
    /**
     * Leaves nonce null, so setNonce must run before updateLength or toBytes touch nonce.length.
     */
    public NoncePayload(){
        payloadType = 10;
    }
    @Override
    public void updateLength(){
        payloadLength=(short)(nonce.length+4);
    }
    @Override
    public byte[] toBytes(){
        byte[] ret=super.toBytes();
        ret=ByteUtils.concat(ret, nonce);
        // A mismatch between header length and built size is only logged; the bytes are still
        // returned.
        if(ret.length!=getPayloadLength()){
            logger.error("build nonce id error.");
            logger.error("Expected length:" + getPayloadLength()+"   real length:" + ret.length);
        }
        return ret;

    }

    @Override
    public String toString(){
        String ret=super.toString();
        ret=ret+"\n"+ByteUtils.toHex(nonce);
        return ret;
    }

    public byte[] getNonce() {
        return nonce;
    }

    public void setNonce(byte[] nonce) {
        this.nonce = nonce;
        payloadLength = (short) (nonce.length + 4);
    }
}
