/*
 * Serves one SOCKS 4 or 5 client per session by running the library's ProxyServer on the accepted
 * socket. Before each session, serveClient sets the library's process-wide chain proxy from this
 * instance's socksChain and picks user/password or no authentication. It wraps that choice in
 * Guard. Guard adds the blacklist check to every request, and isUserValid passes the credentials
 * to the security handler.
 */
package socks;

import app.config.DnsSettings;
import app.net.CascadeProxyBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import socks.server.ServerAuthenticator;
import socks.server.ServerAuthenticatorNone;
import socks.server.UserPasswordAuthenticator;
import socks.server.UserValidation;

/**
 * The SOCKS (4 and 5) proxy instance. It listens and checks clients as every Service does; the
 * served SOCKS library's server speaks the protocol of each session, with this instance's user
 * check (when needAuth is set) and host blacklist, and its SOCKS chain as the way out. The library
 * keeps one chain for all its servers: the session sets its own before it starts.
 */
public class SocksProxy extends CascadeProxyBase implements UserValidation {

    @Override
    protected void serveClient() {
        // Registers this instance before the session starts.
        register(this);
        // The chain is static in the library, so each session sets it again here; null lets the
        // library connect directly.
        ProxyServer.setProxy(socksChain == null ? null : socksChain.getProxy());
        // With needAuth, the library calls isUserValid for each SOCKS 5 login.
        ServerAuthenticator auth = needAuth ? new UserPasswordAuthenticator(this) : new ServerAuthenticatorNone();
        // The prototype Guard has no streams; startSession makes the per-session Guard. run serves
        // the client on this thread, so close comes only after the session is over.
        new ProxyServer(new Guard(auth, null, null), clientSocket).run();
        close();
    }

    /** Checks the user and password of a SOCKS 5 client with the security handler. */
    public boolean isUserValid(String user, String password, Socket socket) {
        // Credentials travel to the security handler in a DnsSettings object, the form that
        // isValid takes.
        DnsSettings settings = new DnsSettings();
        settings.setUsername(user);
        settings.setPassword(password);
        // Without a security handler every login is refused.
        return getSecurityHandler() != null && getSecurityHandler().isValid(settings);
    }

    /** Runs the chosen authentication, then refuses requests for blacklisted hosts. */
    private class Guard extends ServerAuthenticatorNone {
        private final ServerAuthenticator auth;

        Guard(ServerAuthenticator auth, InputStream in, OutputStream out) {
            super(in, out);
            this.auth = auth;
        }

        @Override
        public ServerAuthenticator startSession(Socket socket) throws IOException {
            // A null session means the chosen authentication refused the client, and null is
            // passed on so the library drops it.
            ServerAuthenticator session = auth.startSession(socket);
            // The session authenticator is wrapped again, so its streams are used and checkRequest
            // still applies to that session.
            return session == null ? null : new Guard(session, session.getInputStream(), session.getOutputStream());
        }

        @Override
        public boolean checkRequest(ProxyMessage message) {
            // The blacklist is checked against the name the client asked for, or the dotted IP
            // text when the request gave only an address.
            return !isBlacklistedHost(message.host != null ? message.host : message.ip.getHostAddress());
        }
    }
}
