/*
 * Exposes one view definition to the field engine as a provider of fields and records. initFrom,
 * which the constructor calls, builds a name-sorted field list from the definition's visible view
 * fields, its other fields and built-in reference fields. For derived views it also maps fixed
 * column slots to id, version, owner, link and data columns, and hasRelationTo, isFieldAvailable,
 * needsKeyJoin and the relation resolvers read those columns. applyAccessControl sets the read
 * flags that iterateRecords and iterateRecordsFor check, and registers view-to-view references on
 * their target providers. The nested reference fields and criteria link this view to built-in
 * providers or other views and filter records against a parent record.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBError;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.dbinterface.ViewTableDef;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.DataHolder;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ViewHash;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.projectplanner.BasicProjectInfoProvider;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectIDProvider;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskIDProvider;
import com.selsaza.psnext.projectplanner.TaskProvider;
import com.selsaza.psnext.util.CompoundCriteria;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MutableNamedItem;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.ServletException;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

public class ViewFieldListProvider extends FieldListProvider.LoopOnNobundle
    implements FieldListProvider, Comparable, DataHolder.DataReader
{
    /**
     * Supplies the database error text shown by read and the base name that newField gives to
     * unnamed fields.
     */
    static public ResourceBundle messages = ExtResourceBundle.forBaseName( "fieldengine.ViewFieldListProvider" );

    /**
     * For derived views this is the definition's type; otherwise it is 0 when the definition's
     * type is 0 and -1 for any other type. read stores it as each record's context id, and
     * resolveCurrent uses it to look up the parent record.
     */
    private int viewType;

    /**
     * Sorted with Util.nameComparator at the end of initFrom. It holds the non-hidden view fields,
     * the definition's other fields and one built-in reference field for each available provider
     * type.
     */
    private NamedItemList fieldList;
    private String viewName;
    /**
     * Copy of the definition's view fields, minus entries whose ColDef is null. read passes it as
     * the column list, and needsTable checks that it is not empty.
     */
    private List viewFields;
    /**
     * Set by applyAccessControl when the user lacks the read privilege. While it is true, both
     * record iterators return an empty iterator before touching the view hash.
     */
    public boolean readDenied;
    /**
     * Starts true in initFrom. applyAccessControl clears it when the user may not read all
     * records, and iterateRecords falls back to it when the view has neither a key relation nor a
     * link column.
     */
    public boolean allRecords;
    /**
     * True only for a derived view whose slot-0 id column exists and whose type
     * DefaultFieldListProvider.isFixedField accepts. It selects the project-binding path in both
     * record iterators and gates saveProjectRef.
     */
    public boolean keyRelated;

    /**
     * hasPrimaryKey is set when any kept view field has a primary key column. hasNonIdKey
     * additionally needs that column to be neither internal nor external id; it is passed to
     * getCreationState, and needsKeyJoin returns true at once when it is set.
     */
    public boolean hasPrimaryKey;
    public boolean hasNonIdKey;

    /**
     * For derived views initFrom fills these from the definition's fixed column slots: 0 id, 1
     * version key (pkColDef), 2 owner and 6 data. Slot 3 becomes ownerAltColDef for types 11 and
     * 12 and linkColDef otherwise. For non-derived views all of them except dataColDef are reset
     * to null.
     */
    public ColDef idColDef;
    public ColDef linkColDef;
    public ColDef ownerColDef;
    public ColDef ownerAltColDef;
    public ColDef pkColDef;
    public ColDef dataColDef;

    /**
     * Three-state cache for hasFlaggedField: -1 not yet computed, 0 no flagged field, 1 at least
     * one. initFrom resets it to -1.
     */
    public int flagState = -1;

    public ViewDefinition viewDefinition;
    public boolean derived;

    /**
     * The primary-key view fields, in the definition's order, or null when there are none. read
     * hands this same array to every record it loads.
     */
    public Field[] pkFields;

    /** The view's project internal id and version fields (derived views; null when absent). */
    public Field idField;
    /**
     * Left null for view type 14, because that type gets no slot-1 column.
     */
    public Field versionField;

    /**
     * Created on the first putRefField call and keyed by the provider id of each reference that
     * points at this view, so a later reference from the same provider replaces an earlier one.
     * addViewCriteria reads it.
     */
    public Map refsByField;

    /**
     * The definition's internal id is cast to int and becomes the provider id, and it is also the
     * id that the built-in reference fields created in initFrom carry.
     */
    public ViewFieldListProvider( ViewDefinition definition )
    {
        super( definition.getTableName(), (int)definition.getInternalId(), -1 );
        initFrom( definition );
    }

    @Override
    public boolean fitsMask( int flag )
    {
        // Accepts a flag only when it has no bits outside 0x1e. For example, 6 & 0x1e is 6, so 6
        // fits; 1 & 0x1e is 0, which differs from 1, so 1 does not fit; 0 fits trivially.
        return (flag & 0x1e) == flag;
    }

    //  return true iff the View contains at least one field carrying flag 0x8000000 (result is cached)
    public boolean hasFlaggedField( )
    {
        // The scan runs only on the first call after initFrom. flagState is set to 0 before the
        // loop so that an empty field list caches false; it is changed to 1 at the first field
        // with the flag.
        if (flagState == -1) {
            flagState = 0; //false

            Iterator iter = viewDefinition.getViewFields().iterator();

            while (iter.hasNext()) {
                com.selsaza.psnext.fieldengine.ViewField f = (com.selsaza.psnext.fieldengine.ViewField)iter.next();

                if (f.hasFlags( 134217728 )) {
                    flagState = 1; //true
                    break;
                }
            }
        }

        return flagState == 1;
    }

    /**
     * Rebuilds all derived state from the definition, so calling it again replaces the field list,
     * key flags and column roles. Steps are ordered: key flags are known before the column slots
     * are read, built-in reference fields are added before the sort, and the sort runs last so
     * that getField indexes follow name order.
     */
    public void initFrom( ViewDefinition definition )
    {
        viewDefinition = definition;

        tableName = definition.getTableName();
        fieldList = new NamedItemList( Util.nameComparator );
        viewName = definition.getName();

        flagState = -1; //unknown
        // Only derived views read the fixed column slots. All others have no relation columns and
        // are never key-related.
        derived = definition.hasExternalOrInternalId( );
        readDenied = false;
        allRecords = true;

        // viewFields is a separate list from the definition's own list. scan1.remove below drops
        // broken entries from this list only, and the definition is reread for the option-clearing
        // loop at the end.
        viewFields = new LinkedNodeList( definition.getViewFields() );

        hasPrimaryKey = false;
        hasNonIdKey = false;

        LinkedNodeList pkViewFields = new LinkedNodeList( );
        
        Iterator scan1 = viewFields.iterator( );
        
        while (scan1.hasNext( ))
        {
            Object field = scan1.next( );
            
            if (field instanceof com.selsaza.psnext.fieldengine.ViewField)
            {
                com.selsaza.psnext.fieldengine.ViewField vf = (com.selsaza.psnext.fieldengine.ViewField)field;
                ColDef col = vf.getColDef();

                // A view field with no ColDef is reported through Verify and left out of
                // viewFields. The hidden check below sits outside this else, so such a field can
                // still enter fieldList when it is not hidden.
                if (col == null) {
                    Verify.check( false, "Null ColDef in column list" );
                    
                    scan1.remove( );
                }
                else 
                {
                    if (col.isPrimaryKey( ))
                    {
                        hasPrimaryKey = true;

                        pkViewFields.add( vf );

                        // A primary key made only of internal or external id columns leaves
                        // hasNonIdKey false. One key column of any other kind sets it, which makes
                        // needsKeyJoin return true for every target.
                        if (!col.isInternalID( ) && !col.isExternalID( ))
                        {
                            hasNonIdKey = true;
                        }
                    }
                }

                // Hidden fields are still read as columns through viewFields, but they cannot be
                // found by name or index through fieldList.
                if (!vf.isHidden( )) {
                    fieldList.add( vf );
                }
            }
        }

        // Other fields from the definition are listed without a hidden check or ColDef check.
        for (Iterator scan = definition.iterateOtherFields(); scan.hasNext();) {
            Field field = (Field) (scan.next( ));

            fieldList.add( field );
        }

        if (derived) {
            viewType = definition.getType();

            idColDef = definition.getColDefAt(0);
            idField = definition.getInternalIdField(0);
            versionField = null;
            // Type 14 has no version key, so pkColDef and versionField are not assigned from slot
            // 1 here. hasPkCol then depends on the value pkColDef already held.
            if (viewType != 14) {
                pkColDef = definition.getColDefAt(1);
                versionField = definition.getInternalIdField(1);
            }

            ownerColDef = definition.getColDefAt(2);
            dataColDef = definition.getColDefAt(6);

            ColDef linkCol = definition.getColDefAt(3);
            // Slot 3 has one column but two roles. For types 11 and 12 it is the alternate owner,
            // which later selects the cost-iterator path; for any other type it is the link
            // column, which selects the resource path.
            if ((viewType == 11) ||
                (viewType == 12)) {
                ownerAltColDef = linkCol;
            }
            else {
                linkColDef = linkCol;
            }

            keyRelated = (idColDef != null) && DefaultFieldListProvider.isFixedField( viewType );

        }
        else {
            // A non-derived view of definition type 0 keeps type 0. Every other non-derived type
            // becomes -1, which resolveJoin treats as outside the built-in range of 0 to 34.
            if (definition.getType()==0) viewType = 0;
            else viewType = -1;

            idColDef = null;
            idField = null;
            versionField = null;
            linkColDef = null;
            ownerColDef = null;
            ownerAltColDef = null;
            pkColDef = null;

            keyRelated = false;
        }

        // Adds a built-in reference field for each provider type from 0 to 33 that
        // isFieldAvailable accepts, using the type as both field id and index. Type 0 is accepted
        // in every case, and create turns it into a GlobalReferenceField.
        for (int i = 0; i < 34; i++) {
            if (isFieldAvailable( i )) {
                fieldList.add( InternalIDBasedRefField.create( providerId, i, i ) );
            }
        }

        // Sorting happens once, after every field has been added.
        fieldList.sortItems( );

        if (!pkViewFields.isEmpty( )) {
            pkFields = new Field[ pkViewFields.size( ) ];
            // The first array only fixes the element type and size; toArray fills it and the
            // result is stored again.
            pkFields = (Field[]) pkViewFields.toArray( pkFields );
        }
        else {
            pkFields = null;
        }

        // This loop iterates the definition's own list, so it also reaches hidden fields and
        // fields that were dropped from viewFields.
        if (!hasPrimaryKey) for (Iterator i = definition.getViewFields().iterator(); i.hasNext();)
        {
            // Without a primary key the flag is cleared on every view field.
            com.selsaza.psnext.fieldengine.ViewField field = (com.selsaza.psnext.fieldengine.ViewField) (i.next());

            field.setOptionEight( false );
        }
    }

    /** Whether the view is in use for this user: access control lets the user read it. */
    public boolean isEnabled( ) {
        return !readDenied;
    }

    /** Whether the view keeps its records in a table of its own: it names a table and has columns. */
    public boolean needsTable( ) {
        return tableName != null && tableName.length() > 0 && viewFields != null && !viewFields.isEmpty();
    }

    public boolean hasKeyRelation( ) {
        return keyRelated;
    }

    public boolean hasIdCol( ) {
        return idColDef != null;
    }

    public boolean hasPkCol( ) {
        return pkColDef != null;
    }

    /**
     * Returns pkColDef only when that column is itself flagged as primary key; a slot-1 column
     * without the flag yields null.
     */
    public ColDef getPrimaryKeyCol()
    {
        if (hasPrimaryKeyCol( )) {
            return (pkColDef);
        }

        return null;
    }

    public boolean hasPrimaryKeyCol( ) {
        return (pkColDef != null)  && pkColDef.isPrimaryKey( );
    }

    public boolean hasOwnerCol( ) {
        return ownerColDef != null;
    }

    public boolean hasOwnerAltCol() {
        return ownerAltColDef != null;
    }

    public boolean hasLinkCol( ) {
        return linkColDef != null;
    }

    public boolean hasDataCol( ) {
        return dataColDef != null;
    }

    /**
     * Maps the view definition's creation state for the given provider type
     * to -1, 1 or 0.
     */
    public int getRelation( int field )
    {
        // Collapses the creation state into a relation code. For example, state -2 or -1 maps to
        // -1, state 1 or 2 maps to 1, and 0 or any other state maps to 0.
        switch (viewDefinition.getCreationState( field, hasNonIdKey ))
        {
        case -2 :
        case -1 :
            return -1;

        case 1 :
        case 2 :
            return 1;

        default :
            return 0;
        }
    }

    // Like getRelation, but cross-checks the result against hasRelationTo and logs disagreements.
    public int resolveRelation( int field )
    {
        // The same creation state is read as in getRelation, but hasRelationTo decides where the
        // two disagree. For -2, the result is 1 when hasRelationTo holds; otherwise the
        // disagreement is logged, both checks are run again with their results discarded, and -1
        // is returned.
        switch (viewDefinition.getCreationState( field, hasNonIdKey ))
        {
        case -2 :
            if (!hasRelationTo( field ))
            {
                Field.log.debug( "OOPS -- disagreement between relationship methods!/from=" + this + "(" + getFieldDataProviderId( ) + ")/to=" + field );

                viewDefinition.getCreationState( field, hasNonIdKey );
                hasRelationTo( field );
                return -1;
            }
            return 1;

        // For states -1 and 2, a true hasRelationTo is logged and yields 1; otherwise the result
        // is -1. State 2 can therefore give 1 from getRelation but -1 here.
        case -1 :
        case 2 :
            if (hasRelationTo( field )) {
                Field.log.debug( "OOPS -- disagreement between relationship methods!" );

                return 1;
            }

            return -1;

        // State 1 keeps 1 only when hasRelationTo agrees; otherwise the disagreement is logged and
        // -1 is returned.
        case 1 :
            if (!hasRelationTo( field )) {
                Field.log.debug( "OOPS -- disagreement between relationship methods!/from=" + this + "(" + getFieldDataProviderId( ) + ")/to=" + field );

                return -1;
            }

            return 1;

        default :
            return 0;
        }
    }

    /**
     * Lists the columns each provider type needs for a relation. For example, type 5 needs owner,
     * link and version-key columns, type 6 needs only a link column, and types 7, 8, 17 and 22
     * need definition slots 4, 5, 7 and 8. Types not listed get false.
     */
    public boolean hasRelationTo( int field )
    {
        switch (field) {
        case 0 :
            return true;

        case 1 :
            return hasIdCol( ) && hasPkCol( );

        case 2 :
            return hasOwnerCol( ) && hasPkCol( );

        case 5 :
            return hasOwnerCol( ) && hasLinkCol( ) && hasPkCol( );

        case 6 :
            return hasLinkCol( );

        case 7 :
            return viewDefinition.getColDefAt( 4 ) != null;

        case 8 :
            return viewDefinition.getColDefAt( 5 ) != null;

        case 10 :
            return hasLinkCol( );

        case 11 :
            return hasOwnerAltCol( );

        case 12 :
            return hasOwnerCol( ) && hasOwnerAltCol( ) && hasPkCol( );

        case 14 :
            return hasOwnerCol( ) && hasLinkCol( );

        case 17 :
            return viewDefinition.getColDefAt( 7 ) != null;

        case 19 :
            return hasDataCol( );

        case 22 :
            return viewDefinition.getColDefAt( 8 ) != null;

        default :
            return false;
        }
    }

    /**
     * Returns true when the view has a non-id key, when the target is 0, or when any relation
     * column flagged as primary key has a relations entry other than 1 for its own provider type.
     * For example, with idColDef as primary key and relations[to][1] equal to 0, the result is
     * true.
     */
    public boolean needsKeyJoin( int to )
    {
        if ((hasNonIdKey) || (to == 0)) return true;

        if ((idColDef != null) && idColDef.isPrimaryKey( ) && (FieldListProvider.relations[to][1] != 1)) return true;

        // This clause can be true only for target 14, when relations[14][1] is 1 and the view has
        // a flagged version-key column.
        if ((idColDef != null) && idColDef.isPrimaryKey( ) && (FieldListProvider.relations[to][1] == 1) &&
            ((to == 14) && hasPrimaryKeyCol( ))) return true;

        if ((ownerColDef != null) && ownerColDef.isPrimaryKey( ) && (FieldListProvider.relations[to][2] != 1)) return true;

        if ((ownerAltColDef != null) && ownerAltColDef.isPrimaryKey( ) && (FieldListProvider.relations[to][11] != 1)) return true;

        if ((linkColDef != null) && linkColDef.isPrimaryKey( ) && (FieldListProvider.relations[to][6] != 1)) return true;

        if ((dataColDef != null) && dataColDef.isPrimaryKey( ) && (FieldListProvider.relations[to][19] != 1)) return true;

        // Slots 4, 5, 7 and 8 are checked against provider types 7, 8, 17 and 22, the same pairing
        // that hasRelationTo and isFieldAvailable use.
        ColDef extraCol = viewDefinition.getColDefAt( 4 );

        if ((extraCol != null) && extraCol.isPrimaryKey( ) && (FieldListProvider.relations[to][7]  != 1)) return true;

        extraCol = viewDefinition.getColDefAt( 5 );

        if ((extraCol != null) && extraCol.isPrimaryKey( ) && (FieldListProvider.relations[to][8]  != 1)) return true;

        extraCol = viewDefinition.getColDefAt( 7 );

        if ((extraCol != null) && extraCol.isPrimaryKey( ) && (FieldListProvider.relations[to][17]  != 1)) return true;

        extraCol = viewDefinition.getColDefAt( 8 );

        if ((extraCol != null) && extraCol.isPrimaryKey( ) && (FieldListProvider.relations[to][22]  != 1)) return true;

        return false;
    }

    /**
     * Looser than hasRelationTo: no version-key column is needed. Type 16 needs only an owner
     * column, type 14 needs link and owner, and type 19 accepts a data column or an id column.
     * initFrom uses it to choose the built-in reference fields, and validateWith uses it to accept
     * references.
     */
    public boolean isFieldAvailable( int field )
    {
        switch (field) {
        case 0 :
            return true;

        case 1 :
            return hasIdCol( );

        case 2 :
        case 16 :
            return hasOwnerCol( );

        case 5 :
        case 14 :
            return hasLinkCol( ) && hasOwnerCol( );

        case 6 :
        case 10 :
            return hasLinkCol( );

        case 7 :
            return viewDefinition.getColDefAt( 4 ) != null;

        case 8 :
            return viewDefinition.getColDefAt( 5 ) != null;

        case 11 :
            return hasOwnerAltCol( );

        case 12 :
            return hasOwnerAltCol( ) && hasOwnerCol( );

        case 17 :
            return viewDefinition.getColDefAt( 7 ) != null;

        case 19 :
            return hasDataCol( ) || hasIdCol( );

        case 22 :
            return viewDefinition.getColDefAt( 8 ) != null;

        default             :
            return false;
        }
    }

    /**
     * Linear scan of the visible field list that returns the first view-to-view reference whose
     * viewId equals the target, or null.
     */
    public ViewToViewReferenceField findViewRef( int target )
    {
        for (Object nextItem: fieldList) {
            if (nextItem instanceof ViewToViewReferenceField) {
                ViewToViewReferenceField vpo = (ViewToViewReferenceField)nextItem;

                if (vpo.viewId == target) {
                    return vpo;
                }
            }
        }

        return null;
    }

    @Override
    public String getViewName()
    {
        return viewDefinition.getName();
    }
    
    /*
     * Returns 1 for a one to one relationship with the target, -1 for a one to many
     * relationship and 0 when there is no relationship or it cannot be determined.
     */
    @Override
    public int resolveJoin( Sandbox sandbox, int target )
    {
        // Built-in provider types from 0 to 34 go to resolveRelation, which returns 0 for any type
        // its switch does not list.
        if ((target >= 0) && (target <= 34)) return resolveRelation( target );

        if ((target == 0) || (target == providerId)) return 1;

        // Targets below -1 are handled as view ids. A direct reference from this view decides
        // first: an incomplete one gives one to many (-1), and a complete one gives one to one
        // (1).
        if (target < -1) {
            ViewToViewReferenceField vpo = findViewRef( target );

            if (vpo != null) {
                if (vpo.incomplete) return -1;

                return 1;
            }

            // Without a direct reference, two derived views with built-in types are joined through
            // the other view's type. For example, if this view relates to that type as 1 and the
            // other view's getRelation for its own type is -1, the result is -1; if that is also
            // 1, the result is this view's relation, 1.
            if ((getViewType( ) >= 0) && (getViewType( ) <= 34) && derived )
            {
                ViewFieldListProvider temp = sandbox.getViewFieldListProvider(target);

                if (temp == null) {
                    return 0;
                }

                int lookType = temp.getViewType();

                if ((lookType >= 0) && (lookType <= 34) && temp.derived)
                {
                    int id1 = resolveRelation( lookType );

                    if (id1 == 0) return 0;

                    switch (temp.getRelation( lookType ))
                    {
                    case -1 :
                        return -1;

                    case 0 :
                        return 0;

                    case 1 :
                        return id1;

                    default      :
                        break;
                    }
                }
            }
        }

        return 0;
    }

    @Override
    public TableDef getTableDef()
    {
        return null;
    }

    /**
     * Only views with an object data field expose their table name as an alias; the others return
     * null.
     */
    @Override
    public String getAliasName()
    {
        if( viewDefinition.findObjectDataField() != null )
            return viewDefinition.getTableName();
        else
            return null;
    }

    @Override
    public Field getFieldByName( String name, Field asking )
    {
        // A null name is answered with null before the list lookup.
        if (name == null) return null;

        return (Field) (fieldList.findByName( name, asking ));
    }

    @Override
    public boolean isNameTaken( FieldSandbox sandbox, String target, Field FField )
    {
        // Uses the cursor style of iteration: current() reads the element and next() advances, so
        // every element is checked once.
        ExtIterator i = fieldList.cursor( );

        i.reset( );

        while (i.hasNext( )) {
            Field dataField = (Field) (i.current( ));

            // The field being renamed is skipped, so keeping its own name does not count as taken.
            if ((dataField != FField) && Util.namesEqual( target, dataField.getBaseName( ) )) return true;

            i.next( );
        }

        // The sandbox is cast to Sandbox, so any other FieldSandbox ends in a ClassCastException.
        // An alias map counts only when there is no field to exclude or the map holds no text for
        // that field.
        for (AliasMapList.AliasMap vlm : (Iterable<AliasMapList.AliasMap>) ((Sandbox)sandbox).getAliasMaps()) {
            if ((FField== null) || (vlm.getText( FField ) == null)) {
                // A result of -1 means the alias map has no field with this name for this
                // provider.
                int providerCode = vlm.findMatchingFieldId( target, getFieldDataProviderId( ), Integer.MAX_VALUE );

                if (providerCode != -1) return true;
            }
        }

        return false;
    }

    public boolean hasFieldNamed( String name, Field except )
    {
        return getFieldByName( name, except ) != null;
    }

    @Override
    public Field getFieldById( int id )
    {
        // Searches the provider's iterated fields first and then the definition's data fields,
        // returning the first field whose id matches, or null.
        ExtIterator scan = iterateFields( );

        for (scan.reset( ); scan.hasNext( ) ; )
        {
            Field fieldTemp = (Field) (scan.next( ));

            if (id == fieldTemp.getFieldId( )) {
                return fieldTemp;
            }
        }

        for (Iterator i2 = viewDefinition.getDataFields( ).iterator( ); i2.hasNext( ); ) {
            Field fieldTemp = (Field) (i2.next( ));

            if (id == fieldTemp.getFieldId( )) {
                return fieldTemp;
            }
        }

        return null;
    }

    @Override
    public int getFieldCount( )
    {
        return fieldList.size( );
    }

    @Override
    public int getFieldDataProviderId( )
    {
        return providerId;
    }

    @Override
    public int getViewType( )
    {
        return viewType;
    }

    public Field findFieldByTitle( String label )
    {
        ExtIterator scan = iterateFields( );

        for (scan.reset( ); scan.hasNext( ); )
        {
            Field testField = (Field) (scan.next( ));

            // Labels are compared with String.equals, so the match is exact and case-sensitive;
            // fields with a null label are skipped.
            if ((testField.getLabelName( false ) != null) && testField.getLabelName( false ).equals( label )) return testField;
        }

        return null;
    }

    @Override
    public ExtIterator getFields()
    {
        return fieldList.extendedIterator();
    }

    public ExtIterator fieldIterator()
    {
        return fieldList.extendedIterator();
    }

    @Override
    public ExtIterator getFieldsOfType( int type ) {
        // The type filter is applied lazily as the returned iterator advances over the field list.
        return new CriteriaExtIterator( fieldList.extendedIterator( ),
            new DefaultFieldListProvider.FieldTypeCriteria( type ) );
    }

    @Override
    public ExtIterator getFieldsByTypeAndDistr( int type, int distrFlags ) {
        // A distribution value of -5 asks for type filtering alone; any other value also filters
        // on distribution flags.
        if (distrFlags == -5 ) {
            return new CriteriaExtIterator( fieldList.extendedIterator( ),
                new DefaultFieldListProvider.FieldTypeCriteria( type ) );
        }
        else {
            return new CriteriaExtIterator( fieldList.extendedIterator( ),
                new DefaultFieldListProvider.FieldTypeAndDistrCriteria( type, distrFlags ) );
        }
    }

    @Override
    public Field getField( int index )
    {
        // The index refers to the list as sorted by name in initFrom.
        return (Field)fieldList.get( index );
    }

    /**
     * Gives the depth value passed to updateMaxDepth: 3 for a view field whose column is a primary
     * key and 2 for all other fields, including those with no ColDef and indexed columns.
     */
    public int getFieldPriority( Field field )
    {
        if (field instanceof com.selsaza.psnext.fieldengine.ViewField) {
            ColDef cd = ((com.selsaza.psnext.fieldengine.ViewField)field).getColDef();

            if (cd == null) {
                return 2;
            }

            if (cd.isPrimaryKey( )) {
                return 3;
            }

            if (cd.isIndexed( )) {
                return 2;
            }
        }

        return 2;
    }

    public void removeField( Field field )
    {
        // The depth is updated before the removal and regardless of whether the field was in the
        // list.
        viewDefinition.updateMaxDepth( getFieldPriority( field ) );

        fieldList.remove( field );
    }

    /**
     * Sets the read flags, resolves the definition's references, then validates and secures each
     * listed field. It returns true in every path. When neither access control nor security is
     * enabled, readDenied and allRecords keep their current values and no field restriction
     * applies.
     */
    public boolean applyAccessControl( FieldSandbox sandbox, HashSet graphState )
    {
        boolean restrictFields = false;
        boolean restrictCostFields = false;

        if (Util.isAccessControlEnabled() || Util.isSecurityEnabled())
        {
            AccessControlManager aci = AccessControlManager.getInstance();

            // Without the read privilege all flags take the most restricted values, so both record
            // iterators return empty iterators.
            if (!aci.hasPrivilege( viewDefinition.getAccessControl( ), "ReadPsnextRecs" ))
            {
                readDenied = true;
                allRecords = false;
                restrictCostFields = true;
                restrictFields = true;
            }
            else {
                readDenied = false;
                // A non-derived view grants all records once the user may read the view; only
                // derived views also check the all-records privilege.
                allRecords = !derived || aci.hasPrivilege( viewDefinition.getAccessControl( ), "ReadAllRecs" );
                restrictFields = !aci.hasPrivilege( viewDefinition.getAccessControl( ), "ReadAllFields" );
                restrictCostFields = !aci.hasPrivilege( viewDefinition.getAccessControl( ), "ReadCostFields" );
            }
        }

        // References are resolved before any field is validated, so each validateWith call below
        // sees the resolved references.
        viewDefinition.resolveReferences( sandbox, graphState );
        
        for (Iterator i1 = fieldIterator(); i1.hasNext();)
        {
            Field field = (Field)(i1.next());

            // An invalid field is logged and validated a second time, and that second result is
            // discarded. Expression fields also get parse flag 131072.
            if (!field.validateWith( sandbox, graphState ))
            {
                Field.log.warn( "FIELD " + this + "." + field + " is not valid" );
                
                field.validateWith( sandbox, graphState );
                
                if( field instanceof ExpressionField )
                    field.addParseFlags( 131072 );
            }

            if (field instanceof com.selsaza.psnext.fieldengine.ViewField)
            {
                com.selsaza.psnext.fieldengine.ViewField vf = (com.selsaza.psnext.fieldengine.ViewField)field;
                Field base = vf.getField();
                
                // The view field is refreshed before its secured and cost flags are read.
                vf.refresh();
                
                if (vf.isSecured() && (base != null))
                {
                    // With field restriction on, options four and ten of a secured field follow
                    // whether its base field is visible.
                    if (restrictFields)
                    { 
                        boolean ourBase = base.isVisible();
                        
                        vf.setOptionFour( ourBase );
                        vf.setOptionTen( ourBase );
                    }
                }

                // This check runs after the visibility copy, so a secured cost field under cost
                // restriction ends with options four and ten cleared even when its base is
                // visible.
                if (vf.isSecured() && restrictCostFields && vf.isCostField())
                {
                    vf.setOptionFour( false );
                    vf.setOptionTen( false );
                }
            }

            // Each view-to-view reference is registered with the provider of the view it targets,
            // so that provider's addViewCriteria can filter its records against this view's
            // current record.
            if (field instanceof ViewToViewReferenceField) {
                ViewToViewReferenceField vpo = (ViewToViewReferenceField)field;
                ViewFieldListProvider flp = sandbox.getViewFieldListProvider( vpo.viewId );

                if (flp != null) {
                    flp.putRefField( vpo );
                }
            }
        }

        return true;
    }

    /**
     * Caches the field in the definition under the given key, or under the field's own provider id
     * when the key is null. When a different field was stored there before, that field takes the
     * new field's id and view id, so holders of the old object see the new values.
     */
    public void registerField( Object providerId, Field field)
    {
        if ( providerId == null )
            providerId = field.getProviderId();
            
        Field extra = (Field)viewDefinition.fieldCache.put( providerId, field );

        if ((extra != null) && (extra != field)) {
            extra.setFieldId( field.getFieldId( ) );

            if (extra instanceof Global.FancyNamedReferenceField) {
                ((Global.FancyNamedReferenceField)extra).setViewId( ((Global.FancyNamedReferenceField)field).getViewId( ) );
            }
            else if (extra instanceof BuiltInToViewReferenceToField) {
                // For the built-in-to-view case the old field's provider references are remapped
                // from its old view id to the new field's view id.
                extra.remapProvider( ((BuiltInToViewReferenceToField)extra).getViewId( ), ((BuiltInToViewReferenceToField)field).getViewId() );
            }
        }
    }

    public void putRefField( Field field )
    {
        if (refsByField == null) {
            refsByField = new HashMap( );
        }

        refsByField.put( field.getProviderId(), field );
    }

    /**
     * ANDs a pair criteria onto the given criteria for each registered reference whose source
     * provider has a current record. For example, with criteria c and two such references, the
     * result is Compound(Compound(c, r1), r2). A null criteria with no matching references comes
     * back as null.
     */
    public Criteria addViewCriteria( FieldIteratorProvider iterProvider, Criteria criteria )
    {
        if (refsByField != null) {
            Iterator iter = refsByField.values( ).iterator( );

            while (iter.hasNext()) {
                ViewToViewReferenceField vpo = (ViewToViewReferenceField)iter.next( );
                FieldDataProvider sourceRec = iterProvider.getCurrent( vpo.getProviderId( ) );

                if (sourceRec != null) {
                    ViewToViewCriteria crit = new ViewToViewCriteria( iterProvider.getSandbox( ), vpo, sourceRec );

                    if (criteria != null) {
                        criteria = new CompoundCriteria( criteria, crit );
                    }
                    else {
                        criteria = crit;
                    }
                }
            }
        }

        return criteria;
    }

    @Override
    public boolean validate( FieldSandbox sandbox, HashSet graphState )
    {
        return true;
    }

    /**
     * Finds the record that this view's records hang from. The current record for the view's own
     * type is used first; otherwise the current record of type 14 is converted to that type. null
     * results when neither exists or no context is given.
     */
    private FieldDataProvider resolveCurrent( FDPContextProvider fdps )
    {
        if (fdps != null)
        {
            FieldDataProvider parent = fdps.getCurrent( viewType );

            if (parent != null) {
                return parent;
            }

            parent = fdps.getCurrent( 14 );

            if (parent != null) {
                return FieldIteratorProvider.resolveFieldDataProvider( fdps.getSandbox(), parent, viewType );
            }
        }

        return (null);
    }

    public boolean hasCurrent( FDPContextProvider frp )
    {
        return resolveCurrent( frp ) != null;
    }

    public FieldDataProvider createProvider( FDPContextProvider frp )
    {
        // resolveCurrent can return null, and the null is passed on to the data provider factory.
        return ViewFieldDataProvider.create( frp.getSandbox( ), this, resolveCurrent( frp ), true );
    }

    public LinkedNodeList read( Sandbox sandbox, Object filterString )
    {
        Object watch = Util.startTimer( );

        // Only a non-empty String gets the WHERE prefix; an empty String and any other filter
        // object are passed on unchanged.
        if (filterString instanceof String) {
            if (((String) filterString).length( ) > 0) {
                filterString = "WHERE " + filterString;
            }
        }

        List warnings = null;
        LinkedNodeList result = new LinkedNodeList( );

        try
        {
            PersistentObject.POSelect what = PersistentObject.beginSelect( sandbox.getDatabase(), ViewFieldDataProvider.class.getName( ), filterString, viewFields );

            // Every loaded record gets this provider's id, the view type as its context, the
            // shared key field array, and is initialized with the sandbox before being added.
            for (ViewFieldDataProvider temp = (ViewFieldDataProvider)what.nextRecord( ); temp != null; temp = (ViewFieldDataProvider)what.nextRecord( ))
            {
                temp.providerId = providerId;
                temp.contextId = viewType;
                temp.setFields( pkFields );
                temp.initialize( sandbox );
                result.add( temp );
            }

            warnings = what.endSelect( );
        }
        catch (ExtException error)
        {
            // A database error is also shown to the user, with the view name. Every ExtException
            // is reported, and the records read before the failure are still returned.
            if (error instanceof ServletException) {
                ServletError serr = ((ServletException)error).getServletError( );

                if (serr instanceof DBError) {
                    ErrorProcessing.showErrorMessage( MessageFormat.format( messages.getString( "A_database_error_was_encountered" ),
                        new Object[] { viewName, serr.getMessage( ) } ) );
                }
            }

            ErrorProcessing.report( error );
        }

        // warnings stays null when the select fails before endSelect.
        PersistentObject.reportWarningsIfNecessary( warnings, "Loading view" );
        Util.logElapsed( "read " + this + ": ", watch );

        return result;
    }

    /**
     * Chooses the record source in order: project binding for key-related views, then resource
     * binding through the link column, then cost binding through the alternate owner column. When
     * none of these binds, the whole view hash is used or nothing, depending on the view. The
     * chosen iterator is then filtered by criteria.
     */
    public ExtIterator iterateRecords(FieldIteratorProvider frp, Criteria criteria, String orderClause)
    {
        if (readDenied) return new LinkedNodeList.EmptyListItr( );

        ViewHash vh = frp.getSandbox().getViewHash(getFieldDataProviderId());
        ExtIterator innerIter = null;

        if (hasKeyRelation( )) {
            // The project context is looked up as type 14 first, then 5, then 12.
            FieldDataProvider current = frp.getCurrent( 14 );

            if (current == null) {
                current = frp.getCurrent( 5 );
                if (current == null) current = frp.getCurrent( 12 );
            }
            
            ExtIterator sourceIter;

            if (current != null) {
                sourceIter = FieldIteratorProvider.singletonIterator( current );
            }
            else {
                // Without a current project, the previous record at level 2 is used, and a task
                // there is replaced by its project. Otherwise level 1 is used, and finally the
                // provider's own iterator.
                FieldDataProvider prevTsk = frp.getPrevAt(2);
                
                if (prevTsk != null)
                {
                    if (prevTsk instanceof Task)
                    {
                        prevTsk = ((Task)prevTsk).getProject();
                    }
                    
                    sourceIter = FieldIteratorProvider.singletonIterator( prevTsk );
                }
                else {
                    FieldDataProvider prevProj = frp.getPrevAt(1);
                    if (prevProj != null) {
                        sourceIter = FieldIteratorProvider.singletonIterator( prevProj );
                    }
                    else {
                        sourceIter = frp.getIterator();
                    }
                }
            }
            
            sourceIter.reset( );

            // An empty source leaves innerIter null, so the link and alternate-owner paths below
            // get a chance to bind.
            if (sourceIter.hasNext( )) {
                innerIter = vh.bindProjects( sourceIter, orderClause );
            }
        }

        if (innerIter == null) {
            if (hasLinkCol( )) {
                FieldDataProvider current = frp.getCurrent( 6 );
                
                ExtIterator sourceIter;

                if (current != null) {
                    sourceIter = new OneObjectExtIterator( current );
                }
                else {
                    sourceIter = frp.resourceIterator();
                }

                if (sourceIter != null) {
                    innerIter = vh.bindResources( sourceIter, orderClause );
                }
            }
            else if (hasOwnerAltCol( )) {
                FieldDataProvider current = frp.getCurrent( 11 );
                
                ExtIterator sourceIter;

                if (current != null) {
                    sourceIter = new OneObjectExtIterator( current );
                }
                else {
                    sourceIter = frp.costIterator();
                }

                if (sourceIter != null) {
                    innerIter = vh.bindResources( sourceIter, orderClause );
                }
            }
        }

        if (innerIter == null) {
            boolean hasParent;

            // With no binding, a key-related view lists all its records only when the iterator is
            // filtered or a type-19 record or provider list exists in the context.
            if (hasKeyRelation( )) {
                hasParent =
                    frp.filtered ||
                    (frp.getCurrent( 19 ) != null) ||
                    (frp.getProviders( 19 ) != null);
            }
            else if (hasLinkCol( )) {
                // A view with a link column lists everything unless the sandbox component flags
                // are exactly 1 or 256.
                hasParent = (frp.getSandbox( ).componentFlags != 1L) && (frp.getSandbox( ).componentFlags != 256L);
            }
            else {
                hasParent = allRecords;
            }

            if (hasParent) {
                innerIter = vh.iterate( orderClause );
            }
            else {
                innerIter = new LinkedNodeList.EmptyListItr();
            }
        }

        return new CriteriaExtIterator(innerIter, criteria);
    }

    /**
     * Lists the records related to one given record. The view hash is taken for listType rather
     * than this provider's id, and no order clause is applied.
     */
    public ExtIterator iterateRecordsFor( Sandbox sandbox, FieldDataProvider fdp, int listType )
    {
        if (readDenied) return new LinkedNodeList.EmptyListItr( );

        ViewHash vh = sandbox.getViewHash( listType );
        ExtIterator innerIter = null;

        String orderClause = null;

        if (hasKeyRelation( )) {
            ExtIterator sourceIter;

            // View records and project-id records bind as they are; for any other record the
            // sandbox's component provider 128 stands in as the project source.
            if ((fdp instanceof ViewFieldDataProvider) || (fdp instanceof ProjectIDProvider)) {
                sourceIter = FieldIteratorProvider.singletonIterator( fdp );
            }
            else {
                sourceIter = FieldIteratorProvider.singletonIterator( sandbox.getComponentProvider( 128L ) );
            }

            innerIter = vh.bindProjects( sourceIter, orderClause );
        }

        if (innerIter == null) {
            ExtIterator sourceIter = null;

            // The link and alternate-owner paths both bind resources, using the given record or,
            // when it is null, the sandbox's default provider.
            if (hasLinkCol( )) {
                if (fdp != null) {
                    sourceIter = FieldIteratorProvider.singletonIterator( fdp );
                }
                else {
                    sourceIter = FieldIteratorProvider.singletonIterator( sandbox.getDefaultProvider( ) );
                }
            }
            else if (hasOwnerAltCol( )) {
                if (fdp != null) {
                    sourceIter = FieldIteratorProvider.singletonIterator( fdp );
                }
                else {
                    sourceIter = FieldIteratorProvider.singletonIterator( sandbox.getDefaultProvider( ) );
                }
            }

            if (sourceIter != null) {
                innerIter = vh.bindResources( sourceIter, orderClause );
            }
        }

        if (innerIter == null) {
            innerIter = vh.iterate( orderClause );
        }

        Criteria viewCrit = null;
        ViewFieldListProvider parentFlp = null;

        // If the given record comes from a view that references listType, its pair criteria
        // filters the records. Otherwise ViewJoinCriteria compares keys; with a null record none
        // of its type checks apply, so it accepts every record.
        if (fdp != null) {
            parentFlp = sandbox.getViewFieldListProvider( fdp.getFieldDataProviderId() );
        }

        if (parentFlp != null) {
            ViewToViewReferenceField vpo = parentFlp.findViewRef( listType );

            if (vpo != null) {
                viewCrit = new ViewToViewCriteria( sandbox, vpo, fdp );
            }
        }

        if (viewCrit == null) {
            viewCrit = new ViewJoinCriteria( sandbox, fdp );
        }

        return new CriteriaExtIterator(innerIter, viewCrit);
    }

    /**
     * Reference to a built-in provider, chosen by fieldIndex. initFrom creates one for each
     * available provider type except 0.
     */
    static private class InternalIDBasedRefField extends ReferenceField
    {
        public static final long serialVersionUID = -7876396644591984400L;

        public int fieldIndex;

        public InternalIDBasedRefField( )
        {
        }
        
        public static ReferenceField create( int providerId, int fieldId, int fieldIndex )
        {
            // Index 0 gets a GlobalReferenceField instead of this class.
            return (fieldIndex == 0) ? new Global.GlobalReferenceField( providerId, fieldId, null ) : new InternalIDBasedRefField( providerId, fieldId, fieldIndex );
        }

        private InternalIDBasedRefField( int providerId, int fieldId, int fieldIndex )
        {
            super( providerId, fieldId, 16, null, "", new FieldReferenceData( ), FieldDataOperator.getParentOperator( ) );
            this.fieldIndex = fieldIndex;

            // The default text is the built-in provider's name in square brackets.
            setDefaultText( MessageFormat.format( "[{0}]", new Object[] { FieldListProvider.providerNames[fieldIndex] } ) );
        }

        @Override
        public Object resolveSelf( FieldSandbox fieldSandbox )
        {
            // If the owning view is found but lacks this field id, the field stays as it is unless
            // the unresolvable mode is DROP, which yields null. If no view is found, the field
            // also stays as it is.
            FieldListProvider flp = fieldSandbox.getViewFieldListProvider( getProviderId( ) );

            if (flp != null) {
                Field current = (Field)(flp.getFieldById( getFieldId( ) ));

                if (current != null) {
                    return current;
                }

                return (fieldSandbox.getUnresolvableMode() != UnresolvableMode.DROP) ? this : null;
            }

            return this;
        }

        @Override
        public boolean isLoop( )
        {
            return false;
        }

        @Override
        public Object resolveTarget( FieldSandbox fieldSandbox, FieldDataProvider currentProvider )
        {
            // Only a view record inside a Sandbox can resolve the target; the record maps the
            // field index to the related built-in record.
            if ((currentProvider instanceof ViewFieldDataProvider) && (fieldSandbox instanceof Sandbox)) {
                return ((ViewFieldDataProvider)currentProvider).resolveField( (Sandbox)fieldSandbox, fieldIndex );
            }

            return null;
        }

        @Override
        public ExtIterator getIterator( FieldSandbox fieldSandbox )
        {
            if (fieldSandbox instanceof Sandbox) {
                // Offers the fields of the built-in provider that the index selects.
                return fieldSandbox.getFieldListProvider2( fieldIndex ).iterateFields( );
            }

            return null;
        }
    }

    /**
     * The new field belongs to the other provider, taking its id and next field id, and points at
     * this view. It is cached in this definition under the other provider's id.
     */
    public Field createReferenceField( FieldListProvider other )
    {
        BuiltInToViewReferenceToField vro = new BuiltInToViewReferenceToField( other.getFieldDataProviderId(), other.nextFieldId(), getFieldDataProviderId(), getViewName() );

        registerField( null, vro );
        
        return vro;
    }

    /**
     * Reference held by a built-in provider that points at a view, identified by viewId.
     */
    static class BuiltInToViewReferenceToField extends ReferenceField
    {
        public static final long serialVersionUID = -7876396644591984401L;

        public int viewId;
        public boolean resolved;

        public BuiltInToViewReferenceToField( )
        {
        }
        
        private BuiltInToViewReferenceToField( int providerId, int fieldId, int viewId, Object viewName )
        {
            super( providerId, fieldId, 16, null, "", new FieldReferenceData( ), FieldDataOperator.getParentOperator( ) );
            this.viewId = viewId;

            setDefaultText( MessageFormat.format( "[{0}]", new Object[] { viewName } ) );
        }

        public int getViewId( )
        {
            return viewId;
        }

        @Override
        public boolean equals( Object other )
        {
            // Equal only when the superclass also agrees and sameAs holds.
            if (super.equals( other )) return sameAs( other );

            return false;
        }

        public boolean sameAs( Object other )
        {
            // Two references are the same when they have the same owning provider and the same
            // target view.
            if ((other instanceof BuiltInToViewReferenceToField) && (((BuiltInToViewReferenceToField)other).viewId == viewId) && (((BuiltInToViewReferenceToField)other).getProviderId( ) == getProviderId())) return true;

            return false;
        }

        @Override
        public boolean matchesProvider( int providerId )
        {
            // Matches both the owning provider and the target view.
            return (providerId == getProviderId( )) || (providerId == viewId);
        }

        @Override
        public boolean remapIds( Map remapper, Set linears )
        {
            // Only after the superclass remaps successfully is viewId remapped, and only when the
            // remapper has an entry for it. An unmapped view id still returns true.
            if (super.remapIds( remapper, linears )) {
                Long qviewId = Util.toLong( (long) viewId );
                Long vnid = (Long)remapper.get( qviewId );

                if (vnid != null) {
                    viewId = vnid.intValue( );

                    if (Util.isDebugging( )) {
                        ExpressionField.log3.debug( "" + getProviderId( ) + "/" + toString( ) + "Remapped " + qviewId + " to " + vnid );
                    }
                }

                return true;
            }

            return false;
        }

        @Override
        public void remapProvider( int oldId, int newId )
        {
            super.remapProvider( oldId, newId );

            if (viewId == oldId)
            {
                viewId = newId;
        
                if( Util.isDebugging() )
                    ExpressionField.log3.debug( toString() + "Remapped " + oldId + " to " + newId );
            }
        }
        
        @Override
        public boolean validateWith( FieldSandbox fieldSandbox, HashSet graphState )
        {
            // Fails when the target view is gone. Otherwise it refreshes the text with the view
            // name and stores in resolved whether that view needs a key join for the owning
            // provider's type. The result is whether that view offers the owning type as a field.
            if (super.validateWith( fieldSandbox, graphState )) {
                ViewFieldListProvider sourceFlp = fieldSandbox.getViewFieldListProvider( viewId );

                if (sourceFlp == null) {
                    if (Util.isDebugging( )) {
                        ExpressionField.log3.debug( toString( ) + ": View " + viewId + " no longer exists." );
                    }

                    return false;
                }

                setDefaultText( "[" + sourceFlp.getViewName( ) + "]" );
                resolved = sourceFlp.needsKeyJoin( getProviderId( ) );

                return sourceFlp.isFieldAvailable( getProviderId( ) );
            }

            return false;
        }

        @Override
        public Object resolveSelf( FieldSandbox fieldSandbox )
        {
            // Prefers an equivalent field already held by the owning provider: first the field
            // with the same id, then any field that sameAs accepts. When there is none, this
            // object is kept.
            FieldListProvider flp = ((Sandbox)fieldSandbox).getFieldListProvider( getProviderId( ) );

            if (flp != null) {
                Field current = flp.getFieldById( getFieldId( ) );

                if ((current instanceof BuiltInToViewReferenceToField) && ((BuiltInToViewReferenceToField) (current)).sameAs( this )) {
                    return current;
                }

                ExtIterator fi = flp.iterateFields( );

                for (fi.reset( ); fi.hasNext( ); ) {
                    current = (Field)fi.next( );

                    if ((current instanceof BuiltInToViewReferenceToField) && ((BuiltInToViewReferenceToField) (current)).sameAs( this )) {
                        return current;
                    }
                }
            }

            return this;
        }

        @Override
        public void applyFrom( Field field )
        {
        }

        /**
         * True means resolveTarget returns an iterator over many view records instead of a single
         * record.
         */
        @Override
        public boolean isLoop( ) {
            return resolved;
        }

        @Override
        public Object resolveTarget( FieldSandbox fieldSandbox, FieldDataProvider currentProvider )
        {
            if (currentProvider != null) {
                FieldIteratorProvider fip = new FieldIteratorProvider( ((Sandbox)fieldSandbox), ((Sandbox)fieldSandbox).componentFlags );

                // The current record is put into a fresh iterator context under its own provider
                // id so the view's records are bound to it.
                fip.putContext( currentProvider.getFieldDataProviderId( ), (Object) currentProvider );

                ExtIterator myIter = fip.buildIterator( currentProvider, viewId, null );

                if (resolved) {
                    return myIter;
                }

                // When not resolved, the view is assumed to be one to one. The first record is
                // returned, and the finally block checks that no second record follows once next()
                // has already produced the first.
                myIter.reset( );

                if (myIter.hasNext( )) {
                    try {
                        return myIter.next( );
                    }
                    finally {
                        Verify.check( !myIter.hasNext( ), "Too many view records returned.  (View assumed to be one to one)" );
                    }
                }
            }

            return null;
        }

        @Override
        public ExtIterator getIterator( FieldSandbox fieldSandbox )
        {
            if (fieldSandbox instanceof Sandbox) {
                return ((Sandbox)fieldSandbox).lookupFieldListProvider( viewId ).iterateFields( );
            }

            return null;
        }
        
        @Override
        public Field getReference()
        {
            return this;
        }

        @Override
        public void writeExternal( ObjectOutput output ) throws IOException
        {
            // Writes a leading int 0 before the superclass data; readExternal reads and discards
            // it. Both methods must keep the same order: marker, superclass data, viewId,
            // resolved.
            output.writeInt( 0 );
            super.writeExternal( output );
            output.writeInt( viewId );
            output.writeBoolean( resolved );
        }
        
        @Override
        public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException
        {
            input.readInt();
            super.readExternal( input );
            viewId = input.readInt();
            resolved = input.readBoolean();
        }
    }

    /**
     * Pairs a field of the source view (left, read from backFLP and the back record) with a field
     * of this view (right, read from mainFLP and the current record). A view-to-view join is a
     * list of such pairs.
     */
    static public class FieldPair implements Externalizable {
        public static final long serialVersionUID = -7958374782397873888L;

        public com.selsaza.psnext.fieldengine.ViewField left;
        public com.selsaza.psnext.fieldengine.ViewField right;

        public FieldPair( com.selsaza.psnext.fieldengine.ViewField left, com.selsaza.psnext.fieldengine.ViewField right )
        {
            this.left = left;
            this.right = right;
        }

        public FieldPair( ) {
        }

        public boolean bindFields( ViewFieldListProvider backFLP, ViewFieldListProvider mainFLP )
        {
            // Each side is replaced by the matching field from the current definition. The right
            // side is rebound before the left, so when the left lookup fails the right has already
            // been replaced.
            if (right != null) {
                com.selsaza.psnext.fieldengine.ViewField newField = mainFLP.viewDefinition.findMatchingField( right );

                if (newField == null) {
                    return false;
                }

                right = newField;
            }

            if (left != null) {
                com.selsaza.psnext.fieldengine.ViewField newField = backFLP.viewDefinition.findMatchingField( left );
                if (newField == null) {
                    return false;
                }
                
                left = newField;
            }

            return true;
        }

        public int compareValues( Sandbox sandbox, FieldDataProvider backRecord, FieldDataProvider current ) throws FieldGetDataException
        {
            // If either side is null the pair compares as 0, so it never rejects a record.
            if ( left != null && right != null )
                return left.fetchCached( sandbox, backRecord, null, false )
                    .compareValues( sandbox, right.fetchCached( sandbox, current, null, false ) );

            return 0;
        }

        @Override
        public void writeExternal( ObjectOutput output ) throws IOException
        {
            output.writeObject( left );
            output.writeObject( right );
        }
        
        @Override
        public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException
        {
            left = (com.selsaza.psnext.fieldengine.ViewField)input.readObject();
            right = (com.selsaza.psnext.fieldengine.ViewField)input.readObject();
        }
        
        @Override
        public String toString( )
        {
            StringBuffer output = new StringBuffer( );

            output.append( "{" );
            output.append( left );
            output.append( "," );
            output.append( right );
            output.append( "}" );

            return output.toString( );
        }
    }

    /**
     * Reference from the view with this field's provider id to the view with viewId. Records are
     * joined by comparing each FieldPair's values.
     */
    static public class ViewToViewReferenceField extends ReferenceField implements MutableNamedItem {
        public static final long serialVersionUID = -7876396644591984401L;

        public int viewId;
        /**
         * Set by bindPairs when some primary-key field of the source view is not matched by a pair
         * with a right side. It makes the relation one to many.
         */
        public boolean incomplete;
        private List pairs = new LinkedList( );

        public ViewToViewReferenceField( )
        {
        }

        public ViewToViewReferenceField( int providerId, int fieldId, int viewId, Object viewName )
        {
            super( providerId, fieldId, 16, null, "", new FieldReferenceData( ), FieldDataOperator.getParentOperator( ) );

            this.viewId = viewId;

            setDefaultText( MessageFormat.format( "[{0}]", new Object[] { viewName } ) );
        }

        /**
         * The second argument becomes viewId, while the field id is set to -1 and the text to an
         * empty string.
         */
        public ViewToViewReferenceField( int providerId, int fieldId )
        {
            this( providerId, -1, fieldId, "" );
        }

        public ViewToViewReferenceField( ViewToViewReferenceField other )
        {
            // Copies the provider and view ids and then the base name. Each pair gets new
            // FieldPair objects; where both sides exist, the right field is cloned with its
            // original id kept, and the left field object is shared with the source.
            this( other.getProviderId( ), other.viewId );

            setDefaultText( other.getBaseName( ) );

            for (Iterator i = other.pairs.iterator( ); i.hasNext( ); ) {
                FieldPair origPair = (FieldPair)i.next( );
                FieldPair nextPair = new FieldPair( origPair.left, origPair.right );

                if (nextPair.left != null && nextPair.right != null) {
                    int origId = nextPair.right.getFieldId( );

                    nextPair.right = (com.selsaza.psnext.fieldengine.ViewField)(nextPair.right.clone( ));
                    nextPair.right.setFieldId( origId );
                }

                pairs.add( nextPair );
            }
        }

        @Override
        public Object clone( )
        {
            return new ViewToViewReferenceField( this );
        }

        @Override
        public boolean remapIds( Map remapper, Set linears )
        {
            // Remaps viewId when the remapper has an entry, then the fields on both sides of every
            // pair. It returns true whenever the superclass remap succeeded.
            if (super.remapIds( remapper, linears )) {
                Long vnid = (Long)remapper.get( Util.toLong( (long) viewId ) );

                if (vnid != null) {
                    viewId = vnid.intValue( );
                }

                if (!pairs.isEmpty( )) {
                    for (Iterator i = pairs.iterator( ); i.hasNext( ); ) {
                        FieldPair pair = (FieldPair)i.next( );

                        if (pair.left != null) {
                            pair.left.remapIds( remapper, linears );
                        }

                        if (pair.right != null) {
                            pair.right.remapIds( remapper, linears );
                        }
                    }
                }

                return true;
            }

            return false;
        }

        @Override
        public void remapProvider( int oldId, int newId )
        {
            super.remapProvider( oldId, newId );

            if (viewId == oldId) {
                viewId = newId;
            }

            if (!pairs.isEmpty( )) {
                for (Iterator i = pairs.iterator( ); i.hasNext( ); ) {
                    FieldPair pair = (FieldPair)i.next( );

                    if (pair.left != null) {
                        pair.left.remapProvider( oldId, newId );
                    }

                    if (pair.right != null) {
                        pair.right.remapProvider( oldId, newId );
                    }
                }
            }
        }

        public void setPairs( List pairs )
        {
            // The given list is stored as it is, not copied.
            this.pairs = pairs;
        }

        public List getPairs()
        {
            return pairs;
        }

        /**
         * Names cannot be changed through this method; the call has no effect.
         */
        @Override
        public void setName( String name ) {
        }

        /**
         * Binds the pairs to the current views and returns false on any inconsistency. An empty
         * pair list returns false without resetting incomplete. Every left field must come from
         * one source view; for example, lefts from views -7 and -9 return false. Every right field
         * must belong to this field's provider.
         */
        public boolean bindPairs( Sandbox sandbox )
        {
            if (!pairs.isEmpty( ))
            {
                incomplete = false;

                int target_view_id = Integer.MAX_VALUE;
                ViewFieldListProvider cv = sandbox.getViewFieldListProvider( getProviderId( ) );

                if (cv == null) {
                    return false;
                }

                ViewFieldListProvider src_view = null;

                for (Iterator i = pairs.iterator( ); i.hasNext( );)
                {
                    FieldPair nextPair = (FieldPair)i.next( );

                    if (nextPair.left != null) {
                        if (target_view_id == Integer.MAX_VALUE) {
                            target_view_id = nextPair.left.getProviderId( );

                            src_view = sandbox.getViewFieldListProvider( target_view_id );

                            if (src_view == null) {
                                return false;
                            }
                        }
                        else {
                            if (target_view_id != nextPair.left.getProviderId( )) {
                                return false;
                            }
                        }
                    }

                    if (nextPair.right != null) {
                        if (nextPair.right.getProviderId( ) != getProviderId( )) {
                            return false;
                        }
                    }

                    // bindFields reads src_view only for a non-null left, and the first non-null
                    // left has already set src_view.
                    if (!nextPair.bindFields( src_view, cv )) {
                        return false;
                    }
                }

                // If no pair had a left side, no source view is known and binding fails.
                if (src_view == null) {
                    return false;
                }

                // The default text uses the source provider's string form, and viewId is moved to
                // the source view.
                setDefaultText( MessageFormat.format( "[{0}]", new Object[] { src_view } ) );

                viewId = target_view_id;

                // Each primary-key field of the source view needs a pair whose right side exists;
                // the first one missing marks the reference as incomplete.
                for (Iterator i = src_view.viewDefinition.getPrimaryKeyFields().iterator(); i.hasNext();) {
                    if (!matchesField( (Field)i.next( ) )) {
                        incomplete = true;
                        break;
                    }
                }

                return true;
            }

            return false;
        }

        public boolean matchesField( Field field ) {
            // The first pair whose left equals the field decides the result: true if that pair has
            // a right side, false if not. No matching pair also gives false.
            for (int i=0; i<pairs.size(); i++)
            {
                FieldPair pair = (FieldPair)pairs.get( i );
                
                if (pair.left != null && pair.left.equals( field ))
                {
                    return pair.right != null;                     
                }
            }
            
            return false;
        }

        @Override
        public boolean equals( Object other )
        {
            if (other == this) return true;

            // Two references are equal when they share the owning provider and the target view;
            // the pairs are not compared.
            if (other instanceof ViewToViewReferenceField) return (((ViewToViewReferenceField)other).viewId == viewId) && (((ViewToViewReferenceField)other).getProviderId( ) == getProviderId( ));

            return false;
        }

        @Override
        public boolean validateWith( FieldSandbox fieldSandbox, HashSet graphState )
        {
            // Validation succeeds only if the superclass accepts the field and the pairs bind.
            if (super.validateWith( fieldSandbox, graphState )) {
                return bindPairs( (Sandbox)fieldSandbox );
            }

            return false;
        }

        @Override
        public Object resolveSelf (FieldSandbox fieldSandbox )
        {
            return this;
        }

        @Override
        public boolean isLoop( ) {
            return incomplete;
        }

        @Override
        public Object resolveTarget( FieldSandbox fieldSandbox, FieldDataProvider currentProvider )
        {
            if (currentProvider != null) {
                FieldIteratorProvider fip = new FieldIteratorProvider( ((Sandbox)fieldSandbox), ((Sandbox)fieldSandbox).componentFlags );

                // Marking the iterator as filtered lets iterateRecords list all records of a
                // key-related target view when no parent record is bound.
                fip.filtered = true;
                fip.putContext( currentProvider.getFieldDataProviderId( ), (Object) currentProvider );

                // The target view's records are loaded and then narrowed to those whose pair
                // values equal the current record's.
                ExtIterator loadedIter = fip.iteratorFor( viewId, (FieldIteratorProvider.FieldIteratorFilterProvider) null );
                ExtIterator relIter = new CriteriaExtIterator( loadedIter, new ViewToViewCriteria( ((Sandbox)fieldSandbox), this, currentProvider ) );

                if (incomplete) {
                    return relIter;
                }

                // A complete reference is assumed to be one to one. The first match is returned,
                // and the finally block checks that no second match exists.
                relIter.reset( );

                if (relIter.hasNext( )) {
                    ViewFieldDataProvider returnVFDP = null;

                    try {
                        return relIter.next();
                    }

                    finally {
                        Verify.check( !relIter.hasNext( ), "Too many view records returned.  (View assumed to be one to one)" );
                    }
                }
            }

            return null;
        }

        @Override
        public ExtIterator getIterator( FieldSandbox fieldSandbox )
        {
            if (fieldSandbox instanceof Sandbox) {
                FieldListProvider flp = ((Sandbox)fieldSandbox).lookupFieldListProvider( viewId );

                if (flp != null) {
                    return flp.iterateFields( );
                }

                Field.log.debug( "Missing FLP for VtoV" + viewId );
            }

            return null;
        }
        
        @Override
        public Field getReference()
        {
            return this;
        }
        
        @Override
        public void writeExternal( ObjectOutput output ) throws IOException
        {
            // The leading int 0 is read and discarded by readExternal. The order, marker,
            // superclass data, pairs, viewId, incomplete, must be the same in both methods.
            output.writeInt( 0 );
            super.writeExternal( output );
            output.writeObject( pairs );
            output.writeInt( viewId );
            output.writeBoolean( incomplete );
        }
        
        @Override
        public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException
        {
            input.readInt();
            super.readExternal( input );
            pairs = (List)input.readObject();
            viewId = input.readInt();
            incomplete = input.readBoolean();
        }
    }
    
    /**
     * Accepts a record when every pair compares equal between that record (left side) and the
     * fixed provider (right side). A failed fetch or a non-record object rejects, and an empty
     * pair list accepts every record.
     */
    static class ViewToViewCriteria implements Criteria
    {
        public Sandbox sandbox;
        public ViewToViewReferenceField ref;
        public FieldDataProvider provider;

        public ViewToViewCriteria( Sandbox sandbox, ViewToViewReferenceField ref, FieldDataProvider provider )
        {
            this.sandbox = sandbox;
            this.ref = ref;
            this.provider = provider;
        }

        @Override
        public boolean accepts( Object o )
        {
            if( o instanceof FieldDataProvider )
            {
                FieldDataProvider left = (FieldDataProvider)o;
                
                for (Iterator i = ref.getPairs().iterator(); i.hasNext();)
                {
                    FieldPair pair = (FieldPair) (i.next( ));

                    try {
                        if (pair.compareValues( sandbox, left, provider ) != 0) {
                            return false;
                        }
                    }
                    catch (FieldGetDataException fge) {
                        return false;
                    }
                }

                return true;
            }
            else
            {
                return false;
            }
        }

        @Override
        public Object clone( )
        {
            return new ViewToViewCriteria( sandbox, ref, provider );
        }
    }

    /**
     * Accepts a view record whose keys agree with the provider's record. Each kind of provider
     * that applies adds a check, and every check must pass. The input is cast to
     * ViewFieldDataProvider without a test, so other objects throw ClassCastException.
     */
    static class ViewJoinCriteria implements Criteria
    {
        public Sandbox sandbox;
        public FieldDataProvider provider;

        public ViewJoinCriteria( Sandbox sandbox, FieldDataProvider provider )
        {
            this.sandbox = sandbox;
            this.provider = provider;
        }

        @Override
        public Object clone( )
        {
            return new ViewJoinCriteria( sandbox, provider );
        }

        @Override
        public boolean accepts( Object inObj )
        {
            ViewFieldDataProvider viewRecord = (ViewFieldDataProvider)inObj;

            if (provider instanceof ViewFieldDataProvider) {
                // Two view records match when hasSameKeys agrees; the checks below can still
                // reject the record when the provider is also of another kind they test.
                return viewRecord.hasSameKeys( (ViewFieldDataProvider)provider );
            }

            if (provider instanceof ProjectIDProvider) {
                // Key slot 0 holds the project. When getKey returns Long.MAX_VALUE the string key
                // is compared with the project id, or with the project of a task provider; if the
                // provider yields no task or project, nothing is rejected.
                long leftViewKey = viewRecord.getKey( 0 );

                if (leftViewKey == Long.MAX_VALUE) {
                    String viewKeyString = viewRecord.getKeyString( 0 );

                    if (provider instanceof BasicProjectInfoProvider) {
                        if (!viewKeyString.equals( ((BasicProjectInfoProvider)provider).getId() )) {
                            return false;
                        }
                    }
                    else if (provider instanceof TaskProvider) {
                        Task tsk = ((TaskProvider)provider).getTask();

                        if (tsk != null) {
                            Project prj = tsk.getProject();

                            if (prj != null) {
                                if (!viewKeyString.equals( prj.getId() )) {
                                    return false;
                                }
                            }
                        }
                    }
                }
                else {
                    if (leftViewKey != ((ProjectIDProvider)provider).getProjectID()) {
                        return false;
                    }
                }

                // A version of -1 on the view record skips the version comparison.
                int viewVersion = viewRecord.getVersion();

                if ((viewVersion != -1) && (viewVersion != ((ProjectIDProvider)provider).getVersion()))
                    return false;
            }

            if (provider instanceof TaskIDProvider) {
                // Key slot 2 is compared with the task id, or, for a string key, with the task's
                // external id.
                long leftViewKey = viewRecord.getKey( 2 );

                if (leftViewKey == Long.MAX_VALUE) {
                    String viewKeyString = viewRecord.getKeyString( 2 );

                    if (provider instanceof TaskProvider) {
                        Task tsk = ((TaskProvider)provider).getTask();

                        if (tsk != null) {
                            if (!viewKeyString.equals( tsk.getExternalId() )) {
                                return false;
                            }
                        }
                    }
                }
                else {
                    if (leftViewKey != ((TaskIDProvider)provider).getTaskId( )) {
                        return false;
                    }
                }
            }

            if (provider instanceof ResIDProvider) {
                // Key slot 3 is compared with the resource id, or, for a string key, with the
                // resource code.
                long leftViewKey = viewRecord.getKey( 3 );

                if (leftViewKey == Long.MAX_VALUE) {
                    String viewKeyString = viewRecord.getKeyString( 3 );

                    if (provider instanceof ResourceProvider) {
                        Resource res = ((ResourceProvider)provider).getResource( sandbox );

                        if (res != null) {
                            if (!viewKeyString.equals( res.getCode() )) {
                                return false;
                            }
                        }
                    }
                }
                else {
                    if (leftViewKey != ((ResIDProvider)provider).getResourceId( )) {
                        return false;
                    }
                }
            }

            if (provider instanceof PortfolioFolder) {
                // Key slot 6 must equal the folder's internal id.
                if (viewRecord.getKey( 6 ) != ((PortfolioFolder)provider).getInternalId( )) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Accepts view records that match the iterator provider's context as captured by copyGrabber
     * at construction. clone builds a new instance, which captures the grabber again instead of
     * reusing this snapshot.
     */
    static class ViewCriteria implements Criteria
    {
        public FieldIteratorProvider iterProvider;
        public Object filter;

        public ViewCriteria( FieldIteratorProvider iterProvider )
        {
            this.iterProvider = iterProvider;

            filter = iterProvider.copyGrabber( );
        }

        @Override
        public Object clone( )
        {
            return new ViewCriteria( iterProvider );
        }

        @Override
        public boolean accepts( Object inObj )
        {
            if (inObj instanceof ViewFieldDataProvider) {
                return iterProvider.matchesContext( (ViewFieldDataProvider)inObj, filter );
            }

            return false;
        }
    }

    @Override
    public int compareTo( Object other )
    {
        // Providers are ordered by comparing their string forms as names.
        return Util.compareNames( toString( ), other.toString( ) );
    }

    /**
     * Views with an object data field get a type-8 UserField that copies the source's data and
     * default operator, and an expression source also supplies a cloned formula; a failed clone
     * leaves the field without a formula. Other views get a new column-backed view field.
     */
    public Field copyField( FieldSandbox sandbox, Field from )
    {
        if( viewDefinition.findObjectDataField() != null )
        {
            UserField to = UserField.create( from.getProviderId(), from.getFieldId(), 8, from.getDataCopy(), 0, from.getDefaultOperator() );
            
            if (from instanceof ExpressionField)
            {
                try
                {
                    to.setFormula((ExpressionField)(from.clone()));
                } catch (Exception e) {}
            }

            return to;
        }
        else
        {
            return createViewField( from );
        }
    }

    /**
     * The column name is derived from the base name and made unique within this provider. The new
     * column gets edit mode 2, and the definition's max depth is raised with 4.
     */
    public Field createViewField( Field dummy )
    {
        String name = dummy.getBaseName();
        String newDpVal = Field.uniqueAgainstProvider( this, Field.toColumnName( name ) );
        
        com.selsaza.psnext.fieldengine.ViewField newField =
            new com.selsaza.psnext.fieldengine.ViewField( dummy.getProviderId(), dummy.getFieldId(), name, getViewName(), newDpVal, dummy.getDataCopy() );
            
        newField.getColDef().setEditMode( 2 );
        viewDefinition.updateMaxDepth( 4 );
        
        return newField;
    }

    public Field newField( FieldSandbox fieldSandbox, String initialText )
    {
        // A missing name becomes the bundle's base name plus the first free number, as
        // makeUniqueName produces it.
        if (initialText == null || initialText.length() == 0) initialText = makeUniqueName(fieldSandbox,messages.getString("NewFieldName"));

        if( viewDefinition.findObjectDataField() != null )
        {
            // Both branches take a new field id from the definition counter, so each call consumes
            // one id.
            Field newField = UserField.create
            (
                getFieldDataProviderId(), nextFieldId(), 8, new FieldStringData( fieldSandbox ), 0, FieldDataOperator.getParentOperator()
            );

            newField.setDefaultText( initialText );

            return newField;
        }
        else
        {
            String newDpVal = Field.uniqueAgainstProvider( this, Field.toColumnName( initialText ) );
            return new com.selsaza.psnext.fieldengine.ViewField( getFieldDataProviderId(), nextFieldId(), initialText, getViewName(), newDpVal );
        }
    }

    @Override
    public int nextFieldId( )
    {
        // Post-increment returns the counter's current value and then stores the next one. For
        // example, a counter at 5 returns 5 and holds 6 afterwards.
        return viewDefinition.nextFieldId++;
    }

    /**
     * The field is appended without the sort that initFrom performs; only view fields raise the
     * depth.
     */
    public void addField( Field field )
    {
        fieldList.add( field );

        if (field instanceof com.selsaza.psnext.fieldengine.ViewField) {
            viewDefinition.updateMaxDepth( 2 );
        }
    }

    /**
     * Pushes the current field list back into the definition and reports whether its max depth is
     * non-zero. Without a definition it returns false.
     */
    public boolean flushCounts( )
    {
        if( viewDefinition != null )
        {
            viewDefinition.setFields( fieldList );

            return viewDefinition.getMaxDepth( ) != 0;
        }
        else {
            return false;
        }
    }

    @Override
    public Field findOtherFieldByName( String name, Field except )
    {
        // Finds a field by base name while skipping the given one; unlike findFieldByName it
        // rejects a null name first.
        if (name == null) return null;

        ExtIterator i = fieldList.extendedIterator( );

        i.reset( );

        while (i.hasNext( )) {
            Field dataField = (Field) (i.next( ));

            if ((dataField != except) && Util.namesEqual( name, dataField.getBaseName( ) )) return dataField;
        }

        return null;
    }
    
    /**
     * Appends 1, 2, 3 and so on until isNameTaken rejects nothing, and never returns the bare
     * base. For example, base "Field" gives "Field1", or "Field2" when "Field1" is taken.
     */
    @Override
    public String makeUniqueName( FieldSandbox sandbox, String base ) {
        int count = 1;
        
        for (;;count++)
        {
            String candidate = base + count;
            
            if (!isNameTaken( sandbox, candidate, null ))
                return candidate;
        }
    }

    /**
     * Checks only the column names of DefaultField entries, comparing unquoted names without
     * regard to case; other kinds of field never block a name.
     */
    @Override
    public boolean isNameAvailable( String name ) {
        for (Iterator scan = fieldList.iterator( ); scan.hasNext( ); ) {
            Object field = scan.next( );

            if (field instanceof DefaultField) {
                ColDef err = ((DefaultField)field).getColDef();

                if ((err != null) && err.getUnquotedName( ).equalsIgnoreCase( name )) return false;
            }
        }

        return true;
    }

    public boolean replaceField( Field field, Field newField )
    {
        // The new field is added only when the old one was removed, and the result is the add
        // result.
        if (fieldList.remove( field )) {
            // The depth update happens only when the old field was in the list.
            viewDefinition.updateMaxDepth( 2 );

            return fieldList.add( newField );
        }

        return false;
    }

    public void reset( )
    {
    }

    /**
     * Copies the view's rows for a saved project with the id and version columns replaced. It runs
     * only for key-related views with a version-key column, and not for a version-0 project in an
     * unlocked definition.
     */
    public void saveProjectRef( Database connection, Project project, long oldId, int version, Map objAttached ) throws SQLException, ExtException
    {
        if (!(project.getVersion( ) == 0 && !viewDefinition.isLocked( )) && hasKeyRelation( ) && (pkColDef != null))
        {
            Long newId = null;

            // newId is set only when the project's internal id changed. For example, old id 100
            // and internal id 200 give newId 200, and then the copy runs only if the id column
            // holds internal ids.
            if (oldId != project.getInternalId()) newId = new Long(project.getInternalId());

            if ((newId == null) || idColDef.isInternalID( ))
            {
                Object idValue;

                // An external id column matches rows by the project's string id; otherwise rows
                // are matched by the old numeric id.
                if (idColDef.isExternalID( )) idValue = project.getId();
                else idValue = new Long(oldId);

                Integer newVersion = null;

                // The version replacement is set only when the version changed; otherwise
                // newVersion stays null.
                if (version != project.getVersion()) newVersion = new Integer(project.getVersion());

                TableDef targetDef = new ViewTableDef(viewDefinition);

                TableDef.ReplaceTableData[] replacers;

                // When attached objects are given and the owner column is of data type 8, a third
                // replacer rewrites its many-valued data.
                if ((objAttached != null) &&
                    (ownerColDef != null) &&
                    (ownerColDef.getDataType( ) == 8)) {
                    replacers = new TableDef.ReplaceTableData[ 3 ];
                    replacers[ 2 ] = new TableDef.ReplaceManyValuedTableData( ownerColDef.getUnquotedName( ), objAttached );
                }
                else {
                    replacers = new TableDef.ReplaceTableData[ 2 ];
                }

                replacers[ 0 ] = new TableDef.ReplaceTableData( idColDef.getUnquotedName(), idValue, newId, true );
                replacers[ 1 ] = new TableDef.ReplaceTableData( pkColDef.getUnquotedName(), new Integer(version), newVersion, true );
                targetDef.copyDataBetweenTablesWithOverrides( connection, connection, replacers );
            }
        }
    }

    /**
     * This nested ViewField shadows the package class of the same name inside this file, which is
     * why the rest of the file spells that class out with its full name.
     */
    private static class ViewField extends IndirectField
    {
        public static final long serialVersionUID = 3956122503343837586L;
        
        public ViewField()
        {
        }
        
        @Override
        public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
        {
            // After the superclass data, the stream must hold the base field and then the column
            // definition, in that order.
            super.readExternal( in );
            this.baseField = (Field) in.readObject();
            this.setColDef( (ColDef) in.readObject() );
        }
        
        // These operations are not supported here and return null.
        @Override
        public ExtIterator iterate( FieldSandbox sandbox, FieldDataProvider provider ) { return null; }
        @Override
        public FieldDataProvider mapProvider( FieldDataProvider provider ) { return null; }
        @Override
        public FieldDataProvider combineProvider( FieldDataProvider str, FieldDataProvider fdp ) throws FieldPutDataException { return null; }
    }

    private static class ViewNormalField extends ViewBasedNormalField
    {
        public static final long serialVersionUID = -5031193988460937191L;

        public ViewNormalField()
        {
        }
    }
    
    private static class ViewListField extends ViewBasedListField
    {
        public static final long serialVersionUID = -3245845739223396635L;

        public ViewListField()
        {
        }
    }
    
    private static class ViewDatedField extends ViewBasedDatedField
    {
        public static final long serialVersionUID = 3520241127220177376L;

        public ViewDatedField()
        {
        }
    }
    
    private static class ViewDistrField extends ViewBasedDistrField
    {
        public static final long serialVersionUID = -2588399102318992115L;

        public ViewDistrField()
        {
        }
    }
    
    /**
     * Returns the first field in sorted order whose base name matches; unlike
     * findOtherFieldByName, no field is excluded.
     */
    public Field findFieldByName( String name )
    {
        ExtIterator i = fieldList.cursor();

        i.reset();

        while (i.hasNext())
        {
            Field dataField = (Field)(i.current());

            if (Util.namesEqual( name, dataField.getBaseName() ))
                return dataField;

            i.next();
        }

        return null;
    }

    public Field lookupField(String name)
    {
        // Same lookup as findFieldByName.
        return findFieldByName(name);
    }
    
}
