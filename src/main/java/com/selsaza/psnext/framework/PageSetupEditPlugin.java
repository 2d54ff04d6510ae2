/*
 * Builds a tabbed Swing editor for a page-setup preference and copies values both ways between its
 * controls and that preference object. The constructor runs initialize once, which creates seven
 * tabs and wires the listeners that keep dependent controls enabled or selected. attachDialog
 * loads the preference into the controls. reset writes the controls back into the same preference,
 * but only while the preference is visible. setPreference swaps in another preference, reloads it,
 * and sets which controls are enabled. Margins are shown in display units through unitsScale, and
 * landscape rotates which stored side each margin field shows.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PSNextPageSetupDlg;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.PlainTimeZone;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.Paper;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts as the options-dialog plugin and also as the action listener for the date-range combo and
 * the two calendar buttons.
 */
public class PageSetupEditPlugin extends ExtJTabbedPane implements UserOptionsDialogPlugin, ActionListener {
    /**
     * Static, so it is loaded before the instance field initializers below read their combo item
     * labels from it.
     */
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.PageSetupEditPlugin");
    /**
     * The preference being edited. attachDialog reads it and may also fill in a missing header or
     * footer. reset writes the edited values back into this same object.
     */
    public PageSetupPreference preference;

    /**
     * Divisor that turns a raw margin value into display units, and the multiplier for the
     * reverse. initialize always replaces this starting value.
     */
    private int unitsScale = 100;
    private JPanel pagePanel = null;
    private JPanel paperPanel = new JPanel();
    private JPanel marginsPanel = new JPanel();
    private ExtJTitledPanel scalingPanel = new ExtJTitledPanel();
    private JPanel spreadsheetPanel= new JPanel();
    private ExtJTitledPanel orientationPanel= new ExtJTitledPanel();
    private JPanel extrasPanel = new JPanel();
    private ExtJLabel startRangeLabel = new ExtJLabel();
    private ExtJLabel finishRangeLabel = new ExtJLabel();
    private ExtJTextField startRangeField = new ExtJTextField();
    private ExtJTextField finishRangeField = new ExtJTextField();
    private ExtJButton startCalButton = new ExtJButton();
    private ExtJButton finishCalButton = new ExtJButton();
    private ExtJLabel dateRangeLabel = new ExtJLabel();
    /**
     * The item order is relied on: index 2 ("Specify") is the only one that enables the start and
     * finish controls, and the selected index is stored directly as preference.dateFormat.
     */
    private ExtJComboBox dateRangeCombo = new ExtJComboBox(new String[]{bundle.getString("Use_planner_preference"),
            bundle.getString("Entire_project"), bundle.getString("Specify")});
    private ExtJLabel lastPageLabel = new ExtJLabel();
    /**
     * The selected index is stored directly as preference.sortOrder, so the item order must match
     * that field's encoding.
     */
    private ExtJComboBox lastPageCombo = new ExtJComboBox(new String[]{bundle.getString("Extend_range_to_fill_the_last"),
            bundle.getString("Stop_output_at_the_finish")});
    private ExtJCheckBox stretchDateColumnsCheck = new ExtJCheckBox();
    private ExtJLabel fillLastPageLabel = new ExtJLabel();
    private ExtJTextField lastPageMaxScalingField = new ExtJTextField();
    private ExtJRadioButton portraitRadio = new ExtJRadioButton();
    private ExtJRadioButton landscapeRadio = new ExtJRadioButton();
    private ExtJRadioButton fitToRadio = new ExtJRadioButton();
    private ExtJRadioButton adjustToRadio = new ExtJRadioButton();
    private ExtJCheckBox doNotScaleCheck = new ExtJCheckBox();
    private ExtJTextField pagesTallField = new ExtJTextField();
    private ExtJTextField pagesWideField = new ExtJTextField();
    private ExtJTextField scaleField = new ExtJTextField();
    private ExtJLabel pagesWideLabel = new ExtJLabel();
    private ExtGridBagLayout scalingLayout = new ExtGridBagLayout();
    private ExtJLabel normalSizeLabel = new ExtJLabel();
    private ExtGridBagLayout marginsLayout = new ExtGridBagLayout();
    private ExtJLabel fillerLabel = new ExtJLabel();
    private ExtJLabel pagesTallLabel = new ExtJLabel();
    private JPanel headerFooterPanel = new JPanel();
    private ExtGridBagLayout headerFooterLayout = new ExtGridBagLayout();
    private ExtJLabel headerLabel = new ExtJLabel();
    private ExtJComboBox headerCombo = new ExtJComboBox();
    private ExtJLabel footerLabel = new ExtJLabel();
    private ExtJComboBox footerCombo = new ExtJComboBox();
    private ExtJRadioButton headerAllPagesRadio = new ExtJRadioButton();
    private ExtJRadioButton headerFirstPageRadio = new ExtJRadioButton();
    private ExtJRadioButton footerAllPagesRadio = new ExtJRadioButton();
    private ExtJRadioButton footerFirstPageRadio = new ExtJRadioButton();
    private ExtJLabel topLabel = new ExtJLabel();
    private ExtJTextField topField = new ExtJTextField();
    private ExtJLabel bottomLabel = new ExtJLabel();
    private ExtJTextField bottomField = new ExtJTextField();
    private ExtJTextField rightField = new ExtJTextField();
    private ExtJTextField leftField = new ExtJTextField();
    private ExtJLabel leftLabel = new ExtJLabel();
    private ExtJLabel rightLabel = new ExtJLabel();
    private ExtJLabel paperSizeLabel = new ExtJLabel();
    /**
     * Filled in initialize with MediaSizeName entries only, which is what lets reset cast the
     * selected item to MediaSizeName.
     */
    private ExtJComboBox paperSizeCombo = new ExtJComboBox();
    private String everyPage = bundle.getString("Every_Page");
    private ExtJLabel columnHeadersLabel = new ExtJLabel(bundle, "Column_Headers_");
    /**
     * Index 0, 1 and 2 map to preference.duplexMode values 2, 1 and 0 in attachDialog and reset.
     */
    private ExtJComboBox columnHeaderCombo = new ExtJComboBox(new String[]{everyPage, bundle.getString("Top_Page_Only"), bundle.getString("None")});
    private ExtJLabel rowHeadersLabel = new ExtJLabel(bundle, "Row_Headers_");
    /**
     * Index 0 ("Every Page") stores collation 2, and index 1 ("None") stores collation 0.
     */
    private ExtJComboBox rowHeaderCombo = new ExtJComboBox(new String[]{everyPage, bundle.getString("None")});
    private ExtJLabel frozenRowsLabel = new ExtJLabel(bundle, "Frozen_Rows_");
    /**
     * Index 0 stores flagT as true, and index 1 stores it as false.
     */
    private ExtJComboBox frozenRowCombo = new ExtJComboBox(new String[]{everyPage, bundle.getString("Top_Page_Only")});
    private ExtJLabel frozenColumnsLabel = new ExtJLabel(bundle, "Frozen_Columns_");
    /**
     * Index 0 stores flagU as true, and index 1 stores it as false.
     */
    private ExtJComboBox frozenColumnCombo = new ExtJComboBox(new String[]{everyPage, bundle.getString("Left_Page_Only")});
    private ExtJTitledPanel columnLimitsPanel = new ExtJTitledPanel();
    /**
     * These three radios correspond to preference.colorMode values 0, 1 and 2.
     */
    private ExtJRadioButton printAllRadio = new ExtJRadioButton();
    private ExtJRadioButton printVisibleRadio = new ExtJRadioButton();
    private ExtJRadioButton printFirstRadio = new ExtJRadioButton();
    /**
     * Holds preference.printSides, the column count used with the "Print first" choice.
     */
    private ExtJTextField printFirstField = new ExtJTextField();
    private JPanel bordersPanel = new JPanel();
    private ExtJCheckBox headerBorderCheck = new ExtJCheckBox();
    private ExtJCheckBox bodyBorderCheck = new ExtJCheckBox();
    private ExtJCheckBox footerBorderCheck = new ExtJCheckBox();
    private ExtJCheckBox showLegendCheck = new ExtJCheckBox();
    /**
     * Set by attachDialog. It is null until then, and again after setPreference, which attaches
     * null; refreshDialog does nothing while it is null.
     */
    private UserOptionsMasterDialog masterDialog = null;
    /**
     * Stored exactly as passed to the two-argument constructor, so it is null when the
     * one-argument constructor is used.
     */
    public PSNextPageSetupDlg pageSetupDialog = null;

