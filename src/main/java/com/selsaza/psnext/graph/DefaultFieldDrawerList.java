package com.selsaza.psnext.graph;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A DefaultFieldDrawerList is a FieldDrawerList that uses a LinkedNodeList to store FieldDrawer
 * objects.
 */
public class DefaultFieldDrawerList extends LinkedNodeList implements FieldDrawerList, Externalizable {
	public static final long serialVersionUID = 1L;

	/**
	 * Constructs a new, empty list.
	 */
	public DefaultFieldDrawerList() {
	}
	
	/**
	 * Constructs a new instance, copying the values of the given instance.
     *
	 * @param list field list
	 */
	public DefaultFieldDrawerList(DefaultFieldDrawerList list) {
		ExtIterator iterator = list.extIterator();
		iterator.reset();
		while (iterator.hasNext()) {
			// Each drawer is cloned, so edits to the copy do not touch the source list's drawers.
			add(((FieldDrawer) iterator.next()).clone());
		}
	}
	
	/**
     * Clones the present instance.
     * @return a clone of this class.
     * @see com.selsaza.psnext.util.Cloner#clone().
     */
	@Override
	public Object clone() {
		return new DefaultFieldDrawerList(this);
	}
	
	/**
	 * Saves the field list to the given output stream.
	 * @param out the stream to write the object too.
	 * @throws IOException
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput).
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		final int version = 0;
		
		out.writeInt(version);

		// The count is written first so readExternal knows how many objects follow.
		out.writeInt(size());
		
		ExtIterator iterator = extIterator();
		iterator.reset();
		while(iterator.hasNext()) {
			out.writeObject((FieldDrawer) iterator.next());
		}
	}

	/**
	 * Loads the field list from the given input stream.
	 * @param in the stream to read data from in order to restore the object.
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// version, not used
		in.readInt();

		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			add((FieldDrawer) in.readObject());
		}
	}

    /**
     * Resolves every drawer's field with the given sandbox, removing drawers that fail to resolve.
     * @param sandbox sandbox object used to resolve the fields.
     * @return always true
     */
	public boolean resolveAll(FieldSandbox sandbox) {
		ExtIterator iterator = extIterator();
		iterator.reset();
		while (iterator.hasNext()) {
			// Removes through the iterator so the walk continues safely past removed drawers.
			if (!((FieldDrawer) iterator.next()).resolve(sandbox))
				iterator.remove();
		}
		return true;
	}
	
    /**
     * Returns true if any drawer of this list uses the given field.
     * @param field Field object used for equality.
     * @return true if this list contains the same field as the passed in field.
     */
	public boolean containsField(Field field) {
		ExtIterator iterator = extIterator();
		iterator.reset();
		while (iterator.hasNext()) {
			if (((FieldDrawer) iterator.next()).usesField(field))
				return true;
		}
		return false;			
	}
}
