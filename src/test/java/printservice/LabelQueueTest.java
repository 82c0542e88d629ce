/*
 * Drives queued labels of each label type through a running Processor against seeded order, card
 * and canister rows, and checks the bytes that land on the CUPS queues. Each test writes any
 * settings it needs and changes the data before start(), then inserts label_queue rows and waits
 * for the job files with printed(). Script output is read as text, and image output is decoded
 * with ImageIO. The error cases check that rows are deleted, requeued or cancelled by reading
 * their status value.
 */
package printservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.manchac.dosis.util.labelformat.PrintServiceMatcher;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

import printservice.printerException.NullCommandException;
import printservice.printerException.NullPrintServiceException;

/**
 * Queued labels, each label type, printed through Processor to the label printer stand-in.
 */
public class LabelQueueTest extends ServiceTest
{
    @Before
    public void labelData() throws Exception
    {
        sql(MAIN, "dosis", "INSERT INTO printers VALUES ('Zebra1', 'label1', 'Zebra', 'Canister Printer'),"
                + " ('Cog2', 'label2', 'Cognitive', 'Order Printer'), ('Zebra3', 'label3', 'Zebra', 'Order Printer')");
        // The padded, double-spaced instructions and the long drug name let the card test check
        // that whitespace is collapsed and that the name is split.
        sql(MAIN, "dosis", "INSERT INTO interface_orders VALUES (10, 'RX10', 'Doe', 'Jane',"
                + " 'Amoxicillin 500 mg capsule extended release', '  Take one   capsule daily ', '2026-12-01', 3, 0, 'False')");
        // Order 10 has three order_cards rows, and only card 2 carries a nonzero value (5); card
        // 100 belongs to order 10.
        sql(MAIN, "dosis", "INSERT INTO order_cards VALUES (10, 1, 0), (10, 2, 5), (10, 3, 0)");
        sql(MAIN, "dosis", "INSERT INTO cards VALUES (100, 10, 2)");
        sql(MAIN, "dosis", "INSERT INTO canisters VALUES (7, 'C-07', 'Metformin 500 mg tablet', '12345-678-90', 120)");
    }

    /** Queues one label, waits for its one job on label1 and for its row to be deleted. */
    private String printOne(int labelType, int cardViewId, int canisterViewId, int orderViewId) throws Exception
    {
        int id = queue(labelType, "Zebra1", cardViewId, canisterViewId, orderViewId, 0);
        List<byte[]> jobs = printed("label1", 1);
        assertEquals(1, jobs.size());
        // A null status means no row is left, because the printed label's row is expected to be
        // deleted rather than marked.
        assertNull(status(MAIN, id));
        return text(jobs.get(0));
    }

    private static BufferedImage image(byte[] job) throws Exception
    {
        // ImageIO.read returns null for bytes that no registered reader recognizes, so a raw-text
        // job makes the pixel checks fail with a NullPointerException.
        return ImageIO.read(new ByteArrayInputStream(job));
    }

    @Test
    public void scriptLabelForCardShowsHelperFormattedFields() throws Exception
    {
        start("dosis");
        String label = printOne(1, 100, 0, 0);
        assertTrue(label, label.contains("^FDDoe, Jane^FS"));
        // The Java escape \\ gives one backslash, so the label must hold \& between "capsule" and
        // "extended release".
        assertTrue(label, label.contains("^FDAmoxicillin 500 mg capsule\\&extended release^FS"));
        // Leading, trailing and repeated spaces of the stored instructions must all be gone.
        assertTrue(label, label.contains("^FDTake one capsule daily^FS"));
        assertTrue(label, label.contains("Rx RX10  Card 100  Package 2"));
        // The use-by date is expected 30 days after the fill date: 2026-12-01 plus 30 days is
        // 2026-12-31.
        assertTrue(label, label.contains("Filled 2026-12-01  Use by 2026-12-31"));
        assertTrue(label, label.endsWith("^XZ\nEND\n"));
    }

    @Test
    public void scriptLabelWithImageFormatIsTurnedForCognitive() throws Exception
    {
        // settings() rewrites the whole custom file, so the poll interval that reset() wrote must
        // be given again here.
        settings("Poll Interval", "300", "Script Format Path", "etc/interface_order.TEM");
        start("dosis");
        queue(1, "Zebra3", 100, 0, 0, 0);
        queue(1, "Cog2", 100, 0, 0, 0);
        BufferedImage plain = image(printed("label3", 1).get(0));
        BufferedImage turned = image(printed("label2", 1).get(0));
        assertEquals(plain.getWidth(), turned.getWidth());
        boolean differs = false;
        for (int x = 0; x < plain.getWidth(); x++)
        {
            for (int y = 0; y < plain.getHeight(); y++)
            {
                // Each pixel must match the other image's pixel at the opposite corner, which is a
                // 180-degree turn; for a width of 400, x = 0 pairs with x = 399.
                assertEquals(plain.getRGB(x, y), turned.getRGB(plain.getWidth() - 1 - x, plain.getHeight() - 1 - y));
                // differs rules out an image that looks the same after the turn, which would pass
                // the loop without showing any change.
                differs |= plain.getRGB(x, y) != turned.getRGB(x, y);
            }
        }
        assertTrue(differs);
    }

    @Test
    public void zeroScriptLabelRawUsesTheOrder() throws Exception
    {
        settings("Poll Interval", "300", "Interface Order Format Path", "etc/interface_order.lbl");
        start("dosis");
        // A card view id of 0 and an order view id of 10 make this an order label with no card.
        String label = printOne(1, 0, 0, 10);
        assertTrue(label, label.contains("Rx RX10  Order 10^FS"));
    }

