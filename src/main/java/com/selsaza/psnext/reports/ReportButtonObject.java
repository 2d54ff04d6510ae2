/*
 * Models a clickable button placed in a report: it holds the button's localizable text, optional
 * icon with its name and category, text and background colors, text position and font settings.
 * createPanel turns these fields into a Swing button inside a generated panel, and a click runs
 * that panel's command. createEditPanel builds an inner editor that reads the enclosing object's
 * fields when it is built and writes the widget values back in validateInput. The edit panel's
 * constructor links the shared forwarding listener to its own listener by setting
 * delegateListener. writeExternal and readExternal keep the fields in one fixed stream order.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.help.Help;
import com.selsaza.psnext.images.CustomOrBuiltinIcon;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.reports.ReportUIObject.AbstractSubObject;
import com.selsaza.psnext.reports.ReportUIObject.ReportSubObjectEditPanel;
import com.selsaza.psnext.reports.ReportUIObject.ReportSubObjectGeneratedPanel;
import com.selsaza.psnext.reports.ReportUIObject.SubObject;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.util.ColorUpdatePanel;
import com.selsaza.psnext.util.EnumCombo;
import com.selsaza.psnext.util.ExtBackgroundColor;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FontPanel;
import com.selsaza.psnext.util.IconChooserDialog;
import com.selsaza.psnext.util.ImageReflector;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableString;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;

/**
 * The button report item.
 */
public class ReportButtonObject extends AbstractSubObject {
    private static final long serialVersionUID = 2280229850663889892L;

    /**
     * Supplies the toString label, the edit panel's captions and radio texts, and the four text
     * position names.
     */
    public static final ResourceBundle resourceBundle
            = ExtResourceBundle.forBaseName("reports.ReportButtonObject");

//----------------------------------------------------------------------------------------
//  DATA MEMBERS
//----------------------------------------------------------------------------------------

    public Icon icon;
    public String iconName = null;
    public String iconCategory = null;
    public Color backgroundColor = null;
    public Color foregroundColor = null;
    /**
     * Created lazily by getText or setText, so it can stay null on a new object;
     * getLocalizableItems skips it while it is null or empty.
     */
    private LocalizableString localizedText;
    /**
     * Filled only by readExternal from streams older than version 1 and never written back out.
     */
    public String legacyValue;
    
    /**
     * Mapped in createPanel as 0 trailing, 1 leading, 2 top and 3 bottom, matching
     * textPositionItems; any other value leaves Swing's default placement.
     */
    public int textPosition = 0;
    
    /**
     * Cached font; writeExternal stores only the name, size and style flags, so after readExternal
     * this is null until the private getFont rebuilds it.
     */
    private Font font = null;
    private String fontName = "SansSerif";
    private int fontSize = 12;
    // stored and copied with the font settings
    private boolean fontFlag = false;
    private boolean italic = false;
    private boolean bold = false;

    public ReportButtonObject() {
    }

    @Override
    public String toString() {
        return resourceBundle.getString("Button");
    }

    /**
     * The icon, font and colors are shared by reference. Only the text gets a new
     * LocalizableString built from the source's. The copy gets its own forwarding listener, and it
     * has no edit panel or delegate until one is created.
     */
    public ReportButtonObject(ReportButtonObject object) {
        icon = object.icon;
        iconName = object.iconName;
        iconCategory = object.iconCategory;
        backgroundColor = object.backgroundColor;
        foregroundColor = object.foregroundColor;
        textPosition = object.textPosition;
        font = object.font;
        fontName = object.fontName;
        fontSize = object.fontSize;
        fontFlag = object.fontFlag;
        italic = object.italic;
        bold = object.bold;
        localizedText = new LocalizableString(object.localizedText);
    }

    @Override
    public SubObject copy() {
        return new ReportButtonObject(this);
    }

    /**
     * Creates an empty LocalizableString on first use, so callers never see a null holder.
     */
    public String getText() {
        if (localizedText == null)
            localizedText = new LocalizableString();
        
        return localizedText.getLocalized();
    }

