package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.fieldengine.FieldDataProvider;

/** Interface for listeners to receive events when field data providers get created.
 */
public interface FdpCreatedListener {
    /**
     * Called to notify listeners that an FDP has been created.
     * @param fdp The FDP that just got created
     */
    public void onFieldDataProviderCreated(FieldDataProvider fdp, int id, int flag);
}
