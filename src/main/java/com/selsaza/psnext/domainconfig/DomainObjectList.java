package com.selsaza.psnext.domainconfig;

import com.selsaza.psnext.util.Util;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * This collection is used to store multiple DomainObject objects.
 **/
public class DomainObjectList extends LinkedList
{
    /** Standard generated serial version UID */
    public static final long serialVersionUID = 9069315524731500334L;
    
    private String lastDomain = "";

	public String getLastDomain() { return lastDomain;}
	public void setLastDomain(String lastDomain) { this.lastDomain = lastDomain; }

    /**
     * Insert a domain sorted by its servlet URL
     */
    public void addSortedByServletURL(DomainObject domainObject)
    {
        String newEntryURL = domainObject.getServletURL();
        // Iterate over entries until alphabetical order determined
        // Uses compareToIgnoreCase to ignore case
        for (int i = 0; i < size(); i++)
        {
            DomainObject entry = (DomainObject)get(i);
            String aURL = entry.getServletURL();
            if (newEntryURL.compareToIgnoreCase(aURL) <= 0)
            {
                add(i, domainObject);
                return;
            }
        }
        add(domainObject);
    }

    //////////////////////////////////////////////////////////////////////
    
    /**
     * Sort the entries.
     */
    public void sortEntries()
    {
        // Copies out, sorts and writes back so the list order matches domainComparator.
        Object[] entryArray = toArray();
        Arrays.sort(entryArray, Util.domainComparator);
        for (int i=0; i < size(); i++)
            set(i, entryArray[i]);
    }
    
    public int totalTokens()
    {
    	int totalTokens = 0;
    	for (Object owner : this)
    	{
    		DomainObject domainObject = (DomainObject)owner;
    		LicenseObject licenseObj = (LicenseObject)domainObject.get("LicenseAllocation");
    		
    		// If this domain has an allocation, keep track of how many tokens have been allocated thusfar
    		if (licenseObj != null)
    		{
    			totalTokens += licenseObj.getTokens();
    		}
    	}
    	
    	return totalTokens;
    }
    
    
    /**
     * Tokens left for domain domNum: runningTotal with that domain's own allocation removed,
     * subtracted from numToks. With numToks 100, runningTotal 70 and this domain holding 20, the
     * result is 50.
     */
    public int tokensRemaining(int numToks, int domNum, int runningTotal)
    {
		DomainObject buttObj = (DomainObject)this.get(domNum);
		LicenseObject buttLic = (LicenseObject)buttObj.get("LicenseAllocation");

		if (buttLic != null) runningTotal -= buttLic.getTokens();
		return numToks-runningTotal;
    }
    
    
    /**
     * Find  a domain object with the specified domain
     * @return    the domain object for the domain; null if not found
     */
    public DomainObject findByDomain(String domainStr)
    {
    	DomainObject found = null;
        for (Object owner : this)
        {
        	DomainObject domain = (DomainObject)owner;
            String domStr = (String)domain.get("Domain");
            // Case-insensitive; a domain without a "Domain" value throws NullPointerException
            // here.
            if (domStr.compareToIgnoreCase(domainStr) == 0)
            {
                found = domain;
                break;
            }
        }
        return found;
    }

    
    /**
     * Find  a domain object with the specified servletURL
     * @return the domain object with the servlet URL
     */
    public DomainObject findByServletURL(String servletURL)
    {
    	DomainObject found = null;

    	for (Object owner : this)
    	{
    		DomainObject domain = (DomainObject)owner; 
    	
	        String urlStr = (String)domain.get("ServletURL");
	        if (urlStr.compareToIgnoreCase(servletURL) == 0)
	        {
	            found = domain;
	            break;
	        }
        }
        return found;
    }
    
    /** Apply the licenseObject to each license allocation in the list */
    public void applyLicense(LicenseObject licenseObject)
    {
    	applyLicense(licenseObject, false);
    }
    
    /** Apply the licenseObject to each license allocation in the list */
    public void applyLicense(LicenseObject licenseObject, boolean zeroTokens)
    {
    	LicenseObject currentLicense = null;
    	for (Object owner : this)
    	{
    		DomainObject domainObject = (DomainObject)owner;
    		
    		// Get the current license allocation data
    		currentLicense = (LicenseObject)domainObject.get("LicenseAllocation");
    		
    		// Update this allocation with the newly supplied license data
    		currentLicense.updateFrom(licenseObject);
    		if (zeroTokens) currentLicense.setTokens(0);
    		domainObject.put("LicenseAllocation", currentLicense);
    		// Marks the domain for saving; hasLicenseUpdate looks for this flag.
    		domainObject.put("LicenseUpdate", "true");
    	}
    }
    
    /** Do any of the DomainObjects need to be persisted to disk? */
    public boolean hasLicenseUpdate()
    {
    	String updateStr = null;
    	for (Object owner : this)
    	{
    		DomainObject domainObject = (DomainObject)owner;
    		updateStr = (String)domainObject.get("LicenseUpdate");
    		if (updateStr != null && updateStr.equals("true")) return true;
    	}
    	return false;
    }
    
    public boolean allHaveInstances() 
    {
    	for (Object owner : this)
    	{
    		DomainObject domainObject = (DomainObject)owner;
	    	// A domain with a null or empty instance list makes the whole result false; an empty
	    	// list of domains gives true.
	    	if (domainObject.getInstanceList() == null || domainObject.getInstanceList().size() == 0) 
	    		return false;
    	}
    	return true;
    }
    
    public boolean removeInstance(Object instance) 
    {
    	boolean removed = false;
    	for (Object owner : this)
    	{
    		DomainObject domainObject = (DomainObject)owner;
	    	// Removes the instance from every domain that lists it, flagging each one for update.
	    	if (domainObject.getInstanceList().contains(instance)) 
	    	{
	    		domainObject.getInstanceList().remove(instance);
	    		domainObject.put("InstanceUpdate", "true");
	    		removed = true;
	    	}
    	}
    	return removed;
    }
    
    /** 
     * How many table rows are flagged for servlet Config Server service startup?
     * @return the number of active domains flagged for startup
     */
    public int countStartupDomains()
    {
        int startupDomains = 0;

        // Check for rows flagged for Config Server service startup
        for (int i=0; i < size(); i++)
        {
        	DomainObject DomainObject = (DomainObject)get(i);
            String startupData = (String)DomainObject.get("StartupData");
        	String verifyConnect = (String)DomainObject.get("TestConnect");
            if (DomainObject.isActive())
            {
            	// If this domain is flagged for startup
            	if (startupData != null && startupData.equals("true"))
                    startupDomains++;
            }
        }
        return startupDomains;
    }

    
    /** 
     * Count the domains whose version can't be authenticated, plus the
     * active domains that are flagged as authenticated.
     * @return the number of such domains
     */
    public int countNeedingAuthentication()
    {
        int needAuthentication = 0;

        // Check each row
        for (int i=0; i < size(); i++)
        {
        	DomainObject domainObject = (DomainObject)get(i);
            String authenticated = (String)domainObject.get("Authenticated");
        	// A domain whose version is not ok is counted whether or not it is active.
        	if (domainObject.isVersionOkToAuthenticate() == false) needAuthentication++;
        	else if (domainObject.isActive())
            {
            	// If this domain has been authenticated
            	if (authenticated != null && authenticated.equals("true"))
            		needAuthentication++;
            }
        }
        return needAuthentication;

    }
}
