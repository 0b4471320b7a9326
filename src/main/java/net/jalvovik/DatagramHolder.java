/*
 * Pairs a datagram with the transport it is associated with, so both travel together. The port and
 * address getters read straight from the packet, so they need a non-null packet.
 */
package net.jalvovik;

import java.net.DatagramPacket;
import java.net.InetAddress;

import app.net3.DatagramTransport;

public class DatagramHolder { 
	DatagramPacket packet = null;
	DatagramTransport router = null;
	
	public DatagramHolder(DatagramPacket packet,DatagramTransport router){
		this.packet = packet;
		this.router = router;
	}
	
	public DatagramPacket getPacket() {
		return packet;
	}
	
	public int getPort(){
		return (packet.getPort());
	}
	
	public InetAddress getAddress() {
		return packet.getAddress();
	}
	
	public void setPacket(DatagramPacket packet) {
		this.packet = packet;
	}
	public DatagramTransport getRouter() {
		return router;
	}
	public void setRouter(DatagramTransport router) {
		this.router = router;
	}
	
}
