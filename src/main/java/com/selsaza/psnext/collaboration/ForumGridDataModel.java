/*
 * Supplies the cells of the forum grid: rows are nodes of a ForumTopicTree looked up by index, and
 * columns are the fields of the container's current grid preference. A project, work-package or
 * task row answers name and identifier fields from the node itself, while document and issue rows
 * are delegated to the inherited field-based lookup, which reads from the provider that
 * getProvider returns. Edits go through setCellValue, which stores into the node's document or
 * issue and then calls the onCellChanged hook, and isCellEditable gates them by permission level
 * and field editability.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.BasicPickListEntry;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.BasicTask;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SandboxProvider;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.util.ResourceBundle;

/**
 * Defines the grid data model for forum grid view.
 */
public class ForumGridDataModel extends FieldGridDataModel {
        public static ResourceBundle bundle = ExtResourceBundle.getBundle ("collaboration.ForumGridDataModel");
        public ForumTopicTree topicTree;
        public ForumPreference.ForumPreferenceContainer preferences;
        public SandboxProvider sandboxProvider;
    public int viewType = 22;   // join type where fields for this model live

        /**
         * Constructor
         */
        public ForumGridDataModel(
                        SandboxProvider sandboxProvider,
                        ForumTopicTree topicTree,
                        ForumPreference.ForumPreferenceContainer preferences,
                        int viewType) {
                super (sandboxProvider.getSandbox());
                this.topicTree = topicTree;
                this.sandboxProvider = sandboxProvider;
                this.preferences = preferences;
                this.viewType = viewType;
        }

        public int getNumRows() {
                return topicTree.nodeCount;
        }

        /**
         * Looked up through the container on every call rather than cached, so a preference object
         * swapped into the container takes effect at once.
         */
        private ForumGridPreference getGridPreference() {
                return preferences.getPreference().getGridPreference (Util.getSandbox());
        }

        public int getNumColumns() {
                return getGridPreference().getColumnCount();
        }

        public Object getRowHeaderValue (int rowIndex) {
                return null; // not used
        }

        public Object getColumnHeaderValue (int columnIndex) {
                return getGridPreference().getColumnName (columnIndex);
        }

        public HelpInfo getColumnHeaderHelpInfo (int columnIndex) {
                HelpInfo helpInfo = null;
                Field f = getGridPreference().getColumnField (columnIndex);
                if (f != null)
                        helpInfo = new HelpInfo (f);
                return helpInfo;
        }

        /**
         * project, work-package and task rows answer only for fields whose join type equals this
         * model's viewType; any other field gives null from the label helpers.
         */
        public boolean matchesViewType (Field f) {
                return f.getJoinType() == viewType;
        }

        /**
         * Fixed to join type 22 whatever viewType is; getCellValue uses it to delegate for rows
         * that carry a document file, and isAssignmentField does the same for join type 17 on
         * issue rows of kind 2.
         */
        public boolean isTaskField (Field f) {
                if ((f.getJoinType() == 22))
                        return true;
                return false;
        }

        public boolean isAssignmentField (Field f) {
                if (f.getJoinType()==17)
                        return true;
                return false;
        }
        
        private LaborAssignment laborAssignment = new LaborAssignment();
        private Task taskPlaceholder = new Task();

        // return a value for the name and id fields of projects; null otherwise
        private Object getNodeLabel (ForumTreeNode node, Field field) {
                if (!matchesViewType(field))
                        return null;
                // Field id 0 maps to the name and ids 16 or 26 to the identifier; any other id
                // yields null, so getCellValue moves on to its delegation cases.
                if ((field.getFieldId() == 0) || (field.getFieldId() == 0))
                        return node.project.getName();
                else if ((field.getFieldId() == 16) || (field.getFieldId() == 26))
                        return node.project.getId();
                else
                        return null;
        }

        // return a value for the name and id fields of work packages; null otherwise
        private Object getNodeDetail (ForumTreeNode node, Field field) {
                if (!matchesViewType(field))
                        return null;
                if ((field.getFieldId() == 0) || (field.getFieldId() == 0))
                        return node.workPackage.taskName;
                else if ((field.getFieldId() == 16) || (field.getFieldId() == 26))
                        return node.workPackage.taskCode;
                else
                        return null;
        }

        // return a value for the name and id fields for tasks; null otherwise
        private Object getNodeTaskDetail (ForumTreeNode node, Field field) {
                if (!matchesViewType(field))
                        return null;
                if ((field.getFieldId() == 0) || (field.getFieldId() == 0))
                        return ((BasicTask) node.task).name;
                else if ((field.getFieldId() == 16) || (field.getFieldId() == 26))
                        return ((BasicTask) node.task).outlineCode;
                else
                        return null;
        }

        /**
         * Checks the kind flags in a fixed order, project, then work package, then task; a node
         * with none of them set gives null, which sends getCellValue to the document and issue
         * cases.
         */
        private Object getNodeValue (ForumTreeNode node, Field field) {
                if (node.isProject)
                        return getNodeLabel(node, field);
                else if (node.isWorkPackage)
                        return getNodeDetail(node, field);
                else if (node.isTask)
                        return getNodeTaskDetail(node, field);
                else
                        return null;
        }

