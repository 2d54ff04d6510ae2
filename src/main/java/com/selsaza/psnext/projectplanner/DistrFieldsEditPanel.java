/*
 * Edits the rows of a distribution grid together with its hide-zero and time-labeling options, all
 * of which live in one DistrViewOptions object. DistrGridRowsPanel turns the view options' drawer
 * map into sorted RowObject rows and shows them in a ColoredCellOrGraphObjectGrid. The grid's
 * FieldColumn chooses its renderers and editors from the grid's colored flag. save() runs the
 * other way: it commits the grid, rebuilds the drawer map from the rows and then applies the two
 * option panels. In compact mode only the rows grid is laid out and saved.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.graph.FieldDrawerList;
import com.selsaza.psnext.graph.FormatFieldDrawerList;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.RowObjectGrid;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * This panel is put together from DistrGridRowsPanel, HideZeroValuesPanel and DistrGridTimeLabelingPanel.
*/
public class DistrFieldsEditPanel extends JPanel {
    /**
    * Resource bundle for the texts of this panel.
    */
    public static ResourceBundle resourceBundle =
        ExtResourceBundle.forBaseName("projectplanner.DistrFieldsEditPanel");
    
    /**
     * View options that tell us which fields we're editing.
     */
    public DistrViewOptions viewOptions;
    
    /**
     * Layout items
     */
    private DistrGridRowsPanel gridRowsPanel;
    private HideZeroValuesPanel hideZeroPanel;
    private DistrGridTimeLabelingPanel timeLabelingPanel;
    
    private boolean compact = false;
	/**
	 * Create a new view options panel.
	 * @param viewOptions contains the list of rows to show.
	 * @param showTimePhasingCheckBox when true, only the rows grid is shown.
	 */
    public DistrFieldsEditPanel(Sandbox sandbox, DistrViewOptions viewOptions, 
    		FieldListProvider categories[], FieldListProvider[] extras, boolean showTimePhasingCheckBox, boolean isCompactModel, int mode) {
        super();
        this.viewOptions = viewOptions;
        // The compact flag comes from showTimePhasingCheckBox, not from isCompactModel;
        // isCompactModel goes only to the rows panel, where it picks the row range values.
        compact = showTimePhasingCheckBox;
        // All three sub-panels share the same viewOptions object, so each one writes its own part
        // of it when save() runs.
        gridRowsPanel = new DistrGridRowsPanel(sandbox,viewOptions,categories, extras, isCompactModel, mode);
        hideZeroPanel = new HideZeroValuesPanel(viewOptions);
        timeLabelingPanel = new DistrGridTimeLabelingPanel(sandbox,viewOptions);
        // A layout failure is reported through ErrorProcessing and is not rethrown, so the
        // constructor still completes and still sets the size.
        try {
            buildLayout();
        }
        catch (Exception e) {
            ErrorProcessing.handle(e, "Initialization of DistrFieldsEditPanel failed");
        }
        setSize(400, 300);
    }
    
    /**
     * Build the layout.
     * @throws Exception
     */
    private void buildLayout() throws Exception {
        setLayout(new ExtGridBagLayout());
 
        // The rows grid sits in grid row 1 with both weights at 1.0, so it takes all extra space;
        // the option panels below it only stretch horizontally.
        add(gridRowsPanel, 
		        new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        if (!compact) {
            add(hideZeroPanel, 
    	        new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 3, 0), 0, 0));
            add(timeLabelingPanel, 
    	        new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        }
    }

    /**
     * Applies changes to viewOptions.
     * @return true if successful.
     */
    public boolean save() {
        // The grid is saved first, and only its result is returned; the option panels are applied
        // even when the grid save fails.
        boolean success = gridRowsPanel.save();
        if (!compact) {
            hideZeroPanel.apply();
            timeLabelingPanel.apply();
        }
        return success;
    }
    
    public void setGridName(String name) {
    	gridRowsPanel.setGridName(name);
    }
	/**
	 * The inner gridPanel shows a grid of fields/categories.
	 */	
	public static class DistrGridRowsPanel extends ExtJTitledPanel implements ActionListener {
	    
	    /**
	     * View options that tell us which fields we're editing.
	     */
	    public DistrViewOptions viewOptions;
	    
	    /**
	     * FLPs to use for categories and fields
	     */
	    public FieldListProvider[] providers, extras;
	    
	    /**
	     * Rows in this grid.
	     */
	    public LinkedNodeList rows;
	    
