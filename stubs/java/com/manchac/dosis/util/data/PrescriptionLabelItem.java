// Stand-in for the maker's library com.manchac.dosis, which no registry serves.
package com.manchac.dosis.util.data;

import java.sql.Connection;
import java.util.HashMap;

/**
 * The data of a script label, a filled card (cards) with its order and the canister it was filled
 * from, or an order alone.
 */
public class PrescriptionLabelItem extends InterfaceOrderLabelItem
{
    public int fillPackageInstance;

    public PrescriptionLabelItem(Connection conn)
    {
        super(conn);
    }

    /**
     * A canisterViewId of 0 or less reads no canister.
     */
    public boolean get(int cardViewId, int canisterViewId)
    {
        HashMap<String, Object> card = DbUtil.readRow(conn, "SELECT * FROM cards WHERE card_view_id = ?", cardViewId);
        if (card == null || !get((Integer) card.get("interfaceOrderViewId")))
        {
            return false;
        }
        data.putAll(card);
        fillPackageInstance = (Integer) card.get("fillPackageInstance");
        if (canisterViewId > 0)
        {
            HashMap<String, Object> canister = DbUtil.readRow(conn,
                    "SELECT * FROM canisters WHERE canister_view_id = ?", canisterViewId);
            if (canister == null)
            {
                return false;
            }
            data.putAll(canister);
        }
        return true;
    }

    @Override
    public void loadTestLabelData()
    {
        super.loadTestLabelData();
        data.put("cardViewId", 0);
        data.put("fillPackageInstance", 1);
        data.put("canisterViewId", 0);
        data.put("canisterNumber", "TEST");
        data.put("ndc", "00000-0000-00");
        data.put("quantity", 30);
    }

    public int getPackageQty()
    {
        return labelOrder.packageQty;
    }
}
