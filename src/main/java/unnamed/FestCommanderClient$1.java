package unnamed;

/**
 * Forwards each line of script output to the client's commander as a command.
 */
public class FestCommanderClient$1
  implements ScriptRunner.ScriptListener
{
  public FestCommanderClient val$client;

  @Override
  public void onOutput(ScriptRunner.ScriptEvent se)
  {
    try
    {
      this.val$client.ensureConnected();
      this.val$client.commander.setStatus(se.text);
    }
    catch (Exception e)
    {
      // Errors are swallowed; clearing the reference forces a reconnect on the next output.
      this.val$client.commander = null;
    }
  }
}
