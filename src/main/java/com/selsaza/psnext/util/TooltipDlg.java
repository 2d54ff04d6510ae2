/*
 * Shows a message as HTML in a modal dialog over the client's main frame, inside a fixed-size,
 * read-only scroll pane with an OK button. The constructor creates the text and scroll panes
 * before calling setMessage, because buildUi and setMessage both use them. The OK button and
 * closing the window both go through getFieldData, which disposes the dialog.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.client.Client;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

public class TooltipDlg extends ExtJDialog {
	// =================================================================
	// Class Fields

	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("util.TooltipDlg");

	// =================================================================
	// Fields

    public JPanel contentPanel = new JPanel();
    public JPanel buttonPanel = new JPanel();
    public ExtJButton okButton = new ExtJButton();
    private ToolTipPane textPane;
    private JScrollPane scrollPane;

    // Layout managers
    public FlowLayout buttonLayout = new FlowLayout();
    public BorderLayout contentLayout = new BorderLayout();
    public FlowLayout flowLayout = new FlowLayout();
    public GridLayout gridLayout = new GridLayout();
	
	// =================================================================
	// Constructors
	
	public TooltipDlg(String title, String message) {
		super(Client.getMainFrame(), title, true);
		textPane = new ToolTipPane();
		scrollPane = new JScrollPane(textPane);
		setMessage(message);
	}
	
	public void setMessage(String message) { 
    	// Turns on window events so that processWindowEvent is called on closing, even when no
    	// window listener has been added.
    	enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	    try {
	    	// Must run before setText below, because the pane has to be switched to HTML first for
	    	// the message to be read as markup.
	    	buildUi();
	    	// Fixes the scroll area at 500 by 200, so pack() sizes the dialog around that and not around
	    	// the length of the message.
	    	scrollPane.setPreferredSize(new Dimension(500, 200));
	    	textPane.setText(message);
	    	//--- Scroll to top if scrolled
	    	textPane.setCaretPosition(0);
	    }
	    catch(Exception ex) {
	    	// A failure here is only reported quietly, and the dialog is still packed and can
	    	// still be shown.
	    	ErrorProcessing.reportQuietlyWithContext(ex, "Initialization error in TooltipDlg");
	    }
	    pack();	// Resize the dialog based on the size of the individual items
	}
	
	private void buildUi() throws Exception { 
		textPane.setContentType("text/html");
		textPane.setEditable(false);
		// Long lines never get a horizontal bar. Only the height scrolls, and the vertical bar
		// appears only when the message is taller than the area.
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		contentPanel.setLayout(contentLayout);
		okButton.setHorizontalAlignment(SwingConstants.RIGHT);
		okButton.setBundleText(resourceBundle, "OK");
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onOkClicked(e);
			}
		});

		getContentPane().add(contentPanel, null);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 6, 6));
		buttonLayout.setAlignment(FlowLayout.RIGHT);
		buttonLayout.setHgap(0);
		buttonLayout.setVgap(0);
		buttonPanel.setLayout(buttonLayout);
		buttonPanel.add(okButton, null);
		// The button row sits along the bottom, and the scroll pane fills the rest of the dialog.
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);
		contentPanel.add(scrollPane, BorderLayout.CENTER);
	}

	
	// =================================================================
	// Events processing
	
    @Override
    public void processWindowEvent(WindowEvent e) {
    	// Closing the window takes the same getFieldData path as the OK button, and then the
    	// default handling runs.
    	if (e.getID() == WindowEvent.WINDOW_CLOSING) {
    		getFieldData();
    	}
    	super.processWindowEvent(e);
    }
    
    /**
     * Closes the dialog.
     */
    public void getFieldData() {
    	dispose();
    }
	
	public void onOkClicked(ActionEvent e) {
		getFieldData();
	}
}
