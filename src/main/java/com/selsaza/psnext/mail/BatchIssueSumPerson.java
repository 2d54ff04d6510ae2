/*
 * Acts as a per-recipient data source for a batch email that summarises issues. loadIssues fills
 * two lists of forum-thread search results, one for issues due within a look-ahead window and one
 * for overdue items, and matchesItem reports whether an email item wants a list that has entries.
 * The loop-replacement methods expand a tagged section of the message document once per result.
 * While they run they set currentResult, which the getResult accessors, getProject, getTask and
 * getAssignment read, and newLoopGroup, which replaceHeaders reads. loadIssues must run before the
 * loops, and setUser clears the loaded flag so the next call loads again.
 */
package com.selsaza.psnext.mail;

import com.selsaza.psnext.collaboration.ExtForumPostDocument;
import com.selsaza.psnext.collaboration.ForumThreadSearchResult;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.BasicBatchEmailUser;
import com.selsaza.psnext.framework.BasicEmailUser;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.BatchEmailSelection;
import com.selsaza.psnext.framework.EmailItem;
import com.selsaza.psnext.framework.EmailProvider;
import com.selsaza.psnext.framework.Header;
import com.selsaza.psnext.framework.Person;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.setup.IssueTypeObject;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.PlainTimeZone;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.text.BadLocationException;

