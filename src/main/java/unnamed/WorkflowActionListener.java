/*
 * Runs the commands that a WorkflowActionEvent has already collected, in list order, and ignores
 * every other event type. A command backed by a ParamDlg.BaseCommandItem runs through each toolbar
 * entry with a matching command id in the component named by the event's flags. A
 * BaseActionCommand is validated, and a failed validation ends the handling. Any Throwable,
 * including an ExtException, is passed through ExtException.wrap and rethrown.
 */
package unnamed;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.MasterToolbarItemMapProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.customize.ClientCommand;
import com.selsaza.psnext.framework.customize.ClientCommandProvider;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.workflow.BaseActionCommand;
import com.selsaza.psnext.workflow.ParamDlg;
import com.selsaza.psnext.workflow.WFActionCmdInfo;

import java.awt.Component;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The WorkflowActionListener runs the commands collected by a WorkflowActionEvent.
 */
public class WorkflowActionListener implements CoreEventListener
{
	@Override
	public void handle( SandboxEvent event ) throws ExtException
	{
		event.getEventId();
		Sandbox sandbox = event.getSandbox();
		
		try
		{
			if( event instanceof WorkflowActionEvent )
			{	
				WorkflowActionEvent wfEvent = (WorkflowActionEvent)event;
				FieldDataProvider provider = wfEvent.getProvider();
				List commands = wfEvent.getCommands();

				if( commands != null )
				{
					for( Iterator iter = commands.iterator(); iter.hasNext(); )
					{
						WFActionCmdInfo cmd = (WFActionCmdInfo)iter.next();

						// Null entries in the list are skipped rather than ending the loop.
						if( cmd != null )
						{
							WFActionCmdInfo.CommandInfoProvider cmdProvider = cmd.getCommandProvider();

							if( cmdProvider instanceof ParamDlg.BaseCommandItem )
							{
								ParamDlg.BaseCommandItem item = (ParamDlg.BaseCommandItem)cmdProvider;
								ClientCommand command = item.getCommand();
								
								// The event's flags value serves as the id for looking up a
								// component; if that component is not a
								// MasterToolbarItemMapProvider, the command is skipped without
								// running.
								Component activeComponent = Client.getComponentById(wfEvent.getFlags());

								if( activeComponent instanceof MasterToolbarItemMapProvider )
								{
									MasterToolbarItemMapProvider itemMap = (MasterToolbarItemMapProvider)activeComponent;
									for( Iterator keys = itemMap.getItemMap().entrySet().iterator(); keys.hasNext(); )
									{
										Map.Entry entry = (Map.Entry)keys.next();

										// run the toolbar command whose id matches this command
										if( entry.getValue() instanceof ClientCommandProvider )
										{
											ClientCommandProvider itemProvider = (ClientCommandProvider)entry.getValue();

											// Commands match by command id; every toolbar
											// entry that matches runs the command.
											if( itemProvider.getCommand().getCommandId().equals(command.getCommandId()) )
											{
												if( item instanceof ParamDlg.BaseCommandItem )
												{
													ParamDlg.BaseCommandItem ci = (ParamDlg.BaseCommandItem)item;
													// The command item first evaluates its arguments
													// against the sandbox and the event's provider, and
													// the toolbar provider then executes with that
													// result.
													itemProvider.execute( sandbox, ci.evaluate( sandbox, provider ) );

													// Two messenger notifications follow each execution,
													// so a command matched by several toolbar entries
													// fires them once per entry.
													sandbox.getSandboxMessenger().fire( this, 101 ); 
													sandbox.getSandboxMessenger().fire( this, 19 ); 
												}
											}
										}
									}
								}
							}
							else if( cmdProvider instanceof BaseActionCommand )
							{
								BaseActionCommand actionCommand = (BaseActionCommand)cmdProvider;

								boolean valid = actionCommand.validate( sandbox, wfEvent );
								
								if( ! valid )
								{
									// a failing action command stops the remaining commands
									return;
								}
							}
						}
					}
				}
			}
		}
		catch( Throwable e)
		{
			throw ExtException.wrap( e, "Failure in WorkFlowActionListener" );
		}
	}
}
