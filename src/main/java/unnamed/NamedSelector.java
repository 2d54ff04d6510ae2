package unnamed;

import org.fest.swing.core.GenericTypeMatcher;

/**
 * Selects the dialog that owns the recorded component.
 */
public class NamedSelector extends ComponentSelector
{
	public static final long serialVersionUID = 1L;


	public NamedSelector()
	{
	}


	public NamedSelector(GenericTypeMatcher matcher)
	{
		super(matcher);
	}


	public NamedSelector(String name)
	{
		super(name);
	}


	/**
	 * Used as the selector's function name in generated script, for example dialog("name").
	 */
	public String typeName()
	{
		return "dialog";
	}
}
