package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.CustomEmail;
import com.selsaza.psnext.framework.EmailNamedItem;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.NamedItemListDialog;
import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.framework.PopupMenuPasswordField;
import com.selsaza.psnext.framework.PopupMenuTextField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.mail.EmailProperties;
import com.selsaza.psnext.mail.MailClientProcessor;
import com.selsaza.psnext.spreadsheet.AbstractGridCellEditor;
import com.selsaza.psnext.spreadsheet.DefaultGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.GridButtonEditor;
import com.selsaza.psnext.spreadsheet.GridButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridCellCheckBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellCheckBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellIconRenderer;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.spreadsheet.SolutionGridCellLabelRenderer;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.SingleInputDialog;
import com.selsaza.psnext.util.SolutionListCellRenderer;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.SortedMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The Email Panel provides a GUI for creating, editing, and deleting triggered
 * and batch emails. It also provides the UI for storing the email server
 * properties and the template lists.
 */

public class EmailPanel
		extends JPanel
		implements ActionListener, SetupPlugin
{
	public static final long serialVersionUID = 8232385008360467195L;
	public static ResourceBundle resources = ExtResourceBundle.forBaseName("setup.EmailPanel");


	private static final HelpEditInfo helpInfo = new HelpEditInfo(resources, "Email");
	public static final String helpName = helpInfo.text;

	// last recipient entered for a test email
	public static String lastRecipient = "";

	private boolean initialized = false;

	private Sandbox sandbox;
	private Frame frame;


	// components
	private ExtGridBagLayout mainLayout = new ExtGridBagLayout();
	private GridLayout gridLayout = new GridLayout();

	private JPanel gridPanel = new JPanel();
	private ExtJTitledPanel serverPropertiesPanel = new ExtJTitledPanel();
	private ExtJTitledPanel authGroupPanel = new ExtJTitledPanel();
	private ExtGridBagLayout authenticationGridLayout = new ExtGridBagLayout();

	// A panel and grid for batches
	private JPanel batchPanel = new JPanel();
	private JPanel batchContainer = new JPanel();
	private JPanel batchGridPanel = new JPanel();
	public ExtJToolBar batchToolBar = new ExtJToolBar();

	private ExtGridBagLayout batchPaneGridLayout = new ExtGridBagLayout();

	public ExtAction batchInsertAction;
	public ExtAction batchEditAction;
	public ExtAction batchCopyAction;
	public ExtAction batchDeleteAction;
	public ExtAction batchMoveUpAction;
	public ExtAction batchMoveDownAction;
	public ExtAction batchSendAction;
	public ExtAction batchEmailAction;

	private BatchGrid batchGrid;
	private BatchGridModel batchGridModel;

	private Vector batchList;

	// Custom (triggered)
	private ExtGridBagLayout customGridPaneGridLayout = new ExtGridBagLayout();

	private JPanel customPanel = new JPanel();
	private JPanel customContainer = new JPanel();
	private JPanel customGridPanel = new JPanel();
	public ExtJToolBar customToolBar = new ExtJToolBar();

	public ExtAction customInsertAction;
	public ExtAction customEditAction;
	public ExtAction customCopyAction;
	public ExtAction customDeleteAction;
	public ExtAction customMoveUpAction;
	public ExtAction customMoveDownAction;
	public ExtAction customSendAction;

	private CustomGrid customGrid;
	private CustomGridModel customGridModel;

	private Vector customList;

	// Template
	private ExtGridBagLayout templatePaneLayout = new ExtGridBagLayout();
	private JPanel templateTypesHolder = new JPanel();
	private JPanel templateTypesPanel = new JPanel();
	private JPanel templateTabPanel = new JPanel();

	private ExtJLabel emailServerLabel = new ExtJLabel();
	private ExtJLabel emailServerPortLabel = new ExtJLabel();
	private ExtJLabel emailAdminLabel = new ExtJLabel();

	private ExtJLabel emailJNDILookupLabel = new ExtJLabel();
	private ExtJLabel emailJNDIServerLabel = new ExtJLabel();
	private ExtJLabel emailJNDIServerPortLabel = new ExtJLabel();
	private ExtJLabel emailJNDIServerAdminLabel = new ExtJLabel();

	private ExtJLabel emailAuthIdLabel = new ExtJLabel();
	private ExtJLabel emailRequiredLabel = new ExtJLabel();

	private ExtJLabel emailAuthPaswdLabel = new ExtJLabel();
	private ExtJLabel emailVerifyPaswdLabel = new ExtJLabel();
	private ExtJLabel emailObjURLLabel = new ExtJLabel();

	private ExtJLabel templateTypesLabel = new ExtJLabel();
	private ExtJLabel templateListsLabel = new ExtJLabel();

	private PopupMenuTextField serverNameTextField = new PopupMenuTextField();
	private PopupMenuTextField serverPortTextField = new PopupMenuTextField();
	private PopupMenuTextField adminEmailTextField = new PopupMenuTextField();

	private ExtJCheckBox overrideCheckBox = new ExtJCheckBox();
	private ExtJCheckBox needJNDIInfoCheckBox = new ExtJCheckBox();

	private PopupMenuTextField jndiLookupNameTextField = new PopupMenuTextField();
	private PopupMenuTextField jndiServerNameTextField = new PopupMenuTextField();
	private PopupMenuTextField jndiServerPortTextField = new PopupMenuTextField();
	private PopupMenuTextField jndiServerAdminTextField = new PopupMenuTextField();
	private PopupMenuTextField authUsernameTextField = new PopupMenuTextField();

	private PopupMenuTextField objUrl = new PopupMenuTextField();

	private PopupMenuPasswordField authPassWordField = new PopupMenuPasswordField();
	private PopupMenuPasswordField verifyPassWordField = new PopupMenuPasswordField();

	public ExtJButton retrieveJNDIValuesButton = new ExtJButton();
	public ExtJButton testJNDIValuesButton = new ExtJButton();

	public ExtJTabbedPane tabbedPane = new ExtJTabbedPane();

	private DocumentListener documentListener;
	public int selectedTab = 0;

	// this is the enablement flag for the controls of this panel.
	private boolean controlsEnabled = false;

	// email items marked as deleted (true) or changed (false)
	private HashMap<SerializableReferenceProvider, Boolean> deletedEmails = new HashMap<SerializableReferenceProvider, Boolean>();
	private HashMap<SerializableReferenceProvider, Boolean> changedEmails = new HashMap<SerializableReferenceProvider, Boolean>();

	// email setup
	public EmailSetupObject emailSetup;

	private Vector templateLabels = new Vector();
	private Vector templateButtons = new Vector();

	public ExtJToolBar toolBar = new ExtJToolBar();
	public JMenuBar menuBar = new JMenuBar();

	public SetupComponent setupComponent = null;

	// read only
	private boolean readOnly;


	// email properties of the server
	private EmailProperties emailProps = null;

	private boolean dirty = false;

	private String lookupName = null;

	/**
	 * Build a new email setup panel.
	 */
	public EmailPanel(Sandbox sandbox, SetupComponent setupComponent, String lookupName)
	{
		this(sandbox, setupComponent);
		this.lookupName = lookupName;
	}

	public EmailPanel(Sandbox sandbox, SetupComponent setupComponent)
	{
		// setup
		this.setupComponent = setupComponent;

		// store sandbox
		this.sandbox = sandbox;

	}

	private PopupMenuComboBox charsetCombo = new PopupMenuComboBox();
	private PopupMenuComboBox langSetCombo = new PopupMenuComboBox();
	private PopupMenuComboBox encryptionCombo = new PopupMenuComboBox();

	private ExtJLabel charsetLabel = new ExtJLabel();
	private ExtJLabel langSetLabel = new ExtJLabel();
	private ExtJLabel encryptionLabel = new ExtJLabel();

	private ExtAction readEmailAction;

	@Override
	public String getKey()
	{
		return lookupName;
	}

	@Override
	public HelpEditInfo getHelpInfo()
	{
		return helpInfo;
	}

	@Override
	public String toString()
	{
		return helpInfo.text;
	}

	@Override
	public void onCreate()
	{
		Util.removeAllItems(menuBar);
		Util.removeAllItems(toolBar);
	}

	/**
	 * Perform all GUI building steps
	 */
	private void buildUi() throws Exception
	{
		if (initialized)
			return;

		// accessible names
		this.setName("panelEmail");
		tabbedPane.setName("tbpEmail");
		serverNameTextField.setName("tfServerName");
		serverPortTextField.setName("tfServerPort");
		encryptionCombo.setName("cbEncryption");
		adminEmailTextField.setName("tfAdminEmailAddr");
		charsetCombo.setName("cbMessageCharSet");
		langSetCombo.setName("cbLangSet");
		objUrl.setName("tfEmailURL");
		authUsernameTextField.setName("tfEmailUserName");
		authPassWordField.setName("tfEmailPassword");
		verifyPassWordField.setName("tfEmailVerifyPassword");
		jndiLookupNameTextField.setName("tfJNDILookupName");
		jndiServerNameTextField.setName("tfServerServerName");
		jndiServerPortTextField.setName("tfServerServerPort");
		jndiServerAdminTextField.setName("tfServerAdminEmailAddr");
		needJNDIInfoCheckBox.setName("chkUseServerProps");
		overrideCheckBox.setName("chkOverrideUserOptions");

		gridPanel.setLayout(gridLayout);
		// Adds a 5-pixel horizontal gap between cells of the grid panel.
		gridLayout.setHgap(5);
		this.setLayout(mainLayout);

		// get the main frame
		frame = Client.getMainFrame();

		// Toolbar is handled by SetupComponent
		toolBar = setupComponent.getToolBar();
		menuBar = setupComponent.getMenuBar();

		// documentListener for text areas
		documentListener = new DocumentListener()
		{
			@Override
			public void changedUpdate(DocumentEvent event)
			{
				// Only non-empty document changes mark the panel edited.
				if (event.getLength() > 0)
				{
					onEdited(true);

				}
			}

			@Override
			public void insertUpdate(DocumentEvent event)
			{
				if (event.getLength() > 0)
				{
					onEdited(true);
				}
			}

			@Override
			public void removeUpdate(DocumentEvent event)
			{
				if (event.getLength() > 0)
				{
					onEdited(true);
				}
			}
		};

		// ======================================================
		// -- Top Row data (Server, port #, etc.) --
		// ======================================================
		emailServerLabel.setBundleText(resources, "Server_name");
		emailServerLabel.setLabelFor(serverNameTextField);
		serverNameTextField.getDocument().addDocumentListener(documentListener);

		emailServerPortLabel.setBundleText(resources, "Server_port");
		emailServerPortLabel.setLabelFor(serverPortTextField);
		serverPortTextField.getDocument().addDocumentListener(documentListener);
		serverPortTextField.setColumns(6);

		encryptionLabel.setBundleText(resources, "Connection_security");
		encryptionLabel.setLabelFor(encryptionCombo);

		emailAdminLabel.setBundleText(resources, "Administrator_email_address");
		emailAdminLabel.setLabelFor(adminEmailTextField);
		adminEmailTextField.getDocument().addDocumentListener(documentListener);

		serverPropertiesPanel.setLayout(new ExtGridBagLayout());
		serverPropertiesPanel.setTitleFromBundle(resources, "Email_Properties");

		charsetLabel.setBundleText(resources, "Message_character_set_");
		charsetLabel.setLabelFor(charsetCombo);
		langSetLabel.setBundleText(resources, "Message_lang_set_");
		langSetLabel.setLabelFor(langSetCombo);
		emailObjURLLabel.setBundleText(resources, "Email_URL");
		emailObjURLLabel.setLabelFor(objUrl);
		objUrl.getDocument().addDocumentListener(documentListener);

		// ========================================
		// -- Authentication data --
		// ========================================
		emailAuthIdLabel.setBundleText(resources, "Auth_Id");
		emailAuthIdLabel.setLabelFor(authUsernameTextField);
		authUsernameTextField.setText("");
		authUsernameTextField.getDocument().addDocumentListener(documentListener);

		emailAuthPaswdLabel.setBundleText(resources, "Auth_Password");
		emailAuthPaswdLabel.setLabelFor(authPassWordField);
		authPassWordField.setText("");
		authPassWordField.getDocument().addDocumentListener(documentListener);

		emailVerifyPaswdLabel.setBundleText(resources, "Verify_Auth_Password");
		emailVerifyPaswdLabel.setLabelFor(verifyPassWordField);
		verifyPassWordField.setText("");
		verifyPassWordField.getDocument().addDocumentListener(documentListener);

		emailRequiredLabel.setBundleText(resources, "Auth_Group_Label");
		authGroupPanel.setTitleFromBundle(resources, "Auth_Group_Tile");
		authGroupPanel.setLayout(authenticationGridLayout);
		authGroupPanel.add(emailAuthIdLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
		authGroupPanel.add(authUsernameTextField, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 6), 0, 0));
		authGroupPanel.add(emailAuthPaswdLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
		authGroupPanel.add(authPassWordField, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 6), 0, 0));
		authGroupPanel.add(emailVerifyPaswdLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
		authGroupPanel.add(verifyPassWordField, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 6), 0, 0));
		authGroupPanel.add(emailRequiredLabel, new GridBagConstraints(0, 6, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));

		// main panel
		serverPropertiesPanel.add(emailServerLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));
		serverPropertiesPanel.add(serverNameTextField, new GridBagConstraints(0, 1, 1, 1, 0.2, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));

		serverPropertiesPanel.add(emailServerPortLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 12, 0, 0), 0, 0));
		serverPropertiesPanel.add(serverPortTextField, new GridBagConstraints(1, 1, 1, 1, 0.1, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 12, 0, 0), 0, 0));

		serverPropertiesPanel.add(emailAdminLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 12, 0, 0), 0, 0));
		serverPropertiesPanel.add(adminEmailTextField, new GridBagConstraints(2, 1, 1, 1, 0.3, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 12, 0, 0), 0, 0));

		serverPropertiesPanel.add(encryptionLabel, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 12, 0, 0), 0, 0));
		serverPropertiesPanel.add(encryptionCombo, new GridBagConstraints(3, 1, 1, 1, 0.1, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 12, 0, 0), 0, 0));

		serverPropertiesPanel.add(authGroupPanel, new GridBagConstraints(4, 0, 1, 9, 0.25, 1.0, GridBagConstraints.SOUTHEAST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 12, 6, 6), 0, 0));

		serverPropertiesPanel.add(charsetLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
		serverPropertiesPanel.add(charsetCombo, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));

		serverPropertiesPanel.add(langSetLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
		serverPropertiesPanel.add(langSetCombo, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));

		serverPropertiesPanel.add(emailObjURLLabel, new GridBagConstraints(2, 2, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(6, 12, 0, 0), 0, 0));
		serverPropertiesPanel.add(objUrl, new GridBagConstraints(2, 3, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 12, 0, 0), 0, 0));

		// ========================================
		// -- Server (JNDI) Setup Info --
		// ========================================

		emailJNDILookupLabel.setBundleText(resources, "Lookup_Name");
		emailJNDILookupLabel.setLabelFor(jndiLookupNameTextField);
		jndiLookupNameTextField.getDocument().addDocumentListener(documentListener);

		retrieveJNDIValuesButton.setBundleText(resources, "Get_Server_Values");
		retrieveJNDIValuesButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// A blank lookup name shows an error instead of querying the server. A lookup
				// refreshes the enablement of the server-value controls.
				String jndiLookup = getJndiLookupField(EmailPanel.this).getText();
				if (jndiLookup != null && jndiLookup.length() > 0)
				{
					fetchServerProps(jndiLookup);
					setControlsEnabled(EmailPanel.this, isControlsEnabled(EmailPanel.this));
				} // endif
				else
				{
					MessageDialog.showMessage(resources.getString("Blank_Lookup_name"), JOptionPane.ERROR_MESSAGE);
				} // endelse
			}
		});

		emailJNDIServerLabel.setBundleText(resources, "Server_Server_name");
		emailJNDIServerLabel.setLabelFor(jndiServerNameTextField);
		jndiServerNameTextField.setEditable(false);

		emailJNDIServerPortLabel.setBundleText(resources, "Server_Server_port");
		emailJNDIServerPortLabel.setLabelFor(jndiServerPortTextField);
		jndiServerPortTextField.setEditable(false);
		jndiServerPortTextField.setColumns(6);

		emailJNDIServerAdminLabel.setBundleText(resources, "Server_Administrator_email_address");
		emailJNDIServerAdminLabel.setLabelFor(jndiServerAdminTextField);
		jndiServerAdminTextField.setEditable(false);

		overrideCheckBox.setTextFromBundle(resources, "Override_user");
		overrideCheckBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onOverrideChanged(e);
			}
		});

		needJNDIInfoCheckBox.setTextFromBundle(resources, "Use_Server_Props");
		serverPropertiesPanel.add(needJNDIInfoCheckBox, new GridBagConstraints(0, 4, 2, 1, 1.0, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(12, 4, 0, 0), 0, 0));

		serverPropertiesPanel.add(emailJNDILookupLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 0), 0, 0));
		serverPropertiesPanel.add(jndiLookupNameTextField, new GridBagConstraints(0, 6, 1, 1, 0.2, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));
		serverPropertiesPanel.add(retrieveJNDIValuesButton, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 12, 0, 0), 0, 0));

		serverPropertiesPanel.add(emailJNDIServerLabel, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 0), 0, 0));
		serverPropertiesPanel.add(jndiServerNameTextField, new GridBagConstraints(0, 8, 1, 1, 0.2, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 0), 0, 0));

		serverPropertiesPanel.add(emailJNDIServerPortLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(6, 12, 0, 0), 0, 0));
		serverPropertiesPanel.add(jndiServerPortTextField, new GridBagConstraints(1, 8, 1, 1, 0.1, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 12, 0, 0), 0, 0));

		serverPropertiesPanel.add(emailJNDIServerAdminLabel, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(6, 12, 0, 0), 0, 0));
		serverPropertiesPanel.add(jndiServerAdminTextField, new GridBagConstraints(2, 8, 1, 1, 0.3, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 12, 0, 0), 0, 0));

		serverPropertiesPanel.add(overrideCheckBox, new GridBagConstraints(0, 9, 2, 1, 1.0, 0.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(12, 4, 6, 6), 0, 0));

		//interior panel for boxing in the upper panel
		this.add(serverPropertiesPanel,
				new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(
						6, 12, 0, 12), 0, 0));

		// ======================================================
		// -- Batch Grid --
		// ======================================================

		batchPanel.setLayout(new BorderLayout());

		// Everything goes into this one
		batchContainer.setLayout(batchPaneGridLayout);
		batchContainer.add(batchPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(6, 10, 6, 10), 0, 0));

		// ======================================================
		// -- Custom (triggered emails) Grid --
		// ======================================================

		customPanel.setLayout(new BorderLayout());

		// Everything goes into this one
		customContainer.setLayout(customGridPaneGridLayout);
		customContainer.add(customPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(6, 10, 6, 10), 0, 0));

		// ======================================================
		// -- Template Lists --
		// ======================================================

		// Put the template types and buttons into this panel.
		templateTypesHolder.setLayout(new BorderLayout());

		// Everything goes into this one
		templateTabPanel.setLayout(templatePaneLayout);
		templateTabPanel.add(templateTypesHolder, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(6, 10, 6, 10), 0, 0));

		// ======================
		// -- Add tabs --
		// ======================

		tabbedPane.addBundleTab(resources, "Batch_Messages", batchContainer);
		tabbedPane.addBundleTab(resources, "Custom_Messages", customContainer);
		tabbedPane.addBundleTab(resources, "Template_Lists", templateTabPanel);

		add(tabbedPane, new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(6, 0, 6, 0), 0, 0));

		tabbedPane.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent event)
			{
				rebuildMenus();

				int selectedIndex = tabbedPane.getSelectedIndex();
				setSelectedTab(selectedIndex);
			}
		});

		// ======================================================
		// -- Build Batch Messages Tab --
		// ======================================================

		// toolbar
		batchToolBar.setRequestFocusEnabled(false);
		batchToolBar.setBorderPainted(false);
		batchToolBar.setFloatable(false);

		// Setup the grid command buttons
		batchInsertAction = new BatchInsertAction();
		batchToolBar.addAction(batchInsertAction);

		batchEditAction = new BatchEditAction();
		batchToolBar.addAction(batchEditAction);

		batchCopyAction = new BatchCopyAction();
		batchToolBar.addAction(batchCopyAction);

		batchDeleteAction = new BatchDeleteAction();
		batchToolBar.addAction(batchDeleteAction);

		batchMoveUpAction = new BatchMoveUpAction();
		batchToolBar.addAction(batchMoveUpAction);

		batchMoveDownAction = new BatchMoveDownAction();
		batchToolBar.addAction(batchMoveDownAction);

		batchSendAction = new BatchSendAction();
		batchToolBar.addAction(batchSendAction);

		batchEmailAction = new BatchEmailAction();

		batchGridModel = new BatchGridModel();
		batchGrid = new BatchGrid();
		batchGrid.setDataModel(batchGridModel);
		batchGrid.addSelectionListener((GridSelectionListener) batchGrid);
		batchGrid.setDefaultCellClass(Object.class);
		batchGrid.setDefaultRenderer(Object.class, new CustomRenderer());

		// set columns
		batchGrid.setColumnCount(batchGridModel.getNumColumns());
		batchGrid.setColumnHeaderVisible(true);
		batchGrid.setRowHeaderVisible(true);

		// selection prefs
		batchGrid.getSelectionModel().setSelectionPolicy(-1, 0);
		batchGrid.setSelectionMode(2);
		batchGrid.setSelectable(1, false, false);
		batchGrid.setFillsViewport(true);

		// ======================================================
		// -- Build Custom Grid Tab --
		// ======================================================

		customToolBar.setRequestFocusEnabled(false);
		customToolBar.setBorderPainted(false);
		customToolBar.setFloatable(false);

		// Setup the grid command buttons
		customInsertAction = new CustomInsertAction();
		customToolBar.addAction(customInsertAction);

		customEditAction = new CustomEditAction();
		customToolBar.addAction(customEditAction);

		customCopyAction = new CustomCopyAction();
		customToolBar.addAction(customCopyAction);

		customDeleteAction = new CustomDeleteAction();
		customToolBar.addAction(customDeleteAction);

		customMoveUpAction = new CustomMoveUpAction();
		customToolBar.addAction(customMoveUpAction);

		customMoveDownAction = new CustomMoveDownAction();
		customToolBar.addAction(customMoveDownAction);

		customSendAction = new CustomSendAction();
		customToolBar.addAction(customSendAction);

		customGridModel = new CustomGridModel();
		customGrid = new CustomGrid();
		customGrid.setDataModel(customGridModel);
		customGrid.addSelectionListener((GridSelectionListener) customGrid);
		customGrid.setDefaultCellClass(Object.class);
		customGrid.setDefaultRenderer(Object.class, new CustomRenderer());

		customGrid.setColumnHeaderVisible(true);
		customGrid.setRowHeaderVisible(true);

		// selection prefs
		customGrid.getSelectionModel().setSelectionPolicy(-1, 0);
		customGrid.setSelectionMode(2);
		customGrid.setSelectable(1, false, false);
		customGrid.setFillsViewport(true);

		// ======================================
		// --- Initialise Encryption Combo Box ---
		// ======================================

		for (int i = 0; i < EmailSetupObject.Encryption.length; i++)
			encryptionCombo.addItem(EmailSetupObject.Encryption[i]);

		// ======================================
		// --- Initialise the Charset Combo Box ---
		// ======================================
		SortedMap map = Charset.availableCharsets();

		// The first entry is the localized system-default label, which isSystemDefault recognises.
		// The real charsets follow, in the sorted order of availableCharsets.
		charsetCombo.addItem(resources.getString("_System_Default_"));
		for (Iterator iter = map.values().iterator(); iter.hasNext();)
		{
			String element = iter.next().toString();
			charsetCombo.addItem(element);
		}

		// ======================================
		// --- Initialise the language Combo Box ---
		// ======================================
		String[] languages = new String[Util.getLanguages().length];
		// The languages are copied before sorting so the array from Util is not reordered.
		System.arraycopy(Util.getLanguages(), 0, languages, 0, languages.length);

		// sort them into human readable order
		Arrays.sort(languages);

		for (int i = 0; i < languages.length; i++)
		{
			String element = languages[i];
			langSetCombo.addItem(element);
		}

		// get server email settings
		try
		{
			// initialize email data
			loadEmailObject(false);
		}
		catch (Throwable t)
		{
			ErrorProcessing.report(t);
		}

		// combo box listeners are added after the data is loaded
		charsetCombo.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onCharsetChanged(e);
			}
		});

		encryptionCombo.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onEncryptionChanged(e);
			}
		});

		langSetCombo.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onLangSetChanged(e);
			}
		});
		// layout the grids
		refreshGrids();
		refreshCustomGrids();

		// pop-up menu for text components
		serverNameTextField.setPopupMenuEnabled(true);
		serverPortTextField.setPopupMenuEnabled(true);
		adminEmailTextField.setPopupMenuEnabled(true);
		objUrl.setPopupMenuEnabled(true);
		jndiLookupNameTextField.setPopupMenuEnabled(true);
		jndiServerNameTextField.setPopupMenuEnabled(true);
		jndiServerPortTextField.setPopupMenuEnabled(true);
		jndiServerAdminTextField.setPopupMenuEnabled(true);
		authUsernameTextField.setPopupMenuEnabled(true);
	}

	public void setSelectedTab(int selectedTab)
	{

		// Only the final assignment has an effect on the stored tab index.
		if (this.selectedTab != 0 || selectedTab == 0)
		{
			if (this.selectedTab == 1 && selectedTab == 1)
			{

			}
		}
		else
		{

		}

		this.selectedTab = selectedTab;
	}

	public boolean fetchServerProps(String jndiLookup)
	{
		// Returns false only when the server reported an error. A null result or a thrown
		// exception still returns true, so callers such as saveSettings carry on.
		boolean ok = true;
		try
		{
			emailProps = MailClientProcessor.getServerEmailProperties(Client.getSessionData(), Client.getDBReqHeader(), jndiLookup);
			if (emailProps != null)
			{
				// The lookup result carries its status in its address fields: a non-empty BCC
				// holds a resource key for an unsupported lookup, and a non-empty CC holds the
				// server exception text. Subject, from and to carry the server name, port and
				// admin address only when both are empty.
				if (emailProps.getBccAddress().length() > 0)
				{
					// unsupported lookup: show the error key and the server exception
					jndiServerNameTextField.setText("");
					jndiServerPortTextField.setText("");
					jndiServerAdminTextField.setText("");

					String errorText = resources.getString(emailProps.getBccAddress()) + "\n";
					if (emailProps.getCcAddress().length() > 0)
					{
						errorText += resources.getString("Server_Exception") + emailProps.getCcAddress();
					}
					MessageDialog.showMessage(errorText, JOptionPane.ERROR_MESSAGE);
					ok = false;
				}
				else if (emailProps.getCcAddress().length() > 0)
				{
					// Show the unexpected exceptions
					jndiServerNameTextField.setText("");
					jndiServerPortTextField.setText("");
					jndiServerAdminTextField.setText("");

					authUsernameTextField.setText("");
					authPassWordField.setText("");
					verifyPassWordField.setText("");

					MessageDialog.showMessage(emailProps.getCcAddress(), JOptionPane.ERROR_MESSAGE);
					ok = false;
				}
				else
				{
					// Use server properties
					jndiServerNameTextField.setText(emailProps.getSubject());
					jndiServerPortTextField.setText(emailProps.getFromAddress());
					jndiServerAdminTextField.setText(emailProps.getToAddress());
				}
			}
		}
		catch (Throwable t)
		{
			ErrorProcessing.reportWithContext(t, "Exception caught in EmailPanel:getEmailServerProps");
		}
		return ok;
	}

	// ================================================================
	// -- SetupPlugin implementation --
	// ================================================================

	@Override
	public void onRemove() throws Throwable
	{
		// load new email object
		loadEmailObject(true);
	}

	@Override
	public boolean isReadOnly()
	{
		return readOnly;
	}

	@Override
	public void setChanged(boolean readOnly)
	{
		this.readOnly = readOnly;
	}

	@Override
	public boolean isPending()
	{
		return dirty;
	}

	@Override
	public void setPending(boolean pending)
	{
		this.dirty = pending;
	}

	/*
	 * Returns the edited flag of the current container.
	 */
	@Override
	public boolean hasChanges()
	{
		// The edited state lives on the current static container, not in this panel. It is shared
		// with whatever else uses that container.
		return StaticContainer.getCurrentContainer().locked;
	}

	/*
	 * Sets the edited flag of the current container; clearing it also forgets the changed and deleted email items.
	 */
	@Override
	public void onEdited(boolean edited)
	{
		StaticContainer.getCurrentContainer().locked = edited;
		// Clearing the edited flag also forgets pending deletions and changes. Call this with
		// false only after they are saved or discarded.
		if (!edited)
		{
			deletedEmails.clear();
			changedEmails.clear();
		}
	}

	/*
	 * Reset the sandbox protection and reload the data.
	 */
	@Override
	public void onFinish() throws Throwable
	{

		sandbox.setProtected(false);

		// re-initialize email data
		loadEmailObject(false);

	}

	public boolean hasEmailPermission()
	{
		return Client.getRights().hasLicenseRight(13);
	}

	@Override
	public void exitEditMode()
	{

		// We change things to a read-only condition
		setControlsEnabled(false);

		SetupComponent.showReadOnlyMessage(this.toString());

		// Editing can be offered only to users holding the email access right.
		setupComponent.setAllowEdit(hasEmailPermission());

	}

	@Override
	public void enterEditMode()
	{
		// We change things to an editable condition
		setControlsEnabled(true);

		SetupComponent.showEditModeMessage(this.toString());

	}

	/**
	 * Enable or disable the controls in this panel.
	 */
	private void setControlsEnabled(boolean enabled)
	{
		this.controlsEnabled = enabled;
		updateEmailTitle();
		serverPropertiesPanel.setEnabled(enabled);
		emailServerLabel.setEnabled(enabled);
		serverNameTextField.setEnabled(enabled);
		emailServerPortLabel.setEnabled(enabled);
		serverPortTextField.setEnabled(enabled);
		encryptionLabel.setEnabled(enabled);
		encryptionCombo.setEnabled(enabled);

		emailAdminLabel.setEnabled(enabled);
		adminEmailTextField.setEnabled(enabled);

		emailObjURLLabel.setEnabled(enabled);
		objUrl.setEnabled(enabled);

		authGroupPanel.setEnabled(enabled);
		emailAuthIdLabel.setEnabled(enabled);
		authUsernameTextField.setEnabled(enabled);

		emailAuthPaswdLabel.setEnabled(enabled);
		authPassWordField.setEnabled(enabled);

		emailVerifyPaswdLabel.setEnabled(enabled);
		verifyPassWordField.setEnabled(enabled);

		emailRequiredLabel.setEnabled(enabled);

		emailJNDILookupLabel.setEnabled(enabled);
		jndiLookupNameTextField.setEnabled(enabled);

		retrieveJNDIValuesButton.setEnabled(enabled);

		// Controls the components for charSet and language set.
		charsetLabel.setEnabled(controlsEnabled);
		charsetCombo.setEnabled(controlsEnabled);
		langSetLabel.setEnabled(controlsEnabled);
		langSetCombo.setEnabled(controlsEnabled);

		// server values are only available when a lookup succeeded
		if (emailProps != null && emailProps.getCcAddress().length() <= 0 && emailProps.getBccAddress().length() <= 0)
		{
			needJNDIInfoCheckBox.setEnabled(enabled);

			emailJNDIServerLabel.setEnabled(enabled);
			jndiServerNameTextField.setEnabled(enabled);

			emailJNDIServerPortLabel.setEnabled(enabled);
			jndiServerPortTextField.setEnabled(enabled);

			emailJNDIServerAdminLabel.setEnabled(enabled);
			jndiServerAdminTextField.setEnabled(enabled);
		}
		else
		{
			needJNDIInfoCheckBox.setEnabled(false);

			emailJNDIServerLabel.setEnabled(false);
			jndiServerNameTextField.setEnabled(false);

			emailJNDIServerPortLabel.setEnabled(false);
			jndiServerPortTextField.setEnabled(false);

			emailJNDIServerAdminLabel.setEnabled(false);
			jndiServerAdminTextField.setEnabled(false);
		}

		overrideCheckBox.setEnabled(enabled);

		updateBatchButtons();

		// Update the Custom Grids
		updateCustomButtons();

		// Update template controls
		updateTemplateControls();

	} // end setControlsEnabled

	/**
	 * Enables or disables the controls in the Template Lists tab according to the read-only state.
	 */
	public void updateTemplateControls()
	{
		// Template controls follow the read-only flag, not controlsEnabled.
		boolean enabled = !isReadOnly();
		int countCols = 0;
		int countRows = 0;

		templateTypesLabel.setEnabled(enabled);
		templateListsLabel.setEnabled(enabled);
		templateTypesHolder.setEnabled(enabled);

		for (int i = 0; i < templateLabels.size(); i++)
		{
			((JLabel) templateLabels.get(i)).setEnabled(enabled);
			((ExtJButton) templateButtons.get(i)).setEnabled(enabled);
		}

	}// end updateTemplateControls

	/**
	 * Add to Container hierarchy.
	 */
	@Override
	public void addNotify()
	{
		super.addNotify();
	}

	/**
	 * Remove from Container hierarchy.
	 */
	@Override
	public void removeNotify()
	{
		super.removeNotify();
	}

	/*
	 * Builds the UI on first use, installs the bars and switches to read-only mode.
	 */
	@Override
	public void buildMenus()
	{
		try
		{
			buildUi();
		}

		catch (Exception e)
		{
			ErrorProcessing.report(e);
		}

		rebuildMenus();

		// Panels always open read-only. The edit state is entered later through enterEditMode.
		setChanged(true);
		exitEditMode();
		repaint();

		// populateFields fires the document listener and marks the panel edited. Clearing the flag
		// here makes a freshly shown panel start clean.
		onEdited(false);

		// column widths
		if (!initialized)
		{
			batchGrid.fitColumnWidth(0);
			batchGrid.fitColumnWidth(4);
			customGrid.fitColumnWidth(0);
			customGrid.fitColumnWidth(5);

			initialized = true;
		} // endif
	}

	/*
	 * Rebuild the toolbar and menus for the selected tab.
	 */
	public void rebuildMenus()
	{

		// Get the current bars
		toolBar = setupComponent.getToolBar();
		menuBar = setupComponent.getMenuBar();

		// Set up empty toolbars and menubars provided by our container
		setupComponent.installControls(toolBar, menuBar);

		// allow system admins to read test email.
		int menuOffset = 0;
		// For system administrators, the read action and a separator are inserted at the top of
		// the fourth menu. menuOffset shifts the tab-specific items below them by those two
		// entries.
		if (Client.isSysAdmin())
		{
			// The menus are addressed by position, so this assumes the menu bar from
			// installControls has at least four menus and that index 3 is the tools menu.
			ExtJMenu emailMenu = (ExtJMenu) menuBar.getComponent(3);
			readEmailAction = new ReadEmailAction();
			emailMenu.insertActionItem(readEmailAction, 0);
			emailMenu.insertSeparator(1);
			menuOffset = 2;
		} // endif

		setupComponent.showBars(toolBar, menuBar);

		// is batch tab active?
		if (tabbedPane.getSelectedComponent() == batchContainer)
		{
			// Add our toolbar components

			// grid related
			toolBar.addSeparator();
			toolBar.addAction(batchInsertAction);
			toolBar.addAction(batchEditAction);
			toolBar.addAction(batchCopyAction);
			toolBar.addAction(batchDeleteAction);
			toolBar.addSeparator();
			toolBar.addAction(batchMoveUpAction);
			toolBar.addAction(batchMoveDownAction);
			toolBar.addSeparator();
			toolBar.addAction(batchSendAction);

			// Add our menubar entries into existing menus

			// first menu
			((ExtJMenu) menuBar.getComponent(0)).insertActionItem(batchInsertAction, 0);

			// second menu
			ExtJMenu editMenu = (ExtJMenu) menuBar.getComponent(1);
			editMenu.setEnabled(true);
			editMenu.addActionItem(batchEditAction);
			editMenu.addActionItem(batchCopyAction);
			editMenu.addActionItem(batchDeleteAction);

			// fourth menu
			ExtJMenu toolMenu = (ExtJMenu) menuBar.getComponent(3);

			toolMenu.insertActionItem(batchMoveUpAction, menuOffset);
			toolMenu.insertActionItem(batchMoveDownAction, menuOffset + 1);
			toolMenu.insertSeparator(menuOffset + 2);
			toolMenu.insertActionItem(batchSendAction, menuOffset + 3);
			toolMenu.insertSeparator(menuOffset + 4);
		}
		// is custom emails tab active?
		else if (tabbedPane.getSelectedComponent() == customContainer)
		{
			// Add our toolbar components

			// grid related
			toolBar.addSeparator();
			toolBar.addAction(customInsertAction);
			toolBar.addAction(customEditAction);
			toolBar.addAction(customCopyAction);
			toolBar.addAction(customDeleteAction);
			toolBar.addSeparator();
			toolBar.addAction(customMoveUpAction);
			toolBar.addAction(customMoveDownAction);
			toolBar.addSeparator();
			toolBar.addAction(customSendAction);

			// Add our menubar entries into existing menus

			// first menu
			((ExtJMenu) menuBar.getComponent(0)).insertActionItem(customInsertAction, 0);

			// second menu
			ExtJMenu editMenu = (ExtJMenu) menuBar.getComponent(1);
			editMenu.setEnabled(true);
			editMenu.addActionItem(customEditAction);
			editMenu.addActionItem(customCopyAction);
			editMenu.addActionItem(customDeleteAction);

			// fourth menu
			ExtJMenu toolMenu = (ExtJMenu) menuBar.getComponent(3);

			toolMenu.insertActionItem(customMoveUpAction, menuOffset);
			toolMenu.insertActionItem(customMoveDownAction, menuOffset + 1);
			toolMenu.insertSeparator(menuOffset + 2);
			toolMenu.insertActionItem(customSendAction, menuOffset + 3);
		}

		// custom tools
		setupComponent.addExtraTools(toolBar);

		setupComponent.showBars(toolBar, menuBar);
	}

	@Override
	public boolean updateActions()
	{

		// If we're in edit mode, ask about saving changes.
		if (setupComponent.isEditMode() && setupComponent.promptSaveChanges() == false)
		{
			// A declined save prompt blocks the tab switch and keeps the pending flag.
			return false;
		}

		dirty = false;
		return true;
	}

	@Override
	public boolean canDeactivate()
	{
		return updateActions();
	}

	@Override
	public Component getPanel()
	{
		return this;
	}


	// //////////////////////////////////////////////////////////////////////////////////////////
	// -- Actions --
	// //////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void actionPerformed(ActionEvent event)
	{
		// do nothing here
	} // end actionPerformed(ActionEvent)

	// -----------------------------------------
	// --  update the email title bar.
	// -----------------------------------------
	public void updateEmailTitle()
	{
		if (emailSetup.isEmailEnabled())
		{
			serverPropertiesPanel.setTitleFromBundle(resources, "Email_Properties");
		}
		else
		{
			serverPropertiesPanel.setTitleFromBundle(resources, "Email_Properties_disabled");
		}
		repaint();
	}

	/**
	 * Start server-side email sending.
	 */
	public void initiateServerEmail(Frame frame)
	{
		String errorCode = null;
		int errorType = JOptionPane.ERROR_MESSAGE;
		try
		{
			CursorMgr.pushWaitCursor(this);
			errorCode = MailClientProcessor.initiateClientBatchEmail(Client.getSessionData(), Client.getDBReqHeader());
			CursorMgr.popCursor(this);
			// An empty response means the server accepted the batch request, and the success text
			// is shown instead.
			if (errorCode.length() == 0)
			{
				errorType = JOptionPane.INFORMATION_MESSAGE;
				errorCode = resources.getString("Successful_Batch_Email_Initiation") + errorCode;
			} // endif:
			else
			{
				// "*NOT*" indicates server rejection of request
				if (errorCode.indexOf("*NOT*") > -1)
				{
					errorType = JOptionPane.ERROR_MESSAGE;
				} // endif
			}
			MessageDialog.showMessage(errorCode, errorType, "dlgEmailInitResponse");
		}
		// catch-all
		catch (Throwable t)
		{
			CursorMgr.popCursor(this);
			ErrorProcessing.reportWithContext(t, "Exception caught in BatchEmailFrame:initiateServerEmail");
		}
	} // end initiateServerEmail(Frame)

	/**
	 * Send a test email, or a sample of the given email item.
	 */
	public boolean sendTestEmail(CustomEmail customEmail)
	{
		boolean result = true;
		String title;
		String labelText;
		String message;

		String fromAddr = adminEmailTextField.getText();
		String address = Client.getCurrentUser().getPerson().getEmailOptions().pickAvailableEmail(overrideCheckBox.isSelected());

		// Do we have the essentials?
		if (customEmail != null && !sandbox.getEmailSetup().isEmailEnabled())
		{

			MessageDialog.showMessage(resources, "Test_send_inputs_not_valid", JOptionPane.ERROR_MESSAGE);
			serverNameTextField.requestFocus();

			return false;
		}

		// use defaults if sending test
		if (customEmail == null)
		{
			title = "Test_email_dlg_title";
			labelText = "Test_email_dlg_label";
			message = "Test_email_dlg_message2";
		} // endif: test
		else
		{
			title = "Test_send_dlg_title";
			labelText = "Test_send_dlg_label";
			message = "Test_send_dlg_message2";
		} // endif: triggered

		// build dialog for address input
		ExtJLabel msgLabel = new ExtJLabel();
		msgLabel.setBundleText(resources, message);
		boolean validateForm = true;
		// Re-prompts until the address is valid. Cancelling returns true, which callers treat as
		// "continue".
		while (validateForm)
		{
			SingleInputDialog emailDlg = new SingleInputDialog(Client.getMainFrame(), resources, title, labelText,
					lastRecipient, msgLabel);
			emailDlg.pack();
			if (customEmail == null)
			{
				emailDlg.setHelpPage("dlgTestEmailRecipient");
			} // endif: test
			else
			{
				emailDlg.setHelpPage("dlgSendTestEmail");
			} // endelse: triggered
			emailDlg.show();
			address = emailDlg.getValue();
			// cancelled?
			if (address == null)
				return true;

			// is address in correct format?
			if (!Util.isValidEmailAddress(address))
			{
				MessageDialog.showMessage(resources, "Test_email_dlg_bad_address", JOptionPane.ERROR_MESSAGE);
			} // endif
			else
			{
				validateForm = false;
			} // endelse
		}
		try
		{
			lastRecipient = address;
			CursorMgr.pushWaitCursor(this);
			if (customEmail == null)
			{
				String emailURL = "";

				if (objUrl.getText().length() > 0)
				{
					emailURL = objUrl.getText() + "?" + "LinkData" + "=tabMyWork";
				} // endif

				String messageBody = MessageFormat.format(resources.getString("Test_email_message"), emailURL);

				String error = MailClientProcessor.sendEmailSetup(emailSetup, fromAddr, address,
						resources.getString("Test_email_subject"), messageBody);
				if (error.length() != 0)
				{
					String header = resources.getString("Test_email_failed_msg");
					String errorMessage = header + error;
					result = false;
					// A failed test mail makes the result false unless the user chooses to proceed
					// anyway.
					int option = MessageDialog.showConfirm(errorMessage, resources.getString("Test_email_failed_title"));
					if (option == JOptionPane.YES_OPTION)
					{
						result = true;
					} // endif: proceed with save
				} // endif
			} // endif: test
			else
			{
				String sendErrorMsg = MailClientProcessor.sendTestEmail(fromAddr, address, customEmail.getEmailItem());
				if ((sendErrorMsg != null) && (sendErrorMsg.length() > 0))
				{
					String header = resources.getString("Test_send_failed_msg");
					MessageDialog.showNotice2(header + sendErrorMsg, resources.getString("Test_send_failed_title"));
				} // endif: message
			} // endelse: triggered
		} // end try
		// catch-all
		catch (Throwable t)
		{
			ErrorProcessing.reportWithContext(t, "Exception caught in BatchEmailFrame:initiateTestEmail");
			return false;
		} // end catch
		finally
		{
			CursorMgr.popCursor(this);
		}
		return result;
	}

	/**
	 * Start test email reading.
	 */
	public boolean readTestEmail()
	{
		boolean ok = false;
		try
		{
			CursorMgr.pushWaitCursor(this);
			String messages = MailClientProcessor.readTestEmailMessages(emailSetup);
			ScrollableMsgDlg.showMessage(Util.getActiveFrame(), messages, "Email Messages", 1, false, "dlgReadEmail");
			return true;
		}
		// catch-all
		catch (Throwable t)
		{
			ErrorProcessing.reportWithContext(t, "Exception caught in MailClientProcessor:readTestEmailAction");
			return ok;
		}
		finally
		{
			CursorMgr.popCursor(this);
		}
	}

	public void onOverrideChanged(ActionEvent e)
	{
		onEdited(true);
	}

	/**
	 * open the email manager
	 * 
	 * @param event The action that launched the email manager; its command is the entity type
	 */
	public void showEmailManager(ActionEvent event)
	{
		// The button's action command holds the entity type, set in rebuildTemplateTypes. A
		// negative type denotes a view definition, whose name is used in the title.
		int entityType = Integer.parseInt(event.getActionCommand());

		// create template manager dialog
		String title = "";
		String emailManagerHelpPage = "dlgEmailManager";
		// The three standard types share the same title form: the type label followed by the
		// manager label.
		if (entityType == 22)
		{
			title = FieldListProvider.typeLabels[entityType] + " " + resources.getString("Email_Manager");
		} // endif
		else if (entityType == 17)
		{
			title = FieldListProvider.typeLabels[entityType] + " " + resources.getString("Email_Manager");
		} // endelseif
		else if (entityType == 1)
		{
			title = FieldListProvider.typeLabels[entityType] + " " + resources.getString("Email_Manager");
		} // endelseif
		else if (entityType < 0)
		{
			ViewDefinition viewDef = sandbox.getViewDefinition(entityType);
			String viewName = "";
			// A missing view definition leaves the name blank, so the title is just the manager
			// label.
			if (viewDef != null)
				viewName = viewDef.getName();
			title = viewName + " " + resources.getString("Email_Manager");
		} // endelseif
		NamedItemListDialog emailManager = new NamedItemListDialog(sandbox, title, emailSetup.getFdpTemplateList(entityType));
		emailManager.setHelpPage(emailManagerHelpPage);
		emailManager.setCellRenderer((ListCellRenderer) new SolutionListCellRenderer());
		emailManager.show();

		// trigger changes if email data has been modified
		repaint();
		// Items edited in the dialog are recorded as changed (false), and deleted ones as true,
		// for processing on save.
		if (emailManager.isDirty())
		{
			onEdited(true);

			// update changed emails Map
			ArrayList<NamedItem> alEmails = (ArrayList<NamedItem>) (ArrayList) emailManager.getEditedItems();

			Iterator<NamedItem> iterEmails = alEmails.iterator();
			while (iterEmails.hasNext())
			{
				NamedItem oNamedItem = iterEmails.next();
				changedEmails.put((EmailNamedItem) oNamedItem, Boolean.FALSE);
			}

			if (emailManager.isDeleted())
			{
				alEmails = (ArrayList<NamedItem>) (ArrayList) emailManager.getDeletedItems();
				iterEmails = alEmails.iterator();
				while (iterEmails.hasNext())
				{
					NamedItem oNamedItem = iterEmails.next();
					changedEmails.put((EmailNamedItem) oNamedItem, Boolean.TRUE);
				}
			}

		} // endif: email data modified
	} // end showEmailManager(ActionEvent)

	public void onRemove2() throws Throwable
	{
		// load new email object
		loadEmailObject(true);
	}

	/**
	 * Load the EmailSetupObject from the sandbox.
	 */

	public void loadEmailObject(boolean forceReload) throws Throwable
	{
		// If we don't have an email object, this must be our first time
		boolean initialLoad = true;

		if (emailSetup != null)
		{
			initialLoad = false;
		}

		// Get the Email object
		try
		{
			sandbox.loadItem(17179869184L, forceReload);
		}
		catch (Throwable t)
		{
			// Rethrow lock exceptions up the chain
			if (t instanceof LockException)
			{
				throw t;
			}

			ErrorProcessing.reportWithContext(t, "Error loading Email object in Sandbox.loadItem():");
		}

		// emailSetup must be non-null from here on, since populateFields and updateEmailTitle read
		// it without checks.
		this.emailSetup = sandbox.getEmailSetup();

		// batches & customs
		batchList = emailSetup.getBatchList();
		customList = emailSetup.getCustomList();

		// The lists are re-read from the sandbox object, so grid rows always index into the
		// current emailSetup lists.
		refreshLists(initialLoad);
	}


	/**
	 * Populate all the text fields on this panel.
	 */
	public void populateFields()
	{
		// populate fields
		serverNameTextField.setText(emailSetup.getServer());

		String value = emailSetup.getPort();
		// Use default if not set
		if (value.length() == 0)
		{
			// Shows the standard SMTP port, 25, when no port is stored. saveSettings then stores
			// whatever the field holds.
			value = "25";
		}
		serverPortTextField.setText(value);

		adminEmailTextField.setText(emailSetup.getAdmin());
		authUsernameTextField.setText(emailSetup.getAuthId());
		authPassWordField.setText(emailSetup.getAuthPswd());
		verifyPassWordField.setText(emailSetup.getAuthPswd());

		objUrl.setText(emailSetup.getEmailURL());

		needJNDIInfoCheckBox.setSelected(emailSetup.useServerValues());

		value = emailSetup.getJNDILookupName();
		jndiLookupNameTextField.setText(value);
		// A stored lookup name triggers a server lookup on every populate. Without one, the server
		// fields are cleared.
		if (value != null && value.length() > 0)
		{
			fetchServerProps(value);
		} // endif
		else
		{
			jndiServerNameTextField.setText("");
			jndiServerPortTextField.setText("");
			jndiServerAdminTextField.setText("");
		} // endelse

		charsetCombo.setSelectedItem(emailSetup.getCharset());
		langSetCombo.setSelectedItem(emailSetup.getLangSet());
		encryptionCombo.setSelectedIndex(emailSetup.getEncryption());

		overrideCheckBox.setSelected(emailSetup.overrideUserOptions());

	} // end populateFields()

	/**
	 * Populate the fields and lay out or refresh the grids and template lists.
	 */
	public void refreshLists(boolean initialLoad)
	{
		// populate fields
		populateFields();

		if (initialLoad)
		{
			// layout the grids
			layoutBatchGrid();

			layoutCustomGrid();

			// re-build templates
			rebuildTemplateTypes();
		} // endif
		else
		{

			// validate the panel containing the grids
			batchPanel.validate();
			batchGrid.repaint();

			customPanel.validate();
			customGrid.repaint();

			// re-build templates
			rebuildTemplateTypes();
			templateTypesHolder.validate();
		} // endelse

	} // end refreshLists()

	/**
	 * Rebuild the list of template types with their manager buttons.
	 */
	private void rebuildTemplateTypes()
	{
		// revert to initial state
		templateTypesPanel.removeAll();
		templateLabels.clear();
		templateButtons.clear();

		// define a grid bag layout for the panel
		templateTypesPanel.setLayout(templatePaneLayout);

		templateTypesLabel.setBundleText(resources, "Template_Types_");
		templateListsLabel.setBundleText(resources, "Template_Lists_");

		// build title
		templateTypesPanel.add(templateTypesLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
		templateTypesPanel.add(templateListsLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(6, 6, 2, 6), 0, 0));

		// only list types when there are any
		if (emailSetup.getTemplateHash() != null && emailSetup.getTemplateHash().size() > 0)
		{

			// entity manager dialog buttons
			int numEntries = emailSetup.getTemplateHash().size();

			// build a list of labels
			HashMap tokenEntries = new HashMap();
			Iterator iterEntries = emailSetup.getTemplateHash().keySet().iterator();
			while (iterEntries.hasNext())
			{
				Integer entityKey = (Integer) iterEntries.next();
				int entityType = entityKey.intValue();

				// try to get type name
				String typeName = Global.getViewName(sandbox, entityType);
				if (typeName != null)
					tokenEntries.put(typeName, entityKey);
			} // endwhile: loop through entities

			ArrayList alEntityLabels = new ArrayList();
			alEntityLabels.addAll(tokenEntries.keySet());
			// Labels are sorted by type name. tokenEntries maps each name back to its entity type,
			// so two types with the same name keep only one entry.
			Collections.sort(alEntityLabels);

			// -- build dialog --
			int buttonCount = 0;
			Iterator iterTokenItems = alEntityLabels.iterator();
			while (iterTokenItems.hasNext())
			{
				// get entity data
				String typeName = (String) iterTokenItems.next();
				int entityType = ((Integer) tokenEntries.get(typeName)).intValue();
				emailSetup.getFdpTemplateList(entityType);

				// build label
				JLabel entityLbl = new JLabel();
				entityLbl.setText(typeName);
				templateLabels.add(entityLbl);

				// edit button
				ExtJButton entityBtn = new ExtJButton();
				entityBtn.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
				// The button name uses the running row count. Its bundle key depends on the type,
				// with all view-definition types sharing one key.
				entityBtn.setNameFromBundle(resources, "bDotDotDot" + buttonCount);
				if (entityType < 0)
				{
					entityBtn.setBundleKey(resources, "bDotsDV");
				} // endif: dv
				else
				{
					entityBtn.setBundleKey(resources, "bDots" + Integer.toString(entityType));
				} // endelse: standard entity type
				entityBtn.setActionCommand(Integer.toString(entityType));
				entityBtn.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						showEmailManager(e);
					}
				});
				entityBtn.addActionListener(this);
				templateButtons.add(entityBtn);

				// template types label
				templateTypesPanel.add(entityLbl, new GridBagConstraints(0, buttonCount + 1, 1, 1, 1.0, 0.0,
						GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 18, 3, 6), 0, 0));

				// template list button
				templateTypesPanel.add(entityBtn, new GridBagConstraints(1, buttonCount + 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));

				// update count
				buttonCount++;

			} // endwhile: loop through entry types

		} // endif: has templates

		// spacer to bottom
		JLabel tmpLbl = new JLabel();
		// The spacer row index comes from the hash size, so it always lies below every listed row.
		templateTypesPanel.add(tmpLbl, new GridBagConstraints(0, emailSetup.getTemplateHash().size() + 1, 1, 1, 1.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));

		// validate the panel containing the buttons
		templateTypesHolder.add(templateTypesPanel, BorderLayout.CENTER);
		updateTemplateControls();
		templateTypesHolder.validate();

	} // end rebuildTemplateTypes()

	//////////////////////////////////////////////////////////////////////////////
	// Private methods
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * Lay out the batch grid.
	 */
	private void layoutBatchGrid()
	{
		batchGridPanel.setLayout(batchPaneGridLayout);
		batchGridPanel.add(batchGrid, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(0, 12, 6, 12), 0, 0));
		batchPanel.add(batchGridPanel, BorderLayout.CENTER);

		// re-validate the panel
		batchPanel.validate();
	} // end layoutBatchGrid()

	private void layoutCustomGrid()
	{
		customGridPanel.setLayout(customGridPaneGridLayout);
		customGridPanel.add(customGrid, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(0, 12, 6, 12), 0, 0));
		customPanel.add(customGridPanel, BorderLayout.CENTER);

		// re-validate the panel
		customPanel.validate();
	} // end layoutCustomGrid()

	/**
	 * Validate the fields, store them into the email setup object and save it.
	 * A test email is sent first when server settings changed.
	 */
	public boolean saveSettings(boolean onApplyChanges)
	{

		// -- save settings --
		boolean needTest = false;
		boolean ok = true;
		boolean needsJNDILoad = false;
		// Each check below stores its field into emailSetup before the next check runs. A later
		// failure returns false but leaves the earlier values stored in the object.
		String stringVal = null;

		// store whether the server values are used
		emailSetup.setUseServerValues(needJNDIInfoCheckBox.isSelected());

		// fetch data from server (if appropriate)
		if (needJNDIInfoCheckBox.isSelected() == true)
		{
			// set custom server data
			stringVal = jndiLookupNameTextField.getText();
			needsJNDILoad = true;

			// is there a lookup?
			if (stringVal.length() < 1)
			{
				MessageDialog.showMessage(resources.getString("Lookup_name_must_not_be_blank"), JOptionPane.ERROR_MESSAGE);
				jndiLookupNameTextField.requestFocus();

				return false;
			} // endif

			// fetch server props
			if (!fetchServerProps(stringVal))
			{
				return false;
			} // endif:

			// check lookup
			if (stringVal.equalsIgnoreCase(emailSetup.getJNDILookupName()) == false)
			{
				needTest = true;
			} // endif

			// store value
			emailSetup.setJNDILookupName(jndiLookupNameTextField.getText());

		} // endif: need JNDI info
		else
		{
			emailSetup.setJNDILookupName("");
		} // endelse: no lookup

		// server
		stringVal = serverNameTextField.getText();

		String serverPortStr = serverPortTextField.getText();

		// admin address
		String adminEmail = adminEmailTextField.getText();

		// get URL
		String checkURL = objUrl.getText();

		// a blank server name is okay; it is not checked when the data comes from a JNDI source
		if (stringVal.length() > 0 && !needsJNDILoad && !Util.isValidHostName(stringVal))
		{
			MessageDialog.showMessage(resources, "Server_name_must_not_be_blank_n", JOptionPane.ERROR_MESSAGE);
			serverNameTextField.requestFocus();

			return false;
		} // endif: check server name

		// check server
		if (stringVal.equalsIgnoreCase(emailSetup.getServer()) == false)
		{
			needTest = true;
		} // endif
		emailSetup.setServer(stringVal);

		// check port value
		int portNo = -1;
		boolean badPort = false;

		// An empty port is accepted. A non-numeric or negative value is rejected, for example
		// "abc" or "-1", while "587" passes.
		if (serverPortStr.length() > 0)
		{
			try
			{
				portNo = Integer.parseInt(serverPortStr);
				if (portNo < 0)
					badPort = true;
			}
			catch (NumberFormatException t)
			{
				badPort = true;
			}
		}

		// test failure
		if (badPort)
		{
			MessageDialog.showMessage(resources, "Port_number_must_be_a_valid", JOptionPane.ERROR_MESSAGE);
			serverPortTextField.requestFocus();

			return false;
		} // endif

		// check port
		if (serverPortStr.equalsIgnoreCase(emailSetup.getPort()) == false)
		{
			needTest = true;
		} // endif
		emailSetup.setPort(serverPortStr);

		// check Encryption
		if (encryptionCombo.getSelectedIndex() != emailSetup.getEncryption())
		{
			needTest = true;
		}
		emailSetup.setEncryption(encryptionCombo.getSelectedIndex());

		// check admin address
		if (adminEmail.length() > 0 && !Util.isValidEmailAddress(adminEmail))
		{
			MessageDialog.showMessage(resources, "Administrator_address_is_improper", JOptionPane.ERROR_MESSAGE);
			adminEmailTextField.requestFocus();

			return false;
		} // endif

		// check email
		if (adminEmail.equalsIgnoreCase(emailSetup.getAdmin()) == false)
		{
			needTest = true;
		} // endif
		emailSetup.setAdmin(adminEmail);

		// check URL
		if (Util.isValidUrl(checkURL) == false)
		{
			MessageDialog.showMessage(resources, "Invalid_URL", JOptionPane.ERROR_MESSAGE);
			if (checkURL.length() == 0)
			{
				objUrl.setText(emailSetup.getDefaultEmailURL());
			}
			objUrl.requestFocus();

			return false; // abort save
		} // endif

		// check for change in URL
		if (checkURL.equalsIgnoreCase(emailSetup.getEmailURL()) == false)
		{
			needTest = true;
		} // endif

		// store link
		emailSetup.setEmailURL(checkURL);

		// inform administrator that all fields have not been filled in
		if ((stringVal.length() == 0 || serverPortStr.length() == 0 || adminEmail.length() == 0)
				&& (emailSetup.hasEnabledItems()))
		{
			int option = MessageDialog.showConfirm(resources, "Blank_server_properties", "Confirm_disabled_email",
					"dlgEmailSaveBlankConfirm");

			// cancel?
			if (option == JOptionPane.NO_OPTION)
			{
				// move cursor focus to problem field
				if (stringVal.length() == 0)
					serverNameTextField.requestFocus();
				else if (serverPortStr.length() == 0)
					serverPortTextField.requestFocus();
				else if (adminEmail.length() == 0)
				{
					adminEmailTextField.requestFocus();
				}

				return false;
			} // endif
		} // endif

		stringVal = new String(authUsernameTextField.getText());
		String pwdString = new String(authPassWordField.getPassword());
		String pwdVerifyString = new String(verifyPassWordField.getPassword());

		// The user name and password must be given together or both left blank. After that, the
		// verify field must match exactly.
		if (stringVal.length() > 0 && pwdString.length() == 0)
		{
			MessageDialog.showMessage(resources, "Missing_Pswd", JOptionPane.ERROR_MESSAGE);
			authPassWordField.requestFocus();
			return false;

		} // endif
		else if (pwdString.length() > 0 && stringVal.length() == 0)
		{
			MessageDialog.showMessage(resources, "Missing_Id", JOptionPane.ERROR_MESSAGE);
			authUsernameTextField.requestFocus();
			return false;
		}

		// verify password
		if (!pwdString.equals(pwdVerifyString))
		{
			MessageDialog.showMessage(resources, "Verify_password_does_not_match", JOptionPane.ERROR_MESSAGE);

			verifyPassWordField.requestFocus();

			return false;
		}

		// store
		if (stringVal.equalsIgnoreCase(emailSetup.getAuthId()) == false)
		{
			needTest = true;
		} // endif
		emailSetup.setAuthId(stringVal);

		if (pwdString.equals(emailSetup.getAuthPswd()) == false)
		{
			needTest = true;
		}
		emailSetup.setAuthPswd(pwdString);

		emailSetup.setOverrideUserOptions(overrideCheckBox.isSelected());

		String validationMsg = emailSetup.validateLists(sandbox);
		if (validationMsg.length() > 0)
		{
			MessageDialog.showMessage(validationMsg, JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// do test send if needed and proceed based on result
		if (needTest && emailSetup.isEmailEnabled())
		{
			ok = sendTestEmail((CustomEmail) null);
		} // endif: test send

		if (ok)
		{
			// notify sandbox
			this.sandbox.applyChanges(onApplyChanges);

			this.sandbox.getCacheManager().refresh(this.sandbox);

			// process deleted and changed email items
			this.sandbox.processItemChanges(CustomEmail.class, deletedEmails);
			this.sandbox.processItemChanges(EmailNamedItem.class, changedEmails);

			// onEdited(false) clears deletedEmails and changedEmails. It must run only after
			// processItemChanges has consumed both maps.
			onEdited(false);
			updateEmailTitle();

			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public void onApply() throws Throwable
	{
		// A failed or cancelled save is turned into SaveCancelException so the setup component
		// aborts.
		if (!saveSettings(true))
			throw new SetupComponent.SaveCancelException();
	}

	@Override
	public String getTitleFor(PersistentObject object)
	{
		return getTitle();
	}

	@Override
	public String getTitle()
	{
		return resources.getString("Email_setup_data");
	}

	@Override
	public void onDiscard() throws Throwable
	{
		// onDiscard is the setup's Save action: it runs the full save path, in non-apply mode.
		if (!saveSettings(false))
			throw new SetupComponent.SaveCancelException();
	}

	/*
	 * Reload the email data when not in edit mode.
	 */
	@Override
	public void refresh()
	{

		// are we still in view mode?
		if (!setupComponent.isEditMode())
		{
			try
			{
				// re-initialize email data
				loadEmailObject(false);
			} // end try
			catch (Throwable t)
			{
				ErrorProcessing.report(t);
			} // end catch

		} // endif
	}



	/**
	 * Stores the selected character set.
	 */
	public void onCharsetChanged(ActionEvent e)
	{
		emailSetup.setCharset((String) charsetCombo.getSelectedItem());
		onEdited(true);

	}

	/**
	 * Stores the selected language set and refreshes the lists that depend on it.
	 */
	public void onLangSetChanged(ActionEvent e)
	{
		// Only a real change of language set marks the panel edited and refreshes the grids and
		// template list.
		if (((String) langSetCombo.getSelectedItem()).equalsIgnoreCase(emailSetup.getLangSet()) == false)
		{
			emailSetup.setLangSet((String) langSetCombo.getSelectedItem());
			onEdited(true);
			//Batch
			batchList = emailSetup.getBatchList();

			//Custom
			customList = emailSetup.getCustomList();

			// validate the panel containing the grids
			batchPanel.validate();
			batchGrid.repaint();

			customPanel.validate();
			customGrid.repaint();

			// re-build templates
			rebuildTemplateTypes();
			templateTypesHolder.validate();

		}
	}



	/**
	 * Stores the selected encryption index.
	 */
	public void onEncryptionChanged(ActionEvent e)
	{
		// Re-selecting the same index does not mark the panel edited.
		if (encryptionCombo.getSelectedIndex() != emailSetup.getEncryption())
		{
			// update email setup object
			emailSetup.setEncryption(encryptionCombo.getSelectedIndex());

			onEdited(true);

		}
	}

	public static boolean isSystemDefault(String item)
	{
		// Compares ignoring case against the localized label added as the charset combo's first
		// entry.
		return item.compareToIgnoreCase(resources.getString("_System_Default_")) == 0;
	}

	/**
	 * For now, we just repaint the grid.
	 */
	public void refreshGrids()
	{
		batchGrid.repaint();
		updateBatchButtons();
	}

	/**
	 * Controls the enabled state of the toolbar and menu items. Some commands are controlled by our state, some by selection.
	 */
	public void updateBatchButtons()
	{
		boolean editEnabled = !isReadOnly();
		boolean btnEnabled = false;

		// just one item is picked
		boolean selection = false;
		CustomEmail emailItem = null;

		int selectedNdx = -1;
		int[] selected = batchGrid.getSelectedRows(true);
		// Only the first selected row drives the enablement. Edit, copy, delete and send also need
		// an item at that row.
		if (selected.length > 0)
		{
			selection = true;
			selectedNdx = selected[0];
			emailItem = (CustomEmail) batchList.get(selectedNdx);
		}

		btnEnabled = (selection && editEnabled) ? true : false;

		batchInsertAction.setEnabled(editEnabled);

		// Linked enables if selection is valid
		if (emailItem != null)
		{
			batchEditAction.setEnabled(btnEnabled);
			batchCopyAction.setEnabled(btnEnabled);
			batchDeleteAction.setEnabled(btnEnabled);
			batchSendAction.setEnabled(btnEnabled);
		}
		else
		{
			batchEditAction.setEnabled(false);
			batchCopyAction.setEnabled(false);
			batchDeleteAction.setEnabled(false);
			batchSendAction.setEnabled(false);
		}

		// Up needs a row above the selection, and down needs a row below it. For example, with 3
		// rows, row 0 can only move down and row 2 can only move up.
		batchMoveUpAction.setEnabled(btnEnabled && (selectedNdx > 0));
		batchMoveDownAction.setEnabled(btnEnabled && (selectedNdx > -1 && selectedNdx < batchList.size() - 1));
		// Initiating the batch run needs at least one batch item, whatever the selection.
		batchEmailAction.setEnabled((batchList.size() > 0));
	}


	/*
	 * Display the email setup dialog, allowing the user to specify the data for a new batch email item.
	 */
	public void insertBatchEmail()
	{
		batchGrid.commitEdit();
		int[] selected = batchGrid.getSelectedRows(true);

		// display entry dialog
		CustomEmail emailItem = new CustomEmail(1, true);
		CustomEmailDlg emailEditor = new CustomEmailDlg(sandbox, batchList, true, -1, emailItem, readOnly);

		emailEditor.show();

		if (emailEditor.getFieldData())
		{
			// update grid data
			if (selected.length > 0)
			{
				// insert after the selection
				selected[0]++;
				batchList.add(selected[0], emailEditor.getEmail());

				// refresh the grids after the insertion.
				refreshGrids();

				// Restore selection and give the row keyboard focus
				batchGrid.setSelectedRows(selected);
				batchGrid.setFocusCell(selected[0], 0);
			}
			else
			{
				// add to end of list
				batchList.add(emailEditor.getEmail());

				// new selection
				int[] tempSelected = new int[1];
				// With no selection, the item is appended, and its index is size - 1 after the
				// add.
				tempSelected[0] = batchList.size() - 1;

				// refresh the grids after the insertion.
				refreshGrids();

				// Restore selection and give the row keyboard focus
				batchGrid.setSelectedRows(tempSelected);
				batchGrid.setFocusCell(tempSelected[0], 0);

			} // endelse

			// register change
			onEdited(true);
		} // endif
	} // end insertBatchEmail()

	public void editBatchEmail()
	{
		batchGrid.commitEdit();
		int selected[] = batchGrid.getSelectedRows(true);

		if (selected.length > 0)
		{
			// pick selected object
			CustomEmail emailItem = (CustomEmail) batchList.get(selected[0]);

			// display entry dialog
			CustomEmailDlg emailEditor = new CustomEmailDlg(sandbox, batchList, true, selected[0], emailItem, readOnly);

			emailEditor.show();

			// A read-only dialog never writes back. Detail-only changes still mark the panel
			// edited without replacing the list entry.
			if (!readOnly && emailEditor.getFieldData())
			{
				batchList.set(selected[0], emailEditor.getEmail());

				// refresh the grid after the edit.
				refreshGrids();

				// Restore selection and give the row keyboard focus
				batchGrid.setSelectedRows(selected);
				batchGrid.setFocusCell(selected[0], 0);

				// register change
				onEdited(true);

				// mark as changed
				deletedEmails.put(emailItem, Boolean.FALSE);
			} // endif
			else if (!readOnly && emailEditor.isDetailsChanged())
			{
				onEdited(true);

				// mark as changed
				deletedEmails.put(emailItem, Boolean.FALSE);
			} // endelseif
		} // endif

	} // end editBatchEmail()


	public void copyBatchEmail()
	{
		if (isReadOnly())
		{
			return;
		}

		batchGrid.commitEdit();
		int[] selected = batchGrid.getSelectedRows(true);
		if (selected.length > 0)
		{
			// -- copy to identical object --
			CustomEmail selectedEmailItem = (CustomEmail) batchList.get(selected[0]);
			// The copy gets a name unique within the list and starts with no localized content.
			CustomEmail newEmailItem = new CustomEmail();
			newEmailItem.copyFrom(selectedEmailItem);

			// - change name -
			String newName = EmailSetupObject.getUniqueCustomName(batchList, selectedEmailItem.getName());
			newEmailItem.setName(newName);

			// - remove existing content -
			newEmailItem.getLocalizableString().clear();

			// - add to panel -
			selected[0]++;
			batchList.add(selected[0], newEmailItem);

			// refresh the grid after the copy.
			refreshGrids();
			// Restore selection and give the row keyboard focus
			batchGrid.setSelectedRows(selected);
			batchGrid.setFocusCell(selected[0], 0);

			// register change
			onEdited(true);

		} // endif: selection
	} // end copyBatchEmail


	public void deleteBatchEmail()
	{

		// delete selected items
		int[] selected = batchGrid.getSelectedRows(true);
		if (selected.length > 0)
		{
			// get selected object
			CustomEmail selectedEmailItem = (CustomEmail) batchList.get(selected[0]);

			// check ref count
			if (sandbox.isReferenced((Object) selectedEmailItem) == false)
			{
				// remove item from list
				batchList.remove(selected[0]);

				// delete associated email
				emailSetup.removeLocalizedEmails(selectedEmailItem);

				// update the batch grid
				refreshGrids();
				batchGrid.repaint();

				// register change
				onEdited(true);
				deletedEmails.put(selectedEmailItem, Boolean.TRUE);

			}
			else
			{
				MessageDialog.showMessage(SolutionSetup.resources, "Can_t_delete_ref_item", "Ref_by_solution",
						JOptionPane.ERROR_MESSAGE);
			}
		} // endif: selection

	} // end deleteBatchEmail()


	public void moveBatchUp()
	{
		batchGrid.commitEdit();
		int selNdx = -1;
		int[] selected = batchGrid.getSelectedRows(true);
		if (selected.length > 0)
		{
			selNdx = selected[0];
		}

		// check selection and position
		if (selNdx != 0)
		{
			CustomEmail selectedEmailItem = (CustomEmail) batchList.get(selNdx);
			batchList.set(selNdx, batchList.get(selNdx - 1));
			batchList.set(selNdx - 1, selectedEmailItem);

			// track the new location of the selected row
			selected[0] = selNdx - 1;
			batchGrid.setSelectedRows(selected);

			// refresh the grid after the move.
			refreshGrids();

			// register change
			onEdited(true);
		} // endif: selection
	} // end moveBatchUp()


	public void moveBatchDown()
	{
		batchGrid.commitEdit();

		int selNdx = -1;
		int[] selected = batchGrid.getSelectedRows(true);
		if (selected.length > 0)
		{
			selNdx = selected[0];
		}

		// check selection and position
		if (selNdx != batchList.size())
		{
			CustomEmail selectedEmailItem = (CustomEmail) batchList.get(selNdx);
			batchList.set(selNdx, batchList.get(selNdx + 1));
			batchList.set(selNdx + 1, selectedEmailItem);

			// track the new location of the selected row
			selected[0] = selNdx + 1;
			batchGrid.setSelectedRows(selected);

			// refresh the grid after the move.
			refreshGrids();

			// register change
			onEdited(true);
		} // endif: selection
	} // end moveBatchDown()


	public void sendBatchEmail()
	{

		if (isReadOnly())
		{
			return;
		}

		// get object to send
		batchGrid.commitEdit();
		int selected[] = batchGrid.getSelectedRows(true);

		if (selected.length > 0)
		{
			// send message
			sendTestEmail((CustomEmail) batchList.get(selected[0]));

		} // endif: selection

	} // end sendBatchEmail()


	/**
	 * For now, we just repaint the grid.
	 */
	public void refreshCustomGrids()
	{
		customGrid.repaint();
		updateCustomButtons();
	}

	/**
	 * Controls the enabled state of the toolbar and menu items. Some commands are controlled by our state, some by selection.
	 */
	public void updateCustomButtons()
	{

		boolean editEnabled = !isReadOnly();
		boolean btnEnabled = false;

		// just one item is picked
		boolean selection = false;
		CustomEmail emailItem = null;

		int selectedNdx = -1;
		int[] selected = customGrid.getSelectedRows(true);
		if (selected.length > 0)
		{
			selection = true;
			selectedNdx = selected[0];
			emailItem = (CustomEmail) customList.get(selectedNdx);
		}

		btnEnabled = (selection && editEnabled) ? true : false;

		customInsertAction.setEnabled(editEnabled);

		// Linked enables if selection is valid
		if (emailItem != null)
		{
			customEditAction.setEnabled(btnEnabled);
			customCopyAction.setEnabled(btnEnabled);
			customDeleteAction.setEnabled(btnEnabled);
			customSendAction.setEnabled(btnEnabled);
		}
		else
		{
			customEditAction.setEnabled(false);
			customCopyAction.setEnabled(false);
			customDeleteAction.setEnabled(false);
			customSendAction.setEnabled(false);
		}
		customMoveUpAction.setEnabled(btnEnabled && (selectedNdx > 0));
		customMoveDownAction.setEnabled(btnEnabled && (selectedNdx > -1 && selectedNdx < customList.size() - 1));
	}


	/*
	 * Display the email setup dialog, allowing the user to specify the data for a new custom email item.
	 */
	public void insertCustomEmail()
	{
		customGrid.commitEdit();
		int[] selected = customGrid.getSelectedRows(true);

		// display entry dialog
		CustomEmail emailItem = new CustomEmail();
		CustomEmailDlg emailEditor = new CustomEmailDlg(sandbox, customList, false, -1, emailItem, readOnly);

		emailEditor.show();

		if (emailEditor.getFieldData())
		{
			// update grid data
			if (selected.length > 0)
			{
				// insert after the selection
				selected[0]++;
				customList.add(selected[0], emailEditor.getEmail());

				// refresh the grids after the insertion.
				refreshCustomGrids();

				// Restore selection and give the row keyboard focus
				customGrid.setSelectedRows(selected);
				customGrid.setFocusCell(selected[0], 0);
			}
			else
			{
				// add to end of list
				customList.add(emailEditor.getEmail());

				// new selection
				int[] tempSelected = new int[1];
				tempSelected[0] = customList.size() - 1;

				// refresh the grids after the insertion.
				refreshCustomGrids();

				// Restore selection and give the row keyboard focus
				customGrid.setSelectedRows(tempSelected);
				customGrid.setFocusCell(tempSelected[0], 0);

			} // endelse

			// register change
			onEdited(true);
		} // endif

	} // end insertCustomEmail()

	public void editCustomEmail()
	{
		customGrid.commitEdit();
		int selected[] = customGrid.getSelectedRows(true);

		if (selected.length > 0)
		{
			// pick selected object
			CustomEmail emailItem = (CustomEmail) customList.get(selected[0]);

			// display entry dialog
			CustomEmailDlg emailEditor = new CustomEmailDlg(sandbox, customList, false, selected[0], emailItem, readOnly);

			emailEditor.show();

			if (!readOnly && emailEditor.getFieldData())
			{
				customList.set(selected[0], emailEditor.getEmail());

				// refresh the grid after the edit.
				refreshCustomGrids();

				// Restore selection and give the row keyboard focus
				customGrid.setSelectedRows(selected);
				customGrid.setFocusCell(selected[0], 0);

				// register change
				onEdited(true);

				// mark as changed
				deletedEmails.put(emailItem, Boolean.FALSE);
			}
			else if (!readOnly && emailEditor.isDetailsChanged())
			{
				onEdited(true);

				// mark as changed
				deletedEmails.put(emailItem, Boolean.FALSE);
			}
		} // endif

	} // end editCustomEmail()


	public void copyCustomEmail()
	{
		if (isReadOnly())
		{
			return;
		}

		customGrid.commitEdit();
		int[] selected = customGrid.getSelectedRows(true);

		if (selected.length > 0)
		{
			// -- copy to identical object --
			CustomEmail selectedEmailItem = (CustomEmail) customList.get(selected[0]);
			CustomEmail newEmailItem = new CustomEmail();
			newEmailItem.copyFrom(selectedEmailItem);

			// - change name -
			String newName = EmailSetupObject.getUniqueCustomName(customList, selectedEmailItem.getName());
			newEmailItem.setName(newName);

			// - remove existing content -
			newEmailItem.getLocalizableString().clear();

			// - add to panel -
			selected[0]++;
			customList.add(selected[0], newEmailItem);

			// refresh the grid after the copy.
			refreshCustomGrids();

			// Restore selection and give the row keyboard focus
			customGrid.setSelectedRows(selected);
			customGrid.setFocusCell(selected[0], 0);

			// register change
			onEdited(true);

		} // endif: selection
	} // end copyCustomEmail


	public void deleteCustomEmail()
	{

		// delete selected items
		int[] selected = customGrid.getSelectedRows(true);
		if (selected.length > 0)
		{
			CustomEmail selectedEmailItem = (CustomEmail) customList.get(selected[0]);
			// check ref count
			if (sandbox.isReferenced((Object) selectedEmailItem) == false)
			{
				// remove item from list
				customList.remove(selectedEmailItem);

				// delete associated email
				emailSetup.removeLocalizedEmails(selectedEmailItem);

				// update the custom grid
				refreshCustomGrids();
				customGrid.repaint();

				// register change
				onEdited(true);
				deletedEmails.put(selectedEmailItem, Boolean.TRUE);

			}
			else
			{
				MessageDialog.showMessage(SolutionSetup.resources, "Can_t_delete_ref_item", "Ref_by_solution",
						JOptionPane.ERROR_MESSAGE);
			}
		} // endif: selection

	} // end deleteCustomEmail()


	public void moveCustomUp()
	{
		customGrid.commitEdit();
		int selNdx = -1;
		int[] selected = customGrid.getSelectedRows(true);
		if (selected.length > 0)
		{
			selNdx = selected[0];
		}

		// check selection and position
		if (selNdx != 0)
		{
			CustomEmail selectedEmailItem = (CustomEmail) customList.get(selNdx);
			customList.set(selNdx, customList.get(selNdx - 1));
			customList.set(selNdx - 1, selectedEmailItem);

			// track the new location of the selected row
			selected[0] = selNdx - 1;
			customGrid.setSelectedRows(selected);

			// refresh the grid after the move.
			refreshCustomGrids();

			// register change
			onEdited(true);
		} // endif: selection
	} // end moveCustomUp()


	public void moveCustomDown()
	{
		customGrid.commitEdit();
		int selNdx = -1;
		int[] selected = customGrid.getSelectedRows(true);
		if (selected.length > 0)
		{
			selNdx = selected[0];
		}

		// check selection and position
		if (selNdx != customList.size())
		{
			CustomEmail selectedEmailItem = (CustomEmail) customList.get(selNdx);

			customList.set(selNdx, customList.get(selNdx + 1));
			customList.set(selNdx + 1, selectedEmailItem);

			// track the new location of the selected row
			selected[0] = selNdx + 1;
			customGrid.setSelectedRows(selected);

			// refresh the grid after the move.
			refreshCustomGrids();

			// register change
			onEdited(true);
		} // endif: selection
	} // end moveCustomDown()


	public void sendCustomEmail()
	{
		// get object to send
		customGrid.commitEdit();
		int selected[] = customGrid.getSelectedRows(true);

		if (selected.length > 0)
		{
			// send message
			sendTestEmail((CustomEmail) customList.get(selected[0]));

		} // endif: selection

	} // end sendCustomEmail()


	class BatchGridModel
			implements GridDataModel
	{
		public BatchGridModel()
		{}

		/*
		 * Return the number of rows in the table
		 */
		@Override
		public int getNumRows()
		{
			// A null or empty list both give zero rows, so the grid can render before data is
			// loaded.
			return (batchList == null || batchList.isEmpty()) ? 0 : batchList.size();
		}

		/*
		 * Tell the table how many columns to display
		 */
		@Override
		public int getNumColumns()
		{
			return 5;
		}

		/**
		 * No clearing of grid
		 */
		@Override
		public boolean clear(int row, int col)
		{
			return false;
		}

		/**
		 * Only the active and content columns can be edited.
		 */
		@Override
		public boolean isCellEditable(int row, int col)
		{
			boolean editable = true;
			// Columns: 0 active, 1 type, 2 name, 3 filter, 4 content. The active column is
			// editable only while the panel's controls are enabled. The content column is always
			// editable so its button can open the dialog.
			switch (col)
			{
				case 0: // active/inactive
				{
					editable = isControlsEnabled(EmailPanel.this);
				}
					break;

				case 4: // content
				{
					editable = true;
				}
					break;

				default:
				{
					editable = false;
				}
			} // endswitch

			return editable;

		} // end isCellEditable(int, int)

		/**
		 * Needed for editors.
		 */
		@Override
		public boolean setCellValue(Object value, int row, int col)
		{

			CustomEmail oEmailItem = (CustomEmail) batchList.get(row);

			// active
			if (col == 0)
			{
				// separate out checkbox settings
				if (value instanceof String)
				{
					value = Boolean.valueOf((String) value);
				} // endif

				// store value
				if (value instanceof Boolean)
				{
					boolean active = ((Boolean) value).booleanValue();
					oEmailItem.setActive(active);
				} // endif
			} // endelse: active
			else if (col == 2)
			{
				// store value
				oEmailItem.setName((String) value);
			} // endelseif: name

			// mark as edited
			onEdited(true);

			return true;

		} // end setCellValue(Object, int, int)


		@Override
		public Object getRowHeaderValue(int row)
		{
			return "";
		}

		/*
		 * Get the header name using the column index
		 */
		@Override
		public Object getColumnHeaderValue(int col)
		{
			if (col < 0 || col >= getNumColumns())
				return "";

			return batchColumnHeaders[col].text;
		}

		@Override
		public HelpInfo getColumnHeaderHelpInfo(int col)
		{
			if (col < 0 || col >= getNumColumns())
				return null;

			return new HelpInfo(batchColumnHeaders[col]);

		}

		/*
		 * Get the contents of the given column for the given row.
		 */
		@Override
		public Object getCellValue(int row, int col)
		{
			CustomEmail oEmailItem = (CustomEmail) batchList.get(row);

			if (col == 0) // active
			{
				return new Boolean(oEmailItem.isActive());
			}
			else if (col == 2)
			{ // name
				return oEmailItem.getName();
			}
			else if (col == 1)
			{ // type
				return oEmailItem.getTypeLabel();
			}
			else if (col == 3)
			{ // filter
				if (oEmailItem.getFilterField() != null)
				{
					// The filter text is rendered through the panel's sandbox, and an item without
					// a filter shows blank.
					return oEmailItem.getFilterField().getDisplayString((FieldSandbox) getSandbox(EmailPanel.this));
				}
				else
				{
					return "";
				}
			}
			else if (col == 4)
			{ // content available?
				return new Boolean(oEmailItem.getEmailItem() != null);
			}

			return "";

		}
	}

	class CustomGridModel
			implements GridDataModel
	{
		public CustomGridModel()
		{}

		/*
		 * Return the number of rows in the table
		 */
		@Override
		public int getNumRows()
		{
			// Same as the batch model, but with a trigger column at 3, which shifts filter to 4
			// and content to 5.
			return (customList == null || customList.isEmpty()) ? 0 : customList.size();
		}

		/*
		 * Tell the table how many columns to display
		 */
		@Override
		public int getNumColumns()
		{
			return 6;
		}

		/**
		 * No clearing of grid
		 */
		@Override
		public boolean clear(int row, int col)
		{
			return false;
		}

		/**
		 * Only the active and content columns can be edited.
		 */
		@Override
		public boolean isCellEditable(int row, int col)
		{
			// Columns: 0 active, 1 type, 2 name, 3 trigger, 4 filter, 5 content.
			boolean editable = true;
			switch (col)
			{
				case 0: // active/inactive
				{
					editable = isControlsEnabled(EmailPanel.this);
				}
					break;

				case 5: // content
				{
					editable = true;
				}
					break;

				default:
				{
					editable = false;
				}
			} // endswitch

			return editable;

		} // end isCellEditable(int, int)

		/**
		 * Needed for editors.
		 */
		@Override
		public boolean setCellValue(Object value, int row, int col)
		{

			CustomEmail oEmailItem = (CustomEmail) customList.get(row);

			// active
			if (col == 0)
			{
				// separate out checkbox settings
				if (value instanceof String)
				{
					value = Boolean.valueOf((String) value);
				} // endif

				// store value
				if (value instanceof Boolean)
				{
					boolean active = ((Boolean) value).booleanValue();
					oEmailItem.setActive(active);
				} // endif
			} // endelse: active
			else if (col == 2)
			{
				// store value
				oEmailItem.setName((String) value);
			} // endelseif: name

			// mark as edited
			onEdited(true);

			return true;

		} // end setCellValue(Object, int, int)

		@Override
		public Object getRowHeaderValue(int row)
		{
			return "";
		}

		/*
		 * Get the header name using the column index
		 */
		@Override
		public Object getColumnHeaderValue(int col)
		{
			if (col < 0 || col >= getNumColumns())
				return "";

			return customColumnHeaders[col].text;
		}

		@Override
		public HelpInfo getColumnHeaderHelpInfo(int col)
		{
			if (col < 0 || col >= getNumColumns())
				return null;

			return new HelpInfo(customColumnHeaders[col]);

		}

		/*
		 * Get the contents of the given column for the given row.
		 */
		@Override
		public Object getCellValue(int row, int col)
		{
			CustomEmail oEmailItem = (CustomEmail) customList.get(row);

			if (col == 0) // active
			{
				return new Boolean(oEmailItem.isActive());

			}
			else if (col == 2)
			{ // name
				return oEmailItem.getName();

			}
			else if (col == 1)
			{ // type
				return oEmailItem.getTypeLabel();

			}
			else if (col == 3)
			{ // trigger
				return oEmailItem.getRecipientNames();

			}
			else if (col == 4)
			{ // filter
				if (oEmailItem.getFilterField() != null)
				{
					return oEmailItem.getFilterField().getDisplayString((FieldSandbox) getSandbox(EmailPanel.this));
				}
				else
				{
					return "";
				}
			}
			else if (col == 5)
			{ // content available?
				return new Boolean(oEmailItem.getEmailItem() != null);
			}

			return "";

		}
	}

	class BatchGrid
			extends PopupMenuGrid
			implements GridCellRenderer, GridSelectionListener, ActionListener
	{
		private FieldGridTextEditor textEditor;
		private GridButtonRenderer buttonRenderer = new GridButtonRenderer(new EmailButton(false));
		private GridButtonEditor buttonEditor = new GridButtonEditor(new EmailButton(true));
		private SolutionGridCellLabelRenderer labelRenderer;
		public CustomRenderer renderer = new CustomRenderer();

		public BatchGrid()
		{
			super(null, null, null);
			setGridName("gridBatchEmail");

			textEditor = new FieldGridTextEditor(getSandbox(EmailPanel.this));

			buttonEditor.getButton().addActionListener(this);
			labelRenderer = new SolutionGridCellLabelRenderer(Util.getSandbox());

		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			try
			{
				int[] selectedRows = getSelectedRows(true);
				if (selectedRows.length > 0)
				{
					if (e.getClickCount() == 1)
					{
						// do nothing for now
					} // endif: single click

					else if (e.getClickCount() == 2)
					{
						// edit selected item
						editBatchEmail();
					} // endif: double click

				} // endif: valid selection
			} // end try
			catch (Throwable t1)
			{
				ErrorProcessing.reportWithContext(t1, "Exception caught in TimeTrackingPanel(time rules).mouseClicked");
			} // end catch
		} // end mouseClicked()

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// process button events for content button
			int rowIndex = getEditingRow();

			if (e.getSource() == buttonEditor.getButton())
			{
				CustomEmail oEmailItem = (CustomEmail) getBatchList(EmailPanel.this).get(rowIndex);

				// display editor dialog
				EmailItemDialog itemDlg = new EmailItemDialog(oEmailItem.getType(), oEmailItem.getEmailItem(),
						isReadOnlyFor(EmailPanel.this));
				itemDlg.show();

				boolean changed = (itemDlg.getFieldData() == 1);

				if (changed)
				{
					oEmailItem.setEmailItem(itemDlg.getItem());
					buttonEditor.stopEditing();
					// Content changes are recorded in the deleted map with false, which marks the
					// item changed.
					getDeletedMap(EmailPanel.this).put(oEmailItem, Boolean.FALSE);
				} // endif
				else
				{
					buttonEditor.fireEditingStarted();
				} // endelse

			}
		}

		@Override
		public void onSelectionChanged(GridSelectionEvent event)
		{
			updateBatchButtons();
		}

		@Override
		public void configureRenderer(int row, int column, GridCellRendererInfo info)
		{
			// start with default
			super.configureRenderer(row, column, info);
		} // end configureRenderer(int, int, GridCellRendererInfo)

		@Override
		public GridCellRenderer getCellRenderer(int row, int column, Object info)
		{

			switch (column)
			{
				// checkbox for enabling/disabling
				case 0:
				{
					return new GridCellCheckBoxRenderer();
				} // endcase

				// name
				case 2:
				{
					// The name renderer is bound to the row's item before being returned. The one
					// shared renderer is rebound on each call.
					labelRenderer.setBoundValue(getBatchList(EmailPanel.this).get(row));
					return labelRenderer;
				} // endcase

				// content
				case 4:
				{
					return buttonRenderer;
				} // endcase

				default:
				{
					return super.getCellRenderer(row, column, info);
				} // end default
			} // end switch

		} // end getCellRenderer(int, int, Object)

		@Override
		public Component prepareRenderer(GridCellRendererInfo info, Object value)
		{
			return renderer.prepareRenderer(info, value);
		}

		@Override
		public GridCellEditor getCellEditor(int row, int column, Object info)
		{
			switch (column)
			{
				case 0:
				{
					return new GridCellCheckBoxEditor();
				}
				case 4:
				{
					return buttonEditor;
				}

				default:
				{
					return super.getCellEditor(row, column, info);
				}
			}
		} // end getCellEditor(int, int, Object)

	} // end BatchGrid

	// --- Batch pane customization ---
	class BatchEmailAction
			extends ExtAction
	{

		public BatchEmailAction()
		{
			super(resources, "Initiate_Batch_Email", "Initiate_Batch_Email_on_the", ImageUtil.loadMenuIcon("email.png"), null);
		} // end BatchEmailAction()

		@Override
		public void actionPerformed(ActionEvent e)
		{

			// check for changes made in the email display panel
			boolean updated = true;
			// Pending changes must be saved before the server batch run starts. Declining, or a
			// failed save, cancels the run.
			if (hasChanges() == true)
			{
				// save pending changes first?
				int response = MessageDialog.showConfirm(resources.getString("Save_pending_changes"), resources
						.getString("Confirm_save"), "dlgEmailSavePendingChanges");
				if (response == JOptionPane.YES_OPTION)
				{
					// apply changes and proceed
					if (!saveSettings(false))
						updated = false;
				} // endif
				else
				{
					updated = false;
				} // endelse
			} // endif

			if (updated)
			{
				// server level batch email
				initiateServerEmail(Client.getMainFrame());
			} // endif

		}
	} // end BatchEmailAction


	class BatchInsertAction
			extends ExtAction
	{

		public BatchInsertAction()
		{
			super(resources, "New_", "Insert_After_Selection", ImageUtil.loadMenuIcon("insertafter.png"), setupComponent);

			setResourceKey("BatchInsert");
			setPrimaryText("tbactionSystemNewEmail");

		} // end BatchInsertAction()

		@Override
		public void actionPerformed(ActionEvent e)
		{
			insertBatchEmail();

			onEdited(true);

		} // end actionPerformed(ActionEvent)
	} // end BatchInsertAction

	class BatchEditAction
			extends ExtAction
	{

		public BatchEditAction()
		{
			super(resources, "Edit", "Display_Details", ImageUtil.loadMenuIcon("details.png"), null);

			setResourceKey("BatchEdit");
			setPrimaryText("tbactionSystemEditEmail");

		} // end BatchEditAction()

		@Override
		public void actionPerformed(ActionEvent e)
		{
			editBatchEmail();

		} // end actionPerformed(ActionEvent)
	} // end BatchEditAction

	class BatchCopyAction
			extends ExtAction
	{

		public BatchCopyAction()
		{
			super(resources, "Copy", "Copy_selected_item", ImageUtil.loadMenuIcon("copy.png"), null);

			setResourceKey("BatchCopy");
			setPrimaryText(null);

		} // end BatchCopyAction()

		@Override
		public void actionPerformed(ActionEvent e)
		{
			copyBatchEmail();

		} // end actionPerformed(ActionEvent)
	} // end BatchCopyAction

	class BatchDeleteAction
			extends ExtAction
	{

		public BatchDeleteAction()
		{
			super(resources, "Delete", "Delete_Selection", ImageUtil.loadMenuIcon("delete.png"), setupComponent);

			setResourceKey("BatchDelete");
			setPrimaryText(null);

		} // end BatchDeleteAction()

		@Override
		public void actionPerformed(ActionEvent e)
		{
			deleteBatchEmail();

		} // end actionPerformed(ActionEvent)
	} // end BatchDeleteAction

	class BatchMoveUpAction
			extends ExtAction
	{

		public BatchMoveUpAction()
		{
			super(resources, "Move_Up", "Move_Selection_Up", ImageUtil.loadMenuIcon("arrowup.png"), null);

			setResourceKey("BatchUp");
			setPrimaryText(null);

		} // end BatchMoveUpAction()

		@Override
		public void actionPerformed(ActionEvent e)
		{
			moveBatchUp();

			onEdited(true);

		} // end actionPerformed(ActionEvent)
	} // end BatchMoveUpAction

	class BatchMoveDownAction
			extends ExtAction
	{

		public BatchMoveDownAction()
		{
			super(resources, "Move_Down", "Move_Selection_Down", ImageUtil.loadMenuIcon("arrowdown.png"), null);

			setResourceKey("BatchDown");
			setPrimaryText(null);

		} // end BatchMoveDownAction()

		@Override
		public void actionPerformed(ActionEvent e)
		{
			moveBatchDown();

			onEdited(true);

		} // end actionPerformed(ActionEvent)
	} // end BatchMoveDownAction

	class BatchSendAction
			extends ExtAction
	{

		public BatchSendAction()
		{
			super(resources, "Send", "Send_email", ImageUtil.loadMenuIcon("email.png"), null);

			setResourceKey("BatchSend");
			setPrimaryText("tbactionSystemSendSampleEmail");

		} // end BatchSendAction()

		@Override
		public void actionPerformed(ActionEvent e)
		{
			sendBatchEmail();

		} // end actionPerformed(ActionEvent)
	} // end BatchSendAction


	// default label renderer for the grids
	class CustomRenderer
			extends GridCellLabelRenderer
	{

		public CustomRenderer()
		{
			super();
		} // end CustomRenderer()

		@Override
		public Component prepareRenderer(GridCellRendererInfo info, Object value)
		{
			return (JLabel) super.prepareRenderer(info, value);
		}

	}

	class CustomGrid
			extends PopupMenuGrid
			implements GridCellRenderer, GridSelectionListener, ActionListener
	{
		private FieldGridTextEditor textEditor;
		private GridButtonRenderer buttonRenderer = new GridButtonRenderer(new EmailButton(false));
		private GridButtonEditor buttonEditor = new GridButtonEditor(new EmailButton(true));
		private SolutionGridCellLabelRenderer labelRenderer;
		public CustomRenderer renderer = new CustomRenderer();

		public CustomGrid()
		{
			super(null, null, null);
			setGridName("gridTriggeredEmail");

			textEditor = new FieldGridTextEditor(getSandbox(EmailPanel.this));

			buttonEditor.getButton().addActionListener(this);

			labelRenderer = new SolutionGridCellLabelRenderer(Util.getSandbox());

		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			try
			{
				int[] selectedRows = getSelectedRows(true);
				if (selectedRows.length > 0)
				{
					if (e.getClickCount() == 1)
					{
						// do nothing for now
					} // endif: single click

					else if (e.getClickCount() == 2)
					{
						// edit selected item
						editCustomEmail();
					} // endif: double click

				} // endif: valid selection
			} // end try
			catch (Throwable t1)
			{
				ErrorProcessing.reportWithContext(t1, "Exception caught in TimeTrackingPanel(time rules).mouseClicked");
			} // end catch
		} // end mouseClicked()

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// process button events for content button
			int rowIndex = getEditingRow();

			if (e.getSource() == buttonEditor.getButton())
			{
				CustomEmail oEmailItem = (CustomEmail) getCustomList(EmailPanel.this).get(rowIndex);

				// display editor dialog
				EmailItemDialog itemDlg = new EmailItemDialog(oEmailItem.getType(), oEmailItem.getEmailItem(),
						isReadOnlyFor(EmailPanel.this));
				itemDlg.show();

				boolean changed = (itemDlg.getFieldData() == 1);

				if (changed)
				{
					oEmailItem.setEmailItem(itemDlg.getItem());
					buttonEditor.stopEditing();
					getDeletedMap(EmailPanel.this).put(oEmailItem, Boolean.FALSE);
				} // endif
				else
				{
					buttonEditor.fireEditingStarted();
				} // endelse

			} // endif
		} // end actionPerformed(ActionEvent)

		@Override
		public void onSelectionChanged(GridSelectionEvent event)
		{
			updateCustomButtons();
		}

		@Override
		public void configureRenderer(int row, int column, GridCellRendererInfo info)
		{
			// start with default
			super.configureRenderer(row, column, info);
		} // end configureRenderer(int, int, GridCellRendererInfo)

		@Override
		public GridCellRenderer getCellRenderer(int row, int column, Object info)
		{

			switch (column)
			{
				// checkbox for enabling/disabling
				case 0:
				{
					return new GridCellCheckBoxRenderer();
				} // endcase

				// name
				case 2:
				{
					labelRenderer.setBoundValue(getCustomList(EmailPanel.this).get(row));
					return labelRenderer;
				} // endcase

				// content
				case 5:
				{
					return buttonRenderer;
				} // endcase

				default:
				{
					return super.getCellRenderer(row, column, info);
				} // end default
			} // end switch

		} // end getCellRenderer(int, int, Object)

		@Override
		public Component prepareRenderer(GridCellRendererInfo info, Object value)
		{
			return renderer.prepareRenderer(info, value);
		}

		@Override
		public GridCellEditor getCellEditor(int row, int column, Object info)
		{
			switch (column)
			{
				case 0:
				{
					return new GridCellCheckBoxEditor();
				}
				case 5:
				{
					return buttonEditor;
				}

				default:
				{
					return super.getCellEditor(row, column, info);
				}
			}
		} // end getCellEditor(int, int, Object)
	}

	class CustomColumnModel
			extends DefaultGridColumnModel
	{
		@Override
		public boolean isColumnVisible(int col)
		{
			// Hides the enabled and content columns and any negative index. Moving columns is
			// disabled.
			return col < 0 || col == 0 || col == 5 ? false : true;
		}

		@Override
		public void moveColumn(int oldNdx, int newNdx)
		{
			// do nothing
		}

		@Override
		public int getColumnWidth(int col)
		{
			// width of the header label for the enabled and content columns
			if (col == 0)
			{
				// These two columns are sized to the width of a label built from their header
				// text.
				return (new ExtJLabel(resources, "Custom_Enabled")).getWidth();
			} // endif
			else if (col == 5)
			{
				return (new ExtJLabel(resources, "Custom_Content")).getWidth();
			} // endelse

			// otherwise, use default
			return super.getColumnWidth(col);
		} // end getColumnWidth(int)
	} // end CustomColumnModel

	// --- Custom pane customizations ---

	class CustomInsertAction
			extends ExtAction
	{

		public CustomInsertAction()
		{
			super(resources, "New_", "Insert_After_Selection", ImageUtil.loadMenuIcon("insertafter.png"), setupComponent);

			setResourceKey("CustomInsert");
			setPrimaryText("tbactionSystemNewEmail");

		} // end CustomInsertAction()

		@Override
		public void actionPerformed(ActionEvent e)
		{
			insertCustomEmail();

			onEdited(true);

		} // end actionPerformed(ActionEvent)
	} // end CustomInsertAction

	class CustomEditAction
			extends ExtAction
	{

		public CustomEditAction()
		{
			super(resources, "Edit", "Display_Details", ImageUtil.loadMenuIcon("details.png"), null);

			setResourceKey("CustomEdit");
			setPrimaryText("tbactionSystemEditEmail");

		} // end CustomEditAction()

		@Override
		public void actionPerformed(ActionEvent e)
		{
			editCustomEmail();

		} // end actionPerformed(ActionEvent)
	} // end CustomEditAction

	class CustomCopyAction
			extends ExtAction
	{

		public CustomCopyAction()
		{
			super(resources, "Copy", "Copy_selected_item", ImageUtil.loadMenuIcon("copy.png"), null);

			setResourceKey("CustomCopy");
			setPrimaryText(null);

		} // end CustomCopyAction()

		@Override
		public void actionPerformed(ActionEvent e)
		{
			copyCustomEmail();

		} // end actionPerformed(ActionEvent)
	} // end CustomCopyAction

	class CustomDeleteAction
			extends ExtAction
	{

		public CustomDeleteAction()
		{
			super(resources, "Delete", "Delete_Selection", ImageUtil.loadMenuIcon("delete.png"), setupComponent);

			setResourceKey("CustomDelete");
			setPrimaryText(null);

		} // end CustomDeleteAction()

		@Override
		public void actionPerformed(ActionEvent e)
		{
			deleteCustomEmail();

		} // end actionPerformed(ActionEvent)
	} // end CustomDeleteAction

	class CustomMoveUpAction
			extends ExtAction
	{

		public CustomMoveUpAction()
		{
			super(resources, "Move_Up", "Move_Selection_Up", ImageUtil.loadMenuIcon("arrowup.png"), null);

			setResourceKey("CustomUp");
			setPrimaryText(null);

		} // end CustomMoveUpAction()

		@Override
		public void actionPerformed(ActionEvent e)
		{
			moveCustomUp();

			onEdited(true);

		} // end actionPerformed(ActionEvent)
	} // end CustomMoveUpAction

	class CustomMoveDownAction
			extends ExtAction
	{

		public CustomMoveDownAction()
		{
			super(resources, "Move_Down", "Move_Selection_Down", ImageUtil.loadMenuIcon("arrowdown.png"), null);

			setResourceKey("CustomDown");
			setPrimaryText(null);

		} // end CustomMoveDownAction()

		@Override
		public void actionPerformed(ActionEvent e)
		{
			moveCustomDown();

			onEdited(true);

		} // end actionPerformed(ActionEvent)
	} // end CustomMoveDownAction

	class CustomSendAction
			extends ExtAction
	{

		public CustomSendAction()
		{
			super(resources, "Send", "Send_email", ImageUtil.loadMenuIcon("email.png"), null);

			setResourceKey("BatchSend");
			setPrimaryText("tbactionSystemSendSampleEmail");

		} // end CustomSendAction()

		@Override
		public void actionPerformed(ActionEvent e)
		{
			sendCustomEmail();

		} // end actionPerformed(ActionEvent)
	} // end CustomSendAction

	// button shown in the content column of the grids
	public class EmailButton
			extends ExtJButton
	{
		private static final long serialVersionUID = 1L;

		public EmailButton(boolean editing)
		{
			setContentAreaFilled(false);
			setOpaque(true);
			setIcon(ImageUtil.loadIcon("email.gif"));
			setText("...");
			setContentAreaFilled(false);
			setPressedIcon(null);
			if (editing)
			{
				setBorder(BorderFactory.createLoweredBevelBorder());
			}
			else
			{
				setBorder(BorderFactory.createRaisedBevelBorder());
			}
		}
	} // end EmailButton

	class EmailButtonRenderer
			extends GridButtonRenderer
	{
		public JPanel colorPanel;

		/** The grids' e-mail button ("..."), taking the cell's colours from colorPanel. */
		public EmailButtonRenderer()
		{
			super(new EmailButton(false));
			colorPanel = new JPanel();
		}

		@Override
		public Component prepareRenderer(GridCellRendererInfo info, Object value)
		{
			GridCellComponent.applyStyle(info, colorPanel);
			getButton().setBackground(colorPanel.getBackground());
			return this;
		}
	} // end EmailButtonRenderer

	class EmailIconRenderer
			extends GridCellIconRenderer
	{
		private static final long serialVersionUID = 1L;

		@Override
		public void setIconOrText(Object value)
		{
			// show the email icon only for a true value
			if (value instanceof Boolean && (Boolean) value)
			{
				setIcon(ImageUtil.loadIcon("email.gif"));
			}
			else
			{
				setIcon(null);
			}
		}
	} // end EmailIconRenderer

	class IconEditor
			extends AbstractGridCellEditor
			implements ActionListener
	{
		public GridCellIconRenderer iconRenderer;

		@Override
		public Component prepareEditor(GridCellEditorInfo info, Object value)
		{
			return iconRenderer.prepareRenderer(info, value);
		}

		@Override
		public Object getValue3()
		{
			return null;
		}

		@Override
		public void setValue3(Object value)
		{}

		@Override
		public boolean canEditCell(GridCellEditorInfo info, int row, int col)
		{
			// Never starts editing; the editor only reuses the icon renderer for display.
			return false;
		}

		@Override
		public void focusEditor(EventObject event, Component component, GridCellEditorInfo info)
		{}

		@Override
		public void actionPerformed(ActionEvent e)
		{}
	} // end IconEditor

	public class MailCellEditor
			extends GridButtonEditor
	{
		@Override
		public Component prepareEditor(GridCellEditorInfo info, Object value)
		{
			JPanel panel = new JPanel();
			GridCellComponent.applyStyle(info, panel);
			getButton().setBackground(panel.getBackground());
			getButton().setBorder(BorderFactory.createEmptyBorder());
			return getButton();
		}
	} // end MailCellEditor

	class ReadEmailAction
			extends ExtAction
	{

		public ReadEmailAction()
		{
			super(resources, "Read_Email", "Read_Email_Tip", null, null);
			setResourceKey("ReadEmail");
		} // end ReadEmailAction()

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Reading test mail is repeated-checked here as well, so the action does nothing for
			// non-administrators.
			if (Client.isSysAdmin())
			{
				readTestEmail();
			} // endif
		} // end actionPerformed(ActionEvent)
	} // end ReadEmailAction

	// accessors used by the inner classes
	public static PopupMenuTextField getJndiLookupField(EmailPanel panel)
	{
		return panel.jndiLookupNameTextField;
	}

	public static boolean isControlsEnabled(EmailPanel panel)
	{
		return panel.controlsEnabled;
	}

	public static void setControlsEnabled(EmailPanel panel, boolean enabled)
	{
		panel.setControlsEnabled(enabled);
	}

	public static Sandbox getSandbox(EmailPanel panel)
	{
		return panel.sandbox;
	}

	public static Vector getBatchList(EmailPanel panel)
	{
		return panel.batchList;
	}

	public static boolean isReadOnlyFor(EmailPanel panel)
	{
		return panel.readOnly;
	}

	// email items marked as deleted or changed
	public static HashMap getDeletedMap(EmailPanel panel)
	{
		return panel.deletedEmails;
	}

	// column headers of the batch grid
	private static final GridColHeaderInfo[] batchColumnHeaders =
	{ new GridColHeaderInfo(resources, "Batch_Enabled"), new GridColHeaderInfo(resources, "Batch_Type"),
			new GridColHeaderInfo(resources, "Batch_Name"), new GridColHeaderInfo(resources, "Batch_Filter"),
			new GridColHeaderInfo(resources, "Batch_Content") };

	public static GridColHeaderInfo[] getBatchColumnHeaders()
	{
		return batchColumnHeaders;
	}

	// column headers of the custom grid
	private static final GridColHeaderInfo[] customColumnHeaders =
	{ new GridColHeaderInfo(resources, "Custom_Enabled"), new GridColHeaderInfo(resources, "Custom_Type"),
			new GridColHeaderInfo(resources, "Custom_Name"), new GridColHeaderInfo(resources, "Custom_Trigger"),
			new GridColHeaderInfo(resources, "Custom_Filter"), new GridColHeaderInfo(resources, "Custom_Content") };

	public static Vector getCustomList(EmailPanel panel)
	{
		return panel.customList;
	}

	public static GridColHeaderInfo[] getCustomColumnHeaders()
	{
		return customColumnHeaders;
	}

} // end EmailPanel
