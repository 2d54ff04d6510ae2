package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.TimeScale;

@SuppressWarnings("serial")
public class FieldBlankableDurationData extends FieldDurationData
{
    /**
     * Create a new FieldBlankableDurationData instance.
     */
    public FieldBlankableDurationData() {
        super();
    }

    /**
     * Create a new FieldBlankableDurationData instance with the given construction parameters.
     * 
     * @param fs        The sandbox	
     * @param duration	The duration
     * @param eds		The time scale
     */
    public FieldBlankableDurationData(FieldSandbox fs, long duration, TimeScale eds) {
        super(fs, duration, eds);
    }

    /**
     * A new instance starts out not blank.
     */
    private boolean blank = false;

    @Override
    public boolean acceptsFormat (FieldFormat format)
    {
        // Any format is accepted only while the data is blank, and none otherwise.
        return blank;
    }
    
    public void setBlank(boolean value) {
    	blank = value;
    }
    
    public boolean isBlank() {
    	return blank;
    }

}
