/*
 * Stores chart points as two parallel vectors, X values and Y values, and keeps a running total of
 * the numeric Y values. It also turns points into text for descriptions, labels and tooltips. add
 * and setPoint keep the total in step with the stored values. getDescriptionAt and getLabelAt both
 * go through dumpValue, which picks its output by an axis code from 1 to 4.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldSandbox;

import java.text.MessageFormat;
import java.util.Date;

import lt.monarch.chart.ChartDataModel2D;
import lt.monarch.chart.ChartDataModelAnnotations;
import lt.monarch.chart.models.SimpleChartDataModel2D;

public class FormattedBarModel extends SimpleChartDataModel2D implements ChartDataModel2D, ChartDataModelAnnotations, MChartProvider.ChartDataDumper {
  public ChartProvider.ChartParams chartParams;
  public ChartProvider.SeriesParams seriesParams;
  /**
   * Sum of every Number Y value now stored; other Y values are not counted. dumpValue code 2 uses
   * it as the base for percentages.
   */
  public double total;

  public FormattedBarModel(ChartProvider.ChartParams chartParams, ChartProvider.SeriesParams seriesParams) {
    this.chartParams = chartParams;
    this.seriesParams = seriesParams;
    total = 0;
  }

  /**
   * Appending to both vectors keeps each X paired with its Y at the same index. Only a Number y
   * adds to the total.
   */
  public void add(Object x, Object y) {
    pointsX.addElement(x);
    pointsY.addElement(y);
    if (y instanceof Number) {
      double value = ((Number) y).doubleValue();
      total += value;
    }
    fireModelChanged();
  }

  public int getValueCount() {
    return pointsX.size();
  }

  public Object getXValueAt(int i) {
    if (i < pointsX.size()) // guard against indexes beyond the stored points
      return pointsX.elementAt(i);
    // An index at or past the point count gives this placeholder instead of throwing.
    return "XX";
  }

  public static final Double zeroValue = new Double(0);
  public Object getYValueAt(int i) {
    if (i < pointsY.size()) // guard against indexes beyond the stored points
      return pointsY.elementAt(i);
    // Past the end, the shared zero value is returned, the same one setPoint uses for padding.
    return zeroValue;
  }


  /**
   * Pads both vectors with "" and zero until index exists, then replaces that slot. For example,
   * on an empty model setPoint(3, x, y) first adds four padding pairs and then replaces slot 3.
   */
  public void setPoint(int index, Object x, Object y) {
    while (pointsX.size() < index+1) {
      pointsX.addElement("");
      pointsY.addElement(zeroValue);
    }
    pointsX.removeElementAt(index);
    pointsX.insertElementAt(x, index);
    Object lastY = pointsY.elementAt(index);
    pointsY.removeElementAt(index);
    pointsY.insertElementAt(y, index);
    // A numeric old value is subtracted from the total and a numeric new value is added.
    if (lastY instanceof Number)
      total -= ((Number) lastY).doubleValue();
    if (y instanceof Number)
      total += ((Number) y).doubleValue();
  }

  public String getDescriptionAt(int i) {
    return dumpValue(i, chartParams.gridMode);
  }

  /**
   * A renderMode of 0 gives no label. With placement 4, a series that is shown, or chart index 3,
   * gets "X label: formatted Y" from codes 1 and 3. Any other placement is passed on as the axis
   * code.
   */
  public String getLabelAt(int i) {
    if (chartParams.renderMode == 0)
      return null;
    if ((chartParams.labelPlacement == 4)
        && (!(seriesParams.isHidden())
            || (chartParams.index == 3))) {
      String label = dumpValue(i, 1);
      String value = dumpValue(i, 3);
      return MessageFormat.format("{1}: {2}", new String[] { seriesParams.getDisplayName(), label, value });
    }
    return dumpValue(i, chartParams.labelPlacement);
  }

  @Override
  public String dumpValue(int i, int axis) {

    String dumped = null;
    // The codes give: 1 the X text, 2 a percentage of total, 3 the formatted Y, and 4 the full
    // tooltip. Any other code yields null.
    switch(axis) {

      case 1 : {
        Object o = getXValueAt(i);
        // A date uses the params' date format, read through the BasicBlock cast. If that is unset,
        // it falls back to the default format of a FieldDateData built without a sandbox.
        if (o instanceof java.util.Date && chartParams != null) {
          FieldDateData.DateFieldFormat baseStartItem = ((BasicBlock) chartParams).dateFormat;
          if (baseStartItem == null) {
            baseStartItem = (FieldDateData.DateFieldFormat) new FieldDateData((FieldSandbox) null).getDefaultFormat();
          }
          dumped = baseStartItem.formatDate(((java.util.Date) o).getTime());
        } else
          dumped = o.toString();
        break;
      }

      case 2:
        Object o = getYValueAt(i);
        // Example: y = 25 with total = 200 gives 12.5, which rounds to "13%".
        if (o instanceof Number)
          dumped = Long.toString(Math.round((((Number) o).doubleValue()) / total * 100))+"%";
        else if (o instanceof java.util.Date)
          dumped = chartParams.secondaryFieldFormat != null ? chartParams.secondaryFieldFormat.formatDate(((java.util.Date) o).getTime()) : o.toString();
        break;

      case 3:
        if (chartParams != null && chartParams.secondaryFieldFormat != null) {
          o = getYValueAt(i);
          if (o instanceof Number) {
            dumped = chartParams.secondaryFieldFormat.formatNumber(((Number) o).doubleValue());
            break;
          } else if (o instanceof java.util.Date) {
            dumped = chartParams.secondaryFieldFormat.formatDate(((java.util.Date) o).getTime());
            break;
          }
        }
        // Reached when no secondary format is set or Y is neither a number nor a date.
        dumped = getYValueAt(i).toString();
        break;

      case 4: {
        o = getXValueAt(i);
        String label2;
        if (o instanceof java.util.Date) {
          if (chartParams != null) {
            FieldDateData.DateFieldFormat baseStartItem = ((BasicBlock) chartParams).dateFormat;
            if (baseStartItem == null) {
              baseStartItem = (FieldDateData.DateFieldFormat) new FieldDateData((FieldSandbox) null).getDefaultFormat();
            }
            label2 = baseStartItem.formatDate(((java.util.Date) o).getTime());
          } else
            label2 = o.toString();
        }
        else
          label2 = o.toString();

        String value2;
        o = getYValueAt(i);
        if (chartParams != null && chartParams.secondaryFieldFormat != null) {
          if (o instanceof Number)
            value2 = chartParams.secondaryFieldFormat.formatNumber(((Number) o).doubleValue());
          else if (o instanceof java.util.Date)
            value2 = chartParams.secondaryFieldFormat.formatDate(((java.util.Date) o).getTime());
          else
            value2 = o.toString();
        }
        else
          value2 = o.toString();
        // The series name, the X label and the Y value fill the resource pattern
        // "FullTooltipFormat".
        dumped = MessageFormat.format(Report.strings.getString("FullTooltipFormat"), new String[] {seriesParams.getDisplayName(), label2, value2});
        break;
      }

      default:
        break;
    }

    return dumped;
  }

}
