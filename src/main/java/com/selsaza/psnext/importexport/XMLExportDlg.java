/*
 * Shows a modal dialog for viewing, editing or choosing an XML export scenario. An XMLExportGrid
 * of the scenario's section tree fills the centre, a header holds either a scenario name field or
 * a scenario combo box, and OK, Cancel and Help buttons sit at the bottom. The int type given at
 * construction sets the mode: 0 edits a clone of the section under a chosen name, 1 picks among
 * the given scenario and those stored in the sandbox, and 2 shows the section read-only with only
 * Close and Help. Callers construct and show the dialog, then read confirmed or getFieldData() and
 * the scenario field, which onOk replaces or updates only when the user confirms.
 */
package com.selsaza.psnext.importexport;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextArea;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class XMLExportDlg extends ExtJDialog {

	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("importexport.XMLExportDlg");
	private JPanel gridPanel = new JPanel();
	private JPanel buttonPanel = new JPanel();
	private ExtJButton cancelButton = new ExtJButton();
	private ExtJButton helpButton = new ExtJButton();
	private ExtJButton okButton = new ExtJButton();
	/**
	 * Set only by onOk, after the combo choice or the typed name passes its checks; Cancel or
	 * Close leaves it false.
	 */
	public boolean confirmed = false;
	private JPanel headerPanel = new JPanel();
	/**
	 * Created only in type 1; onOk uses a non-null value to recognise combo mode.
	 */
	public ExtJComboBox scenarioCombo;
	/**
	 * Created only when type is not 1, so it exists in modes 0 and 2.
	 */
	private ExtJTextField nameField;
	private ExtJLabel scenarioLabel = new ExtJLabel();
	public XMLExportGrid grid;
	private Sandbox sandbox;
	public ExportScenario scenario;
	/**
	 * The section shown in the grid: the scenario's own section, or in type 0 a clone that onOk
	 * hands back to the scenario.
	 */
	private XMLExportSection section = null;
	/**
	 * Export type read from the scenario's main section; when non-zero, each combo entry is
	 * narrowed to it.
	 */
	private long sectionId = 0;

	public XMLExportDlg(Sandbox sandbox, ExportScenario scenario, int type) throws HeadlessException {
		super(Client.getMainFrame(), bundle, "XML_Export_Options", true);
		this.sandbox = sandbox;
		this.scenario = scenario;

		// The cast requires the scenario's section to be an ExportXML.MainSection; any other type
		// throws ClassCastException here, outside the try.
		ExportXML.MainSection ms = (ExportXML.MainSection)scenario.getSection();
		sectionId = ms.getExportType();

		try {
			buildLayout(type);
			setModal(true);
			pack();

			// A fixed size set after pack replaces the packed size.
			setSize(600, 400);
			// moveColumn on this grid sets widths, not positions: the node column gets 100, the
			// Clear and enable columns 20, and the rest keep the default 30.
			grid.moveColumn(1, 100);
			grid.moveColumn(5, 20);
			grid.moveColumn(0, 20);
		}
		catch (Exception e) {
			// Failures in building or sizing are reported and not rethrown, so construction still
			// returns.
			ErrorProcessing.report(e);
		}
	}

	private void buildLayout(int type) throws Exception {
		getContentPane().setLayout(new BorderLayout());
		headerPanel.setLayout(new ExtGridBagLayout());
		buttonPanel.setLayout(new ExtGridBagLayout());
		gridPanel.setLayout(new BorderLayout());

		section = scenario.getSection();
		// Type 0 edits a clone so that Cancel leaves the scenario's section untouched; onOk
		// assigns the clone back.
		if (type == 0) {
			section = (XMLExportSection)section.clone();
		}
		// Only type 0 gets an editable grid; passing sectionId 0 shows the section without
		// narrowing.
		grid = new XMLExportGrid(section, type==0, 0);
		gridPanel.add(grid, BorderLayout.CENTER);

		JComponent inputComp;
		JComponent comp;
		scenarioLabel.setBundleText(bundle, "Scenario_");
		if (type==1) {
			scenarioCombo = new ExtJComboBox();
			scenarioCombo.setBundle(bundle, "cbScenario");
			scenarioLabel.setLabelFor(scenarioCombo);
			DefaultComboBoxModel model = (DefaultComboBoxModel)scenarioCombo.getModel();
			// The given scenario is added first, so the combo starts with it selected.
			model.addElement(scenario);

			// Add each scenario stored in the sandbox.
			sandbox.loadExportScenarios();
			for (ExportScenario scen : (Iterable<ExportScenario>)sandbox.getExportScenarios()) {
				// When a section mask is set, show only the fields it selects.
				if (sectionId != 0) {
					scen = new ExportScenario(scen.getName(),
						ExportXML.PSNextSection.create(scen.section,sectionId));
				}
				model.addElement(scen);
			}
			scenarioCombo.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					ExportScenario scen = (ExportScenario)scenarioCombo.getSelectedItem();
					// Choosing another entry only swaps the grid's root; the dialog's scenario
					// field changes only in onOk.
					grid.setRoot(scen.getSection());
				}
			});
			inputComp = scenarioCombo;
			comp = new JLabel();	// Needs a valid component.
		}
		else {
			nameField = new ExtJTextField();
			nameField.setColumns(25);
			nameField.setText(scenario.getName());
			inputComp = nameField;
			nameField.bindResource(bundle, "tfScenarioName");
			scenarioLabel.setLabelFor(inputComp);

			ExtJTextArea scenarioField = new ExtJTextArea();
			scenarioField.setLineWrap(true);
			scenarioField.setWrapStyleWord(true);
			scenarioField.setBorder(null);
			scenarioField.setBundleText(bundle, "explanationText");
			// Copies the button panel's background into a plain Color so the read-only explanation
			// text blends with the panel.
			Color c = buttonPanel.getBackground();
			scenarioField.setBackground(new Color(c.getRGB()));
			scenarioField.setForeground(Color.black);
			scenarioField.setEditable(false);
			comp = scenarioField;
		}

		helpButton.setBundleText(bundle, "Help");
		helpButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onHelp(e);
			}
		});
		okButton.setBundleText(bundle, "OK");
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onOk(e);
			}
		});
		cancelButton.setBundleText(bundle, "Cancel");
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCancel(e);
			}
		});

		gridPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		// The explanation text or placeholder label takes all spare width in column 0, pushing OK,
		// Cancel and Help to the right.
		buttonPanel.add(comp, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
			, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 25), 0, 0));
		buttonPanel.add(okButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
			, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(7, 5, 7, 0), 0, 0));
		buttonPanel.add(cancelButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
			, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(7, 5, 7, 5), 0, 0));
		buttonPanel.add(helpButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
			, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(7, 5, 7, 5), 0, 0));

		headerPanel.add(scenarioLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
			, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 5, 7, 5), 0, 0));
		headerPanel.add(inputComp, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
			, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 0, 7, 0), 0, 0));

		getContentPane().add(gridPanel, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		getContentPane().add(headerPanel, BorderLayout.NORTH);

		// Type 2 is read-only. nameField exists here because type 2 takes the non-combo branch; OK
		// is hidden, and Cancel, relabelled Close, becomes the Enter default.
		if (type == 2) {
			nameField.setEditable(false);
			okButton.setVisible(false);
			cancelButton.setBundleText(bundle, "Close");
			getRootPane().setDefaultButton(cancelButton);
		}
		else {
			getRootPane().setDefaultButton(okButton);
		}
	}

	public void onCancel(ActionEvent e) {
		dispose();
	}

	public void onHelp(ActionEvent e) {
		openHelp("dlgXMLExportOptions");
	}

	public void onOk(ActionEvent e) {
		if (scenarioCombo != null) {
			// In combo mode the selected entry replaces the scenario, and it may be a narrowed
			// copy built in buildLayout.
			scenario = (ExportScenario)scenarioCombo.getSelectedItem();
		}
		else if (nameField != null) {
			String name = nameField.getText();
			// A name is accepted if it matches the current name ignoring case, or if it is
			// non-empty and no stored scenario has it. For a scenario named Weekly, typing weekly
			// is accepted; typing Daily when Daily is stored shows the notice and keeps the dialog
			// open.
			if (name.compareToIgnoreCase(scenario.getName()) == 0
				|| (name.length() != 0 && sandbox.getExportScenarios().getByName(name) == null)) {
				scenario.setName(name);
				// Hands the edited section, which is the clone in type 0, to the scenario.
				scenario.section = section;
			}
			else {
				MessageDialog.showNotice(bundle, "UniqueNameError");
				return;
			}
		}
		confirmed = true;
		dispose();
	}

	public boolean getFieldData() {
		return confirmed;
	}
}
