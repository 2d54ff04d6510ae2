/*
 * Builds the generated web-service types from framework data, the reverse of FieldDataBuilder.
 * newDistrType and newDatedType map a typed DatedData onto the matching wire class. The
 * build...List methods append those results, or string-encoded equivalents, to lists supplied by
 * the caller. buildUDFListTypes walks a set of FieldDefinitions and sorts each field by kind into
 * one of four output lists. For every field it uses getXSDType for the declared type and
 * getStringValue to encode values as XSD lexical strings, which FieldDataBuilder can parse back.
 */
package com.selsaza.psnext.webservices;

import com.selsaza.psnext.api.BooleanDatedData;
import com.selsaza.psnext.api.DateDatedData;
import com.selsaza.psnext.api.DatedData;
import com.selsaza.psnext.api.DoubleDatedData;
import com.selsaza.psnext.api.FieldAccessor;
import com.selsaza.psnext.api.FieldDefinition;
import com.selsaza.psnext.api.IntDatedData;
import com.selsaza.psnext.api.LongDatedData;
import com.selsaza.psnext.api.PSException;
import com.selsaza.psnext.api.StringDatedData;
import com.selsaza.psnext.util.Log;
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
import com.selsaza.webservices.common.SimpleUDFType;
import com.selsaza.webservices.common.XSDDataType;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

public class TypesBuilder
{

    /**
     * Used only to report an empty field list at debug level.
     */
    private static Log log = Log.getLoggerFor(TypesBuilder.class);
    
    /**
     * Only Double and String dated data have a distributed wire form; any other subclass returns
     * null. Both start and finish are converted through Util.getXMLDate.
     */
    public static Object newDistrType(DatedData fieldDatedData)
    {
        if (fieldDatedData instanceof DoubleDatedData)
        {
            DistrDoubleType distrType = new DistrDoubleType();

            distrType.setStart(Util.getXMLDate(fieldDatedData.getStart()));
            distrType.setFinish(Util.getXMLDate(fieldDatedData.getFinish()));

            DoubleDatedData ddd = (DoubleDatedData)fieldDatedData;
            // The cast relies on a DoubleDatedData returning a Double from getValue.
            distrType.setValue((Double) ddd.getValue());
            return distrType;
        }
        else if (fieldDatedData instanceof StringDatedData)
        {
            DistrStringType distrType = new DistrStringType();

            distrType.setStart(Util.getXMLDate(fieldDatedData.getStart()));
            distrType.setFinish(Util.getXMLDate(fieldDatedData.getFinish()));

            StringDatedData ddd = (StringDatedData)fieldDatedData;
            distrType.setValue((String) ddd.getValue());
            return distrType;
        }
        return null;
    }

    /**
     * The target list is raw because it receives DistrDoubleType, DistrStringType or null
     * elements. They are appended after anything already in the list.
     */
    public static void buildDistrTypeList(List distrValueList, List<DatedData> datedDataList)
    {
        for (DatedData fieldDatedData : datedDataList)
        {
            distrValueList.add(TypesBuilder.newDistrType(fieldDatedData));
        }
    }

    /**
     * Only the start date is carried over; the finish is not sent for dated values. Each supported
     * DatedData subclass maps to its own Dated wire type, and an unsupported one returns null.
     */
    public static Object newDatedType(DatedData fieldDatedData)
    {
        Object result = null;
        if (fieldDatedData instanceof DoubleDatedData)
        {
            DatedDoubleType datedType = new DatedDoubleType();
            datedType.setItemDate(Util.getXMLDate(fieldDatedData.getStart()));
            DoubleDatedData ddd = (DoubleDatedData)fieldDatedData;
            datedType.setValue((Double) ddd.getValue());
            result = datedType;
        }
        else if (fieldDatedData instanceof StringDatedData)
        {
            DatedStringType datedType = new DatedStringType();
            datedType.setItemDate(Util.getXMLDate(fieldDatedData.getStart()));
            StringDatedData ddd = (StringDatedData)fieldDatedData;
            datedType.setValue((String) ddd.getValue());
            result = datedType;
        }
        else if (fieldDatedData instanceof BooleanDatedData)
        {
            DatedBooleanType datedType = new DatedBooleanType();
            datedType.setItemDate(Util.getXMLDate(fieldDatedData.getStart()));
            BooleanDatedData bdd = (BooleanDatedData)fieldDatedData;
            datedType.setValue((Boolean) bdd.getValue());
            result = datedType;
        }
        else if (fieldDatedData instanceof DateDatedData)
        {
            DatedDateType datedType = new DatedDateType();
            datedType.setItemDate(Util.getXMLDate(fieldDatedData.getStart()));
            DateDatedData ddd = (DateDatedData)fieldDatedData;
            // The stored Date is itself converted with Util.getXMLDate, the same as the item date.
            datedType.setValue(Util.getXMLDate((Date) ddd.getValue()));
            result = datedType;
        }
        else if (fieldDatedData instanceof IntDatedData)
        {
            DatedIntType datedType = new DatedIntType();
            datedType.setItemDate(Util.getXMLDate(fieldDatedData.getStart()));
            IntDatedData idd = (IntDatedData)fieldDatedData;
            datedType.setValue((Integer) idd.getValue());
            result = datedType;
        }
        else if (fieldDatedData instanceof LongDatedData)
        {
            // LongDatedData, which holds TIME milliseconds, is sent as a DatedDateType. Its value
            // is built from the long through the long overload of Util.getXMLDate.
            DatedDateType datedType = new DatedDateType();
            datedType.setItemDate(Util.getXMLDate(fieldDatedData.getStart()));
            LongDatedData ldd = (LongDatedData)fieldDatedData;
            datedType.setValue(Util.getXMLDate(((Long) ldd.getValue()).longValue()));
            result = datedType;
        }
        return result;
    }

