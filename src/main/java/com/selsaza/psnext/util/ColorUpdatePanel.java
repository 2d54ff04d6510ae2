package com.selsaza.psnext.util;

import com.selsaza.psnext.images.ImageUtil;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeListener;

/**
 * This class is used to display a sample of a color and provide a button
 * to allow the user to edit it. One can also provide a ChangeListener
 * that will be invoked when the color has been updated.
 */
public class ColorUpdatePanel extends JPanel {
  public static final ResourceBundle resources = 
      ExtResourceBundle.forBaseName("util.ColorUpdatePanel");
  
  private Color color;        	// the color to display
  private ExtJTipProviderPanel samplePanel = new ExtJTipProviderPanel();	// to display the color
  private ExtJButton button = new ExtJButton(); // to invoke the color chooser
  private ChangeListener changeListener; 		// to call once the user edits the color
  
  /**
   * Class constructor. Note that the ChangeListener can be 
   * null.
   */
  public ColorUpdatePanel(
      final Color color,
      final ChangeListener changeListener) {
    // By default the button shows the ellipsis icon in column 2, to the right of the sample in
    // column 1.
    this(color, changeListener, ImageUtil.loadIcon("dotdotdot.gif"), 2);
  }
  
  /**
   * Class constructor. Allows one to choose the icon and the grid column
   * of the color picker button.
   */
  public ColorUpdatePanel(
      final Color color,
      final ChangeListener changeListener, 
      final ImageIcon ellipsisImage,
      int buttonColumn) {
    super(new ExtGridBagLayout());
    
    this.changeListener = changeListener;
    this.color = ExtBackgroundColor.copyColor(color);    
    
    samplePanel.setBackground(this.color);
    samplePanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
    samplePanel.bindResource(resources, "panelColorSample");
    
    button.setMargin(new Insets(0, 0, 0, 0));
    button.setIcon(ellipsisImage);
    button.setNameFromBundle(resources, "bShowColorDlg");
    button.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        Color aCurColor = readColor(ColorUpdatePanel.this);
        Color aSelectedColor = ExtJColorChooser.chooseColor(ColorUpdatePanel.this, 
            resources.getString("Choose_Color"),
            aCurColor);
        // A null result means the chooser was cancelled: the color, the sample and the listener
        // are all left untouched.
        if (aSelectedColor != null) {
          // if the user has selected a color, updates the colors
          writeColor(ColorUpdatePanel.this, aSelectedColor);
          readSamplePanel(ColorUpdatePanel.this).setBackground(
              readColor(ColorUpdatePanel.this));
          if (readChangeListener(ColorUpdatePanel.this) != null) {
            // The listener receives a null event, so it must not rely on the event source.
            readChangeListener(ColorUpdatePanel.this).stateChanged(null);
          }
        }
      }
    });
    
    // Layout the panel
    add(samplePanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, 
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
        new Insets(0, 5, 0, 0), 0, 0));
    // The sample always occupies column 1. A buttonColumn of 0 puts the button on the left and 2
    // puts it on the right; 1 would place both in the same cell.
    add(button, new GridBagConstraints(buttonColumn, 0, 1, 1, 0.0, 0.0, 
        GridBagConstraints.WEST, GridBagConstraints.NONE, 
        new Insets(0, 0, 0, 0), 0, 0));
    
  }
  
  /**
   * Sets the update panel's color to the submitted param.
   */
  public void setColor(final Color color) {
    // Unlike the constructor, this stores the color as given and does not notify the change
    // listener.
    this.color = color;
    samplePanel.setBackground(this.color);
  }
    
  /**
   * Returns the color.
   */
  public Color getColor() {
    return color;
  }
  
  /**
   * Returns the small panel displays.
   */
  /** the button that opens the color chooser */
  public ExtJButton getColorButton() {
    return button;
  }

  public ExtJTipProviderPanel getSamplePanel() {
    return samplePanel;
  }

  /**
   * Returns the color of the given panel.
   */
  public static Color readColor(ColorUpdatePanel panel) {
    return panel.color;
  }

  /**
   * Stores the color in the given panel and returns it.
   */
  public static Color writeColor(ColorUpdatePanel panel, Color color) {
    panel.color = color;
    return color;
  }

  /**
   * Returns the sample panel of the given panel.
   */
  public static ExtJTipProviderPanel readSamplePanel(ColorUpdatePanel panel) {
    return panel.samplePanel;
  }

  /**
   * Returns the change listener of the given panel.
   */
  public static ChangeListener readChangeListener(ColorUpdatePanel panel) {
    return panel.changeListener;
  }
}
