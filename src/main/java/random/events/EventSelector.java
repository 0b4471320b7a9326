/*
 * Picks one of a set of weighted values at random, with odds in proportion to each weight.
 * addEvent stores each event in events and a clone of it in baseline at the same index.
 * rebuildRanges divides the integers 0 to 9999 into consecutive slices, one per event, and stores
 * them in ranges keyed by the event object. nextEvent draws a number and returns the value whose
 * slice holds it. Weight changes made through setWeight, scaleWeight or restoreWeights reach
 * nextEvent only after rebuildRanges runs again.
 */
package random.events;

import com.elviro.common.ActionCallback;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * This class is used to select a event randomly.
 *
 */

public class EventSelector implements ActionCallback
{
    // 事件集合
    private Vector events = new Vector();
    /**
     * Clones of the events, kept in the same order as events; restoreWeights and getBaselineWeight
     * pair the two vectors by index.
     */
    private Vector baseline = new Vector();

    // 各权重对应的概率范围
    private Hashtable ranges = new Hashtable();

    // 所有事件的总权重
    private double total = 0;

    // 事件产生器
    private static Random random = new Random();

    // 锁标志，仅通过execute、isLocked和setLocked存取。
    private boolean locked = false;

    // 是否输出调试信息
    private boolean debug = false;

    /**
     * 构造方法。
     */
    public EventSelector()
    {

    }

    /**
     * This method is used to add event to the event selector.<br>
     * @param event The event to be added.
     */
    public void addEvent(WeightedEvent event)
    {
        events.addElement(event);
        // The clone keeps the starting weight, because setWeight and scaleWeight act on the object
        // in events.
        baseline.addElement(event.clone());
    }

    /**
     * This method is used to remove all events from the event selector.<br>
     */
    public void clearEvents()
    {
        events.removeAllElements();
        baseline.removeAllElements();
    }

    /**
     * This method is used to get the string representation of all events.<br>
     */
    public String toString()
    {
        String str = "\n";

        int eventCount = events.size();
        for (int i=0; i<eventCount; i++) {
            str += events.elementAt(i) + "\n";
        }

        return str;
    }

    /**
     * This method is used to rebuild the probability ranges the events.<br>
     */
    public void refreshRanges()
    {
        rebuildRanges();
    }

    // 根据各事件的权重值计算其对应的概率范围。
    public void rebuildRanges()
    {
        // Reset because nextEvent takes total == 0 to mean nothing can be picked.
        total = 0;

        // 计算总权重
        int eventCount = events.size();
        for (int i = 0; i < eventCount; i++)
        {
            WeightedEvent weightedEvent = (WeightedEvent)events.elementAt(i);
            total += weightedEvent.getWeight();
        }

        // Returning here avoids dividing by zero; ranges keeps any entries from earlier builds,
        // and nextEvent returns null while total is 0.
        if (total == 0)
        {
            return;
        }

        // 计算每个事件对应的概率范围。
        int low = 0;
        for (int i=0; i < eventCount; i++)
        {
            WeightedEvent weightedEvent = (WeightedEvent)events.elementAt(i);

            Range limits = new Range();
            limits.low = low;
            // The slice width is the event's share of 10000, truncated; with main's weights 0.61,
            // 0.4 and 0.0 (total 1.01), event1 gets [0, 6039) and event2 gets [6039, 9999).
            limits.high = limits.low + (int)((weightedEvent.getWeight()/total) * 10000);


            if (i == (eventCount-1))
            {
                // In that example the last event's upper bound moves from 9999 up to 10000.
                limits.high = 10000; // 最后一个事件的上界取到10000，覆盖取整造成的空隙。
                // A last event with zero weight gets the empty slice [10000, 10000), which no draw
                // from nextInt(10000) can reach; the draw 9999 then falls to the fallback in
                // nextEvent.
                if ((weightedEvent.getWeight()/total) == 0) {
                    limits.low = 10000;
                }
            }

            // Each slice starts where the previous one ends, so the slices are contiguous.
            low = limits.high;
            // WeightedEvent does not override equals or hashCode, so entries are keyed by object
            // identity; a rebuild replaces each event's old entry.
            ranges.put(weightedEvent, limits);

        }

    }

