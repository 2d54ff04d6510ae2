package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.DefaultPreferenceItem;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A template for the task tabs in the object detail panels, holding the
 * preferences of the links, assignments and steps components.
 * 
 */
public class TaskTemplate {

	/**
	 * The preferences for the detail view
	 * 
	 */
	public static class ViewPreferenceList extends ActiveItemPreferenceList {
		/**
		 * This serialVersionUID is the same value as the one in TaskStepView.ViewPreferenceList.
		 */
		public static final long serialVersionUID = -3744441320973020791L;

		public static final String displayName = ExtResourceBundle
				.loadBundle("projectplanner.TaskTemplate").getString("Task_Template");

		private transient Sandbox sandbox;

		public ViewPreferenceList() {
		}

		public ViewPreferenceList(ViewPreferenceList list, Criteria crit,
				boolean deepCopy) {
			super(list, crit, deepCopy);

			this.sandbox = list.sandbox;
		}

		@Override
		public PreferenceList copyFiltered(Criteria crit, boolean deepCopy) {
			return new ViewPreferenceList(this, crit, deepCopy);
		}

		@Override
		public String getEditorTitle(UserOptionsMasterDialog dialog,
				UserOptionsTreeNode node) {
			return null;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			int version = 0;
			out.writeInt(version);
			super.writeExternal(out);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			in.readInt();
			super.readExternal(in);
			// The display name comes from the resource bundle, not from storage.
			setName8(displayName);
		}

		@Override
		public boolean isValid(Sandbox sandbox) {
			this.sandbox = sandbox;
			return super.isValid(sandbox);
		}

		@Override
		public PreferenceItem createItem() {
			// The sandbox is only set by isValid or the copy constructor, so it can still be null
			// here.
			return new TaskTemplate.ViewPreference(sandbox,
					makeUniqueName((String) null));
		}

		@Override
		public boolean insertItem(PreferenceItem item) {
			return true;
		}

		@Override
		public void reset() {
		}

		@Override
		public void refresh() {
		}
	}

	public static class ViewPreference extends DefaultPreferenceItem implements
			Externalizable {
		public static final long serialVersionUID = 4179485248547111794L;

		private PredecessorLinkView.ViewPreference predecessorLinks;

		private SuccessorLinkView.ViewPreference successorLinks;

		private LaborAssignmentView.ViewPreference laborAssignments;

		private NonLaborAssignmentView.ViewPreference nonLaborAssignments;

		private TaskStepView.ViewPreference stepView;
		
		/**
		 * A link type of -1 is set by the named constructor and passed on to the links preference.
		 */
		private int linkType;   

		public transient Sandbox sandbox;
		/**
		 * Default constructor used by externalization
		 */
		public ViewPreference() {
		}

		/**
		 * Constructor with a new name
		 * 
		 * @param sandbox
		 *            the sandbox of this view preference
		 * @param name
		 *            for this view preference name
		 */
		public ViewPreference(Sandbox sandbox, String name) {
			super(name);
			this.sandbox = sandbox;
			this.predecessorLinks = new PredecessorLinkView.ViewPreference(sandbox);
			this.successorLinks = new SuccessorLinkView.ViewPreference(sandbox);
			this.laborAssignments = new LaborAssignmentView.ViewPreference(
					sandbox, "");
			this.nonLaborAssignments = new NonLaborAssignmentView.ViewPreference(
					sandbox, "");
			this.stepView = new TaskStepView.ViewPreference(sandbox, "");
			this.linkType = -1;
		}

		/**
		 * Copy constructor
		 * 
		 * @param prefItem
		 *            the preference to clone
		 */
		public ViewPreference(TaskTemplate.ViewPreference prefItem) {
			copyFrom(prefItem);
		}

		/**
		 * Copies attributes of the preference to this preference
		 * 
		 * @param prefItem
		 *            the preference to copy attributes of
		 */
		public void copyFrom(TaskTemplate.ViewPreference prefItem) {
			super.copyFrom(prefItem);

			this.sandbox = prefItem.sandbox;
			this.predecessorLinks = (PredecessorLinkView.ViewPreference) prefItem.predecessorLinks
					.clone();
			this.successorLinks = (SuccessorLinkView.ViewPreference) prefItem.successorLinks
					.clone();
			this.laborAssignments = (LaborAssignmentView.ViewPreference) prefItem.laborAssignments
					.clone();
			this.nonLaborAssignments = (NonLaborAssignmentView.ViewPreference) prefItem.nonLaborAssignments
					.clone();
			this.stepView = (TaskStepView.ViewPreference) prefItem.stepView
					.clone();
			this.linkType = prefItem.linkType;
		}

		/**
		 * Gets the links view preference
		 * 
		 * @return a pref item
		 */
		public LinksView.ViewPreference getLinksView() {
			// A new links preference is built on each call from the shared predecessor and
			// successor parts, so changes to it are not kept.
			LinksView.ViewPreference links = new LinksView.ViewPreference(
					sandbox, getName(), predecessorLinks, successorLinks, linkType);
			links.setInternalId(getInternalId());
			return links;
		}

		/**
		 * Gets the labor assignments view preference
		 * 
		 * @return a pref item
		 */
		public LaborAssignmentView.ViewPreference getLaborAssignmentView() {
			// The stored part is returned after taking this template's name and internal id, so
			// callers edit the template's own object.
			laborAssignments.setName(getName());
			laborAssignments.setInternalId(getInternalId());
			return laborAssignments;
		}

		/**
		 * Gets the non labor assignments view preference
		 * 
		 * @return a pref item
		 */
		public NonLaborAssignmentView.ViewPreference getNonLaborAssignmentView() {
			nonLaborAssignments.setName(getName());
			nonLaborAssignments.setInternalId(getInternalId());
			return nonLaborAssignments;
		}

		/**
		 * Gets the step view preference
		 * 
		 * @return a pref item
		 */
		public TaskStepView.ViewPreference getStepView() {
			stepView.setName(getName());
			stepView.setInternalId(getInternalId());
			return stepView;
		}

		@Override
		public UserOptionsDialogPlugin getDialogPlugin() {
			return null;
		}

		/**
		 * Returns a clone of this view preference
		 */
		@Override
		public Object clone() {
			return new TaskTemplate.ViewPreference(this);
		}

		/**
		 * Externalizable: Write this preference item to storage
		 * 
		 * @param out
		 *            the destination storage for this item
		 */
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			int version = 0;
			out.writeInt(version);
			// The read order below must match this write order exactly, ending with the link type.
			super.writeExternal(out);
			out.writeObject(this.predecessorLinks);
			out.writeObject(this.successorLinks);
			out.writeObject(this.laborAssignments);
			out.writeObject(this.nonLaborAssignments);
			out.writeObject(this.stepView);
			out.writeInt(linkType);
		}

