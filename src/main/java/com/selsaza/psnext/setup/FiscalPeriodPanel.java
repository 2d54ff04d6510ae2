/*
 * Shows the sandbox's fiscal time scales as a sorted, named list and wires the new, edit, inspect,
 * copy and delete actions to inner listeners that change that list. Edits and deletions are
 * recorded in the inherited cache map, with false for an edited scale and true for a deleted one,
 * and onApply and onDiscard both pass that map to sandbox.applyItemChanges before finishing
 * editing. Only onApply saves the sandbox. onFinish, onRemove and refresh each reload the model.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.FiscalTimeScale;
import com.selsaza.psnext.framework.FiscalTimeScaleEditDialog;
import com.selsaza.psnext.framework.ItemListPanel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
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
 * Setup panel listing the fiscal periods
 *  
 */
public class FiscalPeriodPanel extends ItemListPanelSetupAdapter implements ActionListener
{
	///////////////////////////////////////////////////////////////////////////////
	// Static
	///////////////////////////////////////////////////////////////////////////////

	public static final long serialVersionUID = 2115788750273576526L;

	private static final HelpEditInfo helpInfo;
	public static final String helpTitle;
	static public ResourceBundle bundle = ExtResourceBundle.forBaseName("setup.FiscalPeriodPanel");

	/**
	 * Static initializers run in textual order, so bundle is already set when helpInfo is built
	 * from it here.
	 */
	static
	{
		helpInfo = new HelpEditInfo(bundle, "Fiscal_Periods");
		helpTitle = helpInfo.title;
	}

	///////////////////////////////////////////////////////////////////////////////
	// Construction
	///////////////////////////////////////////////////////////////////////////////
	public FiscalPeriodPanel(Sandbox sandbox, SetupComponent panel, String path)
	{
		// The list handed to the superclass becomes nodeList, which getItemList casts to
		// NamedItemList, so that list must be a NamedItemList.
		super(panel, sandbox.getFiscalTimeScales(), path);
		setName("listFiscalPeriods");
		newAction.setPrimaryText("tbactionSystemNewFiscalPeriod");
		editAction.setPrimaryText("tbactionEditFiscalCalendar");
		this.sandbox = sandbox;
		setListFieldName("fldFiscalPeriods.ItemList");
		getList().setCellRenderer(new SolutionListCellRenderer());
		reloadModel();
	}

	/**
	 * Assigned only after the super call returns, so this field is still null while the superclass
	 * constructor runs.
	 */
	public Sandbox sandbox;

	///////////////////////////////////////////////////////////////////////////////
	// Helpers
	///////////////////////////////////////////////////////////////////////////////

	public NamedItemList getItemList()
	{
		return (NamedItemList) super.nodeList;
	}

	@Override
	public void addNotify()
	{
		super.addNotify();
		// The listeners are attached here rather than in the constructor, once for each addNotify
		// call.
		getNewAction().addListener(new NewListener());
		getEditAction().addListener(new EditListener(false));
		getInspectAction().addListener(new EditListener(true));
		getCopyAction().addListener(new CopyListener());
		getDeleteAction().addListener(new DeleteListener());
	}

	@Override
	public HelpEditInfo getHelpInfo()
	{
		return helpInfo;
	}

	@Override
	public String toString()
	{
		return helpInfo.title;
	}

	///////////////////////////////////////////////////////////////////////////////
	// Listeners
	///////////////////////////////////////////////////////////////////////////////

	class NewListener extends ItemListPanel.ItemListActionListner
	{
		@Override
		public void actionPerformed(ActionEvent ev)
		{
			// The new scale is monthly and gets a unique name built from the bundle's "Fiscal"
			// text. It joins the list only if the dialog's getFieldData returns true.
			FiscalTimeScale fts = new FiscalTimeScale(FiscalPeriodPanel.this.getItemList().makeUniqueName(FiscalPeriodPanel.bundle.getString("Fiscal")), TimeScale.month);
			FiscalTimeScaleEditDialog dlg = new FiscalTimeScaleEditDialog(FiscalPeriodPanel.this.sandbox, fts, false);
			dlg.show();
			if (dlg.getFieldData())
			{
				FiscalPeriodPanel.this.getItemList().insertSorted(fts);
				FiscalPeriodPanel.super.listModel.update();
				FiscalPeriodPanel.this.loaded = true;
			}
		}
	}

	class EditListener extends ItemListPanel.ItemListActionListner
	{
		private boolean allowAlways;

