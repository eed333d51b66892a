package com.atlassian.bamboo.task;

/**
 * Stand-in for Bamboo's TaskResult: the outcome a task hands back to the build.
 */
public class TaskResult
{
    private final TaskState taskState;

    TaskResult(TaskState taskState)
    {
        this.taskState = taskState;
    }

    public TaskState getTaskState()
    {
        return taskState;
    }
}
