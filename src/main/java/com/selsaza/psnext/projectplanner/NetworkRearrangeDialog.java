/*
 * Shows a dialog that lets the user rearrange a project's network either by predecessors and
 * successors, limited to a chosen set of nodes, or by work packages. The constructor builds and
 * lays out the components, packs the dialog, sets which options are enabled, and only then
 * registers the dialog as the listener for every radio button and button. Each event first re-runs
 * updateEnabled. On OK with the predecessor/successor method, an inner RearrangeCriteria is built
 * and handed to NetworkView.rearrangeTasks. On OK with the work-package method, a
 * NetworkMergeDialog is opened instead. RearrangeCriteria reads the dialog's radio buttons live
 * each time accepts is called, so its results depend on the radio state at that moment.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.Util;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Network Rearrange Dialog.
 * <p>
 * Rearranges the nodes of a project's network, either by predecessors and
 * successors (for all nodes, the selected nodes, the nodes that meet the
 * active filter or the nodes whose boolean field is set), or by work packages.
 */
public class NetworkRearrangeDialog extends ExtJDialog implements ActionListener
{
   /**
    * Shared bundle that supplies the dialog title, button labels and radio-button labels through
    * the keys used in getFieldData.
    */
   public static ResourceBundle resourceBundle =
      ExtResourceBundle.getBundle("projectplanner.NetworkRearrangeDialog");

   /**
    * Supplies the sandbox, the field manager and the template flag read in this dialog.
    */
   private Project project;
   /**
    * Holds the currently selected network nodes and may be null; every pass calls reset first so
    * it can be read more than once.
    */
   private ExtIterator iterator;
   /**
    * Identifies the active task filter; it is passed to TaskFilterCriteria when the "meet active
    * filter" scope is chosen.
    */
   private long filterId;

   // main panel and buttons
   private JPanel mainPanel = new JPanel();
   private JPanel buttonPanel = new JPanel();
   private ExtGridBagLayout mainLayout = new ExtGridBagLayout(); // main panel layout
   private ExtJButton okButton = new ExtJButton();
   private ExtJButton cancelButton = new ExtJButton();
   private ExtJButton helpButton = new ExtJButton();

   // options panel
   private ExtJTitledPanel optionsPanel = new ExtJTitledPanel();
   // options layout
   private ExtGridBagLayout optionsLayout = new ExtGridBagLayout();
   // options panel
   private ButtonGroup methodGroup = new ButtonGroup(); // rearrange method
   private ExtJRadioButton predSuccRadio = new ExtJRadioButton();
   private ExtJRadioButton allNodesRadio = new ExtJRadioButton();
   private ExtJRadioButton selectedNodesRadio = new ExtJRadioButton();
   private ExtJRadioButton meetActiveRadio = new ExtJRadioButton();
   private ExtJRadioButton filterRadio = new ExtJRadioButton();
   private ExtJComboBox filterCombo = new ExtJComboBox();
   private ButtonGroup scopeGroup = new ButtonGroup(); // node scope
   private ExtJRadioButton workPackageRadio = new ExtJRadioButton();
   private Border emptyBorder;

   private GridLayout buttonLayout = new GridLayout();

   /**
    * Constructor.
    */
   public NetworkRearrangeDialog(
      Project project,
      ExtIterator iterator,
      long filterId)
   {
      // Parents the dialog on the application's main frame.
      super(Util.getMainFrame());

      this.project = project;
      this.iterator = iterator;
      this.filterId = filterId;

      // Components must be created and laid out before pack can size the dialog, and updateEnabled
      // runs after that so it sees the default selections.
      getFieldData();
      this.pack();
      updateEnabled();

      // Every radio button routes its events into actionPerformed, so each method or scope change
      // re-evaluates which options are enabled.
      predSuccRadio.addActionListener(this);
      allNodesRadio.addActionListener(this);
      selectedNodesRadio.addActionListener(this);
      meetActiveRadio.addActionListener(this);
      filterRadio.addActionListener(this);
      workPackageRadio.addActionListener(this);
      okButton.addActionListener(this);
      cancelButton.addActionListener(this);
      helpButton.addActionListener(this);
   }

