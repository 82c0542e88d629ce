// Stand-in for the maker's library com.manchac.dosis, which no registry serves.
package com.manchac.dosis.util.data;

import java.sql.Connection;
import java.util.HashMap;

/**
 * The data of a canister's labels, its canisters row, and with the card, that card's cards row.
 */
public class CanisterDrugItem
{
    private final Connection conn;
    private HashMap<String, Object> data = new HashMap<>();

    public CanisterDrugItem(Connection conn)
    {
        this.conn = conn;
    }

    /**
     * withCard adds the card's columns when cardViewId is above 0.
     */
    public boolean getLabelData(int canisterViewId, int cardViewId, boolean withCard)
    {
        HashMap<String, Object> row = DbUtil.readRow(conn, "SELECT * FROM canisters WHERE canister_view_id = ?", canisterViewId);
        if (row == null)
        {
            return false;
        }
        if (withCard && cardViewId > 0)
        {
            HashMap<String, Object> card = DbUtil.readRow(conn, "SELECT * FROM cards WHERE card_view_id = ?", cardViewId);
            if (card == null)
            {
                return false;
            }
            row.putAll(card);
        }
        data = row;
        return true;
    }

    public boolean getReturnToShelfLabelData(int canisterViewId, int cardViewId)
    {
        return getLabelData(canisterViewId, cardViewId, true);
    }

    public HashMap<String, Object> getHashMap()
    {
        return new HashMap<>(data);
    }
}
