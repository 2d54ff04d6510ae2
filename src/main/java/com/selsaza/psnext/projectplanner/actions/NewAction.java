/*
 * Creates new projects, either directly or through a popup that lists the enabled settable types,
 * where each item is a NewAction bound to one type. actionPerformed runs the new project client
 * command under a wait cursor and discards the pending undo edit when no project comes back.
 * execute builds the project, adjusts it for its type and registers it in the sandbox. When
 * showDialog is set, the project control dialog then decides whether the project is kept or
 * dropped.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SettableType;
import com.selsaza.psnext.framework.customize.ClientCommand;
import com.selsaza.psnext.framework.customize.ClientCommandProvider;
import com.selsaza.psnext.framework.customize.ClientCommands;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectControlDialog;
import com.selsaza.psnext.projectplanner.ProjectType;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.CollectionExtIterator;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Action used to create a new project.
 */
public class NewAction extends ExtAction implements ClientCommandProvider
{
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.actions.NewAction");
	
	private Sandbox sandbox;
	private boolean showDialog;
	private int typeId;
	private SettableType settableType;
	public long slotId;
	
	/**
	 * Registers the new project command with its command code, display name and one reference
	 * field.
	 */
	public static class MyCommand extends ClientCommand
	{
		@Override
		public Long getCommandCode()
		{
			return ClientCommands.NEW;
		}
	
		@Override
		public String getCommandName()
		{
			return NewAction.resourceBundle.getString("SimpleName");
		}
		
		@Override
		public void initialize(Sandbox sandbox)
		{
			addField(new CommandReferenceField(sandbox, 0, resourceBundle, "defaultRefFieldName"));
		}

		@Override
		public int getFieldDataProviderId()
		{
			return 1;
		}
	}
	
	public NewAction(Sandbox sb, long ownerId, SettableType type)
	{
		super(type.toString(), resourceBundle.getString("Create_a_new"), ImageUtil.loadMenuIcon("newproject.png"));
		init(sb, ownerId, type);
	}
	
	public NewAction(Sandbox sb, long ownerId)
	{
		super(resourceBundle, "New", "Create_a_new", ImageUtil.loadMenuIcon("newproject.png"), null);
		init(sb, ownerId, (SettableType) null);
	}

	public void init(Sandbox sb, long ownerId, SettableType theType)
	{
		this.setResourceKey("NewAction");
		sandbox = sb;
		showDialog = true;
		// Only a ProjectType supplies its version; any other type, including the null from the
		// plain constructor, gives typeId 1.
		typeId = theType instanceof ProjectType?((ProjectType)theType).getVersion():1;
		settableType = theType;
		slotId = ownerId;
		this.setPrimaryText("tbactionNewProject");
	}

	@Override
	public void applyEnabled(ExtAction action)
	{
		action.setEnabled(Client.getUser().hasRight(Rights.defaultRightsSet));
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		boolean cancelled = true;
		Component source = (Component) e.getSource();
		// Only the untyped action clicked from its own button offers the type popup; menu items
		// built by addTypeMenuItems carry a type and go straight to creation.
		if((settableType==null) && showDialog && (getButton()==source))
		{
			JPopupMenu menu = (JPopupMenu) addTypeMenuItems(sandbox, slotId, new JPopupMenu());
			// A null menu means no type is enabled, so creation falls through with no type.
			if(menu != null)
			{
				menu.show(source, 0, source.getHeight());
				return;
			}
		}
		try
		{
			CursorMgr.pushWaitCursor();
			// A null project leaves cancelled true, so the finally block discards the edit. An
			// error also leaves it true, and the finally block still runs after the return in the
			// catch.
			Project project = (Project) getCommand().execute(sandbox,this,null,new LinkedNodeList.EmptyListItr());
			if(project != null) cancelled = false;
		}
		catch(Throwable t)
		{
			ErrorProcessing.report(t);
			return;
		}
		finally
		{
			// Nothing was created: discard the pending edit
			if(cancelled) sandbox.getUndoManager().discardEdit();
			CursorMgr.popCursor();
		}
	}

	public static JComponent addTypeMenuItems(Sandbox sandbox, long parentId, JComponent menu)
	{
		ExtIterator itr = new CollectionExtIterator(sandbox.getSettableTypes(1));
		boolean has = false;
		// Returns the given menu only when at least one enabled type was added; with no types or
		// only disabled ones it returns null and adds nothing to the menu.
		if(itr.hasNext())
		{
			while(itr.hasNext())
			{
				SettableType type = (SettableType) itr.next();
				if(!type.isEnabled(sandbox)) continue;
				JMenuItem item = new JMenuItem(new NewAction(sandbox, parentId, type));
				item.setIcon(null);
				menu.add(item);
				has = true;
			}
			if(has) return menu;
		}
		return null;
	}

	@Override
	public Object execute(Sandbox inSandbox, Object inParams) throws ExtException
	{
		Project project = new Project(inSandbox, true, typeId);
		project.getAccess().grantFullAccess();
		
		if(settableType!=null)
		{
			project.setSettableType(settableType, true);
	
			Field dateField = inSandbox.getFieldManager().getFieldById(137);
			Field wrapperField = inSandbox.getFieldManager().getFieldById(136);
			// When the type contains field 137, the project is date based and field 136 is
			// writable for it, the project is switched off date basing; if either field is
			// missing, nothing changes.
			if(dateField!=null && wrapperField!=null &&
				settableType.containsField(dateField) && project.isDateBased() &&
				wrapperField.isWritable((FieldSandbox) inSandbox, (FieldDataProvider) project, (Slot) null, (FieldContext) null))
				project.setDateBased(false);
		}
		project.initDefaults();
		inSandbox.getOpenProjects().add(project);
		inSandbox.addProject(slotId, project);
		inSandbox.getUpdateNotifier().fireUpdate(this, 113);

		if(showDialog)
		{
			ProjectControlDialog dialog = new ProjectControlDialog(inSandbox, slotId);
			// A dialog that is already loading on construction is not shown, and the project is
			// kept as created.
			if(!dialog.loading)
			{
				dialog.show();
				// If loading is still false after show, the project is removed and closed, code
				// 104 is fired, and null is returned in place of the project.
				if(!dialog.loading)
				{
					inSandbox.getOpenProjects().remove(project);
					// the tab's project list (Sandbox.addProject) drops it too
					inSandbox.getProjectCache().closeProject(project);
					inSandbox.getUpdateNotifier().fireUpdate(this, 104);
					project = null;
				}
				// the info the dialog set shows in the views, as after Project Info
				else inSandbox.getUpdateNotifier().fireUpdate(this, 102);
			}
		}
		return new ClientCommand.CommandCodeReturnAndAPIDefaultParam(project,project);
	}

	@Override
	public ClientCommand getCommand()
	{
		return ClientCommands.getCommand(ClientCommands.NEW);
	}
}
