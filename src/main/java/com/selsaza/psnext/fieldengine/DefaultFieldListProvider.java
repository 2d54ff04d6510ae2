/*
 * Keeps an ordered list of fields for one data provider and answers lookups over it: by id, by
 * label or heading, by lower-cased alias or base name, and through filtering criteria. The id,
 * name and lower-name maps are built from the list on first use. addField, insertField,
 * removeField, replaceField and the validation walks keep the id map in step while it exists.
 * refresh and validate drop the name maps so the next lookup rebuilds them. validate and
 * validateAll walk the list with a list iterator: they swap fields for their resolved versions,
 * remove those that fail (expression fields are flagged instead), and validate adds reference
 * fields for related views not yet referenced. Static tables, filled once, give the fixed kinds'
 * relations and mark the kinds that are keyed or hierarchical.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBSchema;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.framework.FieldConstants;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.setup.FieldDefinitionGrid;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.ArrayList;

/**
 * Base class to implement all of the default behaviors of FieldListProvider.
 */
public abstract class DefaultFieldListProvider implements FieldListProvider, Externalizable
{
    /**
     * The stream layout is governed by the version int that writeExternal writes first; this value
     * only has to match between writer and reader.
     */
    public final static long serialVersionUID = 2487474021566761881L;

    private static Log log = Log.getLoggerFor(DefaultFieldListProvider.class);
    
	/**
	 * Created with Util.nameOrder as its ordering; insertField places by that order and sortFields
	 * re-sorts by it, while addField calls addLast2.
	 */
	private NamedItemList fieldList;	// List of fields
	/**
	 * Starts at 99999999, so the first nextId on a fresh provider returns 100000000;
	 * updateIdSequence only ever raises it.
	 */
	private int idSequence;				// Last (greatest) ID assigned to any field.
	/**
	 * Null until getFieldByName fills it; refresh and validate set it back to null.
	 */
	private HashMap nameMap; // Map indexing fields by name, built on demand from the fieldList.
	// Map indexing fields by lower-case alias or base name, built on demand from the fieldList.
	private Hashtable lowerNameMap = null;
	/**
	 * Null until rebuildIdMap fills it; while non-null, the add, insert, remove, replace and
	 * validation methods update its entries directly.
	 */
	public HashMap idMap; // Map indexing fields by ID, built on demand from the fieldList.
    /**
     * True from the constructor; the version 2 stream stores it, and older streams derive it from
     * their version number.
     */
    public boolean enabled;
    /** See isFormulaCacheEnabled. */
    private transient boolean formulaCacheEnabled = true;

    /**
     * The field a view of this list keeps and sorts by when nothing else is chosen (a list's name
     * field, set by the list when it makes its fields); null when the list names none.
     */
    public Field defaultField;
    /** The list's primary and secondary date fields (a task's estimated start applies to one), set by the list that has them. */
    public Field primaryDateField;
    public Field secondaryDateField;

    /**
     * Relation of the fixed kinds 0 to 34, [provider][kind], as ViewFieldListProvider.getRelation
     * gives it: 1 one-to-one (the kind itself, its parents, the globals), -1 one-to-many (its
     * children), 0 none. Built from FieldListProvider.relations.
     */
    private static final int[][] fixedFieldIdMap = new int[35][35];
    /** The kinds keyed by their own internal id (project, task, resource, organization, job
     * classification, issue, portfolio folder, document), as the view internal id columns own. */
    private static final boolean[] fixedFields = new boolean[35];

    static {
        // Translates the shared relations table: 1 stays 1, 2 becomes -1 and any other value
        // becomes 0; PROVIDER_COUNT must not exceed 35, the size of both arrays, or these writes
        // go out of bounds.
        for (int a = 0; a < FieldListProvider.PROVIDER_COUNT; a++)
            for (int b = 0; b < FieldListProvider.PROVIDER_COUNT; b++) {
                int r = FieldListProvider.relations[a][b];
                // E.g. relations[a][b] == 2 stores -1, and relations[a][b] == 3 stores 0.
                fixedFieldIdMap[a][b] = r == 1 ? 1 : r == 2 ? -1 : 0;
            }
        // Only these eight entries become true; every other entry keeps Java's default false.
        for (int kind : new int[] { 1, 2, 6, 7, 8, 17, 19, 22 })
            fixedFields[kind] = true;
    }

    public DefaultFieldListProvider()
    {
    	fieldList = new NamedItemList(Util.nameOrder);
    	// The first nextId then yields 100000000.
    	idSequence = 99999999;
    	enabled = true;
    }

    /** To be implemented by list providers: return field data provider ID */
    @Override
    abstract public int getFieldDataProviderId();

    /** To be implemented by list providers: initializes the provider */
    abstract public void initialize(Sandbox sb);
    
    /**
     * The default answers false for any id.
     */
    @Override
    public boolean supportsField(int id)
    {
    	return false;
    }

    /* Same as getFieldDataProviderId */
	public int providerId()
	{
		return getFieldDataProviderId();
	}

	/**
     * Returns the field of this provider with the same ID as the given field.
     */
    public Field getFieldOf(Field field)
    {
    	// Goes through the id map, so the result is null when this provider has no field with that
    	// id; field itself must not be null.
    	return getFieldById(field.getFieldId());
    }

