/*
 * One event's half-open draw slice, from low up to high.
 */
package random.events;

// 针对某个事件，为系统随机选择生成高低两种边界值
class Range
{
    public int low = 0;
    public int high = 10000;
}
