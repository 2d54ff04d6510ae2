package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTextArea;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;

/**
 * Dialog to select an action if a task is going to become a summary and it had assignments
 * Current options are:
 * 1) Create with duration
 * 2) Create as hammock
 * 3) Delete Assignments
 */
public class ParentWithAssignmentsDialog extends ExtJDialog implements ActionListener
{
  public static ResourceBundle bundle = ExtResourceBundle.loadBundle("projectplanner.ParentWithAssignmentsDialog");

  // Stays 0 when the dialog is cancelled
  private int selectedOption = 0;

  /**
   * Dialog controls
   */
  private JPanel contentPanel = new JPanel();
  private JPanel buttonPanel = new JPanel();
  private ExtJTextArea messageArea = new ExtJTextArea();
  private ExtJButton helpButton = new ExtJButton(bundle, "_Help");
  private ExtJButton cancelButton = new ExtJButton(bundle, "Cancel");
  private ExtJButton okButton = new ExtJButton(bundle, "OK");
  private ButtonGroup optionGroup = new ButtonGroup();
  private ExtJRadioButton createWithDurationButton = new ExtJRadioButton(bundle, "Create_with_dura");
  private ExtJRadioButton createAsHammockButton = new ExtJRadioButton(bundle, "Create_as_hamm");
  private ExtJRadioButton deleteAssignmentsButton = new ExtJRadioButton(bundle, "Delete_asgns");

  /**
   * Constructor which sets up the dialog
   * @param task task that is having children placed under it
   */
  public ParentWithAssignmentsDialog(Task task)
  {
    // Modal dialog owned by the main frame; the constructor returns only after setup, and the
    // caller reads getFieldData once the dialog has been disposed.
    super(Client.getMainFrame(), bundle, "Parent_with_assignments", true);
    // Delete stays allowed unless a collapsed-summary or collapsed-line check below turns it off;
    // a task that is neither keeps it enabled.
    boolean deleteAllowed = true;
    // Deleting assignments needs the edit permission and the matching right
    if (task.isCollapsedSummary())
    {
      // Both the permission and the right are needed for a collapsed summary; failing either one
      // disables delete.
      if (!task.hasPermission(4))
      {
        deleteAllowed = false;
      }
      else if (!Client.getConfiguration().getRights().hasRight(Rights.rightBit7AltSet))
      {
        deleteAllowed = false;
      }
    }
    // Checked separately from the summary case, so a task that is both must pass both sets of
    // checks.
    if (task.isCollapsedLine())
    {
      if (!Client.getConfiguration().getRights().hasRight(Rights.rightBit4AltSet))
      {
        deleteAllowed = false;
      }
    }
    // Exactly one radio button ends up selected, so OK always maps to a nonzero option.
    deleteAssignmentsButton.setEnabled(deleteAllowed);
    // Select delete when allowed, else create with duration.
    if (deleteAllowed)
    {
      deleteAssignmentsButton.setSelected(true);
    }
    else
    {
      createWithDurationButton.setSelected(true);
    }

    // Content pane
    Container pane = getContentPane();
    pane.setLayout(new BorderLayout());
    pane.add(contentPanel, BorderLayout.CENTER);
    // Enter triggers OK, which records the current radio choice.
    getRootPane().setDefaultButton(okButton);

    // Content Panel
    contentPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    contentPanel.setLayout(new ExtGridBagLayout());

    // Button Panel
    buttonPanel.setLayout(new GridLayout(1, 3, 12, 0));
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);
    buttonPanel.add(helpButton);

    // Option group for the radio buttons
    optionGroup.add(createWithDurationButton);
    optionGroup.add(createAsHammockButton);
    optionGroup.add(deleteAssignmentsButton);

    // Message label
    messageArea.setWrapStyleWord(true);
    messageArea.setLineWrap(true);
    messageArea.setEditable(false);
    // Matches the panel so the read-only text area looks like a label.
    messageArea.setBackground(contentPanel.getBackground());
    messageArea.setBundleMessage(bundle, "TaskHasBecomeParentMsg", new Object[] {task.getDisplayName()});
    messageArea.setRows(4);
    // The message row is the only one with vertical weight, so it absorbs any extra height.
    contentPanel.add(messageArea, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));

    // Three options
    contentPanel.add(createWithDurationButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
    contentPanel.add(createAsHammockButton, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
    contentPanel.add(deleteAssignmentsButton, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));

    // Buttons all to the right
    contentPanel.add(buttonPanel, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

    // Listen for the buttons.
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    helpButton.addActionListener(this);

    // Size to contents.
    pack();
  }

  @Override
  public void addNotify()
  {
    // Fonts are applied here rather than in the constructor because the dialog font is only
    // reliable once the peer exists.
    super.addNotify();

    // Make sure the labels have the dialog font, and not the system font.
    messageArea.setFont(getFont());
  }

  /*
   * No stored size or position is reused; the dialog keeps its packed size.
   */
  {
    setPersistBounds(false);
  }

  /*
  * ActionListener interface
  */

  /**
   * Action has been performed.  Valid actions are all buttons.
   */
  @Override
  public void actionPerformed(ActionEvent ev)
  {
    // Option codes: 2 create with duration, 3 create as hammock, 4 delete assignments; cancel, or
    // closing the window, leaves 0.
    if (ev.getSource() == okButton)
    {
      if (createWithDurationButton.isSelected())
      {
        selectedOption = 2;
      }
      else if (createAsHammockButton.isSelected())
      {
        selectedOption = 3;
      }
      else if (deleteAssignmentsButton.isSelected())
      {
        selectedOption = 4;
      }

      dispose();
    }
    else if (ev.getSource() == cancelButton)
    {
      dispose();
    }
    else if (ev.getSource() == helpButton)
    {
      // Help leaves the dialog open and the selection unchanged.
      openHelp(null);
    }
  }

  /**
   * Returns 0 for cancel, otherwise 2, 3 or 4 as set on OK.
   */
  public int getFieldData()
  {
    return selectedOption;
  }
}
