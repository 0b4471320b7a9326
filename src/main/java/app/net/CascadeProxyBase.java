package app.net;

import net.HostEntry;

import java.util.Properties;
import java.util.StringTokenizer;

import app.server.ConfigException;
import server.Service;

import random.events.EventSelector;

import tunnel.CascadeProxyLoader;

import socks.SocksChainProxy;
import i18n.Messages;
import com.elviro.common.Validator;

/**
 * Base for services that connect over cascade or SOCKS proxies.
 */
public class CascadeProxyBase extends Service {
    // ~ Instance fields
    // ====================================================================

    /**
     * Is the cascade proxy enabled
     */
    protected boolean cascadeEnabled = false;

    /**
     * Whether connections go over the SOCKS proxy chain
     */
    protected boolean useSocksProxy;

    /**
     * Whether a cascade proxy is picked for each connection instead of a
     * fixed SOCKS chain
     */
    protected boolean cascadeForLoadBalance;

    /**
     * Is this a SOCKS proxy server
     */
    protected boolean socksProxy = false;

    /**
     * Selector over the configured cascade proxies
     */
    protected EventSelector proxyList;

    /**
     * Loads and weights the cascade proxies
     */
    protected CascadeProxyLoader cascadeSelector;

    /**
     * The socks chain
     */
    protected SocksChainProxy socksChain = null;

    /**
     * load outet configuration
     *
     * @throws app.server.ConfigException if any.
     */
    @Override
    public void loadConfig() throws ConfigException {
        super.loadConfig();

        setCascadeEnabled(getBooleanConfig("isCascade", false));
        setUseSocksProxy(getBooleanConfig("isUseSocksProxy", false));
        cascadeForLoadBalance = getBooleanConfig("isCascadeForLoadBalance", false);

        // A null proxyType throws NullPointerException here. Any type starting with "socks" marks
        // a SOCKS server.
        if (proxyType.startsWith("socks"))
        {
            socksProxy = true;
        }

        cascadeSelector = new CascadeProxyLoader(0);
        proxyList = new EventSelector();

        // The last argument is true only for a SOCKS server. nextChainProxy reloads with true and
        // casts entries to SocksChainProxy. nextProxy reloads with false and casts to HostEntry.
        if (!socksProxy)
        {
            cascadeSelector.loadProxies(proxyList, getStringConfig("cascadeProxyIP", null), false);
        }
        else
        {
            cascadeSelector.loadProxies(proxyList, getStringConfig("cascadeProxyIP", null), true);
        }

        // If proxy cascade is enabled.
        if (((isCascadeEnabled() && socksProxy) || isUseSocksProxy()) && !cascadeForLoadBalance)
        {
            // Create the Socks proxy chain here(Cascade, no cascade is same
            // here)
            String socksChainString = getStringConfig("socksProxyChain", "");
            // An empty chain turns SOCKS use off, and also cascade for a SOCKS server. The
            // tokenizer below then finds nothing, so socksChain becomes null.
            if (socksChainString.equals(""))
            {
                logger.info(proxyName + ": " + Messages.lookup("the_socks_chain_is_empty"));
                logger.info(proxyName + ": " + Messages.lookup("disable_over_socks_proxy"));
                useSocksProxy = false;
                if (socksProxy)
                {
                    cascadeEnabled = false;
                }
            }

            SocksChainProxy proxyChain = null;
            // Entries are separated by ';' and each one is chained to the one before it. "a;b;c"
            // leaves c, chained to b, chained to a, as socksChain.
            StringTokenizer tk = new StringTokenizer(socksChainString, ";");

            while (tk.hasMoreTokens())
            {
                String socksProxyString = tk.nextToken();

                SocksChainProxy proxy2 = SocksChainProxy.parse(socksProxyString);

                // An entry that cannot be parsed turns off SOCKS use for this service.
                if (proxy2 == null)
                {
                    logger.error(proxyName + ": Can't parse proxy chain:" + socksProxyString);
                    logger.info(proxyName + ": " + Messages.lookup("disable_over_socks_proxy"));
                    useSocksProxy = false;

                    logger.error("***Set socks chain proxy string error!***");
                    logger.error("Please check configure file.");
                }

                if (logger.isDebugEnabled())
                {
                    logger.debug(proxyName + ": adding socks " + proxy2);
                }

                if (proxyChain != null && proxy2 != null)
                {
                    proxy2.chainTo(proxyChain);
                }
                proxyChain = proxy2;
            }

            // The connect timeout is set only on the last element of the chain.
            if(proxyChain!=null) proxyChain.setConnectTimeout(connectTimeout);

            // Store the Socks Chain in socksChain variable
            socksChain = proxyChain;
        }

        return;
    }

    /**
     * Is this cascade proxy enabled
     *
     * @return Is it enabled
     */
    public boolean isCascadeEnabled() {
        return cascadeEnabled;
    }

