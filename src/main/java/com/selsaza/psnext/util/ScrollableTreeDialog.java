/*
 * Builds a dialog that shows a caller-supplied tree in a scroll pane above a right-aligned row of
 * OK, Cancel and Help buttons. The constructors store the tree and the read-only flag before
 * calling initialize, because buildLayout reads both of them. OK sets the result to 1 and Cancel
 * sets it to 0, and both dispose of the dialog; getFieldData returns that value afterwards.
 */
package com.selsaza.psnext.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

public class ScrollableTreeDialog extends ExtJDialog
{
  public JPanel contentPanel = new JPanel();

  public JPanel treePanel = new JPanel();
  public JPanel bottomPanel = new JPanel();
  public JPanel buttonPanel = new JPanel();
  public FlowLayout bottomLayout = new FlowLayout();
  public GridLayout buttonLayout = new GridLayout();
  public BorderLayout contentLayout = new BorderLayout();
  public Border contentBorder;
  public Border bottomBorder;
  public ExtJButton okButton = new ExtJButton();

  public ExtJButton cancelButton = new ExtJButton();
  public ExtJButton helpButton = new ExtJButton();
  public JScrollPane scrollPane = new JScrollPane();
  /**
   * Button labels come from this class-wide bundle, not from the bundle passed to a constructor,
   * because the constructor argument is only forwarded to the superclass.
   */
  public static ResourceBundle resources = ExtResourceBundle.forBaseName("util.ScrollableTreeDialog");
  public boolean readOnly;
  public ExtJTree tree;
  /**
   * Starts at 0, so a dialog closed other than through OK reads as cancelled unless OK was pressed
   * earlier.
   */
  private int result;

  public ScrollableTreeDialog(Frame parent, ResourceBundle resources, String title, ExtJTree tree)
  {
    // Defaults to an editable dialog with OK enabled.
    this(parent, resources, title, tree, false);
  }
  public ScrollableTreeDialog(Frame parent, ResourceBundle resources, String title, ExtJTree tree, boolean readOnly) {
    // The tree must be assigned before initialize, since buildLayout places it in the scroll pane.
    super(parent, resources, title, true);
    this.tree = tree;
    this.readOnly = readOnly;
    initialize();
  }

  public ScrollableTreeDialog(Frame parent, ResourceBundle resources, String dialogTitle, Object[] title, ExtJTree tree) {
    this(parent, resources, dialogTitle, title, tree, false);
  }
  public ScrollableTreeDialog(Frame parent, ResourceBundle resources, String dialogTitle, Object[] title, ExtJTree tree, boolean readOnly) {
    super(parent, resources, dialogTitle, title, true);
    this.tree = tree;
    this.readOnly = readOnly;
    initialize();
  }

  /**
   * Any layout failure is reported rather than thrown, so the dialog may be left partly built.
   */
  public void initialize() {
    setName("dlgScrollableTree");
    try {
      buildLayout();
      pack();
    }
    catch (Exception exception) {
      ErrorProcessing.reportWithContext(exception, "Initialization error in ScrollableTreeDialog");
    }
  }

  /**
   * Returns 1 after OK and 0 after Cancel.
   */
  public int getFieldData() {
    return this.result;
  }

  private void buildLayout() throws Exception {
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(this.contentPanel, "Center");
    this.contentBorder = BorderFactory.createEmptyBorder(12, 12, 12, 12);
    this.contentPanel.setBorder(this.contentBorder);
    this.contentLayout.setVgap(12);
    this.contentLayout.setHgap(12);
    this.contentPanel.setLayout(this.contentLayout);
    // Both preferred and actual size are set to 600x400, so pack sizes the dialog around that
    // content area.
    this.contentPanel.setPreferredSize(new Dimension(600, 400));
    this.contentPanel.setSize(new Dimension(600, 400));
    this.treePanel.setLayout(new BorderLayout());
    // Alignment 2 is FlowLayout.RIGHT, which pushes the button group to the right edge.
    this.bottomLayout.setAlignment(2);
    this.bottomLayout.setHgap(0);
    this.bottomLayout.setVgap(0);
    this.bottomPanel.setLayout(this.bottomLayout);

    this.bottomBorder = BorderFactory.createEmptyBorder(2, 0, 0, 0);
    this.bottomPanel.setBorder(this.bottomBorder);

    this.buttonPanel.add(this.okButton, null);
    this.buttonPanel.add(this.cancelButton, null);
    this.buttonPanel.add(this.helpButton, null);

    // The default GridLayout is one row of equal-sized cells, so all three buttons get the same
    // width; switching layouts after the buttons were added still lays them out.
    this.buttonLayout.setHgap(5);
    this.buttonPanel.setLayout(this.buttonLayout);

    this.bottomPanel.add(this.buttonPanel, null);
    this.okButton.setBundleText(resources, "OK");
    this.okButton.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          ScrollableTreeDialog.this.onOk(event);
        }
      });
    this.cancelButton.setBundleText(resources, "Cancel");
    this.cancelButton.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          ScrollableTreeDialog.this.onCancel(event);
        }
      });
    this.helpButton.setBundleText(resources, "_Help");
    this.helpButton.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent event) {
          ScrollableTreeDialog.this.onHelp(event);
        }
      });
    // In read-only mode OK is disabled and Enter triggers Cancel, so the dialog cannot report 1.
    if (this.readOnly) {
      this.okButton.setEnabled(false);
      getRootPane().setDefaultButton(this.cancelButton);
    }
    else {
      getRootPane().setDefaultButton(this.okButton);
    }

    this.contentPanel.add(this.treePanel, "Center");
    this.treePanel.add(this.scrollPane, "Center");
    // The tree becomes the viewport view, so it scrolls when it is larger than 600x400 minus
    // borders and the button row.
    this.scrollPane.getViewport().add(this.tree, null);

    this.contentPanel.add(this.bottomPanel, "South");
  }

  public void onOk(ActionEvent event) {
    this.result = 1;
    dispose();
  }

  public void onHelp(ActionEvent event) {
    showHelp();
  }

  public void onCancel(ActionEvent event) {
    this.result = 0;
    dispose();
  }
}
