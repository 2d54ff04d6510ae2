/*
 * Setup list panel for the sandbox's project validation rules. Item actions are wired in addNotify
 * to listeners that open ProjectValidationRuleDialog or copy or delete rules in the named list.
 * Edited and deleted rules are recorded in the inherited cache map (FALSE means changed, TRUE
 * means deleted). onApply and onDiscard push that map into the sandbox before storing; only
 * onApply also saves. onFinish ends rule editing and, when there were changes, resets the
 * container's internal version and broadcasts a change notification.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.ItemListPanel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.projectplanner.ProjectValidationRule;
import com.selsaza.psnext.projectplanner.ProjectValidationRuleDialog;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.SolutionListCellRenderer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.ResourceBundle;

public class ProjectValidationRuleListPanel extends ItemListPanelSetupAdapter implements ActionListener
{
	public static ResourceBundle									  resourceBundle	= ExtResourceBundle.loadBundle("setup.ProjectValidationRuleListPanel");
	private static final HelpEditInfo								  helpInfo			= new HelpEditInfo(resourceBundle, "Project_Validation_Rules");
	/**
	 * The help text doubles as the panel's title and its toString value.
	 */
	public static final String										  helpKey			= helpInfo.text;

	// the sandbox
	public Sandbox											          sandbox;


	/**
	 * construct a panel for project validation rules
	 * 
	 * @param sandbox
	 *            the sandbox
	 * @param parent
	 *            main setup class
	 * @param listName
	 *            name of the list
	 */
	public ProjectValidationRuleListPanel(Sandbox sandbox, SetupComponent parent, String listName)
	{
		super(parent, sandbox.getProjectValidationRules(), listName);
		setName("listProjectValidationRules");
		this.sandbox = sandbox;
		getList().setCellRenderer(new SolutionListCellRenderer());
		reloadModel();
	}

	
	public NamedItemList getRuleList()
	{
		return (NamedItemList) nodeList;
	}

	
	@Override
	public void addNotify()
	{
		super.addNotify();
		// Listeners are attached when the panel joins a component hierarchy rather than in the
		// constructor.
		getNewAction().addListener(new NewListener()); 
		getEditAction().addListener(new EditListener(false)); 
		getInspectAction().addListener(new EditListener(true));
		getCopyAction().addListener(new CopyListener());
		getDeleteAction().addListener(new DeleteListener());
	}
	
	/**
	 * get help information for this panel
	 */
	@Override
	public HelpEditInfo getHelpInfo()
	{
		return helpInfo;
	}

	@Override
	public String toString()
	{
		return ProjectValidationRuleListPanel.helpInfo.text;
	}

	@Override
	public void onApply() throws Throwable
	{				
		// update the list of items stored in the cache if changed
		
		sandbox.updateCache(ProjectValidationRule.class, cache);
		// Updates the cache first so the store sees the changed and deleted marks. The rules are
		// then stored with true and saved.
		sandbox.storeValidationRules(true);
		sandbox.saveValidationRules();
	}

	@Override
	public void onFinish() throws Throwable
	{
		sandbox.setValidationRulesEditing(false);
		if (hasChanges())
		{
			// Setting the internal version to -1 happens only when changes exist. The same flag
			// value is passed to Client.notifyChanged here and to Client.reloadData in onRemove.
			sandbox.getValidationRuleContainer().setInternalVersion(-1);
			Client.notifyChanged(281474976710656L);
		}

		reloadModel();
	}

	@Override
	public void onRemove() throws Throwable
	{
		Client.reloadData(281474976710656L, 281474976710656L, 0, false);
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
		// Set the overrides in the object cache
		sandbox.updateCache(ProjectValidationRule.class, cache);
		// Stores with false and, unlike onApply, does not save.
		sandbox.storeValidationRules(false);
	}
		

	@Override
	public String getTitle()
	{
		return helpInfo.text;
	}

	class NewListener extends ItemListPanel.ItemListActionListner
	{
		public void actionPerformed(ActionEvent event)
		{
			// A new rule gets a unique name built from the localized "Rule" text. It is added to
			// the sorted list only if the dialog is confirmed, and no cache mark is made.
			ProjectValidationRule rule = new ProjectValidationRule(getRuleList().makeUniqueName(resourceBundle.getString("Rule")));
			ProjectValidationRuleDialog dlg = new ProjectValidationRuleDialog(sandbox, rule, false);
			dlg.show();
			if (dlg.isConfirmed())
			{
				getRuleList().insertSorted(rule);
				listModel.update();
				loaded = true;		
			}
		}
	}
	
	/**
	 * Serves both Edit (viewOnly false) and Inspect (viewOnly true). The same dialog opens in
	 * either case, but only a confirmed edit changes the list or cache.
	 */
	class EditListener extends ItemListPanel.ItemListActionListner
	{
		private boolean viewOnly;
		public EditListener(boolean viewOnly)
		{
			super();
			this.viewOnly = viewOnly;
		}
		
		public void actionPerformed(ActionEvent event)
		{
			ProjectValidationRule rule = (ProjectValidationRule) getList().getSelectedValue();
			if (rule != null)
			{
				ProjectValidationRuleDialog dlg = new ProjectValidationRuleDialog(sandbox, rule, viewOnly);
				dlg.show();
				if (dlg.isConfirmed() && !viewOnly)
				{
					// Removing and reinserting keeps the list sorted if the dialog changed the
					// rule's name.
					getRuleList().remove(rule);
					getRuleList().insertSorted(rule);
					listModel.update();
					loaded = true;

					// check if item in cache
					if (cache == null)
					{
						cache = new HashMap();
					}
					cache.put(rule, Boolean.FALSE); // mark as changed	
				}
			}
		}

		@Override
		public void applyEnabled(ExtAction action)
		{
			// Inspect needs only a selection. Edit also requires the panel not to be read-only.
			action.setEnabled(getList().getSelectedValue() != null && (viewOnly || !isReadOnly()));
	    }		
	}
	
	
	class DeleteListener extends ItemListPanel.ItemListWithSelectionActionListner
	{
		public void actionPerformed(ActionEvent event)
		{
			ProjectValidationRule rule = (ProjectValidationRule) getList().getSelectedValue();
			if (rule != null)
			{
				// A rule the sandbox reports as referenced is not removed; a message is shown
				// instead.
				if (!sandbox.isReferenced((Object) rule))
				{
					getRuleList().remove(rule);
					listModel.update();
					loaded = true;		

					// check if item in cache
					if (cache == null)
					{
						cache = new HashMap();
					}
					cache.put(rule, Boolean.TRUE); // mark as deleted	
					
		
				}
				else
				{
					MessageDialog.showMessage(SolutionSetup.resources, "Can_t_delete_ref_item", "Ref_by_solution", 0);
				}
			}
		}
	}

	class CopyListener extends ItemListPanel.ItemListWithSelectionActionListner
	{
		public void actionPerformed(ActionEvent event)
		{
			ProjectValidationRule rule = (ProjectValidationRule) getList().getSelectedValue();
			if (rule != null)
			{
				// The copy gets a unique name from the original name plus the localized copy
				// suffix. Its internal id is set to -1 and its localizable string is reset, then
				// it is inserted sorted without a cache mark.
				ProjectValidationRule copy = (ProjectValidationRule) rule.clone();
				copy.setName(getRuleList().makeUniqueName(rule.getName() + resourceBundle.getString("Copy")));
				copy.setInternalId(-1);
				copy.getLocalizableString().reset();
				getRuleList().insertSorted(copy);
				listModel.update();
				loaded = true;		
			}
		}
	}
}
