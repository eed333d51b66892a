package com.atlassian.bamboo.variable;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Bamboo's CustomVariableContextImpl: the build's variables, by name, and their
 * substitution for ${bamboo.NAME} in a text.
 */
public class CustomVariableContextImpl
{
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{bamboo\\.([^}]+)}");

    private Map<String, String> variables = new HashMap<String, String>();

    public Map<String, String> getVariables()
    {
        return variables;
    }

    public void setVariables(Map<String, String> variables)
    {
        this.variables = variables;
    }

    /**
     * @return the text with each ${bamboo.NAME} of a known variable replaced by its value
     */
    public String substituteString(String text)
    {
        if (null == text) {
            return null;
        }
        Matcher matcher = VARIABLE.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = variables.get(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(null == value ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
