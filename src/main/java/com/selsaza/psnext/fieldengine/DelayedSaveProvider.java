package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.api.APIDelayedSaveProvider;
import com.selsaza.psnext.dbinterface.DynamicPersistentObject;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.undo.UndoArrayList;
import com.selsaza.psnext.undo.UndoHashMap;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.workflow.WorkFlowInfoProvider;
import com.selsaza.psnext.workflow.WorkFlowItem;
import com.selsaza.psnext.workflow.WorkFlowState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.List;

/**
 * Provides access to the delayed save object for {@link FieldDataProvider} and {@link FieldDataProviderProvider}.
 */
public interface DelayedSaveProvider extends APIDelayedSaveProvider {

	public interface DelayedSave extends DelayedSaveProvider {


		/**
		 * Add an object to the undo list.
		 * @return true if the object was added
		 */
		public boolean addObject(DynamicPersistentObject obj);

		/**
		 * @param providerId
		 * @return the saved collection for the specified provider id
		 */
		public Collection getSavedCollection(long providerId);

		/**
		 * Discard any pending value for the field data provider with the specified ID. If the
		 * undo list contains changes which would be lost, a message asks the user whether to proceed
		 * or not.
		 */
		public void discardPending(long providerId);

		public void commit();

		public List getPendingObjects();

		/**
		 * @return the changes recorded and not yet committed, or null if none were ever recorded
		 */
		public Collection getPendingChanges();

		public UndoArrayList getUndoList();

		public void setUndoList(UndoArrayList undoList);

		int getFieldDataProviderId2();

		public void collectWorkFlowProviders(Collection<WorkFlowInfoProvider> result, long operationTime);

		public boolean hasWorkFlowChanges();

		public boolean isUndoable();

		/**
		 * Drops the recorded changes and snapshots; with restore true the snapshotted collections
		 * are first handed back to their providers.
		 */
		public void resetState(boolean restore);

		/**
		 * @return true when the pending changes trigger workflow changes, which must be saved at once
		 */
		public boolean requiresImmediateSave();

		/**
		 * Adds to result the workflow providers among the pending changes whose state the save
		 * changes at actionDate, so they can be refreshed after the save.
		 */
		public void collectRefreshData(Collection<WorkFlowInfoProvider> result, long actionDate);

	}

	public static class TheDelayedSaver implements DelayedSave {
		private UndoHashMap sc;

		private UndoArrayList undoList;

		private Sandbox sandbox;

		private Object instance;

		public TheDelayedSaver(Sandbox sandbox, Object instance) {
			this.sandbox = sandbox;
			this.instance = instance;
		}

		@Override
		public int getFieldDataProviderId2() {
			// -1 when the instance is neither kind of provider.
			int fieldId = -1;
			if (instance instanceof FieldDataProviderProvider) {
				fieldId = ((FieldDataProviderProvider)instance).getFieldDataProviderId();
			}
			else if (instance instanceof FieldDataProvider) {
				fieldId = ((FieldDataProvider)instance).getFieldDataProviderId();
			}
			return fieldId;
		}

		@Override
		public boolean addObject(DynamicPersistentObject obj)
		{
			// An undo list is created lazily on the first object. Objects in DB state 2 or 5 that
			// are already listed are rejected as duplicates; objects in other states may appear
			// more than once.
			if (undoList == null) {
				// first time for new undo list
				undoList = new UndoArrayList();
			}
			else if ((obj.getDBstate() == 2 ||
							obj.getDBstate() == 5) &&
					undoList.contains(obj))
			{
				// an object in one of these states that is already in the undo list
				// is not added again
				return false;
			}

			// Only provider ids below -1 get their collection snapshotted, once per id, before the
			// first change, so resetState(true) can put it back.
			int providerId = obj.getProviderId();
			if (providerId < -1) {
				// remember the provider's collection once, so that it can be restored
				if (sc == null) {
					sc = new UndoHashMap();
				}
				if (!sc.containsKey(new Long(providerId))) {
					sc.put2(new Long(providerId),sandbox.getViewHash(providerId).getCollection(instance));
				}
			}
			undoList.add(obj);
			return true;
		}

		@Override
		public Collection getSavedCollection(long providerId)
		{
			if (sc == null)
				return null;
			// The id is narrowed to int before boxing as Long, matching the int-valued ids stored
			// by addObject; an id outside int range would not match.
			return (Collection)sc.get2(new Long((int) providerId));
		}

		@Override
		public UndoArrayList getUndoList() {
			return undoList;
		}

		/**
		 * Replaces the undo list without resetting any state, so that a previous
		 * undo list can be restored.
		 * @param list
		 */
		@Override
		public void setUndoList(UndoArrayList list) {
			undoList = list;
		}

		@Override
		public void discardPending(long providerId)
		{
			boolean messageopened = false;
			if (sc != null) {
				Collection scollection = (Collection)sc.remove2(new Long(providerId));
				if (scollection != null) {
					if (undoList != null) {
						// go through the list in reverse
						for (int i = undoList.size() - 1; i >= 0; i--) {
							DynamicPersistentObject obj = (DynamicPersistentObject)undoList.get(i);
							if (obj.getProviderId() == providerId)
							{
								// The user is asked once, only when a pending change for this
								// provider exists; declining puts the snapshot back and leaves the
								// undo list and provider untouched.
								if (!messageopened) {
									messageopened = true;
									int response = MessageDialog.showConfirm(Project.resources, "PendingViewChanges", new Object[] {instance});
									if (response != 0) {
										// re-add list and quit
										sc.put2(new Long(providerId), scollection);
										return;
									}
								}
								undoList.remove(i);
							}

						}
					}
				}
			}
			// finally...
			// the view objects of the instance are read again from the database
			sandbox.getViewHash((int)providerId).invalidate(instance);
		}

