/*
 * Translates IPv4 traffic between an inner packet pipe and the network interface that owns the
 * configured local address. start6 first runs openDevices, which picks the device, opens one
 * capture handle and one non-blocking send handle on it, and reads its IPv4 address and the local
 * and gateway MACs. start6 then starts one thread per direction. Packets read from iRelay get
 * oAddress as their source, are recorded in ForwardEntry under a FlowKey and are sent to the
 * gateway MAC through oHandle. Packets captured on iHandle are looked up by the same key and, if
 * found, are rewritten to the original host's address and MAC and written to oRelay.
 */
package app.nat;

import app.l2tp.PacketPipe;
import app.logging.LogConfig;
import app.net3.NetUtils;

import com.elviro.common.ByteUtils;
import com.elviro.common.NetworkSettings;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.List;

import org.apache.log4j.Logger;
import org.pcap4j.core.NotOpenException;
import org.pcap4j.core.PacketListener;
import org.pcap4j.core.PcapAddress;
import org.pcap4j.core.PcapHandle;
import org.pcap4j.core.PcapNativeException;
import org.pcap4j.core.PcapNetworkInterface;
import org.pcap4j.core.Pcaps;
import org.pcap4j.packet.EthernetPacket;
import org.pcap4j.packet.IpV4Packet;
import org.pcap4j.packet.Packet;
import org.pcap4j.packet.TcpMaximumSegmentSizeOption;
import org.pcap4j.packet.TcpPacket;
import org.pcap4j.packet.UdpPacket;
import org.pcap4j.packet.namednumber.IpNumber;
import org.pcap4j.packet.namednumber.TcpOptionKind;
import org.pcap4j.packet.namednumber.TcpPort;
import org.pcap4j.packet.namednumber.UdpPort;
import org.pcap4j.util.MacAddress;

/**
 * NAT relay for L2TP traffic: packets from the inner relay are sent out on the
 * selected interface with its address, and replies are mapped back to the
 * original host through the flow table.
 */
public class L2tpNatServer
{
    /**
     * Read once when the class loads. openDevices picks the interface whose address string equals
     * m_ipString and parses the two MAC strings as hex into lMac and rMac.
     */
    private static String m_ipString = NetworkSettings.getInstance().getLocalHostAddress();
    private static String m_macString = NetworkSettings.getInstance().getMac().toString();
    private static String gatewayMacString = NetworkSettings.getInstance().getGatewayMac();
    private static Logger log = LogConfig.getLogger(L2tpNatServer.class);
 
    private PcapNetworkInterface anyDescriptor = null;
    private PcapNetworkInterface selectedDevice = null;
    /**
     * iRelay supplies the inner side's outgoing packets; oRelay receives replies that have been
     * translated back for the inner side.
     */
    private PacketPipe iRelay = null;
    private PacketPipe oRelay = null;
    /**
     * Both handles are opened on selectedDevice. iHandle is only read by the capture loop, and
     * oHandle only sends.
     */
    private PcapHandle iHandle = null;
    private PcapHandle oHandle = null;
    private MacAddress iMac = null;
    /**
     * lMac is the source MAC of every frame sent out and also the source whose frames the inner
     * listener drops. rMac is the destination MAC of every frame sent out.
     */
    private MacAddress lMac = null;
    private MacAddress rMac = null;
    /**
     * iAddress is the reference for the inner local-network test and stays null until setIAddress
     * is called. oAddress replaces the source address of outgoing packets.
     */
    private InetAddress iAddress = null;
    private InetAddress oAddress = null;
    
    /**
     * Created eagerly at class load, after the static settings above, so getInstance always
     * returns this one object.
     */
    private static L2tpNatServer instance = new L2tpNatServer(); 
    public static L2tpNatServer getInstance()
    {
        return  instance;
    }

    private L2tpNatServer()
    {
    }

