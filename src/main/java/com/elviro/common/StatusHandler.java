package com.elviro.common;

/**
 * Marks a client that receives the proxy server's status; it holds no member yet.
 */
public interface StatusHandler {
}
