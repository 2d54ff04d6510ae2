/*
 * Turns a data field into a column of a view and keeps the two in step. The column's values live
 * in each row object's user data block. The field may mirror a source field, and it owns a column
 * definition (ColDef) whose name and SQL type it derives from that source or from its own data,
 * keeping the name unique among the view's fields. A values helper held in valuesHelper decides
 * how input is matched to pick-list entries, stored, rendered, edited and masked. The nested
 * helpers cover hierarchical categories, users, resources, workflows and workflow states, and the
 * nested wrappers present a sandbox's workflow item list as a pick list. validateWith binds the
 * field to a sandbox: it resolves the source field, rebuilds or freezes the column definition and
 * installs the workflow helpers. Reads and writes then go through the row's user data block.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBSchema;
import com.selsaza.psnext.dbinterface.FieldDataProviderView;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ViewColumn;
import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.CategoryTreeBrowseDialog;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.OrganizedPO;
import com.selsaza.psnext.framework.OrganizedPOList;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SelectResFromOrgsDialog;
import com.selsaza.psnext.framework.SelectUserFromOrgsDialog;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.FieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.util.EditableNamedItem;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.workflow.TrivialPickListEntry;
import com.selsaza.psnext.workflow.WorkFlowItem;
import com.selsaza.psnext.workflow.WorkFlowItemList;
import com.selsaza.psnext.workflow.WorkFlowNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeNode;

/** Field that has its data in a view. Implements a field in a view */
public class ViewField
	extends ViewColumn
	implements HierarchyMaskingField, FieldGridCellEditorProvider, FieldGridCellRendererProvider, UserField.EditablePickListProvider
{

	/** Data kept with the view field beside its column; a copy of the field shares it. */
	public Object auxiliaryData;

	/** Set on a column the view definition adds itself (such as the user data block column): it is not a user column. */
	public boolean builtIn;

	public ViewField()
	{
	}

	/**
	 * Used by clone(): copies the superclass state, hands the copied field's pick list to this
	 * field's values helper (setPickList does nothing while there is no helper), and shares
	 * auxiliaryData by reference.
	 */
	private ViewField(ViewField clone)
	{
		super(clone);
		setPickList(clone.getPickList());
		auxiliaryData = clone.auxiliaryData;
		builtIn = clone.builtIn;
	}

	/**
	 * Converts a plain view column into a ViewField. The column's ColDef is deep-copied and then
	 * marked mappable, so changing the copy leaves the column's own definition alone.
	 */
	public ViewField(ViewColumn clone)
	{
		// Delegates to the (Field, ColDef, Field) constructor with no definition, taking the
		// column as the field and its field as the source; slot and definition are filled in
		// afterwards.
		this(clone, null, clone.getField());
		slot = clone.getSlot();
		if (clone.colDef != null)
		{
			colDef = new ColDef(clone.colDef);
			colDef.setMappable();
		}
	}
	public ViewField(FieldDataProviderView.Column col, int sequence)
	{
		super(col, sequence);
	}
	public ViewField(ColDef col)
	{
		super(col);
	}


	/**
	 * Edit mode 3 on a new definition lets hasEditableMode return true and lets canChangeType
	 * accept any type change without asking the user.
	 */
	public ViewField(int richProviderId, int typeId, String label, String name, String uom)
	{
		super(richProviderId, typeId, label, name, uom);
		getColumnDefinition().setEditMode(3);
	}
	/**
	 * Rebuilds the field from the given field's ids, a copy of its data and its base name. A
	 * source field with a negative id is cloned so the new field owns it, while a source field
	 * with a non-negative id is shared. The column definition is copied rather than shared.
	 */
	public ViewField(ViewField clone, boolean keepReference)
	{
		super(clone.getProviderId(), clone.getFieldId(), clone.getDataCopy(), clone.getBaseName());
		sourceField = clone.getField();
		if (sourceField != null && sourceField.getFieldId() < 0)
			sourceField = (Field)sourceField.clone();
		slot = clone.getSlot();
		builtIn = clone.builtIn;
		if (clone.getColumnDefinition() != null)
		{
			colDef = new ColDef(clone.getColumnDefinition()); // copy the object
		}
	}


	public ViewField(
		int providerId,
		int sequence,
		String name,
		String label,
		String description,
		FieldData data)
	{
		super(providerId, sequence, name, data, label, description, 0);
	}


	/** Create field for one of the miscellaneous values available */
	public ViewField(
		String type,
		ViewDefinition view,
		java.util.List fieldsToAvoid,
		FieldData data,
		int richProviderId)
	{
		// The superclass receives a column name made unique against fieldsToAvoid; makeUniqueName
		// then picks display text that is free in both fieldsToAvoid and the view's other fields.
		super(-1, -1, type, data, view.getTableName(), Field.getUniqueColumnName(type, fieldsToAvoid), richProviderId);
		makeUniqueName(type, fieldsToAvoid, view.getOtherFields());
		getColumnDefinition().setEditMode(3);
	}


	public ViewField(Field field, ColDef def, Field optionalSource)
	{
		super(optionalSource, field.getProviderId(), field.getFieldId(), field.getBaseName(), def);
		setOperator(field.getDefaultOperator());
	}


	public ViewField(Field field, String viewName, java.util.List fieldsAlreadyInView)
	{
		super(field, -1, -1, field.getName(), null);
		// Passing no data makes regenerateColDef take the SQL type and column name from the field
		// itself.
		regenerateColDef(field, null, viewName, fieldsAlreadyInView);
	}


	public ViewField(
		DefaultField defField,
		int providerId,
		int sequence)
	{
		super(defField, providerId, sequence, defField.getName(), defField.getColumnDefinition());
	}


	@Override
	public Object clone()
	{
		return new ViewField(this);
	}
    public static final long serialVersionUID = 3956122503343837586L;

    /** Forgets the cached access state, so the next visibility check reads the view definition again. */
    public void refresh()
    {
        // -1 stands for "not yet computed"; any other value would be reused by the next access
        // check.
        accessState = -1;
    }

    /** Whether the column shows a base field's value, so the base field's security applies to it. */
    public boolean isSecured()
    {
        return getField() != null;
    }

    /** Whether the column holds cost values. */
    public boolean isCostField()
    {
        // A field bound to a source judges cost by the source's data type, not by its own copy.
        FieldData fd = getField() != null ? getField().getFieldData() : getFieldData();
        return fd instanceof FieldCostData || fd instanceof FieldCostRateData || fd instanceof FieldCostPerUnitData;
    }

    /** Return true if the column was imported directly; Built-in type fields should return false */
    public boolean isUserColumn()
	{
		// A user column is not built in, has a field id of at least 100 or exactly -1, and has
		// none of the bits of flag mask 402653184. For example, id 99 gives false, and id -1 with
		// no such flags gives true.
		return !builtIn && (getFieldId() >= 100 ||
			getFieldId() == -1) &&
			!hasFlags(402653184);
	}

	@Override
	public boolean usesPickList()
	{
		// A pick-list helper only counts for type code 2, while a workflow helper (including the
		// state subclass) always counts. Because each true case needs a non-null valuesHelper,
		// callers that first check usesPickList may call valuesHelper directly.
		if (valuesHelper instanceof UserField.PickListHelper)
			return getTypeCode() == 2;
		else if (valuesHelper instanceof WorkFlowEnumeratedValuesHelper)
			return true;
		else
			return false;
	}

	@Override
	public void setPickList(BasicPickList pickList)
	{
		// Without a helper there is nowhere to keep the list, so the call does nothing and
		// getPickList keeps returning null.
		if (valuesHelper != null)
			valuesHelper.setPickList(pickList);

	}

	@Override
	public BasicPickList getPickList() {
		if (valuesHelper != null)
			return valuesHelper.getPickList();
		else
			return null;
	}


	@Override
	public Object matchPickListEntry(FieldSandbox sandbox, FieldData data)
	throws FieldPutDataException {
		// With no helper, the data is returned unchanged as its own "entry".
		if (valuesHelper != null)
			return valuesHelper.toPickListEntry(sandbox, data);
		else
			return data;
	}

	@Override
	public Object parseValue(FieldSandbox sandbox, String value)
	{
		if (valuesHelper != null)
		{
			// Text is looked up by entry name in a non-empty pick list. A hit gives the entry's
			// internal id as a Long, and a miss gives the NO_MATCH marker. A null value, a missing
			// or empty list, or no helper gives null.
			if (valuesHelper.getPickList() != null && value != null && !valuesHelper.getPickList().isEmpty())
			{
				BasicPickListEntry entry = (BasicPickListEntry) valuesHelper.getPickList().getByName(value);
				if (entry != null)
					return new Long(entry.getInternalId());
				else
					return FieldStringData.EnumValueProvider.NO_MATCH;
			}
		}
		return null;
	}

	@Override
	public String formatValue(FieldSandbox sandbox, Object value)
	{
		if (valuesHelper != null)
		{
			// Reverse of parseValue: a Long id is turned back into its entry's name. Any other
			// value, or an unknown id, gives null.
			if (valuesHelper.getPickList() != null && value instanceof Long)
			{
				BasicPickListEntry entry = valuesHelper.getPickList().getEntryById(((Long)value).longValue());
				if (entry != null)
					return entry.getName();
			}
		}
		return null;
	}

	public void applyWorkFlowValue(Sandbox sandbox, FieldDataProvider po, FieldData val, FieldContext context)
	{
		if (valuesHelper instanceof WorkFlowEnumeratedValuesHelper)
			((WorkFlowEnumeratedValuesHelper)valuesHelper).applyWorkFlowValue(sandbox, po, this, val, context);
	}

	@Override
	public GridCellRenderer getRenderer(FieldCellRendererContainer container)
	{
		// An expression field of type code 12 keeps the superclass renderer. Otherwise the helper
		// supplies the renderer, and a field with no helper has none.
		if (getExpressionField() != null && getExpressionField().getTypeCode() == 12)
			return super.getRenderer(container);
		else
		{
			if (valuesHelper != null)
				return valuesHelper.getRenderer(container);
			else
				return null;
		}
	}
	@Override
	public GridCellEditor getEditor(FieldCellEditorContainer container)
	{
		// Mirrors getRenderer: a type-code-12 expression field uses the superclass editor,
		// otherwise the helper's, or none without a helper.
		if (getExpressionField() != null && getExpressionField().getTypeCode() == 12)
			return super.getEditor(container);
		else
		{
			if (valuesHelper != null)
				return valuesHelper.getEditor(container);
			else
				return null;
		}
	}

	@Override
	public String maskLabel(FieldDataProvider context, int currentPosition, int totalIndentWidth)
	{
		// usesPickList is only true when valuesHelper is set, so the helper call cannot meet a
		// null.
		if (usesPickList())
			return valuesHelper.maskLabel(context, currentPosition, totalIndentWidth);
		else
			return ""; //$NON-NLS-1$
	}
	@Override
	public int getLevel(FieldDataProvider context)
	{
		if (usesPickList())
			return valuesHelper.getLevel(context);
		else
			return 0;
	}

	/**
	 * this checks whether the database type of the field permits modifications,
	 * not security settings.
	 */
	public boolean isEditableField() {
		// Rejects columns with any bit of flag mask 402653184, field id 99, a missing definition,
		// and internal or external ID columns.
		return !hasFlags(402653184)
			&& getFieldId() != 99
			&& getColumnDefinition() != null
			&& ! getColumnDefinition().isInternalID()
			&& ! getColumnDefinition().isExternalID();
	}

	@Override
	public boolean isWritable(FieldSandbox sandBox, FieldDataProvider context, Slot slotIn, FieldContext fieldContext)
	{
		// Falls back only for a null context, or for a persistent object in DB state 2, and only
		// on a primary-key column that is neither an internal nor an external ID. Any other case
		// stays not writable.
		if (super.isWritable(sandBox, context, slotIn, fieldContext))
			return true;
		else if (context != null && (!(context instanceof PersistentObject) || ((PersistentObject)context).getDBstate() != 2))
			return false;
		else if (! getColumnDefinition().isPrimaryKey() || getColumnDefinition().isExternalID() || getColumnDefinition().isInternalID())
			return false;
		else
		{
			// The primary-key mark is dropped just for the retried superclass check. The finally
			// block puts it back even if that check throws, because the shared ColDef would
			// otherwise stay marked as a non-key column.
			getColumnDefinition().setPrimaryKey(false);
			try {
			return super.isWritable(sandBox, context, slotIn, fieldContext);
			} finally {
				getColumnDefinition().setPrimaryKey(true);
			}
		}
	}

	@Override
	public boolean isOptionEight()
	{
		// When the superclass reports the option, it is kept only for non-primary-key columns;
		// when it doesn't, the result is false.
		if (super.isOptionEight())
			return ! getColumnDefinition().isPrimaryKey();
		else
			return super.isOptionEight();
	}

    @Override
    public FieldDataOperator getDefaultOperator()
    {
        // Operator chain: the field's own operator first, then the source field's operator, and
        // the parent operator when both are null.
        FieldDataOperator op = super.getDefaultOperator();
        if (op == null)
        {
            // The source field's operator is used when there is a source field; the parent
            // operator is the last fallback.
            op = sourceField != null ? sourceField.getDefaultOperator() : null;
            if (op == null)
                op = FieldDataOperator.getParentOperator();
        }
        return op;
    }


	@Override
	public String getLabelName(boolean truncate)
	{
		// The column header shows the definition's unquoted column name, so renaming the column
		// renames the label; getColumnDefinition must not be null here.
		return getColumnDefinition().getUnquotedName();
	}


	@Override
	public String getDisplayValue(FieldSandbox fs, FieldDataProvider pp)
	{
		if (isDisplayable())
		{
			try
			{
				FieldData dataCopy;
				// A precomputed field formats a reset copy of its own data, while any other field
				// fetches the row value through getDataForced.
				if (isPrecomputed())
				{
					dataCopy = getDataCopy();
					dataCopy.resetState();
				}
				else
					dataCopy = getDataForced(fs, pp, null, null, null);

				if (dataCopy == null)
					return null;
				FieldFormat fFormat = getDisplayFormat();
				if (fFormat == null)
					fFormat = getDefaultFormat();
				// List data gets the format pushed into its elements before the whole list is
				// formatted.
				if (dataCopy instanceof FieldListData)
					((FieldListData) dataCopy).applyFormat(fFormat);
				return dataCopy.format2(fFormat);
			}
			catch (FieldGetDataException fgex)
			{
				// A failed fetch shows as an empty cell (null) instead of an error.
				return null;
			}
		}
		else
			return null;
	}




	/** Allows a field to reset its data type to that of the source field. */
    public boolean resetFromField(ViewDefinition viewDef, java.util.List alternateList, Field sourceField, FieldData sourceData)
    {
		// With neither data nor a source field, the field is cleared and the call succeeds. With
		// only a source field, the data type is taken from it.
		if (sourceData == null)
		{
			if (sourceField == null)
			{
				clearField();
				return true;
			}
			sourceData = sourceField.getFieldData();
		}
		java.util.List otherFields = (alternateList == null) ? viewDef.getViewFields() : alternateList;
		// A type change may need the user's confirmation; a refusal returns false before anything
		// on the field has changed.
		if (!canChangeType(viewDef, sourceData.getTypeCode()))
			return false;
		regenerateColDef(
			sourceField,
			sourceData,
			viewDef.getTableName(),
			otherFields);
		// After the definition is rebuilt, the display name is made unique against the same list
		// and the view's other fields.
		makeUniqueName(computeColumnName(), otherFields, viewDef.getOtherFields());
        return true;
    }


	public boolean bindToField(FieldListProvider fieldList, Field sourceField)
	{
		// Keeps the current table name and checks new column names against the supplied field
		// list.
		regenerateColDef(
			sourceField,
			null,
			getColumnDefinition().getUnquotedTableName(),
			fieldList);
		return true;
	}

	/**
	 * realTypeCode is the SQL type for the column and realType the base for its name.
	 * REALLYCACHED, when true, forces the column name to be recomputed even when the SQL type is
	 * unchanged. It starts true unless the edit mode is 1 or 2 (or true when there is no
	 * definition).
	 */
	public void regenerateColDef(
		Field sourceField,
		FieldData sourceData,
		String tableName,
		Object otherFields)
	{
		String realType;
		int realTypeCode;
		ColDef newDefinition = getColDef();
		boolean REALLYCACHED = hasEditableMode();
		if (sourceField != null)
		{
			realTypeCode = sourceField.getFieldData().getSqlType();
			realType = sourceField.getColumnName();
			sourceData = sourceField.getFieldData();
			// Binding to a source field also forces a recomputed name when the column still
			// carries the previous source's column name and its edit mode isn't 1.
			if (! REALLYCACHED)
				REALLYCACHED = getColumnDefinition().getEditMode() != 1 && this.sourceField != null &&
					newDefinition != null && this.sourceField.getColumnName().equals(newDefinition.getUnquotedName());
		}
		else
		{  // no source field: keep a customized old name
			if (sourceData == null)
				sourceData = getFieldData();
			realTypeCode = sourceData.getSqlType();
			realType = DBSchema.getSqlTypeName(realTypeCode);
			if (newDefinition != null)
			{
				String base;
				if (this.sourceField == null)
					base = DBSchema.getSqlTypeName(getFieldData().getSqlType());
				else
				{
					base = this.sourceField.getColumnName();
					REALLYCACHED = true;
				}
				// A column whose name doesn't start with the generated base was renamed by hand,
				// so that name is kept as the base. For example, with base "Cost", the column
				// "Budget" stays "Budget" but "Cost2" is regenerated.
				if (!newDefinition.getUnquotedName().startsWith(base))
					realType = newDefinition.getUnquotedName();
			}
		}

		// The new source replaces the old one only after the old one has been used above to detect
		// a customized name.
		this.sourceField = sourceField;
		String fieldName;
		if (sourceData.getTypeCode() == 12)
			sourceData = new FieldStringData(); // this type is mapped as a string

		// A new data type also resets the operator and sets the field id to -1.
		if (getTypeCode() != sourceData.getTypeCode())
		{
			setFieldData(sourceData);
			setOperator(ViewColumn.dataOperatorOf(sourceField));
			setFieldId(-1);
		}

		// The column is rebuilt when there is no definition, when the SQL type changed, or when
		// REALLYCACHED is set.
		if (newDefinition == null || newDefinition.getDataType() != realTypeCode || REALLYCACHED)
		{
			// The old definition is detached here; further down it is put back (renamed) only when
			// its SQL type already matches.
			setColDef((ColDef) null);
			if (! (sourceField instanceof DefaultField && // present in DB already as an external key
				sourceField.getFieldId() >= 0 && ((DefaultField)sourceField).getColumnDefinition() != null && ((DefaultField)sourceField).getColumnDefinition().isExternalID()))
			{
				fieldName = Field.getUniqueColumnName(realType, otherFields);
				if (!fieldName.equals(realType) && sourceField != null && sourceField.getFieldId() >= 0)
				{ // prefer the provider-prefixed name when it is already unique
					// When the plain name is taken and the source is a real field (id ≥ 0), the
					// provider name plus the plain name is tried. It is used only if
					// getUniqueColumnName returns it unchanged, meaning it is free as it stands.
					String cn = FieldListProvider.providerNames[sourceField.getProviderId()] + realType;
					String realCN = Field.getUniqueColumnName(cn, otherFields);
					if (cn.equals(realCN)) // no extensions, use it instead
						fieldName = realCN;
				}
			}
			else
				fieldName = Field.getUniqueColumnName(FieldListProvider.providerNames[sourceField.getProviderId()] + realType, otherFields);

			if (newDefinition != null && newDefinition.getDataType() == realTypeCode)
			{
				newDefinition.setUnquotedName(fieldName);
				setColDef(newDefinition);
			}
			else
			{
				newDefinition =
					new ColDef(
						fieldName,
						realTypeCode,
						tableName,
						32);
				// A new definition copies the column length from a type-code-2 DefaultField
				// source; the new column is set to edit mode 3.
				if (sourceField instanceof DefaultField &&
						sourceField.getTypeCode() == 2 &&
						((DefaultField)sourceField).getColumnDefinition() != null)
					newDefinition.setColLength(((DefaultField)sourceField).getColumnDefinition().getColLength());
				newDefinition.setEditMode(3);
				setColDef(newDefinition);
			}
		}
	}


  	/**
  	 * Edit modes 1 (set by validateWith) and 2 (set by renameField) freeze the column name. A
  	 * missing definition or any other mode counts as editable.
  	 */
  	public boolean hasEditableMode()
  	{
		if (getColumnDefinition() == null)
			return true;
		switch (getColumnDefinition().getEditMode())
		{
			case 1:
			case 2:
				return false;
			default:
				return true;
		}
  	}

	/** Renames the field if caching has not already been done. */
  	public boolean renameField(Object otherList, String suggestion)
  	{
		// The current name is blanked before the unique name is computed, so this field's own old
		// name is out of the way while the suggestion is checked.
		ColDef c = getColumnDefinition();
		String originalRealName = c.getUnquotedName();
		c.setUnquotedName(""); //$NON-NLS-1$
		c.setUnquotedName(Field.getUniqueColumnName(suggestion, otherList)); // this generates an automatic extension of the text if it exists elsewhere
		// Now must change the displayed name to match the column name
		Field sourceF = getField();
		// The display text follows the new column name only when it equalled the old column name
		// (ignoring case), or when the source is a formula field (id -103) with the bracket
		// formula name or an empty base name. Any other display text was chosen by the user and is
		// kept.
		if (originalRealName.equalsIgnoreCase(getBaseName()))
			setDefaultText(c.getUnquotedName());
		else if (sourceF != null && sourceF.getFieldId() == -103 &&
			(sourceF.getName().equals(ExpressionField.bracketFormulaName()) || sourceF.getBaseName().length() == 0))
			setDefaultText(c.getUnquotedName());

		c.setEditMode(2); // must not regenerate the actual name anymore
		return true;
  	}


  	/**
  	 * Finds the name the column should be based on. A customized column name (one not starting
  	 * with the SQL type name or the source column name) wins first. Otherwise the bound field's
  	 * name is used, and if that is empty, the column name or the type's SQL name. For example,
  	 * source column "Cost" with column "Cost2" yields the bound field's name.
  	 */
  	public String computeColumnName()
  	{
		String mySourceField;
		if (getColumnDefinition() != null)
		{
			String mySourceFieldType;
			if (sourceField == null)
				mySourceFieldType = DBSchema.getSqlTypeName(getFieldData().getSqlType());
			else
				mySourceFieldType = sourceField.getColumnName();

			if (!getColumnDefinition().getUnquotedName().startsWith(mySourceFieldType))
				mySourceField = getColumnDefinition().getUnquotedName(); // custom field name
			else
				mySourceField = null;
		}
		else
			mySourceField = null;

		if (mySourceField == null && getField() != null)
			mySourceField = getField().getName();

		if (mySourceField == null || mySourceField.length() == 0)
	   	{
		   	if (getColumnDefinition() != null)
		   		mySourceField = getColumnDefinition().getUnquotedName();
		   	else
				mySourceField = DBSchema.getSqlTypeName(FieldData.dataTypeCodes[getTypeCode()]);
		} else if (mySourceField.equals(ExpressionField.bracketFormulaName()))
			mySourceField = getColDef().getUnquotedName();

		return mySourceField;
  	}


	public void ensureUniqueName(java.util.List allOtherFields, java.util.List alsoAvoid)
	{
		makeUniqueName(computeColumnName(), allOtherFields, alsoAvoid);
	}

	/**
	 * Joins this field to a view's field list: its column takes a name no field of the list nor
	 * of the view's other fields uses yet (this field itself, when already in the list, does not
	 * count), so the column can be added to the view's table.
	 */
	public void linkTo(List list, List otherFields)
	{
		// When this field is already in the list, it is left out of a copy so its own name doesn't
		// count as taken; the caller's list is never changed.
		List others = list;
		if (list != null && list.contains(this))
		{
			others = new ArrayList(list);
			others.remove(this);
		}
		ensureUniqueName(others == null ? new ArrayList() : others, otherFields);
	}


	/** Removes trailing digits. The first two characters are never removed. */
	public String stripTrailingDigits(String type)
	{
		int i;
		// The loop stops at index 1, so the first two characters stay even when they are digits.
		// For example, "Cost12" becomes "Cost", "A12" becomes "A1", and "Text" is unchanged.
		for (i = type.length() - 1; i > 1 && Character.isDigit(type.charAt(i)); i--)
			;

		if (i != type.length() - 1) // some digits were found at the end
		{
			type = type.substring(0, i+1);
		}
		return type;
	}


	public int getSuffixNumber(String type, String strippedType)
	{
		// Returns the number after the stripped prefix plus one, for example ("Cost12", "Cost")
		// gives 13. With no digits, or digits too large for an int (NumberFormatException), it
		// returns 1.
		if (strippedType.length() != type.length())
		{
			try
			{
				String realActualNumberStr =
					type.substring(strippedType.length(), type.length());
				int realActualNumber =
					Integer.parseInt(realActualNumberStr) + 1;
				return realActualNumber;
			}
			catch (NumberFormatException e)
			{
				return 1;
			}
		}
		else
			return 1;
	}


	public void makeUniqueName(String type, java.util.List list1, java.util.List list2)
	{
		String actualSuffix = null;
		// A taken name is given the next free number. For example, with "Cost" and "Cost1" taken,
		// "Cost" becomes "Cost2"; with "Cost3" taken, the search starts at "Cost4". list1 must not
		// be null, while list2 may be. The display text is set even when the name was free.
		if (isNameTaken(type, list1, list2))
		{
			String strippedType = stripTrailingDigits(type);
			int actualNumber = getSuffixNumber(type, strippedType);
			do
			{
				actualSuffix = strippedType + Integer.toString(actualNumber++);
			} while (isNameTaken(actualSuffix, list1, list2));
			type = actualSuffix;
		}
		setDefaultText(type);
	}
	
	public boolean isNameTaken(String type, java.util.List list1, java.util.List list2)
	{
		return isNameUsed(type, list1.iterator()) ||
			(list2 != null &&
			(isNameUsed(type, list2.iterator())));
	}

	private boolean isNameUsed(String type, Iterator it)
	{
		while (it.hasNext())
		{
			Field existing = (Field) it.next();
			// This field itself never counts; both the base name and the full name of the others
			// are compared. Every element must be a Field.
			if (existing != this)
			{ // the name is taken
				if (type.equals(existing.getBaseName()) || type.equals(existing.getName()))
					return true;
			}
		}
		return false;

	}


	public boolean canChangeType(ViewDefinition viewDef, int newType)
	{
		// Three cases accept without asking: the same type, a view of maximum depth 4, and a
		// definition in edit mode 3. Otherwise the user is asked, with a different message
		// depending on whether another field of the view is equivalent to this one.
		if (getTypeCode() == newType)
			return true;
		if (viewDef.getMaxDepth() == 4)
			return true;
		if (getColumnDefinition() != null && getColumnDefinition().getEditMode() == 3)
			return true;

		boolean usedInView = false;
		{ // used in another custom field?
			for (Iterator cit = viewDef.iterateOtherFields();
				 cit.hasNext();
				)
			{
				if (((Field) cit.next()).isEquivalent(this))
				{
					usedInView = true;
					break;
				}
			}
		}

		int i;

		if (usedInView)
		{
			i =
				MessageDialog
					.showConfirm(
						Field.bundle,
						"ChangeTypeConfirmUsed", //$NON-NLS-1$
						new Object[] { this });
		}
		else
		{
			i =
				MessageDialog
					.showConfirm(
						Field.bundle,
						"ChangeTypeConfirmNotUsed", //$NON-NLS-1$
						new Object[] { this });
		}
		// Answer 0 accepts the change; the field id is reset to -1 before the caller rebuilds the
		// column.
		if (i == 0)
		{
			setFieldId(-1);
			return true;
		}
		else
			return false;
	}



	public ViewFieldListProvider getListProvider(FieldSandbox sandbox)
	{
		// Looks up the list provider for this field's provider id in the sandbox; the result may
		// be null, as validateWith checks.
		return sandbox.getViewFieldListProvider(getProviderId());
	}



	@Override
	public boolean remapIds(Map providerMap, Set fieldSet)
	{
		// The source field is remapped only when the superclass reports that this field's ids
		// changed.
		if (super.remapIds(providerMap, fieldSet))
		{
			if (sourceField != null)
				sourceField.remapIds(providerMap, fieldSet);
			return true;
		}
		else
			return false;
	}

	@Override
	public void remapProvider(int oldProviderId, int newProviderId)
	{
		super.remapProvider(oldProviderId, newProviderId);
		if (sourceField != null)
			sourceField.remapProvider(oldProviderId, newProviderId);
	}


	@Override
	public boolean validateWith(FieldSandbox sandbox, HashSet listOfActualRealFields)
	{
		// listOfActualRealFields records the fields already validated; a field found there returns
		// at once, and this one is added at the end of a successful pass.
		if (containsExact(listOfActualRealFields))
			return true;
		boolean success = true;

		Field sf = null;
		if (sourceField != null)
		{
			sf = sourceField;
			// A source with a non-negative id is a stored field and is resolved again in the
			// sandbox. A source with a negative id is validated recursively.
			if (sourceField.getFieldId() >= 0)
			{
				sourceField = (Field)sourceField.resolveSelf(sandbox);
				if (sourceField == null)
				{
					Field.log.warn("Could not resolve setterField for viewField:" + this //$NON-NLS-1$
					+ "/" + sourceField); //$NON-NLS-1$
					return false;
				}
			}
			else if (! sourceField.validateWith(sandbox, listOfActualRealFields))
			{
				Field.log.warn("Could not validate setterField for viewField:" + this //$NON-NLS-1$
					+ "/" + sourceField); //$NON-NLS-1$
				return false;
			}

			// A source that points back at this field, or at this field's own view provider, is
			// dropped, and the field continues without a source.
			if (sourceField.isAliasOf(this))
			{
				Field.log.warn("setterField references the viewField (invalid):" + this //$NON-NLS-1$
					+ "/" + sourceField); //$NON-NLS-1$
				sourceField = null;
			}
			else if (sourceField.hasProviderId(getProviderId()))
			{
				Field.log.warn("setterField references the current view(invalid):" + this //$NON-NLS-1$
					+ "/" + sourceField); //$NON-NLS-1$
				sourceField = null;
			}

			// if source field'type has changed, make sure this one's type changes as well
			if (sourceField != null)
				sf = sourceField;

			// The data type is synced again from the source, or the previous source when the new
			// one was dropped. This happens when there is no data, when a non-12 type code
			// differs, or when the default operator has opcode 2. A type-12 source yields string
			// data.
			if (sf != null
				&& (
					this.getFieldData() == null ||
					((sf.getTypeCode() != 12 && getTypeCode() != sf.getTypeCode()) || getDefaultOperator().getOpCode()==2))
			)
			{
				FieldData data;

				if (sf.getTypeCode() != 12)
					data = FieldData.newOfType(sf.getTypeCode());
				else
					data = new FieldStringData();
				setFieldData(data);
				setOperator(ViewColumn.dataOperatorOf(sf));
			}
		}

		if (! super.validateWith(sandbox, listOfActualRealFields))
			return false;

		if (colDef == null)
		{
			// A missing definition is rebuilt from the view's table, with the list provider as the
			// set of names to avoid; when nothing can be rebuilt, the result is false.
			ViewFieldListProvider provider = getListProvider(sandbox);
			if (provider != null && provider.viewDefinition != null && getFieldData() != null)
			{
				regenerateColDef(
					sourceField,
					getFieldData(),
					provider.viewDefinition.getTableName(),
					provider);
			}

			if (colDef == null)
			{
				Field.log.warn("Null column defintion for viewField. Could not regenerate:" + this); //$NON-NLS-1$
				success = false;
			}
		}
		else
		{
			if (sourceField == null && colDef.isInternalID())
			{ // rebuild a simple field for the internal ID column
				// The descriptor index counts down from field id 98: id 98 gives index 0, and id
				// 97 gives index 1.
				int idx = 98-getFieldId();
				sourceField =
					new ViewDefinition.InternalIDField(
						getProviderId(),
						ViewDefinition.iidDescriptors[idx].index,
						ViewDefinition.iidDescriptors[idx].label,
						ViewDefinition.iidDescriptors[idx].columnName,
						colDef.getUnquotedTableName(),
						ViewDefinition.iidDescriptors[idx].length);
			}

			// Edit mode 1 freezes an existing column's name, so hasEditableMode returns false
			// afterwards.
			colDef.setEditMode(1);
		}

		if (usesPickList())
		{
			BasicPickList pickList = getPickList();
			// The pick list is copied for this sandbox. A workflow wrapper's copyFor returns null,
			// but the workflow helpers ignore setPickList, so their wrapper stays.
			if (pickList != null)
				setPickList(pickList.copyFor(sandbox));
		}

		// The workflow flags replace any helper with a workflow or workflow-state helper and set
		// the localized name; the sandbox must be a Sandbox.
		if (hasFlags(134217728))
		{
			valuesHelper = new WorkFlowEnumeratedValuesHelper((Sandbox)sandbox, this);
			setLocalizedName(ViewDefinition.resourceBundle, "WorkFlowField");
		} else 	if (hasFlags(268435456))
		{
			valuesHelper = new WorkFlowStateEnumeratedValuesHelper((Sandbox)sandbox, this);
			setLocalizedName(ViewDefinition.resourceBundle, "WorkflowStateField");
		}

		addExact(listOfActualRealFields);
		return success;
	}

	@Override
	public void storeData(FieldSandbox sandbox, FieldDataProvider context, FieldData data, Slot slot, FieldContext fieldContext)
	throws FieldPutDataException
	{
		// Input is converted to the helper's storage form unless the field context opts out of
		// pick-list validation. context must not be null, since its user data block receives the
		// value.
		if (usesPickList() && valuesHelper != null && data != null && !(fieldContext instanceof PersistentObject.NoPickListValidation))
		{
			data = valuesHelper.toStorageData(sandbox, data);
		}
		context.getUserDataBlock().putFieldDataInContext(
			sandbox,
			this,
			context,
			data,
			slot,
			fieldContext);
	}






	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		/* The column definition is always written; an empty one stands for none. */
		if (colDef != null)
		{
			// The definition is marked as belonging to a view field before the superclass writes
			// its state.
			colDef.setViewField();
		}
		super.writeExternal(out);
		// The source field goes into the stream as a dummy built from it; readExternal reads it
		// back into sourceField.
		out.writeObject(DummyField.dummyField(sourceField));
		if (colDef == null)
			new ColDef("").writeStream(out); //$NON-NLS-1$
		else
			colDef.writeStream(out);
	}

	@Override
	public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		super.readExternal(in);
		sourceField = (Field)in.readObject();
		// The column definition is read only when the superclass state didn't supply one. An empty
		// name turns back into null.
		if (colDef == null)
		{
			colDef = new ColDef(""); //$NON-NLS-1$
			colDef.readStream(in);
			if (!colDef.getUnquotedName().isEmpty())
			{
				if (getColumnDefinition().isInternalID())
				{
					// For internal ID columns, a field id within the descriptor table is replaced
					// by that descriptor's field id.
					if (getFieldId() < ViewDefinition.iidDescriptors.length && getFieldId() >= 0)
						setFieldId(ViewDefinition.iidDescriptors[getFieldId()].fieldId);
					else if (getFieldId() < 0)
						Verify.checkWithMessage(false,
							"Strange ID InternalID field " //$NON-NLS-1$
								+ getProviderId()
								+ "/" //$NON-NLS-1$
								+ this
								+ " = " //$NON-NLS-1$
								+ getFieldId());
				}
				int realTypeCode = -1;
				if (getTypeCode() >= 0)
					realTypeCode = FieldData.dataTypeCodes[getTypeCode()];

				// The column's SQL type is restored from the field's type code. Lengths are then
				// set: at least 100 for VARCHAR, 19 for DECIMAL, 1 for CHAR (type 1), and 0 for
				// every other type.
				if (realTypeCode >= 0)
				{
					colDef.setDataType(realTypeCode);
					colDef.setMappable();
					if (colDef.getDataType() == java.sql.Types.VARCHAR)
					{
						if (colDef.getColLength() < 1)
							colDef.setColLength(100);
					} else  if (colDef.getDataType() == java.sql.Types.DECIMAL)
						colDef.setColLength(19);
					else if (colDef.getDataType() == 1)
						colDef.setColLength(1);
					else if (colDef.getColLength() != 0)
						colDef.setColLength(0);
				}
			}
			else
				colDef = null;
		}
	}



	@Override
	public FieldData fetchData(FieldSandbox p, FieldDataProvider context, Slot slot)
	{
		try {
			return fetchCached(p, context, slot, false);
		} catch (FieldGetDataException e) {
			// A fetch failure is reported through Verify and then replaced by the field's default
			// value.
			Verify.check(false);
			return getDefaultValue(p, (FieldDataOperator) null);
		}
	}

	@Override
	public FieldData fetchCached(FieldSandbox p, FieldDataProvider context, Slot slot, boolean forWriting)
		throws FieldGetDataException
	{
		// Permission is checked only when the data is fetched for writing.
		if (forWriting)
			checkPermission(p, context);
		UserDataBlock udb = null;
		if (context != null)
			udb = context.getUserDataBlock();
		if (udb != null)
		{
			FieldData obj =
				udb.getFieldData(p, this, slot);
			// A row without a stored value gets a reset copy of the field's data, so callers get
			// an object rather than null; null comes back only when there is no row or no data
			// block.
			if (obj == null)
			{
				obj = getDataCopy();
				obj.resetState();
			}
			return obj;
		}
		else
			return null;
	}

	@Override
	public boolean hasAnyMatch(
		FieldSandbox sandbox,
		FieldDataProvider context,
		Slot slot,
		ExtIterator subset,
		FieldDataOperator conditionOperator)
	{
		return true;
	}

	@Override
	public boolean canRead(FieldSandbox sandbox, FieldDataProvider context, Slot slot)
	{
		return true;
	}


	@Override
	public boolean hasProviderId(int id)

	{
		return super.hasProviderId(id);
	}

	@Override
	public boolean isAliasOf(Field f)
	{
		// Aliasing is judged only through the source field: with no source, the answer is false.
		return sourceField != null && sourceField.isEquivalent(f);
	}



    /**
     * Values are categories from the sandbox's category tree of type pickListType, stored as
     * hierarchy strings that hold the chosen entry.
     */
    public static class HierarchicalCategoriesValuesHelper implements UserField.EnumeratedValuesHelper
    {
    	public Field sourceField;
    	/**
    	 * The category type passed to the sandbox, also used as an index into the provider names
    	 * for the chooser title.
    	 */
    	public int pickListType;

    	public HierarchicalCategoriesValuesHelper(Field sourceField, int pickType)
	    {
    		this.sourceField = sourceField;
    		pickListType = pickType;
	    }

    	public BasicHierarchicalCategory getCategory(Sandbox sandbox, FieldDataProvider dataProvider)
    	{
    		// With a row, the category is read from the source field's stored hierarchy string.
    		// With only a sandbox, the source's computed value is looked up by name in that
    		// category type. With neither, the result is null.
    		if (dataProvider != null)
    		{
    			UserDataBlock udb = dataProvider.getUserDataBlock();
    			FieldData source = null;
    			if (udb != null)
    				source = udb.getFieldData(null, sourceField, null);
    			if (source instanceof FieldHierarchyStringData)
    			{
    				BasicPickListEntry value = ((FieldHierarchyStringData)source).entry;
    				if (value instanceof BasicHierarchicalCategory)
    					return (BasicHierarchicalCategory) value;
    			}
    		}
    		else if (sandbox != null)
    		{
    			FieldData source = sourceField.computeData(sandbox);
    			return (BasicHierarchicalCategory)sandbox.getCategory(getPickListType()).findByName(source.toString());
    		}
    		return null;
     	}


		public int getPickListType()
		{
			return pickListType;
		}



		/**
		 * Values come from the category tree, not from a pick list, so this is null and
		 * setPickList ignores its argument.
		 */
		@Override
		public BasicPickList getPickList() {
			return null;
		}
		@Override
		public void setPickList(BasicPickList pickList)
		{
		}


		@Override
		public GridCellRenderer getRenderer(FieldCellRendererContainer container)
		{
			return new UserField.PickListRenderer(true);
		}
		@Override
		public GridCellEditor getEditor(FieldCellEditorContainer container)
		{
			// A text editor with a button: the button opens a category tree browser, preselecting
			// the category whose name matches the current text.
			final Sandbox sandbox = container.getSandbox();
			final FieldGridTextEditor textEditor = new FieldGridTextEditor(sandbox);

			final GridCellWithButtonEditor editor = new GridCellWithButtonEditor(textEditor, false);
			editor.getButton().addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					LinkedNodeList l = new LinkedNodeList();
					BasicHierarchicalCategory cat = (BasicHierarchicalCategory) sandbox.getCategory(getPickListType()).findByName(textEditor.getValue3().toString());
					if (cat != null)
						l.add(cat);
					String titleString = MessageFormat.format(Field.bundle.getString("ChooserDialogTitle"), //$NON-NLS-1$
						FieldListProvider.providerNames[getPickListType()]);
					CategoryTreeBrowseDialog cwd =
						new CategoryTreeBrowseDialog(false,
							false,
							sandbox.getCategory(getPickListType()),
							l,
							titleString, 
							0);
					cwd.setHelpPage(null);
					cwd.setEnabled(editor.isCellEnabled());
					cwd.show();

					// On confirmation, the first selected entry's text (or an empty string) goes
					// into the editor. The container is refreshed whether or not the dialog was
					// cancelled.
					if (!cwd.isCancelled())
					{
						Iterator selection = cwd.selectionIterator();
						BasicPickListEntry nme = selection.hasNext() ? (BasicPickListEntry) selection.next() : null;
						textEditor.setValue3(nme == null ? "" : nme.toString()); //$NON-NLS-1$
						container.isEditing();
					}
					container.refresh();
				}
			});
			return editor;
		}
		@Override
		public String maskLabel(FieldDataProvider context, int currentPosition, int totalIndentWidth)
		{
			BasicHierarchicalCategory cat = getCategory(null, context);
			// With no category for the row, the mask is an empty string and the level below is 0.
			return cat != null ? cat.substring(currentPosition, totalIndentWidth) : ""; //$NON-NLS-1$
		}

		@Override
		public int getLevel(FieldDataProvider context)
		{
			BasicHierarchicalCategory cat = getCategory(null, context);
			return cat != null ? cat.getLevel() : 0;
		}



		@Override
		public FieldData toStorageData(FieldSandbox sandbox, FieldData data)
		throws FieldPutDataException {
			// A matched category is stored as its hierarchy string; unmatched input is stored as
			// given.
			Object entry = toPickListEntry(sandbox, data);
			if (entry instanceof BasicPickListEntry)
				data = ((BasicPickListEntry) entry).toHierarchyString(sandbox);
			return data;
		}


		@Override
		public Object toPickListEntry(FieldSandbox fsandbox, FieldData data)
		throws FieldPutDataException
		{


			// The sandbox must be a Sandbox. A value id other than -1 is looked up first
			// (getChildOrLoad may load the child), then the non-empty text by name. Without a root
			// for the type, the result is null.
			Sandbox sandbox = (Sandbox) fsandbox;
			Object entry = null;
			BasicHierarchicalCategory actualCats = sandbox.getCategoryRoot(getPickListType());
			if (actualCats != null)
			{
				if (data instanceof FieldStringData && ((FieldStringData)data).getValueId() != -1)
					entry = actualCats.getChildOrLoad(((FieldStringData)data).getValueId(), true);

				if (entry == null && data.toString().length() > 0)
					entry = actualCats.findByName(data.toString());
			}
			return entry;
		}
    }


	@Override
	public UserData getUserValue(FieldSandbox fs, FieldDataProvider dataProvider)
	{
		if (getTypeCode() == 2)
		{
			// For string fields, the bits of the flags under mask 0x98004b00 pick the user-data
			// kind: exactly 16384 means an organization, 2048 a resource, and 512 a user. Any
			// other combination, such as two of these bits together, gives plain string data.
			int type = getFlags() & 0x98004b00;
			switch (type)
			{
		 	case 16384: return new UserField.UserOrgField.UserOrgData();
			case 2048: return new UserField.UserResField.UserResData();
			case 512: return new UserField.UserUserField.UserUserData();
			case 0:
			default:
				return new UserStringData();
			}

		}
		else
			return new UserFieldData(getDataCopy());
	}

	/**
	 * Shared base for person pick fields: subclasses supply the list to search and the selection
	 * dialog, and values are stored with the person's name and internal ID.
	 */
	public static abstract class AbstractPersonListValuesHelper
		implements UserField.EnumeratedValuesHelper
	 {
		public Field sourceField;

		public AbstractPersonListValuesHelper(Field sourceField)
		{
			this.sourceField = sourceField;
		}

		/**
		 * Same two paths as getCategory: a row's stored hierarchy string must hold an OrganizedPO,
		 * or else the source's computed value is searched in the sandbox's list.
		 */
		public OrganizedPO getPerson(Sandbox sandbox, FieldDataProvider dataProvider)
		{
			if (dataProvider != null)
			{
				UserDataBlock udb = dataProvider.getUserDataBlock();
				FieldData source = null;
				if (udb != null)
					source = udb.getFieldData(null, sourceField, null);
				if (source instanceof FieldHierarchyStringData)
				{
					BasicPickListEntry value = ((FieldHierarchyStringData)source).entry;
					if (value instanceof OrganizedPO)
						return (OrganizedPO) value;
				}
			}
			else if (sandbox != null)
			{
				return findPerson(sandbox, sourceField.computeData(sandbox));
			}
			return null;
		}


		@Override
		public BasicPickList getPickList() {
			return null;
		}

		@Override
		public void setPickList(BasicPickList pickList)
		{
		}

		@Override
		public String maskLabel(FieldDataProvider context, int currentPosition, int totalIndentWidth)
		{
			OrganizedPO pers = getPerson(null, context);
			return pers != null ? pers.toString() : ""; //$NON-NLS-1$
		}

		public abstract OrganizedPO selectPerson(Sandbox sandbox, FieldDataProvider context, boolean isEnabled);
		public abstract OrganizedPOList getList(Sandbox sandbox);


		@Override
		public int getLevel(FieldDataProvider context)
		{
			return 0;
		}

		@Override
		public FieldData toStorageData(FieldSandbox sandbox, FieldData data)
			throws FieldPutDataException
		{
			// A found person is stored as string data carrying the name and internal ID; unmatched
			// input is stored unchanged.
			Object object = toPickListEntry(sandbox, data);
			if (object instanceof OrganizedPO)
			{
				data = new FieldStringData.WithID(sandbox, object.toString(), ((OrganizedPO)object).getInternalID());
			}
			return data;
		}

		public OrganizedPO findPerson(Sandbox sandbox, FieldData data)
		{
			OrganizedPOList list = getList(sandbox);
			OrganizedPO entry = null;
			// A value with an id other than -1 is looked up by id first, then by its text; a value
			// without an id is looked up by text only. null data yields null.
			if (data instanceof FieldStringData && ((FieldStringData) data).getValueId() != -1)
			{
				entry = (OrganizedPO) list.getById(((FieldStringData)data).getValueId());
				if (entry == null)
					entry = (OrganizedPO) list.findByKey(data.toString()); // fall back to the name
			}
			else if (data != null)
			{
				entry = (OrganizedPO) list
					.findByKey(data.toString());
			}
			return entry;
		}

		@Override
		public Object toPickListEntry(FieldSandbox fsandbox, FieldData data)
			throws FieldPutDataException
		{
			return findPerson((Sandbox) fsandbox, data);
		}


		@Override
		public GridCellRenderer getRenderer(FieldCellRendererContainer container)
		{
			GridCellTextRenderer textRenderer = new GridCellTextRenderer();
			// Text with a button beside it; the 1 is passed as given to the button renderer.
			return new GridCellWithButtonRenderer(textRenderer, 1);
		}


		@Override
		public GridCellEditor getEditor(
			final FieldCellEditorContainer container)
		{
			GridCellTextEditor textEditor = new GridCellTextEditor();

			final GridCellWithButtonEditor editor = new GridCellWithButtonEditor(textEditor, false);
			editor.getButton().addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent ev)
				{
					Sandbox sandbox = container.getSandbox();
					// Only a non-null selection replaces the editor's text. A cancelled dialog
					// leaves it alone, though the container is refreshed in both cases.
					OrganizedPO pers = selectPerson(sandbox, container.getDataProvider(), editor.isCellEnabled());
					if (pers != null)
					{
						editor.setValue3(pers == null ? "" : pers.toString()); //$NON-NLS-1$
						container.isEditing();
					}
					container.refresh();
				}
			});
			return editor;
		}

	}

	public static class UserListValuesHelper extends AbstractPersonListValuesHelper
	{
	 	public UserListValuesHelper(DefaultField f)
	 	{
		 	super(f);
	 	}

		@Override
		public OrganizedPOList getList(Sandbox sandbox)
		{
			return sandbox.getUsers();
		}

	 	@Override
	 	public OrganizedPO selectPerson(Sandbox sandbox, FieldDataProvider context, boolean isEnabled)
	 	{
	 		// The current row's user is preselected, and the source field's validator criteria
	 		// limit the choice; sourceField must be a DefaultField.
	 		SelectUserFromOrgsDialog dialog = new SelectUserFromOrgsDialog
			 (Client.getMainFrame(),
					 Field.bundle,
				  	 "Select_User", //$NON-NLS-1$
				 	 true,
					 (BasicUser) getPerson(sandbox, context),
					 ((DefaultField)sourceField).createValidatorCriteria());
			dialog.setHelpPage(null);
			dialog.setEnabled(isEnabled);
			dialog.showRelativeTo(Client.getMainFrame());
			return dialog.getSelectedUser();
	 	}
	}

	public static class ResListValuesHelper
		extends AbstractPersonListValuesHelper
	{
			public ResListValuesHelper(DefaultField f)
			{
				super(f);
			}

		@Override
		public OrganizedPOList getList(Sandbox sandbox)
		{
			return sandbox.getResources();
		}

			@Override
			public OrganizedPO selectPerson(Sandbox sandbox, FieldDataProvider context, boolean isEnabled)
			{
				// Same as the user dialog, for labor resources; the current person must be a
				// LaborResource for the cast.
				SelectResFromOrgsDialog dialog = new SelectResFromOrgsDialog
				 (Client.getMainFrame(),
						 Field.bundle,
					  	 "Select_Resource", //$NON-NLS-1$
					 	 true,
						 (LaborResource) getPerson(sandbox, context),
						 ((DefaultField)sourceField).createValidatorCriteria());
				dialog.setHelpPage(null);
				dialog.setEnabled(isEnabled);
				dialog.showRelativeTo(Client.getMainFrame());
				return dialog.getSelectedResource();
			}
	}

	/**
	 * Presents the sandbox's workflow item list for workFlowId as a pick list. Each lookup goes to
	 * the live list, so nothing is copied. Only the id is externalized, so a read wrapper has no
	 * sandbox until one is assigned, and lookups need it.
	 */
	public static class WorkFlowPicklistWrapper implements BasicPickList, Externalizable
	{
		public static final long serialVersionUID = -7819828598986392899l;
		public int workFlowId;
		public Sandbox sandbox;
		public WorkFlowPicklistWrapper(Sandbox sandbox, int workFlowId)
		{
			this.workFlowId = workFlowId;
			this.sandbox = sandbox;
		}

		public WorkFlowPicklistWrapper()
		{
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException
		{
			// The leading int (written as 0) is read and discarded before the workflow id.
			in.readInt();
			workFlowId = in.readInt();
		}
		@Override
		public void writeExternal(ObjectOutput out) throws IOException
		{
			out.writeInt(0);
			out.writeInt(workFlowId);
		}

		public WorkFlowItemList getItemList()
		{
			return sandbox.getWorkFlowItemList(workFlowId);
		}

		@Override
		public ExtIterator iterator2()
		{
			return getItemList().nodeIterator();
		}

		@Override
		public Object getByKey(String id)
		{
			return getItemList().getByName(id);
		}

		@Override
		public BasicPickListEntry getEntryById(long id)
		{
			return getItemList().findByInternalId(id);

		}


		@Override
		public Object getByName(String name)
		{
			return getItemList().getByName(name);
		}


		@Override
		public String describe()
		{
			return MessageFormat.format(ViewDefinition.resourceBundle.getString("Workflows"), getItemList());
		}


		@Override
		public TreeNode asTree()
		{
			return null;
		}


		@Override
		public boolean isBuiltIn()
		{
			return false;
		}


		@Override
		public boolean isEmpty()
		{
			return getItemList().isEmpty();
		}


		@Override
		public BasicPickList copyFor(FieldSandbox sandbox)
		{
			// Returns null; the workflow helpers ignore setPickList, so this wrapper is never
			// replaced by a copy.
			return null;
		}


		@Override
		public void setParentItem(EditableNamedItem parent)
		{
			// ignore
		}


		@Override
		public void setName(String text)
		{
			// ignore

		}


		@Override
		public String getName()
		{
			return getItemList().toString();
		}


		@Override
		public Object clone()
		{
			return new WorkFlowPicklistWrapper(sandbox, workFlowId);
		}

	}

	 /**
	  * Presents the nodes of one workflow item (picked by stateId) from the sandbox's workflow
	  * list as a pick list; the state helper's editor sets stateId before each edit.
	  */
	 public static
	 class WorkFlowStatePicklistWrapper implements BasicPickList, Externalizable
	{
		public static final long serialVersionUID = -7819828598986392899l;
		public int workFlowId;
		public Sandbox sandbox;
		/**
		 * Set by the state helper's editor from the current row; neither is externalized or copied
		 * by clone, so a new wrapper starts at 0.
		 */
		public long stateId, nodeId;
		public WorkFlowStatePicklistWrapper(Sandbox sandbox, int workFlowId)
		{
			this.workFlowId = workFlowId;
			this.sandbox = sandbox;
		}

		public WorkFlowStatePicklistWrapper()
		{
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException
		{
			in.readInt();
			workFlowId = in.readInt();
		}
		@Override
		public void writeExternal(ObjectOutput out) throws IOException
		{
			out.writeInt(0);
			out.writeInt(workFlowId);
		}

		public WorkFlowItemList getItemList()
		{
			return sandbox.getWorkFlowItemList(workFlowId);
		}

		public LinkedNodeList getStateNodes()
		{
			// An unknown workflow gives an empty node list, so every lookup finds nothing and
			// isEmpty returns true.
			WorkFlowItem item = getItemList().findByInternalId(stateId);
			if (item != null)
				return item.getNodes();
			else
				return new LinkedNodeList();
		}
		@Override
		public ExtIterator iterator2()
		{
			return getStateNodes().nodeIterator();
		}

		@Override
		public Object getByKey(String id)
		{
			ExtIterator it = iterator2();
			// Linear scan comparing each node's text with the key; the iterator is reset first so
			// the scan starts at the first node.
			it.reset();
			while (it.hasNext())
			{
				WorkFlowNode node = (WorkFlowNode) it.next();
				if (node.toString().equals(id))
					return node;
			}
			return null;
		}

		@Override
		public BasicPickListEntry getEntryById(long id)
		{
			ExtIterator it = iterator2();
			it.reset();
			while (it.hasNext())
			{
				final WorkFlowNode node = (WorkFlowNode) it.next();
				// Matches by state id and wraps the node in an entry that takes its name and id
				// from the node; clone returns the same entry.
				if (node.getStateId() == id)
				{
					return new TrivialPickListEntry()
					{

						@Override
						public void setName(String text)
						{
						}

						@Override
						public String getName()
						{
							return node.toString();
						}

						@Override
						public long getInternalId()
						{
							return node.getStateId();
						}

						@Override
						public Object clone()
						{
							return this;
						}
					};
				}

			}
			return null;

		}


		@Override
		public Object getByName(String name)
		{
			return getByKey(name);
		}


		@Override
		public String describe()
		{
			return ViewDefinition.resourceBundle.getString("WorkflowStates");
		}


		@Override
		public TreeNode asTree()
		{
			return null;
		}


		@Override
		public boolean isBuiltIn()
		{
			return false;
		}


		@Override
		public boolean isEmpty()
		{
			return getStateNodes().isEmpty();
		}


		@Override
		public BasicPickList copyFor(FieldSandbox sandbox)
		{
			return null;
		}


		@Override
		public void setParentItem(EditableNamedItem parent)
		{
			// ignore
		}


		@Override
		public void setName(String text)
		{
			// ignore

		}


		@Override
		public String getName()
		{
			return describe();
		}


		@Override
		public Object clone()
		{
			// The copy keeps sandbox and workflow id but not stateId or nodeId.
			return new WorkFlowStatePicklistWrapper(sandbox, workFlowId);
		}

	}



	/**
	 * Makes a field's values the workflows of its view provider: input is matched by name against
	 * the workflow list and stored as string data with the workflow's id.
	 */
	public static class WorkFlowEnumeratedValuesHelper implements UserField.EnumeratedValuesHelper
	{
		public BasicPickList pickList;
		public DefaultField field;
		public WorkFlowEnumeratedValuesHelper()
		{
		}

		public WorkFlowEnumeratedValuesHelper(Sandbox sandbox, DefaultField messageField)
		{
			// The wrapper is keyed by the field's provider id, so it lists the workflows of that
			// view.
			this.pickList = new WorkFlowPicklistWrapper(sandbox, messageField.getProviderId());
			this.field = messageField;
		}
		@Override
		public void setPickList(BasicPickList pickList)
		{
			// ignore
		}

		@Override
		public BasicPickList getPickList()
		{
			return pickList;
		}

		@Override
		public FieldData toStorageData(FieldSandbox sandbox, FieldData data) throws FieldPutDataException
		{
			Object entry = toPickListEntry(sandbox, data);
			if (entry instanceof BasicPickListEntry)
			{
				BasicPickListEntry entrySource = (BasicPickListEntry)entry;
				data = new FieldStringData.WithID(sandbox, entrySource.getName(),
					entrySource.getInternalId());
			}
			return data;
		}


		@Override
		public Object toPickListEntry(FieldSandbox sandboxSource, FieldData data) throws FieldPutDataException
		{
			// String data is trimmed in place, so the caller's object changes. Non-string data
			// trips Verify, and null data then fails on format2.
			if (data instanceof FieldStringData)
			{
				((FieldStringData)data).trimValue();
			}
			else
				Verify.checkWithMessage(false,
					"This should be a string field:" + (data == null ? "NULL" : data.getText()));
			String dataStr = data.format2((FieldFormat) null);
			// Empty text means no entry, and unknown text comes back as the data itself, which
			// toStorageData stores unchanged.
			if (dataStr.length() == 0)
				return null;

			Object entry = pickList.getByName(dataStr);
			if (entry == null)
				return data;
			else
			{
				if (entry instanceof BasicPickListEntry)
					return entry;
				// A hit that isn't an entry is wrapped so it reads as one: the typed name, plus
				// the node's state id for a workflow node, or -1 otherwise.
				final String displayName = dataStr;
				final Object found = entry;
				return new TrivialPickListEntry()
				{

					@Override
					public void setName(String text)
					{
					}

					@Override
					public String getName()
					{
						return displayName;
					}

					@Override
					public long getInternalId()
					{
						if (found instanceof WorkFlowNode)
							return ((WorkFlowNode)found).getStateId();
						else
							return -1;
					}

					@Override
					public Object clone()
					{
						return this;
					}
				};
			}
		}

		@Override
		public GridCellRenderer getRenderer(FieldCellRendererContainer container)
		{
			return new GridCellComboBoxRenderer();
		}
		@Override
		public GridCellEditor getEditor(FieldCellEditorContainer container)
		{
			// The combo box lists every item of the wrapper; the subclass overrides this to list
			// only the nodes of the row's workflow.
			IteratorListModel model = new IteratorListModel(pickList.iterator2(), true);
			return new GridCellComboBoxEditor(model);
		}

		public Sandbox getSandbox()
		{
			// Requires a WorkFlowPicklistWrapper; the state subclass overrides this for its own
			// wrapper.
			return ((WorkFlowPicklistWrapper) pickList).sandbox;
		}

		public void applyWorkFlowValue(Sandbox sandbox, FieldDataProvider po, Field messageField, FieldData val, FieldContext context)
		{
			if (po instanceof ViewFieldDataProvider)
			{
				// The stored value id selects the workflow. When it matches a workflow item, that
				// item and its start node's state id are passed on. Otherwise the row gets a null
				// workflow and start -1, for example when the value carries no id.
				long wfId = -1;
				if (val instanceof FieldStringData)
				{
					wfId = ((FieldStringData) val).getValueId();
				}
				WorkFlowItem flow = null;
				long start = -1;
				BasicPickListEntry entry = pickList.getEntryById(wfId);
				if (entry instanceof WorkFlowItem)
				{
					flow = (WorkFlowItem) entry;
					WorkFlowNode node = flow.getStartNode();
					if (node != null)
						start = node.getStateId();
				}
				((ViewFieldDataProvider)po).setWorkFlow(flow, start);
			}
		}

		public long getWorkFlowId(Field messageField, FieldDataProvider po)
		{
			UserDataBlock udb = po.getUserDataBlock();
			if (udb != null)
			{
				// Reads the workflow id stored in the row for messageField, or -1 when the row has
				// no data block or the value isn't string data.
				FieldData l = udb.getFieldData(getSandbox(), messageField, null);
				if (l instanceof FieldStringData)
				{
					return ((FieldStringData) l).getValueId();
				}
			}
			return -1;
		}

		@Override
		public String maskLabel(FieldDataProvider context, int currentPosition, int totalIndentWidth)
		{
			long messageId = getWorkFlowId(field, context);

			// The mask shows the workflow matched by the row's stored id, or an empty string when
			// there is none.
			if (messageId != -1)
			{
				BasicPickListEntry entry = pickList.getEntryById(messageId);
				if (entry != null)
					return entry.toString();
			}
			return "";
		}

		@Override
		public int getLevel(FieldDataProvider context)
		{
			return 0;
		}
	}

	/**
	 * Values are the nodes of the row's workflow: storing a state moves the row to that node
	 * instead of setting a workflow.
	 */
	public static class WorkFlowStateEnumeratedValuesHelper extends WorkFlowEnumeratedValuesHelper
	{


		public WorkFlowStateEnumeratedValuesHelper()
		{
		}

		public WorkFlowStateEnumeratedValuesHelper(Sandbox sandbox, DefaultField field)
		{
			this.pickList = new WorkFlowStatePicklistWrapper(sandbox, field.getProviderId());
			this.field = field;
		}



		@Override
		public void applyWorkFlowValue(Sandbox sandbox, FieldDataProvider po,
			Field field, FieldData val, FieldContext context)
		{
			if (po instanceof ViewFieldDataProvider)
			{
				// The value id is the target state (-1 without one). The refresh flag is false
				// only when the context is a vote being cast.
				long stateId = -1;
				if (val instanceof FieldStringData)
				{
					stateId = ((FieldStringData) val).getValueId();
				}
				((ViewFieldDataProvider)po).setNodeIdRefresh(stateId, !(context instanceof ViewFieldDataProvider.CastVote));
			}
		}

		@Override
		public Sandbox getSandbox()
		{
			return ((WorkFlowStatePicklistWrapper) pickList).sandbox;
		}

		@Override
		public GridCellEditor getEditor(FieldCellEditorContainer container)
		{
			Sandbox sandbox = container.getSandbox();
			FieldDataProvider dataProvider = container.getDataProvider();
			container.getOwner();
			java.util.List allFields = sandbox.getViewFieldListProvider(field.getProviderId()).viewDefinition.getViewFields();
			for (Iterator dIt = allFields.iterator(); dIt.hasNext(); )
			{
				ViewField vf = (ViewField) dIt.next();

				// Uses the first view field flagged 134217728 (the workflow field) to learn the
				// row's workflow. With no row or no such field, there is no editor.
				if (dataProvider != null && vf.hasFlags(134217728))
				{
					long currentWorkFlowId = getWorkFlowId(vf, dataProvider);
					IteratorListModel model = null;
					((WorkFlowStatePicklistWrapper) pickList).stateId = currentWorkFlowId;
					((WorkFlowStatePicklistWrapper) pickList).nodeId = getWorkFlowId(field, dataProvider);
					// The shared wrapper is pointed at this row's workflow and current state
					// before the model is built, so later lookups on it follow the row last
					// edited.
					model = new IteratorListModel(pickList.iterator2(), false);
					return new GridCellComboBoxEditor(model);
				}
			}
			return null;
		}

	}

}
