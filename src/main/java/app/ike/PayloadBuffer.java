/*
 * Parses a 28-byte header and the chain of payloads behind it into typed IkePayload objects, and
 * serializes them back. The constructor reads the header and finds the SecurityAssociation by init
 * cookie and message id. It then hands the body to parsePayloadData, which decrypts it once with
 * the association's config when the encrypted flag is set and follows each payload's next-payload
 * type recursively. The payload list can then be read by type or class, edited, and rebuilt by
 * toBytes, which recomputes totalLength first. computeAuthHash and encryptPacket compute an
 * HMAC-SHA1 over the message id and payloads; encryptPacket also replaces the list with one
 * encrypted payload.
 */
package app.ike;


import app.esp.EspPacket;
import app.esp.IkeNames;

import app.logging.LogConfig;

import com.elviro.common.ByteUtils;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import ike.payload.DeletePayload;
import ike.payload.GenericPayload;
import ike.payload.IdentificationPayload;
import ike.payload.IkeKnownPacket;
import ike.payload.IkePayload;
import ike.payload.IkeTransformPayload;
import ike.payload.KeyExchangePayload;
import ike.payload.NatDPayload;
import ike.payload.NatOriginalAddressPayload;
import ike.payload.NoncePayload;
import ike.payload.NotifyPayload;
import ike.payload.SecurityAssociationPayload;
import ike.payload.ShortNoncePayload;

import org.apache.log4j.Logger;

public class PayloadBuffer {

    private static Logger logger = LogConfig.getLogger(PayloadBuffer.class);

    // header related
    public static final int HEADER_LENGTH = 28;

    /**
     * Association matched to this packet; its config supplies the keys and IVs for decryption and
     * hashing. parsePayloadData may swap it for a clone registered under a new message id.
     */
    private SecurityAssociation securityAssociation;

    private byte[] initCookie; // 8 bytes
    private byte[] respCookie; // 8 bytes
    private byte nextPayload;
    private byte version;
    private byte flags;
    private byte reserved;
    private byte exchangeType;
    private byte exchangeFlags;
    /**
     * encrypted, commitFlag and auth are taken from bits 0, 1 and 2 of exchangeFlags only in the
     * constructor; setting them later does not change the flags byte that buildHeaderBytes writes.
     */
    private boolean encrypted = false;
    private boolean commitFlag = false;
    private boolean auth = false;
    private int messageId;
    private int totalLength;

    // payload related
    private List<IkePayload> payloads;
    /**
     * Bytes that payload offsets refer to: the caller's buffer itself when the body is plain, or
     * the decrypted body, starting at offset 0, when it was encrypted.
     */
    private byte[] payloadData;

    public PayloadBuffer(byte[] buffer, int offset, int length) {
        this(buffer, offset, length, false);
    }

