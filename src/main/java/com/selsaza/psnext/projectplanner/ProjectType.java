/*
 * Extends the settable project type with an integer version, kept in version2 and shown in grids
 * as an editable combo-box column. The version moves with the type through copyFrom, beforeCopy
 * and externalization, where it is written after the superclass data and read back in the same
 * order. TypeVersionField reads and writes version2 through the type owned by a SettableTypeOwner
 * provider. addDefaultPairs supplies a default pair for that field and beforeSetPairs takes such a
 * pair out of incoming pairs. The static helpers add the field to a grid column model.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.SettableType;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

public class ProjectType extends SettableType {

    private static final long serialVersionUID = -8680191504437761371L;

    /**
     * Public and read directly by TypeVersionField; it starts at 1, and the editor offers the
     * values 1 and 6.
     */
    public int version2 = 1;

    public ProjectType() {
    }

    /**
     * Starts from an empty superclass and then copies everything from rhs, so version2 ends as
     * rhs's version when rhs is a ProjectType and as 1 otherwise.
     */
    public ProjectType(SettableType rhs) {
        super();
        copyFrom(rhs);
    }

    public ProjectType(SettableTypeFieldListProvider rhs) {
        super(rhs);
        // Sets the version to 1 after the superclass constructor has run.
        version2 = 1;
    }

    public ProjectType(String name, int icon, long internalId) {
        super(name, icon, internalId);
    }

    /**
     * Reports 1 for a stored version of zero or below, e.g. version2 = 0 gives 1 while version2 =
     * 6 gives 6.
     */
    public int getVersion() {
        // falls back to version 1 when no positive version is stored
        if (version2 > 0)
            return version2;
        return 1;
    }

    @Override
    public SettableType copy() {
        return new ProjectType(this);
    }

    @Override
    public SettableType asProjectType() {
        return this;
    }

    @Override
    public void copyFrom(SettableType rhs) {
        super.copyFrom(rhs);
        // A plain SettableType carries no version, so copying from one resets this object to 1
        // instead of keeping its old value.
        if (rhs instanceof ProjectType) {
            ProjectType obj = (ProjectType)rhs;
            version2 = obj.version2;            
        } else {
            version2 = 1;
        }        
    }
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // write the version of this object
        out.writeInt(1);

        // Writes the format number first, then the superclass data, then version2; readExternal
        // must consume them in exactly this order.
        super.writeExternal(out);
        out.writeInt(version2);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // read the version of this object
        in.readInt();

        // The leading format number is read and discarded, and the stream is always parsed as this
        // single layout.
        super.readExternal(in);
        version2 = in.readInt();
    }

    @Override
    public void addDefaultPairs(Vector<FieldDataPair> pairs) {
        // Uses getVersion, so a non-positive stored value appears as version 1; the data is built
        // against the default sandbox.
        pairs.add(new FieldDataPair(new TypeVersionField(), 
                new FieldStringData.WithID(Util.getDefaultSandbox(), Project.versionName(getVersion()), getVersion())));
    }

    @Override
    public void beforeSetPairs(Vector<FieldDataPair> pairsToSet) {
        // Removes only the first TypeVersionField pair it meets; the break leaves any later ones
        // in the vector.
        for (Iterator<FieldDataPair> it = pairsToSet.iterator(); it.hasNext();) {
            FieldDataPair pair = it.next();
            if (pair.getField() instanceof TypeVersionField) {
                it.remove();
                break;
            }
        }
    }

    @Override
    public void beforeCopy(SettableType rhs) {
        // Unlike copyFrom, a source that is not a ProjectType leaves version2 untouched here.
        if (rhs instanceof ProjectType) {
            ProjectType obj = (ProjectType)rhs;
            version2 = obj.version2;
        }
    }
    
    /**
     * Returns a fresh ProjectType built by the copying constructor, not a field-by-field Object
     * clone.
     */
    @Override public Object clone() { return copy(); }
    
    ///////////////////////////////////////////////////////////////////////////
    // Version field
    ///////////////////////////////////////////////////////////////////////////
        
    public static class TypeVersionField extends DefaultField 
    implements FieldGridCellEditorProvider {
        private static final long serialVersionUID = 2600475474435962973L;

        public TypeVersionField() {
            // The label is looked up in the project type's resource bundle under
            // Initial_Prj_Version_Field, and the field's data is held as FieldStringData.
            super(-1, -1, 0, ProjectType.getResourceBundle(), "Initial_Prj_Version_Field", 
                    new FieldStringData(), FieldDataOperator.getParentOperator());
        }

        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer c) {
            return new GridCellComboBoxRenderer();
        }

        @Override
        public GridCellEditor getEditor(FieldCellEditorContainer c) {
            DefaultComboBoxModel model = new DefaultComboBoxModel();
            // The editor offers exactly two choices, and each carries its version as the id so
            // storeData can read it back.
            model.addElement(new FieldStringData.WithID(c.getSandbox(), Project.versionName(1), 1));
            model.addElement(new FieldStringData.WithID(c.getSandbox(), Project.versionName(6), 6));
            return new GridCellComboBoxEditor(model);
        }

        @Override
        public boolean isWritable(FieldSandbox sandbox,
                FieldDataProvider provider, Slot slot, FieldContext context) {
            // Writable for every provider and slot; storeData itself ignores providers that cannot
            // hold a version.
            return true;
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox,
                FieldDataProvider provider, Slot slot) {
            // Returns null unless the provider owns a ProjectType in this sandbox; the raw
            // version2 is shown, so a stored 0 appears as 0 rather than the 1 that getVersion
            // would give.
            if (provider instanceof SettableTypeOwner) {
                SettableTypeOwner stOwner = (SettableTypeOwner)provider;
                SettableType st = stOwner.getType(sandbox);
                if (st instanceof ProjectType) {
                    ProjectType type = (ProjectType)st;
                    int version = type.version2;
                    return new FieldStringData.WithID(sandbox, Project.versionName(version), version);
                }
            }
            return null;
        }

        @Override
        public void storeData(FieldSandbox sandbox,
                FieldDataProvider provider, FieldData data, Slot slot,
                FieldContext context) throws FieldPutDataException {
            if (provider instanceof SettableTypeOwner) {
                SettableTypeOwner stOwner = (SettableTypeOwner)provider;
                SettableType st = stOwner.getType(sandbox);
                if (st instanceof ProjectType) {
                    ProjectType type = (ProjectType)st;
                    // Data that is not FieldStringData is ignored, and the version stays as it
                    // was.
                    if (data instanceof FieldStringData) {
                        // The long id is cast to int.
                        int version = (int)((FieldStringData)data).getId();
                        if (version == -1) {
                            // no id: derive the version from the displayed name
                            if (data.toString().equals(Project.versionName(6)))
                                version = 6;
                            else
                                version = 1;
                        }
                        // Example: an id of 6 stores 6 directly, an id of -1 with text equal to
                        // versionName(6) also stores 6, and -1 with any other text stores 1.
                        type.version2 = version;
                    }
                }
            }
        }            
    }
    
    /**
     * Adds a version column to <code>columns</code>.
     * 
     * @param acdId not used
     * @param columns the column model
     */
    public static void addVersionColumn(int acdId, DefaultFieldGridColumnModel columns) {
        // Adds the column even if one already exists, at width 120; acdId is not read.
        columns.addColumnWithWidth(new TypeVersionField(), 120);
    }

    /**
     * Adds a version column to <code>columns</code> if it has none yet.
     * 
     * @param acdId not used
     * @param columns the column model
     */
    public static void addVersionColumnIfMissing(int acdId, DefaultFieldGridColumnModel columns) {
        // Walks from the last column down and stops at the first TypeVersionField, so a model that
        // already has one anywhere is left unchanged.
        for (int i = columns.getFieldCount() -1; i >= 0; i--) {
            if (columns.getColumn(i).getField() instanceof TypeVersionField) {
                return;
            }
        }
        columns.addColumnWithWidth(new TypeVersionField(), 120);
    }

    public static ResourceBundle getResourceBundle() {
        // Shares SettableType's bundle, which is where TypeVersionField looks up its label key.
        return SettableType.resourceBundle;
    }

}
