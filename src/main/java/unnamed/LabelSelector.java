/*
 * Path step that selects a label; ComponentSelector writes it as label(...) using the name, a
 * ComponentMatcher, or no argument.
 */
package unnamed;

import org.fest.swing.core.GenericTypeMatcher;

public class LabelSelector extends ComponentSelector
{
	public static final long serialVersionUID = 1L;


	public LabelSelector()
	{
	}


	public LabelSelector(GenericTypeMatcher matcher)
	{
		super(matcher);
	}


	public LabelSelector(String name)
	{
		super(name);
	}


	public String typeName()
	{
		return "label";
	}
}
