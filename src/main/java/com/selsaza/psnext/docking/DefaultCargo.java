package com.selsaza.psnext.docking;

import com.selsaza.psnext.framework.CargoProvider;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.reports.ReportFormsPane;
import com.selsaza.psnext.setup.TemplateSetup;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

import javax.swing.JLabel;

/**
 * Technique for specifying a simple cargo.
 *
 */
public class DefaultCargo implements Cargo {
	private Object object;
	private String name;
	private Component component;
	private boolean cloaked;
	private boolean movable;
	private boolean sticky;
	private boolean decorated;
	private PropertyChangeSupport propertySupport;
	private HelpEditInfo helpInfo = null; // always effective when non null

	/**
	 * Creates a new cargo that wraps the specified component and decorates it
	 * with the specified name.
	 */
	public DefaultCargo(Object object, String name, Component component) {
		this.object = object;
		this.name = name;

		this.component = component;
		cloaked = false;
		movable = true;
		sticky = false;

		decorated = true;
		propertySupport = new PropertyChangeSupport(this);
	}

	/**
	 * Creates a new Cargo for a Component whose name is from a properties resourcebundle.
	 * this helps in internationalizing display of cargo name.
	 *
	 * @param object  Usually the Component.
	 * @param msgs    The Resourcebundle where the name of the panel can be found.
	 * @param resName The resource name of the panel's name.
	 * @param comp    The component that #is# the cargo.
	 */
	public DefaultCargo(Object object, ResourceBundle msgs, String resName, Component comp) {
		// The bundle lookup happens before helpInfo is set, so a missing key throws
		// MissingResourceException from ResourceBundle.getString and no cargo is built.
		this(object, msgs.getString(resName), comp);
		helpInfo = new HelpEditInfo(msgs, resName);
	}

	/**
	 * Creates a new Cargo for a Component whose name is from a properties resourcebundle.
	 * this helps in internationalizing display of cargo name, along with its associated tooltip text.
	 *
	 * @param object             Usually the Component or the Component's ID.
	 * @param msgs               The ResourceBundle where the name of the panel can be found.
	 * @param resName            The resource name of the panel's name.
	 * @param tooltipResName     The name of the tooltip text in the resource bundle.
	 * @param component          The component that #is# the cargo.
	 */
	public DefaultCargo(Object object, ResourceBundle msgs, String resName,
			String tooltipResName, Component component) {
		this(object, msgs.getString(resName), component);
		helpInfo = new HelpEditInfo(msgs, resName, tooltipResName);
	}


	/**
	 * Binds the specified property listener to this Cargo.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertySupport.addPropertyChangeListener(listener);
	}

	/**
	 * Removes the specified property listener.
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertySupport.removePropertyChangeListener(listener);
	}

	/**
	 * Sets the component wrapped by the Cargo.
	 */
	public void setComponent(Component component) {
		this.component = component;
	}

	/**
	 * Returns the component wrapped by the Cargo.
	 */
	public Component getComponent() {
		return component;
	}

	/**
	 * Returns the associated object.
	 */
	public Object getObject() {
		return object;
	}

	/**
	 * Sets the name of this Cargo.
	 */
	public void setName(String name) {
		// Fires a "name" change only when the new name differs from the current one.
		if (!this.name.equals(name)) {
			String oldName = this.name;
			this.name = name;
			propertySupport.firePropertyChange("name", oldName, this.name);
		}
	}

	/**
	 * Returns the name of this Cargo.
	 */
	public String getName() {
		// When help data is present, its text is copied into name on every call, so it takes
		// precedence over any name given to setName, and no change event is fired for it.
		if (helpInfo != null) {
			name = helpInfo.getHelpText();
		}
		return name;
	}

	/**
	 * Sets whether this cargo is hidden.
	 */
	public void setCloaked(boolean cloaked) {
		if (this.cloaked != cloaked) {
			this.cloaked = cloaked;
			// The guard ensures the value flipped, so the old value is the negation of the new
			// one.
			propertySupport.firePropertyChange("cloak", !this.cloaked, this.cloaked);
		}
	}