    /**
     * Must finish before either receive thread starts, because both listeners use the handles,
     * relays, addresses and MACs set here. If several interfaces list m_ipString, the last one
     * found wins. If none does, selectedDevice stays null and openLive throws a
     * NullPointerException.
     */
    private void openDevices() throws Exception
    {
        List<PcapNetworkInterface> allDevs = null;
        try
        {
            allDevs = Pcaps.findAllDevs();
        }
        catch (PcapNativeException e)
        {
            log.error(e, e);
        }

        
        for(PcapNetworkInterface device:allDevs){
            for(PcapAddress addr:device.getAddresses()){
                if(addr.getAddress().getHostAddress().equals(m_ipString))
                { 
                    selectedDevice = device;
                }
            }
        }
        log.info(this.selectedDevice);
        int snaplen = 2000; // Truncate packet at this size
        this.iRelay = PacketPipe.create();
        this.oRelay = PacketPipe.create();
        // Two handles are opened on the same device with a 100 ms read timeout. OuterReceiveThread
        // loops on iHandle, and oHandle is switched to non-blocking below and used only for
        // sending.
        this.iHandle = selectedDevice.openLive(snaplen, PcapNetworkInterface.PromiscuousMode.NONPROMISCUOUS, 100);
        this.oHandle = selectedDevice.openLive(snaplen, PcapNetworkInterface.PromiscuousMode.NONPROMISCUOUS, 100);

        this.oHandle.setBlockingMode(PcapHandle.BlockingMode.NONBLOCKING);
        // oAddress ends up as the last IPv4 address listed for the device.
        for (PcapAddress addre : selectedDevice.getAddresses())
        {
            if (addre.getAddress() instanceof Inet4Address)
            {
                this.oAddress = addre.getAddress();
            }
        }
        // Both MAC strings are converted from hex text to bytes. rMac is the gateway that each
        // outgoing frame is addressed to.
        rMac = MacAddress.getByAddress(ByteUtils.hexToBytes(L2tpNatServer.gatewayMacString));
        lMac = MacAddress.getByAddress(ByteUtils.hexToBytes(L2tpNatServer.m_macString));
        log.info(new StringBuilder("L2TPNAT oAddress:").append(this.oAddress).append("   mac: ").append(m_macString).toString());
    }


    /**
     * The devices are opened on the calling thread, so any error there is thrown before either
     * thread exists.
     */
    public void start6() throws Exception
    {
        this.openDevices();
        new InnerReceiveThread().start();
        new OuterReceiveThread().start();
    }

    private class InnerReceiveThread extends Thread
    {
        @Override
        public void run()
        {
            // An exception from the loop is logged and ends this thread only; the outer direction
            // keeps running on its own thread.
            try
            {

                iRelay.loop(0, new InnerPacketListener());
            }
            catch (Exception e)
            {
                log.error(e, e);
            }
        }
    }

