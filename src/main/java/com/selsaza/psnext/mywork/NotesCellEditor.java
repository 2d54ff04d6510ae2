package com.selsaza.psnext.mywork;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.ForumThread;
import com.selsaza.psnext.collaboration.ForumThreadProvider;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.reports.ReportGrid;
import com.selsaza.psnext.spreadsheet.GridButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.util.Verify;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JPanel;

/**
 * This class is called when the user tries to edit the notes cell in my work
 * grid.  A dialog will be invoked where the user can read and change the current
 * forum thread attached to the task.
 */
public class NotesCellEditor extends GridButtonEditor {
    /**
     * Source of the grid, data provider and sandbox used when the button is pressed.
     */
    private FieldCellEditorContainer container;

    public NotesCellEditor(FieldCellEditorContainer container) {
        super(new NotesCellRenderer.NotesButton());
        this.container = container;

        addActionListener2(new NotesAction());
    }


    /**
     * {@inheritDoc}
     * @see com.selsaza.psnext.spreadsheet.GridButtonEditor#prepareEditor(
     * com.selsaza.psnext.spreadsheet.GridCellEditorInfo,
     * java.lang.Object)
     */
	@Override
    public Component prepareEditor(GridCellEditorInfo info, Object value) {
    	JPanel panel = new JPanel();
    	GridCellComponent.applyStyle(info, panel);
        ((NotesCellRenderer.NotesButton)getButton()).setNotesState(value);
        getButton().setBackground(panel.getBackground());
    	return getButton();
    }

    /* (non-Javadoc)
     * @see com.selsaza.psnext.spreadsheet.GridButtonEditor#canEditCell(GridCellEditorInfo, int, int)
     */
	@Override
    public boolean canEditCell(GridCellEditorInfo info, int row, int column) {
        return true;
    }

    /* (non-Javadoc)
     * @see com.selsaza.psnext.spreadsheet.GridButtonEditor#isButtonVisible(boolean)
     */
	@Override
    public boolean isButtonVisible(boolean isEditing) {
		return true;
	}

	public static FieldCellEditorContainer getContainer(NotesCellEditor editor) {
	    return editor.container;
    }

	class NotesAction implements ActionListener
	{
		public NotesAction() {
		}

		/** {@inheritDoc} */
		@Override
        public void actionPerformed(ActionEvent e)
		{
			// Dialog modes used here: 1 read only, 2 project edit, 4 task-level edit; any
			// read-only case ends as mode 1.
			int mode = 2;
			boolean isReadOnly = false;

			FieldDataProvider provider = getContainer(NotesCellEditor.this).getDataProvider();
			ForumThread thread = null;
			if (provider instanceof ForumThreadProvider)
			{
				// retrieve an already associated thread without creating one
				thread = ((ForumThreadProvider)provider).getThread(getContainer(NotesCellEditor.this).getSandbox(), false);
			}
			if (getContainer(NotesCellEditor.this).getGrid() instanceof ReportGrid)
			{
				// notes inside a report grid can be viewed but not edited
				mode = 1;
				isReadOnly = true;
			}
			else if (provider instanceof MyTaskTreeNode ||
				provider instanceof TimesheetTreeNode ||
				provider instanceof TimesheetAssignment)
			{
				if (provider instanceof MyTaskTreeNode)
				{
					if (((MyTaskTreeNode) provider).isReadOnly())
					{
						isReadOnly = true;
					}
				}
				if (provider instanceof TimesheetTreeNode)
				{
					if (((TimesheetTreeNode) provider).isSubmitted())
					{
						isReadOnly = true;
					}
				}
			}
			else
			{
				// Thread already exists for the provider
				ForumThread provThread = thread;

				// Create one if none exists yet
				if (provThread == null &&
					provider instanceof ForumThreadProvider)
				{
					provThread = ((ForumThreadProvider)provider).getThread(getContainer(NotesCellEditor.this).getSandbox(), true);
				}

				if (provThread != null)
				{
					Project project = null;
					// At most one project is expected per ID; only the first is used and a second
					// one is reported.
					Collection projects = getContainer(NotesCellEditor.this).getSandbox().getProjectRegistry().findById(provThread.getParentId());
					if (projects != null)
					{
						for (Iterator it = projects.iterator(); it.hasNext(); )
						{
							project = (Project) it.next();
							Verify.check(!it.hasNext(), "More than one project with the same ID"); //$NON-NLS-1$
							break;
						}
					}

					// Found the corresponding project in memory
					if (project != null)
					{
						mode = 1;
						isReadOnly = true;

						// Without permission 1 on the project, editing is allowed only through
						// permission 1 on the discussed task.
						if (!project.hasPermission(1))
						{
							if (provThread.getTaskId() != -1) // is task discussion, not project discussion
							{
								Task task = project.findTaskById(provThread.getTaskId());
								if (task == null)
								{
									Verify.check(false, "Couldn't find the corresponding task in memory"); //$NON-NLS-1$
								}
								else
								{
									// Permission of the task discussion is actually based
									// on the permissions of the associated task
									if (task.hasPermission(1))
									{
										mode = 4;
										isReadOnly = false;
									}
								}
							}
						}
						else
						{
							// Has edit permissions on the project
							mode = 2;
							isReadOnly = false;
						}
					}
					else
					{
						// No project found in memory for the thread
						Verify.check(false, "Couldn't find the corresponding project in memory"); //$NON-NLS-1$
						// Without a project, the dialog is not shown and the editor only signals
						// editing started.
						fireEditingStarted();
						return;
					}
				}
				else {
					// be sure to be read only when there is no thread
					isReadOnly = true;
				}
			}
			if (isReadOnly) {
				mode = 1;
			}

			// No thread since provider is read-only and no existing thread
			if (isReadOnly && thread == null)
			{
				fireEditingStarted();
				return;
			}



			// Show dialog
			NotesDialog dialog = new NotesDialog(getContainer(NotesCellEditor.this).getSandbox(), getContainer(NotesCellEditor.this).getDataProvider(), isReadOnly, mode);
			dialog.setModal(true);
			dialog.setSize(480, 600);
			dialog.showCentered(Client.getMainFrame().getBounds());

			// The dialog is modal, so the cell edit ends only after it closes.
			fireEditingCancelled();
			fireEditingStarted();
		}
	}
}