	    /**
	     * Grid of rows.
	     */
	    private ColoredCellOrGraphObjectGrid grid;

	    /**
	     * Buttons in the grid toolbar - insert a row before the selected row, or delete the selected row(s).
	     */
	    public ExtJButton deleteButton = new ExtJButton();
	    public ExtJButton insertButton = new ExtJButton();
	    
	    /**
	     * Toolbar to hold the two buttons.
	     */
	    public ExtJToolBar toolBar = new ExtJToolBar();
	    
	       
	    private boolean compact = false;
	    public DistrGridRowsPanel(Sandbox sandbox, DistrViewOptions viewOptions, FieldListProvider[] providers, FieldListProvider[] extras, boolean compactGrid, int mode) {
	        super();
	        this.viewOptions = viewOptions;
	        this.providers = providers;
	        this.extras = extras;
	        this.compact = compactGrid;

	        // Recreate the rows from the viewOptions.
	        int startRow = 8203;
	        // These two values become the range of every RowObject (its rangeStart and rangeEnd)
	        // and go to the grid constructor in the same two positions; compact grids use 8 and 1
	        // instead.
	        int endRow = -5;
	        if (compact) {
	            startRow = 8;
	            endRow = 1;           
	        }
	        rows = new LinkedNodeList();
	        // Build the rowobjects from the viewOptions.
	        for (Map.Entry mapEntry : (Set<Map.Entry>)viewOptions.getDrawerMap().entrySet()) {
	            // Drawer map keys are Integer provider ids and values are ArrayLists. A provider
	            // the sandbox does not know reaches setProvider as null, which fails a Verify
	            // check and falls back to the context's default provider.
	            int providerId = ((Integer)mapEntry.getKey());
                FieldListProvider flp = sandbox.getFieldListProvider(providerId);
	            ArrayList drawerLists = (ArrayList)mapEntry.getValue();
	            // Set the provider and drawer for each rowobject.
	            for (int i = drawerLists.size() - 1; i >= 0; i--) {
	                Object drawerList = drawerLists.get(i);
	                ColoredCellOrGraphObjectGrid.RowObject rowObject = new ColoredCellOrGraphObjectGrid.RowObject(flp, drawerList, startRow, endRow);
                    // sortKey = position of the row's provider in providers * 1024 + i. For
                    // example, the third entry (i = 2) of providers[1] gets 1026 and sorts after
                    // every providers[0] row whose index is below 1024.
                    rowObject.updateSortKey(providers, i);
	                rows.add(rowObject);
	            }
	        }
	        // Collections.sort is stable, so rows with equal keys keep the order in which they
	        // were added.
	        Collections.sort(rows);
	        // startRow and endRow fill the grid's mode and rowFlags parameters, and mode fills
	        // editMode.
	        grid = new ColoredCellOrGraphObjectGrid(sandbox, providers, extras, rows, startRow, endRow, mode);
	        grid.setGridId("gridDistrFields");
	        try {
	            buildUi();
	        }
	        catch (Exception e) {
	            ErrorProcessing.handle(e, "Initialization of DistrFieldsEditPanel failed");
	        }
	        
	        // Listeners are added after buildUi has installed the actions on the buttons; both
	        // buttons are handled by actionPerformed.
	        insertButton.addActionListener(this);
	        deleteButton.addActionListener(this);
	    }
	   
