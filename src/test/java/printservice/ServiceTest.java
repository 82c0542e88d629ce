/*
 * Base class for the integration tests. Before each test it empties the test tables on both
 * PostgreSQL clusters and in the splitrx database, clears the CUPS output folders, writes fresh
 * config files under target/test-cfg, and captures root log4j output into log. start() sets Main's
 * static config and database connection and builds a Processor; the helpers hold that Processor's
 * monitor to wait for a pass to end. stop() shuts the Processor down and closes the shared
 * connection. The static helpers run SQL over short-lived JDBC connections, queue labels and poll
 * for conditions or job files.
 */
package printservice;

import static org.junit.Assert.assertTrue;

import com.manchac.dosis.util.data.DbConn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;

/**
 * Runs the service as Main joins it, against the PostgreSQL clusters and the CUPS queues that
 * stubs/start-hosts.sh starts, and reads what the label printer stand-in wrote.
 */
public abstract class ServiceTest
{
    /**
     * The trailing slash is needed because paths are built by plain concatenation, as in CFG +
     * "labeller.xml"; the same holds for LABELS.
     */
    static final String CFG = "target/test-cfg/";
    static final String LABELS = "/tmp/printservice-labels/";
    /**
     * These are the ports of the two clusters; MAIN also holds the splitrx database.
     */
    static final int MAIN = 5432;
    static final int SECOND = 5433;
    protected Processor proc;
    protected StringWriter log = new StringWriter();
    /**
     * %m%n keeps only the message and a line break, so tests can match log text with contains and
     * split.
     */
    private WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);

    @Before
    public void reset() throws Exception
    {
        // One statement per database covers all seven tables; TRUNCATE fails if any listed table
        // is missing, so every one of these databases must have all seven tables.
        String tables = "TRUNCATE printers, interface_orders, order_cards, cards, canisters, label_queue, machines";
        sql(MAIN, "dosis", tables);
        sql(SECOND, "dosis", tables);
        sql(MAIN, "splitrx", tables);
        for (String queue : new String[] {"label1", "label2", "label3"})
        {
            // Only .prn files are listed by files(), so any other files in the folders are left in
            // place.
            for (Path file : files(queue))
            {
                Files.delete(file);
            }
        }
        // mkdirs also creates target/test-cfg, and it must run before the copies, which fail when
        // the target folder does not exist.
        new File(CFG + "custom").mkdirs();
        Files.copy(Paths.get("etc/labeller.xml"), Paths.get(CFG + "labeller.xml"), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(Paths.get("etc/printservice_log4j.xml"), Paths.get(CFG + "printservice_log4j.xml"), StandardCopyOption.REPLACE_EXISTING);
        // Writes custom/labeller.xml with only the poll interval; tests that call settings()
        // replace this file as a whole.
        settings("Poll Interval", "300");
        store(CFG + "dosis.xml", "DB Name", "dosis", "DB Username", "printservice", "DB Password", "printservice");
        // JUnit 4 makes a new instance for each test, so log is fresh; removing the appender in
        // stop() keeps it from collecting later tests' messages.
        Logger.getRootLogger().addAppender(appender);
    }

    @After
    public void stop() throws Exception
    {
        Logger.getRootLogger().removeAppender(appender);
        // proc is null when a test never called start().
        if (proc != null)
        {
            proc.shutDown();
            // Taking the monitor waits for any running pass to finish, so the connection is not
            // closed while a pass is using it.
            synchronized (proc)
            {
                Main.db.conn.close();
            }
        }
    }

    /** Writes the override file custom/labeller.xml. */
    static void settings(String... keysAndValues) throws IOException
    {
        store(CFG + "custom/labeller.xml", keysAndValues);
    }

    static void store(String path, String... keysAndValues) throws IOException
    {
        Properties props = new Properties();
        // Arguments are read as key and value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            props.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        try (OutputStream out = new FileOutputStream(path))
        {
            // storeToXML writes the Properties XML format in UTF-8, replacing the whole file.
            props.storeToXML(out, null);
        }
    }

    /** Starts the service on the main database of that name, as Main does. */
    void start(String dbName) throws Exception
    {
        // dosis.xml is rewritten with the database name before Config reads CFG, so Main.cfg and
        // Main.db name the same database.
        store(CFG + "dosis.xml", "DB Name", dbName, "DB Username", "printservice", "DB Password", "printservice");
        Main.cfg = new Config(CFG);
        Main.db = new DbConn(dbName, "printservice", "printservice");
        proc = new Processor();
    }

    static Connection db(int port, String name) throws SQLException
    {
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + port + "/" + name, "printservice", "printservice");
    }

    static void sql(int port, String name, String sql, Object... params) throws SQLException
    {
        query(port, name, sql, params);
    }

    /** The first column of the first row, or null. */
    static Object query(int port, String name, String sql, Object... params) throws SQLException
    {
        try (Connection conn = db(port, name); PreparedStatement st = conn.prepareStatement(sql))
        {
            for (int i = 0; i < params.length; i++)
            {
                // JDBC parameter indexes start at 1.
                st.setObject(i + 1, params[i]);
            }
            // execute() is true only when a result set comes back, so INSERT, UPDATE, TRUNCATE and
            // NOTIFY give null here, while RETURNING makes an INSERT give a value.
            if (st.execute())
            {
                try (ResultSet rs = st.getResultSet())
                {
                    return rs.next() ? rs.getObject(1) : null;
                }
            }
            return null;
        }
    }

    /** Queues a label in the main dosis database and gives its id. */
    static int queue(int labelType, String printer, int cardViewId, int canisterViewId, int orderViewId, int cardNumber) throws SQLException
    {
        return queue(MAIN, labelType, printer, cardViewId, canisterViewId, orderViewId, cardNumber);
    }

    static int queue(int port, int labelType, String printer, int cardViewId, int canisterViewId, int orderViewId, int cardNumber) throws SQLException
    {
        // RETURNING label_queue_id makes query return the new id; ids that are not used are passed
        // as 0, not NULL.
        return (Integer) query(port, "dosis", "INSERT INTO label_queue (label_type, printer_name, card_view_id, canister_view_id,"
                + " interface_order_view_id, card_number) VALUES (?, ?, ?, ?, ?, ?) RETURNING label_queue_id",
                labelType, printer, cardViewId, canisterViewId, orderViewId, cardNumber);
    }

    static Object status(int port, int labelQueueId) throws SQLException
    {
        return query(port, "dosis", "SELECT status FROM label_queue WHERE label_queue_id = ?", labelQueueId);
    }

    static void await(String what, Callable<Boolean> condition) throws Exception
    {
        // Allows two minutes in all, checking every 100 ms, and fails with the given description
        // once the time is up.
        long end = System.currentTimeMillis() + 120000;
        while (!condition.call())
        {
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    static List<Path> files(String queue) throws IOException
    {
        try (Stream<Path> list = Files.list(Paths.get(LABELS + queue)))
        {
            // The list is sorted by file name, which printed() treats as the order the jobs were
            // sent.
            return list.filter(p -> p.toString().endsWith(".prn")).sorted().collect(Collectors.toList());
        }
    }

    /**
     * Waits for at least count jobs on the queue, then for the pass that sent them to end, and
     * gives every job the queue holds, in the order sent.
     */
    List<byte[]> printed(String queue, int count) throws Exception
    {
        await(count + " jobs on " + queue, () -> files(queue).size() >= count);
        // Holding the monitor waits for the current pass to release it; sleeping while holding it
        // also keeps a new pass from starting during that second, while late files of the pass
        // arrive.
        synchronized (proc)
        {
            Thread.sleep(1000);
        }
        List<byte[]> jobs = new ArrayList<>();
        for (Path file : files(queue))
        {
            jobs.add(Files.readAllBytes(file));
        }
        return jobs;
    }

    static String text(byte[] job)
    {
        // ISO-8859-1 maps every byte from 0 to 255 to one char, so any job, text or binary,
        // converts without loss.
        return new String(job, StandardCharsets.ISO_8859_1);
    }
}
