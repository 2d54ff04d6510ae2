/*
 * Keeps a floating dialog's list of owned cargo in step with the port's cargo events, and disposes
 * the dialog once that list empties. Each event is filtered by whether the cargo's component
 * currently lies inside this window, so containment, not the event alone, decides ownership.
 * Closing the window closes its cargo first; the real dispose happens only when no cargo is left.
 * Bounds are tracked separately for restore and for the maximized state. Data captures the pier's
 * state and the bounds, and rebuilds an equivalent window for a port.
 */
package com.selsaza.psnext.docking;

import com.selsaza.psnext.framework.Sandbox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Dialog owned by the frame of a port that keeps track of the cargo placed inside it.
 * Cargo whose component lies within this window is owned by it; once the last owned
 * cargo leaves, the window disposes itself.
 */
public class FloatingWindow extends JDialog implements DockableData.Creator
{
	public FloatingWindow(Port p)
	{
		// The owner is the nearest Frame ancestor of the port, so the dialog stays attached to the
		// application frame that holds the port.
		super((Frame) SwingUtilities.getAncestorOfClass(Frame.class, p));

		port = p;

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		panel = new JPanel(new BorderLayout());
		pier = new PanelPier();
		panel.add(pier, BorderLayout.CENTER);

		cargos = new ArrayList();
		setContentPane(panel);

		// The listener is registered on the whole port, so it receives events for every cargo of
		// that port and must filter them by containment itself.
		port.addCargoEventListener(new MyCargoListener());
	}

	class MyCargoListener implements CargoEventListener
	{
		public void onCargoEvent(CargoEvent e)
		{
			Cargo c = e.getCargo();
			// For type 1 a cargo is only ever added, and only if its component is already inside
			// this window.
			if (e.getType() == 1)
			{
				if (isAncestorOf(c.getComponent()))
					addCargo(c);
			}

			else if (e.getType() == 3)
			{
				// For type 3 a cargo is dropped only once its component is no longer inside this
				// window.
				if (!isAncestorOf(c.getComponent()))
					removeCargo(c);
			}

			else if (e.getType() == 11)
			{
				if (isAncestorOf(c.getComponent()))
					addCargo(c);  // cargo inside this window belongs to it
				else
					removeCargo(c);
			}

			else if (e.getType() == 9)
			{
				// Type 9 resynchronises ownership against every cargo the port currently holds,
				// adding contained ones and dropping the rest.
				ArrayList refs = portOf(FloatingWindow.this).getCargos();

				for (Iterator it = refs.iterator(); it.hasNext();)
				{
					Cargo ref = (Cargo) it.next();
					if (isAncestorOf(ref.getComponent()))
						addCargo(ref);  // cargo inside this window belongs to it
					else
						removeCargo(ref);
				}
			}
		}

		private boolean addCargo(Cargo c)
		{
			// Adding is idempotent: a cargo already in the list is not added twice, and false is
			// returned.
			if (!cargosOf(FloatingWindow.this).contains(c))
			{
				cargosOf(FloatingWindow.this).add(c);
				return true;
			}

			return false;
		}

		private boolean removeCargo(Cargo c)
		{
			// Removing a cargo that is not owned returns false and never disposes; removing the
			// last owned one disposes the window.
			if (cargosOf(FloatingWindow.this).remove(c))
			{
				if (cargosOf(FloatingWindow.this).isEmpty())
					dispose();

				return true;
			}

			return false;
		}
	}

	public DockableData createData()
	{
		return new Data(this);
	}

