/*
 * Puts a panel of workflow state buttons into a report for one data item and stores the settings
 * of that element. createPanel2 finds a sandbox and a FieldDataProvider through a chain of
 * fallbacks and hands the provider to StateChangePanel; createPanel and applyPageSetup then adjust
 * the built panel for screen and print. The settings are serialized with a version number, and
 * older streams leave the newer fields at their defaults. An inner undo edit takes a snapshot of
 * the five settings and swaps it with the live values through the static accessors at the end of
 * the class, so one swap serves both undo and redo.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PrintPageIterator;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JPanel;

public class ReportStateChange extends AbstractReportGenerator {
    public static final ResourceBundle resourceBundle = ExtResourceBundle.getBundle("reports.ReportStateChange");
    public static final long serialVersionUID = -888552766666656725L;

    /**
     * Serialized, copied and tracked by undo along with the other settings.
     */
    private long stateId = -1;

    /**
     * Identifies the provider from which the related item for fieldId is looked up when the
     * context has no current item for fieldId itself.
     */
    private int providerId = -1;

    /**
     * Identifies the item shown by the state panel; it is tried first against the context, then
     * through the provider, then against the sandbox and its iterator.
     */
    private int fieldId = -1;

    private boolean transparent = false;

    /**
     * The value false in this field is taken by createPanel2 as its second StateChangePanel
     * argument.
     */
    private boolean readOnly = true;

    public Sandbox sandbox;

    public ReportStateChange() {
        super();
    }

    /**
     * @param sb Sandbox
     * @param stateId State Id
     * @param providerId ID of the provider
     */
    public ReportStateChange(Sandbox sb, long stateId, int providerId) {
        this.sandbox = sb;
        this.stateId = stateId;
        this.providerId = providerId;
    }

    public int getProviderId() {
        return providerId;
    }

    /**
     * Set field ID.
     * 
     * @param flags
     *            ID of the field
     */
    public void setFieldId(int flags) {
        fieldId = flags;
    }

    /**
     * Get field ID.
     * 
     * @return ID of the field
     */
    public int getFieldId() {
        return fieldId;
    }

    /**
     * Set transparency of background.
     * 
     * @param flag
     */
    public void setTransparent(boolean flag) {
        transparent = flag;
    }

    /**
     * @return Value of transparent.
     */
    public boolean isTransparent() {
        return transparent;
    }

    /**
     * Sets whether the state buttons are stacked in one column (the flag is stored as readOnly).
     * 
     * @param flag
     */
    public void setVertical(boolean flag) {
        readOnly = flag;
    }

    /**
     * @return whether the state buttons are stacked in one column.
     */
    public boolean isVertical() {
        return readOnly;
    }

    /**
     * Copy constructor
     * 
     * @param other
     */
    public ReportStateChange(ReportStateChange other) {
        super(other);
        sandbox = other.sandbox;
        stateId = other.stateId;
        providerId = other.providerId;
        fieldId = other.fieldId;
        transparent = other.transparent;
        readOnly = other.readOnly;
    }

    @Override
    public String getTitleText() {
        return resourceBundle.getString("Workflow");
    }

    @Override
    public void collectReports(FieldIteratorProvider context, List dependent) {
    }

    @Override
    public void applyIterator(FieldIteratorProvider iterator) {
    }

    @Override
    public void getLocalizableItems(Object key, long flags, String context, List<LocalizableItem> list) {
    }

    @Override
    public boolean usesField(Field field) {
        return false;
    }

    @Override
    public void collectFields(Sandbox sandbox, int action, Set auxFields) {
    }

    @Override
    public void collectIds(Set deps) {
    }

    @Override
    public void loadContext(Sandbox sb, MasterReport.ContextProvider provider) {
    }

    @Override
    public boolean referencesItem(Object item) {
        return false;
    }

    @Override
    public void applyPageSetup(Collection content, PageSetupPreference pagePreference) {
        Component component = panel.getComponent(0);

        // descend along the first children until the printable component is found
        while (!(component instanceof PrintPageIterator)) {
            if (component instanceof Container) {
                Container container = (Container) component;

                if (container.getComponentCount() > 0)
                    component = container.getComponent(0);
                else
                    return;
            } else
                return;
        }

        // Only components that accept settable constraints receive this element's layout
        // constraint before being added.
        if (component instanceof PrintPageIterator.SettableConstraintsProvider)
            ((PrintPageIterator.SettableConstraintsProvider) component).setConstraints(layoutConstraint);

        content.add(component);
    }

    @Override
    public void initPanel(FieldIteratorProvider context) {
        // Called for the side effect of building the panel; the returned panel is not used here.
        createPanel(context);
    }

    @Override
    public JPanel createPanel(FieldIteratorProvider fip) {
        JPanel panel = super.createPanel(fip);
        panel.setOpaque(!transparent);
        return panel;
    }

    @Override
    public JPanel createPanel2(FieldIteratorProvider context) {
        // An existing sandbox is kept; otherwise the context's sandbox is used, then the default
        // sandbox if there is one, and it may still be null.
        if (sandbox == null) {
            if (context != null)
                sandbox = context.getSandbox();

            if (sandbox == null && Util.hasDefaultSandbox()) {
                sandbox = Util.getDefaultSandbox();
            }
        }

        FieldDataProvider dataProvider = null;

        if (context != null) {
            dataProvider = context.getCurrent(fieldId);

            // Lookup order: the context's current item for fieldId; the item related through
            // fieldId to the provider's current item (context first, then sandbox); the context
            // sandbox's current item for fieldId; and finally the first item of the fieldId
            // iterator.
            if (dataProvider == null) {
                FieldDataProvider current = context.getCurrent(providerId);

                if (current == null && sandbox != null)
                    current = sandbox.getCurrent(providerId);

                if (current != null)
                    dataProvider = FieldIteratorProvider.getRelatedProvider(sandbox, current, fieldId);

                if (dataProvider == null) {
                    if (context.getSandbox() != null)
                        dataProvider = context.getSandbox().getCurrent(fieldId);

                    // fall back to the first item of the field's iterator
                    if (dataProvider == null) {
                        ExtIterator iterator = context.iteratorFor(fieldId,
                                (FieldIteratorProvider.FieldIteratorFilterProvider) null);
                        iterator.reset();

                        if (iterator.hasNext())
                            dataProvider = (FieldDataProvider) iterator.next();
                    }
                }
            }
        }

        // With a null context, or when every lookup fails, the state panel receives a null
        // provider.
        JPanel panel = new StateChangePanel(dataProvider, readOnly);
        panel.setOpaque(!transparent);
        return panel;
    }

    @Override
    public MasterReport.ReportGenerator copy() {
        return new ReportStateChange(this);
    }

    /**
     * Opens the edit dialog for this element and reports whether it changed anything; building and
     * packing run between incrementGuard and decrementGuard, and show comes only after the guard
     * pair.
     */
    @Override
    public boolean isCompatible(Sandbox sandbox, ReportComponent component) {
        ExtUndoManager.incrementGuard();
        ReportEditStateChange props = new ReportEditStateChange(this, sandbox, component);
        props.pack();
        ExtUndoManager.decrementGuard();
        props.show();
        return props.changed;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Version 3 layout: version 2 added transparent and version 3 added readOnly, and
        // readExternal checks these numbers to read older streams.
        out.writeInt(3);
        out.writeObject(layoutConstraint);
        out.writeLong(stateId);
        out.writeInt(providerId);
        out.writeInt(fieldId);
        out.writeBoolean(transparent);
        out.writeBoolean(readOnly);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int version = in.readInt();
        setConstraint(in.readObject());
        stateId = in.readLong();
        providerId = in.readInt();
        fieldId = in.readInt();

        // Older streams carry no flag, so the fields keep their initial values, false for
        // transparent and true for readOnly.
        if (version >= 2)
            transparent = in.readBoolean();

        if (version >= 3)
            readOnly = in.readBoolean();
    }

    class UndoReportStateChangeEdit extends ExtUndo {
        public long stateId = -1;

        public int providerId = -1;

        public int fieldId = -1;

        public boolean transparent = false;

        public boolean readOnly = false;

        /**
         * The snapshot is taken here, so an edit has to be created before the settings change for
         * undo to bring back the earlier values.
         */
        public UndoReportStateChangeEdit(String name) {
            super(name);
            stateId = ReportStateChange.getStateId(ReportStateChange.this);
            providerId = ReportStateChange.getProviderId(ReportStateChange.this);
            fieldId = ReportStateChange.getFieldId(ReportStateChange.this);
            transparent = ReportStateChange.isTransparent(ReportStateChange.this);
            readOnly = ReportStateChange.isReadOnly(ReportStateChange.this);
        }

        /**
         * Exchanges each stored value with the live one; after a swap the edit holds the values it
         * replaced, ready for the opposite step.
         */
        private void swapState() {
            long tmp1 = ReportStateChange.getStateId(ReportStateChange.this);
            ReportStateChange.setStateId(ReportStateChange.this, stateId);
            stateId = tmp1;

            int tmp2 = ReportStateChange.getProviderId(ReportStateChange.this);
            ReportStateChange.setProviderId(ReportStateChange.this, providerId);
            providerId = tmp2;

            int tmp2b = ReportStateChange.getFieldId(ReportStateChange.this);
            ReportStateChange.setFieldId(ReportStateChange.this, fieldId);
            fieldId = tmp2b;

            boolean tmp3 = ReportStateChange.isTransparent(ReportStateChange.this);
            ReportStateChange.setTransparent(ReportStateChange.this, transparent);
            transparent = tmp3;

            boolean tmp4 = ReportStateChange.isReadOnly(ReportStateChange.this);
            ReportStateChange.setReadOnly(ReportStateChange.this, readOnly);
            readOnly = tmp4;
        }

        @Override
        public void undo() {
            super.undo();
            swapState();
        }

        @Override
        public void redo() {
            super.redo();
            swapState();
        }
    }

    public void recordUndo() {
        // Records an edit only while the active undo manager has a sequence open; otherwise the
        // change is not tracked.
        if ((ExtUndoManager.getActiveManager() != null) && (ExtUndoManager.getActiveManager().isSequenceActive())) {
            ExtUndoManager.getActiveManager().addUndo(new UndoReportStateChangeEdit("ReportStateChange edit"));
        }
    }

    /**
     * These static accessors give the inner undo edit read and write access to the private
     * settings; each setter returns the value it stored.
     */
    static public long getStateId(ReportStateChange obj) { return obj.stateId; }

    static public int getProviderId(ReportStateChange obj) { return obj.providerId; }

    static public int getFieldId(ReportStateChange obj) { return obj.fieldId; }

    static public boolean isTransparent(ReportStateChange obj) { return obj.transparent; }

    static public boolean isReadOnly(ReportStateChange obj) { return obj.readOnly; }

    static public long setStateId(ReportStateChange obj, long val) { return obj.stateId = val; }

    static public int setProviderId(ReportStateChange obj, int val) { return obj.providerId = val; }

    static public int setFieldId(ReportStateChange obj, int val) { return obj.fieldId = val; }

    static public boolean setTransparent(ReportStateChange obj, boolean val) { return obj.transparent = val; }

    static public boolean setReadOnly(ReportStateChange obj, boolean val) { return obj.readOnly = val; }
}
