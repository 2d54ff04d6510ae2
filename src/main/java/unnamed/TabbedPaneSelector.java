/*
 * Path step that selects a tabbed pane; ComponentSelector renders it as tabbedPane(...) from the
 * name, a matcher, or nothing.
 */
package unnamed;

import org.fest.swing.core.GenericTypeMatcher;

public class TabbedPaneSelector extends ComponentSelector
{
	public static final long serialVersionUID = 1L;


	public TabbedPaneSelector()
	{
	}


	public TabbedPaneSelector(GenericTypeMatcher matcher)
	{
		super(matcher);
	}


	public TabbedPaneSelector(String name)
	{
		super(name);
	}


	public String typeName()
	{
		return "tabbedPane";
	}
}
