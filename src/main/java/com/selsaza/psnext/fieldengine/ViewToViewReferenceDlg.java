/*
 * Dialog that edits the pairs of a view-to-view reference field, linking fields of a view chosen
 * in the combo box (left column) to fields of the destination view (right column). The constructor
 * copies the reference's pairs into a private list, and the inner grid uses that same list as its
 * data model for reading and writing cells. The toolbar buttons insert, delete and reorder entries
 * in that list. Picking another view in the combo clears the list and refills it with
 * automatically matched fields. OK drops empty rows, requires at least one complete pair, and only
 * then writes the list, the view id and a default text back to the reference.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider.FieldPair;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

/**
 * View to View Reference Field Definition Dialog. Collect a list of field pairs for a field correspondence list.
 * The user can choose the first view, and a sub-field for the set of definitions.
 * @category View To View Reference Field
 */
public class ViewToViewReferenceDlg
       extends ExtJDialog
       implements ActionListener
{

  /**
   * Shared bundle for every dialog text, header and combo label; it is initialized before the
   * static block below, which reads it to build the headers.
   */
  public static ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("fieldengine.ViewToViewReferenceDlg");

  private static final long serialVersionUID = 1L;

  /**
   * Index 0 describes the selected view's column and index 1 the destination view's column; each
   * text is a MessageFormat pattern that gets a view name as argument {0}.
   */
  private static final GridColHeaderInfo columnHeaders[] = new GridColHeaderInfo[2];
  static {
    columnHeaders[0] = new GridColHeaderInfo(ViewToViewReferenceDlg.resourceBundle, "ToField");
    columnHeaders[1] = new GridColHeaderInfo(ViewToViewReferenceDlg.resourceBundle, "FromField");
  }

  /**
   * Grid that serves as its own data model: its rows are the dialog's pairs list, plus one
   * trailing blank row when editable, and both columns edit through a combo box.
   */
  class ViewToViewGrid
         extends PopupMenuGrid
         implements GridDataModel
  {
    private static final long serialVersionUID = 1L;

    public GridCellComboBoxRenderer renderer = new GridCellComboBoxRenderer();
    public GridCellComboBoxEditor editor = new GridCellComboBoxEditor();

    /**
     * Destination view whose fields fill the right column and are searched for automatic matches.
     */
    public ViewDefinition view;
    /**
     * Choices for the left column, reloaded each time a view is picked in the combo.
     */
    private DefaultComboBoxModel viewFields = new DefaultComboBoxModel();

    public String title;
    public String subHeader;

    /**
     * Constructor
     * @param view
     *   the view being associated, offered in the second column
     * @param rowModel
     *   row model
     * @param colModel
     *   column model
     * @param popups
     * @param gridLines
     */
    public ViewToViewGrid( ViewDefinition view, GridRowModel rowModel, GridColumnModel colModel, boolean popups, boolean gridLines ) {
      super(null, rowModel, colModel, popups, gridLines);

      // Registering itself means every cell read and write goes through the overrides below, which
      // work on the dialog's pairs list.
      setDataModel(this);
      this.view = view;
      setGridName("gridViewToView"); //$NON-NLS-1$
      this.title = ""; //$NON-NLS-1$
      // Fills the right header's pattern with the destination view's name, so {0} becomes that
      // name, for example Orders.
      this.subHeader = MessageFormat.format(ViewToViewReferenceDlg.getColumnHeaders()[1].text, view.getName());
    }

    /**
     * Set the field selection
     * @param o
     *   an instance of ViewDefinition containing the set of view fields to choose from.
     */
    public void setViewFields( Object o ) {
      // Old choices are removed first so switching views never mixes fields of two views.
      viewFields.removeAllElements();

      // Any other argument, null included, leaves the left column with no choices and a blank
      // header.
      if (o instanceof ViewDefinition) {
        ViewDefinition vd = (ViewDefinition)o;
        Iterator i = vd.copyViewFields().iterator();
        while (i.hasNext()) {
          viewFields.addElement(i.next());
        }

        title = MessageFormat.format(ViewToViewReferenceDlg.getColumnHeaders()[0].text, vd.getName());
      }
      else {
        this.title = ""; //$NON-NLS-1$
      }

      // Without existing pairs, pre-fill with matching fields and primary keys
      if (pairs.isEmpty()){
        // Pre-filling only happens when the list is empty. When the dialog opens, that means the
        // reference had no pairs. After a combo change, the listener empties the list first, so
        // pairs are rebuilt for the new view.
        for (int i = 0; i < viewFields.getSize(); i++) {       
          ViewField leftField = (ViewField)viewFields.getElementAt(i);
          ViewField rightField = findMatchingField(leftField);
          // An unmatched left field is still kept if its column is a primary key, giving a pair
          // with a null right side; unmatched non-key fields get no row.
          if (rightField != null || leftField.getColumn().isPrimaryKey()) {
             pairs.add( new ViewFieldListProvider.FieldPair(leftField, rightField) );
          }
        }
      }

      // Repaints all cells so the new header title and any pre-filled rows appear.
      refreshCells(-1, -1, -1, -1);
    }

    /**
     * Return the field of this grid's view that corresponds to the given field
     * @param vf
     *   a view field of the selected view
     * @return
     *   a view field of this grid's view with the same name and field type, or <tt>null</tt>
     */
    public ViewField findMatchingField( ViewField vf ) {
      ViewField dest;

      // Fields whose id is 99 never get a match, and null is returned for them.
      if (vf.getFieldId() != 99) {
        String name = vf.getColumn().getUnquotedName();
        Iterator i = view.copyViewFields().iterator();
        while (i.hasNext()) {
          dest = (ViewField) i.next();
          // Matching is by unquoted column name, and the first name hit decides: if its field type
          // differs, null is returned without searching further.
          if (name.equals(dest.getColumn().getUnquotedName())) {
            return dest.getFieldType() == vf.getFieldType() ? dest : null;
          }
        }
      }
      return null;
    }

    @Override
    public void configureRendererWithValue( int r, int c, GridCellRendererInfo rendererInfo, Object o ) {
       super.configureRendererWithValue(r, c, rendererInfo, o);
       // Primary-key columns show a key icon; every other value, including the empty string of
       // blank cells, gets an empty 16x16 icon.
       if (o instanceof ViewField && ((ViewField)o).getColumn() != null && ((ViewField)o).getColumn().isPrimaryKey() ) {
         rendererInfo.setIcon(ImageUtil.loadIcon("key.png")); //$NON-NLS-1$
       }
       else {
         rendererInfo.setIcon(ImageUtil.loadIcon("empty16x16.png")); //$NON-NLS-1$
       }
    }

    @Override
    public GridCellEditor getCellEditor( int rowIndex, int columnIndex, Object value ) {
      // A single editor instance serves both columns, and its model is swapped on each call. The
      // left column shares viewFields, while the right column gets a fresh model built from the
      // destination view each time.
      if (columnIndex == 0) {
        editor.setModel(viewFields);

      }
      else if (columnIndex == 1) {
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        Iterator it = view.copyViewFields().iterator();
        while (it.hasNext()) {
          ViewField vf = (ViewField)it.next();
          model.addElement(vf);
        }
        editor.setModel(model);
      }
      return editor;
    }

    @Override
    public GridCellRenderer getCellRenderer( int rowIndex, int columnIndex, Object value ) {
      return renderer;
    }

    @Override
    public boolean isCellEditable( int rowIndex, int columnIndex ) {
      // readOnly is the dialog's flag, so a read-only dialog blocks every cell.
      if (readOnly) {
        return false;
      } 
      else if (columnIndex == 1) {
        // A right cell can be edited only on an existing row that already has a left field. The
        // trailing blank row's right cell therefore stays locked until a left field is chosen.
        if (viewFields.getSize() > 0 && rowIndex < pairs.size()) {
          FieldPair fp = (FieldPair)pairs.get(rowIndex);
          return fp != null && fp.left != null;
        }
        return false;
      }
      else {
        return true;
      }
    }

    @Override
    public int getNumRows() {
      // With 3 pairs and editing allowed this gives 4 rows, the last one blank; writing into it
      // creates a fourth pair.
      return pairs.size() + (readOnly ? 0 : 1);
    }

    @Override
    public boolean clear( int rowIndex, int columnIndex ) {
      // Refusing to clear keeps cells from being blanked; rows go away only through the delete
      // button.
      return false;
    }

    @Override
    public int getNumColumns() {
      return 2;
    }

    @Override
    public Object getRowHeaderValue( int index ) {
      return ""; //$NON-NLS-1$      
    }

    @Override
    public Object getColumnHeaderValue( int index ) {
      if (index == 0) {
        return title;
      }
      else if (index == 1) {
        return subHeader;
      }
      return null;
    }

    @Override
    public HelpInfo getColumnHeaderHelpInfo( int index ) {
      // Help comes from the same header infos used for the titles, so only indexes 0 and 1 have
      // help.
      if (index >= 0 && index < getNumColumns()) {
        return new HelpInfo(ViewToViewReferenceDlg.getColumnHeaders()[index]);
      }
      return null;
    }

    @Override
    public Object getCellValue( int r, int c ) {
      // The trailing blank row and any null side of a pair display as an empty string.
      if (r < pairs.size()) {  
        FieldPair fp = (FieldPair)pairs.get(r);
        if (c == 0 && fp.left != null) { 
          return fp.left;
        }
        else if (c == 1 && fp.right != null) {
          return fp.right;
        }
      }
      
      return ""; //$NON-NLS-1$
    }

    @Override
    public boolean setCellValue( Object value, int r, int c ) {
      // A null value changes nothing and reports false.
      if (value != null) {
        FieldPair fp;
        // Writing into the blank last row, where r equals the list size, adds a new pair at that
        // index. The row count then grows by one and a new blank row follows it.
        if (r >= pairs.size()) {
          fp = new FieldPair();
          pairs.add( r, fp);
          ((ViewToViewGrid) grid).repaint();
        }
        else {
          fp = (FieldPair)pairs.get(r);
        }  
        
        if (c == 0) {
          // The value is cast to ViewField, which holds because both editor models are filled only
          // with view fields.
          fp.left = (ViewField)value;
        }
        else if (c == 1) {
          fp.right = (ViewField)value;
        }
        return true;
      }

      return false;
    }
  }



  //==============================================================================// 
  //=== Class ViewToViewReferenceDlg                                             ===//
  //==============================================================================// 
  private List pairs;
  /**
   * Set only when OK passes validation; callers read it through getFieldData.
   */
  private boolean confirmed;
  /**
   * When true, the toolbar and OK button are left out, cancel reads Close, and no cell is
   * editable.
   */
  private boolean readOnly;

  /**
   * Reference being edited; it is changed only when OK succeeds.
   */
  public ViewFieldListProvider.ViewToViewReferenceField reference;
  public Sandbox sandbox;
  private ViewToViewGrid grid;
  private ExtJLabel associationLabel = new ExtJLabel();
  private ExtJComboBox viewCombo = new ExtJComboBox();

  private ExtJToolBar toolBar = new ExtJToolBar();
  private ExtJButton insertButton = new ExtJButton();
  private ExtJButton deleteButton = new ExtJButton();
  private ExtJButton moveUpButton = new ExtJButton();
  private ExtJButton moveDownButton = new ExtJButton();

  private JPanel buttonPanel = new JPanel();
  private ExtJButton cancelButton = new ExtJButton();
  private ExtJButton okButton = new ExtJButton();
  private ExtJButton helpButton = new ExtJButton();

  /**
   * Create a View To View Reference - Field Definition dialog
   * @param sandbox
   */
  public ViewToViewReferenceDlg( Sandbox sandbox, Vector views, ViewDefinition destination, ViewFieldListProvider.ViewToViewReferenceField field, boolean readOnly) {

    super(Client.getMainFrame(), ViewToViewReferenceDlg.resourceBundle, "View_To_View_Reference_Field", true); //$NON-NLS-1$

    reference = field;
    this.sandbox = sandbox; 
    // A new LinkedList is made so inserts, deletes and moves here do not alter the list that
    // getPairs returned.
    this.pairs = new LinkedList(field.getPairs());
    confirmed = false;
    this.readOnly = readOnly;

    try {
      buildLayout(views, destination);
    }
    catch (Exception e) {
      // Layout failures are reported instead of thrown, so construction still goes on to the steps
      // below.
      ErrorProcessing.reportWithContext(e, "Initialization error in ViewToViewReferenceDlg"); //$NON-NLS-1$
    }
    grid.setSelectionMode(2);
    // Fixed initial size of 500 by 300 pixels.
    setSize(500, 300);

    // Listen for button presses
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    helpButton.addActionListener(this);
    insertButton.addActionListener(this);
    deleteButton.addActionListener(this);
    moveUpButton.addActionListener(this);
    moveDownButton.addActionListener(this);
  }

  /**
   * Initialize the UI layout
   * @param views
   * @param currentView
   * @throws Exception
   */
  private void buildLayout( Vector views, ViewDefinition currentView ) throws Exception {

    ExtAction actionInsert = new ExtAction(resourceBundle, "", "InsertBefore_Tip", ImageUtil.getImageIcon("insertbefore.png") ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    actionInsert.setPrimaryText("tbactionInsertRowBeforeDialog");
    insertButton.installAction(actionInsert);

    ExtAction actionUp = new ExtAction(resourceBundle, "", "ArrowUp_Tip", ImageUtil.getImageIcon("arrowup.png") ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    actionUp.setPrimaryText("tbactionMoveRowUpDialog");
    moveUpButton.installAction(actionUp);

    ExtAction actionDown = new ExtAction(resourceBundle, "", "ArrowDown_Tip", ImageUtil.getImageIcon("arrowdown.png") ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    actionDown.setPrimaryText("tbactionMoveRowDownDialog");
    moveDownButton.installAction(actionDown);

    ExtAction actionDelete = new ExtAction(resourceBundle, "", "Delete_Tip", ImageUtil.getImageIcon("delete.png") ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    actionDelete.setPrimaryText("tbactionDeleteRowDialog");
    deleteButton.installAction(actionDelete);

    // The grid gets the destination view; the dialog's pairs list is reached through the outer
    // instance, not passed in.
    grid = new ViewToViewGrid(currentView, null, null, false, true);

    getContentPane().setLayout(new ExtGridBagLayout());

    // The label names the destination view, the same view offered in the grid's right column.
    associationLabel.setFormattedText(resourceBundle, "Associating_0_with", new Object[] { currentView.getName() } ); //$NON-NLS-1$

    grid.setBorder(BorderFactory.createLoweredBevelBorder());
    
    toolBar.setRequestFocusEnabled(false);
    toolBar.setBorderPainted(false);
    toolBar.setFloatable(false);
    toolBar.add(insertButton);
    toolBar.add(deleteButton);
    toolBar.addSeparator();
    toolBar.add(moveUpButton);
    toolBar.add(moveDownButton);

    // In read-only mode this button reads Close and, with Help, is the only button shown.
    cancelButton.setBundleText(resourceBundle, readOnly ? "Close" : "Cancel"); //$NON-NLS-1$ //$NON-NLS-2$
    okButton.setBundleText(resourceBundle, "OK"); //$NON-NLS-1$
    helpButton.setBundleText(resourceBundle, "Help"); //$NON-NLS-1$

    // Pressing Enter activates OK.
    this.getRootPane().setDefaultButton(okButton);

    // The Vector constructor preselects the first view when the list is non-empty, so the first
    // view is used if no internal id equals reference.viewId.
    DefaultComboBoxModel model = new DefaultComboBoxModel(views);
    ViewDefinition vd; 
    for (int i = 0; i < model.getSize(); i++) {
      vd = (ViewDefinition)model.getElementAt(i);
      if (vd.getInternalId() == reference.viewId) {
        model.setSelectedItem(vd);
        break;
      }
    }

    // The first fill and setModel both happen before the listener below is attached, so the pairs
    // loaded from the reference survive; only later user choices clear them.
    if ((model.getSelectedItem()) != null) {
      grid.setViewFields(model.getSelectedItem());
    }
    viewCombo.setBundle(resourceBundle, "cbDestinationVFDP"); //$NON-NLS-1$
    viewCombo.setModel(model);
    viewCombo.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed( ActionEvent e ) {
        // Clear any cached data!
        pairs.clear();
        // Because the list was just emptied, setViewFields pre-fills automatic matches for the
        // newly chosen view.
        grid.setViewFields(viewCombo.getSelectedItem());
      }});

    // Row 0 holds the label and combo, row 1 the toolbar (editable mode only), row 2 the grid,
    // which takes all extra space through its 1.0 weights, and row 5 the buttons.
    getContentPane().add(associationLabel, new GridBagConstraints(0,0,1,1,0.0,0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6,6,6,3), 0,0));
    getContentPane().add(viewCombo, new GridBagConstraints(1,0,1,1,0.0,0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6,6,6,3), 0,0));
    if (!readOnly) {
      getContentPane().add(toolBar, new GridBagConstraints(0,1,2,1,0.0,0.0
                      ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6,6,6,6), 0,0));
    }
    getContentPane().add(this.grid, new GridBagConstraints(0, 2,2,1,1.0,1.0
        ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0,6,6,6), 0,0));
    getContentPane().add(buttonPanel, new GridBagConstraints(0,5,2,1,0.0,0.0
        ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6,6,6,6), 0,0));
    if (!readOnly) {
      buttonPanel.add(okButton, null);
    }
    buttonPanel.add(cancelButton, null);
    buttonPanel.add(helpButton, null);
  }

  /**
   * overrides the show method to set focus
   */
  @Override
  public void show() {
    // Focus is requested before super.show because show on a modal dialog does not return until
    // the dialog closes.
    grid.requestFocus();
    super.show();
  }
  
  /**
   * Whether the dialog was confirmed
   * @return <tt>true</tt> if the user committed their changes
   */
  public boolean getFieldData() {
    // True only after OK succeeded; cancel, close and failed validation leave it false.
    return confirmed;
  }


  /**
   * Handle the button press events
   * @param e
   */
  @Override
  public void actionPerformed( ActionEvent e ) {
    if (e.getSource() == okButton) {
      // Drop empty rows; at least one complete field mapping is required
      int vid = 0;
      ViewFieldListProvider.FieldPair fp;
      for (Iterator it = pairs.iterator(); it.hasNext(); ) {
        fp = (ViewFieldListProvider.FieldPair) it.next();
        if (fp.left == null && fp.right == null) {
          it.remove();
        }
        else if (fp.left != null && fp.right != null) {
          vid = fp.left.getProviderId();
        }
      }

      // With no complete pair, a notice is shown and the dialog stays open, with fully empty rows
      // already removed.
      if (vid == 0) {
        MessageDialog.showNotice(resourceBundle, "You_must_have_at_least_one");
      }
      else {
        if (reference != null) {
          reference.setPairs(pairs);
          ViewDefinition vd = (ViewDefinition)viewCombo.getSelectedItem();
          // Default text is the selected view's name in brackets, for example [Orders].
          reference.setDefaultText(MessageFormat.format("[{0}]", vd.getName())); //$NON-NLS-1$
          // This id is compared with each view's internal id the next time the dialog opens, to
          // preselect the view.
          reference.viewId = vid;
        }
        confirmed = true;
        dispose();
      }
    }

    else if (e.getSource() == cancelButton) {
      dispose();
    }
    else if (e.getSource() == helpButton) {
      openHelp("dlgViewToViewReferenceFieldDefinition");
    }

    else if (e.getSource() == insertButton) {
      // The insert goes before the current row. If that row is the blank last row, where r equals
      // the size, the pair is appended. A negative current row is clamped to 0, so the insert goes
      // to the top.
      int r = grid.getCurrentRow();
      if (r == pairs.size()) {
        pairs.add(new ViewFieldListProvider.FieldPair());            
      }
      else {
        pairs.add(Math.max(r,0), new ViewFieldListProvider.FieldPair());
      }
      grid.repaint();
    }
    else if (e.getSource() == deleteButton) {
      // Selected rows are handled from the last one back, so each removal does not shift rows
      // still waiting to be removed; indexes at or past the list size (the blank row) are skipped.
      int[] rows = grid.getSelectedRowIndices(true);
      for (int i = rows.length - 1; i >= 0; i--) {
        if (rows[i] < pairs.size()) {
          pairs.remove(pairs.get(rows[i]));
        }
      }
      grid.repaint();
    }
    else if (e.getSource() == moveUpButton) {
      int r = grid.getCurrentRow();
      // Only real rows below the first can move up, and the current row then follows the moved
      // pair.
      if (r > 0 && r < pairs.size()) {
        Object o = pairs.remove(r);
        pairs.add(r - 1, o);
        grid.setCurrentRow(r - 1);
        grid.updateSelection();
        grid.repaint();
      }
    }
    else if (e.getSource() == moveDownButton) {
      int r = grid.getCurrentRow();
      // The last pair and the blank row never move down; with 3 pairs, r = 1 moves that pair to
      // index 2, while r = 2 is ignored.
      if (r >= 0 && r < pairs.size() -1) {
        Object o = pairs.remove(r);
        pairs.add(r + 1, o);
        grid.setCurrentRow(r + 1);
        grid.updateSelection();        
        grid.repaint();
      }
    }
  }

  /**
   * Static accessors hand other code the dialog's private state; getPairs returns the live list
   * the grid edits, not a copy.
   */
  public static List getPairs( ViewToViewReferenceDlg x ) {
    return x.pairs;
  }

  public static ExtJComboBox getViewCombo( ViewToViewReferenceDlg x ) {
    return x.viewCombo;
  }

  public static ViewToViewGrid getGrid( ViewToViewReferenceDlg x ) {
    return x.grid;
  }

  /**
   * Returns the shared static header array used by every dialog instance.
   */
  public static GridColHeaderInfo[] getColumnHeaders() {
    return columnHeaders;
  }

  public static boolean isReadOnly( ViewToViewReferenceDlg x ) {
    return x.readOnly;
  }

}
