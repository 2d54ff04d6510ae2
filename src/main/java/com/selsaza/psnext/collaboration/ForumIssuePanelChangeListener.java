/*
 * Passes field edits made on an issue panel to the report and cache, but ignores every event while
 * the panel is busy with a workflow action.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.fieldengine.EditableFieldModel;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.reports.MasterReport;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**********************************************************
 * Monitor a change to a field on this panel and pass it
 * up to the report.
 **********************************************************/
public class ForumIssuePanelChangeListener implements ChangeListener
{
	public ForumIssuePanel panel;
	public EditableFieldModel model;
	public FieldIteratorProvider provider;
	public MasterReport report;

	/**
	 * Called when a field on this composition is changed.
	 **/
	@Override
	public void stateChanged(ChangeEvent ce)
	{
		if (! ForumIssuePanel.isBusy(this.panel))
		{
			boolean responsibleChanged = false;
			// Only a nested ChangeEvent whose source is a Field updates the report. A detail field
			// fires a responsible-change event and skips the refresh; any other event fires a
			// plain event and refreshes the panel.
			if (ce.getSource() instanceof ChangeEvent)
			{
				ChangeEvent redirectedEvent = (ChangeEvent) ce.getSource();
				if (redirectedEvent.getSource() instanceof Field)
				{
					Field field = (Field)redirectedEvent.getSource();
					if (ForumIssuePanel.isFieldVisible(this.panel, field)){
						responsibleChanged = true;
					}
					this.report.updateFields(this.provider.getSandbox(), this.panel.issue, this.model);

				}
			}
			ForumIssuePanel.getCache(this.panel).fireIssueEvent(responsibleChanged);
			if (!responsibleChanged)
				ForumIssuePanel.refreshPanel(this.panel);
		}
	}
}
