package com.selsaza.psnext.mywork;

import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Slot;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

/**
 * Timesheet data provider.
 * 
 * This class is effectively a place holder.  No timesheet data is saved here.
 *
 */

public class Timesheet implements FieldDataProvider, Externalizable {
	public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("mywork.Timesheet");
	/** Reasonable version number qualifies the format of the serialized data. */
	public static final long serialVersionUID = -9165498234566785607L;

	private UserDataBlock userDataBlock;
	
	/**
	 * Default constructor.
	 */
	public Timesheet() {
		super();
	}
	
	/**
	 * Copy constructor.
	 * @param t the timesheet to copy from.
	 */
	public Timesheet(Timesheet t) {
		super();
	}
	
	@Override
	public Object clone() {
		// The copy holds no state, so the result is a fresh empty timesheet.
		return new Timesheet(this);
	}
	
	@Override
	public boolean isUndoable() {
		return false;
	}

	@Override
	public String toString() {
		return resourceBundle.getString("Timesheet");
	}
	
	/**
	 * Implements the java.io.Externalizable interface.
	 */
	@Override
	public void writeExternal(ObjectOutput oo) throws IOException {
	}
	
	/**
	 * Implements the java.io.Externalizable interface.
	 */
	@Override
	public void readExternal(ObjectInput in)
			throws IOException, ClassNotFoundException {
	}

	/**
	 * @see FieldDataProvider#getFieldListProvider(FieldSandbox)
	 * @param sandbox the sandbox.
	 * @return the field list provider for this item.
	 */
	@Override
	public FieldListProvider getFieldListProvider(FieldSandbox sandbox) {
		// The sandbox passed in must be a Sandbox, or this cast throws.
		return ((Sandbox) sandbox).getTimesheetFieldList();
	}

	/**
	 * @see FieldDataProvider#getFieldDataProviderId()
	 * @return the field provider id for this item.
	 */
	@Override
	public int getFieldDataProviderId() {
		return 14;
	}

	/**
	 * @see FieldDataProvider#getInternalId()
	 * @return always -1.
	 */
	@Override
	public long getInternalId() {
		// There is no database identity, so -1 is always returned.
		return -1;
	}

	/**
	 * @return the UserDataBlock
	 */
	@Override
	public UserDataBlock getUserDataBlock() {
		// This field is never assigned in this class, so the result is null unless it is set
		// elsewhere.
		return userDataBlock;
	}

	/**
	 * @see com.selsaza.psnext.fieldengine.FieldDataProvider#getSummaryIterator()
	 */
	@Override
	public ExtIterator getSummaryIterator() {
		return null;
	}

	protected static class StringField extends DefaultField {
		public static final long serialVersionUID = -5017976384567741552L;

		public StringField() {
			super();
		}
		
		public StringField(Sandbox sandbox, int fid, ResourceBundle resourceBundle,
				String name, int sqlType) {
			// 14 matches the provider id returned by getFieldDataProviderId, which ties these
			// fields to this provider.
			super(14, fid,
					129, resourceBundle, name,
					new FieldStringData(sandbox),
					FieldDataOperator.getBlankOperator(),
					new FieldStringData.Format(sqlType));
			setOptionOne(true);
		}
		
		/**
		 * Timesheet field data can't be fetched this way.
		 */
		@Override
		public FieldData fetchData(FieldSandbox sandbox,
				FieldDataProvider provider, Slot slot) {
			// Returning null means no value is read for these fields through this path.
			return null;
		}
		
		@Override
		public boolean isDataAbsent() {
			// Timesheet has no intrinsic values so it is effectively always present.
			return false;
		}
	}

}
