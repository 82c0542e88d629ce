// Stand-in for the maker's library com.manchac.dosis, which no registry serves.
package com.manchac.dosis.util.data;

/**
 * A PostgreSQL notification channel, and whether it was signalled since it was last read.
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
