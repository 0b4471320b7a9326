/*
 * Logs handler tracing through one log4j logger shared by all instances.
 */
package dns.server;

import java.util.Arrays;

import app.logging.LogConfig;

import org.apache.log4j.Logger;

/**
 * Traces the steps of a request handler at debug level, and its failures as warnings.
 */
public class DnsTraceLogger {

    private static Logger logger = LogConfig.getLogger(DnsTraceLogger.class);

    public void traceEntry(Object[] args) {
        // Checked first, so the argument list is not turned into text when debug is off.
        if (logger.isDebugEnabled()) {
            logger.debug("entry " + Arrays.asList(args));
        }
    }

    public void traceStart() {
        if (logger.isDebugEnabled()) {
            logger.debug("start " + Thread.currentThread().getName());
        }
    }

    public void traceThrow(Throwable e) {
        // Always logged at warn level, with the stack trace, whether or not debug is on.
        logger.warn(e, e);
    }
}
