/*
 * A work period that can be tied to one non-project item through its internal id. setNonWorkType
 * turns a type name into that id. The two getters turn the id back into the item's name or hours
 * key. Every lookup scans the client context's current list of non-project charges and considers
 * only visible items, so the results follow that list at the time of the call.
 */
package com.selsaza.psnext.api;

import com.selsaza.psnext.setup.NonProjectItem;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Non Work Period
 * Extends WorkPeriod with a reference to a Non Project item ID.
 */
public class NonWorkPeriod extends WorkPeriod
{
    public static ResourceBundle res = ExtResourceBundle.load("api.NonWorkPeriod");

    /**
     * -1 means no non-project item is linked; setNonWorkType stores it again when given null or an
     * empty string.
     */
    private long nppItemId = -1;

    public NonWorkPeriod()
    {
        super();
    }

    public NonWorkPeriod( int startHrs,
                          int startMins,
                          int finishHrs,
                          int finishMins ) throws InvalidDataException
    {
        super( startHrs, startMins, finishHrs, finishMins );
    }

    public NonWorkPeriod( int startHrs,
                          int startMins,
                          int finishHrs,
                          int finishMins,
                          String typeID ) throws InvalidDataException
    {
        // The time fields are set before the type, so an unknown type name makes construction fail
        // with setNonWorkType's exception after the times have already been accepted.
        this( startHrs, startMins, finishHrs, finishMins );
        setNonWorkType( typeID );
    }

    /*
     * associates this NonWorkPeriod to a non project item ID.
     */
    public void setNonWorkId( long id )
    {
        nppItemId = id;
    }

    public long getNonWorkId()
    {
        return nppItemId;
    }

    /*
     * get Non Work Type ID
     *
     */
    /**
     * API METHOD
     */
    public String getNonWorkTypeID()
    {
        Vector nonProjectChargeVector;
        // The charge list is fetched again on every call instead of being cached.
        nonProjectChargeVector = Util.getClientContext().getTimeTrackingObject().getNonProjectCharges();
        for (Iterator it = nonProjectChargeVector.iterator(); it.hasNext();)
        {
            NonProjectItem npp = (NonProjectItem) it.next();
            // Hidden items are skipped, so an id that points at a hidden item returns null, just
            // like an id with no match.
            if (npp.isVisible())
            {
                if (npp.getInternalId() == this.getNonWorkId())
                {
                    // The name returned here is the same value that setNonWorkType matches
                    // against, so passing it back in links the same item again.
                    return npp.getName();
                }
            }
        }
        return null;
    }

    /*
     * get Non Work Description
     *
     */
    /**
     * API METHOD
     */
    public String getNonWorkTypeDescription()
    {
        Vector nonProjectChargeVector = Util.getClientContext().getTimeTrackingObject().getNonProjectCharges();
        for (Iterator it = nonProjectChargeVector.iterator(); it.hasNext();)
        {
            NonProjectItem npp = (NonProjectItem) it.next();
            if (npp.isVisible())
            {
                if (npp.getInternalId() == this.getNonWorkId())
                {
                    // The item's hours key serves as the description; as in getNonWorkTypeID, only
                    // a visible item with a matching id counts.
                    return npp.getHoursKey();
                }
            }
        }
        return null;
    }

    /*
     * set Non Work Type ID
     * optional parameter typeId; null or empty clears the type
     *
     */
    /**
     * API METHOD
     */
    public void setNonWorkType( String typeId ) throws InvalidParameterException
    {
        // Only a non-empty name starts a lookup; any other input clears the link instead of
        // failing.
        if ( (typeId != null) && (typeId.length() != 0)){
            Vector nonProjectChargeVector = Util.getClientContext().getTimeTrackingObject().getNonProjectCharges();
            for (Iterator it = nonProjectChargeVector.iterator(); it.hasNext();)
            {
                NonProjectItem npp = (NonProjectItem) it.next();
                if (npp.isVisible())
                {
                    String name = npp.getName();
                    // The first visible item whose name matches, by Util.stringsMatch, sets the
                    // id; later items with matching names are ignored.
                    if (Util.stringsMatch(typeId, name))
                    {
                        this.setNonWorkId(npp.getInternalId());
                        return;
                    }
                }
            }

            // No visible item matched, so the id is left as it was and the exception message names
            // the rejected type.
            String msg = MessageFormat.format( res.getString("A_valid_Non_Project_Task_could"), 
                                                         new Object[] { typeId } );
            throw new InvalidParameterException(msg);
        }
        else
        {
            // Clearing resets the id to -1, so both getters then return null unless some visible
            // item has the internal id -1.
            this.setNonWorkId(-1);
        }
    }

}
