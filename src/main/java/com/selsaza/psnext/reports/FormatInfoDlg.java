package com.selsaza.psnext.reports;

import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.OkCancelHelpDialog;

import java.awt.Dialog;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * A modal editor for a FormatInfo built on FormatInfoPanel. After OK, the edited value is in
 * formatInfo.
 */
public class FormatInfoDlg extends OkCancelHelpDialog {
  public static final ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("reports.FormatInfoDlg");

  /** FormatInfo object for which we will show a dialog.
   */
  public FormatInfo formatInfo;

  /** FormatInfo panel mode
   */
  public int panelMode;

  /**
   * An additional key value that must be used if several formatInfoDlgs
   * are opened from within the same dialog instance.
   */
  public String dialogKey;

  private FormatInfoPanel panel;
  /** Constructor.
   * @param formatInfo Format to modify.
   * @param dialog Owner dialog of the format info dialog.
   * @param bundle Resource bundle of the dialog.
   * @param dialogKey Additional dialog key.
   */
  public FormatInfoDlg(FormatInfo formatInfo, Dialog dialog, ResourceBundle bundle, String dialogKey) {
    // The default panel mode is 4.
    this(formatInfo, dialog, bundle, dialogKey, 4);
  }
  /** Constructor.
   * @param formatInfo Format to modify.
   * @param dialog Owner dialog of the format info dialog.
   * @param bundle Resource bundle of the dialog.
   * @param dialogKey Additional dialog key.
   * @param panelMode Mode of the format info panel.
   */
  public FormatInfoDlg(FormatInfo formatInfo, Dialog dialog, ResourceBundle bundle, String dialogKey, int panelMode) {
    super(dialog, bundle, dialogKey);


    // These fields are set before initialize() because createContentPanel reads formatInfo and
    // panelMode.
    this.formatInfo = formatInfo;
    this.panelMode = panelMode;
    this.dialogKey = dialogKey;

    initialize();
  }


  @Override
  public Object getDialogKey() {
    // The class name plus dialogKey gives each dialog opened from the same owner its own key. A
    // null key becomes the text "null".
    return getClass() + dialogKey;
  }

  /** Get data from fields.
   * @return true if data correct.
   */
  @Override
  public boolean getFieldData() {
    // formatInfo is replaced by the panel's format object, so callers must read this field rather
    // than the object they passed in.
    formatInfo = panel.format;
    return true;
  }

  /** Part of abstract implementation.
   * @return The content panel.
   */
  @Override
  public JPanel createContentPanel() {
    panel = new FormatInfoPanel(panelMode);
    panel.loadFormat(formatInfo, null);
    return panel;
  }
}
