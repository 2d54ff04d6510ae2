/*
 * Accepts one command as text to run; it may throw any exception.
 */
package unnamed;

public interface CommandSink {

    public void runCommand(String text) throws Exception;
    
}
