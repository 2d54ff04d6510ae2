/*
 * Work package whose column processing goes straight to BasicWorkPackage, adding no behaviour of
 * its own.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.BasicWorkPackage;

/**
 * This class manages work package process column
 *
 */
public class MyWorkWorkPackage extends BasicWorkPackage {

	public static final long serialVersionUID = -5028672393834819422L;

    @Override
    public void processColumns(ProcessColControl control) throws DBInterfaceException {
        // Any DBInterfaceException from the superclass passes on to the caller.
        super.processColumns(control);
    }
}
