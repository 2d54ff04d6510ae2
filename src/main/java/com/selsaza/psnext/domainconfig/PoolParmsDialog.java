/*
 * Edits a set of connection pooling settings stored as strings under fixed keys in a DomainObject.
 * The constructor calls initComponents, which builds the UI and finishes with loadValues.
 * loadValues reads each key, substitutes a default when the value is missing or empty, shows it in
 * a field and remembers the shown string. OK compares the field texts with those remembered
 * strings to set the modified flag, writes every key back, stores result 1 and disposes; Cancel or
 * closing the window stores result 0 and writes nothing. Callers read getFieldData and isModified
 * once the dialog has closed.
 */
package com.selsaza.psnext.domainconfig;

import com.borland.jbcl.layout.BoxLayout2;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/** Dialog for editing connection pooling parameters */
public class PoolParmsDialog extends ExtJDialog {
    /** Bundle for retrieving UI text */
    public static ResourceBundle bundle = ExtResourceBundle.loadBundle("domainconfig.PoolParmsDialog");

    // set up labels for upper threshold
    private String upperThresholdLabelText = bundle.getString("Upper_pool_size_threshhold");
    /**
     * Short label for the upper-size field in max-limit mode; it and upperThresholdLabelText are
     * the only texts the radio handlers put on upperThresholdLabel.
     */
    private String maxLimitLabelText = bundle.getString("Maximum_pool_size_limit_connections_");

    // UI for dialog
    private JPanel mainPanel = new JPanel();
    private JPanel gridPanel = new JPanel();
    private JPanel buttonPanel = new JPanel();
    private JPanel buttonHolderPanel = new JPanel();
    private ExtJButton okButton = new ExtJButton();
    private ExtJButton cancelButton = new ExtJButton();
    private FlowLayout buttonLayout = new FlowLayout();
    private GridLayout buttonHolderLayout = new GridLayout();
    private BorderLayout mainLayout = new BorderLayout();
    private Border mainPanelBorder;
	private BoxLayout2 contentLayout = new BoxLayout2();
    private Border buttonPanelBorder;
    private LinkedNodeList nodeList = new LinkedNodeList();
    public Border titledBorder;
    public ExtJCheckBox verboseLoggingCheckBox = new ExtJCheckBox();
	public ExtJLabel checkedOutTimeoutLabel = new ExtJLabel();
    public JTextField checkedOutTimeoutField = new JTextField();
	public ExtJLabel skimmerFrequencyLabel = new ExtJLabel();
    public JTextField skimmerFrequencyField = new JTextField();
	public ExtJLabel shrinkByLabel = new ExtJLabel();
    public JTextField shrinkByField = new JTextField();
    public ExtGridBagLayout centerLayout = new ExtGridBagLayout();
    /**
     * Read in loadValues and written in onOk by key; every value read is cast to String, so these
     * keys must hold Strings or null.
     */
    public DomainObject domainObject; // domain object to hold form data
	public ExtJLabel lifetimeLabel = new ExtJLabel();
    public JTextField lifetimeField = new JTextField();
	public ExtJTitledPanel maxConnectionsPanel
        = new ExtJTitledPanel(bundle, "Max_connections");
    public ExtGridBagLayout maxConnectionsLayout = new ExtGridBagLayout();
    public JTextField upperThresholdField = new JTextField();
    public JTextField minConnectionsField = new JTextField();
    public ExtJRadioButton maxLimitRadio = new ExtJRadioButton();
    public JTextField initialConnectionsField = new JTextField();
    public ExtJLabel initialConnectionsLabel = new ExtJLabel();
    public JTextArea maxLimitDescription = new JTextArea();
    public JTextArea thresholdDescription = new JTextArea();
    public ExtJLabel minConnectionsLabel = new ExtJLabel();
    public ExtJLabel upperThresholdLabel = new ExtJLabel();
    public ExtJRadioButton thresholdRadio = new ExtJRadioButton();
    /**
     * These hold the values as shown after defaults were applied, so onOk measures change against
     * the defaults: with PoolShrinkBy absent, the field shows "5" and leaving it as "5" does not
     * count as a change.
     */
    private String initialConnectionsValue = null; // connection param values
    private String thresholdModeValue = null; // connection param values
    private String minConnectionsValue = null; // connection param values
    private String maxConnectionsValue = null; // connection param values
    private String connectionLifeValue = null; // connection param values
    private String checkedOutTimeoutValue = null; // connection param values
    private String skimmerFrequencyValue = null; // connection param values
    private String shrinkByValue = null; // connection param values
    private String verboseLoggingValue = null; // connection param values
    /**
     * Checked once, at the end of initComponents, to disable the editable controls.
     */
    private boolean readOnly = false; // mode of dialog operation
    /**
     * Only onOk ever sets this, and only to true; Cancel and window closing leave it unchanged.
     */
    private boolean modified = false; // indicates whether data changed
    /**
     * Starts at the int default of 0, so it reads as cancelled unless onOk ran.
     */
    private int result; // result of dialog display

