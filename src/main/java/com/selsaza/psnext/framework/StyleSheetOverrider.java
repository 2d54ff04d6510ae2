/*
 * Redirects one style sheet to another by adding an entry, keyed by the "from" sheet id, to the
 * sheet map that render() receives. The entry is added only if the id has no entry yet and the new
 * entry would not close a loop. Only the two ids, label and remark are externalized. The sheet
 * objects are transient: resolve() restores toSheet from the sandbox, and getValueText() looks up
 * fromSheet the first time it is needed. The grid editor shows the value text as read-only HTML,
 * and its button opens a dialog whose OK path writes the chosen sheets and their ids back into
 * this instance.
 */
package com.selsaza.psnext.framework;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellBorderInfo;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.util.ExtJTextPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.OkCancelHelpDialog;
import com.selsaza.psnext.util.Util;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;

/**
 * Style that maps one style sheet to another in the sheet map passed to render(), letting cells
 * that resolve through the "from" sheet use the "to" sheet instead.
 */
public class StyleSheetOverrider extends PrimitiveStyle {

    static public ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.StyleSheetOverrider");

    public static final long serialVersionUID = 6102617967813276676L;

    /**
     * Written and read by the externalization methods after the two ids; the copy constructor does
     * not carry them over.
     */
    public String label;
    public String remark;
    
    // serialized
    public long fromSheetId;
    /**
     * A fromSheetId of 0 makes getValueText() return an empty string; render() skips the entry
     * when both ids are equal.
     */
    public long toSheetId;
    
    // memory only
    public transient StyleSheet fromSheet;
    /**
     * While toSheet is null, render() adds nothing and getValueText() returns the missing-sheet
     * warning instead of the from/to description.
     */
    public transient StyleSheet toSheet;
    
    
    public StyleSheetOverrider() {
        super();
    }

    /**
     * Copies the ids and the sheet references, so the copy points at the same StyleSheet objects
     * as the source.
     */
    public StyleSheetOverrider(StyleSheetOverrider plugin) {
        fromSheetId = plugin.fromSheetId;
        toSheetId = plugin.toSheetId;
        fromSheet = plugin.fromSheet;
        toSheet = plugin.toSheet;
    }

    @Override
    public MutableStyle copy() {
        return new StyleSheetOverrider(this);
    }

    @Override
    public void render(Object obj, GridCellRendererInfo layoutInfo, GridCellBorderInfo borderInfo, Map sheetMap) {
        // The id is boxed once so containsKey and put use the same Long key; reaches() boxes its
        // long argument the same way for get.
        Long fromSheetKey = fromSheetId;
        // An id already in the map keeps its existing entry, so the first overrider rendered for a
        // given "from" sheet wins.
        if (!sheetMap.containsKey(fromSheetKey)) {
            // Before adding fromId -> toSheet, this walks the chain that starts at the target and
            // skips the entry if the target is the source or the chain reaches the source. That
            // keeps the map from forming a loop, which would make later walks of the map never end.
            if (toSheet != null && toSheetId != fromSheetId && !reaches(toSheetId, fromSheetId, sheetMap)) {
                sheetMap.put(fromSheetKey, toSheet);
            }
        }
    }
    
    /**
     * Follows the map from start to a sheet, then from that sheet's internal id, until a sheet's
     * id equals match (true) or an id has no entry (false). Example: map {1→sheet 2, 2→sheet 3},
     * reaches(1, 3) gets sheet 2, whose id is not 3, then reaches(2, 3) gets sheet 3 and returns
     * true. Recursion depth grows with the chain length, and the walk ends only if the chain has
     * no loop.
     */
    public boolean reaches(long start, long match, Map sheetMap) {
        StyleSheet nextSheet = (StyleSheet) sheetMap.get(start);
        if (nextSheet == null)
            return false;
        else
            return (nextSheet.getInternalId() == match) || reaches(nextSheet.getInternalId(), match, sheetMap);
    }

    
    /**
     * Only toSheet is restored here. fromSheet is looked up lazily in getValueText().
     */
    public void resolve(Sandbox sb) {
        // Needed after readExternal, because toSheet is transient and stays null until this lookup
        // by id.
        toSheet = sb.getStyleSheet(toSheetId);
    }

    @Override
    public String getName() {
        return resourceBundle.getString("Style_Override");
    }

    @Override
    public String getFolder() {
        return PrimitiveStyle.getOverrideLabel();
    }

    @Override
    public void writeExternal(ObjectOutput s) throws IOException {
        // Field order must match readExternal exactly: a leading int (always 0 here), the from id,
        // the to id, the label, the remark.
        s.writeInt(0);
        s.writeLong(fromSheetId);
        s.writeLong(toSheetId);
        s.writeObject(label);
        s.writeObject(remark);
    }

    @Override
    public void readExternal(ObjectInput s) throws IOException, ClassNotFoundException {
        // The leading int is read only to keep the stream aligned; its value is not used.
        s.readInt();
        fromSheetId = s.readLong();
        toSheetId = s.readLong();
        label = (String) s.readObject();
        remark = (String) s.readObject();
    }

