// Stand-in for the maker's library com.manchac.dosis, which no registry serves.
package com.manchac.dosis.util.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * The machines table of the splitrx database.
 */
public class SplitRxUtil
{
    private static final Logger log = Logger.getLogger(SplitRxUtil.class);
    private final Connection conn;

    public SplitRxUtil(Connection conn)
    {
        this.conn = conn;
    }

    public ArrayList<Machine> getMachineList()
    {
        ArrayList<Machine> list = new ArrayList<>();
        try (PreparedStatement st = conn.prepareStatement("SELECT * FROM machines ORDER BY machine_name");
                ResultSet rs = st.executeQuery())
        {
            while (rs.next())
            {
                Machine mach = new Machine();
                mach.machineName = rs.getString("machine_name");
                mach.ipAddress = rs.getString("ip_address");
                mach.dbPort = rs.getInt("db_port");
                mach.active = rs.getString("active");
                mach.dbConnectionStatus = rs.getString("db_connection_status");
                list.add(mach);
            }
        }
        catch (SQLException ex)
        {
            log.error("Could not read the machine list.", ex);
        }
        return list;
    }

    public void updateMachineStatus(Machine mach)
    {
        try (PreparedStatement st = conn.prepareStatement("UPDATE machines SET db_connection_status = ? WHERE machine_name = ?"))
        {
            st.setString(1, mach.dbConnectionStatus);
            st.setString(2, mach.machineName);
            st.executeUpdate();
        }
        catch (SQLException ex)
        {
            log.error("Could not update the status of machine " + mach.machineName, ex);
        }
    }
}
