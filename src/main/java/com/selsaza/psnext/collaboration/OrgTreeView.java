/*
 * Tree view for discussion forums and issues that works out the selected forum node and asks
 * CollaborationDataCache to create or build documents and issues in it. init creates the
 * new-document and new-issue listeners and registers them on the dockable, where they enable those
 * actions only when the cache allows creation under the selected node. start removes both
 * listeners again after super.start. getSelectedNode maps the grid's first selected Organization
 * to a ForumTreeNode by its internal id.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.docking.PortUtilities;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Plugin;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.util.ActiveItemPreferenceListProvider;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionListenerAdapter;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * This class is the tree view for the discussion forums and issues views
 */
public class OrgTreeView extends com.selsaza.psnext.framework.OrgTreeView implements PortUtilities.BestFocusableComponentProvider, Plugin, ActiveItemPreferenceListProvider, ViewPreferences.IndexProvider {
  
  /** Creates new OrgTreeView */
  public OrgTreeView(final Sandbox s, CollaborationDataCache dataCache, boolean showDocSubtypeFolders, DockableComponent dockable) {
    // The boolean picks both the value passed to the superclass, 131072 or 64, and the preference
    // index, 192 or 180.
    super(showDocSubtypeFolders ? 131072L : 64L, dockable, true); 
    getPreferences().setPreferenceIndex((showDocSubtypeFolders) ? 192 : 180);
    this.dataCache = dataCache;
    this.dockable = dockable;
  }
  
  @Override
  public void init() {
    super.init();
    // The listeners are created here, so start and the dockable registration both depend on init
    // having run first.
    newDocumentListener = new NewDocumentActionListener();
    newIssueListener = new NewIssueActionListener();
    dockable.addListener(ExtActionIDs.NEW_DOCUMENT, newDocumentListener);
    dockable.addListener(ExtActionIDs.NEW_ISSUE, newIssueListener);      
  }
  
  /** returns true if it must always be enabled, or is enabled when stopped */
  @Override
  public boolean isEnabled3() { return true; }
  
  
  @Override
  public boolean isActive() { return true; }
  
  @Override
  public void start() {
    super.start();
    // Removes the listeners that init registered, so start must follow init or null listeners are
    // passed.
    dockable.removeListener(ExtActionIDs.NEW_DOCUMENT, newDocumentListener);
    dockable.removeListener(ExtActionIDs.NEW_ISSUE, newIssueListener);      
  }
   
  @Override
  public void stop() {
  } 
  
  @Override
  public void unload() {
    super.unload();
  }

  @Override
  public void addNotify() {
    super.addNotify();
    // Asks for focus as soon as the view joins a component hierarchy; getFocusComponent returns
    // the view itself.
    getFocusComponent().requestFocus();
  }

  @Override
  public Component getFocusComponent() {
    return this;
  }
  
  /** Used to process the plugin actions and menu events */
  class TreeViewListener extends ExtActionListenerAdapter {
    @Override
    public Component getFocusComponent() { return OrgTreeView.this; }
    @Override
    public Container getContainer()  { return OrgTreeView.this; }
  }
  
  class NewDocumentActionListener extends TreeViewListener {
    @Override
    public void applyEnabled(ExtAction mi) {   
      // The flag passed as true asks whether a document can be created under the selected node,
      // which may be null when nothing is selected.
      mi.setEnabled(dataCache.canCreateItem(getSelectedNode(), true/*documents*/));
    }
    @Override
    public void actionPerformed(ActionEvent event) {
    }
  }
  
  public void addDocument(DocumentType documentType){
    // The selected node may be null when nothing is selected; the cache decides how to handle
    // that.
    dataCache.createDocumentInNode(getSelectedNode(), documentType);
    requestFocus();
  }
  public void addIssue(IssueType issueType){
    dataCache.createIssueInNode(getSelectedNode(), issueType);
    requestFocus();
  }
  public IssueObject getIssueObject() {   
    return dataCache.buildIssueForNode(getSelectedNode());
  }
  public ForumFile getForumFile() {
    return dataCache.buildFileForNode(getSelectedNode());
  }
  
  class NewIssueActionListener extends TreeViewListener {
    @Override
    public void applyEnabled(ExtAction mi) {   
      // Same check as for documents, with false selecting issues.
      mi.setEnabled(dataCache.canCreateItem(getSelectedNode(), false/*issues*/));
    }
    @Override
    public void actionPerformed(ActionEvent event) {
    } 
  } // end NewIssueActionListener class
 
    /**
     * Returns null when nothing is selected. Otherwise the first selected item must be an
     * Organization, and its internal id is looked up as the node id with 0 as the first id and
     * false as the flag.
     */
    public ForumTreeNode getSelectedNode() {
    Collection clicked = getGrid().getSelection(new HashSet(), true);
    if (clicked.size() < 1) return null;
    // the real selection will be on the first position of the collection
    Iterator i = clicked.iterator();
    Organization org = (Organization)i.next();
    long parentNodeId = 0L;

    parentNodeId = org.getInternalId();  
    ForumTreeNode node = dataCache.findNodeByIds(0L, parentNodeId, false);
    return node;
  }
  public CollaborationDataCache dataCache = null;
  public DockableComponent dockable;
  public NewDocumentActionListener newDocumentListener;
  public NewIssueActionListener newIssueListener;
}
