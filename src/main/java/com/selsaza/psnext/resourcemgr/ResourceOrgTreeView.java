package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.fieldengine.ComparingField;
import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.OrgTreeView;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.DefaultPreferenceItem;
import com.selsaza.psnext.util.DefaultWithGridPreferenceItem;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

/**
 * View of the resource organization tree, with its view preference list.
 */
public class ResourceOrgTreeView extends OrgTreeView
{
    private static final long serialVersionUID = 1L;    

//---------------------------------------------------------------------------------------------
// Data members
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName( "resourcemgr.ResourceOrgTreeView" );

    public ResourceOrgTreeView(long typeFlags, ExtActionDelegator delegator, boolean permissionsEnabled)
    {
        super(typeFlags, delegator, permissionsEnabled);
    }
    
//---------------------------------------------------------------------------------------------
// Preference list

    public static class ViewPreferenceList extends ActiveItemPreferenceList
    {
        public static final long serialVersionUID = 1L;

        /**
         * Resolved once at class load; readExternal renames every loaded list to this value.
         */
        public final static String orgTreePrefListName = ExtResourceBundle.forBaseName( "resourcemgr.ResourceOrgTreeView" )
                .getString("OrgTreePrefListName");
        
        /**
         * Not serialized, so it is null after reading until isValid or the copy constructor sets
         * it.
         */
        private transient Sandbox sandbox;
        
        /** Constructor.
         */
        public ViewPreferenceList()
        {
        }
        
        public ViewPreferenceList( ViewPreferenceList sourceList, Criteria criteria, boolean allAttrs )
        {
            super( sourceList, criteria, allAttrs );
            // Carries the sandbox over so createItem, reset and apply work on the filtered copy.
            this.sandbox = sourceList.sandbox;
        }
        
        @Override
        public PreferenceList copyFiltered( Criteria criteria, boolean includeSubLists )
        {
            return new ResourceOrgTreeView.ViewPreferenceList( this, criteria, includeSubLists );
        }

        @Override
        public String getEditorTitle( UserOptionsMasterDialog dialog, UserOptionsTreeNode node )
        {
            return "dlgOptions.cmpResources.modTrees.ItemList";
        }

        @Override
        public void writeExternal( ObjectOutput out ) throws IOException
        {
            // Format version of this list; readExternal reads and ignores it.
            out.writeInt( 0 ); // this is for version control of this module
            super.writeExternal( out );
        }
        
        @Override
        public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
        {
            in.readInt();

            super.readExternal( in );
            
            // The stored name is overwritten with the localized name.
            setName( orgTreePrefListName );          
        }

		
        @Override
		public boolean isValid( Sandbox sandbox )
		{
			// Remembers the sandbox for createItem, reset and apply, so isValid must run before
			// those.
			this.sandbox = sandbox;
			return super.isValid( sandbox );
		}
        
        @Override
		public PreferenceItem createItem()
		{
			// Needs the sandbox set by isValid; otherwise the ViewPreference constructor fails on
			// a null sandbox.
			return new ResourceOrgTreeView.ViewPreference( sandbox, createUniqueName( (String) null ) );
		}
		
        @Override
        public boolean insertItem( PreferenceItem item )
        {        	
            // Inserting opens the options dialog on the item instead of adding it here; the result
            // is always true.
            UserOptionsMasterDialog dlg = new UserOptionsMasterDialog();
            dlg.selectNodeByItem( item );
            dlg.restoreWindowState();
            return true;
        }

        @Override
        public void reset()
        {
            // Reset and refresh both announce the list with message 44.
            sandbox.getMessageDispatcher().sendMessage( this, 44 );
        }

		@Override
		public void refresh()
		{
            sandbox.getMessageDispatcher().sendMessage( this, 44 );
		}
    }
    
//---------------------------------------------------------------------------------------------
// Preferences

    /** Represents the user preferences options for a ResourceOrgTree.
     */
    public static class ViewPreference extends DefaultWithGridPreferenceItem implements ViewPreferences.IndexProvider
    {
        public static final long serialVersionUID = 1L;

