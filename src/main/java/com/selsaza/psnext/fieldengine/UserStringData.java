/*
 * Holds a user-entered string value and resolves it against a field's pick list. When the stored
 * value carries an image and the incoming one is plain string data, putData builds a new
 * image-carrying value, loading the icon from the incoming text only if one was present. Other
 * writes go to the base class. isCompatible also requires string data and an editable pick-list
 * field, then swaps in the resolved entry.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.images.ExtImageIcon;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.awt.MediaTracker;
import java.net.MalformedURLException;
import java.net.URL;

public class UserStringData extends UserFieldData {

  public static final long serialVersionUID = 5085682998446909732L;

  public UserStringData() {
  }

  public UserStringData(FieldData d) {
    super(d);
  }

  public int getKind() {
    return 2;
  }

  public Object clone() {
    return new UserStringData(data);
  }

  public boolean putData(FieldSandbox fs, FieldData theData, Slot dateTimeSlot)
    throws FieldPutDataException
  {
    if (theData == null)
      return super.putData(fs, theData, dateTimeSlot);
    if (!(data instanceof FieldStringDataWithImage &&
          theData instanceof FieldStringData &&
          !(theData instanceof FieldStringDataWithImage)))
      return super.putData(fs, theData, dateTimeSlot);
    saveUndoState();
    ExtImageIcon imgIcon = null;
    // The incoming text is tried as an image URL. A malformed URL, or a load that does not reach
    // COMPLETE, leaves the new value without an icon.
    if (((FieldStringDataWithImage)data).getIcon() != null) {
      try {
        imgIcon = new ExtImageIcon(new URL(theData.toString()));
        if (imgIcon != null && imgIcon.getImageLoadStatus() != MediaTracker.COMPLETE)
          imgIcon = null;
      }
      catch (MalformedURLException e) {
        imgIcon = null;
      }
    }
    data = new FieldStringDataWithImage((FieldStringData)theData.clone());
    ((FieldStringDataWithImage)data).setIcon(imgIcon);
    return true;
  }

  public boolean isCompatible(FieldSandbox fs, FieldDataProvider data, Field field) {
    if (!super.isCompatible(fs, data, field) ||
        !(this.data instanceof FieldStringData && field instanceof UserField.EditablePickListProvider))
      return false;
    this.data = resolvePickListEntry(fs, field, (FieldStringData) this.data);
    return true;
  }

  public static FieldData resolvePickListEntry(FieldSandbox fs, Field field, FieldStringData data) {
    try {
      Object entry = null;
      BasicPickList pickList =  ((UserField.EditablePickListProvider) field).getPickList();
      // With no pick list or an empty one, the field matches the entry itself with messages,
      // errors and dialogs turned off. The finally block restores the previous settings even if
      // matching throws.
      if (pickList == null || pickList.isEmpty()) {
        // resolve without any message or dialog being shown
        boolean dne = Util.isMessagesEnabled();
        boolean dster = Util.isErrorsEnabled();
        Util.setMessagesEnabled(false);
        Util.setErrorsEnabled(false);
        MessageDialog.suppressDialogs();
        try {
          entry = ((UserField.EditablePickListProvider) field).matchPickListEntry(fs, (FieldStringData) data);
        }
        finally {
          MessageDialog.resumeDialogs();
          Util.setMessagesEnabled(dne);
          Util.setErrorsEnabled(dster);
        }
      }
      else {
        // Otherwise the entry is looked up by text first, falling back to the reference id unless
        // that id is -1.
        entry = ((BasicPickList) pickList).getByKey(data.getText());
        if (entry == null && ((FieldStringData)data).getReferenceId() != -1)
          entry = ((BasicPickList) pickList).getEntryById(((FieldStringData)data).getReferenceId());
      }
      // A found entry is attached in place to hierarchy data, or replaces plain data with its
      // hierarchy string. Without an entry, referenced data becomes a plain copy, and unreferenced
      // hierarchy data has its entry cleared.
      if (entry instanceof BasicPickListEntry)
        if (data instanceof FieldHierarchyStringData)
          ((FieldHierarchyStringData)data).setEntry((BasicPickListEntry)entry);
        else
          data = ((BasicPickListEntry)entry).toHierarchyString(fs);
      else
        if (data.getReferenceId() != -1)
          // no matching entry: keep a plain copy of the value
          data = new FieldStringData(data);
        else 
          if (data instanceof FieldHierarchyStringData)
            ((FieldHierarchyStringData)data).setEntry((BasicPickListEntry)null);
    } catch (Throwable e) {
      //disregard
    }

    // Any throwable is swallowed, so the data is returned as it stood when the failure happened.
    return data;
  }

}
