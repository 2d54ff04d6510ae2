/*
 * Extends FreeHEP's image export type for bitmap formats. When built from a writer SPI it renames
 * "JPEG" to "JPG". Its graphics objects write and close the file in endExport and raise any I/O
 * problem as an unchecked exception. createOptionPanel builds the format's settings form from the
 * writer's ImageWriteParam capabilities. The form offers background, antialiasing, progressive
 * output and compression mode or quality controls, and each control edits a property under
 * "org.freehep.graphicsio." plus the format name.
 */
package com.selsaza.psnext.freehep;

import com.selsaza.psnext.util.ErrorProcessing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageWriteParam;
import javax.imageio.spi.ImageWriterSpi;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.ImageGraphics2D;
import org.freehep.graphicsio.exportchooser.BackgroundPanel;
import org.freehep.graphicsio.exportchooser.OptionCheckBox;
import org.freehep.graphicsio.exportchooser.OptionComboBox;
import org.freehep.graphicsio.exportchooser.OptionPanel;
import org.freehep.graphicsio.exportchooser.OptionTextField;
import org.freehep.graphicsbase.util.UserProperties;

public class ImageExportFileType extends org.freehep.graphicsio.exportchooser.ImageExportFileType {

    public ImageExportFileType(String format) {
        super(format);
    }

    public ImageExportFileType(ImageWriterSpi spi) {
        super(spi);
        // The renamed format also flows into the property prefix and into the format passed to
        // FreeHepGraphics2D.
        if (super.format.equals("JPEG")) {
            super.format = "JPG";
        }
    }

    public ImageWriterSpi getSpi() {
        return super.spi;
    }

    public VectorGraphics getGraphics(OutputStream out, Component comp) throws IOException {
        return new FreeHepGraphics2D(out, comp, super.format);
    }

    public VectorGraphics getGraphics(OutputStream out, Dimension page) throws IOException {
        return new FreeHepGraphics2D(out, page, super.format);
    }

    /**
     * ImageGraphics2D whose endExport reports failures as RuntimeException instead of IOException.
     */
    static class FreeHepGraphics2D extends ImageGraphics2D {

        public FreeHepGraphics2D(OutputStream out, Dimension page, String format) {
            super(out, page, format);
        }

        public FreeHepGraphics2D(OutputStream out, Component comp, String format) {
            super(out, comp, format);
        }
        /**
         * The stream is closed even when write fails. If both steps fail, the write error is the
         * one thrown and the close error is dropped.
         */
        public void endExport() {
            RuntimeException iException = null;
            try {
                write();
            } catch (IOException ioe) {
                iException = new RuntimeException("Trying to write snapshot file.", ioe);
            } finally {
                try {
                    closeStream();
                } catch (IOException ioe) {
                    if (iException == null) {
                        iException = new RuntimeException("Trying to close snapshot file.", ioe);
                    }
                }
            }
            if (iException != null) {
                throw iException;
            }
        }
    }
    
