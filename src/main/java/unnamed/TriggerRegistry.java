/*
 * Holds a fixed table of trigger descriptions, built once in the static block, and answers
 * questions about it. findTrigger maps an event id to its TriggerInfo through a map built on first
 * use, getEmailTriggerNames collects field names of async triggers, and getTriggerDescription
 * turns an id into display text. createSandbox and hasTrigger work apart from the table: they ask
 * the domain configuration whether a job, email or custom listener is set for an event before
 * fetching a server sandbox copy. The table and the map are static and shared by every caller.
 */
package unnamed;

import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.customize.APIServerEvent;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Registry of the triggers that are available in the platform.
 *
 * See TriggerInfo for the fields kept for each trigger.
 */
public class TriggerRegistry
{
	/**
	 * Declared before the static block, so it is already set when the block reads its display
	 * strings, since static initialisers run in textual order.
	 */
	public static ResourceBundle resources = ExtResourceBundle.forBaseName("framework.customize.APIServerEvent");

	/**
	 * Gets a copy of the server sandbox in which a trigger event is handled,
	 * if any trigger is configured for the event.
	 * <p>
	 * @param db database object
	 * @param request request header used to find the domain configuration
	 * @param data session data
	 * @param eventId event identifier
	 * @return the sandbox, or null when no trigger is configured or it could not be obtained
	 */
	public static Sandbox createSandbox( Database db, DBReqHeader request, SessionData data, int eventId )
	{
		// The configuration is looked up from the request's domain path; a null result reaches
		// hasTrigger, which reports no trigger, so null is returned.
		DomainConfig customerConfigData = PSServlet.getConfigData( request.getConnParam().getDomainPath() );

		if( hasTrigger( customerConfigData, db, eventId ) )
		{
			Sandbox sandbox = null;

			try
			{
				// Any Throwable from the copy is reported and swallowed, leaving sandbox null, so
				// a failure returns the same null as having no trigger.
				sandbox = customerConfigData.getServerSandboxCopy( db, data );
			}
			catch (Throwable e)
			{
				String msg = "Error when getting sandbox in TriggerEvents():";
				ErrorProcessing.reportWithContext( e, msg );
			}

			return sandbox;
		}
		else
		{
			return null;
		}
	}

