package com.savarese.rocksaw.net;

/**
 * Stand-in for the raw socket class of the rocksaw library, which no package registry serves.
 * NativeLibLoader only names it, to find the jar that carries the library's native part.
 */
public class RawSocket {
}
