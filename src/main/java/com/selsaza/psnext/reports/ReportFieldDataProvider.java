package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Util;

/**
 * This class provides basic information elements to the field engine.
 * Most methods are stubs; the user data block is taken from the current sandbox.
 */
public class ReportFieldDataProvider implements FieldDataProvider
{
    /**
     * Does this provider do undoable changes to data.
     *
     * @return False.
     */
    public boolean isUndoable()
    {
        // Changes made through this provider are not recorded for undo.
        return false;
    }

    /**
     * Gets the ID of this providers field providers.
     *
     * @return Zero.
     */
    public int getFieldDataProviderId()
    {
        return 0;
    }

    /**
     * Gets the internal ID.
     *
     * @return -1, this provider has none.
     */
    public long getInternalId()
    {
        // -1 means the provider has no internal id.
        return -1L;
    }

    /**
     * Gets the field list.
     *
     * @return Null, not implemented by this class.
     */
    public FieldListProvider getFieldListProvider( FieldSandbox fieldSandbox )
    {
        return null;
    }

    /**
     * This class allows iteration over the summary task.
     *
     * @return Null, not implemented by this class.
     */
    public ExtIterator getSummaryIterator()
    {
        return null;
    }

    /**
     * Gets the data block that corresponds to this object.
     */
    public UserDataBlock getUserDataBlock()
    {
        // Uses whichever sandbox is current at call time, not one fixed when the provider was
        // made, so results follow sandbox switches.
        return Util.getApplication().getCurrentSandbox().getUserDataProvider().getUserDataBlock();
    }
}
