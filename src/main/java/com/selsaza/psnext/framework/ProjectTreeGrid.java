/*
 * A tree grid of project rows whose drawing comes from the active preference item of the
 * preference manager built in the constructor: fonts, colours, alignment, grid lines and border
 * colours. resetModels builds the row, outline, sort and data models in dependency order and then
 * links them back to each other, and setColumnModel keeps the outline model's column model in
 * step. Selection events turn a row's provider into a Project through toProject, which follows the
 * edit rules of defaultAction, and either open it or gather all row projects into a shared view
 * collection. The filter dialog pushes text criteria and a checkbox flag into the row model.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.projectplanner.OpenSaveGrid;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectOpenNode;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridRenderer;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellBorderInfo;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.GridSortModel;
import com.selsaza.psnext.spreadsheet.IndexerGridRowDataModel;
import com.selsaza.psnext.util.ActivePreferenceItemGetter;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class ProjectTreeGrid extends FieldDataProviderTreeGrid implements ActivePreferenceItemGetter, GridSelectionListener {
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.ProjectTreeGrid");

	public ClientSession clientSession;
	public long defaultAction;
	public ColDef colDef;
	private int versionType;
	public InstanceState.PreferenceManager preferenceManager;
	
	/**
	 * Every field is assigned before initializeGrid runs, and the grid registers itself as its own
	 * selection listener only after that, so onSelectionChanged only ever sees a fully set up
	 * grid.
	 */
	public ProjectTreeGrid(Sandbox sandbox, DockableComponent comp, ClientSession clientSession, DefaultFieldGridColumnModel colmod, ColDef colDef, int versionType, long defaultAction) {

		super(sandbox, colmod);
		
		this.clientSession = clientSession;
		this.defaultAction = defaultAction;
        this.colDef = colDef;
        this.versionType = versionType;
		preferenceManager = comp.getInstanceState().createPreferenceManager(30, defaultAction);

		initializeGrid();

		addGridSelectionListener((GridSelectionListener)this);

	}

	@Override
	public PreferenceItem getActivePreferenceItem() {
		if (this.preferenceManager != null) {
			return this.preferenceManager.getActiveItem();
		}
		return null;
	}

	@Override
	public void configureRendererWithValue(int row, int col, GridCellRendererInfo rendererInfo, Object data) {
		super.configureRendererWithValue(row, col, rendererInfo, data);
		
		// The active item is cast to ProjectTreePanel.PrefItem with no check, so the preference
		// manager is expected to hold items of that type.
		ProjectTreePanel.PrefItem item = (ProjectTreePanel.PrefItem)this.preferenceManager.getActiveItem();
		
 		// A negative row takes only the default foreground colour; a negative column with a
 		// non-negative row gets nothing beyond the superclass setup.
 		if (row < 0)
		{
			rendererInfo.setForeground(item.getDisplayOptions().getDefaultColor());
		}
		else if (col >= 0)
		{
			rendererInfo.setFont(item.getDisplayOptions().getBodyFont());
	        rendererInfo.setAlignment(item.getColumnModel().getAlignment(col));

	        // A highlighted cell is forced opaque so that the highlight is painted even when the
	        // display options ask for transparent cells; the background rules below are skipped
	        // for it.
	        if (rendererInfo.isHighlighted())
	        {
	            rendererInfo.setTransparent(false);
	        }
	        else
	        {
	            rendererInfo.setTransparent(item.getDisplayOptions().isTransparent());
	            if (item.getDisplayOptions().isAlternateRows())
	            {
		            // Alternating rows key on the row index: rows 0, 2, 4 get the body colour and
		            // rows 1, 3, 5 get the alternate colour.
		            if (row%2 == 0)
		            {
			            rendererInfo.setBackground(item.getDisplayOptions().getBodyBgColor());
		            }
		            else
		            {
			            rendererInfo.setBackground(item.getDisplayOptions().getAltBgColor());
		            }
	            }
	            else
	            {
	                rendererInfo.setBackground(item.getDisplayOptions().getBodyBgColor());
	            }
	            
	            // Nodes of type 105 are shown in grey
	            Object r = super.filteredRowModel.getRowData(row);
	            // This check comes after the alternating-colour choice, so the grey overrides both
	            // body and alternate backgrounds for these nodes.
	            if(r instanceof ProjectOpenNode && ((ProjectOpenNode)r).getType() == 105){
	            	rendererInfo.setBackground(new Color(210,210,210));
	            }
	            
	        }
		}

	}
	
  /**
   * Returns the background color from the preferences.
   * @return Color The color.
   */
  @Override
  public Color getGridBackground()
  {
    return ((ProjectTreePanel.PrefItem)preferenceManager.getActiveItem()).getDisplayOptions().getBodyBgColor();
  }


	@Override
	public Color getGridColor() 
	{
		return ((ProjectTreePanel.PrefItem)preferenceManager.getActiveItem()).getDisplayOptions().getGridLineColor();		
	}

 	@Override
 	public boolean isGridLinesVisible()
	{
		ProjectTreePanel.PrefItem item = (ProjectTreePanel.PrefItem)preferenceManager.getActiveItem();
		// Lines are reported visible if either direction is enabled; for example, horizontal on
		// and vertical off still returns true.
		return item.getColumnModel().isShowHorizontalGridLines() || item.getColumnModel().isShowVerticalGridLines();
	}

	@Override
	public void prepareBorderInfo(int row, int col, GridCellBorderInfo borderInfo) {
		 super.prepareBorderInfo(row, col, borderInfo);

		 // The superclass fills the rest of the border info first, and only its colour is then
		 // replaced with the preference's grid line colour.
		 borderInfo.borderColor=((ProjectTreePanel.PrefItem)this.preferenceManager.getActiveItem()).getDisplayOptions().getGridLineColor();
	}

    @Override
    public void resetModels()
    {
        // The order follows the constructor arguments: the outline model needs the row and column
        // models, the sort model needs the row model and the active item's sort lists, and the
        // data model needs all of them. The row and outline models exist before the sort model
        // does, so their links to it are set afterwards with setters.
        filteredRowModel = new OpenSaveGrid.OSRowDataModel(getSandbox(), clientSession, colDef, versionType);
        outlineModel = new PTOutlineModel(getSandbox(), this, filteredRowModel, columnModel);
        ProjectTreePanel.PrefItem item = (ProjectTreePanel.PrefItem)this.preferenceManager.getActiveItem();
        sortModel = new OpenSaveGrid.OSGroupingSortModel(getSandbox(), item.getSortLists(), (OpenSaveGrid.OSRowDataModel)filteredRowModel);
        dataModel = new OpenSaveGrid.OSDataModel(getSandbox(), filteredRowModel, columnModel, outlineModel, sortModel);
        ((OpenSaveGrid.OSRowDataModel)filteredRowModel).setOutlineModel(outlineModel);
        ((OpenSaveGrid.OSRowDataModel)filteredRowModel).setSortModel(sortModel);
        ((PTOutlineModel)outlineModel).setSortModel(sortModel);
    }

    @Override
    public void setColumnModel(GridColumnModel gridcolumnmodel)
    {
      // The outline model keeps its own column model reference, so it is updated right after the
      // superclass swap to stay in step with the grid.
      super.setColumnModel(gridcolumnmodel);
      ((PTOutlineModel) outlineModel).setColumnModel(columnModel);
    }
    
  /**
   * Outline model that adds a settable sort model field to OpenSaveGrid.OSOutlineModel;
   * resetModels fills it after the sort model is built.
   */
  public static class PTOutlineModel extends OpenSaveGrid.OSOutlineModel
  {
    public GridSortModel sortModel;
    
    public PTOutlineModel(Sandbox sandbox, Grid grid, IndexerGridRowDataModel indexergridrowdatamodel, FieldGridColumnModel fieldgridcolumnmodel)
    {
        super(sandbox, grid, indexergridrowdatamodel, fieldgridcolumnmodel);
    }

    public void setSortModel(GridSortModel gridsortmodel) {
    	 sortModel = gridsortmodel;
    }
  }
  
  
    @Override
    public FieldListProvider[] getFieldProviders() {
    	// Field providers are returned in a fixed order: the locked field provider, the version
    	// field provider, then the sandbox's general provider.
    	return new FieldListProvider[]{ProjectOutlineListBuilder.createLockedFieldProvider(getSandbox()), ProjectOutlineListBuilder.createVersionFieldProvider(getSandbox()), getSandbox().getFieldListProvider()};
    }

    @Override
    public GridCellRenderer getCellRenderer(int row, int col, Object data) {
    	// A new FieldGridRenderer is created on each call and handed to the outline model, which
    	// picks the renderer for the cell.
    	return outlineModel.getCellRenderer2(new FieldGridRenderer(getSandbox()), row, col,
                data);
    }    
    
    private Project toProject(FieldDataProvider fdp){
    	// defaultAction values 4, 2 and 32768 count as edit actions. A Project is used as given, a
    	// BasicProject is resolved through getProject with the flag set to the opposite of isEdit,
    	// and any other provider type gives null.
    	boolean isEdit = defaultAction == 4L 
    							|| defaultAction == 2L
    							|| defaultAction == 32768L;
    	Project p=null;
    	if (fdp instanceof Project) {
    		p = (Project) fdp;
    	} else if (fdp instanceof BasicProject) {
    		BasicProject bp = (BasicProject) fdp;
    		p = bp.getProject(getSandbox(),!isEdit);
    	}
    	// For edit actions only summary-only projects pass. For example, with defaultAction 2 a
    	// project whose isSummaryOnly is false becomes null, so the caller opens nothing.
    	if (isEdit && p!=null && !p.isSummaryOnly()) {
            p = null;
        }
    	return p;
    }
    

    public void openProject(){
    	
    	// The provider comes from the current selected row and column; when toProject rejects it,
    	// nothing happens.
    	FieldDataProvider fdp = dataModel.getProviderAt(getSelectedRow(), getSelectedColumn(), false);
    	
    	Project p = toProject(fdp);
        if (p != null) {
        	Util.getApplication().openProject(defaultAction,p);
        }
    }
    
	@Override
	public void onSelectionChanged(GridSelectionEvent event) 
	{
		// Type 1 opens the provider at the event's cell; notification 107 is fired only when a
		// project was actually opened.
		if(event.type == 1){
		    
    		FieldDataProvider fdp = dataModel.getProviderAt(event.row, event.column, false);
    		    	
    		Project p = toProject(fdp);
            if (p != null) {
            	Util.getApplication().openProject(defaultAction,p);
            	Util.getSandbox().getEventBus().fireNotification(this, 107);
            }
    
		} else if (event.type == 4) {
			// Collect the projects of all rows and store them as the current collection.
			Set projects = new HashSet();
			
			// Every row returned is cast to ProjectOpenNode, and only nodes of type 2 add
			// projects. The HashSet drops a project that appears on more than one row.
			Collection rowData = getRows(new ArrayList(), false);
			for (Iterator iter = rowData.iterator(); iter.hasNext();) {
				ProjectOpenNode node = (ProjectOpenNode)iter.next();
				if(node.getType() == 2) {
					FieldDataProvider provider = node.getFieldDataProvider();
			   		Project p = toProject(provider);
			   		if(p!=null){
			   			projects.add(p);
			   		}
				}
			}
			
			InstanceState state = getSandbox().getInstanceState();
			if (state != null) {
				// Stored in both the instance state, when present, and the global view collections
				// under the default action, so both see the same set.
				state.setCollection(1, projects);
			}
			getSandbox().getGlobal().putViewCollection(defaultAction, 1, projects);
			// Notification 216 is fired even when the set is empty, so listeners are told the
			// collection was replaced either way.
			Util.getSandbox().getEventBus().fireNotification(this, 216);
		}
	}
	
    
    @Override
    public FilterTextDialog openFilterDialog(final int selectedColumn, String initialValue){

    	final FilterTextDialog dialog = new FilterTextDialog(Util.getMainFrame(), this);
    	
    	// Clicking the checkbox makes the dialog re-read its field data; its state is also read
    	// when a new filter text arrives.
    	final ExtJCheckBox cb = new ExtJCheckBox(bundle, "Load_unloaded_work_packages");

    	cb.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent evt) {
				dialog.getFieldData();
			}

    	});

    	// Six pixels of empty space are wrapped around the checkbox's existing border, and it is
    	// placed at the south edge of the dialog.
    	cb.setBorder(new CompoundBorder(new EmptyBorder(6, 6, 6, 6), cb.getBorder()));
    	dialog.getContentPane().add(cb, "South");

    	// Packing after the checkbox is added sizes the dialog to include it before it is
    	// positioned against the selected column.
    	dialog.pack();

    	FilterTextDialog.position(dialog, this, selectedColumn);

    	dialog.addPropertyChangeListener("FilterTextDialog.text", new PropertyChangeListener() {
    		@Override
    		public void propertyChange(PropertyChangeEvent evt) {
    			// An empty filter string clears the criteria by passing null; any other text
    			// filters on the column captured when the dialog was opened. The checkbox state
    			// goes with it in both cases, and the grid repaints at once.
    			String filter = (String)evt.getNewValue();

    			((OpenSaveGrid.OSRowDataModel)filteredRowModel).setCriteria(filter.isEmpty() ? null
    					: new FieldDataProviderTreeGrid.ColumnTextCriteria(ProjectTreeGrid.this, filter, selectedColumn), cb.isSelected());
    			repaint();
    		}
    	});

    	return dialog;
    }
    

}
