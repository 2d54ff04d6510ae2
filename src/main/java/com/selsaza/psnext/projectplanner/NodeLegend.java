/*
 * Renders a node legend as a printable page: a centered heading above a content panel whose
 * children are laid out in a row. The constructor places the panel in a hidden dialog so Swing
 * lays it out before anything is printed. During a print run, hasMorePages reads the display
 * setting for key and stores the result in unavailable, which fitsOnPage, isDone and
 * computePageSize then read. computePageSize turns on showStyles for landscape scaled pages, and
 * paintPage then builds color, shape and border grids from the subclass's three style getters.
 * beginPrint and endPrint bracket the run and clear showStyles once at its end.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HTMLOutputObject;
import com.selsaza.psnext.util.PrintPageIterator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Convenience class for printing node legends.  These panels work by
 * adding themselves to a hidden dialog for layout, and printing via the
 * normal paint methods.
 */
public abstract class NodeLegend extends JPanel implements PrintPageIterator {
  /**
   * The resource bundle.
   */
  public static ResourceBundle resourceBundle = ExtResourceBundle.load("projectplanner.NodeLegend");

  /**
   * The sandbox.
   */
  public Sandbox sandbox;

  /**
   * The legend type.
   */
  public String key;

  /**
   * The content panel.
   */
  public JPanel contentPanel;

  /**
   * The show styles flag.
   */
  public boolean showStyles = false;

  /**
   * The unavailable flag.
   */
  public boolean unavailable = false;

  /**
   * The pending flag.
   */
  public boolean pending = true;

  /**
   * Constructor for NodeLegend.
   */
  public NodeLegend(Sandbox sandbox, String key) {
    super();

    this.sandbox = sandbox;
    this.key = key;

    contentPanel = new JPanel();

    setLayout(new BorderLayout());
    setBorder(new EmptyBorder(2, 2, 2, 2));
    setBackground(Color.white);
    ExtJLabel legendLabel = new ExtJLabel(resourceBundle, "Node_Legend");
    // Alignment 0 is SwingConstants.CENTER, so the heading is centered across the top of the
    // legend.
    legendLabel.setHorizontalAlignment(0);
    add(legendLabel, BorderLayout.NORTH);

    // LINE_AXIS places the three style panels added in paintPage side by side, in reading order.
    contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.LINE_AXIS));
    contentPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
    contentPanel.setBackground(Color.white);
    add(contentPanel, BorderLayout.CENTER);

    // Fiddle around to get the layout to work

    JDialog d = new JDialog();
    // Showing and hiding a zero-sized dialog makes Swing lay out the panel and its children, so
    // they have sizes when printed without ever being seen on screen.
    d.getContentPane().add(this);
    d.setSize(0, 0);
    d.show();
    d.hide();
  }

  /**
   * Gets the color style of the node.
   *
   * @return the color style of the node.
   */
  public abstract NodeColorStyle getColorStyle();

  /**
   * Gets the shape style of the node.
   *
   * @return the shape style of the node.
   */
  public abstract NodeShapeStyle getShapeStyle();

  /**
   * Gets the border style of the node.
   *
   * @return the border style of the node.
   */
  public abstract NodeBorderStyle getBorderStyle();

  @Override
  public void beginPrint(PageSetupPreference pageSetup) { pending = true; }

  @Override
  public void endPrint(PageSetupPreference pageSetup) {
    // Only the first endPrint after beginPrint clears showStyles, so the next run starts in the
    // plain mode again.
    if (pending) {
      pending = false;
      showStyles = false;
    }
  }

  @Override
  public boolean fitsOnPage(PageSetupPreference pageSetup, Dimension pageSize, boolean landscape) {
    // The page fits unscaled only while the style grids are off and the legend's display setting
    // is available.
    return !showStyles && !unavailable;
  }

  @Override
  public boolean fitsOnPageScaled(PageSetupPreference pageSetup, Dimension pageSize, boolean landscape) {
    return false;
  }

  @Override
  public boolean hasMorePages() {
    // Any state other than 1 marks the legend unavailable, and the flag is cached for the other
    // print callbacks.
    unavailable = (sandbox.getPreferences().getDisplaySettings().lookup((Object) key).state != 1);
    return unavailable;
  }

  @Override
  public boolean isDone() { return unavailable; }

  @Override
  public void setupPage(PageSetupPreference pageSetup) {}

  @Override
  public void finishPrinting() {}

  @Override
  public Dimension computePageSize(PageSetupPreference pageSetup, Dimension pageSize, boolean landscape, boolean shouldScale) {
    // An unavailable legend reports a fixed 1 by 2 size instead of the page size.
    if (unavailable) { return new Dimension(1, 2); }
    // This is the only place showStyles is set, so paintPage draws nothing unless a landscape page
    // is laid out with scaling.
    if ((landscape) && (shouldScale)) { showStyles = true; }
    return pageSize;
  }

  @Override
  public void paintPage(Graphics g, Dimension pageSize) {
    if (showStyles) {
      // Clearing first keeps repeated paints from stacking duplicate grids in the content panel.
      contentPanel.removeAll();
      // The panel takes the page size before validate, so its layout fills the printed page.
      setSize(pageSize);
      Grid[] grids = new Grid[3];
      BundleString[] titles = new BundleString[3];
      grids[0] = new NodeStyleEditPanel.ColorStyleGrid(sandbox, getColorStyle(), 2, true);
      grids[1] = new NodeStyleEditPanel.ShapeStyleGrid(sandbox, getShapeStyle(), 2, true);
      grids[2] = new NodeStyleEditPanel.BorderStyleGrid(sandbox, getBorderStyle(), 2, true);
      titles[0] = new BundleString(resourceBundle, "Color");
      titles[1] = new BundleString(resourceBundle, "Shape");
      titles[2] = new BundleString(resourceBundle, "Border");
      for (int i = 0; i < 3; i++) {
        grids[i].setRowHeaderWidth(0);
        grids[i].hideColumnHeader();
        grids[i].getSelectionModel().select(-1, 1);
        grids[i].setCellRenderer((GridCellRenderer) new GridCellLabelRenderer());
        grids[i].setGridColor(Color.black);
        grids[i].setSizingMode(0);
        grids[i].sizeToContent();
        grids[i].setSizingMode(2);

        JPanel p = new JPanel();
        p.setBackground(Color.white);
        p.setLayout(new BorderLayout());
        ExtJLabel title = new ExtJLabel(titles[i]);
        title.setHorizontalAlignment(0);
        p.add(title, BorderLayout.NORTH);
        p.add(grids[i], BorderLayout.CENTER);
        contentPanel.add(p);
      }

      // validate lays out the newly added panels before paint draws the whole legend, heading
      // included, into g.
      validate();
      paint(g);
    }
  }

  @Override
  public void writeHtmlPage(HTMLOutputObject html, Dimension pageSize) {}
}
