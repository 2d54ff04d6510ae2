/*
 * Holds the user's approval options, which are a raw data array, an enabled flag and filter
 * options, and writes them as a versioned stream through Externalizable. readExternal must read
 * the fields in the order writeExternal writes them: version, data, enabled flag, then filters.
 */
package com.selsaza.psnext.approval;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.ActiveFilterDialog;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ApprovalOptions implements Externalizable 
{
	public static final long serialVersionUID = 1L;

    private byte[] data;
    public boolean enabled = true;
    private ActiveFilterDialog.Options filterOptions = new ActiveFilterDialog.Options();
    
    /**
     * Create a default instance
     * 
     */
    public ApprovalOptions()
    {        
    }

    /**
     * Create a default instance
     * 
     */
    public ApprovalOptions(Sandbox sandbox)
    {
    	// The sandbox argument is not used; the result is the same as with the no-argument
    	// constructor.
    	this();
    }
    
    public boolean isVisibleIn(Sandbox sandbox)
    {
        // Visibility depends only on whether the stored filter options resolve against the given
        // sandbox.
        return filterOptions.resolveFilters(sandbox);
    }

	@Override
	public void writeExternal(ObjectOutput os) throws IOException 
	{
        // Version 1 is written so that readExternal knows the filter options follow.
        os.writeInt(1);
        
        os.writeObject(data);
        os.writeBoolean(enabled);
        os.writeObject(filterOptions);
	}

	@Override
	public void readExternal(ObjectInput is) throws IOException,
			ClassNotFoundException 
	{
        int version = is.readInt();
        
        data = (byte[])is.readObject();
        enabled = is.readBoolean();
        // A stream whose version is 0 or below has no filter options, so the default Options from
        // the field initializer stays in place.
        if (version > 0)
            filterOptions = (com.selsaza.psnext.projectplanner.ActiveFilterDialog.Options) is.readObject();
	}


    public byte[] getData()
    {
        // The stored array itself is returned, so a caller's changes to it alter these options.
        return data;
    }
    
    public boolean isEnabled()
    {
        return enabled;
    }

    public ActiveFilterDialog.Options getFilterOptions()
    {
        return filterOptions;
    }
}
