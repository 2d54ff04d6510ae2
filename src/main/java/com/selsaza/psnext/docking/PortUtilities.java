/*
 * Static helpers for the docking code. They walk the Swing parent chain to find the nearest
 * vessel, pier or port of a component, move keyboard focus into a cargo, and rebuild a saved
 * layout node from a stream by reading a numeric type tag and handing the rest to that type's
 * read.
 */
package com.selsaza.psnext.docking;

import java.awt.Component;
import java.io.IOException;
import java.io.ObjectInput;

import javax.swing.SwingUtilities;

public class PortUtilities {

	public interface BestFocusableComponentProvider {

		public Component getFocusComponent();

	}

	/**
	 * Return the nearest Vessel ancestor of <code>comp</code>, or null if not found.
	 */
	public static Vessel findVessel(Component comp) {
		if (comp instanceof Vessel) {
			return (Vessel) comp;
		} else {
			// Returns null when no ancestor is a Vessel.
			return (Vessel) SwingUtilities.getAncestorOfClass(Vessel.class, comp);
		}
	}

	public static Pier findPier(Component comp) {
		return (Pier) SwingUtilities.getAncestorOfClass(Pier.class, comp);
	}

	public static Port findPort(Component comp) {
		Port rval = null;
		if (comp instanceof Port) {
			rval = (Port) comp;
		} else {
			// With no Port ancestor, the component may sit in a floating window, so the port is
			// taken from that window; the result is null if neither is found.
			rval = (Port) SwingUtilities.getAncestorOfClass(Port.class, comp);
			if (rval == null) {
				FloatingWindow window = (FloatingWindow) SwingUtilities.getAncestorOfClass(FloatingWindow.class, comp);
				if (window != null) {
					rval = window.getPort();
				}
			}
		}
		return rval;
	}

	public static void requestCargoFocus(Cargo cargo) {
		if (cargo != null) {
			Component comp = cargo.getComponent();
			if (comp != null) {
				// Lets a cargo component hand focus to a chosen inner component.
				if (comp instanceof BestFocusableComponentProvider) {
					comp = ((BestFocusableComponentProvider) comp).getFocusComponent();
				}
				comp.requestFocus();
			}
		}
	}

	public static Serializer readSerializer(Port port, ObjectInput in) throws IOException, ClassNotFoundException {
		// Each record starts with two ints, a version (not read further here) and a type tag. Type
		// 0 or any unknown tag returns null and nothing more is read. For example, tag 2 builds
		// SplitPier.Data, whose read then takes its own fields and, recursively, two more tagged
		// records.
		int _version = in.readInt();
		int type = in.readInt();
		Serializer s = null;
		switch (type) {
		case 0:
			s = null;
			break;
		case 1:
			s = new PanelPier.Data();
			break;
		case 2:
			s = new SplitPier.Data();
			break;
		case 3:
			s = new Vessel.Data();
			break;
		case 4:
			s = new PanelPier.CellConstraint();
			break;
		case 5:
			s = new Vessel.CenterConstraint();
			break;
		case 6:
			s = new Vessel.TabConstraint();
			break;
		case 7:
			s = new SplitPier.SplitConstraint();
			break;
		case 8:
			s = new Maximizer.Data();
			break;
		case 9:
			s = new FloatingWindow.Data();
			break;
		}
		if (s != null) {
			s.read(port, in);
		}
		return s;
	}
}
