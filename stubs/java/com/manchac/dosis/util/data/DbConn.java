// Stand-in for the maker's library com.manchac.dosis, which no registry serves.
package com.manchac.dosis.util.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * A JDBC connection to a PostgreSQL database, on this machine or at the given address and port.
 * conn stays null when the connect fails.
 */
public class DbConn
{
    private static final Logger log = Logger.getLogger(DbConn.class);
    public Connection conn;

    public DbConn(String db, String user, String pass)
    {
        this(db, user, pass, "localhost", 5432);
    }

    public DbConn(String db, String user, String pass, String ipAddress, int dbPort)
    {
        String url = "jdbc:postgresql://" + ipAddress + ":" + dbPort + "/" + db;
        try
        {
            conn = DriverManager.getConnection(url, user, pass);
        }
        catch (SQLException ex)
        {
            log.error("Could not connect to " + url + ": " + ex.getMessage());
        }
    }
}