    /**
     * Controls read and write a UserProperties view that layers the given properties over the
     * format's defaults. Any error is reported, and the panel built up to that point is still
     * returned.
     */
    public JPanel createOptionPanel(Properties imageProperties) {
        OptionPanel panel = new OptionPanel(super.format.toUpperCase() + " Format");
        try {
            UserProperties properties = new UserProperties(imageProperties,
                    ImageGraphics2D.getDefaultProperties(this.format));
            String prefix = "org.freehep.graphicsio." + this.format;

            BackgroundPanel bgPanel = new BackgroundPanel(properties, prefix,
                    ImageGraphics2D.canWriteTransparent(format), null);
            panel.add("0 * * 1 [5 15 5 15] w", bgPanel);

            super.antialias = new OptionCheckBox(properties, prefix + ".Antialias", "Antialias");
            panel.add("0 * * 1 [5 15 5 15] w", super.antialias);            

            super.antialiasText = new OptionCheckBox(properties, prefix + ".AntialiasText", "Antialias Text");
            panel.add("0 * * 1 [5 15 5 15] w", super.antialiasText);            

            // The progressive box is always created, so the field is set, but it is added to the
            // panel only when the writer supports progressive output.
            super.progressive = new OptionCheckBox(properties, prefix + ".Progressive", "Progressive");
            if (super.param.canWriteProgressive())
                panel.add("0 * * 1 [5 15 5 15] w", super.progressive);

            super.compress = new OptionCheckBox(properties, prefix + ".Compress", "Compress");
            // The compress checkbox is shown only when the format can also be written
            // uncompressed. Compression mode is set to MODE_EXPLICIT in both branches because
            // ImageWriteParam allows the quality description and value queries below only in that
            // mode.
            if (super.param.canWriteCompressed()) {
                if (ImageGraphics2D.canWriteUncompressed(super.format)) {
                    panel.add("0 * * 1 [5 15 5 15] w", super.compress);
                    super.param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                }
                else {
                    super.param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                }
                String[] compressionTypes = super.param.getCompressionTypes();
                JLabel compressModeLabel = new JLabel("Compression Mode");
                super.compressMode = new OptionComboBox(properties, prefix + ".CompressMode", compressionTypes);
                // A mode list is shown only when at least two types differ ignoring case. For
                // example, ["LZW","lzw"] collapses to one map entry, so the list is not shown; it
                // is not the quality-field branch either.
                if (compressionTypes.length > 1) {
                    Map compressionTypesMap = new HashMap();
                    for (int i = 0; i < compressionTypes.length; i++)
                        compressionTypesMap.put(compressionTypes[i].toLowerCase(), compressionTypes[i]);
                    if (compressionTypesMap.size() > 1) {
                        panel.add("0 * [5 15 5 15] r", compressModeLabel);
                        panel.add("1 * [5 15 5 15] lw", super.compressMode);
                        if (ImageGraphics2D.canWriteUncompressed(super.format)) {
                            super.compress.enables(compressModeLabel);
                            super.compress.enables(super.compressMode);
                        }
                    }
                }
                else {
                    // Reached when the writer offers zero or one compression type; a quality text
                    // field is used instead.
                    JLabel compressQualityLabel = new JLabel("Quality Value");
                    super.compressQuality = new OptionTextField(properties, prefix + ".CompressQuality", 5);
                    String[] compressionQualityDescs = super.param.getCompressionQualityDescriptions();
                    if (compressionQualityDescs != null && compressionQualityDescs.length > 1) {
                        // Index 0 of the quality list is "Custom" and writer description i sits at
                        // i+1, so list positions are one ahead of the writer's arrays.
                        String[] compressionDescs = new String[compressionQualityDescs.length + 1];
                        compressionDescs[0] = "Custom";
                        for (int i = 0; i < compressionQualityDescs.length; i++)
                            compressionDescs[i + 1] = compressionQualityDescs[i];
                        JLabel compressDescrLabel = new JLabel("Quality Mode");
                        super.compressDescription = new OptionComboBox(properties, prefix + ".CompressDescription",
                                compressionDescs);                        
                        
                        panel.add("0 * [5 15 5 15] r", compressDescrLabel);
                        panel.add("1 * [5 15 5 15] lw", super.compressDescription);                        
                        if (ImageGraphics2D.canWriteUncompressed(super.format)) {
                            super.compress.enables(compressDescrLabel);
                            super.compress.enables(super.compressDescription);
                        }
                        // Selects the preset whose value equals the current quality text. For
                        // example, values [0.25, 0.75] with text "0.75" select index 2, and no
                        // match leaves "Custom" at 0.
                        float compressQuality = Float.parseFloat(super.compressQuality.getText());
                        int index = 0;
                        float[] compressionQualityValues = super.param.getCompressionQualityValues();
                        for (int i = 0; i < compressionQualityValues.length; i++)
                            if (compressQuality == compressionQualityValues[i]) {
                                index = i + 1;
                                break;
                            }
                        super.compressDescription.setSelectedIndex(index);

                        // A predefined quality mode fixes the quality value; "Custom" lets it be edited
                        super.compressDescription.addItemListener(new ItemListener() {
                            public void itemStateChanged(ItemEvent ev) {
                                int index = ImageExportFileType.super.compressDescription.getSelectedIndex();
                                if (index != 0) {
                                    // index - 1 undoes the "Custom" offset to reach the writer's
                                    // quality value.
                                    float qualityValue = ImageExportFileType.super.param
                                            .getCompressionQualityValues()[index - 1];
                                    ImageExportFileType.super.compressQuality.setText(Float.toString(qualityValue));
                                    ImageExportFileType.super.compressQuality.setEnabled(false);
                                } else
                                    ImageExportFileType.super.compressQuality.setEnabled(true);
                            }
                        });
                        // Starts the field editable only when "Custom" is selected, matching what
                        // the listener does on later changes.
                        ImageExportFileType.super.compressQuality.setEnabled(index == 0);
                    }
                    panel.add("0 * [5 15 5 15] r", compressQualityLabel);
                    panel.add("1 * [5 15 5 15] lw", super.compressQuality);                    
                }
            }
        } catch (Throwable t) {
            ErrorProcessing.reportWithContext(t, "Problems creating options panel.");
        }
        return panel;
    }
}
