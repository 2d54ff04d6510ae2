/*
 * Defines the property-sheet styles a grid style sheet is built from, each owning one setting such
 * as a font, a color, a boolean flag, an integer or a choice from a list. Styles affect rendering
 * in two ways: applyStyle, which render calls, writes cell-level settings into the renderer info
 * or border info, and applyDisplayOptions writes grid-level settings into GridDisplayOptions. The
 * abstract ColorStyle, EnumStyle, BooleanStyle and IntegerStyle bases supply the value text, the
 * renderer and editor, the serialized form and setValue parsing for their value kind. Concrete
 * subclasses add the name, the folder and the target field. Every style externalizes as a leading
 * int 0 followed by its payload.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellBorderInfo;
import com.selsaza.psnext.spreadsheet.GridCellCheckBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellCheckBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridDisplayOptions;
import com.selsaza.psnext.util.EnumCombo.EnumItem;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJColorChooser;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FontColorDialog;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.SwingConstants;

/**
 * Abstract class used as base class for all primitive style classes.
 */
public abstract class PrimitiveStyle implements MutableStyle, Externalizable, IconProvider, FolderProvider {
    /**
     * Shared bundle that every style uses for its name, its folder label, its value text and its
     * item labels, so all user-visible strings are looked up here.
     */
    public static ResourceBundle resources = ExtResourceBundle.forBaseName("framework.PrimitiveStyle");

    public static final long serialVersionUID = 7118911142243874009L;

    /**
     * One fresh instance of each style, with the starting values shown: white background, black
     * foreground, light gray border, white grid background with a darker white gradient, and gray
     * grid lines. Styles built without a color argument start from their own constructor defaults.
     */
    public static final MutableStyle[] defaultStyles = new MutableStyle[] {
        new FontStyle(),
        new BackgroundStyle(Color.white),
        new ForegroundStyle(Color.black),
        new UnderlineStyle(),
        new TransparentStyle(),
        new WrapStyle(),
        new HAlignStyle(),
        new BorderEdges(),
        new BorderLineStyle(Color.LIGHT_GRAY),
        new BorderPad(),
        new GridBackgroundStyle(Color.white),
        new GridGradientStyle(Color.white.darker()),
        new GridLineColorStyle(Color.gray),
        new BorderShadow(),
        new GridHorizontalLines(),
        new GridVerticalLines(),
        new GridHatchBackground(),
        new StyleSheetOverrider()
    };

    /**
     * returns the name for the CellAttributes category
     *
     * @return the name for the CellAttributes category
     */
    public static String getCellAttributesLabel() {
        // Colors, alignment, font and the per-cell flags return this label from getFolder, so they
        // sort into the same folder when compareTo orders styles.
        return resources.getString("Cell_Attributes");
    }

    /**
     * returns the name for the CellBorderAttributes category
     *
     * @return the name for the CellBorderAttributes category
     */
    public static String getCellBorderAttributesLabel() {
        // The border color, edges and pad styles return this label from getFolder.
        return resources.getString("Cell_Border_Attributes");
    }

    /**
     * returns the name for the GridAttributes category
     *
     * @return the name for the GridAttributes category
     */
    public static String getGridAttributesLabel() {
        // Styles that act through applyDisplayOptions rather than on single cells return this
        // label from getFolder.
        return resources.getString("Grid_Attributes");
    }

    /**
     * returns the name for the Override category
     *
     * @return the name for the Override category
     */
    public static String getOverrideLabel() {
        return resources.getString("Override");
    }

    /**
     * Primitive styles are leaves in the outline, so there are no children to iterate and none may
     * be added.
     */
    public ExtIterator getChildren() {
        return null;
    }

    public boolean canAddChildren() {
        return false;
    }

    /**
     * Cell-level styles leave the grid options untouched; the grid-level subclasses override this
     * to write their value into the options.
     */
    @Override
    public void applyDisplayOptions(GridDisplayOptions options) {
        // do nothing
    }

    /**
     * Applies this primitive style to the cell being rendered; element is the map of standing-in
     * style sheets. Styles that set no cell attribute keep this default.
     */
    public void applyStyle(Object value, GridCellRendererInfo info, GridCellBorderInfo borderInfo, Map element) {
    }

    /**
     * Rendering is routed straight to applyStyle, passing the style-sheet map through as its
     * element argument.
     */
    @Override
    public void render(Object target, GridCellRendererInfo rendererInfo, GridCellBorderInfo borderInfo,
            Map<Long, StyleSheet> styles) {
        applyStyle(target, rendererInfo, borderInfo, styles);
    }

    public abstract String getName();

    @Override
    public void setValue(Object newValue) {
    }

    @Override
    public String getValueText() {
        return "";
    }

    @Override
    public abstract String getFolder();

    /**
     * The path is just the folder label, because primitive styles sit one level deep.
     */
    @Override
    public String getPath() {
        return getFolder();
    }

    /**
     * Default display of the value is plain text, showing whatever getValueText returns;
     * subclasses swap in check boxes, combo boxes or button renderers.
     */
    @Override
    public GridCellRenderer getRenderer() {
        return new GridCellTextRenderer();
    }

    /**
     * Returning null leaves a style with no editor of its own read-only in the grid.
     */
    @Override
    public GridCellEditor getEditor(Grid grid) {
        return null;  // editing not allowed
    }

    public OutlineNode getParentNode() {
        return null;
    }

    public int getNodeType() {
        return 2;
    }

    public boolean hasChildren() {
        return false;
    }

