package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.LinkedNodeList;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.List;

/**
 * Utility class used to post Organization Access records to the database.
 * 
 */
public class OrganizationAccessProcessor {

    /**
     * Updates records in the access tables (OrganizationAccess, OrganizationAccessAnnex) based on the specified Organization
     * and User data input.
     * 
     * @param input - the client request input stream
     * @param output - the client response output stream
     * @throws ExtException - when access table update fails or some other processing fault occurs
     */

    public static void processUpdateRequest(ObjectInputStream input, ObjectOutputStream output, SessionData data) throws com.selsaza.psnext.util.ExtException {
        Database db = null;
        try {
            // Grab data from the request
            DBReqHeader hdr = (DBReqHeader)input.readObject();
            Organization org = (Organization)input.readObject();
            
            // Start unit of work
            db = new Database(hdr.getConnParam(), hdr.getMetaData(), hdr.getTimeout());
            // Update Items and report
            updateAccessTable(data, db, org);
            output.writeObject("basicSuccess");
        } catch (Throwable ex) {
            throw ExtException.wrap(ex,
                "Failed while updating Organization Access table (OrganizationAccessProcessor.doUpdatOrgAccessReq()).");
        } finally {
            if (db != null) {
                db.close2();
            }
        }
    }

    /**
     * Update access entries in the Organization Access table that correspond to the input Organization
     * 
     * @param data - the session data of the User
     * @param db - the database
     * @param newItem - Organization from which access information is to be drawn
     * @throws ExtException - when table update fails
     *
     */
    public static void updateAccessTable(SessionData data, Database db, Organization newItem) throws Exception {
        
        long orgId = newItem.getInternalId();
        OrganizationAccess oaPrototype = new OrganizationAccess();
        try {
             
            // Delete original records:
            oaPrototype.deleteRecordsFromMyTable(db, data, "WHERE " 
                    + OrganizationAccess.TableDef.orgId.getFullName(db.getMetaData()) 
                    + " = " + orgId);

            LinkedNodeList oaList = new LinkedNodeList();

            AccessControlList acl = newItem.getResourceSnapshot();
            if (acl == null)
                acl = newItem.getResourceAcl();
            for (Iterator itr = acl.indexedIterator(); itr.hasNext();) {
                AccessItem ai = (AccessItem)itr.next();
                // add access record; spawn access record with empty fields
                OrganizationAccess eachOA = new OrganizationAccess(newItem.getInternalId(), ai.getAccessId());
                // update access fields
                eachOA.setLaborResRead(ai.hasRight(0) ? '1' : '0', ai.getType());
                eachOA.setCostRead(ai.hasRight(2) ? '1' : '0', ai.getType());
                // Add to our list
                oaList.addLast2(eachOA);
            }

            acl = newItem.getCostSnapshot();
            if (acl == null)
                acl = newItem.getCostAcl();
            for (Iterator itr = acl.indexedIterator(); itr.hasNext();) {
                AccessItem ai = (AccessItem)itr.next();
                // find/add access record; spawn access record with empty fields if needed
                OrganizationAccess eachOA = findOrCreateAccess(newItem, ai, oaList);
                // update access fields
                eachOA.setIssueRead(ai.hasRight(0) ? '1' : '0', ai.getType());
            }

            acl = newItem.getDocumentSnapshot();
            if (acl == null)
                acl = newItem.getDocumentAcl();
            for (Iterator itr = acl.indexedIterator(); itr.hasNext();) {
                AccessItem ai = (AccessItem)itr.next();
                // find/add access record; spawn access record with empty fields if needed
                OrganizationAccess eachOA = findOrCreateAccess(newItem, ai, oaList);
                // update access fields
                eachOA.setCollaboration(ai.hasRight(0) ? '1' : '0', ai.getType());
            }

            acl = newItem.getIssueSnapshot();
            if (acl == null)
                acl = newItem.getIssueAcl();
            for (Iterator itr = acl.indexedIterator(); itr.hasNext();) {
                AccessItem ai = (AccessItem)itr.next();
                // find/add access record; spawn access record with empty fields if needed
                OrganizationAccess eachOA = findOrCreateAccess(newItem, ai, oaList);
                // update access fields
                eachOA.setDocRead(ai.hasRight(0) ? '1' : '0', ai.getType());
            }
            
            // Update original records:
            for (Iterator aoaNdx = oaList.iterator(); aoaNdx.hasNext();) {
                int count = ((OrganizationAccess)aoaNdx.next()).insert(db, data, null, null);
                if (count != 1) {
                    throw new ExtException("Update failure... should have updated exactly one record");
                }
            }
            
            ///////////////// Update Annex table in this section ///////
            OrganizationAccessAnnex oaAnnexPrototype = new OrganizationAccessAnnex();
            
            // Delete original records:
            oaAnnexPrototype.deleteRecordsFromMyTable(db, data, "WHERE " 
                    + OrganizationAccessAnnex.TableDef.orgId.getFullName(db.getMetaData()) 
                    + " = " + orgId);
            
            oaList.clear();
            
            acl = newItem.getResourceAcl();
            for (Iterator aclNdx = acl.iterator(); aclNdx.hasNext();) {
                AccessItem ai = (AccessItem)aclNdx.next();
                addAnnexRecords(0, newItem, ai, oaList);
                addAnnexRecords(3, newItem, ai, oaList);
            }
           
            acl = newItem.getDocumentAcl();
            for (Iterator aclNdx = acl.iterator(); aclNdx.hasNext();) {
                AccessItem ai = (AccessItem)aclNdx.next();
                addAnnexRecords(4, newItem, ai, oaList);
            }

            acl = newItem.getIssueAcl();
            for (Iterator aclNdx = acl.iterator(); aclNdx.hasNext();) {
                AccessItem ai = (AccessItem)aclNdx.next();
                addAnnexRecords(5, newItem, ai, oaList);
            }

            acl = newItem.getCostAcl();
            for (Iterator aclNdx = acl.iterator(); aclNdx.hasNext();) {
                AccessItem ai = (AccessItem)aclNdx.next();
                addAnnexRecords(1, newItem, ai, oaList);
            }
                    
            // Update original records:
            for (Iterator aoaNdx = oaList.iterator(); aoaNdx.hasNext();) {
                int count = ((OrganizationAccessAnnex)aoaNdx.next()).insert(db, data, null, null);
                if (count != 1) {
                    throw new ExtException("Update failure... should have updated exactly one record");
                }
            }
            
        } catch (ExtException fE) {
            throw fE;
        }
    }
    
