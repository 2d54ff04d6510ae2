/*
 * Modal Swing dialog that edits, in place, the list of sub-object triples held by a
 * ReportUIObject. The left side is a one-column grid over that list, whose last row is a fixed
 * default. Selecting a row calls setTriple, which loads that triple into the figure, text, form,
 * reflection and command tabs. Each tab writes its edits straight back into currentTriple and
 * calls refreshPreview, which rebuilds a scaled sample panel. OK and Cancel set confirmed and
 * close through getFieldData; addNotify selects the first triple, so the layout must already be
 * built by the constructor.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.ExpressionGridCellEditor;
import com.selsaza.psnext.framework.MutableExpressionProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StyledDocumentEditPanel;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.setup.TemplateSetup;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.RowObjectGrid;
import com.selsaza.psnext.spreadsheet.RowObjectListGrid;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.EnumCombo;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJSpinner;
import com.selsaza.psnext.util.ExtJSplitPane;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ImageReflector;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.CommandListPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The caller reads confirmed and the mutated reportObject once this modal dialog returns.
 */
public class ReportUIObjectEditDlg extends ExtJDialog {
	/**
	 * Shared by every inner class and by FilterColumn's short constructor for labels, tooltips and
	 * placeholder texts.
	 */
	public static ResourceBundle bundle = ExtResourceBundle.loadBundle("reports.ReportUIObjectEditDlg");

	/**
	 * Edited directly: its subObjects list is the row list of the filter grid, so insert, delete
	 * and move act on it at once.
	 */
	public ReportUIObject reportObject;
	/**
	 * Set to true only by the OK button and to false by Cancel; both paths then close through
	 * getFieldData.
	 */
	public boolean confirmed = false;

	private JPanel buttonPanel = new JPanel();
	private ExtJButton cancelButton = new ExtJButton(bundle, "Cancel");
	private ExtJButton okButton = new ExtJButton(bundle, "OK");
	private ExtJButton helpButton = new ExtJButton(bundle, "Help");

	private JPanel previewPanel;
	private JPanel filterPanel;
	private ExtJTabbedPane tabbedPane;
	private FigureEditPanel figurePanel;
	private CommandListPanel commandPanel;
	private AugmentedStyledDocumentEditPanel textPanel;
	private FormEditPanel formPanel;
	private ImageReflector.ReflectorUpdatePanel reflectionPanel;
	private ExtendPanel extendPanel;

	private ExtJSplitPane splitPane;

	/**
	 * Target of every tab's edits. It is null until addNotify calls setTriple, and the listeners
	 * use it without a null check, so they rely on that call having run first.
	 */
	public ReportUIObject.SubObjectTriple currentTriple;
	/**
	 * When true, the dialog uses the popup title and help topic and labels the first tab
	 * Background. It also builds no command panel, extend panel or object-type combo.
	 */
	public boolean background;
	public Sandbox sandbox;
	/**
	 * Static, so the split position chosen in one dialog is reused by the next dialog opened in
	 * the same run; getFieldData writes it on close.
	 */
	public static int dividerLocation = 150;
	/**
	 * Filled with the four sub-object type names by FigureEditPanel's constructor, but placed on
	 * screen only when background is false.
	 */
	public ExtJComboBox objectTypeCombo = new ExtJComboBox();

	/**
	 * Constructor
	 *
	 * @param reportObject -
	 *            the reportObject this dialog will edit
	 */
	public ReportUIObjectEditDlg(Sandbox sandbox, ReportUIObject reportObject, MasterReport report, boolean background, boolean vetoEdit) {
		// Passing true makes the dialog modal. It is owned by the main frame, and its title key
		// depends on background.
		super(Util.getMainFrame(), bundle, background ? "Edit_Popup" : "Edit_Report_Object", true);

		this.background = background;
		this.sandbox = sandbox;
		this.reportObject = reportObject;
		// Must be set before buildLayout, because FormEditPanel's constructor reads parentReport
		// to keep this report out of its own form list.
		this.reportObject.parentReport = report;
		// vetoEdit becomes the readOnly flag, which hides OK and turns Cancel into Close.
		buildLayout(vetoEdit);
		pack();
	}