		public EditListener(boolean allowAlways)
		{
			this.allowAlways = allowAlways;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// With allowAlways true, this listener serves the inspect action: the dialog opens in
			// that mode and nothing is written back or cached.
			FiscalTimeScale fts = (FiscalTimeScale) FiscalPeriodPanel.this.getList().getSelectedValue();
			if (fts != null)
			{
				FiscalTimeScaleEditDialog dlg = new FiscalTimeScaleEditDialog(FiscalPeriodPanel.this.sandbox, fts, allowAlways);
				dlg.show();
				if (dlg.getFieldData() && !allowAlways)
				{
					// Removing and then re-inserting moves a possibly renamed scale to its sorted
					// position.
					FiscalPeriodPanel.this.getItemList().remove(fts);
					FiscalPeriodPanel.this.getItemList().insertSorted(fts);
					FiscalPeriodPanel.super.listModel.update();
					FiscalPeriodPanel.this.loaded = true;
					if (FiscalPeriodPanel.this.cache == null)
					{
						FiscalPeriodPanel.this.cache = new HashMap();
					}
					FiscalPeriodPanel.this.cache.put(fts, false);
				}
			}
		}

		@Override
		public void applyEnabled(ExtAction action)
		{
			// Needs a selected row, and the edit action also needs the panel not to be read-only;
			// the inspect action ignores that check.
			action.setEnabled(FiscalPeriodPanel.this.getList().getSelectedValue() != null && (allowAlways || !FiscalPeriodPanel.this.isReadOnly()));
		}
	}

	class DeleteListener extends ItemListPanel.ItemListWithSelectionActionListner
	{
		@Override
		public void actionPerformed(ActionEvent ev)
		{
			FiscalTimeScale fts = (FiscalTimeScale) FiscalPeriodPanel.this.getList().getSelectedValue();
			if (fts != null)
			{
				// A scale that the sandbox reports as referenced is kept, and a message is shown
				// instead.
				if (!FiscalPeriodPanel.this.sandbox.isReferenced((Object) fts))
				{
					FiscalPeriodPanel.this.getItemList().remove(fts);
					FiscalPeriodPanel.super.listModel.update();
					FiscalPeriodPanel.this.loaded = true;
					if (FiscalPeriodPanel.this.cache == null)
					{
						FiscalPeriodPanel.this.cache = new HashMap();
					}
					FiscalPeriodPanel.this.cache.put(fts, true);
				}
				else
				{
					MessageDialog.showMessage(SolutionSetup.resources, "Can_t_delete_ref_item", "Ref_by_solution", 0);
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	// Setup lifecycle
	///////////////////////////////////////////////////////////////////////////////

	@Override
	public void onApply() throws Throwable
	{
		// Order matters: the cached changes are applied, editing is finished with true, and only
		// then is the sandbox saved.
		sandbox.applyItemChanges(FiscalTimeScale.class, cache);
		sandbox.finishEditing(true);
		sandbox.save();
	}

	@Override
	public void onFinish() throws Throwable
	{
		sandbox.setEditMode(false);
		// Only when hasChanges is true is the calendar's internal version set to -1 and client
		// data invalidated. The model is reloaded either way.
		if (hasChanges())
		{
			sandbox.getFiscalCalendar().setInternalVersion(-1);
			Client.invalidate(4L);
		}
		reloadModel();
	}

	@Override
	public void onRemove() throws Throwable
	{
		Client.reload(4L, 4L, 0L, false);
		reloadModel();
	}

	@Override
	public void refresh()
	{
		reloadModel();
	}

	@Override
	public void onDiscard() throws Throwable
	{
		// Passes the same cache as onApply, but finishes editing with false and never saves.
		sandbox.applyItemChanges(FiscalTimeScale.class, cache);
		sandbox.finishEditing(false);
	}

	@Override
	public String getTitle()
	{
		return bundle.getString("Fiscal_Period_data");
	}

	class CopyListener extends ItemListPanel.ItemListWithSelectionActionListner
	{
		@Override
		public void actionPerformed(ActionEvent ev)
		{
			FiscalTimeScale fts = (FiscalTimeScale) FiscalPeriodPanel.this.getList().getSelectedValue();
			if (fts != null)
			{
				// The clone gets a unique name made of the original's name plus the bundle's
				// "Copy" text. Its internal id is set to -1 and the ids of its localizable string
				// are reset, so it keeps none of the original's ids.
				FiscalTimeScale newFts = (FiscalTimeScale) fts.clone();
				newFts.setName(FiscalPeriodPanel.this.getItemList().makeUniqueName(fts.getName() + FiscalPeriodPanel.bundle.getString("Copy")));
				newFts.setInternalId(-1L);
				newFts.getLocalizableString().resetInternalIds();
				FiscalPeriodPanel.this.getItemList().insertSorted(newFts);
				FiscalPeriodPanel.super.listModel.update();
				FiscalPeriodPanel.this.loaded = true;
			}
		}
	}
}
