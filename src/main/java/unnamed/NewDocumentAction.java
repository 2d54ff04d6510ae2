/*
 * Starts creation of a collaboration document, either of a fixed type or by letting the user pick
 * one. A typed instance hands its type to whichever of the three supported view kinds is active.
 * An untyped instance on a button instead pops up typed instances built from the document types
 * the selected file allows, and falls back to the active view with a null type when none are
 * found. createDocumentMenu builds those entries into whatever container the caller passes.
 */
package unnamed;

import com.selsaza.psnext.collaboration.CollaborationDataCache;
import com.selsaza.psnext.collaboration.CollaborationDocumentsView;
import com.selsaza.psnext.collaboration.DocumentType;
import com.selsaza.psnext.collaboration.ForumFile;
import com.selsaza.psnext.collaboration.OrgTreeView;
import com.selsaza.psnext.collaboration.ProjectTreeView;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class NewDocumentAction extends ExtAction
{
	public static ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("collaboration.actions.CollabActionStrings");
	private Sandbox sandbox;
	private DockableComponent component;
	private CollaborationDataCache dataCache;
	private DocumentType documentType = null;
	private DockableComponent.MainPanel panel;

	/**
	 * Takes the application-wide collaboration data cache from Util rather than one passed in.
	 */
	public NewDocumentAction( DockableComponent component, DockableComponent.MainPanel panel, Sandbox sandbox, DocumentType documentType) 
	{
		this( component, panel, sandbox, documentType, Util.getInstance().getCollaborationDataCache());
	}
		
	public NewDocumentAction( DockableComponent component, DockableComponent.MainPanel panel, Sandbox sandbox, DocumentType documentType, CollaborationDataCache dataCache) 
    {
		super( (documentType != null? documentType.toString():resourceBundle.getString("New_Document")), new BundleString( resourceBundle, "Create_a_new_Document").toString(), 0, 0, ImageUtil.loadMenuIcon("newdocument.png"), null);
		
		this.sandbox = sandbox;
		this.component = component;
		this.dataCache = dataCache;
		
		this.documentType = documentType;
		this.panel = panel;
		
		
		setPrimaryText("tbactionCollabNewFile");
		// The resource key embeds the type text, so a type whose text is Memo gives
		// CollabNewFileMemo and the untyped action gets CollabNewFileNOTYPE.
		setResourceKey("CollabNewFile" + (documentType != null ? documentType.toString() : "NOTYPE"));
		setKeepFocus(true);
    }

	@Override
	public void actionPerformed(ActionEvent e) 
	{
		JComponent menu;
		// if no documentType, either pop up menu or delegate to active view to resolve type
		if (documentType == null)
		{
			// Without a button, as when used from a menu, no popup is shown and the null type goes
			// straight to the active view.
			if (getButton() != null)
			{
				menu = createDocumentMenu(component,panel,sandbox, new JPopupMenu());
				if (menu != null)
				{
					// Anchors the popup at the lower-left corner of the clicked component, and the
					// casts assume the event source is a Component and that the menu built is a
					// JPopupMenu.
					Component source = (Component)e.getSource();
					((JPopupMenu)menu).show(source, 0, source.getHeight());
					return;
				}
			}
		}
		
		// Reached for typed actions, for untyped actions without a button, and when no types were
		// found. An active view of any other kind ignores the request.
		Component current = panel.getActiveView();
	
		if (current != null)
		{
			if (current instanceof CollaborationDocumentsView)
			{
				CollaborationDocumentsView view = (CollaborationDocumentsView) current;
				view.applyDocumentType(documentType);
			}
			else if (current instanceof ProjectTreeView)
			{
				ProjectTreeView view = (ProjectTreeView) current;
				view.createDocument(documentType);					
			}
			else if (current instanceof OrgTreeView)
			{
				OrgTreeView view = (OrgTreeView) current;
				view.addDocument(documentType);
			}			
		}		
	}

	/**
	 * Reads the file selected in the active view, asks it for the document types accessible in the
	 * sandbox, and adds one item per type, each wrapping a new typed NewDocumentAction. Returns
	 * null, leaving menu unchanged, when there is no active view, no file or no type; otherwise it
	 * returns the same menu it was given.
	 */
	public static JComponent createDocumentMenu(DockableComponent component, DockableComponent.MainPanel panel, Sandbox sandbox, JComponent menu) 
	{
		Iterator it = null;

		Component current = panel.getActiveView();
		ForumFile forumFile = null;
	
		if (current != null)
		{
			if (current instanceof CollaborationDocumentsView)
			{
				forumFile = ((CollaborationDocumentsView) current).getSelectedFile();
			}
			else if (current instanceof ProjectTreeView)
			{
				forumFile = ((ProjectTreeView) current).getFile();
			}
			else if (current instanceof OrgTreeView)
			{
				forumFile = ((OrgTreeView) current).getForumFile();
			}
		}

		if (forumFile != null)
			it = forumFile.getAccessibleDocumentTypes(sandbox).iterator();		
		
		// Checking hasNext first makes an empty type list return null instead of an empty menu.
		if ( it != null && (it.hasNext()))
		{
			while (it.hasNext())
			{
				DocumentType documentType = (DocumentType) it.next();
				menu.add( new JMenuItem(new NewDocumentAction( component, panel, sandbox, documentType)));					
			}		
		}
		else
		{
			return null;
		}
		return menu;
	}

}
