package com.manchac.dosis.util.data;

/**
 * Stand-in for the maker's library (not served by any registry): a row of the printers table.
 */
public class PrinterSettings
{
    public String printerName;
    public String cupsPrinterName;
    public String printerType;
    public String printerPurpose;
}
