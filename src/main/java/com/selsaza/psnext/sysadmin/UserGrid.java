package com.selsaza.psnext.sysadmin;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.Locker;
import com.selsaza.psnext.framework.OrganizedPOGridDataModel;
import com.selsaza.psnext.framework.OrganizedPODefinitionView;
import com.selsaza.psnext.framework.OrganizedPOGrid;
import com.selsaza.psnext.framework.OrganizedPOViewPreferenceItem;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellHeaderRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridPopupMenu;
import com.selsaza.psnext.spreadsheet.RotatedHeaderGrid;
import com.selsaza.psnext.util.ActivePreferenceManager;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.YesNoAllCancelChooser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * UserGrid is the spreadsheet component for the Users page.  This grid extends
 * OrganizedPOGrid and adds specializations for the user list display.
 */
public class UserGrid extends OrganizedPOGrid 
{
    /*
     * Renderer for headers
     */
	private GridCellHeaderRenderer headerRenderer3;

	// Renderer for the rotated headers
	private RotatedHeaderGrid.RotatedGridCellHeaderRenderer rotatedHeaderRenderer;
	public InstanceState.PreferenceManager preferenceManager;

    /**
     * Creates an instance of UserGrid.
     */
    public UserGrid(OrganizedPODefinitionView defView, UserGridDataModel dataModel) 
    {
        super(defView, dataModel);
        this.setGridName("gridUser");

		// Renderer to show headers
        headerRenderer3 = new GridCellHeaderRenderer(BorderLayout.SOUTH);
        
        // The field is always null at this point in the constructor, so initRenderers() always
        // runs here.
        if (rotatedHeaderRenderer == null)
        {
			initRenderers ();
        }
    }

    /**
     * Creates the popup menu for a cell in the Spreadsheet.
     */
    @Override
    public GridPopupMenu createPopupMenu(Grid grid, GridDataModel dataModel, int row, int column)
    {
        return new UserGridPopupMenu((FieldGrid)grid, (FieldGridDataModel) dataModel, row, column, getPreferenceManager(), false);
    }

	@Override
	public InstanceState.PreferenceManager getPreferenceManager()
	{
		// Created lazily and cached. While no definition view is available it stays null, so
		// callers must handle null.
		if (preferenceManager == null)
		{
			OrganizedPODefinitionView defView = getDefinitionView();
			if (defView != null)
				preferenceManager = defView.getMgr().getInstanceState().getPreferenceManager(25, 512L);
		}
		return preferenceManager;
	}
	
	@Override
	public OrganizedPOViewPreferenceItem getPreferenceItem()
	{
		ActivePreferenceManager prefMgr = (ActivePreferenceManager)getPreferenceManager();
		return (OrganizedPOViewPreferenceItem)((prefMgr != null) ? prefMgr.getCurrentItem() : null);
	}

	/**
	 * Rebuilt on every column refresh so the header font follows the current preference item.
	 */
	private void initRenderers ()
	{
		ImageIcon sortUpIcon = ImageUtil.loadIcon("sortup19x12.gif");
		Font font = null;
		if (getPreferenceItem() != null)
		{
			font = getPreferenceItem().getFont();
		}
		rotatedHeaderRenderer = new RotatedHeaderGrid.RotatedGridCellHeaderRenderer(this,
                -1, sortUpIcon, font);
		rotatedHeaderRenderer.clearIcon();
		// Must run before the height is read, so the rotated height accounts for the header text
		// of the rights fields.
		addRightsIcons (sortUpIcon);
		
		int rotatedHeight = rotatedHeaderRenderer.getRotatedHeight();
		// Row -1 is the header row; it is made tall enough to fit the rotated text.
		getRowModel().setRowHeight(-1, rotatedHeight);
	}

	/*
	 * Rebuild the columns in the grid
	 * Incorporate any recent changes to preferences
	 */
	@Override
	public void refreshColumns()
	{
		initRenderers();
		
		super.refreshColumns();
	}

    /*
     * Sets the given icon on the rotated header of each rights field
     */
    private void addRightsIcons (Icon sortIcon)
    {
		// Assumes a current preference item exists; if there is none this call throws.
		FieldGridColumnModel columnModel = (FieldGridColumnModel)getPreferenceItem().getColumnModel();
		int nrOfColumns = columnModel.getFieldCount();
		for (int idx = 0;idx < nrOfColumns;idx++)
		{
			Field field = columnModel.getField (idx);

			if (field instanceof User.UserRightsField)
			{
				rotatedHeaderRenderer.setHeaderText (field.getName(), sortIcon);
			}
		}
    }

