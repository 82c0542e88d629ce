package com.manchac.dosis.util.data;

/**
 * Stand-in for the maker's library (not served by any registry): a PostgreSQL notification
 * channel, and whether it was signalled since it was last read.
 */
public class Notify
{
    public String name;
    public boolean notified;

    public Notify(String name)
    {
        this.name = name;
    }
}
