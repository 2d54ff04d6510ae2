package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.Sandbox;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import javax.swing.Icon;

/**
 * How a field value is shown: its width in characters, the number of decimals, the time scale of
 * per-time values (-1 for none), digit grouping, whether empty (editable) values are shown blank,
 * and an optional status icon map that puts an icon beside the value. The data classes have
 * subclasses for their own kinds of values; this base formats numbers.
 */
public class FieldFormat implements Externalizable, Cloneable {
    public static final long serialVersionUID = 4512286313470922123L;

    /**
     * Gathers the values a chart or report series is made of and then rescales them, so that
     * values of mixed units end up in one unit.
     */
    public interface Massager {
        /** Takes note of one incoming value and its provider. */
        public void collect(FieldDataProvider incoming, FieldData data);

        /** Whether rescaling is needed for what was collected. */
        public boolean isActive();

        /** Rescales one value to the common unit. */
        public double massage(double value);

        /** Ends a round of collecting and rescaling. */
        public void finish();
    }

    public int width;
    public int decimals = 2;
    public int timeScale = -1;
    public boolean grouped;
    public boolean hideZero;
    public String pattern;
    public int style;
    public StatusIconMap statusIconMap;
    public transient Massager massager;
    public transient FieldSandbox sandbox;

    public FieldFormat() {
        this(10);
    }

    public FieldFormat(int width) {
        this.width = width;
    }

    public FieldFormat(FieldFormat other) {
        copyFrom(other);
    }

    // ----------------------------------------------------------------- storage

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(1);
        out.writeInt(width);
        out.writeInt(decimals);
        out.writeInt(timeScale);
        out.writeBoolean(grouped);
        out.writeBoolean(hideZero);
        out.writeObject(pattern);
        out.writeInt(style);
        out.writeObject(statusIconMap);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt();
        width = in.readInt();
        decimals = in.readInt();
        timeScale = in.readInt();
        grouped = in.readBoolean();
        hideZero = in.readBoolean();
        pattern = (String) in.readObject();
        style = in.readInt();
        statusIconMap = (StatusIconMap) in.readObject();
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /** Takes every setting of another format. */
    public void copyFrom(FieldFormat other) {
        if (other == null)
            return;
        width = other.width;
        decimals = other.decimals;
        timeScale = other.timeScale;
        grouped = other.grouped;
        pattern = other.pattern;
        style = other.style;
        copySettingsFrom(other);
    }

    /** Takes the display settings that are not part of the kind of format: blanking and icons. */
    public void copySettingsFrom(FieldFormat other) {
        if (other == null)
            return;
        hideZero = other.hideZero;
        statusIconMap = other.statusIconMap;
    }

    /** Resets the massager so that a new round of values can be collected. */
    public void reset() {
        buildMassager();
    }

    // ----------------------------------------------------------------- which data

    /** Whether the format can show the data. */
    public boolean accepts(FieldData data) {
        return appliesTo(data) && acceptsData(data);
    }

    public boolean appliesTo(FieldData data) {
        return data != null;
    }

    public boolean acceptsData(FieldData data) {
        return data != null;
    }

    public boolean isCompatible(FieldData data) {
        return accepts(data);
    }

    public boolean isCompatibleWith(FieldData data) {
        return accepts(data);
    }

    public boolean supports(FieldData data) {
        return accepts(data);
    }

    public boolean canFormat(FieldData data) {
        return accepts(data);
    }

    // ----------------------------------------------------------------- sandbox

    /** The format to use in a sandbox; plain formats need nothing of it. */
    public FieldFormat resolve(FieldSandbox sandbox) {
        bind(sandbox);
        return this;
    }

    public FieldFormat resolve(Sandbox sandbox) {
        return resolve((FieldSandbox) sandbox);
    }

    public FieldFormat resolveIn(FieldSandbox sandbox) {
        return resolve(sandbox);
    }

    public FieldFormat normalize(FieldSandbox sandbox) {
        return resolve(sandbox);
    }

    /** Keeps the sandbox the format works in; true when the format can work there. */
    public boolean bind(FieldSandbox sandbox) {
        this.sandbox = sandbox;
        return validate(sandbox);
    }

    public void bind(Sandbox sandbox) {
        bind((FieldSandbox) sandbox);
    }

    public void attach(Sandbox sandbox) {
        bind((FieldSandbox) sandbox);
    }

    public void attachSandbox(Sandbox sandbox) {
        bind((FieldSandbox) sandbox);
    }

    public void bindSandbox(Sandbox sandbox) {
        bind((FieldSandbox) sandbox);
    }

    /** Whether the format's references (its icon map) still stand in the sandbox. */
    public boolean validate(FieldSandbox sandbox) {
        if (statusIconMap == null || sandbox == null || sandbox.getStatusIconMapList() == null)
            return true;
        return sandbox.getStatusIconMapList().contains(statusIconMap);
    }