    /**
     * Rebuilds the ID map unless it already holds every field.
     */
	public boolean rebuildIdMap()
	{
		// The entry count is the only currency test: a map whose size equals the list's is kept as
		// is. Returns true only when it rebuilt. If two fields share an id, the map has fewer
		// entries than the list, so every call rebuilds it.
		if( idMap != null && idMap.size() == fieldList.size() ) return false;

		idMap = new HashMap();
	
		ExtIterator ei = getFields();
		ei.rewind();

		while( ei.hasNext() ) {
			Field fld = (Field)ei.next();
			// A later field with the same id overwrites an earlier one in the map.
			idMap.put(new Integer(fld.getFieldId()), fld );
		}

		return true;
	}

    /**
     * Returns the field with the specified field ID in this sandbox.
     */
	@Override
	public Field getFieldById(int id)
	{
		// Rebuilds first, so a map dropped by clearIdMap or refresh is restored before the lookup;
		// the result is null when no field has the id.
		rebuildIdMap();
		return (Field)idMap.get(new Integer(id));
	}

    /**
     * Returns 1, -1 or 0. For the fixed kinds 0 to 34 it reads fixedFieldIdMap with this
     * provider's id as the row, e.g. fid 5 gives fixedFieldIdMap[getFieldDataProviderId()][5], so
     * the provider id must lie in 0..34. Any other fid is looked up as a view provider in the
     * sandbox, which reports its own relation to this provider; the result is 0 when the sandbox
     * has no such view.
     */
    public int mapFieldId(Sandbox sb, int fid)
    {
		if( fid >= 0 && fid <= 34 )
		{
			return fixedFieldIdMap[getFieldDataProviderId()][fid];
		}
		else
		{
			ViewFieldListProvider vfmap = sb.findViewProvider(fid);
			return vfmap != null ? vfmap.getRelation(getFieldDataProviderId()) : 0;
		}
	}

	/**
	 * Ids outside 0..34, such as view ids, answer false; inside the range only the eight marked
	 * kinds answer true, e.g. 2 gives true and 3 gives false.
	 */
	public static boolean isFixedField(int fid) 
	{
		if( fid < 0 || fid > 34 ) return false;
		return fixedFields[fid];
	}

	@Override
	public TableDef getTableDef()
	{
		// The table whose code equals the provider id; getTableName and isNameAvailable both allow
		// for a null result.
		return DBSchema.findTableDefByCode(getFieldDataProviderId());
	}

    @Override
    public String getTableName()
    {
    	TableDef td = getTableDef();
    	return ( td != null ) ? td.getTableName() : null;
    }

	/**
     * Clears the ID map
     */
	public void clearIdMap()
	{
		// Only the id map is dropped; the next getFieldById rebuilds it, and the name maps keep
		// their contents.
		idMap = null;
	}

	/** Drops the lookups by id and name; they are rebuilt from the fields on the next lookup. */
	@Override
	public void refresh(Sandbox sb)
	{
		idMap = null;
		nameMap = null;
		lowerNameMap = null;
	}

	/** Whether the formulas of this list keep their computed values (user option, see UserOptionsOverride). */
	public boolean isFormulaCacheEnabled()
	{
		return formulaCacheEnabled;
	}

	/**
	 * The flag is transient and writeExternal does not store it, so a deserialized provider starts
	 * again with the true of its initializer.
	 */
	public void setFormulaCacheEnabled(boolean enabled)
	{
		formulaCacheEnabled = enabled;
	}

	/**
	 * Delegates to initialize(sb) alone.
	 */
	public void initializeWith(Sandbox sb, boolean something) { initialize(sb); }

	/**
	 * Hook called by validateAll after its walk and before updateFilterFields; it does nothing
	 * here.
	 */
	public void afterValidate() {}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	@Override
	public void writeExternal(ObjectOutput oo) throws IOException
	{
		// Version 2 layout: version, idSequence, enabled, then the fields one object at a time
		// ending in a null marker; readExternal reads them back in this same order.
		oo.writeInt(2); // Versioning
		oo.writeInt(idSequence);
		oo.writeBoolean(enabled);
		writeFieldList(oo, fieldList);
	}

	/**
	 * fl must hold only Field objects, or the cast in the loop fails. A DefaultField for which
	 * hasFlags(49) holds is written as its getReference() object in its place.
	 */
	public static void writeFieldList(ObjectOutput oo, List fl) throws IOException
	{
	    // Use field replacements on built-in fields if needed
	    for( Field fld : (List<Field>)fl ) {
	        if( fld instanceof DefaultField && fld.hasFlags(49) )
	            oo.writeObject(((DefaultField)fld).getReference());
	        else oo.writeObject(fld);
	    }
	    // Write the null field that is used as a terminal by readFieldList below
	    oo.writeObject(null);
	}
	
	/**
	 * Reads objects until the null marker and appends them to fl without clearing it, so
	 * readExternal relies on fieldList still being the empty list made by the constructor. A
	 * stream without the marker ends in an IOException from readObject.
	 */
	public static void readFieldList(ObjectInput oi, List fl) throws IOException, ClassNotFoundException
	{
	    Field next = (Field)oi.readObject();
	    while( next != null ) {
	        fl.add(next);
	        next = (Field)oi.readObject();
	    }
	}

	@Override
	public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException
	{
		// Any version below 2 used the older layout: the whole list as one object, then
		// idSequence, with no enabled flag. In that layout version 1 reads as disabled and any
		// other old version as enabled, e.g. version 0 gives true.
		int version = oi.readInt();
		if( version < 2) {
	    	// Replaces the constructor's list wholesale with the stored one.
	    	fieldList = (NamedItemList)oi.readObject();
	    	idSequence = oi.readInt();
	    	enabled = ( version != 1 );
		} else {
			idSequence = oi.readInt();
			enabled = oi.readBoolean();
			readFieldList(oi, fieldList);
		}
	}

