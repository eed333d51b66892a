package com.atlassian.bamboo.task;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Bamboo's TaskDefinition: a saved task and its stored configuration.
 */
public class TaskDefinition
{
    private final Map<String, String> configuration;

    public TaskDefinition(Map<String, String> configuration)
    {
        this.configuration = new HashMap<String, String>(configuration);
    }

    public Map<String, String> getConfiguration()
    {
        return configuration;
    }
}
