/*
 * Builds a preferences panel for global user settings and writes those settings back when asked.
 * The constructor runs buildUi, which fills each control from the GlobalUserOptions instance, the
 * sandbox, the login info and one local property. It then wires listeners and lays every row out
 * in a grid inside a scroll pane. reset reads the controls back into the same options object and
 * applies side effects: the sandbox, alias and enum refreshes, the memory-hint timer, the audit
 * mode and the saved local properties. changePassword locks the user record, shows a password
 * dialog, saves it, and unlocks in a finally block unless the save went through.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.domainconfig.LoginDlg;
import com.selsaza.psnext.client.PhysicalMemoryHint;
import com.selsaza.psnext.fieldengine.AliasMapList;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.help.HelpContainer;
import com.selsaza.psnext.sysadmin.PasswordDlg;
import com.selsaza.psnext.sysadmin.UserProcessor;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJFileChooser;
import com.selsaza.psnext.util.ExtJFormattedTextField;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJOptionPane;
import com.selsaza.psnext.util.ExtJPanel;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PerformanceAuditor;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.text.NumberFormatter;

public class GlobalOptionDialogPlugin extends JPanel implements UserOptionsDialogPlugin, HelpContainer {

	/**
	 * Shared bundle for every label, message and combo entry. Field initializers below read it, so
	 * it must load before any instance is built.
	 */
	public static ResourceBundle resources = ExtResourceBundle.getBundle( "framework.GlobalOptionDialogPlugin" );

	/**
	 * The same object is the source in buildUi and the target in reset, so edits made in the panel
	 * reach it only when reset runs.
	 */
	private GlobalUserOptions options;

	private ExtJButton changePasswordButton = new ExtJButton();
	private ExtJButton clearSandboxButton = new ExtJButton();

	private ExtJCheckBox displayIdCheckBox 		= new ExtJCheckBox();
	private ExtJCheckBox memHintsCheckBox 		= new ExtJCheckBox();
	private ExtJCheckBox localCacheCheckBox 	= new ExtJCheckBox();
	private ExtJCheckBox inactiveResourcesCheckBox 	= new ExtJCheckBox();
    private ExtJCheckBox interlinksCheckBox             = new ExtJCheckBox();
    private ExtJCheckBox crossPlatformPrintCheckBox     = new ExtJCheckBox();

	/**
	 * Created inside buildUi because it needs the bounded formatter built there. It stays null if
	 * buildUi fails before that point, and both onMemHintToggled and reset read it.
	 */
	private ExtJFormattedTextField memHintSecsField;

	private Border emptyBorder;

	private JPanel miscPanel 	             = new MiscPanel();
	private ExtJCheckBox navBarLabelsCheckBox    = new ExtJCheckBox();
	private ExtJCheckBox skipLoginCheckBox    	 = new ExtJCheckBox();
	private ExtJCheckBox largeNavIconsCheckBox   = new ExtJCheckBox();
	private ExtJCheckBox largeToolbarIconsCheckBox = new ExtJCheckBox();

	private ExtGridBagLayout gridBagLayout 	= new ExtGridBagLayout();

	private ExtJLabel currencyLabel 		= new ExtJLabel( resources, "Default_Currency_Format_" );
	private ExtJComboBox currencyCombo 	= new ExtJComboBox();
    private ExtJLabel pdfViewerLabel = new ExtJLabel(resources, "Launch_PDF_Viewer_after_Print");
    /**
     * The selected index, not the text, is stored through setZoomLevel and read back with
     * getZoomLevel. Reordering these three entries changes what saved values mean.
     */
    private ExtJComboBox pdfViewerCombo = new ExtJComboBox(new String[] {resources.getString("Prompt"), resources.getString("Never"), resources.getString("Always")});
	private ExtJLabel auditLevelLabel	= new ExtJLabel( resources, "Performance_Audit_Level" );
	/**
	 * As with the PDF combo, the index is what is stored (setViewMode) and what is passed to
	 * PerformanceAuditor.setMode, so the entry order is part of the saved format.
	 */
	private ExtJComboBox auditLevelCombo	= new ExtJComboBox( new String [] { resources.getString( "None" ), resources.getString( "Normal" ), resources.getString( "Detailed" ) } );
	private ExtJLabel aliasMapLabel = new ExtJLabel(resources, "Preferred_Alias_Map");
	private ExtJComboBox aliasMapCombo = new ExtJComboBox();
    private ExtJCheckBox smallEditsCheckBox             = new ExtJCheckBox();

    public ExtJLabel docDirLabel = new ExtJLabel( false );
    public ExtJTextField docDirField = new ExtJTextField();
    public ExtJButton docDirBrowseButton = new ExtJButton();

    private ExtJCheckBox lzModeCheckBox = new ExtJCheckBox(resources, "lz_mode");
    private ExtJLabel lzRefLabel = new ExtJLabel(resources, "lz_ref");
    /**
     * Built in buildUi because its items come from the login info's locales.
     */
    private LoginDlg.LocaleComboBox referenceLanguageCombo;

	/**
	 * Any Throwable from buildUi goes to ErrorProcessing instead of failing construction, so the
	 * panel can come back partly built.
	 */
	public GlobalOptionDialogPlugin(GlobalUserOptions options) {
		this.options = options;
		try  {
			buildUi();
		}
		catch ( Throwable e ) {
			ErrorProcessing.process( e );
		}
	}

	public void buildUi() throws Exception {

		setName("panelGlobalOptionsPrefPlugin");
		changePasswordButton.setName("btnChangePassword");
		clearSandboxButton.setName("btnClearSandboxSnapshot");
		displayIdCheckBox.setName("chkDisplayIDwithName");
		navBarLabelsCheckBox.setName("chkShowNavBarLabels");
		largeNavIconsCheckBox.setName("chkLargeIconsNavBars");
		largeToolbarIconsCheckBox.setName("chkLargeIconsToolbars");
		skipLoginCheckBox.setName("chkSkipLoginDlg");
		localCacheCheckBox.setName("chkUseLocalDataCache");
		inactiveResourcesCheckBox.setName("chkLoadInactiveRes");
		memHintsCheckBox.setName("chkEnabMemHints");
		interlinksCheckBox.setName("chkUpdateInterlinks");
		crossPlatformPrintCheckBox.setName("chkUseCrossPlatformPrintDlg");
		pdfViewerCombo.setName("cbLaunchPDFViewer");
		currencyCombo.setName("cbDefaultCurrency");
		aliasMapCombo.setName("cbPreferredAliasMap");
		smallEditsCheckBox.setName("chkAllowSmallEdits");
		auditLevelCombo.setName("cbPerformanceAuditLevel");
		docDirField.setName("tfDocDir");
		docDirBrowseButton.setName("bDocDirBrowse");

		emptyBorder = BorderFactory.createEmptyBorder(12, 12, 12, 12);

		changePasswordButton.initText( resources, "Change_Password" );
		changePasswordButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changePassword(e);
			}
		});

		clearSandboxButton.initText( resources, "Clear_Local_Cache" );
		clearSandboxButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The boolean result of deleting the snapshot files picks the message key. The
				// dialog is shown with the same title key either way.
				String key = SandboxSnapshotProcessor.deleteSnapshotFiles() ?
						"Clear_Local_Cache_Succeeded" : "Clear_Local_Cache_Failed";
				ExtJOptionPane.showBundleOptionDialogWithHelp(null, resources,
						key, "Clear_Local_Cache",
						JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
						null, null, 0 , null);
			}
		});

		// Each control is set from an options getter here and written back by the matching setter
		// in reset, for example isHideDetails and setHideDetails. A new control needs both halves,
		// or its edits are lost.
		displayIdCheckBox.setSelected( options.isHideDetails() );
		displayIdCheckBox.initText( resources, "For_People_Display_ID_with" );

		miscPanel.setLayout( gridBagLayout );
		navBarLabelsCheckBox.initText( resources, "showNavbarLabels" );
		navBarLabelsCheckBox.setSelected( options.isShowDetails() );
		largeNavIconsCheckBox.initText( resources, "Use_large_icons_for_navigation" );
		largeNavIconsCheckBox.setSelected( options.isCompactMode() );
		largeToolbarIconsCheckBox.initText( resources, "Use_large_icons_for_toolbars" );
		largeToolbarIconsCheckBox.setSelected( options.isSkipBlank() );
		localCacheCheckBox.setSelected( options.isSnapshotEnabled() );
		localCacheCheckBox.initText( resources, "Use_local_data_cache_for_fast" );
		inactiveResourcesCheckBox.setSelected( options.isAutoRefresh() );
		inactiveResourcesCheckBox.initText( resources, "Load_inactive_resources_from" );
        interlinksCheckBox.setSelected(options.isShowRuler());
        interlinksCheckBox.initText(resources, "UpdateInterLink");
		crossPlatformPrintCheckBox.setSelected( options.isFitToPage() );
		crossPlatformPrintCheckBox.initText( resources, "Use_cross_platform_print_dialog" );
		smallEditsCheckBox.initText(resources, "AllowSmallEdits");
		// The mnemonic is the first character of a bundle string, so that entry must not be empty
		// or charAt(0) throws.
		smallEditsCheckBox.setMnemonic(resources.getString("AllowSmallEditsMnemonic").charAt(0));
		smallEditsCheckBox.setSelected(options.isShowAliases());
		smallEditsCheckBox.setVerticalTextPosition(SwingConstants.TOP);
		skipLoginCheckBox.initText( resources, "skipLoginDialog" );
		// Only the text "true", ignoring case, ticks the box. A missing or other value leaves it
		// unticked. reset writes the flag back under the same key.
		if ("true".equalsIgnoreCase( Util.getLocalProperty("Skip") )) {
			skipLoginCheckBox.setSelected(true);
		}

		DefaultComboBoxModel currencyModel = new DefaultComboBoxModel();
		Sandbox sandbox = Util.getSandbox();
		LinkedNodeList costFormats = sandbox.getCostFormats();
		// With no cost formats the model stays empty, so the combo shows nothing and
		// getSelectedItem returns null later in reset.
		if ( costFormats != null ) {
			// The default format is wrapped as the first entry, ahead of every listed format, so
			// that there is always an explicit default choice.
			Object defaultCurrency = new FieldData.DefaultString( sandbox.getDefaultCostFormat().toString() );
			currencyModel.addElement( defaultCurrency );
			Iterator it = costFormats.iterator();
			while ( it.hasNext() ) {
				currencyModel.addElement( it.next() );
			}
			// With no stored format name the default entry is selected. Otherwise the sandbox's
			// current cost format object is selected.
			if ( options.getCostFormatName() == null ) {
				currencyModel.setSelectedItem( defaultCurrency );
			}
			else {
				currencyModel.setSelectedItem( Util.getSandbox().getCostFormat() );
			}
		}
		currencyCombo.setModel(currencyModel);

		currencyLabel.setLabelFor(currencyCombo);

		pdfViewerLabel.setLabelFor(pdfViewerCombo);
		// The stored int goes straight to setSelectedIndex, so it must be 0 to 2. JComboBox throws
		// IllegalArgumentException for an index below -1 or at or above the item count.
		pdfViewerCombo.setSelectedIndex(options.getZoomLevel());

		auditLevelLabel.setLabelFor(auditLevelCombo);
		auditLevelCombo.setSelectedIndex(options.getViewMode());

		DefaultComboBoxModel preferredAliasMapComboModel = new DefaultComboBoxModel();
		AliasMapList aliasMaps = sandbox.getAliasMapList();
		if (null != aliasMaps) {
			// The client alias name always takes index 0. reset treats index 0 as no preferred
			// alias and stores null.
			String clientAliasesName = aliasMaps.getClientAliasesName().toString();
			preferredAliasMapComboModel.addElement(clientAliasesName);
			boolean userAliasMapFound = false;
			// Every map name is added, and the flag records whether the stored alias matches any
			// of them. For example, with stored "B" and maps A and B, B is selected; if B is gone,
			// the index 0 entry is selected instead.
			for (AliasMapList.AliasMap map : (Iterable<AliasMapList.AliasMap>) aliasMaps) {
				preferredAliasMapComboModel.addElement(map.getName());
				if (!userAliasMapFound && (null != options.getAliasName()) && options.getAliasName().equals(map.getName())) {
					userAliasMapFound = true;
				}
			}
			if (userAliasMapFound) {
				preferredAliasMapComboModel.setSelectedItem(options.getAliasName());
			}
			else {
				preferredAliasMapComboModel.setSelectedItem(clientAliasesName);
			}
		}
		aliasMapCombo.setModel(preferredAliasMapComboModel);
		aliasMapLabel.setLabelFor(aliasMapCombo);

		memHintsCheckBox.initText( resources, "Enable_memory_hints_Frequency" );
		memHintsCheckBox.setSelected( options.isUseTimer() );
		memHintsCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onMemHintToggled(e);
			}
		});
		// Integer-only input bounded to 5 through 3600 seconds. The formatter rejects values
		// outside that range, so the stored value stays inside it.
		NumberFormat numberFormat = NumberFormat.getIntegerInstance();		
		NumberFormatter formatter = new NumberFormatter(numberFormat);
		formatter.setMinimum(new Integer(5));
		formatter.setMaximum(new Integer(3600));		
		memHintSecsField = new ExtJFormattedTextField(formatter);
		memHintSecsField.initResources( resources, "tfMemHintSecs" );		
		long timeoutMs = 	options.getTimeoutMillis();
		// Milliseconds are truncated to whole seconds. For example, 90500 ms shows as 90, and
		// reset stores 90 × 1000 = 90000 ms.
		int timeoutSecs = (int)(timeoutMs / 1000);
		memHintSecsField.setValue(new Integer(timeoutSecs));
		memHintSecsField.setColumns( 5 );

		JPanel memHintPanel = new JPanel();
		memHintPanel.setBorder(BorderFactory.createEmptyBorder());
		memHintPanel.setLayout( new ExtGridBagLayout() );
		memHintPanel.add(memHintsCheckBox, new GridBagConstraints(0, 0, 1, 1, 0, 0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));

		memHintPanel.add(memHintSecsField, new GridBagConstraints(1, 0, 1, 1, 0, 0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
		// Sets the starting state only. Later clicks keep the field in step through
		// onMemHintToggled.
		memHintSecsField.setEnabled(memHintsCheckBox.isSelected());
		
		// Runs after the enabled states above are set, so whatever it applies to these four
		// controls is not overwritten while building. The memory-hint checkbox and its seconds
		// field share the same second argument.
		UserOptionsOverride override =sandbox.getUserOptionsOverride();
		override.applyFieldState( localCacheCheckBox, 0 );
		override.applyFieldState( memHintsCheckBox, 1 );
		override.applyFieldState( memHintSecsField, 1 );
		override.applyFieldState( smallEditsCheckBox, 2 ); 

        docDirLabel.initText( resources, "docDirLabel" );
        docDirLabel.setLabelFor( docDirField );
        docDirBrowseButton.initText( resources, "docDirBrowse" );
        docDirField.setColumns( 25 );
        // The field shows the stored directory. reset stores edited text only when it names an
        // existing directory.
        docDirField.setText(options.getHelpVersion());
        docDirBrowseButton.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                browseDocDir(evt);
            }
        });

        ExtJPanel docDirPanel = new ExtJPanel();
        docDirPanel.setLayout( new ExtGridBagLayout() );
        docDirPanel.add( docDirLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        docDirPanel.add( docDirField, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets( 0, 6, 0, 0 ), 0, 0 ) );
        docDirPanel.add( docDirBrowseButton, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets( 0, 4, 0, 0 ), 0, 0 ) );
        // invisible filler component
        docDirPanel.add( new JLabel(), new GridBagConstraints( 3, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0) );

        referenceLanguageCombo = new LoginDlg.LocaleComboBox(Util.getLoginInfo().getLocales(), null);
        referenceLanguageCombo.setName("cbReferenceLanguage");
        lzRefLabel.setLabelFor(referenceLanguageCombo);
        lzModeCheckBox.setSelected(options.isWorkflowStyleEnabled());
        // The stored locale code is turned into its display name for selection. reset converts the
        // other way with getNameToCode.
        referenceLanguageCombo.setSelectedItem(referenceLanguageCombo.getCodeToName().get(options.getHelpUrl()));
        // Reference language is editable only while lz mode is ticked, at start and on every
        // toggle through the listener.
        referenceLanguageCombo.setEnabled(lzModeCheckBox.isSelected());
        lzModeCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                referenceLanguageCombo.setEnabled(lzModeCheckBox.isSelected());
            }
        });

        ExtJPanel lzPanel = new ExtJPanel();
        lzPanel.setLayout(new ExtGridBagLayout());
        lzPanel.add(lzModeCheckBox, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        lzPanel.add(lzRefLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 12, 0, 0), 0, 0));
        lzPanel.add(referenceLanguageCombo, new GridBagConstraints(2, 0, 1, 1, 0, 1, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

        // Rows are numbered in the order they are added. A row's last component uses row++, so
        // label and combo pairs share one row. The change-password button takes row 0 only when
        // the login allows it, which shifts every later row.
        int row = 0;
		if ( Util.getLoginInfo().canChangePassword )
			miscPanel.add(changePasswordButton, new GridBagConstraints(0, row++, 1, 1, 0, 0
					, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,12,0), 0, 0));

		miscPanel.add(displayIdCheckBox, new GridBagConstraints(0, row++, 3, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));


		miscPanel.add(navBarLabelsCheckBox, new GridBagConstraints(0, row++, 3, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 12, 0, 0, 0), 0, 0));

		miscPanel.add(largeNavIconsCheckBox, new GridBagConstraints(0, row++, 3, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 12, 0, 0, 0), 0, 0));

		miscPanel.add(largeToolbarIconsCheckBox, new GridBagConstraints(0, row++, 3, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 12, 0, 0, 0), 0, 0));


		miscPanel.add(skipLoginCheckBox, new GridBagConstraints(0, row++, 3, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 12, 0, 0, 0), 0, 0));

		// The checkbox spans columns 0 and 1, and the clear button sits in column 2 of the same
		// row, which is why only the button advances row.
		miscPanel.add(localCacheCheckBox, new GridBagConstraints(0, row, 2, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(12,0,0,0), 0, 0));
		miscPanel.add(clearSandboxButton, new GridBagConstraints(2, row++, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 5,0,0), 0, 0));

		miscPanel.add(inactiveResourcesCheckBox, new GridBagConstraints(0, row++, 3, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(12,0,0,0), 0, 0));


		miscPanel.add(memHintPanel, new GridBagConstraints(0, row++, 3, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12,0,0,0), 0, 0));


        miscPanel.add( interlinksCheckBox, new GridBagConstraints(0, row++, 3, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(12,0,0,0), 0, 0));

		miscPanel.add(crossPlatformPrintCheckBox, new GridBagConstraints(0, row++, 3, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(12,0,0,0), 0, 0));

        miscPanel.add( pdfViewerLabel, new GridBagConstraints( 0, row,
                2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets( 12, 5, 0, 0 ), 0, 0 ) );
        miscPanel.add(pdfViewerCombo, new GridBagConstraints(2, row++, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 5, 0, 0), 0, 0));

		miscPanel.add( currencyLabel, new GridBagConstraints( 0, row,
			2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets( 12, 5, 0, 0 ), 0, 0 ) );
		miscPanel.add( currencyCombo, new GridBagConstraints(2, row++, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 12, 5, 0, 0), 0, 0));

		miscPanel.add( aliasMapLabel, new GridBagConstraints( 0, row,
				2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets( 12, 5, 0, 0 ), 0, 0 ) );
		miscPanel.add( aliasMapCombo, new GridBagConstraints(2, row++, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 12, 5, 0, 0), 0, 0));

        miscPanel.add(smallEditsCheckBox, new GridBagConstraints(0, row++, 3, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 12, 0, 0, 0), 0, 0));
		
		miscPanel.add(auditLevelLabel, new GridBagConstraints(0, row, 2, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 5,0,0), 0, 0));
		miscPanel.add(auditLevelCombo, new GridBagConstraints(2, row++, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 12, 5, 0, 0), 0, 0));

        miscPanel.add(docDirPanel, new GridBagConstraints(0, row++, 3, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 12, 5, 0, 0), 0, 0));

        miscPanel.add(lzPanel, new GridBagConstraints(0, row++, 3, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 0, 0, 0), 0, 0));

		// invisible filler taking up the remaining space
		miscPanel.add( new JLabel(), new GridBagConstraints( 3, row, 1, 1, 1.0, 1.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 12, 5, 0, 0 ), 0, 0 ) );

		// The outer panel holds the grid in a borderless scroll pane, so a long list of options
		// can scroll instead of being clipped.
		this.setLayout(new BorderLayout());
		this.setBorder(emptyBorder);

		JScrollPane panelScroller = new JScrollPane(miscPanel);
		panelScroller.setBorder( null );
		this.add( panelScroller, BorderLayout.CENTER );

	}   // buildUi()


	/**
	 * Keeps the seconds field enabled only while memory hints are ticked.
	 */
	public void onMemHintToggled(ActionEvent e) {
		memHintSecsField.setEnabled(memHintsCheckBox.isSelected());
	}

	@Override
	public void attachDialog( UserOptionsMasterDialog dialog ) {
		// no-op
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	/**
	 * The lock call's result replaces clientUser, so the finally block unlocks the record that was
	 * locked. unlock stays true on every path except a successful save.
	 */
	public void changePassword(ActionEvent e) {
		boolean unlock = true;
		User clientUser = Client.getCurrentUser();
		try {
			User cachedUser = UserProcessor.lockUser( Client.getConnection(), Client.getSession(), clientUser);
			clientUser = cachedUser;
			if (cachedUser != null) {
				// The dialog opens only if the lock is held by the current user. Otherwise an
				// error is shown and nothing changes.
				if (cachedUser.getPerson().isLockedByCurrentUser()) {
					PasswordDlg pwDlg = new PasswordDlg(Client.getMainFrame(), cachedUser, resources, "Password_instructions_", true, false, true);
					pwDlg.setDialogName("dlgPasswordFor");
					pwDlg.show();
					// Saving goes ahead only when the dialog reports 1. Any other result skips the
					// save and leaves unlock true.
					if (pwDlg.getFieldData() == 1) {
						String newPassword = pwDlg.getEncryptedPassword();
						// A null or empty encrypted password shows an error and saves nothing.
						if ((newPassword != null) && (newPassword.length() > 0)) {
							cachedUser.changePassword(newPassword);
							cachedUser.setDBstate(3);
							// The internal lock is cleared before the remote save, so the saved
							// record carries no lock. That is why the later unlock is skipped.
							cachedUser.setInternalLock(0L);
							UserProcessor.saveUserRemote( Client.getConnection(), Client.getSession(), cachedUser );
                            unlock = false;
                            // The session's current user is fetched again and given the new
                            // password, so the in-memory user matches what was saved.
                            clientUser = Client.getCurrentUser();
							clientUser.setPassword(newPassword);
						}
						else {
							MessageDialog.showError(resources, "MD5_password_error");
						}
					}
				}
				else {
					MessageDialog.showError( resources, "Current_user_locked" );
				}

			}
		}
		catch ( ExtException ex ) {
			// Only ExtException is handled here. Other exceptions propagate, but the finally block
			// still runs first.
			ErrorProcessing.process( ex );
		}
		finally {
			// Unlock failures are swallowed so that cleanup never masks the earlier outcome.
			try {
				if (unlock) {
                    UserProcessor.unlockUser( Client.getConnection(), Client.getSession(), clientUser.getInternalId() );
                }				
			}
			catch (Throwable ign) {}
		}
	}    

    /**
     * The chooser starts at the directory already typed and accepts only directories. The field
     * changes only when the user approves.
     */
    public void browseDocDir(ActionEvent e) {
        ExtJFileChooser docDirChooser = ExtJFileChooser.create("COLAB");
        docDirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        String current = docDirField.getText();
        if (current != null) {
            docDirChooser.setSelectedFile(new File(current));
        }
        int result = docDirChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File f = docDirChooser.getSelectedFile();
            docDirField.setText(f.toString());
        }
    }   // browseDocDir()

	/**
	 * Copies every control into options and applies the effects right away. It does not restore
	 * earlier values.
	 */
	@Override
	public void reset() {

		options.setHideDetails( displayIdCheckBox.isSelected() );
		options.setShowDetails( navBarLabelsCheckBox.isSelected());
		options.setCompactMode( largeNavIconsCheckBox.isSelected());
		options.setSkipBlank( largeToolbarIconsCheckBox.isSelected());
		options.setSnapshotEnabled( localCacheCheckBox.isSelected() );
		options.setAutoRefresh(inactiveResourcesCheckBox.isSelected());
		options.setShowRuler( interlinksCheckBox.isSelected());
		options.setFitToPage( crossPlatformPrintCheckBox.isSelected() );
		options.setZoomLevel( pdfViewerCombo.getSelectedIndex() );
        options.setShowAliases(smallEditsCheckBox.isSelected());
		options.setViewMode( auditLevelCombo.getSelectedIndex());

		Sandbox sandbox = Util.getSandbox();
		// The same checkbox also drives setAutoRefresh above, so the sandbox and the options stay
		// in agreement.
		sandbox.setLoadInactiveResources( inactiveResourcesCheckBox.isSelected() );

        // Enum lists refresh only when the alias really changes. For example, from null with index
        // 0 there is no refresh; from "A" picking "A" there is none; from "A" picking "B" the
        // alias is stored and lists refresh.
        boolean updateEnumLists = false;
		if (aliasMapCombo.getSelectedIndex() == 0) {
		    if (null != options.getAliasName()) {
                options.setAliasName(null);
                updateEnumLists = true;
            }
        }
        else {
            String newAlias = (String) aliasMapCombo.getSelectedItem();
            String previousName = options.getAliasName();
            if ((null == previousName) || (!previousName.equals(newAlias))) {
                options.setAliasName(newAlias);
                updateEnumLists = true;
            }
        }
        if (updateEnumLists) {
            sandbox = Util.getSandbox();
            sandbox.getAliasMapList().refresh();
            sandbox.getEnumLists().fireUpdate(this, 174);
            sandbox.getEnumLists().fireUpdate(this, 109);
        }

        // The stored item is either the default-string entry or a cost format object, or null when
        // the model is empty.
        options.setCostFormat( currencyCombo.getSelectedItem() );

		options.setUseTimer(memHintsCheckBox.isSelected());

		// Seconds become milliseconds. For example, 90 becomes 90000. The bounds of 5 to 3600 keep
		// the product at most 3600000.
		long timeoutMs = ((Integer)memHintSecsField.getValue()).longValue() * 1000;

		options.setTimeoutMillis(timeoutMs);
		// There are four cases. A running timer that stays enabled only gets a new interval. One
		// that is disabled is shut down and cleared. With no timer, enabling creates, registers
		// and starts one. Staying disabled does nothing.
		if (PhysicalMemoryHint.instance != null) {
			if (options.isUseTimer()) {
				PhysicalMemoryHint.intervalMs = options.getTimeoutMillis();
			}
			else {
				PhysicalMemoryHint.instance.shutdown();			
				PhysicalMemoryHint.instance = null;
			}
		}
		else {
			if (options.isUseTimer()) {
				PhysicalMemoryHint.instance = new PhysicalMemoryHint(options.getTimeoutMillis());
				StaticContainer.register( PhysicalMemoryHint.instance );
				PhysicalMemoryHint.instance.start();
			}

		}

        // Applies the audit level at once, from the index just stored.
        PerformanceAuditor.setMode( options.getViewMode());
        String docDir = docDirField.getText();
        // Empty text or a path that is not an existing directory is ignored. The old value is
        // kept, and the field still shows the rejected text.
        if ((docDir != null) && (!docDir.isEmpty())) {
            File f = new File(docDir);
            if (f.exists() && f.isDirectory()) {
                options.setHelpVersion(docDir);
            }
        }

		// persist the skip-login flag in the local properties
        Properties props = Util.loadLocalProperties();
        // Loading, changing one key and saving keeps the other local properties intact.
        Util.setLocalProperty( props, "Skip", Boolean.toString(skipLoginCheckBox.isSelected()) );
		Util.saveLocalProperties(props);
        
        options.setWorkflowStyleEnabled(lzModeCheckBox.isSelected());
        Client.setMenuBar(null);

        // Converts the chosen display name back to a locale code. The combo is then re-selected
        // from the stored code so that it shows exactly what was saved.
        String newDocLocale = (String) referenceLanguageCombo.getNameToCode().get(referenceLanguageCombo.getSelectedItem());
        options.setHelpUrl(newDocLocale);
        referenceLanguageCombo.setSelectedItem(referenceLanguageCombo.getCodeToName().get(options.getHelpUrl()));
    }

	@Override
	public Component asComponent() {
		return this;
	}

	@Override
	public void onOptionChanged(UserOptionItem changed) {
		// no-op
	}

	@Override
	public String getHelpKey(UserOptionsTreeNode nodeSelected) {
		// The same help key is returned whatever tree node is selected.
		return "dlgOptions.cmpGlobal.GlobalOptions";
	}
	
	/**
	 * A plain JPanel subclass that holds the grid of option rows placed in the scroll pane.
	 */
	class MiscPanel extends JPanel {

		public MiscPanel() {
			super();
		}
	}
}