	@Override
	public ExtIterator getFields()
	{
	    return fieldList.extendedIterator();
	}

	/** The fields as a new list; with savedOnly, only those saved in a column of this provider's table (their ColDef set). */
	public List getFields(boolean savedOnly)
	{
		// With savedOnly set, an entry that is not a DefaultField is always left out.
		List fields = new ArrayList();
		for (Iterator it = fieldList.iterator(); it.hasNext();)
		{
			Object f = it.next();
			if (!savedOnly || (f instanceof DefaultField && ((DefaultField) f).getColDef() != null))
				fields.add(f);
		}
		return fields;
	}

	@Override
	public ExtIterator getFieldsOfType(int flags)
	{
		return new CriteriaExtIterator( getFields(), new FieldTypeCriteria(flags) );
	}

	@Override
	public ExtIterator getFieldsByTypeAndDistr(int flags, int distr)
	{
	    // A distr of -5 skips the range-kind test and gives the same result as getFieldsOfType.
	    // Otherwise a field must share at least one bit with flags, tested as getFlags() & flags,
	    // and its getRangeKind must equal distr.
	    if( distr == -5 )
	    {
	        return new CriteriaExtIterator( getFields(), new FieldTypeCriteria(flags) );
	    }
	    else
	    {
	        return new CriteriaExtIterator( getFields(), new FieldTypeAndDistrCriteria(flags, distr) );
	    }
	}

	/**
	 * Accepts a field for which hasFlags(type) holds; two instances are equal when their type
	 * values match, and clone builds a new instance with the same value.
	 */
	public static class FieldTypeCriteria implements Criteria
	{
	    private int type;
	    
	    public FieldTypeCriteria(int t) { type = t; }
	    
	    @Override
	    public boolean accepts(Object o) { return ((Field)o).hasFlags(type); }
	    @Override
	    public Object clone() { return new FieldTypeCriteria(type); }
	    @Override
	    public String toString() { return FieldConstants.describeDisplay(type); }
	    @Override
	    public boolean equals(Object o)
	    {
	        return o instanceof FieldTypeCriteria && ((FieldTypeCriteria)o).type == type;
	    }
	}

	public static class FieldTypeAndDistrCriteria implements Criteria
	{
	    private int type;
	    private int distr;
	    
	    public FieldTypeAndDistrCriteria(int t, int d) { type = t; distr = d; }
	    
	    @Override
	    public boolean accepts(Object o) { return (((Field)o).getFlags() & type) != 0 && ((Field)o).getRangeKind() == distr; }
	    @Override
	    public String toString() { return FieldConstants.describeDisplay(type) + "." + Field.kindName(distr); }
		@Override
		public Object clone() { return new FieldTypeAndDistrCriteria(type, distr); }
	}

	/**
	 * Matches on getRangeType, and toString names the kind through Field.kindName.
	 */
	public static class FieldKindCriteria implements Criteria
	{
	    private int kind;
	    
	    public FieldKindCriteria(int k) { kind = k; }
	    
	    @Override
	    public boolean accepts(Object o) { return ((Field)o).getRangeType() == kind; }
	    @Override
	    public Object clone() { return new FieldKindCriteria(kind); }
	    @Override
	    public String toString() { return Field.kindName(kind); }
	    @Override
	    public boolean equals(Object o)
	    {
	        return o instanceof FieldKindCriteria && ((FieldKindCriteria)o).kind == kind;
	    }
	}

	/**
	 * Requires an exact data type code; toString indexes FieldData.types with it, so type must be
	 * a valid index there.
	 */
	public static class FieldDataTypeCriteria implements Criteria
	{
	    private int type;
	    
	    public FieldDataTypeCriteria(int t) { type = t; }
	    
	    @Override
	    public boolean accepts(Object o) { return ((Field)o).getDataType() == type; }
	    @Override
	    public Object clone() { return new FieldDataTypeCriteria(type); }
	    @Override
	    public String toString() { return FieldData.types[type].getText(); }
	    @Override
	    public boolean equals(Object o)
	    {
	        return o instanceof FieldDataTypeCriteria && ((FieldDataTypeCriteria)o).type == type;
	    }
	    public static int getType(FieldDataTypeCriteria c) { return c.type; }
	}

	/**
	 * Accepts only DefaultField objects whose provider id is below -1 or that have a ColDef, and
	 * only when the optional delegate also accepts them.
	 */
	public static class ExposedFieldCriteria implements Criteria
	{
	    public ExposedFieldCriteria() { this(null); }
	    public ExposedFieldCriteria(Criteria del) { delegate = del; }
	    
	    @Override
	    public boolean accepts(Object o)
	    {
	    	if( o instanceof DefaultField )
	    	{
	    		DefaultField dfield = (DefaultField)o;
	    		// E.g. provider id -2 with no ColDef passes this test, while provider id -1 with
	    		// no ColDef is rejected.
	    		return ( dfield.getProviderId() < -1 || dfield.getColDef() != null )
	    			&& ( delegate == null || delegate.accepts(o) ); 
	    	}
	        return false;
	    }
	    @Override
	    public Object clone() { return new ExposedFieldCriteria(delegate); }
	    @Override
	    public String toString()
	    {
	        return FieldListProvider.bundle.getString("ExposedFieldFiltername");
	    }
	    
	    @Override
	    public boolean equals(Object o)
	    {
	        // Two null delegates are equal and two non-null delegates compare with equals; when
	        // only one side has a delegate, the code falls through to false.
	        if( o instanceof ExposedFieldCriteria )
	        {
	        	ExposedFieldCriteria crit = ((ExposedFieldCriteria)o);
	            if( crit.delegate == null )
	                return delegate == null;
	            if ( delegate != null )
	                return delegate.equals(crit.delegate);
	        }
	        return false;
	    }
	    
