package app.portmap;

import app.logging.LogConfig;

import discovery.DefaultRouterSearcher;

import com.elviro.common.CommonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.mirenex.RouterException;
import net.mirenex.RouterLookup;
import net.mirenex.PortMappingService;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Add/remove port mappings to the router.
 * A shared instance is available through getInstance().
 */
public class PortMappingManager {

	private static Logger logger = LogConfig.getLogger(PortMappingManager.class);
	private List<PortMappingEntry> portMappings = new ArrayList<PortMappingEntry>();
	private List<PortMappingService> routers = null;
	private PortMappingService router = null;
	
	private static PortMappingManager instance = null;
	
	/**
	 * Lazily created under the class lock. The first call runs the router search and can block for
	 * several seconds.
	 */
	public static synchronized PortMappingManager getInstance(){
		if(instance == null){
			instance = new PortMappingManager();
		}
		return instance;
	}
	
	public static void main(String[] args) {
		new PortMappingManager();
	}

	/**
	 * Construction blocks until the router search ends, which can take about 9 s of sleeping when
	 * no router answers.
	 */
	public PortMappingManager() {
		findRouter();
	}

	/**
	 * Searches for routers, trying up to three times, and uses the first one found.
	 */
	public void findRouter() {

		// The search runs at most once per instance. After a failed search, routers is
		// non-empty-checked no more, router stays null, and add/remove do nothing.
		if(routers == null){
	
			routers = new ArrayList<PortMappingService>();
			
			RouterLookup searcher = new DefaultRouterSearcher();
			List<PortMappingService> rs;
			
			// Find routers.
			try {
				int tryTimes = 0;
				// Sleeps 3000 ms after each empty result and gives up after the third, so there
				// are at most three searches and 9 s of sleep.
				while((rs = searcher.getRouters()).size()<1){
					CommonUtils.sleep(3000);
					if(++tryTimes>=3){
						logger.warn("Can't find any router.");
						return ;
					}
					logger.warn("Try to find router again.");
				}
				
				if(rs.size() > 1){
					logger.info("There are " + rs.size() + " routers.");
				}
				
				for(PortMappingService router:rs){
					logger.info("Found router:" + router.toString());
				}
				
				// Only the first router found is used; any others are just logged.
				router = rs.get(0);
				return;
				
			} catch (RouterException e) {
				logger.error(e,e);
			} 
		}
	}

	/**
	 * Add the given port mapping.
	 * @param existingMaps the port mappings that already exist; pass null to use
	 *        the router's current port mappings. Not the port mappings to be added.
	 * @param tobeAdded port mappings to be added.
	 * @throws RouterException 
	 */
	public void addPortMappings(Collection existingMaps,PortMappingEntry... tobeAdded) throws RouterException {
		
		// With no router this is a silent no-op, not an error.
		if(router == null){
			return;
		}
		
		if(existingMaps == null){
			existingMaps = router.getPortMappings();
		}
		
		for(final PortMappingEntry mapping:tobeAdded){
			
			// Set default internal client: this host's address on the router's network.
			if ( StringUtils.isEmpty(mapping.getInternalClient()) ) {
				mapping.setInternalClient(router.getLocalIp());
			}
			
			// Matching uses the elements' equals; for PortMappingEntry that is internal client,
			// internal port and protocol.
			if(!existingMaps.contains(mapping)){
				
				logger.info("Add port mapping:" + mapping.describe());
				
				// One failing mapping is logged and skipped, so the rest are still tried. A failed
				// mapping is not tracked.
				try {
					router.addMapping(mapping);
					((List) portMappings).add(mapping);
				} catch (Exception e) {
					// Ignore the exception rather than quit application.
					logger.warn(e);
				}
			}else{
				logger.info("The port mapping exists. The mapping is \"" + mapping.describe() + "\"");
			}
		}
	
	}
	
	/**
	 * Remove the given port mapping.
	 * @param portMappings port mappings to be removed.
	 * @throws RouterException 
	 */
	public void removePortMappings(PortMappingEntry...portMappings) throws RouterException{

		if(router == null){
			return;
		}
		
		for(final PortMappingEntry each:portMappings){
			// The router goes first, so an entry whose removal throws stays tracked. Entries after
			// it are not attempted.
			router.removeMapping(each);
			this.portMappings.remove(each);
		}
	}
	
	public void removeAll(){
		try {
			// Copies to an array first, because removePortMappings removes from the same list
			// while iterating.
			this.removePortMappings((PortMappingEntry[])this.portMappings.toArray(new PortMappingEntry[0]));
		} catch (RouterException e) {
			logger.error(e,e);
		}
	}
}
