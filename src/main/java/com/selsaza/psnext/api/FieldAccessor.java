package com.selsaza.psnext.api;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.ForumFile;
import com.selsaza.psnext.collaboration.IssueObject;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.fieldengine.BasicPickList;
import com.selsaza.psnext.fieldengine.FDPContextProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBlankableDurationData;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.fieldengine.FieldCostPerUnitData;
import com.selsaza.psnext.fieldengine.FieldCostRateData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataCodeProvider;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldDurationData;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldRateData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.FieldTimeData;
import com.selsaza.psnext.fieldengine.FieldUnitData;
import com.selsaza.psnext.fieldengine.FieldUnitRateData;
import com.selsaza.psnext.fieldengine.NamedPickList;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.fieldengine.UserField;
import com.selsaza.psnext.fieldengine.ValueMapProvider;
import com.selsaza.psnext.fieldengine.ViewFieldDataProvider;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.BasicWorkPackage;
import com.selsaza.psnext.framework.FieldUpdater;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.UnitGroup;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.NonLaborAssignment;
import com.selsaza.psnext.projectplanner.ProjectOpenNode;
import com.selsaza.psnext.projectplanner.ProjectOpenSave;
import com.selsaza.psnext.projectplanner.TimePeriodExtIterator;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.setup.LocalizableStringProvider;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Given a PSObject, field accessor provides information about fields on it
 */
public abstract class FieldAccessor implements PSObject
{
	public static ResourceBundle res = ExtResourceBundle.getBundle("api.FieldAccessor");
	private FDPContextProvider fdpContextProvider = new myFDPContextProvider();
	public Sandbox sandbox;
	
	private boolean callingProgramattically = false;
	
	public FieldAccessor(Sandbox sandbox)
	{
		try
		{
			// An accessor cannot be built without a valid login. The access failure is rethrown
			// unchecked, because constructors here declare no checked exceptions.
			AbstractSession.checkLoginStatus(this);
		}
		catch (AccessException e)
		{
			throw new RuntimeException(e);
		}
		this.sandbox = sandbox;
	}

	/**
	 * Return the low level field data provider object
	 * 
	 * @return field data provider object
	 */
	public abstract FieldDataProvider getFieldDataProvider();

	/**
	 * Return the category of field
	 * 
	 * @return category of the field
	 */
	@Override
	public abstract String getCategoryName();
	public abstract int getCategory();

	@Override
	public abstract String toString();

	public abstract boolean changesCriticalPath();

	/**
	 * @return the project whose critical path is recalculated before fields are read, or null
	 */
	public com.selsaza.psnext.projectplanner.Project getCriticalPathProvider()
	{
		return null;
	}

	/**
	 * returns true if the object <code>getCriticalPathProvider</code> does not
	 * return null.
	 * 
	 * @return true if there is a critical path provider
	 */
	public boolean hasCriticalPathProvider()
	{
		// return true if context points to a critical path provider
		return getCriticalPathProvider() != null;
	}

	/**
	 * Mark project as needs critical path recalculation by marking all 
	 * available projects as dirty if the context does not point to a critical path provider
	 */
	private void setCriticalPathNeeded()
	{
		if (!changesCriticalPath())
			return;

		if (!hasCriticalPathProvider())
		{
			Iterator iter = sandbox.getProjectIterator(164033L);

			while (iter.hasNext())
			{
				com.selsaza.psnext.projectplanner.Project project = (com.selsaza.psnext.projectplanner.Project)iter.next();
				project.markDirty();
			}
		}
	}

	/**
	 * Call CP calculation if the field is multi-valued
	 */
	private void calculateCriticalPathIfNeeded(Field field)
	{
		if (field.isMultiValued())
			calculateCriticalPathIfNeeded();
	}

	/**
	 * If this accessor has a critical path provider, its critical path is recalculated
	 */
	private void calculateCriticalPathIfNeeded()
	{
		if (hasCriticalPathProvider())
			getCriticalPathProvider().reschedule();
	}

	/**
	 * @param name Name of the field, for example, "Projects Notes".
	 * @return a list of possible values for the field
	 */
	public static List getFieldValues(String name) throws DataFormatException, PSException
	{
		// The base version always fails the requirement. Subclasses must hide it with their own
		// static method.
		Verify.require(false, "If you want to use this method, then you must implement this method in your derived FieldAccessor.");
		return null;
	}

	/**
	 * set the possible values for the field.
	 * @param name Name of the field, for example, "Projects Notes".
	 * @param values  Values to set
	 */
	public static void setFieldValues(String name, List values) throws DataFormatException, PSException
	{
		Verify.require(false, "If you want to use this method, then you must implement this method in your derived FieldAccessor.");
	}
	
	/**
	 * Set a field. The type of the value must match the data type of the field.
	 * 
	 * @param fieldName name of the field to set
	 * @param value can be Integer, Double, String, Boolean, Date, CostData, Long or List
	 */
	public void setValue(String fieldName, Object value) throws PSException 
	{
		// Dispatches on the field's data type code. The value's Java class must match exactly:
		// Integer for 0 and 5, Double for the numeric group, and so on. A Long is not accepted
		// where an Integer is expected.
		Field field = findField(fieldName);
		// A null value clears the field whatever its type, with no type check.
		if (value == null)
		{
			doFieldPutData(field, null, null);
			return;
		}
		boolean typeMismatch = false;
		switch (field.getDataType())
		{
			case 0:
			case 5:
				if (value instanceof Integer)
				{
					Integer i = (Integer)value;
					setIntField(field, i.intValue(), null);
				}
				else
				{
					typeMismatch = true;
				}
				break;

			case 1:
			case 6:
			case 7:
			case 9:
			case 15:
			case 16:
			case 17:
				if (value instanceof Double)
				{
					Double d = (Double)value;
					setDoubleField(field, d.doubleValue(), null);
				}
				else
				{
					typeMismatch = true;
				}
				break;

			case 2:
				if (value instanceof String)
				{
					setStringField(field, (String)value, null);
				}
				else
				{
					typeMismatch = true;
				}
				break;

			case 3:
				if (value instanceof Boolean)
				{
					Boolean b = (Boolean)value;
					setBooleanField(field, b.booleanValue(), null);
				}
				else
				{
					typeMismatch = true;
				}
				break;

			case 4:
				if (value instanceof Date)
				{
					setDateField(field, (Date)value, null);
				}
				else
				{
					typeMismatch = true;
				}
				break;

			case 8:

				// Type 8 also takes a plain Double, which is wrapped in CostData.
				if (value instanceof CostData)
				{
					setCostField(field, (CostData)value, null);
				}
				else if (value instanceof Double)
				{
					//a cost can also be given as a Double
					setCostField(field, new CostData(((Double)value).doubleValue()), null);
				}
				else
				{
					typeMismatch = true;
				}
				break;
			case 10:
				if (value instanceof Long)
				{
					Long l = (Long)value;
					setLongField(field, l.longValue(), null);
				}
				else
				{
					typeMismatch = true;
				}
				break;
			case 12:
				if (value instanceof List)
				{
					setListField(field, (List)value);
				}
				else
				{
					typeMismatch = true;
				}
				break;

			// Codes with no case here, such as 11, 13 or 14, are rejected before any type check.
			default:
				throw new PSException(MessageFormat.format(res.getString("fieldDataIdWrong"), fieldName));
		}
		if (typeMismatch)
		{
			throw new DataFormatException(MessageFormat.format
					  (res.getString("valueParamWrong"),
					  field.getName(), 
					  getPrimitiveDataTypeStr(field.getDataType())));
			
		}
	}

	/**
	 * Builds field data from an object.
	 * @param sandbox -the sandbox
	 * @param type - Field type identifier
	 * @param valueObject - value object for type
	 * @return - the FieldData
	 * @throws DataFormatException - if value object is not of correct type
	 * @throws PSException
	 */
	public static FieldData buildFieldData(Sandbox sandbox, int type, Object valueObject) throws DataFormatException, PSException
	{
		// Builds unsaved field data from a boxed value. Unlike setValue, type 8 here accepts only
		// a Double, not CostData.
		boolean typeMismatch = false;
		FieldData data = null;

		switch (type)
		{
			case 0:
			case 5:
				if (valueObject instanceof Integer)
				{
					Integer i = (Integer)valueObject;
					data = buildIntFieldData(sandbox, type, i.intValue());
				}
				else
				{
					typeMismatch = true;
				}
				break;

			case 1:
			case 6:
			case 7:
			case 8:
			case 9:
			case 15:
			case 16:
			case 17:
				if (valueObject instanceof Double)
				{
					Double d = (Double)valueObject;
					data = buildDoubleFieldData(sandbox, type, d.doubleValue());
				}
				else
				{
					typeMismatch = true;
				}
				break;

			case 2:
				if (valueObject instanceof String)
				{
					String str = (String)valueObject;
					data = new FieldStringData(sandbox, str);
				}
				else
				{
					typeMismatch = true;
				}
				break;

			case 3:
				if (valueObject instanceof Boolean)
				{
					boolean b = ((Boolean) valueObject).booleanValue();
					data = new FieldBooleanData(sandbox, b);
				}
				else
				{
					typeMismatch = true;
				}
				break;

			case 4:
				if (valueObject instanceof Date)
				{
					Date d = (Date)valueObject;
					// Dates are converted to stored form before being kept as a long.
					long t = (Util.toStoredDate(new Date(d.getTime()))).getTime();
					data = buildLongFieldData(sandbox, type, t);
				}
				else
				{
					typeMismatch = true;
				}
				break;
			case 10:
				if (valueObject instanceof Long)
				{
					Long l = (Long)valueObject;
					long t = l.longValue();
					data = buildLongFieldData(sandbox, type, t);
				}
				else
				{
					typeMismatch = true;
				}
				break;
			case 12:
				if (valueObject instanceof List)
				{
					List list = (List)valueObject;
					// The element prototype is always a string, and each element is cast to
					// String. A non-String element causes a ClassCastException.
					FieldListData fld = new FieldListData(sandbox, new FieldStringData());
					String str;
					for (Iterator iter = list.iterator(); iter.hasNext();)
					{
						str = (String)iter.next();
						fld.addElement(new FieldStringData(sandbox, str));
					}
					data = fld;
				}
				else
				{
					typeMismatch = true;
				}
				break;

			default:
				throw new PSException(MessageFormat.format(res.getString
						  ("Field_data_type_identifier"),String.valueOf(type)));
		}
		if (typeMismatch)
		{
			// valueObject is non-null here only if the caller passed non-null. A null fails on
			// getClass().
			throw new DataFormatException(MessageFormat.format
					  (res.getString
					    ("The_data_being_used_to_set"),
					   getPrimitiveDataTypeStr(type),
					   valueObject.getClass().getName()));
		}

		return data;
	}

