package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.ForumFile;
import com.selsaza.psnext.collaboration.IssueObject;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.JobClassificationProvider;
import com.selsaza.psnext.fieldengine.OrganizationProvider;
import com.selsaza.psnext.fieldengine.ResIDProvider;
import com.selsaza.psnext.fieldengine.ResourceProvider;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.fieldengine.ViewField;
import com.selsaza.psnext.fieldengine.ViewFieldDataProvider;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.NewIDProcessor;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.projectplanner.BasicProjectInfoProvider;
import com.selsaza.psnext.projectplanner.FieldObjectData;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectIDProvider;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskIDProvider;
import com.selsaza.psnext.projectplanner.TaskProvider;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.servlet.ServletJobDefinition;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SolutionItem;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.IdentityHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

/**
 * This class represents the table name and column names, and field associations, for a data view.
 */
public class ViewDefinition
    implements Externalizable, Comparable, IIDColumnProvider, SolutionItem {

    //--- static/constant declarations
    
    static public ResourceBundle resourceBundle = ExtResourceBundle.getBundle("dbinterface.ViewDefinition");

    public static final long serialVersionUID = -586074357740921674L;
    
    public static class IIDDescriptor {
        public String label; // This is the label of the IID field itself.
        public int fieldId; // The base field id for this table, must be under 100.
        public int index;
        public String columnName; // This is the name of the IID as it appears in the table.
        public int length;
        public int ownerType;
        
        public IIDDescriptor(int index, String label, String columnName, int length, int ownerType) {
            this.index = index;
            this.fieldId = 98 - index;
            this.label = label;
            this.columnName = columnName;
            this.length = length;
            this.ownerType = ownerType;
        }
    }
    
    // Add new descriptors at the end so that the indexes stay the same.
    // IID field ids are 98 - index, so they must stay clear of generic view field ids.
    public static final IIDDescriptor[] iidDescriptors = {
        new IIDDescriptor(0, resourceBundle.getString("_Project_IID_") , "_Project_IID", 3, -1),
        new IIDDescriptor(1, resourceBundle.getString("_Version_ID_"), "_Version_IID", 4, -1),
        new IIDDescriptor(2, resourceBundle.getString("_Task_IID_"), "_Task_IID", 3, -1),
        new IIDDescriptor(3, resourceBundle.getString("_Res_IID_"), "_Res_IID", 3, -1),
        new IIDDescriptor(4, resourceBundle.getString("_Org_IID_"), "_Org_IID", 3, 8),
        new IIDDescriptor(5, resourceBundle.getString("_JobClass_IID_"), "_JobClass_IID", 3, 7),
        new IIDDescriptor(6, resourceBundle.getString("_Portfolio_IID_"), "_Portfolio_IID", 3, 19),
        new IIDDescriptor(7, resourceBundle.getString("_Issue_IID_"), "_Issue_IID", 3, 17),
        new IIDDescriptor(8, resourceBundle.getString("_Document_IID_"), "_Document_IID", 3, 22)
    };
	      
    static {
            // Make sure none of the IID descriptors would trample on generic view field ids.
            Verify.check(34 + ViewDefinition.iidDescriptors.length < 100,
            "Possible conflict between field ids for views. See Note.");
    }
    
    //--- instance data

    private LocalizableString localizedName;
    private long internalId;      // Unique internal id for this view (also used as provider id)
    public int nextFieldId = 100; // The next available unique field id
    private int type;             // The top level of the object model represented
    private String tableName;     // Database table name associated with all fields in this view
    private String comment;       // User comment for this data view
    private List viewFields;      // List of ViewFields
    private List otherFields;     // List of other fields of this view
    private AccessControlList accessControl;
    private boolean locked;       // User can not setup this data view

    // transient data
    private transient int maxDepth = 0;

    // Source and alias are only kept for import/export.
    private transient String sourceName;
    private transient String alias;

    private transient boolean visible = true;

    // Field cache
    // This is the field used to reference an object to get serialized data
    private transient ViewField objectDataField = null;

    //--- internalIdFields
    // Array of indexed column names that uniquely specifies a connection to an
    // object model level. Loaded on demand.
    public ViewField[] internalIdFields = null;

    //--- fields provider cache      
    public Map fieldCache = new HashMap();

        //--- constructors
        
    public ViewDefinition() {
    }

    /**
     * Constructor for view saved to disk.
     */
    public ViewDefinition(int theType) {
	this(theType, "", "");
    }

    public ViewDefinition(int theType, String name, String table) {
	updateMaxDepth(4);
                this.type = theType;
		setName(name);
		tableName = table;
		viewFields = new LinkedNodeList();
                otherFields = new LinkedNodeList();
		internalId = -1;
		locked = false;
        resetAccess();
	}


    /*
     * Constructor for new views, when pre-populating.
     * Table name may be null or empty string for no table mapping.
     */
    public ViewDefinition(String name, String table) {
		setName(name);
		tableName = table;
		viewFields = new LinkedNodeList();
		otherFields = new LinkedNodeList();
		internalId = -1;
		locked = false;
        resetAccess();
	}

    //-------------------------------------------------------------------------
    // Method Name :  ViewDefinition
    // Description : This constructor clones data in definitionToCopy.
    // A new unique internal id is assigned, a safe table name is derived from
    // the original one and a unique view name is taken from existingViews.
    //-------------------------------------------------------------------------

    public ViewDefinition(
		Sandbox sandbox,
		NamedItemList existingViews,
		ViewDefinition definitionToCopy) {

	    updateMaxDepth(4);

	    internalId = -100 - Client.nextTemporaryId();

        type = definitionToCopy.type;
        comment = definitionToCopy.comment;
        locked = definitionToCopy.locked;
        nextFieldId = definitionToCopy.nextFieldId;
        visible = definitionToCopy.visible;

        // Copy unique pieces from original, leaving everything else as is.
        // All fields must have their provider changed to point to this view's internal id.
        accessControl = new AccessControlList();
        accessControl.copyFrom(definitionToCopy.accessControl);

		setTableName(makeSafeTableName(sandbox, definitionToCopy.getTableName()));

		String base = definitionToCopy.getName();
		String actualName;

		int numSuffixStart;
		for (numSuffixStart = base.length() - 1;
		     numSuffixStart >= 0 && Character.isDigit(base.charAt(numSuffixStart));
		     --numSuffixStart) {}

		if (numSuffixStart != base.length() - 1 && numSuffixStart > 0) {
			// Trim off a numeric suffix (i.e. Abcd23 -> Abcd)
			actualName = base.substring(0, numSuffixStart + 1);
		} else {
			actualName = base + " ";
		}

		setName(existingViews.makeUniqueName(actualName));

        Map origFieldToNewField = new HashMap();
        if (definitionToCopy.viewFields == null) {
        	viewFields = new Vector();
        } else {
		viewFields = new Vector(definitionToCopy.viewFields.size());
		Iterator viewFieldIt = definitionToCopy.viewFields.iterator();
	       for (;viewFieldIt.hasNext();) {
       			ViewField origField = (ViewField) viewFieldIt.next();
       			ViewField newField = (ViewField) origField.clone();
       			newField.setIdentifier((String)null);
                newField.setFieldId(origField.getFieldId());
                newField.remapProvider(origField.getProviderId(), (int)internalId);
                newField.getColumnDef().setEditMode(3);
                if(  newField.getColumnDef().isIndexed() ) {
                    newField.getColumnDef().resetIndexName();
                }
       			viewFields.add( newField );
				origFieldToNewField.put(origField, newField); // map each clone to its original
            }

        // Only one instance of each internal id field per view.
        indexInternalIdFields();
        }
        if (definitionToCopy.otherFields == null || definitionToCopy.otherFields.isEmpty() ) {
            this.otherFields = new LinkedNodeList();
    	} else {
    	this.otherFields = new LinkedNodeList();
    	Iterator file = definitionToCopy.iterateOtherFields();
    	for (;file.hasNext();) {
                Field origIField = (Field)file.next();
                Field newField = (Field)origIField.clone();
                if (newField instanceof DefaultField) {
                    ((DefaultField)newField).setIdentifier((String)null);
                }
                newField.setFieldId(origIField.getFieldId());
                newField.remapProvider(origIField.getProviderId(), (int)internalId);
        		this.otherFields.add( newField );
        		origFieldToNewField.put(origIField, newField); // map each clone to its original
    	}
    	
    	// remap all the operands in expression fields.
    	Iterator oit = otherFields.iterator();
    	for (;oit.hasNext();) {
			Object ff = oit.next();
			if (ff instanceof ExpressionField) {
				((ExpressionField)ff).remapFields(origFieldToNewField);
			}
		}

        }
	}

    //-------------------------------------------------------------------------
    // Method Name :  ViewDefinition
    // Description : Copy Constructor. The copy keeps the internal id.
    //-------------------------------------------------------------------------

    public ViewDefinition(ViewDefinition toClone) {
        if (toClone != null) {
            this.localizedName = toClone.localizedName;
            this.visible = toClone.visible;
            this.internalId = toClone.internalId;
            this.nextFieldId = toClone.nextFieldId;
            this.type = toClone.type;
            this.tableName = toClone.tableName;
            this.comment = toClone.comment;
            this.locked = toClone.locked;
            this.maxDepth = toClone.maxDepth;

            if (toClone.viewFields == null) {
                this.viewFields = new Vector();
            } else {
                this.viewFields = new Vector(toClone.viewFields.size());
                Iterator viewFieldIt = toClone.viewFields.iterator();
                while (viewFieldIt.hasNext()) {
                    ViewField origField = (ViewField) viewFieldIt.next();
                    ViewField newField = (ViewField) origField.clone();
                    newField.setFieldId(origField.getFieldId());
                    if (origField.getColumnDef() != null) {
                        newField.getColumnDef().setEditMode(origField.getColumnDef().getEditMode());
                    }
                    this.viewFields.add(newField);
                }
            }

            // Other fields are shared with the original.
            if (toClone.otherFields == null || toClone.otherFields.isEmpty()) {
                this.otherFields = new LinkedNodeList();
            } else {
                this.otherFields = new LinkedNodeList();
                Iterator file = toClone.otherFields.iterator();
                while (file.hasNext()) {
                    this.otherFields.add(file.next());
                }
            }

            this.accessControl = new AccessControlList();
            this.accessControl.copyFrom(toClone.accessControl);
        }
    }

    /**
     * get the name.  Returns localizedName.getLocalized() if Util.getDisplayLocale() is not set,
     * or returns localizedName.getForLocale(Util.getDisplayLocale()) if it is set.
     *
     * @return the name, or an empty string when there is none
     */
    @Override
    public String getName() {
        if(localizedName != null) {
            if(Util.getDisplayLocale() != null) {
                return localizedName.getForLocale(Util.getDisplayLocale().getLanguage());
            } else {
                return localizedName.getLocalized();
            }
        }
        return "";
    }

    /**
     * set the name of this ViewDefinition.  This will set the value of the localized name.
     *
     * @param newName
     */
    @Override
    public void setName(String newName) {
        if(this.localizedName == null) {
            this.localizedName = new LocalizableString();
        }
        this.localizedName.setValue(newName);
    }

    /**
     * return true if every other field, or represented field, is
     * either bound to a column or has a default data source.
     * 
     * @return true if all fields are mapped with data sources.
     */
	public boolean isComplete() {
		Iterator itOtherFields = iterateOtherFields();
		DefaultField dfield;
		       for (;itOtherFields.hasNext();) {
		       		dfield = (DefaultField)itOtherFields.next();
		       		if( dfield instanceof ViewField ) {
						if ( ((ViewField)dfield).getField() == null && (((ViewField)dfield).getDefaultProvider() == null )) {
								return false;
						}
		       		} else if( dfield instanceof ExpressionField ) {
                        // expression fields need no default provider
                    }else{
		       			if ( dfield.getDefaultProvider() == null ) {
		       				return false;
		       			}
		       		}
		       	}
		return true;
	}

       /**
        * Adds a non-data-bound field, assigning a field id if it has none.
        */
       public void addField(Field F) {
           if( F.getFieldId() < 0 ){
               F.setFieldId(nextFieldId++);
           }

           otherFields.add(F);

    }

	/**
	 *  Removes the specified field from the other fields.
	 *  Returns true if it was found and removed.
	 */
	public boolean removeField( Object field ) {

		if( otherFields.remove(field) ) {
			return true;
		}
		return false;
	}

    public void setFields(List fList) {
            // remove all our viewfields that are not enabled
            Iterator it = viewFields.iterator();
            while(it.hasNext()) {
                ViewField vf = (ViewField)it.next();
                if(vf.enabled == false) {
                    it.remove();
                }
            }
            // now add all the others
            if (otherFields == null) {
                    otherFields = new LinkedNodeList();
                }
            otherFields.clear();
            it = fList.iterator();
            while(it.hasNext()) {
                DefaultField field = (DefaultField)it.next();
                normalizeField(field);
                if(field instanceof ViewField && ((ViewField)field).getColumnDef() != null ) {
                    viewFields.add(field);
                } else if (field.getFieldId() < 100) { // internal fields are skipped
                    continue;
                } else {
                    otherFields.add(field);
                }
            }
            indexInternalIdFields();
    }

        //-------------------------------------------------------------
        // Method Name :  clone
        // Description : Creates a copy of this view definition.
        //-------------------------------------------------------------
        @Override
        public Object clone() {
            return new ViewDefinition(this);
        }

        //-------------------------------------------------------------
        // Method Name :  getInternalId
        // Description : Returns this view's internal id.
        //-------------------------------------------------------------
        
        @Override
        public long getInternalId() {
            return internalId;
        }

        /**
         * Appends view fields and re-indexes the internal id fields.
         *
         * @param theList
         */
        public void addViewFields(List theList) {
            if(viewFields == null) {
                viewFields = new LinkedNodeList();
            }
            viewFields.addAll(theList);
            indexInternalIdFields();        // so that we make sure new view fields are indexed.
        }

        /**
         * Sets the internal id; -1 requests a new temporary id.
         *
         * @param id
         */
        public void initInternalId(long id) {
            if(id == -1) {
                this.internalId = -100 - Client.nextTemporaryId();
            } else {
                this.internalId = id;
            }
        }
        
        /**
         * Sets the internal id, stored as a negative value, and refreshes the field ids.
         */
        @Override
        public void setInternalId( long id ){
            if( id < 0 ) {
                internalId = id;
            } else {
                internalId= -id;
            }
            refreshIds();
        }

        //-------------------------------------------------------------
        // Method Name :  isVisible
        // Description : Returns true if this definition is currently visible
        //-------------------------------------------------------------
        public boolean isVisible() {
            return visible;
        }

        //-------------------------------------------------------------
        // Method Name :  setVisible
        // Description : Sets this view's visibility flag.
        //-------------------------------------------------------------
        public void setVisible(boolean isVisible) {
            visible = isVisible;
        }

        //-------------------------------------------------------------
        // Method Name : updateMaxDepth
        // Description : Updates this view's depth in the object
        // hierarchy.
        //-------------------------------------------------------------
        public void updateMaxDepth( int depth ){
            if( depth > maxDepth )
                maxDepth = depth;
        }

        //-------------------------------------------------------------
        // Method Name : resetDepth
        // Description :  Sets the depth to 0. Useful for starting a count.
        //-------------------------------------------------------------

        public void resetDepth(){
            maxDepth = 0;
        }

        //-------------------------------------------------------------
        // Method Name :  getMaxDepth
        // Description :  Returns this definition's current depth in the hierarchy.
        //-------------------------------------------------------------
        public int getMaxDepth(){
            return maxDepth;
        }

        //------------------------------------------------------------------------------
        // Method Name 	: isLocked()
        // Description  : Returns the value of Boolean locked. true indicates that
        // user can not setup this data view
        //------------------------------------------------------------------------------
        public boolean isLocked() {
            return locked;
        }


        //-------------------------------------------------------------
        // Method Name :  setLocked
        // Description :  Sets the locked flag.  This controls whether
        // users can modify this data view.
        //-------------------------------------------------------------

        public void setLocked(boolean isLocked) {
            locked = isLocked;
        }


        //--------------------------------------------------------------------------
        // Method Name :  uniqueName
        // Description : Retrieves a field name that is unique and which starts with newName.
        //--------------------------------------------------------------------------
    
        public String uniqueName( String newName ){
    
            if (findFieldByName(newName) != null) {
                    String appendString = Util.trimEnd(newName, " ");
                    if (!appendString.endsWith(" ")) {
                            appendString += " ";
                    }
                    int suffix = 2;
                    while (findFieldByName(appendString + suffix) != null) {
                            ++suffix;
                    }
                    return appendString + suffix;
            }
            return newName;
        }
    
        //-------------------------------------------------------------
        // Method Name : findFieldByName
        // Description :  Retrieves an existing field by name. Null
        // is returned if the field is not found.
        //-------------------------------------------------------------
    
        public Field findFieldByName( String name ){
    
            for (Iterator viewFieldIterator = viewFields.iterator();
                viewFieldIterator.hasNext(); ){
                    ViewField vf = (ViewField)viewFieldIterator.next();
                    if (vf.getName().equalsIgnoreCase(name))
                            return vf;
            }
            for (Iterator fieldIterator = otherFields.iterator();
                fieldIterator.hasNext(); ){
                    Field f = (Field)fieldIterator.next();
                    if (f.getName().equalsIgnoreCase(name))
                            return f;
            }
            return null;
        }

        //-------------------------------------------------------------
        // Method Name : getTableName
        // Description :   Retrieves the table name associated with
        // this view.
        //-------------------------------------------------------------

        public String getTableName(){
            return tableName;
        }


        //-------------------------------------------------------------
        // Method Name : setTableName
        // Description :  Sets this view's table name.
        //-------------------------------------------------------------
        public void setTableName(String value){
            tableName = value;
        }

        /** @return true if this view keeps its rows in a database table (it names one). */
        public boolean isPersisted(){
            return tableName != null && tableName.length() > 0;
        }


        //-------------------------------------------------------------
        // Method Name : getSourceName
        // Description :   Retrieves the source name associated with
        // this view.
        //-------------------------------------------------------------

        public String getSourceName(){
            return sourceName;
        }


        //-------------------------------------------------------------
        // Method Name : setSourceName
        // Description :  Sets this view's source name if none is set yet.
        //-------------------------------------------------------------

        public void setSourceName(String value){
            if (sourceName == null || sourceName.length() == 0)
                sourceName = value;
        }


        //-------------------------------------------------------------
        // Method Name : getAlias
        // Description :   Retrieves an alias to an external database
        // table.
        //-------------------------------------------------------------

        public String getAlias(){
            return alias;
        }


        //-------------------------------------------------------------
        // Method Name : setAlias
        // Description :  Sets this view's alias to an external
        // database table if none is set yet.
        //-------------------------------------------------------------

        public void setAlias(String value){
            if (alias == null || alias.length() == 0)
                alias = value;
        }


        //------------------------------------------------------------
        // Method Name :  getType
        // Description :  Gets level of Object model associated with
        // a view
        //------------------------------------------------------------

        public int getType(){ return type; }


        //------------------------------------------------------------
        // Method Name :  setType
        // Description :  Sets level of Object model associated with
        // a view
        //------------------------------------------------------------

        public void setType(int newType){ type = newType; }


        //------------------------------------------------------------
        // Method Name : toString()
        // Description :  Display name of view with tableName
        // in parens if it is not the same as the name.
        //------------------------------------------------------------

        @Override
        public String toString() {
                
            if( localizedName== null && tableName == null){
                return "";
            }else if( localizedName != null && tableName != null && tableName.equals(getName()) ){
                return getName();
            }else{
                return MessageFormat.format("{0} ({1})", getName(), tableName);
            }
        }


        //-------------------------------------------------------------
        // Method Name : getComment
        // Description :   Retrieves any comments on this view.
        //-------------------------------------------------------------
        public String getComment(){
            return comment;
        }


        //-------------------------------------------------------------
        // Method Name : setComment
        // Description :  Sets this view's comment string.
        //-------------------------------------------------------------
        public void setComment( String value){
                comment = value;
        }


        //-------------------------------------------------------------
        // Method Name : indexInternalIdFields
        // Description : Caches all the fields used to uniquely specify a connection to an
        // object model level in this data view.
        //-------------------------------------------------------------

        private void indexInternalIdFields() {

            internalIdFields = new ViewField[iidDescriptors.length];

            Iterator it = viewFields.iterator();
            while (it.hasNext()) {
                ViewField viewField = (ViewField)it.next();
                int type = internalIdTypeOf(viewField);
                if (type == -1) {
                    continue;
                }
                // Caching rules :
                //    *  Fields designated as internal ids replace any cached field.
                //    *	Otherwise only the first found of an iid category is cached.
                if (viewField.getColumnDef().isInternalID() || internalIdFields[type] == null) {
                    internalIdFields[type] = viewField;
                }
            }
        }

        // Determine the type of internalId field held by a view field.
        public static int internalIdTypeOf(ViewField viewField) {

            if (viewField.getField() instanceof InternalIDField) {
                return ((InternalIDField)viewField.getField()).iidType;
            } else if (viewField.getColumnDef().isInternalID()) {
                Verify.check(false,
                "Data View IID field has improper setter.\nNot of type ViewDefintion.internalIDField.");
                return -1;
            }

            // Failing that, we examine the data source for any known external iids.
            if (viewField.getColumnDef().isExternalID()) {
                Field f = viewField.getField();
                if (f.getProviderId() == 1) {
                    return 0;
                } else if (f.getProviderId() == 2) {
                    return 2;
                } else if (f.getProviderId() == 11
                         || f.getProviderId() == 6
                         || f.getProviderId() == 10) {
                    return 3;
                } else if (f.getProviderId() == 19) {
                    return 6;
                }
            }

            // Finally we look at the field id to see if it is one of the reserved IID ids.
            else if (viewField.getFieldId() < 100 && viewField.getFieldId() > 0) {
                return 98 - viewField.getFieldId();
            }
            
            return -1;
        }
        
        //-------------------------------------------------------------
        // Method Name :  getInternalIdField
        // Description :  Retrieves the field associated with
        // the specified IID field type.
        //-------------------------------------------------------------

        public DefaultField getInternalIdField(int index) {
            if (internalIdFields == null) {
                indexInternalIdFields();
            }

            if(index >= 0 && index < internalIdFields.length) {
                return internalIdFields[index];
            }

            return null;
        }



        //-------------------------------------------------------------
        // Method Name :  clearObjectDataCache
        // Description :  Sets the object data access cache to null so that another field can be found
        // if the view field data is modified.
        //-------------------------------------------------------------
        public void clearObjectDataCache(){
            objectDataField = null;
        }


        //-------------------------------------------------------------
        // Method Name :  findObjectDataField
        // Description :  Retrieves the view field bound to
        // Object Data
        //-------------------------------------------------------------

        public ViewField findObjectDataField(){

        if (objectDataField == null) {
            Iterator it = viewFields.iterator();
            while (it.hasNext()) {
                ViewField viewField = (ViewField)it.next();
                if (viewField.getFieldData() instanceof FieldObjectData) {
                    objectDataField = viewField;
                }
            }
        }

        return objectDataField;
    }


        //-------------------------------------------------------------
        // Method Name :  getObjectDataColDef
        // Description :  Returns the column def of the object data field, or null.
        //-------------------------------------------------------------
        public ColDef getObjectDataColDef(){
            if(	findObjectDataField() != null ) {
                return findObjectDataField().getColumnDef();
            }
            return null;
        }

        //-------------------------------------------------------------
        // Method Name : getColDefAt
        // Description : Return a ColDef for the supplied index or null
        //               if not found
        //-------------------------------------------------------------
        public ColDef getColDefAt(int index) {
            ColDef colDef = null;
            DefaultField df = getInternalIdField(index);
            if(df != null) colDef = df.getColumnDef();
            return colDef;
        }

        
    /**
      * Append a long value condition.
      * 
      * @param meta
      * @param q - the query to be appended to
      * @param cd
      * @param cValue
      */
    public void appendLongCondition(DBMetaData meta, StringBuffer q, ColDef cd, long cValue){
        String sValue = Long.toString(cValue);
        appendCondition( meta, q, cd, sValue);
    }
    
    /**
     * Append a String value condition.
     * 
     * @param meta
     * @param q        - the query to be appended to
     * @param cd
     * @param cValue   - note: a String.
     */
   public void appendStringCondition(DBMetaData meta, StringBuffer q, ColDef cd, String cValue){
       // Quotes inside the value are doubled to keep the literal intact.
       String escaped = cValue != null ? cValue.replace("'", "''") : null;
       String sValue = "'" + escaped + "'";
       appendCondition( meta, q, cd, sValue);
   }

	private void appendCondition(DBMetaData meta, StringBuffer q, ColDef cd, String value) {
		// The first condition opens the WHERE clause, later ones close the previous group.
		if( q.length() == 0) {
            q.append( "WHERE ( ");
        } else {
            q.append( " ) AND ( ");
        }
        
        q.append( cd.getFullName(meta) );
        q.append( " = " );
        q.append( value);
	}

    //------------------------------------------------------------
    // Method Name : addFieldAt
    // Description : select indicated IID field from data view and add to list if it exists.
    //------------------------------------------------------------


    private void addFieldAt(int index, List list) {
        DefaultField dF = getInternalIdField(index);
        if( dF != null) {
                list.add(dF);
        }
    }


    //--------------------------------------------------------------------------------------
    // Method Name :  getIdFields
    // Description :  Returns all IID fields belonging to the specified provider,
    // or null if there are none.
    //--------------------------------------------------------------------------------------
    public List getIdFields(FieldDataProvider fdp) {


        List returnList = new LinkedNodeList();


        if( fdp instanceof ProjectIDProvider){
            // track down project and version iids
            addFieldAt(0, returnList);
            addFieldAt(1, returnList);
        }

        if (fdp instanceof TaskIDProvider) {
            // track down task iids
            addFieldAt(2, returnList);
        }

        if (fdp instanceof ResIDProvider) {
            // track down resource iids
            addFieldAt(3, returnList);
        }

        if (returnList.isEmpty()) {
            return null;
        } else {
            return returnList;
        }
    }

    public static int getProjectVersion( FieldDataProvider fdp ) {

        int ver = ((ProjectIDProvider)fdp).getVersion();
        if(ver < 0) {
            ver = 0;
        }
        return ver;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Method Name : buildDeleteSql
    // Description : This creates a sql string that deletes all rows in
    // a given data view which are associated with the specified data provider.
    /////////////////////////////////////////////////////////////////////////////////////////////

    public String buildDeleteSql(DBMetaData meta, FieldDataProvider provider ){

        ColDef cd;

        StringBuffer q = new StringBuffer();

        if( provider instanceof ProjectIDProvider ) {
            cd = getColDefAt(0);
            if(cd == null) return null;
            if(cd.isInternalID()) {
                appendLongCondition(meta, q, cd, ((ProjectIDProvider)provider).getProjectID());
                cd = getColDefAt(1);
                if(cd != null && cd.isInternalID()) {
                    appendLongCondition(meta, q, cd, getProjectVersion(provider) );
                }				
            } else if(cd.isExternalID()) {
                if(!(provider instanceof BasicProjectInfoProvider)) return null;

                BasicProjectInfoProvider pip = (BasicProjectInfoProvider)provider;
                appendStringCondition(meta, q, cd, pip.getId());

                cd = getColDefAt(1);
                if(cd != null && cd.isInternalID()) {
                    appendLongCondition(meta, q, cd, getProjectVersion(provider));
                }				
            }

            if( provider instanceof TaskIDProvider) {
                cd = getColDefAt(2);
                if(cd == null) return null;
                if(cd.isInternalID()) {
                    appendLongCondition(meta, q, cd, ((TaskIDProvider)provider).getTaskId());
                } else if(cd.isExternalID()){
                    if(!(provider instanceof TaskProvider)) return null;
                    TaskProvider tp = (TaskProvider)provider;
                    appendStringCondition(meta, q, cd, tp.getTask().getName15());
                }				
            }			

        }

        if( provider instanceof ResIDProvider) {
            cd = getColDefAt(3);
            if(cd == null) return null;

            if(cd.isInternalID()) {
                appendLongCondition(meta, q, cd, ((ResIDProvider)provider).getResourceId());
            } else if(cd.isExternalID()){

                if(!(provider instanceof ResourceProvider)) return null;

                ResourceProvider rp = (ResourceProvider)provider;
                appendLongCondition(meta, q, cd, rp.getResource(Util.getSandbox()).getResourceNumber());
            }			
        }

        if( provider instanceof PortfolioFolder) {
            cd = getColDefAt(6);
            if(cd == null) return null;
            if(cd.isInternalID()) {
                appendLongCondition(meta, q, cd, ((PortfolioFolder)provider).getInternalId());
            } else if(cd.isExternalID()) {
                if(!(provider instanceof PortfolioFolder)) return null;
            }				
        }

        if(q.length() > 0 ){

            q.append( ")");


            try {
                q.insert( 0 , "DELETE FROM " + TableDef.getQualifiedTableName(meta, tableName) + " " );
                return q.toString();
            } catch (ExtException ex ) {
                Verify.reportException( ex, "Failed to create delete clause for view." ) ;
                return null;
            }
        }

        return null;
    }

    /**
     * This static method checks applicability of an internal ID field to a category table.
     *
     * @param cat int value representing the index of the IID descriptor
     * @param i int value representing the category (view type)
     */
    public static boolean isFieldApplicable(int cat, int i) {
        if( i < 0 || i >= 34 ) {
            return false;
        }
        switch (cat) {
        case 0 :
            return ( i == 1 || FieldListProvider.projectCategories[i] || i == 17 || i == 22 );
        case 1 :
            return ( i == 1 || FieldListProvider.projectCategories[i] );
        case 2 :
            return ( FieldListProvider.projectCategories[i] || i == 17 || i == 22 );
        case 3 :
            return FieldListProvider.resourceCategories[i];
        case 4 :
            return (FieldListProvider.organizationCategories[i] || i == 17 || i == 22 );
        case 5 :
            return ( FieldListProvider.jobClassificationCategories[i] && i != 10);
        case 6 :
            return ( i == 19 || i == 1 || FieldListProvider.projectCategories[i] );
        case 7 :
            return ( i == 17 );
        case 8 :
            return ( i == 22 );
        default :
            return false;
        }
    }

    /**
     *  Returns the view fields that identify a row: internal id fields and
     *  fields whose column is unique or an external or internal id.
     */
    public List getIdentifierFields() {
        List returnList = new LinkedNodeList();
        ViewField vf;
        Object o;
        Iterator it = viewFields.iterator();
        while (it.hasNext()) {
            vf = (ViewField)it.next();
            o = vf.getField();
            if (o instanceof InternalIDField) {
                returnList.add(vf);
                continue;
            } else if (o instanceof DefaultField) {
                ColDef cd = ((DefaultField)o).getColumnDef();
                if (cd != null && (cd.isUnique() || cd.isExternalID() || cd.isInternalID())) {
                    returnList.add(vf);
                    continue;
                }
            }
        }
        return returnList;
    }

    
    //--------------------------------------------------------------------------------------
    // Method Name :  copyViewFields
    // Description :  Creates and returns a copy of the view field list
    //--------------------------------------------------------------------------------------

    public List copyViewFields() {
        
        List newList = new LinkedNodeList();
        newList.addAll( viewFields );
        return newList;
        
    }
    //-----------------------------------------------------------------------------
    // Method Name :  findMatchingField
    // Description :  Tries to locate the supplied view field in this view's
    // view fields.
    //-----------------------------------------------------------------------------

    public ViewField findMatchingField(ViewField field) {
        Iterator it = viewFields.iterator();

        while (it.hasNext()) {
            ViewField currentField = (ViewField)it.next();

            if (currentField.getProviderId() != field.getProviderId()) {
                Verify.check(false, "Mismatched internalIDs when trying to find a field");
                return null;
            }

            if (currentField.getFieldId() == field.getFieldId()) {
                return currentField;
            }
        }
        return null;
    }



    //---------------------------------------------------------------------
    // Method Name : createUniqueIidField
    // Description :  Creates a unique index column.
    //---------------------------------------------------------------------
	public ViewField createUniqueIidField(){

		ViewField uniqueIidField = new ViewField(
			new UniqueInternalIDField(), (int)getInternalId(), 99);

		uniqueIidField.setColumnDef(new ColDef(
								"_Unique_IID",
								3,
								tableName,
								5));

		uniqueIidField.setOptionOne(true);
                uniqueIidField.setDefaultText(resourceBundle.getString("_Unique_IID"));
		uniqueIidField.enabled = true;

		return uniqueIidField;
	}

    //---------------------------------------------------------------------
    // Method Name :  getDataFields
    // Description :  Returns the view fields that have a column and are
    // bound to a data source, a default provider or a pick list.
    //---------------------------------------------------------------------

    public List getDataFields() {
        List returnList = new LinkedNodeList();
        ViewField viewField;
        Iterator it = viewFields.iterator();

        while (it.hasNext()) {
            viewField = (ViewField)it.next();

            boolean isNotBound = viewField.getField() == null &&
            viewField.getDefaultProvider() == null &&
            !viewField.hasPickList();

            if (isNotBound || viewField.getColDef() == null) {
                continue;
            }

            returnList.add(viewField);
        }

        return returnList;
    }

    //---------------------------------------------------------------------
    // Method Name :  allPrimaryKeysBound
    // Description :  Determines if all primary keys in this view have
    // been pointed at a source.
    //---------------------------------------------------------------------

    public boolean allPrimaryKeysBound() {
        Iterator it = viewFields.iterator();
        while (it.hasNext()) {
            ViewField viewField = (ViewField)it.next();

            if (	viewField.getColDef() != null
                    && viewField.getColDef().isPrimaryKey()
                    && viewField.getField() == null
                    && viewField.getDefaultProvider() == null) {
                            return false;
            }
        }
        return true;
    }


    //---------------------------------------------------------------------
    // Method Name :  hasPrimaryKey
    // Description :  Determines if this view contains a primary key
    //---------------------------------------------------------------------

    public boolean hasPrimaryKey() {
        Iterator it = viewFields.iterator();
        while (it.hasNext()) {
            ViewField field = (ViewField)it.next();

            if (	field.getColDef() != null
                    && field.getColDef().isPrimaryKey() ) {
                            return true;
            }
        }
        return false;
    }

    //---------------------------------------------------------------------
    // Method Name :  hasExternalOrInternalId
    // Description :  Determines if this view contains an internal or external ID piece of data.
    //---------------------------------------------------------------------
    public boolean hasExternalOrInternalId(){
        
        Iterator it = viewFields.iterator();
        while( it.hasNext() ) {
            ViewField field = (ViewField)it.next();

            ColDef cd = field.getColDef();
            if( cd.isExternalID() || cd.isInternalID() ){
                return true;
            }                
        }
        return false;
    }

    //---------------------------------------------------------------------
    // Method Name :  getPrimaryKeyFields
    // Description :  Retrieve a list of all primary key fields in this
    // view.
    //---------------------------------------------------------------------

    public List getPrimaryKeyFields(){
        List returnList = new LinkedNodeList();
        Iterator it = viewFields.iterator();
        while( it.hasNext() ) {
            ViewField viewField = (ViewField)it.next();
            if (   viewField.getColDef().isPrimaryKey() ){
                returnList.add(viewField);
            }
        }

        return returnList;
    }


    //---------------------------------------------------------------------
    // Method Name :  create
    // Description  :  Static factory for creating Data Views at arbitrary times.
    //---------------------------------------------------------------------
    public static ViewDefinition create(int theType, String theViewName, List columnList ){
	return new ViewDefinition(theType, theViewName, columnList);
    }

    //---------------------------------------------------------------------
    // Method Name : ViewDefinition()
    // Description  :  Constructor used exclusively by create()
    //---------------------------------------------------------------------
    private ViewDefinition(int theType, String theViewName, List columnList ){
	        type = theType;
		tableName =  theViewName;
		viewFields = columnList;

		for (ListIterator viewIterator = viewFields.listIterator(); viewIterator.hasNext();) {
			FieldDataProviderView.Column column = (FieldDataProviderView.Column)viewIterator.next();
                viewIterator.set(new ViewField(column,nextFieldId++));
            }
	        resetAccess();
    }


    //-------------------------------------------------------------
    // Method Name :  refreshIds
    // Description :  Arranges for a new internal view definition id if it has none
    // and maps all view fields to this view.
    //-------------------------------------------------------------
    public void refreshIds(){

            if (internalId >= -1) {
                    internalId = -100 - Client.nextTemporaryId();
            }

            for( Iterator viewFieldIterator = viewFields.iterator(); viewFieldIterator.hasNext(); ){

                    ViewField viewField = (ViewField)viewFieldIterator.next();
                    normalizeField(viewField);
            }
    }

    //-------------------------------------------------------------
    // Method Name :  remapReferences
    // Description :  Maps references to fields used by this data view in all field levels,
    // to make sure links are still good after an operation.
    //-------------------------------------------------------------
    public void remapReferences(Map oldToNewIdMap, Set skippedItems) {
        Iterator viewFieldIterator = viewFields.iterator();
        for(; viewFieldIterator.hasNext(); ){
            ViewField viewField = (ViewField)viewFieldIterator.next();
            viewField.remapIds(oldToNewIdMap, skippedItems);
        }
        if (otherFields != null) {
            Iterator fieldIterator = otherFields.iterator();
            for(; fieldIterator.hasNext(); ){
                    DefaultField field = (DefaultField)fieldIterator.next();
                    field.remapIds(oldToNewIdMap, skippedItems);
            }
        }
    }
    /**
     * Resets the index names of all indexed view field columns.
     */
    public void resetIndexNames() {

        ViewField viewField = null;
        for( Iterator viewFieldIterator = viewFields.iterator(); viewFieldIterator.hasNext(); ){

                viewField = (ViewField)viewFieldIterator.next();
                if( viewField.getColDef().isIndexed() ) {
                    viewField.getColDef().resetIndexName();
                }
        }

    }

    //-------------------------------------------------------------
    // Method Name :  writeExternal
    // Description :  Saves the definition.
    //-------------------------------------------------------------

    @Override
    public void writeExternal( ObjectOutput out ) throws IOException {

                // format version 8
                out.writeInt( 8 );
                out.writeObject(localizedName);
                out.writeObject(viewFields);
                out.writeInt( type );
                out.writeObject(tableName);
                out.writeLong( nextFieldId );
                out.writeLong( internalId );
                out.writeObject(comment);
                out.writeObject( accessControl );
                out.writeObject( internalIdFields );
                out.writeObject(otherFields);
                out.writeBoolean(locked);
                resetDepth(); // reset right after the save

        }

    //-------------------------------------------------------------
    // Method Name : readExternal
    // Description : Reads the definition; versions up to 5 use the legacy format.
    //-------------------------------------------------------------

    @Override
    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {

        int rev = in.readInt();
        if( rev > 5 ) {
            Object name=in.readObject();
            if (name instanceof String) setName((String)name); else localizedName=(LocalizableString)name;
            viewFields = (List)in.readObject();
            type = in.readInt();
            tableName = (String)in.readObject();
            nextFieldId = (int)in.readLong();
            internalId = in.readLong();
            comment = (String)in.readObject();
            accessControl = (AccessControlList)in.readObject();
            internalIdFields = (ViewField[])in.readObject();
            otherFields = (List)in.readObject();
			if (rev > 6) {
				locked = in.readBoolean();
			} else {
				locked = false;
			}
        } else {
            readLegacyFormat(rev, in);
        }
    }

	private void readLegacyFormat(int rev, ObjectInput in ) throws IOException, ClassNotFoundException {
		setName((String)in.readObject());
		viewFields = (List)in.readObject();
		type = in.readInt();
		tableName = (String)in.readObject();

                // list of IID subscripts, terminated by a negative value
                int subscript = in.readInt();
                boolean[] subscriptBits = new boolean[iidDescriptors.length];
		for (;subscript>=0; subscript = in.readInt()) {
			if (subscript < iidDescriptors.length)
				subscriptBits[subscript] = true;
		}

		nextFieldId = (int) in.readLong();
		internalId = in.readLong();
                comment = (String)in.readObject();
		boolean addDefaultIIDs = in.readBoolean();
		boolean primaryKeyStatus = false;
                int driverId=0;
                if (rev > 1) {
                    accessControl = (AccessControlList)in.readObject();
                    primaryKeyStatus = in.readBoolean();
                    if (rev > 2) {
                        otherFields = (List)in.readObject();
                    }
                }else{
        		resetAccess();
            		otherFields = new LinkedNodeList();
                }

                if (rev > 4) {
                    // two flags that are no longer used
                    in.readBoolean();
                    in.readBoolean();
                }
                
                if (rev < 4) {
                    ListIterator it = viewFields.listIterator();
                    while (it.hasNext()) {
                        ViewColumn o = (ViewColumn)it.next();
                        ViewField importField = new ViewField( o );
                        normalizeField(importField);
                        it.set(importField);
                    }
                    otherFields = new LinkedNodeList();
                }
                
                // Add the internal IID fields recorded for this view.
                if (subscriptBits != null && addDefaultIIDs) {
                    for(int i = 0; i < iidDescriptors.length; i++) {
                        if (subscriptBits[i] && isFieldApplicable(i,type)) {
                            viewFields.add( createInternalIdField(i, primaryKeyStatus) );
                        }
                    }
                }
		    }

    public void addDefaultFields(boolean bindForPrimaryKey) {
        appendDefaultFields(viewFields, bindForPrimaryKey);
    }

	public void appendDefaultFields(List vf, boolean bindForPrimaryKey) {
        for (int i=0; i < iidDescriptors.length; i++) {
			if( isFieldApplicable(i,type)) {
				vf.add( createInternalIdField(i, bindForPrimaryKey) );
            }
        }
	}

	public int getCreationState(int tableType, boolean bindForPrimaryKey) {
		//       0 - none of the internal id fields owned by this table type are present.
		//       1 - all of them are present and no other internal id fields are present.
		//       2 - some of them are missing and no other internal id fields are present,
		//           or all are present for table type 4.
		//      -1 - some of them are missing and other internal id fields are present.
		//      -2 - all of them are present and other internal id fields are present,
		//           or the table type is 0.
		// bindForPrimaryKey counts as other fields being present.
		
		if (tableType==0) return -2;

		boolean noInternal = false;
		boolean missingSome = false;
		boolean extraNoise = bindForPrimaryKey;
		for (int i=0; i < iidDescriptors.length; i++) {
			if (isFieldApplicable(i,tableType)) {
				if (iidDescriptors[i].ownerType == tableType || (iidDescriptors[i].ownerType == -1 && isStandardType())) {
					if (getInternalIdField(i)==null) missingSome = true;
					else noInternal = true;
				}
			} else {
				if (getInternalIdField(i)==null) continue; else extraNoise = true;
            }
        }
		return (noInternal? (missingSome? (extraNoise? -1 : 2) : (extraNoise? -2 : (tableType == 4 ? 2 : 1))) : 0);    
	}

	private boolean isStandardType() {
		return (type != 17 && type != 22);
	}

    public Object createInternalIdField(int iidType, boolean makePrimaryKey) {
	
		InternalIDField field = new InternalIDField( type, iidDescriptors[iidType].index, iidDescriptors[iidType].label,
                    iidDescriptors[iidType].columnName, tableName, iidDescriptors[iidType].length);

        ViewField aField = new ViewField(field, (int)internalId, iidDescriptors[iidType].fieldId );
		if( makePrimaryKey && (iidDescriptors[iidType].ownerType == type || (iidDescriptors[iidType].ownerType == -1 && isStandardType())) ) {
			aField.getColDef().setPrimaryKey(true);
        }
		aField.enabled = true;
		return aField;
	}

    //-------------------------------------------------------------
    // Method Name :  iterateOtherFields
    // Description :  Returns an iterator over the other fields
    // contained in this data view.
    //-------------------------------------------------------------

    public Iterator iterateOtherFields(){
        if (otherFields != null) {
            return otherFields.iterator();
        } else {
            return new LinkedNodeList.EmptyListItr();
        }
    }

    public List getOtherFields() {
        return otherFields;
    }

     public void normalizeField(DefaultField field ) {

         if( field.getProviderId() != internalId ) {
             field.remapProvider( field.getProviderId(), (int)internalId);
         }
         if( field.getFieldId() < 0 ) {
             field.setFieldId( nextFieldId++ );
         }
         if( field.getColumnDef() != null ) {
             field.getColumnDef().setUnquotedTableName(tableName);
         }

     }
    
    public void resetAccess() {
        accessControl = new AccessControlList();
        AccessControlList acl = null;
        if (Util.hasSandbox()) {
            acl = Client.getAccessControlList(Util.getSandbox(), "AccessViewDefBundle");
        }
        if (acl != null) {
            accessControl.clear();
            accessControl.copyFrom(acl);
            return;
        }
        AccessItem all = new AccessItem(-99, -99L, 65535L);
        accessControl.addItem(all);
    }

    public AccessControlList getAccessControl() {
        return accessControl;
    }

    public boolean resolveReferences(FieldSandbox fsx, HashSet unused) {
        boolean ret = true;
        if (accessControl!=null) {
            accessControl.resolveUsers(((Sandbox)fsx).getUserList(), (Sandbox)fsx);
        }
        objectDataField = null;
        if (viewFields!=null) {
            ListIterator lit = viewFields.listIterator();
            while (lit.hasNext()) {
                if (!((ViewField)lit.next()).validateWith(fsx,unused)) {
                    ret = false;
                }
            }
        }
        return ret;
    }

    @Override
    public boolean referencesItem(Object wso) {
        if (wso instanceof ViewDefinition &&
            ((ViewDefinition)wso).getInternalId()==getInternalId()) return true;
        if (viewFields!=null) {
            for (ListIterator lit = viewFields.listIterator(); lit.hasNext(); ) {
                ViewField vfo = (ViewField)lit.next();
                if(vfo.referencesItem(wso)) {
                    return true;
                }
                // The source field of a view field is checked as well.
                if (vfo.sourceField!=null && Field.refersTo(vfo.sourceField, wso)) {
                    return true;
                }
            }
        }
        if (otherFields!=null) {
            for (ListIterator lit = otherFields.listIterator(); lit.hasNext(); ) {
                if( ((Field)lit.next()).referencesItem(wso) ) {
                    return true;
                }
            }
        }
        if( accessControl.referencesItem(wso) ) {
            return true;
        }
        return false;
    }


    public boolean resolveAllReferences(Sandbox sbx) {
        return resolveReferences(sbx, new HashSet());
    }
    
    @Override
    public SerializableReferenceProvider resolve(Sandbox sb) {
        ViewDefinition vid = null;
        if (sb.getResolveMode()==ResolveMode.BY_ID) vid = sb.findViewDefinitionById(internalId);
        else vid = sb.findViewDefinitionByName(getName());
        if (sb.getUnresolvableMode()==UnresolvableMode.KEEP && vid==null) vid = this;
        return vid;
    }

    public List getViewFields() {
        return viewFields;
    }

    /** @return the view field at the index, or null when the view has no such field. */
    public DefaultField getField(int index) {
        if (viewFields == null || index < 0 || index >= viewFields.size()) {
            return null;
        }
        return (DefaultField) viewFields.get(index);
    }

    /** @return the provider id of the view's data, which is the view's internal id. */
    public int getProviderId() {
        return (int) internalId;
    }

    /** @return the top level of the object model the view represents (see {@link #getType()}). */
    public int getKind() {
        return type;
    }

    //-------------------------------------------------------------
    // Method Name :  compareTo
    // Description :  Compares two view definitions. Equal internal ids give 0;
    // equal names are ordered by internal id; otherwise the name is compared
    // with the other object's string form.
    //-------------------------------------------------------------
    @Override
    public int compareTo(Object obj) {

        if (obj instanceof ViewDefinition) {
            ViewDefinition ovd = (ViewDefinition)obj;
            if( ovd.internalId == internalId ) {
                return 0;
            }
            int res = Util.compareNames( getName(), ovd.getName() );
            if( res == 0 ) {
                return (internalId < ovd.internalId ? -1 : 1);
            }
        }

        return getName().compareTo(obj.toString());
    }

    /**
     * Makes a table name that is neither used by a view definition of the sandbox nor
     * by an existing table in the database. A trailing numeric suffix is dropped and
     * a new "_n" counter suffix is added when needed.
     *
     * @param sbx
     * @param originalText
     * @return the safe table name
     */
    public static String makeSafeTableName(Sandbox sbx, String originalText ) {
        String trimmed = originalText.trim();
        String str = Util.toSafeIdentifier(trimmed);
        //Cannot be anything but a letter, so preface with N:
        if(str.length() == 0 || Character.isDigit(str.charAt(0)) ) {
            str = "N" + str;
        }

        // Examine the suffix.  We need it chopped if it is a number, we need it undisturbed if it is not:
        int suffixIdx = str.lastIndexOf('_');
        boolean hadNumericSuffix = false;
        if( suffixIdx != -1 && suffixIdx != str.length()-1 ) {
            int startOfPossibleNumber = suffixIdx+1;
            int endOfNumber = startOfPossibleNumber;

            while( endOfNumber < str.length() && Character.isDigit(str.charAt(endOfNumber)) ) {
                endOfNumber++;
            }
            if( endOfNumber == str.length() ) {
                // The string ended on a number.  Truncate and begin again:
                str = str.substring(0, suffixIdx);
                hadNumericSuffix = true;
            }
        }
        
        final int maxLength = 18;
        // Table name must be within length limit:
        int counter = 1;
        if( str.length() > maxLength ) {
            str = str.substring(0, maxLength );
        }
        String newTableName = str;


        boolean hasSameTableName =  hadNumericSuffix == false
                                    && sbx.findViewDefinitionByTable(newTableName) == null
                                    && DBSchema.findTableDef(newTableName) == null;

         boolean isOK = hasSameTableName;
         while(isOK == false ) {
             String suffix = "_" + Integer.toString(counter );
             if( str.length()+suffix.length() > maxLength ){
                 str = str.substring(0, maxLength - suffix.length() );
             }
             newTableName = str + "_" + Integer.toString(counter++);

             hasSameTableName = sbx.findViewDefinitionByTable(newTableName) == null
                    && DBSchema.findTableDef(newTableName) == null;
             
             isOK = hasSameTableName;
         }
        
        return newTableName;
    }

   
    
    //---------------------------------------------------------------------
    // Inner Class: InternalIDField
    // Description :  This field represents an internal id column of a view.
    // Its value is taken from the project, version, task, resource or other
    // object of the data provider.
    //---------------------------------------------------------------------
    static public class InternalIDField
    extends DefaultField {

        public static final long serialVersionUID = 6417011833392386030L;

        // The "Array index" of this field in iidDescriptors
        public int iidType;

        public InternalIDField() {
        }

        public InternalIDField(int theType,
        int internalIdIndex,
        String colLabel,
        String colName,
        String tableName,
        int typeFlagsLen ) {

            this(theType, internalIdIndex, colLabel );
            setColumnDef( new ColDef(
            colName,
            typeFlagsLen,
            tableName,
            512));
        }


        private InternalIDField(int theType,
        int theIidType,
        String colLabel) {

            super(theType,
            -1,
            0,
            null,
            colLabel,
            null,
            new FieldDoubleData(),
            FieldDataOperator.getDefault());

            iidType = theIidType;
        }

        public int getIidType() {
            return iidType;
        }

        // The clone keeps the iid type and a copy of the column definition.
        @Override
        public Object clone(){

            ColDef cd = new ColDef(getColumnDef());

            DefaultField df = new InternalIDField(getProviderId(),
                iidType,
                getBaseName());

            df.setColumnDef(cd);
            return df;
        }


        //------------------------------------------------------------
        // Method Name : isWritable
        // Description :  Always true.
        //------------------------------------------------------------

            @Override
            public boolean isWritable(
			FieldSandbox sbx,
			FieldDataProvider dataProvider,
			Slot sourceSlot,
			FieldContext context)
            {
		return true;
            }

        //------------------------------------------------------------
        // Method Name : storeData
        // Description : IID fields can not be written.
        //------------------------------------------------------------
            @Override
            public void storeData(
			FieldSandbox sbx,
                                        FieldDataProvider dataProvider,
			FieldData newData,
			Slot targetSlot,
			FieldContext context)
            throws FieldPutDataException {

                throw new FieldPutDataException("Trying to putData in to IID field.  Data now kept in mini data block");
		}

        //------------------------------------------------------------
        // Method Name :  fetchData
        // Description :  Retrieves the internal id of the requested type
        // from the data provider, or null.
        //------------------------------------------------------------

            @Override
            public FieldData fetchData(
			    FieldSandbox sbx,
			    FieldDataProvider dataProvider,
			    Slot targetSlot) {

		FieldData data = null;

                if (dataProvider instanceof ViewFieldDataProvider) {
                    throw new RuntimeException("IID field no longer supports getting data from View Categories.");
                }

                switch(iidType){
                    case 0:
                        if( dataProvider instanceof ProjectIDProvider ) {
                            data = new FieldDoubleData(sbx,
                            ((ProjectIDProvider)dataProvider ).getProjectID() );

                        } else if ( dataProvider instanceof TaskProvider ) {
                            Task task = ((TaskProvider)dataProvider).getTask();
                            data = new FieldDoubleData(sbx,
			    task.getProject().
			    getInternalId() );
			} else if ( dataProvider instanceof IssueObject ) {
				data = new FieldDoubleData(sbx,
						((IssueObject)dataProvider ).getProjectId() );
			} else if ( dataProvider instanceof ForumFile ) {
				data = new FieldDoubleData(sbx,
						((ForumFile)dataProvider ).getProjectId() );
			}
                        break;

                    case 1:
                        if( dataProvider instanceof ProjectIDProvider ) {
            
                            data = new FieldDoubleData(sbx,
                                ViewDefinition.getProjectVersion( dataProvider ) );
                            
                        } else if ( dataProvider instanceof TaskProvider ) {
                            
                            Task task = ((TaskProvider)dataProvider).getTask();
                            data = new FieldDoubleData(sbx, 
                                task.getProject().getVersion() );
                        }
                        break;

                    case 2:
			if( dataProvider instanceof TaskIDProvider ) {
			    data = new FieldDoubleData(sbx,
				    ((TaskIDProvider)dataProvider).getTaskId
				    () );
			} else if ( dataProvider instanceof TaskProvider ) {
			    Task task = ((TaskProvider)dataProvider).getTask();
			    data = new FieldDoubleData(sbx,
				    task.getInternalId() );

			} else if ( dataProvider instanceof IssueObject ) {
		    	    data = new FieldDoubleData(sbx, ((IssueObject)dataProvider ).getTaskId() );
			} else if ( dataProvider instanceof ForumFile ) {
				data = new FieldDoubleData(sbx, ((ForumFile)dataProvider ).getTaskId() );
			}


                        break;

					case 3:
						if( dataProvider instanceof ResIDProvider ) {
							data = new FieldDoubleData(sbx, ((ResIDProvider)dataProvider).getResourceId());
						}
                		break;
											
            		case 4:
                		if( dataProvider instanceof OrganizationProvider ) {
					Organization org = ((OrganizationProvider)dataProvider).getOrganization();
					if(org != null)
                    		       	data = new FieldDoubleData(sbx, org.getInternalId());
				} else if ( dataProvider instanceof IssueObject ) {
					data = new FieldDoubleData(sbx, ((IssueObject)dataProvider ).getOrganizationId() );
				} else if ( dataProvider instanceof ForumFile ) {
					data = new FieldDoubleData(sbx, ((ForumFile)dataProvider ).getOrganizationId() );
				}
                		break;
           
            		case 5:
          	      		if( dataProvider instanceof JobClassificationProvider ) {
                   	     		JobClassification jc = ((JobClassificationProvider)
							dataProvider).getJobClassification();
					if(jc != null)
						data = new FieldDoubleData(sbx, jc.getInternalId());
				}
                		break;

            		case 6:
                		if( dataProvider instanceof PortfolioFolder ) {
					data = new FieldDoubleData(sbx, ((PortfolioFolder)dataProvider).getInternalId());
				} else {
					Project project = null;
					if (dataProvider instanceof TaskProvider ) {
						Task task = ((TaskProvider)dataProvider).getTask();
						if (task != null) {
							project = task.getProject();
						}
					} else if (dataProvider instanceof BasicProjectInfoProvider ) {
						project = ((BasicProjectInfoProvider)dataProvider).getProject();
					}
					
					if (project != null) {
						PortfolioFolder folder = project.getPortfolioFolder();
						if (folder != null) {
							data = new FieldDoubleData(sbx, folder.getInternalId());
						}
					}
				}
                		break;
			case 7:
				if( dataProvider instanceof IssueObject ) {
                    data = new FieldDoubleData(sbx, ((IssueObject)dataProvider).getInternalId());
                }
                break;

			case 8:
				if( dataProvider instanceof ForumFile ) {
					data = new FieldDoubleData(sbx, ((ForumFile)dataProvider).getInternalId());
				}
                		break;
                }

                return data;
            }

            @Override
            public void writeExternal(ObjectOutput out) throws IOException {
                super.writeExternal( out );
                out.writeInt(iidType);
                out.writeObject( getColumnDef() );
            }


            @Override
            public void readExternal( ObjectInput in )
            throws IOException, ClassNotFoundException {

                super.readExternal(in);
                iidType = in.readInt();
                setColumnDef( (ColDef)in.readObject() );
            }
    }


    /*
     * Field whose value is a newly allocated unique id each time it is read.
     * Storing data into it is ignored.
     */
    public static class UniqueInternalIDField extends DefaultField {
        
        public static final long serialVersionUID = 6417011833392386031L;

        public UniqueInternalIDField() {

            super(	0,
                        -1,
                        0,
                        ViewDefinition.resourceBundle,
                        "_Unique_IID",
                        null, // it's never bound.
                        new FieldDoubleData(),
                        FieldDataOperator.getDefault());

            setOptionOne(true);
	}

        @Override
        public Object clone(){
                UniqueInternalIDField cloned = new UniqueInternalIDField();
                return cloned;
        }

        @Override
        public void storeData(FieldSandbox sbx, FieldDataProvider dataProvider,FieldData newData, Slot targetSlot, FieldContext context) throws FieldPutDataException {
            // none.
        }

        @Override
        public FieldData fetchData(FieldSandbox sbx, FieldDataProvider dataProvider, Slot targetSlot) {
            long newId = -99L;
            Sandbox lgs = (Sandbox)sbx;
            try{
            if(lgs.getDatabase() != null) {
                newId = NewIDProcessor.getNewIdFromDb(lgs.getDatabase(), lgs.getSessionData(), 1, "generic");
            } else {
                newId = NewIDProcessor.getNewId(lgs.getSessionData(), lgs.getRequestHeader(), 1);
            }
            } catch (ExtException ex){
                throw new RuntimeException("Error trying to get Unique IID for view.", ex);
            }
            return new FieldDoubleData(lgs, newId);
        }
    }

	// Assigns ids and names to view definitions stored in old generate-view jobs and updates the jobs.
	public static void convertLegacyViewDefinitions(ObjectOutputStream out, Sandbox sbx, Database con,SessionData sessionData) throws ExtException {

		int oocount = 0;
		try {
			LinkedNodeList ll = new LinkedNodeList();

			boolean top = PersistentObject.selectFromDB(con, ll, null, ServletJobDefinition.class.getName());

			if (top){

                final Iterator it = ll.iterator();

                for (; it.hasNext();) {

                    ServletJobDefinition jd = (ServletJobDefinition)it.next();
                    if (jd.jobType == 2) {
                        ListIterator lit = ((GenerateView.Params)jd.parameters).items.listIterator();
                        if (lit.hasNext()) {
                            GenerateView.ViewDefItem vi = (GenerateView.ViewDefItem)lit.next();
                            ViewDefinition vd = vi.getDefinition();
                            if (vd.getInternalId() == 0) {
                                String vname = vd.getTableName();
                                ViewDefinition vced = sbx.findViewDefinitionByTable(vname);

                                if (vced != null) {
                                    vi.definition = vced;

                                } else {

                                    final String n = jd.getName();

                                    vd.setInternalId(-100 - NewIDProcessor.getNewIdFromDb(con, sessionData, 1, "generic"));

                                    String uniqueName = null;
                                    if (sbx.getViewDefinitionList().getItemList().getByName(n)!=null)
                                        uniqueName = sbx.getViewDefinitionList().getItemList().makeUniqueName(n);
                                    vd.setName(uniqueName!=null?uniqueName:n);
                                    vd.resolveAllReferences(sbx);
                                    sbx.getViewDefinitionList().getItemList().add(vd);

                                    oocount++;
                                    
                                    for (Iterator vit = vd.viewFields.iterator(); vit.hasNext();) {
                                        ViewField cvf = (ViewField)vit.next();
                                        if (cvf.getFieldId() < 0) cvf.setFieldId(vd.nextFieldId++);
                                    }

                                }
                                jd.update(con, sessionData, null);
                            }
                            Verify.check( lit.hasNext() == false, "Should only be one data view definition in 2.0 jobs.");
                        }
                    }

                }

                if (oocount > 0) {

                    sbx.saveViewDefinitions(con, sessionData, null);
                }

            }

		} catch (Throwable t) {
			throw ExtException.wrap( t, "Failed during Sandbox.convertTo25.");
		}
	}

    //--------------------------------------------------------------------------------------
    // Method Name :  createTables
    // Description  :  Asks the server to create the view tables and reports any errors.
    //--------------------------------------------------------------------------------------
    public static boolean createTables(List domainTables, List viewDefTables ) {

	boolean result = true;
	String messageTitle = "Errors during create table process.\n";
	String errorMessages = messageTitle;
	CursorMgr.showWaitCursor();
	try {

		String requestResponse = ViewDefinition.requestCreateTables(
			Util.getSessionData(),
			Util.getRequestHeader(),
			domainTables,
			viewDefTables);

		if (requestResponse.length() > 0) {
		    errorMessages += requestResponse;
		    result = false;
		    ErrorProcessing.showError(errorMessages);
		}
	} catch(Throwable t) {
	    ErrorProcessing.reportException(
		ExtException.wrap(t, "Failed during createTables."),
		messageTitle );
	    result = false;
	} finally {
	    CursorMgr.restoreCursor();
	}
	return result;
    }


    //--------------------------------------------------------------------------------------
    // Method Name :  requestCreateTables
    // Description  :  A static convenience for contacting the server to create view tables.
    //--------------------------------------------------------------------------------------
    public static String requestCreateTables(SessionData sessionData,
            DBReqHeader req,
            List domainTables,
            List viewDefTables) throws ExtException {
        ServletConnection con = null;
        try {
            String errors = "";

            con = new ServletConnection(sessionData, "createTables");

            con.getOutput().writeObject(req);
            con.getOutput().writeObject(domainTables);
            con.getOutput().writeObject(viewDefTables);

            con.sendRequest();

            con.readResponse();

            errors = (String)con.getInput().readObject();

            con.close();
            con = null;

            return errors;
        } catch (Throwable t) {
            throw ExtException.wrap( t, "Failed during Create Tables.");
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (Throwable ignored) {
                }
            }
        }

    }

    //--------------------------------------------------------------------------------------
    // Method Name :  handleCreateTablesRequest
    // Description  :  See createTables. Server side.
    //--------------------------------------------------------------------------------------
    public static void handleCreateTablesRequest(ObjectInputStream in, ObjectOutputStream out, SessionData sessionData ) throws ExtException {
        String errorMsgs = "";
        String domainErrs = "";
        String viewDefErrs = "";
        Database con = null;
        try {
            DBReqHeader req = (DBReqHeader)in.readObject();
            List domainTables = (List)in.readObject();
            List viewDefs = (List)in.readObject();
            in.close();
			
            // To delete domain tables, we must be able to find the domain config data
            if(domainTables != null && domainTables.size() > 0 ) {

                Iterator it = domainTables.iterator();

                for(;it.hasNext();) {

                    String tableName = (String)it.next();
                    tableName = req.getMetaData().enquote(tableName);
                    String domainPath =  (String)it.next();
                    DomainConfig dc = null;

                    // Locate the config data
                    if(domainPath != null && domainPath.length() > 0) {
                        dc = PSServlet.getConfigData(domainPath);
                    } else {
                        dc = PSServlet.getConfigData(req.getConnParam().getDomainPath());
                    }
                    domainErrs += DBSchema.dropTableForDomain(dc, tableName);
                }
            }

            // Create all view tables:
            if(viewDefs != null && viewDefs.size() > 0) {
                Iterator it = viewDefs.iterator();

                for(;it.hasNext();) {

                    ViewDefinition vd = (ViewDefinition)it.next();
                    DomainConfig dc = null;

                    String domainPath = vd.getComment();
                    // Locate the config data
                    if(domainPath != null && domainPath.length() > 0) {
                        dc = PSServlet.getConfigData(domainPath);
                    } else {
                        // Fall back to the requesting domain.
                        domainPath = req.getConnParam().getDomainPath();
                        dc = PSServlet.getConfigData(domainPath);
                    }
                    if(dc != null ) {

                        con = new Database(dc.getDBReqHeader().getConnParam(), dc.getDBReqHeader().getMetaData(), dc.getDBReqHeader().getTimeout());
                        ViewTableDef td = new ViewTableDef(vd);
                        try {
                            viewDefErrs += td.getSchemaSql(con, dc);
                        } catch (ExtException ee) {
			    // the table was not created.
                            String str = MessageFormat.format("Table \"{0}\" was not created: {1}\n", 
                            vd.getTableName(), ee.getWrappedMessage() );
                            viewDefErrs += str;
                        }
                    } else {
			// the table was not created.
                        String str = MessageFormat.format("Table \"{1}\" was not created: Domain Config data was not found for domain path: {0}.\n", 
			domainPath, vd.getTableName() );
                        viewDefErrs += str;
                    }
                    if(con != null ) {
                        con.close2();
                    }
                }
            }

            errorMsgs = domainErrs + viewDefErrs;
            
        } catch (Throwable t ) {
            errorMsgs = domainErrs + viewDefErrs;
            errorMsgs += "doCreateTablesReq: Server failed responding to create tables request for Data View definitions.";
			
            if( t instanceof ExtException) {
                errorMsgs += ((ExtException) t).buildReport();
            } else if( t.getMessage() != null ) {
                errorMsgs += "\nException = " + t.getMessage();
            } else {
                errorMsgs += "\nException = " + t.toString();
            }
		
        } finally {
            try {
                if(con != null ) {
                    con.getConnection().close();
                }
            } catch (SQLException ex) {
            }
        }
        try {
            // Now the server has collected all of its data.
            out.writeObject("basicSuccess");
            out.writeObject(errorMsgs);
            out.flush();
        } catch (Throwable t ) {
            ErrorProcessing.reportException(t, "DoCreateTablesRequest failed while writing response");
        }
    }

    /**
     * Points the fields of this definition (view fields, their source fields and the other fields)
     * at the new ids of views whose ids changed on a configuration import (idRemap: old id -> new
     * id), this view's own id included. The definition is added to remapped when any of its fields
     * referred to a remapped view.
     */
    public void remap(Map idRemap, IdentityHashSet remapped) {
        boolean changed = false;
        for (Iterator entries = idRemap.entrySet().iterator(); entries.hasNext();) {
            Map.Entry entry = (Map.Entry) entries.next();
            int oldId = ((Number) entry.getKey()).intValue();
            int newId = ((Number) entry.getValue()).intValue();
            List[] lists = { viewFields, otherFields };
            for (int l = 0; l < lists.length; l++) {
                if (lists[l] == null) {
                    continue;
                }
                for (Iterator it = lists[l].iterator(); it.hasNext();) {
                    Object item = it.next();
                    if (!(item instanceof Field)) {
                        continue;
                    }
                    Field field = (Field) item;
                    if (field.getProviderId() == oldId) {
                        changed = true;
                    }
                    field.remapProvider(oldId, newId);
                    if (field instanceof ViewField && ((ViewField) field).getField() != null) {
                        Field source = ((ViewField) field).getField();
                        if (source.getProviderId() == oldId) {
                            changed = true;
                        }
                        source.remapProvider(oldId, newId);
                    }
                }
            }
        }
        if (changed && remapped != null) {
            remapped.add(this);
        }
    }

    // Links the view field to the given field list (the view fields when null) and the other fields.
    public void addFieldWithDependents(ViewField field, List list) {
        if (list == null) {
            list = viewFields;
        }
        field.linkTo(list, otherFields);
    }

    // Copies the data of all data fields from the source provider to the target provider,
    // with undo recording suspended.
    public void copyData(Sandbox sandbox, ViewFieldDataProvider target, FieldDataProvider source) {
        ExtUndoManager.suspendUndo();
        try {
            Iterator it = getDataFields().iterator();
            while (it.hasNext()) {
                ViewField field = (ViewField)it.next();
                FieldData data = field.fetchData(sandbox, source, (Slot) null);
                try {
                    field.storeData(sandbox, target, data, null, new PersistentObject.NoDBUpdate());
                } catch (FieldPutDataException e) {
                    if (Util.isDebug()) {
                        e.printStackTrace();
                    }
                }
            }
        } finally {
            ExtUndoManager.resumeUndo();
        }
    }

    // Asks the server to create the tables of all view field list providers that need one.
    public static void createAllTables(Sandbox sandbox, SessionData sessionData, DBReqHeader req) throws ExtException {
        List viewDefTables = new ArrayList(10);
        Iterator it = sandbox.iterateViewFieldListProviders();
        while (it.hasNext()) {
            ViewFieldListProvider provider = (ViewFieldListProvider)it.next();
            if (provider.needsTable()) {
                viewDefTables.add(provider.viewDefinition);
            }
        }
        requestCreateTables(sessionData, req, null, viewDefTables);
    }

    // Field data holding a copy of a user data block.
    public static class FieldUDBData extends FieldObjectData {

        public static final long serialVersionUID = 637497008416057726L;

        public FieldUDBData() {
        }

        public FieldUDBData(Sandbox sandbox, UserDataBlock block) {
            super(sandbox, block);
        }

        public UserDataBlock getBlock() {
            return (UserDataBlock) getValue();
        }

        @Override
        public Object clone() {
            return new FieldUDBData((Sandbox) sandbox, new UserDataBlock((UserDataBlock) getValue(), true));
        }

        @Override
        public int getTypeCode() {
            return 26;
        }

        @Override
        public void writeValue(ObjectOutput out) throws IOException {
            new UserDataBlock((UserDataBlock) getValue(), true).writeExternal(out);
        }

        @Override
        public void readValue(ObjectInput in) throws IOException, ClassNotFoundException {
            UserDataBlock block = new UserDataBlock();
            block.readExternal(in);
            setValue(block);
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            writeValue(out);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            readValue(in);
        }
    }

    @Override
    public LocalizableString getLocalizableString() {
        return localizedName;
    }

    @Override
    public void getLocalizableItems(Object owner, long id, String prefix, List<LocalizableItem> items) {
        items.add(new LocalizableItem(this, id, prefix + ".Type" + type + ".Name", localizedName));
    }

    @Override
    public SerializableReferenceProvider getSerializableReference() {
        return this;
    }
	
}  // class ViewDefinition