    /**
     * Creates the plugin for the given preference.
     *
     * @param preference the user option preference
     */
    public PageSetupEditPlugin(PageSetupPreference preference) {
        // Delegates with no page-setup dialog, which leaves pageSetupDialog null.
        this(preference, null);
    }

    /**
     * Same as the one-argument constructor, but also keeps the given page-setup dialog, which may
     * be null.
     */
    public PageSetupEditPlugin(PageSetupPreference preference, PSNextPageSetupDlg dialog) {
        pageSetupDialog = dialog;
        this.preference = preference;
        try {
            // A failure is reported rather than thrown, so the caller still gets an object,
            // possibly with only part of its tabs built.
            initialize();
        } catch (Exception e) {
            ErrorProcessing.reportError(e, "Initialization of ForumOptionDialogPlugin failed");
        }
    }

    /**
     * Builds every tab once, wiring labels, button groups and listeners, and adds the tabs in
     * display order. It reads preference only to preselect the paper size. All other control
     * values are loaded later by attachDialog.
     */
    private void initialize() throws Exception {
        /* determine the corresponding scale for the user units */
        int hundredthsPerInch;
        String unitsLabel;

        try {
            // Any failure here, such as a missing key or text that is not an integer, falls
            // through to the defaults below.
            hundredthsPerInch = Integer.parseInt(bundle.getString("unitsPerHundredInchesFactor"));
            unitsLabel = bundle.getString("unitsLabel_Text");
        } catch (Throwable t) {
            hundredthsPerInch = 100;
            unitsLabel = "(in)";
        }
        // A zero or negative factor would make the division below fail or give a negative scale,
        // so it falls back to 100 as well.
        if (hundredthsPerInch <= 0) {
            hundredthsPerInch = 100;
            unitsLabel = "(in)";
        }
        // Integer division. With a factor of 100, unitsScale is 25400, so a raw margin of 50800 is
        // shown as 2. With a factor of 3, the quotient 846666.67 is truncated to 846666.
        unitsScale = 2540000 / hundredthsPerInch;

        scalingPanel.setTitleFromBundle(bundle, "Scaling");
        scalingPanel.setLayout(scalingLayout);
        adjustToRadio.bindBundle(bundle, "adjust_to");
        normalSizeLabel.setBundleText(bundle, "_of_normal_size");
        scaleField.setColumns(3);
        scaleField.bindResource(bundle, "tfScale");
        fitToRadio.bindBundle(bundle, "fit_to");
        doNotScaleCheck.setTextFromBundle(bundle, "Do_not_scale_header_or_footer");
        pagesWideLabel.setBundleText(bundle, "page_s_wide_by");
        pagesWideField.setColumns(3);
        pagesWideField.bindResource(bundle, "tfPagesWide");
        pagesTallField.setColumns(3);
        pagesTallField.bindResource(bundle, "tfPagesTall");
        pagesTallLabel.setBundleText(bundle, "page_s_tall");
        headerFooterPanel.setLayout(headerFooterLayout);
        headerFooterPanel.setBorder(BorderFactory.createEtchedBorder());
        headerLabel.setBundleText(bundle, "Header_");
        headerCombo.setName("cbHeader");
        headerLabel.setLabelFor(headerCombo);
        footerLabel.setBundleText(bundle, "Footer_");
        footerCombo.setName("cbFooter");
        footerLabel.setLabelFor(footerCombo);
        showLegendCheck.setTextFromBundle(bundle, "ShowLegend");
        headerAllPagesRadio.bindBundle(bundle, "All_Pages");
        headerFirstPageRadio.bindBundle(bundle, "First_Page_Only");
        footerAllPagesRadio.bindBundle(bundle, "All_Pages");
        footerFirstPageRadio.bindBundle(bundle, "First_Page_Only");
        spreadsheetPanel.setLayout(new ExtGridBagLayout());
        spreadsheetPanel.setBorder(BorderFactory.createEtchedBorder());

        paperSizeCombo.setName("cbPaperSizeOptions");
        paperSizeLabel.setBundleText(bundle, "Paper_size");
        paperSizeLabel.setLabelFor(paperSizeCombo);

        // Create a vector for paper sizes
        Vector v = new Vector(Arrays.asList(PagePrinter.getSupportedMedia()));

        final int size = v.size();

        // Shows a localized name for each paper entry, creating a new label for every cell it
        // renders.
        paperSizeCombo.setRenderer(new ListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                ExtJLabel renderer = new ExtJLabel();
                String mediaSizeName = PagePrinter.getMediaSizeName(value.toString());
                // An empty name means no bundle key applies, so the entry's own toString text is
                // shown instead.
                if (mediaSizeName.length() == 0) {
                    renderer.setText(value.toString());
                } else {
                    renderer.setBundleText(bundle, mediaSizeName);
                }
                return renderer;
            }
        });

        // Paper pre-selection
        boolean found = false;
        // The preference's current paper, used only to choose which combo entry starts selected.
        Paper paper = preference.resolvePaper(null);

        // Only MediaSizeName entries are added. The found flag keeps the first matching size
        // selected, even if later entries match too. If nothing matches, no explicit selection is
        // made here.
        for (int i = 0; i < size; ++i) {
            Media media = (Media) v.elementAt(i);
            if (media instanceof MediaSizeName) {
                paperSizeCombo.addItem(media);
                // MediaSize.getMediaSizeForName returns null for a name with no defined size, and
                // that null is passed to matchesPaper as is.
                MediaSize mediaSize = MediaSize.getMediaSizeForName(((MediaSizeName) media));
                if (!found && Util.matchesPaper(mediaSize, paper)) {
                    paperSizeCombo.setSelectedItem(media);
                    found = true;
                }
            }
        }

        // Paper panel
        paperPanel.setLayout(new GridBagLayout());
        paperPanel.setBorder(BorderFactory.createEtchedBorder());
        paperPanel.add(paperSizeLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 12, 0, 7), 0, 0));
        paperPanel.add(paperSizeCombo, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 5, 0, 0), 0, 0));
        // The glue takes all the extra space, which keeps the paper-size row pinned to the
        // top-left of the tab.
        paperPanel.add(Box.createGlue(), new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        marginsPanel.setLayout(marginsLayout);
        marginsPanel.setBorder(BorderFactory.createEtchedBorder());
        topLabel.setBundleText(bundle, "Top_");
        topField.setName("tfTop");
        topLabel.setLabelFor(topField);
        topField.setColumns(4);
        // Each margin row needs its own units label instance, because a Swing component can have
        // only one parent at a time.
        ExtJLabel unitsLabel1 = new ExtJLabel(bundle, "unitsLabel_Text");
        bottomLabel.setBundleText(bundle, "Bottom_");
        bottomField.setName("tfBottom");
        bottomLabel.setLabelFor(bottomField);
        bottomField.setColumns(4);
        ExtJLabel unitsLabel2 = new ExtJLabel(bundle, "unitsLabel_Text");
        rightLabel.setBundleText(bundle, "Right_");
        rightField.setName("tfRight");
        rightLabel.setLabelFor(rightField);
        rightField.setColumns(4);
        ExtJLabel unitsLabel3 = new ExtJLabel(bundle, "unitsLabel_Text");
        leftLabel.setBundleText(bundle, "Left_");
        leftField.setName("tfLeft");
        leftLabel.setLabelFor(leftField);
        leftField.setColumns(4);
        ExtJLabel unitsLabel4 = new ExtJLabel(bundle, "unitsLabel_Text");

        bordersPanel.setBorder(BorderFactory.createEtchedBorder());
        bordersPanel.setLayout(new ExtGridBagLayout());
        headerBorderCheck.setTextFromBundle(bundle, "H_eader");
        bodyBorderCheck.setTextFromBundle(bundle, "Bo_dy");
        footerBorderCheck.setTextFromBundle(bundle, "Foote_r");

        /* populate the headers combobox */
        Iterator i = Client.getUserOptions().getHeaderPreferenceList().iterator();
        DefaultComboBoxModel dcbm = (DefaultComboBoxModel) headerCombo.getModel();
        dcbm.addElement(bundle.getString("_none_"));
        while (i.hasNext()) dcbm.addElement(i.next());

        /* populate the footers combobox */
        i = Client.getUserOptions().getSecondaryHeaderPreferenceList().iterator();
        dcbm = (DefaultComboBoxModel) footerCombo.getModel();
        dcbm.addElement(bundle.getString("_none_"));
        while (i.hasNext()) dcbm.addElement(i.next());

        // The all-pages and first-page radios only make sense for a real header, so they are
        // enabled only when the selected index is above 0.
        headerCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                boolean enabled = getHeaderCombo(PageSetupEditPlugin.this).getSelectedIndex() > 0;
                getHeaderAllPagesRadio(PageSetupEditPlugin.this).setEnabled(enabled);
                getHeaderFirstPageRadio(PageSetupEditPlugin.this).setEnabled(enabled);
            }
        });
        // Same rule for the footer: its two radios are enabled only when an actual footer is
        // chosen.
        footerCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                boolean enabled = getFooterCombo(PageSetupEditPlugin.this).getSelectedIndex() > 0;
                getFooterAllPagesRadio(PageSetupEditPlugin.this).setEnabled(enabled);
                getFooterFirstPageRadio(PageSetupEditPlugin.this).setEnabled(enabled);
            }
        });

        // A text field fires an action event when Enter is pressed in it. Typing a page count and
        // pressing Enter therefore switches the scaling mode to "fit to".
        pagesTallField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                getFitToRadio(PageSetupEditPlugin.this).setSelected(true);
            }
        });
        pagesWideField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                getFitToRadio(PageSetupEditPlugin.this).setSelected(true);
            }
        });
        // Pressing Enter in the percentage field switches the scaling mode to "adjust to".
        scaleField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                getAdjustToRadio(PageSetupEditPlugin.this).setSelected(true);
            }
        });

        /* group up the radio buttons */
        ButtonGroup scaling = new ButtonGroup();
        ButtonGroup headerScaling = new ButtonGroup();
        ButtonGroup orientation = new ButtonGroup();
        ButtonGroup footerScaling = new ButtonGroup();
        scaling.add(fitToRadio);
        scaling.add(adjustToRadio);
        headerScaling.add(headerAllPagesRadio);
        headerScaling.add(headerFirstPageRadio);
        orientation.add(portraitRadio);
        orientation.add(landscapeRadio);
        footerScaling.add(footerAllPagesRadio);
        footerScaling.add(footerFirstPageRadio);

        columnHeaderCombo.setName("cbColumnHeader");
        rowHeaderCombo.setName("cbRowHeader");
        frozenRowCombo.setName("cbFrozenRow");
        frozenColumnCombo.setName("cbFrozenCol");

        columnHeadersLabel.setLabelFor(columnHeaderCombo);
        rowHeadersLabel.setLabelFor(rowHeaderCombo);
        frozenRowsLabel.setLabelFor(frozenRowCombo);
        frozenColumnsLabel.setLabelFor(frozenColumnCombo);

        columnLimitsPanel.setTitleFromBundle(bundle, "Spreadsheet_Column_limits");
        columnLimitsPanel.setLayout(new ExtGridBagLayout());
        printAllRadio.bindBundle(bundle, "Print_All");
        printVisibleRadio.bindBundle(bundle, "Print_those_that_are_visible");
        printFirstRadio.bindBundle(bundle, "Print_first");
        printFirstField.setColumns(5);
        printFirstField.bindResource(bundle, "tfColPrintN");

        /* group up the column limit radio buttons */
        ButtonGroup columnScaling = new ButtonGroup();
        columnScaling.add(printAllRadio);
        columnScaling.add(printVisibleRadio);
        columnScaling.add(printFirstRadio);

        columnLimitsPanel.add(printAllRadio, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        columnLimitsPanel.add(printVisibleRadio, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        columnLimitsPanel.add(printFirstRadio, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        // Only the count field gets weight, so extra width in the titled panel goes after it.
        columnLimitsPanel.add(printFirstField, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

        portraitRadio.bindBundle(bundle, "Portrait");
        landscapeRadio.bindBundle(bundle, "Landscape");
        orientationPanel.setLayout(new ExtGridBagLayout());
        orientationPanel.setTitleFromBundle(bundle, "Orientation_");

        orientationPanel.add(portraitRadio, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 7, 5, 5), 0, 0));
        orientationPanel.add(landscapeRadio, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

        /* compose the scaling panel */
        scalingPanel.add(adjustToRadio, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 0, 0), 0, 0));
        scalingPanel.add(scaleField, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 0, 0, 0), 0, 0));
        scalingPanel.add(normalSizeLabel, new GridBagConstraints(3, 1, 5, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        scalingPanel.add(fitToRadio, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 3, 0), 0, 0));
        scalingPanel.add(pagesWideField, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 0, 3, 0), 0, 0));
        scalingPanel.add(pagesWideLabel, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 1, 3, 0), 0, 0));
        scalingPanel.add(pagesTallField, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 0, 3, 0), 0, 0));
        scalingPanel.add(pagesTallLabel, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // The check box spans the five columns of the fit-to row so that it lines up under it.
        scalingPanel.add(doNotScaleCheck, new GridBagConstraints(1, 3, 5, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3, 0), 0, 0));

        /* populate the margins panel */
        marginsPanel.add(topLabel, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 3), 0, 0));
        marginsPanel.add(topField, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
        marginsPanel.add(unitsLabel1, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
        marginsPanel.add(bottomLabel, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 3, 3), 0, 0));
        marginsPanel.add(bottomField, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));
        marginsPanel.add(unitsLabel2, new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));
        marginsPanel.add(rightLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 3), 0, 0));
        marginsPanel.add(rightField, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        marginsPanel.add(unitsLabel3, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        marginsPanel.add(leftLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 3), 0, 0));
        marginsPanel.add(leftField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        marginsPanel.add(unitsLabel4, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // The empty label in row 3 has all the vertical weight, which pushes the margin grid to
        // the top of the tab.
        marginsPanel.add(new JLabel(), new GridBagConstraints(0, 3, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        /* populate the header/footers panel */
        headerFooterPanel.add(headerLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 5, 0, 3), 0, 0));
        headerFooterPanel.add(headerCombo, new GridBagConstraints(1, 0, 1, 2, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 2, 0, 10), 0, 0));
        headerFooterPanel.add(headerAllPagesRadio, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 0), 0, 0));
        headerFooterPanel.add(headerFirstPageRadio, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        headerFooterPanel.add(footerLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 3), 0, 0));
        headerFooterPanel.add(footerCombo, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 2, 0, 10), 0, 0));
        headerFooterPanel.add(footerAllPagesRadio, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 0), 0, 0));
        headerFooterPanel.add(footerFirstPageRadio, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        // The empty label takes the spare width and height, which keeps the header and footer
        // controls packed at the top-left.
        headerFooterPanel.add(new JLabel(), new GridBagConstraints(3, 7, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 2, 0, 10), 0, 0));

        /* populate the spreadsheet panel */
        spreadsheetPanel.add(columnHeadersLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 3), 0, 0));
        spreadsheetPanel.add(columnHeaderCombo, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 2, 0, 10), 0, 0));
        spreadsheetPanel.add(frozenRowsLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 3), 0, 0));
        spreadsheetPanel.add(frozenRowCombo, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 2, 0, 10), 0, 0));
        spreadsheetPanel.add(rowHeadersLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 3), 0, 0));
        spreadsheetPanel.add(rowHeaderCombo, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 2, 0, 10), 0, 0));
        spreadsheetPanel.add(frozenColumnsLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 3), 0, 0));
        spreadsheetPanel.add(frozenColumnCombo, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 2, 0, 10), 0, 0));
        // The column-limits panel spans rows 0 to 3 in column 0, to the left of the four
        // spreadsheet combos.
        spreadsheetPanel.add(columnLimitsPanel, new GridBagConstraints(0, 0, 1, 4, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 2, 0, 10), 0, 0));
        spreadsheetPanel.add(new JLabel(), new GridBagConstraints(3, 5, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 2, 0, 10), 0, 0));

        bordersPanel.add(headerBorderCheck, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 3), 0, 0));
        bordersPanel.add(bodyBorderCheck, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 3), 0, 0));
        // Giving the last check box the weight lets it absorb the spare space, which keeps all
        // three at the top.
        bordersPanel.add(footerBorderCheck, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 3), 0, 0));

        pagePanel = new JPanel(new ExtGridBagLayout());
        pagePanel.add(orientationPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 7, 5, 5), 0, 0));
        pagePanel.add(scalingPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 2, 5), 0, 0));
        // The filler label in row 3 absorbs the extra space below the orientation and scaling
        // panels.
        pagePanel.add(fillerLabel, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        extrasPanel = new JPanel(new ExtGridBagLayout());
        extrasPanel.setBorder(BorderFactory.createEtchedBorder());
        startRangeField.setName("tfStartRange");
        startRangeLabel.setBundleText(bundle, "_Start_");
        startRangeLabel.setLabelFor(startRangeField);
        finishRangeField.setName("tfFinishRange");
        finishRangeLabel.setBundleText(bundle, "_Finish_");
        finishRangeLabel.setLabelFor(finishRangeField);
        // The date fields start empty, and attachDialog fills them from the preference's date
        // range.
        startRangeField.setText("");
        startRangeField.setColumns(10);
        finishRangeField.setText("");
        finishRangeField.setColumns(10);
        startCalButton.setMargin(new Insets(0, 2, 0, 2));
        startCalButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
        startCalButton.setNameFromBundle(bundle, "bStartCal");
        finishCalButton.setMargin(new Insets(0, 2, 0, 2));
        finishCalButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
        finishCalButton.setNameFromBundle(bundle, "bFinishCal");
        dateRangeLabel.setBundleText(bundle, "_Date_range_");
        dateRangeCombo.setBundle(bundle, "cbDateRange");
        dateRangeLabel.setLabelFor(dateRangeCombo);
        lastPageLabel.setBundleText(bundle, "_Last_Page_");
        lastPageCombo.setBundle(bundle, "cbLastPage");
        lastPageLabel.setLabelFor(lastPageCombo);
        JPanel filterOptionsPanel = new JPanel(new ExtGridBagLayout());
        stretchDateColumnsCheck.setTextFromBundle(bundle, "_Stretch_date_columns_by_up");
        lastPageMaxScalingField.setColumns(4);
        lastPageMaxScalingField.bindResource(bundle, "tfLastPageMaxScaling");
        fillLastPageLabel.setBundleText(bundle, "_to_fill_the_last_page");

        filterOptionsPanel.add(stretchDateColumnsCheck, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        filterOptionsPanel.add(lastPageMaxScalingField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0, 0), 0, 0));
        filterOptionsPanel.add(fillLastPageLabel, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0, 0), 0, 0));

        // Events from these three controls go to actionPerformed, which tells them apart by their
        // source.
        dateRangeCombo.addActionListener(this);
        startCalButton.addActionListener(this);
        finishCalButton.addActionListener(this);

        extrasPanel.add(dateRangeLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 3), 0, 0));
        extrasPanel.add(dateRangeCombo, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
        extrasPanel.add(startRangeLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 17, 0, 3), 0, 0));
        extrasPanel.add(startRangeField, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        extrasPanel.add(startCalButton, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 2, 0, 0), 0, 0));
        extrasPanel.add(finishRangeLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 17, 0, 3), 0, 0));
        extrasPanel.add(finishRangeField, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        extrasPanel.add(finishCalButton, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 2, 0, 0), 0, 0));
        extrasPanel.add(lastPageLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 3), 0, 0));
        extrasPanel.add(lastPageCombo, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        // The stretch row spans five columns, so its check box, percentage field and label sit on
        // one line.
        extrasPanel.add(filterOptionsPanel, new GridBagConstraints(0, 5, 5, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));
        extrasPanel.add(showLegendCheck, new GridBagConstraints(0, 6, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        extrasPanel.add(new JLabel(), new GridBagConstraints(3, 7, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));

        /* set up the actual dialog */
        addTabFromBundle(pagePanel, bundle, "Page");
        addTabFromBundle(paperPanel, bundle, "Paper");
        addTabFromBundle(marginsPanel, bundle, "Margins");
        addTabFromBundle(headerFooterPanel, bundle, "Header_Footer");
        addTabFromBundle(bordersPanel, bundle, "Borders");
        addTabFromBundle(spreadsheetPanel, bundle, "Spreadsheets");
        addTabFromBundle(extrasPanel, bundle, "Extras");
        setBorder(BorderFactory.createEmptyBorder(3, 3, 0, 3));

        // refresh the master dialog whenever the selected tab changes
        this.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent event) {
                PageSetupEditPlugin.this.refreshDialog();
            }
        });
    }

    /**
     * The start and finish labels, fields and calendar buttons are enabled only when the
     * date-range combo is at index 2 ("Specify").
     */
    private void updateRangeEnabled() {
        boolean enableRange = dateRangeCombo.getSelectedIndex() == 2;
        startRangeLabel.setEnabled(enableRange);
        finishRangeLabel.setEnabled(enableRange);
        startRangeField.setEnabled(enableRange);
        finishRangeField.setEnabled(enableRange);
        startCalButton.setEnabled(enableRange);
        finishCalButton.setEnabled(enableRange);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == dateRangeCombo) {
            updateRangeEnabled();
        } else if (event.getSource() == startCalButton) {
            PlainDate plainDate = null;
            Sandbox sandbox = Util.getSandbox();
            ExpressionDateRange dr = new ExpressionDateRange(sandbox);
            // An empty field, or a formula the range cannot parse, leaves plainDate null, so the
            // calendar opens with no preset date.
            if (startRangeField.getText().length() <= 0 || !dr.setStartFormula(startRangeField.getText())) {
            } else {
                plainDate = new PlainDate(new PlainTimeZone(), dr.getSlot().getStart());
                // The start date is cut back to the start of its day before it is shown in the
                // calendar.
                plainDate.truncateToDay();
            }
            CalendarDialog cp = CalendarDialog.createForDate(this, sandbox, sandbox.getDefaultCalendar(), plainDate);
            cp.show();
            // The field is overwritten only when the dialog hands back a formatted date. A null
            // result leaves the typed text unchanged.
            if (cp.getFormattedDate() != null) {
                startRangeField.setText(cp.getFormattedDate());
            }
        } else if (event.getSource() == finishCalButton) {
            PlainDate plainDate = null;
            Sandbox sandbox = Util.getSandbox();
            ExpressionDateRange dr = new ExpressionDateRange(sandbox);
            // The same check applies to the finish field, but the text is parsed as an end
            // formula.
            if (finishRangeField.getText().length() <= 0 || !dr.setEndFormula(finishRangeField.getText())) {
            } else {
                plainDate = new PlainDate(new PlainTimeZone(), dr.getSlot().getEnd());
                // Unlike the start, the finish date is truncated only to the hour.
                plainDate.truncateToHour();
            }
            CalendarDialog cp = CalendarDialog.createForDate(this, sandbox, sandbox.getDefaultCalendar(), plainDate);
            cp.show();
            if (cp.getFormattedDate() != null) {
                finishRangeField.setText(cp.getFormattedDate());
            }
        }
    }

    /**
     * Sets the new preference and updates which controls are enabled.
     *
     * @param p the new preference
     */
    public void setPreference(PageSetupPreference p, boolean changeable) {
        // The new preference must be in place before attachDialog, because attachDialog reads
        // every control value from this field.
        preference = p;
        // Reloads every control from p and detaches any master dialog. This runs before the
        // enabling below, because attachDialog itself re-enables the header and footer radios.
        attachDialog((UserOptionsMasterDialog) null);

        /* Corporate preferences cannot be changed. */
        boolean corp = Client.getPreferenceManager().getCorporatePreferenceItemIdSet().containsId(p);
        changeable = changeable && !corp;
        // This recursive pass also enables the header, footer and date controls, so the lines
        // after it disable the ones that should stay off.
        Util.setEnabledRecursively(changeable, this);
        boolean enable = headerCombo.getSelectedIndex() > 0 && !corp && changeable;
        headerAllPagesRadio.setEnabled(enable);
        headerFirstPageRadio.setEnabled(enable);
        enable = footerCombo.getSelectedIndex() > 0 && !corp && changeable;
        footerAllPagesRadio.setEnabled(enable);
        footerFirstPageRadio.setEnabled(enable);
        // When the preference cannot be changed, everything is already disabled, so the date-range
        // rule is applied only in the editable case.
        if (changeable) updateRangeEnabled();
    }

    /**
     * Interface method.
     */
    @Override
    public void attachDialog(UserOptionsMasterDialog dialog) {
        // Loads every control from preference, except the paper size, which is chosen once in
        // initialize. It ends by refreshing the help key of the newly attached dialog.
        masterDialog = dialog;

        // colorMode 0, 1 and 2 select the all, visible and first-N radios. Any other value leaves
        // all three unselected.
        printAllRadio.setSelected(preference.colorMode == 0);
        printVisibleRadio.setSelected(preference.colorMode == 1);
        printFirstRadio.setSelected(preference.colorMode == 2);
        printFirstField.setText(Integer.toString(preference.printSides));
        // The three border check boxes show showHeaders, showFooters and showPageNumbers, in that
        // order.
        headerBorderCheck.setSelected(preference.showHeaders);
        bodyBorderCheck.setSelected(preference.showFooters);
        footerBorderCheck.setSelected(preference.showPageNumbers);
        // Only orientation 1 is shown as portrait. Every other value, not just 0, is shown as
        // landscape.
        portraitRadio.setSelected(preference.orientation == 1);
        landscapeRadio.setSelected(preference.orientation != 1);
        // printBackground true means "fit to" pages, and false means "adjust to" a percentage.
        adjustToRadio.setSelected(!preference.printBackground);
        fitToRadio.setSelected(preference.printBackground);
        doNotScaleCheck.setSelected(preference.useDefaultMargins);
        scaleField.setText(Integer.toString(preference.zoomPercent));
        pagesWideField.setText(Integer.toString(preference.horizontalPages));
        pagesTallField.setText(Integer.toString(preference.verticalPages));

        // Shows up to five fraction digits. With unitsScale 25400, a raw value of 38100 is shown
        // as 1.5.
        DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(5);
        // In portrait, each field shows its own side.
        if (preference.orientation == 1) /* PORTRAIT */ {
            topField.setText(format.format(preference.getTopRaw() / unitsScale));
            // Moving the caret to 0 keeps the start of a long number visible in these narrow
            // four-column fields.
            topField.setCaretPosition(0);
            bottomField.setText(format.format(preference.getBottomRaw() / unitsScale));
            bottomField.setCaretPosition(0);
            leftField.setText(format.format(preference.getLeftRaw() / unitsScale));
            leftField.setCaretPosition(0);
            rightField.setText(format.format(preference.getRightRaw() / unitsScale));
            rightField.setCaretPosition(0);
        } else /* LANDSCAPE */ {
            topField.setText(format.format(preference.getLeftRaw() / unitsScale));
            topField.setCaretPosition(0);
            bottomField.setText(format.format(preference.getRightRaw() / unitsScale));
            bottomField.setCaretPosition(0);
            leftField.setText(format.format(preference.getBottomRaw() / unitsScale));
            leftField.setCaretPosition(0);
            rightField.setText(format.format(preference.getTopRaw() / unitsScale));
            rightField.setCaretPosition(0);
        }

        if (preference.headerMode == 0) {
            headerCombo.setSelectedIndex(0);        /* set to "<none>" */
            headerAllPagesRadio.setSelected(true);  /* all pages */
            headerFirstPageRadio.setSelected(false);
        } else {
            // A missing header is replaced by the list's active item, and that replacement is
            // written into preference itself, not only into the combo.
            if (preference.pageHeader == null) preference.pageHeader = (Header) Client.getUserOptions().getHeaderPreferenceList().getActiveItem();
            headerCombo.setSelectedItem(preference.pageHeader);
            // headerMode 1 means first page only. Any other non-zero mode is shown as all pages.
            headerAllPagesRadio.setSelected(preference.headerMode != 1);
            headerFirstPageRadio.setSelected(preference.headerMode == 1);
        }

        if (preference.footerMode == 0) {
            footerCombo.setSelectedIndex(0);        /* set to "<none>" */
            footerAllPagesRadio.setSelected(true);  /* all pages */
            footerFirstPageRadio.setSelected(false);
        } else {
            // A missing footer is taken from the secondary list's active item and is also written
            // into preference.
            if (preference.pageFooter == null) preference.pageFooter = (Header) Client.getUserOptions().getSecondaryHeaderPreferenceList().getActiveItem();
            footerCombo.setSelectedItem(preference.pageFooter);
            // The footer uses the opposite encoding to the header: footerMode 2 means first page
            // only, and other non-zero modes mean all pages.
            footerAllPagesRadio.setSelected(preference.footerMode != 2);
            footerFirstPageRadio.setSelected(preference.footerMode == 2);
        }

        // The radios are enabled explicitly here, so the result does not depend on the combo
        // listeners firing during the selections above.
        boolean enabled = headerCombo.getSelectedIndex() > 0;
        headerAllPagesRadio.setEnabled(enabled);
        headerFirstPageRadio.setEnabled(enabled);
        enabled = footerCombo.getSelectedIndex() > 0;
        footerAllPagesRadio.setEnabled(enabled);
        footerFirstPageRadio.setEnabled(enabled);

        // The legend check box is ticked only when scale is exactly 1.
        showLegendCheck.setSelected(preference.scale == 1);

        int columnHeaderSelection = 0;
        // duplexMode 0 selects "None" (index 2), 1 selects "Top Page Only" (index 1), and any
        // other value selects "Every Page" (index 0).
        switch (preference.duplexMode) {
            case 0:
                columnHeaderSelection = 2;
                break;
            case 1:
                columnHeaderSelection = 1;
                break;
            default:
                break;
        }
        columnHeaderCombo.setSelectedIndex(columnHeaderSelection);
        // collation 0 selects "None" (index 1). Any other value selects "Every Page" (index 0).
        rowHeaderCombo.setSelectedIndex(preference.collation == 0 ? 1 : 0);
        frozenRowCombo.setSelectedIndex(preference.flagT ? 0 : 1);
        frozenColumnCombo.setSelectedIndex(preference.flagU ? 0 : 1);

        // With no saved range, both fields are cleared so that text from an earlier preference
        // does not remain.
        if (preference.dateRange != null) {
            startRangeField.setText(preference.dateRange.getStartFormula());
            finishRangeField.setText(preference.dateRange.getEndFormula());
        } else {
            startRangeField.setText("");
            finishRangeField.setText("");
        }

        // These stored values are used directly as indices. JComboBox.setSelectedIndex throws
        // IllegalArgumentException outside -1 to size-1, so dateFormat must be -1 to 2 and
        // sortOrder -1 to 1.
        dateRangeCombo.setSelectedIndex(preference.dateFormat);
        lastPageCombo.setSelectedIndex(preference.sortOrder);
        stretchDateColumnsCheck.setSelected(preference.filterEnabled);
        // percentScale is shown as a plain integer, and reset reads it back with Integer.parseInt.
        lastPageMaxScalingField.setText(Integer.toString(preference.percentScale));

        refreshDialog();
    }

    /**
     * Parses display-unit text and multiplies it by unitsScale. For example, "1.5" with unitsScale
     * 25400 gives 38100. Any failure, not only a format error, returns defaultValue.
     */
    private double parseScaled(String s, double defaultValue) {
        try {
            return Util.parseDecimal(s) * unitsScale;
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    /**
     * Returns defaultValue when the text is not a whole number. Integer.parseInt also throws
     * NumberFormatException on null and on empty text, so those cases fall back too.
     */
    private int parseIntOrDefault(String s, int defaultValue) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    /**
     * Interface method.
     */
    @Override
    public void reset() {
        // Writes the controls back into preference only when it is visible. Otherwise the
        // preference is left untouched. Fields whose text does not parse keep their previous
        // values, as the steps below show.
        if (preference.isVisible()) {
            preference.dateFormat = dateRangeCombo.getSelectedIndex();
            // The range is cleared first, so it stays null unless both formulas below are present
            // and valid.
            preference.dateRange = null;
            // Both fields must be non-empty. If only one is filled in, no range is stored.
            if (startRangeField.getText().length() > 0 && finishRangeField.getText().length() > 0) {
                ExpressionDateRange dr = new ExpressionDateRange(Util.getSandbox());
                // The range is kept only when both the start and the end formula are accepted. If
                // either is rejected, dateRange stays null.
                if (dr.setStartFormula(startRangeField.getText()) && dr.setEndFormula(finishRangeField.getText()))
                    preference.dateRange = dr;
            }
            /* a specified range without valid formulas falls back to the planner preference */
            if (preference.dateRange == null && preference.dateFormat == 2) {
                preference.dateFormat = 0;
            }

            // The last-page combo index is stored directly as sortOrder.
            preference.sortOrder = lastPageCombo.getSelectedIndex();
            preference.filterEnabled = stretchDateColumnsCheck.isSelected();
            // Text that is not an integer leaves percentScale at its previous value.
            try {
                preference.percentScale = Integer.parseInt(lastPageMaxScalingField.getText());
            } catch (NumberFormatException nfe) {
            }

            preference.showHeaders = headerBorderCheck.isSelected();
            preference.showFooters = bodyBorderCheck.isSelected();
            preference.showPageNumbers = footerBorderCheck.isSelected();

            // If no column-limit radio is selected, colorMode keeps its previous value.
            if (printAllRadio.isSelected()) {
                preference.colorMode = 0;
            } else if (printVisibleRadio.isSelected()) {
                preference.colorMode = 1;
            } else if (printFirstRadio.isSelected()) {
                preference.colorMode = 2;
            }
            try {
                // Negative counts are clamped, so "-3" is stored as 0, while text that is not a
                // number leaves printSides unchanged.
                preference.printSides = Math.max(0, Integer.parseInt(printFirstField.getText()));
            } catch (NumberFormatException nfe) {
            }

            // Stores 1 for portrait and 0 otherwise. attachDialog treats any non-1 value as
            // landscape.
            preference.orientation = portraitRadio.isSelected() ? 1 : 0;
            preference.printBackground = !adjustToRadio.isSelected(); /* note the inversion here */
            preference.useDefaultMargins = doNotScaleCheck.isSelected();
            // A zero or negative percentage is refused, so "0" keeps the previous zoomPercent.
            int zoomPercent = parseIntOrDefault(scaleField.getText(), preference.zoomPercent);
            preference.zoomPercent = zoomPercent > 0 ? zoomPercent : preference.zoomPercent;
            // Unlike the zoom, the page counts accept any integer, including zero or negative
            // values.
            preference.horizontalPages = parseIntOrDefault(pagesWideField.getText(), preference.horizontalPages);
            preference.verticalPages = parseIntOrDefault(pagesTallField.getText(), preference.verticalPages);

            // The mapping is chosen by the orientation stored just above, not by the one in effect
            // when the fields were filled.
            if (preference.orientation == 1) /* PORTRAIT */ {
                // Each side falls back to its current raw value when its text does not parse. For
                // example, "2" with unitsScale 25400 stores 50800.
                preference.setTopRaw(parseScaled(topField.getText(), preference.getTopRaw()));
                preference.setBottomRaw(parseScaled(bottomField.getText(), preference.getBottomRaw()));
                preference.setLeftRaw(parseScaled(leftField.getText(), preference.getLeftRaw()));
                preference.setRightRaw(parseScaled(rightField.getText(), preference.getRightRaw()));
            } else /* LANDSCAPE */ {
                preference.setTopRaw(parseScaled(rightField.getText(), preference.getTopRaw()));
                preference.setBottomRaw(parseScaled(leftField.getText(), preference.getBottomRaw()));
                preference.setLeftRaw(parseScaled(topField.getText(), preference.getLeftRaw()));
                preference.setRightRaw(parseScaled(bottomField.getText(), preference.getRightRaw()));
            }

            if (headerCombo.getSelectedIndex() == 0) /* <none> */ {
                preference.headerMode = 0;
                preference.pageHeader = null;
            } else {
                preference.pageHeader = (Header) headerCombo.getSelectedItem();
                // All pages is stored as headerMode 2 and first page only as 1, which matches how
                // attachDialog reads them.
                if (headerAllPagesRadio.isSelected())
                    preference.headerMode = 2;
                else
                    preference.headerMode = 1;
            }

            if (footerCombo.getSelectedIndex() == 0) /* <none> */ {
                preference.footerMode = 0;
                preference.pageFooter = null;
            } else {
                preference.pageFooter = (Header) footerCombo.getSelectedItem();
                // The footer encoding is the reverse of the header's: all pages is stored as 1 and
                // first page only as 2.
                if (footerAllPagesRadio.isSelected())
                    preference.footerMode = 1;
                else
                    preference.footerMode = 2;
            }

            // The legend check box is stored as scale 1 when ticked and 0 otherwise.
            preference.scale = showLegendCheck.isSelected() ? 1 : 0;
            // rotated is always cleared whenever reset writes the preference.
            preference.rotated = false;

            // The inverse of the load mapping. For example, "Top Page Only" (index 1) stores 1,
            // "None" (index 2) stores 0, and "Every Page" stores 2. A loaded duplexMode of 5 is
            // therefore saved back as 2.
            switch (columnHeaderCombo.getSelectedIndex()) {
                case (1):
                    preference.duplexMode = 1;
                    break;
                case (2):
                    preference.duplexMode = 0;
                    break;
                default:
                    preference.duplexMode = 2;
                    break;
            }

            // "Every Page" stores collation 2 and "None" stores 0, so a loaded collation of 1 is
            // saved back as 2.
            preference.collation = rowHeaderCombo.getSelectedIndex() == 0 ? 2 : 0;
            preference.flagT = frozenRowCombo.getSelectedIndex() != 1;
            preference.flagU = frozenColumnCombo.getSelectedIndex() != 1;
            // The cast holds because initialize adds only MediaSizeName entries. With no
            // selection, null is stored.
            preference.mediaSize = (MediaSizeName) paperSizeCombo.getSelectedItem();
        }
    }

    /**
     * Interface method.
     */
    @Override
    public void onOptionChanged(UserOptionItem currentOption) {
        // Any option change only refreshes the help key. It does not reload the controls.
        refreshDialog();
    }

    /**
     * Interface method.
     */
    @Override
    public boolean isAvailable() {
        // Always reports that the plugin is available.
        return true;
    }

    /**
     * Interface method.
     */
    @Override
    public Component asComponent() {
        // The plugin is its own component, the tabbed pane.
        return this;
    }

    /**
     * Interface method.
     */
    @Override
    public String getHelpKey(UserOptionsTreeNode force) {
        // The tree node argument is ignored, and the same fixed dialog name is always returned.
        return getDialogName();
    }

    /**
     * Passes this dialog's name to the master dialog, if one is attached.
     */
    public void refreshDialog() {
        // Pushes the fixed dialog name to the master dialog as its help key, and does nothing
        // until a dialog is attached.
        if (masterDialog != null) masterDialog.setHelpKey(getDialogName());
    }

    /**
     * Returns the name of this dialog.
     */
    public String getDialogName() {
        // A constant that serves as the help key in both getHelpKey and refreshDialog.
        return "dlgSelsazaPageSetup";
    }


    /**
     * The anonymous listeners in initialize reach the header combo through this accessor.
     */
    public static ExtJComboBox getHeaderCombo(PageSetupEditPlugin plugin)
    {
        return plugin.headerCombo;
    }


    /**
     * The header combo listener enables or disables this radio through this accessor.
     */
    public static ExtJRadioButton getHeaderAllPagesRadio(PageSetupEditPlugin plugin)
    {
        return plugin.headerAllPagesRadio;
    }


    public static ExtJRadioButton getHeaderFirstPageRadio(PageSetupEditPlugin plugin)
    {
        return plugin.headerFirstPageRadio;
    }


    /**
     * The footer combo listener reads the selection through this accessor.
     */
    public static ExtJComboBox getFooterCombo(PageSetupEditPlugin plugin)
    {
        return plugin.footerCombo;
    }


    /**
     * The footer combo listener enables or disables this radio through this accessor.
     */
    public static ExtJRadioButton getFooterAllPagesRadio(PageSetupEditPlugin plugin)
    {
        return plugin.footerAllPagesRadio;
    }


    public static ExtJRadioButton getFooterFirstPageRadio(PageSetupEditPlugin plugin)
    {
        return plugin.footerFirstPageRadio;
    }


    /**
     * The pages-wide and pages-tall listeners select this radio when Enter is pressed in their
     * fields.
     */
    public static ExtJRadioButton getFitToRadio(PageSetupEditPlugin plugin)
    {
        return plugin.fitToRadio;
    }


    /**
     * The scale field listener selects this radio when Enter is pressed in it.
     */
    public static ExtJRadioButton getAdjustToRadio(PageSetupEditPlugin plugin)
    {
        return plugin.adjustToRadio;
    }

}
