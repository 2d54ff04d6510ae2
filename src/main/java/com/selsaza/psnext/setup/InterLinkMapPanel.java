/*
 * Lists the sandbox's InterLink maps in a setup panel and wires new, edit, inspect, copy and
 * delete actions to inner listener classes on the first addNotify. New and edit go through
 * InterLinkMapEditDialog, copy clones the selected map, and delete removes it unless the sandbox
 * reports it referenced. Edited maps are recorded in the inherited cache with FALSE and deleted
 * maps with TRUE. onApply and onDiscard hand that cache to sandbox.updateItems and then end the
 * InterLink map edit with commit or rollback.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.InterLink;
import com.selsaza.psnext.framework.ItemListPanel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.SolutionListCellRenderer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Setup panel listing the InterLink maps.
 *
 */
public class InterLinkMapPanel extends ItemListPanelSetupAdapter implements ActionListener {
	public static ResourceBundle messages = ExtResourceBundle.forBaseName("setup.InterLinkMapPanel");

	public static final long serialVersionUID = 2115788750273576526L;
	/**
	 * Supplies listName, getHelpInfo and the text returned by toString.
	 */
	private static final HelpEditInfo helpInfo = new HelpEditInfo(messages, "ILinkPrefListName");
	public static final String listName = helpInfo.name;

	public Sandbox sandbox;
	private boolean listenersAdded;

   public InterLinkMapPanel(Sandbox sandbox, SetupComponent pane, String section) {
      super(pane, sandbox.getInterLinkMaps(), section);

      //
      // Init panel.
      setName("listInterlinkMap");
      newAction.setPrimaryText("tbactionSystemNewInterLinkMap");
      this.sandbox = sandbox;
      // Starts the panel with no map selected.
      selectItem(null);

      //
      // Render the list items
      getList().setCellRenderer(new SolutionListCellRenderer());

      reloadModel();
   }
   
   
   /**
    * Gets the name list being edited by the panel.
    **/
   public NamedItemList getMapList() {
      // Every listener goes through this cast for sorted inserts, removals and unique names.
      return (NamedItemList) this.nodeList;
   }

	@Override
	public void addNotify() {
		super.addNotify();
		// Listeners are attached in addNotify only the first time the panel is added to a
		// container.
		if (listenersAdded)
			return;
		// The flag is set before the listeners are attached, so later addNotify calls return early
		// and no action gets a second listener.
		listenersAdded = true;
		getNewAction().addListener(new NewListener());
		getEditAction().addListener(new EditListener(false));
		getInspectAction().addListener(new EditListener(true));
		getCopyAction().addListener(new CopyListener());
		getDeleteAction().addListener(new DeleteListener());
	}

	public HelpEditInfo getHelpInfo() {
		return helpInfo;
	}

	public String toString() {
		return helpInfo.name;
	}

	@Override
	public void onApply() throws Throwable {
		// Order matters: cached edits and deletions go to the sandbox first, then the edit is
		// ended with commit, then changes are saved.
		sandbox.updateItems(InterLink.Map.class, this.cache);
		sandbox.endInterLinkMapEdit(true);
		sandbox.saveChanges();
	}

	@Override
	public void onFinish() throws Throwable {
		// Leaves edit mode. When there are changes, it resets the list record's internal version
		// to -1 and notifies with the same flag value that onRemove passes to Client.reloadData.
		sandbox.setEditMode(false);
		if (hasChanges()) {
			sandbox.getInterLinkMapListRecord().setInternalVersion(-1);
			Client.notifyChanged(134217728L);
		}
		reloadModel();
	}
	
	@Override
	public void onRemove() throws Throwable {
		Client.reloadData(134217728L, 134217728L, 0L, false);
		reloadModel();
	}
	
	@Override
	public void refresh() {
		reloadModel();
	}
	
	@Override
	public void onDiscard() throws Throwable {
		// Hands over the cache like onApply, but ends the edit without commit and does not call
		// saveChanges.
		sandbox.updateItems(InterLink.Map.class, this.cache);
		sandbox.endInterLinkMapEdit(false);
	}
	