    /**
     * This method is used to restore the weights of the weighted events.<br>
     */
    public void restoreWeights() {
        // Indexes events by baseline position and does not rebuild ranges, so the caller must call
        // rebuildRanges afterwards.
        int size = baseline.size();
        for (int i=0; i<size; i++) {
            ((WeightedEvent)events.elementAt(i)).setWeight(((WeightedEvent)baseline.elementAt(i)).getWeight());
        }
    }

    /**
     * This main method is used for testing the EventSelector.<br>
     */
    public static void main(String args[]) {
        EventSelector selector = new EventSelector();
        WeightedEvent e1 = new WeightedEvent("event1", 0.61);
        WeightedEvent e2 = new WeightedEvent("event2", 0.4);
        WeightedEvent e3 = new WeightedEvent("event3", 0.0);
        selector.addEvent(e1);
        selector.addEvent(e2);
        selector.addEvent(e3);
        // Needed before nextEvent, which returns null while total is still 0.
        selector.rebuildRanges();
        int counter1 = 0;
        int counter2 = 0;
        int counter3 = 0;
        for (int i = 0; i<100; i++) {
            Object event = selector.nextEvent();
            // Appending "" turns a null result into "null", so no exception occurs.
            if ((event + "").equals("event1")) {
                counter1++;
            }
            else if ((event + "").equals("event2")) {
                counter2++;
            }
            else if ((event + "").equals("event3")) {
                counter3++;
            }
        }
        System.out.println("event1 occur times: " + counter1);
        System.out.println("event2 occur times: " + counter2);
        System.out.println("event3 occur times: " + counter3);
        e3.setWeight(3.0);
        e3.setValue("change event3");
        // The baseline copies printed below still show event3 with weight 0.0, because they were
        // cloned in addEvent.
        selector.rebuildRanges();
        System.out.println("event3 : " + e3);

        int size = selector.getBaseline().size();
        for (int i=0; i<size; i++) {
            System.out.println(selector.getBaseline().elementAt(i) + "");
        }
    }

    /**
     * The argument is ignored.
     */
    public void setName(String name) {

    }

    /**
     * 改变Value为value的事件的权重。调整后的权重值为原权重值乘以参数weight。
     * @param value   目标事件的Value
     * @param weight  用来调整目标事件权重的系数
     */
    public void scaleWeight(Object value, double weight) {
        int eventCount = events.size();
        for (int i=0; i<eventCount; i++) {
            WeightedEvent event = (WeightedEvent)events.elementAt(i);
            // Matches by equals on the value and changes only the first match.
            if (event.getValue().equals(value)) {
                // Scales the current weight, so repeated calls compound: 2.0 scaled by 0.5 twice
                // gives 0.5.
                event.setWeight(event.getWeight() * weight);
                if (debug) {
                    System.out.println("event:" + event);
                }

                break;
            }
        }
    }

