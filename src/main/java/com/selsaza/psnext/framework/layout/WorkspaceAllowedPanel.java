package com.selsaza.psnext.framework.layout;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.setup.WorkspaceSetup;

import java.awt.GridLayout;

import javax.swing.JPanel;

/**
 * The "Permitted" page of a workspace definition: which types (mode 1), work flow items (mode 2)
 * and field sets (mode 3) the workspace allows, each in a WorkspaceAllowedSubPanel. A sub-panel
 * with nothing to offer for the workspace hides itself.
 */
public class WorkspaceAllowedPanel extends JPanel {
	public WorkspaceAllowedSubPanel typesPanel;
	public WorkspaceAllowedSubPanel workFlowPanel;
	public WorkspaceAllowedSubPanel fieldSetsPanel;
	/** The sandbox the lists are loaded from. */
	public final Model model = new Model();

	private WorkspaceAllowedSubPanel[] panels;
	private Workspace workspace;

	/** Holds the sandbox the allowed items are taken from. */
	public class Model {
		private Sandbox context;

		public Sandbox getContext() {
			return context;
		}

		public void setContext(Sandbox context) {
			this.context = context;
			for (int i = 0; i < panels.length; i++)
				panels[i].sandbox = context;
		}
	}

	public WorkspaceAllowedPanel(Sandbox sandbox, WorkspaceSetup setup, Workspace workspace) {
		super(new GridLayout(0, 1));
		this.workspace = workspace;
		typesPanel = new WorkspaceAllowedSubPanel(sandbox, 1, WorkspaceBasicsPanel.resourceBundle, "Types", setup, workspace);
		workFlowPanel = new WorkspaceAllowedSubPanel(sandbox, 2, WorkspaceBasicsPanel.resourceBundle, "WorkFlows", setup, workspace);
		fieldSetsPanel = new WorkspaceAllowedSubPanel(sandbox, 3, WorkspaceBasicsPanel.resourceBundle, "FieldSets", setup, workspace);
		panels = new WorkspaceAllowedSubPanel[] { typesPanel, workFlowPanel, fieldSetsPanel };
		for (int i = 0; i < panels.length; i++)
			add(panels[i]);
		model.context = sandbox;
	}

	/** Shows what the workspace allows. */
	public void loadWorkspace(Workspace ws) {
		workspace = ws;
		for (int i = 0; i < panels.length; i++)
			panels[i].setWorkspace(ws);
	}

	/** Rebuilds the lists from the model's sandbox (after its types, work flows or field sets changed). */
	public void reload() {
		for (int i = 0; i < panels.length; i++) {
			panels[i].workspace = workspace;
			panels[i].loadTree(panels[i].sandbox);
		}
	}

	/**
	 * Locks the lists while read-only: the definition panel passes its read-only flag here, as it
	 * passes it to WorkspaceBasicsPanel.setFieldsEnabled (true out of Edit Mode).
	 */
	public void setEditable(boolean readOnly) {
		for (int i = 0; i < panels.length; i++)
			panels[i].setLocked(readOnly);
	}
}
