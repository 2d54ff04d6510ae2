/*
 * Holds the background settings of a report component: fill pattern, base and highlight colors,
 * opacity, border style, which border edges are drawn, and an optional border title with its own
 * font and color. createEditPanel builds an inner Swing form seeded from these fields, and that
 * form's validateInput writes the edited values back into the same fields. createPanel reads the
 * fields to build a generated panel that paints with the configured alpha, fills with the bar
 * drawer and installs a border chosen by borderStyle. writeExternal and readExternal store the
 * fields in one fixed order behind a leading version int; a version 0 stream has no edge byte and
 * is read as all edges. The title font is built lazily from family, size, bold and italic and
 * cached in titleFont.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.framework.ColorDrawerRenderer;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.util.BarDrawer;
import com.selsaza.psnext.util.ColorDrawer;
import com.selsaza.psnext.util.ColorUpdatePanel;
import com.selsaza.psnext.util.EnumCombo;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJSlider;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FontPanel;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableString;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Background config for the ReportUIObject.
 */
public class ReportBackgroundObject extends ReportUIObject.AbstractSubObject {
    /**
     * Shared bundle for toString and for every label, combo entry and bundle-named component of
     * the edit panel.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("reports.ReportBackgroundObject");

    private static final long serialVersionUID = 2280229850663889890L;

    /**
     * The fill pattern. It also carries the gradient color, which getBorderColor returns, and the
     * border line color, which may be null. The edit panel replaces it with the selected pattern
     * entry and changes its colors in place.
     */
    public BarDrawer barDrawer = new BarDrawer.HorizontalGradient(Color.WHITE, Color.GRAY, Color.black, 1);
    public Color backgroundColor = Color.WHITE;
    /**
     * opacity is float from 0. to 1. used to apply alpha to drawn components
     */
    public float opacity = 1f;
    /**
     * Color of the text of a titled border; createPanel falls back to getBorderColor when it is
     * null.
     */
    public Color titleColor = Color.BLACK;
    /**
     * borderStyle int: -1 for none, 1 to 4, 100, or 101 to 104
     */
    public int borderStyle = 1; // values <= 0 mean no border
    /**
     * Bit mask built from D_TOP, D_LEFT, D_RIGHT and D_BOTTOM. It is honoured only for line styles
     * 1 to 99; validateInput sets it back to all edges for the styles of 100 and above.
     */
    public byte borderEdges = D_ALL_EDGES;
    
    /** border title. */
    private LocalizableString title;
    /** border title position. */
    private int titlePosition;
    /** border title justification. */
    private int titleJustification;
    /** border title font. */
    private Font titleFont = null;
    
