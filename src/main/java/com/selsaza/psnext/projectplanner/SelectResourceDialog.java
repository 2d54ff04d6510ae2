/*
 * Provides a modal picker that lists labor resources (resource mode) or cost items (cost mode)
 * that could be assigned to a task, filtered by organization, job classification, skills and
 * availability over a date range. The constructor seeds the filter criteria from an optional
 * existing assignment, loads checkbox and radio states from a persisted Options object, builds the
 * candidate list, and shows it in a sortable grid whose DataModel reads that same list. Switching
 * to the Results tab writes the control states back into Options, resolves the typed names,
 * refilters and re-sorts. OK records the single selected row for getSelectedResource before the
 * dialog is disposed. Options is Externalizable, so its filter flags and grid column models can be
 * stored with the user's options.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.CalendarDialog;
import com.selsaza.psnext.framework.CategoryTreeBrowseDialog;
import com.selsaza.psnext.framework.IndexerFieldGridDataModel;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.framework.WorkSlotList;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridComparator;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditDialog;
import com.selsaza.psnext.spreadsheet.FieldGridComparator;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJTextArea;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Verify;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts as its own listener for buttons, checkboxes, tab changes and grid selection, and as the
 * grid's edit-dialog provider; each callback dispatches on the event source.
 */
