package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.projectplanner.FieldLinkLogicData;
import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.PlainTimeZone;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;

/**
 * This is the master base class for all field data classes.  Each datatype has its own class
 * derived from FieldData with instance variables to hold the value for that type, and methods
 * for manipulating and converting the data.
 */
public class FieldData implements Externalizable, Cloner, DefaultValueProvider, ItemReferencer
{
    public static ResourceBundle resources = ExtResourceBundle.forBaseName("fieldengine.FieldData");

    public static final long serialVersionUID = -7701872999546016408L;

	/**
     * Marks this field as containing unsaved changes by this user.
     */
	private transient boolean dirty = false;

    public boolean isDirty()
    {
        return dirty;
    }

    public void setDirty(boolean dirty)
    {
        this.dirty = dirty;
    }

    /**
     * Ends the editing of this value: what it holds is taken as it is, no longer an unsaved
     * change of this user. Subclasses keeping an edit state of their own extend this.
     */
    public void endEdit()
    {
        setDirty(false);
    }

    /**
     * Returns the value as an SQL literal, or null if the type has no literal form.
     */
    public String toSqlLiteral(boolean uppercase)
    {
        String stringLiteral = null;
        int typeCode = getTypeCode();
        // The type code is range-checked because the base class returns -1, and types past the end
        // of dataTypeCodes have no SQL mapping; both yield null.
        if (typeCode >= 0 && typeCode < dataTypeCodes.length)
        {
            switch (dataTypeCodes[typeCode])
            {
                case Types.CHAR:
                    // The flag is written from isEditable(), not from a stored value: editable
                    // maps to '0' and non-editable to '1'.
                    stringLiteral = isEditable()? "'0'" : "'1'";
                    break;
                case Types.DECIMAL:
                case Types.DOUBLE:
                    stringLiteral = Double.toString(getDoubleValue());
                    break;
                case Types.INTEGER:
                    // Only type code 0 maps to INTEGER, so this cast assumes that type code 0 is
                    // always a FieldIntegerData.
                    stringLiteral = Integer.toString(((FieldIntegerData)this).getIntValue());
                    break;
                case Types.VARCHAR:
                    stringLiteral =  this.toString();
                    stringLiteral =  uppercase ? stringLiteral.toUpperCase() : stringLiteral;
                    // embedded quotes are doubled so the value stays one literal
                    stringLiteral = "'" + stringLiteral.replace("'", "''") + "'";
                    break;
                case Types.TIMESTAMP:
                    // The value is read as a long timestamp and rendered without milliseconds.
                    PlainDate plainDate = new PlainDate(new PlainTimeZone(), getLongValue());
                    stringLiteral = plainDate.formatTimestampNoMillis();
                    break;
                default:
                    break;
            }
        }
        return stringLiteral;
    }

    /**
     * Returns whether the SQL types of both data are the same or both numeric.
     */
    public boolean isSqlTypeCompatible(FieldData fieldData)
    {
        if(fieldData == null)
        {
            // A missing comparand counts as compatible, so callers can skip the null check.
            return true;
        }

        if(this.getSqlType() == fieldData.getSqlType())
        {
            return true;
        }

        // Different SQL types are only compatible when both are numeric (DECIMAL, INTEGER or
        // DOUBLE); for example, VARCHAR against CHAR is false.
        switch(this.getSqlType())
        {
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.DOUBLE:
                switch(fieldData.getSqlType())
                {
                    case Types.DECIMAL:
                    case Types.INTEGER:
                    case Types.DOUBLE:
                        return true;
                }
                return false;
        }
        return false;
    }

    public String getSqlTypeName()
    {
        String typeName = null;
        int typeCode = getTypeCode();
        if (typeCode >= 0 && typeCode < dataTypeCodes.length)
        {
            switch (dataTypeCodes[typeCode])
            {
                case Types.CHAR:
                    typeName = resources.getString("SQLbooleanDataType");
                    break;
                case Types.DECIMAL:
                case Types.INTEGER:
                case Types.DOUBLE:
                    typeName = resources.getString("SQLnumberDataType");
                    break;
                case Types.VARCHAR:
                    typeName = resources.getString("SQLtextDataType");
                    break;
                case Types.TIMESTAMP:
                    typeName = resources.getString("SQLdatetimeDataType");
                    break;
                default:
                    break;
            }
        }

        // Types with no localized name fall back to the database metadata name for the raw type
        // code.
        if( typeName == null )
        {
            typeName = DBMetaData.getSQLTypeName(typeCode);
        }
        return typeName;
    }

    public int getSqlType()
    {
        int sqlType;
        int typeCode = getTypeCode();
        if(typeCode >=0 && typeCode < dataTypeCodes.length)
        {
            sqlType = dataTypeCodes[typeCode];
        }
        else
        {
            // Codes past the table, such as rich text, and the base -1 code report Types.NULL.
            sqlType = Types.NULL;
        }
        return sqlType;
    }

    /**
     * SQL type of each datatype, indexed by type code.
     */
    public static final int[] dataTypeCodes;

    static
    {
        // Indexed by type code, so the order must follow types[] and the codes used by
        // getTypeCode(); entries beyond this table have no SQL type.
        dataTypeCodes = new int[] {
            Types.INTEGER,   // number
            Types.DOUBLE,    // double
            Types.VARCHAR,   // string
            Types.CHAR,      // boolean
            Types.TIMESTAMP, // date
            Types.DOUBLE,    // duration
            Types.DOUBLE,    // rate
            Types.DOUBLE,    // effort
            Types.DOUBLE,    // cost
            Types.DOUBLE,    // cost rate
            Types.TIMESTAMP, // time
            Types.NULL,      // reference
            Types.VARCHAR,   // list
            Types.VARCHAR,   // work schedule
            Types.VARCHAR,   // person
            Types.DOUBLE,    // cost per unit
            Types.DOUBLE,    // unit
            Types.DOUBLE,    // unit rate
            Types.VARCHAR,   // fiscal scale
            Types.VARCHAR,   // string with id
            Types.NULL       // link logic
        };
    }

    /**
     * Static array of prototype objects, one for each datatype, so we don't
     * have to constantly reallocate dummy objects simply to find out type attributes of
     * the data type.
     */
    public static final FieldData types[] =
    {
        new FieldIntegerData(),
        new FieldDoubleData(),
        new FieldStringData(),
        new FieldBooleanData(),
        new FieldDateData(),
        new FieldDurationData(),
        new FieldRateData(),
        new FieldEffortData(),
        new FieldCostData(),
        new FieldCostRateData(),
        new FieldTimeData(),
        new FieldReferenceData(),
        new FieldListData(),
        new FieldWorkScheduleData(),
        new FieldPersonData(),
        new FieldCostPerUnitData(),
        new FieldUnitData(),
        new FieldUnitRateData(),
        new FieldFiscalScaleData(),
        new FieldStringData.WithID(),
        new FieldLinkLogicData(),
        null,
        new FieldRichTextData(),
        new FieldCostData.WithBadCode(),
        new FieldCostData.WithCode(),
        new FieldStringDataWithImage(),
        new ViewDefinition.FieldUDBData(),
        new FieldLocalizableStringData(),
        null,
        new FieldStringData.WithEnumValue()
    };

