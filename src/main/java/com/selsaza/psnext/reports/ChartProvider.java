/*
 * Defines the contract a chart renderer implements, together with two settings holders:
 * SeriesParams describes one plotted series (its data, filter and formula fields, data operator,
 * paints and style flags), and ChartParams describes a whole chart block (type, titles, axis
 * formats, colours, label and tooltip formats, workflow commands). Both classes persist through
 * hand-written versioned Externalizable streams whose readers still accept the older layouts. The
 * field references they read back are only placeholders until resolveFields or loadContext binds
 * them to a Sandbox. Each class has an inner undo edit that swaps its fields with a saved copy. A
 * renderer receives a ChartParams through applyParams, its series through setSeriesList or
 * addSeries, and their values through addTimeValue or addCategoryValue.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.LocalizableProvider;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ExtBackgroundColor;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.workflow.WFActionCmdInfo;
import com.selsaza.psnext.util.PlainDate;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.io.Serializable;

import javax.swing.JPanel;

import lt.monarch.chart.ChartDataModel2D;

public interface ChartProvider {
    /**
     * Every option-name array below is built from this bundle once, when the interface is
     * initialised. ResourceBundle.getString throws MissingResourceException for an absent key, so
     * a key missing from the bundle stops the interface from loading.
     */
    static final ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("reports.ChartProvider");

    /**
     * Localized display names for the chart types. The order of the keys fixes the order of the
     * names shown.
     */
    String[] chartTypeNames = { resourceBundle.getString("General_2D"), resourceBundle.getString("General_3D"), resourceBundle.getString("Horizontal_Bar_2D"),
            resourceBundle.getString("Bar_3D"), resourceBundle.getString("Pie_2D"), resourceBundle.getString("Pie_3D"), resourceBundle.getString("Radar_2D") };

    /**
     * Legend position names; "None" comes first, ahead of the four sides.
     */
    String[] legendPositionNames = { resourceBundle.getString("None"), resourceBundle.getString("Right"), resourceBundle.getString("Left"), resourceBundle.getString("Top"),
            resourceBundle.getString("Bottom") };

    /**
     * Grid choices: none, full, or one direction only.
     */
    String[] gridNames = { resourceBundle.getString("None"), resourceBundle.getString("Full"), resourceBundle.getString("Horizontal_Only"),
            resourceBundle.getString("Vertical_Only") };

    String[] fullOrNoneNames = { resourceBundle.getString("None"), resourceBundle.getString("Full") };

    /**
     * Data label choices. tooltipNames below repeats these four and adds one full-tooltip entry.
     */
    String[] labelNames = { resourceBundle.getString("None"), resourceBundle.getString("Label"), resourceBundle.getString("Per_Cent"), resourceBundle.getString("Value") };

    String[] tooltipNames = { resourceBundle.getString("None"), resourceBundle.getString("Label"), resourceBundle.getString("Per_Cent"), resourceBundle.getString("Value"),
            resourceBundle.getString("FullTooltip") };

    /**
     * Placement names for labels, starting with the hidden choice.
     */
    String[] labelPlacementNames = { resourceBundle.getString("Hidden"), resourceBundle.getString("Outside"), resourceBundle.getString("Inside") };

    /**
     * One series of a chart: which field supplies its values, how they are aggregated and
     * filtered, and how the series is drawn. Its state is persisted by writeExternal/readExternal,
     * bound to a sandbox by resolveFields, copied by the copy constructor or copySettingsFrom, and
     * reverted by the inner undo edit.
     */
    public static class SeriesParams implements Externalizable, ItemReferencer, LocalizableProvider {
        public static final long serialVersionUID = -4893308217028164576L;
        /**
         * Display name of the series. It can be null; getDisplayName then falls back to the data
         * field's name.
         */
        public LocalizableString seriesName;
        public com.selsaza.psnext.fieldengine.Field dataField;

        /**
         * Overrides the operator of the data field. When not specified, it is
         * derived at runtime from the data field.
         */
        private FieldDataOperator dataOperator;
        /**
         * Free slot for a renderer's own object. It is not streamed and the copy constructor does
         * not copy it.
         */
        public transient Object userData;
        public FieldFormat fieldFormat;
        /**
         * Raw visibility flag. isVisible can report false even when this is true; see isVisible.
         */
        private boolean visible;
        public com.selsaza.psnext.fieldengine.Field filterField;
        public com.selsaza.psnext.fieldengine.Field formulaField;
        private boolean hiddenFlag;
        public Paint fillPaint;
        public Paint outlinePaint;
        public Paint shadowPaint;
        public transient Stroke stroke;
        public Color[] colors;
        /**
         * Palette positions for fill and outline; -1 is the starting value.
         */
        public int fillIndex = -1;
        public int outlineIndex = -1;
        public boolean showSymbols = false;
        public boolean barStyle = false;
        public boolean lineStyle = false;
        /**
         * Streamed form of dataOperator. writeExternal refreshes it from dataOperator, and
         * resolveFields turns it back into an operator after reading.
         */
        public int operatorType = -1; // Series data operator type
        /**
         * Stroke style code. A stream older than version 2 leaves -1 here, while new series start
         * at 0.
         */
        public int strokeStyle = 0;
        public boolean extended = false;
        /** Value axis of the series: -1 taken from its data field, 0 primary, 1 secondary. */
        public int axis = -1;
        /** The series' values are labelled on the chart. */
        public boolean showLabels = false;
        /** The series is plotted over time (dated values) rather than over categories. */
        public boolean timeBased = false;

        public SeriesParams() {
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {

            // The layout version written depends on which optional settings are in use. With axis
            // = 1, showLabels or timeBased set, version 4 is written (extended flag plus three
            // axis values). With only extended set, version 3 adds the extended flag alone.
            // Otherwise version 2 stops after strokeStyle, so older readers still understand the
            // stream.
            boolean axisOptions = axis != -1 || showLabels || timeBased;
            out.writeInt(axisOptions ? 4 : extended ? 3 : 2); // Keep writing version 2 unless the extended flag is needed
            out.writeObject(seriesName);
            // Fields go out through DummyField.toSerializable and come back in as plain Field
            // objects, which resolveFields must later map onto a sandbox.
            out.writeObject(DummyField.toSerializable(dataField));
            // Writing has a side effect: operatorType is overwritten from the explicit operator.
            // It becomes -1 when only the data field implies an operator, so the implied operator
            // is not stored.
            operatorType = dataOperator != null ? dataOperator.getOperatorType() : -1;
            out.writeInt(operatorType);
            out.writeObject(fieldFormat);
            out.writeObject(DummyField.toSerializable(filterField));
            out.writeObject(DummyField.toSerializable(formulaField));
            out.writeObject(fillPaint);
            out.writeObject(outlinePaint);
            out.writeObject(shadowPaint);
            // The effective visibility is stored, not the raw flag. A series whose data field has
            // data type 4 is therefore saved as invisible.
            out.writeBoolean(isVisible());
            out.writeBoolean(hiddenFlag);
            out.writeBoolean(showSymbols);
            out.writeBoolean(barStyle);
            out.writeBoolean(lineStyle);
            out.writeInt(fillIndex);
            out.writeInt(outlineIndex);
            out.writeObject(colors);
            out.writeInt(strokeStyle);
            // The extended flag belongs to both version 3 and version 4, so the version 4 layout
            // is the version 3 layout with three values appended.
            if (extended || axisOptions) {
                out.writeBoolean(extended);
            }
            // Version 4 appends the axis, label and time options.
            if (axisOptions) {
                out.writeInt(axis);
                out.writeBoolean(showLabels);
                out.writeBoolean(timeBased);
            }
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            // Values must be read in exactly the order writeExternal writes them. Each version
            // check below only adds items at the end of the older layout.
            int version = in.readInt();
            Object o = in.readObject();
            // Older streams stored the series name as a plain String; it is wrapped in a
            // LocalizableString here.
            if (o instanceof String) {
                seriesName = new LocalizableString((String) o);
            } else {
                seriesName = (LocalizableString) o;
            }
            dataField = (Field) in.readObject();
            // Only the operator code is restored here. dataOperator itself stays unset until
            // resolveFields runs, so getDataOperator falls back to the data field until then.
            operatorType = in.readInt();
            fieldFormat = (FieldFormat) in.readObject();
            filterField = (Field) in.readObject();
            formulaField = (Field) in.readObject();
            fillPaint = (Paint) in.readObject();
            outlinePaint = (Paint) in.readObject();
            shadowPaint = (Paint) in.readObject();
            setVisible(in.readBoolean());
            hiddenFlag = in.readBoolean();
            showSymbols = in.readBoolean();
            barStyle = in.readBoolean();
            lineStyle = in.readBoolean();
            fillIndex = in.readInt();
            outlineIndex = in.readInt();
            // A version 0 stream has no colour array, so colors keeps its default null.
            if (version > 0) {
                colors = (Color[]) in.readObject();
            }

            // Stream versions 0 and 1 predate stroke styles. They get -1, which keeps them apart
            // from the 0 that new series start with.
            if (version > 1) {
                strokeStyle = in.readInt();
            } else {
                strokeStyle = -1;
            }
            if (version > 2) {
                extended = in.readBoolean();
            }
            if (version > 3) {
                axis = in.readInt();
                showLabels = in.readBoolean();
                timeBased = in.readBoolean();
            }
            // An unnamed series whose data field has a negative id takes the field's name as its
            // stored series name.
            if (seriesName == null && dataField != null && dataField.getFieldId() < 0) {
                seriesName = new LocalizableString(dataField.getName());
            }
        }

        /**
         * This method will return the data operator specified explicitly in the series params,
         * or implied by the data field itself. If neither of these are defined, it will yield
         * null.
         */
        public FieldDataOperator getDataOperator() {
            // An explicit override wins. Without one, the operator comes from the data field's
            // getEffectiveOperator, and null is returned when neither exists.
            if (dataOperator == null && dataField != null) {
                return dataField.getEffectiveOperator();
            }
            return dataOperator;
        }

        /**
         * This method overrides the data operator associated with the series,
         * whether or not it was originally specified.
         */
        public void setDataOperator(FieldDataOperator value) {
            dataOperator = value;
        }

        /**
         * This method will return the data operator that has been attached to the
         * series itself, or null if none has been defined. This does not "manufacture"
         * an operator based on the data field itself (hence, the raw).
         */
        public FieldDataOperator getRawDataOperator() {
            return dataOperator;
        }

        /**
         * This method will return true if this series uses a date operator.
         */
        public boolean isDateOperator() {
            // Only the explicitly attached operator is checked, with type code 18. An operator
            // merely implied by the data field gives false here, unlike getDataOperator.
            FieldDataOperator operator = this.dataOperator;
            if (operator != null) {
                if (operator.getOperatorType() == 18) {
                    return true;
                }
            }
            return false;
        }

        /**
         * True when the data, filter or formula field is equivalent, by Field.isEquivalent, to the
         * given field. Null members are skipped.
         */
        public boolean usesField(Field field) {
            if (dataField != null && dataField.isEquivalent(field)) {
                return true;
            }
            if (filterField != null && filterField.isEquivalent(field)) {
                return true;
            }
            if (formulaField != null && formulaField.isEquivalent(field)) {
                return true;
            }
            return false;
        }

        /**
         * Passes each of the three field slots, null or not, to Cell.collectFieldsOf with the
         * caller's mode, so all of them add to the same set.
         */
        public void collectFieldsAt(Sandbox sandbox, int mode, Set set) {
            Cell.collectFieldsOf(dataField, mode, set);
            Cell.collectFieldsOf(filterField, mode, set);
            Cell.collectFieldsOf(formulaField, mode, set);
        }

        /**
         * Adds the field references of the data, filter and formula fields to the set through
         * Cell.collectFieldRefs.
         */
        public void collectFields(Set set) {
            Cell.collectFieldRefs(dataField, set);
            Cell.collectFieldRefs(filterField, set);
            Cell.collectFieldRefs(formulaField, set);
        }

        /**
         * Replaces each placeholder field read from a stream with the field Cell.resolveField
         * finds in the sandbox. It must run after readExternal and before the series is drawn.
         */
        public void resolveFields(Sandbox sandbox, MasterReport.ContextProvider context) {
            if (dataField != null) {
                // The text handed to Cell.resolveField is a localized role prefix joined to the
                // field name, so each of the three roles is identified separately.
                String id = resourceBundle.getString("Series_Data_Field") + dataField.getName();
                dataField = Cell.resolveField(id, sandbox, dataField, context);
            }
            if (filterField != null) {
                String id = resourceBundle.getString("Series_Filter_for_field") + filterField.getName();
                filterField = Cell.resolveField(id, sandbox, filterField, context);
            }
            if (formulaField != null) {
                String id = resourceBundle.getString("Series_Formula_for_field") + formulaField.getName();
                formulaField = Cell.resolveField(id, sandbox, formulaField, context);
            }
            // Turns the streamed operator code back into an operator override. With -1 the current
            // override is left unchanged.
            if (operatorType != -1) {
                setDataOperator(FieldDataOperator.getOperator(operatorType));
            }
        }

        /**
         * This override also covers the fieldFormat.
         */
        @Override
        public boolean referencesItem(Object obj) {
            // Returns true as soon as one of the three fields or the field format refers to the
            // object; null fields are passed to Field.refersTo as they are.
            if (Field.refersTo(dataField, obj)) {
                return true;
            }
            if (Field.refersTo(filterField, obj)) {
                return true;
            }
            if (Field.refersTo(formulaField, obj)) {
                return true;
            }
            if (fieldFormat != null && fieldFormat.referencesItem(obj)) {
                return true;
            }
            return false;
        }

        /**
         * Copies only drawing settings: style flags, paints, palette indexes, stroke style, axis
         * options and visibility. Name, fields, field format and data operator stay as they are.
         * The colors array is shared with the source, not duplicated.
         */
        public void copySettingsFrom(SeriesParams other) {
            hiddenFlag = other.hiddenFlag;
            showSymbols = other.showSymbols;
            lineStyle = other.lineStyle;
            barStyle = other.barStyle;
            fillIndex = other.fillIndex;
            outlineIndex = other.outlineIndex;
            shadowPaint = other.shadowPaint;
            outlinePaint = other.outlinePaint;
            fillPaint = other.fillPaint;
            colors = other.colors;
            strokeStyle = other.strokeStyle;
            extended = other.extended;
            axis = other.axis;
            showLabels = other.showLabels;
            timeBased = other.timeBased;
            // The source's effective visibility is copied, so a source whose data field has data
            // type 4 makes this series invisible.
            setVisible(other.isVisible());
        }

        /**
         * Maps the two style flags to a kind code: 2 line, 1 bar, 0 neither. When both flags are
         * set, the line style wins and 2 is returned.
         */
        public int getChartKind() {
            if (lineStyle) {
                return 2;
            } else if (barStyle) {
                return 1;
            }
            return 0;
        }

        /**
         * Sets the style flags from a kind code. Any code other than 1 or 2, for example 0 or 3,
         * clears both flags, so getChartKind then returns 0.
         */
        public void setChartKind(int value) {
            barStyle = value == 1;
            lineStyle = value == 2;
        }

        /**
         * Picks the first usable name: the localized series name if it is non-null and non-empty,
         * then the data field's name, then the localized placeholder "Empty_Series".
         */
        public String getDisplayName() {
            if (seriesName != null) {
                String sn = seriesName.getLocalized();
                if (sn != null && !sn.isEmpty()) {
                    return sn;
                }
            }
            if (dataField != null) {
                return dataField.getName();
            }
            return resourceBundle.getString("Empty_Series");
        }

        /**
         * Creates the name holder on first use, so the name can be set even when the series was
         * built without one.
         */
        public void setName(String name) {
            if (seriesName == null) {
                seriesName = new LocalizableString();
            }
            seriesName.setValue(name);
        }

        /**
         * Main constructor; the shorter constructors all delegate here. The operator passed in
         * becomes the explicit override, and null leaves the field's operator in effect.
         */
        public SeriesParams(LocalizableString name, com.selsaza.psnext.fieldengine.Field dataField, boolean hiddenFlag, Paint fillPaint, Stroke stroke,
                FieldDataOperator dataOperator) {
            this.stroke = stroke;
            this.fillPaint = fillPaint;
            this.dataField = dataField;
            this.hiddenFlag = hiddenFlag;
            this.dataOperator = dataOperator;
            if (name != null) {
                // A null name leaves seriesName null, so getDisplayName falls back to the field
                // name.
                seriesName = new LocalizableString(name); // Makes a copy
            }
        }

        public SeriesParams(com.selsaza.psnext.fieldengine.Field dataField, boolean hiddenFlag, Paint fillPaint, Stroke stroke, FieldDataOperator dataOperator) {
            this(null, dataField, hiddenFlag, fillPaint, stroke, dataOperator);
        }

        public SeriesParams(com.selsaza.psnext.fieldengine.Field dataField, boolean hiddenFlag, Paint fillPaint) {
            this(null, dataField, hiddenFlag, fillPaint, null, null);
        }

        /**
         * Simplest series: the data field only, not hidden, with no paint, stroke or operator
         * override.
         */
        public SeriesParams(com.selsaza.psnext.fieldengine.Field dataField) {
            this(null, dataField, false, null, null, null);
        }

        /**
         * Copy constructor. Paints, colour array, field format and fields are shared with the
         * source, apart from the clone step below. The name is copied through the main
         * constructor.
         */
        public SeriesParams(SeriesParams other) {
            // The source's raw dataOperator is passed, so an operator implied only by the source's
            // data field is not turned into an override.
            this(other.seriesName, other.dataField, other.hiddenFlag, other.fillPaint, other.stroke, other.dataOperator);
            fieldFormat = other.fieldFormat;
            // As in copySettingsFrom, the effective visibility is copied, not the raw flag.
            setVisible(other.isVisible());
            filterField = other.filterField;
            formulaField = other.formulaField;
            outlinePaint = other.outlinePaint;
            colors = other.colors;
            shadowPaint = other.shadowPaint;
            stroke = other.stroke;
            fillIndex = other.fillIndex;
            strokeStyle = other.strokeStyle;
            extended = other.extended;
            axis = other.axis;
            showLabels = other.showLabels;
            timeBased = other.timeBased;
            outlineIndex = other.outlineIndex;
            showSymbols = other.showSymbols;
            barStyle = other.barStyle;
            lineStyle = other.lineStyle;
            operatorType = other.operatorType;
            // Fields with id -98 are cloned rather than shared
            if (dataField != null && dataField.getFieldId() == -98) {
                // At this point dataField is still the same object as other.dataField, so cloning
                // the source's field gives this copy its own instance.
                dataField = (com.selsaza.psnext.fieldengine.Field) other.dataField.clone();
            }
            if (formulaField != null && formulaField.getFieldId() == -98) {
                formulaField = (com.selsaza.psnext.fieldengine.Field) other.formulaField.clone();
            }
        }

        /**
         * Clears the name's overrides and the LocalizableProvider uids of this series, so its
         * localizable items are looked up again.
         */
        public void refreshName() {
            if (seriesName != null) {
                seriesName.clearOverrides();
            }
            LocalizableProvider.Helper.clearUids(this);
        }

        /**
         * Stores the raw flag only. isVisible may still report false because of the data field's
         * type.
         */
        public void setVisible(boolean flag) {
            visible = flag;
        }

        /**
         * Visibility is derived: a data field with data type 4 forces false whatever the stored
         * flag says. writeExternal and the copy routines use this derived value.
         */
        public boolean isVisible() {
            // Series whose data field has data type 4 are never visible
            com.selsaza.psnext.fieldengine.Field dataField = this.dataField;
            if (dataField != null && dataField.getDataType2() == 4) {
                return false;
            }
            return visible;
        }

        public void setHiddenFlag(boolean flag) {
            hiddenFlag = flag;
        }

        public void setTimeBased(boolean flag) {
            timeBased = flag;
        }

        /**
         * Kept separately from visibility. The same data type 4 rule forces true here, so such a
         * series reads as both invisible and hidden.
         */
        public boolean isHidden() {
            // Series whose data field has data type 4 are always hidden
            com.selsaza.psnext.fieldengine.Field dataField = this.dataField;
            if (dataField != null && dataField.getDataType2() == 4) {
                return true;
            }
            return hiddenFlag;
        }

        // Localizable Support

        /* LocalizableProvider */

        @Override
        public void getLocalizableItems(Object owner, long id, String basePath, List<LocalizableItem> items) {
            // Offers the series name for translation under basePath + ".SeriesName", but only when
            // a name exists and isEmpty4 reports it as non-empty.
            if (seriesName != null && !seriesName.isEmpty4()) {
                items.add(new LocalizableItem(owner, id, basePath + ".SeriesName", seriesName, false));
            }
        }

        /**
         * Undo record for a SeriesParams. target must be set, and the saved fields must hold the
         * other state, before undo or redo runs. Undo and redo both swap, so the record flips
         * between the two states each time it is applied.
         */
        class UndoChartProviderSeriesParamsEdit extends ExtUndo {

            public LocalizableString savedName;
            public Field savedDataField;
            public FieldFormat savedFieldFormat;
            public Field savedFilterField;
            public Field savedFormulaField;
            public Paint savedFillPaint;
            public Paint savedOutlinePaint;
            public Color[] savedColors;
            public Paint savedShadowPaint;
            public boolean savedVisible;
            public boolean savedHiddenFlag;
            public FieldDataOperator savedDataOperator;
            public boolean savedShowSymbols;
            public boolean savedBarStyle;
            public boolean savedLineStyle;
            public int savedFillIndex, savedOutlineIndex;
            public int savedStrokeStyle;
            public boolean savedExtended;
            public int savedOperatorType;

            public SeriesParams target;

            /**
             * Exchanges each saved value with the target's current value, field by field. After
             * one swap the saved fields hold the state that was just replaced, which the next undo
             * or redo puts back.
             */
            private void swapState() {
                int swapInt;
                LocalizableString swapLocalizable;
                com.selsaza.psnext.fieldengine.Field swapField;
                FieldFormat swapFormat;
                boolean swapBool;
                Paint swapPaint;
                Color[] swapColors;
                FieldDataOperator swapOperator;

                swapInt = target.fillIndex;
                (target).fillIndex = savedFillIndex;
                savedFillIndex = swapInt;

                swapInt = (target).strokeStyle;
                (target).strokeStyle = savedStrokeStyle;
                savedStrokeStyle = swapInt;
                swapBool = (target).extended;
                (target).extended = savedExtended;
                savedExtended = swapBool;

                swapInt = (target).outlineIndex;
                (target).outlineIndex = savedOutlineIndex;
                savedOutlineIndex = swapInt;

                swapInt = target.operatorType;
                target.operatorType = savedOperatorType;
                savedOperatorType = swapInt;

                // visible and hiddenFlag are private, so the swap goes through the static
                // accessors. They read and write the raw flags, not isVisible or isHidden.
                swapBool = SeriesParams.getVisibleFlagOf(target);
                SeriesParams.setVisibleFlagOf(target, savedVisible);
                savedVisible = swapBool;
                swapBool = SeriesParams.getHiddenFlagOf(target);
                SeriesParams.setHiddenFlagOf(target, savedHiddenFlag);
                savedHiddenFlag = swapBool;
                swapBool = (target).showSymbols;
                (target).showSymbols = savedShowSymbols;
                savedShowSymbols = swapBool;

                swapBool = (target).barStyle;
                (target).barStyle = savedBarStyle;
                savedBarStyle = swapBool;
                swapBool = (target).lineStyle;
                (target).lineStyle = savedLineStyle;
                savedLineStyle = swapBool;
                swapLocalizable = target.seriesName;
                (target).seriesName = savedName;
                savedName = swapLocalizable;
                swapPaint = (target).fillPaint;
                (target).fillPaint = savedFillPaint;
                savedFillPaint = swapPaint;

                swapPaint = (target).outlinePaint;
                (target).outlinePaint = savedOutlinePaint;
                savedOutlinePaint = swapPaint;

                swapColors = (target).colors;
                (target).colors = savedColors;
                savedColors = swapColors;

                swapPaint = (target).shadowPaint;
                (target).shadowPaint = savedShadowPaint;
                savedShadowPaint = swapPaint;
                swapField = (target).dataField;
                (target).dataField = savedDataField;
                savedDataField = swapField;
                // The raw override is swapped, not getDataOperator, so a null override stays null
                // and does not turn into the field's implied operator.
                swapOperator = SeriesParams.getDataOperatorOf(target);
                SeriesParams.setDataOperatorOf(target, savedDataOperator);
                savedDataOperator = swapOperator;
                swapFormat = (target).fieldFormat;
                (target).fieldFormat = savedFieldFormat;
                savedFieldFormat = swapFormat;
                swapField = (target).filterField;
                (target).filterField = savedFilterField;
                savedFilterField = swapField;
                swapField = (target).formulaField;
                (target).formulaField = savedFormulaField;
                savedFormulaField = swapField;
            }

            @Override
            public void undo() {
                // The base edit runs first, then the field values are exchanged; redo uses the
                // same order.
                super.undo();
                swapState();
            }

            @Override
            public void redo() {
                super.redo();
                swapState();
            }
        }

        /**
         * Static accessors give the undo edit direct access to the private raw flags and the
         * operator override. Each setter returns the value it stored.
         */
        public static boolean getVisibleFlagOf(ChartProvider.SeriesParams o) {
            return o.visible;
        }

        public static boolean getHiddenFlagOf(ChartProvider.SeriesParams o) {
            return o.hiddenFlag;
        }

        public static FieldDataOperator getDataOperatorOf(ChartProvider.SeriesParams o) {
            return o.dataOperator;
        }

        public static boolean setVisibleFlagOf(ChartProvider.SeriesParams o, boolean v) {
            o.visible = v;
            return v;
        }

        public static boolean setHiddenFlagOf(ChartProvider.SeriesParams o, boolean v) {
            o.hiddenFlag = v;
            return v;
        }

        public static FieldDataOperator setDataOperatorOf(ChartProvider.SeriesParams o, FieldDataOperator v) {
            o.dataOperator = v;
            return v;
        }

    }

    /**
     * Settings of one chart block in a report: the chart type and all visual options, the formats
     * used for labels, tooltips and values, an optional explode filter field and a workflow
     * command list. Versioned streaming, sandbox binding in loadContext and an undo edit work the
     * same way as in SeriesParams.
     */
    public static class ChartParams extends BasicBlock implements Externalizable, WFActionCmdInfo.CommandListProvider {
        public static final long serialVersionUID = -8205971364259160055L;
        /**
         * Position value set by the constructor and kept through streaming, copying and undo.
         */
        public int index;
        public FieldFormat fieldFormat;
        /**
         * Secondary field format. It is not streamed, copied or swapped by undo.
         */
        public FieldFormat secondaryFieldFormat;

        public LocalizableString title;

        public FormatInfo cellFormatInfo;
        public LocalizableString xAxisTitle;
        public AxisFormatInfo.WithRowOptions xAxisFormat;
        public LocalizableString yAxisTitle;
        public AxisFormatInfo yAxisFormat;
        public int labelMode;
        public FormatInfo dataLabelFormat;
        /**
         * Block background, kept private; it is reached through the colour accessors and the
         * static accessors below.
         */
        private ExtBackgroundColor backgroundColorInfo;
        public int chartType;
        private ExtBackgroundColor plotBackgroundInfo;
        public Color foregroundColor;
        /**
         * Slice index, -1 by default. The undo edit saves it as savedExplodeIndex.
         */
        public int sliceIndex = -1;
        public boolean exploded = false;
        public Color barColor;
        public int colorIndex = -1;
        /**
         * Streamed right after the version number and restored only from version 6 streams on.
         */
        public boolean enabled2 = false;
        public Color axisColor;
        public Color labelColor;
        public Color titleColor;
        public Color borderColor;

        public FormatInfo tooltipFormat;
        public Color accentColor;
        public Color highlightColor;
        public float transparency;
        public boolean antialiased;
        public boolean showValues;
        public int labelPlacement;
        public FormatInfo valueFormat;
        public int gridMode;
        public FormatInfo percentFormat;
        public int renderMode;
        /**
         * Workflow commands attached to the chart. It can stay null for streams older than version
         * 5.
         */
        private WFActionCmdInfo.CommandInfoList commandList = null;

        public boolean stacked;
        public double gapWidth;
        public LocalizableString accumLabel; // For grouping "Other" series

        public Field explodeField; // Explosion filter
        public int sortOrder = 0; // Series sort order
        /**
         * Viewing angle, 45 by default. Streams older than version 4 keep this default.
         */
        public int viewAngle = 45;
        /** Unit code of the chart's time axis as the default reports set it; -1 for none. */
        public int timeUnit = -1;
        /** Unit code the chart's effort values are shown in; -1 for none. */
        public int effortUnit = -1;
        /** A marker line is drawn across the value axis at markerValue. */
        public boolean showMarker = false;
        public double markerValue;
        /**
         * Kind code of the objects the horizontal / vertical axis is scaled over (a field data
         * provider id: 1 projects, 2 tasks, 6 resources); -1 for none.
         */
        public int horizontalScale = -1;
        /**
         * Uses the same kind codes as horizontalScale, but unlike setHorizontalScale its setter
         * does not touch the block's loop level.
         */
        public int verticalScale = -1;
        /** Series are coloured by the value axis they use: each series picks the primary or the secondary axis. */
        public boolean axisColoring = false;
        /** The scale rows shown on the chart's time axis (hides the block's time-axis flag). */
        public TimeAxisOptions timeAxis = new TimeAxisOptions();
        /** The dates the chart's time axis starts and ends at. */
        private final TimeRange timeRange = new TimeRange();

        /** Which scale rows a chart's time axis shows. */
        public static class TimeAxisOptions implements Serializable {
            /**
             * Both scale rows are shown unless switched off. The copy constructor copies the two
             * flags into this chart's own instance.
             */
            public static final long serialVersionUID = 1L;
            public boolean showMajorScale = true;
            public boolean showMinorScale = true;
        }

        /** Start and end date of a chart's time axis; null when not set. */
        public static class TimeRange implements Serializable {
            /**
             * Stored as PlainDate values. Both stay null until set.
             */
            public static final long serialVersionUID = 1L;
            private PlainDate start;
            private PlainDate end;

            public PlainDate getStart() { return start; }
            public void setStart(PlainDate start) { this.start = start; }
            public PlainDate getEnd() { return end; }
            public void setEnd(PlainDate end) { this.end = end; }
        }

        /**
         * Returns the live range object, which is final and never replaced. Callers change it
         * through its setters, and the copy constructor copies the two dates into its own range.
         */
        public TimeRange getTimeRange() {
            return timeRange;
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // The block's own data is written first; readExternal reads it back first in the same
            // way.
            super.writeExternal(out);
            // Always written as version 8; the reader below must keep accepting every older
            // layout.
            out.writeInt(8);
            // enabled2 comes right after the version number, which is where the reader looks for
            // it in streams of version 6 and later.
            out.writeBoolean(enabled2);
            out.writeInt(index);
            out.writeObject(fieldFormat);
            out.writeObject(title);
            out.writeObject(cellFormatInfo);
            out.writeObject(xAxisTitle);
            out.writeObject(xAxisFormat);
            out.writeObject(yAxisTitle);
            out.writeObject(yAxisFormat);
            out.writeInt(labelMode);
            out.writeObject(dataLabelFormat);
            out.writeInt(chartType);
            // Since version 4 the plot background is one object instead of two colours and a
            // direction.
            out.writeObject(plotBackgroundInfo);
            out.writeObject(foregroundColor);
            out.writeObject(tooltipFormat);
            out.writeObject(accentColor);
            out.writeObject(highlightColor);
            out.writeFloat(transparency);
            out.writeBoolean(antialiased);
            out.writeBoolean(showValues);
            out.writeInt(labelPlacement);
            out.writeObject(valueFormat);
            out.writeInt(gridMode);
            out.writeObject(percentFormat);
            out.writeInt(renderMode);
            out.writeBoolean(stacked);
            out.writeDouble(gapWidth);
            out.writeObject(accumLabel);
            out.writeObject(axisColor);
            out.writeObject(labelColor);
            out.writeObject(titleColor);
            out.writeObject(borderColor);
            out.writeObject(backgroundColorInfo);
            out.writeBoolean(exploded);
            out.writeObject(barColor);
            out.writeInt(colorIndex);
            // The explode field is written as it is; loadContext later resolves it against a
            // sandbox.
            out.writeObject(explodeField);
            out.writeInt(sliceIndex);
            out.writeInt(sortOrder);
            out.writeInt(viewAngle);
            out.writeObject(commandList);
            out.writeInt(timeUnit);
            out.writeInt(effortUnit);
            out.writeBoolean(showMarker);
            out.writeDouble(markerValue);
            out.writeInt(horizontalScale);
            // Scale codes are appended in version 7; the loop level follows as the version 8
            // addition.
            out.writeInt(verticalScale);
            // the loop of the chart's block: the kind of objects along its category axis
            out.writeInt(getLoopLevel());
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            super.readExternal(in);
            // The version gates everything after it. Fields a stream does not contain keep the
            // values the no-arg constructor set, for example viewAngle 45 and timeUnit -1.
            int version = in.readInt();
            // enabled2 exists only in streams of version 6 and later. A number above 1000 is read
            // like version 3 once enabled2 has been taken, so 1004 then reads colours up to
            // colorIndex and stops before the explode field.
            if (version > 5) {
                enabled2 = in.readBoolean();
                // Versions above 1000 are read as version 3
                if (version > 1000) {
                    version = 3;
                }
            }
            index = in.readInt();
            fieldFormat = (FieldFormat) in.readObject();
            // Titles in older streams may be plain Strings, which setTitle wraps in a
            // LocalizableString; newer streams carry the LocalizableString itself.
            Object titleObject = in.readObject();
            if (titleObject instanceof String) {
                setTitle((String) titleObject);
            } else {
                title = (LocalizableString) titleObject;
            }
            Object formatObject = in.readObject();
            // CellFormatInfo is a subtype of FormatInfo, so it has to be tested first; otherwise
            // every cell format would be rebuilt. A null object matches neither branch and leaves
            // cellFormatInfo as it is.
            if (formatObject instanceof CellFormatInfo) {
                cellFormatInfo = (FormatInfo) formatObject;
            } else if (formatObject instanceof FormatInfo) {
                // A plain FormatInfo is converted into a CellFormatInfo
                cellFormatInfo = new CellFormatInfo();
                // A plain format is rebuilt as a cell format by copying with a fixed set of copy
                // options, and its style is then reset to 0.
                cellFormatInfo.copyFrom((FormatInfo) formatObject, false, true, true, false, false);
                cellFormatInfo.setStyle(0);
            }
            Object xAxisObject = in.readObject();
            if (xAxisObject instanceof String) {
                setXAxisTitle((String) xAxisObject);
            } else {
                xAxisTitle = (LocalizableString) xAxisObject;
            }
            xAxisFormat = (AxisFormatInfo.WithRowOptions) in.readObject();
            Object yAxisObject = in.readObject();
            if (yAxisObject instanceof String) {
                setYAxisTitle((String) yAxisObject);
            } else {
                yAxisTitle = (LocalizableString) yAxisObject;
            }
            yAxisFormat = (AxisFormatInfo) in.readObject();
            labelMode = in.readInt();
            dataLabelFormat = (FormatInfo) in.readObject();
            chartType = in.readInt();
            // Before version 4 the plot background was stored as start colour, end colour and
            // direction, with the foreground colour in between. It is rebuilt into an
            // ExtBackgroundColor in the order written.
            if (version < 4) {
                plotBackgroundInfo = new ExtBackgroundColor();
                plotBackgroundInfo.startColor = (Color) in.readObject();
                plotBackgroundInfo.endColor = (Color) in.readObject();
                foregroundColor = (Color) in.readObject();
                plotBackgroundInfo.direction = in.readInt();
            } else {
                plotBackgroundInfo = (ExtBackgroundColor) in.readObject();
                foregroundColor = (Color) in.readObject();
            }
            tooltipFormat = (FormatInfo) in.readObject();
            accentColor = (Color) in.readObject();
            highlightColor = (Color) in.readObject();
            transparency = in.readFloat();
            antialiased = in.readBoolean();
            showValues = in.readBoolean();
            labelPlacement = in.readInt();
            valueFormat = (FormatInfo) in.readObject();
            gridMode = in.readInt();
            percentFormat = (FormatInfo) in.readObject();
            renderMode = in.readInt();
            stacked = in.readBoolean();
            gapWidth = in.readDouble();
            Object accumObject = in.readObject();
            if (accumObject instanceof String) {
                setAccumLabel((String) accumObject);
            } else {
                accumLabel = (LocalizableString) accumObject;
            }
            // The nested checks mirror the order in which later versions appended their data.
            // Stopping at any level leaves the remaining fields at their defaults.
            if (version > 0) {
                axisColor = (Color) in.readObject();
                labelColor = (Color) in.readObject();
                titleColor = (Color) in.readObject();
                borderColor = (Color) in.readObject();
                if (version > 1) {
                    Object backgroundObject = in.readObject();
                    // Before version 4 the block background was a single Color. setBackgroundColor
                    // turns it into an ExtBackgroundColor start colour.
                    if (version < 4) {
                        setBackgroundColor((Color) backgroundObject);
                    } else {
                        backgroundColorInfo = (ExtBackgroundColor) backgroundObject;
                    }
                    if (version > 2) {
                        exploded = in.readBoolean();
                        barColor = (Color) in.readObject();
                        colorIndex = in.readInt();
                        if (version > 3) {
                            explodeField = (Field) in.readObject();
                            sliceIndex = in.readInt();
                            sortOrder = in.readInt();
                            viewAngle = in.readInt();
                            if (version > 4) {
                                commandList = (WFActionCmdInfo.CommandInfoList) in.readObject();
                                // Version 7 adds units, the marker settings and the two scale
                                // codes; version 8 adds the loop level after them.
                                if (version > 6) {
                                    timeUnit = in.readInt();
                                    effortUnit = in.readInt();
                                    showMarker = in.readBoolean();
                                    markerValue = in.readDouble();
                                    horizontalScale = in.readInt();
                                    verticalScale = in.readInt();
                                    if (version > 7)
                                        setLoopLevel(in.readInt());
                                }
                            }
                        }
                    }
                }
            }
            // Missing axis formats are replaced with defaults, so after reading xAxisFormat and
            // yAxisFormat are never null.
            if (xAxisFormat == null) {
                xAxisFormat = AxisFormatInfo.WithRowOptions.createRowDefault();
            }
            if (yAxisFormat == null) {
                yAxisFormat = AxisFormatInfo.createDefault();
            }
        }

        /**
         * The public no-arg constructor is what Externalizable uses before readExternal. It fills
         * in the defaults that older streams rely on.
         */
        public ChartParams() {
            this("", 0);
        }

        /**
         * Copy constructor. Titles, axis formats, label, tooltip, value and percent formats and
         * the command list get their own copies. Colours, both background infos and fieldFormat
         * are shared with the source.
         */
        public ChartParams(ChartParams other) {
            super(other);
            index = other.index;
            chartType = other.chartType;
            renderMode = other.renderMode;
            transparency = other.transparency;
            plotBackgroundInfo = other.plotBackgroundInfo;
            backgroundColorInfo = other.backgroundColorInfo;
            foregroundColor = other.foregroundColor;
            exploded = other.exploded;
            enabled2 = other.enabled2;
            axisColoring = other.axisColoring;
            timeAxis.showMajorScale = other.timeAxis.showMajorScale;
            timeAxis.showMinorScale = other.timeAxis.showMinorScale;
            // The time range dates are copied into this chart's own final range object, not
            // shared.
            timeRange.setStart(other.timeRange.getStart());
            timeRange.setEnd(other.timeRange.getEnd());
            barColor = other.barColor;
            colorIndex = other.colorIndex;
            sliceIndex = other.sliceIndex;
            viewAngle = other.viewAngle;
            sortOrder = other.sortOrder;
            titleColor = other.titleColor;
            borderColor = other.borderColor;
            axisColor = other.axisColor;
            labelColor = other.labelColor;
            // The view definition id is the value getMode returns.
            viewDefinitionId = other.viewDefinitionId;
            fieldFormat = other.fieldFormat;
            title = new LocalizableString(other.title);
            if (other.cellFormatInfo != null) {
                cellFormatInfo = other.cellFormatInfo.copy();
            }
            xAxisTitle = new LocalizableString(other.xAxisTitle);
            if (other.xAxisFormat != null) {
                xAxisFormat = new AxisFormatInfo.WithRowOptions(other.xAxisFormat);
            }
            yAxisTitle = new LocalizableString(other.yAxisTitle);
            if (other.yAxisFormat != null) {
                yAxisFormat = new AxisFormatInfo(other.yAxisFormat);
            }
            labelMode = other.labelMode;
            if (other.dataLabelFormat != null) {
                dataLabelFormat = new FormatInfo(other.dataLabelFormat);
            }
            if (other.tooltipFormat != null) {
                tooltipFormat = new FormatInfo(other.tooltipFormat);
            }
            if (other.valueFormat != null) {
                valueFormat = new FormatInfo(other.valueFormat);
            }
            gridMode = other.gridMode;
            if (other.percentFormat != null) {
                percentFormat = new FormatInfo(other.percentFormat);
            }
            renderMode = other.renderMode;
            stacked = other.stacked;
            gapWidth = other.gapWidth;
            transparency = other.transparency;
            antialiased = other.antialiased;
            showValues = other.showValues;
            labelPlacement = other.labelPlacement;
            accumLabel = new LocalizableString(other.accumLabel);
            accentColor = other.accentColor;
            highlightColor = other.highlightColor;
            timeUnit = other.timeUnit;
            effortUnit = other.effortUnit;
            showMarker = other.showMarker;
            markerValue = other.markerValue;
            horizontalScale = other.horizontalScale;
            verticalScale = other.verticalScale;
            // The command list is copied through the CommandInfoList constructor, which also
            // receives the source's list when it is null.
            commandList = new WFActionCmdInfo.CommandInfoList(other.commandList);
        }

        /**
         * Copy that can drop per-chart text and layout. With flag set, the three titles become
         * empty and label mode, grid mode and stacking return to 0/false, while the accumulation
         * label is kept.
         */
        public ChartParams(boolean flag, ChartParams other) {
            // When flag is set, titles and label, stacking and grid settings are reset
            this(other);
            if (flag) {
                title = new LocalizableString();
                xAxisTitle = new LocalizableString();
                yAxisTitle = new LocalizableString();
                labelMode = 0;
                stacked = false;
                gridMode = 0;
            }
        }

        /**
         * Defaults for a new chart: chart type 1, label mode 1, label placement 3, grid mode 2,
         * render mode 1, transparency 0.7 and gap width 10. Both axis formats get fresh default
         * objects.
         */
        public ChartParams(String title, int index) {
            this.index = index;
            setTitle(title);
            labelMode = 1;
            chartType = 1;
            xAxisTitle = new LocalizableString();
            yAxisTitle = new LocalizableString();
            labelPlacement = 3;
            gridMode = 2;
            renderMode = 1;
            transparency = 0.7f;
            stacked = false;
            gapWidth = 10;
            // The grouping label starts as the localized "Other".
            accumLabel = new LocalizableString(resourceBundle.getString("Other"));
            xAxisFormat = new AxisFormatInfo.WithRowOptions();
            yAxisFormat = new AxisFormatInfo();
        }

        /** The kind of objects charted along the category axis: the loop of the chart's block. */
        public void setHorizontalScale(int kind) {
            horizontalScale = kind;
            setLoopLevel(kind);
        }

        public void setVerticalScale(int kind) {
            verticalScale = kind;
        }

        /**
         * Only chart types 1 and 2 report a category axis, and only types 1 and 3 a value axis, so
         * type 1 has both.
         */
        public boolean hasCategoryAxis() {
            return chartType == 1 || chartType == 2;
        }

        public boolean hasValueAxis() {
            return chartType == 1 || chartType == 3;
        }

        /**
         * Count overrides: the block reports 0 from getCount, while getItemCount reports a single
         * item.
         */
        @Override
        public int getCount() {
            return 0;
        }

        public int getItemCount() {
            return 1;
        }

        /**
         * Records an undo step only when a current undo manager exists and is recording. The edit
         * takes its snapshot when it is created, so this has to be called before the settings
         * change.
         */
        public void recordUndoEdit() {
            if (ExtUndoManager.getCurrent() != null && ExtUndoManager.getCurrent().isRecording()) {
                ExtUndoManager.getCurrent().addEdit(new UndoChartParamsEdit("ChartProvider.ChartParams edit data"));
            }
        }

        /**
         * The mode of a chart block is its view definition id; loadContext passes it on when
         * resolving command launch items.
         */
        @Override
        public int getMode() {
            return viewDefinitionId;
        }

        /**
         * Extends the block's check with the explode field and the fields used by the command
         * list.
         */
        @Override
        public boolean usesField(Field field) {
            if (super.usesField(field)) {
                return true;
            }
            if (explodeField != null && explodeField.isEquivalent(field)) {
                return true;
            }
            if (MasterReport.CommandInfoListHelper.usesField(commandList, field)) {
                return true;
            }
            return false;
        }

        /**
         * Adds the explode field and the command list's field ids to what the block collects,
         * using the same sandbox and mode.
         */
        @Override
        public void collectFields(Sandbox sb, int mode, Set set) {
            super.collectFields(sb, mode, set);
            Cell.collectFieldsOf(explodeField, mode, set);
            MasterReport.CommandInfoListHelper.collectFieldIds(commandList, sb, mode, set);
        }

        /**
         * Adds the explode field's references and the command list's fields to the block's ids.
         */
        @Override
        public void collectIds(Set set) {
            super.collectIds(set);
            Cell.collectFieldRefs(explodeField, set);
            MasterReport.CommandInfoListHelper.collectFields(commandList, set);
        }

        /**
         * Binds all references to the sandbox after loading. The block goes first, then the field
         * format, axis time scales, explode field, command launch items and each format that is
         * present.
         */
        @Override
        public void loadContext(Sandbox sb, MasterReport.ContextProvider context) {
            super.loadContext(sb, context);
            if (fieldFormat != null) {
                // resolve may return null. bind is only called on a non-null result, and a null
                // result stays in fieldFormat.
                fieldFormat = fieldFormat.resolve(sb);
                if (fieldFormat != null) {
                    fieldFormat.bind(sb);
                }
            }
            if (xAxisFormat != null) {
                xAxisFormat.resolveTimeScales(sb);
            }
            if (explodeField != null) {
                // The explode field is resolved like a series field, with a localized role prefix
                // joined to its text form as the identifying text.
                explodeField = Cell.resolveField(resourceBundle.getString("Explode_Filter_Field") + explodeField.toString(), sb, explodeField, context);
            }
            MasterReport.CommandInfoListHelper.resolveLaunchItems(commandList, sb, getMode(), context);
            if (cellFormatInfo != null) {
                cellFormatInfo.resolveReferences(sb, context);
            }
            if (dataLabelFormat != null) {
                dataLabelFormat.resolveReferences(sb, context);
            }
            if (tooltipFormat != null) {
                tooltipFormat.resolveReferences(sb, context);
            }
            if (valueFormat != null) {
                valueFormat.resolveReferences(sb, context);
            }
            if (percentFormat != null) {
                percentFormat.resolveReferences(sb, context);
            }
        }

        /**
         * Lets the command list take over settings from the given report; the sandbox argument is
         * not passed on.
         */
        public void updateReport(Sandbox sb, MasterReport report) {
            MasterReport.CommandInfoListHelper.applyReport(commandList, report);
        }

        /**
         * Adds the report items the command list refers to into the collector.
         */
        public void updateItems(Sandbox sb, Collection collector) {
            MasterReport.CommandInfoListHelper.collectReportItems(commandList, sb, collector);
        }

        /**
         * This covers explodeField too.
         */
        @Override
        public boolean referencesItem(Object item) {
            // Checks the block first, then the field format, explode field, command list and every
            // present format, and stops at the first match.
            if (super.referencesItem(item)) {
                return true;
            }
            if (fieldFormat != null && fieldFormat.referencesItem(item)) {
                return true;
            }
            if (Field.refersTo(explodeField, item)) {
                return true;
            }
            if ((commandList != null) && commandList.referencesItem(item)) {
                return true;
            }
            if (cellFormatInfo != null && cellFormatInfo.referencesItem(item)) {
                return true;
            }
            if (dataLabelFormat != null && dataLabelFormat.referencesItem(item)) {
                return true;
            }
            if (tooltipFormat != null && tooltipFormat.referencesItem(item)) {
                return true;
            }
            if (valueFormat != null && valueFormat.referencesItem(item)) {
                return true;
            }
            if (percentFormat != null && percentFormat.referencesItem(item)) {
                return true;
            }
            return false;
        }

        /**
         * The title setters create the holder on first use, so they work on a chart whose titles
         * were never set.
         */
        public void setTitle(String newTitle) {
            if (title == null) {
                title = new LocalizableString();
            }
            title.setValue(newTitle);
        }

        /**
         * Reading the title also creates an empty holder when none exists, so this getter can
         * change state.
         */
        public String getTitle() {
            if (title == null) {
                title = new LocalizableString();
            }
            return title.getLocalized();
        }

        public void setXAxisTitle(String newTitle) {
            if (xAxisTitle == null) {
                xAxisTitle = new LocalizableString();
            }
            xAxisTitle.setValue(newTitle);
        }

        public void setYAxisTitle(String newTitle) {
            if (yAxisTitle == null) {
                yAxisTitle = new LocalizableString();
            }
            yAxisTitle.setValue(newTitle);
        }

        // Note that the accumLabel has a value of "Other" by default
        public void setAccumLabel(String newLabel) {
            if (accumLabel == null) {
                accumLabel = new LocalizableString();
            }
            accumLabel.setValue(newLabel);
        }

        public ExtBackgroundColor getBackgroundColorInfo() {
            return backgroundColorInfo;
        }

        /**
         * Sets only the start colour and creates the holder if needed; an existing end colour and
         * direction are kept.
         */
        public void setBackgroundColor(Color backgroundColor) {
            if (backgroundColorInfo == null) {
                backgroundColorInfo = new ExtBackgroundColor();
            }
            backgroundColorInfo.startColor = backgroundColor;
        }

        /**
         * Without background info the colour reads as white; the plot background getter below uses
         * the same default.
         */
        public Color getBackgroundColor() {
            if (backgroundColorInfo != null) {
                return backgroundColorInfo.startColor;
            }
            return Color.white;
        }

        public void setBackgroundColorInfo(ExtBackgroundColor backgroundColor) {
            backgroundColorInfo = backgroundColor;
        }

        public ExtBackgroundColor getPlotBackgroundColorInfo() {
            return plotBackgroundInfo;
        }

        public void setPlotBackgroundColor(Color plotBackgroundColor) {
            if (plotBackgroundInfo == null) {
                plotBackgroundInfo = new ExtBackgroundColor();
            }
            plotBackgroundInfo.startColor = plotBackgroundColor;
        }

        public Color getPlotBackgroundColor() {
            if (plotBackgroundInfo != null) {
                return plotBackgroundInfo.startColor;
            }
            return Color.white;
        }

        public void setPlotBackgroundColorInfo(ExtBackgroundColor plotBackgroundDef) {
            plotBackgroundInfo = plotBackgroundDef;
        }

        @Override
        public WFActionCmdInfo.CommandInfoList getCommandList() {
            return commandList;
        }

        @Override
        public void setCommandList(WFActionCmdInfo.CommandInfoList commandList) {
            this.commandList = commandList;
        }

        /**
         * Remapping of forms is handed to CommandInfoList.remapAllForms, which receives this chart
         * as the command list provider.
         */
        @Override
        public void remapForms(final Sandbox sb, final Map map) {
            WFActionCmdInfo.CommandInfoList.remapAllForms(this, sb, map);
        }

        // Localizable Support

        /* LocalizableProvider */

        @Override
        public void getLocalizableItems(Object owner, long uid, String basePath, List<LocalizableItem> items) {
            // Titles are offered for translation only when non-empty. The accumulation label is
            // always offered, even when empty.
            if (title != null && !title.isEmpty4()) {
                items.add(new LocalizableItem(owner, uid, basePath + ".Title", title, false));
            }
            if (xAxisTitle != null && !xAxisTitle.isEmpty4()) {
                items.add(new LocalizableItem(owner, uid, basePath + ".XAxis", xAxisTitle, false));
            }
            if (yAxisTitle != null && !yAxisTitle.isEmpty4()) {
                items.add(new LocalizableItem(owner, uid, basePath + ".YAxis", yAxisTitle, false));
            }
            items.add(new LocalizableItem(owner, uid, basePath + ".AccumLabel", accumLabel, false));
        }

        /**
         * Static accessors let the undo edit reach the two private background infos. Each setter
         * returns the value it stored.
         */
        public static ExtBackgroundColor backgroundInfoOf(ChartProvider.ChartParams o) {
            return o.backgroundColorInfo;
        }

        public static ExtBackgroundColor setBackgroundInfoOf(ChartProvider.ChartParams o, ExtBackgroundColor v) {
            o.backgroundColorInfo = v;
            return v;
        }

        public static ExtBackgroundColor plotBackgroundInfoOf(ChartProvider.ChartParams o) {
            return o.plotBackgroundInfo;
        }

        public static ExtBackgroundColor setPlotBackgroundInfoOf(ChartProvider.ChartParams o, ExtBackgroundColor v) {
            o.plotBackgroundInfo = v;
            return v;
        }

        /**
         * Undo record for a chart block. It snapshots the chart's settings when created and then
         * swaps between that snapshot and the current values, so undo and redo must alternate.
         */
        class UndoChartParamsEdit extends UndoBasicBlockEdit {

            public LocalizableString savedTitle;
            public FormatInfo savedCellFormatInfo;
            public LocalizableString savedAccumLabel;
            public FormatInfo savedDataLabelFormat;
            public int savedLabelMode;
            public float savedTransparency;
            public int savedGridMode;
            public FormatInfo savedPercentFormat;
            public int savedChartType;
            public ExtBackgroundColor savedBackgroundInfo;
            public Object savedBackgroundInfoObject;
            public Color savedForegroundColor;
            public int savedLabelPlacement;
            public FormatInfo savedValueFormat;
            public int savedIndex;
            public int savedRenderMode;
            public double savedGapWidth;
            public boolean savedAntialiased;
            public boolean savedShowValues;
            public boolean savedStacked;
            public LocalizableString savedXAxisTitle;
            public LocalizableString savedYAxisTitle;
            public Color savedAccentColor;
            public Color savedHighlightColor;
            public Color savedAxisColor;
            public Color savedLabelColor;
            public Color savedTitleColor;
            public Color savedBorderColor;
            public AxisFormatInfo.WithRowOptions savedXAxisFormat;
            public AxisFormatInfo savedYAxisFormat;
            public FormatInfo savedTooltipFormat;
            public FieldFormat savedFieldFormat;
            public boolean savedExploded;
            public boolean savedEnabled;
            public Color savedBarColor;
            public int savedColorIndex;
            public int savedExplodeIndex;
            public int savedViewAngle;
            public int savedSortOrder;

            /**
             * The titles and the accumulation label are cloned, so later edits to those objects do
             * not change the snapshot. title, xAxisTitle, yAxisTitle and accumLabel must be
             * non-null at this point. Formats and colours are stored by reference.
             */
            public UndoChartParamsEdit(final String editName) {
                super(editName);
                savedTitle = (LocalizableString) title.clone();
                savedCellFormatInfo = cellFormatInfo;
                savedLabelMode = labelMode;
                savedDataLabelFormat = dataLabelFormat;
                savedTransparency = transparency;
                savedGridMode = gridMode;
                savedPercentFormat = percentFormat;
                savedChartType = chartType;
                // savedBackgroundInfo holds the plot background, and savedBackgroundInfoObject
                // holds the block background; swapState keeps the same pairing.
                savedBackgroundInfo = getPlotBackgroundColorInfo();
                savedBackgroundInfoObject = ChartProvider.ChartParams.backgroundInfoOf(ChartProvider.ChartParams.this);
                savedForegroundColor = foregroundColor;
                savedValueFormat = valueFormat;
                savedLabelPlacement = labelPlacement;
                savedIndex = index;
                savedRenderMode = renderMode;
                savedGapWidth = gapWidth;
                savedAntialiased = antialiased;
                savedShowValues = showValues;
                savedStacked = stacked;
                savedXAxisTitle = (LocalizableString) xAxisTitle.clone();
                savedAccumLabel = (LocalizableString) accumLabel.clone();
                savedYAxisTitle = (LocalizableString) yAxisTitle.clone();
                savedAccentColor = accentColor;
                savedHighlightColor = highlightColor;
                savedAxisColor = axisColor;
                savedLabelColor = labelColor;
                savedTitleColor = titleColor;
                savedBorderColor = borderColor;
                savedXAxisFormat = xAxisFormat;
                savedYAxisFormat = yAxisFormat;
                savedTooltipFormat = tooltipFormat;
                savedFieldFormat = fieldFormat;
                savedExploded = exploded;
                savedEnabled = enabled2;
                savedBarColor = barColor;
                savedColorIndex = colorIndex;
                savedExplodeIndex = sliceIndex;
                savedViewAngle = viewAngle;
                savedSortOrder = sortOrder;
            }

            /**
             * Exchanges each snapshot value with the chart's current value, so one call applies
             * the other state and keeps the replaced one for the next call.
             */
            private void swapState() {
                LocalizableString tempLabel;
                FormatInfo tempInfo;
                int temp;
                boolean tempBool;
                Color tempColor;
                Object backgroundObject;
                float tempFloat;
                double tempDouble;
                AxisFormatInfo.WithRowOptions xAxisFormatSwap;
                AxisFormatInfo yAxisFormatSwap;
                FormatInfo tooltipFormatSwap;
                FieldFormat fieldFormatSwap;

                tempLabel = title;
                title = savedTitle;
                savedTitle = tempLabel;
                tempInfo = cellFormatInfo;
                cellFormatInfo = savedCellFormatInfo;
                savedCellFormatInfo = (CellFormatInfo) tempInfo;
                temp = labelMode;
                labelMode = savedLabelMode;
                savedLabelMode = temp;
                tempInfo = dataLabelFormat;
                dataLabelFormat = savedDataLabelFormat;
                savedDataLabelFormat = tempInfo;
                tempFloat = transparency;
                transparency = savedTransparency;
                savedTransparency = tempFloat;
                temp = gridMode;
                gridMode = savedGridMode;
                savedGridMode = temp;
                tempInfo = percentFormat;
                percentFormat = savedPercentFormat;
                savedPercentFormat = tempInfo;
                temp = chartType;
                chartType = savedChartType;
                savedChartType = temp;
                // The block background goes through the static accessors, and the plot background
                // likewise, matching the pairing set in the constructor.
                backgroundObject = ChartProvider.ChartParams.backgroundInfoOf(ChartProvider.ChartParams.this);
                ChartProvider.ChartParams.setBackgroundInfoOf(ChartProvider.ChartParams.this, (ExtBackgroundColor) savedBackgroundInfoObject);
                savedBackgroundInfoObject = backgroundObject;
                backgroundObject = ChartProvider.ChartParams.plotBackgroundInfoOf(ChartProvider.ChartParams.this);
                ChartProvider.ChartParams.setPlotBackgroundInfoOf(ChartProvider.ChartParams.this, savedBackgroundInfo);
                savedBackgroundInfo = (ExtBackgroundColor) backgroundObject;
                tempColor = foregroundColor;
                foregroundColor = savedForegroundColor;
                savedForegroundColor = tempColor;
                tempBool = (ChartProvider.ChartParams.this).exploded;
                (ChartProvider.ChartParams.this).exploded = savedExploded;
                savedExploded = tempBool;
                tempBool = (ChartProvider.ChartParams.this).enabled2;
                (ChartProvider.ChartParams.this).enabled2 = savedEnabled;
                savedEnabled = tempBool;
                tempColor = barColor;
                barColor = savedBarColor;
                savedBarColor = tempColor;
                temp = colorIndex;
                colorIndex = savedColorIndex;
                savedColorIndex = temp;
                temp = (ChartProvider.ChartParams.this).sliceIndex;
                (ChartProvider.ChartParams.this).sliceIndex = savedExplodeIndex;
                savedExplodeIndex = temp;
                temp = (ChartProvider.ChartParams.this).sortOrder;
                (ChartProvider.ChartParams.this).sortOrder = savedSortOrder;
                savedSortOrder = temp;
                temp = (ChartProvider.ChartParams.this).viewAngle;
                (ChartProvider.ChartParams.this).viewAngle = savedViewAngle;
                savedViewAngle = temp;
                tempInfo = valueFormat;
                valueFormat = savedValueFormat;
                savedValueFormat = tempInfo;
                temp = labelPlacement;
                labelPlacement = savedLabelPlacement;
                savedLabelPlacement = temp;
                temp = index;
                index = savedIndex;
                savedIndex = temp;
                temp = renderMode;
                renderMode = savedRenderMode;
                savedRenderMode = temp;
                tempDouble = gapWidth;
                gapWidth = savedGapWidth;
                savedGapWidth = tempDouble;
                tempBool = antialiased;
                antialiased = savedAntialiased;
                savedAntialiased = tempBool;
                tempBool = showValues;
                showValues = savedShowValues;
                savedShowValues = tempBool;
                tempBool = stacked;
                stacked = savedStacked;
                savedStacked = tempBool;
                tempLabel = (LocalizableString) xAxisTitle;
                xAxisTitle = savedXAxisTitle;
                savedXAxisTitle = (LocalizableString) tempLabel;
                tempLabel = (LocalizableString) accumLabel;
                accumLabel = savedAccumLabel;
                savedAccumLabel = (LocalizableString) tempLabel;
                tempLabel = (LocalizableString) yAxisTitle;
                yAxisTitle = savedYAxisTitle;
                savedYAxisTitle = (LocalizableString) tempLabel;
                tempColor = accentColor;
                accentColor = savedAccentColor;
                savedAccentColor = tempColor;
                tempColor = highlightColor;
                highlightColor = savedHighlightColor;
                savedHighlightColor = tempColor;
                tempColor = axisColor;
                axisColor = savedAxisColor;
                savedAxisColor = tempColor;
                tempColor = labelColor;
                labelColor = savedLabelColor;
                savedLabelColor = tempColor;
                tempColor = titleColor;
                titleColor = savedTitleColor;
                savedTitleColor = tempColor;
                tempColor = borderColor;
                borderColor = savedBorderColor;
                savedBorderColor = tempColor;
                xAxisFormatSwap = (AxisFormatInfo.WithRowOptions) xAxisFormat;
                xAxisFormat = savedXAxisFormat;
                savedXAxisFormat = xAxisFormatSwap;
                yAxisFormatSwap = (AxisFormatInfo) yAxisFormat;
                yAxisFormat = savedYAxisFormat;
                savedYAxisFormat = yAxisFormatSwap;
                tooltipFormatSwap = (FormatInfo) tooltipFormat;
                tooltipFormat = savedTooltipFormat;
                savedTooltipFormat = tooltipFormatSwap;
                fieldFormatSwap = (FieldFormat) fieldFormat;
                fieldFormat = savedFieldFormat;
                savedFieldFormat = fieldFormatSwap;
            }

            @Override
            public void undo() {
                // Inherited block state is reverted by the base edit first, then the chart's own
                // fields are swapped; redo uses the same order.
                super.undo();
                swapState();
            }

            @Override
            public void redo() {
                super.redo();
                swapState();
            }

        }

    }

    /**
     * Hands the chart-wide settings to the renderer.
     */
    public void applyParams(ChartParams params);

    /**
     * attachTo and detachFrom link the renderer with a Swing panel and unlink it again.
     */
    public void attachTo(JPanel panel);

    public void detachFrom(JPanel panel);

    /**
     * Replaces the whole series list; addSeries and removeSeries change it one series at a time.
     */
    public void setSeriesList(ArrayList seriesList);

    public void setScale(double scaleAmount);

    /**
     * Adds one value to a series at a point in time given as a long. addCategoryValue below does
     * the same for a category object.
     */
    public void addTimeValue(SeriesParams series, long date, double value);

    public void addCategoryValue(SeriesParams series, Object category, double value);

    /**
     * Sets the span of the time axis from start and end times, using the given time scale and time
     * zone.
     */
    public void setTimeRange(ChartParams params, long startTime, long endTime, TimeScale timeScale, TimeZone zone);

    public void removeSeries(SeriesParams series);

    public void addSeries(SeriesParams series);

    public void copyFrom(ChartProvider provider);

    /**
     * Builds the data model of the chart library for one series under the given chart settings.
     */
    ChartDataModel2D createDataModel(ChartParams params, SeriesParams series);
}
