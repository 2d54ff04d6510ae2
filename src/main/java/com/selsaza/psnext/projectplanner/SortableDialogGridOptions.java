package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SortableDialogGridOptions
	implements Externalizable
{
	public static final long serialVersionUID = 7059347205049488982L;

	private DefaultFieldGridColumnModel columnModel;
	private Field field;
	private boolean enabled;

	public SortableDialogGridOptions()
	{
	}

	public SortableDialogGridOptions(DefaultFieldGridColumnModel columnModel, Field field)
	{
		this.columnModel = columnModel;
		this.field = field;
		this.enabled = true;
	}

	public void writeExternal(ObjectOutput output) throws IOException
	{
		output.writeInt(0);		// version
		output.writeObject(columnModel);
		output.writeObject(field);
		output.writeBoolean(enabled);
	}

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
		input.readInt();		// version
		columnModel = (DefaultFieldGridColumnModel)input.readObject();
		field = (Field)input.readObject();
		enabled = input.readBoolean();
    }

	public DefaultFieldGridColumnModel getColumnModel()
	{
		return columnModel;
	}

	public void setField(Field field)
	{
		this.field = field;
	}

	public Field getField()
	{
		return field;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

    public boolean resolve(FieldSandbox sb)
    {
		// Pruning comes first so that the fallback below picks from columns that survived.
		columnModel.pruneBySandbox(sb);

		// If the field cannot be resolved, the first remaining column is used; the field stays
		// null when no columns remain.
		if (field != null)
			field = (Field)field.resolveSelf(sb);

		if (field == null)
		{
			if (columnModel.getFieldCount() > 0)
				field = columnModel.getField(0);
		}

		// Always returns true.
		return true;
    }

	/**
	 * Find and replace the given field id with another field anywhere that it is
	 * referenced in this options object.
	 *
	 * @param fieldId The field id that should be replaced.
	 * @param replacement The field to replace it with.
	 */

	public void replaceField(int fieldId, Field replacement)
	{
		// replace in the column model

		columnModel.setFieldById(fieldId, replacement);

		// replace in the field indicator

		if ((field != null) && (field.getFieldId() == fieldId))
			field = replacement;
	}
}
