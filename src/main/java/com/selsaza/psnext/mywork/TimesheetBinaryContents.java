/*
 * Holds the stored body of a timesheet: three slot lists (main, alternate, overflow), a list of
 * dated notes and a user-data block. The slot lists and notes may each be null. The copy
 * constructor makes a deep copy of every part, and clone goes through it. writeExternal writes a
 * leading int and then the five parts in a fixed order, and readExternal reads them back in that
 * same order, so the two methods must always change together. validateUserData creates the user
 * data when it is missing and otherwise refreshes it.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.Cloner;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;

public class TimesheetBinaryContents implements Externalizable, Cloner {
  public static final long serialVersionUID = 1;

  /**
   * Returns a deep copy built by the copy constructor, so changing the clone's lists leaves this
   * object unchanged.
   */
  public Object clone() {
    return new TimesheetBinaryContents(this);
  }

  private TimesheetSlotList mainSlots;

  private TimesheetSlotList altSlots;

  private TimesheetSlotList overflowSlots;

  private ArrayList notes;

  private UserDataBlock userData;

  /**
   * After this constructor only userData is non-null; readExternal later replaces every field.
   */
  public TimesheetBinaryContents() {
    this.userData = new UserDataBlock();

    mainSlots = null;
    altSlots = null;
    notes = null;
    overflowSlots = null;
  }

  /**
   * A null slot list or null notes stay null in the copy. Notes are copied one at a time with
   * DatedNote.copy, so each element must be a DatedNote or the cast fails. userData is cloned with
   * no null check, so the source must have user data.
   */
  public TimesheetBinaryContents(TimesheetBinaryContents content) {

    if (content.altSlots != null) {
      altSlots = (TimesheetSlotList) content.altSlots.clone();
    } else {
      altSlots = null;
    }

    if (content.mainSlots != null) {
      mainSlots = (TimesheetSlotList) content.mainSlots.clone();
    } else {
      mainSlots = null;
    }


    if (content.overflowSlots != null) {
      this.overflowSlots = (TimesheetSlotList) content.overflowSlots.clone();
    } else {
      this.overflowSlots = null;
    }

    if (content.notes == null) {
      notes = null;
    } else {
      notes = new ArrayList();
      for (Iterator it = content.notes.iterator(); it.hasNext();) {
        notes.add(((DatedNote) it.next()).copy());
      }
    }
    this.userData = (UserDataBlock) content.userData.clone();
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // Skips the leading int that writeExternal always writes as 0.
    in.readInt();

    mainSlots = (TimesheetSlotList) in.readObject();
    altSlots = (TimesheetSlotList) in.readObject();
    overflowSlots = (TimesheetSlotList) in.readObject();
    notes = (ArrayList) in.readObject();
    userData = (UserDataBlock) in.readObject();
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeInt(0);
    // The order of these five writes must match the order of the reads in readExternal.
    out.writeObject(mainSlots);
    out.writeObject(altSlots);
    out.writeObject(overflowSlots);
    out.writeObject(notes);
    out.writeObject(userData);
  }

  /**
   * Returns true when userData was null and has just been created. Otherwise it returns whatever
   * refresh reports for the given sandbox and node data.
   */
  public boolean validateUserData(Sandbox sandbox, FieldDataProvider nodeData) {
    if (userData == null) {
      userData = new UserDataBlock();
      return true;
    } else {
      return userData.refresh(sandbox, nodeData);
    }
  }

  public TimesheetSlotList getMainSlots() {
    return mainSlots;
  }

  public TimesheetSlotList getOverflowSlots() {
    return overflowSlots;
  }

  /**
   * Returns the field itself, so a caller that edits the returned list edits this object.
   */
  public ArrayList getNotes() {
    return notes;
  }

  public TimesheetSlotList getAltSlots() {
    return altSlots;
  }

  public UserDataBlock getUserData() {
    return userData;
  }

  public void setMainSlots(TimesheetSlotList mainSlots) {
    this.mainSlots = mainSlots;
  }

  public void setOverflowSlots(TimesheetSlotList overflowSlots) {
    this.overflowSlots = overflowSlots;
  }

  public void setNotes(ArrayList notes) {
    this.notes = notes;
  }

  public void setAltSlots(TimesheetSlotList altSlots) {
    this.altSlots = altSlots;
  }

  public void setUserData(UserDataBlock userData) {
    this.userData = userData;
  }
}
