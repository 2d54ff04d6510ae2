package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.layout.CargoLayoutItem;
import com.selsaza.psnext.framework.layout.LayoutItem;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map representing layout maintained by UserOptions.
 * Provides custom serialization.
 */
public class LayoutItemMap extends LinkedHashMap<String, LayoutItem> implements Externalizable {
	public static final long serialVersionUID = -1L;

	// name (or key) of default selected tab (if ever the status was saved)
	private String selectedTab;

	public LayoutItemMap() {
		super();
	}

	/**
	 * The map holds one cargo item per client tab, keyed by tab name. The selected tab is the tab
	 * whose id equals the options' flags, or "" when no tab matches.
	 */
	public LayoutItemMap(Sandbox sb, UserOptions options) {
            selectedTab = "";

            for (Iterator i = Client.tabIterator(); i.hasNext();)
            {
              Client.Tab t = (Client.Tab)i.next();
              if (options.getFlags() == t.id)
                selectedTab = t.title;
              CargoLayoutItem cargo = new CargoLayoutItem(options,  t.id);
              // Tab names are the keys, so a tab with a repeated name replaces the earlier entry.
              // Insertion order follows Client.getTabs().
              put(t.title, cargo);
            }
	}
        
        /**
         * Set the selected tab name
         * @param name 
         */
        public void setSelectedTab(String name)
        {
          selectedTab = name;
        }
        
	/**
	 * @return default selected tab if ever the status was saved, otherwise returns empty string.
	 */
	public String getSelectedTab() {
		return selectedTab;
	}

	/*
	 * Format:
	 * version            = int
	 * tab to be selected = String
	 * items map          = int ( number of items in map )
	 * {
	 *   key    = String
	 *   item   = serialized LayoutItem
	 * }
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// current version
		out.writeInt(0);

		// write tab to be selected
		out.writeObject(selectedTab);

		// write items
		out.writeInt(entrySet().size());
		// Each entry is written as a key followed by its item, after the entry count. readExternal
		// reads them back in exactly this order.
		for (Map.Entry<String, LayoutItem> e : entrySet()) {
			out.writeObject(e.getKey());
			out.writeObject(e.getValue());
		}
	}

	/**
     * IMPORTANT: the following method MUST report errors back by throwing exceptions
     * ( instead of catching them internally )
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version must be consumed to keep the stream aligned, even though its value is not
		// checked.
		int version = in.readInt(); // Must read version even though not used
		selectedTab = (String) in.readObject();

		int length = in.readInt();
		// Any existing entries are discarded, so the map holds exactly the entries that were read.
		// A count of zero or less leaves it empty.
		clear();
		while (length > 0) {
			String itemName = (String) in.readObject();
                        LayoutItem item = (LayoutItem)in.readObject();
			put( itemName, item);
			length--;
		}
    }

	// remove from the layout map items that are not available
	// in the given sandbox
	public boolean removeUnavailableItems( Sandbox sb)
    {
      return filterItems( sb, new HashSet());
    }
  /**
   * Removes entries whose item is not available in the sandbox. Null items are kept. The method
   * always returns true.
   */
  public boolean filterItems( Sandbox sb, HashSet claimedStyles)
  {
    Iterator i = entrySet().iterator();

    while (i.hasNext())
    {
      Map.Entry e = (Map.Entry)i.next();
      LayoutItem li = (LayoutItem)e.getValue();
      if (li != null && ! li.isValid( sb) )
        i.remove();
    }
    return true;
  }
}