	/**
	* disposes this window if it holds no cargo; otherwise closes all of its cargo.
	**/
	@Override
	public void dispose()
	{
		// When the list is empty the Swing dispose runs; otherwise each cargo is closed and the
		// window is not disposed here.
		if (cargos.isEmpty())
			super.dispose();
		else
		{
			// If closing a cargo removes it from the list through the listener, going from the end
			// keeps the indices still to be visited valid.
			for (int i = cargos.size() - 1; i >= 0; --i) // walk backwards to account for dynamic array
			{
				Cargo c = (Cargo) cargos.get(i);
				port.closeCargo(c);
			}
		}
	}
	public Port getPort()
	{
		return port;
	}
	public PanelPier getPier()
	{
		return pier;
	}
	public boolean isMaximized()
	{
		// maximizedBounds is null until maximize has run its deferred step, so before that this is
		// always false.
		return maximizedBounds != null && getBounds().equals(maximizedBounds);
	}
	public void maximize()
	{
		setBounds(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
		validate();
		SwingUtilities.invokeLater(new Runnable()  // make sure the maximized position is correct
		{
			public void run()
			{
				// getBounds(rv) fills the existing rectangle when it is non-null and allocates one
				// only on the first call.
				maximizedBounds = getBounds(maximizedBounds);
			}
		});
	}
	public void saveBounds()
	{
		// Must be called before maximize if restoreBounds is later to return the window to its
		// earlier size; without a saved value restoreBounds does nothing.
		restoreBounds = getBounds(restoreBounds);
	}
	public void restoreBounds()
	{
		if (restoreBounds != null)
		{
			setBounds(restoreBounds);
			validate();
		}
	}
	public JPanel getPanel()
	{
		return panel;
	}

	public static PanelPier pierOf(FloatingWindow w)
	{
		return w.pier;
	}
	public static Rectangle setMaximizedBounds(FloatingWindow w, Rectangle r)
	{
		return w.maximizedBounds = r;
	}
	public static Rectangle getMaximizedBounds(FloatingWindow w)
	{
		return w.maximizedBounds;
	}
	public static Port portOf(FloatingWindow w)
	{
		return w.port;
	}
	public static ArrayList cargosOf(FloatingWindow w)
	{
		return w.cargos;
	}

	public static class Data implements DockableData
	{
		public Data()
		{
		}

		public Data(FloatingWindow w)
		{
			// A null pier gives null pierData, which checkSandbox treats as passing and
			// referencesItem as no reference.
			this.pierData = pierOf(w) != null ? (PanelPier.Data) pierOf(w).createData() : null;
			this.bounds = w.getBounds();
		}

		public void writeExternal(ObjectOutput out) throws java.io.IOException
		{
			// Stream layout is an int, then the pier data, then the bounds; both read methods
			// consume them in this same order.
			out.writeInt(0);
			out.writeObject(pierData);
			out.writeObject(bounds);
		}

		public void readExternal(ObjectInput in) throws java.io.IOException, ClassNotFoundException
		{
			in.readInt();
			pierData = (PanelPier.Data) in.readObject();
			bounds = (Rectangle) in.readObject();
		}

		public void readFrom(Port port, ObjectInput in) throws java.io.IOException, ClassNotFoundException
		{
			in.readInt();
			// Only the pier data goes through the port's serializer; the bounds are still read as
			// a plain object.
			pierData = (PanelPier.Data) PortUtilities.readSerializer(port, in);
			bounds = (Rectangle) in.readObject();
		}

		public boolean checkSandbox(Sandbox s)
		{
			return pierData != null ? pierData.checkSandbox(s) : true;
		}

		public boolean referencesItem(Object item)
		{
			if (pierData != null && pierData.referencesItem(item))
				return true;

			return false;
		}

		public DockableData.Creator create(Port port) throws Exception
		{
			FloatingWindow w = new FloatingWindow(port);
			if (pierData != null)
			{
				// The restored pier is added at the centre of the panel and becomes the pier that
				// getPier and pierOf return.
				PanelPier restored = (PanelPier) pierData.create(port);
				w.getPanel().add(restored, BorderLayout.CENTER);
				w.pier = restored;
			}
			w.setBounds(bounds);

			return w;
		}

		public Rectangle bounds;
		public PanelPier.Data pierData;
		public static final long serialVersionUID = 1L;
	}

	private Rectangle restoreBounds;
	private Rectangle maximizedBounds;
	private JPanel panel;
	private PanelPier pier;
	private Port port;
	private ArrayList cargos;
}
