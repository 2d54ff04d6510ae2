/*
 * Edits a time-phased list of organization assignments in a modal dialog. The constructor copies
 * the slots from the caller's iterator into slotList, and the nested grid edits that copy
 * directly: column 0 holds each slot's start date and column 1 the organization valid at that
 * date. Nothing reaches the caller's iterator until OK. OK sorts the copy by start, checks that
 * the last slot still carries the original last organization, derives every end date from the next
 * slot's start and writes the slots back. Cancel discards the copy, and getFieldData reports
 * whether OK wrote the slots back.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.CategoryTreeBrowseDialog;
import com.selsaza.psnext.framework.HierarchicalCategory;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.resourcemgr.SpecialTextFieldGridTextEditor;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HCSlot;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.ResourceBundle;

import javax.swing.JPanel;

public class FieldOrgSlotEditDialog extends ExtJDialog implements ActionListener
{
  /**
   * Shared by the dialog and its nested grid for the title, button labels, notices and the
   * organization column header.
   */
  public static ResourceBundle resourceBundle = 
      ExtResourceBundle.forBaseName("spreadsheet.FieldOrgSlotEditDialog");
  /**
   * Supplies both the column 1 header text and its help info in the nested grid.
   */
  public static final GridColHeaderInfo columnHeaderInfo =
      new GridColHeaderInfo(resourceBundle, "Organization");

  /**
   * Caller's iterator; it is flushed and refilled only when OK passes validation, so Cancel leaves
   * the original slots untouched.
   */
  private ExtListIterator     slotIterator;
  /**
   * Working copy that the grid edits; the dialog and the grid hold the same list, so rows deleted
   * here disappear from the grid on repaint.
   */
  private LinkedNodeList      slotList;
  private ExtJToolBar         toolBar        = new ExtJToolBar();
  private ExtJButton			deleteButton   = new ExtJButton();
  private ExtJButton			okButton	   = new ExtJButton();
  private ExtJButton			cancelButton   = new ExtJButton();
  private ExtJButton          helpButton     = new ExtJButton();
  private SlotGrid            grid;
  /**
   * Organization of the last original slot, or null when the list was empty; while it is set, OK
   * refuses to close unless the last sorted slot has the same internal id.
   */
  private BasicHierarchicalCategory
                              category       = null;
  public JPanel               buttonPanel    = new JPanel();
  public GridLayout           buttonLayout   = new GridLayout();
  private boolean                              saved          = false;  
  
  /**
   * Returns the saved flag rather than any field data: true once OK has written the slots back,
   * false after Cancel or before any button was used.
   */
  public boolean getFieldData() { return saved; }
  
  public void setSaved(boolean bSaved) {
	  saved = bSaved;
  }
  
  public FieldOrgSlotEditDialog(Sandbox sandbox,
                                ExtListIterator slotIterator,
                                FieldFormat fieldFormat)
  {
    super(Client.getMainFrame(), resourceBundle, "Time_phased_Organization_Edit", true); 
    this.slotIterator = slotIterator;
    slotList = SlotGrid.copySlots(slotIterator);
    grid = new FieldOrgSlotGrid(sandbox, slotList, fieldFormat);

    // getLast is checked for null, so an empty slot list leaves category null and turns off the
    // last-organization check in OK.
    HCSlot lastSlot = (HCSlot)slotList.getLast();

    if (lastSlot != null) {
      category = lastSlot.getCategory();
    }

    try
    {
      // A layout failure is reported but does not abort construction, so the dialog is still sized
      // and its buttons still get listeners.
      layoutComponents();
    }
    catch(Exception exception)
    {
      ErrorProcessing.reportWithContext(exception, "Initialization error in FieldOrgSlotEditDialog");
    }
    setSize(300, 300);

    // All four buttons route to actionPerformed, which tells them apart by event source.
    deleteButton.addActionListener(this);
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    helpButton.addActionListener(this);
  }

  private void layoutComponents() throws Exception
  {
	  ExtAction action = new ExtAction(resourceBundle, "",
			  "Delete_Tip",
			  ImageUtil.loadMenuIcon("delete.png"));
	  action.setPrimaryText("tbactionDeleteRowDialog");
	  deleteButton.installAction(action);
	 
	  toolBar.setRequestFocusEnabled(false);
	  toolBar.setBorderPainted(false);
	  toolBar.setFloatable(false);
	  toolBar.add(deleteButton);
	  
	  buttonPanel.setLayout(buttonLayout);
	  buttonLayout.setHgap(12);
	  buttonLayout.setColumns(3);

	  buttonPanel.add(okButton, null);
	  buttonPanel.add(cancelButton, null);
	  buttonPanel.add(helpButton, null);
	  
	  okButton.setBundleText(resourceBundle, "OKBtn");
	  cancelButton.setBundleText(resourceBundle, "CancelBtn");
	  helpButton.setBundleText(resourceBundle, "HelpBtn");
	  
	  this.getContentPane().setLayout(new ExtGridBagLayout());
	  this.getContentPane().add(toolBar, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
	  this.getContentPane().add(grid, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
	  this.getContentPane().add(buttonPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
	  grid.setGridName("gridOrgSlot");
	}

  public void show()
  {
	  // Focus is requested before the modal show blocks, so keyboard input starts in the grid.
	  grid.requestFocus();
	  super.show();
  }
  
  public void actionPerformed(ActionEvent e)
  {
    if(e.getSource() == deleteButton)
    {
      // Row 0 is never deleted because the index check starts at 1, and out-of-range indexes are
      // skipped. Walking the selection from its last entry removes higher rows first, so with an
      // ascending selection such as {1, 3} row 3 goes before row 1 and index 1 still points at the
      // right slot.
      int selectedList[] = grid.getSelectedRows(false);

      // Delete rows with indexes.
      for(int i = selectedList.length - 1; i >= 0; i--)
      {
        int deleteIndex = selectedList[i];

        if(deleteIndex > 0 && deleteIndex < slotList.size())
          slotList.remove(deleteIndex);
      }

      repaint();
    }
    else if(e.getSource() == okButton)
    {
      // OK proceeds only when the grid accepts ending the current edit; otherwise the dialog stays
      // open and nothing is written.
      if(grid.stopEditing())
      {
        // Sorting by start first makes getLast the latest slot, which both the category check and
        // the end-date pass rely on.
        Collections.sort(slotList, new SlotGrid.SlotCompare());

        // The last slot must keep the category (by internal id) of the last
        // slot of the original list. Otherwise notify the user, append a slot
        // with that category and keep the dialog open.

        if(category != null &&
           ((HCSlot) slotList.getLast() == null ||
           ((HCSlot) slotList.getLast()).getCategory() == null ||
           ((HCSlot) slotList.getLast()).getCategory().getInternalId() != category.getInternalId()))
        {
          // The notice names the required organization by full path; the dialog then stays open
          // with the extra slot in the list, and slotIterator is not touched.
          MessageDialog.showFormattedNotice(resourceBundle, "The_latest_historical_Organization",
                                   new Object[] { category.getFullPath() });
          slotList.addLast(new HCSlot(Util.getCurrentSandbox().getMinimumDate(), Long.MAX_VALUE, category));
        }
        else
        {
          // The caller's iterator is emptied only here, after validation, and refilled from the
          // sorted copy.
          slotIterator.flush();

          ExtIterator iter = slotList.extIterator();
          // Walking backwards, each slot ends where the following slot starts and the latest slot
          // is open-ended: starts 100, 200, 300 get ends 200, 300 and Long.MAX_VALUE.
          long end = Long.MAX_VALUE;
          iter.toEnd();

          while(iter.hasPrevious())
          {
            HCSlot slot = (HCSlot) iter.previous();

            slot.setEnd(end);
            end = slot.getStart();

            slotIterator.insertItem(slot);
          }

          setSaved(true);
          dispose();
        }
      }
    }
    else if(e.getSource() == cancelButton)
    {
      setSaved(false);
      dispose();
    } 
  	else if (e.getSource() == this.helpButton) 
  		openHelp("dlgTimePhasedOrganizationEdit");
    
  }

  public void setEnabled(boolean b)
  {
    // Passing false makes the dialog view-only: rows can no longer be deleted or edited, OK is
    // hidden and disabled, and Cancel is relabelled Close.
    deleteButton.setEnabled(b);
    grid.setEnabled(b);

    if(!b)
    {
      okButton.setVisible(false);
      okButton.setEnabled(false);
      cancelButton.setBundleText(resourceBundle, "Close");
    }
  }
  
  ////////////////////////////////////////////////////////////////////////////////
  // Nested FieldOrgSlotGrid class
  ////////////////////////////////////////////////////////////////////////////////

  class FieldOrgSlotGrid extends SlotGrid implements ActionListener
  {
    /**
     * Text editor wrapped by buttonEditor4; the browse action writes the chosen organization's
     * path and name into it before committing the edit.
     */
    private SpecialTextFieldGridTextEditor textEditor5;
    /**
     * One renderer instance serves every organization cell; prepareRenderer resets its text per
     * cell, and buttonRenderer3 wraps it to draw the focused cell with a button.
     */
    private FieldGridSpecialTextRenderer   textRenderer3 = new FieldGridSpecialTextRenderer();
    private GridCellWithButtonRenderer     buttonRenderer3 = new GridCellWithButtonRenderer(textRenderer3, 1);
    private GridCellWithButtonEditor       buttonEditor4;

    public FieldOrgSlotGrid(Sandbox sandbox, LinkedNodeList slotList, FieldFormat fieldFormat)
    {
      super(sandbox, slotList);
      textEditor5  = new SpecialTextFieldGridTextEditor(sandbox,null);
      buttonEditor4 = new GridCellWithButtonEditor(textEditor5, false);
      buttonEditor4.getButton().addActionListener(this);
    }

    /**
     * Date column 0, inherited from SlotGrid, plus the organization column 1.
     */
    public int getNumColumns()
    {
      return 2;
    }
	
    public Object getColumnHeaderValue(int column)
    {
      if(column == 1)
        return columnHeaderInfo.text;

      return super.getColumnHeaderValue(column);
    }

    public HelpInfo getColumnHeaderHelpInfo(int column)
    {
      switch(column)
      {
        case 0: return new HelpInfo(SlotGrid.dateColumnHeaderInfo);
        case 1: return new HelpInfo(columnHeaderInfo);
        default: return null;
      }
    }

    public boolean isCellEditable(int row, int column)
    {
      // Existing rows are editable in both columns; the row past the last slot is editable only in
      // the date column, so a new slot is started by entering a date.
      return (row < slots.size() || column <= 0);
    }

    public Object getCellValue(int row, int column)
    {
      if(column == 1)
      {
        if(row < 0)
          return columnHeaderInfo.text;
        else if(row < slots.size())
        { 
          // The name is resolved as of the row's start date, read back through column 0, so a
          // renamed organization shows the name it had then; a slot without category shows an
          // empty string.
          long projectData = ((FieldDateData)getCellValue(row, 0)).getLongValue();
          HCSlot slot = (HCSlot) slots.get(row);
          return slot.getCategory() == null ? "" : (((HierarchicalCategory)slot.getCategory()).getFullName(projectData));
        }
      }

      return super.getCellValue(row, column);
    }

    public boolean setCellValue(Object value, int row, int column)
    {
      boolean result = true;
      HCSlot newSlot = null;
      long projectData = -1;
      // Editing the row past the end appends a tentative slot; it is removed again at the end if
      // the edit fails, so rejected input adds no row.
      if(row >= slots.size())
      {
        newSlot = new HCSlot();
        slots.addLast(newSlot);
      }

      if(column == 0)
      {
        FieldDateData tmpdate = new FieldDateData(getSandbox());
        // A positive parse2 result means the text parsed as a date; a date later than the end of
        // today is rejected with a notice.
        if(tmpdate.parse2(value.toString(), null) > 0){
     	  result = true;
     	  projectData = tmpdate.getLongValue();
          if(projectData > Util.endOfDay(Util.getToday())){
        	  MessageDialog.showNotice(resourceBundle, "Dates_in_the_future_are_not");
        	  result = false;
          } else if(projectData > 0)
          {
	          Slot slot = (Slot) slots.get(row);
	          long oldStart = slot.getStart();
	          // The start is set before the duplicate scan and restored if a duplicate is found.
	          slot.setStart(tmpdate.getLongValue());

	          // A start date equal to that of another slot makes the edit invalid.

	          ExtIterator iter = slots.nodeIterator();
	          iter.toStart();
	          
	          // Every other slot is compared, not only neighbours, because the list can be out of
	          // order until OK sorts it; the identity test skips the edited slot itself.
	          while(iter.hasNext())
	          {
	            Slot slt = (Slot) iter.next();

	            if(slt != slot && slt.getStart() == slot.getStart())
	              result = false;
	          }

	          if(!result)
	            slot.setStart(oldStart);

	          HCSlot hcSlot  = (HCSlot) slots.get(row);
	          
	          if(hcSlot != null)
	          {
	        	  // If the slot's organization is not valid at the entered date, the user is told
	        	  // and the slot is cut to end at the end of that day.
	        	  Organization organi = (Organization)hcSlot.getCategory();
	        	  if(organi != null && !organi.isValidAt(projectData))
	        	  {
	        		  MessageDialog.showNotice(resourceBundle, "The_Organization_in_this_row");
	        		  hcSlot.setEnd(Util.endOfDay(projectData));
	        	  }             
	          }          
          }
        } 
      }
      else
      {
        // Typed text is resolved to an organization by name alone when the row has no date yet
        // (its date cell yields the empty string), otherwise as of the row's start date; an
        // unknown name makes the edit fail.
        Organization organization;
        Object val =  getCellValue(row, 0);
       
	    if (val == "") {
	    	organization = this.getSandbox().findOrganization(value.toString());
	    } else {
	    	projectData =  ((FieldDateData)val).getLongValue();
	        organization = this.getSandbox().findOrganization(value.toString(), projectData);	    	
	    } 
        
        if(organization != null)  {
          ((HCSlot) slots.get(row)).setCategory(organization);
        }else
          result = false;
      }

      if(result)  {
        repaintCells(row, -1, newSlot != null ? -1 : row, -1);
      }else if(newSlot != null) {
          slots.remove(newSlot);
      }

      return result;
    }

    public Component prepareRenderer(final GridCellRendererInfo rInfo, Object value)
    {
      if(rInfo.getColumn() != 1)
        return super.prepareRenderer(rInfo, value);
      else
      {
        // The displayed text is resolved back to an organization as of the row's date, with
        // projectDate left at -1 when there is none, to fill the tooltip with its description and
        // the cell with its name; only the focused cell gets the browse button.
        long projectDate = -1;
        Organization organization;
        Object val =  getCellValue(rInfo.getRow(), 0);
        
        if (val == "") {
        	organization = this.getSandbox().findOrganization(value.toString());
        } else {
        	projectDate =  ((FieldDateData)val).getLongValue();
            organization = this.getSandbox().findOrganization(value.toString(), projectDate);        	
        }
        
        buttonRenderer3.setToolTipText( (organization == null) ? 
        		"" : organization.getDescriptionAt(projectDate));
        
        textRenderer3.setText((organization == null) ? "" : organization.getNameAt(projectDate));

        if(rInfo.isFocused())
          return buttonRenderer3.prepareRenderer(rInfo, value);
        else
          return textRenderer3.prepareRenderer(rInfo, value);
      }
    }

    public GridCellEditor getCellEditor(int row , int column, Object currentValue)
    {
      if(column == 1)
      {
        // The shared text editor is preloaded with the cell's current string and returned inside
        // the button editor, so typing and browsing edit the same value.
        textEditor5.setText((String)currentValue);
        return buttonEditor4;
      }
      else return super.getCellEditor( row,  column,  currentValue);
    }

    public void actionPerformed(ActionEvent e)
    {
      if(e.getSource() == buttonEditor4.getButton())
      {
        // A date must exist first because the organization tree is loaded as of that date; without
        // one the notice is shown and the method returns before super.actionPerformed.
        Object val =  getCellValue(this.getCurrentRow(), 0);
        if(val == "")
        {
          MessageDialog.showNotice(resourceBundle, "You_must_specify_a_date_before");
          return;
        }

      Organization rootOrganization = new Organization(Util.getCurrentSandbox(), 1);
      Organization placeHolder = new Organization(Util.getCurrentSandbox(), -99999);
      long startTime = ((FieldDateData)val).getLongValue();

      // Load the organization tree as of the row's start date.
      try
      {
        // The tree is fetched into the two new organizations and both are then detached from the
        // current sandbox; a failure is only reported, and the browser still opens on whatever was
        // loaded.
        Organization.selectOrganizationBlobs(rootOrganization, -1, false, placeHolder, startTime);

        rootOrganization.detachSubtreeFromSandbox(Util.getCurrentSandbox());
        placeHolder.detachSubtreeFromSandbox(Util.getCurrentSandbox());
      }
      catch(Throwable t)
      {
        ErrorProcessing.report(t);
      }

        LinkedNodeList selectedCategories = new LinkedNodeList();
        // The row's current organization, if any, is preselected in the browser.
        Organization resourceOrgCategory = (Organization) ((HCSlot) slots.get(getCurrentRow())).getCategory();

        if(resourceOrgCategory != null)
          selectedCategories.add(resourceOrgCategory);

        CategoryTreeBrowseDialog dialog = new CategoryTreeBrowseDialog(false, false,
                                                                       rootOrganization,
                                                                       selectedCategories,
                                                                       startTime);
        // The browser follows the cell editor's enabled state.
        dialog.setEnabled(buttonEditor4.isCellEnabled());
        dialog.show();

        if(!dialog.isCancelled())
        {
          // The editor receives both the path, as its value, and the name, as its text, as of the
          // row's start date; stopEditing then ends the edit with them, while a cancelled browse
          // discards it.
          Organization selectedOrg = (Organization) dialog.getSelection().firstItem();  
          textEditor5.setValue3(selectedOrg.getPathAt(startTime)); 
          textEditor5.setText(selectedOrg.getNameAt(startTime));
          
          stopEditing();
        }
        else
        	cancelEditing();
      }

      // Every event except a browse stopped for lack of a date is passed on to SlotGrid.
      super.actionPerformed(e);
    }
  }
}