public class SelectResourceDialog
   extends ExtJDialog
   implements ActionListener, ChangeListener, GridSelectionListener,
              FieldGrid.EditDialogProvider
{
   /* --- map from resource keys to values --- */
   public static ResourceBundle resourceBundle =
      ExtResourceBundle.forBaseName("projectplanner.SelectResourceDialog");

   /**
    * Source of resource lists, fields, category trees and name lookups for every step of filtering
    * and display.
    */
   public Sandbox sandbox;
   /**
    * The task being staffed; its assignment filter is the first test in isCandidate, and its start
    * and finish seed the availability range.
    */
   private Task task;
   /**
    * Holds one slot spanning the task's start to finish and is handed to the percent-available
    * field in the constructor.
    */
   public WorkSlotList workSlots;
   /**
    * Candidates that passed isCandidate and, when enabled, the availability test; rebuilt by
    * loadResources and read directly by DataModel as its rows, so it is replaced, not mutated, on
    * each refilter.
    */
   public List resources;
   /**
    * Chooses labor resources and job-class and skill filters when true, cost items when false;
    * also chooses which sort options and help pages apply.
    */
   public boolean resourceMode;
   /**
    * Stays null until OK is pressed with a selected row, so Cancel or closing the window leaves
    * getSelectedResource returning null.
    */
   private Resource selectedResource;

   // availability date range
   private long rangeStart;
   /**
    * Both bounds are millisecond timestamps; the availability filter is applied only while
    * rangeEnd is strictly greater than rangeStart.
    */
   private long rangeEnd;

   /**
    * Created in the constructor after loadResources so its data model already has a list to read.
    */
   public SchedulerFieldGrid grid;
   /**
    * Shared filter settings and grid column models; the constructor reads them into the controls
    * and stateChanged writes the control states back.
    */
   public Options options;
   /**
    * Column layout for whichever mode is active; handleDoubleClick edits it in place and DataModel
    * uses it for the grid.
    */
   private DefaultFieldGridColumnModel columnModel;
   /**
    * Grid model backed by the resources list; must be re-sorted and invalidated after each
    * loadResources.
    */
   private DataModel dataModel;

   /* ------ tabbed pane ---- */
   private ExtJTabbedPane tabbedPane = new ExtJTabbedPane();
   /**
    * Second tab (index 1) holding the grid and a note underneath; stateChanged relies on it being
    * at index 1.
    */
   private JPanel resultsPanel = new JPanel();
   private JPanel filterPanel = new JPanel();
   /**
    * Read-only-looking note under the grid, styled in buildLayout to match the button panel
    * background.
    */
   private ExtJTextArea spreadsheetNote = new ExtJTextArea();
   private ExtGridBagLayout filterLayout = new ExtGridBagLayout();

   /**
    * Current organization criterion, null when no filter value is set; only replaced when a typed
    * name resolves in stateChanged.
    */
   private Organization organization;
   private ExtJTitledPanel orgPanel = new ExtJTitledPanel();
   private ExtJCheckBox orgFilterCheck = new ExtJCheckBox();
   private JPanel orgFieldPanel = new JPanel();
   private ExtJTextField orgField = new ExtJTextField();
   private ExtJButton orgBrowseButton = new ExtJButton();
   private ExtJRadioButton orgMatchRadio = new ExtJRadioButton();
   private ExtJRadioButton parentOrgRadio = new ExtJRadioButton();
   private ButtonGroup orgRadioGroup = new ButtonGroup();
   private ExtGridBagLayout orgLayout = new ExtGridBagLayout();
   private BorderLayout orgBorderLayout = new BorderLayout();

   /**
    * Current job classification criterion, null when unset; like organization, the browse button
    * only changes the text field and the name is resolved on the switch to Results.
    */
   private JobClassification jobClassification;
   private ExtJTitledPanel jobClassPanel = new ExtJTitledPanel();
   private ExtJCheckBox jobClassCheck = new ExtJCheckBox();
   private JPanel jobClassFieldPanel = new JPanel();
   private ExtJTextField jobClassField = new ExtJTextField();
   private ExtJButton jobClassBrowseButton = new ExtJButton();
   private ExtJRadioButton jobClassMatchRadio = new ExtJRadioButton();
   private ExtJRadioButton jobClassOtherRadio = new ExtJRadioButton();
   private ButtonGroup jobClassRadioGroup = new ButtonGroup();
   private ExtGridBagLayout jobClassLayout = new ExtGridBagLayout();
   private BorderLayout jobClassBorderLayout = new BorderLayout();

   /**
    * Current skill criteria; never null after the constructor, so isEmpty can be used to skip the
    * skill test.
    */
   private LinkedNodeList skills;
   private ExtJTitledPanel skillsPanel = new ExtJTitledPanel();
   private JPanel skillsFieldPanel = new JPanel();
   private ExtJButton skillsBrowseButton = new ExtJButton();
   private ExtJCheckBox skillsCheck = new ExtJCheckBox();
   private ExtJRadioButton skillsAnyRadio = new ExtJRadioButton();
   private ExtJRadioButton skillsAllRadio = new ExtJRadioButton();
   private ButtonGroup skillsRadioGroup = new ButtonGroup();
   private ExtJTextField skillsField = new ExtJTextField();

   /**
    * Controls for the availability filter; their enabled state follows this checkbox via
    * updateAvailabilityControls.
    */
   private ExtJCheckBox availabilityCheck = new ExtJCheckBox();
   private ExtJTextField availabilityField = new ExtJTextField();
   private ExtJLabel withinRangeLabel = new ExtJLabel();
   private ExtJLabel toLabel = new ExtJLabel();
   private JPanel toDatePanel = new JPanel();
   private ExtJTextField toDateField = new ExtJTextField();
   private ExtJButton toDateButton = new ExtJButton();
   private JPanel fromDatePanel = new JPanel();
   private ExtJTextField fromDateField = new ExtJTextField();
   private ExtJButton fromDateButton = new ExtJButton();
   private ExtGridBagLayout skillsLayout = new ExtGridBagLayout();
   private BorderLayout skillsBorderLayout = new BorderLayout();

   /**
    * Public panels and layouts for the availability and button areas, assembled in buildLayout.
    */
   public ExtJTitledPanel availabilityPanel = new ExtJTitledPanel();
   public ExtGridBagLayout availabilityLayout = new ExtGridBagLayout();
   public ExtGridBagLayout availabilityInnerLayout = new ExtGridBagLayout();

   public JPanel dateRangePanel = new JPanel();
   public BorderLayout dateFromLayout = new BorderLayout();
   public BorderLayout dateToLayout = new BorderLayout();
   public JPanel buttonPanel = new JPanel();
   public GridLayout buttonLayout = new GridLayout();
   /**
    * OK starts disabled in buildLayout and is enabled only while exactly one grid row is selected.
    */
   public ExtJButton okButton = new ExtJButton(resourceBundle, "OK");
   public ExtJButton cancelButton = new ExtJButton(resourceBundle, "Cancel");
   public ExtJButton helpButton = new ExtJButton();
   public JPanel contentPanel = new JPanel();

   /**
    * Short date and short time style used both to display and to parse the range fields, so text
    * written by loadAvailabilityOptions parses back with the same format.
    */
   private FieldFormat dateFormat = new FieldDateData.StyleDateFormat(
      DateFormat.SHORT, DateFormat.SHORT, true);

   // resourceMode is true if we are in [Select Resource] dialog mode
   // and false if we are in [Select Cost Item] dialog mode.
   public SelectResourceDialog(
      Sandbox sandbox, Task task, Assignment assignment, boolean resourceMode)
   {
      // The main frame is the dialog's owner.
      super(Client.getMainFrame());
      setName("dlgSelectResource");

      // Keep these assignments first: the range, filter setup and loadResources below all read
      // task, sandbox and resourceMode.
      this.sandbox = sandbox;
      this.task = task;
      this.resourceMode = resourceMode;
      selectedResource = null;

      // The availability range defaults to the task's own span; the user can change it later on
      // the Filter tab.
      rangeStart = task.getStart();
      rangeEnd = task.getFinish();
      // A fresh slot list per dialog, later given to the shared percent-available field so the
      // grid column is computed over the task's span.
      workSlots = new WorkSlotList();
      // The slot used for availability runs from the task's start to its finish.
      workSlots.add2(new Slot(task.getStart(), task.getFinish()));

      organization = null;

      jobClassification = null;

      // Start with empty criteria so skills is non-null even without an assignment or in cost
      // mode.
      skills = new LinkedNodeList();

      // With no assignment every criterion stays empty, so only the task's assignment filter, the
      // type exclusions and availability can remove resources.
      if (assignment != null)
      {
         if (resourceMode)
         {
            // In resource mode the assignment is cast to LaborAssignment, in cost mode to
            // NonLaborAssignment; passing the other kind would fail the cast.
            LaborAssignment laborAssignment = (LaborAssignment)assignment;
            organization = laborAssignment.getOrganization();
            jobClassification = laborAssignment.getJobClassification2();

            // Works on a clone so later edits to the dialog's criteria do not touch the
            // assignment's own list; a null skills list becomes an empty one.
            if (laborAssignment.getSkills() != null)
               skills = (LinkedNodeList)laborAssignment.getSkills().clone();
            else
               skills = new LinkedNodeList();
         }
         else
            organization = ((NonLaborAssignment)assignment).getOrganization();
      }

      // initialize members based on option settings

      ProjectHash.refresh(sandbox);

      // These writes configure the single percent-available field held by Options, so the grid
      // column and meetsAvailability both see this task's slot list and owner.
      options = sandbox.getUserOptions().getSelectResourceOptions();
      // getPercentAvailField creates the field on first use and returns the same instance
      // afterwards.
      options.getPercentAvailField(sandbox).slotList = workSlots;

      // A negative owner id leaves the field's assignment iterator as it was.
      long ownerId = task.getOwnerInternalId();
      options.getPercentAvailField(sandbox).dataId = ownerId;

      // When the task has an owner, the field is also given the assignments to consider: every
      // assignment of the project when the project type is 1, otherwise only this task's
      // assignments.
      if (ownerId >= 0)
      {
         ExtIterator it;
         if (task.getProject().getProjectType() == 1)
         {
            // For that project type the owner must be the project itself; Verify.check enforces
            // this before the project-wide iterator is used.
            Verify.check(ownerId == task.getProjectID());
            it = task.getProject().getProjectAssignments();
         }
         else
            it = task.getAssignmentIterator();
         options.getPercentAvailField(sandbox).assignmentIterator = it;
      }

      // Each criterion follows the same order: show its value, load the persisted checkbox and
      // radio state, then enable or disable the related controls to match.
      setOrganizationText(organization);
      loadOrgOptions();
      updateOrgControls();

      setJobClassText(jobClassification);
      loadJobClassOptions();
      updateJobClassControls();

      // Shows the criteria skills as a list of full paths in the skills field.
      setSkillsText(skills.extIterator());
      loadSkillOptions();
      updateSkillControls();

      // Also fills the threshold and the from and to date fields from rangeStart and rangeEnd.
      loadAvailabilityOptions();
      updateAvailabilityControls();

      // Must run after the option loads above, because isCandidate reads the checkboxes and radio
      // buttons they set.
      loadResources();

      // The column model is chosen by mode, so resource and cost layouts are edited and saved
      // separately.
      columnModel = resourceMode ? options.resourceOptions.getColumnModel()
         : options.costOptions.getColumnModel();
      dataModel = new DataModel(sandbox, columnModel);
      // The grid gets this dialog's DataModel, whose rows come straight from the resources list.
      grid = new SchedulerFieldGrid(sandbox, null, dataModel, null, columnModel, true, true);
      grid.setGridName("gridSelectResource");
      // Row selection is configured before listeners are attached; onSelectionChanged later
      // enables OK only for a single selected row.
      grid.setRowSelection(1, false, false);
      // Lets handleDoubleClick supply the column-edit dialog for this grid.
      grid.setEditDialogProvider(this);

      // Needs the grid, which the results panel embeds.
      buildLayout();

      // Cost mode hides the job-classification and skill panels after layout; isCandidate only
      // applies those tests to LaborResource instances anyway.
      if (!resourceMode)
      {
         filterPanel.remove(jobClassPanel);
         filterPanel.remove(skillsPanel);
      }

      // Listeners are attached after the controls are loaded so the constructor's own setSelected
      // calls do not trigger handlers.
      okButton.addActionListener(this);
      cancelButton.addActionListener(this);
      helpButton.addActionListener(this);
      orgBrowseButton.addActionListener(this);
      jobClassBrowseButton.addActionListener(this);
      skillsBrowseButton.addActionListener(this);
      orgFilterCheck.addActionListener(this);
      jobClassCheck.addActionListener(this);
      skillsCheck.addActionListener(this);
      availabilityCheck.addActionListener(this);
      fromDateButton.addActionListener(this);
      toDateButton.addActionListener(this);
      // Tab changes trigger the refilter in stateChanged.
      tabbedPane.addChangeListener(this);
      grid.addSelectionListener(this);

      // Opens on the Results tab, the second tab appended in buildLayout; since the change
      // listener is registered first, any change event raised here goes through the same refilter
      // path as a user click.
      tabbedPane.setSelectedIndex(1);
      // Points help at the page for the current mode.
      applyDialogName();
      // Sorts the list built above with the saved comparator and refreshes the grid either way.
      dataModel.reSort();
      dataModel.invalidate();
   }

   /**
    * Tests whether the resource's organization lies in the subtree of the criterion; callers check
    * that organization is non-null first. Example: with criterion A/B, exact match accepts A/B and
    * A/B/C; the parent option widens to A, so A/D also passes.
    */
   private boolean matchesOrganization(Resource resource)
   {
      Organization matchOrg;
      // A top-level organization has no parent, so the parent option falls back to the
      // organization itself and behaves like an exact match.
      if (parentOrgRadio.isSelected())
      {
         // select organization's parent if no parent, select our
         // organization itself
         matchOrg = (Organization) organization.getParentCategory();
         if (matchOrg == null)
            matchOrg = organization;
      }
      else
         matchOrg = organization;
      // The resource's organization is dereferenced without a null check.
      return resource.getOrganization().isDescendantOrSelf(matchOrg);
   }

   /**
    * Same subtree rule as matchesOrganization, applied to the labor resource's job classification;
    * isCandidate only calls it when jobClassification is non-null.
    */
   private boolean matchesJobClassification(LaborResource resource)
   {
      // compute criteria
      JobClassification match;
      // Selecting the other radio widens the match to the parent classification's subtree, so
      // sibling classifications also pass.
      if (jobClassOtherRadio.isSelected())
      {
         // select the job classification's parent; if no parent, select
         // the selected job classification itself
         match = (JobClassification) jobClassification.getParentCategory();
         if (match == null)
            match = jobClassification;
      }
      else
         match = jobClassification;

      // perform match
      return resource.getJobClassification().isDescendantOrSelf(match);
   }

   // true if the resource has any of the criteria skills, or all of them
   // when the all-skills radio is selected
   private boolean matchesSkills(LaborResource resource)
   {
      // skills must be at least as specialized as task skills

      ExtIterator criteriaIterator = skills.extIterator();
      // Each criterion skill is checked against every skill the resource has; a resource skill
      // matches when it equals the criterion or lies below it in the skill tree.
      criteriaIterator.reset();
      // Example with criteria X and Y and a resource holding only X/Z: in any mode X/Z matches X
      // and the method returns true at once; in all mode X matches but Y finds nothing, so the
      // method returns false.
      while (criteriaIterator.hasNext())
      {
         Skill criteria = (Skill)criteriaIterator.next();
         boolean foundMatch = false;

         // The resource's skills list is iterated without a null check.
         ExtIterator resourceSkillsIterator = resource.getSkills().extIterator();
         resourceSkillsIterator.reset();
         while (resourceSkillsIterator.hasNext())
         {
            Skill resourceSkill = (Skill)resourceSkillsIterator.next();
            // Direction matters: a more specific resource skill satisfies a broader criterion, but
            // a broad resource skill does not satisfy a specific criterion.
            if (resourceSkill.isDescendantOrSelf(criteria))
            {
               // In any mode the first match decides the result, so the remaining criteria are not
               // examined.
               if (skillsAnyRadio.isSelected())
                  return true;
               // Only in all mode does the loop continue, moving on to the next criterion.
               foundMatch = true;
               break;
            }
         }

         // no matches found for this criteria skill. if skills match all is
         // selected then we've definitely rejected the resource at this point
         if (!foundMatch && skillsAllRadio.isSelected())
            return false;
      }

      // skills match all: every criteria skill matched.
      // skills match any: nothing matched, so the resource is rejected.
      return skillsAllRadio.isSelected();
   }

   /**
    * Asks the shared percent-available field for this resource's value over the dialog's date
    * range and compares it with the threshold; with the default threshold of 1.0, a value of 0.5
    * fails and 1.0 passes.
    */
   private boolean meetsAvailability(Resource resource)
   {
      // The same field instance that drives the grid column, so it carries the slot list, owner id
      // and assignment iterator set in the constructor.
      WorkSlotsPercentAvailField field = options.getPercentAvailField(sandbox);

      try
      {
         // The slot passed here comes from rangeStart and rangeEnd, which the user can change,
         // rather than from the task span held in workSlots.
         Object data = field.getDataChecked(sandbox, (FieldDataProvider)resource, new Slot(rangeStart, rangeEnd));
         // The comparison is inclusive: a value exactly equal to the threshold passes.
         return ((FieldDoubleData)data).getDoubleValue() >= options.availabilityThreshold;
      }
      catch (FieldGetDataException e)
      {
         // A resource whose value cannot be computed is treated as not available and drops out.
         return false;
      }
   }

   /**
    * Applies the cheap, per-resource filters in order: task assignment filter, organization, then
    * for labor resources the type, job classification and skills, and for cost items the type; the
    * first failing test rejects. Availability is left to loadResources.
    */
   public boolean isCandidate(Resource resource)
   {
      // must meet "can use" criteria
      if (!task.getAssignmentFilter().accepts(resource))
         return false;

      // filter by user-selectable criteria

      // organization check

      if (orgFilterCheck.isSelected() && organization != null &&
         !matchesOrganization(resource))
      {
         return false; // organization not a match
      }

      // The job-class and skill tests only apply to labor resources, whatever the dialog mode.
      if (resource instanceof LaborResource)
      {
         // Each optional test is skipped when its checkbox is off or its criterion is empty or
         // null, so an unchecked or empty filter accepts everyone.
         LaborResource laborResource = (LaborResource)resource;

         // resources of type 2 are never candidates

         if (laborResource.getType() == 2)
            return false;

         // job classification check

         if (jobClassCheck.isSelected() && jobClassification != null &&
            !matchesJobClassification(laborResource))
         {
            return false; // job classification not a match
         }

         // skills match check

         if (skillsCheck.isSelected() && !skills.isEmpty() &&
            !matchesSkills(laborResource))
         {
            return false; // skills not matching
         }
      }
      // cost items of type 2 are filtered out as well
      else if (resource instanceof Cost &&
               ((Cost)resource).getType() == 2)
         return false;

      // availability check deferred to loadResources() pending mass
      // profiles load of all resources

      return true; // resource passed through filter successfully
   }

   /**
    * Rebuilds the candidate list from the full list for the current mode, then optionally removes
    * those below the availability threshold; callers must re-sort and invalidate the DataModel
    * afterwards.
    */
   private void loadResources()
   {
      // get unfiltered list of resources

      int numResources;
      ExtIterator iterator;
      // Resource mode draws from the sandbox's resource list, cost mode from its cost resources;
      // the size is only used to presize the new list.
      if (resourceMode)
      {
         numResources = sandbox.getResourceList().size();
         iterator = sandbox.getResourceList().iterator();
      }
      else
      {
         numResources = sandbox.getCostResources().size();
         iterator = new CollectionExtIterator(sandbox.getCostResources());
      }

      // filter resources - profiles for availability check deferred

      resources = new ArrayList(numResources);

      Resource resource;
      // The iterator is reset before use because ExtIterator instances are traversed from their
      // current position.
      for (iterator.reset() ; iterator.hasNext(); )
      {
         resource = (Resource)iterator.next();
         // Only candidates that pass the cheap tests are kept, so the profile load below covers
         // just those.
         if (isCandidate(resource))
            resources.add(resource);
      }

      // perform mass profile load if necessary for availability filter

      if (availabilityCheck.isSelected() && rangeEnd > rangeStart)
      {
         // Wraps the surviving candidates so profiles can be fetched in one batch before any
         // per-resource availability lookup.
         CollectionExtIterator filter = new CollectionExtIterator(resources);
         // Built from the same wrapper and criteria but not consumed in this method.
         CriteriaExtIterator requirePlanner = new CriteriaExtIterator(
            filter, new ProjectHash.PlannerLoadedCriteria(sandbox));

         // Fetching all profiles at once here keeps meetsAvailability from loading them one
         // resource at a time in the loop below.
         ProjectHash.ResourceProfileObject.massGetProfiles(
            sandbox, filter);

         // remove Resources not meeting availability threshold

         Iterator it;
         // Removal goes through the iterator so the list can shrink while it is being walked.
         for (it = resources.iterator(); it.hasNext(); )
         {
            resource = (Resource)it.next();
            // Each remaining resource is compared with the threshold over rangeStart to rangeEnd.
            if (!meetsAvailability(resource))
               it.remove();
         }
      }
   }

   /**
    * Enables the organization field, browse button and both radios only while the organization
    * checkbox is checked; the job-class, skill and availability versions below follow the same
    * pattern for their controls.
    */
   private void updateOrgControls()
   {
      boolean isChecked = orgFilterCheck.isSelected();
      orgField.setEnabled(isChecked);
      orgBrowseButton.setEnabled(isChecked);
      orgMatchRadio.setEnabled(isChecked);
      parentOrgRadio.setEnabled(isChecked);
   }

   private void updateJobClassControls()
   {
      boolean isChecked = jobClassCheck.isSelected();
      jobClassField.setEnabled(isChecked);
      jobClassBrowseButton.setEnabled(isChecked);
      jobClassMatchRadio.setEnabled(isChecked);
      jobClassOtherRadio.setEnabled(isChecked);
   }

   private void updateSkillControls()
   {
      boolean isChecked = skillsCheck.isSelected();
      skillsField.setEnabled(isChecked);
      skillsBrowseButton.setEnabled(isChecked);
      skillsAnyRadio.setEnabled(isChecked);
      skillsAllRadio.setEnabled(isChecked);
   }

   private void updateAvailabilityControls()
   {
      boolean isChecked = availabilityCheck.isSelected();
      availabilityField.setEnabled(isChecked);
      withinRangeLabel.setEnabled(isChecked);
      toLabel.setEnabled(isChecked);
      fromDateField.setEnabled(isChecked);
      fromDateButton.setEnabled(isChecked);
      toDateField.setEnabled(isChecked);
      toDateButton.setEnabled(isChecked);
   }

   /**
    * Shows the full path of the organization, or clears the field for null; stateChanged later
    * looks the text back up by name.
    */
   private void setOrganizationText(Organization organization)
   {
      if (organization != null)
         orgField.setText(organization.getFullPath());
      else
         orgField.setText("");
   }

   /**
    * The two radios are set to complementary values of one flag, so exactly one of them is
    * selected.
    */
   private void loadOrgOptions()
   {
      orgFilterCheck.setSelected(options.orgFilterEnabled);
      orgMatchRadio.setSelected(options.orgMatchExact);
      parentOrgRadio.setSelected(!options.orgMatchExact);
   }

   /**
    * Shows the job classification's full path, or clears the field for null.
    */
   private void setJobClassText(JobClassification jobClassification)
   {
      if (jobClassification != null)
         jobClassField.setText(jobClassification.getFullPath());
      else
         jobClassField.setText("");
   }

   /**
    * Exact match selects the first radio and otherwise the other, again from a single flag.
    */
   private void loadJobClassOptions()
   {
      jobClassCheck.setSelected(options.jobClassFilterEnabled);
      jobClassMatchRadio.setSelected(options.jobClassMatchExact);
      jobClassOtherRadio.setSelected(!options.jobClassMatchExact);
   }

   /**
    * Builds a list-of-strings field value from each skill's full path and shows its text form;
    * stateChanged parses the same form back, so display and parsing must stay in step.
    */
   private void setSkillsText(ExtIterator nodes)
   {
      // The empty string element passed here is the list's element template; only the entries
      // added below appear in the output.
      FieldListData listData = new FieldListData(sandbox,
                                                 new FieldStringData(sandbox));
      // The iterator is reset first so a partly consumed iterator, such as one returned by the
      // browse dialog, is listed from its start.
      nodes.reset();
      while (nodes.hasNext())
      {
         Skill skillNode = (Skill)nodes.next();
         FieldStringData stringData = new FieldStringData(sandbox, skillNode.getFullPath());
         listData.add(stringData);
      }

      // An empty iterator gives the empty list's text form.
      skillsField.setText(listData.toString());
   }

   /**
    * The any radio is the inverse of the match-all flag, so one of the two is always selected.
    */
   private void loadSkillOptions()
   {
      skillsCheck.setSelected(options.skillsFilterEnabled);
      skillsAnyRadio.setSelected(!options.skillsMatchAll);
      skillsAllRadio.setSelected(options.skillsMatchAll);
   }

   /**
    * Also rewrites the from and to fields from rangeStart and rangeEnd, which is how stateChanged
    * normalizes what the user typed.
    */
   private void loadAvailabilityOptions()
   {
      // load availability settings and the date range into the controls

      availabilityCheck.setSelected(options.availabilityFilterEnabled);

      // The threshold is shown with the double field's default format, the same format
      // stateChanged parses with.
      FieldDoubleData data = new FieldDoubleData(sandbox, options.availabilityThreshold);
      availabilityField.setText(data.format2(data.getDefaultFormat()));

      // One date value object is reused: formatted for the start, then moved to rangeEnd and
      // formatted again.
      FieldDateData dateData = new FieldDateData(sandbox, rangeStart);
      fromDateField.setText(dateData.format2(dateFormat));
      dateData.setDateMillis(rangeEnd);
      toDateField.setText(dateData.format2(dateFormat));
   }

   public void addNotify()
   {
      super.addNotify();
   }

   public void removeNotify()
   {
      super.removeNotify();
   }

   /**
    * Binds field resources, wires the component tree and sets titles and texts from the resource
    * bundle; the Filter tab is appended before Results, which fixes Results at index 1.
    */
   public void buildLayout()
   {
      fromDateField.bindResource(resourceBundle, "tfFromDate");
      toDateField.bindResource(resourceBundle, "tfToDate");
      orgField.bindResource(resourceBundle, "tfOrg");
      jobClassField.bindResource(resourceBundle, "tfJobClass");
      skillsField.bindResource(resourceBundle, "tfSkills");
      availabilityField.bindResource(resourceBundle, "tfAvailability");

      // The content pane holds one padded panel; the tabbed pane sits in its first grid row and
      // the buttons in the second.
      getContentPane().setLayout(new BorderLayout());

      getContentPane().add(contentPanel, BorderLayout.CENTER);

      contentPanel.setBorder(new EmptyBorder(6, 6, 6, 6));
      // The title depends on the mode.
      setTitleFromBundle(resourceBundle, resourceMode ? "Select_Resource"
                         : "Select_Cost_Item");
      contentPanel.setLayout(new ExtGridBagLayout());
      orgFieldPanel.setLayout(orgBorderLayout);
      orgBrowseButton.setMargin(new Insets(0, 0, 0, 0));
      orgBrowseButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
      jobClassFieldPanel.setLayout(jobClassBorderLayout);
      jobClassBrowseButton.setMargin(new Insets(0, 0, 0, 0));
      jobClassBrowseButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
      fromDateButton.setMargin(new Insets(0, 0, 0, 0));
      toDateButton.setMargin(new Insets(0, 0, 0, 0));
      fromDateButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
      toDateButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
      skillsFieldPanel.setLayout(skillsBorderLayout);
      availabilityCheck.setTextFromBundle(resourceBundle,
                                          "Filter_on_availability");
      availabilityPanel.setLayout(availabilityLayout);
      availabilityPanel.setTitleFromBundle(resourceBundle, "Availability");
      withinRangeLabel.setBundleText(resourceBundle, "within_date_range_");
      withinRangeLabel.setLabelFor(fromDateField);
      dateRangePanel.setLayout(availabilityInnerLayout);
      toLabel.setBundleText(resourceBundle, "to");
      toLabel.setLabelFor(toDateField);
      fromDatePanel.setLayout(dateFromLayout);
      toDatePanel.setLayout(dateToLayout);
      buttonPanel.setLayout(buttonLayout);
      okButton.setName("bOK");
      // OK stays disabled until onSelectionChanged sees exactly one selected row, and it is the
      // default button for the Enter key.
      okButton.setEnabled(false);
      getRootPane().setDefaultButton(okButton);
      buttonLayout.setHgap(12);
      helpButton.setBundleText(resourceBundle, "Help");

      // Each pair of radios shares a ButtonGroup, so selecting one clears the other.
      skillsRadioGroup.add(skillsAnyRadio);
      skillsRadioGroup.add(skillsAllRadio);
      skillsAnyRadio.bindBundle(resourceBundle,
                                "Resources_must_have_at_least");
      skillsAllRadio.bindBundle(resourceBundle,
                                "Resources_must_have_all_skills");

      orgFilterCheck.setTextFromBundle(resourceBundle, "OrgFilterBtn");
      orgRadioGroup.add(orgMatchRadio);
      orgRadioGroup.add(parentOrgRadio);
      orgMatchRadio.bindBundle(resourceBundle, "ResMatchOrg");
      parentOrgRadio.bindBundle(resourceBundle, "ResMatchParentOrg");
      orgFieldPanel.add(orgField, BorderLayout.CENTER);
      orgFieldPanel.add(orgBrowseButton, BorderLayout.EAST);
      orgPanel.setTitleFromBundle(resourceBundle, "OrgBox");
      orgPanel.setLayout(orgLayout);
      jobClassCheck.setTextFromBundle(resourceBundle,
                                      "Filter_by_job_classification");
      jobClassRadioGroup.add(jobClassMatchRadio);
      jobClassRadioGroup.add(jobClassOtherRadio);
      jobClassMatchRadio.bindBundle(resourceBundle,
                                    "Resources_must_match_the_classification");
      jobClassOtherRadio.bindBundle(resourceBundle,
                                    "Resources_must_match_the_classification1");
      jobClassFieldPanel.add(jobClassField, BorderLayout.CENTER);
      jobClassFieldPanel.add(jobClassBrowseButton, BorderLayout.EAST);
      jobClassPanel.setTitleFromBundle(resourceBundle, "Job_Classification");
      jobClassPanel.setLayout(jobClassLayout);
      skillsBrowseButton.setMargin(new Insets(0, 0, 0, 0));
      skillsBrowseButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
      skillsFieldPanel.add(skillsField, BorderLayout.CENTER);
      skillsFieldPanel.add(skillsBrowseButton, BorderLayout.EAST);
      fromDatePanel.add(fromDateField, BorderLayout.CENTER);
      fromDatePanel.add(fromDateButton, BorderLayout.EAST);
      toDatePanel.add(toDateField, BorderLayout.CENTER);
      toDatePanel.add(toDateButton, BorderLayout.EAST);
      resultsPanel.setLayout(new BorderLayout());
      spreadsheetNote.setWrapStyleWord(true);
      spreadsheetNote.setLineWrap(true);
      spreadsheetNote.setBorder(BorderFactory.createEtchedBorder());
      spreadsheetNote.setBundleText(resourceBundle,
                                    resourceMode ? "In_the_spreadsheet_above_" : "In_the_spreadsheet_above_1");
      // The note copies the button panel's background into a new Color built from its RGB value.
      Color buttonBack = buttonPanel.getBackground();
      Color noteBack = new Color(buttonBack.getRGB());
      spreadsheetNote.setBackground(noteBack);
      spreadsheetNote.setFont(this.getFont());
      filterPanel.setLayout(filterLayout);
      skillsPanel.setLayout(skillsLayout);
      skillsPanel.setTitleFromBundle(resourceBundle, "Skills");
      skillsCheck.setTextFromBundle(resourceBundle, "Filter_by_skills");
      // The grid fills the results tab with the explanatory note below it.
      resultsPanel.add(grid, BorderLayout.CENTER);
      resultsPanel.add(spreadsheetNote, BorderLayout.SOUTH);
      contentPanel.add(buttonPanel,
                       new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.EAST,
                                              GridBagConstraints.NONE,
                                              new Insets(6, 6, 6, 6), 0, 0));
      buttonPanel.add(okButton, null);
      buttonPanel.add(cancelButton, null);
      buttonPanel.add(helpButton, null);
      // Appended first, so the Filter tab is index 0.
      tabbedPane.appendBundleTab(resourceBundle, "Filter", filterPanel);
      filterPanel.add(orgPanel,
                      new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                                             GridBagConstraints.NORTHWEST,
                                             GridBagConstraints.HORIZONTAL,
                                             new Insets(6, 6, 6, 6), 0, 0));
      orgPanel.add(orgFilterCheck,
                   new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                          GridBagConstraints.WEST,
                                          GridBagConstraints.NONE,
                                          new Insets(0, 6, 0, 0), 0, 0));
      orgPanel.add(orgMatchRadio,
                   new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
                                          GridBagConstraints.NORTHWEST,
                                          GridBagConstraints.HORIZONTAL,
                                          new Insets(0, 18, 0, 6), 0, 0));
      orgPanel.add(parentOrgRadio,
                   new GridBagConstraints(0, 2, 2, 1, 0.0, 1.0,
                                          GridBagConstraints.NORTHWEST,
                                          GridBagConstraints.HORIZONTAL,
                                          new Insets(0, 18, 0, 6), 0, 0));
      orgPanel.add(orgFieldPanel,
                   new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                                          GridBagConstraints.WEST,
                                          GridBagConstraints.HORIZONTAL,
                                          new Insets(0, 0, 0, 6), 0, 0));
      filterPanel.add(jobClassPanel,
                      new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                                             GridBagConstraints.NORTHWEST,
                                             GridBagConstraints.HORIZONTAL,
                                             new Insets(6, 6, 6, 6), 0, 0));
      jobClassPanel.add(jobClassCheck,
                        new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 6, 0, 0), 0, 0));
      jobClassPanel.add(jobClassMatchRadio,
                        new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
                                               GridBagConstraints.NORTHWEST,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 18, 0, 6), 0, 0));
      jobClassPanel.add(jobClassOtherRadio,
                        new GridBagConstraints(0, 2, 2, 1, 0.0, 1.0,
                                               GridBagConstraints.NORTHWEST,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 18, 0, 6), 0, 0));
      jobClassPanel.add(jobClassFieldPanel,
                        new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 6), 0, 0));
      filterPanel.add(skillsPanel,
                      new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
                                             GridBagConstraints.NORTHWEST,
                                             GridBagConstraints.HORIZONTAL,
                                             new Insets(6, 6, 6, 6), 0, 0));
      skillsPanel.add(skillsCheck,
                      new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.WEST,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 6, 0, 0), 0, 0));
      // In the skills panel the all radio is placed above the any radio.
      skillsPanel.add(skillsAllRadio,
                      new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
                                             GridBagConstraints.NORTHWEST,
                                             GridBagConstraints.HORIZONTAL,
                                             new Insets(0, 18, 0, 6), 0, 0));
      skillsPanel.add(skillsAnyRadio,
                      new GridBagConstraints(0, 2, 2, 1, 0.0, 1.0,
                                             GridBagConstraints.NORTHWEST,
                                             GridBagConstraints.HORIZONTAL,
                                             new Insets(0, 18, 0, 6), 0, 0));
      skillsPanel.add(skillsFieldPanel,
                      new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                                             GridBagConstraints.WEST,
                                             GridBagConstraints.HORIZONTAL,
                                             new Insets(0, 0, 0, 6), 0, 0));
      filterPanel.add(availabilityPanel,
                      new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0,
                                             GridBagConstraints.NORTHWEST,
                                             GridBagConstraints.HORIZONTAL,
                                             new Insets(6, 6, 6, 6), 0, 0));
      availabilityPanel.add(availabilityCheck,
                            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 6, 0, 0), 0,
                                                   0));
      availabilityPanel.add(withinRangeLabel,
                            new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0,
                                                   GridBagConstraints.NORTHWEST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 18, 0, 6), 0,
                                                   0));
      availabilityPanel.add(dateRangePanel,
                            new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.BOTH,
                                                   new Insets(0, 18, 6, 6), 0,
                                                   0));
      dateRangePanel.add(fromDatePanel,
                         new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                                GridBagConstraints.NORTHWEST,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));
      dateRangePanel.add(toDatePanel,
                         new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0,
                                                GridBagConstraints.NORTHWEST,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));
      dateRangePanel.add(toLabel,
                         new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0,
                                                GridBagConstraints.NORTH,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 5, 0, 5), 0, 0));
      availabilityPanel.add(availabilityField,
                            new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(0, 0, 0, 6), 0,
                                                   0));
      // Appended second, so the Results tab is index 1, which stateChanged and the constructor
      // rely on.
      tabbedPane.appendBundleTab(resourceBundle, "Results", resultsPanel);
      contentPanel.add(tabbedPane,
                       new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                              GridBagConstraints.NORTHWEST,
                                              GridBagConstraints.BOTH,
                                              new Insets(6, 6, 6, 6), 0, 0));

      // The dialog is packed and then given a fixed size.
      pack();
      setSize(new Dimension(471, 588));
   }

   // refilter the resources when the results tab is selected
   public void stateChanged(ChangeEvent e)
   {
      // Only the tab pane's events are handled; the refilter runs when the Results tab becomes
      // selected, and the help page is reset on any tab change.
      if (e.getSource() == tabbedPane)
      {
         // Index 1 is the Results tab as appended in buildLayout; switching to Filter does nothing
         // beyond resetting the help page.
         if (tabbedPane.getSelectedIndex() == 1) // results tab
         {
            // refresh backing resources list in accordance with user
            // change. be sure field data is valid.

            CursorMgr.pushWaitCursor(this);

            // Control states are written into options on each switch to Results, so they are what
            // the next dialog loads.
            options.orgFilterEnabled = orgFilterCheck.isSelected();
            options.orgMatchExact = orgMatchRadio.isSelected();
            options.jobClassFilterEnabled = jobClassCheck.isSelected();
            options.jobClassMatchExact = jobClassMatchRadio.isSelected();
            options.skillsFilterEnabled = skillsCheck.isSelected();
            options.skillsMatchAll = skillsAllRadio.isSelected();
            options.availabilityFilterEnabled = availabilityCheck.isSelected();

            String _temp;

            // A blank organization field, or an unchecked filter, leaves the current organization
            // unchanged rather than clearing it.
            _temp = orgField.getText().trim();
            if (orgFilterCheck.isSelected() && _temp.length() > 0)
            {
               // Looks up the typed text by name; on success the criterion is replaced.
               Organization org = sandbox.getOrganizationByName(_temp);
               if (org != null)
                  organization = org;
               else
               {
                  Object[] args = new Object[] {_temp};
                  MessageDialog.showNotice(
                     resourceBundle, "The_value_0_is_not_a_valid", args);
               }

               // After an unknown name the field shows the previous organization, which is kept
               // as the filter.
               setOrganizationText(organization);
            }

            // The job classification field is resolved exactly like the organization field above.
            _temp = jobClassField.getText().trim();
            if (jobClassCheck.isSelected() && _temp.length() > 0)
            {
               JobClassification jobClass =
                  sandbox.getJobClassificationByName(_temp);
               if (jobClass != null)
                  jobClassification = jobClass;
               else
               {
                  Object[] args = new Object[] {_temp};
                  MessageDialog.showNotice(
                     resourceBundle, "The_value_0_is_not_a_valid", args);
               }

               // After an unknown name the field shows the previous classification, which is kept
               // as the filter.
               setJobClassText(jobClassification);
            }

            // The skills text is parsed as a list of names, each resolved to a skill node.
            _temp = skillsField.getText().trim();
            if (skillsCheck.isSelected() && _temp.length() > 0)
            {
               FieldListData listData =
                  new FieldListData(sandbox, new FieldStringData(sandbox));
               // A positive result from parse2 means entries were parsed; otherwise the criteria
               // are cleared, which makes isCandidate skip the skill test.
               if (listData.parse2(_temp, null) > 0)
               {
                  // The new list is built aside and assigned only after every name has resolved.
                  LinkedNodeList nodes = new LinkedNodeList();
                  ExtIterator listIterator = listData.elements();
                  listIterator.reset();
                  while (listIterator.hasNext())
                  {
                     FieldStringData stringData = (FieldStringData)
                        listIterator.next();
                     String skillName = stringData.toString();
                     Skill skillNode = sandbox.getSkillByName(skillName);
                     if (skillNode != null)
                        nodes.add(skillNode);
                     else
                     {
                        Object[] args = new Object[] {skillName};
                        MessageDialog.showNotice(
                           resourceBundle, "The_value_0_is_not_a_valid1", args);
                        // One unknown skill name keeps the previous skill criteria: the notice
                        // is shown and the rest of the entered list is ignored.
                        nodes = null;
                        break;
                     }
                  }

                  // nodes is null only when a name failed to resolve, in which case the previous
                  // skills remain in force.
                  if (nodes != null)
                     skills = nodes;
               }
               else
                  skills.clear();

               // Rewrites the field from the skills actually in force, so an unresolved entry
               // disappears from the text.
               setSkillsText(skills.extIterator());
            }

            // Threshold and dates are only read while the availability filter is checked;
            // otherwise earlier values remain for later use.
            if (availabilityCheck.isSelected())
            {
               // get availability percentage

               FieldDoubleData doubleData = new FieldDoubleData(sandbox);
               // An unparsable threshold shows a notice and keeps the previous
               // options.availabilityThreshold.
               if (doubleData.parse2(availabilityField.getText(), doubleData
                                     .getDefaultFormat()) > 0)
               {
                  options.availabilityThreshold = doubleData.getDoubleValue();
               }
               else
               {
                  Object[] args = new Object[]
                     {availabilityField.getText()};
                  MessageDialog.showNotice(
                     resourceBundle, "The_value_0_is_not_a_valid2", args);
               }

               // get availability dates

               FieldDateData dateData = new FieldDateData(sandbox);
               // The same date value object parses both fields; each successful parse replaces
               // only its own bound.
               if (dateData.parse2(fromDateField.getText(), dateFormat) > 0)
               {
                  rangeStart = dateData.getLongValue();
               }
               else
               {
                  Object[] args = new Object[] {fromDateField.getText()};
                  MessageDialog.showNotice(
                     resourceBundle, "The_value_0_is_not_a_valid3", args);
               }

               // A to date parsed to a midnight value is moved to that day's end, so the range
               // covers the whole final day.
               if (dateData.parse2(toDateField.getText(), dateFormat) > 0)
               {
                  // The end of the parsed day becomes the end of the range.
                  rangeEnd = dateData.getEndOfDay((WorkSchedule) null);
               }
               else
               {
                  Object[] args = new Object[] {toDateField.getText()};
                  MessageDialog.showNotice(
                     resourceBundle, "The_value_0_is_not_a_valid3", args);
               }

               // if the user specified invalid date(s) then rangeStart
               // or rangeEnd keep their previous values

               loadAvailabilityOptions(); // refresh date strings

            } // if (availabilityCheck.isSelected())

            // Refilters with the new criteria; the re-sort and invalidate are needed because
            // DataModel reads the rebuilt list directly.
            loadResources();
            dataModel.reSort();
            dataModel.invalidate();

            // Pairs with the push above to restore the cursor once the refilter completes.
            CursorMgr.popCursor(this);

         } // results tab

         // Runs on any tab change to reset the help page for the mode.
         applyDialogName();

      } // if (e.getSource() == tabbedPane)
   }

   /**
    * Grid double-click handler: offers every field of type 8203 for the current mode, plus the
    * percent-available field, in a column editor over the live column model; returns true only
    * when the user confirms.
    */
   public boolean handleDoubleClick(MouseEvent evt)
   {
      // Resource mode draws fields from the resource field set, cost mode from the cost field set.
      ExtIterator it;
      if (resourceMode)
         it = sandbox.getResourceFields().getFieldsOfType(8203);
      else
         it = sandbox.getCostFields().getFieldsOfType(8203);

      // A minimal field list provider with id 0 and nothing to initialize; it only carries the
      // offered fields into the edit dialog.
      DefaultFieldListProvider provider =
         new com.selsaza.psnext.fieldengine.DefaultFieldListProvider()
      {
         public int getFieldDataProviderId()
         {
            return 0;
         }

         public void initialize(Sandbox sandbox)
         {
         }
      };

      // The field iterator is reset before use, as with every ExtIterator here.
      for (it.reset() ; it.hasNext(); )
         provider.addField((Field)it.next());

      // The percent-available field is added separately so it can be chosen as a column in both
      // modes.
      provider.addField(options.getPercentAvailField(sandbox));

      // let user edit the fields displayed in dialog

      FieldGridColumnModelEditDialog gridEditDialog =
         new FieldGridColumnModelEditDialog(sandbox, columnModel, provider);

      // The editor changes columnModel directly, which is the same model the grid and DataModel
      // use.
      gridEditDialog.show();

      // On confirm the grid lines and selected index are copied from the edited model onto the
      // grid; on cancel nothing is applied.
      if (gridEditDialog.isConfirmed())
      {
         grid.setShowHorizontalGridLines(columnModel.isShowHorizontalGridLines());
         grid.setShowVerticalGridLines(columnModel.isShowVerticalGridLines());
         grid.setSelectedIndex(columnModel.getSelectedIndex());
         return true;
      }
      else
         return false;
   }

   /**
    * Dispatches each event by its source: checkboxes re-sync their controls, browse and calendar
    * buttons only update text fields, OK records the selection and closes, Cancel closes, Help
    * opens help.
    */
   public void actionPerformed(ActionEvent evt)
   {
      // The checkboxes only change which controls are enabled; the filter itself is applied on the
      // next switch to Results.
      if (evt.getSource() == orgFilterCheck)
      {
         updateOrgControls();
      }
      else if (evt.getSource() == jobClassCheck)
      {
         updateJobClassControls();
      }
      else if (evt.getSource() == skillsCheck)
      {
         updateSkillControls();
      }
      else if (evt.getSource() == availabilityCheck)
      {
         updateAvailabilityControls();
      }
      else if (evt.getSource() == orgBrowseButton)
      {
         // Preselects the current organization in the tree browser when one is set.
         LinkedNodeList selections = new LinkedNodeList();
         if (organization != null)
            selections.add(organization);

         // The title comes from the same bundle key as the organization panel's title.
         CategoryTreeBrowseDialog browseDialog = new CategoryTreeBrowseDialog(false,
                                                                              false, sandbox.getOrganizationTree(), selections, resourceBundle
                                                                              .getString("OrgBox"), 0);
         browseDialog.setDialogName("dlgOrganization");
         browseDialog.show();
         // Only the text field is updated; the organization member changes when stateChanged
         // resolves that text by name.
         if (!browseDialog.isCancelled())
         {
            // Takes the browser's current selection as the single chosen organization.
            setOrganizationText((Organization)browseDialog.selectionIterator().current());
         }
      }
      else if (evt.getSource() == jobClassBrowseButton)
      {
         // Same flow for job classifications: preselect the current one, browse, and on confirm
         // only update the text field.
         LinkedNodeList selections = new LinkedNodeList();
         if (jobClassification != null)
            selections.add(jobClassification);

         CategoryTreeBrowseDialog browseDialog = new CategoryTreeBrowseDialog(false,
                                                                              false, sandbox.getJobClassificationTree(),
                                                                              selections, resourceBundle
                                                                              .getString("Job_Classification"),
                                                                              1);
         browseDialog.setDialogName("dlgJobClassification");
         browseDialog.show();
         if (!browseDialog.isCancelled())
         {
            setJobClassText((JobClassification)browseDialog
               .selectionIterator().current());
         }
      }
      else if (evt.getSource() == skillsBrowseButton)
      {
         // The browser receives a clone so its changes cannot reach the skills criteria unless the
         // user confirms and the text is resolved later.
         LinkedNodeList selections = (LinkedNodeList)skills.clone();

         CategoryTreeBrowseDialog browseDialog = new CategoryTreeBrowseDialog(true,
                                                                              true, sandbox.getSkillTree(), selections, resourceBundle
                                                                              .getString("Skills"), 2);
         browseDialog.setDialogName("dlgSkills");
         browseDialog.show();
         // All skills the browser returns are written to the field, which stateChanged parses
         // back.
         if (!browseDialog.isCancelled())
            setSkillsText(browseDialog.selectionIterator());
      }
      else if (evt.getSource() == fromDateButton)
      {
         // Opens a calendar seeded from the field's current text; a null formatted date means
         // nothing was picked and the field is left as typed.
         CalendarDialog calDialog =
            CalendarDialog.showFromText(this, sandbox,
                                        sandbox.getDefaultWorkSchedule(), fromDateField.getText());
         calDialog.show();
         if (calDialog.getFormattedDate() != null)
            fromDateField.setText(calDialog.getFormattedDate());
      }
      else if (evt.getSource() == toDateButton)
      {
         CalendarDialog calDialog =
            CalendarDialog.showFromText(this, sandbox,
                                        sandbox.getDefaultWorkSchedule(), toDateField.getText());
         calDialog.show();
         if (calDialog.getFormattedDate() != null)
            toDateField.setText(calDialog.getFormattedDate());
      }
      else if (evt.getSource() == okButton)
      {
         // Maps the selected grid rows back to their resources; the first one becomes the result,
         // which with OK enabled only for one row is the single selection.
         ExtIterator selectedRows = dataModel.getProviders(
            grid.getSelectedRows(true), true);
         selectedRows.reset();
         if (selectedRows.hasNext())
            selectedResource = (Resource)selectedRows.next();
         else
            selectedResource = null;

         // The dialog is disposed in either case; callers read getSelectedResource afterwards.
         dispose();
      }
      else if (evt.getSource() == cancelButton)
         dispose();
      else if (evt.getSource() == helpButton)
      {
         setHelpPage("dlgSelectResource");
         showHelp();
      }
   }

   /**
    * Chooses the help page by mode; called after construction and on every tab change.
    */
   public void applyDialogName()
   {
      if (resourceMode)
         setHelpPage("dlgSelectResource");
      else
         setHelpPage("dlgSelectCostItem");
   }

   /**
    * Recomputes OK's enabled state on every grid selection change.
    */
   public void onSelectionChanged(GridSelectionEvent evt)
   {
      int[] rows = grid.getSelectedRowIndices(true);
      // Zero or several selected rows disable OK; exactly one enables it.
      okButton.setEnabled(rows.length == 1);
   }

   // returns the resource chosen with OK, or null
   public Resource getSelectedResource()
   {
      return selectedResource;
   }

   /**
    * Grid model whose rows are the outer dialog's resources list; it sorts that list in place and
    * records the chosen sort in the mode's grid options.
    */
   class DataModel
      extends IndexerFieldGridDataModel
   {
      public DataModel(Sandbox sandbox, FieldGridColumnModel columnModel)
      {
         super(sandbox, columnModel);
      }

      // return an iterator into the backing store
      public ExtIterator getRowIterator()
      {
         // Both iterators wrap the current resources list, so after loadResources replaces it the
         // model reads the new list once invalidated.
         return new CollectionExtIterator(resources);
      }

      public ExtIterator getBackingIterator()
      {
         return new CollectionExtIterator(resources);
      }

      public int getNumRows()
      {
         return Math.max(0, super.getNumRows() - 1);
      }

      /**
       * The grid is read-only; no cell can be edited.
       */
      public boolean isCellEditable(int row, int column)
      {
         return false;
      }

      /**
       * Gives the percent-available column a mode-specific help topic and defers to the base model
       * for every other column.
       */
      public HelpInfo getColumnHeaderHelpInfo(int column)
      {
         // Reads the field of the given column using row 0.
         Object field = getField(0, column, null);
         // Compared by identity with the shared field held by options.
         if (field == options.getPercentAvailField(sandbox))
            return resourceMode ? new HelpInfo("fldResource.PercentAvailable")
               : new HelpInfo("fldCostItem.PercentAvailable");
         return super.getColumnHeaderHelpInfo(column);
      }

      /**
       * Rebuilds the comparator from the saved sort field and flag of the mode's grid options;
       * sortResources stores the ascending direction in that flag.
       */
      public FieldGridComparator getComparator()
      {
         SortableDialogGridOptions options = resourceMode ? SelectResourceDialog.this.options.resourceOptions
            : SelectResourceDialog.this.options.costOptions;
         return new DefaultFieldGridComparator(
            getSandbox(), options.getField(), options.isEnabled());
      }

      /**
       * Sorts the shared list in place and saves the field and direction, so getComparator
       * restores the same order next time.
       */
      private void sortResources(FieldGridComparator comparator)
      {
         // Sorting changes the order of the shared list that backs the rows.
         Collections.sort(resources, comparator);

         // record sort parameters in our options object

         SortableDialogGridOptions options = resourceMode ?
            SelectResourceDialog.this.options.resourceOptions
            : SelectResourceDialog.this.options.costOptions;

         // Saves the field and direction so a later reSort, including in a new dialog, repeats
         // them; for example sorting ascending by name stores the name field with the flag set to
         // true.
         options.setField(comparator.getField());
         options.setEnabled(comparator.isAscending());
      }

      // sort by the given field and repaint the grid

      private void sortByField(Field f)
      {
         // A null field, such as for a column with no field, is ignored.
         if (f != null)
         {
            // The direction is the negation of isSortField(f): when isSortField(f) is true the
            // list is sorted descending, otherwise ascending.
            sortResources(
               new DefaultFieldGridComparator(
                  getSandbox(), f, !isSortField(f)));
            grid.repaint();
         }
      }

      /**
       * Maps the clicked column to its field and sorts by it.
       */
      public void sortByColumn(int column)
      {
         sortByField(getColumnModel().getField(column));
      }

      /**
       * Reapplies the saved sort, used after each refilter so the new list keeps the user's order.
       */
      public void reSort()
      {
         sortResources(getComparator());
         grid.repaint();
      }
   }

   /**
    * Persistent dialog settings: one sortable grid options object per mode plus the filter flags
    * and threshold. It is written with a leading format number, and the percent-available field is
    * not written, being created lazily per instance.
    */
   public static class Options
      implements Externalizable
   {
      /**
       * Fixed stream identifier for this Externalizable class.
       */
      public static final long serialVersionUID = 4246900839937116736L;

      /**
       * Column models and sort settings, one for the resource grid and one for the cost grid.
       */
      public SortableDialogGridOptions resourceOptions;
      public SortableDialogGridOptions costOptions;

      /**
       * Each filter has an enabled flag and a match-mode flag; the dialog maps each match-mode
       * flag onto a pair of radios.
       */
      public boolean orgFilterEnabled;
      public boolean orgMatchExact;

      public boolean jobClassFilterEnabled;
      public boolean jobClassMatchExact;

      public boolean skillsFilterEnabled;
      public boolean skillsMatchAll;

      public boolean availabilityFilterEnabled;
      /**
       * Minimum percent-available value a resource must reach; compared inclusively in
       * meetsAvailability.
       */
      public double availabilityThreshold;

      /**
       * Created on first request and reused, so the grid column and the availability test share
       * its settings.
       */
      private WorkSlotsPercentAvailField percentAvailField = null;

      /**
       * Public no-argument constructor required for Externalizable; all flags start false and the
       * threshold at 0.0 until readExternal fills them.
       */
      public Options()
      {
      }

      /**
       * Builds default settings: resource columns id, status, name and percent available sorted by
       * name; cost columns id and percent available sorted by id; every filter enabled with exact
       * or match-all matching and a threshold of 1.0.
       */
      public Options(Sandbox sandbox)
      {
         // resource tab columns

         DefaultFieldGridColumnModel resourceColumns =
            new DefaultFieldGridColumnModel();
         // Each column is added with a fixed pixel width.
         resourceColumns.addColumnWithWidth(
            sandbox.getResourceFields().idField, 56);
         resourceColumns.addColumnWithWidth(
            sandbox.getResourceFields().statusField, 64);
         resourceColumns.addColumnWithWidth(
            sandbox.getResourceFields().nameField, 220);
         resourceColumns.addColumnWithWidth(getPercentAvailField(sandbox), 64);
         // The second argument is the default sort field for the resource grid.
         resourceOptions = new SortableDialogGridOptions(
            resourceColumns, sandbox.getResourceFields().nameField);

         // cost output columns

         DefaultFieldGridColumnModel costColumns =
            new DefaultFieldGridColumnModel();
         costColumns.addColumnWithWidth(
            sandbox.getCostFields().idField, 56);
         costColumns.addColumnWithWidth(getPercentAvailField(sandbox), 64);
         // Cost items sort by id by default.
         costOptions = new SortableDialogGridOptions(
            costColumns,
            sandbox.getCostFields().idField);

         // filter tab

         orgFilterEnabled = true;  // filter on organization
         orgMatchExact = true;     // match organization exactly

         jobClassFilterEnabled = true;  // filter on job classification
         jobClassMatchExact = true;     // match job class exactly

         skillsFilterEnabled = true;  // filter on skill(s)
         skillsMatchAll = true;       // match all supplied skills

         availabilityFilterEnabled = true; // filter on availability
         // With this threshold, a resource needs a percent-available value of at least 1.0 to stay
         // listed.
         availabilityThreshold = 1.0;
      }

      /**
       * The sandbox is used only on the first call, when the field is created; later calls return
       * the existing field regardless of the argument.
       */
      public WorkSlotsPercentAvailField getPercentAvailField(FieldSandbox sandbox)
      {
         if (percentAvailField == null)
            percentAvailField = new WorkSlotsPercentAvailField(sandbox);

         return percentAvailField;
      }

      /**
       * Writes a format number and then the fields in a fixed order that readExternal must mirror.
       */
      public void writeExternal(ObjectOutput out)
         throws IOException
      {
         // Format number 1 marks that the filter flags and threshold follow the two grid options.
         out.writeInt(1);

         out.writeObject(resourceOptions);
         out.writeObject(costOptions);

         out.writeBoolean(orgFilterEnabled);
         out.writeBoolean(orgMatchExact);

         out.writeBoolean(jobClassFilterEnabled);
         out.writeBoolean(jobClassMatchExact);

         out.writeBoolean(skillsFilterEnabled);
         out.writeBoolean(skillsMatchAll);

         out.writeBoolean(availabilityFilterEnabled);
         out.writeDouble(availabilityThreshold);
      }

      /**
       * Reads fields back in the order writeExternal wrote them.
       */
      public void readExternal(ObjectInput in)
         throws IOException, ClassNotFoundException
      {
         // A stream whose format number is below 1 carries only the two grid options; the filter
         // flags and threshold then keep the no-argument defaults of false and 0.0.
         int version = in.readInt();

         // Both grid options are read whatever the format number.
         resourceOptions = (SortableDialogGridOptions)in.readObject();
         costOptions = (SortableDialogGridOptions)in.readObject();

         if (version >= 1)
         {
            orgFilterEnabled = in.readBoolean();
            orgMatchExact = in.readBoolean();

            jobClassFilterEnabled = in.readBoolean();
            jobClassMatchExact = in.readBoolean();

            skillsFilterEnabled = in.readBoolean();
            skillsMatchAll = in.readBoolean();

            availabilityFilterEnabled = in.readBoolean();
            availabilityThreshold = in.readDouble();
         }
      }

      // puts this sandbox's percent-available field into both grid
      // options and resolves their fields against the sandbox
      public boolean applySandbox(FieldSandbox sandbox)
      {
         // Replaces field 1000 in each grid options with this instance's percent-available field,
         // then resolves the remaining fields against the sandbox; it returns true in every case.
         resourceOptions.replaceField(
            1000,
            getPercentAvailField(sandbox));

         costOptions.replaceField(
            1000,
            getPercentAvailField(sandbox));

         // Resolution runs after the replacement, so both grids end up referring to the same field
         // instance as the dialog.
         resourceOptions.resolve(sandbox);
         costOptions.resolve(sandbox);

         return true;
      }

   }

}
