package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.util.ExtException;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ResourceBundle;

/**
 * Database table:  Organization.
 *
 */
public class OrganizationTable extends TableDef implements HCColumnProvider {

    public static final long serialVersionUID = -8226025894088286210L;

    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.OrganizationTable");
    
    public static String tableName() {
        return "Organization";
    }
    public OrganizationTable() {

        super(tableName());
            
        internalId = addKeyColumn("InternalID", Types.DECIMAL, 19);
        name = addColumnWithLength("Name", Types.VARCHAR, 100, 1);
        description = addColumnWithLength("Description", Types.VARCHAR, 100, 0);
        parentOrgId = addColumnWithLength("ParentOrgID", Types.DECIMAL, 19, 0);
        rbsCode = addColumnWithLength("RbsCode", Types.VARCHAR, 100, 0);
        // Organization access lists
        resourceAcl = addColumnWithLength("ResourceACL", Types.BLOB, 65000, 0);
        racAcl = addColumnWithLength("RacACL", Types.BLOB, 65000, 0);
        costAcl = addColumnWithLength("CostACL", Types.BLOB, 65000, 0);
        collabAcl = addColumnWithLength("CollabACL", Types.BLOB, 65000, 0);
        permissionsAcl = addColumnWithLength("PermissionsACL", Types.BLOB, 65000, 0);
        
        // manager id's
        manager1Id = addColumnWithLength("Manager1ID", Types.DECIMAL, 19, 0);
        manager2Id = addColumnWithLength("Manager2ID", Types.DECIMAL, 19, 0);
        manager3Id = addColumnWithLength("Manager3ID", Types.DECIMAL, 19, 0);
        toReOrgId = addColumnWithLength("ToReOrgID", Types.DECIMAL, 19, 0);
        
        // Other columns
        workFlowId = addColumnWithLength("WorkFlowID", Types.DECIMAL, 19, 0);
        fieldDataBlock = addColumnWithLength("FieldDataBlock", Types.BLOB, 524000, 0);
        generationNum = addColumnWithLength("GenerationNum", Types.DECIMAL, 19, 0);
        internalLock = addColumnWithLength("InternalLock", Types.DECIMAL, 19, 0);
        cost = addColumnWithLength("Cost", Types.BLOB, 65000, 0);
        timeScale = addColumn("TimeScale", Types.INTEGER, 0);
        orgObj = addColumnWithLength("OrgObj", Types.BLOB, 524000, 0);
        // The other names of the columns.
        orgObjCol = orgObj;
        INTERNAL_ID = internalId;
        INTERNAL_ID_COLUMN = internalId;
        ID = internalId;
        NAME = name;
        reOrgId = toReOrgId;
        tableDef = this;
        
    }

    @Override
    public void makeTableIndexes() {
        addIndex("Mgr1IdNdx", false).addColumn(manager1Id);
    }
    /**
     *   If there is no Organization record in the table with <code>InternalID == 1</code>, create a default
     *   one named "Entire Organization" with the default corporate preference set.
     */
    @Override
    public void createRecords(Database db, SessionData simDeployData)
        throws DBInterfaceException {
        Organization newOrg = new Organization(null, 1,
                bundle.getString("Entire_Organization"),
                bundle.getString("Entire_Organization"), -1, bundle
                        .getString("single_char_A"), 2);

        // Work with Default Corporate Preferences set (internalId = 1):
        CorporatePreferenceSet cps = new CorporatePreferenceSet(bundle.getString("Set_1"));
        cps.setInternalId(1);
        newOrg.setPreferenceSet(cps);

        // The administrator (id 2) holds every right in its lists, as the OrganizationAccess row
        // made for him says (OrganizationAccessProcessor rebuilds those rows from these lists).
        AccessControlList[] lists = { newOrg.getResourceAcl(), newOrg.getCostAcl(), newOrg.getIssueAcl(), newOrg.getDocumentAcl(),
                newOrg.getAccessListByType(4), newOrg.getPermissionAcl(), newOrg.getUserAcl() };
        for (int i = 0; i < lists.length; i++)
            lists[i].addItem(new AccessItem(3, 2L, 131071L));

        ResultSet rs = null;

        try {
            // Does the Organization table include Organization.InternalId = 1?
            rs = newOrg.select(db, null, null);

            // If the result set isn't at EOR, then the General Organization already exists:
            if (rs.next())
                return;

            // Fill out remainder of fields for new organization:
            newOrg.setGenerationNum(0);
            newOrg.setLockId(0);
            newOrg.setWorkflowId(0);
            newOrg.insertIfNew(db, simDeployData, true);
        } catch (Throwable ex) {
            throw DBInterfaceException.wrap(ex, newOrg,
                    "Exception occurred while calling createRecords method for the " + tableName() + " table.");
        } finally {
            PersistentObject.close(rs);
        }
    }

    /**
     *   Returns the generation number column.
     */
    @Override
    public ColDef getPrimaryColumn() {
        return generationNum;
    }

    /**
     *   Returns the internal id column.
     */
    @Override
    public ColDef getSecondaryColumn() {
        return internalId;
    }

    public static ColDef internalId;
    public static ColDef name;
    public static ColDef description;
    public static ColDef parentOrgId;
    public static ColDef rbsCode;
    public static ColDef resourceAcl;
    public static ColDef racAcl;
    public static ColDef costAcl;
    public static ColDef collabAcl;
    public static ColDef permissionsAcl;
    public static ColDef manager1Id;
    public static ColDef manager2Id;
    public static ColDef manager3Id;
    public static ColDef toReOrgId;
    public static ColDef workFlowId;
    public static ColDef generationNum;
    public static ColDef internalLock;
    public static ColDef fieldDataBlock;
    public static ColDef cost;
    public static ColDef timeScale;
    public static ColDef orgObj;

    // The names other classes use for the columns above (set with them in the constructor).
    public static ColDef orgObjCol;
    public static ColDef INTERNAL_ID;
    public static ColDef INTERNAL_ID_COLUMN;
    public static ColDef ID;
    public static ColDef NAME;
    public static ColDef reOrgId;
    /** The organization table (the last one made). */
    public static OrganizationTable tableDef;

    /** The caption of the organization name field. */
    public static final String NAME_CAPTION = bundle.getString("Organization_Name");

    /** The table as an entry of a FROM list: its name qualified for the database. */
    public static String fromClause(DBMetaData meta, String tableName)
            throws ExtException {
        return getQualifiedTableName(meta, tableName);
    }
}
