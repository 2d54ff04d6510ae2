/*
 * Edits the sandbox's matrix lookup definitions as a sorted list, with new, edit, inspect, copy
 * and delete actions backed by MatrixLookupDefDialog. Edits and deletions go into the inherited
 * cache map, false for edited and true for deleted, which onApply and onDiscard pass to the
 * sandbox before ending the lookup changes. Deleting a lookup that formulas use sets pendingSetup,
 * so the next apply or discard fires setup step 34. onRemove locks the lookups with a mask that
 * onFinish unlocks, and findReferences finds formula uses by scanning every field list provider.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.OperatorField;
import com.selsaza.psnext.framework.MatrixLookup;
import com.selsaza.psnext.framework.MatrixLookupDefDialog;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.SolutionListCellRenderer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Editor for the list of matrix (table) lookup definitions.
 */
public class MatrixLookupListPanel extends ItemListPanelSetupAdapter implements ActionListener {

	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("setup.MatrixLookupListPanel");
	private static final HelpEditInfo helpInfo = new HelpEditInfo(bundle, "TableLookup_Definitions");
	public static final String listTitle = helpInfo.title;
	public static final long serialVersionUID = 2115788750273576526L;
	/**
	 * Set through setPendingSetup when a deleted lookup was used in formulas, and cleared once
	 * onApply or onDiscard has fired the setup step.
	 */
	private boolean pendingSetup = false;
	public Sandbox sandbox;
	
	/**
	 * Constructor
	 */
	public MatrixLookupListPanel(Sandbox sb, SetupComponent sc, String titlePath) {
		super(sc, sb.getMatrixLookups(), titlePath);
		setName("listTableLookup");
		actionList.setNamePrefix("tbactionSystemTableLookupDefinition");
		sandbox = sb;
		selectItem((String) null);
		getList().setCellRenderer(new SolutionListCellRenderer());
		reloadModel();
	}

	/**
	 * getLookupList
	 * 
	 * @return NamedItemList
	 */
	public NamedItemList getLookupList() {
		return (NamedItemList) super.nodeList;
	}

	/**
	 * @see java.awt.Container#addNotify()
	 */
	@Override
	public void addNotify() {
		super.addNotify();
		getNewAction().addListener(new NewListener());
		getEditAction().addListener(new EditListener(false));
		getInspectAction().addListener(new EditListener(true));
		getCopyAction().addListener(new CopyListener());
		getDeleteAction().addListener(new DeleteListener());
	}

	/**
	 * reload Model
	 */
	@Override
	public void reloadModel() {
		// Sorts the backing list before the model is rebuilt, so lookups whose labels the edit
		// dialog changed in place end up in order.
		getLookupList().sortItems();
		super.reloadModel();
	}

	@Override
	public HelpEditInfo getHelpInfo() {
		return helpInfo;
	}

	/**
	 * toString
	 * 
	 * @return String
	 */
	@Override
	public String toString() {
		return helpInfo.title;
	}

	/**
	 * on Apply
	 */
	@Override
	public void onApply() throws Throwable {
		sandbox.recordChanges(MatrixLookup.class, cache);
		sandbox.endMatrixLookupChanges(true);
		sandbox.fireDataChanged();
		// With a pending setup, formulas are flagged changed and step 34 is fired. Otherwise only
		// the formulas-pending flag is cleared.
		if (pendingSetup) {
			sandbox.setFormulasChanged(true);
			sandbox.getSetupNotifier().fireSetupStep(this, 34);
			pendingSetup = false;
		} else {
			sandbox.setFormulasPending(false);
		}
	}

	/**
	 * on Finish
	 */
	@Override
	public void onFinish() throws Throwable {
		sandbox.setMatrixLookupsEditing(false);
		sandbox.setFormulasPending(false);
		// The lookup cache is reset, with -1, only when this panel changed its list. The lock
		// taken in onRemove is then released with the same mask.
		if (loaded) {
			sandbox.resetLookupCache(-1);
		}
		sandbox.unlock(4456448L);
		reloadModel();
	}

	/**
	 * on Remove
	 */
	@Override
	public void onRemove() throws Throwable {
		sandbox.lock(4456448L, 4456448L, 0, false);
		reloadModel();
	}