    @Override
    public String getValueText() {
        if (fromSheetId != 0) {
            if (toSheet != null) {
                if (fromSheet == null) {
                    // The lookup goes through the current sandbox and is cached in the transient
                    // field, so later calls reuse it.
                    fromSheet = Util.getSandbox().getStyleSheet(fromSheetId);
                }
                return MessageFormat.format(resourceBundle.getString("OverrideFromToDescription"), 
                                            fromSheet, toSheet);
            }
            
            else {
                // Only the raw ids can be shown here, because toSheet could not be resolved.
                return MessageFormat.format(resourceBundle.getString("MissingStyleSheetWarningDescription"),
                                            fromSheetId, toSheetId);
            }
        }
        
        return "";
    }

    @Override
    public GridCellRenderer getRenderer() {
        return new GridCellWithButtonRenderer(new GridCellTextRenderer());        
    }

    @Override
    public GridCellEditor createEditor(final Grid grid) {
        // setValue3 parses the value text as HTML into a new document and installs the shared HTML
        // editor kit before the document. On an IOException or BadLocationException the pane keeps
        // its previous content.
        GridCellTextEditor textEditor = new GridCellTextEditor(new ExtJTextPane()) {
            @Override
            public void setValue3(Object dataValue) {
                try {
                    HTMLDocument doc = new HTMLDocument();
                    ExtJTextPane.htmlEditorKit.read(new StringReader(dataValue.toString()), doc, 0);
                    ((ExtJTextPane) getTextComponent()).setEditorKit(ExtJTextPane.htmlEditorKit);
                    getTextComponent().setDocument(doc);
                }
                catch (IOException e) {
                }
                catch (BadLocationException ble) {
                }
            }
        };
        
        // The text is display-only; the override can be changed only through the button's dialog.
        textEditor.getTextComponent().setEditable(false);
        GridCellWithButtonEditor editor = new GridCellWithButtonEditor(textEditor);
        
        editor.getButton().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A from/to choice needs more than one sheet in the sandbox; otherwise only a
                // message is shown.
                if (Util.getSandbox().getStyleSheets().size() > 1) {
                    OverridePropertiesDialog dlg = new OverridePropertiesDialog();
                    dlg.show();
                }
                
                else {
                    MessageDialog.showMessage(StyleSheetOverrider.resourceBundle.getString("There_are_not_enough_styles"));
                }
            }
        });
        
        return editor;
    }

    /**
     * Inner class, so getFieldData() writes straight into the enclosing overrider's fields.
     */
    private class OverridePropertiesDialog extends OkCancelHelpDialog {
        
        
        public StyleSheetChooserPanel fromPanel;
        public StyleSheetChooserPanel toPanel;

        public OverridePropertiesDialog() {
            super(null, StyleSheetOverrider.resourceBundle.getString("Style_Sheet_Override"));
            initialize();
        }
        
        @Override
        public JPanel createContentPanel() {
            JPanel content = new JPanel(new VerticalFlowLayout());
            content.add(new JLabel(StyleSheetOverrider.resourceBundle.getString("Override_style")));
            // Each chooser starts on the overrider's current sheet, which may still be null for a
            // new override.
            fromPanel = new StyleSheetChooserPanel(Util.getSandbox(), StyleSheetOverrider.this.fromSheet, StyleSheetOverrider.resourceBundle.getString("From_Style_"), false);
            toPanel = new StyleSheetChooserPanel(Util.getSandbox(), StyleSheetOverrider.this.toSheet, StyleSheetOverrider.resourceBundle.getString("To_Style_"), false);

            // force consistency of alignment
            JLabel fromLabel = fromPanel.getLabel();
            Dimension fromSize = fromLabel.getPreferredSize();
            JLabel toLabel = toPanel.getLabel();
            Dimension toSize = toLabel.getPreferredSize();
            // Both labels get the wider preferred size so the two choosers line up; for example,
            // widths 60 and 80 leave both labels with the 80-wide size, including that label's
            // height.
            if (fromSize.width < toSize.width)
                fromLabel.setPreferredSize(toSize);
            else
                toLabel.setPreferredSize(fromSize);

            content.add(fromPanel);
            content.add(toPanel);
            return content;
        }

        @Override
        public boolean getFieldData() {
            // Each sheet and its id are set together so the serialized ids match the in-memory
            // sheets that render() uses.
            StyleSheetOverrider.this.toSheet = toPanel.getSelectedSheet();
            StyleSheetOverrider.this.toSheetId = StyleSheetOverrider.this.toSheet.getInternalId();
            StyleSheetOverrider.this.fromSheet = fromPanel.getSelectedSheet();
            StyleSheetOverrider.this.fromSheetId = StyleSheetOverrider.this.fromSheet.getInternalId();
            return true;
        }
    }
}