	/**
     * a sandbox is conceptually a per-user and session-unique set of settings and stuff,
     * including cache space for assorted use.
     */
    public transient FieldSandbox sandbox;

    transient private FieldFormat format;  // not saved

    /**
     * whether a new datatype is nominally Graphable
     */
    public static final boolean[] graphable =
    {
        true,  // number
        true,  // double
        false, // string
        false, // boolean
        true,  // date
        true,  // duration
        true,  // rate
        true,  // effort
        true,  // cost
        true,  // cost rate
        false, // time
        false, // reference
        false, // list
        false, // work schedule
        false, // assigned to
        true,  // cost per unit
        true,  // unit
        true,  // unit rate
        false  // fiscal scale
    };

   static
   {
     // Guards the fixed table size; adding a datatype without extending this table fails at class
     // load.
     Verify.check(graphable.length == 19, "Missing whether a new datatype is nominally Graphable");
   }

    /**
     * whether a new datatype is Reportable - this is the default if no prototypes are defined
     * though prototypes may override their instance version
     */
    public static final boolean[] reportable =
    {
        true,  // number
        true,  // double
        true,  // string
        true,  // boolean
        true,  // date
        true,  // duration
        true,  // rate
        true,  // effort
        true,  // cost
        true,  // cost rate
        true,  // time
        false, // reference
        true,  // list
        true,  // work schedule
        true,  // assigned to
        true,  // cost per unit
        true,  // unit
        true,  // unit rate
        true   // fiscal scale
    };

    static
    {
        Verify.check(reportable.length == 19, "Missing whether a new datatype is nominally Reportable");
    }

    /**
     * Blank constructor.  For all FieldData derived classes other than FieldData itself, it is
     * expected that their constructor will set their value to a default value for the datatype.
     */
    public FieldData()
    {
        this((FieldSandbox) null);  // sandbox-less
    }

    public FieldData(FieldSandbox lib)
    {
        setSandbox(lib);
        format = null;
    }

    /**
     * Sets the sandbox.  A Sandbox is replaced by the field sandbox it provides.
     *
     * @param s  The sandbox to use.
     */
    public void setSandbox(FieldSandbox s)
	{
		// A full Sandbox is narrowed to its field sandbox, so the field only ever holds a
		// FieldSandbox; null stays null.
		if(s instanceof Sandbox)
		{
			sandbox = ((Sandbox)s).getFieldSandbox();
		}
		else
		{
            sandbox = s;
		}
    }


    /**
     * Copy constructor.  Takes over the sandbox and format of the argument.
     */
    public FieldData(FieldData arg)
    {
        setSandbox(arg.sandbox);
        format = arg.format;
    }

    /**
     * Externalizable write method; only writes the version number.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeInt(VERSION);
    }

    public static void writeTyped(ObjectOutput out, FieldData data) throws IOException
    {
        // Supported types are written compactly as an id plus a value, while everything else,
        // including null, goes through Java serialization behind the TYPE_OBJECT marker.
        if (data != null &&
            FieldData.isSupportedType(data.getTypeId()))
        {
            out.writeInt(data.getTypeId());
            data.writeValue(out);
        }
        else
        {
            out.writeInt(TYPE_OBJECT);
            out.writeObject(data);
        }
    }

    /**
     * Reads data written by writeTyped().  Returns null if the type is not supported.
     */
    public static FieldData readTyped(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        FieldData fd = null;
        int type = in.readInt();
        // TYPE_OBJECT must differ from every valid index and from -1. Ids with no prototype return
        // null without reading their value, so the stream position is left unchanged.
        if(type == TYPE_OBJECT)
        {
            fd = (FieldData)(in.readObject());
        }
        else
        {
            fd = FieldData.newOfType(type);
            if (fd != null)
            {
                fd.readValue(in);
            }
        }
        return fd;
    }

    /**
     * Causes the data and format to be written out.
     */
    public void writeValue(ObjectOutput out) throws IOException
    {
        // null method, to be overridden.
    }

    /**
     * It is assumed that the datatype has been read already, and the value.
     */
    public void readValue(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // null method, to be overridden.
    }

    /**
     * Reads any extra information following the value.  Does nothing by default.
     */
    public void readExtra(ObjectInput oi)
        throws IOException, ClassNotFoundException
    {
    }

    /**
     * Version number written by writeExternal.
     */
    private static final int VERSION = 0;

    /**
     * Reads and discards the version number written by writeExternal.
     */
    @Override
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException
    {
        // Only the version is stored; the value is not restored here, so subclasses must write and
        // read their own state.
        oi.readInt();
    }

    /**
     * Sets the sandbox.
     *
     * @param lib sandbox to use
     * @return always true
    */
    @Override
    public boolean validate4(FieldSandbox lib)
    {
        setSandbox(lib);
        return true;
    }

    /**
     * Returns the format that is assumed in the absence of any other information.
     */
    public FieldFormat getDefaultFormat()
    {
        return null;
    }

    /**
     * Returns the format that is actually being used.
     */
    public FieldFormat getEffectiveFormat()
    {
        return getDefaultFormat();
    }

    /**
     * Returns the description of this field.  This should be
     * customized in the subclass.
     */
    public String getDescription()
    {
        return null;
    }

    /**
     * Returns the title for the group being displayed.
     */
    public String getTitle()
    {
        return null;
    }

    /** The name shown for the kind of data (its type name). */
    public String getDisplayName()
    {
        return getTypeName();
    }

    /**
     * Returns a name description of the data type, e.g. "Number", "Double", "Text", "Flag", etc.
     */
    public String getTypeName()
    {
        int typeCode = getTypeCode();
        // For a list, the name is the element type's name, not "list".
        if (typeCode == 12)
        {
            return ((FieldListData)this).getElementData().getTypeName();
        }
        else
        {
            switch(typeCode)
            {
                case 0:			return "Number";
                case 1:			return "Double";
                case 2:			return "Text";
                case 3:			return "Flag";
                case 4:			return "Date";
                case 5:			return "Duration";
                case 6:			return "Rate";
                case 7:			return "Effort";
                case 8:			return "Cost";
                case 9:			return "CostRate";
                case 10:		return "Time";
                case 15:		return "CostPerUnit";
            }
        }
        // Type codes not named above get the localized "Unknown" name.
        return resources.getString("Unknown");
    }

    /**
     * Returns the format currently being used by this field.
     */
    public FieldFormat getFormat()
    {
        return format;
    }

    /**
     * Checks the type of a new format to make sure it is compatible with the current instance.
     *
     * @return true if the format is compatible for the field.
     */
    public boolean checkFormat(FieldFormat newFormat)
    {
        return newFormat.isCompatible(this);
    }


