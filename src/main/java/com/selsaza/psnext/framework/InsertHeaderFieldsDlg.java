/*
 * Shows a modal dialog that lets the user pick one header field and hands it back as text. During
 * construction, buildUi asks Header for the recognized sources of the given header kind and fills
 * the source combo with them. It also builds, for each source index, the list of names to show:
 * field names from that source's field provider, optionally filtered, or the header's primary
 * special items. Choosing a source swaps the list data, and selecting an entry rebuilds the
 * preview label. OK or a double click copies the preview text into selectedText and sets accepted
 * before disposing, so callers read getFieldData and getSelectedText once show returns.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListModel;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJList;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class InsertHeaderFieldsDlg extends ExtJDialog {
    public static final ResourceBundle resourceBundle = ExtResourceBundle.getBundle(
            "framework.InsertHeaderFieldsDlg");
    /**
     * Set true only by acceptSelection and back to false by onClose; getFieldData returns it.
     */
    public boolean accepted = false;
    public boolean modified = false;
    private Sandbox sandbox = null;
    private boolean disabled;

    private int headerKind = -1;

    /**
     * Combo index whose names are currently listed; it starts at 0 to match the
     * setSelectedIndex(0) at the end of buildUi.
     */
    private int lastSelectedIndex = 0;

    private FieldListModel fieldModel = null;
    private Vector items = null;
    private String selectedText;

    // GUI members
    private JPanel contentPanel = new JPanel();
    private ExtJLabel sourceLabel = new ExtJLabel();
    private ExtJLabel fieldsLabel = new ExtJLabel();
    private ExtJLabel hintLabel = new ExtJLabel();
    private JLabel previewLabel = new JLabel();
    private ExtJLabel statusLabel = new ExtJLabel();

    private ExtJComboBox sourceCombo = new ExtJComboBox();

    private ExtJTitledPanel insertedTagPanel = new ExtJTitledPanel();
    private ExtGridBagLayout titleGridLayout = new ExtGridBagLayout();
    private GridLayout tagLayout = new GridLayout();

    private ExtJList fieldList = new ExtJList();
    private JScrollPane fieldScrollPane = new JScrollPane();
    private ListSelectionListener selectionListener;

    private JPanel buttonPanel = new JPanel();
    private FlowLayout buttonLayout = new FlowLayout();
    private JPanel buttons = new JPanel();
    private GridLayout initialButtonLayout = new GridLayout();
    private ExtJButton okButton = new ExtJButton();
    private ExtJButton closeButton = new ExtJButton();
    private ExtJButton helpButton = new ExtJButton();
    private GridLayout buttonGrid = new GridLayout();
    private ExtGridBagLayout panelLayout = new ExtGridBagLayout();

    /**
     * One name list per combo entry, in the same order, so a combo index picks its list directly.
     */
    private List[] headerFieldNames = null;

    public InsertHeaderFieldsDlg(Sandbox sandbox, int headerKind,
            boolean withDefaults) {
        // Modal dialog owned by the client main frame; the empty title is replaced from the
        // resource bundle in buildUi.
        super(Client.getMainFrame(), "", true);

        this.sandbox = sandbox;
        this.disabled = false;
        this.headerKind = headerKind;

        // disabled was set false just above, so these calls enable every input control.
        sourceLabel.setEnabled(!disabled);
        sourceCombo.setEnabled(!disabled);

        fieldsLabel.setEnabled(!disabled);
        fieldList.setEnabled(!disabled);

        hintLabel.setEnabled(!disabled);
        previewLabel.setEnabled(!disabled);

        // Any failure while building is only printed, leaving a partly built dialog that is still
        // sized and can be shown.
        try {
            buildUi(withDefaults);
            pack();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after pack, so this fixed 300 by 400 size replaces the packed size.
        this.setSize(300, 400);
    }

    public boolean getFieldData() {
        return accepted;
    }

    @Override
    public void show() {
        super.show();
    }

    private void buildUi(boolean withDefaults) throws Exception {
        setLocalizedTitle(resourceBundle, "Title");
        setName("dlgInsertHeaderFields");

        fieldList.setName("listHeaderFields");
        sourceCombo.setName("cbSource");

        // withDefaults is passed negated as the third argument of buildParseList.
        LinkedNodeList headerNode = Header.buildParseList(sandbox, headerKind,
                !withDefaults);

        // Get all possible sources of inserted header data
        List sourceList = Header.getRecognizedItems(sandbox, headerNode);

        headerFieldNames = new ArrayList[sourceList.size()];

        for (int i = 0; i < sourceList.size(); ++i) {
            Header.ParseItem item = (Header.ParseItem) sourceList.get(i);
            sourceCombo.addItem(item);

            // This local list shadows the fieldList member, which is why the member is written as
            // this.fieldList further down.
            List fieldList = new ArrayList();

            if (item.isFieldEntry() || item.isViewEntry()) {
                ExtIterator fields = sandbox.getFieldListProviderById(item.fdpId).getFields();

                // The filter is a static field of FieldListModel, so every dialog applies the same
                // criteria; when it is null, all provider fields are listed.
                Criteria filterFieldCriteria = FieldListModel.filterCriteria;

                if (filterFieldCriteria != null) {
                    fields = new CriteriaExtIterator(fields,
                            filterFieldCriteria);
                }

                // Rewinds the iterator, wrapped or not, before any names are read.
                fields.reset();

                while (fields.hasNext()) {
                    fieldList.add(((Field) fields.next()).getName());
                }
            } else {
                fieldList = Header.getPrimarySpecialItems(headerNode);
            }

            headerFieldNames[i] = fieldList;
        }

        // With single interval selection, getSelectedValue in updatePreview returns the first
        // value of the selected run.
        this.fieldList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);

        this.fieldList.setLayoutOrientation(JList.VERTICAL); /*
                                                              * default, really
                                                              */

        this.fieldList.addMouseListener(new MouseAdapter() {
            // Errors from the double click handling go to ErrorProcessing instead of escaping to
            // the Swing event thread.
            public void mouseClicked(MouseEvent e) {
                try {
                    InsertHeaderFieldsDlg.this.onFieldListClicked(e);
                } catch (Throwable throwable) {
                    ErrorProcessing.handleException(throwable,
                            "Exception caught in ReportEditLineDlg(source field).mouseClicked");
                }
            }
        });

        selectionListener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                InsertHeaderFieldsDlg.this.onFieldSelectionChanged(e);
            }
        };

        this.fieldList.addListSelectionListener(selectionListener);

        // source
        sourceLabel.setLocalizedText(resourceBundle, "Source");
        sourceLabel.setLabelFor(sourceCombo);
        // Registered after the items were added, so the automatic selection of the first added
        // item never reaches onSourceSelected.
        sourceCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                InsertHeaderFieldsDlg.this.onSourceSelected(e);
            }
        });

        fieldsLabel.setLocalizedText(resourceBundle, "Fields");
        fieldsLabel.setLabelFor(fieldList);

        insertedTagPanel.setLocalizedTitle(resourceBundle, "Inserted_tag");
        this.tagLayout.setHgap(6);
        this.tagLayout.setVgap(12);
        this.insertedTagPanel.setLayout(this.tagLayout);
        previewLabel.setBorder(BorderFactory.createEmptyBorder(2, 6, 6, 6));
        this.insertedTagPanel.add(previewLabel,
                BorderFactory.createEmptyBorder(6, 12, 12, 6));

        okButton.setLocalizedText(resourceBundle, "OkBtn");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                InsertHeaderFieldsDlg.this.onOk(e);
            }
        });
        this.getRootPane().setDefaultButton(okButton);

        closeButton.setLocalizedText(resourceBundle, "CloseBtn");
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                InsertHeaderFieldsDlg.this.onClose(e);
            }
        });

        helpButton.setLocalizedText(resourceBundle, "HelpBtn");
        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                InsertHeaderFieldsDlg.this.onHelp(e);
            }
        });

        //
        // Hook up the panel layouts
        //
        buttons.setLayout(initialButtonLayout);
        buttonLayout.setAlignment(FlowLayout.RIGHT);
        buttonLayout.setHgap(0);
        buttonLayout.setVgap(0);
        buttonPanel.setLayout(buttonLayout);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        buttonGrid.setHgap(6);
        buttons.setLayout(buttonGrid);
        buttons.add(okButton, null);
        buttons.add(closeButton, null);
        buttons.add(helpButton, null);

        this.getRootPane().setDefaultButton(okButton);

        buttonPanel.add(buttons, null);
        fieldScrollPane.getViewport().add(fieldList, null);

        contentPanel.setLayout(panelLayout);
        contentPanel.add(sourceLabel, new GridBagConstraints(0, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(6, 6, 0, 6), 0, 0));
        contentPanel.add(sourceCombo, new GridBagConstraints(0, 1, 3, 1, 0.0,
                0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(4, 6, 6, 6), 0, 0));
        contentPanel.add(fieldsLabel, new GridBagConstraints(0, 2, 1, 1, 0.0,
                0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(6, 6, 0, 6), 0, 0));
        // The only cell with vertical weight, plus 200 pixels of horizontal internal padding, so
        // the field list takes the spare room as the dialog grows.
        contentPanel.add(fieldScrollPane, new GridBagConstraints(0, 3, 3, 1,
                1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(4, 6, 6, 6), 200, 0));

        contentPanel.add(insertedTagPanel, new GridBagConstraints(0, 4, 3, 1,
                1.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
        contentPanel.add(statusLabel, new GridBagConstraints(3, 5, 1, 1, 0.0,
                0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        // With lastSelectedIndex already 0, this selection does not reach refreshFields through
        // onSourceSelected, hence the explicit call. An empty source list makes
        // setSelectedIndex(0) throw, which the constructor catches and prints.
        sourceCombo.setSelectedIndex(0);
        refreshFields();
    }

    public void refreshFields() {
        // The combo index selects the precomputed list in headerFieldNames, which buildUi filled
        // in combo order.
        int selectedFieldIndex = sourceCombo.getSelectedIndex();
        fieldList.removeAll();
        fieldList.setListData(headerFieldNames[selectedFieldIndex].toArray());
        // A single space rather than empty text keeps the label one line high; the old preview is
        // cleared because the listed names changed.
        previewLabel.setText(" ");
    }

    public void onSourceSelected(ActionEvent event) {
        int selectedSourceIndex = sourceCombo.getSelectedIndex();

        // JComboBox fires an action event even when the same entry is chosen again; comparing with
        // the last index skips rebuilding the list, which would also drop the current selection.
        if (selectedSourceIndex != lastSelectedIndex) {
            lastSelectedIndex = selectedSourceIndex;
            this.refreshFields();
        }
    }

    public void onFieldListClicked(MouseEvent e) {
        // Single clicks need no handling here because the selection listener already refreshes the
        // preview.
        if (e.getClickCount() > 1) {
            // on a double click, refresh the preview as if the selection
            // changed, so that the accepted text is up to date
            updatePreview();
            acceptSelection();
        }
    }

    public void updatePreview() {
        String previewText = "";
        String leafName = "";

        // With no selection the preview falls back to a single space, which OK would then accept
        // as the result.
        if (fieldList.getSelectedValue() == null) {
            previewLabel.setText(" ");
            return;
        }

        // Entries are ParseItems or plain Strings depending on the source; a ParseItem contributes
        // its label.
        if (fieldList.getSelectedValue() instanceof Header.ParseItem) {
            leafName = ((Header.ParseItem) fieldList.getSelectedValue())
                    .getLabel();
        } else {
            leafName = (String) fieldList.getSelectedValue();
        }

        Header.ParseItem entrySource = (Header.ParseItem) sourceCombo
                .getSelectedItem();

        // For field and view sources the tag is the source label followed directly by the field
        // name, with no separator added here, so label X and field Y give XY. Other sources use
        // the entry text alone.
        if (entrySource.isFieldEntry() || entrySource.isViewEntry()) {
            previewText = entrySource.getLabel() + leafName;
        } else {
            previewText = leafName;
        }

        previewLabel.setText(previewText);
    }

    public void onFieldSelectionChanged(ListSelectionEvent e) {
        // Ignores intermediate events while a selection is still changing and rebuilds the preview
        // once the change settles.
        if (!e.getValueIsAdjusting()) {
            this.updatePreview();
        }
    }

    public String getSelectedText() {
        return selectedText;
    }

    public void acceptSelection() {
        // The result is exactly what the preview label shows, so updatePreview must have run for
        // the current selection; with nothing selected this is a single space.
        selectedText = previewLabel.getText();
        accepted = true;
        dispose();
    }

    public void onOk(ActionEvent e) {
        acceptSelection();
    }

    public void onClose(ActionEvent e) {
        // Leaves selectedText untouched, so callers must check getFieldData to tell a cancel from
        // an accept.
        accepted = false;
        dispose();
    }

    public void onHelp(ActionEvent e) {
        // The help topic key is dlgInsertField, not the component name set in buildUi.
        this.openHelp("dlgInsertField");
    }
}
