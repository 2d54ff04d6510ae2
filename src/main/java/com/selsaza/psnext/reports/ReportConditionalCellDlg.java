/*
 * Edits a conditional report cell: an ordered list of condition-to-display pairs (styles) ending
 * in a default row, plus a format tab, an optional header text and a time-distributed flag. All
 * edits go to `editedCell`, a copy of `originalCell`, and `apply` writes them back inside one undo
 * step. The inner `CCGrid` is its own data model and reads `editedCell` directly. The style
 * toolbar's insert, move and delete actions and the grid's button editors all change `editedCell`
 * and then repaint the grid. `buildComponents` must set `fieldListProvider` before it creates the
 * grid, because the grid constructor fills its field picker from that provider.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.FilterEditDialog;
import com.selsaza.psnext.spreadsheet.AbstractGridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJTextArea;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Implements the `StyleToolBar.ActionProvider` callbacks, so the toolbar placed beside the grid
 * drives row insertion, moving and deletion on `editedCell.styles`.
 */
public class ReportConditionalCellDlg extends ExtJDialog implements StyleToolBar.ActionProvider {
	
	private static final long serialVersionUID = 1L;

	public static final ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("reports.ReportConditionalCellDlg"); //$NON-NLS-1$
	
	/**
	 * Column header texts for the grid, where column 0 is the condition and column 1 is the
	 * display cell. `CCGrid` reads them by index and checks the bounds 0..1 first.
	 */
	private static final GridColHeaderInfo[] columnHeaders = new GridColHeaderInfo[2];
	static {
		columnHeaders[0] = new GridColHeaderInfo(resourceBundle,"ConditionColHeader"); //$NON-NLS-1$
		columnHeaders[1] = new GridColHeaderInfo(resourceBundle,"DisplayColHeader"); //$NON-NLS-1$
	}
	/**
	 * Set to true on every `apply`, whether it comes from OK or Apply. Closing through Cancel
	 * leaves it false.
	 */
	public boolean modified = false;

	/**
	 * Provider id of the report data: the line's block provider when a line is given, otherwise
	 * the edited cell's own `fieldId`.
	 */
	public int fieldId;
	public FieldListProvider fieldListProvider;
	public MasterReport masterReport;
	/**
	 * May be null. In that case the Apply button is not shown, no undo manager is used, no report
	 * refresh happens and `masterReport` stays null.
	 */
	private ReportComponent reportComponent = null; // store the reportComponent to process applyChanges
	
	public ExtGridBagLayout gridBagLayout = new ExtGridBagLayout();
	public CCGrid conditionGrid;
	public JPanel buttonPanel = new JPanel();
	public ExtJButton cancelButton = new ExtJButton();
	public ExtJButton okButton = new ExtJButton();
	public ExtJButton applyButton = new ExtJButton();
	public ExtJButton helpButton = new ExtJButton();
	public ExtJLabel contextLabel = new ExtJLabel();
	public ExtJLabel providerLabel = new ExtJLabel();
	public ExtJTextArea explanationArea = new ExtJTextArea();
	public ExtJTabbedPane tabbedPane = new ExtJTabbedPane();
	/**
	 * Working copy that the grid and toolbar actions modify. It is created in `initialize` from
	 * `originalCell` and is never written back except through `apply`.
	 */
	public ConditionalCell editedCell = null;
	public ConditionalCell originalCell = null;

	private ExtJLabel headerLabel = new ExtJLabel();
	private ExtJTextField headerField = new ExtJTextField();
    private ExtJCheckBox timeDistributedBox = new ExtJCheckBox(resourceBundle, "Time_Distributed"); //$NON-NLS-1$

	/**
	 * Localized header text used when the time-distributed box is checked. `timeHeaderToggled` and
	 * `apply` compare the header field against it.
	 */
	public static final String timeDistributedHeader = Report.strings.getString("Time_Distr_Header"); //$NON-NLS-1$ 
	
	
	public JPanel mainPanel; 
	public FormatInfoPanel formatPanel;
	public Sandbox sandbox;
	public Line line;
	/**
	 * Header cell whose text the dialog may rewrite. `buildComponents` sets it to null when the
	 * cell is neither a text cell nor has field id -13, and that turns off all header handling in
	 * `apply` and `timeHeaderToggled`.
	 */
	public Cell cell;
	/**
	 * Header text of a text cell when the dialog opened. Unchecking the time-distributed box
	 * restores it.
	 */
	public String originalHeader = ""; //$NON-NLS-1$
	
