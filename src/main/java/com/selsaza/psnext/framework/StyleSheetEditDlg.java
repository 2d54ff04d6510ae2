/*
 * Edits a style sheet in a dialog as an ordered list of condition and style pairs shown in a
 * three-column grid. The constructor copies the given sheet into a working sheet. The inner
 * DataModel and ValueGrid read and write that copy's pairs list, and the toolbar buttons insert,
 * copy, delete and reorder its entries through actionPerformed. Only the OK path writes the
 * working sheet back into the original, and only after checking that the trimmed name is non-empty
 * and not already taken in the optional sheet list. Callers show the dialog and then ask
 * getFieldData whether the edit was accepted.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridInfoFieldProvider;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NamedItemList;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

/**
 * The dialog is its own ActionListener for every toolbar and button-panel button, and
 * actionPerformed tells them apart by comparing the event source.
 */
public class StyleSheetEditDlg extends ExtJDialog implements java.awt.event.ActionListener
{
    /**
     * Supplies the dialog title, labels, tooltips, column headers and notice texts used throughout
     * this class.
     */
    static public ResourceBundle resourceBundle =
            ExtResourceBundle.forBaseName("framework.StyleSheetEditDlg");
    
    /**
     * Its length sets the grid's column count: column 0 is the condition field, column 1 the style
     * name and column 2 the style's value.
     */
    private static final GridColHeaderInfo[] columnHeaders = {
        new GridColHeaderInfo(resourceBundle, "Condition"),
        new GridColHeaderInfo(resourceBundle, "Style"),
        new GridColHeaderInfo(resourceBundle,"Properties")
    };
    
    /**
     * The sheet handed in by the caller; it is changed only when OK succeeds, through copyFrom.
     */
    private StyleSheet originalSheet;
    /**
     * Every grid edit and toolbar action works on this copy, so Cancel or Close leaves the
     * original sheet as it was.
     */
    private StyleSheet workingSheet;
    /**
     * May be null. When present it supplies the folder choices, the duplicate-name check and extra
     * candidate styles for insertion.
     */
    private NamedItemList sheetList;
    /**
     * Becomes true only on the OK path, after the name checks pass.
     */
    private boolean accepted = false;
    private ExtJLabel nameLabel = new ExtJLabel(resourceBundle,"NameLabel");
    private ExtJTextField nameField = new ExtJTextField();
    private ExtJLabel folderLabel = new ExtJLabel();
    private ExtJComboBox folderCombo = new ExtJComboBox();
    private ValueGrid valueGrid;
    private ExtJToolBar toolBar = new ExtJToolBar();
    private ExtJButton insertButton = new ExtJButton();
    private ExtJButton copyButton = new ExtJButton();
    private ExtJButton deleteButton = new ExtJButton();
    private JPanel buttonPanel = new JPanel();
    private ExtJButton closeButton = new ExtJButton();
    private ExtJButton okButton = new ExtJButton();
    private ExtJButton helpButton = new ExtJButton();
    private ExtJButton moveUpButton = new ExtJButton();
    private ExtJButton moveDownButton = new ExtJButton();
    public Sandbox sandbox;
    public boolean readOnly;
    
    /**
     * If layout building throws, the error is reported and construction goes on, so the dialog
     * still opens with whatever layout was built.
     */
    public StyleSheetEditDlg( Sandbox sandbox, StyleSheet defaultSheet, NamedItemList sheetList, boolean readOnly)
    {
        super(Client.getMainFrame(), resourceBundle, "Edit_Style", true);
        this.readOnly = readOnly;
        this.sandbox = sandbox;
        this.sheetList = sheetList;
        this.originalSheet = defaultSheet;
        this.workingSheet = new StyleSheet(defaultSheet);
        this.accepted = false;
        valueGrid = new ValueGrid();
        try {
            initLayout();
        }
        catch (Exception ex) {
            ErrorProcessing.reportWithContext(ex, "Initialization error in PickListDialog");
        }
        
        this.nameField.setText(workingSheet.getName());
        // Listeners are attached after initLayout has installed the actions on the buttons, so
        // every click is routed to actionPerformed.
        okButton.addActionListener(this);
        closeButton.addActionListener(this);
        helpButton.addActionListener(this);
        insertButton.addActionListener(this);
        copyButton.addActionListener(this);
        deleteButton.addActionListener(this);
        moveUpButton.addActionListener(this);
        moveDownButton.addActionListener(this);
        pack();
        // Coming after pack, this replaces the packed size with a fixed 500 by 400.
        setSize(500, 400);
    }
    
