/*
 * Dialog that offers two ways to lay out the lowest level of a project's outline and passes the
 * choice to OutlineView.rearrange. The constructor builds the layout, packs, and then registers
 * the dialog as listener on its four buttons, so actionPerformed dispatches on the event source.
 * Either spread button runs the rearrangement with the include-project checkbox's current state
 * and closes the dialog. Cancel only closes, and help leaves the dialog open.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class OutlineRearrangeDialog extends ExtJDialog implements ActionListener
{
  static public ResourceBundle messages = ExtResourceBundle.loadBundle("projectplanner.OutlineRearrangeDialog");

  private Project project;

  private JPanel contentPanel = new JPanel();
  private JPanel buttonPanel = new JPanel();
  private ExtGridBagLayout contentLayout = new ExtGridBagLayout();
  private ExtJButton cancelButton = new ExtJButton();
  private ExtJButton helpButton = new ExtJButton();
  private ExtJTitledPanel spreadPanel = new ExtJTitledPanel();
  private ExtGridBagLayout spreadLayout = new ExtGridBagLayout();
  private ExtJButton spreadHorizButton = new ExtJButton();
  private ExtJButton spreadVertButton = new ExtJButton();
  private ExtJCheckBox includeProjectCheck = new ExtJCheckBox(messages, "_Include_project_node");
  private Border emptyBorder;
  private GridLayout buttonLayout = new GridLayout();

  /**
   * The layout is built before pack so the packed size covers all controls, and listeners are
   * attached last.
   */
  public OutlineRearrangeDialog(Project project) {
    super(Util.getActiveFrame());
    this.project = project;
    getFieldData();
    this.pack();

    spreadHorizButton.addActionListener(this);
    spreadVertButton.addActionListener(this);
    cancelButton.addActionListener(this);
    helpButton.addActionListener(this);
  }

  /**
   * Sets component names, localized texts and the title, then places the spread panel in row 0,
   * the checkbox in row 1 and the right-aligned button panel in row 3 of the content grid.
   */
  private void getFieldData() {
    this.setName("dlgOutlineRearrangeNodes");
    spreadHorizButton.setName("bSpreadHoriz");
    spreadVertButton.setName("bSpreadVert");
    this.setLocalizedTitle(messages, "Rearrange_nodes");
    this.emptyBorder = BorderFactory.createEmptyBorder(6, 6, 6, 6);
    contentPanel.setLayout(contentLayout);
    cancelButton.setLocalizedText(messages, "Cancel");
    helpButton.setLocalizedText(messages, "Help");
    spreadPanel.setLayout(spreadLayout);
    spreadHorizButton.setLocalizedText(messages, "Spread_horizontally_beneath");
    spreadVertButton.setLocalizedText(messages, "Spread_vertically_beneath");
    spreadPanel.setLocalizedTitle(messages, "Rearrange_lowest_level_");

    contentPanel.setBorder(this.emptyBorder);
    buttonLayout.setHgap(12);
    buttonPanel.setLayout(buttonLayout);
    // A non-opaque button panel lets the content panel's background show behind the buttons.
    buttonPanel.setOpaque(false);
    buttonPanel.add(cancelButton, null);
    buttonPanel.add(helpButton, null);
    this.getContentPane().add(contentPanel);
    contentPanel.add(buttonPanel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
        ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(12, 6, 6, 6), 0, 0));
    contentPanel.add(spreadPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
        ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    // Both spread buttons stretch horizontally inside the titled panel, one per row.
    spreadPanel.add(spreadHorizButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0
        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
    spreadPanel.add(spreadVertButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0
        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
    contentPanel.add(includeProjectCheck, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
        ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * The second argument of rearrange is true only for the vertical button. The checkbox is read at
   * click time, so toggling it before choosing a button takes effect.
   */
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == spreadHorizButton) {
      OutlineView.rearrange(project, false, includeProjectCheck.isSelected());
      this.dispose();
    } else if (e.getSource() == spreadVertButton) {
      OutlineView.rearrange(project, true, includeProjectCheck.isSelected());
      this.dispose();
    } else if (e.getSource() == cancelButton) {
      this.dispose();
    } else if (e.getSource() == helpButton) {
      // Help opens the topic named after the dialog and keeps the dialog open.
      openHelp("dlgOutlineRearrangeNodes");
    }
  }
}
