/*
 * Declares two getFormattedText variants, one taking a boolean flag.
 */
package com.selsaza.psnext.util;

public interface FormattedTextAutoTest
{
    public String getFormattedText(boolean b);
    public String getFormattedText();
}
