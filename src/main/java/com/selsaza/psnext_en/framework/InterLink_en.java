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

    static final Object[][] contents = {
        { "NoLongerInterLinkSrcMsg", "NoLongerInterLinkSrcMsg" },
        { "SrcProjNotFound", "SrcProjNotFound" },
        { "SrcTaskNotFound", "SrcTaskNotFound" },
        { "SrcWPNoFound", "SrcWPNoFound" },
        { "TrgPrjNotUpdated", "TrgPrjNotUpdated" },
        { "TrgTaskNotUpdated", "TrgTaskNotUpdated" },
    };
}
