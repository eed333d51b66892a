package com.atlassian.bamboo.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Bamboo's ConfigurationMap: a saved task configuration as the task reads it in a build.
 */
public class ConfigurationMap extends HashMap<String, String>
{
    public ConfigurationMap(Map<String, String> configuration)
    {
        super(configuration);
    }
}
