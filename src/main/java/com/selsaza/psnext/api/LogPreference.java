package com.selsaza.psnext.api;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.util.Date;
import java.util.ResourceBundle;

public class LogPreference implements PSObject
{
    public static ResourceBundle res = ExtResourceBundle.load("api.LogPreference");

    /**
     * Type codes for the value returned by getType(); RESOURCES is 0 and PLANNER is 1.
     */
    public static final int PLANNER = 1;
    public static final int RESOURCES = 0;
    public static final int COSTITEMS = 2;
    public static final int USERS = 3;

    private com.selsaza.psnext.framework.LogPreference logPreference;
    private String name;
    private int type;
    private Sandbox sandbox;

    /**
     * Create a new LogPreference object.
     *
     */
    /**
     * API METHOD
     */
    public LogPreference( com.selsaza.psnext.framework.LogPreference oPreference, Sandbox oSandbox )
    {
        logPreference = oPreference;
        // The name and type are read once here; later changes to the underlying preference are not
        // seen.
        name = oPreference.getName();
        type = oPreference.getType();
        sandbox = oSandbox;
    }

    public String getCategoryName()
    {
        return res.getString("Log_Preference");
    }

    /**
     * gets the name of the Preferences.
     *
     */
    /**
     * API METHOD
     */
    public String getName()
    {
        return name;
    }

    /**
     * gets the type of the object (resources, planner, cost items, users).
     *
     */
    /**
     * API METHOD
     */
    public int getType()
    {
        return type;
    }

    /**
     * Applies the Preference to the passed FieldAccessor
     *
     * @param accessor The object to apply the preference to
     */
    /**
     * API METHOD
     */
    public boolean capture( FieldAccessor accessor, Date timeticks )
    {
        // Only Project, Resource, User and CostItem accessors are accepted; anything else gets
        // InvalidParameterException.
        if (validAccessor(accessor) == false)
        {
            throw new InvalidParameterException();
        }

        // The date is normalized and then passed to the preference as epoch milliseconds.
        java.util.Date timeDate = Util.normalizeDate(timeticks);
        return logPreference.applyToProvider(accessor.getFieldDataProvider(), sandbox, timeDate.getTime());
    }

    /*
     * Validates the passed in FieldAccessor
     *
     */
    /**
     * PRIVATE METHOD
     */
    private boolean validAccessor( FieldAccessor accessor )
    {
        if (accessor instanceof Project)
            return true;
        if (accessor instanceof Resource)
            return true;
        if (accessor instanceof User)
            return true;
        if (accessor instanceof CostItem)
            return true;
        else
            return false;
    }

}
