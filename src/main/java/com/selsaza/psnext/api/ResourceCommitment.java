/*
 * Wraps a resource-manager commitment as an API object whose field access goes to that commitment.
 * The nested list builds, for one project-planner resource request, the list of its commitments,
 * each wrapped and keyed by its internal id. The list's container id is the request's internal id,
 * and each commitment reports its request id as its parent, so the two strings match for
 * commitments of the same request.
 */
package com.selsaza.psnext.api;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * Wrapper for a resource commitment.
 */
public class ResourceCommitment extends Wrapper {

	static class ResourceCommitmentList extends WrappedList {
		/**
		 * Builds the list of commitments of the given resource request.
		 *
		 * @param  request the resource request owning the commitments
		 *
		 */
		public ResourceCommitmentList(com.selsaza.psnext.projectplanner.ResourceRequest request)
			throws DBInterfaceException {
			// The base list gets the request's commitment collection, and the request id as a
			// decimal string to serve as container id.
			super(request.getCommitments(), new Long(request.getInternalId()).toString());
			Iterator iter = request.getCommitmentIterator();
			while (iter.hasNext()) {
				com.selsaza.psnext.resourcemgr.ResourceCommitment rc =
					(com.selsaza.psnext.resourcemgr.ResourceCommitment) iter.next();
				ResourceCommitment apiRc = new ResourceCommitment(rc);
				// Keys are decimal id strings, so a commitment with internal id 42 is stored under
				// "42".
				addIt(new Long(rc.getInternalId()).toString(), apiRc);
			}

		}

		/**
		 *@see WrappedList#getTypeName
		 */
		public String getTypeName() {
			return getClass().getName();
		}

		/**
		 *@see WrappedList#checkTypeAndGetContainerId
		 */
		public String checkTypeAndGetContainerId(Object object) {
			String parent = null;
			// Any object that is not a commitment wrapper yields null, meaning no container.
			if (object instanceof ResourceCommitment) {
				parent = ((ResourceCommitment) object).getParentId();
			}
			return parent;
		}

		/**
		 * @see WrappedList#removeFromPSNextList
		 */
		public void removeFromPSNextList(int pos) {
			// Only the entry at that position in the underlying list is removed; nothing else is
			// changed here.
			list.remove(pos);
		}
	}

	private com.selsaza.psnext.resourcemgr.ResourceCommitment commitment;
	public static final int CATEGORY_ID = 21;
	public static ResourceBundle res = ExtResourceBundle.forBaseName("api.ResourceCommitment");

	/**
	 * Construct a new, empty commitment
	 *
	 * @param request The parent
	 */
	public ResourceCommitment(ResourceRequest request) {
		super(Util.getSandbox());
		// Builds a fresh underlying commitment bound to the request's wrapped planner object and
		// the current client context.
		commitment = new com.selsaza.psnext.resourcemgr.ResourceCommitment(
				(com.selsaza.psnext.projectplanner.ResourceRequest)request.getWrappedObject(),
				Client.getCurrentContext());
	}

	/**
	 * Construct the Wrapper around the given commitment.
	 *
	 * @param commitment The commitment to be wrapped.
	 */
	public ResourceCommitment(com.selsaza.psnext.resourcemgr.ResourceCommitment commitment) {
		super(Util.getSandbox());
		this.commitment = commitment;
	}

	public String getID() {
		return new Long(commitment.getInternalId()).toString();
	}

	public Object getWrappedObject() {
		return commitment;
	}

	public boolean changesCriticalPath() {
		return false;
	}

	public int getCategory() {
		return CATEGORY_ID;
	}

	public String getCategoryName() {
		return res.getString("Resource_Commitment");
	}

	public FieldDataProvider getFieldDataProvider() {
		return commitment;
	}

	public String toString() {
		return commitment.getLabel();
	}

	private String getParentId() {
		// Must yield the same string the list uses as its container id, the request's internal id.
		return new Long(commitment.getRequestId()).toString();
	}
}