		/**
		 * Externalizable: Read this preference item from storage
		 * 
		 * @param in
		 *            the storage for the item
		 */
		@Override
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			// The version is read and ignored; only version 0 is written.
			in.readInt();
			super.readExternal(in);
			this.predecessorLinks = (PredecessorLinkView.ViewPreference) in
					.readObject();
			this.successorLinks = (SuccessorLinkView.ViewPreference) in
					.readObject();
			this.laborAssignments = (LaborAssignmentView.ViewPreference) in
					.readObject();
			this.nonLaborAssignments = (NonLaborAssignmentView.ViewPreference) in
					.readObject();
			this.stepView = (TaskStepView.ViewPreference) in.readObject();
			linkType = in.readInt();
		}

		/**
		 * Checks whether or not this preference item uses a specified field
		 * 
		 * @param field
		 *            the field to check
		 * @return true if the preference item contains the specified field,
		 *         otherwise false
		 */
		@Override
		public boolean acceptsField(Field field) {
			// A field counts as used if any of the five parts uses it.
			return this.predecessorLinks.hasField(field)
					|| this.successorLinks.usesField(field)
					|| this.laborAssignments.acceptsField(field)
					|| this.nonLaborAssignments.acceptsField(field)
					|| this.stepView.acceptsField(field);
		}

		@Override
		public boolean isValid(Sandbox sandbox) {
			// nothing is pruned here; the results of the parts are ignored
			this.sandbox = sandbox;
			this.predecessorLinks.validate(sandbox);
			this.successorLinks.isValidFor(sandbox);
			this.laborAssignments.isValid(sandbox);
			this.nonLaborAssignments.isValid(sandbox);
			this.stepView.isValid(sandbox);
			return true;
		}

		@Override
		public int getIndex() {
			return 0;
		}

		/** The view this item belongs to: its index. */
		@Override
		public int getItemType() {
		    return getIndex();
		}

		@Override
		public long getTabId() {
			return 4L;
		}

		@Override
		public boolean referencesItem(Object item) {
			return false;
		}

	}

	/**
	 * This FocusListener notifies the sandbox with a message from the owning
	 * object when a user tab gains focus.
	 */

	class UserTabFocusListener implements FocusListener {
		public Sandbox sandbox;
		public TaskTemplate owner;

		@Override
		public void focusLost(FocusEvent e) {
		}

		@Override
		public void focusGained(FocusEvent e) {
			// Message 100 from the template makes TaskStepView reload rows, since the sender is
			// not the view itself.
			sandbox.getMessageQueue().sendMessage(owner, 100);
		}
	}

}
