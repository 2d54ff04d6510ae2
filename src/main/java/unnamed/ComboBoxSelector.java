/*
 * Path step that selects a combo box; ComponentSelector writes it as comboBox(...) using the name,
 * a ComponentMatcher, or no argument.
 */
package unnamed;

import org.fest.swing.core.GenericTypeMatcher;

public class ComboBoxSelector extends ComponentSelector
{
	public static final long serialVersionUID = 1L;


	public ComboBoxSelector()
	{
	}


	public ComboBoxSelector(GenericTypeMatcher matcher)
	{
		super(matcher);
	}


	public ComboBoxSelector(String name)
	{
		super(name);
	}


	public String typeName()
	{
		return "comboBox";
	}
}
