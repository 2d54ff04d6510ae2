/*
 * Provides the options-dialog page that edits one saved layout item: a tabbed panel with a Control
 * tab (the views, non-view preferences and filters the layout carries) and a Decorate tab (title,
 * icon and preview image), plus a Recapture button. The page is built lazily on the first
 * onOptionChanged call, and both tabs hold the same CargoLayoutItem. Each tab reads the item in
 * loadFromItem and writes it back in saveToItem; reset calls both before firing a change
 * notification. The Control tab shows three RowObjectGrid tables whose column objects write edits
 * straight into the item's preference and filter entries. Recapture asks the active LayoutHandler
 * component for a fresh layout, copies its port data into the edited item and reloads both tabs.
 */
package com.selsaza.psnext.framework.layout;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.MultiFilterGridCellEditor;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.images.CustomOrBuiltinIcon;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.RowObjectGrid;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IconChooserDialog;
import com.selsaza.psnext.util.IteratorIndexer;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class LayoutItemPlugin
  implements UserOptionsDialogPlugin
{
  /**
   * Shared by the plugin, both panels and every grid column to look up labels, help text and
   * message patterns.
   */
  public static ResourceBundle bundle = ExtResourceBundle.load(
    "framework.layout.LayoutItemPlugin");
  /**
   * Set by attachDialog; used as the parent for LayoutPanel and moved off screen during recapture.
   */
  public UserOptionsMasterDialog dialog;
  public DecoratePanel decoratePanel;
  /**
   * Stays null until the first onOptionChanged call, so asComponent returns null before then and
   * reset has nothing to save.
   */
  public JPanel panel;
  public LayoutPanel layoutPanel;
  public ExtJTabbedPane tabbedPane;
  public ExtJButton recaptureButton;

  @Override
  public void attachDialog(UserOptionsMasterDialog dialog)
  {
    this.dialog = dialog;
  }

  @Override
  public boolean isAvailable() {
    return true;
  }

  /**
   * Writes the Control tab and then the Decorate tab back into the shared CargoLayoutItem and
   * fires a change notification through the sandbox; if the page was never built, nothing is
   * written and no notification is fired.
   */
  @Override
  public void reset() {
    if (this.panel != null) {
      this.layoutPanel.saveToItem();
      this.decoratePanel.saveToItem();
      Util.getSandbox().getChangeNotifier().fireChange(this, 217);
    }
  }

  @Override
  public Component asComponent() {
    return this.panel;
  }

  /**
   * Builds the page only once: later calls, even with a different item, leave the panels bound to
   * the item passed on the first call. The item must be a CargoLayoutItem, because it is cast
   * without a check.
   */
  @Override
  public void onOptionChanged(UserOptionItem item) {
    if (this.panel == null) {
      this.panel = new JPanel();
      this.panel.setLayout(new ExtGridBagLayout());

      this.layoutPanel = new LayoutPanel(Util.getSandbox(), this.dialog, (CargoLayoutItem)item);

      this.decoratePanel = new DecoratePanel(Util.getSandbox(), (CargoLayoutItem)item);

      this.tabbedPane = new ExtJTabbedPane();
      this.tabbedPane.addBundleTab(bundle, "Control", this.layoutPanel);
      this.tabbedPane.addBundleTab(bundle, "Decorate", this.decoratePanel);

      this.recaptureButton = new ExtJButton(bundle, "Recapture");

      // Held in an effectively final local so the anonymous listener and the deferred Runnable can
      // both reach it.
      CargoLayoutItem cargoItem = (CargoLayoutItem)item;
      this.recaptureButton.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent ae)
        {
          // Recapture runs only when the sandbox's active instance id matches the item's context
          // id; otherwise a message is shown and the item is left untouched.
          if (Util.getSandbox().activeInstanceId == cargoItem.getContextId()) {
            // Move the dialog off screen while the layout is captured
            final Point restoreLocation = LayoutItemPlugin.this.dialog.getLocationOnScreen();
            LayoutItemPlugin.this.dialog.setLocation(5000, 5000);
            // The capture runs in a later event-queue task, after this click has been handled and
            // the dialog has been moved.
            SwingUtilities.invokeLater(new Runnable()
            {
              @Override
              public void run() {
                Component component = Client.getActiveComponent();
                // When the active component cannot build layouts, nothing is captured, but the
                // dialog is still moved back below.
                if ((component instanceof LayoutHandler))
                {
                  // Builds a fresh layout under the same name and gives it the edited item's
                  // internal id; only its port data is then copied into the edited item, and the
                  // new item itself is not kept.
                  LayoutItem newItem = ((LayoutHandler)component).buildLayoutItem(
                    cargoItem.getName(), 
                    true);
                  newItem.setInternalId(cargoItem.getInternalId());
                  cargoItem.setPortData(newItem.getPortData());

                  // Reloads both tabs so the grids and preview reflect the new port data;
                  // updateEnabledState follows because loadFromItem can change the include-size
                  // checkbox.
                  LayoutItemPlugin.this.layoutPanel.loadFromItem();
                  LayoutItemPlugin.this.layoutPanel.updateEnabledState();
                  LayoutItemPlugin.this.decoratePanel.loadFromItem();
                }

                LayoutItemPlugin.this.dialog.setLocation(restoreLocation);
              }
            });
          }
          else {
            MessageDialog.showMessage(LayoutItemPlugin.this.panel, 
              LayoutItemPlugin.bundle
              .getString("Cannot_recapture_a_layout"));
          }
        }
      });
      // The tabs fill the first grid cell in both directions, anchored NORTHWEST; the Recapture
      // button sits to their right, anchored NORTHEAST without stretching.
      this.panel.add(this.tabbedPane, 
        new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, 18, 1, 
        new Insets(6, 6, 6, 6), 0, 0));
      this.panel.add(this.recaptureButton, 
        new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 12, 0, new Insets(6, 
        6, 6, 6), 0, 0));
    }
  }

  /**
   * Maps the tree node's tab id to a help key; only ids 1 and 4 have keys, and every other id,
   * 32768 included, yields null.
   */
  @Override
  public String getHelpKey(UserOptionsTreeNode item) {
    if (item.getTabIdFromTree() == 1L)
      return "dlgOptions.cmpResources.modLayouts.Layouts";
    if (item.getTabIdFromTree() == 32768L)
      return null;
    if (item.getTabIdFromTree() == 4L) {
      return "dlgOptions.cmpPlanner.modLayouts.Layouts";
    }
    return null;
  }

  /**
   * Decorate tab: edits the item's title, icon, preview choice and reflection flag. Title and
   * reflection stay in the widgets until saveToItem, while the two icon choosers write an accepted
   * choice into layoutItem at once. workingItem is a second item built from layoutItem, and
   * updatePreview draws the preview from it.
   */
  static class DecoratePanel extends JPanel
    implements ActionListener
  {
    public Sandbox sandbox;

    public CargoLayoutItem layoutItem;

    /**
     * Receives the current widget state on every updatePreview call so the preview can be drawn
     * from it.
     */
    public CargoLayoutItem workingItem;

    private ExtJLabel descriptionLabel = new ExtJLabel(LayoutItemPlugin.bundle, "Description");

    private ExtJTextField descriptionField = new ExtJTextField();

    private ExtJLabel iconLabel = new ExtJLabel(LayoutItemPlugin.bundle, "Icon");

    private ExtJLabel iconImageLabel = new ExtJLabel();

    private ExtJLabel previewLabel = new ExtJLabel(LayoutItemPlugin.bundle, "Preview");

    private ExtJRadioButton defaultPreviewRadio = null;

    private ExtJRadioButton customPreviewRadio = null;

    private ExtJCheckBox reflectionCheckBox = null;

    private ExtJButton customizeButton = new ExtJButton(LayoutItemPlugin.bundle, "CustomizeBtn");
    private ButtonGroup previewGroup;
    private JLabel previewImage;
    public ImageIcon defaultPreviewIcon;
    /**
     * Main icon chosen with the Select button; saveToItem writes it as the item's custom icon.
     */
    private CustomOrBuiltinIcon currentIcon;
    /**
     * Custom preview image; null means none has been chosen yet, which makes the custom radio open
     * the chooser.
     */
    private CustomOrBuiltinIcon customIcon;
    private ExtJButton selectButton;

    public DecoratePanel(Sandbox sandbox, CargoLayoutItem layoutItem)
    {
      this.previewGroup = new ButtonGroup();
      this.previewImage = new JLabel();

      this.defaultPreviewIcon = new ImageIcon();
      this.currentIcon = null;
      this.customIcon = null;

      this.selectButton = new ExtJButton(LayoutItemPlugin.bundle, "SelectBtn");

      this.sandbox = sandbox;
      this.layoutItem = layoutItem;
      // Built from layoutItem so previews start from the same state; saveToItem never writes to
      // it.
      this.workingItem = new CargoLayoutItem(layoutItem);

      this.descriptionField.setName("tfDescription");
      this.iconImageLabel.bindResourceWithTip(LayoutItemPlugin.bundle, "labelIconImage", true);
      setBorder(new EmptyBorder(6, 6, 6, 6));
      setLayout(new ExtGridBagLayout());

      this.defaultPreviewRadio = new ExtJRadioButton();
      this.defaultPreviewRadio.bindBundle(LayoutItemPlugin.bundle, "Use_default_preview_image");
      this.customPreviewRadio = new ExtJRadioButton();
      this.customPreviewRadio.bindBundle(LayoutItemPlugin.bundle, "Use_custom_preview_image");
      this.previewGroup.add(this.defaultPreviewRadio);
      this.previewGroup.add(this.customPreviewRadio);
      this.reflectionCheckBox = new ExtJCheckBox();
      this.reflectionCheckBox.setTextFromBundle(LayoutItemPlugin.bundle, 
        "Show_reflection_effect_for");

      this.previewImage.setOpaque(true);
      this.previewImage.setBackground(Color.white);

      // A black line outside a 14-pixel white margin frames the preview image.
      this.previewImage.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black), 

        BorderFactory.createMatteBorder(14, 14, 14, 14, Color.white)));

      add(this.descriptionLabel, 
        new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(6, 
        6, 6, 6), 0, 0));

      add(this.descriptionField, 
        new GridBagConstraints(1, 0, 4, 1, 1.0D, 0.0D, 10, 2, new Insets(6, 
        6, 6, 6), 0, 0));

      add(this.iconLabel, 
        new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(6, 
        6, 6, 6), 0, 0));
      add(this.iconImageLabel, 
        new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(6, 
        6, 6, 6), 0, 0));
      add(this.selectButton, 
        new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(6, 
        6, 6, 6), 0, 0));
      add(this.previewLabel, 
        new GridBagConstraints(0, 2, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(6, 
        6, 6, 6), 0, 0));
      add(this.defaultPreviewRadio, 
        new GridBagConstraints(0, 3, 2, 1, 0.0D, 0.0D, 17, 0, new Insets(6, 
        21, 6, 6), 0, 0));

      add(this.customPreviewRadio, 
        new GridBagConstraints(0, 4, 2, 1, 0.0D, 0.0D, 17, 0, new Insets(6, 
        21, 6, 6), 0, 0));

      add(this.customizeButton, 
        new GridBagConstraints(2, 4, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(6, 
        6, 6, 6), 0, 0));
      add(this.reflectionCheckBox, 
        new GridBagConstraints(0, 5, 3, 1, 0.0D, 0.0D, 17, 0, new Insets(6, 
        21, 6, 6), 0, 0));
      add(this.previewImage, 
        new GridBagConstraints(0, 6, 3, 1, 0.0D, 0.0D, 17, 0, new Insets(6, 
        6, 6, 6), 0, 0));

      // An empty filler in the last row takes all spare vertical weight, which pushes the controls
      // to the top.
      add(new JPanel(), 
        new GridBagConstraints(0, 7, 3, 1, 0.0D, 1.0D, 10, 0, new Insets(6, 
        6, 6, 6), 0, 0));

      this.descriptionLabel.setLabelFor(this.descriptionField);
      this.iconLabel.setLabelFor(this.iconImageLabel);

      this.selectButton.addActionListener(this);
      this.customizeButton.addActionListener(this);
      this.customPreviewRadio.addActionListener(this);
      this.defaultPreviewRadio.addActionListener(this);
      this.reflectionCheckBox.addActionListener(this);

      // Runs after all widgets exist, because loadFromItem sets the radios, the Customize button
      // and the preview.
      loadFromItem();
    }

    /**
     * Copies the item into the widgets. The custom radio is selected exactly when the item has a
     * secondary icon, and only then is Customize enabled. Both icon fields are refreshed from the
     * item before the preview is redrawn.
     */
    public void loadFromItem()
    {
      this.descriptionField.setText(this.layoutItem.getTitle());
      this.iconImageLabel.setIcon(this.layoutItem.getIcon());
      if (this.layoutItem.getSecondaryIcon() != null) {
        this.customPreviewRadio.setSelected(true);
        this.customizeButton.setEnabled(true);
      } else {
        this.defaultPreviewRadio.setSelected(true);
        this.customizeButton.setEnabled(false);
      }
      this.reflectionCheckBox.setSelected(this.layoutItem.isVisible());
      this.currentIcon = this.layoutItem.getCustomIcon();
      this.customIcon = this.layoutItem.getSecondaryIcon();
      updatePreview();
    }

    /**
     * Writes the title and main icon here; applyToItem adds the preview choice and the reflection
     * flag.
     */
    public void saveToItem()
    {
      this.layoutItem.setTitle(this.descriptionField.getText());
      this.layoutItem.setCustomIcon(this.currentIcon);
      applyToItem(this.layoutItem);
    }

    /**
     * Each branch tests a different source, so a single event runs at most one of them.
     */
    @Override
    public void actionPerformed(ActionEvent ae)
    {
      // Seeds the chooser with the item's current icon, wrapping a plain Icon in a new
      // CustomOrBuiltinIcon; an accepted non-null choice is stored at once in both currentIcon and
      // the item.
      if (ae.getSource() == this.selectButton) {
        IconChooserDialog dialog = new IconChooserDialog();
        if (this.layoutItem.getIcon() != null)
        {
          if ((this.layoutItem.getIcon() instanceof CustomOrBuiltinIcon))
          {
            dialog.setSelectedIcon((CustomOrBuiltinIcon)this.layoutItem.getIcon());
          } else {
            CustomOrBuiltinIcon icon = new CustomOrBuiltinIcon();
            icon.setIcon(this.layoutItem.getIcon());
            dialog.setSelectedIcon(icon);
          }
        }
        dialog.setModal(true);
        dialog.showRelativeTo(Client.getMainFrame());
        if ((dialog.isAccepted()) && (dialog.getFieldData() != null)) {
          this.currentIcon = dialog.getFieldData();
          this.layoutItem.setCustomIcon(this.currentIcon);
          this.iconImageLabel.setIcon(this.layoutItem.getIcon());
        }
      }

      if (ae.getSource() == this.defaultPreviewRadio) {
        this.customizeButton.setEnabled(false);
        updatePreview();
      }

      // Choosing custom with no custom image yet opens the chooser. If that is cancelled, the
      // selection falls back to default and Customize is disabled again, so the custom radio never
      // stays selected without an image.
      if (ae.getSource() == this.customPreviewRadio) {
        this.customizeButton.setEnabled(true);
        if ((this.customIcon == null) && (!chooseCustomIcon()))
        {
          this.defaultPreviewRadio.setSelected(true);
          this.customizeButton.setEnabled(false);
        }
        updatePreview();
      }

      if (ae.getSource() == this.reflectionCheckBox) {
        updatePreview();
      }

      if (ae.getSource() == this.customizeButton)
        chooseCustomIcon();
    }

    /**
     * Opens a modal chooser seeded with the item's current secondary icon. Returns true only when
     * the user accepts a non-null icon; that icon is stored in customIcon and in the item, and the
     * preview is redrawn. Otherwise nothing changes and false is returned.
     */
    public boolean chooseCustomIcon()
    {
      IconChooserDialog dialog = new IconChooserDialog();
      if (this.layoutItem.getSecondaryIcon() != null)
      {
        if ((this.layoutItem.getSecondaryIcon() instanceof CustomOrBuiltinIcon))
        {
          dialog.setSelectedIcon(this.layoutItem.getSecondaryIcon());
        }
        else
        {
          CustomOrBuiltinIcon icon = new CustomOrBuiltinIcon();
          icon.setIcon((Icon)this.layoutItem.getSecondaryIcon());
          dialog.setSelectedIcon(icon);
        }
      }
      dialog.setModal(true);
      dialog.showRelativeTo(Client.getMainFrame());
      if ((dialog.isAccepted()) && (dialog.getFieldData() != null)) {
        this.customIcon = dialog.getFieldData();
        this.layoutItem.setSecondaryIcon(dialog
          .getFieldData());
        updatePreview();
        return true;
      }
      return false;
    }

    /**
     * Writes the preview choice into the given item. With default selected, the secondary icon is
     * cleared and the primary icon is copied from this.layoutItem, which matters when the target
     * is workingItem. With custom selected, customIcon is used. The reflection checkbox sets
     * visibility in both cases.
     */
    public void applyToItem(CargoLayoutItem layoutItem) {
      if (this.defaultPreviewRadio.isSelected()) {
        layoutItem.setSecondaryIcon((CustomOrBuiltinIcon)null);
        layoutItem.setPrimaryIcon(this.layoutItem.getPrimaryIcon());
      } else {
        layoutItem.setSecondaryIcon(this.customIcon);
      }
      layoutItem.setVisible(this.reflectionCheckBox.isSelected());
    }

    /**
     * Pushes the widget state into workingItem and shows the icon that item then reports for
     * display.
     */
    public void updatePreview() {
      applyToItem(this.workingItem);
      Icon icon = this.workingItem.getDisplayIcon();
      this.previewImage.setIcon(icon);
      this.previewImage.repaint();
    }
  }

  /**
   * Control tab: a checkbox for the item's valid flag plus three grids. The views grid lists the
   * item's preference entries and is enabled only while the checkbox is ticked. The preferences
   * grid lists active entries whose slot is not already among those, and the filters grid lists
   * filter entries.
   */
  static class LayoutPanel extends JPanel
    implements ActionListener
  {
    public Sandbox sandbox;

    public UserOptionsMasterDialog dialog;

    public CargoLayoutItem layoutItem;

    public ExtJCheckBox includeSizeCheckBox;

    public LayoutItemGrid viewsGrid;

    public LayoutItemGrid preferencesGrid;

    public LayoutItemGrid filtersGrid;

    public LayoutPanel(Sandbox sandbox, UserOptionsMasterDialog dialog, CargoLayoutItem layoutItem)
    {
      this.sandbox = sandbox;
      this.dialog = dialog;
      this.layoutItem = layoutItem;

      setBorder(new EmptyBorder(6, 6, 6, 6));
      setLayout(new ExtGridBagLayout());

      ExtJTitledPanel viewsPanel = new ExtJTitledPanel();
      viewsPanel.setLayout(new ExtGridBagLayout());
      viewsPanel.setTitleFromBundle(LayoutItemPlugin.bundle, "Displayed_views");

      this.includeSizeCheckBox = new ExtJCheckBox(LayoutItemPlugin.bundle, "_Include_size_and_placement");
      // All three grids start on an empty iterator and get their real rows in loadFromItem.
      this.viewsGrid = new LayoutItemGrid(sandbox, new ExtIteratorAdapter(), true);
      this.viewsGrid.setVisibleRows(4);

      viewsPanel.add(this.includeSizeCheckBox, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, 11, 2, new Insets( 6, 6, 6, 6), 0, 0));

      viewsPanel.add(this.viewsGrid, new GridBagConstraints(0, 1, 1, 1, 1.0D, 1.0D, 11, 1, new Insets( 6, 6, 6, 6), 0, 0));

      ExtJTitledPanel preferencesPanel = new ExtJTitledPanel();
      preferencesPanel.setLayout(new ExtGridBagLayout());
      preferencesPanel.setTitleFromBundle(LayoutItemPlugin.bundle, "Preferences_for_non_views");

      this.preferencesGrid = new LayoutItemGrid(sandbox, new ExtIteratorAdapter(), true);
      this.preferencesGrid.setVisibleRows(4);
      preferencesPanel.add(this.preferencesGrid, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, 11, 1, new Insets( 6, 6, 6, 6), 0, 0));

      ExtJTitledPanel filtersPanel = new ExtJTitledPanel();
      filtersPanel.setLayout(new ExtGridBagLayout());
      filtersPanel.setTitleFromBundle(LayoutItemPlugin.bundle, "Filters");

      // Passing false selects the filter columns instead of the preference columns.
      this.filtersGrid = new LayoutItemGrid(sandbox, new ExtIteratorAdapter(), false);

      this.filtersGrid.setVisibleRows(4);

      filtersPanel.add(this.filtersGrid, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, 11, 1, new Insets( 6, 6, 6, 6), 0, 0));

      // The three titled panels stack vertically, each anchored NORTH with equal weights, so they
      // share spare space equally.
      add(viewsPanel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, 11, 1, new Insets( 6, 6, 6, 6), 0, 0));

      add(preferencesPanel, new GridBagConstraints(0, 1, 1, 1, 1.0D, 1.0D, 11, 1, new Insets( 6, 6, 6, 6), 0, 0));

      add(filtersPanel, new GridBagConstraints(0, 2, 1, 1, 1.0D, 1.0D, 11, 1, new Insets( 6, 6, 6, 6), 0, 0));

      loadFromItem();
      updateEnabledState();
      // The listener is attached last, after the grids exist and the enabled state has been set.
      this.includeSizeCheckBox.addActionListener(this);
    }

    /**
     * Replaces each grid's rows with fresh iterators over the item's current lists. The
     * preferences grid filters active entries through NotInListCriteria, so an entry whose slot
     * already appears in getPrefEntries shows only in the views grid.
     */
    public void loadFromItem() {
      this.includeSizeCheckBox.setSelected(this.layoutItem.isValid());

      this.viewsGrid.setIterator(
        this.layoutItem.getPrefEntries().extendedIterator());

      this.preferencesGrid.setIterator(
        new CriteriaExtIterator(this.layoutItem
        .getActivePrefEntries().extendedIterator(), new NotInListCriteria(this.layoutItem.getPrefEntries())));

      this.filtersGrid.setIterator(
        this.layoutItem.getFilterEntries().extendedIterator());
    }

    /**
     * Runs after every reload and every checkbox click; the views grid is editable only while the
     * include-size box is ticked.
     */
    private void updateEnabledState() {
      this.viewsGrid.setEnabled(this.includeSizeCheckBox.isSelected());
    }

    /**
     * Stores the checkbox in the item's valid flag, then calls commitEdits on each grid; the row
     * objects are the entries from the item's own lists, which the column setValue methods change
     * in place.
     */
    public void saveToItem() {
      this.layoutItem.setValid(this.includeSizeCheckBox.isSelected());

      this.viewsGrid.commitEdits();
      this.preferencesGrid.commitEdits();
      this.filtersGrid.commitEdits();
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
      if (ae.getSource() == this.includeSizeCheckBox)
        updateEnabledState();
    }

    /**
     * Grid over entry objects read through an IteratorIndexer; its three columns are chosen at
     * construction for either preference entries or filter entries. Rows are never replaced
     * through setRowObject, so edits reach the entries only through the column objects.
     */
    static class LayoutItemGrid extends RowObjectGrid
    {
      public ArrayList columns;

      public IteratorIndexer indexer;

      public LayoutItemGrid(Sandbox sandbox, ExtIterator iterator, boolean usePreferences)
      {
        super(false, true);
        this.indexer = new IteratorIndexer(iterator);
        this.columns = new ArrayList();
        if (usePreferences) {
          this.columns.add(new UsePreferenceColumn());
          this.columns.add(new PreferenceCategoryColumn());
          this.columns.add(new PreferenceColumn(sandbox));
        }
        else {
          this.columns.add(new UseFilterColumn());
          this.columns.add(new FilterCategoryColumn());
          this.columns.add(new FilterColumn(sandbox));
        }

        GridColumnModel model = getGridColumnModel();
        model.moveColumn(0, 56);
        model.moveColumn(1, 184);
        model.moveColumn(2, 184);
        setColumnCount(3);
        setFillColumn(2);
      }

      /**
       * Swaps in a new indexer over the given iterator and repaints, so the rows follow the latest
       * lists.
       */
      public void setIterator(ExtIterator iterator) {
        this.indexer = new IteratorIndexer(iterator);
        repaint();
      }

      @Override
      public Object getRowObject(int rowIndex)
      {
        return this.indexer.getItem(rowIndex);
      }

      /**
       * Does nothing; the grid never replaces its row objects.
       */
      @Override
      public void setRowObject(int rowIndex, Object rowObject)
      {
      }

      /**
       * Reports one row more than the indexer holds, so 3 entries give 4 rows.
       */
      @Override
      public int getNumRows()
      {
        return this.indexer.size() + 1;
      }

      /**
       * An index beyond the column list yields null instead of throwing.
       */
      @Override
      public RowObjectGrid.ColumnObject getColumnObject(int columnIndex) {
        if (columnIndex < this.columns.size()) {
          return (RowObjectGrid.ColumnObject)this.columns.get(columnIndex);
        }
        return null;
      }

      @Override
      public int getNumColumns() {
        return this.columns.size();
      }

      /**
       * Returns null, so no new entry is created from the grid.
       */
      @Override
      public Object createRowObject() {
        return null;
      }

      /**
       * Include column for preference entries: a Boolean cell bound to the entry's active flag.
       */
      public static class UsePreferenceColumn extends RowObjectGrid.ColumnObject {
        public UsePreferenceColumn() {
          super(LayoutItemPlugin.bundle, "Include", null);
          setHelpText("fldOther.dlgOptions.modLayouts.Include");
        }

        /**
         * Only Boolean values are applied; anything else leaves the entry unchanged and returns
         * false.
         */
        @Override
        public boolean setValue(Object rowObject, Object value) {
          CargoLayoutItem.PrefEntry entry = (CargoLayoutItem.PrefEntry)rowObject;
          if ((value instanceof Boolean)) {
            entry.setActive(((Boolean)value).booleanValue());
            return true;
          }
          return false;
        }

        @Override
        public Object getValue(Object rowObject) {
          CargoLayoutItem.PrefEntry entry = (CargoLayoutItem.PrefEntry)rowObject;
          return new Boolean(entry.isActive());
        }
      }

      /**
       * Applies the same Boolean rule as UsePreferenceColumn, but to filter entries.
       */
      public static class UseFilterColumn extends RowObjectGrid.ColumnObject {
        public UseFilterColumn() {
          super(LayoutItemPlugin.bundle, "Include", null);
          setHelpText("fldOther.dlgOptions.modLayouts.Include");
        }

        @Override
        public boolean setValue(Object rowObject, Object value) {
          CargoLayoutItem.FilterEntry entry = (CargoLayoutItem.FilterEntry)rowObject;
          if ((value instanceof Boolean)) {
            entry.setActive(((Boolean)value).booleanValue());
            return true;
          }
          return false;
        }

        @Override
        public Object getValue(Object rowObject) {
          CargoLayoutItem.FilterEntry entry = (CargoLayoutItem.FilterEntry)rowObject;
          return new Boolean(entry.isActive());
        }
      }

      /**
       * Read-only label column: entries with a key use the view pattern and the rest use the
       * preferences pattern, with the entry label passed as argument 0 to MessageFormat.
       */
      public static class PreferenceCategoryColumn extends RowObjectGrid.ColumnObject {
        public PreferenceCategoryColumn() {
          super(LayoutItemPlugin.bundle, "Category", null);
          setHelpText("fldOther.dlgOptions.modLayouts.Category");
        }

        @Override
        public boolean isEditable(Object rowObject) {
          return false;
        }

        @Override
        public Object getValue(Object rowObject) {
          CargoLayoutItem.PrefEntry entry = (CargoLayoutItem.PrefEntry)rowObject;
          return MessageFormat.format(
            entry.getKey() != null ? LayoutItemPlugin.bundle
            .getString("_0_View") : 
            LayoutItemPlugin.bundle
            .getString("_0_Preferences"), 
            entry.getLabel());
        }
      }

      /**
       * Read-only: formats the filters pattern with the category name, so the entry's category
       * must be a valid index into FieldListProvider.categoryNames.
       */
      public static class FilterCategoryColumn extends RowObjectGrid.ColumnObject {
        public FilterCategoryColumn() {
          super(LayoutItemPlugin.bundle, "Category", null);
          setHelpText("fldOther.dlgOptions.modLayouts.Category");
        }

        @Override
        public boolean isEditable(Object rowObject) {
          return false;
        }

        @Override
        public Object getValue(Object rowObject) {
          String text = LayoutItemPlugin.bundle.getString("_0_Filters");
          CargoLayoutItem.FilterEntry entry = (CargoLayoutItem.FilterEntry)rowObject;
          return MessageFormat.format(text, FieldListProvider.categoryNames[entry.getCategory()]);
        }
      }

      /**
       * Preference column: shows the entry's chosen PreferenceItem and edits it through a combo
       * box listing the preferences for the entry's slot and option flag.
       */
      public static class PreferenceColumn extends RowObjectGrid.ColumnObject
      {
        public Sandbox sandbox;

        public GridCellComboBoxRenderer comboRenderer;

        public PreferenceColumn(Sandbox sandbox)
        {
          super(LayoutItemPlugin.bundle, "Preference", null);
          setHelpText("fldOther.dlgOptions.modLayouts.Preference");

          this.sandbox = sandbox;
        }

        /**
         * Null or blank text, for example "  " which trims to length 0, clears the item. Other
         * text is looked up by name in the entry's preference list; an unknown name returns false
         * and leaves the entry unchanged.
         */
        @Override
        public boolean setValue(Object rowObject, Object aValue) {
          CargoLayoutItem.PrefEntry entry = (CargoLayoutItem.PrefEntry)rowObject;
          if ((aValue == null) || (aValue.toString().trim().length() == 0))
          {
            entry.setItem((PreferenceItem)null);
          } else {
            PreferenceList list = Client.getUserContext().getViewPreferences().getPreferenceList(
              entry.getSlot(), 
              entry.getOptionFlag());
            PreferenceItem item = list.getByName(aValue.toString());
            if (item == null) {
              return false;
            }
            entry.setItem(item);
          }
          return true;
        }

        @Override
        public Object getValue(Object rowObject) {
          CargoLayoutItem.PrefEntry entry = (CargoLayoutItem.PrefEntry)rowObject;

          return entry.getItem();
        }

        /**
         * Builds the combo model from the same list that setValue searches, restricted by the
         * workspace's allowed criteria when a workspace exists and given null otherwise.
         */
        @Override
        public GridCellEditor createCellEditor(RowObjectGrid grid, int row, int column, Object rowObject)
        {
          CargoLayoutItem.PrefEntry entry = (CargoLayoutItem.PrefEntry)rowObject;
          PreferenceList list = Client.getUserContext().getViewPreferences().getPreferenceList(
            entry.getSlot(), 
            entry.getOptionFlag());
          Workspace workspace = this.sandbox.getWorkspace();
          return new GridCellComboBoxEditor(list.createListModel(workspace != null ? workspace.createAllowedCriteria() : null));
        }

        /**
         * One renderer is created on first use and shared by every row.
         */
        @Override
        public GridCellRenderer createCellRenderer(RowObjectGrid grid, int row, int column, Object rowObject)
        {
          if (this.comboRenderer == null) {
            this.comboRenderer = new GridCellComboBoxRenderer();
          }
          return this.comboRenderer;
        }
      }

      /**
       * Filter column: shows the entry's filter or a marker for several fields, and edits through
       * a MultiFilterGridCellEditor.
       */
      public static class FilterColumn
        extends RowObjectGrid.ColumnObject
      {
        public Sandbox sandbox;

        public GridCellWithButtonRenderer buttonRenderer;

        public FilterColumn(Sandbox sandbox)
        {
          super(LayoutItemPlugin.bundle, "Filter", null);
          setHelpText("fldOther.dlgOptions.modLayouts.Filter");

          this.sandbox = sandbox;
        }

        /**
         * Accepts null or blank to clear, a FilterField directly, or text naming a field in the
         * provider for the entry's category. Text that matches nothing, or matches a field that is
         * not a FilterField, returns false and leaves the entry unchanged.
         */
        @Override
        public boolean setValue(Object rowObject, Object aValue) {
          CargoLayoutItem.FilterEntry entry = (CargoLayoutItem.FilterEntry)rowObject;
          if ((aValue == null) || (aValue.toString().trim().length() == 0))
          {
            entry.setFilter((FilterField)null);
          } else {
            if ((aValue instanceof FilterField)) {
              entry.setFilter((FilterField)aValue);
              return true;
            }
            FieldListProvider provider = this.sandbox.getFieldListProvider(entry.getCategory());
            Field field = provider.findField(aValue.toString(), null);
            if ((field == null) || (!(field instanceof FilterField))) {
              return false;
            }
            entry.setFilter((FilterField)field);
          }
          return true;
        }

        /**
         * With more than one field the localized multiple marker is shown; with one field or none,
         * the single filter or null. For example, two fields show the marker even when getFilter
         * is set.
         */
        @Override
        public Object getValue(Object rowObject) {
          CargoLayoutItem.FilterEntry entry = (CargoLayoutItem.FilterEntry)rowObject;

          return 
            entry.getFields().size() > 1 ? LayoutItemPlugin.bundle
            .getString("_Multiple_") : 
            entry.getFilter() != null ? entry.getFilter() : null;
        }

        @Override
        public GridCellEditor createCellEditor(RowObjectGrid grid, int row, int column, Object rowObject)
        {
          // The editor gets the sandbox, the entry's option list, its current fields and the field
          // provider for its category.
          CargoLayoutItem.FilterEntry entry = (CargoLayoutItem.FilterEntry)rowObject;
          FieldListProvider provider = this.sandbox.getFieldListProvider(entry.getCategory());
          return new MultiFilterGridCellEditor(this.sandbox, entry.getOptionList(this.sandbox), entry.getFields(), provider);
        }

        /**
         * The renderer wraps a combo renderer with a button; it is created once and shared by
         * every row.
         */
        @Override
        public GridCellRenderer createCellRenderer(RowObjectGrid grid, int row, int column, Object rowObject) {
          if (this.buttonRenderer == null) {
            this.buttonRenderer = new GridCellWithButtonRenderer(new GridCellComboBoxRenderer());
          }
          return this.buttonRenderer;
        }
      }
    }

    /**
     * Accepts a PrefEntry only if no entry in the given list has the same slot. Any other object
     * is rejected, and an empty list accepts every PrefEntry. Slots are compared with ==.
     */
    class NotInListCriteria implements Criteria {
      public List entries;

      public NotInListCriteria(List entries) {
        this.entries = entries;
      }

      @Override
      public boolean accepts(Object object) {
        if ((object instanceof CargoLayoutItem.PrefEntry)) {
          CargoLayoutItem.PrefEntry teste = (CargoLayoutItem.PrefEntry)object;
          for (Iterator it = this.entries.iterator(); it.hasNext(); ) {
            CargoLayoutItem.PrefEntry entry = (CargoLayoutItem.PrefEntry)it.next();
            if (teste.getSlot() == entry.getSlot()) {
              return false;
            }
          }
          return true;
        }

        return false;
      }

      /**
       * The copy shares the same list, so later changes to that list affect both.
       */
      @Override
      public Object clone() {
        return new NotInListCriteria(this.entries);
      }
    }
  }
}
