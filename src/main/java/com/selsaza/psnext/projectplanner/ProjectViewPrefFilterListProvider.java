/*
 * Supplies project-level filter settings for view preferences: filter options come from the
 * sandbox's primary filter options, the display name from the bundle key "Project", field lists
 * from the project field list provider, and field acceptance from whether the held filter list
 * references the field.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ViewPrefFilterListProvider;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * {@link ViewPrefFilterListProvider} for project filter
 */
public class ProjectViewPrefFilterListProvider implements ViewPrefFilterListProvider
{
    static public ResourceBundle bundle = ExtResourceBundle.loadBundle("projectplanner.ProjectViewPrefFilterListProvider");

    /**
     * client reference
     */
    public Sandbox sandbox;

    /**
     * filter list for project
     */
    public FilterList filters = new FilterList();

    /**
     * constructor
     * @param sandbox client reference
     * @param filters collection of filters
     */
    public ProjectViewPrefFilterListProvider(Sandbox sandbox, FilterList filters)
    {
        this.sandbox = sandbox;
        // The caller's list replaces the empty FilterList the field starts with, so getFilterList
        // and accepts2 work on that list.
        this.filters = filters;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ActiveFilterDialog.Options getOptions()
    {
        return sandbox.getPreferences().getPrimaryFilterOptions();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName2()
    {
        return bundle.getString("Project");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldListProvider createFieldListProvider(Sandbox sandbox)
    {
        // Uses the sandbox passed in, not the one stored by the constructor.
        return sandbox.getProjectFieldListProvider();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FilterList getFilterList()
    {
        return filters;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accepts2(Field field)
    {
        // A field is accepted only when the filter list contains a reference to it.
        return filters.containsFieldReference(field);
    }

}
