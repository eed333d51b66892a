package com.atlassian.bamboo.task;

/**
 * Stand-in for Bamboo's TaskState: how a task ended.
 */
public enum TaskState
{
    SUCCESS, FAILED
}
