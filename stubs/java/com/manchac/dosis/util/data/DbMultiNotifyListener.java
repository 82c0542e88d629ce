// Stand-in for the maker's library com.manchac.dosis, which no registry serves.
package com.manchac.dosis.util.data;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.postgresql.PGConnection;
import org.postgresql.PGNotification;

/**
 * LISTENs on each channel over one connection and keeps which of them were signalled.
 */
public class DbMultiNotifyListener
{
    private final PGConnection pgConn;
    private final ArrayList<Notify> notifies;

    public DbMultiNotifyListener(Connection conn, ArrayList<Notify> notifies) throws SQLException
    {
        this.pgConn = conn.unwrap(PGConnection.class);
        this.notifies = notifies;
        try (Statement st = conn.createStatement())
        {
            for (Notify ntfy : notifies)
            {
                st.execute("LISTEN " + pgConn.escapeIdentifier(ntfy.name));
            }
        }
    }

    /**
     * Collects the notifications that arrived since the last call.
     */
    public void checkNotifies() throws SQLException
    {
        PGNotification[] arrived = pgConn.getNotifications();
        if (arrived != null)
        {
            for (PGNotification pgn : arrived)
            {
                for (Notify ntfy : notifies)
                {
                    if (ntfy.name.equals(pgn.getName()))
                    {
                        ntfy.notified = true;
                    }
                }
            }
        }
    }

    /**
     * Whether the channel was signalled since it was last read; reading clears it.
     */
    public boolean readNotified(String name)
    {
        boolean retval = false;
        for (Notify ntfy : notifies)
        {
            if (ntfy.name.equals(name))
            {
                retval = ntfy.notified;
                ntfy.notified = false;
            }
        }
        return retval;
    }
}
