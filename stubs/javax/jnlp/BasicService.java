/*
 * Stand-in for the Java Web Start API interface javax.jnlp.BasicService (gone from the JDK, not
 * served by any registry): the code base of the launched application.
 */
package javax.jnlp;

import java.net.URL;

public interface BasicService
{
    public URL getCodeBase();
}
