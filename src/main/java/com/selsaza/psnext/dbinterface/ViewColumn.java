package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.fieldengine.BasicPickList;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DefaultValueProvider;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.fieldengine.UserField;
import com.selsaza.psnext.fieldengine.ViewField;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.FieldUpdater;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.Slot;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;

/**
 * This is an extended field.  It is used to extend the column 
 * definitions of fields to include "Type, PickListID and Enabled".
 * It can either be representing a field from the database or a field from
 * the PSNE2 engine.
 * 
 */
public class ViewColumn extends DefaultField implements java.io.Externalizable, Cloneable
{
   public static final long   serialVersionUID            = 5672483278859694162L;

   public Field          sourceField;
	public Slot     slot;
	public boolean       enabled;
	public UserField.EnumeratedValuesHelper valuesHelper;
	public String        description;
	private   String        displayName;

	/** This is an empty ctor so we can do serialization compatibility. */
	public ViewColumn() { }

	/** This is used to construct columns that represent PSNEng fields. */
	public ViewColumn(int fieldId, int providerId, String name, FieldData data, String fmlQuery, String colName, int potentialPickList) {
		super(fieldId, providerId, 0x1000008 | potentialPickList, null, name, data, FieldDataOperator.getParentOperator());
		this.setColDef(new ColDef(colName, data.getSqlType(), fmlQuery, 32));
		this.initValuesHelper();
	}

	/** This is use to compensate for the case in which a Union query's Column has no underlying associations. */
	public ViewColumn(int fieldId, int providerId, String defaultText, String fmlQuery, String colName) {
		this(fieldId, providerId, defaultText, new FieldStringData(), fmlQuery, colName, 0);
	}

	/** This is used to construct columns that represent PSNEng fields. */
	public ViewColumn(int fieldId, int providerId, FieldData data, String name) {
		super(fieldId, providerId, 16777224, null, name, data, FieldDataOperator.getParentOperator());
		this.initValuesHelper();
	}

	/** This is used to construct columns that represent DB fields. */
	public ViewColumn(Field sourceField, int fieldId, int providerId, String name, ColDef colDef) {
		super(fieldId, providerId, 16777224, null, name, sourceField.getDataCopy(), dataOperatorOf(sourceField));
		this.sourceField = sourceField;
		if (colDef != null) {
			this.setColDef(colDef);
		}
		this.initValuesHelper();
	}

	/** This is used to construct columns that represent DB fields with out associations. */
	public ViewColumn(ColDef colDef) {
		this.sourceField = null;
		this.setColDef(colDef);
	}

	/** Overridden to handle, potentially, a Column colDef directly. */
	@Override
	public String getLabel() {
		// An explicit display name wins; provider ids below -1 or field ids of 100000000 and up
		// return the local name even when it is null, never the superclass one.
		if (this.displayName != null || 
		    this.getProviderId() < -1 ||
		    this.getFieldId() >= 100000000) 
		{ 
			return this.displayName;
		} else {
			return super.getLabel();
		}
	}
	
	/**  Overridden to handle, potentially, a Column colDef directly. */
	@Override
	public void setName(String name) {
		this.displayName = name;
	}

	/** Internal method to get the datatype of a fields node. */
	public static FieldDataOperator dataOperatorOf(Field field) {
		// Operators of type 2 or lower, or a missing one, are replaced by the parent operator, so
		// only richer operator types carry over to the column.
		if (field == null || field.getOperator() == null || field.getOperator().getOperatorType() <= 2) {
			return FieldDataOperator.getParentOperator();
		} else {
			return field.getOperator();
		}
	}

