package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.TimeScalePersistentObject.
 */
public class TimeScalePersistentObject_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "dayDefText", "Day Def Text" },
        { "minuteDefText", "Minute Def Text" },
        { "monthDefText", "Month Def Text" },
        { "quarterDefText", "Quarter Def Text" },
        { "secondDefText", "Second Def Text" },
        { "weekDefText", "Week Def Text" },
        { "yearDefText", "Year Def Text" },
    };
}
