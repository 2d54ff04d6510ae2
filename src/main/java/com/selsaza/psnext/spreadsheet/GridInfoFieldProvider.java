/*
 * Exposes facts about the grid cell being painted as a pseudo field list, so that field
 * expressions can style spreadsheet cells. The facts include row, column, focus, selection,
 * header, editing, outline level, category, published and changed-against-counterpart flags, plus
 * one reference field per registered provider. A caller wraps the cell's GridCellRendererInfo in
 * an InfoFDP and passes that tag as the provider. Each field's fetchData unwraps it with
 * getRendererInfo. Fields that need the displayed object call resolveProvider, which asks the
 * grid's data model for the provider at that cell or row. Field ids and labels are fixed once,
 * when the constructor runs initialize against the sandbox.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.fieldengine.ComparingField;
import com.selsaza.psnext.fieldengine.DataComparingField;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.fieldengine.ValueMapProvider;
import com.selsaza.psnext.framework.OrganizedPO;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.reports.ReportGrid;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.OutlineLevelProvider;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

public class GridInfoFieldProvider extends SampleFieldListProvider {

    /**
     * Supplies every fixed field's label and the provider name. NonPermananentField.resolveSelf
     * also reassigns it as a field's bundle.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle
            .forBaseName("spreadsheet.GridInfoFieldProvider");

    /**
     * Constructor
     */
    public GridInfoFieldProvider(Sandbox sandbox) {
        // Registration happens here, so the reference fields match whatever providers the sandbox
        // lists at construction time.
        initialize(sandbox);
    }

    /**
     * Fixed id of this dummy FieldListProvider
     */
    @Override
    public int getFieldDataProviderId() {
        // Each field built in initialize is created with this value as its provider id.
        return -1;
    }

    /**
     * Name of this fake FieldListProvider
     */
    @Override
    public String toString() {
        // ResourceBundle.getString throws MissingResourceException if the bundle lacks the
        // "Grid_Information" key.
        return resourceBundle.getString("Grid_Information");
    }

    /**
     * Add fields
     */
    @Override
    public void initialize(Sandbox sandbox) {
        // The fixed fields take consecutive ids in the order they are added: IsAlternatingRow gets
        // 0 and IsDifferentField gets 15. Reordering or inserting a line therefore shifts the ids
        // of every later field.
        int fieldId = 0;
        addField(new IsAlternatingRow(sandbox, getFieldDataProviderId(), fieldId++));
        addField(new CategoryField(sandbox, getFieldDataProviderId(), fieldId++));
        addField(new ColumnNumberField(sandbox, getFieldDataProviderId(), fieldId++));
        addField(new HasFocusField(sandbox, getFieldDataProviderId(), fieldId++));
        addField(new IsEditableField(sandbox, getFieldDataProviderId(), fieldId++));
        addField(new IsHeaderColField(sandbox, getFieldDataProviderId(), fieldId++));
        addField(new IsHeaderRowField(sandbox, getFieldDataProviderId(), fieldId++));
        addField(new OutlineLevelField(sandbox, getFieldDataProviderId(), fieldId++));
        addField(new RowNumberField(sandbox, getFieldDataProviderId(), fieldId++));
        addField(new IsSelectedField(sandbox, getFieldDataProviderId(), fieldId++));
        addField(new Editing(sandbox, getFieldDataProviderId(), fieldId++));
        addField(new IsPublishedField(sandbox, getFieldDataProviderId(), fieldId++));
        // These two fields test for the providers with ids 1 and 2; their labels are built from
        // those providers' names.
        addField(new IsFDPRowField(sandbox, getFieldDataProviderId(), fieldId++, 1));
        addField(new IsFDPRowField(sandbox, getFieldDataProviderId(), fieldId++, 2));
        addField(new IsWorkPackageRowField(sandbox, getFieldDataProviderId(), fieldId++));
        addField(new IsDifferentField(sandbox, getFieldDataProviderId(), fieldId++));
        this.clearIdMap();
        
        // Reference fields start at 100000, well above the fixed ids 0 to 15. With three providers
        // in the sandbox they get 100000, 100001 and 100002.
        fieldId = 100000;
        ExtIterator iterator = sandbox.getProviderIterator();
        // Moves the iterator back to its start, so the walk covers every provider.
        iterator.reset();
        while(iterator.hasNext()) {
            // Each item is cast to FieldListProvider; any other kind of item raises
            // ClassCastException.
            FieldListProvider provider = (FieldListProvider)iterator.next();
            addField(new AnyReferenceField(sandbox, getFieldDataProviderId(), fieldId++, provider));
        }

    }
    
    /**
     * Retrieve the GridCellRendererInfo object in an object that is tagged with InfoFDP
     * 
     * @return GridCellRendererInfo if the parameter is tagged with InfoFDP
     *         or null in any other case
     */
    public static GridCellRendererInfo getRendererInfo(Object object) {
        // The instanceof test is false for null, so a null argument yields null just like any
        // untagged object.
        if(object instanceof InfoFDP) {
            return ((InfoFDP) object).rendererInfo;
        } else {
            return null;
        }
    }

    /**
     * Retrieve the GridDisplayOptions of an object; always null.
     */
    public static GridDisplayOptions getDisplayOptions(Object object) {
        return null;
    }
    
    /**
     * Try to figure out what object is shown in a provided FieldDataProvider
     * 
     * @param provider FieldDataProvider-wise rendering info
     * @return FieldDataProvider object being displayed or null if it is an unknown kind of object
     */
    public static FieldDataProvider resolveProvider(FieldDataProvider provider) {
        // Returns null when the argument is not an InfoFDP, the info has no grid, the model is of
        // neither supported kind, or the row data cannot supply a provider.
        FieldDataProvider resolved = null;
        GridCellRendererInfo rendererInfo = getRendererInfo(provider);
        if((rendererInfo != null)&&(rendererInfo.getGrid() != null)) {
            GridDataModel dataModel = rendererInfo.getGrid().getDataModel(); 
            if(dataModel instanceof FieldGridDataModel) {
                // A FieldGridDataModel resolves per cell, so different columns of one row can
                // yield different objects. A GridRowDataModel below resolves per row only.
                resolved = ((FieldGridDataModel) dataModel).getProviderAt(rendererInfo.getRow(), rendererInfo.getColumn(), false);
            } else if (dataModel instanceof GridRowDataModel) {
                Object rowData = ((GridRowDataModel) dataModel).getRowData(rendererInfo.getRow());
                if(rowData instanceof FieldDataProviderProvider) {
                    resolved = ((FieldDataProviderProvider)rowData).getFieldDataProvider();
                }
            }
                
        }
        return resolved;
    }
    
    /**
     * This FieldDataProvider is only a tag that contains the needed information in an object
     * fashion. 
     */
    public static class InfoFDP implements FieldDataProvider {
        /**
         * rendererInfo is what getRendererInfo hands to every field. All FieldDataProvider methods
         * of this tag return 0, null or false, so its public fields are the only data it carries.
         */
        public GridCellRendererInfo rendererInfo;
        public Object target;
        public InfoFDP(GridCellRendererInfo rendererInfo, Object target) {
            this.rendererInfo = rendererInfo;
            this.target = target;
        }
        
        /**
         * This is a dummy FieldDataProvider
         */
        @Override
        public int getFieldDataProviderId() {
            return 0;
        }

        /**
         * This is a dummy FieldDataProvider
         */
        @Override
        public UserDataBlock getUserDataBlock() {
            return null;
        }

        /**
         * This is a dummy FieldDataProvider
         */
        @Override
        public FieldListProvider getFieldListProvider(FieldSandbox sandbox) {
            return null;
        }

        /**
         * This is a dummy FieldDataProvider
         */
        @Override
        public ExtIterator getSummaryIterator() {
            return null;
        }

        /**
         * This is a dummy FieldDataProvider
         */
        @Override
        public long getInternalId() {
            return 0;
        }

        /**
         * This is a dummy FieldDataProvider
         */
        @Override
        public boolean isUndoable() {
            return false;
        }
    }

    /**
     * A base class for non-persistent fields (only in RAM)
     */
    public static abstract class NonPermananentField extends DefaultField {
        /**
         * Base for the fields above the reference field. Each subclass overrides fetchData to
         * compute its value from the tagged cell on every call.
         */
        private static final long serialVersionUID = 5027656322514489604L;

        public NonPermananentField() {
        }

        public NonPermananentField(int fieldDataProviderId, int fieldId,
                int fieldFlags, ResourceBundle bundle, String baseText,
                XMLFieldItem fieldItem, FieldData fieldData,
                FieldDataOperator fieldDataOperator) {
            super(fieldDataProviderId, fieldId, fieldFlags, bundle, baseText, fieldItem,
                    fieldData, fieldDataOperator);
        }

        /* (non-Javadoc)
         * @see com.selsaza.psnext.fieldengine.DefaultField#getReference()
         */
        @Override
        public Field getReference() {
            // The field serves as its own reference rather than pointing to a field of another
            // provider.
            return this;
        }

        @Override
        public Object resolveSelf(FieldSandbox s) {
            // Rebinds label lookup to this provider's bundle. Subclasses that override resolveSelf
            // without calling super skip this step: CategoryField, IsFDPRowField and
            // IsWorkPackageRowField.
            this.bundle = resourceBundle;
            return this;
        }
    }

    /**
     * True if the FieldDataProvider is selected/highlighted
     */
    public static class IsSelectedField extends NonPermananentField {
        public static final long serialVersionUID = 12545456757578688L;

        public IsSelectedField() {
        }

        public IsSelectedField(Sandbox sandbox, int fieldDataProviderId, int fieldId) {
            // Arguments: provider id, field id, flags 1, the label bundle and key, no XML item, a
            // boolean data prototype and the parent operator.
            super(fieldDataProviderId, fieldId, 
                    1, 
                    resourceBundle,
                    "IsSelectedField",
                    null,
                    new FieldBooleanData(sandbox),
                    FieldDataOperator.getParentOperator());
            setOptionOne(true);
        }

        /**
         * Fetch the CheckBox info from the GridCellRendererInfo
         */
        @Override
        public FieldData fetchData(
            FieldSandbox sandbox,
            FieldDataProvider provider, 
            Slot slot) {
            GridCellRendererInfo rendererInfo = getRendererInfo(provider);
            // False both for an untagged provider and for a cell that is not highlighted.
            boolean value = (rendererInfo != null) && (rendererInfo.isHighlighted());
            return new FieldBooleanData(sandbox, value);
        }
    }

    /**
     * True if the FieldDataProvider is being edited
     */
    public static class Editing extends NonPermananentField {
        public static final long serialVersionUID = 12545456757578688L;

        public Editing() {
        }

        public Editing(Sandbox sandbox, int fieldDataProviderId, int fieldId) {
            super(fieldDataProviderId, fieldId, 
                    1, 
                    resourceBundle,
                    "IsEditingField",
                    null,
                    new FieldBooleanData(sandbox),
                    FieldDataOperator.getParentOperator());
            setOptionOne(true);
        }

        /**
         * Fetch the CheckBox info from the GridCellRendererInfo
         */
        @Override
        public FieldData fetchData(
                FieldSandbox sandbox,
                FieldDataProvider provider,
                Slot slot) {
            GridCellRendererInfo rendererInfo = getRendererInfo(provider);
            // True only when the cell info is a GridCellEditorInfo. A null or plain renderer info
            // gives false.
            boolean value = (rendererInfo instanceof GridCellEditorInfo);
            return new FieldBooleanData(sandbox, value);
        }
    }

    /**
     * True if the FieldDataProvider has the focus
     */
    public static class HasFocusField extends NonPermananentField {
        public static final long serialVersionUID = 12545456757578688L;

        public HasFocusField() {
        }

        public HasFocusField(Sandbox sandbox, int fieldDataProviderId, int fieldId) {
            super(fieldDataProviderId, fieldId, 
                    1, 
                    resourceBundle,
                    "HasFocusField",
                    null,
                    new FieldBooleanData(sandbox),
                    FieldDataOperator.getParentOperator());
            setOptionOne(true);
        }

        /**
         * Fetch the CheckBox info from the GridCellRendererInfo
         */
        @Override
        public FieldData fetchData(
            FieldSandbox sandbox,
            FieldDataProvider provider, 
            Slot slot) {
            GridCellRendererInfo rendererInfo = getRendererInfo(provider);
            // False when the provider is untagged or the cell lacks focus.
            boolean value = (rendererInfo != null) && (rendererInfo.isFocused());
            return new FieldBooleanData(sandbox, value);
        }
    }

    /**
     * True if the FieldDataProvider is editable
     */
    public static class IsEditableField extends NonPermananentField {
        public static final long serialVersionUID = 12545456757578688L;
    
        public IsEditableField() {
        }
    
        public IsEditableField(Sandbox sandbox, int fieldDataProviderId, int fieldId) {
            super(fieldDataProviderId, fieldId, 
                    1, 
                    resourceBundle,
                    "IsEditableField",
                    null,
                    new FieldBooleanData(sandbox),
                    FieldDataOperator.getParentOperator());
            setOptionOne(true);
        }
    
        /**
         * Fetch the CheckBox info from the GridCellRendererInfo
         */
        @Override
        public FieldData fetchData(
            FieldSandbox sandbox,
            FieldDataProvider provider, 
            Slot slot) {
            GridCellRendererInfo rendererInfo = getRendererInfo(provider);
            // False when the provider is untagged or the cell is read-only.
            boolean value = (rendererInfo != null) && (rendererInfo.isCellEditable());
            return new FieldBooleanData(sandbox, value);
        }
    }

    /**
     * True if the FieldDataProvider is a header row
     */
    public static class IsHeaderRowField extends NonPermananentField {
        public static final long serialVersionUID = 12545456757578688L;

        public IsHeaderRowField() {
        }

        public IsHeaderRowField(Sandbox sandbox, int fieldDataProviderId, int fieldId) {
            super(fieldDataProviderId, fieldId, 
                    1, 
                    resourceBundle,
                    "IsHeaderRowField",
                    null,
                    new FieldBooleanData(sandbox),
                    FieldDataOperator.getParentOperator());
            setOptionOne(true);
        }

        /**
         * Fetch the CheckBox info from the GridCellRendererInfo
         */
        @Override
        public FieldData fetchData(
            FieldSandbox sandbox,
            FieldDataProvider provider, 
            Slot slot) {
            GridCellRendererInfo rendererInfo = getRendererInfo(provider);
            // Header rows carry a negative row index: row -1 gives true, row 0 gives false.
            boolean value = (rendererInfo != null) && (rendererInfo.getRow() < 0);
            return new FieldBooleanData(sandbox, value);
        }
    }

    /**
     * True if the FieldDataProvider is a header col
     */
    public static class IsHeaderColField extends NonPermananentField {
        public static final long serialVersionUID = 12545456757578688L;

        public IsHeaderColField() {
        }

        public IsHeaderColField(Sandbox sandbox, int fieldDataProviderId, int fieldId) {
            super(fieldDataProviderId, fieldId, 
                    1, 
                    resourceBundle,
                    "IsHeaderColField",
                    null,
                    new FieldBooleanData(sandbox),
                    FieldDataOperator.getParentOperator());
            setOptionOne(true);
        }

        /**
         * Fetch the CheckBox info from the GridCellRendererInfo
         */
        @Override
        public FieldData fetchData(
            FieldSandbox sandbox,
            FieldDataProvider provider, 
            Slot slot) {
            GridCellRendererInfo rendererInfo = getRendererInfo(provider);
            // Header columns carry a negative column index: column -1 gives true, column 0 gives
            // false.
            boolean value = (rendererInfo != null) && (rendererInfo.getColumn() < 0);
            return new FieldBooleanData(sandbox, value);
        }
    }

    /**
     * True if the FieldDataProvider is published. The provider also needs to provide getVersion()
     * (works with LaborResource and Cost objects).
     */
    public static class IsPublishedField extends NonPermananentField {
        public static final long serialVersionUID = 12545456757578688L;

        public IsPublishedField() {
        }

        public IsPublishedField(Sandbox sandbox, int fieldDataProviderId, int fieldId) {
            super(fieldDataProviderId, fieldId, 
                    1, 
                    resourceBundle,
                    "IsPublishedField",
                    null,
                    new FieldBooleanData(sandbox),
                    FieldDataOperator.getParentOperator());
            setOptionOne(true);
        }

        /**
         * Check the version of the displayed object
         */
        @Override
        public FieldData fetchData(
                FieldSandbox sandbox,
                FieldDataProvider provider, 
                Slot slot) {
            boolean value = false;
            // Works on the displayed object, not on the InfoFDP tag itself.
            FieldDataProvider target = resolveProvider(provider);
            if(target instanceof LaborResource) {
                // Version 0 counts as published. A LaborResource at version 3, or an object of any
                // other type, gives false.
                value = ((LaborResource)target).getVersion() == 0;
            } else if(target instanceof Cost) {
                value = ((Cost)target).getVersion() == 0;
            }
            return new FieldBooleanData(sandbox, value);
        }
    }

    /**
     * True if the FieldDataProvider has modified fields compared to its counterpart.
     */
    public static class IsDifferentField extends NonPermananentField {
        public static final long serialVersionUID = 12545456757578688L;

        public IsDifferentField() {
        }

        public IsDifferentField(Sandbox sandbox, int fieldDataProviderId, int fieldId) {
            super(fieldDataProviderId, fieldId, 
                    1, 
                    resourceBundle,
                    "IsDifferentField",
                    null,
                    new FieldBooleanData(sandbox),
                    FieldDataOperator.getParentOperator());
            setOptionOne(true);
        }

        /**
         * Compare the cell's field value with the one of the counterpart
         */
        @Override
        public FieldData fetchData(
                FieldSandbox sandbox,
                FieldDataProvider provider, 
                Slot slot) {
            GridCellRendererInfo rendererInfo = getRendererInfo(provider);
            boolean value = false; 
            // Only cells of a FieldGridDataModel whose object is a Resource are compared; all
            // other cells give false.
            if((rendererInfo != null)&&(rendererInfo.getGrid() != null)) {
                GridDataModel dataModel = rendererInfo.getGrid().getDataModel(); 
                if(dataModel instanceof FieldGridDataModel) {
                    FieldDataProvider latest = ((FieldGridDataModel) dataModel).getProviderAt(rendererInfo.getRow(), rendererInfo.getColumn(), false);
                    if(latest instanceof Resource) {
                        // The model picks the field shown in this cell for the object, so each
                        // column compares its own field.
                        Field field = ((FieldGridDataModel) dataModel).getField(rendererInfo.getRow(), rendererInfo.getColumn(), latest);
                        // Casts the Resource to OrganizedPO to get its counterpart through
                        // getOtherMe.
                        OrganizedPO original = ((OrganizedPO) latest).getOtherMe();
                        if((field != null)&&(original != null)) {
                            // Comparison strategies are tried in order. A DataComparingField's
                            // compareData returns true for equal, so it is negated. A
                            // ComparingField signals a difference with a nonzero result. Otherwise
                            // the fetched values are compared with equals.
                            if(field instanceof DataComparingField) {
                                value = !((DataComparingField)field).compareData(latest, (FieldDataProvider)original);
                            } else if(field instanceof ComparingField) {
                                value = ((ComparingField)field).compare(latest, true, (FieldDataProvider)original) != 0;
                            } else {
                                value = !field.fetchData(sandbox, latest, slot).equals(field.fetchData(sandbox, (FieldDataProvider)original, slot));
                            }
                        } else {
                            // A field without a counterpart object counts as different. A missing
                            // field counts as unchanged.
                            value = (field != null);
                        }
                    }
                    
                }
            }
            return new FieldBooleanData(sandbox, value);
        }
    }

    /**
     * Alternating rows field to be used for zebra striping.
     */
    public static class IsAlternatingRow extends NonPermananentField {
        public static final long serialVersionUID = 12545456757578688L;

        public IsAlternatingRow() {
        }

        public IsAlternatingRow(Sandbox sandbox, int fieldDataProviderId, int fieldId) {
            super(fieldDataProviderId, fieldId, 
                    1, 
                    resourceBundle,
                    "AlternatingRowField",
                    null,
                    new FieldIntegerData(sandbox),
                    FieldDataOperator.getParentOperator());
            setOptionOne(true);
        }

        /**
         * Compute the alternating row value from the GridCellRendererInfo
         */
        @Override
        public FieldData fetchData(
            FieldSandbox sandbox,
            FieldDataProvider provider, 
            Slot slot) {
            // Stays 0 for untagged providers and for models that offer neither display options nor
            // report levels.
            int value  = 0;
            GridCellRendererInfo rendererInfo = getRendererInfo(provider);
            if(rendererInfo != null) {
                GridDisplayOptions opts = getDisplayOptions(provider);
                if(opts != null) { 
                    if(opts.isAlternateRows()) {
                        // Row parity: row 4 gives 0 and row 5 gives 1. Java's remainder keeps the
                        // sign, so header row -1 gives -1.
                        value = rendererInfo.getRow() % 2;
                    }
                } else if(rendererInfo.getGrid() != null) {
                    GridDataModel dataModel = rendererInfo.getGrid().getDataModel();
                    if(dataModel instanceof ReportGrid.ReportFieldDataModel) {
                        // For report grids the value is the row's level from the report model
                        // rather than a parity.
                        value = ((ReportGrid.ReportFieldDataModel)dataModel).getLevel(rendererInfo.getRow());
                    }
                }
            }
            return new FieldIntegerData(sandbox, value);
        }
    }

    /**
     * Field to return the outline level provided by the row data model. Rows without one
     * get the outline level -1.
     */
    public static class OutlineLevelField extends NonPermananentField {
        public static final long serialVersionUID = 12545456757578688L;

        public OutlineLevelField() {
        }

        public OutlineLevelField(Sandbox sandbox, int fieldDataProviderId, int fieldId) {
            super(fieldDataProviderId, fieldId, 
                    1, 
                    resourceBundle,
                    "OutlineLevelField",
                    null,
                    new FieldIntegerData(sandbox),
                    FieldDataOperator.getParentOperator());
            setOptionOne(true);
        }

        /**
         * Fetch the outline level of the row object
         */
        @Override
        public FieldData fetchData(
            FieldSandbox sandbox,
            FieldDataProvider provider, 
            Slot slot) {
            // -1 is returned for untagged providers, header rows with negative indexes, and row
            // data that has no outline level.
            int value  = -1;
            GridCellRendererInfo rendererInfo = getRendererInfo(provider);
            if((rendererInfo != null)&&(rendererInfo.getRow() >= 0)) {
                GridDataModel dataModel = rendererInfo.getGrid().getDataModel();
                if(dataModel instanceof GridRowDataModel) {
                    // The row object is asked directly, so every cell in a row reports the same
                    // level.
                    Object rowData = ((GridRowDataModel)dataModel).getRowData(rendererInfo.getRow());
                    if(rowData instanceof OutlineLevelProvider) {
                        value = ((OutlineLevelProvider)rowData).getOutlineLevel();
                    }
                }
            }
            return new FieldIntegerData(sandbox, value);
        }
    }

    /**
     * True if the row object is a work package. Only tasks can be work packages.
     */
    public static class IsWorkPackageRowField extends IsFDPRowField {
        /**
         * Reuses IsFDPRowField's setup with target provider 2 but decides by the task's own flag.
         */
        public IsWorkPackageRowField() {
        }

        public IsWorkPackageRowField(Sandbox sandbox, int fieldDataProviderId, int fieldId) {
            // The super constructor builds a label from provider 2. The next line replaces it with
            // a localized name.
            super(sandbox, fieldDataProviderId, fieldId, 2);
            setLocalizedName(resourceBundle, "IsWorkPackageRowField");
        }

        @Override
        public FieldData fetchData(
                FieldSandbox sandbox,
                FieldDataProvider provider, 
                Slot slot) {
            
            FieldDataProvider target = resolveProvider(provider);
            // False for any non-Task object, including null; a Task counts only if isWorkPackage
            // is true.
            boolean value = (target instanceof Task) && (((Task)target).isWorkPackage());
            return new FieldBooleanData(sandbox, value);
        }

        @Override
        public Object resolveSelf(FieldSandbox sandbox) {
            // Skips IsFDPRowField's label refresh, so the localized name set in the constructor is
            // not overwritten by the provider-based text.
            return this;
        }
    }

    /**
     * True if the row object is of a certain FieldDataProvider kind.
     */
    public static class IsFDPRowField extends NonPermananentField {
        public static final long serialVersionUID = 12545456757578688L;

        public IsFDPRowField() {
        }

        /**
         * Id of the provider this field tests for. It is written after the superclass state in
         * writeExternal and read back in the same order.
         */
        public int targetProviderId;
        
        public IsFDPRowField(Sandbox sandbox, int fieldDataProviderId, int fieldId, int targetProviderId) {
            // No bundle and an empty base text are passed; the label is set below as formatted
            // default text instead.
            super(fieldDataProviderId, fieldId, 
                    1, 
                    null,
                    "",
                    null,
                    new FieldBooleanData(sandbox),
                    FieldDataOperator.getParentOperator());
            FieldListProvider guide = sandbox.getFieldListProvider2(targetProviderId);
            // The looked-up provider is the format argument, so its toString fills the pattern
            // from the bundle.
            setDefaultText(MessageFormat.format(resourceBundle.getString("IsFDPRowField"), guide));
            this.targetProviderId = targetProviderId;
            setOptionOne(true);
        }

        @Override
        public FieldData fetchData(
                FieldSandbox sandbox,
                FieldDataProvider provider, 
                Slot slot) {
            
            FieldDataProvider target = resolveProvider(provider);
            // Compares provider ids: with targetProviderId 1, a row showing an object of provider
            // 2 gives false.
            boolean value = (target != null)&&(target.getFieldDataProviderId() == targetProviderId);
            return new FieldBooleanData(sandbox, value);
        }

        @Override
        public Object resolveSelf(FieldSandbox s) {
            // Refreshes the label from the provider's current name; if that provider is gone, the
            // previous text is kept. The cast assumes the FieldSandbox is a Sandbox.
            FieldListProvider guide = ((Sandbox)s).getFieldListProvider2(targetProviderId);
            if(guide != null) setDefaultText(MessageFormat.format(resourceBundle.getString("IsFDPRowField"), guide));
            return this;
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            super.writeExternal(out);
            // Must come after super.writeExternal, matching readExternal below; changing either
            // order misaligns the stream.
            out.writeInt(targetProviderId);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            super.readExternal(in);
            targetProviderId = in.readInt();
        }


    }

    /**
     * A ReferenceField to the objects of any FieldListProvider, resolved from the row object
     */
    public static class AnyReferenceField extends ReferenceField {
        /**
         * Id of the FieldListProvider whose objects this field reaches. It is serialized, remapped
         * by remapIds and re-resolved by name in resolveSelf.
         */
        public int providerId5;
        public static final long serialVersionUID = -7876396644591984400L;

        public AnyReferenceField() {
        }

        public AnyReferenceField(Sandbox sandbox, int fieldDataProviderId, int fieldId, FieldListProvider referenceObject) {
            // Flags 16 and a base text of the form "[name]". resolveSelf strips the brackets from
            // that text to find the provider when its id is no longer known.
            super(fieldDataProviderId, fieldId, 
                    16, 
                    null,
                    "[" + referenceObject.toString() + "]",
                    new FieldReferenceData(sandbox),
                    FieldDataOperator.getParentOperator());
            providerId5 = referenceObject.getFieldDataProviderId();
        }


        @Override
        public boolean validateWith(FieldSandbox s, HashSet events) {
            // Refreshes the bracketed label from the provider's current name and reports success
            // regardless of the superclass result.
            super.validateWith(s, events);
            FieldListProvider referenceObject = ((Sandbox)s).getFieldListProviderById(providerId5);
            if(referenceObject != null) setDefaultText("[" + referenceObject.toString() + "]");
            return true;
        }

        @Override
        public boolean remapIds(Map newMap, Set visited) {
            // The visited set lets each field remap only once per pass; a repeat visit returns
            // false. If newMap maps old id 7 to 12, providerId5 becomes 12, and ids absent from
            // the map are left unchanged.
            if(!visited.contains(this)) {
                Long newKey = (Long)newMap.get(Util.toKey((long)providerId5));
                if(newKey != null) providerId5 = newKey.intValue();
                visited.add(this);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean isLoop() {
            return false;
        }

        @Override
        public Object resolveTarget(FieldSandbox sandbox, FieldDataProvider container) {
            // When the displayed object already belongs to the referenced provider, it is the
            // target itself. Otherwise FieldIteratorProvider searches from it, possibly null, for
            // the related object of that provider. Example: a row showing a task of provider 2
            // with providerId5 5 resolves through provider 5.
            FieldDataProvider realContainer = GridInfoFieldProvider.resolveProvider(container);
            if((realContainer == null)||(providerId5 != realContainer.getFieldDataProviderId())) {
                realContainer = FieldIteratorProvider.resolveFieldDataProvider((Sandbox)sandbox, realContainer, providerId5);
            }
            return realContainer;
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox) {
            // Exposes the referenced provider's fields so the reference can be followed into them.
            // Returns null for a non-Sandbox or a provider id that is no longer registered.
            if(sandbox instanceof Sandbox) {
                FieldListProvider referenceObject = ((Sandbox)sandbox).getFieldListProviderById(providerId5);
                if(referenceObject !=null) {
                    return referenceObject.getFields();
                }
            }
            return null;
        }

        @Override
        public Object resolveSelf(FieldSandbox s) {
            // Looks up by id first. The name fallback below assumes the base name is at least two
            // characters long.
            FieldListProvider referenceObject = ((Sandbox)s).getFieldListProviderById(providerId5);
            if(referenceObject != null) {
                setDefaultText("[" + referenceObject.toString() + "]");
            } else {
                // The base name has the form "[name]"; look the provider up by that name
                String oldName = getBaseName();
                oldName = oldName.substring(1, oldName.length()-1);
                referenceObject = ((Sandbox)s).getFieldListProviderByName(oldName);
                if(referenceObject != null) {
                    // Adopts the id of the provider found by name, so later lookups by id succeed.
                    providerId5 = referenceObject.getFieldDataProviderId();
                }
            }
            return this;
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            super.writeExternal(out);
            // Ordering matches readExternal: superclass state first, then the provider id.
            out.writeInt(providerId5);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            super.readExternal(in);
            providerId5 = in.readInt();
        }
    }

    /**
     * Field to return the category of the object being displayed in this row.
     */
    public static class CategoryField extends NonPermananentField implements ValueMapProvider {
        public static final long serialVersionUID = 12545456757578688L;
        /**
         * Sandbox used by getValueMap. It is set at construction and in resolveSelf, and falls
         * back to Util.getCurrentSandbox when still null.
         */
        public Sandbox sandbox;
    
        public CategoryField() {
        }
    
        public CategoryField(Sandbox sandbox, int fieldDataProviderId, int fieldId) {
            super(fieldDataProviderId, fieldId, 
                    1, 
                    resourceBundle,
                    "CategoryField",
                    null,
                    new FieldStringData(sandbox),
                    FieldDataOperator.getParentOperator());
            setOptionOne(true);
            this.sandbox = sandbox;
        }

        @Override
        public Object resolveSelf(FieldSandbox sandbox) {
            this.sandbox = (Sandbox)sandbox;
            return this;
        }

        @Override
        public List getValueList() {
            Map valueMap = getValueMap();
            LinkedNodeList list = new LinkedNodeList();
            list.addAll(valueMap.values());
            return list;
        }

        @Override
        public Map getValueMap() {
            // Maps each provider id (autoboxed Integer) to its name. Without any sandbox the map
            // is empty.
            HashMap dummyValues = new HashMap();
            if(sandbox == null) sandbox = Util.getCurrentSandbox();
            if(sandbox != null) { 
                ExtIterator iterator = sandbox.getProviderIterator();
                iterator.reset();
                while(iterator.hasNext()) {
                    FieldListProvider provider = (FieldListProvider)iterator.next();
                    dummyValues.put(provider.getFieldDataProviderId(), provider.toString());
                }
            }
            return dummyValues;
        }

        /**
         * Fetch the category of the displayed object
         */
        @Override
        public FieldData fetchData(
            FieldSandbox sandbox,
            FieldDataProvider provider, 
            Slot slot) {
            FieldDataProvider target = resolveProvider(provider);
            if(target != null) {
                int value = target.getFieldDataProviderId();
                FieldListProvider guide = ((Sandbox)sandbox).getFieldListProviderById(value);
                // WithID carries the provider id alongside the name, matching the keys of
                // getValueMap.
                if(guide != null) return new FieldStringData.WithID(sandbox, guide.toString(), value);
            }
            // An empty string is used when nothing is displayed or the provider id is not
            // registered.
            return new FieldStringData(sandbox, "");
        }
    }

    /**
     * Column number
     */
    public static class ColumnNumberField extends NonPermananentField {
        public static final long serialVersionUID = 12545456757578688L;
    
        public ColumnNumberField() {
        }
    
        public ColumnNumberField(Sandbox sandbox, int fieldDataProviderId, int fieldId) {
            super(fieldDataProviderId, fieldId, 
                    1, 
                    resourceBundle,
                    "ColumnNumberField",
                    null,
                    new FieldIntegerData(sandbox),
                    FieldDataOperator.getParentOperator());
            setOptionOne(true);
        }
    
        /**
         * Fetch the column number from the GridCellRendererInfo
         */
        @Override
        public FieldData fetchData(
            FieldSandbox sandbox,
            FieldDataProvider provider, 
            Slot slot) {
            GridCellRendererInfo rendererInfo = getRendererInfo(provider);
            // Returns the cell's column index, such as 3, or -2 when the provider is not an
            // InfoFDP.
            int value = (rendererInfo != null) ? rendererInfo.getColumn() : -2;
            return new FieldIntegerData(sandbox, value);
        }
    }

    /**
     * Row number
     */
    public static class RowNumberField extends NonPermananentField {
        public static final long serialVersionUID = 12545456757578688L;
    
        public RowNumberField() {
        }
    
        public RowNumberField(Sandbox sandbox, int fieldDataProviderId, int fieldId) {
            super(fieldDataProviderId, fieldId, 
                    1, 
                    resourceBundle,
                    "RowNumberField",
                    null,
                    new FieldIntegerData(sandbox),
                    FieldDataOperator.getParentOperator());
            setOptionOne(true);
        }
    
        /**
         * Fetch the row number from the GridCellRendererInfo
         */
        @Override
        public FieldData fetchData(
            FieldSandbox sandbox,
            FieldDataProvider provider, 
            Slot slot) {
            GridCellRendererInfo rendererInfo = getRendererInfo(provider);
            // Returns the cell's row index, such as 7, or -2 when the provider is not an InfoFDP;
            // header rows are negative.
            int value = (rendererInfo != null) ? rendererInfo.getRow() : -2;
            return new FieldIntegerData(sandbox, value);
        }
    }
}
