/*
 * Shows a modal editor for the list of colors used by one chart series, with a live preview chart
 * beside an editable color grid. The constructor copies the series parameters and builds a
 * separate preview copy of the chart parameters. Every edit flows through refreshChart, which
 * calls getFieldData to push the colors into the shared ReportGraph.chartProvider and attach the
 * result to the preview panel. The inner grid model, renderer and editor all read and write the
 * dialog's single colors Vector. onOk writes the final colors, outline paint and background back
 * to seriesParams and chartParams.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.AbstractGridCellEditor;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.ColorUpdatePanel;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJColorChooser;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.LocalizableString;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.EventObject;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lt.monarch.chart.chart2D.PieSeries;
import lt.monarch.chart.models.SimpleChartDataModel2D;

/**
 * This class implements a dialog to edit parameters of a report data series.
 */
public class ReportEditSlicedSeriesDlg extends ExtJDialog {
  /**
   * Static so the static ColorEditor can also read its chooser title from it.
   */
  public static final ResourceBundle resources = ExtResourceBundle.forBaseName("reports.ReportEditSlicedSeriesDlg");

  /**
   * Colors of slices in series pie.
   */
  public Vector colors;

  /**
   * Chart parameters on entry and modified upon return.
   */
  public ChartProvider.ChartParams chartParams;

  /**
   * Set only by initChart when a chart provider exists; until then refreshChart does nothing, so
   * listeners that fire while the layout is being built never reach getFieldData.
   */
  public boolean chartReady = false;

  /**
   * Whether or not user accepted his changes.
   */
  public boolean accepted = false;

  /**
   * Initial series parameters on entry and modified upon return.
   */
  public ChartProvider.SeriesParams seriesParams;

  /**
   * Chart parameters for the dialog.
   */
  public ChartProvider.ChartParams editedChartParams = null;

  /**
   * The main panel.
   */
  private JPanel mainPanel = new JPanel();

  /**
   * Holds either the preview chart attached by the provider or, without a chart library, an error
   * label.
   */
  private JPanel chartPanel = new JPanel();

  private JPanel colorsPanel;

  /**
   * Created together with gradientCheckBox, only for chart index 4.
   */
  private ColorUpdatePanel gradientPanel;

  private JPanel buttonPanel = new JPanel();

  private ExtJButton okButton = new ExtJButton();

  private ExtJButton cancelButton = new ExtJButton();

  private ExtJButton helpButton = new ExtJButton();

  private ExtJButton insertButton = new ExtJButton();

  private ExtJButton deleteButton = new ExtJButton();

  private ExtJButton moveUpButton = new ExtJButton();

  private ExtJButton moveDownButton = new ExtJButton();

  /**
   * The grid's model rows map one-to-one onto colors, plus one empty trailing row used for
   * appending.
   */
  public Grid colorGrid;

  private ExtJToolBar toolBar = new ExtJToolBar();

  /**
   * Stays null unless chartParams.index is 4; getFieldData and onOk test for null before using it.
   */
  private ExtJCheckBox gradientCheckBox;

