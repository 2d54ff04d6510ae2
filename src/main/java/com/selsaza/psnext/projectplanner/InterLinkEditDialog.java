/*
 * Runs a modal dialog where the user picks the project and optional task an InterLink reads from,
 * chooses a system map and edits field mappings. The constructor copies the maps of the caller's
 * link into a separate editLink, and every later edit goes to that copy. After each change,
 * updateFields refreshes the text, the enable states and the map panel's source from editLink and
 * the two checkboxes. Only an OK that passes the checks writes editLink back into the caller's
 * link with copyFrom and sets accepted. Callers read that flag through getFieldData once show
 * returns.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.InterLink;
import com.selsaza.psnext.framework.InterLinkMapEditPanel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.OutlineNode;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * Dialog for editing the parameters for an InterLink.
 */
public class InterLinkEditDialog extends ExtJDialog implements ActionListener {
	/** key = InterLinkEditDialog */
	public static ResourceBundle messages = ExtResourceBundle.getBundle( "projectplanner.InterLinkEditDialog" );

	public Sandbox sandbox;
	/**
	 * The caller's link; it is overwritten only on an accepted OK.
	 */
	private InterLink sourceLink;
	/**
	 * Working copy that all choosers, checkbox resets and the map panel write into.
	 */
	public InterLink editLink;
	public FieldDataProvider dataProvider;
	/**
	 * Set true only on the two OK paths that copy editLink into sourceLink; Cancel leaves it
	 * false.
	 */
	private boolean accepted = false;

	private JPanel contentPanel = new JPanel();
	private ExtGridBagLayout contentLayout = new ExtGridBagLayout();
	private ExtJTitledPanel dataSourcePanel = new ExtJTitledPanel();
	private ExtJTitledPanel sysMapPanel = new ExtJTitledPanel();
	private ExtJLabel sysMapLabel = new ExtJLabel( messages, "SysMapLabel" );
	private ExtJComboBox sysMapCombo = new ExtJComboBox();
	private ExtJTitledPanel userMapPanel = new ExtJTitledPanel();
	private InterLinkMapEditPanel mapEditPanel;

	private ExtGridBagLayout dataSourceLayout = new ExtGridBagLayout();
	private ExtJCheckBox projectCheck = new ExtJCheckBox();
	private ExtJTextField projectField = new ExtJTextField();
	private ExtJButton projectButton = new ExtJButton();

	private ExtJCheckBox taskCheck = new ExtJCheckBox();
	private ExtJTextField taskField = new ExtJTextField();
	private ExtJButton taskButton = new ExtJButton();

	private JPanel buttonPanel = new JPanel();
	private ExtJButton cancelButton = new ExtJButton();
	private GridLayout buttonLayout = new GridLayout();
	private ExtJButton okButton = new ExtJButton();
	private ExtJButton helpButton = new ExtJButton();

	/** Construct Dialog. */
	public InterLinkEditDialog( Sandbox sandbox, InterLink link, FieldDataProvider provider ) {
		super( Client.getFrame(), messages, "InterLinkDlg", true );
		setName( "dlgEditInterLink" );
		this.sandbox = sandbox;
		sourceLink = link;
		dataProvider = provider;
		editLink = new InterLink();
		editLink.copyMapsFrom( sourceLink );

		// The selection comes from the caller's link. On OK, index 0 of this combo is stored as no
		// mapping.
		sysMapCombo.setModel( new IteratorListModel( sandbox.getInterLinkMaps().elements(), true ) );
		sysMapCombo.setSelectedItem( link.getMapping() );
		// The map panel edits editLink's field mappings in place, with editLink's current source
		// as its field provider.
		mapEditPanel = new InterLinkMapEditPanel( sandbox, editLink.selectFieldProvider( sandbox ), provider.getFieldListProvider( sandbox ), editLink.getFieldMappings() );

		// A layout failure is reported and not rethrown, so construction goes on and the
		// checkboxes and listeners are still set up.
		try {
			initComponents();
			pack();
		} catch ( Exception ex ) {
			ErrorProcessing.reportWithContext( ex, "Initialization error in InterLinkEditDialog" );
		}

		// set state of checkbox based on where old link source and task was set.
		projectCheck.setSelected( link.getInternalId() >= 0 || ( link.getSourceId() != null ) );
		taskCheck.setSelected( link.getTaskInternalId() >= 0 || ( link.getSourceTaskId() != null ) );

		updateFields();

		// attach listeners
		okButton.addActionListener( this );
		helpButton.addActionListener( this );
		cancelButton.addActionListener( this );
		projectCheck.addActionListener( this );
		projectButton.addActionListener( this );
		taskCheck.addActionListener( this );
		taskButton.addActionListener( this );
	}

