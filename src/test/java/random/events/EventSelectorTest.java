/*
 * Checks EventSelector's weighted choice: rebuildRanges must run after weights are added or
 * changed and before nextEvent, which returns an event name, or null when every weight is zero.
 */
package random.events;

import static org.junit.Assert.*;

import org.junit.Test;

public class EventSelectorTest {

    @Test
    public void choosesByWeightAndNeverAZeroWeightEvent() {
        EventSelector selector = new EventSelector();
        selector.addEvent(new WeightedEvent("heavy", 0.9));
        selector.addEvent(new WeightedEvent("light", 0.1));
        selector.addEvent(new WeightedEvent("never", 0.0));
        selector.rebuildRanges();
        int heavy = 0, light = 0;
        for (int i = 0; i < 5000; i++) {
            Object e = selector.nextEvent();
            assertNotEquals("never", e);
            if ("heavy".equals(e)) heavy++; else light++;
        }
        // Expected counts are about 4500 and 500, so requiring heavy to exceed four times light
        // leaves wide room for chance while still catching equal odds.
        assertTrue("heavy " + heavy + " light " + light, heavy > 4 * light && light > 0);
    }

    @Test
    public void allZeroWeightsGiveNullAndRestoreBringsBaselineBack() {
        EventSelector selector = new EventSelector();
        selector.addEvent(new WeightedEvent("a", 1.0));
        selector.addEvent(new WeightedEvent("b", 2.0));
        selector.setWeight("a", 0);
        selector.setWeight("b", 0);
        selector.rebuildRanges();
        assertNull(selector.nextEvent());
        // setWeight marks a weight as changed; restoreWeights brings back the value given at
        // addEvent and clears the mark.
        assertTrue(selector.isChanged("b"));
        selector.restoreWeights();
        assertEquals(2.0, selector.getWeight("b"), 0);
        assertFalse(selector.isChanged("b"));
    }
}
