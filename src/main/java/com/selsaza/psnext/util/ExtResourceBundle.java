/*
 * Supplies localized string bundles. The single-name loaders all go through createBundle, which
 * returns a ForgivingResourceBundle; that bundle loads its real delegate through
 * loadLocalizedBundle on first use and reloads it when the resolved language changes. With
 * debugKeys set, a MissingResourceBundle is returned instead. The current locale name is kept in
 * the current StaticContainer's homeDirectory field, and changeLocale refreshes dependent caches
 * when that name changes. Lookups through the returned bundles answer a missing key with the key
 * text rather than throwing.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.mywork.CalendarInputs;
import com.selsaza.psnext.projectplanner.Project;

import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Loads the program's string bundles (see loadLocalizedBundle). Static methods only; it is no
 * ResourceBundle itself so that its getBundle(String) is its own, not ResourceBundle's final one.
 */
public abstract class ExtResourceBundle
{
	/**
	 * When true, createBundle returns a MissingResourceBundle, and its lookups show each key as
	 * ^key^.
	 */
	static public boolean debugKeys = false;

	static public String getCurrentLocale()
	{
		StaticContainer sc = StaticContainer.getCurrentContainer();
		// With no current container there is nowhere to read the name from, so an empty string is
		// returned; setCurrentLocale then stores nothing.
		if (sc != null)
		{
			return sc.homeDirectory;
		}
		return "";
	}

	static public void setCurrentLocale(String pName)
	{
		StaticContainer sc = StaticContainer.getCurrentContainer();
		if (sc != null)
			 sc.homeDirectory = pName;
	}

	static public void changeLocale(String pNewLocale, boolean pCacheIt)
	{
		// The comparison ignores case and treats null as empty, so a change from "EN" to "en" does
		// nothing. When pCacheIt is false the caches are refreshed but the stored name stays the
		// same, so a later identical call refreshes them again.
		if (getCurrentLocale().compareToIgnoreCase(pNewLocale == null ? "" : pNewLocale) != 0)
		{
			if(pCacheIt)
				setCurrentLocale(pNewLocale == null ? "" : pNewLocale);

			//clear all of the caches!!
			refreshCaches();

			//re-cache the images
			if (Util.isClient())
				ImageUtil.updateLocale();
		}
	}

	/**
	 * Reloads, in this order, the default field strings, the calendar status names and the project
	 * objective types.
	 */
	static public void refreshCaches()
	{
		//re-create the field lists
		DefaultFieldListProvider.loadFieldStrings();

		//reload the flow strings
		CalendarInputs.refreshStatusNames();

		//reload the objective types
		Project.loadObjectiveTypes();
	}

	static public void setLocale(String pLanguage)
	{
		setCurrentLocale(pLanguage);
	}

	/**
	 * The single-argument getBundle, load, loadBundle, getResourceBundle and getExtBundle all
	 * delegate here, without forcing English and without suppressing errors.
	 */
	static public ResourceBundle forBaseName(String pBaseName)
	{
		return createBundle(pBaseName, false, false);
	}

	static public ResourceBundle getBundle(String pBaseName)
	{
		return forBaseName(pBaseName);
	}

	static public ResourceBundle load(String pBaseName)
	{
		return forBaseName(pBaseName);
	}

	static public ResourceBundle loadBundle(String pBaseName)
	{
		return forBaseName(pBaseName);
	}

	static public ResourceBundle getResourceBundle(String pBaseName)
	{
		return forBaseName(pBaseName);
	}

	static public ResourceBundle getExtBundle(String pBaseName)
	{
		return forBaseName(pBaseName);
	}

	static public String getLocaleName()
	{
		return getCurrentLocale();
	}

	static public void setLocale(String pNewLocale, boolean pCacheIt)
	{
		changeLocale(pNewLocale, pCacheIt);
	}

	static public ResourceBundle loadBundle(String pBaseName, boolean pEnglishOnly)
	{
		return createBundle(pBaseName, pEnglishOnly, false);
	}

	static public ResourceBundle createBundle(String pBaseName, boolean pEnglishOnly, boolean pQuiet)
	{
		// rb is always null here, so a ForgivingResourceBundle starts with no delegate and loads
		// one on its first lookup.
		ResourceBundle rb = null;
		if (debugKeys)
			return new MissingResourceBundle();
		else
			return new ForgivingResourceBundle(rb, pBaseName, getCurrentLocale(), pEnglishOnly, pQuiet);
	}

	static private String resolveLanguage(boolean pForceEnglish)
	{
		if (pForceEnglish)
		{
			return "en";
		}
		return Util.getUserLanguage();
	}

	static private ResourceBundle loadLocalizedBundle(String pBaseName, String pLanguage, boolean pQuiet)
	{
		ResourceBundle rb = null;

		boolean english = pLanguage.equals("en");
		ClassLoader cl = null;
		Locale locale = Locale.getDefault();

		// Bundles are classes named by language in both package and suffix. For example, base
		// "framework.Header" with "de" gives com.selsaza.psnext_de.framework.Header_de.
		String bundleName = "com.selsaza.psnext_" + pLanguage + "." + pBaseName + "_" + pLanguage;

		try
		{
			// Class.forName checks that the class exists, since a ClassNotFoundException triggers
			// the English fallback below, and it also supplies the loader passed to getBundle.
			cl = Class.forName(bundleName).getClassLoader();
			rb = getBundle(bundleName, locale, cl);
		}
		catch (ClassNotFoundException e)
		{
			// fall back to the English bundle
			if (!english)
			{
				try
				{
					bundleName = "com.selsaza.psnext_en." + pBaseName+ "_en";
					cl = Class.forName(bundleName).getClassLoader();

					rb = getBundle(bundleName, locale, cl);
				}
				catch (ClassNotFoundException d)
				{
					if (!pQuiet)
						ErrorProcessing.handle(ExtException.wrap(d,"There was a problem finding the ResourceBundle file for " + bundleName));
				}
			}
			else if (!pQuiet)
			{
				ErrorProcessing.handle(ExtException.wrap(e,"There was a problem finding the ResourceBundle file for " + bundleName));
			}
        }

		// When no bundle was found, a MissingResourceBundle is returned instead of null.
		return (rb == null ? new MissingResourceBundle() : rb);
    }

