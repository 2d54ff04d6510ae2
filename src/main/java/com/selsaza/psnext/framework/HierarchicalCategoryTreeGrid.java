/*
 * Shows a category tree in a read-only outline grid backed by a single field list provider.
 * resetModels wires a row model, an outline model, a sort model and a data model around one
 * another. The row and sort models read the tree's root from a RootProvider, which is the grid
 * itself when it implements that interface, or else whatever setRootProvider supplies. Selecting a
 * category makes it the sandbox's current object and posts a change event chosen by its class; the
 * other handled selection event stores the grid's rows in the instance state and in the global
 * view collections. Transferred rows carry the selected categories under a flavor for the
 * provider's id.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridOutlineModel;
import com.selsaza.psnext.spreadsheet.GridRowDataModel;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.GridSortModel;
import com.selsaza.psnext.spreadsheet.GridTransferData;
import com.selsaza.psnext.spreadsheet.IndexerGridRowDataModel;
import com.selsaza.psnext.spreadsheet.OutlineNodeIconProvider;
import com.selsaza.psnext.util.ActivePreferenceItemGetter;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.OutlinerIterator;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.SubTreeExtIterator;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import javax.swing.Icon;

public class HierarchicalCategoryTreeGrid extends FieldDataProviderTreeGrid
		implements ActivePreferenceItemGetter, GridSelectionListener {
	/**
	 * Supplies the root whose subtree the row model walks and whose children the sort model
	 * reorders.
	 */
	static interface RootProvider {
		HierarchicalCategory getRootCategory();
	}

	static class MyIconProvider implements OutlineNodeIconProvider {
		private Icon rootIcon = ImageUtil.loadIcon("aclcorp.png");
		private Icon expandIcon = ImageUtil.loadIcon("plussignwhite.gif");
		private Icon collapseIcon = ImageUtil.loadIcon("minussignwhite.gif");

		public MyIconProvider() {
		}

		@Override
		public boolean hasIcons() {
			return true;
		}

		@Override
		public Icon getIcon4(Object rowData) {
			return expandIcon;
		}

		@Override
		public Icon getCollapsedIcon(Object rowData) {
			return collapseIcon;
		}

		@Override
		public Icon getExpandedIcon(Object rowData) {
			// A parentless category gets rootIcon; any other category shows its own icon if it
			// provides one, and none otherwise. Row data must be a HierarchicalCategory, or the
			// cast throws.
			HierarchicalCategory category = (HierarchicalCategory) rowData;
			if (category.getParentCategory() == null) {
				return rootIcon;
			} else if (rowData instanceof IconProvider) {
				return ((IconProvider) rowData).getIcon();
			} else {
				return null;
			}
		}
	}

	/**
	 * Outline model whose outline column is the one showing the field given to setField, compared
	 * by identity, and whose nodes never collapse.
	 */
	static class MyOutlineModel extends GridOutlineModel {
		public Sandbox sandbox;
		public Field field;
		public OutlineNodeIconProvider iconProvider;
		public FieldGridColumnModel columnModel;

		public MyOutlineModel(Sandbox sandbox, Grid grid,
				IndexerGridRowDataModel baseRowModel,
				FieldGridColumnModel columnModel) {
			super(grid, baseRowModel);
			this.sandbox = sandbox;
			this.columnModel = columnModel;
		}

		public void setIconProvider(OutlineNodeIconProvider iconProvider) {
			this.iconProvider = iconProvider;
			// Both the renderer and the editor panels get the provider, so displayed and edited
			// nodes use the same icons.
			outlineNodeRenderer.getNodePanel().setIconProvider(iconProvider);
			nodeEditor.getNodePanel().setIconProvider(iconProvider);
		}

		@Override
		public OutlineNodeIconProvider getIconProvider() {
			return iconProvider;
		}

		@Override
		public boolean isOutlineColumn(int column) {
			return columnModel.getField(column) == field;
		}

		public void setField(Field field) {
			this.field = field;
		}

		@Override
		public boolean isCollapsible(Object o) {
			return false;
		}
	}

	/**
	 * Both iterators start at rootProvider's root, so a root provider must be set before rows are
	 * searched or built.
	 */
	static class MyRowDataModel extends FilteredRowDataModel {
		public Sandbox sandbox;
		public GridOutlineModel outlineModel;
		public RootProvider rootProvider;

		public MyRowDataModel(Sandbox sandbox, GridOutlineModel outlineModel) {
			super();
			this.sandbox = sandbox;
			this.outlineModel = outlineModel;
		}

		public void setRootProvider(RootProvider rootProvider) {
			this.rootProvider = rootProvider;
		}

		public void setOutlineModel(GridOutlineModel outlineModel) {
			this.outlineModel = outlineModel;
		}

		@Override
		public ExtIterator createSearchIterator() {
			return new SubTreeExtIterator(rootProvider.getRootCategory());
		}

		@Override
		public ExtIterator createRowIterator() {
			// Rows pass through the outliner together with the inherited compound criteria, while
			// searching walks the whole subtree directly.
			return new OutlinerIterator(outlineModel.getOutliner(),
					new SubTreeExtIterator(rootProvider.getRootCategory()),
					super.compoundCriteria, true);
		}

	}

	static class MyDataModel extends FieldDataProviderDataModel {
		public MyDataModel(Sandbox sandbox, GridRowDataModel rowModel,
				FieldGridColumnModel columnModel, GridSortModel sortModel) {
			super(sandbox, rowModel, columnModel, sortModel);
		}

		@Override
		public int getNumRows() {
			// One row fewer than the base model, never negative: 5 gives 4, and 0 gives 0.
			return Math.max(super.getNumRows() - 1, 0);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	}

	public static class MySortModel extends SingleFieldGridSortModel {
		public RootProvider rootProvider;

		public MySortModel(Sandbox sandbox) {
			super(sandbox);
		}

		public void setRootProvider(RootProvider rootProvider) {
			this.rootProvider = rootProvider;
		}

		@Override
		public void clearSort() {
			// Without a sort field, nothing is sorted or posted. Otherwise the root's children are
			// reordered by the comparator and one event is posted; the first matching class check
			// picks its type, and any other root posts -1.
			if (getSortField() != null) {
				HierarchicalCategory root = rootProvider.getRootCategory();
				root.sortChildren(getComparator());
				// Broadcast changes to other categories affected
				int changeType = -1;
				if (root instanceof ReOrganization) {
					changeType = 7;
				} else if (root instanceof Organization) {
					changeType = 3;
				} else if (root instanceof JobClassification) {
					changeType = 11;
				} else if (root instanceof Skill) {
					changeType = 15;
				}
				Util.getSandbox().getEventBus().post(this, changeType);
			}
		}
	}

	public FieldListProvider[] providers;
	public long listId;

	public HierarchicalCategoryTreeGrid(Sandbox sandbox,
			FieldListProvider provider, DefaultFieldGridColumnModel cm,
			long id) {
		super(sandbox, cm);
		// providers always has exactly one element, and every provider-id lookup below uses
		// providers[0].
		providers = new FieldListProvider[1];
		providers[0] = provider;
		listId = id;
		initializeGrid();
		// setIconProvider casts the outline model to MyOutlineModel, so it runs only once the grid
		// has been initialized.
		setIconProvider(new MyIconProvider());
		addSelectionListener(this);
	}

	public PreferenceItem preferenceItem;

	@Override
	public PreferenceItem getPreferenceItem() {
		return preferenceItem;
	}

	public void setPreferenceItem(PreferenceItem item) {
		this.preferenceItem = item;
		// A DefaultGridRowModel drops its cached rows, so they are recomputed with the new item in
		// place.
		GridRowModel rowModel = getRowModel();
		if (rowModel instanceof DefaultGridRowModel) {
			((DefaultGridRowModel) rowModel).invalidateCache();
		}
	}

	@Override
	public void resetModels() {
		// The row model is built on the old outline model because the new outline model needs the
		// row model; setOutlineModel then points the row model at the new one.
		filteredRowModel = new MyRowDataModel(getSandbox(), super.outlineModel);
		super.outlineModel = new MyOutlineModel(getSandbox(), this,
				filteredRowModel, columnModel);
		((MyRowDataModel) filteredRowModel)
				.setOutlineModel(super.outlineModel);
		sortModel = new MySortModel(super.sandbox3);
		dataModel = new MyDataModel(super.sandbox3, filteredRowModel,
				columnModel, sortModel);
		// a grid that is its own root provider walks its tree from the first refresh on
		if (this instanceof RootProvider)
			setRootProvider((RootProvider) this);
	}

	/**
	 * Casts both models, so it works only after resetModels has installed MyRowDataModel and
	 * MySortModel.
	 */
	public void setRootProvider(RootProvider rootProvider) {
		((MyRowDataModel) filteredRowModel).setRootProvider(rootProvider);
		((MySortModel) sortModel).setRootProvider(rootProvider);
	}

	@Override
	public FieldListProvider[] getFieldProviders() {
		return providers;
	}

	public void setField(Field field) {
		((MyOutlineModel) super.outlineModel).setField(field);
	}

	public void setIconProvider(OutlineNodeIconProvider iconProvider) {
		((MyOutlineModel) super.outlineModel).setIconProvider(iconProvider);
	}

	/**
	 * @see com.selsaza.psnext.spreadsheet.GridSelectionListener#onSelectionChanged(com.selsaza.psnext.spreadsheet.GridSelectionEvent)
	 **/
	@Override
	public void onSelectionChanged(GridSelectionEvent event) {
		// Example: selecting a plain Organization posts 4, while a category matching none of the
		// four classes still becomes the current object and posts -1.
		if (event.type == 1) {
			FieldDataProvider data = dataModel.getProviderAt(event.row,
					event.column, false);
			if (data instanceof BasicHierarchicalCategory) {
				BasicHierarchicalCategory cat = (BasicHierarchicalCategory) data;
				int changeType = -1;
				if (cat instanceof ReOrganization) {
					changeType = 8;
				} else if (cat instanceof Organization) {
					changeType = 4;
				} else if (cat instanceof JobClassification) {
					changeType = 12;
				} else if (cat instanceof Skill) {
					changeType = 16;
				}
				// Makes the selected category the current one of its provider id before the event
				// is posted, so listeners can read it.
				Util.getSandbox().setCurrentObject(cat.getFieldDataProviderId(), cat);
				Util.getSandbox().getEventBus().post(this, changeType);
			}
		} else if (event.type == 4) {
			int changeType = -1;
			// Provider ids 7, 8 and 9 map to 210, 212 and 213; any other id posts -1.
			switch (providers[0].getFieldDataProviderId()) {
			case 7:
				changeType = 210;
				break;
			case 8:
				changeType = 212;
				break;
			case 9:
				changeType = 213;
				break;
			default:
				break;
			}
			// getRows fills the given HashSet, so duplicate rows collapse into one and row order
			// is not kept.
			Collection rows = getRows(new HashSet(), false);
			// The rows are saved both in the instance state, when present, and in the global view
			// collections under listId.
			InstanceState is = sandbox3.getInstanceState();
			if (is != null) {
				is.setCollection(providers[0].getFieldDataProviderId(), rows);
			}
			sandbox3.getGlobal().putViewCollection(listId,
					providers[0].getFieldDataProviderId(), rows);
			Util.getSandbox().getEventBus().post(this, changeType);
		}
	}

	@Override
	public boolean addFieldDataToTransfer(GridTransferData transferData) {
		//
		// Setup the selected object transfer
		//
		boolean hasData = false;
		ArrayList selectedObjects = null;
		ExtIterator iter = dataModel.getRowIterator(
				getSelectedRows(true), true);
		iter.reset();

		while (iter.hasNext()) {
			FieldDataProvider currentObject = (FieldDataProvider) iter.next();

			if (currentObject instanceof HierarchicalCategory) {
				// The list is created only for the first category found, so when none is selected
				// it stays null and no flavor is added.
				if (selectedObjects == null) {
					selectedObjects = new ArrayList();
				}
				selectedObjects.add(currentObject);
			}
		}

		if (selectedObjects != null) {
			try {
				transferData
						.addItem(
								FDPArrayListDataFlavor
										.forFieldType(providers[0]
												.getFieldDataProviderId()),
								selectedObjects);
				// hasData is set only once addItem returns; an exception from the flavor lookup or
				// from addItem is swallowed and leaves it false.
				hasData = true;
			} catch (Exception e) {
				// Ignore
			}
		}

		// The inherited transfer runs first and always, even when categories were already added.
		return super.addFieldDataToTransfer(transferData) || hasData;
	}

	@Override
	public void setColumnModel(GridColumnModel columnModel) {
		// The outline model's column reference is then kept in step, so isOutlineColumn looks at
		// the new columns; a column model that is not a FieldGridColumnModel makes the cast throw.
		super.setColumnModel(columnModel);
		((MyOutlineModel) super.outlineModel).columnModel = (FieldGridColumnModel) columnModel;
	}

}