    public PayloadBuffer(byte[] buffer, int offset, int length, boolean decrypted) {

        // Header layout: two 8-byte cookies, four single bytes (next payload, version, exchange
        // type, flags) and two 4-byte big-endian ints, 8+8+4+4+4 = HEADER_LENGTH 28.
        this.initCookie = ByteUtils.copyRange(buffer, offset, 8);
        this.respCookie = ByteUtils.copyRange(buffer, offset + 8, 8);
        this.nextPayload = ByteUtils.byteAt(buffer, offset + 16);
        this.version = ByteUtils.byteAt(buffer, offset + 17);
        this.flags = 0x01;
        this.reserved = 0;
        this.exchangeType = ByteUtils.byteAt(buffer, offset + 18);

        this.exchangeFlags = (byte) ByteUtils.byteAt(buffer, offset + 19);
        // Example: a flags byte of 0x05 sets encrypted and auth but not commitFlag.
        this.encrypted = (exchangeFlags & 0x01) == 1;
        this.commitFlag = ((exchangeFlags >> 1) & 0x01) == 1;
        this.auth = ((exchangeFlags >> 2) & 0x01) == 1;

        this.messageId = ByteUtils.bytesToIntBEAt(buffer, offset + 20);
        this.totalLength = ByteUtils.bytesToIntBEAt(buffer, offset + 24);

        securityAssociation = SecurityAssociation.findBySessionId(getInitCookie(), getMessageId());
        if (securityAssociation == null) {
            // fall back to a lookup by init cookie only
            securityAssociation = SecurityAssociation.findByInitiatorSpi(getInitCookie());
        }
        // An encrypted packet with no association cannot be decrypted, so the constructor stops
        // with payloads still null. getPayloadByType and toString allow that, while addPayload,
        // updateTotalLength or toBytes then throw NullPointerException. A plain packet goes on
        // even with no association.
        if (securityAssociation == null && encrypted) {
            String errorMessage = "Recieved unexpected IKE package(Encrypted:" + encrypted
                    + "). The initcookie: 0x" + ByteUtils.toHex(this.initCookie, "");
            logger.warn(errorMessage);
            return;
        }

        payloads = new ArrayList<IkePayload>();
        // The body runs from just after the header to the caller's length, not to the header's
        // totalLength. It is decrypted only when the flag is set and the caller did not pass
        // decrypted true.
        parsePayloadData(this.nextPayload, buffer, offset + HEADER_LENGTH, length - HEADER_LENGTH, encrypted
                && !decrypted);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("initCookie: 0x" + ByteUtils.toHex(initCookie, ""));
        sb.append("\n");
        sb.append("respCookie: 0x" + ByteUtils.toHex(respCookie, ""));
        sb.append("\n");
        sb.append("nextPayload: " + IkeNames.getPayloadName(nextPayload));
        sb.append("\n");
        sb.append("version: " + version);
        sb.append("\n");
        sb.append("exchangeType: " + IkeNames.getExchangeName(exchangeType));
        sb.append("\n");
        sb.append("encrypted: " + encrypted);
        sb.append("    ");
        sb.append("cbit: " + commitFlag);
        sb.append("    ");
        sb.append("auth: " + auth);
        sb.append("\n");
        sb.append("messageID: " + messageId + " / " + ByteUtils.toHex(ByteUtils.intToBytesBE(messageId)));
        sb.append("\n");
        sb.append("totalLength: " + totalLength);
        sb.append("\n");
        if (payloads != null) {

            for (IkePayload payload : (List<IkePayload>) (List) payloads) {
                sb.append(payload);
                sb.append("\n");
            }

        }
        return sb.toString();
    }

    /**
     * A NatDPayload whose next payload is type 20, i.e. another NatD payload, gets keyPayload1's
     * nonce; any other gets keyPayload2's. With two in a row, the first gets keyPayload1's and the
     * second keyPayload2's.
     */
    public void setPayloadKeys(NatDPayload keyPayload1, NatDPayload keyPayload2) {
        for (IkePayload payload : (List<IkePayload>) (List) payloads) {

            if (!(payload instanceof NatDPayload)) {
                continue;
            }
            NatDPayload natDPayload = (NatDPayload) payload;

            if (natDPayload.getNextPayload() == 20) {
                natDPayload.setNonce(keyPayload1.getNonce());
            } else {
                natDPayload.setNonce(keyPayload2.getNonce());
            }

        }
    }

    /**
     * Used for every payload after the first: by then the body is plain in payloadData, so it is
     * never decrypted twice.
     */
    private void parsePayload(byte payloadType, byte[] buffer, int offset, int length) {
        this.parsePayloadData(payloadType, buffer, offset, length, false);
    }

