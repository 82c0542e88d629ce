// Stand-in for the maker's library com.manchac.dosis, which no registry serves.
package com.manchac.dosis.util.data;

import java.sql.Connection;
import java.util.Date;

/**
 * A row of label_queue with its printer. dbConn is the connection of the database that the row came
 * from; null means the main one.
 */
public class LabelQueueItem
{
    public int labelQueueId;
    public int labelType;
    public int cardViewId;
    public int canisterViewId;
    public int interfaceOrderViewId;
    public int cardNumber;
    public PrinterSettings printer;
    public Connection dbConn;
    public Date labelTimestamp;
}
