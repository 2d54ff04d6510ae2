package com.selsaza.psnext.domainconfig;

import com.selsaza.psnext.util.Util;

import java.util.LinkedList;

/**
 * This collection is given a string of semi-colon separated instance names.
 * It keeps them sorted, ignoring case.
 **/
public class InstanceList extends LinkedList
{
    /** Standard generated serial version UID */
    public static final long serialVersionUID = -1525177391157635825L;  

    /**
     * Public and mutable; changing it affects parsing and joining of this list.
     */
    public char separator = ';';
    
    // Default constructor
    public InstanceList() { super(); }
    
    // Constructor which fills up the list based on the string
    public InstanceList(String instanceNames)
    {
    	super();
    	parseList(instanceNames);
    }
    
    // Parse a separated list of instance names, sorted ignoring case
    public void parseList(String instanceNames)
    {
    	if (instanceNames != null && instanceNames.length() > 0)
    	{
    		clear();
    		
        	int startPos = 0;
        	int endPos   = instanceNames.indexOf(separator, startPos);
        	while (endPos != -1)
        	{
        		String instanceName = instanceNames.substring(startPos, endPos);
        		insertSorted(instanceName);        
        		startPos = endPos + 1;
        		endPos   = instanceNames.indexOf(separator, startPos);
        	}
        	// Empty pieces are kept, so "a;;b" adds an empty name, which sorts first.
        	insertSorted(instanceNames.substring(startPos));
    	}
    }
	
    // Parse a separated list of instance names, keeping only the valid ones in their given order
    public void parseValidList(String instanceNames)
    {
    	if (instanceNames != null && instanceNames.length() > 0)
    	{
    		clear();
    		
        	int startPos = 0;
        	int endPos   = instanceNames.indexOf(separator, startPos);
        	String token = "";
        	while (endPos != -1)
        	{
        		token = instanceNames.substring(startPos, endPos);
        		if (token.length() > 0)
         		{
        			if (Util.isValidName(token) == true) 
        				add(token);
        		}
        		startPos = endPos + 1;
        		endPos   = instanceNames.indexOf(separator, startPos);
        	}
    		token = instanceNames.substring(startPos);
    		if (token.length() > 0)
     		{
    			if (Util.isValidName(token) == true) 
    				add(token);
    		}
    	}
    }
    
    /** Return our instance names joined with the separator */
    public String joinInstances()
    {
    	String ret = "";
        for (int i = 0; i < size(); i++)
        {
            if (i != 0) ret += separator;
    		ret += get(i);
        }
        return ret;
    }
    
    
    /** 
     * Return our instance names that are contained
     * within the passed list, joined with the separator
     */
    public String joinContained(LinkedList list)
    {
    	String ret = "";
    	boolean first = true;
    	
        for (int i = 0; i < size(); i++)
        {
        	// Check to see if this instance can be found in the passed list
        	if (list.contains(get(i)) == true)
        	{
	            // Entries are joined in this list's own order, not the order of the passed list.
	            if (first == true) { ret += get(i); first = false; }
	    		else ret += Character.toString(separator) + get(i);
        	}
        }
        return ret;
    }
    
    
    /** Insert an instance name sorted amongst the others ignoring case */
    public void insertSorted(String instanceName)
    {
    	// Iterate over entries until alphabetical order determined
        // Uses compareToIgnoreCase to ignore case
        for (int i = 0; i < size(); i++)
        {
            String anInstName = (String)get(i);
            // Equal names ignoring case are inserted before the existing entry, so duplicates are
            // kept.
            if (instanceName.compareToIgnoreCase(anInstName) <= 0)
            {
                add(i, instanceName);
                return;
            }
        }
        add(instanceName);
    }
}
