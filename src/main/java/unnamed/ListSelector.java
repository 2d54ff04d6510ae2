/*
 * Path step that selects a list; its script text is list(...), built by ComponentSelector from a
 * name or matcher.
 */
package unnamed;

import org.fest.swing.core.GenericTypeMatcher;

public class ListSelector extends ComponentSelector
{
	public static final long serialVersionUID = 1L;


	public ListSelector()
	{
	}


	public ListSelector(GenericTypeMatcher matcher)
	{
		super(matcher);
	}


	public ListSelector(String name)
	{
		super(name);
	}


	public String typeName()
	{
		return "list";
	}
}
