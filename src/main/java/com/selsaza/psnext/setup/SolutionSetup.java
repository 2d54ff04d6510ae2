/*
 * Provides the setup panel for solution bundles: a details strip above two tabs, one with a
 * configuration tree and one with expression grids, each driven by whichever bundle is selected in
 * the plugin's tree. Actions built in initComponents open the nested dialogs to create, edit,
 * patch, copy, merge, lock, unlock and uninstall bundles. They then call onSolutionChanged, which
 * goes through setNewSolutionPending to showNewSolution; that marks the selected bundle temporary,
 * stamps its time and records it in removedBundles. updateDetailFields is the common refresh: it
 * fills the detail fields under the updatingFields guard, then recomputes button states, reapplies
 * the bundle to the tree and reloads the expression grids. The editMode flag, set through
 * startEditing and stopEditing, decides which controls are enabled, while checkRefIntegrity
 * replays each bundle's selection onto a fresh tree on a worker thread and reports the bundles
 * whose references changed.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.CategoryFieldColumnObjectModel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ExpressionEditDialog;
import com.selsaza.psnext.spreadsheet.DefaultRowObjectListGrid;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.util.BasicProgressInterface;
import com.selsaza.psnext.util.CheckBoxListDialog;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJList;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJPanel;
import com.selsaza.psnext.util.ExtJPasswordField;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJSpinner;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJTextArea;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtJToggleButton;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.PasswordDlg;
import com.selsaza.psnext.util.ProgressDialog;
import com.selsaza.psnext.util.SingleInputDialog;
import com.selsaza.psnext.util.SinglePasswordDialog;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

/**
 * Top-level panel. The nested dialogs and panels below reach its state (plugin, editMode, the
 * selected bundle) either through the enclosing instance or through the static accessors at the
 * end.
 */
public class SolutionSetup extends JPanel {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Tab that shows the configuration tree for the selected bundle. The tree is created only by
	 * rebuildTree and is null until then, so callers check treePanel.tree before using it.
	 */
	class SolutionTreePanel extends ExtJPanel {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Public so the expand and collapse actions and clearTree can reach it; it is replaced on
		 * every rebuildTree and set to null by clearTree.
		 */
		public ExtJTree tree;
		private JScrollPane scrollPane = new JScrollPane();
		private ExtJPanel containerPanel = new ExtJPanel();
	

		public SolutionTreePanel() {
			buildLayout();
		}
		
		private void buildLayout() {
			// containerPanel stays in place for the panel's lifetime; rebuildTree swaps only its
			// content.
			containerPanel.setName("panelTreePanel");
			setLayout(new BorderLayout());
			containerPanel.setLayout(new BorderLayout());
			add(containerPanel);

		}
		
		/**
		 * Creates a fresh tree on each call, so listener and renderer setup is redone for the new
		 * tree instead of carried over. The renderer wraps the new tree's own renderer rather than
		 * replacing it.
		 */
		public void rebuildTree() {
			tree = new ConfigItems(1).getTree();
			tree.setName("trSolutionsItemTree");
			tree.setCellRenderer(new MyTreeCellRenderer(tree.getCellRenderer()));
			SolutionTreeChangeListener treeListener = new SolutionTreeChangeListener();
			tree.addPropertyChangeListener(treeListener);

			// The scrollPane field is replaced as well, which matters because refreshState and
			// initComponents toggle the visibility of whatever pane this field holds at that
			// moment.
			scrollPane = new JScrollPane(tree);
			containerPanel.removeAll();
			containerPanel.add(scrollPane, BorderLayout.CENTER);
			scrollPane.repaint();

		}

		/**
		 * This method applies the current selection of the SolutionBundle
		 * selected by the user in the outline tree.
		 */
		public void refreshState() {
			// With no bundle selected, the tree is hidden and the expand and collapse buttons are
			// disabled, so those actions are not offered against an empty selection.
			if (getSelectedBundle() == null) {
				scrollPane.setVisible(false);
				expandButton.setEnabled(false);
				collapseButton.setEnabled(false);
			} else {
				// A published bundle is applied with editing off, whatever editMode says.
				// Otherwise editMode decides, and applyEditMode receives false for a patch bundle,
				// whose hasPatchedCollections is true.
				if (tree != null && getSelectedBundle().isPublished()) {
					SolutionBundle.applySelection(getSelectedBundle(), (ConfigItemsTree) tree, null, false);
				} else if (tree != null) {
					SolutionBundle.applySelection(getSelectedBundle(), (ConfigItemsTree) tree, null, editMode);
					((ConfigItemsTree) tree).applyEditMode(!getSelectedBundle().hasPatchedCollections(), false);
				}
				scrollPane.setVisible(true);
				expandButton.setEnabled(true);
				collapseButton.setEnabled(true);
			}
		}

		/**
		 * Decorates the labels made by the delegate renderer; components that are not labels, and
		 * nodes without NodeData, pass through unchanged.
		 */
		class MyTreeCellRenderer implements TreeCellRenderer {

			public TreeCellRenderer delegate;

			public MyTreeCellRenderer(TreeCellRenderer delegate) {
				this.delegate = delegate;
			}

			@Override
			public Component getTreeCellRendererComponent(JTree tree,
					Object value, boolean isSelected, boolean expanded,
					boolean leaf, int row, boolean hasFocus) {
				// The delegate does the normal rendering first; this method only adjusts the
				// resulting text afterwards.
				Component comp = delegate.getTreeCellRendererComponent(tree, value,
						isSelected, expanded, leaf, row, hasFocus);
				if (comp instanceof JLabel) {
					if (value instanceof DefaultMutableTreeNode) {
						Object o = ((DefaultMutableTreeNode) value).getUserObject();
						if (o instanceof ConfigItemsTree.NodeData) {
							ConfigItemsTree.NodeData data = (ConfigItemsTree.NodeData) o;
							Object userData = data.getObject();
							if (userData instanceof ConfigItems.ObjectTag) {
								ConfigItems.ObjectTag objectTag = (ConfigItems.ObjectTag) userData;
								objectTag.getValue();
							}
							// mark nodes with related children
							if (data.isChildRelated()) {
								// Example: a node drawn as Reports whose NodeData reports
								// isChildRelated is shown as Reports*.
								String currentText = ((JLabel)comp).getText();
								((JLabel)comp).setText(currentText+"*");
							}
						}						
					}
				}
				return comp;
			}

		}
	}

	//
	// Propagates leaf check changes in the configuration tree to a solution
	// bundle: the one set explicitly, or else the selected one.
	//
	class SolutionTreeChangeListener implements PropertyChangeListener {

		/**
		 * Optional explicit target. When it is null, the listener falls back to the bundle
		 * selected in the plugin tree. checkRefIntegrity sets it to the bundle under check, so
		 * toggles land on that bundle rather than on the selection.
		 */
		private SolutionBundle bundle = null;
		
		public void setBundle(SolutionBundle value) {
			this.bundle = value;
		}
		
		public SolutionTreeChangeListener() {
		}

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			// Without either target there is nothing to update, so the event is ignored.
			if (bundle == null && getSelectedBundle() == null) {
				return;
			}
			