    /**
     * Returns whether this data accepts the given format.
     */
    public boolean acceptsFormat(FieldFormat newFormat)
    {
        return false;
    }

    /**
     * Returns the stored Sandbox.
     */
    public FieldSandbox getSandbox()
    {
        return sandbox;
    }

    /**
     * Skips any whitespace preceding a meaningful character.  Whitespace is defined to be spaces, tabs,
     * newlines, and carriage returns.
     *
     * @param s		The string to match against.
     *
     * @return The index of the first non-whitespace character.
     */
    public static int skipWhitespace(String s)
    {
        final String whitespaces = " \t\n\r";
        int i=0;
        for(; i<s.length(); i++)
        {
            if(whitespaces.indexOf(s.charAt(i)) < 0)
            {
                break;
            }
        }
        return i;
    }


    /**
     * Returns the index just past the keyword if the text after leading whitespace matches it, or 0 if
     * it doesn't.
     *
     * @param s		The string to match against.
     * @param kw	The keyword.
     */
    public static int matchKeyword(String s, String kw)
    {
        int i = skipWhitespace(s);
        int j = i + kw.length();

        // Compares without regard to case using Util.sameText. A keyword found at index 0 returns
        // its length, and a failed match returns 0; an empty keyword therefore also gives 0 when
        // there is no leading whitespace.
        if(s.length() < j || Util.sameText(kw, s.substring(i,j)) == false)
        {
            return 0;
        }

        return j;
    }

    /**
     * Returns the type used to differentiate the datatype of one FieldData from another.
     */
    public int getTypeCode()
    {
        return -1;
    }

    /** The type code (see getTypeCode). */
    public int getType()
    {
        return getTypeCode();
    }

    public int getTypeId()
    {
        return getTypeCode();
    }


    public boolean isReportable()
    {
        int typeCode = getTypeCode();

        if (typeCode>=0 && typeCode<reportable.length)
        {
            return reportable[typeCode];
        }

        return false;
    }

    /**
     * Returns whether the datatype supports graphing.
     */
    public boolean isGraphable()
    {
        int typeCode = getTypeCode();

        if (typeCode>=0 && typeCode<graphable.length)
        {
            return graphable[typeCode];
        }

        return false;
    }


    /**
     * Returns whether a datatype is numeric or not.
     */
    public boolean isNumericLike()
    {
        int typeCode = getTypeCode();

        return (typeCode == 0) ||   // number
               (typeCode == 1) ||   // double
               (typeCode == 4) ||   // date
               (typeCode == 5) ||   // duration
               (typeCode == 6) ||   // rate
               (typeCode == 7) ||   // effort
               (typeCode == 8) ||   // cost
               (typeCode == 9) ||   // cost rate
               (typeCode == 10) ||  // time
               (typeCode == 15) ||  // cost per unit
               (typeCode == 16) ||  // unit
               (typeCode == 17);    // unit rate
    }

    /**
    * Returns the value of the data as a string.
    */
    public String getText()
    {
        return "";
    }

    public int parse2(String s, FieldFormat xf)
    {
        // override me!
        return 0;
    }

    /** Reads the value from the start of the text; the characters used, 0 when none. */
    public int parse(String s, FieldFormat xf)
    {
        return parse2(s, xf);
    }

    public int tryParse(
        String text, FieldFormat format)
    {
        return parse2(text, format);
    }

    public String formatWithDefault()
    {
        return format2(getEffectiveFormat());
    }

    /** The text an editor of this value starts with: the value in its effective format. */
    public String getEditText()
    {
        return formatWithDefault();
    }

    /**
     * Returns whether the text parses with nothing but whitespace left over.
     *
     *@param text the string to parse
     *
     *@param format the format to parse with
     */
    public boolean parsesFully(String text, FieldFormat format)
    {
        boolean parsed = false;
        int position = parse2(text, format);
        // A parse position of 0 counts as failure, so even an empty input returns false.
        if (position > 0 && text.substring(position).trim().length() <= 0)
        {
            parsed = true;
        }
        return parsed;
    }

    public String format2(FieldFormat f)
    {
        return null;
    }

    /** Whether no value is set (the data still takes one). */
    public boolean isEmpty()
    {
        return isEditable();
    }

    /** The value as text in the format (null: the data's own). */
    public String format(FieldFormat f)
    {
        return format2(f);
    }

    /** Whether the value is valid in the sandbox. */
    public boolean validate(FieldSandbox lib)
    {
        return validate4(lib);
    }

    public void setFormat(FieldFormat fmt)
    {
    	format = fmt;
    }

    /**
     * Shows this value as the given field shows its own (its format), e.g. for a value listed in a
     * combo outside of its field.
     */
    public void setDisplayField(Field field)
    {
        if (field != null)
            format = field.getFormat();
    }



    @Override
    public String toString()
    {
        return format2(format);
    }

    /**
     * Resets state; does nothing by default.
     */
    public void resetState()
    {
    }

    /**
     * Indicates if the field is editable.
     */
    public boolean isEditable()
    {
        return true;
    }

    /**
     * Indicates if the fields can be summed.
     */
    public boolean isAggregatable()
    {
        return false;
    }

    // Every FieldData derived class is expected to override clone.
	@Override
	public Object clone()
    {
		Verify.require(false, "clone should be overridden in any FieldData derived class.");
        return new FieldData(this);
    }


	public FieldData copy()
	{
		return (FieldData) clone();
	}



    /**
     * This method returns the fieldData's value as a double.
     */
    public double getDoubleValue()
    {
        throw new UnsupportedOperationException();
    }

    public long getLongValue()
    {
    	throw new UnsupportedOperationException();
    }

    public void setDoubleValue( double d )
    {
        throw new UnsupportedOperationException();
    }

    public TimeScale getTimeScale()
    {
        throw new UnsupportedOperationException();
    }

    /** Sets the time scale of time-based data (rates); other types do not have one. */
    public void setTimeScale(TimeScale scale)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the negation of the current value.
     *
     * @throws FieldOperateException if this
     * operation is not valid on this datatype.
     */
    public FieldData negate(FieldSandbox lib) throws FieldOperateException
    {
        throw new FieldOperateException();
    }

    /**
     * Returns the absolute value of the current value.
     *
     * @throws FieldOperateException if this
     * operation is not valid on this datatype.
     */
    public FieldData abs(FieldSandbox lib) throws FieldOperateException
    {
        throw new FieldOperateException();
    }

    /**
     * Adds the current value to the argument; returns the result.
     *
     * @throws FieldOperateException if this
     * operation is not valid between this datatype and the passed
     * datatype.
     */
    public FieldData add4(FieldSandbox lib, FieldData arg) throws FieldOperateException
    {
        throw new FieldOperateException();
    }

    /**
     * Subtracts the current value from the argument; returns the result.
     *
     * @throws FieldOperateException if this
     * operation is not valid between this datatype and the passed
     * datatype.
     */
    public FieldData subtract(FieldSandbox lib, FieldData arg) throws FieldOperateException
    {
        throw new FieldOperateException();
    }

