/*
 * Y-axis mapper whose scale labels numbers with the chart's secondary field format when one is
 * set, and with the default formatting otherwise.
 */
package com.selsaza.psnext.reports;

import java.util.Locale;

import lt.monarch.chart.AxisScale;
import lt.monarch.chart.mapper.MathAxisScale;
import lt.monarch.chart.mapper.ScrollableMathAxisMapper;

public class FormattedYAxisMapper extends ScrollableMathAxisMapper {

  public ChartProvider.ChartParams chartParams;

  public FormattedYAxisMapper(ChartProvider.ChartParams chartParams, double start, double end) {
    super(start, end);
    this.chartParams = chartParams;
  }

  public AxisScale createScale() {
    return new MathAxisScale(range) {
	    // The locale is ignored; the call goes to the scale's getLabelAt(int).
	    public String getLabelAt(int i, Locale locale) {
        return getLabelAt(i);
      }
      public String formatKey(double value) {
        // If chartParams or its format is null, the default key formatting is used.
        if (FormattedYAxisMapper.this.chartParams != null && FormattedYAxisMapper.this.chartParams.secondaryFieldFormat != null)
          return FormattedYAxisMapper.this.chartParams.secondaryFieldFormat.formatNumber(value);
        return super.formatKey(value);
      }
    };
  }

}
