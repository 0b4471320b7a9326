/*
 * Fills the LoadBalanceServer singleton's node list with four nodes, then calls its private
 * selectServer through reflection under each policy value.
 */
package cluster.lb;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import com.elviro.common.WorkingDirectory;

import protocol.LoadBalanceInfo;

/**
 * The server choice of LoadBalanceServer under each loadbPolicy.
 */
public class LoadBalancePolicyTest {

    @Rule
    public WorkingDirectory workDir = new WorkingDirectory();
    private LoadBalanceServer server;

    /**
     * getNodes gives the live list, so clearing and refilling it sets the candidates: a at load 30
     * active, b at 10 inactive, c at 20 active, and d at its maximum of 100.
     */
    @Before
    public void useTemporaryWorkingDirectory() throws Exception {
        server = LoadBalanceServer.getInstance();
        List nodes = server.getNodes();
        nodes.clear();
        nodes.add(node("a", 30, 100, true));
        nodes.add(node("b", 10, 100, false));
        nodes.add(node("c", 20, 100, true));
        nodes.add(node("d", 100, 100, true));
    }

    private static LoadBalanceInfo node(String name, int load, int maxLoad, boolean active) {
        LoadBalanceInfo info = new LoadBalanceInfo("", name, "192.0.2.1", 25000, load);
        info.setMaxLoad(maxLoad);
        info.setActive(active);
        return info;
    }

    /**
     * Writes the private policy field, invokes selectServer with a request for user "u" and the
     * given preferred node, and returns the chosen node's name or null.
     */
    private String choose(int policy, String prefer) throws Exception {
        Field field = LoadBalanceServer.class.getDeclaredField("policy");
        field.setAccessible(true);
        field.setInt(server, policy);
        Method select = LoadBalanceServer.class.getDeclaredMethod("selectServer", LoadBalanceRequest.class);
        select.setAccessible(true);
        LoadBalanceInfo chosen = (LoadBalanceInfo) select.invoke(server, new LoadBalanceRequest("u", prefer));
        return chosen == null ? null : chosen.getNodeName();
    }

    @Test
    public void eachPolicyPicksAnActiveNode() throws Exception {
        // b has the lowest load but is inactive, and d is full, so the least loaded candidate is
        // c.
        assertEquals("c", choose(LoadBalancePolicy.STRATEGY_LOAD, ""));
        // the last active node below its maximum load
        assertEquals("c", choose(LoadBalancePolicy.STRATEGY_ONE_BY_ONE, ""));
        // The preferred name matches regardless of case: "A" picks a.
        assertEquals("a", choose(LoadBalancePolicy.STRATEGY_CLIENT_PREFER, "A"));
        // The preferred node b is inactive, so another node, c, is chosen.
        assertEquals("c", choose(LoadBalancePolicy.STRATEGY_CLIENT_PREFER, "b"));
        // A policy value that no strategy uses selects no node.
        assertNull(choose(7, ""));
    }
}
