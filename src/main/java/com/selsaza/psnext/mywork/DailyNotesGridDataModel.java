package com.selsaza.psnext.mywork;

import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;
import java.util.ResourceBundle;

/** This implements data access for the daily notes grid:
 * one row per day with its date, actual hours and note.
 */
public class DailyNotesGridDataModel implements GridDataModel
{ 
  
  /** resources to load */
  public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("mywork.DailyNotesGridDataModel");


  /**
   * Headers in column order: date, actual hours, notes. Indexes must match those used by
   * getCellValue and the grid.
   */
  private static final GridColHeaderInfo[] headerInfos =
     new GridColHeaderInfo[3];
  static
  {
    // Column headers
    headerInfos[0] = new GridColHeaderInfo(resourceBundle, "Date");
    headerInfos[1] = new GridColHeaderInfo(resourceBundle, "Actual_Hours");
    headerInfos[2] = new GridColHeaderInfo(resourceBundle, "Notes");
  }
  
  public DailyNotesDialog dialog = null;    // the dailyNotes dialog 
  /**
   * notes and slots are parallel lists, one entry per day row; each index means the same day in
   * both.
   */
  public ArrayList notes = new ArrayList();
  public ArrayList slots = new ArrayList();      // dates
  
  private boolean editable = false;
  
  public DailyNotesGridDataModel(DailyNotesDialog d)
  {
    dialog = d;
    
    // The editable flag is read once here, so later changes to the dialog are not seen.
    editable = dialog.editable;
    
    this.loadNotes();
  }
  /**
   * Load the notes from the TimesheetObject if present.
   */
  public void loadNotes()
  {
      TimesheetObject ts = SampleTimesheet.toTimesheetObject(dialog.container.getFieldDataProvider(),
       true);
    
      
      // If there is no timesheet object, the grid stays empty with zero rows.
      if( ts == null) return;
      
      /* Read the notes from the timesheet and marry to slots.
       */

      Slot slot = dialog.container.getSelectedSlot();

      // if slot is null, create a slot containing all the notes, rounded to whole weeks
      if( slot == null)
      {
        ArrayList list = ts.ensureNotes(false); // make sure the notes get loaded

        // An empty note list also leaves zero rows. The list is assumed to be in date order, since
        // its first and last entries set the range.
        if( list == null || list.isEmpty()) return;   // no data
        
        
          long startDate;
          long endDate;
          
          
          // Set start date to beginning of 1st week and end date to end of last week (time sheet start day, full day)
          PlainDate d1 = (PlainDate)((DatedNote) list.get(0)).date.clone();
          PlainDate d2 = (PlainDate)((DatedNote) list.get(list.size()-1)).date.clone();
          
          int startDay = (dialog.container.getSandbox()).getTimeTrackingObject().getTimeSheetStartDay();
          
         
          // move to beginning of first week
          d1.moveToDayOfWeek(startDay);
           
          // move to end of last week
          d2.moveToDayOfWeek(startDay);
          // Moves d2 one unit past the start of the last week, giving an end that excludes that
          // point. For example, notes on a Wednesday and the next Tuesday with a Monday start day
          // give a range from the first Monday up to the following Monday's period end.
          d2.add(3, 1);
         
          startDate = d1.getMillis();
          endDate = d2.getMillis();
          
          slot = new Slot(startDate, endDate);
      }

      // one row per day of the slot
      long start = slot.getStart();
      long finish = slot.getEnd();

      // Steps in fixed 24-hour blocks, so days near a daylight-saving change fall on offset times.
      // The end is excluded.
      for(long date = start; date < finish; date += 86400000L)
      {
        PlainDate pd = new PlainDate();
        pd.setMillis(date);
        // Days without a note get an empty string, so every row still has an entry.
        DatedNote n = ts.findNoteForDate(pd);
        
        Slot s = new Slot(date, date + 86400000L);
        
        slots.add(s);
        
        if( n != null)
            this.notes.add(n.note);
        else
            this.notes.add("");        
      }
      
  }
  
  @Override
  public int getNumRows()
  {
    // The row count comes from notes, which always grows together with slots.
    return notes.size();
  }
  
  @Override
  public int getNumColumns()
  {
    return 3;
  }
  
  @Override
  public Object getRowHeaderValue(int row)
  {
    return "";
  }


  @Override
  public Object getColumnHeaderValue(int col)
  {
    // Out-of-range columns give an empty header instead of an array index error.
    if ((col < 0) || (col >= getNumColumns()))
    {
      return "";
    } // if col < 0
    return headerInfos[col].text;
  }


  @Override
  public HelpInfo getColumnHeaderHelpInfo(int col)
  {
    if ((col < 0) || (col >= getNumColumns()))
    {
      return null;
    }
    return new HelpInfo(headerInfos[col]);
  }
  
  @Override
  public Object getCellValue(int row, int col)
  {
   
    switch(col)
    {
       case 0: // date column
       {
         Sandbox sandbox = dialog.container.getSandbox();
         return FieldDateData.formatDate(
          sandbox.getTimeZone(), ((Slot) this.slots.get(row)).getStart());
       }
          
       case 1:   // actual hours
       {
         Sandbox sandbox = dialog.container.getSandbox();
         
         TimesheetObject ts =
           SampleTimesheet.toTimesheetObject(dialog.container.getFieldDataProvider());

         // Without a timesheet object, the switch exits and the hours cell shows "".
         if( ts == null) break;

         Slot slot = (Slot) this.slots.get(row);
         
         // total actuals for the row, formatted in the actual time entry units
         return sandbox.getTimesheetFields().actualEffortField.fetchData(sandbox, ts, slot)
           .format((FieldFormat) TimesheetGridDataModel.effortFormats.get(
             sandbox.getTimeTrackingObject().getActualTimeEntryUnits(dialog.mode)));
       }
        
       case 2:
          // Header rows (negative indexes) fall through to "".
          if( row >= 0)
            return this.notes.get(row);
    }
    
    return "";
  }
  
  @Override
  public boolean setCellValue(Object value, int row, int col)
  {
    
    if( col == 2 && row >= 0)
    {
      // value must be non-null. The view is refreshed straight away so the edited note appears.
      notes.set(row, value.toString());
      dialog.grid.refreshView();
      
      return true;      
    }
    return false;
  }
  
  @Override
  public boolean clear(int row, int col)
  {
    // Clearing is always refused; a note can only be changed through setCellValue.
    return false;
    
  }
 
  @Override
  public boolean isCellEditable(int row, int col)
  {
    // Only data rows of the notes column are editable, and only when the dialog was editable at
    // construction.
    if( editable && col == 2 && row >= 0 && col >= 0) // column 2
    {
      return true;
    }
    
    return false;
  }

}
