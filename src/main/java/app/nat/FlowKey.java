/*
 * Identifies a NAT flow by IPv4 protocol number, remote address and a port pair, and serves as the
 * key into the ForwardEntry table. Equality compares protocol and address, then both ports unless
 * the protocol is ICMPv4. The hash is the source port alone, so keys that differ only in address,
 * protocol or destination port share a bucket and are told apart by equals.
 */
package app.nat;

import org.pcap4j.packet.namednumber.IpNumber;

import java.net.InetAddress;

public  class FlowKey
{
    /**
     * Protocol number from the IPv4 header; equals compares it against the ICMPv4 value to decide
     * whether ports count.
     */
    protected byte protocol ;  //ipv4 packet protocol
    protected int srcPort = 0;
    protected int dstPort = 0;
    /**
     * The remote host: L2tpNatServer uses the destination of outgoing packets and the source of
     * replies.
     */
    protected InetAddress address;
    
    public FlowKey(){}
    public FlowKey(byte protocol,InetAddress address,int srcPort ,int dstPort){
        this.protocol = protocol;
        this.address= address;
        this.srcPort=srcPort;
        this.dstPort = dstPort;
    }
 
    public byte getProtocol()
    {
        return protocol;
    }
    public void setProtocol(byte protocol)
    {
        this.protocol = protocol;
    }
    public int getSrcPort()
    {
        return srcPort;
    }
    public void setSrcPort(int port)
    {
        this.srcPort = port;
    }
    public InetAddress getAddress()
    {
        return address;
    }
    public void setAddress(InetAddress address)
    {
        this.address = address;
    }
    @Override
    public int hashCode()
    {
        // Equal keys built by L2tpNatServer share this value, because the ICMP keys built there
        // always carry port 0.
        return srcPort;
    }
    public int getDstPort()
    {
        return dstPort;
    }
    public void setDstPort(int dstPort)
    {
        this.dstPort = dstPort;
    }
    @Override
    public boolean equals(Object obj)
    {
        if(obj ==null){
            return false;
        }
        
        // Object.equals is identity, so this only short-cuts the case of the very same instance.
        if(super.equals(obj)){
            return true;
        }
        
        if(obj instanceof FlowKey){
            FlowKey flowkey = (FlowKey)obj;
            if( flowkey.protocol != this.protocol)
                return false;
            if( !flowkey.address.equals( this.address))
                return false;
            // ICMP keys ignore the ports
            if(protocol ==(Byte) IpNumber.ICMPV4.value()){
                return true;
            }
            // For TCP and UDP both ports must match in order, so (a, b) does not equal (b, a).
            if( flowkey.srcPort != this.srcPort){
                return false;
            }
            if( flowkey.dstPort != this.dstPort){
                return false;
            }
            
            return true;
            
        }else{
            return false;
        }
        
    }
    
}
