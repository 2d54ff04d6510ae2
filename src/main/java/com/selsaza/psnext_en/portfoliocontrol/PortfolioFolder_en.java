/*
 * Supplies English field names and messages for portfolio folders, such as ranking fields,
 * submitted and unsubmitted user lists, and lock errors. Keys ending in Fld keep their
 * abbreviations in the text, so "AllPrjRefFld" becomes "All Prj Ref".
 */
package com.selsaza.psnext_en.portfoliocontrol;

import java.util.ListResourceBundle;

/**
 * English strings of portfoliocontrol.PortfolioFolder.
 */
public class PortfolioFolder_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * "You_are_attempting_to" takes one argument as {0}. With {0} as "Folder A", it reads "You are
     * attempting to change Folder A, which has been changed by someone else since you loaded it.
     * Refresh and try again."
     */
    static final Object[][] contents = {
        { "AllPrjRefFld", "All Prj Ref" },
        { "ObjPrjRefFld", "Obj Prj Ref" },
        { "Permissions_for_Portfolio", "Permissions for Portfolio" },
        { "PlnrPrjRefFld", "Plnr Prj Ref" },
        { "PrevStatus", "Prev Status" },
        { "RankableCriteria", "Rankable Criteria" },
        { "RankingCriteria", "Ranking Criteria" },
        { "RankingDescriptions", "Ranking Descriptions" },
        { "RankingWeights", "Ranking Weights" },
        { "Status", "Status" },
        { "SubmittedUsers", "Submitted Users" },
        { "Suppress_subsequent_error", "Suppress subsequent error" },
        { "Unable_to_lock_Portfolio_Folder", "Unable to lock Portfolio Folder" },
        { "UnsubmittedUsers", "Unsubmitted Users" },
        { "Weighting", "Weighting" },
        { "You_are_attempting_to", "You are attempting to change {0}, which has been changed by someone else since you loaded it. Refresh and try again." },
    };
}
