package com.atlassian.bamboo.build.logger;

/**
 * Stand-in for Bamboo's BuildLogger: the build log, printed to the console.
 */
public class BuildLogger
{
    public void addBuildLogEntry(String text)
    {
        System.out.println(text);
    }

    public void addErrorLogEntry(String text)
    {
        System.out.println("ERROR: " + text);
    }
}
