package net.mirenex;

import java.util.List;

/**
 * RouterLookup - interface for router lookup implementations
 * 
 */
public interface RouterLookup {
	public String getName();
	
	/**
	 * Implementations report lookup failures through the checked RouterException.
	 */
	public List<PortMappingService> getRouters() throws RouterException;
}
