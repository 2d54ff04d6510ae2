package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJTextArea;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 *  Class used to display a simple panel with a single line of text stating there are no options to show.
 */    
public class UserOptionsNoOptionsPanel extends JPanel {
	
	/**
	 * Required for serializable.
	 */
	public static final long serialVersionUID = -7420874302494952822L;
	
	/** Message bundles */
        public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.UserOptionsNoOptionsPanel");
			
	/** Member variables */
	private ExtGridBagLayout layout = new ExtGridBagLayout();
	private ExtJTextArea messageArea = new ExtJTextArea();
	
	/**
	 *  Constructs the panel.
	 */
	public UserOptionsNoOptionsPanel() {
		try {	    
			initLayout();
		} catch (Exception exc) {
		 	ErrorProcessing.reportWithContext(exc, "Initialization of UserOptionsNoOptionsPanel failed");
		}
	}

	/** 
	 * Initializes the panel UI components.
	 */
	private void initLayout() throws Exception {
		this.setLayout(layout);
		
		// The label background makes the read-only text area look like a plain label.
		messageArea.setBackground(UIManager.getColor("Label.background"));
		messageArea.setFont(new Font("SansSerif", Font.BOLD, 12));
		messageArea.setBundleText(resourceBundle, "There_are_no_options_to_show");
		// Word wrapping lets the message reflow to the panel's width rather than being cut off.
		messageArea.setLineWrap(true);
		messageArea.setWrapStyleWord(true);
		messageArea.setEditable(false);
		// Not focusable, so keyboard traversal skips this message-only area.
		messageArea.setFocusable(false);
		
		// Weights of 1.0 and BOTH fill let the text take all the space, with a 12 pixel margin on
		// each side.
		this.add(messageArea, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
													 GridBagConstraints.BOTH, new Insets(12, 12, 12, 12), 0, 0));
	}
}
// end class UserOptionsNoOptionsPanel
