package com.selsaza.psnext.util;

import com.selsaza.psnext.client.Client;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A dialog with a content area containing the controls set up by the derived class, buttons
 * to accept, cancel the dialog, or get help.
 */
 
public abstract class OkCancelHelpDialog 
   extends ExtJDialog {

   /**
	 * content panel is to be filled with content by derived class
	 */
	private JPanel contentPanel;

	/**
    * buttons panel with all the buttons an their layout
    */
	private JPanel buttonPanel=new JPanel();

	/**
	 * cancel button
	 */
	private ExtJButton cancelButton = new ExtJButton();
	
	/**
	 * ok button
	 */
	private ExtJButton okButton = new ExtJButton();
	
	/**
	 * help button
	 */
	private ExtJButton helpButton = new ExtJButton();

	/**
	 * Set only when OK is pressed and getFieldData succeeds; it stays false after Cancel or after
	 * the dialog is closed.
	 */
	private boolean confirmed = false;

	/** 
	 * create the content panel and fill it with associated components
	 * @return panel with content to be displayed
	 */
	public abstract JPanel createContentPanel();
	
	/**
	 * copy data from fields to model
	 * @return false, if there is an error
	 */
	public abstract boolean getFieldData();

	/**
	 * Parametric Constructor.
	 * @param resB
	 * @param key
	 */
	public OkCancelHelpDialog(ResourceBundle resB, String key) {
		// The dialog is modal, with the main frame as parent.
		super(Client.getMainFrame(), true);
		initTitle(resB, key);
	}

	/**
	 * Constructor.
	 * @param parent the parent component
	 * @param resB
	 * @param key
	 */
	public OkCancelHelpDialog(Dialog parent, ResourceBundle resB, String key) {
		super(parent, true);
		initTitle(resB, key);
	}

	/**
	 * @param resB
	 * @param key
	 */
	public void initTitle(ResourceBundle resB, String key) {
		// Without a bundle, the key is used as the literal title, and a null key leaves the title
		// unset.
		if (resB == null){
			if (key != null) {
	         setTitle(key);
			}
		} else {
			setBundleTitle(resB, key);
		}
	}


	/**
	 * Initialize the dialog
	 */
	public void initialize()  {
		buildDialog(false,false);
	}
	
	/**
	 * Initialize the dialog with a content panel and buttons.
    * @param readOnly
    *           true if this dialog is only used for viewing
    * @param dynamic
    *           true if you want dynamic intelligent handling of controls
	 */
	public void buildDialog(boolean readOnly,boolean dynamic) {
		// Failures are reported rather than thrown, so callers receive no signal that building
		// failed.
		try {
			// create the content panel from derived class
			contentPanel=createContentPanel();
			if (readOnly) {
				// In read-only mode every control in the content panel is disabled before layout.
				Util.setEnabledRecursively(false,contentPanel);
			}
			// Must follow createContentPanel, because the layout adds contentPanel to the content
			// pane.
			layoutComponents(readOnly,dynamic);
			pack();
		} catch (Exception e) {
			ErrorProcessing.reportWithContext(e, "Initialization of OkCancelHelpDialog failed");
		}
	}

   /**
    * initialize the buttons handlers and layout them on the buttonPanel.
    * 
    * @param readOnly
    *           true if this dialog is only used for viewing
    * @param dynamic
    *           true if you want dynamic intelligent handling of controls
    * @throws Exception
    */
   private void layoutComponents(boolean readOnly, boolean dynamic) throws Exception {
	 // Listeners are added on every call, so buildDialog should run once per dialog, or each click
	 // fires its handler repeatedly.
	 cancelButton.setBundleText(OKCancelHelpPanel.resourceBundle, "Cancel");
	 cancelButton.addActionListener(new ActionListener(){
		   @Override
		   public void actionPerformed(ActionEvent evt) {onCancelClicked(evt);}
	   });
	 okButton.setBundleText(OKCancelHelpPanel.resourceBundle, "OK");
	  okButton.addActionListener(new ActionListener(){
		   @Override
		   public void actionPerformed(ActionEvent evt) {onOkClicked(evt);}
	   });
	   helpButton.setBundleText(OKCancelHelpPanel.resourceBundle, "Help");
	   helpButton.addActionListener(new ActionListener(){
		   @Override
		   public void actionPerformed(ActionEvent evt) {onHelpClicked(evt);}
	   });

	   this.getRootPane().setDefaultButton(okButton);
	   
	   // layout the buttons
	   buttonPanel.setLayout(new ExtGridBagLayout());
		
	   // The empty label in column 0 takes all the extra width (weight 1.0), which pushes the
	   // buttons to the right.
	   buttonPanel.add(new JLabel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
			GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 0, 3, 0), 0, 0));
		buttonPanel.add(okButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 0, 3, 0), 0, 0));
		// A 6-pixel gap separates the buttons, and Help also keeps 6 pixels on its right.
		buttonPanel.add(cancelButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 6, 3, 0), 0, 0));
		buttonPanel.add(helpButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                                            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 6, 3, 6), 0, 0));
		
		
       getContentPane().setLayout(new BorderLayout());
	   getContentPane().add(contentPanel, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
	   
	   // configuration-only options
	   if (readOnly) {
			// In read-only mode OK is hidden and Cancel is relabelled Close; it still only
			// disposes.
			okButton.setVisible(false);
			cancelButton.setBundleText(OKCancelHelpPanel.resourceBundle, "Close");
	   }
	}
	
	/**
	 * process okButton pressed
	 * @param evt
	 */
	public void onOkClicked(ActionEvent evt) {
	   // When getFieldData returns false, the dialog stays open and confirmed is left unchanged.
	   if (getFieldData()){
		       confirmed = true;
		       dispose();
	   	}
	}

	/**
	 * process cancelButton pressed
    */
	public void onCancelClicked(ActionEvent evt) {
	   dispose();
	}

	/**
	 * process helpButton pressed
	 */
	public void onHelpClicked(ActionEvent evt) {
		showHelp();
	}
   public boolean isConfirmed() 
   {
      return confirmed;
   }
}
