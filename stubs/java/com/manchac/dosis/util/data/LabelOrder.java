// Stand-in for the maker's library com.manchac.dosis, which no registry serves.
package com.manchac.dosis.util.data;

import java.util.HashMap;

/**
 * The order behind a label, from its interface_orders row.
 */
public class LabelOrder
{
    public String requestPerCard = "False";
    public int numLabels;
    public int packageQty;

    LabelOrder()
    {
    }

    LabelOrder(HashMap<String, Object> row)
    {
        requestPerCard = (String) row.get("requestPerCard");
        numLabels = (Integer) row.get("numLabels");
        packageQty = (Integer) row.get("packageQty");
    }
}
