/*
 * Holds a named group of units in a linked list, one of them marked as the base unit, and persists
 * the group both through Java externalization and through table columns. Units are found by id,
 * label, position or keyword match by walking the list from its start. The copy constructor,
 * setParent, getParent and clone each build a new list object and take the same base unit
 * reference. getSerializableReference keeps only name and id, and resolve maps that back to the
 * group a Sandbox holds.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.SolutionItem;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

public class DefaultUnitGroup extends PersistentObject implements UnitGroup, Externalizable, SolutionItem {

    public static final long serialVersionUID = 2122657684499440014L;
    private LinkedNodeList units;
    private long           internalId;
    private LocalizableString name;
    private String         abbreviation;
    private Unit           defaultUnit;
    private long           internalLock;

    /**
     * Leaves the unit list null. getUnitCount treats that as zero units, and readExternal sets a
     * list itself.
     */
    public DefaultUnitGroup() {
    }
    
    public DefaultUnitGroup(boolean addDefaultUnit) {
        setUnits(new LinkedNodeList());
        if(addDefaultUnit)
        	addDefaultUnit();
    }
    
    public DefaultUnitGroup(long pName, String pLabel) {
        this(pName, pLabel, true);
    }

    public DefaultUnitGroup(long pName, String pLabel, boolean addDefaultUnit) {
        setUnits(new LinkedNodeList());
        setInternalId(pName);
        setName(pLabel);
        if(addDefaultUnit)
        	addDefaultUnit();
    }

    public DefaultUnitGroup(DefaultUnitGroup that) {
        this.setUnits(new LinkedNodeList(that.getUnitList()));
        this.setInternalId(that.getInternalId());
        this.name = new LocalizableString(that.name);
        // The abbreviation is read through getDescription, which returns it. The base unit is the
        // same object reference as the source's, and the database state is copied as well.
        this.setAbbreviation (that.getDescription());
        this.setDefaultUnit(that.getBaseUnit());
        this.setDBstate( that.getDBstate() ); 
    }

    /**
     * this method add a default unit
     */
    public void addDefaultUnit() {
    	// The new unit gets its id from allocateInternalId, which is -1 off the client side, along
    	// with a free default name and a factor of 1.0. It becomes the base unit.
    	this.addUnit(new DefaultUnit(allocateInternalId(), getNewUnitName(), "", 1.0, ""), true);
    }

    public String toString() {
        return getName();
    }

    public LinkedNodeList getUnitList() {
        return units;
    }

    public void setUnits(LinkedNodeList pUnits) {
        units = pUnits;
    }

    public long getInternalId() {
        return internalId;
    }

    public void setInternalId(long l) {
        this.internalId = l;
    }

    public synchronized void setInternalLock(long lCode) {
        this.internalLock = lCode;
    }

    public long getInternalLock() {
        return this.internalLock;
    }

    public String getName() {
        if (name == null)
            name = new LocalizableString();

        return name.getLocalized();
    }

    public void setName(String s) {
    	if (name == null)
    		name = new LocalizableString();

    	name.setValue(s);
    }

    public String getDescription() {
        return abbreviation;
    }
    
    public void setAbbreviation(String abbreviation1) {
        this.abbreviation = abbreviation1;
    }

    /**
	 * @return The new unit name
	 */
    public String getNewUnitName() {
    	// Rescans all units after each rename until no label matches under Util.namesEqual. With
    	// labels Unit and Unit0 present, Unit collides and becomes Unit0, which collides and
    	// becomes Unit1, and Unit1 is returned. The counter only grows.
    	boolean found = false;
    	String nameDef = "Unit";
    	String newUnitName = nameDef;
    	int index = 0;
    	while(!found){
    		found = true;
    		for(int i = 0; i < getUnitCount(); i++){
    			if(Util.namesEqual(newUnitName, getUnitAt(i).getLabel())){
    				
    				newUnitName = nameDef + index++;
    				found = false;
    				break;
    			}
    		}
    	}
    	return newUnitName;
    }
    
    /**
	 * Inserts a unit in the list before another unit
	 * 
	 * @param addedUnit
	 *            The unit to be added at the position
	 * @param referenceUnit
	 *            The unit defining the position
	 */
    public void swapUnits(Unit addedUnit, Unit referenceUnit) {
    	ExtIterator it = this.unitIterator();
    	int i = 0;
    	Unit unit;
    	it.reset();
    	while(it.hasNext()){
    		unit = (Unit)it.next();
    		// Units are compared by identity, not by equals.
    		if(unit == referenceUnit){
    			// get the position of the reference unit
    			this.getUnitList().add(i, addedUnit);
    			return;
    		}
    		i++;
    	}
    	// in case referenceUnit not found: add the unit at the end of the list
    	this.getUnitList().add(addedUnit);
	}
    
    
    /**
     * Appends at the end. With defaultUnit true the unit also becomes the base unit, and the
     * previous base unit stays in the list.
     */
    public void addUnit(Unit u, boolean defaultUnit) {
        getUnitList().append(u);
        if (defaultUnit) {
            setDefaultUnit(u);
        }
    }

    public void removeUnit(Unit u) {
        // The base unit is never removed; the call is ignored for it.
        if (u == getBaseUnit()) {
            return;
        }
        getUnitList().remove(u);
    }

    public ExtIterator unitIterator() {
        return getUnitList().extIterator();
    }

    public Unit getBaseUnit() {
        return defaultUnit;
    }

    public void setDefaultUnit(Unit pDefaultUnit) {
        defaultUnit = pDefaultUnit;
    }

    public Unit getUnitById(long id) {
        Unit unit = null;
        ExtIterator j = unitIterator();
        j.reset();
        while (j.hasNext()) {
            Unit candidate = (Unit) j.next();
            if (candidate.getInternalId() == id) {
                unit = candidate;
                break;
            }
        }
        return unit;
    }

    public Unit findUnit(String title) {
        ExtIterator j = unitIterator();
        j.reset();
        while (j.hasNext()) {
            Unit candidate = (Unit) j.next();
            // Exact, case-sensitive match on the localized label, unlike the Util.namesEqual test
            // in getNewUnitName.
            if (candidate.getLabel().equals(title)) {
                return candidate;
            }
        }

        return null;
    }

    public Unit getUnitAt(int i) {
        // Out-of-range indexes give null. Otherwise the list is walked from the start, so each
        // call costs time in proportion to the index.
        if (i < 0 || i + 1 > getUnitCount()) {
            return null;
        }

        ExtIterator j = unitIterator();
        int k = 0;
        j.reset();
        while (j.hasNext()) {
            Unit u = (Unit) j.next();
            if (k == i)
                return u;
            k++;
        }
        return null;
    }

    public int getUnitCount() {
        if (getUnitList() != null)
            return getUnitList().size();
        else
            return 0;
    }

    /**
     * Keeps no link to the parent object; only its data is copied.
     */
    public void setParent(UnitGroup pParent) {
        this.setUnits(new LinkedNodeList(pParent.getUnitList()));
        this.setInternalId(pParent.getInternalId());
        // For a DefaultUnitGroup the whole LocalizableString is copied. Any other UnitGroup yields
        // only the localized text that getName returns.
        if (pParent instanceof DefaultUnitGroup)
            this.name = new LocalizableString(((DefaultUnitGroup)pParent).name);
        else
            this.setName(pParent.getName());
        this.setAbbreviation(pParent.getDescription());
        this.setDefaultUnit(pParent.getBaseUnit());
    }

    /**
     * Selects on the provider the unit whose label best matches the given value.
     * @return the best match level found, 0 if none
     */
    public int indexOfUnit(String pUnitValue, UnitProvider pUnitProvider) {
        // Keeps the unit with the highest FieldData.matchKeyword level, and the strict comparison
        // keeps the earlier unit on ties. If no unit scores above 0, the provider is left
        // unchanged and 0 is returned.
        int bestLevel = 0;
        Unit bestUnit = null;
        ExtIterator iter = unitIterator();
        
        iter.reset();
        
        while(iter.hasNext()) {
            Unit unit = (Unit) iter.next();
            
            
            int level = FieldData.matchKeyword(pUnitValue, unit.getLabel());
            if(level>bestLevel){
                //got a match
                bestUnit = unit;
                bestLevel = level;
            }
        }
        if(bestUnit!=null)
            pUnitProvider.setUnit(bestUnit);

        return bestLevel;
    }
    
    /* (non-Javadoc)
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // Writes version 1, then the superclass state, the id, the name, and each unit followed by
        // a flag marking the base unit. The abbreviation and internalLock are not written.
        out.writeInt(1); // version
        super.writeExternal(out);
        
        out.writeLong(getInternalId());
        out.writeObject(name);
        out.writeInt(getUnitList() == null ? 0 : getUnitList().size());
        ExtIterator iter = getUnitList().extIterator();
        iter.reset();
        while (iter.hasNext()) {
            Unit lUnit = (Unit) iter.next();
            out.writeObject(lUnit);
            // The base unit is found by identity, so only the list entry that is that very object
            // gets the flag.
            boolean isBase = lUnit == getBaseUnit();
            out.writeBoolean(isBase);
        }
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int version = in.readInt();

        super.readExternal(in);
        
        setInternalId(in.readLong());
        
        // Version 0 streams hold the name as a String, which is wrapped here in a
        // LocalizableString.
        if (version > 0) {
            name = (LocalizableString)in.readObject();
        }
        else {
            name = new LocalizableString((String)in.readObject());            
        }

        int count = in.readInt();
        // A fresh list replaces any existing one, and addUnit restores the base unit from each
        // flag. If no unit is flagged, the previous base unit reference is left as it was.
        setUnits(new LinkedNodeList());
        for (int i = 0; i < count; i++) {
            Unit lUnit = (Unit) in.readObject();
            boolean isBase = in.readBoolean();
            addUnit(lUnit, isBase);
        }
    }    
    
    public void processColumns(ProcessColControl procCtl) throws DBInterfaceException {
        // The id is passed with true, as DbVersion does for its Type and Product key columns.
        setInternalId(processColumn(procCtl, UnitGroupTable.internalIdColumn, getInternalId(), true));
        
        processBlobColumn(procCtl, UnitGroupTable.unitGroupObjColumn, false);
        
        setInternalLock( processColumn(procCtl, UnitGroupTable.internalLockColumn, this.getInternalLock(), false) ) ;
    }
    
    public long allocateInternalId() {
        // Ids come from the client one at a time. Off the client side, -1 is returned.
        if (Util.isClientSide()) {
            return Client.allocateInternalIds(1);
        }
        else {
            return -1;
        }
    }

    /**
     * Returns a copy of this group itself.
     */
    public UnitGroup getParent() {
        return new DefaultUnitGroup(this);
    }

    public Object clone() {
        return new DefaultUnitGroup(this);
    }

    public SerializableReferenceProvider getSerializableReference() {
        // Keeps only the name and id, with an empty unit list, and shares the name object. resolve
        // later maps this back to the full group.
        DefaultUnitGroup result = new DefaultUnitGroup();
        result.name = this.name;
        result.internalId = this.internalId;
        result.units = new LinkedNodeList();
        return result;
    }
    
    public SerializableReferenceProvider resolve( Sandbox sb) {
        UnresolvableMode unresolvableMode = sb.getUnresolvableMode();
        ResolveMode resolveMode = sb.getResolveMode();
        DefaultUnitGroup existingItem = null;
        // Any mode other than BY_NAME and BY_ID looks the group up by id.
        if (resolveMode == ResolveMode.BY_NAME) {
            existingItem = (DefaultUnitGroup)sb.findUnitGroupByName(name.getLocalized());
        } else if (resolveMode == ResolveMode.BY_ID) {
            existingItem = (DefaultUnitGroup)sb.findUnitGroupById(internalId);
        } else { // both ?
            existingItem = (DefaultUnitGroup)sb.findUnitGroupById(internalId);
        }
        
        // When nothing matches, DROP gives null, KEEP gives this reference object, and any other
        // mode also gives null.
        if (existingItem == null) {
            if (unresolvableMode == UnresolvableMode.DROP) {
                return existingItem;
            }
            else if (unresolvableMode == UnresolvableMode.KEEP) {
                return this;
            }
        }
        return existingItem;
    }
    
    public LocalizableString getLocalizableString() {
        return name;
    }

    public void getLocalizableItems(Object itemOwner, long itemId, String parentPath, List<LocalizableItem> result) {
        // Nothing is reported for GenericUnitGroup instances, and Unit kinds other than
        // DefaultUnit are skipped. Each DefaultUnit always adds its label, and adds its
        // description only when that is present and not empty. With parentPath Root and group name
        // Time, the paths are Root.Name, Root.Time.Unit.Label and Root.Time.Unit.Description.
        if (! (this instanceof GenericUnitGroup)) {
            result.add(new LocalizableItem(this, itemId, parentPath + ".Name", getLocalizableString()));

            ExtIterator it = this.unitIterator();
            it.reset();
                    
            while (it.hasNext()) {
                Unit unit = (Unit)it.next();
                if (unit instanceof DefaultUnit) {
                    result.add(new LocalizableItem(this, itemId, parentPath + "." + this.name.getLocalized() + ".Unit.Label", 
                            ((DefaultUnit)unit).getLocalizedLabel(), false));
                    
                    if (((DefaultUnit)unit).getLocalizedDescription() != null &&
                            !((DefaultUnit)unit).getLocalizedDescription().isEmpty() )                            
                    {
                        result.add(new LocalizableItem(this, itemId, parentPath + "." + this.name.getLocalized() + ".Unit.Description", 
                                ((DefaultUnit)unit).getLocalizedDescription(), false));
                    }
                }
            }
        }
    }
    
    public boolean referencesItem(Object item) {
        return false;
    }    
}
