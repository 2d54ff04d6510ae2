/*
 * Holds one person's record: name and external id, three e-mail addresses, a dated history of
 * organization slots, rights with a user role, active and override date ranges, and various flags.
 * Data comes in three ways: processColumns reads or writes a PersonTable row, readExternal and
 * writeExternal carry a versioned stream, and the copy methods take fields from other objects.
 * After loading, the ids it holds are turned into objects through a Sandbox by initFromSandbox or
 * resolveReferences, which fill the organization slots, pending reorganization and user role.
 * refreshDerivedFields and prepareForTransfer copy those objects' ids back into the id fields.
 * Reading needs a non-null personName, which the constructors provide, and emailOptions must be
 * rebuilt by initEmailOptions after the addresses change.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.OrganizationProvider;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HCSlot;
import com.selsaza.psnext.util.HttpIOException;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.PersonName;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletException;
import com.selsaza.psnext.util.SlotLinkedList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * A class to hold an individual's information
 */
public class Person extends PersistentObject implements Externalizable, Comparable, OrganizationProvider,
                                                        InternalIdProvider
{
                        /** Translations are contained in the bundle 'framework.Person' */
                        public static ResourceBundle messages = ExtResourceBundle.forBaseName("framework.Person");

                        /**
                        * Serialized UID. The runtime associates with each serializable class a version number, called a
                        * serialVersionUID, which is used during serialization to verify that the sender and receiver of
                        * a serialized object have loaded classes for that object that are compatible with respect to
                        * serializability. If the receiver has loaded a class for the object that has a different
                        * serialVersionUID than that of the corresponding sender's class, then deserialization will
                        * result in an InvalidClassException. A serializable class can declare its own serialVersionUID
                        * explicitly by declaring a field named serialVersionUID that must be static, final, and of type
                        * long
                        */
                        public static final long serialVersionUID = 9001921319212498934L;

                        /**
                         * Stored in the INTERNAL_LOCK column and serialized right after groupId;
                         * copyFrom and linkTo carry it over together with the person id and
                         * internal version.
                         */
                        private long internalLock = 0;
                        /**
                         * The key of the person's row (PersonTable.ID); getInternalId and
                         * getResourceId return it, and initEmailOptions passes it to the options
                         * object as their timestamp.
                         */
                        private long personId;
                        /**
                         * The three addresses may be null: the getters turn null into an empty
                         * string, but initEmailOptions and writeExternal pass the raw values, null
                         * included.
                         */
                        private String primaryEmail;
                        private String secondaryEmail;
                        private String tertiaryEmail;

                        /**
                         * Persisted in the ENABLED column; the two-argument constructor sets it,
                         * the no-argument one leaves it false.
                         */
                        private boolean enabled;
                        /**
                         * Transient and never written by writeExternal: only reOrganizationId
                         * travels, and assignReOrganization looks the object up again in a sandbox
                         * tree.
                         */
                        private transient ReOrganization reOrganization;
                        /**
                         * Dated history of HCSlot entries, each with a start, an end and an
                         * organization as its category; the last slot is the current organization.
                         * Every path that stores a list here (setSlots, getSlots, copyFrom,
                         * readExternal) marks it read-only; it may still be null until getSlots
                         * first creates it.
                         */
                        private SlotLinkedList organizationSlots;
                        /**
                         * Id form of the current organization. assignOrganization uses it to find
                         * the organization in a tree; refreshDerivedFields and prepareForTransfer
                         * set it from the last slot, and refreshDerivedFields writes -100 when
                         * there is none.
                         */
                        private long organizationId;
                        /**
                         * A negative value makes assignReOrganization do nothing;
                         * refreshDerivedFields writes -100 when no reorganization object is set.
                         */
                        private long reOrganizationId;
                        private long groupId;
                        private long defaultTimeId;
                        private long timeId;
                        /**
                         * The start and end dates are handed out as clones by their getters but
                         * stored as given by their setters; on the stream they travel as
                         * milliseconds, with Long.MIN_VALUE for null.
                         */
                        private PlainDate startDate;
                        private PlainDate endDate;
                        /**
                         * Four long words (see initRights). Every column pass replaces the object,
                         * syncRightsWithRole overwrites its bits from the role, and a comparison
                         * with Rights.allRightsSet decides between nonUserRole and noRightsRole
                         * when no role is found.
                         */
                        private Rights rights;
                        private int rank;
                        private boolean restricted;
                        private boolean temporary;

                        /**
                         * Long.MIN_VALUE until initFromSandbox copies organizationId into it.
                         * While it is positive and the current organization differs from it,
                         * addOrganizationSlot changes the last slot's organization instead of
                         * adding a slot. It is serialized from version 6.
                         */
                        public long lockedOrganizationId = Long.MIN_VALUE;
                        /**
                         * Unlike the start and end dates, the active range getters return the
                         * stored objects themselves, so a caller can change them in place.
                         */
                        private PlainDate activeFrom;
                        private PlainDate activeUntil;
                        private boolean mailable = false;
                        /**
                         * updateOwnerFlag sets this: true only for role id -11 with an internal id
                         * other than 2.
                         */
                        private boolean owner = false; // Calculated from the user role
                        /**
                         * String form of the e-mail options, kept in the EMAIL_OPTIONS column and
                         * on the stream. The transient emailOptions below is rebuilt from it by
                         * initEmailOptions, so readExternal calls that method.
                         */
                        private String emailOptionsData;
                        transient public GlobalUserEmailOptions emailOptions;
                        /**
                         * Transient, yet its four parts are written one by one in writeExternal.
                         * copyFrom and copyFromEmailUser share the same instance with the source,
                         * so setting a name part on one object also changes the other.
                         */
                        private transient PersonName personName;

                        /**
                         * 0 means no role: resolveUserRole then picks a fallback role from the
                         * rights. setUserRole keeps this id in step with the role object.
                         */
                        private long userRoleId;
                        /**
                         * Not written by writeExternal; only userRoleId is, and resolveUserRole
                         * finds the object again.
                         */
                        private UserRoleObject userRole;
    /**
     * May hold a CorporatePreferenceSet.SerializableResolver that carries only an id. It is
     * replaced by a real set when getCorporatePreferences(true) or refreshPreferences runs.
     */
    private CorporatePreferenceSet corporatePreferences;


    /**
     * Writes format version 9. The field order here must match readExternal exactly, and every
     * field added later is read only when the stream's version number is high enough.
     */
    public void writeExternal(ObjectOutput out) throws IOException
                        {
                            // The superclass state comes first, and readExternal reads it first in
                            // the same way.
                            super.writeExternal(out);
                            // readExternal branches on this number; a new field has to be appended
                            // after the others, with this number raised and its read guarded by
                            // the new value.
                            final int version = 9;
                            out.writeInt(version);
                            out.writeLong(personId);
                            out.writeLong(groupId);

                            out.writeLong(internalLock);
                            // The name parts, three addresses and external id are written as
                            // separate objects; on reading they are set into the existing
                            // PersonName in this same order.
                            out.writeObject(personName.getFirst());
                            out.writeObject(personName.getMiddle());
                            out.writeObject(personName.getLast());
                            out.writeObject(primaryEmail);
                            out.writeObject(secondaryEmail);
                            out.writeObject(tertiaryEmail);
                            out.writeObject(personName.getID());
                            out.writeBoolean(enabled);
                            out.writeLong(organizationId);
                            out.writeLong(reOrganizationId);
                            out.writeLong(defaultTimeId);
                            out.writeLong(timeId);
                            // A null date is written as Long.MIN_VALUE, which readers of version 7
                            // and later turn back into null; streams before version 7 held
                            // PlainDate objects here.
                            out.writeLong(startDate == null ? Long.MIN_VALUE : startDate.getTimeInMillis());
                            out.writeLong(endDate == null ? Long.MIN_VALUE : endDate.getTimeInMillis());
                            // The Rights object is written whole, so it must be serializable
                            // itself.
                            out.writeObject(rights);
                            out.writeInt(rank);
                            out.writeBoolean(restricted);
                            out.writeObject(emailOptionsData);

                            out.writeLong(activeFrom == null ? Long.MIN_VALUE : activeFrom.getTimeInMillis());

                            out.writeLong(activeUntil == null ? Long.MIN_VALUE : activeUntil.getTimeInMillis());

                            // 1
                            out.writeBoolean(mailable);
                            out.writeBoolean(owner);

                            // 2
                            out.writeLong(userRoleId);

                            // 3
                            out.writeBoolean(temporary);

                            // 4
                            out.writeObject(organizationSlots);
                            // 6
                            out.writeLong(lockedOrganizationId);

                            // 8
                            out.writeObject(corporatePreferences == null ? null : corporatePreferences.getSerializableResolver());

                            // 9
                            out.writeBoolean(resource);
                        }

                        /**
                         * Reads any version up to 9. personName must already be non-null, which
                         * both constructors guarantee, because the name parts are set into it
                         * rather than replacing it.
                         */
                        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
                        {
                            super.readExternal(in);
                            // Every field after this is read in exactly the order writeExternal
                            // writes it; the version only decides which later fields are present
                            // and how dates were encoded.
                            final int version = in.readInt();
                            personId = in.readLong();
                            groupId = in.readLong();
                            internalLock = in.readLong();

                            personName.setFirst((String) in.readObject());
                            personName.setMiddle((String) in.readObject());
                            personName.setLast((String) in.readObject());
                            primaryEmail = (String) in.readObject();
                            secondaryEmail = (String) in.readObject();
                            tertiaryEmail = (String) in.readObject();
                            // The external id lives in personName, and it is read after the three
                            // addresses because that is where the writer puts it.
                            personName.setID((String) in.readObject());
                            enabled = in.readBoolean();

                            organizationId = in.readLong();
                            reOrganizationId = in.readLong();
                            defaultTimeId = in.readLong();
                            timeId = in.readLong();
                            // Before version 7 dates were stored as serialized PlainDate objects;
                            // from version 7 on, as milliseconds.
                            if (version < 7)
                            {
                                startDate = (PlainDate) in.readObject();
                                endDate = (PlainDate) in.readObject();
                            }
                            else
                            {
                                // Long.MIN_VALUE decodes to null; any other value, even 0, gives a
                                // new PlainDate set to that many milliseconds.
                                long millis = in.readLong();
                                if (millis != Long.MIN_VALUE)
                                {
                                    startDate = new PlainDate();
                                    startDate.setTimeInMillis(millis);
                                }
                                else
                                {
                                    startDate = null;
                                }
                                millis = in.readLong();
                                if (millis != Long.MIN_VALUE)
                                {
                                    endDate = new PlainDate();
                                    endDate.setTimeInMillis(millis);
                                }
                                else
                                {
                                    endDate = null;
                                }
                            }
                            // Replaces the Rights object the constructor created.
                            rights = (Rights) in.readObject();
                            rank = in.readInt();
                            restricted = in.readBoolean();
                            emailOptionsData = (String) in.readObject();

                            // Must come after personId, the three addresses and emailOptionsData
                            // have been read, because initEmailOptions builds the transient
                            // emailOptions from all of them.
                            initEmailOptions();

                            // The active range uses the same two encodings as the start and end
                            // dates.
                            if (version < 7)
                            {
                                activeFrom = (PlainDate) in.readObject();
                                activeUntil = (PlainDate) in.readObject();
                            }
                            else
                            {
                                long millis = in.readLong();
                                if (millis != Long.MIN_VALUE)
                                {
                                    activeFrom = new PlainDate();
                                    activeFrom.setTimeInMillis(millis);
                                }
                                else
                                {
                                    activeFrom = null;
                                }
                                millis = in.readLong();
                                if (millis != Long.MIN_VALUE)
                                {
                                    activeUntil = new PlainDate();
                                    activeUntil.setTimeInMillis(millis);
                                }
                                else
                                {
                                    activeUntil = null;
                                }
                            }

                            // On a freshly constructed Person, fields missing from an older stream
                            // keep their constructor values: mailable and owner false, userRoleId
                            // 0, temporary false, slots null, lockedOrganizationId Long.MIN_VALUE,
                            // corporatePreferences null and resource false.
                            if (version >= 1)
                            {
                                mailable = in.readBoolean();
                                owner = in.readBoolean();
                            }

                            if (version >= 2)
                            {
                                userRoleId = in.readLong();
                            }

                            if (version >= 3)
                            {
                                temporary = in.readBoolean();
                            }

                            if (version >= 4)
                            {
                                // Marked read-only just as setSlots would mark it.
                                organizationSlots = (SlotLinkedList) in.readObject();
                                if (organizationSlots != null)
                                {
                                    organizationSlots.setReadOnly(true);
                                }
                            }

                            // Versions 5 to 7 stored a preference index, which becomes a resolver
                            // for the id index + 1, the same mapping migrateOldWorkflows applies
                            // to the table: index 0 gives id 1, and any negative index gives null.
                            if (version >= 5 && version < 8)
                            {
                                final int index = in.readInt();
                                corporatePreferences = index >= 0 ?
                                    new CorporatePreferenceSet.SerializableResolver(index + 1) :
                                    null;
                            }

                            // Without this field the value stays Long.MIN_VALUE, so
                            // addOrganizationSlot never treats the person as locked.
                            if (version >= 6)
                            {
                                lockedOrganizationId = in.readLong();
                            }

                            // Reads whatever the writer put there, either the resolver from
                            // getSerializableResolver or null.
                            if (version >= 8)
                            {
                                corporatePreferences = (CorporatePreferenceSet) in.readObject();
                            }

                            if (version >= 9)
                            {
                                resource = in.readBoolean();
                            }
                        }

                        /**
                         * Builds a new options object from the stored string on every call and
                         * then sets over it the person id as timestamp and the three raw
                         * addresses. References to an earlier options object therefore go stale,
                         * and nothing here copies options back into emailOptionsData.
                         */
                        public void initEmailOptions()
                {
                    emailOptions = new GlobalUserEmailOptions(emailOptionsData);
                    emailOptions.setTimestamp(personId);
                    emailOptions.setEmail1(primaryEmail);
                    emailOptions.setEmail2(secondaryEmail);
                    emailOptions.setEmail3(tertiaryEmail);
                }

                // Checks that no other person uses the given external id
                public static boolean isNameUnique(String displayName, long thisPersonId)
                {
                    // Matches on the EXTERNAL_ID column, with the value quoted by jdbcQuote before
                    // it goes into the WHERE clause.
                    DBMetaData dbmeta = Client.getDatabase().getMetaData();

                    StringBuilder q = new StringBuilder("WHERE ");
                    q.append(PersonTable.EXTERNAL_ID.getFullName(dbmeta));
                    q.append(" = ");
                    q.append(jdbcQuote(displayName));
                    ServletConnection pconn = null;
                    try
                    {
                        pconn = beginRemoteSelect(Client.getSessionData(), Client.getDatabase(), "com.selsaza.psnext.framework.Person", q.toString(), null);
                        // Reads matching Person records until the first one with another id, which
                        // means not unique, or until the end, which means unique. Example: with
                        // thisPersonId 42, a match on row 42 alone gives true, and a row 17 with
                        // the same external id gives false.
                        for (;;)
                        {
                            Person p = (Person) getNextRemoteRecord(pconn);
                            if (p == null)
                            {
                                endRemoteSelect(pconn);
                                break;
                            }
                            if (p.getPersonId() != thisPersonId)
                            {
                                endRemoteSelect(pconn);
                                return false;
                            }
                        }
                    }
                    catch (Throwable e)
                    {
                        // Any failure, including one while the select starts, closes the
                        // connection if it was opened and answers false, so errors count as not
                        // unique.
                        if (pconn != null)
                        {
                            try
                            {
                                endRemoteSelect(pconn);
                            }
                            catch (Throwable ignored)
                            {
                            }
                        }
                        return false;
                    }
                    return true;
                }

                /**
                 * Used for the warnings in assignOrganization and assignReOrganization and for the
                 * gap message in findOrganizationAt.
                 */
                private static Log log = Log.getLoggerFor(Person.class);


                /**
                 * Externalizable needs this public no-argument constructor. It creates the
                 * non-null Rights and PersonName that readExternal and processColumns write into,
                 * and leaves personId 0, enabled false and the slots null.
                 */
                public Person()
                {
                    setRights(new Rights());
                    setRank(0);
                    setRestricted(false);
                    setTemporary(false);
                    setPersonName(new PersonName("", "", ""));
                    this.corporatePreferences = null;
                }

                /**
                 * Builds a new person with the given id; the name must be set before setExternalId
                 * because the external id is stored inside the PersonName. Example: id 57 gives
                 * the external id "PERSON57".
                 */
                public Person(long id, boolean enabled)
                {
                    setDBstate(0);
                    setPersonId(id);
                    this.enabled = enabled;
                    setPersonName(new PersonName("", "", ""));
                    setReOrganization((ReOrganization)null);

                    setExternalId("PERSON" + getPersonId());

                    // init rights to default
                    setRights(new Rights());
                    setRank(0);
                    setRestricted(false);
                    setTemporary(false);
                    this.corporatePreferences = null;
                }

                /**
                 * The copied emailOptions object is shared with the other person, not rebuilt.
                 */
                public void copyDisplayOptions(Person other)
                {
                    rank = other.rank;
                    emailOptionsData = other.emailOptionsData;
                    emailOptions = other.emailOptions;
                }

                /**
                 * Copies almost every field, but only the slot list is cloned: rights, name,
                 * dates, e-mail options, role and preferences become the same objects as in the
                 * source. A missing source list becomes an empty one, and either way it is made
                 * read-only. workingCopy is not copied.
                 */
                public void copyFrom(Person other)
                {
                    setInternalVersion(other.getInternalVersion());
                    setSessionID(other.getSessionID());
                    internalLock = other.internalLock;
                    personId = other.personId;
                    primaryEmail = other.primaryEmail;
                    secondaryEmail = other.secondaryEmail;
                    tertiaryEmail = other.tertiaryEmail;

                    enabled = other.enabled;
                    reOrganization = other.reOrganization;
                    organizationId = other.organizationId;
                    reOrganizationId = other.reOrganizationId;
                    if (other.organizationSlots != null)
                    {
                        this.organizationSlots = (SlotLinkedList) other.organizationSlots.clone();
                    }
                    else
                    {
                        this.organizationSlots = new SlotLinkedList();
                    }
                    this.organizationSlots.setReadOnly(true);
                    groupId = other.groupId;
                    defaultTimeId = other.defaultTimeId;
                    timeId = other.timeId;
                    startDate = other.startDate;
                    endDate = other.endDate;
                    rights = other.rights;
                    rank = other.rank;
                    restricted = other.restricted;
                    temporary = other.temporary;
                    emailOptionsData = other.emailOptionsData;
                    emailOptions = other.emailOptions;
                    personName = other.personName;
                    lockedOrganizationId = other.lockedOrganizationId;
                    activeFrom = other.activeFrom;
                    activeUntil = other.activeUntil;
                    mailable = other.mailable;
                    owner = other.owner;
                    userRoleId = other.userRoleId;
                    userRole  = other.userRole;
                    corporatePreferences = other.corporatePreferences;
                    generationNum = other.generationNum;
                    resource = other.resource;
                }

                /**
                 * Joins this person to an existing one (a new resource that is an existing user):
                 * it takes over the other's identity - person id, version, session and lock - so
                 * it is saved as that person's row. All other fields keep their current values.
                 */
                public void linkTo(Person other)
                {
                    setInternalVersion(other.getInternalVersion());
                    setSessionID(other.getSessionID());
                    internalLock = other.internalLock;
                    personId = other.personId;
                }

                /**
                 * Copies identity, addresses, organization id, name, role id and e-mail options;
                 * everything else, such as rights and slots, keeps its value. The argument must
                 * also be a BasicUser, or the casts throw ClassCastException.
                 */
                public void copyFromEmailUser(BasicEmailUser other)
                {
                    setInternalVersion(other.getInternalVersion());
                    setSessionID(other.getSessionID());
                    personId = ((BasicUser) other).personId;
                    primaryEmail = other.emailAddress1;
                    secondaryEmail = other.emailAddress2;
                    tertiaryEmail = other.emailAddress3;
                    organizationId = ((BasicUser) other).orgId;
                    emailOptionsData = other.emailOptionsValue;
                    emailOptions = other.emailOptions;
                    personName = ((BasicUser) other).personName;
                    userRoleId = ((BasicUser) other).userRoleId;
                }

                public long getPersonId()
                {
                    return personId;
                }

                /**
                 * Equal to personId, the id InternalIdProvider callers see.
                 */
                public long getInternalId()
                {
                    return personId;
                }

                public void setPersonId(long aPersonId)
                {
                    personId = aPersonId;
                }

                public long getUserRoleId()
                {
                    return userRoleId;
                }

                public void setUserRoleId(long userRoleId)
                {
                    this.userRoleId = userRoleId;
                }

                /**
                 * Swaps the current set for whatever findById returns for the same id in
                 * viewPrefs; a null set stays null, and an unresolved placeholder is looked up by
                 * its own id.
                 */
                public void refreshPreferences(final ViewPreferences viewPrefs)
                {
                    this.corporatePreferences = this.corporatePreferences == null ?
                        null :
                        viewPrefs.getCorporateSets().findById(this.corporatePreferences.getInternalId());
                }

                /**
                 * Only a placeholder is replaced, and only when resolve is true. The replacement
                 * is the set Client.getPreferences() currently reports, without looking at the
                 * placeholder's id; with resolve false a placeholder may be returned.
                 */
                public CorporatePreferenceSet getCorporatePreferences(boolean resolve)
                {
                    if (resolve && this.corporatePreferences instanceof CorporatePreferenceSet.SerializableResolver)
                    {
                        setCorporatePreferences(Client.getPreferences().getCorporatePreferences());
                    }
                    return this.corporatePreferences;
                }

                public void setCorporatePreferences(final CorporatePreferenceSet corporatePreferences)
                {
                    this.corporatePreferences = corporatePreferences;
                }


                public UserRoleObject getUserRole()
                {
                    return userRole;
                }

                /**
                 * Keeps the id in step with the object: null stores 0, which resolveUserRole
                 * treats as having no role.
                 */
                public void setUserRole(UserRoleObject userRole)
                {
                    this.userRole = userRole;
                    if (userRole == null)
                    {
                        setUserRoleId(0);
                    }
                    else
                    {
                        setUserRoleId(userRole.getInternalId());
                    }
                }

                public Rights getRights()
                {
                    return rights;
                }

                public void setRights(Rights rights)
                {
                    this.rights = rights;
                }

                /**
                 * Makes a new Rights object rather than changing the current one, so a Rights
                 * instance shared through copyFrom is left as it is by a column pass.
                 */
                private void initRights(long r1, long r2, long r3, long r4)
                {
                    rights = new Rights();
                    rights.setWords(r1, r2, r3, r4);
                }

                /** A person's resource has the person's internal id. */
                public long getResourceId()
                {
                        return getInternalId();
                }

                /**
                 * Never returns null: a missing list is replaced by an empty read-only one, which
                 * is then kept.
                 */
                public SlotLinkedList getSlots()
                {
                    if (organizationSlots == null)
                    {
                        organizationSlots = new SlotLinkedList();
                        organizationSlots.setReadOnly(true);
                    }
                    return organizationSlots;
                }

                /**
                 * Null is accepted; the next getSlots call then creates an empty list.
                 */
                public void setSlots(SlotLinkedList slots)
                {
                    this.organizationSlots = slots;
                    if (organizationSlots != null)
                    {
                        organizationSlots.setReadOnly(true);
                    }
                }

                /**
                 * Keeps only the last slot and stretches its start back to 0. The slot is taken
                 * before the list is cleared, since clearing would otherwise lose it.
                 */
                public void resetCurrentSlot()
                {
                    HCSlot s = (HCSlot)getSlots().last();
                    getSlots().clear();
                    s.setStart(0);
                    getSlots().addSlot(s);
                }

                /**
                * Gets the restricted
                *
                * @return Returns a boolean
                */
                public boolean isRestricted()
                {
                    return restricted;
                }

                public boolean isTemporary()
                {
                    return temporary;
                }

                /**
                 * True when the rights bits differ from the full rights set in any way.
                 */
                public boolean isCustomRole()
                {
                    return !rights.getBits().equals(Rights.allRightsSet);
                }

                /**
                * Sets the restricted
                *
                * @param restricted
                *            The restricted to set
                */
                public void setRestricted(boolean restricted)
                {
                    this.restricted = restricted;
                }

                public void setTemporary(final boolean temporary)
                {
                    this.temporary = temporary;
                }

                /**
                * Sets the rank
                *
                * @param rank
                *            The rank to set
                */
                public void setRank(int rank)
                {
                    this.rank = rank;
                }

                /**
                * Gets the rank
                *
                * @return Returns a int
                */
                public int getRank()
                {
                    return rank;
                }

                /**
                 * The e-mail getters below all give an empty string for a null address.
                 */
                public String getPrimaryEmail()
                {
                    return primaryEmail != null ? primaryEmail : "";
                }

                public void setPrimaryEmail(String primaryEmail)
                {
                    this.primaryEmail = primaryEmail;
                }

                public String getSecondaryEmail()
                {
                    return secondaryEmail != null ? secondaryEmail : "";
                }

                public void setSecondaryEmail(String secondaryEmail)
                {
                    this.secondaryEmail = secondaryEmail;
                }

                public String getTertiaryEmail()
                {
                    return tertiaryEmail != null ? tertiaryEmail : "";
                }

                public void setTertiaryEmail(String tertiaryEmail)
                {
                    this.tertiaryEmail = tertiaryEmail;
                }

                /**
                 * Rebuilds the options on every call, so the result always reflects the current
                 * addresses and stored string.
                 */
                public GlobalUserEmailOptions getEmailOptions()
                {
                    initEmailOptions();
                    return emailOptions;
                }

                /** The person's own (email) options: the same as getEmailOptions(). */
                public GlobalUserEmailOptions getUserOptions()
                {
                    return getEmailOptions();
                }

                /**
                 * The external id is kept inside personName, not in a field of its own.
                 */
                public String getExternalId()
                {
                    return personName.getID();
                }

                public void setExternalId(String ext)
                {
                    personName.setID(ext);
                }


                public String getFirstName()
                {
                    return personName.getFirst();
                }

                /**
                 * A null sandbox skips the check; otherwise checkModifiable runs before the name
                 * changes. The middle and last name setters follow the same pattern.
                 */
                public void setFirstName(Sandbox sandbox, String firstName)
                {
                    if(sandbox!=null)sandbox.checkModifiable();
                    personName.setFirst(firstName);
                }

                public String getMiddleName()
                {
                    return personName.getMiddle();
                }

                public void setMiddleName(Sandbox sandbox, String middleName)
                {
                    if(sandbox!=null)sandbox.checkModifiable();
                    personName.setMiddle(middleName);
                }

                public String getLastName()
                {
                    return personName.getLast();
                }

                public void setLastName(Sandbox sandbox, String lastName)
                {
                    if(sandbox!=null)sandbox.checkModifiable();
                    personName.setLast(lastName);
                }

                public void setPersonName(PersonName newName)
                {
                    personName = newName;
                }

                public PersonName getPersonName()
                {
                    return personName;
                }

                /** The person's name as lists and combo boxes show it (e.g. Approval's "Managed By"). */
                @Override
                public String toString()
                {
                    return personName != null ? personName.getDisplayName() : super.toString();
                }

                public long getInternalLock()
                {
                    return internalLock;
                }

                public void setInternalLock(long aInternalLock)
                {
                    internalLock = aInternalLock;
                }

                /**
                 * The current organization is the category of the last slot; null comes back for
                 * an empty list or a last entry that is not an HCSlot. getSlots never returns
                 * null, so the first test never succeeds.
                 */
                public Organization getOrganization()
                {
                    if (getSlots() == null) return null;
                    else if (getSlots().isEmpty2()) return null;
                    else if (!(getSlots().last() instanceof HCSlot)) return null;
                    return (Organization)((HCSlot)getSlots().last()).getCategory();
                }

                public ReOrganization getReOrganization()
                {
                    return reOrganization;
                }

                /**
                 * Only the object changes here; reOrganizationId follows it when
                 * refreshDerivedFields runs.
                 */
                public void setReOrganization(ReOrganization reOrganization)
                {
                    this.reOrganization = reOrganization;
                }

                public long getOrganizationId()
                {
                    return organizationId;
                }

                public void setOrganizationId(long anOrganizationId)
                {
                    organizationId = anOrganizationId;
                }

                public long getReOrganizationId()
                {
                    return reOrganizationId;
                }

                public void setReOrganizationId(long anReOrganizationIdId)
                {
                    reOrganizationId = anReOrganizationIdId;
                }

                public long getGroupId()
                {
                    return groupId;
                }

                public void setGroupId(long aGroupId)
                {
                    groupId = aGroupId;
                }

                public long getDefaultTimeId()
                {
                    return defaultTimeId;
                }

                public void setDefaultTimeId(long aDefaultTimeId)
                {
                    defaultTimeId = aDefaultTimeId;
                }

                public long getTimeId()
                {
                    return timeId;
                }

                public void setTimeId(long aTimeId)
                {
                    timeId = aTimeId;
                }

                /**
                 * A clone comes back, so a caller changing it leaves the stored date as it was.
                 */
                public PlainDate getStartDate()
                {
                    return startDate == null ? null : (PlainDate) startDate.clone();
                }

                public void setStartDate(PlainDate aStartDate)
                {
                    startDate = aStartDate;
                }

                public PlainDate getEndDate()
                {
                    return endDate == null ? null : (PlainDate) endDate.clone();
                }

                public void setEndDate(PlainDate aEndDate)
                {
                    endDate = aEndDate;
                }

                public PlainDate getActiveFrom()
                {
                    return activeFrom;
                }

                public void setActiveFrom(PlainDate activeFrom)
                {
                    this.activeFrom = activeFrom;
                }

                public PlainDate getActiveUntil()
                {
                    return activeUntil;
                }

                public void setActiveUntil(PlainDate activeUntil)
                {
                    this.activeUntil = activeUntil;
                }

                /**
                 * True when today lies outside the person's active range: before the active-from
                 * date or after the active-until date (an unset bound does not limit).
                 */
                public boolean isInactive()
                {
                    // The comparisons are strict, so a bound equal to today still counts as
                    // active.
                    PlainDate today = new PlainDate();
                    return (activeFrom != null && activeFrom.after(today))
                        || (activeUntil != null && activeUntil.before(today));
                }

                /** True when the person's user was taken out of the Users list and waits for the purge. */
                public boolean isEnabled()
                {
                    return enabled;
                }

                public void setEnabled(boolean enabled)
                {
                    this.enabled = enabled;
                }

                // ///////////////////////////////////////////////////////////////////////////////////////////////////
                // Column-based property processing
                // ///////////////////////////////////////////////////////////////////////////////////////////////////

                public void processColumns(ProcessColControl cc) throws DBInterfaceException
                {
                    // Each processColumn call is given the current value and its result is stored
                    // back, so one pass serves both reading a row and writing one
                    // (cc.isReadOperation tells which). The ID column is the only one before the
                    // e-mail options that passes true.
                    personId = processColumn(cc, PersonTable.ID, personId, true);
                    // The name parts are set into the existing PersonName, so a person sharing it
                    // through copyFrom sees the loaded names too.
                    personName.setFirst(processColumn(cc, PersonTable.FIRST_NAME, personName.getFirst(), false));
                    personName.setMiddle(processColumn(cc, PersonTable.MIDDLE_NAME, personName.getMiddle(), false));
                    personName.setLast(processColumn(cc, PersonTable.LAST_NAME, personName.getLast(), false));
                    primaryEmail = processColumn(cc, PersonTable.EMAIL1, primaryEmail, false);
                    secondaryEmail = processColumn(cc, PersonTable.EMAIL2, secondaryEmail, false);
                    tertiaryEmail = processColumn(cc, PersonTable.EMAIL3, tertiaryEmail, false);
                    personName.setID(processColumn(cc, PersonTable.EXTERNAL_ID, personName.getID(), false));
                    enabled = processColumn(cc, PersonTable.ENABLED, enabled, false);
                    setInternalLock(processColumn(cc, PersonTable.INTERNAL_LOCK, getInternalLock(), false));
                    setGroupId(processColumn(cc, PersonTable.GROUP_ID, getGroupId(), false));
                    setOrganizationId(processColumn(cc, PersonTable.ORGANIZATION_ID, getOrganizationId(), false));
                    setReOrganizationId(processColumn(cc, PersonTable.RE_ORGANIZATION_ID, getReOrganizationId(), false));
                    setDefaultTimeId(processColumn(cc, PersonTable.DEFAULT_TIME_ID, getDefaultTimeId(), false));
                    setTimeId(processColumn(cc, PersonTable.TIME_ID, getTimeId(), false));
                    setStartDate(processPlainDateColumn(cc, PersonTable.START_DATE, getStartDate(), false));
                    setEndDate(processPlainDateColumn(cc, PersonTable.END_DATE, getEndDate(), false));
                    // The four rights words are processed one at a time and then put into a new
                    // Rights object by initRights.
                    initRights(processColumn(cc, PersonTable.RIGHTS_WORD_1, getRights().getWord1(), false), processColumn(cc, PersonTable.RIGHTS_WORD_2, getRights().getWord2(), false),
                            processColumn(cc, PersonTable.RIGHTS_WORD_3, getRights().getWord3(), false), processColumn(cc, PersonTable.RIGHTS_WORD_4, getRights().getWord4(), false));
                    setRank(processColumn(cc, PersonTable.RANK, getRank(), false));
                    setRestricted(processColumn(cc, PersonTable.RESTRICTED, isRestricted(), false));
                    setTemporary(processColumn(cc, PersonTable.TEMPORARY, isTemporary(), false));
                    // Only the string is loaded; emailOptions stays as it was until
                    // initEmailOptions runs, as initFromSandbox does.
                    emailOptionsData = processColumn(cc, PersonTable.EMAIL_OPTIONS, emailOptionsData, true);
                    // ignore emailOptions

                    setActiveFrom(processPlainDateColumn(cc, PersonTable.ACTIVE_FROM, getActiveFrom(), false));
                    setActiveUntil(processPlainDateColumn(cc, PersonTable.ACTIVE_UNTIL, getActiveUntil(), false));
                    mailable = processColumn(cc, PersonTable.MAILABLE, isMailable(), false);
                    owner = processColumn(cc, PersonTable.OWNER, isOwner(), false);
                    generationNum = processColumn(cc, PersonTable.GENERATION, generationNum, false);
                    resource = processColumn(cc, PersonTable.RESOURCE_FLAG, resource, false);

                    setUserRoleId(processColumn(cc, PersonTable.USER_ROLE_ID, getUserRoleId(), false));
                    // Passes through setSlots, so a list read from the row ends up read-only.
                    setSlots((SlotLinkedList)processColumn(cc, PersonTable.ORGANIZATION_SLOTS, getSlots(), false));

                    // On read a placeholder is kept until the preference set is resolved; -1 means none.
                    if (cc.isReadOperation())
                    {
                        // On read the column defaults to 0; any value from 0 up becomes a resolver
                        // with that id, and -1 becomes null. Example: 3 gives a resolver for set
                        // 3.
                        final long corpPrefSetId = processColumn(cc, PersonTable.CORPORATE_PREFERENCE_SET_ID, (long) 0, false);
                        this.corporatePreferences = corpPrefSetId >= 0 ?
                            new CorporatePreferenceSet.SerializableResolver(corpPrefSetId) :
                            null;
                    }
                    else
                    {
                        // On write null is stored as -1, the value the read branch turns back into
                        // null.
                        processColumn(cc, PersonTable.CORPORATE_PREFERENCE_SET_ID,
                            (long)(this.corporatePreferences == null ? -1 : this.corporatePreferences.getInternalId()),
                            false);
                    }
                }

                //  Converts the old corporate preference index column into preference set ids.
                public static void migrateOldWorkflows(Sandbox sandbox, SessionData sessionData, Database dbInterface) throws ExtException
                {

                    // The two updates rely on this order: index -1 or below becomes -1, then every
                    // index above -1 becomes index + 1. Example: index 0 becomes 1, index 4
                    // becomes 5. Any failure is wrapped in an ExtException with a fixed message.
                    final DBMetaData dbmeta = dbInterface.getMetaData();
                    try
                    {
                        executeStatement(dbInterface, sessionData, "UPDATE " + dbInterface.qualifyTableName(PersonTable.getTableDef().getQuotedName(dbmeta)) + " SET "
                                + PersonTable.CORPORATE_PREFERENCE_SET_ID.getName(dbmeta) + " = -1  WHERE " + PersonTable.CORPORATE_PREFERENCE_INDEX.getName(dbmeta) + " <= -1");

                        executeStatement(dbInterface, sessionData, "UPDATE " + dbInterface.qualifyTableName(PersonTable.getTableDef().getQuotedName(dbmeta)) + " SET "
                                + PersonTable.CORPORATE_PREFERENCE_SET_ID.getName(dbmeta) + " = (" + PersonTable.CORPORATE_PREFERENCE_INDEX.getName(dbmeta)
                                + " + 1)  WHERE " + PersonTable.CORPORATE_PREFERENCE_INDEX.getName(dbmeta) + " > -1");
                    }
                    catch (Throwable th)
                    {
                        throw ExtException.wrap(th, "Failed loading old workflows");
                    }
                }




                public void processWithVersion(ProcessColControl cc) throws DBInterfaceException
                {
                    // All columns first, then the INTERNAL_VERSION column as a second key-flagged
                    // column.
                    processColumns(cc);
                    setInternalVersion(processColumn(cc, PersonTable.INTERNAL_VERSION, getInternalVersion(), true));
                }

                public boolean isMailable()
                {
                    return mailable;
                }

                public void setMailable(boolean mailable)
                {
                    this.mailable = mailable;
                }

                public void updateOwnerFlag()
                {
                    // Example: role -11 with internal id 5 gives true, with internal id 2 gives
                    // false, and any other role gives false.
                    owner = getUserRoleId() == -11L &&
                            getInternalId() != 2L;
                }
                public boolean isOwner()
                {
                    return owner;
                }

                public java.util.ArrayList endRemoteSave(RemoteSaveSession rss)
                  throws ServletException, HttpIOException, DBInterfaceException, ExtException
                {
                    // Returns the superclass result unchanged.
                    java.util.ArrayList result = super.endRemoteSave(rss);

                    return result;
                }

                /**
                 * Derives the id fields from the objects, with -100 for a missing organization or
                 * reorganization, and then rights and owner flag from the role. Because
                 * syncRightsWithRole runs first, with no role the rights already hold
                 * noRightsRole's effective rights when the allRightsSet test below chooses the
                 * fallback role.
                 */
                public void refreshDerivedFields()
                {
                    if (getOrganization() != null)
                    {
                        setOrganizationId(getOrganization().getInternalId());
                    }
                    else
                    {
                        setOrganizationId(-100);
                    }
                    if (getReOrganization() != null)
                    {
                        setReOrganizationId(getReOrganization().getInternalId());
                    }
                    else
                    {
                        setReOrganizationId(-100);
                    }

                    // Use the role to set the rights. If no role, create default role.
                    syncRightsWithRole();

                    // Runs before the fallback role is set, so it uses whatever role id is stored
                    // at this point.
                    updateOwnerFlag();

                    if (getUserRole() == null)
                    {
                        // Verify.check is always given false here, with the external id in its
                        // message.
                        Verify.check(false, ("Person ID = " + getExternalId()
                	                + "  We should never have a null user role."));
                        if (rights.getBits().equals(Rights.allRightsSet))
                        {
                            setUserRole(UserRoleObject.nonUserRole);
                        }
                        else
                        {
                            setUserRole(UserRoleObject.noRightsRole);
                        }
                    }
                    setUserRoleId(getUserRole().getInternalId());

                }

                /**
                 * Re-resolves each slot's organization against the sandbox. When resolving
                 * shortens a slot, a filler slot from the new end to the old end is inserted with
                 * a DummyBHC carrying the same category id (-1 when there was none), resolved the
                 * same way, and the list is normalized at the end. Example: a slot from 100 to 500
                 * cut to 300 gets a filler from 300 to 500.
                 */
                private void applySandboxToSlots(Sandbox sandbox)
                {
                    ExtListIterator ci = getSlots().listIterator();
                    Object previousSlot = null;
                    while (ci.hasNext())
                    {
                        HCSlot s = (HCSlot)ci.next();
                        long watchId = s.getCategory() != null ?
                            s.getCategory().getInternalId() :
                            -1;
                        long endTime = s.getEnd();
                        s.resolveBasicCategory(sandbox, sandbox.getOrganizations());
                        if (s.getEnd() < endTime)
                        {
                            HCSlot f = new HCSlot(s.getEnd(), endTime, new BasicHierarchicalCategory.DummyBHC(watchId));
                            f.resolveBasicCategory(sandbox, sandbox.getOrganizations());
                            ci.add(f); // Patch the gap
                        }
                    }
                    getSlots().normalize();
                }

                /**
                 * The order matters: organization first, then reorganization, e-mail options, and
                 * lockedOrganizationId copied from organizationId, then role and slots. A negative
                 * orgIdToLoadFrom skips assignOrganization; otherwise the value is passed to it as
                 * the start time of the new slot.
                 */
                public void initFromSandbox(Sandbox sandbox, long orgIdToLoadFrom)
                {
                    if (orgIdToLoadFrom >= 0)
                    {
                        assignOrganization(sandbox.getOrganizations(), orgIdToLoadFrom);
                    }
                    assignReOrganization(sandbox.getReOrganizations());
                    initEmailOptions();
                    lockedOrganizationId = getOrganizationId();
                    // Used to refresh from Sandbox:
                    resolveUserRole(sandbox.getUserRoles());
                    applySandboxToSlots(sandbox);
                }

                /**
                 * With role id 0 the fallback role is chosen from the current rights (all rights
                 * gives nonUserRole, otherwise noRightsRole) and the rights are kept. With any
                 * other id the role is looked up, the same fallback is used when it is missing,
                 * and the rights are then overwritten from the role. setUserRole changes
                 * userRoleId to the fallback's own id.
                 */
                public void resolveUserRole(UserRoleList url)
                {
                    if (getUserRoleId() != 0)
                    {
                        UserRoleObject uro = UserRoleObject.findById(url, getUserRoleId());
                        if (uro == null)
                        {
                            if (rights.getBits().equals(Rights.allRightsSet))
                            {
                                setUserRole(UserRoleObject.nonUserRole);
                            }
                            else
                            {
                                setUserRole(UserRoleObject.noRightsRole);
                            }
                        }
                        else
                        {
                            setUserRole(uro);
                        }
                        syncRightsWithRole();
                    }
                    // Use existing rights
                    else
                    {
                        if (rights.getBits().equals(Rights.allRightsSet))
                        {
                            setUserRole(UserRoleObject.nonUserRole);
                        }
                        else
                        {
                            setUserRole(UserRoleObject.noRightsRole);
                        }
                    }
                }

                /**
                 * Copies into the existing Rights object rather than replacing it, so any person
                 * sharing that object through copyFrom sees the new bits. Without a role the bits
                 * come from noRightsRole.
                 */
                public void syncRightsWithRole()
                {
                    if (getUserRole() != null)
                    {
                        getRights().setFrom(getUserRole().getEffectiveRights());
                    }
                    else
                    {
                        getRights().setFrom(UserRoleObject.noRightsRole.getEffectiveRights());
                    }
                }


                /**
                 * Searches the whole tree for organizationId. If it is found, an open-ended slot
                 * from initialStartDate is added. Otherwise the root is added from time 0, and a
                 * warning is logged unless the id was -10, in which case the root's id is saved to
                 * the row. A null root does nothing.
                 */
                public void assignOrganization(Organization root, long initialStartDate)
                {
                    if (root != null)
                    {
                        Organization org = (Organization)root.getChildById(getOrganizationId(), true);
                        if (org != null)
                        {
                            addOrganizationFrom(initialStartDate, org);
                        }
                        else
                        {
                    addOrganizationFrom(0, root);
                    if (getOrganizationId() != -10L)
                    {
                        String msg = MessageFormat.format(messages.getString("The_organization_to_which"),
                                getPersonName().getDisplayName());
                                log.warn(msg);
                            }
                            else
                            {
                                saveOrganizationId();
                            }
                        }
                    }
                }

                /**
                 * The saved value is the current slot's organization, which after the fallback in
                 * assignOrganization is the root; the organizationId field itself keeps its old
                 * value. Nothing is written when Util.isDatabaseWritable is false.
                 */
                private void saveOrganizationId()
                {
                    // Persist only the organization id, if the environment allows writes to the database
                    OrgIdOnly orgIdOnly = new OrgIdOnly();
                    orgIdOnly.personId = getPersonId();
                    orgIdOnly.organizationId = getOrganization().getInternalId();
                    orgIdOnly.setDBstate(3);
                    if (Util.isDatabaseWritable())
                    {
                        new POSaver(orgIdOnly).save();
                    }
                }

                /**
                 * This class assists in updating the organization id without the risk of overwriting any other values
                 */
                public static class OrgIdOnly extends PersistentObject
                {
                    public static final long serialVersionUID = 1L;
                    public long personId;
                    public long organizationId;

                    public void processColumns(ProcessColControl cc) throws DBInterfaceException
                    {
                        // Only the key and ORGANIZATION_ID columns take part, so a save through
                        // this object touches no other column of the person's row.
                        personId = processColumn(cc, PersonTable.ID, personId, true);
                        organizationId = processColumn(cc, PersonTable.ORGANIZATION_ID, organizationId, false);
                    }
                }

                /**
                 * Nothing happens when root is null or the id is negative, so an earlier
                 * reOrganization object stays; an id not found in the tree clears the object and
                 * logs a warning.
                 */
                public void assignReOrganization(ReOrganization root)
                {
                    if (root != null && getReOrganizationId() >= 0)
                    {
                        ReOrganization org = (ReOrganization)root.getChildById(getReOrganizationId(), true);
                        if (org != null)
                        {
                            setReOrganization(org);
                        }
                        else
                        {
                            setReOrganization((ReOrganization)null);
                            if (getReOrganizationId() >= 0)
                            {
                                String msg = MessageFormat.format(messages.getString("The_pending_organization_to"),
                                        getPersonName().getDisplayName());
                                log.warn(msg);
                            }
                        }
                    }
                }


                /**
                 * Orders by the name's display key; anything that is not a Person compares as
                 * greater than... rather, this person compares as greater than it (result 1).
                 */
                public int compareTo(Object obj)
                {
                    if (!(obj instanceof Person))
                    {
                        return 1;
                    }
                    return getPersonName().getDisplayNameKey().compareTo(((Person)obj).getPersonName().getDisplayNameKey());
                }

                /**
                 * While the person is locked to another organization, the new organization
                 * replaces the category of the last slot and start and end are ignored. Example:
                 * locked to 7 with current 9, the last slot now names org. With
                 * lockedOrganizationId at 0 or below a new slot is always appended.
                 */
                public void addOrganizationSlot(long start, long end, Organization org)
                {
                    if (lockedOrganizationId > 0 && getOrganization() != null && getOrganization().getInternalId() != lockedOrganizationId)
                    {
                        ((HCSlot)organizationSlots.last()).setCategory(org);
                    }
                    else
                    {
                        getSlots().addSlot(new HCSlot(start, end, org));
                    }

                }

                /**
                 * The slot is open-ended, running to Long.MAX_VALUE; addOrganization below does
                 * the same from the current time.
                 */
                public void addOrganizationFrom(long start, Organization org)
                {
                    addOrganizationSlot(start, Long.MAX_VALUE, org);
                }

                public void addOrganization(Organization org)
                {
                    addOrganizationSlot(Util.now(), Long.MAX_VALUE, org);
                }

                /**
                 * Moves the boundary between the last two slots: the last slot now starts at newto
                 * and the one before it ends there. With a single slot only its start changes; an
                 * empty list is left alone.
                 */
                public void updateCurrentSlotRange(long newto)
                {
                    ExtIterator ci = getSlots().iterator();
                    ci.toEnd();
                    if (ci.hasPrevious()) ((HCSlot)ci.previous()).setStart(newto);
                    if (ci.hasPrevious()) ((HCSlot)ci.previous()).setEnd(newto);
                }

                /**
                 * Null when no slot covers the given time.
                 */
                public Organization getOrganizationAt(long atTime)
                {
                    ExtIterator ei = getSlots().iteratorAt(atTime);
                    if (ei == null) return null;
                    return (Organization)((HCSlot)ei.current()).getCategory();
                }

                /**
                 * Never answers with a gap. Before the first slot it returns a new Organization
                 * with id -333333; after the last slot it returns that slot's organization. Any
                 * other uncovered time is logged at debug level and also gets the -333333
                 * organization.
                 */
                public Organization findOrganizationAt(long atTime)
                {
                    ExtIterator ei = getSlots().iteratorAt(atTime);
                    if (ei == null)
                    {
                        if ( atTime < getSlots().getStart() )
                        {
                            return new Organization(getSandbox(), -333333);
                        }
                        else if ( atTime > getSlots().getEnd() )
                        {
                            HCSlot last = (HCSlot)getSlots().last();
                            if (last != null)
                            {
                                return (Organization)last.getCategory();
                            }
                        }
                        log.debug("Gap in historical org list of " + toString() + " ID: " + getExternalId());
                        return new Organization(getSandbox(), -333333);
                    }
                    return (Organization)((HCSlot)ei.current()).getCategory();
                }

                //  Class used to store owner adjoined data
                public static class UserAdjunct extends PersistentObject implements Externalizable
                {
                    /**
                     * ownerId comes from PersonTable.ID and lowerName from UserTable.LOGIN_ID.
                     * setLowerName lower-cases its argument, but the two-argument constructor
                     * stores the name as given.
                     */
                    public long ownerId;
                    public String lowerName;
                    public UserAdjunct()
                    {
                    }

                    public UserAdjunct(long id, String name)
                    {
                        ownerId = id;
                        lowerName = name;
                    }

                    public void setOwnerId(long id)
                    {
                        ownerId = id;
                    }

                    public void setLowerName(String name)
                    {
                        lowerName = name.toLowerCase();
                    }

                    public String getLowerName()
                    {
                        return lowerName;
                    }

                    public long getOwnerId()
                    {
                        return ownerId;
                    }


                    public void processColumns(ProcessColControl cc) throws DBInterfaceException
                    {
                        setOwnerId(processColumn(cc, PersonTable.ID, getOwnerId(), true));
                        setLowerName(processColumn(cc, UserTable.LOGIN_ID, getLowerName(), false));
                    }


                    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
                    {
                        // Only these two fields are streamed; unlike Person, no superclass state
                        // is read or written.
                        ownerId = in.readLong();
                        lowerName = (String)in.readObject();
                    }

                    public void writeExternal(ObjectOutput out) throws IOException
                    {
                        out.writeLong(ownerId);
                        out.writeObject(lowerName);
                    }
                }


                // The forms other classes use for the user role methods above.

                /** Takes the role of this person from the given roles and applies its rights. */
                public void applyUserRole(Sandbox.PersistentUserRoleList roles)
                {
                    // resolveUserRole already syncs the rights for a non-zero role id; this extra
                    // call also makes the rights follow the fallback role when the id is 0.
                    resolveUserRole(roles);
                    syncRightsWithRole();
                }

                /**
                 * Takes the role the server resolved. The server of an offline (local) session
                 * sends none: the role id stays, for the client to resolve among its own roles.
                 */
                public void applyUserRole(UserRoleObject role)
                {
                    // With a null role the current role stays, and the rights are still synced
                    // from it, or from noRightsRole when there is none.
                    if (role != null)
                        setUserRole(role);
                    syncRightsWithRole();
                }

                /**
                 * Resolves what the person refers to in the sandbox: its organization (from the
                 * start of time when it has no slots yet, else those its slots name) and pending
                 * reorganization in the sandbox's trees, and its user role among the sandbox's roles.
                 */
                public void resolveReferences(Sandbox sandbox, long loggedInAs)
                {
                    // A null sandbox leaves everything as it is. Without slots the organization is
                    // found from time 0 in the hierarchy; existing slots are re-resolved only when
                    // the sandbox has an organization list, and the role only when it has user
                    // roles.
                    if (sandbox == null)
                        return;
                    if (organizationSlots == null || organizationSlots.isEmpty())
                        assignOrganization(sandbox.getOrganizationHierarchy(), 0L);
                    else if (sandbox.getOrganizations() != null)
                        applySandboxToSlots(sandbox);
                    assignReOrganization(sandbox.getReOrganization());
                    if (sandbox.getUserRoles() != null)
                        resolveUserRole(sandbox.getUserRoles());
                }

                /**
                 * Readies the person to be sent: the role id follows the role object, the
                 * organization id the organization it is filed under now.
                 */
                public void prepareForTransfer()
                {
                    // Each id is overwritten only when its object exists, so a missing role or
                    // organization keeps the stored id; refreshDerivedFields writes -100 instead.
                    if (userRole != null)
                        setUserRoleId(userRole.getInternalId());
                    if (getOrganization() != null)
                        setOrganizationId(getOrganization().getInternalId());
                }

                /** Takes this person's role from the sandbox's user roles. */
                public void resolveUserRole(Sandbox.PersistentUserRoleList roles)
                {
                    // Unwraps the sandbox list and uses the UserRoleList form above.
                    resolveUserRole((UserRoleList) roles.getList());
                }

                public UserRoleObject getUserRoleObject()
                {
                    return getUserRole();
                }

                /**
                 * This accessor and the ones after it are other names for the accessors above and
                 * behave exactly as they do.
                 */
                public long getPersonID()
                {
                    return getPersonId();
                }

                public void setPersonID(long id)
                {
                    setPersonId(id);
                }

                public long getOrgID()
                {
                    return getOrganizationId();
                }

                public void setOrgID(long id)
                {
                    setOrganizationId(id);
                }

                public long getReOrgID()
                {
                    return getReOrganizationId();
                }

                public void setReOrgID(long id)
                {
                    setReOrganizationId(id);
                }

                public CorporatePreferenceSet getCorporatePreferenceSet(boolean resolve)
                {
                    return getCorporatePreferences(resolve);
                }

                public void setCorporatePreferenceSet(CorporatePreferenceSet set)
                {
                    setCorporatePreferences(set);
                }

                /**
                 * Gives an empty string for a null address, as getPrimaryEmail does.
                 */
                public String getEmailAddress1()
                {
                    return getPrimaryEmail();
                }

                public void setEmailAddress1(String email)
                {
                    setPrimaryEmail(email);
                }

                public String getEmailAddress2()
                {
                    return getSecondaryEmail();
                }

                public void setEmailAddress2(String email)
                {
                    setSecondaryEmail(email);
                }

                public String getEmailAddress3()
                {
                    return getTertiaryEmail();
                }

                public void setEmailAddress3(String email)
                {
                    setTertiaryEmail(email);
                }

                public String getExposedID()
                {
                    return getExternalId();
                }

                public void setExposedID(String id)
                {
                    setExternalId(id);
                }

                public void setName(PersonName name)
                {
                    setPersonName(name);
                }

                /**
                 * Prepares a new person: the default name as its last name, and the sandbox's
                 * organizations, user roles and e-mail options (no organization assigned yet).
                 */
                public void initialize(Sandbox sandbox, String defaultName)
                {
                    // -1 makes initFromSandbox skip assignOrganization, so the new person starts
                    // without an organization slot.
                    setName(new PersonName("", "", defaultName));
                    initFromSandbox(sandbox, -1L);
                }

                /**
                 * Both override dates are clones of the start and end dates.
                 */
                public PlainDate getOverrideStartDate()
                {
                    return getStartDate();
                }

                public PlainDate getOverrideEndDate()
                {
                    return getEndDate();
                }

                /** The generation number of the person's row, read with it; it changes with each save. */
                private long generationNum;

                /** True when the person is published as a resource (PublishedRes flag). */
                private boolean resource;

                /**
                 * Read and written with the RESOURCE_FLAG column and on the stream from version 9.
                 */
                public boolean isResource()
                {
                    return resource;
                }

                /** True while this person belongs to a working copy that is not yet published. */
                private transient boolean workingCopy;

                /**
                 * Read and written with the GENERATION column and copied by copyFrom, but not part
                 * of writeExternal; getDirtyStamp, getLastModified and getRevision all return this
                 * value.
                 */
                public void setGenerationNumber(long gennum)
                {
                    generationNum = gennum;
                }

                public long getGenerationNumber()
                {
                    return generationNum;
                }

                /** The generation number, which changes with each save. */
                public long getDirtyStamp()
                {
                    return generationNum;
                }

                /** The generation number of the last save (User.lock compares it with the stored record's). */
                public long getLastModified()
                {
                    return generationNum;
                }

                /** The ID of the person's organization, whose timesheet lock date applies to it (SampleTimesheet). */
                public long getUserId()
                {
                    return getOrganizationId();
                }

                /** The revision of the record: its generation number. */
                public long getRevision()
                {
                    return generationNum;
                }

                /**
                 * Transient and not copied by copyFrom, so copies and deserialized persons start
                 * with false.
                 */
                public void setWorkingCopy(boolean workingCopy)
                {
                    this.workingCopy = workingCopy;
                }

                public boolean isWorkingCopy()
                {
                    return workingCopy;
                }
}
