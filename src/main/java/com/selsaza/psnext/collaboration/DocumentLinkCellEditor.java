package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.framework.layout.LayoutActionItem;
import com.selsaza.psnext.spreadsheet.GridButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * This is used to provide a button control in grids for displaying the document
 * linked to an enterprise field
 */

public class DocumentLinkCellEditor extends GridButtonEditor
{

	private FieldCellEditorContainer cellEditorContainer;
	
	public boolean enabled = false;

    public DocumentLinkCellEditor(FieldCellEditorContainer cellEditorContainer)
    {
        // The editor reuses the renderer's button class, so the edited cell shows the same icon
        // and bevel as the rendered one.
        super(new DocumentLinkCellRenderer.DocumentLinkButton(cellEditorContainer));
		this.cellEditorContainer = cellEditorContainer;
		addActionListener2(new DocumentLinkAction());
    }

	@Override
	public boolean isEditStart(GridCellEditorInfo info, int row, int column, Rectangle cellBounds)
	{
		// The button cell can be edited in every row and column, so one click always reaches the
		// action listener.
		return true;
	}

    @Override
    public Component prepareEditor(GridCellEditorInfo info, Object value)
    {
		// A throwaway panel receives the grid's cell style, and only its background is copied onto
		// the button, so the button matches the cell colour.
		JPanel dummy = new JPanel();
		com.selsaza.psnext.spreadsheet.GridCellComponent.applyStyle(info, dummy);
		getButton().setBackground(dummy.getBackground());
        return getButton();
    }

	public static FieldCellEditorContainer getCellEditorContainer(DocumentLinkCellEditor cellEditor)
	{
		return cellEditor.cellEditorContainer;
	}

	class DocumentLinkAction implements ActionListener
	{
		public DocumentLinkAction()
		{
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Only a ForumFile data provider triggers anything. Any other provider, including
			// null, makes the click do nothing.
			FieldDataProvider data =
				DocumentLinkCellEditor.getCellEditorContainer(DocumentLinkCellEditor.this).getDataProvider();
			if (data instanceof ForumFile) {
				ForumFile forumFile = (ForumFile)data;
				// open/update document library view based on the forum file
				// of interest

				// first get the MY DOCUMENTS view from the mainpage
				Component docComponent = Client.getMainPageComponent(131072L);
				// If the documents view is not on the main page, it is built from the user's role
				// layout item with the same id. It stays null when there is no role or no item.
				if (docComponent == null) {
					// get it from the user role object
					UserRoleObject uro = Client.getCurrentUser().getUserRole();
					if (uro != null) {
						LayoutActionItem lai = uro.findLayoutAction(131072L);
						if (lai != null) {
							docComponent = LayoutActionItem.Helper.getComponent(lai);
						}
					}
				} else {
					// The main-page component is brought to the front as its managed view, so the
					// instanceof check below can succeed.
					docComponent = Util.getApplication().getInstanceManager().setSelectedComponent(docComponent);
				}

				// look up the file and show it in the documents view
				if ((docComponent != null) && (docComponent instanceof DocumentsComponent)) {
					DocumentsComponent documentsComponent = (DocumentsComponent)docComponent;
					CollaborationDataCache cdc = com.selsaza.psnext.collaboration.DocumentsComponent.getDataCache();
					ForumFileSearchResult result = cdc.getSearchHandler().findFileSearchResult(forumFile.getFileId());
					if (result != null) {
						cdc.getSearchHandler().activateFile(result);
					}
				}

				// fire an editing cancelled event so that the cell editor goes away
				// from this button click
				fireEditingCancelled();

				// now start editing again to pop open the editor
				fireEditingStarted();
					
			}

		}
	}

}
