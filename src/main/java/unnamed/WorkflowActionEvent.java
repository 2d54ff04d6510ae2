package unnamed;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.workflow.WFActionCmdInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;

/**
 * Event that holds the workflow commands picked for one action; the action type is used as the
 * event id.
 */
public class WorkflowActionEvent extends SandboxEvent
{
	private long					flags;
	private List<WFActionCmdInfo>	commands	= new ArrayList<WFActionCmdInfo>();

	public WorkflowActionEvent( int actionType, Sandbox sandbox, FieldDataProvider sourceObject, WFActionCmdInfo.CommandListProvider choices, long flags )
	{
		// When no provider is given, the sandbox's own object becomes the source, since
		// EventObject rejects a null source.
		super( actionType, sandbox, sourceObject != null ? sourceObject : sandbox.getGlobal() );
		this.flags = flags;

		// Runs in the constructor, so commands are fixed when the event is built; the source must
		// already be set, since filterCommands reads getProvider.
		filterCommands( choices );
	}

	public FieldDataProvider getProvider()
	{
		return (FieldDataProvider)source;
	}

	/**
	 * The window the action is taken in (the active one), which owns what its commands show; null
	 * where there is none (on the server).
	 */
	public Component getOwner()
	{
		return GraphicsEnvironment.isHeadless() ? null
				: KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
	}

	// Picks the commands that apply to this event; the default commands in the list act as markers
	public void filterCommands( WFActionCmdInfo.CommandListProvider choices )
	{
		if( choices == null || choices.getCommandList() == null )
			return;

		Iterator iter = choices.getCommandList().iterator();
		switch( eventId )
		{
			case 35:
			{
				// start after the default state-change command, stop at the default object-save command
				boolean addCommands = false;

				while( iter.hasNext() )
				{
					WFActionCmdInfo commandInfo = (WFActionCmdInfo)iter.next();

					if( commandInfo.isDefault() )
					{
						// Every default command is assumed to hold a
						// PossiblyDefaultCommandInfoProvider; any other provider throws
						// ClassCastException.
						WFActionCmdInfo.CommandInfoProvider.PossiblyDefaultCommandInfoProvider cmdProvider = (WFActionCmdInfo.CommandInfoProvider.PossiblyDefaultCommandInfoProvider)commandInfo.getCommandProvider();

						if( cmdProvider.isStateChange() )
						{
							addCommands = true;
							continue;
						}
						else if( cmdProvider.isObjectSave() )
							break;
					}

					// Commands before the start marker are skipped; with no start marker, nothing
					// is collected.
					if( addCommands && commandInfo.passesFilter( sandbox, getProvider() ) )
						commands.add( commandInfo );
				}
				break;
			}
			case 36:
			{
				// collect commands until the default state-change or object-save command
				while( iter.hasNext() )
				{
					WFActionCmdInfo commandInfo = (WFActionCmdInfo)iter.next();

					if( commandInfo.isDefault() )
					{
						WFActionCmdInfo.CommandInfoProvider.PossiblyDefaultCommandInfoProvider cmdProvider = (WFActionCmdInfo.CommandInfoProvider.PossiblyDefaultCommandInfoProvider)commandInfo.getCommandProvider();
						if( cmdProvider.isStateChange() || cmdProvider.isObjectSave() )
							break;
					}

					if( commandInfo.passesFilter( sandbox, getProvider() ) )
						commands.add( commandInfo );
				}
				break;
			}
			case 37:
			{
				// collect commands after the default object-save command
				boolean addCommands = false;

				while( iter.hasNext() )
				{
					WFActionCmdInfo commandInfo = (WFActionCmdInfo)iter.next();

					// A default command that is not the object save is not itself collected, even
					// after the marker.
					if( commandInfo.isDefault() && ( (WFActionCmdInfo.CommandInfoProvider.PossiblyDefaultCommandInfoProvider)commandInfo.getCommandProvider() ).isObjectSave() )
					{
						addCommands = true;
					}
					else if( addCommands && commandInfo.passesFilter( sandbox, getProvider() ) )
						commands.add( commandInfo );
				}
				break;
			}
			case 43:
			case 44:
			{
				// collect all commands until we hit a Default
				while( iter.hasNext() )
				{
					WFActionCmdInfo commandInfo = (WFActionCmdInfo)iter.next();
					if( commandInfo.isDefault() )
						break;
					else {
						int beforeEvent = eventId == 43 ? 1 : 2;

						if( commandInfo.passesFilter( sandbox, getProvider() ) && commandInfo.hasFlag( beforeEvent ) ) commands.add( commandInfo );
					}
				}
				break;
			}
			case 45:
			case 46:
			{
				// collect all commands after the first Default
				boolean addCommands = false;

				while( iter.hasNext() )
				{
					WFActionCmdInfo commandInfo = (WFActionCmdInfo)iter.next();

					if( addCommands )
					{
						int afterEvent = eventId == 45 ? 1 : 2;

						if( commandInfo.passesFilter( sandbox, getProvider() ) && commandInfo.hasFlag( afterEvent ) ) commands.add( commandInfo );
					}
					// Checked after the add so the first default command is not collected, though
					// later default commands can be.
					if( commandInfo.isDefault() ) addCommands = true;
				}
				break;
			}
		}
	}

	public List<WFActionCmdInfo> getCommands()
	{
		return commands;
	}

	public long getFlags()
	{
		return flags;
	}

	public LinkedNodeList<FieldDataProvider> getCommandNodes()
	{
		return null;
	}

	public Slot getSlot()
	{
		return null;
	}
}
