/*
 * Holds the resource manager's settings: an enabled flag, an organization, a reorganization, a job
 * classification, a skill, a slot and opaque extra bytes. The settings persist through
 * Externalizable with a leading version number. The Sandbox constructor seeds the four tree
 * selections from the sandbox roots. refresh later re-resolves each stored node against a
 * sandbox's current trees. Stored nodes are written as dummies, so after a read the selections
 * must be re-resolved before use.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.ReOrganization;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.Slot;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ResourceMgrOptions implements Externalizable
{
    public static final long serialVersionUID = 1L;

    /**
     * Set only by readExternal and streamed back unchanged; no setter exists.
     */
    private byte[] extraData;

    public boolean enabled;

    private Organization organization;
    private ReOrganization reOrganization;
    private JobClassification jobClassification;
    private Skill skill;

    /**
     * Stays null unless set or read from a stream of version 3 or later.
     */
    private Slot slot = null;

    /**
     * Externalizable needs this public no-arg constructor; readExternal then overwrites enabled.
     */
    public ResourceMgrOptions()
    {
        this.enabled = true;
    }

    public ResourceMgrOptions(Sandbox sandbox)
    {
        this();
        this.organization = sandbox.getOrganization();
        this.reOrganization = sandbox.getReOrganization();
        this.jobClassification = sandbox.getJobClassification();
        this.skill = sandbox.getSkill();
    }

    /**
     * For each of the four selections, looks up the held node by internal id under the sandbox's
     * matching root. If nothing was held, or the lookup yields null, it falls back to that root.
     * Always returns true.
     */
    public boolean refresh(Sandbox sandbox)
    {
        Organization org = sandbox.getOrganization();
        if ( this.organization != null )
        {
            // A null result here is caught by the next check, which selects the root instead.
            this.organization = (Organization) org.getChildById(this.organization.getInternalId(), true);
        }
        if ( this.organization == null )
        {
            this.organization = org;
        }

        ReOrganization reOrg = sandbox.getReOrganization();
        if ( this.reOrganization != null )
        {
            this.reOrganization = (ReOrganization) reOrg.getChildById(this.reOrganization.getInternalId(), true);
        }
        if ( this.reOrganization == null )
        {
            this.reOrganization = reOrg;
        }

        JobClassification jobClass = sandbox.getJobClassification();
        if ( this.jobClassification != null )
        {
            this.jobClassification = (JobClassification) jobClass.getChildById(this.jobClassification.getInternalId(), true);
        }
        if ( this.jobClassification == null )
        {
            this.jobClassification = jobClass;
        }

        Skill skill = sandbox.getSkill();
        if ( this.skill != null )
        {
            this.skill = (Skill) skill.getChildById(this.skill.getInternalId(), true);
        }
        if ( this.skill == null )
        {
            this.skill = skill;
        }

        return true;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Readers gate sections on this number, so new fields must be appended at the end and the
        // number raised.
        out.writeInt(3); // version number
        out.writeObject(this.extraData);
        out.writeBoolean(this.enabled);
        // Non-null nodes are replaced by dummies, so readExternal restores dummies and refresh
        // resolves them again by internal id.
        out.writeObject(this.organization == null ? this.organization : this.organization.createDummy());
        out.writeObject(this.reOrganization == null ? this.reOrganization : this.reOrganization.createDummy());
        out.writeObject(this.jobClassification == null ? this.jobClassification : this.jobClassification.toDummy());
        out.writeObject(this.skill == null ? this.skill : this.skill.toDummy());
        out.writeObject(this.slot);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // Reads must follow the write order. A version-1 stream, for example, yields extraData,
        // enabled, organization and reOrganization, while jobClassification, skill and slot keep
        // their current values.
        int version = in.readInt();

        this.extraData = (byte[]) in.readObject();
        this.enabled = in.readBoolean();

        if ( version >= 1 )
        {
            this.organization = (Organization) in.readObject();
            this.reOrganization = (ReOrganization) in.readObject();
        }

        if ( version >= 2 )
        {
            this.jobClassification = (JobClassification) in.readObject();
            this.skill = (Skill) in.readObject();
        }

        if ( version >= 3 )
        {
            this.slot = (Slot) in.readObject();
        }
    }

    public byte[] getExtraData()
    {
        return extraData;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public Organization getOrganization()
    {
        return this.organization;
    }

    public void setOrganization(Organization organization)
    {
        this.organization = organization;
    }

    public JobClassification getJobClassification()
    {
        return this.jobClassification;
    }

    public void setJobClassification(JobClassification jobClassification)
    {
        this.jobClassification = jobClassification;
    }

    public Skill getSkill()
    {
        return this.skill;
    }

    public void setSkill(Skill skill)
    {
        this.skill = skill;
    }

    public ReOrganization getReOrganization()
    {
        return this.reOrganization;
    }

    public void setReOrganization(ReOrganization reOrganization)
    {
        this.reOrganization = reOrganization;
    }

    public Slot getSlot()
    {
        return slot;
    }

    public void setSlot( Slot slot )
    {
        this.slot = slot;
    }
}
