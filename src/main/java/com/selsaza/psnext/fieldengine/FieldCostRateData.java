/*
 * Holds a cost-rate field value: a double rate plus the time scale it is entered and shown in,
 * with parsing, formatting, arithmetic, comparison and externalization for the field engine. On
 * the text path, parsing reads a cost, an optional "/" and a scale, then divides by that scale's
 * tick length, and the nested formats multiply by a tick length to turn the rate back into text.
 * Serialization writes a version int, the base field data, the rate and the scale ordinal in that
 * order, and reading consumes them in the same order. The nested formats cover the interactive
 * cost-per-scale form, a plain number for XML, and an integer code for the scale alone.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class FieldCostRateData extends FieldData
{
  /**
   * Supplies the localized label that getText returns.
   */
  public static ResourceBundle resources = ExtResourceBundle.forBaseName(
      "fieldengine.FieldCostRateData");
  public static final long serialVersionUID = -7299821316269942861L;
  /**
   * On the text parse and format paths this is an amount per single tick: parsing divides by the
   * scale's tick length and formatting multiplies by it.
   */
  private double rate;
  /**
   * Transient, so it is written and read by hand as an ordinal through writeValue and readValue.
   */
  private transient TimeScale scale;

  public FieldCostRateData() {
    // A null sandbox is allowed; getSandbox4 then falls back to the default sandbox.
    this((FieldSandbox) null);
  }

  public FieldCostRateData(FieldSandbox sb) {
    super(sb);
    // Starts at a rate of 0 per hour.
    resetState();
  }

  public FieldCostRateData(FieldSandbox sb, double value, TimeScale s) {
    super(sb);
    setRateAndScale(value, s);
  }

  public FieldCostRateData(FieldCostRateData data) {
    super(data);
    copyValues(data);
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    // Stream layout is version int, base data, rate double, scale ordinal; readExternal and
    // readExtra must consume the same sequence.
    int version = 0;
    out.writeInt(version);
    super.writeExternal(out);
    writeRate(out);
  }

  public void writeRate(ObjectOutput out) throws IOException {
    out.writeDouble(rate);
    writeValue(out);
  }

  public void writeValue(ObjectOutput out) throws IOException {
    // Stores the scale as its ordinal; readValue rebuilds it with TimeScale.forOrdinal.
    out.writeInt(scale.getOrdinal());
  }

  public void readValue(ObjectInput in) throws IOException, ClassNotFoundException {
    scale = TimeScale.forOrdinal(in.readInt());
  }

  public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException {
    // The version is read so the stream stays aligned with writeExternal.
    int version = in.readInt();
    super.readExternal(in);
    readExtra(in);
  }

  public void readExtra(ObjectInput in) throws IOException, ClassNotFoundException {
    rate = in.readDouble();
    readValue(in);
  }

  public int getTypeCode() {
    // Code 9 is what the arithmetic and comparison switches test to recognize another cost rate.
    return 9;
  }

  public String getText() {
    return resources.getString("cost_rate");
  }

  public void setRateAndScale(double value, TimeScale s) {
    rate = value;
    scale = s;
  }

  public void copyValues(FieldCostRateData costData) {
    rate = costData.rate;
    scale = costData.scale;
  }

  public double getRate() {
    return rate;
  }

  public double getDoubleValue() {
    return rate;
  }

  // overriding FieldData.getNumericValue
  public double getNumericValue(FieldFormat ff) {
    // When ff is a costRateFormat, the per-tick rate is multiplied by the format's effective scale
    // tick length before the cost format converts it.
    return ff.toDisplayValue(getRate());
  }

  /** The time scale the rate is given per. */
  @Override
  public void setTimeScale(TimeScale s) {
    scale = s;
  }

  public TimeScale getScale() {
    return scale;
  }

  @Override
  public void scaleFrom(TimeScale scale) {
    // Only the scale changes; because the rate is per tick, the amount shown per scale unit
    // changes with it.
    this.scale = scale;
  }

  @Override
  public void copyFrom(FieldData data) {
    // Only the scale is taken from another cost rate; the rate stays as it is, and other field
    // types are ignored.
    if (data instanceof FieldCostRateData) {
      scaleFrom(((FieldCostRateData) data).getScale());
    }
  }

  public int parse2(String input, FieldFormat ff) {
    return parseValue(input, ff, false);
  }

  public int tryParse(String input, FieldFormat ff) {
    return parseValue(input, ff, true);
  }

  /**
   * Returns the number of input characters consumed, or 0 when nothing could be parsed; a try
   * parse still overwrites rate and scale on success.
   */
  public int parseValue(String input, FieldFormat ff, boolean justTryCheck) {
    if (ff instanceof XMLUnitlessCostFormat) {
      // XML input is a bare number in the format's scale; it is divided by the sandbox's key for
      // that scale and multiplied by the format's total rate, and the whole input counts as
      // consumed.
      scale = ((XMLUnitlessCostFormat) ff).scale;
      double d = Double.parseDouble(input);
      rate = d / sandbox.getTimeScaleKey(scale);
      rate *= ((XMLUnitlessCostFormat) ff).getTotalRate();
      return input.length();
    } else if (ff instanceof XMLEffortScaleFormat) {
      // Codes 1, 2, 3, 4, 5 and 8 map to minute, hour, day, week, month and year, matching
      // XMLEffortScaleFormat.formatData; any other code leaves the scale null, and the rate is
      // untouched.
      int intValue = Integer.parseInt(input);
      TimeScale newScale = null;
      if (intValue == 1) {
        newScale = TimeScale.minute;
      } else if (intValue == 2) {
        newScale = TimeScale.hour;
      } else if (intValue == 3) {
        newScale = TimeScale.day;
      } else if (intValue == 4) {
        newScale = TimeScale.week;
      } else if (intValue == 5) {
        newScale = TimeScale.month;
      } else if (intValue == 8) {
        newScale = TimeScale.year;
      }
      scale = newScale;
      return input.length();
    } else {
      // The leading cost is parsed by a temporary cost field, whose score is the length of the
      // cost prefix.
      FieldCostData costValue = new FieldCostData(sandbox);

      int score = costValue.parseInput(input, ff, justTryCheck);
      if (score > 0) {
        String remain = input.substring(score);
        // A "/" after the cost must be followed by a parsable time scale; if it is not, the whole
        // parse fails with 0 even though the cost matched.
        int i = matchKeyword(remain, "/");
        TimeScale s = scale;
        if (i > 0) {
          remain = remain.substring(i);
          score += i;
          TimeScale.ParseInfo info = TimeScale.parse(remain, true);
          if (info.getScore() <= 0) {
            return 0;
          }
          score += info.getScore();
          s = info.getScale();
          scale = s;
        } else if (ff instanceof costRateFormat) {
          // using the pattern's time scale, if any
          int scaleFromFormat = ((costRateFormat) ff).getScaleOrdinal();
          // Only a positive ordinal names a scale here; otherwise the current scale is used, and
          // unlike the slash case this does not store into scale.
          if (scaleFromFormat > 0) {
            s = TimeScale.forOrdinalOrNone(scaleFromFormat);
          }
        }
        // For example, "120/day" gives cost 120 and scale day, so the rate is 120 divided by the
        // day tick length, and formatting at day scale multiplies it back to 120.
        rate = costValue.getDoubleValue() / s.getTickLength();
      }

      // Negative scores from the cost parser are reported as 0.
      return score > 0 ? score : 0;
    }
  }

  public String format2(FieldFormat format) {
    if (format != null) {
      return format.formatData(this);
    }
    // Without a format, the default cost-rate format built from the sandbox is used.
    return getDefaultFormat().formatData(this);
  }

  public void resetState() {
    rate = 0;
    scale = TimeScale.hour;
  }

  public boolean isEditable() {
    // True only when the rate is exactly 0; compareValues checks this on the other operand.
    return rate == 0;
  }

  public FieldFormat getDefaultFormat() {
    FieldCostData.costFormat cf;
    Sandbox sb = getSandbox4();
    if (sb != null) {
      // Falls back to a fresh cost format for the default locale when there is no sandbox.
      cf = sb.getDefaultCostFormat();
    } else {
      cf = new FieldCostData.costFormat("", Locale.getDefault());
    }
    // noOverride makes formatData use the data's own scale.
    return new costRateFormat(cf, TimeScale.noOverride);
  }

  public FieldFormat getEffectiveFormat() {
    // Reuses the effective cost format of a temporary cost field in the same sandbox, wrapped with
    // no scale override.
    FieldCostData cost = new FieldCostData(getSandbox4());
    return new costRateFormat((FieldCostData.costFormat) cost.getEffectiveFormat(),
        TimeScale.noOverride);
  }

  public Object clone() {
    return new FieldCostRateData(this);
  }

  public FieldData negate(FieldSandbox sb)
      throws FieldOperateException {
    return new FieldCostRateData(sb, Math.abs(rate), scale);
  }

  public FieldData multiply(FieldSandbox sb, FieldData operand2)
      throws FieldOperateException {

    if (operand2 == null) {
      // A null operand returns a copy.
      return (FieldData) clone();
    }

    switch (operand2.getTypeCode()) {
      case 9:
        FieldCostRateData costData2 = ((FieldCostRateData) operand2);
        return new FieldCostRateData(sb, rate + costData2.getRate(), scale);
      default:
        throw new FieldOperateException();
    }
  }

  public FieldData divide(FieldSandbox sb, FieldData operand2)
      throws FieldOperateException {

    if (operand2 == null) {
      return new FieldCostRateData(sb, rate, scale);
    }

    switch (operand2.getTypeCode()) {
      case 9:
        double result =
            ((FieldCostRateData) this).rate - ((FieldCostRateData) operand2).rate;
        return new FieldCostRateData(sb, result, scale);
      default:
        throw new FieldOperateException();
    }
  }

  public FieldData modulo(FieldSandbox sb, FieldData operand2)
      throws FieldOperateException {
    switch (operand2.getTypeCode()) {
      // Scaling by an integer, double or cost keeps a rate; multiplying by a duration or by effort
      // hours yields a plain cost instead.
      case 0:
        int intData = ((FieldIntegerData) operand2).getIntValue();
        return new FieldCostRateData(sb, rate * intData, scale);
      case 1:
        double doubleData = ((FieldDoubleData) operand2).getDoubleValue();
        return new FieldCostRateData(sb, rate * doubleData, scale);
      case 8:
        FieldCostData costData = (FieldCostData) operand2;
        double dResult1 = rate * costData.getValue();
        return new FieldCostRateData(sb, dResult1, scale);
      case 5:
        FieldDurationData durData = (FieldDurationData) operand2;
        double dResult2 = rate * durData.getDuration();
        return new FieldCostData(sb, dResult2);
      case 7:
        FieldEffortData effData = (FieldEffortData) operand2;
        double dResult3 = rate * effData.getHours();
        return new FieldCostData(sb, dResult3);
      default:
        throw new FieldOperateException();
    }
  }

  public FieldData power(FieldSandbox sb, FieldData operand2)
      throws FieldOperateException {
    double dResult;
    switch (operand2.getTypeCode()) {
      case 0:
        // A zero divisor yields 0 instead of infinity or NaN.
        dResult = ((FieldIntegerData) operand2).getIntValue() == 0 ? 0 :
            rate / (double) ((FieldIntegerData) operand2).getIntValue();
        return new FieldCostRateData(sb, dResult, scale);
      case 1:
        dResult = ((FieldDoubleData) operand2).getDoubleValue() == 0 ? 0 :
            rate / ((FieldDoubleData) operand2).getDoubleValue();
        return new FieldCostRateData(sb, dResult, scale);
      case 8:
        dResult = ((FieldCostData) operand2).getValue() == 0 ? 0 :
            rate / ((FieldCostData) operand2).getValue();
        return new FieldCostRateData(sb, dResult, scale);
      case 9:
        dResult = ((FieldCostRateData) operand2).getRate() == 0 ? 0 :
            rate / ((FieldCostRateData) operand2).getRate();
        // A rate divided by a rate is unitless, so a plain double field is returned.
        return new FieldDoubleData(sb, dResult);
      default:
        throw new FieldOperateException();
    }
  }

  public boolean acceptsOperand(FieldData operand2) {
    switch (operand2.getTypeCode()) {
      // Only another cost rate is accepted as an operand.
      case 9:
        return true;
      default:
        return false;
    }
  }

  public int hashCode() {
    // Folds the rate's bits like Double.hashCode; the scale is not included.
    long bits = Double.doubleToLongBits(rate);
    return (int) (bits ^ (bits >>> 32));
  }

  public boolean isEqualTo(FieldSandbox sb, FieldData data) {
    if (acceptsOperand(data)) {
      // A tolerance of 8 ulps lets rates that differ only by rounding from scale conversions still
      // compare as equal.
      return equalsWithinUlps(rate, data.getDoubleValue(), 8);
    }
    return false;
  }

  public int compareValues(FieldSandbox sb, FieldData operand2) {
    double delta = 0;
    switch (operand2.getTypeCode()) {
      case 9:
        // Another cost rate compares by rate alone, whatever its scale.
        delta = rate - ((FieldCostRateData) operand2).rate;
        break;
      default:
        if (!operand2.isEditable()) {
          // Against another type whose isEditable is false, the order follows the type codes;
          // otherwise this rate is compared with zero.
          return getTypeCode() - operand2.getTypeCode();
        }
        delta = rate;
    }
    return (delta > 0 ? 1 : (delta < 0 ? -1 : 0));
  }

  /**
   * Keeps the minimum of this and the operand value.
   */
  public FieldData assign(FieldSandbox sb, FieldData data) throws FieldOperateException {
    if (getTypeCode() == data.getTypeCode()) {
      if (rate > ((FieldCostRateData) data).rate) {
        rate = ((FieldCostRateData) data).rate;
      }
      return this;
    }
    throw new FieldOperateException();
  }

  /**
   * Keeps the maximum of this and the operand value.
   */
  public FieldData append(FieldSandbox sb, FieldData data) throws FieldOperateException {
    if (getTypeCode() == data.getTypeCode()) {
      if (rate < ((FieldCostRateData) data).rate) {
        rate = ((FieldCostRateData) data).rate;
      }
      return this;
    }
    throw new FieldOperateException();
  }

  /**
   * Adds the operand value to this value.
   */
  public FieldData increment(FieldSandbox sb, FieldData data) throws FieldOperateException {
    if (getTypeCode() == data.getTypeCode()) {
      rate += ((FieldCostRateData) data).rate;
      return this;
    }
    throw new FieldOperateException();
  }

  public Sandbox getSandbox4() {
    // Uses the field's sandbox only when it is a framework Sandbox, otherwise the application
    // default.
    if ((sandbox != null) && (sandbox instanceof Sandbox)) {
      return (Sandbox) sandbox;
    }
    return Util.getDefaultSandbox();
  }

  public LinkedNodeList getChoices() {
    return getSandbox4().getLinkedNodes();
  }

  public int getScaleKind(FieldFormat ff) {
    return 2;
  }

  public static TimeScale scaleOf(FieldCostRateData data) {
    // Static accessors let the nested formats read the private fields.
    return data.scale;
  }

  public static double rateOf(FieldCostRateData data) {
    return data.rate;
  }

  public static class Format extends FieldCostData.Format {
  }
  
  public static class costRateFormat extends FieldFormat implements FieldCostData.CostFormatProvider {
    public static final long serialVersionUID = 5771128449427407129L;

    /**
     * noOverride means formatting uses the scale stored in the data.
     */
    public TimeScale scale = TimeScale.noOverride;
    public FieldCostData.costFormat format;

    /** The format this one was resolved from in a sandbox; null for a shared sandbox format. */
    private transient costRateFormat source;

    public costRateFormat() {
      format = new FieldCostData.costFormat();
    }

    public costRateFormat getSource() {
      return source;
    }

    public void setSource(costRateFormat source) {
      this.source = source;
    }

    public FieldCostData.costFormat getCostFormat() {
      return format;
    }

    public costRateFormat(FieldCostData.costFormat cf, TimeScale s) {
      scale = s;
      format = cf;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
      // Layout version 1 is version int, base format data, cost format object, scale ordinal.
      int version = 1;
      out.writeInt(version);
      super.writeExternal(out);

      out.writeObject(format);
      out.writeInt(scale.getOrdinal());
    }

    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
      int version = in.readInt();
      // Version 0 streams hold the cost format's own external data inline, with no base data, so
      // the style is copied from it.
      if (version == 0) {
        format = new FieldCostData.costFormat();
        format.readExternal(in);
        style = format.getStyle();
      } else {
        super.readExternal(in);
        format = (FieldCostData.costFormat) in.readObject();
      }
      // Both layouts end with the scale ordinal.
      scale = TimeScale.forOrdinal(in.readInt());
    }

    public boolean equals(Object obj) {
      if (obj instanceof costRateFormat) {
        // Equality compares the scale ordinal and the cost format only, not style or source.
        return ((costRateFormat) obj).scale.getOrdinal() == scale.getOrdinal() &&
            format.equals(((costRateFormat) obj).format);
      }
      return false;
    }

    public String toString() {
      return format.toString() + "/" + scale.getLabel();
    }

    public FieldFormat resolveIn(FieldSandbox sandbox) {
      costRateFormat found4Symbol = null;
      // Every linked node in the sandbox is cast to costRateFormat.
      for (Object nd : sandbox.getLinkedNodes()) {
        costRateFormat cand = (costRateFormat) nd;
        // A currency-code match wins at once and stops the scan.
        if (cand.format.currencyCode.equals(format.currencyCode)) {
          found4Symbol = cand;
          break;
        }
        // A percent format with an equal pattern is kept as a candidate, but the scan goes on, so
        // a later currency match or later percent match replaces it.
        if (format.isPercent() && cand.format.isPercent() && format.pattern != null &&
            cand.format.pattern != null && format.pattern.equals(cand.format.pattern)) {
          found4Symbol = cand;
        }
      }
      if (found4Symbol != null) {
        // The shared sandbox format is returned as is only when this format has a negative scale
        // ordinal, the same style and no source of its own.
        if ((scale.getOrdinal() < 0) &&
            (found4Symbol.getStyle() == getStyle()) && (getSource() == null)) {
          return found4Symbol;
        }
        costRateFormat result =
            new costRateFormat(found4Symbol.format, scale);
        result.style = style;
        result.setSource(this);
        return result;
      } else {
        return null;
      }
    }

    public String formatData(FieldData data) {
      if (data.acceptsFormat(this)) {
        return "";
      } else {
        FieldCostRateData costData = (FieldCostRateData) data;
        TimeScale outScale;
        // Ordinals below 1 fall back to the data's scale, then to hour; for example, rate 0.5 per
        // tick at hour scale prints 0.5 times the hour tick length followed by "/" and the hour
        // label.
        if (scale.getOrdinal() < 1) {
          outScale = FieldCostRateData.scaleOf(costData);
          if (outScale.getOrdinal() < 1) {
            outScale = TimeScale.hour;
          }
        } else {
          outScale = scale;
        }
        double outN = rateOf(costData) * outScale.getTickLength();
        String out = format.formatValue(outN);
        out = out + "/" + outScale.getLabel();
        return out;
      }
    }

    public boolean accepts(FieldData data) {
      return data instanceof FieldCostRateData;
    }

    private TimeScale effectiveScale() {
      // Unlike formatData, this ignores the data's scale and falls back straight to hour.
      TimeScale outScale = null;
      if (scale.getOrdinal() > 0) {
        outScale = scale;
      } else {
        outScale = TimeScale.hour;
      }
      return outScale;
    }

    public double toDisplayValue(double n) {
      return format.toDisplayValue(n * effectiveScale().getTickLength());
    }

    public String formatValue(double n) {
      TimeScale outScale = effectiveScale();
      return format.formatValue(n * outScale.getTickLength()) + "/" + outScale.getLabel();
    }

    public String formatForEdit(double n) {
      return format.formatDouble(n) + "/" + effectiveScale().getLabel();
    }

    public int getScaleOrdinal() {
      return scale.getOrdinal();
    }

    public FieldFormat withUnits(int s, int u) {
      // Only u is used, as the new scale ordinal; s is ignored.
      return new costRateFormat(format, TimeScale.forOrdinal(u));
    }

    public void setUnits(int s, int u) {
      scale = TimeScale.forOrdinal(u);
    }

  }

  // Formats a cost rate as a plain number expressed in the given time scale.
  public static class XMLUnitlessCostFormat extends FieldCostData.forcingCostFormat {
    public TimeScale scale = null;

    public XMLUnitlessCostFormat() {
      // Defaults to the day scale.
      this(TimeScale.day);
    }

    public XMLUnitlessCostFormat(TimeScale s) {
      super();
      this.scale = s;
    }

    public boolean accepts(FieldData data) {
      return data instanceof FieldCostRateData;
    }

    public String formatData(FieldData data) {
      // Prints zero to two decimals without grouping in the default locale, so 12.5 becomes "12.5"
      // and 3.456 becomes "3.46".
      DecimalFormat df = new DecimalFormat();
      df.setMinimumFractionDigits(0);
      df.setMaximumFractionDigits(2);
      df.setGroupingUsed(false);
      
      return df.format(rateOf(((FieldCostRateData)data)) * scale.getTickLength());
    }

  }

  public static class XMLEffortScaleFormat extends FieldFormat {
    public XMLEffortScaleFormat() {
      super(8);
    }

    public boolean accepts(FieldData data) {
      return data instanceof FieldCostRateData;
    }

    public String formatData(FieldData data) {
      // Any scale not listed, null included, is written as "2", the hour code.
      String out = "2";
      TimeScale scale = scaleOf(((FieldCostRateData)data));
      if (scale == TimeScale.minute) {
        out = "1";
      } else if (scale == TimeScale.hour) {
        out = "2";
      } else if (scale == TimeScale.day) {
        out = "3";
      } else if (scale == TimeScale.week) {
        out = "4";
      } else if (scale == TimeScale.month) {
        out = "5";
      } else if (scale == TimeScale.year) {
        out = "8";
      }

      return out;
    }

  }

}
