/*
 * Shows a provider's collaboration issues as a short text summary of open, closed and overdue
 * counts, and lets the user jump from a grid cell to the collaboration tab. Both fetchData and
 * isWritable get the provider's issues from the sandbox's issue hash and tally them with the inner
 * IssueCounts. fetchData returns the tally's text. isWritable allows editing only when at least
 * one issue was counted. The editor is a read-only text field with a button that calls linkToTab,
 * which hands the provider to the subclass's refreshIssues if the tab component is a
 * CollaborationComponent.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.CollaborationComponent;
import com.selsaza.psnext.collaboration.IssueObject;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.LinkToTabProvider;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.FieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.ResourceBundle;

public abstract class IssuesField extends DefaultField
										implements FieldGridCellEditorProvider, FieldGridCellRendererProvider, LinkToTabProvider
{
	/**
	 * Supplies the Open_, Closed_ and Overdue_ labels that IssueCounts.toString puts before each
	 * count.
	 */
	public static ResourceBundle messages =
		ExtResourceBundle.getBundle("framework.IssuesField");

	public static final long serialVersionUID = -1527111541997103361L;

	public IssuesField()
	{
	}

	/**
	 * Called only by linkToTab, with the collaboration tab and the provider whose cell button was
	 * pressed.
	 */
	public abstract void refreshIssues(CollaborationComponent comp, FieldDataProvider provider);

	public IssuesField(int fieldDefId, int fieldId, Sandbox sandbox, ResourceBundle bundle, String key)
	{
		// The value is held as string data with the string operator, because the field shows the
		// text built by IssueCounts rather than the counts.
		super(fieldDefId, fieldId, 1, bundle, key, new FieldStringData(sandbox), FieldDataOperator.stringOperator(), new FieldStringData.Format(15));
	}

	public IssuesField(int fieldDefId, int fieldId, Sandbox sandbox, ResourceBundle bundle, String key, XMLFieldItem xmlItem)
	{
		super(fieldDefId, fieldId, 1, bundle, key, xmlItem, new FieldStringData(sandbox), FieldDataOperator.stringOperator(), new FieldStringData.Format(15));
	}

	public boolean isValidIssueId(long intid)
	{
		// Issues with an internal id at or above 100000000 are skipped by IssueCounts, so 99999999
		// is counted but 100000000 is not; subclasses can override this to change what is counted.
		return (intid < 100000000L);
	}

	@Override
	public FieldData fetchData(FieldSandbox fieldSandbox, FieldDataProvider provider, Slot requestedSlots)
	{
		// iteratorFor may return null; IssueCounts then leaves every count at zero, so the cell
		// text is empty.
		ExtIterator issues = ((Sandbox)fieldSandbox).getIssueHash().iteratorFor(provider);
		// For a Project provider the tally is limited to issues not linked to a task; for other
		// providers every issue with a valid id counts.
		IssueCounts counts = this.new IssueCounts(issues, provider instanceof Project, (Sandbox)fieldSandbox);
		return new FieldStringData(fieldSandbox, counts.toString());
	}

	@Override
	public boolean isWritable(FieldSandbox fieldSandbox, FieldDataProvider provider, Slot slot, FieldContext context)
	{
		if (!super.isWritable(fieldSandbox, provider, slot, context))
			return false;

		if (!Util.isCollaborationEnabled())
			return false;

		// Writing also requires collaboration to be enabled and the current user to hold object
		// right 1, checked after the base class allows it.
		if (!Client.getCurrentUser().hasObjectRight(1))
			return false;

		ExtIterator issues = ((Sandbox)fieldSandbox).getIssueHash().iteratorFor(provider);
		if (issues == null)
			return false;
		
		IssueCounts counts = this.new IssueCounts(issues, provider instanceof Project, (Sandbox)fieldSandbox);
		// Issues skipped for an invalid id, or with a status other than 0 or 1, add to no count,
		// so a provider that has only such issues is not writable.
		return (counts.openCount > 0 || counts.overdueCount > 0 || counts.closedCount > 0);
	}

   /**
    * @see IssuesField#getEditor(FieldCellEditorContainer)
    */
   @Override
   public GridCellRenderer getRenderer(FieldCellRendererContainer container)
   {
	   // Pairs a label with a button so that the rendered cell looks like the editor from
	   // getEditor.
	   return new GridCellWithButtonRenderer(new GridCellLabelRenderer());
   }

	@Override
	public void linkToTab(FieldDataProvider provider)
	{
		// Nothing happens if the tab component for id 64 is missing or is not a
		// CollaborationComponent.
		Component tabComp = Client.getTabComponent(64L);
		if (tabComp instanceof CollaborationComponent) {
			refreshIssues((CollaborationComponent)tabComp, provider);
		}
	}

	/**
	 * Returns a read-only text editor whose button passes the edited provider to the collaboration tab.
	 * @return GridCellEditor
	 */
	@Override
	public GridCellEditor getEditor(final FieldCellEditorContainer container)
	{
		Sandbox sandbox = container.getSandbox();
		FieldGridTextEditor gridFieldTextField =
			new FieldGridTextEditor(sandbox);

		// The text cannot be typed into, so the button is the only thing the editor does.
		gridFieldTextField.getTextField().setEditable(false);
		final GridCellWithButtonEditor gridCellWithButtonEditor =
			new GridCellWithButtonEditor(
				gridFieldTextField);
		gridCellWithButtonEditor.getButton().addActionListener(
			new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Ends the cell edit first, then passes the provider being edited in the
					// container to linkToTab.
					gridCellWithButtonEditor.stopEditing();
					linkToTab(container.getProvider());
				}
			});
		return gridCellWithButtonEditor;
	}
	
	/**
	 * This is an inner class so that it can call the enclosing field's isValidIssueId, which means
	 * an override in a subclass changes the tally.
	 */
	class IssueCounts
	{
		public int openCount = 0;
		public int overdueCount = 0;
		public int closedCount = 0;
		
		public IssueCounts(ExtIterator issues, boolean filterLinked, Sandbox sandbox)
		{
			if (issues != null)
			{
				Date now = new Date();
				// Rewinds the iterator so counting starts from the first issue even if the same
				// iterator was walked before.
				issues.reset();
				while (issues.hasNext())
				{
					IssueObject issue = (IssueObject)issues.next();
					if (!isValidIssueId(issue.getInternalId()))
						continue;
					
					// if "unlinked" is specified, only count issues not
					// linked to a task.
					if (filterLinked)
						if (issue.loadTask(sandbox) != null)
							continue;
					
					// Status 0 is split by due date and status 1 counts as closed; any other
					// status is ignored. For example, at now = 1000 ms an issue due at 999 is
					// overdue, but one due at exactly 1000 is still open because the test is
					// strictly greater.
					if (issue.getStatus() == 0)
					{
						if (now.getTime() > issue.getDueDate().getTime())
							overdueCount++;
						else
							openCount++;
					}
					else
					if (issue.getStatus() == 1)
						closedCount++;
				}
			}
		}
		
		@Override
		public String toString()
		{
			// Parts are always in the order open, closed, overdue; zero counts are left out and ",
			// " separates the parts that remain. For example, open 2, closed 0 and overdue 1 gives
			// the Open_ label plus 2, then ", ", then the Overdue_ label plus 1. All zeros give an
			// empty string.
			String	ratio = "";
			if (openCount > 0)
				ratio += messages.getString("Open_") + openCount;
			if (closedCount > 0)
			{
				if (ratio.length() > 0)
					ratio += ", ";
				ratio += messages.getString("Closed_") + closedCount;
			}
			if (overdueCount > 0)
			{
				if (ratio.length() > 0)
					ratio += ", ";
				ratio += messages.getString("Overdue_") + overdueCount;
			}
			return ratio;
		}
	}
}