	/**
	 * refresh
	 */
	@Override
	public void refresh() {
		reloadModel();
	}

	/**
	 * on Discard
	 */
	@Override
	public void onDiscard() throws Throwable {
		sandbox.recordChanges(MatrixLookup.class, cache);
		sandbox.endMatrixLookupChanges(false);
		sandbox.fireDataChanged();
		// Unlike onApply, discarding fires the step with formulas marked unchanged, and it leaves
		// the formulas-pending flag alone when no setup is pending.
		if (pendingSetup) {
			sandbox.setFormulasChanged(false);
			sandbox.getSetupNotifier().fireSetupStep(this, 34);
			pendingSetup = false;
		}
	}

	/**
	 * @return String
	 */
	@Override
	public String getTitle() {
		return listTitle;
	}

	/**
	 * Attempt assign Unique Name
	 *  
	 * @param ml
	 *            : the matrix lookup
	 * @param copyLabel
	 */
	public void assignUniqueName(MatrixLookup ml, String copyLabel) {
		// Tries copyLabel first, then appends 2, 3 and so on until no sandbox lookup has that
		// label. For example, if Rates and Rates2 exist, copying Rates ends at Rates3.
		ml.label.setText(copyLabel);
		int count = 2;
		while (sandbox.getMatrixLookup(ml.label.getText()) != null) {
			ml.label.setText(copyLabel + Integer.toString(count++));
		}
	}

	/**
	 * Find references to a table look up in the formulas of fields. Searches the fields of each
	 * provider.
	 *  
	 * @param sandbox
	 * @param name
	 * @return String comma separated list of matched field refs.
	 */
	public static String findReferences(Sandbox sandbox, final String name) {
		final String nm = name;
		// matches operator fields of function 70 whose first argument is the given name
		OperatorField match = new OperatorField(sandbox, null) {
			/**
			 * @see com.selsaza.psnext.fieldengine.OperatorField#equals(Object)
			 */
			@Override
			public boolean equals(Object obj2) {
				if (obj2 instanceof OperatorField) {

					OperatorField o2 = (OperatorField) obj2;
					if (o2.getOperator().getCode() == 70) {
						return nm.equalsIgnoreCase(o2.getField(0).getDataCopy().toString());
					}

				}
				
				return false;
			}
		};

		StringBuffer refFields = new StringBuffer();
		ExtIterator it = sandbox.getFieldListProviders();
		it.reset();
		while (it.hasNext()) {
			FieldListProvider provider = (FieldListProvider) it.next();
			// Fields come from getFields(6) on each provider. Each hit is written as the
			// provider's XML_TYPE entry, a dot and the field name, joined by comma and space, and
			// the result is empty when nothing matches.
			ExtIterator childIt = provider.getFields(6);
			childIt.reset();
			while (childIt.hasNext()) {
				Field eachField = (Field) childIt.next();
				if (eachField.isEquivalent(match)) {
					if (refFields.length() > 0) {
						refFields.append(", ");
					}
					refFields.append(FieldListProvider.XML_TYPE[eachField.getProviderId()]);
					refFields.append(".");
					refFields.append(eachField.getName());
				}
			}
		}
		return refFields.toString();
	}

	/**
	 * class Copy Listener
	 * 
	 */
	class CopyListener extends ItemListWithSelectionActionListner {
		@Override
		public void actionPerformed(ActionEvent e) {
			MatrixLookup oid = (MatrixLookup) getList().getSelectedValue();
			if (oid != null) {
				MatrixLookup mldcopy = new MatrixLookup(oid);
				// The copy starts from the original's label, which is taken, so it gets the first
				// free numbered form. Its id is set to -1 and its localizable string reset so it
				// counts as a new item, and copies are not entered in cache.
				assignUniqueName(mldcopy, (oid.label.getText()));
				mldcopy.setInternalId(-1);
				mldcopy.getLocalizableString().reset();
				getLookupList().insertSorted(mldcopy);
				listModel.update();
				loaded = true;
			}
		}
	}