    @Test
    public void zeroScriptLabelImagesOnlyForCardsWithoutPackageQuantity() throws Exception
    {
        // With request_per_card true, two jobs are expected for order 10, one for each of the two
        // cards whose order_cards value is 0.
        sql(MAIN, "dosis", "UPDATE interface_orders SET request_per_card = 'True'");
        start("dosis");
        int id = queue(1, "Zebra1", 0, 0, 10, 0);
        List<byte[]> jobs = printed("label1", 2);
        assertEquals(2, jobs.size());
        assertNull(status(MAIN, id));
        // Without per-card data the order's package quantity (0) counts for every card.
        sql(MAIN, "dosis", "UPDATE interface_orders SET request_per_card = 'False'");
        queue(1, "Zebra1", 0, 0, 10, 0);
        // printed() returns every file on label1, so the 5 files are the 2 earlier jobs plus 3
        // from this pass, one per card.
        assertEquals(5, printed("label1", 5).size());
    }

    @Test
    public void shelfLabel() throws Exception
    {
        start("dosis");
        String label = printOne(2, 0, 7, 0);
        assertTrue(label, label.contains("^FDShelf Metformin 500 mg tablet^FS"));
        assertTrue(label, label.contains("NDC 12345-678-90  Canister C-07  Qty 120"));
    }

    @Test
    public void replenishmentLabelShowsTheCard() throws Exception
    {
        start("dosis");
        String label = printOne(3, 100, 7, 0);
        assertTrue(label, label.contains("^FDCanister C-07^FS"));
        assertTrue(label, label.contains("Qty 120  Card 100^FS"));
    }

    @Test
    public void canisterLabel() throws Exception
    {
        start("dosis");
        String label = printOne(4, 100, 7, 0);
        assertTrue(label, label.contains("^FDMetformin 500 mg tablet^FS"));
        assertTrue(label, label.contains("NDC 12345-678-90  Qty 120^FS"));
    }

    @Test
    public void returnToShelfLabel() throws Exception
    {
        start("dosis");
        String label = printOne(7, 100, 7, 0);
        assertTrue(label, label.contains("^FDReturn to shelf Metformin 500 mg tablet^FS"));
        assertTrue(label, label.contains("Canister C-07  Qty 120  Card 100^FS"));
    }

    @Test
    public void interfaceOrderLabelsForAllCardsOrOne() throws Exception
    {
        start("dosis");
        queue(6, "Zebra1", 0, 0, 10, 0);
        // Card number 0 gives one label for each of order 10's three cards; card number 2 then
        // gives just that card's label, so 3 + 1 = 4 files in all.
        assertEquals(3, printed("label1", 3).size());
        queue(6, "Zebra1", 0, 0, 10, 2);
        assertEquals(4, printed("label1", 4).size());
        assertEquals(0L, query(MAIN, "dosis", "SELECT count(*) FROM label_queue"));
    }

    @Test
    public void printerWithoutTypeDoesNotStopTheQueue() throws Exception
    {
        // With its printer_type cleared, the label2 printer must still get its job, and the next
        // item for label1 must still print.
        sql(MAIN, "dosis", "UPDATE printers SET printer_type = NULL WHERE printer_name = 'Cog2'");
        start("dosis");
        queue(2, "Cog2", 0, 7, 0, 0);
        printOne(2, 0, 7, 0);
        assertEquals(1, files("label2").size());
    }

    @Test
    public void missingPrinterRequeuesThenCancelsAndFailedPrintRequeues() throws Exception
    {
        // The shelf format path is set so that the type-2 item fails; the check that label1 stays
        // empty confirms that it did.
        settings("Poll Interval", "300", "Shelf Format Path", "etc/missing.lbl");
        start("dosis");
        int late = queue(1, "Late", 100, 0, 0, 0);
        int old = queue(1, "Late", 100, 0, 0, 0);
        // Back-dating one row by six minutes is expected to put it past the wait allowed for an
        // unknown printer, so only that row turns to status 4.
        sql(MAIN, "dosis", "UPDATE label_queue SET label_timestamp = now() - interval '6 minutes' WHERE label_queue_id = ?", old);
        int failed = queue(2, "Zebra1", 0, 7, 0, 0);
        // status() returns an Object that is null while no row exists, so Integer.equals is used,
        // which avoids unboxing a null.
        await("requeued rows", () -> Integer.valueOf(1).equals(status(MAIN, late)) && Integer.valueOf(1).equals(status(MAIN, failed)));
        await("cancelled row", () -> Integer.valueOf(4).equals(status(MAIN, old)));
        assertTrue(files("label1").isEmpty());
        // The printer list is read again on the next pass, so a printer added meanwhile is used.
        sql(MAIN, "dosis", "INSERT INTO printers VALUES ('Late', 'label3', 'Zebra', 'Order Printer')");
        assertEquals(1, printed("label3", 1).size());
        assertNull(status(MAIN, late));
        // The cancelled row stays in place with status 4, while the late row is printed and
        // deleted.
        assertEquals(4, status(MAIN, old));
    }

    @Test
    public void printRawRefusesWithoutServiceOrCommands()
    {
        // Needs no database or running service, because print() checks its inputs before it makes
        // any job.
        PrintRaw pr = new PrintRaw();
        pr.set("^XA^XZ");
        assertThrows(NullPrintServiceException.class, pr::print);
        // label1 must be found as a print service; if it is not, print() throws the service
        // exception instead of the command exception below.
        pr.setPrintService(PrintServiceMatcher.findPrinter("label1"));
        pr.set("");
        assertThrows(NullCommandException.class, pr::print);
    }
}
