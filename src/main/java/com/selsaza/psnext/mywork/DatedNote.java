package com.selsaza.psnext.mywork;

import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.PlainDate;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;

/**
 *
 * This is a note with a date. Used in a timesheet.
 */

public class DatedNote implements Externalizable
{
  /*************************************************************************
  *
  * Instance Data
  *
  *************************************************************************/

  public static final long serialVersionUID = -4980624457378466755L;

  /**
   * Corruption found while reading is logged at debug level only, and the read otherwise carries
   * on.
   */
  public static final Log log = Log.getLog(DatedNote.class);

  /**
   * This is the date this note applies to.
   */
  public PlainDate date = null;

  /**
   * This is the text for the note.
   */
  public String note = "";


  /*************************************************************************
  *
  * Methods
  *
  *************************************************************************/

  /**
   * Copy this timesheet note.
   * @return a copy of this note.
   */
  public DatedNote copy()
  {
    DatedNote copy = new DatedNote();
    // This is a deep copy, so changing the copy never affects the original. date and note must be
    // non-null.
    copy.date = new PlainDate(date);     // our PlainDate date object is copied.
    copy.note = new String(note);     // and we copy the note too.

    // Return the copied object.
    return copy;

  } // method copy

  /**
   * Create a new note with a date.
   * @param date a date for the note.
   * @param note the note text
   */
  public DatedNote(PlainDate date, String note)
  {
    // Initialize the data for this.
    this.date = date;
    // The date is stored by reference, not copied.
    this.note = note;

  } // constructor

  /**
   * Empty Constructor, used for externalization.
   */
  public DatedNote()
  {
    // Do Nothing.
  }

  /**
   * @see java.io.Externalizable#writeExternal
   */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    // First 4 bytes of output indicate the version of the object.
    out.writeInt(0); // First set of attribute values.

    // Start on set of attributes values...
    out.writeObject(this.date);
    // readExternal must read these in the same order: the schema int, then date, then note.
    out.writeObject(this.note);
    

  } // method writeExternal

  /**
   * @see java.io.Externalizable#readExternal
   */
  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    // Initial values default in case of corruption.
    int schema = -1;
    // These defaults stay in place for any field not reached after a StreamCorruptedException, so
    // a damaged note shows "(Corrupted)".
    this.date = new PlainDate();
    this.note = "(Corrupted)";

    // Find out what version of the object this is.
    try
    {
      // The schema number is read but never checked; every value is read with the same layout.
      schema = in.readInt();
    }
    catch (StreamCorruptedException e)
    {
      log.debug("[!!!] Detecting corruption in DatedNote [attempting to read schema]. Details: " + e.getMessage() + ".");
      // Only StreamCorruptedException is caught here; other IOExceptions and a ClassCastException
      // still propagate to the caller.
      return;
    }

    try
    {
      this.date = (PlainDate)in.readObject();
    }
    catch (StreamCorruptedException e)
    {
      /*
       * The note is done for. Everything that is in the other fields is bogus. Return immediately.
       */
      log.debug("[!!!] Detecting corruption in DatedNote [attempting to read mDate]. Details: " + e.getMessage() + ".");
      log.debug("  Schema was: " + schema);
      return;
    }

    try
    {
      this.note = (String)in.readObject();
    }
    catch (StreamCorruptedException e)
    {
      /*
       * The note is done for. Everything  is bogus. Return immediately.
       */
      log.debug("[!!!] Detecting corruption in DatedNote [attempting to read mNote]. Details: " + e.getMessage() + ".");
      log.debug("  Schema was: " + schema);
      try
      {
        // If date is null, this throws; the catch below turns that into a log line.
        log.debug("  mDate was: " + this.date.formatTimestampNoMillis());
      }
      catch (Throwable t)
      {
        log.debug("  mDate was also corrupted, couldn't generate query string.");
      }
      return;
    }

  } // method readExternal
}
