package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

/**
 * A class for holding logical yes/no data
 */

public class FieldBooleanData extends FieldData
{
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("fieldengine.FieldBooleanData");
    
    public static String yesText()
    {
       return resourceBundle.getString("yes");
    }
	
    public static String noText()
    {
       return resourceBundle.getString("no");
    }
	  
    static public final long serialVersionUID = 6538380533665159194L;

    /**
     * Create a new FieldBooleanData instance.
     */
    public FieldBooleanData() {
        // The cast picks the sandbox constructor, which resets the value to false.
        this((FieldSandbox) null);
    }

    /**
     * Create a new FieldBooleanData instance with the given construction parameters.
     * 
     * @param fieldSandbox the field sandbox
     */
	public FieldBooleanData(FieldSandbox fieldSandbox)
	{
		super(fieldSandbox);
		resetState();
	}

	/**
	 * Create a new FieldBooleanData instance holding the given value.
	 * @param fs the sandbox reference
	 * @param value specific boolean value
	 * 
	 */
	public FieldBooleanData(FieldSandbox fs, boolean value)
	{
        super(fs);
        this.value = value;
	}

	/**
	 * Create a new FieldBooleanData instance from the given one
	 * 
	 * @param f
	 *            The FieldBooleanData data
	 */
	public FieldBooleanData(FieldBooleanData f)
	{
		super(f);
		value = f.value;
	}

    public void writeExternal(ObjectOutput out) throws IOException {
      out.writeInt(0);
      super.writeExternal(out);
      // Field order must match readExternal: version, parent data, then the value.
      writeValue2(out);
    }

    public void writeValue2(ObjectOutput out) throws IOException {
      out.writeBoolean(value);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      in.readInt();
      super.readExternal(in);
      // readExtra reads only the value, so it can follow data that the parent has already read.
      readExtra(in);
    }

    public void readExtra(ObjectInput in) throws IOException, ClassNotFoundException {
      value = in.readBoolean();
    }

	/************************************************************************/
	/*
	 * FieldData methods
	 */
	/************************************************************************/

	/**
	 * Get type code of field data
	 * 
	 * @return Type code
	 */
	public int getTypeCode()
	{
		// Type code 3 marks boolean data. The operations below test against it, and code 2 is
		// treated as text.
		return 3;
	}

    public String getText()
    {
      return resourceBundle.getString("yes_no");
    }

	/**
	 * Get default format
	 * 
	 * @return Default format
	 */
	@Override
    public FieldFormat getDefaultFormat()
	{
	  // Returns a copy of the first predefined format so callers can change it without touching
	  // the shared list.
	  return new BundledBooleanFormat((BundledBooleanFormat) FieldBooleanData.formats.get(0));
	}

	/**
	 * Get value
	 * 
	 * @return Data's value
	 */
	public boolean getValue()
	{
		return value;
	}

	/** Whether the value is yes. */
	public boolean getBoolean()
	{
		return getValue();
	}

	public boolean booleanValue()
	{
		return getValue();
	}

	public boolean isTrue()
	{
		return value;
	}

    /**
     * Parse string and set value
     * 
     * @param str
     *            String to parse
     * @param format
     *            Format
     * @return Number of characters that were parsed
     */
    public int parse2(String str, FieldFormat format)
    {
        if (format == null)
        {
            format = getDefaultFormat();
        }
        // Tries the format's own texts first. Exact equality with the false text also catches
        // inputs that matchKeyword does not accept.
        if (format instanceof BundledBooleanFormat) 
        {
           String trueText = ((BundledBooleanFormat)format).getTrueText();
           String falseText = ((BundledBooleanFormat)format).getFalseText();
           int matched = matchKeyword(str, trueText);
           if (matched > 0)
           {
               value = true;
               return matched;
           }
           matched = matchKeyword(str, falseText);
           if (matched > 0)
           {
               value = false;
               return matched;
           }
           if (falseText.equals(str))
           {
              value = false;
              return falseText.length();
           }
           // with the default texts the lookups below would only repeat the ones above
           if (trueText.equals(yesText()) && falseText.equals(noText()))
           {
              return 0; 
           }
        }
        // Fallback: the default yes/no keywords are accepted whatever the format. A return of 0
        // means nothing was parsed and the value is left unchanged.
        int matched = matchKeyword(str, yesText());
        if (matched > 0)
        {
            value = true;
            return matched;
        }
        matched = matchKeyword(str, noText());
        if (matched > 0)
        {
            value = false;
            return matched;
        }
        return 0;
    }

