/*
 * Field string data that also holds a LocalizableString, so its value can be shown per language
 * and offered for translation. Setting a value writes both the inherited base string and the
 * localizable text. Reading prefers the localized text and falls back to the base string. The
 * localizable object is serialized after the superclass's data; on read, any other non-null object
 * is turned into text through setText.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.LocalizableProvider;
import com.selsaza.psnext.util.LocalizableString;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

public class FieldLocalizableStringData extends FieldStringData implements LocalizableProvider
{
	private static final long serialVersionUID = 7160683627136253073L;

	private LocalizableString text;

    public FieldLocalizableStringData()
    {
    }

    public FieldLocalizableStringData(FieldSandbox sb, String str)
    {
        super(sb, str);
    }

    public FieldLocalizableStringData(FieldSandbox sb, LocalizableString str)
    {
        super(sb, "");
        // Assigned after the superclass constructor, so the given LocalizableString replaces any
        // text set during it.
        text = str;
    }

    public FieldLocalizableStringData(FieldLocalizableStringData copyme)
    {
		// Only the localizable text is copied here, through the LocalizableString copy
		// constructor.
		text = new LocalizableString(copyme.text);
    }

    public LocalizableString getText2()
    {
    	// Created on demand, so callers always get a non-null object.
    	if (text == null)
    		text = new LocalizableString();
    	
    	return text;
    }
    
    public int getTypeId()
    {
        return 27;
    }

    public boolean isEqualTo(FieldSandbox sb, FieldData fd)
    {
        // Equal when the superclass says so, or when the localizable text matches fd's string
        // form.
        return super.isEqualTo(sb, fd) ||
        		(text != null && text.matches(fd.toString()));
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);
        writeValue(out);
    }

    public void writeValue(ObjectOutput out) throws IOException
    {
    	out.writeObject(text);
    }
    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        super.readExternal(in);
        readValue(in);
    }

    public void readValue(ObjectInput in) throws IOException, ClassNotFoundException
    {
    	Object o = in.readObject();

    	// A null object leaves the current text unchanged.
    	if (o instanceof LocalizableString)
    		text = (LocalizableString)o;
    	else if (o != null)
    		setText(o.toString(), null);
    }

    public Object clone()
    {
        return new FieldLocalizableStringData(this);
	}
    
    public boolean isEditable()
    {
        // Editable only while the localized text is empty, which includes having no text at all.
        return getText().isEmpty();
    }
   
    /** The base string set (by the constructors too) is the localizable value as well. */
    @Override
    public void setValue(String str)
    {
    	super.setValue(str);
    	if (text == null)
    		text = new LocalizableString();
    	text.setValue(str);
    }

    /** The text in the display language (a value given as a LocalizableString is not in the base string). */
    @Override
    public String getValue()
    {
    	if (text != null)
    		return text.getLocalized();
    	return super.getValue();
    }

    public void setText(String str, FieldFormat format)
    {
    	if (text == null)
    		text = new LocalizableString();
    	
    	super.setText(str, format);
    	text.setValue(str);
    }

	@Override
	public void getLocalizableItems(Object context, long flags, String path, List<LocalizableItem> out)
	{
		// Items are offered only for existing, non-empty text, under path plus ".text".
		if (text != null && !text.isEmpty4())
			out.add(new LocalizableItem(context, flags, path+".text", getText2(), false));
	}

	public String getText()
	{
		if (text != null)
			return text.getLocalized();
		
		return "";
	}

}
