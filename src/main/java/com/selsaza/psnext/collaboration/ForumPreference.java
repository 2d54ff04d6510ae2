/*
 * Keeps the view settings for a forum list of documents or issues: a grid layout, a sort and
 * grouping list, a filter list, and flags for showing hidden items and for grouping. The object
 * type chosen at construction picks the field list provider, the filter options and the display
 * name. It is stored with the other settings, so a saved preference reopens as the same kind.
 * writeExternal saves the settings and readExternal reads them back, upgrading streams from older
 * versions. isValid then resolves the grid, sort list and filter list against a sandbox. The
 * nested container pairs a manager's active preference with a snapshot copy and an optional
 * observer.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.FieldSortObjectList;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.ViewPrefFilterListProvider;
import com.selsaza.psnext.projectplanner.ActiveFilterDialog;
import com.selsaza.psnext.spreadsheet.FieldSortListProvider;
import com.selsaza.psnext.util.ActivePreferenceManager;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.DefaultWithGridPreferenceItem;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Observer;

public abstract class ForumPreference extends DefaultWithGridPreferenceItem
                                      implements Externalizable, FieldSortListProvider, ViewPrefFilterListProvider, Criteria
{

    public static final long serialVersionUID = -8800067653555122349L;
    private boolean showHidden = true;
    private FieldSortObjectList fieldSortList;
    private FilterList filterList = new FilterList();
    // 22: documents, 17: issues
    public int objectType=22;
    private boolean grouped=false;
    private ForumGridPreference m_grid=null;
    
    /**
     * Leaves the grid and the sort list null. readExternal fills them when a stored preference is
     * read, and getGridPreference builds a grid on demand. Externalizable needs this public
     * no-argument constructor.
     */
    public ForumPreference()
	{
	}
    public ForumPreference(Sandbox sandbox, String name, int type)
    {
    	setName(name);
    	m_grid=new ForumGridPreference(sandbox, type);
    	objectType =type;
        fieldSortList =  new FieldSortObjectList(type);
    }
    
    /**
     * Unlike the named constructor, this one leaves the name unset.
     */
    public ForumPreference( Sandbox sandbox, int type)
    {
    	objectType =type;
    	m_grid=new ForumGridPreference(sandbox, objectType);
        fieldSortList =  new FieldSortObjectList(type);
    }
    
    /**
     * The sort list, filter list and grid are cloned, so later edits to either preference do not
     * reach the other. p_op must have all three non-null. After copying, resolve is run against
     * the global sandbox.
     */
    public void copyFrom(ForumPreference p_op)
    {
        super.copyFrom(p_op);
        
        this.showHidden = p_op.showHidden;
        objectType=p_op.objectType;
        this.fieldSortList=(FieldSortObjectList) p_op.fieldSortList.clone();;
        filterList = (FilterList) p_op.filterList.clone();
        m_grid=(ForumGridPreference)p_op.m_grid.clone();
        grouped= p_op.grouped;
        resolve(Util.getSandbox());
    }
    
    @Override
    public void writeExternal( ObjectOutput p_out ) throws IOException
    {
    	// The write order below must match the version-5 branch of readExternal field for field. A
    	// change to either one needs a new version number and a branch that still reads the old
    	// layout.
    	int version = 5;
        p_out.writeInt(version);
        super.writeExternal( p_out );
        p_out.writeBoolean(showHidden);
        p_out.writeObject(m_grid);
        p_out.writeObject(fieldSortList);
        p_out.writeObject(filterList);
        p_out.writeInt(objectType);
        p_out.writeBoolean(grouped);
    }
    
    @Override
    public void readExternal( ObjectInput p_in ) throws IOException, ClassNotFoundException
    {
        // Version gates: below 5, the base part comes from readFromStream and the fonts come from
        // the grid. Below 4, the sort list is a plain list. Below 3, the filter is an int code.
        // Versions 1 and 2 carry a field filter object after the type. From 2 on, the grouped flag
        // ends the stream.
        int version = p_in.readInt();
        if (version<5)
            readFromStream(p_in);
        else
            super.readExternal( p_in );
            
        showHidden = p_in.readBoolean();
        m_grid= (ForumGridPreference) p_in.readObject();
        // Before version 4 the sort list was a plain list; it is wrapped further down, once the
        // real objectType has been read.
        ArrayList oldSortList = null;
        if (version<4)
            oldSortList = (ArrayList) p_in.readObject();
        else
            fieldSortList =  (FieldSortObjectList) p_in.readObject();
        // Older streams kept the header and cell fonts on the grid, so here they are copied into
        // the preference's bold and plain fonts.
        if (version<5) {
        	if (m_grid.headerFont!=null)
        		setBoldFont(m_grid.headerFont);
        	if (m_grid.cellFont!=null)
        		setPlainFont(m_grid.cellFont);
        }
        
        boolean reverse=false;
        int oldFilter = 0;
        // A stream below version 3 holds an int filter code here instead of a filter list. A
        // negative code marks a reversed filter, which is taken from the field filter object read
        // later.
        if (version<3)
        {
            oldFilter = p_in.readInt();
            if (oldFilter<0)
                reverse=true;
        }
        else
            filterList = (FilterList) p_in.readObject();
        
        // The type has to be known before the old sort list can be wrapped and the old filter code
        // turned into a filter field, so both steps wait until here.
        objectType=p_in.readInt();
        if (version<4)
            fieldSortList = new FieldSortObjectList(oldSortList, objectType);
        // A positive old code becomes a single filter field under the parent operator. Zero and
        // negative codes leave the filter list as it was.
        if (oldFilter>0)
        {
            FilterField filter = new FilterField(Util.getSandbox(), objectType, oldFilter, 4, FieldDataOperator.getParentOperator());
            filterList = new FilterList();
            filterList.add(filter);
        }
        // Example: a version 2 stream with code -5 sets reverse and skips the block above, then
        // reads a field filter here; if it is non-null, it becomes the only entry of the filter
        // list. A version 0 stream with a negative code reads no object, so the filter list stays
        // the one made at construction.
        if (version>=1 && version<3) {
            FilterField oldFieldFilter = (FilterField) p_in.readObject();
            if (reverse && oldFieldFilter != null) {
                filterList = new FilterList();
                filterList.add(oldFieldFilter);
            }
        }
        
        // Version 0 and 1 streams end before the grouped flag, so it stays false.
        if (version>=2)
        {
            grouped = p_in.readBoolean();
        }
    }
    
    public boolean getGrouped() 
    {
        return grouped;
    }
    
    /**
     * Like setShowHidden, this marks the preference as changed through the inherited setChanged.
     */
    public void setGrouped(boolean p_g) 
    {
        grouped=p_g;
        setChanged();
    }
    
    public boolean getShowHidden() 
    {
        return showHidden;
    }
    
    /**
     * Builds a grid for the current object type on first use. It rebinds the grid to any non-null
     * sandbox passed in; a null sandbox leaves the grid's sandbox as it was.
     */
    public ForumGridPreference getGridPreference(Sandbox sandbox)
    {
        if (m_grid==null)
            m_grid = new ForumGridPreference(sandbox, objectType);
        
        if (sandbox!=null)
            m_grid.setSandbox(sandbox);

        return m_grid;
    }
    
    public void setShowHidden(boolean p_showHidden) 
    {
        this.showHidden=p_showHidden;
        setChanged();
    }
    
    /**
     * Returns true if the indicated field is displayed in the grid.
     */
    @Override
    public boolean acceptsField(Field field)
    {
        return m_grid.columnModel.containsField(field);
    }

    // Resolves the grid, the sort list and the filter list against the supplied sandbox.
    @Override
    public boolean isValid(Sandbox sandbox)
    {
		// If no grid exists yet, one is built for the object type before it is synchronized.
		if (this.m_grid==null)
		{
			this.m_grid = new ForumGridPreference(sandbox, objectType);
		}
    	  
        //synchronize this grid preference with the newly updated field definition list
        m_grid.syncWithSandbox(sandbox);
            
        //Resolve the field sort list
        fieldSortList.resolveAll(sandbox, true);
            
        if (filterList!=null)
            filterList.resolveAll(sandbox);
        // Always reports true; the method's work is the resolving done above.
        return true;
    }
    
    @Override
    public FieldSortObjectList getSortList() 
    {
        return fieldSortList;
    }

    @Override
    public void sort()
    {
        setChanged();
    }
    /**
     * Sets the sort to the indicated field and direction.
     */
    public void addSortField(Field field, boolean ascending)
    {
        // The third argument of setSort and addSort is false for sorting and true for grouping.
        // Each call resolves against the global sandbox.
        fieldSortList.setSort(field,ascending,false,Util.getSandbox());
    }
    /**
     * Adds the indicated field to the current sort list.
     */
    public void addSortFieldReverse(Field field, boolean ascending)
    {
        fieldSortList.addSort(field,ascending,false,Util.getSandbox());
    }
    /**
     * Toggles the indicated field in the sort list.
     */
    public void removeSortField(Field field)
    {
        fieldSortList.toggleSort(field,Util.getSandbox());
    }
    /**
     * Sets the grouping to the indicated field and direction.
     */
    public void addGroupField(Field field, boolean ascending)
    {
        fieldSortList.setSort(field,ascending,true,Util.getSandbox());
    }
    /**
     * Adds the indicated field to the current group list.
     */
    public void addGroupFieldReverse(Field field, boolean ascending)
    {
        fieldSortList.addSort(field,ascending,true,Util.getSandbox());
    }
    /**
     * Removes the indicated field from the sort list.
     */
    public void removeGroupField(Field field)
    {
        fieldSortList.removeField(field);
    }
 
    /**
     * Makes the same call as removeGroupField.
     */
    public void removeField(Field field)
    {
        fieldSortList.removeField(field);
    }
    
    @Override
    public SampleFieldListProvider createListProvider(Sandbox p_sandbox)
    {
        // Type 22 maps to the sandbox's document field list provider and 17 to the issue one. Any
        // other type yields null, which callers must allow for. getOptions and getName2 map the
        // two types the same way.
        if(objectType==22)
        	return p_sandbox.getDocumentFieldListProvider();
        else
        if(objectType==17)
        	return p_sandbox.getIssueFieldListProvider();
        else		
        	return null;
    }

    @Override
    public UserOptionsDialogPlugin getDialogPlugin()
    {
        return null;
    }
    
    
    public static class ForumPreferenceContainer  
    {
        private ActivePreferenceManager preferenceManager = null;
        private ForumPreference preference = null;
        private ForumPreference originalPreference = null;
        private Observer observer = null;
        
        /**
         * The manager's active preference must be a non-null ForumPreference. It is used as is,
         * and a clone of it is kept as the original snapshot.
         */
        public ForumPreferenceContainer(Observer observer, ActivePreferenceManager preferenceManager)
        {
        	this.preferenceManager = preferenceManager;
        	preference = (ForumPreference)preferenceManager.getActivePreference();
        	originalPreference = (ForumPreference)preference.clone();
        	this.observer = observer;
        }
        
        public ForumPreference getPreference()
        {
        	return preference;
        }

        /**
         * Replaces the preference and takes a fresh snapshot of it, so the snapshot matches the
         * preference last set.
         */
        public void setPreference( ForumPreference pref)
        {
        	preference = pref;
        	originalPreference = (ForumPreference)preference.clone();
        }

        /**
         * Registers the observer on the current preference; with a null observer nothing is added.
         * A preference set later gets the observer only if this is called again.
         */
        public void attachObserver()
        {
        	if( observer != null )
        		preference.addObserver( observer );
        }
        
        public ActivePreferenceManager getPreferenceManager()
        {
        	return preferenceManager;
        }
    }

	@Override
	public ActiveFilterDialog.Options getOptions() 
	{
	        if(objectType==22)
	        	return Client.getInstance().getDocumentFilterOptions();
	        else
		     if(objectType==17)
		    	return Client.getInstance().getIssueFilterOptions();
		        else		
		        	return null;
	}

	@Override
	public FilterList getFilterList() {
		return filterList;
	}

	@Override
	public String getName2() {
		if(objectType==22)
			return "Document";
		else if(objectType==17)
			return "Issue";
		else		
		    return null;
	}

	@Override
	public SampleFieldListProvider createFieldListProvider(Sandbox p_sandbox) {
		return createListProvider(p_sandbox);
	}

	@Override
	public boolean accepts2(Field f) {
		// Asks the filter list whether any of its filters refers to the field.
		return this.filterList.containsFieldReference(f);
	}

	@Override
	public boolean accepts(Object o) {
		// Objects that carry no field data are never filtered out. Others get the result of
		// evaluating the filter list on them with the global sandbox.
		if (!(o instanceof FieldDataProvider))
			return true;

		return this.filterList.evaluateAll(Util.getSandbox(), (FieldDataProvider) o);
	}
}