    private class InnerPacketListener implements PacketListener
    {
        @Override
        public void gotPacket(Packet p)
        {
             if(p.contains(IpV4Packet.class)){
                EthernetPacket enp = p.get(EthernetPacket.class);
                MacAddress srcmac = enp.getHeader().getSrcAddr();
                MacAddress tmpm = enp.getHeader().getSrcAddr();
                // Drops frames whose source is lMac, the MAC this class stamps on outgoing frames,
                // as well as frames with a broadcast source or a source that
                // NetUtils.hasMagicPrefix matches.
                if(srcmac.equals(lMac) 
                        || NetUtils.isBroadcast(tmpm.getAddress())
                        || NetUtils.hasMagicPrefix(tmpm.getAddress()))
                {
                    return;
                }
                IpV4Packet ipv4 = p.get(IpV4Packet.class);
                // Destinations that NetUtils.isLocalNetwork counts as local relative to iAddress
                // are not translated.
                if(NetUtils.isLocalNetwork(ipv4.getHeader().getDstAddr(), iAddress, 3)){
                   return;
                }
                IpV4Packet.Builder ipb = ipv4.getBuilder();
                TcpPacket tcp = null;
                UdpPacket udp = null;
                // Ports are kept as signed shorts, so port 40000 becomes -25536. The reply path
                // converts the same way, so keys from both directions still match.
                short srcport= 0;
                short dstport = 0;
                FlowKey flow = null;
                if(ipv4.getHeader().getProtocol().equals(IpNumber.ICMPV4))
                {
                    // ICMP is keyed only by protocol and remote address, with zero ports. Every
                    // inner host sending ICMP to the same remote therefore shares one key.
                    flow = new FlowKey(
                            (Byte)ipv4.getHeader().getProtocol().value(),
                            ipv4.getHeader().getDstAddr(),
                            0,
                            0);
                }
                else {
                    // Fragments carry no parsed UDP or TCP header and are dropped, as on the way
                    // back.
                    if(ipv4.getHeader().getMoreFragmentFlag() || ipv4.getHeader().getFragmentOffset() > 0){
                        return;
                    }
                    if(ipv4.getHeader().getProtocol().equals(IpNumber.UDP)){
                        udp = p.get(UdpPacket.class);
                        srcport = (Short)udp.getHeader().getSrcPort().value();
                        dstport = (Short)udp.getHeader().getDstPort().value();
                    }
                    else if(ipv4.getHeader().getProtocol().equals(IpNumber.TCP) ){
                        tcp  = p.get(TcpPacket.class);
                        srcport = (Short)tcp.getHeader().getSrcPort().value();
                        dstport = (Short)tcp.getHeader().getDstPort().value();
                    }else{
                        log.warn(new StringBuilder("unsupport protocol:").append(ipv4.getHeader().getProtocol()).toString());
                        return;
                    }

                    // The key is (protocol, remote address, local port, remote port).
                    // OuterPacketListener builds the same tuple from a reply by swapping that
                    // reply's ports.
                    flow = new FlowKey(
                            (Byte)ipv4.getHeader().getProtocol().value(),
                            ipv4.getHeader().getDstAddr(),
                            srcport ,
                            dstport);

                }


                // Only TCP looks up an existing entry. For UDP and ICMP, value stays null, so each
                // packet builds and stores a fresh entry holding its own host.
                ForwardEntry value = null;
                if(tcp != null){
                    value = ForwardEntry.get(flow);
                    // With no entry, only a SYN may open a mapping; any other TCP segment is
                    // dropped.
                    if(value == null)
                    {
                        if(!tcp.getHeader().getSyn()){
                            return;
                        }
                        
                    }
                    else if(tcp.getHeader().getSyn()){
                        if(System.currentTimeMillis() - value.getTimestamp() < 6 * 1000){
                            
                            return;
                        }
                    }
                    // RST or FIN only marks the entry inactive. The segment is still forwarded,
                    // and the entry is still stored below.
                    if(value != null && (tcp.getHeader().getRst() || tcp.getHeader().getFin())){
                        value.setActive(false);
                    }
                    if(tcp.getHeader().getSyn())
                    {
                        // clamp the MSS announced in SYN packets
                        List<TcpPacket.TcpOption> toptions = tcp.getHeader().getOptions();
                        for(int i = 0; i < toptions.size(); i++){
                            TcpPacket.TcpOption option = toptions.get(i);
                            if(option.getKind().equals(TcpOptionKind.MAXIMUM_SEGMENT_SIZE)){
                                TcpMaximumSegmentSizeOption mss = (TcpMaximumSegmentSizeOption)option;
                                // Example: a SYN announcing 1460 is rewritten to 1360, while
                                // values of 1360 or less are left as they are.
                                if(mss.getMaxSegSize() > 1360)
                                {
                                    // Options are immutable: the segment is rebuilt with a new one.
                                    toptions.set(i, mss.getBuilder().maxSegSize((short)1360).build());
                                    tcp = tcp.getBuilder().options(toptions).build();
                                }
                            }
                        }
                    }
                }
                
                // A new entry remembers the inner host's address and MAC for the return path; port
                // holds the remote port.
                if(value == null){
                    value = new ForwardEntry();
                    value.setAddress(ipv4.getHeader().getSrcAddr());
                    value.setMac(srcmac);
                    value.setPort(dstport);
                    
                }
                // Called on every forwarded packet, so for TCP the same entry object is put again.
                ForwardEntry.put(flow, value);
               
                
                // Only the source address is rewritten and ports stay as sent. Two inner hosts
                // using the same local port, remote host, remote port and protocol therefore map
                // to one key.
                ipb.srcAddr((Inet4Address)oAddress);
                
                if(tcp != null){
                    TcpPacket.Builder ttb = tcp.getBuilder();
                    // The transport builder is given the rewritten source and the destination
                    // address so that its checksum covers the new pseudo-header. dstPort
                    // re-applies the port read earlier.
                    ttb.srcAddr(oAddress);
                    ttb.dstPort(TcpPort.getInstance(dstport));
                    ttb.dstAddr( ipv4.getHeader().getDstAddr());
                    ttb.correctChecksumAtBuild(true);
                    ipb.payloadBuilder(ttb);
                }
                
                if(udp != null){
                    UdpPacket.Builder ttb = udp.getBuilder();
                    ttb.srcAddr(oAddress);
                    ttb.dstPort(UdpPort.getInstance(dstport));
                    ttb.dstAddr( ipv4.getHeader().getDstAddr());
                    ttb.correctChecksumAtBuild(true);

                    ipb.payloadBuilder(ttb);
                }
                
                
                // Length and checksums are recomputed at build, because the source address changed
                // and, for SYNs, the TCP options may have changed too.
                ipb.correctLengthAtBuild(true);
                ipb.correctChecksumAtBuild(true);
                // The frame keeps its Ethernet type but is re-addressed from lMac to the gateway
                // rMac.
                EthernetPacket.Builder eb = enp.getBuilder();
                eb.srcAddr(lMac);
                eb.dstAddr(rMac);
                eb.payloadBuilder(ipb);
                EthernetPacket ether = eb.build();

                try
                {
                    // A send error is logged and only this packet is lost; the listener keeps
                    // receiving.
                    oHandle.sendPacket(ether);
                }
                catch (PcapNativeException e)
                {
                    log.error(e, e);
                }
                catch (NotOpenException e)
                {
                    log.error(e, e);
                }
                catch (Exception e)
                {
                    log.error(e, e);
                }
            }

        }

    }