			// Only leaf toggles change references. The event's new value must be a
			// DefaultMutableTreeNode whose user object is a NodeData, or the casts below throw
			// ClassCastException.
			if (event.getPropertyName().equals("configTreeLeafToggled")) {
				Object newValue = event.getNewValue();
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) newValue;
				ConfigItemsTree.NodeData data = (ConfigItemsTree.NodeData) node.getUserObject();
				// A checked leaf adds its object as a reference and an unchecked one removes it.
				// In both cases showNewSolution then marks the target bundle temporary, which is
				// how checkRefIntegrity later detects that applying a selection changed a bundle.
				if (data.isChecked()) {
					if (bundle != null) {
						bundle.addReference(data.getObject());
						showNewSolution(true, bundle);
					} else {
						getSelectedBundle().addReference(data.getObject());
						showNewSolution(true, getSelectedBundle());
					}
				} else {
					if (bundle != null) {
						bundle.removeReference(data.getObject());
						showNewSolution(true, bundle);
					} else {
						getSelectedBundle().removeReference(data.getObject());
						showNewSolution(true, getSelectedBundle());
					}
				}
			} else if (event.getPropertyName().equals("configTreeNodeToggled")) {
			}
		}
	}

	/**
	 * Tab for choosing which derived expression fields of the selected bundle are pluggable. The
	 * left grid lists the available fields and the right one the bundle's expression fields. The
	 * arrow buttons move selected rows between the two lists and write the right-hand list back
	 * with setExpressionFields; the formula button edits the expression of the current right-hand
	 * field.
	 */
	public class PluggablesEditPanel extends ExtJPanel implements ActionListener, GridSelectionListener {

		private static final long serialVersionUID = 1L;
		/**
		 * Holds whatever getExpressionFields returned, which may be null; the add action replaces
		 * a null with a new list before adding to it.
		 */
		private List<ExpressionField> pluggableFields;
		/**
		 * The derived fields minus the pluggable ones; the removal loop in buildUi and refresh
		 * modifies the list object that getDerivedFields returned.
		 */
		private List<ExpressionField> availableFields;
		private ExtJButton addButton = new ExtJButton();
		private ExtJButton removeButton = new ExtJButton();
		private ExtJButton formulaButton = new ExtJButton();
		private ExtJLabel availableLabel = new ExtJLabel();
		private ExtJLabel pluggablesLabel = new ExtJLabel();
		private ExtJLabel formulaLabel = new ExtJLabel();
		private ExtJTextArea formulaArea = new ExtJTextArea();
		private JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
		private ExpressionGrid availableGrid;
		private ExpressionGrid pluggablesGrid;
		private JPanel availablePanel;
		private JPanel pluggablesPanel;

		/**
		 * A construction error is reported quietly with context and leaves a partly built panel,
		 * instead of failing the enclosing SolutionSetup.
		 */
		public PluggablesEditPanel() {
			try {
				buildUi();
				validate();
			} catch (Exception e) {
				ErrorProcessing
						.reportQuietlyWithContext(e, resources
								.getString("Init_error"));
			}
		}

		/**
		 * Loads the field lists from the selected bundle, then creates both grids through
		 * rebuildGrids before any layout code touches them.
		 */
		private void buildUi() {
			addButton
					.setNameFromBundle(resources, "bAddToPluggables");
			removeButton.setNameFromBundle(resources,
					"bRemoveFromPluggables");

			formulaButton.setName("bSetFormula");
			availableLabel.setName("labelAvailable");
			pluggablesLabel.setName("labelPluggables");
			formulaLabel.setName("labelTargetFormula");
			formulaArea.setName("tfFormula");
			setLayout(new BorderLayout());

			pluggableFields = new ArrayList<ExpressionField>();
			availableFields = new ArrayList<ExpressionField>();

			// Without a selected bundle, both lists stay empty and the grids start with no rows.
			if (getSelectedBundle() != null) {
				pluggableFields = getSelectedBundle().getExpressionFields();
				availableFields = getSelectedBundle().getDerivedFields();
				// Example: derived fields A, B and C with pluggable field B leave A and C in the
				// available list; List.remove matches by equals.
				if (pluggableFields !=  null && pluggableFields.size() > 0) {
					for (ExpressionField field : pluggableFields) {
						availableFields.remove(field);
					}
				}
			}
			rebuildGrids(availableFields, pluggableFields);

			// Both grids start disabled; applyEditState enables them once edit mode is on and an
			// unpublished bundle is selected.
			availableGrid.setEnabled(false);
			pluggablesGrid.setEnabled(false);

			// Only the right-hand grid drives the formula area, so only that grid gets the
			// selection listener.
			pluggablesGrid.addSelectionListener((GridSelectionListener) this);
			availableLabel.setBundleText(resources,
					"AvailableExpressions");
			availableLabel.setLabelFor(availableGrid);
			availableLabel.setName("labelAvailable");
			pluggablesLabel.setBundleText(resources, "CurrentPluggables");
			pluggablesLabel.setLabelFor(pluggablesGrid);
			pluggablesLabel.setName("labelCurrent");
			formulaLabel.setBundleText(resources, "TargetFormula");
			formulaLabel.setLabelFor(formulaArea);
			formulaLabel.setName("labelTargetFormula");
			formulaArea.setName("taFormulaField");
			formulaArea.setEnabled(false);
			addButton.setIcon(ImageUtil.loadIcon("arrowright.png"));
			removeButton.setIcon(ImageUtil.loadIcon("arrowleft.png"));
			formulaButton.setBundleText(resources, "SetTarget");
			formulaButton.setPreferredSize(new Dimension(100, 30));
			addButton.addActionListener(this);
			removeButton.addActionListener(this);
			formulaButton.addActionListener(this);

			// enable/disable depending on whether we are in edit mode, etc.
			if (editMode && getSelectedBundle().isActive()) {
				// The arrow buttons start enabled only in edit mode with an active selected
				// bundle; later changes go through applyEditState.
				addButton.setEnabled(true);
				removeButton.setEnabled(true);
			} else {
				addButton.setEnabled(false);
				removeButton.setEnabled(false);
			}

			// Creating the left side of the grid panel
			availablePanel = new JPanel();
			// The available side stacks its label above its grid, with a minimum width of 400
			// pixels.
			BoxLayout pluggablePanelLayout = new BoxLayout(availablePanel,
					BoxLayout.Y_AXIS);
			availablePanel.setLayout(pluggablePanelLayout);
			availablePanel.add(availableLabel);
			availablePanel.add(availableGrid);
			availablePanel.setMinimumSize(new Dimension(400, 20));

			// Creating the center panel
			JPanel buttonPanel = new JPanel();
			JPanel buttonWrapper = new JPanel();
			buttonWrapper.setPreferredSize(new Dimension(1, 1));
			new JPanel().setPreferredSize(new Dimension(1, 1));
			buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));

			JPanel addButtonPanel = new JPanel();
			addButtonPanel.setLayout(new BoxLayout(addButtonPanel,
					BoxLayout.X_AXIS));
			addButtonPanel.add(addButton);
			addButtonPanel.add(buttonWrapper);
			buttonPanel.add(addButtonPanel);
			buttonPanel.add(buttonWrapper);

			JPanel targetButtonPanel = new JPanel();
			targetButtonPanel.setLayout(new BoxLayout(targetButtonPanel,
					BoxLayout.X_AXIS));
			targetButtonPanel.add(buttonWrapper);
			targetButtonPanel.add(formulaButton);
			buttonPanel.add(targetButtonPanel);

			JPanel removeButtonPanel = new JPanel();
			removeButtonPanel.setLayout(new BoxLayout(removeButtonPanel,
					BoxLayout.X_AXIS));
			removeButtonPanel.add(removeButton);
			buttonPanel.add(removeButtonPanel);

			// Creating the right side of the grid panel
			pluggablesPanel = new JPanel();
			BoxLayout pluggalbeLabelPanelLayout = new BoxLayout(
					pluggablesPanel, BoxLayout.Y_AXIS);
			pluggablesPanel.setLayout(pluggalbeLabelPanelLayout);
			pluggablesPanel.add(pluggablesLabel);
			pluggablesPanel.add(pluggablesGrid);
			pluggablesPanel.setMinimumSize(new Dimension(400, 20));

			// Create grid with panels
			JPanel gridPanel = new JPanel();
			gridPanel.setLayout(new GridBagLayout());
			// Three-column grid. The available list in column 0 and the pluggables list in column
			// 2 each span three rows, while column 1 holds the button stack in its middle row
			// between two empty filler panels, keeping the buttons vertically centered.
			gridPanel.add(availablePanel, new GridBagConstraints(0, 0, 1, 3,
					1.0, 1.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.VERTICAL, new Insets(1, 5, 1, 5), 0, 0));
			gridPanel.add(new JPanel(), new GridBagConstraints(1, 0, 1, 1, 1.0,
					1.0, GridBagConstraints.NORTH, GridBagConstraints.VERTICAL,
					new Insets(0, 0, 0, 0), 0, 0));
			gridPanel.add(buttonPanel, new GridBagConstraints(1, 1, 1, 1, 1.0,
					1.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
					new Insets(0, 0, 0, 0), 0, 0));
			gridPanel.add(new JPanel(), new GridBagConstraints(1, 2, 1, 1, 1.0,
					1.0, GridBagConstraints.SOUTH, GridBagConstraints.VERTICAL,
					new Insets(0, 0, 0, 0), 0, 0));
			gridPanel.add(pluggablesPanel, new GridBagConstraints(2, 0, 1, 3,
					1.0, 1.0, GridBagConstraints.NORTHEAST, GridBagConstraints.VERTICAL,
					new Insets(1, 5, 1, 5), 0, 0));

			// add the grid panel to the split pane
			splitPane.setTopComponent(gridPanel);

			// create the text area for the split pane's component
			JScrollPane scrollPane = new JScrollPane(formulaArea);
			// paneMinimumSize is the outer panel's 100 by 150 dimension, so the formula area keeps
			// some height when the divider is dragged.
			scrollPane.setMinimumSize(paneMinimumSize);
			splitPane.setBottomComponent(scrollPane);
			// The divider starts 600 pixels down, giving most of the height to the grids.
			splitPane.setDividerLocation(600);
			// The formula button stays disabled until a right-hand row is current in edit mode;
			// onSelectionChanged and the add action turn it on.
			formulaButton.setEnabled(false);
			add(splitPane);
		}

		/**
		 * Handles the three buttons, told apart by the event source. Both move actions rebuild the
		 * grids from the updated lists, store the new pluggable list on the selected bundle and
		 * mark the solution pending.
		 */
		@Override
		public void actionPerformed(ActionEvent event) {
			if (event.getSource() == addButton) {
				List<ExpressionField> selectedFields = selectedFields(availableGrid);
				// removeAll and addAll match fields by equals. Example: selecting A and C in
				// available [A, C, D] leaves [D] on the left and appends A and C on the right.
				availableFields.removeAll(selectedFields);
				if (pluggableFields == null) {
					pluggableFields = new ArrayList<ExpressionField>();
				}
				pluggableFields.addAll(selectedFields);
				availableGrid.setSelectedRows(new int[] { 0 });
				rebuildGrids(availableFields, pluggableFields);
				// The right-hand list is written to the selected bundle after every move, so the
				// bundle matches what the grid shows.
				getSelectedBundle().setExpressionFields(pluggableFields);
				// The formula button turns on only if the right grid has a current row object and
				// the setup is in edit mode.
				if (pluggablesGrid.getRowObject(pluggablesGrid
						.getCurrentRow()) != null
						&& SolutionSetup.this.isEditMode()) {
					formulaButton.setEnabled(true);
				}
				// Goes through showNewSolution, which marks the selected bundle temporary and
				// restamps its modification time.
				setNewSolutionPending(true);
				repaint();
			} else if (event.getSource() == removeButton) {
				List<ExpressionField> selectedFields = selectedFields(pluggablesGrid);
				pluggableFields.removeAll(selectedFields);
				if (availableFields == null) {
					availableFields = new ArrayList<ExpressionField>();
				}
				availableFields.addAll(selectedFields);
				rebuildGrids(availableFields, pluggableFields);
				getSelectedBundle().setExpressionFields(pluggableFields);
				setNewSolutionPending(true);
				pluggablesGrid.setSelectedRows(new int[] { 0 });
				repaint();
			} else if (event.getSource() == formulaButton) {
				try {
					// The sandbox lock is acquired before the edit dialog opens, unless the
					// current user already holds it. Any Throwable from locking or editing is
					// reported by the catch below.
					if (!pluginOf(SolutionSetup.this).getSandbox().getLockInfo()
							.isLockedByCurrentUser()) {
						pluginOf(SolutionSetup.this).getSandbox()
								.acquireLock(262144L);
					}
					// The field to edit is the row object at the right grid's current row.
					ExpressionField field = (ExpressionField) pluggablesGrid
							.getRowObject(pluggablesGrid
									.getCurrentRow());
					Sandbox sandbox = pluginOf(SolutionSetup.this).getSandbox();
					FieldData fd = field.getFieldData();
					DefaultFieldListProvider flp = sandbox.getFieldListProvider(field
							.getProviderId());
					ExpressionEditDialog dialog = new ExpressionEditDialog(
							sandbox, flp, field, false, true, fd);
					dialog.setValidateName(false);
					dialog.showRelativeTo(Client.getMainFrame());
					if (dialog.isConfirmed()) {
						ExpressionField editedField;
						// After confirmation, the field is looked up again in the sandbox. For
						// provider 0 it is found by its base name as a label in the default
						// provider; for any other provider it is found by provider and field id.
						// Verify requires a match before the expression is reparsed.
						if (field.getProviderId() == 0) {
							editedField = (ExpressionField) sandbox.getDefaultFieldListProvider()
									.findFieldByLabel(field.getBaseName());
						} else {
							editedField = (ExpressionField) sandbox.getField(
									field.getProviderId(), field
											.getFieldId());
						}
						// The expression text comes from the dialog's field object and is parsed
						// into the looked-up sandbox field, so the sandbox field picks up the edit
						// even when it is a different instance.
						String expression = field
								.getExpressionText((FieldSandbox) sandbox);
						Verify.isTrue(editedField != null,
								resources
										.getString("Null_pluggable"));
						editedField.tryParse(sandbox, flp,
								expression);
						onSolutionChanged();
						// This must follow onSolutionChanged, because that call ends in
						// showNewSolution, which sets the bundle temporary again.
						getSelectedBundle().setTemporary(false);
					}
					// Runs after both confirm and cancel, so the text area shows the field's
					// current expression either way.
					formulaArea.setText(field
							.getExpressionText((FieldSandbox) pluginOf(SolutionSetup.this).getSandbox()));
				} catch (Throwable e) {
					ErrorProcessing.report(e);
				}
			}
		}

		/**
		 * Collects the row objects of the selected rows and skips rows without one; the result
		 * follows the order of the index array that getSelectedRowIndexes returns.
		 */
		private List<ExpressionField> selectedFields(ExpressionGrid grid) {
			List<ExpressionField> fieldList = new ArrayList<ExpressionField>();
			int[] selectedRows = grid.getSelectedRowIndexes(false);
			for (int i = 0; i < selectedRows.length; i++) {
				ExpressionField field = (ExpressionField) grid
						.getRowObject(selectedRows[i]);
				if (field != null) {
					fieldList.add(field);
				}
			}
			return fieldList;
		}

		/**
		 * Keeps the formula area and button in step with the right grid's current row. With no row
		 * object, the text is empty and the button disabled; otherwise the button is enabled only
		 * in edit mode.
		 */
		@Override
		public void onSelectionChanged(GridSelectionEvent event) {
			ExpressionField field = (ExpressionField) pluggablesGrid
					.getRowObject(pluggablesGrid.getCurrentRow());
			if (field != null) {
				formulaArea.setText(field
						.getExpressionText((FieldSandbox) pluginOf(SolutionSetup.this).getSandbox()));
			} else {
				formulaArea.setText("");
			}
			if (SolutionSetup.this.isEditMode() && field != null) {
				formulaButton.setEnabled(true);
			} else {
				formulaButton.setEnabled(false);
			}
		}

		/**
		 * Builds a fresh column list for one grid. Each call creates its own model, so the two
		 * grids never share column objects.
		 */
		public List<CategoryFieldColumnObjectModel.ModelColumnObject> createColumns(
				Sandbox sandbox) {

			List<CategoryFieldColumnObjectModel.ModelColumnObject> columns = new ArrayList<CategoryFieldColumnObjectModel.ModelColumnObject>();
			// Read-only model: no criteria, no new or empty fields, setField ignores writes, and
			// each row object is itself the Field to display.
			CategoryFieldColumnObjectModel categoryFieldColumnObjectModel =

			  new CategoryFieldColumnObjectModel() {

				@Override
				public Criteria getCriteria(
						Object element) {
					return null;
				}

				@Override
				public boolean allowsNewField(
						Object element) {
					return false;
				}
				
				@Override
				public boolean allowsEmpty(Object element) {
					return false;
				}

				@Override
				public ExpressionField createField(Object element,
						FieldListProvider newFlp) {
					return null;
				}
				@Override
				public void setField(Object element,
						Field f) {		
				}

				@Override
				public Field getField(Object element) {
					return (Field) element;
				}
				// Resolves the provider used for display: the row's own provider id, or the
				// sandbox default provider when the row is null. Example: a field with provider id
				// 3 is looked up with getFieldListProvider(3).
				@Override
				public FieldListProvider[] getProviders(Object element) {
					FieldListProvider flp;
					if (element != null) {
						int providerId = ((ExpressionField) element)
								.getProviderId();
						flp = sandbox.getFieldListProvider(providerId);
					} else {
						flp = sandbox.getDefaultFieldListProvider();
					}
					return new FieldListProvider[] { flp };
				}
			};
			
		    // Used for display only and not editing
			columns
					.add(new CategoryFieldColumnObjectModel.CategoryColumn(
							resources, "CatCol",
							"fldOther.dlgPluggableEdit.Category",
							categoryFieldColumnObjectModel));
			// Anonymous subclass used only to make the field column read-only; the category column
			// is added exactly as constructed.
			CategoryFieldColumnObjectModel.ModelColumnObject column = 
			  new CategoryFieldColumnObjectModel.FieldColumn(
					sandbox, resources, "FieldCol",
					"fldOther.dlgPluggableEdit.Field",
					categoryFieldColumnObjectModel)  {
						/**
						 * Cells of this column are never editable.
						 */
						@Override
						public boolean isEditable(Object row) {
							return false;
						}
			
			  };

			columns.add(column);
			return columns;
		}

		/**
		 * Called at the end of updateButtonStates, except when edit mode is on and no bundle is
		 * selected, where that method returns early.
		 */
		public void applyEditState() {
			if (SolutionSetup.this.editMode) {
				enableForSolution();
			} else {
				disableAll();
			}
		}

		/**
		 * For an unpublished bundle, everything is enabled. For a published bundle, only the
		 * formula button stays enabled, and the grids and arrow buttons are turned off. With no
		 * bundle, nothing changes.
		 */
		private void enableForSolution() {
			SolutionBundle bundle = SolutionSetup.this.getSelectedBundle();
			if (bundle != null && !bundle.isPublished()) {
				addButton.setEnabled(true);
				removeButton.setEnabled(true);
				formulaButton.setEnabled(true);
				availableGrid.setEnabled(true);
				pluggablesGrid.setEnabled(true);
			} else if (bundle != null && bundle.isPublished()) {
				// Published bundles keep the formula button so an existing expression can still be
				// opened, while the lists themselves are frozen.
				addButton.setEnabled(false);
				removeButton.setEnabled(false);
				formulaButton.setEnabled(true);
				availableGrid.setEnabled(false);
				pluggablesGrid.setEnabled(false);
			}
		}

		private void disableAll() {
			addButton.setEnabled(false);
			removeButton.setEnabled(false);
			formulaButton.setEnabled(false);
			availableGrid.setEnabled(false);
			pluggablesGrid.setEnabled(false);
		}

		/**
		 * Reloads the two lists from the selected bundle the same way buildUi does and pushes them
		 * into the existing grids. Called from updateDetailFields and when the pluggables tab is
		 * selected.
		 */
		public void refresh() {
			pluggableFields = new ArrayList<ExpressionField>();
			availableFields = new ArrayList<ExpressionField>();
			if (getSelectedBundle() != null) {
				pluggableFields = getSelectedBundle()
						.getExpressionFields();
				availableFields = getSelectedBundle()
						.getDerivedFields();
				if (pluggableFields !=  null && pluggableFields.size() > 0) {
					for (ExpressionField field : pluggableFields) {
						availableFields.remove(field);
					}
				}
			}
			rebuildGrids(availableFields, pluggableFields);
			if (pluggablesGrid != null) {
				pluggablesGrid.addSelectionListener((GridSelectionListener) this);
			}
			// After the rebuild, the current row may hold a different field. The formula text is
			// refreshed from it; with no row object, the button is disabled and the area cleared.
			ExpressionField field = (ExpressionField) pluggablesGrid
					.getRowObject(pluggablesGrid.getCurrentRow());
			if (field != null) {
				formulaArea.setText(field
						.getExpressionText((FieldSandbox) pluginOf(SolutionSetup.this).getSandbox()));
			} else {
				formulaButton.setEnabled(false);
				formulaArea.setText("");
			}
			repaint();
		}	

		/**
		 * Orders each list by provider id, then by name within a provider. Fields are bucketed by
		 * getProviderId into a list indexed by provider, each bucket is sorted with
		 * Util.NAME_COMPARATOR, and the buckets are joined in index order. Grids are created on
		 * the first call; later calls only replace their rows.
		 */
		public void rebuildGrids(List<ExpressionField> inAvailable,
				List<ExpressionField> inPluggables) {
			ArrayList<ArrayList<ExpressionField>> availableArrays = new ArrayList<ArrayList<ExpressionField>>();
			ArrayList<ArrayList<ExpressionField>> usedArrays = new ArrayList<ArrayList<ExpressionField>>();
			ArrayList<ExpressionField> available = new ArrayList<ExpressionField>();
			ArrayList<ExpressionField> used = new ArrayList<ExpressionField>();
			availableArrays.add(new ArrayList<ExpressionField>());
			usedArrays.add(new ArrayList<ExpressionField>());
			if (inAvailable != null) {
				for (ExpressionField field : inAvailable) {
					int providerId = field.getProviderId();
					// Grows the bucket list until index providerId exists, filling any gap with
					// empty buckets. Example: with one bucket and a field of provider 3, buckets
					// 1, 2 and 3 are added. A negative provider id skips this step and fails at
					// get with IndexOutOfBoundsException.
					if (availableArrays.size() <= providerId) {
						int currentCapacity = availableArrays.size();
						availableArrays.ensureCapacity(providerId+1);
						for (int i = currentCapacity; i <= providerId; i++) {
							// add all the missing ArrayLists
							availableArrays.add(i, new ArrayList<ExpressionField>());
						}	
					}
					availableArrays.get(providerId).add(field);
				}
			}
			// Example: fields b (provider 2), z (provider 0) and a (provider 2) come out as z, a,
			// b.
			for (int i = 0; i < availableArrays.size(); i++) {
				ArrayList<ExpressionField> pointer = availableArrays.get(i);
				if (pointer != null && !pointer.isEmpty()) {
					Object[] sorted = pointer.toArray();
					Arrays.sort(sorted, Util.NAME_COMPARATOR);
					for (Object object : sorted) {
						available.add((ExpressionField)object);
					}
				}
			}
			if (inPluggables != null) {
				for (ExpressionField field : inPluggables) {
					int providerId = field.getProviderId();
					if (usedArrays.size() <= providerId) {
						int currentCapacity = usedArrays.size();
						usedArrays.ensureCapacity(providerId+1);
						for (int i = currentCapacity; i <= providerId; i++) {
							// add all the missing ArrayLists
							usedArrays.add(i, new ArrayList<ExpressionField>());
						}	
					}
					usedArrays.get(providerId).add(field);
				}
			}
			for (int i = 0; i < usedArrays.size(); i++) {
				ArrayList<ExpressionField> pointer = usedArrays.get(i);
				if (pointer != null && !pointer.isEmpty()) {
					Object[] sorted = pointer.toArray();
					Arrays.sort(sorted, Util.NAME_COMPARATOR);
					for (Object object : sorted) {
						used.add((ExpressionField)object);
					}
				}
			}
			// Both grids are created here on first use, which is why buildUi must call
			// rebuildGrids before touching them; each gets its own columns built from the same
			// sandbox.
			if (availableGrid == null) {
				availableGrid = new ExpressionGrid(
						createColumns(pluginOf(SolutionSetup.this).getSandbox()), available);
				availableGrid.setGridName("gridAvailable");
			} else {
				availableGrid.setRows(available);
			}
			if (pluggablesGrid == null) {
				pluggablesGrid = new ExpressionGrid(
						createColumns(pluginOf(SolutionSetup.this).getSandbox()), used);
				pluggablesGrid.setGridName("gridPluggables");
			} else {
				pluggablesGrid.setRows(used);
			}
		}
	}

	/**
	 * Modal dialog that edits a patch bundle. It covers the patch name and, for each non-patch
	 * bundle in the sandbox, whether the patch covers it and the two spinner values stored through
	 * addPatchedCollection. getResult returns 1 after a successful OK and 0 after Cancel.
	 */
	class PatchEditDialog extends ExtJDialog {
	
		private static final long serialVersionUID = 1L;

		/**
		 * Stays 0 until OK succeeds; in the code shown, nothing else sets it.
		 */
		private int result;
		private ResourceBundle bundle;
		private boolean readOnly;
		private SolutionBundle solution;
		public Sandbox sandbox;
		
		private ExtJPanel contentPanel = new ExtJPanel();
		private ExtJPanel headerPanel = new ExtJPanel();
		private ExtJLabel nameLabel = new ExtJLabel();
		private ExtJTextField nameField = new ExtJTextField();
		private ExtJPanel collectionsPanel = new ExtJPanel();
		private JScrollPane scrollPane = new JScrollPane();
		/**
		 * These six lists run in parallel: index i in each refers to the i-th listed bundle, its
		 * checkbox and its spinners, and onOk reads them by that same index.
		 */
		private ArrayList<SolutionBundle> collectionList = new ArrayList<SolutionBundle>();
		private ArrayList<ExtJCheckBox> checkBoxes = new ArrayList<ExtJCheckBox>();
		private ArrayList<JFormattedTextField> majorFields = new ArrayList<JFormattedTextField>();
		private ArrayList<ExtJSpinner> majorSpinners = new ArrayList<ExtJSpinner>();
		private ArrayList<JFormattedTextField> minorFields = new ArrayList<JFormattedTextField>();
		private ArrayList<ExtJSpinner> minorSpinners = new ArrayList<ExtJSpinner>();

		private FlowLayout flowLayout = new FlowLayout();
		private ExtJPanel buttonsPanel = new ExtJPanel();
		private Border border;
		private ExtJPanel buttonGroupPanel = new ExtJPanel();
		private ExtJButton okButton = new ExtJButton();
		private ExtJButton cancelButton = new ExtJButton();
		private ExtJButton helpButton = new ExtJButton();
		private GridLayout buttonLayout = new GridLayout();

		/**
		 * The content is built inside the constructor, so the solution and sandbox fields must be
		 * assigned before getFieldData runs.
		 */
		public PatchEditDialog(ResourceBundle bundle, String titleKey, Object[] msgArgs, SolutionBundle sbundle) {
			super(Client.getMainFrame(), bundle, titleKey, msgArgs, true);
			this.bundle = bundle;
			this.readOnly = false;
			this.solution = sbundle;
			this.sandbox = pluginOf(SolutionSetup.this).getSandbox();
			getFieldData();
		}

		/**
		 * Despite its name, this builds and packs the dialog; a failure is reported with context
		 * and leaves the dialog partly built.
		 */
		public void getFieldData() {
			setName("dlgPatchEdit");
			try {
				buildContent();
				pack();
			} catch (Exception e) {
				ErrorProcessing.reportWithContext(e, "Initialization error in SolutionSetup.UninstallDialog");
			}
		}

		public void buildContent() {
			// Setting up our dialog
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add( contentPanel, BorderLayout.CENTER );
			
			// Setting the layout for our content panel
			contentPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
			contentPanel.setLayout(new BorderLayout());
			contentPanel.add(buttonsPanel, BorderLayout.SOUTH);
			contentPanel.add(scrollPane, BorderLayout.CENTER);
			contentPanel.add(headerPanel, BorderLayout.NORTH);
			
			// Setting up the header (patch name field) of our panel
			nameLabel.setName("labelPatchName");
			nameLabel.setBundleText(bundle, "patch_name");
			nameField.setName("tfPatchName");
			nameLabel.setLabelFor(nameField);
			nameField.setText(solution.getName());
			headerPanel.setLayout(new ExtGridBagLayout());
			headerPanel.add(nameLabel, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, 
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 
					new Insets(2, 2, 2, 2), 0, 0));
			headerPanel.add(nameField, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, 
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 
					new Insets(2, 2, 2, 2), 0, 0));

			// Setting up our main panel in the content panel, contains the collection fields
			collectionsPanel.setLayout(new ExtGridBagLayout());
			// Only bundles that are not patches themselves are offered, so a patch cannot cover
			// another patch.
			for (SolutionBundle b : (Iterable<SolutionBundle>) sandbox.getSolutionBundles()) {
				if (!b.hasPatchedCollections()) {
					int curMajor = solution.getPatchStart(b);
					int curMinor = solution.getPatchEnd(b);
					boolean isSelected = true;
					
					// getPatchStart and getPatchEnd return -1 for a bundle this patch does not
					// cover. Such a row starts unchecked, showing the bundle's current major and
					// minor version. Example: an uncovered bundle at 2.07 shows 2 and 07,
					// unchecked.
					if (curMajor == -1 || curMinor == -1) {
						curMajor = b.getMajorVersion();
						curMinor = b.getMinorVersion();
						isSelected = false;
					}
					
					ExtJSpinner majorSpinner = new ExtJSpinner();
					ExtJSpinner minorSpinner = new ExtJSpinner();
					majorSpinner.bindBundle(bundle, "spinPatchCollectionMajor");
					minorSpinner.bindBundle(bundle, "spinPatchCollectionMinor");
					// Both spinners accept values from 0 up to Integer.MAX_VALUE in steps of 1.
					// The minor editor pads to two digits with the 00 pattern, so 7 is displayed
					// as 07.
					majorSpinner.setModel(new SpinnerNumberModel(curMajor, 0, Integer.MAX_VALUE, 1));
					minorSpinner.setModel(new SpinnerNumberModel(curMinor, 0, Integer.MAX_VALUE, 1));
					majorSpinner.setEditor(new JSpinner.NumberEditor(majorSpinner, "#"));
					minorSpinner.setEditor(new JSpinner.NumberEditor(minorSpinner, "00"));
					JFormattedTextField majorField = ((JSpinner.DefaultEditor)majorSpinner.getEditor()).getTextField();
					majorField.setHorizontalAlignment(JFormattedTextField.RIGHT);
					JFormattedTextField minorField = ((JSpinner.NumberEditor)minorSpinner.getEditor()).getTextField();
					minorField.setHorizontalAlignment(JFormattedTextField.RIGHT);
					ExtJCheckBox collectionCheckBox = new ExtJCheckBox();
					collectionCheckBox.setNameFromBundle(bundle, "cbCollection");
					collectionCheckBox.setSelected(isSelected);
					collectionList.add(b);
					checkBoxes.add(collectionCheckBox);
					majorFields.add(majorField);
					majorSpinners.add(majorSpinner);
					minorFields.add(minorField);
					minorSpinners.add(minorSpinner);
				}
			}
			// Row 0 holds the column headings, starting at column 1 because column 0 is the
			// checkbox column; bundle rows follow at row i+1.
			collectionsPanel.add(new ExtJLabel(bundle, "collection_name"), 
					new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0,
							GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
							new Insets(2, 2, 2, 2), 0, 0));
			collectionsPanel.add(new ExtJLabel(bundle, "major_version"), 
					new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0,
							GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
							new Insets(2, 2, 2, 2), 0, 0));
			collectionsPanel.add(new ExtJLabel(bundle, "minor_version"), 
					new GridBagConstraints( 3, 0, 1, 1, 0.0, 0.0,
							GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
							new Insets(2, 2, 2, 2), 0, 0));
			
			for (int i = 0; i < checkBoxes.size(); i++) {
				collectionsPanel.add(checkBoxes.get(i), 
						new GridBagConstraints( 0, i+1, 1, 1, 0.0, 0.0,
								GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
								new Insets(2, 2, 2, 2), 0, 0));
				collectionsPanel.add(new ExtJLabel(collectionList.get(i).getName()), 
						new GridBagConstraints( 1, i+1, 1, 1, 1.0, 0.0,
								GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
								new Insets(2, 2, 2, 2), 0, 0));
				collectionsPanel.add(majorSpinners.get(i), 
						new GridBagConstraints( 2, i+1, 1, 1, 0.0, 0.0,
								GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
								new Insets(2, 2, 2, 2), 0, 0));
				collectionsPanel.add(minorSpinners.get(i), 
						new GridBagConstraints( 3, i+1, 1, 1, 0.0, 0.0,
								GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
								new Insets(2, 2, 2, 2), 0, 0));
			}
			
			// A trailing empty label in the row after the last bundle takes all spare weight,
			// which pushes the bundle rows to the top.
			collectionsPanel.add(new ExtJLabel(), 
					new GridBagConstraints( 0, checkBoxes.size()+1, 4, 1, 1.0, 1.0,
							GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, 
							new Insets(2, 2, 2, 2), 0, 0));
			
			scrollPane.setPreferredSize(new Dimension(500, 500));
			scrollPane.getViewport().add(collectionsPanel);
			flowLayout.setAlignment(FlowLayout.RIGHT);
			flowLayout.setHgap(0);
			flowLayout.setVgap(0);
			buttonsPanel.setLayout(flowLayout);
			border = BorderFactory.createEmptyBorder(2, 0, 0, 0);
			buttonsPanel.setBorder(border);
			buttonGroupPanel.add(okButton, null);
			buttonGroupPanel.add(cancelButton, null);
			buttonGroupPanel.add(helpButton, null);
			buttonLayout.setHgap(5);
			buttonGroupPanel.setLayout(buttonLayout);
			buttonsPanel.add(buttonGroupPanel, null);
			okButton.setBundleText(bundle, "Ok");
			okButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					onOk(event);
				}
			});
			cancelButton.setBundleText(bundle, "Cancel");
			cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					onCancel(event);
				}
			});
			helpButton.setBundleText(bundle, "_Help");
			helpButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					onHelp(event);
				}
			});
			if (readOnly) {
				okButton.setEnabled(false);
				this.getRootPane().setDefaultButton(cancelButton);
			} else {
				this.getRootPane().setDefaultButton(okButton);
			}
		}

		/**
		 * Validates in order, showing a warning and keeping the dialog open on the first failure:
		 * at least one bundle must be checked, the name must not be blank, and it must differ,
		 * ignoring case, from every other bundle's name. Only then is the patch renamed and its
		 * coverage rebuilt.
		 */
		public void onOk(ActionEvent event) {
			// Set up a flag to check if any checkboxes are selected.
			boolean isCheckBoxChecked = false;

			for (ExtJCheckBox cb : checkBoxes) {
				if (cb.isSelected()) {
					isCheckBoxChecked = true;
					break;
				}
			}
			
			if (!isCheckBoxChecked) {
				MessageDialog.showConfirm(this,
						bundle.getString("PatchCollectionsWarning"),
						bundle.getString("PatchModifyWarning"),
						-1,
						1, 
						"PatchModifyWarning");
				return;
			}
			
			// No blank patch names.
			if (nameField.getText().trim().equals("")) {
				MessageDialog.showConfirm(this,
						bundle.getString("PatchNameWarning1"),
						bundle.getString("PatchModifyWarning"),
						-1,
						1, 
						"PatchModifyWarning");
				return;
			}
			
			// Patches have different name then all other collections
			for (SolutionBundle b : (Iterable<SolutionBundle>) sandbox.getSolutionBundles()) {
				// Compared by identity, so the patch may keep its own name; this test ignores
				// case, unlike solutionNameExists.
				if (b != solution && nameField.getText().equalsIgnoreCase(b.getName())) {
					MessageDialog.showConfirm(this,
							bundle.getString("PatchNameWarning2"),
							bundle.getString("PatchModifyWarning"),
							-1,
							1, 
							"PatchModifyWarning");
					return;
				}
			}

			solution.setName(nameField.getText());
			
			// Coverage is cleared and rebuilt from the checked rows, so unchecking a row removes
			// that bundle from the patch.
			solution.clearPatchedCollections();
			
			for (int i = 0; i < checkBoxes.size(); i++) {
				// The spinner text fields are parsed rather than the spinner models, so the text
				// shown is what gets stored; text that is not an integer throws
				// NumberFormatException.
				if (checkBoxes.get(i).isSelected()) {
					solution.addPatchedCollection(collectionList.get(i),
							Integer.parseInt(majorFields.get(i).getText()),
							Integer.parseInt(minorFields.get(i).getText()));
				}
			}
			// A result of 1 tells the caller to stamp and store the patch.
			result = 1;
			this.dispose();
		}
		
		public void onHelp(ActionEvent event) {
			openHelp("dlgPatchEdit");
		}		

		public void onCancel(ActionEvent event) {
			result = 0;
			this.dispose();
		}

		public int getResult() {
			return result;
		}
	}
	
	/**
	 * Modal dialog that edits a collection's name and its major.minor version. The lowest allowed
	 * version comes from the bundle's revision and build number. Focus and typing listeners reset
	 * invalid entries and adjust the minor spinner's minimum, and OK applies the name and version
	 * to the bundle.
	 */
	class CollectionEditDialog extends ExtJDialog implements ActionListener, FocusListener, DocumentListener {

		private static final long serialVersionUID = 1L;
		// tie to locale-specific resources
		private final ResourceBundle bundle = resources;
		/**
		 * Set to true whenever a field was reset after invalid input; applyEdits then closes with
		 * result 1 without applying the name or version. In this dialog, only Cancel sets it back
		 * to false.
		 */
		private boolean suppressEvents = false;
		private SolutionBundle solution;
		/**
		 * The version at open, used as the reset value and as the floor for minor when the major
		 * is not raised.
		 */
		private int originalMajor, originalMinor;
		/**
		 * The lowest version allowed, taken from the bundle's revision and build number.
		 */
		private int minMajor, minMinor;
		/**
		 * Field values captured when focus is gained and restored if the field is left blank; both
		 * are -1 until focus is first gained.
		 */
		private int lastMajorFocus = -1, lastMinorFocus = -1;
		private String editedName;
		private String originalName;
		private ExtJSpinner majorSpinner = new ExtJSpinner();
		private ExtJSpinner minorSpinner = new ExtJSpinner();
		private ExtJButton okButton = new ExtJButton();
		private ExtJButton cancelButton = new ExtJButton();
		private ExtJButton helpButton = new ExtJButton();
		private ExtJLabel setVersionLabel = new ExtJLabel();
		private ExtJLabel majorLabel = new ExtJLabel();
		private ExtJLabel minorLabel = new ExtJLabel();
		private ExtJLabel nameLabel = new ExtJLabel();
		private JFormattedTextField majorField = null;
		private JFormattedTextField minorField = null;
		private ExtJTextField nameField = new ExtJTextField();
		public ExtJTitledPanel versionPanel = new ExtJTitledPanel();
		private JPanel contentPanel = new JPanel();
		private JPanel centerPanel = new JPanel();
		private JPanel flowPanel = new JPanel();
		private JPanel buttonWrapper = new JPanel();
		private JPanel buttonPanel = new JPanel();
		private FlowLayout wrapLayout = new FlowLayout();
		private FlowLayout flowLayout = new FlowLayout();
		private GridLayout buttonGridLayout = new GridLayout();
		private Border emptyBorder = BorderFactory.createEmptyBorder(12, 12, 12,
				12);
		private BorderLayout borderLayout = new BorderLayout();
		private int result;

		/**
		 * Reads the original and minimum versions before buildUi, which builds the spinner models
		 * from them.
		 */
		public CollectionEditDialog(Frame owner, SolutionBundle solution) {
			
			super(owner, true);
			this.solution = solution;
			originalMajor = this.solution.getMajorVersion();
			originalMinor = this.solution.getMinorVersion();
			minMajor = this.solution.getRevision();
			minMinor = this.solution.getBuildNumber();

			editedName = this.solution.getName();
			originalName = this.solution.getName();
		
			try {
				buildUi();
				pack();
				validate();
			} catch (Exception e) {
				ErrorProcessing.reportQuietlyWithContext(e, bundle.getString("Init_error"));
			}
		}
		
		

		/**
		 * Returns 1 after OK and 0 after Cancel. An OK that fails validation leaves the value
		 * unchanged, which is still the default 0 for a new dialog.
		 */
		public int getFieldData() {
			return result;
		}

		private void buildUi() {
			// set up the spinners and bind their models and editors
			majorSpinner.setModel(new SpinnerNumberModel(originalMajor, minMajor, Integer.MAX_VALUE, 1));
			// The minor minimum depends on whether the collection is already at its minimum major.
			// Example: at version 2.05 with revision 2 and build 3, minor may go down to 3; with
			// revision 1 it stays at 5.
			minorSpinner.setModel(new SpinnerNumberModel(originalMinor, originalMajor == minMajor ? minMinor : originalMinor, Integer.MAX_VALUE, 1));

			majorSpinner.setEditor(new JSpinner.NumberEditor(majorSpinner, "#"));
			minorSpinner.setEditor(new JSpinner.NumberEditor(minorSpinner, "00"));

			majorField =
				((JSpinner.DefaultEditor)majorSpinner.getEditor()).getTextField();
			majorField.setHorizontalAlignment(JFormattedTextField.RIGHT);
			minorField = ((JSpinner.NumberEditor)minorSpinner.getEditor()).getTextField();
			minorField.setHorizontalAlignment(JFormattedTextField.RIGHT);
			this.setFormattedTitle(bundle, "dlgCollectionEdit", new Object[] { solution.getName()});
			setName("dlgCollectionEdit");

			nameField.setName("tfName");
			majorLabel.setName("labelMajor");
			minorLabel.setName("labelMinor");
			majorField.setName("tfMajor");
			minorField.setName("tfMinor");
			minorSpinner.setName("spinMinor");
			majorSpinner.setName("spinMajor");
			okButton.setName("bOk");
			cancelButton.setName("bCancel");

			nameLabel.setBundleText(bundle, "Name");
			nameLabel.setLabelFor(nameField);
			nameField.setText(editedName);
			
			majorLabel.setBundleText(bundle, "Major");
			majorLabel.setLabelFor(majorSpinner);
			majorField.setText(originalMajor+"");

			minorLabel.setBundleText(bundle, "Minor");
			minorLabel.setLabelFor(minorSpinner);
			// Pads a one-digit minor with a leading zero, matching the 00 editor pattern. Example:
			// 5 becomes 05, while 12 stays 12.
			minorField.setText( ((originalMinor+"").length() < 2 ? "0" : "") + originalMinor);

			setVersionLabel.setBundleText(bundle, "SetVersion");
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			helpButton.addActionListener(this);
			majorField.addFocusListener(this);
			minorField.addFocusListener(this);
			// Only the major field's document is listened to, so insertUpdate runs while the major
			// field is typed in; minor changes are checked on focus loss.
			majorField.getDocument().addDocumentListener(this);
			
			contentPanel.setLayout(new BorderLayout());
			contentPanel.setBorder(emptyBorder);

			centerPanel.setLayout(new ExtGridBagLayout());
			flowLayout.setAlignment(FlowLayout.LEFT);
			flowPanel.setLayout(flowLayout);

			versionPanel.setLayout(new ExtGridBagLayout());
			versionPanel.setTitleFromBundle(bundle, "Version_data");

			int rowNdx = 0;
			
			versionPanel.add(majorLabel, new GridBagConstraints(0, rowNdx, 1, 1, 1.0, 1.0,
							GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 6, 0), 1, 1));
			versionPanel.add(majorSpinner, new GridBagConstraints(1, rowNdx, 1, 1, 1.0, 1.0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 6, 6, 0), 1, 1));
			versionPanel.add(minorLabel, new GridBagConstraints(2, rowNdx, 1, 1, 1.0, 1.0,
							GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 6, 0), 1, 1));
			versionPanel.add(minorSpinner, new GridBagConstraints(3, rowNdx, 1, 1, 1.0, 1.0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 6, 6, 0), 1, 1));

			rowNdx = 0;
			centerPanel.add(nameLabel, new GridBagConstraints(0, rowNdx++, 2, 1, 0.0, 0.0,
							GridBagConstraints.WEST, 10, new Insets(0, 0, 0, 0), 1, 1));
			centerPanel.add(nameField, new GridBagConstraints(0, rowNdx++, 4, 1, 1.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 12, 0), 1, 1));
			centerPanel.add(versionPanel, new GridBagConstraints(0, rowNdx++, 1, 1, 1.0, 1.0, 
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 12, 0), 1, 1));

			buttonWrapper.setLayout(wrapLayout);
			buttonGridLayout.setHgap(5);
			wrapLayout.setAlignment(FlowLayout.RIGHT);
			wrapLayout.setHgap(0);
			wrapLayout.setVgap(0);
			buttonPanel.setLayout(buttonGridLayout);
			buttonWrapper.add(buttonPanel, null);

			buttonPanel.add(okButton, null);
			buttonPanel.add(cancelButton, null);
			buttonPanel.add(helpButton, null);

			contentPanel.add(centerPanel, BorderLayout.CENTER);
			contentPanel.add(buttonWrapper, BorderLayout.SOUTH);

			okButton.setBundleText(bundle, "Ok");
			cancelButton.setBundleText(bundle, "Cancel");
			helpButton.setBundleText(bundle, "_Help");

			this.getRootPane().setDefaultButton(okButton);

			this.setLayout(borderLayout);
			this.getContentPane().add(contentPanel, BorderLayout.CENTER);
			this.setResizable(true);
		}

		/**
		 * Validates the name only when it changed. A blank or duplicate name shows a message,
		 * refocuses the field and returns with the dialog still open. Both fields are then parsed,
		 * and the bundle's name and version are written only when they differ from the originals.
		 */
		private void applyEdits() {
			// find out what the user wants
			int newMajor = 0;
			int newMinor = 0;
			if (!suppressEvents) { // skip validation after a field value was reset
				// get name changes
				editedName = nameField.getText();
				if (!editedName.equals(originalName)) {
					boolean isBlank = isBlankName(editedName);
					// Passing true skips the selected bundle, which is the one being edited when
					// the dialog opens from the edit action.
					boolean isDupe = solutionNameExists(editedName, true);
					if (editedName == null || isBlank) {
						MessageDialog.showMessage(Client.getMainFrame(), this.bundle,
								"No_blank_name",
								this.bundle.getString("Blank_name"),
								0);
						nameField.requestFocus();
						return;
					} else if (isDupe) {
						MessageDialog.showMessage(Client.getMainFrame(), this.bundle,
								"Solution_name_exists",
								this.bundle.getString("Duplicate_name"),
								0);
						nameField.requestFocus();
						return;
					}
				}
				try {
					newMajor = Integer.parseInt(majorField.getText());
					newMinor = Integer.parseInt(minorField.getText());
				} catch (NumberFormatException e) {
					ErrorProcessing.report(e);
					return;
				}

				if (!editedName.equals(originalName)) {
					solution.setName(editedName);
				}
				// Major and minor are written together when either one differs. Example: going
				// from 2.05 to 2.06 writes both 2 and 6.
				if (newMajor != originalMajor || newMinor != originalMinor) {
					solution.setMajorVersion(newMajor);
					solution.setMinorVersion(newMinor);
					
				}
				this.dispose();

			} else {
				// When a field had been reset, the dialog closes here without reading the fields,
				// and result still becomes 1 below.
				this.dispose();
			}
			result = 1;
		}

		/**
		 * result is assigned after dispose but still within the same button event, before the
		 * caller's modal show returns.
		 */
		private void cancelEdits() {
			this.dispose();
			result = 0;
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			if (event.getSource() == cancelButton) {
				suppressEvents = false;
				cancelEdits();
			} else if (event.getSource() == okButton) {
				applyEdits();
			} else if (event.getSource() == helpButton) {
				openHelp("dlgCollectionVersionEditor");
			}
		}

		/**
		 * Remembers the value present when the field is entered, so blank input can be restored on
		 * focus loss.
		 */
		@Override
		public void focusGained(FocusEvent event) {
			if (event.getSource() == majorField) {
				lastMajorFocus = Integer.parseInt(majorField.getText());
			} else if (event.getSource() == minorField) {
				lastMinorFocus = Integer.parseInt(minorField.getText());
			}
		}

		/**
		 * Validates both fields whenever either one loses focus. Non-numeric text resets that
		 * field to its original value and shows a message; blank text restores the value saved on
		 * focus gain. The minor-field checks then keep the version from going below its minimum.
		 */
		@Override
		public void focusLost(FocusEvent event) {
			// get values
			int newMajor = 0;
			int newMinor = 0;
			try {
				newMajor = Integer.parseInt(majorField.getText());
			} catch (NumberFormatException e) {
				String exMsg = e.getMessage();
				// The pattern matches an exception message that quotes only whitespace, which is
				// treated as blank input; any other unparsable text counts as non-numeric.
				if (!Pattern.matches("^For input string: \\\"(\\s)*\\\"$", exMsg)) {
					suppressEvents = true;
					majorField.setText(originalMajor+"");
					MessageDialog.showMessage(bundle, "Numbers_only", "Digits_only", 0);
					return;
				} else { // blank input: restore the value from when the field gained focus
					majorField.setText(lastMajorFocus+"");
					return;
				}
			}
			try {
				newMinor = Integer.parseInt(minorField.getText());
			} catch (NumberFormatException e) {
				String exMsg = e.getMessage();
				if (!Pattern.matches("^For input string: \\\"(\\s)*\\\"$", exMsg)) {
					suppressEvents = true;
					minorField.setText(originalMinor+"");
					MessageDialog.showMessage(bundle, "Numbers_only", "Digits_only", 0);
					return;
				} else { // blank input: restore the value from when the field gained focus
					minorField.setText(lastMinorFocus+"");
					return;
				}
			}
			if (event.getSource() == minorField) {
				// A negative minor is rejected outright, before any comparison with the minimum.
				if (newMinor < 0) {
					suppressEvents = true;
					minorField.setText(originalMinor+"");
					MessageDialog.showMessage(bundle, "Numbers_only", "Negative_error", 0);
					return;
				} else if (newMajor <= originalMajor) {
					// The minor may not drop below minMinor at the minimum major,
					// nor below originalMinor otherwise.
					if (newMajor <= minMajor && newMinor < minMinor) {
						// Example: with minimum 2.07 and original 3.04, entering 2 and 05 fails
						// here because 5 < 7, and the minor resets to 04.
						suppressEvents = true;
						minorField.setText(originalMinor+"");
						MessageDialog.showMessage(bundle, "Can_t_decrease", "Decrease_error", 0);
						return;
					} else if (newMajor > minMajor && newMinor < originalMinor) {
						// Example: with the same bounds, entering 3 and 02 fails here because 3 >
						// 2 and 2 < 4.
						suppressEvents = true;
						minorField.setText(originalMinor+"");
						MessageDialog.showMessage(bundle, "Can_t_decrease", "Decrease_error", 0);
						return;
					}
				}
			}
		}

		/**
		 * Runs as text is inserted into the major field. It parses both fields, resetting either
		 * one that is not an integer, then adjusts the minor spinner's range. Raising the major by
		 * exactly one resets minor to 00, any higher major allows minor from 0, and dropping to
		 * the minimum major pulls minor up to the build number.
		 */
		@Override
		public void insertUpdate(DocumentEvent event) {
			int newMajor = 0;
			int newMinor = 0;
			// Validate the data as it's typed.
			try {
				
				newMajor = Integer.parseInt(majorField.getText());
			} catch (IllegalStateException e) {
				// ignored
			} catch (NumberFormatException e) {
				suppressEvents = true;
				majorField.setText(originalMajor + "");
				MessageDialog.showMessage(bundle, "Numbers_only", "Digits_only", 0);
				return;
			}
			try {
				newMinor = Integer.parseInt(minorField.getText());
			} catch (IllegalStateException e) {
				// ignored
			} catch (NumberFormatException e) {
				suppressEvents = true;
				minorField.setText(originalMinor + "");
				MessageDialog.showMessage(bundle, "Numbers_only", "Digits_only", 0);
				return;
			}
			if (event.getDocument() == majorField.getDocument()) {
				// Example: with original 3.04, a major reading 4 while minor still reads 04 resets
				// minor to 00 with minimum 0; a major of 5 only lowers the minimum to 0.
				if (newMajor == originalMajor+1 && newMinor == originalMinor) {
					((SpinnerNumberModel)minorSpinner.getModel()).setMinimum(0);
					minorField.setText("00");
				} else if (newMajor > originalMajor) {
					((SpinnerNumberModel)minorSpinner.getModel()).setMinimum(0);
				} else if (newMajor < 0) {
					suppressEvents = true;
					majorField.setText(originalMajor + "");
					MessageDialog.showMessage(bundle, "Numbers_only", "Negative_error", 0);
				} else if (newMajor == minMajor && newMinor < minMinor) {
					((SpinnerNumberModel)minorSpinner.getModel()).setValue(minMinor);
					((SpinnerNumberModel)minorSpinner.getModel()).setMinimum(minMinor);
					((SpinnerNumberModel)minorSpinner.getModel()).setMaximum(Integer.MAX_VALUE);
					((SpinnerNumberModel)minorSpinner.getModel()).setStepSize(1);
					// Example: with minimum 2.07, setting major to 2 while minor reads 05 raises
					// minor to 7 and makes 7 its floor.
					minorField.setText(minMinor+"");
				} else if (newMajor < minMajor) {
					// A major below the minimum is reverted, and minor is restored to its original
					// value with that value as its floor.
					suppressEvents = true;
					majorField.setText(originalMajor + "");
					MessageDialog.showMessage(bundle, "Can_t_decrease", "Decrease_error", 0);
					((SpinnerNumberModel)minorSpinner.getModel()).setValue(originalMinor);
					((SpinnerNumberModel)minorSpinner.getModel()).setMinimum(originalMinor);
					((SpinnerNumberModel)minorSpinner.getModel()).setMaximum(Integer.MAX_VALUE);
					((SpinnerNumberModel)minorSpinner.getModel()).setStepSize(1);
					minorField.setText(originalMinor + "");
				}
			} 
		}

		/**
		 * Deletions are not validated while typing; focusLost and applyEdits check the result
		 * instead.
		 */
		@Override
		public void removeUpdate(DocumentEvent event) {
		}

		@Override
		public void changedUpdate(DocumentEvent event) {
		}
	}

	/**
	 * Modal dialog that collects UninstallOptions: delete versus uninstall, and for uninstall
	 * whether UDFs and referenced items are removed. getResult returns 1 after OK, when options
	 * holds the choices, and 0 after Cancel.
	 */
	class UninstallDialog extends ExtJDialog {

		private static final long serialVersionUID = 1L;
		
		/**
		 * Starts from the UninstallOptions defaults and is read by the uninstall action after OK.
		 */
		public UninstallOptions options = new UninstallOptions();
		private int result;
		private ResourceBundle bundle;
		private boolean readOnly;
		private ExtJPanel contentPanel = new ExtJPanel();
		private ExtJPanel optionsPanel = new ExtJPanel();
		private ExtJTitledPanel udfPanel = new ExtJTitledPanel();
		private ButtonGroup udfGroup = new ButtonGroup();
		private ExtJRadioButton removeUdfsButton;
		private ExtJRadioButton keepUdfsButton;
		private ExtJTitledPanel referencedPanel = new ExtJTitledPanel();
		private ButtonGroup referencedGroup = new ButtonGroup();
		private ExtJRadioButton removeReferencedButton;
		private ExtJRadioButton keepReferencedButton;
		private ExtJTitledPanel warningPanel = new ExtJTitledPanel();
		private ExtJLabel warningLabel = new ExtJLabel();
		private ExtJTitledPanel deletePanel = new ExtJTitledPanel();
		private ButtonGroup deleteGroup = new ButtonGroup();
		private ExtJRadioButton deleteButton;
		private ExtJRadioButton uninstallButton;
		private FlowLayout flowLayout = new FlowLayout();
		private ExtJPanel buttonRow = new ExtJPanel();
		private Border border;
		private ExtJPanel buttonGroupPanel = new ExtJPanel();
		private ExtJButton okButton = new ExtJButton();
		private ExtJButton cancelButton = new ExtJButton();
		private ExtJButton helpButton = new ExtJButton();
		private GridLayout buttonLayout = new GridLayout();


		/**
		 * The title is formatted from titleKey and msgArgs, and the content is built immediately
		 * through getFieldData.
		 */
		public UninstallDialog(ResourceBundle bundle, String titleKey, Object[] msgArgs) {
			super(Client.getMainFrame(), bundle, titleKey, msgArgs, true);
			this.bundle = bundle;
			this.readOnly = false;
			getFieldData();
		}

		public void getFieldData() {
			setName("dlgSolutionUninstall");
			try {
				buildContent();
				pack();
			} catch (Exception e) {
				ErrorProcessing.reportWithContext(e, "Initialization error in SolutionSetup.UninstallDialog");
			}
		}

		public void buildContent() {
			// Setting up our dialog
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add( contentPanel, BorderLayout.CENTER );
			
			// Setting the layout for our content panel
			contentPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
			contentPanel.setLayout(new BorderLayout());
			contentPanel.add(buttonRow, BorderLayout.SOUTH);
			contentPanel.add(optionsPanel, BorderLayout.CENTER);
			
			// Setting the layout for our options panel
			optionsPanel.setLayout(new ExtGridBagLayout());
			
			// Naming our panels
			udfPanel.setName("panelUDFOptions");
			referencedPanel.setName("panelReferenced");
			deletePanel.setName("panelDelUnin");
			
			// Setting titles for our panels
			udfPanel.setTitleFromBundle(bundle, "OptionTitle_UDFs");
			referencedPanel.setTitleFromBundle(bundle, "OptionTitle_Referenced");
			deletePanel.setTitleFromBundle(bundle, "OptionTitle_DelUnin");

			// Setting layouts for our panels
			udfPanel.setLayout(new ExtGridBagLayout());
			referencedPanel.setLayout(new ExtGridBagLayout());
			deletePanel.setLayout(new ExtGridBagLayout());

			// Setting up the warning panel/label
			warningPanel.setName("panelWarning");
			warningPanel.setTitleFromBundle(bundle, "OptionTitle_Warning");
			warningPanel.setLayout(new BorderLayout());
			warningLabel.setName("labelWarningText");
			warningLabel.setBundleText(bundle, "WarningMessage");
			
			// Setting up our buttons, groups, and defaults
			removeUdfsButton = new ExtJRadioButton(bundle, "udfs_remove");
			keepUdfsButton = new ExtJRadioButton(bundle, "udfs_keep");
			removeReferencedButton = new ExtJRadioButton(bundle, "referenced_remove");
			keepReferencedButton = new ExtJRadioButton(bundle, "referenced_keep");
			deleteButton = new ExtJRadioButton(bundle, "remove_delete");
			uninstallButton = new ExtJRadioButton(bundle, "remove_uninstall");
			removeUdfsButton.setName("rbRemoveUDFs");
			keepUdfsButton.setName("rbKeepUDFs");
			removeReferencedButton.setName("rbRemoveReferenced");
			keepReferencedButton.setName("rbKeepReferenced");
			deleteButton.setName("rbDelete");
			uninstallButton.setName("rbUninstall");
			udfGroup.add(removeUdfsButton);
			udfGroup.add(keepUdfsButton);
			referencedGroup.add(removeReferencedButton);
			referencedGroup.add(keepReferencedButton);
			deleteGroup.add(deleteButton);
			deleteGroup.add(uninstallButton);
			
			// A published solution bundle can't be deleted.
			if (getSelectedBundle().isPublished()) {
				// A published bundle keeps only the uninstall choice: the delete radio button is
				// disabled and bound to a locked variant of its text.
				deleteButton.setEnabled(false);
				deleteButton.bindBundle(bundle, "remove_delete_locked");
				options.deleteData = false;
			}

			// Default our options
			removeUdfsButton.setSelected(options.removeUdfs);
			// The radio states mirror options at open, so a published bundle opens with uninstall
			// selected.
			keepUdfsButton.setSelected(!options.removeUdfs);
			removeReferencedButton.setSelected(options.removeReferenced);
			keepReferencedButton.setSelected(!options.removeReferenced);
			deleteButton.setSelected(options.deleteData);
			uninstallButton.setSelected(!options.deleteData);
			
			warningPanel.add(warningLabel, BorderLayout.CENTER);
			warningPanel.add(
					new ExtJLabel(ImageUtil.loadToolbarIcon("warnovl.png")),
					BorderLayout.WEST);
			
			// Deleting makes the UDF and referenced choices irrelevant, so they start disabled;
			// the radio listeners below toggle them when the user switches.
			if (options.deleteData) {
				removeReferencedButton.setEnabled(false);
				keepReferencedButton.setEnabled(false);
				removeUdfsButton.setEnabled(false);
				keepUdfsButton.setEnabled(false);
				warningLabel.setEnabled(false);
			}
			
			udfPanel.add(removeUdfsButton, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0, 
						GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
						new Insets(2, 2, 2, 2), 0, 0));
			udfPanel.add(keepUdfsButton, new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, 
						GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
						new Insets(2, 2, 2, 2), 0, 0));
			referencedPanel.add(removeReferencedButton, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, 
						GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
						new Insets(2, 2, 2, 2), 0, 0));
			referencedPanel.add(keepReferencedButton, new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, 
						GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
						new Insets(2, 2, 2, 2), 0, 0));
			deletePanel.add(uninstallButton, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, 
						GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
						new Insets(2, 2, 2, 2), 0, 0));
			deletePanel.add(deleteButton, new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, 
						GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
						new Insets(2, 2, 2, 2), 0, 0));
			optionsPanel.add(deletePanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
							GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, 
							new Insets(0, 0, 0, 0), 0, 0));
			optionsPanel.add(warningPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
							GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, 
							new Insets(0, 0, 0, 0), 0, 0));
			optionsPanel.add(udfPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
							GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, 
							new Insets(0, 0, 0, 0), 0, 0));
			optionsPanel.add(referencedPanel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
							GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, 
							new Insets(0, 0, 0, 0), 0, 0));
			
			deleteButton.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent event) {
							// Selecting delete disables the uninstall-only choices; the uninstall
							// listener below re-enables them.
							if (deleteButton.isSelected()) {
								removeReferencedButton.setEnabled(false);
								keepReferencedButton.setEnabled(false);
								removeUdfsButton.setEnabled(false);
								keepUdfsButton.setEnabled(false);
								warningLabel.setEnabled(false);
							}	
						}
					});
			uninstallButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					if (uninstallButton.isSelected()) {
						removeReferencedButton.setEnabled(true);
						keepReferencedButton.setEnabled(true);
						removeUdfsButton.setEnabled(true);
						keepUdfsButton.setEnabled(true);
						warningLabel.setEnabled(true);
					}	
				}
			});

			flowLayout.setAlignment(FlowLayout.RIGHT);
			flowLayout.setHgap(0);
			flowLayout.setVgap(0);
			buttonRow.setLayout(flowLayout);
			border = BorderFactory.createEmptyBorder(2, 0, 0, 0);
			buttonRow.setBorder(border);
			buttonGroupPanel.add(okButton, null);
			buttonGroupPanel.add(cancelButton, null);
			buttonGroupPanel.add(helpButton, null);
			buttonLayout.setHgap(5);
			buttonGroupPanel.setLayout(buttonLayout);
			buttonRow.add(buttonGroupPanel, null);
			okButton.setBundleText(bundle, "Ok");
			okButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					onOk(event);
				}
			});
			cancelButton.setBundleText(bundle, "Cancel");
			cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					onCancel(event);
				}
			});
			helpButton.setBundleText(bundle, "_Help");
			helpButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					onHelp(event);
				}
			});
			if (readOnly) {
				okButton.setEnabled(false);
				this.getRootPane().setDefaultButton(cancelButton);
			} else {
				this.getRootPane().setDefaultButton(okButton);
			}
		}

		/**
		 * Copies the selected radio buttons into options. Each group starts with one button
		 * selected, and a ButtonGroup keeps one selected, so each option is written.
		 */
		public void onOk(ActionEvent event) {
			if (keepUdfsButton.isSelected()) {
				options.removeUdfs = false;
			} else if (removeUdfsButton.isSelected()) {
				options.removeUdfs = true;
			}
			if (keepReferencedButton.isSelected()) {
				options.removeReferenced = false;
			} else if (removeReferencedButton.isSelected()) {
				options.removeReferenced = true;
			}
			if (deleteButton.isSelected()) {
				options.deleteData = true;
			} else if (uninstallButton.isSelected()) {
				options.deleteData = false;
			}
			result = 1;
			this.dispose();
		}
		
		public void onHelp(ActionEvent event) {
			openHelp("dlgUninstallCollection");
		}		

		public void onCancel(ActionEvent event) {
			result = 0;
			this.dispose();
		}

		public int getResult() {
			return result;
		}
	}
	

	/**
	 * Choices passed to SolutionBundle.uninstall. The defaults are uninstall rather than delete,
	 * with UDFs and referenced items removed.
	 */
	public class UninstallOptions {
		public boolean deleteData = false;
		public boolean removeUdfs = true;
		public boolean removeReferenced = true;
	}

	/**
	 * Modal prompt for one password per locked bundle, in bundle order. With more than one bundle,
	 * a use-for-all checkbox lets the first password stand for the rest.
	 */
	public class UpdatePasswordsDialog extends ExtJDialog implements ActionListener {
	
		private static final long serialVersionUID = 1L;
	
		/**
		 * Starts at 1, so closing without OK counts as not confirmed; OK sets 0, and isConfirmed
		 * tests for 0.
		 */
		private int result = 1;
		private ExtJButton okButton = new ExtJButton();
		private ExtJButton cancelButton = new ExtJButton();
		private ExtJCheckBox useForAllBox = new ExtJCheckBox();
		private ExtJLabel useForAllLabel = new ExtJLabel();
		/**
		 * Filled by OK with one entry per field in field order, so index i matches bundles[i].
		 */
		private List<String> passwords = new ArrayList<String>();
		private final SolutionBundle[] bundles;
		private List<ExtJLabel> passwordLabels;
		private List<ExtJPasswordField> passwordFields;
	
		/**
		 * Needs at least one bundle, because buildUi reads the first label and field
		 * unconditionally.
		 */
		public UpdatePasswordsDialog(List<SolutionBundle> bundles) {
			this.bundles = bundles.toArray(new SolutionBundle[0]);
			this.setLayout(new ExtGridBagLayout());
			buildUi();
		}
	
		private void buildUi() {
			okButton.setName("bOk");
			cancelButton.setName("bCancel");
			useForAllLabel.setName("labelUseForAll");
			useForAllBox.setName("cbUserForAll");
			okButton.setText(resources.getString("Ok"));
			okButton.addActionListener(this);
			cancelButton.setText(resources.getString("Cancel"));
			cancelButton.addActionListener(this);
	
			useForAllLabel.setLabelFor(useForAllBox);
			useForAllLabel.setText(resources.getString("UseForAll"));
			useForAllBox.addActionListener(this);
	
			passwordLabels = new ArrayList<ExtJLabel>();
			passwordFields = new ArrayList<ExtJPasswordField>();
	
			for (int i = 0; i < bundles.length; i++) {
				ExtJPasswordField pwd = new ExtJPasswordField();
				ExtJLabel lbl = new ExtJLabel();
	
				pwd.setName("tfPassword" + (i + 1));
				passwordFields.add(pwd);
				lbl.setLabelFor(pwd);
				lbl.setText("<html><body><strong>" + bundles[i].getName()
						+ ":</strong></body></html>");
				lbl.setName("labelPassword" + (i + 1));
				passwordLabels.add(lbl);
			}
	
			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
	
			JPanel firstPwdRow = new JPanel();
			firstPwdRow.setLayout(new GridLayout());
			firstPwdRow.add(passwordLabels.get(0));
			firstPwdRow.add(passwordFields.get(0));
			panel.add(firstPwdRow);
	
			// The checkbox row appears only with two or more bundles, placed between the first
			// password and the rest.
			if (passwordLabels.size() > 1) {
				JPanel useForAllRow = new JPanel();
				useForAllRow.setLayout(new FlowLayout(FlowLayout.RIGHT));
				useForAllRow.add(useForAllBox);
				useForAllRow.add(useForAllLabel);
				panel.add(useForAllRow);
			}
	
			JPanel pwdRows = new JPanel();
			// Rows for the second bundle onward. With a single bundle this asks for zero rows,
			// which GridLayout accepts because the column count is nonzero.
			pwdRows.setLayout(new GridLayout(passwordLabels.size() - 1, 2));
			for (int i = 1; i < passwordLabels.size(); i++) {
				pwdRows.add(passwordLabels.get(i));
				pwdRows.add(passwordFields.get(i));
			}
			panel.add(pwdRows);
	
			panel.setBorder(new EmptyBorder(5, 5, 5, 5));
	
			JScrollPane scroller = new JScrollPane(panel);
	
			JPanel content = new JPanel();
			content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
			ExtJLabel mainMessage = new ExtJLabel();
			mainMessage.setText(resources.getString("EnterPasswordsPrompt"));
			mainMessage.setName("labelEnterPasswords");
			content.add(mainMessage);
			content.add(scroller);
	
			JPanel buttonRow = new JPanel();
			buttonRow.setLayout(new FlowLayout(FlowLayout.RIGHT));
			buttonRow.add(okButton);
			buttonRow.add(cancelButton);
			content.add(buttonRow);
	
			add(content, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
					new Insets(1, 1, 1, 1), 0, 0));
			this.setIconImage(ImageUtil.loadIcon("r3logo16.gif").getImage());
			this.setBundleTitle(resources, "Locked_Collections");
			this.getRootPane().setDefaultButton(okButton);
			pack();
		}
	
		public List<String> getFieldData() {
			return passwords;
		}
	
		public boolean isConfirmed() {
			return result == 0;
		}
	
		private void collectPasswords() {
			for (int i = 0; i < passwordFields.size(); i++) {
				// Disabled fields are still read, so with use-for-all their contents are
				// collected, while checkRefIntegrity uses only the first entry.
				passwords.add(new String(passwordFields.get(i).getPassword()));
			}
		}
	
		public boolean isUseForAll() {
			return useForAllBox.isSelected();
		}
	
		@Override
		public void actionPerformed(ActionEvent event) {
			if (event.getSource() == okButton) {
				collectPasswords();
				result = 0;
				this.dispose();
			} else if (event.getSource() == useForAllBox) {
				// toggle all the password fields except for the first one
				for (int i = 1; i < passwordFields.size(); i++) {
					passwordFields.get(i).setEnabled(!useForAllBox.isSelected());
				}
			} else {
				result = 1;
				this.dispose();
			}
		}
	}
	
	/**
	 * Read-only grid of ExpressionField rows, used for both sides of the pluggables tab.
	 */
	public class ExpressionGrid extends DefaultRowObjectListGrid {
		
		private static final long serialVersionUID = 1L;

		public ExpressionGrid(List<CategoryFieldColumnObjectModel.ModelColumnObject> aColumns, List<ExpressionField> expressionList) {
			super(expressionList, aColumns, false, true);
			setGridName("gridExpressionListGrid");
			GridColumnModel cc = getGridColumnModel();
			cc.moveColumn(0, 128);
			cc.moveColumn(1, 128);
			setSelectionMode(2);
			setSelectionStyle(4);
			setColumnResizePolicy(2);
			setRowResizePolicy(2);
		}
		
		@Override
		public boolean isCellEditable(int row, int col) {
			return false;
		}

		@Override
		public Object createRowObject() {
			// Supplies a blank ExpressionField whenever the base grid asks for a new row object.
			return new ExpressionField();
		}
		@Override
		public int getNumRows() {
			return super.getNumRows()-1;
		}

	}

	/**
	 * Shared by the panel, its dialogs and the copyWord lookup; it is loaded once when the class
	 * initializes.
	 */
	public static ResourceBundle resources = ExtResourceBundle.loadBundle("setup.SolutionSetup");

	/**
	 * Source of the sandbox and of the tree whose selection drives this panel; only the
	 * one-argument constructor sets it.
	 */
	private SolutionsPlugin plugin;
	
	private Dimension paneMinimumSize = new Dimension(100, 150);
	/**
	 * Set when a change is reported through showNewSolution; checkRefIntegrity clears it when it
	 * finds nothing changed.
	 */
	private boolean newSolutionPending = false;
	/**
	 * Gates the editing controls; it changes only through setEditMode, which startEditing and
	 * stopEditing call.
	 */
	private boolean editMode = false;
	private boolean ready = true;
	
	private ExtJButton collapseButton = new ExtJButton();
	private ExtJButton copyButton = new ExtJButton();
	private ExtJButton expandButton = new ExtJButton();
	private ExtJToggleButton globalToggle = new ExtJToggleButton();
	private ExtJButton lockButton = new ExtJButton();
	private ExtJButton mergeButton = new ExtJButton();
	private ExtJButton newButton = new ExtJButton();
	private ExtJButton renameButton = new ExtJButton();
	private ExtJButton riButton = new ExtJButton();
	private ExtJButton uninstallButton = new ExtJButton();
	private ExtJButton unlockButton = new ExtJButton();
	private ExtJButton createPatchButton = new ExtJButton();
	private ExtJPanel detailsPanel;
	private ExtJLabel buildLabel = new ExtJLabel();
	private ExtJLabel modifiedByLabel = new ExtJLabel();
	private ExtJLabel modifiedDateLabel = new ExtJLabel();
	private ExtJLabel signedByLabel = new ExtJLabel();
	private ExtJLabel versionLabel = new ExtJLabel();
	private ExtJTextField buildField = new ExtJTextField();
	private ExtJTextField modifiedByField = new ExtJTextField();
	private ExtJTextField modifiedDateField = new ExtJTextField();
	private ExtJTextField signedByField = new ExtJTextField();
	private ExtJTextField versionField = new ExtJTextField();
	/**
	 * Shared formatter for the last-modified field, used by both showNewSolution and
	 * updateDetailFields.
	 */
	private FieldFormat dateFormat = new FieldDateData.StyleDateFormat(
			3, 0, true);
	private ExtJToolBar actionToolBar = new ExtJToolBar();
	private ExtJTabbedPane tabbedPane;
	private SolutionTreePanel treePanel;
	private PluggablesEditPanel pluggablesPanel;
	/**
	 * Localized word used in copy names of the form Name (word n); copySolution and
	 * matchingCopyNames build their patterns from it.
	 */
	private String copyWord = resources.getString("Copy");

	public SolutionSetup() {
		initComponents();
	}

	public SolutionSetup(SolutionsPlugin solPlugin) {
		plugin = solPlugin;
		initComponents();
	}
	
	/**
	 * Expects components 0 and 1 of the bar to be ExtJMenu instances, or the casts throw. New and
	 * Create patch are inserted at the top of the first menu, and the second menu is cleared and
	 * rebuilt from the button actions.
	 */
	public void setupMenus(JMenuBar menuBar) {
		ExtJMenu editMenu = (ExtJMenu)menuBar.getComponent(0);
		ExtJMenu runMenu = (ExtJMenu)menuBar.getComponent(1);

		editMenu.insertActionItem(newButton.getExtAction(), 0);
		editMenu.insertActionItem(createPatchButton.getExtAction(), 1);

		runMenu.removeAll();
		runMenu.setEnabled(true);
		runMenu.addActionItem(renameButton.getExtAction());
		runMenu.addActionItem(copyButton.getExtAction());
		runMenu.addActionItem(uninstallButton.getExtAction());
		runMenu.addActionItem(lockButton.getExtAction());
		runMenu.addActionItem(unlockButton.getExtAction());
		runMenu.addSeparator();
		runMenu.addActionItem(riButton.getExtAction());
		runMenu.addActionItem(mergeButton.getExtAction());
		runMenu.addSeparator();
		runMenu.addActionItem(globalToggle.getExtAction());
	}

	/**
	 * Resolves the selection from the plugin's tree on each call rather than caching it. A node
	 * whose user object is not a SolutionBundle counts as no selection.
	 */
	private SolutionBundle getSelectedBundle() {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) plugin.getTree().getLastSelectedPathComponent();
		if (node == null) {
			return null;
		} else if (node.getUserObject() instanceof SolutionBundle) {
			return (SolutionBundle)node.getUserObject();
		} else {
			return null;
		}
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}
	
	/**
	 * Switches the panel into edit mode and refreshes the tree and the
	 * detail fields.
	 */
	public void startEditing() {
		// The tree is rebuilt first, so updateDetailFields, through refreshState, applies the
		// selected bundle to the new tree with edit mode already on.
		setEditMode(true);
		refreshTree();
		updateDetailFields();
		repaint();
	}

	/**
	 * Leaves edit mode and refreshes the detail fields.
	 */
	public void stopEditing() {
		// The tree is kept; the detail refresh reapplies the bundle to it with edit mode off.
		setEditMode(false);
		updateDetailFields();
		repaint();
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean value) {
		this.ready = value;
	}

	/**
	 * Recomputes the enabled state of the toolbar actions and the description field. In edit mode,
	 * New is always on and the reference check is on only if the sandbox has bundles. The rest
	 * depends on the selection: nothing without one, Unlock and Uninstall for a published bundle,
	 * and the editing actions for an unpublished one, with Create patch and Merge limited to
	 * non-patch bundles.
	 */
	private void updateButtonStates() {
		if (editMode) {
			newButton.setEnabled(true);

			if (!pluginOf(SolutionSetup.this).getSandbox().getSolutionBundles().isEmpty()) {
				riButton.setEnabled(true);
			} else {
				riButton.setEnabled(false);
			}

			if (getSelectedBundle() == null) {
				unlockButton.setEnabled(false);
				lockButton.setEnabled(false);
				uninstallButton.setEnabled(false);
				modifiedByField.setEnabled(false);
				mergeButton.setEnabled(false);
				renameButton.setEnabled(false);
				copyButton.setEnabled(false);
				createPatchButton.setEnabled(false);
				// This early return skips the pluggables update at the end, leaving that tab's
				// controls as they were.
				return;
			} else {
				uninstallButton.setEnabled(true);
				if (getSelectedBundle().isPublished()) {
					unlockButton.setEnabled(true);
					lockButton.setEnabled(false);
					modifiedByField.setEnabled(false);
					mergeButton.setEnabled(false);
					renameButton.setEnabled(false);
					copyButton.setEnabled(false);
					createPatchButton.setEnabled(false);
				} else {
					unlockButton.setEnabled(false);
					lockButton.setEnabled(true);
					modifiedByField.setEnabled(true);
					renameButton.setEnabled(true);
					copyButton.setEnabled(true);
					if (getSelectedBundle().hasPatchedCollections()) {
						createPatchButton.setEnabled(false);
						mergeButton.setEnabled(false);
					} else {
						createPatchButton.setEnabled(true);
						mergeButton.setEnabled(true);
					}
				}
			}
		} else {
			// Outside edit mode every action handled here is off; expand, collapse and the global
			// toggle are managed elsewhere.
			unlockButton.setEnabled(false);
			lockButton.setEnabled(false);
			uninstallButton.setEnabled(false);
			modifiedByField.setEnabled(false);
			mergeButton.setEnabled(false);
			renameButton.setEnabled(false);
			copyButton.setEnabled(false);
			newButton.setEnabled(false);
			riButton.setEnabled(false);
			createPatchButton.setEnabled(false);
		}
		pluggablesPanel.applyEditState();
	}
	
	/**
	 * true goes through showNewSolution for the selected bundle, while false only clears the flag
	 * and leaves bundle state alone.
	 */
	public void setNewSolutionPending(boolean isPending) {
		if (isPending) {
			SolutionBundle selectedBundle = getSelectedBundle();
			showNewSolution(isPending, selectedBundle);
		} else {
			newSolutionPending = isPending;
		}
	}
	
	/**
	 * Sets the pending flag. When pending with a target, it marks that bundle temporary, records
	 * it, shows its description and stamps it with the current time; with a null target only the
	 * flag changes.
	 */
	public void showNewSolution(boolean isPending, SolutionBundle targetBundle) {
		newSolutionPending = isPending;
		if (isPending && targetBundle != null) {
			targetBundle.setTemporary(isPending);
			// This runs on every pending change, not only on removal, so removedBundles also
			// collects edited bundles.
			getRemovedBundles().add(targetBundle);
			modifiedByField.setText(targetBundle.getDescription());
			// The timestamp is the current time in milliseconds and is formatted back through
			// dateFormat for display.
			targetBundle.setTimestamp((new Date()).getTime());
			modifiedDateField
					.setText(FieldDateData.formatDate(
							GregorianCalendar.getInstance(), targetBundle.getTimestamp(),
							dateFormat));
		}
	}

	public boolean isNewSolutionPending() {
		return newSolutionPending;
	}

	/**
	 * Builds every action, the tabs and the details strip. Each action is created against the
	 * resource bundle, given a resource key and installed on its button; setupMenus later reuses
	 * those same actions for the menus.
	 */
	private void initComponents() {
		collapseButton.setName("bCollapse");
		copyButton.setName("bCopy");
		expandButton.setName("bExpand");
		globalToggle.setName("bGlobal");
		lockButton.setName("bLock");
		mergeButton.setName("bMerge");
		newButton.setName("bNew");
		renameButton.setName("bRename");
		riButton.setName("bRI");
		uninstallButton.setName("bUninstall");
		unlockButton.setName("bUnlock");
		createPatchButton.setName("bCreatePatch");

		actionToolBar.setName("toolbarSolutionActions");
		buildLabel.setName("labelBuildNumber");
		versionLabel.setName("labelVersionNumber");
		modifiedDateLabel.setName("labelLastModifiedDate");
		modifiedByLabel.setName("labelLastModifiedBy");
		signedByLabel.setName("labelSignedBy");
		signedByField.setName("tfSignedby");
		buildField.setName("tfBuildNumber");
		versionField.setName("tfVersionNumber");
		modifiedDateField.setName("tfLastModifiedDate");
		modifiedByField.setName("tfLastModifiedBy");

		copyButton.setMargin(new Insets(2, 2, 2, 2));
		copyButton.setText("C");
		copyButton.setMargin(new Insets(2, 2, 2, 2));
		newButton.setText("N");
		newButton.setMargin(new Insets(2, 2, 2, 2));

		ExtAction action;

		action = new ExtAction(resources, "Copy_button", "Copy_Solution", ImageUtil.loadMenuIcon("copy.png")) {
			@Override
			public void actionPerformed(ActionEvent event) {
				copySolution();
			}
		};
		action.setResourceKey("CopySolution");
		copyButton.installAction(action);

		// Installed on renameButton. Patch bundles open PatchEditDialog and others open
		// CollectionEditDialog, and a confirmed edit stamps the time and reports the change. It
		// relies on a selected bundle; updateButtonStates enables this button only when one
		// exists.
		action = new ExtAction(resources, "editButton", "Edit_Tip", ImageUtil.loadMenuIcon("edit.png")) {
			@Override
			public void actionPerformed(ActionEvent event) {
				SolutionBundle sb = selectedBundleOf(SolutionSetup.this);
				if (sb.hasPatchedCollections()) {
					PatchEditDialog ped = new PatchEditDialog(resources, "edit_patch_0", 
							new Object[] { selectedBundleOf(SolutionSetup.this).getName() }, sb);
					ped.show();
					if (ped.getResult() == 1) {
						// Only the patch branch sets the client version; the collection branch
						// refreshes the detail fields instead.
						sb.setTimestamp((new Date()).getTime());
						sb.setVersion(Client.getCurrentVersion());
						onSolutionChanged();
						
					}
				} else {
					CollectionEditDialog ced = new CollectionEditDialog(Client.getMainFrame(), sb);
					ced.showRelativeTo(Client.getMainFrame());
					if (ced.getFieldData() == 1) {
						sb.setTimestamp((new Date()).getTime());
						updateDetailFields();
						onSolutionChanged();
					}
				}
			}
		};
		action.setResourceKey("RenameSolution");
		renameButton.installAction(action);

		action = new ExtAction(resources, "New", "New_Solution",
				ImageUtil.loadMenuIcon("collectionnew.png")) {
			@Override
			public void actionPerformed(ActionEvent event) {
				// The draft bundle gets a unique default name and the current user, but it joins
				// the sandbox only if the dialog is confirmed; Cancel drops it.
				SolutionBundle temp = new SolutionBundle(pluginOf(SolutionSetup.this).getSandbox()
								.getSolutionBundles().makeUniqueName(
										resources
												.getString("Default_Name")),
						Client.getCurrentUser().getName(), pluginOf(SolutionSetup.this).getSandbox());
				CollectionEditDialog ced = new CollectionEditDialog(Client.getMainFrame(), temp);
				ced.showRelativeTo(Client.getMainFrame());
				if (ced.getFieldData() == 1) {
					temp.setTimestamp((new Date()).getTime());
					temp.setVersion(Client.getCurrentVersion());
					addSolution(temp);
					updateDetailFields();
				}
			}
		};
		action.setResourceKey("NewSolution");
		newButton.installAction(action);

		action = new ExtAction(resources, "Uninstall", "Uninstall_Solution", ImageUtil.loadMenuIcon("delete.png")) {
			@Override
			public void actionPerformed(ActionEvent event) {
				SolutionBundle sb = selectedBundleOf(SolutionSetup.this);
				// Uninstall runs only when a bundle is selected and the options dialog returned 1.
				if (sb != null) {
					UninstallDialog ud = new UninstallDialog(resources, "uninstalling_solution_0", new Object[] { sb.getName() });
					ud.show();
					if (ud.getResult() == 1) {
						uninstallOf(SolutionSetup.this, ud.options);
					}
				}
			}
		};
		action.setResourceKey("UninstallSolution");
		uninstallButton.installAction(action);

		action = new ExtAction(resources, "Unlock", "Unlock_Solution", ImageUtil.loadMenuIcon("unlock.png")) {
			@Override
			public void actionPerformed(ActionEvent event) {
				SinglePasswordDialog passwordDialog;
				passwordDialog = new SinglePasswordDialog(Client.getMainFrame(),
						resources, "Password_dlg",
						"Password_prompt");
				passwordDialog.setAllowEmpty(false);
				passwordDialog.showRelativeTo(Client.getMainFrame());
				if (!passwordDialog.isConfirmed()) {
					return;
				}
				String password = passwordDialog.getValue().trim();
				SolutionBundle temp = selectedBundleOf(SolutionSetup.this);
				// isCreatedBy decides whether the trimmed password matches. On success the bundle
				// is set locked and active, buttons and fields are refreshed and the change is
				// reported; a wrong password only shows a message.
				if (temp.isCreatedBy(password)) {
					temp.setLocked(true);
					temp.setActive(true);
					updateButtonStatesOf(SolutionSetup.this);
					updateDetailFields();
					onSolutionChanged();
					SolutionSetup.this.repaint();
				} else { // bad password
					MessageDialog.showMessage(Client.getMainFrame(), resources,
							"Incorrect_pass",
							resources.getString("Bad_pass_dlg"),
							0);
				}
			}
		};
		action.setResourceKey("UnlockSolution");
		unlockButton.installAction(action);

		action = new ExtAction(resources, "Lock", "Lock_Solution", ImageUtil.loadMenuIcon("lock.png")) {
			@Override
			public void actionPerformed(ActionEvent event) {
				SolutionBundle temp = selectedBundleOf(SolutionSetup.this);
				PasswordDlg passwordDlg;

				passwordDlg = new PasswordDlg(resources,
						"Password_prompt");
				passwordDlg.setHelpId("dlgCollectionsSetPassword");
				passwordDlg.showRelativeTo(Client.getMainFrame());
				if (passwordDlg.getFieldData() == 1) {
					// Stores the trimmed password through setCreator, sets locked from the
					// dialog's allow-copy choice and makes the bundle inactive; Cancel leaves the
					// bundle untouched.
					temp.setCreator(passwordDlg.getPassword().trim());
					temp.setLocked(passwordDlg.isAllowCopy());
					temp.setActive(false);
					updateButtonStatesOf(SolutionSetup.this);
					updateDetailFields();
					onSolutionChanged();
					SolutionSetup.this.repaint();
				} // canceled			
			}
		};
		action.setResourceKey("LockSolution");
		lockButton.installAction(action);

		action = new ExtAction(resources, "Merge", "Merge_Solutions", ImageUtil.loadMenuIcon("collectionmerge.png")) {
			@Override
			public void actionPerformed(ActionEvent event) {
				// first ask for the name of the merged collection
				SingleInputDialog dialog = new SingleInputDialog(
						Client.getMainFrame(), resources,
						"New_Solution_dlg", null,
						"New_Solution_Prompt", null, pluginOf(SolutionSetup.this).getSandbox()
								.getSolutionBundles().makeUniqueName(
										resources
												.getString("Default_Name")));
				// Asks for a name, re-prompting until it is neither blank nor an exact existing
				// name, or until the user cancels. The merge candidates are the non-patch bundles,
				// and the merged bundle is built from those the user checks.
				dialog.setAllowEmpty(false);
				dialog.setHelpId("dlgCreateNewCollection");
				dialog.showRelativeTo(Client.getMainFrame());
				if (dialog.isConfirmed()) {
					String name = dialog.getValue();
					
					
					// false means every bundle, including the selected one, counts as a clash.
					boolean isDuplicate = solutionNameExists(name, false);
					boolean isBlank = isBlankName(name);
					
					// Each failed check shows its message and reopens the same dialog; cancelling
					// at any point ends the loop with isConfirmed false.
					while (dialog.isConfirmed()
							&& (isDuplicate || isBlank)) {
						if (isDuplicate) {
							MessageDialog.showMessage(Client.getMainFrame(),
									resources,
									"Solution_name_exists",
									"Duplicate_name",
									0,
									"dlgDuplicateCollection");
						} else {
							MessageDialog.showMessage(Client.getMainFrame(),
									resources, "No_blank_name",
									"Blank_name",
									0,
									"dlgBlankCollection");
						}
						dialog.showRelativeTo(Client.getMainFrame());
						if (dialog.isConfirmed()) {
							name = dialog.getValue();
							isDuplicate = solutionNameExists(name, false);
							isBlank = isBlankName(name);
						}
					}
					if (dialog.isConfirmed() && name != null) {
						List<SolutionBundle> list = new ArrayList<SolutionBundle>();
						for (SolutionBundle b : (Iterable<SolutionBundle>) pluginOf(SolutionSetup.this).getSandbox()
								.getSolutionBundles()) {
							// Patch bundles are not offered for merging.
							if (!b.hasPatchedCollections()) {
								list.add(b);
							}
						} 

						// next ask for the solutions to merge
						CheckBoxListDialog listBox = new CheckBoxListDialog(new Dialog(Client.getMainFrame()),
								resources, "Solution_Bundle_dlg",
								"Bundle_prompt", list.toArray());
						listBox.setHelpId("dlgMergeCollections");
						listBox.showRelativeTo(Client.getMainFrame());
						if (listBox.isConfirmed()) {
							// getSelectedItems is cast to ArrayList; with nothing checked, the
							// merged bundle is still created from an empty array.
							SolutionBundle[] bundleList = ((ArrayList<SolutionBundle>) listBox.getSelectedItems())
									.toArray(new SolutionBundle[0]);
							
							SolutionBundle mergedList = new SolutionBundle(name, Client.getCurrentUser()
									.getName(), pluginOf(SolutionSetup.this).getSandbox(), bundleList);
							mergedList.setVersion(Client.getCurrentVersion());
							
							addSolution(mergedList);
							onSolutionChanged();
						}
					}
				}
			}
		};
		action.setResourceKey("MergeSolutions");
		mergeButton.installAction(action);

		// The initial menu text key follows the current global mode; toggleGlobalMode swaps the
		// text afterwards.
		action = new ExtAction(
				resources,
				(Client.isGlobalMode()) ? "GlobalOff"
						: "GlobalOn", "Global_Mode", ImageUtil.loadMenuIcon("aclcorp.png")) {
			@Override
			public void actionPerformed(ActionEvent event) {
				toggleGlobalMode();
			}
		};
		action.setResourceKey("GlobalMode");
		globalToggle.bindAction(action);

		action = new ExtAction(resources, "ExpandTree", "Expand_Tree",  ImageUtil.loadMenuIcon("expall.png")) {
			@Override
			public void actionPerformed(ActionEvent event) {
				if (treePanelOf(SolutionSetup.this).tree != null) {
					treePanelOf(SolutionSetup.this).tree.expandAll();
				}
			}
		};
		action.setResourceKey("ExpandTree");
		expandButton.installAction(action);
		
		action = new ExtAction(resources, "CreatePatch", "Create_Patch", ImageUtil.loadMenuIcon("patchnew.png")) {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Finds the first free name made of the patch word, a space and a number,
				// comparing names ignoring case. Example: with Patch 1 and Patch 2 present, the
				// new bundle is named Patch 3.
				String newName = resources.getString("patch") + " ";
				boolean exists = true;
				int temp = 1;
				while (exists) {
					exists = false;
					for (SolutionBundle b : (Iterable<SolutionBundle>) pluginOf(SolutionSetup.this).getSandbox().getSolutionBundles()) {
						if (b.getName().equalsIgnoreCase((newName + temp))) {
							exists = true;
							break;
						}
					}
					if (!exists) {
						newName = newName + temp;
					}
					temp++;
				}
				SolutionBundle patch = new SolutionBundle(newName, Client.getCurrentUser().getName(), pluginOf(SolutionSetup.this).getSandbox());
				// The new patch starts out covering the selected bundle at its current major and
				// minor version, so the edit dialog opens with that row checked.
				patch.addPatchedCollection(selectedBundleOf(SolutionSetup.this), selectedBundleOf(SolutionSetup.this).getMajorVersion(), 
						selectedBundleOf(SolutionSetup.this).getMinorVersion());
				PatchEditDialog ped = new PatchEditDialog(resources, "edit_patch_0", new Object[] { selectedBundleOf(SolutionSetup.this).getName() }, patch);
				ped.show();
				// A cancelled dialog discards the patch, which was never added to the sandbox.
				if (ped.getResult() == 1) {	
					patch.setTimestamp((new Date()).getTime());
					patch.setVersion(Client.getCurrentVersion());
					addSolution(patch);
					onSolutionChanged();
				}
			}
		};
		action.setResourceKey("CreatePatch");
		createPatchButton.installAction(action);

		action = new ExtAction(resources, "CollapseTree", "Collapse_Tree", ImageUtil.loadMenuIcon("colall.png")) {
			@Override
			public void actionPerformed(ActionEvent event) {
				if (treePanelOf(SolutionSetup.this).tree != null) {
					treePanelOf(SolutionSetup.this).tree.collapseAll();
					// After collapsing everything, the first row, the root, is expanded again so
					// its children stay visible.
					treePanelOf(SolutionSetup.this).tree
						.expandPath(treePanelOf(SolutionSetup.this).tree.getPathForRow(0));
				}
			}
		};
		action.setResourceKey("CollapseTree");
		collapseButton.installAction(action);

		action = new ExtAction(resources, "RefIntegrity", "Ref_Integrity", ImageUtil.loadMenuIcon("collectioncheck.png")) {
			@Override
			public void actionPerformed(ActionEvent event) {
				checkRefIntegrityOf(SolutionSetup.this);
			}
		};
		action.setResourceKey("RefIntegrity");
		riButton.installAction(action);

		if (Client.isGlobalMode()) {
			globalToggle.setSelected(true);
		}

		// Index 0 is the tree tab and index 1 the pluggables tab; the change listener below relies
		// on index 1.
		tabbedPane = new ExtJTabbedPane();
		treePanel = new SolutionTreePanel();
		pluggablesPanel = new PluggablesEditPanel();
		tabbedPane.insertBundleTabAt(treePanel, resources, "TreeTab", 0);
		tabbedPane.insertBundleTabAt(pluggablesPanel, resources, "PluggableTab", 1);
		tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent event) {
				JTabbedPane source = (JTabbedPane)event.getSource();
				// Switching to the pluggables tab reloads its lists from the selected bundle; with
				// no selection nothing is reloaded.
				if (source.getSelectedIndex() == 1 && selectedBundleOf(SolutionSetup.this) != null) {
					pluggablesPanelOf(SolutionSetup.this).refresh();
				}

			}
		});

		detailsPanel = new ExtJPanel();
		detailsPanel.setName("panelSolutionDetails");
		detailsPanel.setLayout(new BoxLayout(detailsPanel, BoxLayout.X_AXIS));

		modifiedByLabel
				.setBundleText(resources, "Creator_Label");
		modifiedByLabel.setLabelFor(modifiedByField);

		// Keeps the bundle's description in step with the text field while editing. Writes are
		// skipped outside edit mode and while updateDetailFields fills the fields, which it flags
		// through updatingFields.
		modifiedByField.getDocument().addDocumentListener(new DocumentListener() {
					@Override
					public void insertUpdate(DocumentEvent event) {
						if (editModeOf(SolutionSetup.this) && !updatingFieldsOf(SolutionSetup.this)) {
							try {
								// onSolutionChanged leads to showNewSolution, which writes this
								// same field while its document is still notifying. The
								// IllegalStateException that a Swing document throws for such a
								// nested write is caught and dropped, after setDescription has
								// already run.
								selectedBundleOf(SolutionSetup.this).setDescription(
											modifiedByFieldOf(SolutionSetup.this).getText());
								onSolutionChanged();
							} catch (IllegalStateException e) {
								// ignored
							}
						}
					}

					@Override
					public void removeUpdate(DocumentEvent event) {
						if (editModeOf(SolutionSetup.this) && !updatingFieldsOf(SolutionSetup.this)) {
							try {
								SolutionBundle sb = selectedBundleOf(SolutionSetup.this);
								String tempValue = (modifiedByFieldOf(SolutionSetup.this).getText());
								if (sb != null && tempValue != null) {
									selectedBundleOf(SolutionSetup.this).setDescription(
											modifiedByFieldOf(SolutionSetup.this).getText());
									onSolutionChanged();
								}
							} catch (IllegalStateException e) {
							}
						}
					}

					@Override
					public void changedUpdate(DocumentEvent event) {
						if (editModeOf(SolutionSetup.this) && !updatingFieldsOf(SolutionSetup.this)) {
							try {
								selectedBundleOf(SolutionSetup.this).setDescription(
											modifiedByFieldOf(SolutionSetup.this).getText());
								onSolutionChanged();
							} catch (IllegalStateException e) {
							}
						}
					}
				});
		
		detailsPanel.add(modifiedByLabel);
		detailsPanel.add(modifiedByField);
		modifiedByField.setColumns(10);
		signedByLabel.setBundleText(resources, "Signer_Label");
		signedByLabel.setLabelFor(signedByField);
		detailsPanel.add(signedByLabel);
		detailsPanel.add(signedByField);
		signedByField.setColumns(10);
		modifiedDateLabel.setBundleText(resources, "Modified_Label");
		modifiedDateLabel.setLabelFor(modifiedDateField);
		detailsPanel.add(modifiedDateLabel);
		detailsPanel.add(modifiedDateField);
		modifiedDateField.setColumns(10);
		versionLabel.setBundleText(resources, "Version_Label");
		versionLabel.setLabelFor(versionField);
		detailsPanel.add(versionLabel);
		detailsPanel.add(versionField);
		versionField.setColumns(3);
		buildLabel.setBundleText(resources, "Build_Label");
		buildLabel.setLabelFor(buildField);
		detailsPanel.add(buildLabel);
		detailsPanel.add(buildField);
		buildField.setColumns(2);
		// All detail fields start disabled. updateButtonStates later enables the description field
		// for an unpublished bundle in edit mode, and the signer field is also made non-editable.
		modifiedByField.setEnabled(false);
		modifiedDateField.setEnabled(false);
		versionField.setEnabled(false);
		buildField.setEnabled(false);
		signedByField.setEnabled(false);
		signedByField.setEditable(false);

		detailsPanel.setMaximumSize(new Dimension(1000, 1));
		setLayout(new BorderLayout());
		JPanel northPanel = new JPanel();
		northPanel.setLayout(new BorderLayout());
		northPanel.add(detailsPanel, BorderLayout.SOUTH);

		add(northPanel, BorderLayout.NORTH);
		add(tabbedPane);
		treePanel.setEnabled(true);
		pluggablesPanel.setEnabled(true);

		// initially the tree should be hidden until a solution is selected
		if (getSelectedBundle() == null) {
			// Hidden until a bundle is selected; refreshState shows it again.
			treePanel.scrollPane.setVisible(false);
		}
	}

	public void refreshTree() {
		// Creates a new tree; a refreshState must follow before it reflects the selected bundle.
		treePanel.rebuildTree();
	}
	
	public void reloadTree() {
		// A null tree is left alone; otherwise the existing tree reloads its bundles without being
		// rebuilt.
		if (treePanel.tree != null) {
			((ConfigItemsTree)treePanel.tree).reloadBundles();
		}
	}

	public void copySolution() {
		// Making sure user has something to copy
		SolutionBundle copiedBundle = getSelectedBundle();
		// Copies the selected bundle into a new version 0.0 bundle, named after the source with
		// the next copy number, and adds it to the sandbox. Example, with copyWord Copy: copying
		// Plan (Copy 2) while Plan, Plan (Copy 1) and Plan (Copy 3) exist strips the suffix to
		// Plan and names the copy Plan (Copy 4).
		if (copiedBundle == null) {
			return;
		}
		// Creating our new collection and storing it.
		SolutionBundle temp = SolutionBundle.copyBundle(copiedBundle);
		// The copy is set locked and active and reset to version 0.0 before compact, whatever the
		// state of the source.
		temp.setLocked(true);
		temp.setActive(true);
		
		temp.setMajorVersion(0);
		temp.setMinorVersion(0);
		temp.compact();
		String aName = temp.getName();
		final String copyPattern = "^.+\\s\\(" + copyWord + "\\s\\d+\\)$";
		if (Pattern.matches(copyPattern, aName)) {
			// Removes the copy suffix and the space before it: lastIndexOf finds the last opening
			// parenthesis followed by the copy word, and the extra -1 drops the preceding space.
			// Example: Plan (Copy 2) gives Plan.
			aName = aName.substring(0, aName.lastIndexOf("(" + copyWord) - 1);
		}

		String[] names = matchingCopyNames(aName);
		int max = 0;
		for (int i = 0; i < names.length; i++) {
			int tempInt = 0;
			// Null entries come from the padding array in matchingCopyNames and are skipped; names
			// without a copy suffix count as 0.
			if (names[i] != null && Pattern.matches(copyPattern, names[i])) {
				// Takes the text after the last space, such as 3) from Plan (Copy 3), and cuts it
				// at the closing parenthesis to get 3.
				String tempString = names[i].substring(names[i].lastIndexOf(' ') + 1);
				tempString = tempString.substring(0, tempString.lastIndexOf(')'));
				try {
					tempInt = Integer.parseInt(tempString);
				} catch (NumberFormatException e)  {
					// not a copy number; ignored
				}
				if (tempInt > max) {
					max = tempInt;
				}
			}
		}
		// The new number is one above the highest found, not the first gap: with copies 1 and 5,
		// the next is 6.
		max = max + 1;
		
		temp.setName(aName + " (" + copyWord + " " + max + ")");
		// The source name's translations are cleared so none of them carry over to the renamed
		// copy.
		temp.getLocalizableString().clearTranslations();
		addSolution(temp);
		onSolutionChanged();
	}


	public void addSolution( SolutionBundle solution) {
		// onSolutionChanged acts on the bundle selected at that moment, which need not be the one
		// just added.
		plugin.addBundle(solution);
		onSolutionChanged();
		plugin.updateUI();
		plugin.repaint();
	}

	/**
	 * This is a private method used to determine all instances of a bundle that differ
	 * only in their copy status. For example, this method would return "Bundle",
	 * "Bundle (Copy 1)", "Bundle (Copy 2)", and "Bundle (Copy 5)" for the input
	 * of "Bundle".
	 */
	private String[] matchingCopyNames(String name) {
		List<String> output = new ArrayList<String>();
		// Pattern.quote makes the base name match literally; the copy suffix is optional, so the
		// bare name matches too.
		String copyPattern = "^" + Pattern.quote(name) + "(\\s\\(" + copyWord
				+ "\\s\\d+\\))?$";

		for (SolutionBundle bundle : (Iterable<SolutionBundle>) plugin.getSandbox()
				.getSolutionBundles()) {
			if (Pattern.matches(copyPattern, bundle.getName())) {
				output.add(bundle.getName());	
			}
		}
				
		// When fewer than two names match, List.toArray fills the given two-slot array and sets
		// the slot after the last name to null. No match leaves null in the first slot, and one
		// match leaves null in the second, which is why callers skip nulls.
		return output.toArray(new String[] {"", ""});
	}

	public void onSolutionChanged() {
		// Edit paths call this to mark the selected bundle pending through showNewSolution.
		setNewSolutionPending(true);
	}
	
	public void updateDetailFields() {
		// Refreshes everything that depends on the selection: the detail fields first, then button
		// states, the tree's state and the pluggable lists.
		if (getSelectedBundle() != null) {
			try {
				// Set while the fields are filled so the description listener does not write them
				// back into the bundle; finally resets it even if a getter throws.
				updatingFields = true;
				modifiedByField.setText(getSelectedBundle().getDescription());
				modifiedDateField.setText(FieldDateData.formatDate(
						GregorianCalendar.getInstance(), getSelectedBundle().getTimestamp(), dateFormat));
				// The minor is zero-padded to two digits. Example: major 2 with minor 5 displays
				// as 2.05, and minor 12 as 2.12.
				versionField.setText(getSelectedBundle().getMajorVersion() + "." +
						((getSelectedBundle().getMinorVersion() + "").length() < 2 ? "0" : "")
						+ getSelectedBundle().getMinorVersion());
				// The build field displays the bundle's item count; updateBuildField refreshes it
				// on its own.
				buildField.setText(getSelectedBundle().getItemCount() + "");
				if (getSelectedBundle().getCategory() != null) {
					// The signer field displays the bundle's category, or nothing when there is
					// none.
					signedByField.setText(getSelectedBundle().getCategory());
				} else {
					signedByField.setText("");
				}
			} finally {
				updatingFields = false;
			}
		} else {
			modifiedByField.setText("");
			versionField.setText("");
			modifiedDateField.setText("");
			buildField.setText("");
			signedByField.setText("");
		}
		updateButtonStates();
		treePanel.refreshState();
		pluggablesPanel.refresh();
	}
	
	public boolean solutionNameExists(String newName, boolean checkSelected) {
		// Linear, exact and case-sensitive scan. With checkSelected true, the selected bundle is
		// skipped by identity, so keeping a bundle's own current name is not a clash.
		boolean exists = false;
		for (int i = 0; i < plugin.getSandbox().getSolutionBundles().size() && !exists; i++) {
			if (checkSelected) {
				if (plugin.getSandbox().getSolutionBundles().get(i) != getSelectedBundle()
						&& ((SolutionBundle) plugin.getSandbox().getSolutionBundles().get(i)).getName()
								.equals(newName)) {
					exists = true;
					break;
				}
			} else {
				if (((SolutionBundle) plugin.getSandbox().getSolutionBundles().get(i)).getName().equals(
						newName)) {
					exists = true;
					break;
				}
			}
		}
		return exists;
	}

	/**
	 * Returns whether the given name is empty or consists of whitespace only.
	 * 
	 * @param name
	 *            The name of the Solution to be checked.
	 */
	public boolean isBlankName(String name) {
		// A null name throws from Pattern.matches, so callers pass text from fields or dialogs.
		return Pattern.matches("^\\s*$", name);
	}

	/**
	 * Uninstalls the selected Solution together with its dependent patches and
	 * any included Solutions the user chooses, unless another Solution
	 * references it.
	 */
	private void uninstallSolution(UninstallOptions options) {
		try {
			long tag = 0;
			// The wait cursor is pushed at the start of the try and popped in finally, so it is
			// restored on every exit path.
			CursorMgr.pushWaitCursor();
			SolutionBundle bundle = getSelectedBundle();

			/*
			 * See if any other solution bundles reference this one. If they do, refuse to delete
			 * the selected one.
			 */
			boolean isReferencedByOthers = false;
			// Any other bundle that referencesItem this one blocks the whole uninstall, and only
			// an error message is shown.
			for (int i = 0; i < plugin.getSandbox().getSolutionBundles().size() && !isReferencedByOthers; i++) {
				if (!plugin.getSandbox().getSolutionBundles().get(i).equals(bundle)) {
					if (((SolutionBundle) plugin.getSandbox().getSolutionBundles().get(i)).referencesItem(bundle)) {
						isReferencedByOthers = true;
					}
				}
			}
			if (!isReferencedByOthers) {
				
				// patches that patch only this bundle are removed too
				SolutionBundle[] dependents = null;
				ArrayList<SolutionBundle> deps = new ArrayList<SolutionBundle>();
				// For a regular bundle, collects the patches that patch it and no other non-patch
				// bundle. Example: patch P covering A and B survives uninstalling A, while patch Q
				// covering only A is removed with it.
				if (!bundle.hasPatchedCollections()) {
					NamedItemList items = pluginOf(SolutionSetup.this).getSandbox().getSolutionBundles();
					for (int i = 0; i < items.size(); i++) {
						SolutionBundle it = (SolutionBundle) items.get(i);
						boolean isDep = true;
						if (it.patchesBundle(bundle)) {
							for (int j = 0; j < items.size(); j++) {
								SolutionBundle o = (SolutionBundle) items.get(j);
								if (o != bundle && !o.hasPatchedCollections()) {
									if (it.patchesBundle(o)) {	
										isDep = false;
										break;
									}
								}
							}
							if (isDep) {
								deps.add(it);
							}
						}
					}
				}
				// In uninstall mode, the user may pick included solutions to uninstall too.
				// Uninstall then runs on the bundle, the picked ones and the dependent patches in
				// that order, passing tag from each call to the next. Delete mode skips every
				// uninstall call and only removes the bundles below.
				if (!options.deleteData) {
					HashSet<BaseSolution> referenced = bundle.getSolutions();
					// The bundle's own solution is taken out of the candidates so it is not
					// offered alongside itself.
					if (referenced != null && referenced.contains(bundle.getSolution())) {
						referenced.remove(bundle.getSolution());
					}
					if (referenced != null && referenced.size() > 0) {
						SolutionBundle[] items = new SolutionBundle[referenced.size()];
						Iterator iterator = referenced.iterator();
						for (int i = 0; i < items.length; i++) {
							BaseSolution s = (BaseSolution) iterator.next();
							if (s == null) {
								i--;
								continue;
							}
							// Each included solution is resolved to its sandbox bundle by name.
							items[i] = plugin.getSandbox().getSolutionBundle(s.getName());
						}
						CheckBoxListDialog dialog = new CheckBoxListDialog(new Dialog(Client.getMainFrame()), resources,
								"Delete_included", "Also_delete_these", items);
						dialog.setHelpId("dlgDeleteIncludedCollections");
						dialog.showRelativeTo(Client.getMainFrame());

						if (dialog.isConfirmed()) {
							dependents = ((ArrayList<SolutionBundle>) dialog.getSelectedItems()).toArray(new SolutionBundle[0]);
						}
					}
					try {
						tag = bundle.uninstall(plugin.getSandbox(), options, tag);
						if (dependents != null) {
							for (int i = 0; i < dependents.length; i++) {
								tag = dependents[i].uninstall(plugin.getSandbox(), options, tag);
							}
						}
						for (SolutionBundle dep : deps) {
							tag = dep.uninstall(plugin.getSandbox(), options, tag);
						}
					} catch (Throwable e) {
						// A failure is reported, and the removal from the sandbox below still
						// runs.
						ErrorProcessing.report(e);
					}
				}

				// remove the bundles from the sandbox
				plugin.getSandbox().getSolutionBundles().remove(bundle);
				// Each removed bundle is also recorded in removedBundles.
				getRemovedBundles().add(bundle);
				for (SolutionBundle dep : deps) {
					plugin.getSandbox().getSolutionBundles().remove(dep);
					getRemovedBundles().add(dep);
				}
				if (dependents != null) {
					for (int i = 0; i < dependents.length; i++) {
						plugin.getSandbox().getSolutionBundles().remove(dependents[i]);
						getRemovedBundles().add(dependents[i]);
					}
				}
				// refreshTree and treePanel.rebuildTree both rebuild the configuration tree, with
				// the plugin's tree rebuilt and onDiscard called between them. completeUninstall
				// receives the tag from the last uninstall call, or 0 in delete mode.
				refreshTree();
				plugin.rebuildTree();
				plugin.onDiscard();
				treePanel.rebuildTree();
				plugin.getSandbox().completeUninstall(tag);
			} else { 
				// message dialog
				MessageDialog
						.showMessage(Client.getMainFrame(),
								resources, "Can_t_Delete",
								"Error_deleting_referenced",
								0);
			}
		} finally {
			// Runs on every path, including the refusal for a referenced bundle, so the details
			// and buttons match the final selection.
			updateDetailFields();
			CursorMgr.popCursor();
		}
	}

	public void toggleGlobalMode() {
		// Flips the client's global mode and sets the menu text from the resource for the new
		// state: leaving global mode shows the GlobalOn text, entering it shows the GlobalOff
		// text. Each value must contain '#', since an indexOf of -1 would make substring throw.
		// Example: a value A#B gives the menu text A.
		if (Client.isGlobalMode()) {
			Client.setGlobalMode(false);
			globalToggle.setSelected(false);
			String oldText = resources.getString("GlobalOn");
			// The menu text is the resource value up to its first '#'.
			String newText = oldText.substring(0, oldText.indexOf('#'));
			globalToggle.getExtAction().setMenuText(newText);
			globalToggle.setSelected(false);
		} else {
			Client.setGlobalMode(true);
			globalToggle.setSelected(true);
			String oldText = resources.getString("GlobalOff");
			String newText = oldText.substring(0, oldText.indexOf('#'));
			globalToggle.getExtAction().setMenuText(newText);
			globalToggle.setSelected(true);
		}
	}
	
	/**
	 * Guard read by the description listener through updatingFieldsOf; it is set by
	 * updateDetailFields and checkRefIntegrity.
	 */
	private boolean updatingFields = false;
	
	private void checkRefIntegrity()  {
		// Reapplies each bundle's saved selection to a freshly built tree on a worker thread and
		// collects any bundle whose references change in the process. The user then decides
		// whether to keep or revert those changes, and when globalMode is set, may first supply
		// passwords for changed published bundles.
		Boolean globalMode = Boolean.FALSE;
		boolean oldUpdatingFields = updatingFields; 
		// Suppresses description write-back for the whole run; the old value is restored on the
		// last line.
		updatingFields = true;
		List<String> changedCollections = new ArrayList<String>();
		List<SolutionBundle> lockedCollections = new ArrayList<SolutionBundle>();
		List<SolutionBundle> notSavedCollections = new ArrayList<SolutionBundle>();
		// A new tree, separate from the one in the tree tab, so the replay does not disturb the
		// visible tree.
		ConfigItemsTree tree = (ConfigItemsTree) new ConfigItems(1).getTree();
		NamedItemList list = plugin.getSandbox()
				.getSolutionBundles();

		ProgressDialog progress = new ProgressDialog(Client.getMainFrame());
		progress.setBundleTitle(resources, "RIProgress");

		// Worker parameters: the second carries the two result lists and the third carries the
		// globalMode flag and the tree. doWork reads them back by the same indexes, so the order
		// of the add calls matters.
		List<Object> resultsList = new ArrayList<Object>();
		resultsList.add(changedCollections);
		resultsList.add(lockedCollections);

		List<Object> detailsList = new ArrayList<Object>();
		detailsList.add(globalMode);
		detailsList.add(tree);
		
		WorkerThreadManager manager = new WorkerThreadManager(1000, progress, resultsList, detailsList) {
			
			@Override
			public Object doWork( WorkerThreadManager threadManager) {
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				boolean globalMode = (Boolean) ((List)getThirdParam()).get(0);
				ConfigItemsTree tree = (ConfigItemsTree) ((List)getThirdParam()).get(1);
				
				// The listener's explicit bundle is set for each bundle below, so leaf toggles
				// fired by applySelection land on the bundle being checked.
				SolutionTreeChangeListener propertyChangeListener = new SolutionTreeChangeListener();
				tree.addPropertyChangeListener(propertyChangeListener);
				
				SolutionBundle bundle = null;
				BasicProgressInterface iface = (BasicProgressInterface) getFirstParam();
				iface.setMessage(resources.getString("Checking_RI"));

				List<String> changedCollections = (List<String>) ((List)getSecondParam()).get(0);
				List<SolutionBundle> lockedCollections = (List<SolutionBundle>) ((List)getSecondParam()).get(1);

				NamedItemList list = pluginOf(SolutionSetup.this).getSandbox().getSolutionBundles();
				int collectionCount = list.size();
				int collections = 0;
				Iterator iterator = list.iterator();
				iface.setProgress(collections, collectionCount);
				while (iterator.hasNext()) {
					bundle = (SolutionBundle) iterator.next();
					// Published bundles are checked only when globalMode is set, and patch bundles
					// are skipped.
					if (!bundle.isPublished() || globalMode) {
						if (!bundle.hasPatchedCollections()) {	
							iface.setMessage((MessageFormat.format(resources.getString("UpdatingRI"),
									new String[] { bundle.getName() })));
							SolutionBundle tempBundle = bundle;
							// A published bundle is checked through a clone, so the original stays
							// untouched unless its password is confirmed later.
							if (bundle.isPublished()) {
								tempBundle = SolutionBundle.cloneBundle(bundle);
							}
							propertyChangeListener.setBundle(tempBundle);
							SolutionBundle.applySelection(tempBundle, tree, null, editModeOf(SolutionSetup.this));
							// isTemporary is the change signal: showNewSolution, reached from the
							// listener on each reference change, sets it.
							if (tempBundle.isTemporary()) {
								if (tempBundle.isPublished()) {
									lockedCollections.add(tempBundle);
								} else {
									changedCollections.add(tempBundle.getName());	
								}
							}
						} 
					}
					collections++;
					iface.setProgress(collections, collectionCount);
				}
				// Returns the result lists; the caller also holds them directly.
				return getSecondParam();
			}
		};
		CursorMgr.pushWaitCursor();

		manager.executeWithUi(true, progress);

		CursorMgr.popCursor();
		
		// With globalMode set and published bundles changed, the user may enter their passwords so
		// the changed clones can replace the originals.
		if (globalMode && lockedCollections.size() > 0) {
			ExtJPanel messagePanel = new ExtJPanel();
			messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.Y_AXIS));
			ExtJLabel mainTitle = new ExtJLabel();
			mainTitle.setText(resources.getString("LockedCollectionsMsg"));
			mainTitle.setName("labelLockedCollections");
			messagePanel.add(mainTitle);
			messagePanel.setName("panelMessage");
			ExtJList changedList = new ExtJList(lockedCollections.toArray(new SolutionBundle[0]));
			changedList.setName("listLockedCollections");
			changedList.setEnabled(true);
			
			JScrollPane scrollPane = new JScrollPane(changedList);
			scrollPane.setEnabled(true);
			scrollPane.setVisible(true);
			scrollPane.getViewport().setEnabled(true);
			ExtJLabel enterPasswords = new ExtJLabel();
			enterPasswords.setText(resources.getString("EnterPasswords"));
			enterPasswords.setName("labelQuestion");
			messagePanel.add(scrollPane);
			messagePanel.add(enterPasswords);
			int result = MessageDialog.showConfirm(Client.getMainFrame(), 
					messagePanel, resources.getString("Locked_Collections"),
					0, 
					3,
					"Locked");
			if (result == 0) {
				UpdatePasswordsDialog dialog = new UpdatePasswordsDialog(lockedCollections);
				dialog.showRelativeTo(Client.getMainFrame());
				if (dialog.isConfirmed()) {
					List<String> passwords = dialog.getFieldData();
					String currentPassword = passwords.get(0);
					// With use-for-all, the first password is tried on every bundle. A password
					// accepted by isCreatedBy swaps the clone into the sandbox list in sorted
					// position and counts it as changed; a rejected one lists the bundle as not
					// saved.
					for (int i = 0; i < lockedCollections.size(); i++) {
						if (!dialog.isUseForAll()) {
							currentPassword = passwords.get(i);
						}
						if (currentPassword == null) {
							currentPassword = "";
						}
						if (lockedCollections.get(i).isCreatedBy(currentPassword)) {
							list.remove(list.getByName(lockedCollections.get(i).getName()));
							list.insertSorted(lockedCollections.get(i));
							changedCollections.add(lockedCollections.get(i).getName());
						} else {
							notSavedCollections.add(lockedCollections.get(i));
						}
					}
				} else {
					// Declining the password dialog leaves every locked bundle unsaved.
					notSavedCollections = lockedCollections;
				}
			}
		}
		
		String[] changed = changedCollections
				.toArray(new String[0]);

		Arrays.sort(changed, Util.NAME_COMPARATOR);

		if (changed.length > 0) {
			// Any change marks the solution pending before the user is asked whether to save.
			onSolutionChanged();
			
			ExtJPanel messagePanel = new ExtJPanel();
			messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.Y_AXIS));
			ExtJLabel mainTitle = new ExtJLabel();
			mainTitle.setText(resources.getString("ChangedCollectionsMsg"));
			mainTitle.setName("labelChangedCollections");
			messagePanel.add(mainTitle);
			messagePanel.setName("panelMessage");
			ExtJList changedList = new ExtJList(changed);
			changedList.setName("listChangedCollections");
			changedList.setEnabled(true);
			
			JScrollPane scrollPane = new JScrollPane(changedList);
			scrollPane.setEnabled(true);
			scrollPane.setVisible(true);
			scrollPane.getViewport().setEnabled(true);
			
			messagePanel.add(scrollPane);
			ExtJLabel okSaveLabel = new ExtJLabel();
			okSaveLabel.setText(resources.getString("OkToSave"));
			okSaveLabel.setName("labelOkToSave");
			messagePanel.add(okSaveLabel);
			int result = MessageDialog.showConfirm(Client.getMainFrame(),
					messagePanel, resources.getString("Changed_Collections"),
					0, 1,
					"Changed");
			// The unsaved list is shown after the save question but before its answer is acted on.
			if (globalMode && notSavedCollections.size() > 0) {
				SolutionBundle[] notSavedCollectionArray = notSavedCollections.toArray(new SolutionBundle[0]);
				Arrays.sort(notSavedCollectionArray, Util.NAME_COMPARATOR);
				ExtJPanel unchangedPanel = new ExtJPanel();
				unchangedPanel.setLayout(new BoxLayout(unchangedPanel, BoxLayout.Y_AXIS));
				unchangedPanel.setName("panelMessage");
				ExtJLabel mainTitle2 = new ExtJLabel();
				mainTitle2.setText(resources.getString("UnAuthCollecitonsMsg"));
				mainTitle2.setName("labelUnchangedCollections");
				unchangedPanel.add(mainTitle2);
				ExtJList unchangedList = new ExtJList(notSavedCollectionArray);
				unchangedList.setName("listUnchangedCollections");
				scrollPane = new JScrollPane(unchangedList);
				unchangedPanel.add(scrollPane);
				MessageDialog.showConfirm(Client.getMainFrame(),
						unchangedPanel, resources.getString("Unchanged_Collections"),
						2, 1,
						"Unchanged");
			}
			// A result of 0 keeps the changes through onDiscard and onEdited(false); any other
			// answer reverts the sandbox, reloads its bundles and refreshes the plugin.
			if (result == 0) {
				CursorMgr.pushWaitCursor();
				plugin.onDiscard();
				plugin.onEdited(false);
				CursorMgr.popCursor();
			} else {
				CursorMgr.pushWaitCursor();
				plugin.getSandbox().revertChanges();
				plugin.getSandbox().reloadBundles();
				plugin.onEdited(false);
				plugin.refresh();
				CursorMgr.popCursor();
			}
		} else {
			// changed is empty on this branch, so the test reduces to !newSolutionPending. When a
			// change is pending, the flag is cleared first; both paths show the same no-changes
			// message.
			if (changedCollections.size() > 0 && changedCollections != null || !newSolutionPending) {
				MessageDialog.showConfirm(Client.getMainFrame(),
						resources.getString("NoChangesMSG"), resources.getString("NoChanges"),
						2, 1, "dialogNoChanges");	
			} else {
				setNewSolutionPending(false);
				MessageDialog.showConfirm(Client.getMainFrame(),
							resources.getString("NoChangesMSG"), resources.getString("NoChanges"),
							2, 1, "dialogNoChanges");	
			}
		}
		// Restores the guard value saved at the start.
		updatingFields = oldUpdatingFields;
	}

	public ExtJButton getNewButton() {
		return newButton;
	}

	public ExtJButton getCopyButton() {
		return copyButton;
	}

	public ExtJButton getRenameButton() {
		return renameButton;
	}

	public ExtJButton getRiButton() {
		return riButton;
	}

	public ExtJButton getMergeButton() {
		return mergeButton;
	}

	public ExtJButton getUninstallButton() {
		return uninstallButton;
	}

	public ExtJButton getUnlockButton() {
		return unlockButton;
	}

	public ExtJButton getLockButton() {
		return lockButton;
	}

	public ExtJButton getCollapseButton() {
		return collapseButton;
	}

	public ExtJButton getExpandButton() {
		return expandButton;
	}

	public ExtJToggleButton getGlobalToggle() {
		return globalToggle;
	}
	
	public ExtJButton getCreatePatchButton() {
		return createPatchButton;
	}

	/**
	 * Holds the bundles passed to showNewSolution and the bundles uninstalled; the HashSet keeps
	 * each only once.
	 */
	private HashSet<SolutionBundle> removedBundles = new HashSet<SolutionBundle>();

	public Set<SolutionBundle> getRemovedBundles() {
		// Returns the field itself, so changes made by callers affect this panel's record.
		return removedBundles;
	}
	
	public void updateBuildField() {
		// Refreshes only the item-count field, without the full detail refresh.
		if (getSelectedBundle() != null) {
			buildField.setText(getSelectedBundle().getItemCount() + "");
		} else {
			buildField.setText("");
		}
	}
	
	public void clearTree() {
		// Afterwards, the expand, collapse and reloadTree paths and refreshState skip the tree
		// until rebuildTree runs.
		this.treePanel.tree = null;
	}

	// Static accessors
	
	public static SolutionBundle selectedBundleOf(SolutionSetup setup) {
		return setup.getSelectedBundle();
	}

	public static SolutionsPlugin pluginOf(SolutionSetup setup) {
		// These static accessors let anonymous classes and inner types reach private members
		// through SolutionSetup.this.
		return setup.plugin;
	}
	
	public static void uninstallOf(SolutionSetup setup, UninstallOptions options) {
		setup.uninstallSolution(options);
	}
	
	public static void updateButtonStatesOf(SolutionSetup setup) {
		setup.updateButtonStates();
	}
	
	public static SolutionTreePanel treePanelOf(SolutionSetup setup) {
		return setup.treePanel;
	}
	
	public static void checkRefIntegrityOf(SolutionSetup setup) {
		setup.checkRefIntegrity();
	}
	
	public static PluggablesEditPanel pluggablesPanelOf(SolutionSetup setup) {
		return setup.pluggablesPanel;
	}
	
	public static boolean editModeOf(SolutionSetup setup) {
		return setup.editMode;
	}
	
	public static boolean updatingFieldsOf(SolutionSetup setup){
		return setup.updatingFields;
	}
	
	public static ExtJTextField modifiedByFieldOf(SolutionSetup setup) {
		return setup.modifiedByField;
	}
	
	public static ExtJButton expandButtonOf(SolutionSetup setup) {
		return setup.expandButton;
	}
	
	public static ExtJButton collapseButtonOf(SolutionSetup setup) {
		return setup.collapseButton;
	}
	
	public static Dimension paneMinimumSizeOf(SolutionSetup setup) {
		return setup.paneMinimumSize;
	}
}
