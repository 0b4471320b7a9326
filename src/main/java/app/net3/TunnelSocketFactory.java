/*
 * Builds DatagramTransport stacks from a transport kind and an encryption type. Most paths choose
 * a base transport, put it under a SecureDatagramSocket with a cipher code, and wrap the result in
 * FirewallHelper. The base is a FilteringDatagramSocket, a Socks5DatagramTransport, a
 * UdpSimulator, or a SimpleReliableDatagramSocket over a filtering socket. Kind 10 returns the
 * shared L2tpAdapter, and other unknown kinds return null. Choosing the SOCKS base first calls
 * useConfiguredProxy, which replaces the process-wide ProxySettings default.
 */
package app.net3;

import app.logging.LogConfig;
import app.peer.FirewallHelper;
import com.elviro.common.net.rudp.SimpleReliableDatagramSocket;
import net.milenex.L2tpAdapter;
import proxyconf.ProxySettings;

import org.apache.log4j.Logger;

/**
 * 
 *  用来创建数据包连接的工厂类。
 * 通过传入的参数来创建不用协议的 DataTransport。
 */
public class TunnelSocketFactory
{
    private static Logger log = LogConfig.getLogger(TunnelSocketFactory.class);
	
	/**
	 * Read only in the kind-1 branch: true selects UdpSimulatorNio and false selects
	 * UdpSimulatorLegacy. Nothing in this class assigns it, so it stays false.
	 */
	private static boolean useLegacyCipher = false;

	public static DatagramTransport createSocket(int localPort, int udpTransport, int encryptType, boolean updateTransportAfterRetransmit) throws Exception
	{
		// Always builds the full secure stack, because simple is false.
		return createSocketOfType(localPort, udpTransport, encryptType, updateTransportAfterRetransmit, false);
	}
	
	public static DatagramTransport createSimpleSocket(int localPort) throws Exception
	{
		// Port 0 yields a Socks5DatagramTransport through the configured proxy; any other port
		// yields a bare FilteringDatagramSocket. The kind and cipher arguments are not used on
		// this path.
		return createSocketOfType(localPort, 0, 0, false, true);
	}
	
	/**
	 * Installs the SOCKS5 proxy of the birdProxy settings as the global default.
	 */
	private static void useConfiguredProxy() throws Exception
	{
		// The values are joined into one spec string. For example, host h, port 1080, user u and
		// password p give "h(1080:5:u/p)". The default for every property is replaced globally,
		// not only for this socket.
		java.lang.String proxyHost =  System.getProperty("birdProxyHost", "192.168.1.27" ) ;
		java.lang.String proxyPort =  System.getProperty("birdProxyPort", "3128" ) ;
		java.lang.String proxyUserName =  System.getProperty("birdProxyUserName", "default" ) ;
		java.lang.String proxyPassword =  System.getProperty("birdProxyPassword", "123" ) ;
		//The proxy setting stored in global props
	    ProxySettings.setDefault(ProxySettings.parse(proxyHost + "("
	            + proxyPort + ":5:"
	            + proxyUserName + "/"
	            + proxyPassword + ")"));
	}