    /** Constructor
     *
     * @param parent Frame being constructed from
     * @param title Title of this dialog
     * @param dbmd Domain object to hold data on connection pool
     * @param readOnly True if dialog should be read-only
     * @param modal True if dialog should be modal
     */
    public PoolParmsDialog(java.awt.Frame parent, String title, DomainObject dbmd, boolean readOnly, boolean modal) {
        super(parent, title, modal);
        // Must be assigned before initComponents, because its last step, loadValues, reads from
        // this object.
        domainObject = dbmd;
        this.readOnly = readOnly;
        try {
            // Any exception from building or loading goes to handleError, and pack is skipped, so
            // the dialog can exist only partly built.
            initComponents();
            pack();
        } catch (Exception ex) {
            ErrorProcessing.handleError(ex,
                              "Initialization error in PoolParmsDialog");
        }
    }

    /** Gets the result of the dialog
     *
     * @return 1 if OK was pressed, 0 if the dialog was cancelled
     */
    public int getFieldData() {
        // 1 is set only by onOk; 0 comes from Cancel, from closing the window, or from the field's
        // default value.
        return result;
    }

    /** Gets flag indicating whether any data on the dialog was changed
     * by the user.
     *
     * @return True if user modified any data
     */
    public boolean isModified() {
        // True only if a completed OK found at least one difference from the loaded values.
        return modified;
    }