	/**
	 * class Delete Listener
	 * 
	 */
	class DeleteListener extends ItemListWithSelectionActionListner {
		@Override
		public void actionPerformed(ActionEvent e) {
			MatrixLookup oid = (MatrixLookup) getList().getSelectedValue();
			if (oid != null) {
				// A solution reference blocks deletion outright, while formula references only
				// prompt. acceptDel stays 0 when there are no formula references, so the lookup is
				// removed without asking.
				if(!sandbox.isReferencedBySolution(oid)){
					String fields = findReferences(sandbox, oid.label.getText());
					int acceptDel = 0;
					if (fields.length() > 0) {
						Object[] args = { oid.label, fields };
						acceptDel = ScrollableMsgDlg.showMessage(MatrixLookupListPanel.this, MessageFormat.format(
								bundle.getString("_0_is_used_by_the_formulas"), args), bundle
								.getString("DelLookupUsedByTitle"), 0, 3, null,
								null, null, false, "", false);
					}
					if (acceptDel == 0) { // yes
						getLookupList().remove(oid);
						// The lookup registry is rebuilt from the sandbox once the lookup has left
						// the list.
						sandbox.getLookupRegistry().rebuild(sandbox);
						if (fields.length() > 0) { // used at least once in the
													// formulas
							setPendingSetup(MatrixLookupListPanel.this, true);
						}
						listModel.update();
						loaded = true;
						if (cache == null) {
							cache = new HashMap<>();
						}
						// True marks a deletion for the sandbox's recordChanges in onApply or
						// onDiscard.
						cache.put(oid, true);
					}
				} else {
					MessageDialog.showMessage(SolutionSetup.resources, "Can_t_delete_ref_item", "Ref_by_solution", 0);
				}

			}
		}
	}

	/**
	 * class edit Listener
	 * 
	 */
	class EditListener extends ItemListActionListner {
		
		private boolean viewOnly;
		
		/**
		 * Constructor
		 *
		 * @param flag viewOnly
		 */
		public EditListener(boolean flag) {
			viewOnly = flag;
		}

		/**
		 * perform action
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			MatrixLookup oid = (MatrixLookup) getList().getSelectedValue();
			if (oid != null) {
				MatrixLookupDefDialog mdef = new MatrixLookupDefDialog(sandbox, oid, viewOnly);
				mdef.show();
				if (mdef.getFieldData()) {
					// The dialog works on its own editedLookup. Its values are copied into the
					// listed object only when getFieldData returns true, which also marks the
					// lookup as edited in cache.
					oid.copyFrom(mdef.editedLookup);
					listModel.update();
					loaded = true;
					if (cache == null) {
						cache = new HashMap<>();
					}
					cache.put(oid, false);
				}
			}
		}

		/**
		 * Apply Enable current selectable ExtAction
		 * 
		 * @param aea
		 *            ExtAction
		 */
		@Override
		public void applyEnabled(ExtAction aea) {
			MatrixLookup oid = (MatrixLookup) getList().getSelectedValue();
			// The inspect action stays enabled on a read-only panel as long as something is
			// selected, while the edit action also needs the panel to be writable.
			boolean enabled = oid != null && (viewOnly || !isReadOnly());
			aea.setEnabled(enabled);
		}
	}

	/**
	 *  Listener for creating a new lookup
	 *
	 */
	class NewListener extends ItemListActionListner {
		
		/**
		 * perform an action
		 * 
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			MatrixLookup mld = MatrixLookup.createDefault();
			// Renames the default lookup only when its label already exists in the sandbox. New
			// lookups are inserted sorted but not entered in cache.
			if (sandbox.getMatrixLookup(mld.label.getText()) != null)
				assignUniqueName(mld, mld.label.getText());
			MatrixLookupDefDialog mdef = new MatrixLookupDefDialog(sandbox, mld, false);
			mdef.show();
			if (mdef.getFieldData()) {
				mld.copyFrom(mdef.editedLookup);
				getLookupList().insertSorted(mld);
				listModel.update();
				loaded = true;
			}
		}
	}

	/**
	 * Static setter used by the delete listener, and it returns the flag it stores.
	 */
	public static boolean setPendingSetup(MatrixLookupListPanel mll, boolean flag) {
		mll.pendingSetup = flag;
		return flag;
	}
}