		/**
		 * Gets a delayed save object for this provider.
		 */
		@Override
		public DelayedSaveProvider.DelayedSave getDelayedSave()
		{
			return this;
		}

		@Override
		public void commit() {
			// commit objects
			if (undoList != null && !undoList.isEmpty()) {
				DynamicPersistentObject.resetViewStates(undoList.getItems());
				// Clears snapshots without restoring them, so committed changes stay in the
				// collections.
				resetState(false);
			}
		}

		/**
		 * With restore true, every snapshotted collection is handed back to its provider before
		 * the snapshots and undo list are dropped; either way both end up null.
		 */
		@Override
		public void resetState(boolean restore) {
			if (sc != null) {
				if (restore) {
					// restore the saved collections
					Set entry = sc.entries();
					for (Iterator iter = entry.iterator(); iter.hasNext();) {
						Map.Entry element = (Map.Entry) iter.next();
						int providerId = ((Long)element.getKey()).intValue();
						Collection items = (Collection)element.getValue();

						sandbox.getViewHash(providerId).putCollection(instance, items);

					}
				}
				sc = null;
			}
			undoList = null;
		}

		public void rollback() throws ExtException {
			// Throws NullPointerException if nothing was ever added, since undoList is then null.
			DynamicPersistentObject.saveRemoteList(undoList.getItems());
			commit(); // also resets objects & collections
		}

		/**
		 * Returns the objects waiting to be saved, or null if there are none.
		 */
		@Override
		public List getPendingObjects()
		{
			if (getUndoList() == null || getUndoList().isEmpty())
				return null;

			// The undo list's own item list is filtered in place, so state 1 objects are removed
			// from it too.
			ArrayList returnList = getUndoList().getItems();
			ArrayList origList = null;

			// objects in state 1 are removed from the returned list

			for (Iterator iter = returnList.iterator(); iter.hasNext();)
			{
				PersistentObject obj = (PersistentObject) iter.next();
				int dbstate = obj.getDBstate();
				if (dbstate == 1) {
					if (origList == null)
						origList = (ArrayList) returnList.clone();
					iter.remove();
				}
			}

			if (origList != null) {
				// the undo list keeps a copy of the original items
				getUndoList().setItems(origList);
			}

			// Null when every pending object was in state 1.
			return returnList.isEmpty() ? null : returnList;
		}

		@Override
		public Collection getPendingChanges() {
			return undoList != null ? undoList.getItems() : null;
		}

		@Override
		public void collectWorkFlowProviders(Collection<WorkFlowInfoProvider> result, long operationTime)
		{

			// Assumes a non-null undo list; callers must have added at least one object.
			for (int i = getUndoList().size() - 1; i >= 0; i--) {
				FieldDataProvider provider = ((DynamicPersistentObject)getUndoList().get(i)).getProvider();
				if (provider instanceof ViewFieldDataProvider) {
					ViewFieldDataProvider vfdp = (ViewFieldDataProvider)provider;
					WorkFlowItem item = vfdp.getItem(sandbox);
					WorkFlowState state = vfdp.getState(sandbox);
					if (item != null && state != null) {
						if (WorkFlowInfoProvider.Utilities.triggerStateChange(sandbox, vfdp, item, state, operationTime)) {
							// A provider is reported only after the workflow state change is
							// triggered, and it takes the state's latest node id first.
							vfdp.applyNodeId(state.getLatestNodeId());
							result.add(vfdp);
						}
					}
				}
			}
		}

		@Override
		public boolean requiresImmediateSave() {
			return undoList != null && hasWorkFlowChanges();
		}

		@Override
		public void collectRefreshData(Collection<WorkFlowInfoProvider> result, long actionDate) {
			if (undoList != null)
				collectWorkFlowProviders(result, actionDate);
		}

		@Override
		public boolean hasWorkFlowChanges() {

			// Returns true at the first view provider with an available workflow action; the list
			// is not modified.
			for (int i = getUndoList().size() - 1; i >= 0; i--) {
				FieldDataProvider provider = ((DynamicPersistentObject)getUndoList().get(i)).getProvider();
				if (provider instanceof ViewFieldDataProvider) {
					ViewFieldDataProvider vfdp = (ViewFieldDataProvider)provider;
					if (WorkFlowInfoProvider.Utilities.isActionAvailable(vfdp.getItem(sandbox), vfdp.getState(sandbox))) {
						return true;
					}
				}
			}

			return false;
		}

		@Override
		public boolean isUndoable() {
			// Only undoable when the wrapped instance is, or supplies, a field data provider that
			// says so; any other instance gives false.
			FieldDataProvider provider = null;
			if (instance instanceof FieldDataProviderProvider) {
				provider = ((FieldDataProviderProvider)instance).getFieldDataProvider();
			}
			else if (instance instanceof FieldDataProvider) {
				provider = (FieldDataProvider)instance;
			}

			if (provider != null) {
				return provider.isUndoable();
			}
			return false;
		}


	}

}
