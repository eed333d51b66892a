package com.atlassian.bamboo.utils.error;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Bamboo's ErrorCollection: the validation errors of a form, by field.
 */
public class ErrorCollection
{
    private final Map<String, String> fieldErrors = new LinkedHashMap<String, String>();

    public void addError(String field, String message)
    {
        fieldErrors.put(field, message);
    }

    public Map<String, String> getFieldErrors()
    {
        return fieldErrors;
    }
}
