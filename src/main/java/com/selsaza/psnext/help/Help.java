/*
 * Central static entry point for the help system. It owns the custom tool-tip manager and the
 * on/off flag for tool tips, finds and remembers the folder of help content per locale, and runs
 * the edit flow that lets a user change a component's help and tool-tip text. Most members are
 * static and share the fields helpRoot, tooltipsEnabled and toolTipManager. The manager is created
 * lazily by getToolTipManager, which must run before applyOptions. The only instance state is a
 * weak registry of objects, reached through the singleton from getInstance, and many trailing
 * methods are plain aliases that forward to the core methods.
 */
package com.selsaza.psnext.help;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.framework.GlobalUserHelpOptions;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBoxMenuItem;
import com.selsaza.psnext.util.ExtJMenuItem;
import com.selsaza.psnext.util.ExtJToolTipManager;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NavbarButton;
import com.selsaza.psnext.util.Util;

import java.awt.Font;
import java.io.File;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public class Help 
{
	/**
	 * Bundle for the help system's own messages, such as the tool-tip on/off notices and the
	 * page-not-available warning.
	 */
	public static ResourceBundle helpBundle = ExtResourceBundle.forBaseName("help.Help");
	/**
	 * Created lazily by getToolTipManager and null until then, so code that reads this field
	 * directly must run after that call.
	 */
	public static ExtJToolTipManager toolTipManager = null;
	/**
	 * Mirrors the manager's state: setTooltipsEnabled writes both together, and isHelpEnabled
	 * reads this field.
	 */
	public static boolean tooltipsEnabled =  false;
	/**
	 * Cache for getHelpRoot; null or empty means not yet resolved, so the next getHelpRoot call
	 * resolves it again.
	 */
	public static String helpRoot = "";
	/**
	 * Set by promptHelpRoot whenever it runs for the locale "en", including to null when the
	 * prompt is cancelled with nothing stored.
	 */
	public static String englishHelpRoot = "";
	

	/**
	 * The first call also applies the user's saved tool-tip setting through initToolTips; later
	 * calls return the same manager.
	 */
	public static ExtJToolTipManager getToolTipManager() {
		if (toolTipManager == null) {
			initToolTips();
		}		
		return toolTipManager;
	}

	public static void clearHelpRoot()
	{
		// Forces the next getHelpRoot call to look the folder up again, and to prompt if none is
		// saved.
		helpRoot = null;
	}
	public static String getHelpRoot()
	{
		// An empty string counts as unset, the same as null.
		if (helpRoot != null && helpRoot.length() > 0) return helpRoot;
		
		String currentLocale = ExtResourceBundle.getCurrentLocale();
		String languageCode = Util.getLanguageCode();
		// When the bundle has no current locale, the user's language code is used instead; for
		// example, an empty locale with language "de" looks up the property "deHelpRoot50".
		if (currentLocale == null || currentLocale.length() == 0)
		{
			currentLocale = languageCode;
		} 
			
		// A cancelled prompt yields null, which is cached here but treated as unset, so the next
		// call asks again.
		helpRoot = resolveHelpRoot(currentLocale);
		return helpRoot;
	}
	
	/**
	 * Returns the saved folder for the locale without asking when one exists, and prompts only
	 * when none is saved.
	 */
	public static String resolveHelpRoot(String locale)
	{
		return promptHelpRoot(locale, false);
	}

	/**
	 * Asks for a help folder until a valid directory is given or the dialog is cancelled. With
	 * prompt false a saved value is returned at once; with prompt true the user is asked even when
	 * a value is saved, and that value is offered as the default.
	 */
	public static String promptHelpRoot(String locale, boolean prompt)
	{
		Properties props = Util.getUserProperties();
		// The user property key is the locale followed by "HelpRoot50", e.g. "frHelpRoot50" for
		// "fr".
		String dir = props.getProperty(locale + "HelpRoot50", null);
		boolean dirOK = false;
		while (!dirOK && (dir==null || prompt==true) )
		{
			// With nothing saved, the suggestion is a fixed path ending in "_" plus the locale;
			// otherwise the saved folder is offered.
			String popupText = dir == null 
					? "C:\\P4-PSNext\\psnext\\java\\src\\com\\sciforma\\psnext_" + locale 
					: dir;
			String input = (String)JOptionPane.showInputDialog( 
					null,
 					"Enter the directory path to the root of the 5.0 " + locale + " help files?\n\n(i.e. " + popupText + ")" ,
					"Source Help Location", 
					JOptionPane.QUESTION_MESSAGE,
					null,
					null,
					popupText);
			// On cancel, dir keeps its previous value, which is the saved folder or null.
			if (input == null) break;  //cancelled dialog.
			String errMsg = "";
			// The only check is that the entry exists as a directory; an invalid entry shows an
			// error and the loop asks again.
			if (! (new File(input)).isDirectory()) errMsg = "Invalid bundle dir supplied: " + input; 

			if (!errMsg.trim().equals(""))
			{
				MessageDialog.showMessage(errMsg, JOptionPane.ERROR_MESSAGE);
			}
			else 
			{
				dirOK = true;
				dir = input;
				// Saved before returning, so later calls with prompt false find it without asking.
				props.setProperty(locale + "HelpRoot50", dir);
				Util.saveUserProperties(props);
			}
			
		}
		
		if (locale.equals("en"))
			englishHelpRoot = dir;
		
		return dir;
	}

	public static void toggleTooltips()
	{
		// The flag is flipped first so the message, the manager and the menu check mark all see
		// the new value.
		tooltipsEnabled = !tooltipsEnabled;
		P4Util.showMessage(tooltipsEnabled ? helpBundle.getString("Tooltips_enabled") : helpBundle.getString("Tooltips_disabled"), JOptionPane.INFORMATION_MESSAGE);
		setTooltipsEnabled(tooltipsEnabled);
		// Keeps the help menu's check item in step with the flag.
		Client.getClient().getHelpMenu().setTooltipsSelected(tooltipsEnabled);
	}

	public static void setTooltipsEnabled(boolean tooltipsEnabled) {
		Help.tooltipsEnabled = tooltipsEnabled;
		getToolTipManager().setTooltipsEnabled(tooltipsEnabled);
	}

	/**
	 * Requires toolTipManager to exist already, since it is used directly; configure calls
	 * getToolTipManager before this.
	 */
	public static void applyOptions(GlobalUserHelpOptions options) {
	    toolTipManager.setInitialDelayMs(options.getInitialDelayMs());
	    toolTipManager.setDisplayDurationMs(options.getDisplayDurationMs());
	    toolTipManager.setHideDelayMs(options.getHideDelayMs());
	    setTooltipsEnabled(options.isEnabled());
	}
	
	/**
	 * Determines whether or not the program starts with tooltips enabled.
	 */
	private static void initToolTips()  {
		toolTipManager = ExtJToolTipManager.getInstance();

		// Makes tool tips use a bold 18-point sans-serif font.
		UIManager.put("ToolTip.font",new FontUIResource("SansSerif", Font.BOLD, 18));
		
		// Tips default to off when both locale and language are English and to on otherwise; the
		// user property "ToolTips" overrides this default.
		final String defaultTooltips = Util.isEnglishLocale() && Util.isEnglishLanguage() ? "false" : "true";
		final String tipson = Util.getUserProperties().getProperty("ToolTips", defaultTooltips);
		// Only the exact text "true" turns tips on and sets the delays: 1500 ms before showing,
		// 4000 ms shown and 500 ms before hiding. Any other value leaves the flag as it was.
		if (tipson != null && tipson.equals("true")) {
			tooltipsEnabled = true;
			toolTipManager.setInitialDelayMs(1500);
			toolTipManager.setDisplayDurationMs(4000);
			toolTipManager.setHideDelayMs(500);
		}
		// toolTipManager is already set at this point, so the getToolTipManager call inside does
		// not re-enter this method.
		setTooltipsEnabled(tooltipsEnabled);
		// Turns off Swing's shared tool-tip manager, so tips come only through the custom manager.
		ToolTipManager.sharedInstance().setEnabled(false);
	}
	
	/**
	 * Runs the edit flow for an object's help text and tool tip. Returns true only when the user
	 * confirmed the dialog with changes and the new values were written back; every refusal path
	 * shows a message and returns false.
	 */
	public static boolean editHelpBundle(Object sourceObject)
	{
		if(sourceObject == null)
		{
			MessageDialog.showMessage("Object is null and cannot process bundle edits.");
			return false;
		}
		
		String bundleName = null, bundleKeyValue = null, bundleKeyToolTip = null;
		
		if (sourceObject instanceof HelpProvider)
		{
			
			bundleName = ((HelpProvider)sourceObject).getBundleName();
			bundleKeyValue = ((HelpProvider)sourceObject).getHelpKey();
			// An empty help key is treated as no key, so the help text is not written back later.
			if(bundleKeyValue != null && bundleKeyValue.length()==0)
			{
				bundleKeyValue = null;
			}
			((HelpProvider)sourceObject).getHelpText();
			
			
			if (sourceObject instanceof ToolTipProvider)
			{
				bundleKeyToolTip = ((ToolTipProvider)sourceObject).getTipTitle();
				((ToolTipProvider)sourceObject).getToolTipText();
				
			}
			
			// Without a bundle name there is nowhere to store edits, so the user gets a message
			// chosen by the object's kind: a user-defined field, a built-in field, a component, or
			// any other object.
			if (bundleName == null)
			{
				if ( sourceObject instanceof DefaultField && ((DefaultField)sourceObject).isUserDefined()) 
				{
	                MessageDialog.showMessage("Field: " + ((DefaultField)sourceObject).getFieldName() + " is not a built-in field.  Use User field Tooltip override.");
				}
				else if ( sourceObject instanceof DefaultField) 
				{
	                MessageDialog.showMessage("Field: " + ((DefaultField)sourceObject).getFieldName() + " does not have bundle setup to process edits.");
				} 
				else 
				{
					if (sourceObject instanceof JComponent)
						MessageDialog.showMessage("Component " + getComponentName((JComponent)sourceObject) + " does not have bundle setup to process edits.");
					else
						MessageDialog.showMessage("Object " + sourceObject.toString() + " does not have bundle setup to process edits.");
				}
			}
			else // process it
			{
				ComponentHelpEditDialog editDialog = new ComponentHelpEditDialog(Client.getParentFrame(), sourceObject);
				// A true result from getFieldData ends the flow without showing the dialog.
				if (editDialog.getFieldData()) {
					return false;
				}
				editDialog.show();
				int result =  editDialog.getResult();
				if (result != 1) 
				{
					return false;  //canceled dialog
				}
				else 
				{
					if(!editDialog.isChanged()) return false; //no changes made, nothing to do.
					
					// the caption is the label alone, without the stored form's "#accelerator"
					String helpTextValue = editDialog.textArea.getText();
					String toolTipValue = editDialog.getTooltipValue();
					
					// Each value is written only when its key exists: the help text needs a
					// non-empty help key, and the tool tip needs a non-null tip key.
					if (bundleKeyValue != null && sourceObject instanceof HelpProvider) 
					{
						((HelpProvider)sourceObject).setHelpText(helpTextValue);
					}
					
					if (bundleKeyToolTip != null && sourceObject instanceof ToolTipProvider)
					{
						((ToolTipProvider)sourceObject).setTipTitle(toolTipValue);
					}
					return true; //successful edits made.
				}
				
			}				
		}
		else if(sourceObject instanceof DefaultField)
		{
			MessageDialog.showMessage("Field: " + ((DefaultField)sourceObject).getFieldName() + " is not a HelpProvider.");
		} 
		else if (sourceObject instanceof JComponent)
		{
			MessageDialog.showMessage("Component " + getComponentName((JComponent)sourceObject) + " is not a HelpProvider.");
		}
		else
		{
			MessageDialog.showMessage("Object " + sourceObject.toString() + " is not a HelpProvider.");
		}

		
		return false;
	}
	

	/**
	 * Picks an action or key name for the known menu item and button types, and falls back to
	 * Swing's component name, which can be null.
	 */
	public static String getComponentName(JComponent c) {
		if (c instanceof ExtJMenuItem) {
			return ((ExtJMenuItem)c).getActionName();
		} else if (c instanceof ExtJCheckBoxMenuItem) {
			return ((ExtJCheckBoxMenuItem)c).getActionName();
		} else if (c instanceof NavbarButton) {
			return ((NavbarButton)c).getKeyName();
		} else if (c instanceof ExtJButton) {
			return ((ExtJButton)c).getKeyName();
		} else {
			return c.getName();
		}		
	}
	
	/**
	 * Returns null when the bundle name or key is null or empty, or when the value both starts and
	 * ends with '^'. For example, "^Open^" gives null and "Open" gives "Open"; a lone "^" also
	 * starts and ends with '^', so it gives null too.
	 */
	public static String getBundleString(String _bundleName, String _bundleKey) {
		if (_bundleName == null || _bundleName.length() == 0
				|| _bundleKey == null || _bundleKey.length() == 0) { return null; }
		ResourceBundle bundle = ExtResourceBundle.forBaseName(_bundleName);
		String value = bundle.getString(_bundleKey);
		if (value.startsWith("^") && value.endsWith("^")) return null;
		return value;
	}

	public static class BundleInfo 
	{
		
	}
	

	// ---- the registry of components taking part in help ----

	private static final Help instance = new Help();

	/** Components and objects registered for help lookup (held weakly). */
	private final Map<Object, Boolean> registered =
			Collections.synchronizedMap(new WeakHashMap<Object, Boolean>());

	/**
	 * The single instance holds the weak registry; the static members do not use it.
	 */
	public static Help getInstance() {
		return instance;
	}

	/** Help shows as the tool tips: whether they are on. */
	public boolean isHelpEnabled() {
		// Reads the same static flag that the tool-tip methods set.
		return tooltipsEnabled;
	}

	public void setHelpEnabled(boolean enabled) {
		setTooltipsEnabled(enabled);
	}

	/**
	 * Null is ignored. The map holds keys weakly, so an entry goes away once the object is
	 * otherwise unreachable, and registering the same object twice keeps one entry.
	 */
	public void register(Object component) {
		if (component != null)
			registered.put(component, Boolean.TRUE);
	}

	public void registerComponent(Object component) {
		register(component);
	}

	public void registerObjectForHelpLookup(Object object) {
		register(object);
	}

	public void unregister(Object component) {
		if (component != null)
			registered.remove(component);
	}

	public boolean isRegistered(Object component) {
		// Null always gives false.
		return component != null && registered.containsKey(component);
	}

	// ---- texts and editing under the other names they are called by ----

	/** The text of the key in the bundle, or null (see getBundleString). */
	public static String getText(String bundleName, String key) {
		return getBundleString(bundleName, key);
	}

	public static String getToolTipText(String bundleName, String key) {
		return getBundleString(bundleName, key);
	}

	public static String getTipText(String bundleName, String key) {
		return getBundleString(bundleName, key);
	}

	/** Whether the object gives a tool tip text. */
	public static boolean hasToolTip(Object object) {
		if (!(object instanceof ToolTipProvider))
			return false;
		String text = ((ToolTipProvider) object).getToolTipText();
		// Empty text counts as no tool tip, the same as null.
		return text != null && text.length() > 0;
	}

	public static boolean editHelp(Object object) {
		return editHelpBundle(object);
	}

	public static boolean editFieldHelp(Object field) {
		return editHelpBundle(field);
	}

	public static boolean editColumnHelp(Object headerInfo) {
		return editHelpBundle(headerInfo);
	}

	public static boolean showHelpFor(Object object) {
		// Forwards to editHelpBundle, so it opens the edit dialog rather than a help page.
		return editHelpBundle(object);
	}

	/** Opens the help's first page. */
	public static void showHelp() {
		// openHelpPage turns "index" into the server's help folder for the user's language plus
		// "index.html".
		HelpUtil.openHelpPage("index");
	}

	public static void show() {
		showHelp();
	}

	public static String chooseHelpRoot(String locale, boolean prompt) {
		return promptHelpRoot(locale, prompt);
	}

	/** The folder of the help content of the language. */
	public static String getContent(String locale) {
		// Resolves the folder for the given locale without reading or updating the helpRoot cache.
		return resolveHelpRoot(locale);
	}

	/** The folder of the help content in use. */
	public static String getCurrentContent() {
		return getHelpRoot();
	}

	public static String getLocaleHelpRoot() {
		// Uses the language code rather than the bundle's current locale, and leaves helpRoot
		// untouched.
		return resolveHelpRoot(Util.getLanguageCode());
	}

	public static void configure(GlobalUserHelpOptions options) {
		// Creates the manager before applyOptions, which uses the field directly.
		getToolTipManager();
		applyOptions(options);
	}

	public static void setEnabled(boolean enabled) {
		setTooltipsEnabled(enabled);
	}

	/** Starts the help of a client session: the tool tips as the user's settings say. */
	public static void startSession() {
		// Only the lazy creation matters here: the first call reads the user's ToolTips setting,
		// and later calls change nothing.
		getToolTipManager();
	}
}