	    public Criteria delegate;
	}

	/**
	 * Keeps as a mask the bits of 0x98004b00 that type leaves clear, and rejects a field when
	 * hasFlags(mask) holds. E.g. type 0x100 gives mask 0x98004a00.
	 */
	public static class FieldSpecialTypeCriteria implements Criteria
	{
	    private int mask;
	    
	    public FieldSpecialTypeCriteria(int type) { mask = (~type) & 0x98004b00; }
	    
	    @Override
	    public boolean accepts(Object o)
	    {
		Field fld = (Field)o;
		if (fld.hasFlags(mask))
			return false;
	
		return true;
	    }
	    
	    @Override
	    public Object clone() { return new FieldSpecialTypeCriteria(~mask); }
	    
	    @Override
	    public String toString()
	    {
		StringBuffer sb = new StringBuffer();
		// Recovers type & 0x98004b00 and adds a localized name for each of the five bits tested
		// below, separated by FieldListData.separator and a space; the mask bits 0x10000000 and
		// 0x08000000 add no text.
		int flags = (~mask) & 0x98004b00;
		
		if ((flags & 0x80000000) != 0) {
		    sb.append(Field.bundle.getString("RichText"));
		}
	
		if ((flags & 0x100) != 0) {
		    if (sb.length() > 0)
			sb.append(FieldListData.separator + " ");
		    sb.append(Field.bundle.getString("URL"));
		}
	
		if ((flags & 0x200) != 0) {
		    if (sb.length() > 0)
			sb.append(FieldListData.separator + " ");
		    sb.append(Field.bundle.getString("User"));
		}
	
		if ((flags & 0x800) != 0) {
		    if (sb.length() > 0)
			sb.append(FieldListData.separator + " ");
		    sb.append(Field.bundle.getString("Resource"));
		}
	
		if ((flags & 0x4000) != 0) {
		    if (sb.length() > 0)
			sb.append(FieldListData.separator + " ");
		    sb.append(Field.bundle.getString("Organization"));
		}
		return sb.toString();
	    }
	    
	    @Override
	    public boolean equals(Object o)
	    {
	        return o instanceof FieldSpecialTypeCriteria && ((FieldSpecialTypeCriteria)o).mask == mask;
	    }
	}

	/**
	 * mask is a bit set indexed by data type code: bit 1<<t admits type t.
	 */
	public static class FieldDataTypeMaskCriteria implements Criteria
	{
	    private int mask;
	    
	    public FieldDataTypeMaskCriteria(int m) { mask = m; }
	    
	    @Override
	    public boolean accepts(Object o)
	    {
            Field fld = (Field)o;
            int type = fld.getDataType();
            // A list type (12) is judged by the type code of its items.
            if( type == 12 )
            	type = ((FieldListData)fld.getFieldData()).getItemData().getTypeCode();
            // Because && binds tighter than ||, negative codes and codes 11 to 14 fold into 2.
            // E.g. a list whose items have type 13 tests bit 1<<2, and one whose items have type 3
            // tests bit 1<<3.
            if( type < 0 || type >= 11 && type <= 14 )
            	type = 2;
            // A field for which hasFlags(-1744811264) holds is rejected whatever its type.
            return !fld.hasFlags(-1744811264)
        		&& (mask & (1<<type)) != 0;
	    }
	    
	    @Override
	    public Object clone() { return new FieldDataTypeMaskCriteria(mask); }
	    
	    @Override
	    public String toString()
	    {
		StringBuffer sb = new StringBuffer();
		// Stops at 32, the bit width of mask, or at the end of FieldData.types, whichever comes
		// first.
		for( int t = 0; t < FieldData.types.length && t < 32; t++ ) {
		    if( (mask & (1<<t)) == 0 ) continue;
		    if (sb.length() > 0)
			sb.append(FieldListData.separator + " ");
		    sb.append(FieldData.types[t].getText());
		}
		return sb.toString();
	    }
	    
	    @Override
	    public boolean equals(Object o)
	    {
	        return o instanceof FieldDataTypeMaskCriteria && ((FieldDataTypeMaskCriteria)o).mask == mask;
	    }
	}

	/**
	 * Accepts fields whose data type matches data, except the given field itself, which is
	 * compared by identity. equals compares only the data types and ignores field.
	 */
	public static class FieldDataTypeCriteriaSupportLists implements Criteria
	{
		private FieldData data;
		private Field field;
	
		public FieldDataTypeCriteriaSupportLists(Field fld, FieldData dt)
		{
			field = fld;
			data = dt;
		}
	
		@Override
		public boolean accepts(Object o)
		{
		    if( field == o ) return (false);
	
		    Field fld = (Field)o;
		    // When data is a list (12), the candidate must be a list with non-null data whose item
		    // type code matches. E.g. data listing type 3 accepts a list-of-3 field but rejects a
		    // plain type 3 field; the casts require data to be a FieldListData in this case.
		    if (data.getTypeCode() == 12) {
			return fld.getDataType() == 12 &&
	                       fld.getFieldData() != null &&
			       ((FieldListData)data).getItemData().getTypeCode() ==
			      ((FieldListData)fld.getFieldData()).getItemData().getTypeCode();
	           }
		    else {
			return fld.getDataType() == data.getTypeCode();
		    }
		}
		
		@Override
		public Object clone()
		{
			return new FieldDataTypeCriteriaSupportLists(field, data);
		}
		
