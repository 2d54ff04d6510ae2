/*
 * Asks the user for one line of text in a labelled field, with an optional body component below
 * the field and an optional side component to its right. Every public constructor ends in the
 * ten-argument one, which sets the title and prompt from the caller's bundle and then calls
 * initContent. initContent stores the extra components, builds the layout in getFieldData, packs
 * the window and loads the initial text. Clicks on OK, Cancel and Help reach onOk, onCancel and
 * onHelp through the three adapter listeners. onOk and onCancel set value and confirmed and then
 * dispose the dialog, so the caller reads getValue and isConfirmed after it closes.
 */
package com.selsaza.psnext.util;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;
import java.awt.Toolkit;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** A simple dialog to get and display one string value from a user. Optionally may contain a body component below the 
  * text field.
**/

public class SingleInputDialog extends ExtJDialog 
{
   /**
    * Shared bundle for the dialog's own button texts; the bundle passed by the caller supplies
    * only the title and the prompt.
    */
   public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("util.SingleInputDialog");

   public ExtJLabel label = new ExtJLabel();
   public JComponent bodyComponent = null;
   public JComponent sideComponent = null;
   public ExtGridBagLayout layout = new ExtGridBagLayout();
   /**
    * The tooltip key is built from the label's resource key, so a label keyed Name gives
    * tfSingleInput_Name_Tip.
    */
   public ExtJTextField inputField = new ExtJTextField () {
      @Override
      public String getTipTitle ()
      {
         return "tfSingleInput_" + label.getResourceKey () + "_Tip";
      }
   };
   public JPanel buttonPanel = new JPanel();
   public ExtJButton cancelButton = new ExtJButton();
   public ExtJButton okButton = new ExtJButton();
   public GridLayout buttonLayout = new GridLayout();
   public ExtJButton helpButton = new ExtJButton();

   /**
    * Holds the entered text after OK; it is null before the dialog closes and after Cancel.
    */
   public String value = null;
   /**
    * True only after OK has passed the empty-entry check; false by default and after Cancel.
    */
   public boolean confirmed = false;

   //======================================================================
   public SingleInputDialog 
   (
      Frame owner,
      ResourceBundle bundle,
      String titleKey,
      Object [] arguments, 
      String promptKey,
      Object [] promptArguments, 
      String initialValue
   )

   {
      // No body or side component, and the initial text is preselected.
      this (owner, bundle, titleKey, arguments, promptKey, promptArguments, initialValue, null, null, true);
   }

   //======================================================================
   public SingleInputDialog 
   (
      Frame owner,
      ResourceBundle bundle,
      String titleKey,
      String promptKey 
   )

   {
      // No initial value, so the field starts empty.
      this (owner, bundle, titleKey, promptKey, null);
   }

   //======================================================================
   public SingleInputDialog 
   (
      Frame owner,
      ResourceBundle bundle,
      String titleKey,
      String promptKey, 
      String initialValue
   )

   {
      this (owner, bundle, titleKey, null, promptKey, null, initialValue, null, null, true);
   }

   //======================================================================
   public SingleInputDialog 
   (
      Frame owner,
      ResourceBundle bundle,
      String titleKey,
      String promptKey, 
      String initialValue,
      JComponent bodyComponent
   )

   {
      this (owner, bundle, titleKey, null, promptKey, null, initialValue, bodyComponent, null, true);
   }

   //======================================================================
   public SingleInputDialog 
   (
      Frame owner,
      ResourceBundle bundle,
      String titleKey,
      String promptKey, 
      String initialValue,
      JComponent bodyComponent,
      boolean selectAll
   )

   {
      // With selectAll false, initContent makes the field read-only.
      this (owner, bundle, titleKey, null, promptKey, null, initialValue, bodyComponent, null, selectAll);
   }

   //======================================================================
   public SingleInputDialog 
   (
      Frame owner,
      ResourceBundle bundle,
      String titleKey,
      String promptKey, 
      String initialValue,
      JComponent bodyComponent,
      JComponent sideComponent,
      boolean selectAll
   )

   {
      this (owner, bundle, titleKey, null, promptKey, null, initialValue, bodyComponent, sideComponent, selectAll);
   }

   //======================================================================
   public SingleInputDialog
   (
      Frame owner,
      ResourceBundle bundle,
      String titleKey,
      Object [] titleArguments, 
      String promptKey,
      Object [] promptArguments, 
      String initialValue,
      JComponent bodyComponent,
      JComponent sideComponent,
      boolean selectAll
   )
   {
      super (owner);
      setPersistBounds (false);
      setTitleFromBundle (bundle, titleKey, titleArguments);
      label.setFormattedText (bundle, promptKey, promptArguments);
      inputField.setName("tfSingleInput");
      label.setLabelFor(inputField);
      // ResourceBundle.getString throws MissingResourceException when a key is absent, and that
      // exception leaves the constructor, because the call sits outside initContent's try block.
      initContent (bundle.getString(titleKey), bundle.getString(promptKey), initialValue, bodyComponent, sideComponent, selectAll);
   }

   //======================================================================
   @Override
   public void setHelpPage (String helpPage)
   {
      super.setHelpPage (helpPage);
      // Visibility follows whether a help page exists. With no page, the button is also taken out
      // of the panel, so the button row's GridLayout splits the row between OK and Cancel only.
      helpButton.setVisible (helpPage != null);
      if (helpPage == null)
         buttonPanel.remove (helpButton); // No help page: drop the Help button. 
   }

