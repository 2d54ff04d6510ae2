/*
 * Holds a reference to a work schedule as a field value, on top of string field data. Writing
 * stores the schedule name through the inherited string value, then the schedule's internal id.
 * Reading builds a placeholder schedule from that id, which validate4 later binds to a real
 * schedule of a sandbox by resolving it, or by matching its name or id. Parsing picks, among the
 * sandbox's schedules, the one whose name matches the longest part of the input.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.UnresolvableMode;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

public class FieldWorkScheduleData extends FieldStringData
{

	public FieldWorkScheduleData ()
	{
		this((FieldSandbox)null);
	}

	public FieldWorkScheduleData (FieldSandbox s)
	{
		super (s);
		resetState ();
	}

	public FieldWorkScheduleData (FieldSandbox s,
								  WorkSchedule ws)
	{
		super (s);
		schedule = ws;
	}

	public FieldWorkScheduleData (FieldWorkScheduleData
								  source)
	{
		super (source);
		schedule = source.schedule;
	}

	@Override
	public void writeExternal (ObjectOutput out) throws IOException
	{
		out.writeInt (1);				// version
		// The name goes into the inherited string slot so that super.writeExternal writes it ahead
		// of the id; the slot is emptied again once writing ends.
		setValue (toString ());
		super.writeExternal (out);
		writeValue (out);
		setValue ("");
	}

	@Override
	public void writeValue (ObjectOutput out) throws IOException
	{
		// Only the id is written, boxed as a Long, or null when no schedule is set; readValue
		// relies on exactly this shape.
		if (schedule != null)
			out.writeObject (new Long (schedule.getInternalId ()));
		else
			out.writeObject (null);
	}

	@Override
	public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException
	{
		int version = in.readInt ();
		super.readExternal (in);
		readValue (in);
		// Only streams of version 1 or later carry the name in the string slot; older ones leave
		// the placeholder named "UNRESOLVED".
		if (version > 0)
		{
			if (schedule != null)
				schedule.setName (getStringValue ());
			setValue ("");
		}
	}

	@Override
	public void readExtra (ObjectInput in) throws IOException, ClassNotFoundException
	{
		// readExtra expects the name as a String object, followed by the id object.
		setValue ((String)in.readObject ());
		readValue (in);
	}

	@Override
	public void readValue (ObjectInput in) throws IOException, ClassNotFoundException
	{
		Object oid = in.readObject ();
		// A Long becomes a default schedule that carries that id until validate4 rebinds it; any
		// other object, null included, is cast straight to WorkSchedule.
		if (oid instanceof Long)
		{
			schedule = WorkSchedule.createDefault ();
			schedule.setInternalId (((Long)oid).longValue ());
			schedule.setName ("UNRESOLVED");
		}
		else
		{
			schedule = (WorkSchedule)oid;
		}
	}

	@Override
	public int getTypeCode ()
	{
		return 13;
	}

	@Override
	public String getText ()
	{
		return resourceBundle.getString ("work_schedule");
	}

	@Override
	public void resetState ()
	{
		super.resetState ();
		schedule = null;
	}

	public WorkSchedule getSchedule ()
	{
		return schedule;
	}

	@Override
	public boolean parsesFully (String spec, FieldFormat format)
	{
		if (spec.trim ().length () == 0)
		{
			schedule = null;
			return true;
		}
		int len = tryParse (spec, format);
		// A full parse needs a match followed only by whitespace: "Std  " against a schedule named
		// "Std" gives len 3 and a blank rest, so it returns true.
		if (len > 0 && spec.substring (len)
						   .trim ()
						   .length () <= 0)
			return true;
		return false;
	}

	@Override
	public int parse2 (String spec, FieldFormat format)
	{
		if (spec.trim ().length () == 0)
		{
			schedule = null;
			// Blank input counts as consumed in full, whitespace included.
			return spec.length ();
		}
		return tryParse (spec, format);
	}

	@Override
	public int tryParse (String spec, FieldFormat format)
	{
		// The match must be strictly longer to win, so on a tie the first schedule in the list is
		// kept. Without a sandbox, or with no match, it returns 0 and leaves schedule unchanged.
		int max_match = 0;
		if (sandbox != null)
		{
			ExtIterator it = sandbox.getWorkScheduleList ()
									.createIterator ();
			for (it.reset (); it.hasNext (); it.next ())
			{
				WorkSchedule test = (WorkSchedule)it.current ();
				int match = matchKeyword (spec, test.getName ());
				if (match > max_match)
				{
					max_match = match;
					schedule = test;
				}
			}
		}
		return max_match;
	}

	@Override
	public String formatWithDefault ()
	{
		return toString ();
	}

	@Override
	public boolean equals (Object o)
	{
		if (o instanceof FieldData)
		{
			FieldData that = (FieldData)o;
			// Type code 2 values are compared by text against the schedule name.
			if (that.getTypeCode () == 2)
				return format2 ((FieldFormat)null).equals (that.format2 ((FieldFormat)null));
			else
			if (that.getTypeCode () == 13)
				return this.schedule == ((FieldWorkScheduleData)that).schedule;
		}
		return false;
	}

	@Override
	public boolean validate4 (FieldSandbox newContext)
	{
		setSandbox(newContext);
		if (newContext != null && schedule != null)
		{
			if (newContext instanceof com.selsaza.psnext.framework.Sandbox)
			{
				// resolve returning null means the new sandbox has no counterpart, so the list's
				// default schedule is used instead.
				schedule = (WorkSchedule)schedule.resolve ((com.selsaza.psnext.framework.Sandbox)newContext);
				if (schedule != null)
					return true;
				// No such schedule in the new sandbox: fall back to the default one
				schedule = sandbox.getWorkScheduleList ().getDefault ();
			}
			else
			{
				// sandbox here is newContext, set by setSandbox above. The resolve mode decides
				// whether schedules are matched by name or by internal id.
				ExtIterator it = sandbox.getWorkScheduleList ()
										.createIterator ();
				for (it.reset (); it.hasNext (); it.next ())
				{
					WorkSchedule ws = (WorkSchedule)it.current ();
					if (newContext.getResolveMode () == ResolveMode.BY_NAME)
					{
						if (ws.getName ().equals (schedule.getName ()))
						{
							schedule = ws;
							return true;
						}
					}
					else
					if (ws.getInternalId () == schedule.getInternalId ())
					{
						schedule = ws;
						return true;
					}
				}
				// With no match and any mode other than DROP, the old unresolved schedule is kept;
				// the method still returns true.
				if (newContext.getUnresolvableMode () == UnresolvableMode.DROP)
					schedule = sandbox.getWorkScheduleList ().getDefault ();
			}
		}
		return true;
	}

	@Override
	public String getEditText ()
	{
		return toString ();
	}

	@Override
	public String format2 (FieldFormat format)
	{
		// The format is ignored; the text is just the schedule name, or "" when no schedule is
		// set.
		return schedule != null ? schedule.getName () : "";
	}

	@Override
	public Object clone ()
	{
		return new FieldWorkScheduleData (this);
	}

	@Override
	public boolean referencesItem (Object item)
	{
		// The check is by identity, so an equal but distinct schedule object does not count as
		// referenced.
		if (item == schedule)
			return true;
		return false;
	}

	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName ("fieldengine.FieldWorkScheduleData");

	static private final long serialVersionUID = -7179091041547926081L;

	private WorkSchedule schedule;

}
