/*
 * Path step that selects a grid; its script text grid(...) is built by ComponentSelector from a
 * name or a matcher.
 */
package unnamed;

import org.fest.swing.core.GenericTypeMatcher;

public class GridSelector extends ComponentSelector
{
	public static final long serialVersionUID = 1L;


	public GridSelector()
	{
	}


	public GridSelector(GenericTypeMatcher matcher)
	{
		super(matcher);
	}


	public GridSelector(String name)
	{
		super(name);
	}


	public String typeName()
	{
		return "grid";
	}
}
