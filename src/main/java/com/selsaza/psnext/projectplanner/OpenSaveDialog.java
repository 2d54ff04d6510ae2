/*
 * A modal dialog for picking projects from a filtered grid, either to open them or to save under a
 * typed name. The constructor builds the grid and its row model, lays out the components, fills
 * the version combo for the current openMode, and only then adds listeners. openMode decides which
 * versions are offered, the OK button label, which check boxes appear, whether a History tab
 * exists and whether the grid allows several rows. After the dialog is disposed, callers read the
 * outcome through isConfirmed, getSelectedItems, getNameText, getSelectedVersion and
 * isWriteEnabled. Window bounds, filter fields and the background flag live in an Options object
 * kept in the user options.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.ExtIteratorFLP;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.EligibleFieldCriteria;
import com.selsaza.psnext.framework.FilterControl;
import com.selsaza.psnext.framework.ProjectOutlineListBuilder;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.UserOptions;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellHeaderRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridPopupMenu;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.RowObjectGrid;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJMenuItem;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ExtSimpleDateFormat;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class OpenSaveDialog extends ExtJDialog implements ActionListener, DocumentListener, GridSelectionListener, 
	MouseListener, PropertyChangeListener
{
	/**
	 * One bundle shared by the dialog and its nested classes: the history columns, the sort popup
	 * and the history panel all read their texts from it.
	 */
	public static ResourceBundle resources = ExtResourceBundle.loadBundle("projectplanner.OpenSaveDialog");
	
    private Sandbox sandbox;
	private JPanel mainPanel = new JPanel();
	/**
	 * Created only in modes 2, 9 and 3; in other modes it stays null, and updateOkButton and the
	 * help handler both check for that.
	 */
	public TabPanel tabPanel = null;
	private JPanel gridPanel = new JPanel();
	private OpenSaveGrid grid;
	/**
	 * Switches the table definition returned by getTableDef, which the row model uses to choose
	 * which rows to show.
	 */
	public ExtJCheckBox writePermissionCheck = new ExtJCheckBox(resources, "ShowWritePermissionItems");
	private FilterControl filterControl;
 	/**
 	 * Modes 1 and 8 replace this placeholder with a labelled box that is added to the layout. In
 	 * other modes the placeholder stays out of the layout, and isWriteEnabled reads its state as
 	 * constructed.
 	 */
 	private ExtJCheckBox readOnlyCheck = new ExtJCheckBox();
    /**
     * Null unless openMode is 2, 9 or 3; comparing a null field with the event source in
     * actionPerformed just never matches.
     */
    private ExtJCheckBox backgroundCheck = null;
	private ExtJTextField nameField = new ExtJTextField();
	private ExtJLabel nameLabel = new ExtJLabel();
	private ExtJLabel versionLabel = new ExtJLabel();
	private ExtJComboBox versionCombo = new ExtJComboBox();
	/**
	 * Created together with tabPanel; TabPanel.setSelectedIndex calls its loadHistory when the
	 * History tab is chosen.
	 */
	public HistoryPanel historyPanel = null;
	private JPanel buttonPanel = new JPanel();
	private GridLayout buttonLayout = new GridLayout();
	private ExtJButton okButton = new ExtJButton();
	private ExtJButton cancelButton = new ExtJButton();
	private ExtJButton helpButton = new ExtJButton();
	/**
	 * Set before the grid is created and before getFieldData runs, because both branch on it.
	 */
	private int openMode;
	/**
	 * Becomes true only through the OK button or an accepted double-click; cancel leaves it false.
	 */
	private boolean confirmed;
	/**
	 * Raised around programmatic setCurrentCell calls so that onSelectionChanged does not rebuild
	 * the name field from a selection the user did not make.
	 */
	private boolean suppressSelectionEvents = false;
	/**
	 * Holds the grid's selected nodes captured on confirmation; it stays null when the user
	 * cancels or closes the dialog.
	 */
	private HashSet selectedItems;
	private OpenSaveGrid.OSDataModel dataModel;
	private OpenSaveGrid.OSRowDataModel rowDataModel;
	/**
	 * Loaded lazily by getOptions and then cached for the life of the dialog.
	 */
	private Options options = null;

    /**
     * The order of the steps matters. Options must exist before the grid, which takes its column
     * model from them. The grid and the filter control must exist before getFieldData places them.
     * Listeners are added last, so setting the initial name and combo index fires no handlers.
     */
    public OpenSaveDialog( Sandbox sandbox, ResourceBundle bundle, String gridName,
        int version, ColDef initialLayout, String name, int openMode )
    {
        super( Client.getMainFrame(), true, false );

        setTitleFromBundle( bundle, gridName );
        setName("dlgOpenSave");
        this.sandbox = sandbox;

        this.openMode = openMode;
        confirmed = false;

        // This is the first call to getOptions. If no saved options exist, the dialog's bounds at
        // this point, before pack, become the initial saved bounds.
        grid = new OpenSaveGrid( sandbox, getOptions().getColumnModel(),
            Util.getClientSession(), initialLayout, isOpenAction() );

        // The size is given in character cells, 75 by 25, so it scales with the font.
        grid.setPreferredSize( Util.getCharDimension( 75, 25 ) );
        // The same isSingleSelect result goes to both flag parameters of configure, which
        // updateGridState names readOnly and singleSelect.
        grid.configure( 1, isSingleSelect(), isSingleSelect() );

        // These casts rely on OpenSaveGrid supplying its own OSDataModel and OSRowDataModel types.
        dataModel = (OpenSaveGrid.OSDataModel) grid.getDataModel();
        rowDataModel = (OpenSaveGrid.OSRowDataModel) grid.getFilteredRowModel();
        // Each dialog starts with an empty row cache of its own.
        rowDataModel.setRowCache( new HashMap() );
        rowDataModel.setFieldList( grid.getFieldModel().getFields() );

        // The secondary list is passed before the primary list. Both are the live lists held by
        // Options.
        filterControl = new FilterControl(ProjectOutlineListBuilder.createLockedFieldProvider(sandbox),
                                          getOptions().getSecondaryFields(),
                                          getOptions().getPrimaryFields());

        selectedItems = null;
        getFieldData();

		// The text is set before the document listener is attached, and the explicit
		// updateOkButton call below sets the initial enabled state.
		nameField.setText( name );
		// The name can be typed only in modes 2 and 9, the modes whose button getFieldData labels
		// Save.
		nameField.setEditable( openMode == 2
			|| openMode == 9 );

		// Entries are appended in display order, and index 0 is the fallback choice when the
		// requested version is not offered.
		Vector versions = new Vector();

        // In mode 1 the combo ends up with eight entries: the all-versions entry built with -5004,
        // the empty version, versions 1 to 5, and 15.
        if( openMode == 1 )
        {
            // add the entry for all versions
	        versions.add( new Project.ProjectVersion( resources.getString( "AllVerTxt" ),
	        	-5004 ) );
	        addEmptyVersion( versions );
            addStandardVersions( versions );
	        addSpecialVersion( versions );
        }
        else if ( openMode == 2 )
        {
            addStandardVersions( versions );
            addSpecialVersion( versions );
        }
        else if ( openMode == 3 )
        {
            // This is the only entry in mode 3, and the combo is not laid out for that mode.
            // Whether the search below matches or not, index 0 is selected.
            versions.add( new Project.ProjectVersion( 1, 1 ) );
        }
        else if( (openMode == 4) ||
				   (openMode == 5) )
		{
            versions.add( new Project.ProjectVersion( resources.getString( "AllVerTxt" ),
                -5004 ) );
            addEmptyVersion( versions );
            addStandardVersions( versions );
            addSpecialVersion( versions );

			// Modes 4 and 5 offer the same versions; only mode 4 limits the tree depth to 2.
			if( openMode == 4 )
			{
				rowDataModel.setMaxDepth( 2 );
			}
		}
		else if( (openMode == 10) ||
				 (openMode == 11) )
		{
            // Modes 10 and 11 use -5000 for the all-versions entry, where modes 1, 4 and 5 use
            // -5004, and they list template versions 6 to 8 before the others.
            versions.add( new Project.ProjectVersion( resources.getString( "AllVerTxt" ),
                -5000 ) );
            addTemplateVersions( versions );
            addEmptyVersion( versions );
            addStandardVersions( versions );
            addSpecialVersion( versions );

			if (openMode == 10)
			{
				rowDataModel.setMaxDepth( 2 );
			}
		}
		else if (openMode == 6)
		{
			// Mode 6 offers only version 15, and the combo is not laid out for that mode.
			addSpecialVersion( versions );
		}
		else if (openMode == 7)
		{
            // Mode 7 starts with an entry built with -5001, adds the template versions last, and
            // omits version 15.
            versions.add( new Project.ProjectVersion( resources.getString( "AllNonTemplate" ),
            	-5001 ) );
            addEmptyVersion( versions );
            addStandardVersions( versions );
            addTemplateVersions( versions );
        }
		else if( openMode == 8 )
		{
            versions.add( new Project.ProjectVersion( resources.getString( "AllVerTxt" ),
                -5000 ) );
            addTemplateVersions( versions );
            addEmptyVersion( versions );
            addStandardVersions( versions );
            addSpecialVersion( versions );
		}
		else if( openMode == 9 )
		{
            // Mode 9, like mode 2, has no all-versions entry at the top.
            addTemplateVersions( versions );
            addStandardVersions( versions );
            addSpecialVersion( versions );
        }

        // At most ten entries are visible at once; a longer list scrolls.
        versionCombo.setMaximumRowCount( 10 );
        versionCombo.setModel( new DefaultComboBoxModel( versions ) );

        int selVer = -1;
        // The lookup relies on ProjectVersion equality, with a probe built from an empty text and
        // the requested version. Example in mode 2, where the list holds 1, 2, 3, 4, 5 and 15:
        // version 3 gives index 2. A version not in the list falls through to index 0, and version
        // is replaced by that entry's bit.
        selVer = versions.indexOf( new Project.ProjectVersion( "", version ) );    // search by version
        if ( selVer < 0 )
        {
            // if not match the version, then set to First Combo Index
            selVer = 0;
            Project.ProjectVersion projVer = (Project.ProjectVersion) versions.get( selVer );
            version = projVer.getBit();
        }

	    versionCombo.setSelectedIndex( selVer );

        // The row model receives the version after any fallback, so it agrees with the combo.
        rowDataModel.setVersion( version );
        rowDataModel.setFilterField( filterControl.getSelectedFilter() );

		// The name was set before the listener existed, so the initial enabled state has to be
		// computed here.
		updateOkButton();
		nameField.getDocument().addDocumentListener( this );
		versionCombo.addActionListener( this );
		okButton.addActionListener( this );
		cancelButton.addActionListener( this );
		helpButton.addActionListener( this );
		grid.addGridSelectionListener( (GridSelectionListener) this );
		// Double-clicks on the cell pane are handled in mousePressed.
		grid.getCellPane().addMouseListener( this );
        filterControl.addPropertyChangeListener( "filtercombo.filter", this );
		writePermissionCheck.addActionListener( this );

		// The layout is packed first; show may then replace these bounds with saved ones.
		pack();
		grid.setGridName( "gridOpenSave" );
		grid.setOpaque( true );
		grid.getCellPane().setOpaque( true );
	}

    /**
     * Each helper appends a fixed group of versions. The constructor's order of calls per mode
     * therefore sets the order in the combo.
     */
    private void addEmptyVersion( Vector versions )
    {
        versions.add( new Project.ProjectVersion( 0, 0 ) );
    }

    private void addStandardVersions( Vector versions )
    {
        versions.add( new Project.ProjectVersion( 1, 1 ) );
        versions.add( new Project.ProjectVersion( 2, 2 ) );
        versions.add( new Project.ProjectVersion( 3, 3 ) );
        versions.add( new Project.ProjectVersion( 4, 4 ) );
        versions.add( new Project.ProjectVersion( 5, 5 ) );
    }

    /**
     * Versions 6, 7 and 8 are added only in modes 7, 8, 9, 10 and 11.
     */
    private void addTemplateVersions( Vector versions )
    {
        versions.add( new Project.ProjectVersion( 6, 6 ) );
        versions.add( new Project.ProjectVersion( 7, 7 ) );
        versions.add( new Project.ProjectVersion( 8, 8 ) );
    }

    private void addSpecialVersion( Vector versions )
    {
        versions.add( new Project.ProjectVersion( 15, 15 ) );
    }

	/**
	 * Despite its name, this names the components and builds the whole layout. The constructor
	 * calls it once, after openMode, sandbox, the grid and the filter control are set. gridPanel
	 * rows are: 0 grid, 1 write permission, 2 read only, 3 filter, 4 background, 5 name, 6
	 * version.
	 */
	public void getFieldData()
	{
		// Component names identify widgets; getHelpPageAt also builds help ids from the dialog
		// name set in the constructor.
		versionCombo.setName("cbVersion");
		okButton.setName("bOpenSave");
		cancelButton.setName("bCancel");
		nameField.setName("tfName");
	    //
		// mainPanel
		//
		mainPanel.setBorder(new EmptyBorder(6, 6, 6, 6));
		mainPanel.setLayout(new ExtGridBagLayout());
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(mainPanel, "Center");
		//
		// labels, fields; buttons
		//
		versionLabel.setBundleText(resources, "VersionLabedl");
		versionLabel.setLabelFor(versionCombo);
		nameLabel.setBundleText(resources, "NameLabel");
		nameLabel.setLabelFor(nameField);

		// Pressing Enter activates the OK button, and only while updateOkButton keeps it enabled.
		getRootPane().setDefaultButton(okButton);
		buttonLayout.setHgap(12);
		buttonPanel.setLayout(buttonLayout);

		// The button reads Open in mode 1, Save in modes 2 and 9, and OK in all other modes.
		if (openMode == 1)
			okButton.setBundleText(resources, "OpenBtn");
		else if (openMode == 2  ||
                 openMode == 9)
			okButton.setBundleText(resources, "SaveBtn");

		else
			okButton.setBundleText(resources, "OKBtn");

		cancelButton.setBundleText(resources, "CancelBtn");
		helpButton.setBundleText(resources, "HelpBtn");

		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);
		buttonPanel.add(helpButton, null);
		//
		// Select Object Panel
		//
		gridPanel.setLayout(new ExtGridBagLayout());
		// Add Grid
		gridPanel.add(grid, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(6, 6, 6, 6), 0, 0));
		// AddWrite Permission
		gridPanel.add( writePermissionCheck, new GridBagConstraints( 0, 1, 2, 1, 1.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
			new Insets(6, 6, 6, 6), 0, 0));

		// Replaces the placeholder check box, so isWriteEnabled reads the visible box only in
		// modes 1 and 8.
		if (openMode == 1 || openMode == 8 )
		{
			readOnlyCheck = new ExtJCheckBox(resources, "ReadOnlyChk");
			// Add Read Only
			gridPanel.add(readOnlyCheck, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(6, 6, 6, 6), 0, 0));
		}
        // Add Filter
        gridPanel.add( filterControl, new GridBagConstraints( 0, 3, 2, 1, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(6, 6, 6, 6), 0, 0 ) );

        // The box starts from the saved background flag; actionPerformed writes every change
        // straight back into the options.
        if( openMode == 2  ||
            openMode == 9
            || openMode == 3 )
        {
            backgroundCheck = new ExtJCheckBox( resources, "BackgroundOperation" );
            backgroundCheck.setSelected( getOptions().isBackgroundOperation() );
            backgroundCheck.addActionListener( this );
            gridPanel.add( backgroundCheck, new GridBagConstraints( 0 , 4, 2, 1, 1.0, 0.0,
                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 6, 6), 0, 0));

            sandbox.getAccessController().register( backgroundCheck, 3 );
        }

        // Add Name
		gridPanel.add(nameLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
			new Insets(6, 6, 6, 6), 0, 0));
		gridPanel.add(nameField, new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
			new Insets(6, 6, 6, 6), 0, 0));
		// Add Version Combo Box
		if (openMode != 3 && openMode != 6)
		{
			gridPanel.add( versionLabel, new GridBagConstraints( 0, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(6, 6, 6, 6), 0, 0));

			gridPanel.add(versionCombo, new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(6, 6, 6, 6), 0, 0));
		}

        // The Projects tab must come first and History second, matching tabKeys and the index
        // checks in TabPanel and updateOkButton.
        if( openMode == 2  ||
            openMode == 9
            || openMode == 3 )
		{
			tabPanel = new TabPanel();
			tabPanel.setName("tbpOpenSaveDlg");
			historyPanel = new HistoryPanel();
			tabPanel.addBundleTab(resources, "Projects", gridPanel);
			tabPanel.addBundleTab(resources, "History", historyPanel);
			mainPanel.add(tabPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.NORTH, GridBagConstraints.BOTH,
				new Insets(6, 6, 6, 6), 0, 0));
		}
		else
		{
			mainPanel.add(gridPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.NORTH, GridBagConstraints.BOTH,
				new Insets(6, 6, 6, 6), 0, 0));
		}
		// Buttons sit below the content, aligned to the right and not stretched.
		mainPanel.add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.NONE,
			new Insets(6, 6, 6, 6), 0, 0));
	}

    /**
     * The bounds are saved before the window is released, so the next dialog that shares these
     * options opens at the same place and size.
     */
    @Override
    public void dispose()
    {
        getOptions().setBounds2( getBounds() );
        super.dispose();
    }

    /**
     * Saved bounds are first fitted to the current screen. Without saved bounds, the dialog is
     * centred on the main frame instead.
     */
    @Override
    public void show()
    {
        Rectangle bounds = getOptions().getBounds2();
        if ( bounds != null )
        {
            Util.fitToScreen( bounds );
            setBounds( bounds );
            super.show();
        }
        else
        {
            showCentered( Client.getMainFrame().getBounds() );
        }
    }

    /**
     * True for modes 1, 8 and 7; the grid receives it as a constructor argument.
     */
    private boolean isOpenAction()
    {
        return openMode == 1 || openMode == 8 ||
            openMode == 7;
    }

    /**
     * False only for modes 2, 9 and 7, the modes in which more than one row can be selected.
     */
    private boolean isSingleSelect()
    {
        return openMode != 2  &&
               openMode != 9 &&
               openMode != 7;
    }

    /**
     * Tries the user options first. If they hold nothing, or the sandbox has no user options, it
     * creates an Options with the current bounds, an empty primary list, an empty secondary list
     * (the null is replaced) and background off. When user options exist, the new object is stored
     * there, so later dialogs reuse and change the same instance.
     */
    public Options getOptions()
    {
        if (options == null)
        {
            UserOptions uo = sandbox.getUserOptions();
            if( uo != null )
                options = uo.getOpenSaveOptions();

            if( options == null )
            {
                options = new Options( sandbox, getBounds(), null, new ArrayList(),false );
                if( uo != null )
                   uo.setOpenSaveOptions( options );
            }
        }
        return options;
    }

    /**
     * Joins the names of the selected rows that pass the data model's selection criteria, one
     * space between names. The criteria variant depends on whether openMode is 1 or 8. Setting the
     * text fires the document listener, which refreshes the OK button.
     */
    private void updateNameFromSelection()
    {
        StringBuffer nameStr = new StringBuffer();

        ExtIterator rows = grid.getSelectionModel().getSelectedRows();
        CriteriaExtIterator iter = new CriteriaExtIterator( rows,
            dataModel.getSelectionCriteria( openMode == 1 || openMode == 8 ) );

        boolean needSpace = false;
        // The for-loop initializer resets the iterator, so walking starts from the first selected
        // row on every call.
        for( iter.reset(); iter.hasNext(); )
        {
            Object row = iter.next();
            if( needSpace ) // add a space between name
                nameStr.append(" ");
            needSpace = true;
            // name enclosed with double quote "name", when name includes spaces ' '
            String tmp = dataModel.getNodeText( row );
            // Names containing a space are quoted outside modes 2 and 9. Example with rows Alpha
            // and Beta Plan: mode 1 gives Alpha "Beta Plan"; mode 2 gives Alpha Beta Plan.
            if( openMode != 2  && openMode != 9 &&
                tmp.indexOf(' ') >= 0)
            {
                nameStr.append("\"");
                nameStr.append(tmp);
                nameStr.append("\"");
            }
            else
            nameStr.append(tmp);
        }

        nameField.setText( nameStr.toString() );
    }

    @Override
    public void propertyChange( PropertyChangeEvent event )
    {
        // Reacts only to the property this dialog registered for in the constructor. It applies
        // the new filter, rebuilds the name from the selection and repaints.
        if( event.getPropertyName().equals( "filtercombo.filter" ) )
        {
            rowDataModel.setFilterField( filterControl.getSelectedFilter() );
            updateNameFromSelection();
            grid.repaint();
        }
    }

    @Override
    public void onSelectionChanged( GridSelectionEvent event )
    {
        // Only events of type 4 update the name, and only while no programmatic cell change is in
        // progress.
        if( !suppressSelectionEvents && event.type == 4 )
        {
            updateNameFromSelection();
        }
    }

    @Override
    public void actionPerformed( ActionEvent event )
    {
        if (event.getSource() == writePermissionCheck)
        {
            // Changing the table definition changes which rows are shown. The current cell is then
            // cleared without rebuilding the name, and in mode 1 the name field is emptied.
            rowDataModel.setColDef(getTableDef());
            grid.repaint();

            suppressSelectionEvents = true;
            grid.setCurrentCell( -1, -1 );
            suppressSelectionEvents = false;

            if (openMode == 1)
                nameField.setText("");
        }
        else if (event.getSource() == versionCombo)
        {
            // A new version changes the rows shown, so the same reset as for the permission box
            // follows.
            rowDataModel.setVersion(getSelectedVersion());
            grid.repaint();

            suppressSelectionEvents = true;
            grid.setCurrentCell( -1, -1 );
            suppressSelectionEvents = false;

            if (openMode == 1)
                nameField.setText( "" );
        }
        else if( event.getSource() == backgroundCheck )
        {
            // The flag goes into the shared options at once, so it is kept even if the dialog is
            // then cancelled.
            getOptions().setBackgroundOperation( backgroundCheck.isSelected() );
        }
        else if (event.getSource() == okButton)
        {
            // The selection is captured before dispose; dispose also saves the window bounds.
            confirmed = true;
            selectedItems = rowDataModel.getSelectedNodes();
            dispose();
        }
        else if (event.getSource() == cancelButton)
        {
            selectedItems = null;
            dispose();
        }
        else if (event.getSource() == helpButton)
        {
			// With tabs present, the help page follows the selected tab. Without tabs, the default
			// help page is shown.
			if( tabPanel != null )
			{
				String helpID = null;
				// With tabs present, the help page is taken from the selected tab before help is shown.
				helpID = getHelpPageAt(tabPanel.getSelectedIndex());
				if( helpID != null )
					setHelpPage(helpID);
			}
			showHelp();
        }
    }

    /** the bundle keys of the tabs, in tab order (see the addBundleTab calls) */
    private static final String[] tabKeys = { "Projects", "History" };

    /**
     * The help page of the tab at the given index: the dialog's name followed by the tab's
     * (e.g. dlgOpenSave.tabHistory); null without tabs or for an index out of range.
     */
    public String getHelpPageAt(int index)
    {
        // Both limits are checked, so a tab without a matching key yields null rather than an
        // index error.
        if (tabPanel == null || index < 0 || index >= tabPanel.getTabCount() || index >= tabKeys.length)
            return null;
        return getName() + ".tab" + tabKeys[index];
    }

    public boolean isConfirmed()
	{
		return confirmed;
	}

	/**
	 * OK is enabled only on the first tab, or when there are no tabs, and only with a name that is
	 * not blank. Example: a name of three spaces trims to length 0, so OK stays disabled; on the
	 * History tab OK is always disabled.
	 */
	public void updateOkButton()
	{
		boolean enabled = false;
		if( tabPanel == null || tabPanel.getSelectedIndex() == 0 )
			enabled = nameField.getText().trim().length() > 0;

		okButton.setEnabled( enabled );
	}

    /**
     * All three document callbacks only recompute the OK button state, so any edit of the name
     * takes effect at once.
     */
    @Override
    public void changedUpdate( DocumentEvent e )
	{
		updateOkButton();
	}

	@Override
	public void insertUpdate( DocumentEvent e )
	{
		updateOkButton();
	}

	@Override
	public void removeUpdate( DocumentEvent e )
	{
		updateOkButton();
	}

    public OpenSaveGrid.OSDataModel getDataModel()
    {
        return dataModel;
    }

    /**
     * With the write-permission box checked, the write column is used; otherwise the read column
     * is used.
     */
    public ColDef getTableDef()
    {
        return((writePermissionCheck.isSelected()) ?
            ProjectAccess.TableDef.allowPlannerWriteCol :
            ProjectAccess.TableDef.allowPlannerReadCol);
    }

	/**
	 * Returns the bit of the chosen ProjectVersion, which is what rowDataModel.setVersion
	 * receives.
	 */
	public int getSelectedVersion()
	{
		//	Get Version
		return ( (Project.ProjectVersion) versionCombo.getSelectedItem() ).getBit();
	}

	/**
	 * Returns the inverse of the read-only box. Outside modes 1 and 8 this is the placeholder box,
	 * which is not on screen.
	 */
	public boolean isWriteEnabled()
	{
		//	Get Write Enabled
		return !readOnlyCheck.isSelected();
	}

	public String getNameText()
	{
		//	Get Name
		return nameField.getText();
	}

    /**
     * Each call wraps the captured set in a new iterator. It returns null when nothing was
     * confirmed.
     */
    public ExtIterator getSelectedItems()
    {
        return selectedItems != null ? new CollectionExtIterator( selectedItems ) : null;
    }

    @Override
    public void mouseClicked( MouseEvent event )
    {

    }

    @Override
    public void mousePressed( MouseEvent event )
    {
        // Acts on the press whose click count reaches two. It requires a row inside the data
        // model, a press on the cell pane, and a mode other than 2 or 9.
        if( event.getClickCount() >= 2 )
        {
            int row = grid.getRowAt( event.getPoint() );
            if( row != -1 && row < dataModel.getNumRows() )
            {
                if( openMode != 2  &&
                    openMode != 9 &&
                    event.getSource() instanceof Grid.CellPane )
                {
                    // Only rows whose ProjectOpenSave type is 0, 1, 2 or 3 accept the
                    // double-click. Acceptance then works like the OK button: confirm, capture the
                    // selection, dispose.
                    ProjectOpenSave pOpenSave = (ProjectOpenSave) rowDataModel.getRowData(row);
                    if (pOpenSave != null && (pOpenSave.getType() == 0 ||
                                              pOpenSave.getType() == 1 ||
                                              pOpenSave.getType() == 2 ||
                                              pOpenSave.getType() == 3))
                    {
                        confirmed = true;
                        selectedItems = rowDataModel.getSelectedNodes();
                        dispose();
                    }
                }
            }
        }
    }

    @Override
    public void mouseReleased( MouseEvent event )
    {

    }

    @Override
    public void mouseEntered( MouseEvent event ) {}

    @Override
    public void mouseExited( MouseEvent event ) {}

    /**
     * Forwards its three arguments unchanged to the grid's configure method.
     */
    public void updateGridState( int ver, boolean readOnly, boolean singleSelect )
    {
        grid.configure( ver, readOnly, singleSelect );
    }

    /*
     * Class HistoryGrid - inner static class of OpenSaveDialog - implement history panel/grid
     */
    static class HistoryGrid extends RowObjectGrid
    {
        // List - list of ProjHistTableDef.Item
        public List     rows = new ArrayList();
        /**
         * One formatter serves both the date column cells and the title of the description
         * message.
         */
        public  ExtSimpleDateFormat dateFormat = new ExtSimpleDateFormat();
        /**
         * The list order fixes the column indexes: 0 date, 1 name, 2 status, 3 description. The
         * widths below use the same indexes.
         */
        public ArrayList columns;
        public ColumnObject sortColumn;    // default sort column, by date
        /**
         * Together with sortColumn, this drives both the header icon and the order that setRows
         * applies.
         */
        public boolean sortAscending;

        /**
         * The grid acts as its own data model. It starts sorted by date in ascending order.
         */
        public HistoryGrid()
        {
            super(true, true);
            setDataModel((GridDataModel) this);

            columns = new ArrayList();
            columns.add( new DateColumn() );
            columns.add( new NameColumn() );
            columns.add( new StatusColumn() );
            columns.add( new DescripColumn() );

            // default sort by date ascending on the first time.
            sortColumn = (ColumnObject) columns.get(0);
            sortAscending = true;

            // set default column width/size
            GridColumnModel cm = getColumnModel();
            // Widths are measured in character widths. Example: with a character 7 pixels wide,
            // the date column is 112 pixels.
            int scalar = Util.getCharDimension( 1, 1 ).width;
            cm.setColumnWidth( 0, scalar * 16 ); // date
            cm.setColumnWidth( 1, scalar * 20 ); // name
            cm.setColumnWidth( 2, scalar * 12 ); // status
            cm.setColumnWidth( 3, scalar * 25 ); // description
        }

        /**
         * The new list replaces the old one and is sorted in place using the current sort column
         * and direction. The caller's list is therefore reordered too.
         */
        public void setRows( List newRows )
        {
            rows = newRows;
            sortRows( sortColumn, sortAscending );
        }

        /**
         * A null row object and an empty setter mean the grid cannot add or change rows itself;
         * rows come only from setRows.
         */
        @Override
        public Object createRowObject()
        {
            return null;
        }

        @Override
        public void setRowObject( int row, Object obj ) {}

        @Override
        public Object getRowObject( int rowIdx )
        {
            // No range check here; callers must pass an index below getNumRows.
            return rows.get( rowIdx );
        }

        @Override
        public ColumnObject getColumnObject( int colIdx )
        {
            // Indexes past the last column give null instead of an exception.
            return colIdx < columns.size() ?
                (ColumnObject) columns.get(colIdx) : null;
        }

        @Override
        public int getNumColumns()
        {
            return columns.size();
        }

        @Override
        public int getNumRows()
        {
            return rows.size();
        }

        /*
         * Override - display for sort icon - ascending or descending
         */
        @Override
        public GridCellRenderer getHeaderRenderer( int row, Object value )
        {
            // The header's row argument is used as a column index. The icon is set on every call,
            // to null for unsorted columns, so an icon cannot carry over from one header to
            // another if the renderer is reused.
            GridCellRenderer renderer = super.getHeaderRenderer(row,value);
            if( renderer instanceof GridCellHeaderRenderer )
            {
                ImageIcon icon = null;
                // check for sort order
                if( row >= 0 && getColumnObject(row) == sortColumn )
                {
                    icon = sortAscending ? ImageUtil.loadIcon( "sortup.png" ) : ImageUtil.loadIcon( "sortdown.png" );
                }
                ((GridCellHeaderRenderer) renderer).setHeaderIcon( icon );
            }
            return renderer;
        }

        private void sortRows( ColumnObject colObject, boolean ascending )
        {
            // Columns that are not Comparators leave the order unchanged. Descending order swaps
            // the comparator's arguments. Example: dates d1 before d2 sort as d2, d1.
            // Collections.sort is stable, so equal keys keep their previous order.
            if (colObject instanceof Comparator)
            {
                Collections.sort( rows, (ascending ? ((Comparator) colObject) :
                   new Comparator()
                     {
                        @Override
                        public int compare( Object first, Object second )
                        {
                           return ((Comparator) colObject).compare( second, first );
                        }
                     } ) );
            }
        }

        /*
         * Function - toggleSort - invoked by PopupMenu Sort " Order by"
         */
        public void toggleSort( int colIdx )
        {
            // Sorting the current column again flips the direction; a different column starts
            // ascending. Example: sorted by date ascending, sorting date again gives descending,
            // and then name gives name ascending. An index past the last column gives null, which
            // sortRows ignores but which clears sortColumn, so no header shows an icon.
            if (colIdx >= 0)
            {
               ColumnObject obj = getColumnObject(colIdx);
               boolean ascending = (obj == sortColumn) ? !sortAscending : true;

               sortRows( obj, ascending );

               // resort the list, update
               sortColumn = obj;
               sortAscending = ascending;
            }
        }

        @Override
        public GridPopupMenu createPopupMenu(Grid grid, GridDataModel model, int row, int col)
        {
            // A new menu is built for each popup request, using the clicked row and column.
            return new PoupMenu(grid, model, row, col);
        }

        /*
         * Class PoupMenu - implement PopupMenu on the column/row,
         * Menu Item - Sort "Order by"
         */
        public static class PoupMenu extends GridPopupMenu
        {
            public PoupMenu(Grid grid, GridDataModel model, int row, int col)
            {
                super(grid, model, row, col);
                // The sort item is offered only for header clicks, where row is negative.
                if (row < 0)
                {
                    ExtJMenuItem menu = new ExtJMenuItem(OpenSaveDialog.resources, "SortMnu");
                    menu.addActionListener( new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            // After sorting, a type 4 selection event is fired, so HistoryPanel
                            // re-evaluates its clear button; the grid is then repainted.
                            HistoryGrid g = (HistoryGrid) getGrid();
                            g.toggleSort( getColumn() );
                            g.fireSelectionEvent( new GridSelectionEvent(getGrid(),
                                4, -1, -1) );
                            g.repaint();
                        }
                    });
                    addMenuItem(menu);
                }
            }
        }

        /*
         * Class DateColumn - represent Column of Date_,
         *
         */
        class DateColumn extends ColumnObject implements Comparator
        {
            public DateColumn()
            {
                super( OpenSaveDialog.resources, "DateCol", "fldOther.dlgPublishProjects.tabHistory.Date" );
            }

            @Override
            public Object getValue(Object obj)
            {
                // Dates are shown through the grid's shared formatter, not as the raw value.
                return dateFormat.format( ((ProjHistTableDef.Item) obj).date );
            }

            @Override
            public boolean isEditable(Object obj)
            {
                return false;
            }

            @Override
            public int compare(Object o1, Object o2)
            {
                ProjHistTableDef.Item item1 = (ProjHistTableDef.Item) o1;
                ProjHistTableDef.Item item2 = (ProjHistTableDef.Item) o2;

                // Sorts by the date values' natural order.
                return item1.date.compareTo( item2.date );
            }
        }
        /*
         * Class NamelColumn - represent Column of Name_,
         *
         */
        class NameColumn extends ColumnObject implements Comparator
        {
            public NameColumn()
            {
                super( OpenSaveDialog.resources, "NameCol", "fldOther.dlgPublishProjects.tabHistory.Name" );
            }
            @Override
            public Object getValue(Object obj)
            {
                return ((ProjHistTableDef.Item) obj).name;
            }
            @Override
            public boolean isEditable(Object obj)
            {
                return false;
            }

            @Override
            public int compare(Object o1, Object o2)
            {
                ProjHistTableDef.Item item1 = (ProjHistTableDef.Item) o1;
                ProjHistTableDef.Item item2 = (ProjHistTableDef.Item) o2;

                // String.compareTo compares UTF-16 code units and is case-sensitive, so "Zeta"
                // sorts before "alpha".
                return item1.name.compareTo( item2.name );
            }
        }

        /*
         * Class StatusColumn - represent Column of Status_,
         *
         */
        class StatusColumn extends ColumnObject implements Comparator
        {
            public StatusColumn()
            {
                super( OpenSaveDialog.resources, "StatusCol", "fldOther.dlgPublishProjects.tabHistory.Status" );
            }
            @Override
            public Object getValue(Object obj)
            {
                return ((ProjHistTableDef.Item) obj).status;
            }
            @Override
            public boolean isEditable(Object obj)
            {
                return false;
            }

            @Override
            public int compare(Object o1, Object o2)
            {
                ProjHistTableDef.Item item1 = (ProjHistTableDef.Item) o1;
                ProjHistTableDef.Item item2 = (ProjHistTableDef.Item) o2;

                // Sorts by the status values' own compareTo.
                return item1.status.compareTo( item2.status );
            }
        }

        /*
         * Class DescripColumn - represent Column of Description_,
         */
         class DescripColumn extends ColumnObject implements ActionListener, Comparator
        {
            /**
             * The text editor is read-only and wrapped with a button. Editing a description cell
             * therefore only exposes the button, which opens the full text.
             */
            private GridCellTextEditor textEditor = new GridCellTextEditor();
            private GridCellWithButtonEditor buttonEditor =
                new GridCellWithButtonEditor( textEditor );
            private GridCellWithButtonRenderer buttonRenderer =
                new GridCellWithButtonRenderer( new GridCellTextRenderer() );

            public DescripColumn()
            {
                super( OpenSaveDialog.resources, "DescriptCol", "fldOther.dlgPublishProjects.tabHistory.Description" );
                // With the text not editable, making the column editable only allows the button to
                // be used.
                textEditor.getTextComponent().setEditable( false );
                buttonEditor.getButton().addActionListener(this);
            }

            @Override
            public Object getValue(Object obj)
            {
                return  ((ProjHistTableDef.Item) obj).description;
            }
            @Override
            public boolean isEditable(Object obj)
            {
                return true;    // allows button cell processed
            }

            @Override
            public GridCellEditor createCellEditor(RowObjectGrid grid, int row, int col, Object value)
            {
                return buttonEditor;
            }

            @Override
            public GridCellRenderer createCellRenderer(RowObjectGrid grid, int row, int col, Object value)
            {
                return buttonRenderer;
            }

            /**
             * Reads the grid's current row, so the button acts on the row being edited. The dialog
             * title is formatted from the entry's name and date, and its type argument is 0 for
             * entries flagged as errors and 1 otherwise.
             */
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // get the description of the currently selected Row
                int row = HistoryGrid.this.getCurrentRow();
                ProjHistTableDef.Item hItem = (ProjHistTableDef.Item) rows.get( row );
                ScrollableMsgDlg.showMessage( HistoryGrid.this,
                    hItem.description, MessageFormat.format( OpenSaveDialog.resources.getString( "Description_for_0_on_1_" ),
                    new String[] { hItem.name, dateFormat.format( hItem.date ) } ),
                    hItem.error ? 0 : 1, false );
            }

            @Override
            public int compare(Object o1, Object o2)
            {
                ProjHistTableDef.Item item1 = (ProjHistTableDef.Item) o1;
                ProjHistTableDef.Item item2 = (ProjHistTableDef.Item) o2;

                // Sorts by the description strings' natural order.
                return item1.description.compareTo( item2.description );
            }

        }
    }

    /*
     * Class HistoryPanel - inner static class of OpenSaveDialog - history tab
     * showing the publish history grid
     *
     */
    static class HistoryPanel extends JPanel implements ActionListener, GridSelectionListener
    {
        public HistoryGrid historyGrid;
        /**
         * The clear button starts disabled; onSelectionChanged enables it only while the history
         * grid has a selection.
         */
        public ExtJButton clearButton = new ExtJButton( OpenSaveDialog.resources, "ClearBtn" );

        public HistoryPanel()
        {
            setLayout( new ExtGridBagLayout() );
            historyGrid = new HistoryGrid();
            add( historyGrid,
                new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0 ) );
            add( clearButton,
                new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0 ) );
            clearButton.setEnabled(false);
            historyGrid.addGridSelectionListener( (GridSelectionListener) this );
            clearButton.addActionListener( this );
        }

        @Override
        public void onSelectionChanged( GridSelectionEvent e )
        {
            clearButton.setEnabled(historyGrid.hasSelection());
        }

        @Override
        public void actionPerformed( ActionEvent event )
        {
            // Collects the entries from whole-row selection ranges, those with x equal to -1.
            // endRow skips rows already taken, which assumes the ranges come in ascending row
            // order. Example: ranges covering rows 2 to 4 and then 3 to 4 add rows 2, 3 and 4 once
            // each.
            if( event.getSource() == clearButton )
            {
                ArrayList selRows = new ArrayList();
                int row, endRow=-1;
                ExtIterator ei = historyGrid.getSelectionRanges(true);
                ei.reset();
                while( ei.hasNext() )
                {
                    Rectangle rect = (Rectangle) ei.next();
                    if(rect.x == -1) // whole rows
                    {
                        row=rect.y;
                        for(int i=0; i<rect.height; ++i)
                        {
                            if(row>endRow)
                            {
                                selRows.add((ProjHistTableDef.Item)historyGrid.rows.get(row));
                                endRow=row;
                            }
                            ++row;
                        }
                    }
                }
                // Clears only if some rows were collected and showConfirm returns 0. The history
                // is then reloaded from the server, whatever the request's outcome.
                if(selRows.size()>0 && MessageDialog.showConfirm(this,
                   OpenSaveDialog.resources.getString("ClearQueryMsg"))== 0)
                {
                    // Send Request to clear selected rows from history
                    try
                    {
                        ProjHistClearReqProcessor.requestClear(Util.getClientSession(),
                            Client.getCurrentUser().getInternalId(),selRows);
                    }
                    catch(Exception e)
                    {
                    }
                    // re-load history and repaint the panel
                    loadHistory();
                    repaint();
                }
            }
        }

        /**
         * Selects the current person's history entries with a remote select. The result replaces
         * and re-sorts the grid rows. A null list or an exception leaves the grid as it was.
         */
        public void loadHistory()
        {
            SessionData sessionData = Client.getSessionData();
            DBReqHeader requestHeader =
                Client.getRequestHeader();

            DBMetaData meta = requestHeader.getMetaData();

            ProjHistTableDef.Item item = new ProjHistTableDef.Item();

            // only the history entries of the current user
            String where = "WHERE " + ProjHistTableDef.colUserId.
                getFullName( meta ) + " = "
                + sessionData.getInternalPersonID();

            try
            {
                ServletConnection conn =
                    PersistentObject.beginRemoteSelect( sessionData,
                    requestHeader, item.getClass().getName(),
                    where, null );

                List items = PersistentObject.getRemoteSelectList( conn );
                PersistentObject.endRemoteSelect( conn );
                
                if ( items != null )
                {
                    historyGrid.setRows( items );
                }
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * A non-static inner class, so it can reach the dialog's historyPanel and updateOkButton.
     */
    class TabPanel extends ExtJTabbedPane
    {
        public TabPanel() {}

        @Override
        public void setSelectedIndex( int index )
        {
            // History is loaded only when moving to tab 1 from another tab, not when tab 1 is
            // selected again. updateOkButton runs after the switch so that it reads the new index.
            if ( index == 1 && getSelectedIndex() != 1 )
            {
                // load the hist on user selection
                historyPanel.loadHistory();
            }

            super.setSelectedIndex( index );
            updateOkButton();
        }
    }
    
    /**
     * Options Class - Save user's settings of Openedit dialog
     * stream version 1 stores a single secondary field, version 2 a list of secondary fields
     *
     */
    public static class Options extends OpenSaveGrid.Options
    {
        /**
         * Externalizable objects write their own data, so the stream layout is fixed by the extVer
         * number written first.
         */
        public static final long serialVersionUID = 1L;
        /**
         * Written by the dialog's dispose and read back by show.
         */
        private java.awt.Rectangle bounds;
        private ArrayList secondaryFields;
        /**
         * After readExternal, both lists hold whatever objects were read back, until initialize
         * replaces them with validated fields.
         */
        private ArrayList primaryFields;
        private boolean backgroundOperation;

        /**
         * Used when the object is read back through readExternal; the lists stay null until then.
         */
        public Options() {}

        /**
         * Null field lists are replaced with empty lists, so later code can call size without a
         * null check.
         */
        public Options( Sandbox sandbox, Rectangle bounds, ArrayList secField,
            ArrayList priFields,boolean background )
        {
            super( sandbox );
            this.bounds = bounds;
            primaryFields = (priFields!=null) ? priFields : new ArrayList();
            secondaryFields = (secField!=null) ? secField : new ArrayList();
            this.backgroundOperation = background;
        }

        public Options( Rectangle bounds, boolean background )
        {
            this.bounds = bounds;
            primaryFields = new ArrayList();
            secondaryFields = new ArrayList();
            backgroundOperation = background;
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException
        {
            // The write order must match readExternal: version 2, superclass data, bounds, primary
            // count and references, secondary count and references, background flag. Fields are
            // stored as their references; a null field is written as null.
            out.writeInt(2); // extVer == 2
            super.writeExternal( out );
            out.writeObject( bounds );

            // handles primary fields
            out.writeInt(primaryFields.size());
            for( int i=0; i< primaryFields.size(); ++i)
            {
                Field field = (Field) primaryFields.get( i );
                out.writeObject( field != null ? field.getReference() : null );
            }

            // A null secondary list is written as a count of 0.
            int cnt = secondaryFields != null ? secondaryFields.size() : 0;
            out.writeInt( cnt );
            for( int i=0; i< cnt; ++i) // support 1 or more items
            {
                Field field = (Field) secondaryFields.get(i);
                out.writeObject( field != null ? field.getReference() : null );
            }
            out.writeBoolean(backgroundOperation);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
        {
            // Reading mirrors writeExternal. Version 0 carries no superclass data. Version 1 holds
            // a single secondary object with no count; version 2 and higher hold a counted list.
            int extVer = in.readInt();

            if ( extVer >= 1 )
            {
                super.readExternal( in );
            }

            bounds = (Rectangle) in.readObject();
            // read primary fields

            int primaryCnt = in.readInt();
            primaryFields = new ArrayList(primaryCnt);
            for( int i=0; i< primaryCnt; ++i)
            {
                primaryFields.add( in.readObject() );
            }

            if( extVer < 2 )
            {   Field field = (Field) in.readObject();
                secondaryFields = new ArrayList();
                secondaryFields.add( field ); // only one field
            }
            else // 2 or higher
            {
                int cnt = in.readInt();
                secondaryFields = new ArrayList( cnt );
                for( int i=0; i< cnt; ++i)
                {
                    secondaryFields.add( in.readObject() );
                }
            }
            backgroundOperation = in.readBoolean();
        }

        /**
         * Each stored entry is passed through Field.validateField, and one paths set is shared
         * across both lists. An entry is kept, replaced by the validated field, only if that field
         * is a FilterField eligible under a default FieldCriteria. The loops run backwards so that
         * remove(i) shifts no entry still to be visited. Example: [A, B, C] with B invalid becomes
         * [A, C]. The result is true whatever was dropped.
         */
        @Override
        public boolean initialize( Sandbox sandbox )
        {
            super.initialize( sandbox );

            // drop fields that are no longer valid filter fields
            ProjectOutlineListBuilder.FieldCriteria criteria = new ProjectOutlineListBuilder.FieldCriteria();
            HashSet paths = new HashSet();

            for(int i=primaryFields.size()-1; i>=0; --i)
            {
                Field field = Field.validateField( sandbox, (Field) primaryFields.get(i), paths );
                if ( field instanceof FilterField &&
                    ((FilterField) field).isEligible( criteria ) )
                {
                    primaryFields.set( i, field );
                }
                else // remove invalid field
                {
                    primaryFields.remove( i );
                }
            }

            if ( secondaryFields != null )
            {
                for(int i=secondaryFields.size()-1; i>=0; --i)
                {
                    Field field = Field.validateField( sandbox, (Field) secondaryFields.get(i), paths );
                    if ( field instanceof FilterField &&
                        ((FilterField) field).isEligible( criteria ) )
                    {
                        secondaryFields.set(i, field);
                    }
                    else
                    {
                        secondaryFields.remove(i);
                    }
                }
            }

            return true;
        }

        public Rectangle getBounds2()
        {
            return bounds;
        }

        public void setBounds2( Rectangle bounds )
        {
            this.bounds = bounds;
        }

        /**
         * Returns the stored list itself, not a copy; the filter control receives these same
         * lists.
         */
        public ArrayList getPrimaryFields()
        {
            return primaryFields;
        }

        public ArrayList getSecondaryFields()
        {
            return secondaryFields;
        }

        public boolean isBackgroundOperation()
        {
            return backgroundOperation;
        }

        /**
         * Only stores the flag in memory; it is written out with the rest of the object by
         * writeExternal.
         */
        public void setBackgroundOperation( boolean background )
        {
            backgroundOperation = background;
        }

    }

    /**
     * ColDefFLP - FieldListProvider that only offers the eligible fields
     * of the given provider
     */
    public static class ColDefFLP extends ExtIteratorFLP
    {
        /**
         * Wraps the provider's eligible fields, as chosen by EligibleFieldCriteria, under the same
         * field data provider id.
         */
        public ColDefFLP( FieldListProvider flp )
        {
            super( flp.getFieldDataProviderId(),
                   EligibleFieldCriteria.getEligibleFields( flp ) );
        }
    }

    public static class MiniProjectFLP extends ColDefFLP
    {
        public MiniProjectFLP( Sandbox sandbox )
        {
            // The same filtering, applied to the sandbox's own field list provider.
            super( sandbox.getFieldListProvider() );
        }
    }


}
