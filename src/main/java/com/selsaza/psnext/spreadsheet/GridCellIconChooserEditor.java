/*
 * Edits a grid cell holding an icon: the cell shows the icon renderer, and its button opens an
 * icon chooser dialog. On acceptance the renderer is marked as edited and takes the chosen value.
 * The grid captured in prepareEditor then commits the edit; on cancel nothing changes.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.images.CustomOrBuiltinIcon;
import com.selsaza.psnext.util.IconChooserDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

/**
 * The grid cell editor for the icon chooser.
 *
 * - Its button opens the icon chooser dialog.
 * - The cell can be edited only if the grid data model allows it.
 *
 */
public class GridCellIconChooserEditor extends GridCellWithButtonEditor implements ActionListener
{
    /**
     * Only this constructor registers the button listener; callers passing their own renderer must
     * add it themselves for the button to open the dialog.
     */
    public GridCellIconChooserEditor()
    {
        this(new GridCellIconChooserRenderer());
        getButton().addActionListener(this);
    }

    public GridCellIconChooserEditor(GridCellIconChooserRenderer renderer)
    {
        super(renderer);
        this.renderer = renderer;
    }

    @Override
    public Component prepareEditor(GridCellEditorInfo info, Object cellValue)
    {
        grid = info.getGrid();
        return super.prepareEditor(info, cellValue);
    }

    /**
     * The value lives in the shared renderer, so the editor and the renderer show the same icon.
     */
    @Override
    public void setValue3(Object cellValue)
    {
        renderer.setValue3(cellValue);
    }

    @Override
    public Object getValue3()
    {
        return renderer.getValue3();
    }

    @Override
    public boolean canEditCell(GridCellEditorInfo info, int row, int column)
    {
        return info.isCellEditable();
    }

    @Override
    public void focusEditor(EventObject anEvent, Component editor, GridCellEditorInfo info)
    {
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        IconChooserDialog chooser = new IconChooserDialog();
        // The current icon is preselected only when it is a CustomOrBuiltinIcon.
        if (renderer.icon instanceof CustomOrBuiltinIcon)
        {
            chooser.setSelectedIcon((CustomOrBuiltinIcon)renderer.icon);
        }
        chooser.showRelativeTo(Client.getMainFrame());
        if (chooser.isAccepted())
        {
            // Marking the renderer first makes hasEdit true before the grid commits. If
            // prepareEditor never ran, grid is null and the value is set without a commit.
            renderer.startEditing();
            setValue3(chooser.getFieldData());
            if (grid != null)
            {
                grid.commitEdit();
            }
        }
    }

    private GridCellIconChooserRenderer renderer;
    public Grid grid;
}
