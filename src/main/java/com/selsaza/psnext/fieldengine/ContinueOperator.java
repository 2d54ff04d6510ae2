package com.selsaza.psnext.fieldengine;

/**
 * Continue loop iteration.
 */
public class ContinueOperator extends BreakOperator {
        
    public ContinueOperator(int defaultId) {
        super(defaultId);
        initResource( messages, "continue" );    
    }
    
    // Is this a simplifying operation?
    public boolean isSimple() { return false; }
    public String getTitle() {
        return "continue";
    }
}
