package unnamed;

/**
 * A recorded user action (click, selection, text entry ...) that replays the action in script.
 */
public interface ScriptableAction extends PathStep {
}