    // Find existing OrganizationAccess in provided list, and return it if found.  Create one if not found
    private static OrganizationAccess findOrCreateAccess(Organization org, AccessItem ai, List oaList) {
        
        for (Iterator aoaNdx = oaList.iterator(); aoaNdx.hasNext();) {
            OrganizationAccess oa = (OrganizationAccess)aoaNdx.next();
            if (oa.getAccessorId() == ai.getAccessId())
                return oa;
        }
        
       // Didn't find, so make a new one, and add it to the list
        OrganizationAccess newOa = new OrganizationAccess(org.getInternalId(), ai.getAccessId());
        oaList.add(newOa);
        
        return newOa;
    }
    
    // Detect access records in the AccessItem that are generically defined, and creates a specific
    // Annex record for each specific item identified via the AccessItem.  Access records are populated
    // for the category of access identified by the typeIndex parameter
    private static void addAnnexRecords(int typeIndex, Organization org, AccessItem ai, List oaList) {
        
        if (!ai.isGeneric())
            return; // Not generic ID, so we don't need to spawn annex access
        
        long[] ids = ai.getIds();
        char charToSet = ai.hasRight(0) ? '1' : '0';
        
        // For each individual access, create a fully qualified annex record
        for (int g=0; g < ids.length; g++) {
            
            // Find existing annex OrganizationAccess in provided list, and return it if found.  Create one if not found
            OrganizationAccessAnnex oaa = null;
            for (Iterator aoaNdx = oaList.iterator(); aoaNdx.hasNext();) {
                OrganizationAccessAnnex testOaa = (OrganizationAccessAnnex)aoaNdx.next();
                if ((testOaa.getFieldId() == ai.getAccessId()) &&
                    (testOaa.getFieldProviderId() == ai.getFieldPosition()) &&
                    (testOaa.getAccessorId() ==  ids[g])  )  {
                    oaa = testOaa;
                    break;
                }
            }
            
           // Didn't find, so make a new one, and add it to the list
            if (oaa == null)  {
                oaa = new OrganizationAccessAnnex(org.getInternalId(), ids[g], ai.getAccessId(), ai.getFieldPosition());
                oaList.add(oaa);
            }

            if (typeIndex == 3) {
                charToSet = ai.hasRight(2) ? '1' : '0';
            }
            oaa.setPermission(typeIndex, charToSet);
        }
    }

}
