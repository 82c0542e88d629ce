// Stand-in for the maker's library com.manchac.dosis, which no registry serves.
package com.manchac.dosis.util;

/**
 * Names the application for the log4j configuration that is read next: its file appender writes
 * ${log.name}.log.
 */
public class SetupLog4j
{
    public static void initalize(String appName)
    {
        System.setProperty("log.name", appName);
    }
}
