package com.selsaza.psnext.api;

import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.projectplanner.ResourceLevel;
import com.selsaza.psnext.util.Util;

/**
 * Options for the Resource Leveling feature. 
 * 
 * Contains only existing leveling options from the ResourceLeveler action.
 * 
 *
 */
public class ResourceLeveler extends PooledRiskLevelResourceOptions {
    
    /**
     * Create a ResourceLeveler object with default options.
     */
    public ResourceLeveler() throws PSException {
        super();
    }
    
    /**
     * Returns whether task delays are removed.
     */
    public boolean getRemoveTaskDelays() {
        return options.clampStart;
    }

    /**
     * Sets whether task delays are removed.
     */
    public void setRemoveTaskDelays(boolean removeTaskDelays) {
        options.clampStart = removeTaskDelays;
    }
    
    /**
     * Returns whether remaining gaps are removed.
     */
    public boolean getRemoveRemainingGaps() {
        return options.alignToProject;
    }

    /**
     * Sets whether remaining gaps are removed.
     */
    public void setRemoveRemainingGaps(boolean removeRemainingGaps) {
        options.alignToProject = removeRemainingGaps;
    }
    
    /**
     * Returns "Save results to baseline 10". 
     */
    public boolean getSaveBaseline10() {
        return options.resetTaskFlags;
    }

    /**
     * Set whether or not to save results to baseline 10.
     */
    public void setSaveBaseline10(boolean save) {
        options.resetTaskFlags = save;
    }
    
    /**
     * Returns whether all projects are leveled.
     */
    public boolean getAllProjectsLeveled() {
        return options.allProjects;
    }

    /**
     * Sets whether all projects are leveled.
     */
    public void setAllProjectsLeveled(boolean allProjectsLeveled) {
        options.allProjects = allProjectsLeveled;
    }
    
    /**
     * Returns the name of the resources leveled filter, or null if none is set.
     */
    public String getResourcesLeveledFilter() {
        // Null field means no filter; otherwise the field's name is what the caller passed to the
        // setter, as resolved by findField.
        return ((options.getResourceFilter() == null) ? 
                null : options.getResourceFilter().getName());
    }

    /**
     * Sets the resources leveled filter.
     *  
     * @param resourcesLeveledFilter Set to <b>null</b> for no filter, 
     *          otherwise the Resource filter is set.
     */
    public void setResourcesLeveledFilter(String resourcesLeveledFilter) 
            throws PSException {
        
        // An empty string is treated the same as null: the filter and its type are both cleared to
        // 0.
        if (resourcesLeveledFilter == null || resourcesLeveledFilter.length() == 0) {
            options.resourceFilter = null;
            options.resourceMode = 0;
        } else {
            // Resource filters are looked up in field list provider 6, while task filters use 2;
            // swapping them would resolve the name against the wrong field set.
            DefaultFieldListProvider provider = Util.getSandbox().getFieldListProvider(6);
            options.resourceFilter = FieldAccessor.findField(resourcesLeveledFilter, provider);
            // Type 2 is set together with a non-null field and type 0 with a null one; keep the
            // pair consistent when changing either branch.
            options.resourceMode = 2;
        }
    }
    
    /**
     * Returns the name of the tasks leveled filter, or null if none is set.
     */
    public String getTasksLeveledFilter() {
        
        return (options.getTaskFilter() == null) ? null : options.getTaskFilter().getName();
    }

    /**
     * Sets the tasks leveled filter.
     *  
     * @param tasksLeveledFilter Set to <b>null</b> for no filter, 
     * otherwise the Task filter is set.
     */
    public void setTasksLeveledFilter(String tasksLeveledFilter) 
            throws PSException {
        
        // Same rule as the resource filter: null or empty clears both field and type.
        if (tasksLeveledFilter == null || tasksLeveledFilter.length() == 0) {
            options.taskFilter = null;
            options.taskMode = 0;
        } else {
            DefaultFieldListProvider provider = Util.getSandbox().getFieldListProvider(2);
            options.taskFilter = FieldAccessor.findField(tasksLeveledFilter, provider);
            options.taskMode = 2;
        }
    }
    
    /**
     * Runs the Resource Leveling feature with the options settings.
     */
    public void levelResources() {
        
        // Uses the options accumulated by the setters on this object, so every setter must be
        // called before this runs.
        ResourceLevel r = 
            new ResourceLevel(Util.getSandbox(),null, null, 4L, options);
            r.run();
    }
}
