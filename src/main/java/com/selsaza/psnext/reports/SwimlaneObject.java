/*
 * Defines a report block that shows a swimlane grid: SwimlaneObject handles the block's life in a
 * report (panel building, printing, serialization, copying), and SwimlaneDefinition holds
 * everything it displays. The definition carries the format, a header, always-present title,
 * label, X and Y cells, optional row, column, total, sort and filter cells, and an ordered list of
 * ConditionalStyle entries that each pair a condition field with a MasterReport. Nearly every
 * report-level query (fields used, ids, localizable items, form and item remapping) is forwarded
 * from SwimlaneObject to the definition, which walks its cells and then its styles. buildPanel
 * resolves the definition with loadContext before createPanel builds a fresh SwimlaneGrid.
 * layoutPanel and the print wrapper both use that grid, so createPanel must run before either of
 * them.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.EditableFieldModel;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.BasicStyle;
import com.selsaza.psnext.framework.Header;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StyleSheet;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.TemplateSetup;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.PrintPageIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JPanel;

/**
 * Keeps the sandbox, grid and index transient, so only the name, the definition, the layout
 * constraint and the two counts are written by writeExternal. Most interface methods hand straight
 * off to the definition.
 */
public class SwimlaneObject implements Externalizable, MasterReport.ReportGenerator, StyleSheet.StyleSheetProvider, FormsHolder {
    /**
     * Pairs a condition field with a report. SwimlaneDefinition.findReport tries these entries in
     * list order, and either member may be null. The stream holds a version int, then the report,
     * then the field.
     */
    static class ConditionalStyle implements Externalizable {
        public ConditionalStyle() {
        }

        /**
         * Clones the field only when its id is negative. A field with a non-negative id is shared
         * with rhs, and the report is always shared by reference. Callers must not change a shared
         * field in place expecting only one copy to change.
         */
        public ConditionalStyle(ConditionalStyle rhs) {
            if (rhs.field != null && rhs.field.getFieldId() < 0) {
                this.field = (Field) rhs.field.clone();
            } else {
                this.field = rhs.field;
            }
            this.report = rhs.report;
        }

        /**
         * Returns false when both members are null. Otherwise it matches if the condition field
         * depends on base or the report uses base in the given sandbox.
         */
        public boolean matches(Sandbox sandbox, Field base) {
            return (this.field != null && this.field.dependsOn(base)) ||
                    (this.report != null && this.report.usesField(sandbox, base));
        }

        /**
         * Looks for a template form that matches this report in view viewId. If one is found it
         * replaces the report; otherwise the existing report, if any, loads its own context. Only
         * after that is the condition field resolved, with a context label built from the
         * Condition_context pattern and the field.
         */
        public void resolve(Sandbox sandbox, int viewId, MasterReport.ContextProvider provider) {
            TemplateSetup.TemplateMasterReport templReport = sandbox.getTemplateSetup().getEditInfoList().findMatchingForm(sandbox, viewId, (TemplateSetup.TemplateMasterReport) this.report);

            if (templReport != null) {
                this.report = templReport;
            } else if (this.report != null) {
                this.report.loadContext(sandbox, provider);
            }

            final String s = MessageFormat.format(Report.strings.getString("Condition_context"), this.field);
            this.field = Cell.resolveField(s, sandbox, this.field, provider);
        }

        public MasterReport report;
        public Field field;

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // Writes version 0. readExternal reads this int and ignores it, so the report and then
            // the field must stay in this order.
            out.writeInt(0);
            out.writeObject(this.report);
            out.writeObject(this.field);
        }

        @Override
        public void readExternal(ObjectInput oIn) throws IOException, ClassNotFoundException {
            oIn.readInt();

            this.report = (MasterReport) oIn.readObject();
            this.field = (Field) oIn.readObject();
        }

