/*
 * Shows every simple field data operator in a single-selection list sorted by name, and lets the
 * user pick one as a function. The constructor fills the list after initComponents has wired up
 * the buttons, list listeners and layout. Selecting a row puts that operator's tooltip into the
 * description pane. OK, a double-click or the Enter default button stores the selection in
 * selectedFunction and disposes the dialog, so callers read that field once the dialog closes. A
 * right-click popup can also open a help edit dialog that renames the chosen operator or changes
 * its tooltip.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.help.ComponentHelpEditDialog;
import com.selsaza.psnext.help.PopupHelpEditListener;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJList;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ToolTipPane;
import com.selsaza.psnext.util.Util;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog is used to select a Function from
 * the available field data operators.
 */
public class FunctionChoiceDialog extends ExtJDialog {
  /*! Defines the resource bundle for this class. */
  public static ResourceBundle bundle = ExtResourceBundle.getBundle ("projectplanner.FunctionChoiceDialog"); //$NON-NLS-1$

  /* widget members */
  private ExtGridBagLayout layout = new ExtGridBagLayout ();
  private JScrollPane listScrollPane = new JScrollPane ();
  private JPanel buttonPanel = new JPanel ();
  /**
   * The list holds FieldDataOperator objects and shows their toString text, so the model casts
   * used elsewhere rely on only operators being inserted.
   */
  private ExtJList functionList = new ExtJList (new DefaultListModel ());
  private ExtJButton okButton = new ExtJButton ();
  private ExtJButton cancelButton = new ExtJButton ();
  
  /*! The selected Function, or null if none was chosen. */
  public FieldDataOperator selectedFunction = null;
  private ToolTipPane descriptionPane = new ToolTipPane ();
  private ExtJTitledPanel descriptionPanel = new ExtJTitledPanel ();
  private ExtJLabel descriptionLabel = new ExtJLabel ();
  private ExtJButton helpButton = new ExtJButton ();
  public GridLayout buttonLayout = new GridLayout ();
  
  /*! Creates a new dialog. */
  public FunctionChoiceDialog (JDialog parent) throws HeadlessException {
    // Any failure in the try block is reported and not rethrown, so the dialog is still created,
    // possibly with a partial layout or a partly filled list.
    super (parent, true);
    
    try {
      initComponents ();
      
      setSize (400, 500);

      // populate list with items, kept sorted by name
      ExtIterator iterator = FieldDataOperator.newOperatorIterator ();
      DefaultListModel listModel = (DefaultListModel) functionList.getModel ();
      // Operators that are not simple are skipped.
      for (iterator.reset (); iterator.hasNext ();) {
        FieldDataOperator operator = (FieldDataOperator) iterator.next ();
        if (operator.isSimple ()) {
          int index = 0;
          // Insertion sort: index stops at the first item the new operator sorts before under
          // Util.compareStrings, or reaches size() so the operator is appended; an equal name is
          // placed after the existing item because the test is strictly less than zero.
          for (index = 0; index < listModel.size (); index++) {
            FieldDataOperator listItem = (FieldDataOperator) listModel.get (index);
            if (Util.compareStrings (operator.toString (), listItem.toString ()) < 0) {
              break;
            }
          }
          listModel.insertElementAt (operator, index);
        }
      }

    } catch (Exception ex) {
      ErrorProcessing.reportWithContext (ex, "Initialization of FunctionChoiceDialog failed"); //$NON-NLS-1$
    }
  }