    private void parsePayloadData(byte payloadType, byte[] buffer, int offset, int length, boolean isEncrypted) {

        // Type 0 ends the chain; it is checked before decryption, so a body whose first type is 0
        // is never decrypted.
        if (payloadType == 0) {
            return;
        }
        if (logger.isDebugEnabled()) {

            logger.debug("Ready to parse payload type:" + IkeNames.getPayloadName(payloadType));

        }
        IkePayload payload = null;
        // Only the constructor passes true here, and it has already returned when an encrypted
        // packet has no association, so securityAssociation is non-null in this branch.
        if (isEncrypted) {

            // For exchange type 32, the phase-2 IV is prepared for this message id before
            // decrypting. A config whose IV is not yet generated is bound to this id in place. One
            // already generated for another id is cloned; the clone is registered under the new id
            // and given its own IV, so the earlier exchange keeps its state.
            if (this.exchangeType == 32) {
                // With no config nothing can be decrypted, and the packet keeps an empty payload
                // list.
                if (securityAssociation.getConfig() == null) {
                    return;
                }
                if (securityAssociation.getConfig().isIv2Generated()) {
                    if (securityAssociation.getSessionId() != messageId) {
                        logger.info("Old Messgae id: " + securityAssociation.getSessionId());
                        logger.info("New Messgae id: " + messageId);
                        securityAssociation = (SecurityAssociation) securityAssociation.clone();
                        securityAssociation.setSessionId(messageId);
                        SecurityAssociation.addSession(securityAssociation);
                        securityAssociation.getConfig().setIv2Generated(false);
                        securityAssociation.getConfig().deriveIv2(messageId);
                        logger.info("Update ISA for client: " + securityAssociation.getClientAddress());
                    }

                } else {
                    securityAssociation.setSessionId(messageId);
                    securityAssociation.getConfig().deriveIv2(messageId);

                }

            }

            // Exchange type 5 decrypts with cryptSegment, using the config's crypt key and an IV
            // from computeIv2 for this message id; every other exchange type goes through
            // decryptIkeMessage.
            if (this.exchangeType == 5) {
                if (securityAssociation == null) {
                    return;
                }
                if (securityAssociation.getConfig() == null) {
                    return;
                }
                byte[] ac3Iv = securityAssociation.getConfig().computeIv2(messageId);
                this.payloadData = securityAssociation.getConfig().cryptSegment(true,
                        securityAssociation.getConfig().getCryptKey(), ac3Iv, buffer, offset, length);
            } else {
                this.payloadData = securityAssociation.getConfig().decryptIkeMessage(buffer, offset, length);
            }
            // From here on, offsets are relative to the plaintext, which starts at 0.
            offset = 0;
            length = this.payloadData.length;
        } else {
            // no need to decrypt, simply point to the payload-related data
            this.payloadData = buffer;
        }

        try {

            // Each known type code wraps its range of payloadData in the matching payload class
            // and appends it; the getters below look payloads up by the same codes.
            switch (payloadType) {
                case 0:
                    return;
                case 1:
                    payload = new SecurityAssociationPayload(this.payloadData, offset, length);
                    ((List) this.payloads).add(payload);
                    break;

                case 4:
                    payload = new KeyExchangePayload(this.payloadData, offset, length);
                    ((List) this.payloads).add(payload);
                    break;

                case 5:
                    payload = new IdentificationPayload(this.payloadData, offset, length);
                    ((List) this.payloads).add(payload);
                    break;

                case 8:
                    payload = new ShortNoncePayload(this.payloadData, offset, length);
                    ((List) this.payloads).add(payload);
                    break;
                case 10:
                    payload = new NoncePayload(this.payloadData, offset, length);
                    ((List) this.payloads).add(payload);
                    break;
                case 11:
                    payload = new NotifyPayload(this.payloadData, offset, length);
                    ((List) this.payloads).add(payload);
                    break;
                case 12:
                    payload = new DeletePayload(this.payloadData, offset, length);
                    ((List) this.payloads).add(payload);
                    break;
                case 13:
                    payload = new IkeKnownPacket(this.payloadData, offset, length);
                    ((List) this.payloads).add(payload);
                    break;

                case 20:
                    payload = new NatDPayload(this.payloadData, offset, length);
                    ((List) this.payloads).add(payload);
                    break;

                case 21:

                    payload = new NatOriginalAddressPayload(this.payloadData, offset, length);
                    ((List) this.payloads).add(payload);
                    break;

                // An unknown type leaves payload null, so parsing stops here and any later
                // payloads are dropped.
                default:
                    logger.warn("Unknown payload type:" + payloadType);
                    break;
            }

        } catch (Exception e) {
            // A payload constructor that throws is logged and, with payload still null, ends the
            // chain; payloads parsed before it are kept.
            if (securityAssociation != null) {
                logger.warn("Got mal-formatted package from :" + securityAssociation.getClientAddress()
                        + "  The error:" + e.getMessage());
            }
            if (logger.isDebugEnabled()) {
                logger.error(e, e);
                logger.debug("current data: " + ByteUtils.toHex(this.payloadData));
                logger.debug("offset: " + offset + " length: " + length);
                logger.debug("ISAKMPPacket: \n" + this);
            }
        }

        if (payload == null) {
            // no more payload to parse
            return;
        }

        // Stops when the payload reports no length or exactly uses up what is left. Otherwise the
        // next payload starts payloadLength bytes on: with 60 bytes left and a 24-byte payload,
        // parsing resumes at offset + 24 with 36 bytes. Each payload adds one level of recursion.
        if (payload.getPayloadLength() <= 0 || length - payload.getPayloadLength() == 0) {
            // it's end of the payload list
            return;
        }

        parsePayload(payload.getNextPayload(), this.payloadData, offset + payload.getPayloadLength(), length
                - payload.getPayloadLength());
    }