    public void setText(String text) {
        if (localizedText == null)
            localizedText = new LocalizableString();
        
        localizedText.setValue(text);
    }
    
    public LocalizableString getTextObject() {
        return localizedText;
    }
    
    @Override
    public void getLocalizableItems(Object id, long reportOid, String propName, List<LocalizableItem> collected) {
        if (localizedText != null && !localizedText.isEmpty())
            collected.add(new LocalizableItem(id, reportOid, propName + ".ButtonText", getTextObject(), false));
    }
    
    /**
     * Builds and caches the font from the stored fields. The style is the sum of the flags, so
     * bold and italic give Font.BOLD + Font.ITALIC = 3 and neither gives PLAIN = 0. Once cached,
     * later changes to the name, size or flags have no effect until the font field is replaced.
     */
    private Font getFont() {
        if (font == null)
            font = new Font(fontName, (bold? Font.BOLD : Font.PLAIN) + (italic? Font.ITALIC : Font.PLAIN), fontSize);
        return font;
    }

//----------------------------------------------------------------------------------------
//  METHODS
//----------------------------------------------------------------------------------------

    /**
     * Creates the edit panel for a button.
     *
     * @param sandbox The sandbox.
     * @param flags The flags.
     * @return The edit panel for a button.
     */
    @Override
    public ReportSubObjectEditPanel createEditPanel(Sandbox sandbox, int flags) {
        // A new editor is built on each call and kept in editPanel; its constructor also redirects
        // delegateListener to itself.
        editPanel = new ReportButtonObjectEditPanel();
        return editPanel;
    }

    public ReportButtonObjectEditPanel editPanel;