    /**
     * 返回Value为value的事件的权重是否发生了变化。
     * @param value  目标事件的value
     * @return boolean  如果目标事件的权重发生了变化，则返回true；否则，返回false。
     */
    public boolean isChanged(Object value) {
        // With a single event and a non-zero total, this always reports no change.
        if ((events.size() == 1) && (total != 0)) {
            return false;
        }

        // Compares doubles exactly; an unknown value gives 0 from both lookups and so counts as
        // unchanged.
        if (getBaselineWeight(value) != getWeight(value)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * 返回基准权重集合中、Value为value的事件的权重。
     * @param value  目标事件的Value。
     * @return double  基准集合中目标事件的权重。
     */
    public double getBaselineWeight(Object value) {
        // The loop is bounded by events.size() but reads baseline; addEvent and clearEvents keep
        // the two sizes equal.
        int size = events.size();
        for (int i=0; i<size; i++) {
            WeightedEvent event = (WeightedEvent)baseline.elementAt(i);
            if (event.getValue().equals(value)) {
                return event.getWeight();
            }
        }
        // 没有找到目标事件
        return 0;
    }

    /**
     * 返回事件选择器中、Value为value的事件的权重。
     * @param value  目标事件的Value。
     * @return double  目标事件的权重
     */
    public double getWeight(Object value) {
        int eventCount = events.size();
        for (int i=0; i<eventCount; i++) {
            WeightedEvent event = (WeightedEvent)events.elementAt(i);
            if (event.getValue().equals(value)) {
                return event.getWeight();
            }
        }

        // 没有找到目标事件
        return 0;
    }

    /**
     * 设置事件选择器中、Value为value的事件的权重。
     * @param value   目标事件的Value
     * @param weight  设定的权重值
     */
    public void setWeight(Object value, double weight) {
        int eventCount = events.size();
        for (int i=0; i<eventCount; i++) {
            WeightedEvent event = (WeightedEvent)events.elementAt(i);
            if (event.getValue().equals(value)) {
                // The selection odds change only after the next rebuildRanges.
                event.setWeight(weight);
                if (debug) {
                    System.out.println("event:" + event);
                }

                break;
            }
        }
    }

    /**
     * 根据权重选择事件，返回事件的value值。
     * <b>注意</b>: 如果返回null，则表示事件集合为空，或者所有的权重值为0。
     * @return Object  选择的事件的value值
     */
    public Object nextEvent()
    {
        Object ref = null;

        // total comes from the last rebuildRanges, not from the current weights.
        if (total == 0)
        {
            if (debug) {
                System.out.println("all impossible!!!!  :(");
            }

            return null;
        }

        // 产生事件
        int event = 0;
        int eventCount = events.size();
        // A single event is returned without a draw.
        if (eventCount == 1) {
            return ((WeightedEvent)events.elementAt(0)).getValue();
        }


        // The draw lies in [0, 9999] and is tested against half-open [low, high) slices.
        event = random.nextInt(10000);
        for (int i = 0; i < eventCount; i++) {

            WeightedEvent weightedEvent = null;
            try {
                weightedEvent = (WeightedEvent) events.elementAt(i);
            } catch (Exception ex) {
                return null;
            }

            Range limits = (Range) ranges.get(weightedEvent);
            if(debug) {
                System.out.println("limits.low：" + limits.low);
                System.out.println("limits.high：" + limits.high);
            }

            // The loop does not break; since the slices are contiguous, at most one non-empty
            // slice holds the draw.
            if ( (event >= limits.low) && (event < limits.high)) {
                ref = weightedEvent.getValue();

            }
        }
        // A draw that matches no slice, such as 9999 in main's example, falls back to the first
        // event.
        if (ref == null) {
            if (debug) {
                System.err.println("error probability");
            }

            if(eventCount>0)  {
                ref = ( (WeightedEvent) events.elementAt(0)).getValue();
            } else {
                ref = null;
            }
        }



        return ref;
    }

    /**
     * 返回事件的集合(Vector对象)。
     * @return Vector
     */
    public Vector getEvents() {
        // Returns the live vector, so changes made through it affect this selector directly.
        return events;
    }

    /**
     * 返回事件集合中事件的数量。
     * @return int  事件集合中事件的数量。
     */
    public int getEventCount() {
        return events.size();
    }

    /**
     * 将锁变量locked设为true。
     */
    @Override
    public void execute() {
        // The ActionCallback entry point; nothing else in this class reads locked.
        locked = true;
    }

    /**
     * 返回锁变量locked的值。
     * @return boolean locked的值
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * 设置锁变量locked的值。
     * @param locked  锁变量locked的值
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * 获得基准事件集合。
     * @return 基准事件集合
     */
    public Vector getBaseline() {
        // Returns the live baseline vector, not a copy.
        return baseline;
    }


}
