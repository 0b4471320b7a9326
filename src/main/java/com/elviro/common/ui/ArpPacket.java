package com.elviro.common.ui;

/**
 * Marker type of FormPanel; it declares no members.
 */
public interface ArpPacket {
}
