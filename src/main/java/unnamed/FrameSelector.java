package unnamed;

import org.fest.swing.core.GenericTypeMatcher;

/**
 * Selects the frame that owns the recorded component.
 */
public class FrameSelector extends ComponentSelector
{
	public static final long serialVersionUID = 1L;


	public FrameSelector()
	{
	}


	public FrameSelector(GenericTypeMatcher matcher)
	{
		super(matcher);
	}


	public FrameSelector(String name)
	{
		super(name);
	}


	/**
	 * Used as the selector's function name in generated script, for example frame("name").
	 */
	public String typeName()
	{
		return "frame";
	}
}
