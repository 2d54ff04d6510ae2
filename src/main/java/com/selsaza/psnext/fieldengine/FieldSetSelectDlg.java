package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.fieldengine.FieldSetList.FieldSet;
import com.selsaza.psnext.framework.NamedItemListDialog;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBoxListCellRenderer;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJList;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.OKCancelHelpPanel;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.BitSet;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

/**
 * Dialog for selecting field sets.
 */
public class FieldSetSelectDlg extends ExtJDialog {
	/**
	 * Resource bundle for this class
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle.load( "fieldengine.FieldSetSelectDlg" );

	/** Panel that includes everything but the button panel. */
	private ExtJTitledPanel titledPanel = new ExtJTitledPanel();

	/** Scroll pane for the field set check box list */
	private JScrollPane scrollPane = new JScrollPane();

	/** Field set check box list */
	private JList checkBoxList = new CheckBoxList();

	/**
	 * Button for opening the field set editor.
	 */
	private ExtJButton addButton = new ExtJButton( resourceBundle, "Add_Maintain_Field_Sets_" );

	/**
	 * OK/Cancel buttons.
	 */
	private OKCancelHelpPanel buttonPanel = new OKCancelHelpPanel();

	/**
	 * Variable contains the boolean flag which determines if or not the user
	 * clicked the OK button to confirm the dialog.
	 */
	public boolean confirmed = false;

	/**
	 * The selected bits for this field.
	 */
	public BitSet selectedBits;

	/**
	 * The option flags of the field, used to check which field sets apply.
	 */
	public int options;

	/**
	 * The sandbox to which this belongs.
	 */
	public Sandbox sandbox;

	/**
	 * Maps field sets edited in the field set editor to their selection state.
	 */
	private HashMap<SerializableReferenceProvider,Boolean> selectionMap =
		new HashMap<SerializableReferenceProvider,Boolean>();

	/**
	 * Creates a new field set select dialog.
	 */
	public FieldSetSelectDlg( Sandbox sandbox, Field field, boolean readOnly ) {
		// The trailing true makes the dialog modal, so the caller blocks until it is disposed.
		super( Util.getParentFrame(), resourceBundle, "Field_Set_Selector", true );

		// Get the selected options
		selectedBits = field.toBitSet();

		// Get the applicable options
		options = field.getProviderId();

		// Get the sandbox
		this.sandbox = sandbox;

		// A layout failure is printed and the dialog is still constructed, possibly incomplete.
		try {
			// Do the layout
			buildLayout( field.getName() );

			// In read-only mode only a Close button is shown
			if ( readOnly ) {
				// In read-only mode the list is disabled, and the renderer copies that state so
				// matching rows are drawn disabled too.
				checkBoxList.setEnabled( false );
				buttonPanel.okButton.setVisible( false );
				buttonPanel.cancelButton.setBundleText( resourceBundle, "Close" );
				this.addButton.setVisible( false );
				// In read-only mode the Cancel button serves as Close, so Enter triggers it.
				getRootPane().setDefaultButton( buttonPanel.cancelButton );
			} else
				getRootPane().setDefaultButton( buttonPanel.okButton );

			// Pack the dialog box
			pack();
		} catch ( Exception exception ) {
			exception.printStackTrace();
		}
	}

	/**
	 * Gets the field set bits edited by this dialog.
	 *
	 * @return the selected field sets
	 */
	public BitSet getFieldData() {
		return selectedBits;
	}

	/**
	 * Returns true if the OK button was used to confirm the field set
	 * selection.
	 */
	public boolean isConfirmed() {
		return confirmed;
	}

