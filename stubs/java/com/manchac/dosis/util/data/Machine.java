// Stand-in for the maker's library com.manchac.dosis, which no registry serves.
package com.manchac.dosis.util.data;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * A machine served in splitrx mode, a row of the machines table, with the connection to its own
 * database. The items it returns carry that connection.
 */
public class Machine
{
    /** How long after a failed connect no reconnect is tried. */
    public static final long COMM_TIMEOUT_MS = 15000;
    public String machineName;
    public String ipAddress;
    public int dbPort;
    public String active;
    public String dbConnectionStatus;
    public Connection dosisDb;
    public DbUtil util;
    private long commTimeoutEnd;

    public boolean isInCommTimeout()
    {
        return System.currentTimeMillis() < commTimeoutEnd;
    }

    public void setCommTimeout()
    {
        commTimeoutEnd = System.currentTimeMillis() + COMM_TIMEOUT_MS;
    }

    public boolean isDbConnected()
    {
        try
        {
            return dosisDb != null && dosisDb.isValid(5);
        }
        catch (SQLException ex)
        {
            return false;
        }
    }

    public ArrayList<PrinterSettings> getMachinePrinters()
    {
        return util.getExternalPrinters();
    }

    public boolean getMachineQueueEmpty()
    {
        return util.isLabelQueueEmpty();
    }

    public ArrayList<LabelQueueItem> getMachineLabelQueue()
    {
        ArrayList<LabelQueueItem> list = util.updateLabelQueue();
        list.forEach(itm -> itm.dbConn = dosisDb);
        return list;
    }

    public ArrayList<SortLabelQueueItem> getMachineSortBatchList()
    {
        ArrayList<SortLabelQueueItem> list = util.readBatch();
        list.forEach(itm -> itm.dbConn = dosisDb);
        return list;
    }
}
