package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.PopupMenuTextField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.TextAreaDialog;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A dialog for editing filter parameters
 */
public class FilterEditDialog extends ExtJDialog implements ActionListener, ChangeListener {
	public static ResourceBundle resources = ExtResourceBundle
			.getBundle("projectplanner.FilterEditDialog");

	// data
	private boolean accepted;

	// The sandbox we are in.
	public Sandbox sandbox;

	// Filter is inspect only.
	public boolean inspectOnly;

	// The field list provider we are serving.
	public FieldListProvider fieldListProvider;

	private FilterField filter;

	// gui
	private JPanel contentPanel = new JPanel();
	private ExtJLabel nameLabel = new ExtJLabel();
	private PopupMenuTextField nameField = new PopupMenuTextField();
	private ExtJButton commentButton = new ExtJButton(resources, "CommentBtn");
	private TabbedPanel tabbedPanel;
	private JPanel buttonPanel = new JPanel();
	private ExtGridBagLayout gridBagLayout = new ExtGridBagLayout();
	private ExtJCheckBox exposedCheckBox = null;
	private ExtJButton okButton = new ExtJButton();
	private ExtJButton cancelButton = new ExtJButton();
	private ExtJButton helpButton = new ExtJButton();
	private GridLayout buttonLayout = new GridLayout();

	// Used for Portfolio's Filters
	private NamedItemList portfolios = null;
	private List expressionFields = null;
	private Portfolio portfolio = null;
	private HelpIds helpIds;
	private boolean validate = true;
	private String originalName = null;
	private int fieldId = -1;
	private boolean showExposed = false;

	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	/**
	 * Creates a dialog for a filter without name validation.
	 * 
	 * @param sandbox
	 *            The sandbox where the filter is being modified.
	 * @param fieldListProvider
	 *            The provider of the fields the filter may use.
	 * @param filter
	 *            The filter field to edit.
	 */
	public FilterEditDialog(Sandbox sandbox, FieldListProvider fieldListProvider,
			FilterField filter) {
		// This form turns validation off after construction, so a blank or duplicate name is
		// accepted unless originalName is set.
		this(sandbox, fieldListProvider, filter, false, -1, false);
		setValidate(false);
	}

	/**
	 * Creates a dialog for editing or inspecting an existing filter.
	 * 
	 * @param sandbox
	 *            The sandbox where the filter is being modified.
	 * @param fieldListProvider
	 *            The provider of the fields the filter may use.
	 * @param filter
	 *            The filter field to edit.
	 * @param inspectOnly
	 *            The inspect only flag.
	 */
	public FilterEditDialog(Sandbox sandbox, FieldListProvider fieldListProvider,
			FilterField filter, boolean inspectOnly) {
		this(sandbox, fieldListProvider, filter, inspectOnly, -1, false);
	}

	/**
	 * Creates a dialog for editing or inspecting an existing filter.
	 * 
	 * @param sandbox
	 *            The sandbox where the filter is being modified.
	 * @param fieldListProvider
	 *            The provider of the fields the filter may use.
	 * @param filter
	 *            The filter field to edit.
	 * @param inspectOnly
	 *            The inspect only flag.
	 * @param showExposed
	 *            Whether the exposed fields check box may be shown.
	 */
	public FilterEditDialog(Sandbox sandbox, FieldListProvider fieldListProvider,
			FilterField filter, boolean inspectOnly, boolean showExposed) {
		this(sandbox, fieldListProvider, filter, inspectOnly, -1, showExposed);
	}

	/**
	 * Creates a dialog for editing or inspecting an existing filter.
	 * 
	 * @param sandbox
	 *            The sandbox where the filter is being modified.
	 * @param fieldListProvider
	 *            The provider of the fields the filter may use.
	 * @param filter
	 *            The filter field to edit.
	 * @param inspectOnly
	 *            The inspect only flag.
	 * @param fieldId
	 *            The field id, or -1 if none.
	 */
	public FilterEditDialog(Sandbox sandbox, FieldListProvider fieldListProvider,
			FilterField filter, boolean inspectOnly, int fieldId) {
		this(sandbox, fieldListProvider, filter, inspectOnly, fieldId, false);
	}