    /**
     * Multiplies the current value by the argument; returns the result.
     *
     * @throws FieldOperateException if this
     * operation is not valid between this datatype and the passed
     * datatype.
     */
    public FieldData multiply(FieldSandbox lib, FieldData arg) throws FieldOperateException
    {
        throw new FieldOperateException();
    }

    /**
     * Divides the current value by the argument; returns the result.
     *
     * @throws FieldOperateException if this
     * operation is not valid between this datatype and the passed
     * datatype.
     */
    public FieldData divide(FieldSandbox lib, FieldData arg) throws FieldOperateException
    {
        throw new FieldOperateException();
    }

    /**
     * Raises one value to the power of another.
     *
     * @throws FieldOperateException if this
     * operation is not valid between this datatype and the passed
     * datatype.
     */
    public FieldData power(FieldSandbox sb, FieldData fd) throws FieldOperateException
    {
        throw new FieldOperateException();
    }

    /**
     * Returns the remainder of the current value divided by the argument.
     *
     * @throws FieldOperateException if this
     * operation is not valid between this datatype and the passed
     * datatype.
     */
    public FieldData modulo(FieldSandbox lib, FieldData arg) throws FieldOperateException
    {
        throw new FieldOperateException();
    }

    /**
     * Return true if the given datatype can be added, subtracted, multiplied, or etc.
     */
    public boolean acceptsOperand(FieldData operand)
    {
        return false;
    }

    public static boolean equalsWithinUlps(double lhs, double rhs, int ulps)
    {
        if(ulps == 0)
        {
            return (lhs == rhs);
        }

        // Zero ulps is handled above as exact equality. The upper bound keeps the tolerance small
        // relative to the long distance, and negative tolerances are rejected outright.
        Verify.check(ulps > 0 && ulps < 0x00400000);

        long numLHS = Double.doubleToLongBits(lhs);
        // Maps the sign-magnitude bit pattern of a negative double onto a two's-complement-ordered
        // long, so adjacent doubles differ by 1 across zero too; -0.0 and +0.0 both end up as 0.
        if(numLHS < 0) numLHS = Long.MIN_VALUE - numLHS;

        long numRHS = Double.doubleToLongBits(rhs);
        if(numRHS < 0) numRHS = Long.MIN_VALUE - numRHS;

        // The difference is in units in the last place. For example, 1.0 and Math.nextUp(1.0) are
        // 1 apart and pass with ulps=1. A NaN's bit pattern sits far from any finite value, so it
        // fails unless the other side has a bit pattern within range.
        if(Math.abs(numLHS - numRHS) <= ulps)
        {
            return true;
        }
        return false;
    }

    /**
     * Two FieldData are equal when compareValues() returns 0.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof FieldData)
        {
            // Equality goes through compareValues with no sandbox, so it follows the subclass
            // ordering; hashCode uses the text, so subclasses where equal values format
            // differently break the hash contract.
            return compareValues(null,(FieldData)o)==0;
         }
         return false;
    }

    /**
     * Hashes the string form of the value.
     */
    @Override
    public int hashCode()
    {
        return toString().hashCode();
    }

    /**
     * If two datatypes can be compared, return a sort value.
     */
    public int compareValues(FieldSandbox sb, FieldData arg)
    {
        return Util.compareStrings(toString(), arg.toString());  // default implementation compares the text
    }

    /**
     * Returns whether compareValues() finds both values equal.
     */
    public boolean isEqualTo(FieldSandbox sb, FieldData arg)
    {
        return compareValues(sb, arg) == 0;
    }

    /**
     * Returns whether this datatype can be used with the argument's datatype.
     */
    public boolean isTypeCompatible(FieldData arg, boolean parsing)
    {
        if(this.getTypeCode()==arg.getTypeCode())
        {
            return true;
        }

        if(arg.getTypeCode()==2)  // string
        {
            return true;
        }

        if(parsing && this.getTypeCode()==2)
        {
            return true;
        }

        return false;
    }

    /**
     * Converts this data to the type of rhs, or returns null if that is not possible.
     * A string is only converted by parsing when the parsing flag is set.
     */
    public FieldData coerceTo(
        FieldSandbox lib,
        FieldData rhs,
        boolean parsing)
    {
        if(this.getTypeCode()==rhs.getTypeCode())
        {
            return this;
        }

        if( rhs.getTypeCode()== 2 )  // string
        {
            // Any type converts to a string through its unformatted text.
            return new FieldStringData(lib, format2(null));
        }

        if(parsing && getTypeCode()==2)
        {
            String s = format2(null).trim();
            if(s.length()>0)
            {
                FieldData parsedObj = (FieldData)rhs.clone();
                // The parse must consume the entire trimmed text; for example, "12abc" into a
                // number fails, and null is returned.
                if(parsedObj.tryParse(s, parsedObj.getEffectiveFormat())==s.length())  // must use up entire token
                {
                    return parsedObj;
                }
            }
        }

        return null;
    }

    public FieldData lessThan(FieldSandbox lib, FieldData arg) throws FieldOperateException
    {
        return isLessThan(lib, arg);
    }

    public FieldData lessOrEqual(FieldSandbox lib, FieldData arg) throws FieldOperateException
    {
        return isLessOrEqual(lib, arg);
    }

    /** Logical and of two yes/no values; other types cannot be combined so. */
    public FieldData and(FieldSandbox lib, FieldData arg) throws FieldOperateException
    {
        if (this instanceof FieldBooleanData && arg instanceof FieldBooleanData)
            return new FieldBooleanData(lib, ((FieldBooleanData) this).getValue() && ((FieldBooleanData) arg).getValue());
        throw new FieldOperateException();
    }

    /** Logical or of two yes/no values; other types cannot be combined so. */
    public FieldData or(FieldSandbox lib, FieldData arg) throws FieldOperateException
    {
        if (this instanceof FieldBooleanData && arg instanceof FieldBooleanData)
            return new FieldBooleanData(lib, ((FieldBooleanData) this).getValue() || ((FieldBooleanData) arg).getValue());
        throw new FieldOperateException();
    }

    /** Whether this is a "no" value. */
    public boolean isFalse()
    {
        return this instanceof FieldBooleanData && !((FieldBooleanData) this).getValue();
    }

    public FieldData sum(FieldSandbox lib, FieldData arg) throws FieldOperateException
    {
        return add4(lib, arg);
    }

    public int compareTo(FieldSandbox sb, FieldData arg)
    {
        return compareValues(sb, arg);
    }

    public int compareWith(FieldSandbox sb, FieldData arg)
    {
        return compareValues(sb, arg);
    }

    public boolean isCompatibleWith(FieldData arg)
    {
        return isTypeCompatible(arg, false);
    }

    /** Whether a value of the other data can be assigned to this one. */
    public boolean isAssignableFrom(FieldData arg)
    {
        return copy().canAssign(getSandbox(), arg);
    }

