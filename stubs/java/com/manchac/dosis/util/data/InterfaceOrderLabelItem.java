// Stand-in for the maker's library com.manchac.dosis, which no registry serves.
package com.manchac.dosis.util.data;

import java.sql.Connection;
import java.util.HashMap;

/**
 * The data of an order's labels, its interface_orders row, and by card instance its order_cards
 * rows.
 */
public class InterfaceOrderLabelItem
{
    protected final Connection conn;
    protected HashMap<String, Object> data = new HashMap<>();
    public LabelOrder labelOrder = new LabelOrder();

    public InterfaceOrderLabelItem(Connection conn)
    {
        this.conn = conn;
    }

    public boolean get(int orderViewId)
    {
        HashMap<String, Object> row = DbUtil.readRow(conn,
                "SELECT * FROM interface_orders WHERE interface_order_view_id = ?", orderViewId);
        if (row == null)
        {
            return false;
        }
        data = row;
        labelOrder = new LabelOrder(row);
        return true;
    }

    /**
     * Fixed sample values, for a test label.
     */
    public void loadTestLabelData()
    {
        data = new HashMap<>();
        data.put("interfaceOrderViewId", 0);
        data.put("rxNumber", "TEST");
        data.put("patientLastName", "Label");
        data.put("patientFirstName", "Test");
        data.put("drugName", "Test Drug 10 mg Tablet");
        data.put("directions", "Take one tablet by mouth daily");
        data.put("fillDate", java.sql.Date.valueOf(java.time.LocalDate.now()));
        data.put("numLabels", 1);
        data.put("packageQty", 0);
        data.put("requestPerCard", "False");
        labelOrder = new LabelOrder(data);
    }

    public HashMap<String, Object> getHashMap()
    {
        return new HashMap<>(data);
    }

    /**
     * The label data with the columns of the order's card cardInstance; 0 adds none.
     */
    public HashMap<String, Object> getHashMap(int cardInstance)
    {
        HashMap<String, Object> map = getHashMap();
        if (cardInstance > 0)
        {
            HashMap<String, Object> card = DbUtil.readRow(conn,
                    "SELECT * FROM order_cards WHERE interface_order_view_id = ? AND card_instance = ?",
                    (Integer) data.get("interfaceOrderViewId"), cardInstance);
            if (card != null)
            {
                map.putAll(card);
            }
        }
        return map;
    }

    public int getNumLabels()
    {
        return labelOrder.numLabels;
    }
}
