/*
 * English texts for server-side events and their triggers, held in one static key/text table.
 * ResourceBundle.getBundle chooses this class for locales whose language is en. On the first
 * lookup, ListResourceBundle calls getContents and copies the pairs into its own map, and later
 * lookups read only that map. A key that is not in the table makes getString search the parent
 * bundle, and if no bundle has the key, it throws MissingResourceException.
 */
package com.selsaza.psnext_en.framework.customize;

import java.util.ListResourceBundle;

/**
 * English strings of framework.customize.APIServerEvent.
 */
public class APIServerEvent_en extends ListResourceBundle
{
    /**
     * Returns the same static array on each call. The library reads it only once, so a change made
     * to the array after the first lookup is not seen.
     */
    @Override
    protected Object[][] getContents()
    {
        // Each row must hold a non-null String key and a non-null value, or loading the bundle
        // throws NullPointerException.
        return contents;
    }

    /**
     * The keys fall mostly into pairs for each event: a name ending in String gives a short label,
     * and a Trigger_ name gives a longer description. ProjectSaveStatusString and
     * Trigger_on_Project_Save are one such pair, and ProjectPurgeStatusString pairs with
     * Trigger_before_Project_Purge. Keys must stay unique, because a repeated key would replace
     * the earlier text in the lookup map. Scheduled_Job_0_ and Unknown_Trigger_0_ each carry one
     * {0} placeholder that a caller must fill.
     */
    static final Object[][] contents = {
        { "AsgnSumPubString", "Assignment Summary Publish" },
        { "CalendarSaveStatusString", "Calendar Save" },
        { "CalendarStatusChangeStatusString", "Calendar Status Change" },
        { "CostPublishStatusString", "Cost Item Publish" },
        { "DocAddedString", "Document Added" },
        { "DocChangedString", "Document Changed" },
        { "DocCheckInString", "Document Check In" },
        { "DocCheckOutString", "Document Check Out" },
        { "DocDeletedString", "Document Deleted" },
        { "DocRollbackString", "Document Rollback" },
        { "IssueAddedString", "Issue Added" },
        { "IssueChangedString", "Issue Changed" },
        { "IssueDeletedString", "Issue Deleted" },
        { "IssuePostChangedString", "Issue Post Changed" },
        { "It_appears_the_event_listener", "It appears the event listener" },
        { "PortfolioSaveString", "Portfolio Save" },
        { "ProjectActivateStatusString", "Project Activate" },
        { "ProjectCloseStatusString", "Project Close" },
        { "ProjectDeactivateStatusString", "Project Deactivate" },
        { "ProjectOpenStatusString", "Project Open" },
        { "ProjectPublishStatusString", "Project Publish" },
        { "ProjectPurgeStatusString", "Project Purge" },
        { "ProjectSaveStatusString", "Project Save" },
        { "ProjectUnlockedStatusString", "Project Unlocked" },
        { "RankingLastUserSubmitString", "Ranking Last User Submit" },
        { "RankingReworkAllString", "Ranking Rework All" },
        { "RankingStatusChangeString", "Ranking Status Change" },
        { "RankingUserReworkString", "Ranking User Rework" },
        { "RankingUserSubmitString", "Ranking User Submit" },
        { "ResReqStatusChangeString", "Resource Request Status Change" },
        { "ResourcePublishStatusString", "Resource Publish" },
        { "TimesheetSaveStatusString", "Timesheet Save" },
        { "TimesheetStatusChangeStatusString", "Timesheet Status Change" },
        { "Trigger_before_Project_Purge", "Trigger before Project Purge" },
        { "Trigger_on_Calendar_Save", "Trigger on Calendar Save" },
        { "Trigger_on_Calendar_Status_Change", "Trigger on Calendar Status Change" },
        { "Trigger_on_Cost_Item_Publish", "Trigger on Cost Item Publish" },
        { "Trigger_on_Doc_Added", "Trigger on Doc Added" },
        { "Trigger_on_Doc_Changed", "Trigger on Doc Changed" },
        { "Trigger_on_Doc_CheckIn", "Trigger on Doc CheckIn" },
        { "Trigger_on_Doc_CheckOut", "Trigger on Doc CheckOut" },
        { "Trigger_on_Doc_Deleted", "Trigger on Doc Deleted" },
        { "Trigger_on_Doc_Rollback", "Trigger on Doc Rollback" },
        { "Trigger_on_Issue_Added", "Trigger on Issue Added" },
        { "Trigger_on_Issue_Changed", "Trigger on Issue Changed" },
        { "Trigger_on_Issue_Deleted", "Trigger on Issue Deleted" },
        { "Trigger_on_Issue_Post_Changed", "Trigger on Issue Post Changed" },
        { "Trigger_on_Portfolio_Save", "Trigger on Portfolio Save" },
        { "Trigger_on_Project_Activate", "Trigger on Project Activate" },
        { "Trigger_on_Project_Close", "Trigger on Project Close" },
        { "Trigger_on_Project_Deactivate", "Trigger on Project Deactivate" },
        { "Trigger_on_Project_Open", "Trigger on Project Open" },
        { "Trigger_on_Project_Publish", "Trigger on Project Publish" },
        { "Trigger_on_Project_Save", "Trigger on Project Save" },
        { "Trigger_on_Ranking_Last_User_Submit", "Trigger on Ranking Last User Submit" },
        { "Trigger_on_Ranking_Rework_All", "Trigger on Ranking Rework All" },
        { "Trigger_on_Ranking_Status_Change", "Trigger on Ranking Status Change" },
        { "Trigger_on_Ranking_User_Rework", "Trigger on Ranking User Rework" },
        { "Trigger_on_Ranking_User_Submit", "Trigger on Ranking User Submit" },
        { "Trigger_on_ResReq_Status_Change", "Trigger on ResReq Status Change" },
        { "Trigger_on_Resource_Publish", "Trigger on Resource Publish" },
        { "Trigger_on_Timesheet_Save", "Trigger on Timesheet Save" },
        { "Trigger_on_Timesheet_Status_Change", "Trigger on Timesheet Status Change" },
        { "Trigger_on_User_Auth_Failure", "Trigger on User Auth Failure" },
        { "Trigger_on_User_Login", "Trigger on User Login" },
        { "Trigger_on_User_Logout", "Trigger on User Logout" },
        { "UserAuthStatusString", "User Authentication Failure" },
        { "UserLoginStatusString", "User Login" },
        { "UserLogoutStatusString", "User Logout" },
        { "Scheduled_Job_0_", "Scheduled Job {0}" },
        { "Unknown_Trigger_0_", "Unknown Trigger {0}" },
    };
}
