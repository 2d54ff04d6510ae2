package com.selsaza.psnext.spreadsheet;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Transferable holding data per flavor, kept in insertion order; adding the same flavor twice
 * keeps both items, but only the first one is ever returned.
 */
public class GridTransferData implements Transferable
{
	static class Item
	{
		public Item(DataFlavor flavor, Object data)
		{
			this.flavor = flavor;
			this.data = data;
		}
		public DataFlavor flavor;
		public Object data;
	}

	/**
	 * List of flavor and data items held by this transfer.
	 */
	private ArrayList items = new ArrayList();

	/**
	 * Adds a flavor of an object to this transfer object.
	 */
	public void addItem(DataFlavor flavor, Object data)
	{
		items.add(new Item(flavor, data));
	}
	
	/**
	 * Returns true if the data flavors list is empty.
	 */
	public boolean isEmpty()
	{
		// True if no data flavor are supported by this transfer.
		return items.size() == 0;
	}

	/**
	 * Returns the list of data flavors.
	 */
	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		DataFlavor[] flavors = new DataFlavor[items.size()];
		for (int i = 0; i < items.size(); ++i)
			flavors[i] = ((Item) items.get(i)).flavor;
		return flavors;
	}

	private Item findItem(DataFlavor flavor)
	{
		for (int i = 0; i < items.size(); ++i)
		{
			Item item = (Item) items.get(i);
			// Flavors are matched with DataFlavor.equals, so the first equal flavor wins.
			if (item.flavor.equals(flavor))
				return item;
		}
		return null;
	}
	
	/**
	 * Returns true if the data flavor is supported by this transfer.
	 */
	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return findItem(flavor) != null;
	}
	
	/**
	 * Returns the data from this transfer given the data flavor.
	 */
	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
	{
		Item item = findItem(flavor);
		if (item != null)
			return item.data;
		
		// Transferable contract: an unsupported flavor throws instead of returning null.
		throw new UnsupportedFlavorException(flavor); 
	}
}