		@Override
		public String toString() { return data.getText(); }
		
		@Override
		public boolean equals(Object o)
		{
			if( o instanceof FieldDataTypeCriteriaSupportLists )
			{
				FieldDataTypeCriteriaSupportLists ctest = (FieldDataTypeCriteriaSupportLists)o;
		    if (data.getTypeCode() == 12) {
					return ctest.data.getTypeCode() == data.getTypeCode() &&
				    	   (((FieldListData)data).getItemData().getTypeCode() ==
				    	  ((FieldListData)ctest.data).getItemData().getTypeCode());
		    }
				else {
					return data.getTypeCode() == ctest.data.getTypeCode();
				}
			}
			return false;
		}
	}

	/**
	 * Increments before returning, so consecutive calls on a fresh provider give 100000000, then
	 * 100000001.
	 */
	public int nextId()
	{
		idSequence++;
		return idSequence;
	}

	/**
	 * Verify rejects a field with id -1. Only the id map is updated; the name and lower-name maps
	 * keep their contents until refresh or validate drops them.
	 */
	public void addField(Field fld)
	{
		Verify.isTrue(fld.getFieldId() != -1);
		fieldList.addLast2(fld);
		if( idMap != null )
			idMap.put(new Integer(fld.getFieldId()), fld);
	}

	/**
	 * Same rules as addField, but the field is placed by the list's ordering.
	 */
	public void insertField(Field fld)
	{
		Verify.isTrue(fld.getFieldId() != -1);
		fieldList.insertSorted(fld);
		if( idMap != null )
			idMap.put(new Integer(fld.getFieldId()), fld);
	}

	/**
	 * Removes the field's id entry from the id map when that map exists.
	 */
	public void removeField(Field fld)
	{
		fieldList.remove(fld);
		if( idMap != null )
			idMap.remove(new Integer(fld.getFieldId()));
	}

	/**
	 * When the iterator at oldField has an element, that element is removed and newField added in
	 * its place. The id map swaps their entries, and a DefaultField oldField records newField
	 * through setReplacement. Returns false and changes nothing when the iterator is empty.
	 */
	public boolean replaceField(Field oldField, Field newField)
	{
		ExtListIterator it = fieldList.iteratorAt(oldField);
		if( it.hasNext() )
		{
			it.remove();
			it.add(newField);
			if( idMap != null )
			{
				idMap.remove(new Integer(oldField.getFieldId()));
				idMap.put(new Integer(newField.getFieldId()), newField);
			}
			if( oldField instanceof DefaultField )
				((DefaultField) oldField).setReplacement(newField);
			return true;
		}
		return false;
	}

	/** The fields of the list (as getFields). */
	public ExtIterator elements() { return getFields(); }

	/** The table the list's user fields are stored in. */
	public TableDef getTable() { return getTableDef(); }

	/** Whether another field than except already goes by the alias. */
	public boolean isAliasUsed(String alias, Field except) { return containsFieldNamed(alias, except); }

	/**
	 * Same check as isNameTaken.
	 */
	public boolean nameExists(FieldSandbox fsb, String name, Field except) { return isNameTaken(fsb, name, except); }

	/** Keeps the id from being handed out to a new field. */
	public void reserveFieldId(int fid) { updateIdSequence(fid); }

	/**
	 * Returns the number of fields.
	 */
	@Override
	public int getFieldCount() { return fieldList.size(); }
	
	/**
	 * row is a position in the list's current order and must lie in 0..getFieldCount()-1.
	 */
	@Override
	public Field getField(int row) { return (Field)fieldList.get(row); }
	
	@Override
	public boolean isNameAvailable(String nname) 
	{
		// Check if a column with this name exists in the database, or
		// if a field already exists with this name.
		
		TableDef td = getTableDef();
		
		// A name is refused when the table already has a column by that name or a mappable field's
		// column has it, e.g. an existing mappable field whose unquoted column name matches.
		if (td != null &&
		    !td.isColumnNameUnused(nname))
		    return false;
		
		if (hasFieldNamed(nname))
		    return false;
		
		return true;
	}
		
	/**
	 * Compares against the unquoted column names of the mappable fields using Util.namesEqual, not
	 * against field names; a null mappable list means there is no match.
	 */
	public boolean hasFieldNamed(String name)
	{
		if( getMappableFields() != null )
		{
			for( DefaultField fld : (List<DefaultField>)getMappableFields() )
				if( Util.namesEqual(fld.getColDef().getUnquotedName(), name) )
					return true;
		}
		return false;
	}

	/**
	 * Same column-name match as hasFieldNamed, but returns the first matching field in list order,
	 * or null.
	 */
	public DefaultField findFieldByName(String name)
	{
		if( getMappableFields() != null )
		{
			for( DefaultField fld : (List<DefaultField>)getMappableFields() )
				if( Util.namesEqual(fld.getColDef().getUnquotedName(), name) )
					return fld;
		}
		return null;
	}

	public List getMappableFields() { return collectMappableFields(false); }
	/**
	 * Collects DefaultFields that have a ColDef, and with all set includes those whose ColDef is
	 * not mappable. Returns null instead of an empty list, so callers must check for null.
	 */
	public List collectMappableFields(boolean all)
	{
		List list = new LinkedNodeList();
		
		ExtIterator it = getFields();
		it.rewind();
		while (it.hasNext()) {
		    Object o = it.next();
		    
		    if (o instanceof DefaultField) {
			ColDef cd = ((DefaultField)o).getColDef();
			if (cd != null && (all || cd.isMappable()))
			    list.add(o);
		    }
		}
		if (list.isEmpty()) list = null;
		return list;
	}