	    /**
	     * Switches the grid between its plain combo cells and its combo-with-button cells;
	     * FieldColumn reads the flag each time it creates a renderer or an editor.
	     */
	    public void setEditable(boolean state) {
	    	grid.setColored(state);
	    }
	    /**
	     * Build the layout.
	     * @throws Exception
	     */
	    private void buildUi() throws Exception {

			ExtAction action;
			// The label text is empty; the tooltip and primary text are keys in resourceBundle.
			action = new ExtAction(resourceBundle, "", "insertBefore_Tip",
					ImageUtil.loadMenuIcon("insertbefore.png"));
			action.setPrimaryText("tbactionInsertRowBeforeDialog");
			insertButton.installAction(action);

			action = new ExtAction(resourceBundle, "", "delete_Tip",
					ImageUtil.loadMenuIcon("delete.png"));
			action.setPrimaryText("tbactionDeleteRowDialog");
			deleteButton.installAction(action);

	        toolBar.setRequestFocusEnabled(false);
	        toolBar.setBorderPainted(false);
	        toolBar.setFloatable(false);
	        toolBar.add(insertButton);
	        toolBar.add(deleteButton);

	        setLayout(new ExtGridBagLayout());
	        setTitleFromBundle(resourceBundle, "Rows_fields");
	        setLayout(new ExtGridBagLayout());
	        // The toolbar sits in grid row 0 with no weight; the grid below it takes the extra
	        // space.
	        add(toolBar, 
	                new GridBagConstraints(0, 0, 2, 1, 0., 0., GridBagConstraints.CENTER, 
	                                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	        add(grid, 
	                new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, 
	                                GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
	    }
	    
	    public void setGridName(String name) {
	    	grid.setGridId(name);
	    }
	    
	    /*
	     * Creates a new list based on the rows in the grid. 
	     */
	    public boolean save() {
	       	// Pending cell edits are committed before the rows are read. The drawer map is cleared
	       	// whatever the commit returns, so rows that still hold an object are written back even
	       	// after a failed commit.
	       	boolean succeeded = grid.commitEdits();
	        viewOptions.getDrawerMap().clear();
	        // Go thru all rows in grid.
	        for (Object obj : rows) {
	        	ColoredCellOrGraphObjectGrid.RowObject rowObject = (ColoredCellOrGraphObjectGrid.RowObject)obj;
               // Rows without an object are skipped.
                if (rowObject.getObject() != null) {
					// Entries are grouped again by provider id, in the current order of the rows,
					// so the sort order and any insertions decide each provider's list order.
					viewOptions.addEntry(rowObject.getProvider().getFieldDataProviderId(), rowObject.getObject());
                }
	        }
	        return succeeded;
	    }

	    /***********************************************************************************
	     * Implementation of ActionListener
	     *********************************************************************************** 
	     */
	    @Override
	    public void actionPerformed(ActionEvent event) {
	    	// The insert button calls replaceSelectedRow on the grid, which does the work on the
	    	// selected row.
	    	if (event.getSource() == insertButton) {
	    		grid.replaceSelectedRow();
	    	}
	    	else if (event.getSource() == deleteButton) {
	    		grid.removeSelectedRows();
	    	}
	    	
	    }

	    /**
	     * Hands the id to changeProvider, which returns without doing anything when the grid's
	     * first row provider already has that id.
	     */
	    public void selectFieldProvider(int fieldProviderId) {
	    	grid.changeProvider(fieldProviderId);
	    }
	    
	    /***************************************************************************
	     * Inner class - grid of distribution rows
	     *************************************************************************** 
	     */
	    static class ColoredCellOrGraphObjectGrid extends RowFieldObjectGrid {
	    	
	    	/**
	    	 * When true, FieldColumn uses the renderer and editor that carry the dialog button.
	    	 */
	    	public boolean colored;
            public int mode = 0;
	        /**
	         * The field column is appended to the columns that the superclass set up, and the
	         * column count is then refreshed to match.
	         */
	        public ColoredCellOrGraphObjectGrid(Sandbox sandbox, FieldListProvider[] pFlps, FieldListProvider[] cFlps, LinkedNodeList rows, int mode, int rowFlags, int editMode) {
	            super(sandbox, pFlps, cFlps, rows, mode, rowFlags);
	            this.mode = editMode;
	            // Add the field column
	            columns.add(new FieldColumn());
	            setColumnCount(columns.size());
	        }
	        
	        public void changeProvider(int fieldMode) {
	        
	    		// The grid is rebuilt only when it has no row provider yet or its first one
	    		// differs; an id the sandbox cannot resolve changes nothing.
	    		if (rowProviders.length == 0 || rowProviders[0].getFieldDataProviderId() != fieldMode) {
	    			FieldListProvider p = sandbox.getFieldListProvider(fieldMode);
	    			if (p != null) {
	    				rowProviders = new FieldListProvider[] {p};
	    				categoryProviders = (FieldListProvider[])sandbox.getCategoryProviders(fieldMode).toArray(new FieldListProvider[0]);
	    				columns = new ArrayList(); 
	    				// A category column is added only when more than one category provider
	    				// exists; the field column is always last.
	    				if (categoryProviders.length > 1)
	    					columns.add(new CategoryColumn());
	    		        columns.add(new FieldColumn());
	    		        for (int ii = 0; ii < columns.size(); ii++) {
	    		        	 ColumnObject co = (ColumnObject) columns.get(ii);
	    		        	 // Help texts are set only in edit mode 1; in other modes the columns
	    		        	 // keep the help texts their constructors gave them.
	    		        	 if (this.mode == 1 && co instanceof FieldColumn) 
	    		        		 co.setHelpText("fldOther.dlgEditGridProperties.tabDistributed.Field");
	    		        	 else if (this.mode == 1 && co instanceof CategoryColumn)
	    		        		 co.setHelpText("fldOther.dlgEditGridProperties.tabDistributed.Category");
	    		        }

	    		        Iterator it = rows.iterator();
	    				while (it.hasNext()) {
	    					RowObject row = (RowObject)it.next();
	    					// A row is kept when it has no field or the new provider reports a
	    					// nonzero relation to the field's provider. Kept rows get the provider
	    					// through assignProvider, which keeps their value; all other rows are
	    					// dropped with iterator.remove, which is needed while iterating.
	    					if (row.getField() == null || p.getRelation(sandbox, row.getField().getProviderId()) != 0) {
	    						RowObject.assignProvider(row, p);
	    					}
	    					else {
	    						it.remove();
	    					}
	    				}
	    		        setColumnCount(columns.size());
	    		        // Passing -1 for every bound tells the grid that all of its cells changed.
	    		        fireCellsChanged(-1, -1, -1, -1); // reset grid
	    			}
	    		}
	    
	        }
	        public void setColored(boolean flag) {
	        	colored = flag;
	        }
	        
	        @Override
	        public Object createRowObject() {
	        	// Requires at least one row provider and one category provider; a new row starts
	        	// with field 0 of the first category provider.
	        	return new RowObject(rowProviders[0], categoryProviders[0].getField(0), providerMode, providerFlags);
	        }
	        
	        /*******************************************************************************
	    	 * Inner class representing the field column in the view options grid.
	    	 *******************************************************************************/
	    	public class FieldColumn extends ColumnObject {
	    		public GridCellComboBoxRenderer comboRenderer;
	    		public GridCellWithButtonRenderer buttonRenderer;
	    		public FieldComboRenderer fieldRenderer;
	    		
	    		public FieldColumn() {
	    			super(DistrFieldsEditPanel.resourceBundle, "FieldCol", "fldOther.dlgOptions.tabDistribution.Field");
	    	        // The same icon object goes to both the combo renderer and the list renderer,
	    	        // so drawer-list rows are marked the same way in the cell and in the dropdown
	    	        // list.
	    	        ImageIcon overallocIcon = ImageUtil.loadIcon("overalloc.png");
	    			fieldRenderer = new FieldComboRenderer(overallocIcon);
	    			GridCellComboBoxRenderer renderer = new GridCellComboBoxRenderer(fieldRenderer);
	    			renderer.setRenderer(new FieldListCellRenderer(overallocIcon));
	    			// Nesting: FieldComboRenderer inside a combo renderer whose list renderer is
	    			// FieldListCellRenderer, inside a renderer that adds a button; comboRenderer
	    			// is the plain choice.
	    			buttonRenderer = new GridCellWithButtonRenderer(renderer);
	    			comboRenderer = new GridCellComboBoxRenderer();
	    		}
	     		@Override
	    		public boolean isEditable(Object row) {
	    			return true;
	    		}
	    		@Override
	    		public boolean setValue(Object row, Object value) {
	    			// The typed value is matched by name against the fields of the row's provider;
	    			// if no field matches, the row is left unchanged and false is returned.
	    			RowFieldObject rowObj = (RowFieldObject)row;
	        		Field field = FieldSandboxUtilities.findFieldByName(getProviderFor(rowObj).fieldIterator(providerMode,
                            providerFlags), value.toString());
	        		if (field != null) {
	        			rowObj.setObject(field);
	        			return true;
			    	}
			    	return false;
	    		}
	    		
	    		@Override
	    		public Object getValue(Object row) {
	    			// Returns the row itself rather than its field, so the renderers receive the
	    			// RowFieldObject (needed for the icon check) and the shown text comes from
	    			// RowObject.toString.
	    			if (row == null) {
	    				return "";
	    			}
	        		RowFieldObject rowObj = (RowFieldObject)row;
	    			// Don't show anything for rows without an object.
	        		if (rowObj.getObject() == null) {
					    return "";
	        		}
	        		return rowObj;
	    		}
	    		
	    		@Override
	    		public GridCellRenderer createCellRenderer(RowObjectGrid grid, int rowIndex, int colIndex, Object value) {
			    	if (colored)
			    		return buttonRenderer;
			    	return comboRenderer;
	    		}
	    		
	    		@Override
	    		public GridCellEditor createCellEditor(RowObjectGrid grid, int rowIndex, int colIndex, Object value) {
	    			RowFieldObject rowObj = (RowFieldObject)value;
                    FieldListProvider flp = getProviderFor(rowObj);
	    			// The combo lists the same fields, over the same range, that setValue
	    			// searches.
	    			GridCellComboBoxEditor editor = new GridCellComboBoxEditor(new IteratorListModel(flp.fieldIterator(providerMode,
                            providerFlags), false));
			    	return colored? new Editor(editor, rowObj) : editor;
	    		}
	    	    
	        	/*************************************************************************
	    		 * Inner class for a field combo editor, which adds a button to the grid cell. 
	        	 ************************************************************************* 
	        	 */
	        	class Editor extends GridCellWithButtonEditor implements ActionListener {
		
	        		public RowFieldObject rowObject;
	        		public int rowIndex;
	        		
	                public Editor(GridCellComboBoxEditor child, RowFieldObject rowObject) {
	        			super(child);
	    				this.rowObject = rowObject;
	        			getButton().addActionListener(this);   			
	        		}
	                
	    			@Override
	    			public Component prepareEditor(GridCellEditorInfo info, Object value) {
	    				// The row index is saved here because the button handler needs it later to
	    				// place a newly created row and to repaint.
	    				rowIndex = info.getRow();
	    				return super.prepareEditor(info, value);
	    			}
	    			
	    			@Override
	    			public void actionPerformed(ActionEvent e) {
	                    boolean newRow = false;
	    				// A null row object marks a row without data; a new RowObject is made and
	    				// is only put into the grid if the dialog is accepted.
	    				if (rowObject == null) {
	                        newRow = true;
                            rowObject = (RowFieldObject)createRowObject();
	    				}
	    				
	    				DefaultFieldDrawerDialog fdDialog = 
                            new DefaultFieldDrawerDialog(sandbox, categoryProviders, rowObject.getObject());
	    				fdDialog.show();
	    				// The dialog's result replaces the row's object only when the dialog
	    				// reports data.
	    				if (fdDialog.getFieldData()) {
	    					rowObject.setObject(fdDialog.getResult());
	    					if (newRow) {
	    	                    setRowObject(rowIndex, rowObject);
	    					}
	        				// force to reset editor
	        				fireEditingCancelled();
	                		fireEditingStarted();
	                		// For a new row, the end bounds are -1, so everything from rowIndex
	                		// onward is redrawn; for an existing row only that row is redrawn.
	                		ColoredCellOrGraphObjectGrid.this.fireCellsChanged(rowIndex, -1, newRow? -1 : rowIndex, -1);
	                    } else {
	                        if (newRow) {
	                            // On cancel the temporary row object is dropped, so the next
	                            // button press creates a new one again.
	                            rowObject = null;
	                        }
	                        fireEditingStarted();
	                    }
	                }
	            }
	            
	    		// We have to subclass to change the icon in the list.
	    		public class FieldListCellRenderer extends DefaultListCellRenderer {
	    			public Icon icon;
	    			public FieldListCellRenderer(Icon i) {
	    				icon = i;
	    			}
	                @Override
	                public Component getListCellRendererComponent(JList list, Object object, int index, boolean selected, boolean hasFocus) {
	                	Component c = super.getListCellRendererComponent(list, object, index, selected, hasFocus);
	                	// Only rows whose object is a FieldDrawerList get the icon; other rows
	                	// keep the icon set by the default renderer.
	                	if (object instanceof RowFieldObject) {
	                		Object fieldObj = ((RowFieldObject)object).getObject();
	                		if (fieldObj instanceof FieldDrawerList)
	                			((JLabel)c).setIcon(icon);
	                	}
	            		return c;
	            	}
	                
	    		}
	    		// We have to subclass to change the icon when rendering.
	    		class FieldComboRenderer extends GridCellComboBoxRenderer {
	    			public Icon icon;
	    			public FieldComboRenderer(Icon i) {
	    				icon = i;
	    			}
	        		
	                @Override
	                public Component prepareRenderer(GridCellRendererInfo info, Object value) {
	                	Component c = super.prepareRenderer(info, value);
	                	if (value instanceof RowFieldObject) {
	                		Object fieldObj = ((RowFieldObject)value).getObject();
	                		if (fieldObj instanceof FieldDrawerList)
	                			((JLabel)c).setIcon(icon);
	                	}
	            		return c;
	            	}
	    		}
	    	}
	    	
	        /*************************************************************************
	    	 * Inner class which holds the data for a given row. 
	    	 ************************************************************************* 
	    	 */
	        static class RowObject implements RowFieldObject, Comparable {
	        	
	    		private FieldListProvider provider;
	    		private Object value;
                private int sortKey;
                public int rangeStart, rangeEnd;

	    		/**
	    		 * setProvider runs while the value is still null and the range fields are still 0,
	    		 * so it may store the first field from fieldIterator(0, 0); setObject then
	    		 * replaces that with o, and the range is assigned last.
	    		 */
	    		public RowObject(FieldListProvider flp, Object o, int mode, int flags) {
	        		setProvider(flp);
	        		setObject(o);
                    rangeStart = mode;
                    rangeEnd = flags;
	     		}
		 
				
				@Override
				public void setObject(Object o) {
					// Plain Fields are always stored wrapped in a FilteredColorField; other
					// objects, such as drawer lists, are stored as they are.
					if (o instanceof Field) 
						o = new FilteredColorField((Field)o);
					value = o;
				}

				@Override
				public Field getField() {
					Object o = getObject();
					// A FilteredColorField yields its wrapped field and a FormatFieldDrawerList
					// yields its built graph field; any other value yields null.
					if (o instanceof FilteredColorField)
						return ((FilteredColorField)o).getField();
					else if (o instanceof FormatFieldDrawerList)
						return ((FormatFieldDrawerList)o).buildGraphField();
					return null;
				}
				
				@Override
				public void setProvider(FieldListProvider flp) {
		        	if (flp == null) {
		        		// A null provider is reported through Verify and then replaced by the
		        		// context's default provider, so provider is not left null here.
		        		Verify.checkWithMessage(false, "Trying to set distr model with a null FLP");
		        		flp = Util.getContext().getDefaultProvider();
		        	}
		        	provider = flp;
		        	// Keep the current field if its provider matches or the table entry for both providers is -1.
		        	if (getObject() instanceof FilteredColorField) {
		        		Field field = getField();
		        		
		        		if (field != null) {
		        			// The current field is kept when it belongs to the new provider, or
		        			// when the providerTable entry for the pair (new provider id, field
		        			// provider id) is -1.
		        			if (field.getProviderId() == flp.getFieldDataProviderId())
		        				return;
		        			else {
		        				int ret = FieldListProvider.providerTable[flp.getFieldDataProviderId()][field.getProviderId()];
		        				if (ret == -1) {
	                    			return;
	                    		}
		        			}	
		        		}
		        	}
	    	        // Otherwise use the first entry of the provider.
                    ExtIterator fldEnumeration = flp.fieldIterator(rangeStart, rangeEnd);
	        		fldEnumeration.moveToStart();
	        		if (fldEnumeration.hasNext()) {
	        			setObject(fldEnumeration.next());
	        		}
		        }
                
                public void updateSortKey(FieldListProvider[] providers, int numRow) {
                    int providerId = 0;
                    for (int i = 0; i < providers.length; i ++) {
                        if (providers[i].getFieldDataProviderId() == provider.getFieldDataProviderId()) {
                            providerId = i;
                            break;
                        }
                    }
                    
                    // Rows of one provider keep their list order while numRow stays below 1024; a
                    // provider missing from providers counts as position 0.
                    sortKey = providerId * 1024 + numRow;
                }
                
                @Override
                public int compareTo(Object value) {
                    
                    RowObject rowObject = (RowObject)value;
                    // Subtracting the keys gives ascending order; the keys are small, so the
                    // difference cannot overflow.
                    return sortKey - rowObject.sortKey;
                }
                
				@Override
				public Object findValueFor(FieldListProvider inflp) {return null;
				}
				@Override
				public Object getObject() { return value; }
				@Override
				public FieldListProvider getProvider() { return provider; }
				
				@Override
				public String toString() {					
					Field field = getField();
					if (field != null) {
						return field.toString();
					}
					return "";
				}
				
				/**
				 * Unlike setProvider, this sets the provider without checking or resetting the
				 * row's value; changeProvider uses it for the rows it keeps.
				 */
				public static FieldListProvider assignProvider(RowObject rowObj, FieldListProvider flp) {
						rowObj.provider = flp;
						return flp;
				}
	        }
	    } 
	}
}
