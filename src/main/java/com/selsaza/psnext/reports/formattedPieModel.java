/*
 * Presents a 2D chart model as a 1D pie model. Each slice value is the y value at the same index.
 * Slice descriptions and labels come from dumpValue, which picks text by a type code taken from
 * params.gridMode or params.labelPlacement. Percentages are measured against a total of all y
 * values, summed once when the model is built. Listener registration goes straight through to the
 * wrapped model.
 */
package com.selsaza.psnext.reports;

import java.text.MessageFormat;

import lt.monarch.chart.ChartDataModel1D;
import lt.monarch.chart.ChartDataModel2D;
import lt.monarch.chart.ChartDataModelAnnotations;
import lt.monarch.chart.ChartDataModelListener;

public class formattedPieModel implements ChartDataModel1D, ChartDataModelAnnotations, MChartProvider.ChartDataDumper {
  private ChartDataModel2D model;
  /**
   * Summed only in the constructor, so later changes to the wrapped model's values do not update
   * it.
   */
  public double total = 0;

  public ChartProvider.ChartParams params;

  public formattedPieModel(ChartDataModel2D model, ChartProvider.ChartParams params) {
    this.model = model;
    // precompute total sum
    for (int i = 0; i < model.getValueCount(); i++) {
      // Every y value must be a non-null Number, or construction fails.
      total += ((Number) model.getYValueAt(i)).doubleValue();
    }
    this.params = params;
  }

  public ChartDataModel2D getModel() { return model; }
  
  @Override
  public int getValueCount() {
    return model.getValueCount();
  }

  @Override
  public Object getValueAt(int index) {
    // An index at or past the count returns null rather than reaching the wrapped model.
    if (index < model.getValueCount()) {
      return model.getYValueAt(index);
    }
    return null;
  }

  public void addListener(ChartDataModelListener listener) {
    model.addListener(listener);
  }

  public void removeListener(ChartDataModelListener listener) {
    model.removeListener(listener);
  }

  public String getDescriptionAt(int index) {
    return dumpValue(index, params.gridMode);
  }

  public String getLabelAt(int index) {
    // renderMode 0 turns slice labels off entirely; otherwise labelPlacement picks the label text.
    if (params.renderMode == 0) {
        return null;
    }
    return dumpValue(index, params.labelPlacement);
  }
  
  @Override
  public String dumpValue(int index, int type) {
    // Type 1 gives the x value, 2 the percentage, 3 the y value (formatted when a secondary format
    // is set), and 4 a two-line x, y and percentage text; any other type gives null.
    switch (type) {
      case 1:
        return model.getXValueAt(index).toString();
      case 2:
        // Example: y 25 of a total of 200 is 12.5, which rounds to "13%". With a total of 0 the
        // division yields NaN or infinity, which Math.round turns into 0 or Long.MAX_VALUE.
        return Long.toString(Math.round(((Number) model.getYValueAt(index)).doubleValue() / total * 100)) + "%";
      case 3:
        if (params != null && params.secondaryFieldFormat != null) {
            return params.secondaryFieldFormat.formatValue(((Number) model.getYValueAt(index)).doubleValue());
        }
        return model.getYValueAt(index).toString();
      case 4:
        String xValue = model.getXValueAt(index).toString();
        String yValue = model.getYValueAt(index).toString();
        
        if (params != null && params.secondaryFieldFormat != null) {
            yValue = params.secondaryFieldFormat.formatValue(((Number) model.getYValueAt(index)).doubleValue());
        }

        String pValue = Long.toString(Math.round(((Number) model.getYValueAt(index)).doubleValue() / total * 100)) + "%";

        String sValue = "";
        if (model instanceof FormattedBarModel) {
            sValue = ((FormattedBarModel)model).seriesParams.getDisplayName();
        }
        
        // Example: x "Q1", y 50 and a total of 200 give "Q1 \n50 (25%)".
        return MessageFormat.format("{0} \n{2} ({3})", xValue, sValue, yValue, pValue);
    }
    return null;
  }
}
