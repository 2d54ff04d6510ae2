/*
 * Path step that selects a panel; its script text panel(...) comes from ComponentSelector using a
 * name or a matcher.
 */
package unnamed;

import org.fest.swing.core.GenericTypeMatcher;

public class PanelSelector extends ComponentSelector
{
	public static final long serialVersionUID = 1L;


	public PanelSelector()
	{
	}


	public PanelSelector(GenericTypeMatcher matcher)
	{
		super(matcher);
	}


	public PanelSelector(String name)
	{
		super(name);
	}


	public String typeName()
	{
		return "panel";
	}
}
