/*
 * Summarises a project's labor assignments grouped by resource and expands an assignment loop in
 * an email template. applySandboxToSlots must run first: it walks the project's tasks, keeps
 * assignments that have a resource and match the filter field, and fills a map from each resource
 * to its list. setResource then selects the current resource, whose list iterateAssignments,
 * hasEmailAssignments and replaceAsgnLoop read. replaceAsgnLoop moves the assignment and task
 * fields to each row in turn while it substitutes the loop body.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.collaboration.ExtForumPostDocument;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.CustomEmail;
import com.selsaza.psnext.framework.EmailItem;
import com.selsaza.psnext.framework.EmailProvider;
import com.selsaza.psnext.framework.Header;
import com.selsaza.psnext.framework.Person;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.PlainDate;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.swing.text.BadLocationException;

/**
 * Person summary that groups the labor assignments of a project by resource.
 * @see LaborAssignment
 */
public class AsgnSummaryPerson extends Person implements Cloneable, Externalizable, FieldDataProvider {

  public static final long serialVersionUID = -1423646810372563031L;
  public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.Header");
  private static Log log = Log.getLoggerFor(Header.class);
    
  private String label = "";
  public List   entries = new ArrayList();
  private PlainDate startDate3;
  private PlainDate finishDate;
  
  public Project      project;
  /**
   * Stays null until applySandboxToSlots runs with a project, so iterateResources,
   * iterateAssignments and hasEmailAssignments need that call first.
   */
  private HashMap     assignmentsByResource = null;
  public LaborResource  resource = null;
  public com.selsaza.psnext.projectplanner.Assignment assignment = null;
  public Task         task = null;

  private Field field = null;

  public AsgnSummaryPerson() {     
  }
  
  public AsgnSummaryPerson(Project project) {
    this.project = project;
  }
        
  /**
   * The copy shares the same entries list object as the source, while the two dates are cloned, so
   * both dates must be non-null here.
   */
  public AsgnSummaryPerson(AsgnSummaryPerson source) {
    super.copyFrom(source);
    label = source.label;
    entries = source.entries;
    startDate3 = (PlainDate)source.startDate3.clone();
    finishDate = (PlainDate)source.finishDate.clone();
  }
  
  /**
   * Provider ID. 
   */
  @Override
  public int getFieldDataProviderId() { return 25; }  

  /**
   * Returns the current resource.
   */
  public LaborResource getResource() {
    return resource;
  }
  
  public void setResource(LaborResource lr) {
    resource = lr;
    // Copies the person data of the resource into this object, so lr must not be null.
    copyFrom(resource.getPerson());
  }
  
  public Task getTask() {
    return task;
  }
  
  public com.selsaza.psnext.projectplanner.Assignment getAssignment() {
    return assignment;
  }
  
  public FilterField getFilterField() {
    // setField accepts any Field, but this cast throws a ClassCastException unless a FilterField
    // was set.
    return (FilterField)field;
  }
  
  /**
   * Sets the filter field used to select assignments.
   * 
   * @param field
   */
  public void setField(Field field) {
    this.field = field;
  }
  
  public Iterator iterateResources() {
    return assignmentsByResource.keySet().iterator();
  }
  
  /**
   * Iterates the assignments of the current resource, or returns null if it has none.
   */
  public Iterator iterateAssignments() {
    // The map is keyed by the resource objects found in applySandboxToSlots, so the lookup only
    // succeeds when the resource field refers to one of them.
    LinkedNodeList list = (LinkedNodeList)assignmentsByResource.get(resource);
    return list != null ? list.iterator() : null;
  }
  
  @Override
  public FieldListProvider getFieldListProvider(FieldSandbox sandbox) {
    return null;
  }
  
  public boolean hasEmailAssignments(EmailItem ei) {
	// Returns true only when the item's type is 25, the same number as this provider id, it has a
	// body key of type 82, and the current resource has at least one grouped assignment.
	if (ei.getType() == 25) {
	  boolean hasKey = ei.hasBodyKeyOfType(82);
	  LinkedNodeList list = (LinkedNodeList) assignmentsByResource.get(resource);
	  
	  if (hasKey && list != null && list.size() > 0) {
	    return true;
	  }
	}
	return false;
  }
  
  @Override
  public ExtIterator getSummaryIterator() {
    if (project != null) {
      return project.getTaskListIterator();
    }else {
        return null;
    }
  }
  
