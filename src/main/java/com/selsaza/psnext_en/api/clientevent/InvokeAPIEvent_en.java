/*
 * English texts for api.clientevent.InvokeAPIEvent messages about an execution error and about a
 * method that can not be called or has already been called.
 */
package com.selsaza.psnext_en.api.clientevent;

import java.util.ListResourceBundle;

/** English strings of api.clientevent.InvokeAPIEvent. */
public class InvokeAPIEvent_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Error_while_executing_PSNext", "Error while executing the program" },
			{ "This_method_can_not_be_called", "This method can not be called" },
			{ "This_method_has_already_been", "This method has already been" },
		};
	}
}
