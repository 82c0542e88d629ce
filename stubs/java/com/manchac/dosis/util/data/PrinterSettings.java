// Stand-in for the maker's library com.manchac.dosis, which no registry serves.
package com.manchac.dosis.util.data;

/**
 * A row of the printers table.
 */
public class PrinterSettings
{
    public String printerName;
    public String cupsPrinterName;
    public String printerType;
    public String printerPurpose;
}
