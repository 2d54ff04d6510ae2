/*
 * Runs a modal dialog that edits one FormatInfo on behalf of one or more text block elements.
 * MultiFormatStatus first summarises font, colors, borders, text alignment and number alignment
 * across those elements as 1 (set on all), 0 (set on none) or -1 (mixed). The constructor shows
 * the panel with each aspect enabled only where it is not mixed. OK copies the panel's states back
 * into the same status object and sets saved, while Cancel only closes; callers then read saved
 * and getFieldData.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JPanel;

public class ReportFormatInfoDlg extends ExtJDialog {
  public static ResourceBundle bundle = ExtResourceBundle.forBaseName("reports.ReportFormatInfoDlg");

  public FormatInfoPanel panel;

  public boolean saved = false;

  public MultiFormatStatus fieldData;

  private ReportFormatInfoDlg(Dialog owner, ResourceBundle bundle, String dialogid, boolean modal, boolean remember) {
    super(owner, bundle, dialogid, modal, remember);
  }

  public FormatInfo getFieldData() {
    return panel.getFormat();
  }

  public ReportFormatInfoDlg(Dialog owner, FormatInfo data, MultiFormatStatus fieldData) {
    this(owner, bundle, "Format_Edit_Dialog", true, true);
    this.fieldData = fieldData;
    panel = new FormatInfoPanel(fieldData.elementKind);
    // Each flag is true only when that aspect is not mixed across the elements.
    panel.applyFormatFlags(data, null, fieldData.fieldAState != -1, fieldData.fieldPState != -1, fieldData.fieldIState != -1, fieldData.fieldNState != -1, fieldData.fieldOState != -1);
    JPanel downPanel = new JPanel();
    ExtJButton cancel = new ExtJButton();
    ExtJButton ok = new ExtJButton();
    ExtJButton help = new ExtJButton();
    GridLayout downLayout = new GridLayout();
    getContentPane().setLayout(new BorderLayout());
    cancel.setBundleText(bundle, "Cancel");
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        dispose();
      }
    });
    ok.setBundleText(bundle, "OK");
    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        saved = true;
        // Written through the shared fieldData reference, so the caller's status object receives
        // the new states.
        ReportFormatInfoDlg.this.fieldData.fieldAState = panel.getBorderState();
        ReportFormatInfoDlg.this.fieldData.fieldPState = panel.getColorState();
        ReportFormatInfoDlg.this.fieldData.fieldIState = panel.getFontState();
        ReportFormatInfoDlg.this.fieldData.fieldNState = panel.getTextAlignState();
        ReportFormatInfoDlg.this.fieldData.fieldOState = panel.getNumbersAlignState();
        dispose();
      }
    });
    help.setBundleText(bundle, "Help");
    help.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        showHelp();
      }
    });

    downPanel.setLayout(new ExtGridBagLayout());

    // Enter in the dialog triggers OK.
    getRootPane().setDefaultButton(ok);

    downLayout.setHgap(12);
    getContentPane().add(panel, BorderLayout.CENTER);
    getContentPane().add(downPanel, BorderLayout.SOUTH);
    downPanel.add(ok, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
    downPanel.add(cancel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
    downPanel.add(help, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
    pack();
  }

  public static class MultiFormatStatus {
    public int elementKind;

    public int fieldIState, fieldPState, fieldAState, fieldNState, fieldOState;

    /**
     * Taken from the first element; with no format on it every state stays 0.
     */
    public MultiFormatStatus(Report.TextBlockElement element) {
      elementKind = element.getIndent();
      FormatInfo data = element.getFormat();

      if (data != null) {
        fieldIState = data.fontSet ? 1 : 0;
        fieldPState = data.colorsSet ? 1 : 0;
        fieldAState = data.applyBorders ? 1 : 0;
        fieldNState = data.getAlignment() != -1 ? 1 : 0;
        fieldOState = data.getNumberAlignment() != -1 ? 1 : 0;
      }
    }

    /**
     * Merges one more element into the summary. For each aspect it becomes -1 when this element
     * sets it while earlier ones did not, differs from first, or lacks it while earlier ones had
     * it; once -1 it stays -1. first must not be null whenever this element has a format, since
     * the alignments are read from it.
     */
    public void mergeFrom(Report.TextBlockElement element, FormatInfo first) {
      if (elementKind != element.getIndent())
        elementKind = 6;

      FormatInfo data = element.getFormat();

      if (data != null) {
        if (data.fontSet) {
          if (fieldIState == 0 || data.fontDiffers(first))
            fieldIState = -1;
        } else if (fieldIState == 1)
          fieldIState = -1;
        if (data.colorsSet) {
          if (fieldPState == 0 || data.colorsDiffer(first))
            fieldPState = -1;
        } else if (fieldPState == 1)
          fieldPState = -1;
        if (data.applyBorders) {
          if (fieldAState == 0 || data.bordersDiffer(first))
            fieldAState = -1;
        } else if (fieldAState == 1)
          fieldAState = -1;
        if (data.getAlignment() != first.getAlignment())
          fieldNState = -1;
        if (data.getNumberAlignment() != first.getNumberAlignment())
          fieldOState = -1;
      } else {
        if (fieldIState == 1)
          fieldIState = -1;
        if (fieldPState == 1)
          fieldPState = -1;
        if (fieldAState == 1)
          fieldAState = -1;
        if (fieldNState == 1)
          fieldNState = -1;
        if (fieldOState == 1)
          fieldOState = -1;
      }
    }
  }
}
