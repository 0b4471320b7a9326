/*
 * Contract for a channel that carries EspPacket objects, with readPacket and writePacket for one
 * side and pollOutgoing and offerIncoming for whatever feeds and drains it.
 */
package vpn.esp;

import java.io.IOException;
import java.net.InetAddress;

public interface EspChannel<E> {

    public EspPacket readPacket(EspPacket packet) throws IOException;

    public void writePacket(EspPacket packet) throws IOException;

    public void close();

    public int getLocalPort();

    public void connect(InetAddress remoteAddress, int remotePort) throws IOException;

    public EspPacket pollOutgoing();

    public void offerIncoming(EspPacket packet);

}