        /**
         * Resolution order: a missing row gives an empty string, then the node's own label, then
         * the inherited value for a document row with a join-type-22 field or a kind-2 issue row
         * with a join-type-17 field, then node.toString() in column 0 in debug mode. Everything
         * else, including a column without a field, is an empty string. For example, a project row
         * in a view of type 22 with a field of id 16 returns the project's id without calling the
         * superclass.
         */
        public Object getCellValue (int row, int col) {
                ForumTreeNode node = topicTree.getNodeAt (row);
                Sandbox sandbox = Util.getSandbox();
                if (node == null)
                        return "";
                Object ret = null;
                Field field = getGridPreference().getColumnField (col);

                if (field != null) {
                        ret = getNodeValue (node, field); // try to return project or folder property
                        if (ret != null)
                            return ret;
                        else if (node.file != null && isTaskField(field) ) {
                                return super.getCellValue (row, col);   // return task value
                        }
                        else if (node.issue != null && node.issue.getKind() == 2 && isAssignmentField(field) ) {
                            return super.getCellValue (row,col);   // return assignment value
                        }
                        else if (Util.isDebugMode() && col == 0 && ret == null) {
                                if ((node.isProject == false) && (node.isTask==false) && (node.isWorkPackage==false))
                                        return node.toString(); // return something with a tooltip to quietly expose the ID
                        }
                }

                return ""; // return unknown values as empty strings
        }

        /**
         * A pick-list entry is converted to its hierarchy string and a Boolean to
         * FieldBooleanData, and both go through storeData. Any other value is passed as its
         * toString text to putData, so it must be non-null on that path. The document file is used
         * before the issue when a node has both. Returns true after onCellChanged runs, and false
         * when the row or column field is missing or the field rejects the data.
         */
        public boolean setCellValue (Object value, int row, int col) {
                ForumTreeNode tn = topicTree.getNodeAt(row);
                if (tn != null) {                        
                    Sandbox sandbox = Util.getSandbox();
                    Field col_field = getGridPreference().getColumnField(col);
                    if (col_field == null)
                        return false;
                    FieldData fdata = null;
                    try {
                        if (value instanceof BasicPickListEntry)
                            fdata = ((BasicPickListEntry) value).toHierarchyString(sandbox);
                        else if (value instanceof Boolean)
                            fdata = new FieldBooleanData(sandbox, ((Boolean) value).booleanValue());
                        if (fdata != null) {
                            if (tn.file != null)
                                col_field.storeData(sandbox, tn.file, fdata, null, null);
                            else if (tn.issue != null)
                                col_field.storeData(sandbox, tn.issue, fdata, null, null);
                        } else if (tn.file != null)
                            col_field.putData(sandbox, tn.file, value.toString(), null, null);
                        else if (tn.issue != null)
                            col_field.putData(sandbox, tn.issue, value.toString(), null, null);
                        onCellChanged(tn);
                        return true;
                    } catch (FieldPutDataException f) {
                        // A rejection that carries a message is shown in a suppressible dialog
                        // titled from the bundle, and one without a message is silent; either way
                        // the edit is reported as not applied.
                        if (f.getMessage() != null) {
                            ScrollableMsgDlg.showMessage(Client.getMainFrame(), f.getMessage(), bundle.getString("PSNext"), 0, false, "Suppress_violations_text", "dlgCollabDocError");
                        }
                        return false;
                    }
                }
                return false;
        }
        /**
         * Empty hook, called after each setCellValue that did not throw; subclasses can override
         * it to react to the edited node.
         */
        public void onCellChanged(ForumTreeNode tn) {
        }
        
        /**
         * Editable only when the row carries a document file or an issue, its permission or access
         * level is above 1, and the column has an editable field. The final decision is the
         * field's canEdit, checked against the file when viewType is 22 and against the issue
         * otherwise.
         */
        public boolean isCellEditable (int row, int col) {
            ForumTreeNode tn = topicTree.getNodeAt(row);
            if (tn != null  &&  (tn.file  != null  ||  tn.issue != null)) {
                if (tn.file != null && tn.file.getEffectivePermissionLevel() <= 1)
                    return false;
                if (tn.issue != null && tn.issue.getAccessLevel() <= 1)
                    return false;
                Field field = getGridPreference().getColumnField(col);
                if (field == null)
                    return false;
                if (field.isEditable()==false)
                    return false;
                if (viewType == 22)
                    return field.canEdit((FieldSandbox) sandboxProvider.getSandbox(), (FieldDataProvider) tn.file, (Slot) null, (FieldContext) null);
                else
                    return field.canEdit((FieldSandbox) sandboxProvider.getSandbox(), (FieldDataProvider) tn.issue, (Slot) null, (FieldContext) null);
            }
            return false;
        }
        
        public boolean clear (int r, int c) {
                return false; // not used
        }

        /**
         * Issue wins over file here, the opposite order to setCellValue; a node with neither
         * serves as its own provider, and a missing row gives null.
         */
        public FieldDataProvider getProvider (int row, int col, boolean forEdit) {
                ForumTreeNode node = topicTree.getNodeAt (row);
                if (node != null) {
                    if (node.issue != null)
                        return node.issue;
                    else if (node.file != null)
                        return node.file;
                    else
                        return node;
                } else
                    return null;
        }

        /**
         * Always the tree node itself, even for rows that carry an issue or a file.
         */
        public FieldDataProvider getRowProvider (int row) {
                return topicTree.getNodeAt (row);
        }

        public void setProvider (int r, int c, FieldDataProvider pl) {
                // not used
        }

        /**
         * Row and provider are ignored: every cell in a column uses that column's field from the
         * grid preference.
         */
        public Field getField (int row, int col, FieldDataProvider fdp) {
                return getGridPreference().getColumnField (col);
        }
}
