/*
 * Extends a rate slot with an integer timesheet status. The status is an index into the resource
 * keys used by getStatusName, and it defaults to 1 when not given. It is written after the parent
 * state, with a leading int 0 that reading skips. accepts4 adds the rule that both slots must have
 * equal status.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.projectplanner.RateSlot;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Slot;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

public class TimesheetSlot extends RateSlot {

	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("mywork.TimesheetSlot");

	/**
	 * Resource keys of the status names, indexed by status
	 */
	private static String [] statusNames = new String[]{
		"None",
		"Working",
		"Rework",
		"Submitted",
		"Reviewed",
		"Approved",
		"Locked"
	};

	public static final long serialVersionUID = -2886628390041537932L;

	/**
	 * Index into statusNames; values outside 0 to 6 are still stored.
	 */
	public int status;


	public static String getStatusName(int i){
		// Out-of-range values return plain text, for example status 7 gives "UNKNOWN STATUS 7"
		// without a bundle lookup.
		if( i>=0 && i<statusNames.length){
			return resourceBundle.getString(statusNames[i]);
		} else {
			return "UNKNOWN STATUS " + i;
		}
	}

	public TimesheetSlot() {
		// Both dates are -1, the value is 0.0, and the status is 1 through the chained
		// constructor.
		this (-1L, -1L, 0.0);
	}

	public TimesheetSlot(long startDate, long endDate, double value) {
		this(startDate, endDate, value, 1);
	}

	/**
	 * @param startDate
	 * @param endDate
	 * @param rate
	 * @param status
	 */
	public TimesheetSlot(long startDate, long endDate, double rate, int status) {
		super(startDate, endDate, rate);
		this.status = status;
	}

	public TimesheetSlot(TimesheetSlot slot) {
		super(slot);
		this.status = slot.status;
	}


	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		// readExternal reads this int back and ignores it.
		output.writeInt(0);
		super.writeExternal(output);
		output.writeInt(status);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		input.readInt();
		super.readExternal(input);
		status = input.readInt();
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	@Override
	public Object clone() {
		return new TimesheetSlot(this);
	}

	/**
	 * Also requires the other slot to be a TimesheetSlot with the same status.
	 */
	@Override
	public boolean accepts4(Slot other) {

		// A parent-accepted slot with status 3 is refused by a slot with status 1, and so is any
		// slot that isn't a TimesheetSlot.
		return (super.accepts4(other) &&
				other instanceof TimesheetSlot && this.status == ((TimesheetSlot)other).status);
	}


}