	/**
	 * Sets a String field to the String value.
	 * 
	 * @param name name of the field to set
	 * @param val the value to set the field to
	 * @throws DataFormatException if the field is not a String field
	 * @throws PSException for any unhandled exception occur. E.g SystemException
	 */
	public void setStringField(String name, String val) throws DataFormatException, PSException
	{
		try
		{
			setStringField(findField(name), val, null);
		}
		catch (Throwable exc)
		{
			throw PSException.wrap(this, exc);
		}
	}
	
	/**
	 * Sets a String field, specifying that this method is being called 
	 * programatically (not by the user.) In some cases this will 
	 * allow customization based on intent of the call.
	 * Example: allow administrative data to be updated in a way that would not 
	 * normally be allowed when explicitly requested by the user. 
	 * By default, this method calls setStringField() without the editable check.
	 * @param name name of the field to set
	 * @param val the value to set the field to
	 * @throws DataFormatException if the field is not a String field
	 */
	public void setStringFieldProgramattically( String name, String val) throws DataFormatException, PSException
	{
		// The flag is an instance field and is reset in finally, so an exception cannot leave
		// later user calls bypassing the editable check. It is not guarded for concurrent use of
		// one accessor.
		callingProgramattically = true;
		try
		{
			setStringField(name,val);
		}
		finally
		{
		  callingProgramattically = false;
		}
	}

    public void setStringField( Field field, String val, Slot slot) throws DataFormatException, PSException
    {
        try 
         {
            if ( field.getDataType() == 2 )
            {
                // If we're given a non-null locale, then the user has been
                // working with localized values, and we want to change the
                // values to the real (non-localized) values.
                if (sandbox.getLocale() != null) {
                    if ( field instanceof ValueMapProvider ) {
                        List values = ((ValueMapProvider)field).getValueList();
                        System.out.println(values);
                        // The loop does not stop at the first hit. If several entries match, the
                        // last matching one wins.
                        for(Iterator iter = values.iterator(); iter.hasNext(); ) {
                            Object obj = iter.next();
                            if (obj instanceof LocalizableStringProvider) {
                                LocalizableString ls = ((LocalizableStringProvider)obj).getLocalizableString();
                                if (ls.getForLocale(sandbox.getLocale()).equals(val)) {
                                    val = ls.getLocalized();                                    
                                }
                            }
                        }
                    }
                    else if (field instanceof UserField.EditablePickListProvider) 
                    {
                        BasicPickList pickList = ((UserField.EditablePickListProvider) field).getPickList();
                        if (pickList instanceof NamedPickList) {
                            val = ((NamedPickList)pickList).translateValue(sandbox, sandbox.getLocale(), val);
                        }
                    }
                }
                
                FieldStringData fsd = null;
                
                // A null string is passed as null data, which clears the field.
                if (val != null) {
                    fsd = new FieldStringData(sandbox, val);
                }
                doFieldPutData(field, fsd, slot);
            }
            else
            {
                throw new DataFormatException (MessageFormat.format(
                        res.getString("The_field_0_is_not_a_1_"),
                        field.getName(), 
                        res.getString("String"), 
                        getPrimitiveDataTypeStr(field.getDataType()), 
                        res.getString("set")));
            }
        } catch (Throwable e) 
        {
            throw PSException.wrap(this, e);
        }
    }
    

	/**
	 * Sets a long field to a long value
	 * 
	 * @param name name of the field to set
	 * @param val the value to set the field to
	 * 
	 * @throws DataFormatException if field doesn't accept long type
	 */
	public void setLongField(String name, long val) throws DataFormatException, PSException
	{
		try
		{
			setLongField(findField(name), val, null);
		}
		catch(Throwable t)
		{
			throw PSException.wrap(this, t);
		}
	}

	/**
	 * Sets a long field to a long value
	 * 
	 * @param field field to set
	 * @param val the value to set the field to
	 * @param slot slot of the field
	 * 
	 * @throws DataFormatException if field doesn't accept long type or field is
	 *             null
	 */
	public void setLongField(Field field, long val, Slot slot) throws DataFormatException, PSException
	{
		try 
		{
			// DataFormatException from the builder is replaced with a message naming the field and
			// the expected type. Every other failure is wrapped unchanged.
			FieldData data = buildLongFieldData(this.sandbox, field.getDataType(), val);
			doFieldPutData(field, data, slot);
		}
		catch (DataFormatException exc)
		{
			throw new DataFormatException(MessageFormat.format
					  (res.getString
					    ("The_field_0_is_not_a_1_"),
					   field.getName(), 
					   res.getString("long"),
					   getPrimitiveDataTypeStr(field.getDataType()),
					   res.getString("set")));
		}
		catch (Throwable oops)
		{
			throw PSException.wrap(this, oops);
		}
	}
	
	/**
	 * Only types 4, 5 and 10 take a long. The value is stored as given with no unit conversion, so
	 * a type 5 long is milliseconds.
	 */
	private static FieldData buildLongFieldData(Sandbox sandbox, int type, long val) throws DataFormatException, PSException
	{
		try
		{
			FieldData data = null;
		
			switch (type)
			{
				case 4:
					data = new FieldDateData(sandbox, val);
					break;
				case 5:
					data = new FieldDurationData(sandbox, val, TimeScale.hour);
					break;
				case 10: 
					data = new FieldTimeData(sandbox, val);
					break;
				default:
					throw new DataFormatException(res.getString("Bad_field_data_type_"));
			}
			
			return data;
		}
		catch (Throwable oops)
		{
			throw PSException.wrap(null, oops);
		}
	}

	/**
	 * Sets a double field to a double value
	 * 
	 * @param name name of the field to set
	 * @param val the value to set the field to
	 * 
	 * @throws DataFormatException if field doesn't accept double type
	 */
	public void setDoubleField(String name, double val) throws DataFormatException, PSException
	{
		try 
		{
			setDoubleField(findField(name),val, null);
		}
		catch (Throwable e) 
		{
			throw PSException.wrap(this, e);
		}
	}

	/**
	 * Sets a double field to a double value
	 * 
	 * @param field field to set
	 * @param val the value to set the field to
	 * @param slot slot of the field
	 * 
	 * @throws DataFormatException if field doesn't accept double type
	 */
	public void setDoubleField(Field field, double val, Slot slot) throws DataFormatException, PSException
	{
		try 
		{
			FieldData data = buildDoubleFieldData(sandbox, field.getDataType(), val);
			if (field.getDataType() == 16)
			{
				// Amounts in the hour unit group are held in milliseconds, as getDoubleField expects
				FieldData current = field.getDataForced(sandbox, getFieldDataProvider(), slot, getFieldDataProvider().getSummaryIterator(), null);
				if (current instanceof FieldUnitData && ((FieldUnitData)current).getUnitGroup() != null
						&& ((FieldUnitData)current).getUnitGroup().getInternalId() == -10)
				{
					((FieldUnitData)data).setAll(val * 3600000L, ((FieldUnitData)current).getUnitGroup(), ((FieldUnitData)current).getUnit());
				}
			}
			doFieldPutData(field, data, slot);
		}
		catch(DataFormatException exc)
		{
			throw new DataFormatException(MessageFormat.format
					  (res.getString
					    ("The_field_0_is_not_a_1_"),
					   field.getName(), 
					   res.getString("double"),
					   getPrimitiveDataTypeStr(field.getDataType()),
					   res.getString("set")));
			
		}
		catch (Throwable exc)
		{
			throw PSException.wrap(this, exc);
		}
	}
	
	/**
	 * Maps a double in user units to the stored form for each numeric type. The matching read-side
	 * conversions are in getDoubleField(FieldData).
	 */
	private static FieldData buildDoubleFieldData(Sandbox sandbox, int dataType, double val) throws DataFormatException
	{
		FieldData data = null;

		switch (dataType)
		{
			case 1:
				data = new FieldDoubleData(sandbox, val);
				break;
			case 5:
				// Type 5 takes hours and stores milliseconds. For example, 1.5 becomes 1.5 ×
				// 3.6E06 = 5,400,000 ms. The cast truncates any fraction of a millisecond.
				data = new FieldDurationData(sandbox, (long)(val*3.6E06), TimeScale.hour);
				break;
			case 6:
				data = new FieldRateData(sandbox, (double)val, TimeScale.hour, TimeScale.hour);
				break;
			case 7:
				// Effort is scaled the same way, from hours to milliseconds: 2.0 becomes
				// 7,200,000.
				data = new FieldEffortData(sandbox, (double)val*3.6E06, TimeScale.hour);
				break;
			case 8:
				data = new FieldCostData(sandbox, val);
				break;
			case 9:
				// A cost rate is given per hour and stored per millisecond. For example, 36.0
				// becomes 0.00001. getDoubleField multiplies by 3.6E06 to undo this.
				data = new FieldCostRateData(sandbox, (double)val/3.6E06, TimeScale.hour);
				break;
			case 15:
				data = new FieldCostPerUnitData(sandbox);
				((FieldCostPerUnitData)data).setCostValue(val);
				break;
			case 16:
				data = new FieldUnitData(sandbox);
				((FieldUnitData)data).setAmountOnly((double)val);
				break;
			case 17:
				data = new FieldUnitRateData(sandbox);
				((FieldUnitRateData)data).setRate((double)val);
				break;
			default: 
				throw new DataFormatException(res.getString("Bad_field_data_type_"));
		}
		
		return data;
	}
	
	private static FieldData buildCostFieldData(Sandbox sandbox, int dataType, CostData val) throws DataFormatException
	{
		FieldData data = null;
		
		switch (dataType)
		{
			case 8:
				data = new FieldCostData(sandbox, val);
				break;
			default: 
			  throw new DataFormatException(res.getString("Bad_field_data_type_"));
		}
		
		return data;
	}
	
