/*
 * Path step that selects a file chooser; ComponentSelector renders it as fileChooser(...) from the
 * name, a matcher, or nothing.
 */
package unnamed;

import org.fest.swing.core.GenericTypeMatcher;

public class FileChooserSelector extends ComponentSelector
{
	public static final long serialVersionUID = 1L;


	public FileChooserSelector()
	{
	}


	public FileChooserSelector(GenericTypeMatcher matcher)
	{
		super(matcher);
	}


	public FileChooserSelector(String name)
	{
		super(name);
	}


	public String typeName()
	{
		return "fileChooser";
	}
}
