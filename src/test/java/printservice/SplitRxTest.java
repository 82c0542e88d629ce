/*
 * Runs the service against the splitrx database, whose machines table lists the dosis databases of
 * machines on the two clusters. The tests check that labels, batches and printer lists from both
 * machines are served. Each test adds machine m2 as it needs, starts the service, and then queues
 * labels directly in a machine's database. db_connection_status in machines shows whether a
 * machine's database was reached.
 */
package printservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.manchac.dosis.util.data.Machine;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * splitrx mode: machine m1's database is the main cluster's dosis, m2's the second cluster's.
 */
public class SplitRxTest extends ServiceTest
{
    @Before
    public void machines() throws Exception
    {
        // Both clusters get printer P1 on label1 and an order whose view id is the cluster's port,
        // so RX5432 or RX5433 on a label shows which machine it came from.
        settings("Poll Interval", "300", "Interface Order Format Path", "etc/interface_order.lbl");
        for (int port : new int[] {MAIN, SECOND})
        {
            sql(port, "dosis", "INSERT INTO printers VALUES ('P1', 'label1', 'Zebra', 'Order Printer')");
            sql(port, "dosis", "INSERT INTO interface_orders (interface_order_view_id, rx_number) VALUES (?, ?)", port, "RX" + port);
        }
        // P2 exists only on the second cluster, so any job on label2 must come from m2.
        sql(SECOND, "dosis", "INSERT INTO printers VALUES ('P2', 'label2', 'Zebra', 'Order Printer')");
        // Only m1 is listed here; tests add m2 before or after start to check loading and
        // reloading.
        sql(MAIN, "splitrx", "INSERT INTO machines (machine_name, ip_address, db_port) VALUES ('m1', '127.0.0.1', ?)", MAIN);
    }

    private void addSecondMachine() throws Exception
    {
        sql(MAIN, "splitrx", "INSERT INTO machines (machine_name, ip_address, db_port) VALUES ('m2', '127.0.0.1', ?)", SECOND);
    }

    private static String machineStatus(String name) throws Exception
    {
        return (String) query(MAIN, "splitrx", "SELECT db_connection_status FROM machines WHERE machine_name = ?", name);
    }

    @Test
    public void servesTheLabelsOfBothMachines() throws Exception
    {
        addSecondMachine();
        start("splitrx");
        assertTrue(log.toString().contains("Site Server Printer List Loaded."));
        // split gives one more piece than there are matches, so length minus 1 counts the "Printer
        // found" lines, and 2 are expected.
        assertEquals(2, log.toString().split("Printer found on system: ").length - 1);
        int first = queue(MAIN, 6, "P1", 0, 0, MAIN, 0);
        int second = queue(SECOND, 6, "P2", 0, 0, SECOND, 0);
        assertTrue(text(printed("label1", 1).get(0)).contains("Rx RX5432"));
        assertTrue(text(printed("label2", 1).get(0)).contains("Rx RX5433"));
        await("rows deleted", () -> status(MAIN, first) == null && status(SECOND, second) == null);
        // "2" is the status once m2's database has been reached; the test with the machine down
        // expects "1" before that.
        assertEquals("2", machineStatus("m2"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void printerReloadClosesTheOldMachinesConnections() throws Exception
    {
        addSecondMachine();
        start("splitrx");
        // The private dosisList field is read by reflection, and the copy is taken under the
        // monitor so that no pass changes the list while it is being copied.
        Field field = Processor.class.getDeclaredField("dosisList");
        field.setAccessible(true);
        List<Machine> before;
        synchronized (proc)
        {
            before = new ArrayList<>((List<Machine>) field.get(proc));
        }
        sql(MAIN, "splitrx", "NOTIFY reloadextprinter");
        // split gives more than 2 pieces only once the message has appeared twice, at start and
        // again after the reload.
        await("reload", () -> log.toString().split("Site Server Printer List Loaded.").length > 2);
        assertEquals(2, before.size());
        for (Machine machine : before)
        {
            // Every Machine from before the reload must have its dosis connection closed.
            assertTrue(machine.machineName, machine.dosisDb.isClosed());
        }
    }

    @Test
    public void processBatchMergesTheMachinesBatches() throws Exception
    {
        addSecondMachine();
        sql(MAIN, "dosis", "INSERT INTO label_queue (label_type, printer_name, interface_order_view_id, batch_sort)"
                + " VALUES (6, 'P1', 5432, 3), (6, 'P1', 5432, 1)");
        sql(SECOND, "dosis", "INSERT INTO label_queue (label_type, printer_name, interface_order_view_id, batch_sort)"
                + " VALUES (6, 'P1', 5433, 2)");
        start("splitrx");
        sql(MAIN, "splitrx", "NOTIFY processbatch");
        List<byte[]> jobs = printed("label1", 3);
        assertEquals(3, jobs.size());
        assertTrue(text(jobs.get(0)).contains("Rx RX5432"));
        assertTrue(text(jobs.get(1)).contains("Rx RX5433"));
        assertTrue(text(jobs.get(2)).contains("Rx RX5432"));
        assertEquals(0L, query(MAIN, "dosis", "SELECT count(*) FROM label_queue"));
        assertEquals(0L, query(SECOND, "dosis", "SELECT count(*) FROM label_queue"));
    }

    @Test
    public void aMachineThatIsDownIsConnectedAfterItsCommTimeout() throws Exception
    {
        addSecondMachine();
        // Refusing connections to the second cluster's dosis makes m2 fail at start with status
        // "1"; the finally block allows connections again so the machine can be reached later.
        sql(SECOND, "postgres", "ALTER DATABASE dosis ALLOW_CONNECTIONS false");
        try
        {
            start("splitrx");
            assertEquals("1", machineStatus("m2"));
        }
        finally
        {
            sql(SECOND, "postgres", "ALTER DATABASE dosis ALLOW_CONNECTIONS true");
        }
        int id = queue(SECOND, 6, "P1", 0, 0, SECOND, 0);
        assertTrue(text(printed("label1", 1).get(0)).contains("Rx RX5433"));
        // Once the database is reachable again, the status must be "2" and the queued row must be
        // deleted.
        assertEquals("2", machineStatus("m2"));
        assertNull(status(SECOND, id));
    }

    @Test
    public void reloadMachineListServesAMachineAddedSinceStart() throws Exception
    {
        start("splitrx");
        // m2 is added after start, so only the reloadmachinelist notify can make the service serve
        // its rows.
        addSecondMachine();
        sql(MAIN, "splitrx", "NOTIFY reloadmachinelist");
        int id = queue(SECOND, 6, "P2", 0, 0, SECOND, 0);
        assertTrue(text(printed("label2", 1).get(0)).contains("Rx RX5433"));
        assertNull(status(SECOND, id));
    }
}
