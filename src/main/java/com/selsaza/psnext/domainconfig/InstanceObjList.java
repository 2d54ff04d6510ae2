package com.selsaza.psnext.domainconfig;

import java.util.LinkedList;

/**
 * This collection of InstanceObject objects.  It parses
 * a given string of semi-colon separated instance names
 * into InstanceObject objects, so that all per instance
 * information is combined into one place. It also sorts
 * the instances as it goes, ignoring case.
 **/
public class InstanceObjList extends LinkedList
{
    /** Standard generated serial version UID */
    public static final long serialVersionUID = -1525444491157635825L;  

    // Parse a semi-colon separated list of instance names, sorted ignoring case
    @SuppressWarnings("unchecked")
	public void parseInstances(String instanceNames)
    {
    	if (instanceNames != null && instanceNames.length() > 0)
    	{
    		clear();
    		
        	int startPos = 0;
        	int endPos   = instanceNames.indexOf((int)';', startPos);
        	while (endPos != -1)
        	{
        		String instanceName = instanceNames.substring(startPos, endPos);
        		insertSorted(instanceName);        
        		startPos = endPos + 1;
        		endPos   = instanceNames.indexOf((int)';', startPos);
        	}
        	insertSorted(instanceNames.substring(startPos));
    	}
    }
	
    /** Return our instance names joined with semi-colons */
    public String joinNames()
    {
    	String ret = "";
        for (int i = 0; i < size(); i++)
        {
            if (i != 0) ret += ";";
    		ret += ((InstanceObject)get(i)).getName();
        }
        return ret;
    }
    
    /**
     * Find an instance object with the specified name
     * @return the instance object with the name; null if not found
     */
    public InstanceObject findByName(String name)
    {
    	InstanceObject result = null;
    	for (Object owner : this)
    	{
    		InstanceObject instanceObj = (InstanceObject)owner;
            String instName = instanceObj.getName();
            // A stored instance with no name throws NullPointerException here.
            if (instName.compareToIgnoreCase(name) == 0)
            {
            	result = instanceObj;
                break;
            }
        }
    	return result;
    }
    
    /** Insert an instance object sorted amongst the others ignoring case */
    @SuppressWarnings("unchecked")
	public void insertSorted(String instanceName)
    {
    	// Iterate over entries until alphabetical order determined
        // Uses compareToIgnoreCase to ignore case
        for (int i = 0; i < size(); i++)
        {
            InstanceObject anInstObj = (InstanceObject)get(i);
            String compareInstName = anInstObj.getName();
            // Duplicates are not merged; a second "A" is added before the first.
            if (instanceName.compareToIgnoreCase(compareInstName) <= 0)
            {
                add(i, new InstanceObject(instanceName));
                return;
            }
        }
        add(new InstanceObject(instanceName));
    }
}
