package com.selsaza.psnext.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of tool bar item keys that can be externalized.
 */
public class ToolBarPreference extends LinkedNodeList implements Externalizable {
	public static final long serialVersionUID = 1L;

	/** Default constructor. */
	public ToolBarPreference() {
		super();
	}
	
	public ToolBarPreference(List initList) {
		for (Iterator i = initList.iterator(); i.hasNext();)
			add(i.next());
	}
	/**
	 * Copy constructor.
	 */
	public ToolBarPreference(ToolBarPreference objIdList) {
		super(objIdList);
	}

	public Object clone() {
		return new ToolBarPreference(this);
	}

	/**
	 * Stream format: an int version (0), an int count, then each id via writeObject. readExternal
	 * reads in the same order.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// version 0
		out.writeInt(0);
		
		// write the size first, then the ids
		int size = size();
		out.writeInt(size);
		
		ExtIterator i = extIterator();
		i.reset();
		while (i.hasNext()) {
			out.writeObject(i.next());
		}
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// version
		in.readInt();
		
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			Object id = in.readObject();
			
			// add all IDs to the list
			add(id);
		}
	}

	public void addIndices(Integer[] initList) {
		for (int i = 0 ; i < initList.length; i++)
			add(initList[i]);
	}

	/** The bar holds exactly these action ids, in this order. */
	public void setActionIds(Integer[] ids) {
		clear();
		addIndices(ids);
	}

	public void setItems(Integer[] ids) {
		setActionIds(ids);
	}
}