   //======================================================================
   public void initContent 
   (
      String title,
      String promptValue, 
      String initialValue,
      JComponent bodyComponent,
      JComponent sideComponent,
      boolean selectAll
   )
   {
      // Stored before getFieldData runs, because getFieldData reads these fields to decide whether
      // to add the body and side cells.
      this.bodyComponent = bodyComponent;
      this.sideComponent = sideComponent;
      
      // A failure while building the layout is reported rather than thrown. The constructor still
      // returns a dialog, possibly incomplete, and the initial value below is still applied.
      try 
      {
         getFieldData ();
         pack ();
      }
      catch(Exception exception)
      {
         ErrorProcessing.reportWithContext (exception, "Initialization error in SingleInputDialog");
      }
      
      // Applied after getFieldData, which sets the field to an empty string; a null initial value
      // leaves it empty.
      if (initialValue != null)
         inputField.setText(initialValue);

      if (selectAll) // Preload initial selection
      {
         // The selection starts at 0. Its end moves only for a non-null value: Report2 selects all
         // seven characters, so the first keystroke replaces them.
         inputField.setSelectionStart(0); 
         if (initialValue != null)
            inputField.setSelectionEnd(initialValue.length());
      }
      else // Prevent user from changing anything
         inputField.setEditable(false);
   }

   //======================================================================
   public void getFieldData ()
   {
      // Row 0 holds the label across two columns. Row 1 holds the field, whose weightx of 1 takes
      // the extra width, and the optional side component in column 1. Row 2 holds the optional
      // body, and the buttons sit at gridy 10; GridBagLayout gives the empty rows 3 to 9 no
      // height. Call this once per dialog: each call registers the button listeners again.
      setName("dlgSingleInput");
      getContentPane().setLayout(layout);
      cancelButton.setBundleText (resourceBundle, "Cancel");
      cancelButton.addActionListener(new SingleInputDialog_cancelButton_actionAdapter(this));
      okButton.setBundleText (resourceBundle, "OK");
      okButton.addActionListener(new SingleInputDialog_okButton_actionAdapter(this));
      // Pressing Enter in the field triggers OK.
      getRootPane ().setDefaultButton (okButton);
      buttonPanel.setLayout(buttonLayout);
      // The default GridLayout places the buttons in one row of equal-width cells, 12 pixels
      // apart.
      buttonLayout.setHgap(12);
      helpButton.setBundleText (resourceBundle, "_Help");
      helpButton.addActionListener(new SingleInputDialog_helpButton_actionAdapter(this));
      inputField.setText("");

      getContentPane().add(label, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
      getContentPane().add(inputField, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));

      // With no body, the button row takes the spare height, which keeps the field at the top and
      // the buttons at the bottom. With a body, the body takes the spare height (weighty 1) and
      // the button row gets 0.
      double buttonRowWeight = 1.0;
      if (bodyComponent != null)
      {
         getContentPane().add (bodyComponent, new GridBagConstraints (0, 2, 1, 1, 0.0, 1.0 ,GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
         buttonRowWeight = 0.0;
      }
      if (sideComponent != null)
         getContentPane().add (sideComponent, new GridBagConstraints (1, 1, 1, 1, 0.0, 0.0 ,GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, new Insets(6, 0, 6, 6), 0, 0));

      getContentPane().add(buttonPanel, new GridBagConstraints(0, 10, 2, 1, 0.0, buttonRowWeight ,GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
      // Order of addition is the on-screen order: OK, Cancel, Help.
      buttonPanel.add(okButton, null);
      buttonPanel.add(cancelButton, null);
      buttonPanel.add(helpButton, null);
      getRootPane ().setDefaultButton (okButton);
   }

   //======================================================================
   public String getValue ()
   {
      return value;
   }

   //======================================================================
   /** Shows the dialog with its top left corner at the given screen point. */
   public void showAt (int x, int y)
   {
      setLocation(x, y);
      setVisible(true);
   }

   public JTextField getInputField ()
   {
      // Returns the field itself, so callers can change its text or add listeners directly.
      return inputField;
   }

   //======================================================================
   /** Whether OK accepts an empty entry (true unless set otherwise). */
   private boolean allowEmpty = true;

   /**
    * Takes effect at the next OK press, because the check runs only inside onOk.
    */
   public void setAllowEmpty(boolean allowEmpty)
   {
      this.allowEmpty = allowEmpty;
   }

   public void onOk(ActionEvent e)
   {
      // An empty entry is refused when the caller asked for one: the dialog stays open.
      if (!allowEmpty && inputField.getText().length() == 0)
      {
         // The beep and the refocus are the only feedback; value and confirmed keep their earlier
         // values.
         Toolkit.getDefaultToolkit().beep();
         inputField.requestFocusInWindow();
         return;
      }
      // Kept in value so that getValue still answers after the window is disposed.
      this.value = inputField.getText();
      confirmed = true;
      dispose();
   }

   //======================================================================
   public void onCancel(ActionEvent e)
   {
      this.value = null;
      confirmed = false;
      dispose();
   }

   //======================================================================
   public void onHelp (ActionEvent event)
   {
      // Reached only while the Help button is still in the panel (see setHelpPage).
      showHelp ();
   }

   //======================================================================
   public boolean isConfirmed()
   {
      return confirmed;
   }
}