    /**
     * compareTo compares this style's name with the other object's toString, so two styles are
     * ordered name against name.
     */
    @Override
    public String toString() {
        return this.getName();
    }

    @Override
    public Icon getIcon() {
        return ImageUtil.loadMenuIcon("properties.png");
    }

    /**
     * Orders by folder first and then by name, so that styles group by category in the outline.
     */
    @Override
    public int compareTo(Object obj) {
        if (obj instanceof FolderProvider) {
            // Only FolderProvider arguments take part in the folder comparison; this style's
            // folder is compared with the other's folder path, and any difference decides the
            // order.
            int d = Util.stringComparator.compare(this.getFolder(), ((FolderProvider) obj).getFolderPath());
            if (d != 0) {
                return d;
            }
        }

        // When folders tie, or when the argument is not a FolderProvider, the order falls back to
        // this name against the other object's string form.
        return Util.stringComparator.compare(this.getName(), obj.toString());
    }

    /**
     * Abstract class used as base class for color styles.
     */
    public abstract static class ColorStyle extends PrimitiveStyle {
        public static final long serialVersionUID = 4092329337517376718L;

        /**
         * Stays null when the no-argument constructor is used; getValueText then shows an empty
         * string.
         */
        public Color color;

        /**
         * Constructor
         */
        public ColorStyle() {
        }

        /**
         * Constructor
         * @param color the color
         */
        public ColorStyle(Color color) {
            this.color = color;
        }

        /**
         * Constructor
         * @param style the style to copy construct from
         */
        public ColorStyle(ColorStyle style) {
            this.color = style.color;
        }

        @Override
        public String getFolder() {
            return PrimitiveStyle.getCellAttributesLabel();
        }

        @Override
        public String getValueText() {
            if (color == null) {
                return "";
            }

            // Formats the three 0 to 255 channels through the bundle pattern; pure red fills the
            // pattern with 255, 0 and 0.
            return MessageFormat.format(resources.getString("RGB_0_1_2_"), color.getRed(), color.getGreen(), color.getBlue());
        }

        /**
         * returns the contrast color for white or black forground
         *
         * @return the contrast color for white or black forground
         */
        public Color getContrastColor() {
            // weighted luminance of the color
            double L = color.getRed() * 0.299 + color.getGreen() * 0.587 + color.getBlue() * 0.114;
            // Luminance below 170 picks white text and anything at 170 or above picks black. Pure
            // white gives 255 and so black; mid gray 128 gives 128×(0.299+0.587+0.114)=128 and so
            // white; red 200,0,0 gives 59.8 and so white.
            Color nc = L < 170.0 ? Color.WHITE : Color.BLACK;

            return nc;
        }

        /**
         * modifies the renderer info with the style
         *
         * @param info the renderer info
         */
        public abstract void applyToRenderer(GridCellRendererInfo info);

        /**
         * The color cell in the property grid is drawn with the style applied, so the text shows
         * on or in the chosen color, and a button sits beside it.
         */
        @Override
        public GridCellRenderer getRenderer() {
            // use the text renderer
            GridCellTextRenderer renderer = new GridCellTextRenderer() {
                @Override
                public Component prepareRenderer(GridCellRendererInfo info, Object value) {
                    // Runs before the text renderer builds its component, so the colors set by the
                    // subclass are the ones painted.
                    applyToRenderer(info);

                    return super.prepareRenderer(info, value);
                }
            };

            // include a button renderer
            return new GridCellWithButtonRenderer(renderer);
        }

        /**
         * The value can only be changed through the button: the text field is read-only and the
         * button opens a color chooser seeded with the current color.
         */
        @Override
        public GridCellEditor getEditor(final Grid grid) {
            // use a text editor that applies the style
            final GridCellTextEditor editor = new GridCellTextEditor() {
                @Override
                public Component prepareEditor(GridCellEditorInfo info, Object value) {
                    applyToRenderer(info);

                    return super.prepareEditor(info, value);
                }
            };

            // Locking the text field keeps the RGB text from being typed over, since no parsing
            // path exists from that text back to a Color.
            editor.getTextComponent().setEditable(false);

            // include a button editor
            GridCellEditor cellEditor = new GridCellWithButtonEditor(editor);

            // hookup the action to the button that brings up the color chooser
            ((GridCellWithButtonEditor) cellEditor).getButton().addActionListener(new ActionListener() {
                // A null result, or the color that was already set, leaves the style as it is and
                // skips the refresh. Otherwise the field is replaced in place, so every holder of
                // this instance sees the new color.
                @Override
                public void actionPerformed(ActionEvent ev) {
                    // show the dialog
                    Color c = ExtJColorChooser.chooseColor(editor.getTextComponent(), getName(), color);

                    // apply the changes
                    if (c != null && !color.equals(c)) {
                        color = c;
                        // Repaints the grid so the edited cell and anything styled by this object
                        // show the new color at once.
                        grid.refresh();
                    }
                }
            });

            return cellEditor;
        }

        /**
         * The layout is an int 0, then the Color object; readExternal reads the same two items in
         * the same order.
         */
        @Override
        public void writeExternal(java.io.ObjectOutput out) throws IOException {
            // Leading int written by every style here; the readers read and discard it before the
            // payload.
            out.writeInt(0);
            out.writeObject(color);
        }

        @Override
        public void readExternal(java.io.ObjectInput in) throws IOException, ClassNotFoundException {
            // Skips the leading int; the value itself is ignored.
            in.readInt();

            this.color = (Color) in.readObject();
        }
    }

