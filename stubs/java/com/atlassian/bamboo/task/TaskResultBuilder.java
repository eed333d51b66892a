package com.atlassian.bamboo.task;

/**
 * Stand-in for Bamboo's TaskResultBuilder: builds a task's outcome, successful unless set failed.
 */
public final class TaskResultBuilder
{
    private TaskState taskState = TaskState.SUCCESS;

    private TaskResultBuilder()
    {
    }

    /**
     * Ignores the context, which Bamboo's builder keeps in its result.
     */
    public static TaskResultBuilder newBuilder(TaskContext taskContext)
    {
        return new TaskResultBuilder();
    }

    public TaskResultBuilder success()
    {
        taskState = TaskState.SUCCESS;
        return this;
    }

    public TaskResultBuilder failed()
    {
        taskState = TaskState.FAILED;
        return this;
    }

    public TaskResult build()
    {
        return new TaskResult(taskState);
    }
}
