package com.atlassian.bamboo.collections;

import java.util.HashMap;

/**
 * Stand-in for Bamboo's ActionParametersMap: the fields of a submitted task form, by name.
 */
public class ActionParametersMap extends HashMap<String, Object>
{
    /**
     * @return the field's value as text, or null when the form did not send it
     */
    public String getString(String key)
    {
        Object value = get(key);
        return null == value ? null : value.toString();
    }

    /**
     * @return the field's value as an integer, or the default when it is absent or not a number
     */
    public int getInt(String key, int defaultValue)
    {
        try {
            return Integer.parseInt(getString(key));
        } catch (NumberFormatException notANumber) {
            return defaultValue;
        }
    }
}