    public void updateTotalLength() {
        // Each payload's updateLength runs before its length is added, so edits show in the total.
        // The sum is held in a short and wraps past 32767 before it is stored in the int field.
        short totalLength = HEADER_LENGTH;
        for (IkePayload payload : (List<IkePayload>) (List) payloads) {
            payload.updateLength();
            totalLength += payload.getPayloadLength();
        }
        this.totalLength = totalLength;

    }

    public void removePayload(IkePayload payload) {
        payloads.remove(payload);
    }

    public void clearPayloads() {
        payloads.clear();
    }

    public void addPayload(IkePayload payload) {
        ((List) payloads).add(payload);
    }

    /**
     * Writes the fields in the order and at the offsets the constructor reads them, with
     * exchangeFlags as stored. updateTotalLength runs first so the length field covers the current
     * payloads.
     */
    private byte[] buildHeaderBytes() {
        this.updateTotalLength();
        byte[] data = initCookie;

        data = ByteUtils.concat(data, respCookie);

        data = ByteUtils.concat(data, nextPayload);
        data = ByteUtils.concat(data, this.version);
        data = ByteUtils.concat(data, exchangeType);
        data = ByteUtils.concat(data, exchangeFlags);

        data = ByteUtils.concatInt(data, messageId);
        data = ByteUtils.concatInt(data, totalLength);
        return data;
    }

    /**
     * A mismatch between the built length and totalLength is only logged; the bytes are returned
     * anyway.
     */
    public byte[] toBytes() {

        byte[] data = buildHeaderBytes();

        for (IkePayload payload : (List<IkePayload>) (List) payloads) {

            data = ByteUtils.concat(data, payload.toBytes());
        }

        if (data.length != this.getTotalLength()) {
            logger.error("build ISAKMP packet error.");
            logger.error("Expected length:" + this.getTotalLength() + "   real length:" + data.length);

        }

        return data;

    }

    /**
     * Reparses the toBytes output with decrypted true, so the payloads come back as new objects
     * from plain bytes even when the encrypted flag is set; the association is looked up again.
     */
    public PayloadBuffer copy() {
        byte[] data = toBytes();
        return new PayloadBuffer(data, 0, data.length, true);
    }

    public boolean selectProposal(IkeKeys ikeKeys) {
        return selectProposalMatching(true, ikeKeys);
    }

    public boolean selectProposalUnchecked(IkeKeys ikeKeys) {
        return selectProposalMatching(false, ikeKeys);
    }

    /**
     * Picks the first transform of the first proposal that passes checkInitiatorAttributes when
     * atResponder is true, or checkResponderAttributes otherwise, and returns false when none
     * passes. Throws when there is no SA payload or no association.
     */
    public boolean selectProposalMatching(boolean atResponder, IkeKeys ikeKeys) {
        SecurityAssociationPayload sa = this.getSaPayload();

        List<IkeTransformPayload> trans = sa.getFirstProposal().getTransforms();

        IkeTransformPayload selectTran = null;
        for (IkeTransformPayload tran : trans) {
            if (atResponder) {
                if (tran.checkInitiatorAttributes(ikeKeys)) {
                    selectTran = tran;
                    break;
                }

            } else {

                if (tran.checkResponderAttributes(ikeKeys)) {
                    selectTran = tran;
                    break;
                }

            }

        }

        if (selectTran == null) {
            return false;
        }
        // When the association was not initiated here, the proposal is cut down to the chosen
        // transform, with transform id 0 and type 1. updateLength then makes the SA payload's
        // length match the transforms left.
        if (!securityAssociation.isInitiated()) {
            trans.clear();

            selectTran.setTransformId((byte) 0);
            selectTran.setTransformType((byte) 1);
            trans.add(selectTran);
            sa.getFirstProposal().setTransforms(trans);
        }
        sa.updateLength();
        return true;
    }