	/**
	 * Create a dialog for new or inspect Filter for Portfolio
	 * 
	 * @param sandbox
	 *            The sandbox where the filter is being modified.
	 * @param fieldListProvider
	 *            The portfolio in which to modify filters.
	 * @param filter
	 *            The filter field to edit.
	 * @param inspectOnly
	 *            The inspect only flag.
	 * @param portfolios
	 *            The portfolios whose names must stay unique.
	 * @param portfolio
	 *            The portfolio to fill in.
	 * @param newFilter
	 *            The New filter flag.
	 */
	public FilterEditDialog(Sandbox sandbox, FieldListProvider fieldListProvider,
			FilterField filter, boolean inspectOnly, NamedItemList portfolios,
			Portfolio portfolio, boolean newFilter) {
		this(sandbox, fieldListProvider, filter, inspectOnly, -1, false);
		this.portfolios = portfolios;
		this.portfolio = portfolio;

		if (inspectOnly)
			setTitleFromBundle(FilterEditDialog.resources, "InspectFilterDlgPort");
		else if (newFilter)
			setTitleFromBundle(FilterEditDialog.resources, "NewFilterDlgPort");
		else
			setTitleFromBundle(FilterEditDialog.resources, "EditFilterDlgPort");

		nameLabel.setBundleText(resources, "FilterNameLabelPort");
		// This overrides the filter name set by the main constructor with the portfolio's name.
		// portfolio must therefore not be null here.
		nameField.setText(this.portfolio.getName());
	}

	/**
	 * Creates the dialog for editing filter parameters
	 * 
	 * @param sandbox
	 *            The sandbox where the filter is being modified.
	 * @param fieldListProvider
	 *            The provider of the fields the filter may use.
	 * @param filter
	 *            The filter field to edit.
	 * @param inspectOnly
	 *            The inspect only flag.
	 * @param fieldId
	 *            The field id, or -1 if none.
	 * @param showExposed
	 *            Whether the exposed fields check box may be shown.
	 */
	public FilterEditDialog(Sandbox sandbox, FieldListProvider fieldListProvider,
			FilterField filter, boolean inspectOnly, int fieldId, boolean showExposed) {
		super(Client.getMainFrame(), resources, "EditFilterDlg", true);

		// data
		this.sandbox = sandbox;
		this.fieldListProvider = fieldListProvider;
		this.filter = filter;
		this.inspectOnly = inspectOnly;
		this.fieldId = fieldId;
		this.showExposed = showExposed;
		accepted = false;

		// gui
		tabbedPanel = new TabbedPanel(sandbox, fieldListProvider, filter);

		// The check box can be created only during layout, so the listener and inspect-only code
		// below test it for null.
		buildLayout();
		nameField.setText(filter.getName());

		// listeners
		tabbedPanel.addChangeListener(this);
		commentButton.addActionListener(this);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		helpButton.addActionListener(this);
		if (exposedCheckBox != null)
			exposedCheckBox.addActionListener(this);

		// Inspect mode hides OK, so the only way out is Cancel, relabelled Close, which becomes
		// the default button in place of OK.
		if (inspectOnly) {
			setTitleFromBundle(resources, "InspectFilterDlg");
			okButton.setVisible(false);
			cancelButton.setBundleText(resources, "CloseBtn");
			nameField.setEnabled(false);
			tabbedPanel.setEnabled(false);
			if (exposedCheckBox != null)
				exposedCheckBox.setEnabled(false);
			getRootPane().setDefaultButton(cancelButton);
		}

		// Help ids are applied after the tab pane exists, because setHelpIds reads the selected
		// tab.
		setHelpIds(new HelpIds());
	}