	/**
	 * Indicates whether this cargo is hidden.
	 */
	public boolean isCloaked() {
		return cloaked;
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.docking.Cargo#isMovable()
	 */
	public boolean isMovable() {
		return movable;
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.docking.Cargo#isSticky()
	 */
	public boolean isSticky() {
		return sticky;
	}

	/** Nests a port in this cargo: the port is the cargo's component. */
	public void setPort(Port port) {
		setComponent(port);
	}

	/** A closable cargo is one that is not sticky. */
	public void setClosable(boolean closable) {
		sticky = !closable;
	}

	/**
	 * Sets whether decorations should be rendered around its component when it is docked on a {@link Vessel}
	 */
	public void setDecorated(boolean decorated) {
		if (this.decorated != decorated) {
			this.decorated = decorated;
			propertySupport.firePropertyChange("decorated", !this.decorated, this.decorated);
		}
	}

	/**
	 * Indicates whether decorations should be rendered around its component when it is docked on a {@link Vessel}
	 */
	public boolean isDecorated() {
		return decorated;
	}

	/**
	 * Retrieves help data, if any.
	 */
	public HelpEditInfo getHelpEditInfo() {
		return helpInfo;
	}


	/**
	 * Returns the tooltip text from the help data, if any.
	 */
	public String getToolTip() {
		return getToolTipText();
	}

	public void setTitle(String title) {
		setName(title);
	}

	public String getToolTipText() {
		if (helpInfo != null) {
			return helpInfo.getToolTipText();
		}
		return null;
	}


	/**
	 * Prints the cargo object, name and component class.
	 */
	public String toString() {
		return object + " " + name + " " + component.getClass().toString();
	}

	/**
	 * Report form panes are saved by their report reference and iterator id so the form can be
	 * rebuilt; every other component is saved by its associated object as a view key.
	 */
	public Data getData() {
		if (component instanceof ReportFormsPane) {
			ReportFormsPane pane = (ReportFormsPane)component;
			return new CargoFormData(pane.getReport(), pane.getIteratorId());
		} else {
			return new CargoViewData(getObject());
		}
	}

	/**
	 * A serializable data for a {@link Cargo} of a report form.
	 *
	 */
	public static class CargoFormData implements Data, Externalizable {
		public static final long serialVersionUID = 1L;

		/**
		 * Set by resolve and read by createCargo, which falls back to the global sandbox when
		 * resolve was never called.
		 */
		public Sandbox sandbox;
		private MasterReport report;
		private long formId;

		/**
		 * Creates an EMPTY cargo form data, useful for readExternal
		 */
		public CargoFormData() {
		}

		/**
		 * Creates the data for a specified report and form id.
		 */
		public CargoFormData(MasterReport report, long formId) {
			this.report = report;
			this.formId = formId;
		}

		/**
		 * Only BY_NAME mode re-resolves the report. A failed lookup keeps the old reference when
		 * the sandbox keeps unresolved items, and otherwise sets report to null. Always reports
		 * success.
		 */
		public boolean resolve(Sandbox sandbox) {
			this.sandbox = sandbox;

			if (report != null)
				if (sandbox.getResolveMode() == ResolveMode.BY_NAME) {
					MasterReport mr = (MasterReport)report.resolve(sandbox);
					if (mr != null || !sandbox.keepUnresolved) {
						report = mr;
					}
				}

			return true;
		}

		/**
		 * Indicates whether, this cargo references an item
		 */
		public boolean referencesItem(Object item) {
			// Matches only template master reports with the same internal id and the same name.
			if (item instanceof TemplateSetup.TemplateMasterReport) {
				TemplateSetup.TemplateMasterReport mItem = (TemplateSetup.TemplateMasterReport)item;
				if (report != null
						&& report.getInternalId() == mItem.getInternalId()
						&& report.getName().equals(mItem.getName())) {
					return true;
				} else {
					return false;
				}
			} else {
				// no support for items
				return false;
			}
		}

		/**
		 * A null report, whether never read or cleared by resolve, yields the unresolved
		 * placeholder keyed "UNRESOLVEDKEY".
		 */
		public Cargo createCargo(Port port) {
			// if couldn't resolve => uglyUnresolvedCargo
			if (sandbox == null) {
				sandbox = Util.getSandbox();
			}
			if (report instanceof TemplateSetup.TemplateMasterReportSRP) {
				report = (MasterReport)report.resolve(sandbox);
			}

			// create the cargo now
			if (report != null) {
				Component comp;
				// Only a TemplateMasterReport can build a real form pane; any other report type
				// gets an explanatory label instead.
				if (report instanceof TemplateSetup.TemplateMasterReport) {
					comp = ((TemplateSetup.TemplateMasterReport)report).createCargoPane(sandbox, formId);
				} else {
					comp = new JLabel("Failed to create cargo for " + report);
				}
				return new DefaultCargo(new Long(report.getId()), report.toString(), comp);
			} else {
				return new DefaultCargo("UNRESOLVEDKEY", "UNRESOLVED CARGO", new UnresolvedCargoPanel());
			}
		}

		/* (non-Javadoc)
		 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			// Stream layout is int version 0, then the report reference or null, then the form id;
			// readExternal must read the same fields in the same order.
			out.writeInt(0); // writeVersion
			out.writeObject((report != null) ? report.getSerializableReference() : null);
			out.writeLong(formId);
		}

		/* (non-Javadoc)
		 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
		 */
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			// The version is read and ignored, because only version 0 exists.
			in.readInt(); // readVersion
			Object reportRef = in.readObject();
			// The object read back is the reference written by writeExternal; it is resolved later
			// through resolve or createCargo.
			report = (MasterReport)reportRef;
			formId = in.readLong();
		}
	}

	/**
	 * A serializable data for a {@link Cargo} of {@link DefaultCargo}
	 *
	 */
	public static class CargoViewData implements Data, Externalizable {
		public static final long serialVersionUID = 1L;

		private Object viewKey;

		/**
		 * Creates EMPTY cargo view data
		 */
		public CargoViewData() {
		}

		/**
		 * Creates the cargo view data for a specified view key
		 */
		public CargoViewData(Object key) {
			this.viewKey = key;
		}

		public boolean resolve(Sandbox sandbox) {
			return true;
		}

		public boolean referencesItem(Object item) {
			return false;
		}

		/**
		 * Asks a provider port for the cargo registered under viewKey; any other port, or no
		 * provider, gives a label cargo with an empty name.
		 */
		public Cargo createCargo(Port port) {
			if (port instanceof CargoProviderPort) {
				CargoProvider pro = ((CargoProviderPort)port).findProvider(viewKey);
				if (pro != null) {
					return pro.getCargo();
				}
			}

			return new DefaultCargo(viewKey, "", new JLabel("Cannot create cargo:" + viewKey));
		}

		/* (non-Javadoc)
				* @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
				*/
		public void writeExternal(ObjectOutput out) throws IOException {
			// Stream layout is int version 0, then the key; readExternal mirrors this order.
			out.writeInt(0);
			out.writeObject(viewKey);
		}

		/* (non-Javadoc)
				* @see java.io.Externalizable#readExternal(java.io.ObjectInput)
				*/
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			viewKey = in.readObject();
		}
	}

