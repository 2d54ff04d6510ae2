package com.selsaza.psnext.framework.customize;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LocalizableNamedItem;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.InternalIdProvider;

import java.util.List;

/**
 * The UICommandInfo class contains the data definition for menu items. Specific command classes inherit from this abstract class.
 */
public abstract class UICommandInfo implements NamedItem, ItemReferencer, LocalizableNamedItem, InternalIdProvider
{
	public LocalizableString localizedName;
	public long internalId;
	public String menuName;
	public int menuIndex;

	public UICommandInfo()
	{
		super();
	}

	public UICommandInfo(long id)
	{
		this.internalId = id;
		this.localizedName = new LocalizableString();
		this.menuIndex = 2;
	}

	public UICommandInfo(UICommandInfo info)
	{
		this.internalId = -1;
		this.localizedName = new LocalizableString(info.getLocalizableString());
		this.menuIndex = info.menuIndex;
	}

	public abstract boolean isAvailableIn(long component);

	/**
	 * the getname of the object.
	 */
	public String getName()
	{
		return (this.localizedName != null) ? this.localizedName.getLocalized() : "";
	}

	/**
	 * Set the name of the object.
	 *
	 * @param name
	 *            is the client name of the item.
	 */
	public void setName(String name)
	{
		if (this.localizedName == null) {
			this.localizedName = new LocalizableString();
		}
		this.localizedName.setValue(name);
	}

	public long getInternalId()
	{
		return this.internalId;
	}

	/**
	 * @param l
	 *            the internal Id <b> of this object</b> not the menu item this refers to!
	 */
	public void setInternalId(long l)
	{
		this.internalId = l;
	}

	/**
	 * @return the menu Name associated with this objects menuIndex.
	 * @see #getMenuIndex()
	 */
	public String getMenuName()
	{
		return CustomCommandEditDialog.menuNames[getMenuIndex()];
	}

	public int getMenuIndex()
	{
		return this.menuIndex;
	}

	public void setMenuIndex(int index)
	{
		this.menuIndex = index;
	}

	/**
	 * Indicates if this command should be available for use
	 */
	public boolean isVisible(Sandbox sb)
	{
		return true;
	}

	public Object clone()
	{
		return null;
	}

	/**
	 * For definition refer to the LocalizableNamedItem file
	 */
	public LocalizableString getLocalizableString()
	{
		return this.localizedName;
	}

	public void getLocalizableItems(Object parent, long sourceKey, String sourceLabel, List<LocalizableItem> items)
	{
		items.add(new LocalizableItem(this, sourceKey, sourceLabel + ".Name", this.localizedName));
	}

	/**
	 * Determines if this command references the specified item
	 *
	 * @param item
	 *     the item to check for references to
	 * @return true if this command references the item, false otherwise.
	 */
	public abstract boolean referencesItem(Object item);
}