  /**
   * Replaces the loop in the template with one copy of the loop body
   * for each assignment of the current resource.
   * 
   * @param sandbox
   * @param template
   * @param list
   * @param provider
   * @return true
   */
  public boolean replaceAsgnLoop(Sandbox sandbox, ExtForumPostDocument template, Collection list, EmailProvider provider) {
    int start = 0;
    int end = 0;
    int startLoop = 0;
    int endLoop = 0;
    try {   
      // Keys contain _LOOP low and high index
      Header.Key startLoopKey = (Header.Key)((TreeSet)list).first();
      Header.Key endLoopKey = (Header.Key)((TreeSet)list).last();
      startLoop = endLoopKey.getStart();
      endLoop = startLoopKey.getEnd();

      // Remove _LOOP keys from the list
      start = endLoopKey.getEnd();
      end = startLoopKey.getStart();
      // Both loop keys are removed from the collection, so only the body keys remain to be rebased
      // and substituted.
      list.remove(endLoopKey);
      list.remove(startLoopKey);
        
      // Skip a newline that directly follows a loop key.
      if (template.getText(start, 1).equals("\n"))
        start += 1;
      // This extends the removed span by one character, so the newline after the loop is removed
      // too.
      if (template.getText(endLoop, 1).equals("\n"))
        endLoop += 1;
      
      // Retrieve the part of the doc that will be copied for each iteration
      // and that will be substituted each time
      ExtForumPostDocument docToProcess = template.subDocument(start, end);
      // Make the keys relative to doc
      for (Iterator i = list.iterator(); i.hasNext(); ) {
        // Rebasing by start makes each key index into docToProcess. For example, a key spanning 50
        // to 58 with start at 41 becomes 9 to 17.
        Header.Key k = (Header.Key)i.next();
        k.setStart(k.getStart() - start);
        k.setEnd(k.getEnd() - start);
      }
      // Remove the _LOOP from the template
      template.remove(startLoop, endLoop - startLoop);
      // Each copyInto returns the next insertion point, so copies appear in assignment order from
      // where the loop stood.
      int currentcopyPos = startLoop;
      // Now use table to generate text
      Iterator tasks = iterateAssignments();
      // A null iterator means the current resource has no assignments; the loop is then removed
      // and nothing is inserted.
      if (tasks != null ) {
        while (tasks.hasNext()) {
          // The assignment and task fields are set before each substitution so they hold the
          // current row; after the loop they keep the last one.
          assignment = (com.selsaza.psnext.projectplanner.Assignment)tasks.next(); 
          task =  assignment.getTask();
          ExtForumPostDocument doc = Header.substituteDocument(sandbox, docToProcess, list, provider);

          currentcopyPos = template.copyInto(doc, currentcopyPos);
        }
      }
    } catch (BadLocationException ble) {
      // On a bad offset the template may be partly edited; the error is logged and true is still
      // returned.
      log.error("doAsgnLoopReplacement: Bad Location adding Loop data from " + startLoop + " to " + endLoop);
    }
    return true;    
  }

  public boolean applySandboxToSlots(Sandbox sandbox) throws ExtException {
    if (project != null) {
      // The map is rebuilt on each call with a project; with no project, the previous map is kept.
      assignmentsByResource = new HashMap();
      ExtIterator tasks = new LaborAssignmentIterator(project.getTaskListIterator());
      for (tasks.reset(); tasks.hasNext(); ) {
        com.selsaza.psnext.projectplanner.LaborAssignment asg = (com.selsaza.psnext.projectplanner.LaborAssignment)tasks.next(); 
        Object resource = asg.getResource();
        // Assignments without a resource, or not matching the filter field, are left out of every
        // list.
        if (resource != null) {
          if (CustomEmail.filterMatches(sandbox, getFilterField(), asg)) {
            LinkedNodeList list = (LinkedNodeList)assignmentsByResource.get(resource);
            // A resource's list is created on its first matching assignment, so each list has at
            // least one entry.
            if (list == null) {
              list = new LinkedNodeList();
              assignmentsByResource.put(resource, list);
            }
            list.add(asg);
          }
        }
      }
    }
    return true;    
  }
  
  @Override
  public Object clone() {
    return new AsgnSummaryPerson(this);
  }

  public Project getProject() {
    return project;
  }

  @Override
  public PlainDate getActiveFrom() {
    return startDate3;
  }

  @Override
  public void setActiveFrom(PlainDate date) {
    // Stores the object returned by date.clone() rather than the caller's date, so date must not
    // be null.
    startDate3 = (PlainDate)date.clone();
  }

  @Override
  public PlainDate getActiveUntil() {
    return finishDate;
  }

  @Override
  public void setActiveUntil(PlainDate date) {
    finishDate = (PlainDate)date.clone();
  }
 
  @Override
  public boolean isUndoable() {
    return false;
  }

  @Override
  public UserDataBlock getUserDataBlock() {
    return null;
  }
  
  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // The leading int is written here and read and discarded in readExternal, so both methods must
    // keep the same field order.
    out.writeInt(0);
    super.writeExternal(out);
    out.writeObject(label);
    // Only label, entries and the two dates follow the superclass state. The project, resource,
    // assignment, task, field and grouping map are not written, so they must be set again after
    // reading.
    out.writeObject(entries);
    out.writeObject(startDate3);
    out.writeObject(finishDate);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    in.readInt();
    super.readExternal(in);
    label = (String)in.readObject();
    entries = (List)in.readObject();
    startDate3 = (PlainDate)in.readObject();
    finishDate = (PlainDate)in.readObject();
  }
}
