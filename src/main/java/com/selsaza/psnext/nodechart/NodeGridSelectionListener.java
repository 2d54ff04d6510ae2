/*
 * Receives a NodeGrid's selection events after clicks, selection boxes and selectNode calls.
 */
package com.selsaza.psnext.nodechart;

public interface NodeGridSelectionListener
{

    void onSelectionChanged(NodeGridSelectionEvent event);
}
