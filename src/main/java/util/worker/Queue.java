package util.worker;

/**
 * 队列：先进先出
 */
public interface Queue
{
    /**
     * 返回该队列是否为空
     */
    boolean isEmpty();

    /**
     * 清空队列
     */
    void clear();

    /**
     * 添加一个元素(对象)进入队尾
     */
    void push(Object obj) throws Exception;

    /**
     * 取出队列头元素并且出队
     */
    Object pop() throws Exception;

    /**
     * 队列大小
     */
    int size();
}
