/*
 * Holds cost-manager options: a byte array, an enabled flag, and organization and reorganization
 * references, saved through Externalizable. The sandbox constructor takes the sandbox's current
 * organizations. resolve later binds the stored ones back to sandbox instances. writeExternal
 * writes a leading int, the data, the flag and both organizations, and readExternal reads them
 * back in the same order.
 */
package com.selsaza.psnext.costmgr;

import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.ReOrganization;
import com.selsaza.psnext.framework.Sandbox;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CostMgrOptions implements Externalizable {
  public static final long serialVersionUID = 1L;

  /**
   * Set only by readExternal; getData returns this array itself.
   */
  private byte[] data;
  public boolean enabled = true;
  private Organization organization;
  private ReOrganization reOrganization;

  /**
   * Externalizable needs a public no-argument constructor to recreate the object when reading.
   */
  public CostMgrOptions() {
  }

  public CostMgrOptions(Sandbox sandbox) {
    this();
    organization = sandbox.getOrganization();
    reOrganization = sandbox.getReOrganization();
  }

  /** Re-binds the stored organizations to the sandbox's instances, falling back to the sandbox's own. */
  public boolean resolve(Sandbox sandbox) {
    Organization org = sandbox.getOrganization();
    // Each stored reference is looked up by internal id; if it was null or is not found, the
    // sandbox's own instance is used, so both fields are non-null afterwards and the result is
    // always true.
    if (organization != null) {
      organization = (Organization) org.findById(
          organization.getInternalId(), false);
    }
    if (organization == null) {
      organization = org;
    }
    ReOrganization reOrg = sandbox.getReOrganization();
    if (reOrganization != null) {
      reOrganization = (ReOrganization) reOrg.findById(
          reOrganization.getInternalId(), false);
    }
    if (reOrganization == null) {
      reOrganization = reOrg;
    }
    return true;
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // readExternal reads this int and discards it; both methods must keep the same field order.
    out.writeInt(0);
    out.writeObject(data);
    out.writeBoolean(enabled);
    out.writeObject(organization != null ? organization.getExternalForm() : organization);
    out.writeObject(reOrganization != null ? reOrganization.getExternalForm() : reOrganization);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    in.readInt();
    data = (byte[]) in.readObject();
    enabled = in.readBoolean();
    organization = (Organization) in.readObject();
    reOrganization = (ReOrganization) in.readObject();
  }

  public byte[] getData() {
    return data;
  }
  public boolean isEnabled() {
    return enabled;
  }
  public Organization getOrganization() {
    return organization;
  }
  public void setOrganization(Organization organization) {
    this.organization = organization;
  }
  public ReOrganization getReOrganization() {
    return reOrganization;
  }
  public void setReOrganization(ReOrganization reOrganization) {
    this.reOrganization = reOrganization;
  }
}
