/*
 * English field captions and validation messages for resource commitments. They cover negative
 * effort, missing or inactive resources, resources already committed and edits that conflict with
 * newer data.
 */
package com.selsaza.psnext_en.resourcemgr;

import java.util.ListResourceBundle;

/**
 * English strings of resourcemgr.ResourceCommitment.
 */
public class ResourceCommitment_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Two messages take one argument in {0}. For the conflict message, R1 gives You are attempting
     * to change R1, which has been changed by someone else since you loaded it; the
     * already-committed message names a resource the same way. The program-name key holds a
     * generic phrase.
     */
    static final Object[][] contents = {
        { "Effort_cannot_be_negative", "Effort cannot be negative" },
        { "ID", "ID" },
        { "Name", "Name" },
        { "PSNext", "The program" },
        { "RBS", "RBS" },
        { "RequestRefFld", "Request Ref" },
        { "ResNum", "Res Num" },
        { "ResourceRefFld", "Resource Ref" },
        { "Resource_0_is_already_committed", "Resource {0} is already committed" },
        { "Resource_does_not_exist", "Resource does not exist" },
        { "Resource_is_not_active", "Resource is not active" },
        { "Suppress_subsequent_error", "Suppress subsequent error" },
        { "You_are_attempting_to", "You are attempting to change {0}, which has been changed by someone else since you loaded it. Refresh and try again." },
    };
}
