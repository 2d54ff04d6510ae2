/*
 * Defines a report element that shows a picture, either a static image chosen from disk or one
 * taken per record from a bound field, plus a Swing panel that edits its settings. The edit panel
 * writes straight into the outer object's fields, and validateInput copies the remaining control
 * values back. createPanel then builds a rendering panel whose paint methods read those same
 * fields. When imageField is set, icon is only a per-render cache: the copy constructor,
 * createPanel, afterRender and readExternal all clear it, so the next paint fetches it again from
 * the current data provider. writeExternal and readExternal must keep the same field order, led by
 * a version number.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldListModel;
import com.selsaza.psnext.fieldengine.FieldStringDataWithImage;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ColorUpdatePanel;
import com.selsaza.psnext.util.EnumCombo;
import com.selsaza.psnext.util.ExtFileFilter;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJFileChooser;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJSlider;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.Border;

public class ReportPictureObject extends ReportUIObject.AbstractSubObject {
    private static final long serialVersionUID = 2280229850663889891L;
    /**
     * Localized texts for labels, choices and dialog titles, loaded once in the static initializer
     * at the end of the class.
     */
    public static final ResourceBundle bundle;
    /**
     * The most recent panel returned by createEditPanel, or null before one is created.
     */
    public ReportPictureObjectEditPanel editPanel;
    /**
     * Either the static picture loaded from a file, or, when imageField is set, the picture
     * fetched for the current record and cached until it is cleared again.
     */
    public Icon icon;
    public String fileName;
    /**
     * Full path of the chosen file; onBrowse also uses it as the chooser's starting location.
     */
    public String filePath;
    public Color backgroundColor;
    /**
     * Multiplier for the whole panel's alpha, from 0 to 1, where 1 paints without any compositing.
     */
    public float opacity;
    public boolean showBorder;
    /**
     * Layout mode from 0 to 7, with the same values as the positionItems choices and the switch in
     * paintComponent.
     */
    public int position;
    /**
     * When not null, the picture comes from this field's data for each record instead of from a
     * file.
     */
    public Field imageField;

    /**
     * Defaults: black background, fully opaque, border shown, and mode 0, which draws the image at
     * its own size from the top-left corner.
     */
    public ReportPictureObject() {
        this.fileName = null;
        this.filePath = null;
        this.backgroundColor = Color.black;
        this.opacity = 1.0F;
        this.showBorder = true;
        this.position = 0;
    }

    @Override
    public String toString() {
        return bundle.getString("Picture");
    }

    /**
     * Copies the settings of obj, sharing the same Icon, Color and Field objects rather than
     * duplicating them.
     */
    public ReportPictureObject(ReportPictureObject obj) {
        this.fileName = null;
        this.filePath = null;
        this.backgroundColor = Color.black;
        this.opacity = 1.0F;
        this.showBorder = true;
        this.position = 0;
        this.icon = obj.icon;
        this.fileName = obj.fileName;
        this.filePath = obj.filePath;
        this.backgroundColor = obj.backgroundColor;
        this.showBorder = obj.showBorder;
        this.position = obj.position;
        this.opacity = obj.opacity;
        this.imageField = obj.imageField;
        // A field-bound copy drops the shared cached icon so that it fetches its own picture when
        // painted.
        if (this.imageField != null) {
            this.icon = null;
        }

    }

    @Override
    public ReportUIObject.SubObject copy() {
        return new ReportPictureObject(this);
    }

    @Override
    public ReportUIObject.ReportSubObjectEditPanel createEditPanel(Sandbox sandbox, int outputFormat) {
        // Built as an inner instance so that its controls read and write this object's fields
        // directly.
        this.editPanel = this.new ReportPictureObjectEditPanel(outputFormat);
        return this.editPanel;
    }

    @Override
    public void collectFields(Set set) {
        Cell.collectFieldRefs(this.imageField, set);
    }

    @Override
    public void prepare(Sandbox sandbox, MasterReport.ContextProvider provider) {
        // Passes a localized description, made of the bundle's File_Field text and the field's
        // name, and replaces imageField with the field that Cell.resolveField returns.
        if (this.imageField != null) {
            this.imageField = Cell.resolveField(bundle.getString("File_Field") + " " + this.imageField.toString(), sandbox, this.imageField, provider);
        }

    }

    @Override
    public boolean referencesItem(Object item) {
        return Field.refersTo(this.imageField, item);
    }

    @Override
    public void collectReferencedFields(Sandbox sandbox, int context, Set set) {
        Cell.collectFieldsOf(this.imageField, context, set);
    }

    @Override
    public boolean usesField(Field field) {
        // An unbound picture uses no field, so this returns false when imageField is null.
        return this.imageField != null ? this.imageField.isEquivalent(field) : false;
    }

    @Override
    public void afterRender() {
        // Clearing the cached picture after a render forces the next render to load it again for
        // its own record.
        if (this.imageField != null) {
            this.icon = null;
        }

    }

    @Override
    public ReportUIObject.ReportSubObjectGeneratedPanel createPanel(FieldIteratorProvider iterator) {
        // The anonymous panel captures iterator, which paintComponent later uses to find the
        // record whose picture it should show.
        super.panel = new ReportUIObject.ReportSubObjectGeneratedPanel(iterator) {
            @Override
            public void paint(Graphics g) {
                // Below full opacity, the Graphics2D is switched to a source-over alpha composite
                // so that children and border are blended as well; the finally block restores the
                // previous composite so later painting on the same Graphics is not affected.
                if (ReportPictureObject.this.opacity < 1.0D) {
                    Graphics2D g2 = (Graphics2D)g;
                    Composite composite = g2.getComposite();

                    try {
                        AlphaComposite ac = AlphaComposite.getInstance(3, ReportPictureObject.this.opacity);
                        g2.setComposite(ac);
                        super.paint(g2);
                    } finally {
                        g2.setComposite(composite);
                    }
                } else {
                    super.paint(g);
                }

            }

            @Override
            public void paintComponent(Graphics g) {
                // The base panel painting is skipped only when an icon exists and the border is
                // turned off.
                if (ReportPictureObject.this.showBorder || ReportPictureObject.this.icon == null) {
                    super.paintComponent(g);
                }

                // Lookup happens only for a field-bound picture without a cached icon; once found,
                // the icon is reused by every later paint until it is cleared.
                if (ReportPictureObject.this.icon == null && ReportPictureObject.this.imageField != null) {
                    FieldDataProvider provider;
                    Sandbox sandbox = null;
                    Slot slot = null;
                    // Inside a report run, the iterator supplies the current provider for the
                    // field's provider id, the sandbox and the slot; otherwise the sandbox's
                    // current provider is used with a null slot.
                    if (iterator != null) {
                        provider = iterator.getCurrent(ReportPictureObject.this.imageField.getProviderId());
                        sandbox = iterator.getSandbox();
                        slot = iterator.getSlot();
                    } else {
                        sandbox = Util.getSandbox();
                        provider = sandbox.getCurrentProvider();
                    }

                    // Data is fetched only when the provider matches the provider id of the field,
                    // so a provider of some other kind leads to the placeholder below.
                    if (provider != null && provider.getFieldDataProviderId() == ReportPictureObject.this.imageField.getProviderId()) {
                        FieldData fdata = ReportPictureObject.this.imageField.fetchData(sandbox, provider, slot);
                        if (!fdata.isEditable()) {
                            if (fdata instanceof FieldStringDataWithImage) {
                                ReportPictureObject.this.icon = ((FieldStringDataWithImage)fdata).getIcon();
                            }

                            if (ReportPictureObject.this.icon == null) {
                                // the field value may hold the picture's URL
                                try {
                                    // The ImageIcon constructor returns an object even when the
                                    // URL cannot be loaded, so icon stays null here only when the
                                    // text is not a well-formed URL.
                                    ReportPictureObject.this.icon = new ImageIcon(new URL(fdata.toString()));
                                } catch (MalformedURLException ignored) {
                                }

                                if (ReportPictureObject.this.icon == null) {
                                    // Fallback icon when the field's value yields neither an
                                    // embedded image nor a valid URL.
                                    ReportPictureObject.this.icon = ImageUtil.loadIcon("exit.gif");
                                }
                            }
                        }
                    }

                    // Reached when no matching provider exists or when the data is editable; the
                    // small empty placeholder stops the lookup from being repeated on every paint.
                    if (ReportPictureObject.this.icon == null) {
                        ReportPictureObject.this.icon = ImageUtil.loadIcon("empty16x16.png");
                    }
                }

                if (ReportPictureObject.this.icon instanceof ImageIcon) {
                    Image image = ((ImageIcon)ReportPictureObject.this.icon).getImage();
                    // w1 and h1 are the area to fill and w2 and h2 the image's own size; the image
                    // size can be -1 while it is unknown, and passing this as the observer lets
                    // the panel repaint once it is loaded.
                    int w1 = this.getWidth();
                    int h1 = this.getPaintedHeight();
                    int w2 = image.getWidth(this);
                    int h2 = image.getHeight(this);
                    int x = 0;
                    int y = 0;
                    int temp = 0;
                    double ratio;
                    // 0 = 1:1, 1 = 1:1 centered, 2 = stretch, 3 = fit, 4 = fit centered,
                    // 5 = fill, 6 = fill centered, 7 = tile
                    switch(ReportPictureObject.this.position) {
                        case 0:
                            g.drawImage(image, x, y, w2, h2, this);
                            break;
                        case 1:
                            // Centering uses halved differences; an image bigger than the panel
                            // gets negative offsets and is cut on both sides equally.
                            x = (w1 - w2) / 2;
                            y = (h1 - h2) / 2;
                            g.drawImage(image, x, y, w2, h2, this);
                            break;
                        case 2:
                            g.drawImage(image, x, y, w1, h1, this);
                            break;
                        case 3:
                            // Fit keeps the aspect ratio and stays inside the panel. For a 200x100
                            // panel and a 400x100 image the ratio is 4, so the full-height width
                            // is 400, which exceeds 200, and the image is drawn 200x50 at the
                            // top-left.
                            ratio = (double)image.getWidth(this) / (double)image.getHeight(this);
                            temp = (int)((double)h1 * ratio);
                            if (temp > w1) {
                                h1 = (int)((double)w1 / ratio);
                            } else {
                                w1 = temp;
                            }

                            g.drawImage(image, x, y, w1, h1, this);
                            break;
                        case 4:
                            // Same sizing as mode 3, but the spare space is split. With the
                            // 200x100 panel and 400x100 image, the drawn height is 50 and y
                            // becomes (100 - 50) / 2 = 25.
                            ratio = (double)image.getWidth(this) / (double)image.getHeight(this);
                            temp = (int)((double)h1 * ratio);
                            x = 0;
                            y = 0;
                            if (temp > w1) {
                                temp = (int)((double)w1 / ratio);
                                y = (h1 - temp) / 2;
                                h1 = temp;
                            } else {
                                x = (w1 - temp) / 2;
                                w1 = temp;
                            }

                            g.drawImage(image, x, y, w1, h1, this);
                            break;
                        case 5:
                            // Fill keeps the aspect ratio but covers the whole panel, letting the
                            // excess run past the edge. For a 200x100 panel and a 100x100 image
                            // the full-height width 100 is below 200, so the image is drawn
                            // 200x200 from the top-left.
                            ratio = (double)image.getWidth(this) / (double)image.getHeight(this);
                            temp = (int)((double)h1 * ratio);
                            if (temp < w1) {
                                h1 = (int)((double)w1 / ratio);
                            } else {
                                w1 = temp;
                            }

                            g.drawImage(image, x, y, w1, h1, this);
                            break;
                        case 6:
                            // Same sizing as mode 5, but centered. With the 200x100 panel and
                            // 100x100 image, the drawn height is 200 and y becomes (100 - 200) / 2
                            // = -50, so equal parts are cut at the top and bottom.
                            ratio = (double)image.getWidth(this) / (double)image.getHeight(this);
                            temp = (int)((double)h1 * ratio);
                            if (temp < w1) {
                                temp = (int)((double)w1 / ratio);
                                y = (h1 - temp) / 2;
                                h1 = temp;
                            } else {
                                x = (w1 - temp) / 2;
                                w1 = temp;
                            }

                            g.drawImage(image, x, y, w1, h1, this);
                            break;
                        case 7:
                            // an image without a known size cannot be tiled
                            if (w2 > 0 && h2 > 0) {
                                // Copies are laid out column by column from the top-left, and the
                                // last row and column may extend past the panel edges.
                                while(x < w1) {
                                    y = 0;

                                    while(y < h1) {
                                        g.drawImage(image, x, y, w2, h2, this);
                                        y += h2;
                                    }

                                    x += w2;
                                }
                            }
                    }
                }

            }
        };
        // A fresh rendering panel must fetch its field picture itself rather than reuse one cached
        // by an earlier panel.
        if (this.imageField != null) {
            this.icon = null;
        }

        if (this.backgroundColor != null) {
            super.panel.setBackground(this.backgroundColor);
        }

        if (this.showBorder) {
            // When the border is shown it is drawn in the background color.
            Border bdr = BorderFactory.createLineBorder(this.backgroundColor);
            super.panel.setBorder(bdr);
        }

        return super.panel;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Stream version 1; readExternal reads the image field only when this number is above 0.
        out.writeInt(1);
        // A field-bound picture writes a null icon, because its cached image belongs to one record
        // rather than to the report layout.
        ImageUtil.writeIcon(this.imageField == null ? this.icon : null, out);
        out.writeObject(this.fileName);
        out.writeObject(this.filePath);
        out.writeInt(this.position);
        out.writeBoolean(this.showBorder);
        out.writeObject(this.backgroundColor);
        out.writeFloat(this.opacity);
        // Written last so that version 0 streams, which end after the opacity, can still be read
        // by the same code.
        out.writeObject(this.imageField);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int version = in.readInt();
        // The icon is accepted only when ImageUtil returns an Icon; any other result leaves the
        // current icon in place.
        Object ico = ImageUtil.readIcon(in);
        if (ico instanceof Icon) {
            this.icon = (Icon)ico;
        }

        // Reads in exactly the order writeExternal writes; changing either method alone would
        // shift every later value.
        this.fileName = (String)in.readObject();
        this.filePath = (String)in.readObject();
        this.position = in.readInt();
        this.showBorder = in.readBoolean();
        this.backgroundColor = (Color)in.readObject();
        this.opacity = in.readFloat();
        // version 0 streams carry no image field
        if (version > 0) {
            this.imageField = (Field)in.readObject();
            // A loaded field binding discards any icon read earlier so the picture is fetched from
            // the data instead.
            if (this.imageField != null) {
                this.icon = null;
            }
        }

    }

    static {
        bundle = ExtResourceBundle.loadBundle("reports.ReportPictureObject");
    }

    class ReportPictureObjectEditPanel extends ReportUIObject.ReportSubObjectEditPanel {
        private ExtJButton browseButton;
        private ExtJLabel fileLabel;
        private EnumCombo positionCombo;
        private ColorUpdatePanel colorPanel;
        private ExtJCheckBox borderCheckBox;
        private JSlider transparencySlider;
        public ExtJComboBox fileFieldCombo;
        public EnumCombo.EnumItem[] positionItems;

        public ReportPictureObjectEditPanel(int visibility) {
            super(new ExtGridBagLayout());
            this.browseButton = new ExtJButton();
            this.fileLabel = new ExtJLabel();
            JPanel panel = this;
            // Choice values 0 to 7 must stay in step with the position switch in the rendering
            // panel.
            this.positionItems = new EnumCombo.EnumItem[]{new EnumCombo.EnumItem("1:1", 0), new EnumCombo.EnumItem(ReportPictureObject.bundle.getString("1_1_Centered"), 1), new EnumCombo.EnumItem(ReportPictureObject.bundle.getString("Stretch"), 2), new EnumCombo.EnumItem(ReportPictureObject.bundle.getString("Fit"), 3), new EnumCombo.EnumItem(ReportPictureObject.bundle.getString("Fit_Centered"), 4), new EnumCombo.EnumItem(ReportPictureObject.bundle.getString("Fill"), 5), new EnumCombo.EnumItem(ReportPictureObject.bundle.getString("Fill_Centered"), 6), new EnumCombo.EnumItem(ReportPictureObject.bundle.getString("Tile"), 7)};
            // Untitled border; 2 and 2 are the TitledBorder center justification and top position.
            this.setBorder(BorderFactory.createTitledBorder(null, "", 2, 2));
            if (ReportPictureObject.this.fileName != null) {
                this.fileLabel.setText(ReportPictureObject.this.fileName);
            }

            DefaultFieldListProvider fp = Util.getSandbox().getFieldListProvider(visibility);
            // Accepts what the base criteria built with 256 accepts, plus fields whose data type
            // id is 25.
            DefaultFieldListProvider.FieldTypeCriteria criteria = new DefaultFieldListProvider.FieldTypeCriteria(256) {
                @Override
                public boolean accepts(Object obj) {
                    return super.accepts(obj) || ((Field)obj).getFieldData().getTypeId() == 25;
                }
            };
            FieldListModel flm = new FieldListModel(fp, criteria);
            this.fileFieldCombo = new ExtJComboBox();
            this.fileFieldCombo.setModel(flm);
            // With no eligible fields the combo is disabled. Otherwise a blank entry is inserted
            // at index 0; picking it is the only way the listener below can unbind the field.
            if (flm.getSize() == 0) {
                this.fileFieldCombo.setEnabled(false);
            } else {
                flm.insertItem(0, "");
                if (ReportPictureObject.this.imageField != null) {
                    this.fileFieldCombo.setSelectedItem(ReportPictureObject.this.imageField);
                } else {
                    this.fileFieldCombo.setSelectedIndex(0);
                }
            }

            Insets insets = new Insets(2, 1, 2, 1);
            this.fileLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black, 1), BorderFactory.createEmptyBorder(0, 3, 0, 3)));
            this.fileLabel.setText(ReportPictureObject.this.fileName);
            this.browseButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
            this.browseButton.setMargin(insets);
            this.browseButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ReportPictureObjectEditPanel.this.onBrowse(e);
                }
            });
            int row = 0;
            // Row 0 holds the caption, the file name label and the browse button; constraint
            // values 17, 13 and 10 are the GridBagConstraints WEST, EAST and CENTER anchors, and
            // fill values 0, 1 and 2 are NONE, BOTH and HORIZONTAL.
            ExtJLabel label = new ExtJLabel(ReportPictureObject.bundle, "PictureFileLabel");
            this.fileLabel.setName("labelFile");
            label.setLabelFor(this.fileLabel);
            this.browseButton.setBundleText(ReportPictureObject.bundle, "bFromFileDots");
            this.add(label, new GridBagConstraints(0, row, 1, 1, 0.0D, 0.0D, 17, 1, new Insets(5, 6, 5, 6), 0, 0));
            this.add(this.fileLabel, new GridBagConstraints(1, row, 1, 1, 1.0D, 0.0D, 17, 1, new Insets(5, 6, 5, 6), 0, 0));
            this.add(this.browseButton, new GridBagConstraints(2, row, 1, 1, 0.0D, 0.0D, 13, 0, new Insets(5, 0, 5, 0), 0, 0));
            ++row;
            label = new ExtJLabel(ReportPictureObject.bundle, "FileFieldLabel");
            this.fileFieldCombo.setName("fileFieldCombo");
            label.setLabelFor(this.fileFieldCombo);
            label.setEnabled(this.fileFieldCombo.isEnabled());
            this.add(label, new GridBagConstraints(0, row, 1, 1, 0.0D, 0.0D, 17, 1, new Insets(5, 6, 5, 6), 0, 0));
            this.add(this.fileFieldCombo, new GridBagConstraints(1, row, 1, 1, 1.0D, 0.0D, 17, 1, new Insets(5, 6, 5, 6), 0, 0));
            // Choosing a field binds it, drops any file picture and clears the file name; choosing
            // the blank entry unbinds the field and clears the icon. Either case notifies the
            // shared change listener.
            this.fileFieldCombo.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Object obj = ReportPictureObjectEditPanel.this.fileFieldCombo.getSelectedItem();
                    if (obj instanceof Field) {
                        ReportPictureObject.this.icon = null;
                        ReportPictureObject.this.fileName = "";
                        ReportPictureObject.this.imageField = (Field)obj;
                        ReportPictureObjectEditPanel.this.fileLabel.setText("");
                    } else {
                        ReportPictureObject.this.imageField = null;
                        ReportPictureObject.this.icon = null;
                    }

                    ReportPictureObjectEditPanel.super.listener.onChanged();
                }
            });
            ++row;
            ExtJLabel displayLabel = new ExtJLabel(ReportPictureObject.bundle, "Display:");
            panel.add(displayLabel, new GridBagConstraints(0, row, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(5, 5, 5, 0), 0, 0));
            // The combo starts on the current mode and reports changes through the shared
            // listener; validateInput reads the selected value back.
            this.positionCombo = new EnumCombo(this.positionItems, ReportPictureObject.this.position, super.listener);
            this.positionCombo.setName("cbPicturePos");
            displayLabel.setLabelFor(this.positionCombo);
            panel.add(this.positionCombo, new GridBagConstraints(1, row, 2, 1, 0.0D, 0.0D, 17, 0, new Insets(5, 6, 5, 0), 0, 0));
            ++row;
            ExtJLabel colorLabel = new ExtJLabel(ReportPictureObject.bundle, "Background_Color:");
            panel.add(colorLabel, new GridBagConstraints(0, row, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(5, 5, 5, 0), 0, 0));
            this.colorPanel = new ColorUpdatePanel(ReportPictureObject.this.backgroundColor, super.listener);
            this.colorPanel.getColorButton().initFromBundle(ReportPictureObject.bundle, "panelBgColor");
            colorLabel.setLabelFor(this.colorPanel.getColorButton());
            panel.add(this.colorPanel, new GridBagConstraints(1, row, 2, 1, 0.0D, 0.0D, 17, 1, new Insets(10, 0, 5, 0), 0, 0));
            ++row;
            ExtJLabel borderLabel = new ExtJLabel(ReportPictureObject.bundle, "Border:");
            panel.add(borderLabel, new GridBagConstraints(0, row, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(5, 5, 5, 0), 0, 0));
            this.borderCheckBox = new ExtJCheckBox();
            this.borderCheckBox.setNameFromBundle(ReportPictureObject.bundle, "cbBorder");
            borderLabel.setLabelFor(this.borderCheckBox);
            this.borderCheckBox.setSelected(ReportPictureObject.this.showBorder);
            this.borderCheckBox.addActionListener(super.listener);
            panel.add(this.borderCheckBox, new GridBagConstraints(1, row, 1, 1, 0.0D, 0.0D, 17, 1, new Insets(10, 0, 5, 0), 0, 0));
            ++row;
            this.transparencySlider = new ExtJSlider();
            // The slider shows transparency as the complement of opacity in percent: opacity 0.75
            // gives 100 - 75 = 25, and validateInput turns 25 back into (100 - 25) / 100 = 0.75.
            this.transparencySlider.setValue(100 - (int)(ReportPictureObject.this.opacity * 100.0F));
            this.transparencySlider.setMajorTickSpacing(25);
            this.transparencySlider.setPaintLabels(true);
            this.transparencySlider.setPaintTicks(true);
            this.transparencySlider.addChangeListener(super.listener);
            ExtJLabel transparencyLabel = new ExtJLabel(ReportPictureObject.bundle, "Transparency:");
            this.transparencySlider.setName("slTransparentcy");
            transparencyLabel.setLabelFor(this.transparencySlider);
            panel.add(transparencyLabel, new GridBagConstraints(0, row, 1, 1, 0.0D, 0.0D, 17, 1, new Insets(5, 5, 5, 0), 0, 0));
            panel.add(this.transparencySlider, new GridBagConstraints(1, row, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(5, 5, 5, 0), 0, 0));
            ++row;
            // An empty label far to the right with weighty 1.0 takes up the spare vertical space,
            // keeping the rows at the top.
            panel.add(new JLabel(""), new GridBagConstraints(99, row, 1, 1, 0.0D, 1.0D, 10, 1, new Insets(5, 5, 5, 0), 0, 0));
        }

        /**
         * Lets the user choose a gif, png or jpg file and turns the picture back into a static
         * one, unbinding any field.
         */
        public void onBrowse(ActionEvent e) {
            ExtJFileChooser fc = ExtJFileChooser.create("REPORTS");
            fc.setFileFilter(new ExtFileFilter(new String[]{"gif", "png", "jpg"}, ReportPictureObject.bundle.getString("Graphics_Files")));
            fc.setDialogTitle(ReportPictureObject.bundle.getString("Picture_chooser"));
            if (ReportPictureObject.this.filePath != null) {
                // Starts the chooser from the stored path when one exists.
                fc.setCurrentDirectory(new File(ReportPictureObject.this.filePath));
            }

            fc.installPreview();
            int returnVal = fc.showOpenDialog(Client.getFrame());
            String name = null;
            String path = null;
            // 0 is the approve result; only then are the name and path taken and the field
            // unbound.
            if (returnVal == 0) {
                name = fc.getSelectedFile().getName();
                path = fc.getSelectedFile().getPath();
                ReportPictureObject.this.imageField = null;
                // Selecting the blank entry also fires the combo's listener, which clears
                // imageField and icon before the new file is loaded below.
                if (this.fileFieldCombo.getModel().getSize() > 0) {
                    this.fileFieldCombo.setSelectedIndex(0);
                    this.fileFieldCombo.repaint();
                }
            }

            if (name != null && name.length() > 0) {
                // The picture is loaded from the full path, not from the bare file name.
                ReportPictureObject.this.icon = new ImageIcon(path);
            }

            // A failed load resets the icon and file name; a cancelled dialog leaves name null, so
            // a loaded icon and its stored file name and path are kept.
            if (ReportPictureObject.this.icon == null || ((ImageIcon)ReportPictureObject.this.icon).getImage() == null) {
                ReportPictureObject.this.icon = null;
                ReportPictureObject.this.fileName = "";
            } else if (name != null && name.length() > 0) {
                ReportPictureObject.this.fileName = name;
                ReportPictureObject.this.filePath = path;
            }

            this.fileLabel.setText(name);
            super.listener.onChanged();
        }

        @Override
        public ReportUIObject.SubObject getSubObject() {
            // The edit panel always acts on the picture object that created it.
            return ReportPictureObject.this;
        }

        /**
         * Copies mode, border, color and opacity from the controls into the picture object and
         * returns true in every case.
         */
        @Override
        public boolean validateInput() {
            ReportPictureObject.this.position = this.positionCombo.getSelectedValue();
            ReportPictureObject.this.showBorder = this.borderCheckBox.isSelected();
            ReportPictureObject.this.backgroundColor = this.colorPanel.getColor();
            ReportPictureObject.this.opacity = (float)(100 - this.transparencySlider.getValue()) / 100.0F;
            Object obj = this.fileFieldCombo.getSelectedItem();
            // A blank selection leaves imageField untouched here, since the combo listener has
            // already cleared it when the blank entry was picked.
            if (obj instanceof Field) {
                ReportPictureObject.this.imageField = (Field)obj;
            }

            return true;
        }
    }
}
