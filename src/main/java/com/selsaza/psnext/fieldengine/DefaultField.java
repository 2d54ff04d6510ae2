/*
 * DefaultField is the common base for concrete fields: it holds a field's naming, formatting,
 * operator, default value provider, access list, expression and database column, and serializes
 * them in a versioned Externalizable form. Naming comes from a resource bundle plus key, from a
 * custom name, or from export or field items, and feeds labels, tooltips and tag names. Values are
 * read through a chain (getData, then computeData, then getFieldData, then the value provider),
 * which subclasses cut into by overriding one step. Calling validateWith after loading resolves
 * formats, value providers, the access list, the expression and the column against a sandbox. When
 * the expression yields list data, the grid editor and renderer switch to list or combo forms.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBSchema;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.CategoryTreeBrowseDialog;
import com.selsaza.psnext.framework.ConvertableStyledDocument;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SandboxSnapshotProcessor;
import com.selsaza.psnext.help.Help;
import com.selsaza.psnext.help.ToolTipProvider;
import com.selsaza.psnext.importexport.XMLExportNode;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.NullFDPGridCellTextEditor;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IndirectExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SuppressableValues;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;

public abstract class DefaultField extends Field implements Externalizable, ToolTipProvider, Cloneable {
    /**
     * Shared bundle for this class's own messages, such as the self-reference, truncation and
     * rejection texts, as distinct from the per-field bundle held in the bundle field.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("fieldengine.DefaultField");

    public static final long serialVersionUID = -1372900529262257171L;
    /**
     * Default operator for the field. setOperator only stores a non-null operator, and only stores
     * one with code 2 when the field has a blank option. The nested subclasses bypass that check.
     */
    public FieldDataOperator operator;
    /**
     * The field's own format. Null means the format is taken from the field data, then from the
     * expression, then from a default (see getDefaultFormat and isFormatCloned).
     */
    private FieldFormat format;
    /**
     * Resource key of the field's name. It is looked up in bundle when bundle is set, and is the
     * literal name when bundle is null (see getBaseName).
     */
    private String key;

    /**
     * Text looked up from the bundle under the key by initBundle. It is copied by the copy
     * constructor but not by applyFrom.
     */
    public transient String caption = null;
    /**
     * Base name of the bundle recorded by setBundleKey and setLocalizedName. It is passed to
     * Help.getTipText when a tooltip is built.
     */
    public transient String baseName = null;
    public ResourceBundle bundle;
    public transient String tipKey = null;
    /**
     * Cached tooltip built lazily by getToolTipText. validateWith and setIdentifier reset it to
     * null so it is rebuilt.
     */
    public transient String tooltipText = null;

    /**
     * Cleared together with resolvedField whenever the field's identity or name changes.
     */
    private Field cachedField = null;
    private String customName;
    /**
     * Lazily created dummy returned by getReference. It is dropped on setFieldData, applyFrom and
     * setDefaultText so a fresh dummy reflects the new state.
     */
    public Field resolvedField = null;
    /**
     * Database column the field's values are persisted in, or null. Its presence decides
     * getSqlData, isExposable, the text fitting in adjustText and fitToColumn, and whether version
     * 8 is serialized.
     */
    public ColDef colDef;
    public ConvertableStyledDocument document;
    /**
     * Source of the computed value (see computeData) and of the default. resolveReferences may
     * drop it or replace it with a validated field.
     */
    private DefaultValueProvider valueProvider;
    private FieldACL acl;

    /**
     * When set, the export node's display name, enabled flag and clear flag override the field
     * item's naming, display and precomputed answers.
     */
    private transient XMLExportNode exportNode;
    /**
     * Per-field export and display settings: names, formats, alignment, sortability and active
     * flag. Most display getters fall back to defaults when it is null.
     */
    private transient XMLFieldItem fieldItem;
    public ExpressionField expression;
    /**
     * Only filled from streams older than version 1, which carry an int in place of the access
     * list.
     */
    private int legacyFlags;
    private transient FieldSandbox fieldSandbox;
    /** The field that took this field's place in its field list (see DefaultFieldListProvider.replaceField). */
    private transient Field replacement;
    /** See getReadOnceValue. */
    private transient FieldData readOnceValue;

    public DefaultField() {
        // Builds an empty field with provider and field id -1, no flags and no bundle, using the
        // seven-argument constructor.
        this(-1, -1, 0, null, "", null, null);
    }

    public DefaultField(int providerId, int fieldId, int flags, ResourceBundle bundle, String key, XMLFieldItem fieldItem, FieldData fieldData, FieldDataOperator operator, FieldFormat format) {
        super(providerId, fieldId, flags, fieldData);
        // Runs before the other assignments so key and bundle are settled first. Also sets caption
        // and the tooltip key when a bundle is given.
        initBundle(bundle, key);
        this.operator = operator;
        this.format = format;
        this.fieldItem = fieldItem;
        this.customName = null;
        this.valueProvider = null;
        this.acl = null;
        this.expression = null;
        this.legacyFlags = 0;
        this.document = null;
    }

    public DefaultField(int providerId, int fieldId, int flags, ResourceBundle bundle, String key, FieldData fieldData, FieldDataOperator operator, FieldFormat format) {
        this(providerId, fieldId, flags, bundle, key, null, fieldData, operator, format);
    }

    public DefaultField(int providerId, int fieldId, int flags, ResourceBundle bundle, String key, XMLFieldItem fieldItem, FieldData fieldData, FieldDataOperator operator) {
        this(providerId, fieldId, flags, bundle, key, fieldItem, fieldData, operator, null);
    }

    public DefaultField(int providerId, int fieldId, int flags, ResourceBundle bundle, String key, FieldData fieldData, FieldDataOperator operator) {
        this(providerId, fieldId, flags, bundle, key, (XMLFieldItem) null, fieldData, operator, (FieldFormat) null);
    }

    /**
     * Copy constructor. Format, value provider, access list and expression are cloned so edits to
     * the copy don't reach the original. Operator, bundle, column and document are shared by
     * reference. fieldItem, exportNode, legacyFlags, calculated and readOnly are not copied and
     * keep their initial values.
     */
    public DefaultField(DefaultField field) {
        super(field);
        key = field.key;
        bundle = field.bundle;
        operator = field.operator;
        format = field.format != null ? (FieldFormat) field.format.clone() : null;
        caption = field.caption;
        customName = field.customName;
        colDef = field.colDef;
        valueProvider = field.valueProvider != null ? (DefaultValueProvider) field.valueProvider.clone() : null;
        acl = field.acl != null ? (FieldACL) field.acl.clone() : null;
        expression = field.expression != null ? (ExpressionField) field.expression.clone() : null;
        baseName = field.baseName;
        tipKey = field.tipKey;
        tooltipText = field.tooltipText;
        document = field.document;
    }

    /**
     * Lets callers holding an interface type get the Field view of this object.
     */
    public Field asField() {
        return this;
    }

    /**
     * Subclasses much override hashCode method in sync with this method, if this method is changed.
     * 
     * @undoc
     */
    @Override
    public boolean equals(Object o) {
        // Equality first requires Field.equals to hold. A field with a non-negative id is then
        // equal on that alone. A field with a negative id also needs a DefaultField with the same
        // key and customName, where null matches only null.
        if (this == o) {
            return true;
        }
        if (!(o instanceof Field)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        // For a non-negative id, super.equals is taken as having already compared what identifies
        // the field, so key and name differences are ignored.
        if (getFieldId() >= 0) {
            return true;
        }
        if (!(o instanceof DefaultField)) {
            return false;
        }
        DefaultField that = (DefaultField) o;
        if (this.key != null) {
            if (!this.key.equals(that.key)) {
                return false;
            }
        } else {
            if (that.key != null) {
                return false;
            }
        }
        if (this.customName != null) {
            if (!this.customName.equals(that.customName)) {
                return false;
            }
        } else {
            if (that.customName != null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        writeFields(out);
    }

    /**
     * Stream layout: version int, Field's state, operator code (-1 for none), format, key,
     * customName, acl, valueProvider. Version 8 then adds the column name, index name and length
     * when there is a column, followed by the expression and the document.
     */
    public void writeFields(ObjectOutput out) throws IOException {
        String colName = null;
        // Only a non-view column that is mappable or indexed is persisted. Other columns are
        // written as absent, and readFields then builds none.
        if (colDef != null) {
            if (!(colDef.isViewField()) && (colDef.isMappable() || colDef.isIndexed())) {
                colName = colDef.getUnquotedName();
            }
        }
        // Only versions 1 and 8 are ever written. Version 1 is used when there is neither a
        // persisted column, an expression nor a document, which keeps that stream short.
        int version = 1;
        if (colName != null || expression != null || document != null) {
            version = 8;
        }
        out.writeInt(version);
        // Field's own state comes right after the version so readFields can restore getFieldData
        // and getProviderId before it builds a ColDef.
        super.writeExternal(out);
        out.writeInt(getOperatorCode());
        out.writeObject(format);
        out.writeObject(key);
        out.writeObject(customName);
        out.writeObject(acl);
        out.writeObject(valueProvider);
        if (version > 1) {
            out.writeObject(colName);
            if (colName != null) {
                out.writeObject(colDef.getIndexName());
                out.writeInt(colDef.getColLength());
            }
            out.writeObject(expression);
            out.writeObject(document);
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        readFields(in);
    }

    /**
     * Reads streams of versions 0 through 8. Each version adds data: version 0 has legacy flags in
     * place of an acl, 2 adds a column, 3 and 4 add index and length info, 5 adds an index name, 6
     * an expression, 7 an unused object and 8 a document.
     */
    public void readFields(ObjectInput in) throws IOException, ClassNotFoundException {
        int version = in.readInt();
        super.readExternal(in);
        // The operator is rebuilt from its code. -1 is what writeFields stores when there is no
        // operator.
        operator = FieldDataOperator.getOperator(in.readInt());
        format = (FieldFormat) in.readObject();
        key = (String) in.readObject();
        customName = (String) in.readObject();
        if (version >= 1) {
            acl = (FieldACL) in.readObject();
        } else {
            legacyFlags = in.readInt();
        }
        valueProvider = (DefaultValueProvider) in.readObject();
        if (version >= 2) {
            String colName = (String) in.readObject();
            if (colName != null) {
                // Per-version defaults. Versions 2 and earlier imply an indexed column of default
                // length. From version 5 the index name alone decides indexing, through
                // ColDef.isIndexed.
                boolean isIndexed = true;
                int colLength = -1;
                String indexName = null;
                if (version == 3) {
                    isIndexed = in.readBoolean();
                } else if (version == 4) {
                    isIndexed = in.readBoolean();
                    colLength = in.readInt();
                } else if (version >= 5) {
                    indexName = (String) in.readObject();
                    isIndexed = false;
                    colLength = in.readInt();
                }
                // The column's SQL type is not in the stream. It is derived from the field data
                // already read by super.readExternal, with 0 when there is none.
                int colType = 0;
                if (getFieldData() != null) {
                    colType = getFieldData().getSqlType();
                }
                String tableName = "";
                // The table name comes from FieldListProvider.tableNames only for provider ids 0
                // to 34. Any other id, or a null entry, leaves the name empty.
                if (getProviderId() >= 0 && getProviderId() <= 34) {
                    tableName = FieldListProvider.tableNames[getProviderId()];
                    if (tableName == null) {
                        tableName = "";
                    }
                }
                // A length of -1 (unknown, from versions up to 3) is replaced by the default
                // precision of the column's SQL type.
                if (colLength == -1) {
                    colLength = DBSchema.getSqlTypePrecision(colType);
                }

                colDef = new ColDef(colName, colType, colLength, tableName, 32);
                if (indexName != null) {
                    colDef.setIndexName(indexName);
                    isIndexed = colDef.isIndexed();
                }
                if (isIndexed) {
                    colDef.setIndexedRaw(true);
                }
            }
            // For version 7 the expression is still read, and then one more object is consumed and
            // discarded, so the stream stays aligned.
            if (version > 5) {
                expression = (ExpressionField) in.readObject();
            }

            if (version > 7) {
                document = (ConvertableStyledDocument) in.readObject();
            } else if (version > 6) {
                // skip an object that is no longer used
                in.readObject();
            }
        }
    }

    /**
     * Return the Column definition for this field.
     * 
     * @return the Column definition for this field, or null if none exists
     */
    public ColDef getColDef() {
        return colDef;
    }

    /** The field's data when its values are stored in a database column (see {@link Field#getSqlData()}). */
    @Override
    public FieldData getSqlData() {
        // A field without a column reports no SQL data even though it has field data.
        return colDef != null ? getFieldData() : null;
    }

    /** Whether the field's values form a hierarchy (organizations, category trees). */
    public boolean isHierarchical() {
        return false;
    }

    /**
     * The full hierarchy path of the provider's value, shown where the cell only shows the leaf;
     * null for a field whose values are not hierarchical.
     */
    public String getDisplayPath(FieldDataProvider provider, Slot slot) {
        return null;
    }

    /**
     * Cuts a text value to the length of the field's stored column. The same String object is
     * returned when it already fits (or the field has no column).
     */
    public String adjustText(String text) {
        // Cuts by character count, not bytes. For example, with a column length of 5, "abcdefg"
        // becomes "abcde". A length of 0 or less means no limit. fitToColumn is the byte-based
        // counterpart.
        if (text != null && colDef != null) {
            int max = colDef.getColLength();
            if (max > 0 && text.length() > max) {
                return text.substring(0, max);
            }
        }
        return text;
    }

    public ColDef getColumnDef() {
        return getColDef();
    }

    public ColDef getColumnDefinition() {
        return getColDef();
    }

    /**
     * Set the ColDef.
     * 
     * @param colDef
     *            to set
     * @undoc
     */
    public void setColDef(ColDef colDef) {
        this.colDef = colDef;
    }

    public ColDef getColumn() {
        return colDef;
    }

    /** The column the field is exposed (stored) in, null if none. */
    public ColDef getExposedColumn() {
        return colDef;
    }

    public void setExposedColumn(ColDef colDef) {
        setColDef(colDef);
    }

    /** Whether the field's value is stored in a column of its own (an exposed field). */
    @Override
    public boolean isExposable() {
        return getExposedColumn() != null;
    }

    /** The name of the field in email template tags (after the provider's tag). */
    public String getTagName(boolean schemaMode, boolean upperCase) {
        return getCaseName(schemaMode, upperCase);
    }

    /**
     * Create a ColDef and associate it with this field.
     * 
     * @param fp
     *            the FieldListProvider to query for the context
     * @param columnName
     *            if null, a name will be generated
     * @param columnType
     *            the data type of the column
     * @param isIndexed
     *            true iff an index is to be created on the col
     */
    public ColDef createColDef(FieldListProvider fp, String columnName, int columnType, boolean isIndexed) {
        // A null or empty name is replaced by the field's column name made unique within the
        // provider. The length is the default precision of the SQL type.
        if (columnName == null || columnName.length() < 1) {
            columnName = uniqueAgainstProvider(fp, getColumnName());
        }
        int colLength = DBSchema.getSqlTypePrecision(columnType);
        ColDef newColDef = new ColDef(columnName, columnType, colLength, fp.getTableName(), 32);

        newColDef.setIndexed(isIndexed);
        // The new column is attached at once, replacing any earlier ColDef on the field.
        newColDef.setEditMode(3);

        setColDef(newColDef);

        return newColDef;
    }

    @Override
    public void setFieldData(FieldData data) {
        // A change of data type invalidates the cached dummy reference, which was built from the
        // old data.
        super.setFieldData(data);
        this.resolvedField = null;
    }

    @Override
    public FieldData computeData(FieldSandbox sandbox) {
        // Without a value provider the field computes nothing and returns null. This is the last
        // step of the getData chain.
        if (valueProvider != null) {
            return valueProvider.getValue2((Sandbox) sandbox);
        }
        return null;
    }

    @Override
    public DefaultValueProvider getDefaultProvider() {
        // A value provider that is itself field data is given the field's current default format
        // before it is handed out. Any other provider is returned unchanged.
        if (valueProvider instanceof FieldData) {
            ((FieldData) valueProvider).setFormat(getDefaultFormat());
            return valueProvider;
        } else {
            return valueProvider;
        }

    }

    @Override
    public void setDefaultProvider(DefaultValueProvider vp) {
        valueProvider = vp;
    }

    /**
     * Minimal concrete subclass. It stores any operator without the blank-option check and fetches
     * no data.
     */
    public static class MinimumSerializableInfo extends DefaultField {
        public static final long serialVersionUID = 3044542751988068870L;

        @Override
        public void setOperator(FieldDataOperator operator) {
            this.operator = operator;
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot) {
            return null;
        }

    }

    public static class GenericDefaultField extends DefaultField {
        public static final long serialVersionUID = 385757209305097860L;

        public GenericDefaultField() {
            super();
        }

        public GenericDefaultField(Field field) {
            super(field, true);
        }

        @Override
        public void setOperator(FieldDataOperator operator) {
            this.operator = operator;
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider, Slot slot) {
            return null;
        }

    }

    public Field asGeneric() {
        // Fields with an id of 100000000 or more are returned as they are. Any other field is
        // copied into a GenericDefaultField.
        if (getFieldId() >= 100000000) {
            return this;
        }
        return new GenericDefaultField(this);
    }

    public Field createDummy() {
        return DummyField.create(this);
    }

    @Override
    public Field getReference() {
        // Created on first use and reused until one of the state changes that reset resolvedField.
        if (this.resolvedField == null) {
            this.resolvedField = createDummy();
        }
        return resolvedField;
    }

    /**
     * Builds from another field's ids, flags and data and then copies the rest with applyFrom. The
     * boolean only tells this constructor apart from the copy constructor.
     */
    public DefaultField(Field field, boolean ignored) {
        super(field.getProviderId(), field.getFieldId(), field.getFlags(), field.getFieldData());
        applyFrom(field);
    }

    @Override
    public void applyFrom(Field field) {
        super.applyFrom(field);
        DefaultField defField = (DefaultField) field;
        // key, bundle, caption and tooltip text are not copied
        customName = defField.customName;
        acl = defField.acl;
        expression = defField.expression;
        legacyFlags = defField.legacyFlags;
        format = defField.format;
        valueProvider = defField.valueProvider;
        setBitSet(defField.toBitSet());
        // Column merge: another field's mappable column is taken when this field has none, and
        // otherwise only its index name is taken when it is indexed. A non-mappable column counts
        // only when indexed. When the other field has no column, a mappable one here is dropped
        // and a non-mappable one loses its index.
        if (field instanceof DefaultField) {
            ColDef otherColDef = ((DefaultField) field).getColDef();
            if (otherColDef != null) {
                if (otherColDef.isMappable()) {
                    if (getColDef() == null) {
                        setColDef(otherColDef);
                    } else {
                        if (otherColDef.isIndexed()) {
                            getColDef().setIndexName(otherColDef.getIndexName());
                        }
                    }
                } else {
                    if (otherColDef.isIndexed()) {
                        if (getColDef() == null) {
                            setColDef(otherColDef);
                        } else {
                            getColDef().setIndexName(otherColDef.getIndexName());
                        }
                    }
                }
            } else {
                if (colDef != null) {
                    if (colDef.isMappable()) {
                        // Drop the colDef
                        colDef = null;
                    } else {
                        if (colDef.isIndexed()) {
                            colDef.setIndexed(false);
                        }
                    }
                }
            }
        }

        // Flags are set before the operator because setOperator's blank-option check may depend on
        // them. The Verify call checks that the current default operator is not one with code 2 on
        // a field without a blank option.
        setFlags(defField.getFlags());
        Verify.isTrue(getDefaultOperator() == null || getDefaultOperator().getCode() != 2 || hasBlankOption());
        setOperator(defField.operator);

        // The cached dummy and field are reset because name, flags and data may all have changed.
        cachedField = null;
        resolvedField = null;
    }

    private int getOperatorCode() {
        if (operator != null) {
            return operator.getCode();
        }
        return -1;
    }

    @Override
    public FieldDataOperator getDefaultOperator() {
        return operator;
    }

    @Override
    public void setOperator(FieldDataOperator operator) {
        // A null operator is ignored and the current one kept. Code 2 is only accepted on a field
        // with a blank option.
        if (operator != null && (operator.getCode() != 2 || hasBlankOption())) {
            this.operator = operator;
        }
    }

    @Override
    public FieldFormat getDefaultFormat() {
        // the fieldData of a field is the best source for the format,
        // unless this field has a format of its own
        if (format == null) {
            // Fallback order when the field has no format of its own: the field data's format,
            // then the expression's data format, then the default format of a copy of the data.
            // For example, a field with no format whose data has none but whose expression data
            // carries a format uses the expression's format.
            FieldFormat ff = getFieldData().getFormat();
            if (ff != null) {
                return ff;
            }
            if ((this.getExpressionField() != null)) {
                ff = this.getExpressionField().getFieldData().getFormat();
                if (ff != null) {
                    return ff;
                }
            }
            // fall back to a default format
            return getDataCopy().getDefaultFormat();
        }
        return format;
    }

    /**
     * True if this field has no format of its own and relies on the field data format for
     * formatting.
     * 
     * @undoc
     */
    @Override
    public boolean isFormatCloned() {
        return format == null;
    }

    @Override
    public void setFormat(FieldFormat format) {
        this.format = format;
    }

    @Override
    public void setDefaultText(String str) {
        // Replaces the name with a literal text: the bundle is cleared so getBaseName returns the
        // string itself. The caches are reset because they were built under the old name.
        this.key = str;
        this.bundle = null;
        this.cachedField = null;
        this.resolvedField = null;
    }

    /**
     * Set the display label. If set, the display label is associated with the field instance.
     */
    public void setName(String name) {
        setDefaultText(name);
    }

    /**
     * Get the identifier for ToolTipFactory.
     * 
     * @return identifier for component-specific tooltip
     * @undoc
     */
    public String getTipKey() {
        return tipKey;
    }

    /**
     * Whether the field's data for the item (read over the providers with the operator, as
     * computeSlot does) extends into the slot; with no slot any extent counts.
     */
    public boolean coversSlot(Sandbox sandbox, FieldDataProvider item, Slot slot,
            ExtIterator providers, FieldDataOperator operator) {
        // computeSlot gives the extent of the item's data. Having no extent means the slot is not
        // covered, and a null slot is covered by any extent.
        Slot extent = computeSlot(sandbox, item, providers, operator);
        if (extent == null) {
            return false;
        }
        return slot == null || extent.overlaps(slot.getStart(), slot.getEnd());
    }

    /**
     * Sets the identifier for ToolTipFactory (see getTipKey); a copied field is given null so it
     * does not share the original's component tooltip. The cached tooltip is rebuilt.
     */
    public void setIdentifier(String identifier) {
        // Resetting the cached tooltip makes getToolTipText look it up again under the new key.
        this.tipKey = identifier;
        this.tooltipText = null;
    }

    /**
     * Set display label.
     * 
     * @undoc
     */
    @Override
    public void setLabel(String label) {
        super.setLabel(label);
        // A plain label, one with no dot, re-records the bundle base name with the existing tip
        // key. setBundleKey does nothing if either is null.
        if (label != null && label.length() > 0 && label.indexOf('.') == -1) {
            setBundleKey(bundle, tipKey);
        }
    }

    /**
     * Set a localized display label; a field without a name of its own takes it from the bundle
     * under that key (getBaseName). The bundle's base name is remembered and the tooltip text is
     * taken from the bundle if it has one.
     * 
     * @param bundle
     * @param name
     * @undoc
     */
    @Override
    public void setLocalizedName(ResourceBundle bundle, String name) {
        // The key and bundle are only taken when the field has no key yet, so a name set earlier
        // wins.
        super.setLabel(name);
        if (key == null || key.length() == 0) {
            this.key = name;
            this.bundle = bundle;
        }
        if (bundle != null) {
            // The bundle must be an ExtResourceBundle.ForgivingResourceBundle, since the cast
            // throws otherwise.
            this.baseName = ((ExtResourceBundle.ForgivingResourceBundle) bundle).getBaseName();
            if (name != null && name.length() > 0 && name.indexOf('.') == -1) {
                // For a plain name the tooltip comes from the bundle under getTipTitle, for
                // example "Cost_Tip" for "Cost". A value that both starts and ends with "^" is not
                // used, so the tooltip is later looked up through Help.
                String tooltipResName = getTipTitle();
                String tooltipResValue = bundle.getString(tooltipResName);
                if (!tooltipResValue.startsWith("^") || !tooltipResValue.endsWith("^")) {
                    tooltipText = tooltipResValue;
                }
            }
        }
    }

    /**
     * The base name of the ResourceBundle associated with this object
     */
    public String getResourceBaseName() {
        return baseName;
    }

    @Override
    public String getFieldName() {
        return getBaseName();
    }

    /**
     * The Field label
     */
    @Override
    public String getLabel() {
        return super.getLabel();
    }

    public void setTooltipText(String tooltip) {
        tooltipText = tooltip;
    }

    /**
     * The resource key of the tooltip: the label or the tip key with a "_Tip" suffix.
     */
    @Override
    public String getTipTitle() {
        // A non-empty label without a dot is preferred. A dotted or empty label falls back to the
        // tip key, and with neither the result is null.
        if (getLabel() != null && getLabel().length() > 0 && getLabel().indexOf('.') == -1) {
            return getLabel() + "_Tip";
        } else if (tipKey != null) {
            return tipKey + "_Tip";
        }
        return null;
    }

    @Override
    public String getToolTipText() {
        // A document takes priority and is rendered to HTML. Help is consulted only when there is
        // still no text. The result is cached in tooltipText either way.
        if (document != null && tooltipText == null) {
            tooltipText = document.toHtml(true);
        }

        if (tooltipText == null) {
            tooltipText = Help.getTipText(baseName, getTipTitle());
        }
        return tooltipText;
    }

    @Override
    public String formatSlot(FieldDataProvider fieldDataProvider, Slot slot) {
        // Every cell of the field gets the same text, the field's tooltip, whatever the provider
        // or slot.
        return getToolTipText();
    }

    /** Whether the field has a tooltip text. */
    public boolean hasToolTip() {
        String tip = getToolTipText();
        // A tooltip counts only if it is non-empty, so an empty Help result gives false.
        return tip != null && tip.length() > 0;
    }

    /** The tooltip for the provider's cell. */
    public String getToolTip(FieldDataProvider fieldDataProvider, Slot slot) {
        return formatSlot(fieldDataProvider, slot);
    }

    /** Whether the field's grid cell shows a button that opens a chooser dialog. */
    public boolean hasActionButton() {
        return false;
    }

    /** The name of the field's node in an export (as the XML tag name). */
    public String getExportName(boolean isExcel) {
        return getTagName(false, false);
    }

    @Override
    public void setTipTitle(String tipLabel) {
        setTooltipText(tipLabel);
    }

    // The help of a field (HelpProvider) is its name: the text of its key in its bundle.

    @Override
    public String getBundleName() {
        return getResourceBaseName();
    }

    @Override
    public String getHelpKey() {
        return getTipKey();
    }

    @Override
    public String getTitle() {
        return getFieldName();
    }

    /** Sets the field's name to the given text (as a reference field's built title is set). */
    @Override
    public void setTitle(String title) {
        setDefaultText(title);
    }

    /**
     * Remember the bundle's base name and the tooltip key.
     *
     * @undoc
     */
    public void setBundleKey(ResourceBundle bundle, String tipField) {
        // Both arguments must be non-null for anything to be stored. The bundle must be an
        // ExtResourceBundle.ForgivingResourceBundle.
        if (bundle != null && tipField != null) {
            baseName = ((ExtResourceBundle.ForgivingResourceBundle) bundle).getBaseName();
            this.tipKey = tipField;
        }
    }

    @Override
    public ConvertableStyledDocument getDocument() {
        return document;
    }

    @Override
    public void setDocument(ConvertableStyledDocument trd) {
        document = trd;
    }

    /** Whether the value is calculated rather than entered (true unless a subclass says otherwise). */
    private boolean calculated = true;

    /** Set when the value may not be written from the grid or an import. */
    private boolean readOnly;

    @Override
    public boolean isCalculated() {
        return calculated;
    }

    public void setCalculated(boolean calculated) {
        this.calculated = calculated;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /** Whether a value exists for the provider in the slot. */
    public boolean hasData(FieldSandbox sandbox, FieldDataProvider p, Slot slot) {
        try {
            FieldData data = getData(sandbox, p, slot, false);
            return data != null && !data.isEmpty();
        } catch (FieldGetDataException ex) {
            return false;
        }
    }

    /** Whether the values roll up to the parents by the roll-up operator. */
    public boolean supportsRollUp() {
        return getRollUpOperator() != null;
    }

    /** Whether the field keeps time-phased user data of its own (distributed fields override). */
    public boolean hasUserData() {
        return false;
    }

    /** Clears the value of the provider in the slot: a blank value of the field's type is stored. */
    public void clearData(FieldSandbox sandbox, FieldDataProvider p, Slot slot, FieldContext context) throws FieldPutDataException {
        // createData supplies the blank value, which is then written through putData with the
        // normal storing rules.
        putData(sandbox, p, createData(), slot, context);
    }

    @Override
    public void setCaption(String caption) {
    }

    /**
     * Generate and set the stamp caption: a date stamp, the object code and a stamp of the field
     * id.
     * 
     * @undoc
     */
    public void writeStamp(ObjectOutput out, char objectCode) {
        // Works only in client mode. Streams that are snapshot outputs, and fields that have a
        // key, are left untouched.
        if (Util.isClientMode()) {
            if ((out instanceof SandboxSnapshotProcessor.SnapshotOutputStream) || key != null) {
                return;
            }
            int id = getFieldId();
            // Ids above 100000000 are stamped without that offset; for example, 100000042 is
            // encoded as 42.
            if (id > 100000000) {
                id = id - 100000000;
            }
            setCaption(Util.encodeNumber(Util.getCurrentTime(),
                    getProviderId())
                    + objectCode + Util.encodeNumber(id, 62));
        }
    }

    public void setCaptionText(String caption) {
        this.caption = caption;
    }

    /**
     * Set the resource bundle (and key) appropriate for both localization and caption text.
     * 
     * @undoc
     */
    @Override
    public String getKey2() {
        return key;
    }

    public void initBundle(ResourceBundle bundle, String key) {
        // Three cases. With a bundle, key and bundle are stored and the caption is looked up. With
        // only a key, the key becomes a literal name. With neither, the key becomes an empty
        // string and the bundle null.
        if (bundle != null) {
            this.bundle = bundle;
            this.key = key;
            this.caption = ExtResourceBundle.lookupApiString(bundle, key);
        } else if (key != null) {
            this.key = key;
            this.bundle = null;
        } else {
            this.key = "";
            this.bundle = null;
        }
        setBundleKey(bundle, key);
    }

    public String getCaption() {
        return caption;
    }

    /**
     * The display text: the bundle's string for the key, or the key itself if there is no bundle.
     *
     * @undoc
     */
    @Override
    public final String getBaseName() {
        if (bundle != null) {
            return bundle.getString(key);
        } else {
            return key;
        }
    }

    public void setCustomName(String name) {
        // A name made only of whitespace is stored as null, so equals and getAlias treat it as
        // having no custom name.
        if (name != null && name.trim().length() == 0) {
            name = null;
        }
        this.customName = name;
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    @Override
    public Object resolveSelf(FieldSandbox sandbox) {
        // A field with option two set resolves to itself without a lookup. Otherwise the sandbox
        // is searched for a matching field, and failing that the sandbox's unresolvable mode picks
        // between keeping this field, returning a dummy, or returning null.
        if (isOptionTwo()) {
            return this;
        }
        Field matchingField = FieldSandboxUtilities.resolveMatchingField(sandbox, this);
        if (matchingField != null) {
            return matchingField;
        }
        if (sandbox.getUnresolvableMode() == UnresolvableMode.KEEP) {
            return this;
        } else if (sandbox.getUnresolvableMode() == UnresolvableMode.SET_TO_RESOLVABLE_OBJECT) {
            return createDummy();
        } else {
            return null;
        }

    }

    /**
     * Filter method invocable post field-resolution on a Field. Remaps the mappable ColDef to this
     * field's data type, sets the colLength if it is not set and fills in the table name.
     *
     * @param sandbox
     *            the sandbox
     */
    /** Sets the sandbox the field's column definition is being mapped in. */
    /** @return the field that replaced this one in its field list, or null while it is in use */
    public Field getReplacement() {
        return replacement;
    }

    public void setReplacement(Field field) {
        replacement = field;
    }

    public void setFieldSandbox(FieldSandbox sandbox) {
        fieldSandbox = sandbox;
    }

    public FieldSandbox getFieldSandbox() {
        return fieldSandbox;
    }

    public void resolveColDef(FieldSandbox sandbox) {
        // Only mappable columns are refitted. The current name is kept as the old name and the SQL
        // type is taken from the field data, so the column matches this field's type after
        // resolution.
        if (colDef != null && colDef.isMappable()) {
            // Remap to this dbCol
            colDef.setEditMode(1);
            colDef.setOldName(colDef.getUnquotedName());
            colDef.setDataType(getFieldData().getSqlType());

            // Ensure adequate column length
            if (colDef.getColLength() == 0) {
                colDef.setColLength(DBSchema.getSqlTypePrecision(getFieldData().getSqlType()));
            }

            // Ensure table name
            if (colDef.getUnquotedTableName() == null || colDef.getUnquotedTableName().length() < 1) {
                // A missing table name is taken from the table definition for the provider id. If
                // none is found, Verify reports it and the column is removed.
                TableDef tableDef = DBSchema.findTableDefByCode(getProviderId());
                if (tableDef != null) {
                    colDef.setUnquotedTableName(tableDef.getTableName());
                } else {
                    Verify.isTrue(false, "Could not find tabledefinition for " + this + " Coldef dropped.");
                    // Make the Fields colDef nonexistent
                    colDef = null;
                }
            }
        }
    }

    @Override
    public boolean remapIds(Map remapFields, Set addedFields) {
        // The expression is remapped only when Field's own ids were remapped, so both keep
        // pointing at the same fields.
        if (super.remapIds(remapFields, addedFields)) {
            if (expression != null) {
                expression.remapIds(remapFields, addedFields);
            }
            return true;
        }
        return false;
    }

    @Override
    public void remapProvider(int oldProviderId, int newProviderId) {
        super.remapProvider(oldProviderId, newProviderId);
        if (expression != null) {
            expression.remapProvider(oldProviderId, newProviderId);
        }
    }

    /**
     * Resolves the field's dependencies in a fixed order: Field validation, format, value
     * provider, access list, expression. It returns false on the first failure. Incompatible
     * formats, value providers of the wrong type or alias, and invalid expressions are dropped
     * rather than failing.
     */
    public final boolean resolveReferences(FieldSandbox sandbox, HashSet visited) {
        if (super.validateWith(sandbox, null)) {
            if (format != null) {
                // A format the data cannot use is logged and discarded. A compatible one is
                // resolved into the sandbox and must then validate.
                if (getFieldData().checkFormat(format)) {
                    format = format.resolveIn(sandbox);
                } else {
                    Field.log.debug("Avoided merging incompatible format. Field: " + getName() + " Format: " + format.toString());
                    format = null;
                }
            }
            if (format != null && !format.validate(sandbox)) {
                return false;
            }
            // Remove the lookup data providers that are not of the same type.
            if (valueProvider != null && getFieldData() != null && valueProvider.getDataType2() != getFieldData().getTypeCode()) {
                valueProvider = null;
            }
            if (valueProvider != null) {
                if (valueProvider instanceof ExpressionField) {
                    if (((ExpressionField) valueProvider).isAliasOf(this)) {
                        valueProvider = null;
                    }
                }

                if (valueProvider instanceof Field) {
                    // A provider that is a field is validated recursively through
                    // Field.validateField with a shared visited set, so cycles between fields end.
                    // A null result fails the whole resolution.
                    if (visited == null) {
                        visited = new HashSet();
                    }
                    Field vp = Field.validateField(sandbox, (Field) valueProvider, visited);
                    if (vp == null) {
                        return false;
                    }
                    valueProvider = vp;
                } else if (valueProvider != null && !valueProvider.validate4(sandbox)) {
                    return false;
                }
            }
            if (acl != null) {
                // The access list is resolved into the sandbox. If it resolves to an object, that
                // object is bound to the sandbox.
                acl = (FieldACL) acl.resolve((Sandbox) sandbox);
                if (acl != null) {
                    acl.bindSandbox((Sandbox) sandbox);
                }
            }

            if (expression != null) {
                // check that it doesn't refer to our field.
                if (expression.isAliasOf(this)) {
                    expression = null;
                } else if (!expression.validateWith(sandbox, visited)) {
                    // drop an expression that does not validate
                    expression = null;
                }

            }
            return true;
        }
        return false;

    }

    @Override
    public boolean validateWith(FieldSandbox sandbox, HashSet visited) {

        // A field already in the visited set counts as valid. This ends cycles. The field is added
        // to the set only after it has validated fully.
        if (containsExact(visited)) {
            return true;
        }
        // Reset so that the tooltip is rebuilt from the resolved bundle and document.
        tooltipText = null;
        if (resolveReferences(sandbox, visited)) {
            // Column Validation
            resolveColDef(sandbox);

            // Verify formats
            if (fieldItem != null && fieldItem.getFormat() != null && !fieldItem.getFormat().validate(sandbox)) {
                return false;
            }
            if (fieldItem != null && fieldItem.getAltFormat() != null && !fieldItem.getAltFormat().validate(sandbox)) {
                return false;
            }
            addExact(visited);
            return true;
        }
        return false;
    }

    @Override
    public boolean hasProviderId(int voId) {
        // A view-based field also matches the providers of its source field.
        if ((this instanceof ViewBasedField)) {
            if (((ViewBasedField) this).getSourceField().hasProviderId(voId)) {
                return true;
            }
        }
        return super.hasProviderId(voId);
    }

    @Override
    public boolean isAliasOf(Field that) {
        if (expression != null) {
            // evaluate the expression under this field's id
            int oldfid = expression.getFieldId();
            try {
                expression.setFieldId(getFieldId());
                if (expression.isAliasOf(that)) {
                    return true;
                }
            } finally {
                expression.setFieldId(oldfid);
            }
        }
        // An expression used as the value provider can also make the field an alias.
        if (valueProvider instanceof ExpressionField) {
            if (((ExpressionField) valueProvider).isAliasOf(that)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean matchesProvider(int voId) {
        // A provider id also matches when the expression or an expression value provider refers to
        // it.
        if (voId == getProviderId()) {
            return true;
        }
        if (expression != null) {
            if (expression.matchesProvider(voId)) {
                return true;
            }
        }

        if (valueProvider instanceof ExpressionField) {
            if (((ExpressionField) valueProvider).matchesProvider(voId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isGridCellEditorProvider() {
        // An expression of data type 12 makes the field supply its own grid editor and renderer.
        // Otherwise Field decides.
        if (getExpressionField() != null && getExpressionField().getDataType2() == 12) {
            return true;
        }
        return super.isGridCellEditorProvider();
    }

    @Override
    public boolean isGridCellRendererProvider() {
        if (getExpressionField() != null && getExpressionField().getDataType2() == 12) {
            return true;
        }
        return super.isGridCellRendererProvider();
    }

    @Override
    public GridCellEditor getEditor(final FieldCellEditorContainer container) {
        // The expression is evaluated for the edited cell and must yield a FieldListData, since
        // the cast throws otherwise. A non-editable list becomes a choice list. A list-typed field
        // gets a button editor that opens a tree dialog, and any other field gets a combo box of
        // the list's elements. With an editable list, a missing provider yields a null-provider
        // text editor, and anything else goes to Field's editor.
        if (getExpressionField() != null && getExpressionField().getDataType2() == 12) {
            FieldData fd = getExpressionField().fetchData(container.getSandbox(), container.getFieldDataProvider(), container.getSlot());
            final FieldListData masterList = (FieldListData) fd;
            if (!masterList.isEditable()) {
                if (getDataType2() == 12) {
                    final UserField.UserListField.MyGridListEditor edi = new UserField.UserListField.MyGridListEditor();
                    edi.setEditable2(true);
                    edi.getButton().addActionListener(new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            FieldDataProvider dp = container.getFieldDataProvider();
                            if (dp != null) {
                                // The current value is read again when the button is pressed, so
                                // the dialog shows what is stored at that moment, not what it was
                                // when the editor was built.
                                FieldData fd = fetchData(container.getSandbox(), dp, container.getSlot());
                                if (fd instanceof FieldListData) {
                                    FieldFormat format = getDefaultFormat();

                                    // One pick list entry is made per master list element, named
                                    // by its formatted text. The field's format is applied when
                                    // the element accepts it, so names match the current values in
                                    // the next loop.
                                    NamedPickList orderPickList = new NamedPickList();
                                    ExtIterator it = masterList.elementIterator();
                                    while (it.hasNext()) {
                                        FieldData patioData = (FieldData) it.next();
                                        if (format != null && patioData.checkFormat(format)) {
                                            patioData.setFormat(format);
                                        }
                                        orderPickList.insertEntry(-1, patioData.toString(), "");
                                    }

                                    // The current values are matched to pick list entries by
                                    // formatted text. Values with no matching entry are not
                                    // preselected.
                                    it = ((FieldListData) fd).elementIterator();
                                    it.reset();
                                    LinkedNodeList data = new LinkedNodeList();
                                    while (it.hasNext()) {
                                        FieldData instance = (FieldData) it.next();
                                        if (format != null && instance.checkFormat(format)) {
                                            instance.setFormat(format);
                                        }
                                        BasicPickListEntry entryInstance = (BasicPickListEntry) orderPickList.getByName(instance.toString());
                                        if (entryInstance != null) {
                                            data.add(entryInstance);
                                        }
                                    }

                                    CategoryTreeBrowseDialog dialog = new CategoryTreeBrowseDialog(true, false, true, orderPickList.asTree(), data, container.getField().getName(), false);
                                    dialog.setHelpPage("dlgHierarchicalPickList");
                                    dialog.setEnabled(edi.editable);
                                    dialog.getFieldData();
                                    dialog.show();

                                    FieldListData fieldData = null;
                                    // On OK, each chosen entry's display text is parsed into a
                                    // clone of the list's element template. A template of type
                                    // code 2 is instead filled as a string data with the text.
                                    // Nothing is stored on cancel.
                                    if (!dialog.isCancelled()) {
                                        fieldData = new FieldListData(container.getSandbox(), ((FieldListData) fd).getElementType());
                                        // set the data that was selected
                                        ExtIterator i = dialog.selectionIterator();
                                        i.reset();
                                        while (i.hasNext()) {
                                            BasicPickListEntry o = (BasicPickListEntry) i.next();
                                            String name = o.getDisplayValue();
                                            FieldData value;
                                            if (((FieldListData) fd).elementTemplate.getTypeCode() != 2) {
                                                value = (FieldData) ((FieldListData) fd).elementTemplate.clone();
                                                value.parse2(name, null);
                                            } else {
                                                value = new FieldStringData(container.getSandbox(), name);
                                            }
                                            fieldData.addElement(value);
                                        }
                                    }

                                    if (fieldData != null) {
                                        if (dp != null) {
                                            try {
                                                // The chosen list is stored through this field's
                                                // storeData and the cell leaves edit mode. The grid
                                                // is refreshed whether or not anything was chosen.
                                                DefaultField.this.storeData(container.getSandbox(), dp, fieldData, container.getSlot(), null);
                                            } catch (FieldPutDataException fpde) {
                                                // ignored
                                            }
                                            container.isEditing();
                                            container.setEditing(false);
                                        } else {
                                            container.getField().setDefaultProvider((DefaultValueProvider) fieldData);
                                        }
                                    }
                                }
                            }
                            container.refresh();
                        }
                    });
                    return edi;
                } else {
                    //non-list fieldType (e.g. Text)
                    FieldFormat format = getDefaultFormat();
                    final DefaultComboBoxModel comboModel = new DefaultComboBoxModel();
                    ExtIterator it = masterList.elementIterator();
                    while (it.hasNext()) {
                        // Elements are added as they are. FieldData elements first get the field's
                        // format when they accept it, so the combo shows them formatted.
                        Object instance = (Object) it.next();
                        if (instance instanceof FieldData) {
                            if (format != null && ((FieldData) instance).checkFormat(format)) {
                                ((FieldData) instance).setFormat(format);
                            }
                        }
                        comboModel.addElement(instance);
                    }
                    GridCellComboBoxEditor edi = new GridCellComboBoxEditor(comboModel);
                    edi.setEditable(true);
                    edi.getComboBox().setRenderer(new DefaultListCellRenderer() {

                        @Override
                        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                            Icon icon = null;
                            String text = " ";
                            if (value instanceof FieldData) {
                                FieldData fd = (FieldData) value;
                                FieldFormat format = fd.getFormat();
                                if (format != null) {
                                    if ((format.getIconProvider() != null)) {
                                        icon = format.getIconProvider().getIcon(fd);
                                    }

                                    text = fd.format2(format);
                                } else {
                                    text = value.toString();
                                }
                            } else if (value != null) {
                                text = value.toString();
                            }
                            // A row with no text and no icon is drawn as a single space so it
                            // keeps its normal height in the list.
                            if ((text == null || text.isEmpty()) && icon == null) {
                                text = " ";
                            }
                            Component result = super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
                            if (result instanceof JLabel) {
                                ((JLabel) result).setIcon(icon);
                            }
                            return result;
                        }
                    });

                    return edi;
                }
            }
            if (container.getFieldDataProvider() == null) {
                return new NullFDPGridCellTextEditor();
            }
        }
        return super.getEditor(container);
    }

    @Override
    public boolean isWritable(FieldSandbox sandbox, FieldDataProvider p, Slot slot, FieldContext context) {
        // Writability is decided by isEditable, which subclasses override.
        return isEditable(sandbox, p, slot, context);
    }

    /** Whether the value can be written for the provider (subclasses override this form). */
    public boolean isEditable(FieldSandbox sandbox, FieldDataProvider p, Slot slot, FieldContext context) {
        // A read-only field is never writable. When the expression has data type 12, a null
        // provider is writable only if canReadData gives false for it.
        if (!readOnly && super.isWritable(sandbox, p, slot, context)) {
            if (getExpressionField() != null && getExpressionField().getDataType2() == 12) {
                // Writable, but is it readonly!?
                return p != null || !canReadData((Sandbox) sandbox, p, slot);
            }
            return true;
        }
        return false;
    }

    @Override
    public void storeData(FieldSandbox sandbox, FieldDataProvider p, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
        putData(sandbox, p, data, slot, context);
    }

    /** Writes the value to the provider (subclasses override this form); stores through Field's storeData. */
    public void putData(FieldSandbox sandbox, FieldDataProvider p, FieldData data, Slot slot, FieldContext context) throws FieldPutDataException {
        // Goes to Field's storeData directly. Calling this class's storeData would loop back into
        // putData.
        super.storeData(sandbox, p, data, slot, context);
    }

    /** The field's value for the provider: what getData(..., false) gives (null: the default value). */
    @Override
    public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider p, Slot slot) {
        try {
            // A failure while reading is reported as null, the same as having no value.
            return getData(sandbox, p, slot, false);
        } catch (FieldGetDataException ex) {
            return null;
        }
    }

    /** The value for the provider; create tells whether missing data may be made. By default computed. */
    public FieldData getData(FieldSandbox sandbox, FieldDataProvider p, Slot slot, boolean create) throws FieldGetDataException {
        // Default chain: getData calls computeData(sandbox, p, slot), which calls getFieldData,
        // which calls computeData(sandbox) and so the value provider. A subclass overriding any
        // step replaces the steps after it.
        return computeData(sandbox, p, slot);
    }

    /** The value computed for the provider (subclasses override this form). */
    public FieldData computeData(FieldSandbox sandbox, FieldDataProvider p, Slot slot) {
        return getFieldData(sandbox, p, slot);
    }

    /** The value read from the provider; without an override, the value provider's value. */
    public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider p, Slot slot) {
        return computeData(sandbox);
    }

    @Override
    public GridCellRenderer getRenderer(FieldCellRendererContainer container) {
        if (getExpressionField() != null && getExpressionField().getDataType2() == 12) {
            // With a list expression, cells that canReadFrom rejects get a button renderer for
            // list fields or a combo renderer for other fields. A missing provider gets a plain
            // text renderer, and anything else goes to Field's renderer.
            if (!canReadFrom(container)) {
                if (getDataType2() == 12) {
                    GridCellWithButtonRenderer cellRenderer = new GridCellWithButtonRenderer(new GridCellTextRenderer(), 1);
                    return cellRenderer;
                } else {
                    // non-list user fields (e.g. text field)
                    GridCellComboBoxRenderer renderer = new GridCellComboBoxRenderer();
                    // use a renderer to show formatted values
                    renderer.setRenderer(new DefaultListCellRenderer() {

                        @Override
                        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                            Icon icon = null;
                            String text = "";
                            // FieldData values are drawn with their own format's text and icon.
                            // Other values use toString, and null shows as empty text.
                            if (value instanceof FieldData) {
                                FieldData fd = (FieldData) value;
                                FieldFormat format = fd.getFormat();
                                if (format != null) {
                                    if ((format.getIconProvider() != null)) {
                                        icon = format.getIconProvider().getIcon(fd);
                                    }

                                    text = fd.format2(format);
                                } else {
                                    text = value.toString();
                                }
                            } else if (value != null) {
                                text = value.toString();
                            }

                            Component result = super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
                            if (result instanceof JLabel) {
                                ((JLabel) result).setIcon(icon);
                            }
                            return result;
                        }
                    });
                    return renderer;
                }
            }
            if (container.getFieldDataProvider() == null) {
                return new GridCellTextRenderer();
            }
        }
        return super.getRenderer(container);
    }

    public boolean canReadFrom(FieldCellRendererContainer container) {
        return canReadData(container.getSandbox(), container.getFieldDataProvider(), container.getSlot());
    }

    public boolean canReadData(Sandbox sandbox, FieldDataProvider fdp, Slot slot) {
        try {
            // For an expression whose root is an operator with code 3 and at least two operands, a
            // non-editable list from the first operand means the data cannot be read. Otherwise
            // the result is whether the expression evaluates to true for the provider. An
            // evaluation error counts as readable.
            Field visible = getExpressionField();
            if (visible instanceof ExpressionField) {
                visible = ((ExpressionField) visible).root;
                if (visible instanceof OperatorField) {
                    OperatorField op = (OperatorField) visible;
                    if (op.operator.getCode() == 3 && op.fields.size() > 1) {
                        FieldData fd = FieldDataOperator.evaluateField(sandbox, (Field) op.fields.get(0), fdp, slot, null, null, false);
                        if (fd instanceof FieldListData) {
                            if (!fd.isEditable()) {
                                return false;
                            }
                        }
                    }
                }
            }
            return FieldDataOperator.isTrue(visible, sandbox, fdp, slot, null, null, false);
        } catch (FieldGetDataException fgde) {
        }
        return true;
    }

    @Override
    public String getLabelName(boolean schemaMode) {
        return getCaseName(schemaMode, false);
    }

    @Override
    public String getCaseName(boolean schemaMode, boolean upperCase) {
        String prefix = "";
        // Outside schema mode the name comes from the export node, then from a non-empty field
        // item name, then from the base name. The upper-case form uses the raw key, not the bundle
        // text. In schema mode a non-empty field item name is used as it is.
        if (!schemaMode) {
            if (exportNode != null) {
                return upperCase ? exportNode.getDisplayName().toUpperCase() : exportNode.getDisplayName();
            }
            if (fieldItem != null && fieldItem.getName() != null && fieldItem.getName().length() > 0) {
                return upperCase ? fieldItem.getName().toUpperCase() : fieldItem.getName();
            }
            return upperCase ? key.toUpperCase() : getBaseName();
        } else if (fieldItem != null && fieldItem.getName() != null && fieldItem.getName().length() > 0) {
            return fieldItem.getName();
        }
        // In schema mode, flag 1 gives "XML:" plus the field id. Flags 2, 4 and 8 prefix the
        // export or base name, checked in that order, so a field with flag 8 and base name "Cost"
        // gives "UDF:Cost".
        if ((getFlags() & 1) != 0) {
            return "XML:" + getFieldId();
        } else if ((getFlags() & 2) != 0) {
            prefix = "FML:";
        } else if ((getFlags() & 4) != 0) {
            prefix = "FLT:";
        } else if ((getFlags() & 8) != 0) {
            prefix = "UDF:";
        }
        String pathQualifiedName;
        if (exportNode != null) {
            pathQualifiedName = prefix + exportNode.getDisplayName();
        } else {
            pathQualifiedName = prefix + getBaseName();
        }

        return pathQualifiedName;
    }

    public void setFieldItemName(String name) {
        if (fieldItem == null) {
            // The item is created on first use, so a field without export settings can still be
            // given a name.
            fieldItem = new XMLFieldItem(name, false, false);
        } else {
            fieldItem.setName(name);
        }

    }

    @Override
    public String getHeading() {
        String heading = null;
        if (fieldItem != null) {
            heading = fieldItem.getAltName();
        }
        return heading;
    }

    public void setExportNode(XMLExportNode exportNode) {
        this.exportNode = exportNode;
    }

    /**
     * Should the field be displayed
     */
    @Override
    public boolean isDisplayable() {
        // The export node's enabled flag takes priority over the field item's active flag. With
        // neither, the field is displayed.
        if (exportNode != null) {
            return exportNode.isEnabledValue();
        }
        if (fieldItem != null) {
            return fieldItem.isActive();
        }
        return true;
    }

    @Override
    public boolean isPrecomputed() {
        if (exportNode != null) {
            return exportNode.isClear();
        }
        return super.isPrecomputed();
    }

    @Override
    public boolean isSortable() {
        if (fieldItem != null) {
            return fieldItem.isSortable();
        }
        return true;
    }

    @Override
    public int getAlignment() {
        if (fieldItem != null) {
            return fieldItem.getPosition();
        }
        return 0;
    }

    @Override
    public FieldFormat getDisplayFormat() {
        if (fieldItem != null) {
            return fieldItem.getFormat();
        }
        return null;
    }

    public void setFieldItem(XMLFieldItem fieldItem) {
        this.fieldItem = fieldItem;
    }

    @Override
    public void setDisplayFormat(FieldFormat format) {
        if (fieldItem == null) {
            // A field without an item gets a new one with an empty name carrying the format.
            // setEditFormat, by contrast, does nothing when there is no item.
            fieldItem = new XMLFieldItem("", format);
        } else {
            fieldItem.setFormat(format);
        }
    }

    /**
     * Return the editing format. The alternate format is used for input as well as some options
     * where parsing is involved.
     * 
     * @return the alternate format
     */
    @Override
    public FieldFormat getEditFormat() {
        if (fieldItem != null) {
            return fieldItem.getAltFormat();
        }
        return null;
    }

    /**
     * @see #getEditFormat()
     * @param altFormat
     *            is the edit format
     */
    @Override
    public void setEditFormat(FieldFormat altFormat) {
        if (fieldItem != null) {
            fieldItem.setAltFormat(altFormat);
        }
    }

    /**
     * Whether the Field is hidden.
     */
    @Override
    public boolean isHidden() {
        if (fieldItem != null) {
            // Hidden is read from the field item's multi-valued flag. A field without an item is
            // never hidden.
            return fieldItem.isMultiValued();
        }
        return false;
    }

    @Override
    public ExpressionField getExpressionField() {
        return expression;
    }

    /**
     * Set the Expression.
     * 
     * @param field
     *            the Field to set
     * @exception Exception
     *                if the expression refers to this field
     */
    public void setExpression(ExpressionField field) throws Exception {
        // An expression that refers to this field is rejected with the localized SelfRefError
        // message, and the old expression is kept.
        if (field != null && field.isAliasOf(this)) {
            String msgStr = MessageFormat.format(resourceBundle.getString("SelfRefError"), new Object[] { this });
            throw new Exception(msgStr);
        }
        this.expression = field;
    }

    /**
     * Accepts a provider when this field's expression, evaluated for it with no slot and in the
     * sandbox of the field data, gives a true boolean. Non-providers and non-boolean results are
     * rejected.
     */
    class ValidatorCriteria implements Criteria {
        public ValidatorCriteria() {
        }

        @Override
        public boolean accepts(Object o) {
            if (o instanceof FieldDataProvider) {
                final FieldDataProvider provider = (FieldDataProvider) o;
                final FieldData fd = getExpressionField().fetchData(((FieldData) getFieldData()).sandbox, provider, (Slot) null);
                if (fd instanceof FieldBooleanData) {
                    return ((FieldBooleanData) fd).getValue();
                }
            }
            return false;
        }

        @Override
        public Object clone() {
            return new ValidatorCriteria();
        }
    }

    public Criteria createValidatorCriteria() {
        // A criteria is only made when the field has an expression. ValidatorCriteria reads the
        // expression on every call, so it must still be set when the criteria is used.
        if (getExpressionField() != null) {
            return new ValidatorCriteria();
        }
        return null;
    }

    public int getLegacyFlags() {
        return legacyFlags;
    }

    public FieldACL getAcl() {
        return acl;
    }

    /** A field with an access list is restricted (see EligibleFieldCriteria). */
    @Override
    public boolean isRestricted() {
        return acl != null;
    }

    /**
     * The value the field was given to be read once instead of computed (the read-once strategy),
     * or null when the field computes its value.
     */
    public FieldData getReadOnceValue() {
        return readOnceValue;
    }

    /** The field exported along with this one: its expression, or null when it has none. */
    public Field getLinkedField() {
        return expression;
    }

    public void setAcl(FieldACL acl) {
        this.acl = acl;
    }

    public FieldACL getACL() {
        return getAcl();
    }

    public void setACL(FieldACL acl) {
        setAcl(acl);
    }

    public FieldACL getFieldACL() {
        return getAcl();
    }

    public void setFieldACL(FieldACL acl) {
        setAcl(acl);
    }

    /** The access list of the field (who reads/writes it). */
    public FieldACL getAccess() {
        return getAcl();
    }

    public void setAccess(FieldACL acl) {
        setAcl(acl);
    }

    /** The column the field is stored in. */
    public void setColumn(ColDef colDef) {
        setColDef(colDef);
    }

    public void setColumnDef(ColDef colDef) {
        setColDef(colDef);
    }

    public ColDef getColumns() {
        return getColDef();
    }

    /** The alias: the name given to the field in place of its built-in name. */
    public String getAlias() {
        return getCustomName();
    }

    public void setAlias(String alias) {
        setCustomName(alias);
    }

    /** Gives the field a new name. */
    public void rename(String name) {
        setName(name);
    }

    public boolean isUserDefined() {
        // True only for instances of UserField, whatever their flags.
        return this instanceof UserField;
    }

    /** Whether the default value is the built-in one (none was set for this field). */
    public boolean usesBuiltinDefault() {
        // getDefaultProvider gives the stored provider, so any provider set with
        // setDefaultProvider makes this false.
        return getDefaultProvider() == null;
    }

    /** Whether the field has an item in the XML export. */
    public boolean isExported() {
        return fieldItem != null;
    }

    /** An active export item is always written; an inactive one only on request. */
    public boolean isRequiredExport() {
        return fieldItem != null && fieldItem.isActive();
    }

    public boolean isOptionalExport() {
        return fieldItem != null && !fieldItem.isActive();
    }

    /** The data type of the values: for a list field, the type of its elements. */
    public int getPrimitiveDataType() {
        FieldData fd = getFieldData();
        // A list field with an element type reports that type's code. A list without one, or any
        // other field, reports getDataType.
        if (fd instanceof FieldListData && ((FieldListData) fd).getElementType() != null) {
            return ((FieldListData) fd).getElementType().getTypeCode();
        }
        return getDataType();
    }

    public void applyAccessOptions() {
        // Options four, eight and ten follow the access list's Read access, Write access and the
        // current user's Write access. This only happens in client mode with a non-empty list. In
        // every other case all three are turned on.
        if (acl != null && !acl.isEmpty() && Util.isClientMode()) {
            AccessControlManager cp = AccessControlManager.getInstance();
            setOptionFour(cp.hasAccess(acl, "Read"));
            setOptionEight(cp.hasAccess(acl, "Write"));
            setOptionTen(cp.hasUserAccess(Client.getCurrentUser(), acl, "Write"));
        } else {
            // turn all on for the default case...
            setOptionFour(true);
            setOptionEight(true);
            setOptionTen(true);
        }
    }

    public boolean hasTextProvider() {
        // Provider ids 1 to 7 and 11 to 13 give true. fitToColumn then warns instead of
        // truncating.
        switch (getProviderId()) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 11:
            case 12:
            case 13:
                // Can have text fields
                return true;
            default:
                // Not known to have text fields.
                return false;
        }
    }

    public String fitToColumn(String value) throws FieldPutDataException {
        // Length is measured in bytes of the database encoding, against the column length. For
        // example, a 12-byte value for a 10-byte column is too long. Providers with text fields
        // only show a warning and keep the value. Others are cut to 10 bytes in client or
        // standalone mode, rejected in strict mode, and cut and logged otherwise.
        if (colDef != null) {
            String codepageId = Client.getDatabaseEncoding();
            if (Util.getByteLength(codepageId, value) > colDef.getColLength()) {
                // The message gives the input length in characters, not in the bytes that
                // triggered it.
                String preMessage = MessageFormat.format(resourceBundle.getString("The_length_of_the_input_text"), new Object[] { Integer.toString(value.length()), getName(), Integer.toString(colDef.getColLength()), colDef.getUnquotedName() });
                if (hasTextProvider()) {
                    if (Util.isClientMode() || Util.isStandalone()) {
                        String message = resourceBundle.getString("FullyStoredExposedTruncated") + "\n\n" + preMessage;
                        MessageDialog.showMessage(message, JOptionPane.WARNING_MESSAGE);
                    }
                } else {
                    if (Util.isClientMode() || Util.isStandalone()) {
                        value = Util.truncateToByteLength(codepageId, value, colDef.getColLength());
                        String message = resourceBundle.getString("The_input_value_has_been_truncated_") + "\n\n" + preMessage;
                        MessageDialog.showMessage(message, JOptionPane.INFORMATION_MESSAGE);
                    } else if (Util.isStrictMode()) {

                        throw new FieldPutDataException(resourceBundle.getString("Input_rejected_The_input") + preMessage);
                    } else {
                        value = Util.truncateToByteLength(codepageId, value, colDef.getColLength());
                        Field.log.info("The input value has been truncated. " + preMessage);
                    }
                }
            }
        }

        return value;
    }

    public ExtIterator iterateValues(final Object constraints) {
        // the constraint field is allowed be null
        if (this instanceof SuppressableValues) {
            return createValueIterator((SuppressableValues) this, constraints);
        }

        return null;
    }

    public Map.Entry findEntryFor(FieldData parse) {
        // Returns the first value map entry whose key is not suppressed and that matches. An
        // enum-valued string data is matched by key with equals. Any other input is matched by
        // value text, ignoring case, so "high" finds an entry whose value prints as "High". It
        // returns null when nothing matches.
        if (this instanceof SuppressableValues) {
            SuppressableValues sv = (SuppressableValues) this;
            Set suppressed = sv.getSuppressed();
            String strValue = parse.toString();
            Object kValue = null;
            if (parse instanceof FieldStringData.WithEnumValue) {
                kValue = ((FieldStringData.WithEnumValue) parse).getEnumValue();
            }
            for (Map.Entry entry : (Set<Map.Entry>) sv.getValueMap().entrySet()) {
                if (suppressed == null || !suppressed.contains(entry.getKey())) {
                    //not suppressed
                    if (kValue == null) {
                        //no key support, do a compare of values
                        if (strValue.equalsIgnoreCase(entry.getValue().toString())) {
                            return entry;
                        }
                    } else if (kValue.equals(entry.getKey())) {
                        return entry;
                    }
                }

            }
        }
        return null;
    }

    public static ExtIterator createValueIterator(SuppressableValues list, final Object acConstraintField) {
        // Passes every entry when there is no suppressed set. Otherwise an entry whose value is
        // the constraint object itself, compared by identity, passes even if suppressed, and the
        // rest pass only if their key is not suppressed.
        class MapEntryCriteria implements Criteria {

            public HashSet suppressed;

            public MapEntryCriteria(HashSet suppressed) {
                this.suppressed = suppressed;
            }

            public MapEntryCriteria(MapEntryCriteria other) {
                this.suppressed = other.suppressed;
            }

            @Override
            public Object clone() {
                return new MapEntryCriteria(this);
            }

            @Override
            public boolean accepts(Object obj) {
                if (suppressed == null) {
                    return true;
                }
                Map.Entry entry = (Map.Entry) obj;
                if (entry.getValue() == acConstraintField) {
                    return true;
                }
                return !suppressed.contains(entry.getKey());
            }

        }

        // Entries of the value map are filtered by MapEntryCriteria and then mapped to their
        // values, so callers iterate over values, not entries.
        ExtIterator keyEntriesIter = new CollectionExtIterator(list.getValueMap().entrySet());

        CriteriaExtIterator suppresedIter = new CriteriaExtIterator(keyEntriesIter, new MapEntryCriteria(list.getSuppressed()));

        class ValueExtIterator extends IndirectExtIterator {

            public ValueExtIterator(ExtIterator iter) {
                super(iter);
            }

            public ValueExtIterator(IndirectExtIterator iter) {
                super(iter);
            }

            @Override
            public Object map(Object src) {
                java.util.Map.Entry mapItem = (java.util.Map.Entry) src;
                return mapItem.getValue();
            }

            /**
             * The copy wraps this iterator, so a clone reads through the same filtered sequence.
             */
            @Override
            public Object clone() {
                return new ValueExtIterator(this);
            }

        }
        return new ValueExtIterator(suppresedIter);
    }
}