        private Field primaryField = null;
        private boolean primaryEnabled = true;
        private Field comparingField = null;
        private boolean comparingEnabled = true;
        private Field secondaryField = null;
        private boolean secondaryEnabled = true;
        private Field tertiaryField = null;
        private boolean tertiaryEnabled = true;
        
        /**
         * Transient, so a fresh or cloned item reports -1 and isLegacyFormat is false for it.
         */
        private transient int formatVersion = -1; // version read from the stream, -1 if none was read

        /** The org tree is shown in the resources workspace (tab 1). */
        @Override
        public long getTabId()
        {
            return 1L;
        }
        
        /** Constructor.
         */
        public ViewPreference()
        {
            super();
        }

        /** Constructor. Initially sets all parameters to the current values.
         */
        public ViewPreference( Sandbox sandbox, String name )
        {
        	super( name );
            this.primaryField = sandbox.getPrimaryFieldSet().defaultField;
            this.primaryEnabled = true;
            this.comparingField = sandbox.getComparingFieldSet().defaultField;
            this.comparingEnabled = true;
            this.secondaryField = sandbox.getSecondaryFieldSet().initialField;
            this.secondaryEnabled = true;
            this.tertiaryField = sandbox.getTertiaryFieldSet().initialField;
            this.tertiaryEnabled = true;
        }
        
        public ViewPreference( ResourceOrgTreeView.ViewPreference src )
        {
            // Runs the no-argument superclass constructor, then copies the base and view fields.
            copyFrom( src );
        }
        
        /**
         * Maps definition-view settings onto tree slots: the sort fields become secondary and
         * tertiary, and the zero-rows and summary flags become their enabled flags.
         */
        public ViewPreference( ResourceDefinitionView.ViewPreference defnPrefs )
        {
        	super( defnPrefs );
            this.primaryField = (Field)defnPrefs.getPrimaryField();
            this.primaryEnabled = defnPrefs.isPrimaryEnabled();
            this.comparingField = (Field)defnPrefs.getComparingField();
            this.comparingEnabled = defnPrefs.isComparingEnabled();
            this.secondaryField = (Field)defnPrefs.getPrimarySortField();
            this.secondaryEnabled = defnPrefs.isShowZeroRows();
            this.tertiaryField = (Field)defnPrefs.getSecondarySortField();
            this.tertiaryEnabled = defnPrefs.isShowSummary();
        }
        
        @Override
        public int getItemType() { return getIndex(); }

        @Override
        public int getIndex()
        {
        	return 20;
        }
        
        @Override
        public long getItemVersion()
        {
            return 1;
        }
        
        @Override
        public UserOptionsDialogPlugin getDialogPlugin()
        {
        	return null;
        }
        
        @Override
        public Object clone()
        {
            return new ViewPreference( this );
        }
        
        @Override
        public void copyFrom( DefaultPreferenceItem src )
        {
            super.copyFrom( src );
            // A source of another item type copies only the base-class state.
            if (! (src instanceof ViewPreference) )
                return; 
            ViewPreference vSrc = (ViewPreference) src;
            
            primaryField = vSrc.primaryField;
            primaryEnabled = vSrc.primaryEnabled;
            comparingField = vSrc.comparingField;
            comparingEnabled = vSrc.comparingEnabled;
            secondaryField = vSrc.secondaryField;
            secondaryEnabled = vSrc.secondaryEnabled;
            tertiaryField = vSrc.tertiaryField;
            tertiaryEnabled = vSrc.tertiaryEnabled;
        }
        
        /** Writes the contents of this object to an ObjectOutput.
         *
         * @param out  the ObjectOutput to write to
         *
         * @throws IOException  if there is an error in writing.
         */
        @Override
        public void writeExternal( ObjectOutput out ) throws IOException
        {
            // Version 2 writes the superclass with its own writeExternal; older streams used
            // readFromStream.
            out.writeInt( 2 ); // this is for version control of this module
            super.writeExternal( out );

            // Fields go out as dummies; isValid resolves them against a sandbox after reading.
            out.writeObject( DummyField.forField( primaryField ) );
            out.writeBoolean( primaryEnabled );
            out.writeObject( DummyField.forField( comparingField ) );
            out.writeBoolean( comparingEnabled );
            out.writeObject( DummyField.forField( secondaryField ) );
            out.writeBoolean( secondaryEnabled );
            out.writeObject( DummyField.forField( tertiaryField ) );
            out.writeBoolean( tertiaryEnabled );
        }
        
