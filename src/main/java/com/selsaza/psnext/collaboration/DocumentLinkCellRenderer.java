/*
 * Shows a grid cell as a button that carries a file icon when the cell's data provider is a forum
 * file, styled to match the cell it sits in. prepareRenderer applies the cell style to one
 * reusable panel, then copies that panel's background onto the button and the renderer. The nested
 * button class is also what the link cell editor builds, so a cell looks the same whether it is
 * rendering or editing.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.spreadsheet.GridButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * This is used to provide a button control in grids for displaying the document
 * linked to an enterprise field
 */
public class DocumentLinkCellRenderer extends GridButtonRenderer
{

	public static final javax.swing.ImageIcon linkIcon = com.selsaza.psnext.images.ImageUtil.loadIcon("linkdocument.png");

	public FieldCellRendererContainer cellRendererContainer;
	
	public boolean enabled = false;

	public JPanel panel = new JPanel();

    public DocumentLinkCellRenderer(FieldCellRendererContainer cellRendererContainer)
    {
        super(new DocumentLinkButton(cellRendererContainer));
		this.cellRendererContainer = cellRendererContainer;
    }


	@Override
	public String getToolTipText(MouseEvent e)
	{
		return CollaborationUtilities.resourceBundle.getString("LinkFieldTooltip");
	}


    @Override
    public Component prepareRenderer(GridCellRendererInfo info, Object value)
    {
		com.selsaza.psnext.spreadsheet.GridCellComponent.applyStyle(info, panel);
		getButton().setBackground(panel.getBackground());
		this.setBackground(panel.getBackground());
        // Opacity follows the cell: for a transparent cell, both the button and the renderer are
        // non-opaque, so the grid's own background shows through.
        getButton().setOpaque(!info.isTransparent());
        setOpaque(!info.isTransparent());

		return this;
    }


	public static class DocumentLinkButton
		extends com.selsaza.psnext.util.ExtJButton
	{
		public DocumentLinkButton(FieldCellRendererContainer cellRendererContainer)
		{
			super();
			setContentAreaFilled(false);
			setIcon(null);
			setPressedIcon(null);
			// The icon and raised bevel border are set only for a ForumFile provider; any other
			// provider, including null, leaves a flat button with no icon.
			if (cellRendererContainer.getDataProvider() != null && cellRendererContainer.getDataProvider() instanceof ForumFile) {
				setIcon(ForumOutlineIconProvider.iconForFile((ForumFile)cellRendererContainer.getDataProvider()));
				setBorder(javax.swing.BorderFactory.createRaisedBevelBorder());	
			}
			
		}
	}
}
