package com.atlassian.bamboo.task;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;

/**
 * Stand-in for Bamboo's TaskContext: what a task is handed when it runs in a build.
 */
public class TaskContext
{
    private final ConfigurationMap configurationMap;
    private final BuildLogger buildLogger;

    public TaskContext(ConfigurationMap configurationMap, BuildLogger buildLogger)
    {
        this.configurationMap = configurationMap;
        this.buildLogger = buildLogger;
    }

    public ConfigurationMap getConfigurationMap()
    {
        return configurationMap;
    }

    public BuildLogger getBuildLogger()
    {
        return buildLogger;
    }
}
