package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.fieldengine.Field;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class listens to change of state on a field.  If it is relevant
 * to this panel (has to be an editable collaboration file attribute) then
 * the tree is updated.
 */
public class ForumFileStateListener implements ChangeListener
{
    /** The panel whose ForumFile this listener makes the needed
     *  data changes for.
     */
    public ForumFilePanel panel;

    /** checks whether the nested change event comes from an editable
     *  field of the displayed ForumFile, then calls moveSelectedNodeUp
     *  to refresh the table and tree views, and reloads the panel details
     *  if it was not such a field.
     *
     *  @param e The change event
     */
    public void stateChanged(ChangeEvent e)
    {
        boolean isEditableFileChange = false;
        // The field's own event arrives wrapped as the source of the outer event, so both levels
        // are unwrapped.
        if (e.getSource() instanceof ChangeEvent)
        {
            ChangeEvent ce = (ChangeEvent) e.getSource();
            if (ce.getSource() instanceof Field)
            {
                Field field = (Field) ce.getSource();
                if (ForumFilePanel.isEditableField(panel, field))
                {
                    isEditableFileChange = true;
                }
            }
        }
        // in any case move the selected node to update the state
        // and then call the updateDetails, if not a editable file
        // change
        panel.dataCache.moveSelectedNodeUp(isEditableFileChange);
        if (!isEditableFileChange)
        {
            // load the details back into the panel
            ForumFilePanel.updateDetails(panel);
        }
    } // end method

} // end class ForumFileStateListener
