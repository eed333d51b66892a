package com.atlassian.bamboo.task;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.utils.i18n.I18nBean;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Bamboo's AbstractTaskConfigurator: the base of a task's settings screen, whose
 * methods a configurator overrides and calls first.
 */
public abstract class AbstractTaskConfigurator
{
    protected TaskConfiguratorHelper taskConfiguratorHelper = new TaskConfiguratorHelper();

    private final I18nBean i18nBean = new I18nBean();

    /**
     * @return a new, empty configuration for the fields of a submitted form
     */
    public Map<String, String> generateTaskConfigMap(ActionParametersMap params, TaskDefinition previousTaskDefinition)
    {
        return new HashMap<String, String>();
    }

    public void populateContextForCreate(Map<String, Object> context)
    {
    }

    public void populateContextForEdit(Map<String, Object> context, TaskDefinition taskDefinition)
    {
    }

    public void populateContextForView(Map<String, Object> context, TaskDefinition taskDefinition)
    {
    }

    public void validate(ActionParametersMap params, ErrorCollection errorCollection)
    {
    }

    protected I18nBean getI18nBean()
    {
        return i18nBean;
    }
}