	/**
	 * Constructor for use from another dialog. When no cell is passed but a line is, the header
	 * cell is looked up on the line as the one matching `originalCell`.
	 */
	public ReportConditionalCellDlg(Dialog parent, Sandbox sandbox, Line line, ConditionalCell originalCell, Cell cell, ReportComponent reportComponent) {
		super(parent);
		this.line = line;
		this.reportComponent = reportComponent;
		if (cell == null && line != null) {
			this.cell = line.getCorrespondingCell(originalCell);
		} else {
			this.cell = cell;
		}
		initialize(sandbox, originalCell);
	}
	/**
	 * Constructor without a line, parented to the client's main frame. With no line,
	 * `buildComponents` hides the time-distributed box and loads the format without block format
	 * info.
	 */
	public ReportConditionalCellDlg(Sandbox sandbox, ConditionalCell originalCell, Cell cell, ReportComponent reportComponent) {
		super(Client.getMainFrame());
		this.cell = cell;
		this.reportComponent = reportComponent;
		initialize(sandbox, originalCell);
	}
	/**
	 * Order matters: `editedCell` and `masterReport` must exist before `buildComponents`, which
	 * reads both. Any exception during setup is reported and not rethrown, so the dialog may still
	 * be shown partly built.
	 */
	private void initialize(Sandbox sandbox, ConditionalCell originalCell) {
		this.sandbox = sandbox;
		this.originalCell = originalCell;
		this.editedCell = new ConditionalCell(originalCell);
		this.masterReport = reportComponent != null ? reportComponent.getReport() : null;
		try {
			buildComponents();
			getFieldData();
			pack();
		} catch(Exception ex) {
			ErrorProcessing.reportWithContext(ex, "Initialization of ReportConditionalCellDlg failed"); //$NON-NLS-1$
		}
	}
	private void buildComponents() throws Exception {
		// The main tab reports the format panel's preferred size, so both tabs request the same
		// size. `formatPanel` is assigned a few lines later, before `pack()` queries it.
		mainPanel = new JPanel(new ExtGridBagLayout()) {
			private static final long serialVersionUID = 1L;
			@Override
			public Dimension getPreferredSize() {
				return formatPanel.getPreferredSize();
			}
		};
		StyleToolBar tb = new StyleToolBar(this);
		formatPanel = new FormatInfoPanel(3);
		// Without a line, the format is loaded in report-level mode. With a line, the block's
		// format info is passed along with the cell format.
		if (line == null) {
			formatPanel.applyReportFormat(editedCell.getFormat(), null, true);
		} else {
			formatPanel.loadFormat(editedCell.getFormat(), line.getBlockFormatInfo());
		}
		getContentPane().setLayout(gridBagLayout);

		timeDistributedBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                timeHeaderToggled(ae);
            }
        });
        // The header row is shown only for a text cell or a cell whose field id is -13. In every
        // other case the header widgets are hidden and the `cell` field is cleared.
        if (cell != null && (cell.isTextCell() || cell.field.getFieldId() == -13)) {
			headerLabel.setBundleText(resourceBundle, "Header_"); //$NON-NLS-1$
			headerField.setName("tfHeader"); //$NON-NLS-1$
			headerLabel.setLabelFor(headerField);
            headerField.setText(cell.getDisplayText());
            // Only a text cell records `originalHeader`. For the id -13 case it stays empty, so
            // unchecking the box with the time header text present restores an empty header.
            if (cell.isTextCell()) {
                originalHeader = cell.getDisplayText();
            }
        } else {
			headerLabel.setVisible(false);
			headerField.setVisible(false);
			cell = null;
		}
        // The time-distributed option is offered only when editing within a line.
        timeDistributedBox.setVisible(line!=null);
        timeDistributedBox.setSelected(editedCell.isTimeDistributed());

		this.cancelButton.setBundleText(resourceBundle, "cancelButton_Text"); //$NON-NLS-1$
		this.cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCancel(e);
			}
		});
		this.okButton.setBundleText(resourceBundle, "okButton_Text"); //$NON-NLS-1$
		this.okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onOk(e);
			}
		});
		// Enter triggers OK, which applies the changes and closes the dialog.
		getRootPane().setDefaultButton(this.okButton);
		this.applyButton.setBundleText(resourceBundle, "applyButton_Text"); //$NON-NLS-1$
		this.applyButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				apply(e);
			}
		});
		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				tabChanged(evt);
			}
		});
		
		contextLabel.setBundleText(resourceBundle, "contextLabel_Text"); //$NON-NLS-1$
		if (line != null) {
			fieldId = line.getBlock().getProviderId();
		} else {
			fieldId = ((Cell)editedCell).fieldId;
		}
		providerLabel.setText(Report.getGlobalLabel(fieldId));
		// A report-local field list is preferred. Without a master report, or when it returns
		// none, a fresh `ReportFieldListProvider` is initialized against the sandbox.
		fieldListProvider = masterReport != null ? masterReport.fieldListFor(sandbox, fieldId) : null;
		if (fieldListProvider == null) {
			fieldListProvider = new ReportFieldListProvider();
			((ReportFieldListProvider) fieldListProvider).initialize(sandbox);
		}
		// Created only after `fieldListProvider` is set, because the grid constructor reads that
		// field.
		conditionGrid = new CCGrid();
		
		explanationArea.setLineWrap(true);
		explanationArea.setWrapStyleWord(true);
		explanationArea.setBorder(null);
		explanationArea.setBundleText(resourceBundle, "explanationText_Text"); //$NON-NLS-1$
		// Gives the read-only explanation text the look of the context label: same colours, same
		// font and no border.
		explanationArea.setBackground(new Color(contextLabel.getBackground().getRGB()));
		explanationArea.setForeground(new Color(contextLabel.getForeground().getRGB()));
		explanationArea.setFont(contextLabel.getFont());
		explanationArea.setEditable(false);
		
		
		setTitleFromBundle(resourceBundle,"Title"); //$NON-NLS-1$
		this.setName("dlgReportEditConditionalCell"); //$NON-NLS-1$
		GridLayout buttonLayout = new GridLayout();
		buttonLayout.setHgap(12);
		buttonPanel.setLayout(buttonLayout);
		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);
		// Apply appears only when there is a report component to refresh and an undo manager to
		// use.
		if (reportComponent != null) {
			buttonPanel.add(applyButton, null);
		}
		buttonPanel.add(helpButton, null);
		this.helpButton.setBundleText(resourceBundle, "_Help"); //$NON-NLS-1$
		this.helpButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onHelp(e);
			}
		});
		
		mainPanel.add(explanationArea, new GridBagConstraints(1, 0, 4, 1, 0, 0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		mainPanel.add(contextLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		mainPanel.add(providerLabel, new GridBagConstraints(2, 1, 2, 1, 0, 0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		mainPanel.add(headerLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		mainPanel.add(headerField, new GridBagConstraints(2, 2, 2, 1, 0, 0
				, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		
		// The grid spans grid rows 3 to 7 and takes all extra space. The toolbar sits to its right
		// at row 3, and the time-distributed box spans the bottom at row 10.
		mainPanel.add(this.conditionGrid, new GridBagConstraints(1, 3, 3, 5, 1, 1
				, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));
		mainPanel.add(tb, new GridBagConstraints(4, 3, 1, 1, 0, 0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 3, 3, 5), 0, 0));
        mainPanel.add(timeDistributedBox, new GridBagConstraints(1, 10, 4, 1, 0, 0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 3, 2, 3), 0, 0));

		tabbedPane.addTabFromBundle(mainPanel, resourceBundle, "Main");
		tabbedPane.addTabFromBundle(formatPanel, resourceBundle, "Format");
		
		getContentPane().add(tabbedPane, new GridBagConstraints(0, 0, 1, 1, 1, 1
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		getContentPane().add(this.buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0, 0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
	}


	/**
	 * Applies first and then disposes. The event passed on has OK as its source, so `apply` adds
	 * no undo mark and does no refresh.
	 */
	public void onOk(ActionEvent e) {
		apply(e);
		dispose();
	}

	/**
	 * Writes `editedCell` and the header edits back into `originalCell` and `cell`. `recordUndo`
	 * is called on each before it is mutated, so all changes fall inside the one
	 * `startUndo`/`endUndo` group when an undo manager exists.
	 */
	public void apply(ActionEvent e) {
		ExtUndoManager um = reportComponent != null ? reportComponent.getReport().getUndoManager() : null;
		if (um != null) {
			um.startUndo("Edit_Report_Cell"); //$NON-NLS-1$
		}
		originalCell.recordUndo();
		modified = true;
		if (cell != null) {
			String header = headerField.getText();
			cell.recordUndo();
			cell.setTimeDistributed(timeDistributedBox.isSelected());
			// With the box checked and the header empty or equal to the time header text (ignoring
			// case), the header becomes a time header field, unless its field already has id -13.
			// For example, checked with "" gives a time header field, while checked with "Week"
			// falls to the `else` branch and becomes a text field "Week".
			if (timeDistributedBox.isSelected() && ((header.equalsIgnoreCase(timeDistributedHeader) || header.length() == 0))) {
				if (cell.field == null || cell.field.getFieldId() != -13) {
					cell.replaceField(TimeHeaderCell.createField(sandbox));
				}
			} else {
				cell.replaceField(Cell.createTextField(sandbox, header));
			}
		}
		// The format tab's result replaces the original's format. The fallback cell's format is
		// then merged into it, and `editCell` keeps that fallback format updated from the last
		// confirmed display cell.
		originalCell.formatInfo = (CellFormatInfo)formatPanel.getFormat();
		if (editedCell.fallbackCell != null && editedCell.fallbackCell.formatInfo != null ) {
			originalCell.formatInfo.mergeFrom(editedCell.fallbackCell.formatInfo);
		}
		originalCell.setTimeDistributed(timeDistributedBox.isSelected());
		originalCell.copyStyles(editedCell.styles);
		// The fallback cell is stored as a duplicate, so later edits to `editedCell` do not reach
		// the applied cell.
		originalCell.fallbackCell = editedCell.fallbackCell.duplicate();
		if (um != null) {
			um.endUndo();
			// Only the Apply button adds the undo mark and refreshes the report. The dialog stays
			// open in that case, so the report view must show the change right away.
			if (e.getSource() == applyButton) {
				um.addMarkUndo(101);
			}
		}
		if (e.getSource() == applyButton && reportComponent != null) {
			reportComponent.refresh();
		}
	}
	
	public void onHelp(ActionEvent e) {
		showHelp();
	}

	public void onCancel(ActionEvent e) {
		dispose();
	}

	@Override
	public void insertRowBefore(ActionEvent e) {
		int[] selectedRows = conditionGrid.getSelectedRows(false);
		int currentRow = 0;
		if (selectedRows.length > 0)
			currentRow = selectedRows[0];

		Field field = null;
		Cell cell = null;
		FilterField filter;
		// Index 0 of the picker is the placeholder slot, so index 1 is the first provider field.
		// When the provider gave no fields, a new boolean filter is created instead.
		if (CCGrid.getFieldChoices(this.conditionGrid).getSize() > 1) {
			filter = (FilterField)CCGrid.getFieldChoices(this.conditionGrid).getElementAt(1);
		} else {
		    filter = FieldBooleanData.createFilter(sandbox, fieldListProvider);
		}
		// The new display cell starts as an expression field holding the localized default
		// condition text, bound to the provider's data id.
		cell = new Cell(Cell.createExpressionField(sandbox, fieldListProvider.getFieldDataProviderId(), resourceBundle.getString("DefaultConditionText")), false); //$NON-NLS-1$
		cell.fieldId = fieldListProvider.getFieldDataProviderId();
		if (editCell(cell)) {
		    editedCell.insertStyle(currentRow, filter, cell);
		}
		conditionGrid.repaint();
	}

	@Override
	public void moveRowUp(ActionEvent e) {
		int[] selectedRows = this.conditionGrid.getSelectedRows(false);
		int currentRow = 0;
		for (int i = 0; i < selectedRows.length; i++) {
			if (selectedRows[i] != currentRow) {
				editedCell.moveStyleUp(selectedRows[i]);
				selectedRows[i]--;
			} else
				currentRow++;
		}
		conditionGrid.setSelectedRows(selectedRows);
		conditionGrid.repaint();
	}
	@Override
	public void moveRowDown(ActionEvent e) {
		int[] selectedRows = conditionGrid.getSelectedRows(false);
		int currentRow = editedCell.styles.size() - 1;

		for (int i = selectedRows.length - 1; i >= 0; i--) {
			if (selectedRows[i] != currentRow) {
				editedCell.moveStyleDown(selectedRows[i]);
				selectedRows[i]++;
			} else
				currentRow--;
		}
		conditionGrid.setSelectedRows(selectedRows);
		conditionGrid.repaint();
	}
	@Override
	public void deleteRow(ActionEvent e) {
		int[] selectedRows = conditionGrid.getSelectedRows(false);
		if (selectedRows.length > 0) {
			// Removes from the highest index down, so each removal does not shift the indices
			// still waiting to be removed.
			for (int i = selectedRows.length - 1; i >= 0; i--) {
				editedCell.removeStyle(selectedRows[i]);
			}
			// Keeps the selection at the first deleted position when it still exists. Example: 4
			// styles plus the default row, delete {1,2}: 3 rows remain and 1 < 3, so row 1 is
			// selected.
			if (selectedRows[0]<conditionGrid.getNumRows())
				conditionGrid.setSelectedRows(new int[]{ selectedRows[0]});
			conditionGrid.repaint();
		}
	}
	
	/**
	 * Keeps the header text in step with the checkbox, but only when the user has not typed a
	 * custom header. Checking replaces an empty or unchanged header with the time header text.
	 * Unchecking restores `originalHeader` when the header is empty or still exactly the time
	 * header text.
	 */
	public void timeHeaderToggled(ActionEvent e) {
	    if (cell != null) {
	        String header = headerField.getText();
	        if (timeDistributedBox.isSelected()) {
	            if (header.length()==0 || header.equals(originalHeader)) {
	                headerField.setText(timeDistributedHeader);
	            }
	        } else if (header.equals(timeDistributedHeader) || header.length() == 0) {
	                headerField.setText(originalHeader);
	            }
	        }
	}
	
	public void tabChanged(ChangeEvent evt) {
		getFieldData();
	}
	
	/**
	 * Only sets the help page. It is called once during initialization and again on every tab
	 * change.
	 */
	public void getFieldData() {
		setHelpPage("dlgEditConditionalCell"); //$NON-NLS-1$
	}
	
	/**
	 * Opens the cell's own editor for one display cell and returns whether the user confirmed it.
	 * The cell is seeded with the fallback's format, and on confirm that format is copied back to
	 * both the fallback cell and `editedCell`, so the last confirmed cell's format becomes the
	 * shared one.
	 */
	public boolean editCell(Cell currentCell) {
		Cell labelCell = null;
		// Without a line, the label is edited through a temporary cell built on the label field;
		// an empty constant field is created when there is none. The cell also takes the edited
		// cell's `fieldId`.
		if (line==null) {
            if (currentCell.labelField == null) {
                currentCell.labelField = Cell.createConstantField("");
            }
		    labelCell = new Cell(currentCell.labelField);
		    labelCell.labelFlags = currentCell.labelFlags;
		    currentCell.fieldId = ((Cell)editedCell).fieldId;
		}
		currentCell.formatInfo.copyFrom(editedCell.fallbackCell.formatInfo);
		if (currentCell.editCell(this, sandbox, line, labelCell, reportComponent)) {
			editedCell.fallbackCell.formatInfo.copyFrom(currentCell.formatInfo);
			editedCell.formatInfo.copyFrom(currentCell.formatInfo);
			if (labelCell != null) {
				currentCell.labelFlags = labelCell.labelFlags;
				// Label flags of 0 drop the label field entirely. Any other value keeps the field
				// the label editor produced.
				if (currentCell.labelFlags == 0) {
					currentCell.labelField = null;
				} else {
					currentCell.labelField = labelCell.getField();
				}
			}
			return true;
		}
		return false;
	}
	public static GridColHeaderInfo[] getColumnHeaders() {
		return columnHeaders;
	}

/**
 * Two-column grid over `editedCell`: condition on the left, display cell on the right. It has one
 * row per style plus a final default row. As an inner class it shares `editedCell`, `sandbox`,
 * `fieldListProvider` and `masterReport` with the dialog.
 */
class CCGrid extends PopupMenuGrid implements GridDataModel {
    private static final long serialVersionUID = 1L;
    /**
     * Remembers a spontaneous filter field (field id below 0) and its row, so the picker can keep
     * offering it while that row is being edited.
     */
    private Field cachedField = null;
    /**
     * Starts at -2 so the first `getCellEditor` call cannot match it as the cached row.
     */
    private int cachedRow = -2;
    /**
     * Row whose editor was last requested in `getCellEditor`. The editor buttons,
     * `configureEditor` and `StyleEditor` all act on this row.
     */
    private int currentRow;
    /**
     * Picker model for the condition column. Index 0 is a slot that `getCellEditor` swaps per row,
     * and the remaining entries are the provider's fields.
     */
    private DefaultComboBoxModel fieldChoices;
    /**
     * One label renderer shared by both column renderers. `getCellRenderer` resets its icon on
     * every call, so no icon is left over from another cell.
     */
    private GridCellLabelRenderer labelRenderer = new GridCellLabelRenderer() {
        private static final long serialVersionUID = 1L;
        @Override
        public void setLabelValue(Object value) {
        	setText( value.toString() );
        }
    };
    public GridCellRenderer fieldRenderer = new GridCellWithButtonRenderer(labelRenderer);
    public GridCellRenderer styleRenderer = new GridCellWithButtonRenderer(new GridCellComboBoxRenderer(labelRenderer));
    private GridCellWithButtonEditor fieldEditor;
    private GridCellWithButtonEditor styleCellEditor;
    
    public CCGrid() {
        super(null, null, null, false, true);
        setDataModel((GridDataModel) this);
        setSelectionMode(2);
        fieldChoices = new DefaultComboBoxModel();
        fieldChoices.addElement(null);  // empty entry for spontanious fields to be added
        // Fills the picker from the dialog's field list provider, which must already be set.
        ExtIterator i = fieldListProvider.getFieldIterator(4);
        i.reset();
        while (i.hasNext()) {
            fieldChoices.addElement(i.next());
        }
        fieldEditor = new GridCellWithButtonEditor(new GridCellComboBoxEditor(fieldChoices));
        // The condition button edits the current row's field as a filter in a `FilterEditDialog`.
        fieldEditor.getButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Field f = editedCell.getFieldAt(getCurrentRow(CCGrid.this));
                if (f != null) {
                    FilterField filter;
                    // A filter with a positive id is an entry from the picker list and is cloned,
                    // so editing it does not change the shared list entry.
                    if (f instanceof FilterField) {
                        if (f.getFieldId()>0) { // in case it was spontanious field and we added it to the picker, clone it
                            filter = (FilterField) f.clone();
                        } else {
                            filter = (FilterField) f;
                        }
                    } else { // not a filter field, put something in to edit
                        // A non-filter field is wrapped in a new filter parsed from the field's
                        // text, so the filter dialog has something to edit.
                        filter = new FilterField(sandbox, f.getProviderId(), -1, 4, FieldDataOperator.getParentOperator());
                        filter.parseFilterText(sandbox, sandbox.getFieldListProvider(f.getProviderId()), f.toString());
                    }
                    // provide local FieldListProvider, if any
                    FieldListProvider fd = masterReport != null ? masterReport.fieldListFor(sandbox, filter.getProviderId()) : null;
                    if (fd == null) { // use global
                        fd = sandbox.getFieldListProvider(f.getProviderId());
                    }
                    FilterEditDialog fed = new FilterEditDialog(sandbox, fd, filter);
                    fed.show();
                    if (fed.getFieldData()) {
                        // A cloned or wrapped filter is a new object. It is placed in picker slot
                        // 0 and set on the row; a filter edited in place needs neither step.
                        if (filter != f) {
                            CCGrid.getFieldChoices(CCGrid.this).removeElementAt(0);
                            CCGrid.getFieldChoices(CCGrid.this).insertElementAt(filter, 0); // now picker has this one selected
                            editedCell.setFieldAt(getCurrentRow(CCGrid.this), filter);
                        }
                    }
                    conditionGrid.refresh();
                }
            }
        });
        styleCellEditor = new GridCellWithButtonEditor(new StyleEditor());
        // The display button opens `editCell` for the current row's cell and refreshes the grid
        // whatever the outcome.
        styleCellEditor.getButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                Cell c = editedCell.getCellAt(getCurrentRow(CCGrid.this));
                if (c != null) {
                    editCell(c);
                    conditionGrid.refresh();
                }
            }
        });
    }
    @Override
    public int getNumRows() {
        // one extra row for adding default
        return editedCell.styles.size()+1;
    }
    /**
     * The display column shows the cell's icon, or none for a row without a cell. The condition
     * column always clears the icon.
     */
    public GridCellRenderer getCellRenderer(int row, int col, Object value) {
        if (col == 1) { // display column
            Cell c = editedCell.getCellAt(row);
            labelRenderer.setIcon(c != null ? c.getIcon() : null);
            return fieldRenderer;
        } else  {// condition column
            labelRenderer.setIcon(null);
            return styleRenderer;
        }
    }
    @Override
    public void configureRenderer(int row, int col, GridCellRendererInfo info) {
        super.configureRenderer(row, col, info);
        // Row -1 is skipped. For each display cell the dialog's current format panel format is
        // applied first, then the cell renders itself.
        if (col == 1 && row != -1) {
            Cell c = editedCell.getCellAt(info.getRow());
            if (c != null) {
                formatPanel.getFormat().applyRendererInfo(info);
                c.renderCell(info, null);
            }
        }
    }
    
    public Object getRowHeaderValue(int row) {return "";}
    public int getNumColumns() {return 2;}
    
    public Object getColumnHeaderValue(int column) {
        if ((column >= 0) && (column < getNumColumns())) {
            return ReportConditionalCellDlg.getColumnHeaders()[column].text;
        }
        return null;
    }
    public HelpInfo getColumnHeaderHelpInfo(int column) {
        if ((column >= 0) && (column < getNumColumns())) {
            return new HelpInfo( ReportConditionalCellDlg.getColumnHeaders()[column]);
        }
        return null;
    }
    public Object getCellValue(int row, int col) {
        switch (col) {
        case 0: 
        	{
	            // A named field shows its name, an unnamed expression shows its expression text,
	            // and any other field shows an empty string. A row without a field shows the
	            // localized default label.
	            Field f = editedCell.getFieldAt(row);
	            if (f != null) {
	                if (f.getName() != null && f.getName().length()>0) {
	                    return f.getName();
	                } else if (f instanceof ExpressionField) {
	                    return ((ExpressionField)f).getExpressionText((FieldSandbox)sandbox);
	                }
	                return "";
	            } else {
	                return resourceBundle.getString("_Default_");
            	}
        	}
        case 1: 
        	{
	            Cell c = editedCell.getCellAt(row);
	            return c != null ? c.getDisplayText() : resourceBundle.getString("_Empty_");
        	}
        default: return "";
        }
    }

    public boolean setCellValue(Object value, int row, int col) {
        if (col == 0 && value != null) {
            // Any non-filter choice, such as the "_Custom_" placeholder string, opens a filter
            // dialog on a new empty filter. Cancelling leaves the row unchanged.
            if (!(value instanceof FilterField)) {
                FilterField filter = new FilterField(sandbox,fieldListProvider.getFieldDataProviderId(),-1,4,null);
                if (filter != null) {
                    FilterEditDialog fed = new FilterEditDialog(sandbox, fieldListProvider, filter);
                    fed.show();
                    if (!fed.getFieldData()) {
                        return false;
                    }
                    value = filter;
                }
            }
            editedCell.setFieldAt(row,(FilterField)value);
        }
        // Returns false on every path. The row is updated through `editedCell.setFieldAt`
        // directly.
        return false;
    }
    
    public boolean isCellEditable(int row, int col) {
    	switch (col) {
    	// The last row is the default, so its condition cannot be edited. Its display cell can.
    	case 0: return row != getNumRows()-1; // the last (default) row can't be edited
    	case 1: return true;
    	default: return false;
    	}
    }

    public boolean clear(int row, int col) {
    	return false;
    }
    
    /**
     * Records the row for the button handlers and rebuilds picker slot 0 before returning the
     * editor. The order of the branches matters: a spontaneous field on this row is cached, a
     * return to the cached row shows the cached field again, and any other row gets the "_Custom_"
     * placeholder and drops the cache.
     */
    public GridCellEditor getCellEditor(int row, int col, Object currentValue) {
        currentRow = row;
        if (col == 0) {
            Field currentField = editedCell.getFieldAt(row);
            if (fieldChoices.getSize() > 0) {
                fieldChoices.removeElementAt(0);
            }
            if (currentField != null && currentField.getFieldId()<0) { // cached, spontanious field 
                cachedRow = row;
                cachedField = currentField;
                fieldChoices.insertElementAt(currentField, 0);
            } else if (row == cachedRow && cachedField != null) {
                    fieldChoices.insertElementAt(cachedField,0);
            } else {
                    cachedField = null;
                    // add a place holder to represent this entry
                fieldChoices.insertElementAt(resourceBundle.getString("_Custom_"), 0);
            }
            // Selects the row's own field. For a spontaneous field this is the entry just placed
            // in slot 0.
            fieldChoices.setSelectedItem(currentField);
            
            return fieldEditor;
        } else {
            return styleCellEditor;
        }
    }
    @Override
    public void configureEditor(int row, int col, EventObject e, GridCellEditorInfo info, Object value) {
        super.configureEditor(row, col, e, info, value);
        if (col == 1) {    // format from style cell editor
            Cell c = editedCell.getCellAt(this.currentRow);
            if (c != null) {
                c.formatInfo.applyTo(info);
            }
        }
    }
    
    public String toString() {
       return resourceBundle.getString("Conditional_Cell_Name");
    }

    /**
     * Static accessors used by the dialog and the anonymous listeners to reach the picker model
     * and current row.
     */
    public static DefaultComboBoxModel getFieldChoices(CCGrid grid) {
        return grid.fieldChoices;
    }

    public static int getCurrentRow(CCGrid grid) {
        return grid.currentRow;
    }
    
    
	/**
	 * Editor for the display column. It shows the current row's icon and text as a read-only
	 * label, and real editing happens through the attached button.
	 */
	public class StyleEditor extends AbstractGridCellEditor implements ActionListener {

		
		public GridCellLabelRenderer valueRenderer = new GridCellLabelRenderer();

		public StyleEditor() {
		}

		
        @Override
        public Component prepareEditor(GridCellEditorInfo info, Object currentValue) {
            // Reads the cell at `currentRow` and uses it without a null check, so a cell must
            // exist at that row.
            Cell c = editedCell.getCellAt(currentRow);
            valueRenderer.prepareRenderer(info, c.getIcon());
            valueRenderer.setLabelValue(c.getDisplayText());
            return valueRenderer;
        }
        
        @Override
        public Object getValue3() {
            return editedCell.getCellAt(currentRow);
        }

		@Override
		public void setValue3(Object value) {
			System.out.println(value);
		}
		
		@Override
		public boolean canEditCell(GridCellEditorInfo info, int row, int col) {
			return true;
		}
		
		@Override
		public void focusEditor(EventObject e, Component editorComponent, GridCellEditorInfo info)
		{
		}
		
		@Override
		public void actionPerformed(ActionEvent arg0) {
			

		}
	}
}
}
