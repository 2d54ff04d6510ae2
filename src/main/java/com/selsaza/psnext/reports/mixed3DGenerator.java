/*
 * Builds a three-dimensional chart in which each series takes its own slot in depth and is drawn
 * as a ribbon or as 3D bars. configureAxes resets the key mapper and the slot sizes. Each
 * createSeries call then advances depthOffset by one slot and registers the series name as a key.
 * createChart places three background grids and three axes into ch[0..5] and uses the key mapper
 * for the axis that runs through the series slots. configureAxes must run before the series are
 * built, and series are placed in the order createSeries is called.
 */
package com.selsaza.psnext.reports;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import lt.monarch.chart.AxisMapper;
import lt.monarch.chart.AxisScale;
import lt.monarch.chart.ChartObject;
import lt.monarch.chart.Grid;
import lt.monarch.chart.MultiSeriesChartBase;
import lt.monarch.chart.Projector;
import lt.monarch.chart.ScrollableAxisMapper;
import lt.monarch.chart.chart2D.BarSeries;
import lt.monarch.chart.chart2D.PlaneMapper2D;
import lt.monarch.chart.chart3D.Axis3D;
import lt.monarch.chart.chart3D.Axis3DX;
import lt.monarch.chart.chart3D.Axis3DZ;
import lt.monarch.chart.chart3D.BarSeries3D;
import lt.monarch.chart.chart3D.Chart3D;
import lt.monarch.chart.chart3D.ChartRotator;
import lt.monarch.chart.chart3D.ChartZoomer;
import lt.monarch.chart.chart3D.PlaneMapper3DX;
import lt.monarch.chart.chart3D.PlaneMapper3DY;
import lt.monarch.chart.chart3D.PlaneMapper3DZ;
import lt.monarch.chart.chart3D.RibbonSeries;
import lt.monarch.chart.chart3D.SimpleProjector3D;
import lt.monarch.chart.chart3D.SplineRibbonSeries;
import lt.monarch.chart.chart3D.engine.Point3D;
import lt.monarch.chart.mapper.LabelAxisMapper;
import lt.monarch.chart.models.SimpleChartDataModel2D;
import lt.monarch.chart.util.Graphics2DFallback;

public class mixed3DGenerator extends chartGenerator {
	public double depthOffset;
	public double barWidth;
	public double gapWidth;
	public double slotWidth;
	public LabelAxisMapper keyMapper;

	@Override
	public int getRowCount(ChartProvider.ChartParams chartInfo) {
		// Matches the six entries that createChart fills: three grids, then three axes.
		return 6;
	}

	@Override
	public int getAxisIndex(ChartProvider.ChartParams chartInfo) {
		return 0;
	}

	@Override
	public void configureAxes(int seriesCount, ScrollableAxisMapper xAxisMapper,
			AxisMapper yAxisMapper) {
		keyMapper = new LabelAxisMapper();
		// The unit depth is split into seriesCount slots, each 40% bar and 60% gap.
		slotWidth = 1D / seriesCount;
		barWidth = slotWidth * 0.4;
		depthOffset = barWidth / 2;
		gapWidth = slotWidth - barWidth;
		// depthOffset starts one slot before the first series, so the first createSeries call
		// lands at barWidth/2. With 4 series the slot is 0.25, the bar 0.1 and the gap 0.15; the
		// start is -0.2, giving series offsets 0.05, 0.30, 0.55 and 0.80.
		depthOffset -= gapWidth + barWidth;
	}

