/*
 * Base for path steps that pick one component, either by a name or by a GenericTypeMatcher, and
 * render it as script text of the form typeName(argument). Subclasses only supply typeName; every
 * other method lives here. Externalization writes a leading int, then the name and the matcher,
 * and readExternal must consume them in that same order. equals and hashCode depend on the
 * concrete class, the matcher and the name, so paths holding these steps compare by value.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.fest.swing.core.GenericTypeMatcher;

public abstract class ComponentSelector implements PathStep
{
	public static final long serialVersionUID = 1L;
	
	public String name;
	
	public GenericTypeMatcher matcher;
	
	public ComponentSelector()
	{
	}


	public ComponentSelector(String name)
	{
		this.name = name;
	}


	public ComponentSelector(GenericTypeMatcher matcher)
	{
		this.matcher = matcher;
	}


	public abstract String typeName();


	public void writeExternal(ObjectOutput out) throws IOException
	{
		// The leading int is read back but its value is ignored; readExternal reads the fields in
		// exactly this order.
		out.writeInt(0);
		out.writeObject(name);
		out.writeObject(matcher);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		in.readInt();
		name = (String) in.readObject();
		matcher = (GenericTypeMatcher) in.readObject();
	}


	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing concrete classes means a button and a label selector with the same name are
		// never equal.
		if (getClass() != obj.getClass())
			return false;
		final ComponentSelector other = (ComponentSelector) obj;
		if (matcher == null)
		{
			if (other.matcher != null)
				return false;
		}
		else if (!matcher.equals(other.matcher))
			return false;
		if (name == null)
		{
			if (other.name != null)
				return false;
		}
		else if (!name.equals(other.name))
			return false;
		return true;
	}


	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((matcher == null) ? 0 : matcher.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}


	public String getName()
	{
		return name;
	}


	public String toSelector()
	{
		// A set name wins over the matcher, so a selector with both renders by name only; a
		// matcher that isn't a ComponentMatcher, or neither field, gives an empty argument list
		// such as button().
		if (name != null)
			return typeName() + "(" + StringLiteralFormatter.format(name) + ")";
		else if (matcher instanceof ComponentMatcher)
			return typeName() + "(" + ((ComponentMatcher) matcher).toScript() + ")";
		return typeName() + "()";
	}


	/**
	 * A selector is written in script as its selector text.
	 */
	public String toScript()
	{
		// The script form of a step is the same text that ComponentPath joins with dots.
		return toSelector();
	}
}
