package unnamed;

import java.io.Externalizable;

/**
 * One step of a recorded {@link ComponentPath}: a selector, a cell or item reference, an action or
 * a check. Each step writes itself as a piece of script; the path joins the pieces with '.'.
 */
public interface PathStep extends Externalizable {

    String toScript();

    /**
     * The text the path puts in the script for this step. A selector text holding {0} wraps the
     * path built before it.
     */
    default String toSelector() {
        return toScript();
    }
}
