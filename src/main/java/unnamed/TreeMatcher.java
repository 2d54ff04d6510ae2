package unnamed;

import org.fest.swing.core.GenericTypeMatcher;

/**
 * Selects a tree.
 */
public class TreeMatcher extends ComponentSelector
{
	public static final long serialVersionUID = 1L;


	public TreeMatcher()
	{
	}


	public TreeMatcher(GenericTypeMatcher matcher)
	{
		super(matcher);
	}


	public TreeMatcher(String name)
	{
		super(name);
	}


	/**
	 * Used as the selector's function name in generated script, for example tree("name").
	 */
	public String typeName()
	{
		return "tree";
	}
}
