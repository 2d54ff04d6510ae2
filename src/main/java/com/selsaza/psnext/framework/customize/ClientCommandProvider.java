/*
 * Runs a command's action for ClientCommand.execute, which stores the command's arguments before
 * calling execute.
 */
package com.selsaza.psnext.framework.customize;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtException;

public interface ClientCommandProvider
{
    public ClientCommand getCommand();
    public Object execute(final Sandbox sandbox, final Object param) throws ExtException;
}
