package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.GenericFieldWithSuppressValues;
import com.selsaza.psnext.fieldengine.ValueMapProvider;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.ModifyTracker;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SuppressableValues;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 *  This class tells the program how to store field data specific to a
 *  resource assignment's cost source.
**/
public class ResAssignmentCostSourceField extends DefaultField
					implements FieldGridCellRendererProvider, FieldGridCellEditorProvider
							  ,ValueMapProvider, SuppressableValues
{
	public static ResourceBundle bundle8 = ExtResourceBundle.load("projectplanner.ResAssignmentCostSourceField");
	
	public static final long serialVersionUID = 1L;

	public Map valueMap = null;
	
	private List valueList = null;

	private HashSet suppressedValues = null;

	/**
	 * No-arg constructor needed by persistence system.
	**/
	public ResAssignmentCostSourceField()
	{
	}

	public ResAssignmentCostSourceField(Sandbox sandbox, int fieldId, int providerFlags,
										   ResourceBundle bundle, String nameKey, String dimensionID)
	{
		super(fieldId, providerFlags, 1, bundle, nameKey, null,
				new FieldStringData(sandbox), FieldDataOperator.getParentOperator());

		setLabel(dimensionID);
	}

	/**
	 * Store some new data into the field.
	**/
	@Override
	public void storeData(FieldSandbox sandbox, FieldDataProvider provider, FieldData data, Slot slot, FieldContext context)
		 throws FieldPutDataException
	{

		// A match is made against the translated strings, so only one of the six localized labels
		// is accepted; any other value throws.
		Map.Entry vme = findEntryFor(data);

		if (vme != null)	// if it matched one of the translated data strings
		{
			// The stored index is the label's position in the value list, where position 0 means
			// code 1. Providers that are not an Accessor accept the value without storing
			// anything.
			if (provider instanceof Accessor)
            {
				((Accessor) provider).setRateMode(getValueList().indexOf(vme.getValue()));
            }
			if (provider instanceof ModifyTracker)
            {
				((ModifyTracker) provider).markModified();
            }
		}
		else
		{
			throw new FieldPutDataException(bundle8.getString("ResAssignSourceErrMsg"));
		}
	}

	/**
	 * This method reads the index of the current value map value and 
	 * returns the string at that index
	**/
	private Object selectedValue(FieldDataProvider provider)
	{
		int selectedIdx = 0;
		if (provider instanceof Accessor)
        {
			// A negative stored index is clamped to 0, so an unset selection reads as the first
			// entry (the "Resource" label).
			selectedIdx = Math.max(((Accessor) provider).getRateMode(), 0);
        }
		return getValueList().get(selectedIdx);
	}

	/**
	 * Fetch the current data for the field, given the context.
	**/
	@Override
	public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider provider, Slot slot)
	{
		return new FieldStringData(sandbox, (String) selectedValue(provider));
	}


	/**
	 * This method determines whether the field can be modified depending on the 
	 * provider
	**/
	@Override
	public boolean isWritable(FieldSandbox sandbox, FieldDataProvider provider, Slot slot, FieldContext context)
	{
		if (!super.isWritable(sandbox, provider, slot, context))
        {
			return false;
        }
		if (provider instanceof Project)             // a project is editable only when it is a template
		{
			// Even when the superclass allows writing, a project may be edited only when its
			// template flag is set.
			return ((Project)provider).isTemplateFlag();
		}
		return true;
	}

	/**
	 * This method gets the renderer depending on the container
	**/
	@Override
	public GridCellRenderer getRenderer(FieldCellRendererContainer containerObj)
	{
		GridCellComboBoxRenderer renderer = new GridCellComboBoxRenderer();
		return renderer;
	}

	/**
	 * This method gets the editor depending on the container
	**/
	@Override
	public GridCellEditor getEditor(FieldCellEditorContainer containerObj)
	{
		FieldDataProvider provider = containerObj.getProvider();
		// The combo box choices come from iterateValues, seeded with the current selection so
		// that it stays listed.
		GridCellComboBoxEditor editor = new GridCellComboBoxEditor(new IteratorListModel(iterateValues(selectedValue(provider))));
		return editor;
	}

	/**
	 * This method returns the List of strings for the available values in the 
	 * value map
	**/
	@Override
	public List getValueList()
	{
		if (valueList == null)
        {
			// The list is built once, in the map's insertion order, so list indexes stay aligned
			// with codes 1 to 6.
			valueList = new ArrayList(getValueMap().values());
        }
		return valueList;
	}

	/**
	 * The value map associates integer codes with translated strings, in
	 * insertion order.
	**/
	@Override
	public Map getValueMap()
	{
		if (valueMap == null)
		{
			// LinkedHashMap keeps codes 1 to 6 in order. The labels are read from the bundle once
			// and cached for the life of the field.
			valueMap = new LinkedHashMap(6);
			valueMap.put(new Integer(1), bundle8.getString("Resource"));
			valueMap.put(new Integer(2), bundle8.getString("Assignment"));
			valueMap.put(new Integer(3), bundle8.getString("JobClass"));
			valueMap.put(new Integer(4), bundle8.getString("Org"));
			valueMap.put(new Integer(5), bundle8.getString("EffectiveJobClass"));
			valueMap.put(new Integer(6), bundle8.getString("EffectiveOrg"));
		}
		return valueMap;
	}

	/**
	 * Interface used to access the selected resource cost source value of an
	 * assignment, or resource templates.
	 */
	public interface Accessor
        {
        void setRateMode(int newIndex);

        int getRateMode();
        }

	@Override
	public Field asGeneric()
	{
		return new GenericFieldWithSuppressValues(this,true);
	}

	@Override
	public void applyFrom(Field fieldObj)
	{
		super.applyFrom(fieldObj);
		// Suppressed values are copied only when the source field also supports suppression;
		// otherwise the current set is kept.
		if (fieldObj instanceof SuppressableValues)
			setSuppressed(((SuppressableValues)fieldObj).getSuppressed());
	}

	@Override
	public HashSet getSuppressed()
	{
		// This may be null when nothing has ever been set.
		return suppressedValues;
	}

	@Override
	public void setSuppressed(HashSet suppressedValues)
	{
	  this.suppressedValues = suppressedValues;
	}
}
