/*
 * Turns values received as generated XSD types into framework DatedData objects or boxed values
 * and writes them into a FieldAccessor. There are two input paths. Typed wire objects go through
 * buildDatedDataList, which dispatches on their runtime class. String-encoded UDF values are
 * paired with an XSDDataType and parsed with DatatypeConverter in newDatedData or newUDFValue. The
 * set...UDFLists methods walk wire UDF descriptors, build each field's list through the matching
 * build helper and hand it to the accessor by field name. setSimpleUDFValue parses and writes a
 * single value.
 */
package com.selsaza.psnext.webservices;

import com.selsaza.psnext.api.AccessException;
import com.selsaza.psnext.api.BooleanDatedData;
import com.selsaza.psnext.api.DataFormatException;
import com.selsaza.psnext.api.DateDatedData;
import com.selsaza.psnext.api.DatedData;
import com.selsaza.psnext.api.DoubleDatedData;
import com.selsaza.psnext.api.FieldAccessor;
import com.selsaza.psnext.api.IntDatedData;
import com.selsaza.psnext.api.LongDatedData;
import com.selsaza.psnext.api.PSException;
import com.selsaza.psnext.api.StringDatedData;
import com.selsaza.webservices.common.DatedBooleanType;
import com.selsaza.webservices.common.DatedDateType;
import com.selsaza.webservices.common.DatedDoubleType;
import com.selsaza.webservices.common.DatedIntType;
import com.selsaza.webservices.common.DatedStringType;
import com.selsaza.webservices.common.DatedUDFType;
import com.selsaza.webservices.common.DistrDoubleType;
import com.selsaza.webservices.common.DistrStringType;
import com.selsaza.webservices.common.DistrUDFType;
import com.selsaza.webservices.common.ListUDFType;
import com.selsaza.webservices.common.XSDDataType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

/**
 * 
 * The '<em><b>Field Data Builder</b></em>' Class handles the conversion of XSD field 
 * values into the generated class instances. 
 *  
 *
 */
public class FieldDataBuilder
{

	/**
	 * Generic method building a List of DatedData
	 */
    @SuppressWarnings("unchecked")
    public static List<DatedData> buildDatedDataList(List<?> simpleUDFTypes)
    {
		// The list is pre-sized to the input and filled in input order, one output element per
		// input element.
		List<DatedData> result = new ArrayList<DatedData>(simpleUDFTypes.size());
		for (int i = 0; i < simpleUDFTypes.size(); i++)
		{
			Object obj = simpleUDFTypes.get(i);
			DatedData datedData = null;
			// Distributed types carry a start and a finish date. Dated types carry only an item
			// date and get a null finish. The branches are tried in order.
			if (obj instanceof DistrDoubleType)
		    {
                DistrDoubleType dd = (DistrDoubleType)obj;
		    	// Each XMLGregorianCalendar is turned into a java.util.Date through a
		    	// GregorianCalendar, so start and finish must both be non-null here.
		    	datedData = new DoubleDatedData(dd.getValue(), dd.getStart().toGregorianCalendar().getTime(), dd.getFinish().toGregorianCalendar().getTime());
		    }
		    else if (obj instanceof DistrStringType)
		    {
                DistrStringType dd = (DistrStringType)obj;
		    	datedData = new StringDatedData(dd.getValue(), dd.getStart().toGregorianCalendar().getTime() , dd.getFinish().toGregorianCalendar().getTime());
		    }
		    else if (obj instanceof DatedStringType)
		    {
    		    DatedStringType dd = (DatedStringType)obj;
                // A null finish marks a value that applies from a single date rather than across a
                // range.
                datedData = new StringDatedData(dd.getValue(), dd.getItemDate().toGregorianCalendar().getTime() , null);
		    }
		    else if (obj instanceof DatedBooleanType)
		    {
                DatedBooleanType dd = (DatedBooleanType)obj;
		    	datedData = new BooleanDatedData(dd.isValue() , dd.getItemDate().toGregorianCalendar().getTime(), null);
		    }
		    else if (obj instanceof DatedDateType)
		    {
                DatedDateType dd = (DatedDateType)obj;
		    	datedData = new DateDatedData(dd.getValue().toGregorianCalendar().getTime() , dd.getItemDate().toGregorianCalendar().getTime(), null);
		    }
		    else if (obj instanceof DatedDoubleType)
		    {
                DatedDoubleType dd = (DatedDoubleType)obj;
		    	datedData = new DoubleDatedData(dd.getValue() , dd.getItemDate().toGregorianCalendar().getTime(), null);
		    }
		    else if (obj instanceof DatedIntType)
		    {
                DatedIntType dd = (DatedIntType)obj;
		        datedData = new IntDatedData(dd.getValue() , dd.getItemDate().toGregorianCalendar().getTime(), null);
		    }
			// When no branch matched, null is added, so the output stays the same length as the
			// input and positions line up.
			result.add(datedData);
		}
        return result;
    }

