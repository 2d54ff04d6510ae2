package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.EditableFieldModel;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.framework.Plugin;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.MessageListener;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * Scrollable host for a report's forms; rendering is deferred while the pane is hidden or its
 * iterator scope is outside the sandbox's active scope, and replayed through the dirty and
 * renderPending flags.
 */
public abstract class ReportFormsPane extends JScrollPane implements Plugin, MessageListener {
	/**
	 * Starts true so that the first time the pane becomes visible and active, the report is
	 * applied even if nothing changed in between.
	 */
	private boolean dirty = true;
	private boolean renderPending = false;
	public Sandbox sandbox;
	public FieldIteratorProvider fieldProvider;
	public MasterReport report;
	public MasterReport.ReportPanel panel;

	public ReportFormsPane(Sandbox sandbox, MasterReport report, long iteratorId) {
		this.sandbox = sandbox;
		this.fieldProvider = new FieldIteratorProvider(sandbox, iteratorId);
		this.panel = new MasterReport.ReportPanel(true);
		this.panel.component = this;
		setViewportView(panel);
		// Runs inside the constructor, so subclass overrides of isLoadOnInit and createProvider
		// execute before the subclass's own fields are initialised.
		if (isLoadOnInit()) {
			this.loadReport(report);
		}
		this.getVerticalScrollBar().setUnitIncrement(20);
		this.getHorizontalScrollBar().setUnitIncrement(20);
	}

	@Override
	public boolean isEnabled3() {
		return true;
	}

	// //////////////
	// Plugin
	// //////////////
	@Override
	public void init() {
		// Listener registration happens here and is undone by start, so onMessage only arrives
		// between init and start or stop.
		sandbox.getMessageDispatcher().addListener(this);
		getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
		refreshContent();
		// report is still null here unless the constructor loaded one, so refreshContent must cope
		// with a null report.
		applyReport(report);
		repaint();
	}

	@Override
	public void start() {
		sandbox.getMessageDispatcher().removeListener(this);
	}


	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public void stop() {
		// Stopping unregisters the listener exactly as start does.
		start();
	}

	@Override
	public void unload() {
		// Forces a full applyReport the next time setVisible(true) finds the pane active.
		this.dirty = true;
	}
	//////////////////
	//Abstract methods
	/////////////////

	/**
	 * If true, then the iterator will be loaded at creation
	 * @return whether to load at creation
	 */
	public boolean isLoadOnInit() {
		return true;
	}

	/**
	 * Creates the data provider, loads the iterator and applies the report.
	 * @param report the masterreport
	 */
	public void loadReport(MasterReport report) {
		createProvider();
		// The iterator is loaded after createProvider so the new provider is in place before its
		// data is fetched.
		fieldProvider.beginLoad(null, true);
		applyReport(report);
	}

	/** Whether the pane may be left (switched away from); a forms pane keeps no edits of its own. */
	public boolean canLeave() {
		return true;
	}

	/** Whether the pane may be made the active one: when it is enabled. */
	public boolean canActivate() {
		return isEnabled3();
	}

	/** Readies the pane's managed data before it is saved; a forms pane holds none of its own. */
	public void prepareSave() {
	}

	public abstract void refreshContent();
	public abstract boolean isReady();
	public abstract FieldDataProvider createProvider();
	@Override
	public abstract void onMessage(Object object, int message);

	public EditableFieldModel getFieldModel() {
		return null;
	}

	public Sandbox getSandbox() {
		return sandbox;
	}

	public boolean isActive2() {
		// Active only when visible and the iterator's scope bit overlaps the sandbox's active
		// scope; for example, scopes 4 and 32 give 0, so the pane is inactive.
		return this.isVisible() && (sandbox.activeScope & fieldProvider.getScope()) != 0;
	}

	/**
	 * Sets the report and refreshes the forms, or marks them dirty while the pane is not active
	 * @param report the masterreport
	 */
	public final void applyReport(MasterReport report) {
		this.report = report;
		if (isActive2()) {
			refreshContent();
			this.dirty = false;
		}
		else {
			dirty = true;
		}

	}

	/**
	 * Rebuilds the forms now, or once the pane becomes active
	 */
	public final void applyPendingUpdate() {
		if (isActive2()) {
			rebuild();
			// Positions are refreshed after rebuild because rebuild replaces the field data they
			// are computed from.
			report.refreshPositions();
			this.renderPending = false;
		}
		else {
			this.renderPending = true;
		}
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// The super call comes first, so isVisible is already true when isActive2 is checked.
		if (visible && isActive2()) {
			if (this.dirty) {
				applyReport(report);
			}
			// Checked after applyReport, so a pending rebuild runs on top of the freshly applied
			// report.
			if (this.renderPending) {
				applyPendingUpdate();
			}
		}
	}

	/**
	 * Makes the given project, task or portfolio folder the current one
	 * @param provider the provider to select
	 */
	public void selectProvider(FieldDataProvider provider) {
		if (provider instanceof Project) {
			final Project project = (Project) provider;
			if (project != sandbox.getCurrentProject(fieldProvider.getScope())) {
				sandbox.setCurrentProject(fieldProvider.getScope(), project);
				sandbox.getMessageDispatcher().sendMessage(this, 107);
			}
		}
		else if (provider instanceof Task) {
			final Task task = (Task) provider;
			if (task != sandbox.getCurrentTask(fieldProvider.getScope())) {
				final Project project = task.getProject();
				if (project != sandbox.getCurrentProject(fieldProvider.getScope())) {
					sandbox.setCurrentProject(fieldProvider.getScope(), project);
				}
				// The task is stored under scope 2, not under the provider's scope used for the
				// project just above.
				sandbox.setCurrentTask(2, task);
				sandbox.getMessageDispatcher().sendMessage(this, 105);
			}
		}
		else {
			if (provider instanceof PortfolioFolder) {
				final PortfolioFolder pf = (PortfolioFolder) provider;
				if (pf != sandbox.getCurrentFolder(fieldProvider.getScope())) {
					sandbox.setCurrentFolder(fieldProvider.getScope(), pf);
					sandbox.getMessageDispatcher().sendMessage(this, 157);
				}
			}
		}

	}

	public final void rebuild() {
		// Cleared before the provider is recreated and reloaded, so no stale rows survive a
		// rebuild.
		fieldProvider.clearAll();
		final FieldDataProvider provider = createProvider();
		fieldProvider.beginLoad(null, true);
		report.updateFields(sandbox, provider, this.getFieldModel());
		validate();
		repaint();
	}
	@Override
	public Dimension getPreferredSize() {
		return super.getPreferredSize();
	}

	public long getIteratorId() {
		return fieldProvider.getScope();
	}

	public MasterReport getReport() {
		return report;
	}
}