	/**
	 * Sets a CostData field to a Cost value
	 * 
	 * @param name name of the field to set
	 * @param val the value to set the field to
	 * 
	 * @throws DataFormatException if field doesn't accept CostField type
	 */
	public void setCostField(String name, CostData val) throws DataFormatException, PSException
	{
		try {
			setCostField(findField(name), val, null);
		}
		catch (Throwable e)
		{
			throw PSException.wrap(this, e);
		}
	}

	 /**
	 * Sets a CostField to a CostData value
	 * 
	 * @param field field to set
	 * @param val the value to set the field to
	 * @param slot slot of the field
	 * 
	 * @throws DataFormatException if field doesn't accept CostField type
	 */
	public void setCostField(Field field, CostData val, Slot slot) throws DataFormatException, PSException
	{
		try {
			FieldData data = buildCostFieldData(sandbox, field.getDataType(), val);
			doFieldPutData(field, data, slot);
		}
		catch(DataFormatException exc)
		{
			throw new DataFormatException(MessageFormat.format
					  (res.getString
					    ("The_field_0_is_not_a_1_"),
					   field.getName(), 
					   res.getString("CostData"),
					   getPrimitiveDataTypeStr(field.getDataType()),
					   res.getString("set")));
			
		}
		catch (Throwable exc)
		{
			throw PSException.wrap(this, exc);
		}
	}

	
	/**
	 * Sets a boolean field to a boolean value
	 * 
	 * @param name name of the field to set
	 * @param val the value to set the field to
	 * 
	 * @throws DataFormatException if field doesn't accept boolean type
	 */
	public void setBooleanField(String name, boolean val) throws DataFormatException, PSException
	{
		try {
			setBooleanField(findField(name), val, null);
		}
		catch (Throwable oops)
		{
			throw PSException.wrap(this, oops);
		}
	}

	/**
	 * Sets a boolean field to a boolean value
	 * 
	 * @param field field to set
	 * @param val the value to set the field to
	 * @param slot slot of the field
	 * @throws DataFormatException if field doesn't accept boolean type or field
	 *             is null
	 */
	public void setBooleanField(Field field, boolean val, Slot slot)
			       throws DataFormatException, PSException
	{
		try
		{			
			if (field.getDataType() == 3)
			{
				FieldBooleanData data = new FieldBooleanData(sandbox, val);
				doFieldPutData(field, data, slot);
			}
			else
			{
				throw new DataFormatException(MessageFormat.format
						  (res.getString
						    ("The_field_0_is_not_a_1_"),
						   field.getName(), 
						   res.getString("boolean"),
						   getPrimitiveDataTypeStr(field.getDataType()),
						   res.getString("set")));
			}
		}
		catch (Throwable oops)
		{
			throw PSException.wrap(this, oops);
		}
	}

	/**
	 * Sets a Date field to a Date value
	 * 
	 * @param name name of the field to set
	 * @param date the value to set the field to
	 * @throws DataFormatException if field doesn't accept date type
	 */
	public void setDateField(String name, Date date) throws DataFormatException, PSException
	{
		try {
			Field field = findField(name);
			setDateField(field, date, null);
		}
		catch (Throwable oops)
		{
			throw PSException.wrap(this, oops);
		}
	}

	/**
	 * Sets a Date field to a Date value
	 * 
	 * @param field field to set
	 * @param date the value to set the field to
	 * @param slot slot of the field
	 * @throws DataFormatException if field doesn't accept date type or field is
	 *             null
	 */
	public void setDateField(Field field, Date date, Slot slot)
			       throws DataFormatException, PSException
	{
		try
		{			
			if (date == null)
			{
				doFieldPutData(field, null, slot);
			}
			else
			{
				// Timestamp fields, matched by exact name, keep the raw instant. All other dates
				// go through stored-date conversion.
				if (!isTimestampField(field.getName()))
				{
					setLongField(field, (Util.toStoredDate(new Date(date.getTime()))).getTime(), slot);
				}
				else
				{
					setLongField(field, date.getTime(), slot);
				}
			}
		}
		catch (Throwable oops)
		{
			throw PSException.wrap(this, oops);
		}
	}
	
	/**
	 * Sets an int field to an int value
	 * 
	 * @param name name of the field to set
	 * @param val the value to set the field to
	 * 
	 * @throws DataFormatException if field doesn't accept int type
	 */
	public void setIntField(String name, int val) throws DataFormatException, PSException
	{
		try {
			setIntField(findField(name), val, null);
		}
		catch (Throwable e)
		{
			throw PSException.wrap(this, e);
		}
	}

	/**
	 * Sets an int field to an int value
	 * 
	 * @param field field to set
	 * @param val the value to set the field to
	 * @param slot slot of the field
	 *  
	 * @throws DataFormatException if field doesn't accept int type or field is
	 *             null
	 */
	public void setIntField(Field field, int val, Slot slot) throws DataFormatException, PSException
	{
		try 
		{
			FieldData data = buildIntFieldData(this.sandbox, field.getDataType(), val);
			doFieldPutData(field, data, slot);
		}
		catch(DataFormatException exc)
		{
			throw new DataFormatException(MessageFormat.format
					  (res.getString
					    ("The_field_0_is_not_a_1_"),
					   field.getName(), 
					   res.getString("int"),
					   getPrimitiveDataTypeStr(field.getDataType()),
					   res.getString("set")));
		}
		catch (Throwable oops)
		{
			throw PSException.wrap(this, oops);
		}
	}
	
	private static FieldData buildIntFieldData(Sandbox sandbox, int type, int val) throws DataFormatException, PSException
	{
		try
		{
			FieldData data = null;
		
			switch (type)
			{
				case 5:
					// An int duration is whole hours turned into milliseconds. The value is
					// widened to long first, so 1,000,000 hours gives 3.6E12 without int overflow.
					data = new FieldDurationData(sandbox,
								     ((long)val)*
						    3600000L,
								     TimeScale.hour);
					break;
				case 0:
					data = new FieldIntegerData(sandbox, val);
					break;
				default:
					throw new DataFormatException
							  (res.getString
									 ("Bad_field_data_type_"));
			}
			
			return data;
		}
		catch (Throwable oops)
		{
			throw PSException.wrap(null, oops);
		}
	}
	
	/**
	 * Sets a String List field to a List of String values
	 * 
	 * @param name name of the field to set
	 * @param objs the List of values to set the field to
	 * @throws DataFormatException if the objs contains non-String value s
	 */
	public void setStringListField(String name, List objs) throws DataFormatException, PSException
	{
		// The element check runs before any write, so a bad element leaves the field unchanged.
		try {
			if (objs != null) {
				for (Iterator iter = objs.iterator(); iter.hasNext();)
				{
					Object data = iter.next();
					if (! (data instanceof String)) {
						throw new DataFormatException(res.getString
								("One_or_more_of_the_elements"));
					  }
					}
				}
			this.setListField(name, objs);
		} catch (Throwable e) {
			throw PSException.wrap(this, e);
		}
	}

	/**
	 * Sets a List field to a List of values
	 * 
	 * @param name name of the field to set
	 * @param objs the List of values to set the field to
	 * @throws DataFormatException if the objs contains incompatible values
	 */
	public void setListField(String name, List objs)
			       throws DataFormatException, PSException
	{
		try {
			this.setListField(findField(name), objs);
		}
		catch (Throwable oops)
		{
			throw PSException.wrap(this, oops);
		}
	}

	/**
	 * Checks writability first, with a null slot. Elements are then built with the type of the
	 * field's own element prototype, so list elements need not be strings.
	 */
	private void setListField(Field field, List objs)
			       throws DataFormatException, PSException
	{
		try
		{
			if (!field.isWritable(((FieldSandbox)sandbox), getFieldDataProvider(), (Slot)null, (FieldContext)null))
			{
				throw new AccessException(this, res.getString("Field_is_not_editable_"),null);
			}

			if (field.getDataType() == 12) {
				
				calculateCriticalPathIfNeeded(field);
				
				if (objs != null) {
					FieldData fd = ((FieldListData)field.getDataCopy()).getElementPrototype();
					FieldListData fld = new FieldListData(this.sandbox, fd);
				
					for (Iterator iter = objs.iterator(); iter.hasNext();)
					{
						Object value = iter.next();
						FieldData fsd = buildFieldData(this.sandbox,
								       fd.getTypeCode(),
								       value);
						fld.addElement(fsd);
					}
					field.storeData(this.sandbox, getFieldDataProvider(), fld, null, null);
				}
				else {
					field.putCurrentData(((FieldSandbox)this.sandbox), getFieldDataProvider(), (Slot)null, (FieldContext)null);	
				}	
				
				setCriticalPathNeeded();
			}
			else {
				throw new DataFormatException(
						MessageFormat.format(
								res.getString("The_field_0_is_not_a_1_"),
								field.getName(),
								res.getString("list"),
								getPrimitiveDataTypeStr(field.getDataType()),
								res.getString("set")));
			
			}
		}
		catch (Throwable oops)
		{
			throw PSException.wrap(this, oops);
		}
	}
	
	/**
	 * Clears all data from a dated field and inputs the specified list
	 * 
	 * @param name  of field to set its datedData
	 * @param objs  list of DatedData to set the field to
	 * 
	 * @throws DataFormatException - if the objs contains incompatible value(s)
	 *              or if field is null or can not put data
	 */
	public void setDatedData(String name, List objs) throws DataFormatException, PSException
	{
		try
		{
			Field field = findField(name);
			FieldDataProvider fdp = getFieldDataProvider();
			// Existing dated data over 0 to Long.MAX_VALUE is cleared only when the field is
			// writable. The update then runs either way, and updateDatedData does its own checks.
			if (field.isWritable((FieldSandbox)sandbox, fdp, (Slot)null, (FieldContext)null))
			{
			  field.putCurrentData(this.sandbox, fdp, new Slot(0L, Long.MAX_VALUE), null);
			}
			
			if (objs != null)
			{
			   updateDatedData(field, objs);
			}
		}
		catch (Throwable oops)
		{
			throw PSException.wrap(this, oops);
		}
	}