   /**
    * Setup component contents.
    */
   private void getFieldData()
   {
      // the frame and its content pane
      setBundleTitle(resourceBundle, "Rearrange_nodes");
      // The same name is passed to openHelp when the Help button is pressed.
      setName("dlgNetworkRearrangeNodes");

      emptyBorder = BorderFactory.createEmptyBorder(6, 6, 6, 6);
      mainPanel.setLayout(mainLayout);

      //---------------------------------------
      //Buttons Panel

      okButton.setBundleText(resourceBundle, "OK");
      cancelButton.setBundleText(resourceBundle, "Cancel");
      helpButton.setBundleText(resourceBundle, "Help");

      //---------------------------------------
      //Options Panel

      // layout
      optionsPanel.setLayout(optionsLayout);

      // rearrange method
      methodGroup.add(predSuccRadio);
      methodGroup.add(workPackageRadio);

      predSuccRadio.bindBundle(resourceBundle, "DoByPredSucc");
      // Predecessor/successor is the default method, so the scope radios start out enabled.
      predSuccRadio.setSelected(true);

      workPackageRadio.bindBundle(resourceBundle, "DoByWP");      

      // node scope
      scopeGroup.add(allNodesRadio);
      scopeGroup.add(selectedNodesRadio);
      scopeGroup.add(meetActiveRadio);
      scopeGroup.add(filterRadio);

      allNodesRadio.bindBundle(resourceBundle, "_All_nodes");
      // "All nodes" is the default scope because it is valid even when there is no selection and
      // no boolean field.
      allNodesRadio.setSelected(true);
      selectedNodesRadio.bindBundle(resourceBundle, "_Selected_nodes");

      meetActiveRadio.bindBundle(resourceBundle, "Nodes_that_meet_the_acti_ve");
      filterRadio.bindBundle(resourceBundle, "Nodes_that_meet_filter_");

      // boolean fields (field type 4)
      filterCombo.setModel(
         new IteratorListModel(project.getSandbox().getFieldManager().getFieldsOfType(
               4)));
      // The first boolean field is preselected only when one exists; with an empty list,
      // filterRadio is disabled by updateEnabled and the combo has no selected item.
      if (filterCombo.getItemCount() > 0)
         filterCombo.setSelectedIndex(0);

      optionsPanel.setCompoundTitle(resourceBundle, "Rearrange_nodes_by_");

      //---------------------------------------
      // organize main panel

      mainPanel.setBorder(emptyBorder);

      // Leaves 12 pixels between the OK, Cancel and Help buttons, which share equal grid cells.
      buttonLayout.setHgap(12);
      buttonPanel.setLayout(buttonLayout);
      buttonPanel.setOpaque(false);

      buttonPanel.add(okButton);
      buttonPanel.add(cancelButton);
      buttonPanel.add(helpButton);

      getContentPane().add(mainPanel);

      // big panels
      mainPanel.add(
         optionsPanel,
         new GridBagConstraints(
            0,
            0,
            1,
            1,
            1.0,
            1.0,
            GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0),
            0,
            0));
      // Row 1 holds the buttons, anchored to the right at their natural size.
      mainPanel.add(
         buttonPanel,
         new GridBagConstraints(
            0,
            1,
            1,
            1,
            0.0,
            0.0,
            GridBagConstraints.EAST,
            GridBagConstraints.NONE,
            new Insets(6, 6, 6, 6),
            0,
            0));
      // method radios.
      optionsPanel.add(
         predSuccRadio,
         new GridBagConstraints(
            0,
            1,
            2,
            1,
            1.0,
            1.0,
            GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0),
            0,
            0));
      // scope radios.
      optionsPanel.add(
         allNodesRadio,
         new GridBagConstraints(
            0,
            2,
            2,
            1,
            1.0,
            1.0,
            GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL,
            new Insets(0, 18, 0, 0),
            0,
            0));
      // Scope radios are indented 18 pixels so they read as sub-options of the
      // predecessor/successor method.
      optionsPanel.add(
         selectedNodesRadio,
         new GridBagConstraints(
            0,
            3,
            2,
            1,
            1.0,
            1.0,
            GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL,
            new Insets(0, 18, 0, 0),
            0,
            0));
      optionsPanel.add(
         meetActiveRadio,
         new GridBagConstraints(
            0,
            4,
            2,
            1,
            1.0,
            1.0,
            GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL,
            new Insets(0, 18, 0, 0),
            0,
            0));
      // The filter radio and the combo share row 5; the radio has zero horizontal weight, so extra
      // width goes to the combo.
      optionsPanel.add(
         filterRadio,
         new GridBagConstraints(
            0,
            5,
            1,
            1,
            0.0,
            1.0,
            GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL,
            new Insets(0, 18, 6, 0),
            0,
            0));
      optionsPanel.add(
         filterCombo,
         new GridBagConstraints(
            1,
            5,
            1,
            1,
            1.0,
            1.0,
            GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL,
            new Insets(0, 18, 6, 0),
            0,
            0));
      // The work-package method sits in row 6 without indentation because it is an alternative to
      // the predecessor/successor method, not a scope.
      optionsPanel.add(
         workPackageRadio,
         new GridBagConstraints(
            0,
            6,
            2,
            1,
            1.0,
            1.0,
            GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0),
            0,
            0));
   }

   /**
    * Enables the options that apply to the current selection.
    */
   private void updateEnabled()
   {
      // the scope options only apply to the preds/succs method.
      boolean fromTheTop = predSuccRadio.isSelected();
      // Becomes false when there is no iterator or it yields nothing, which disables the "selected
      // nodes" scope.
      boolean selected = true;

      // selected nodes need a non-empty iterator
      if (iterator == null)
         selected = false;
      else
      {
         // restart the iterator to check its contents
         iterator.reset();

         // Only checks whether a first element exists; no element is consumed for later use, since
         // readers reset again.
         if (!iterator.hasNext())
            selected = false;
      }
      // When work package is chosen, the scope radios are disabled but keep their selection, so
      // switching back restores the earlier scope.
      allNodesRadio.setEnabled(fromTheTop);
      selectedNodesRadio.setEnabled(fromTheTop && selected);
      meetActiveRadio.setEnabled(fromTheTop);
      filterRadio.setEnabled(fromTheTop && filterCombo.getItemCount() > 0);
      // The combo is usable only while its own radio is chosen, which keeps the field choice tied
      // to that scope.
      filterCombo.setEnabled(fromTheTop && filterRadio.isSelected());
      // The work-package option depends only on the project's template flag, not on the chosen
      // method.
      workPackageRadio.setEnabled(project.isTemplateFlag());
   }

   /**
    * ActionListener.
    */
   @Override
   public void actionPerformed(ActionEvent e)
   {
      RearrangeCriteria criteria;

      // Runs for every event, including radio clicks, so the enabled states follow each change
      // before OK is handled.
      updateEnabled();

      if (e.getSource() == okButton)
      {
         if (predSuccRadio.isSelected())
         {
            // The criteria captures the selected tasks, the filter or the field at the moment OK
            // is pressed.
            criteria = new RearrangeCriteria();

            NetworkView.rearrangeTasks(project, criteria);
            // The dialog closes only after the rearrangement call returns.
            this.dispose();
         }
         else if (workPackageRadio.isSelected())
         {
            boolean ok = false;
            NetworkMergeDialog dlg;

            dlg = new NetworkMergeDialog(project);
            dlg.show();
            // The merge dialog's getFieldData result decides whether this dialog closes; on false
            // it stays open so another choice can be made.
            ok = dlg.getFieldData();
            if(ok) this.dispose();
         }
      }
      else if (e.getSource() == cancelButton)
         this.dispose();
      else if (e.getSource() == helpButton)
         this.openHelp("dlgNetworkRearrangeNodes");
   }

   /**
    * Scope test used by NetworkView.rearrangeTasks. It is an inner class, so it reads the
    * enclosing dialog's radios, iterator and combo directly.
    */
   public class RearrangeCriteria implements Criteria
   {
      /**
       * At most one of these three fields is filled, depending on the scope chosen at
       * construction; the others stay null.
       */
      public HashSet selectedTasks;
      public TaskFilterCriteria filterCriteria;
      public Field booleanField;

      /**
       * Constructor.
       *
       */
      public RearrangeCriteria()
      {
         Object o;

         // This branch is reachable only when the radio was enabled, which required a non-null,
         // non-empty iterator.
         if (selectedNodesRadio.isSelected())
         {
            selectedTasks = new HashSet();
            iterator.reset();
            while (iterator.hasNext())
            {
               o = iterator.next();
               // Only TaskNode items are collected, and their Task objects are stored, so accepts
               // compares tasks rather than nodes.
               if (o instanceof Task.TaskNode)
                  selectedTasks.add(((Task.TaskNode) o).getTask());
            }
         }
         else if (meetActiveRadio.isSelected())
         {
            // The filter manager is looked up with filter type 2 (task filters) and combined with
            // filterId to test tasks against the active filter.
            Sandbox sandbox = project.getSandbox();
            // task filters (filter type 2)
            InstanceState.FilterManager filterManager =
               sandbox.getInstanceState().getFilterManager(
                  2);
            filterCriteria =
               new TaskFilterCriteria(sandbox, filterManager, filterId);
         }
         else if (filterRadio.isSelected())
            booleanField = (Field) filterCombo.getSelectedItem();
      }

      /**
       * Returns whether the task is in the chosen node scope.
       *
       * @param obj
       */
      @Override
      public boolean accepts(Object obj)
      {
         Task task;
         FieldBooleanData booleanData;

         // Anything that is not a Task is rejected, whatever scope is chosen.
         if (obj instanceof Task)
         {
            // The scope is read from the radios at call time, and it must match the data the
            // constructor captured, otherwise the matching field is null.
            if (allNodesRadio.isSelected())
               return true;
            else if (selectedNodesRadio.isSelected())
               return selectedTasks.contains(obj);
            else if (meetActiveRadio.isSelected())
               return filterCriteria.accepts(obj);
            else if (filterRadio.isSelected())
            {
               task = ((Task) obj);
               try
               {
                  // Gets the task's value for the chosen boolean field, passing the task's summary
                  // iterator and leaving the other arguments null.
                  booleanData =
                     (FieldBooleanData) booleanField
                        .getDataForced(
                           project.getSandbox(),
                           task,
                           null,
                           task.getSummaryIterator(),
                           null);
                  // A missing value counts as false, so tasks with no data for the field fall
                  // outside the scope.
                  if ((booleanData != null) && booleanData.getValue())
                     return true;
                  else
                     return false;
               }
               catch (FieldGetDataException gdEx)
               {
                  // A task whose field value cannot be read is treated as outside the scope rather
                  // than stopping the rearrangement.
                  return false;
               }
            }
            else
               return false;
         }
         else
            return false;
      }

      /**
       * Builds a fresh criteria from the current dialog state instead of copying fields, so it
       * re-reads the iterator, filter or combo.
       */
      @Override
      public Object clone()
      {
         return new RearrangeCriteria();
      }
   }
}
