/*
 * Edits one workspace's basic properties (name, tag, description, layout, menu icon and preview
 * image) in a Swing form and writes the edits back into the Workspace object. The constructor
 * builds the grid, attaches listeners and then calls loadWorkspace. loadWorkspace fills the fields
 * and builds a layout combo model that depends on the workspace's tab id. Edits are committed
 * either at once by focus and action listeners or together by save(). Most commits call
 * setup.onEdited(true) and put the workspace into setup.getChangedWorkspaces() with the value
 * false. Preview state lives in panel fields and is pushed into the workspace by
 * applyPreviewSettings, which refreshPreview runs before reading the display icon.
 */
package com.selsaza.psnext.framework.layout;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.CustomOrBuiltinIcon;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.setup.WorkspaceSetup;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IconChooserDialog;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Implements ActionListener itself so one actionPerformed can dispatch clicks from the select and
 * customize buttons, both preview radios and the reflection check box.
 */
public class WorkspaceBasicsPanel extends JPanel implements ActionListener {
    private static final long serialVersionUID = 1L;
    /**
     * Shared by every instance and by the inner listeners; supplies the label texts, the
     * "NoLayout" and "NoPreviewImage" strings and the duplicate-name notice.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.layout.WorkspaceBasicsPanel");
    public Sandbox sandbox;
    public Workspace workspace;
    public WorkspaceSetup setup;
    /**
     * Cached combo model for the tab id 128 branch of loadWorkspace. While non-null it is reused
     * as is, so report layouts are read and sorted only once.
     */
    public DefaultComboBoxModel layoutModel;
    private ExtJLabel descriptionLabel = new ExtJLabel(resourceBundle, "Description");
    private ExtJTextField descriptionField = new ExtJTextField();
    private ExtJLabel nameLabel = new ExtJLabel(resourceBundle, "Name");
    private ExtJTextField nameField = new ExtJTextField();
    private ExtJLabel layoutLabel = new ExtJLabel(resourceBundle, "LayoutLabel");
    private ExtJComboBox layoutComboBox = new ExtJComboBox();
    private ExtJLabel tagLabel = new ExtJLabel(resourceBundle, "Tag");
    private ExtJTextField tagField = new ExtJTextField();
    private ExtJLabel iconLabel = new ExtJLabel(resourceBundle, "Icon");
    private ExtJLabel iconImageLabel = new ExtJLabel();
    private ExtJLabel previewLabel = new ExtJLabel(resourceBundle, "Preview");
    private ExtJRadioButton defaultPreviewRadio;
    private ExtJRadioButton customPreviewRadio;
    private ExtJCheckBox reflectionCheckBox;
    private ExtJButton customizeButton = new ExtJButton(resourceBundle, "CustomizeBtn");
    private ButtonGroup buttonGroup = new ButtonGroup();
    private JLabel previewImageLabel = new JLabel();
    public ImageIcon placeholderIcon = new ImageIcon();
    private Icon currentIcon = null;
    /**
     * Custom preview icon held by the panel apart from the radio state. Choosing the default radio
     * does not clear it, so switching back to the custom radio restores it without opening the
     * chooser again.
     */
    private CustomOrBuiltinIcon customIcon = null;
    private ExtJButton selectButton = new ExtJButton(resourceBundle, "SelectBtn");

    /**
     * Clearing the cache makes the next loadWorkspace for tab id 128 rebuild the model from the
     * sandbox's report layout manager.
     */
    public void resetLayoutModel() {
        this.layoutModel = null;
    }