    /**
     * Returns true if this datatype's value is less than the arg's datatype.
     */
    public FieldBooleanData isLessThan(FieldSandbox lib, FieldData arg) throws FieldOperateException
    {
        // These comparisons wrap compareValues, so their meaning for a type depends on that type's
        // ordering.
        return new FieldBooleanData(lib, compareValues(lib, arg) < 0);
    }

    /**
     * Returns true if this datatype's value is less than or equal to the arg's datatype.
     */
    public FieldBooleanData isLessOrEqual(FieldSandbox lib, FieldData arg) throws FieldOperateException
    {
        return new FieldBooleanData(lib, compareValues(lib, arg) <= 0);
    }

    /**
     * Returns true if this datatype's value is greater than the arg's datatype.
     */
    public FieldBooleanData isGreaterThan(FieldSandbox lib, FieldData arg) throws FieldOperateException
    {
        return new FieldBooleanData(lib, compareValues(lib, arg) > 0);
    }

    /**
     * Returns whether the datatype's value is greater than or equal to the argument.
     */
    public FieldBooleanData isGreaterOrEqual(FieldSandbox lib, FieldData arg) throws FieldOperateException
    {
        return new FieldBooleanData(lib, compareValues(lib, arg) >= 0);
    }

    /**
     * Returns an aggregated value.  Not supported by default.
     *
     * @param lib library
     * @param lfd box to store the result into
     * @param mode the mode of summation
     */
    public FieldData combine(FieldSandbox lib, FieldData lfd, FieldData mode)  throws FieldOperateException
    {
        throw new FieldOperateException();
    }

    /**
     * Returns an aggregated value restricted by criteria.  Not supported by default.
     */
    public FieldData combineCriteria(FieldSandbox sb, FieldData fd, FieldData mode, Criteria crit)  throws FieldOperateException
    {
        throw new FieldOperateException();
    }


    /**
     * Returns whether the field matches another field in a pattern sense.
     */
    public FieldBooleanData matches(FieldSandbox lib, FieldData lfd) throws FieldOperateException
    {
        throw new FieldOperateException();
    }

    /**
     * Like matches, but if the "from" object is a list, then instead
     * the results are combined with an 'or'.
     */
    public FieldBooleanData matchesAny(FieldSandbox lib, FieldData lfd) throws FieldOperateException
    {
       if (lfd.getTypeCode() == 12)  // list
       {
          FieldListData fld = (FieldListData)lfd;

          ExtIterator ii = fld.elementIterator();
          ii.reset();
          while (ii.hasNext())
          {
              FieldData cf = (FieldData)ii.current();
              FieldBooleanData fbd = matches(lib, cf);
              // Stops at the first matching element and returns its result; an empty list yields
              // false.
              if (fbd.getValue())
              {
                  return fbd;   // some member of the list matched
              }
              ii.next();
          }
          return new FieldBooleanData(lib, false);  // there were no matches
       }
       return matches(lib, lfd);
    }


    /**
     * Puts the value in a data type.  If the data is incompatible, it throws a FieldOperateException.
     */
    public FieldData assign(FieldSandbox lib, FieldData fd)  throws FieldOperateException
    {
        throw new FieldOperateException();
    }

    /**
     * Returns whether this datatype can be assigned the specified value.
     */
    public boolean canAssign(FieldSandbox lib, FieldData lfd)
    {
        try
        {
            assign(lib,lfd);
            return true;
        }
        catch(FieldOperateException ex)
        {
            return false;
        }
    }

    /**
     * Appends to a data type.  If the data is incompatible, it throws a FieldOperateException.
     */
    public FieldData append(FieldSandbox lib, FieldData fd)  throws FieldOperateException
    {
        throw new FieldOperateException();
    }

    /**
     * Returns whether this datatype can be appended to.
     */
    public boolean canAppend(FieldSandbox lib, FieldData lfd)
    {
        try
        {
            append(lib,lfd);
            return true;
        }
    	catch(FieldOperateException ex)
        {
            return false;
        }
    }

    /**
     * Increments a data type value.  If the data is incompatible, it throws a FieldOperateException.
     */
    public FieldData increment(FieldSandbox lib, FieldData fd)  throws FieldOperateException
    {
        throw new FieldOperateException();
    }

    /**
     * Returns whether this datatype can be incremented.
     */
    public boolean canIncrement(FieldSandbox lib, FieldData lfd)
    {
        try
        {
            increment(lib,lfd);
            return true;
        }
    	catch(FieldOperateException ex)
        {
            return false;
        }
    }

    public boolean canOffsetByOne(FieldSandbox lib, FieldData lfd)
    {
        try
        {
            // Tests the increment result for modulo by one as well, because the average operator
            // needs both steps to be supported by the datatype.
            increment(lib,lfd).modulo(lib, new FieldIntegerData(lib,1));
            return true;
        }
    	catch(FieldOperateException ex)
        {
            return false;
        }
    }

    /**
     * Called to tell a data type to destroy itself.
     */
    public void invalidate()
    {
    }

    /**
    Combines this data with another object; returns null by default.
    */
    public FieldData coalesce(FieldSandbox sb, FieldData arg)
    {
        return null; // "no coalesce"
    }

    /**
     * Refreshes the data; does nothing by default.
     */
    public void refresh()
    {
    }

    /**
     * The CSS style (e.g. an mso-number-format) a spreadsheet export gives the cell holding this
     * value; null when the type has none.
     */
    public String getHtmlStyle()
    {
        return null;
    }

    /**
     * Extra HTML attributes (e.g. the x:num value) for the cell holding this value in a spreadsheet
     * export; null when the type has none.
     */
    public String getHtmlAttributes()
    {
        return null;
    }

    /**
     * If this datatype supports a standard list of "choices", that list is returned.
     *
     * This method is used when building the list of Formats to show when
     * the user wants to select a format for a field to display.
     */
    public LinkedNodeList getChoices()
    {
        return null;
    }

    /**
     * The position of the format in this datatype's list of format choices (getChoices), or -1
     * when the datatype has no such list or the format is not in it.
     */
    public int getFormatIndex(FieldFormat f)
    {
        LinkedNodeList choices = getChoices();
        return choices != null ? choices.indexOf(f) : -1;
    }

    /**
     * Returns the number of digits to the right of the decimal place;
     * a negative value stands for a date or time.
     */
    public int getDecimalPlaces(FieldFormat f)
    {
        return 0;
    }


    /**
     * Returns the kind of time scale choice offered: 1 for time scales, 2 for
     * per-time-scale, 3 for rates, anything else for none.
     */
    public int getScaleKind(FieldFormat f)
    {
        return 0;
    }