	/**
	 * updates a dated field and inputs the specified list
	 * 
	 * @param name  of field to set its datedData
	 * @param objs  list of DatedData to set the field to
	 * 
	 * @throws DataFormatException - if the objs contains incompatible value(s)
	 *              or if field is null or can not put data
	 */
	public void updateDatedData(String name, List objs) throws DataFormatException, PSException
	{
		try
		{
			this.updateDatedData(findField(name), objs);
		}
		catch (Throwable oops)
		{
			throw PSException.wrap(this, oops);
		}
	}

	public void updateDatedData(Field field, List objs)	throws DataFormatException, PSException
	{
		try
		{
			if (objs == null) 
			{
			  field.putCurrentData(this.sandbox, getFieldDataProvider(), (Slot)null, (FieldContext)null);
			}
			else 
			{
			  // Every element is checked first, so a non-DatedData element fails before any slot
			  // is written.
			  for (Iterator iter = objs.iterator(); iter.hasNext();)
			  {
				  Object obj = iter.next();
			    
				  if (!(obj instanceof DatedData))
				  {
					  throw new DataFormatException(res.getString
							  ("One_or_more_of_the_elements"));
				  }
			  }
			  
			  for (Iterator iter = objs.iterator(); iter.hasNext();)
			  {
				  DatedData data = (DatedData)iter.next();

				  // A missing start or finish means an open slot, from 0 or to Long.MAX_VALUE.
				  long start = 0;
				  long finish = Long.MAX_VALUE;
				  if(data.getStart()!= null)
				  {
					  long s = data.getStart().getTime();
					  start = (Util.toStoredDate(new Date(s))).getTime();
				  }
				  if(data.getFinish()!= null)
				  {
					  long f = data.getFinish().getTime();
					  finish = (Util.toStoredDate(new Date(f))).getTime();
				  }
				
				  Slot curSlot = new Slot(start, finish);
			    			  
				  switch (field.getDataType())
				  {
					  // The cast relies on the element subclass matching the field type. A
					  // mismatch gives a ClassCastException, which is wrapped.
					  case 0:
					  {
						  setIntField(field, ((IntDatedData)data).getData(), curSlot);
						  break;
					  }
					  case 1:
					  case 6:
					  case 7:
					  case 9:
					  case 15:
					  case 16:
					  case 17:
					  {	  
						DoubleDatedData dd = (DoubleDatedData)data;
						// Double entries with no data are skipped, so their slots keep their
						// current values.
						if(dd.dataExists)
						{
						  setDoubleField(field, dd.getData(), curSlot);
						}
						break;
					  }	    
					  case 2:
					  {
						String s = ((StringDatedData)data).getData();
						  setStringField(field, s, curSlot);
						  break;
					  }
					  case 3:
					  {
						  boolean b = ((BooleanDatedData)data).getData();
						  setBooleanField(field, b, curSlot);
						  break;
					  }
					  case 4:
					  {
						  Date dt = ((DateDatedData)data).getData();
						  setDateField(field, dt, curSlot);
						  break;
					  }
					  case 5:
					  case 10:
					  {
						  long l;
						  l = ((LongDatedData)data).getData();
						  setLongField(field, l, curSlot);
						  break;
					  }
					  case 8:
					  {
						  CostDatedData cdd = null;

						  if(data instanceof CostDatedData)
						  {
							  cdd = (CostDatedData)data;
						  }
						  else if(data instanceof DoubleDatedData) //Cost can be entered as a Double
						  {  
							  DoubleDatedData ddd = (DoubleDatedData)data;
							  CostData cd = new CostData(ddd.mData);
							  cdd = new CostDatedData(cd, ddd.mStartDate, ddd.mFinishDate);
						  }
						  
						  if(cdd.dataExists())
					      {
						    CostData cost = (CostData)cdd.getValue();
						    setCostField(field, cost, curSlot);
					      }
						  break;
					  }
					  default:
						  throw new DataFormatException(
							    MessageFormat.format(
							    res.getString("The_field_0_is_not_a_supported"),
										field.getName()));
				  }
			  }
			}
		}
		catch (Throwable oops)
		{
			throw PSException.wrap(this, oops);
		}
	}
	
	/**
	 * Subclasses may override this to relax editability for particular fields. A false return
	 * skips isWritable in doFieldPutData.
	 */
	public boolean doIsEditableCheck(Field field) throws AccessException
	{
		// by default, perform normal checks when user calls the specific set method
		return !callingProgramattically;
	}


	/**
	 * All typed setters end here. In order: recalc the critical path for multi-valued fields,
	 * check that the field is writable, store or clear the value, then mark projects dirty. A null
	 * data clears the value at the slot.
	 */
	private void doFieldPutData(Field field, FieldData data, Slot slot) throws DataFormatException, PSException
	{
		try
		{
			calculateCriticalPathIfNeeded(field);
			
			// The writable check is skipped only when doIsEditableCheck says so. By default that
			// is while setStringFieldProgramattically is running.
			boolean editable = true;
			if (doIsEditableCheck(field))
				editable = field.isWritable(this.sandbox, getFieldDataProvider(), slot, null);
		
			if (!editable)
			{	
				throw new AccessException(this, res.getString("Field_is_not_editable_"),null);
			}
						
			// Put null value
			if(data == null)
			{
				field.putCurrentData(this.sandbox, getFieldDataProvider(), slot, null);
			}
			else
			{
				field.storeData(this.sandbox, getFieldDataProvider(), data, slot, null);
			}
			
			setCriticalPathNeeded();
		}
		catch (Throwable oops)
		{
			throw PSException.wrap(this, oops);
		}
	}

	/**
	 * Returns the value of the field
	 * 
	 * @param name the field to get
	 * @return the field value will be an Object of Integer, Double, String,
	 *         Boolean, Date, Long or a List of objects
	 * @throws PSException if the field data type is not supported
	 */
	public Object getValue(String name) throws PSException
	{
		// Types 0 and 5 both return an Integer, so a duration comes back as whole hours.
		Object result = null;
		Field field = findField(name);

		switch (field.getDataType())
		{
			case 5:
			case 0:
			{
				int val = getIntField(field, null);
				result = new Integer(val);
				break;
			}	  
			case 1:
			case 6:
			case 7:
			case 9:
			case 15:
			case 16:
			case 17:
			{
				Double d = getDoubleField(field, null);
				result = d;
				break;
			}
			case 2:
			{
				String str = getStringField(field, null);
				result = str;
				break;
			}
			case 3:
			{
				boolean b = getBooleanField(field, null);
				result = new Boolean(b);
				break;
			}
			case 4:
			{
				Date dt = getDateField(field, null);
				result = dt;
				break;
			}
			case 8:
			{
				CostData cd = getCostField(field, null);
				// getCostField returns null only when a slot is given, and here the slot is null.
				result = cd.getValue();
				break;
			}
			case 10:
			{
				long l = getLongField(field, null);
				result = new Long(l);
				break;
			}
			case 12:
			{
				List lst = getListField(field);
				result = lst;
				break;
			}
			default: 
				throw new PSException(MessageFormat.format(
						res.getString("fieldDataIdWrong"),
						name));
		}
		return result;
	}