    /**
     * @see com.selsaza.psnext.spreadsheet.Grid#getHeaderRenderer(int, java.lang.Object)
     */
    @Override
    public GridCellRenderer getHeaderRenderer(int col, Object item)
    {
        FieldGridColumnModel model = (FieldGridColumnModel)getColumnModel();
		Field field = model.getField(col);
		// The empty icon is the default and is overwritten below when the column is sorted, so
		// headers keep a constant width.
		ImageIcon emptyIcon = ImageUtil.loadIcon("sortempty19x14.gif");
		headerRenderer3.setHeaderIcon(emptyIcon);
		ImageIcon sortIcon;

        if (field != null)
        {
			// -1 means descending, 1 ascending and 0 unsorted. Rights fields use the smaller
			// 12-pixel-high icons to suit the rotated header.
			switch (getPreferenceItem().getSortSpecifier().getSortDirection(field, true))
			{
				case -1:
					sortIcon = ImageUtil.loadIcon("sortdown19x14.png");

					if (field instanceof User.UserRightsField)
					{
						sortIcon = ImageUtil.loadIcon("sortdown19x12.png");
						rotatedHeaderRenderer.setHeaderIcon (sortIcon);
						return rotatedHeaderRenderer;
					}
					else
						headerRenderer3.setHeaderIcon(sortIcon);
					break;
				case 1:
					sortIcon = ImageUtil.loadIcon("sortup19x14.png");

					if (field instanceof User.UserRightsField)
					{
						sortIcon = ImageUtil.loadIcon("sortup19x12.png");
						rotatedHeaderRenderer.setHeaderIcon (sortIcon);
						return rotatedHeaderRenderer;
					}
					else
						headerRenderer3.setHeaderIcon(sortIcon);
					break;
				case 0:
				default:
					if (field instanceof User.UserRightsField)
					{
						rotatedHeaderRenderer.setHeaderIcon (null);
						return rotatedHeaderRenderer;
					}
					else
						headerRenderer3.setHeaderIcon(null);
					break;
			}
		}
		// Also returned when the field is null, in which case the header keeps the empty icon.
		return headerRenderer3;
    }
	
	/**
	 * Deletes the selected users, as the other organized grids do: each one is confirmed (or all
	 * at once), then a user that can be locked is marked for the purge (CanPurgeUser), saved and
	 * removed from the user list. The grid is refreshed (message 21) afterwards.
	 */
	@Override
	public void deleteSelection() {
		boolean isDeleted = false;
		boolean answeredToAll = false;
		ExtIterator users = ((OrganizedPOGridDataModel) getDataModel()).getSelectedItems(getSelectedRows(true), false);
		users.reset();
		while (users.hasNext()) {
			Object item = users.current();
			if (item instanceof User) {
				User user = (User) item;
				boolean delete = true;
				// The answer codes are 0 yes, 1 yes to all, 2 no, 3 cancel.
				if (!answeredToAll) {
					int answer = YesNoAllCancelChooser.showYesNoCancel(this,
							new BundleString(UserGridDataModel.bundle, "You_are_about_to_delete_user"),
							new Object[]{user.getUserName()},
							new BundleString(UserGridDataModel.bundle, "Delete_User"),
							"dlgAboutToDeleteUser");
					if (answer == 3) {
						break;
					}
					delete = answer != 2;
					answeredToAll = answer == 1;
				}
				if (delete && Locker.Helper.tryLock(user)) {
					try {
						// a saved user is kept for the purge (System tab, Purge: its Users list)
						if (user.getDBstate() != 2) {
							user.getPerson().setEnabled(true);
							user.setDBstate(3);
							if (!UserProcessor.saveUserInteractive(user, false)) {
								user.getPerson().setEnabled(false);
								users.next();
								continue;
							}
						}
						((OrganizedPOGridDataModel) getDataModel()).getAllPOs().remove(user);
						user.removeMe(getSandbox());
						isDeleted = true;
					} catch (Throwable t) {
						ErrorProcessing.handle(t);
					}
				}
			}
			users.next();
		}
		if (isDeleted) {
			getSandbox().getMessenger().sendMessage(this.getDataModel(), 21);
		}
	}

	/** Refreshes the user rows (message 21) once a cut has taken users out. */
	@Override
	public void afterCut() {
		getSandbox().getMessenger().sendMessage(this.getDataModel(), 21);
	}

	/** Refreshes the user rows (message 21) once a paste has put users in. */
	@Override
	public void afterPaste() {
		getSandbox().getMessenger().sendMessage(this.getDataModel(), 21);
	}

	/**
	 * Header renderer showing its value in a label.
	 *
	 */
	public class GridCellHeaderPanelRenderer extends JPanel
		implements GridCellRenderer
	{
		private JLabel label;

		/**
		 * Prepares the cell renderer.
		 *
		 * @param info defines rendering information for the cell.
		 * @param value the value to render.
         *
		 */
		 @Override
		 public Component prepareRenderer(GridCellRendererInfo info,
								Object value)
		{
			this.setForeground(info.getForeground());
			this.setBackground(info.getBackground());
			this.setFont(info.getFont());

			setLabelText(value);
			return this;
		}
		
		/**
		 * Sets the textual value for the label of this cell.
         *
		 * @param value the value to set.
		 */
		public void setLabelText(Object value)
		{
			// A null value is shown as blank text.
			if (value != null)
				label.setText(value.toString());
			else
				label.setText("");
		}
	}
}