    /** Initialize UI components. */
    public void initComponents() throws Exception {
        // empty titled border for the grid panel
        titledBorder = new TitledBorder(BorderFactory.createEmptyBorder(), "");
        // The content pane holds only mainPanel, which puts the settings grid in CENTER and the
        // button row in SOUTH, with a vertical gap of 8 pixels between them.
        getContentPane().setLayout(contentLayout);
        gridPanel.setBorder(titledBorder);
        // Adds a 12-pixel empty margin on every side of the dialog's contents.
        mainPanelBorder = BorderFactory.createEmptyBorder(12, 12, 12, 12);
        mainPanel.setBorder(mainPanelBorder);
        mainLayout.setVgap(8);
        mainPanel.setLayout(mainLayout);
        gridPanel.setLayout(this.centerLayout);
        checkedOutTimeoutLabel.setBundleText(bundle,
				"Checked_out_connection_timeout");
        checkedOutTimeoutLabel.setLabelFor(checkedOutTimeoutField);
        checkedOutTimeoutField.setText("");
        skimmerFrequencyLabel.setBundleText(bundle,
				"Skimmer_frequency_secs_");
        skimmerFrequencyLabel.setLabelFor(skimmerFrequencyField);
        skimmerFrequencyField.setText("");
        shrinkByLabel.setBundleText(bundle,
				"Shrink_by_connections_");
        shrinkByLabel.setLabelFor(shrinkByField);
        shrinkByField.setText("");
		verboseLoggingCheckBox.setTextFromBundle(bundle, "Verbose_logging");
		// composite description text for the threshold option
		String str1 = bundle.getString("Specify_upper_pool_size_thresholds");
		String str2 = bundle.getString("_Number_of_connections_can");
		String str3 = bundle.getString("back_down_to_threshold_when");
		// The three fragments are joined with no separator, so any spaces between sentences must
		// already be inside the bundle strings.
		String thresholdLabelText = str1 + str2 + str3;
		// get properties we need to copy from other components of the dialog
		Font labelFont = thresholdRadio.getFont();
		Color labelBackground = thresholdRadio.getBackground();
		Color labelForeground = thresholdRadio.getForeground();
		// set up the radio button for upper pool size threshold
		thresholdRadio.setVerticalAlignment(SwingConstants.TOP);
		// The two radio buttons are not placed in a ButtonGroup; the two action handlers keep
		// exactly one of them selected.
		thresholdRadio.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onThresholdSelected(e);
			}
		});
		// set up the threshold radio button description label
		thresholdDescription.setFont(labelFont);
		thresholdDescription.setBackground(labelBackground);
		// Not editable, word-wrapped and not taking focus on click, so the area behaves like a
		// multi-line label that fits its grid column.
		thresholdDescription.setEditable(false);
		thresholdDescription.setForeground(labelForeground);
		thresholdDescription.setText(thresholdLabelText);
		thresholdDescription.setLineWrap(true);
		thresholdDescription.setWrapStyleWord(true);
		thresholdDescription.setRequestFocusEnabled(false);
		// compose the text of the pool size limit description
		String str4 = bundle.getString("Specify_maximum_pool_size");
		String str5 = bundle.getString("_When_this_limit_is_reached_");
		String str6 = bundle.getString("busy_connection_to_be_freed_");
		// This local name hides the field of the same name; it holds the long description, while
		// the field keeps the short label used by the radio handlers.
		String maxLimitLabelText = str4 + str5 + str6;
		// set up the radio button for pool size limit
		maxLimitRadio.setVerticalTextPosition(SwingConstants.TOP);
		maxLimitRadio.setVerticalAlignment(SwingConstants.TOP);
		maxLimitRadio.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onMaxLimitSelected(e);
			}
		});
		// set up the description for the pool size limit radio button
		maxLimitDescription.setFont(labelFont);
		maxLimitDescription.setBackground(labelBackground);
		maxLimitDescription.setEditable(false);
		maxLimitDescription.setForeground(labelForeground);
		maxLimitDescription.setText(maxLimitLabelText);
		maxLimitDescription.setLineWrap(true);
		maxLimitDescription.setWrapStyleWord(true);
		maxLimitDescription.setRequestFocusEnabled(false);
		// do remaining UI setup
        lifetimeLabel.setBundleText(bundle,
				"Physical_connection_lifetime");
        lifetimeLabel.setLabelFor(lifetimeField);
        lifetimeField.setText("");
		// Because lifetimeField has its own action listener, Swing hands Enter pressed in this
		// field to that listener rather than to the dialog's default OK button.
		lifetimeField.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onLifetimeAction(e);
			}
		});
		maxConnectionsPanel.setLayout(this.maxConnectionsLayout);
		upperThresholdField.setText("");
		minConnectionsField.setText("");
		initialConnectionsField.setText("");
		initialConnectionsLabel.setBundleText(bundle,
				"Initial_connections_");
		initialConnectionsLabel.setLabelFor(initialConnectionsField);
		minConnectionsLabel.setBundleText(bundle,
				"Min_connections_");
		minConnectionsLabel.setLabelFor(minConnectionsField);
		upperThresholdLabel.setBundleText(bundle,
				"Upper_pool_size_threshold");
		upperThresholdLabel.setLabelFor(upperThresholdField);
		// The component tree is content pane, then mainPanel; under mainPanel sit buttonPanel and
		// gridPanel, and buttonHolderPanel, inside buttonPanel, holds OK and Cancel.
		getContentPane().add(mainPanel, null);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.add(buttonHolderPanel, null);
		buttonHolderPanel.add(okButton, null);
		buttonHolderPanel.add(cancelButton, null);
		mainPanel.add(gridPanel, BorderLayout.CENTER);
		// Enter in a text field that has no action listener of its own presses OK and runs onOk.
		getRootPane().setDefaultButton(okButton);
		// The mode panel sits below the fields at row 5, spans five columns and takes all extra
		// vertical space (weighty 1.0), filling it in both directions.
		gridPanel.add(maxConnectionsPanel, new GridBagConstraints(0, 5, 5, 1, 0.0, 1.0
				, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		// Inner grid: radio buttons in column 0, rows 0 and 1; their descriptions in column 1; the
		// upper-size label and field in rows 2 and 3. The threshold description's weightx of 1.0
		// lets it take the extra width.
		maxConnectionsPanel.add(thresholdDescription, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		maxConnectionsPanel.add(maxLimitDescription, new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(6, 0, 0, 0), 0, 0));
		maxConnectionsPanel.add(thresholdRadio, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 4, 0, 0), 0, 0));
		maxConnectionsPanel.add(maxLimitRadio, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 4, 0, 0), 0, 0));
		maxConnectionsPanel.add(upperThresholdLabel, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0
				,GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL, new Insets(12, 4, 0, 0), 0, 0));
		maxConnectionsPanel.add(upperThresholdField, new GridBagConstraints(0, 3, 2, 1, 0.0, 1.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 4, 4, 0), 94, 0));
		// Outer grid: the initial and minimum fields in column 0, the lifetime and timeout fields
		// in columns 1 to 2, and skimmer, shrink-by and verbose logging toward column 4. Labels
		// sit in rows 0 and 2 and their fields in rows 1 and 3.
		gridPanel.add(initialConnectionsLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// An ipadx of 100 widens the field by 100 pixels past its own size; the 70-pixel right
		// inset opens space before the next column.
		gridPanel.add(initialConnectionsField, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 70), 100, 0));
		gridPanel.add(minConnectionsLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		gridPanel.add(minConnectionsField, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 100, 0));
		gridPanel.add(lifetimeField, new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 12, 0, 0), 100, 0));
		gridPanel.add(lifetimeLabel, new GridBagConstraints(1, 0, 2, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 12, 0, 0), 0, 0));
		gridPanel.add(checkedOutTimeoutLabel, new GridBagConstraints(1, 2, 2, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 12, 0, 0), 0, 0));
		gridPanel.add(skimmerFrequencyLabel, new GridBagConstraints(3, 0, 2, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 12, 0, 0), 0, 0));
		gridPanel.add(skimmerFrequencyField, new GridBagConstraints(4, 1, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 12, 0, 0), 100, 0));
		gridPanel.add(shrinkByLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 12, 0, 0), 0, 0));
		gridPanel.add(shrinkByField, new GridBagConstraints(4, 3, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 12, 0, 0), 100, -1));
		gridPanel.add(verboseLoggingCheckBox, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 12, 0, 0), 0, 0));
		gridPanel.add(checkedOutTimeoutField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 12, 0, 0), 100, 0));
        okButton.setBundleText(bundle, "OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onOk(e);
			}
		});
        okButton.setToolTipText(bundle.getString("Save_Pooling_parameters"));
        cancelButton.setBundleText(bundle, "Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCancel(e);
			}
		});
        // GridLayout's default of one row gives OK and Cancel equal widths with a 5-pixel gap, and
        // the right-aligned FlowLayout pushes that pair to the right edge.
        buttonHolderLayout.setHgap(5);
        buttonHolderPanel.setLayout(buttonHolderLayout);
        buttonLayout.setAlignment(FlowLayout.RIGHT);
        buttonLayout.setHgap(0);
        buttonLayout.setVgap(0);
        buttonPanel.setLayout(buttonLayout);
        buttonPanelBorder = BorderFactory.createEmptyBorder();
        buttonPanel.setBorder(buttonPanelBorder);
        // Swing asks each InputVerifier before focus leaves its field; what counts as valid is
        // decided by Util.numericVerifier.
        initialConnectionsField.setInputVerifier(Util.numericVerifier);
        minConnectionsField.setInputVerifier(Util.numericVerifier);
        upperThresholdField.setInputVerifier(Util.numericVerifier);
        lifetimeField.setInputVerifier(Util.numericVerifier);
        checkedOutTimeoutField.setInputVerifier(Util.numericVerifier);
        skimmerFrequencyField.setInputVerifier(Util.numericVerifier);
        shrinkByField.setInputVerifier(Util.numericVerifier);
        checkedOutTimeoutField.setInputVerifier(Util.numericVerifier);
        // Runs after all components exist, because it writes into them; disabling comes after
        // loading so read-only mode still shows the stored values.
        loadValues(); // load form data
        if (readOnly) {
            // Cancel stays enabled, so a read-only dialog can still be closed through it.
            setFieldsEnabled(false);
        }
    }

    /** Load from form data */
    public void loadValues() {
		// The bundle text and the ServletURL value are joined directly; if the value is null,
		// string concatenation puts the word "null" in the title.
		setTitle(bundle.getString("Database_Connection_Pooling")
				+ (String)domainObject.get("ServletURL"));
        // Each key follows the same steps: read it, treat null or an empty string as missing and
        // use a default, remember the result for onOk, and show it in the field.
        initialConnectionsValue =
                (String)domainObject.get("PoolInitialConnections");
        if ((initialConnectionsValue == null) ||
                (initialConnectionsValue.length() < 1)) {
            initialConnectionsValue = "3";
        }
        initialConnectionsField.setText(initialConnectionsValue);
        minConnectionsValue =
                (String)domainObject.get("PoolMinConnections");
        if ((minConnectionsValue == null) ||
                (minConnectionsValue.length() < 1)) {
            minConnectionsValue = "3";
        }
        minConnectionsField.setText(minConnectionsValue);
        thresholdModeValue =
                (String)domainObject.get("PoolSizeIsThreshold");
        if ((thresholdModeValue == null) ||
                (thresholdModeValue.length() < 1)) {
            thresholdModeValue = "true";
        }
        // The match is exact and case-sensitive: a stored "TRUE" selects max-limit mode, and a
        // later OK with no edits writes "false" and sets modified, because "TRUE" is not "false"
        // even ignoring case.
        if (thresholdModeValue.equals("true")) {
            thresholdRadio.setSelected(true);
            maxLimitRadio.setSelected(false);
        } else {
            maxLimitRadio.setSelected(true);
            thresholdRadio.setSelected(false);
        }
        maxConnectionsValue =
                (String)domainObject.get("PoolMaxConnections");
        if ((maxConnectionsValue == null) ||
                (maxConnectionsValue.length() < 1)) {
            maxConnectionsValue = "100";
        }
        // The same PoolMaxConnections value fills this field in both modes; the mode only changes
        // how the field is labelled.
        upperThresholdField.setText(maxConnectionsValue);
        connectionLifeValue =
                (String)domainObject.get("PoolConnectionLife");
        if ((connectionLifeValue == null) ||
                (connectionLifeValue.length() < 1)) {
            connectionLifeValue = "1200";
        }
        lifetimeField.setText(connectionLifeValue);
        checkedOutTimeoutValue =
                (String)domainObject.get("PoolConnectionTimeout");
        if ((checkedOutTimeoutValue == null) ||
                (checkedOutTimeoutValue.length() < 1)) {
            checkedOutTimeoutValue = "300";
        }
        checkedOutTimeoutField.setText(checkedOutTimeoutValue);
        skimmerFrequencyValue =
                (String)domainObject.get("PoolSkimmerFrequency");
        if ((skimmerFrequencyValue == null) ||
                (skimmerFrequencyValue.length() < 1)) {
            skimmerFrequencyValue = "660";
        }
        skimmerFrequencyField.setText(skimmerFrequencyValue);
        shrinkByValue =
                (String)domainObject.get("PoolShrinkBy");
        if ((shrinkByValue == null) ||
                (shrinkByValue.length() < 1)) {
            shrinkByValue = "5";
        }
        shrinkByField.setText(shrinkByValue);
		// now set the verbose logging
		verboseLoggingValue =
                (String)domainObject.get("PoolVerboseLogging");
        if ((verboseLoggingValue == null) ||
                (verboseLoggingValue.length() < 1)) {
            verboseLoggingValue = "false";
        }
		// Like the mode flag, only an exact "true" ticks the box, and any other non-empty text
		// leaves it clear.
		if (verboseLoggingValue.equals("true")) {
			verboseLoggingCheckBox.setSelected(true);
		} else {
			verboseLoggingCheckBox.setSelected(false);
		}
    }

    /** Set whether fields are enabled */
    public void setFieldsEnabled(boolean enable) {
        // Labels, descriptions and the Cancel button are never disabled here, so the dialog can
        // always be dismissed.
        initialConnectionsField.setEnabled(enable);
        minConnectionsField.setEnabled(enable);
        thresholdRadio.setEnabled(enable);
        maxLimitRadio.setEnabled(enable);
        upperThresholdField.setEnabled(enable);
        lifetimeField.setEnabled(enable);
        checkedOutTimeoutField.setEnabled(enable);
        skimmerFrequencyField.setEnabled(enable);
        shrinkByField.setEnabled(enable);
        checkedOutTimeoutField.setEnabled(enable);
		verboseLoggingCheckBox.setEnabled(enable);
        okButton.setEnabled(enable);
    }

    /** Action handler for OK button, updates data in the domain object. */
    public void onOk(ActionEvent evt) {
        // The texts are read raw, with no parsing, and stored as strings; an empty field is
        // written as an empty string, which the next loadValues replaces with the default.
        String newInitialConnectionsValue =
                initialConnectionsField.getText();
        String newMinConnectionsValue = minConnectionsField.getText();
        String newMaxConnectionsValue = upperThresholdField.getText();
        String newConnectionLifeValue = lifetimeField.getText();
        String newCheckedOutTimeoutValue = checkedOutTimeoutField.getText();
        String newSkimmerFrequencyValue = skimmerFrequencyField.getText();
        String newShrinkByValue = shrinkByField.getText();
        // Each check is independent and case-insensitive against the remembered value. Example:
        // PoolMaxConnections absent, the field shows "100", the user types "150", so modified
        // becomes true and "150" is stored.
        if (!newInitialConnectionsValue.equalsIgnoreCase(
                initialConnectionsValue)) {
            modified = true;
        }
        if (!newMinConnectionsValue.equalsIgnoreCase(
                minConnectionsValue)) {
            modified = true;
        }
        if (!newMaxConnectionsValue.equalsIgnoreCase(
                maxConnectionsValue)) {
            modified = true;
        }
        if (!newConnectionLifeValue.equalsIgnoreCase(
                connectionLifeValue)) {
            modified = true;
        }
        if (!newCheckedOutTimeoutValue.equalsIgnoreCase(
                checkedOutTimeoutValue)) {
            modified = true;
        }
        if (!newSkimmerFrequencyValue.equalsIgnoreCase(
                skimmerFrequencyValue)) {
            modified = true;
        }
        if (!newShrinkByValue.equalsIgnoreCase(
                shrinkByValue)) {
            modified = true;
        }
        // Every key is written whether or not it changed, so OK turns missing keys into explicit
        // defaults (an absent PoolShrinkBy becomes "5") even when modified stays false.
        domainObject.put("PoolInitialConnections", newInitialConnectionsValue);
        domainObject.put("PoolMinConnections", newMinConnectionsValue);
        // The mode is stored only as the literal "true" or "false", whatever form it was loaded
        // from.
        if (thresholdRadio.isSelected()) {
            domainObject.put("PoolSizeIsThreshold", "true");
            if (!thresholdModeValue.equalsIgnoreCase("true")) {
                modified = true;
            }
        } else {
            domainObject.put("PoolSizeIsThreshold", "false");
            if (!thresholdModeValue.equalsIgnoreCase("false")) {
                modified = true;
            }
        }
        domainObject.put("PoolMaxConnections", newMaxConnectionsValue);
        domainObject.put("PoolConnectionLife", newConnectionLifeValue);
        domainObject.put("PoolConnectionTimeout",
                newCheckedOutTimeoutValue);
        domainObject.put("PoolSkimmerFrequency",
                newSkimmerFrequencyValue);
        domainObject.put("PoolShrinkBy", newShrinkByValue);
		if (verboseLoggingCheckBox.isSelected()) {
			domainObject.put("PoolVerboseLogging", "true");
			if (!verboseLoggingValue.equalsIgnoreCase("true")) {
				modified = true;
			}
		} else {
			domainObject.put("PoolVerboseLogging", "false");
			if (!verboseLoggingValue.equalsIgnoreCase("false")) {
				modified = true;
			}
		}
        // result must be set before dispose, because a caller blocked on a modal dialog reads it
        // as soon as the dialog closes.
        result = 1;
        dispose();
    }

    /** Action handler for lifetime field <enter> */
    public void onLifetimeAction(ActionEvent evt) {
    }

    /** Action handler for Threshold selected button */
    public void onThresholdSelected(ActionEvent evt) {
        // A radio button outside a ButtonGroup toggles, so clicking the already selected threshold
        // button clears it; the else branch then selects max-limit instead, so one button always
        // stays selected. The label text follows the selected mode.
        if (thresholdRadio.isSelected()) {
            maxLimitRadio.setSelected(false);
            upperThresholdLabel.setText(upperThresholdLabelText);
        } else {
            maxLimitRadio.setSelected(true);
            upperThresholdLabel.setText(maxLimitLabelText);
        }
    }

    /** Action handler for Max limit selected button */
    public void onMaxLimitSelected(ActionEvent evt) {
        // Mirror of onThresholdSelected: clearing max-limit by clicking it again falls through to
        // selecting threshold mode and its label.
        if (maxLimitRadio.isSelected()) {
            thresholdRadio.setSelected(false);
            upperThresholdLabel.setText(maxLimitLabelText);
        } else {
            thresholdRadio.setSelected(true);
            upperThresholdLabel.setText(upperThresholdLabelText);
        }
    }
    /** Overriding processWindowEvent method to treat closing the window as cancel. */
    @Override
    public void processWindowEvent(WindowEvent we) {
        // The superclass runs first so registered window listeners still see the event; closing is
        // then handled like Cancel, leaving domainObject untouched.
        super.processWindowEvent(we);
        if (we.getID() == WindowEvent.WINDOW_CLOSING) {
            // The dialog has been canceled when X is pressed.
            result = 0;
            dispose();
        }
    }

    /** Action handler for Cancel button.  */
    public void onCancel(ActionEvent evt) {
        // Leaves domainObject and the modified flag as they were; only result records the
        // cancellation.
        result = 0;
        dispose();
    }
}
