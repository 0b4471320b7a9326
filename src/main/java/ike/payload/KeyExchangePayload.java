/*
 * Key exchange payload whose parsing and serialisation come from NoncePayload. The only change
 * here is that payloadType is set to 4 after the NoncePayload constructor has run, overriding any
 * type it set.
 */
package ike.payload;

/*
   KE Payload Format
   0                   1                   2                   3
   0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
   ! Next Payload  !   RESERVED    !         Payload Length        !
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
   !                                                               !
   ~                       Key Exchange Data                       ~
   !                                                               !
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 
*/
public class KeyExchangePayload extends NoncePayload{

	public KeyExchangePayload(byte[] pdu, int offset, int length) {
		super(pdu,offset,length);
		this.payloadType = 4;
	}



}
