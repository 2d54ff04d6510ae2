/*
 * Lets the user choose one launch source (a file path, a URL, or an application with optional
 * parameters given as plain text or as a formula) and writes that choice back through a
 * LaunchInfoProvider. The constructor copies the provider's current values into the fields and
 * preselects radio buttons. initComponents then builds the layout and the formula combo, and the
 * listeners are attached afterwards. RadioBtnActionListener clears the fields of choices that were
 * just deselected and calls updateEnabledState, which enables only the controls of the selected
 * source and parameter kind. Edits reach the provider only through saveToProvider, which LaunchDlg
 * calls on OK before recording that the dialog was confirmed.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.framework.customize.ExternalCommandEditDialog;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.reports.ReportEditCellDlg;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtFileFilter;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJFileChooser;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class LaunchPanel extends JPanel implements ActionListener
{
  /**
   * Shared with LaunchDlg, which takes its title, OK, Cancel, Help and Close texts from this
   * bundle.
   */
  public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.LaunchPanel");
  private static final long serialVersionUID = 1L;

  /**
   * Populated in initComponents with the file, URL and application buttons, which makes those
   * three sources mutually exclusive.
   */
  private ButtonGroup sourceGroup = new ButtonGroup();
  private ExtJRadioButton appRadioButton = new ExtJRadioButton();
  private ExtJRadioButton fileRadioButton = new ExtJRadioButton();
  private ExtJRadioButton urlRadioButton = new ExtJRadioButton();
  private ExtJButton fileButton = new ExtJButton();
  private ExtJTextField fileField = new ExtJTextField();
  private ExtJButton urlButton = new ExtJButton();
  private ExtJTextField urlField = new ExtJTextField();

  // for launch parameters
  private ExtJRadioButton noneRadioButton = new ExtJRadioButton();
  private ExtJRadioButton textRadioButton = new ExtJRadioButton();
  private ExtJRadioButton formulaRadioButton = new ExtJRadioButton();
  /**
   * Makes none, text and formula mutually exclusive once initComponents adds them.
   */
  private ButtonGroup paramGroup = new ButtonGroup();
  private ExtJTitledPanel paramPanel = new ExtJTitledPanel();
  private PopupMenuTextField paramField = new PopupMenuTextField();
  /**
   * Stays null until initComponents runs, because it needs the sandbox's expression context and
   * the provider's formula, both assigned first in the constructor.
   */
  private ExpressionComboPanel formulaPanel;

  // for launch application
  private ExtJLabel launchLabel = new ExtJLabel(
	  ExternalCommandEditDialog.resourceBundle.getString("launchLabel"));
  private PopupMenuTextField appField = new PopupMenuTextField();
  private ExtJButton appButton = new ExtJButton();

  private LaunchInfoProvider infoProvider;
  private Sandbox sandbox;

  /**
   * The getters seed the panel in the constructor and in initComponents. The setters receive the
   * panel's trimmed texts and the formula when saveToProvider runs.
   */
  public static interface LaunchInfoProvider
  {
    public String getLaunchApp();
    public String getLaunchParam();
    public ExpressionField getFormula();
    public String getFile();
    public String getUrl();

    public void setLaunchApp(String s);
    public void setLaunchParam(String s);
    public void setFormula(ExpressionField f);
    public void setFile(String s);
    public void setUrl(String s);
  }

  /**
   * Registered on all six radio buttons. Swing updates the group selection before this fires, so
   * clearing the other choices' fields here means a later save passes empty text for every source
   * that was not chosen.
   */
  private class RadioBtnActionListener implements ActionListener
  {
	public void actionPerformed(ActionEvent event)
    {
      if (event.getSource() == LaunchPanel.getFileRadioButton(LaunchPanel.this) )
      {
        // Launch parameters belong only to the application source, so picking File also discards
        // the parameter text and the formula.
        LaunchPanel.getAppField(LaunchPanel.this).setText((String)null);
        LaunchPanel.getParamField(LaunchPanel.this).setText((String)null);
        LaunchPanel.getFormulaPanel(LaunchPanel.this).setExpression((ExpressionField)null);
        LaunchPanel.getUrlField(LaunchPanel.this).setText((String) null);
      }
      else if (event.getSource() == LaunchPanel.getUrlRadioButton(LaunchPanel.this))
      {
        LaunchPanel.getAppField(LaunchPanel.this).setText((String)null);
        LaunchPanel.getParamField(LaunchPanel.this).setText((String)null);
        LaunchPanel.getFormulaPanel(LaunchPanel.this).setExpression((ExpressionField)null);
        LaunchPanel.getFileField(LaunchPanel.this).setText((String) null);
      }

      else if (event.getSource() == LaunchPanel.getAppRadioButton(LaunchPanel.this))
      {
        // Choosing the application keeps any parameter text or formula that was already entered.
        LaunchPanel.getFileField(LaunchPanel.this).setText((String) null);
        LaunchPanel.getUrlField(LaunchPanel.this).setText((String) null);
      }
      else if (event.getSource() == LaunchPanel.getNoneRadioButton(LaunchPanel.this))
      {
        LaunchPanel.getParamField(LaunchPanel.this).setText((String)null);
        LaunchPanel.getFormulaPanel(LaunchPanel.this).setExpression((ExpressionField)null);
      }
      else if (event.getSource() == LaunchPanel.getTextRadioButton(LaunchPanel.this))
        LaunchPanel.getFormulaPanel(LaunchPanel.this).setExpression((ExpressionField)null);
      else if (event.getSource() == LaunchPanel.getFormulaRadioButton(LaunchPanel.this))
        LaunchPanel.getParamField(LaunchPanel.this).setText((String)null);

      // Re-evaluates the enabled controls against the selection that the click just changed.
      LaunchPanel.refreshState(LaunchPanel.this);
    }
  };

  /**
   * These static accessors take the panel explicitly; the inner listener uses them to reach this
   * panel's private fields.
   */
  public static ExtJRadioButton getFileRadioButton(LaunchPanel p)
  {  return p.fileRadioButton; }
  public static PopupMenuTextField getAppField(LaunchPanel p)
  {  return p.appField; }
  public static PopupMenuTextField getParamField(LaunchPanel p)
  {  return p.paramField; }
  public static ExpressionComboPanel getFormulaPanel(LaunchPanel p)
  {  return p.formulaPanel; }
  public static ExtJTextField getUrlField(LaunchPanel p)
  {  return p.urlField; }
  public static ExtJRadioButton getUrlRadioButton(LaunchPanel p)
  {  return p.urlRadioButton; }
  public static ExtJTextField getFileField(LaunchPanel p)
  {  return p.fileField; }
  public static ExtJRadioButton getAppRadioButton(LaunchPanel p)
  {  return p.appRadioButton; }
  public static ExtJRadioButton getNoneRadioButton(LaunchPanel p)
  {  return p.noneRadioButton; }
  public static ExtJRadioButton getTextRadioButton(LaunchPanel p)
  {  return p.textRadioButton; }
  public static ExtJRadioButton getFormulaRadioButton(LaunchPanel p)
  {  return p.formulaRadioButton; }
  public static void refreshState(LaunchPanel p)
  {  p.updateEnabledState(); }

  /**
   * infoProvider and sandbox must be assigned before initComponents, which reads both of them to
   * build the formula combo.
   */
  public LaunchPanel(Sandbox sb, LaunchInfoProvider info, boolean readOnly)
  {
    this.infoProvider = info;
    this.sandbox = sb;

    fileField.setText(info.getFile());
    urlField.setText(info.getUrl());
    appField.setText(info.getLaunchApp());
    paramField.setText(info.getLaunchParam());

    // The buttons are not grouped yet, so several can be selected here. ButtonGroup.add keeps only
    // the first selected button it receives. For example, a provider with both a file and a URL
    // ends up with File selected, because File is added to sourceGroup before URL.
    this.fileRadioButton.setSelected(info.getFile() != null && info.getFile().length() > 0);
    this.urlRadioButton.setSelected(info.getUrl() != null && info.getUrl().length() > 0);
    this.appRadioButton.setSelected(info.getLaunchApp() != null && info.getLaunchApp().length() > 0);

    // Text and formula can both start selected when the provider has parameter text and a formula.
    // Text is added to paramGroup before formula, so text wins.
    this.noneRadioButton.setSelected((info.getFormula() == null) &&
		((info.getLaunchParam() == null) || (info.getLaunchParam().length() == 0)));
    this.textRadioButton.setSelected(info.getLaunchParam() != null && info.getLaunchParam().length() > 0);
    this.formulaRadioButton.setSelected(info.getFormula() != null);

    // Falls back to File even when its path is empty, so one source is always selected.
    if (!urlRadioButton.isSelected() && !appRadioButton.isSelected() )
      this.fileRadioButton.setSelected(true);

    // Runs after the preselection so that group membership settles on one choice per group before
    // updateEnabledState reads them.
    initComponents();

    // Registered only after initComponents, so every field the listener touches, including
    // formulaPanel, already exists.
    RadioBtnActionListener action = new RadioBtnActionListener();
    noneRadioButton.addActionListener(action);
    textRadioButton.addActionListener(action);
    formulaRadioButton.addActionListener(action);

    appRadioButton.addActionListener(action);
    fileRadioButton.addActionListener(action);
    urlRadioButton.addActionListener(action);

    fileButton.addActionListener(this);
    urlButton.addActionListener(this);
    appButton.addActionListener(this);

    // Runs after initComponents' updateEnabledState and overrides it. Because the radio buttons
    // are disabled too, no click can re-enable anything later.
    if (readOnly)
    {
      fileField.setEnabled(false);
      fileButton.setEnabled(false);

      urlField.setEnabled(false);
      urlButton.setEnabled(false);
      
      appField.setEnabled(false);
      appRadioButton.setEnabled(false);
      fileRadioButton.setEnabled(false);
      urlRadioButton.setEnabled(false);
      paramField.setEnabled(false);
      formulaPanel.setEnabled(false);
      noneRadioButton.setEnabled(false);
      textRadioButton.setEnabled(false);
      formulaRadioButton.setEnabled(false);
      appButton.setEnabled(false);
    }
  }

  /**
   * Binds names and texts from the bundles and lays out the parameter sub-panel in rows 0 to 2. It
   * then creates formulaPanel, fills both button groups, places the three source rows plus the
   * parameter panel, and sets the initial enabled state.
   */
  public void initComponents()
  {
    setName(null);

    fileButton.setNameFromBundle(resourceBundle, "bFileDots");
    urlButton.setNameFromBundle(resourceBundle, "bURLDots");
    appButton.setNameFromBundle(resourceBundle, "bLaunchAppDots");

    fileField.bindResource(resourceBundle,"tfFile");
    urlField.bindResource(resourceBundle,"tfURL");
    appField.bindResource(resourceBundle,"tfLaunchApp");
    paramField.bindResource(resourceBundle,"tfLaunchParam");
	setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
    setLayout(new ExtGridBagLayout());

    Insets margin = new Insets(2,1,2,1);

    appRadioButton.bindBundle(ReportEditCellDlg.messages, "appRadioButton_Text");
    fileRadioButton.bindBundle(ReportEditCellDlg.messages, "fileRadioButton_Text");
    urlRadioButton.bindBundle(resourceBundle, "Views_URL_");
    noneRadioButton.bindBundle(ExternalCommandEditDialog.resourceBundle, "none");
    textRadioButton.bindBundle(ExternalCommandEditDialog.resourceBundle, "text");
    formulaRadioButton.bindBundle(ExternalCommandEditDialog.resourceBundle, "formula");

    paramPanel.setLayout(new ExtGridBagLayout());
    paramPanel.setTitleFromBundle(ExternalCommandEditDialog.resourceBundle, "parameters");

    appButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
    appButton.setMargin(margin);
	fileButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
    fileButton.setMargin(margin);
	urlButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
    urlButton.setMargin(margin);

    paramPanel.add(noneRadioButton, new GridBagConstraints(0, 0, 3, 1, 0, 0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 26, 6, 6), 0, 0));
    paramPanel.add(textRadioButton, new GridBagConstraints(0, 1, 1, 1, 0, 0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 26, 6, 6), 0, 0));
      paramPanel.add(paramField, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0
              ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 26, 6, 6), 0, 0));
    paramPanel.add(formulaRadioButton, new GridBagConstraints(0, 2, 1, 1, 0, 0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 26, 6, 6), 0, 0));
      // The history starts with the provider's current formula so the combo offers it; it is empty
      // when there is none.
      ArrayList hist = new ArrayList();
      if (infoProvider.getFormula() != null)
        hist.add(infoProvider.getFormula());

      formulaPanel = new ExpressionComboPanel(sandbox.getExpressionContext(), infoProvider.getFormula(), hist, 5, false, false);
      formulaPanel.setFormulaText(null, "");
      formulaPanel.getCombo().setName("cbFormulaLaunch");
    paramPanel.add(formulaPanel, new GridBagConstraints(1, 2, 2, 1, 0, 0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 20, 6, 6), 0, 0));

    // Adding already-selected buttons here is what reduces any duplicate preselection from the
    // constructor to one button per group.
    paramGroup.add(noneRadioButton);
    paramGroup.add(textRadioButton);
    paramGroup.add(formulaRadioButton);

    sourceGroup.add(fileRadioButton);
    sourceGroup.add(urlRadioButton);
    sourceGroup.add(appRadioButton);

    add(fileRadioButton, new GridBagConstraints(0, 0, 1, 1, 0, 0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
    add(fileField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
    add(fileButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(6, 6, 6, 6), 0, 0));

    add(urlRadioButton, new GridBagConstraints(0, 1, 1, 1, 0, 0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
    add(urlField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
    add(urlButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(6, 6, 6, 6), 0, 0));

    add(appRadioButton, new GridBagConstraints(0, 2, 1, 1, 0, 0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
    add(appField, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
    add(appButton, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(6, 6, 6, 6), 0, 0));
    
    // Grid row 4 is used although rows 0 to 2 hold the sources. The panel spans all three columns
    // and is indented 26 pixels from the left.
    add(paramPanel, new GridBagConstraints(0, 4, 3, 1, 0,  0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 26, 6, 6), 0, 0));

    updateEnabledState();
  }

  /**
   * Each control is enabled exactly when its radio button is selected. The parameter widgets also
   * require the application source. For example, with App and Formula selected, all three
   * parameter radios and formulaPanel are enabled while paramField stays disabled.
   */
  private void updateEnabledState()
  {
    noneRadioButton.setEnabled(appRadioButton.isSelected());
    textRadioButton.setEnabled(appRadioButton.isSelected());
    formulaRadioButton.setEnabled(appRadioButton.isSelected());

    fileField.setEnabled(fileRadioButton.isSelected());
    fileButton.setEnabled(fileRadioButton.isSelected());

    urlField.setEnabled(urlRadioButton.isSelected());
    urlButton.setEnabled(urlRadioButton.isSelected());

    appField.setEnabled(appRadioButton.isSelected());
    appButton.setEnabled(appRadioButton.isSelected());

    paramField.setEnabled(appRadioButton.isSelected() && textRadioButton.isSelected());
    formulaPanel.setEnabled(appRadioButton.isSelected() && formulaRadioButton.isSelected());
  }

  /**
   * Writes all four texts, trimmed, whatever source is selected. It relies on the radio listener
   * having emptied the unchosen fields.
   */
  public void saveToProvider()
  {
    infoProvider.setLaunchApp(appField.getText().trim());
    infoProvider.setLaunchParam(paramField.getText().trim());
	infoProvider.setFile(fileField.getText().trim());
    infoProvider.setUrl(urlField.getText().trim());
    
	infoProvider.setFormula(formulaPanel.getEffectiveExpression());
  }

  /**
   * The application browser is restricted to executable extensions. The file browser has no
   * filter, and the URL browser converts the chosen path into a file URL.
   */
  public void actionPerformed(ActionEvent ae)
  {
    if (ae.getSource() == appButton)
    {
      ExtFileFilter fileFilter = new ExtFileFilter(new String[] { "exe", "vbs", "bat", "cmd", "com" }, ExternalCommandEditDialog.resourceBundle.getString("Executable_FilesDescription"));
		browse(appField, fileFilter);
    }
    else if (ae.getSource() == fileButton)
    {
      browse(fileField, null);
    }
    else if (ae.getSource() == urlButton)
    {
      browseAndSet
      (
        urlField,
        null,
        true
      );
    }
  }

  /**
   * Plain path browsing, without URL conversion.
   */
  public void browse(JTextField txtField, ExtFileFilter exFilter)
  {
    browseAndSet (txtField, exFilter, false);
  }
  
  /**
   * Opens a chooser and, on approval, replaces the field's text. Cancel or any other result leaves
   * the field unchanged.
   */
  public void browseAndSet(JTextField txtField, ExtFileFilter exFilter, boolean url)
  {
    ExtJFileChooser fileChooser = ExtJFileChooser.create("XML");

    if (exFilter != null)
      fileChooser.setFileFilter(exFilter);
    // The current text is used as the starting location when it is non-empty; JFileChooser uses a
    // file's parent when the given path is not a directory.
    if (txtField.getText().length() > 0)
      fileChooser.setCurrentDirectory(new File(txtField.getText()));

    // The chooser is shown as an open dialog over the client's main frame.
    int returnVal = fileChooser.showOpenDialog(Client.getMainFrame());
    if (returnVal != JFileChooser.APPROVE_OPTION)
      return;
    
    File file = fileChooser.getSelectedFile(); 

    String path = file.getPath();
	if (url)
    {
      path = path.replace('\\', '/');
	  path = "file://" + path;
    }
    txtField.setText(path);
  }

  // specialized dialog that wraps the panel
  public static class LaunchDlg extends ExtJDialog implements ActionListener
  {
    private Component parentComponent;
	/**
	 * Passed to the embedded LaunchPanel and used to hide OK.
	 */
	private boolean readOnly;
    private Sandbox sandbox;
    private LaunchPanel launchPanel;

    private LaunchInfoProvider infoProvider;
    
    /**
     * Becomes true only after OK has saved the panel into the provider; cancelling leaves it
     * false.
     */
    private boolean confirmed = false;

    private JPanel contentPanel = new JPanel();
    private JPanel buttonPanel = new JPanel();
    private GridLayout buttonLayout = new GridLayout();
    private ExtJButton okButton = new ExtJButton();
    private ExtJButton cancelButton = new ExtJButton();
    private ExtJButton helpButton = new ExtJButton();

    /**
     * Initialization failures are reported through ErrorProcessing instead of being thrown, so a
     * failed dialog can still be returned to the caller.
     */
    public LaunchDlg(Sandbox sb, Component parentComponent, LaunchInfoProvider info, boolean readOnly)
    {
      super(Client.getMainFrame(), LaunchPanel.resourceBundle,
		  "Launch_Information", true);
      try
      {
        this.sandbox = sb;
        this.parentComponent = parentComponent;
        this.infoProvider = info;
		this.readOnly = readOnly;

        layoutDialog();
        pack();
		
		// In read-only mode only Close remains. Making it the default button overrides the OK
		// default set in layoutDialog.
		if (readOnly)
        {
          okButton.setVisible(false);
          cancelButton.setBundleText(resourceBundle,"Close");
		  getRootPane().setDefaultButton(cancelButton);
        }
		
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        helpButton.addActionListener(this);
      }
      catch (Throwable ex)
      {
        ErrorProcessing.reportWithContext(ex,"Initialization error in LaunchDlg");
      }
    }

    /**
     * Places the LaunchPanel in grid row 1, stretched in both directions, and the button strip in
     * row 2.
     */
    private void layoutDialog()
    {
	  contentPanel.setLayout(new ExtGridBagLayout());
      getContentPane().add(contentPanel);
	  setHelpPage("dlgCommandLaunch");

      buttonPanel.setLayout(buttonLayout);

      okButton.setBundleText(resourceBundle,"OK");
      cancelButton.setBundleText(resourceBundle,"Cancel");
      helpButton.setBundleText(resourceBundle,"Help");

      // The layout's row count is left at its default of one, so the three buttons sit in a single
      // row of equal cells with 5-pixel gaps.
      buttonLayout.setColumns(2);
      buttonLayout.setHgap(5);
      buttonPanel.add(okButton, null);
      buttonPanel.add(cancelButton, null);
      buttonPanel.add(helpButton, null);

      // Enter then triggers OK and therefore saves.
      getRootPane().setDefaultButton(okButton);
      
      launchPanel = new LaunchPanel(sandbox, infoProvider, readOnly);
      contentPanel.add(launchPanel, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
          GridBagConstraints.CENTER, GridBagConstraints.BOTH,
          new Insets(6, 6, 6, 6), 0, 0));

      contentPanel.add(buttonPanel, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0
              , GridBagConstraints.EAST, GridBagConstraints.NONE,
              new Insets(6, 6, 6, 6), 0, 0));
    }

    /**
     * OK saves before it disposes, so the provider holds the edits by the time the caller checks
     * getFieldData. Cancel disposes without touching the provider.
     */
    public void actionPerformed(ActionEvent ae)
    {
      if (ae.getSource() == okButton)
      {
        launchPanel.saveToProvider();
        confirmed = true;
        dispose();
      }
      else if (ae.getSource() == cancelButton)
      {
        dispose();
      }
      else if (ae.getSource() == helpButton)
      {
        showHelp();
      }
    }

    /**
     * Returns whether the user confirmed with OK; it is false after Cancel or any other way of
     * closing.
     */
    public boolean getFieldData()
    {
      return confirmed;
    }
  }
}
