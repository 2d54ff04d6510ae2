package unnamed;

/**
 * A recorded state of a component (a require... check) that replay verifies in script.
 */
public interface DialogTarget extends PathStep {
}
