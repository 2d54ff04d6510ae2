/*
 * Supplies English message patterns for interlink source and target failures as key/value pairs,
 * which ListResourceBundle copies into a hash lookup the first time any key is asked for.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.InterLink.
 */
public class InterLink_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The numbered slots follow MessageFormat argument order, so formatting "SrcTaskNotFound" with
     * "T7" and "Design" gives "The source task T7 (Design) was not found."
     */
    static final Object[][] contents = {
        { "NoLongerInterLinkSrcMsg", "The task {0} ({1}) is no longer an interlink source." },
        { "SrcProjNotFound", "The source project {0} of {1} was not found." },
        { "SrcTaskNotFound", "The source task {0} ({1}) was not found." },
        { "SrcWPNoFound", "The source work package {0} of {1} was not found." },
        { "TrgPrjNotUpdated", "The target project {0} ({1}) was not updated." },
        { "TrgTaskNotUpdated", "The target task {0} ({1}) was not updated." },
    };
}
