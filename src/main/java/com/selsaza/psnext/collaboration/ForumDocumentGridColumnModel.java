package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.spreadsheet.DefaultFieldColumn;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldColumn;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Column model for the forum document grid; every field becomes a plain DefaultFieldColumn, and
 * the stream form is a leading 0 int followed by the superclass data.
 */
public class ForumDocumentGridColumnModel extends DefaultFieldGridColumnModel implements Externalizable {
	public static final long serialVersionUID = 1L;

	public ForumDocumentGridColumnModel() {
		super();
	}

	public ForumDocumentGridColumnModel(ForumDocumentGridColumnModel other) {
		super(other);
	}

	/**
	 * Returns a new model built through the copy constructor, not the result of Object.clone.
	 */
	public Object clone() {
		return new ForumDocumentGridColumnModel(this);
	}

	@Override
	public FieldColumn createColumn(Field field) {
		return new DefaultFieldColumn(field);
	}

	// [EXTERNALIZABLE]
	/**Writes the object contents to an output stream.  This writes one integer
	 * to the stream:
	 * <ol>
	 *    <li>An int, whose value is the fixed value of 0</li>
	 * </ol>
	 * It then writes using the super class.
	 * @param out The stream being written to
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(0);
		super.writeExternal(out);
	}

	/**Reads the object contents.  This reads the int written by writeExternal,
	 * then reads using the super class.
	 * @param in The stream being read.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The leading int is consumed and ignored, but it must still be read to keep the stream
		// aligned for the superclass.
		in.readInt();
		super.readExternal(in);
	}

}
