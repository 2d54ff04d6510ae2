/*
 * Acts as the per-person data source for a batch summary email listing a labor resource's due and
 * overdue assignments. loadAssignments fills the two lists once per email user, and shouldSendFor
 * then checks whether the template asks for a section that has rows. Each loop method copies its
 * template block once per assignment after pointing currentAssignment at that row, so the getters
 * read that row. Each loop also sets loopActive when the project name changes, and replaceHeader
 * reads it to either substitute or drop a header block. Because loadAssignments returns at once
 * while loaded is set, setEmailUser, which clears the flag, is what lets the lists be queried
 * again.
 */
package com.selsaza.psnext.mail;

import com.selsaza.psnext.collaboration.ExtForumPostDocument;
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
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.text.BadLocationException;

public class  
BatchAsgnSumPerson extends Person
    implements Cloneable, Externalizable, FieldDataProvider
{


  public static final long serialVersionUID = -1423655555372563031L;




  private static Log log7 = Log.getLoggerFor(Header.class);

  public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.Header");
  
  /**
   * Cached project for the current assignment. getProject reopens it when it is null or its
   * internal id differs, and the loops null it at each change of project name.
   */
  public Project project;
  
   /**
    * Assignments finishing after today and before the due window's end, in query order of project
    * name then finish. loadAssignments fills it and replaceDueLoop walks it.
    */
   public List dueAssignments = new ArrayList();  
   /**
    * Assignments finishing before today, in the same order. loadAssignments fills it and
    * replaceOverdueLoop walks it.
    */
   public List overdueAssignments = new ArrayList(); 
  
   /**
    * Row that the getters and getProject read. The loops set it before each block copy and leave
    * it at the last row afterward.
    */
   public BatchEmailAssignment currentAssignment = null;
   public BasicUser emailUser = null;
   public LaborResource resource = null;
   public Task currentTask = null;
   public Assignment assignment = null;
   
   
   /**
    * Set after a successful load so that later loadAssignments calls return at once. setEmailUser
    * clears it, and a failed load leaves it false.
    */
   private boolean loaded        = false;
   /**
    * True while the current loop row starts a new project name. replaceHeader substitutes its
    * header block only in that case and removes the block otherwise.
    */
   private boolean loopActive    = false;

  /**
   * Sandbox in which getProject creates and registers projects. The name lookups use the sandbox
   * passed to them instead.
   */
  private Sandbox sandbox;

  /*
   * Public constructors.
   */

  /**
   * Creates the provider for the given sandbox.
   */
  public BatchAsgnSumPerson(Sandbox aSandbox) {
    super();
    sandbox = aSandbox;
  }

  /**
   * Copy constructor.
   */
  public BatchAsgnSumPerson(BatchAsgnSumPerson aResourceProvider) {
    super();
    // Copies the inherited person state, then gives the copy its own lists holding the same
    // assignment objects. currentAssignment, project, loopActive and the user and resource fields
    // start unset in the copy.
    super.copyFrom(aResourceProvider);
    sandbox = aResourceProvider.sandbox;
    dueAssignments = new ArrayList(aResourceProvider.dueAssignments);
    overdueAssignments = new ArrayList(aResourceProvider.overdueAssignments);
    loaded = aResourceProvider.loaded;
  }

  /*
   * Public FieldDataProvider Methods and Properties
   */


  @Override
  public int getFieldDataProviderId() { return 26; };

  @Override
  public FieldListProvider getFieldListProvider(FieldSandbox aSandbox) { return null; };

  // return true if this provider should also send the specified email user type



  public boolean shouldSendFor(EmailItem item)
  {
    boolean retVal = false;

    // Only items whose type equals the value getFieldDataProviderId returns can apply to this
    // provider.
    if (item.getType() != 26)
      retVal = false;
    else {
      boolean assnDueContentRequested = item.hasBodyKeyOfType(92);
      boolean assnOverdueContentRequested = item.hasBodyKeyOfType(95);
 
      // The item is sent only when some requested section has rows. For example, a template asking
      // just for the due section is skipped when dueAssignments is empty, even if overdue rows
      // exist.
      if ((assnDueContentRequested && !dueAssignments.isEmpty())
        	        ||(assnOverdueContentRequested && !overdueAssignments.isEmpty()))
        retVal = true;
    }

    return retVal;
  }

  // return summary iterator
  @Override
  public ExtIterator getSummaryIterator()
  {
    return null;
  }

  /**
   * Opens the project lazily. It builds a new Project in the sandbox, sets its session info to the
   * current row's project id, registers it and opens it fully. It then reuses that project while
   * later rows share the same id.
   */
  public Project getProject()
  {
	  if ( this.currentAssignment != null ) {
		  if ( project == null || project.getInternalId() != currentAssignment.projectId)
		  {
			  project = new Project(sandbox);
			  project.setSessionInfo(currentAssignment.projectId, 0);
			  sandbox.register(project);
			  project.openFullAnywhere();
		  }
		  return project;
	  }
	  return null;  
  }
  
  public LaborResource getResource()
  {
	  return resource;
  }
  
  /**
   * Stores the user and copies its data into this person. It clears loaded so that the next
   * loadAssignments call queries again.
   */
  public void setEmailUser(BasicEmailUser emailUser)
  {
	  this.emailUser = emailUser;
	  this.copyFromEmailUser(emailUser);
	  this.loaded = false;
  }
  
  /**
   * Throws when there is no current assignment, because getProject returns null in that
   * case.
   */
  public Task findTask()
  {
	  this.currentTask = getProject().findTaskByUid(this.getAssignment().taskName);
	  return this.currentTask;
  }
  
  /**
   * Resolves the current row's task through the project, then looks up the labor assignment on
   * that task by this person's internal id. It throws a NullPointerException if findTask returns
   * null.
   */
  public Assignment findAssignment()
  {
	  this.currentTask = this.findTask();
	  this.assignment = currentTask.findLaborAssignmentById(this.getInternalId());
	  
	  return this.assignment;
  }

  public BatchEmailAssignment getAssignment() 
  {
	  return currentAssignment;
  }
  
  /**
   * Each getter reads currentAssignment and so throws a NullPointerException when no row is
   * current. The date getters also throw when that date field is null.
   */
  public String getAssignmentName()
  {
	  return currentAssignment.projectName;
  }
  public long getProjectStart()
  {
	  return currentAssignment.projectStart.getTime();
  }
  
  public long getProjectFinish()
  {
	  return currentAssignment.projectFinish.getTime(); 
  }
  
  public long getAssignmentStart()
  {
	  return currentAssignment.assignmentStart.getTime();
  }
  
  public long getAssignmentFinish()
  {
	  return currentAssignment.assignmentFinish.getTime();
  }
  public String getTaskName()
  {
	  return currentAssignment.taskName;
  }
  
  /**
   * Whole work days computed by the loader: days left until the finish for due rows, and days
   * since the finish for overdue rows.
   */
  public int getWorkDays()
  {
	  return currentAssignment.daysBetween;
  }
  
  /**
   * A manager id of zero or less yields an empty string instead of a user-cache lookup. The
   * sponsor and owner lookups below follow the same rule.
   */
  public String applySandboxToSlots(Sandbox sandbox)
  {
	  if ( currentAssignment.managerId > 0 )
		  return sandbox.getUserCache().findUser(currentAssignment.managerId).getName();
	  else
		  return "";
  }
  
  public String getSponsorName(Sandbox sandbox)
  {
	  if ( currentAssignment.sponsorId > 0 )
		  return sandbox.getUserCache().findUser(currentAssignment.sponsorId).getName();
	  else
		  return "";
  }
  
  public String getOwnerName(Sandbox sandbox)
  {
	  if ( currentAssignment.ownerId > 0 )
		  return sandbox.getUserCache().findUser(currentAssignment.ownerId).getName();
	  else
		  return "";
  };
  
  /**
   * Fills both lists for the given user, at most once until loaded is cleared. Any failure is
   * rethrown wrapped; the lists may then hold partial rows, and loaded stays false.
   */
  public void loadAssignments(Sandbox sandbox, BasicBatchEmailUser aEmailUser)
		    throws Throwable
  {      
			    if (this.loaded) return;

			    // Clearing first keeps a reload from appending to the rows of an earlier load.
			    dueAssignments.clear();
			     overdueAssignments.clear();

			    try {
			      Database database = sandbox.getDatabase();

			      // Get user options
			      Vector options = aEmailUser.getEmailOptions().getBatchSelections();
	     
		        // Batch selections are read by position: index 0 holds the due options and index 1
		        // the overdue options. The replace loops read the same positions.
		        BatchEmailSelection dueOptions                = (BatchEmailSelection)options.get(0);
		        BatchEmailSelection overdueOptions            = (BatchEmailSelection)options.get(1);
			   
			      // When neither section is enabled and the mail settings do not override user
			      // options, nothing is queried. loaded is still set, which leaves both lists
			      // empty.
			      if (dueOptions.isEnabled() || overdueOptions.isEnabled() || sandbox.getMailSettings().overrideUserOptions()) {

			      PlainTimeZone timeZone = new PlainTimeZone();
			      Date datetime = new Date();
			      PlainDate currentDate = new PlainDate(timeZone, datetime.getTime());
			      
			      // Get user schedule
			      WorkSchedule schedule = aEmailUser.getWorkSchedule();

			      // Load overdue assignments
			      PlainDate endDate = new PlainDate(timeZone, currentDate.getMillis());
			      // Overdue rows are loaded whenever the outer test passes, even if only the due
			      // section is enabled. endDate equals today at this point, so the query picks
			      // finishes before today.
			      BatchEmailAssignment.loadOverdueAssignments(database,
			    		  						aEmailUser.getInternalID(), 
			    		  						currentDate, 
			    		  						endDate,
			    		  						schedule,
			    		  						overdueAssignments);

			      // Load upcoming assignments
			        if ((dueOptions.isEnabled()) && (dueOptions.getMode() > 0)) {
			           
			            // The due window spans mode day ticks; for example, a mode of 3 gives
			            // three day lengths. That span and today go to the schedule's
			            // nextWorkStart to give the window's end.
			            long addScale =  TimeScale.DAY.getTickLength() * dueOptions.getMode();
			            endDate = new PlainDate(timeZone, schedule.nextWorkStart(currentDate.getMillis(), addScale, false));
			        }
		            
                // If the due section is off or its mode is zero or less, endDate is still today.
                // The due query needs a finish after today and before endDate, so it then returns
                // no rows.
                BatchEmailAssignment.loadDueAssignments(database,
			    		  							aEmailUser.getInternalID(), 
			    		  							currentDate, 
			    		  							endDate,
                                                    schedule,
			    		  							dueAssignments);
                
          }      
        }
			    catch (Throwable t) {
			      throw ExtException.wrap(t, "Failed while loading assignments");
			    }

			    this.loaded = true;
  }
  


  /**
   * Expands or drops one header block whose two tag keys are the first and last entries of
   * provBlock, used as a TreeSet. The code treats the first key as the closing tag and the last
   * key as the opening tag. The opening key's start and the closing key's end bound the span that
   * is removed. The text between the opening key's end and the closing key's start is the block
   * body. Returns false after logging when a position is out of range.
   */
  public boolean replaceHeader(Sandbox sandbox, ExtForumPostDocument body, Collection provBlock, EmailProvider emailProvider)
  {
	    int k                = 0;
	    int hdrEnd           = 0;
	    
	    try {
	      
	      Header.Key firstOldHdrKey  = (Header.Key)((TreeSet)provBlock).first();
	      Header.Key lastOldHdrKey    = (Header.Key)((TreeSet)provBlock).last();

	      k                          = lastOldHdrKey.getStart();
	      hdrEnd                     = firstOldHdrKey.getEnd();
	      int hdrStart               = lastOldHdrKey.getEnd();
	      int hdrContentStart        = firstOldHdrKey.getStart();
	      
	      // Remove keys
	      provBlock.remove(firstOldHdrKey);
	      // Removing the two tag keys leaves only the inner keys, which substituteDocument applies
	      // to the block body.
	      provBlock.remove(lastOldHdrKey);

	            // Remove the <header></header> loop section
	            if (loopActive) {
		          // For a row that starts a new project group, the block body is copied out and
		          // substituted once in place of the whole tagged span.
		          ExtForumPostDocument newSubDoc = null;


	                // Skip next newline (if any)
	                if (body.getText(hdrStart,1).equals("\n")) hdrStart++;

	                // Skip next newline (if any)
	                if (body.getText(hdrEnd,1).equals("\n")) hdrEnd++;
	                
	                // Create the header parallel document
	                 newSubDoc = body.subDocument(hdrStart, hdrContentStart);

	      		// modify the old header keys
	      		Iterator anIt = provBlock.iterator();
	      		// Inner keys are shifted to offsets within the sub-document. For example, an
	      		// opening tag from 100 to 108 followed by a newline gives hdrStart 109, so a key
	      		// at 120 to 126 becomes 11 to 17. If the closing tag ends at 159 and a newline
	      		// follows, 60 characters from 100 are removed and the substituted copy goes in at
	      		// 100.
	      		while (anIt.hasNext()) {
	      		  Header.Key key = (Header.Key)anIt.next();
	      		  key.setStart(key.getStart() - hdrStart);
	      		  key.setEnd(key.getEnd() - hdrStart);
	      		} // key

	                // Replace the tags
	                body.remove(k, hdrEnd-k);
	                body.copyInto(Header.substituteDocument(sandbox, newSubDoc, provBlock, emailProvider), k);
	              }
	              else {
	                // Skip next newline (if any)
	                if (body.getText(hdrEnd,1).equals("\n")) hdrEnd++;
			
	    		// Remove the header since not in loop
	      		body.remove(k, hdrEnd-k);
	            }
	    } catch (javax.swing.text.BadLocationException e) {
	        log7.error("doHeaderReplacement: Bad Location adding Loop data from " + k + " to " + hdrEnd);
	      return false;
	    }
	    
	    // A bad location returns false above, so reaching this point means the block was
	    // handled.
	    return true;

  }
  
  /**
   * Copies the loop body once per due assignment, in list order, where the tagged span stood.
   * Returns true without touching the body when the due selection is off and the settings do not
   * override it. Returns false after logging on a bad position.
   */
  public boolean replaceDueLoop(Sandbox sandbox, ExtForumPostDocument body, Collection provBlock, EmailProvider emailProvider)
  {
    boolean retVal = true;

  if (!((BatchEmailSelection)this.getEmailOptions().getBatchSelections().get(0)).isEnabled() && !sandbox.getMailSettings().overrideUserOptions())
        return true;
	    int k        = 0;
	    int loopEnd  = 0;
	    
	    try {
	      Header.Key firstOldLoopKey  = (Header.Key)((TreeSet)provBlock).first();
	      Header.Key lastOldLoopKey   = (Header.Key)((TreeSet)provBlock).last();
	      
	      // As in replaceHeader, the last key opens the loop and the first key closes it, so k to
	      // loopEnd is the whole tagged span.
	      k                          = lastOldLoopKey.getStart();
	      loopEnd                     = firstOldLoopKey.getEnd();
	      int loopStart               = lastOldLoopKey.getEnd();
	      int loopContentStart        = firstOldLoopKey.getStart();

	      // Remove keys
	      provBlock.remove(firstOldLoopKey);
	      provBlock.remove(lastOldLoopKey);

	      // Skip next newline (if any)
	      if (body.getText(loopStart,1).equals("\n")) loopStart++;

	      // Skip next newline (if any)
	      if (body.getText(loopEnd,1).equals("\n")) loopEnd++;
	      
	      // Create the loop parallel document
	      ExtForumPostDocument newSubDoc = body.subDocument(loopStart, loopContentStart);

    	      // modify the old loop keys
    	      Iterator anIt = provBlock.iterator();
    	      // Shifting happens once, before any copy, so every iteration substitutes the same
    	      // sub-document with the same shifted keys.
    	      while (anIt.hasNext()) {
        	Header.Key key = (Header.Key)anIt.next();
        	key.setStart(key.getStart() - loopStart);
        	key.setEnd(key.getEnd() - loopStart);

    	      } // key
    	      
    	   // Remove the $$loop and $$endloop tags
           body.remove(k, loopEnd-k);	      
	     	      
           String oldHandle = "";
           int lastPos = k;
           loopActive = true;
           
           // Rows arrive sorted by project name, so a change of name marks the first row of a
           // project group. At that row loopActive lets replaceHeader keep its header, and
           // clearing project makes getProject reopen it.
           for(int myAssn = 0; myAssn < this.dueAssignments.size(); myAssn++){
              
              //Assign the assignment to be used in substitution
              currentAssignment = (BatchEmailAssignment) this.dueAssignments.get(myAssn);
              
              // The project name is the group handle, compared with the previous row's name
              // ignoring case.
              String newHandle = currentAssignment.projectName;
              
              // See if handle changed
              loopActive = !oldHandle.equalsIgnoreCase(newHandle);
              
              // Clear the organization so that it will be reset to the new values
              if (loopActive) project =null;
        
              // copyInto returns the position after what it inserted, and that becomes the insert
              // point for the next row, so the copies appear in list order.
              lastPos = body.copyInto(Header.substituteDocument(sandbox, newSubDoc, provBlock, emailProvider), lastPos);
                oldHandle = newHandle;
              
           }
           
	      }
		    catch (BadLocationException e) {
		        log7.error(
		      "doAsgnDueLoopReplacement: Bad Location adding Loop data from " + k + " to " + loopEnd);
		      return false;
		    }
	     
    // With an empty list the tags are still removed and nothing is inserted, so the section
    // disappears from the body.
    return retVal;
  }
  
   /**
    * Does the same as replaceDueLoop, but for overdueAssignments and gated by the overdue
    * selection at index 1.
    */
   public boolean replaceOverdueLoop(Sandbox sandbox, ExtForumPostDocument body, Collection provBlock, EmailProvider emailProvider)
    {
      boolean retVal = true;

      if (!((BatchEmailSelection)this.getEmailOptions().getBatchSelections().get(1)).isEnabled() && !sandbox.getMailSettings().overrideUserOptions())
          return true;

        	    int k        = 0;
        	    int loopEnd  = 0;
        	    
        	    try {
        	      Header.Key firstOldLoopKey  = (Header.Key)((TreeSet)provBlock).first();
        	      Header.Key lastOldLoopKey   = (Header.Key)((TreeSet)provBlock).last();
        	      
        	      k                          = lastOldLoopKey.getStart();
        	      loopEnd                     = firstOldLoopKey.getEnd();
        	      int loopStart               = lastOldLoopKey.getEnd();
        	      int loopContentStart        = firstOldLoopKey.getStart();
        	      
        	      // Remove keys
        	      provBlock.remove(firstOldLoopKey);
        	      provBlock.remove(lastOldLoopKey);

        	      // Skip next newline (if any)
        	      if (body.getText(loopStart,1).equals("\n")) loopStart++;

        	      // Skip next newline (if any)
        	      if (body.getText(loopEnd,1).equals("\n")) loopEnd++;
        	      
        	      // Create the loop parallel document
        	      ExtForumPostDocument newSubDoc = body.subDocument(loopStart, loopContentStart);
            	      // modify the old loop keys
            	      Iterator anIt = provBlock.iterator();
            	      while (anIt.hasNext()) {
                	Header.Key key = (Header.Key)anIt.next();
                	key.setStart(key.getStart() - loopStart);
                	key.setEnd(key.getEnd() - loopStart);

            	      } // key
            	      
            	   // Remove the $$loop and $$endloop tags
                   body.remove(k, loopEnd-k);	      
      	     	      
                   String oldHandle = "";
                   int lastPos = k;
                   loopActive = true;
                   
                   for(int myAssn = 0; myAssn < this.overdueAssignments.size(); myAssn++){
                      
                      currentAssignment = (BatchEmailAssignment) this.overdueAssignments.get(myAssn);
                      
                      String newHandle = currentAssignment.projectName;
                      
                      // See if handle changed
                      loopActive = !oldHandle.equalsIgnoreCase(newHandle);
                      
                      // Clear the organization so that it will be reset to the new values
                      if (loopActive) this.project = null;
                              
                      // Replace the tags
                      lastPos = body.copyInto(Header.substituteDocument(sandbox, newSubDoc, provBlock, emailProvider), lastPos);
                      oldHandle = newHandle;
                   
                   }
              }
        	  catch (BadLocationException e) {
        	        log7.error(
        	      "doAsgnOverdueLoopReplacement: Bad Location adding Loop data from " + k + " to " + loopEnd);
        	      return false;
        	    }
      
      
     
      return retVal;
    }

  
  // return copy

  @Override
  public Object clone() { return new BatchAsgnSumPerson(this); }

  // return user data block
  @Override
  public UserDataBlock getUserDataBlock() { return null; }

  @Override
  public boolean isUndoable() { return false; };

  /**
   * Writes out the externalized representation of this object.
   */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
      // A leading zero int comes before the inherited state, and readExternal must read it back in
      // the same order. Fields of this class, including the lists, are not written.
      out.writeInt(0);
      super.writeExternal(out);
  }

  /**
   * Reads in the externalized representation of this object.
   */
  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      // Reads and discards the leading int that writeExternal writes, then reads the inherited
      // state.
      in.readInt();
      super.readExternal(in);
  }

  	  
};
