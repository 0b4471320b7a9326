package com.elviro.common;

/**
 * Marks both ends of the proxy administration link; it holds no member yet.
 */
public interface ServerConstants {
}
