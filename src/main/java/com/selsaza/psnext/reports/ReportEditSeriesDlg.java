package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJColorChooser;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTipProviderPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LocalizableString;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class implements a dialog from which can be edited the parameters of a chart series.
 */
public class ReportEditSeriesDlg extends ExtJDialog {
  public static final ResourceBundle bundle = ExtResourceBundle.forBaseName("reports.ReportEditSeriesDlg");
  // Whether the color can be edited, indexed by the series type
  private static final boolean[] colorEnabledByType = {
    true,
    true,
    true,
    true,
    false,
    false,
    true
  };

  public boolean chartCreated = false;                           // TRUE if the chart was created successfully
  public boolean accepted = false;                               // TRUE if the dialog was accepted
  public ChartProvider.SeriesParams series = new ChartProvider.SeriesParams((Field)null);              // Definition of the series
  public ChartProvider.SeriesParams previewSeries = new ChartProvider.SeriesParams((Field)null);       // Definition of the series used for the preview (sampled)


  // Controls
  private JPanel contentPanel = new JPanel();
  private JPanel chartPanel = new JPanel();
  private JPanel controlsPanel = new JPanel();
  private JPanel buttonPanel = new JPanel();
  private ExtJLabel colorLabel = new ExtJLabel();
  private ExtJButton colorButton = new ExtJButton();
  private ExtJTipProviderPanel colorPanel = new ExtJTipProviderPanel();

  private ExtJButton okButton = new ExtJButton();
  private ExtJButton cancelButton = new ExtJButton();
  private ExtJButton helpButton = new ExtJButton();

  private int seriesType;

  /**
   * Constructor
   *
   * @param params   Report chart parameters
   * @param series   Series parameters (may be null)
   */
  public ReportEditSeriesDlg(ChartProvider.ChartParams params, ChartProvider.SeriesParams series) {
    super(Client.getMainFrame());

    try {
      // Initialize the series names
      this.series.seriesName = new LocalizableString(bundle.getString("Sample"));
      // params is dereferenced here before the null check below, so a null params throws and lands
      // in the catch; the later branch that builds default chart settings is reached only if
      // params is non-null.
      seriesType = params.index;

      ChartProvider.ChartParams chartParams = null;
      int axisIndex = 0;

      // Make a private copy of the chart settings used when creating the real chart
      if (params != null) {
        // The chart settings are copied so the preview can change them without touching the
        // caller's report chart.
        chartParams = new ChartProvider.ChartParams(true, params);
      }
      else {
        chartParams = new ChartProvider.ChartParams();
      }

      if (series != null) {
        // Get the attributes of the series (label, color, etc.)
        this.series.copySettingsFrom(series);

        // Determine the axis on which the series is displayed
        if (params.axisColoring && series.dataField != null) {
          // Field type 1 selects axis index 1. Type 2 selects index 2 and also fixes which side
          // the series uses. Any other type, or axis coloring being off, leaves index 0.
          if (series.dataField.getType() == 1)
            axisIndex = 1;
          else if (series.dataField.getType() == 2) {
            // No axis set yet for this series: use the field's default side
            if (this.series.axis == -1) {
              if (series.dataField.usesSecondaryAxis())
                this.series.axis = 1;
              else
                this.series.axis = 0;
            }
            axisIndex = 2;
          }
        }
      }

      // Setup the preview series
      previewSeries.seriesName = new LocalizableString();
      // The sample series copies every style attribute of the edited series except its color and
      // label. It is always gray so the two can be told apart in the preview.
      previewSeries.fillPaint = Color.GRAY;
      previewSeries.strokeStyle = this.series.strokeStyle;
      previewSeries.showSymbols = this.series.showSymbols;
      previewSeries.stroke = this.series.stroke;
      previewSeries.fillIndex = this.series.fillIndex;
      previewSeries.showLabels = this.series.showLabels;


      // Layout must come before the preview series are added, because the series panel built here
      // receives series and previewSeries and edits them in place.
      initLayout(axisIndex);

      // Create a preview chart
      if (ReportGraph.chartProvider != null) {
        if (this.series.dataField == null) {
          // The preview chart needs a field on the edited series, so a constant double field
          // stands in when the caller supplied none. This replacement stays in series and is
          // visible to the caller afterwards.
          this.series.dataField = new ConstantField(new FieldDoubleData((FieldSandbox)null));
        }
        ReportGraph.chartProvider.applyParams(chartParams);
        ReportGraph.chartProvider.addSeries(this.series);
        ReportGraph.chartProvider.addCategoryValue(this.series, "A", 10.0);
        ReportGraph.chartProvider.addCategoryValue(this.series, "B", 15.0);
        ReportGraph.chartProvider.addCategoryValue(this.series, "C", 6.0);
        ReportGraph.chartProvider.addSeries(previewSeries);
        ReportGraph.chartProvider.addCategoryValue(previewSeries, "A", 5.0);
        ReportGraph.chartProvider.addCategoryValue(previewSeries, "B", 2.0);
        ReportGraph.chartProvider.addCategoryValue(previewSeries, "C", 8.0);
        // The edited series peaks at 15 and the gray sample at 8, so a maximum of 17 leaves
        // headroom above the tallest bar.
        ReportGraph.chartProvider.setScale(17.0);
      }

      // Show the initial state
      initChartState(chartParams, this.series);

      // Listeners are attached only when a chart provider exists. Without one, none of the buttons
      // react, including OK and Cancel.
      if (chartCreated) {
        registerListeners();
      }

      pack();
    }
    catch (Exception ex) {
      // Any failure during setup is reported and swallowed, so the dialog object still exists but
      // may be partly built and unpacked.
      ErrorProcessing.reportException(ex, "Initialization of ReportEditSeriesDlg failed");
    }
  }

