/*
 * An event with category 2 that carries a USB key result code and an index, and stores the token
 * id in its message field.
 */
package app.dradevio;

import events.EventBase;

public class UsbKeyEvent
        extends EventBase
{
    public UsbKeyEvent(int code, int index, String tokenId, Object data)
    {
        this.category = 2;
        this.code = code;
        this.index = index;
        this.message = tokenId;
        this.data = data;
    }
}