	/**
	 * Not supported for view columns; always throws.
	 */
	@Override
	public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider provider, Slot slot) {
		throw new RuntimeException("Shouldn't be calling getData from ViewColumn");
	}

	/** This is used to "instantiate" a compiled column. */
	public ViewColumn(FieldDataProviderView.Column col, int defaultTextIndex) {
		this.sourceField = col.field;
		this.colDef = new ColDef(col.colDef);
		this.colDef.setMappable();
		this.slot = col.slot;
	}

	/** This is used to "clone" a ViewColumn. */
	public ViewColumn(ViewColumn source) {
		super(source);
		if (source.slot != null) {
			this.slot = new Slot(source.slot);
		}
		// A negative field id marks a detached copy, so it is cloned to keep the two columns
		// independent; framework fields are shared by reference.
		if (source.sourceField != null && source.sourceField.getFieldId() < 0) {
			// If the field has an illegal fieldId, it means the sourceField was NOT really a 
			// field but, rather, a field copy that is not available in the framework.
			this.sourceField = (Field) source.sourceField.clone();
		} else {
			this.sourceField = source.sourceField;
		}
		if (this.colDef != null) {
		   this.colDef = new ColDef(this.colDef);
		}
		this.enabled     = source.enabled;
		// Rebuilt from this column's own flags rather than copied, so the clone never shares a
		// helper bound to the source column.
		this.initValuesHelper();
		this.displayName = source.displayName;
	}
	
	/**
	 * @return the source field, may be null
	 */
	public Field getField() { return this.sourceField; }

	/** Clears the source field of this column. */
	public void clearField() { this.sourceField = null; }

	/** Get this columns description. May be null. */
	@Override
	public String getDescription() { return this.description;}

	/** Set the descriptive text for this column. May be null. */
	@Override
	public void setDescription(String desc) { this.description = desc; }

	/** Get this columns colDef. */
	public ColDef getColDef() { return this.colDef; }

	/** Is the column enabled and active. */
	public boolean isEnabled2() { return this.enabled; }

	/**
	 * @param enabled
	 */
	public void setEnabled(boolean enabled) { this.enabled = enabled; }

	/** Getter method. */
	public Slot getSlot() { return this.slot; }
	
	public transient int accessState = -1; 
	
	/** 
	 * Similar to the ViewDefinition method.  Utilized for ViewDefinitions that contain a
	 * Derived Field with a PickList. The PickList information can potentially be out of 
	 * sync if the underlying Field associations have been refined to a single field. 
	 */
	public boolean isVisibleTo(Sandbox sandbox) {
		if (this.hasPickList()) {
			// The result is cached in a transient field: it is computed once per instance and
			// recomputed after deserialization (-1 means unknown).
			if (this.accessState == -1) {
				ViewDefinition viewdef = sandbox.getViewDefinition(this.getProviderId());
				if(viewdef == null|| !viewdef.isComplete()){
				   this.accessState = 0;
				}
				else{
				   this.accessState = 1;
				}
			}
			return this.accessState == 1;
		}
		
		return true;
	}

	/**
	 * Is this column a special pick list column.
	 * @return
	 */
	public boolean hasPickList() {
		return (this.getColDef() != null && this.getColDef().getDataType() == 2004);
	}

	/**
	 * Writes this column using file format version -105.
	 */
	@Override
	public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
		// Bump to a lower number when adding data, and add a matching "version <" check in
		// readExternal so older streams still load.
		output.writeLong(-105L);
		super.writeExternal(output);
		output.writeObject(this.slot);
		output.writeObject(this.sourceField);
		output.writeBoolean(this.enabled);
		if(this.getDataType() == 2){
		   output.writeObject(this.valuesHelper != null ? this.valuesHelper.getPickList() : null);
		}
		output.writeObject(this.description);
		// The stamp writes nothing to the stream.
		this.writeStamp(output, '$');
		output.writeObject(this.displayName);
	}

	/**
	 * Reads this column. A non-negative version is the field id of the oldest format,
	 * -100 holds a serialized ViewField, lower versions add more data.
	 */
	@Override
	public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
		// The first long is either a field id (non-negative, oldest format) or a negative format
		// version; each lower version adds data in the order writeExternal writes it, so any
		// change to that order needs a new, lower version number here.
		long version = input.readLong();

		if (version >= 0) {
			int id = (int) version;
			ColDef def = new ColDef("");

			def.readStream(input);

			Slot slot = (Slot) input.readObject();
			Field field = (Field) input.readObject();

			this.slot = slot;
			this.sourceField = field;
			this.setColDef(def);
			this.setFieldId(id);
			this.setDefaultText(field.getBaseName());
		} else if (version == -100L) {
			ViewField vf = null;
			this.slot = (Slot) input.readObject();
			vf = (ViewField) input.readObject();
			this.setFieldData(vf.getFieldData());
			this.setOperator(dataOperatorOf(vf));
			this.setDefaultText(vf.getBaseName());
			this.setColDef(vf.getColDef());
			this.setFieldId(vf.getFieldId());
			this.sourceField = vf.getField();
		} else {
			super.readExternal(input);
			this.slot = (Slot) input.readObject();
			this.sourceField = (Field) input.readObject();
			if (version < -101L) {
				this.enabled = input.readBoolean();
			} else {
				this.enabled = false;
			}
		}
		// Must match writeExternal, which writes the pick list only when the pick type is 2;
		// reading it for any other type would shift every later object in the stream.
		if (this.getDataType() == 2) {
			this.initValuesHelper();
			if (version < -102L) {
				this.valuesHelper.setPickList((BasicPickList) input.readObject());
			}
		}
		if (version < -103L) {
			this.description = (String) input.readObject();
		}
		// Versions -104 and earlier carry no display name, so it stays null and getLabel
		// falls back to the superclass unless the provider or field id rule applies.
		if (version < -104L) {
			this.displayName = (String) input.readObject();
		}
	}

	/** Resets and recreates the pick list helper from the current flags. */
	public void initValuesHelper()
   {
	   this.valuesHelper = null;
	   this.createValuesHelper(this.getFieldData(), this.getFlags() & 0x98004b00);
   }

	/** Creates the pick list helper matching the given pick list flags. */
	public void createValuesHelper(FieldData fd, int flags)
   {
	   if (this.getDataType() == 2) 
      {
		   // Rebuilds only when there is no helper yet or the masked pick flags differ; otherwise
		   // the existing helper and its pick list are kept.
		   if (this.valuesHelper == null || (this.getFlags() & 0x98004b00) != flags)
         {
		      // Clears the pick flag bits before adding the new ones so that only one helper kind
		      // is flagged at a time.
		      this.clearFlags(-1744811264);
	         if(flags != 0) 
            {
		         this.addParseFlags(flags);
	         }
		      // Exact match: a flag combination such as 512 | 2048 falls through to the plain pick
		      // list helper.
		      if (flags == 512) 
            {
	            this.valuesHelper = new ViewField.UserListValuesHelper(this);
	         }
            else if (flags == 2048) 
            {
			         this.valuesHelper = new ViewField.ResListValuesHelper(this);
            }
            else if (flags == 16384) 
            {
               this.valuesHelper = new ViewField.HierarchicalCategoriesValuesHelper(this, 7);
            }
            else
            {
               this.valuesHelper = new UserField.PickListHelper(this);
            }
	      }
	   } else {
	      this.valuesHelper = null;
	   }
   }
	
	/**
	 * Normalizes the slot based on its start and end, then resolves as a field.
	 */
	@Override
	public Object resolveSelf(FieldSandbox sandbox) {
		
		if (this.slot != null) {
			// A start of -1 means no slot; an end of -1 becomes a one-point slot at the start, and
			// a reversed range drops the slot entirely.
			if (this.slot.getStart() == -1) {
				 // If your start is null, I must have a null slot, too 
				this.slot = null;
			} else if (this.slot.getEnd() == -1) {
				// If your end is null, my end is your start
				this.slot.setEnd(this.slot.getStart());
			} else if (this.slot.getStart() > this.slot.getEnd()) {
				// Your start is after your end
				this.slot = null;
			}
		}
		return super.resolveSelf(sandbox);
	}

	/** 
	 * Retrieve data for the PSNEng fields or DB columns associated with this column. Process PickList columns. 
	 */
	public FieldData resolveData(
	   Sandbox          sandbox,
	   FieldDataProvider provider, 
	   Slot         slot) {
		
	   FieldData data = null;
		
		if (this.sourceField != null && provider == null) {

			data = this.sourceField.getDataCopy();

		} else if (this.sourceField != null) {

			// Reuses the given provider when it already serves the source field's provider id,
			// otherwise resolves the matching one through the sandbox.
			FieldDataProvider fdp = 
			   (provider.getFieldDataProviderId() == this.sourceField.getProviderId()) 
			? provider
			: FieldIteratorProvider.resolveFieldDataProvider(sandbox, provider, this.sourceField.getProviderId());

			if (fdp != null) {
				try {
					data = this.sourceField.getDataForced(sandbox, fdp, slot, fdp.getSummaryIterator(), null);
				} catch (FieldGetDataException e) {}
			}
			
			// A failed or empty fetch never yields null while a source field exists; the copy of
			// the source data is returned instead.
			if (data == null) {
			   // Fall back to a copy of the source field's data.
				data = this.sourceField.getDataCopy();
			}

		} else { // sourceField == null

			data = this.computeData(sandbox);
			if (data != null) {
				// Cloned so callers can change the result without altering the computed value.
				data = (FieldData) data.clone();
			} else {

				// With no source field and no computed value, only pick list columns build data,
				// by filling a block from the view's other fields; other columns return null.
				if (this.hasPickList()) {

					UserDataBlock  block  = new UserDataBlock();
					DynamicPersistentObject  dpo    = null;
					FieldUpdater.Context updateContext = null;
					
					Iterator iter = sandbox.getViewDefinition(this.getProviderId()).iterateOtherFields();

					while (iter.hasNext()) {

						DefaultField fld = (DefaultField) iter.next();
						FieldData fd   = null;

						if (fld instanceof ViewField) {
							
							ViewField vdfld = (ViewField) fld;

							// View fields with neither a field nor a computed value are derived
							// from nothing and contribute no data.
							if (vdfld.getField() != null || vdfld.computeData(sandbox) != null) {
								fd = vdfld.fetchData(sandbox, provider, slot);
							} // else - viewfield has no assocs. Derived from nothing - ignore

						} else if (!(fld instanceof ExpressionField)) {

							DefaultValueProvider defaultValueProvider = fld.getDefaultProvider();

							if (defaultValueProvider instanceof ExpressionField && 
							    (fld.getType() == 2 || fld.getType() == 1) ) {

							   FieldUpdater fup = new FieldUpdater();

								fup.targetField = fld;
								fup.sourceField = (ExpressionField) defaultValueProvider;

								// The object and update context are built once and reused for
								// every expression default in the loop, so all updates write into
								// the same block.
								if (dpo == null) {

									dpo = new DynamicPersistentObject() {
										@Override
										public UserDataBlock getUserDataBlock() {
											return block;
										}
										@Override
										public int getFieldDataProviderId() {
											return ViewColumn.this.getProviderId();
										}
									};

									updateContext = new FieldUpdater.SimpleContext(
									   (provider != null && provider.getFieldDataProviderId() == fup.sourceField.getProviderId()) 
									   ? provider
									   : FieldIteratorProvider.resolveFieldDataProvider(sandbox, provider, fup.sourceField.getProviderId()),
									   dpo, null)
										{
											@Override
											public boolean isValid(FieldSandbox sandbox, FieldUpdater fup, Slot slot) {
											// Forces every update to run, regardless of the usual
											// validity check.
											return true;
										}
									};

									if (provider instanceof Task || provider instanceof BasicHierarchicalCategory) {
										updateContext.setIterator(provider.getSummaryIterator());
									}

								}
								fup.update(sandbox, updateContext, slot);

							} else if (defaultValueProvider != null) {

								fd = defaultValueProvider.getValueFor(sandbox, provider);
								if (fd != null) {
									fd = (FieldData) fd.clone();
								}
							}
						}

						if (fd != null) {
							try {
							   // Put failures are ignored so one bad field does not stop the rest
							   // of the block from filling.
							   block.putFieldData(sandbox, fld, null, fd, slot);
							} catch (FieldPutDataException e) { }
						}
					}
					data = new ViewDefinition.FieldUDBData(sandbox, block);
				}
			}
		}
		return data;
	}
}
