/*
 * Edits a grid cell that shows an issue link button. Pressing the button opens the collaboration
 * view and selects the thread of the row's issue. Any event may start an edit, and prepareEditor
 * only copies the grid's cell style onto the button. The button's action takes the issue from the
 * container's data provider and finds or creates the component for layout action 64. It brings
 * that component forward, looks up the thread by the issue's internal id and activates it, then
 * cancels and restarts editing.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.framework.layout.LayoutActionItem;
import com.selsaza.psnext.spreadsheet.GridButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

public class IssueLinkCellEditor extends GridButtonEditor {
    private FieldCellEditorContainer container;
    
	public IssueLinkCellEditor (FieldCellEditorContainer container) {
        // The button reads the container's issue when it is built, so its icon reflects the
        // issue's state at that moment.
        super (new IssueLinkCellRenderer.IssueLinkButton (container));
        
      this.container = container;
        addActionListener2 (new IssueLinkAction ());
	}
	
public boolean editing = false;

	@Override
	public boolean isEditStart (GridCellEditorInfo info, int controlKey, int clickCount, Rectangle ignoreArea) {
		return true;
	}
	/**
	 * prepareEditor
	 *
	 * @param info GridCellEditorInfo
	 * @param value Object
	 * @return Component
     */
	@Override
	public Component prepareEditor(GridCellEditorInfo info, Object value) {
		// A throwaway panel receives the grid style only so that its background colour can be
		// copied onto the button.
		JPanel panel = new JPanel ();
        GridCellComponent.applyStyle (info, panel);
        getButton ().setBackground (panel.getBackground ());
		return getButton ();
	}

    /**
     * Lets the inner action reach the container of the editor that owns it.
     */
    public static FieldCellEditorContainer getContainer (IssueLinkCellEditor editor) {
        return editor.container;
    }

    class IssueLinkAction implements ActionListener {
		public IssueLinkAction () {}
	
		@Override
		public void actionPerformed (ActionEvent event) {
			FieldDataProvider provider = getContainer (IssueLinkCellEditor.this).getDataProvider();
            // Data providers that are not issues make the button do nothing, not even cancel the
            // edit.
            if (provider instanceof IssueObject) {
				IssueObject issueObject = (IssueObject) provider;
				// If no such component is open, one is built from the current user's role layout
				// action. If one is open, the desktop selects it and the returned component is
				// used.
				Component comp = Client.getActiveComponent (64L);
				if (comp == null) {
					UserRoleObject userRole = Client.getCurrentUser ().getUserRole ();
					if (userRole != null) {
						LayoutActionItem item = userRole.findLayoutAction (64L);
						if (item != null) {
							comp = LayoutActionItem.Helper.getComponent (item);
						}
					}
				}
				else {
					comp = Util.getInstance ().getDesktop ().setSelectedComponent (comp);
				}
				// When no collaboration component results, for example because the user has no
				// role or the role lacks the action, no thread is opened, but editing is still
				// cancelled and restarted.
				if (comp instanceof CollaborationComponent) {
					CollaborationComponent collComp = (CollaborationComponent) comp;
					// The data cache is obtained statically, so the thread search always uses the
					// shared cache.
					CollaborationDataCache cache = CollaborationComponent.getDataCache ();
					ForumThreadSearchResult searchResult = cache.getSearchHandler().findThreadSearchResult (issueObject.getInternalId ());
					// An issue with no matching thread leaves the current selection unchanged.
					if (searchResult != null) {
						cache.getSearchHandler ().activateThread (searchResult);
					}
				}
				// Cancelling and then starting again ends the current edit and puts the cell back
				// into editing.
				fireEditingCancelled ();
                fireEditingStarted ();
			}
        }
    }
}
