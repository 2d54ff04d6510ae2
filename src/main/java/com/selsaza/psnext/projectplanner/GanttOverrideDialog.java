/*
 * Lets the user set Gantt overrides on several tasks or projects at once. The constructor walks
 * the providers and keeps only the override parts, and the field list provider, that every Task or
 * Project shares. It fills any missing part with a default so each tab has something to edit, and
 * only then builds the tabs, whose constructors read those parts. Each tab pairs a tri-state
 * checkbox, which starts MIXED, with an editor that is enabled only while the box is CHECKED. On
 * OK, CHECKED copies the edited part into every provider, UNCHECKED clears it, and MIXED leaves
 * each provider's own value alone, all inside one change-manager change.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FontColorPanel;
import com.selsaza.psnext.util.FontPanel;
import com.selsaza.psnext.util.JTriStateCheckBox;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class displays Gantt override attributes.
 */

public class GanttOverrideDialog
    extends ExtJDialog implements ActionListener, ChangeListener {
  /**
   * Shared by every instance; supplies the title, button, tab and toggle texts by key.
   */
  public static ResourceBundle bundle = ExtResourceBundle.loadBundle("projectplanner.GanttOverrideDialog");

  /**
   * Used to look up field list providers, to group the edits into one change and to fire the
   * change event.
   */
  public Sandbox sandbox;

  /**
   * Walked twice, once in the constructor and once on OK, with reset() before each pass; entries
   * that are neither Task nor Project are skipped both times.
   */
  private ExtIterator providers;
  /**
   * The field list provider shared by all Task and Project entries, or null once two of them
   * differ; passed to the symbol and label grids.
   */
  private FieldListProvider listProvider;
  /**
   * Working copy edited by the tabs; after the constructor none of its five parts is null.
   */
  private GanttOverride override;

  private JPanel contentPanel = new JPanel();
  private ExtGridBagLayout gridBagLayout = new ExtGridBagLayout();
  private ExtJTabbedPane tabbedPane = new ExtJTabbedPane();

  private JPanel buttonPanel = new JPanel();
  private GridLayout buttonLayout = new GridLayout();

  private ExtJButton okButton = new ExtJButton();
  private ExtJButton helpButton = new ExtJButton();
  private ExtJButton cancelButton = new ExtJButton();

  /**
   * Created in buildUi and read back in actionPerformed when OK is pressed.
   */
  private TextTabPanel textPanel;
  private BarTabPanel barPanel;
  private SymbolTabPanel symbolPanel;
  private LabelTabPanel labelPanel;

  private Border border;

  /**
   * Creates a GanttOverrideDialog object for the specified project or list of tasks.
   *
   * @param sandbox   the sandbox
   * @param providers List of project or tasks to assign Gantt override attributes
   */

  public GanttOverrideDialog(Sandbox sandbox, ExtIterator providers) {
    // Modal dialog owned by the application's main frame.
    super(Util.getMainFrame(), true);
    this.sandbox = sandbox;
    this.providers = providers;

    // determine the override settings common to all projects or tasks
    listProvider = null;
    override = null;

    FieldDataProvider provider;
    boolean first = true;

    // Rewinds the iterator so the scan starts at the first provider even if the caller already
    // walked it.
    providers.reset();

    while (providers.hasNext()) {
      provider = (FieldDataProvider) providers.next();

      GanttOverride go = null;

      if (provider instanceof Task) {
        go = ((Task) provider).getGanttOverride();
      } else if (provider instanceof Project) {
        go = ((Project) provider).getGanttOverride();
      } else {
        continue;
      }

      // The first provider's override is cloned, so edits made in the dialog don't reach that
      // provider until OK is pressed.
      if (first) {
        listProvider = provider.getFieldListProvider(sandbox);

        override = (go == null) ? null : (GanttOverride) go.clone();

        first = false;
      } else {
        // Compared by identity; once cleared it stays null for the rest of the loop.
        if ((listProvider != null) && (listProvider != provider.getFieldListProvider(sandbox))) {
          listProvider = null;
        }

        // A provider without any override means no part is common, and the else-if below keeps
        // override null for all later providers. Example: of three tasks the second has none, so
        // override is null after it, the third is ignored, and the defaults below are used.
        if (go == null) {
          override = null;
        } else if (override != null) {
          // Each part survives only while it equals the same part of every later provider.
          // Example: two tasks with equal bar styles but different text styles keep barStyle and
          // drop textStyle.
          if ((override.textStyle != null) && (!override.textStyle.equals(go.textStyle))) {
            override.textStyle = null;
          }

          if ((override.barStyle != null) && (!override.barStyle.equals(go.barStyle))) {
            override.barStyle = null;
          }

          if ((override.symbolStyle != null) && (!override.symbolStyle.equals(go.symbolStyle))) {
            override.symbolStyle = null;
          }

          if ((override.labelStyle != null) && (!override.labelStyle.equals(go.labelStyle))) {
            override.labelStyle = null;
          }

          if ((override.font != null) && (!override.font.equals(go.font))) {
            override.font = null;
          }
        }
      }
    }

    // Reached when the first provider had no override, a later one lacked it, or no Task or
    // Project was found.
    if (override == null) {
      override = new GanttOverride();
    }

    // make sure all override styles are defined for the override UI

    if (override.textStyle == null) {
      // The defaults are required because the tab panel constructors dereference these parts;
      // leaving one null would throw a NullPointerException in buildUi.
      override.textStyle = new GanttTextStyle.LevelStyle();
    }

    if (override.barStyle == null) {
      override.barStyle = new GanttBarStyle.RegionSet(false);
    }

    if (override.symbolStyle == null) {
      override.symbolStyle = new GanttSymbolStyle.FieldSymbolSet();
    }

    if (override.labelStyle == null) {
      override.labelStyle = new GanttLabelStyle.FieldSet();
    }

    if (override.font == null) {
      // Fallback font that the label tab's FontPanel shows when the providers share no font.
      override.font = new Font("SansSerif", Font.PLAIN, 12);
    }

    // build UI

    buildUi();

    setSize(Util.dialogSize(70, 25));

    // The dialog handles its own button clicks and tab switches.
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    helpButton.addActionListener(this);
    tabbedPane.addChangeListener(this);

    // Sets the initial help page.
    getFieldData();
  }

  /**
   * Builds the UI components of this GanttOverrideDialog object.
   */

  private void buildUi() {
    // Lays out the tabs above a right-aligned button row; the tab order is text, bar, symbol,
    // label.
    this.setBundleTitle(bundle, "GanttOverrideTitle");

    border = BorderFactory.createEmptyBorder(6, 6, 6, 6);
    contentPanel.setBorder(border);
    contentPanel.setLayout(gridBagLayout);
    getContentPane().add(contentPanel, BorderLayout.CENTER);

    okButton.setBundleText(bundle, "OkBtn");
    helpButton.setBundleText(bundle, "HelpBtn");
    cancelButton.setToolTipText("");
    cancelButton.setBundleText(bundle, "CancelBtn");

    // Three equal columns for OK, Cancel and Help, 12 pixels apart.
    buttonLayout.setColumns(3);
    buttonLayout.setHgap(12);

    buttonPanel.setLayout(buttonLayout);
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);
    buttonPanel.add(helpButton);

    textPanel = new TextTabPanel();
    barPanel = new BarTabPanel();
    symbolPanel = new SymbolTabPanel();
    labelPanel = new LabelTabPanel();

    tabbedPane.appendBundleTab(bundle, "TextTab", textPanel);
    tabbedPane.appendBundleTab(bundle, "BarTab", barPanel);
    tabbedPane.appendBundleTab(bundle, "SymbolTab", symbolPanel);
    tabbedPane.appendBundleTab(bundle, "LabelTab", labelPanel);

    // The tabbed pane in row 0 takes all extra space; the button row in row 1 keeps its natural
    // size at the east edge.
    contentPanel.add(tabbedPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
        , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));

    contentPanel.add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
  }

  /**
   * This event is generated when a button is clicked.
   *
   * @param event ActionEvent instance contains all the information about the event
   */

  public void actionPerformed(ActionEvent event) {
    if (event.getSource() == okButton) // OK pressed
    {
      // The text tab edits through a FontColorPanel, so its selection is copied into the working
      // textStyle before it is distributed.
      override.textStyle.setFont(TextTabPanel.getColorPanel(textPanel).getSelectedFont());
      override.textStyle.setColor(TextTabPanel.getColorPanel(textPanel).getSelectedForeground());
      override.textStyle.setBackgroundColor(TextTabPanel.getColorPanel(textPanel).getSelectedBackground());

      // Read whatever the font toggle state; it is applied only to providers when that toggle is
      // CHECKED. The bar, symbol and label parts are taken from the working override as they
      // stand.
      override.font = LabelTabPanel.getFontPanel(labelPanel).getCurrentFont();

      // Groups all provider updates into one change, closed after the loop.
      sandbox.getChangeManager().beginChange("GanttOverride", 218);

      // Becomes true when any part is set or cleared on any provider, and decides whether the
      // change event fires.
      boolean overridesChanged = false;

      providers.reset();

      while (providers.hasNext()) {
        FieldDataProvider provider = (FieldDataProvider) providers.next();

        GanttOverride go = null;

        if (provider instanceof Task) {
          go = ((Task) provider).getGanttOverride();
        } else if (provider instanceof Project) {
          go = ((Project) provider).getGanttOverride();
        } else {
          continue;
        }

        // Each part follows the same rule. CHECKED creates an override if the provider has none
        // and stores a clone, so providers don't share one mutable object. UNCHECKED clears the
        // part only if the provider has an override. MIXED leaves the provider's part untouched.
        if (TextTabPanel.getToggle(textPanel).getState() == JTriStateCheckBox.CHECKED) {
          if (go == null) {
            go = new GanttOverride();
          }

          go.textStyle = (GanttTextStyle.LevelStyle) override.textStyle.clone();
          overridesChanged = true;
        } else if ((TextTabPanel.getToggle(textPanel).getState() == JTriStateCheckBox.UNCHECKED) && (go != null)) {
          go.textStyle = null;
          overridesChanged = true;
        }

        // Bar part, same rule as the text part.
        if (BarTabPanel.getToggle(barPanel).getState() == JTriStateCheckBox.CHECKED) {
          if (go == null) {
            go = new GanttOverride();
          }

          go.barStyle = (GanttBarStyle.RegionSet) override.barStyle.clone();
          overridesChanged = true;
        } else if ((BarTabPanel.getToggle(barPanel).getState() == JTriStateCheckBox.UNCHECKED) && (go != null)) {
          go.barStyle = null;
          overridesChanged = true;
        }

        // Symbol part, same rule as the text part.
        if (SymbolTabPanel.getToggle(symbolPanel).getState() == JTriStateCheckBox.CHECKED) {
          if (go == null) {
            go = new GanttOverride();
          }

          go.symbolStyle = (GanttSymbolStyle.FieldSymbolSet) override.symbolStyle.clone();
          overridesChanged = true;
        } else if ((SymbolTabPanel.getToggle(symbolPanel).getState() == JTriStateCheckBox.UNCHECKED) && (go != null)) {
          go.symbolStyle = null;
          overridesChanged = true;
        }

        // Label field part, governed by the label toggle only.
        if (LabelTabPanel.getLabelToggle(labelPanel).getState() == JTriStateCheckBox.CHECKED) {
          if (go == null) {
            go = new GanttOverride();
          }

          go.labelStyle = (GanttLabelStyle.FieldSet) override.labelStyle.clone();
          overridesChanged = true;
        } else if ((LabelTabPanel.getLabelToggle(labelPanel).getState() == JTriStateCheckBox.UNCHECKED) && (go != null)) {
          go.labelStyle = null;
          overridesChanged = true;
        }

        // Font part, governed by its own toggle, separate from the label fields.
        if (LabelTabPanel.getFontToggle(labelPanel).getState() == JTriStateCheckBox.CHECKED) {
          if (go == null) {
            go = new GanttOverride();
          }

          // Shared by reference rather than cloned; java.awt.Font is immutable.
          go.font = override.font;
          overridesChanged = true;
        } else if ((LabelTabPanel.getFontToggle(labelPanel).getState() == JTriStateCheckBox.UNCHECKED) && (go != null)) {
          go.font = null;
          overridesChanged = true;
        }

        // Runs for every Task and Project, even when all toggles are MIXED; go may then be null,
        // or an override whose parts were all cleared, and it is stored as it is.
        if (provider instanceof Task) {
          ((Task) provider).setGanttOverride(go);
          ((Task) provider).markChanged();
        } else if (provider instanceof Project) {
          ((Project) provider).setGanttOverride(go);
          ((Project) provider).markChanged();
        }
      }

      // Closes the change opened before the loop.
      sandbox.getChangeManager().endChange();

      // The dialog is disposed before the event fires, so listeners react after it has closed.
      dispose(); // close the dialog

      if (overridesChanged) {
        // Fired only when some part was set or cleared; the source is this dialog.
        sandbox.getEventDispatcher().fireEvent(this, 218); // notify that the Gantt overrides changed
      }
    } else if (event.getSource() == cancelButton) // Cancel pressed
    {
      dispose(); // close the dialog
    } else if (event.getSource() == helpButton) // Help pressed
    {
      showHelp();
    }
  }

  /**
   * This event is generated when the state of a tab is changed.
   *
   * @param event ChangeEvent instance
   */

  public void stateChanged(ChangeEvent event) {
    // Any tab switch refreshes the help page.
    if (event.getSource() == tabbedPane) {
      getFieldData();
    }
  }

  /**
   * Sets the help topic of this dialog.
   */

  public void getFieldData() {
    // One help page serves every tab.
    setHelpPage("dlgGanttOverrides");
  }

  /**
   * Used by the inner tab panels while they are constructed, after the constructor has filled
   * every part.
   */
  public static GanttOverride getOverride(GanttOverrideDialog dialog) {
    return dialog.override;
  }

  /**
   * May return null when the providers use different field list providers.
   */
  public static FieldListProvider getListProvider(GanttOverrideDialog dialog) {
    return dialog.listProvider;
  }

  /**
   * This class is the tab panel to assign text format override.
   */

  class TextTabPanel
      extends JPanel implements ActionListener {
    private JTriStateCheckBox toggle = new JTriStateCheckBox(true, true);
    private FontColorPanel colorPanel;

    /**
     * Initialised from the working textStyle, which the constructor has made non-null.
     */
    public TextTabPanel() {
      colorPanel = new FontColorPanel(getOverride(GanttOverrideDialog.this).textStyle.getFont(),
          getOverride(GanttOverrideDialog.this).textStyle.getColor(), getOverride(GanttOverrideDialog.this).textStyle.getBackgroundColor());

      toggle.setBundleText(bundle, "OverrideTextBtn");
      // Starts MIXED even when all providers share a text style, so pressing OK without touching
      // the box changes nothing for this part.
      toggle.setState(JTriStateCheckBox.MIXED);

      // The editor stays disabled until the toggle is CHECKED.
      Util.setComponentsEnabled(false, colorPanel);

      setLayout(new ExtGridBagLayout());

      add(toggle, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
          GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

      // A left inset of 24 indents the editor under its toggle.
      add(colorPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
          GridBagConstraints.BOTH, new Insets(6, 24, 6, 6), 0, 0));

      toggle.addActionListener(this);
    }

    /**
     * This event is generated when the toggle checkbox in the tab is clicked.
     *
     * @param event ActionEvent instance contains all the information about the event
     */

    public void actionPerformed(ActionEvent event) {
      if (event.getSource() == toggle)
      // toggle the state of the color panel according to toggle checkbox
      {
        // Any state other than CHECKED, including MIXED, disables the editor.
        Util.setComponentsEnabled(toggle.getState() == JTriStateCheckBox.CHECKED, colorPanel);
      }
    }

    /**
     * Read by the dialog's OK handling to decide the text part.
     */
    public static JTriStateCheckBox getToggle(TextTabPanel textTabPanel) {
      return textTabPanel.toggle;
    }

    /**
     * Read on OK to copy the selected font and colours.
     */
    public static FontColorPanel getColorPanel(TextTabPanel textTabPanel) {
      return textTabPanel.colorPanel;
    }
  }

  /**
   * This class is the tab panel to assign bar format override.
   */

  class BarTabPanel
      extends JPanel implements ActionListener {
    private JTriStateCheckBox toggle = new JTriStateCheckBox(true, true);
    private GanttBarGrid barGrid;

    public BarTabPanel() {
      // The bar grid is built on the working barStyle.
      barGrid = new GanttBarGrid(getOverride(GanttOverrideDialog.this).barStyle);

      toggle.setBundleText(bundle, "OverrideBarBtn");
      toggle.setState(JTriStateCheckBox.MIXED);

      // Disabled until the toggle is CHECKED.
      barGrid.setEnabled(false);

      setLayout(new ExtGridBagLayout());

      add(toggle, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
          GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

      add(barGrid, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
          GridBagConstraints.BOTH, new Insets(6, 24, 6, 6), 0, 0));

      toggle.addActionListener(this);
    }

    /**
     * This event is generated when the toggle checkbox in the tab is clicked.
     *
     * @param event ActionEvent instance contains all the information about the event
     */

    public void actionPerformed(ActionEvent event) {
      if (event.getSource() == toggle) {
        // Enabled only while the toggle is CHECKED.
        barGrid.setEnabled(toggle.getState() == JTriStateCheckBox.CHECKED);
      }
    }

    /**
     * Read on OK to decide the bar part.
     */
    public static JTriStateCheckBox getToggle(BarTabPanel barTabPanel) {
      return barTabPanel.toggle;
    }
  }

  /**
   * This class is the tab panel to assign symbol override.
   */

  class SymbolTabPanel
      extends JPanel implements ActionListener {
    private JTriStateCheckBox toggle = new JTriStateCheckBox(true, true);
    private GanttSymbolGridPanel symbolGrid;

    public SymbolTabPanel() {
      // Receives the shared field list provider, which may be null when the providers differ.
      symbolGrid = new GanttSymbolGridPanel(sandbox, getListProvider(GanttOverrideDialog.this),
          getOverride(GanttOverrideDialog.this).symbolStyle);

      toggle.setBundleText(bundle, "OverrideSymbolBtn");
      toggle.setState(JTriStateCheckBox.MIXED);

      // Disabled until the toggle is CHECKED.
      Util.setComponentsEnabled(false, symbolGrid);

      setLayout(new ExtGridBagLayout());

      add(toggle, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
          GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

      add(symbolGrid, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
          GridBagConstraints.BOTH, new Insets(6, 24, 6, 6), 0, 0));

      toggle.addActionListener(this);
    }


    /**
     * This event is generated when the toggle checkbox in the tab is clicked.
     *
     * @param event ActionEvent instance contains all the information about the event
     */

    public void actionPerformed(ActionEvent event) {
      if (event.getSource() == toggle)
      // toggle the state of the symbolGrid according to toggle checkbox
      {
        // Any state other than CHECKED, including MIXED, disables the grid.
        Util.setComponentsEnabled(toggle.getState() == JTriStateCheckBox.CHECKED, symbolGrid);
      }
    }

    /**
     * Read on OK to decide the symbol part.
     */
    public static JTriStateCheckBox getToggle(SymbolTabPanel symbolTabPanel) {
      return symbolTabPanel.toggle;
    }
  }

  /**
   * This class is the tab panel to assign label override.
   */

  class LabelTabPanel
      extends JPanel implements ActionListener {
    /**
     * Two independent toggles, one for the label fields and one for the label font; each governs
     * its own part on OK.
     */
    private JTriStateCheckBox labelToggle = new JTriStateCheckBox(true, true);
    private GanttLabelGrid labelGrid;

    private JTriStateCheckBox fontToggle = new JTriStateCheckBox(true, true);
    private FontPanel fontPanel;

    public LabelTabPanel() {
      // Built on the working labelStyle, with the possibly null shared field list provider.
      labelGrid = new GanttLabelGrid(sandbox, getListProvider(GanttOverrideDialog.this),
          getOverride(GanttOverrideDialog.this).labelStyle);

      // getFont returns the working font, which the constructor has made non-null.
      fontPanel = new FontPanel(getOverride(GanttOverrideDialog.this).getFont());

      labelToggle.setBundleText(bundle, "OverrideLabelBtn");
      labelToggle.setState(JTriStateCheckBox.MIXED);

      labelGrid.setEnabled(false);

      fontToggle.setBundleText(bundle, "OverrideLabelFontBtn");
      fontToggle.setState(JTriStateCheckBox.MIXED);

      fontPanel.setEnabled(false);

      setLayout(new ExtGridBagLayout());

      add(labelToggle, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
          GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

      add(labelGrid, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
          GridBagConstraints.BOTH, new Insets(6, 24, 6, 6), 0, 0));

      add(fontToggle, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
          GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

      // A vertical weight of 0 keeps the font panel at its natural height, so the label grid takes
      // the extra height.
      add(fontPanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
          GridBagConstraints.BOTH, new Insets(6, 24, 6, 6), 0, 0));

      labelToggle.addActionListener(this);
      fontToggle.addActionListener(this);
    }


    /**
     * This event is generated when the toggle checkbox in the tab is clicked.
     *
     * @param event ActionEvent instance contains all the information about the event
     */

    public void actionPerformed(ActionEvent event) {
      // Each toggle enables only its own editor.
      if (event.getSource() == labelToggle) {
        labelGrid.setEnabled(labelToggle.getState() == JTriStateCheckBox.CHECKED);
      } else if (event.getSource() == fontToggle) {
        fontPanel.setEnabled(fontToggle.getState() == JTriStateCheckBox.CHECKED);
      }
    }

    /**
     * Read on OK to take the selected font.
     */
    public static FontPanel getFontPanel(LabelTabPanel labelTabPanel) {
      return labelTabPanel.fontPanel;
    }

    /**
     * Read on OK to decide the label field part.
     */
    public static JTriStateCheckBox getLabelToggle(LabelTabPanel labelTabPanel) {
      return labelTabPanel.labelToggle;
    }

    /**
     * Read on OK to decide the font part.
     */
    public static JTriStateCheckBox getFontToggle(LabelTabPanel labelTabPanel) {
      return labelTabPanel.fontToggle;
    }
  }
}
