package app.nat;

import app.l2tp.PacketPipe;
import app.logging.LogConfig;
import app.messages.DecodedPacket;
import app.nat.EthernetPacket;
import app.nat.IpV4Packet;
import app.messages.TcpMssOption;
import app.nat.TcpPacket;
import app.nat.UdpPacket;
import app.net3.NetUtils;
import app.protocol.IpProtocol;
import app.protocol.TcpOptionKind;
import app.protocol.TcpPortUtil;
import app.protocol.UdpPortUtil;
import app.util.MacAddress;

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

/**
 * NAT relay for L2TP traffic: packets from the inner relay are sent out on the
 * selected interface with its address, and replies are mapped back to the
 * original host through the flow table.
 */
public class L2tpNatServer
{
    /**
     * Read once when the class loads, so later changes in NetworkSettings are not picked up. These
     * values choose the interface and supply the fixed source and gateway MAC addresses.
     */
    private static String m_ipString = NetworkSettings.getInstance().getLocalHostAddress();
    private static String m_macString = NetworkSettings.getInstance().getMac().toString();
    private static String gatewayMacString = NetworkSettings.getInstance().getGatewayMac();
    private static Logger log = LogConfig.getLogger(L2tpNatServer.class);
 
    private PcapNetworkInterface anyDescriptor = null;
    private PcapNetworkInterface selectedDevice = null;
    private PacketPipe iRelay = null;
    private PacketPipe oRelay = null;
    private PcapHandle iHandle = null;
    private PcapHandle oHandle = null;
    private MacAddress iMac = null;
    private MacAddress lMac = null;
    private MacAddress rMac = null;
    private InetAddress iAddress = null;
    private InetAddress oAddress = null;
    
    private static L2tpNatServer instance = new L2tpNatServer(); 
    public static L2tpNatServer getInstance()
    {
        return  instance;
    }

