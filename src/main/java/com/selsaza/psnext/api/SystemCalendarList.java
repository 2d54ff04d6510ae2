/*
 * Keeps the global list of Cal wrappers over the sandbox's work schedules, with one entry held in
 * defaultCal as the default. syncUp rebuilds the list from the sandbox and marks the entry that
 * wraps the sandbox's default schedule. The clear and remove overrides keep that default in the
 * list. save writes the list back as work schedules in list order, and it needs the current user
 * to hold the sandbox's calendar lock.
 */
package com.selsaza.psnext.api;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.Util;

import java.util.Collection;
import java.util.ResourceBundle;

/**
 * The SystemCalendarList class represents the global list of calendars, including
 * a default global calendar that may not be removed from the list.
 * @see Cal
 */
public class SystemCalendarList extends SystemDataList {
  public static ResourceBundle res = ExtResourceBundle.forBaseName("api.SystemCalendarList");

  /******************************************************************************
   *
   *    INSTANCE DATA
   *
   *****************************************************************************/

  public Cal defaultCal;

  /******************************************************************************
   *
   *    CONSTRUCTOR
   *
   *****************************************************************************/

  public SystemCalendarList(Sandbox scont) {
    super(scont);
  }

  /******************************************************************************
   *
   *    ABSTRACT METHODS
   *
   *****************************************************************************/

  @Override
  public long getLoadMask() {
    return 1024L;
  }

  @Override
  public long getLockMask() {
    return 1024L;
  }

  /******************************************************************************
   *
   *    some simple public methods
   *
   *****************************************************************************/

  public Cal getDefaultCalendar() {
    return defaultCal;
  }

  public Cal getCalendar(String name) {
    Cal cal;

    // A linear scan that returns the first calendar whose name matches under Util.namesEqual, or
    // null if none matches. With duplicate names, the one earlier in list order wins.
    for (Cal aCal : (Iterable<Cal>) this) {
	cal = aCal;
	if (Util.namesEqual(cal.getName(),name)) {
	  return cal;
	}
    }
    return null;
  }

  /******************************************************************************
   *
   *    internal methods
   *
   *****************************************************************************/

  private void clearDefaultCalendar() {
    defaultCal = null;
  }

  public void setDefaultCalendar(Cal cal) throws InvalidParameterException {
    if (cal == null) {
      throw new InvalidParameterException(res.getString("You_cannot_set_the_default"));
    }
    // The default must already be a member, so syncUp adds each Cal before marking it.
    if (!contains(cal)) {
      throw new InvalidParameterException(res.getString("You_must_specify_a_Cal_object"));
    }
    defaultCal = cal;
  }

  /******************************************************************************
   *
   *    exception-throwing overrides of super methods
   *
   *****************************************************************************/

  @Override
  public void syncUp() {
    Cal cal;

    // clear ourselves
    clearDefaultCalendar();
    // defaultCal was nulled just above, so the clear override adds nothing back and the list
    // really empties.
    clear();

    // load up the list
    for (WorkSchedule wsc : (Iterable<WorkSchedule>) getSandbox().getWorkSchedules()) {
	WorkSchedule ws = wsc;
	cal = new Cal(ws);
	add(cal);

	// This is an identity compare: only the Cal wrapping the exact schedule object the sandbox
	// returns as default becomes the default.
	if (ws == getSandbox().getDefaultWorkSchedule()) {
	  	setDefaultCalendar(cal);
	}
    }

    // make sure that we have a system calendar in the list
    if (getDefaultCalendar() == null) {
	// No listed schedule was the default one, so a Cal for it goes in at index 0 and the list ends
	// up with a default.
	cal = new Cal(getSandbox().getDefaultWorkSchedule());
	add(0,cal);
	setDefaultCalendar(cal);
    }
  }

  @Override
  public void clear() {

	// The default is added back after the clear, so a three-entry list with a default shrinks to
	// that one entry.
	super.clear();

	// put the system calendar back in
	if (getDefaultCalendar() != null) {
	  add(getDefaultCalendar());
	}
  }

  @Override
  public boolean remove(Object o) throws InvalidParameterException {
    if (o == getDefaultCalendar()) {
      throw new InvalidParameterException(res.getString("You_cannot_delete_the_default"));
    }

    return super.remove(o);
  }

  @Override
  public boolean removeAll(Collection c) {
    // This throws instead of returning false, and it does so before anything is removed.
    if (c.contains(getDefaultCalendar())) {
      throw new InvalidParameterException(res.getString("You_cannot_delete_the_default"));
    }

    return super.removeAll(c);
  }

  @Override
  public Object remove(int index) throws InvalidParameterException {
    Cal removed = (Cal) get(index);
    if (removed == getDefaultCalendar()) {
      throw new InvalidParameterException(res.getString("You_cannot_delete_the_default"));
    }

    return super.remove(index);
  }

  @Override
  public void removeRange(int fromIndex, int toIndex) { // no exceptions
    // index stays -1 when there is no default, and -1 never falls inside the range. Example: with
    // the default at 2, removeRange(1,4) drops indices 1 to 3, then puts the default back at index
    // 0.
    int index = -1;
    if (getDefaultCalendar() != null) {
      index = indexOf(getDefaultCalendar());
    }

    super.removeRange(fromIndex,toIndex);

    if (getDefaultCalendar() != null) {
      // system calendar was in range, so add back to front
      if ((index >= fromIndex) && (index < toIndex)) {
        add(0,getDefaultCalendar());
      }
    }
  }

  /**
   * Write the list back to the database.
   */

   @Override
   public void save(boolean dataValidationErrorsAcceptable) throws AccessException,UnlockedSaveException,PSException {
    AbstractSession.checkLoginStatus(this);
    // The calendar lock is checked on the sandbox, not on this list, so a list freshly filled by
    // syncUp still needs it.
    if (!getSandbox().getCalendarLock().isLockedByCurrentUser()) {
      throw new UnlockedSaveException(this);
    }

    try {
    	// Rebuild the work schedules from a clean slate in the order of this list
    	getSandbox().getWorkSchedules().clear();
        for(Cal cal:(Iterable<Cal>) this){
		cal.getWorkSchedule().loadFromCal(cal,Client.getTimeZone());

		// Only calendars inserted earlier in this pass can match, so a hit means two calendars
		// share a name and the save stops.
		NamedItem testSchedule = getSandbox().getWorkSchedules().getByName(cal.getName());
		if (testSchedule != null){
		       		throw new InvalidDataException(this,res.getString("Save_unsuccessful_duplicate") + cal.getName());
		}

		if (cal == getDefaultCalendar()){
		       getSandbox().getWorkSchedules().setDefaultSchedule(cal.getWorkSchedule());
		}

		getSandbox().getWorkSchedules().insertSorted((NamedItem) cal.getWorkSchedule());
		}

		// These three steps run only after every calendar has been inserted without a duplicate.
		getSandbox().saveCalendars(dataValidationErrorsAcceptable);
		getSandbox().getGlobalData().update();
		getSandbox().getCalendarInputsCache().clear();
	} catch (Throwable ex) {
		// Every failure, including the duplicate-name InvalidDataException, goes through
		// PSException.wrap.
		throw PSException.wrap(this, ex);
	}
	}


      @Override
      public void unlock() throws PSException {
	try{
		getSandbox().unlockCalendars(false);
	}catch(Throwable ex){
		throw PSException.wrap(this, ex);
	}

      }

      @Override
      public String getCategoryName() {
	return res.getString("Global_Calendar_List");
      }

      @Override
      public void lock() throws PSException{
        super.lock();
      }

    }
