package unnamed;

import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * This class implements a data structure that represents a component path selector.
 * It is basically a wrapper for the ArrayList class that holds a list of
 * component selector objects, but provides methods to serialize itself and also to
 * return a string representation.
 */
public class ComponentPath implements Externalizable
{
	public ArrayList steps;
	public ScriptableAction window;
	public DialogTarget dialog;
	
	public ComponentPath()
	{
		this.steps = new ArrayList();
	}
	
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// A leading int format marker is written; readExternal reads it and ignores its value.
		out.writeInt(0);
		out.writeObject(steps);
		out.writeObject(window);
		out.writeObject(dialog);
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		in.readInt();
		steps = (ArrayList) in.readObject();
		window = (ScriptableAction) in.readObject();
		dialog = (DialogTarget) in.readObject();
	}
	
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final ComponentPath other = (ComponentPath) obj;
		if (steps == null)
		{
			if (other.steps != null)
				return false;
		}
		else if (!steps.equals(other.steps))
			return false;
		if (window == null)
		{
			if (other.window != null)
				return false;
		}
		else if (!window.equals(other.window))
			return false;
		if (dialog == null)
		{
			if (other.dialog != null)
				return false;
		}
		else if (!dialog.equals(other.dialog))
			return false;
		return true;
	}

	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((steps == null) ? 0 : steps.hashCode());
		result = prime * result + ((window == null) ? 0 : window.hashCode());
		result = prime * result + ((dialog == null) ? 0 : dialog.hashCode());
		return result;
	}

	public void addStep(PathStep step)
	{
		Verify.isTrue(step != null);
		// The recorded action or check ends the path: it goes to window or dialog, which
		// toString appends after the steps and the script window compares.
		if (step instanceof ScriptableAction)
			setWindow((ScriptableAction) step);
		else if (step instanceof DialogTarget)
			setDialog((DialogTarget) step);
		else
			steps.add(step);
	}
	
	public void setWindow(ScriptableAction window)
	{
		Verify.isTrue(window != null);
		// Setting a window clears the dialog, so at most one of the two is ever set and toString
		// appends a single terminal action.
		this.window = window;
		dialog = null;
	}
	
	public void setDialog(DialogTarget dialog)
	{
		Verify.isTrue(dialog != null);
		window = null;
		this.dialog = dialog;
	}
	
	public String toString()
	{		
		StringBuffer buf = new StringBuffer();
		for(int i=0; i < steps.size(); i++)
		{
			String sel = ((PathStep) steps.get(i)).toSelector();
			// A selector containing {0} wraps the path built so far. Example: steps "a(x)" then
			// "b({0})" produce "b(a(x)).", with the trailing dot removed before substitution.
			if (sel.indexOf("{0}") >= 0 ) {
			    String sbuf = buf.toString();
			    if (sbuf.endsWith(".")) {
			        sbuf = sbuf.substring(0, sbuf.length()-1);
			    }
			    buf = new StringBuffer(MessageFormat.format(sel, sbuf));
			} else {
			    buf.append(sel);
			}
			buf.append('.');
		}
		
		if (window != null)
			buf.append(window.toScript());
		
		if (dialog != null)
			buf.append(dialog.toScript());
		
		// Every path ends with ';', so the result is one complete script statement.
		buf.append(';');
		return buf.toString();
	}
}