	public String getDescription()
	{
		return null;
	}

	public String getMetaDescription(DBMetaData meta)
	{
		return null;
	}	

	/**
	 * Mappable column fields for which dependsOn(ref) holds, in list order; null when there are
	 * none.
	 */
	public List getFieldsReferencing(Field ref)
	{
		List list = new LinkedNodeList();

		ExtIterator it = getFields();
		it.rewind();
		while (it.hasNext()) {
		    Object o = it.next();

		    if (o instanceof DefaultField) {
			ColDef cd = ((DefaultField)o).getColDef();
			if (cd != null && cd.isMappable() && ((DefaultField)o).dependsOn(ref))
			    list.add(o);
		    }
		}
		if ( list.isEmpty() ) list = null;

		return list;
	}

	/**
	 * DefaultFields whose ColDef reports isIndexed, in list order; null when there are none.
	 */
	public List getIndexedFields()
	{
		List list = new LinkedNodeList();

		ExtIterator it = getFields();
		it.rewind();
		while (it.hasNext()) {
		    Object o = it.next();

		    if (o instanceof DefaultField) {
			ColDef cd = ((DefaultField)o).getColDef();
			if (cd != null && cd.isIndexed())
			    list.add(o);
		    }
		}
		if ( list.isEmpty() ) list = null;

		return list;
	}

	/**
	 * Does nothing when there is no table. Otherwise every FilterField carrying flag 262144 whose
	 * validateFields fails loses that flag. validateAll calls this with clear set to true.
	 */
	public void updateFilterFields(boolean clear)
	{
	    TableDef ntd = getTableDef();
	    if( ntd != null )
	    {
	        ExtIterator it = getFieldsOfType(262144);
	        it.rewind();
	        while( it.hasNext() )
	        {
	            Object f = it.next();
	            if( !(f instanceof FilterField) ) continue;
	            FilterField ff = (FilterField)f;
	            if( !ff.validateFields(ff.getProviderId(), clear) )
	                ff.clearFlags(262144);
	        }
	    }
	}

	/**
     * Returns the field with the specified label name or heading in this sandbox.
     */
	public Field getFieldByName(String name)
	{
		// The map is keyed by both getLabelName(false) and getHeading, matched case-sensitively.
		// Later puts win, so if field A's label is "Cost" and a later field B's heading is "Cost",
		// "Cost" returns B.
		if( nameMap == null )
		{
			nameMap = new HashMap();
			ExtIterator it = getFields();
			it.rewind();
			while( it.hasNext() )
			{
				Field fld = (Field)it.next();
				if( fld.getLabelName(false) != null )
					nameMap.put( fld.getLabelName(false), fld );
				if( fld.getHeading() != null )
					nameMap.put( fld.getHeading(), fld );
			}
		}
		return (Field)nameMap.get(name);
	}

	/**
     * Return the field with the specified alias or base name, ignoring case.
     */
	@Override
	public Field getFieldByLowerName(String name)
	{
		// name must not be null. Only DefaultFields are indexed: a non-empty alias is used as the
		// key, otherwise a non-empty base name, both lower-cased. E.g. alias "Owner" is found by
		// "OWNER" or "owner", and that field's base name is not indexed.
		String searchName = name.toLowerCase();
		if( lowerNameMap == null )
		{
			// Prepare a hash
			lowerNameMap = new Hashtable();
			ExtIterator it = getFields();
			it.rewind();
			while( it.hasNext() )
			{
				Field fi = (Field)it.next();
				if( fi instanceof DefaultField ) {
					DefaultField dfi = (DefaultField)fi;
					if (dfi.getAlias() != null && dfi.getAlias().length()>0) {
						String fname = dfi.getAlias().toLowerCase();
						lowerNameMap.put(fname, fi);
					} else {
						// use the base name
						String fname = dfi.getBaseName();
						if( fname != null && fname.length() > 0) {
							fname = fname.toLowerCase();
							lowerNameMap.put(fname, fi);
						}
					}
				}
			}
		}
		return (Field)lowerNameMap.get(searchName);
	}

	/**
	 * A linear scan returning the first match in list order; it neither uses nor builds the id
	 * map.
	 */
	public Field findFieldById(int fid) 
	{
		ExtIterator it = getFields();
		it.rewind();
		while( it.hasNext() )
		{
			Field fld = (Field)it.next();
			if( fld.getFieldId() == fid ) return fld;
		}
		return null;
	}

	/**
	 * Skips the field equal to except by equals, so a null except skips nothing, and matches on
	 * base name.
	 */
	@Override
	public Field findOtherFieldByName(String name, Field except)
	{
		if( name == null ) return null;
		ExtIterator it = getFields();
		it.rewind();
		while (it.hasNext())
		{
			Field f = (Field)it.next();
			if( f.equals(except) ) continue;

			if( Util.namesEqual(name, f.getBaseName()) )
				return f;
		}
		return null;
	}

	@Override
	public Field getFieldByNameExcluding(String name, Field except)
	{
		if( name == null ) return null;
		// Delegates to the list's own findByName, which decides what "name" means and how except
		// is excluded.
		return (Field)fieldList.findByName(name, except);
	}

	public boolean containsFieldNamed(String name, Field except)
	{
		return fieldList.findByName(name, except) != null;
	}

