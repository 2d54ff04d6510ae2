package com.selsaza.psnext.domainconfig;

import java.util.Hashtable;

public class DomainConfigObject
{
	public static final long serialVersionUID = 6318724912345678970L;
	// Members
	private DomainObjectList domainObjects; // List of Domain objects
	private InstanceObjList instanceObjects;
	private LicenseObjectList licenseObjects; // List of License objects
	private Hashtable attributes; // Hash table of other parameters

	//List table of keys for section objects
	public static final String [] configKeys =
		{ "FileSignature", "LogConfigFile", "FileInstance" , "LastDomain" };

	/* Table that correlates the top level keys to what they should look like in the config*/
	public static final String [ ] [ ] lookupTable =
	{
		//top level keys
	};
	/**
	 * Returns the key with the same name as the parameter. Case is ignored, so the returned
	 * values may not have the same case and the parameter.
	 * Returns null if the key doesn't exist.
	 */
	public static final String findKey(String in) {
		for (int i = 0; i < lookupTable.length; i++) {
			String key = lookupTable [i][0];
			if (key.toLowerCase().equals (in.toLowerCase())) {
				return key;
			}
		}
		return null;
	}

	// Constructor
	public DomainConfigObject()
	{
		domainObjects = new DomainObjectList();
		instanceObjects = new InstanceObjList();
		licenseObjects = new LicenseObjectList();
		attributes = new Hashtable();
	}

	// Getters
	public DomainObjectList getDomainObjects()
	{
		return domainObjects;
	}
	public LicenseObjectList getLicenseObjects()
	{
		return licenseObjects;
	}
	public InstanceObjList getInstanceObjects()
	{
		return instanceObjects;
	}

	public Hashtable getAttributes()
	{
		return attributes;
	}
}
