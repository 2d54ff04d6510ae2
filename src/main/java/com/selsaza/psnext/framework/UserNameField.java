package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.ReferenceInterface;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Criteria;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * User name field used within the Engine
 */
abstract public class UserNameField extends DefaultField
  implements FieldGridCellEditorProvider, FieldGridCellRendererProvider, 
    BasicUserProvider, ReferenceInterface
{
  public static ResourceBundle resourceBundle
    = ExtResourceBundle.forBaseName( "framework.UserNameField");
  /**
   * Changing this value breaks deserialization of previously serialized fields.
   */
  public static final long serialVersionUID = 2702497107050083773L;

  //---------------------------------------------------------------------------
  /**
  * Default constructor
  */
  public UserNameField()
  {
  }

  //---------------------------------------------------------------------------
  /**
  * Constructor
  * 
  * @param sandbox Sandbox
  * @param fieldDefId Id for this field definition
  * @param fieldDataType Field data type
  * @param attributes Field attributes
  * @param displayNameResources Display name to use for field
  * @param nameResource Name of this field
  * @param baseFacet Base facet used by field included in provider
  */
  public UserNameField( Sandbox sandbox, int fieldDefId, int fieldDataType,
    int attributes, ResourceBundle displayNameResources, String nameResource,
    XMLFieldItem baseFacet)
  {
    // attributes are extended with two fixed flags (0x200 and 0x10)
    super( fieldDefId, fieldDataType, 
      attributes | 0x200 | 0x10, 
      displayNameResources, nameResource, baseFacet,
      new FieldStringData( sandbox), FieldDataOperator.getStringOperator());
  }
  
  //---------------------------------------------------------------------------
  /**
  * Return the enum ID (user internal ID) for the given user name
  * 
  * @param fieldSandbox Sandbox to use
  * @param string User name
  * @return User internal ID, not-found marker if no such user, or null if
  *   the sandbox has no user list
  */
  @Override
  public Object parseValue( FieldSandbox fieldSandbox, String string)
  {
    // Without a user list no lookup is possible, and null is returned instead of NO_MATCH so
    // callers can tell the two cases apart.
    if ( ((Sandbox) fieldSandbox).getUserList() != null) {
      BasicUser user = ((Sandbox) fieldSandbox).getUserList().getUserByName( string);
      if( user != null) {
        // The internal ID is boxed as a Long; formatValue casts the enum ID back to Long.
        return new Long( user.getInternalId());
      } else {
        return FieldStringData.EnumValueProvider.NO_MATCH;
      }
    } else {
      return null;
    }
  }

  /**
   * Return the user name for the given enum ID (user internal ID)
   */
  @Override
  public String formatValue( FieldSandbox fieldSandbox, Object enumID) {
    // Assumes the sandbox has a user list and enumID is a Long; a null list or another type
    // throws.
    BasicUser user = ((Sandbox) fieldSandbox).getUserList().getUserById( ((Long) enumID).longValue());
    if( user != null) {
      return user.getName();
    } else {
      return null;
    }
  }

  //---------------------------------------------------------------------------
  /**
  * Set planner/user information in provider
  * 
  * @param sandbox Sandbox to use
  * @param provider Provider for field
  * @param user User to set
  */
  abstract public void setUser( FieldSandbox sandbox, FieldDataProvider provider, 
    BasicUser user);

  //---------------------------------------------------------------------------
  /**
  * Get planner/user information from provider
  * 
  * @param sandbox Sandbox to use
  * @param provider Provider for field
  * @return User set in provider
  */
  @Override
  abstract public BasicUser lookupUser( FieldSandbox sandbox, FieldDataProvider provider);

  /** The criteria the users offered by the selection dialog must meet; null offers every user. */
  protected Criteria getSelectionFilter()
  {
    return null;
  }

  //---------------------------------------------------------------------------
  // @see com.selsaza.psnext.fieldengine.DefaultField#storeData(
  //   com.selsaza.psnext.fieldengine.FieldSandbox, 
  //   com.selsaza.psnext.fieldengine.FieldDataProvider, 
  //   com.selsaza.psnext.fieldengine.FieldData, com.selsaza.psnext.util.Slot, 
  //   com.selsaza.psnext.fieldengine.FieldContext)
  //---------------------------------------------------------------------------
  @Override
  public void storeData( FieldSandbox fsb, FieldDataProvider dataProvider,
  	FieldData data, Slot flags, FieldContext context)
    throws FieldPutDataException
  {
    // get the planner name from the data
    String strValue = ((FieldStringData) data).format( (FieldFormat) null);
    // A blank or whitespace-only value clears the user instead of being looked up; a null text
    // would throw here.
    if (strValue.trim().length() == 0)
    {
      // make sure there is no planner set up.
      setUser(fsb, dataProvider, (BasicUser) null);
      return;
    }

    // make sure the planner is valid
    BasicUser user = ((Sandbox) fsb).getUserList().getUserByDisplayName( strValue);
    if( user == null) {
    	Object[] args = new Object[]{ strValue};
      String errMsg = MessageFormat.format( resourceBundle.getString( 
      	"The_value_0_is_not_a_valid"), args);
      // An unknown display name is rejected, and the provider keeps its previous user.
      throw new FieldPutDataException( errMsg);
    }
  	this.setUser(fsb, dataProvider, user);
  }
  
  //---------------------------------------------------------------------------
  // Fetch the display name and internal ID of the user set in the provider
  //---------------------------------------------------------------------------
  @Override
  public FieldData fetchData( FieldSandbox fsb, FieldDataProvider dataProvider,
    Slot flags)
  {
    // if passed provider is not null
    if (dataProvider != null)
    {
      // return user name
      BasicUser planner = this.lookupUser(fsb, dataProvider);
      if (planner != null)
      {
	      // The display name is paired with the internal ID so the value can be resolved back to a
	      // user.
	      return new FieldStringData.WithID( fsb, planner.getDisplayName2(), planner.getInternalId());
      }
    }
    // Used both for a null provider and for a provider with no user set.
    return new FieldStringData( fsb, "");
  }

  //---------------------------------------------------------------------------
  // @see com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider
  //  #getRenderer(FieldCellRendererContainer)
  //---------------------------------------------------------------------------
  @Override
  public GridCellRenderer getRenderer( FieldCellRendererContainer container)
  {
    GridCellTextRenderer textRenderer = new GridCellTextRenderer(); 
    // The cell always draws a button next to the text, matching the editor built in getEditor.
    return new GridCellWithButtonRenderer( textRenderer, 1);
  }

  //---------------------------------------------------------------------------
  // @see com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider
  // #getEditor(FieldCellEditorContainer)
  //---------------------------------------------------------------------------
  @Override
  public GridCellEditor getEditor( final FieldCellEditorContainer container)
  {
    GridCellTextEditor cellEditor = new GridCellTextEditor();
    final GridCellWithButtonEditor buttonEditor  
      = new GridCellWithButtonEditor(cellEditor, false);
    buttonEditor.getButton().addActionListener( new ActionListener()
    {
      @Override
      public void actionPerformed( ActionEvent e)
      {
        // created modal user dialog
        SelectUserFromOrgsDialog dlg = new SelectUserFromOrgsDialog( Client.getMainFrame(),
        	resourceBundle, "Select_User", true, 
          container.getProvider() == null ? null : lookupUser( 
          (FieldSandbox) container.getSandbox(), container.getProvider()), getSelectionFilter());
        dlg.setHelpPage( "dlgSelectUser");
        // Selection is only allowed when the editor is editable; with no provider the grid
        // fallback below is used.
        dlg.setEnabled( buttonEditor.isEditable());
          
        // open dialog
        dlg.showRelativeTo( Client.getMainFrame());
          
        // if user selected
        if( dlg.getSelectedUser() != null)
        {
          // set the planner to the selected user
          boolean go2della = false;
          FieldDataProvider provider = container.getProvider();
          
          // if no field data provider but grid support uses model, use model
          // to get special field data provider for the cell
          if( (provider == null) && (container.getComponent() instanceof FieldGrid))
          {
            FieldGrid grid = (FieldGrid) container.getComponent();
            GridDataModel model = grid.getDataModel();
            if( model instanceof FieldGridDataModel)
            {
              // Passing true asks the model for a provider for the selected cell; editing is then
              // kept on through go2della.
              provider = ((FieldGridDataModel) model).getCellProvider( 
                grid.getSelectedRow(), grid.getSelectedColumn(), true);
              go2della = true;
            }
          }
          
          // if we have a provider
          if( provider != null)
          {
            // The undo edit is opened only for undoable providers, and must be closed by the
            // matching check below.
            if (provider.isUndoable())
            {
						  container.getSandbox().getUndoManager().beginEdit( 
                "Edit_Planner_Field", getName(), 101);
            }
            // If setUser throws, endEdit is skipped and the undo edit stays open.
            setUser( container.getSandbox(), provider, dlg.getSelectedUser());
            if (provider.isUndoable())
            {
              container.getSandbox().getUndoManager().endEdit();
            }
            container.setEditing( go2della);
          }
          else
          {
            // no provider to set the user, let's just set the field text
            String userName = dlg.getSelectedUser().getDisplayName2();
            // Only the editor text changes; the user is resolved later through storeData by
            // display name.
            buttonEditor.setValue3( userName);
            container.isEditing();
          }
        }
        // Runs whether or not a user was chosen, so cancelling still repaints the container.
        container.refresh();
      }
    });
    return buttonEditor;
  }

  //---------------------------------------------------------------------------
  // No in-place editor for this field
  //---------------------------------------------------------------------------
  public boolean hasInPlaceEditor()
  {
    return false;
  }

  //---------------------------------------------------------------------------
  // A user reference leads to one user, not a list to loop over
  //---------------------------------------------------------------------------
  @Override
  public boolean isLoop()
  {
    return false;
  }

  //---------------------------------------------------------------------------
  // Return the user referenced by the provider
  //---------------------------------------------------------------------------
  @Override
  public Object resolve2( FieldSandbox fieldSandbox, FieldDataProvider provider,
    Slot slot)
  {
    // The referenced object is the BasicUser itself, which may be null when none is set.
    return this.lookupUser( fieldSandbox, provider);
  }

  @Override
  public ExtIterator getIterator( FieldSandbox sandbox)
  {
      // Iterates the user directory, not the sandbox user list used for name lookups.
      return ((Sandbox)sandbox).getUserDirectory().userIterator();
  }
  
  @Override
  public BasicUser lookupUserInSandbox(Sandbox sandbox, FieldDataProvider provider) {
  	return this.lookupUser((FieldSandbox) sandbox, provider);
  }

}
