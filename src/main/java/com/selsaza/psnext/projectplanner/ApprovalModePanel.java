package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * ApprovalModePanel.
 * The panel consists of one button group with a "None" option and
 * the approval modes allowed by the pref, plus an unread-note checkbox.
 */
public class ApprovalModePanel extends JPanel implements ActionListener {

  /**
   * Labels for the radio buttons, check boxes and box title come from this bundle.
   */
  public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.ApprovalModePanel");

  /**
   * Data from/to the dialog. 
   */
  public interface Pref {
    /**
     * @param mode 0 none, 1 timesheet, 2 tasksheet or 4 request.
     */
    public void setMode(int mode);
    
    /**
     * @return 0 none, 1 timesheet, 2 tasksheet or 4 request
     */
    public int getMode();
    
    /**
     * @param unreadNote
     */
    public void setUnreadNote(boolean unreadNote);
    
    public boolean isUnreadNote();

    /**
     * Returns a combination of mode flags: 1 timesheet, 2 tasksheet, 4 request.
     */
    public int getAllowedModes();
  }
  
  /**
   * Optional pref that also edits whether labor and CI assignments are shown.
   */
  public interface ShowAsgnsPref {
    public boolean isShowLabAsgn();
    public void setShowLabAsgn(boolean showLabAsgn);
    public boolean isShowCiAsgn();
    public void setShowCiAsgn(boolean showCiAsgn);
  }
  
  /**
   * These keep references to the pref object.
   */
  private Pref pref;
  
  /**
   * Mode buttons are only enabled when this is 4.
   */
  private long mode;

  private ButtonGroup buttonGroup;
  private ExtJRadioButton noneButton = null;
  private ExtJCheckBox showLabAsgnBox;
  private ExtJCheckBox showCiAsgnBox;
  public ExtJRadioButton timesheetButton = null;
  private ExtJRadioButton tasksheetButton = null;
  private ExtJRadioButton requestButton = null;
  private GridLayout layout = new GridLayout(3,1);
  private ExtJCheckBox unreadNoteBox;
  
  private ChangeListener changeListener;
  
  /**
   * Constructor for ApprovalModePanel.
   * @param pref is the pref to be edited.
   * @param mode the mode buttons are enabled only if this is 4
   */
  public ApprovalModePanel(Pref pref, long mode) {
    this.pref = pref;
    this.mode = mode;

    // Every button is always created, even when its mode is not allowed, so the calls below never
    // see null. A button that is not allowed is only kept out of the group and the panel.
    buildComponents(pref.getAllowedModes());
    switch (pref.getMode()) {
      case 1:
        timesheetButton.setSelected(true);
        break;
      case 2:
        tasksheetButton.setSelected(true);
        break;
      case 4:
        requestButton.setSelected(true);
        break;
      default:
        noneButton.setSelected(true);
        break;
    }
    
    unreadNoteBox.setSelected(pref.isUnreadNote());
    
    noneButton.addActionListener(this);
    timesheetButton.addActionListener(this);
    tasksheetButton.addActionListener(this);
    requestButton.addActionListener(this);
    unreadNoteBox.addActionListener(this);
    
    // The assignment boxes exist only when the pref implements ShowAsgnsPref, so every use of them
    // is behind this test.
    if (pref instanceof ShowAsgnsPref) {
      showLabAsgnBox.setSelected(((ShowAsgnsPref)pref).isShowLabAsgn());
      showCiAsgnBox.setSelected(((ShowAsgnsPref)pref).isShowCiAsgn());
      showLabAsgnBox.addActionListener(this);
      showCiAsgnBox.addActionListener(this);
    }
    
    // Runs after the initial selection so that the enabled states match the pref's current mode.
    updateEnabledState();
  }

