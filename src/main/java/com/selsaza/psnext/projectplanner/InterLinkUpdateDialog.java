/*
 * Runs a modal dialog that lists link targets, which are projects and tasks, and applies InterLink
 * updates to the ones the user selects. The project constructor gathers the targets with
 * InterLink.collectLinks and drops Task entries unless the client rights report hasTertiaryBit7.
 * Update runs InterLink.applyToAll over the selection inside one transaction and broadcasts code
 * 101 only when it reports a change; the dialog stays open for further updates. The Update button
 * is enabled only while a row is selected.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.InterLink;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ArrayExtIterator;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJList;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog for updating all links of a specific project.
 */
public class InterLinkUpdateDialog extends ExtJDialog implements ActionListener, ListSelectionListener {
	/** key = InterLinkUpdateDialog */
	public static ResourceBundle messages = ExtResourceBundle.getBundle( "projectplanner.InterLinkUpdateDialog" );
	private Sandbox sandbox;
	private JPanel contentPanel = new JPanel();
	private ExtGridBagLayout contentLayout = new ExtGridBagLayout();
	private JPanel buttonPanel = new JPanel();
	private ExtJButton closeButton = new ExtJButton();
	private GridLayout buttonLayout = new GridLayout();
	private ExtJButton updateButton = new ExtJButton();
	private ExtJList targetList = new ExtJList();
	private ExtJLabel targetLabel = new ExtJLabel();
	private ExtJButton helpButton = new ExtJButton();
	/**
	 * The preferred size is set on this scroll pane in the constructor, so it controls the list's
	 * initial size after pack.
	 */
	public JScrollPane scrollPane = new JScrollPane();

	public InterLinkUpdateDialog( Sandbox sandbox, Project project ) {
		this( sandbox, collectTargets( project ) );
	}

	public InterLinkUpdateDialog( Sandbox sandbox, ExtIterator targets ) {
		super( Client.getFrame(), messages, "InterLink_Update", true );
		setName( "dlgUpdateInterLink" );
		this.sandbox = sandbox;
		try {
			// Despite its name, this builds the layout; a failure is reported and construction
			// continues.
			getFieldData();
		} catch ( Exception ex ) {
			ErrorProcessing.reportWithContext( ex, "Initialization error in InterLinkUpdateDialog" );
		}

		targetList.setModel( new IteratorListModel( targets ) );
		targetList.setCellRenderer( new TargetRenderer() );
		scrollPane.setPreferredSize( Util.dimension( 25, 10 ) );
		// The button starts disabled because the new list has no selection.
		updateButtonState();

		pack();

		updateButton.addActionListener( this );
		closeButton.addActionListener( this );
		helpButton.addActionListener( this );
		targetList.addListSelectionListener( this );
	}

	private static ExtIterator collectTargets( Project project ) {
		ArrayList ret = new ArrayList();
		InterLink.collectLinks( ret, project );
		// Without the right, task entries are removed and only project links stay updatable.
		if ( !Client.getConfiguration().getRights().hasTertiaryBit7() ) {
			// remove task links that cannot be updated.
			for ( int i = ret.size() - 1; i >= 0; --i ) {
				if ( ret.get(i) instanceof Task ) {
					ret.remove( i );
				}
			}
		}
		return new CollectionExtIterator( ret );
	}

	private void getFieldData() throws Exception {
		targetList.setName( "listInterLinkUpdateDlg" );
		contentPanel.setLayout( contentLayout );
		buttonPanel.setLayout( buttonLayout );
		closeButton.setBundleText( messages, "CloseBtn" );
		helpButton.setBundleText( messages, "_Help" );
		this.getRootPane().setDefaultButton( closeButton );
		buttonLayout.setColumns( 2 );
		buttonLayout.setHgap( 12 );
		updateButton.setBundleText( messages, "UpdateBtn" );
		targetLabel.setBundleText( messages, "TargetLbl" );
		targetList.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
		this.getContentPane().add( contentPanel );
		scrollPane.setViewportView( targetList );
		scrollPane.setEnabled( true );
		scrollPane.setBackground( Color.white );
		buttonPanel.add( updateButton, null );
		buttonPanel.add( closeButton, null );
		buttonPanel.add( helpButton, null );
		// The label is at row 1, the list at row 2 and the buttons at row 3; only the list row
		// takes extra space.
		contentPanel.add( scrollPane, new GridBagConstraints( 0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 6, 6, 6 ), 0, 0 ) );
		contentPanel.add( targetLabel, new GridBagConstraints( 0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 6, 6, 6, 6 ), 0, 0 ) );
		contentPanel.add( buttonPanel, new GridBagConstraints( 0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 6, 6, 6, 6 ), 0, 0 ) );

	}

	@Override
	public void actionPerformed( ActionEvent e ) {
		if ( e.getSource() == updateButton ) {
			// All selected targets are updated inside this single transaction.
			sandbox.getTransactionManager().beginTransaction( "Update_InterLink", 101 );
			// getSelectedValues returns the selected rows in list order.
			ArrayExtIterator items = new ArrayExtIterator(targetList.getSelectedValues());
			boolean update = InterLink.applyToAll( sandbox, items );
			sandbox.getTransactionManager().endTransaction();
			if ( update ) {
				// Listeners are told only when applyToAll returns true.
				sandbox.getChangeBroadcaster().broadcast( this, 101 );
			}
		} else if ( e.getSource() == closeButton ) {
			dispose();
		} else if ( e.getSource() == helpButton ) {
			openHelp( "dlgUpdateInterlink" );
		}
	}

	/**
	 * getSelectedIndex is -1 with no selection, which disables Update.
	 */
	private void updateButtonState() {
		updateButton.setEnabled( targetList.getSelectedIndex() >= 0 );
	}

	@Override
	public void valueChanged( ListSelectionEvent e ) {
		updateButtonState();
	}

	/**
	 * Renders each target as HTML. The escaped project name is shown in bold, followed by a colon
	 * only if there are task notes, then the escaped task notes. Values that are neither Project
	 * nor Task render with empty text. The StringBuffer is passed as the value, and the default
	 * renderer shows its toString.
	 */
	static class TargetRenderer extends DefaultListCellRenderer {
		public TargetRenderer() {
		}

		@Override
		public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus ) {
			String projName = "";
			String taskName = "";
			if ( value instanceof Project ) {
				projName = ( ( Project )value ).getName();
			} else if ( value instanceof Task ) {
				projName = ( ( Task )value ).getProject().getName();
				taskName = ( ( Task )value ).getNotes();
			}
			StringBuffer buf = new StringBuffer();
			buf.append( "<HTML><B>" );
			buf.append( Util.escapeHtml( projName ) );
			if ( taskName.length() > 0 ) {
				buf.append( ": " );
			}
			buf.append( "</B>" );
			buf.append( Util.escapeHtml( taskName ) );
			buf.append( "</HTML>" );
			return super.getListCellRendererComponent( list, buf, index, isSelected, cellHasFocus );
		}
	}

}
