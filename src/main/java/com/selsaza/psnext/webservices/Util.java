/*
 * Static helpers for the web service layer: printing objects to standard output by reflection for
 * debugging, turning a Date or epoch milliseconds into an XML calendar, mapping PSException
 * subtypes and distribution intervals to response codes, and building string keys for timesheet
 * assignments and timesheets. printType and printTypeList call each other to walk through List
 * fields. Each key builder has a form that reads the parts from an API object and passes them to a
 * form that takes the raw parts, so keys built either way match.
 */
package com.selsaza.psnext.webservices;

import com.selsaza.psnext.api.AccessException;
import com.selsaza.psnext.api.ConcurrencyException;
import com.selsaza.psnext.api.ExternalFailure;
import com.selsaza.psnext.api.InvalidDataException;
import com.selsaza.psnext.api.LockException;
import com.selsaza.psnext.api.PSException;
import com.selsaza.psnext.api.PermissionException;
import com.selsaza.psnext.api.Timesheet;
import com.selsaza.psnext.api.TimesheetAssignment;
import com.selsaza.psnext.api.UnlockedSaveException;
import com.selsaza.psnext.api.XMLFatalException;
import com.selsaza.webservices.common.DistributionIntervalType;
import com.selsaza.webservices.common.ExceptionNameType;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class Util {
    /*
     * Reflection utility methods for debugging
     */
    public static void printType(Object f) {
        // Strings, Booleans and null print as they are and end the recursion; any other object is
        // broken down into its fields.
        if (f instanceof String || f instanceof Boolean || f == null) {
            System.out.println(f);
            return;
        }
        Class cls = f.getClass();

        System.out.println("******* " + cls.getSimpleName() + " fields:");
        // Only fields declared on the runtime class itself are listed, not inherited ones;
        // setAccessible allows private fields to be read.
        for (Field aField : cls.getDeclaredFields()) {
            try {
                aField.setAccessible(true);
                Object curField = aField.get(f);

                // List fields recurse through printTypeList, which prints each element; other
                // values, including nested objects, print through their toString.
                if (curField instanceof List) {
                    System.out.println(aField.getName() + " (List): ");
                    printTypeList((List) curField);
                } else {
                    System.out.println(aField.getName() + ": " + curField);
                }
            } catch (IllegalAccessException e) {
                // A field that cannot be read is reported, and the loop moves on to the next
                // field.
                System.out.println(e);
            }
        }
        System.out.println("******* END " + cls.getSimpleName() + "\n");
    }

    public static void printTypeList(List l) {
        for (Object aL : l) {
            printType(aL);
        }
    }


    /*
     * Date conversion utility functions
     */
    public static XMLGregorianCalendar getXMLDate(Date date) {
        if (date != null) {
            return getXMLDate(date.getTime());
        } else {
            return null;
        }
    }

    /**
     * Builds the calendar in the JVM's default time zone; if no DatatypeFactory can be created,
     * the stack trace is printed and null is returned, as for a null Date.
     */
    public static XMLGregorianCalendar getXMLDate(long timeInMillis) {
        XMLGregorianCalendar retDate = null;
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(timeInMillis);
        DatatypeFactory df;
        try {
            df = DatatypeFactory.newInstance();
            retDate = df.newXMLGregorianCalendar(cal);
        } catch (DatatypeConfigurationException e) {
            e.printStackTrace();

        }
        return retDate;
    }

    /**
     * Get the exception name to use for identifying an exception in a response object.
     *
     * @param e the high level exceptionType object.
     * @return the ExceptionNameType enum.
     */
    public static ExceptionNameType getExceptionType(PSException e) {

        // External failure exception
        if (e instanceof ExternalFailure) {
            return ExceptionNameType.EXTERNAL_FAILURE;
        }

        // Concurrency exception
        if (e instanceof ConcurrencyException) {
            return ExceptionNameType.CONCURRENCY;
        }
        // Checks run in this order, so an exception matching several of them gets the first code;
        // anything unmatched, including null, becomes INTERNAL_FAILURE.
        if ((e instanceof InvalidDataException) || (e instanceof XMLFatalException)) {
            return ExceptionNameType.INVALID_DATA;
        }

        if (e instanceof PermissionException) {
            return ExceptionNameType.PERMISSION;
        }

        if ((e instanceof LockException) || (e instanceof UnlockedSaveException)) {
            return ExceptionNameType.LOCK;
        }

        if (e instanceof AccessException) {
            return ExceptionNameType.RIGHT;
        }

        return ExceptionNameType.INTERNAL_FAILURE;
    }

    public static int getInterval(DistributionIntervalType interval) {
        // Null, DAY and any unlisted value all map to 2.
        if (interval == null) {
            return 2;
        }
        switch (interval) {
            case DAY:
                return 2;
            case HOUR:
                return 1;
            case WEEK:
                return 3;
            case MONTH:
                return 4;
            case QUARTER:
                return 5;
            case YEAR:
                return 6;
            default:
                return 2;
        }
    }

    public static String assignmentHashKey(TimesheetAssignment assignment) throws PSException {
        double projectIID = assignment.getDoubleField("project iid");
        double taskIID = assignment.getDoubleField("task iid");
        double resourceIID = assignment.getDoubleField("resource iid");

        return assignmentHashKey(projectIID, taskIID, resourceIID);
    }

    /**
     * Joins the three ids with colons, e.g. 1, 2, 3 gives "1.0:2.0:3.0"; large ids use Double's
     * exponent form, such as "1.0E7".
     */
    public static String assignmentHashKey(double projectIID, double taskIID, double resourceIID) {
        return Double.toString(projectIID) + ":" + Double.toString(taskIID) + ":" + Double.toString(resourceIID);
    }

    public static String timesheetHashKey(Timesheet ts) throws PSException {
        Date periodStart = ts.getPeriodDate();
        Date periodEnd = ts.getPeriodEndDate();
        double resourceIID = ts.getResource().getDoubleField("internal id");

        return timesheetHashKey(periodStart, periodEnd, resourceIID);
    }

    /**
     * The key is both dates' toString plus the resource id, so equal dates and id give equal keys;
     * a null date throws NullPointerException.
     */
    public static String timesheetHashKey(Date periodStart, Date periodEnd, double resourceIID) throws PSException {
        return periodStart.toString() + ":" + periodEnd.toString() + ":" + Double.toString(resourceIID);
    }
}