   /**
    * Format field data
    * 
    * @param format
    *         If null, use default format
    * @return Formatted string
    */
   public String format2(FieldFormat format)
   {
      if (format == null)
      {
         format = getDefaultFormat();
      }
      return format.textFor(value);
   }

   public void resetState()
   {       
      value = false;
   }
   
	/**
	 * Determine if data's value is editable
	 * 
	 * @return True if data's value is editable
	 */
	public boolean isEditable()
	{
        // Editable only while the value is false.
        return !value;
	}

	/**
	 * Create a copy of the data
	 * 
	 * @return Newly created copy
	 */
	public Object clone()
	{
		return new FieldBooleanData(this);
	}

	/************************************************************************/
	/*
	 * Operations
	 */
	/************************************************************************/

	// logical negation
	public FieldData abs(FieldSandbox fieldSandbox) throws FieldOperateException
	{
		// abs is used here as logical negation.
		return new FieldBooleanData(fieldSandbox, !value);
	}

	// logical and
	public FieldData add4(FieldSandbox fieldSandbox, FieldData data)
	throws FieldOperateException
	{
		// Only another boolean can be an operand; any other type throws.
		switch (data.getTypeCode())
		{
			case 3:
				return new FieldBooleanData(fieldSandbox, value
						&& ((FieldBooleanData) data).value);
			default:
				throw new FieldOperateException();
		}
	}

	// logical or
	public FieldData subtract(FieldSandbox fieldSandbox, FieldData data)
	throws FieldOperateException
	{
		switch (data.getTypeCode())
		{
            case 3:
                return new FieldBooleanData(fieldSandbox, value
                            || ((FieldBooleanData) data).value);
			default:
				throw new FieldOperateException();
		}
	}

	/**
	 * Determine if specified field data is acceptable
	 * 
	 * @param data
	 *            Field data
	 * @return True if arithmetic is acceptable
	 */
	public boolean acceptsOperand(FieldData data)
	{
		switch (data.getTypeCode())
		{
			// Text is accepted here although add4 and subtract throw for it; compareValues handles
			// it by comparing the formatted strings.
			case 3:
			case 2:
				return true;
			default:
				return false;
		}
	}

	/**
	 * @return the hashcode for comparison with the specified field data
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		// The same constants as Boolean.hashCode, so equal values give equal hashes.
		return value ? 1235 : 1237;
	}

	/**
	 * Compare fieldData's value to value of this object
	 * 
	 * @param fieldSandbox The sandbox used to resolve fields
	 * @param otherData
	 *            The other field data
	 * @return 0 if values are equal, negative value if value is less than other
	 *         value, or positive value otherwise
	 */
	public int compareValues(FieldSandbox fieldSandbox, FieldData otherData)
	{
		switch (otherData.getTypeCode())
		{
			case 2:
				return Util.compareStrings(format2((FieldFormat) null), otherData
						.format2((FieldFormat) null));
			case 3:
				// Orders false before true, e.g. true vs false gives 1 - 0 = 1.
				return (value ? 1 : 0) - (((FieldBooleanData) otherData).value ? 1 : 0);
			default:
				if (otherData.isEditable())
				{
					return value ? 1 : 0;
				}
				// Types that are not editable are ordered by the difference of their type codes.
				return getTypeCode() - otherData.getTypeCode();
		}
	}

