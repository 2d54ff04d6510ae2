package com.selsaza.psnext.docking;

import com.selsaza.psnext.framework.Sandbox;

import java.awt.Component;
import java.awt.GridLayout;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.JPanel;

/**
 * pier implementation that uses a grid layout.
 */
public class PanelPier extends JPanel implements Pier
{
	/**
	* constructor - creates a PanelPier that manages a single component
	*/
	public PanelPier()
	{
		// A 1 by 1 grid makes the single child fill the whole pier.
		setLayout(new GridLayout(1, 1));
		setFocusable(false);
	}

	/**
	* creates a Constraint to be supplied to the DSL.
	* @param c the Component being added to the DSL via this Pier
	* @return Constraint the Constraint to be used to add the Component to the DSL
	*/
	public Constraint createConstraint(Component c)
	{
		// The constraint always has index 0 whatever the component, so every added component goes
		// to the front.
		return new CellConstraint();
	}

	/**
	* add the cargo to the pier using the specified constraint, which is expected
	* to be exactly the type returned by {@link #createConstraint(Component)}.
	* @param c the Component to add to the DSL
	* @param con the Constraint to be associated with the Component
	*/
	public void addComponent(Component c, Constraint con)
	{
		// con must be a CellConstraint, or this cast throws.
		add(c, ((CellConstraint) con).index);
	}

	/**
	* return the first component in this pier, or null if none is present; this is a
	* convenience method provided to simplify subclasses.
	*/
	public Component getFirstComponent()
	{
		Component content = null;

		if (getComponentCount() > 0)
			content = getComponent(0);

		return content;
	}

	/**
	* Serializable state of a PanelPier.
	*/
	public static class Data implements DockableData
	{
		/**
		* Default constructor - to be used for reading/de-serialization only.
		*/
		public Data()
		{
		}

		/**
		* Explicit constructor.
		*/
		public Data(PanelPier pp)
		{
			Component c = pp.getFirstComponent();
			// The first component must implement DockableData.Creator; only that first child is
			// saved, any others are lost.
			this.content = c != null ? ((DockableData.Creator) c).createData() : null;
		}

		public void writeExternal(ObjectOutput out) throws java.io.IOException
		{
			out.writeInt(0);
			out.writeObject(content);
		}

		public void readExternal(ObjectInput in) throws java.io.IOException, ClassNotFoundException
		{
			in.readInt();
			content = (DockableData) in.readObject();
		}

		public void readFrom(Port port, ObjectInput in) throws java.io.IOException, ClassNotFoundException
		{
			in.readInt();
			content = (DockableData) PortUtilities.readSerializer(port, in);
		}

		public boolean checkSandbox(Sandbox s)
		{
			return content != null ? content.checkSandbox(s) : true;
		}

		public boolean referencesItem(Object item)
		{
			return content != null ? content.referencesItem(item) : false;
		}

		public DockableData.Creator create(Port port) throws Exception
		{
			PanelPier pp = new PanelPier();
			if (content != null)
			{
				Component c = (Component) content.create(port);
				// If the content yields no component, the pier is returned empty instead of
				// failing.
				if (c != null)
					pp.add(c, 0);
			}

			return pp;
		}

		public DockableData content;
		public static final long serialVersionUID = 1L;
	}

	public static class CellConstraint implements Constraint
	{
		public CellConstraint()
		{
		}

		public void readFrom(Port port, ObjectInput in) throws java.io.IOException, ClassNotFoundException
		{
			// The port is not needed, since the constraint holds only an int.
			readExternal(in);
		}

		public void writeExternal(ObjectOutput out) throws java.io.IOException
		{
			// The leading int is a format marker, written and then skipped on read, ahead of the
			// index.
			out.writeInt(0);
			out.writeInt(index);
		}

		public void readExternal(ObjectInput in) throws java.io.IOException, ClassNotFoundException
		{
			in.readInt();
			index = in.readInt();
		}

		public int index = 0; // the index within the panel
		public static final long serialVersionUID = 1L;
	}

	public DockableData createData()
	{
		return new Data(this);
	}

	public static final long serialVersionUID = 1L;
}
