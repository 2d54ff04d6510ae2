package com.selsaza.psnext.util;

import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * Panel with the three buttons OK Cancel and Help.
 */
public class OKCancelHelpPanel extends JPanel {

   /** 
    * Instantiates a new OK Cancel Help Panel 
    */
   public OKCancelHelpPanel () {
		this.setLayout (new GridLayout(1, 3, 12, 12)); // make the buttons equally wide
		cancelButton = new ExtJButton(resourceBundle, "Cancel");
		okButton = new ExtJButton(resourceBundle, "OK");
		helpButton = new ExtJButton(resourceBundle, "Help");

	   // The buttons are added in OK, Cancel, Help order, whatever order they were created in; the
	   // grid gives each one a third of the width.
	   this.add(okButton, null);
	   this.add(cancelButton, null);	   
		this.add(helpButton, null);
   }

	public ExtJButton cancelButton, okButton, helpButton;
	
	/**
	 * A static bundle shared by all instances; OkCancelHelpDialog also reads its button labels
	 * from it.
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("util.OKCancelHelpPanel");

}
