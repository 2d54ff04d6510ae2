package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ExtSimpleDateFormat;
import com.selsaza.psnext.util.HelpInfo;

import java.util.ResourceBundle;

/*
This class represents a data model that is used to display the history of
updates made to a forum file.
*/
public class ForumHistoryGridDataModel implements GridDataModel
{
  public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("collaboration.ForumHistoryGridDataModel");

  /* ENUMERATIONS */
  private static final int COL_NAME = 0;
  private static final int COL_VERSION = 1;
  private static final int COL_DATE = 2;
  private static final int COL_POSTEDBY = 3;
  private static final int COL_NOTES = 4;
  private static final int NUM_COLUMNS = 5;

  private static final GridColHeaderInfo columnHeaders[] = new GridColHeaderInfo[NUM_COLUMNS];

  public ForumFile forumFile; // the forum file whose history we are implementing
  public ForumFileVersion[] versions; // the set of versions of the file
  public int rowCount = 0; // the number of versions currently in the array

  static
  {
    columnHeaders[COL_NAME] = new GridColHeaderInfo(resourceBundle, "Filename");
    columnHeaders[COL_VERSION] = new GridColHeaderInfo(resourceBundle, "Version");
    columnHeaders[COL_DATE] = new GridColHeaderInfo(resourceBundle, "Date");
    columnHeaders[COL_POSTEDBY] = new GridColHeaderInfo(resourceBundle, "Posted_By");
    columnHeaders[COL_NOTES] = new GridColHeaderInfo(resourceBundle, "Notes");
  }

  public ForumHistoryGridDataModel(ForumFile file)
  {
    forumFile = file;

    // load versions into data model
    this.loadVersions();
  }

  /* loads versions from the forum file to the version list, newest first */
  public void loadVersions()
  {
    // put from the linked list to the array
    versions = new ForumFileVersion[forumFile.versions.size()];
    ExtIterator iter = forumFile.versions.createIterator();
    int i = 0;
    for (iter.moveToEnd(); iter.hasPrevious(); )
    {
      ForumFileVersion version = (ForumFileVersion) iter.previous();
      versions[i++] = version;
    }
    // rowCount equals the list size, because the loop visits each element once.
    rowCount = i;
  }

  /*
  Methods inherited from GridDataModel
  */
  @Override
  public int getNumRows()
  {
    return rowCount;
  }

  @Override
  public int getNumColumns()
  {
    return NUM_COLUMNS;
  }

  @Override
  public Object getRowHeaderValue(int row)
  {
    return null;
  }

  @Override
  public Object getColumnHeaderValue(int column)
  {
    return (column >= 0 && column < getNumColumns() ?
      (Object) columnHeaders[column].getText() :
      "");
  }

  @Override
  public HelpInfo getColumnHeaderHelpInfo(int column)
  {
    if (column >= 0 && column < getNumColumns())
    {
      return new HelpInfo(columnHeaders[column]);
    }
    else
    {
      return null;
    }
  }

  @Override
  public Object getCellValue(int row, int column)
  {
    // row is used directly as an index; a value outside 0..rowCount-1 throws.
    ForumFileVersion version = versions[row];
    if (version == null)
    {
      return ""; // should never occur
    }
    switch (column)
    {
      case COL_NAME:
        return version.getVersionFilename();
      case COL_VERSION:
        // a rolled back version shows the version it was rolled back to
        if (version.isRolledBack() == true)
        {
          // The localized label is joined to the version number it was rolled back to, e.g. label
          // plus "3".
          return resourceBundle.getString( "Rolled_back_to" ) + Long.toString(version.getVersion());
        }
        else
        {
          return new Long(version.getVersion());
        }
      case COL_DATE:
        // The date pattern comes from the resource bundle, so each locale can format dates its own
        // way.
        String pattern = resourceBundle.getString( "EEEEE_MMM_d_yyyy_HH_mm_ss" );
        return new ExtSimpleDateFormat(pattern).format(version.getVersionDate());
      case COL_POSTEDBY:
        return version.getPosterName();
      case COL_NOTES:
        return version.getNotes();
    }

    // should never arrive here
    return "";
  }

  @Override
  public boolean setCellValue(Object value, int row, int column)
  {
    return false;
  }

  @Override
  public boolean isCellEditable(int row, int column)
  {
    return false;
  }

  @Override
  public boolean clear(int row, int column)
  {
    return false;
  }
}
