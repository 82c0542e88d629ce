// Stand-in for the maker's library com.manchac.dosis, which no registry serves.
package com.manchac.dosis.util.labelformat;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public class PrintServiceMatcher
{
    /**
     * The print service of the CUPS queue of that name, or null when there is none.
     */
    public static PrintService findPrinter(String cupsName)
    {
        for (PrintService ps : PrintServiceLookup.lookupPrintServices(null, null))
        {
            if (ps.getName().equals(cupsName))
            {
                return ps;
            }
        }
        return null;
    }
}
