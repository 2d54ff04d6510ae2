/*
 * Builds Monarch charts from series values gathered either by category or over a time range.
 * applyParams starts category mode with a fresh label axis mapper, and setTimeRange starts time
 * mode with a TimeScale. Values then arrive through addCategoryValue or addTimeValue into the
 * model each series keeps in userData, while minValue, maxValue and the time bounds widen as
 * values come in. renderPanel picks a generator from the chart type, and drawChart builds the axis
 * mappers, series objects, optional marker line, title, legend, tooltips and drill-down, then puts
 * the result into the target panel. Static helpers apply format info to legends and markers, make
 * grids, markers and legend icons, and build date axes whose range and label units follow a date
 * pattern or the data span; on mouse release over a point whose x value is a FieldDataProvider,
 * that provider becomes the current object and, when the chart has commands, a sandbox command is
 * sent.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.spreadsheet.GridCellBorderInfo;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtBackgroundColor;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Util;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.awt.Point;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lt.monarch.chart.AbstractChartObject;
import lt.monarch.chart.AbstractChartSeries;
import lt.monarch.chart.AxisMapper;
import lt.monarch.chart.AxisScale;
import lt.monarch.chart.ChartDataModel2D;
import lt.monarch.chart.ChartEntity;
import lt.monarch.chart.ChartObject;
import lt.monarch.chart.Grid;
import lt.monarch.chart.IndexedChartElementEntity;
import lt.monarch.chart.Marker;
import lt.monarch.chart.MultiSeriesChartBase;
import lt.monarch.chart.ScrollableAxisMapper;
import lt.monarch.chart.SimpleHotSpotMap;
import lt.monarch.chart.Style;
import lt.monarch.chart.chart2D.PlaneMapper2D;
import lt.monarch.chart.legend.Legend;
import lt.monarch.chart.legend.LegendBoxSymbol;
import lt.monarch.chart.legend.LegendLineSymbol;
import lt.monarch.chart.legend.LegendSymbol;
import lt.monarch.chart.mapper.DateAxisMapper;
import lt.monarch.chart.mapper.DateAxisRange;
import lt.monarch.chart.mapper.ScrollableLabelAxisMapper;
import lt.monarch.chart.marker.BaloonLabelMarker;
import lt.monarch.chart.marker.DiamondMarker;
import lt.monarch.chart.marker.DotMarker;
import lt.monarch.chart.marker.LabeledMarker;
import lt.monarch.chart.marker.NullMarker;
import lt.monarch.chart.marker.SquareMarker;
import lt.monarch.chart.models.SimpleChartDataModel2D;
import lt.monarch.chart.util.DrillDown;
import lt.monarch.chart.util.GradientPaintUtil;
import lt.monarch.chart.util.Graphics2DFallback;
import lt.monarch.chart.view.LabelView;
import lt.monarch.chart.view.LabeledChart;
import lt.monarch.chart.view.ToolTipManager;
import lt.monarch.chart.NormalizedPoint;

import unnamed.SandboxCommand;

public class MChartProvider extends DataCaptureChart {
	/**
	 * Mode is carried by this field and timeScale: a non-null label mapper means category mode,
	 * and null with a timeScale means time mode. drawChart picks the x axis from whichever is set.
	 */
	public ScrollableLabelAxisMapper labelAxisMapper;

	@Override
	public void copyFrom(ChartProvider provider) {
		super.copyFrom(provider);
		if (timeScale == null) {
			this.labelAxisMapper = new ScrollableLabelAxisMapper();
		} else {
			this.labelAxisMapper = null;
		}

		for (Iterator seriesIterator = series.iterator(); seriesIterator.hasNext();) {
			SeriesParams params = (SeriesParams) seriesIterator.next();
			Vector2D values = (Vector2D) params.userData;
			FormattedBarModel model = new FormattedBarModel(super.chartParams,
					params);
			params.userData = model;
			Iterator xIterator = values.xValues.iterator();

			// The loop is driven by the x list only, so yValues must hold at least as many entries
			// as xValues; a shorter y list makes yIterator.next() throw NoSuchElementException.
			for (Iterator yIterator = values.yValues.iterator(); xIterator.hasNext();) {
				Object xValue = xIterator.next();
				Object yValue = yIterator.next();
				// In time mode points go straight into the model. In category mode addPoint places
				// each point by the slot of its category and registers the category on the way.
				if (timeScale != null) {
					model.add(xValue, yValue);
				} else {
					addPoint(params, xValue, yValue);
				}
			}
		}

	}

	@Override
	public void setSeriesList(ArrayList models) {
		if (models.size() > 1) {
			SimpleChartDataModel2D firstModel = (SimpleChartDataModel2D) models.get(0);

			for (int valueIndex = 0; valueIndex < firstModel.getValueCount(); ++valueIndex) {
				double total = 0.0D;

				for (int modelIndex = 0; modelIndex < models.size(); ++modelIndex) {
					FormattedBarModel model = (FormattedBarModel) models.get(modelIndex);
					Double value = (Double) model.getYValueAt(valueIndex);
					total += value.doubleValue();
				}

				this.setScale(total);
			}

		}
	}

	@Override
	public void applyParams(ChartParams params) {
		super.chartParams = params;
		series.removeAllElements();
		maxValue = -1.7976931348623157E308D;
		minValue = 1.7976931348623157E308D;
		labelAxisMapper = new ScrollableLabelAxisMapper();
		timeScale = null;
	}

	@Override
	public void reset() {
		super.reset();
		// With the label mapper cleared, drawChart builds the x axis from the time range through
		// createAxisMapper.
		labelAxisMapper = null;
	}

	@Override
	public void setScale(double value) {
		if (value > maxValue) {
			maxValue = value;
		}

		if (value < minValue) {
			minValue = value;
		}

	}

	/**
	 * Each series owns a FormattedBarModel kept in userData. addTimeValue, addPoint,
	 * countActiveSeries and drawChart all cast userData to a model, so a series must be added
	 * through here before values arrive.
	 */
	public void addSeries2(SeriesParams params) {
		params.userData = new FormattedBarModel(super.chartParams, params);
		series.addElement(params);
	}

	@Override
	public void setTimeRange(ChartParams params, long startTime, long endTime, TimeScale scale, TimeZone zone) {
		super.chartParams = params;
		timeZone = zone;
		labelAxisMapper = null;
		series.removeAllElements();
		maxValue = -1.7976931348623157E308D;
		minValue = 1.7976931348623157E308D;
		super.minTime = startTime;
		super.maxTime = endTime;
		timeScale = scale;
	}

	@Override
	public void addTimeValue(SeriesParams params, long time, double value) {
		Object yValue;
		if (params.dataField != null && params.dataField.getDataType2() == 4) {
			if (value <= 0.0D) {
				return;
			}

			yValue = new Date((long) value);
		} else {
			yValue = new Double(value);
		}

		if (value > maxValue) {
			maxValue = value;
		}

		if (value < minValue) {
			minValue = value;
		}

		if (time < super.minTime) {
			super.minTime = time;
		}

		if (time > super.maxTime) {
			super.maxTime = time;
		}

		SimpleChartDataModel2D model = (SimpleChartDataModel2D) params.userData;
		model.add(new Date(time), (Object) yValue);
	}

	@Override
	public void addCategoryValue(SeriesParams params, Object category, double value) {
		Object yValue;
		if (params.dataField != null && params.dataField.getDataType2() == 4) {
			if (value <= 0.0D) {
				return;
			}

			yValue = new Date((long) value);
		} else {
			yValue = new Double(value);
		}

		if (value > maxValue) {
			maxValue = value;
		}

		if (value < minValue) {
			minValue = value;
		}

		addPoint(params, category, yValue);
	}

	private void addPoint(SeriesParams params, Object category, Object yValue) {
		// The category is registered before map() is called so that map() already knows it.
		labelAxisMapper.registerKey(category);
		if (!params.isVisible()) {
		}

		// Turns the category's normalized axis position into a point index. Example with 4
		// registered categories and map() returning 0.375: 0.375*2*4 = 3, plus 1 is 4, halved is
		// 2, plus 0.5 is 2.5, truncated to 2, minus 1 gives index 1.
		int index = (int) ((labelAxisMapper.map(category) * 2.0D
				* labelAxisMapper.getElementsCount() + 1.0D) / 2.0D + 0.5D) - 1;
		((FormattedBarModel) params.userData).setValueAt(index, category, yValue);
	}

	@Override
	public void addSeries(SeriesParams params) {
		this.addSeries2(params);
	}

	@Override
	public ChartDataModel2D createDataModel(ChartParams chartParams, SeriesParams seriesParams) {
		return new FormattedBarModel(chartParams, seriesParams);
	}

	@Override
	public void removeSeries(SeriesParams params) {
		this.addSeries2(params);
	}

	@Override
	public void detachFrom(JPanel panel) {
		this.renderPanel(panel);
	}

	@Override
	public void attachTo(JPanel panel) {
		this.renderPanel(panel);
	}

	/**
	 * Builds the x mapper for time mode; it needs timeScale, and drawChart calls it only when
	 * labelAxisMapper is null. Both bounds are floored to the scale, and the end is passed to
	 * timeScale.ceil only when flooring changed it. For a day scale, a maxTime at 14:00 floors to
	 * midnight and then goes to ceil, while a maxTime already at midnight stays as it is.
	 */
	public ScrollableAxisMapper createAxisMapper(chartGenerator generator) {
		PlainDate startDate = new PlainDate(timeZone, super.minTime);
		PlainDate endDate = new PlainDate(timeZone, super.maxTime);
		timeScale.floor(startDate);
		timeScale.floor(endDate);
		if (endDate.getTimeInMillis() != super.maxTime) {
			timeScale.ceil(endDate);
		}

		// Without drawable axes, or when x labels are off, a PSTimeAxisMapper over the snapped
		// range with timeScale as its base is returned; otherwise a DateAxisMapper is built so
		// that labels can be formatted.
		if (!generator.supportsAxes()
				&& (super.chartParams.xAxisFormat == null
						|| !super.chartParams.xAxisFormat.showLabels)) {
			PSTimeAxisMapper timeMapper = new PSTimeAxisMapper(
					startDate.getTimeInMillis(), endDate.getTimeInMillis(),
					super.chartParams.schedule);
			timeMapper.setBaseScale(timeScale);
			return timeMapper;
		} else {
			DateAxisMapper dateMapper = new DateAxisMapper(new Date(
					startDate.getTimeInMillis()),
					new Date(endDate.getTimeInMillis()));
			dateMapper.setCalendar(new PlainDate());
			// Ticks step one unit of the field from scaleToField, except quarters, which step
			// three units of field 2, the month field.
			int field = scaleToField(timeScale);
			if (timeScale.equals(TimeScale.quarter)) {
				dateMapper.setStepScale(field, 3);
			} else {
				dateMapper.setStepScale(field, 1);
			}

			dateMapper.setVisibleRange(dateMapper.getRange().getMinimum(), dateMapper.getRange()
					.getMaximum());

			// Anything thrown while setting the label format is caught and ignored, including a
			// ClassCastException when chartParams is not a BasicBlock, so the mapper is then
			// returned with its default format.
			try {
				// Week steps use the same format slot as days, field 5.
				if (field == 4) {
					field = 5;
				}

				String pattern;
				if (((BasicBlock) super.chartParams).dateFormat != null) {
					dateMapper.setDateFormat(
							((BasicBlock) super.chartParams).dateFormat
									.getDateFormat(),
							field);
				} else {
					if (timeScale.getOrdinal() == TimeScale.year.getOrdinal()) {
						pattern = "yyyy";
					} else if (timeScale.getOrdinal() >= TimeScale.month
							.getOrdinal()) {
						pattern = "MMM yy";
					} else {
						pattern = "dd MMM yy";
						if (timeScale.getOrdinal() < TimeScale.day.getOrdinal()) {
							pattern = pattern + " HH:mm";
						}
					}

					dateMapper.setDateFormat(
							new SimpleDateFormat(pattern), field);
				}
			} catch (Exception e) {
			}

			return dateMapper;
		}
	}

	/**
	 * The chart type index picks the generator class named after that type. Any index other than 1
	 * to 6, including 0, uses mixed2DGenerator.
	 */
	public void renderPanel(JPanel panel) {
		chartGenerator generator;
		switch (super.chartParams.index) {
		case 1:
			generator = new mixed3DGenerator();
			break;
		case 2:
			generator = new hbar2DGenerator();
			break;
		case 3:
			generator = new bar3DGenerator();
			break;
		case 4:
			generator = new pie2DGenerator();
			break;
		case 5:
			generator = new pie3DGenerator();
			break;
		case 6:
			generator = new radarGenerator();
			break;
		default:
			generator = new mixed2DGenerator();
		}

		this.drawChart(panel, (chartGenerator) generator);
	}

	public chartGenerator[] generators = new chartGenerator[0];

	/**
	 * Counts series whose model holds at least one value. drawChart uses this count to size its
	 * object array and skips empty series by the same test, so the two must stay in step.
	 */
	public int countActiveSeries() {
		int count = 0;

		for (int i = 0; i < series.size(); ++i) {
			SeriesParams params = (SeriesParams) series
					.elementAt(i);
			SimpleChartDataModel2D model = (SimpleChartDataModel2D) params.userData;
			if (model.getValueCount() > 0) {
				++count;
			}
		}

		return count;
	}

	/**
	 * The chart's data label format styles the legend, and labelMode doubles as the legend
	 * position.
	 */
	public static void applyLegend(ChartParams params, LabeledChart chart, Legend legend) {
		applyLegendFormat(params.dataLabelFormat, params.labelMode, chart, legend);
	}

	/**
	 * Static format fields are applied first. The conditional format, rendered against an empty
	 * string, then overrides background, foreground, font and border color. A null format skips
	 * all styling, but the legend is still placed.
	 */
	public static void applyLegendFormat(FormatInfo format, int position, LabeledChart chart, Legend legend) {
		if (format != null) {
			if (format.applyBorders) {
				if (format.borderColor != null) {
					legend.setBorder(3, format.borderColor);
				} else {
					legend.setBorder(3, format.foreground);
				}
			} else {
				legend.setBorder(2);
			}

			if (format.foreground != null) {
				legend.getStyle().setForeground(format.foreground);
			}

			if (format.background != null) {
				legend.getStyle().setBackground(format.background);
			}

			if (format.font != null) {
				legend.getStyle().setFont("legend", format.font);
			}

			if (format.getConditionalFormat() != null) {
				GridCellRendererInfo rendererInfo = new GridCellRendererInfo(
						null);
				GridCellBorderInfo borderInfo = new GridCellBorderInfo();
				format.getConditionalFormat().render("", rendererInfo, borderInfo, null);
				if (rendererInfo.getBackground() != null) {
					legend.getStyle().setBackground(rendererInfo.getBackground());
				}

				if (rendererInfo.getForeground() != null) {
					legend.getStyle().setForeground(rendererInfo.getForeground());
				}

				if (rendererInfo.getFont() != null) {
					legend.getStyle().setFont("legend", rendererInfo.getFont());
				}

				if (borderInfo.borderColor != null) {
					legend.setBorder(3, borderInfo.borderColor);
				}
			}
		}

		// Position 1 is right, 2 left, 3 top and 4 bottom, and top and bottom legends allow up to
		// 50 columns. Any other position styles the legend without attaching it to the chart.
		switch (position) {
		case 1:
			chart.setRightView(legend);
			break;
		case 2:
			chart.setLeftView(legend);
			break;
		case 3:
			chart.setTopView(legend);
			legend.setMaxColumns(50);
			break;
		case 4:
			chart.setBottomView(legend);
			legend.setMaxColumns(50);
		}

	}

	/**
	 * The two type checks are independent, so a marker of both types would get both formats. A
	 * null format leaves the marker unchanged.
	 */
	public static void applyMarkerFormat(Marker marker, FormatInfo format) {
		if (format != null) {
			if (marker instanceof LabeledMarker) {
				applyLabeledFormat((LabeledMarker) marker, format);
			}

			if (marker instanceof BaloonLabelMarker) {
				applyBaloonFormat((BaloonLabelMarker) marker, format);
			}
		}

	}

	/**
	 * format must be non-null. Outline color is chosen in this order: explicit border color, then
	 * foreground when colors are set, then black. With borders off and colors set, the outline
	 * takes the background color so it matches the fill. The conditional format, rendered against
	 * an empty string, overrides last.
	 */
	public static void applyBaloonFormat(BaloonLabelMarker marker, FormatInfo format) {
		if (format.colorsSet) {
			marker.setColor(format.foreground);
			marker.setFillColor(format.background);
		}

		if (format.fontSet) {
			marker.setFont(format.font);
		}

		if (format.applyBorders) {
			if (format.borderColor != null) {
				marker.setOutlineColor(format.borderColor);
			} else if (format.colorsSet) {
				marker.setOutlineColor(format.foreground);
			} else {
				marker.setOutlineColor(Color.BLACK);
			}
		} else if (format.colorsSet) {
			marker.setOutlineColor(format.background);
		}

		if (format.getConditionalFormat() != null) {
			GridCellRendererInfo rendererInfo = new GridCellRendererInfo(null);
			GridCellBorderInfo borderInfo = new GridCellBorderInfo();
			format.getConditionalFormat().render("", rendererInfo, borderInfo, null);
			if (rendererInfo.getBackground() != null) {
				marker.setFillColor(rendererInfo.getBackground());
			}

			if (rendererInfo.getForeground() != null) {
				marker.setColor(rendererInfo.getForeground());
			}

			if (rendererInfo.getFont() != null) {
				marker.setFont(rendererInfo.getFont());
			}

			if (borderInfo.borderColor != null) {
				marker.setOutlineColor(borderInfo.borderColor);
			}
		}

	}

	/**
	 * Same rules as applyBaloonFormat, applied to a LabeledMarker.
	 */
	public static void applyLabeledFormat(LabeledMarker marker, FormatInfo format) {
		if (format.colorsSet) {
			marker.setColor(format.foreground);
			marker.setFillColor(format.background);
		}

		if (format.fontSet) {
			marker.setFont(format.font);
		}

		if (format.applyBorders) {
			if (format.borderColor != null) {
				marker.setOutlineColor(format.borderColor);
			} else if (format.colorsSet) {
				marker.setOutlineColor(format.foreground);
			} else {
				marker.setOutlineColor(Color.BLACK);
			}
		} else if (format.colorsSet) {
			marker.setOutlineColor(format.background);
		}

		if (format.getConditionalFormat() != null) {
			GridCellRendererInfo rendererInfo = new GridCellRendererInfo(null);
			GridCellBorderInfo borderInfo = new GridCellBorderInfo();
			format.getConditionalFormat().render("", rendererInfo, borderInfo, null);
			if (rendererInfo.getBackground() != null) {
				marker.setFillColor(rendererInfo.getBackground());
			}

			if (rendererInfo.getForeground() != null) {
				marker.setColor(rendererInfo.getForeground());
			}

			if (rendererInfo.getFont() != null) {
				marker.setFont(rendererInfo.getFont());
			}

			if (borderInfo.borderColor != null) {
				marker.setOutlineColor(borderInfo.borderColor);
			}
		}

	}

	/**
	 * Returns numbers equal to the java.util.Calendar field constants: SECOND 13, MINUTE 12,
	 * HOUR_OF_DAY 11, DATE 5, WEEK_OF_MONTH 4, MONTH 2 (also used for quarter) and YEAR 1. Any
	 * other scale falls back to 5.
	 */
	private static int scaleToField(TimeScale scale) {
		int ordinal = scale.getOrdinal();
		if (ordinal == TimeScale.second.getOrdinal()) {
			return 13;
		} else if (ordinal == TimeScale.minute.getOrdinal()) {
			return 12;
		} else if (ordinal == TimeScale.hour.getOrdinal()) {
			return 11;
		} else if (ordinal == TimeScale.day.getOrdinal()) {
			return 5;
		} else if (ordinal == TimeScale.week.getOrdinal()) {
			return 4;
		} else if (ordinal == TimeScale.month.getOrdinal()) {
			return 2;
		} else if (ordinal == TimeScale.quarter.getOrdinal()) {
			return 2;
		} else {
			return ordinal == TimeScale.year.getOrdinal() ? 1 : 5;
		}
	}

	public static Icon createLegendIcon(SeriesParams params, int chartType, float alpha, boolean multiColor) {
		Style style = new Style();
		// Visible series default to a box symbol and hidden ones to a line. Chart type 3 forces a
		// box, 4 and 5 a pie symbol, and 6 a line.
		boolean boxSymbol = !params.isHidden();
		boolean pieSymbol = false;
		switch (chartType) {
		case 3:
			boxSymbol = true;
			break;
		case 4:
		case 5:
			boxSymbol = true;
			pieSymbol = true;
			break;
		case 6:
			boxSymbol = false;
		}

		if (boxSymbol) {
			style.setColor("start", "paint", (Color) params.fillPaint);
			style.setColor("center", "paint", (Color) params.outlinePaint);
			style.setColor("fill", (Color) params.fillPaint);
			style.setColor("outline", (Color) params.shadowPaint);
			// Rule 3 is AlphaComposite.SRC_OVER; alpha must lie between 0.0 and 1.0, or
			// getInstance throws IllegalArgumentException.
			style.setComposite(AlphaComposite.getInstance(3, alpha));
			if (pieSymbol) {
				return new legendIconAdapter(new PieLegendSymbol(1, 0),
						style);
			} else {
				LegendBoxSymbol symbol;
				if (multiColor) {
					symbol = new MChartProvider.MultiColorSymbol(
							params, style);
				} else {
					symbol = new LegendBoxSymbol(style);
				}

				// A set outline paint switches the box to paint mode 2, which
				// MultiColorSymbol.draw paints as gradient stripes on a Graphics2D.
				if (params.outlinePaint != null) {
					symbol.setPaintMode(2);
				}

				return new legendIconAdapter((LegendSymbol) symbol, style);
			}
		} else {
			// Line symbol: fillPaint colors the line, outlineIndex selects a dash stroke, and
			// fillIndex selects a marker from defaultMarkers, which has five entries. -1 means
			// none for both indexes.
			style.setForeground((Color) params.fillPaint);
			if (params.outlineIndex > -1) {
				style.setStroke(
						chartGenerator.dashStrokes[params.outlineIndex]);
			}

			if (params.fillIndex != -1) {
				style.setObject("marker",
						defaultMarkers[params.fillIndex]);
			}

			return new legendIconAdapter(new LegendLineSymbol(style), style);
		}
	}

	/**
	 * A null background, or one with direction -1, gives a plain grid; otherwise the grid gets a
	 * gradient toward endColor. The background's startColor is the fill in both cases. A
	 * strokeIndex of -1 keeps the default stroke, and any other value indexes
	 * chartGenerator.dashStrokes.
	 */
	public static Grid createGrid(boolean verticalLines, boolean horizontalLines, ExtBackgroundColor background, Color gridColor, int strokeIndex, boolean lineStyleEnabled, Color lineColor, int lineWidth, boolean lineFlag, ScrollableAxisMapper xMapper, ScrollableAxisMapper yMapper) {
		GradientGrid grid = null;
		if (background != null && background.direction != -1) {
			grid = new GradientGrid(background.endColor, background.direction, new PlaneMapper2D(), xMapper, yMapper, horizontalLines, verticalLines);
		} else {
			grid = new GradientGrid(new PlaneMapper2D(), xMapper, yMapper, horizontalLines, verticalLines);
		}

		if (lineStyleEnabled) {
			grid.setLineStyle(lineColor, lineWidth, lineFlag);
		}

		if (background != null) {
			grid.setFillColor(background.startColor);
		}

		if (gridColor != null) {
			grid.setGridColor(gridColor);
		}

		if (strokeIndex != -1) {
			((AbstractChartObject) (Object) grid).style.setStroke(chartGenerator.dashStrokes[strokeIndex]);
		}

		return grid;
	}

	/**
	 * labelMode 1 gives a balloon label, wrapping shape 0 to 2 from defaultMarkers or a bare
	 * balloon for other indexes. labelMode 2 wraps the shape in a LabeledMarker. Any other mode
	 * returns the bare shape, which is null for indexes outside 0 to 3. Index 3 returns a
	 * NullMarker in every mode except 1.
	 */
	public static Marker createMarker(int markerIndex, int labelMode) {
		Object marker = null;
		if (labelMode == 1) {
			BaloonLabelMarker baloonMarker;
			if (markerIndex >= 0 && markerIndex <= 2) {
				baloonMarker = new Bubble2DProvider.BaloonLabelMarkerPlus(defaultMarkers[markerIndex]) {
					@Override
					public void setEntity(ChartEntity entity) {
						super.setEntity(new ChartEntity() {
							@Override
							public String getDescription() {
								return entity.getShortDescription();
							}

							@Override
							public String getShortDescription() {
								return entity.getShortDescription();
							}

							@Override
							public ChartEntity getParentEntity() {
								return entity.getParentEntity();
							}

							@Override
							public void fillEntitySheet(Properties properties) {
								entity.fillEntitySheet(properties);
							}
						});
					}
				};
			} else {
				baloonMarker = new BaloonLabelMarker() {
					@Override
					public void setEntity(ChartEntity entity) {
						super.setEntity(new ChartEntity() {
							@Override
							public String getDescription() {
								return entity.getShortDescription();
							}

							@Override
							public String getShortDescription() {
								return entity.getShortDescription();
							}

							@Override
							public ChartEntity getParentEntity() {
								return entity.getParentEntity();
							}

							@Override
							public void fillEntitySheet(Properties properties) {
								entity.fillEntitySheet(properties);
							}
						});
					}
				};
			}

			return baloonMarker;
		} else {
			switch (markerIndex) {
			case 0:
				marker = new DiamondMarker();
				break;
			case 1:
				marker = new DotMarker();
				break;
			case 2:
				marker = new SquareMarker();
				break;
			case 3:
				return new NullMarker();
			}

			if (labelMode == 2) {
				return marker != null ? new LabeledMarker((Marker) marker) : new LabeledMarker();
			} else {
				return (Marker) marker;
			}
		}
	}

	/**
	 * A selection lives only between press and release: mousePressed clears it, the SELECT
	 * listener records the last selected indexed entity, and mouseReleased acts on it once and
	 * then clears it.
	 */
	class MyDrillDown extends DrillDown {
		private static final long serialVersionUID = 1L;
		public IndexedChartElementEntity selectedEntity;
		public MonarchPanel panel;
		public boolean drillEnabled;

		public MyDrillDown(MonarchPanel panel, boolean drillEnabled) {
			this.panel = panel;
			this.drillEnabled = drillEnabled;
			this.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					ChartEntity lastSelected = MyDrillDown.this.getLastSelectedEntity();
					if (event.getActionCommand().equals("SELECT")
							&& lastSelected instanceof IndexedChartElementEntity) {
						MyDrillDown.this.selectedEntity = (IndexedChartElementEntity) lastSelected;
					}

				}
			});
		}

		@Override
		public void mousePressed(MouseEvent event) {
			// Cleared before the superclass handles the press, so a press away from any point
			// cannot reuse the previous selection.
			this.selectedEntity = null;
			super.mousePressed(event);
		}

		/**
		 * The point's x value is read from its series' data model, unwrapping a pie model first.
		 * If that value is a FieldDataProvider it becomes the sandbox's current object; otherwise
		 * the sandbox's current provider is used. A command is sent only when the chart has a
		 * non-empty command list.
		 */
		public void mouseReleased(MouseEvent event) {
			if (this.selectedEntity != null) {
				ChartEntity parentEntity = this.selectedEntity.getParentEntity();
				Object xValue = null;
				if (parentEntity instanceof AbstractChartSeries) {
					Object dataModel = ((AbstractChartSeries) parentEntity).getDataModel();
					if (dataModel instanceof formattedPieModel) {
						dataModel = ((formattedPieModel) dataModel).getModel();
					}

					if (dataModel instanceof SimpleChartDataModel2D) {
						xValue = ((SimpleChartDataModel2D) dataModel).getXValueAt(this.selectedEntity.getIndex());
					}
				}

				FieldDataProvider provider = Util.getSandbox().getCurrentFieldDataProvider();
				if (xValue instanceof FieldDataProvider) {
					provider = (FieldDataProvider) xValue;
					Util.getSandbox().setCurrentObject(provider.getFieldDataProviderId(), provider);
				}

				if (MChartProvider.super.chartParams.getCommandList() != null
						&& MChartProvider.super.chartParams.getCommandList().size() > 0) {
					final FieldDataProvider target = provider;
					// The command runs later on the Swing event thread. The report panel is
					// notified only if the command does not throw, and an ExtException goes to
					// ErrorProcessing.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							try {
								Util.getSandbox().getCommandExecutor().handle(new SandboxCommand(36, Util.getSandbox(), target, MChartProvider.super.chartParams, 128L, MChartProvider.super.chartParams.getSlot()));
								MyDrillDown.this.notifyReportPanel(target.getFieldDataProviderId());
							} catch (ExtException e) {
								ErrorProcessing.report(e);
							}

						}
					});
				}

				this.selectedEntity = null;
			}

		}

		/**
		 * Walks up from the chart panel and notifies only the nearest enclosing ReportPanel; with
		 * none in the hierarchy, nothing happens.
		 */
		public void notifyReportPanel(int providerId) {
			Component parent;
			for (parent = this.panel.getParent(); parent != null; parent = parent.getParent()) {
				if (parent instanceof MasterReport.ReportPanel) {
					MasterReport.ReportPanel reportPanel = (MasterReport.ReportPanel) parent;
					reportPanel.notifyChanged(providerId, this);
					break;
				}
			}

		}

		/**
		 * With drilling enabled, hovering over a point whose x value is a FieldDataProvider sets
		 * predefined cursor 12, Cursor.HAND_CURSOR, on the panel's parent. Moving off all indexed
		 * points resets a set cursor, while an indexed point without a provider leaves the cursor
		 * as it was.
		 */
		public void mouseMoved(MouseEvent event) {
			if (this.drillEnabled) {
				ChartEntity entity = this.chart().container().getHotSpotMap().findEntityAt(event.getPoint());
				if (entity instanceof IndexedChartElementEntity) {
					IndexedChartElementEntity indexedEntity = (IndexedChartElementEntity) entity;
					ChartEntity parentEntity = indexedEntity.getParentEntity();
					Object xValue = null;
					if (parentEntity instanceof AbstractChartSeries) {
						Object dataModel = ((AbstractChartSeries) parentEntity).getDataModel();
						if (dataModel instanceof formattedPieModel) {
							dataModel = ((formattedPieModel) dataModel).getModel();
						}

						if (dataModel instanceof SimpleChartDataModel2D) {
							xValue = ((SimpleChartDataModel2D) dataModel).getXValueAt(indexedEntity.getIndex());
						}
					}

					if (xValue instanceof FieldDataProvider) {
						this.panel.getParent().setCursor(Cursor.getPredefinedCursor(12));
					}
				} else if (this.panel.getParent().isCursorSet()) {
					this.panel.getParent().setCursor((Cursor) null);
				}
			}

		}
	}

	/**
	 * Text between apostrophes (char 39) is skipped, as in SimpleDateFormat quoting, so "hh 'h'"
	 * contains an unquoted h but "dd 'h'" does not. Each apostrophe toggles the state, so a
	 * doubled pair leaves it unchanged. Empty text gives false.
	 */
	public static boolean containsUnquoted(String text, char ch) {
		boolean inQuotes = false;

		for (int i = 0; i < text.length(); ++i) {
			char current = text.charAt(i);
			if (current == 39) {
				inQuotes = !inQuotes;
			} else if (!inQuotes && current == ch) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Axis scale with one mark per week from startMillis, where 604800000 is the number of
	 * milliseconds in seven days. Mark positions are computed against the mapper's current visible
	 * range, not against the fixed start and end.
	 */
	static class MyWeekScale implements AxisScale {
		public MChartProvider.MyDateAxisMapper mapper;
		public long startMillis;
		public long endMillis;
		public DateFormat format;
		public final long weekMillis = 604800000L;

		public MyWeekScale(MChartProvider.MyDateAxisMapper mapper, long startMillis, long endMillis, DateFormat format) {
			this.startMillis = startMillis;
			this.endMillis = endMillis;
			this.format = format;
			this.mapper = mapper;
		}

		@Override
		public double mapMark(int mark) {
			// Example: with the visible range starting at startMillis and spanning 4 weeks, mark 1
			// maps to 0.25.
			long markMillis = 604800000L * (long) mark + this.startMillis;
			DateAxisRange range = (DateAxisRange) this.mapper.getVisibleRange();
			return (double) (markMillis - range.getLongMinimum()) / range.getLength();
		}

		/**
		 * Inverse of mapMark, using long division: a position 10 days past startMillis gives 10/7
		 * = 1.
		 */
		public int findNearestMark(double position) {
			DateAxisRange range = (DateAxisRange) this.mapper.getVisibleRange();
			return Math.round((range.getLongMinimum() + (long) (position * range.getLength()) - this.startMillis) / 604800000L);
		}

		@Override
		public int getMarkCount() {
			// Inclusive count: a start and end 21 days apart give 3 + 1 = 4 marks.
			return (int) ((this.endMillis - this.startMillis) / 604800000L) + 1;
		}

		@Override
		public String getLabelAt(int mark) {
			return this.format.format(new Date(this.startMillis
					+ (long) mark * 604800000L));
		}

		/**
		 * The locale is ignored; labels always use the stored format.
		 */
		@Override
		public String getLabelAt(int mark, Locale locale) {
			return this.getLabelAt(mark);
		}

		@Override
		public AxisScale getSubScale() {
			return null;
		}
	}

	/**
	 * Constructed with both ends at the current time; createDateMapper sets the real range last.
	 * map returns 0 for any non-Date value, and getScale returns customScale in place of the
	 * built-in scale when one is set.
	 */
	static class MyDateAxisMapper extends DateAxisMapper {
		public AxisScale customScale;

		public MyDateAxisMapper() {
			super(new Date(), new Date());
		}

		@Override
		public double map(Object value) {
			return value instanceof Date ? super.map(value) : 0.0D;
		}

		@Override
		public AxisScale getScale() {
			return (AxisScale) (this.customScale != null ? this.customScale : super.getScale());
		}
	}

	/**
	 * start and end are epoch milliseconds. Default units run from years (1) down to hours (11).
	 * With a DateFieldFormat, the pattern decides the padding and units; otherwise the span in
	 * days decides. The padded dates become the range at the end.
	 */
	public static DateAxisMapper createDateMapper(double start, double end, FieldFormat format) {
		MChartProvider.MyDateAxisMapper mapper = new MChartProvider.MyDateAxisMapper();
		// drawChart passes minValue and maxValue, which stay at plus and minus Double.MAX_VALUE
		// when nothing was added. A start greater than end then collapses to a zero-length range
		// at the current time.
		if (start > end) {
			start = (double) System.currentTimeMillis();
			end = start;
		}

		mapper.setStartingScaleUnits(1);
		mapper.setFinestScaleUnits(11);
		PlainDate startDate = new PlainDate();
		startDate.setTimeInMillis((long) start);
		PlainDate endDate = new PlainDate();
		endDate.setTimeInMillis((long) end);
		double days = (end - start) / 8.64E7D;
		mapper.setCalendar(new PlainDate());
		if (format instanceof FieldDateData.DateFieldFormat) {
			FieldDateData.DateFieldFormat dateFieldFormat = (FieldDateData.DateFieldFormat) format;
			SimpleDateFormat dateFormat = (SimpleDateFormat) dateFieldFormat.getDateFormat();
			String pattern = dateFormat.toPattern();
			String lowerPattern = pattern.toLowerCase();
			// Patterns with no unquoted h in either case, or with an unquoted k, stop the finest
			// units at days.
			if (!containsUnquoted(lowerPattern, 'h') || containsUnquoted(lowerPattern, 'k')) {
				mapper.setFinestScaleUnits(5);
			}

			mapper.setDateFormat(dateFormat, 1);
			mapper.setDateFormat(dateFormat, 2);
			mapper.setDateFormat(dateFormat, 5);
			// An unquoted '^' selects quarters: both ends are truncated to a quarter, an end that
			// truncation moved is pushed three months forward, and ticks step three months.
			if (containsUnquoted(pattern, '^')) {
				startDate.truncateToQuarter();
				endDate.truncateToQuarter();
				if (endDate.getTimeInMillis() != end) {
					endDate.addMonths(3);
				}

				mapper.setStepScale(2, 3);
			} else if (containsUnquoted(lowerPattern, 'w')) {
				startDate.truncateToWeek();
				System.out.println(new Date(startDate.getTimeInMillis()));
				endDate.truncateToWeek();
				if (endDate.getTimeInMillis() != end) {
					endDate.addWeeks(1);
				}

				long startMillis = startDate.getTimeInMillis();
				long endMillis = endDate.getTimeInMillis();
				mapper.customScale = new MChartProvider.MyWeekScale(
						mapper, startMillis, endMillis, dateFormat);
			} else {
				// A pattern with M but no d or D is month-only. Anything else is aligned to whole
				// days, with the end pushed one day forward when truncation moved it.
				boolean monthOnly = !containsUnquoted(lowerPattern, 'd') && containsUnquoted(pattern, 'M');
				if (monthOnly) {
					startDate.truncateToMonth();
					endDate.truncateToMonth();
					if (endDate.getTimeInMillis() != end) {
						endDate.addMonths(1);
					}

					mapper.setStartingScaleUnits(2);
					mapper.setFinestScaleUnits(2);
				} else {
					startDate.truncateToDay();
					endDate.truncateToDay();
					if (endDate.getTimeInMillis() != end) {
						endDate.addDays(1);
					}
				}
			}
		} else {
			DateFormat labelFormat;
			// Without a field format the span picks the padding: over 600 days pads a month on
			// each side, over 140 a week, over 20 a day, over 1 an hour, over 0.1 (2.4 hours) a
			// minute, and anything shorter a second. Example: a 30-day span falls in the over-20
			// branch, is padded by a day at each end, and is labelled by month, or by day when
			// both ends share a month.
			if (days > 600.0D) {
				startDate.truncateToMonth();
				startDate.subtractMonths(1);
				endDate.truncateToMonth();
				endDate.addMonths(1);
			} else if (days > 140.0D) {
				startDate.truncateToWeek();
				startDate.subtractWeeks(1);
				endDate.truncateToWeek();
				endDate.addWeeks(1);
				// Month labels are set only when both padded ends share a year; otherwise the
				// default formats remain.
				if (startDate.getYear() == endDate.getYear()) {
					labelFormat = new SimpleDateFormat("MMM yyyy");
					mapper.setDateFormat(labelFormat, 2);
					mapper.setStartingScaleUnits(2);
				}
			} else if (days > 20.0D) {
				startDate.truncateToDay();
				startDate.subtractDays(1);
				endDate.truncateToDay();
				endDate.addDays(1);
				mapper.setStartingScaleUnits(2);
				if (startDate.getMonth() == endDate.getMonth()) {
					labelFormat = new SimpleDateFormat("dd MMM yy");
					mapper.setDateFormat(labelFormat, 5);
					mapper.setStartingScaleUnits(5);
				} else {
					labelFormat = new SimpleDateFormat("MMM yyyy");
					mapper.setDateFormat(labelFormat, 2);
				}
			} else if (days > 1.0D) {
				startDate.truncateToHour();
				startDate.subtractHours(1);
				endDate.truncateToHour();
				endDate.addHours(1);
				labelFormat = new SimpleDateFormat("dd MMM yy");
				mapper.setDateFormat(labelFormat, 5);
				mapper.setStartingScaleUnits(5);
			} else if (days > 0.1D) {
				startDate.truncateToMinute();
				startDate.subtractMinutes(1);
				endDate.truncateToMinute();
				endDate.addMinutes(1);
				labelFormat = new SimpleDateFormat("dd MMM yy");
				mapper.setDateFormat(labelFormat, 5);
				mapper.setStartingScaleUnits(5);
				// Hour labels with one-hour steps are added only when both padded ends fall on the
				// same day of the month.
				if (startDate.getDayOfMonth() == endDate.getDayOfMonth()) {
					labelFormat = new SimpleDateFormat("dd MMM yy HH:mm");
					mapper.setDateFormat(labelFormat, 11);
					mapper.setStepScale(11, 1);
				}
			} else {
				startDate.truncateToSecond();
				startDate.subtractSeconds(1);
				endDate.truncateToSecond();
				endDate.addSeconds(1);
				labelFormat = new SimpleDateFormat("dd MMM yy HH:mm");
				mapper.setDateFormat(labelFormat, 12);
				labelFormat = new SimpleDateFormat("dd MMM yy HH:mm");
				mapper.setDateFormat(labelFormat, 11);
				mapper.setStepScale(11, 1);
			}
		}

		mapper.setDateRange(new Date(startDate.getTimeInMillis()), new Date(endDate.getTimeInMillis()));
		return mapper;
	}

	/**
	 * Maps the format's alignment codes 0, 2 and 4 to the title view's 1, 2 and 3. -1 means no
	 * mapping, and callers then leave the alignment alone.
	 */
	public static int toAlignment(int alignment) {
		switch (alignment) {
		case 0:
			return 1;
		case 2:
			return 2;
		case 4:
			return 3;
		default:
			return -1;
		}
	}

	/**
	 * The value axis spans min(minValue*1.1, 0) to max(maxValue*1.1, 1). Min 5 and max 50 give 0
	 * to 55, and min -10 and max 20 give -11 to 22. With no values, the untouched extremes
	 * overflow to infinities and clamp to 0 to 1.
	 */
	public void drawChart(JPanel panel, chartGenerator generator) {
		Object yMapper = new FormattedYAxisMapper(
				super.chartParams, Math.min(minValue * 1.1D, 0.0D), Math.max(maxValue * 1.1D, 1.0D));
		ScrollableAxisMapper xMapper;
		// Category mode uses the label mapper filled by addPoint; time mode builds one from the
		// time range, which needs timeScale.
		if (labelAxisMapper == null) {
			xMapper = this.createAxisMapper(generator);
		} else {
			xMapper = labelAxisMapper;
		}

		// Only the first series' data field decides whether values are dates. If they are, the
		// value axis becomes a date mapper over minValue to maxValue, widened to the time bounds
		// when enabled2 is set.
		if (!series.isEmpty()
				&& ((SeriesParams) series.get(0)).dataField != null
				&& ((SeriesParams) series.get(0)).dataField.getDataType2() == 4) {
			if (super.chartParams.enabled2) {
				minValue = Math.min(minValue, (double) super.minTime);
				maxValue = Math.max(maxValue, (double) super.maxTime);
			}

			DateAxisMapper dateMapper = createDateMapper(minValue, maxValue, super.chartParams.fieldFormat);
			dateMapper.setCalendar(new PlainDate());
			yMapper = dateMapper;
		}

		generator.configureAxes(this.countActiveSeries(), (ScrollableAxisMapper) xMapper, (AxisMapper) yMapper);
		int objectIndex = generator.getRowCount(super.chartParams);
		// The array holds getRowCount leading slots, then one slot per non-empty series, then
		// getAxisIndex trailing slots. Only the series slots are filled here, starting at
		// getRowCount, before the array goes to createChart.
		ChartObject[] objects = new ChartObject[this.countActiveSeries() + generator.getAxisIndex(super.chartParams) + objectIndex];

		for (Iterator seriesIterator = series.iterator(); seriesIterator.hasNext();) {
			SeriesParams params = (SeriesParams) seriesIterator.next();
			SimpleChartDataModel2D model = (SimpleChartDataModel2D) params.userData;
			if (model.getValueCount() > 0) {
				ChartObject seriesObject = generator.createSeries(super.chartParams, params, (ScrollableAxisMapper) xMapper, (ScrollableAxisMapper) yMapper);
				objects[objectIndex++] = seriesObject;
			}
		}

		MultiSeriesChartBase base = generator.createChart(super.chartParams, objects, (ScrollableAxisMapper) xMapper, (ScrollableAxisMapper) yMapper);
		// The whole plot is drawn with chartParams.transparency as its SRC_OVER alpha.
		base.getStyle().setComposite(AlphaComposite.getInstance(3, super.chartParams.transparency));
		base.setObjects(objects);
		if (super.chartParams.showMarker) {
			// The marker is a line across the plot at markerValue on the value axis.
			final AxisMapper valueMapper = (AxisMapper) yMapper;
			final double markerValue = super.chartParams.markerValue;
			// accentColor falls back to red. The y position is mapped on every draw, so it follows
			// the mapper's current range.
			final Color markerColor = super.chartParams.accentColor != null ? super.chartParams.accentColor : Color.red;
			base.addObject(new AbstractChartObject() {
				@Override
				public void draw(Graphics g) {
					double y = valueMapper.map(Double.valueOf(markerValue));
					Point from = chart.projector().project(new NormalizedPoint(0.0, y));
					Point to = chart.projector().project(new NormalizedPoint(1.0, y));
					g.setColor(markerColor);
					g.drawLine(from.x, from.y, to.x, to.y);
				}
			});
		}
		LabeledChart chart = new LabeledChart(base);
		// The title is styled only when it is non-empty and cell format info exists. Alignment is
		// applied only together with a set, non-null font, and the conditional format is rendered
		// against the title text and overrides last.
		if (super.chartParams.title != null && !super.chartParams.title.isEmpty()) {
			chart.setTitle(super.chartParams.getTitle());
			LabelView titleView = (LabelView) (Object) chart.getTitleView();
			if (titleView != null && super.chartParams.cellFormatInfo != null) {
				if (super.chartParams.cellFormatInfo.fontSet
						&& super.chartParams.cellFormatInfo.font != null) {
					titleView.setFont(super.chartParams.cellFormatInfo.font);
					int alignment = toAlignment(super.chartParams.cellFormatInfo.getAlignment());
					if (alignment != -1) {
						titleView.setHorizontalAlignment(alignment);
					}
				}

				if (super.chartParams.cellFormatInfo.colorsSet) {
					titleView.getStyle().setForeground(super.chartParams.cellFormatInfo.foreground);
					titleView.getStyle().setBackground(super.chartParams.cellFormatInfo.background);
				}

				if (super.chartParams.cellFormatInfo.getConditionalFormat() != null) {
					GridCellRendererInfo rendererInfo = new GridCellRendererInfo(
							null);
					super.chartParams.cellFormatInfo.getConditionalFormat()
							.render(super.chartParams.getTitle(), rendererInfo, null, null);
					if (rendererInfo.getBackground() != null) {
						titleView.getStyle().setBackground(rendererInfo.getBackground());
					}

					if (rendererInfo.getForeground() != null) {
						titleView.getStyle().setForeground(rendererInfo.getForeground());
					}

					if (rendererInfo.getFont() != null) {
						titleView.setFont(rendererInfo.getFont());
					}

					if (rendererInfo.getAlignment() != -1) {
						int alignment = toAlignment(rendererInfo.getAlignment());
						if (alignment != -1) {
							titleView.setHorizontalAlignment(alignment);
						}
					}
				}
			}
		}

		// labelMode 0 means no legend; other values also give its position through applyLegend.
		if (super.chartParams.labelMode != 0) {
			applyLegend(super.chartParams, chart, generator.createLegend(base, series, (AxisMapper) xMapper));
		}

		MonarchPanel chartPanel = new MonarchPanel(chart);
		chartPanel.setBackgroundColor(super.chartParams.getBackgroundColorInfo());
		// gridMode 4 shows balloon tooltips, any other non-zero mode shows labeled-marker tooltips
		// offset by 12, 16, and 0 shows none. Both kinds are styled from percentFormat and install
		// a SimpleHotSpotMap on the panel.
		if (super.chartParams.gridMode == 4) {
			BaloonLabelMarker baloonMarker = new BaloonLabelMarker();
			if (super.chartParams.percentFormat != null) {
				applyBaloonFormat(baloonMarker, super.chartParams.percentFormat);
			}

			base.addPlugin(new ToolTipManager(baloonMarker));
			chartPanel.setHotSpotMap(new SimpleHotSpotMap());
		} else if (super.chartParams.gridMode != 0) {
			LabeledMarker labeledMarker = new LabeledMarker() {
				@Override
				public void setEntity(ChartEntity entity) {
					super.setEntity(new ChartEntity() {
						@Override
						public String getDescription() {
							return entity.getDescription();
						}

						@Override
						public String getShortDescription() {
							return entity.getDescription();
						}

						@Override
						public ChartEntity getParentEntity() {
							return entity.getParentEntity();
						}

						@Override
						public void fillEntitySheet(Properties properties) {
							entity.fillEntitySheet(properties);
						}
					});
				}
			};
			labeledMarker.setOffset(12, 16);
			if (super.chartParams.percentFormat != null) {
				applyLabeledFormat(labeledMarker, super.chartParams.percentFormat);
			}

			base.addPlugin(new ToolTipManager(labeledMarker));
			chartPanel.setHotSpotMap(new SimpleHotSpotMap());
		}

		// drillEnabled only controls the hover cursor; release handling checks the command list on
		// its own.
		MyDrillDown drillDown = new MyDrillDown(chartPanel, super.chartParams.getCommandList() != null && !super.chartParams.getCommandList().isEmpty());
		base.addPlugin(drillDown);
		// configureChart runs after every plugin is added. The old contents are removed before the
		// new chart is added at "Center", which is the value of BorderLayout.CENTER.
		generator.configureChart(base, chartPanel, (ScrollableAxisMapper) xMapper, (ScrollableAxisMapper) yMapper);
		panel.removeAll();
		panel.add(chartPanel, "Center");
	}

	interface AutoSizingAxis {
		boolean needsResize();

		void autoSize(Graphics graphics, Rectangle bounds);
	}

	class PSNextLabeledMaker extends LabeledMarker {
	}

	public interface ChartDataDumper {
		int getValueCount();

		String dumpValue(int row, int column);
	}

	/**
	 * Falls back to ReportGraph.defaultColors when the series has no colors of its own.
	 */
	public static class MultiColorSymbol extends LegendBoxSymbol {
		public Color[] colors = new Color[] { Color.RED, Color.GREEN, Color.blue };

		public MultiColorSymbol(ChartProvider.SeriesParams params, Style style) {
			super(style);
			if (params.colors != null) {
				this.colors = params.colors;
			} else {
				this.colors = ReportGraph.defaultColors;
			}

		}

		@Override
		public void draw(Graphics graphics, Style style, Rectangle bounds) {
			Rectangle stripe = new Rectangle(bounds);
			// At most five stripes are drawn. Each right edge is computed from the total width, so
			// rounding leaves no gap: width 30 with 4 colors gives stripes of 7, 8, 7 and 8.
			int stripeCount = Math.min(this.colors.length, 5);
			GradientPaintUtil gradient = null;
			// Stripes are painted as gradients for paint modes 5 and 2 on a Graphics2D; otherwise
			// they are solid fills using the style's composite.
			if ((super.paintMode == 5 || super.paintMode == 2)
					&& Graphics2DFallback.strategy.isGraphics2D(graphics)) {
				gradient = new GradientPaintUtil();
			}

			for (int i = 0; i < stripeCount; ++i) {
				stripe.width = bounds.width * (i + 1) / stripeCount
						+ bounds.x - stripe.x;
				if (gradient != null) {
					super.style.setColor("start", "paint", this.colors[i]);
					gradient.paint(super.style, super.paintMode, (Graphics2D) graphics, stripe);
				} else {
					Graphics2DFallback.strategy.setComposite(graphics,
							super.style.getComposite());
					graphics.setColor(this.colors[i]);
					graphics.fillRect(stripe.x, stripe.y, stripe.width, stripe.height);
				}

				stripe.x += stripe.width;
			}

			// The composite is cleared before the outline is drawn around the full bounds with the
			// style's outline color and stroke.
			Graphics2DFallback.strategy.setComposite(graphics, null);
			graphics.setColor(super.style.getColor("outline"));
			Graphics2DFallback.strategy.setStroke(graphics, super.style.getStroke());
			graphics.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
		}
	}

	/**
	 * Fixed 30 by 12 icon. The symbol is drawn into that box at the given position with the style
	 * chosen in createLegendIcon.
	 */
	public static class legendIconAdapter implements Icon {
		public LegendSymbol symbol;
		public Style style;

		public legendIconAdapter(LegendSymbol symbol, Style style) {
			this.symbol = symbol;
			this.style = style;
		}

		@Override
		public int getIconHeight() {
			return 12;
		}

		@Override
		public int getIconWidth() {
			return 30;
		}

		@Override
		public void paintIcon(Component component, Graphics graphics, int x, int y) {
			Rectangle bounds = new Rectangle(x, y, this.getIconWidth(), this.getIconHeight());
			this.symbol.draw(graphics, this.style, bounds);
		}
	}

	/**
	 * Indexes 0 to 2 are the plain shapes that createMarker also builds, and 3 and 4 are labeled
	 * and balloon markers. createLegendIcon looks up fillIndex here, and createMarker's balloon
	 * mode wraps entries 0 to 2.
	 */
	public static final Marker[] defaultMarkers = new Marker[] { new DiamondMarker(), new DotMarker(), new SquareMarker(), new LabeledMarker(new DiamondMarker()), new BaloonLabelMarker() };
}
