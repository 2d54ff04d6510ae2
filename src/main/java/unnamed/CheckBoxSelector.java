/*
 * Path step that selects a check box; its script text is checkBox(...), built by ComponentSelector
 * from the name or the matcher.
 */
package unnamed;

import org.fest.swing.core.GenericTypeMatcher;

public class CheckBoxSelector extends ComponentSelector
{
	public static final long serialVersionUID = 1L;


	public CheckBoxSelector()
	{
	}


	public CheckBoxSelector(GenericTypeMatcher matcher)
	{
		super(matcher);
	}


	public CheckBoxSelector(String name)
	{
		super(name);
	}


	public String typeName()
	{
		return "checkBox";
	}
}