    /** Whether the format refers to the item (its icon map). */
    public boolean referencesItem(Object item) {
        return item != null && item == statusIconMap;
    }

    // ----------------------------------------------------------------- settings

    public int getPrecision() {
        return getDecimals();
    }

    public int getDecimals() {
        return decimals;
    }

    public int getDecimalCount() {
        return getDecimals();
    }

    /** Sets the decimals and the time scale (-1 for none). */
    public void setPrecision(int decimals, int timeScale) {
        this.decimals = decimals;
        this.timeScale = timeScale;
    }

    public void setValues(int decimals, int timeScale) {
        setPrecision(decimals, timeScale);
    }

    public void setPrecisionAndScale(int decimals, int timeScale) {
        setPrecision(decimals, timeScale);
    }

    public void setPrecisionAndTimeMode(int decimals, int timeScale) {
        setPrecision(decimals, timeScale);
    }

    public void setFormatting(int decimals, int timeScale) {
        setPrecision(decimals, timeScale);
    }

    /** The time scale ordinal, -1 for none. */
    public int getTimeScale() {
        return timeScale;
    }

    /** The scale code, as a format kind with its own scale (an effort format) answers it. */
    public int getTimeScaleOrdinal() {
        return getScaleCode();
    }

    public int getTimeMode() {
        return getTimeScale();
    }

    public int getScale() {
        return getTimeScale();
    }

    public int getTimeScaleIndex() {
        return getTimeScale();
    }

    public int getScaleCode() {
        return getTimeScale();
    }

    public int getScaleIndex() {
        return getTimeScale();
    }

    public boolean isGrouped() {
        return grouped;
    }

    public boolean isGroupingUsed() {
        return isGrouped();
    }

    public boolean useCommas() {
        return isGrouped();
    }

    /** Whether values that are empty (still editable, e.g. zero) are shown blank. */
    public boolean isHideZero() {
        return hideZero;
    }

    public void setHideZero(boolean hideZero) {
        this.hideZero = hideZero;
    }

    public boolean hidesEmpty() {
        return isHideZero();
    }

    public boolean blanksValue() {
        return isHideZero();
    }

    public boolean isMasked() {
        return isHideZero();
    }

    public boolean isEditFormat() {
        return isHideZero();
    }

    public StatusIconMap getStatusIconMap() {
        return statusIconMap;
    }

    public void setStatusIconMap(StatusIconMap map) {
        statusIconMap = map;
    }

    public StatusIconMap getIconMap() {
        return getStatusIconMap();
    }

    public void setIconMap(StatusIconMap map) {
        setStatusIconMap(map);
    }