  /**
   * The constructor.
   * 
   * @param chartParams Chart parameters
   * @param seriesParams Initial series parameters
   */
  public ReportEditSlicedSeriesDlg(ChartProvider.ChartParams chartParams, ChartProvider.SeriesParams seriesParams) {
    // The application main frame is the owner window.
    super(Client.getMainFrame());

    // The dialog edits a copy, so the sample name and constant data field set below change the
    // copy rather than the caller's object.
    this.seriesParams = new ChartProvider.SeriesParams(seriesParams);
    this.chartParams = chartParams;

    Color[] pieColors = null;
    // A null or empty color array falls back to the default fill colors of a fresh PieSeries.
    if (seriesParams.colors != null && seriesParams.colors.length != 0) {
      pieColors = seriesParams.colors;
    } else {
      // Default colors
      PieSeries series = new PieSeries(new SimpleChartDataModel2D());
      pieColors = (Color[]) series.style.getObject("fill");
      colors = new Vector(pieColors.length);
    }

    // The Vector keeps the array order, which is the slice or series order in the preview.
    colors = new Vector(pieColors.length);

    for (int i = 0; i < pieColors.length; i++) {
      colors.add(pieColors[i]);
    }

    try {
      this.seriesParams.seriesName = new LocalizableString(resources.getString("Sample"));

      // A given chart is copied through ChartParams(true, ...); with none, default parameters are
      // used and the index becomes 5 unless it is already 4 or 5.
      if (chartParams != null) {
        // Use the specified chart
        editedChartParams = new ChartProvider.ChartParams(true, chartParams);
      } else {
        editedChartParams = new ChartProvider.ChartParams();

        // Force chart type to Pie, if necessary.

        if ((editedChartParams.index != 4) && (editedChartParams.index != 5)) {
          editedChartParams.index = 5;
        }
      }

      // Label settings are overwritten for the preview whatever the caller passed.
      editedChartParams.labelPlacement = 1;
      editedChartParams.labelMode = 0;

      // A render mode of 0 is replaced with 2; any other mode is kept.
      if (editedChartParams.renderMode == 0) {
        editedChartParams.renderMode = 2;
      }

      // Only when the chart library is available

      if (ReportGraph.chartProvider != null) {
        // A constant double field gives the preview data that does not depend on any report.
        this.seriesParams.dataField = new ConstantField(new FieldDoubleData((FieldSandbox) null));
      }

      // The caller's background goes into the preview copy; onOk copies it back the other way.
      editedChartParams.setBackgroundColorInfo(this.chartParams.getBackgroundColorInfo());

      // buildLayout must run first: it creates the grid, the checkbox and the panels that
      // initChart, through refreshChart and getFieldData, then reads.
      buildLayout();
      initChart();

      // The OK, Cancel and Help listeners are attached whether or not the chart library is present.
      attachButtonListeners();

      // Adjust size
      pack();
      // Setting the size after pack replaces the packed size with a fixed 550 by 480.
      setSize(550, 480);
    } catch (Exception ex) {
      // Any failure is reported and the dialog is left as far as it was built.
      ErrorProcessing.handleException(ex, "Initialization of ReportEditSeriesDlg failed");
    }
  }

  /**
   * Assigns the dialog values to the SeriesParams structure and rebuilds the
   * preview chart.
   */
  public void getFieldData() {
    // Retrieve the available colors from the Vector

    seriesParams.colors = (Color[]) colors.toArray(new Color[colors.size()]);

    // Besides reading the outline paint, this also syncs the color panel's enabled state with the
    // checkbox on every refresh.
    if (gradientCheckBox != null) {
      if (gradientCheckBox.isSelected()) {
        gradientPanel.setEnabled(true);
        seriesParams.outlinePaint = gradientPanel.getColor();
      } else {
        gradientPanel.setEnabled(false);
        seriesParams.outlinePaint = null;
      }
    }

    // Apply the edited chart parameters

    ReportGraph.chartProvider.applyParams(editedChartParams);

    // For indices other than 4 and 5, each color becomes its own series of category values.
    if ((editedChartParams.index != 4) && (editedChartParams.index != 5)) {
      // Other chart types: one series per color

      editedChartParams.labelPlacement = 0;

      // With 3 colors, increment is 1/4 = 0.25, so the series sit at pos 0.25, 0.5 and 0.75.
      double increment = 1.0 / (colors.size() + 1);
      double pos = increment;

      int i = 1;

      // i and pos advance together, so series i is always at pos = i * increment.
      for (Iterator it = colors.iterator(); it.hasNext(); i++, pos += increment) {
        Color pieSliceColor = (Color) it.next();

        // Each series is a copy of seriesParams differing only in its fill color.
        ChartProvider.SeriesParams pieSliceParams = new ChartProvider.SeriesParams(seriesParams);

        pieSliceParams.fillPaint = pieSliceColor;

        ReportGraph.chartProvider.addSeries(pieSliceParams);

        // Index 6 also switches chartType to 0, turns on symbols and adds a third "2009" value at
        // pos.
        if (editedChartParams.index == 6) {
          editedChartParams.chartType = 0;

          pieSliceParams.showSymbols = true;

          ReportGraph.chartProvider.addCategoryValue(pieSliceParams, MessageFormat.format("2009", new Object[] { Integer.valueOf(i) }), pos);
        } else {
          // For a hidden series, "2009" is placed half an increment below pos, e.g. 0.25 - 0.125 =
          // 0.125 for the first of 3 colors.
          if (seriesParams.isHidden()) {
            ReportGraph.chartProvider.addCategoryValue(pieSliceParams, MessageFormat.format("2009", new Object[] { Integer.valueOf(i) }), pos
                - increment / 2);
          }
        }

        // two more values for each series

        ReportGraph.chartProvider.addCategoryValue(pieSliceParams, MessageFormat.format("2010", new Object[] { Integer.valueOf(i) }), pos);
        // The "2011" value sits 1.5 increments above pos, e.g. 0.25 + 0.375 = 0.625 for the first
        // of 3 colors.
        ReportGraph.chartProvider.addCategoryValue(pieSliceParams, MessageFormat.format("2011", new Object[] { Integer.valueOf(i) }), pos
            + (3 * increment / 2));

      }

      // With 3 colors the scale is 3 / 2.0 + 1.5 = 3.0.
      if (seriesParams.isVisible()) {
        ReportGraph.chartProvider.setScale((colors.size() / 2.0) + 1.5);
      }

    } else {

      // Pie chart: one slice per color

      ReportGraph.chartProvider.addSeries(seriesParams);

      // One series gets one category per color, named Slice1, Slice2 and so on, each with value
      // 1.0, so all slices are equal; the loop calls it.next() only to advance.
      int i = 1;

      // All slices are the same width

      for (Iterator it = colors.iterator(); it.hasNext(); it.next())
        ReportGraph.chartProvider.addCategoryValue(seriesParams, MessageFormat.format("Slice{0}", new Object[] { Integer.valueOf(i++) }), 1.0);

    }
  }

