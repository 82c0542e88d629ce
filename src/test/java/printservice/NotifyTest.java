/*
 * Sends PostgreSQL NOTIFY statements on the main dosis database, as a client would, and checks
 * what a running Processor prints or logs in reply. The notifies cover batch processing, test
 * labels sent to every printer, and a printer-list reload. isPng tells image jobs from raw text by
 * their PNG signature.
 */
package printservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The database's notifies, sent with NOTIFY as a user does, read by Processor.
 */
public class NotifyTest extends ServiceTest
{
    private static boolean isPng(byte[] job)
    {
        return text(job).startsWith("\u0089PNG");
    }

    @Test
    public void processBatchPrintsInBatchSortOrderAndKeepsUnprintable() throws Exception
    {
        settings("Poll Interval", "300", "Interface Order Format Path", "etc/interface_order.lbl");
        sql(MAIN, "dosis", "INSERT INTO printers VALUES ('Zebra1', 'label1', 'Zebra', 'Order Printer')");
        sql(MAIN, "dosis", "INSERT INTO interface_orders (interface_order_view_id, rx_number) VALUES (11, 'RX11'), (12, 'RX12')");
        // The batch_sort values 2, 3 and 1 are inserted out of order; the jobs must come out as
        // order 11 and then order 12, following batch_sort 1 and then 2.
        sql(MAIN, "dosis", "INSERT INTO label_queue (label_type, printer_name, interface_order_view_id, batch_sort)"
                + " VALUES (6, 'Zebra1', 12, 2), (6, 'Gone', 11, 3), (6, 'Zebra1', 11, 1)");
        start("dosis");
        // This is checked right after start, before the NOTIFY is sent.
        assertTrue(files("label1").isEmpty());
        sql(MAIN, "dosis", "NOTIFY processbatch");
        List<byte[]> jobs = printed("label1", 2);
        assertEquals(2, jobs.size());
        assertTrue(text(jobs.get(0)).contains("Rx RX11  Order 11^FS"));
        assertTrue(text(jobs.get(1)).contains("Rx RX12  Order 12^FS"));
        // Status 7 marks the row kept back for the unknown printer "Gone"; a count of 1 shows that
        // both printed rows were deleted.
        assertEquals(7, query(MAIN, "dosis", "SELECT status FROM label_queue WHERE printer_name = 'Gone'"));
        assertEquals(1L, query(MAIN, "dosis", "SELECT count(*) FROM label_queue"));
    }

    @Test
    public void testLabelGoesToEachPrinterInItsFormat() throws Exception
    {
        // The image printer comes first, so the canister printer after it must still get raw text.
        sql(MAIN, "dosis", "INSERT INTO printers VALUES ('A', 'label2', 'Zebra', 'Order Printer'),"
                + " ('B', 'label1', 'Zebra', 'Canister Printer'), ('C', 'label3', 'Cognitive', 'Order Printer')");
        start("dosis");
        sql(MAIN, "dosis", "NOTIFY testexternallabel");
        String script = text(printed("label1", 1).get(0));
        // The canister printer on label1 gets script text for a test card even though an image
        // printer came before it.
        assertTrue(script, script.contains("Rx TEST  Card 0  Package 1"));
        byte[] image = printed("label2", 1).get(0);
        byte[] turned = printed("label3", 1).get(0);
        assertTrue(isPng(image) && isPng(turned));
        // The bytes differ because the label3 printer's type is expected to turn the image.
        assertFalse(Arrays.equals(image, turned));
    }

    @Test
    public void testLabelPrintsOncePerCupsQueue() throws Exception
    {
        // Two printers share the label1 queue; printed() waits for one file but returns them all
        // after its one-second wait, so a size of 1 shows no second job was sent.
        sql(MAIN, "dosis", "INSERT INTO printers VALUES ('A', 'label1', 'Zebra', 'Order Printer'),"
                + " ('B', 'label1', 'Zebra', 'Order Printer')");
        start("dosis");
        sql(MAIN, "dosis", "NOTIFY testexternallabel");
        assertEquals(1, printed("label1", 1).size());
    }

    @Test
    public void reloadExtPrinterUsesAPrinterAddedSinceStart() throws Exception
    {
        start("dosis");
        sql(MAIN, "dosis", "INSERT INTO printers VALUES ('Late', 'label1', 'Zebra', 'Order Printer')");
        sql(MAIN, "dosis", "INSERT INTO canisters (canister_view_id, canister_number) VALUES (7, 'C-07')");
        sql(MAIN, "dosis", "NOTIFY reloadextprinter");
        await("the reload", () -> log.toString().contains("Received reload label settings notify."));
        // A pass holds the Processor's monitor, as printed() relies on, so the insert lands
        // between passes after the reload.
        synchronized (proc)
        {
            queue(4, "Late", 0, 7, 0, 0);
        }
        assertTrue(text(printed("label1", 1).get(0)).contains("^FDCanister C-07^FS"));
        // The log must not show the lookup failure for "Late" that a printer list without it would
        // produce.
        assertFalse(log.toString().contains("Printer specified in print queue item not found"));
    }
}
