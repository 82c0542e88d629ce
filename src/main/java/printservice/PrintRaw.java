/*
 * Keeps one string of printer commands and one chosen print service, and print() sends that text
 * as a single job. print() checks that both are set, encodes the text as ISO-8859-1 so each char
 * becomes one byte, and submits the bytes as an autosensed byte-array document with no banner
 * sheet. The service and the commands may be set in either order, but both must be set before
 * print() is called.
 */
package printservice;

import java.nio.charset.StandardCharsets;

import javax.print.DocFlavor;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobSheets;

import printservice.printerException.NullCommandException;
import printservice.printerException.NullPrintServiceException;

/**
 * Holds raw printer command text and sends it, byte for byte, to a print service.
 */
public class PrintRaw
{
    /**
     * Starts empty, so print() throws NullCommandException until set() gives non-empty text;
     * set(null) leads to the same exception.
     */
    private String commands = "";
    private PrintService printService;

    public PrintRaw()
    {
    }

    public void set(String cmds)
    {
        commands = cmds;
    }

    public String get()
    {
        return commands;
    }

    public void setPrintService(PrintService ps)
    {
        printService = ps;
    }

    public PrintService getPrintService()
    {
        return printService;
    }

    public void print() throws PrintException
    {
        if (printService == null)
        {
            throw new NullPrintServiceException("No print service to send the commands to.");
        }
        if (commands == null || commands.length() == 0)
        {
            throw new NullCommandException("No commands to print.");
        }
        PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
        // A label printer takes no banner page, and without this the job asks CUPS for one.
        attrs.add(JobSheets.NONE);
        // ISO-8859-1 maps each char from 0 to 255 to the byte of the same value, so '^' becomes
        // 0x5E; any char above 255 becomes '?'.
        byte[] data = commands.getBytes(StandardCharsets.ISO_8859_1);
        printService.createPrintJob().print(new SimpleDoc(data, DocFlavor.BYTE_ARRAY.AUTOSENSE, null), attrs);
    }
}