	/**
	 * Runs when the dialog gets its native peer, which is before it is shown, so the first triple
	 * is loaded exactly as the user first sees it.
	 */
	@Override
	public void addNotify() {
		super.addNotify();
		// Assumes subObjects holds at least one SubObjectTriple; firstItem's result is cast
		// without a check.
		setTriple((ReportUIObject.SubObjectTriple) reportObject.subObjects.firstItem());

		// refreshPreview does nothing while previewPanel has zero width. Queuing a second call
		// lets layout give the panel a size before the preview is built.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				refreshPreview();
			}
		});
	}

	/**
	 * Hands the same triple to every tab so they all edit one object. The command panel exists
	 * only in non-background mode, hence the null check.
	 */
	public void setTriple(ReportUIObject.SubObjectTriple t) {
		currentTriple = t;
		figurePanel.setSubObject(t.subObject);
		if (commandPanel != null)
			commandPanel.setProvider(t);
		textPanel.setTriple(t);
		formPanel.setTriple(t);
		// The listener reads currentTriple when it fires, not the t captured here, so reflector
		// changes land on whichever triple is current at that moment.
		reflectionPanel.load(t.reflector, new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				currentTriple.reflector = reflectionPanel.getReflector();
				refreshPreview();
			}
		});
		// The refresh runs even if no tab fired a change, so switching rows always redraws the
		// preview.
		refreshPreview();
	}

	/**
	 * Stores the divider location and closes the dialog.
	 */
	public void getFieldData() {
		// Called by both OK and Cancel after they set confirmed, so the split position is
		// remembered however the dialog is closed.
		dividerLocation = splitPane.getDividerLocation();
		dispose();
	}

	/**
	 * Style editor for the sample text
	 */
	class AugmentedStyledDocumentEditPanel extends StyledDocumentEditPanel {
		/**
		 * Null until initComponents runs, which is why setTriple checks it before selecting the
		 * alignment.
		 */
		public EnumCombo styleCombo;

		public AugmentedStyledDocumentEditPanel(int defaultAlignment) {
			super(null, defaultAlignment);
		}

		/**
		 * Loads the triple's document into the editor, then selects the combo entry whose value
		 * equals the triple's alignment constant.
		 */
		public void setTriple(ReportUIObject.SubObjectTriple t) {
			setDocument(t.getDocument());
			if (styleCombo != null)
				styleCombo.selectByValue(t.alignment);
		}

		/**
		 * Called by the tab-change listener in buildLayout, so the caret is ready when the Text
		 * tab is opened.
		 */
		public void focusText() {
			textPane.grabFocus();
		}

		/**
		 * Extends the base editor with a bottom row holding the raw-HTML checkbox, a label, the
		 * position combo and an Apply button.
		 */
		@Override
		public void initComponents() throws Exception {
			super.initComponents();

			// text position combo
			EnumCombo.EnumItem[] objectPosition = { new EnumCombo.EnumItem(bundle.getString("_Northwest"), GridBagConstraints.NORTHWEST),
					new EnumCombo.EnumItem(bundle.getString("_North"), GridBagConstraints.NORTH),
					new EnumCombo.EnumItem(bundle.getString("_Northeast"), GridBagConstraints.NORTHEAST), new EnumCombo.EnumItem(bundle.getString("_West"), GridBagConstraints.WEST),
					new EnumCombo.EnumItem(bundle.getString("_Center"), GridBagConstraints.CENTER), new EnumCombo.EnumItem(bundle.getString("_East"), GridBagConstraints.EAST),
					new EnumCombo.EnumItem(bundle.getString("_Southwest"), GridBagConstraints.SOUTHWEST), new EnumCombo.EnumItem(bundle.getString("_South"), GridBagConstraints.SOUTH),
					new EnumCombo.EnumItem(bundle.getString("_Southeast"), GridBagConstraints.SOUTHEAST) };
			// Detaches rawHtmlCheckBox from the base layout so it can be placed in the new bottom
			// row below.
			remove(rawHtmlCheckBox);

			// Nine positions start at NORTHWEST, and the maximum row count of nine shows them all
			// without scrolling.
			styleCombo = new EnumCombo(objectPosition, GridBagConstraints.NORTHWEST, null);
			styleCombo.setMaximumRowCount(9);
			styleCombo.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Stores the chosen GridBagConstraints anchor constant as the triple's
					// alignment, for example NORTHEAST when the third entry is picked.
					currentTriple.alignment = styleCombo.getSelectedValue();
					refreshPreview();
				}
			});

			JPanel panel = new JPanel(new ExtGridBagLayout());
			// Apply only rebuilds the preview and writes nothing itself, so it shows whatever
			// state the triple already holds.
			ExtJButton refreshButton = new ExtJButton(bundle, "Apply");
			refreshButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					refreshPreview();
				}
			});

			ExtJLabel label = new ExtJLabel(bundle, "Text_obj_pos");
			styleCombo.setName("cbTextPosition");
			label.setLabelFor(styleCombo);
			panel.add(rawHtmlCheckBox, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 6, 5, 6), 0, 0));
			// This empty label takes the only horizontal weight (1), pushing the label, combo and
			// Apply button to the right edge.
			panel.add(new JLabel(""), new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 6, 5, 6), 0, 0));
			panel.add(label, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 6, 5, 6), 0, 0));
			panel.add(styleCombo, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 6, 5, 6), 0, 0));
			panel.add(refreshButton, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 6, 5, 6), 0, 0));
			add(panel, BorderLayout.SOUTH);
		}
	}

	/**
	 * Figure specific properties
	 */
	class FigureEditPanel extends JPanel {
		/**
		 * Holds one edit panel per sub-object type. Each card is named by its sub-object's
		 * toString, the same string used as the combo item, and that shared name is how combo,
		 * cards and removeCard find each other.
		 */
		public JPanel cardPanel = new JPanel(new CardLayout());
		/**
		 * The sub-object whose card was last installed by setSubObject or picked through the
		 * combo.
		 */
		public ReportUIObject.SubObject current;

		public FigureEditPanel() {
			super(new BorderLayout());
			add(cardPanel, BorderLayout.CENTER);

			// populate the card panel and combo box
			DefaultComboBoxModel model = new DefaultComboBoxModel();
			// Four prototypes (background, picture, shape, button) each add a combo entry and a
			// card, so the combo and the card panel start with matching names.
			ReportUIObject.SubObject bg = new ReportBackgroundObject();
			model.addElement(bg.toString());
			cardPanel.add(bg.createEditPanel(sandbox, reportObject.currentSlot), bg.toString());
			ReportUIObject.SubObject pic = new ReportPictureObject();
			model.addElement(pic.toString());
			cardPanel.add(pic.createEditPanel(sandbox, reportObject.currentSlot), pic.toString());
			ReportUIObject.SubObject shp = new ReportShapeObject();
			model.addElement(shp.toString());
			cardPanel.add(shp.createEditPanel(sandbox, reportObject.currentSlot), shp.toString());
			ReportUIObject.SubObject btn = new ReportButtonObject();
			model.addElement(btn.toString());
			cardPanel.add(btn.createEditPanel(sandbox, reportObject.currentSlot), btn.toString());
			objectTypeCombo.setModel(model);
			// Shows the card named by the selected item, then takes the sub-object of the one
			// visible card into currentTriple. CardLayout hides every other card, so the first
			// visible component is the chosen one. Selecting an index in setSubObject fires this
			// listener as well.
			objectTypeCombo.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					((CardLayout) cardPanel.getLayout()).show(cardPanel, (String) objectTypeCombo.getSelectedItem());

					for (int i = 0, n = cardPanel.getComponentCount(); i < n; i += 1) {
						Component c = cardPanel.getComponent(i);
						if (c.isVisible()) {
							// The cast holds only while every card is a ReportSubObjectEditPanel,
							// which is how cards are created in this class.
							ReportUIObject.ReportSubObjectEditPanel sub = (ReportUIObject.ReportSubObjectEditPanel) c;
							currentTriple.subObject = sub.getSubObject();
							current = currentTriple.subObject;
							break;
						}
					}
					refreshPreview();
				}
			});
		}

		/**
		 * Example: current is a picture and object is a shape. A copy of the picture gets a fresh
		 * card that replaces the old picture card, so its entered data survives a later switch
		 * back. The shape card is then replaced by one editing object itself, and the shape entry
		 * is selected in the combo.
		 */
		public void setSubObject(ReportUIObject.SubObject object) {
			// to prevent loss of entered data, we make a copy of the current
			// subobject
			// and store it in the card panel -- where it can store it's own
			// user-entered data
			// and be re-selected easily
			if (current != null && !current.toString().equals(object.toString())) {
				ReportUIObject.SubObject copy = current.copy();
				removeCard(copy.toString());
				cardPanel.add(copy.createEditPanel(sandbox, reportObject.currentSlot), copy.toString());
			}

			// use the passed in subobject as the new current subobject and
			// select it
			current = object;
			// Removing first leaves at most one card per name, so CardLayout.show always finds the
			// card that edits current.
			removeCard(current.toString());
			cardPanel.add(current.createEditPanel(sandbox, reportObject.currentSlot), current.toString());
			ComboBoxModel model = objectTypeCombo.getModel();

			// find the proper item
			for (int i = 0, n = model.getSize(); i < n; i += 1) {
				Object o = model.getElementAt(i);
				if (o.toString().equals(object.toString()))
					objectTypeCombo.setSelectedIndex(i);
			}
		}

		/**
		 * Walks from the end so that removing a component does not shift the indices still to be
		 * visited.
		 */
		private void removeCard(String name) {
			for (int i = cardPanel.getComponentCount() - 1; i >= 0; i -= 1) {
				ReportUIObject.ReportSubObjectEditPanel sub = (ReportUIObject.ReportSubObjectEditPanel) cardPanel.getComponent(i);
				if (sub.getSubObject().toString().equals(name))
					cardPanel.remove(i);
			}
		}
	}

	/**
	 * Form properties panel
	 */
	public class FormEditPanel extends JPanel implements ChangeListener, ActionListener {
		public ExtJCheckBox showFormCheck;
		public ExtJComboBox formCombo;
		public ExtJRadioButton ignoreRadio;
		public ExtJRadioButton skipRadio;
		public ExtJRadioButton showObjectRadio;
		public ExtJRadioButton hideFormRadio;

		public ExtJSpinner topSpinner;
		public ExtJSpinner leftSpinner;
		public ExtJSpinner bottomSpinner;
		public ExtJSpinner rightSpinner;
		/**
		 * The triple whose form settings this panel edits; it is replaced on each setTriple call.
		 */
		public ReportUIObject.SubObjectTriple triple;
		/**
		 * The enable state last applied to the form controls. updateEnabled acts only when the
		 * requested state differs from it.
		 */
		public boolean enabled = true;

		@Override
		public void stateChanged(ChangeEvent e) {
			if (ready) {
				boolean enable = showFormCheck.isSelected();
				if (enable) {
					if (triple.form == null)
						triple.form = new FormObject();
					if (triple.form.margins == null)
						triple.form.margins = new Insets(0, 0, 0, 0);

					// filter mode: 0 ignore, 1 skip, 2 show object and hide form, 3 hide form and show text
					if (ignoreRadio.isSelected())
						triple.form.validationMode = 0;
					else if (skipRadio.isSelected())
						triple.form.validationMode = 1;
					else if (showObjectRadio.isSelected())
						triple.form.validationMode = 2;
					else
						triple.form.validationMode = 3;

					// Spinner values are limited by their models to 0..100, so margins written
					// here stay in that range.
					triple.form.margins.top = ((Number) topSpinner.getValue()).intValue();
					triple.form.margins.left = ((Number) leftSpinner.getValue()).intValue();
					triple.form.margins.bottom = ((Number) bottomSpinner.getValue()).intValue();
					triple.form.margins.right = ((Number) rightSpinner.getValue()).intValue();
				} else {
					if (triple != null && triple.form != null)
						triple.form.reset();
				}
				updateEnabled(enable);
				refreshPreview();
			}
		}

		/**
		 * Kept false while the constructor and setTriple set controls programmatically, so the
		 * change events those calls fire do not write half-loaded values back into the triple.
		 */
		public boolean ready = false;

		/**
		 * When enabling, it binds the form to the report selected in the combo and clears the
		 * cached report, so refreshPreview resolves it again from the new id and name.
		 */
		public void updateEnabled(boolean enable) {
			if (this.enabled != enable) {
				formCombo.setEnabled(enable);
				ignoreRadio.setEnabled(enable);
				skipRadio.setEnabled(enable);
				showObjectRadio.setEnabled(enable);
				hideFormRadio.setEnabled(enable);
				topSpinner.setEnabled(enable);
				leftSpinner.setEnabled(enable);
				bottomSpinner.setEnabled(enable);
				rightSpinner.setEnabled(enable);
				this.enabled = enable;
				if (enabled) {
					MasterReport report = (MasterReport) formCombo.getSelectedItem();
					triple.form.reportId = report.getId();
					triple.form.reportName = report.getTitleText();
					// Clearing report makes refreshPreview call resolveReport before building the
					// sub-report.
					triple.form.report = null;
				}
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (ready) {
				MasterReport report = (MasterReport) formCombo.getSelectedItem();
				triple.form.reportId = report.getId();
				triple.form.reportName = report.getTitleText();
				triple.form.report = null;
				refreshPreview();
			}
		}

		/**
		 * Loads the triple's form into the controls with ready cleared. The finally block restores
		 * ready even if loading throws, so the panel keeps responding.
		 */
		public void setTriple(ReportUIObject.SubObjectTriple t) {
			triple = t;

			ready = false;
			try {
				if (triple.form == null)
					triple.form = new FormObject();
				if (triple.form.margins == null)
					triple.form.margins = new Insets(0, 0, 0, 0);

				// The checkbox is ticked only when the form names a report and that report
				// resolves in the current slot. Otherwise ok falls back to false.
				boolean ok = triple.form.reportName != null;
				if (ok) {
					MasterReport report = triple.form.resolveReport(sandbox, reportObject.currentSlot);
					if (report != null)
						formCombo.setSelectedItem(report);
					else
						ok = false;
				}

				showFormCheck.setSelected(ok);
				// Mode 1 selects skip, 2 show-object and 3 hide-form; 0 and any other value select
				// ignore.
				switch (triple.form.validationMode) {
				case 1:
					skipRadio.setSelected(true);
					break;
				case 2:
					showObjectRadio.setSelected(true);
					break;
				case 3:
					hideFormRadio.setSelected(true);
					break;

				default:
					ignoreRadio.setSelected(true);
					break;
				}

				topSpinner.setValue(triple.form.margins.top);
				leftSpinner.setValue(triple.form.margins.left);
				bottomSpinner.setValue(triple.form.margins.bottom);
				rightSpinner.setValue(triple.form.margins.right);
				// Runs last so that, when enabling, the form is rebound to the combo selection
				// made above.
				updateEnabled(ok);
			} finally {
				ready = true;
			}
		}

		/**
		 * Builds the panel and fills the form combo from templates in the report object's current
		 * slot, leaving out the report being edited. ready becomes true only at the end, after
		 * every control exists.
		 */
		public FormEditPanel() {
			setLayout(new ExtGridBagLayout());
			int row = 0;

			// the global "show form" checkbox
			showFormCheck = new ExtJCheckBox(bundle, "Display_the_form");
			showFormCheck.setSelected(false);
			showFormCheck.addChangeListener(this);
			add(showFormCheck, new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 6, 5, 0), 0, 0));

			// the form chooser combo
			formCombo = new ExtJComboBox();
			formCombo.setBundle(bundle, "cdDispalyForms");
			DefaultComboBoxModel model = (DefaultComboBoxModel) formCombo.getModel();
			for (TemplateSetup.TemplateEditInfo info : (Iterable<TemplateSetup.TemplateEditInfo>) sandbox.getTemplateEditInfos()) {
				if (info.getCategoryId() == reportObject.currentSlot) {
					// Each template is loaded before its forms are iterated.
					info.ensureLoaded(sandbox);

					Iterator it = info.getFormsIterator();
					while (it.hasNext()) {
						MasterReport report = (MasterReport) it.next();
						// Keeps the report being edited out of its own form list by comparing ids
						// with parentReport.
						if (report.getId() != reportObject.parentReport.getId())
							model.addElement(report);
					}
				}
			}
			// With no forms, the combo shows a placeholder string and the checkbox is disabled, so
			// no form can be switched on.
			if (model.getSize() == 0) {
				model.addElement(bundle.getString("_No_forms_available_"));
				showFormCheck.setEnabled(false);
			} else {
				formCombo.setSelectedIndex(0);
			}
			// Added after the initial setSelectedIndex(0), so the default selection does not call
			// actionPerformed.
			formCombo.addActionListener(this);
			add(formCombo, new GridBagConstraints(1, row++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 6, 5, 0), 0, 0));

			// filter panel
			ExtJTitledPanel filterPanel = new ExtJTitledPanel(new ExtGridBagLayout());
			filterPanel.setTitleFromBundle(bundle, "Form_filters_and_permissions");
			add(filterPanel, new GridBagConstraints(0, row++, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 6, 5, 0), 0, 0));

			// filter radios
			int srow = 0;
			{
				ignoreRadio = new ExtJRadioButton(bundle, "Ignore_always_display_form");
				ignoreRadio.setSelected(true);
				ignoreRadio.addChangeListener(this);
				filterPanel.add(ignoreRadio, new GridBagConstraints(1, srow, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 7, 5, 0), 10, 0));
				srow++;
				skipRadio = new ExtJRadioButton(bundle, "Skip_go_to_next_object");
				skipRadio.addChangeListener(this);
				filterPanel.add(skipRadio, new GridBagConstraints(1, srow, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 7, 5, 0), 10, 0));
				srow++;
				showObjectRadio = new ExtJRadioButton(bundle, "Show_object_hide_form");
				showObjectRadio.addChangeListener(this);
				filterPanel.add(showObjectRadio, new GridBagConstraints(1, srow, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 7, 5, 0), 10, 0));
				srow++;
				hideFormRadio = new ExtJRadioButton(bundle, "Hide_form_show_text");
				hideFormRadio.addChangeListener(this);
				filterPanel.add(hideFormRadio, new GridBagConstraints(1, srow, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 7, 5, 0), 10, 0));
				srow++;
				// The group makes the four radios exclusive. Each switch fires stateChanged on
				// both the old and the new radio, and the second call writes the same mode again.
				ButtonGroup group = new ButtonGroup();
				group.add(ignoreRadio);
				group.add(skipRadio);
				group.add(showObjectRadio);
				group.add(hideFormRadio);
			}

			// insets
			ExtJTitledPanel insetPanel = new ExtJTitledPanel(new ExtGridBagLayout());
			insetPanel.setTitleFromBundle(bundle, "Insets");
			add(insetPanel, new GridBagConstraints(0, row++, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 6, 0, 0), 0, 0));
			srow = 0;
			{
				ExtJLabel labelTop = new ExtJLabel(bundle, "Top");
				insetPanel.add(labelTop, new GridBagConstraints(1, srow, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 6, 0, 0), 0, 0));
				// Each inset spinner starts at 0 and steps by 1 within 0..100.
				topSpinner = new ExtJSpinner(new SpinnerNumberModel(0, 0, 100, 1));
				topSpinner.setName("spTopInsert");
				labelTop.setLabelFor(topSpinner);
				topSpinner.addChangeListener(this);
				insetPanel.add(topSpinner, new GridBagConstraints(2, srow, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 6, 0, 0), 20,
						0));
				srow += 1;
				ExtJLabel labelLeft = new ExtJLabel(bundle, "Left");
				insetPanel.add(labelLeft, new GridBagConstraints(1, srow, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 6, 0, 0), 0, 0));
				leftSpinner = new ExtJSpinner(new SpinnerNumberModel(0, 0, 100, 1));
				leftSpinner.setName("spLeftInsert");
				labelLeft.setLabelFor(leftSpinner);
				leftSpinner.addChangeListener(this);
				insetPanel.add(leftSpinner, new GridBagConstraints(2, srow, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 6, 0, 0), 20,
						0));
				srow += 1;
				ExtJLabel labelBottom = new ExtJLabel(bundle, "Bottom");
				insetPanel.add(labelBottom, new GridBagConstraints(1, srow, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 6, 0, 0), 0, 0));
				bottomSpinner = new ExtJSpinner(new SpinnerNumberModel(0, 0, 100, 1));
				bottomSpinner.setName("spBottomInsert");
				labelBottom.setLabelFor(bottomSpinner);
				bottomSpinner.addChangeListener(this);
				insetPanel.add(bottomSpinner, new GridBagConstraints(2, srow, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 6, 0, 0), 20,
						0));
				srow += 1;
				ExtJLabel labelRight = new ExtJLabel(bundle, "Right");
				insetPanel.add(labelRight, new GridBagConstraints(1, srow, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 6, 5, 0), 0, 0));
				rightSpinner = new ExtJSpinner(new SpinnerNumberModel(0, 0, 100, 1));
				rightSpinner.setName("spRightInsert");
				labelRight.setLabelFor(rightSpinner);
				rightSpinner.addChangeListener(this);
				insetPanel.add(rightSpinner, new GridBagConstraints(2, srow, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 6, 5, 0),
						20, 0));
				srow += 1;
				insetPanel.add(new JLabel(""), new GridBagConstraints(3, srow, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			}
			// The trailing filler carries both weights, so extra space gathers at the right and
			// bottom instead of stretching the controls.
			add(new JLabel(""), new GridBagConstraints(3, row, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			ready = true;
		}
	}

	/**
	 * The single grid column of the filter list. Its cells are MutableExpressionProvider rows
	 * showing their condition expression, and editing opens an expression editor that accepts only
	 * fields passing accepts.
	 */
	public static class FilterColumn extends RowObjectGrid.ColumnObject implements Criteria {
		public GridCellWithButtonRenderer renderer;
		/**
		 * Index into the sandbox's field list providers, used for the editor's field choices.
		 */
		public int fieldIndex = -1;
		/**
		 * The row object handed to the most recent editor, either an existing row or one created
		 * for the insert row.
		 */
		public MutableExpressionProvider trip;
		public com.selsaza.psnext.framework.Sandbox sandbox;
		public boolean allowEmpty = false;

		public FilterColumn(Sandbox sandbox, int fieldIndex, boolean allowEmpty, String colToolTip) {
			this(sandbox, fieldIndex, ReportUIObjectEditDlg.bundle, "Condition", allowEmpty, colToolTip);
		}

		public FilterColumn(Sandbox sandbox, int fieldIndex, ResourceBundle bundle, String bundleKey, boolean allowEmpty, String colToolTip) {
			super(bundle, bundleKey, colToolTip);
			this.fieldIndex = fieldIndex;
			this.sandbox = sandbox;
			this.allowEmpty = allowEmpty;
		}

		@Override
		public boolean isEditable(Object row) {
			return true;
		}

		@Override
		public boolean setValue(Object row, Object value) {
			MutableExpressionProvider provider = (MutableExpressionProvider) row;

			if (value instanceof ExpressionField) {
				provider.setExpression((ExpressionField) value);
			} else if (value instanceof Field && provider instanceof MutableExpressionProvider.FilterExpressionProvider) {
				((MutableExpressionProvider.FilterExpressionProvider) provider).setFilterField((Field) value);
			} else {
				provider.setExpression(null);
			}

			return true;
		}

		@Override
		public Object getValue(Object row) {
			if (row != null) {
				MutableExpressionProvider provider = (MutableExpressionProvider) row;
				ExpressionField x = provider.getExpression();
				if (x != null)
					return x;
				else
					return FieldBooleanData.yesText();
			} else {
				return "";
			}
		}

		@Override
		public GridCellRenderer createCellRenderer(RowObjectGrid grid, int rowIndex, int columnIndex, Object row) {
			if (renderer == null)
				renderer = new GridCellWithButtonRenderer(new GridCellComboBoxRenderer());
			return renderer;
		}

		@Override
		public boolean accepts(Object item) {
			// only boolean fields can serve as a condition
			if (item instanceof Field) {
				return ((Field) item).getDataType() == 3;
			}
			return false;
		}

		@Override
		public Object clone() {
			return this;
		}

		@Override
		public GridCellEditor createCellEditor(RowObjectGrid grid, int rowIndex, int columnIndex, final Object row) {
			boolean isInsertableRow = row == null;
			FieldListProvider provider = sandbox.getFieldListProvider(fieldIndex);

			// value is the mutable expression provider -- set it as the trip to
			// add
			if (row != null && row instanceof MutableExpressionProvider)
				trip = (MutableExpressionProvider) row;
			else
				// create a new trip
				trip = (MutableExpressionProvider) ((RowObjectGrid) grid).createRowObject();
			// edit the trip against the field provider, with this column as the
			// criteria for boolean fields
			final boolean isInsertableRow__ = isInsertableRow;
			// Final copies let the anonymous editor subclass use the values captured at creation
			// time.
			final RowObjectGrid grid__ = grid;
			final int rowIndex__ = rowIndex;
			return new ExpressionGridCellEditor(sandbox, provider, trip, this, new FieldBooleanData(), true) {
				@Override
				public void onExpressionChanged(ExpressionField x) {
					if (isInsertableRow__) {
						grid__.setRowObject(rowIndex__, FilterColumn.this.trip);
						grid__.repaint();
					}
				}
			};
		}
	}

	/**
	 * Lists the report object's triples in one FilterColumn and shows the last row as a fixed
	 * default. Selecting a row loads its triple into the dialog through setTriple.
	 */
	public class FilterGrid extends RowObjectListGrid implements GridSelectionListener {
		public ArrayList columns;
		public Sandbox sandbox;
		public int fieldIndex;

		public FilterGrid(Sandbox sandbox, List items, int fieldIndex) {
			super(items);
			this.sandbox = sandbox;
			this.fieldIndex = fieldIndex;

			// create columns
			columns = new ArrayList();
			columns.add(new FilterColumn(sandbox, fieldIndex, false, null));

			// set up behaviour, look and feel
			setGridSelectionMode(4);
			getColumnWidths().setWidth(0, 150);
			setColumnHeaderAlignment(2);
			setRowHeaderAlignment(2);
			setAutoResizeMode(1);
			setSizingMode(1);
			setGridLineStyle(4);
			setGridSelectionMode(2);

			addGridSelectionListener((GridSelectionListener) this);
		}

		@Override
		public RowObjectGrid.ColumnObject getColumnObject(int index) {
			if (index < columns.size()) {
				return (RowObjectGrid.ColumnObject) columns.get(index);
			} else {
				return null;
			}
		}

		@Override
		public int getNumRows() {
			return super.rows.size();
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// the last row is the default and cannot be edited
			return row != super.rows.size() - 1;
		}

		@Override
		public Object getCellValue(int row, int column) {
			if (isCellEditable(row, column)) {
				return super.getCellValue(row, column);
			} else {
				return bundle.getString("_Default_");
			}
		}

		@Override
		public int getNumColumns() {
			return columns.size();
		}

		@Override
		public void onSelectionChanged(GridSelectionEvent evt) {
			Object item = getRowObject(evt.row);
			if (item instanceof ReportUIObject.SubObjectTriple)
				setTriple((ReportUIObject.SubObjectTriple) item);
		}

		@Override
		public Object createRowObject() {
			return new ReportUIObject.SubObjectTriple(null, new ReportBackgroundObject(), fieldIndex);
		}
	}

	/**
	 * Toolbar and grid for managing the triple list. getItems returns the grid's row list, and
	 * every change below goes through it.
	 */
	public class FilterEditPanel extends JPanel implements ActionListener {
		public RowObjectListGrid grid;
		private ExtJToolBar toolBar = new ExtJToolBar();
		public ExtJButton insertButton = new ExtJButton(new ExtAction(bundle, null, "Insert_Tip", ImageUtil.loadMenuIcon("insertbefore.png")));
		public ExtJButton deleteButton = new ExtJButton(new ExtAction(bundle, null, "delete_Tip", ImageUtil.loadMenuIcon("delete.png")));
		public ExtJButton moveUpButton = new ExtJButton(new ExtAction(bundle, null, "MoveUp_Tip", ImageUtil.loadMenuIcon("arrowup.png")));
		public ExtJButton moveDownButton = new ExtJButton(new ExtAction(bundle, null, "MoveDown_Tip", ImageUtil.loadMenuIcon("arrowdown.png")));

		public List getItems() {
			return grid.getRows();
		}

		public void setItems(List items) {
			grid.setRows(items);
		}

		public FilterEditPanel(Sandbox sandbox, List items, int fieldIndex) {
			this.grid = new FilterGrid(sandbox, items, fieldIndex);
			setItems(items);
			// Selects the first cell so a row is selected from the start.
			grid.selectCell(0, 0);

			buildLayout();
			setMinimumSize(toolBar.getPreferredSize());

			insertButton.addActionListener(this);
			deleteButton.addActionListener(this);
			moveUpButton.addActionListener(this);
			moveDownButton.addActionListener(this);
		}

		@Override
		public void setEnabled(boolean enable) {
			Util.setEnabledRecursively(enable, this);
		}

		private void buildLayout() {
			((ExtAction) insertButton.getAction()).setPrimaryText(null);
			((ExtAction) deleteButton.getAction()).setPrimaryText(null);
			setLayout(new ExtGridBagLayout());
			{
				toolBar.setRequestFocusEnabled(false);
				toolBar.setBorderPainted(false);
				toolBar.setFloatable(false);
				toolBar.add(insertButton);
				toolBar.add(deleteButton);
				toolBar.add(moveUpButton);
				toolBar.add(moveDownButton);
				add(toolBar, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 6, 2, 6), 0, 0));

				add(grid, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == insertButton) {
				int row = Math.max(grid.getSelectedRowIndex(), 0);
				Object value;
				if ((value = grid.getRowObject(row)) != null)
					value = new ReportUIObject.SubObjectTriple((ReportUIObject.SubObjectTriple) value);
				else
					value = grid.createRowObject();

				getItems().add(row, value);
				setTriple((ReportUIObject.SubObjectTriple) value);
				repaint();
			} else if (e.getSource() == deleteButton) {
				// Works back from the end of the index array. An index is removed only if it is
				// not the last row and more than one row remains. Example: size 3 with {1, 2}
				// selected skips 2, removes 1 and leaves size 2.
				int[] delete = grid.getSelectedRowIndices(false);
				for (int i = delete.length - 1; i >= 0; i -= 1)
					if (delete[i] < getItems().size() - 1 && getItems().size() > 1)
						getItems().remove(delete[i]);

				// When nothing stays selected, row 0 is selected so the editors always show an
				// existing triple.
				int row = grid.getSelectedRowIndex();
				if (row < 0) {
					row = 0;
					grid.selectCell(0, 0);
				}
				Object value = grid.getRowObject(row);
				if (value instanceof ReportUIObject.SubObjectTriple)
					setTriple((ReportUIObject.SubObjectTriple) value);
				repaint();
			} else if (e.getSource() == moveUpButton) {
				// Moving reorders the rows but does not call setTriple, so the editors keep the
				// same triple.
				grid.moveSelectedRowUp();
			} else if (e.getSource() == moveDownButton) {
				grid.moveSelectedRowDown();
			}
		}
	}

	/**
	 * Builds the dialog's components.
	 */
	public void buildLayout(boolean readOnly) {
		setName("dlgSuppressedValues");

		previewPanel = new JPanel(new ExtGridBagLayout());
		// A fixed 100x100 preferred and minimum size gives refreshPreview a non-zero area once the
		// dialog is laid out.
		previewPanel.setPreferredSize(new Dimension(100, 100));
		previewPanel.setMinimumSize(new Dimension(100, 100));
		previewPanel.setBorder(BorderFactory.createTitledBorder(""));

		tabbedPane = new ExtJTabbedPane();
		figurePanel = new FigureEditPanel();
		textPanel = new AugmentedStyledDocumentEditPanel(reportObject.currentSlot);
		formPanel = new FormEditPanel();
		reflectionPanel = new ImageReflector.ReflectorUpdatePanel();
		filterPanel = new FilterEditPanel(sandbox, reportObject.subObjects, reportObject.currentSlot);
		if (!background) {
			// The command panel starts on the first triple; setTriple switches its provider later.
			commandPanel = new CommandListPanel(this, sandbox, (ReportUIObject.SubObjectTriple) reportObject.subObjects.firstItem(), false);
			extendPanel = new ExtendPanel(reportObject, bundle, "Extend_to_Edge");
		}

		splitPane = new ExtJSplitPane(ExtJSplitPane.HORIZONTAL_SPLIT);

		// right panel
		JPanel rightPanel = new JPanel(new ExtGridBagLayout());
		{
			if (!background) {
				// type combo
				JLabel typeLabel = new ExtJLabel(bundle, "Object_type");
				rightPanel.add(typeLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 5, 5, 0), 0, 0));
				objectTypeCombo.setName("cbObjectType");
				typeLabel.setLabelFor(objectTypeCombo);
				rightPanel.add(objectTypeCombo, new GridBagConstraints(1, 0, 1, 1, 0.5, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
			}

			// the preview portion
			rightPanel.add(previewPanel, new GridBagConstraints(2, 0, 1, 1, 0.5, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));

			// The tabs span all three columns under the type combo and preview, and take the full
			// horizontal weight.
			rightPanel.add(tabbedPane, new GridBagConstraints(0, 2, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));
		}

		// the button panel + top-level
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(splitPane, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		// populate split pane
		splitPane.add(filterPanel, "left");
		splitPane.add(rightPanel, "right");
		// Restores the split position that getFieldData stored the last time a dialog closed.
		splitPane.setDividerLocation(dividerLocation);

		// tabbed pane
		tabbedPane.addBundleTab(bundle, background ? "Background" : "Attributes", figurePanel);
		tabbedPane.addBundleTab(bundle, "Text", textPanel);
		tabbedPane.addBundleTab(bundle, "Form", formPanel);
		tabbedPane.addBundleTab(bundle, "Reflection", reflectionPanel);
		if (commandPanel != null)
			tabbedPane.addBundleTab(bundle, "Commands", commandPanel);
		if (extendPanel != null)
			tabbedPane.addBundleTab(bundle, "Extras", extendPanel);

		tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Opening the Text tab moves focus into the text pane.
				if (tabbedPane.getSelectedComponent() instanceof AugmentedStyledDocumentEditPanel)
					((AugmentedStyledDocumentEditPanel) tabbedPane.getSelectedComponent()).focusText();
			}
		});

		// build the button panel
		buttonPanel.setLayout(new ExtGridBagLayout());
		{
			buttonPanel.add(new JLabel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 0, 3, 0), 0, 0));
			buttonPanel.add(okButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 0, 3, 0), 0, 0));
			buttonPanel.add(cancelButton, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 6, 3, 0), 0, 0));
			buttonPanel.add(helpButton, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 6, 3, 6),
					0, 0));
		}

		// Read-only mode hides OK and relabels Cancel as Close, so the dialog can only be left
		// unconfirmed.
		if (readOnly) {
			okButton.setVisible(false);
			cancelButton.setBundleText(bundle, "Close");
		} else {
			okButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Extend and command changes are committed here, only on OK. The other tabs
					// have already written into the triples as the user worked, and Cancel leaves
					// those edits in place, so the caller decides what to keep from confirmed.
					confirmed = true;
					if (extendPanel != null)
						extendPanel.applyChanges();
					if (commandPanel != null)
						commandPanel.save();
					getFieldData();
				}
			});
		}

		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				confirmed = false;
				getFieldData();
			}
		});

		helpButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The help topic follows the same background flag as the title.
				if (background)
					openHelp("dlgEditPopup");
				else
					openHelp("dlgEditReportObject");
			}
		});

		getRootPane().setDefaultButton(okButton);
	}

	/**
	 * Rebuilds the preview of the current sub object, scaled to fit the preview panel.
	 */
	public void refreshPreview() {
		// Skipped while the panel has no width, which is the case before the first layout.
		if (previewPanel.getWidth() > 0) {
			ReportUIObject.ReportSubObjectGeneratedPanel sample;
			sample = currentTriple.subObject.createPanel((FieldIteratorProvider) null);
			sample.triple = currentTriple;
			if (currentTriple.isNamedForm() == false)
				currentTriple.renderText(sample);
			if (currentTriple.form != null && currentTriple.form.reportName != null) {
				if (currentTriple.form.report == null)
					currentTriple.form.resolveReport(sandbox, reportObject.currentSlot);
				currentTriple.createSubReport(sample, reportObject.parentReport);
			}

			// Copies the layout constraint so the scaling below leaves the report object's own
			// bounds unchanged.
			Rectangle r = new Rectangle(reportObject.getLayoutConstraint());
			// A zero width means the object has not been sized, so its preferred size is used
			// instead.
			if (r.width == 0) {
				// The object has no size yet:
				// Take its preferred size and use that
				Dimension d = sample.computePreferredSize();
				r.width = d.width;
				r.height = d.height;
			}

			r.setLocation(0, 0);

			// If the object's size won't fully fit into the preview panel,
			// shrink it proportionally
			if (r.getWidth() > previewPanel.getWidth() - 10) {
				int newWidth = previewPanel.getWidth() - 10;
				r.setBounds(0, 0, newWidth, (int) (r.getHeight() * newWidth / r.getWidth()));
			}
			if (r.getHeight() > previewPanel.getHeight() - 10) {
				int newHeight = previewPanel.getHeight() - 10;
				r.setBounds(0, 0, (int) (r.getWidth() * newHeight / r.getHeight()), newHeight);
			}
			// All four sizes are set to the scaled size so the layout, which adds the sample with
			// no fill, shows it exactly at that size.
			sample.setMaximumSize(r.getSize());
			sample.setMinimumSize(r.getSize());
			sample.setSize(r.getSize());
			sample.setPreferredSize(r.getSize());

			// Removes the old sample before adding the new one. validate then lays out the new
			// child so it appears.
			previewPanel.removeAll();
			previewPanel.add(sample, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 0, 5, 0), 0, 0));
			previewPanel.repaint();
			previewPanel.validate();
		}
	}

}
