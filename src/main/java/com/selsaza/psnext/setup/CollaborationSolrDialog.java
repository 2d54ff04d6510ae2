/*
 * Modal-style tool window that reports how many documents the Solr server holds for the current
 * workgroup and lets the user clear them or rebuild them from a start position. The constructor
 * builds the layout once and fills the count label through getFieldData, which asks
 * SolrRequestProcessor for the count. The Clear and Rebuild handlers each confirm first, call the
 * processor, then query the count again and rewrite the label. Close disposes the dialog, and Help
 * opens the dialog's help page.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.SolrRequestProcessor;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJFormattedTextField;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * This dialog provides relevant functionality to directly interacting with a
 * Solr server for a workgroup such as rebuilding the document contents.
 */
public class CollaborationSolrDialog extends ExtJDialog {

  /**
   * Bundle for localizing Dialog strings
   */
  public static ResourceBundle bundle = ExtResourceBundle.forBaseName("setup.CollaborationSolrDialog");
  public ExtGridBagLayout layout = new ExtGridBagLayout();
  /**
   * Shows the workgroup name with the document count and is rewritten after each clear or rebuild.
   */
  public ExtJLabel indexedCountLabel = new ExtJLabel(false);
  public ExtJLabel startIndexLabel = new ExtJLabel(false);
  /**
   * Holds the document position passed to the rebuild; it starts at 0.
   */
  public ExtJFormattedTextField startIndexField = new ExtJFormattedTextField();
  public JPanel buttonPanel = new JPanel();
  public ExtJButton clearButton = new ExtJButton();
  public ExtJButton rebuildButton = new ExtJButton();
  public ExtJButton closeButton = new ExtJButton();
  public JPanel centerPanel = new JPanel();
  public JLabel statusLabel = new JLabel();
  public ExtJButton helpButton = new ExtJButton();
  public JPanel spacerPanel = new JPanel();
  /**
   * Its default constructor lays the four buttons out in one row with one equal-width column each.
   */
  public GridLayout buttonLayout = new GridLayout();

  /**
   * Dialog exists to show a form that will allow user to supply parameters which will determine how
   * documents will be added to the Solr server.
   *
   * @param owner the owning frame
   */
  public CollaborationSolrDialog(Frame owner) {
    super(owner, bundle, "Rebuild_Solr_Contents", true);
    // A failure while building or packing is reported, and the constructor still returns the
    // dialog.
    try {
      buildUi();
      pack();
    } catch (Exception exception) {
      ErrorProcessing.reportWithContext(exception,
              "Initialization of ForumNewTopicDialog failed");
    }
  }

  /**
   * Shows the dialog centered on the screen.
   */
  @Override
  public void show() {
    // Passing null centres the window on the screen, and this is done before showing so it opens
    // there.
    setLocationRelativeTo(null);
    super.show();
  }

  /**
   * Returns a long value that represents the number of documents stored in Solr.
   *
   * @return long numberOfDocuments
   */
  private long getFieldData() {
    // Returns -1 when the count request fails, after reporting the error, so the label then shows
    // -1.
    try {
      return SolrRequestProcessor.countDocumentsInSolr();
    } catch (final Throwable error) {
      ErrorProcessing.report(error);
    }
    return -1;
  }

