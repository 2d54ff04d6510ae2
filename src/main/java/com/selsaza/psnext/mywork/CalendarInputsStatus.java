/*
 * Reads or writes only the person ID and status columns of a calendar input, leaving its schedule
 * and reason untouched.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;

public class CalendarInputsStatus extends CalendarInputs
{
  @Override
  public void processColumns(ProcessColControl pcc) throws DBInterfaceException
  {
    setInternalId(processColumn(pcc, CalendarInputTable.personIdColumn, getUserId(), true));
    processStatus(pcc);
  }
  
}