	/**
    * Class for handling the new action.
    **/
   class NewListener extends ItemListPanel.ItemListActionListner {
      public void actionPerformed(ActionEvent e) {
         // Create an InterlinkMap
         InterLink.Map map = new InterLink.Map();
         // The default name from ILinkDefPrefName is made unique against the existing maps before
         // the dialog opens.
         map.setName(getMapList().makeUniqueName(messages.getString("ILinkDefPrefName")));

         InterLinkMapEditDialog dialog = new InterLinkMapEditDialog(sandbox, map, false);

         dialog.show();
         // The new map joins the list only when the dialog was accepted; otherwise it is dropped.
         if (dialog.getAccepted()) {
            getMapList().insertSorted(map);
            listModel.update();
            loaded = true;
         }
      }
   }

   /**
    * Class for handling the copy action.
    **/
   class CopyListener extends ItemListPanel.ItemListWithSelectionActionListner {
      public void actionPerformed(ActionEvent e) {
         InterLink.Map template = (InterLink.Map) getList().getSelectedValue();
         if (template != null) {
            // Clones the template without opening the dialog. For example, a template named
            // "Alpha" gets "Alpha" plus the Copy string, made unique. The internal id is set to -1
            // and the localizable string ids are reset so the copy is not tied to the template's
            // identifiers.
            InterLink.Map map = (InterLink.Map) template.clone();
            map.setName(getMapList().makeUniqueName(template.getName() + messages.getString("Copy")));
            map.setInternalId(-1L);
            map.getLocalizableString().resetIds();
            getMapList().insertSorted(map);
            listModel.update();
            loaded = true;
         }
      }
   }

   /**
    * Class for handling the edit action.
    **/
   class EditListener extends ItemListPanel.ItemListActionListner {
      private boolean readOnly;

      public EditListener(boolean readOnly) {
         this.readOnly = readOnly;
      }

      public void actionPerformed(ActionEvent e) {
         InterLink.Map map = (InterLink.Map) getList().getSelectedValue();
         if (map != null) {
            InterLinkMapEditDialog dialog = new InterLinkMapEditDialog(sandbox, map, readOnly);

            dialog.show();
            // Inspect mode never changes the list, even when the dialog reports accepted.
            if (dialog.getAccepted() && !readOnly) {
               //
               // Re-insert the edited map
               getMapList().remove(map);
               getMapList().insertSorted(map);
               listModel.update();
               loaded = true;

               // The cache is created on first use; FALSE marks the map as edited rather than
               // deleted.
               if (InterLinkMapPanel.this.cache == null)
                  InterLinkMapPanel.this.cache = new HashMap();
               InterLinkMapPanel.this.cache.put(map, Boolean.FALSE);

            }
         }
      }

      @Override
      public void applyEnabled(ExtAction action) {
         // Needs a selection. Inspect stays enabled on a read-only panel, while edit is enabled
         // only when the panel is not read-only.
         action.setEnabled(
               (InterLink.Map)getList().getSelectedValue() != null &&
               (readOnly || !isReadOnly()));
      }
   }

   /**
    * Action listener for the delete action.
    **/
   class DeleteListener extends ItemListPanel.ItemListWithSelectionActionListner {
      public void actionPerformed(ActionEvent arg0) {
         InterLink.Map map = (InterLink.Map) getList().getSelectedValue();
         if (map != null) {
            // A referenced map stays in the list and a message is shown; otherwise it is removed
            // and marked TRUE in the cache as deleted.
            if (!sandbox.isReferenced(map)) {
               getMapList().remove(map);
               listModel.update();
               loaded = true;
               if (InterLinkMapPanel.this.cache == null)
                  InterLinkMapPanel.this.cache = new HashMap();
               InterLinkMapPanel.this.cache.put(map, Boolean.TRUE);
            } else {
               MessageDialog.showMessage(SolutionSetup.resources, "Can_t_delete_ref_item", "Ref_by_solution", 0);
            }
         }
      }
   }
   
   /**
    * Returns the localized ILinkObjectName string.
    */
   public String getTitle()
   {
      return messages.getString("ILinkObjectName");
   
   }
	
}
