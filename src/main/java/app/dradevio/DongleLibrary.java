package app.dradevio;

import com.sun.jna.Library;

/**
 * JNA binds this interface to the native library "InitDog", which DongleReset loads.
 */
public interface DongleLibrary extends Library
{
    // JNA binds this method to the native function of the same name
    public abstract int _00o0_3();
}
