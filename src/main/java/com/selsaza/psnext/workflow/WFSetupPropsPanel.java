/*
 * Edits the description of the workflow item's form node and a check box tied to the item's
 * enabled flag. The constructor reads the form node once and builds the controls in initLayout,
 * then loads them through refreshState. save writes the text back to the node and the check box
 * back to the item. Node-change notifications are ignored, so the panel always works on the node
 * captured at construction; when that node is null, the controls are cleared and disabled and save
 * writes nothing.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJTextArea;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

public class WFSetupPropsPanel extends WFPanel implements ActionListener {
  public static ResourceBundle bundle = ExtResourceBundle.forBaseName("workflow.WFSetupPropsPanel");
  public static final String workflowSetupTitle = WFSetupPropsPanel.bundle.getString("Workflow_Setup");

  private Component owner;
  private Sandbox sandbox;
  public WorkFlowItem workFlowItem;
  public WorkFlowNode node;
  private boolean readOnly;
  private int mode;

  private ExtGridBagLayout layout = new ExtGridBagLayout();
  private ExtJTextArea textArea = new ExtJTextArea();
  private JScrollPane scrollPane = new JScrollPane();
  private ExtJTitledPanel titledPanel = new ExtJTitledPanel();
  private ExtJCheckBox saveOnStateChangeBox = new ExtJCheckBox();

  public WFStateTreePanel treePanel;

  public WFSetupPropsPanel(Component owner, WFStateTreePanel tree, Sandbox inSandbox,
                           WorkFlowItem item, int mode, boolean readOnly) {
    this.owner = owner;
    treePanel = tree;
    sandbox = inSandbox;
    workFlowItem = item;
    this.readOnly = readOnly;
    this.mode = mode;
    // The form node is read only here, so item must be non-null; a null form node leaves the panel
    // disabled once refreshState runs.
    node = workFlowItem.getFormNode();

    // build the visual components
    initLayout();
    // refreshState must follow initLayout, because it fills and enables the components created
    // there.
    this.refreshState();

    // show the contents
    validate();
    repaint();
  }

  /**
   * Initializes the components and layout of the panel.
   */
  private void initLayout() {
    setName("panelWFSetupProps");
    setLayout(layout);
    textArea.setCaretPosition(0);
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setViewportBorder(BorderFactory.createLoweredBevelBorder());
    textArea.setText("");
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    textArea.setMargin(new Insets(4, 4, 4, 4));
    setTextEditable(!readOnly);
    scrollPane.add(textArea, null);
    // The text area becomes the scroll pane's view, and word wrapping keeps long descriptions
    // scrolling vertically.
    scrollPane.setViewportView(textArea);
    titledPanel.setLayout(new ExtGridBagLayout());
    titledPanel.add(scrollPane,
      new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    titledPanel.setCompoundTitle(bundle, "Description");
    saveOnStateChangeBox.setTextFromBundle(bundle, "Save_on_state_change");
    saveOnStateChangeBox.setName("chkSaveOnStateChange");
    add(titledPanel,
      new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    // The check box gets its own zero-weight row only in mode 1, so in other modes the description
    // fills the whole panel.
    if (mode == 1) {
      add(saveOnStateChangeBox,
        new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }
  }

  /**
   * Called when the current state is changed.
   */
  @Override
  public void onNodeChanged(WorkFlowNode thenode) {
  }

  /**
   * Clears the description and enables or disables the controls.
   */
  public void setPanelEnabled(boolean enable) {
    // Emptying the text means a disabled panel never shows a stale description.
    setDescription("");
    textArea.setEnabled(enable);
    scrollPane.setEnabled(enable);
    saveOnStateChangeBox.setEnabled(enable);
    setTextEditable(enable);
    repaint();
  }

  /**
   * refreshState - Sets the enable state of the controls.
   */
  public void refreshState() {
    boolean enable = !readOnly;
    if (node != null) {
      setDescription(node.getDescription());
      scrollPane.setEnabled(enable);
      textArea.setEnabled(enable);
      setTextEditable(enable);
      // The box is enabled only when editable and in mode 1, but its selection is loaded from the
      // item in every mode.
      saveOnStateChangeBox.setEnabled(enable && (mode == 1));
      saveOnStateChangeBox.setSelected(workFlowItem.isEnabled());
    } else {
      // With no node there is nothing to show, so this clears the text and disables every control.
      setPanelEnabled(false);
    }
    setEnabled(!readOnly);
    repaint();
  }

  @Override
  public void actionPerformed(ActionEvent e) {
  }

  /**
   * Sets whether the description text can be edited.
   */
  public void setTextEditable(boolean enable) {
    textArea.setEditable(enable);
  }

  /**
   * Assigns descriptive text to the text area contained by this UI.
   */
  public void setDescription(String description) {
    textArea.setText(description);
    // Moving the caret to the start scrolls the view back to the top of newly loaded text.
    textArea.setCaretPosition(0);
  }

  /**
   * Extracts the description from the text area.
   */
  public String getDescription() {
    return textArea.getText();
  }

  /**
   * Save the changes from the UI to its model.
   */
  @Override
  public boolean save() {
    // The result is always true, so this card never blocks a card switch.
    boolean result = true;

    if (node != null) {
      // make sure the description data is updated
      String description = getDescription();
      node.setDescription(description);
      // This runs even when the box was never shown, because mode is not 1; it then writes back
      // the value refreshState loaded.
      workFlowItem.setEnabled(saveOnStateChangeBox.isSelected());
    }
    return result;
  }
}