	private void buildLayout() {
		setName("dlgFilterEdit");
		nameField.setName("tfName");
		tabbedPanel.setName("tbpFilterEdit");

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		contentPanel.setLayout(gridBagLayout);
		buttonPanel.setLayout(buttonLayout);

		okButton.setBundleText(resources, "OKBtn");
		cancelButton.setBundleText(resources, "CancelBtn");
		helpButton.setBundleText(resources, "HelpBtn");

		buttonLayout.setColumns(2);
		buttonLayout.setHgap(12);

		nameLabel.setBundleText(resources, "FilterNameLabel");
		nameLabel.setLabelFor(nameField);
		contentPanel
				.add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
		contentPanel
				.add(nameField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
		contentPanel
				.add(commentButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		contentPanel
				.add(tabbedPanel, new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
		// The check box is offered only when the caller asked for it and the provider id is not 5.
		// The provider must also have an owner or an id below -1. With any other provider,
		// exposedCheckBox stays null and every use below guards for that.
		if (showExposed && fieldListProvider.getFieldDataProviderId() != 5
				&& (fieldListProvider.getOwner() != null || fieldListProvider.getFieldDataProviderId() < -1)) {
			exposedCheckBox = new ExtJCheckBox(resources, "Exposed_Fields_Filter");
			exposedCheckBox.setName("chkExposedFieldsFilter");
			if (filter != null) {
				// The box starts checked only if the filter already carries the flag and its
				// fields still validate for this provider. applyExposedFields then locks the
				// freehand tab to match the initial state.
				boolean selected = (filter.getFlags() & 0x40000) != 0
						&& filter.validateFields(fieldListProvider.getFieldDataProviderId(), false);
				exposedCheckBox.setSelected(selected);
				applyExposedFields(selected);
				// rowPanel.advanced mirrors the check box. It is set both here and whenever the
				// box is toggled.
				tabbedPanel.rowPanel.advanced = exposedCheckBox.isSelected();
			}
			contentPanel
					.add(exposedCheckBox, new GridBagConstraints(0, 3, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		}
		contentPanel
				.add(buttonPanel, new GridBagConstraints(0, 4, 3, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(6, 6, 6, 6), 0, 0));
		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);
		buttonPanel.add(helpButton, null);

		getRootPane().setDefaultButton(okButton);

		pack();
	}

	public void setEditable(boolean editable) {
		tabbedPanel.rowPanel.setAllowEmpty(editable);
		tabbedPanel.expressionPanel.setEditMode(editable);
	}

	/**
	 * Help ids depend on the selected tab, so they are reapplied whenever the tab changes.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		// Set the help id using the current panel
		if (e.getSource() == tabbedPanel)
			setHelpIds(helpIds);
	}

	// Can be from Comment button or from Ok.
	@Override
	public void actionPerformed(ActionEvent e) {
		// Comment button pressed.
		if (e.getSource() == commentButton) {
			TextAreaDialog dialog = new TextAreaDialog(this, "", filter.getTooltip());
			dialog.setTitleFromBundle(resources, "CommentDlgTitle",
					new Object[] { filter.getName() });
			dialog.setHelpPage("dlgCommentForUserDefinedField");
			if (inspectOnly)
				dialog.configureCloseOnly();
			dialog.show();
			// The tooltip is updated only when the comment dialog returns result 1. Otherwise the
			// comment stays unchanged.
			if (dialog.getResult() == 1) {
				filter.setTooltip(dialog.getText());
			}
		} else if (e.getSource() == okButton) {
			// ok button pressed.
			boolean ok = true;

			// check the name
			String name = nameField.getText().trim();
			// With validation off and no original name, any name is accepted, including a blank
			// one, and the uniqueness checks are skipped. originalName is never assigned in this
			// class, so while it stays null, setValidate alone decides whether the name is checked
			// at all.
			if (!validate && originalName == null) {
				ok = true;
			} else if (name.length() == 0 && originalName == null) {
				ok = false;
				if (portfolios != null)
					MessageDialog.showNotice(resources, "BlankPortfolioNameMsg");
				else
					MessageDialog.showNotice(resources, "BlankFilterNameMsg");
			} else {
				// sameName only lets a filter keep its original name without clashing with the
				// expression field list. The provider-wide check below still runs, but it excludes
				// this filter itself.
				boolean sameName = false;
				if (originalName != null) {
					if (Util.namesEqual(originalName, nameField.getText()))
						sameName = true;
				}

				// Portfolio names are checked against the portfolio list, excluding the portfolio
				// being edited. Filter names are checked against the provider's fields, excluding
				// this filter.
				if (portfolios != null) {
					// check if filter name is unique in this portfolio
					ok = (portfolios.findByName(nameField.getText(), portfolio) == null);
				} else {
					// check if filter name is unique in this project or task
					ok = (FieldSandboxUtilities.findProviderFieldByNameExcept(fieldListProvider,
							nameField.getText(), filter) == null);
					// also check if filter name is unique among expression
					// fields
					if (expressionFields != null && ok && !sameName) {
						// The loop does not stop at the first match. It only clears ok, so one
						// match in the expression fields is enough to refuse the name.
						for (Iterator it = expressionFields.iterator(); it.hasNext();) {
							ExpressionField filt = (ExpressionField) it.next();
							if (Util.namesEqual(filt.toString(), nameField.getText()))
								ok = false;
						}
					}
				}
				if (!ok) {
					Object[] args = new Object[1];
					args[0] = nameField.getText();
					if (portfolios != null)
						MessageDialog.showNotice(resources, "UniquePortfolioNameMsg", args,
								"dlgAlreadyPortfolioNamed");
					else
						MessageDialog.showNotice(resources, "UniqueNameMsg", args,
								"dlgAlreadyFieldNamed");
				}
			}

			// check the tabs
			if (ok && tabbedPanel.applyCurrentTab()) {
				// check the referenced filter flag
				if (fieldId != -1) {
					// These reference updates run only when a field id was given. They must come
					// before the flag test below, which reads flags they may change.
					if (filter.getProviderId() == 22) {
						sandbox.getFilterFields().onFieldValidated(filter);
					}
					if (filter.getProviderId() == 17) {
						sandbox.getExpressionFields().onFieldValidated(filter);
					}
					// If the flag is still clear after the references are updated, the dialog
					// shows a notice and stays open. accepted stays false and the name is not
					// applied.
					if (!filter.hasFlags(1048576)) {
						MessageDialog.showNotice(resources, "This_filter_references_project");
						return;
					}
				}

				// We are OK to go.
				accepted = true;
				// The dialog is disposed before the name and exposed flag are written back.
				// Callers see accepted as true either way, because it is set first.
				dispose();
				if (portfolio != null)
					portfolio.renameFilter(nameField.getText());
				else
					filter.setDefaultText(nameField.getText());
				// The exposed flag is written only when the check box was created. Otherwise the
				// filter's existing flag is left as it was.
				if (exposedCheckBox != null) {
					if (exposedCheckBox.isSelected())
						filter.addParseFlags(262144);
					else
						filter.clearFlags(262144);
				}
			}
		} else if (e.getSource() == cancelButton) {
			dispose();
		} else if (e.getSource() == helpButton) {
			showHelp();
		} else if (e.getSource() == exposedCheckBox) {
			applyExposedFields(exposedCheckBox.isSelected());
			tabbedPanel.rowPanel.advanced = exposedCheckBox.isSelected();
		}
	}

	public void applyExposedFields(boolean exposedFlag) {
		if (exposedFlag) {
			String str;
			// On the freehand tab, a non-empty formula must parse into rows before the exposed
			// mode can be turned on. An empty formula becomes an empty row list. On success the
			// dialog switches to the row tab.
			if (!tabbedPanel.isRowTabSelected()) {
				str = tabbedPanel.expressionPanel.getFormulaText().trim();
				LinkedNodeList nodes = str.length() == 0 ? new LinkedNodeList()
						: FilterField.parse3(sandbox, fieldListProvider, str);
				if (nodes == null) {
					MessageDialog.showNotice(resources, "Exposed_Fields_Filters_must");
					exposedCheckBox.setSelected(false);
					return;
				}
				tabbedPanel.setSelectedComponent(tabbedPanel.rowPanel);
			} else {
				str = tabbedPanel.rowPanel.buildExpression();
			}
			// An empty or null expression skips validation, so exposed mode can be enabled on a
			// filter with no conditions.
			if (str != null && str.length() > 0) {
				if (filter.isValidExpression(sandbox, fieldListProvider, str)) {
					if (!filter.validateFields(fieldListProvider.getFieldDataProviderId(), false)) {
						// show error message
						MessageDialog.showNotice(resources, "The_current_filter_cannot");
						exposedCheckBox.setSelected(false);
						return;
					}
				} else {
					MessageDialog.showNotice(resources, "The_current_filter_has_errors");
					exposedCheckBox.setSelected(false);
					return;
				}
			}
			// In exposed mode the freehand controls are disabled, so further editing happens
			// through rows.
			tabbedPanel.expressionPanel.disableControls();
		} else {
			tabbedPanel.expressionPanel.enableControls();
		}
	}

	public boolean getFieldData() {
		return accepted;
	}

	public void setHelpIds(HelpIds helpIds) {
		this.helpIds = helpIds;
		if (helpIds != null) {
			// The row and freehand tabs use different name-field and page help ids, picked from
			// the tab selected now.
			if (tabbedPanel.isRowTabSelected()) {
				nameField.setResourceKey(helpIds.nameHelpId);
				setHelpPage(helpIds.dialogHelpId);
			} else {
				nameField.setResourceKey(helpIds.freehandNameHelpId);
				setHelpPage(helpIds.freehandDialogHelpId);
			}
			tabbedPanel.setHelpIds(this.helpIds.rowHelpIds, this.helpIds.expressionHelpIds);
		}
	}

	/**************************************************************************
	 * TabbedPanel is a tabbed pane that is used to switch back and forth
	 * between the row entry tab and the freehand entry tab
	 **************************************************************************/

	public static class TabbedPanel extends ExtJTabbedPane {
		// The sandbox
		public Sandbox sandbox;

		// The field list provider we are serving.
		public FieldListProvider fieldListProvider;

		// gui
		public FilterRowPanel rowPanel;
		public ExpressionEditPanel expressionPanel;

		/**************************************************************************
		 * Sets the field data provider and creates the gui components
		 **************************************************************************/

		public TabbedPanel(Sandbox sandbox, FieldListProvider fieldListProvider,
				FilterField filter) {
			this.sandbox = sandbox;
			this.fieldListProvider = fieldListProvider;
			LinkedNodeList nodes = FilterField.parseRows(sandbox, fieldListProvider, filter);
			rowPanel = new FilterRowPanel(sandbox, fieldListProvider, filter, nodes);
			expressionPanel = new ExpressionEditPanel(sandbox, fieldListProvider, filter, null);
			addTabFromBundle(rowPanel, resources, "RowEntryTab");
			addTabFromBundle(expressionPanel, resources, "FreehandTab");
			// Installing this model makes every later tab switch go through the expression
			// conversion below.
			setModel(new TabbedPanelModel());
			// Start on the row tab when the filter can be shown as rows
			if ((nodes != null) && ((nodes.size() > 0) || (filter.getExpressionText((FieldSandbox) sandbox).length() == 0)
							|| !filter.hasFlags(131072))) {
				setSelectedComponent(rowPanel);
			} else {
				setSelectedComponent(expressionPanel);
			}
		}

		/**************************************************************************
		 * Sets the help ids of both tabs
		 **************************************************************************/
		public void setHelpIds(FilterRowPanel.HelpIds rowHelpIds,
				ExpressionEditPanel.HelpIds expressionHelpIds) {
			rowPanel.setHelpIds(rowHelpIds);
			expressionPanel.applyHelpIds(expressionHelpIds);
		}

		@Override
		public void setEnabled(boolean enabled) {
			if (enabled) {
				expressionPanel.enableControls();
				rowPanel.enableEditing();
			} else {
				expressionPanel.disableControls();
				rowPanel.disableEditing();
			}
		}

		/**
		 * Only the visible tab is applied. The other tab's content was already converted when the
		 * user last switched.
		 */
		public boolean applyCurrentTab() {
			if (getSelectedComponent() == rowPanel)
				return rowPanel.apply();
			else
				return expressionPanel.validateFormula();
		}

		public boolean isRowTabSelected() {
			return getSelectedComponent() == rowPanel;
		}

		/**************************************************************************
		 * TabbedPanelModel is an implementation of DefaultSingleSelectionModel
		 * that carries the filter over from the current tab to the new one
		 * when the user switches tabs
		 **************************************************************************/

		private class TabbedPanelModel extends DefaultSingleSelectionModel {

			/**************************************************************************
			 * Converts expressions when switching between row tab and freehand
			 * tab
			 **************************************************************************/

			@Override
			public void setSelectedIndex(int index) {
				// A switch that cannot convert the current content returns without calling super.
				// This vetoes the change and keeps the user on the current tab.
				if (index != getSelectedIndex()) {
					String str;
					if (getSelectedComponent() == expressionPanel) {
						str = expressionPanel.getFormulaText().trim();
						LinkedNodeList nodes = str.length() == 0 ? new LinkedNodeList()
								: FilterField.parse3(sandbox, fieldListProvider, str);
						if (nodes == null) {
							MessageDialog.showNotice(resources, "NotRowRepresentableMsg");
							return;
						}
						rowPanel.setRows(nodes);
					} else if (getSelectedComponent() == rowPanel) {
						// This will fill the content of the formula
						str = rowPanel.buildExpression();
						// A null expression from the rows vetoes the switch to the freehand tab.
						if (str == null)
							return;
						expressionPanel.setFormulaText(str);
					}
					super.setSelectedIndex(index);
				}
			}

		}

	}

	// Structure use for passing help ids
	public static class HelpIds {
		public FilterRowPanel.HelpIds rowHelpIds;
		public String nameHelpId;
		public String dialogHelpId;
		public ExpressionEditPanel.HelpIds expressionHelpIds;
		public String freehandNameHelpId;
		public String freehandDialogHelpId;

		public HelpIds() {
			this(
					new FilterRowPanel.HelpIds(),
					"fldFields.tabFilters.dlgEditFilter.tabRowEntry.FilterName",
					"dlgEditFilter",
					new ExpressionEditPanel.HelpIds(
							"fldFields.tabFilters.dlgEditFilter.tabFreehand.Expression",
							"fldFields.tabFilters.dlgEditFilter.tabFreehand.Category",
							"fldFields.tabFilters.dlgEditFilter.tabFreehand.Fields"),
					"fldFields.tabFilters.dlgEditFilter.tabFreehand.FilterName", "dlgEditFilter");
		}

		public HelpIds(FilterRowPanel.HelpIds rowHelpIds, String nameHelpId, String dialogHelpId,
				ExpressionEditPanel.HelpIds expressionHelpIds, String freehandNameHelpId,
				String freehandDialogHelpId) {
			this.rowHelpIds = rowHelpIds;
			this.nameHelpId = nameHelpId;
			this.dialogHelpId = dialogHelpId;
			this.expressionHelpIds = expressionHelpIds;
			this.freehandNameHelpId = freehandNameHelpId;
			this.freehandDialogHelpId = freehandDialogHelpId;
		}
	}

}