	/**
	 * Instantiates the named ResourceBundle subclass through its no-argument constructor; the
	 * locale argument is not consulted. Any failure to load or instantiate ends in a
	 * MissingResourceException.
	 */
	static public ResourceBundle getBundle(String baseName, Locale locale, ClassLoader loader) throws MissingResourceException
	{
		ResourceBundle bundle = null;

		try
		{
			if (loader != null)
			{
				bundle = (ResourceBundle) loader.loadClass(baseName).newInstance();
			}
			else
			{
				bundle = (ResourceBundle) Class.forName(baseName).newInstance();
			}
		}
		catch (Exception e)
		{
			e.toString();
		}
		if (bundle == null)
		{
			throw new MissingResourceException("Can't find resource for base name " + baseName, baseName, "");
		}

		return bundle;
	}

	/**
	 * Looks up pKey in the English bundle behind pBundle. That English bundle is cached in the
	 * current container's sessionMap, keyed by the delegate's class name.
	 */
	static public String lookupApiString(ResourceBundle pBundle, String pKey)
	{
		String string = null;

		ResourceBundle delegate = pBundle;

		if (pBundle instanceof ForgivingResourceBundle)
			delegate = ((ForgivingResourceBundle)pBundle).getDelegate();

		String name = delegate.getClass().getName();

		ResourceBundle bundle = (ResourceBundle) StaticContainer.getCurrentContainer().sessionMap.get(name);

		if (bundle == null)
		{
			// The class name is cut down to its base name by dropping a 22-character prefix and
			// the last 3 characters. For example, com.selsaza.psnext_de.framework.Header_de
			// becomes framework.Header, which relies on a two-letter language code.
			String bundleName = new String(name);

			// strip the "com.selsaza.psnext_xx." prefix and the "_xx" suffix
			bundleName = bundleName.substring("com.selsaza.psnext_xx.".length(), bundleName.length()-3);

			// The true argument forces English, so every language's bundle maps to the same
			// English strings.
			bundle = ExtResourceBundle.loadBundle(bundleName, true);

			if (bundle == null)
			{
				return null;
			}

			StaticContainer.getCurrentContainer().sessionMap.put(name, bundle);
		}

		// A failed lookup is passed to Verify.check as false, and null is returned.
		try
		{
			string = bundle.getString(pKey);
		}
		catch (Throwable tb)
		{
			Verify.check(false, "Error in getAPIBundleName [should not occur ever, debug warning only]:\n" + tb.getLocalizedMessage());
		}

		return string;
	}

	static public String getLanguage(boolean pForceEnglish) {
		return resolveLanguage(pForceEnglish);
	}

	static public ResourceBundle loadBundleFor(String pBundleName,
			String pLanguage, boolean pQuiet) {
		return loadLocalizedBundle(pBundleName, pLanguage, pQuiet);
	}

	/**
	 * Wraps a delegate bundle loaded on demand. Failures in the delegate become an empty key list
	 * or a ^key^ value.
	 */
	static public class ForgivingResourceBundle extends ResourceBundle {
		private ResourceBundle	delegate						= null;
		public String			baseName						= null;
		public String			delegateLocale					= null;
		public boolean			englishFallback					= false;
		public boolean			quiet							= false;

		public ForgivingResourceBundle(ResourceBundle pDelegate,
				String pBaseName, String pDelegateLocale,
				boolean pEnglishOnly, boolean pQuiet) {
			delegate = pDelegate;
			baseName = pBaseName;
			delegateLocale = pDelegateLocale;
			englishFallback = pEnglishOnly;
			quiet = pQuiet;
		}

		public String getBaseName() {
			return baseName;
		}

		public ResourceBundle getDelegate() {
			String currentLocale = ExtResourceBundle.getLanguage(this.englishFallback);

			// The delegate is reloaded when none is loaded or the resolved language differs from
			// the one it was loaded for. For example, a delegate loaded for "en" is reloaded for
			// "fr" once the user language becomes "fr". With englishFallback set the language is
			// always "en", so the first load is kept.
			if (delegate == null || !currentLocale.equals(this.delegateLocale)) {
				this.delegate = ExtResourceBundle.loadBundleFor(this.baseName, currentLocale, this.quiet);
				delegateLocale = currentLocale;
			}
			return delegate;
		}

		public Enumeration getKeys() {
			try {
				return getDelegate().getKeys();
			} catch (Throwable tb) {
			}

			return new Vector().elements();
		}

		/**
		 * ResourceBundle.getObject throws for a key the delegate lacks, so a missing key also ends
		 * in the ^key^ result instead of an exception from getString.
		 */
		public Object handleGetObject(String key) {
			try {
				return getDelegate().getObject(key);
			} catch (Throwable tb) {
			}

			return "^" + key + "^";
		}

	}

	/**
	 * Has no keys and answers every lookup with the key itself, or with ^key^ when debugKeys is
	 * true at the time of the lookup.
	 */
	static public class MissingResourceBundle extends ResourceBundle {
		public Enumeration getKeys() {
			return new Vector().elements();
		}

		public Object handleGetObject(String key) {
			if (debugKeys)
				return "^" + key + "^";
			else
				return key;
		}
	}
}
