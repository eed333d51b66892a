package com.atlassian.bamboo.task;

import com.atlassian.bamboo.collections.ActionParametersMap;

import java.util.Map;

/**
 * Stand-in for Bamboo's TaskConfiguratorHelper: copies named fields between a form, a stored
 * configuration and a screen's context.
 */
public class TaskConfiguratorHelper
{
    public void populateTaskConfigMapWithActionParameters(Map<String, String> config, ActionParametersMap params,
                                                          Iterable<String> fields)
    {
        for (String field : fields) {
            config.put(field, params.getString(field));
        }
    }

    public void populateContextWithConfiguration(Map<String, Object> context, TaskDefinition taskDefinition,
                                                 Iterable<String> fields)
    {
        for (String field : fields) {
            context.put(field, taskDefinition.getConfiguration().get(field));
        }
    }
}
