/*
 * A PrintException subtype whose only addition is constructors with or without a message.
 */
package printservice.printerException;

import javax.print.PrintException;

public class NullPrintServiceException extends PrintException
{
    public NullPrintServiceException() {}
    public NullPrintServiceException(String msg)
    {
        super(msg);
    }
}
