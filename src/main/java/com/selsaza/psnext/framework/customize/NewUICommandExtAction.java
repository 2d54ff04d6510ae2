/*
 * An action for a user-created event command. When fired, it looks up the command by the internal
 * id captured at construction and requires a CustomCommandEventInfo with scope id 0. It then fires
 * an InvokeAPIEvent for that command through APIClientEvent. The current StaticContainer's
 * initialized flag is raised only while firing. Afterwards it refreshes the views and fires event
 * 102. Any failure is reported rather than thrown.
 */
package com.selsaza.psnext.framework.customize;

import com.selsaza.psnext.api.clientevent.InvokeAPIEvent;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Util;

import java.awt.event.ActionEvent;

public class NewUICommandExtAction extends ExtAction
{
	private long internalId;
	public Sandbox sandbox;

	public NewUICommandExtAction(CustomCommandEventInfo cm, Sandbox sb)
	{
		super(cm.getDisplayLabel(), cm.getTooltip(), cm.getIcon());
		this.internalId = cm.getInternalId();
		this.sandbox = sb;
		this.setResourceKey("NewUIAction:" + cm.getDisplayLabel());
	}

	public final void actionPerformed(ActionEvent e)
	{
		try {
			UICommandInfo cm = this.sandbox.getUICommands().findByInternalId(internalId);
			// A null lookup also fails this instanceof check, so a removed command is reported as
			// the wrong type.
			if (!(cm instanceof CustomCommandEventInfo)) {
				throw new ExtException("The UI Command for this action is not an event (CustomCommandEventInfo).  It should be event type command.");
			}
			CustomCommandEventInfo customCommandEventInfo = (CustomCommandEventInfo) cm;
			if (customCommandEventInfo.getScopeId() != 0) {
				throw new ExtException("The UI Command for this action is a PSNext Command.  It should be a brand new command.");
			}
			try {
				StaticContainer.getCurrentContainer().initialized = true;
				InvokeAPIEvent event = new InvokeAPIEvent(sandbox, customCommandEventInfo, null, null, null);
				APIClientEvent.fire(sandbox, event, customCommandEventInfo);
			}
			finally {
				// Resetting the flag in finally keeps it from staying raised when firing throws.
				StaticContainer.getCurrentContainer().initialized = false;
			}
			// refresh the views and fire event 102, as ClientCommand does after a customized run
			Util.getDataCache().getViews().refresh();
			Util.getDataCache().getEventManager().fireEvent(this, 102);
		}
		catch (Throwable t) {
			ErrorProcessing.report(t);
		}
	}

}
