package random.events;

/**
 * 代表一个事件，此事件具有特定的事件值(Value)和权重
 * (包括基准权重和当前权重两个权重)
 */

public class WeightedEvent implements Cloneable
{
    // 权重
    private double weight = 0;

    // 事件值
    private Object value = null;

    /**
     * 构造函数。
     * @param value  事件的Value。
     * @param weight 事件的权重(基准权重和当前权重)
     */
    public WeightedEvent(Object value, double weight)
    {
        // Equality is identity, since equals and hashCode are not overridden. EventSelector keys
        // its ranges by this.
        this.value = value;
        this.weight = weight;
    }

    /**
     * 返回事件的当前权重。
     * @return 当前权重
     */
    public double getWeight() {
        return weight;
    }

    /**
     * 设定事件的当前权重。
     * @param weight double
     */
    public void setWeight(double weight)
    {
        this.weight = weight;
    }

    /**
     * 返回事件的Value。
     * @return Object
     */
    public Object getValue()
    {
        return value;
    }

    /**
     * 设定事件的Value。
     * @param value Object
     */
    public void setValue(Object value)
    {
        this.value = value;
    }

    /**
     * 返回事件的字符串表示。
     */
    public String toString()
    {
        return "eventObj:" + value + "     right:" + weight;
    }

    /**
     * 复制目标事件。
     * @return Object
     */
    public Object clone() {
        // This is a shallow copy: the clone shares the value object. A later setValue or setWeight
        // on either copy does not affect the other.
        WeightedEvent o = null;
        try{
            o = (WeightedEvent)super.clone();
        }catch(CloneNotSupportedException e){
            // This cannot happen, because this class implements Cloneable.
            throw new InternalError(e.toString());
        }

        return o;
    }
}
