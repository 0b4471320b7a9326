/*
 * Checked exception for router and port-mapping failures, optionally wrapping the underlying
 * cause.
 */
package net.mirenex;

public class RouterException extends Exception {

    /** serialVersionUID */
    private static final long serialVersionUID = 1L;

    public RouterException(String message, Throwable cause) {
        super(message, cause);
    }

    public RouterException(String message) {
        super(message);
    }

}