	/**
	 * One xsdType governs every string in the list. Each item date becomes the start and the
	 * finish stays null. Parsing is delegated to newDatedData.
	 */
	public static List<DatedData> buildDatedUDFList(XSDDataType xsdType, List<DatedStringType> simpleUDFTypes)
	{
		List<DatedData> result = new ArrayList<DatedData>(simpleUDFTypes.size());
		
		for (DatedStringType udf : simpleUDFTypes)
		{
			Date start = udf.getItemDate().toGregorianCalendar().getTime();
			DatedData datedData = newDatedData(xsdType, udf.getValue(), start, null);
			result.add(datedData);
		}
		return result;
	}
	
	/**
	 * Same as buildDatedUDFList, except that each element's finish date is kept, giving a date
	 * range per value.
	 */
	public static List<DatedData> buildDistrUDFList(XSDDataType xsdType, List<DistrStringType> distrUDFTypes)
	{
		List<DatedData> result = new ArrayList<DatedData>(distrUDFTypes.size());
		
		for (DistrStringType udf : distrUDFTypes)
		{
		    Date start = udf.getStart().toGregorianCalendar().getTime();
		    Date finish = udf.getFinish().toGregorianCalendar().getTime() ;
			DatedData datedData = newDatedData(xsdType, udf.getValue(), start, finish);
			result.add(datedData);
		}
        return result;
    }

	/**
	 * Returns a raw List of the boxed values produced by newUDFValue. An xsdType that newUDFValue
	 * does not handle yields one null per input string.
	 */
	public static List buildListUDFList(XSDDataType xsdType, List<String> listUDFTypes) throws DataFormatException, PSException
	{
		List<Object> result = new ArrayList<Object>(listUDFTypes.size());
		
		for (String udf : listUDFTypes)
		{
			Object newValue = newUDFValue(xsdType, udf);
			result.add(newValue);
		}
        return result;
    }

	/**
	 * Parses value according to xsdType and wraps it with the given dates; an unhandled type
	 * returns null. For example, INT with "42" gives an IntDatedData holding 42. DATE and
	 * DATE_TIME take the same parseDate path.
	 */
	public static DatedData newDatedData(XSDDataType xsdType, String value, Date start, Date finish)
	{
		DatedData datedData = null;
		
		if (xsdType == XSDDataType.BOOLEAN)
		{
			boolean parseBoolean = DatatypeConverter.parseBoolean(value);
			datedData = new BooleanDatedData(parseBoolean, start, finish);
		}
		else if (xsdType == XSDDataType.DATE)
		{
			Calendar parseCalendar = DatatypeConverter.parseDate(value);
			datedData = new DateDatedData(parseCalendar.getTime(), start, finish);
		}
		else if (xsdType == XSDDataType.DATE_TIME)
		{
			Calendar parseCalendar = DatatypeConverter.parseDate(value);
			datedData = new DateDatedData(parseCalendar.getTime(), start, finish);
		}
		else if (xsdType == XSDDataType.DOUBLE)
		{
			double parseDouble = DatatypeConverter.parseDouble(value);
			datedData = new DoubleDatedData(parseDouble , start, finish);
		}
		else if (xsdType == XSDDataType.INT)
		{
			int parseInt = DatatypeConverter.parseInt(value);
			datedData = new IntDatedData(parseInt , start, finish);
		}
		else if (xsdType == XSDDataType.STRING)
		{
			String parseString = DatatypeConverter.parseString(value);
			datedData = new StringDatedData(parseString , start, finish);
		}
		else if (xsdType == XSDDataType.TIME)
		{
			Calendar parseCalendar = DatatypeConverter.parseTime(value);
			// TIME values are held as epoch milliseconds in a LongDatedData.
			// TypesBuilder.getStringValue reads a Long back with printTime.
			datedData = new LongDatedData(parseCalendar.getTimeInMillis(), start, finish);
		}
		return datedData;
    }

	/**
	 * Mirrors newDatedData but returns the bare boxed value without dates: Boolean, Date, Double,
	 * Integer, String or Long (for TIME). An unhandled type returns null. These types match the
	 * branches of TypesBuilder.getStringValue, so values can be encoded and parsed back
	 * symmetrically.
	 */
	public static Object newUDFValue(XSDDataType xsdType, String value) throws DataFormatException, PSException
	{
		Object value2Set = null;
		
		if (xsdType == XSDDataType.BOOLEAN)
		{
			value2Set = new Boolean(DatatypeConverter.parseBoolean(value));
		}
		else if (xsdType == XSDDataType.DATE)
		{
			value2Set = DatatypeConverter.parseDate(value).getTime();
		}
		else if (xsdType == XSDDataType.DATE_TIME)
		{
			value2Set = DatatypeConverter.parseDate(value).getTime();
		}
		else if (xsdType == XSDDataType.DOUBLE)
		{
			double parseDouble = DatatypeConverter.parseDouble(value);
			value2Set = new Double(parseDouble);
		}
		else if (xsdType == XSDDataType.INT)
		{
			int parseDouble = DatatypeConverter.parseInt(value);
			value2Set = new Integer(parseDouble);
		}
		else if (xsdType == XSDDataType.STRING)
		{
			value2Set = DatatypeConverter.parseString(value);
		}
		else if (xsdType == XSDDataType.TIME)
		{
			Calendar parseTime = DatatypeConverter.parseTime(value);
			value2Set = new Long(parseTime.getTimeInMillis());
		}
		return value2Set;
    }