	/**
	 * A default data where as a 'view key' is an serializable object
	 */
	public static class CargoSerializableObjectData implements Data, Externalizable {
		public static final long serialVersionUID = 1L;

		public Object value;

		public CargoSerializableObjectData() {
		}

		public CargoSerializableObjectData(Object value) {
			this.value = value;
		}

		/* (non-Javadoc)
						 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
						 */

		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(0); //writeVersion
			out.writeObject(value);
		}

		/* (non-Javadoc)
				 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
				 */
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt(); // readVersion
			value = in.readObject();

			// Map the former portfolio view keys to the views that replace them.
			if (value instanceof String) {
				// For example, a stored "PORTFOLIOGANTT_VIEW" key is read back as
				// "TASKGANTT_VIEW".
				if (value.equals("PORTFOLIOGANTT_VIEW")) {
					value = "TASKGANTT_VIEW";
				} else if (value.equals("PORTFOLIOPROJLIST_VIEW")) {
					value = "PROJLIST_VIEW";
				}
			}
		}


		/* (non-Javadoc)
				 * @see com.selsaza.psnext.docking.Cargo.Data#referencesItem(java.lang.Object)
				 */
		public boolean referencesItem(Object item) {
			// no support for items
			return false;
		}

		/* (non-Javadoc)
				 * @see com.selsaza.psnext.docking.Cargo.Data#resolve(com.selsaza.psnext.framework.Sandbox)
				 */
		public boolean resolve(Sandbox sandbox) {

			// Most of the state is embedded into the CargoFormIdentity itself. When resolving
			// the Identity, the target id must be resolved too.

			if (value instanceof CargoProviderPort.CargoFormIdentity) {
				CargoProviderPort.CargoFormIdentity identity = (CargoProviderPort.CargoFormIdentity)value;
				TemplateSetup.TemplateMasterReport fdeh = null;

				// Re-targets only in BY_NAME mode. It tries the lookup with false first and then
				// with true. The identity is changed in place, so createCargo sees the new target
				// id.
				if (sandbox.getResolveMode() == ResolveMode.BY_NAME) {
					fdeh = sandbox.findTemplateMasterReport(identity.name, identity.formId, false);
					if (fdeh == null) {
						fdeh = sandbox.findTemplateMasterReport(identity.name, identity.formId, true);
					}
					if (fdeh != null) {
						identity.target = fdeh.getInternalId();
					}
				}

			}

			return true;
		}

		/* (non-Javadoc)
				 * @see com.selsaza.psnext.docking.Cargo.Data#createCargo(com.selsaza.psnext.docking.Port)
				 */
		public Cargo createCargo(Port port) {
			if (port instanceof CargoProviderPort) {
				CargoProviderPort pro = (CargoProviderPort)port;
				CargoProvider provider = null;

				if (value instanceof CargoProviderPort.CargoFormIdentity) {
					CargoProviderPort.CargoFormIdentity identity = (CargoProviderPort.CargoFormIdentity)value;

					// Lookup by target id comes first, with name and form id as the fallback.
					provider = pro.findProvider(identity.target);
					if (provider == null) {
						provider = pro.findProviderByTitle(identity.name, identity.formId);
					}

				} else {
					provider = pro.findProvider(value);
					if (provider == null) {
						// Plain keys have no form id, so -1 is passed with the key's string form
						// as the title.
						provider = pro.findProviderByTitle(value.toString(), -1);
					}
				}

				if (provider != null) {
					return provider.getCargo();
				}
			}

			// Reached for ports that are not provider ports and when no provider matches.
			return new DefaultCargo("UNRESOLVEDKEY", "UNRESOLVED CARGO", new UnresolvedCargoPanel());
		}
	}
}
