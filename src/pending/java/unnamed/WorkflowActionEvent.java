package unnamed;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.workflow.WFActionCmdInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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
		super( actionType, sandbox, sourceObject != null ? sourceObject : sandbox.as() );
		this.flags = flags;

		// Runs in the constructor, so commands are fixed when the event is built; the source must
		// already be set, since filterCommands reads getProvider.
		filterCommands( choices );
	}

	public FieldDataProvider getProvider()
	{
		return (FieldDataProvider)source;
	}

	// Picks the commands that apply to this event; the default commands in the list act as markers
	public void filterCommands( WFActionCmdInfo.CommandListProvider choices )
	{
		if( choices == null || choices.m() == null )
			return;

		Iterator iter = choices.m().iterator();
		switch( eventId )
		{
			case 35:
			{
				// start after a default command reporting h(), stop at one reporting i()
				boolean addCommands = false;

				while( iter.hasNext() )
				{
					WFActionCmdInfo commandInfo = (WFActionCmdInfo)iter.next();

					if( commandInfo.g() )
					{
						// Every command that reports g() is assumed to hold a
						// PossiblyDefaultCommandInfoProvider; any other provider throws
						// ClassCastException.
						WFActionCmdInfo.CommandInfoProvider.PossiblyDefaultCommandInfoProvider cmdProvider = (WFActionCmdInfo.CommandInfoProvider.PossiblyDefaultCommandInfoProvider)commandInfo.b();

						if( cmdProvider.h() )
						{
							addCommands = true;
							continue;
						}
						else if( cmdProvider.i() )
							break;
					}

					// Commands before the start marker are skipped; with no start marker, nothing
					// is collected.
					if( addCommands && commandInfo.a( sandbox, getProvider() ) )
						commands.add( commandInfo );
				}
				break;
			}
			case 36:
			{
				// collect commands until a default command reporting h() or i()
				while( iter.hasNext() )
				{
					WFActionCmdInfo commandInfo = (WFActionCmdInfo)iter.next();

					if( commandInfo.g() )
					{
						WFActionCmdInfo.CommandInfoProvider.PossiblyDefaultCommandInfoProvider cmdProvider = (WFActionCmdInfo.CommandInfoProvider.PossiblyDefaultCommandInfoProvider)commandInfo.b();
						if( cmdProvider.h() || cmdProvider.i() )
							break;
					}

					if( commandInfo.a( sandbox, getProvider() ) )
						commands.add( commandInfo );
				}
				break;
			}
			case 37:
			{
				// collect commands after a default command reporting i()
				boolean addCommands = false;

				while( iter.hasNext() )
				{
					WFActionCmdInfo commandInfo = (WFActionCmdInfo)iter.next();

					// A default command that does not report i() is not itself collected, even
					// after the marker.
					if( commandInfo.g() && ( (WFActionCmdInfo.CommandInfoProvider.PossiblyDefaultCommandInfoProvider)commandInfo.b() ).i() )
					{
						addCommands = true;
					}
					else if( addCommands && commandInfo.a( sandbox, getProvider() ) )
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
					if( commandInfo.g() )
						break;
					else {
						int beforeEvent = eventId == 43 ? 1 : 2;

						if( commandInfo.a( sandbox, getProvider() ) && commandInfo.c( beforeEvent ) ) commands.add( commandInfo );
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

						if( commandInfo.a( sandbox, getProvider() ) && commandInfo.c( afterEvent ) ) commands.add( commandInfo );
					}
					// Checked after the add so the first default command is not collected, though
					// later default commands can be.
					if( commandInfo.g() ) addCommands = true;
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
