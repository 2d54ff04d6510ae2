/*
 * Stores license attributes as a Hashtable of String keys to String values, with a separate int
 * token count and a static table of licensable object kinds, each having a rights BitSet and a
 * token cost. getTokensFromRights and hasObjectRight test a caller's rights BitSet against that
 * table, and getObjectTokenPerUse looks up a cost by object id string. copyFrom copies the keys
 * listed in element from another license except Signature, and updateFrom clears this license
 * before copying, then restores its token data and stamps the version. Invalid serial numbers are
 * kept as one string entry, which InstanceList parses on demand.
 */
package com.selsaza.psnext.domainconfig;

import com.selsaza.psnext.framework.Rights;

import java.util.BitSet;
import java.util.Hashtable;

public class LicenseObject extends Hashtable {

    /**
     * A fixed serialization id, so serialized instances of this Hashtable subclass keep matching
     * this class.
     */
    public static final long serialVersionUID = -2013426249229344914L;

    /**
     * These constants are the key names used in the table; VersionId is instead the value that
     * updateFrom stores under Version.
     */
    public static final String LicInfo                           = "LicInfo";
    public static final String Version                           = "Version";
    public static final String VersionId                         = "3.0";
    public static final String CustomerName                      = "CustomerName";
    public static final String CustomerNumber                    = "CustomerNumber";
    public static final String Issued                            = "Issued";
    public static final String Expires                           = "Expires";
    public static final String ExpirationTermination             = "ExpirationTermination";
    public static final String Serial                            = "Serial";
    public static final String InvalidSerialNums                 = "InvalidSerialNums";
    public static final String Tokens                            = "Tokens";
    public static final String SplitId                           = "SplitId";
    public static final String Signature                         = "Signature";
    public static final String ComponentId_Resources             = "Resources";
    public static final String ComponentId_ProjControl           = "ProjControl";
    public static final String ComponentId_Planner               = "Planner";
    public static final String ComponentId_CostItems             = "CostItems";
    public static final String ComponentId_Approval              = "Approval";
    public static final String ComponentId_MyWork                = "MyWork";
    public static final String ComponentId_Documents             = "Documents";
    public static final String ComponentId_Collaboration         = "Collaboration";
    public static final String ComponentId_Reports               = "Reports";
    public static final String ComponentId_ReportDesign          = "ReportDesign";
    public static final String ComponentId_Setup                 = "Setup";
    public static final String ComponentId_System                = "System";
    public static final String ComponentId_Offline               = "Offline";
    public static final String ComponentId_StaticReports         = "StaticReports";
    public static final String ComponentId_Portfolio             = "Portfolio";
    public static final String ComponentId_RAM                   = "RAM";

    /**
     * These are the object id strings stored in the objects table and matched exactly by
     * getObjectTokenPerUse.
     */
    public static final String ObjId_Doc                         = "ObjDocument";
    public static final String ObjId_Issue                       = "ObjIssue";
    public static final String ObjId_Res                         = "ObjResource";
    public static final String ObjId_ResCom                      = "ObjResourceCommitment";
    public static final String ObjId_ResCal                      = "ObjResourceCalendar";
    public static final String ObjId_CostItem                    = "ObjCostItem";
    public static final String ObjId_Project                     = "ObjProject";
    public static final String ObjId_Task                        = "ObjTask";
    public static final String ObjId_PorfolioFolder              = "ObjProtfolioFolder";
    public static final String ObjId_Timesheet                   = "ObjTimesheet";
    public static final String ObjId_Org                         = "ObjOrganization";
    public static final String ObjId_JobClass                    = "ObjJobClass";
    public static final String ObjId_Skill                       = "ObjSkill";
    public static final String ObjId_Configuration               = "ObjConfiguration";
    public static final String ObjId_ReportDef                   = "ObjReportDefinition";
    public static final String ObjId_User                        = "ObjUser";

