/*
 * Describes an entry that opens or selects a client tab: its name, icons, tab id and cargo layout
 * item. Helper.getComponent links an item to the instance manager's tabs, reusing an existing tab
 * or adding one.
 */
package com.selsaza.psnext.framework.layout;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.InstanceManager;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.Util;

import java.awt.Component;

import javax.swing.Icon;

public interface LayoutActionItem extends ItemReferencer, SerializableReferenceProvider, InternalIdProvider {

	Icon getIcon();
	
	long getTabId();

	/** The client component the item opens: its tab flag (1 resources ... 128 reports, 256 system). */
	default long getComponentId() {
		return getTabId();
	}
	
	String getName();
	
	String getTypeName();
	
	Icon getSmallIcon();
	
	Icon getSelectedIcon(boolean newTab);
	
	CargoLayoutItem getCargoItem();
	
	public static class Helper {
		
		public static Component getComponent(LayoutActionItem item) {
			
			InstanceManager tabsManager = Util.getApplication().getInstanceManager();
			// Tabs are matched by title, so items with the same name share one tab. When none
			// exists, a Client.DummyComponent built for the item is added under its name, icon and
			// tab id, and is then selected.
			Component tab = tabsManager.getComponentByTitle(item.getName(), false);
			if (tab == null) {
				tab = new Client.DummyComponent(null, item);
				tabsManager.addTab(tab, item.getName(), item.getIcon(), item.getTabId());
			}
			return tabsManager.setSelectedComponent(tab);
		}
	}
}
