/*
 * Shows a block of plain or HTML text in a scrollable, read-only pane inside an option dialog,
 * with an optional check box under it, and returns an int result. The showMessage and showPrompt
 * overloads all funnel into the twelve-argument showMessage, which packs its arguments into a
 * MyRunnable and runs it on the Swing event thread. MyRunnable builds the panel, shows it through
 * ExtJOptionPane and stores the result, which showMessage reads back afterwards. The printPreview
 * flag on the current StaticContainer is shared state: while it is set, no dialog is shown and 0
 * is returned, and the check box writes that flag.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.framework.StaticContainer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.html.HTMLEditorKit;

public class ScrollableMsgDlg
{
  /**
   * Writes the flag that showMessage checks first, so setting it true makes every later call
   * return 0 at once.
   */
  public static void setPrintPreview(boolean enabled) { StaticContainer.getCurrentContainer().printPreview = enabled; }

  /**
   * Same as the full form with no help key.
   */
  public static int showMessage(Component parent, String text, String title, int optionType, int messageType, Icon icon, Object[] options, Object initialValue, boolean showCheckBox, String checkBoxText, boolean isHtml)
  {
    return showMessage(parent, text, title, optionType, messageType, icon, options, initialValue, showCheckBox, checkBoxText, isHtml, null);
  }

  public static int showMessage(Component parent, String text, String title, int optionType, int messageType, Icon icon, Object[] options, Object initialValue, boolean showCheckBox, String checkBoxText, boolean isHtml, String helpKey)
  {
    // While print preview is on, the call returns 0 without building anything, the same value a
    // plain message dialog returns.
    if (StaticContainer.getCurrentContainer().printPreview) {
      return 0;
    }
    if (!Util.canShowDialogs()) {
      return 0;
    }
    // Off the event thread, the dialog is built and shown on it through invokeAndWait, which
    // blocks this thread until run returns, so the result can be read right after.
    if (SwingUtilities.isEventDispatchThread() == false) {
      Object runnable = new MyRunnable(parent, text, title, optionType, messageType, icon, options, initialValue, showCheckBox, checkBoxText, isHtml, helpKey);
      try
      {
        SwingUtilities.invokeAndWait((Runnable)runnable);
        return MyRunnable.getResult((MyRunnable)runnable);
      } catch (Exception exception) {
        ErrorProcessing.report(exception);
        return MyRunnable.getResult((MyRunnable)runnable);
      }
    }

    // On the event thread, run is called directly, because invokeAndWait throws an Error when it
    // is called from that thread.
    Object runnable = new MyRunnable(parent, text, title, optionType, messageType, icon, options, initialValue, showCheckBox, checkBoxText, isHtml, helpKey);
    ((MyRunnable)runnable).run();
    return MyRunnable.getResult((MyRunnable)runnable);
  }

  public static int showMessage(Component parent, String text, String title, int optionType, int messageType, boolean isHtml) {
    return showMessage(parent, text, title, optionType, messageType, null, null, null, false, "", isHtml); }

  /**
   * An optionType of -1 gives a plain message dialog with HTML text, so the return value is 0.
   */
  public static int showMessage(Component parent, String text, String title, int messageType) {
    return showMessage(parent, text, title, -1, messageType, null, null, null, false, "", true); }

  public static int showMessage(Component parent, String text, String title, int messageType, boolean isHtml, String helpKey) {
    return showMessage(parent, text, title, -1, messageType, null, null, null, false, "", isHtml, helpKey); }

  public static int showMessage(Component parent, String text, String title, int messageType, boolean isHtml) {
    return showMessage(parent, text, title, -1, messageType, null, null, null, false, "", isHtml); }

  /**
   * A plain message dialog with HTML text, an optional check box and a help key.
   */
  public static int showMessage(Component parent, String text, String title, int messageType, boolean showCheckBox, String checkBoxText, String helpKey) {
    return showMessage(parent, text, title, -1, messageType, null, null, null, showCheckBox, checkBoxText, true, helpKey); }

  /**
   * Despite its name this shows a plain message dialog (optionType -1) with HTML text and returns
   * 0; only the check box makes it differ from showMessage.
   */
  public static int showPrompt(Component parent, String text, String title, int messageType, boolean showCheckBox, String checkBoxText) {
    return showMessage(parent, text, title, -1, messageType, null, null, null, showCheckBox, checkBoxText, true); }

  /**
   * Replaces the pane's content and moves the caret to the start; any exception is reported rather
   * than thrown.
   */
  public static void insertText(JEditorPane editorPane, String text, AttributeSet attributes) {
    try {
      // A null text empties the document instead of being passed to setText.
      if (text != null) editorPane.setText(text); else {
        editorPane.getDocument().remove(0, editorPane.getDocument().getLength());
      }

      // A caret at position 0 keeps the scroll pane showing the top of long text.
      editorPane.setCaretPosition(0);
    }
    catch (Exception exception) {
      ErrorProcessing.reportWithContext(exception, "Error displaying text in ScrollableMsgDlg.insertText():");
    }
  }

  /**
   * Carries the dialog arguments across to the event thread and keeps the dialog result for the
   * calling thread to read.
   */
  private static class MyRunnable
    implements Runnable
  {
    public Component parent;
    public String text;
    public String title;
    public int optionType;
    public int messageType;
    public Icon icon;
    public Object[] options;
    public Object initialValue;
    public boolean showCheckBox;
    public String checkBoxText;
    public boolean isHtml;
    public String helpKey;
    /**
     * Stays 0 for plain message dialogs, since only the option-dialog branch assigns it.
     */
    private int result = 0;

    public MyRunnable(Component parent, String text, String title, int optionType, int messageType, Icon icon, Object[] options, Object initialValue, boolean showCheckBox, String checkBoxText, boolean isHtml, String helpKey) {
      this.parent = parent;
      this.text = text;
      this.title = title;
      this.optionType = optionType;
      this.messageType = messageType;
      this.icon = icon;
      this.options = options;
      this.initialValue = initialValue;
      this.showCheckBox = showCheckBox;
      this.checkBoxText = checkBoxText;
      this.isHtml = isHtml;
      this.helpKey = helpKey;
    }

    public void run() {
      assert (SwingUtilities.isEventDispatchThread()) : "Not in the EDT";

      JScrollPane scrollPane = new JScrollPane();
      scrollPane.setPreferredSize(new Dimension(525, 200));

      JEditorPane editorPane = new JEditorPane();
      // Style 0 is Font.PLAIN.
      editorPane.setFont(new Font("sansserif", 0, 12));
      if (this.isHtml) {
        editorPane.setContentType("text/html");
        editorPane.setEditorKit(new HTMLEditorKit());
      } else {
        editorPane.setContentType("text/plain");
      }
      editorPane.setEditable(false);
      editorPane.setMargin(new Insets(6, 6, 6, 6));
      editorPane.setName("tfEditPane");

      ScrollableMsgDlg.insertText(editorPane, this.text, null);
      scrollPane.setViewportView(editorPane);

      JPanel panel = new JPanel(new BorderLayout());
      ExtJCheckBox checkBox = new ExtJCheckBox();
      checkBox.setText(this.checkBoxText);
      checkBox.addItemListener(
        new ItemListener() {
          public void itemStateChanged(ItemEvent event) {
            // A state change of 1 is ItemEvent.SELECTED, so ticking the box turns print preview on
            // and makes later showMessage calls return 0 without a dialog.
            if (event.getStateChange() == 1)
              ScrollableMsgDlg.setPrintPreview(true); else {
              ScrollableMsgDlg.setPrintPreview(false);
            }
        }
        });
      // This runs after the listener is added, so the listener fires here too, but it only writes
      // back the value the flag already holds.
      checkBox.setSelected(StaticContainer.getCurrentContainer().printPreview);

      panel.add(scrollPane, "Center");
      panel.add(checkBox, "South");

      // The check box is always added to the panel and only hidden when it is not wanted.
      checkBox.setVisible(this.showCheckBox);

      panel.validate();
      // optionType -1 selects a plain message dialog whose outcome is discarded; any other value
      // shows an option dialog and keeps its return value as the result.
      if (this.optionType == -1)
        ExtJOptionPane.showMessage(this.parent, panel, this.title, this.messageType, this.helpKey);
      else
        this.result = ExtJOptionPane.showOptionDialogWithChoices(this.parent, panel, this.title, this.optionType, this.messageType, this.icon, this.options, this.initialValue, this.helpKey);
    }

    public static int getResult(MyRunnable runnable)
    {
      return runnable.result;
    }
  }
}
