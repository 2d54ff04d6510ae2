/*
 * Shows a message label above a word-wrapped, vertically scrolling text area, with OK, Cancel and
 * Help buttons below. Every constructor ends in init, which lays out the components, fills in the
 * message and text, scrolls to the top and packs the window. OK stores 1 in result and Cancel
 * stores 0, and both then dispose the window, so callers read getResult once the dialog has
 * closed. configureCloseOnly turns the same layout into a read-only viewer with a single Close
 * button.
 */
package com.selsaza.psnext.util;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

public class TextAreaDialog extends ExtJDialog {

   /**
    * Shared by all instances and used for the button labels; the four-argument constructor has a
    * parameter of the same name that hides this field inside it.
    */
   public static ResourceBundle bundle = ExtResourceBundle.forBaseName( "util.TextAreaDialog" );

   // 0 when cancelled, 1 when accepted
   public int result = 0;
   public JPanel contentPanel = new JPanel();
   public BorderLayout borderLayout = new BorderLayout();
   public JScrollPane scrollPane = new JScrollPane();
   public JPanel buttonPanel = new JPanel();
   public JTextArea textArea = new JTextArea();
   public ExtJButton cancelButton = new ExtJButton();
   public JPanel centerPanel = new JPanel();
   public GridLayout centerLayout = new GridLayout();
   public JPanel southPanel = new JPanel();
   public GridLayout buttonLayout = new GridLayout();
   public FlowLayout southLayout = new FlowLayout();
   public ExtJButton okButton = new ExtJButton();
   public ExtJButton helpButton = new ExtJButton();
   public ExtJLabel messageLabel = new ExtJLabel();


   public TextAreaDialog( Frame parent ) {
      this( parent, "", "" );
   }

   public TextAreaDialog( Frame parent, String title, String text ) {
      super( parent, true, true );
      init( title, text );
   }

   /**
    * The title and the message label both come from titleKey in the supplied bundle;
    * setMessageFromBundle runs after init, so it replaces the plain text that init put on the
    * label.
    */
   public TextAreaDialog( Frame parent, ResourceBundle bundle, String titleKey, String text ) {
      super( parent, true, true );
      init( bundle.getString( titleKey ), text );
      setMessageFromBundle( bundle, titleKey );
   }

   public TextAreaDialog( Dialog parent, String title, String text ) {
      super( parent, true );
      init( title, text );
   }

   /**
    * Any exception from building the components is passed to ErrorProcessing instead of being
    * thrown, so the constructor still returns.
    */
   private void init( String title, String text ) {
      try {
         initComponents();
         setMessage( title );
         setText( text );
         textArea.setCaretPosition( 0 );
         // Packing comes last so the window is sized from the content panel's preferred size of
         // 400 by 275.
         pack();
      }
      catch ( Throwable e ) {
         ErrorProcessing.report( e );
      }
   }

   /**
    * Returns the OK button; configureCloseOnly uses it to hide that button.
    */
   public ExtJButton getFieldData() {
      return okButton;
   }

   public ExtJButton getCancelButton() {
      return cancelButton;
   }

   public int getResult() {
      return result;
   }

   public void setText( String s ) {
      textArea.setText( s );
      // Moves the caret back to the start so the scroll pane shows the beginning of the text and
      // not its end.
      textArea.setCaretPosition( 0 );
   }

   public String getText() {
      return( textArea.getText() );
   }

   public void setMessage( String s ) {
      messageLabel.setText( s );
   }

   public void setMessageFromBundle( ResourceBundle bundle, String key ) {
      messageLabel.setBundleText( bundle, key );
   }

   public void setEditable( boolean b ) {
      textArea.setEditable( b );
   }

   public void setTextFont( Font font ) {
      textArea.setFont( font );
   }

   public JTextArea getTextArea() {
      return textArea;
   }

   /**
    * This method reconfigures the dialog in such
    * a way that the text is read-only and only the
    * close button is available.
    */
   public void configureCloseOnly() {
      // The text becomes read-only, OK is hidden, and Cancel is relabelled Close and made the
      // default button, so Enter closes the dialog and result stays 0.
      textArea.setEditable( false );
      getFieldData().setVisible( false );
      getCancelButton().setBundleText( bundle, "Close" );
      getRootPane().setDefaultButton( getCancelButton() );
   }

   /**
    * Component Initialization
    */
   private void initComponents() throws Exception {
      setName( "dlgTextArea" );
      textArea.setName( "tfTextArea" );
      contentPanel.setLayout( borderLayout );
      // With the horizontal bar turned off, the line and word wrapping set below make long lines
      // break at word boundaries instead of scrolling sideways.
      scrollPane.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
      scrollPane.setViewportBorder( BorderFactory.createLoweredBevelBorder() );
      scrollPane.setBorder( BorderFactory.createEmptyBorder( 0, 12, 0, 12 ) );
      buttonPanel.setLayout( buttonLayout );
      textArea.setBorder( BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) );
      textArea.setText( "The text" );
      textArea.setLineWrap( true );
      textArea.setWrapStyleWord( true );
      cancelButton.setBundleText( bundle, "Cancel" );
      cancelButton.addActionListener(
         new ActionListener() {
            public void actionPerformed( ActionEvent evt ) {
               onCancel( evt );
            }
         }
      );
      centerPanel.setLayout( centerLayout );
      southPanel.setLayout( southLayout );
      // The no-argument GridLayout constructor sets one row, and GridLayout ignores the column
      // count when rows is nonzero, so the three buttons sit in one row of equal-width cells.
      buttonLayout.setColumns( 2 );
      buttonLayout.setHgap( 5 );
      southLayout.setAlignment( FlowLayout.RIGHT );
      southLayout.setHgap( 16 );
      southLayout.setVgap( 16 );
      okButton.setBundleText( bundle, "OK" );
      okButton.addActionListener(
         new ActionListener() {
            public void actionPerformed( ActionEvent evt ) {
               onOk( evt );
            }
         }
      );
      helpButton.setBundleText( bundle, "Help" );
      helpButton.addActionListener(
         new ActionListener() {
            public void actionPerformed( ActionEvent evt ) {
               onHelp( evt );
            }
         }
      );
      // Makes Enter accept the dialog.
      getRootPane().setDefaultButton( okButton );
      messageLabel.setBorder( BorderFactory.createEmptyBorder( 12, 12, 12, 12 ) );
      messageLabel.setText( "The label" );
      contentPanel.setMinimumSize( new Dimension( 400, 250 ) );
      contentPanel.setPreferredSize( new Dimension( 400, 275 ) );
      getContentPane().add( contentPanel );
      buttonPanel.add( okButton, null );
      buttonPanel.add( cancelButton, null );
      buttonPanel.add( helpButton, null );
      contentPanel.add( messageLabel, BorderLayout.NORTH );
      contentPanel.add( centerPanel, BorderLayout.CENTER );
      centerPanel.add( scrollPane, null );
      contentPanel.add( southPanel, BorderLayout.SOUTH );
      southPanel.add( buttonPanel, null );
      scrollPane.add( textArea, null );
      scrollPane.setViewportView( textArea );
   }

   /**
    * Close the dialog.
    */
   public void onCancel( ActionEvent have ) {
      // Callers cannot tell closing through Cancel apart from closing through Close.
      result = 0;
      dispose();
   }

   /**
    * Accept the dialog data, and close.
    */
   public void onOk( ActionEvent have ) {
      result = 1;
      dispose();
   }

   /**
    * Show the help for this dialog.
    */
   public void onHelp( ActionEvent have ) {
      showHelp();
   }
}
