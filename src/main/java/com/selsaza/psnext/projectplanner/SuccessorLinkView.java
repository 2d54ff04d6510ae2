/*
 * Shows the successor links of the sandbox's current task in an editable grid. Two blank rows
 * follow the links so that new links can be inserted. The column layout comes from a
 * ViewPreference, which must be assigned before initialize is called, because both the selected
 * index and the data model's fields and column count read viewPreference. The data model listens
 * to its own grid: on every change it rebuilds its link indexer, clears the grid selection,
 * refreshes the project and sends a message. A double-click opens the user options on the links
 * preference plugin and selects the clicked row in its successor panel.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.ActiveItemFieldGridColumnModel;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelProvider;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.util.ActivePreferenceManager;
import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.IteratorIndexer;
import com.selsaza.psnext.util.PreferenceItem;

import java.awt.event.MouseEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SuccessorLinkView extends TaskLinkGrid implements Cloner
{
	/**
	 * Not set by the constructor; the caller assigns it before initialize, and it is not carried
	 * over by clone.
	 */
	public ViewPreference viewPreference;
    public ActiveItemFieldGridColumnModel columnModel;
    public FieldDataModel dataModel;
	private ExtActionDelegator actionDelegator;
	/**
	 * Id of the project refreshed after every data change; clone also passes it on.
	 */
	public long itemId;

	public SuccessorLinkView(Sandbox sandbox, ExtActionDelegator actionDelegator, long itemId)
	{
		super(sandbox, actionDelegator, null, null, null, null, true, true, itemId);
		setGridName("gridSuccessorLink");
		this.actionDelegator = actionDelegator;
		this.itemId = itemId;
	}

	/**
	 * Installs the column, data and row models, then registers the data model as a listener on
	 * this grid so that edits reach its onDataChanged.
	 */
	public void initialize(ActivePreferenceManager activePreferenceManager)
	{
		columnModel = new FieldColumnModel(activePreferenceManager);

        dataModel = new FieldDataModel(super.sandbox);
        this.setDataModel((GridDataModel)dataModel);
        this.setColumnModel(columnModel);
        this.setRowModel(new DefaultGridRowModel(this, true, false));
        // Requires viewPreference to be non-null.
        this.setSelectedIndex(viewPreference.getColumnModel().getSelectedIndex());
		addDataListener(dataModel);
	}

    class FieldColumnModel extends ActiveItemFieldGridColumnModel
    {
        public FieldColumnModel(ActivePreferenceManager activePreferenceManager)
        {
            super(activePreferenceManager);
        }

        public FieldGridColumnModel resolveModel(PreferenceItem item)
        {
			// The preference item must be a LinksView.ViewPreference; the columns come from its
			// successorPreference.
			LinksView.ViewPreference taskLinkPrefs = (LinksView.ViewPreference)item;
			return taskLinkPrefs.successorPreference.getFieldGridColumnModel();
        }
    }

    class FieldDataModel extends FieldGridDataModel implements GridDataListener
    {
		/**
		 * Null whenever the sandbox has no current task, in which case the grid shows zero rows.
		 */
		public IteratorIndexer indexer;

        public FieldDataModel( Sandbox sandbox)
        {
            super( sandbox );
            refresh();
        }

		/**
		 * Rebuilds the indexer from the current task's successor links, so each refresh picks up
		 * added or removed links.
		 */
		public void refresh()
		{
			super.refresh();
			indexer = null;
			Task task = (Task)SuccessorLinkView.super.sandbox.getCurrent(2);
			if (task != null)
			{
				indexer = new IteratorIndexer(task.getSuccessorLinks());
			}
		}

		public Field getField(int row, int col, FieldDataProvider fdp)
		{
			// The field depends only on the column, so every row shares the same column fields.
			return viewPreference.columnModel.getField(col);
		}

        public int getNumRows()
        {
			if (indexer != null)
				return indexer.size() + 2; // get extra rows to allow inserts
			return 0;
        }

        public int getNumColumns()
        {
            return viewPreference.columnModel.getFieldCount();
        }

        /**
         * Returns the link at the row. For a row without one, when scratch is true, it builds a
         * new TaskLink whose two ends are both the current task. This relies on indexer being
         * non-null.
         */
        public FieldDataProvider getProvider(int row, int col, boolean scratch)
        {
           FieldDataProvider fdp = (TaskLink)indexer.getItem(row);
		   if (fdp == null && scratch)
		   {
			   Sandbox sandbox = getSandbox();
			   Task task = (Task)sandbox.getCurrent(2);
               fdp = new TaskLink(sandbox, task, task);
		   }
		   return fdp;
        }

        public void setProvider(int row, int col, FieldDataProvider fdp)
        {
            TaskLink taskLink = (TaskLink)fdp;
            // Row and column are ignored; the link is detached by clearing both of its tasks.
            taskLink.setTasks((Task)null, (Task)null);
        }

        public boolean isReadOnly()
        {
            return false;
        }

        public boolean isCellEditable(int row, int column)
        {
            // The check is skipped for negative indexes, so those cases fall straight to the
            // superclass.
            if (row >= 0
				&&
				column >= 0)
			{
				Field field = getField(row, column, null);
				// The predecessor-number column is read-only in this grid; every other cell defers
				// to the superclass.
				if (field == getSandbox().getSampleTaskLink().predNumField)
					return false;
			}
            return super.isCellEditable(row, column);
        }

        public void onDataChanged( GridDataEvent evt )
        {
			// Rebuilds the indexer before the project refresh and the message.
			refresh();
			Object source = evt.getSource();
			if (source instanceof Grid)
			{
				Grid grid = (Grid)source;
				// Passing -1 for all four bounds clears the selection of the grid that raised the
				// change.
				grid.setSelectionRange(-1,-1,-1,-1);
			}

			getSandbox().getProjectById(itemId).refresh();
			getSandbox().getMessageListener().onMessage(evt.getSource(), 101);

        }
    }

	public Object clone()
	{
		// Builds a new view that shares the sandbox, delegator and itemId; it still needs
		// viewPreference set and initialize called.
		return new SuccessorLinkView(getSandbox(), actionDelegator, itemId);
	}

	public boolean handleDoubleClick(MouseEvent e)
	{
		// open the link options and select the clicked row on the successor tab.
        UserOptionsMasterDialog userOptionsMasterDialog = new UserOptionsMasterDialog();
        // actionDelegator must be a DockableComponent; the options node is chosen by the item at
        // index 10 of its instance state.
        UserOptionsTreeNode node = userOptionsMasterDialog.selectNodeByItem(((DockableComponent)actionDelegator).getInstanceState().getItemAt(10));
        if (node != null && node.getDialogPlugin() instanceof LinksView.ViewPreferencePlugin)
		{
			LinksView.ViewPreferencePlugin plugin = (LinksView.ViewPreferencePlugin)node.getDialogPlugin();
			// Per the comment above, index 1 is the successor tab.
			plugin.setSelectedIndex(1);
			int row = findRowAt(e.getPoint());
			// A click outside any row gives a negative row, and then nothing is selected.
			if (row >= 0)
			{
				plugin.getSuccessorPanel().selectRow(row);
			}
		}
        // Called whether or not a matching node was found; the method always reports the click as
        // handled.
        userOptionsMasterDialog.restoreWindowState();
		return true;
	}
    /**
    * Column preferences of the successor link grid.
    */
    public static class ViewPreference implements Externalizable, FieldGridColumnModelProvider, ItemReferencer
    {
        public static final long serialVersionUID = -5318402121888502002L;

        public DefaultFieldGridColumnModel columnModel;

        /**
         * The no-argument constructor is required by Externalizable; readExternal fills in
         * columnModel.
         */
        public ViewPreference()
        {
        }

		/**
		 * Default columns: successor number 120, successor id 120, logic 60, lead/lag 90.
		 */
		public ViewPreference(Sandbox sandbox)
		{
			columnModel = new DefaultFieldGridColumnModel();
			SampleTaskLink sampleTaskLink = sandbox.getSampleTaskLink();
			columnModel.addColumnWithWidth(sampleTaskLink.succNumField, 120);
			columnModel.addColumnWithWidth(sampleTaskLink.succIdField, 120);
			columnModel.addColumnWithWidth(sampleTaskLink.logicField, 60);
			columnModel.addColumnWithWidth(sampleTaskLink.leadLagField, 90);
		}

        public ViewPreference(ViewPreference viewPreference)
        {
            // Clones the column model so that the copy and the source do not share columns.
            columnModel = (DefaultFieldGridColumnModel)viewPreference.columnModel.clone();
        }

        public Object clone()
        {
            return new ViewPreference(this);
        }

        public void writeExternal(ObjectOutput out) throws IOException
        {
            // The leading int 0 is read and discarded by readExternal; both methods must keep the
            // same order.
            out.writeInt(0);
            out.writeObject(columnModel);
        }

        public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException
        {
            in.readInt();
            columnModel = (DefaultFieldGridColumnModel)in.readObject();
        }

		public FieldGridColumnModel getFieldGridColumnModel()
		{
			return columnModel;
		}

        public DefaultFieldGridColumnModel getColumnModel()
        {
            return columnModel;
        }

		public boolean isValidFor(FieldSandbox fieldSandbox)
		{
			// Returns the result of pruneBySandbox.
			if (!columnModel.pruneBySandbox(fieldSandbox))
				return false;
			return true;
		}

		public boolean usesField(Field field)
		{
            return columnModel.containsField(field);
		}

		public boolean referencesItem(Object item)
		{
			return columnModel.referencesItem(item);
		}
    }
}
