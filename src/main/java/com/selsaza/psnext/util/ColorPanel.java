package com.selsaza.psnext.util;

import com.selsaza.psnext.images.ImageUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * A panel with buttons to choose a foreground and a background color.
 */

public class ColorPanel extends JPanel {

  public static final long serialVersionUID = -2308691500279743759L;
  public static ResourceBundle resources = 
      ExtResourceBundle.forBaseName("util.ColorPanel");

  private PropertyChangeSupport changeSupport;
  private Component owner;
  private Color foreground;
  private Color background;
  private ExtJButton foregroundButton = new ExtJButton();
  private ExtJButton backgroundButton = new ExtJButton();
  private ExtJLabel foregroundLabel = new ExtJLabel();
  private ExtJLabel backgroundLabel = new ExtJLabel();
  private ExtGridBagLayout layout = new ExtGridBagLayout();

  /**
   * Constructor for a new ColorPanel with default colors.
   */
  public ColorPanel() {
    this(null, Color.black, Color.white);
  }

  /**
   * Constructor for a new ColorPanel.
   */
  public ColorPanel(Component owner, Color foreground, Color background) {
    super();

    this.owner = owner;
    this.foreground = foreground;
    this.background = background;

    // This is created before the layout, so listeners can be registered once the constructor
    // returns.
    changeSupport = new PropertyChangeSupport(this);

    foregroundButton.setMargin(new Insets(0, 0, 0, 0));
    ExtAction foregroundAction = 
        new ExtAction(resources, "", "Fg_Tip",
            ImageUtil.loadMenuIcon("font_color.png")) {
          @Override
          public void actionPerformed(ActionEvent ae) {
            // The action goes through the static entry point rather than calling the private
            // chooser directly.
            handleForeground(ColorPanel.this, ae);
          }
        };
    foregroundAction.setPrimaryText("tbactionFontColor");
    foregroundButton.installAction(foregroundAction);

    backgroundButton.setMargin(new Insets(0, 0, 0, 0));
    ExtAction backgroundAction = new ExtAction(resources, "", "Bg_Tip",
        ImageUtil.loadMenuIcon("bgcolor.png")) {
      @Override
      public void actionPerformed(ActionEvent ae) {
        handleBackground(ColorPanel.this, ae);
      }
    };
    backgroundAction.setPrimaryText("tbactionBackgroundColor");
    backgroundButton.installAction(backgroundAction);

    layoutComponents();
  }

  /**
   * Layout the components.
   */
  public void layoutComponents() {
    setLayout(layout);

    foregroundLabel.setBundleText(resources, "Foreground_");
    foregroundButton.setName("bForeground");
    foregroundLabel.setLabelFor(foregroundButton);

    backgroundLabel.setBundleText(resources, "Background_");
    backgroundButton.setName("bBackground");
    backgroundLabel.setLabelFor(backgroundButton);

    // All four cells sit in one row: label, button, label, button. The extra 12 pixel left inset
    // separates the two pairs. Only the last column has a weightx of 1.0, so it takes the spare
    // width and the other cells stay packed to the left.
    add(foregroundLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6,
            6), 0, 0));
    add(foregroundButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6,
            6), 0, 0));
    add(backgroundLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 12, 6,
            6), 0, 0));
    add(backgroundButton, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6,
            6), 0, 0));
  }

  /**
   * This handles property change notification.
   * 
   * @param listener
   *            The listener who will get notified on property change.
   */
  @Override
  public void addPropertyChangeListener(final PropertyChangeListener listener) {
    // This override can run before changeSupport is assigned, while the superclass is still being
    // constructed. Listeners added at that point receive only the component's own property events.
    super.addPropertyChangeListener(listener);
    if (changeSupport != null) {
      changeSupport.addPropertyChangeListener(listener);
    }
  }

  @Override
  public void removePropertyChangeListener(final PropertyChangeListener listener) {
    super.removePropertyChangeListener(listener);
    if (changeSupport != null) {
      changeSupport.removePropertyChangeListener(listener);
    }
  }

  private void chooseForeground(ActionEvent ae) {
    Color c = ExtJColorChooser.chooseColor(owner, resources
        .getString("Text_Foreground_Color"), foreground);
    // No event is fired when the chooser is cancelled (null) or when the same color is picked. The
    // current foreground must not be null here; the default constructor supplies black.
    if (c != null && !foreground.equals(c)) {
      Color old = foreground;
      foreground = c;
      // Listeners receive the property name "foreground" together with the old and new colors.
      changeSupport.firePropertyChange("foreground", old, foreground);
    }
  }

  private void chooseBackground(ActionEvent ae) {
    Color c = ExtJColorChooser.chooseColor(owner, resources
        .getString("Text_Background_Color"), background);
    // The same rules apply as for the foreground: no event on cancel or on an unchanged color, and
    // the background must not be null.
    if (c != null && !background.equals(c)) {
      Color old = background;
      background = c;
      changeSupport.firePropertyChange("background", old, background);
    }
  }

  public Color getForegroundColor() {
    return foreground;
  }

  public Color getBackgroundColor() {
    return background;
  }

  /**
   * A static entry point to the foreground event handler.
   * 
   * @param colorPanel
   *            the panel
   * @param ae
   *            the event
   */
  public static void handleForeground(ColorPanel colorPanel, ActionEvent ae) {
    // These static entry points let code outside the class trigger the private chooser for a given
    // panel.
    colorPanel.chooseForeground(ae);
  }

  /**
   * A static entry point to the background event handler.
   * 
   * @param colorPanel
   *            the panel
   * @param ae
   *            the event
   */
  public static void handleBackground(ColorPanel colorPanel, ActionEvent ae) {
    colorPanel.chooseBackground(ae);
  }

}
