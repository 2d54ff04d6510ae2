/*
 * A menu or toolbar action that runs an external command. It keeps the command's internal id. When
 * fired, it prefers the sandbox's current command with that id and falls back to the command it
 * was built with. It then calls validate, which launches the program, file or URL. Any failure,
 * including a non-external command under that id, is reported rather than thrown.
 */
package com.selsaza.psnext.framework.customize;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtException;

import java.awt.event.ActionEvent;

public class ExternalCommandExtAction extends ExtAction
{
	private long internalId;
	public Sandbox sandbox;
	private ExternalCommandInfo commandInfo;

	public ExternalCommandExtAction(ExternalCommandInfo cm, Sandbox sb)
	{
		super(cm.getName(), cm.getTooltip(), cm.getIcon());
		this.internalId = cm.getInternalId();
		this.sandbox = sb;
		this.commandInfo = cm;
		this.setResourceKey("ExtUIAction:" + cm.getName());
	}

	public final void actionPerformed(ActionEvent e)
	{
		try {
			ExternalCommandInfo ec = null;
			UICommandInfo cm = this.sandbox.getUICommands().findByInternalId(internalId);
			if (cm == null) {
				cm = commandInfo;
			}
			if (cm instanceof ExternalCommandInfo) {
				ec = (ExternalCommandInfo) cm;
			}
			else {
				throw new ExtException("The UI Command for this action is not a external command.");
			}
			ec.validate(sandbox, null);
		}
		catch (Throwable t) {
			ErrorProcessing.report(t);
		}
	}

}