    /**
     * Abstract class used as base class for styles chosen from a list of items.
     */
    public abstract static class EnumStyle extends PrimitiveStyle {
        public static final long serialVersionUID = 4092329337517376728L;

        /**
         * Holds the value of the chosen EnumItem rather than an index, so it can match any item
         * whose value field is equal.
         */
        public int value;

        /**
         * @return the items to populate the combo box
         */
        public abstract EnumItem[] getItems();

        /**
         * Constructor
         */
        public EnumStyle() {
        }

        /**
         * Constructor
         */
        public EnumStyle(EnumStyle style) {
            this.value = style.value;
        }

        /**
         * Searches the combo box for a matching enum value.
         *
         * @return the enum value that matched
         */
        public EnumItem getSelectedItem() {
            // Linear scan that returns the first item whose value equals the stored value;
            // getItems is called on every step, so subclasses should return a stored array rather
            // than build a new one.
            for (int i = 0; i < getItems().length; i++) {
                if (getItems()[i].value == value) {
                    return getItems()[i];
                }
            }

            // No item matches, for example after reading a value that the current items do not
            // include.
            return null;
        }

        @Override
        public String getValueText() {
            EnumItem eitem = getSelectedItem();

            if (eitem != null) {
                return eitem.label;
            } else {
                // A value with no matching item shows as a fallback, for example value 7 gives
                // Unknown_7.
                return "Unknown_" + Integer.toString(value);
            }
        }

        @Override
        public GridCellRenderer getRenderer() {
            return new GridCellComboBoxRenderer();
        }

        @Override
        @SuppressWarnings("unchecked")
        public GridCellEditor getEditor(final Grid grid) {
            // The combo box lists every item, and the current one is preselected; when no item
            // matches, the selection is null and nothing is shown as chosen.
            DefaultComboBoxModel model = new DefaultComboBoxModel(getItems());
            model.setSelectedItem(getSelectedItem());

            return new GridCellComboBoxEditor(model);
        }

        @Override
        public void writeExternal(java.io.ObjectOutput out) throws IOException {
            // Layout is int 0, then the int value.
            out.writeInt(0);
            out.writeInt(value);
        }

        @Override
        public void readExternal(java.io.ObjectInput in) throws IOException, ClassNotFoundException {
            in.readInt();

            this.value = in.readInt();
        }

        @Override
        public void setValue(Object newValue) {
            // An EnumItem sets the value directly; any other object is matched against the item
            // labels.
            if (newValue instanceof EnumItem) {
                this.value = ((EnumItem) newValue).value;
            } else {
                // The loop does not stop at a match, so when labels repeat the later item's value
                // is kept; with no matching label the value is left unchanged.
                for (int i = 0; i < getItems().length; i++) {
                    if (getItems()[i].label.equals(newValue)) {
                        this.value = getItems()[i].value;
                    }
                }
            }
        }
    }

    /**
     * Abstract class used as base class for on/off styles.
     */
    public abstract static class BooleanStyle extends PrimitiveStyle {
        public static final long serialVersionUID = 4092329337517376718L;

        /**
         * Starts false unless a subclass constructor sets it.
         */
        public boolean value;

        /**
         * Constructor
         */
        public BooleanStyle() {
        }

        /**
         * Constructor
         */
        public BooleanStyle(BooleanStyle style) {
            this.value = style.value;
        }

        @Override
        public String getValueText() {
            // Shows the localized yes or no text that FieldBooleanData provides.
            return (value ? FieldBooleanData.yesText() : FieldBooleanData.noText());
        }

        @Override
        public GridCellRenderer getRenderer() {
            // The check box always shows this style's own flag, whatever cell value the grid
            // passes in.
            return new GridCellCheckBoxRenderer() {
                @Override
                public void setCellValue(Object obj) {
                    // The argument is ignored and replaced by the current flag, so the box stays
                    // in step after setValue changes it.
                    super.setCellValue(BooleanStyle.this.value);
                }
            };
        }

        @Override
        public GridCellEditor getEditor(final Grid grid) {
            // The editor likewise starts from the style's flag rather than from the value handed
            // in by the grid.
            return new GridCellCheckBoxEditor() {
                @Override
                public void setValue3(Object value) {
                    super.setValue3(BooleanStyle.this.value);
                }
            };
        }

        @Override
        public void writeExternal(java.io.ObjectOutput out) throws IOException {
            out.writeInt(0);
            out.writeBoolean(value);
        }

        @Override
        public void readExternal(java.io.ObjectInput in) throws IOException, ClassNotFoundException {
            in.readInt();

            this.value = in.readBoolean();
        }

        @Override
        public void setValue(Object newValue) {
            // Only Boolean input is accepted; null or any other type leaves the flag unchanged.
            if (newValue instanceof Boolean) {
                this.value = ((Boolean) newValue).booleanValue();
            }
        }
    }

    /**
     * Base for integer-valued styles: the value shows as its decimal text, is stored as int 0
     * followed by the int, and can be set from an Integer or from typed text.
     */
    abstract static class IntegerStyle extends PrimitiveStyle {
        private static final long serialVersionUID = 3991996524160883577L;

        public int value;

        /**
         * Constructor
         */
        public IntegerStyle() {
        }

        @Override
        public String getValueText() {
            return Integer.toString(value);
        }

        /**
         * Constructor
         */
        public IntegerStyle(IntegerStyle style) {
            this.value = style.value;
        }