    private class OuterPacketListener implements PacketListener
    {
        @Override
        public void gotPacket(Packet p)
        {
             // Handles every IPv4 frame captured on the device; only frames whose key matches a
             // stored entry go further.
             if(p.contains(IpV4Packet.class)){
                 IpV4Packet ipv4 = p.get(IpV4Packet.class);
                 
                 UdpPacket udp = null;
                 TcpPacket tcp = null;
                 short backport = 0;
                 short srcport = 0;
                 FlowKey flow  = null;
                 if(ipv4.getHeader().getProtocol().equals(IpNumber.ICMPV4))
                 {
                     flow  = new FlowKey(
                             (Byte)ipv4.getHeader().getProtocol().value(),
                             ipv4.getHeader().getSrcAddr(),
                             0,
                             0);
                   
                 }
                 else{
                     // UDP and TCP fragments are dropped with a console message; ICMP packets are
                     // not checked for fragmentation.
                     boolean fragment  = ipv4.getHeader().getMoreFragmentFlag() 
                             || (ipv4.getHeader().getFragmentOffset() > 0);
                     
                     if(ipv4.getHeader().getProtocol().equals(IpNumber.UDP))
                     {
                         if(fragment)
                         {
                             System.out.println("Got UDP Fragment");
                             return;
                         }
                         else {
                             udp = p.get(UdpPacket.class);
                             backport =  (Short)udp.getHeader().getDstPort().value();
                             srcport =  (Short)udp.getHeader().getSrcPort().value();
                         }
                     
                     }
                     else if(ipv4.getHeader().getProtocol().equals(IpNumber.TCP) ){
                         // TCP fragments are dropped too: they carry no parsed TCP header.
                         if(fragment)
                         {
                             System.out.println("Got UDP Fragment");
                             return;
                         }
                         tcp  = p.get(TcpPacket.class);
                         backport =  (Short)tcp.getHeader().getDstPort().value();
                         srcport =  (Short)tcp.getHeader().getSrcPort().value();
                         
                         
                     }else {
                         log.warn(new StringBuilder("unsupport protocol:").append(ipv4.getHeader().getProtocol()).toString());
                          return;
                     }     
                     
                     flow  = new FlowKey(
                             (Byte)ipv4.getHeader().getProtocol().value(),
                             ipv4.getHeader().getSrcAddr(),
                             backport,
                             srcport);
                 }
                 ForwardEntry e1 = ForwardEntry.get(flow);
                 // No entry means the packet is not part of a translated flow, so it is ignored.
                 if(e1 == null)return;
                 if(tcp != null){
                     
                     // A closing segment from the remote side also marks the entry inactive, but
                     // the segment is still passed on.
                     if(tcp.getHeader().getRst() || tcp.getHeader().getFin()){
                         e1.setActive(false);
                     }
                 }
                 EthernetPacket enp = p.get(EthernetPacket.class);

                 IpV4Packet.Builder ipb = ipv4.getBuilder();
                 // Only the destination is rewritten back to the inner host. The remote source
                 // address and both ports stay as they are, and the length and checksum are
                 // rebuilt.
                 ipb.dstAddr((Inet4Address)e1.getAddress()); 
                 ipb.correctLengthAtBuild(true);
                 ipb.correctChecksumAtBuild(true);
                 
                 if(tcp != null){
                     TcpPacket.Builder ttb = tcp.getBuilder();
                     // Both addresses are given to the transport builder so that its checksum
                     // covers the new destination.
                     ttb.srcAddr(ipv4.getHeader().getSrcAddr());
                     ttb.dstAddr( e1.getAddress());
                     ttb.correctChecksumAtBuild(true);

                     ipb.payloadBuilder(ttb);
                 }
                 
                 if(udp != null){
                     UdpPacket.Builder ttb = udp.getBuilder();
                     ttb.srcAddr(ipv4.getHeader().getSrcAddr());
                     ttb.dstAddr( e1.getAddress());
                     ttb.correctChecksumAtBuild(true);
                 
                     ipb.payloadBuilder(ttb);
                 }
                

                 // The frame is re-addressed to the host's stored MAC, and its source MAC stays
                 // the captured one.
                 EthernetPacket.Builder eb = enp.getBuilder();
                 eb.dstAddr(e1.getMac());
                 eb.payloadBuilder(ipb);
                 EthernetPacket ether = eb.build();
                 //sende to local
                 
                 try
                 {   
                     // Frames over 1447 bytes only have their length printed; they are still sent.
                     if(ether.length() > 1447){
                         System.out.println(ether.length());
                     }
                     // Written to oRelay for the inner side. Any error is logged, and only this
                     // packet is lost.
                     oRelay.sendPacket(ether);
                 }
                 catch (Exception e)
                 {
                     log.error(e, e);
                 }
             }

        }

    }
    /**
     * Captures from iHandle and hands each frame to OuterPacketListener. An exception ends this
     * thread after being logged.
     */
    private class OuterReceiveThread extends Thread
    {
        @Override
        public void run()
        {
            try
            {                
                iHandle.loop(
                       0,
                         new OuterPacketListener());
            }
            catch (Exception e)
            {
                log.error(e, e);
            }
        }

    }