  private void buildUi() throws Exception {
    getContentPane().setLayout(layout);
    startIndexField.setName("ftfRebuildStartIndex");

    // update the field data summary
    indexedCountLabel.setFormattedText(bundle,
            "Documents_currently_indexed", new Object[]{Client.getSession().getWorkgroup().getName(),
              Long.valueOf(getFieldData())});
    startIndexLabel.setBundleText(bundle, "Rebuild_starting_at_document");
    startIndexLabel.setLabelFor(startIndexField);

    // With invalid edits disallowed, keystrokes that would leave the text unparsable as a number
    // are refused, which lets onRebuild parse the text.
    startIndexField.setFormatterFactory(new DefaultFormatterFactory(
            new NumberFormatter()));
    ((NumberFormatter) startIndexField.getFormatter()).setAllowsInvalid(false);
    // The rebuild starts at document 0 unless the user changes this value.
    startIndexField.setValue(new Integer(0));
    startIndexField.setColumns(5);

    clearButton.setBundleText(bundle, "Clear_");
    // Setup default button beforehand, sets default button for all components.
    getRootPane().setDefaultButton(closeButton);
    // Clear and Rebuild get a preferred size of 79 by 27, while Close and Help get that as a
    // minimum size instead.
    clearButton.setPreferredSize(new Dimension(79, 27));
    clearButton.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        onClear(e);
      }
    });

    rebuildButton.setBundleText(bundle, "Rebuild_");
    rebuildButton.setPreferredSize(new Dimension(79, 27));
    rebuildButton.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        onRebuild(e);
      }
    });

    closeButton.setBundleText(bundle, "Close");
    closeButton.setMinimumSize(new Dimension(79, 27));
    closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        onClose(e);
      }
    });

    statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
    helpButton.setBundleText(bundle, "Help");
    helpButton.setMinimumSize(new Dimension(79, 27));
    helpButton.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        onHelp(e);
      }
    });

    centerPanel.setLayout(new ExtGridBagLayout());
    // Gaps of 12 pixels separate the buttons.
    buttonPanel.setLayout(buttonLayout);
    buttonLayout.setHgap(12);
    buttonLayout.setVgap(12);

    this.getContentPane().add(
            centerPanel,
            new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(6, 6, 6, 6), 0, 0));
    // Grid cells are as follows: row 0 holds the count label across three columns, row 1 holds the
    // label in column 0 and the field in column 1, row 2 holds the status label in column 1, and
    // row 3 holds the right-anchored button row across three columns.
    centerPanel.add(
            startIndexField,
            new GridBagConstraints(1, 1, 1, 1, 0.1, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
            new Insets(6, 0, 6, 6), 0, 0));
    centerPanel.add(
            startIndexLabel,
            new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(6, 6, 6, 6), 0, 0));
    centerPanel.add(
            indexedCountLabel,
            new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(6, 6, 6, 6), 0, 0));
    centerPanel.add(
            buttonPanel,
            new GridBagConstraints(0, 3, 3, 1, 0.1, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(
            8, 6, 6, 6), 0, 0));
    buttonPanel.add(clearButton, null);
    buttonPanel.add(rebuildButton, null);
    buttonPanel.add(closeButton, null);
    buttonPanel.add(helpButton, null);
    centerPanel.add(
            statusLabel,
            new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    // Padding for window size.
    centerPanel.add(
            spacerPanel,
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Clearing runs only after a Yes answer, and "*" is the argument passed. The label is refreshed
   * even if clearing failed, so it shows whatever count remains.
   */
  public void onClear(ActionEvent event) {
    if (MessageDialog.showConfirm(bundle, "WARNING_clear", "Clear_Solr_Document_Data_") == JOptionPane.YES_OPTION) {
      try {
        SolrRequestProcessor.clearDocumentsInSolr("*");
      } catch (final Throwable error) {
        ErrorProcessing.report(error);
      }
      // update the field data summary
      indexedCountLabel.setFormattedText(bundle,
              "Documents_currently_indexed", new Object[]{Client.getSession().getWorkgroup().getName(),
                Long.valueOf(getFieldData())});
    }
  }

  /**
   * The field text is parsed through its own number formatter, so "250" becomes 250L for the
   * rebuild. If parsing or the rebuild throws, the error is reported, nothing more is sent, and
   * the count is still refreshed.
   */
  public void onRebuild(ActionEvent event) {
    if (MessageDialog.showConfirm(bundle, "WARNING_rebuild", "Rebuild_Solr_Document_Data_") == JOptionPane.YES_OPTION) {
      try {
        SolrRequestProcessor.rebuildDocumentsInSolr(((Number) startIndexField.getFormatter()
                .stringToValue(startIndexField.getText())).longValue());
      } catch (final Throwable error) {
        ErrorProcessing.report(error);
      }
      // update the field data summary
      getFieldData();
      indexedCountLabel.setFormattedText(bundle,
              "Documents_currently_indexed", new Object[]{Client.getSession().getWorkgroup().getName(),
                Long.valueOf(getFieldData())});
    }
  }

  /**
   * Closes the window and releases its resources.
   */
  public void onClose(ActionEvent event) {
    dispose();
  }

  /**
   * The help page id must be set before showHelp opens it.
   */
  public void onHelp(ActionEvent event) {
    setHelpPage("dlgRebuildSolrContents");
    showHelp();
  }
}