        @Override
        public void writeExternal(java.io.ObjectOutput out) throws IOException {
            out.writeInt(0);
            out.writeInt(value);
        }

        @Override
        public void readExternal(java.io.ObjectInput in) throws IOException, ClassNotFoundException {
            in.readInt();

            this.value = in.readInt();
        }

        /**
         * An Integer is taken as is, a String is parsed, and any other type, including null, is
         * ignored.
         */
        @Override
        public void setValue(Object newValue) {
            if (newValue instanceof Integer) {
                this.value = ((Integer) newValue).intValue();
            } else if (newValue instanceof String) {
                // Clearing the field resets the value to 0 rather than raising an error.
                if (((String) newValue).isEmpty()) {
                    this.value = 0;
                } else {
                    try {
                        this.value = Integer.parseInt((String) newValue);
                    } catch (NumberFormatException e) {
                        // Text that does not parse, such as "12a" or a number beyond the int
                        // range, shows an error and leaves the old value in place; "12" sets 12.
                        ErrorProcessing.showError(resources.getString("Value_must_be_an_integer"));
                    }
                }
            }
        }
    }

    /**
     * Flag that makes the rendered cell transparent.
     */
    public static class TransparentStyle extends BooleanStyle {
        private static final long serialVersionUID = 4733087550735606346L;

        public TransparentStyle(TransparentStyle fontStyle) {
            super(fontStyle);
        }

        public TransparentStyle() {
        }

        @Override
        public void applyStyle(Object value, GridCellRendererInfo info, GridCellBorderInfo borderInfo, Map element) {
            // Copies the flag into the renderer info for the cell being drawn.
            info.setTransparent(this.value);
        }

        /**
         * Makes a copy of this style
         *
         * @return a copy of this style
         */
        @Override
        public MutableStyle copy() {
            return new TransparentStyle(this);
        }

        @Override
        public String getName() {
            return resources.getString("Transparent_Cell");
        }

        @Override
        public String getFolder() {
            return PrimitiveStyle.getCellAttributesLabel();
        }
    }

    /**
     * Flag that turns word wrapping on for the cell.
     */
    public static class WrapStyle extends BooleanStyle {
        private static final long serialVersionUID = -5766203731547119937L;

        public WrapStyle(WrapStyle fontStyle) {
            super(fontStyle);
        }

        public WrapStyle() {
        }

        @Override
        public void applyStyle(Object value, GridCellRendererInfo info, GridCellBorderInfo borderInfo, Map element) {
            // Passes the flag to the renderer info, which decides how wrapped text is laid out.
            info.setWordWrap(this.value);
        }

        /**
         * Makes a copy of this style
         *
         * @return a copy of this style
         */
        @Override
        public MutableStyle copy() {
            return new WrapStyle(this);
        }

        @Override
        public String getName() {
            return resources.getString("Wrap");
        }

        @Override
        public String getFolder() {
            return PrimitiveStyle.getCellAttributesLabel();
        }
    }

    /**
     * Flag that underlines the cell text.
     */
    public static class UnderlineStyle extends BooleanStyle {
        private static final long serialVersionUID = 991932146488485303L;

        public UnderlineStyle(UnderlineStyle fontStyle) {
            super(fontStyle);
        }

        public UnderlineStyle() {
        }

        @Override
        public void applyStyle(Object value, GridCellRendererInfo info, GridCellBorderInfo borderInfo,
                                 Map element) {
            // Sets underlining on the renderer info from this style's flag.
            info.setUnderline(this.value);
        }

        /**
         * Makes a copy of this style
         *
         * @return a copy of this style
         */
        @Override
        public MutableStyle copy() {
            return new UnderlineStyle(this);
        }

        @Override
        public String getName() {
            return resources.getString("Underline");
        }

        @Override
        public String getFolder() {
            return PrimitiveStyle.getCellAttributesLabel();
        }
    }

    /**
     * Choice of horizontal text alignment, stored as a SwingConstants value and offered through
     * the alignments list.
     */
    public static class HAlignStyle extends EnumStyle {
        public static final long serialVersionUID = 5711797445441995233L;

        /**
         * Constructor
         */
        public HAlignStyle(HAlignStyle fintStyle) {
            super(fintStyle);
        }

        /**
         * Constructor
         */
        public HAlignStyle() {
            // New instances start left-aligned; the copy constructor instead takes the source's
            // value.
            super.value = SwingConstants.LEFT;
        }

        @Override
        public EnumItem[] getItems() {
            return alignments;
        }

        @Override
        public void applyStyle(Object value, GridCellRendererInfo info, GridCellBorderInfo borderInfo, Map element) {
            // The stored SwingConstants value goes to the renderer info unchanged, for example
            // CENTER for centred text.
            info.setAlignment(super.value);
        }

        @Override
        public MutableStyle copy() {
            return new HAlignStyle(this);
        }

        @Override
        public String getName() {
            return resources.getString("Alignment");
        }

        @Override
        public String getFolder() {
            return PrimitiveStyle.getCellAttributesLabel();
        }

        /**
         * Five entries in display order, each pairing a localized label with its SwingConstants
         * value; getSelectedItem and setValue both search this array.
         */
        public static final EnumItem[] alignments = new EnumItem[] {
            new EnumItem(resources.getString("Left"), SwingConstants.LEFT),
            new EnumItem(resources.getString("Center"), SwingConstants.CENTER),
            new EnumItem(resources.getString("Right"), SwingConstants.RIGHT),
            new EnumItem(resources.getString("Leading"), SwingConstants.LEADING),
            new EnumItem(resources.getString("Trailing"), SwingConstants.TRAILING),
        };
    }