	/**
	 * Lays out the field set dialog box.
	 */
	private void buildLayout( String fieldName ) throws Exception  {
		// Set up layout of dialog
		getContentPane().setLayout( new BorderLayout() );

		// Add the button panel actions
		buttonPanel.helpButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent event ) {
				openHelp( "dlgFieldSetSelector" );
			}
		} );
		buttonPanel.cancelButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				// Cancel and Close only dispose; confirmed stays false.
				dispose();
			}
		} );

		buttonPanel.okButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				// The flag is set before dispose so isConfirmed reports true once the modal dialog
				// returns.
				confirmed = true;
				dispose();
			}
		} );

		// Build the data model
		updateModel();

		// Add the check box list to the scroll pane
		scrollPane.getViewport().add( checkBoxList, null );
		scrollPane.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED );

		// Add actions to the buttons
		addButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent event ) {
				NamedItemListDialog dlg = new NamedItemListDialog(
				sandbox, resourceBundle.getString( "Field_SetEditor" ), sandbox.getFieldSets(), null );
				dlg.setHelpId( "dlgFieldSetEditor" );
				dlg.show();
				// Selections are stored only when the editor was accepted and added new items. New
				// items start unselected, and then every item selected in the editor is marked
				// selected, so an item that is both new and selected ends as TRUE.
				if ( dlg.isOkPressed() ) {
					updateModel();
					if ( dlg.hasNewItems() ) {
						// Unselect new items
						for ( NamedItem item: dlg.getNewItems() )
							getSelectionMap( FieldSetSelectDlg.this ).put( (FieldSet)item, Boolean.FALSE );
						// Add selected items
						if ( dlg.hasSelectedItems() ) {
							for ( NamedItem item: dlg.getSelectedItems() )
								getSelectionMap( FieldSetSelectDlg.this ).put( (FieldSet)item, Boolean.TRUE );
						}
						// The whole accumulated map is passed on each time, so entries from
						// earlier editor sessions in this dialog are stored again.
						sandbox.storeSelections( FieldSet.class, getSelectionMap( FieldSetSelectDlg.this ) );
					}
				}
			}
		} );

		// Layout the one panel
		titledPanel.setLayout( new ExtGridBagLayout() );
		titledPanel.setTitleWithArgs( resourceBundle, "Field_Sets_for", new Object[] { fieldName } );
		int rowCount = 0;
		titledPanel.add( scrollPane,
		new GridBagConstraints( 0, rowCount++, 1, 1, 1, 1, GridBagConstraints.WEST,
		GridBagConstraints.BOTH, new Insets( 3, 0, 0, 0 ), 0, 0 ) );
		titledPanel.add( addButton,
		new GridBagConstraints( 0, rowCount++, 1, 1, 0, 0, GridBagConstraints.EAST,
		GridBagConstraints.NONE, new Insets( 3, 0, 0, 0 ), 0, 0 ) );

		// Put it all together
		getContentPane().setLayout( new ExtGridBagLayout() );
		// The titled panel takes all extra space; the button panel keeps its preferred size at the
		// lower right.
		getContentPane().add( titledPanel,
		new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
		GridBagConstraints.BOTH, new Insets( 3, 3, 3, 3 ), 0, 0 ) );
		getContentPane().add( buttonPanel,
		new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.EAST,
		GridBagConstraints.NONE, new Insets( 3, 3, 3, 3 ), 0, 0 ) );
	}

	/**
	 * Updates the model of the field sets.
	 */
	public void updateModel() {
		// The model keeps no copy of its own; every call reads sandbox.getFieldSets() again, so
		// size and rows always follow the sandbox's current list.
		AbstractListModel lm = new AbstractListModel() {
			public int getSize() {
				return ( sandbox.getFieldSets().size() );
			}

			public Object getElementAt( int index ) {
				return sandbox.getFieldSets().get( index );
			}
		};
		// Replacing the model makes the list redraw against the current field sets after edits in
		// the set editor.
		checkBoxList.setModel( lm );
	}

	/**
	 * Returns the selection map of the given dialog.
	 */
	public static HashMap getSelectionMap( FieldSetSelectDlg dialog ) {
		return dialog.selectionMap;
	}

	/**
	 * The check box list.
	 */
	public class CheckBoxList extends ExtJList {
		/**
		 * List of check boxes.
		 */
		public CheckBoxList() {
			super();
			setCellRenderer( new CellRenderer() );
			addMouseListener( new MouseAdapter() {
				public void mousePressed( MouseEvent e ) {
					int index = locationToIndex( e.getPoint() );
					// locationToIndex returns -1 when the list is empty.
					if ( -1 != index && isEnabled() ) {
						ListModel model = getModel();
						FieldSet fieldSet;
						fieldSet = (FieldSet)model.getElementAt( index );

						// A double click opens the field set for editing instead of toggling it,
						// so the flip made by its first press is undone.
						if ( e.getClickCount() > 1 ) {
							if ( e.getClickCount() == 2 && fieldSet.hasFlag( options ) ) {
								selectedBits.flip( fieldSet.fieldIndex );
								repaint();
							}
							FieldSetDialog dialog = new FieldSetDialog( fieldSet, options );
							dialog.show();
							// The model is rebuilt only when the edit was applied, so a cancelled
							// edit leaves the list as it was.
							if (  dialog.applied )
								updateModel();
						} else {
							// Determine if the selected field set provides
							// the options that is currently being asked
							if ( fieldSet.hasFlag( options ) ) {
								// Only field sets whose flags match this field's option flags can
								// be toggled; a click on any other row does nothing. The bit at
								// the set's fieldIndex is flipped in place, so the edit is visible
								// to getFieldData callers even when the dialog is cancelled.
								selectedBits.flip( fieldSet.fieldIndex );
								repaint();
							}
						}
					}
				}
			} );

			// Single selection keeps the row highlight apart from the check state, which lives
			// only in selectedBits.
			setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		}

		protected class CellRenderer extends ExtJCheckBoxListCellRenderer {
			public CellRenderer() {
			}

			public Component getListCellRendererComponent( JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus ) {
				super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );

				// Set the selected bit
				FieldSet fieldSet = (FieldSet)value;
				// A null row value has no field set, so it is shown unchecked and disabled.
				if ( null != fieldSet ) {
					if ( fieldSet.hasFlag( options ) ) {
						setSelected( selectedBits.get( fieldSet.fieldIndex ) );
						setEnabled( list.isEnabled() );
					} else {
						// A field set that does not match the option flags is drawn as checked and
						// disabled, so it never reflects or alters selectedBits.
						setSelected( true );
						setEnabled( false );
					}
				} else {
					// No field set for this row
					setSelected( false );
					setEnabled( false );
				}

				return ( this );
			}

		}
	}
}