	/**
	 * bitwise and
	 * 
	 * @param fieldSandbox The sandbox used to resolve fields
	 * @param otherData
	 *            The other data object
	 * @return This field data object
	 * @throws FieldOperateException
	 */
	public FieldData assign(FieldSandbox fieldSandbox, FieldData otherData)
	throws FieldOperateException
	{
		if (getTypeCode() == otherData.getTypeCode())
		{
			value &= ((FieldBooleanData) otherData).value;
		}
		else
		{
			throw new FieldOperateException();
		}
		return this;
	}

	/**
	 * bitwise or
	 * 
	 * @param fieldSandbox The sandbox used to resolve fields
	 * @param otherData
	 *            The other data object
	 * @return This field data object
	 * @throws FieldOperateException
	 */
	public FieldData append(FieldSandbox fieldSandbox, FieldData otherData)
	throws FieldOperateException
	{
		if (getTypeCode() == otherData.getTypeCode())
		{
			value |= ((FieldBooleanData) otherData).value;
		}
		else
		{
			throw new FieldOperateException();
		}
		return this;
	}

	/**
	 * Increment field value
	 * 
	 * @param fieldSandbox The sandbox used to resolve fields
	 * @param otherData
	 *            Field data with increment value
	 * @return This FieldData
	 * @exception FieldOperateException
	 *                Thrown if an error occurs durring increment
	 */
	public FieldData increment(FieldSandbox fieldSandbox, FieldData otherData)
	throws FieldOperateException
	{
		if (getTypeCode() == otherData.getTypeCode())
		{
			// Increment behaves like logical or: once true, it stays true.
			value |= ((FieldBooleanData) otherData).value;
		}
		else
		{
			throw new FieldOperateException();
		}
		return this;
	}

	/**
	 * Get the predefined formats
	 * 
	 * @return List of predefined formats
	 */
	public LinkedNodeList getFormats()
	{
		return formats;
	}
	
	/************************************************************************/
	/*
	 * Data
	 */
	/************************************************************************/

	/**
	 * Value
	 */
    private boolean value;


  /************************************************************************/
  /*
   * Choices
   */
  /************************************************************************/

  public static class booleanFormat extends BundledBooleanFormat {
    public static final long serialVersionUID = -5567822180813605384L;

    public booleanFormat() {
      super();
    }

    public booleanFormat(String trueText, String falseText, short formatId) {
        super(trueText, falseText, formatId);
     }
    
    public String getTrueText()
    {
        // In this subclass the keys are returned as literal text, without a bundle lookup.
        return trueKey;
    }
    public String getFalseText()
    {
        return falseKey;
    }
    public FieldFormat copyWith(int length, int flags) {
        return new booleanFormat(trueKey, falseKey, formatId);
    }
 
  }
  
  
  public static class BundledBooleanFormat extends FieldFormat {

    static public final long serialVersionUID = -5567822180813605385L;
    
    /**
     * These are resource-bundle keys, not display text; getTrueText and getFalseText resolve them.
     */
    public String trueKey="yes" , falseKey="no" , descriptionKey = null;
    
    public String getTrueText() {
      return  resourceBundle.getString(trueKey);
    }

    public String getFalseText()
    {
      return resourceBundle.getString(falseKey);
    }    
    
    public BundledBooleanFormat() {
      super(); 
    }

    private BundledBooleanFormat(
        String trueText, String falseText, String descriptionKey, short formatid) {
      this(trueText, falseText, formatid);
      this.descriptionKey = descriptionKey;
   }
  

   private BundledBooleanFormat(BundledBooleanFormat format)
    { 
      this(format.trueKey, format.falseKey, format.descriptionKey, format.formatId);
    }


   private BundledBooleanFormat(String trueText, String falseText, short formatid)
    {
      // Width is the longer key plus 2, e.g. "true"/"false" gives 5 + 2 = 7.
      super(Math.max(trueText.length(), falseText.length()) + 2);
        this.trueKey = trueText;
        this.falseKey = falseText;
        this.formatId = formatid;
    }

