/*
 * Parses one IKE transform out of a received message, keeps its type, flags, id and attributes,
 * and writes them back in the same order. The two check methods walk the attributes and accept or
 * reject a proposal by fixed values. The initiator check also records an accepted cipher type and
 * DH group id in IkeKeys. updateLength does nothing, so payloadLength always stays as the parse
 * left it.
 */
package ike.payload;


import app.ike.IkeKeys;

import com.elviro.common.ByteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a transform: the 4-byte generic header, then type, flags and a 2-byte id (8 bytes in
 * all), then attributes of exactly 4 bytes each.
 */
public class IkeTransformPayload  extends  IkePayload{

    public static final int HEADER_LENGTH = 8;
    private byte transformType;
    private byte transformFlags;
    private short transformId;

    private List<IkeAttribute> attributes = new ArrayList<IkeAttribute>();

    public IkeTransformPayload(byte[] data, int offset, int length) {
        // payloadLength, used below, comes from the superclass, and this class never assigns it.
        super(data, offset, length);
        // A fixed payload type for every transform, set after the superclass constructor runs.
        payloadType = 3;
        // Offsets are relative to offset: byte 4 is the type, byte 5 the flags, and bytes 6 and 7
        // the big-endian id.
        this.transformType = ByteUtils.byteAt(data, offset + 4);
        this.transformFlags = ByteUtils.byteAt(data,offset+5);
        this.transformId = ByteUtils.bytesToShortBEAt(data,offset+6);

        // Attributes fill whatever the header leaves. For example, payloadLength 20 gives 12
        // bytes, which is three attributes. A length that is zero, negative or not a multiple of 4
        // leaves the list empty and is only logged.
        int attLength = payloadLength - HEADER_LENGTH;
        if(attLength > 0 && attLength % 4 == 0){
            IkeAttribute att = null;
            // an attribute is 4 bytes, or 4 plus its value when the AF bit is 0
            for(int next = HEADER_LENGTH; next + 4 <= payloadLength; next += att.getLength()){
                if(logger.isDebugEnabled()){

                }
                // Each attribute is given a 4-byte window at offset plus next, and the loop then
                // advances by the length the attribute reports.
                att = new IkeAttribute(data,offset+next,4);
                ((List) attributes).add(att);
                if(logger.isDebugEnabled()){
                }
            }

        }else{
            logger.error("Parse IKE Tranform payload error. Verify size error.\n "
                    + "The size of attributes is " + attLength );
        }

    }

    /**
     * The bytes are written in the order they are parsed: header, type, flags, id, then attributes
     * in list order. A length mismatch is only logged, and the bytes are still returned.
     */
    @Override
    public byte[] toBytes(){
        // Starts from the superclass's bytes, then appends type, flags, id and each attribute.
        byte[] ret = super.toBytes();
        ret = ByteUtils.concat(ret, transformType);
        ret = ByteUtils.concat(ret, transformFlags);
        ret = ByteUtils.concat(ret, transformId);
        for(IkeAttribute att:(List<IkeAttribute>) (List) attributes)
            ret = ByteUtils.concat(ret, att.toBytes());
        // Compares against getPayloadLength, not the size just built. With three 4-byte attributes
        // both should be 8 + 12 = 20.
        if(ret.length!=getPayloadLength()){
            logger.error("build transform error.");
            logger.error("Expected length:" + getPayloadLength()+"   real length:" + ret.length);
        }
        return ret;
    }
    /**
     * This does nothing, so payloadLength stays as parsed. Changing the attribute list makes
     * toBytes log a mismatch.
     */
    @Override
    public void updateLength(){
    }

    /**
     * 审核Client端发起的SA请求中的参数是否满足要求
     */
    public boolean checkInitiatorAttributes(IkeKeys keys){
        // attribute type -> accepted values; accepted cipher and DH group are stored in keys
        for(IkeAttribute att:(List<IkeAttribute>) (List) attributes){
            // The first attribute that fails returns false, and keys may already hold values set
            // by earlier attributes. Attribute types not listed here are ignored.
            switch(att.getAttributeType()){
                // Only value 7 or 5 is accepted and stored in keys as the cipher type; any other
                // value rejects the proposal.
                case 1:{
                    if(att.getAttributeValue()== 7){
                        keys.setCipherType((byte) 7);
                    }else if(att.getAttributeValue()== 5){
                        keys.setCipherType((byte) 5);
                    }else{
                        return false;
                    }
                    break;
                }
                // Must be exactly 2.
                case 2:{
                    if(att.getAttributeValue()!= 2){
                        return false;
                    }
                    break;
                }

                case 4:{
                    if(att.getAttributeValue()== 14){
                        keys.setDhGroupId((byte) 14);
                        return false;
                    }else if(att.getAttributeValue()== 2){
                        // Group 2 is stored in keys, and checking goes on.
                        keys.setDhGroupId((byte) 2);
                    }else
                        return false;
                    break;
                }
                // Must be exactly 1.
                case 3: {
                    if (att.getAttributeValue() != 1) {
                        return false;
                    }
                    break;
                }
                // Must be exactly 256.
                case 14:{
                    if(att.getAttributeValue()!=256)
                        return false;
                    break;
                }
                default: {

                }
            }


        }

        // An empty attribute list passes.
        return true;
    }

    /**
     * 审核Server端反馈的SA响应中的参数是否满足要求。
     */
    public boolean checkResponderAttributes(IkeKeys keys){
        // Server sessions skip the check. Flags must be exactly 12, and type 2 only sets a minimum
        // of 3600, not an exact value.
        if(keys.getIkeSession().isServerSession()) return true;
        if(getTransformFlags()!= 12) return false;

        for(IkeAttribute att:(List<IkeAttribute>) (List) attributes){
            switch(att.getAttributeType()){
                // Each listed type here needs one exact value, except type 2. Unlisted types are
                // ignored, and an empty list passes.
                case 1:{
                    if(att.getAttributeValue()!= 1){
                        return false;
                    }
                    break;
                }
                case 2:{
                    // For example, 7200 passes and 1800 fails.
                    if(att.getAttributeValue()< 3600)
                        return false;
                    break;
                }
                case 4:{
                    if(att.getAttributeValue()!= 4)
                        return false;
                    break;
                }
                case 5:{
                    if(att.getAttributeValue()!= 2)
                        return false;
                    break;
                }
                case 6:{
                    if(att.getAttributeValue() != 256){
                        return false;
                    }
                    break;
                }
                default: {

                }
            }

        }

        // Reached only when no listed attribute failed.
        return true;
    }

    public byte getTransformType() {
        return transformType;
    }

    public void setTransformType(byte transformType) {
        this.transformType = transformType;
    }

    /**
     * A fixed-size field, so changing it does not change the number of bytes toBytes writes.
     */
    public void setTransformId(short transformId) {
        this.transformId = transformId;
    }

    public byte getTransformFlags() {
        return transformFlags;
    }

    public void setTransformFlags(byte transformFlags) {
        this.transformFlags = transformFlags;
    }

    /**
     * This is the live list, not a copy. Replacing it does not change payloadLength.
     */
    public List<IkeAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<IkeAttribute> attributes) {
        // The given list is kept, not copied, so later changes the caller makes to it show in
        // toBytes and in both checks.
        this.attributes = attributes;
    }
}