    /**
     * Returns the first instance of the class, so a subclass also matches; unlike
     * getPayloadByType, it does not check for a null list.
     */
    public <T extends IkePayload> T getPayload(Class<T> payClass) {

        for (IkePayload payload : payloads) {
            if (payClass.isInstance(payload)) {
                return payClass.cast(payload);
            }
        }
        return null;
    }

    public SecurityAssociationPayload getSaPayload() {
        SecurityAssociationPayload payload = (SecurityAssociationPayload) getPayloadByType((byte) 1);
        return payload;
    }

    public KeyExchangePayload getKePayload() {
        KeyExchangePayload payload = (KeyExchangePayload) getPayloadByType((byte) 4);
        return payload;
    }

    public NoncePayload getNoncePayload() {
        NoncePayload payload = (NoncePayload) getPayloadByType((byte) 10);
        return payload;
    }

    public IdentificationPayload getIdPayload() {
        IdentificationPayload payload = (IdentificationPayload) getPayloadByType((byte) 5);
        return payload;
    }

    public ShortNoncePayload getHashPayload() {
        ShortNoncePayload payload = (ShortNoncePayload) getPayloadByType((byte) 8);
        return payload;
    }

    public NotifyPayload getNotifyPayload() {

        NotifyPayload payload = (NotifyPayload) getPayloadByType((byte) 11);
        return payload;

    }

    public DeletePayload getDeletePayload() {
        DeletePayload payload = (DeletePayload) getPayloadByType((byte) 12);
        return payload;
    }

    /**
     * Returns the first payload whose type code matches, or null when none does or when the
     * constructor stopped before building the list.
     */
    public IkePayload getPayloadByType(byte type) {
        if (payloads == null) {
            return null;
        }
        for (IkePayload payload : (List<IkePayload>) (List) payloads) {

            if (payload.getPayloadType() == type) {
                return payload;
            }
        }
        return null;
    }

    public byte[] getInitCookie() {
        return initCookie;
    }

    /**
     * Reads the cookie as a big-endian long, ByteBuffer's default order; fewer than 8 bytes throws
     * BufferUnderflowException.
     */
    public long getInitCookieLong() {
        return java.nio.ByteBuffer.wrap(this.initCookie).getLong();

    }

    public void setInitCookie(byte[] initCookie) {
        this.initCookie = initCookie;
    }

    public byte[] getRespCookie() {
        return respCookie;
    }

    public void setRespCookie(byte[] respCookie) {
        this.respCookie = respCookie;
    }

    public byte getNextPayload() {
        return nextPayload;
    }

    public void setNextPayload(byte nextPayload) {
        this.nextPayload = nextPayload;
    }

