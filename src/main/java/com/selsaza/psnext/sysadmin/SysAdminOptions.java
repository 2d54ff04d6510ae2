/*
 * Holds system administration options (a raw byte block, an enabled flag and references to an
 * Organization and a ReOrganization) and serializes them by hand through Externalizable. The
 * sandbox constructor takes both references from the sandbox. refreshReferences later swaps them
 * for the matching objects of another sandbox.
 */
package com.selsaza.psnext.sysadmin;

import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.ReOrganization;
import com.selsaza.psnext.framework.Sandbox;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SysAdminOptions implements Externalizable
{
    public static final long serialVersionUID	= 1L;

    private byte[] rawData;
    	
    public boolean enabled = true;

    private Organization organization;
    private ReOrganization reOrganization;

    public SysAdminOptions()
    {
    }
    
    public SysAdminOptions(Sandbox sandbox) {
    	this();
    	organization = sandbox.getOrganization();
    	reOrganization = sandbox.getReOrganization();
    }

    /**
     * Refresh references.
     * Re-synchronizes the Organization and ReOrganization with the ones of the given sandbox,
     * falling back to the sandbox's own when no match is found.
     */
    public boolean refreshReferences(Sandbox sbx) {
    	Organization ogz = sbx.getOrganization();
    	if (organization != null)
    		organization = (Organization) ogz.findByInternalId(organization.getInternalId(), false);
    	if (organization == null)
    		organization = ogz;
    	ReOrganization reogz = sbx.getReOrganization();
    	if (reOrganization != null)
    		reOrganization = (ReOrganization) reogz.findByInternalId(reOrganization.getInternalId(), false);
    	if (reOrganization == null)
    		reOrganization = reogz;
    	// The result is true on every path.
    	return true;
    }

    /**
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    @Override
    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        // A count of zero is written as a leading header, and readExternal reads and discards it.
        int nbIntegers = 0;

    	out.writeInt(nbIntegers);

        out.writeObject(rawData);
        
        out.writeBoolean(enabled);

		// Organizations are written as transfer copies, while a null reference is written as null.
		// readExternal casts whatever it reads back, so null round-trips.
		out.writeObject(organization != null ? organization.toTransferCopy() : organization);

		out.writeObject(reOrganization != null ? reOrganization.toTransferCopy() : reOrganization);
    }

    /**
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    @Override
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
    	// Fields must be read in exactly the order writeExternal wrote them: count, raw bytes,
    	// flag, organization, reorganization.
    	in.readInt();		// Number of integers

        rawData = (byte[]) in.readObject();
        
        enabled = in.readBoolean();

        organization = (Organization)in.readObject();

        reOrganization = (ReOrganization)in.readObject();
    }
    
    /** @return the stored layout of the workspace (see {@link #getRawData()}). */
    public byte[] getLayoutData() {
        return rawData;
    }

    public byte[] getRawData () {
        return rawData;
    }
    
    public boolean isEnabled () {
        return enabled;
    }
    
    public Organization getOrganization() {
    	return organization;
    }
    
    public void setOrganization(Organization ogz) {
    	organization = ogz;
    }
    
    public ReOrganization getReOrganization() {
    	return reOrganization;
    }
    
    public void setReOrganization(ReOrganization reOgz) {
    	reOrganization = reOgz;
    }
}
