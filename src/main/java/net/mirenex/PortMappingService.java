/*
 * Contract for a router that manages port mappings. It can report its external and local IPs,
 * list, add, remove or replace mappings, map one port for a protocol and address, and be closed.
 * Router failures surface as RouterException.
 */
package net.mirenex;

import app.portmap.PortMappingEntry;
import app.portmap.TransportProtocol;

import java.util.Collection;

public interface PortMappingService {
	public String getServiceName();
	
	public String getExternalIp() throws RouterException;
	
	public String getLocalIp() throws RouterException;

	public String getProtocol();
	
	public int getPortCount() throws RouterException;
	
	public Collection<PortMappingEntry> getPortMappings() throws RouterException;
	
	public void refresh() throws RouterException;
	
	public void setPortMappings(Collection<PortMappingEntry> mappings) throws RouterException;

	public void addMapping(PortMappingEntry mapping) throws RouterException;

	public void removeMapping(PortMappingEntry mapping) throws RouterException;
	
	public void mapPort(TransportProtocol protocol, String address, int port) throws RouterException;
	
	public void close();
}