    /**
     * Cell font, kept both as name, size, italic and bold fields and as a cached Font object that
     * rendering uses.
     */
    public static class FontStyle extends PrimitiveStyle {
        public static final long serialVersionUID = 4092329337517376718L;

        /**
         * These four fields are read only when the cached font is null, so changing them after
         * getFont has run has no effect until the cache is cleared.
         */
        public String fontName = "SansSerif";

        public int fontSize = 12;

        public boolean italic = false;

        public boolean bold = false;

        /**
         * Cached Font; setFont replaces it without updating the name, size or style fields.
         */
        private Font font;

        /**
         * Constructor
         */
        private FontStyle(FontStyle fontStyle) {
            // then copy
            setFont(fontStyle.getFont());
            // The source's getFont is called first, which builds its cache if needed, and the copy
            // then shares that Font and the four fields.
            fontName = fontStyle.fontName;
            fontSize = fontStyle.fontSize;
            bold = fontStyle.bold;
            italic = fontStyle.italic;
        }

        /**
         * Constructor
         */
        public FontStyle() {
        }

        /**
         * Makes a copy of this style
         *
         * @return a copy of this style
         */
        @Override
        public MutableStyle copy() {
            return new FontStyle(this);
        }

        @Override
        public String getName() {
            return resources.getString("Font");
        }

        @Override
        public String getFolder() {
            return PrimitiveStyle.getCellAttributesLabel();
        }

        @Override
        public String getValueText() {
            // Built from the cached Font rather than the fields, so after a dialog edit the text
            // matches what is drawn; size 12 ends the text with " 12".
            return this.getFont().getFontName() + " " + this.getFont().getSize();
        }

        @Override
        public void applyStyle(Object value, GridCellRendererInfo info, GridCellBorderInfo borderInfo, Map element) {
            // Applies the same cached font that getValueText describes.
            info.setFont(getFont());
        }

        @Override
        public GridCellRenderer getRenderer() {
            // use the text renderer
            GridCellTextRenderer renderer = new GridCellTextRenderer() {
                @Override
                public Component prepareRenderer(GridCellRendererInfo info, Object value) {
                    // The renderer info may be reused for other cells, so the font in place is
                    // saved before being swapped for this style's font.
                    Font f = info.getFont();

                    info.setFont(FontStyle.this.getFont());
                    Component comp = super.prepareRenderer(info, value);
                    // Restores the saved font so that only this cell's preview uses the style
                    // font.
                    info.setFont(f);

                    return comp;
                }
            };

            // include a button renderer
            GridCellWithButtonRenderer fullrenderer = new GridCellWithButtonRenderer(renderer);

            return fullrenderer;
        }

