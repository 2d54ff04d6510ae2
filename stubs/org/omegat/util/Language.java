/*
 * Stand-in for OmegaT (org.omegat, no registry serves it): a language code ("EN-US", "es") and its locale.
 */
package org.omegat.util;

import java.util.Locale;

public class Language
{
    private final String code;

    public Language(String code)
    {
        this.code = code == null ? "" : code.replace('_', '-');
    }

    public String getLanguage()
    {
        return code.toUpperCase();
    }

    public String getLanguageCode()
    {
        int dash = code.indexOf('-');
        return (dash > 0 ? code.substring(0, dash) : code).toLowerCase();
    }

    public String getCountryCode()
    {
        int dash = code.indexOf('-');
        return dash > 0 ? code.substring(dash + 1).toUpperCase() : "";
    }

    public Locale getLocale()
    {
        return new Locale(getLanguageCode(), getCountryCode());
    }

    @Override
    public String toString()
    {
        return getLanguage();
    }
}