    private L2tpNatServer()
    {
    }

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
                if(addr.getAddress().getHostAddress().contains(m_ipString))
                { 
                    selectedDevice = device;
                }
            }
        }
        log.info(this.selectedDevice);
        // Frames longer than 2000 bytes are cut to that size. The read timeout is 100 ms.
        int snaplen = 2000; // Truncate packet at this size
        this.iRelay = PacketPipe.create();
        this.oRelay = PacketPipe.create();
        // Two handles on the same device: iHandle is read by OuterReceiveThread, and oHandle is
        // only used to send.
        this.iHandle = selectedDevice.openLive(snaplen, PcapNetworkInterface.PromiscuousMode.NONPROMISCUOUS, 100);
        this.oHandle = selectedDevice.openLive(snaplen, PcapNetworkInterface.PromiscuousMode.NONPROMISCUOUS, 100);

        this.oHandle.setBlockingMode(PcapHandle.BlockingMode.NONBLOCKING);
        // oAddress ends up as the last address listed for the device.
        for (PcapAddress addre : selectedDevice.getAddresses())
        {
            this.oAddress = addre.getAddress();
        }
        rMac = MacAddress.fromString(L2tpNatServer.gatewayMacString);
        lMac = MacAddress.fromString(L2tpNatServer.m_macString);
        log.info(new StringBuilder("L2TPNAT oAddress:").append(this.oAddress).append("   mac: ").append(m_macString).toString());
    }


    /**
     * openDevices must finish before the threads start, because both loops use the handles and
     * relays it creates.
     */
    public void start6() throws Exception
    {
        this.openDevices();
        new InnerReceiveThread().start();
        new OuterReceiveThread().start();
    }

    /**
     * Reads frames from the inner relay and passes them to InnerPacketListener.
     */
    private class InnerReceiveThread extends Thread
    {
        @Override
        public void run()
        {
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

    /**
     * Outbound direction. An IPv4 frame from an inner host gets our address as its source, a flow
     * entry is recorded, and the frame goes to the gateway through oHandle.
     */
    private class InnerPacketListener implements PacketListener
    {
        @Override
        public void gotPacket(DecodedPacket p)
        {
             if(p.hasPacket(IpV4Packet.class)){
                EthernetPacket enp = p.getPacket(EthernetPacket.class);
                MacAddress srcmac = enp.getHeader().getSrcAddr();
                MacAddress tmpm = enp.getHeader().getSrcAddr();
                // Frames from our own MAC, broadcast frames and frames whose source MAC has the
                // magic prefix are not relayed.
                if(srcmac.equals(lMac) 
                        || NetUtils.isBroadcast(tmpm.getBytes())
                        || NetUtils.hasMagicPrefix(tmpm.getBytes()))
                {
                    return;
                }
                IpV4Packet ipv4 = p.getPacket(IpV4Packet.class);
                // Destinations local to iAddress are not relayed. iAddress is only set through
                // setIAddress.
                if(NetUtils.isLocalNetwork(ipv4.getHeader().getDstAddr(), iAddress, 3)){
                   return;
                }
                IpV4Packet.Builder ipb = ipv4.getBuilder();
                TcpPacket tcp = null;
                UdpPacket udp = null;
                // Ports are kept as signed shorts, so 50000 becomes -15536. Both listeners convert
                // the same way, so their keys still match.
                short srcport= 0;
                short dstport = 0;
                FlowKey flow = null;
                // An ICMP key holds only the protocol and the remote address.
                if(ipv4.getHeader().getProtocol().equals(IpProtocol.ICMP))
                {
                    flow = new FlowKey(
                            (Byte)ipv4.getHeader().getProtocol().getValue(),
                            ipv4.getHeader().getDstAddr(),
                            0,
                            0);
                }
                else {

                    if(ipv4.getHeader().getProtocol().equals(IpProtocol.UDP)){
                        udp = p.getPacket(UdpPacket.class);
                        srcport = (Short)udp.getHeader().getSrcPort().getValue();
                        dstport = (Short)udp.getHeader().getDstPort().getValue();
                    }
                    else if(ipv4.getHeader().getProtocol().equals(IpProtocol.TCP) ){
                        tcp  = p.getPacket(TcpPacket.class);
                        srcport = (Short)tcp.getHeader().getSrcPort().getValue();
                        dstport = (Short)tcp.getHeader().getDstPort().getValue();
                    }else{
                        log.warn(new StringBuilder("unsupport protocol:").append(ipv4.getHeader().getProtocol()).toString());
                        return;
                    }

                    // The key describes the remote side and the ports only. The inner host's
                    // address and MAC live in the ForwardEntry.
                    flow = new FlowKey(
                            (Byte)ipv4.getHeader().getProtocol().getValue(),
                            ipv4.getHeader().getDstAddr(),
                            srcport ,
                            dstport);

                }


                // Only TCP looks up an existing entry. UDP and ICMP always build a new entry below
                // and store it under the key, so the latest sender receives the replies.
                ForwardEntry value = null;
                if(tcp != null){
                    value = ForwardEntry.get(flow);
                    if(value == null)
                    {
                        // A TCP flow can only start with a SYN. Other segments with no entry are
                        // dropped.
                        if(!tcp.getHeader().isSyn()){
                            return;
                        }
                        
                    }
                    else if(tcp.getHeader().isSyn()){
                        // A SYN within 6000 ms of the entry's timestamp is dropped. After that it
                        // passes and reuses the existing entry, including its host address and
                        // MAC.
                        if(System.currentTimeMillis() - value.getTimestamp() < 6 * 1000){
                            
                            return;
                        }
                    }
                    // The entry is marked inactive, but this segment is still forwarded.
                    if(value != null && (tcp.getHeader().isRst() || tcp.getHeader().isFin())){
                        value.setActive(false);
                    }
                    if(tcp.getHeader().isSyn())
                    {
                        // clamp the MSS announced in SYN packets
                        List<TcpPacket.TcpOption> toptions = tcp.getHeader().getOptions();
                        for(TcpPacket.TcpOption option: toptions){
                            if(option.getKind().equals(TcpOptionKind.MSS)){
                                TcpMssOption mss = (TcpMssOption)option;
                                // For example, an announced 1460 is lowered to 1360. Smaller
                                // values are left as they are.
                                if(mss.getMss() > 1360)
                                {
                                    mss.setMss((short)1360);
                                }
                            }
                        }
                    }
                }
                
                if(value == null){
                    value = new ForwardEntry();
                    value.setAddress(ipv4.getHeader().getSrcAddr());
                    value.setMac(srcmac);
                    value.setPort(dstport);
                    
                }
                // Runs for every forwarded packet, including one whose TCP entry already existed.
                ForwardEntry.put(flow, value);
               
                
                // Only the source address changes. Ports stay as they are, so a reply's
                // destination port equals the inner host's source port.
                ipb.setSrcAddr((Inet4Address)oAddress);
                
                if(tcp != null){
                    TcpPacket.Builder ttb = tcp.getBuilder();
                    // TCP and UDP checksums cover a pseudo-header with both IP addresses. The
                    // builder therefore needs the rewritten addresses to recompute the checksum.
                    ttb.setSrcAddr(oAddress);
                    ttb.setDstPort(TcpPortUtil.fromShort(dstport));
                    ttb.setDstAddr( ipv4.getHeader().getDstAddr());
                    ttb.setCorrectChecksumAtBuild(true);
                    ipb.setPayloadBuilder(ttb);
                }
                
                if(udp != null){
                    UdpPacket.Builder ttb = udp.getBuilder();
                    ttb.setSrcAddr(oAddress);
                    ttb.setDstPort(UdpPortUtil.fromShort(dstport));
                    ttb.setDstAddr( ipv4.getHeader().getDstAddr());
                    ttb.setCorrectChecksumAtBuild(true);

                    ipb.setPayloadBuilder(ttb);
                }
                
                
                ipb.setCorrectLengthAtBuild(true);
                ipb.setCorrectChecksumAtBuild(true);
                EthernetPacket.Builder eb = enp.getBuilder();
                eb.setSrcAddr(lMac);
                eb.setDstAddr(rMac);
                eb.setPayloadBuilder(ipb);
                EthernetPacket ether = eb.build();

                try
                {
                    // A failed send is logged and the packet is lost. The listener keeps running.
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

    /**
     * Inbound direction. A reply captured on the interface is matched against the flow table, and
     * its destination is set back to the inner host.
     */
    private class OuterPacketListener implements PacketListener
    {
        @Override
        public void gotPacket(DecodedPacket p)
        {
             if(p.hasPacket(IpV4Packet.class)){
                 IpV4Packet ipv4 = p.getPacket(IpV4Packet.class);
                 
                 UdpPacket udp = null;
                 TcpPacket tcp = null;
                 short backport = 0;
                 short srcport = 0;
                 FlowKey flow  = null;
                 if(ipv4.getHeader().getProtocol().equals(IpProtocol.ICMP))
                 {
                     // Same shape as the outbound ICMP key: the protocol and the remote address.
                     flow  = new FlowKey(
                             (Byte)ipv4.getHeader().getProtocol().getValue(),
                             ipv4.getHeader().getSrcAddr(),
                             0,
                             0);
                   
                 }
                 else{
                     // A packet is a fragment if the more-fragments flag is set or the fragment
                     // offset is above 0.
                     boolean fragment  = ipv4.getHeader().isMoreFragments() 
                             || (ipv4.getHeader().getFragmentOffset() > 0);
                     
                     if(ipv4.getHeader().getProtocol().equals(IpProtocol.UDP))
                     {
                         // UDP fragments are dropped. Fragments after the first carry no UDP
                         // header, so there are no ports for the key.
                         if(fragment)
                         {
                             System.out.println("Got UDP Fragment");
                             return;
                         }
                         else {
                             udp = p.getPacket(UdpPacket.class);
                             backport =  (Short)udp.getHeader().getDstPort().getValue();
                             srcport =  (Short)udp.getHeader().getSrcPort().getValue();
                         }
                     
                     }
                     else if(ipv4.getHeader().getProtocol().equals(IpProtocol.TCP) ){
                         // TCP fragments are still processed.
                         if(fragment)
                         {
                             System.out.println("Got UDP Fragment");
                         }
                         tcp  = p.getPacket(TcpPacket.class);
                         backport =  (Short)tcp.getHeader().getDstPort().getValue();
                         srcport =  (Short)tcp.getHeader().getSrcPort().getValue();
                         
                         
                     }else {
                         log.warn(new StringBuilder("unsupport protocol:").append(ipv4.getHeader().getProtocol()).toString());
                          return;
                     }     
                     
                     // The ports go in reverse order. For an outgoing 4000 to 443, the reply is
                     // 443 to 4000, so its destination 4000 fills the first slot and its source
                     // 443 the second, giving the same key as outbound.
                     flow  = new FlowKey(
                             (Byte)ipv4.getHeader().getProtocol().getValue(),
                             ipv4.getHeader().getSrcAddr(),
                             backport,
                             srcport);
                 }
                 ForwardEntry e1 = ForwardEntry.get(flow);
                 // Replies with no flow entry are dropped.
                 if(e1 == null)return;
                 if(tcp != null){
                     
                     if(tcp.getHeader().isRst() || tcp.getHeader().isFin()){
                         e1.setActive(false);
                     }
                 }
                 EthernetPacket enp = p.getPacket(EthernetPacket.class);

                 // Only the destination IP and MAC are rewritten. The Ethernet source stays as
                 // received.
                 IpV4Packet.Builder ipb = ipv4.getBuilder();
                 ipb.setDstAddr((Inet4Address)e1.getAddress()); 
                 ipb.setCorrectLengthAtBuild(true);
                 ipb.setCorrectChecksumAtBuild(true);
                 
                 if(tcp != null){
                     TcpPacket.Builder ttb = tcp.getBuilder();
                     ttb.setSrcAddr(ipv4.getHeader().getSrcAddr());
                     ttb.setDstAddr( e1.getAddress());
                     ttb.setCorrectChecksumAtBuild(true);

                     ipb.setPayloadBuilder(ttb);
                 }
                 
                 if(udp != null){
                     UdpPacket.Builder ttb = udp.getBuilder();
                     ttb.setSrcAddr(ipv4.getHeader().getSrcAddr());
                     ttb.setDstAddr( e1.getAddress());
                     ttb.setCorrectChecksumAtBuild(true);
                 
                     ipb.setPayloadBuilder(ttb);
                 }
                

                 EthernetPacket.Builder eb = enp.getBuilder();
                 eb.setDstAddr(e1.getMac());
                 eb.setPayloadBuilder(ipb);
                 EthernetPacket ether = eb.build();
                 //sende to local
                 
                 try
                 {   
                     // An oversize frame is only printed. It is still sent.
                     if(ether.length() > 1447){
                         System.out.println(ether.length());
                     }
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
     * Reads the interface handle iHandle and passes the frames to OuterPacketListener.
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

    public void setLMac(MacAddress lhe)
    {
        this.lMac = lhe;
    }

    public InetAddress getIAddress()
    {
        return iAddress;
    }

    /**
     * The inner listener compares destinations against this address. Until it is set, iAddress
     * holds null.
     */
    public void setIAddress(InetAddress address)
    {
        this.iAddress = address;
        log.info(new StringBuilder("L2TPNAT iAddress:").append(address).toString());
        log.info(new StringBuilder("L2TPNAT oAddress:").append(this.oAddress).toString());
    }

}