	/**
     * Returns the field with the specified base name in this sandbox.
     */
	public Field findFieldByLabel(String name)
	{
        // Matches on getBaseName and returns the first match in list order. It peeks before
        // advancing, so the returned field is the one just examined.
        ExtIterator lit = fieldList.extListIterator();
        lit.rewind();
        while( lit.hasNext() ) {
            Field fld = (Field)lit.peekNext();
            if( Util.namesEqual(name, fld.getBaseName()) ) {
                return fld;
            }
            lit.next();
        }
        return null;
	}

	/**
	 * Checks local base names first, skipping except by identity. It then checks the sandbox's
	 * alias maps when fsb is a Sandbox.
	 */
	@Override
	public boolean isNameTaken(FieldSandbox fsb, String name, Field except)
	{
        ExtIterator lit = fieldList.extListIterator();
        lit.rewind();
        while( lit.hasNext() ) {
            Field fld = (Field)lit.peekNext();
            if( fld != except && Util.namesEqual(name, fld.getBaseName()) ) {
                return true;
            }
            lit.next();
        }
        if( fsb instanceof Sandbox )
        {
            Iterator it = ((Sandbox)fsb).getAliasMaps().iterator();
            while( it.hasNext() )
            {
                AliasMapList.AliasMap amap = (AliasMapList.AliasMap)it.next();
                // A map is consulted only when except is null or the map has no text for except. A
                // match for this provider's id within the map then counts as taken.
                if( except == null || amap.getText(except) == null )
                    if( amap.findMatchingFieldId(name, getFieldDataProviderId(), Integer.MAX_VALUE) != -1 )
                        return true;
            }
        }
        return false;
	}

    /**
     * Appends 1, 2, ... until a name is free, e.g. "Field" gives "Field1", or "Field2" when
     * "Field1" is taken. The base itself is never returned unnumbered.
     */
    @Override
    public String makeUniqueName(FieldSandbox fsb, String basicName)
    {
        int sequenceNo = 1;
        while( true )
        {
            String nn = basicName + sequenceNo++;
            if( !isNameTaken(fsb, nn, null) ) return nn;
        }
    }

    /**
     * For each field here, copies options from prov's field with the same id, passing whatever
     * prov.getFieldById returns, which is null when prov has no such id.
     */
    public void copyValuesFrom(DefaultFieldListProvider prov)
	{
		ExtIterator it = getFields();
		it.rewind();
		while( it.hasNext() ) {
			Field fld = (Field)it.next();
			// update the field itself
			fld.copyOptions(prov.getFieldById(fld.getFieldId()));
		}
	}

	/**
	 * Called by validateAll once for each field that stays in the list, after applyAccessOptions.
	 */
	public void onFieldValidated(Field fld) 
	{
		// overriden by objects who need to perform some special action on field validation...
	}

	/**
     * Validates the fields against the given sandbox, replacing them with
     * their resolved versions and removing those that cannot be validated.
     * Built-in to view reference fields are added for related views that
     * are not referenced yet.
     */
	@Override
	public boolean validate(FieldSandbox fsb, HashSet modifiedByValidate)
	{
		// Collects the view ids that already have a valid reference field, so the second pass adds
		// only the missing ones.
		Set validRelatedViews = new HashSet();
		ExtListIterator it = fieldList.extListIterator();
		it.rewind();
	        while( it.hasNext() )
	        {
	            Field fld = (Field)it.next();

	            // Fields for which hasFlags(14) holds are left untouched by this pass.
	            if( fld.hasFlags(14) )
	             continue;

	            if( fld.validateWith(fsb, modifiedByValidate) )
	            {
	            	// A null result from resolveIn keeps the original field in the list.
	            	Field valid_fld = fld.resolveIn(fsb);
	            	if( valid_fld != null )
	            	{
	            		it.set(valid_fld);
	            		if( idMap != null )
	            		{
	            			idMap.remove(new Integer(fld.getFieldId()));
	            			idMap.put(new Integer(valid_fld.getFieldId()), valid_fld);
	            		}
	            	}
	
	                // Tests the original field object even after it.set swapped in valid_fld. fsb
	                // must be a Sandbox here, or the cast fails.
	                if( fld instanceof ViewFieldListProvider.BuiltInToViewReferenceToField )
	                {
	                    int vid = ((ViewFieldListProvider.BuiltInToViewReferenceToField)fld).viewId;
	                    ViewFieldListProvider vfmap = ((Sandbox)fsb).findViewProvider(vid);
	                    if( vfmap == null || !vfmap.isFieldAvailable(getFieldDataProviderId()) )
	                    {
	                        // remove from list
	                        log.warn("View no longer exists or is not related... removing reference field " + fld.getName());
	                        it.remove();
	                    }
	                    else
	                    	validRelatedViews.add(new Integer(vid));
	
	                }
	                // Clears flag 131072 from a field that passed validation; failing expression
	                // fields get 131072 through addParseFlags below.
	                if (fld.hasFlags(131072)) {
		            	fld.clearFlags(131072);
		            }
	            }
	            else
	            {
	                log.warn("cannot validate... removing field " + fld.getName());
	                // A failing expression field stays in the list but is marked; any other
	                // failing field is removed.
	                if( fld instanceof ExpressionField )
	                {
	                    fld.addParseFlags(131072);
	                }
	                else
	                {
		                it.remove();
	                }
	            }
	
	        }

        // A provider with id 0 gets no reference fields. For the others, fsb must be a Sandbox.
        if( getFieldDataProviderId() != 0 )
		{
			// add built-in to view reference fields for related views not yet referenced
			Iterator it2 = ((Sandbox)fsb).getViewProviders();
			while( it2.hasNext() )
			{
				ViewFieldListProvider vfmap = (ViewFieldListProvider)it2.next();
				// E.g. a view with id 50 that is available to this provider and has no reference
				// field yet gets one through createReferenceField and addField.
				if( !validRelatedViews.contains(new Integer(vfmap.getFieldDataProviderId())) 
				    && vfmap.isFieldAvailable(getFieldDataProviderId()) )
					addField(vfmap.createReferenceField(this));
			}
		}
		// Fields may have been swapped, removed or added, so both name maps are dropped; the id
		// map was kept in step along the way.
		nameMap = null;
		lowerNameMap = null;
		return true;
	}