	/**
	 * Check if a field has a null value.
	 * @param name name of the field to check
	 * @return true if the value is null
	 * @throws PSException
	 */
	public boolean isValueNull(String name) throws PSException
	{
		Field field = findField(name);
		try {
			FieldData data = field.getDataForced(sandbox, getFieldDataProvider(), null, getFieldDataProvider().getSummaryIterator(), null);
			// Data that is aggregatable, or a blank blankable duration, counts as null along with
			// an actual null.
			if(data == null || data.isAggregatable())
			{
				return true;
			}
			else
			{
				if(data instanceof FieldBlankableDurationData && ((FieldBlankableDurationData)data).isBlank())
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		} catch (Throwable throwable) {
			throw PSException.wrap(this, throwable);
		}
	}

	
	/**
	 * Converts a detached FieldData. Unlike the field overload, type 8 is read as a plain Double.
	 */
	public static Object getValue(FieldData data) throws PSException
	{
		Object result = null;
		switch (data.getTypeCode())
		{
			case 5:
			case 0:
			{
				int val = getIntField(data);
				result = new Integer(val);
				break;
			}
			case 1:
			case 6:
			case 7:
			case 9:
			case 8:
			case 15:
			case 16:
			case 17:
			{
			  Double d = getDoubleField(data);
			  result = d;;
			  break;
			}
			case 2:
			{
				String str = getStringField(data);
				result = str;
				break;
			}
			case 3:
			{
				boolean b = getBooleanField(data);
				result = new Boolean(b);
				break;
			}
			case 4:
			{
				Date dt = getDateField(data);
				result = dt;
				break;
			}
			case 10:
			{
				long l = getLongField(data);
				result = new Long(l);
				break;
			}
			case 12:
			{
				List lst = getListField(data);
				result = lst;
				break;
			}
			default:
				throw new PSException(MessageFormat.format
						(res.getString("A_field_data_type_0_is_not"),
						 data.getText()));
		}
		return result;
	}
	
	/**
	 * Get the Sting value of a String field
	 * 
	 * @param name the name of the field
	 * @return field value
	 * @throws DataFormatException if field type isn't supported, it expects a
	 *             String field
	 */
	public String getStringField(String name) throws DataFormatException, PSException
	{
		try {
			String str = getStringField(findField(name), null);
			return str;
		} catch (Throwable e) {
			throw PSException.wrap(this, e);
		}
	}
	
	/**
	 * Get the Sting value of a String field
	 * 
	 * @param field String field to get
	 * @param slot slot of the field
	 * @return field value
	 * @throws DataFormatException if field type isn't supported or field is null
	 */
	private String getStringField(Field field, Slot slot) throws DataFormatException, PSException
	{
		try
		{
			calculateCriticalPathIfNeeded();
		  String string = getStringField(field.getDataForced(this.sandbox, getFieldDataProvider(), slot, getFieldDataProvider().getSummaryIterator(), null));
		  return string;
		} 
		catch (DataFormatException exc)
		{
			throw new DataFormatException(MessageFormat.format
					  (res.getString
					    ("The_field_0_is_not_a_1_"),
					   field.getName(), 
					   res.getString("String"),
					   getPrimitiveDataTypeStr(field.getDataType()),
					   res.getString("get")));
			
		}
		catch (Throwable exc)
		{
			throw PSException.wrap(this, exc);
		}
	}
	
	private static String getStringField(FieldData data) throws DataFormatException, PSException
	{
		try
		{
			if (data == null)
			{
				// A missing string value reads as "" and never as null.
				return "";
			}
			
			if (data.getTypeCode() != 2)
		  {
			  throw new DataFormatException (res.getString("Bad_field_data_type_"));
		  }
			
			String string = ((FieldStringData)data).getString();
			return string;
		}
		catch (Throwable oops)
		{
			throw PSException.wrap(null, oops);
		}
	}

	/**
	 * Get the long value of a long field
	 * 
	 * @param name the name of the field
	 * @return field value
	 * @throws DataFormatException if field type isn't supported, it expects a
	 *             Time, Duration or Date field
	 */
	public long getLongField(String name) throws DataFormatException, PSException
	{
		try 
		{
			long l = getLongField(findField(name), null);
			return l;
		} catch (Throwable e) 
		{
			throw PSException.wrap(this, e);
		}
	}
	
	/**
	 * Get the long value of a long field
	 * 
	 * @param field - field to get
	 * @param slot - slot of the field
	 * @return field value
	 * @throws DataFormatException if field type isn't supported, it expects a
	 *             Time, Duration or Date field
	 */
	private long getLongField(Field field, Slot slot) throws DataFormatException, PSException
	{
		FieldData data = null;
		try
		{
			calculateCriticalPathIfNeeded();
		  data = field.getDataForced(this.sandbox, getFieldDataProvider(), slot, getFieldDataProvider().getSummaryIterator(), null);
			long l = getLongField(data);
			return l;
		} 
		catch (DataFormatException exc)
		{
			throw new DataFormatException(MessageFormat.format
					  (res.getString
					    ("The_field_0_is_not_a_1_"),
					   field.getName(), 
					   res.getString("long"),
					   getPrimitiveDataTypeStr(data.getTypeCode()),
					   res.getString("get")));
		}
		catch (Throwable oops)
		{
			throw PSException.wrap(this, oops);
		}
	}
	
	private static long getLongField(FieldData data) throws DataFormatException, PSException
	{
		try
		{
			// Missing time, date or duration data reads as 0.
			long l = 0;
			
			if(data != null)
			{
				switch (data.getTypeCode())
				{
					case 10:
						l = ((FieldTimeData)data).getTime();
						break;
						
					case 4:
						l = ((FieldDateData)data).getDateValue();
						break;
						
					case 5:
						l = ((FieldDurationData)data).getDuration();
						break;
					default:
						throw new DataFormatException
									(res.getString("Bad_field_data_type_"));
				}
			}
			return l;
		}
		catch (Throwable oops)
		{
			throw PSException.wrap(null, oops);
		}
	}

	/**
	 * Get the double value of a double field
	 * 
	 * @param name the name of the field
	 * @return field value
	 * @throws DataFormatException if field type isn't supported, it expects a
	 *             numeric field
	 */
	public double getDoubleField(String name) throws DataFormatException, PSException
	{
		try 
		{
			Double d = getDoubleField(findField(name), null);
			if (d == null)
			{
				return 0.0;
			}
			else
			{
				return d.doubleValue();
			}
		} catch (Throwable e) 
		{
			throw PSException.wrap(this, e);
		}
	}
	
	/**
	 * Get the CostData value of a CostField
	 * 
	 * @param field - the field 
	 * @param slot - the slot of the field
	 * @return the cost data for this field
	 * @throws DataFormatException
	 */
	private CostData getCostField(Field field, Slot slot) throws DataFormatException, PSException
	{
		FieldData data = null;
		try
		{
			calculateCriticalPathIfNeeded();
			// The read check only applies when a slot is given. An unreadable slot gives null, and
			// callers treat that as no data.
			if(slot != null) //check to see if current user can read the cost field
			{
			  if (!field.canRead(this.sandbox, getFieldDataProvider(), slot))
              {
			    return null;
              }
			}
		  data = field.getDataForced(this.sandbox, getFieldDataProvider(), slot, getFieldDataProvider().getSummaryIterator(), null);
			CostData cd = getCostField(data);
			return cd;
		} 
		catch (DataFormatException exc)
		{
			throw new DataFormatException(MessageFormat.format
				  (res.getString
					("The_field_0_is_not_a_1_"),
				   field.getName(), 
				   res.getString("CostData"),
				   getPrimitiveDataTypeStr(field.getDataType()),
				   res.getString("get")));
		}
		catch (Throwable oops)
		{
			throw PSException.wrap(this, oops);
		}
	}
	
	private static CostData getCostField(FieldData data) throws DataFormatException, PSException
	{
		try
		{
			// Null data gives a CostData of -1.0 rather than null.
			double d = -1.0d;
			
			if(data != null)
			{
				switch (data.getTypeCode())
				{
					case 8:
						d = ((FieldCostData)data).getValue();
						break;
					default:
						throw new DataFormatException
									(res.getString("Bad_field_data_type_"));
				}
			}
			return new CostData(d);
		}
		catch (Throwable oops)
		{
			throw PSException.wrap(null, oops);
		}
	}
	
	/**
	 * Get the double value of a double field
	 * 
	 * @param field double field to get
	 * @param slot slot of the field
	 * @return field value
	 * @throws DataFormatException if field type isn't supported or field is
	 *             null
	 */
	private Double getDoubleField(Field field, Slot slot) throws DataFormatException, PSException
	{
		FieldData data = null;
		try
		{
			calculateCriticalPathIfNeeded();
			if(slot != null) //check to see if current user can read the field
				if(!field.canRead(this.sandbox, getFieldDataProvider(), slot))
					return null;
			data = field.getDataForced(this.sandbox, getFieldDataProvider(), slot, getFieldDataProvider().getSummaryIterator(), null);

			Double d = getDoubleField(data);
			return d;
		} 
		catch (DataFormatException exc)
		{
			throw new DataFormatException(MessageFormat.format
					  (res.getString
					    ("The_field_0_is_not_a_1_"),
					   field.getName(), 
					   res.getString("double"),
					   getPrimitiveDataTypeStr(field.getDataType()),
					   res.getString("get")));
		}
		catch (Throwable oops)
		{
			throw PSException.wrap(this, oops);
		}
	}

	private static Double getDoubleField(FieldData data) throws DataFormatException, PSException
	{
		try
		{
			// With null data the result is -1.0, not null. A null return only comes from the slot
			// read check in the caller.
			double d = -1.0d;
			
			if(data != null)
			{
				switch (data.getTypeCode())
				{
					case 8:
						d = ((FieldCostData)data).getValue();
						break;
					case 1:
						d = ((FieldDoubleData)data).getDoubleValue();
						break;
					case 7:
						FieldEffortData fed;
						fed = (FieldEffortData)data;
						// Converts the stored effort back to hours: 7,200,000 becomes 2.0.
						d = fed.getHours()/3.6E06;
						break;
					case 5:
						FieldDurationData fdd;
						fdd = (FieldDurationData)data;
						// Reads a duration as fractional hours: 5,400,000 ms gives 1.5.
						// getIntField truncates the same data to 1.
						d = fdd.getDuration()/3.6E06;
						break;
					case 15:
						d = ((FieldCostPerUnitData)data).getCost();
						break;
					case 16: 
						FieldUnitData fud; 
						fud = (FieldUnitData)data;
						UnitGroup unit = fud.getUnitGroup();
						// Amounts in the hour unit group are held in milliseconds, so they are
						// divided back to hours. Any other unit group passes through unchanged.
						long denominator = 1; //set to a default
						//if the unit group is the special hour group then set the denominator
						// to ms in hour 
						if(unit.getInternalId() == -10)
						{
							denominator = 3600000L;
						}
						d = fud.getAmount()/denominator;
						break;
					case 17: 
						FieldUnitRateData furd; 
						furd = (FieldUnitRateData)data;
						UnitGroup unitGroup = furd.getUnitGroup();
						// Here the rate is multiplied rather than divided, because the value is
						// per unit of time. In the hour group, a stored per-ms rate becomes a
						// per-hour rate.
						long multiplier = 1; //set to a default
						//if the unit group is the special hour group then set the multiplier
						// to ms in hour 
						if(unitGroup.getInternalId() == -10)
						{
							multiplier = 3600000L;
						}
						d = furd.getRate() * multiplier;
						break;
					case 6: 
						d = ((FieldRateData)data).getRate();
						break;
					case 9:	
						d = ((FieldCostRateData)data).getRate() * 3.6E06;
						break;					
					default:
						throw new DataFormatException
									(res.getString("Bad_field_data_type_"));
				}
            }
            return new Double(d);
        }
		catch (Throwable oops)
		{
			throw PSException.wrap(null, oops);
		}
	}
	
	/**
	 * Get the boolean value of a boolean field
	 * 
	 * @param name the name of the boolean
	 * @return field value
	 * @throws DataFormatException if field type isn't supported, it expects a
	 *             Boolean field
	 */
	public boolean getBooleanField(String name) throws DataFormatException, PSException
	{
		try
		{
			boolean b = getBooleanField(findField(name), null);
			return b;
		}
		catch (Throwable oops)
		{
			throw PSException.wrap(this, oops);
		}
	}
	
	/**
	 * Get the boolean value of a boolean field
	 * 
	 * @param field Boolean field to get
	 * @param slot slot of the field
	 * @return Field value
	 * @throws DataFormatException if field type isn't supported or the value is
	 *             null
	 */
	private boolean getBooleanField(Field field, Slot slot) throws DataFormatException, PSException
	{
		try
		{
			calculateCriticalPathIfNeeded();
		  boolean b = getBooleanField(field.getDataForced(this.sandbox, getFieldDataProvider(), slot, getFieldDataProvider().getSummaryIterator(), null));
			
		  return b;
		} 
		catch (DataFormatException exc)
		{
			throw new DataFormatException(MessageFormat.format
					  (res.getString
					    ("The_field_0_is_not_a_1_"),
					   field.getName(), 
					   res.getString("boolean"),
					   getPrimitiveDataTypeStr(field.getDataType()),
					   res.getString("get")));
		}
		catch (Throwable oops)
		{
			throw PSException.wrap(this, oops);
		}
	}

	private static boolean getBooleanField(FieldData data) throws DataFormatException, PSException
	{
		try
		{
			boolean b;
			// Null data is not handled here. The dereference fails, and the failure is wrapped as
			// a PSException.
			if (data.getTypeCode() == 3)
			{
				b = ((FieldBooleanData)data).getValue();
			}
			else
			{
				throw new DataFormatException
						  (res.getString("Bad_field_data_type_"));
			}
			return b;
		}
		catch (Throwable oops)
		  {
			  throw PSException.wrap(null, oops);
		  }
	}
	
	/**
	 * Get the date value of a date field
	 * 
	 * @param name the name of the date field
	 * @return the field value
	 * @throws DataFormatException if field type isn't supported, it expects a
	 *             Date field
	 */
	public Date getDateField(String name) throws DataFormatException, PSException
	{
		try 
		{
			Date dt = getDateField(findField(name), null);
			return dt;
		} catch (Throwable e) 
		{
			throw PSException.wrap(this, e);
		}
	}
	
	/**
	 * Gets the date value of a date field
	 * 
	 * @param field Date field to get
	 * @param slot slot of the field
	 * @return field value 
	 * @throws DataFormatException if field type isn't supported or the value is
	 *             null
	 */
	private Date getDateField(Field field, Slot slot) throws DataFormatException, PSException
	{		
	    long date_long;
	    
		  try
		  {
			  date_long = getLongField(field,slot);
			  // The same timestamp name rule as in setDateField, so a date read back matches what
			  // was written.
			  if(isTimestampField(field.getName()))
			  {
				  Date dts = new Date(date_long);
				  return dts;
			  }
			  else
			  {
				  return Util.toLocalDate(new Date(date_long));
			  
			  }
		  }
		  catch (Throwable oops)
		  {
			  throw PSException.wrap(this, oops);
		  }
		}
	
	private static Date getDateField(FieldData data) throws DataFormatException, PSException
	{
		try
		{
			long date_long = getLongField(data);
			return Util.toLocalDate(new Date(date_long));
		 }
		catch (Throwable oops)
		{
			throw PSException.wrap(null, oops);
		}
	}
	
	/**
	 * Get the int value of a int field
	 * 
	 * @param name the field name
	 * @return the field value
	 * @throws DataFormatException if field type isn't supported, it expects an
	 *             Int or Duration field
	 */
	public int getIntField(String name) throws DataFormatException, PSException
	{
		try 
		{
			int i = getIntField(findField(name), null);
			return i;
		} catch (Throwable t) 
		{
			throw PSException.wrap(this, t);
		}
	}

	/**
	 * Get the int value of a int field
	 * 
	 * @param field Int field to get
	 * @param slot slot of the field
	 * @return  the field value
	 * @throws DataFormatException if field type isn't supported or this value
	 *             is null
	 */
	private int getIntField(Field field, Slot slot) throws DataFormatException, PSException
	{
		try
		{
			calculateCriticalPathIfNeeded();
		  int i = getIntField(field.getDataForced(this.sandbox, getFieldDataProvider(), slot, getFieldDataProvider().getSummaryIterator(), null));
			return i;
		} 
		catch (DataFormatException exc)
		{
			throw new DataFormatException(MessageFormat.format
					  (res.getString
					    ("The_field_0_is_not_a_1_"),
					   field.getName(), 
					   res.getString("int"),
					   getPrimitiveDataTypeStr(field.getDataType()),
					   res.getString("get")));
			
		}
		catch (Throwable oops)
		{
			throw PSException.wrap(this, oops);
		}
	}
	
	private static int getIntField(FieldData data) throws DataFormatException, PSException
	{
		try
		{
			// Missing integer data reads as 0.
			int i = 0;
			
			if(data != null)
			{
				switch (data.getTypeCode())
				{
					case 0:
						FieldIntegerData fid;
						fid = (FieldIntegerData)data;
						i = fid.getValue();
						break;
					case 5:
						FieldDurationData fdd;
						fdd = (FieldDurationData)data;
						// Whole hours by integer division, so 5,400,000 ms (1.5 h) reads back as
						// 1. The int cast wraps for very long durations.
						i = ((int)(fdd.getDuration()/
							3600000L));
						break;
					default:
						throw new DataFormatException
									(res.getString("Bad_field_data_type_"));
				}
			}
			return i;
		}
		catch (Throwable oops)
		{
			throw PSException.wrap(null, oops);
		}
	}
	
	/**
	 * Gets the data as a code value.
	 * @param name - the field name
	 * @return the field value
	 * @throws DataFormatException - if the field does not return a code value.
	 */
	public int getDataAsCode(String name) throws DataFormatException, PSException
	{
		try
		{
			return this.getDataAsCode(name, null);	
		}
		catch (Throwable t)
		{
			throw PSException.wrap(this, t);
		}
	}

	/**
	 * Gets the data as a code value.
	 * @param name - the field name
	 * @param slot - the slot, if the code needed is date-based
	 * @return the field value, or throw DataFormatException if the field does not return a code value.
	 * @throws DataFormatException - if the field does not return a code value.
	 */
	public int getDataAsCode(String name, Slot slot) throws DataFormatException, PSException
	{
		try
		{
			return getDataAsCode(findField(name), slot);
		}
		catch (Throwable t)
		{
			throw PSException.wrap(this, t);
		}
	}
	
	private int getDataAsCode (Field field, Slot slot) throws DataFormatException, PSException
	{
		// Only fields that provide codes can be read this way. Others fail with code_error before
		// any recalc.
		if (!(field instanceof FieldDataCodeProvider))
		{
			throw new DataFormatException(MessageFormat.format(res.getString("code_error"), field.getName()));	
		}

		try
		{
			calculateCriticalPathIfNeeded();
		  int code = ((FieldDataCodeProvider)field).getCode(this.sandbox, getFieldDataProvider(), slot);
			return code;                 
		} 
		catch (Throwable oops)
		{
			throw PSException.wrap(this, oops);
		}
	}

	/**
	 * Get the String list value of a String list field
	 * 
	 * @param name  the name of the field
	 * @return the field value
	 * @throws DataFormatException if field type isn't supported, it expects a
	 *             List field
	 */
	public List getStringListField(String name) throws DataFormatException, PSException {
		try
		{
			return getListField(findField(name));
		} catch (Throwable t) {
			throw PSException.wrap(this, t);
		}
	}
	
	/**
	 * Get the value of a List field
	 * 
	 * @param name  the name of the field
	 * @return the field value
	 * @throws DataFormatException if field type isn't supported, it expects a
	 *             List field
	 */
	public List getListField(String name) throws DataFormatException, PSException {
		try
		{
			return getListField(findField(name));
		} catch (Throwable t) {
			throw PSException.wrap(this, t);
		}
	}

    static class InternalDataFormatException extends DataFormatException
    {
	  private static final long serialVersionUID = 1L;

	  public InternalDataFormatException()
	  {
		  super();
	  }
    }
	
	/**
	 * Get the value of a List field
	 * @param field which field to get
	 * @return a list
	 * @throws DataFormatException if the field does not return a list
	 * @throws PSException
	 */
	private List getListField(Field field) throws DataFormatException, PSException
	{
		try
		{
			calculateCriticalPathIfNeeded();
		  return getListField(field.getDataForced(this.sandbox, getFieldDataProvider(), null, getFieldDataProvider().getSummaryIterator(), null));
		} 
		catch (DataFormatException exc)
		{
			throw new DataFormatException(MessageFormat.format
					  (res.getString
					    ("The_field_0_is_not_a_1_"),
					   field.getName(), 
					   res.getString("list"),
					   getPrimitiveDataTypeStr(field.getDataType()),
					   res.getString("get")));
			
		}
		catch (Throwable oops)
		{
			throw PSException.wrap(this, oops);
		}
	}
	
	private static List getListField(FieldData data) throws DataFormatException, PSException
	{
	    try
	    {
	    	List lst = new ArrayList();
	    	
	    	if(data != null)
	    	{
	    		if(data.getTypeCode() != 12)
	    		{
	    			throw new DataFormatException
	    			(res.getString
	    					("Bad_field_data_type_"));
	    		}
	    		
	    		// Each element goes through getValue, so nested types follow the same conversions
	    		// as single values.
	    		for (Iterator iter = ((FieldListData)data).elementIterator();
	    		iter.hasNext();)
	    		{
	    			FieldData f = (FieldData)iter.next();
	    			lst.add(getValue(f));
	    		}
	    	}
	    	return lst;
	    }
	    catch (Throwable oops)
	    {
	    	throw PSException.wrap(null, oops);
	    }	
	}

	/**
	 * Set the pick list of the flat list field <code>fieldName</code>
	 * for admin data  <code>fld</code>.<br>
	 * 
	 * @param fieldName which field to set
	 * @param picklistValue List of values in the picklist
	 * @param fld  admin data provider -- it must be a FieldListProvider.
	 * @throws PSException for any unhandled exception occur. E.g SystemException
	 */
	public static void setFieldValues(String fieldName, List picklistValue, FieldListProvider fld)
	               throws DataFormatException, PSException 
 	{
		// Turns off read-only mode on the current container, locks the field definitions, replaces
		// the flat pick list, then saves.
		UISession session = new UISession();
	    StaticContainer.getCurrentContainer().readOnlyMode = false;
		FieldDefinitions data  = (FieldDefinitions) session.getSystemData(1);
        data.lock();
		data.getField(fld, fieldName).setFlatPickList(picklistValue);
        data.save(true);
	}
	/**
	 * Return the pick list of the list field <code>fieldName</code>
	 * for admin data  <code>fld</code>.<br>
	 *
	 * @param fieldName  which field to get
	 * @param fld admin data provider -- it must be a FieldListProvider.
	 * @throws DataFormatException
	 * @throws PSException
	 * @return return a list of possible values for the list field
	 */
	public static List getFieldValues(String fieldName, FieldListProvider fld)
	               throws DataFormatException, PSException
	{
		UISession session = new UISession();
	    // Read-only mode is switched off here too, even though nothing is saved.
	    StaticContainer.getCurrentContainer().readOnlyMode = false;
		FieldDefinitions data = (FieldDefinitions)session.getSystemData(1);
		return data.getField(fld,fieldName).getFlatPickList();
	}

	/**
	 *
	 * @param name  of field to get its datedData
	 * @param interval interval type; 0 iterates over the field's own dated data
	 * @return a list of DatedData objects
	 * @throws DataFormatException if passed parameters are wrong
	 */
	public List getDatedData(String name, int interval) throws DataFormatException,PSException
	{
	  	return getDatedData(name, interval, (Slot) null);
	}
    
    /**
     * Given start and end dates, this function clears the associated data (
     * its current value is null after this operation)
     *@param name name of field to clear
     */
    public void clearDatedData(String name, Date start, Date finish)	throws DataFormatException, PSException {
        try 
        {
            calculateCriticalPathIfNeeded();
            Field field = findField(name);
            Date curDate, finishDate;
            
            // start and finish must be non-null. Both are converted to stored dates before the
            // slot is cleared.
            curDate = Util.toStoredDate(new Date(start.getTime()));
            finishDate = Util.toStoredDate(new Date(finish.getTime()));
            Slot slot = new Slot(curDate.getTime(), finishDate.getTime());
            field.putCurrentData(this.sandbox, getFieldDataProvider(), 
                    slot, null);            
            setCriticalPathNeeded();
        }
        catch (Throwable oops)
        {
            throw PSException.wrap(this, oops);
        }
    
    }
	/**
	 * Looks up a field of this object by name
	 */
	public Field findField(String name) throws PSException
	{
		FieldListProvider flp = getFieldDataProvider().getFieldListProvider(this.sandbox); //This feed List of fields related to the Project
		return findField(name,flp);
	}
	/**
	 * Looks up a field so that it can be returned
	 * @param name Name of the field to find
	 * @param flp field list from the sandbox
	 * @return the field 
	 */
	public static Field findField(String name, FieldListProvider flp) throws PSException
	{
		// The lower-name lookup is tried first, with a fallback to the exact name. If neither
		// finds the field, a PSException is thrown, so the result is never null.
		Field field = flp.getFieldByLowerName(name);			
		if(field == null)
		{
		  field = flp.getFieldByNameExcluding(name,null);
		}
		                
		if(field == null)
		{
		  throw new PSException(MessageFormat.format(res.getString("_does_not_exist_in_the_system_"), name));
		}
		return field;
	}
	/**
	 * Get the type of the primitive data type
	 * from a field data type code. 
	 * @param primitiveDataType field data type code
	 * @return String that describes the data type
	 */
	public static String getPrimitiveDataTypeStr(int primitiveDataType)
	{
		String str = res.getString("unknown");  
		switch (primitiveDataType)
		{
			case 5:
			case 0: 
				str = res.getString("int"); 
				break;
				
			case 1:
			case 6:
			case 7:
			case 9:
			case 8:
			case 15:
			case 16:
			case 17: 
				str = res.getString("double"); 
				break;
				
			case 2: 
				str = res.getString("String"); 
				break;
		
			case 3: 
				str = res.getString("boolean"); 
				break;
		
			case 4: 
				str = res.getString("Date");  
				break;
		
			case 10: 
				str = res.getString("long");  
				break;
		
			case 12: 
				str = res.getString("list"); 
				break;
				
			default: break;
		}
		return str;

	}

	private boolean isTimestampField(String field_name) {
		if( (field_name.compareTo("Create Date") == 0) ||
		    (field_name.compareTo("Modified Date") == 0) ||
		    (field_name.compareTo("Today") == 0))
		     return true;
		return false;
	}

	/**
	 * Get a list of DatedData objects from a Dated field for a particular time
     * interval.
	 *
     * @param name       The name of the field to find.
     * @param type       Interval type.
     * @param start_time Start of the time interval.
     * @param end_time   End of the time interval.
     * @return           A list of requested data as DatedData objects.
     *
     * @throws DataFormatException
     *             if the field is not supported.
     * @throws PSException
     */
	public List getDatedData(String name, int type, Date start_time, Date end_time) throws DataFormatException, PSException	{
		Date curDate, finishDate;
		// Start and end are converted to stored dates to match how dated slots are stored.
		curDate = Util.toStoredDate(start_time);
		finishDate = Util.toStoredDate(end_time);
		return getDatedData(name, type, new Slot(curDate.getTime(), finishDate.getTime()));
	}
    
    /**
     * Get a list of IntDatedData objects holding the code values of a Dated
     * field for a particular time interval.
     * 
     * @param name       The name of the field to find.
     * @param type       Interval type.
     * @param start_time Start of the time interval.
     * @param end_time   End of the time interval.
     * @return           A list of requested data as IntDatedData objects.
     * 
     * @throws DataFormatException
     *             if the field is not supported.
     * @throws PSException
     */
    public List getDatedDataAsCode(String name, int type, Date start_time, 
            Date end_time) throws DataFormatException, PSException	{
        try {
            Date curDate, finishDate;
            curDate = Util.toStoredDate(start_time);
            finishDate = Util.toStoredDate(end_time);
            Slot slot = new Slot(curDate.getTime(), finishDate.getTime());
            calculateCriticalPathIfNeeded();
            Field field = findField(name);
            List result = new ArrayList();
            Iterator it = getIntervalIterator(field, type, slot);
            Slot sp;
            while (it != null && it.hasNext()) {
                sp = (Slot) it.next();
                int val = getDataAsCode(field, sp);
                // Slot bounds are converted back to local dates for the caller.
                result.add(new IntDatedData(val, Util.toLocalDate(new Date(sp.getStart())), Util.toLocalDate(new Date(sp.getEnd()))));
            }
            return result;
        } catch (Throwable oops) {
            throw PSException.wrap(this, oops);
        }
      }
    /**
     * returns a list of field accessors for a reference field.
     *@param name name of the reference field
     */
    public List getReferenceField(String name) throws PSException {
        Field field;
        
        try {
            field = findField(name);
        } catch (Throwable e) {
            throw PSException.wrap(this, e);
        }
        
        List rc = new ArrayList();
        
        // A reference may resolve to a single object or to an iterator. Each target is wrapped by
        // create, and a null target gives an empty list.
        if (field instanceof ReferenceField) {
            ReferenceField referenceField = (ReferenceField)field;
            Object targetObject = referenceField.resolveTarget(this.sandbox, getFieldDataProvider());
            if (targetObject != null) {
                if (targetObject instanceof ExtIterator) {
                    ExtIterator iter = (ExtIterator)targetObject;
                    // Resets the iterator before use, so iteration always starts from the first
                    // element.
                    iter.reset();
                    while (iter.hasNext()) {
                        FieldAccessor accessor = FieldAccessor.create(iter.next());
                        rc.add(accessor);
                    }
                } else {
                    FieldAccessor accessor = FieldAccessor.create(targetObject);
                    
                    rc.add(accessor);
                }
            }
                
            return rc;
        }
        
        throw new PSException(MessageFormat.format(res.getString("notRefField"), 
                name));
    }
    
	/**
	 * @param name  of field to get its datedData
	 * @param type interval type; 0 iterates over the field's own dated data
	 * @param slot the time interval, or null
	 * @return a list of DatedData objects
	 * @throws DataFormatException if passed parameters are wrong
	 */
	private List getDatedData(String name, int type, Slot slot) throws DataFormatException, PSException
	{
		try 
		{
			calculateCriticalPathIfNeeded();
			Field field = findField(name);
			List result = new ArrayList();
			Iterator it = getIntervalIterator(field, type, slot);
			Slot sp;
			while (it != null && it.hasNext())
			{
				sp = (Slot) it.next();
				DatedData val = null;
				switch (field.getDataType())
				{
					case 0:
						int in = getIntField(field, sp);
						val = new IntDatedData(in,Util.toLocalDate(new Date(sp.getStart())), Util.toLocalDate(new Date(sp.getEnd())));
						break;
	
					case 1:
					case 6:
					case 7:
					case 9:
					case 15:
					case 16:
					case 17:
					  Double d = getDoubleField(field, sp);
					  if(d == null) //no data on the field
					  {
					    val = new DoubleDatedData(Util.toLocalDate(new Date(sp.getStart())), Util.toLocalDate(new Date(sp.getEnd())));
					  }
					  else
					  {
						val = new DoubleDatedData(d.doubleValue(),Util.toLocalDate(new Date(sp.getStart())), Util.toLocalDate(new Date(sp.getEnd())));
					  }
						break;
	
					case 2:
						String str = getStringField(field, sp);
						
						// Empty strings are dropped only for the Daily Notes field, compared
						// without case. Every other field keeps empty values.
						if ((str.length() != 0) || name.compareToIgnoreCase("Daily Notes") != 0)
						{
							// empty Daily Notes values are skipped
							val = new StringDatedData(str, Util.toLocalDate(new Date(sp.getStart())), Util.toLocalDate(new Date(sp.getEnd())));
						}
						break;
	
					case 3:
						boolean b = getBooleanField(field, sp);
						val = new BooleanDatedData(b, Util.toLocalDate(new Date(sp.getStart())), Util.toLocalDate(new Date(sp.getEnd())));
						break;
	
					case 4:
						Date dt = getDateField(field, sp);
						val = new DateDatedData(dt,Util.toLocalDate(new Date(sp.getStart())), Util.toLocalDate(new Date(sp.getEnd())));
						break;
					case 5:
					case 10:
					  long l = getLongField(field, sp);
					  val = new LongDatedData(l,Util.toLocalDate(new Date(sp.getStart())), Util.toLocalDate(new Date(sp.getEnd())));
					  break;
					case 8:
						CostData c = getCostField(field, sp);
						
						if(c == null) //no data on the field
						{
							val = new CostDatedData (Util.toLocalDate(new Date(sp.getStart())), Util.toLocalDate(new Date(sp.getEnd())));
						}
						else
						{
							val = new CostDatedData(new CostData(c.getValue()), Util.toLocalDate(new Date(sp.getStart())), Util.toLocalDate(new Date(sp.getEnd())));
						}
					  break;
					  default:
						throw new DataFormatException(
									  MessageFormat.format(
								res.getString("The_field_0_is_not_a_supported"),
	                                name));
				}
				// Entries left null, which means skipped Daily Notes, are not added.
				if (val != null)
				  result.add(val);
			}
			return result;
		} 
		catch (Throwable oops)
		{
			throw PSException.wrap(this, oops);
		}
	}
	
	/**
	 * Builds the list of time slots to walk. Type 0 uses the field's own dated-data iterator. Any
	 * other type cuts the field's slot, or the requested slot, into calendar periods in the
	 * client's default time zone.
	 */
	private Iterator getIntervalIterator (Field field, int type, Slot slot) throws DataFormatException, PSException
	{
		Iterator it = null;
		
		// Type 0 ignores the slot argument entirely, so a caller's time range has no effect on it.
		if (type == 0) //dated data
		{
			it = field.getIterator(this.sandbox, getFieldDataProvider());
		}
		else
		{	
			Slot intersected = null; 
			Slot fieldSlot = field.getSlot(((FieldSandbox)this.sandbox), getFieldDataProvider());	
			if(fieldSlot != null)
			{
				if(slot != null)
				{
				  intersected = fieldSlot.intersect(slot.getStart(), slot.getEnd());
				}
				else
				{
				  intersected = fieldSlot;	
				}
			}
			else //field with no data
			{
				// A field with no slot of its own can still be walked over the caller's slot, but
				// only when isBitTwo() holds and a slot was given.
				if (field.isBitTwo() && slot != null)
				{
					intersected = slot;
				}
			}
			if (intersected != null)
			{    
				List lst = new ArrayList();
				ExtIterator extIt = new TimePeriodExtIterator(TimeIntervals.convertIntervalToTimeScale(type),
										  Client.getDefaultTimeZone(),
										  intersected.getStart());
				Slot sp;
				extIt.reset();
				// Periods start at the intersected start and keep going until one reaches or
				// passes its end. That last period is kept whole, so it may run past the requested
				// finish.
				while (extIt.hasNext())
				{
					sp = (Slot) extIt.next();
					lst.add(sp);					
					// stop at the period that reaches the end of the interval
					if (sp.getEnd() >= intersected.getEnd())
					{
						break;
					}
				}
				it = lst.iterator();
			}
		}
        // No iterator is allowed only for range kinds 1 and 2. Callers then get an empty list,
        // because their loops check for null.
        if (it == null && field.getRangeKind() != 1 && field.getRangeKind() != 2)
            throw new DataFormatException
                      (MessageFormat.format
                       (res.getString
                        ("The_field_0_is_not_a_supported"), field.getName()));
		return it;
	}
	
	/**
	 * Returns whether a field accessor may be created for the object
	 * @param obj the object
	 * @return true if the object is a FieldDataProvider or a ProjectOpenSave
	 */
	public static boolean canCreate(Object obj)
	{
		return (obj instanceof FieldDataProvider || obj instanceof ProjectOpenSave);
	}
	/**
	 * Create the proper FieldAccessor subclass for the supplied object.
	 * @param obj
	 * @return
	 * @throws PSException
	 */
	public static FieldAccessor create(Object obj) throws PSException
	{	
		// The first match wins, so the Project and ProjectOpenSave checks come before the more
		// general types. Unknown objects throw objNotSupported. A ProjectOpenSave holding none of
		// the three known shapes returns null.
		FieldAccessor psobj = null;
		try
		{
			if(obj instanceof com.selsaza.psnext.projectplanner.Project)
			{
				psobj = new Project((com.selsaza.psnext.projectplanner.Project)obj);
			}
			else if (obj instanceof ProjectOpenSave)
			{
				ProjectOpenSave profSave = (ProjectOpenSave) obj;
				Object workPackageObj = ((ProjectOpenSave) obj).getObject();
				if (workPackageObj instanceof BasicProject)
				{
					psobj = new Project((BasicProject) workPackageObj);
				}
				else if (workPackageObj instanceof ProjectOpenSave.SimpleMembers)
				{
					psobj = new Project(profSave.getDisplayName(), profSave.getId2(), profSave.getVersion3());
				}
				else if (workPackageObj instanceof BasicWorkPackage)
				{
					ProjectOpenNode node = (ProjectOpenNode) profSave.getParent2();
					BasicWorkPackage basicObject = (BasicWorkPackage) workPackageObj;
					psobj = new Project(basicObject.projectName, node.getId2(), basicObject.version);
				}
			}
			else if (obj instanceof com.selsaza.psnext.projectplanner.Task)
			{ 
				psobj = new Task((com.selsaza.psnext.projectplanner.Task)obj);
			}
			else if (obj instanceof LaborResource)
			{ 
				psobj = new Resource((LaborResource)obj);
			}
			else if (obj instanceof com.selsaza.psnext.framework.Global)
			{ 
				psobj = new Global((com.selsaza.psnext.framework.Global)obj);
			}
			else if (obj instanceof com.selsaza.psnext.resourcemgr.Skill)
			{	
				// The boolean passed on is whether the internal id equals 1.
				psobj = new Skill((com.selsaza.psnext.resourcemgr.Skill)obj, ((com.selsaza.psnext.resourcemgr.Skill)obj).getInternalId2() == 1L);
			}			
			else if (obj instanceof com.selsaza.psnext.resourcemgr.JobClassification) 
			{
				psobj = new JobClassification((com.selsaza.psnext.resourcemgr.JobClassification)obj, ((com.selsaza.psnext.resourcemgr.JobClassification)obj).getInternalId2() == 1L);
			}
			else if (obj instanceof com.selsaza.psnext.portfoliocontrol.PortfolioFolder) 
			{
				psobj = new PortfolioFolder((com.selsaza.psnext.portfoliocontrol.PortfolioFolder)obj,
						    ((com.selsaza.psnext.portfoliocontrol.PortfolioFolder)obj).getInternalId() == 1L);
			}
			else if (obj instanceof Cost) 
			{
				psobj = new CostItem((Cost)obj);
			}
			else if (obj instanceof com.selsaza.psnext.framework.Organization) 
			{
				psobj = new Organization((com.selsaza.psnext.framework.Organization)obj, ((com.selsaza.psnext.framework.Organization)obj).getInternalId2() == 1L);
			}
			else if(obj instanceof com.selsaza.psnext.framework.User) {
                psobj = new User((com.selsaza.psnext.framework.User)obj);
			}
			else if (obj instanceof LaborAssignment) 
			{	
				psobj = new ResAssignment((LaborAssignment)obj);
			}
			else if (obj instanceof NonLaborAssignment) 
			{
				psobj = new CostAssignment((NonLaborAssignment)obj);
			}
			else if (obj instanceof com.selsaza.psnext.projectplanner.ResourceRequest) 
			{
				psobj = new ResourceRequest((com.selsaza.psnext.projectplanner.ResourceRequest)obj, Util.getCurrentSandbox().mode == 4L);
			}
			else if(obj instanceof IssueObject)
			{
				psobj = new Issue((IssueObject)obj);
			}
			else if(obj instanceof ForumFile)
			{
				psobj = new Document((ForumFile)obj);
			}
			else if (obj instanceof ViewFieldDataProvider) 
			{
				psobj = new DataViewRow((ViewFieldDataProvider)obj, ((ViewFieldDataProvider)obj).getDelayedSave2());
			}
			else
			{
			  String props;
			  if ( obj instanceof FieldDataProvider ) {
				  props = FieldSandboxUtilities.describeProvider(Util.getCurrentSandbox(), ((FieldDataProvider)obj).getFieldDataProviderId());
			  } else {
				  props = obj.toString();
			  }
			  throw new PSException(MessageFormat.format(res.getString("objNotSupported"), props));
			  }
			return psobj;
		}
		catch (Throwable oops)
		{
			throw PSException.wrap(null, oops);
		}
	}
	
	public FDPContextProvider getFDPContextProvider()
	{
		return fdpContextProvider;
	}
	
	private class myFDPContextProvider implements FDPContextProvider 
	{
		@Override
		public FieldDataProvider getCurrent(int fieldInstanceId)
	    {
	        return getFieldDataProvider();
	    }

		@Override
		public Sandbox getSandbox()
		{
			return sandbox;
		}
	}
	
	/**
	 * Restricts the updater to pairs whose source and target providers are the two given
	 * accessors. It also clears the target distribution before copying.
	 */
	private static class CopyDataContext extends FieldUpdater.Context 
	{
        public CopyDataContext(
            FieldDataProvider srcFieldDataProvider,
            FieldDataProvider trgFieldDataProvider) 
        {        
            this.sourceProvider = srcFieldDataProvider;
            this.targetProvider = trgFieldDataProvider;
        }

        @Override
        public boolean isValid(FieldSandbox sandbox, FieldUpdater item,Slot slot) 
        {
            return    (item.sourceField.getProviderId() == sourceProvider.getFieldDataProviderId())
                   && (item.targetField.getProviderId() == targetProvider.getFieldDataProviderId());
        }
        
        @Override
        public boolean clearDistrTrgField()
        {
          return true;  
        }
    }
	
	/**
	 * Copies the data, dated data included, of the field subFieldName of
	 * fieldContainer into the field targetFieldName of this object.
	 * The fields must have compatible data types and the target field
	 * must be editable.
	 * 
	 * @param targetFieldName - the name of the field where copying the 
	 * data into
	 * @param subFieldName- the name of the field where copying the 
	 * data from
	 * @param fieldContainer- the Field Container where subFieldName 
	 * comes from
	 * @return boolean indicating success or failure of the copy
	 */
	public boolean copyData(String targetFieldName, String subFieldName
							, FieldAccessor fieldContainer) throws  PSException
	{
        boolean res = false;	
        FieldUpdater fieldUpdater = new FieldUpdater();
        
        fieldUpdater.sourceField = fieldContainer.findField(subFieldName);
        fieldUpdater.targetField = findField(targetFieldName);
        
        // Type compatibility is checked before writability, so an incompatible pair fails even if
        // the target is read-only.
        if(! fieldUpdater.sourceField.getFieldData().isTypeCompatible(fieldUpdater.targetField.getFieldData(), false))
        	throw new  PSException ("Cannot copy data.  The specified fields have incompatible data types");
        
        CopyDataContext context = new CopyDataContext(fieldContainer.getFieldDataProvider(), getFieldDataProvider());
        
        if (!fieldUpdater.targetField.isWritable(((FieldSandbox)this.sandbox), getFieldDataProvider(), (Slot)null, (FieldContext)null))
        {
        	throw new  PSException ("Cannot copy data.  The target field is not editable");
        }
        
        // Returns true only if the updater reports that it did the update.
        if(fieldUpdater.update(this.sandbox, context, null))
            res = true;
        
        return res;
	}
	
}
