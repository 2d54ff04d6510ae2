package com.selsaza.psnext.framework;

import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.util.LinkedNodeList;

public class OrganizationDefGridDataModel extends CategoryGridDataModel {

	/**
	 * Creates an OrganizationDefGridDataModel
	 * 
	 * @param org -
	 *            the category that is being edited in the grid
	 * @param items -
	 *            the category items displayed in the grid
	 * @param deployData -
	 *            the sandbox
	 * @param model -
	 *            the grid column model
	 */
	public OrganizationDefGridDataModel(BasicHierarchicalCategory org,
			LinkedNodeList items, Sandbox deployData,
			FieldGridColumnModel model) {

		super(org, items, deployData, model);

	}

	private Organization organization = null;

	/**
	 * Returns the Organization whose information is displayed in this grid.
	 */
	public Organization getColumnModel() {
		return organization;
	}

	/**
	 * Sets the Organization whose information is displayed in this grid.
	 */
	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	private ReOrganization pendingRoot = null;

	/**
	 * Returns the pending reorganization shown with the organizations of this grid.
	 */
	public ReOrganization getPendingRoot() {
		return pendingRoot;
	}

	/**
	 * Sets the pending reorganization shown with the organizations of this grid.
	 */
	public void setPendingRoot(ReOrganization pendingRoot) {
		this.pendingRoot = pendingRoot;
	}

}