        @Override
        public GridCellEditor getEditor(final Grid grid) {
            // use a text editor that applies the style
            GridCellTextEditor editor = new GridCellTextEditor() {
                @Override
                public Component prepareEditor(GridCellEditorInfo info, Object value) {
                    Component comp = super.prepareEditor(info, value);
                    // The font is set on the component after the base editor has prepared it, so
                    // it is not overwritten by the base setup.
                    comp.setFont(FontStyle.this.getFont());

                    return comp;
                }
            };

            // The font text is display-only; changes come from the dialog behind the button.
            editor.getTextComponent().setEditable(false);

            // include a button editor
            GridCellWithButtonEditor cellEditor = new GridCellWithButtonEditor(editor);

            // hookup the action to the button that brings up the font chooser
            cellEditor.getButton().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    // The dialog opens on the main frame with the current font; the two null
                    // arguments leave its color inputs unset.
                    FontColorDialog dlg = new FontColorDialog(Client.getMainFrame(),
                            resources.getString("Font1"), getFont(), null, null);

                    dlg.setName("dlgFont");
                    dlg.show();

                    // Only a confirmed dialog changes the style; a cancel leaves the font and the
                    // grid as they were.
                    if (dlg.getFieldData()) {
                        // Only the cached Font is replaced, so the name, size and style fields
                        // keep their earlier values.
                        setFont(dlg.getSelectedFont());

                        // apply changes
                        grid.refresh();
                    }
                }
            });

            return cellEditor;
        }

        /**
         * Layout is int 0, Font, name, size, italic, bold; readExternal must read in exactly this
         * order.
         */
        @Override
        public void writeExternal(java.io.ObjectOutput out) throws IOException {
            out.writeInt(0);
            out.writeObject(this.getFont());
            out.writeObject(fontName);
            out.writeInt(fontSize);
            out.writeBoolean(italic);
            out.writeBoolean(bold);
        }

        @Override
        public void readExternal(java.io.ObjectInput in) throws IOException, ClassNotFoundException {
            in.readInt();
            // The Font read from the stream passes through Util.resolveFont before being cached,
            // so later getFont calls use the result rather than rebuild from the fields.
            this.setFont(Util.resolveFont((Font) in.readObject()));

            this.fontName = (String) in.readObject();
            this.fontSize = in.readInt();
            this.italic = in.readBoolean();
            this.bold = in.readBoolean();
        }

        /**
         * Sets the font.
         * @param font the font to set.
         */
        public void setFont(Font font) {
            this.font = font;
        }

        /**
         * Returns the font that corresponds to the FontStyle.
         * @return font.
         */
        public Font getFont() {
            // Builds the font on first use from the fields, then returns the cached object on
            // later calls.
            if (font == null) {
                // The style bits add up; italic and bold give Font.ITALIC+Font.BOLD=3, so the
                // defaults make a plain 12 point SansSerif font.
                this.font = new Font(fontName, (italic ? Font.ITALIC : 0)
                        + (bold ? Font.BOLD : 0), fontSize);
            }

            return font;
        }
    }

    /**
     * Text color of the cell.
     */
    static class ForegroundStyle extends ColorStyle {
        public static final long serialVersionUID = 4092329337517376717L;

        /**
         * Constructor
         */
        public ForegroundStyle() {
        }

        /**
         * Copy constructor
         */
        public ForegroundStyle(ForegroundStyle style) {
            super(style);
        }

        /**
         * Constructor
         */
        public ForegroundStyle(Color color) {
            super(color);
        }

        @Override
        public void applyToRenderer(GridCellRendererInfo info) {
            // In the property grid the cell shows text in the chosen color on a contrasting
            // background, black or white by luminance, so the color can be read.
            info.setForeground(color);
            info.setBackground(getContrastColor());
        }

        @Override
        public void applyStyle(Object value, GridCellRendererInfo info, GridCellBorderInfo borderInfo, Map element) {
            // Actual cells receive only the foreground; their background is left to other styles.
            info.setForeground(color);
        }

        /**
         * Makes a copy of this style
         *
         * @return a copy of this style
         */
        @Override
        public MutableStyle copy() {
            return new ForegroundStyle(this);
        }

        @Override
        public String getName() {
            return resources.getString("Foreground");
        }
    }

    /**
     * Fill color of the cell.
     */
    static class BackgroundStyle extends ColorStyle {
        public static final long serialVersionUID = 4092329337517376716L;

        /**
         * Constructor
         */
        public BackgroundStyle() {
        }

        /**
         * Copy constructor
         */
        public BackgroundStyle(BackgroundStyle style) {
            super(style);
        }

        /**
         * Constructor
         */
        public BackgroundStyle(Color color) {
            super(color);
        }

        @Override
        public void applyToRenderer(GridCellRendererInfo info) {
            // The property-grid preview fills with the color and picks readable text over it.
            info.setBackground(color);
            info.setForeground(getContrastColor());
        }

        @Override
        public void applyStyle(Object value, GridCellRendererInfo info, GridCellBorderInfo borderInfo, Map element) {
            // Only the cell background is set on real cells.
            info.setBackground(color);
        }

        @Override
        public MutableStyle copy() {
            return new BackgroundStyle(this);
        }

        @Override
        public String getName() {
            return resources.getString("Background");
        }
    }

    /**
     * Color of the cell border lines.
     */
    static class BorderLineStyle extends ColorStyle {
        private static final long serialVersionUID = 3991996524123483589L;

        @Override
        public MutableStyle copy() {
            return new BorderLineStyle(this);
        }

        /**
         * copy constructor
         */
        public BorderLineStyle(BorderLineStyle style) {
            super(style);
        }

        /**
         * constructor
         */
        public BorderLineStyle() {
        }

        /**
         * constructor
         */
        public BorderLineStyle(Color color) {
            super(color);
        }

        /**
         * Border styles act through the border info; when the caller passes none, the style does
         * nothing.
         */
        @Override
        public void applyStyle(Object value, GridCellRendererInfo info, GridCellBorderInfo borderInfo, Map element) {
            // set the border color
            if (borderInfo != null) {
                borderInfo.borderColor = color;
            }
        }

        @Override
        public String getFolder() {
            return PrimitiveStyle.getCellBorderAttributesLabel();
        }

        @Override
        public String getName() {
            return resources.getString("Border_Color");
        }

        /**
         * Previews the border color as a filled cell with contrasting text, the same way a
         * background color is shown.
         */
        @Override
        public void applyToRenderer(GridCellRendererInfo info) {
            info.setBackground(color);
            info.setForeground(getContrastColor());
        }
    };

    /**
     * Chooses which of the four cell edges get a border line.
     */
    public static class BorderEdges extends PrimitiveStyle {
        public static final long serialVersionUID = 4092329333333376718L;

        /**
         * All four edges start on, which shows as the full-border text.
         */
        public boolean top = true;

        public boolean left = true;

        public boolean bottom = true;

        public boolean right = true;

        /**
         * constructor
         */
        public BorderEdges() {
        }

        /**
         * copy constructor
         */
        public BorderEdges(BorderEdges edges) {
            // Copies each of the four flags one by one.
            this.top = edges.top;
            this.left = edges.left;
            this.bottom = edges.bottom;
            this.right = edges.right;
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // Layout is int 0, then the top, left, bottom and right flags in that order.
            out.writeInt(0);
            out.writeBoolean(top);
            out.writeBoolean(left);
            out.writeBoolean(bottom);
            out.writeBoolean(right);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            in.readInt();

            this.top = in.readBoolean();
            this.left = in.readBoolean();
            this.bottom = in.readBoolean();
            this.right = in.readBoolean();
        }

        @Override
        public MutableStyle copy() {
            return new BorderEdges(this);
        }

        /**
         * Writes all four edge flags into the border info; with null border info nothing changes.
         */
        @Override
        public void applyStyle(Object value, GridCellRendererInfo info, GridCellBorderInfo borderInfo, Map element) {
            // set the border edges
            if (borderInfo != null) {
                borderInfo.borderTop = top;
                borderInfo.borderLeft = left;
                borderInfo.borderBottom = bottom;
                borderInfo.borderRight = right;
            }
        }

        @Override
        public String getName() {
            return resources.getString("Border_Edges");
        }

        @Override
        public String getFolder() {
            return PrimitiveStyle.getCellBorderAttributesLabel();
        }

        /**
         * Appends the name only for a selected edge, putting the list separator and a space before
         * every name but the first.
         */
        public static void appendEdge(boolean selected, StringBuffer result, String name) {
            if (selected) {
                if (result.length() != 0) {
                    result.append(FieldListData.separator + " ");
                }

                result.append(name);
            }
        }

        /**
         * Top and bottom alone give "Top" and "Bottom" joined by the separator; all four give the
         * Full text; none gives the No_Border text.
         */
        @Override
        public String getValueText() {
            StringBuffer result = new StringBuffer();

            // Checked first, so the full border gets one word instead of a list of four names.
            if (top && left && bottom && right) {
                return resources.getString("Full");
            }

            appendEdge(top, result, resources.getString("Top"));
            appendEdge(left, result, resources.getString("Left1"));
            appendEdge(bottom, result, resources.getString("Bottom"));
            appendEdge(right, result, resources.getString("Right1"));

            // An empty buffer here means no edge was selected.
            if (result.length() == 0) {
                return resources.getString("No_Border");
            }

            return result.toString();
        }

        @Override
        public GridCellRenderer getRenderer() {
            GridCellTextRenderer renderer = new GridCellTextRenderer();

            // include a button renderer
            GridCellWithButtonRenderer fullrenderer = new GridCellWithButtonRenderer(renderer);

            return fullrenderer;
        }

        @Override
        public GridCellEditor getEditor(final Grid grid) {
            // Plain text editor made read-only; edits go through the border dialog.
            GridCellTextEditor editor = new GridCellTextEditor();
            editor.getTextComponent().setEditable(false);

            // include a button editor
            GridCellWithButtonEditor cellEditor = new GridCellWithButtonEditor(editor);

            // hookup the action to the button that brings up the editor
            cellEditor.getButton().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    // The dialog opens with the current four flags already set.
                    BorderEditDlg dlg = new BorderEditDlg(top, left, bottom, right);
                    dlg.show();

                    // A confirmed dialog copies back all four selections and refreshes the grid; a
                    // cancel changes nothing.
                    if (dlg.getFieldData()) {
                        top = dlg.isTopSelected();
                        left = dlg.isLeftSelected();
                        bottom = dlg.isBottomSelected();
                        right = dlg.isRightSelected();

                        // apply changes
                        grid.refresh();
                    }
                }
            });

            return cellEditor;
        }
    }

    /**
     * Integer padding for the cell border, starting at 0.
     */
    static class BorderPad extends IntegerStyle {
        private static final long serialVersionUID = 3991996524160883489L;

        /**
         * copy constructor
         */
        public BorderPad(BorderPad style) {
            super(style);
        }

        /**
         * constructor
         */
        public BorderPad() {
        }

        @Override
        public MutableStyle copy() {
            return new BorderPad(this);
        }

        @Override
        public void applyStyle(Object value, GridCellRendererInfo info, GridCellBorderInfo borderInfo, Map element) {
            // set the border pad
            if (borderInfo != null) {
                // Copies the pad count into the border info when there is one.
                borderInfo.pad = this.value;
            }
        }

        @Override
        public String getName() {
            return resources.getString("Border_Pad");
        }

        @Override
        public String getFolder() {
            return PrimitiveStyle.getCellBorderAttributesLabel();
        }
    };

    /**
     * Grid-wide body background; it inherits the color handling and preview from BackgroundStyle
     * but acts only through the display options.
     */
    static class GridBackgroundStyle extends BackgroundStyle {
        private static final long serialVersionUID = 3991996524160883589L;

        public GridBackgroundStyle() {
        }

        public GridBackgroundStyle(Color color) {
            super(color);
        }

        /**
         * copy constructor
         */
        public GridBackgroundStyle(GridBackgroundStyle style) {
            super(style);
        }

        @Override
        public String getName() {
            return resources.getString("Grid_Background");
        }

        @Override
        public MutableStyle copy() {
            return new GridBackgroundStyle(this);
        }

        /**
         * Kept empty so that this style and its subclasses never set a per-cell background during
         * rendering.
         */
        @Override
        public void applyStyle(Object value, GridCellRendererInfo info, GridCellBorderInfo borderInfo, Map element) {
            // do nothing
        }

        @Override
        public void applyDisplayOptions(GridDisplayOptions options) {
            // Sets the body background color of the whole grid.
            options.setBodyBgColor(color);
        }

        @Override
        public String getFolder() {
            return PrimitiveStyle.getGridAttributesLabel();
        }
    };

    /**
     * Gradient color for the grid background; it inherits the grid folder and the empty applyStyle
     * from GridBackgroundStyle.
     */
    static class GridGradientStyle extends GridBackgroundStyle {
        private static final long serialVersionUID = 3244332852851845378L;

        public GridGradientStyle() {
        }

        public GridGradientStyle(Color color) {
            super(color);
        }

        /**
         * copy constructor
         */
        public GridGradientStyle(GridBackgroundStyle style) {
            // The copy constructor takes any GridBackgroundStyle and copies only its color.
            super(style);
        }

        @Override
        public String getName() {
            return resources.getString("Grid_Background_Gradient");
        }

        @Override
        public MutableStyle copy() {
            return new GridGradientStyle(this);
        }

        @Override
        public void applyDisplayOptions(GridDisplayOptions options) {
            // Turns on the gradient override and the focus rectangle before setting the gradient
            // color. GridHatchBackground turns the focus rectangle off, so the final setting
            // depends on which of the two is applied last.
            options.setOverrideGradient(true);
            options.setShowFocusRect(true);
            options.setGradientColor(color);
        }
    };

    /**
     * Color of the grid lines, set through the display options like the other grid-level styles.
     */
    static class GridLineColorStyle extends GridBackgroundStyle {
        private static final long serialVersionUID = -5568468003771865554L;

        public GridLineColorStyle() {
        }

        public GridLineColorStyle(Color color) {
            super(color);
        }

        /**
         * copy constructor
         */
        public GridLineColorStyle(GridLineColorStyle style) {
            super(style);
        }

        @Override
        public String getName() {
            return resources.getString("Grid_Line_Color");
        }

        @Override
        public MutableStyle copy() {
            return new GridLineColorStyle(this);
        }

        @Override
        public void applyDisplayOptions(GridDisplayOptions options) {
            // Only the grid line color changes; the body background setting of the parent class is
            // not applied.
            options.setGridLineColor(color);
        }
    };

    /**
     * Grid-level flag for a border shadow, on by default, with no per-cell effect.
     */
    static class BorderShadow extends BooleanStyle {
        private static final long serialVersionUID = 2564379184258903363L;

        /**
         * constructor
         */
        public BorderShadow() {
            // New instances start with the shadow on; copies take the source's flag.
            value = true;
        }

        /**
         * copy constructor
         */
        public BorderShadow(BorderShadow ls) {
            super(ls);
        }

        @Override
        public void applyStyle(Object value, GridCellRendererInfo info, GridCellBorderInfo borderInfo, Map element) {
            // do nothing
        }

        @Override
        public MutableStyle copy() {
            return new BorderShadow(this);
        }

        @Override
        public String getName() {
            return resources.getString("Grid_Border_Shadow");
        }

        @Override
        public String getFolder() {
            return PrimitiveStyle.getGridAttributesLabel();
        }

        @Override
        public void applyDisplayOptions(GridDisplayOptions options) {
            // Passes the flag to the display options unchanged.
            options.setBorderShadow(value);
        }
    };

    /**
     * Grid-level flag, on by default, written into the options rather than into cells.
     */
    static class GridHorizontalLines extends BooleanStyle {
        private static final long serialVersionUID = 2564379184258903363L;

        /**
         * constructor
         */
        public GridHorizontalLines() {
            value = true;
        }

        /**
         * copy constructor
         */
        public GridHorizontalLines(GridHorizontalLines ls) {
            super(ls);
        }

        @Override
        public void applyStyle(Object value, GridCellRendererInfo info, GridCellBorderInfo borderInfo, Map element) {
            // do nothing
        }

        @Override
        public MutableStyle copy() {
            return new GridHorizontalLines(this);
        }

        @Override
        public String getName() {
            return resources.getString("Grid_Horizontal_Lines");
        }

        @Override
        public String getFolder() {
            return PrimitiveStyle.getGridAttributesLabel();
        }

        @Override
        public void applyDisplayOptions(GridDisplayOptions options) {
            // The flag maps onto row-header visibility in the display options.
            options.setRowHeadersVisible(value);
        }
    };

    /**
     * Grid-level flag, on by default, with no per-cell effect.
     */
    static class GridVerticalLines extends BooleanStyle {
        private static final long serialVersionUID = 2564379184258903363L;

        /**
         * constructor
         */
        public GridVerticalLines() {
            value = true;
        }

        /**
         * copy constructor
         */
        public GridVerticalLines(GridVerticalLines ls) {
            super(ls);
        }

        @Override
        public void applyStyle(Object value, GridCellRendererInfo info, GridCellBorderInfo borderInfo, Map element) {
            // do nothing
        }

        @Override
        public MutableStyle copy() {
            return new GridVerticalLines(this);
        }

        @Override
        public String getName() {
            return resources.getString("Grid_Vertical_Lines");
        }

        @Override
        public String getFolder() {
            return PrimitiveStyle.getGridAttributesLabel();
        }

        @Override
        public void applyDisplayOptions(GridDisplayOptions options) {
            // The flag maps onto column-header visibility in the display options.
            options.setColumnHeadersVisible(value);
        }
    };

    /**
     * Grid-level flag, on by default, applied only through the display options.
     */
    static class GridHatchBackground extends BooleanStyle {
        private static final long serialVersionUID = 2564379184258903363L;

        /**
         * constructor
         */
        public GridHatchBackground() {
            value = true;
        }

        /**
         * copy constructor
         */
        public GridHatchBackground(GridHatchBackground ls) {
            super(ls);
        }

        @Override
        public void applyStyle(Object value, GridCellRendererInfo info, GridCellBorderInfo borderInfo, Map element) {
            // do nothing
        }

        @Override
        public MutableStyle copy() {
            return new GridHatchBackground(this);
        }

        @Override
        public String getName() {
            return resources.getString("Grid_Hatch_Background");
        }

        @Override
        public String getFolder() {
            return PrimitiveStyle.getGridAttributesLabel();
        }

        @Override
        public void applyDisplayOptions(GridDisplayOptions options) {
            // The flag controls printing of grid lines.
            options.setPrintGridLines(value);
            // Always clears the focus rectangle, whatever the flag's value.
            options.setShowFocusRect(false);
        }
    };
}
