/*
 * Draws the pin button in timesheet grid cells. One PinButton instance is reused for every row.
 * prepareRenderer copies the cell style onto it, and updatePinIcons picks pinned or unpinned icons
 * by whether the row's project id is in the shared timesheet options. The same ownership test
 * appears in updatePinIcons, in PinButton's constructor and in PinCellEditor, and rows that fail
 * it show no icon. PinButton also serves as the editor's button.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.BasicAssignment;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Grid renderer drawing the pin button; the icon is chosen again for each row it renders.
 */
public class PinCellRenderer extends GridButtonRenderer
{
    /**
     * Loaded once when the class initialises and shared by every renderer and button.
     */
    public static final ImageIcon unpinnedIcon = ImageUtil.loadIcon("unpinned.png");
    public static final ImageIcon unpinnedPressedIcon = ImageUtil.loadIcon("unpinneddown.png");
    public static final ImageIcon pinnedIcon = ImageUtil.loadIcon("pinned.png");
    public static final ImageIcon pinnedPressedIcon = ImageUtil.loadIcon("pinneddown.png");

    public boolean pinHovered = false;
    /**
     * Kept and reused across calls, unlike the editor, which builds a new panel each time.
     */
    public JPanel measurePanel = new JPanel();

    public FieldCellRendererContainer container;

    public PinCellRenderer(FieldCellRendererContainer container)
    {
        super(new PinButton(container));
        this.container = container;
    }

    @Override
    public Component prepareRenderer(GridCellRendererInfo info, Object value)
    {
        // The styled panel only serves to work out the cell background that the button then takes.
        GridCellComponent.applyStyle(info, measurePanel);
        getButton().setBackground(measurePanel.getBackground());
        // Transparent cells make both the button and the renderer non-opaque, so the grid's own
        // background shows through.
        getButton().setOpaque(!info.isTransparent());
        setOpaque(!info.isTransparent());
        updatePinIcons(getButton(), container);
        return this;
    }

    private static void updatePinIcons(AbstractButton button, FieldCellRendererContainer container)
    {
        // Any other data provider type, or a null assignment, clears both icons below.
        BasicAssignment assignment = null;
        if (container.getFieldDataProvider() instanceof TimesheetTreeNode)
            assignment = ((TimesheetTreeNode)container.getFieldDataProvider()).assignment;
        else if (container.getFieldDataProvider() instanceof TimesheetAssignment)
            assignment = ((TimesheetAssignment)container.getFieldDataProvider()).getAssignment2();
        if (assignment != null
                && assignment.getAssignmentUid() == Client.getCurrentUserId())
        {
            // Pinning is stored per project, so every row of the same project shows the same
            // state.
            boolean pinned = Util.getContext().getTimesheetOptions().containsId(
                    assignment.getProjectUid());
            button.setPressedIcon(pinned ? pinnedPressedIcon : unpinnedPressedIcon);
            button.setIcon(pinned ? pinnedIcon : unpinnedIcon);
        }
        else
        {
            button.setPressedIcon(null);
            button.setIcon(null);
        }
    }

    public static class PinButton extends ExtJButton
    {
        /**
         * prepareRenderer and PinCellEditor.prepareEditor replace this background with the cell
         * style's colour each time they run.
         */
        public Color pinBackground = new Color(195, 222, 255);

        public PinButton(FieldCellRendererContainer container)
        {
            // The look-and-feel content area is not painted, but because the button is opaque it
            // still fills its background.
            setContentAreaFilled(false);
            setOpaque(true);
            setIcon(null);
            setPressedIcon(null);

            BasicAssignment assignment = null;

            if (container.getFieldDataProvider() instanceof TimesheetTreeNode)
                assignment = ((TimesheetTreeNode)container
                        .getFieldDataProvider()).assignment;
            else if (container.getFieldDataProvider() instanceof TimesheetAssignment)
                assignment = ((TimesheetAssignment)container
                        .getFieldDataProvider()).getAssignment2();

            // Chooses the first icons with the same ownership and pinned tests as updatePinIcons,
            // using whatever data provider the container holds at construction.
            if (assignment != null
                    && assignment.getAssignmentUid() == Client.getCurrentUserId())
            {
                if (Util.getContext().getTimesheetOptions().containsId(
                        assignment.getProjectUid()))
                {
                    setPressedIcon(pinnedPressedIcon);
                    setIcon(pinnedIcon);
                }
                else
                {
                    setPressedIcon(unpinnedPressedIcon);
                    setIcon(unpinnedIcon);
                }
            }
            else
                setIcon(null);

            // The raised bevel border makes the button look like a button whatever style the cell
            // has.
            setBorder(BorderFactory.createRaisedBevelBorder());
            setBackground(pinBackground);
        }
    }
}
