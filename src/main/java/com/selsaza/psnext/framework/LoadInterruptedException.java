/*
 * ExtException subtype that carries only a message, passed to its superclass.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtException;

public class LoadInterruptedException extends ExtException {
	public LoadInterruptedException( String msg) { super( msg);}
}
