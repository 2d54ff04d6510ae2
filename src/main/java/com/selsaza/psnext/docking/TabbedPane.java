/*
 * A tabbed pane owned by one Port. It registers itself with the help system while attached, and
 * shows a per-tab tooltip taken from the cargo whose title matches the tab under the mouse.
 */
package com.selsaza.psnext.docking;

import com.selsaza.psnext.help.Help;
import com.selsaza.psnext.util.JCustomToolTip;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JTabbedPane;
import javax.swing.JToolTip;

public class TabbedPane extends JTabbedPane {

	public JToolTip toolTip = null;
	/**
	 * True means the pane is not registered with Help. addNotify and removeNotify flip it, so each
	 * attach registers once and each detach unregisters once.
	 */
	public boolean helpRegistered = true;

	public Port port;

	public TabbedPane(Port port) {
		this.port = port;
	}

	@Override
	public void addTab(String title, Component component) {
		super.addTab(title, component);
	}

	@Override
	public void insertTab(String title, Icon icon, Component component, String tip, int index) {
		super.insertTab(title, icon, component, tip, index);
	}

	@Override
	public void remove(Component comp) {
		super.remove(comp);
	}

	@Override
	public void addNotify() {
		super.addNotify();
		if (helpRegistered) {
			Help.getInstance().register(this);
			helpRegistered = false;
		}
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		if (!helpRegistered) {
			Help.getInstance().unregister(this);
			helpRegistered = true;
		}
	}

	@Override
	public JToolTip createToolTip() {
		// One tooltip is created lazily and reused for later requests.
		if (toolTip == null) {
			toolTip = new JCustomToolTip(this, true);
			System.out.println("ExtCheckBox.createToolTip created");
		}
		return toolTip;
	}

	@Override
	public void setName(String name_) {
		super.setName(name_);
	}

	@Override
	public String getToolTipText(MouseEvent event) {
		// Assumes the event source is a TabbedPane. The cargo is found by tab title, so tabs
		// sharing a title get the same tooltip; outside any tab, or for a cargo that is not a
		// DefaultCargo, the result is null.
		int indexAtLocation = ((TabbedPane) event.getSource()).indexAtLocation(event.getX(), event.getY());

		if (indexAtLocation >= 0 && indexAtLocation < getTabCount()) {
			String title = getTitleAt(indexAtLocation);
			Cargo cargo = port.findCargoByTitle(title);
			if (cargo instanceof DefaultCargo) {
				return ((DefaultCargo) cargo).getToolTip();
			}
		}
		return null;
	}
}
