package app.messages;

import com.elviro.common.ByteUtils;
import wire.WireType;
import java.util.List;

/**
 * Binary Message
 */
public final class BinaryMessage extends BaseMessage {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 4439878660976426283L;


    /**
     * Creates a new binary message from a set of bytes
     * @param bytes The bytes to read
     * @param offset The offset in the bytes to begin
     * @param length The length of the data to read from the offset
     * @return The message that was created
     * @throws DecodeException If we weren't able to decode properly
     */
    public static BinaryMessage fromBytes(byte[] bytes, int offset, int length) throws DecodeException {
        // The check runs here because a constructor cannot run code before its super call, so the
        // range is validated before the base class reads any bytes.
        ByteUtils.checkBounds(bytes, offset, length);
        return new BinaryMessage(bytes, offset, length);
    }


    /**
     * Generates a new binary message from bytes
     * @param bytes The bytes to read
     * @param offset The offset in the bytes to begin
     * @param length The length of the data to read from the offset
     * @throws DecodeException If we weren't able to decode properly
     */
    private BinaryMessage(byte[] bytes, int offset, int length) throws DecodeException {
        super(bytes, offset, length);
    }


    /**
     * Generates a new binary message from the builder
     * @param builder The builder to use
     */
    private BinaryMessage(Builder builder) {
        super(builder);
    }



    /* ACCESSORS */

    /**
     * Returns this frame type
     * @return The frame type
     */
    @Override
    public WireType getWireType() {
        // Fixed for every instance, whatever the payload holds.
        return WireType.BINARY;
    }

    /**
     * @see messages.BaseMessage#toBuilder()
     */
    @Override
    public Builder toBuilder() {
        // Returns this class's Builder, so build() on the result yields a BinaryMessage again.
        return new Builder(this);
    }




    /* BUILDER */

    /**
     * Binary Message Builder
     */
    public static final class Builder extends BaseMessage.BaseBuilder {

        /**
         * Creates a new builder
         */
        public Builder() {
        }

        /**
         * Creates a new builder from the message provided
         * @param message The message to use
         */
        private Builder(BinaryMessage message) {
            super(message);
        }

        /**
         * @see messages.BaseMessage.BaseBuilder#build()
         */
        @Override
        public BinaryMessage build() {
            // Covariant return: callers holding this Builder get a BinaryMessage without a cast.
            return new BinaryMessage(this);
        }



        /* PASSTHROUGH */

        /**
         * @see messages.BaseMessage.BaseBuilder#setTag(byte)
         */
        @Override
        public BaseMessage.BaseBuilder setTag(byte tag) {
            // These overrides return BaseBuilder, so a chained call loses the subclass type.
            // build() on that result still dispatches to this Builder's override and yields a
            // BinaryMessage.
            return super.setTag(tag);
        }
    
        /**
         * @see messages.BaseMessage.BaseBuilder#setEntries(java.util.List)
         */
        @Override
        public BaseMessage.BaseBuilder setEntries(List entries) {
            return super.setEntries(entries);
        }
    
        /**
         * @see messages.BaseMessage.BaseBuilder#setLevel(byte)
         */
        @Override
        public BaseMessage.BaseBuilder setLevel(byte level) {
            return super.setLevel(level);
        }
    
        /**
         * @see messages.BaseMessage.BaseBuilder#setFlag(boolean)
         */
        @Override
        public BaseMessage.BaseBuilder setFlag(boolean flag) {
            return super.setFlag(flag);
        }
    }
}