    /**
     * Appends one newDatedType result per element, including null for unsupported subclasses.
     */
    public static void buildDatedTypeList(List datedValueList, List<DatedData> datedDataList)
    {
        for (DatedData fieldDatedData : datedDataList)
        {
            datedValueList.add(TypesBuilder.newDatedType(fieldDatedData));
        }
    }

    /**
     * Encodes each list element with getStringValue(Object). An element of an unhandled class
     * becomes a null entry.
     */
    public static void buildListUDFTypeList(List listValueList, List<Object> listDataList)
    {
        for (Object fieldListData : listDataList)
        {
            listValueList.add(TypesBuilder.getStringValue(fieldListData));
        }
    }

    /**
     * String-encoded counterpart of buildDatedTypeList, used for UDFs.
     * FieldDataBuilder.buildDatedUDFList parses these strings back using the field's XSD type.
     */
    public static void buildDatedUDFTypeList(List datedValueList, List<DatedData> datedDataList)
    {
        for (DatedData d : datedDataList)
        {
            DatedStringType dt = new DatedStringType();
            
            dt.setItemDate(Util.getXMLDate(d.getStart()));

            dt.setValue(TypesBuilder.getStringValue(d.getValue()));
            
            datedValueList.add(dt);
        }
    }

    /**
     * Keeps both start and finish, matching what FieldDataBuilder.buildDistrUDFList reads back.
     */
    public static void buildDistrUDFTypeList(List distrValueList, List<DatedData> datedDataList)
    {
        for (DatedData d : datedDataList)
        {
            DistrStringType dt = new DistrStringType();
            
            dt.setStart(Util.getXMLDate(d.getStart()));
            dt.setFinish(Util.getXMLDate(d.getFinish()));
            dt.setValue(TypesBuilder.getStringValue(d.getValue()));
            
            distrValueList.add(dt);
        }
    }

