/*
 * Builds one error report: a caller-supplied opening text followed by one line per failed Project
 * or Task. Once the listing limit is reached, a single "additional items" line is added and later
 * items are only counted. Every accepted item is also stored so callers can test whether an object
 * was already reported, and append adds free text at the current end. showDialog shows the report
 * only when at least one item was added, either as a plain message or as a confirmation whose
 * answer it returns.
 */
package com.selsaza.psnext.criticalchain;

import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Verify;

import java.util.ResourceBundle;

/*
 * Collects the projects and tasks that failed to synchronize and reports them in one message.
 */
public class SyncErrors
  {
    /**
     * Loaded once when the class is initialised; every text constant below is looked up from this
     * bundle at that time.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName(
    "criticalchain.SyncErrors");

    final static public String syncWarningText 
      = resourceBundle.getString("The_synchronization_of_the");
    final static public String additionalProjectsText
      = resourceBundle.getString("_additional_projects_");
    final static public String oneOrMoreProjectsText
      = resourceBundle.getString("_n_nOne_or_more_projects_that");
      
    final static public String projectsCouldNotSyncText
      = resourceBundle.getString("The_following_project_s_could");
    final static public String projectsCouldNotSyncText1
      = resourceBundle.getString("The_following_project_s_could1");
    final static public String projectsCouldNotSyncText2 
      = resourceBundle.getString("The_following_project_s_could2");
    final static public String continueQuestionText 
      = resourceBundle.getString("_n_nDo_you_want_to_continue");
    final static public String tasksInProjectsText
      = resourceBundle.getString("These_tasks_in_these_projects");
    final static public String additionalTasksText
      = resourceBundle.getString("_additional_tasks_");

    // The opening messages of the reports mergeProjects/validateConstraints show.
    final static public String MERGE_FAILED = projectsCouldNotSyncText;
    final static public String CONSTRAINT_ERRORS = projectsCouldNotSyncText1;
    final static public String OVERLAP_ERRORS = projectsCouldNotSyncText2;
    final static public String ASSIGNMENT_ERRORS = syncWarningText;
    final static public String TASK_ERRORS = tasksInProjectsText;
    final static public String CONSTRAINT_QUESTION = continueQuestionText;
    final static public String WARNING_NOTE = oneOrMoreProjectsText;
    
    /**
     * Grows only by concatenation from add and append and is never reset, so one instance yields
     * one report.
     */
    private String message;
    /**
     * -1 makes showDialog show a plain message; any other value is passed to
     * MessageDialog.showConfirm as its options argument and turns the report into a question.
     */
    private int dialogOptions;
    private int dialogType;
    /**
     * Number of items written out by id and name; the shorter constructors use 10.
     */
    private int maxListedItems;
    /**
     * Counts every accepted item, including those past maxListedItems that are not written out.
     */
    private int itemCount;
    
    /**
     * List of all items, just for the purpose of checking
     * "contains".
     */
    private LinkedNodeList<Object> items = new LinkedNodeList<Object>();
    
    /**
     * Create the error object.
     */
    public SyncErrors(String startMessage)
      {
        // -1 selects the plain-message form in showDialog.
        this(startMessage, -1);
      }
    
    /**
     * Create the error object.
     */
    public SyncErrors(String startMessage, int options)
      {
        // A dialog type of 0 is used when none is given.
        this(startMessage, options, 0);
      }
    
    /**
     * Create the error object.
     */
    public SyncErrors(String startMessage, int options, 
    int type)
      {
        // At most 10 items are listed by name by default.
        this(startMessage, options, type, 10);
      }
    
    /**
     * Create the error object.
     */
    public SyncErrors(String startMessage, int options, 
    int type, int maxListedItems)
      {
        message = startMessage;
        dialogOptions = options;
        dialogType = type;
        this.maxListedItems = maxListedItems;
        itemCount = 0;
      }
    
    /**
     * Add an object (Project or Task) that had an error.
     */
    public void add(Object object)
      {
        String itemName = null;
        String itemId = null;
        String additionalItemsText = null;
        
        // For a project, the line shows its id followed by its name, and any overflow uses the
        // "additional projects" text.
        if (object instanceof Project)
          {
            itemName = ((Project) object).getName();
            itemId = ((Project) object).getId();
            additionalItemsText = additionalProjectsText;
          }
        else if (object instanceof Task)
          {
            // For a task, the notes are shown as the name and getName15 as the id. A task whose
            // notes are null is rejected below like a foreign object: it is neither counted nor
            // stored.
            itemName = ((Task) object).getNotes();
            itemId = ((Task) object).getName15();
            additionalItemsText = additionalTasksText;
          }
        
        // itemName is still null either when the object is neither a Project nor a Task, or when
        // its name or notes are null.
        if (itemName != null)
          {
            // With the default limit of 10, the first ten items (itemCount 0 to 9) are listed and
            // the eleventh (itemCount == 10) adds the overflow text once. From the twelfth on,
            // only the count changes. The overflow text is chosen by the kind of the eleventh
            // item, so a mixed list shows whichever kind came eleventh.
            if (itemCount < maxListedItems)
              {
                // Each entry starts a new line in the form id, three spaces, name.
                message += '\n';
                message +=itemId;
                message += "   ";
                message += itemName;
              }
            else if (itemCount == maxListedItems)
              {
                message += '\n';
                message += additionalItemsText;
              }
            itemCount++;
            // Stored even past the limit, so contains sees every accepted item, not only the
            // listed ones.
            items.add(object);
          }
        else
          {
            // The object is passed to Verify.check with a false condition and is not counted or
            // stored.
            Verify.check(false,
              "***Object to add is not a Project nor Task");
          }
      }
    
    /**
     * Check if a particular object is in the list.
     */
    public boolean contains(Object object)
      {
        // Equality is whatever LinkedNodeList.contains applies to the stored objects.
        return items.contains(object);
      }
    
    /**
     * Get the number of items added.
     */
    public int getItemCount()
      {
        return itemCount;
      }
    
    /**
     * Check whether more items were added than can be listed.
     */
    public boolean isOverLimit()
      {
        // True once at least one item went unlisted; for example, a limit of 10 with 11 items
        // gives true.
        return itemCount > maxListedItems;
      }
    
    /**
     * Add text to the error message.
     */
    public void append(String addition)
      {
        // Added with no separator, so the text joins the current last line unless it starts with a
        // newline; items added later follow it.
        message += addition;
      }
    
    /**
     * Show the error message.
     */
    public int showDialog()
      {
        // 0 is returned when nothing is shown and when the plain-message form is used.
        int returnValue = 0;
        
        // With no items nothing is shown, even if text was appended.
        if (itemCount > 0)
          {
            if (dialogOptions == -1)
              {
                MessageDialog.showMessage(message, dialogType);
              }
            else
              {
                // The title comes from the "PSNext" key of MessageDialog.messages, and the result
                // is returned as showConfirm gives it.
                returnValue = MessageDialog.showConfirm(
                  null,
                  message,
                  MessageDialog.messages.getString("PSNext"),
                  dialogOptions,
                  dialogType,
                  null);
              }
          }
        
        return returnValue;
      }
  }