    /**
     * Set this cascade proxy enabled or not.
     *
     * @param newValue
     *            New value
     */
    public void setCascadeEnabled(boolean newValue) {
        cascadeEnabled = newValue;
    }

    /**
     * Is this cascade proxy use Socks proxy
     *
     * @return Is it enabled
     */
    public boolean isUseSocksProxy() {
        return useSocksProxy;
    }

    /**
     * Set this cascade proxy use Socks proxy one than default proxy
     *
     * @param newValue
     *            New value
     */
    public void setUseSocksProxy(boolean newValue) {
        useSocksProxy = newValue;
    }

    /**
     * <p>nextProxy.</p>
     *
     * @return a {@link net.HostEntry} object.
     */
    public HostEntry nextProxy() {
        // A locked selector is refilled from cascadeProxyIP before the next pick.
        if (proxyList.isLocked())
        {
            cascadeSelector.loadProxies(proxyList, getStringConfig("cascadeProxyIP", null), false);
        }

        return (HostEntry) proxyList.nextEvent();
    }

    /**
     * <p>nextChainProxy.</p>
     *
     * @return a {@link socks.SocksChainProxy} object.
     */
    public SocksChainProxy nextChainProxy() {
        if (proxyList.isLocked())
        {
            cascadeSelector.loadProxies(proxyList, getStringConfig("cascadeProxyIP", null), true);
        }

        return (SocksChainProxy) proxyList.nextEvent();
    }

    // ~ Methods
    // ================================================================

    /** {@inheritDoc} */
    @Override
    public void configure(Validator validator) {
        super.configure(validator);
    }

    /** {@inheritDoc} */
    @Override
    public void configure(Properties properties, String name) throws ConfigException {
        super.configure(properties, name);
    }

    /**
     * <p>enable.</p>
     *
     * @param statusMessage a {@link java.lang.String} object.
     */
    @Override
    public void enable(String statusMessage) {
        // The service name is put in front of the message: name "ftp" and message "up" give "ftp
        // up".
        enabled = true;
        this.statusMessage = this.getName() + ' ' + statusMessage;
    }

    /**
     * <p>disable.</p>
     *
     * @param statusMessage a {@link java.lang.String} object.
     */
    @Override
    public void disable(String statusMessage) {
        enabled = false;
        this.statusMessage = this.getName() + ' ' + statusMessage;
    }

    /**
     * <p>Setter for the field <code>bytesRead</code>.</p>
     *
     * @param bytesReadThisTime a int.
     */
    @Override
    public void addReadBytes(int bytesReadThisTime) {
        bytesRead += bytesReadThisTime;
    }

    /**
     * <p>Setter for the field <code>status</code>.</p>
     *
     * @param status a int.
     */
    @Override
    public void setStatus(int status) {
        super.setStatus(status);
    }

    /**
     * <p>Setter for the field <code>bytesWritten</code>.</p>
     *
     * @param bytesWrittenThisTime a int.
     */
    @Override
    public void addWrittenBytes(int bytesWrittenThisTime) {
        bytesWritten += bytesWrittenThisTime;
    }

    /** {@inheritDoc} */
    @Override
    public void writeBuffer(int length) {
        super.writeBuffer(length);
    }

    /**
     * <p>start.</p>
     */
    @Override
    public void start() {
        super.start();

        if (isServer)
        {
        }
    }

    /**
     * completely destroy the service, for example reset all counters to 0
     */
    @Override
    public void stop() {
        if (logger.isDebugEnabled())
        {
            logger.debug("Ready to stop service " + getName());
        }

        // close() runs first. It does nothing once isRunning() is false.
        close();

        super.stop();
    }

    /**
     * Close the service, for example the incoming listen socket of servers or
     * the outgoing connection socket of clients
     */
    @Override
    public void close() {
        if (!isRunning())
        {
            return;
        }
        if (isServer)
        {
        }
        super.close();
    }

    /**
     * <p>isSocksProxy.</p>
     *
     * @return a boolean.
     */
    public boolean isSocksProxy() {
        return socksProxy;
    }

    /**
     * Set this object to Socks enabled or none Socks
     *
     * @param socksProxy
     *            a boolean.
     */
    public void setSocksProxy(boolean socksProxy) {
        this.socksProxy = socksProxy;
    }

    /**
     * <p>getSocksChain.</p>
     *
     * @return a {@link socks.SocksChainProxy} object.
     */
    public SocksChainProxy getSocksChain() {
        return socksChain;
    }

    /**
     * Set the socks cascade proxy chain.
     *
     * @param socksProxy
     *            a {@link socks.SocksChainProxy} object.
     */
    public void setSocksChain(SocksChainProxy socksProxy) {
        this.socksChain = socksProxy;
    }

}
