package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSecurityException;
import com.selsaza.psnext.fieldengine.JobClassificationProvider;
import com.selsaza.psnext.fieldengine.MemoryManagedFieldDataProvider;
import com.selsaza.psnext.fieldengine.OrganizationProvider;
import com.selsaza.psnext.fieldengine.ResourceProvider;
import com.selsaza.psnext.fieldengine.SkillsProvider;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.sysadmin.SysAdmin;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.PersonName;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.CollationKey;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Icon;

/**
 * Lightweight holder of the basic data of a user. The full Person data is looked up through the sandbox when needed.
 */
public class BasicUser extends PersistentObject
    implements Externalizable, OrganizedPO, MemoryManagedFieldDataProvider, FieldDataProviderProvider, ResourceProvider, OrganizationProvider,
    JobClassificationProvider, SkillsProvider, IconProvider, NamedItem, Comparable
{
  /**
   * Resource Bundle
   */
  public static ResourceBundle messages = ExtResourceBundle.loadBundle("framework.BasicUser");

  /**
   * Log
   */
  private static Log log = Log.getLog(BasicUser.class);
  public static final long serialVersionUID = 1L;

  public long personId;
  public long orgId;
  public PersonName personName;
  public long userRoleId;
  public String loginId = "";
  public UserDataBlock dataBlock = null;
  public transient Organization organization;
  public transient UserRoleObject userRole;

  /**
   * DummyUser class derived from BasicUser, it contains only an ID.
   * Methods return by default values from the parent class.
   */
  public static class DummyUser extends BasicUser
  {
    public static final long serialVersionUID = 3578353794448106155L;

    /**
     * -1 marks "no user", so it yields null rather than a dummy.
     */
    public static BasicUser create(long i)
    {
      if (i != -1L)
      {
        return new DummyUser(i);
      }

      return null;
    }

    public DummyUser()
    {
      super(-1L);
    }

    private DummyUser(long i)
    {
      super(i);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
      // A DummyUser serializes only its id, unlike the full BasicUser format.
      out.writeLong(getInternalID());
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
      setInternalID(in.readLong());
    }
  }

  public BasicUser()
  {
  }

  public BasicUser(long i)
  {
    personId = i;
    personName = new PersonName("", "", "");
  }

  /**
   * The placeholder name holds "ID" plus the person id until the real name is loaded.
   */
  public BasicUser(Sandbox safeSB, long i, long j)
  {
    personId = i;
    orgId = j;
    safeSandbox = safeSB;
    personName = new PersonName("BasicUser", "", "ID" + Long.toString(i));
  }

  /** 
   * This returns true if this user has the full data of the Person object loaded otherwise false
   * @return true|false
   */
  public boolean fullyLoaded()
  {
    return false;
  }

  @Override
  public String toString()
  {
    return getDisplayName2();
  }

  @Override
  public String getName()
  {
    return getDisplayName2();
  }

  /**
   * The full name of the user's person ("" when the user has no person name).
   */
  public String getFullName()
  {
    return getPersonName() != null ? getPersonName().getFullName() : "";
  }

  public String getDisplayName2()
  {
    if (getPersonName() != null)
    {
      return getPersonName().getDisplayName();
    }
    else
    {
      return "";
    }
  }

  /**
   * 1. Compares BasicUsers with sorting algorithm 2. Special algorithm to compare collation keys with BasicUsers
   */
  @Override
  public int compareTo(Object Obj)
  {
    int compare;

    if (getPersonName() != null)
    {
      if ((Obj instanceof BasicUser) && (((BasicUser) Obj).getPersonName() != null))
      {
        // Users compare by collation key, so sorting follows the locale rather than raw string
        // order. A bare CollationKey can be compared directly; anything else falls back to the
        // collator on toString().
        compare = this.getPersonName().getDisplayNameKey().compareTo(((BasicUser) Obj).getPersonName().getDisplayNameKey());
      }
      else
      {
        if (Obj instanceof CollationKey)
        {
          compare = this.getPersonName().getDisplayNameKey().compareTo((CollationKey) Obj);
        }
        else
        {
          compare = Util.getCollator().compare(toString(), Obj.toString());
        }
      }
    }
    else
    {
      compare = Util.getCollator().compare(toString(), Obj.toString());
    }

    return compare;
  }

  public String getFullName2()
  {
    if (getPersonName() != null)
    {
      return getPersonName().getFullName();
    }
    else
    {
      return "";
    }
  }

  public long getPersonID()
  {
    return personId;
  }

  @Override
  public long getInternalID()
  {
    return personId;
  }

  /**
   * This does nothing, so a DummyUser that is read back keeps the id from its constructor.
   */
  public void setInternalID(long i)
  {
  }

  public long getOrgID()
  {
    return orgId;
  }

  public String getLoginID()
  {
    return this.loginId;
  }

  public void requirePerson() throws FieldSecurityException
  {
    if (getPerson() == null)
    {
      throw new FieldSecurityException();
    }
  }

  public GlobalUserEmailOptions getEmailOptions()
  {
    if (getPerson() != null)
    {
      return getPerson().getEmailOptions();
    }
    return null;
  }

  public String getEmailAddress1()
  {
    if (getPerson() != null)
    {
      return getPerson().getPrimaryEmail();
    }
    return "?";
  }

  public String getEmailAddress2()
  {
    if (getPerson() != null)
    {
      return getPerson().getSecondaryEmail();
    }
    return "?";
  }

  public String getEmailAddress3()
  {
    if (getPerson() != null)
    {
      return getPerson().getTertiaryEmail();
    }
    return "?";
  }

  /**
   * Get the first and last name, combined with an e-mail address when e-mail options are available.
   */
  public String getDisplayNameWithEmail()
  {
    String name;
    if ((getFirstName() != null) && (getFirstName().length() > 0))
    {
      name = getFirstName() + " " + getLastName();
    }
    else
    {
      name = getLastName();
    }
    if (getEmailOptions() != null)
    {
      String address = getEmailOptions().pickAvailableEmail(false);
      if (address == null || address.isEmpty())
      {
        address = messages.getString("No_address");
      }
      return MessageFormat.format(messages.getString("email_name_format"), name, address);
    }
    return name;
  }

  /** 
   * Returns the non-empty email addresses of this person
   * 
   * @return a list of email addresses.
   */
  public List getEmailRecipients(boolean checkStatus)
  {
    List addresses = new ArrayList();
    try
    {
      requirePerson();
    }
    catch (FieldSecurityException ex)
    {
      throw new RuntimeException("Trying to call getRecipients for a user which does not have email addresses loaded.");
    }

    if ((getEmailAddress1() != null) && (getEmailAddress1().length() > 0))
    {
      addresses.add(getEmailAddress1());
    }
    if ((getEmailAddress2() != null) && (getEmailAddress2().length() > 0))
    {
      addresses.add(getEmailAddress2());
    }
    if ((getEmailAddress3() != null) && (getEmailAddress3().length() > 0))
    {
      addresses.add(getEmailAddress3());
    }

    return addresses;
  }

  public String getRoleName()
  {
    return getUserRole().getName();
  }

  public String getRoleNameIn(Sandbox sb)
  {
    return getUserRole().getName();
  }

  //Checks global rights
  public boolean hasTopLevelRight(int x)
  {
    return getRights().hasGlobalRight(x);
  }

  //Checks object rights
  public boolean hasObjectRight(int x)
  {
    return getRights().hasObjectRight(x);
  }

  //Does bit set comparison: the rightBitNSet sets name sub-right bits (see Rights.hasRight(BitSet))
  public boolean hasRight(BitSet ri)
  {
    return getRights().hasRight(ri);
  }

  public boolean hasAllRights(BitSet ri)
  {
    // Works on a copy so the role's rights bits are not changed; true when every bit in ri is also
    // set in the user's rights.
    BitSet rights = (BitSet) getRightsBits().clone();
    rights.and(ri);
    return rights.equals(ri);
  }

  /*
   * Returns the ID string that is entered when they do signin
   */
  public String getExposedID()
  {
    if (getPersonName() != null)
    {
      return getPersonName().getID();
    }
    else
    {
      return "";
    }
  }

  /*
   * Returns the users first name
   */
  public String getFirstName()
  {
    if (getPersonName() != null)
    {
      return getPersonName().getFirst();
    }
    else
    {
      return "";
    }
  }

  /*
   * Returns the users middle name
   */
  public String getMiddleName()
  {
    if (getPersonName() != null)
    {
      return getPersonName().getMiddle();
    }
    else
    {
      return "";
    }
  }

  /*
   * Returns the users last name
   */
  public String getLastName()
  {
    if (getPersonName() != null)
    {
      return getPersonName().getLast();
    }
    else
    {
      return "";
    }
  }

  /*
   * Returns the PersonName class for the user
   */
  public PersonName getPersonName()
  {
    return personName;
  }

  @Override
  public void prepareForSerialization()
  {
  }

  /** Sets the sandbox used when the thread has no current one (see getSandbox). */
  public void attachSandbox(Sandbox sandbox)
  {
    safeSandbox = sandbox;
  }

  @Override
  public Sandbox getSandbox()
  {
    // The current thread's sandbox takes priority; safeSandbox is used only when there is no
    // current one, and it may be null after deserialization.
    if (Util.hasCurrentSandbox())
    {
      return Util.getCurrentSandbox();
    }
    else
    {
      return safeSandbox;
    }
  }

  /**
   * Gets an organization for this user
   *  If the user doesn't have an org id, the root organization is returned.
   */
  @Override
  public Organization getOrganization()
  {
    // Cached after first lookup. A negative org id resolves to the root organization.
    if (organization == null)
    {
      if (getOrgID() >= 0)
      {
        organization = getSandbox().findOrganization(getOrgID());
      }
      else
      {
        organization = getSandbox().getRootOrganization();
      }
    }
    return organization;
  }

  @Override
  public OrganizedPO getOtherMe()
  {
    return this;
  }

  public ReOrganization getReOrganization()
  {
    return null;
  }

  @Override
  public int getVersion()
  {
    return 0;
  }

  @Override
  public boolean isEditable()
  {
    return false;
  }

  @Override
  public boolean isPublished()
  {
    return false;
  }

  public void setOrganization(long id, Organization parent)
  {
  }

  @Override
  public void setOtherMe(OrganizedPO po)
  {
  }

  @Override
  public OrganizedPO reloadMe(Sandbox sandbox) throws Throwable
  {
    return this;
  }

  @Override
  public void removeMe(Sandbox sandbox) throws Throwable
  {
  }

  @Override
  public void saveMe(boolean isNew) throws Throwable
  {
  }

  /**
   * Returns the Person of this user, or null when no sandbox is available.
   */
  public Person getPerson()
  {
    /*
     * BasicUser may be serialized, its safeSandBox
     * may not be set and thus potentially null.
     */
    if (getSandbox() == null)
    {
      return null;
    }

    return getSandbox().findPerson(personId);
  }

  /**
   * This method is implemented by the ResourceProvider interface. It is used to get the resource object out in the instance where an object
   * can be linked with a resource
   * @param sandbox the sandbox that contains the personId.
   * @return the resource object if available
   */
  @Override
  public Resource getResource(Sandbox sandbox)
  {
    return getLaborResource(sandbox);
  }

  /**
   * This method is implemented by ResourceProvider Interface. It returns the internal ID of the resource. <p>
   * The internal ID of a resource is the same as the internal ID of the person.
   */
  @Override
  public long getResourceId()
  {
    return getInternalId();
  }

  /**
   * This method is used to get the Labor Resource object associated with this user
   * @param sandbox the sandbox
   * @return a labor resource object is available otherwise null
   */
  public LaborResource getLaborResource(Sandbox sandbox)
  {
    // Throws a NullPointerException when sandbox is null, and getJobClassification and getSkills
    // pass getSandbox(), which may be null.
    return sandbox.getLaborResource(this.getPersonID());
  }

  @Override
  public JobClassification getJobClassification()
  {
    JobClassification jobClassification = null;
    LaborResource laborResource = getLaborResource(this.getSandbox());

    if (laborResource != null)
    {
      jobClassification = laborResource.getJobClassification();
    }

    return jobClassification;
  }

  @Override
  public LinkedNodeList getSkills()
  {
    LaborResource laborResource = getLaborResource(this.getSandbox());

    if (laborResource != null)
    {
      return laborResource.getSkills();
    }

    return null;
  }

  public Rights getRights()
  {
    return getUserRole().getEffectiveRights();
  }

  public int getTokens()
  {
    return SysAdmin.countTokens(getRights().getTokenRights());
  }

  /**
   * This method returns the rights of the user role as a bit set
   * @return a bit set containing the rights that were set
   */
  public BitSet getRightsBits()
  {
    return getRights().toBitSet();
  }

  public UserRoleObject getUserRole()
  {
    if (userRole != null)
    {
      return userRole;
    }
    // Never returns null; callers of getRights rely on this.
    return UserRoleObject.noRightsRole;
  }

  /**
   * This method should be called after reading the object in from the database. It resolves the organization and the user role.
   */
  public void resolveReferences(boolean doInit, long defaultOrgID)
  {
    //Now refresh the organization
    Organization rootOrg = getSandbox().getRootOrganization();
    if (rootOrg != null)
    {
      // When the org id is not found under the root, setOrganization is called with the default
      // id, though in this class it does nothing.
      organization = (Organization) rootOrg.findDescendant(getOrgID(), true);
      if (organization == null)
      {
        this.setOrganization(defaultOrgID, rootOrg);

        //Warn that the user is in no known organization, unless the org id is -10
        if (getOrgID() != -10L)
        {
          String msg = MessageFormat.format(
              BasicUser.messages.getString("The_organization_to_which"),
              new Object[] { getDisplayName2() });
          log.warn(msg);
        }
      }
    }

    loadUserRole(getSandbox());
  }

  /**
   * Loads up UserRole.
   */
  public void loadUserRole(Sandbox sb)
  {
    /*
     * A Person object may be null.
     */
    if (getPerson() != null)
    {
      // When the Person is loaded, its role id replaces the stored one. An unknown role falls back
      // to the no-rights role.
      userRoleId = getPerson().getUserRoleId();
    }

    this.userRole = sb.findUserRole(userRoleId);
    if (this.userRole == null)
    {
      this.userRole = UserRoleObject.noRightsRole;
    }
  }

  /**
   * Full serialization of the basic user data.
   */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    // Writes format version 3. readExternal must read fields in exactly this order. The name must
    // not be null here.
    out.writeInt(3);
    out.writeLong(this.personId);
    out.writeObject(this.personName.getFirst());
    out.writeObject(this.personName.getMiddle());
    out.writeObject(this.personName.getLast());
    out.writeObject(this.personName.getID());
    out.writeLong(this.orgId);
    out.writeLong(this.userRoleId);

    if (this.loginId != null)
    {
      out.writeObject(getLoginID());
    }
    else
    {
      out.writeObject(new String(""));
    }
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {

    int version = in.readInt();

    this.personId = in.readLong();
    if (this.personName == null)
    {
      this.personName = new PersonName("", "", "");
    }
    this.personName.setFirst((String) in.readObject());
    this.personName.setMiddle((String) in.readObject());
    this.personName.setLast((String) in.readObject());
    this.personName.setID((String) in.readObject());
    this.orgId = in.readLong();
    this.userRoleId = in.readLong();

    this.loginId = (String) in.readObject();

    // Versions 1 and 2 have one more trailing value after the login id: a long in version 1 and an
    // object in version 2. Versions 0 and 3 have nothing more.
    if ((version > 0) && (version < 3))
    {
      // Older versions carry one more value that is skipped
      if (version < 2)
      {
        in.readLong();
      }
      else
      {
        in.readObject();
      }
    }
  }

  @Override
  public void processColumns(ProcessColControl pcc) throws DBInterfaceException
  {
    personId = processColumn(pcc, PersonTable.personIdColumn, personId, true);
    if (personName == null)
    {
      personName = new PersonName("", "", "");
    }
    personName.setFirst(processColumn(pcc, PersonTable.firstNameColumn, personName.getFirst(), false));
    personName.setMiddle(processColumn(pcc, PersonTable.middleNameColumn, personName.getMiddle(), false));
    personName.setLast(processColumn(pcc, PersonTable.lastNameColumn, personName.getLast(), false));
    personName.setID(processColumn(pcc, PersonTable.exposedIdColumn, personName.getID(), false));
    orgId = processColumn(pcc, PersonTable.orgIdColumn, orgId, false);
    userRoleId = processColumn(pcc, PersonTable.userRoleIdColumn, userRoleId, false);
    loginId = processColumn(pcc, UserTable.loginIdColumn, loginId, false);
  }

  @Override
  public int getFieldDataProviderId()
  {
    return 10;
  }

  @Override
  public FieldDataProviderProvider getFDPHolder(Sandbox s)
  {
    return this;
  }

  @Override
  public FieldDataProvider getFieldDataProvider()
  {
    return this;
  }

  @Override
  public ExtIterator getSummaryIterator()
  {
    return null;
  }

  @Override
  public long getInternalId()
  {
    return getPersonID();
  }

  @Override
  public FieldListProvider getFieldListProvider(FieldSandbox fsb)
  {
    return ((Sandbox) fsb).getUserFieldListProvider();
  }

  /**
   * Loads what a user that is not fully loaded lacks before its field values are read: its user
   * data block.
   */
  public void loadFully()
  {
    if (!fullyLoaded())
    {
      getUserDataBlock();
    }
  }

  @Override
  public UserDataBlock getUserDataBlock()
  {
    if (dataBlock == null)
    {
      dataBlock = loadDataBlock();
    }

    return dataBlock;
  }

  @Override
  public boolean isUndoable()
  {
    return false;
  }

  /**
   * Formats the access of this user from an ACL item.
   * @param sb Sandbox
   * @param defaultDisplay Default to display when no access level exists for the user in the ACL parameter. The value "-" is replaced by the access manager's label.
   * @param acmgr AccessControlManager
   * @param acl AccessControlList
   * @param canSeeOwnerName true if the user can see the access owner
   * @return String containing access information for the user.
   */
  public String formatAccess(Sandbox sb, String defaultDisplay, AccessControlManager acmgr, AccessControlList acl, boolean canSeeOwnerName)
  {
    String accessStr = defaultDisplay;
    AccessItem aitem = acl.findItemForUser(this);

    if (aitem != null)
    {
      // This compares references, so only the "-" literal passed in by getAccessLabel matches; an
      // equal string built elsewhere keeps defaultDisplay as is.
      if (defaultDisplay == "-")
      {
        accessStr = acmgr.getLayout();
      }

      accessStr = aitem.capitalizeMarked(accessStr, acmgr.bundleObjects);

      /*
       * For items of type 3 the owner name is not repeated.
       */
      if (canSeeOwnerName && aitem.getType() != 3)
      {
        aitem.resolveOwner(sb, false);
        accessStr = accessStr + " (" + aitem.getName() + ")";
      }
    }

    return accessStr;
  }

  /**
   * Formats the access of this user from an ACL item, using the default display and showing the owner name.
   * @param sb Sandbox
   * @param acmgr AccessControlManager
   * @param acl AccessControlList
   * @return String containing access information for the user.
   */
  public String getAccessLabel(Sandbox sb, AccessControlManager acmgr, AccessControlList acl)
  {
    return formatAccess(sb, "-", acmgr, acl, true);
  }

  /**
   * Loads just the column needed to retrieve the user data block.
   */
  public static class MyUserUserDataBlockObject extends PersistentObject
  {
    private static final long serialVersionUID = 1L;

    public UserDataBlock dataBlock;

    @Override
    public void processColumns(ProcessColControl pcc) throws DBInterfaceException
    {
      dataBlock = (UserDataBlock) processColumn(pcc, UserTable.fieldDataBlockColumn, dataBlock, true);
    }
  }

  /**
   * Loads the data in the UDB if we don't have one
   */
  public UserDataBlock loadDataBlock()
  {

    if (getSandbox() != null)
    {
      try
      {
        // The person id is a long, so it is joined into the SQL text as a number.
        String criteria = " WHERE " + UserTable.personIdColumn.getFullName(getSandbox().getDatabase().getMetaData()) + " = " //$NON-NLS-1$
            + this.personId;
        List dataList = new LinkedNodeList();

        selectFromDB(getSandbox(), dataList, criteria, MyUserUserDataBlockObject.class.getName());

        if (!dataList.isEmpty())
        {
          MyUserUserDataBlockObject thisUser = (MyUserUserDataBlockObject) dataList.get(0);

          if (dataList.size() > 1)
          {
            log.debug("Returned Multiple UDB records for BasicUser datablock. Criteria = " + criteria);
          }

          if (thisUser.dataBlock != null)
          {
            thisUser.dataBlock.refresh(getSandbox(), this);
            return thisUser.dataBlock;
          }
          else
          {
            log.warn("UDB came back null when to load a BasicUser datablock. " + this.getPersonID());
          }
        }
        else
        {
          log.warn("No results attempting to load a BasicUser datablock. Criteria = " + criteria);
        }
      }
      catch (Throwable e)
      {
        log.warn("Error attempting to load a BasicUser datablock. User ID = " + this.getPersonID(), e);
      }
    }
    else
    {
      log.warn("Attempting to load a BasicUser datablock with no sandbox available. User ID = " + this.getPersonID());
    }

    /*
     * Something went wrong for some reason return an empty data block
     */
    return new UserDataBlock();
  }

  /**
   * BasicUser cannot be updated through the regular route
   *
   * @see com.selsaza.psnext.dbinterface.PersistentObject#setDBstate(int, boolean)
   */
  @Override
  public void setDBstate(int newState, boolean propagate)
  {
    // Always throws, so a BasicUser can never be given a new database state.
    throw new UnsupportedOperationException("This method is not supported in BasicUser.");
  }

  /**
   * @see com.selsaza.psnext.util.IconProvider#getIcon()
   */
  @Override
  public Icon getIcon()
  {
    return ImageUtil.loadIcon("acluser.png");
  }
}
