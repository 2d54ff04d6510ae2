package com.selsaza.psnext.framework;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A fixed, read-only tree of the object edit rights: under a title node, one leaf (tertiary
 * node, type 2) per kind of object, whose index is the object right's bit in Rights. No listeners
 * are kept because the structure never changes.
 */
public class ObjectRightsTreeModel implements TreeModel {
	private static final Rights.RightsNode root = new Rights.RightsNode(Rights.resourceBundle, "Obj_Rights_Title", -2, 0, -1);

	/** Labels and object right bits, in the order shown. */
	private static final String[] keys = { "Obj_Res_Name", "Obj_ResCom_Name", "Obj_ResCal_Name", "Obj_CostItem_Name",
			"Obj_PF_Name", "Obj_Project_Name", "Obj_Task_Name", "Obj_Timesheet_Name", "Obj_Doc_Name", "Obj_Issue_Name",
			"Obj_ReportDef_Name", "Obj_User_Name", "Obj_ConfigData_Name", "Obj_Org_Name", "Obj_JobClass_Name",
			"Obj_Skill_Name" };
	private static final int[] bits = { 2, 3, 4, 5, 8, 6, 7, 9, 0, 1, 14, 15, 13, 10, 11, 12 };
	private static final Rights.RightsNode[] children = new Rights.RightsNode[keys.length];

	static {
		for (int i = 0; i < keys.length; i++)
			children[i] = new Rights.RightsNode(Rights.resourceBundle, keys[i], bits[i], 1, 2);
	}

	public Object getRoot() {
		return root;
	}

	public Object getChild(Object parent, int index) {
		if (parent == root && index >= 0 && index < children.length)
			return children[index];
		return null;
	}

	public int getChildCount(Object parent) {
		return parent == root ? children.length : 0;
	}

	public boolean isLeaf(Object node) {
		return node != root;
	}

	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	public int getIndexOfChild(Object parent, Object child) {
		if (parent != root || child == null)
			return -1;
		for (int i = 0; i < children.length; i++)
			if (children[i] == child)
				return i;
		return -1;
	}

	public void addTreeModelListener(TreeModelListener l) {
	}

	public void removeTreeModelListener(TreeModelListener l) {
	}
}
