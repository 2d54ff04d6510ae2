package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ActiveFilterManager;
import com.selsaza.psnext.util.ActivePreferenceManager;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.PreferenceItem;

public class ProjectFilterCriteria implements Criteria
{
	private Sandbox sandbox;
	private long contextId;
	private ActivePreferenceManager preferenceManager;
	private ActiveFilterManager filterManager;
	/**
	 * Constructor for ProjectFilterCriteria.
	 */
	public ProjectFilterCriteria(Sandbox sandbox, long contextId, ActivePreferenceManager preferenceManager, ActiveFilterManager filterManager)
	{
		this.sandbox = sandbox;
		this.contextId = contextId;
		this.preferenceManager = preferenceManager;
		this.filterManager = filterManager;
	}

	/**
	 * @see Criteria#accepts(Object)
	 */
	public boolean accepts(Object obj)
	{
		if(obj instanceof Project)
		{
			Project project = (Project)obj;

		// check project preferences first
		PreferenceItem preferenceItem = preferenceManager == null ? null : preferenceManager.getActivePreference(); 

		if (preferenceItem instanceof Criteria)
		{ // we're using some form of preferences - check it out
				if (!((Criteria)preferenceItem).accepts(obj))
				{
					return false;
				} // end if preferences fail
			} // end if active preference

			// Now check if the project fails the filter
			if (!filterManager.passesFilter(sandbox, project, null, contextId))
			{
				return false;
			}
			
			return true;
			
		}
		return true;
	}
	
	public Object clone()
	{
		return new ProjectFilterCriteria(sandbox, contextId, preferenceManager, filterManager);
	}

}