  /**
   * Registers the listeners
   */
  private void registerListeners() {
    // Listeners from the main panel controls
    colorButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        chooseColor(e);
      }
    });

    // Listeners from the buttons
    cancelButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        onCancel(e);
      }
    });
    okButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        onOk(e);
      }
    });
    helpButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        onHelp(e);
      }
    });
  }

  /**
   * Performs initialization of this object
   *
   * @throws Exception   Error on initialization
   */
  private void initLayout(int axisIndex) throws Exception {
    setLocalizedTitle(bundle, "Title");
    setName("dlgReportSeriesParameters");

    colorButton.setLocalizedToolTipText(bundle, "bColorDots");
    colorPanel.setName("panelColor");
    getContentPane().setLayout(new ExtGridBagLayout());
    controlsPanel.setLayout(new ExtGridBagLayout());
    contentPanel.setLayout(new ExtGridBagLayout());
    chartPanel.setBackground(Color.white);
    chartPanel.setBorder(BorderFactory.createEtchedBorder());
    chartPanel.setLayout(new BorderLayout());
    Insets buttonInsets = new Insets(2, 1, 2, 1);
    colorLabel.setLocalizedText(bundle, "colorLabel_Text");
    colorLabel.setLabelFor(colorPanel);
    colorButton.setIcon(ImageUtil.getImageIcon("dotdotdot.gif"));
    colorButton.setMargin(buttonInsets);
    cancelButton.setLocalizedText(bundle, "cancelButton_Text");
    okButton.setLocalizedText(bundle, "okButton_Text");
    helpButton.setLocalizedText(bundle, "helpButton_Text");
    buttonPanel.setBorder(null);

    // Define the button grid
    buttonPanel.setLayout(new GridLayout(1, 0, 12, 0));

    // Set the default button
    getRootPane().setDefaultButton(okButton);

    // Add the panel
    getContentPane().add(contentPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    // fill the content panel
    contentPanel.add(chartPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    contentPanel.add(controlsPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    // Fill the controls panel
    int row = 0;
    // The label spans columns 0 and 1, the swatch sits in column 2 and the button in column 3. The
    // series panel below spans columns 1 to 3 on row 1.
    controlsPanel.add(colorLabel, new GridBagConstraints(0, row, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 7, 0, 1), 0, 0));
    controlsPanel.add(colorPanel, new GridBagConstraints(2, row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(8, 5, 7, 5), 0, 0));
    controlsPanel.add(colorButton, new GridBagConstraints(3, row++, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(7, 4, 6, 6), 0, 0));

    // Create the main series panel
    ReportEditSeriesPanel pnlCurrentSeries = new ReportEditSeriesPanel(seriesType, series, previewSeries, axisIndex,
                                                                       new ChangeListener() {
                                                                          @Override
                                                                          public void stateChanged(ChangeEvent e) {
                                                                              // Every edit made in the series panel redraws the
                                                                              // preview.
                                                                              getFieldData();
                                                                          }
                                                                        });

    // Add the series panel
    controlsPanel.add(pnlCurrentSeries, new GridBagConstraints(1, 1, 3, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(7, 0, 6, 0), 0, 0));

    // Add the button panel
    getContentPane().add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
    buttonPanel.add(okButton, null);
    buttonPanel.add(cancelButton, null);
    buttonPanel.add(helpButton, null);
  }

  /**
   * Defines the initial state of the controls in this dialog
   *
   * @param chartParams   Chart parameters (unused)
   * @param series        Series parameters (unused)
   */
  public void initChartState(ChartProvider.ChartParams chartParams, ChartProvider.SeriesParams series) {
    // Show the current color
    if (colorEnabledByType[seriesType]) {
      // The series color is cast to Color both here and when the chooser opens, so a series whose
      // color is another kind of object fails at this cast.
      colorPanel.setBackground((Color)this.series.fillPaint);

    }
    else {
      // For types that cannot be colored, the swatch keeps its default background and the chooser
      // button cannot open.
      colorLabel.setEnabled(false);
      colorButton.setEnabled(false);
    }

    // Draw the series
    if (ReportGraph.chartProvider != null) {
      // This flag gates every redraw. It is set before the first draw, otherwise getFieldData
      // would do nothing.
      chartCreated = true;

      getFieldData();
    }
    else {
      // There was a problem accessing the chart library
      chartPanel.add(new JLabel(bundle.getString("ChartLibraryError")));
    }
  }

  /**
   * Redraw the preview series using the dummy data
   */
  public void getFieldData() {
    if (chartCreated) {
      // Draw the chart into the chart panel
      if (ReportGraph.chartProvider != null) {
        // The provider keeps both series and their values from construction, so each call redraws
        // the same data with the current styles.
        ReportGraph.chartProvider.attachTo(chartPanel);
      }

      // The panel is validated after drawing so that newly added chart components get laid out.
      chartPanel.validate();
    }
  }

  /**
   * Choose a color
   *
   * @param e   Button click event
   */
  public void chooseColor(ActionEvent e) {
    Color color = ExtJColorChooser.showDialog(this, bundle.getString("Choose_Fill_Color"), (Color)series.fillPaint);
    // A null result means the chooser was dismissed, and the color is left unchanged.
    if (color != null) {
      series.fillPaint = color;
      colorPanel.setBackground((Color)series.fillPaint);

      getFieldData();
    }
  }

  /**
   * Close this panel and save the changes
   *
   * @param e   Button click event
   */
  public void onOk(ActionEvent e) {
    // Callers read accepted after the dialog closes to decide whether to take the edited series.
    // Cancel leaves it false.
    accepted = true;
    dispose();
  }

  /**
   * Close this panel without saving the changes
   *
   * @param e   Button click event
   */
  public void onCancel(ActionEvent e) {
    dispose();
  }

  /**
   * Invoke the help
   *
   * @param e   Button click event
   */
  public void onHelp(ActionEvent e) {
    openHelp("dlgSeriesParameters");
  }

}
