package com.selsaza.psnext.framework;

import com.selsaza.psnext.setup.EmailSetupObject;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.LocalizableStringProvider;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.MutableNamedItem;

import java.util.List;
import java.util.ResourceBundle;

/**
 * Named holder of email server properties, named by a localizable string with a plain name kept
 * beside it.
 */
public class EmailPropertiesNamedItem  extends EmailSetupObject
	implements MutableNamedItem, LocalizableStringProvider {

    public static final long serialVersionUID = 1L;

    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.Sandbox");

	/**
	 * Plain item name
	 */
    private String plainName;
	/**
	 * Localizable item name
	 */
    private LocalizableString localizedName;

	/**
	 * Empty properties
	 */
	public EmailPropertiesNamedItem()
	{
		super();
	}

	/**
	 * Copy from a setup object
	 * @param other
	 */
	public EmailPropertiesNamedItem(EmailSetupObject other)
	{
		super(other, false);
	}

	/**
	 * Copy constructor
	 * @param other
	 */
	public EmailPropertiesNamedItem(EmailPropertiesNamedItem other)
	{
		// The localized name is copied into a new LocalizableString so the two items do not share
		// one name object.
		super(other, false);
		this.plainName = other.plainName;
        this.localizedName = new LocalizableString(other.localizedName);
	}

	/**
	 * @param other
	 * @return true if they are equal
	 */
	@Override
	public boolean equals(Object other)
	{
		if (other instanceof EmailPropertiesNamedItem)
		{
			EmailPropertiesNamedItem otherNamedprop = (EmailPropertiesNamedItem) other;
			// Names are compared by their localized form before the superclass compare; getName
			// sets localizedName first when it is not yet set.
			if (this.getName().equals(otherNamedprop.getName()))
                return super.equals(other);
		}
		return false;
	}

	/**
	 * @return the normalized item name
	 */
	@Override
	public String getName()
	{
        // The localized name is created lazily from the plain name, or empty when there is none,
        // so getName never returns through a null localizedName.
        if (localizedName == null)
        {
            if (plainName != null)
            {
                localizedName = new LocalizableString(plainName);
            }
            else
            {
                localizedName = new LocalizableString();
            }
        }

        return localizedName.getLocalized();
	}

	/**
	 * Set the item to the given name.
	 *
	 * @param name
	 */
	@Override
	public void setName(String name)
	{
        this.plainName = name;
        if (this.localizedName == null)
            this.localizedName = new LocalizableString();
        this.localizedName.setValue(name);
	}

	/**
	 * Display form of the item name
	 *
	 * @return String representation of the item
	 */
	@Override
	public String toString()
	{
        if (localizedName != null)
            return localizedName.getLocalized();
        else if (plainName != null)
            return plainName;

        // With neither name set, the bundle's default properties label is shown.
        return resourceBundle.getString("Server_properties");
	}

	@Override
	public Object clone()
	{
		return new EmailPropertiesNamedItem(this);
	}

    /**
     *
     * @return the localizable name of this item
     */
    @Override
    public LocalizableString getLocalizableString()
    {
        return localizedName;
    }

    /**
     *
     * @param comp
     * @param comp_id
     * @param compName
     * @param list
     */
	@Override
	public void getLocalizableItems(Object comp, long comp_id, String compName, List<LocalizableItem> list)
	{
		// The entry key is the component name with ".Properties" added, giving, for a component
		// named "Mail", the key "Mail.Properties".
		list.add(new LocalizableItem(this, comp_id, compName + ".Properties", getLocalizableString(), false));
	}
}
