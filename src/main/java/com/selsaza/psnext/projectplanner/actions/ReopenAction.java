/*
 * Reopens recently used projects in one of two ways. An action built with only an id shows a popup
 * with one entry per node in the current session's project MRU list. Each popup entry is itself a
 * ReopenAction bound to one ProjectOpenNode. Triggering a bound action passes that node's version,
 * a true flag and a one-node iterator to the command from getCommand, then fires event 113 on the
 * sandbox. Whether the node field is null decides which of the two paths actionPerformed takes.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectOpenNode;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJPopupMenu;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.ResourceBundle;

public class ReopenAction extends OpenAction {
	
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.actions.ReopenAction");

	private ProjectOpenNode node;

	private long internalId;
	
	/**
	 * Generic entry point: node stays null, so actionPerformed opens the popup instead of
	 * reopening directly.
	 */
	public ReopenAction(Sandbox sandbox, long internalId) {
		super(sandbox, bundle,
			  "Reopen",
			  "Reopen_Tip",
			  true,
			  internalId);
		setLocalizedText(bundle, "Reopen");
		this.internalId = internalId;
		putValue("AcceleratorKey", null);
		node = null;
		this.setPrimaryText("tbactionReopen");
		setResourceKey("Reopen");
	}

	/**
	 * The label is the localized prefix plus the node's display name and version name. The
	 * resource key repeats that description, so each popup entry gets its own key.
	 */
	public  ReopenAction(Sandbox sandbox, ProjectOpenNode node, long internalId) {
		super(sandbox, 
			  bundle.getString("ReopenTxt") + node.getDisplayName() + " (" + Project.versionName(node.getVersion3()) + ")",
			  new BundleString(bundle, "Reopen_Tip"),
			  true,
			  internalId);
		this.internalId = internalId;
		putValue("AcceleratorKey", null);
		this.node = node;
		this.setPrimaryText("tbactionReopen");
		setResourceKey("Reopen:" + describeNode(node));
	}
    
	private String describeNode(ProjectOpenNode node) {
		return node.getDisplayName() + " (" + Project.versionName(node.getVersion3()) + ")";
	}
	
	/**
	 * Any failure in the command is reported rather than thrown, and event 113 still fires
	 * afterward.
	 */
	public void reopen(ProjectOpenNode node) {
		try {
			OneObjectExtIterator iter = new OneObjectExtIterator(node);
			// Argument order is the version as an Integer, then true, then the iterator. The same
			// iterator is also passed to execute as the target.
			ArrayList<Object> args = new ArrayList<Object>(3);
			args.add(new Integer(node.getVersion3()));
			args.add(true);
			args.add(iter);
			getCommand().execute(sandbox, this, args, iter);
		} catch(Throwable ex) {
			ErrorProcessing.report(ex);
		}
		sandbox.getEventManager().fireEvent(this, 113);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
        if (node != null) reopen(node);
        else {
			ReopenPopup popup = new ReopenPopup(internalId);
			// The event source is cast to Component, so this path requires the action to be fired
			// from a component.
			Component component = (Component)e.getSource();
			// Anchors the popup at the source's lower-left corner, one component height below its
			// top.
			popup.show(component, 0, component.getHeight());
        }
	}
	
	public static class ReopenMenu extends ExtJMenu {
		private long internalId;
		
		public ReopenMenu(long internalId) {
			super (bundle, "Reopen");
			this.internalId = internalId;
		}

		@Override
		public void hideEmptySections() {
		}
	}
	
	/**
	 * Inner (non-static) class so each entry can reuse the enclosing action's sandbox.
	 */
	class ReopenPopup extends ExtJPopupMenu {
		public ReopenPopup(long internalId) {
			ExtIterator e = Util.getCurrentSession().getProjectMRUList().elements();
			// Reset first so the walk starts at the head of the MRU list.
			e.reset();
			while (e.hasNext()) {
				ProjectOpenNode node = (ProjectOpenNode) e.next();
				createMenuItem(new ReopenAction(sandbox, node, internalId));
			}
		}
	}
	

}