    /**
     * The pipe that InnerPacketListener reads outgoing packets from; it is null until openDevices
     * runs.
     */
    public PacketPipe getIRelay()
    {
        return iRelay;
    }

    /**
     * The pipe that translated replies are written to; it is null until openDevices runs.
     */
    public PacketPipe getORelay()
    {
        return oRelay;
    }

    public MacAddress getIMac()
    {
        return iMac;
    }

    public void setIMac(MacAddress ihe)
    {
        this.iMac = ihe;
    }

    public MacAddress getLMac()
    {
        return lMac;
    }

    /**
     * Replacing lMac changes both the source MAC of outgoing frames and the MAC whose frames the
     * inner listener drops. openDevices overwrites any value set before it runs.
     */
    public void setLMac(MacAddress lhe)
    {
        this.lMac = lhe;
    }

    public InetAddress getIAddress()
    {
        return iAddress;
    }

    /**
     * Sets the reference for the inner listener's local-network test. oAddress is logged alongside
     * it and is still null if openDevices has not run yet.
     */
    public void setIAddress(InetAddress address)
    {
        this.iAddress = address;
        log.info(new StringBuilder("L2TPNAT iAddress:").append(address).toString());
        log.info(new StringBuilder("L2TPNAT oAddress:").append(this.oAddress).toString());
    }

}
