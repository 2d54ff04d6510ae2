/*
 * Path step that selects a radio button; ComponentSelector writes it as radioButton(...) from the
 * name, a matcher, or no argument.
 */
package unnamed;

import org.fest.swing.core.GenericTypeMatcher;

public class RadioButtonSelector extends ComponentSelector
{
	public static final long serialVersionUID = 1L;


	public RadioButtonSelector()
	{
	}


	public RadioButtonSelector(GenericTypeMatcher matcher)
	{
		super(matcher);
	}


	public RadioButtonSelector(String name)
	{
		super(name);
	}


	public String typeName()
	{
		return "radioButton";
	}
}