    /**
     * Chooses the printer from the value's runtime class. For example, Integer 42 gives "42" and
     * Boolean.TRUE gives "true". A null value or an unhandled class returns null.
     */
    public static String getStringValue(Object value)
    {
        String result = null;
        
        if (value instanceof String)
        {
            String sv = (String) value;
            result = DatatypeConverter.printString(sv);
        }
        else if (value instanceof Boolean)
        {
            Boolean bvalue = (Boolean)value;
            result = DatatypeConverter.printBoolean(bvalue);
        }
        else if (value instanceof Double)
        {
            Double sv = (Double) value;
            result = DatatypeConverter.printDouble(sv);
        }
        else if (value instanceof Date)
        {
            Date dateField2 = (Date)value;
            // Calendar.getInstance uses the JVM default time zone, so the printed date follows
            // that zone.
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateField2);
            result = DatatypeConverter.printDate(cal) ;

        }
        else if (value instanceof Long)
        {
            // A Long is treated as TIME milliseconds and printed with printTime, the inverse of
            // the TIME branch in FieldDataBuilder.newUDFValue.
            long dateField2 = ((Long)value).longValue();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dateField2);
            result = DatatypeConverter.printTime(cal) ;
            
        }
        else if (value instanceof Integer)
        {
            Integer sv = (Integer) value;
            result = DatatypeConverter.printInt(sv);
        }
        return result;
    }

    /**
     * Reads the field through the typed getter chosen by its data type id and prints the result.
     * The case groups match getXSDType, so the string fits the XSD type reported for the same
     * field. An id outside the listed cases returns null.
     */
    public static String getStringValue(FieldDefinition fieldDefinition, FieldAccessor accessor) throws PSException
    {
        
        String result = null;

        String fieldName = fieldDefinition.getName();
        switch (fieldDefinition.getDataTypeId())
        {
        // BOOLEAN
            case 3:
            {
                result = DatatypeConverter.printBoolean(accessor.getBooleanField(fieldName));
            }
            break;

        // STRING
            case 2:
            {
                result = DatatypeConverter.printString(accessor.getStringField(fieldName));
            }
            break;

        // INT
            case 0:
            {
                result = DatatypeConverter.printInt(accessor.getIntField(fieldName));
            }
            break;

        // FLOAT
            case 1:
            // All of these ids are read through getDoubleField and printed as a double.
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 15:
            case 16:
            case 17:
            {
                result = DatatypeConverter.printDouble(accessor.getDoubleField(fieldName));
            }
            break;
            
        // DATE
            case 4:
            {
                Date dateField = accessor.getDateField(fieldName);

                // Default-zone Calendar, as in the Date branch of getStringValue(Object).
                Calendar cal = Calendar.getInstance();
                cal.setTime(dateField);
                result = DatatypeConverter.printDate(cal) ;
            }
            break;
            
        // TIME
            case 10:
            {
                // The field is read as a long millisecond count and printed as a time.
                long dateField = accessor.getLongField(fieldName);
                
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(dateField);
                result = DatatypeConverter.printTime(cal) ;
            }
            break;
        }
        
        return result;
    }

    /**
     * Must stay in step with the switch in getStringValue(FieldDefinition, FieldAccessor). An id
     * not listed returns null, and that null is set as the UDF's XSD type.
     */
    public static XSDDataType getXSDType(FieldDefinition fieldDefinition) throws PSException
    {
        XSDDataType result = null;

        switch (fieldDefinition.getDataTypeId())
        {
        // BOOLEAN
            case 3:
            {
                result = XSDDataType.BOOLEAN;
            }
            break;

        // STRING
            case 2:
            {
                result = XSDDataType.STRING;
            }
            break;

        // INT
            case 0:
            {
                result = XSDDataType.INT;
            }
            break;

        // FLOAT
            case 1:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 15:
            case 16:
            case 17:
            {
                result = XSDDataType.DOUBLE;
            }
            break;
            
        // DATE
            case 4:
            {
                result = XSDDataType.DATE;
            }
            break;
            
        // TIME
            case 10:
            {
                result = XSDDataType.TIME;
            }
            break;
        }
        
        return result;
    }

    /**
     * Elements of fieldDataList are cast to FieldDefinition, so the list must hold only those. The
     * four output lists belong to the caller and are appended to. A field whose kind matches no
     * case is skipped without notice.
     */
    public static void buildUDFListTypes(List fieldDataList, FieldAccessor accessor, int componentDocID, List<SimpleUDFType> simpleUDF, List<DatedUDFType> datedUDF, List<DistrUDFType> distrUDF, List<ListUDFType> listUDF) throws PSException
    {
        // An empty list returns before any output list is touched.
        if (fieldDataList.isEmpty() == true)
        {
            if (log.isDebugEnabled())
            {
                log.debug("FieldData List is empty.");
            }
            return;
        }
        for (Iterator iterator = fieldDataList.iterator(); iterator.hasNext();)
        {
            FieldDefinition fieldDefinition = (FieldDefinition) iterator.next();

            String fieldName = fieldDefinition.getName();
            int kind = fieldDefinition.getKind();
            switch (kind)
            {
            // SIMPLE
                case 0:
                {
                    SimpleUDFType udf = new SimpleUDFType();
                    udf.setFieldName(fieldName);
                    
                    XSDDataType xsdType = TypesBuilder.getXSDType(fieldDefinition);
                    udf.setXSDType(xsdType);
                    
                    // The current value is read through the accessor at this point.
                    udf.setValue(getStringValue(fieldDefinition, accessor));
                    
                    simpleUDF.add(udf);
                }
                break;

                // DATED
                case 2:
                {
                    DatedUDFType udf = new DatedUDFType();
                    udf.setFieldName(fieldName);
                    
                    XSDDataType xsdType = TypesBuilder.getXSDType(fieldDefinition);
                    udf.setXSDType(xsdType);
                    
                    // Dated fields are read with a fixed 0 as the second argument, whereas
                    // distributed fields below pass componentDocID.
                    TypesBuilder.buildDatedUDFTypeList(udf.getDatedValueList(), accessor.getDatedData(fieldName, 0));
                    datedUDF.add(udf);
                }
                break;

                // DISTRIBUTED
                case 1:
                {
                    DistrUDFType udf = new DistrUDFType();
                    udf.setFieldName(fieldName);
                    
                    XSDDataType xsdType = TypesBuilder.getXSDType(fieldDefinition);
                    udf.setXSDType(xsdType);
                    
                    // The range values of distributed fields are fetched for componentDocID.
                    TypesBuilder.buildDistrUDFTypeList(udf.getDistrValueList(), accessor.getDatedData(fieldName, componentDocID));
                    distrUDF.add(udf);
                }
                break;

                // LIST
                case -1:
                {
                    ListUDFType udf = new ListUDFType();
                    udf.setFieldName(fieldName);
                    
                    XSDDataType xsdType = TypesBuilder.getXSDType(fieldDefinition);
                    udf.setXSDType(xsdType);
                    
                    // List values are encoded element by element into the UDF's own value list.
                    TypesBuilder.buildListUDFTypeList(udf.getValueList(), accessor.getListField(fieldName));
                    listUDF.add(udf);
                }
                break;
            }
        }
    }
    
}
