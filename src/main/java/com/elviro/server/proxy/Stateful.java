package com.elviro.server.proxy;

/**
 * Marks a class that ProxyServer runs once for each client (through a StatefulInstance), for as
 * long as the client's heartbeat keeps its session.
 */
public interface Stateful {
}
