/*
 * Edits a working copy of a report FormatInfo through font, alignment, color, border and style
 * sheet controls, and shows the result on one or two sample panes. The constructor builds and lays
 * out every control for the given panelType, and loadFormat copies a format into the panel and
 * pushes its values into the controls. While loadFormat runs, the updating flag stops most
 * handlers from writing back into the format. Each user handler then changes one property of the
 * working format and usually calls refreshPreview, which renders the sample from blockFormat and
 * format together. Callers read the edited copy back through getFormat and the get...State
 * methods.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.framework.StyleSheetChooserPanel;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellTextAreaRenderer;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJColorChooser;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTextPane;
import com.selsaza.psnext.util.ExtJToggleButton;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.JTriStateCheckBox;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;

/**
 * Panel for editing a FormatInfo. The panelType decides which sections are shown; block and row panels get an additional Alignment
 * section for the alignment of text and numbers.
 */

public class FormatInfoPanel extends JPanel
{

    /**
     * Shared by every instance; supplies the labels, tooltips, prompts and error notices that the
     * controls and dialogs look up by key.
     */
    public static final ResourceBundle resourceBundle   = ExtResourceBundle.forBaseName("reports.FormatInfoPanel");
    /**
     * Format of the enclosing block, used only as a fallback. refreshPreview applies it before
     * format, and loadFormat takes its font when format has none. loadFormat replaces a null
     * argument with an empty BlockFormatInfo, so after any load this field is not null.
     */
    public FormatInfo                  blockFormat      = null;

    // constants identify the type of section the panel represents so that it can do the right stuff
    private int                        panelType        = 0;
    /**
     * True only while loadFormat pushes values into the controls. Handlers that check it ignore
     * the events caused by those programmatic changes, so the format is not rewritten half way
     * through a load.
     */
    private boolean                    updating         = false;
    /**
     * Scratch renderer that collects the combined attributes for the sample panes; refreshPreview
     * replaces it with a fresh instance on every call, so no attribute carries over between
     * refreshes.
     */
    private GridCellRendererInfo       sampleRenderer   = new GridCellRendererInfo(null);

    /**
     * Text written into both sample panes by renderSample each time the preview is redrawn.
     */
    private String                     sampleText       = resourceBundle.getString("Sample_Text");

    /**
     * Working format edited by every handler. loadFormat stores format.copy() here rather than the
     * caller's object, and getFormat returns this field.
     */
    public FormatInfo                  format           = null;

    private ExtGridBagLayout           bordersLayout    = new ExtGridBagLayout();
    private JPanel                     contentPanel     = new JPanel();
    private StyleSheetChooserPanel     styleSheetChooser;
    private ExtGridBagLayout           contentLayout    = new ExtGridBagLayout();
    private JPanel                     fontPanel        = new JPanel();
    /**
     * Holds the cell alignment buttons while blockMode is on; setBlockMode moves them between this
     * panel and fontPanel.
     */
    private JPanel                     alignPanel       = new JPanel(new ExtGridBagLayout());
    private JTriStateCheckBox          fontCheckBox     = new JTriStateCheckBox(true);
    private JTriStateCheckBox          colorCheckBox    = new JTriStateCheckBox(true);
    private JTriStateCheckBox          borderCheckBox   = new JTriStateCheckBox(true);
    private ExtJComboBox               fontFaceComboBox = new ExtJComboBox();
    private ExtJComboBox               fontSizeComboBox = new ExtJComboBox();
    private JPanel                     bordersPanel     = new JPanel();
    private ExtJCheckBox               topCheckBox      = new ExtJCheckBox();
    private ExtJCheckBox               leftCheckBox     = new ExtJCheckBox();
    private ExtJCheckBox               bottomCheckBox   = new ExtJCheckBox();
    private ExtJCheckBox               rightCheckBox    = new ExtJCheckBox();
    private ExtGridBagLayout           fontLayout       = new ExtGridBagLayout();
    private ExtJToggleButton           alignRightButton = new ExtJToggleButton();
    private ExtJToggleButton           italicButton     = new ExtJToggleButton();
    private ExtJToggleButton           boldButton       = new ExtJToggleButton();
    private ExtJToggleButton           underlineButton  = new ExtJToggleButton();
    private ExtJLabel                  sampleLabel      = new ExtJLabel();
    private ExtJToggleButton           alignCenterButton = new ExtJToggleButton();
    /**
     * Shows the text with the primary colors; a double click opens the first background color
     * chooser.
     */
    private ExtJTextPane               sampleTextPane   = new ExtJTextPane();
    /**
     * Shows the text with the alternate row colors; loadFormat leaves it visible only for block
     * panels (panelType 1).
     */
    private ExtJTextPane               previewPane      = new ExtJTextPane();

    private ExtJToggleButton           alignLeftButton  = new ExtJToggleButton();
    private ExtJLabel                  spacerLabel      = new ExtJLabel();
    private JPanel                     colorsPanel      = new JPanel();
    private ExtJButton                 fgColor2Button   = new ExtJButton();
    private ExtJButton                 fgColor1Button   = new ExtJButton();
    private ExtJTextField              repeat2Field     = new ExtJTextField();
    private ExtJTextField              repeat1Field     = new ExtJTextField();
    private ExtJTextField              padField         = new ExtJTextField();
    private ExtJButton                 bgColor2Button   = new ExtJButton();
    private ExtJButton                 bgColor1Button   = new ExtJButton();
    private ExtJCheckBox               transparentCheckBox = new ExtJCheckBox();
    private ExtJLabel                  altRowsLabel     = new ExtJLabel();
    private ExtJLabel                  repeatLabel1     = new ExtJLabel();
    private ExtJLabel                  repeatLabel2     = new ExtJLabel();
    private ExtJLabel                  bgLabel1         = new ExtJLabel();
    private ExtJLabel                  bgLabel2         = new ExtJLabel();
    private ExtJLabel                  fgLabel1         = new ExtJLabel();
    private ExtJLabel                  fgLabel2         = new ExtJLabel();
    private ExtJLabel                  padLabel         = new ExtJLabel();
    private ExtJLabel                  emptyLabel       = new ExtJLabel("");
    private ExtJLabel                  spacerLabel2     = new ExtJLabel();
    private BorderLayout               panelLayout      = new BorderLayout();
    private ExtJToggleButton           rowAlignRightButton = new ExtJToggleButton();
    private ExtJToggleButton           rowAlignLeftButton = new ExtJToggleButton();
    private ExtJToggleButton           rowAlignCenterButton = new ExtJToggleButton();
    private ExtJToggleButton           columnAlignRightButton = new ExtJToggleButton();
    private ExtJToggleButton           columnAlignLeftButton = new ExtJToggleButton();
    private ExtJToggleButton           columnAlignCenterButton = new ExtJToggleButton();
    private ExtJLabel                  alignmentLabel   = new ExtJLabel();
    private JPanel                     alignmentPanel   = new JPanel();

    /**
     * Tri-state boxes for text and number alignment. loadFormat sets them to checked or unchecked,
     * and applyFormatFlags may set MIXED, which the get...State methods report as -1.
     */
    private JTriStateCheckBox          textAlignCheckBox = new JTriStateCheckBox(true);
    private JTriStateCheckBox          numbersAlignCheckBox = new JTriStateCheckBox(true);
    private ExtJLabel                  colorLabel        = new ExtJLabel();

    private ExtJButton                 borderColorButton = new ExtJButton();

    /**
     * Read by loadFormat: it is passed to both ReportComponentBorder instances and switches the
     * pad label to the thickness text. Set it before loading, as applyReportFormat does.
     */
    public boolean                     reportMode        = false;

    /**
     * Tells whether the cell alignment buttons work as a left/right switch stored with
     * setRightAligned (true) or as a three-way alignment stored with setAlignment (false). Change
     * it only through setBlockMode, which also moves and resyncs the buttons.
     */
    public boolean                     blockMode         = false;

    /**
     * Creates new form FormatInfoPanel
     */
    public FormatInfoPanel(int panelType)
    {
        // panelType must be stored before initComponents, because initComponents uses it to hide
        // controls and to leave the border row out for type 7.
        this.panelType = panelType;
        try
        {
            initComponents();
        }
        catch (Exception exc)
        {
            // The failure is reported and not rethrown, so the constructor returns even when only
            // part of the layout was built.
            ErrorProcessing.reportWithContext(exc, "Initialization of FormatInfoPanel failed");
        }
    }

    public FormatInfo getFormat()
    {
        // Before any load this is the blank FormatInfo created in initComponents; after loadFormat
        // it is the edited copy, not the object passed in.
        return this.format;
    }