    private void initLayout() throws Exception
    {
        // showFolder is true when a sheet list is given or the dialog is read-only. The later
        // check written with wasNull is the same condition, so the folder row is added exactly
        // when it was filled here.
        boolean showFolder = !(sheetList == null && !readOnly), wasNull = sheetList == null;
        this.getContentPane().setLayout(new ExtGridBagLayout());
        nameField.setName("tfName");
        folderCombo.setName("cbFolder");
        ExtAction insertAction = new ExtAction(resourceBundle, "", "InsertBefore_Tip",ImageUtil.loadMenuIcon("insertbefore.png"));
        insertAction.setPrimaryText("tbactionInsertRowBeforeDialog");
        insertButton.installAction(insertAction);
        ExtAction copyAction = new ExtAction(resourceBundle, "", "Copy_Tip",ImageUtil.loadMenuIcon("copy.png"));
        copyAction.setPrimaryText("tbactionCopyRowDialog");
        copyButton.installAction(copyAction);
        ExtAction moveUpAction = new ExtAction(resourceBundle, "", "ArrowUp_Tip",ImageUtil.loadMenuIcon("arrowup.png"));
        moveUpAction.setPrimaryText("tbactionMoveRowUpDialog");
        moveUpButton.installAction(moveUpAction);
        ExtAction moveDownAction = new ExtAction(resourceBundle, "", "ArrowDown_Tip",ImageUtil.loadMenuIcon("arrowdown.png"));
        moveDownAction.setPrimaryText("tbactionMoveRowDownDialog");
        moveDownButton.installAction(moveDownAction);
        ExtAction  deleteAction = new ExtAction(resourceBundle, "", "Delete_Tip",ImageUtil.loadMenuIcon("delete.png"));
        deleteAction.setPrimaryText("tbactionDeleteRowDialog");
        deleteButton.installAction(deleteAction);
        if(showFolder){
            folderLabel.setBundleText(resourceBundle, "Folder_");
            folderLabel.setLabelFor(folderCombo);
            DefaultComboBoxModel model = (DefaultComboBoxModel)folderCombo.getModel();
            // A TreeSet gives sorted, duplicate-free folder paths; for example, sheets in folders
            // B, A and B give the two entries A and B.
            java.util.Set folders = new TreeSet();
            if(sheetList != null){
                for(java.util.Iterator p = sheetList.iterator(); p.hasNext();){
                    StyleSheet sheet = (StyleSheet)p.next();
                    folders.add(sheet.getFolderPath());
                }
                for(java.util.Iterator f = folders.iterator(); f.hasNext();){
                    model.addElement(f.next());
                }
            }
            else
            {
                model.addElement(workingSheet.getFolderPath());
            }
            
            // The combo is editable, so a new folder name can be typed. The listener copies the
            // selected item's text into the working sheet only, so the original sheet sees the
            // change only through OK.
            folderCombo.setEditable(true);
            folderCombo.setSelectedItem(workingSheet.getFolderPath());
            folderCombo.addActionListener(new java.awt.event.ActionListener(){
                public void actionPerformed(java.awt.event.ActionEvent ev)
                {
                    Object item = folderCombo.getSelectedItem();
                    workingSheet.setFolderPath(item.toString());
                }
            });
            
            folderCombo.setEnabled(true);
        }
        nameLabel.setLabelFor(nameField);
        nameField.setText(workingSheet.getName());
        valueGrid.setBorder(BorderFactory.createLoweredBevelBorder());
        
        toolBar.setRequestFocusEnabled(false);
        toolBar.setBorderPainted(false);
        toolBar.setFloatable(false);
        toolBar.add(insertButton);
        toolBar.add(copyButton);
        toolBar.add(deleteButton);
        toolBar.addSeparator();
        toolBar.add(moveUpButton);
        toolBar.add(moveDownButton);
        // In read-only mode there is nothing to cancel, so the button is labelled Close.
        closeButton.setBundleText(resourceBundle, readOnly ? "Close" : "Cancel");
        okButton.setBundleText(resourceBundle, "OK");
        helpButton.setBundleText(resourceBundle, "Help");
        // One row with as many columns as there are buttons, separated by 12-pixel gaps.
        buttonPanel.setLayout(new GridLayout(1,0,12,0));
        this.getRootPane().setDefaultButton( okButton );
        this.getContentPane().add(nameLabel,  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
        this.getContentPane().add(nameField,  new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
        // Layout rows are name at 0, folder at 1, toolbar at 2, grid at 3 and buttons at 7; empty
        // rows take no space, so the buttons sit directly under the grid.
        if(!wasNull || readOnly){
            this.getContentPane().add(folderLabel,  new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                    ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
            this.getContentPane().add(folderCombo,  new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
                    ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
        }
        if( ! readOnly ){
            this.getContentPane().add(toolBar,   new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0
                    ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
        }
        // This is the only component with non-zero weights, so it takes all the extra space when
        // the dialog is resized.
        this.getContentPane().add(valueGrid,   new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
        this.getContentPane().add(buttonPanel,  new GridBagConstraints(0, 7, 2, 1, 0.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
        // Read-only dialogs get no OK button, so they can never copy changes back.
        if( ! readOnly){
            buttonPanel.add(okButton, null);
        }
        buttonPanel.add(closeButton, null);
        buttonPanel.add(helpButton, null);
        
        if(readOnly){
            folderCombo.setEnabled(false);
            nameField.setEnabled(false);
        }
    }
    /**
     * Focus is requested on the name field before the dialog becomes visible.
     */
    public void show()
    {
        nameField.requestFocus();
        super.show();
    }
    /**
     * Reports whether OK succeeded; it is false after Cancel, Close, or if the dialog was never
     * confirmed.
     */
    public boolean getFieldData()
    {
        return accepted;
    }
    public void actionPerformed(java.awt.event.ActionEvent ev)
    {
        if(ev.getSource() == okButton) {
            // Surrounding blanks are stripped, so a name of only spaces counts as empty.
            final String newName = nameField.getText().trim();
            if (newName.length() == 0){
                MessageDialog.showNotice(this,resourceBundle, "You_must_name_your_Style");
            }
            else {
                // The original sheet is passed along with the name, and any non-null result counts
                // as a name clash. Without a sheet list no duplicate check is made.
                Object aSheet = 
                  null != sheetList ? sheetList.findByName(newName,originalSheet): null;
                if (null != aSheet) {
                    MessageDialog.showFormattedNotice(this,resourceBundle, "The_name_0_is_already", new Object[]{newName});
                }
                else {
                    // The name goes onto the working copy first, so the single copyFrom call hands
                    // the name along with the folder and pairs back to the original.
                    workingSheet.setName(newName);
                    originalSheet.copyFrom(workingSheet);
                    accepted = true;
                    dispose();
                }
            }
        }
        else if (ev.getSource() == closeButton) {
            dispose();
        }
        else if(ev.getSource() == helpButton){
            openHelp("dlgStyleSheet");
        }
        else if(ev.getSource() == insertButton){

            java.util.List styles = new LinkedNodeList();
            StyleSheet.addAllPrimitiveStyles(styles);
            // The candidates are the primitive styles plus every sheet in sheetList, minus the
            // sheet being edited, so a sheet is never offered as a style inside itself. When
            // there is no sheetList, only the primitive styles are offered.
            if(sheetList != null) styles.addAll(sheetList);
            styles.remove(originalSheet);
            // Candidates drawn from sheetList still respect readOnly, because that flag is passed
            // on to the selector.
            StyleSelectorDlg dlg = new StyleSelectorDlg(sandbox, styles,  readOnly);
            dlg.show();
            if(dlg.isConfirmed()){
                // The returned position is the insertion point; a negative result puts new rows at
                // the top.
                int insertPos = valueGrid.ClearSelection();
                if(insertPos < 0) insertPos = 0;
                java.util.List addedStyles = dlg.getSelectedStyles();
                if(!addedStyles.isEmpty()){
                    java.util.Iterator i = addedStyles.iterator();
                    // Automatic opening of a value editor is tried only when exactly one style was
                    // chosen.
                    boolean focusFirst = addedStyles.size() == 1;
                    int sel[] = new int[addedStyles.size()];
                    int row = 0;
                    while(i.hasNext()){
                        // Each chosen style is copied, so the new row does not share its object
                        // with the selector's list.
                        MutableStyle added = ((MutableStyle)i.next()).copy();
                        if(focusFirst && added instanceof PrimitiveStyle){
                            GridCellEditor editor = added.createEditor(valueGrid);
                            if(editor instanceof GridCellWithButtonEditor){
                                ActionListener listeners[] = 
                                        ((GridCellWithButtonEditor)editor).getButton().getActionListeners();
                                if(listeners.length == 1){
                                    // When the new primitive style's editor has a button with a
                                    // single listener, that listener is called with a null event.
                                    // This runs the button's action at once, as if the user had
                                    // clicked it, before the row is even inserted.
                                    listeners[0].actionPerformed(null);
                                }
                                focusFirst = false;
                            }
                        }
                        
                        // New rows take consecutive positions. For example, with insertPos 2 and
                        // two styles, they land at rows 2 and 3, and sel becomes {2, 3}.
                        sel[row++] = insertPos;
                        workingSheet.pairs.add(insertPos++, new StyleSheet.StylePair(added));
                    }
                    valueGrid.setSelectedRows(sel);
                }
                valueGrid.setSelectionBounds(-1, -1, -1, -1);
                valueGrid.repaint();
            }
        }
        else if(ev.getSource() == deleteButton){
            int selected[] =  valueGrid.getSelectedRows(false);
            if(selected != null && selected.length > 0){
                // Removal runs from the last array entry to the first, so with rows listed in
                // ascending order, each removal leaves the still-pending smaller indices
                // unchanged.
                for(int row = selected.length-1; row >= 0; row--){
                    workingSheet.pairs.remove(selected[row]);
                }
                // The row that took the first deleted row's place is selected if it exists. For
                // example, deleting rows {1, 2} of four leaves two rows and selects row 1;
                // deleting the last row leaves nothing selected.
                if(selected[0] < valueGrid.getGridModel().getNumRows()){
                    valueGrid.setSelectedRows(new int[] { selected[0] });
                }
                valueGrid.repaint();
            }
        }
        else if(ev.getSource() == copyButton){
            // Starts at the largest int so that the loop leaves the smallest selected index in it,
            // which is where the copies go.
            int lastPos = Integer.MAX_VALUE;
            int selected[] =  valueGrid.getSelectedRows(false);
            java.util.List copyList = new LinkedNodeList();
            if(selected != null && selected.length > 0){
                // All pairs are gathered before any insertion, so the selected indices still refer
                // to the unshifted list.
                for(int row = 0; row < selected.length; row++  ){
                    copyList.add(workingSheet.pairs.get(selected[row]));
                    if(selected[row] < lastPos){
                        lastPos = selected[row];
                    }
                }
                java.util.Iterator i = copyList.iterator();
                while(i.hasNext()){
                    // Copies are inserted in selection order, just above the first selected row.
                    // For example, with rows {3, 5} selected, copies land at 3 and 4, and the
                    // originals shift to 5 and 7.
                    workingSheet.pairs.add(lastPos++, new StyleSheet.StylePair((StyleSheet.StylePair)i.next()));
                }
                valueGrid.repaint();
            }
        }
        else if(ev.getSource() == moveUpButton){
            int selected[] =  valueGrid.getSelectedRows(false);
            // Selected rows already packed at the top cannot move and are skipped. For example,
            // with {0, 1, 3} selected, rows 0 and 1 are skipped, row 3 swaps with row 2, and the
            // selection becomes {0, 1, 2}.
            int skip = 0;
            for(int row = 0; row <  selected.length; row++){
                if(selected[row] == skip){
                    skip++;
                    continue;
                }
                int moveRow = selected[row];
                // A swap needs a row above it and a row index inside the pairs list.
                if(moveRow > 0 && moveRow < workingSheet.pairs.size()){
                    StyleSheet.StylePair pair = (StyleSheet.StylePair)workingSheet.pairs.get(moveRow);
                    workingSheet.pairs.set(moveRow, workingSheet.pairs.get(moveRow-1));
                    workingSheet.pairs.set(moveRow-1, pair);
                }
                selected[row]--;
            }
            valueGrid.setSelectedRows(selected);
        }
        else if(ev.getSource() == moveDownButton){
            int selected[] =  valueGrid.getSelectedRows(false);
            // This mirrors move-up, working from the bottom. For example, with five pairs and {2,
            // 4} selected, row 4 is skipped, row 2 swaps with row 3, and the selection becomes {3,
            // 4}.
            int skip = workingSheet.pairs.size()-1;
            for(int row = selected.length-1; row >=0; row--){
                if(selected[row] == skip){
                    skip--;
                    continue;
                }
                int moveRow = selected[row];
                // A swap needs a row below it to exchange with.
                if(moveRow < workingSheet.pairs.size()-1){
                    StyleSheet.StylePair pair = (StyleSheet.StylePair)workingSheet.pairs.get(moveRow);
                    workingSheet.pairs.set(moveRow, workingSheet.pairs.get(moveRow+1));
                    workingSheet.pairs.set(moveRow+1, pair);
                }
                selected[row]++;
            }
            valueGrid.setSelectedRows(selected);
            valueGrid.repaint();
        }
    }
    /**
     * toString returns the held text, so an instance shows as that text wherever it is displayed
     * as a list or combo item.
     */
    class TextPos {
        public String text;
        public String toString()
        {
            return(text);
        }
    }
    
    /**
     * Exposes the working sheet's pairs as grid rows. The grid shows one row past the last pair,
     * and editing that row appends a new pair.
     */
    class DataModel implements GridDataModel
    {
        public int getNumRows()
        {
            return(workingSheet.pairs.size());
        }
        /**
         * Here x is the row index and y is the column index.
         */
        public boolean isCellEditable( int x , int y)
        {
            // In read-only mode, only the Properties column of rows whose style is itself a
            // StyleSheet stays editable, so a nested sheet can still be opened. Here x is the row
            // index; rows past the last pair are not editable.
            if( readOnly ){
                if(x >= workingSheet.pairs.size()) return false;
                StyleSheet.StylePair p = (StyleSheet.StylePair)workingSheet.pairs.get(x);
                return (p.style instanceof StyleSheet) && y == 2;
            }
            
            // Existing rows allow editing of the condition and value columns but not the style
            // column, since styles come from the insert action.
            if(x < workingSheet.pairs.size()){
                switch(y){
                case 0:
                case 2: return(true);
                case 1: return(false);
                }
            }
            // The extra row past the last pair allows editing of the style column only; for an
            // existing row, an unknown column also lands here and returns false.
            return(y == 1);
        }
        public boolean clear(int x, int y)
        {
            return(false);
        }
        public int getNumColumns()
        {
            return( columnHeaders.length );
        }
        public Object getRowHeaderValue(int row)
        {
            return( "" );
        }
        public Object getColumnHeaderValue(int col)
        {
            if( ( col < 0 ) || ( col >= getNumColumns() ) )
            {
                return( "" );
            }
            return( columnHeaders[col].text );
        }
        public HelpInfo getColumnHeaderHelpInfo(int col)
        {
            if((col < 0) || (col >= getNumColumns()) ){
                return(null);
            }else {
                return(new HelpInfo(columnHeaders[col]));
            }
        }
        
        /**
         * Rows past the end and unknown columns give an empty string. A missing condition also
         * shows as an empty string rather than null.
         */
        public Object getCellValue(int row, int col)
        {
            Object result = "";
            if(row < workingSheet.pairs.size()){
                StyleSheet.StylePair p = (StyleSheet.StylePair)workingSheet.pairs.get(row);
                switch(col)
                {
                case 0:
                        result = p.field != null ? (Object)p.field:"";
                    break;
                case 1: result = p.style.getName();
                    break;
                case 2: result = p.style.getValue();
                    break;
                }
            }
            return( result );
        }
        public boolean setCellValue(Object obj, int row, int col)
        {
            boolean result = false;
            // Editing the extra row appends a default pair and repaints, ignores obj, and returns
            // false.
            if(row >= workingSheet.pairs.size()){
                workingSheet.pairs.add(StyleSheet.createDefaultPair());
                valueGrid.repaint();
            }else{
                StyleSheet.StylePair p = (StyleSheet.StylePair)workingSheet.pairs.get(row);
                switch(col){
                case 0:
                    // A Field sets the condition, while a String clears it; any other type leaves
                    // the condition unchanged but still reports success.
                    if(obj instanceof Field){
                        p.field = (Field)obj;
                    }else if(obj instanceof String){
                        p.field = null;
                    }
                    result =  true;
                    break;
                case 1:
                    // The style is copied so the pair owns its own instance; objects that are not
                    // a MutableStyle are ignored, yet still report success.
                    if(obj instanceof MutableStyle){
                        p.style = ((MutableStyle)obj).copy();
                    }
                    result =  true;
                    break;
                case 2:
                    // The value column hands the object straight to the pair's style, which
                    // decides how to store it.
                    p.style.setValue(obj);
                    result = true;
                    break;
                }
            }
            return(result);
        }
    }
    
    //
    // The Grid related classes
    //
    class ValueGrid extends PopupMenuGrid implements Criteria
    {
        /**
         * The grid's model is an inner DataModel that reads this dialog's workingSheet, so the
         * grid always shows the working copy.
         */
        public ValueGrid()
        {
            super(new DataModel(),null,null,false,true);
            setColumnResizeMode(2);
        }
        /**
         * Column 2 uses the style's own renderer when it has one. Column 0 draws a combo box with
         * a button. Everything else, including the extra row, falls back to the default renderer.
         */
        public GridCellRenderer getCellRenderer(int row, int column, Object data )
        {
            if(row < workingSheet.pairs.size()){
                StyleSheet.StylePair p = (StyleSheet.StylePair)workingSheet.pairs.get(row);
                if(column == 2){
                    GridCellRenderer styleRenderer = p.style.getRenderer();
                    if(styleRenderer != null) return(styleRenderer);
                }
                else if(column == 0){
                    return(new GridCellWithButtonRenderer(new GridCellComboBoxRenderer()));
                }
            }
            return(super.getCellRenderer(row, column, data));
        }
        /**
         * As a Criteria, the grid accepts only Field objects whose data type code equals 3; every
         * other object is refused.
         */
        public boolean accepts(Object obj)
        {
            if(obj instanceof Field){
                return(((Field)obj).getDataType() == 3);
            }
            return(false);
        }
        /**
         * Returns this same instance rather than a new object, so a clone shares all state with
         * the grid.
         */
        public Object clone()
        {
            return this;
        }
        
        /**
         * Column 2 is edited by whatever editor the style creates, with the default editor as a
         * fallback. Column 0 gets an expression editor bound to the pair and to this grid.
         */
        public GridCellEditor getCellEditor( int row, int column, Object obj )
        {
            if(row < workingSheet.pairs.size()){
                final StyleSheet.StylePair p = (StyleSheet.StylePair)workingSheet.pairs.get(row);
                if(column == 2){
                    GridCellEditor styleEditor = p.style.createEditor(this);
                    if(styleEditor != null) return(styleEditor);
                }
                else if(column == 0){
                    // The field provider is built from the dialog's sandbox, so the condition
                    // editor offers fields from that sandbox.
                    GridInfoFieldProvider fp = new GridInfoFieldProvider(sandbox);
                    ExpressionGridCellEditor editor = new ExpressionGridCellEditor( sandbox , fp, p, this ,new FieldBooleanData(), true){
                                @Override
                                public void onExpressionChanged(ExpressionField exp)
                                {
                                    //Dont do anything
                                }
                                
                            };
                    return editor;
                }
            }
            return(super.getCellEditor(row, column, obj));
            
        }
    } // class ValueGrid
}
