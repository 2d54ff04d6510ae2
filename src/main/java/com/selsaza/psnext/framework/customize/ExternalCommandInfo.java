package com.selsaza.psnext.framework.customize;

import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.LaunchPanel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.SolutionItem;
import com.selsaza.psnext.util.SuppressableValues;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.BaseActionCommand;
import com.selsaza.psnext.workflow.WFActionCmdInfo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import unnamed.WorkflowActionEvent;

/**
 * Holds the data of an external command, which is shown in a user's menus or toolbars.
 */
public class ExternalCommandInfo extends UICommandInfo
    implements Externalizable, LaunchPanel.LaunchInfoProvider, BaseActionCommand, SolutionItem
{
	public static final long serialVersionUID = 1L;

	// Default icon of the command
	public static final Icon defaultIcon = ImageUtil.loadIcon("defaultcommand.png");

	// Member Variables
	private String tooltip;
	private AvailableComponents availableComponents = new AvailableComponents();
	public String commandName = null;
	public String commandArgs = null;
	public ExpressionField expression = null;
	public String iconPath;

	public String scriptName = null;
	public String helpUrl = null;
	public transient Icon icon = ExternalCommandInfo.defaultIcon;

	public ExternalCommandInfo()
	{
		super();
	}

	/**
	 * @param id
	 *            the internal id <b>for this object</b> not the menu item this refers to!
	 */
	public ExternalCommandInfo(long id)
	{
		super(id);
	}

	@Override
	public Object clone()
	{
		return new ExternalCommandInfo(this);
	}

	public ExternalCommandInfo(ExternalCommandInfo info)
	{
		super(info);
		this.tooltip = info.tooltip;
		this.availableComponents.setBits(info.availableComponents.getBits());
		this.commandName = info.commandName;
		this.commandArgs = info.commandArgs;
		this.expression = info.expression;
		this.menuIndex = info.menuIndex;
		this.iconPath = info.iconPath;
		this.scriptName = info.scriptName;
		this.helpUrl = info.helpUrl;
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		int version = in.readInt();
		Object obj = in.readObject();
		// The name may be stored as a plain string
		if (obj instanceof LocalizableString) {
			this.localizedName = (LocalizableString) obj;
		}
		else {
			this.localizedName = new LocalizableString((String) obj);
		}
		this.internalId = in.readLong();

		this.tooltip = (String) in.readObject();
		long bits = in.readLong();
		if (version < 3 && bits > 0) {
			// Older data: enable nearly all component flags
			bits |= -32774L;
		}

		this.availableComponents.setBits(bits);

		if (version < 6) {
			availableComponents.keepOnlyBaseComponents();
		}

		this.commandName = (String) in.readObject();
		this.commandArgs = (String) in.readObject();
		this.expression = (ExpressionField) in.readObject();
		this.iconPath = (String) in.readObject();
		if (version == 0) {
			// Default to the Tools menu.
			menuIndex = 2;
		}
		else if (version > 0 && version < 4) {
			menuName = (String) in.readObject();
			menuIndex = indexOfMenu(menuName);
		}
		else {
			// version 4 and later
			menuIndex = in.readInt();
		}
		if (version > 1) {
			scriptName = (String) in.readObject();
			helpUrl = (String) in.readObject();
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeInt(/* version */6);
		out.writeObject(this.localizedName);
		out.writeLong(this.internalId);
		out.writeObject(this.tooltip);
		out.writeLong(this.availableComponents.getBits());
		out.writeObject(this.commandName);
		out.writeObject(this.commandArgs);
		out.writeObject(this.expression);
		out.writeObject(this.iconPath);
		out.writeInt(this.menuIndex);
		out.writeObject(this.scriptName);
		out.writeObject(this.helpUrl);
	}

	public static int indexOfMenu(String value)
	{
		for (int i = 0; i < CustomCommandEditDialog.menuNames.length; i++) {
			if (CustomCommandEditDialog.menuNames[i].equalsIgnoreCase(value)) {
				return i;
			}
		}
		Class objectClass = null;
		String baseClassName = "framework.customize.CustomCommandEditDialog";
		final String[] checkterms = { "fr", "de", "en" };

		// Try the localized menu names of each supported language
		for (int index = 0; index < checkterms.length; index++) {
			String term = checkterms[index];
			Locale term_locale;
			String fullClassName;
			if (term.equals("fr")) {
				fullClassName = "com.selsaza.psnext_fr." + baseClassName + "_fr";
				term_locale = Locale.FRENCH;
			}
			else if (term.equals("de")) {
				fullClassName = "com.selsaza.psnext_de." + baseClassName + "_de";
				term_locale = Locale.GERMAN;
			}
			else {
				fullClassName = "com.selsaza.psnext_en." + baseClassName + "_en";
				term_locale = Locale.ENGLISH;
			}
			try {
				objectClass = Class.forName(fullClassName);
				ResourceBundle rs = ResourceBundle.getBundle(fullClassName, term_locale, objectClass.getClassLoader());
				if (value.equalsIgnoreCase(rs.getString("File"))) {
					return 0;
				}
				else if (value.equalsIgnoreCase(rs.getString("View"))) {
					return 1;
				}
				else if (value.equalsIgnoreCase(rs.getString("Tools"))) {
					return 2;
				}
				else if (value.equalsIgnoreCase(rs.getString("Help"))) {
					return 3;
				}
			}
			catch (ClassNotFoundException e) {
				continue; // Class Not Found might be okay, we will continue with the next term
			}
		}
		return 2;		// Default to Tools menu
	}

	/**
	 * Determines if this command references the specified item
	 *
	 * @param item -
	 *            the item to check for references to
	 * @return true if this command references the item
	 */
	public boolean referencesItem(Object item)
	{
		return (Field.refersTo(this.expression, item));
	}

	/**
	 * Resolve and validate this command.
	 *
	 * @return true if the external command exists and is valid
	 */
	public boolean resolveAndValidate(Sandbox sandbox, int referenceLocation, HashSet cachedValues)
	{
		if (this.internalId > 0) {
			UICommandInfo info = sandbox.getUICommands().findByInternalId(this.internalId);
			if (info == null || !(info instanceof ExternalCommandInfo)) {
				return false;
			}

			ExternalCommandInfo extCommandInfo = (ExternalCommandInfo) info;
			// Copy the values of the registered command
			this.tooltip = extCommandInfo.tooltip;
			this.availableComponents.setBits(extCommandInfo.availableComponents.getBits());
			this.commandName = extCommandInfo.commandName;
			this.commandArgs = extCommandInfo.commandArgs;
			this.expression = extCommandInfo.expression;
			this.menuIndex = extCommandInfo.menuIndex;
			this.iconPath = extCommandInfo.iconPath;
			this.scriptName = extCommandInfo.scriptName;
			this.helpUrl = extCommandInfo.helpUrl;
		}
		if (this.expression != null) {
			this.expression = (ExpressionField) Field.validateField(sandbox, this.expression, cachedValues);
			if (this.expression == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Get the display name of this object
	 *
	 * @return the display name of this object
	 */
	public String toString()
	{
		return this.localizedName.getLocalized();
	}

	/**
	 * @return a string containing a comma separated description of the value
	 */
	public String getAvailableText()
	{
		return this.availableComponents.describe();
	}

	/**
	 * @param suppressed
	 *            the components this command is not available to
	 */
	public void setAvailableComponents(HashSet suppressed)
	{
		this.availableComponents.setSuppressed(suppressed);
	}

	public SuppressableValues getSuppressableValues()
	{
		return this.availableComponents;
	}

	/**
	 * @return the tooltip
	 */
	public String getTooltip()
	{
		return (this.tooltip != null) ? this.tooltip : "";
	}

	/**
	 * @param tooltip
	 *            the tooltip to set
	 */
	public void setTooltip(String tooltip)
	{
		this.tooltip = tooltip;
	}

	/**
	 * @return the name of the program to launch
	 */
	public String getLaunchApp()
	{
		return this.commandName;
	}

	/**
	 * @param app
	 *            - the name of the program to launch
	 */
	public void setLaunchApp(String app)
	{
		this.commandName = app;
	}

	/**
	 * @return the parameters to pass to the application, these are used instead of the expression
	 */
	public String getLaunchParam()
	{
		return this.commandArgs;
	}

	/**
	 * @param params
	 *            the parameters for launching this application
	 */
	public void setLaunchParam(String params)
	{
		this.commandArgs = params;
	}

	/**
	 * @return the expression evaluating to the parameter, used if there are no parameters
	 */
	public ExpressionField getFormula()
	{
		return this.expression;
	}

	/**
	 * @param formula
	 *            the expression to set
	 */
	public void setFormula(ExpressionField formula)
	{
		this.expression = formula;
	}

	/**
	 * Indicates if this command should be available at the specified component
	 */
	public boolean isAvailableIn(long component)
	{
		if (this.availableComponents.isAvailable(component)) {
			return true;
		}
		return false;
	}

	/**
	 * @return the iconPath
	 */
	public String getIconPath()
	{
		return this.iconPath;
	}

	/**
	 * @param iconPath
	 *            the iconPath to set
	 */
	public void setIconPath(String iconPath)
	{
		this.iconPath = iconPath;
	}

	/**
	 * @return the icon of this command, loaded from the icon path if one is set
	 */
	public Icon getIcon()
	{
		if (this.iconPath != null && this.iconPath.length() > 0 && (this.icon == null || this.icon == ExternalCommandInfo.defaultIcon)) {
			this.icon = new ImageIcon(this.iconPath);
		}
		return this.icon;
	}

	public String getFile()
	{
		return this.scriptName;
	}

	public void setFile(String file)
	{
		this.scriptName = file;
	}

	public String getUrl()
	{
		return this.helpUrl;
	}

	public void setUrl(String url)
	{
		this.helpUrl = url;
	}


    public List<WFActionCmdInfo.CommandParam> getParams() { return null; }

    public void setParams(List<WFActionCmdInfo.CommandParam> params) {}

	/**
	 * Returns a copy that keeps the internal id of this command
	 */
	public WFActionCmdInfo.CommandInfoProvider copy()
	{
		ExternalCommandInfo ext = new ExternalCommandInfo(this);
		ext.internalId = internalId;
		return ext;
	}

	public boolean isUserCommand()
	{
		return true;
	}

	public boolean hasCustomParams()
	{
		return true;
	}

	public boolean validate(Sandbox sb, WorkflowActionEvent event) throws ExtException
	{
		try {
			if (getLaunchApp() != null && getLaunchApp().length() > 0) {
				String buffer = "";

				if (getLaunchParam() != null && getLaunchParam().length() > 0) {
					buffer = " " + getLaunchParam();
				}
				else if (getFormula() != null) {
					// A failing evaluation leaves the parameters empty
					try {
						Global g = sb.getGlobal();
						FieldData fieldData = getFormula().getDataForced(sb, g, null, null, null);
						if (fieldData != null) {
							buffer = " " + fieldData.format2((FieldFormat) null);
						}
					}
					catch (RuntimeException e) {
						// Do nothing
					}
				}
				if (getLaunchApp().length() == 0) {
					Util.execute(buffer, buffer);
				}
				else {
					buffer = "\"" + getLaunchApp() + "\"" + buffer;
					Util.execute(buffer, buffer);
				}
			}
			else if (getFile() != null && getFile().length() > 0) {
				String buffer = "\"" + getFile() + "\"";
				Util.execute(buffer, buffer);
			}
			else if (getUrl() != null && getUrl().length() > 0) {
				Util.openDocument(getUrl(), true, false);
			}

			return true;

		}
		catch (Exception e) {
			throw new ExtException(e);
		}
	}

	public boolean edit(Sandbox sb, int referenceLocation)
	{
		return false;
	}

	public String getSummary()
	{
		return null;
	}

	public SerializableReferenceProvider getSerializableReference()
	{
		ExternalCommandInfo ref = new ExternalCommandInfo();
		ref.localizedName = this.localizedName;
		ref.internalId = this.internalId;
		return ref;
	}

	/**
	 * Resolves this reference in the sandbox
	 */
	public SerializableReferenceProvider resolve(Sandbox sandbox)
	{
		ExternalCommandInfo info = null;

		if (sandbox.getResolveMode() == ResolveMode.BY_ID) {
			info = (ExternalCommandInfo) sandbox.findUICommandById(this.internalId);
		}
		else {
			info = (ExternalCommandInfo) sandbox.findUICommandByName(getName());
		}

		if (sandbox.getUnresolvableMode() == UnresolvableMode.KEEP) {
			if (info == null) {
				info = this;
			}
		}

		return info;
	}

}