    /**
     * Adds the proper operators to the dropdown list box for operators.
     */
    public DefaultComboBoxModel buildOperatorModel(
                                        FieldDataOperator targetOperator,
                                        boolean targetList,
                                        boolean meList,
                                        boolean meEmpty)
    {
        FieldSandbox lib = null;
        DefaultComboBoxModel cbm = new DefaultComboBoxModel();

        cbm.addElement(FieldDataOperator.getParentOperator());

        resetState();
        // The probes call assign, append and increment for real, so they run on a copy and leave
        // this value unchanged; resetState() runs first so that the copy starts from reset state.
        FieldData test = copy();
        // The first supported aggregation becomes the default selection when no target operator is
        // given: sum, then min, then the list operator.
        if (test.canIncrement(lib,this))
        {
            cbm.addElement(FieldDataOperator.getSumOperator());
            if (targetOperator == null)
                targetOperator = FieldDataOperator.getSumOperator();
        }

        if (test.canAssign(lib,this))
        {
            cbm.addElement(FieldDataOperator.getMinOperator());
            if (targetOperator==null)
                targetOperator = FieldDataOperator.getMinOperator();
        }

        if (test.canAppend(lib,this))
        {
            cbm.addElement(FieldDataOperator.getMaxOperator());
        }

        if (test.canOffsetByOne(lib,this))
        {
            cbm.addElement(FieldDataOperator.getAvgOperator());
        }


        if (meList)
        {
            cbm.addElement(FieldDataOperator.getListOperator());

            if (targetOperator==null)
                targetOperator = FieldDataOperator.getListOperator();

            // The operator codes are used as they stand; they are the list-only operators offered
            // when this value is itself a list.
            cbm.addElement(FieldDataOperator.getOperator(74));
            cbm.addElement(FieldDataOperator.getOperator(72));
            cbm.addElement(FieldDataOperator.getOperator(75));
            cbm.addElement(FieldDataOperator.getOperator(73));
            cbm.addElement(FieldDataOperator.getOperator(89));

            if(targetList)
            {
                if(test.canIncrement(lib,this))
                    cbm.addElement(FieldDataOperator.getOperator(94));

                if(test.canAssign(lib,this))
                    cbm.addElement(FieldDataOperator.getOperator(96));

                if(test.canAppend(lib,this))
                    cbm.addElement(FieldDataOperator.getOperator(97));

                if(test.canOffsetByOne(lib,this))
                    cbm.addElement(FieldDataOperator.getOperator(95));

                cbm.addElement(FieldDataOperator.getOperator(98));
            }
        }

        if (meEmpty)
        {
            cbm.addElement(FieldDataOperator.getBlankOperator());
        }

        if (targetOperator!=null)
        {
            cbm.setSelectedItem(targetOperator);
        }
        return cbm;
    }

    public static class DefaultString
    {
        public String s;

        public DefaultString(String formatString)
        {
            s = MessageFormat.format(FieldData.resources.getString("DefaultFormatString"), new String[] {formatString});
        }

        @Override
        public boolean equals(Object x)
        {
            if (x == this)
            {
                return true;
            }

            if (x instanceof String)
            {
                return s.equals(x);
            }
            else if (x instanceof DefaultString)
            {
                return s.equals(((DefaultString)x).s);
            }
            // For other types this falls back to identity, which was already checked above, so the
            // result is false.
            return super.equals(x);
        }

        @Override
        public String toString()
        {
            return s;
        }
    }

    /**
     * Returns a combo box model for formats in which the field can be displayed.
     */
    public DefaultComboBoxModel buildFormatModel(FieldFormat currentF, boolean useDefault)
    {
        DefaultComboBoxModel cbm = new DefaultComboBoxModel();

        LinkedNodeList choices = getChoices();
        if (choices != null)
        {
            // getDefaultFormat() must be non-null whenever getChoices() is not, or this throws.
            DefaultString s = new DefaultString(getDefaultFormat().toString());

            cbm.addElement(s);

            for (FieldFormat fd : (LinkedNodeList<FieldFormat>) choices)
            {
                if (currentF != null)
                {
                    // The choices are shared format objects that are mutated here to carry the
                    // current precision and scale; with no current format they get 2 decimals and
                    // no scale override (-1).
                    fd.setPrecisionAndScale(currentF.getPrecision(), currentF.getTimeScaleOrdinal());
                }
                else
                {
                    fd.setPrecisionAndScale(2, -1);
                }
                cbm.addElement(fd);
            }

            if (useDefault)
            {
                cbm.setSelectedItem(s);
            }
            else
            {
                cbm.setSelectedItem(currentF);
            }
        }
        else
        {
            String formatNotAvailable = resources.getString("N_A");
            cbm.addElement(formatNotAvailable);
            cbm.setSelectedItem(formatNotAvailable);
        }

        return cbm;
    }


    /**
     * objects implementing available time scale list
     */
    static public interface TimeScaleItem
    {
        public int getScale();
    }


    /**
     * A time scale choice.  -1 stands for no override; values below -1 are
     * hidden time scales, stored as their ordinal minus 100.
     */
    static public class TimeScaleObject implements TimeScaleItem
    {
        public int s;

        public TimeScaleObject(int n)
        {
            s = n;
        }

        @Override
        public String toString()
        {
            if (s < -1)
            {
                return MessageFormat.format(resources.getString("HiddenTimescaleString"), TimeScale.forOrdinalOrNone(s + 100));
            }
            else if (s == -1)
            {
                return TimeScale.noOverride.toString();
            }
            return TimeScale.forOrdinalOrNone(s).toString();
        }

        @Override
        public int getScale()
        {
            return s;
        }

        /**
         * Compares the TimeScaleObject with another object to see if they
         * are equal.
         *
         * @return `true` if the object is an `Integer`, a `TimeScaleItem`
         *         or a `TimeScale` with the same scale value
         */
        @Override
        public boolean equals(Object x)
        {
            if (x instanceof Integer)
            {
                return getScale()==((Integer)x).intValue();
            }
            else if (x instanceof TimeScaleItem)
            {
                return getScale()==((TimeScaleItem)x).getScale();
            }
            else if (x instanceof TimeScale)
            {
                return getScale()==((TimeScale)x).getOrdinal();
            }
            else
            {
                return false;
            }
        }
    }

    static class PerTimeScaleItem extends TimeScaleObject
    {
        public PerTimeScaleItem(int n)
        {
            super(n);
        }

        @Override
        public String toString()
        {
            return "/" + super.toString();
        }
    }

    static class rateTimeScaleItem implements TimeScaleItem
    {
        public TimeScale.Rate rate;

        public rateTimeScaleItem(TimeScale.Rate n)
        {
            rate = n;
        }

        @Override
        public String toString()
        {
            return rate.toString();
        }

        @Override
        public int getScale()
        {
            return rate.getKey();
        }

        @Override
        public boolean equals(Object x)
        {
            if (x instanceof TimeScale.Rate)
            {
                return getScale()==((TimeScale.Rate)x).getKey();
            }
            // Falls back to identity equality for anything that is not a Rate.
            return super.equals(x);
        }
    }

