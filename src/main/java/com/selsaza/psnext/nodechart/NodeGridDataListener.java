/*
 * Receives a NodeGrid's data events after it adds nodes, adds links or moves nodes.
 */
package com.selsaza.psnext.nodechart;

public interface NodeGridDataListener
{

    void onDataChanged(NodeGridDataEvent ev);
}
