package unnamed;

/**
 * A FEST matcher that can write itself as script, to select a component that has no name.
 */
public interface ComponentMatcher {

    /**
     * Returns a script expression that builds an equal matcher.
     */
    String toScript();
}
