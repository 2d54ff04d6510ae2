package com.selsaza.psnext.mywork;

import com.selsaza.psnext.framework.BasicTask;
import com.selsaza.psnext.spreadsheet.AbstractGridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class paints and edits the content of the task name column in the grid.
 *
 */
public class MyTaskTreeRenderer extends AbstractGridCellEditor implements GridCellRenderer
{
    /**
	 * Panels to contain the cell contents
	 */
	private JPanel panel = new JPanel();

	/**
	 * Controls for laying out the contents of the cell
	 */
	public ExtGridBagLayout layout = new ExtGridBagLayout();
    /**
     * One label and panel are reused for every cell, so every field set on one row must be set
     * again on the next.
     */
    public JLabel label = new JLabel();

	/**
	 * Tree containing the rowsets
	 */
	public MyTaskTree tree;

    /**
     * Constructor
     */
    public MyTaskTreeRenderer(MyTaskTree taskTree)
    {
		// allocate the panel
        panel = new JPanel();

		// link to the grid
		tree = taskTree;

		// configure ui
		try
		{
			// A layout failure is reported but not rethrown, so the renderer is still built, with
			// an empty panel.
			initLayout();
		}//end try
		catch(Exception e)
		{
			ErrorProcessing.reportWithContext(e, "Initialization of MyTaskTreeRenderer failed");
		}//end catch
    }//end constructor


	/**
	 * Edits are never written back; the editor only takes focus and key events.
	 */
	@Override
	public void setValue3(Object value)
	{
		// we don't care about editing values
	}//end method setValue3


	/**
	 * The object is only used for rendering
	 */
	@Override
	public Object getValue3()
	{
		return "";
	}//end method getValue3


	/**
	 * Accept all events
	 */
	@Override
	public boolean shouldStartEdit(EventObject eventObject)
	{
		return true;
	}//end method shouldStartEdit


	/**
	 * We use this layer to check for double-clicks on the tree toggle handles
	 * if you click on the handle just once - without editing - pass the keystroke
	 * on to be simulated as now
	 */
	@Override
	public boolean canEditCell(GridCellEditorInfo info, int row, int column)
	{
		// double-click - we edit
		if (info.getEvent() instanceof MouseEvent)
		{
			// Editing starts only on a double click, so a single click on the toggle handle does
			// not open the editor.
			return (((MouseEvent)info.getEvent()).getClickCount() >= 2);
		}
		// keyboard - expand / collapse depending on key
		else if (info.getEvent() instanceof KeyEvent)
		{
			// Only typed characters start an edit; key pressed and released events do not.
			return (((KeyEvent)info.getEvent()).getID() == KeyEvent.KEY_TYPED);
		}//end if

		// this case might not occur - allowed for safety
		return true;
	}//end method canEditCell


    /**
	 * Set focus to the editor so keyboard events will not be lost.
	 */
	@Override
	public void focusEditor(EventObject eventObject, Component editor, GridCellEditorInfo editorinfo)
	{
		// attempt to focus to the panel first - so the editor is next
		if(eventObject instanceof KeyEvent)
		{
			// only when keyboard used
			panel.requestFocus();
		}//end if
		// Focus passes from the panel to the editor next.
		panel.setNextFocusableComponent(editor);
	}//end method focusEditor


    /**
     * Setup the contents of the panel and return
     */
	@Override
	public Component prepareEditor(GridCellEditorInfo info, Object value)
    {
		// retrieve display value
		MyTaskTreeNode node = tree.getNodeAt(info.getRow());
		// The label is left as it was when no node exists at the row.
		if (node != null)
		{
            label.setText(node.getDisplayLabel());
		}//end if

		// return component
		return panel;
	}//end method prepareEditor


    @Override
    public Component prepareRenderer(GridCellRendererInfo info, Object entry)
    {
        // Retrieve the node.
        MyTaskTreeNode node = tree.getNodeAt(info.getRow());

		// If there is a node...
        if (node != null)
        {
            // Get the node label.
            label.setFont(info.getFont());
            // The label is set every time because the shared label still holds the previous row's
            // text.
            label.setText(node.getDisplayLabel());

            // Set the node color.
            if ((node.projectNode) || (node.isAssignmentsNode) ||
                (node.isManagedTasksNode))
            {
                // Group and project rows use white text; all others are reset to black, since the
                // label is shared.
                label.setForeground(Color.white);
            }//end if
            else
            {
                label.setForeground(Color.black);
            }//end else

            // If its a Task, quite possibly its a display title.
            if (node.isTaskTitle)
            {
                // Title rows use the task's own name instead of the display label.
                BasicTask task = (BasicTask)node.task;
                String name = task.name;
                label.setText(name);
            }//end if
            
            // inheriting rows show the resource name
            if (node.isInheritingRow)
            {
                // The label changes only for a non-empty name; otherwise the display label set
                // above stays.
                String resourceName = node.assignment.getPersonName().getDisplayName();
                if (resourceName != null && resourceName.length() > 0)
                	label.setText(resourceName);            	
            }//end if

        }//end if
        else
        {
            // No node at this row: clear what the shared label kept from the previous row.
            label.setFont(info.getFont());
            label.setText("");
            label.setForeground(Color.black);
        }//end else

        return panel;
    }//end method prepareRenderer


    /**
	 * Initializes the layout for this panel. Called only from the constructor
     */
	private void initLayout() throws Exception
	{
		// set training name properties
        panel.setLayout(layout);

        // set background color & opaque
        label.setBackground(null);
        // A null background makes the label and panel take their parent's background.
        panel.setBackground(null);

        // configure grid bag layout
        panel.add(label,
            new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(0, 4, 0, 0), 0, 0));
	}//end method initLayout


}//end class MyTaskTreeRenderer
