/*
 * Holds the parser state and settings name that the HTTP proxy session subclasses share on top of
 * ProxyConnection.
 */
package app.net;

import app.http.HttpMessage;

/**
 * Base of the HTTP proxy sessions: the parser state of a request whose head was forwarded, and
 * the name of the settings section.
 */
public abstract class AbstractProxy extends ProxyConnection {

    /** After its head was forwarded, the rest of a request is body. */
    protected int requestState = HttpMessage.STATE_BODY;

    protected String configName = null;
}