  /**
   * Attaches listeners to dialog buttons.
   */
  private void attachButtonListeners() {
    // Every button handler delegates to the matching onOk, onCancel or onHelp method.
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onCancel(e);
      }
    });

    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onOk(e);
      }
    });

    helpButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onHelp(e);
      }
    });
  } // attachButtonListeners()

  /**
   * Add other components in the dialog
   * 
   * @exception Exception Could be thrown by method calls
   */

  private void buildLayout() throws Exception {
    // Main window

    initToolBar();

    // The title comes from the bundle and the name is set separately from it.
    setBundleTitle(resources, "Series_parameters");
    setName("dlgReportChartParameters");

    getContentPane().setLayout(new ExtGridBagLayout());
    mainPanel.setLayout(new ExtGridBagLayout());

    chartPanel.setBackground(Color.white);
    chartPanel.setBorder(BorderFactory.createEtchedBorder());
    chartPanel.setLayout(new BorderLayout());

    // ValueGrid builds its DataModel and uses colorEditor; field initializers have run before the
    // constructor body, so colorEditor already exists here.
    colorGrid = new ValueGrid();

    JPanel tabPanel = new JPanel(new ExtGridBagLayout());

    colorsPanel = new JPanel();
    // The toolbar's minimum size is pinned to its preferred size so the BorderLayout does not
    // shrink it.
    Dimension buttonSize = toolBar.getPreferredSize();
    toolBar.setMinimumSize(new Dimension(buttonSize.width, buttonSize.height));
    colorsPanel.setLayout(new BorderLayout());
    colorsPanel.add(toolBar, BorderLayout.NORTH);
    colorsPanel.add(colorGrid);

    // One listener serves both the gradient color panel and the series panel, and each change
    // redraws the preview.
    ChangeListener changeLister = new ChangeListener() {
      public void stateChanged(ChangeEvent evt) {
        refreshChart();
      }
    }; // new ChangeListener

    JPanel miscPanel = null;

    // The choice of side panel reads the caller's chartParams index, not the edited copy.
    if ((chartParams.index == 4) || (chartParams.index == 5)) {
      miscPanel = new JPanel(new ExtGridBagLayout());

      // Only index 4 gets the gradient option; index 5 gets an empty panel.
      if (chartParams.index != 5) {

        // Gradient choice

        JPanel gradientSubPanel = new JPanel(new BorderLayout());
        gradientCheckBox = new ExtJCheckBox(resources, "Gradient_");
        Color paint;

        // A null outline paint means the gradient is off, and the color panel starts at white.
        if (seriesParams.outlinePaint == null) {
          paint = Color.WHITE;
          gradientCheckBox.setSelected(false);
        } else {
          paint = (Color) seriesParams.outlinePaint;
          gradientCheckBox.setSelected(true);
        }

        gradientSubPanel.add(gradientCheckBox, BorderLayout.WEST);
        gradientPanel = new ColorUpdatePanel(paint, changeLister);
        gradientPanel.setMinimumSize(new Dimension(95, 14));
        gradientSubPanel.add(gradientPanel, BorderLayout.CENTER);
        // The color panel starts enabled only when the checkbox is checked; getFieldData keeps
        // them in step afterwards.
        gradientPanel.setEnabled(gradientCheckBox.isSelected());
        gradientCheckBox.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
            refreshChart();
          }
        });

        miscPanel.add(gradientSubPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
      }
    } else {
      // For indices other than 4 and 5, a ReportEditSeriesPanel takes seriesParams in both of its
      // series arguments.
      miscPanel = new ReportEditSeriesPanel(chartParams.index, seriesParams, seriesParams, 0, changeLister);
    }

    // Hack to allow different titles on colors tab

    String title;

    // The border title says "slice" colors for indices 4 and 5 and "series" colors otherwise.
    if ((chartParams.index == 4) || (chartParams.index == 5)) {
      title = resources.getString("Slice_Colors");
    } else {
      title = resources.getString("Series_Colors");
    }

    colorsPanel.setBorder(BorderFactory.createTitledBorder(title));
    tabPanel.add(colorsPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));

    if (miscPanel != null) {
      // The side panel goes in grid row 2 under the colors panel, with 5-pixel insets.
      tabPanel.add(miscPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
          new Insets(5, 5, 5, 5), 0, 0));
    }

    cancelButton.setBundleText(resources, "cancelButton_Text");
    okButton.setBundleText(resources, "okButton_Text");
    helpButton.setBundleText(resources, "helpButton_Text");
    buttonPanel.setBorder(null);
    // One row of buttons with 12-pixel horizontal gaps.
    buttonPanel.setLayout(new GridLayout(1, 0, 12, 0));

    // The chart column has weight 1.0 and takes all extra width and height; the tab column keeps
    // its preferred size.
    mainPanel.add(chartPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));
    mainPanel.add(tabPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));
    getContentPane().add(mainPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));
    // Buttons are right-aligned in their own row and not stretched.
    getContentPane().add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

    buttonPanel.add(okButton, null);
    buttonPanel.add(cancelButton, null);
    buttonPanel.add(helpButton, null);
  } // buildLayout()

  /**
   * Enables previews and draws the first one when a chart provider exists; otherwise it shows an
   * error label in the chart panel, and chartReady stays false for the rest of the dialog's life.
   */
  public void initChart() {
    if (ReportGraph.chartProvider != null) {
      chartReady = true;
      refreshChart();
    } else {
      chartPanel.add(new JLabel(resources.getString("ChartLibraryError")));
    }
  } // initChart()

  /**
   * Refresh the graph and validate
   */
  public void refreshChart() {
    // Each refresh rebuilds the whole chart from the current colors; nothing is updated
    // incrementally.
    if (chartReady) {
      getFieldData();

      if (ReportGraph.chartProvider != null) {
        ReportGraph.chartProvider.attachTo(chartPanel);
      }

      chartPanel.validate();
    }
  } // refreshChart()

  /**
   * Return whether the current set of colors is still default.
   */
  public boolean isDefaultColors() {
    // A fresh PieSeries supplies the default fill colors to compare against.
    PieSeries series = new PieSeries(new SimpleChartDataModel2D());
    Color[] pieColors = (Color[]) series.style.getObject("fill");

    // The match is order-sensitive: the same colors in another order or count do not count as
    // default.
    if (colors.size() == pieColors.length) {
      for (int i = 0; i < pieColors.length; i++) {
        if (!(colors.get(i)).equals(pieColors[i])) {
          return false;
        }
      }
    } else {
      return false;
    }

    return true;
  }

  /**
   * Callback for when the OK button is clicked. Return values structure.
   *
   * @param e The specific ActionEvent
   */
  public void onOk(ActionEvent e) {
    // accepted stays false on Cancel or a window close, so callers can tell the outcomes apart.
    accepted = true;

    // Otherwise seriesParams.colors keeps the array last written by getFieldData.
    if (isDefaultColors()) {
      // default colors are stored as null
      seriesParams.colors = null;
    }

    // The gradient choice is read again here, so the final outline paint matches the checkbox at
    // the moment OK is pressed.
    if (gradientCheckBox != null) {
      if (gradientCheckBox.isSelected()) {
        seriesParams.outlinePaint = gradientPanel.getColor();
      } else {
        seriesParams.outlinePaint = null;
      }
    }

    // The preview copy's background is copied back into the caller's chartParams object.
    chartParams.setBackgroundColorInfo(editedChartParams.getBackgroundColorInfo());

    dispose();
  } // onOk

  /**
   * Callback for when the Cancel button is clicked
   *
   * @param e The specific ActionEvent
   */
  public void onCancel(ActionEvent e) {
    // Nothing is written back; accepted remains false.
    dispose();
  } // onCancel()

  /**
   * Callback for when the Help button is clicked
   *
   * @param e The specific ActionEvent
   */
  public void onHelp(ActionEvent e) {
    // Opens the help topic for this dialog by its key.
    openHelp("dlgSeriesParameters");
  } // onHelp()

  /**
   * Grid model that returns cell values and behaviors for each cell
   */
  class DataModel implements GridDataModel {
    /**
     * Defaults to false, which makes every cell editable unless set.
     */
    public boolean readOnly;

    public DataModel() {
    }

    public int getNumRows() {
      // The extra row is an empty slot; editing it appends a color.
      return colors.size() + 1; // Allow for one more
    }

    public int getNumColumns() {
      return 1;
    }

    public Object getRowHeaderValue(int row) {
      return "";
    }

    public Object getColumnHeaderValue(int col) {
      return resources.getString("Color");
    }

    public HelpInfo getColumnHeaderHelpInfo(int col) {
      return null; // no context help
    }

    public Object getCellValue(int row, int col) {
      // Rows past the list, which is only the trailing empty row, show no color.
      if (row < colors.size()) {
        return colors.get(row);
      } else {
        return null; // allow extra row at the end to insert a new row
      }
    }

    public boolean setCellValue(Object value, int row, int col) {
      if (row < colors.size()) {
        // The value argument is not used; the color is taken from the shared colorEditor instead.
        colors.set(row, colorEditor.getValue3());
      } else { // add a new row any data change is OK
        colors.add(colorEditor.getValue3());
        // Repaints the filled row and the new empty row below it.
        colorGrid.refreshCells(row, -1, row + 1, -1);
      }

      // Every accepted edit redraws the preview at once.
      refreshChart();

      return true;
    }

    public boolean isCellEditable(int row, int col) {
      return !readOnly;
    }

    /**
     * Clearing a range is refused for every range.
     */
    public boolean clear(int startRow, int endRow) { // Never support this

      return false;
    }
  }; // class DataModel

  /**
   * One editor instance is shared by the grid's cell editor and the button listener that opens the
   * chooser.
   */
  public ColorEditor colorEditor = new ColorEditor();

  class ValueGrid extends PopupMenuGrid {
    /**
     * Every cell uses this same renderer, a color swatch with a button area.
     */
    public GridCellRenderer cellRenderer = new GridCellWithButtonRenderer(new ColorRenderer(), 2);

    /**
     * The button editor wraps colorEditor, so a button click and the cell value share one color.
     */
    public GridCellWithButtonEditor cellEditor = new GridCellWithButtonEditor(colorEditor, true, 2);

    public ValueGrid() {
      super(new DataModel(), null, null, false, true);

      setSelectionMode(2);

      // A button click calls ColorEditor.actionPerformed, which opens the color chooser.
      cellEditor.getButton().addActionListener(colorEditor);
    }

    public GridCellRenderer getCellRenderer(int row, int column, Object value) {
      return cellRenderer;
    }

    public GridCellEditor getCellEditor(int row, int column, Object value) {
      return cellEditor;
    }
  }; // class Value Grid

  /**
   * One label is reused and restyled for every cell it paints.
   */
  class ColorRenderer implements GridCellRenderer {
    public Color color;

    public JLabel label = new JLabel();

    public ColorRenderer() {
    }

    /**
     * Renders the cell as a color swatch
     */
    @Override
    public Component prepareRenderer(GridCellRendererInfo info, Object value) {
      GridCellComponent.applyStyle(info, label);

      // Paint a color box

      if (value instanceof Color) {
        // Non-Color values, such as null in the trailing row, clear the swatch.
        color = (Color) value;
      } else {
        color = null;
      }

      label.setDoubleBuffered(false);
      label.setOpaque(true);
      label.setBackground(Color.WHITE);
      label.setHorizontalAlignment(SwingConstants.CENTER);
      label.setVerticalAlignment(SwingConstants.CENTER);

      if (color instanceof Color) {
        label.setIcon(new ColorSwatchIconAdapter(color));
      } else {
        label.setIcon(null);
      }

      return label;
    }
  } // ColorRenderer

  /**
   * Static, so it holds no reference to the dialog; its state is the color being edited and
   * whether it changed.
   */
  static class ColorEditor extends AbstractGridCellEditor implements ActionListener {
    public JLabel label = new JLabel();

    public Color color;

    public boolean changed = false;

    public ColorEditor() {
      label.setHorizontalAlignment(SwingConstants.CENTER);
      label.setVerticalAlignment(SwingConstants.CENTER);
    }

    /**
     * Applies style on label.
     * 
     * @param info edit information
     * @param value old Color object into editor
     */
    @Override
    public Component prepareEditor(GridCellEditorInfo info, Object value) {
      GridCellComponent.applyStyle(info, label);

      // setValue3 also resets changed, so a fresh edit starts as unchanged; a non-Color value
      // leaves the previous color in place.
      setValue3(value);

      if (value instanceof Color) {
        label.setIcon(new ColorSwatchIconAdapter((Color) value));
      } else {
        label.setIcon(null);
      }

      return label;
    }

    @Override
    public boolean hasEdit() {
      // The grid sees an edit only after the chooser returned a different color.
      return changed;
    }

    @Override
    public Object getValue3() {
      return color;
    }

    @Override
    public void setValue3(Object value) {
      if (value instanceof Color) {
        color = (Color) value;
      }

      changed = false;
    }

    /**
     * Always allows editing
     */
    @Override
    public boolean canEditCell(GridCellEditorInfo info, int row, int column) {
      // Editing is allowed for every cell, including the trailing empty row.
      return true;
    }

    @Override
    public void focusEditor(EventObject event, Component editor, GridCellEditorInfo info) {
    }

    /**
     * With no current color the comparison uses white, but the chooser is still given the
     * original, possibly null, color.
     */
    public void actionPerformed(ActionEvent e) {
      Color oldColor = color;

      if (oldColor == null) {
        oldColor = Color.white;
      }

      Color newColor = ExtJColorChooser.chooseColor(Client.getMainFrame(), resources.getString("Slice_Color"), color);

      // A cancelled chooser returns null and leaves the cell as it was; choosing the same color
      // also does nothing.
      if (newColor != null && (color == null || !oldColor.equals(newColor))) {
        color = newColor;
        changed = true;
        // Ending the edit through the inherited method lets the grid take the new value.
        stopEditing();
      }
    }
  } // ColorEditor

  /**
   * Class to implement a color swatch
   */
  public static class ColorSwatchIconAdapter implements Icon {
    /**
     * The fill color; the border is always black.
     */
    public Color color;

    public ColorSwatchIconAdapter(Color color) {
      this.color = color;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
      // At x = 0, y = 0 the fill is the 30 by 13 rectangle at (1, 1), drawn inside the 32 by 15
      // outline.
      Rectangle iconRect = new Rectangle(x + 1, y + 1, getIconWidth() - 2, getIconHeight() - 2);

      g.setColor(color);
      g.fillRect(iconRect.x, iconRect.y, iconRect.width, iconRect.height);
      g.setColor(Color.black);
      g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
    }

    public int getIconWidth() {
      return 32;
    }

    public int getIconHeight() {
      // Gives a height of 15 pixels.
      return 16 - 1;
    }
  }; // class ColorSwatchIconAdapter

  /**
   * Creates a toolbar with buttons Insert, Delete, Move up, Move down
   */
  public void initToolBar() {
    // Each action takes its tooltip from the bundle, has an empty label text and shows a menu
    // icon.
    ExtAction insertAction = new ExtAction(resources, "", "InsertBefore_Tip", ImageUtil.loadMenuIcon("insertbefore.png"));

    insertAction.setPrimaryText("tbactionInsertRowBeforeDialog");
    insertButton.installAction(insertAction);

    ExtAction upAction = new ExtAction(resources, "", "ArrowUp_Tip", ImageUtil.loadMenuIcon("arrowup.png"));

    upAction.setPrimaryText("tbactionMoveRowUpDialog");
    moveUpButton.installAction(upAction);

    ExtAction downAction = new ExtAction(resources, "", "ArrowDown_Tip", ImageUtil.loadMenuIcon("arrowdown.png"));

    downAction.setPrimaryText("tbactionMoveRowDownDialog");
    moveDownButton.installAction(downAction);

    ExtAction deleteAction = new ExtAction(resources, "", "Delete_Tip", ImageUtil.loadMenuIcon("delete.png"));

    deleteAction.setPrimaryText("tbactionDeleteRowDialog");
    deleteButton.installAction(deleteAction);

    toolBar.setRequestFocusEnabled(false);
    toolBar.setBorderPainted(false);
    toolBar.setFloatable(false);
    toolBar.add(insertButton);
    toolBar.add(deleteButton);
    toolBar.addSeparator();
    toolBar.add(moveUpButton);
    toolBar.add(moveDownButton);

    insertButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // Ask the user for color
        Color newColor = ExtJColorChooser.chooseColor(Client.getMainFrame(), resources.getString("Slice_Color"), Color.gray);

        if (newColor != null) {
          // Get selected rows

          int[] selectedRows = colorGrid.getSelectedRows(false);

          // Put the new color here, preferably in the selected area
          if ((selectedRows == null) || (selectedRows.length == 0)) {
            // With no selection the color is appended; otherwise it goes before the first selected
            // row.
            colors.add(newColor);
          } else {
            // Use the first row selected for insertion point
            colors.insertElementAt(newColor, selectedRows[0]);
          }

          // Refreshes every cell, since the insertion shifts all rows below it.
          colorGrid.refreshCells(-1, -1, -1, -1);
          refreshChart();
        }
      }
    });

    deleteButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // Get selected rows.
        int[] selectedRows = colorGrid.getSelectedRows(false);

        // With no selection, the delete button does nothing.
        if ((selectedRows != null) && (selectedRows.length > 0)) {
          // Delete in reverse order so earlier indices stay valid

          for (int i = selectedRows.length - 1; i >= 0; i--) {
            // Indices outside the list, such as the empty trailing row, are skipped.
            if (selectedRows[i] >= 0 && selectedRows[i] < colors.size()) {
              colors.remove(selectedRows[i]);
            }
          }

          // Selection moves back to the first deleted index while it is still a row of the grid.
          if (selectedRows[0] < colorGrid.getDataModel().getNumRows()) {
            colorGrid.setSelectedRows(new int[] { (selectedRows[0]) });
          }
          refreshChart();
          colorGrid.repaint();
        }
      }
    });

    moveUpButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Move all the selected rows up
        int[] selectedRows = colorGrid.getSelectedRows(false);

        // Handle case where the top line is also selected, otherwise it will
        // be pushed into oblivion

        int limit = 0;

        // Rows already packed at the top stay put: for selected {0, 1, 3}, rows 0 and 1 raise the
        // limit to 2, and row 3 swaps with row 2, giving {0, 1, 2}.
        for (int i = 0; i < selectedRows.length; i++) {
          if (selectedRows[i] == limit) {
            limit++;
            continue;
          }

          int row = selectedRows[i];

          // Only rows inside the list swap; the trailing empty row is moved in the selection only.
          if (row > 0 && row < colors.size()) {
            Object temp = colors.get(row);
            colors.set(row, colors.get(row - 1));
            colors.set(row - 1, temp);
          }

          selectedRows[i]--;
        }

        colorGrid.setSelectedRows(selectedRows);
        colorGrid.repaint();
        refreshChart();
      }
    });

    moveDownButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Move all the selected rows down
        int[] selectedRows = colorGrid.getSelectedRows(false);

        // Handle case where the bottom line is also selected, otherwise it
        // will be pushed into oblivion

        int limit = colors.size() - 1;

        // Mirror of move up, walking from the bottom: with 4 colors and selected {1, 3}, row 3
        // lowers the limit to 2, and row 1 swaps with row 2, giving {2, 3}.
        for (int i = selectedRows.length - 1; i >= 0; i--) {
          if (selectedRows[i] == limit) {
            limit--;
            continue;
          }

          int row = selectedRows[i];

          // The last color has no row below it to swap with, so it is not moved.
          if (row < colors.size() - 1) {
            Object temp = colors.get(row);
            colors.set(row, colors.get(row + 1));
            colors.set(row + 1, temp);
          }

          selectedRows[i]++;
        }

        colorGrid.setSelectedRows(selectedRows);
        colorGrid.repaint();
        refreshChart();
      }
    });

  } // initToolBar()
} // class ReportEditSlicedSeriesDlg
