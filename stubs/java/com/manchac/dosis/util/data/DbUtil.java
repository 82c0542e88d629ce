// Stand-in for the maker's library com.manchac.dosis, which no registry serves.
package com.manchac.dosis.util.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * The printers and the label queue of one database (stubs/schema.sql). The external queue is every
 * row of status 0 outside a batch and every requeued row (status 1); a batch is the rows with a
 * batch_sort of status 0 or 7.
 */
public class DbUtil
{
    private static final Logger log = Logger.getLogger(DbUtil.class);
    private static final String EXTERNAL_QUEUE = " WHERE (q.status = 0 AND q.batch_sort IS NULL) OR q.status = 1";
    private static final String QUEUE = "SELECT q.*, p.cups_printer_name, p.printer_type, p.printer_purpose"
            + " FROM label_queue q LEFT JOIN printers p ON p.printer_name = q.printer_name";
    private final Connection conn;

    public DbUtil(Connection conn)
    {
        this.conn = conn;
    }

    public ArrayList<PrinterSettings> getExternalPrinters()
    {
        ArrayList<PrinterSettings> list = new ArrayList<>();
        try (PreparedStatement st = conn.prepareStatement("SELECT * FROM printers ORDER BY printer_name");
                ResultSet rs = st.executeQuery())
        {
            while (rs.next())
            {
                list.add(printer(rs));
            }
        }
        catch (SQLException ex)
        {
            log.error("Could not read the printers.", ex);
        }
        return list;
    }

    public boolean isLabelQueueEmpty()
    {
        try (PreparedStatement st = conn.prepareStatement("SELECT 1 FROM label_queue q" + EXTERNAL_QUEUE + " LIMIT 1");
                ResultSet rs = st.executeQuery())
        {
            return !rs.next();
        }
        catch (SQLException ex)
        {
            log.error("Could not read the label queue.", ex);
            return true;
        }
    }

    public ArrayList<LabelQueueItem> updateLabelQueue()
    {
        ArrayList<LabelQueueItem> list = new ArrayList<>();
        try (PreparedStatement st = conn.prepareStatement(QUEUE + EXTERNAL_QUEUE + " ORDER BY q.label_queue_id");
                ResultSet rs = st.executeQuery())
        {
            while (rs.next())
            {
                list.add(item(new LabelQueueItem(), rs));
            }
        }
        catch (SQLException ex)
        {
            log.error("Could not read the label queue.", ex);
        }
        return list;
    }

    public ArrayList<LabelQueueItem> getSortedBatchList()
    {
        return new ArrayList<LabelQueueItem>(readBatch());
    }

    /**
     * The batches of several databases as one, in batch_sort order.
     */
    public ArrayList<LabelQueueItem> getMultiSortedBatchList(ArrayList<SortLabelQueueItem> items)
    {
        ArrayList<SortLabelQueueItem> sorted = new ArrayList<>(items);
        sorted.sort(Comparator.comparingInt(itm -> itm.batchSort));
        return new ArrayList<LabelQueueItem>(sorted);
    }

    ArrayList<SortLabelQueueItem> readBatch()
    {
        ArrayList<SortLabelQueueItem> list = new ArrayList<>();
        try (PreparedStatement st = conn.prepareStatement(QUEUE
                + " WHERE q.batch_sort IS NOT NULL AND q.status IN (0, 7) ORDER BY q.batch_sort");
                ResultSet rs = st.executeQuery())
        {
            while (rs.next())
            {
                SortLabelQueueItem itm = (SortLabelQueueItem) item(new SortLabelQueueItem(), rs);
                itm.batchSort = rs.getInt("batch_sort");
                list.add(itm);
            }
        }
        catch (SQLException ex)
        {
            log.error("Could not read the label batch.", ex);
        }
        return list;
    }

    /**
     * Deletes the item's row in the database of dbConn, or of this DbUtil when dbConn is null.
     * Every caller passes flag as false; it has no behaviour here.
     */
    public void removeLabelQueueItem(LabelQueueItem item, boolean flag, Connection dbConn)
    {
        try (PreparedStatement st = (dbConn != null ? dbConn : conn).prepareStatement("DELETE FROM label_queue WHERE label_queue_id = ?"))
        {
            st.setInt(1, item.labelQueueId);
            st.executeUpdate();
        }
        catch (SQLException ex)
        {
            log.error("Could not remove label queue item " + item.labelQueueId, ex);
        }
    }

    /**
     * Sets the status of the item's row in the database of dbConn, or of this DbUtil when dbConn
     * is null. Every caller passes flag as false; it has no behaviour here.
     */
    public void updateLabelQueueItem(LabelQueueItem item, int status, boolean flag, Connection dbConn)
    {
        try (PreparedStatement st = (dbConn != null ? dbConn : conn).prepareStatement("UPDATE label_queue SET status = ? WHERE label_queue_id = ?"))
        {
            st.setInt(1, status);
            st.setInt(2, item.labelQueueId);
            st.executeUpdate();
        }
        catch (SQLException ex)
        {
            log.error("Could not update label queue item " + item.labelQueueId, ex);
        }
    }

    /**
     * The first row of a query as a map of its columns under camelCase keys (card_quantity as
     * cardQuantity), or null when there is none or the query fails.
     */
    static HashMap<String, Object> readRow(Connection conn, String sql, int... params)
    {
        try (PreparedStatement st = conn.prepareStatement(sql))
        {
            for (int i = 0; i < params.length; i++)
            {
                st.setInt(i + 1, params[i]);
            }
            try (ResultSet rs = st.executeQuery())
            {
                if (!rs.next())
                {
                    return null;
                }
                HashMap<String, Object> row = new HashMap<>();
                ResultSetMetaData meta = rs.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); i++)
                {
                    StringBuilder key = new StringBuilder();
                    for (String part : meta.getColumnLabel(i).split("_"))
                    {
                        key.append(key.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
                    }
                    row.put(key.toString(), rs.getObject(i));
                }
                return row;
            }
        }
        catch (SQLException ex)
        {
            log.error("Could not read label data.", ex);
            return null;
        }
    }

    private static PrinterSettings printer(ResultSet rs) throws SQLException
    {
        PrinterSettings prt = new PrinterSettings();
        prt.printerName = rs.getString("printer_name");
        prt.cupsPrinterName = rs.getString("cups_printer_name");
        prt.printerType = rs.getString("printer_type");
        prt.printerPurpose = rs.getString("printer_purpose");
        return prt;
    }

    private static LabelQueueItem item(LabelQueueItem itm, ResultSet rs) throws SQLException
    {
        itm.labelQueueId = rs.getInt("label_queue_id");
        itm.labelType = rs.getInt("label_type");
        itm.cardViewId = rs.getInt("card_view_id");
        itm.canisterViewId = rs.getInt("canister_view_id");
        itm.interfaceOrderViewId = rs.getInt("interface_order_view_id");
        itm.cardNumber = rs.getInt("card_number");
        itm.labelTimestamp = rs.getTimestamp("label_timestamp");
        itm.printer = printer(rs);
        return itm;
    }
}
