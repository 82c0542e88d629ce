/*
 * Sends print jobs to the printer whose CUPS name is in PrinterSettings, either as raw command
 * text through a PrintRaw buffer or as an image through ImgPrinter. printerExists looks the
 * service up and hands it to the PrintRaw, which printData then reuses. printImage instead uses
 * the ps field, looking it up only while it is null. Both print methods return true only on
 * success and log failures instead of throwing.
 */
package printservice;

import com.manchac.dosis.util.data.PrinterSettings;
import com.manchac.dosis.util.labelformat.ImgPrinter;
import com.manchac.dosis.util.labelformat.PrintServiceMatcher;

import javax.print.PrintException;
import javax.print.PrintService;

import org.apache.log4j.Logger;

public class LocalPrinter
{
    static Logger log = null;
    public PrinterSettings settings;
    public boolean printerReady = false;
    private PrintRaw pr;
    /**
     * Last service found by lookup; printImage depends on it, while printData depends on the one
     * held by pr.
     */
    private PrintService ps;
    private ImgPrinter imgPrint;

    public LocalPrinter(PrinterSettings prtset)
    {
        log = Logger.getLogger(getClass().getName());
        settings = prtset;
        pr = new PrintRaw();
        imgPrint = new ImgPrinter(prtset);
    }

    public boolean printerExists()
    {
        boolean retval = false;
        // An empty printer name counts as no printer and skips the lookup.
        if (settings != null && settings.cupsPrinterName.length() > 0)
        {
            ps = PrintServiceMatcher.findPrinter(settings.cupsPrinterName);
            if (ps != null)
            {
                // Storing the service in pr lets later printData calls print without another
                // lookup.
                pr.setPrintService(ps);
                retval = true;
            }
        }
        return retval;
    }

    public boolean printData(String data)
    {
        boolean retval = false;
        //Clear out pr
        pr.set("");
        //If printservice not set. find it.
        if (pr.getPrintService() == null)
        {
            // Runs only while pr has no service, so a failed lookup is retried on each call.
            ps = PrintServiceMatcher.findPrinter(settings.cupsPrinterName);
            if (ps != null)
            {
                pr.setPrintService(ps);
            }
        }
        //Check data and printservice
        if (pr.getPrintService() != null && data != null)
        {
            try
            {
                pr.set(data);
                log.debug("Commands:" + pr.get());
                pr.print();
                retval = true;
            }
            catch (PrintException ex)
            {
                log.error("Print Exception:", ex);
            }
            // Clears the buffer whether printing succeeded or threw, so old commands never carry
            // into the next job.
            pr.set("");
        }
        return retval;
    }

    public boolean printImage(String data, boolean haltCmd, boolean invertLabel)
    {
        boolean retval = false;
        // Unlike printData, this path never updates pr, only the cached ps.
        if (ps == null && settings != null && settings.cupsPrinterName.length() > 0)
        {
            ps = PrintServiceMatcher.findPrinter(settings.cupsPrinterName);
        }

        log.debug("Printing Label Image to " + settings.cupsPrinterName);

        if (ps != null && data != null)
        {
            try
            {
                // Any exception from ImgPrinter is caught below and the method returns false.
                if (imgPrint.printImage(data, haltCmd, invertLabel, ps) )
                {
                    retval = true;
                }
            }
            catch (Exception ex)
            {
                log.error("Unhandled exception thrown printing image.", ex);
            }
        }
        else
        {
            log.error("Printservice or Data was null. Cannot print label.");
        }

        return retval;
    }
}