    /**
     * Kept apart from the Tokens table entry: setTokens updates both, but put, clear and copyFrom
     * never touch this field, so a license filled only through the table reports 0 from getTokens.
     */
    private int tokens;

    public static final String Updates = "Updates";

    // Keys copied between license objects
    public static final String[] element = { Version, CustomerName, CustomerNumber,
            Issued, Expires, ExpirationTermination, Serial, InvalidSerialNums, SplitId, Tokens, Signature };

    /**
     * OR-ing into an empty BitSet makes an independent copy of the task rights, taken once when
     * the class loads; later changes to the Rights set are not reflected here.
     */
    private static final BitSet OBJ_PROJECT_NEGATE = new BitSet();
    static {
        OBJ_PROJECT_NEGATE.or(Rights.taskObjectRightSet);
    }

    /**
     * Position matters because hasObjectRight takes an index into this array. Every entry uses the
     * four-argument constructor, so each excluded set is Rights.noObjectRightsSet, and the costs
     * per use range from 0 to 4.
     */
    public static final LicenseObjectItem objects[] = { //
            new LicenseObjectItem(Rights.objDocName, ObjId_Doc, Rights.docObjectRightSet, 1), //
            new LicenseObjectItem(Rights.objIssueName, ObjId_Issue, Rights.issueObjectRightSet, 1), //
            new LicenseObjectItem(Rights.objResName, ObjId_Res, Rights.resourceObjectRightSet, 2), //
            new LicenseObjectItem(Rights.objResComName, ObjId_ResCom, Rights.resourceContractObjectRightSet, 1), //
            new LicenseObjectItem(Rights.objResCalName, ObjId_ResCal, Rights.resourceCalendarObjectRightSet, 0), //
            new LicenseObjectItem(Rights.objCostItemName, ObjId_CostItem, Rights.costItemObjectRightSet, 2), //
            new LicenseObjectItem(Rights.objProjectName, ObjId_Project, Rights.projectObjectRightSet, 2), //
            new LicenseObjectItem(Rights.objTaskName, ObjId_Task, Rights.taskObjectRightSet, 4), //
            new LicenseObjectItem(Rights.objPfName, ObjId_PorfolioFolder, Rights.portfolioObjectRightSet, 1), //
            new LicenseObjectItem(Rights.objTimesheetName, ObjId_Timesheet, Rights.timesheetObjectRightSet, 2), //
            new LicenseObjectItem(Rights.objOrgName, ObjId_Org, Rights.orgObjectRightSet, 1), //
            new LicenseObjectItem(Rights.objJobClassName, ObjId_JobClass, Rights.jobClassObjectRightSet, 1), //
            new LicenseObjectItem(Rights.objSkillName, ObjId_Skill, Rights.skillObjectRightSet, 1), //
            new LicenseObjectItem(Rights.objConfigDataName, ObjId_Configuration, Rights.configDataObjectRightSet, 4), //
            new LicenseObjectItem(Rights.objReportDefName, ObjId_ReportDef, Rights.reportDefObjectRightSet, 4), //
            new LicenseObjectItem(Rights.objUserName, ObjId_User, Rights.userObjectRightSet, 1), //
    };

    /**
     * A linear, case-sensitive search on the object id string; for example, "ObjTask" returns 4.
     * An unknown id or null returns -1.
     */
    public static final int getObjectTokenPerUse(String objectId) {
        for (int i = 0; i < objects.length; i++) {
            if (objects[i].getObjectId().equals(objectId))
                return objects[i].getTokensPerUse();
        }
        return -1;
    }

    public int getTokens() {
        return tokens;
    }

    /**
     * Keeps the int and its decimal string in step; for example, 5 is stored as the field 5 and
     * the entry "5".
     */
    public void setTokens(int t) {
        tokens = t;
        put(Tokens, Integer.toString(tokens));
    }

    public LicenseObject() {
    }