  /* layout components */
  private void initComponents () throws Exception {
    setBundleTitle (bundle, "FunctionDlg"); //$NON-NLS-1$

    getContentPane ().setLayout (layout);

    okButton.setBundleText (bundle, "OKBtn"); //$NON-NLS-1$
    okButton.addActionListener (new ActionListener () {
      public void actionPerformed (ActionEvent e) {
        onOk (e);
      }
    });

    cancelButton.setBundleText (bundle, "CancelBtn"); //$NON-NLS-1$
    cancelButton.addActionListener (new ActionListener () {
      public void actionPerformed (ActionEvent e) {
        onCancel (e);
      }
    });

    helpButton.setBundleText (bundle, "HelpBtn"); //$NON-NLS-1$
    helpButton.addActionListener (new ActionListener () {
      public void actionPerformed (ActionEvent e) {
        onHelp (e);
      }
    });

    descriptionPane.setContentType ("text/html"); //$NON-NLS-1$
    descriptionPane.setText ("<HTML><br><br></HTML>"); //$NON-NLS-1$
    descriptionPane.setEditable (false);
    descriptionLabel.setTextFromBundle (bundle, "Description"); //$NON-NLS-1$
    descriptionPanel.setTitleFromBundle (bundle, "Function_description"); //$NON-NLS-1$
    descriptionPanel.setLayout (new ExtGridBagLayout ());
    // The scroll pane wraps the HTML description pane; vertical scrolling is always shown and
    // horizontal never, so long text wraps and scrolls down.
    JScrollPane ttScrollPane = new JScrollPane (descriptionPane);
    ttScrollPane.setHorizontalScrollBarPolicy (JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    ttScrollPane.setVerticalScrollBarPolicy (JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    descriptionPanel.add (ttScrollPane,
        new GridBagConstraints (0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets (0, 0, 0, 0), 0, 0));

    buttonPanel.setLayout (buttonLayout);
    buttonPanel.add (okButton, null);
    buttonPanel.add (cancelButton, null);
    buttonPanel.add (helpButton, null);

    listScrollPane.getViewport ().add (functionList, null);

    buttonLayout.setHgap (12);
    // Of the extra vertical space, 0.7 goes to the function list and 0.3 to the description row
    // added below, which gives a 70/30 split when the dialog is resized.
    getContentPane ().add (listScrollPane,
        new GridBagConstraints (0, 1, 2, 1, 1.0, 0.7, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets (6, 6, 6, 6), 0, 0));
    getContentPane ().add (descriptionLabel,
        new GridBagConstraints (0, 2, 3, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                new Insets (0, 8, 0, 6), 0, 0));
    getContentPane ().add (ttScrollPane,
        new GridBagConstraints (0, 3, 3, 1, 1.0, 0.3, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets (0, 6, 6, 6), 0, 0));
    // The buttons sit in grid column 1 and anchor EAST without filling, so they stay right-aligned
    // at their preferred size.
    getContentPane ().add (buttonPanel,
        new GridBagConstraints (1, 4, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                new Insets (4, 6, 6, 6), 0, 0));

    functionList.addMouseListener (new MouseAdapter() {

      public void mouseClicked (MouseEvent e) {
        try {
          // Exceptions from the click handler are reported here so that they do not propagate into
          // the Swing event dispatch.
          onListClick (e);
        } catch (Throwable th) {
          ErrorProcessing.reportWithContext (th, "Exception caught in FunctionChoiceDialog.mouseClicked"); //$NON-NLS-1$
        }
      }

      // This field belongs to the anonymous listener, so the help edit listener is added at most
      // once for each dialog instance.
      private boolean helpEditListenerAdded = false;

      public void mousePressed (MouseEvent e) {
        if (Util.isHelpEditAllowed () && Util.isHelpEditActive () && !helpEditListenerAdded) {
          // The help edit listener is added to the dialog once, on the first press while help
          // editing is active.
          FunctionChoiceDialog.this.addMouseListener (new PopupHelpEditListener ());
          helpEditListenerAdded = true;
        }
        // Only the third mouse button opens the edit popup.
        if (e.getButton () == e.BUTTON3) {
          showPopupMenu (e);
        }
      }

      public void showPopupMenu (MouseEvent e) {
        JPopupMenu popup = new JPopupMenu ("Popup"); //$NON-NLS-1$
        JMenuItem menuItem = new JMenuItem ("Edit"); //$NON-NLS-1$
        popup.add (menuItem);
        // Selecting the row under the pointer first makes the Edit action act on the item that was
        // right-clicked rather than on an earlier selection.
        int index = getFunctionList (FunctionChoiceDialog.this).locationToIndex (new Point (e.getX (), e.getY ()));
        getFunctionList (FunctionChoiceDialog.this).setSelectedIndex (index);
        popup.show (e.getComponent (), e.getX (), e.getY ());

        // Attaching the listener after show still works because the menu item cannot fire until
        // this handler returns to the event queue.
        menuItem.addActionListener (new ActionListener () {
          public void actionPerformed (ActionEvent e) {
            // A JMenuItem uses its text as its default action command, so this matches the item
            // created above.
            if (e.getActionCommand ().equals ("Edit")) { //$NON-NLS-1$
              getFieldData ();
            }
          }
        });

      }
    });

    functionList.addListSelectionListener (new ListSelectionListener () {

      public void valueChanged (ListSelectionEvent e) {
        // A selection change that clears the selection gives null here, which clears the description.
        FieldDataOperator selected = (FieldDataOperator) getFunctionList (FunctionChoiceDialog.this).getSelectedValue ();

        // Besides user clicks, programmatic selection changes such as those from the popup also
        // refresh the description.
        setDescription (selected == null ? null : selected.getTooltip ());
      }
    });

    functionList.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);

    getRootPane ().setDefaultButton (okButton);
  }

  public void setDescription (String description) {
    descriptionPane.setText (description);
    // Moving the caret to 0 scrolls a long description back to its top.
    descriptionPane.setCaretPosition (0);
    // For null or empty text the pane gets fixed placeholder markup and is revalidated; this is
    // the only branch that calls revalidate.
    if (description == null || description.equals ("")) { //$NON-NLS-1$
      descriptionPane.setText ("<HTML><BR</HTML>"); //$NON-NLS-1$
      descriptionPane.revalidate ();
    }
  }

  /* allow double-click to select */
  public void onListClick (MouseEvent e) {
    if (e.getClickCount () > 1) {
      // A null event is passed because onOk ignores its argument.
      onOk (null);
    }
  }

  public void onCancel (ActionEvent event) {
    dispose ();
  }

  public void onOk (ActionEvent event) {
    // This is null when no row is selected, so pressing OK with nothing selected gives the same
    // result as cancelling.
    selectedFunction = (FieldDataOperator) functionList.getSelectedValue ();
    dispose ();
  }

  /* opens the help edit dialog for the selected function and applies its changes. */
  public void getFieldData () {

    // With no selection the index is -1 and the method does nothing.
    if (functionList.getSelectedIndex () >= 0) {
      FieldDataOperator fieldDataOperator = (FieldDataOperator) functionList.getSelectedValue ();
      String bundleName = fieldDataOperator.getBundleName ();
      String nameKey = fieldDataOperator.getResourceKey ();
      String name = fieldDataOperator.getLabel ();
      String tooltip = null;
      String stringId = null;
      String tooltipKey = fieldDataOperator.getTooltipKey ();
      String description = fieldDataOperator.getTooltip ();

      // Edits need a resource bundle; without one the user only gets a message.
      if (bundleName == null) {
        MessageDialog.showMessage ("Function " + fieldDataOperator.getDisplayName () + " does not have bundle setup to process edits."); //$NON-NLS-1$ //$NON-NLS-2$
        return;
      } else {
        ComponentHelpEditDialog helpDialog = new ComponentHelpEditDialog (Client.getMainFrame (), fieldDataOperator, bundleName,
             nameKey, name, tooltipKey, description);

        // When the help dialog's getFieldData returns true, the dialog is never shown and no
        // change is applied.
        if (helpDialog.getFieldData ()) {
          return;
        }

        helpDialog.show ();
        // Changes are applied only when getResult returns 1 and isChanged is true; any other
        // result discards them.
        if (helpDialog.getResult () == 1) {
          if (helpDialog.isChanged ()) {
            String text = helpDialog.getTextValue ();
            String tip = helpDialog.getTooltipValue ();
            // The name and the tooltip are updated independently, each only when the operator has
            // a resource key for it; a new tooltip is also shown at once in the description pane.
            if (nameKey != null) {
              fieldDataOperator.setDisplayName (text);
            }

            if (tooltipKey != null) {
              fieldDataOperator.setTooltip (tip);
              setDescription (tip);
            }
          }
        }
      }
    }

  }

  public void onHelp (ActionEvent event) {
    openHelp ("dlgChooseFunction"); //$NON-NLS-1$
  }

  /*! Returns the list of choices. */
  static public ExtJList getFunctionList (FunctionChoiceDialog selectionDlg) {
    // Static access to the private list, used by the anonymous listeners to reach it through the
    // outer instance.
    return selectionDlg.functionList;
  }
}
