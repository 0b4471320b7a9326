/*
 * Asks the user to confirm a USB dongle reset, then calls a native routine through JNA and shows
 * its result code in a dialog. countDongles makes the single native call, and resetDongle maps
 * codes 0, 2 and 5 to messages, with a generic message for any other code.
 */
package app.dradevio;

import com.sun.jna.Native;

import i18n.Messages;

import javax.swing.JOptionPane;

public class DongleReset
{
    /**
     * The native library is bound once, when the class is first initialized, and every later call
     * shares that one binding.
     */
    private static DongleLibrary dongleLib = (DongleLibrary)Native.loadLibrary("InitDog", DongleLibrary.class);

    public static int countDongles()
    {
        return dongleLib._00o0_3();
    }

    public static void resetDongle()
    {
        // Option type 2 is OK_CANCEL_OPTION and a result of 2 is CANCEL_OPTION, so only Cancel
        // ends the method before the native call.
        if (JOptionPane.showConfirmDialog(null, "Do you want to reset the USB dongle?", Messages.lookup("confirm"), 2) == 2)
            return;
        int ret = countDongles();
        // The codes checked here are the values of the TOO_MANY, NOT_FOUND and SUCCESS constants
        // below; message type 2 is a warning and 1 is information.
        if (ret == 2)
            JOptionPane.showMessageDialog(null, "There are too many USB dongles, please just plugin one dongle.", Messages.lookup("warning"), 2);
        else
        if (ret == 5)
            JOptionPane.showMessageDialog(null, "Can't find USB dongle, please plug one dongle into machine.", Messages.lookup("warning"), 2);
        else
        if (ret == 0)
            JOptionPane.showMessageDialog(null, "Reset dongle successfully.", Messages.lookup("message"), 1);
        else
            JOptionPane.showMessageDialog(null, "Unknown error code:" + ret, Messages.lookup("warning"), 2);
    }

    public static final int SUCCESS = 0;
    public static final int TOO_MANY = 2;
    public static final int NOT_FOUND = 5;

    public static void main(String[] args)
    {
        resetDongle();
    }
}
