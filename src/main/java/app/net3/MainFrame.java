package app.net3;

import java.io.IOException;

import socks.Socks5DatagramSocket;

/**
 * A datagram transport whose packets go through the UDP relay of a SOCKS5 proxy: the default
 * proxy that proxyconf.ProxySettings.setDefault installs.
 */
public class MainFrame extends Socks5DatagramSocket implements DatagramTransport {

	public MainFrame(int localPort) throws IOException {
		super(localPort);
	}
}
