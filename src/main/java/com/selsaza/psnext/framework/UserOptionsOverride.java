/*
 * Provides a fixed set of override fields for user options and acts as its own field list
 * provider, field data provider and provider holder. initialize must run first to add the six
 * fields. applyFields then computes each field's data from the sandbox and stores every non-null
 * result. Each field's storeData writes the value straight into the global user options, the save
 * manager or the sandbox's field list provider, instead of into this object. Serialization adds a
 * leading int ahead of the base class data.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.PermanentFieldDataProvider;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Slot;

import java.awt.Component;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

public class UserOptionsOverride
	extends SampleFieldListProvider
	implements Externalizable, PermanentFieldDataProvider
{
    static public ResourceBundle messages = ExtResourceBundle.loadBundle("framework.UserOptionsOverride");

	public static final long serialVersionUID = -1L;

	/**
	 * A missing field leaves the component untouched. Otherwise the checks are ordered: failing
	 * isOptionFour hides the component, and only a field that passes it but fails isOptionEight is
	 * disabled.
	 */
	public void applyFieldState(Component component, int id)
	{
		// get a Field object
		Field field = FieldSandboxUtilities.getFieldById(this, id);
		if (field == null) return;
		if (!field.isOptionFour())
			component.setVisible(false);
		else if (!field.isOptionEight())
			component.setEnabled(false);
	}

	/*
	 * not undone via the system undo/redo.
	 */
	public boolean isUndoable()
	{
		return false;
	}

	/**
	 * Accepts an id only when every set bit lies within 9. So 0, 1, 8 and 9 pass, and 3 fails
	 * because 3 & 9 is 1.
	 */
	public boolean supportsField(int pFieldId)
	{
		return (pFieldId & 9) == pFieldId;
	}

	/**
	 * write to stream.
	 *
	 * @param  "out1" an ObjectOutput stream as output.
	 * @exception   "IOException" an exception of IO.
	 */
	public void writeExternal(ObjectOutput out1)
	throws IOException
	{
		// The leading int is written before the base data, and readExternal reads and discards
		// exactly one int first. Both sides must keep this order, or the base data is read from
		// the wrong position.
		out1.writeInt(0);
		super.writeExternal(out1);
	}

	/**
	 * read from stream.
	 * @param  "in1" an ObjectInput stream.
	 * @exception   "IOException" an exception of IO.
	 * @exception   "ClassNotFoundException" an exception of ClassNotFound.
	 */
	public void readExternal(ObjectInput in1)
	throws IOException, ClassNotFoundException
	{
		// version number, ignored
		in1.readInt();
		super.readExternal(in1);
	}

	/**
	 * The same value that every override field below passes as its parent id.
	 */
	public int getFieldDataProviderId() {
		return 30;
	}

	public UserDataBlock getUserDataBlock()
	{
		return null;
	}

	public long getInternalId()
	{
		return -1;
	}

	/**
	 * Fields whose computed data is null are skipped. A FieldPutDataException from one field is
	 * swallowed, so the remaining fields are still stored. The options argument is not read here.
	 */
	public void applyFields(FieldSandbox sandbox, UserOptions pUserOptions)
	{

		Field field = null;
		FieldData fd = null;

		ExtIterator fields = getFields();
		for (fields.reset();  fields.hasNext();)
		{
			field = (Field)fields.next();
			fd = field.computeData(sandbox);
			if (fd != null)
				try {
					field.storeData(sandbox,this,fd,null,null);
				}
				catch (FieldPutDataException e) {
				}
		}
	}

	/**
	 * This getter and the two below return this instance, so lookups for the list, the provider
	 * and the holder all resolve to the same object.
	 */
	public FieldListProvider getFieldListProvider( FieldSandbox pSandbox)
	{
		return this;
	}

	public ExtIterator getSummaryIterator()
	{
		return null;
	}



	public FieldDataProviderProvider getFDPHolder(Sandbox pSandbox)
	{
		return this;
	}


	public FieldDataProvider getFieldDataProvider() {
		return this;
	}

	public String toString()
	{
		return messages.getString("UserOptionsOverride");
	}

/**
 * initialize the User Option Override
 *
 * @param  "pSandbox" a Sandbox object.
 */

	public void initialize(Sandbox pSandbox)
	{

		// Adds the six override fields, whose local field ids run from 0 to 5 in the order they
		// are added.
		Field fd = new GlobalUseLocalCacheField(pSandbox);
		addField(fd);

		fd = new GlobalMemoryHintsField(pSandbox);
		addField(fd);

		fd = new GlobalAllowSmallEditsField(pSandbox);
		addField(fd);

		fd = new SavePerformInBackgroundField(pSandbox);
		addField(fd);

		fd = new GenerateProjFormulaCacheField(pSandbox);
		addField(fd);

		fd = new AutosubmitResourceRequestField(pSandbox);
		addField(fd);
	}

	private static class OptionsOverrideField extends DefaultField{

		public static final long serialVersionUID = 1L;

		public OptionsOverrideField() {}

        public OptionsOverrideField( int pParentId, int pLocalFieldId, int pFlags,
						ResourceBundle messages,
                        String pNlsLabel, FieldData pValue, FieldDataOperator pFieldDataOperator)
		{
            super( pParentId, pLocalFieldId, pFlags, messages,
                   pNlsLabel, pValue, pFieldDataOperator);
        }

	/**
	 * Data computed from the sandbox wins. When there is none, a copy of the field's own value is
	 * returned with its state reset, so callers always get a non-null result unless getDataCopy
	 * yields null.
	 */
	public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider sandboxBlock, Slot id )
	{
		FieldData data = this.computeData(sandbox);
		if (data == null)
		{
			data = this.getDataCopy();
			data.resetState();
		}
		return data;
	}
}

