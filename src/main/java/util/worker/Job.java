package util.worker;

/**
 * 所有工作/任务 实现该接口
 */
public interface Job
{
    /**
     * 执行具体的工作任务
     */
    void execute();
}