     public short formatId;  // id of a predefined format; negative when the format is matched by its texts

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(1);
        super.writeExternal(out);
        out.writeObject(trueKey);
        out.writeObject(falseKey);
        out.writeObject(descriptionKey);
        out.writeShort(formatId);
    }

    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException {
        int version = in.readInt();
        super.readExternal(in);
        trueKey = (String) in.readObject();
        falseKey = (String) in.readObject();
        descriptionKey = (String) in.readObject();
        // Version 0 streams have no id, so -1 marks the format to be matched by its texts in
        // normalize().
        if (version>0) {
          formatId = in.readShort();
        } else {
          formatId = -1;
        }
    }

    @Override
    public String toString()
    {
       if (descriptionKey != null && descriptionKey.length() > 0)
           return  resourceBundle.getString(descriptionKey);
       return getTrueText()  + "/" + getFalseText();
    }

    @Override
    public boolean appliesTo(FieldData data)
    {
        return data instanceof FieldBooleanData;
    }
    
    @Override  
    public String textFor(boolean b)
    {
       return b ? getTrueText() : getFalseText();
    }

    @Override
    public FieldFormat copyWith(int length, int flags)
    {
        return new BundledBooleanFormat(this);
    }

    @Override
    public FieldFormat normalize(FieldSandbox sandbox)
    {
       FieldFormat format = this;
       // A negative id matches by keys or resolved texts. A known id swaps in a fresh copy of the
       // predefined format, but only if the keys differ.
       for (BundledBooleanFormat ff : (LinkedNodeList<BundledBooleanFormat>) FieldBooleanData.formats)
       {
         if (formatId < 0) {
            if (equals(ff) || 
                (trueKey.equals(ff.getTrueText()) && falseKey.equals(ff.getFalseText()))) {
              format = new BundledBooleanFormat(ff);
              // Keeps this format's own settings on top of the predefined texts.
              format.copySettingsFrom(this);
              break;
            }
         } else {
            if (ff.formatId == formatId) {
               if (!equals(ff)) {
                  format = new BundledBooleanFormat(ff);
                  format.copySettingsFrom(this);
              }
              break;
            }
         }
       }
       return format;

    }

    @Override
    public boolean equals(Object other)
    {
        if (other instanceof BundledBooleanFormat) {
            // Equality uses the keys only; the description and id are ignored, and hashCode is not
            // overridden.
            return ((((BundledBooleanFormat) other).trueKey.equals(trueKey)) 
                         && (((BundledBooleanFormat) other).falseKey.equals(falseKey)));
        } else {
            return false;
        }
    }

    

  }

    /**
     * Order matters: the first entry is the default in getDefaultFormat, and ids 1 to 5 are what
     * normalize matches on.
     */
    static final public LinkedNodeList formats = new LinkedNodeList();
    
    static {
        formats.add(new BundledBooleanFormat("yes", "no", (short) 1));
        formats.add(new BundledBooleanFormat("Yes", "No", (short) 2));
        formats.add(new BundledBooleanFormat("true", "false", (short) 3));
        formats.add(new BundledBooleanFormat("True", "False", (short) 4));
        formats.add(new BundledBooleanFormat("X", "aBlank", "XBlankDescription", (short) 5));
    }
    
  
    /**
     * Creates a filter field for this kind of field data, built with a
     * constant true operand.
     * @param sandbox
     *      the sandbox
     * @return
     *      the filter.
     */
    public static FilterField createFilter(Sandbox sandbox) {
    	return createFilter(sandbox, sandbox.getFieldListProvider());
    }
    
    /**
     * Creates a filter field for this kind of field data, built with a
     * constant true operand.
     * @param sandbox
     *      the sandbox
     * @param clazz
     *      the field list provider to build the filter for.
     * @return
     *      the filter.
     */
    public static FilterField createFilter(Sandbox sandbox, FieldListProvider clazz) {
    	FilterFieldBuilder builder = new FilterFieldBuilder(sandbox, clazz);
    	
    	LinkedNodeList list = new LinkedNodeList();
    	list.add(new ConstantField(new FieldBooleanData(sandbox, true)));
    	
    	// The filter wraps a single constant true operand, so on its own it selects everything.
    	return builder.buildFilter(
    			null, "", -1, 4, list, FieldDataOperator.getParentOperator());
    }
    
}