    /**
     * Fields are processed in list order. An AccessException on one field is swallowed so the
     * remaining fields are still set. A parse failure or any other PSException leaves the loop
     * early, with earlier fields already written.
     */
    public static void setDatedUDFLists(FieldAccessor accessor, List<DatedUDFType> simpleUDFTypes) throws DataFormatException, PSException
    {
        for (DatedUDFType datedUDF : simpleUDFTypes)
        {
            XSDDataType xsdType = datedUDF.getXSDType();
            String fieldName = datedUDF.getFieldName();
            List<DatedData> udfType = FieldDataBuilder.buildDatedUDFList(xsdType, datedUDF.getDatedValueList());
            try
            {
				// Passes the whole dated list for the field in a single call.
				accessor.setDatedData(fieldName, udfType);
			}
            catch (AccessException e)
            {
            	// ignore
			}
        }
    }

    /**
     * Same flow as setDatedUDFLists, but each value keeps its start-to-finish range from
     * buildDistrUDFList.
     */
    public static void setDistrUDFLists(FieldAccessor accessor, List<DistrUDFType> distrUDFTypes) throws DataFormatException, PSException
    {
        for (DistrUDFType distrUDF : distrUDFTypes)
        {
            XSDDataType xsdType = distrUDF.getXSDType();
            String fieldName = distrUDF.getFieldName();
            List<DatedData> udfType = FieldDataBuilder.buildDistrUDFList(xsdType, distrUDF.getDistrValueList());
            try
            {
                accessor.setDatedData(fieldName, udfType);
            }
            catch (AccessException e)
            {
                // ignore
            }
        }
    }

    /**
     * List fields go through setListField with boxed values rather than DatedData. The raw list
     * from buildListUDFList is taken as List<Object> unchecked.
     */
    public static void setListUDFLists(FieldAccessor accessor, List<ListUDFType> listUDFTypes) throws DataFormatException, PSException
    {
        for (ListUDFType listUDF : listUDFTypes)
        {
            XSDDataType xsdType = listUDF.getXSDType();
            String fieldName = listUDF.getFieldName();
            List<Object> udfType = FieldDataBuilder.buildListUDFList(xsdType, listUDF.getValueList());
            try
            {
                accessor.setListField(fieldName, udfType);
            }
            catch (AccessException e)
            {
                // ignore
            }
        }
    }
    
    /**
     * Picks the typed setter from xsdType. DATE_TIME also uses setDateField, and TIME is written
     * as milliseconds through setLongField. An unhandled type writes nothing and raises no error.
     * Unlike the list setters, an AccessException is not caught here and reaches the caller.
     */
    public static void setSimpleUDFValue(XSDDataType xsdType, String fieldName, String value, FieldAccessor accessor) throws DataFormatException, PSException
    {    
        if (xsdType == XSDDataType.BOOLEAN)
        {
            boolean parseBoolean = DatatypeConverter.parseBoolean(value);
            accessor.setBooleanField(fieldName, parseBoolean);
        }
        else if (xsdType == XSDDataType.DATE)
        {
            Calendar parseDate = DatatypeConverter.parseDate(value);
            accessor.setDateField(fieldName, parseDate.getTime());
        }
        else if (xsdType == XSDDataType.DATE_TIME)
        {
            Calendar parseDateTtime = DatatypeConverter.parseDate(value);
            accessor.setDateField(fieldName, parseDateTtime.getTime());
        }
        else if (xsdType == XSDDataType.DOUBLE)
        {
            double parseDouble = DatatypeConverter.parseDouble(value);
            accessor.setDoubleField(fieldName, parseDouble);
        }
        else if (xsdType == XSDDataType.INT)
        {
            int parseInt = DatatypeConverter.parseInt(value);
            accessor.setIntField(fieldName, parseInt);
        }
        else if (xsdType == XSDDataType.STRING)
        {
            String parseString = DatatypeConverter.parseString(value);
            accessor.setStringField(fieldName, parseString);
        }
        else if (xsdType == XSDDataType.TIME)
        {
            Calendar parseTime = DatatypeConverter.parseTime(value);
            accessor.setLongField(fieldName, parseTime.getTimeInMillis());
        }
    }
    
    
}