    /** What gives the icon shown beside a value: the status icon map. */
    public StatusIconMap getIconProvider() {
        return getStatusIconMap();
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public int getStyle() {
        return style;
    }

    /** Sets the display style and the decimals. */
    public void applyStyle(int style, int decimals) {
        this.style = style;
        this.decimals = decimals;
    }

    public int getWidthInChars() {
        return width;
    }

    /** Whether the format differs from the default of its kind. */
    public boolean isCustom() {
        return pattern != null || statusIconMap != null || hideZero;
    }

    /** A value to show in lists of formats. */
    public double getSampleValue() {
        return 1234.5678;
    }

    public Massager getMassager() {
        return massager;
    }

    /** Sets up the massager of formats that rescale values; plain formats have none. */
    public void buildMassager() {
        massager = null;
    }

    public void prepareMassager() {
        buildMassager();
    }

    public String describe() {
        return toString();
    }

    /** The icon of the format itself (e.g. of a currency); plain formats have none. */
    public Icon getIcon() {
        return null;
    }

    /** The cost format behind a format that shows costs; null for formats of other values. */
    public FieldCostData.costFormat getCostFormat() {
        return null;
    }

    // ----------------------------------------------------------------- new formats

    /** A copy with other decimals and time scale. */
    public FieldFormat derive(int decimals, int timeScale) {
        FieldFormat f = (FieldFormat) clone();
        f.setPrecision(decimals, timeScale);
        f.massager = null;
        return f;
    }

    /** A copy with other decimals, time scale and grouping. */
    public FieldFormat derive(int decimals, int timeScale, boolean grouped) {
        FieldFormat f = derive(decimals, timeScale);
        f.grouped = grouped;
        return f;
    }

    public FieldFormat deriveFormat(int decimals, int timeScale) {
        return derive(decimals, timeScale);
    }

    public FieldFormat withPrecision(int decimals, int timeScale) {
        return derive(decimals, timeScale);
    }

    public FieldFormat withPrecision(int decimals, int timeScale, boolean grouped) {
        return derive(decimals, timeScale, grouped);
    }

    /** A copy with other decimals and time scale that blanks empty values or not. */
    public FieldFormat withValues(int decimals, int timeScale, boolean hideZero) {
        FieldFormat f = derive(decimals, timeScale);
        f.hideZero = hideZero;
        return f;
    }

    public FieldFormat createFormat(int decimals, int timeScale) {
        return derive(decimals, timeScale);
    }

    /**
     * A copy for a status cell (Cell.applyStatusFormat, which then gives it the status icon map):
     * the status style id, the metric as time scale, and zero values shown or blanked.
     */
    public FieldFormat createStatusFormat(int id, int metric, boolean showZero) {
        FieldFormat f = derive(decimals, metric);
        f.style = id;
        f.hideZero = !showZero;
        return f;
    }

    /** A copy with another width (the flags are the kind's own). */
    public FieldFormat copyWith(int width, int flags) {
        FieldFormat f = (FieldFormat) clone();
        f.width = width;
        return f;
    }

    public FieldFormat withSize(int width, int height) {
        return copyWith(width, 0);
    }

    // ----------------------------------------------------------------- values

    /** The stored value as shown (plain formats show it as stored). */
    public double toValue(double stored) {
        return stored;
    }

    public double toDisplayValue(double stored) {
        return toValue(stored);
    }

    public double toNumericValue(double stored) {
        return toValue(stored);
    }

    public double convertValue(double stored) {
        return toValue(stored);
    }

    public double convertTo2(double stored) {
        return toValue(stored);
    }

    public double scaleValue(double stored) {
        return toValue(stored);
    }

    public double transformValue(double stored) {
        return toValue(stored);
    }

    public double massage(double stored) {
        return massager != null ? massager.massage(stored) : toValue(stored);
    }

    /** A shown value as stored: the inverse of {@link #toValue}. */
    public double toStored(double shown) {
        return shown;
    }

    public double unscale(double shown) {
        return toStored(shown);
    }

    // ----------------------------------------------------------------- text

    private NumberFormat numberFormat() {
        NumberFormat nf = NumberFormat.getNumberInstance();
        int d = Math.max(0, getDecimals());
        nf.setMinimumFractionDigits(Math.min(d, 12));
        nf.setMaximumFractionDigits(d);
        nf.setGroupingUsed(isGrouped());
        return nf;
    }

    /** A number as shown, after conversion, with the decimals and grouping of the format. */
    public String formatValue(double value) {
        return numberFormat().format(toValue(value));
    }

    public String format3(double value) {
        return formatValue(value);
    }

    /** A number already in units of the format (a getNumericValue, as a bubble chart's axes and tips show it). */
    public String format(double value) {
        return formatNumber(value);
    }

    public String formatNumber(double value) {
        return formatValue(value);
    }

    public String formatDouble(double value) {
        return formatValue(value);
    }

    public String formatLabel(double value) {
        return formatValue(value);
    }

    public String formatNone(double value) {
        return formatValue(value);
    }

    public String formatSuffixed(double value) {
        return formatValue(value);
    }

    public String formatDisplayValue(double value) {
        return formatValue(value);
    }

    public String formatNumberWithUnit(double value) {
        return formatValue(value);
    }

    public String formatLong(long value) {
        return formatValue(value);
    }

    public String formatDuration(long value) {
        return formatValue(value);
    }

    /** A date in the default date style of the locale. */
    public String formatDate(long millis) {
        return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(millis));
    }

    /** The text for a yes/no value. */
    public String textFor(boolean value) {
        return value ? FieldBooleanData.yesText() : FieldBooleanData.noText();
    }

    /**
     * The text of a value: empty values are blank when the format hides them, numbers get the
     * format's decimals, flags yes or no, and text is shown as it is.
     */
    public String formatData(FieldData data) {
        if (data == null)
            return "";
        if (hideZero && data.isEditable())
            return "";
        if (data instanceof FieldStringData)
            return ((FieldStringData) data).getValue();
        if (data instanceof FieldBooleanData)
            return textFor(((FieldBooleanData) data).getValue());
        if (data.isNumericLike())
            return formatValue(data.getDoubleValue());
        return data.getText();
    }

    public String format(FieldData data) {
        return formatData(data);
    }

    @Override
    public String toString() {
        return formatValue(getSampleValue());
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass())
            return false;
        FieldFormat f = (FieldFormat) o;
        return width == f.width && decimals == f.decimals && timeScale == f.timeScale && grouped == f.grouped
                && hideZero == f.hideZero && style == f.style && statusIconMap == f.statusIconMap
                && (pattern == null ? f.pattern == null : pattern.equals(f.pattern));
    }

    @Override
    public int hashCode() {
        return getClass().hashCode() ^ (decimals * 31 + timeScale) ^ (pattern != null ? pattern.hashCode() : 0);
    }
}
