/*
 * Signals a server setup that cannot proceed; carries only a message.
 */
package app.server;

/**
 * Thrown when a server's configuration is missing or invalid.
 */
public class ConfigException extends Exception {

    public ConfigException(String message) {
        super(message);
    }
}
