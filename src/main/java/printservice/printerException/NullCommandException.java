/*
 * A PrintException subtype that takes an optional message and adds nothing else.
 */
package printservice.printerException;

import javax.print.PrintException;

public class NullCommandException extends PrintException
{
    public NullCommandException(){}
    public NullCommandException(String msg)
    {
        super(msg);
    }
}