        public static final long serialVersionUID = -4550161850881136845L;
    }

    /**
     * Holds everything a swimlane block displays and persists. Its undo-enabled styles list is
     * copied entry by entry on copy, written in a versioned format, and swapped wholesale by
     * UndoMatrixParamsEdit.
     */
    public static class SwimlaneDefinition extends BasicBlock implements Externalizable, OutlineNode, StyleSheet.StyleSheetProvider, FormsHolder {
        /** Data of the lanes' time scale; cleared when the scale is forced to a fixed one. */
        public Object timeScaleData;

        public SwimlaneDefinition() {
        }

        /**
         * Builds a new definition: the X and Y cells hold constant text fields "X" and "Y" with id
         * -1, the optional cells stay null, and the styles list gets one blank entry. count
         * becomes 1 and mode 0, which differ from the defaults readExternal applies to data older
         * than version 3.
         */
        public SwimlaneDefinition(Sandbox s) {
            this.header = new Header("", false);

            this.titleCell = new Cell();
            this.labelCell = new Cell();
            this.xCell = new Cell(new ConstantField(new FieldStringData(s, "X")), -1);
            this.yCell = new Cell(new ConstantField(new FieldStringData(s, "Y")), -1);
            this.styles = new LinkedNodeList();
            this.styles.setUndoEnabled(true);

            // The blank entry has no field and no report. findReport treats it as unconditional,
            // so a new definition yields a null report until a report is set.
            this.insertStyle(s, 0);

            this.titleText = "";
            this.subtitleText = "";
            this.count = 1;
            this.mode = 0;
        }

        @Override
        public BasicStyle getBaseStyle() {
            // Returns null when no format has been set. collectStyleSheets below also does nothing
            // in that case.
            return (format != null) ? format.getStyleSheet() : null;
        }

        @Override
        public void collectStyleSheets(Sandbox sandbox, Map<Long, StyleSheet> map) {
            if (format != null) format.collectStyleSheets(map);
        }

        @Override
        public void remapForms(Sandbox sandbox, Map map) {
            // Form remapping first goes through every cell that is present, then each style's
            // report is replaced by its mapped target. A report with no entry in map keeps its old
            // reference.
            this.titleCell.remapForms(sandbox, map);
            this.labelCell.remapForms(sandbox, map);
            this.xCell.remapForms(sandbox, map);
            this.yCell.remapForms(sandbox, map);
            if (this.rowCell != null) this.rowCell.remapForms(sandbox, map);
            if (this.columnCell != null) this.columnCell.remapForms(sandbox, map);
            if (this.totalCell != null) this.totalCell.remapForms(sandbox, map);
            if (this.sortCell != null) this.sortCell.remapForms(sandbox, map);
            if (this.filterCell != null) this.filterCell.remapForms(sandbox, map);
            Iterator it = this.styles.iterator();
            while (it.hasNext()) {
                ConditionalStyle cs = (ConditionalStyle) it.next();
                Object newReport = map.get(cs.report);
                if (newReport != null) {
                    cs.report = (MasterReport) newReport;
                }
            }
        }

        @Override
        public void applyMap(Sandbox sandbox, Map map) {
            // Unlike remapForms, this maps items inside the existing objects (format, cells, style
            // reports) rather than swapping references. Styles with no report are skipped.
            if (this.format != null) {
                this.format.mapItems(sandbox, map);
            }

            this.titleCell.mapItems(sandbox, map);
            this.labelCell.mapItems(sandbox, map);
            this.xCell.mapItems(sandbox, map);
            this.yCell.mapItems(sandbox, map);
            if (this.rowCell != null) this.rowCell.mapItems(sandbox, map);
            if (this.columnCell != null) this.columnCell.mapItems(sandbox, map);
            if (this.totalCell != null) this.totalCell.mapItems(sandbox, map);
            if (this.sortCell != null) this.sortCell.mapItems(sandbox, map);
            if (this.filterCell != null) this.filterCell.mapItems(sandbox, map);
            Iterator it = this.styles.iterator();
            while (it.hasNext()) {
                ConditionalStyle cs = (ConditionalStyle) it.next();
                if (cs.report != null) {
                    cs.report.mapItems(sandbox, map);
                }
            }
        }

        /**
         * Inserts a blank ConditionalStyle at pos, using the index rules of LinkedNodeList.add.
         * The new entry matches everything until setFilterField and setReport fill it.
         */
        public void insertStyle(Sandbox sandbox, int pos) {
            Field f = Cell.createTextField(sandbox, "");
            Cell c = new Cell(f, -1);
            c.fieldId = this.viewDefinitionId;
            this.styles.add(pos, new ConditionalStyle());
        }

        public Cell getXCell() {
            return xCell;
        }

        public Cell getYCell() {
            return yCell;
        }

        /**
         * @return Returns the sortCell.
         */
        public Cell getSortCell() {
            return sortCell;
        }

        /**
         * Walks the styles in list order and returns the report of the first entry whose field is
         * null or evaluates to a true FieldBooleanData. A false value, a non-boolean result or a
         * FieldGetDataException passes on to the next entry. For example, with [A: condition
         * false, B: no field, report R], A is skipped and R is returned. An entry with no field
         * ends the search even when its report is null, and a null provider returns null without
         * evaluating anything.
         */
        public MasterReport findReport(Sandbox s, Slot slot, FieldDataProvider provider) {
            if (provider != null) {
                for (ConditionalStyle cs : (LinkedNodeList<ConditionalStyle>) this.styles) {
                    try {
                        if (cs.field != null) {
                            final FieldData fd = cs.field.getData(s, provider, null, null, null);

                            if (fd instanceof FieldBooleanData) {
                                FieldBooleanData fbd = (FieldBooleanData) fd;

                                if (!fbd.getValue()) {
                                    continue;
                                }
                            } else {
                                continue;
                            }
                        }

                        return cs.report;
                    } catch (FieldGetDataException x) {
                        // NOP
                    }
                }
            }

            return null;
        }

        /**
         * Collects projects from every style report, then lets each optional cell add its items.
         * The title, label, X and Y cells are not consulted here.
         */
        public void collectItems(Sandbox s, Collection items) {
            for (ConditionalStyle cs : (LinkedNodeList<ConditionalStyle>) this.styles) {
                if (cs.report != null) {
                    cs.report.collectProjects(s, items);
                }
            }

            if (this.rowCell != null) this.rowCell.attachSandbox(s, items);
            if (this.columnCell != null) this.columnCell.attachSandbox(s, items);
            if (this.totalCell != null) this.totalCell.attachSandbox(s, items);
            if (this.sortCell != null) this.sortCell.attachSandbox(s, items);
            if (this.filterCell != null) this.filterCell.attachSandbox(s, items);
        }

        /**
         * Pushes the owning report into each style report and then attaches it to each optional
         * cell that is present.
         */
        public void prepareReport(Sandbox sandbox, MasterReport report) {
            for (ConditionalStyle cs : (LinkedNodeList<ConditionalStyle>) this.styles) {
                if (cs.report != null) {
                    cs.report.propagateFrom(sandbox, report);
                }
            }

            if (this.rowCell != null) this.rowCell.attachReport(report);
            if (this.columnCell != null) this.columnCell.attachReport(report);
            if (this.totalCell != null) this.totalCell.attachReport(report);
            if (this.sortCell != null) this.sortCell.attachReport(report);
            if (this.filterCell != null) this.filterCell.attachReport(report);
        }

        /**
         * The super call copies the BasicBlock state, and copyFrom handles the fields declared
         * here.
         */
        public SwimlaneDefinition(SwimlaneDefinition rhs) {
            super(rhs);
            this.copyFrom(rhs);
        }

        /**
         * Duplicates each cell and copies the header, so edits to the copy do not reach rhs's
         * cells. Strings and the Color are shared because they are immutable. The format is not
         * copied here; SwimlaneObject's copy constructor sets it afterwards with setFormat.
         */
        public void copyFrom(SwimlaneDefinition rhs) {
            this.header = new Header(rhs.header);
            this.titleCell = rhs.titleCell.duplicate();
            this.labelCell = rhs.labelCell.duplicate();
            this.xCell = rhs.xCell.duplicate();
            this.yCell = rhs.yCell.duplicate();
            this.titleText = rhs.titleText;
            this.subtitleText = rhs.subtitleText;

            if (rhs.rowCell != null) {
                this.rowCell = rhs.rowCell.duplicate();
            } else {
                this.rowCell = null;
            }

            if (rhs.columnCell != null) {
                this.columnCell = rhs.columnCell.duplicate();
            } else {
                this.columnCell = null;
            }

            if (rhs.totalCell != null) {
                this.totalCell = rhs.totalCell.duplicate();
            } else {
                this.totalCell = null;
            }

            if (rhs.sortCell != null) {
                this.sortCell = rhs.sortCell.duplicate();
            } else {
                this.sortCell = null;
            }

            if (rhs.filterCell != null) {
                this.filterCell = rhs.filterCell.duplicate();
            } else {
                this.filterCell = null;
            }

            // Builds a new list so that reordering or removing styles in the copy leaves rhs's
            // list untouched. Each entry goes through the ConditionalStyle copy constructor.
            this.styles = new LinkedNodeList();
            this.styles.setUndoEnabled(true);
            Iterator it = rhs.styles.iterator();
            while (it.hasNext()) {
                ConditionalStyle cs = (ConditionalStyle) it.next();
                this.styles.add(new ConditionalStyle(cs));
            }

            this.count = rhs.count;
            this.mode = rhs.mode;
            this.showLabels = rhs.showLabels;
            this.pattern = rhs.pattern;
            this.color = rhs.color;
        }

        /**
         * May be null; getBaseStyle, collectStyleSheets and applyMap check for that, but
         * createPanel reads it without a check.
         */
        public FormatInfo format;
        /**
         * The title, label, X and Y cells are used without null checks throughout this class,
         * unlike the optional cells declared further down.
         */
        public Cell titleCell;
        public Cell labelCell;
        public Cell xCell;
        public Cell yCell;

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            super.writeExternal(out);

            // Version 3. readExternal reads the fields in exactly this order, so a new field must
            // be appended at the end and the version raised.
            out.writeInt(3);
            out.writeObject(this.format);
            out.writeObject(this.titleCell);
            out.writeObject(this.labelCell);
            out.writeObject(this.xCell);
            out.writeObject(this.yCell);
            out.writeObject(this.styles);
            out.writeObject(this.header);
            out.writeObject(this.titleText);
            out.writeObject(this.rowCell);
            out.writeObject(this.subtitleText);
            out.writeObject(this.columnCell);
            out.writeBoolean(this.showLabels);
            out.writeObject(this.totalCell);
            out.writeInt(this.mode);
            out.writeInt(this.count);
            out.writeObject(this.pattern);
            out.writeObject(this.sortCell);
            out.writeObject(this.filterCell);
            out.writeObject(this.color);
        }

        @Override
        public void readExternal(ObjectInput oIn) throws IOException, ClassNotFoundException {
            super.readExternal(oIn);

            // The version decides which groups of fields follow. A stream older than version 3
            // simply stops after the last group it had.
            int version = oIn.readInt();
            this.format = (FormatInfo) oIn.readObject();
            this.titleCell = (Cell) oIn.readObject();
            this.labelCell = (Cell) oIn.readObject();
            this.xCell = (Cell) oIn.readObject();
            this.yCell = (Cell) oIn.readObject();
            this.styles = (LinkedNodeList) oIn.readObject();
            // Undo is turned on again after loading, matching the lists built in the constructor
            // and in copyFrom.
            this.styles.setUndoEnabled(true);
            // Version 0 data has no header, so an empty one is created.
            if (version > 0) {
                this.header = (Header) oIn.readObject();
            } else {
                this.header = new Header("", false);
            }
            // Data below version 2 lacks the title and subtitle texts, the row, column and total
            // cells and the label flag. The texts come back as null rather than the empty strings
            // the constructor uses.
            if (version > 1) {
                this.titleText = (String) oIn.readObject();
                this.rowCell = (Cell) oIn.readObject();
                this.subtitleText = (String) oIn.readObject();
                this.columnCell = (Cell) oIn.readObject();
                this.showLabels = oIn.readBoolean();
                this.totalCell = (Cell) oIn.readObject();
            } else {
                this.titleText = null;
                this.rowCell = null;
                this.subtitleText = null;
                this.columnCell = null;
                this.showLabels = false;
                this.totalCell = null;
            }
            // Data below version 3 gets mode 1 and count 0, not the constructor's mode 0 and count
            // 1. A version 2 stream therefore loads with count 0 even though new definitions start
            // at 1.
            if (version > 2) {
                this.mode = oIn.readInt();
                this.count = oIn.readInt();
                this.pattern = (String) oIn.readObject();
                this.sortCell = (Cell) oIn.readObject();
                this.filterCell = (Cell) oIn.readObject();
                this.color = (Color) oIn.readObject();
            } else {
                this.count = 0;
                this.mode = 1;
                this.pattern = "";
                this.sortCell = null;
                this.filterCell = null;
                this.color = null;
            }
        }

        @Override
        public void getLocalizableItems(Object createdBy, long id, String viewName, List<LocalizableItem> items) {
            super.getLocalizableItems(createdBy, id, viewName, items);
            this.titleCell.getLocalizableItems(createdBy, id, viewName, items);
            if (this.rowCell != null) this.rowCell.getLocalizableItems(createdBy, id, viewName, items);
            if (this.columnCell != null) this.columnCell.getLocalizableItems(createdBy, id, viewName, items);
            if (this.totalCell != null) this.totalCell.getLocalizableItems(createdBy, id, viewName, items);
            if (this.sortCell != null) this.sortCell.getLocalizableItems(createdBy, id, viewName, items);
            if (this.filterCell != null) this.filterCell.getLocalizableItems(createdBy, id, viewName, items);
            this.labelCell.getLocalizableItems(createdBy, id, viewName, items);
            this.xCell.getLocalizableItems(createdBy, id, viewName, items);
            this.yCell.getLocalizableItems(createdBy, id, viewName, items);
        }

        @Override
        public boolean matchesField(final Field f) {

            if (super.matchesField(f)) {
                return true;
            }

            if (this.header.referencesItem(f) ||
                    this.titleCell.refersToField(f) ||
                    (this.rowCell != null && this.rowCell.refersToField(f)) ||
                    (this.columnCell != null && this.columnCell.refersToField(f)) ||
                    (this.totalCell != null && this.totalCell.refersToField(f)) ||
                    (this.sortCell != null && this.sortCell.refersToField(f)) ||
                    (this.filterCell != null && this.filterCell.refersToField(f)) ||
                    this.labelCell.refersToField(f) ||
                    this.xCell.refersToField(f) ||
                    this.yCell.refersToField(f)
                    ) {
                return true;
            }

            Iterator it = this.styles.iterator();
            final Sandbox sandbox = Util.getCurrentSandbox();
            while (it.hasNext()) {
                ConditionalStyle cs = (ConditionalStyle) it.next();
                if (cs.matches(sandbox, f)) {
                    return true;
                }
            }

            if (this.format != null && this.format.refersToField(f)) {
                return true;
            }

            return false;
        }

        @Override
        public void collectReferencedFields(Sandbox sandbox, int id, Set results) {
            super.collectReferencedFields(sandbox, id, results);
            this.xCell.collectFields(sandbox, id, results);
            this.yCell.collectFields(sandbox, id, results);
            if (this.rowCell != null) this.rowCell.collectFields(sandbox, id, results);
            if (this.columnCell != null) this.columnCell.collectFields(sandbox, id, results);
            if (this.totalCell != null) this.totalCell.collectFields(sandbox, id, results);
            if (this.sortCell != null) this.sortCell.collectFields(sandbox, id, results);
            if (this.filterCell != null) this.filterCell.collectFields(sandbox, id, results);

            for (ConditionalStyle cs : (LinkedNodeList<ConditionalStyle>) this.styles) {
                if (cs.report != null) {
                    cs.report.collectFieldIds(sandbox, id, results);
                }
                Cell.collectFieldsOf(cs.field, id, results);
            }

            if (format != null) {
                format.collectFields(id, results);
            }
        }

        @Override
        public void collectIds(Set fieldids) {
            super.collectIds(fieldids);
            this.xCell.collectReferencedFields(fieldids);
            this.yCell.collectReferencedFields(fieldids);
            if (this.rowCell != null) this.rowCell.collectReferencedFields(fieldids);
            if (this.columnCell != null) this.columnCell.collectReferencedFields(fieldids);
            if (this.totalCell != null) this.totalCell.collectReferencedFields(fieldids);
            if (this.sortCell != null) this.sortCell.collectReferencedFields(fieldids);
            if (this.filterCell != null) this.filterCell.collectReferencedFields(fieldids);

            for (ConditionalStyle cs : (LinkedNodeList<ConditionalStyle>) this.styles) {
                if (cs.report != null) {
                    cs.report.addFieldsTo(Util.getCurrentSandbox(), fieldids);
                }
                Cell.collectFieldRefs(cs.field, fieldids);
            }

            if (format != null) {
                format.collectIds(fieldids);
            }
        }

        @Override
        public void remapProvider(Sandbox sandbox, MasterReport.ContextProvider provider) {
            super.remapProvider(sandbox, provider);
            if (this.format != null) {
                this.format.resolveFields(sandbox, provider);
            }
            this.header.resolve(sandbox);
            this.titleCell.resolveFields(sandbox, provider);
            this.labelCell.resolveFields(sandbox, provider);
            this.xCell.resolveFields(sandbox, provider);
            this.yCell.resolveFields(sandbox, provider);
            if (this.rowCell != null) this.rowCell.resolveFields(sandbox, provider);
            if (this.columnCell != null) this.columnCell.resolveFields(sandbox, provider);
            if (this.totalCell != null) this.totalCell.resolveFields(sandbox, provider);
            if (this.sortCell != null) this.sortCell.resolveFields(sandbox, provider);
            if (this.filterCell != null) this.filterCell.resolveFields(sandbox, provider);

            for (ConditionalStyle cs : (LinkedNodeList<ConditionalStyle>) this.styles) {
                // Passes the viewDefinitionId field, which the template lookup in
                // ConditionalStyle.resolve matches against.
                cs.resolve(sandbox, viewDefinitionId, provider);
            }
            this.titleCell.setParentNode(this);
            this.labelCell.setParentNode(this);
            this.xCell.setParentNode(this);
            this.yCell.setParentNode(this);
        }

        /**
         * Swaps the entry at position with the one before it. For example, [A, B, C] with
         * moveUp(2) becomes [A, C, B]. Position 0 or a position at or past the end changes
         * nothing.
         */
        public void moveUp(int position) {
            if (position > 0 && position < this.styles.size()) {
                Object o = this.styles.get(position);
                this.styles.set(position, this.styles.get(position - 1));
                this.styles.set(position - 1, o);
            }
        }

        /**
         * Swaps the entry at position with the next one. For example, [A, B, C] with moveDown(0)
         * becomes [B, A, C]. The last position changes nothing because there is no entry after it.
         */
        public void moveDown(int position) {
            if (position < this.styles.size() - 1) {
                Object o = this.styles.get(position);
                this.styles.set(position, this.styles.get(position + 1));
                this.styles.set(position + 1, o);
            }
        }

        /**
         * A position at or beyond the list size is ignored.
         */
        public void removeStyle(int position) {
            if (position < this.styles.size()) {
                this.styles.remove(position);
            }
        }

        /**
         * Returns null for an out-of-range position. Otherwise the entry's field is returned cast
         * to FilterField.
         */
        public FilterField getFilterField(int position) {
            if (position >= 0 && position < this.styles.size()) {
                ConditionalStyle cs = (ConditionalStyle) this.styles.get(position);
                return (FilterField) cs.field;
            }

            return null;
        }

        /**
         * Out-of-range positions are ignored. The value is cast to FilterField before it is stored
         * as the entry's condition.
         */
        public void setFilterField(int position, Object o) {
            if (position >= 0 && position < this.styles.size()) {
                ConditionalStyle cs = (ConditionalStyle) this.styles.get(position);
                cs.field = (FilterField) o;
            }
        }

        /**
         * Out-of-range positions are ignored. The value is cast to MasterReport and becomes the
         * report chosen when the entry matches.
         */
        public void setReport(int position, Object o) {
            if (position >= 0 && position < this.styles.size()) {
                ConditionalStyle cs = (ConditionalStyle) this.styles.get(position);
                cs.report = (MasterReport) o;
            }
        }

        public MasterReport getReport(int position) {
            if (position >= 0 && position < this.styles.size()) {
                ConditionalStyle cs = (ConditionalStyle) this.styles.get(position);
                return (cs.report);
            }

            return null;
        }

        /**
         * Records an edit only while an undo manager is active and inside an open sequence. The
         * edit snapshots the current references, so call this before the fields are reassigned.
         * Changes made inside the same Cell or list objects are not captured by the snapshot.
         */
        public void recordUndo() {
            if (ExtUndoManager.getActiveManager() != null &&
                    ExtUndoManager.getActiveManager().isSequenceActive()) {
                ExtUndoManager.getActiveManager().addEdit(new UndoMatrixParamsEdit("AgileObject.MatrixParams edit data"));
            }
        }

        // MatrixParams undo/redo
        class UndoMatrixParamsEdit extends UndoBasicBlockEdit {
            /**
             * Captures the current value or reference of every undoable field of the outer
             * definition.
             */
            public UndoMatrixParamsEdit(String s) {
                super(s);
                this.savedTitleCell = titleCell;
                this.savedLabelCell = labelCell;
                this.savedXCell = xCell;
                this.savedYCell = yCell;
                this.savedFormat = format;
                this.savedHeader = header;
                this.savedRowCell = rowCell;
                this.savedTitleText = titleText;
                this.savedColumnCell = columnCell;
                this.savedSubtitleText = subtitleText;
                this.savedTotalCell = totalCell;
                this.savedShowLabels = showLabels;
                this.savedMode = mode;
                this.savedCount = count;
                this.savedPattern = pattern;
                this.savedSortCell = sortCell;
                this.savedFilterCell = filterCell;
                this.savedColor = color;
                this.savedStyles = styles;
            }

            /**
             * Exchanges each outer field with its saved counterpart, so the same call serves both
             * undo and redo. Each call flips the definition between the two states.
             */
            private void swapState() {
                Cell tmpTitleCell = titleCell;
                titleCell = this.savedTitleCell;
                this.savedTitleCell = tmpTitleCell;

                Cell tmpLabelCell = labelCell;
                labelCell = this.savedLabelCell;
                this.savedLabelCell = tmpLabelCell;

                Cell tmpXCell = xCell;
                xCell = this.savedXCell;
                this.savedXCell = tmpXCell;

                Cell tmpYCell = yCell;
                yCell = this.savedYCell;
                this.savedYCell = tmpYCell;

                FormatInfo tmpFormat = format;
                format = this.savedFormat;
                this.savedFormat = tmpFormat;

                Header tmpHeader = header;
                header = this.savedHeader;
                this.savedHeader = tmpHeader;

                Cell tmpRowCell = rowCell;
                rowCell = this.savedRowCell;
                this.savedRowCell = tmpRowCell;

                Cell tmpColumnCell = columnCell;
                columnCell = this.savedColumnCell;
                this.savedColumnCell = tmpColumnCell;

                String tmpTitleText = titleText;
                titleText = this.savedTitleText;
                this.savedTitleText = tmpTitleText;

                String tmpSubtitleText = subtitleText;
                subtitleText = this.savedSubtitleText;
                this.savedSubtitleText = tmpSubtitleText;

                Cell tmpTotalCell = totalCell;
                totalCell = this.savedTotalCell;
                this.savedTotalCell = tmpTotalCell;

                boolean tmpShowLabels = showLabels;
                showLabels = this.savedShowLabels;
                this.savedShowLabels = tmpShowLabels;

                int tmpMode = mode;
                mode = this.savedMode;
                this.savedMode = tmpMode;

                int tmpCount = count;
                count = this.savedCount;
                this.savedCount = tmpCount;

                String tmpPattern = pattern;
                pattern = this.savedPattern;
                this.savedPattern = tmpPattern;

                Cell tmpSortCell = sortCell;
                sortCell = this.savedSortCell;
                this.savedSortCell = tmpSortCell;

                Cell tmpFilterCell = filterCell;
                filterCell = this.savedFilterCell;
                this.savedFilterCell = tmpFilterCell;

                Color tmpColor = color;
                color = this.savedColor;
                this.savedColor = tmpColor;

                LinkedNodeList tmpStyles = styles;
                styles = this.savedStyles;
                this.savedStyles = tmpStyles;
            }

            @Override
            public void undo() {
                // The base block edit is undone first, then this block's own fields are swapped
                // back.
                super.undo();
                this.swapState();
            }

            @Override
            public void redo() {
                // The base block edit is redone first, then the swap is applied again to restore
                // the newer state.
                super.redo();
                this.swapState();
            }

            public Cell savedTitleCell;
            public Cell savedLabelCell;
            public Cell savedXCell;
            public Cell savedYCell;
            public FormatInfo savedFormat;
            public Header savedHeader;
            public Cell savedRowCell;
            public String savedTitleText;
            public Cell savedColumnCell;
            public String savedSubtitleText;
            public boolean savedShowLabels;
            public Cell savedTotalCell;
            public int savedMode;
            public int savedCount;
            public String savedPattern;
            public Cell savedSortCell;
            public Cell savedFilterCell;
            public Color savedColor;
            public LinkedNodeList savedStyles;
        }

        //////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // OutlineNode support.

        @Override
        public OutlineNode getParent2() {
            // Acts as an outline leaf: it has no parent, no children and an empty child iterator.
            return null;
        }

        @Override
        public int getChildCount() {
            return 0;
        }

        @Override
        public boolean isExpanded() {
            return false;
        }

        @Override
        public boolean hasChildren() {
            return false;
        }

        @Override
        public ExtIterator getChildren() {
            return null;
        }

        @Override
        public int getViewDefinitionId() {
            // Always reports 0 to the outline.
            return 0;
        }

        public Header header;
        public String titleText;
        public Cell rowCell;
        public String subtitleText;
        public Cell columnCell;
        public boolean showLabels;
        public Cell totalCell;
        public int mode;
        /**
         * Defaults to 1, which the constructor repeats. readExternal sets it to 0 for data older
         * than version 3.
         */
        public int count = 1;
        public String pattern;
        public Cell sortCell;
        public Cell filterCell;
        public Color color;
        /**
         * Ordered ConditionalStyle entries. The list order decides which report findReport picks,
         * and moveUp and moveDown change that order.
         */
        public LinkedNodeList styles;

        public static final long serialVersionUID = -8205971364259160055L;
    }

    /**
     * Used when the object is read back through Externalizable. The fields are filled by
     * readExternal.
     */
    public SwimlaneObject() {
    }

    /**
     * Starts with a 100 by 100 layout constraint, a new definition and an empty FormatInfo.
     */
    public SwimlaneObject(Sandbox s) {
        this.sandbox = s;
        this.layoutConstraint = new ReportLayout.ReportLayoutConstraint(100, 100);
        this.definition = new SwimlaneDefinition(s);
        setFormat(new FormatInfo());
    }

    /**
     * The copy takes a name built from the ReportCopyName pattern and the source name, a cloned
     * layout constraint and a copied format. The sandbox, grid, panel and provider stay unset
     * until loadContext or createPanel fills them.
     */
    public SwimlaneObject(SwimlaneObject rhs) {
        this.definition = new SwimlaneDefinition(rhs.definition);
        this.name = MessageFormat.format(Report.strings.getString("ReportCopyName"), rhs.name);
        this.layoutConstraint = (ReportLayout.ReportLayoutConstraint) rhs.layoutConstraint.clone();
        this.setFormat(new FormatInfo(rhs.getFormat()));
        this.columnCount = rhs.columnCount;
        this.rowCount = rhs.rowCount;
    }


    @Override
    public void collectReports(FieldIteratorProvider provider, List reps) {
    }

    @Override
    public JPanel buildPanel(FieldIteratorProvider reader, List reps) {
        Sandbox s = reader.getSandbox();
        this.loadContext(s, new MasterReport.ContextProvider());
        return this.createPanel(reader);
    }

    /**
     * The format lives only in the definition. It is therefore serialized, copied and undone
     * together with the definition.
     */
    public void setFormat(FormatInfo format) {
        this.definition.format = format;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Writes version 0. readExternal reads this int and ignores it.
        final int pluginDataVersion = 0;
        out.writeInt(pluginDataVersion);
        out.writeObject(this.name);
        out.writeObject(this.definition);
        out.writeObject(this.layoutConstraint);
        out.writeInt(this.columnCount);
        out.writeInt(this.rowCount);
    }

    @Override
    public void readExternal(ObjectInput oIn) throws IOException, ClassNotFoundException {
        oIn.readInt();      // pluginDataVersion
        this.name = (String) oIn.readObject();
        this.definition = (SwimlaneDefinition) oIn.readObject();
        // A plain Rectangle in the stream is wrapped into a layout constraint, with both flags
        // false.
        Object o = oIn.readObject();
        if (!(o instanceof ReportLayout.ReportLayoutConstraint)) {
            // older data stored a plain Rectangle
            this.layoutConstraint = new ReportLayout.ReportLayoutConstraint((Rectangle) o, false, false);
        } else {
            this.layoutConstraint = (ReportLayout.ReportLayoutConstraint) o;
        }
        this.columnCount = oIn.readInt();
        this.rowCount = oIn.readInt();
    }

    @Override
    public void setIndex(int index) {
    }

    @Override
    public int getPosition() {
        // Returns -1 until setPosition is called.
        return index;
    }

    @Override
    public void setPosition(int index) {
        this.index = index;
    }

    @Override
    public ReportLayout.ReportLayoutConstraint getLayoutConstraint() {
        return this.layoutConstraint;
    }

    @Override
    public String getTitleText() {
        return "Agile block";
    }

    @Override
    public Color getBackground2() {
        // Falls back to white when there is no format. getForeground falls back to black in the
        // same case.
        return this.getFormat() != null ? this.getFormat().background : Color.WHITE;
    }

    @Override
    public Color getForeground() {
        return this.getFormat() != null ? this.getFormat().foreground : Color.BLACK;
    }

    @Override
    public void setOwner(MasterReport owner) {
    }

    /**
     * Stores the provider and its sandbox for later updateField calls. It reuses the panel,
     * clearing it, or creates one on the first call. A new SwimlaneGrid is built on every call, so
     * any earlier grid is dropped. The format must be non-null here because colorsSet is read
     * directly.
     */
    @Override
    public JPanel createPanel(FieldIteratorProvider provider) {
        this.provider = provider;
        this.sandbox = provider.getSandbox();

        if (this.panel == null) {
            this.panel = new JPanel(new ExtGridBagLayout());
        } else {
            this.panel.removeAll();
        }

        if (this.definition.format.colorsSet) {
            this.panel.setBackground(this.definition.format.background);
        } else {
            this.panel.setBackground(Color.WHITE);
        }

        this.grid = new SwimlaneGrid(provider, this.definition);
        // Places the grid at column 0, row 1 with weights 1.0, centered (anchor 10) and filling
        // both directions (fill 1), so it takes all spare space.
        this.panel.add(this.grid, new GridBagConstraints(0, 1, 1, 1, 1.0D, 1.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));

        return this.panel;
    }

    @Override
    public void layoutPanel() {
        this.grid.refreshLayout();
        this.grid.setRowCount(this.rowCount + 1);
        this.grid.setColumnCount(this.columnCount + 1);
        this.grid.setSelection(-1, -1, -1, -1);
    }

    @Override
    public JPanel getPanel() {
        return this.panel;
    }

    @Override
    public FormatInfo getFormat() {
        return this.definition.format;
    }

    @Override
    public double getScale() {
        // ordering key built from the block's position
        return (5.0 * 100000.0 + this.layoutConstraint.y) * 100000.0 + this.layoutConstraint.x;
    }

    @Override
    public void applyPageSetup(Collection pagers, PageSetupPreference pageSetupPref) {
        // Adds one print wrapper. The wrapper takes the grid present at this moment.
        pagers.add(new MyPPIWrapper());
    }

    @Override
    public void propagate(Sandbox sandbox, MasterReport report) {
        this.definition.prepareReport(sandbox, report);
    }

    @Override
    public void collectItems(Sandbox sandbox, Collection items) {
        this.definition.collectItems(sandbox, items);
    }

    public void reload(FieldIteratorProvider fip) {
        this.createPanel(fip);
        this.layoutPanel();
    }

    @Override
    public void updateField(FieldSandbox fs, FieldDataProvider provider, EditableFieldModel fieldModel) {
        // Does nothing until createPanel has stored a provider. With a live SwimlaneGrid, the
        // model is refilled in place and relaid out. A null grid, as after refresh4, fails the
        // instanceof test and leads to a full rebuild through reload.
        if (this.provider != null) {
            if (this.grid instanceof SwimlaneGrid) {
                SwimlaneGridDataModel model = (SwimlaneGridDataModel) this.grid.getDataModel();
                model.populate(this.provider);
                this.layoutPanel();
            } else {
                this.reload(this.provider);
            }
        }
    }

    @Override
    public void setEditable4(boolean editable) {
    }

    @Override
    public boolean isCompatible(Sandbox sandbox, ReportComponent parent) {
        ExtUndoManager.incrementGuard();
        SwimlaneObjectEditDlg dlg = new SwimlaneObjectEditDlg(sandbox, this.definition, parent);
        dlg.setModal(true);
        ExtUndoManager.decrementGuard();
        dlg.show();
        return dlg.accepted;
    }

    @Override
    public MasterReport.ReportGenerator copy() {
        return new SwimlaneObject(this);
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public boolean usesField(Field f) {
        return this.definition.matchesField(f);
    }

    @Override
    public void collectFields(Sandbox sandbox, int docContext, Set results) {
        this.definition.collectReferencedFields(sandbox, docContext, results);
    }

    @Override
    public void collectIds(Set result) {
        this.definition.collectIds(result);
    }

    @Override
    public void collectProjects(FieldIteratorProvider fip, Collection projects) {
        this.definition.collectProjects(fip, projects);
    }

    @Override
    public void applyIterator(FieldIteratorProvider fip) {
        this.definition.applyIterator(fip);
    }

    @Override
    public BasicStyle getBaseStyle() {
        return this.definition.getBaseStyle();
    }

    @Override
    public void collectStyleSheets(Sandbox sandbox, Map<Long, StyleSheet> map) {
        this.definition.collectStyleSheets(sandbox, map);
    }

    @Override
    public void applyMap(Sandbox sandbox, Map sourceToTarget) {
        this.definition.applyMap(sandbox, sourceToTarget);
    }

    @Override
    public void remapForms(Sandbox sandbox, Map sourceToTarget) {
        this.definition.remapForms(sandbox, sourceToTarget);
    }

    @Override
    public void loadContext(Sandbox sandbox, MasterReport.ContextProvider contextProvider) {
        // Stores the sandbox first, then resolves the definition's fields, header and styles
        // against the context provider.
        this.sandbox = sandbox;
        this.definition.remapProvider(this.sandbox, contextProvider);
    }

    @Override
    public boolean referencesItem(Object fs) {
        return this.definition.referencesItem(fs);
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public void refresh4() {
        // Dropping the grid makes the next updateField rebuild the panel. Calling layoutPanel
        // before createPanel would meet a null grid.
        this.grid = null;
    }

    @Override
    public void getLocalizableItems(Object createdBy, long id, String viewName, List<LocalizableItem> items) {
        this.definition.getLocalizableItems(createdBy, id, viewName, items);
    }

    /**
     * Prints the block's grid inside the block's own layout rectangle. The scale is fixed at 1.0,
     * so the grid is never shrunk to fit the page.
     */
    public class MyPPIWrapper extends Grid.GridPPIWrapper implements PrintPageIterator.ConstraintsProvider {
        public MyPPIWrapper() {
            super(SwimlaneObject.getGrid(SwimlaneObject.this));
        }

        @Override
        public void setupPage(PageSetupPreference pageSetupPref) {
            super.setupPage(pageSetupPref);
        }

        @Override
        public void finish() {
            super.finish();
        }

        @Override
        public Rectangle getConstraints() {
            return SwimlaneObject.this.layoutConstraint;
        }

        @Override
        public double scale(double width, double height, PageSetupPreference pageSetupPref) {
            return 1.0D;
        }
    }

    /**
     * Not serialized. The sandbox is reset by loadContext or createPanel, and index starts at -1
     * because field initializers run in the public constructor used for deserialization.
     */
    private transient Sandbox sandbox;
    private transient int index = -1;

    private SwimlaneDefinition definition;
    private transient Grid grid;
    /**
     * Starts from the Default_Name resource. The copy constructor and readExternal replace it.
     */
    public String name = Report.strings.getString("Default_Name");
    /**
     * Both counts are serialized. layoutPanel sizes the grid to each count plus one.
     */
    public int columnCount;
    public int rowCount;
    public ReportLayout.ReportLayoutConstraint layoutConstraint;
    public JPanel panel;
    public FieldIteratorProvider provider;

    /**
     * Lets MyPPIWrapper read the grid while its super constructor call is running.
     */
    public static Grid getGrid(SwimlaneObject pb) {
        return pb.grid;
    }

    public static final ResourceBundle resources = ExtResourceBundle.forBaseName("reports.SwimlaneObject");

    public static final long serialVersionUID = -1958209432381259295L;
}
