package com.selsaza.psnext.mail;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.resourcemgr.PersonalResData;
import com.selsaza.psnext.resourcemgr.PersonalResDataTable;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * This is a class that provides an opportunity to store extra information 
 * pertinent to batch email for each user.
 * 
 */
public class BatchEmailUserOptions extends EmailUserOptions
{
    public static final long serialVersionUID = -8827992117707460411L;
    public static ResourceBundle messages = ExtResourceBundle.forBaseName("mail.BatchEmailUserOptions");

    public PersonalResData personalResData;

    /**
     * Declare columns into which data is to be loaded
     */
    @Override
    public void processColumns(ProcessColControl control) throws DBInterfaceException
    {
        super.processColumns(control);

        personalResData =
            (PersonalResData) processColumn(control, PersonalResDataTable.personalResDataObjCol, 
                personalResData,
                true);
    }
}