	/** update dialog fields based on editLink. */
	private void updateFields() {
		// The project checkbox enables the project field and button and also the task checkbox
		// itself.
		boolean projectCheckSel = projectCheck.isSelected();

		// update project field
		String projectName = editLink.getProjectName();
		// With no project name, the field falls back to the IDPrefix text plus the source id, or
		// to empty text. A version of 0 or more is then appended, so a name with version 2 becomes
		// the name, a space and Project.versionName(2).
		if ( projectName == null || projectName.length() == 0 ) {
			if ( editLink.getSourceId() != null ) {
				projectName = messages.getString( "IDPrefix" ) + editLink.getSourceId(); // has been set directly
			} else {
				projectName = "";
			}
		}
		if ( editLink.getVersion() >= 0 ) {
			projectName += " " + Project.versionName( editLink.getVersion() );
		}
		projectField.setText( projectName );
		projectField.setEnabled( projectCheckSel );
		projectButton.setEnabled( projectCheckSel );

		// update task field
		taskCheck.setEnabled( projectCheckSel );
		// Task controls are editable only while both checkboxes are selected; clearing the project
		// check locks them even if the task check stays on.
		boolean editTask = taskCheck.isSelected() && projectCheckSel;
		String taskName = editLink.getTaskName();
		if ( taskName == null || taskName.length() == 0 ) {
			if ( editLink.getSourceTaskId() != null ) {
				taskName = messages.getString( "IDPrefix" ) + editLink.getSourceTaskId(); // has been set directly
			} else {
				taskName = "";
			}
		}
		taskField.setText( taskName );
		taskField.setEnabled( editTask );
		taskButton.setEnabled( editTask );

		// The map panel gets the provider for the source now on editLink, since a chooser or a
		// checkbox reset may have changed it.
		mapEditPanel.setSourceProvider( editLink.selectFieldProvider( sandbox ) );
	}

