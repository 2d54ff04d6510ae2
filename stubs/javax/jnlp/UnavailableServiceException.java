/*
 * Stand-in for the Java Web Start API class javax.jnlp.UnavailableServiceException (gone from the
 * JDK, not served by any registry): the service asked for is not there.
 */
package javax.jnlp;

public class UnavailableServiceException extends Exception
{
    public static final long serialVersionUID = 1L;

    public UnavailableServiceException(String message)
    {
        super(message);
    }
}
