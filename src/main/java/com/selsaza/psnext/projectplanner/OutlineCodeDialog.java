/*
 * Dialog that fills a chosen text field of every task in a project with a generated outline code
 * built from the shared RBS format. The constructor makes sure the current container holds a
 * format, builds the format panel and a combo of qualifying task fields, then lays out the
 * controls. On OK, the panel first saves its edits into that shared format. The tasks are then
 * walked in order, with LastCodeAtLevel remembering the last code issued at each depth. Each
 * writable task gets the prefix, its per-level codes joined by separators, and the suffix, all
 * inside one undo edit followed by an update event.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.RBSFormatPanel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.resourcemgr.RbsFormat;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Verify;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class OutlineCodeDialog extends ExtJDialog implements ActionListener
{
  static public ResourceBundle messages = ExtResourceBundle.loadBundle("projectplanner.OutlineCodeDialog");

  private Sandbox sandbox;
  private Project project;

  private OutlineCodeFormatPanel formatPanel;
  private ExtJComboBox fieldCombo = new ExtJComboBox();

  private ExtGridBagLayout gridBagLayout = new ExtGridBagLayout();
  private ExtJButton cancelButton = new ExtJButton(messages, "Cancel");
  private ExtJButton okButton = new ExtJButton(messages, "OK");
  private ExtJButton helpButton = new ExtJButton(messages, "_Help");
  private JPanel mainPanel = new JPanel();
  private GridLayout buttonLayout = new GridLayout();
  private JPanel buttonPanel = new JPanel();
  private ExtJLabel fieldLabel = new ExtJLabel();
  private Border emptyBorder;

  public OutlineCodeDialog(Sandbox sandbox, Project project) {
    super(Client.getMainFrame(), messages, "Generate_Outline_Code", true);

    this.sandbox = sandbox;
    this.project = project;

    // The format lives on the current container and is shared by the panel's getFormat and the
    // generation loop, so creating it here keeps both from reading null.
    if (StaticContainer.getCurrentContainer().rbsFormat == null) {
       StaticContainer.getCurrentContainer().rbsFormat = new RbsFormat();
    }
    formatPanel = new OutlineCodeFormatPanel();  

    // Candidate target fields come from the task field list, filtered through TextFieldCriteria.
    CriteriaExtIterator it = new CriteriaExtIterator(sandbox.getTaskFieldList().getFields(8203), new TextFieldCriteria());
    fieldCombo.setModel(new IteratorListModel(it, false));
    // Preselects the task name field as the default target.
    fieldCombo.setSelectedItem(sandbox.getTaskFieldList().nameField);

    // The layout is built before pack so the packed size covers every control.
    getFieldData();
    this.pack();

    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    helpButton.addActionListener(this);
  }

  /**
   * Places the format panel across both columns of row 0, the label and combo in row 1, and the
   * button panel across row 2, anchored right.
   */
  private void getFieldData() {
    fieldCombo.setName("cbField");
    emptyBorder = BorderFactory.createEmptyBorder(6, 6, 6, 6);
    fieldLabel.setLocalizedText(messages, "Target_field_");
    
    fieldLabel.setLabelFor(fieldCombo);
    
    mainPanel.setBorder(emptyBorder);
    this.getContentPane().add(mainPanel);
    mainPanel.setLayout(gridBagLayout);    
    buttonPanel.setLayout(buttonLayout);
    buttonLayout.setColumns(2);
    buttonLayout.setHgap(12);
    // Pressing Enter triggers OK, which starts generation at once.
    this.getRootPane().setDefaultButton(okButton);

    mainPanel.add(formatPanel, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0
        ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    mainPanel.add(fieldCombo, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
    buttonPanel.add(okButton, null);
    buttonPanel.add(cancelButton, null);
    buttonPanel.add(helpButton, null);
    mainPanel.add(fieldLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
    mainPanel.add(buttonPanel, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0
        ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == okButton) {
      // save must run first, because it writes the panel's edits into the shared format that the
      // loop below reads for the prefix, level strings, separators and suffix.
      formatPanel.save();

      // now loop through and generate the outline codes.
      Field field = (Field) fieldCombo.getSelectedItem();
      // Opens a single undo edit so every stored code is undone together; it is closed after the
      // loop.
      sandbox.getUndoManager().beginEdit("Save_Baseline", 101);
      // levels holds the last code issued at each depth, and lastLevel is the previous task's
      // depth, -1 before the first task, marking which stored codes still belong to the current
      // branch.
      LastCodeAtLevel levels = new LastCodeAtLevel();
      int lastLevel = -1;
      StringBuffer buf = new StringBuffer();

      ExtIterator it = project.getTasks();
      it.reset();
      while (it.hasNext()) {
        Task t = (Task) it.next();
        // The buffer is reused, so it is cleared and restarted with the prefix for each task.
        buf.setLength(0);
        buf.append(StaticContainer.getCurrentContainer().rbsFormat.getPrefix());
        int level = t.getOutlineLevel();

        // Ancestor levels reuse their stored code, and only the task's own level advances: for
        // tasks at levels 0, 1, 1, 0 the codes are S0; S0,S1; S0,next(S1); next(S0), where Sn is
        // getNthString(n) and next is nextValue.
        for (int i = 0; i <= level; ++i) {
          String code = null;

          // Codes deeper than the previous task belong to a finished branch, so they are ignored
          // and that level restarts from the format's nth string.
          if (i <= lastLevel) {
            code = levels.getCode(i);
          }

          if (code == null) {
            code = StaticContainer.getCurrentContainer().rbsFormat.getNthString(i);
            levels.setCode(i, code);
          } else if (i == level) {
            // it already exists, so we have to increment it
            code = FieldStringData.nextValue(code, (String) null);
            levels.setCode(level, code);
          }

          buf.append(code);

          // Separators go only between levels, so none follows the task's own code.
          if (i < level) {
            buf.append(StaticContainer.getCurrentContainer().rbsFormat.getNthSeparator(i));
          }
        }

        buf.append(StaticContainer.getCurrentContainer().rbsFormat.getSuffix());

        // now store it
        if (field.isWritable((FieldSandbox) sandbox, t, (Slot) null, (FieldContext) null)) {
          try {
            field.storeData(sandbox, t, new FieldStringData(sandbox, buf.toString()), null, null);
          } catch (FieldPutDataException ex) {
          }
        }
        lastLevel = level;
      }

      // Closes the undo edit opened before the loop.
      sandbox.getUndoManager().endEdit();

      dispose();

      // now update everything!
      sandbox.getEventDispatcher().fireUpdate(this, 101);
    } else if (e.getSource() == cancelButton) {
      dispose();
    } else if (e.getSource() == helpButton) {
    	openHelp("dlgGenerateOutlineCode");    
    }
  }

  /**
   * List indexed by outline level holding the most recent code issued at that depth. Entries past
   * lastLevel may be stale and are only ever overwritten, never removed.
   */
  class LastCodeAtLevel
  {
    private ArrayList codes;

    public LastCodeAtLevel() {
      codes = new ArrayList();
    }

    /**
     * Returns null for a level never reached, which the loop treats as starting that level anew.
     */
    public String getCode(int level) {
      if (level < codes.size()) {
        return (String) codes.get(level);
      }

      return null;
    }

    /**
     * Replaces an existing level or appends exactly the next one. The check requires levels to
     * fill without gaps, which holds because the loop sets depths from 0 upward.
     */
    public void setCode(int level, String code) {
      if (level < codes.size()) {
        codes.set(level, code);
      } else {
        Verify.check(level == codes.size());
        codes.add(code);
      }
    }
  }

  /**
   * Filters the combo's candidate fields: only Field objects that pass both tests in accepts are
   * offered, and any other object is rejected.
   */
  class TextFieldCriteria implements Criteria
  {
    public TextFieldCriteria() {}
    public boolean accepts(Object o) {
      if (o instanceof Field) {
        Field field = (Field) o;
        return (!field.isOptionOne() && field.getDataType2() == 2);
      }
      return false;
    }
    /**
     * Holds no state, so a new instance serves as the clone.
     */
    public Object clone() {
      return new TextFieldCriteria();
    }
  }

  /**
   * Format editor bound to the container's shared format, so saved edits reach the generation loop
   * in actionPerformed.
   */
  public class OutlineCodeFormatPanel extends RBSFormatPanel {
    public OutlineCodeFormatPanel() {
      super(true);
    }
    @Override
    public RbsFormat getFormat() {
      return StaticContainer.getCurrentContainer().rbsFormat;
    }
  }
}
