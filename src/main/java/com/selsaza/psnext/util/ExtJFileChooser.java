package com.selsaza.psnext.util;

import java.awt.Dimension;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * A file chooser that starts in the folder used last for the same purpose (its key: "PLANNER",
 * "REPORTS" ...) and remembers the folder chosen; a confirming one asks before an existing file is
 * overwritten by a save.
 */
public class ExtJFileChooser extends JFileChooser
{
    public static final long serialVersionUID = 1L;

    private final String key;
    private final boolean confirmOverwrite;

    protected ExtJFileChooser(String key, boolean confirmOverwrite)
    {
        super(lastFolder(key));
        this.key = key;
        this.confirmOverwrite = confirmOverwrite;
    }

    private static String propertyName(String key)
    {
        return "FileChooser.Folder." + key;
    }

    private static File lastFolder(String key)
    {
        String path = Util.getUserProperties().getProperty(propertyName(key));
        if (path == null)
            return null;
        File dir = new File(path);
        return dir.isDirectory() ? dir : null;
    }

    public static ExtJFileChooser create(String key)
    {
        return new ExtJFileChooser(key, false);
    }

    /** @param confirmOverwrite whether a save asks before it overwrites an existing file */
    public static ExtJFileChooser create(String key, boolean confirmOverwrite)
    {
        return new ExtJFileChooser(key, confirmOverwrite);
    }

    public static ExtJFileChooser createConfirming(String key)
    {
        return new ExtJFileChooser(key, true);
    }

    /**
     * A chooser that, when the user declines to overwrite a file, stays open for another choice.
     */
    public static ExtJFileChooser createWithRetries(String key, boolean confirmOverwrite)
    {
        return new ExtJFileChooser(key, confirmOverwrite);
    }

    /** Asks before an existing file is overwritten; a "no" keeps the chooser open. */
    @Override
    public void approveSelection()
    {
        File f = getSelectedFile();
        if (getDialogType() == SAVE_DIALOG && f != null && getFileFilter() instanceof ExtFileFilter
                && !getFileFilter().accept(f)) {
            f = new File(f.getPath() + "." + ((ExtFileFilter) getFileFilter()).getDefaultExtension());
            setSelectedFile(f);
        }
        if (confirmOverwrite && getDialogType() == SAVE_DIALOG && f != null && f.exists()) {
            int answer = JOptionPane.showConfirmDialog(this,
                    MessageDialog.resourceBundle.getString("File_exists_overwrite") + "\n" + f.getPath(),
                    getDialogTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (answer != JOptionPane.YES_OPTION)
                return;
        }
        File dir = getCurrentDirectory();
        if (dir != null) {
            Properties p = Util.getUserProperties();
            p.setProperty(propertyName(key), dir.getPath());
            Util.saveUserProperties(p);
        }
        super.approveSelection();
    }

    /** Shows a small picture of the selected image file beside the list. */
    public void installPreview()
    {
        final JLabel preview = new JLabel();
        preview.setPreferredSize(new Dimension(120, 120));
        preview.setHorizontalAlignment(JLabel.CENTER);
        setAccessory(preview);
        addPropertyChangeListener(SELECTED_FILE_CHANGED_PROPERTY, new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                File f = (File) evt.getNewValue();
                if (f == null || !f.isFile()) {
                    preview.setIcon(null);
                    return;
                }
                ImageIcon icon = new ImageIcon(f.getPath());
                if (icon.getIconWidth() > 110 || icon.getIconHeight() > 110) {
                    boolean wide = icon.getIconWidth() >= icon.getIconHeight();
                    icon = new ImageIcon(icon.getImage().getScaledInstance(wide ? 110 : -1,
                            wide ? -1 : 110, Image.SCALE_SMOOTH));
                }
                preview.setIcon(icon);
            }
        });
    }
}
