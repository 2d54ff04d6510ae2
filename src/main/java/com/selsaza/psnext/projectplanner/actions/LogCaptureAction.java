/*
 * Offers a log capture menu action that opens a capture dialog and then applies the chosen log
 * preferences to every project of one context. The dialog calls back onCapture, which wraps the
 * run in one undo edit and passes the preferences and date to the log capture client command.
 * execute does the actual work by looping over the context's projects. The sandbox and context id
 * set in the constructor are shared by all these steps.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.LogCaptureDialog;
import com.selsaza.psnext.framework.LogCaptureListener;
import com.selsaza.psnext.framework.LogPreference;
import com.selsaza.psnext.framework.LogPreferenceList;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.customize.ClientCommand;
import com.selsaza.psnext.framework.customize.ClientCommandProvider;
import com.selsaza.psnext.framework.customize.ClientCommands;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Action used to execute a "Log capture".
 */
public class LogCaptureAction extends ExtAction implements LogCaptureListener, ClientCommandProvider
{
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.actions.LogCaptureAction");

	public Sandbox sandbox;
	public long contextId;

	/**
	 * Describes the log capture command to the command framework: its command code, a display name
	 * from the shared bundle and one reference field.
	 */
	public static class MyCommand extends ClientCommand
	{
		@Override
		public Long getCommandCode()
		{
			return ClientCommands.LOG_CAPTURE;
		}

		@Override
		public String getCommandName()
		{
			return LogCaptureAction.resourceBundle.getString("SimpleName");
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

	public LogCaptureAction(Sandbox sb, long context)
	{
		super(resourceBundle, "LogCaptureMnu", "LogCaptureDesc", ImageUtil.loadMenuIcon("log.png"));
		sandbox = sb;
		contextId = context;
		this.setPrimaryText("tbactionLogCapture");
	}

	@Override
	public void applyEnabled(ExtAction action)
	{
		// Enabled only when the context still exists, the client allows log capture and at least
		// one log preference is defined; if any condition is false the action is disabled.
		action.setEnabled(sandbox.getContext(contextId)!=null && Client.isLogCaptureAllowed() && !sandbox.getLogPreferences().isEmpty());
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		LogPreferenceList preferenceList = sandbox.getLogPreferenceList(1);
		new LogCaptureDialog(resourceBundle.getString("Capture_data_in_open_projects"), sandbox, preferenceList, this);
	}

	/**
	 * On capture just invoke the command.
	 */
	@Override
	public void onCapture(Object[] logpref, long capturedate)
	{
		// Every path below ends the edit. A false result or any thrown error cancels it first, and
		// only a true result fires the update, using the same code 102 as the edit.
		sandbox.getUndoManager().beginEdit("Log_Capture", 102);
		boolean success = false;
		try
		{
			// Parameters travel as a two-element list, preferences first and date second; execute
			// reads them back by the same positions.
			List l = new ArrayList(2);
			l.add(logpref);
			l.add(new Long(capturedate));
			success = ((Boolean) getCommand().execute(sandbox,this,l,sandbox.getProjects(contextId))).booleanValue();
		}
		catch(Throwable t)
		{
			ErrorProcessing.report(t);
		}
		if(!success) sandbox.getUndoManager().cancelEdit();
		sandbox.getUndoManager().endEdit();
		if(success) sandbox.getUpdateNotifier().fireUpdate(this, 102);
	}

	@Override
	public Object execute(Sandbox inSandbox, Object inParams) throws ExtException
	{
		boolean success = false;

		List l = (List) inParams;

		Object[] logpref = (Object[]) l.get(0);
		long capturedate = ((Long) l.get(1)).longValue();

		ExtIterator itr = inSandbox.getProjects(contextId);
		for(itr.reset(); itr.hasNext(); )
		{
			Project project = (Project) itr.next();
			for(int i=0; i<logpref.length; i++)
			{
				LogPreference lpref = (LogPreference) logpref[i];
				// success stays true once any preference applies to any project, so empty
				// preferences or no projects give FALSE.
				if(lpref.applyToProvider(project, inSandbox, capturedate)) success = true;
			}
		}
		return success?Boolean.TRUE:Boolean.FALSE;
	}

	@Override
	public ClientCommand getCommand()
	{
		return ClientCommands.getCommand(ClientCommands.LOG_CAPTURE);
	}
}
