/*
 * RMI interface that takes component paths and a status text and reports validity and busy state.
 */
package unnamed;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteWorkflow extends Remote {
    void submit(ComponentPath node) throws RemoteException;

    boolean isValid() throws RemoteException;

    boolean isBusy() throws RemoteException;

    void setStatus(String status) throws RemoteException;
}