    /**
     * Persisted description of the title font. buildTitleFont derives titleFont from these fields,
     * and validateInput copies them back from the font picked in the form, so the choice survives
     * serialization even though titleFont itself is not written.
     */
    private String fontFamily = "SansSerif";
    private int    fontSize = 12;
    private boolean underlined = false; //not used
    private boolean italic = false;
    private boolean bold = false;

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Name shown for this sub-object, taken from the bundle key "Background".
        return resourceBundle.getString("Background");
    }

    /**
     * Constructor.
     */
    public ReportBackgroundObject() {
    }

    /**
     * Constructor.
     * 
     * @param background
     *            the background config for the ReportUIObject
     */
    public ReportBackgroundObject(final ReportBackgroundObject background) {
        // The drawer is cloned rather than shared, because the edit panel and createPanel call
        // setters such as setFillColor and setBorderColor on the drawer in place.
        this.barDrawer = (BarDrawer) background.barDrawer.clone();
        this.backgroundColor = background.backgroundColor;
        this.titleColor = background.titleColor;
        this.borderStyle = background.borderStyle;
        this.borderEdges = background.borderEdges;
        // The title is copied only when it exists; a null title stays null and getTitle or
        // setTitle create it on demand. titleFont is not copied, so the copy rebuilds it from the
        // font fields on its first buildTitleFont call.
        if (background.title != null) {
            this.title = new LocalizableString(background.title);
        }
        this.titlePosition = background.titlePosition;
        this.titleJustification = background.titleJustification;
        this.fontFamily = background.fontFamily;
        this.fontSize = background.fontSize;
        this.underlined = background.underlined;
        this.italic = background.italic;
        this.bold = background.bold;
        this.opacity = background.opacity;
    }
    
    /**
     * One bit per edge, each a distinct power of two so an edge can be set or cleared without
     * touching the others; D_ALL_EDGES is 1 + 2 + 4 + 8 = 15.
     */
    private static final byte D_TOP = 1;
    private static final byte D_LEFT = 2;
    private static final byte D_RIGHT = 4;
    private static final byte D_BOTTOM = 8;
    private static final byte D_ALL_EDGES = (D_TOP | D_LEFT | D_RIGHT | D_BOTTOM);
    
    /**
     * True only when all four bits are set. createPanel uses this to choose a plain line border
     * over ReportComponentBorder. For example, borderEdges 13 (top, right, bottom) gives 13 & 15 =
     * 13, which is not 15, so the result is false.
     */
    public boolean hasAllEdges() {
        return (this.borderEdges & D_ALL_EDGES) == D_ALL_EDGES;
    }

    /**
     * @return whether or not the top edge is painted
     */
    public boolean isTopEdge() {
        // Each edge getter masks out its own bit and reports whether that bit is set, whatever the
        // state of the other bits.
        return (this.borderEdges & D_TOP) != 0;
    }
    /**
     * Set whether or not an edge to be painted.
     * 
     * @param topEdge the edge
     *            boolean
     */
    public void setTopEdge(boolean topEdge) {
        setEdgeBit(topEdge, D_TOP);
    }
    /**
     * @return whether or not the left edge is painted
     */
    public boolean isLeftEdge() {
        return (this.borderEdges & D_LEFT) != 0;
    }
    /**
     * Set whether or not an edge to be painted.
     * 
     * @param leftEdge the edge
     */
    public void setLeftEdge(boolean leftEdge) {
        setEdgeBit(leftEdge, D_LEFT);
    }
    /**
     * @return whether or not the right edge is painted.
     */
    public boolean isRightEdge() {
        return (this.borderEdges & D_RIGHT) != 0;
    }
    /**
     * Set whether or not an edge to be painted.
     * 
     * @param rightEdge the edge
     */
    public void setRightEdge(boolean rightEdge) {
        setEdgeBit(rightEdge, D_RIGHT);
    }
    /**
     * @return whether or not the bottom edge is painted.
     */
    public boolean isBottomEdge() {
        return (this.borderEdges & D_BOTTOM) != 0;
    }
    /**
     * Set whether or not an edge to be painted.
     * 
     * @param bottomEdge the edge
     */
    public void setBottomEdge(boolean bottomEdge) {
        setEdgeBit(bottomEdge, D_BOTTOM);
    }
    /**
     * Sets the bit with OR, or clears it with AND against the complement of the mask; the compound
     * assignment narrows the int result back to byte. Example: clearing D_LEFT from 15 gives 15 &
     * ~2 = 13.
     */
    private void setEdgeBit(boolean bit, int mask) {
        if (bit) {
            this.borderEdges |= mask;
        } else {
            this.borderEdges &= ~mask;
        }
    }
    /**
     * @return border color of the background
     */
    public Color getBorderColor() {
        // Returns the drawer's gradient color, not its border line color. The highlight color
        // panel and the generated panel's foreground both use this value.
        return this.barDrawer.getGradientColor();
    }

    /** {@inheritDoc} */
    @Override
    public ReportUIObject.SubObject copy() {
        // Copies through the copy constructor, so the copy gets its own cloned drawer and its own
        // title object.
        return new ReportBackgroundObject(this);
    }
    
    /**
     * @return the background title
     */
    public String getTitle() {
        // Creates an empty LocalizableString on first use, so calling this getter leaves title
        // non-null from then on, and getTitleObject will then no longer return null.
        if (this.title == null) {
            this.title = new LocalizableString();
        }
        return this.title.getLocalized();
    }
    /**
     * Setter.
     * 
     * @param newTitle the title
     */
    public void setTitle(final String newTitle) {
        // Same lazy creation as getTitle, so a title can be set on an object whose title was never
        // read.
        if (this.title == null) {
            this.title = new LocalizableString();
        }
        this.title.setValue(newTitle);
    }
    
    
    /**
     * @return the background title localizable object
     */
    public LocalizableString getTitleObject() {
        // Returns the raw field. It can be null when the title was never read, set, copied or
        // deserialized.
        return this.title;
    }

    /** {@inheritDoc} */
    @Override
    public void getLocalizableItems(Object owner, long instId, String propPath, List<LocalizableItem> list) {
        // Offers the title for translation only when it exists and isEmpty4 is false. It is
        // registered under the property path plus ".BgTitle".
        if (this.title != null && !this.title.isEmpty4()) {
            @SuppressWarnings("unchecked")
            LocalizableItem item = new LocalizableItem(owner, instId, propPath + ".BgTitle", getTitleObject(), false);
            list.add(item);
        }
    }

    /** {@inheritDoc} */
    @Override
    public ReportUIObject.ReportSubObjectEditPanel createEditPanel(Sandbox sandBox, final int icolor) {
        // Each call builds a new form seeded from the current field values and keeps it in
        // editPanel, replacing any earlier one.
        this.editPanel =  new ReportBackgroundObjectEditPanel();
        return this.editPanel;
    }

    
    /**
     * The most recently created edit form, or null until createEditPanel has run.
     */
    public ReportBackgroundObjectEditPanel editPanel;

    /**
     * Non-static inner class, so its widgets and listeners read and write the enclosing object's
     * fields directly. The constructor seeds every widget from those fields, and validateInput
     * copies the widget values back.
     */
    class ReportBackgroundObjectEditPanel extends ReportUIObject.ReportSubObjectEditPanel {
        /**
         * Pairs localized labels with TitledBorder position constants; the selected value is
         * stored as titlePosition.
         */
        public EnumCombo.EnumItem[] titlePositionItems = {
                new EnumCombo.EnumItem(resourceBundle.getString("Default"), TitledBorder.DEFAULT_POSITION),
                new EnumCombo.EnumItem(resourceBundle.getString("Above_top"), TitledBorder.ABOVE_TOP), 
                new EnumCombo.EnumItem(resourceBundle.getString("Top"), TitledBorder.TOP),
                new EnumCombo.EnumItem(resourceBundle.getString("Below_Top"), TitledBorder.BELOW_TOP), 
                new EnumCombo.EnumItem(resourceBundle.getString("Above_Bottom"), TitledBorder.ABOVE_BOTTOM),
                new EnumCombo.EnumItem(resourceBundle.getString("Bottom"), TitledBorder.BOTTOM), 
                new EnumCombo.EnumItem(resourceBundle.getString("Below_Bottom"), TitledBorder.BELOW_BOTTOM),
        };
        
        /**
         * Pairs localized labels with TitledBorder justification constants; the selected value is
         * stored as titleJustification.
         */
        public EnumCombo.EnumItem[] titleJustificationItems = {
                new EnumCombo.EnumItem(resourceBundle.getString("Default1"), TitledBorder.DEFAULT_JUSTIFICATION), 
                new EnumCombo.EnumItem(resourceBundle.getString("Leading"), TitledBorder.LEADING), 
                new EnumCombo.EnumItem(resourceBundle.getString("Trailing"), TitledBorder.TRAILING),
                new EnumCombo.EnumItem(resourceBundle.getString("Left"), TitledBorder.LEFT),
                new EnumCombo.EnumItem(resourceBundle.getString("Center"), TitledBorder.CENTER),
                new EnumCombo.EnumItem(resourceBundle.getString("Right"), TitledBorder.RIGHT), 
        };
        
        /**
         * The value of the selected entry becomes borderStyle: -1 ("0-1") for none, 100 for the
         * titled-only style, 1 to 4 for line borders of that width in pixels, and 101 to 104 for
         * etched and bevel borders.
         */
        public EnumCombo.EnumItem[] borderTypeItems = {
                new EnumCombo.EnumItem(resourceBundle.getString("None"), 0-1),
                new EnumCombo.EnumItem(resourceBundle.getString("Nimbus"), 100),
                new EnumCombo.EnumItem(resourceBundle.getString("Line_thinest_"), 1),
                new EnumCombo.EnumItem(resourceBundle.getString("Line_thin_"), 2), 
                new EnumCombo.EnumItem(resourceBundle.getString("Line_thick_"), 3),
                new EnumCombo.EnumItem(resourceBundle.getString("Line_thickest_"), 4),
                new EnumCombo.EnumItem(resourceBundle.getString("Etched_Lowered"), 101), 
                new EnumCombo.EnumItem(resourceBundle.getString("Etched_Raised"), 102), 
                new EnumCombo.EnumItem(resourceBundle.getString("Bevel_Lowered"), 103), 
                new EnumCombo.EnumItem(resourceBundle.getString("Bevel_Raised"), 104)
        };

        /**
         * Registers each label in a width list, so that equalizeWidths can later give all of those
         * labels one common width.
         */
        public ExtJLabel createLabel(LinkedNodeList widthNodeList, ResourceBundle resourceBundle, String key) {
            ExtJLabel label = new ExtJLabel(resourceBundle, key);
            widthNodeList.add(label);
            return label;
        }

        /**
         * Builds new drawer instances from the current colors: backgroundColor as the fill, and
         * the current drawer's gradient and border colors for the rest. The list holds one solid
         * entry, four horizontal gradients with style arguments 1, 0, 2 and 3, four other gradient
         * or shiny kinds, and six hatches. validateInput rebuilds it when colors or style change,
         * so the previews show the new colors.
         */
        public ColorDrawer[] getColorPatterns() {
            return new ColorDrawer[] {
                    // solid
                    new BarDrawer.Solid(backgroundColor, backgroundColor),
                    new BarDrawer.HorizontalGradient(backgroundColor, barDrawer.getGradientColor(), barDrawer.getBorderColor(),
                            1),
                    new BarDrawer.HorizontalGradient(backgroundColor, barDrawer.getGradientColor(), barDrawer.getBorderColor(),
                            0),
                    new BarDrawer.HorizontalGradient(backgroundColor, barDrawer.getGradientColor(), barDrawer.getBorderColor(),
                            2),
                    new BarDrawer.HorizontalGradient(backgroundColor, barDrawer.getGradientColor(), barDrawer.getBorderColor(),
                            3),
                    new BarDrawer.InverseGradient(backgroundColor, barDrawer.getBorderColor(), barDrawer.getGradientColor()),
                    new BarDrawer.SmoothShiny(backgroundColor, barDrawer.getBorderColor(), barDrawer.getGradientColor()),
                    new BarDrawer.BigShiny(backgroundColor, barDrawer.getBorderColor(), barDrawer.getGradientColor()),
                    new BarDrawer.Shiny(backgroundColor, barDrawer.getBorderColor(), barDrawer.getGradientColor()),

                    // hatched
                    new BarDrawer.BackHatch(barDrawer.getGradientColor(), barDrawer.getBorderColor()),
                    new BarDrawer.ForeHatch(barDrawer.getGradientColor(), barDrawer.getBorderColor()),
                    new BarDrawer.CrossHatch(barDrawer.getGradientColor(), barDrawer.getBorderColor()),
                    new BarDrawer.HorzHatch(barDrawer.getGradientColor(), barDrawer.getBorderColor()),
                    new BarDrawer.VertHatch(barDrawer.getGradientColor(), barDrawer.getBorderColor()),
                    new BarDrawer.GridHatch(barDrawer.getGradientColor(), barDrawer.getBorderColor())};
        }

        /**
         * Lists the drawers from getColorPatterns; its selected entry becomes barDrawer, both in
         * its action listener and in validateInput.
         */
        private ExtJComboBox colorPatternCombo = new ExtJComboBox();

        private ColorUpdatePanel baseColorPanel;
        private ColorUpdatePanel hilightColorPanel;
        
        private EnumCombo borderTypeCombo;
        private ColorUpdatePanel borderColorPanel; 
        private ExtJTextField borderTitleField;
        private EnumCombo titlePositionCombo;     
        private EnumCombo titleJustificationCombo;
        private FontPanel titleFontPanel;
        private ColorUpdatePanel titleColorPanel;

        /**
         * Shows transparency, the inverse of opacity, on a 0 to 100 scale. For example, an opacity
         * of 0.75 is shown as 25.
         */
        private JSlider transparencySlider;
              
        private ExtJCheckBox topEdgeCheck;
        private ExtJCheckBox leftEdgeCheck;
        private ExtJCheckBox bottomEdgeCheck;
        private ExtJCheckBox rightEdgeCheck;

        /** {@inheritDoc} */
        @Override
        public ReportUIObject.SubObject getSubObject() {
            // Gives the superclass the enclosing background object that this form edits.
            return ReportBackgroundObject.this;
        }

        public ReportBackgroundObjectEditPanel() {
            super(new ExtGridBagLayout());

            // Preview cells are square, five times the width of 'G' in the panel font, so they
            // scale with the font.
            int fontHeight = 5 * this.getFontMetrics(this.getFont()).charWidth('G');
            final Dimension previewDimension = new Dimension(fontHeight, fontHeight);
            // After the default rendering, the renderer fills the inner box from 10% to 90% of
            // each side with backgroundColor and then paints the bar over it, so patterns that
            // leave gaps show the base color. For w = h = 50 the box starts at 5 with a size of 45
            // - 5 + 1 = 41.
            this.colorPatternCombo.setRenderer(new ColorDrawerRenderer(previewDimension) {
                @Override
                public void paint(Graphics g) {
                    super.paint(g);
                    if (getDrawer() instanceof BarDrawer) {
                        Insets renderInsets = getInsets();
                        int w = getWidth() - (renderInsets.left + renderInsets.right);
                        int h = getHeight() - (renderInsets.top + renderInsets.bottom);
                        g.setColor(backgroundColor);
                        g.fillRect(w / 10, h / 10, 9 * w / 10 - w / 10 + 1, 9 * h / 10 - h / 10 + 1);
                        ((BarDrawer) getDrawer()).paintBar(g, w / 10, h / 10, 9 * w / 10, 9 * h / 10, false);
                    }
                }
            });
            // The model comes from the current colors, and the current drawer is then offered as
            // the selection.
            this.colorPatternCombo.setModel(new DefaultComboBoxModel<ColorDrawer>(getColorPatterns()));
            this.colorPatternCombo.setSelectedItem(barDrawer);

            // Labels from both sections go into widthNodeList1, so that the Colors and Border
            // labels end up one width.
            LinkedNodeList widthNodeList1 = new LinkedNodeList();
            LinkedNodeList widthNodeList2 = new LinkedNodeList();
            JLabel label;
            JPanel subPanel;
            // gridY keeps counting across both titled panels. GridBagLayout orders rows by gridy
            // and gives unused rows no height, so the Border panel's rows still stack in order.
            int gridY = 0;
            ExtJTitledPanel titledPanel = new ExtJTitledPanel(new ExtGridBagLayout());
            // Colors goes in outer row 0 and Border in row 1. A weighted empty label in row 2
            // takes the spare space, so both sections stay at the top.
            this.add(titledPanel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                    new Insets(5, 5, 5, 5), 0, 0));
            titledPanel.setTitleFromBundle(resourceBundle, "Colors");
            {
                label = this.createLabel(widthNodeList1, resourceBundle, "Base_Color_");
                titledPanel.add(label, new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
                // Seeded with backgroundColor; changes are reported to the shared listener
                // inherited from the superclass.
                this.baseColorPanel = new ColorUpdatePanel(backgroundColor, this.listener);
                this.baseColorPanel.getColorButton().setNameFromBundle(resourceBundle, "panelBaseColor");
                label.setLabelFor(this.baseColorPanel.getColorButton());
                titledPanel.add(this.baseColorPanel, new GridBagConstraints(1, gridY, 3, 1, 1.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 20, 0));
                gridY++;
                label = this.createLabel(widthNodeList1, resourceBundle, "Hilight_Color_");
                titledPanel.add(label, new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
                // Seeded with the drawer's gradient color, which validateInput writes back with
                // setGradientColor.
                this.hilightColorPanel = new ColorUpdatePanel(getBorderColor(), this.listener);
                this.hilightColorPanel.getColorButton().setNameFromBundle(resourceBundle, "panelHilightColor");
                label.setLabelFor(this.hilightColorPanel.getColorButton());
                titledPanel.add(this.hilightColorPanel, new GridBagConstraints(1, gridY, 3, 1, 1.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 20, 0));
                gridY++;
                label = this.createLabel(widthNodeList1, resourceBundle, "Pattern_");
                this.colorPatternCombo.setName("cbColorPattern");
                label.setLabelFor(this.colorPatternCombo);
                titledPanel.add(label, new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));
                titledPanel.add(this.colorPatternCombo, new GridBagConstraints(1, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
                gridY++;
                this.transparencySlider = new ExtJSlider();
                this.transparencySlider.setName("slColorTransparency");
                // Converts opacity to transparency percent, e.g. opacity 0.6 becomes 100 - 60 =
                // 40.
                this.transparencySlider.setValue(100 - (int) (100.f * opacity));
                this.transparencySlider.setMajorTickSpacing(25);
                this.transparencySlider.setPaintLabels(true);
                this.transparencySlider.setPaintTicks(true);
                this.transparencySlider.addChangeListener(this.listener);
                label = this.createLabel(widthNodeList1, resourceBundle, "Transparency_");
                label.setLabelFor(this.transparencySlider);
                titledPanel.add(label, new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));
                titledPanel.add(this.transparencySlider, new GridBagConstraints(1, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
            }
            gridY++;
            titledPanel = new ExtJTitledPanel(new ExtGridBagLayout());
            this.add(titledPanel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                    new Insets(5, 5, 5, 5), 0, 0));
            titledPanel.setTitleFromBundle(resourceBundle, "Border");
            {
                ExtJLabel l;
                l = this.createLabel(widthNodeList1, resourceBundle, "Type_");
                titledPanel.add(l, new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(5, 6, 5, 0), 0, 0));
                // Seeded with the stored borderStyle, so the combo opens on the current border
                // type.
                this.borderTypeCombo = new EnumCombo(this.borderTypeItems, borderStyle, this.listener);
                this.borderTypeCombo.setName("cbBorderType");
                l.setLabelFor(this.borderTypeCombo);
                titledPanel.add(this.borderTypeCombo, new GridBagConstraints(1, gridY, 1, 1, 0.0, 0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(10, 5, 5, 0), 0, 0));
                // Edge selection only applies to line styles 1 to 99. For none, the titled-only
                // style, etched and bevel, the four boxes are forced checked and disabled,
                // matching validateInput, which stores all edges for those styles.
                this.borderTypeCombo.addItemListener(new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        int borderStyle = borderTypeCombo.getSelectedValue();
                        boolean enable = false;
                        if (borderStyle > 0 && borderStyle < 100) {
                            enable = true;
                        } else {
                            topEdgeCheck.setSelected(true);
                            leftEdgeCheck.setSelected(true);
                            bottomEdgeCheck.setSelected(true);
                            rightEdgeCheck.setSelected(true);
                        }
                        topEdgeCheck.setEnabled(enable);
                        leftEdgeCheck.setEnabled(enable);
                        bottomEdgeCheck.setEnabled(enable);
                        rightEdgeCheck.setEnabled(enable);
                    }
                });
                gridY++;
                this.topEdgeCheck = new ExtJCheckBox(resourceBundle, "Top1");
                this.leftEdgeCheck = new ExtJCheckBox(resourceBundle, "Left1");
                this.bottomEdgeCheck = new ExtJCheckBox(resourceBundle, "Bottom1");
                this.rightEdgeCheck = new ExtJCheckBox(resourceBundle, "Right1");
                // Applies the same rule to the initial state: stored edges are shown only for line
                // styles; otherwise the boxes are checked and disabled.
                if (borderStyle > 0 && borderStyle < 100) {
                    this.topEdgeCheck.setSelected(isTopEdge());
                    this.leftEdgeCheck.setSelected(isLeftEdge());
                    this.bottomEdgeCheck.setSelected(isBottomEdge());
                    this.rightEdgeCheck.setSelected(isRightEdge());
                } else {
                    this.topEdgeCheck.setEnabled(false);
                    this.leftEdgeCheck.setEnabled(false);
                    this.bottomEdgeCheck.setEnabled(false);
                    this.rightEdgeCheck.setEnabled(false);
                    this.topEdgeCheck.setSelected(true);
                    this.leftEdgeCheck.setSelected(true);
                    this.bottomEdgeCheck.setSelected(true);
                    this.rightEdgeCheck.setSelected(true);
                }
                // The change listeners are attached after the initial setSelected calls, so
                // seeding the boxes does not notify the listener.
                this.topEdgeCheck.addChangeListener(this.listener);
                this.leftEdgeCheck.addChangeListener(this.listener);
                this.bottomEdgeCheck.addChangeListener(this.listener);
                this.rightEdgeCheck.addChangeListener(this.listener);
                l = this.createLabel(widthNodeList1, resourceBundle, "Border_Edges_");
                titledPanel.add(l, new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(5, 5, 5, 0), 0, 0));
                // One row holds the four edge boxes and a trailing empty label.
                subPanel = new JPanel();
                subPanel.add(this.topEdgeCheck, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
                subPanel.add(this.leftEdgeCheck, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
                subPanel.add(this.bottomEdgeCheck, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
                subPanel.add(this.rightEdgeCheck, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
                subPanel.add(new JLabel(), new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
                titledPanel.add(subPanel, new GridBagConstraints(1, gridY, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 20, 0));
                gridY++;
                label = this.createLabel(widthNodeList1, resourceBundle, "Border_Color_");
                titledPanel.add(label, new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
                // Seeded with the drawer's border line color, which may be null; validateInput and
                // the pattern listener then default it to the highlight color.
                this.borderColorPanel = new ColorUpdatePanel(barDrawer.getBorderColor(), this.listener);
                this.borderColorPanel.getColorButton().setNameFromBundle(resourceBundle, "panelBorderColor");
                label.setLabelFor(this.borderColorPanel.getColorButton());
                titledPanel.add(this.borderColorPanel, new GridBagConstraints(1, gridY, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 20, 0));
                gridY++;
                label = this.createLabel(widthNodeList1, resourceBundle, "Border_Title_");
                titledPanel.add(label, new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
                // getTitle creates an empty title object if none exists, so the field always
                // starts with a string.
                this.borderTitleField = new ExtJTextField(getTitle());
                this.borderTitleField.setName("tfBorderTitle");

                label.setLabelFor(this.borderTitleField);
                // A typed title is reported both when focus leaves the field and when Enter fires
                // an action.
                this.borderTitleField.addFocusListener(this.listener);
                this.borderTitleField.addActionListener(this.listener);
                titledPanel.add(this.borderTitleField, new GridBagConstraints(1, gridY, 6, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(5, 6, 5, 0), 0, 0));
                gridY++;
                label = this.createLabel(widthNodeList1, resourceBundle, "Title_Position_");
                titledPanel.add(label, new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
                // The static accessor reads the private field of the enclosing object; it is also
                // used for justification and font below.
                this.titlePositionCombo = new EnumCombo(this.titlePositionItems, getTitlePosition(ReportBackgroundObject.this), this.listener);
                this.titlePositionCombo.setName("cbTitlePos");
                label.setLabelFor(this.titlePositionCombo);
                titledPanel.add(this.titlePositionCombo, new GridBagConstraints(1, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 6, 5, 0), 0, 0));
                // The justification combo sits in the same row as the position combo, in the next
                // column.
                this.titleJustificationCombo = new EnumCombo(this.titleJustificationItems,
                        getTitleJustification(ReportBackgroundObject.this), this.listener);
                this.titleJustificationCombo.setBundle(resourceBundle, "cbTitleJustification");
                titledPanel.add(this.titleJustificationCombo, new GridBagConstraints(2, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
                gridY++;
                label = this.createLabel(widthNodeList1, resourceBundle, "Title_Font_");
                titledPanel.add(label, new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
                {
                    // Seeded with the cached or freshly built title font; font changes reach the
                    // listener as property changes.
                    this.titleFontPanel = new FontPanel(getTitleFont(ReportBackgroundObject.this), false);
                    this.titleFontPanel.addPropertyChangeListener(this.listener);
                    titledPanel.add(this.titleFontPanel, new GridBagConstraints(1, gridY, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                }
                // Title color picker placed next to the font panel in the same row.
                this.titleColorPanel = new ColorUpdatePanel(titleColor, this.listener);
                titledPanel.add(this.titleColorPanel, new GridBagConstraints(4, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.BOTH, new Insets(10, 0, 5, 0), 20, 0));
                titledPanel.add(new JLabel(""), new GridBagConstraints(5, gridY, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));
            }
            // Weighted filler in the outer panel's last row, which absorbs the spare height.
            this.add(new JLabel(""), new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));
            // First equalizes the labels, then reuses the same list for the pattern, border type
            // and title position combos, so those three share one width.
            equalizeWidths(widthNodeList1);
            equalizeWidths(widthNodeList2);
            widthNodeList1.clear();
            widthNodeList1.add(this.colorPatternCombo);
            widthNodeList1.add(this.borderTypeCombo);
            widthNodeList1.add(this.titlePositionCombo);
            equalizeWidths(widthNodeList1);
            equalizeWidths(widthNodeList1);
            // Applies the current color picks to the newly chosen pattern straight away and
            // notifies the listener, so the change shows before validateInput runs. It updates
            // barDrawer and borderStyle, but not backgroundColor, the edges or the title.
            this.colorPatternCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    barDrawer = (BarDrawer) colorPatternCombo.getSelectedItem();
                    barDrawer.setFillColor(baseColorPanel.getColor());
                    barDrawer.setGradientColor(hilightColorPanel.getColor());
                    borderStyle = borderTypeCombo.getSelectedValue();
                    // A positive style needs a border color, so a missing one is taken from the
                    // highlight color. Otherwise the drawer's border color is cleared, so it draws
                    // no outline.
                    if (borderStyle > 0) {
                        if (borderColorPanel.getColor() == null) {
                            borderColorPanel.setColor(hilightColorPanel.getColor());
                        }
                        barDrawer.setBorderColor(borderColorPanel.getColor());
                    } else {
                        barDrawer.setBorderColor(null);
                    }
                    listener.onChanged();
                }
            });
        }

        /** {@inheritDoc} */
        @Override
        public boolean validateInput() {
            // Saves the old base color, gradient color and style, so the pattern list is rebuilt
            // only when one of them changes.
            Color oldBackgroundColor = backgroundColor;
            Color oldBorderColor = getBorderColor();
            int oldBorderStyle = borderStyle;
            // The selected combo entry becomes the stored drawer itself and is then recolored in
            // place.
            barDrawer = (BarDrawer) this.colorPatternCombo.getSelectedItem();
            backgroundColor = this.baseColorPanel.getColor();
            barDrawer.setFillColor(backgroundColor);
            barDrawer.setGradientColor(this.hilightColorPanel.getColor());
            borderStyle = this.borderTypeCombo.getSelectedValue();
            if (borderStyle > 0) {
                if (this.borderColorPanel.getColor() == null) {
                    this.borderColorPanel.setColor(this.hilightColorPanel.getColor());
                }
                barDrawer.setBorderColor(this.borderColorPanel.getColor());
                // Edge bits come from the checkboxes only for line styles below 100; the other
                // positive styles always store all four edges. With no border, borderEdges is left
                // as it was.
                if (borderStyle < 100) {
                    setTopEdge(this.topEdgeCheck.isSelected());
                    setLeftEdge(this.leftEdgeCheck.isSelected());
                    setBottomEdge(this.bottomEdgeCheck.isSelected());
                    setRightEdge(this.rightEdgeCheck.isSelected());
                } else {
                    borderEdges = D_ALL_EDGES;
                }
            } else {
                barDrawer.setBorderColor(null);
            }
            // Title text, position, justification and color are copied from the form as they are.
            setTitle(this.borderTitleField.getText());
            setTitlePosition(ReportBackgroundObject.this, this.titlePositionCombo.getSelectedValue());
            setTitleJustification(ReportBackgroundObject.this, this.titleJustificationCombo.getSelectedValue());
            titleColor = this.titleColorPanel.getColor();
            // Stores the picked font as the cache and breaks it into the persisted fields. For
            // example, bold SansSerif 14 gives family "SansSerif", size 14, bold true and italic
            // false.
            setTitleFont(ReportBackgroundObject.this, this.titleFontPanel.getCurrentFont());
            setFontFamily(ReportBackgroundObject.this, getCachedTitleFont(ReportBackgroundObject.this).getFamily());
            setFontSize(ReportBackgroundObject.this, getCachedTitleFont(ReportBackgroundObject.this).getSize());
            setBold(ReportBackgroundObject.this, getCachedTitleFont(ReportBackgroundObject.this).isBold());
            setItalic(ReportBackgroundObject.this, getCachedTitleFont(ReportBackgroundObject.this).isItalic());

            // Converts the slider back to opacity, e.g. a value of 25 gives (100 - 25) / 100 =
            // 0.75.
            opacity = ((float) (100 - this.transparencySlider.getValue())) / 100f;

            // The pattern list is built again from the new colors only when base color, gradient
            // color or style changed; either way the stored drawer is selected again afterwards.
            // The method returns true in every case.
            if (oldBackgroundColor.equals(backgroundColor) && oldBorderColor.equals(getBorderColor())
                    && oldBorderStyle == borderStyle) {
                // Same
            } else {
                this.colorPatternCombo.setModel(new DefaultComboBoxModel<ColorDrawer>(getColorPatterns()));
            }
            this.colorPatternCombo.setSelectedItem(barDrawer);
            return true;
        }
    }

    /** {@inheritDoc} */
    @Override
    public ReportUIObject.ReportSubObjectGeneratedPanel createPanel(FieldIteratorProvider fiP) {
        // The generated panel is an anonymous subclass whose paint, paintBorder and paintComponent
        // read this object's fields each time they run, so later field changes show on the next
        // repaint.
        this.panel = new ReportUIObject.ReportSubObjectGeneratedPanel(fiP) {
            @Override
            public void paint(Graphics g) {
                Graphics2D g2d = (Graphics2D) g;
                Composite originalComposite = null;
                // The original composite is saved, and later restored, only when the panel is
                // translucent; at opacity 1 none of the composite steps run.
                if (opacity < 1.f) {
                    originalComposite = g2d.getComposite();
                }
                try {
                    if (opacity < 1.f) {
                        // SRC_OVER with alpha equal to opacity scales everything painted by
                        // super.paint, including children and border. The finally block restores
                        // the composite even if painting throws, so the shared Graphics is not
                        // left translucent.
                        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
                    }
                    super.paint(g);
                } finally {
                    if (opacity < 1.f) {
                        g2d.setComposite(originalComposite);
                    }
                }
            }

            @Override
            public void paintBorder(Graphics g) {
                // The border is drawn to getPaintedHeight rather than the full height, so it
                // frames only the painted area.
                Border border = this.getBorder();
                if (border != null) {
                    border.paintBorder(this, g, 0, 0, getWidth(), getPaintedHeight());
                }
            }

            @Override
            public void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Solid drawers are skipped here; the panel background, set to backgroundColor
                // below, serves as the solid fill.
                if (barDrawer != null && !(barDrawer instanceof BarDrawer.Solid)) {
                    // The drawer's border color is removed while painting, so the fill draws no
                    // outline over the Swing border, and then put back because the same drawer is
                    // used by the edit panel and by serialization.
                    Color borderColor = barDrawer.getBorderColor();
                    barDrawer.setBorderColor(null);
                    barDrawer.paintBar(g, 0, 0, this.getWidth() - 1, this.getPaintedHeight() - 1, false);
                    barDrawer.setBorderColor(borderColor);
                }
            }
        };
        // The foreground takes the drawer's gradient color, and the background takes the base
        // color.
        this.panel.setBackground(backgroundColor);
        this.panel.setForeground(getBorderColor());
        Border border = null;
        // Style 0 or below gives no border at all, not even a title. Styles 1 to 99 give a line
        // border, 101 to 104 give etched or bevel, and 100 gives a titled border alone.
        if (borderStyle > 0) {
            if (borderStyle < 100) {
                // The line border uses the drawer's border color, or the gradient color when that
                // is null; the style number itself is the line width.
                Color lineColor = this.barDrawer.getBorderColor();
                if (lineColor == null) {
                    lineColor = getBorderColor();
                }
                // With all edges set, the standard line border is used; otherwise
                // ReportComponentBorder draws only the edges whose flags are set.
                if (this.hasAllEdges()) {
                    border = BorderFactory.createLineBorder(lineColor, borderStyle);
                } else {
                    border = new ReportComponentBorder(lineColor, borderStyle, this.isTopEdge(), this.isLeftEdge(),
                            this.isBottomEdge(), this.isRightEdge());
                }
            } else if (borderStyle > 100) {
                // Etched and bevel borders take their base from the drawer's border color, or from
                // the background color, and use brighter and darker shades of it as highlight and
                // shadow.
                Color baseColor = this.barDrawer.getBorderColor();
                if (baseColor == null) {
                    baseColor = backgroundColor;
                }
                Color light = baseColor.brighter();
                Color dark = baseColor.darker();
                if (dark.darker() == baseColor) {
                    dark = baseColor;
                }
                // Each of the values 101 to 104 picks one border kind. Any other value above 100
                // matches no case and leaves border null.
                switch (borderStyle) {
                case 101:
                    border = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED, light, dark);
                    break;
                case 102:
                    border = BorderFactory.createEtchedBorder(EtchedBorder.RAISED, light, dark);
                    break;
                case 103:
                    border = BorderFactory.createBevelBorder(BevelBorder.LOWERED, light, dark);
                    break;
                case 104:
                    border = BorderFactory.createBevelBorder(BevelBorder.RAISED, light, dark);
                    break;
                }
            }
            // For style 100 the titled border gets a null inner border, so TitledBorder falls back
            // to the look and feel's default. When the title is empty, 3 pixels of top padding are
            // added around it.
            if (borderStyle == 100) {
                Color titleClr = titleColor;
                if (titleClr == null) {
                    titleClr = getBorderColor();
                }
                border = BorderFactory.createTitledBorder(null, getTitle(), titleJustification, titlePosition,
                        buildTitleFont(), titleClr);
                if (getTitle() == null || getTitle().length() == 0) {
                    border = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0), border);
                }
            } else if (getTitle() != null && getTitle().length() > 0) {
                if (border != null) {
                    Color titleClr = titleColor;
                    if (titleClr == null) {
                        titleClr = getBorderColor();
                    }
                    border = BorderFactory.createTitledBorder(border, getTitle(), titleJustification, titlePosition, buildTitleFont(), titleClr);
                }
            }
        }
        this.panel.setBorder(border);
        return this.panel;        
    }

    /**
     * Serialize this object.
     * 
     * @param out
     *            the output
     * @throws IOException
     *             on errors
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Writes version 1 first; readExternal must read the fields in exactly this order and with
        // the same types. titleFont and editPanel are not written.
        out.writeInt(1);
		out.writeObject(this.backgroundColor);
        out.writeObject(this.titleColor);
        out.writeObject(this.barDrawer);
        out.writeInt(this.borderStyle);
        out.writeObject(this.title);
        out.writeInt(this.titlePosition);
        out.writeInt(this.titleJustification);
        out.writeObject(this.fontFamily);
        out.writeInt(this.fontSize);
        out.writeBoolean(this.underlined);
        out.writeBoolean(this.italic);
        out.writeBoolean(this.bold);
        out.writeFloat(this.opacity);
        out.writeByte(this.borderEdges);
    }

    /**
     * Deserialize this object.
     * 
     * @param in
     *            the input
     * @throws IOException
     *             on errors
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The version decides whether the trailing edge byte exists: 0 means it is absent and all
        // edges are assumed.
        int version = in.readInt();
        this.backgroundColor = (Color) in.readObject();
        this.titleColor = (Color) in.readObject();
        this.barDrawer = (BarDrawer) in.readObject();
        this.borderStyle = in.readInt();
        // The title slot may hold a plain String or a LocalizableString; a String is wrapped
        // through setTitle.
        final Object titleString = in.readObject();
        if (titleString instanceof String) {
            this.setTitle((String) titleString);
        } else {
            this.title = (LocalizableString) titleString;       
        }
        this.titlePosition = in.readInt();
        this.titleJustification = in.readInt();
        this.fontFamily = (String) in.readObject();
        this.fontSize = in.readInt();
        this.underlined = in.readBoolean();
        this.italic = in.readBoolean();
        this.bold = in.readBoolean();
        this.opacity = in.readFloat();
        if (version > 0) {
            this.borderEdges = in.readByte();
        } else {
            this.borderEdges = D_ALL_EDGES;
        }
    }

    /**
     * The font is built once from the persisted fields and then cached. Style bits add up: bold 1
     * plus italic 2 gives 3, that is BOLD and ITALIC. Later changes to those fields take effect
     * only after titleFont is replaced or set to null through setTitleFont.
     */
    private Font buildTitleFont() {
        if (this.titleFont == null) {
            this.titleFont = new Font(this.fontFamily, (this.bold ? Font.BOLD : 0) + (this.italic ? Font.ITALIC : 0),
                    this.fontSize);
        }
        return this.titleFont;
    }
    
    //getters and setters
    public static int getTitlePosition(ReportBackgroundObject b) {
        return b.titlePosition;
    }
    
    public static int getTitleJustification(ReportBackgroundObject b) {
        return b.titleJustification;
    }

    /**
     * Unlike getCachedTitleFont, this builds the font when none is cached, so it does not return
     * null.
     */
    public static Font getTitleFont(ReportBackgroundObject b) {
        return b.buildTitleFont();
    }

    public static int setTitlePosition(ReportBackgroundObject b, int v) {
        return b.titlePosition = v;
    }

    public static int setTitleJustification(ReportBackgroundObject b, int v) {
        return b.titleJustification = v;
    }

    /**
     * Replaces the cached font only; family, size, bold and italic stay as they were until set
     * separately, as validateInput does.
     */
    public static Font setTitleFont(ReportBackgroundObject b, Font v) {
        return b.titleFont = v;
    }

    public static String setFontFamily(ReportBackgroundObject b, String v) {
        return b.fontFamily = v;
    }

    /**
     * Returns the cache as it is, which can be null if no font has been built or set yet.
     */
    public static Font getCachedTitleFont(ReportBackgroundObject b) {
        return b.titleFont;
    }

    public static int setFontSize(ReportBackgroundObject b, int v) {
        return b.fontSize = v;
    }

    public static boolean setBold(ReportBackgroundObject b, boolean v) {
        return b.bold = v;
    }

    public static boolean setItalic(ReportBackgroundObject b, boolean v) {
        return b.italic = v;
    }

}