	/**
	 * Create a new socket.
	 * 
	 * @param localPort Local port
	 * @param udpTransport Transport kind: 0, 1, 2, or 10 for L2TP.
	 * @param encryptType  Encryption type handed to the secure socket.
	 * @param updateTransportAfterRetransmit Handed to the secure socket.
	 * @param simple Returns a plain socket without the secure wrapper when true.
	 */
	public static DatagramTransport createSocketOfType(int localPort, int udpTransport, int encryptType, boolean updateTransportAfterRetransmit , boolean simple) throws Exception
	{
		
		// In simple mode, port 0 installs the configured proxy as the global default and returns a
		// Socks5DatagramTransport. Any other port returns a bare FilteringDatagramSocket with no secure wrapper.
		if ( simple )
		{
			if ( localPort == 0 )
			{
				useConfiguredProxy();
				Socks5DatagramTransport svr = new Socks5DatagramTransport(localPort);
				return svr ;
			}
			else
			{
				FilteringDatagramSocket socket = new FilteringDatagramSocket(localPort);
				return socket;
			}
		}
		
		// Kind 0 passes cipher codes 0, 1 and 4 through unchanged. Any other code logs an error
		// and falls back to cipher 1; for example, encryptType 2 ends up as cipher 1.
		if (udpTransport == 0) 
		{
			boolean useProxy = false;
			// The property is read on every call. Only a value of "socks", in any case, switches
			// the base to Socks5DatagramTransport.
			if (ProxyTypes.proxyTypeCode(System.getProperty("birdProxyType", "DIRECT")) == ProxyTypes.PROTO_SOCKS)
			{
				useProxy = true;
				useConfiguredProxy();
			}
			if (encryptType == 0) {
				// The cast on each arm lets the conditional expression produce a single
				// DatagramTransport type.
				SecureDatagramSocket svrSecure = new SecureDatagramSocket( useProxy ? (DatagramTransport)new Socks5DatagramTransport(localPort) : (DatagramTransport)new FilteringDatagramSocket(localPort) , updateTransportAfterRetransmit , 0);
				return new FirewallHelper(svrSecure);
			} else if (encryptType == 1) {
				SecureDatagramSocket svrSecure = new SecureDatagramSocket( useProxy ? (DatagramTransport)new Socks5DatagramTransport(localPort) : (DatagramTransport)new FilteringDatagramSocket(localPort) , updateTransportAfterRetransmit , 1);
				return new FirewallHelper(svrSecure);
			} else if (encryptType == 4) {
				SecureDatagramSocket svrSecure = new SecureDatagramSocket( useProxy ? (DatagramTransport)new Socks5DatagramTransport(localPort) : (DatagramTransport)new FilteringDatagramSocket(localPort) , updateTransportAfterRetransmit , 4);
				return new FirewallHelper(svrSecure);
			} else 
			{
				log.error("Can't support DTLS now.Use default encrption.");
				SecureDatagramSocket svrSecure = new SecureDatagramSocket( useProxy ? (DatagramTransport)new Socks5DatagramTransport(localPort) : (DatagramTransport)new FilteringDatagramSocket(localPort) , updateTransportAfterRetransmit , 1);
				return new FirewallHelper(svrSecure);
			}
		} else if (udpTransport == 1)
		{
			// Kind 1 passes codes 0, 1 and 4 through. Code 100 builds the simulator with extra
			// arguments (null, true, false) and uses cipher 0. Any other code throws, unlike kind
			// 0, which falls back.
			if (encryptType == 0) {
				if (useLegacyCipher) {
					SecureDatagramSocket svrSecure = new SecureDatagramSocket( new UdpSimulatorNio(localPort) , updateTransportAfterRetransmit , 0);
					return new FirewallHelper(svrSecure);
				} else {
					SecureDatagramSocket svrSecure = new SecureDatagramSocket( new UdpSimulatorLegacy(localPort) , updateTransportAfterRetransmit , 0);
					return new FirewallHelper(svrSecure);
				}
			} else if (encryptType == 1) {
				if (useLegacyCipher) {
					SecureDatagramSocket svrSecure = new SecureDatagramSocket( new UdpSimulatorNio(localPort) , updateTransportAfterRetransmit , 1);
					return new FirewallHelper(svrSecure);
				} else {
					SecureDatagramSocket svrSecure = new SecureDatagramSocket( new UdpSimulatorLegacy(localPort) , updateTransportAfterRetransmit , 1);
					return new FirewallHelper(svrSecure);
				}
			} else if (encryptType == 4) {
				if (useLegacyCipher) {
					SecureDatagramSocket svrSecure = new SecureDatagramSocket( new UdpSimulatorNio(localPort) , updateTransportAfterRetransmit , 4);
					return new FirewallHelper(svrSecure);
				} else {
					SecureDatagramSocket svrSecure = new SecureDatagramSocket( new UdpSimulatorLegacy(localPort) , updateTransportAfterRetransmit , 4);
					return new FirewallHelper(svrSecure);
				}
			} else if (encryptType == 100) {
				if (useLegacyCipher) {
					SecureDatagramSocket svrSecure = new SecureDatagramSocket( new UdpSimulatorNio(localPort, null, true, false) , updateTransportAfterRetransmit , 0);			
					return new FirewallHelper(svrSecure);
				} else {
					SecureDatagramSocket svrSecure = new SecureDatagramSocket( new UdpSimulatorLegacy(localPort, null, true, false) , updateTransportAfterRetransmit , 0);
					return new FirewallHelper(svrSecure);
				}
			} else {
				// For example, kind 1 with encryptType 2 reaches this throw.
				throw new Exception("Not support the encrypt type:" + encryptType);
			}
		} else if ( udpTransport == 2 )
		{
			
			// Kind 2 adds the reliable layer over a filtering socket. Code 0 and codes of 100 or
			// more use cipher 0, and every other code, negatives included, uses cipher 1. So
			// encryptType 4 becomes cipher 1 here, while kind 0 passes 4 through.
			if ( encryptType == 0 )
			{
				SecureDatagramSocket svrSecure = new SecureDatagramSocket( new SimpleReliableDatagramSocket(new FilteringDatagramSocket(localPort)) , updateTransportAfterRetransmit , 0);
				return new FirewallHelper(svrSecure);
			}
			else if (encryptType < 100)
			{
				SecureDatagramSocket svrSecure = new SecureDatagramSocket( new SimpleReliableDatagramSocket(new FilteringDatagramSocket(localPort)) , updateTransportAfterRetransmit , 1);
				return new FirewallHelper(svrSecure);
			}
			else
			{
				SecureDatagramSocket svrSecure = new SecureDatagramSocket( new SimpleReliableDatagramSocket(new FilteringDatagramSocket(localPort)) , updateTransportAfterRetransmit , 0);
				return new FirewallHelper(svrSecure);
			}
		} else if (udpTransport == 10) {
			log.info("Start L2TP adapter");
			// The local port, cipher and retransmit flag are ignored; every call returns the same
			// adapter from getInstance.
			return L2tpAdapter.getInstance();
		} else {
			// Callers must check for null, because an unknown kind returns no transport rather
			// than throwing.
			return null;
		}
	}
}
