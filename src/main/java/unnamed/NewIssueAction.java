/*
 * Starts creation of a collaboration issue, either of a fixed type or by letting the user pick
 * one. A typed instance passes its type to whichever of the three supported view kinds is active.
 * An untyped instance on a button instead pops up typed instances built from the issue types the
 * selected issue lists, and falls back to the active view with a null type when none are found.
 * createIssueMenu fills whatever container the caller passes.
 */
package unnamed;

import com.selsaza.psnext.collaboration.CollaborationDataCache;
import com.selsaza.psnext.collaboration.CollaborationIssuesView;
import com.selsaza.psnext.collaboration.IssueObject;
import com.selsaza.psnext.collaboration.IssueType;
import com.selsaza.psnext.collaboration.OrgTreeView;
import com.selsaza.psnext.collaboration.ProjectTreeView;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtJMenuItem;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class NewIssueAction extends ExtAction
{
	public static ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("collaboration.actions.CollabActionStrings");
	private Sandbox sandbox;
	private DockableComponent component;
	private DockableComponent.MainPanel panel;
	private CollaborationDataCache dataCache;
	private IssueType issueType;

	public NewIssueAction( DockableComponent component, DockableComponent.MainPanel panel, Sandbox sandbox, IssueType issueType) 
	{
		// Takes the data cache from the sandbox, so sandbox must be non-null for this constructor.
		this( component, panel, sandbox, issueType, sandbox.getCollaborationDataCache());
	}
		
	public NewIssueAction( DockableComponent component, DockableComponent.MainPanel panel, Sandbox sandbox, IssueType issueType, CollaborationDataCache dataCache) 
    {
		// A typed action shows the type's own new-issue icon and text, while the untyped one uses
		// the generic newissue image and the bundled New_ label.
		super( (issueType != null? issueType.toString():resourceBundle.getString("New_")), new BundleString( resourceBundle, "Create_a_new_Issue").toString(), 0, 0, (issueType != null ? issueType.getNewIcon() : ImageUtil.loadMenuIcon("newissue.png")), null);
		
		this.sandbox = sandbox;
		this.component = component;
		this.dataCache = dataCache;
		
		this.issueType = issueType;
		this.panel = panel;
		
		
		setPrimaryText("tbactionCollabNewIssue");
		// A type whose text is Bug yields CollabNewIssueBug, and the untyped action yields
		// CollabNewIssueNOTYPE, so each typed entry has its own key.
		setResourceKey("CollabNewIssue" + (issueType != null ? issueType.toString() : "NOTYPE"));
		setKeepFocus(true);
    }

	@Override
	public void actionPerformed(ActionEvent e) 
	{
		JComponent menu;
		// if no issueType, either pop up menu or delegate to active view to resolve type
		if (issueType == null)
		{
			// With no button, the popup is skipped and the null type is passed to the active view.
			if (getButton() != null)
			{
				menu = createIssueMenu(component,panel,sandbox, new JPopupMenu());
				if (menu != null)
				{
					// Shows the popup just below the clicked component; the casts assume a
					// Component source and a JPopupMenu result.
					Component source = (Component)e.getSource();
					((JPopupMenu)menu).show(source, 0, source.getHeight());
					return;
				}
			}
		}
		
		// Reached for typed actions, for untyped ones without a button, and when no types were
		// listed. Other view kinds are ignored.
		Component current = panel.getActiveView();
	
		if (current != null)
		{
			if (current instanceof CollaborationIssuesView)
			{
				CollaborationIssuesView view = (CollaborationIssuesView) current;
				view.applyIssueType(issueType);
			}
			else if (current instanceof ProjectTreeView)
			{
				ProjectTreeView view = (ProjectTreeView) current;
				view.createIssue(issueType);					
			}
			else if (current instanceof OrgTreeView)
			{
				OrgTreeView view = (OrgTreeView) current;
				view.addIssue(issueType);
			}
		}		
	}


	/**
	 * Takes the issue selected in the active view, lists its issue types for the sandbox, and adds
	 * one ExtJMenuItem per type, each wrapping a new typed NewIssueAction. Returns null, with menu
	 * unchanged, when there is no active view, no issue or no types; otherwise it returns the
	 * passed menu.
	 */
	public static JComponent createIssueMenu(DockableComponent component, DockableComponent.MainPanel panel, Sandbox sandbox, JComponent menu) 
	{
		Iterator it = null;

		Component current = panel.getActiveView();
		IssueObject issueObject = null;
	
		if (current != null)
		{
			if (current instanceof CollaborationIssuesView)
			{
				issueObject = ((CollaborationIssuesView) current).getSelectedIssue();
			}
			else if (current instanceof ProjectTreeView)
			{
				issueObject = ((ProjectTreeView) current).getIssue();
			}
			else if (current instanceof OrgTreeView)
			{
				issueObject = ((OrgTreeView) current).getIssueObject();
			}
		}

		if (issueObject != null)
			it = issueObject.listIssueTypes(sandbox).iterator();		
		
		// An empty type list yields null rather than an empty menu, which makes the caller fall
		// back to the active view.
		if ( it != null && (it.hasNext()))
		{
			while (it.hasNext())
			{
				IssueType issueType = (IssueType) it.next();
				menu.add( new ExtJMenuItem(new NewIssueAction( component, panel, sandbox, issueType)));					
			}		
		}
		else
		{
			return null;
		}
		return menu;
	}

}