	/**
     * Re-validates the fields flagged as invalid and prepares all fields for validation.
     */
	public boolean validateAll(FieldSandbox fsb, HashSet modifiedByValidate)
	{
		ExtListIterator it = fieldList.extListIterator();
		it.rewind();
		while( it.hasNext() )
		{
			Field fld = (Field)it.next();
			// Only fields with any of the bits 0xe are re-validated; all others go straight to the
			// steps below.
			if( (fld.getFlags() & 0xe) != 0 )
			{
                if( fld.validateWith(fsb, modifiedByValidate) )
                {
                	Field valid_fld = fld.resolveIn(fsb);
                	if( valid_fld != null )
                	{
                		it.set(valid_fld);
                		if( idMap != null )
                		{
                			idMap.remove(new Integer(fld.getFieldId()));
                			idMap.put(new Integer(valid_fld.getFieldId()), valid_fld);
                		}
                		// From here on, fld is the field now in the list, so the later steps act
                		// on it.
                		fld = valid_fld;
                	}
                }
                else
                {
                    log.warn("cannot validate... removing field " + toString() + "." + fld.getName() );
                    if( fld instanceof ExpressionField )
                    	fld.addParseFlags(131072);
                    else
                    {
                    	it.remove();
                    	// A removed field gets neither applyAccessOptions nor the onFieldValidated
                    	// hook.
                    	continue;
                    }
                }
			}
						
		    // Some fields need a bit more attention
		    if( fld instanceof DefaultField )
		    {
			DefaultField dfld = (DefaultField)fld;
			// Runs on the field now in the list, after a possible replacement.
			dfld.applyAccessOptions();
		    }
		    
		    onFieldValidated(fld);
		}
		// Order matters: the subclass hook runs before filter fields are checked with clear set to
		// true.
		afterValidate();
		updateFilterFields(true);
		return true;
	}

	/**
     * Update the next available ID value if the given ID is progressing further.
     */
	public void updateIdSequence(int nid)
	{
		// Only raises the sequence. E.g. with idSequence at 100000005, nid 100000003 changes
		// nothing, while nid 100000010 makes the next nextId return 100000011.
		if( nid > idSequence ) idSequence = nid;
	}

	/**
     * Re-sorts the field list.
     */
	public void sortFields()
	{
		fieldList.sortItems();
	}

	public Field createUserField(FieldSandbox fsb, String name)
	{
		// Takes a fresh id from nextId and string data; an empty or null name becomes a unique
		// name built from the localized base, e.g. that base followed by "1".
		Field newField = UserField.create(getFieldDataProviderId(), nextId(), 8, new FieldStringData(fsb), 0, FieldDataOperator.getParentOperator());
		if( name == null || name.length() == 0 )
			name = makeUniqueName(fsb, FieldDefinitionGrid.bundle.getString("NewUserFieldName"));
		newField.setDefaultText(name);
		return (newField);
	}

	public Field copyUserField(FieldSandbox fsb, Field source)
	{
		// Keeps the source's provider id and field id rather than taking a new one. An
		// ExpressionField source also has its clone set as the formula; if cloning or setting
		// throws, the copy simply has no formula.
		UserField ufield = UserField.create(source.getProviderId(), source.getFieldId(), 8, 
								source.getDataCopy(), 0, source.getDefaultOperator());
		if( source instanceof ExpressionField )
		{
			try { ufield.setFormula((ExpressionField)source.clone()); }
			catch( Exception ignore ) {}
		}
		return (ufield);
	}

    /** The keys of the kinds' localized names, and those names (FieldListProvider.providerNames). */
    private static final String[] fieldStringKeys = FieldListProvider.XML_TYPE;
    /**
     * Array assignment shares the reference, so fieldStrings is the same array object as
     * FieldListProvider.providerNames.
     */
    private static final String[] fieldStrings = FieldListProvider.providerNames;

    /**
     * Writes each localized name into the shared providerNames array through fieldStrings; that
     * array must be at least as long as the key array.
     */
    public static void loadFieldStrings()
    {
    	for( int idx = 0; idx < fieldStringKeys.length; idx++ )
    	{
    		fieldStrings[idx] = bundle.getString(fieldStringKeys[idx]);
    	}
    }

    /**
     * Kinds whose objects form a hierarchy (tasks in their outline, organizations, job
     * classifications, skills, reorganizations, cost categories, portfolio folders).
     */
    private static final boolean[] flaggedStates =
        FieldListProvider.Tables.flags(new int[] { 2, 7, 8, 9, 13, 15, 19 });

    /**
     * Same answer as isFlagged: for example, 2 is among the listed kinds, and -1 always answers
     * false.
     */
    public static boolean isHierarchical(int providerId)
    {
        return isFlagged(providerId);
    }

    public static boolean supportsHierarchy(int providerId)
    {
        return isFlagged(providerId);
    }

    /**
     * Reads flaggedStates for ids within its bounds; any id outside them answers false.
     */
    public static boolean isFlagged(int flag)
    {
        if( flag >= 0 && flag < flaggedStates.length )
        	return flaggedStates[flag];
        else
        	return false;
    }
}