public class BatchIssueSumPerson extends Person
      implements  Cloneable, Externalizable,
                  FieldDataProvider
{
   public final static long serialVersionUID = -1423655555372563031L;

   private static Log logger = Log.getLoggerFor( Header.class );

   /**
    * Sandbox given at construction; getProject registers the projects it creates with it.
    */
   private Sandbox         sandbox      = null;
   /**
    * True while the current loop row starts a new path-label group; replaceHeaders expands its
    * header block only then.
    */
   private boolean         newLoopGroup = false;

   /**
    * Set only after loadIssues completes without an exception; cleared by setUser.
    */
   private boolean loaded = false;

   public static ResourceBundle bundle = ExtResourceBundle.forBaseName( "framework.Header" );

   public Project        project;
   public List           issueDueResults = new ArrayList ();
   public List           asgnOverdueResults = new ArrayList ();
   /**
    * The result whose row is being filled; the loops reset it to null once they finish, so the
    * getResult accessors work only during a loop.
    */
   public ForumThreadSearchResult   currentResult = null;
   public BasicUser      user = null;
   public LaborResource  laborResource = null;
   public Task           task = null;
   public Assignment     assignment = null;

   public BatchIssueSumPerson( Sandbox sb )
   {
      super();
      sandbox = sb;
   }

   /**
    * Gives the copy new list objects so that clearing or refilling one object's lists leaves the
    * other's alone; the results in them are shared, and project, user, currentResult and
    * newLoopGroup are not copied.
    */
   public BatchIssueSumPerson( BatchIssueSumPerson ap )
   {
      super.copyFrom( ap );
      sandbox = ap.sandbox;
      issueDueResults = new ArrayList( ap.issueDueResults );
      asgnOverdueResults = new ArrayList( ap.asgnOverdueResults );
      loaded = ap.loaded;
   }

   public int getFieldDataProviderId()
   {
      return 27;
   }

   public FieldListProvider getFieldListProvider( FieldSandbox sb )
   {
      return null;
   }

   /**
    * Item type 27 matches the id returned by getFieldDataProviderId; body key 102 is paired with
    * the due list and 105 with the overdue list, and only a requested list with entries counts as
    * a match.
    */
   public boolean matchesItem( EmailItem item )
   {
      if( item.getType() == 27 )
      {
         boolean hasIssueDue = item.hasBodyKeyOfType( 102 );
         boolean hasAsgnOverdue = item.hasBodyKeyOfType( 105 );
         if( (hasIssueDue && !issueDueResults.isEmpty()) ||
             (hasAsgnOverdue && !asgnOverdueResults.isEmpty()) )
            return true;
      }

      return false;
   }

   public ExtIterator getSummaryIterator()
   {
      return null;
   }

   /**
    * Loads the project of the current search result
    *
    * @return project for the current search result. If the current
    * result does not have a project id, null is returned.
    */
   public Project getProject()
   {
      if( currentResult != null && currentResult.getProjectId() > 0 )
      {
         // Reuses the cached project when its internal id equals the current result's project id,
         // so consecutive rows from one project open it once.
         if( project != null && project.getInternalId() == currentResult.getProjectId() )
         {
            // skip fixup
         }
         else
         {
            // create a new project
            project = new Project( sandbox );
            // The project is identified by the result's project id, then added to the sandbox and
            // opened before it is returned.
            project.setSessionInfo( currentResult.getProjectId(), 0 );

            // fixups
            sandbox.addProject( project );
            project.openFullAnywhere();
         }
         return project;
      }

      return null;
   }

   public LaborResource getResource()
   {
      return laborResource;
   }

   public void setUser( BasicEmailUser basicUser )
   {
      user = basicUser;
      copyFromEmailUser( basicUser );
      loaded = false;
   }

   public Task getTask()
   {
      // Fails with a NullPointerException when the current result has no project, because
      // getProject then returns null.
      task = getProject().findTaskByUid( currentResult.getTaskName() );
      return task;
   }

   public Assignment getAssignment()
   {
      task = getTask();
      // Finds the labor assignment on the current row's task whose id is this person's internal
      // id.
      assignment = task.findLaborAssignmentById( this.getInternalId() );
      return assignment;
   }

   public ForumThreadSearchResult getSearchResult()
   {
      return currentResult;
   }

   public String getResultTitle()
   {
      return currentResult.getPathLabel();
   }

   public String getResultOwner()
   {
      return currentResult.getTitle();
   }

   public int getResultId()
   {
      return currentResult.getPriority();
   }

   public String getResultStatus()
   {
      return currentResult.getMemo();
   }

   public String getResultDescription()
   {
      return currentResult.getNote();
   }

   public Date getResultDate()
   {
      return currentResult.getDueDate();
   }

   public long getResultTime()
   {
      return currentResult.getDueDate().getTime();
   }

   public int getResultPriority()
   {
      return currentResult.getDuration();
   }

   /**
    * Loads both result lists once per user; a second call returns at once until setUser resets the
    * flag.
    */
   public void loadIssues( Sandbox sb, BasicBatchEmailUser bUser )
   throws Throwable
   {
      if( loaded )
      {
         // don't reload
         return;
      }

      // Both lists are emptied first so a reload never appends to stale rows.
      issueDueResults.clear();
      asgnOverdueResults.clear();

      try
      {
         Database db = sb.getDatabase();

         Vector               optionsData  = bUser.getEmailOptions().getBatchSelections();
         // Index 2 of the batch selections holds the due-soon options and index 3 the overdue
         // options; replaceIssueDueLoop and replaceAsgnOverdueLoop read the same indices.
         BatchEmailSelection  dueSoonData  = (BatchEmailSelection) optionsData.get( 2 );
         BatchEmailSelection  overdueData  = (BatchEmailSelection) optionsData.get( 3 );

         if( dueSoonData.isEnabled() || overdueData.isEnabled() || sb.getMailSettings().overrideUserOptions() )
         {
            IssueTypeObject lists = new IssueTypeObject();

            // A failure here leaves the empty IssueTypeObject created above, so loading continues
            // with empty type lists.
            try
            {
               lists     = IssueTypeObject.loadFromDatabase( db );
               lists.loadLists( sb );
            }
            catch( Throwable t )
            {
               // keep the empty issue type lists
            }

            PlainTimeZone  ptz   = new PlainTimeZone();
            PlainDate      now   = new PlainDate( TimeZone.getDefault(), System.currentTimeMillis() );
            WorkSchedule   schedule = bUser.getWorkSchedule();

            // With no due-soon look-ahead, the due window ends at the current moment.
            PlainDate      dueDate = new PlainDate( ptz, now.getMillis() );

            // Passes null as the start and now as the end and fills the overdue list; a non-empty
            // error string is logged but does not stop the load.
            String error = ForumThreadSearchResult.loadOpenIssues( sb, lists, null, now, bUser, schedule, asgnOverdueResults );
            if( error != null && error.length() > 0 )
            {
               logger.error( error );
            }

            if( dueSoonData.isEnabled() && dueSoonData.getMode() > 0 )
            {
               // look ahead the selected number of days on the work schedule
               long endDate = schedule.nextWorkStart( now.getMillis(), TimeScale.day.getTickLength() * dueSoonData.getMode(), false );
               dueDate = new PlainDate( ptz, endDate );
            }

            // Fills the due list with open issues from now up to dueDate.
            error  = ForumThreadSearchResult.loadOpenIssues( sb, lists, now, dueDate, bUser, schedule, issueDueResults );
            if( error != null && error.length() > 0 )
            {
               logger.error( error );
            }
         }

      }
      catch( Throwable ta )
      {
         // Every failure, including a failure to read the options, is rethrown wrapped, and loaded
         // then stays false.
         throw ExtException.wrap( ta, "Failed while loading batch issues" );
      }

      loaded = true;
   }



   /**
    * Expects marks to be a TreeSet whose first key is the closing tag and whose last key is the
    * opening tag; an empty set makes first throw. Both tags are removed from marks, so the keys
    * left are the ones inside the block.
    */
   public boolean replaceHeaders( Sandbox sb, ExtForumPostDocument doc, Collection marks, EmailProvider provider )
   {
      int startRemove = 0;
      int endRemove   = 0;

      try
      {
         int start = 0;
         int end   = 0;

         Header.Key loopEnd   = (Header.Key) ((TreeSet) marks).first();
         Header.Key loopStart = (Header.Key) ((TreeSet) marks).last();

         // startRemove and endRemove span the whole block including its tags, while start and end
         // span only the text between the tags.
         startRemove   = loopStart.getStart();
         endRemove     = loopEnd.getEnd();
         start = loopStart.getEnd();
         end   = loopEnd.getStart();

         marks.remove( loopStart );
         marks.remove( loopEnd );

         String buffer;

         buffer = doc.getText( startRemove, endRemove - startRemove );
         buffer = doc.getText( start, end - start );

         // When the current row starts a new group, the text between the tags is filled in place
         // of the block; otherwise the block is deleted.
         if( newLoopGroup )
         {
            // skip \n that terminates first line of header loop text
            if( doc.getText( start, 1 ).equals( "\n" ))
               start++;
            // skip \n that terminates last line of header loop text
            if( doc.getText( endRemove, 1 ).equals( "\n" ))
               endRemove++;

            // The inner text becomes its own document, so each inner key is moved below to be
            // measured from start.
            ExtForumPostDocument loopDoc = doc.subDocument( start, end );

            Iterator iter = marks.iterator();

            while( iter.hasNext() )
            {
               Header.Key loopStatus = (Header.Key) iter.next();
               loopStatus.setStart( loopStatus.getStart() - start );
               loopStatus.setEnd( loopStatus.getEnd() - start );
            }
            // now remove the loop text
            doc.remove( startRemove, endRemove - startRemove );
            // subsitute each Header value
            loopDoc = Header.substituteDocument( sb, loopDoc, marks, provider );
            // The filled header goes back where the block began.
            doc.copyInto( loopDoc, startRemove );
         }
         else
         {
            // skip \n that terminates last line of header loop text
            if( doc.getText( endRemove, 1 ).equals( "\n" ))
               endRemove++;
            // now remove the loop tag text
            doc.remove( startRemove, endRemove - startRemove );
         }

         // A bad location returns false below, so reaching this point means the block was
         // handled.
         return true;

      }

      catch( BadLocationException e )
      {
         logger.error( "doHeaderReplacement: Bad Location adding Loop data from "+ startRemove + " to "+endRemove );
      }

      return false;
   }

   /**
    * Runs only when the due-soon option is on or the mail settings override user options;
    * otherwise it returns true and leaves doc untouched. Marks are read as in replaceHeaders.
    */
   public boolean replaceIssueDueLoop( Sandbox sb, ExtForumPostDocument doc, Collection marks, EmailProvider provider )
   {
      boolean success = true;

      Vector optionsData  = getEmailOptions().getBatchSelections();
      BatchEmailSelection dueSoon  = (BatchEmailSelection) optionsData.get(2);

      if( dueSoon.isEnabled() || sb.getMailSettings().overrideUserOptions() )
      {
         int startRemove = 0;
         int endRemove   = 0;

         try
         {
            int start = 0;
            int end   = 0;

            Header.Key loopEnd   = (Header.Key) ((TreeSet) marks).first();
            Header.Key loopStart = (Header.Key) ((TreeSet) marks).last();

            startRemove = loopStart.getStart();
            endRemove   = loopEnd.getEnd();
            start = loopStart.getEnd();
            end   = loopEnd.getStart();

            marks.remove( loopStart );
            marks.remove( loopEnd );

            // skip \n that terminates first line of LoopText
            if( doc.getText( start, 1 ).equals( "\n" ))
               start++;
            // skip \n that terminates last line of LoopText
            if( doc.getText( endRemove, 1 ).equals( "\n" ))
               endRemove++;

            // Example: opening tag at 10 to 20 and closing tag at 50 to 60, with newlines at 20
            // and 60, gives start 21 and endRemove 61; the loop text is 21 to 50, and an inner key
            // at 30 to 35 becomes 9 to 14.
            ExtForumPostDocument loopDoc = doc.subDocument( start, end );

            Iterator iter = marks.iterator();

            while( iter.hasNext() )
            {
               Header.Key loopStatus = (Header.Key) iter.next();
               loopStatus.setStart( loopStatus.getStart() - start );
               loopStatus.setEnd( loopStatus.getEnd() - start );
            }

            // now remove the loop text
            doc.remove( startRemove, endRemove - startRemove );

            // Each row is inserted where the previous one ended, because copyInto returns the next
            // insertion position, so rows keep the list's order.
            int insertPos = startRemove;

            String previousPathLabel = "";
            String currentPathLabel  = "";

            // The first row always counts as a new group, since the previous label starts empty.
            newLoopGroup = true;

            for( int s = 0; s < issueDueResults.size(); s++ )
            {
               currentResult  = (ForumThreadSearchResult) issueDueResults.get( s );
               currentPathLabel = currentResult.getPathLabel();
               // Groups are runs of equal path labels ignoring case; labels "A", "a", "B" give
               // true, false, true.
               newLoopGroup = !(previousPathLabel.equalsIgnoreCase( currentPathLabel ));

               // subsitute each per data value
               ExtForumPostDocument filledDoc = Header.substituteDocument( sb, loopDoc, marks, provider );

               // now copy into the document
               insertPos = doc.copyInto( filledDoc, insertPos );

               previousPathLabel = currentPathLabel;
            }

            currentResult = null;
         }

         catch( BadLocationException e )
         {
            logger.error( "doIssueDueLoopReplacement: Bad Location adding Loop data from "+ startRemove + " to "+ endRemove );
            success = false;
         }
      }

      return success;
   }

   /**
    * Same expansion as replaceIssueDueLoop, driven by the overdue option at index 3 and the
    * overdue list.
    */
   public boolean replaceAsgnOverdueLoop( Sandbox sb, ExtForumPostDocument doc, Collection marks,EmailProvider provider )
   {
      boolean success = true;

      Vector optionsData  = getEmailOptions().getBatchSelections();
      BatchEmailSelection overdue  = (BatchEmailSelection) optionsData.get(3);

      if( overdue.isEnabled() || sb.getMailSettings().overrideUserOptions() )
      {
         int startRemove = 0;
         int endRemove   = 0;

         try
         {
            int  start = 0;
            int  end   = 0;

            Header.Key loopEnd   = (Header.Key) ((TreeSet) marks).first();
            Header.Key loopStart = (Header.Key) ((TreeSet) marks).last();

            startRemove = loopStart.getStart();
            endRemove   = loopEnd.getEnd();
            start = loopStart.getEnd();
            end   = loopEnd.getStart();

            marks.remove( loopStart );
            marks.remove( loopEnd );

            // skip \n that terminates first line of LoopText
            if( doc.getText( start, 1 ).equals( "\n" ))
               start++;
            // skip \n that terminates last line of LoopText
            if( doc.getText( endRemove, 1 ).equals( "\n" ))
               endRemove++;

            ExtForumPostDocument loopDoc = doc.subDocument( start, end );

            Iterator iter = marks.iterator();

            while( iter.hasNext() )
            {
               Header.Key loopStatus = (Header.Key) iter.next();
               loopStatus.setStart( loopStatus.getStart() - start );
               loopStatus.setEnd( loopStatus.getEnd() - start );
            }

            // now remove the loop text
            doc.remove( startRemove, endRemove - startRemove );

            int insertPos = startRemove;

            String previousPathLabel = "";
            String currentPathLabel  = "";

            newLoopGroup = true;

            for( int s = 0; s < asgnOverdueResults.size(); s++ )
            {
               currentResult  = (ForumThreadSearchResult) asgnOverdueResults.get( s );
               currentPathLabel = currentResult.getPathLabel();
               newLoopGroup = !(previousPathLabel.equalsIgnoreCase( currentPathLabel ));


               // subsitute each per data value
               ExtForumPostDocument filledDoc = Header.substituteDocument( sb, loopDoc, marks, provider );

               // now copy into the document
               insertPos = doc.copyInto( filledDoc, insertPos );

               previousPathLabel = currentPathLabel;
            }

            currentResult = null;
         }

         catch( BadLocationException e )
         {
            logger.error( "doAsgnOverdueLoopReplacement: Bad Location adding Loop data from "+ startRemove + " to "+ endRemove );
            success = false;
         }
      }

      return success;
   }

	public Object clone()
	{
      return new BatchIssueSumPerson( this );
	}

	public UserDataBlock getUserDataBlock()
	{
		return null;
	}

	public boolean isUndoable()
	{
		return false;
	}

	/**
	 * Writes the integer 0 before the Person state; the lists, sandbox and loaded flag are not
	 * written.
	 */
	public void writeExternal( ObjectOutput out )
	throws IOException
	{
		out.writeInt( 0 );
		super.writeExternal( out );
	}

	public void readExternal( ObjectInput in )
	throws IOException, ClassNotFoundException
	{
		// The leading integer is read and ignored before the Person state.
		in.readInt();
		super.readExternal( in );
	}

}
