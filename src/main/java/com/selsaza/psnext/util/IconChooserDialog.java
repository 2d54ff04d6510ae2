/*
 * Builds a list of every icon in each built-in icon group, in group order, and lets the user pick
 * one with OK, Enter or a double click. The constructor fills the model and lays out the list and
 * buttons. setSelectedIcon may then preselect an entry before showDialog or showRelativeTo opens
 * the dialog. Closing through accept or Cancel disposes the dialog, after which isAccepted and
 * getSelectedIcon give the outcome.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.images.CustomOrBuiltinIcon;
import com.selsaza.psnext.images.ImageUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lets the user pick one of the built-in icons (see BuiltInIconsModel), shown by group. The
 * choice is a CustomOrBuiltinIcon: the icon, its file name, and its group as tool tip.
 */
public class IconChooserDialog extends ExtJDialog implements ActionListener
{
    public static final long serialVersionUID = 1L;

    static public ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("util.IconChooserDialog");

    private final DefaultListModel model = new DefaultListModel();
    private final JList list = new JList(model);
    private final ExtJButton okButton = new ExtJButton(resourceBundle, "OK");
    private final ExtJButton cancelButton = new ExtJButton(resourceBundle, "Cancel");
    /**
     * True only after accept found a selected entry; Cancel sets it back to false.
     */
    private boolean accepted = false;
    /**
     * Set by accept or setSelectedIcon; Cancel leaves it unchanged, so it may still hold the
     * preset icon when isAccepted is false.
     */
    private CustomOrBuiltinIcon selected = null;

    public IconChooserDialog()
    {
        super(Util.getMainFrame(), true);
        setTitleFromBundle(resourceBundle, "Choose_Icon");
        // One list entry per file name, with groups in array order; the group's name goes into the
        // entry's tooltip field and the file name into fileName.
        for (IconGroup group : BuiltInIconsModel.iconGroups) {
            for (String name : group.items) {
                CustomOrBuiltinIcon icon = new CustomOrBuiltinIcon();
                icon.setIcon(ImageUtil.loadIcon(name));
                icon.fileName = name;
                icon.tooltip = group.name;
                model.addElement(icon);
            }
        }
        // With HORIZONTAL_WRAP, a visible row count of -1 makes the list wrap its cells to fill
        // the viewport's width, giving a grid of icons.
        list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        list.setVisibleRowCount(-1);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new DefaultListCellRenderer() {
            public static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList l, Object value, int index, boolean isSelected,
                    boolean cellHasFocus)
            {
                // Passing an empty string keeps the label's selection colours but shows no text,
                // so only the icon and a tip of the file name remain.
                super.getListCellRendererComponent(l, "", index, isSelected, cellHasFocus);
                CustomOrBuiltinIcon icon = (CustomOrBuiltinIcon) value;
                setIcon(icon.getIcon());
                setToolTipText(icon.fileName);
                return this;
            }
        });
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // A double click when nothing is selected does nothing.
                if (e.getClickCount() == 2 && list.getSelectedValue() != null)
                    accept();
            }
        });
        JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(360, 260));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);
        // pack sizes the dialog to the 360 by 260 scroll pane plus the button row; the default
        // button makes Enter press OK.
        pack();
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == okButton)
            accept();
        else if (e.getSource() == cancelButton) {
            accepted = false;
            dispose();
        }
    }

    private void accept()
    {
        selected = (CustomOrBuiltinIcon) list.getSelectedValue();
        // An OK with nothing selected still closes the dialog, but as not accepted and with
        // selected null.
        accepted = selected != null;
        dispose();
    }

    /** Selects the built-in icon of the same file name, if there is one. */
    public void setSelectedIcon(CustomOrBuiltinIcon icon)
    {
        // Kept even when no entry matches, so getSelectedIcon returns the given icon until accept
        // replaces it.
        selected = icon;
        if (icon == null || icon.fileName == null)
            return;
        for (int i = 0; i < model.size(); i++) {
            CustomOrBuiltinIcon c = (CustomOrBuiltinIcon) model.get(i);
            // File names match ignoring case; the first match is selected and scrolled into view.
            if (icon.fileName.equalsIgnoreCase(c.fileName)) {
                list.setSelectedIndex(i);
                list.ensureIndexIsVisible(i);
                break;
            }
        }
    }

    public CustomOrBuiltinIcon getSelectedIcon()
    {
        return selected;
    }

    /** The chosen icon, as the value of a grid cell. */
    public CustomOrBuiltinIcon getFieldData()
    {
        return selected;
    }

    public boolean isAccepted()
    {
        return accepted;
    }

    /** Shows the dialog (modal) centred on the component. */
    public void showRelativeTo(Component c)
    {
        // setVisible does not return until accept or Cancel disposes the dialog.
        setLocationRelativeTo(c);
        setVisible(true);
    }

    public void showDialog()
    {
        showRelativeTo(getOwner());
    }

    public void show5()
    {
        showDialog();
    }
}