  /**
   * The grid starts at one row for None and gains one row per allowed mode. For example,
   * allowedModes 5 (timesheet and request) gives 3 rows.
   */
  private void buildComponents(int allowedModes) {
    
    buttonGroup = new ButtonGroup();
    layout =  new GridLayout(1, 1);
    
    ExtJTitledPanel panel = new ExtJTitledPanel();
    panel.setLayout(layout);

    noneButton = new ExtJRadioButton(bundle, "NoneBtn");
    buttonGroup.add(noneButton);
    panel.add(noneButton, null);
    
    timesheetButton = new ExtJRadioButton(bundle, "TimesheetBtn");
    if ((allowedModes & 1) != 0) {
      buttonGroup.add(timesheetButton);
      layout.setRows(layout.getRows() + 1);
      panel.add(timesheetButton, null);
    }
    
    tasksheetButton = new ExtJRadioButton(bundle, "TasksheetBtn");
    if ((allowedModes & 2) != 0) {
      buttonGroup.add(tasksheetButton);
      layout.setRows(layout.getRows() + 1);
      panel.add(tasksheetButton, null);
    }
    
    requestButton = new ExtJRadioButton(bundle, "Request");
    if ((allowedModes & 4) != 0) {
      buttonGroup.add(requestButton);
      layout.setRows(layout.getRows() + 1);
      panel.add(requestButton, null);
    }
    
    panel.setTitleFromBundle(bundle, "ApprovalBoxTitle");

    // Get the unreadNote button ready.
    unreadNoteBox = new ExtJCheckBox(bundle, "UnreadNoteBtn");
    
    // We will uses grid bag layout
    this.setLayout(new ExtGridBagLayout());
    this.add(panel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
    // Reads the field rather than a parameter, so the constructor must assign pref before calling
    // this method.
    if (pref instanceof ShowAsgnsPref) {
      showLabAsgnBox = new ExtJCheckBox(bundle, "ShowLabAsgn");
      showCiAsgnBox = new ExtJCheckBox(bundle, "ShowCIAsgn");
      this.add(showLabAsgnBox, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
          GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
      this.add(showCiAsgnBox, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
          GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
  }
    // Row 3 holds the only nonzero weighty, so it takes the spare vertical space. Rows 1 and 2
    // stay empty when the assignment boxes are absent.
    this.add(unreadNoteBox, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
  }

  private void updateEnabledState() {
    // Only enable mode radio buttons if the panel mode is 4.
    noneButton.setEnabled(mode == 4L);
    timesheetButton.setEnabled(mode == 4L);
    tasksheetButton.setEnabled(mode == 4L);
    requestButton.setEnabled(mode == 4L);
    
    // Enable unread-notes checkbox only for approval options.
    unreadNoteBox.setEnabled(!noneButton.isSelected());
    
    if (pref instanceof ShowAsgnsPref) {
      // The assignment boxes can only be edited when None is selected, which is the opposite of
      // the unread-note box.
      showLabAsgnBox.setEnabled(noneButton.isSelected());
      showCiAsgnBox.setEnabled(noneButton.isSelected());
    }
  }

  public void addChangeListener(ChangeListener l) {
    listenerList.add(ChangeListener.class, l);
  }

  @Override
  public void actionPerformed(ActionEvent ev) {
    // Any mode button recomputes the mode from the whole group instead of from the event source.
    // If nothing is selected, the mode falls back to 0.
    if (ev.getSource() == noneButton || ev.getSource() == timesheetButton || ev.getSource() == tasksheetButton || ev.getSource() == requestButton) {
      int approvalMode; 
      if (noneButton.isSelected())
        approvalMode = 0;
      else if (timesheetButton.isSelected())
        approvalMode = 1;
      else if (tasksheetButton.isSelected())
        approvalMode = 2;
      else if (requestButton.isSelected())
          approvalMode = 4;
      else
        approvalMode = 0;
      pref.setMode(approvalMode);
      updateEnabledState();
    } else if(ev.getSource() == unreadNoteBox) {
      pref.setUnreadNote(unreadNoteBox.isSelected());
    } else if (ev.getSource() == showLabAsgnBox) {
      ((ShowAsgnsPref)pref).setShowLabAsgn(showLabAsgnBox.isSelected());
    } else if (ev.getSource() == showCiAsgnBox) {
      ((ShowAsgnsPref)pref).setShowCiAsgn(showCiAsgnBox.isSelected());
    }
    // Every listener is told after every handled action, including the check boxes.
    for (ChangeListener l : listenerList.getListeners(ChangeListener.class))
      l.stateChanged(new ChangeEvent(this));
  }
}