    public void applyFormatFlags(FormatInfo format, FormatInfo blockFormat, boolean useBorders, boolean useShading, boolean useFont, boolean useTextAlign,
                                 boolean useNumbersAlign)
    {
        // The load must run first, because loadFormat sets every checkbox to checked or unchecked
        // and would overwrite any MIXED state set earlier.
        loadFormat(format, blockFormat);
        // Each of the five boxes is made tri-state before its flag is tested. An unused aspect is
        // shown as MIXED with its controls disabled; a used aspect keeps the checked or unchecked
        // state that loadFormat set, so the caller can tell "leave as is" (-1) apart from on and
        // off.
        this.borderCheckBox.setTriStateEnabled(true);
        if (!useBorders)
        {
            this.borderCheckBox.setState(JTriStateCheckBox.State.MIXED);
            setBorderControlsEnabled(false);
        }
        this.colorCheckBox.setTriStateEnabled(true);
        if (!useShading)
        {
            this.colorCheckBox.setState(JTriStateCheckBox.State.MIXED);
            setColorControlsEnabled(false);
        }
        this.fontCheckBox.setTriStateEnabled(true);
        if (!useFont)
        {
            this.fontCheckBox.setState(JTriStateCheckBox.State.MIXED);
            setFontControlsEnabled(false);
        }
        this.textAlignCheckBox.setTriStateEnabled(true);
        if (!useTextAlign)
        {
            this.textAlignCheckBox.setState(JTriStateCheckBox.State.MIXED);
            setRowAlignEnabled(false);
        }
        this.numbersAlignCheckBox.setTriStateEnabled(true);
        if (!useNumbersAlign)
        {
            this.numbersAlignCheckBox.setState(JTriStateCheckBox.State.MIXED);
            setColumnAlignEnabled(false);
        }
    }

    public void applyReportFormat(FormatInfo format, FormatInfo blockFormat, boolean reportMode)
    {
        // reportMode is set before loadFormat because loadFormat reads it when it builds the
        // sample borders and picks the pad label text.
        this.reportMode = reportMode;
        loadFormat(format, blockFormat);
    }

    public void loadFormat(FormatInfo format, FormatInfo blockFormat)
    {
        try
        {
            // The flag is raised before any control changes. Calls such as setSelectedIndex on the
            // face combo fire action events, and the guarded handlers must not write partly loaded
            // values back into format.
            updating = true;
            // A null block format becomes an empty BlockFormatInfo, so refreshPreview and the font
            // fallback below can read it without null checks.
            if (blockFormat != null)
                this.blockFormat = blockFormat;
            else
                this.blockFormat = new BlockFormatInfo();

            // take a copy of the input
            if (format != null)
                this.format = format.copy();
            else
                // create a blank one from scratch
                switch (panelType)
                {
                // With no input format, panelType picks the blank subclass: 1 and 5 get a block
                // format, 2 a line format, 3 a cell format, 4 and 6 a plain FormatInfo, and 7 a
                // cell format centered from the start.
                case 1: // block
                case 5:
                    this.format = new BlockFormatInfo();
                    break;
                case 2: // row
                    this.format = new LineFormatInfo();
                    break;
                case 3: // cell
                    this.format = new CellFormatInfo();
                    break;
                case 6:
                case 4:
                    this.format = new FormatInfo();
                    break;
                case 7: // cell, centered by default
                    this.format = new CellFormatInfo();
                    this.format.setAlignment(SwingConstants.CENTER);
                    break;
                }
            // font
            this.fontCheckBox.setSelected(this.format.fontSet);
            // The font shown comes from the first source that has one: the format itself, then the
            // block format, then this panel's own font. For example, a format with fontSet false
            // inside a block set to a 12 point font shows the block's face at size 12, while the
            // format's fontSet stays false.
            String fontFamily = null;
            int fontSize = 10;
            if (this.format.fontSet)
            {
                fontFamily = this.format.fontName;
                fontSize = this.format.fontSize;
            }
            else if (this.blockFormat != null && this.blockFormat.fontSet)
            {
                fontFamily = this.blockFormat.fontName;
                fontSize = this.blockFormat.fontSize;
            }
            if (fontFamily == null)
            {
                fontFamily = getFont().getFamily();
                fontSize = getFont().getSize();
            }
            // The face combo is filled only on the first load (when it is still empty); later
            // loads only move the selection. The loop index i works as a combo index only because
            // the combo was filled from this same list in the same order. If no family matches,
            // the previous selection stays.
            String fontFamilies[] = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
            boolean fillFontFaces = this.fontFaceComboBox.getItemCount() == 0;
            for (int i = 0; i < fontFamilies.length; i++)
            {
                if (fillFontFaces)
                    this.fontFaceComboBox.addItem(fontFamilies[i]);
                if (Util.stringsEqual(fontFamilies[i], fontFamily))
                    this.fontFaceComboBox.setSelectedIndex(i);
            }
            // The size is selected as a string, while the preset entries are Integers. Because the
            // combo is editable, the string is shown even when it does not equal any preset.
            this.fontSizeComboBox.setSelectedItem(Integer.toString(fontSize));
            this.boldButton.setSelected(this.format.bold);
            this.italicButton.setSelected(this.format.italic);
            this.underlineButton.setSelected(this.format.underlined);
            // alignment
            if (this.panelType == 3 || this.panelType == 7) // cell
            {
                // Cell panels (3 and 7) sync the cell alignment buttons. In block mode only right
                // or left can be shown, taken from isRightAligned; otherwise the stored alignment
                // code picks one of the three.
                if (!this.blockMode)
                    switch (this.format.getAlignment())
                    {
                    case SwingConstants.CENTER:
                        this.alignCenterButton.setSelected(true);
                        break;
                    case SwingConstants.LEFT:
                        this.alignLeftButton.setSelected(true);
                        break;
                    case SwingConstants.RIGHT:
                        this.alignRightButton.setSelected(true);
                        break;
                    default:
                        // An alignment code other than left, center or right selects center on a
                        // type 7 panel and left on a type 3 panel; the break inside the if skips
                        // the left default for type 7.
                        if (this.panelType == 7)
                        {
                            this.alignCenterButton.setSelected(true);
                            break;
                        }
                        this.alignLeftButton.setSelected(true);
                    }
                else
                {
                    if (this.format.isRightAligned())
                        this.alignRightButton.setSelected(true);
                    else
                        this.alignLeftButton.setSelected(true);
                }
            }
            else
            {
                // Panels other than cell panels never show the cell alignment buttons.
                this.alignLeftButton.setVisible(false);
                this.alignRightButton.setVisible(false);
                this.alignCenterButton.setVisible(false);
            }

            switch (this.panelType)
            {
            case 1: // block
            case 5:
            case 2: // row
                // Block and row panels show the Alignment section. An alignment code other than
                // left, center or right means "not set": the Text box is unchecked, its buttons
                // are disabled, and left is preselected so a later check has a defined choice. For
                // example, the -1 stored by onTextAlignToggled loads back as unchecked.
                boolean useRowAlignment = true;
                switch (this.format.getAlignment())
                {
                case SwingConstants.LEFT:
                    this.rowAlignLeftButton.setSelected(true);
                    break;
                case SwingConstants.CENTER:
                    this.rowAlignCenterButton.setSelected(true);
                    break;
                case SwingConstants.RIGHT:
                    this.rowAlignRightButton.setSelected(true);
                    break;
                default:
                    useRowAlignment = false;
                    this.rowAlignLeftButton.setSelected(true);
                    break;
                }
                this.textAlignCheckBox.setSelected(useRowAlignment);
                this.rowAlignLeftButton.setEnabled(useRowAlignment);
                this.rowAlignRightButton.setEnabled(useRowAlignment);
                this.rowAlignCenterButton.setEnabled(useRowAlignment);
                // The same rule applies to number alignment, except that right is preselected when
                // the code is not set.
                boolean useColumnAlignment = true;
                switch (this.format.getNumberAlignment())
                {
                case SwingConstants.LEFT:
                    this.columnAlignLeftButton.setSelected(true);
                    break;
                case SwingConstants.RIGHT:
                    this.columnAlignRightButton.setSelected(true);
                    break;
                case SwingConstants.CENTER:
                    this.columnAlignCenterButton.setSelected(true);
                    break;
                default:
                    useColumnAlignment = false;
                    this.columnAlignRightButton.setSelected(true);
                    break;
                }
                this.numbersAlignCheckBox.setSelected(useColumnAlignment);
                this.columnAlignLeftButton.setEnabled(useColumnAlignment);
                this.columnAlignRightButton.setEnabled(useColumnAlignment);
                this.columnAlignCenterButton.setEnabled(useColumnAlignment);
                break;
            default:
                // Every other panel type hides the Alignment section and its label completely.
                this.alignmentPanel.setVisible(false);
                this.alignmentLabel.setVisible(false);
                break;
            }

            // Each group of controls is enabled to match its own flag on the loaded format:
            // fontSet, applyBorders and colorsSet.
            setFontControlsEnabled(this.format.fontSet);
            this.fontCheckBox.setSelected(this.format.fontSet);
            // A background alpha of 0 means transparent. This call can fire the checkbox's item
            // listener, which rebuilds format.background from the state it now shows.
            this.transparentCheckBox.setSelected(this.format.background.getAlpha() == 0);
            this.borderCheckBox.setSelected(((FormatInfo) this.format).applyBorders);
            setBorderControlsEnabled(((FormatInfo) this.format).applyBorders);
            this.topCheckBox.setSelected(((FormatInfo) this.format).borderTop);
            this.leftCheckBox.setSelected(((FormatInfo) this.format).borderLeft);
            this.bottomCheckBox.setSelected(((FormatInfo) this.format).borderBottom);
            this.rightCheckBox.setSelected(((FormatInfo) this.format).borderRight);
            this.colorCheckBox.setSelected(this.format.colorsSet);
            setColorControlsEnabled(this.format.colorsSet);
            // Both sample panes get a border built from the working format and reportMode, so
            // border settings show in the preview. The panes are read-only; clicks on them are
            // handled by mouse listeners.
            this.sampleTextPane.setBorder(new ReportComponentBorder(this.format, true, this.reportMode));
            this.previewPane.setBorder(new ReportComponentBorder(this.format, true, this.reportMode));
            this.previewPane.setEditable(false);
            this.sampleTextPane.setEditable(false);
            // Only block panels (type 1) show the repeat counts and the alternate row preview, so
            // only they copy the counts into the fields.
            if (this.panelType == 1)
            { // block
                repeat1Field.setText(Integer.toString(this.format.getRepeatCount1()));
                repeat2Field.setText(Integer.toString(this.format.getRepeatCount2()));
            }
            else
                // only block panels show the alternate-row preview
                this.previewPane.setVisible(false);
            // Type 4 panels hide the pad controls and show 0; every other type shows the format's
            // pad value. In report mode the label reads as a thickness.
            if (this.panelType != 4)
            {
                padField.setText(Integer.toString(((FormatInfo) this.format).pad));
                if (this.reportMode)
                    this.padLabel.setBundleText(resourceBundle, "Thickness_");
            }
            else
            {
                padField.setText("0");
                padField.setVisible(false);
                this.padLabel.setVisible(false);
            }
            this.padField.setColumns(2);
            // The style sheet chooser is synced last, from the copied format.
            this.styleSheetChooser.select(this.format.styleSheet);
        }
        finally
        {
            // The flag is lowered and the preview redrawn even if the load throws, so the panel
            // stays editable and shows whatever was loaded.
            updating = false;
            refreshPreview();
        }
    }