    public byte getVersion() {
        return version;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

    public byte getExchangeType() {
        return exchangeType;
    }

    public void setExchangeType(byte exchangeType) {
        this.exchangeType = exchangeType;
    }

    public byte getExchangeFlags() {
        return exchangeFlags;
    }

    public void setExchangeFlags(byte exchangeFlags) {
        this.exchangeFlags = exchangeFlags;
    }

    public boolean isAuth() {
        return auth;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public int getTotalLength() {
        return totalLength;
    }

    public void setTotalLength(int totalLength) {
        this.totalLength = totalLength;
    }

    public List<IkePayload> getPayloads() {
        return payloads;
    }

    public void setPayloads(List<IkePayload> payloads) {
        this.payloads = payloads;
    }

    public SecurityAssociation getSecurityAssociation() {
        return securityAssociation;
    }

    public void setSecurityAssociation(SecurityAssociation securityAssociation) {
        this.securityAssociation = securityAssociation;
    }

    /**
     * HMAC-SHA1 keyed by the config's getSkeyidA bytes, over the 4-byte big-endian message id and
     * then every payload except type 8, serialized in list order. The result is returned without
     * comparing it to the hash payload's bytes; those are only logged beside it. Any exception
     * gives null.
     */
    public byte[] computeAuthHash() {

        SecretKey skey;
        try {
            skey = new SecretKeySpec(securityAssociation.getConfig().getSkeyidA(), "HmacSHA1");
            Mac id = Mac.getInstance(skey.getAlgorithm());

            id.init(skey);
            id.update(ByteUtils.intToBytesBE(this.getMessageId()));

            if (logger.isDebugEnabled()) {
                logger.debug("MessageID: " + ByteUtils.toHex(ByteUtils.intToBytesBE(this.getMessageId())));

            }

            if (logger.isDebugEnabled()) {
                int payloadLength = 0;
                for (IkePayload payload : (List<IkePayload>) (List) this.payloads) {
                    payloadLength += payload.getPayloadLength();
                }

                logger.debug("rest data0: "
                        + ByteUtils.toHex(ByteUtils.copyRange(this.payloadData, this.getHashPayload()
                                .getPayloadLength(), payloadLength - this.getHashPayload().getPayloadLength())));

                logger.debug("rest data1: " + ByteUtils.toHex(collectHashInput()));

            }

            id.update(collectHashInput());

            byte[] expectedHash = id.doFinal();

            if (logger.isDebugEnabled()) {

                logger.debug("expected hash1: " + ByteUtils.toHex(expectedHash));

                logger.debug("real hash1: " + ByteUtils.toHex(this.getHashPayload().getNonce()));
            }

            return expectedHash;
        } catch (Exception e) {
            logger.error(e, e);
        }

        return null;

    }

    private byte[] collectPayloadBytes() {
        byte[] data = new byte[0];
        for (IkePayload payload : (List<IkePayload>) (List) payloads) {

            data = ByteUtils.concat(data, payload.toBytes());
        }
        return data;

    }

    /**
     * Same as collectPayloadBytes but skips type 8, the payload getHashPayload returns, so the
     * hash never covers its own bytes.
     */
    private byte[] collectHashInput() {
        byte[] data = new byte[0];
        for (IkePayload payload : (List<IkePayload>) (List) payloads) {

            if (payload.getPayloadType() == 8) {
                continue;
            }
            data = ByteUtils.concat(data, payload.toBytes());
        }
        return data;
    }

    /**
     * Builds the outgoing encrypted message, and the order of steps decides what the MAC covers.
     * Nonce, SA and type-8 payloads and an association with a config must be present. A missing
     * one throws, is logged and gives null, possibly after the nonce or SPI has already been
     * replaced.
     */
    public byte[] encryptPacket() {

        SecretKey skey;
        try {
            skey = new SecretKeySpec(securityAssociation.getConfig().getSkeyidA(), "HmacSHA1");
            Mac id = Mac.getInstance(skey.getAlgorithm());

            id.init(skey);
            id.update(ByteUtils.intToBytesBE(this.getMessageId()));

            if (logger.isDebugEnabled()) {
                logger.debug("MessageID: " + ByteUtils.toHex(ByteUtils.intToBytesBE(this.getMessageId())));

            }
            // update Nonce
            id.update(getNoncePayload().getNonce());
            // The MAC has taken the nonce bytes present before this line. The nonce is then
            // replaced with the config's seed bytes and the first proposal's SPI with the
            // association's message IV, and collectHashInput feeds those new values into the MAC
            // as well.
            getNoncePayload().setNonce(securityAssociation.getConfig().getSeedBytes());
            getSaPayload().getFirstProposal().setSpi(securityAssociation.getMessageIv());

            id.update(collectHashInput());

            byte[] expectedHash = id.doFinal();

            // The hash payload gets the MAC before serialization, so the encrypted body contains
            // it; all payloads, hash included, are encrypted as one block.
            getHashPayload().setNonce(expectedHash);
            byte[] data = securityAssociation.getConfig().encryptIkeMessage(collectPayloadBytes());
            GenericPayload payload = new GenericPayload(data, 0, data.length);
            // The plain payloads are dropped for one GenericPayload holding the ciphertext, so
            // this object cannot be encrypted or read by type again. toBytes rebuilds the header
            // with the new total length and leaves the flags byte unchanged.
            this.clearPayloads();
            this.addPayload(payload);
            data = toBytes();
            // EspPacket.emptySpi goes in front of the header in the returned bytes.
            data = ByteUtils.concat(EspPacket.emptySpi, data);

            return data;

        } catch (Exception e) {
            logger.error(e, e);
            return null;

        }
    }
}
