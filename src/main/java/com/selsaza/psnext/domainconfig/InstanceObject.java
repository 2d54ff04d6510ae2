package com.selsaza.psnext.domainconfig;

import com.selsaza.psnext.util.Verify;

import java.util.Hashtable;

/**
 * Properties of a server instance, keyed by field name
 */
public class InstanceObject extends Hashtable
{
    /** Standard generated serial version UID */
	public static final long serialVersionUID = 6318721234567446270L;
	
	// An array of our instance object's field names
	public static final String[] propertyNames = {"InsanceName", "MaxConcurrentJobs"};
	
    /** Constructor */
    public InstanceObject() { }
    
    public InstanceObject(String name)
    {
    	put("InsanceName", name);
    }
    
    // Instance Name Property methods
    public String getName() { return (String)get("InsanceName"); }
    
    // Max Concurrent Job Property methods
    public int getMaxConcurrentJobs() 
    {
    	// Missing, empty or unparseable values all mean no limit.
    	int result = Integer.MAX_VALUE;
    	if (get("MaxConcurrentJobs") != null && ((String)get("MaxConcurrentJobs")).length() >0)
    	{
    		try { result = Integer.parseInt((String)get("MaxConcurrentJobs"));}
    		catch(NumberFormatException nfx) { 
    			Verify.reportException(nfx, "Could not parse MaxConcurrentJobs value '"+ get("MaxConcurrentJobs").toString() +"'. Using maximum.");
    			result = Integer.MAX_VALUE;
    		}
    	}
    	return result;
    }
    
  
    /** Return the instance name, or an empty string if there is none */
    @Override
    public String toString()
    {
    	if (getName() == null) return "";
    	else return getName();
    }
}