//********************************************************************
// D E F I N E   O V E R R I D E    F I E L D S
//********************************************************************
	protected static class GlobalUseLocalCacheField extends OptionsOverrideField
	{

		public static final long serialVersionUID = 1L;

		public GlobalUseLocalCacheField() {}

		public GlobalUseLocalCacheField(Sandbox pSandbox)
		{
			// Passes parent id 30, local id 0 and flag 1, the message key, and a boolean value.
			// The label is then cleared with setLabel(null). The other fields below follow the
			// same pattern with local ids 1 to 5.
			super( 30, 0, 1,
				messages,
				"GlobalUseLocalCacheField", new FieldBooleanData(pSandbox),
				FieldDataOperator.getParentOperator());
			setLabel((String)null);
		}


		public void storeData(FieldSandbox sandbox, FieldDataProvider sandboxBlockX,
									FieldData data, Slot instance, FieldContext context)
				throws FieldPutDataException
		{
			// The boolean goes directly into the client's global options as the snapshot setting.
			Client.getInstance().getUserOptions().getGlobalOptions()
					.setSnapshotEnabled(((FieldBooleanData)data).getValue());
		}
	}

	protected static class GlobalMemoryHintsField extends OptionsOverrideField
	{

		public static final long serialVersionUID = 1L;

		public GlobalMemoryHintsField() {}

		public GlobalMemoryHintsField(Sandbox pSandbox)
		{
			super( 30, 1, 1,
				messages,
				"GlobalMemoryHintsField", new FieldIntegerData(pSandbox),
				FieldDataOperator.getParentOperator());
			setLabel((String)null);
		}


		public void storeData(FieldSandbox sandbox, FieldDataProvider sandboxBlockX,
									FieldData data, Slot instance, FieldContext context)
				throws FieldPutDataException
		{
			// The integer is treated as a count of seconds. For example, 5 turns the timer on with
			// a 5000 ms timeout, while 0 or a negative value turns the timer off, with timeout 0
			// or below.
			int hints = ((FieldIntegerData)data).getIntValue();

			GlobalUserOptions guo = Client.getInstance().getUserOptions().getGlobalOptions();
			guo.setUseTimer(hints > 0);
			guo.setTimeoutMillis(hints *1000);
		}
	}

	protected static class GlobalAllowSmallEditsField extends OptionsOverrideField
	{
		public static final long serialVersionUID = 1L;

		public GlobalAllowSmallEditsField() {}

		public GlobalAllowSmallEditsField(Sandbox pSandbox)
		{
			super( 30, 2, 1,
				messages,
				"GlobalAllowSmallEditsField", new FieldBooleanData(pSandbox),
				FieldDataOperator.getParentOperator());
			setLabel((String)null);
		}


		public void storeData(FieldSandbox sandbox, FieldDataProvider sandboxBlockX,
									FieldData data, Slot instance, FieldContext context)
				throws FieldPutDataException
		{
			// The boolean is written into the global options as the show-aliases setting.
			Client.getInstance().getUserOptions().getGlobalOptions()
					.setShowAliases(((FieldBooleanData)data).getValue());
		}
	}

	protected static class SavePerformInBackgroundField extends OptionsOverrideField
	{

		public static final long serialVersionUID = 1L;

		public SavePerformInBackgroundField() {}

		public SavePerformInBackgroundField(Sandbox pSandbox)
		{
			super( 30, 3, 1,
				messages,
				"SavePerformInBackgroundField", new FieldBooleanData(pSandbox),
				FieldDataOperator.getParentOperator());
			setLabel((String)null);
		}


		public void storeData(FieldSandbox sandbox, FieldDataProvider sandboxBlockX,
									FieldData data, Slot instance, FieldContext context)
				throws FieldPutDataException
		{
			// Unlike the global option fields, this one writes to the client's save manager.
			Client.getClient().getSaveManager()
				.setPerformInBackground(((FieldBooleanData)data).getValue());
		}
	}

	protected static class GenerateProjFormulaCacheField extends OptionsOverrideField
	{

		public static final long serialVersionUID = 1L;

		public GenerateProjFormulaCacheField() {}

		public GenerateProjFormulaCacheField(Sandbox pSandbox)
		{
			super( 30, 4, 1,
				messages,
				"GenerateProjFormulaCacheField", new FieldBooleanData(pSandbox),
				FieldDataOperator.getParentOperator());
			setLabel((String)null);
		}


		/**
		 * Reaches the sandbox's field list provider 2 with argument 1 and casts it to
		 * DefaultFieldListProvider to switch its formula cache.
		 */
		public void storeData(FieldSandbox sandbox, FieldDataProvider sandboxBlockX,
									FieldData data, Slot instance, FieldContext context)
				throws FieldPutDataException
		{
			((DefaultFieldListProvider)sandbox.getFieldListProvider2(1))
				.setFormulaCacheEnabled(((FieldBooleanData)data).getValue());
		}

	}

	protected static class AutosubmitResourceRequestField extends OptionsOverrideField
	{
		public static final long serialVersionUID = 1L;

		public AutosubmitResourceRequestField() {}

		public AutosubmitResourceRequestField(Sandbox pSandbox)
		{
			// Defines no storeData of its own, so storing this field uses the behaviour inherited
			// from DefaultField.
			super( 30, 5, 1,
				messages,
				"AutosubmitResourceRequestField", new FieldBooleanData(pSandbox),
				FieldDataOperator.getParentOperator());
			setLabel((String)null);
		}

	}

}