	/**
	 * Component initialization method.
	 */
	private void initComponents() throws Exception {
		// The content panel holds the data source panel at row 0 and the button row at row 4. The
		// project and task rows are a check, a read-only field and a chooser button each.
		contentPanel.setLayout( contentLayout );
		projectCheck.setTextFromBundle( messages, "ProjLabel" );
		projectCheck.setName( "chkSrcContainer" );
		projectField.setEditable( false );
		projectField.bindResource( messages, "tfSrcContainer" );
		projectButton.setMargin( new Insets( 0, 0, 0, 0 ) );
		projectButton.setIcon( ImageUtil.loadIcon( "dotdotdot.gif" ) );
		projectButton.setNameFromBundle( messages, "bSrcContainer" );

		taskCheck.setTextFromBundle( messages, "TaskLabel" );
		taskCheck.setName( "chkSrcTask" );
		taskField.setEditable( false );
		taskField.bindResource( messages, "tfSrcTask" );
		taskButton.setMargin( new Insets( 0, 0, 0, 0 ) );
		taskButton.setIcon( ImageUtil.loadIcon( "dotdotdot.gif" ) );
		taskButton.setNameFromBundle( messages, "bSrcTask" );

		buttonPanel.setLayout( buttonLayout );
		cancelButton.setBundleText( messages, "CancelBtn" );

		buttonLayout.setColumns( 2 );
		buttonLayout.setHgap( 12 );
		okButton.setBundleText( messages, "OKBtn" );
		helpButton.setBundleText( messages, "_Help" );
		this.getContentPane().add( contentPanel );
		// Enter triggers OK, so it runs the same checks as a click.
		this.getRootPane().setDefaultButton( okButton );

		dataSourcePanel.setCompoundTitle( messages, "Data_source" );
		dataSourcePanel.setLayout( dataSourceLayout );

		sysMapCombo.setName( "cbSystemMap" );
		sysMapLabel.setLabelFor( sysMapCombo );
		sysMapPanel.setCompoundTitle( messages, "SysMapBox" );
		sysMapPanel.setLayout( new ExtGridBagLayout() );
		sysMapPanel.add( sysMapLabel, new GridBagConstraints( 0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 6, 6, 6, 6 ), 0, 0 ) );
		sysMapPanel.add( sysMapCombo, new GridBagConstraints( 1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 6, 6, 6, 6 ), 0, 0 ) );

		userMapPanel.setCompoundTitle( messages, "UserMapBox" );
		userMapPanel.setLayout( new BorderLayout() );
		userMapPanel.add( mapEditPanel, BorderLayout.CENTER );

		// The data source grid has project in row 0, task in row 1, the system map in row 2 and
		// the user map editor in row 3. Rows 2 and 3 span all three columns.
		dataSourcePanel.add( projectCheck, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 6, 6, 6, 6 ), 0, 0 ) );
		dataSourcePanel.add( projectField, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 6, 6, 6, 0 ), 0, 0 ) );
		dataSourcePanel.add( projectButton, new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 6, 0, 6, 6 ), 0, 0 ) );
		dataSourcePanel.add( taskCheck, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 6, 6, 6, 6 ), 0, 0 ) );
		dataSourcePanel.add( taskField, new GridBagConstraints( 1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 6, 6, 6, 0 ), 0, 0 ) );
		dataSourcePanel.add( taskButton, new GridBagConstraints( 2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 6, 0, 6, 6 ), 0, 0 ) );

		dataSourcePanel.add( sysMapPanel, new GridBagConstraints( 0, 2, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 6, 6, 6, 6 ), 0, 0 ) );
		// Only this row has vertical weight, so extra dialog height goes to the mapping editor.
		dataSourcePanel.add( userMapPanel, new GridBagConstraints( 0, 3, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 6, 6, 6, 6 ), 0, 0 ) );

		buttonPanel.add( okButton, null );
		buttonPanel.add( cancelButton, null );
		buttonPanel.add( helpButton, null );
		contentPanel.add( dataSourcePanel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets( 6, 6, 6, 6 ), 0, 0 ) );
		contentPanel.add( buttonPanel, new GridBagConstraints( 0, 4, 2, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 6, 6, 6, 6 ), 0, 0 ) );

	}

	/**
	 * Action handling method.
	 */
	@Override
	public void actionPerformed( ActionEvent e ) {
		if ( e.getSource() == okButton ) {
			// Pending edits in the map panel are committed first so the check and copy below see
			// them.
			mapEditPanel.commitEdits();
			editLink.setMapping( ( sysMapCombo.getSelectedIndex() > 0 ? ( InterLink.Map )sysMapCombo.getSelectedItem() : null ) );
			// A source is present when either an internal id of 0 or more or a source id is set.
			if ( editLink.getInternalId() >= 0 || editLink.getSourceId() != null ) {
				// A link is checked as a task link (2) if a source task is defined
				// or it is a task link, otherwise as a project link (1).
				int checkType = 2;
				// Any task id or the task link flag keeps type 2. For example, internal id 5 with
				// task internal id -1, no source task id and no task link flag checks as type 1.
				if ( editLink.getTaskInternalId() < 0 && editLink.getSourceTaskId() == null && !editLink.isTaskLink() ) {
					checkType = 1;
				}
				// If the fields do not match, a notice is shown and the dialog stays open with
				// editLink unchanged.
				if ( editLink.matchesFields( checkType, dataProvider.getFieldDataProviderId() ) ) {
					sourceLink.copyFrom( editLink );
					accepted = true;
					dispose();
				} else {
					MessageDialog.showNotice( messages, "FieldEntryMsg" );
				}
			} else if ( projectCheck.isSelected() ) {
				// must update source
				MessageDialog.showNotice( messages, "ValidSrcMsg" );
			} else {
				// When the Save does not have a link defined - this is the same
				// as choosing no link at all.
				sourceLink.copyFrom( editLink );
				// No source and the project check cleared: the empty link is accepted.
				// InterlinkSourceInfoField then stores null, so this removes the link.
				accepted = true;
				dispose();
			}
		} else if ( e.getSource() == cancelButton ) {
			// Cancel only closes the dialog; accepted stays false and sourceLink is not touched.
			dispose();
		} else if ( e.getSource() == helpButton ) {
			openHelp( "dlgEditInterlink" );
		} else if ( e.getSource() == projectButton ) {
			// launch chooser for Project
			OpenSaveDialog srcProjectChooser = new OpenSaveDialog( sandbox, messages, "ProjOpenDlg", 1, ProjectAccess.TableDef.allowInterlinkSrcCol, "", 7 );
			srcProjectChooser.setHelpPage( "dlgPlannerInterlinkProjectOpen" );
			srcProjectChooser.updateGridState( 1, false, false );
			srcProjectChooser.show();
			// Nothing changes unless the chooser was confirmed. The fields are still refreshed
			// even if no item came back.
			if ( srcProjectChooser.isConfirmed() ) {
				ExtIterator selItems = srcProjectChooser.getSelectedItems();
				if ( selItems != null ) {
					// The iterator is reset before reading, and only its first item is used.
					selItems.reset();
					if ( selItems != null && selItems.hasNext() ) {
						ProjectOpenSave pos = (ProjectOpenSave)selItems.next();
						// reset task if project has changed
						if ( editLink.getInternalId() != pos.getInternalId8() ) {
							editLink.setTaskInternalId( -1L );
							editLink.setSourceTaskId( ( String )null );
							editLink.setTaskName( ( String )null );
							taskCheck.setSelected( false );
						}
						editLink.setInternalId( pos.getInternalId8() );
						editLink.setSourceId( pos.getId2() );
						editLink.setTaskLink( pos.getType() == 3 );
						editLink.setVersion( pos.getVersion3() );
						editLink.setProjectName( pos.getDisplayName() );
					}
				}
				updateFields();
			}
		} else if ( e.getSource() == projectCheck ) {
			// reset all data if project check changes
			if ( !projectCheck.isSelected() ) {
				editLink.setInternalId( -1L );
				editLink.setSourceId( ( String )null );
				editLink.setProjectName( ( String )null );
				editLink.setTaskInternalId( -1L );
				editLink.setSourceTaskId( ( String )null );
				editLink.setTaskName( ( String )null );
			}
			updateFields();
		} else if ( e.getSource() == taskCheck ) {
			// reset task data if task check changes
			if ( !taskCheck.isSelected() ) {
				editLink.setTaskInternalId( -1L );
				editLink.setSourceTaskId( ( String )null );
				editLink.setTaskName( ( String )null );
			}
			updateFields();
		} else if ( e.getSource() == taskButton ) {
			// launch chooser for task based on current project
			Object object = editLink.findSource( sandbox );
			if ( object != null ) {
				Task parent = null;
				Project project;
				if ( object instanceof Task ) {
					parent = ( Task )object;
					project = parent.getProject();
				} else {
					project = ( Project )object;
				}
				TaskChooserDialog dialog = new TaskChooserDialog( this, sandbox, project, new InterlinkSourceCriteria( parent ) );
				dialog.show();
				Task chosen = dialog.getChosenTask();
				if ( chosen != null ) {
					// A chosen task with a negative internal id is rejected with SavePrjMsg, and
					// the link keeps its previous task.
					if ( chosen.getInternalId() >= 0 ) {
						editLink.setTaskInternalId( chosen.getInternalId() );
						editLink.setSourceTaskId( chosen.getTaskId() );
						editLink.setTaskName( chosen.getNotes() );
						updateFields();
					} else {
						MessageDialog.showNotice( messages, "SavePrjMsg" );
					}
				}
			}
		}
	}

	/** Returns true if the dialog was confirmed with OK. */
	public boolean getFieldData() {
		// Valid only after show has returned.
		return accepted;
	}

	/**
	 * Accepts only linkable tasks. With a parent task set, it further limits them to the parent
	 * itself or tasks it is an ancestor of; with a null parent, every linkable task passes.
	 */
	class InterlinkSourceCriteria implements Criteria {
		/** parent task */
		public Task task;

		public InterlinkSourceCriteria( Task parent ) {
			task = parent;
		}

		@Override
		public boolean accepts( Object object ) {
			if ( object instanceof Task ) {
				Task target = ( Task ) object;
				if ( target.isLinkable() ) {
					if ( task != null ) {
						return ( ( task == target ) || task.isAncestorOf( ( OutlineNode ) target ) );
					} else {
						return true;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		@Override
		public Object clone() {
			// The clone shares the same parent task reference.
			return new InterlinkSourceCriteria( task );
		}
	}
}