    /**
     * Hashtable rejects null values, so a null serial number throws NullPointerException here.
     */
    public LicenseObject(String serialNumber) {
        put(Serial, serialNumber);
    }

    public String getVersion() {
        return (String) get(Version);
    }

    public String getSerial() {
        return (String) get(Serial);
    }

    public String getCustomerName() {
        return (String) get(CustomerName);
    }

    public String getCustomerNum() {
        return (String) get(CustomerNumber);
    }

    public String getExpires() {
        return (String) get(Expires);
    }

    public String getExpirationTermination() {
        return (String) get(ExpirationTermination);
    }

    public String getIssued() {
        return (String) get(Issued);
    }

    public String getSignature() {
        return (String) get(Signature);
    }

    public String getSplitId() {
        return (String) get(SplitId);
    }

    public String getInvalidSerialNums() {
        return (String) get(InvalidSerialNums);
    }

    public void putSignature(String signature) {
        put(Signature, signature);
    }

    /**
     * Always returns true, whatever the license contents.
     */
    public boolean enableViewDefinitions() {
        return true;
    }

    /**
     * Builds a new list on every call from the stored string, using whatever format
     * InstanceList.parseList accepts.
     */
    public InstanceList getInvalidSerialList() {
        InstanceList invalidSerialList = new InstanceList();
        invalidSerialList.parseList(getInvalidSerialNums());
        return invalidSerialList;
    }

    /**
     * With no invalid-serial entry, every serial passes without any parsing; otherwise the list is
     * rebuilt on each call and the serial fails if it is present.
     */
    public boolean passesInvalidCheck(String checkSerialId) {
        if (getInvalidSerialNums() == null)
            return true;

        return !getInvalidSerialList().contains(checkSerialId);
    }

    /**
     * Copies only the keys in element, skipping null values, which Hashtable could not store, and
     * always skipping Signature, so the copy must be signed again through putSignature. Keys that
     * are present here but absent in the other license are left as they were.
     */
    public void copyFrom(LicenseObject other) {
        for (int i = 0; i < element.length; i++) {
            String k = element[i];
            String value = (String) other.get(k);

            if (value != null && !k.equals(Signature))
                put(k, value);
        }
    }

    /**
     * Despite its name, prevSerials holds the previous Tokens entry. Clearing drops every key,
     * including Signature and keys outside element. The previous Tokens entry wins only if it was
     * non-empty: ours "5" with theirs "9" gives "5", but no entry of ours with theirs "9" keeps
     * "9". The int field is not changed by clear, so restoring it keeps the old count.
     */
    public void updateFrom(LicenseObject other) {
        int prevTokens = tokens;
        String prevSerials = (String) get(Tokens);
        clear(); // clear ourselves first
        copyFrom(other);

        tokens = prevTokens;
        put(Version, VersionId);

        if (prevSerials != null && prevSerials.length() > 0) {
            put(Tokens, prevSerials);
        }
    }

    /**
     * objectId is an index into objects, not an id string, so an index outside 0 to 15 throws
     * ArrayIndexOutOfBoundsException. The result is true when the given rights share any bit with
     * that entry's rights set.
     */
    public static boolean hasObjectRight(BitSet from, int objectId, boolean isProject) {
        if (!from.intersects(objects[objectId].getObjectRights())) {
            return false;/* no rights for this object at all */
        } else {
            return true;
        }
    }

    /**
     * Each entry counts at most once. It is skipped when the rights share any bit with its
     * excluded set; otherwise it adds its cost if the rights share any bit with its object rights.
     * For example, rights touching only the task and project entries give 4 + 2 = 6.
     */
    public static int getTokensFromRights(BitSet rights) {
        int tokens = 0;
        for (int i = 0; i < objects.length; i++) {
            if (!rights.intersects(objects[i].getExcludedRights())) {
                if (rights.intersects(objects[i].getObjectRights())) {
                    tokens += objects[i].getTokensPerUse();
                }
            }
        }
        return tokens;
    }
}