    /**
     * Creates the panel for a button.
     *
     * @param provider The field iterator provider.
     * @return The panel for a button.
     */
    @Override
    public ReportSubObjectGeneratedPanel createPanel(FieldIteratorProvider provider) {
        // The generated panel has no image reflector, and it ignores mouse moves and setContent,
        // so it shows only the button added below.
        panel = new ReportSubObjectGeneratedPanel(provider) {

            @Override
            public ImageReflector getReflector() {
                return null;
            }

            @Override
            public void mouseMoved(MouseEvent event) {
            }

            @Override
            public void setContent(JComponent component, int reflectorFlags) {
            }

            // Puts the tooltip on the first JButton child and registers that button with help. If
            // no button has been added yet, the tip falls back to the panel itself.
            @Override
            public void setToolTipText(String tip) {
                int cc = this.getComponentCount();
                for (int i = 0; i < cc; i++) {
                    Component component = this.getComponent(i);
                    if (component instanceof JButton) {
                        JButton button = (JButton) component;
                        button.setToolTipText(tip);
                        Help.getInstance().registerComponent(button);
                        return;
                    }
                }
                super.setToolTipText(tip);
            }
        };

        panel.setOpaque(false);

        JButton button = new JButton();

        button.setText(getText());
        button.setIcon(icon);

        // The cached font is applied, or one rebuilt from the stored name, size and style when
        // nothing is cached, so freshly deserialized objects keep their font settings.
        if (font != null || fontName != null)
            button.setFont(getFont());

        if (foregroundColor != null)
            button.setForeground(foregroundColor);

        // Chooses the text position relative to the icon; for example, 2 gives centered text above
        // the icon.
        switch (textPosition) {
            case 0:
                button.setHorizontalTextPosition(SwingConstants.TRAILING);
                button.setVerticalTextPosition(SwingConstants.CENTER);
                break;
            case 1:
                button.setHorizontalTextPosition(SwingConstants.LEADING);
                button.setVerticalTextPosition(SwingConstants.CENTER);
                break;
            case 2:
                button.setHorizontalTextPosition(SwingConstants.CENTER);
                button.setVerticalTextPosition(SwingConstants.TOP);
                break;
            case 3:
                button.setHorizontalTextPosition(SwingConstants.CENTER);
                button.setVerticalTextPosition(SwingConstants.BOTTOM);
                break;
        }

        panel.add(button, BorderLayout.CENTER);

        if (backgroundColor != null)
            button.setBackground(backgroundColor);

        // A click runs the generated panel's command.
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                panel.executeCommand();
            }
        });
        return panel;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Writes stream version 1 and then the fields in the exact order readExternal expects. The
        // cached Font is not written; it is rebuilt later from the name, size and flags.
        out.writeInt(1); // version
        ImageUtil.writeIcon(icon, out);
        out.writeObject(iconName);
        out.writeObject(iconCategory);
        out.writeObject(localizedText);
        out.writeInt(textPosition);
        out.writeObject(fontName);
        out.writeInt(fontSize);
        out.writeBoolean(fontFlag);
        out.writeBoolean(italic);
        out.writeBoolean(bold);
        out.writeObject(ExtBackgroundColor.copyColor(backgroundColor));
        out.writeObject(ExtBackgroundColor.copyColor(foregroundColor));
    }

    /**
     * @throws ClassNotFoundException
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads the fields in writeExternal's order. If the icon slot does not hold an Icon, the
        // current icon is kept. The font cache is not touched, so a fresh object rebuilds it from
        // the stored settings.
        int version = in.readInt();
        Object obj = ImageUtil.readIcon(in);
        if (obj instanceof Icon)
            icon = (Icon) obj;
        iconName = (String) in.readObject();
        iconCategory = (String) in.readObject();
        // This slot accepts either a plain String, which is wrapped through setText, or a
        // LocalizableString.
        obj = in.readObject();
        if (obj instanceof String)
            setText((String) obj);
        else
            localizedText = (LocalizableString) obj;
        textPosition = in.readInt();
        fontName = (String) in.readObject();
        fontSize = in.readInt();
        fontFlag = in.readBoolean();
        italic = in.readBoolean();
        bold = in.readBoolean();
        backgroundColor = (Color) in.readObject();
        foregroundColor = (Color) in.readObject();
        
        // Version 0 streams carry one extra string after the colors.
        if (version < 1)
            legacyValue = (String) in.readObject();
    }

    /**
     * Lays out three titled sections (text, icon and button color) and a filler, using the
     * enclosing item's fields as the starting values.
     */
    class ReportButtonObjectEditPanel extends ReportSubObjectEditPanel {
        private ExtJButton browseButton = new ExtJButton();
        private ExtJLabel iconLabel = new ExtJLabel();
        private ColorUpdatePanel buttonColorPanel;
        private ExtJRadioButton noIconRadio = new ExtJRadioButton(resourceBundle, "None");
        private ExtJRadioButton useIconRadio = new ExtJRadioButton(resourceBundle, "Use_Icon:");

        public ButtonGroup iconGroup = new ButtonGroup();
        private ExtJTextField textField;
        
        private EnumCombo textPosCombo;
        private FontPanel fontPanel;
        private ColorUpdatePanel textColorPanel;

        /**
         * The values 0 to 3 must stay in step with the switch in createPanel.
         */
        public EnumCombo.EnumItem textPositionItems[] = {
            new EnumCombo.EnumItem(resourceBundle.getString("Trailing"), 0),
            new EnumCombo.EnumItem(resourceBundle.getString("Leading"), 1),
            new EnumCombo.EnumItem(resourceBundle.getString("Top"), 2),
            new EnumCombo.EnumItem(resourceBundle.getString("Bottom"), 3)
        };

        public ReportButtonObjectEditPanel() {
            super(new ExtGridBagLayout());

            ReportButtonObjectEditPanel panel = this;

            if (iconName != null)
                iconLabel.setText(iconName);

            // Only an ImageIcon counts as an icon here; any other Icon type starts with None
            // selected.
            if (ReportButtonObject.this.icon instanceof ImageIcon)
                useIconRadio.setSelected(true);
            else
                noIconRadio.setSelected(true);

            Insets insets = new Insets(2, 1, 2, 1);

            iconLabel.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(Color.black, 1),
                    BorderFactory.createEmptyBorder(0, 3, 0, 3)));

            iconLabel.setText(iconName);

            browseButton.setNameFromBundle(resourceBundle, "bChooseIcon");

            browseButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
            browseButton.setMargin(insets);
            browseButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    chooseIcon(event);
                }
            });

            // y is never reset, so the icon and color sections continue counting from the text
            // rows. GridBagLayout uses only the relative order of rows within each section.
            int y = 0;

            JPanel textSubPanel = new JPanel(new ExtGridBagLayout());
            // In these constraints, anchor 17 is GridBagConstraints.WEST and 10 is CENTER, while
            // fill 0, 1 and 2 are NONE, BOTH and HORIZONTAL.
            panel.add(textSubPanel,
                    new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 17, 1,
                    new Insets(5, 5, 5, 5), 0, 0));
            textSubPanel.setBorder(BorderFactory.createTitledBorder(resourceBundle.getString("Label")));

            // Collects the labels and later the two radios, so equalizeWidths can give them all
            // one width.
            LinkedNodeList strList = new LinkedNodeList();
            ExtJLabel textLabel = createLabel(strList, resourceBundle, "Button_Text:");

            textSubPanel.add(textLabel,
                    new GridBagConstraints(1, y, 1, 1, 0.0, 0.0, 17, 0,
                    new Insets(5, 5, 5, 0), 0, 0));

            textField = new ExtJTextField(getText());
            textField.setName("tfButtonText");
            textLabel.setLabelFor(textField);
            // Enter and focus changes reach the editor through the item's forwarding listener.
            textField.addActionListener(listener);
            textField.addFocusListener(listener);

            textSubPanel.add(textField,
                    new GridBagConstraints(2, y, 6, 1, 0.0, 0.0, 10, 1,
                    new Insets(5, 6, 5, 0), 0, 0));

            y++;

            textLabel = createLabel(strList, resourceBundle, "Text_Position:");

            textSubPanel.add(textLabel,
                    new GridBagConstraints(1, y, 1, 1, 0.0, 0.0, 17, 0,
                    new Insets(5, 5, 5, 0), 0, 0));

            textPosCombo = new EnumCombo(textPositionItems, textPosition, listener);
            textPosCombo.setName("cbTextPos");
            textLabel.setLabelFor(textPosCombo);
            textSubPanel.add(textPosCombo,
                    new GridBagConstraints(2, y, 1, 1, 0.0, 0.0, 17, 2,
                    new Insets(5, 6, 5, 0), 0, 0));

            y++;

            ExtJLabel fontLabel = createLabel(strList, resourceBundle, "Text_Font:");
            textSubPanel.add(fontLabel,
                    new GridBagConstraints(1, y, 1, 1, 0.0, 0.0, 17, 0,
                    new Insets(5, 5, 5, 0), 0, 0));

            // Reads the raw cached font and not the lazily built one. After deserialization, when
            // the cache is still null, the editor starts from the browse button's default font
            // instead of the stored name and size.
            Font tempFont;
            if (ReportButtonObject.getFont(ReportButtonObject.this) == null) {
                tempFont = browseButton.getFont();
            } else {
                tempFont = ReportButtonObject.getFont(ReportButtonObject.this);
            }

            fontPanel = new FontPanel(tempFont, false);
            fontPanel.addPropertyChangeListener(listener);

            textSubPanel.add(fontPanel,
                    new GridBagConstraints(2, y, 2, 1, 0.0, 0.0, 10, 1,
                    new Insets(0, 0, 0, 0), 0, 0));

            // Writes the default foreground into the item itself, so createPanel later applies it
            // explicitly even if the user never changes it.
            if (foregroundColor == null) {
                foregroundColor = browseButton.getForeground();
            }

            textColorPanel = new ColorUpdatePanel(foregroundColor, listener);

            textSubPanel.add(textColorPanel,
                    new GridBagConstraints(4, y, 1, 1, 1.0, 0.0, 10, 1,
                    new Insets(10, 0, 5, 0), 20, 0));

            y++;

            JPanel iconSubPanel = new JPanel(new ExtGridBagLayout());
            panel.add(iconSubPanel,
                    new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, 17, 1,
                    new Insets(5, 5, 5, 5), 0, 0));
            iconSubPanel.setBorder(BorderFactory.createTitledBorder(resourceBundle.getString("Icon")));

            noIconRadio.addActionListener(listener);

            iconSubPanel.add(noIconRadio,
                    new GridBagConstraints(1, y, 1, 1, 0.0, 0.0, 17, 0,
                    new Insets(3, 3, 3, 3), 0, 0));

            y++;

            useIconRadio.addActionListener(listener);

            iconSubPanel.add(useIconRadio,
                    new GridBagConstraints(1, y, 1, 1, 0.0, 0.0, 17, 0,
                    new Insets(3, 3, 3, 0), 0, 0));

            iconSubPanel.add(iconLabel,
                    new GridBagConstraints(2, y, 1, 1, 1.0, 0.0, 17, 1,
                    new Insets(5, 6, 5, 6), 0, 0));

            iconSubPanel.add(browseButton,
                    new GridBagConstraints(3, y, 1, 1, 0.0, 0.0, 17, 0,
                    new Insets(5, 0, 5, 0), 0, 0));

            y++;

            JPanel colorSubPanel = new JPanel(new ExtGridBagLayout());
            this.add(colorSubPanel,
                    new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, 17, 1,
                    new Insets(5, 5, 5, 5), 0, 0));
            colorSubPanel.setBorder(BorderFactory.createTitledBorder(resourceBundle.getString("Button_Color")));

            colorSubPanel.add(createLabel(strList, resourceBundle, "Color:"),
                    new GridBagConstraints(1, y, 1, 1, 0.0, 0.0, 17, 0,
                    new Insets(5, 5, 5, 0), 0, 0));

            // Writes the default background into the item in the same way, so the button gets an
            // explicit background.
            if (backgroundColor == null) {
                backgroundColor = browseButton.getBackground();
            }

            buttonColorPanel = new ColorUpdatePanel(backgroundColor, listener);

            colorSubPanel.add(buttonColorPanel,
                    new GridBagConstraints(2, y, 1, 1, 1.0, 0.0, 17, 0,
                    new Insets(10, 0, 5, 0), 20, 0));

            y++;
            // An empty label with both weights at 1.0 takes up the spare space and keeps the
            // sections at the top left.
            this.add(new JLabel(""),
                    new GridBagConstraints(0, y, 1, 1, 1.0, 1.0, 10, 1,
                    new Insets(5, 5, 5, 0), 0, 0));

            strList.add(noIconRadio);
            strList.add(useIconRadio);

            equalizeWidths(strList);

            iconGroup.add(noIconRadio);
            iconGroup.add(useIconRadio);

            // Until this line, delegateListener still points at an earlier editor or is null, in
            // which case events are dropped. From here on, events go to this editor's own
            // listener.
            delegateListener = super.listener;
        }

        /**
         * Opens the chooser with the current icon, file name and category (carried in the tooltip
         * field). Only an accepted, non-null choice replaces the three fields, and the label
         * changes only when the new name is non-null.
         */
        public void chooseIcon(ActionEvent event) {
            IconChooserDialog dialog = new IconChooserDialog();

            CustomOrBuiltinIcon field = new CustomOrBuiltinIcon();
            field.setIcon(icon);
            field.fileName = iconName;
            field.tooltip = iconCategory;

            dialog.setSelectedIcon(field);

            dialog.showDialog();

            if (dialog.isAccepted()) {
                field = dialog.getSelectedIcon();
                if (field != null) {
                    icon = field.getIcon();
                    iconName = field.fileName;
                    iconCategory = field.tooltip;
                    if (iconName != null)
                        iconLabel.setText(iconName);
                }
            }
        }

        /**
         * @see com.selsaza.psnext.reports.ReportUIObject.ReportSubObjectEditPanel#getSubObject()
         */
        @Override
        public SubObject getSubObject() {
            return ReportButtonObject.this;
        }

        /**
         * @see com.selsaza.psnext.reports.ReportUIObject.ReportSubObjectEditPanel#validateInput()
         */
        @Override
        public boolean validateInput() {
            // When None is selected, the icon and its name are cleared but the category is kept.
            // The remaining widget values are then copied back unconditionally, and the method
            // always returns true.
            if (!useIconRadio.isSelected() && noIconRadio.isSelected())
                icon = null;
            if (!useIconRadio.isSelected() && noIconRadio.isSelected())
                iconName = null;

            backgroundColor = buttonColorPanel.getColor();
            setText(textField.getText());
            textPosition = textPosCombo.getSelectedValue();
            foregroundColor = textColorPanel.getColor();
            // The cached font is replaced by the panel's font, and its family, size and style are
            // copied into the fields that writeExternal stores.
            ReportButtonObject.setFont(ReportButtonObject.this, fontPanel.getCurrentFont());
            if (ReportButtonObject.getFont(ReportButtonObject.this) != null) {
                setFontName(ReportButtonObject.this, ReportButtonObject.getFont(ReportButtonObject.this).getFamily());
                setFontSize(ReportButtonObject.this, ReportButtonObject.getFont(ReportButtonObject.this).getSize());
                setBold(ReportButtonObject.this, ReportButtonObject.getFont(ReportButtonObject.this).isBold());
                setItalic(ReportButtonObject.this, ReportButtonObject.getFont(ReportButtonObject.this).isItalic());
            }

            return true;
        }
    } // ReportButtonObjectEditPanel

    
    /**
     * Returns the raw cached field and never rebuilds it, unlike the private getFont.
     */
    public static java.awt.Font getFont(ReportButtonObject buttonObject) {
        return buttonObject.font;
    }

    public static java.awt.Font setFont(ReportButtonObject buttonObject, java.awt.Font font) {
        return buttonObject.font = font;
    }

    public static String setFontName(ReportButtonObject buttonObject, String fontName) {
        return buttonObject.fontName = fontName;
    }

    public static int setFontSize(ReportButtonObject buttonObject, int fontSize) {
        return buttonObject.fontSize = fontSize;
    }

    public static boolean setBold(ReportButtonObject buttonObject, boolean bold) {
        return buttonObject.bold = bold;
    }

    public static boolean setItalic(ReportButtonObject buttonObject, boolean italic) {
        return buttonObject.italic = italic;
    }

    // Forwards the edit events to the listener of the current edit panel.

    public ReportSubObjectEditPanel.SuperListener delegateListener = null;

    /**
     * Each callback forwards only when delegateListener is set; otherwise the event is dropped.
     */
    public ReportSubObjectEditPanel.SuperListener listener = new ReportSubObjectEditPanel.SuperListener() {
        @Override
        public void stateChanged(ChangeEvent event) {
            if (delegateListener != null)
                delegateListener.stateChanged(event);
        }

        @Override
        public void focusGained(FocusEvent event) {
            if (delegateListener != null)
                delegateListener.focusGained(event);
        }

        @Override
        public void focusLost(FocusEvent event) {
            if (delegateListener != null)
                delegateListener.focusLost(event);
        }

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            if (delegateListener != null)
                delegateListener.propertyChange(event);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            if (delegateListener != null)
                delegateListener.actionPerformed(event);
        }

        @Override
        public void itemStateChanged(ItemEvent event) {
            if (delegateListener != null)
                delegateListener.itemStateChanged(event);
        }

        // onChanged is not forwarded and does nothing.
        @Override
        public void onChanged() {
        }
    };
} // ReportButtonObject
