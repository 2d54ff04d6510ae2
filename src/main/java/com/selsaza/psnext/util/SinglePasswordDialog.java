/*
 * Asks the user for a password in a masked field, with an optional body component below it and an
 * optional side component beside it. The long constructor sets the title and prompt from the
 * caller's bundle. It then calls initContent, which stores the components, builds the layout in
 * getFieldData, packs the window, loads the initial text and finally removes the Help button
 * through setHelpPage(null). OK, Cancel and Help reach onOk, onCancel and onHelp through the three
 * adapter listeners. onOk and onCancel record value and confirmed and dispose the dialog, so the
 * caller reads getValue and isConfirmed afterwards.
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

/** A simple dialog to get one password value from a user. Optionally may contain a body component below and a side
  * component beside the field.
**/

public class SinglePasswordDialog extends ExtJDialog 
{
   /**
    * The dialog's own bundle for the button texts; the caller's bundle supplies only the title and
    * the prompt.
    */
   public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("util.SinglePasswordDialog");

   public ExtJLabel label = new ExtJLabel();
   public JComponent bodyComponent = null;
   public JComponent sideComponent = null;
   public ExtGridBagLayout layout = new ExtGridBagLayout();
   /**
    * The tooltip key uses the tfSingleInput_ prefix plus the label's resource key, so a label
    * keyed Pwd gives tfSingleInput_Pwd_Tip.
    */
   public ExtJPasswordField passwordField = new ExtJPasswordField () {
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
    * Holds the password as a String after OK; it is null before the dialog closes and after
    * Cancel.
    */
   public String value = null;
   public boolean confirmed = false;

   //======================================================================
   public SinglePasswordDialog (Frame owner, ResourceBundle bundle, String titleKey, String promptKey) 
   {
      // No initial value; the field is preselected and there are no extra components.
      this (owner, bundle, titleKey, promptKey, null);
   }

   //======================================================================
   public SinglePasswordDialog (Frame owner, ResourceBundle bundle, String titleKey, String promptKey, String initialValue) 
   {
      this (owner, bundle, titleKey, null, promptKey, null, initialValue, null, null, true);
   }

   //======================================================================
   public SinglePasswordDialog (Frame owner, ResourceBundle bundle, String titleKey, Object [] titleArguments, String promptKey,
                                Object [] promptArguments, String initialValue, JComponent bodyComponent, JComponent sideComponent,
                                boolean selectAll)
   {
      // The owner frame is passed to the superclass so this dialog is tied to the caller's window.
      super (owner);
      setPersistBounds (false);
      
      setTitleFromBundle(bundle, titleKey, titleArguments);
      label.setFormattedText (bundle, promptKey, promptArguments);
      passwordField.setName("tfSinglePassword");
      label.setLabelFor(passwordField);
      
      // ResourceBundle.getString throws MissingResourceException when a key is absent; that
      // exception leaves the constructor, because the call sits outside initContent's try block.
      initContent (bundle.getString(titleKey), bundle.getString(promptKey), initialValue, bodyComponent, sideComponent, selectAll);
   }
   
   //======================================================================
   @Override
   public void setHelpPage (String helpPage)
   {
      super.setHelpPage (helpPage);
      // With no page, the button is hidden and also taken out of the panel, so OK and Cancel share
      // the button row.
      helpButton.setVisible (helpPage != null);
      if (helpPage == null)
         buttonPanel.remove (helpButton); // No help page: drop the Help button. 
   }
   
   //======================================================================
   public void initContent (String title, String promptValue, String initialValue, JComponent bodyComponent, JComponent sideComponent, boolean selectAll)
   {
      // Stored first, because getFieldData reads these fields to decide which optional cells to
      // add.
      this.bodyComponent = bodyComponent;
      this.sideComponent = sideComponent;
      
      // Layout errors are reported rather than thrown, and the rest of initContent still runs.
      try 
      {
         getFieldData ();
         pack ();
      }
      catch(Exception exception)
      {
         ErrorProcessing.reportWithContext (exception, "Initialization error in SinglePasswordDialog");
      }
      
      // Applied after getFieldData, which empties the field.
      if (initialValue != null)
         passwordField.setText(initialValue);
      
      if (selectAll) // Preload initial selection
      {
         // The selection starts at 0, and its end is moved only for a non-null value, so typing
         // replaces a preloaded password.
         passwordField.setSelectionStart(0); 
         if (initialValue != null)
            passwordField.setSelectionEnd(initialValue.length());
      }
      else // Prevent user from changing anything
         passwordField.setEditable(false);
      
      // Runs last, after getFieldData has added the Help button, so the removal takes effect. A
      // later setHelpPage with a real page makes the button visible again but does not put it back
      // into the panel.
      setHelpPage (null); // Don't need generic help
   }

   //======================================================================
   public void getFieldData ()
   {
      // Lays out the label across row 0, the field in row 1 with the optional side component in
      // column 1, the optional body in row 2 and the buttons at gridy 10; GridBagLayout gives the
      // empty rows between no height.
      setName ("dlgSinglePassword");
      getContentPane().setLayout (layout);
      cancelButton.setBundleText (resourceBundle, "Cancel");
      cancelButton.addActionListener(new SinglePasswordDialog_cancelButton_actionAdapter (this));
      okButton.setBundleText (resourceBundle, "OK");
      okButton.addActionListener(new SinglePasswordDialog_okButton_actionAdapter (this));
      // Pressing Enter in the field triggers OK.
      getRootPane ().setDefaultButton (okButton);
      buttonPanel.setLayout(buttonLayout);
      buttonLayout.setHgap (12);
      helpButton.setBundleText (resourceBundle, "_Help");
      helpButton.addActionListener(new SinglePasswordDialog_helpButton_actionAdapter (this));
      passwordField.setText("");
      
      getContentPane().add (label, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
      getContentPane().add (passwordField, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
      
      // With no body, the button row takes the spare height; with a body, the body takes it and
      // the button row gets 0.
      double buttonRowWeight = 1.0;
      if (bodyComponent != null)
      {
         getContentPane().add(bodyComponent, new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0 ,GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
         buttonRowWeight = 0.0;
      }
      if (sideComponent != null)
         getContentPane().add(sideComponent, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0 ,GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, new Insets(6, 0, 6, 6), 0, 0));
      
      getContentPane().add(buttonPanel, new GridBagConstraints(0, 10, 2, 1, 0.0, buttonRowWeight ,GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
      buttonPanel.add(okButton, null);
      buttonPanel.add(cancelButton, null);
      buttonPanel.add(helpButton, null);
   }

   //======================================================================
   public boolean isConfirmed ()
   {
      return confirmed;
   }

   //======================================================================
   /** Whether OK accepts an empty entry (true unless set otherwise). */
   private boolean allowEmpty = true;

   public void setAllowEmpty(boolean allowEmpty)
   {
      this.allowEmpty = allowEmpty;
   }

   public void onOk(ActionEvent e)
   {
      // An empty entry is refused when the caller asked for one: the dialog stays open.
      if (!allowEmpty && passwordField.getPassword().length == 0)
      {
         Toolkit.getDefaultToolkit().beep();
         passwordField.requestFocusInWindow();
         return;
      }
      confirmed = true;
      // getPassword returns a new char array on each call, and String.valueOf copies it into the
      // stored value.
      value = String.valueOf (passwordField.getPassword ());
      dispose();
   }
   
   //======================================================================
   public void onCancel(ActionEvent e)
   {
      confirmed = false;
      value = null;
      dispose();
   }
   
   //======================================================================
   public void onHelp (ActionEvent event)
   {
      // Reached only while the Help button is still in the panel; initContent removes it by
      // default.
      showHelp ();
   }

   public String getValue ()
   {
      return value;
   }

}
