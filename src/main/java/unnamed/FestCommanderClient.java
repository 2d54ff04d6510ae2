/*
 * Remote-callable client that passes recorded component events, script output and two yes/no
 * queries on to a RemoteWorkflow object, found by name in an RMI registry on the local host. Every
 * entry point first calls ensureConnected, which looks that object up lazily and caches it in
 * commander. Any failure clears commander, so the next call repeats the lookup instead of reusing
 * a broken stub. Failed queries answer false.
 */
package unnamed;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;

public class FestCommanderClient extends UnicastRemoteObject implements RemoteHandle, ComponentEventRecorder.RecorderHost, StatusService {

    /**
     * Transient, so the cached stub is left out if this object is serialized; null means not yet
     * looked up, or dropped after an error.
     */
    public transient RemoteWorkflow commander;

    public FestCommanderClient() throws RemoteException{
    }
    
    public void ensureConnected() throws Exception {
        if (commander == null) {
            // Host and port are fixed; the lookup throws when no registry is reachable or the name
            // is unbound, and each caller turns that into a reset.
            commander = (RemoteWorkflow) LocateRegistry.getRegistry("localhost", 32132).lookup("FESTCommander");
        }
    }

    @Override
    public void accept(ComponentPath event) {
        try {
            ensureConnected();
            commander.submit(event);
        } catch (Exception e) {
            e.printStackTrace();
            commander = null;
        }
    }

    @Override
    public boolean useItemNames() {
        try {
            ensureConnected();
            return commander.isValid();
        } catch (Exception e) {
            commander = null;
            return false;
        }
    }

    @Override
    public boolean useSnapshots() {
        try {
            ensureConnected();
            return commander.isBusy();
        } catch (Exception e) {
            commander = null;
            return false;
        }
    }

    public static class ScriptOutputForwarder
      implements ScriptRunner.ScriptListener
    {
      /**
       * Must be set before any output arrives; the forwarder uses and resets this client's cached
       * connection.
       */
      public FestCommanderClient client;

      @Override
      public void onOutput(ScriptRunner.ScriptEvent se)
      {
        try
        {
          this.client.ensureConnected();
          this.client.commander.setStatus(se.text);
        }
        catch (Exception e)
        {
          this.client.commander = null;
        }
      }
    }
}
