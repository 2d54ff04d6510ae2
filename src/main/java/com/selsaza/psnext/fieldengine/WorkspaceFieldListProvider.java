/*
 * Supplies the field set for workspaces under provider id 33. initialize registers each field, and
 * each field's fetchData checks that the provider it receives is a Workspace and builds a value
 * from it. For any other provider it returns empty or false data. The name, category, description
 * and tag fields yield strings, and two boolean fields tell whether the workspace is in the
 * current user's role menu or toolbar. The icon and preview fields yield text with an image and
 * also supply a button renderer and editor whose press opens the workspace.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.framework.layout.LayoutActionItem;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.reports.ReportGrid;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.GridButtonEditor;
import com.selsaza.psnext.spreadsheet.GridButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JPanel;

public class WorkspaceFieldListProvider extends SampleFieldListProvider
{
  public static final long serialVersionUID = -8645976727150208139L;
  public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName
      ("fieldengine.WorkspaceFieldListProvider");

  @Override
  public int getFieldDataProviderId()
  {
    // The same id 33 is passed as the first constructor argument of every field here and indexes
    // providerNames in toString, so these three uses must stay in step.
    return 33;
  }

  @Override
  public boolean supportsField(int fieldID)
  {
    // True only when fieldID has no bits outside 5 (binary 101): 0, 1, 4 and 5 pass, while 2 gives
    // 2 & 5 = 0 and fails, as do 3, 7, 8 and 9.
    return (fieldID & 5) == fieldID;
  }

  @Override
  public void initialize(Sandbox sandbox)
  {
    // Each field sets its own id in its constructor: name 1, category 2, description 3, icon 4,
    // preview 5, tag 7, menu 8, shortcuts 9 and the global reference 10.
    insertField(new NameField(sandbox));
    insertField(new CategoryField(sandbox));
    insertField(new DescriptionField(sandbox));
    insertField(new TagField(sandbox));

    // Icon and preview share the IconField constructor; only the image source differs, chosen by
    // PreviewField overriding iconFor.
    insertField(new IconField(4, sandbox, "Icon"));
    insertField(new PreviewField(5, sandbox, "Preview"));
    insertField(new Global.GlobalReferenceField(getFieldDataProviderId(), 10, sandbox));

    insertField(new InUsersShortCutField(sandbox));
    insertField(new InUsersMenuField(sandbox));
  }

  @Override
  public String toString()
  {
    return FieldListProvider.providerNames[33];
  }

  /**
   * Field for retrieving the workspace name.
   */
  public static class NameField extends DefaultField
  {
    private static final long serialVersionUID = 1L;

    public NameField() { super();}

    public NameField(Sandbox sandbox)
    {
      // The default data is localizable, but fetchData returns FieldLocalizableStringData only for
      // a workspace and plain FieldStringData otherwise, so callers can receive either type.
      super(33, 1, 1, resourceBundle, "Name", (XMLFieldItem) null,
          new FieldLocalizableStringData(sandbox,""), FieldDataOperator.getParentOperator(), (FieldFormat) null);
    }

    @Override
    public FieldData fetchData(FieldSandbox sandBox, FieldDataProvider dataProvider, Slot baseSlot)
    {
      if(dataProvider instanceof Workspace)
      {
        return new FieldLocalizableStringData(sandBox,((Workspace)dataProvider).getLocalizedName() ) ;
      }
      return new FieldStringData(sandBox, "");
    }
  }

  /**
  * Field for retrieving the workspace category.
  */
  public static class CategoryField
    extends DefaultField
  {

  private static final long serialVersionUID = 2L;

  public CategoryField()
  {
    super();
  }

  public CategoryField(Sandbox sandbox)
  {
    super(
        33,
        2,
        1,
        resourceBundle,
        "Category",
        (XMLFieldItem) null,
        new FieldStringData(sandbox),
        FieldDataOperator.getParentOperator(),
        (FieldFormat) null);
  }

  @Override
  public FieldData fetchData(
  FieldSandbox sandBox,
  FieldDataProvider dataProvider,
  Slot baseSlot)
  {
	String fullName = "";
	if (dataProvider instanceof Workspace) {
	  Workspace workspace = (Workspace)dataProvider;
	  // The category is not read from the workspace itself; it is the title Client reports for the
	  // workspace's tab id.
	  fullName = Client.getTabTitle(workspace.getTabId());
	}

	return new FieldStringData(sandBox, fullName);
  }
 }

 public static class DescriptionField extends DefaultField
 {
  private static final long serialVersionUID = 3L;

  public DescriptionField() { super();}

  public DescriptionField(Sandbox sandbox)
  {
    super(33, 3, 1, resourceBundle, "Description", (XMLFieldItem) null,
        new FieldStringData(sandbox), FieldDataOperator.getParentOperator(), (FieldFormat) null);
  }

  @Override
  public FieldData fetchData(FieldSandbox sandBox, FieldDataProvider dataProvider, Slot baseSlot)
  {
    if(dataProvider instanceof Workspace)
    {
      return new FieldStringData(sandBox, ((Workspace)dataProvider).getDescription()) ;
    }
    return new FieldStringData(sandBox, "");
  }
 }

  /**
  * Field for retrieving the workspace tag.
  */
  public static class TagField
    extends DefaultField
  {
  private static final long serialVersionUID = 3L;

  public TagField()
  {
  super();
  }

  public TagField( Sandbox sandBox)
  {
  super(33,
      7,
      1,
      resourceBundle,
      "Tag",
      (XMLFieldItem) null,
      new FieldStringData( sandBox),
      FieldDataOperator.getParentOperator(),
    (FieldFormat) null);
  }

  @Override
  public FieldData fetchData( FieldSandbox sandBox,
         FieldDataProvider dataProvider,
         Slot slot)
  {
  String tag = "";
  if( dataProvider instanceof Workspace)
  {
    Workspace workspace = (Workspace)dataProvider;
    tag = workspace.getTag();
  }

  return new FieldStringData( sandBox, tag);
  }
}

 protected static class InUsersMenuField extends DefaultField{
 public static final long serialVersionUID        =  4372858612918654317L;
 public InUsersMenuField(){super();}
 /**
  * field_id and menu let the shortcut subclass reuse this constructor with id 9 and its own name;
  * the boolean data and setOptionOne(true) apply to both fields.
  */
 public InUsersMenuField(Sandbox sandbox, int field_id, String menu)
 {
   super( 33,
          field_id,
          1,
          resourceBundle,
          menu,
          null,
          new FieldBooleanData( sandbox),
          FieldDataOperator.getParentOperator());
   setOptionOne( true);
 }
 public InUsersMenuField(Sandbox sandbox){
   this(sandbox, 8, "InUserMenu");
 }
 /**
  * Checks the role's resolved menu items; the shortcut subclass overrides only this method, to
  * check toolbar items, so both fields share fetchData's user lookup.
  */
 public boolean isInUserList( UserRoleObject role, Workspace workspace){
   return role.getResolvedMenuItems().contains( workspace);
 }
 @Override
 public FieldData fetchData( FieldSandbox sandBox,
         FieldDataProvider dataProvider,
         Slot slot){
   boolean status = false;
   if( dataProvider instanceof Workspace)
   {
     // The user is looked up in order: the sandbox's current object under key 10; then, on a
     // client, the logged-in client user; otherwise the user cache entry for the session's
     // internal person id, used only when the client id is 1 and the person id is positive.
     BasicUser user = (BasicUser)((Sandbox)sandBox).getCurrent(10);
     if ( user == null) {
     if (Util.isClient()) {
       user = Client.getCurrentUser();
     }
     else if (sandBox instanceof Sandbox) {
     SessionData data =((Sandbox)sandBox).getSessionData();
     if ( data!=null && data.getClientID()== 1 &&
       data.getInternalPersonID() > 0) {
       user = ((Sandbox)sandBox).getUserCache().getUser(data.getInternalPersonID());
      }
     }
    }
    // When no user is found the workspace is reported as present (true); a provider that is not a
    // Workspace reports false.
    if (user != null) status = isInUserList( user.getUserRole(), (Workspace)dataProvider);
    else status = true;
  }
  return new FieldBooleanData( sandBox, status);
 }
 }
 protected static class InUsersShortCutField extends InUsersMenuField{
 public static final long serialVersionUID        =  4372858612918654318L;
 public InUsersShortCutField(){super();}
 public InUsersShortCutField(Sandbox sandbox){
   super(sandbox, 9, "InUserShortcuts");
 }
 @Override
 public boolean isInUserList( UserRoleObject role, Workspace workspace){
   return role.getToolbarItems().contains( workspace);
  }
 }

  /**
  * Field for retrieving the workspace icon image.
  */
  public static class IconField extends DefaultField implements
       FieldGridCellRendererProvider,
       FieldGridCellEditorProvider,
       ReportGrid.ReportGridEditorProvider {

  private static final long serialVersionUID = 4L;

  public boolean showIcon = true;
  public IconField() { super();}

  public IconField(int id, Sandbox sandbox, String name)
  {
  super( 33, id , 1, resourceBundle, name, (XMLFieldItem) null,
     new FieldStringDataWithImage(sandbox), FieldDataOperator.getParentOperator(), (FieldFormat) null);
  }

  @Override
  public FieldData fetchData(FieldSandbox sandBox, FieldDataProvider dataProvider, Slot slot)
  {
  if(dataProvider instanceof Workspace)
  {
    Workspace workspace = (Workspace)dataProvider;
    // The text is the workspace description and the image comes from iconFor, so PreviewField
    // shows the same text with its display icon.
    return new FieldStringDataWithImage(sandBox, workspace.getDescription(), iconFor(dataProvider)) ;
  }
  // iconFor casts to Workspace, so any other provider gets empty data with no icon.
  return new FieldStringDataWithImage(sandBox, "", (Icon) null);
  }

  /**
   * Casts without a check; fetchData, getRenderer and getEditor here call it only after testing
   * the provider as a Workspace.
   */
  public Icon iconFor(FieldDataProvider fieldDataProvider){ return ((Workspace) fieldDataProvider).getIcon();}

  public boolean isIconEnabled(){return true;}

  @Override
  public GridCellRenderer getRenderer( FieldCellRendererContainer container)
  {
    if( container.getFieldDataProvider() instanceof Workspace ){
      // Non-workspace rows get a null renderer, as they get a null editor below.
      return new WorkspaceLinkCellRenderer(iconFor(container.getFieldDataProvider()), isIconEnabled());
    } else return null;
  }

  @Override
  public GridCellEditor getEditor( FieldCellEditorContainer container){
    if( container.getFieldDataProvider() instanceof Workspace ){
      return new WorkspaceLinkCellEditor( container, iconFor(container.getFieldDataProvider()), isIconEnabled());
    } else return null;
  }

 }
 public static class PreviewField extends IconField
 {

   private static final long serialVersionUID = 5L;

   public PreviewField() { super();}

   public PreviewField(int id, Sandbox sandbox, String name)
   {
     super( id, sandbox, name);
   }

   @Override
   public Icon iconFor(FieldDataProvider fieldDataProvider){ return ((Workspace) fieldDataProvider).getDisplayIcon();}

   @Override
   public boolean isIconEnabled(){return true;}

 }


  /**
   * The editor is only a button; it keeps the container so the action can find the row's provider
   * at press time, not at construction.
   */
  public static class WorkspaceLinkCellEditor extends GridButtonEditor {

        public WorkspaceLinkCellEditor(FieldCellEditorContainer container,  Icon image, boolean showIcon){
          super( image);
          this.container = container;
          addActionListener2( new WorkspaceLinkAction());
          getButton().initAppearance();
        }

        @Override
        public boolean isEditStart( GridCellEditorInfo info, int mouseX,
                      int mouseY, Rectangle cellRect){return true;}

        @Override
        public Component prepareEditor( GridCellEditorInfo info, Object value){
          // The throwaway panel only takes on the cell style so its background can be copied onto
          // the button; the button is opaque unless the cell is transparent, and value is ignored.
          JPanel panel = new JPanel();
          GridCellComponent.applyStyle( info, panel);
          getButton().setBackground( panel.getBackground());
          getButton().setOpaque( !info.isTransparent());
          return getButton();
        }


        private FieldCellEditorContainer container;

        // Opens the workspace of the edited cell when the button is pressed.
        class WorkspaceLinkAction implements ActionListener {

          public WorkspaceLinkAction() {}

          @Override
          public void actionPerformed( ActionEvent e) {
            FieldDataProvider dataProvider = WorkspaceLinkCellEditor.this.container.getFieldDataProvider();
            if( dataProvider instanceof Workspace){
              LayoutActionItem.Helper.getComponent((Workspace) dataProvider);
              // After the workspace is opened, the edit is cancelled rather than stopped and then
              // reported as started again.
              fireEditingCancelled();
              fireEditingStarted();
            }
          }

        }

    }

    public static class WorkspaceLinkCellRenderer extends GridButtonRenderer {

        public WorkspaceLinkCellRenderer( Icon image, boolean showIcon){
          super( image);
          getButton().initAppearance();
        }

        @Override
        public Component prepareRenderer( GridCellRendererInfo info, Object value){
          // Unlike the editor, this returns the renderer itself rather than its button, so the
          // cell background and opacity are set on both.
          JPanel panel = new JPanel();
          GridCellComponent.applyStyle( info, panel);
          getButton().setBackground( panel.getBackground());
          this.setBackground(panel.getBackground());
          getButton().setOpaque( !info.isTransparent());
          this.setOpaque(!info.isTransparent());
          return this;
        }

    }

}