        /** Reads the contents of this object from an ObjectInput.
         *
         * @param in  the ObjectInput to read from
         *
         * @throws IOException  if there is an error in reading.
         */
        @Override
        public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
        {
            int version = in.readInt();

            // Streams before version 2 hold the base state in the older layout, but the field
            // block after it is the same.
            if ( version < 2 ) // maintain backwards compatibility
                readFromStream( in );
            else
                super.readExternal( in );

            primaryField = (Field) in.readObject();
            primaryEnabled = in.readBoolean();
            comparingField = (Field) in.readObject();
            comparingEnabled = in.readBoolean();
            secondaryField = (Field) in.readObject();
            secondaryEnabled = in.readBoolean();
            tertiaryField = (Field) in.readObject();
            tertiaryEnabled = in.readBoolean();
            
            formatVersion = version;
        }
             
        /**
         * Only a stream of version 0 counts as legacy; -1 means nothing was read.
         */
        public boolean isLegacyFormat()
        {
            return ( formatVersion > -1 && formatVersion < 1 );
        }
        public void markUpgraded()
        {
            formatVersion = 1;
        }
            
        /**
         * Replaces each stored field with its resolution in the sandbox; nulls stay null and the
         * result is always true.
         */
        @Override
        public boolean isValid( Sandbox sandbox )
        {
            if (primaryField != null)
                primaryField = (Field) primaryField.resolveIn( sandbox );
            if (comparingField != null)
                comparingField = (Field) comparingField.resolveIn( sandbox );
            if (secondaryField != null)
                secondaryField = (Field) secondaryField.resolveIn( sandbox );
            if (tertiaryField != null)
                tertiaryField = (Field) tertiaryField.resolveIn( sandbox );

            return true;
        }
            
        /** Returns the primary resource field.
         *
         * @return  the primary resource field.
         */
        public Field getPrimaryField()
        {
            return primaryField;
        }
        
        /** Returns the comparison field, or NULL if the field is an absolute field.
         *
         * @return  The ComparingField.
         */
        public Field getComparingField()
        {
            // A comparing field that is not a ComparingField is hidden as null.
            return (comparingField instanceof ComparingField) ? comparingField : null;
        }
        
        /** Returns true if the primary field is user-enabled.
         *
         * @return  true if the primary field is user-enabled.
         */
        public boolean isPrimaryEnabled()
        {
            return primaryEnabled;
        }
        
        /** Returns true if the comparing field is user-enabled.
         *
         * @return  true if the comparing field is user-enabled.
         */
        public boolean isComparingEnabled()
        {
            return comparingEnabled;
        }
            
        /** Returns the secondary resource field.
         *
         * @return  the secondary resource field.
         */
        public Field getSecondaryField()
        {
            return secondaryField;
        }
        
        /** Returns true if the secondary field is user-enabled.
         *
         * @return  true if the secondary field is user-enabled.
         */
        public boolean isSecondaryEnabled()
        {
            return secondaryEnabled;
        }
        
        /** Returns the tertiary resource field.
         *
         * @return  the tertiary resource field.
         */
        public Field getTertiaryField()
        {
            return tertiaryField;
        }
        
        /** Returns true if the tertiary field is user-enabled.
         *
         * @return  true if the tertiary field is user-enabled.
         */
        public boolean isTertiaryEnabled()
        {
            return tertiaryEnabled;
        }
    }

    @Override
    public ActiveItemPreferenceList getPreferenceList()
    {
        return super.getPreferenceList();
    }

    @Override
    public int getIndex()
    {
        return 20;
    }
}
//---------------------------------------------------------------------------------------------