    public void setBlockMode(boolean blockMode)
    {
        // Nothing happens when the mode is unchanged, so the buttons are not re-added or reset
        // without need.
        if (blockMode != this.blockMode)
        {
            this.blockMode = blockMode;
            JPanel destinationPanel;
            if (blockMode)
            {
                // Block mode shows only left and right, keeps both enabled whatever the font flag,
                // and selects one from isRightAligned. The selection is changed only when it
                // differs, which avoids extra button events.
                destinationPanel = alignPanel;
                this.alignCenterButton.setVisible(false);
                this.alignLeftButton.setEnabled(true);
                this.alignRightButton.setEnabled(true);
                if (this.format.isRightAligned())
                {
                    if (!this.alignRightButton.isSelected())
                    {
                        this.alignLeftButton.setSelected(false);
                        this.alignRightButton.setSelected(true);
                    }
                }
                else
                {
                    if (!this.alignLeftButton.isSelected())
                    {
                        this.alignLeftButton.setSelected(true);
                        this.alignRightButton.setSelected(false);
                    }
                }
            }
            else
            {
                // Outside block mode the three buttons follow the font flag for enabling, center
                // becomes visible again, and the selection comes from the alignment code: center,
                // right, or left for any other value.
                destinationPanel = fontPanel;
                this.alignLeftButton.setEnabled(this.format.fontSet);
                this.alignRightButton.setEnabled(this.format.fontSet);
                this.alignCenterButton.setEnabled(this.format.fontSet);
                this.alignCenterButton.setVisible(true);
                switch (this.format.getAlignment())
                {
                case SwingConstants.CENTER:
                    this.alignCenterButton.setSelected(true);
                    break;
                case SwingConstants.RIGHT:
                    this.alignRightButton.setSelected(true);
                    break;
                default:
                    this.alignLeftButton.setSelected(true);
                    break;
                }

            }

            // Adding a component to another container takes it out of its old parent, so these
            // three adds move the buttons into columns 5 to 7 of the chosen panel, after bold,
            // italic and underline in the font panel.
            destinationPanel.add(this.alignLeftButton, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                                              new Insets(5, 5, 5, 0), 0, 0));
            destinationPanel.add(this.alignCenterButton, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                                                new Insets(5, 0, 5, 0), 0, 0));
            destinationPanel.add(this.alignRightButton, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                                                               new Insets(5, 0, 5, 0), 0, 0));
        }
    }

    private void initComponents() throws Exception
    {
        // A blank format is needed before setBlockMode(false) below, which reads this.format to
        // pick the initial alignment button.
        this.format = new FormatInfo();

        // build and configure each component
        fontCheckBox.setName("chkFont");

        colorCheckBox.setName("chkColor");

        borderCheckBox.setName("chkBorder");

        fontFaceComboBox.setBundle(resourceBundle, "cbFontFace");

        fontSizeComboBox.setBundle(resourceBundle, "cbFontSize");

        borderColorButton.setName("bBorderColor");

        repeat1Field.setName("tfNum1");

        repeat2Field.setName("tfNum2");

        padField.setName("tfPad");

        bgColor1Button.setName("bBg1");

        bgColor2Button.setName("bBg2");

        fgColor1Button.setName("bFg1");

        fgColor2Button.setName("bFg2");

        sampleTextPane.setName("tpSample");

        // tweek the components as necessary in case of specialized panel types
        if (this.panelType != 1)
        { // not block
            // hide everything about colors except fgColor1Button and bgColor1Button
            fgColor1Button.setVisible(true);
            bgColor1Button.setVisible(true);
            fgLabel1.setVisible(true);
            bgLabel1.setVisible(true);
            // The preview starts visible on non-block panels; loadFormat hides it for every type
            // except 1.
            previewPane.setVisible(true);
            repeat1Field.setVisible(false);
            repeatLabel1.setVisible(false);
            altRowsLabel.setVisible(false);
            fgColor2Button.setVisible(false);
            repeat2Field.setVisible(false);
            bgColor2Button.setVisible(false);
            repeatLabel2.setVisible(false);
            bgLabel2.setVisible(false);
            fgLabel2.setVisible(false);
        }
        if (this.panelType != 3 && this.panelType != 7) // cell-related stuff,
                                                 // hide it
        {
            // Only cell panels (3 and 7) use the three cell alignment buttons.
            this.alignLeftButton.setVisible(false);
            this.alignRightButton.setVisible(false);
            this.alignCenterButton.setVisible(false);
        }

        // add the components to the appropriate containers
        sampleTextPane.setText(resourceBundle.getString("Sample_Text"));
        // The minimum size keeps the empty sample pane from collapsing before the first
        // refreshPreview sets a size from its content.
        sampleTextPane.setMinimumSize(new Dimension(78, 25));
        // A double click on the sample pane opens the first background color chooser; see
        // onSampleClicked.
        sampleTextPane.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                onSampleClicked(e);
            }
        });
        previewPane.setText(resourceBundle.getString("Sample_Text"));
        previewPane.setMinimumSize(new Dimension(78, 25));
        previewPane.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                onPreviewClicked(e);
            }
        });

        // content panel
        contentPanel.setLayout(contentLayout);
        setLayout(panelLayout);
        fontPanel.setLayout(fontLayout);
        fontPanel.setBorder(BorderFactory.createEtchedBorder());
        fontPanel.setOpaque(false);
        this.borderCheckBox.setTextFromBundle(resourceBundle, "borderCheckBox_Text");
        this.borderCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onBorderToggled(e);
            }
        });
        this.colorCheckBox.setTextFromBundle(resourceBundle, "colorCheckBox_Text");
        this.colorCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onColorToggled(e);
            }
        });
        fontFaceComboBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onFontFaceChanged(e);
            }
        });
        fontFaceComboBox.setMaximumSize(new Dimension(125, 21));
        fontFaceComboBox.setMinimumSize(new Dimension(125, 21));
        fontSizeComboBox.setMaximumSize(new Dimension(50, 21));
        fontSizeComboBox.setMinimumSize(new Dimension(50, 21));
        fontSizeComboBox.setPreferredSize(new Dimension(50, 21));
        // The size combo is editable, so users can type a size such as 13. onFontSizeChanged
        // parses whatever is selected or typed.
        fontSizeComboBox.setEditable(true);
        // Preset point sizes offered in the size combo, stored as Integer elements.
        int sizes[] = { 8, 9, 10, 11, 12, 14, 16, 18, 20, 24, 28, 32, 36, 48, 72 };
        DefaultComboBoxModel model = (DefaultComboBoxModel) fontSizeComboBox.getModel();
        for (int i = 0; i < sizes.length; i++)
            model.addElement(new Integer(sizes[i]));
        fontSizeComboBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onFontSizeChanged(e);
            }
        });

        this.fontCheckBox.setTextFromBundle(resourceBundle, "fontCheckBox_Text");
        this.fontCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onFontToggled(e);
            }
        });

        // bordersPanel
        bordersPanel.setLayout(this.bordersLayout);
        bordersPanel.setBorder(BorderFactory.createEtchedBorder());
        bordersPanel.setOpaque(false);

        bottomCheckBox.setTextFromBundle(resourceBundle, "bottomCheckBox_Text");
        bottomCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onBottomBorderToggled(e);
            }
        });
        topCheckBox.setTextFromBundle(resourceBundle, "topCheckBox_Text");
        topCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onTopBorderToggled(e);
            }
        });
        rightCheckBox.setTextFromBundle(resourceBundle, "rightCheckBox_Text");
        rightCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onRightBorderToggled(e);
            }
        });
        leftCheckBox.setTextFromBundle(resourceBundle, "leftCheckBox_Text");
        leftCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onLeftBorderToggled(e);
            }
        });
        // Pad edits are caught through input method events and on every key release, so the
        // format's pad follows the field while the user types, without waiting for Enter.
        padField.addInputMethodListener(new InputMethodListener()
        {
            public void inputMethodTextChanged(InputMethodEvent e)
            {
                onPadChanged(e);
            }

            public void caretPositionChanged(InputMethodEvent e)
            {
            }
        });
        padField.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyTyped(KeyEvent e)
            {
            }

            @Override
            public void keyReleased(KeyEvent e)
            {
                // Each key release re-parses the whole field text; the event argument is not used.
                onPadChanged((InputMethodEvent) null);
            }
        });
        padField.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onPadAction(e);
            }
        });

        sampleLabel.setBundleText(resourceBundle, "sampleLabel_Text");
        sampleLabel.setLabelFor(sampleTextPane);
        Insets insets = new Insets(0, 0, 0, 0);
        boldButton.setMargin(insets);
        // The bold, italic and underline buttons are bound to actions whose handlers read the
        // button's selected state after the toggle and copy it into the format.
        ExtAction boldAction = new ExtAction(resourceBundle, "", "Bold_Tip", ImageUtil.loadIcon("i18bold.png")) {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                toggleBold(e);
            }
        };
        boldAction.setResourceKey("Bold");
        boldAction.setPrimaryText("tbactionFontBold");
        boldButton.bindAction(boldAction);
        
        italicButton.setMargin(insets);
        ExtAction italicAction = new ExtAction(resourceBundle, "", "Italic_Tip", ImageUtil.loadIcon("i18italic.png")) {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                toggleItalic(e);
            }
        };
        italicAction.setResourceKey("Italic");
        italicAction.setPrimaryText("tbactionFontItalic");
        this.italicButton.bindAction(italicAction);
        underlineButton.setMargin(insets);
        ExtAction underlineAction = new ExtAction(resourceBundle, "", "Underline_Tip", ImageUtil.loadIcon("underline.png")) {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                toggleUnderline(e);
            }
        };
        underlineAction.setResourceKey("Underline");
        underlineAction.setPrimaryText("tbactionFontUnderlined");
        this.underlineButton.bindAction(underlineAction);
        alignRightButton.setMargin(insets);
        ExtAction returnRightAction = new ExtAction(resourceBundle, "", "AlignRight_Tip", ImageUtil.loadIcon("align_right.png")) {

            @Override
            public void actionPerformed(ActionEvent arg0)
            {
                onAlignRight(arg0);
            }

        };
        returnRightAction.setResourceKey("RightJustify");
        returnRightAction.setPrimaryText(null);
        this.alignRightButton.bindAction(returnRightAction);

        alignCenterButton.setMargin(insets);
        ExtAction returnCenterAction = new ExtAction(resourceBundle, "", "AlignCenter_Tip", ImageUtil.loadIcon("align_center.png")) {

            @Override
            public void actionPerformed(ActionEvent arg0)
            {
                onAlignCenter(arg0);
            }

        };
        returnCenterAction.setResourceKey("CenterJustify");
        returnCenterAction.setPrimaryText(null);
        this.alignCenterButton.bindAction(returnCenterAction);
        alignLeftButton.setMargin(insets);
        ExtAction returnLeftAction = new ExtAction(resourceBundle, "", "AlignLeft_Tip", ImageUtil.loadIcon("align_left.png")) {

            @Override
            public void actionPerformed(ActionEvent arg0)
            {
                onAlignLeft(arg0);
            }

        };
        returnLeftAction.setResourceKey("LeftJustify");
        returnLeftAction.setPrimaryText(null);

        this.alignLeftButton.bindAction(returnLeftAction);
        this.alignmentLabel.setBundleText(resourceBundle, "Alignment");
        // align
        this.alignmentPanel.setBorder(BorderFactory.createEtchedBorder());
        this.alignmentPanel.setLayout(new ExtGridBagLayout());
        this.alignmentPanel.add(textAlignCheckBox, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                                                          new Insets(5, 5, 0, 0), 0, 0));
        this.alignmentPanel.add(rowAlignLeftButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                                           new Insets(5, 3, 0, 0), 0, 0));
        this.alignmentPanel.add(rowAlignCenterButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                                             new Insets(5, 3, 0, 0), 0, 0));
        this.alignmentPanel.add(rowAlignRightButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                                            new Insets(5, 3, 0, 0), 0, 0));

        this.alignmentPanel.add(this.numbersAlignCheckBox, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                                                  new Insets(5, 5, 0, 0), 0, 0));
        this.alignmentPanel.add(columnAlignLeftButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                                              new Insets(5, 3, 0, 0), 0, 0));
        this.alignmentPanel.add(columnAlignCenterButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                                                new Insets(5, 3, 0, 0), 0, 0));
        this.alignmentPanel.add(columnAlignRightButton, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                                               new Insets(5, 3, 0, 0), 0, 0));

        this.alignmentPanel.add(new JLabel(), new GridBagConstraints(4, 4, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                                                                     new Insets(5, 0, 5, 5), 0, 0));
        this.textAlignCheckBox.setTextFromBundle(resourceBundle, "Text_");
        this.textAlignCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onTextAlignToggled(e);
            }
        });

        this.rowAlignRightButton.setMargin(insets);
        // All three row buttons call the same handler, which works out the alignment from
        // whichever button of the group is now selected, not from the button that fired.
        ExtAction rowRightAction = new ExtAction("", null, ImageUtil.loadIcon("align_right.png")) {

            @Override
            public void actionPerformed(ActionEvent arg0)
            {
                FormatInfoPanel.applyRowAlignmentOf(FormatInfoPanel.this);
            }

        };
        rowRightAction.setResourceKey("RightJustify");
        rowRightAction.setPrimaryText(null);
        this.rowAlignRightButton.bindAction(rowRightAction);
        this.rowAlignCenterButton.setMargin(insets);
        ExtAction rowCenterAction = new ExtAction("", null, ImageUtil.loadIcon("align_center.png")) {

            @Override
            public void actionPerformed(ActionEvent arg0)
            {
                FormatInfoPanel.applyRowAlignmentOf(FormatInfoPanel.this);
            }

        };
        rowCenterAction.setResourceKey("CenterJustify");
        rowCenterAction.setPrimaryText(null);
        this.rowAlignCenterButton.bindAction(rowCenterAction);
        this.rowAlignLeftButton.setMargin(insets);
        ExtAction rowLeftAction = new ExtAction("", null, ImageUtil.loadIcon("align_left.png")) {

            @Override
            public void actionPerformed(ActionEvent arg0)
            {
                FormatInfoPanel.applyRowAlignmentOf(FormatInfoPanel.this);
            }

        };
        rowLeftAction.setResourceKey("LeftJustify");
        rowLeftAction.setPrimaryText(null);

        this.rowAlignLeftButton.bindAction(rowLeftAction);

        this.numbersAlignCheckBox.setTextFromBundle(resourceBundle, "Numbers_");
        this.numbersAlignCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onNumbersAlignToggled(e);
            }
        });

        this.columnAlignRightButton.setMargin(insets);
        // As with the row buttons, all three number buttons share one handler that reads the
        // group's selection.
        ExtAction columnRightAction = new ExtAction("", null, ImageUtil.loadIcon("align_right.png")) {

            @Override
            public void actionPerformed(ActionEvent arg0)
            {
                FormatInfoPanel.applyColumnAlignmentOf(FormatInfoPanel.this);
            }

        };
        columnRightAction.setResourceKey("RightJustify");
        columnRightAction.setPrimaryText(null);

        this.columnAlignRightButton.bindAction(columnRightAction);

        this.columnAlignCenterButton.setMargin(insets);
        ExtAction columnCenterAction = new ExtAction("", null, ImageUtil.loadIcon("align_center.png")) {

            @Override
            public void actionPerformed(ActionEvent arg0)
            {
                FormatInfoPanel.applyColumnAlignmentOf(FormatInfoPanel.this);
            }

        };
        columnCenterAction.setResourceKey("CenterJustify");
        columnCenterAction.setPrimaryText(null);

        this.columnAlignCenterButton.bindAction(columnCenterAction);

        this.columnAlignLeftButton.setMargin(insets);
        ExtAction columnLeftAction = new ExtAction("", null, ImageUtil.loadIcon("align_left.png")) {

            @Override
            public void actionPerformed(ActionEvent arg0)
            {
                FormatInfoPanel.applyColumnAlignmentOf(FormatInfoPanel.this);
            }

        };
        columnLeftAction.setResourceKey("LeftJustify");
        columnLeftAction.setPrimaryText(null);

        this.columnAlignLeftButton.bindAction(columnLeftAction);

        // colors
        Insets margins = new Insets(0, 0, 0, 0);
        this.fgColor2Button.setMargin(margins);
        ExtAction fgColor2Action = new ExtAction(resourceBundle, "", "FontColor2_Tip", ImageUtil.loadIcon("font_color.png")) {

            @Override
            public void actionPerformed(ActionEvent arg0)
            {
                chooseFgColor2(arg0);
            }

        };
        fgColor2Action.setPrimaryText("tbactionFontColor");
        this.fgColor2Button.installAction(fgColor2Action);
        this.fgColor1Button.setMargin(margins);
        ExtAction fgColor1Action = new ExtAction(resourceBundle, "", "FontColor1_Tip", ImageUtil.loadIcon("font_color.png")) {

            @Override
            public void actionPerformed(ActionEvent arg0)
            {
                chooseFgColor1(arg0);
            }

        };
        fgColor1Action.setPrimaryText("tbactionFontColor");
        this.fgColor1Button.installAction(fgColor1Action);
        this.bgColor2Button.setMargin(margins);
        ExtAction bgColor2Action = new ExtAction(resourceBundle, "", "BgColor2_Tip", ImageUtil.loadIcon("bgcolor.png")) {

            @Override
            public void actionPerformed(ActionEvent arg0)
            {
                chooseBgColor2(arg0);
            }

        };
        bgColor2Action.setPrimaryText("tbactionBackgroundColor");
        this.bgColor2Button.installAction(bgColor2Action);
        this.bgColor1Button.setMargin(margins);
        ExtAction bgColor1Action = new ExtAction(resourceBundle, "", "BgColor1_Tip", ImageUtil.loadIcon("bgcolor.png")) {

            @Override
            public void actionPerformed(ActionEvent arg0)
            {
                chooseBgColor1(arg0);
            }

        };
        bgColor1Action.setPrimaryText("tbactionBackgroundColor");
        this.bgColor1Button.installAction(bgColor1Action);
        this.transparentCheckBox.setTextFromBundle(resourceBundle, "Transparent");
        // Checking the box keeps the background's RGB and sets alpha to 0. Unchecking uses new
        // Color(int), which ignores the alpha byte, so the background becomes fully opaque. For
        // example, alpha 0 becomes 255 with the same red, green and blue.
        this.transparentCheckBox.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                if (getTransparentCheckBox(FormatInfoPanel.this).isSelected())
                    FormatInfoPanel.this.format.background = new Color(FormatInfoPanel.this.format.background.getRed(),
                                                                       FormatInfoPanel.this.format.background.getGreen(),
                                                                       FormatInfoPanel.this.format.background.getBlue(), 0);
                else
                    FormatInfoPanel.this.format.background = new Color(FormatInfoPanel.this.format.background.getRGB());
                refreshPreview();
            }
        });

        colorLabel.setBundleText(resourceBundle, "Color_");
        colorLabel.setLabelFor(borderColorButton);

        // The border color button opens a chooser through chooseBorderColor, where picking black
        // clears the stored color.
        this.borderColorButton.setMargin(margins);
        ExtAction borderColorAction = new ExtAction(resourceBundle, "", "BorderColor_Tip", ImageUtil.loadIcon("bgcolor.png")) {

            @Override
            public void actionPerformed(ActionEvent arg0)
            {
                chooseBorderColor(arg0);
            }

        };
        borderColorAction.setPrimaryText(null);
        this.borderColorButton.installAction(borderColorAction);

        // Both repeat fields are fixed at 22 pixels wide with their natural height, and start at 0
        // until loadFormat writes the real counts.
        int height = repeat2Field.getPreferredSize().height;
        repeat2Field.setMaximumSize(new Dimension(22, height));
        repeat2Field.setMinimumSize(new Dimension(22, height));
        repeat2Field.setPreferredSize(new Dimension(22, height));
        repeat2Field.setText("0");
        repeat2Field.addInputMethodListener(new InputMethodListener()
        {
            public void inputMethodTextChanged(InputMethodEvent e)
            {
                onRepeat2Changed(e);
            }

            public void caretPositionChanged(InputMethodEvent e)
            {
            }
        });
        repeat2Field.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyTyped(KeyEvent e)
            {
                onRepeat2KeyTyped(e);
            }

            @Override
            public void keyReleased(KeyEvent e)
            {
                onRepeat2KeyReleased(e);
            }
        });
        repeat2Field.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onRepeat2Action(e);
            }
        });

        height = repeat1Field.getPreferredSize().height;
        repeat1Field.setMaximumSize(new Dimension(22, height));
        repeat1Field.setMinimumSize(new Dimension(22, height));
        repeat1Field.setPreferredSize(new Dimension(22, height));
        repeat1Field.setText("0");
        repeat1Field.addInputMethodListener(new InputMethodListener()
        {
            public void inputMethodTextChanged(InputMethodEvent e)
            {
                onRepeat1Changed(e);
            }

            public void caretPositionChanged(InputMethodEvent e)
            {
            }
        });
        repeat1Field.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyTyped(KeyEvent e)
            {
                onRepeat1KeyTyped(e);
            }

            @Override
            public void keyReleased(KeyEvent e)
            {
                onRepeat1KeyReleased(e);
            }
        });
        repeat1Field.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onPadAction(e);
            }
        });

        colorsPanel.setBorder(BorderFactory.createEtchedBorder());
        ExtGridBagLayout colorsLayout = new ExtGridBagLayout();
        colorsPanel.setLayout(colorsLayout);
        altRowsLabel.setBundleText(resourceBundle, "altRowsLabel_Text");
        repeatLabel1.setBundleText(resourceBundle, "repeatLabel1_Text");
        repeatLabel1.setLabelFor(repeat1Field);
        repeatLabel2.setBundleText(resourceBundle, "repeatLabel2_Text");
        repeatLabel2.setLabelFor(repeat2Field);
        padLabel.setBundleText(resourceBundle, "Pad_");
        padLabel.setLabelFor(padField);
        bgLabel1.setBundleText(resourceBundle, "bgLabel1_Text");
        bgLabel1.setLabelFor(bgColor1Button);
        bgLabel2.setBundleText(resourceBundle, "bgLabel2_Text");
        bgLabel2.setLabelFor(bgColor2Button);
        fgLabel1.setBundleText(resourceBundle, "fgLabel1_Text");
        fgLabel1.setLabelFor(fgColor1Button);
        fgLabel2.setBundleText(resourceBundle, "fgLabel2_Text");
        fgLabel2.setLabelFor(fgColor2Button);

        // constrain everything
        contentPanel.setBorder(BorderFactory.createEtchedBorder());
        // The borders section has top, left, bottom and right boxes in row 0, with a weighted
        // filler in column 5 that keeps them packed to the left. Row 1 holds the pad controls and
        // the border color controls.
        this.bordersPanel.add(topCheckBox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0,
                                                                  0));
        this.bordersPanel.add(leftCheckBox, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0,
                                                                   0));
        this.bordersPanel.add(bottomCheckBox, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0),
                                                                     0, 0));
        this.bordersPanel.add(rightCheckBox, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0,
                                                                    0));
        this.bordersPanel.add(new JLabel(), new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0,
                                                                   0));
        JPanel padPanel = new JPanel(new ExtGridBagLayout());
        padPanel.add(padLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        padPanel.add(padField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
        JPanel borderColorPanel = new JPanel(new ExtGridBagLayout());
        
        borderColorPanel.add(colorLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
                                                                new Insets(5, 0, 0, 0), 0, 0));
        borderColorPanel.add(borderColorButton, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
                                                                new Insets(5, 10, 0, 0), 0, 0));

        this.bordersPanel.add(padPanel, new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                               new Insets(5, 5, 0, 0), 0, 0));
        this.bordersPanel.add(borderColorPanel, new GridBagConstraints(3, 1, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                                       new Insets(5, 10, 0, 0), 0, 0));

        // The font section places face and size in columns 0 and 1 and bold, italic and underline
        // in 2 to 4. Columns 5 to 7 are left for the cell alignment buttons, and a weighted spacer
        // in column 8 takes the extra width.
        fontPanel.add(this.fontFaceComboBox, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0,
                                                                    0));
        fontPanel.add(this.fontSizeComboBox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                                                                    new Insets(6, 5, 6, 0), 0, 0));
        fontPanel.add(this.underlineButton, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0,
                                                                   0));
        fontPanel.add(this.italicButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
        fontPanel.add(this.boldButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
        fontPanel.add(spacerLabel, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));

        // Setting blockMode to true first makes setBlockMode(false) see a change and run its body,
        // which places the cell alignment buttons into the font panel and selects one from the
        // blank format.
        this.blockMode = true;
        setBlockMode(false);

        // Picking a sheet writes it straight into the working format, without a preview refresh.
        styleSheetChooser = new StyleSheetChooserPanel(Util.getSandbox(), this.format.styleSheet);
        styleSheetChooser.addSelectionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                FormatInfoPanel.this.format.styleSheet = getStyleSheetChooser(FormatInfoPanel.this).getSelectedSheet();
            }
        });
        
        // row numbers the left column of labels and checkboxes from the top. Type 7 leaves out the
        // border box, so later rows move up one.
        int row = 0;
        contentPanel.add(this.styleSheetChooser, new GridBagConstraints(0, row++, 4, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                                        new Insets(10, 15, 0, 3), 0, 0));
        contentPanel.add(fontCheckBox, new GridBagConstraints(0, row++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 15, 0, 3), 0,
                                                              0));
        contentPanel.add(alignmentLabel, new GridBagConstraints(0, row++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 15, 0, 3),
                                                                0, 0));
        contentPanel.add(colorCheckBox, new GridBagConstraints(0, row++, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 15, 5, 5), 0,
                                                               0));
        if (this.panelType != 7)
            contentPanel.add(borderCheckBox, new GridBagConstraints(0, row++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(8, 15, 3, 5),
                                                                    0, 0));
        contentPanel.add(sampleLabel, new GridBagConstraints(0, row++, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 15, 0, 0), 0, 0));

        // row1 starts at 1, so each section in columns 2 and 3 lines up with its checkbox on the
        // left; the font and cell alignment panels share row 1. Type 7 leaves out the borders
        // section here too, so both counters stay in step.
        int row1 = 1;
        contentPanel.add(fontPanel, new GridBagConstraints(2, row1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 0, 5, 5), 0,
                                                           0));
        contentPanel.add(alignPanel, new GridBagConstraints(3, row1++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 0, 5, 5), 0,
                                                            0));
        contentPanel.add(alignmentPanel, new GridBagConstraints(2, row1++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 0, 5, 5),
                                                                0, 0));
        contentPanel.add(colorsPanel, new GridBagConstraints(2, row1++, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 0, 5, 5), 0, 0));
        if (this.panelType != 7)
            contentPanel.add(bordersPanel, new GridBagConstraints(2, row1++, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 0, 5, 5), 0, 0));
        contentPanel.add(sampleTextPane, new GridBagConstraints(2, row1++, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 5));
        contentPanel.add(previewPane, new GridBagConstraints(2, row1++, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 5));
        // An empty label at column 10 with full weights soaks up extra space, keeping the other
        // cells packed at the top left.
        contentPanel.add(emptyLabel, new GridBagConstraints(10, row1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));

        // Colors grid: row 0 holds the alternate rows label. Row 1 holds the primary text color,
        // background, transparency and first repeat count; row 2 holds the alternate text color,
        // background and second repeat count.
        this.colorsPanel.add(fgColor2Button, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0,
                                                                    0));
        this.colorsPanel.add(fgColor1Button, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0,
                                                                    0));
        this.colorsPanel.add(this.repeat2Field, new GridBagConstraints(8, 2, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0,
                                                                       0));
        this.colorsPanel.add(this.repeat1Field, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0,
                                                                       0));
        this.colorsPanel.add(bgColor2Button, new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0,
                                                                    0));
        this.colorsPanel.add(bgColor1Button, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0,
                                                                    0));
        this.colorsPanel.add(transparentCheckBox, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0,
                                                                         0));
        this.colorsPanel.add(altRowsLabel, new GridBagConstraints(0, 0, 10, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 3, 5, 0), 0, 0));
        this.colorsPanel.add(repeatLabel1, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        this.colorsPanel.add(repeatLabel2, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        this.colorsPanel.add(bgLabel1, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        this.colorsPanel.add(bgLabel2, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        this.colorsPanel.add(fgLabel1, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 7, 0, 0), 0, 0));
        this.colorsPanel.add(fgLabel2, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 7, 0, 0), 0, 0));
        this.colorsPanel.add(spacerLabel2, new GridBagConstraints(9, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // Each of the three groups makes its buttons mutually exclusive, so the apply...Alignment
        // methods always find at most one selected.
        ButtonGroup group = new ButtonGroup();
        group.add(this.alignLeftButton);
        group.add(this.alignRightButton);
        group.add(this.alignCenterButton);

        ButtonGroup rowAlignGroup = new ButtonGroup();
        rowAlignGroup.add(this.rowAlignLeftButton);
        rowAlignGroup.add(this.rowAlignRightButton);
        rowAlignGroup.add(this.rowAlignCenterButton);

        ButtonGroup columnAlignGroup = new ButtonGroup();
        columnAlignGroup.add(this.columnAlignLeftButton);
        columnAlignGroup.add(this.columnAlignRightButton);
        columnAlignGroup.add(this.columnAlignCenterButton);

        // The content sits in a borderless scroll pane, so the panel stays usable when it is given
        // less than its preferred size.
        JScrollPane scrollPane = new JScrollPane();

        scrollPane.getViewport().add(this.contentPanel);
        scrollPane.setBorder(null);
        add(scrollPane, BorderLayout.CENTER);
    }

    public void chooseFgColor1(ActionEvent e)
    {
        // A null result, as when the chooser is dismissed, leaves the format and the preview
        // unchanged.
        Color newColor = ExtJColorChooser.chooseColor(this, resourceBundle.getString("Choose_Text_Prompt"), format.foreground);
        if (newColor != null)
        {
            format.foreground = newColor;
            refreshPreview();
        }
    }

    public void chooseBgColor1(ActionEvent e)
    {
        Color newColor = ExtJColorChooser.chooseColor(this, resourceBundle.getString("Choose_Text1_Prompt"), format.background);
        if (newColor != null)
        {
            format.background = newColor;
            // The new color is stored before the checkbox is cleared. Clearing it may fire the
            // item listener, which rebuilds the background from this new color as fully opaque.
            transparentCheckBox.setSelected(false);
            refreshPreview();
        }
    }

    public void chooseFgColor2(ActionEvent e)
    {
        // The standard chooser returns null on cancel. The alternate colors go through the setter
        // and getter, not direct field access.
        Color newColor = JColorChooser.showDialog(this, resourceBundle.getString("Choose_Text_Prompt"), format.getForeground2());
        if (newColor != null)
        {
            format.setForeground2(newColor);
            refreshPreview();
        }
    }

    public void chooseBgColor2(ActionEvent e)
    {
        Color newColor = JColorChooser.showDialog(this, resourceBundle.getString("Choose_Text1_Prompt"), format.getBackground2());
        if (newColor != null)
        {
            format.setBackground2(newColor);
            refreshPreview();
        }
    }

    public void chooseBorderColor(ActionEvent e)
    {
        Color newColor = ExtJColorChooser.chooseColor(this, resourceBundle.getString("Choose_BorderColorPrompt"), format.borderColor);
        if (newColor != null)
        {
            // Black is treated as "no border color" and stored as null. For example, picking RGB
            // 0,0,0 clears the field, while 0,0,1 is stored.
            if (newColor.equals(Color.black))
                // remove color
                format.borderColor = null;
            else
                format.borderColor = newColor;
            refreshPreview();
        }
    }

    public void toggleBold(ActionEvent e)
    {
        // Ignored during loadFormat, because loading the format selects these buttons by code.
        if (!updating)
        {
            format.setBold(boldButton.isSelected());
            refreshPreview();
        }
    }

    public void toggleItalic(ActionEvent e)
    {
        if (!updating)
        {
            format.setItalic(italicButton.isSelected());
            refreshPreview();
        }
    }

    public void toggleUnderline(ActionEvent e)
    {
        if (!updating)
        {
            format.setUnderlined(this.underlineButton.isSelected());
            refreshPreview();
        }
    }

    private void applyCellAlignment()
    {
        if (!updating)
        {
            // Outside block mode the selected button becomes an alignment code, and center is
            // chosen when neither left nor right is selected. In block mode only the right-aligned
            // flag is stored, and no refresh is made.
            if (!this.blockMode)
            {
                int code;
                if (alignLeftButton.isSelected())
                    code = SwingConstants.LEFT;
                else if (alignRightButton.isSelected())
                    code = SwingConstants.RIGHT;
                else
                    code = SwingConstants.CENTER;
                format.setAlignment(code);
                refreshPreview();
            }
            else
                format.setRightAligned(alignRightButton.isSelected());
        }
    }

    private void applyColumnAlignment()
    {
        if (!updating)
        {
            // Left, then right, is tested; if neither is selected, center is stored as the number
            // alignment.
            int code;
            if (this.columnAlignLeftButton.isSelected())
                code = SwingConstants.LEFT;
            else if (this.columnAlignRightButton.isSelected())
                code = SwingConstants.RIGHT;
            else
                code = SwingConstants.CENTER;
            format.setNumberAlignment(code);
            refreshPreview();
        }
    }

    private void applyRowAlignment()
    {
        if (!updating)
        {
            // Same scheme for text alignment. This writes the same alignment property as the cell
            // buttons, through setAlignment.
            int code;
            if (rowAlignLeftButton.isSelected())
                code = SwingConstants.LEFT;
            else if (rowAlignRightButton.isSelected())
                code = SwingConstants.RIGHT;
            else
                code = SwingConstants.CENTER;
            format.setAlignment(code);
            refreshPreview();
        }
    }

    public void onAlignLeft(ActionEvent e)
    {
        applyCellAlignment();
    }

    public void onAlignCenter(ActionEvent e)
    {
        applyCellAlignment();
    }

    public void onAlignRight(ActionEvent e)
    {
        applyCellAlignment();
    }

    public void onFontFaceChanged(ActionEvent e)
    {
        if (!updating)
        {
            // The face is copied into the format even when the font box is off; the preview then
            // shows it only if format.applyTo uses it.
            String font = fontFaceComboBox.getSelectedItem().toString();
            format.setFontName(font);
            refreshPreview();
        }
    }

    public void onFontSizeChanged(ActionEvent e)
    {
        if (!updating)
        {
            try
            {
                // Sizes of 5 or less are ignored and left in the combo; for example, typing 4
                // changes nothing. Text that is not a number, such as "1x", is replaced by the
                // format's current size.
                int newSize = Integer.parseInt(fontSizeComboBox.getSelectedItem().toString());
                if (newSize > 5)
                {
                    format.setFontSize(newSize);
                    refreshPreview();
                }
            }
            catch (NumberFormatException error)
            {
                fontSizeComboBox.setSelectedItem(Integer.toString(format.fontSize));
            }
        }
    }

    /**
     * Enables the four side boxes, the pad field and the border color controls together; the
     * border box itself stays enabled.
     */
    public void setBorderControlsEnabled(boolean enabled)
    {
        topCheckBox.setEnabled(enabled);
        leftCheckBox.setEnabled(enabled);
        bottomCheckBox.setEnabled(enabled);
        rightCheckBox.setEnabled(enabled);
        this.padLabel.setEnabled(enabled);
        this.padField.setEnabled(enabled);
        this.colorLabel.setEnabled(enabled);
        this.borderColorButton.setEnabled(enabled);
    }

    /**
     * A state value of 1 turns borders on; any other state, including MIXED, turns them off. The
     * section controls follow.
     */
    public void onBorderToggled(ActionEvent e)
    {
        ((FormatInfo) format).applyBorders = borderCheckBox.getStateValue() == 1;
        setBorderControlsEnabled(((FormatInfo) format).applyBorders);
        refreshPreview();
    }

    public void setFontControlsEnabled(boolean enabled)
    {
        fontFaceComboBox.setEnabled(enabled);
        fontSizeComboBox.setEnabled(enabled);
        boldButton.setEnabled(enabled);
        italicButton.setEnabled(enabled);
        underlineButton.setEnabled(enabled);
        // In block mode left and right stay usable even with the font turned off, while center,
        // which block mode hides, follows the font flag.
        alignRightButton.setEnabled(enabled || this.blockMode);
        alignCenterButton.setEnabled(enabled);
        alignLeftButton.setEnabled(enabled || this.blockMode);
        
    }

    public void onFontToggled(ActionEvent e)
    {
        if (!updating)
        {
            // Turning the font on copies the face and size currently shown into the format, so the
            // preview matches the combos at once. A size of 5 or less is skipped, as in
            // onFontSizeChanged. refreshFont runs before fontSet is raised.
            if (fontCheckBox.getStateValue() == 1)
            {
                format.setFontName(fontFaceComboBox.getSelectedItem().toString());
                int newSize = Integer.parseInt(fontSizeComboBox.getSelectedItem().toString());
                if (newSize > 5)
                    format.setFontSize(newSize);
                format.refreshFont();
                format.fontSet = true;
            }
            else
                format.fontSet = false;
            setFontControlsEnabled(format.fontSet);
            refreshPreview();
        }
    }

    /**
     * Unchecking stores -1, which loadFormat reads back as "text alignment not set". Checking
     * stores whatever row button is selected, which loadFormat preselected even while the box was
     * off.
     */
    public void onTextAlignToggled(ActionEvent e)
    {
        setRowAlignEnabled(this.textAlignCheckBox.isSelected());
        if (this.textAlignCheckBox.isSelected())
            applyRowAlignment();
        else
            this.format.setAlignment(-1);
    }

    public void setRowAlignEnabled(boolean enabled)
    {
        this.rowAlignLeftButton.setEnabled(enabled);
        this.rowAlignRightButton.setEnabled(enabled);
        this.rowAlignCenterButton.setEnabled(enabled);
    }

    /**
     * Works the same way as text alignment but stores the number alignment; -1 means not set.
     */
    public void onNumbersAlignToggled(ActionEvent e)
    {
        setColumnAlignEnabled(this.numbersAlignCheckBox.isSelected());
        if (this.numbersAlignCheckBox.isSelected())
            applyColumnAlignment();
        else
            this.format.setNumberAlignment(-1);
    }

    public void setColumnAlignEnabled(boolean enabled)
    {
        this.columnAlignLeftButton.setEnabled(enabled);
        this.columnAlignRightButton.setEnabled(enabled);
        this.columnAlignCenterButton.setEnabled(enabled);
    }

    /**
     * Covers the primary and alternate color controls and the repeat counts together, whether or
     * not the alternate row is visible.
     */
    public void setColorControlsEnabled(boolean enabled)
    {
        this.fgColor1Button.setEnabled(enabled);
        this.bgColor1Button.setEnabled(enabled);
        this.transparentCheckBox.setEnabled(enabled);
        this.fgLabel1.setEnabled(enabled);
        this.bgLabel1.setEnabled(enabled);
        this.repeatLabel1.setEnabled(enabled);
        this.repeat1Field.setEnabled(enabled);
        this.altRowsLabel.setEnabled(enabled);
        this.fgColor2Button.setEnabled(enabled);
        this.repeat2Field.setEnabled(enabled);
        this.bgColor2Button.setEnabled(enabled);
        this.repeatLabel2.setEnabled(enabled);
        this.bgLabel2.setEnabled(enabled);
        this.fgLabel2.setEnabled(enabled);
    }

    /**
     * A state value of 1 turns colors on; MIXED or unchecked turns them off and disables the
     * colors section.
     */
    public void onColorToggled(ActionEvent e)
    {
        this.format.colorsSet = this.colorCheckBox.getStateValue() == 1;
        setColorControlsEnabled(this.format.colorsSet);
        refreshPreview();
    }

    /**
     * Paints one sample pane from prepared attributes. A missing or fully transparent renderer
     * background falls back to this panel's background, so a transparent format shows the
     * surrounding color instead of black.
     */
    public void renderSample(JTextPane pane, SimpleAttributeSet set, GridCellRendererInfo renderer)
    {
        try
        {
            Color sampleColor = renderer.getBackground();
            if ((sampleColor == null) || sampleColor.getAlpha() == 0)
                sampleColor = this.getBackground();
            pane.setBackground(sampleColor);

            pane.setParagraphAttributes(set, true);

            StyledDocument doc = pane.getStyledDocument();
            // The whole document is cleared and the sample text inserted again, so attributes set
            // earlier do not linger. A BadLocationException is ignored and leaves the pane as it
            // is.
            doc.remove(0, doc.getLength());
            doc.insertString(0, sampleText, set);
        }
        catch (BadLocationException exc)
        {
            // ignore error
        }
    }

    /**
     * Rebuilds both samples from scratch. The renderer is new each time, so turning a property off
     * in the format also removes it from the preview.
     */
    public void refreshPreview()
    {
        this.sampleRenderer = new GridCellRendererInfo(null);
        // The block format is applied before the working format, so any value the working format
        // applies replaces the block's.
        this.blockFormat.applyTo(this.sampleRenderer);
        this.format.applyTo(this.sampleRenderer);
        // If neither format supplied a font, the panel's own font is used, so the attribute set
        // always has one.
        if (this.sampleRenderer.getFont() == null)
            this.sampleRenderer.setFont(getFont());

        SimpleAttributeSet alist = GridCellTextAreaRenderer.createAttributes(this.sampleRenderer);
        renderSample(this.sampleTextPane, alist, this.sampleRenderer);
        // The minimum size follows the preferred size, so a larger font grows the pane in the grid
        // instead of clipping the text.
        this.sampleTextPane.setMinimumSize(this.sampleTextPane.getPreferredSize());
        repaint();
        // The alternate preview reuses the renderer from the first sample and changes only its
        // colors. A block panel with colors set uses its own alternate pair when its second count
        // is above 0. Otherwise the block format's pair is used when the block's second count is
        // above 0. For example, a type 1 panel with colors set and count 0 keeps the primary
        // colors.
        if (this.previewPane.isVisible())
        {
            if (format.colorsSet && this.panelType == 1)
            {
                // use the section's alternate colors instead of the block's
                if (format.getRepeatCount2() > 0)
                {
                    this.sampleRenderer.setForeground(format.getForeground2());
                    this.sampleRenderer.setBackground(format.getBackground2());
                }
            }
            else if (this.blockFormat.getRepeatCount2() > 0)
            {
                this.sampleRenderer.setForeground(this.blockFormat.getForeground2());
                this.sampleRenderer.setBackground(this.blockFormat.getBackground2());
            }
            alist = GridCellTextAreaRenderer.createAttributes(this.sampleRenderer);
            renderSample(this.previewPane, alist, this.sampleRenderer);
            this.previewPane.setMinimumSize(this.previewPane.getPreferredSize());
        }
    }

    /**
     * Each side box writes only its own border flag and refreshes; applyBorders is left unchanged.
     */
    public void onRightBorderToggled(ActionEvent e)
    {
        ((FormatInfo) format).borderRight = rightCheckBox.isSelected();
        refreshPreview();
    }

    public void onBottomBorderToggled(ActionEvent e)
    {
        ((FormatInfo) format).borderBottom = bottomCheckBox.isSelected();
        refreshPreview();
    }

    public void onLeftBorderToggled(ActionEvent e)
    {
        ((FormatInfo) format).borderLeft = leftCheckBox.isSelected();
        refreshPreview();
    }

    public void onTopBorderToggled(ActionEvent e)
    {
        ((FormatInfo) format).borderTop = topCheckBox.isSelected();
        refreshPreview();
    }

    /**
     * An empty field means a pad of 0. Any parse failure shows a notice and restores the field to
     * the last good value, or to empty when that value is 0. For example, after a pad of 3, typing
     * "3a" brings back "3".
     */
    public void onPadChanged(InputMethodEvent e)
    {
        String valueToParse = this.padField.getText();
        if (valueToParse.length() > 0)
        {
            try
            {
                ((FormatInfo) format).pad = Integer.parseInt(valueToParse);
            }
            catch (Exception exc) // number format exception
            {
                MessageDialog.showNotice(resourceBundle, "Bad_Pad_Error");
                if (((FormatInfo) format).pad != 0)
                    this.padField.setText(Integer.toString(((FormatInfo) format).pad));
                else
                    this.padField.setText("");
            }
        }
        else
            ((FormatInfo) format).pad = 0;
        refreshPreview();
    }

    public void onPadAction(ActionEvent e)
    {
    }

    public void onRepeat1KeyTyped(KeyEvent e)
    {
    }

    public void onRepeat1KeyReleased(KeyEvent e)
    {
        onRepeat1Changed((InputMethodEvent) null);
    }

    /**
     * An empty field stores a count of 1, and bad text shows a notice and keeps the old count. The
     * preview is not refreshed, since refreshPreview reads only the second count.
     */
    public void onRepeat1Changed(InputMethodEvent e)
    {
        String valueToParse = this.repeat1Field.getText();
        if (valueToParse.length() > 0)
        {
            try
            {
                int num = Integer.parseInt(valueToParse);
                format.setRepeatCount1(num);
            }
            catch (Exception exc)
            {
                MessageDialog.showNotice(resourceBundle, "Repeat_count_Error");
            }
        }
        else
            format.setRepeatCount1(1);
    }

    public void onRepeat2Action(ActionEvent e)
    {
    }

    public void onRepeat2KeyTyped(KeyEvent e)
    {
    }

    public void onRepeat2KeyReleased(KeyEvent e)
    {
        onRepeat2Changed((InputMethodEvent) null);
    }

    /**
     * An empty field stores 0 and also sets the first repeat field's text to "0". Bad text shows a
     * notice and keeps the old count.
     */
    public void onRepeat2Changed(InputMethodEvent e)
    {
        String valueToParse = this.repeat2Field.getText();
        int previousRepeat = format.getRepeatCount2();
        if (valueToParse.length() > 0)
        {
            try
            {
                int num = Integer.parseInt(valueToParse);
                format.setRepeatCount2(num);
            }
            catch (Exception exc)
            {
                MessageDialog.showNotice(resourceBundle, "Repeat_count_Error");
            }
        }
        else
        {
            format.setRepeatCount2(0);
            this.repeat1Field.setText("0");
        }
        int newRepeat = format.getRepeatCount2();
        // The preview depends only on whether the second count is above 0, so it is redrawn only
        // when the count crosses zero. For example, 0 to 3 or 3 to 0 redraws, while 2 to 3 does
        // not.
        if (previousRepeat != newRepeat && (newRepeat == 0 || previousRepeat == 0))
            refreshPreview();
    }

    /**
     * Only a double click with the colors box selected opens the first background chooser; single
     * clicks do nothing.
     */
    public void onSampleClicked(MouseEvent e)
    {
        if (this.colorCheckBox.isSelected() && e.getClickCount() > 1)
            chooseBgColor1((ActionEvent) null);
    }

    /**
     * A double click on the alternate preview edits the second background color, under the same
     * colors box condition.
     */
    public void onPreviewClicked(MouseEvent e)
    {
        if (this.colorCheckBox.isSelected() && e.getClickCount() > 1)
            chooseBgColor2((ActionEvent) null);
    }

    /**
     * Returns -1 when the box is MIXED, meaning "keep as is", and otherwise the box's own state
     * value, where 1 means checked elsewhere in this class. The four methods below follow the same
     * rule for their boxes.
     */
    public int getFontState()
    {
        return this.fontCheckBox.getState() == JTriStateCheckBox.State.MIXED ? -1 : this.fontCheckBox.getStateValue();
    }

    public int getColorState()
    {
        return this.colorCheckBox.getState() == JTriStateCheckBox.State.MIXED ? -1 : this.colorCheckBox.getStateValue();
    }

    public int getBorderState()
    {
        return this.borderCheckBox.getState() == JTriStateCheckBox.State.MIXED ? -1 : this.borderCheckBox.getStateValue();
    }

    public int getTextAlignState()
    {
        return this.textAlignCheckBox.getState() == JTriStateCheckBox.State.MIXED ? -1 : this.textAlignCheckBox.getStateValue();
    }

    public int getNumbersAlignState()
    {
        return this.numbersAlignCheckBox.getState() == JTriStateCheckBox.State.MIXED ? -1 : this.numbersAlignCheckBox.getStateValue();
    }

    /**
     * Static entry point used by the row alignment actions; it runs the panel's private
     * applyRowAlignment, which is skipped while updating is set.
     */
    public static void applyRowAlignmentOf(FormatInfoPanel panel)
    {
        panel.applyRowAlignment();
    }
    
    /**
     * Static entry point used by the number alignment actions; it runs the panel's private
     * applyColumnAlignment.
     */
    public static void applyColumnAlignmentOf(FormatInfoPanel panel)
    {
        panel.applyColumnAlignment();
    }
    
    /**
     * Used by the transparency item listener to read the checkbox of the given panel.
     */
    public static ExtJCheckBox getTransparentCheckBox(FormatInfoPanel panel) { return panel.transparentCheckBox; }
    
    /**
     * Used by the style sheet selection listener to read the chosen sheet of the given panel.
     */
    public static StyleSheetChooserPanel getStyleSheetChooser(FormatInfoPanel panel) { return panel.styleSheetChooser; }
}
