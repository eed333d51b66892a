package com.atlassian.bamboo.task;

/**
 * Stand-in for Bamboo's TaskType: the step of a build that a task runs.
 */
public interface TaskType
{
    TaskResult execute(TaskContext taskContext);
}
