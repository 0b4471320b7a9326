/*
 * Integer result codes for USB key events; USER_PIN_ERROR and SO_PIN_ERROR both equal 2, so a code
 * alone can't separate them.
 */
package app.dradevio;

public class UsbKeyCodes
{
    public static final int UNKNOWN_ERROR = -999;
    public static final int TOKEN_MISSING = 1;
    public static final int USER_PIN_ERROR = 2;
    public static final int SO_PIN_ERROR = 2;
    public static final int TOKEN_CHANGED = 3;
    public static final int NEW_PIN_ERROR = 4;
    public static final int TOKEN_PRESENT = 0;
    public static final int NO_INDEX = -1;
}