	@Override
	public ChartObject createSeries(ChartProvider.ChartParams chartInfo, ChartProvider.SeriesParams p,
			ScrollableAxisMapper xAxisMapper, ScrollableAxisMapper yAxisMapper) {
		SimpleChartDataModel2D model = (SimpleChartDataModel2D) p.userData;
		// Registering here keeps the key order equal to the call order, which is also the depth
		// order set on the next line.
		keyMapper.registerKey(p.getDisplayName());
		// Each call advances by gapWidth + barWidth, which is one slot, and the series then spans
		// depthOffset to depthOffset + gapWidth.
		depthOffset += gapWidth + barWidth;
		if (p.isHidden()) {
			RibbonSeries series;
			if (p.lineStyle)
				series = new SplineRibbonSeries((SimpleChartDataModel2D) p.userData,
						new PlaneMapper3DX(depthOffset),
						new PlaneMapper3DX(depthOffset + gapWidth), xAxisMapper, yAxisMapper);
			else
				series = new RibbonSeries((SimpleChartDataModel2D) p.userData,
						new PlaneMapper3DX(depthOffset),
						new PlaneMapper3DX(depthOffset + gapWidth), xAxisMapper, yAxisMapper);
			series.setName(p.getDisplayName());
			// fillPaint and shadowPaint must be Color instances when set; any other Paint type
			// throws ClassCastException.
			if (p.fillPaint != null)
				series.setFillColor((Color) p.fillPaint);
			if (p.showSymbols)
				series.setWallColor(series.style.getForeground());
			if (p.shadowPaint != null) {
				series.style.setColor("outline", (Color) p.shadowPaint);
			}
			// AlphaComposite.getInstance rejects an alpha outside 0..1, so transparency must stay
			// in that range.
			series.setFillComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					chartInfo.transparency));
			if (p.barStyle) {
				series.setRibbonType(1);
			}
			return series;
		} else {
			BarSeries3D series = new BarSeries3D(model, new PlaneMapper2D(), xAxisMapper,
					yAxisMapper);
			// The bars take their depth from two plane mappers with the same span a ribbon in this
			// slot would use.
			series.setLeftPlaneMapper(new PlaneMapper3DX(depthOffset));
			series.setRightPlaneMapper(new PlaneMapper3DX(depthOffset + gapWidth));
			styleBarSeries3D(chartInfo, p, series);
			return series;
		}
	}

	@Override
	public MultiSeriesChartBase createChart(ChartProvider.ChartParams chartInfo, ChartObject[] ch,
			ScrollableAxisMapper xAxisMapper, ScrollableAxisMapper yAxisMapper) {

		// Front wall on plane X=0: it gets value lines only when hasValueAxis and category lines
		// only when hasCategoryAxis, and uses the plot background and foreground colors.
		Grid frontGrid = new Grid(new PlaneMapper3DX(0), chartInfo.hasValueAxis() ? xAxisMapper
				: null, chartInfo.hasCategoryAxis() ? yAxisMapper : null);
		Color o = chartInfo.getPlotBackgroundColor();
		Color g = chartInfo.foregroundColor;
		if (o != null) {
			frontGrid.setFillColor(o);
		}
		if (g != null) {
			frontGrid.setGridColor(g);
		}
		ch[0] = frontGrid;

		Grid sideGrid = new Grid(new PlaneMapper3DY(0), null,
				chartInfo.hasCategoryAxis() ? yAxisMapper : null);

		// o and g carry over from the front grid, so the side wall uses titleColor and borderColor
		// when set and otherwise the front wall's colors.
		if (chartInfo.titleColor != null) {
			o = chartInfo.titleColor;
		}
		if (chartInfo.borderColor != null) {
			g = chartInfo.borderColor;
		}
		if (o != null) {
			sideGrid.setFillColor(o);
		}
		if (g != null) {
			sideGrid.setGridColor(g);
		}
		ch[1] = sideGrid;

		Grid bottomGrid = new Grid(new PlaneMapper3DZ(0), null,
				chartInfo.hasValueAxis() ? xAxisMapper : null);

		// The floor falls back to the plot background and foreground directly, not to the side
		// wall's colors.
		o = chartInfo.axisColor != null ? chartInfo.axisColor : chartInfo.getPlotBackgroundColor();
		g = chartInfo.labelColor != null ? chartInfo.labelColor : chartInfo.foregroundColor;

		if (o != null) {
			bottomGrid.setFillColor(o);
		}
		if (g != null) {
			bottomGrid.setGridColor(g);
		}
		ch[2] = bottomGrid;

		// The first axis labels the series names collected in keyMapper, the second draws the x
		// mapper's values, and the third draws the y mapper.
		Axis3DX xAxis = new Axis3DX(keyMapper);
		PSAxis3DDeclutter yAxis = new PSAxis3DDeclutter(xAxisMapper);
		Axis3DZ zAxis = new Axis3DZ(yAxisMapper);

		ch[3] = xAxis;
		ch[4] = yAxis;
		ch[5] = zAxis;

		Chart3D chart = new Chart3D();
		BarSeries.setBarSpacing(chart, 0.3f);

		chart.reset();

		chart.setAxis(xAxis, yAxis, zAxis);
		((SimpleProjector3D) chart.projector()).setScaling(0.5, 1, 1);
		((SimpleProjector3D) chart.projector()).setRotationAngle(1);
		chart.addPlugin(new ChartRotator());
		chart.getStyle().setFlag("rotationModifiers", 2);
		chart.addPlugin(new ChartZoomer());
		return chart;
	}

	public class PSAxis3DDeclutter extends Axis3D {
		public PSAxis3DDeclutter(AxisMapper m) {
			super(m);
		}

		@Override
		public int getPreferedMargin(Graphics g) {
			// The margin is a fixed 5, whatever the font or labels.
			return 5;
		}

		@Override
		public void draw(Graphics g) {
			// Labels are drawn only outside draft mode; the axis line and ticks are drawn in both
			// modes.
			drawAxis(g, !chart().isDraftMode());
		}

		public void drawAxis(Graphics g, boolean userLabels) {
			Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());
			Projector projector = chart().projector();
			// The axis line runs along the second coordinate from 0 to 1 at the origin.
			Point left = projector.project(new Point3D(0, 0, 0));
			Point right = projector.project(new Point3D(0, 1, 0));
			Point p1 = new Point(); // points for ticks
			Point p2 = new Point();
			Point lblNeedle = new Point(); // where to place label

			AxisScale scale = mapper.getScale();
			Graphics2DFallback.strategy.setStroke(g, style.getStroke());
			g.setColor(style.getForeground());
			g.drawLine(left.x, left.y, right.x, right.y);
			Graphics2DFallback.strategy.setStroke(g, null);
			g.setFont(getFont());
			FontMetrics fm = g.getFontMetrics();
			int space = fm.stringWidth(" ");
			Rectangle drawBounds = new Rectangle();
			Rectangle boundsTemp = new Rectangle();
			for (int i = 0; i < scale.getMarkCount(); i++) {
				String label = scale.getLabelAt(i);
				int w = fm.stringWidth(label);
				double position = scale.mapMark(i);
				// The tick start and the label anchor are projected before the end clamp below, so
				// the clamp changes only the tick's far end p2 and the label's sideways shift.
				projector.project(new Point3D(1, position, 0), p1);
				projector.project(new Point3D(1.03, position, -0.02), lblNeedle);
				// At the low end the label shifts right by half its width, and at the high end
				// left by half.
				if (position <= 0) {
					position = -0.01;
					lblNeedle.x += w / 2;
				}
				if (position >= 1) {
					position = 1.01;
					lblNeedle.x -= w / 2;
				}
				projector.project(new Point3D(1.01, position, -0.01), p2);
				g.drawLine(p1.x, p1.y, p2.x, p2.y);
				if (userLabels) {
					// only draw labels that do not collide with each other
					boundsTemp.setRect(lblNeedle.x - w, lblNeedle.y + fm.getHeight() * 2 / 3, w,
							fm.getHeight());
					// drawBounds holds only the last drawn label, so a label is skipped when its
					// box meets that one. It starts empty and intersects nothing, so the first
					// label is drawn. With x boxes 60-100, 90-130 and 120-160, the first is drawn,
					// the second overlaps it and is skipped, and the third is checked against
					// 60-100 again and drawn.
					if (!drawBounds.intersects(boundsTemp)) {
						// Labels are right-aligned to the anchor's x, with the baseline two thirds
						// of a line below it.
						g.drawString(label, lblNeedle.x - w, lblNeedle.y + fm.getHeight() * 2 / 3);
						drawBounds.setRect(boundsTemp);
					}
				}
			}

			// The title is centred near the middle of the axis, then shifted left and down by
			// three space widths; its vertical offset uses the label font's height from fm, not
			// the title font's.
			if (title != null) {
				g.setFont(style.getFont("title"));
				projector.project(new Point3D(1.05, 0.5, -0.02), lblNeedle);
				FontMetrics lm = g.getFontMetrics();
				int w = lm.stringWidth(title);
				g.drawString(title, lblNeedle.x - w / 2 - space * 3, lblNeedle.y + fm.getHeight()
						* 2 / 3 + space * 3);
			}
		}
	}
}
