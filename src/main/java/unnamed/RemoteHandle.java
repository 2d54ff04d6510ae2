/*
 * Marker for objects reachable through Java RMI; it declares no methods.
 */
package unnamed;

import java.rmi.Remote;

public interface RemoteHandle extends Remote {
}