    public DefaultComboBoxModel buildTimeScaleModel(FieldFormat currentF)
    {
        DefaultComboBoxModel cbm = new DefaultComboBoxModel();
        int c;

        if (currentF != null)
        {
            c = currentF.getTimeScaleOrdinal();
        }
        else
        {
            // With no format, 0 is the selection target, so the scale whose ordinal is 0 (or its
            // equivalent) gets selected.
            c = 0;
        }

        int sk = getScaleKind(currentF);
        if (sk==1)
        {
            cbm.addElement(new TimeScaleObject(TimeScale.noOverride.getOrdinal()));

            ExtIterator edi = TimeScale.iterator(false);
            for (edi.reset(); edi.hasNext();)
            {
                TimeScale ts = (TimeScale)edi.next();

                TimeScaleObject s = new TimeScaleObject(ts.getOrdinal());
                cbm.addElement(s);
                if (s.getScale() == c)
                {
                    cbm.setSelectedItem(s);
                }
            }

            // Iterates the same scales again, so every visible scale also gets a hidden
            // counterpart.
            ExtIterator hidden = TimeScale.iterator(false);
            for (hidden.reset(); hidden.hasNext();)
            {
                TimeScale ts = (TimeScale)hidden.next();

                // Hidden time scales reuse the same ordinals shifted down by 100, so they never
                // collide with visible scales (>= 0) or with no-override (-1). For example,
                // ordinal 3 becomes -97, and TimeScaleObject.toString adds 100 back.
                TimeScaleObject s = new TimeScaleObject(ts.getOrdinal() - 100);
                cbm.addElement(s);
                if (s.getScale() == c)
                {
                    cbm.setSelectedItem(s);
                }
            }

        }
        else if (sk == 2)
        {
            cbm.addElement(new PerTimeScaleItem(TimeScale.noOverride.getOrdinal()));

            ExtIterator edi = TimeScale.iterator(false);
            for (edi.reset(); edi.hasNext();)
            {
                TimeScale ts = (TimeScale)edi.next();

                PerTimeScaleItem s = new PerTimeScaleItem(ts.getOrdinal());
                cbm.addElement(s);
                if (s.getScale() == c)
                {
                    cbm.setSelectedItem(s);
                }
            }

        }
        else if (sk == 3)
        {
            Iterator edi = TimeScale.rates.iterator();
            while (edi.hasNext())
            {
                TimeScale.Rate r = (TimeScale.Rate)edi.next();
                rateTimeScaleItem s = new rateTimeScaleItem(r);
                cbm.addElement(s);

                if (s.getScale() == c)
                {
                    cbm.setSelectedItem(s);
                }
            }
        }
        else
        {
            String formatNotAvailable = resources.getString("N_A");
            cbm.addElement(formatNotAvailable);
            cbm.setSelectedItem(formatNotAvailable);
        }

        return cbm;
    }


    /**
     * Generates a combo box model of the different format types available for this data.
     */
    public DefaultComboBoxModel buildPrecisionModel(FieldFormat newfmt)
    {
        DefaultComboBoxModel combo = new DefaultComboBoxModel();

        int selitem = 0;
        if(newfmt != null)
        {
            selitem = newfmt.getPrecision();
        }
        else if(getDefaultFormat() != null)
        {
            selitem = getDefaultFormat().getPrecision();
        }

        int decPlaces = getDecimalPlaces(newfmt);

        if (decPlaces < 0)
        {
            // Date or Time.  Offer the various time precisions available.
            int newselitem = 0;
            for (Iterator ii=getTimeModeLabels().iterator(); ii.hasNext();)
            {
                combo.addElement((String) ii.next());
            }
            // A stored precision outside the time mode list falls back to the first label instead
            // of selecting nothing.
            if (selitem >=0 && selitem < combo.getSize())
            {
                newselitem = selitem;
            }
            combo.setSelectedItem(combo.getElementAt(newselitem));
        }
        else if(decPlaces > 0)
        {
            boolean comma = false;
            if(newfmt != null)
            {
                comma = newfmt.useCommas();
            }

            // Precisions with more than three decimals are offered in steps of two to keep the
            // list short. For example, decPlaces=6 offers 0, 2, 4 and 6; decPlaces=3 offers 0, 1,
            // 2 and 3.
            int modulo = (decPlaces > 3) ? (int)2 : (int)1;
            for(int i=0;i <= decPlaces;i+=modulo)
            {
                FieldFormat f = new FieldDoubleData.doubleFormat(i, comma);
                combo.addElement(f);

                if(f.getPrecision() == selitem)
                {
                    combo.setSelectedItem(f);
                }
            }

            FieldFormat f = new FieldDoubleData.AutoDoubleFormat(comma);
            combo.addElement(f);

            if(f.getPrecision() == selitem)
            {
                combo.setSelectedItem(f);
            }
        }
        else
        {
            String naString = resources.getString("N_A");
            combo.addElement(naString);
            combo.setSelectedItem(naString);
        }

        return combo;
    }

   /**This method is used to obtain the labels of the time modes:
	* 0. without_Time 1. with_Time 2. without_Time_Client 3. with_Time_Client
	*/
	public static ArrayList<String> getTimeModeLabels()
	{
		ArrayList<String> timeModeLabels = new ArrayList<String>();
		timeModeLabels.add(resources.getString("without_Time"));
		timeModeLabels.add(resources.getString("with_Time"));
		timeModeLabels.add(resources.getString("without_Time_Client"));
		timeModeLabels.add(resources.getString("with_Time_Client"));
		return timeModeLabels;
	}

	/**This method is used to obtain index for "with_Time"*/
	public static int getWithTimeIndex()
	{
		return 1;
	}

	/**This method is used to obtain index for "without_Time"*/
	public static int getWithoutTimeIndex()
	{
		return 0;
	}

	/**This method is used to check whether the time mode (1. with_Time or 3. with_Time_Client)
	has a time component*/
	public static boolean hasTimeComponent(int timeMode)
	{
		return( (timeMode == 1) || (timeMode == 3) );
	}


	/**This method is used to check whether the time mode is a client time mode:
	* 2. without_Time_Client or 3. with_Time_Client */
	public static boolean isClientTime(int timeMode)
	{
		return( (timeMode == 2) || (timeMode == 3) );
	}

	/**This method is used to obtain the index of a time mode label
	* @param value one of the time mode labels
	* @return index of the time mode, or -1 if not found*/
	public static int indexOfTimeMode(Object value)
	{
		final ArrayList<String> timeModeLabels = getTimeModeLabels();
		return timeModeLabels.indexOf(value);
	}


	/**takes as input value of Time Mode and Returns corresponding
	* Time Mode Label
	* @param value is the index of some element in the list of time modes being returned by getTimeModeLabels()
	* @return Time Mode Label as String
	*/
	public static String getTimeModeLabel(int value)
	{
		// An out-of-range mode falls back to index 0, the "without time" label, instead of
		// throwing.
		if( (value < 0) || (value >= getTimeModeLabels().size()))
		{
			value = 0;
		}
		final ArrayList<String> timeModeLabels = getTimeModeLabels();
		return timeModeLabels.get(value);
	}

    public double getNumericValue(FieldFormat ff)
    {
        throw new UnsupportedOperationException();
    }