    /**
     * Returns false when a workspace of the same tab type, other than the one being edited, has
     * the name under a case-insensitive comparison. A workspace is skipped when its name equals
     * the edited workspace's name exactly. Example: editing "Sales" beside "Reports", the name
     * "reports" gives false, while "SALES" gives true because "Sales" itself is skipped.
     */
    public boolean isNameAvailable(String name, long ptype) {
        ExtIterator wsi = this.sandbox.getWorkspaces(ptype);
        wsi.reset();

        while(wsi.hasNext()) {
            Workspace ws = (Workspace)wsi.next();
            if (!ws.getName().equals(this.workspace.getName())) {
                if (ws.getName().equalsIgnoreCase(name)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Call order matters: fields and listeners are set up first and loadWorkspace runs last, so
     * the combo listener is already attached when loadWorkspace sets the model and the selection.
     */
    public WorkspaceBasicsPanel(Sandbox theSandbox, WorkspaceSetup theSetup, Workspace theWorkspace) {
        this.sandbox = theSandbox;
        this.workspace = theWorkspace;
        this.setup = theSetup;
        // Shared by the name, tag and description fields. Any non-empty document change marks the
        // setup as edited while the user types, before focus loss commits the value. Zero-length
        // events are ignored.
        DocumentListener dlChanged = new DocumentListener() {
            public void changedUpdate(DocumentEvent documentEvent) {
                if (documentEvent.getLength() > 0) {
                    WorkspaceBasicsPanel.this.setup.onEdited(true);
                }

            }

            public void insertUpdate(DocumentEvent documentEvent) {
                if (documentEvent.getLength() > 0) {
                    WorkspaceBasicsPanel.this.setup.onEdited(true);
                }

            }

            public void removeUpdate(DocumentEvent documentEvent) {
                if (documentEvent.getLength() > 0) {
                    WorkspaceBasicsPanel.this.setup.onEdited(true);
                }

            }
        };
        this.descriptionField.setName("tfDescription");
        // One object serves as both action and focus listener, so pressing Enter and leaving the
        // field commit the text the same way.
        WorkspaceBasicsPanel.DescriptionListener dl = new WorkspaceBasicsPanel.DescriptionListener();
        this.descriptionField.addActionListener(dl);
        this.descriptionField.addFocusListener(dl);
        this.descriptionField.getDocument().addDocumentListener(dlChanged);
        this.tagField.setName("tfTag");
        this.tagField.setColumns(15);
        WorkspaceBasicsPanel.TagListener tl = new WorkspaceBasicsPanel.TagListener();
        this.tagField.addActionListener(tl);
        this.tagField.addFocusListener(tl);
        this.tagField.getDocument().addDocumentListener(dlChanged);
        this.iconImageLabel.bindResourceWithTip(resourceBundle, "labelIconImage", true);
        this.iconImageLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK, 1), BorderFactory.createEmptyBorder(2, 3, 2, 3)));
        this.nameField.setName("tfName");
        WorkspaceBasicsPanel.NameListener nl = new WorkspaceBasicsPanel.NameListener();
        this.nameField.addActionListener(nl);
        this.nameField.addFocusListener(nl);
        this.nameField.getDocument().addDocumentListener(dlChanged);
        this.layoutComboBox.setName("cbLayout");
        // Moves the combo selection into the workspace's layout item and refreshes the icon and
        // the preview.
        this.layoutComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Events that arrive while the model is still empty are ignored.
                if (WorkspaceBasicsPanel.getLayoutComboBox(WorkspaceBasicsPanel.this).getModel().getSize() != 0) {
                    // The layout names before and after the change are compared, so the preview is
                    // refreshed and the edit flag set only when the layout really differs.
                    String oldWsName = "";
                    String newWsName = "";
                    if (WorkspaceBasicsPanel.this.workspace.getLayoutItem() != null) {
                        oldWsName = WorkspaceBasicsPanel.this.workspace.getLayoutItem().getName();
                    }

                    // Index 0 holds the "NoLayout" string and -1 means nothing is selected. Both
                    // map to the default item built by LayoutItem.fromTabId. That item replaces
                    // the current one only when none is set or the current one has a positive
                    // internal id, so an existing item with id 0 or less is kept.
                    if (WorkspaceBasicsPanel.getLayoutComboBox(WorkspaceBasicsPanel.this).getSelectedIndex() <= 0) {
                        if (WorkspaceBasicsPanel.this.workspace.getLayoutItem() == null || WorkspaceBasicsPanel.this.workspace.getLayoutItem().getInternalId() > 0L) {
                            WorkspaceBasicsPanel.this.workspace.setLayoutItem(LayoutItem.fromTabId(WorkspaceBasicsPanel.this.workspace.getTabId(), true));
                        }

                    } else {
                        // Every index above 0 holds a layout object rather than the "NoLayout"
                        // string, so the cast applies only here.
                        WorkspaceBasicsPanel.this.workspace.setLayoutItem((LayoutActionItem)WorkspaceBasicsPanel.getLayoutComboBox(WorkspaceBasicsPanel.this).getSelectedItem());
                    }

                    if (WorkspaceBasicsPanel.this.workspace.getLayoutItem() != null) {
                        newWsName = WorkspaceBasicsPanel.this.workspace.getLayoutItem().getName();
                    }

                    // The icon label is read again from the workspace after its layout item may
                    // have changed.
                    WorkspaceBasicsPanel.getIconImageLabel(WorkspaceBasicsPanel.this).setIcon(WorkspaceBasicsPanel.this.workspace.getIcon());
                    if (!newWsName.equals(oldWsName)) {
                        WorkspaceBasicsPanel.this.refreshPreview();
                        WorkspaceBasicsPanel.this.setup.onEdited(true);
                    }

                    // The workspace is recorded as changed on every event with a non-empty model,
                    // even when the layout name stayed the same.
                    WorkspaceBasicsPanel.this.setup.getChangedWorkspaces().put(WorkspaceBasicsPanel.this.workspace, false);
                }
            }
        });
        this.setBorder(new EmptyBorder(6, 6, 6, 6));
        // Anchor 17 is GridBagConstraints.WEST, 10 is CENTER, fill 2 is HORIZONTAL and 0 is NONE.
        // currentLine++ in the last cell of a row moves the next add to a new row. Rows run 0 name
        // and tag, 1 description, 2 layout, 3 icon, 4 preview heading, 5 and 6 radios, 7
        // reflection, 8 preview image, 9 filler.
        this.setLayout(new ExtGridBagLayout());
        this.defaultPreviewRadio = new ExtJRadioButton();
        this.defaultPreviewRadio.bindBundle(resourceBundle, "Use_default_preview_image");
        this.customPreviewRadio = new ExtJRadioButton();
        this.customPreviewRadio.bindBundle(resourceBundle, "Use_custom_preview_image");
        this.buttonGroup.add(this.defaultPreviewRadio);
        this.buttonGroup.add(this.customPreviewRadio);
        this.reflectionCheckBox = new ExtJCheckBox();
        this.reflectionCheckBox.setTextFromBundle(resourceBundle, "Show_reflection_effect_for");
        this.previewImageLabel.setOpaque(true);
        this.previewImageLabel.setBackground(Color.white);
        // A black line outside a 14-pixel white matte leaves a white margin around the preview
        // image inside its frame.
        this.previewImageLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black), BorderFactory.createMatteBorder(14, 14, 14, 14, Color.white)));
        int currentLine = 0;
        // The icon image and its select button share one grid cell through this nested panel.
        JPanel iconPanel = new JPanel(new GridBagLayout());
        iconPanel.add(this.iconImageLabel);
        iconPanel.add(this.selectButton);
        this.add(this.nameLabel, new GridBagConstraints(0, currentLine, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(6, 6, 6, 6), 0, 0));
        this.add(this.nameField, new GridBagConstraints(1, currentLine, 2, 1, 1.0D, 0.0D, 10, 2, new Insets(6, 6, 6, 6), 0, 0));
        this.add(this.tagLabel, new GridBagConstraints(3, currentLine, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(6, 6, 6, 6), 0, 0));
        this.add(this.tagField, new GridBagConstraints(4, currentLine++, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(6, 6, 6, 6), 0, 0));
        this.add(this.descriptionLabel, new GridBagConstraints(0, currentLine, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(6, 6, 6, 6), 0, 0));
        this.add(this.descriptionField, new GridBagConstraints(1, currentLine++, 4, 1, 1.0D, 0.0D, 10, 2, new Insets(6, 6, 6, 6), 0, 0));
        this.add(this.layoutLabel, new GridBagConstraints(0, currentLine, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(6, 6, 6, 6), 0, 0));
        this.add(this.layoutComboBox, new GridBagConstraints(1, currentLine++, 4, 1, 1.0D, 0.0D, 17, 0, new Insets(6, 6, 6, 6), 0, 0));
        this.add(this.iconLabel, new GridBagConstraints(0, currentLine, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(6, 6, 6, 6), 0, 0));
        this.add(iconPanel, new GridBagConstraints(1, currentLine++, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(6, 6, 6, 6), 0, 0));
        this.add(this.previewLabel, new GridBagConstraints(0, currentLine++, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(6, 6, 6, 6), 0, 0));
        // The left inset of 21 instead of 6 indents the radios and the check box under the Preview
        // heading.
        this.add(this.defaultPreviewRadio, new GridBagConstraints(0, currentLine++, 2, 1, 0.0D, 0.0D, 17, 0, new Insets(6, 21, 6, 6), 0, 0));
        this.add(this.customPreviewRadio, new GridBagConstraints(0, currentLine, 2, 1, 0.0D, 0.0D, 17, 0, new Insets(6, 21, 6, 6), 0, 0));
        this.add(this.customizeButton, new GridBagConstraints(2, currentLine++, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(6, 6, 6, 6), 0, 0));
        this.add(this.reflectionCheckBox, new GridBagConstraints(0, currentLine++, 3, 1, 0.0D, 0.0D, 17, 0, new Insets(6, 21, 6, 6), 0, 0));
        this.add(this.previewImageLabel, new GridBagConstraints(0, currentLine++, 3, 1, 0.0D, 0.0D, 17, 0, new Insets(6, 6, 6, 6), 0, 0));
        JPanel filler = new JPanel();
        // The filler has weighty 1.0 and takes all spare height, which keeps the rows above packed
        // at the top.
        this.add(filler, new GridBagConstraints(0, currentLine++, 3, 1, 0.0D, 1.0D, 10, 0, new Insets(6, 6, 6, 6), 0, 0));
        this.descriptionLabel.setLabelFor(this.descriptionField);
        this.tagLabel.setLabelFor(this.tagField);
        this.nameLabel.setLabelFor(this.nameField);
        this.layoutLabel.setLabelFor(this.layoutComboBox);
        this.iconLabel.setLabelFor(this.iconImageLabel);
        this.selectButton.addActionListener(this);
        this.customizeButton.addActionListener(this);
        this.customPreviewRadio.addActionListener(this);
        this.defaultPreviewRadio.addActionListener(this);
        this.reflectionCheckBox.addActionListener(this);
        this.loadWorkspace(this.workspace);
    }

    /**
     * Despite its name the parameter means read-only: true disables every control. The customize
     * button also needs a custom icon on the workspace, so it stays disabled without one even in
     * edit mode.
     */
    public void setFieldsEnabled(boolean readOnlyMode) {
        this.nameLabel.setEnabled(!readOnlyMode);
        this.nameField.setEnabled(!readOnlyMode);
        this.descriptionLabel.setEnabled(!readOnlyMode);
        this.descriptionField.setEnabled(!readOnlyMode);
        this.tagLabel.setEnabled(!readOnlyMode);
        this.tagField.setEnabled(!readOnlyMode);
        this.layoutLabel.setEnabled(!readOnlyMode);
        this.layoutComboBox.setEnabled(!readOnlyMode);
        this.iconLabel.setEnabled(!readOnlyMode);
        this.selectButton.setEnabled(!readOnlyMode);
        this.previewLabel.setEnabled(!readOnlyMode);
        this.defaultPreviewRadio.setEnabled(!readOnlyMode);
        this.customPreviewRadio.setEnabled(!readOnlyMode);
        this.reflectionCheckBox.setEnabled(!readOnlyMode);
        this.customizeButton.setEnabled(!readOnlyMode && this.workspace.getCustomIcon() != null);
    }

    /**
     * Rebinds the panel to the given workspace and refreshes every control from it. The document
     * and combo listeners are already attached and run as the fields and selection are set.
     */
    public void loadWorkspace(Workspace wk) {
        this.workspace = wk;
        this.descriptionField.setText(this.workspace.getDescription());
        this.nameField.setText(this.workspace.getName());
        this.tagField.setText(this.workspace.getTag());
        Icon icon = this.workspace.getIcon();
        // Without an icon the label shows the built-in empty 16x16 image. A CustomOrBuiltinIcon is
        // unwrapped to the icon it holds before it is shown.
        if (icon == null) {
            icon = ImageUtil.loadIcon("empty16x16.png");
        } else if (icon instanceof CustomOrBuiltinIcon) {
            icon = ((CustomOrBuiltinIcon)icon).getIcon();
        }

        this.iconImageLabel.setIcon((Icon)icon);
        this.customIcon = this.workspace.getCustomIcon();
        this.reflectionCheckBox.setSelected(this.workspace.isReflectIcon());
        long selectedLayoutInternalId;
        // The radio follows the workspace's custom icon, and the customize button is enabled only
        // with the custom radio.
        if (this.workspace.getCustomIcon() != null) {
            this.customPreviewRadio.setSelected(true);
            this.customizeButton.setEnabled(true);
        } else {
            this.defaultPreviewRadio.setSelected(true);
            this.customizeButton.setEnabled(false);
        }

        // -1 stands for "no layout item" and never matches in the tab id 128 branch, because that
        // search runs only for ids of 0 or more.
        if (this.workspace.getLayoutItem() != null) {
            selectedLayoutInternalId = this.workspace.getLayoutItem().getInternalId();
        } else {
            selectedLayoutInternalId = -1L;
        }

        // The combo is disabled for tab id 256 and enabled for every other tab id.
        this.layoutComboBox.setEnabled(this.workspace.getTabId() != 256L);
        if (this.workspace.getTabId() == 128L) {
            // Report workspaces offer the sandbox's report layouts, loaded on first use
            this.layoutLabel.setBundleText(resourceBundle, "ReportLayoutLabel");
            // Layouts are loaded only when the manager holds none. The finally block pops the wait
            // cursor even when loading throws.
            if (this.layoutModel == null) {
                this.layoutModel = new DefaultComboBoxModel();
                if (this.sandbox.getReportLayoutManager().getLayouts().isEmpty()) {
                    try {
                        CursorMgr.pushWaitCursor();
                        this.sandbox.getReportLayoutManager().loadLayouts(this.sandbox);
                    } finally {
                        CursorMgr.popCursor();
                    }
                }

                ArrayList layouts = new ArrayList();
                layouts.addAll(this.sandbox.getReportLayoutManager().getLayouts());
                // Layouts are sorted by name. The "NoLayout" string is added first, so the real
                // layouts start at index 1.
                Collections.sort(layouts, Util.NAME_COMPARATOR);
                this.layoutModel.addElement(resourceBundle.getString("NoLayout"));
                Iterator layoutIterator = layouts.iterator();

                while(layoutIterator.hasNext()) {
                    InternalIdProvider layout = (InternalIdProvider)layoutIterator.next();
                    this.layoutModel.addElement(layout);
                }
            }

            this.layoutComboBox.setModel(this.layoutModel);
            if (selectedLayoutInternalId >= 0L) {
                // The scan starts at 1 because element 0 is the plain "NoLayout" string, which the
                // InternalIdProvider cast cannot handle.
                for(int i = 1; i < this.layoutModel.getSize()
                        ; ++i) {
                    Object layout = this.layoutModel.getElementAt(i);
                    if (((InternalIdProvider)layout).getInternalId() == selectedLayoutInternalId) {
                        this.layoutComboBox.setSelectedItem(layout);
                        break;
                    }
                }
            }

            // Falls back to "NoLayout" when nothing is selected or the workspace has no layout
            // item or one with a negative id. Example: internal id -5 selects index 0 even if a
            // list entry had matched.
            if (this.layoutComboBox.getSelectedItem() == null || this.workspace.getLayoutItem() == null || this.workspace.getLayoutItem().getInternalId() < 0L) {
                this.layoutComboBox.setSelectedIndex(0);
            }
        } else if (this.workspace.getTabId() == 256L) {
            this.layoutLabel.setBundleText(resourceBundle, "LayoutLabel");
            // Clears the selection while leaving the combo's current model in place.
            this.layoutComboBox.setSelectedIndex(-1);
        } else {
            this.layoutLabel.setBundleText(resourceBundle, "LayoutLabel");
            this.layoutComboBox.setSelectedIndex(-1);
            // Other tab ids get a new model on every load, filled from the user's view preference
            // list 14 for this tab id, with "NoLayout" at index 0.
            LayoutPreferenceList layoutPreferenceList = (LayoutPreferenceList)Client.getUserContext().getViewPreferences().getPreferenceList(14, this.workspace.getTabId());
            DefaultComboBoxModel layoutModel = new DefaultComboBoxModel();
            layoutModel.addElement(resourceBundle.getString("NoLayout"));
            this.layoutComboBox.setModel(layoutModel);
            if (layoutPreferenceList != null) {
                layoutPreferenceList.isValid(this.sandbox);
                Iterator li = layoutPreferenceList.iterator();

                while(li.hasNext()) {
                    Object layoutItem = li.next();
                    layoutModel.addElement(layoutItem);
                    // The loop has no break, so if several items share the internal id the last
                    // one stays selected.
                    if (((InternalIdProvider)layoutItem).getInternalId() == selectedLayoutInternalId) {
                        this.layoutComboBox.setSelectedItem(layoutItem);
                    }
                }
            }

            // Without a match, or when the preference list is null, the combo falls back to
            // "NoLayout".
            if (this.layoutComboBox.getSelectedItem() == null) {
                this.layoutComboBox.setSelectedIndex(0);
            }
        }

        // Besides updating the image, this writes the radio and reflection state just loaded back
        // into the workspace through applyPreviewSettings.
        this.refreshPreview();
    }

    /**
     * The default radio stores a null custom icon. Otherwise the panel's customIcon is stored,
     * which may itself be null if none was chosen. The reflection flag is copied either way.
     */
    public void applyPreviewSettings(Workspace swk) {
        if (this.defaultPreviewRadio.isSelected()) {
            swk.setCustomIcon((CustomOrBuiltinIcon)null);
        } else {
            swk.setCustomIcon(this.customIcon);
        }

        swk.setReflectIcon(this.reflectionCheckBox.isSelected());
    }

    /**
     * Returns true only when the name is non-empty and differs from the current one. In that case
     * the workspace is renamed, the setup view is refreshed, the edit flag is set and the
     * workspace is recorded as changed.
     */
    public boolean renameWorkspace(String name) {
        if (name.isEmpty()) {
            return false;
        } else {
            if (!this.workspace.getName().equals(name)) {
                this.workspace.setName(name);
                this.setup.refresh(true);
                this.setup.onEdited(true);
                this.setup.getChangedWorkspaces().put(this.workspace, false);
                return true;
            }

            return false;
        }
    }

    /**
     * Description and tag are written straight to the workspace. The return value reports only
     * whether a rename happened.
     */
    public boolean save() {
        this.workspace.setDescription(this.descriptionField.getText());
        this.workspace.setTag(this.tagField.getText());
        // A taken name restores the field to the current name before renameWorkspace runs, so that
        // call then sees no change and returns false. Example: workspace "A", field "B" already
        // used, the notice is shown and save returns false.
        if (!this.isNameAvailable(this.nameField.getText(), this.workspace.getTabId())) {
            Object[] arg = new Object[]{this.nameField.getText()};
            this.nameField.setText(this.workspace.getName());
            MessageDialog.showNotice(resourceBundle, "There_is_already", arg);
        }

        boolean saved = this.renameWorkspace(this.nameField.getText());
        // An empty name also ends here and puts the current name back in the field.
        if (!saved) {
            this.nameField.setText(this.workspace.getName());
        }

        // Preview settings are applied even when the rename did not happen.
        this.applyPreviewSettings(this.workspace);
        return saved;
    }

    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == this.selectButton) {
            IconChooserDialog iconChooserDialog = new IconChooserDialog();
            // The chooser opens with the current icon selected. A plain Icon is wrapped in a new
            // CustomOrBuiltinIcon because the dialog takes that type.
            if (this.workspace.getIcon() != null) {
                CustomOrBuiltinIcon sel = null;
                if (this.workspace.getIcon() instanceof CustomOrBuiltinIcon) {
                    sel = (CustomOrBuiltinIcon)this.workspace.getIcon();
                } else {
                    sel = new CustomOrBuiltinIcon();
                    ((CustomOrBuiltinIcon)sel).setIcon(this.workspace.getIcon());
                }

                iconChooserDialog.setSelectedIcon(sel);
            }

            iconChooserDialog.setModal(true);
            iconChooserDialog.showRelativeTo(Client.getMainFrame());
            // Accepting marks the setup edited even when the dialog returns no icon. Only a
            // non-null result replaces the workspace icon, updates the label and repaints the
            // setup.
            if (iconChooserDialog.isAccepted()) {
                this.setup.onEdited(true);
                if (iconChooserDialog.getFieldData() != null) {
                    CustomOrBuiltinIcon selectedIcon = iconChooserDialog.getFieldData();
                    this.workspace.setIcon3(selectedIcon);
                    this.iconImageLabel.setIcon(this.workspace.getIcon());
                    this.setup.repaint();
                }

                this.setup.getChangedWorkspaces().put(this.workspace, false);
            }
        } else if (evt.getSource() == this.defaultPreviewRadio) {
            this.setup.onEdited(true);
            this.customizeButton.setEnabled(false);
            this.refreshPreview();
            this.setup.getChangedWorkspaces().put(this.workspace, false);
        } else if (evt.getSource() == this.customPreviewRadio) {
            this.customizeButton.setEnabled(true);
            if (this.customIcon == null) {
                boolean ok = this.chooseCustomIcon();
                if (!ok) {
                    this.defaultPreviewRadio.setSelected(true);
                    this.customizeButton.setEnabled(false);
                }
            } else {
                this.setup.onEdited(true);
                this.setup.getChangedWorkspaces().put(this.workspace, false);
                this.refreshPreview();
            }
        } else if (evt.getSource() == this.reflectionCheckBox) {
            this.setup.onEdited(true);
            this.refreshPreview();
            this.setup.getChangedWorkspaces().put(this.workspace, false);
        } else if (evt.getSource() == this.customizeButton) {
            this.chooseCustomIcon();
        }

    }

    /**
     * Returns true only when the dialog is accepted with a non-null icon. That icon is stored both
     * in the panel's customIcon and on the workspace, and the preview is redrawn. Accepting
     * without an icon still sets the edit flag and records the workspace as changed.
     */
    public boolean chooseCustomIcon() {
        IconChooserDialog iconChooserDialog = new IconChooserDialog();
        if (this.workspace.getCustomIcon() != null) {
            CustomOrBuiltinIcon sel = null;
            if (this.workspace.getCustomIcon() instanceof CustomOrBuiltinIcon) {
                sel = this.workspace.getCustomIcon();
            } else {
                sel = new CustomOrBuiltinIcon();
                ((CustomOrBuiltinIcon)sel).setIcon((Icon)this.workspace.getCustomIcon());
            }

            iconChooserDialog.setSelectedIcon(sel);
        }

        iconChooserDialog.setModal(true);
        iconChooserDialog.showRelativeTo(Client.getMainFrame());
        if (iconChooserDialog.isAccepted()) {
            this.setup.onEdited(true);
            this.setup.getChangedWorkspaces().put(this.workspace, false);
            if (iconChooserDialog.getFieldData() != null) {
                this.customIcon = iconChooserDialog.getFieldData();
                this.workspace.setCustomIcon(iconChooserDialog.getFieldData());
                this.refreshPreview();
                return true;
            }
        }

        return false;
    }

    /**
     * Pushes the current preview settings into the workspace first, so getDisplayIcon reflects the
     * radio and reflection choices. A null icon shows the "NoPreviewImage" text instead, and any
     * other icon clears that text.
     */
    public void refreshPreview() {
        this.applyPreviewSettings(this.workspace);
        Icon previewIcon = this.workspace.getDisplayIcon();
        this.previewImageLabel.setIcon(previewIcon);
        this.previewImageLabel.setVisible(true);
        if (previewIcon == null) {
            this.previewImageLabel.setText(resourceBundle.getString("NoPreviewImage"));
        } else {
            this.previewImageLabel.setText("");
        }

        this.previewImageLabel.repaint();
    }

    /**
     * These static accessors give the inner listeners and the anonymous combo listener access to
     * the private controls.
     */
    public static ExtJTextField getNameField(WorkspaceBasicsPanel panel) {
        return panel.nameField;
    }

    public static ExtJTextField getDescriptionField(WorkspaceBasicsPanel panel) {
        return panel.descriptionField;
    }

    public static ExtJTextField getTagField(WorkspaceBasicsPanel panel) {
        return panel.tagField;
    }

    public static ExtJComboBox getLayoutComboBox(WorkspaceBasicsPanel panel) {
        return panel.layoutComboBox;
    }

    public static ExtJLabel getIconImageLabel(WorkspaceBasicsPanel panel) {
        return panel.iconImageLabel;
    }

    /**
     * Remembers the tag text when the field gains focus and writes it to the workspace on focus
     * loss or Enter, only if it changed.
     */
    class TagListener implements ActionListener, FocusListener {
        public String lastTag;

        public TagListener() {
        }

        public void focusGained(FocusEvent e) {
            this.lastTag = WorkspaceBasicsPanel.getTagField(WorkspaceBasicsPanel.this).getText();
        }

        public void focusLost(FocusEvent e) {
            String newTag = WorkspaceBasicsPanel.getTagField(WorkspaceBasicsPanel.this).getText();
            // lastTag is updated after a commit, so leaving the field again without typing does
            // nothing.
            if (!this.lastTag.equals(newTag)) {
                WorkspaceBasicsPanel.this.workspace.setTag(newTag);
                this.lastTag = newTag;
                WorkspaceBasicsPanel.this.setup.onEdited(true);
                WorkspaceBasicsPanel.this.setup.getChangedWorkspaces().put(WorkspaceBasicsPanel.this.workspace, false);
            }

        }

        public void actionPerformed(ActionEvent e) {
            // Enter reuses the focus-loss path. The event argument is never read, so null is
            // passed.
            this.focusLost((FocusEvent)null);
        }
    }

    /**
     * Same commit pattern as TagListener for the name, with an availability check and a rename in
     * place of a plain setter.
     */
    class NameListener implements ActionListener, FocusListener {
        public String lastName;

        public NameListener() {
        }

        public void focusGained(FocusEvent e) {
            this.lastName = WorkspaceBasicsPanel.getNameField(WorkspaceBasicsPanel.this).getText();
        }

        public void focusLost(FocusEvent e) {
            String newName = WorkspaceBasicsPanel.getNameField(WorkspaceBasicsPanel.this).getText();
            if (!this.lastName.equals(newName)) {
                // A taken name puts back the workspace's current name, shows the notice and
                // returns without updating lastName.
                if (!WorkspaceBasicsPanel.this.isNameAvailable(newName, WorkspaceBasicsPanel.this.workspace.getTabId())) {
                    WorkspaceBasicsPanel.getNameField(WorkspaceBasicsPanel.this).setText(WorkspaceBasicsPanel.this.workspace.getName());
                    Object[] arg = new Object[]{newName};
                    MessageDialog.showNotice(WorkspaceBasicsPanel.resourceBundle, "There_is_already", arg);
                    return;
                }

                // lastName advances only on a successful rename. An empty name makes
                // renameWorkspace return false, and the field is restored.
                if (WorkspaceBasicsPanel.this.renameWorkspace(newName)) {
                    this.lastName = newName;
                } else {
                    WorkspaceBasicsPanel.getNameField(WorkspaceBasicsPanel.this).setText(WorkspaceBasicsPanel.this.workspace.getName());
                }
            }

        }

        public void actionPerformed(ActionEvent e) {
            this.focusLost((FocusEvent)null);
        }
    }

    /**
     * Same commit pattern as TagListener, writing the text to the workspace description.
     */
    class DescriptionListener implements ActionListener, FocusListener {
        public String lastText;

        public DescriptionListener() {
        }

        public void focusGained(FocusEvent e) {
            this.lastText = WorkspaceBasicsPanel.getDescriptionField(WorkspaceBasicsPanel.this).getText();
        }

        public void focusLost(FocusEvent e) {
            String newText = WorkspaceBasicsPanel.getDescriptionField(WorkspaceBasicsPanel.this).getText();
            if (!this.lastText.equals(newText)) {
                WorkspaceBasicsPanel.this.workspace.setDescription(newText);
                this.lastText = newText;
                WorkspaceBasicsPanel.this.setup.onEdited(true);
                WorkspaceBasicsPanel.this.setup.getChangedWorkspaces().put(WorkspaceBasicsPanel.this.workspace, false);
            }

        }

        public void actionPerformed(ActionEvent e) {
            this.focusLost((FocusEvent)null);
        }
    }
}
