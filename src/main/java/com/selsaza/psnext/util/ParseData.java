/*
 * Holds the state of one date/time parse: a ParsePosition with its current and error indices, a
 * status code, and up to three candidate dates. selectedIndex picks which of the three candidates
 * getSelectedDate returns. copyFrom overwrites all of this state from another instance, and
 * toString turns the status code into a label and appends the position.
 */
package com.selsaza.psnext.util;

import java.text.ParsePosition;
import java.util.Date;

public class ParseData {
    private ParsePosition position = new ParsePosition(0);
    /**
     * -1 means not parsed yet; 0 to 4 are the outcomes that toString labels, and any other value
     * prints as unknown.
     */
    private int parseStatus = -1;
    /**
     * 0, 1 and 2 choose the first, second and third date; any other value makes getSelectedDate
     * return null.
     */
    private int selectedIndex = 0;
    private Date firstDate = null;
    private Date secondDate = null;
    private Date thirdDate = null;

    public int getIndex() {
        return position.getIndex();
    }


    public void setIndex(int index) {
        position.setIndex(index);
    }


    public int getParseStatus() {
        return parseStatus;
    }


    public void setParseStatus(int parseStatus) {
        this.parseStatus = parseStatus;
    }


    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }


    public void setFirstDate(Date firstDate) {
        this.firstDate = firstDate;
    }


    public void setSecondDate(Date secondDate) {
        this.secondDate = secondDate;
    }


    public void setThirdDate(Date thirdDate) {
        this.thirdDate = thirdDate;
    }


    public Date getSelectedDate() {
        if (selectedIndex == 0) {
            return firstDate;
        } else if (selectedIndex == 1) {
            return secondDate;
        } else if (selectedIndex == 2) {
            return thirdDate;
        }
        return null;
    }


    /**
     * The Date references are shared, not cloned, so mutating a Date through one instance changes
     * it in the other.
     */
    public void copyFrom(ParseData src) {
        // The error index is copied as well, even though this class has no getter or setter for
        // it.
        position.setErrorIndex(src.position.getErrorIndex());
        position.setIndex(src.position.getIndex());
        parseStatus = src.parseStatus;
        selectedIndex = src.selectedIndex;
        firstDate = src.firstDate;
        secondDate = src.secondDate;
        thirdDate = src.thirdDate;
    }


    public String toString() {
        String tmp = "";
        // For example, status 3 yields "Parsed Date and Time, " followed by the ParsePosition's
        // own string form.
        switch (parseStatus) {
        case -1:
            tmp += "Not Parsed";
            break;
        case 0:
            tmp += "Error in Parse";
            break;
        case 1:
            tmp += "Parsed Date only";
            break;
        case 2:
            tmp += "Parsed Time only";
            break;
        case 3:
            tmp += "Parsed Date and Time";
            break;
        case 4:
            tmp += "Parsed Time and Date";
            break;
        default:
            tmp += "***UNKNOWN***";
        }
        tmp += ", ";
        tmp += position.toString();
        return tmp;
    }
}
