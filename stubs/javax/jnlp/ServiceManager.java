/*
 * Stand-in for the Java Web Start API class javax.jnlp.ServiceManager (gone from the JDK, not
 * served by any registry). Java Web Start no longer exists, so no program runs under it: every
 * lookup reports the service unavailable, as it does outside Web Start.
 */
package javax.jnlp;

public final class ServiceManager
{
    private ServiceManager()
    {
    }

    public static Object lookup(String name) throws UnavailableServiceException
    {
        throw new UnavailableServiceException("Not running under Java Web Start: " + name);
    }
}