	/**
	 * True when the configuration has a job trigger, an email trigger, or non-null custom listener
	 * info for the event; a null configuration gives false. All three checks run even when the
	 * first one already succeeds.
	 */
	public static boolean hasTrigger( DomainConfig customerConfigData, Database db, int eventToCheckFor )
	{
		if( customerConfigData != null )
		{
			boolean hasJob = customerConfigData.hasJobTrigger( eventToCheckFor, db );
			boolean hasEmail = customerConfigData.hasEmailTrigger( eventToCheckFor );
			boolean hasCustomListener = false;

			Object obj = customerConfigData.getCustomListenerInfo( eventToCheckFor );

			if( obj != null )
			{
				hasCustomListener = true;
			}

			if( hasJob || hasEmail || hasCustomListener )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The registered triggers. Some trigger ids are registered more than once,
	 * for different field indexes and flags.
	 */
	public final static List triggers = new LinkedNodeList();
	/**
	 * findTrigger keeps the last entry added for a repeated id, so moving a duplicate entry
	 * changes which flags and field index that lookup returns.
	 */
	static
	{
		// The six-argument form sets the flags explicitly; here 1L makes project open a sync-only
		// trigger.
		triggers.add( new TriggerInfo( 38, resources.getString( "ProjectOpenStatusString" ), "ProjectOpen", resources.getString( "Trigger_on_Project_Open" ), 1, 1L ) );
		triggers.add( new TriggerInfo( 39, resources.getString( "ProjectCloseStatusString" ), "ProjectClose", resources.getString( "Trigger_on_Project_Close" ), 1, 1L ) );
		// The five-argument form defaults the flags to 0x3, so this entry is both a sync and an
		// async trigger.
		triggers.add( new TriggerInfo( 1, resources.getString( "ProjectSaveStatusString" ), "ProjectSave", resources.getString( "Trigger_on_Project_Save" ), 1 ) );
		triggers.add( new TriggerInfo( 0, resources.getString( "ProjectPublishStatusString" ), "ProjectPublish", resources.getString( "Trigger_on_Project_Publish" ), 1 ) );
		triggers.add( new TriggerInfo( 5, resources.getString( "ProjectActivateStatusString" ), null, resources.getString( "Trigger_on_Project_Activate" ), 1 ) );
		triggers.add( new TriggerInfo( 6, resources.getString( "ProjectDeactivateStatusString" ), null, resources.getString( "Trigger_on_Project_Deactivate" ), 1 ) );
		triggers.add( new TriggerInfo( 7, resources.getString( "ProjectPurgeStatusString" ), null, resources.getString( "Trigger_before_Project_Purge" ), 1 ) );

		triggers.add( new TriggerInfo( 2, resources.getString( "ResourcePublishStatusString" ), "ResourcePublish", resources.getString( "Trigger_on_Resource_Publish" ), 6 ) );
		// This first id 4 entry has a null tag line and default flags; findTrigger(4) returns the
		// next entry instead, which has field index 24 and flags 2L, so it reports async only.
		triggers.add( new TriggerInfo( 4, resources.getString( "CalendarStatusChangeStatusString" ), "CalendarStatusChange", null, 6 ) );

		triggers.add( new TriggerInfo( 4, resources.getString( "CalendarStatusChangeStatusString" ), "CalendarStatusChange", resources.getString( "Trigger_on_Calendar_Status_Change" ), 24, 2L ) );
		triggers.add( new TriggerInfo( 11, resources.getString( "CalendarSaveStatusString" ), null, resources.getString( "Trigger_on_Calendar_Save" ), 24, 2L ) );

		// Ids 3 and 9 each appear twice, first with flags 1L at field index 14, then with 2L at
		// index 23. findTrigger returns the later pair, and getEmailTriggerNames counts only the
		// async pair, which gives the name at index 23.
		triggers.add( new TriggerInfo( 3, resources.getString( "TimesheetStatusChangeStatusString" ), "TimesheetStatusChange", resources.getString( "Trigger_on_Timesheet_Status_Change" ), 14, 1L ) );
		triggers.add( new TriggerInfo( 9, resources.getString( "TimesheetSaveStatusString" ), null, resources.getString( "Trigger_on_Timesheet_Save" ), 14, 1L ) );

		triggers.add( new TriggerInfo( 3, resources.getString( "TimesheetStatusChangeStatusString" ), "TimesheetStatusChange", resources.getString( "Trigger_on_Timesheet_Status_Change" ), 23, 2L ) );
		triggers.add( new TriggerInfo( 9, resources.getString( "TimesheetSaveStatusString" ), null, resources.getString( "Trigger_on_Timesheet_Save" ), 23, 2L ) );

		triggers.add( new TriggerInfo( 8, resources.getString( "CostPublishStatusString" ), null, resources.getString( "Trigger_on_Cost_Item_Publish" ), 11 ) );

		// A null tag line keeps this trigger out of getEmailTriggerNames, even though its default
		// flags include async.
		triggers.add( new TriggerInfo( 10, resources.getString( "ProjectUnlockedStatusString" ), "ProjectUnlock", null, 1 ) );

		triggers.add( new TriggerInfo( 12, resources.getString( "IssueAddedString" ), "IssueAdded", resources.getString( "Trigger_on_Issue_Added" ), 17, 3L ) );
		triggers.add( new TriggerInfo( 13, resources.getString( "IssueChangedString" ), "IssueChanged", resources.getString( "Trigger_on_Issue_Changed" ), 17, 3L ) );
		triggers.add( new TriggerInfo( 26, resources.getString( "IssuePostChangedString" ), "IssuePostChanged", resources.getString( "Trigger_on_Issue_Post_Changed" ), 17, 2L ) );
		triggers.add( new TriggerInfo( 14, resources.getString( "IssueDeletedString" ), "IssueDeleted", resources.getString( "Trigger_on_Issue_Deleted" ), 17, 3L ) );

		triggers.add( new TriggerInfo( 15, resources.getString( "DocAddedString" ), "DocAdded", resources.getString( "Trigger_on_Doc_Added" ), 22, 3L ) );
		triggers.add( new TriggerInfo( 16, resources.getString( "DocChangedString" ), "DocChanged", resources.getString( "Trigger_on_Doc_Changed" ), 22, 3L ) );
		triggers.add( new TriggerInfo( 27, resources.getString( "DocCheckOutString" ), "DocCheckOut", resources.getString( "Trigger_on_Doc_CheckOut" ), 22, 2L ) );
		triggers.add( new TriggerInfo( 28, resources.getString( "DocCheckInString" ), "DocCheckIn", resources.getString( "Trigger_on_Doc_CheckIn" ), 22, 2L ) );
		triggers.add( new TriggerInfo( 29, resources.getString( "DocRollbackString" ), "DocRollback", resources.getString( "Trigger_on_Doc_Rollback" ), 22, 2L ) );
		
		triggers.add( new TriggerInfo( 17, resources.getString( "DocDeletedString" ), "DocDeleted", resources.getString( "Trigger_on_Doc_Deleted" ), 22, 3L ) );
		triggers.add( new TriggerInfo( 18, resources.getString( "AsgnSumPubString" ), "AsgnSumPub", resources.getString( "Trigger_on_Project_Publish" ), 25, 2L ) );

		triggers.add( new TriggerInfo( 20, resources.getString( "RankingUserSubmitString" ), "RankingUserSubmit", resources.getString( "Trigger_on_Ranking_User_Submit" ), 19, 2L ) );
		triggers.add( new TriggerInfo( 21, resources.getString( "RankingUserReworkString" ), "RankingUserRework", resources.getString( "Trigger_on_Ranking_User_Rework" ), 19, 2L ) );
		triggers.add( new TriggerInfo( 23, resources.getString( "RankingLastUserSubmitString" ), "RankingLastUserSubmit", resources.getString( "Trigger_on_Ranking_Last_User_Submit" ), 19, 2L ) );
		triggers.add( new TriggerInfo( 22, resources.getString( "RankingReworkAllString" ), "RankingReworkAll", resources.getString( "Trigger_on_Ranking_Rework_All" ), 19, 2L ) );
		triggers.add( new TriggerInfo( 30, resources.getString( "RankingStatusChangeString" ), "RankingStatusChange", resources.getString( "Trigger_on_Ranking_Status_Change" ), 19, 2L ) );

		triggers.add( new TriggerInfo( 34, resources.getString( "ResReqStatusChangeString" ), "ResReqStatusChange", resources.getString( "Trigger_on_ResReq_Status_Change" ), 20, 2L ) );
		// Flags 1L make the portfolio and user triggers sync only, so none of them adds a name in
		// getEmailTriggerNames.
		triggers.add( new TriggerInfo( 31, resources.getString( "PortfolioSaveString" ), "PortfolioSave", resources.getString( "Trigger_on_Portfolio_Save" ), 19, 1L ) );
		triggers.add( new TriggerInfo( 40, resources.getString( "UserLoginStatusString" ), "UserLogin", resources.getString( "Trigger_on_User_Login" ), 10, 1L ) );
		triggers.add( new TriggerInfo( 41, resources.getString( "UserLogoutStatusString" ), "UserLogout", resources.getString( "Trigger_on_User_Logout" ), 10, 1L ) );
		triggers.add( new TriggerInfo( 42, resources.getString( "UserAuthStatusString" ), "UserAuthenticationFailure", resources.getString( "Trigger_on_User_Auth_Failure" ), 10, 1L ) );
	}

	/**
	 * Description of one registered trigger.
	 */
	static public class TriggerInfo
	{
		public TriggerInfo( int triggerID, String nameKey, String emailName, String tagLine, int descriptionFieldIndex )
		{
			// 0x3 sets both bits tested below, so an entry made this way is both sync and async.
			this( triggerID, nameKey, emailName, tagLine, descriptionFieldIndex, 0x3 );
		}

		/**
		 * Parameters land in fields with other names: nameKey becomes description, emailName
		 * becomes name, and tagLine becomes key.
		 */
		public TriggerInfo( int triggerID, String nameKey, String emailName, String tagLine, int descriptionFieldIndex, long flags )
		{
			this.triggerId = triggerID;
			this.name = emailName;
			this.key = tagLine;
			this.fieldIndex = descriptionFieldIndex;
			this.description = nameKey;
			this.flags = flags;
		}

		public boolean isSyncTrigger()
		{
			// Tests bit 1 of flags; the bits are independent, so a value of 3 answers true here
			// and in isAsyncTrigger.
			return ( ( flags & 1L ) != 0 );
		}

		public boolean isAsyncTrigger()
		{
			return ( ( flags & 2L ) != 0 );
		}

		public String key;
		public String name;
		/** the description of the trigger */
		public String description;
		/** index into FieldListProvider's field names */
		public int fieldIndex;
		/** the event id of the trigger */
		public int triggerId;
		/** 1 = sync trigger, 2 = async trigger */
		public long flags;
	}

	/**
	 * get list of all triggers
	 */
	static public Iterator triggerIterator()
	{
		return triggers.iterator();
	}

	/**
	 * Returns the sorted, distinct field names of the async triggers that have a key.
	 */
	static public ArrayList getEmailTriggerNames()
	{
		ArrayList triggerNames = new ArrayList();

		Iterator iterator = triggerIterator();

		while( iterator.hasNext() )
		{
			TriggerInfo trigger = (TriggerInfo)iterator.next();
			
			// An entry needs a non-null key and the async bit; sync-only and key-less entries are
			// skipped.
			if( trigger.key != null && trigger.isAsyncTrigger() )
			{
				// fieldIndex picks an entry of FieldListProvider.c. The issue triggers 12, 13, 26
				// and 14 all use index 17, so after the duplicate check they yield one name.
				String triggerName = FieldListProvider.c[ trigger.fieldIndex ];

				// if this trigger has not been encountered before, add it
				if( ! triggerNames.contains( triggerName ) )
				{
					triggerNames.add( triggerName );
				}

				// The list is re-sorted after each qualifying entry, so it is returned in natural
				// string order; if no entry qualifies, the result is an empty list.
				Collections.sort( triggerNames );
			}
		}

		return triggerNames;
	}

	/**
	 * Built lazily by findTrigger, which is synchronized so the map is built only once.
	 */
	public static Map triggerMap = null;

	public static synchronized TriggerInfo findTrigger( int event )
	{
		// The map is filled once from the static list; synchronisation keeps two threads from
		// building it at the same time, and later calls only read it.
		if( triggerMap == null )
		{
			triggerMap = new HashMap();
			Iterator iter = triggerIterator();

			while( iter.hasNext() )
			{
				TriggerInfo trigger = (TriggerInfo)iter.next();
				// The id is boxed to an Integer key, and put replaces an earlier entry with the
				// same id, so duplicates resolve to the last one registered.
				triggerMap.put( trigger.triggerId, trigger );
			}
		}

		// Returns null for any id not in the table, which the SandboxEvent trigger checks treat as
		// false.
		return (TriggerInfo)triggerMap.get( event );
	}

	/**
	 * Describes a trigger id: negative ids are scheduled jobs on a field,
	 * others are looked up in the registry.
	 */
	public static String getTriggerDescription( int triggerID )
	{
		// A negative id is negated to index FieldListProvider.c, so -5 reads entry 5 and formats
		// it into the scheduled-job message.
		if( triggerID < 0 )
		{
			return MessageFormat.format( APIServerEvent.messages.getString( "Scheduled_Job_0_" ), FieldListProvider.c[ -triggerID ] );
		}

		TriggerInfo tinfo = findTrigger( triggerID );
		if( tinfo == null )
		{
			// An unregistered non-negative id is formatted into the unknown-trigger message; for
			// example, 99 fills its placeholder.
			return MessageFormat.format( APIServerEvent.messages.getString( "Unknown_Trigger_0_" ), Integer.valueOf( triggerID ) );
		}
		else
		{
			return tinfo.description;
		}
	}
}
