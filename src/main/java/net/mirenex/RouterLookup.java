package net.mirenex;

import com.elviro.common.net.upnp.router.IRouter;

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
	public List<IRouter> getRouters() throws RouterException;
}