    public void scaleFrom(TimeScale timescale)
    {
        throw new UnsupportedOperationException();
    }

    public void scaleTo(TimeScale timescale)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Copies what it can from the given data; does nothing by default.
     */
    public void copyFrom(FieldData fd)
    {
    }

    public class Wrapper implements Comparable<Object>
    {
        public String label = null;
        public int code = 0;

        public int getCode()
        {
            return code;
        }

        @Override
        public String toString()
        {
            if (label != null)
            {
                return label;
            }
            return getText();
        }

        /**
         * Compares this Wrapper object to another object based on the
         * strings returned by their toString() method.
         */
        @Override
        public int compareTo(Object arg)
        {
            return Util.compareText(toString(),arg.toString());
        }

        public int getType()
        {
            return getTypeCode();
        }

        @Override
        public Object clone()
        {
           // Clones the owning data, not the wrapper, so the label and code are lost.
           return FieldData.this.clone();
        }

        public FieldData getOwner()
        {
            return FieldData.this;
        }

        /**
         * Compares type and qualifying code.
         *
         * @see #compareTo
         */
        @Override
        public boolean equals(Object x)
        {
            if (x instanceof Wrapper)
            {
                // Wrappers are equal by type and code; the label is ignored, unlike in compareTo,
                // which compares the text.
                return getType()==((Wrapper)x).getType() && code==((Wrapper)x).code;
            }
            if (x instanceof FieldData)
            {
                return getType()==((FieldData)x).getTypeCode();
            }
            return false;
        }

        public boolean matchesField(Field f)
        {
            if (f.getDataType2()==getType())
            {
                if (code==0)
                {
                    // without a code, only fields having none of these flags match
                    return !f.hasFlags(-1744811264);
                }
                return f.hasFlags(code);
            }
            return false;
        }
    }

    /**
     * Create an empty (default) wrapper.
     */
    public Wrapper newWrapper()
    {
        return new Wrapper();
    }

    public Wrapper createWrapper(String label, int code)
    {
        Wrapper w = newWrapper();
        w.label = label;
        w.code = code;
        return w;
    }

    /** The data type code under the names callers use. */
    public int getValueType()
    {
        return getTypeCode();
    }

    public int getKind()
    {
        return getTypeCode();
    }

    public int getKindCode()
    {
        return getTypeCode();
    }

    public int getCategory()
    {
        return getTypeCode();
    }

    public double doubleValue()
    {
        return getDoubleValue();
    }

    public double toNumber(String ignored)
    {
        return getDoubleValue();
    }

    /** Sets the value from text in the format; returns how parse did (<= 0: not understood). */
    public int parseValue(String text, FieldFormat format)
    {
        return parse(text, format);
    }

    public void setFromString(String text, FieldFormat format)
    {
        parse(text, format);
    }

    public void setText(String text, FieldFormat format)
    {
        parse(text, format);
    }

    public void setValue(String text, FieldFormat format)
    {
        parse(text, format);
    }

    public String toText(FieldFormat format)
    {
        return format(format);
    }

    /** Back to the empty value of the type. */
    public void clear()
    {
        resetState();
    }

    public void setNull()
    {
        resetState();
    }

    public boolean isValid(FieldSandbox lib)
    {
        return validate(lib);
    }

    public boolean resolve(FieldSandbox lib)
    {
        return validate(lib);
    }

    public boolean canResolve(FieldSandbox lib)
    {
        return validate(lib);
    }

    public void bindTo(FieldSandbox lib)
    {
        setSandbox(lib);
    }

    public DefaultComboBoxModel getFormatModel(FieldFormat currentF, boolean useDefault)
    {
        return buildFormatModel(currentF, useDefault);
    }

    public DefaultComboBoxModel getPrecisionModel(FieldFormat format)
    {
        return buildPrecisionModel(format);
    }

    public DefaultComboBoxModel getTimescaleModel(FieldFormat format)
    {
        return buildTimeScaleModel(format);
    }

    /**
     * Returns the current value of the data.
     */
    @Override
    public FieldData getValue2(Sandbox s)
    {
        return this;
    }

    /**
     * Returns the current value of this data in the context of a data provider.
     */
    @Override
    public FieldData getValueFor(Sandbox s, FieldDataProvider fdp)
    {
        return this;
    }

    @Override
    public int getDataType2()
    {
        return getTypeCode();
    }

	@Override
	public boolean referencesItem(Object x)
	{
		return false;
	}

    public static DefaultComboBoxModel buildTypeComboModel(Sandbox sb)
    {
        Object[] fieldObjects = new Object[]
        {
            new FieldIntegerData(sb).newWrapper(),
            new FieldDoubleData(sb).newWrapper(),
            new FieldStringData(sb).newWrapper(),
            new FieldBooleanData(sb).newWrapper(),
            new FieldTimeData(sb).newWrapper(),
            new FieldDateData(sb).newWrapper(),
            new FieldDurationData(sb).newWrapper(),
            new FieldRateData(sb).newWrapper(),
            new FieldEffortData(sb).newWrapper(),
            new FieldCostData(sb).newWrapper(),
            new FieldCostPerUnitData(sb).newWrapper(),
            new FieldCostRateData(sb).newWrapper(),
            new FieldUnitData(sb).newWrapper(),
            new FieldUnitRateData(sb).newWrapper()
        };

        // Sorted by display text, so the menu order differs from the array order.
        Arrays.sort(fieldObjects);
        return new DefaultComboBoxModel(fieldObjects);
    }

    /**
     * Returns a list with a new instance of each selectable type.
     */
    public static LinkedNodeList createTypeList(FieldSandbox lib)
    {
        LinkedNodeList ll = new LinkedNodeList();
        ll.append(new FieldIntegerData(lib));
        ll.append(new FieldDoubleData(lib));
        ll.append(new FieldStringData(lib));
        ll.append(new FieldBooleanData(lib));
        ll.append(new FieldTimeData(lib));
        ll.append(new FieldDateData(lib));
        ll.append(new FieldDurationData(lib));
        ll.append(new FieldRateData(lib));
        ll.append(new FieldEffortData(lib));
        ll.append(new FieldCostData(lib));
        ll.append(new FieldCostRateData(lib));
        ll.append(new FieldWorkScheduleData(lib));
        ll.append(new FieldFiscalScaleData(lib));
        return ll;
    }

    public static FieldData newOfType(int datatype)
    {
        if(datatype < 0 || datatype >= types.length)
        {
            return null;
        }

        FieldData fd = types[datatype];
        if(fd != null)
        {
            // The prototypes are shared, so the caller always gets a copy and never the prototype
            // itself.
            fd = fd.copy();
        }
        return fd;
    }

    public static boolean isSupportedType(int datatype)
    {
        if(datatype < 0 || datatype >= types.length)
        {
            return false;
        }

        FieldData fd = types[datatype];
        if(fd != null)
        {
            return true;
        }

        return false;
    }

	// type id written by writeTyped when the whole object is serialized
	private static final int TYPE_OBJECT = -2;


}
