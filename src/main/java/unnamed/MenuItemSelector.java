/*
 * Path step that selects a menu item; ComponentSelector renders it as menuItem(...) from the name,
 * a matcher, or nothing.
 */
package unnamed;

import org.fest.swing.core.GenericTypeMatcher;

public class MenuItemSelector extends ComponentSelector
{
	public static final long serialVersionUID = 1L;


	public MenuItemSelector()
	{
	}


	public MenuItemSelector(GenericTypeMatcher matcher)
	{
		super(matcher);
	}


	public MenuItemSelector(String name)
	{
		super(name);
	}


	public String typeName()
	{
		return "menuItem";
	}
}
