package com.atlassian.bamboo.utils.i18n;

import java.util.ResourceBundle;

import stubs.bamboo.PluginDescriptor;

/**
 * Stand-in for Bamboo's I18nBean: texts from the i18n resource that the plugin's descriptor names.
 */
public class I18nBean
{
    private final ResourceBundle bundle =
            ResourceBundle.getBundle(PluginDescriptor.find("resource", "type", "i18n").getAttribute("location"));

    public String getText(String key)
    {
        return bundle.getString(key);
    }
}
