/*
 * Tree panel of portfolios, projects and work packages from which a collaboration document or
 * issue is created, acting as a plugin that binds the new-document and new-issue actions of its
 * dockable component. The constructor's mode flag picks the access column, the base panel settings
 * and the grid name. Create, build and enable calls all turn the selection into a forum tree node:
 * they read the selected row and its parents into a portfolio id and a project id, then ask the
 * data cache for the matching node.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.docking.PortUtilities;
import com.selsaza.psnext.framework.BasicPortfolio;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.BasicWorkPackage;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.Plugin;
import com.selsaza.psnext.framework.ProjectTreePanel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.OpenSaveGrid;
import com.selsaza.psnext.projectplanner.ProjectAccess;
import com.selsaza.psnext.projectplanner.ProjectOpenNode;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class ProjectTreeView extends ProjectTreePanel implements PortUtilities.BestFocusableComponentProvider, Plugin {
    public NewDocumentActionListener newDocumentListener;
    public NewIssueActionListener newIssueListener;

    public boolean documentMode = false;
    public CollaborationDataCache dataCache;
    public DockableComponent dockableComponent;

    /**
     * The mode flag chooses the document or issue read-access column and the two numeric settings
     * handed to the base panel; the fields are set only after the base constructor returns.
     */
    public ProjectTreeView(Sandbox sandbox, CollaborationDataCache dataCache, boolean docMode, DockableComponent dc) {
        super(sandbox, dc,
                docMode ? ProjectAccess.TableDef.allowDocReadCol : ProjectAccess.TableDef.allowIssueReadCol,
                docMode ? 191 : 179,
                docMode ? 131072L : 64L);
        documentMode = docMode;
        this.dataCache = dataCache;
        dockableComponent = dc;

        setFilterVisible(false);

        if (docMode)
        	getTreeGrid().setGridName("gridDocProjectTree");
        else
        	getTreeGrid().setGridName("gridIssueProjectTree");
    }

    @Override
    public void init() {
        // Registers this view with the session's plugin registry and binds one listener per action
        // id; the listeners are kept in fields so that the same instances can be unbound later.
        Util.getSession().getPluginRegistry().register(this);
        newDocumentListener = new NewDocumentActionListener();
        newIssueListener = new NewIssueActionListener();
        dockableComponent.registerActionListener(ExtActionIDs.collaborationNewDocument, newDocumentListener);
        dockableComponent.registerActionListener(ExtActionIDs.collaborationNewIssue, newIssueListener);
    }

	@Override
	public boolean isEnabled3() {
		return true;
	}
    
    @Override
    public void start() {
        // Undoes init: it drops the registry entry and unbinds the listener instances that init
        // created, so init must have run first.
        Util.getSession().getPluginRegistry().unregister(this);
        dockableComponent.unregisterActionListener(ExtActionIDs.collaborationNewDocument, newDocumentListener);
        dockableComponent.unregisterActionListener(ExtActionIDs.collaborationNewIssue, newIssueListener);
    }

	@Override
	public boolean isActive() {
		return true;
	}
	
    @Override
    public void stop() {}
    
    @Override
    public void unload() {}
    
    @Override
    public void addNotify() {
        super.addNotify();
        getFocusComponent().requestFocus();
    }

    @Override
    public Component getFocusComponent() {
        return (Component) this;
    }

    @Override
    public void onMessage(Object data, int messageType) {
        super.onMessage(data, messageType);
        switch (messageType) {
        // On this message the list builder is marked for a rebuild before the row model is refreshed, so the
        // refresh sees the new rows; the grid update and repaint then redraw them.
        case 110:
            ((OpenSaveGrid.OSRowDataModel) treeGrid.getFilteredRowModel()).listBuilder.invalidate();
            treeGrid.getFilteredRowModel().reset();
            treeGrid.updateRows();
            getTreeGrid().repaint();
            break;
        }
    }

    /**
     * Shared base for both action listeners, reporting this view as their focus component and
     * container.
     */
    class TreeViewListener extends ExtActionListenerAdapter {
        @Override
        public Component getFocusComponent() {
            return ProjectTreeView.this;
        }

        @Override
        public Container getContainer() {
            return ProjectTreeView.this;
        }
    }

    public void createDocument(DocumentType docType) {
        // The new item goes under the node for the current selection, which is null when nothing
        // is selected; focus returns to the tree afterwards.
        dataCache.createDocumentInNode(getSelectedNode(), docType);
        requestFocus();
    }

    public void createIssue(IssueType issueType) {
        dataCache.createIssueInNode(getSelectedNode(), issueType);
        requestFocus();
    }

    public IssueObject getIssue() {
        return dataCache.buildIssueForNode(getSelectedNode());
    }

    public ForumFile getFile() {
        return dataCache.buildFileForNode(getSelectedNode());
    }

    class NewDocumentActionListener extends TreeViewListener {
        @Override
        public void applyEnabled(ExtAction action) {
            ForumTreeNode treeNode = getSelectedNode();
            // The action is enabled when the data cache allows creating a document (flag true) in
            // the selected node.
            action.setEnabled(dataCache.canCreateItem(treeNode, true));
        }

        @Override
        public void actionPerformed(ActionEvent e) { 
        }
    }

    class NewIssueActionListener extends TreeViewListener {
        @Override
        public void applyEnabled(ExtAction action) {
            ForumTreeNode treeNode = getSelectedNode();
            // The same check with the flag false, which is used for issues.
            action.setEnabled(dataCache.canCreateItem(treeNode, false));
        }

        @Override
        public void actionPerformed(ActionEvent e) { 
        }
    }

    /**
     * Returns the forum node for the first selected row, or null when nothing is selected or when
     * no node matches after the retry; rows that are not work packages are looked up a second time
     * without any cache refresh.
     */
    public ForumTreeNode getSelectedNode() {
        ForumTreeNode node = findNode();
        if (node == null) {
            Iterator selections = treeGrid.getRows(new HashSet(), true).iterator();
            if (selections.hasNext()) {
                // Load the owner nodes of a selected work package's project,
                // then look again.
                ProjectOpenNode row = (ProjectOpenNode) selections.next();
                if (row.getObject() instanceof BasicWorkPackage) {
                    BasicWorkPackage wp = (BasicWorkPackage) row.getObject();
                    dataCache.refreshOwnerNodes(wp.projectId, true);
                }
                node = findNode();
            }
         }
        return node;
    }

    /**
     * Takes the first row returned by the selection iterator: projId is that row's internal id,
     * and portId is the internal id of the portfolio row above the project, or 0 when there is
     * none. An empty selection returns null without touching the cache.
     */
    private ForumTreeNode findNode() {
        Object row, parentRow;
        ProjectOpenNode projRow, portRow;
        long portId = 0;
        long projId = 0;

        // Figure out ids of selected objects
        Collection selections = treeGrid.getRows(new HashSet(), true);
        if (selections.size() < 1) {
            return null;
        } else {
            Iterator selectIter = selections.iterator();
            row = selectIter.next();
            projRow = (ProjectOpenNode) row;
            // This is set before the type checks, so when the row is a work package projId keeps
            // the work package's own id, and the walk up the parents below only fills portId.
            projId = projRow.getInternalId8();

            if (projRow.getObject() instanceof BasicProject) {
                if (projRow.getParent2() != null && projRow.getParent2() instanceof ProjectOpenNode) {
                    portRow = (ProjectOpenNode) projRow.getParent2();
                    if (portRow.getObject() != null
                            && portRow.getObject() instanceof BasicPortfolio) {
                        portId = portRow.getInternalId8();
                    }
                }
            } else if (projRow.getObject() instanceof BasicWorkPackage) {
                if (projRow.getParent2() != null && projRow.getParent2() instanceof ProjectOpenNode) {
                    parentRow = projRow.getParent2();
                    // projRow now points at the work package's parent; only when that parent is a
                    // project is its own parent checked for a portfolio.
                    projRow = (ProjectOpenNode) parentRow;
                    if (projRow.getObject() != null && projRow.getObject() instanceof BasicProject) {
                        // The parent of the project row is checked the same way as the other
                        // parents.
                        if (projRow.getParent2() instanceof ProjectOpenNode) {
                            portRow = (ProjectOpenNode) projRow.getParent2();
                            if (portRow.getObject() != null
                                    && portRow.getObject() instanceof BasicPortfolio) {
                                portId = portRow.getInternalId8();
                            }
                        }
                    }
                }
            }
        }
        // Example: work package 42 in project 7 under portfolio 3 is looked up as (3, 42); project
        // 7 with no portfolio parent is looked up as (0, 7).
        return dataCache.findNodeByIds(portId, projId, true);
    }
}
