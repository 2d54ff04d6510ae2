/*
 * List of Cost objects kept by the sandbox, built on OrganizedPOList. It offers typed lookups by
 * ID, name and code, many iteration names that all delegate to rebuildList, and selection of the
 * current cost through the sandbox's current object of kind 11. It also validates and resets its
 * costs and purges database states the requirements no longer reference. The query text and the
 * ID-only row class it supplies are used to load entries, and processEntry attaches each entry to
 * an organization.
 */
package com.selsaza.psnext.costmgr;

import com.selsaza.psnext.fieldengine.FieldDataProvider;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.OrganizedPO;
import com.selsaza.psnext.framework.OrganizedPOList;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;

import java.util.Collection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CostList extends OrganizedPOList{

    public static final long serialVersionUID = -543271287842961080L;

    public CostList(Sandbox sandbox, int computerName){
        super(sandbox, computerName);
    }

    public Cost sortIfNeeded(){
        return (Cost)super.getOwner();
    }

    public void add(Cost c){
        addOrReplace(c);
    }

    public ExtIterator rebuildList(){
        // Every iteration alias below returns this same fresh iterator from
        // OrganizedPOList.iterator.
        return super.iterator();
    }

    public Cost getById2(long id){
        return (Cost)super.getById(id);
    }

    // ---- the names under which the rest of the program reaches the list

    public ExtIterator elements() {
        return rebuildList();
    }

    public ExtIterator costIterator() {
        return rebuildList();
    }

    public ExtIterator allItems() {
        return rebuildList();
    }

    public ExtIterator allIterator() {
        return rebuildList();
    }

    public ExtIterator extIterator() {
        return rebuildList();
    }

    public ExtIterator getIterator() {
        return rebuildList();
    }

    /** The cost item selected in the cost items view (the sandbox's current object of kind 11), or null. */
    public Cost getActiveCost() {
        FieldDataProvider current = getSandbox().getCurrent(11);
        return (current instanceof Cost) ? (Cost) current : null;
    }

    /** Makes the cost the selected cost item (the sandbox's current object of kind 11). */
    public void select(Cost c) {
        getSandbox().setCurrent(11, c);
    }

    public ExtIterator items() {
        return rebuildList();
    }

    public ExtIterator iterateAll() {
        return rebuildList();
    }

    public Cost getByInternalId(long costId) {
        return findById(costId);
    }

    public int getCount() {
        return count();
    }

    public List values() {
        return getAll();
    }

    public Cost findCost(long costId) {
        return findById(costId);
    }

    public int count() {
        return size();
    }

    public List getAll() {
        // getAll, and values through it, return a new ArrayList, so callers can change the result
        // without touching the list.
        return new ArrayList(getOrganizedPOs());
    }

    /** The cost item with the given code (ID), or null. */
    public Cost findByCode(String code) {
        // Scans in list order and returns the first cost whose code equals the argument; a null
        // code always gives null.
        for (Iterator it = getOrganizedPOs().iterator(); it.hasNext(); ) {
            Cost c = (Cost) it.next();
            if (code != null && code.equals(c.getCode())) {
                return c;
            }
        }
        return null;
    }

    public Cost findById(long costId){
        return getById2(costId);
    }

    public Cost getByName(String costName){
        return (Cost)findByKey(costName);
    }

    public Cost findByName(String costName){
        // Matches on getIdentifier, unlike getByName's key lookup. The iterator advances only
        // after each test, and the result is the first match or null.
        ExtIterator i = rebuildList();
        i.rewind();
        while(i.hasNext()){
            Cost c = (Cost)i.peek();
            if(c.getIdentifier().equals(costName))
                return c;
            i.next();
        }
        return null;
    }

    public void removeCost(Cost c){
        super.addOrReplace(c);
        // After addOrReplace, the sandbox's current cost is swapped for c when both internal ID
        // and version match, so the selection points at the instance held here.
        if(getSandbox().getCurrentCost() != null && c.getInternalId() == getSandbox().getCurrentCost().getInternalId() && c.getVersion() == getSandbox().getCurrentCost().getVersion())
            getSandbox().setCurrent(11, c);
    }

    public void validate(Sandbox sandbox, ValidateRequirements requirements){
        for(ExtIterator i = rebuildList(); i.hasNext();){
            Cost c = (Cost)i.next();
            c.validate(sandbox, requirements);
        }
    }

    public void propagateVersion(long version){
        for(ExtIterator i = rebuildList(); i.hasNext();){
            Cost c = (Cost)i.next();
            // The version is narrowed to int, so values beyond int range wrap.
            c.setVersion((int) version);
        }
    }

    public void processRequirements(ValidateRequirements requirements, boolean setDelete) throws ExtException{
        LinkedNodeList<Long> costList = new LinkedNodeList<Long>();
        // Collects the positive IDs in the database-state map that the requirements do not
        // contain. For example, {5, 0, 9} with 9 required purges only 5, and the map is cleared
        // only once purgeCosts has returned.
        for(Long internalId : (Collection<Long>)getDbStates().values()){
            if(internalId > 0L && !requirements.containsIdThree(internalId))
                costList.add(internalId);
        }
        // setDelete and its negation are both passed on, so exactly one of the two flags is true.
        CostProcessor.purgeCosts(Client.getConnection(), Client.getSessionData(), costList, setDelete, !setDelete);
        getDbStates().clear();
    }

    public void resetAll(){
        for(Cost c : (Collection<Cost>)super.getOrganizedPOs()){
            c.reset();
        }
    }

    @Override
    public void processEntry(Sandbox sandbox, Object entrySerial){
        OrganizedPO entry = (OrganizedPO)entrySerial;
        Organization owner = entry.getOrganization();
        // An entry without an organization goes to the sandbox's default one; if that is null too,
        // the entry is not attached.
        if(owner == null)
            owner = sandbox.getDefaultOrganization();
        if(owner != null)
            sandbox.addToOrganization(owner, entry);
    }

    @Override
    public String buildSelectQuery(String tableQualifier){
        // Builds a WHERE clause that matches the version column to this list's kind and the ID
        // column to the given subquery text. Column names are spelled for the connection's
        // database type.
        return "WHERE " + CostTable.colVersion.getFullName(Client.getConnection().getDatabaseType()) + " = " + getKind() + " AND " + CostTable.colInternalId.getFullName(Client.getConnection().getDatabaseType()) + " IN (" + tableQualifier + ")";
    }

    @Override
    public String getTableName(){
        // The nested IDOnly class's fully qualified name, ending in CostList$IDOnly, serves as the
        // table name.
        return (new IDOnly()).getClass().getName();
    }

    public static class IDOnly extends OrganizedPOList.IDOnly{

        @Override
        public void processColumns(ProcessColControl columnControl) throws DBInterfaceException{
            // Only the internal ID column is read, into internalId.
            internalId = processColumn(columnControl, CostTable.colInternalId, internalId, true);
        }

    }
}
