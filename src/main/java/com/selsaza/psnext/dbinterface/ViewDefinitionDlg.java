/*
 * Lets the user create or edit a view definition as a modal dialog, working on a copy so that the
 * definition passed in is never changed. The dialog builds a toolbar and OK, Cancel or Close, and
 * Help buttons around a FieldTableViewPanel, and OK ends the dialog only when the panel's save()
 * accepts the input and sets accepted. The panel holds the name, table name, base record and
 * domain controls, plus check boxes that add or remove groups of ID, workflow, UDB and unique ID
 * columns. Its FieldViewGrid is at once the grid, its own twelve-column data model and a selection
 * listener, and it maps each row onto one ViewField. Every inner class shares the outer fields
 * viewDefinition, viewFields and readOnly. viewFields is the edited column list; it is copied back
 * into the definition only by save() and, for the time its dialog is open, by the associate
 * action.
 */
package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldListModel;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.ViewField;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.fieldengine.ViewToViewReferenceDlg;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.CalendarDialog;
import com.selsaza.psnext.framework.NamedItemListDialog;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ExpressionEditDialog;
import com.selsaza.psnext.setup.ViewDefinitionsPanel;
import com.selsaza.psnext.spreadsheet.GridCellCheckBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.EditableNamedItemList;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FocusOwnerProvider;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MutableNamedItem;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.TextAreaDialog;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.workflow.WorkFlowStateVoteField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.Types;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialog for creating or editing a view definition: its name, table name, base
 * record, domain and columns.
 */
public class ViewDefinitionDlg
  extends ExtJDialog
{
  private static final long         serialVersionUID = 1L;

  /**
   * Static and public so that the static getViewTypeName, the static header table and every inner
   * class resolve their labels from the same bundle.
   */
  public static ResourceBundle      resources        = ExtResourceBundle
                                                         .getBundle("dbinterface.ViewDefinitionDlg"); //                ->INTERNATIONALIZED<-

  /**
   * Filled once by the static initializer at the end of the class, with one entry per grid column;
   * index i labels model column i in the grid's switch statements.
   */
  private static final GridColHeaderInfo[] columnHeaders;

  /**
   * Set to false in the constructor and to true only by the OK handler after save() succeeds, so
   * closing through Cancel, Close or the window leaves it false.
   */
  public boolean                    accepted;

  /**
   * Gets its buttons from FieldTableViewPanel.setupActions, which is the only code here that adds
   * actions to it.
   */
  private ExtJToolBar               toolBar          = new ExtJToolBar();

  /**
   * Working copy being edited. For an existing view it is built with the copy constructor; for a
   * new one it is constructed with the value 1, and isNewView is set.
   */
  public ViewDefinition             viewDefinition;

  /**
   * Edited column list, one ViewField per grid row in display order. The check boxes and the
   * insert, delete and move actions change this list only; save() and AssociateAction copy it into
   * viewDefinition by clearing that list and calling addViewFields.
   */
  public List                       viewFields;

  /**
   * Fixed at construction. It disables the form controls, hides OK, and limits grid editing to the
   * comment column.
   */
  public boolean                    readOnly;
  
  /**
   * When true, removing the unique ID column through its check box or through Delete skips the
   * confirmation question.
   */
  public boolean                    isNewView = false;

  /**
   * Domain names fetched from the server in initialize(). The combo lists them after the None
   * entry, and isDomainName checks typed domains against them.
   */
  public List                       domainNames;

  /**
   * Creates a new view definition dialog.
   * 
   * @param sandbox
   *          the current sandbox
   * @param vd
   *          the view definition to edit, or null for a new one
   * @param readOnlyMode
   *          true to initiate in read only mode
   */
  public ViewDefinitionDlg(final Sandbox sandbox, final ViewDefinition vd, final boolean readOnlyMode)
  {
    // Modal dialog owned by the client's base frame, so the caller's show() returns only after
    // dispose().
    super(Client.getBaseFrame(), resources.getString("View_Definition"), true); //        ->INTERNATIONALIZED<-
    setName("dlgViewDefinition");
    this.readOnly = readOnlyMode;

    if (vd != null)
    {
      // work on a copy of the given definition
      viewDefinition = new ViewDefinition(vd);
    }
    else
    {
      // A new definition has no name or table name, so initialize() later fills both text fields
      // from getViewTypeName.
      viewDefinition = new ViewDefinition(1);
      isNewView = true;
    }
    // Edits go to this separate list. The definition's own column list is replaced only when
    // save() succeeds or while the view-to-view relationships dialog is open.
    viewFields = viewDefinition.copyViewFields();
    accepted = false;
    try
    {
      getContentPane().setLayout(new BorderLayout());

      toolBar.addSeparator();
      toolBar.setRequestFocusEnabled(false);
      toolBar.setBorderPainted(false);
      toolBar.setFloatable(false);

      // Must be created after viewDefinition and viewFields are set, because its constructor runs
      // initialize(), which reads both to fill the controls and the grid.
      final FieldTableViewPanel fieldPanel = new FieldTableViewPanel(sandbox);

      // Only the toolbar receives the actions; the null menus skip those branches of setupActions,
      // and a null focus owner is passed to the actions that take one.
      fieldPanel.setupActions(null /* focusOwnerProvider */, toolBar,
        null /* fileMenu */, null /* fieldMenu */, null /* insertMenu */);

      final ExtJButton cancelButton = new ExtJButton();
      final ExtJButton okButton = new ExtJButton();
      final ExtJButton buttonHelp = new ExtJButton();
      final JPanel okCancelPanel = new JPanel();

      // In read-only mode there is nothing to save, so OK is hidden and Cancel is relabelled Close
      // and becomes the default button.
      if (readOnlyMode)
      {
        okButton.setVisible(false);
        cancelButton.setBundleText(resources, "Close"); //                      ->INTERNATIONALIZED<-
        getRootPane().setDefaultButton(cancelButton); // set this as the default
        // button
      }
      else
      {
        cancelButton.setBundleText(resources, "Cancel"); //                      ->INTERNATIONALIZED<-
        okButton.setBundleText(resources, "OK"); //                          ->INTERNATIONALIZED<-
        getRootPane().setDefaultButton(okButton); // set this as the default button
      }
      buttonHelp.setBundleText(resources, "Help"); //                      ->INTERNATIONALIZED<-
      // Disposes without touching accepted, so edits made in the copy are simply dropped.
      cancelButton.addActionListener(new java.awt.event.ActionListener()
      {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent evt)
        {
          dispose();
        }
      });
      okButton.addActionListener(new java.awt.event.ActionListener()
      {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent evt)
        {
          // save() shows its own message and returns false on invalid input, which keeps the
          // dialog open with the user's edits intact.
          if (fieldPanel.save())
          {
            accepted = true;
            dispose();
          }
        }
      });
      buttonHelp.addActionListener(new java.awt.event.ActionListener()
      {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent evt)
        {
          openHelp("dlgViewDefinition");
        }
      });
      okCancelPanel.setLayout(new ExtGridBagLayout());
      getContentPane().add(okCancelPanel, BorderLayout.SOUTH);
      // Column 0 holds an empty label with horizontal weight 1.0; it takes all the spare width and
      // so pushes OK, Cancel and Help to the right edge.
      okCancelPanel.add(
        new JLabel(),
        new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
          GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
      okCancelPanel.add(okButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
      okCancelPanel.add(cancelButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
      okCancelPanel.add(buttonHelp, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

      getContentPane().add(toolBar, BorderLayout.NORTH);
      getContentPane().add(fieldPanel, BorderLayout.CENTER);
      getContentPane().add(okCancelPanel, BorderLayout.SOUTH);

      // After packing to preferred sizes, the width is scaled by 1.2 and the height is set to 0.7
      // of the packed width; a packed width of 800 gives a 960 by 560 dialog.
      pack();
      final Dimension size = getSize();
      setSize((int) (size.getWidth() * 1.2), (int) (size.getWidth() * .7));
    }
    catch (final Exception ex)
    {
      // A failure while building the dialog is reported and the constructor still returns, so a
      // partly built dialog can be shown.
      ErrorProcessing
        .reportWithContext(ex, "Initialization error in ViewDefinitionDlg");
    }
  }

  /**
   * Indicates whether the dialog was closed with OK.
   * 
   * @return true if the changes were accepted
   */
  public boolean getFieldData()
  {
    return (accepted);

  }

  /**
   * @return the viewDefinition
   */
  public ViewDefinition getViewDefinition()
  {
    // Returns the working copy, not the object given to the constructor. Its name, table, domain
    // and columns are updated only by a successful save().
    return viewDefinition;
  }

  /** @return true if the changes were accepted (see {@link #getFieldData()}) */
  public boolean isAccepted()
  {
    return accepted;
  }

  /**
   * Indicate whether the dialog was open in read-only mode
   */
  public boolean isReadOnly()
  {
    return readOnly;
  }

  /**
   * Builds the expression entry that configureFieldList puts at the head of the basis-field list,
   * using the given provider and showing defaultText until an expression is entered.
   */
  public static ExpressionField createExpressionField(Sandbox sandbox, String defaultText,
    int providerId)
  {
    ExpressionField expressionField =
      new ExpressionField(sandbox, providerId, -103,
        2, FieldDataOperator.getParentOperator());
    expressionField.setDefaultText(defaultText);
    return expressionField;
  }

  /**
   * Nine type ids have their own resource keys. Any other id is looked up in
   * FieldListProvider.providerNames, joined with the localized "View" suffix and passed through
   * Util.toDisplayName; an id beyond that array throws ArrayIndexOutOfBoundsException.
   */
  public static String getViewTypeName(int typeId)
  {
    switch (typeId)
    {
    case 1:
      return resources.getString("ProjectView"); //        ->INTERNATIONALIZED<-
    case 2:
      return resources.getString("TaskView"); //           ->INTERNATIONALIZED<-
    case 4:
      return resources.getString("TaskStepView"); //       ->INTERNATIONALIZED<-
    case 5:
      return resources.getString("LaborAsgnView"); //      ->INTERNATIONALIZED<-
    case 6:
      return resources.getString("ResourceView"); //       ->INTERNATIONALIZED<-
    case 11:
      return resources.getString("CostView"); //           ->INTERNATIONALIZED<-
    case 12:
      return resources.getString("CostItemAsgnView"); //   ->INTERNATIONALIZED<-
    case 14:
      return resources.getString("TimesheetView"); //      ->INTERNATIONALIZED<-
    case 19:
      return resources.getString("PortfolioView"); //      ->INTERNATIONALIZED<-
    default:
      return Util.toDisplayName(FieldListProvider.providerNames[typeId]
        +  resources.getString("View"));
    }
  }

  /**
   * Class used to present field information and allow the user to modify it.
   */
  public class FieldTableViewPanel
    extends JPanel
  {
    private static final long serialVersionUID = 1L;
    
    /**
     * The insert action.
     */
    private ExtAction insertAction = null;

    /**
     * The Delete action.
     */
    private ExtAction deleteAction;

    /**
     * The move down action.
     */
    private ExtAction moveDownAction;

    /**
     * The move up action.
     */
    private ExtAction moveUpAction;

    /**
     * The Show ACL action.
     */
    private ExtAction showAclAction;

    /**
     * Opens the view-to-view relationships list for this view. Like the other actions it is
     * created once by setupActions.
     */
    private ExtAction associateAction;

    /**
     * The panel for the fields.
     */
    private FieldViewGrid     fieldGrid;

    private ExtJLabel         nameLabel          = new ExtJLabel();

    /**
     * Edited view name; save() trims it and checks that it is unique among the sandbox's view
     * definitions.
     */
    private ExtJTextField     nameField          = new ExtJTextField();

    private ExtJLabel         tableNameLabel     = new ExtJLabel();

    /**
     * Edited table name; save() passes changed names through ViewDefinition.makeSafeTableName
     * before it accepts them.
     */
    private ExtJTextField     tableNameField     = new ExtJTextField();

    private ExtJLabel         baseRecordLabel    = new ExtJLabel();

    /**
     * Base record chooser listing provider names. onBaseRecordSelected finds the selected name's
     * index in providerNames and uses that index as the new view type.
     */
    private ExtJComboBox      parentCategoryCombo    = new ExtJComboBox();

    private ExtJLabel         domainLabel        = new ExtJLabel();

    /**
     * Entry 0 is the localized None text and the server domains follow. The combo becomes editable
     * when the stored domain matches no entry.
     */
    private ExtJComboBox      domainCombo        = new ExtJComboBox();

    /**
     * Checked while the view has an internal ID column. Toggling it adds the default ID columns or
     * removes every internal ID column.
     */
    private ExtJCheckBox      addIntIdCheck      = new ExtJCheckBox();

    private ExtJCheckBox      addExtIdCheck      = new ExtJCheckBox();

    /**
     * Sets the primary key flag of every internal and external ID column at once; it is enabled
     * only while at least one of the two ID boxes is checked.
     */
    private ExtJCheckBox      useIdKeysCheck     = new ExtJCheckBox();

    private ExtJCheckBox      addUniqueIdCheck    = new ExtJCheckBox();

    /**
     * Saved as the definition's locked flag, and only when hasIdPairing() also holds; it is
     * cleared and disabled whenever no pairing exists.
     */
    private ExtJCheckBox      copyRecordsCheck        = new ExtJCheckBox();

    private ExtJCheckBox      addWorkflowCheck         = new ExtJCheckBox();

    private ExtJCheckBox      addUdbCheck         = new ExtJCheckBox();

    /**
     * Assigned by initialize() and used for provider lookups, view name uniqueness and the
     * creation of new columns.
     */
    public Sandbox          sandbox;

    /**
     * Becomes true at the end of the first initComponents() call; it keeps the layout from being
     * built twice and lets updateActionStates run only after that.
     */
    private boolean           initialized        = false;

    /**
     * Every check box handler does nothing while this is false; updateCheckBoxes clears it while
     * it sets the boxes, so syncing them cannot add or remove columns.
     */
    private boolean           listenersActive    = true;

    /**
     * Creates the field panel with its grid and initializes it for the given
     * sandbox.
     */
    public FieldTableViewPanel(Sandbox sandbox)
    {
      // The grid must exist before initialize(), since initComponents() adds it to the layout and
      // initialize() then calls its layoutColumns().
      fieldGrid = new FieldViewGrid();
      initialize(sandbox);
    }

    /**
     * Returns the outer dialog's shared list itself, so changes through it are seen by the grid
     * and by save().
     */
    public List getViewFields()
    {
      return viewFields;
    }
    
    /**
     * Associates the FieldTableViewPanel with the specified sandbox and creates
     * the GUI components.
     */
    public void initialize(Sandbox sandbox)
    {
      this.sandbox = sandbox;
      try
      {
        // Builds the components and layout first; the enabling and filling steps below work on
        // those components.
        initComponents();

        nameLabel.setEnabled(!isReadOnly());
        nameField.setEditable(!isReadOnly());

        tableNameLabel.setEnabled(!isReadOnly());
        tableNameField.setEditable(!isReadOnly());

        baseRecordLabel.setEnabled(!isReadOnly());
        parentCategoryCombo.setEnabled(!isReadOnly());
        // Subset of providers offered as base records. Because the chosen name is matched back to
        // its index in providerNames, sorting the names for display leaves the mapping intact.
        String[] baseGridItems =
        {
          FieldListProvider.providerNames[0],
          FieldListProvider.providerNames[1],
          FieldListProvider.providerNames[2],
          FieldListProvider.providerNames[5],
          FieldListProvider.providerNames[19],
          FieldListProvider.providerNames[12],
          FieldListProvider.providerNames[14],
          FieldListProvider.providerNames[4],
          FieldListProvider.providerNames[6],
          FieldListProvider.providerNames[10],
          FieldListProvider.providerNames[11],
          FieldListProvider.providerNames[17],
          FieldListProvider.providerNames[22]
        };

        Arrays.sort(baseGridItems);

        DefaultComboBoxModel comboGridModel = (DefaultComboBoxModel) parentCategoryCombo.getModel();
        for (int j = 0; j < baseGridItems.length; j++)
          comboGridModel.addElement(baseGridItems[j]);

        // Selecting the current type before the listener below is attached keeps this initial
        // selection from calling onBaseRecordSelected.
        parentCategoryCombo.setSelectedItem(FieldListProvider.providerNames[viewDefinition.getType()]);

        parentCategoryCombo.addActionListener(new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent e)
          {
            onBaseRecordSelected(e);
          }
        });

        domainLabel.setEnabled(!isReadOnly());
        domainCombo.setEnabled(!isReadOnly());
        DefaultComboBoxModel comboModel = (DefaultComboBoxModel) domainCombo.getModel();
        // Domains are fetched from the server each time the panel is initialized, using the
        // current session and request header.
        domainNames = ViewDefinitionsPanel.fetchServerDomains(Util.getSessionData(), Util.getDBReqHeader());

        // Index 0 stands for no domain; initialize() and save() both rely on that position and on
        // this exact localized text.
        comboModel.addElement(resources.getString("_None_")); //       ->INTERNATIONALIZED<-
        for (String name : (List<String>) domainNames)
          comboModel.addElement(name);

        // Attached before the domain selection below, so that selection calls onDomainSelected,
        // whose body is empty.
        domainCombo.addItemListener(new ItemListener()
        {
          @Override
          public void itemStateChanged(ItemEvent e)
          {
            onDomainSelected(e);
          }
        });

        addIntIdCheck.setEnabled(!isReadOnly());
        addExtIdCheck.setEnabled(!isReadOnly());
        addUniqueIdCheck.setEnabled(!isReadOnly());
        addWorkflowCheck.setEnabled(!isReadOnly());
        addUdbCheck.setEnabled(!isReadOnly());
        copyRecordsCheck.setEnabled(!isReadOnly());

        // Shown as checked only when the stored definition is locked and the columns still form an
        // ID pairing.
        copyRecordsCheck.setSelected(viewDefinition.isLocked() && hasIdPairing());

        // An empty table name defaults to the localized name of the view type, and an empty view
        // name then defaults to the table name; onBaseRecordSelected later treats equal texts as
        // defaults.
        if (viewDefinition.getTableName() != null && viewDefinition.getTableName().length() > 0)
          tableNameField.setText(viewDefinition.getTableName());
        else
          tableNameField.setText(getViewTypeName(viewDefinition.getType()));

        if (viewDefinition.getName() != null && viewDefinition.getName().length() > 0)
          nameField.setText(viewDefinition.getName());
        else
          nameField.setText(tableNameField.getText());

        // The domain override is kept in the definition's comment.
        if (viewDefinition.getComment() != null && viewDefinition.getComment().length() > 0)
        {

          // When the stored text matches no listed domain, the selection stays on the None entry
          // at index 0. The combo is then made editable with the stored text in its editor, and
          // save() reads that editor text.
          domainCombo.setSelectedItem(viewDefinition.getComment());
          if (domainCombo.getSelectedIndex() == 0)
          {
            domainCombo.setEditable(true);
            domainCombo.getEditor().setItem(viewDefinition.getComment());
          }
        }
        else
        {
          domainCombo.setSelectedIndex(0);
        }

        // Column widths are enforced after the grid is in the layout, then the check boxes are set
        // from the starting columns, including the unique ID box.
        fieldGrid.layoutColumns(); 
        updateCheckBoxes(true);
      }
      catch (Exception e)
      {
        ErrorProcessing.reportWithContext(e,
          "Cannot initialize Approval Update Tab");
        e.printStackTrace();
      }
    }

    /**
     * Compares ignoring case, so "sales" is accepted when the server lists "Sales"; an empty
     * domain list accepts nothing.
     */
    private boolean isDomainName(String domain)
    {
      boolean includes = false;
      for (String acceptedDomain : (List<String>) domainNames)
      {
        int diff = acceptedDomain.compareToIgnoreCase(domain);
        if (diff == 0)
        {
          includes = true;
          break;
        }
      }
      return includes;
    }

    /**
     * Compares by identity, not equals. save() uses it so that the vote field it kept is not added
     * a second time.
     */
    private boolean hasOtherField(Object otherField)
    {
      for (Iterator it = viewDefinition.iterateOtherFields(); it.hasNext();)
      {
        if (it.next() == otherField)
          return true;
      }
      return false;
    }

    /**
     * Hook called after the fields of this view have changed; does nothing.
     */
    public void onFieldsChanged(boolean immediateChanges)
    {
    }

    /**
     * Stores the user-entered values into the view definition.
     * 
     * @return true if the values were valid and have been stored
     */
    public boolean save()
    {
      // A name left unchanged and not blank is accepted without a lookup. Any other name must be
      // non-blank and unknown to the sandbox; renaming "A" to an existing "B" fails.
      final String oldName = viewDefinition.getName();
      final String newName = nameField.getText().trim();

      boolean uniqueName = (newName.equals(oldName) && newName.length() != 0);
      if (!uniqueName)
      {
        uniqueName = (newName.length() != 0 && sandbox.getViewDefinitions().getByName(newName) == null);
      }
      if (uniqueName)
      {
        // A view must keep at least one column, and this is checked before any value is written to
        // the definition.
        if (getViewFields().size() < 1)
        {
          MessageDialog.showError(resources, "No_View_Columns"); //->INTERNATIONALIZED<-
          return false;
        }
        String oldTableName = viewDefinition.getTableName();
        String tableName = tableNameField.getText();
        // The previous domain is read from the comment, with null taken as the empty string so the
        // comparisons below need no null checks.
        String oldDomainName = viewDefinition.getComment();
        if (oldDomainName == null)
          oldDomainName = "";
        String newDomainName = "";
        // The None entry is matched against its localized text ignoring case; any other selection
        // is the new domain.
        if (domainCombo.getSelectedItem().toString().compareToIgnoreCase(resources.getString("_None_")) != 0)
          newDomainName = domainCombo.getSelectedItem().toString();

        // The table name counts as changed only when it differs ignoring case, so "Tasks" to
        // "TASKS" skips the safe-name check and the source bookkeeping.
        if (!tableName.equalsIgnoreCase(oldTableName))
        {
          String newTableName = ViewDefinition.makeSafeTableName(sandbox, tableName);
          // When the safe form differs, both names are shown, the field is set to the safe form,
          // and false keeps the dialog open; pressing OK again submits the suggested name.
          if (!newTableName.equals(tableName))
          {
            String args[] = new String[2];
            args[0] = tableName;
            args[1] = newTableName;
            MessageDialog.showFormattedWarning(this, resources, "Table_names_must_start_with",
              args); //->INTERNATIONALIZED<-
            tableNameField.setText(newTableName);
            tableNameField.requestFocus();
            return false;
          }
          tableName = newTableName;
          // With a changed table name and a maximum depth other than 4, the old table name and
          // domain are kept as source name and alias.
          if (viewDefinition.getMaxDepth() != 4)
          {
            viewDefinition.setSourceName(oldTableName);
            viewDefinition.setAlias(oldDomainName);
          }
        }
        else if (!newDomainName.equalsIgnoreCase(oldDomainName) && viewDefinition.getMaxDepth() != 4)
        {
          viewDefinition.setSourceName(oldTableName);
          viewDefinition.setAlias(oldDomainName);
        }
        viewDefinition.setName(newName);
        viewDefinition.setTableName(tableName);

        // An editable combo holds its typed text in the editor, so the text is read there rather
        // than from the selection.
        String domain = (String) domainCombo.getSelectedItem();
        if (domainCombo.isEditable())
          domain = (String) domainCombo.getEditor().getItem();
        if (domain.compareToIgnoreCase(resources.getString("_None_")) != 0)
        {
          // A named domain must be one of the server's domains; otherwise the focus goes back to
          // the combo and nothing more is saved.
          if (!isDomainName(domain))
          {
            MessageDialog.showComponentError(this, resources, "Invalid_domain"); //->INTERNATIONALIZED<-
            domainCombo.requestFocus();
            return false;
          }
          viewDefinition.setComment(domainCombo.getSelectedItem().toString());
        }
        else
        {
          viewDefinition.setComment(null);
        }
        // workflow state column before the edit
        Field previousStateField = null;
        // Taken from the definition's old column list before that list is replaced below;
        // comparing its field id with the new state column decides whether a fresh vote field is
        // needed.
        for (ViewField vf : (List<ViewField>) viewDefinition.getViewFields())
        {
          if (vf.hasFlags(268435456))
          {
            previousStateField = vf;
            break;
          }
        }

        // Index names are checked for duplicates over the edited fields. One duplicate
        // resets the name of every indexed column, and non-indexed columns always lose theirs.
        boolean duplicateFound = false;
        Iterator i = viewFields.iterator();
        // For example, two indexed columns both named IX_A stop the scan at the second; the scan
        // ignores columns without an index, so their names never cause a duplicate.
        ArrayList seen = new ArrayList();
        while (i.hasNext())
        {
          ViewField field = (ViewField) i.next();
          if (!field.getColumnDef().isIndexed())
          {
            continue;
          }
          String indexName = field.getColumnDef().getIndexName();
          if (seen.contains(indexName))
          {
            duplicateFound = true;
            break;
          }
          seen.add(indexName);
        }

        for (ViewField field : (List<ViewField>) viewFields)
        {
          if (field.getColumnDef().isIndexed() && duplicateFound)
            field.getColumnDef().resetIndexName();
          else if (!field.getColumnDef().isIndexed())
            field.getColumnDef().clearIndexName();
        }

        // The edited list replaces the definition's columns in grid order.
        viewDefinition.getViewFields().clear();
        viewDefinition.addViewFields(viewFields);

        // Looks for the state column in the new list, using the same flag value that the workflow
        // check box gives the state column it adds.
        ViewField workFlowStateField = null;
        for (ViewField vf : (List<ViewField>) viewDefinition.getViewFields())
        {
          if (vf.hasFlags(268435456))
          {
            workFlowStateField = vf;
            break;
          }
        }

        DefaultField voteField = null;
        // The vote field is among the other fields, not the columns, and is recognized by its
        // class.
        Iterator fiter = viewDefinition.iterateOtherFields();
        while (fiter.hasNext())
        {
          Object o = fiter.next();
          if (o instanceof WorkFlowStateVoteField)
          {
            voteField = (DefaultField) o;
            break;
          }
        }

        // The lock is saved only while the ID pairing still holds, whatever the check box shows.
        viewDefinition.setLocked(copyRecordsCheck.isSelected() && hasIdPairing());

        // check to see if we need to remove or add the WorkFlowStateVoteField
        if (voteField != null && workFlowStateField == null)
        {
          // Without a state column the vote field has nothing to follow, so it is removed from the
          // definition.
          viewDefinition.removeField(voteField);
          voteField = null;
        }
        else if (workFlowStateField != null
          && (previousStateField == null || workFlowStateField.getFieldId() != previousStateField
            .getFieldId()))
        {
          // A new vote field is built when a state column has appeared or its field id differs
          // from the old one; a state column kept unchanged leaves the existing vote field alone.
          String voteName =
            viewDefinition.uniqueName(ViewDefinition.resourceBundle.getString("WorkflowVoteState"));
          voteField = new WorkFlowStateVoteField(sandbox, -1, -1, null, voteName);
          voteField.setLocalizedName(ViewDefinition.resourceBundle, "WorkFlowVoteField");
          viewDefinition.addField(voteField);
        }

        viewDefinition.clearObjectDataCache();
        // When no object data field is left, every other field that is a ViewField is removed
        // through the iterator; other field types stay.
        if (viewDefinition.findObjectDataField() == null)
        {
          // must delete the fields added for the object data, as object data is
          // gone
          Iterator flpIter = getViewDefinition().iterateOtherFields();
          while (flpIter.hasNext())
          {
            Object otherField = flpIter.next();
            if (otherField instanceof ViewField)
              flpIter.remove();
          }
        }

        // refreshIds runs before the vote field is added back; it is added only if it is no longer
        // among the other fields.
        viewDefinition.refreshIds();

        if (voteField != null && !hasOtherField(voteField))
          viewDefinition.addField(voteField);
        // Marks the saved definition visible and calls the change hook, whose body is empty.
        viewDefinition.setVisible(true);
        onFieldsChanged(true);
        return true;
      }
      else
      {
        // Reached when the name is blank or already used by another view; the focus goes back to
        // the name field.
        MessageDialog.showError(resources, "UniqueNameError"); //->INTERNATIONALIZED<-
        nameField.requestFocus();
        return false;
      }
    }

    /**
     * Initializes the GUI components.
     */
    private void initComponents()
      throws Exception
    {
      // The guard keeps a second initialize() call from adding the components and listeners twice.
      if (!initialized)
      {
        // Component names let each control be found by name; the name field also takes its
        // settings from the bundle.
        nameField.bindResource(resources, "tfViewDefName");
        tableNameField.setName("tfViewDefTableName");
        parentCategoryCombo.setName("cbViewDefParentCategory");
        domainCombo.setName("cbViewDefDomainOverride");
        addIntIdCheck.setName("chkAddIntIdCols");
        addExtIdCheck.setName("chkAddExtIdCols");
        useIdKeysCheck.setName("chkUseIdColsAsKeys");
        addUniqueIdCheck.setName("chkAddUniqueIdCol");
        addWorkflowCheck.setName("Add Workflow Columns");
        copyRecordsCheck.setName("chkCopyTheRecordsInView");
        int iconTextGap = 4;

        setLayout(new ExtGridBagLayout());
        setBorder(BorderFactory.createEtchedBorder());
        baseRecordLabel.setBundleText(resources, "Base_Record_"); //->INTERNATIONALIZED<-
        baseRecordLabel.setLabelFor(parentCategoryCombo);
        domainLabel.setBundleText(resources, "Domain_override"); //->INTERNATIONALIZED<-
        domainLabel.setLabelFor(domainCombo);
        nameLabel.setBundleText(resources, "Name_"); //     ->INTERNATIONALIZED<-
        nameLabel.setLabelFor(nameField);
        nameField.setColumns(10);
        tableNameLabel.setBundleText(resources, "Table_Name_"); //->INTERNATIONALIZED<-
        tableNameLabel.setLabelFor(tableNameField);
        tableNameField.setColumns(10);
        addIntIdCheck.setTextFromBundle(resources, "Add_ID_Columns"); //        ->INTERNATIONALIZED<-
        addIntIdCheck.setIconTextGap(iconTextGap);
        // Acts on user clicks only. Checking appends the definition's default ID columns, keyed as
        // useIdKeysCheck shows; a key box that was disabled is first turned on and checked.
        addIntIdCheck.addActionListener(new java.awt.event.ActionListener()
        {
          @Override
          public void actionPerformed(java.awt.event.ActionEvent evt)
          {
            if (listenersActive)
            {
              if (addIntIdCheck.isSelected())
              {
                if (!useIdKeysCheck.isEnabled())
                {
                  useIdKeysCheck.setSelected(true);
                  useIdKeysCheck.setEnabled(true);
                }
                viewDefinition.appendDefaultFields(viewFields,
                  useIdKeysCheck.isSelected());
                copyRecordsCheck.setEnabled(hasIdPairing());
              }
              else
              { // deleting InternalID
                // The key box stays usable while external IDs remain; copying records is switched
                // off because it needs internal ID columns.
                if (!addExtIdCheck.isSelected())
                {
                  useIdKeysCheck.setSelected(false);
                  useIdKeysCheck.setEnabled(false);
                }
                copyRecordsCheck.setSelected(false);
                copyRecordsCheck.setEnabled(false);
                // Removal goes through the ListIterator so that deleting while scanning the shared
                // list does not break the iteration.
                for (ListIterator i = viewFields.listIterator(); i.hasNext();)
                {
                  ViewField field = (ViewField) i.next();
                  if (field.getColumnDef() != null && field.getColumnDef().isInternalID())
                    i.remove();
                }
              }
              // The -1 arguments refresh every row and column, since the row count may have
              // changed.
              fieldGrid.refreshCells(-1, -1, -1, -1);
              fieldGrid.repaint();
            }
          }
        });

        addExtIdCheck
          .setTextFromBundle(resources, "Add_external_ID_column_s_"); //    	                                       ->INTERNATIONALIZED<-
        addExtIdCheck.setIconTextGap(iconTextGap);
        addExtIdCheck.addActionListener(new java.awt.event.ActionListener()
        {
          @Override
          public void actionPerformed(java.awt.event.ActionEvent evt)
          {
            if (listenersActive)
            {
              // Checking gathers external ID fields from every provider id from 0 to 33 for which
              // the base record's getRelation returns 1, keyed by the column definition's text.
              if (addExtIdCheck.isSelected())
              {
                if (!useIdKeysCheck.isEnabled())
                {
                  useIdKeysCheck.setSelected(true);
                  useIdKeysCheck.setEnabled(true);
                }
                Map extIds = new HashMap();
                FieldListProvider flp =
                  sandbox.getFieldListProvider(viewDefinition.getType());
                for (int providerId = 0; providerId < 34; ++providerId)
                {
                  if (flp
                    .getRelation(sandbox, providerId) == 1)
                  {
                    FieldListProvider providerFlp =
                      sandbox.getFieldListProvider(providerId);
                    ExtIterator ei = providerFlp.iterateFields();
                    ei.reset();
                    while (ei.hasNext())
                    {
                      DefaultField field = (DefaultField) ei.next();
                      if (field.getColumnDef() != null && field.getColumnDef().isExternalID())
                      {
                        String name = field.getColumnDef().toString();
                        // add each external ID only once; a field of the
                        // base record's own category replaces an earlier one
                        if (extIds.get(name) == null
                          || field.getProviderId() == viewDefinition
                            .getType())
                          extIds.put(name, field);
                      }
                    }
                  }
                }

                // Each collected field becomes a column with its dependents, always flagged as
                // external ID and primary key. The columns are appended in HashMap order, which is
                // not specified.
                for (Iterator iter = extIds.values().iterator(); iter.hasNext();)
                {
                  DefaultField field = (DefaultField) iter.next();
                  ViewField vf =
                    new ViewField(field, "", getViewFields());
                  viewDefinition.addFieldWithDependents(vf, getViewFields());
                  vf.getColumnDef().setExternalID(true);
                  vf.getColumnDef().setPrimaryKey(true);
                  fieldGrid.appendField(vf);
                }
              }
              else
              { // delete external ids
                // The key box is disabled only when no internal IDs remain either.
                if (!addIntIdCheck.isSelected())
                {
                  useIdKeysCheck.setSelected(false);
                  useIdKeysCheck.setEnabled(false);
                }
                boolean firstTime = true;
                // firstTime is never set to false, so each external ID column is removed through
                // the iterator.
                for (ListIterator i = viewFields.listIterator(); i.hasNext();)
                {
                  ViewField field = (ViewField) i.next();
                  if (field.getColumnDef() != null && field.getColumnDef().isExternalID())
                  {
                    if (firstTime)
                      i.remove();
                    else
                      field.getColumnDef().setExternalID(false);
                  }
                }
              }
              fieldGrid.refreshCells(-1, -1, -1, -1);
              fieldGrid.repaint();
            }
          }
        });
        addWorkflowCheck.setTextFromBundle(resources, "Add_Workflow_columns"); //->INTERNATIONALIZED<-
        addWorkflowCheck.setIconTextGap(iconTextGap);
        addWorkflowCheck.addActionListener(new ActionListener()
        {
          @Override
          public void actionPerformed(java.awt.event.ActionEvent evt)
          {
            if (listenersActive)
            {
              // Adds a workflow column and then a workflow state column, each with a helper for
              // its enumerated values. appendField selects each new row, so the state column lands
              // just below the workflow column.
              if (addWorkflowCheck.isSelected())
              {

                ViewField field = new ViewField(
                    ViewDefinition.resourceBundle.getString("Workflow"),
                    viewDefinition, viewFields, new FieldStringData.WithID(),
                    134217728);
                field.setLocalizedName(ViewDefinition.resourceBundle,
                    "WorkFlowField"); //$NON-NLS-1$
                field.valuesHelper = new ViewField.WorkFlowEnumeratedValuesHelper(
                    sandbox, field);
                fieldGrid.appendField(field);

                ViewField stateField = new ViewField(
                    ViewDefinition.resourceBundle.getString("WorkflowState"),
                    viewDefinition, viewFields, new FieldStringData.WithID(),
                    268435456);
                stateField.setLocalizedName(ViewDefinition.resourceBundle,
                    "WorkflowStateField"); //$NON-NLS-1$
                stateField.valuesHelper = new ViewField.WorkFlowStateEnumeratedValuesHelper(
                    sandbox, stateField);
                fieldGrid.appendField(stateField);
              }
              else
              {
                // 402653184 is the sum of the two flag values given to the workflow and state
                // columns, so the check below matches both columns.
                for (ListIterator i = viewFields.listIterator(); i.hasNext();)
                {
                  ViewField field = (ViewField) i.next();
                  // workflow or workflow state column
                  if (field.hasFlags(402653184))
                    i.remove();
                }
              }
              fieldGrid.refreshCells(-1, -1, -1, -1);
              fieldGrid.repaint();
            }

          }
        });

        addUdbCheck.setTextFromBundle(resources, "Add_UDB_column");
        addUdbCheck.setIconTextGap(iconTextGap);
        addUdbCheck.addActionListener(new ActionListener()
        {
          @Override
          public void actionPerformed(java.awt.event.ActionEvent evt)
          {
            if (listenersActive)
            {
              // Unchecking looks only at the first BLOB column. If the user refuses at
              // confirmUdbDeletion, the column stays and the box is checked again.
              if (!addUdbCheck.isSelected())
              {
                for (ListIterator i = viewFields.listIterator(); i.hasNext();)
                {
                  ViewField field = (ViewField) i.next();
                  if (field.getColumnDef().getDataType() == Types.BLOB)
                  {
                    if (confirmUdbDeletion())
                      i.remove();
                    else
                      addUdbCheck.setSelected(true);
                    break;
                  }
                }
              }
              else
              {
                // A new UDB column is a built-in BLOB column whose read-only option is set, so the
                // Read Only cell shows it as checked.
                ViewField field = new ViewField(
                    ViewDefinition.resourceBundle.getString("UDBField"),
                    viewDefinition, viewFields, new ViewDefinition.FieldUDBData(), 0);
                field
                  .setColDef(new ColDef(ViewDefinition.resourceBundle
                    .getString("UDBField"), Types.BLOB,
                    524000, "", 8));
                field.setOptionOne(true);
                field.builtIn = true;
                field.setLocalizedName(ViewDefinition.resourceBundle, "UDFField"); //$NON-NLS-1$
                fieldGrid.appendField(field);
              }
              fieldGrid.refreshCells(-1, -1, -1, -1);
              fieldGrid.repaint();
            }

          }
        });

        useIdKeysCheck.setTextFromBundle(resources,
          "Use_ID_columns_s_as_Keys"); //       ->INTERNATIONALIZED<-
        useIdKeysCheck.setIconTextGap(iconTextGap);
        useIdKeysCheck.addActionListener(new java.awt.event.ActionListener()
        {
          @Override
          public void actionPerformed(java.awt.event.ActionEvent evt)
          {
            if (listenersActive)
            {
              // Applies the box state to every internal and external ID column; the cells are
              // refreshed so the Key column shows the new values.
              boolean flag =
                useIdKeysCheck.isSelected();
              for (ListIterator i = viewFields.listIterator(); i.hasNext();)
              {
                ViewField field = (ViewField) i.next();
                if (field.getColumnDef().isExternalID() || field.getColumnDef().isInternalID())
                {
                  field.getColumnDef().setPrimaryKey(flag);
                }
              }
              fieldGrid.refreshCells(-1, -1, -1, -1);
            }
          }
        });

        addUniqueIdCheck.setTextFromBundle(resources, "Add_unique_ID_column_Support"); //                ->INTERNATIONALIZED<-
        addUniqueIdCheck.setIconTextGap(iconTextGap);
        addUniqueIdCheck.addActionListener(new java.awt.event.ActionListener()
        {
          @Override
          public void actionPerformed(java.awt.event.ActionEvent evt)
          {
            if (listenersActive)
            {
              // Unchecking finds the column with field id 99. Only an existing view asks for
              // confirmation; a confirm result of 2 keeps the column and checks the box again.
              if (!addUniqueIdCheck.isSelected())
              {
                for (ListIterator i = viewFields.listIterator(); i.hasNext();)
                {
                  ViewField field = (ViewField) i.next();
                  // unique ID column
                  if (field.getFieldId() == 99)
                  {
                    int button = 0;
                    if (!isNewView)
                      button = MessageDialog.confirmDelete(resources, "OKToDeleteUniqueID"); // ->INTERNATIONALIZED<-
                    if (button != 2)
                    {
                      // Removing the column also calls updateMaxDepth(3) on the definition.
                      i.remove();
                      viewDefinition.updateMaxDepth(3);
                    }
                    else
                    {
                      addUniqueIdCheck.setSelected(true);
                    }
                    break;
                  }
                }
                fieldGrid.refreshCells(-1, -1, -1, -1);
                fieldGrid.repaint();
              }
              else
              {
                // Checking inserts the definition's unique ID column below the selected row, or at
                // the end.
                ViewField uniqueIdCol = viewDefinition.createUniqueIidField();
                fieldGrid.appendField(uniqueIdCol);
              }
            }
          }
        });

        copyRecordsCheck.setTextFromBundle(resources, "Copy_the_records_in_this_view"); //  ->INTERNATIONALIZED<-

        // Rows: name and table name first, then base record and domain, then the ID column
        // options, then the grid, which alone takes spare height, then the copy option.
        int row = 0;

        add(nameLabel, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6,
                6, 0, 6), 0, 0));
        add(nameField, new GridBagConstraints(1, row, 2, 1, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
            6, 6, 0, 6), 0, 0));
        add(tableNameLabel, new GridBagConstraints(3, row, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6,
            0, 6), 0, 0));
        add(tableNameField, new GridBagConstraints(4, row, 2, 1, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
            6, 6, 0, 6), 0, 0));

        row++;
        add(baseRecordLabel, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6,
            0, 6), 0, 0));
        add(parentCategoryCombo, new GridBagConstraints(1, row, 2, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
            6, 6, 0, 6), 0, 0));
        add(domainLabel, new GridBagConstraints(3, row, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6,
            0, 6), 0, 0));
        add(domainCombo, new GridBagConstraints(4, row, 2, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
            6, 6, 0, 6), 0, 0));

        row++;
        ExtJTitledPanel customIdsPanel = new ExtJTitledPanel(new GridBagLayout());
        customIdsPanel.setTitleFromBundle(resources, "ID_Columns"); //          ->INTERNATIONALIZED<-
        customIdsPanel.add(addIntIdCheck, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 3, 0, 3), 0, 0));
        customIdsPanel.add(useIdKeysCheck, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 3, 0, 3), 0, 0));
        customIdsPanel.add(addExtIdCheck, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 1, 3), 0, 0));
        customIdsPanel.add(addUniqueIdCheck, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 1, 3), 0, 0));
        customIdsPanel.add(addWorkflowCheck, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 1, 3), 0, 0));
        customIdsPanel.add(addUdbCheck, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 1, 3), 0, 0));

        add(customIdsPanel, new GridBagConstraints(0, row, 6, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(3, 3,
                3, 3), 0, 0));

        row++;
        add(fieldGrid, new GridBagConstraints(0, row, 6, 1, 1.0, 1.0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(6, 6,
            0, 6), 0, 0));
        
        row++;
        add(copyRecordsCheck, new GridBagConstraints(0, row, 6, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 6,
            3, 6), 0, 0));

        initialized = true;
      }
    }

    /**
     * Determines whether this table view has an internal ID field.
     */
    public boolean hasInternalId()
    {
      // Sets addIntIdCheck in updateCheckBoxes; as written, every column must have a column
      // definition.
      for (ListIterator i = viewFields.listIterator(); i.hasNext();)
      {
        if (((ViewField) i.next()).getColumnDef().isInternalID())
          return true;
      }
      return false;
    }

    /**
     * Asks the user to confirm the deletion of the UDB column for every view
     * field among the other fields of the view definition.
     * 
     * @return false if the user cancelled one of the confirmations
     */
    public boolean confirmUdbDeletion()
    {
      // When no other field is a ViewField, nothing is asked and true is returned; the first
      // refusal stops the loop.
      for (Iterator i =
        getViewDefinition().iterateOtherFields(); i.hasNext();)
      {
        if (i.next() instanceof ViewField
          && MessageDialog.confirm(this, resources, "OKToDeleteUDB") == 2)
        {
          return (false);
        }
      }
      return (true);
    }

    /**
     * Determines whether this table view has a matching pair of ID columns,
     * one of each kind of internal ID construction or an external project ID.
     */
    public boolean hasIdPairing()
    {
      // Internal ID columns of iidType 0 and external ID columns from provider 1 count as one
      // side, iidType 1 columns as the other. For example, iidType 0 with a provider 1 external ID
      // gives false, while iidType 0 with iidType 1 gives true; other iidType values are ignored.
      boolean hasExternalConstruction = false;
      boolean hasInternalConstruction = false;
      for (ListIterator i = viewFields.listIterator(); i.hasNext();)
      {
        ViewField field = (ViewField) i.next();
        if (field.getColumnDef().isInternalID())
        {
          if (field.getField() instanceof ViewDefinition.InternalIDField)
          {
            int iidtype =
              ((ViewDefinition.InternalIDField) field.getField()).iidType;
            if (iidtype == 0)
            {
              if (hasInternalConstruction)
                return true;
              hasExternalConstruction = true;
            }
            else if (iidtype == 1)
            {
              if (hasExternalConstruction)
                return true;
              hasInternalConstruction = true;
            }
          }
        }
        else if (field.getColumnDef().isExternalID()
          && field.getField().getProviderId() == 1)
        {
          if (hasInternalConstruction)
            return true;
          hasExternalConstruction = true;
        }
      }
      return false;

    }
    
    // check if a field with the given flags is in the view fields
    public boolean hasFlag(int flag)
    {
      // Called by updateCheckBoxes with the combined workflow flag value, so either workflow
      // column checks addWorkflowCheck.
      for (ListIterator i = viewFields.listIterator(); i.hasNext();)
      {
        ViewField field = (ViewField) i.next();
        if (field.hasFlags(flag))
        {
          return true;
        }
      }
      return false;
    }
    
    /**
     * Determines whether this table view has an External ID field.
     */
    public boolean hasExternalId()
    {
      for (ListIterator i = viewFields.listIterator(); i.hasNext();)
      {
        ViewField field = (ViewField) i.next();
        if (field.getColumnDef() != null && field.getColumnDef().isExternalID())
          return true;
      }
      return false;
    }

    /**
     * Determines whether this table view has a UDB column
     */
    public boolean hasUdbColumn()
    {
      // A BLOB column is treated as the UDB column here, and the UDB check box and deletion checks
      // rely on the same test.
      for (ListIterator i = viewFields.listIterator(); i.hasNext();)
      {
        ViewField field = (ViewField) i.next();
        if (field.getColumnDef() != null && field.getColumnDef().getDataType() == Types.BLOB) 
          return true;
      }
      return false;
    }

    /**
     * Determines whether this table view has a unique ID field.
     */
    public boolean hasUniqueId()
    {
      for (ListIterator i = viewFields.listIterator(); i.hasNext();)
      {
        if (((ViewField) i.next()).getFieldId() == 99)
          return true;
      }
      return false;
    }

    /**
     * Determines whether this table view has a primary key ID field.
     */
    public boolean hasPrimaryKeyId()
    {
      // Only ID columns count, so a key set on an ordinary column does not check useIdKeysCheck.
      for (ListIterator i = viewFields.listIterator(); i.hasNext();)
      {
        ViewField field = (ViewField) i.next();
        if ((field.getColumnDef().isInternalID() || field.getColumnDef().isExternalID())
          && field.getColumnDef().isPrimaryKey())
          return true;
      }
      return false;
    }

    /**
     * Updates which options are checked, based on the set of fields defined in
     * this table view.
     */
    public void updateCheckBoxes(boolean includeNonHierarchyIdChanges)
    {
      // The finally block restores the listeners even if one of the checks throws.
      listenersActive = false;
      try
      {
        useIdKeysCheck.setSelected(hasPrimaryKeyId());
        addIntIdCheck.setSelected(hasInternalId());
        addExtIdCheck.setSelected(hasExternalId());
        addWorkflowCheck.setSelected(hasFlag(402653184));
        addUdbCheck.setSelected(hasUdbColumn());
        // Edits to the Key cell pass false and leave the unique ID box as it was.
        if (includeNonHierarchyIdChanges)
        {
          addUniqueIdCheck.setSelected(hasUniqueId());
        }

        // The key box is usable only while an ID box is checked, and never in read-only mode.
        useIdKeysCheck.setEnabled(!isReadOnly()
          && (addIntIdCheck.isSelected() || addExtIdCheck.isSelected()));

        if (!hasIdPairing())
        {
          copyRecordsCheck.setEnabled(false);
          copyRecordsCheck.setSelected(false);
        }
        else
        {
          copyRecordsCheck.setEnabled(!isReadOnly());
        }
      }
      finally
      {
        listenersActive = true;
      }
    }

    public void onBaseRecordSelected(ActionEvent e)
    {
      // The index found is used as the new type; the name always comes from providerNames, so a
      // match exists.
      String name = (String) parentCategoryCombo.getSelectedItem();

      int i = 0;
      while (i < FieldListProvider.providerNames.length
        && !name.equals(FieldListProvider.providerNames[i]))
        i++;

      int type = i;
      if (type != viewDefinition.getType())
      {
        // First check the availability of current view columns
        boolean isPossibleToHaveIncompatibleFields = hasIncompatibleFields(type);

        // A result of 2 cancels. Selecting the old name again fires this handler once more, but
        // with the type unchanged it returns without doing anything.
        if (isPossibleToHaveIncompatibleFields
          && MessageDialog.confirm(this, resources, "Base_record_remove_columns") == 2) //->INTERNATIONALIZED<-
        {
          // cancelled: revert the base record selection
          parentCategoryCombo.setSelectedItem(FieldListProvider.providerNames[viewDefinition
            .getType()]);
          return;
        }
        // Equal name and table texts are treated as defaults, so both follow the new type; a
        // custom name such as "My list" is kept while the table name changes.
        boolean wasDefault = tableNameField.getText().equals(nameField.getText());
        String baseRecordName = getViewTypeName(type);
        tableNameField.setText(baseRecordName);
        if(wasDefault)
        {
          nameField.setText(baseRecordName);
        }
        // The type must be set before populateProviders, which reads it to rebuild the categories
        // and drop or clear unrelated columns.
        viewDefinition.setType(type);
        fieldGrid.populateProviders();
      }
    }

    public boolean hasIncompatibleFields(final int type)
    {
      // True as soon as one column's basis field comes from a provider for which the new type's
      // getRelation does not return 1; columns without a basis field never count.
      FieldListProvider newFlp = sandbox.getFieldListProvider(type);
      for (ViewField aField : (List<ViewField>) getViewFields())
      {
        if (aField.getField() != null
          && newFlp.getRelation(sandbox, aField.getField()
            .getProviderId()) != 1)
        {
          return true;
        }
      }

      return false;
    }

    public void onDomainSelected(ItemEvent e)
    {
    }

    /**
     * Creates and initializes actions, attaching listeners.
     */
    public void setupActions(FocusOwnerProvider owner, ExtJToolBar toolBar,
      ExtJMenu fileMenu, ExtJMenu fieldMenu, ExtJMenu insertMenu)
    {
      // Actions are created on the first call only, so later calls add the same action objects to
      // further toolbars and menus.
      if (insertAction == null)
      {
        insertAction = new InsertAction(owner);
        deleteAction = new FieldUpdaterDeleteAction(owner);
        moveDownAction = new FieldUpdaterMoveDownAction();
        moveUpAction = new FieldUpdaterMoveUpAction();
        showAclAction = new ShowACLAction();
        associateAction = new AssociateAction(owner);
      }
      if (toolBar != null)
      {
        toolBar.addAction(insertAction);
        toolBar.addAction(deleteAction);
        toolBar.addSeparator();
        toolBar.addAction(moveUpAction);
        toolBar.addAction(moveDownAction);
        toolBar.addSeparator();
        toolBar.addAction(showAclAction);
        toolBar.addAction(associateAction);
      }
      
      if(fileMenu != null)
      {
        fileMenu.insertActionItem(insertAction, 0);
      }
      
      if(fieldMenu != null) 
      {
        fieldMenu.setEnabled(true);
        fieldMenu.addActionItem(deleteAction);
      }

      if(insertMenu != null)
      {
        insertMenu.insertActionItem(moveUpAction,0);
        insertMenu.insertActionItem(moveDownAction,1);
        insertMenu.insertSeparator(2);
      }
      // Sets the initial enabled states; initialized is already true, since the constructor ran
      // initialize().
      updateActionStates();
    }

    /**
     * Enables or disables actions, based on what is selected.
     */
    public void updateActionStates()
    {
      // Does nothing before the components and actions exist, which lets the grid's selection
      // events arrive early.
      if (initialized && insertAction != null)
      {
        fieldGrid.repaint();
        boolean writeable =
          !isReadOnly() && getViewFields() != null;

        boolean canHaveSelection = false;
        boolean hasSelection = false;
        Object selectedField = null;
        int selectedRow = -1;
        if (writeable)
        {
          // Only the first selected row decides the move states; with five rows and row 4
          // selected, Move Down is off and Move Up is on.
          int[] selRows = fieldGrid.getSelectedRows(true);
          if (selRows.length > 0)
          {
            hasSelection = true;
            selectedRow = selRows[0];
            selectedField = getViewFields().get(selectedRow);
          }
          if (hasSelection && writeable)
          {
            canHaveSelection = true;
          }
        }
        // The panel and grid are always enabled; read-only mode is applied through the actions and
        // isCellEditable.
        setEnabled(true);
        fieldGrid.setEnabled(true);
        insertAction.setEnabled(writeable);

        if (selectedField != null)
        {
          deleteAction.setEnabled(canHaveSelection);
        }
        else
        {
          deleteAction.setEnabled(false);
        }
        insertAction.setEnabled(writeable);
        moveUpAction.setEnabled(canHaveSelection
          && selectedRow > 0);
        moveDownAction
          .setEnabled(canHaveSelection
            && selectedRow > -1 && selectedRow < getViewFields().size() - 1);
      }
    }

    /**
     * Inserts a new field below the currently selected field. If no field is
     * currently selected, inserts a new field at the end.
     */
    public void insertField()
    {
      // Ends any cell edit first, so the value being typed goes into its field before the rows
      // shift.
      fieldGrid.stopEditing();
      int[] selRows = fieldGrid.getSelectedRows(true);
      // With several rows selected, only the first is kept as the insertion point.
      if (selRows.length > 1)
      {
        int row = selRows[0];
        selRows = new int[1];
        selRows[0] = row;
      }
      // The template row is the selected row, else the last row; an empty list leaves -1 and falls
      // back to createField.
      int insertRow = -1;
      if (selRows.length > 0)
      {
        insertRow = selRows[0];
      }
      else if (getViewFields().size() > 0)
      {
        insertRow = getViewFields().size() - 1;
      }
      ViewField insertCol = null;
      if (insertRow != -1)
      {
        ViewField infoToCopy =
          (ViewField) getViewFields().get(insertRow);
        ColDef colToCopy = infoToCopy.getColumnDef();
        // UDB, internal ID and unique ID columns are never copied. Any other column is cloned with
        // a unique name, no index, key or external ID flag, edit mode 3 and field id -1.
        if (colToCopy != null && colToCopy.getDataType() != Types.BLOB && !colToCopy.isInternalID() && 
            infoToCopy.getFieldId() != 99)
        {
          insertCol = new ViewField(infoToCopy, true);
          ColDef insColDef = insertCol.getColDef();
          String uName = Field.uniqueAgainstList(getViewFields(),
            insColDef.getUnquotedName());
          insColDef.setUnquotedName(uName);
          insColDef.setIndexed(false);
          insColDef.clearIndexName();
          insColDef.setPrimaryKey(false);
          insColDef.setExternalID(false);
          insColDef.setEditMode(3);
          insertCol.setFieldId(-1);
        }
      }
      if (insertCol == null)
      {
        insertCol = fieldGrid.createField(getViewFields());
      }
      viewDefinition.addFieldWithDependents(insertCol, getViewFields());
      // The new column goes right below the selected row and is selected; for example, row 2
      // selected puts it at row 3. Without a selection it is appended at the end.
      if (selRows.length > 0)
      {
        selRows[0]++;
        getViewFields().add(selRows[0], insertCol);
      }
      else
      {
        selRows = new int[1];
        selRows[0] = getViewFields().size();
        getViewFields().add(insertCol);
      }
      fieldGrid.selectRows(selRows);
      fieldGrid.scrollToCell(selRows[0], 0);
    }

    /**
     * Deletes the selected fields from this view definition.
     * 
     * @return true if at least one field was deleted
     */
    public boolean deleteFields()
    {
      boolean deleted = false;
      int[] selRows = fieldGrid.getSelectedRows(true);
      // Rows are removed from the highest index down, so the indices still to be removed keep
      // pointing at the same columns; for rows 1 and 3, row 3 goes first.
      for (int i = selRows.length - 1; i >= 0; i--)
      {
        ViewField selCol = (ViewField) getViewFields().get(selRows[i]);
        // Refusing the UDB confirmation skips only that row and goes on with the others.
        if (selCol.getColDef().getDataType() == Types.BLOB)
        {
          if (!confirmUdbDeletion())
            continue;
        }
        if (selCol.getColDef() != null
          && selCol.getColDef().isPrimaryKey())
        {
          // Refusing to delete the unique ID column returns false at once and ends the loop;
          // updateCheckBoxes and repaint are not called then.
          if (selCol.getFieldId() == 99)
          {
            // the unique ID column is only deleted after confirmation
            if (!isNewView && MessageDialog.confirmDelete(resources, "OKToDeleteUniqueID") == 2) //->INTERNATIONALIZED<-
            {
              return false;
            }
          }
          // Removing any primary key column calls updateMaxDepth(3), whether or not a question was
          // asked.
          viewDefinition.updateMaxDepth(3);
        }

        getViewFields().remove(selRows[i]);
        deleted = true;
      }
      // The boxes are synced after deletion, so deleting the last ID column, for example, unchecks
      // its box.
      updateCheckBoxes(true);
      fieldGrid.repaint();

      return deleted;
    }

    /**
     * Moves a field up in the view definition.
     */
    public void moveFieldsUp()
    {
      fieldGrid.stopEditing();
      int[] selRows = fieldGrid.getSelectedRows(true);
      for (int i = 0; i < selRows.length; i++)
      {
        // A block at the top stays put: for rows 0, 1 and 3, rows 0 and 1 are not moved while row
        // 3 swaps with row 2, giving 0, 1 and 2.
        if (selRows[i] > i)
        {
          int lastRow = selRows[i];
          Object tmp = getViewFields().get(lastRow);
          getViewFields().set(lastRow, getViewFields().get(lastRow - 1));
          getViewFields().set(lastRow - 1, tmp);
          selRows[i] = lastRow - 1;
        }
      }
      fieldGrid.selectRows(selRows);
      updateActionStates();
    }

    /**
     * Moves a field down in the view definition.
     */
    public void moveFieldsDown()
    {
      fieldGrid.stopEditing();
      int[] selRows = fieldGrid.getSelectedRows(true);
      for (int i = selRows.length - 1; i >= 0; i--)
      {
        // Row i moves only if it is below its lowest place; with five rows and rows 2 and 4
        // selected, row 4 stays and row 2 moves to 3.
        if (selRows[i] < getViewFields().size() - selRows.length + i)
        {
          int lastRow = selRows[i];
          Object tmp = getViewFields().get(lastRow);
          getViewFields().set(lastRow, getViewFields().get(lastRow + 1));
          getViewFields().set(lastRow + 1, tmp);
          selRows[i] = lastRow + 1;
        }
      }
      fieldGrid.selectRows(selRows);
      updateActionStates();
    }

    /**
     * Inserts a new field after the selected one.
     */
    class InsertAction
      extends ExtAction
    {
      private static final long serialVersionUID = 1L;

      public InsertAction(FocusOwnerProvider owner)
      {
        super(resources, "_New_", "Insert_new_item_after_selected", //            ->INTERNATIONALIZED<-
          ImageUtil.loadIcon("insertafter.png"), owner);
        setResourceKey("Insert");
        setPrimaryText("tbactionDataViewDefinitionInsertRow"); 
      }


      @Override
      public void actionPerformed(ActionEvent event)
      {
        // Inserts the column, then calls the change hook, whose body is empty.
        insertField();
        onFieldsChanged(true /* makeRelativeChanges */);
      }
    }


    /**
     * Deletes the selected fields.
     */
    class FieldUpdaterDeleteAction
      extends ExtAction
    {
      private static final long serialVersionUID = 1L;

      public FieldUpdaterDeleteAction(FocusOwnerProvider owner)
      {
        super(resources, "_Delete", "Delete_the_selected_entry", //          ->INTERNATIONALIZED<-
          ImageUtil.loadIcon("delete.png"), owner);
        setResourceKey("Delete");
        setPrimaryText("tbactionDeleteRowDialog");
      }

      @Override
      public void actionPerformed(ActionEvent event)
      {
        // The hook runs only when at least one row was actually deleted.
        if (deleteFields())
        {
          onFieldsChanged(true /* makeRelativeChanges */);
        }
      }
    }


    /**
     * Moves the selected fields down.
     */
    class FieldUpdaterMoveDownAction
      extends ExtAction
    {
      private static final long serialVersionUID = 1L;

      public FieldUpdaterMoveDownAction()
      {
        super(resources, "Move_Down", "Move_selected_item_down_in", //            ->INTERNATIONALIZED<-
          ImageUtil.loadIcon("arrowdown.png"), null);
        setResourceKey("MoveDown");
        setPrimaryText("tbactionMoveRowDownDialog");
      }

      @Override
      public void actionPerformed(ActionEvent event)
      {
        moveFieldsDown();
        onFieldsChanged(true /* makeRelativeChanges */);
      }
    }


    /**
     * Moves the selected fields up.
     */
    class FieldUpdaterMoveUpAction
      extends ExtAction
    {
      private static final long serialVersionUID = 1L;

      public FieldUpdaterMoveUpAction()
      {
        super(resources, "Move_Up", "Move_selected_item_up_in_list", //          ->INTERNATIONALIZED<-
          ImageUtil.loadIcon("arrowup.png"), null);
        setResourceKey("MoveUp");
        setPrimaryText("tbactionMoveRowUpDialog");
      }

      @Override
      public void actionPerformed(ActionEvent event)
      {
        moveFieldsUp();
        onFieldsChanged(true /* makeRelativeChanges */);
      }
    }


    /**
     * Displays the ACL associated with this view definition.
     */
    class ShowACLAction
      extends ExtAction
    {
      private static final long serialVersionUID = 1L;

      public ShowACLAction()
      {
        super(resources, "Show_ACL", "Show_ACL_description", //                   ->INTERNATIONALIZED<-
          ImageUtil.loadIcon("setpermissions.png"), null);
        setResourceKey("ShowACL");
        setPrimaryText("tbactionDataViewDefinitionPermissions");
      }

      @Override
      public void actionPerformed(ActionEvent event)
      {
        // The title uses the stored name, so a name typed but not yet saved does not appear;
        // read-only mode is passed so the permissions cannot be changed then.
        AccessControlManager acm = AccessControlManager.getInstance();
        acm.setHelpId("dlgPermissions");
        String capTitle =
          MessageFormat.format(
            resources.getString("ACL_Dlg_Title"), //->INTERNATIONALIZED<-
            viewDefinition.getName());

        int ret =
          acm.editAccessControl(viewDefinition.getAccessControl(), capTitle, isReadOnly());
        if (ret == 1)
        {
        }
      }
    } // private class ShowACLAction extends ExtAction



    class AssociateAction
      extends ExtAction
    {
      private static final long serialVersionUID = 1L;

      /**
       * Creates a new AssociateAction for the specified component.
       * 
       * @param component
       *          the FocusOwnerProvider with which this action will initially
       *          be associated
       */
      public AssociateAction(FocusOwnerProvider component)
      {
        super(
          resources,
          "Associate_ctrlA", "Set_up_association_with_another", //                ->INTERNATIONALIZED<-
          ImageUtil.loadIcon("agreement.png"), component);
        setResourceKey("Associate");

        setPrimaryText("tbactionDataViewDefinitionViewToViewRelationships");
      }

      /**
       * Opens the dialog that edits the view to view relationships.
       */
      @Override
      public void actionPerformed(ActionEvent event)
      {
        // Holds the view-to-view reference fields shown by the list dialog; the overrides below
        // create, edit and accept entries.
        EditableNamedItemList inputList = new EditableNamedItemList()
        {
          private boolean isAlreadyReferenced(long viewId)
          {
            // Scans this list itself, so references added in the same session also count as taken.
            for (ViewFieldListProvider.ViewToViewReferenceField field : (Iterable<ViewFieldListProvider.ViewToViewReferenceField>) this)
            {
              if (field.viewId == viewId)
                return true;
            }
            return false;
          }

          @Override
          public MutableNamedItem createItem(Sandbox sandbox, Object parent)
          {
            long id = 0;
            // Picks the first other view in the sandbox that is not yet referenced; 0 is the
            // not-found marker and shows an error instead of creating an item.
            for (ViewDefinition view : (Iterable<ViewDefinition>) sandbox.getViewDefinitions())
            {
              long internalId = view.getInternalId();
              if (internalId == viewDefinition.getInternalId()
                || isAlreadyReferenced(internalId))
                continue;
              id = internalId;
              break;
            }
            if (id == 0)
            {
              MessageDialog.showError(resources, "All_possible_view_to_view"); //          ->INTERNATIONALIZED<-
              return null;
            }
            return (new ViewFieldListProvider.ViewToViewReferenceField(
              (int) viewDefinition.getInternalId(), (int) id));
          }

          @Override
          public boolean storeItem(Sandbox sandbox, MutableNamedItem item, boolean duplicateExistingItem)
          {
            if (item instanceof ViewFieldListProvider.ViewToViewReferenceField)
            {
              ViewFieldListProvider.ViewToViewReferenceField ref =
                (ViewFieldListProvider.ViewToViewReferenceField) item;
              Vector views = new Vector();
              // Duplicating offers only the view the reference already targets. Editing offers
              // every other view not yet referenced, plus the one this reference targets.
              if (duplicateExistingItem)
              {

                ViewDefinition view = sandbox.findViewDefinition((long) ref.viewId);
                if (view != null)
                  views.add(view);
              }
              else
              {
                for (ViewDefinition view : (Iterable<ViewDefinition>) sandbox.getViewDefinitions())
                {
                  long viewId = view.getInternalId();
                  if (viewId == viewDefinition.getInternalId())
                    continue;
                  if (ref.viewId == viewId || !isAlreadyReferenced(viewId))
                    views.add(view);
                }
              }
              if (views.isEmpty())
              {
                MessageDialog.showError(resources, "Could_not_find_any_other_views"); //->INTERNATIONALIZED<-
                return false;
              }

              ViewToViewReferenceDlg dialog =
                new ViewToViewReferenceDlg(sandbox, views, viewDefinition, ref,
                  duplicateExistingItem);
              dialog.show();
              // Succeeds only when the reference dialog reports that its data was accepted.
              if (dialog.getFieldData())
                return true;
            }
            return false;
          }

          @Override
          public int saveItem(Sandbox sandbox, MutableNamedItem item)
          {
            // Always returns 1, so the list dialog itself stores nothing further.
            return 1;
          }
        };
        // The definition gets the current edited columns before the dialog opens; this stays so
        // even if the main dialog is later cancelled, since the definition is a copy.
        viewDefinition.getViewFields().clear();
        viewDefinition.addViewFields(viewFields);

        // The view name is stored in the ViewField instances, so the current
        // text of the name field is used as the view name while the dialog is
        // open.
        String viewName = viewDefinition.getName();
        String newName = nameField.getText();
        viewDefinition.setName(newName);

        for (Iterator iter = viewDefinition.iterateOtherFields(); iter
          .hasNext();)
        {
          Field field = (Field) iter.next();

          // view to view reference fields
          if (!field.hasFlags(16)
            || !(field instanceof MutableNamedItem))
            continue;
          inputList.add(field);
        }
        NamedItemListDialog dlg =
          new NamedItemListDialog(sandbox, resources
            .getString("View_to_View_Relationships"), inputList, false, //           ->INTERNATIONALIZED<-
            readOnly);
        dlg.setHelpId("dlgViewToViewRelationships");
        dlg.show();
        // The stored name comes back right after the dialog, whatever button closed it.
        viewDefinition.setName(viewName);

        // On OK every existing reference field is removed and the edited list is added back, so
        // references deleted in the dialog disappear.
        if (dlg.isOkPressed())
        {
          for (Iterator iter = viewDefinition.iterateOtherFields(); iter
            .hasNext();)
          {
            Field field = (Field) iter.next();

            if (!field.hasFlags(16)
              || !(field instanceof MutableNamedItem))
              continue;
            iter.remove();
          }
          for (Iterator iterator = inputList.iterator(); iterator.hasNext();)
            viewDefinition.addField((Field) iterator.next());
        }
        onFieldsChanged(true);
      } // public void actionPerformed(ActionEvent evt)
    } // class AssociateAction extends ExtAction
    
    /**
     * The grid for displaying view definition information.
     */
    class FieldViewGrid
      extends PopupMenuGrid
      implements GridSelectionListener, ActionListener, GridDataModel
    {
      private static final long serialVersionUID = 1L;

      /**
       * Optional mapping from displayed column to model column.
       */
      public int[]                selectedRows       = null;

      public int                  columnCount        = 12;

      /**
       * Taken from Util.getSandbox() in the constructor, apart from the panel's own sandbox field.
       */
      public Sandbox sandbox;

      /**
       * Set by getCellEditor; the basis field button reads it to know which row's expression to
       * edit.
       */
      public int                  currentRow;

      /**
       * Holds every provider for which the base record's getRelation returns 1; populateProviders
       * refills it for each base record change.
       */
      private DefaultComboBoxModel providerModel;

      private GridCellComboBoxEditor providerEditor;

      private GridCellComboBoxRenderer comboRenderer = new GridCellComboBoxRenderer();

      /**
       * Basis-field choices for one category, rebuilt by configureFieldList each time the basis
       * cell is edited.
       */
      private FieldListModel      fieldListModel;

      private GridCellWithButtonEditor fieldEditor;

      private GridCellWithButtonRenderer fieldRenderer = new GridCellWithButtonRenderer(
        new GridCellComboBoxRenderer());

      private GridCellComboBoxEditor emptyEditor;

      /**
       * One text editor with a calendar button serves both the Start and Finish columns.
       */
      private GridCellTextEditor  textEditor         = new GridCellTextEditor();

      private GridCellWithButtonEditor textButtonEditor = new GridCellWithButtonEditor(
        textEditor);

      private GridCellWithButtonRenderer textButtonRenderer = new GridCellWithButtonRenderer(
        new GridCellTextRenderer());

      private GridCellCheckBoxRenderer checkBoxRenderer = new GridCellCheckBoxRenderer();

      private GridCellWithButtonRenderer labelRenderer = new GridCellWithButtonRenderer(
        new GridCellLabelRenderer());

      /**
       * Default text shown in the expression entry created by configureFieldList.
       */
      public String               defaultExpression  = ExpressionField
                                                       .bracketFormulaName();

      /**
       * The expression entry at the head of the basis-field list; the button beside the basis
       * field edits it.
       */
      public ExpressionField      expressionField;

      public String               sourceName;

      /**
       * Parses typed Start and Finish text into epoch values, using the short date and time format
       * below.
       */
      private FieldDateData       dateData;

      private FieldDateData.StyleDateFormat dateFormat = new FieldDateData.StyleDateFormat(
        DateFormat.SHORT, DateFormat.SHORT, true);

      public FieldViewGrid()
      {
        super(null, null, null);
        setGridName("gridFieldView");
        // The grid is its own data model and selection listener, so the cell methods below supply
        // every value.
        setDataModel((GridDataModel) this);
        addSelectionListener((GridSelectionListener) this);
        dateData = new FieldDateData(sandbox);
        dateData.setFormat(dateFormat);
        setCellPaddingX(2);
        setCellPaddingY(0);
        sandbox = Util.getSandbox();
        if (providerEditor == null)
        {
          providerModel = new DefaultComboBoxModel();
          providerEditor = new GridCellComboBoxEditor(providerModel);
        }
        if (fieldEditor == null)
        {
          fieldListModel = new FieldListModel(null, null);
          final GridCellComboBoxEditor innerEditor =
            new GridCellComboBoxEditor(fieldListModel);
          fieldEditor = new GridCellWithButtonEditor(innerEditor);
          // The button opens the expression editor for the row being edited and, on a change,
          // refreshes the basis field, column name and length cells.
          fieldEditor.getButton().addActionListener(new ActionListener()
          {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
              ViewField field = (ViewField) viewFields.get(currentRow);
              if (editExpression(field))
              {
                onRefresh(true);
                refreshCells(currentRow, 1, currentRow, 3);
              }
            }
          });
        }
        // Needs providerModel and fieldListModel, created just above, and fills them for the
        // current base record.
        populateProviders();

        // The grid's own actionPerformed handles the date button.
        textButtonEditor.getButton().addActionListener(this);

        if (emptyEditor == null)
        {
          emptyEditor = new GridCellComboBoxEditor(new DefaultComboBoxModel());
        }
      }

      public void ensureMinWidth(GridColumnModel columnModel,
        int modelIndex, int width)
      {
        // Only widens columns; a column already wider keeps its width.
        if (columnModel.getColumnWidth(modelIndex) < width)
        {
          columnModel.setColumnWidth(modelIndex, width);
        }
      }

      @Override
      public void layoutColumns()
      {
        super.layoutColumns();
        GridColumnModel columnModel = fieldGrid.getColumnModel();
        // Minimum widths for the Comment, Category, Basis Field, Column Name and Field Name
        // columns; a 40-pixel comment column becomes 100.
        ensureMinWidth(columnModel, 8, 100);
        ensureMinWidth(columnModel, 0, 60);
        ensureMinWidth(columnModel, 1, 80);
        ensureMinWidth(columnModel, 2, 65);
        ensureMinWidth(columnModel, 10, 70);
      }

      public int mapColumn(int col)
      {
        if (selectedRows != null && col < selectedRows.length)
        {
          return (selectedRows[col]);
        }
        return (col);
      }

      /**
       * Refills the category list for the current base record and removes or
       * clears the fields that the base record no longer provides.
       */
      public void populateProviders()
      {
        FieldListProvider flp = sandbox.getFieldListProvider(viewDefinition.getType());
        providerModel.removeAllElements();
        for (int i = 0; i < 34; i++)
        {
          if (flp.getRelation(sandbox, i) == 1)
          {
            providerModel.addElement(sandbox.getFieldListProvider(i));
          }
        }
        providerModel.setSelectedItem(flp);

        configureFieldList(flp, null, -1);

        // Columns whose basis provider no longer relates to the base record are dropped when they
        // are ID columns; any other column keeps its row but loses its basis field.
        for (Iterator iter = getViewFields().iterator(); iter.hasNext();)
        {
          ViewField aField = (ViewField) iter.next();
          if (aField.getField() != null
            && flp.getRelation(sandbox, aField.getField().getProviderId()) != 1)
          {
            if (aField.getColumnDef().isExternalID()
                || aField.getColumnDef().isInternalID())
              iter.remove();
            else
              aField.clearField();
          }
        }

        // The boxes are synced because ID columns may have been removed, then every cell is
        // refreshed.
        updateCheckBoxes(true);
        refreshCells(-1 /* all rows */, -1 /* all columns */, -1, -1);
      }

      public void configureFieldList(FieldListProvider flp, Field field, int vdTyp)
      {
        // Restricts the list to fields of the given provider that meet the type criteria 8207.
        fieldListModel.setSource((Object) flp, (Criteria) new DefaultFieldListProvider.FieldTypeCriteria(
          8207));
        // A given field with a negative id is reused as the expression entry; otherwise a new
        // entry is made, typed to vdTyp when FieldData.newOfType supports it.
        if (field != null && field.getFieldId() < 0)
          expressionField = (ExpressionField) field;
        else
        {
          expressionField = createExpressionField(sandbox, defaultExpression,
                  flp.getFieldDataProviderId());
          FieldData fd = FieldData.newOfType(vdTyp);
          if (fd != null)
            expressionField.setFieldData(fd);
        }

        // The default is the given field; else the first list field of data type vdTyp; else the
        // expression entry if its type matches or the list is empty; else the first list entry.
        Object defaultField = field;
        if (defaultField == null)
        {
          if (vdTyp != -1)
          {
            // look for a field of the same data type
            for (int i = 0; i < fieldListModel.getSize(); i++)
            {
              Field test = (Field) fieldListModel.getElementAt(i);
              if (test.getFieldDataType() == vdTyp)
              {
                defaultField = test;
                break;
              }
            }
          }
          if (defaultField == null)
          {
            if (expressionField.getFieldDataType() == vdTyp
              || fieldListModel.getSize() == 0)
              defaultField = expressionField;
            else
              defaultField = fieldListModel.getElementAt(0);
          }
        }
        // For data provider 0, raw data types are added as "<name>" wrappers. Inserting them at
        // index 0 from last to first keeps their order, and a wrapper of type vdTyp becomes the
        // default.
        if(flp.getFieldDataProviderId() == 0)
        {
          DefaultComboBoxModel rawTypes = FieldData.buildTypeComboModel(sandbox);
          for(int i = rawTypes.getSize() - 1; i >= 0; --i)
          {
            Object rt = rawTypes.getElementAt(i);
            if(rt instanceof FieldData.Wrapper)
            {
              FieldData owner = ((FieldData.Wrapper)rt).getOwner();
              FieldData.Wrapper wrapper = owner.createWrapper("<"+owner.getText()+">", 0);
              if(wrapper.getType() == vdTyp)
                defaultField = wrapper;
              fieldListModel.insertAt(0, wrapper);
            }
          }
        }
        // The expression entry always ends up first, so the list reads expression, raw types if
        // any, then fields; createField relies on this and takes index 1.
        fieldListModel.insertAt(0, expressionField);
        fieldListModel.setSelectedItem(defaultField);
      }

      /**
       * Inserts a field after the selected row, or at the end.
       */
      public void appendField(ViewField field)
      {
        stopEditing();
        int selRows[] = fieldGrid.getSelectedRows(true);
        int position[] = new int[1];
        // The new row goes just after the first selected row, for example row 3 when row 2 is
        // selected, and is then selected and scrolled into view.
        if (selRows.length > 0)
        {
          position[0] = selRows[0] + 1;
        }
        else
        {
          position[0] = getViewFields().size();
        }
        getViewFields().add(position[0], field);
        selectRows(position);
        scrollToCell(position[0], 0);
        onRefresh(true);
      }


      /**
       * notification that the selection state of the grid has changed
       * 
       * @param anEvent
       *          selection event
       */
      @Override
      public void onSelectionChanged(GridSelectionEvent anEvent)
      {
        // Keeps the action enabled states in step with the selected rows.
        updateActionStates();
      }

      @Override
      public void actionPerformed(ActionEvent e)
      {
        if (e.getSource() == textButtonEditor.getButton())
        {
          // The calendar starts from the text already typed. A chosen date is placed in the editor
          // and committed; otherwise the edit ends without a new value.
          CalendarDialog dialog =
            CalendarDialog.showFromText(this, sandbox, sandbox.getDefaultWorkSchedule(),
              textEditor.getTextComponent().getText());
          dialog.show();
          if (dialog.getFormattedDate() != null)
          {
            textEditor.setValue3(dialog.getFormattedDate());
            stopEditing();
          }
          else
          {
            endEditing();
          }
          endEditing();
        }
      }

      public boolean editExpression(ViewField field)
      {
        ExpressionEditDialog dialog =
          new ExpressionEditDialog(sandbox, sandbox.getFieldListProvider(expressionField.getProviderId()),
            expressionField, false /* testMode */, false /* multiLine */, null /* fieldRelativeTo */);
        boolean changed = false;
        dialog.show();
        // assignSource runs only after the expression editor is confirmed; a rejected assignment
        // reports no change.
        if (dialog.isConfirmed() && assignSource(field, expressionField))
        {
          changed = true;
        }
        endEditing();
        return changed;
      }

      /**
       * Hook called after rows of the grid have changed; does nothing.
       */
      public void onRefresh(boolean updateActions)
      {
      }

      @Override
      public Object getColumnHeaderValue(int col)
      {
        // Indices outside the twelve columns give an empty header instead of throwing.
        if (col >= 0 && col < getNumColumns())
          return (getColumnHeaders()[col].text);
        return ("");
      }

      @Override
      public HelpInfo getColumnHeaderHelpInfo(int col)
      {
        if (col >= 0 && col < getNumColumns())
          return (new HelpInfo(getColumnHeaders()[col]));
        return (null);
      }

      @Override
      public int getNumColumns()
      {
        // Matches the twelve entries of the header table and the cases in the cell methods.
        return (12);
      }

      @Override
      public int getNumRows()
      {
        return (viewFields.size());
      }

      @Override
      public Object getRowHeaderValue(int row)
      {
        return (null);
      }

      @Override
      public boolean isCellEditable(int row, int col)
      {
        if (row < viewFields.size() && row > -1)
        {
          // In read-only mode only the Comment cell opens, and its editor is then made view-only
          // by createCommentEditor.
          if (isReadOnly())
          {
            return col == 8;
          }
          ViewField field = (ViewField) viewFields.get(row);
          ColDef colDef = field.getColDef();
          if (colDef == null)
          {
            colDef = new ColDef("");
          }
          switch (mapColumn(col))
          {
          case 0: // category
          case 1: // basis field
            // The Category and Basis Field cells open for columns without a pick list, and always
            // for ID, unique ID and workflow columns; getCellEditor still keeps the basis of ID
            // and unique ID columns fixed.
            return !field.hasPickList() || field.getColumnDef().isExternalID() || field.getColumnDef().isInternalID()
              || field.getFieldId() == 99 || field.hasFlags(402653184);
          case 2: // column name
            return true;
          case 3: // length
            // Length can be edited only for VARCHAR columns, though getCellValue also shows it for
            // BLOB columns.
            return field.getColDef().getDataType() == Types.VARCHAR;
          case 4: // key
            return field.getFieldId() != 99 && !field.hasPickList();
          case 5: // indexed
            return !field.hasPickList();
          case 6: // start
            // Start opens for basis fields of range kind 1 or 2; Finish opens only for kind 1.
            return field.getField() != null &&
              (field.getField().getRangeKind() == 1 ||
              field.getField().getRangeKind() == 2);
          case 7: // finish
            return field.getField() != null && field.getField().getRangeKind() == 1;
          case 8: // comment
            return true;
          case 9: // visible
            return !field.hasPickList();
          case 10: // field name
            // A value of false from isEnabled2 shows as Visible, so a field name can be set only
            // for visible columns.
            return !field.isEnabled2();
          case 11: // read only
            // Visible key, ID and unique ID columns are always read only and cannot be changed;
            // for example, a visible ordinary column is editable here, while a hidden column is
            // not.
            return !field.isEnabled2() && (colDef.isPrimaryKey() || colDef.isExternalID() || colDef.isInternalID() || (field
              .getFieldId() == 99)) ? false : !field
              .isEnabled2();
          }
        }
        return false;
      }

      @Override
      public Object getCellValue(int row, int col)
      {
        Object value = null;
        if (row < viewFields.size() && row > -1)
        {
          ViewField field = (ViewField) viewFields.get(row);
          ColDef colDef = field.getColDef();
          if (colDef == null)
          {
            colDef = new ColDef("");
          }
          switch (mapColumn(col))
          {
          case 0:
            {
              // A column without a basis field shows provider 0.
              int typ = 0;
              if (field.getField() != null)
              {
                typ = field.getField().getProviderId();
              }
              value = sandbox.getFieldListProvider(typ);
            }
            break;
          case 1:
            // Workflow columns show a bracketed localized label instead of a basis field; a column
            // without a basis field shows a bracketed wrapper of its data type, defaulting to
            // string.
            if (field.hasFlags(268435456))
            {
              value = "<"+ViewDefinition.resourceBundle.getString("WorkflowState")+">";
            }
            else if(field.hasFlags(134217728))
            {
              value = "<"+ViewDefinition.resourceBundle.getString("Workflow")+">";
            }
            else if (field.getField() == null)
            {
              FieldData fd = field.getFieldData();
              if(fd == null)
                fd = new FieldStringData();
              value = fd.createWrapper("<"+fd.getText()+">", 0);
            }
            else
            {
              // External ID columns show their basis field followed by "*".
              if (field.getColumnDef() != null && field.getColumnDef().isExternalID())
              {
                value = MessageFormat.format("{0}*", field.getField()); //$NON-NLS-1$
              }
              else
              {
                value = field.getField();
              }
            }
            break;
          case 2:
            value = colDef.getUnquotedName();
            break;
          case 3:
            // VARCHAR and BLOB columns show their length; other types show an empty cell.
            value =
              colDef.getDataType() == Types.VARCHAR
                || colDef.getDataType() == Types.BLOB ? Integer.toString(colDef
                .getColLength())
                : "";
            break;
          case 4:
            value = new Boolean(colDef.isPrimaryKey());
            break;
          case 5:
            value = new Boolean(colDef.isIndexed());
            break;
          case 6:
            // Start and Finish show only when the basis field supports that range kind and a slot
            // exists, formatted like the editor input.
            if (field.getField() != null)
            {
              if ((field.getField().getRangeKind() == 1 || field
                .getField().getRangeKind() == 2)
                && field.slot != null)
              {
                value = new FieldDateData(sandbox, field.slot.getStart());
                 ((FieldData) value).setFormat(dateFormat);
              }
            }
            break;
          case 7:
            if (field.getField() != null)
            {
              if (field.getField().getRangeKind() == 1 && field.slot != null)
              {
                value = new FieldDateData(sandbox, field.slot.getEnd());
                ((FieldData) value).setFormat(dateFormat);
              }
            }
            break;
          case 8:
            value = field.getTooltip() != null ? field.getTooltip() : "";
            break;
          case 9:
            // Visible is the inverse of isEnabled2, the same inversion setCellValue applies when
            // storing it.
            value = new Boolean(!field.isEnabled2());
            break;
          case 10:
            value = field.isEnabled2() ? "" : field.getBaseName();
            break;
          case 11:
            // Hidden columns show an empty Read Only cell; key, ID and unique ID columns always
            // show true; others show the read-only option.
            value =
              field.isEnabled2() ? ""
                : (colDef.isPrimaryKey() || colDef.isExternalID()
                  || colDef.isInternalID() || field.getFieldId() == 99) ? new Boolean(
                  true) : new Boolean(field.isOptionOne());
            break;
          }
        }
        return (value);
      }

      /**
       * Allocates and returns a new ViewField based on the default entry of the
       * field list. Does NOT commit it.
       */
      public ViewField createField(List /* ViewField */fields)
      {
        // Index 1 skips the expression entry that configureFieldList puts first; a one-entry list
        // uses that entry.
        Object obj = fieldListModel.getElementAt(fieldListModel.getSize() > 1 ? 1 : 0);
        if (obj instanceof Field)
        {
          return new ViewField((Field) obj, sourceName, fields);
        }
        else
        {
          FieldData fdobj = null;
          if(obj instanceof FieldData.Wrapper)
            fdobj = ((FieldData.Wrapper)obj).getOwner();
          else
          {
            Verify.check(false, "Unexpected value for source field.  Creating default text field");
            fdobj = new FieldStringData();
          }
          // A data type wrapper makes a column with no field and the type's SQL type name, and
          // assignSource then attaches the data type.
          ViewField field =
            new ViewField(-1, -1, "", sourceName, DBSchema.getSqlTypeName(fdobj.getSqlType()));
          assignSource(field, obj);
          return field;
        }
      }

      public boolean assignSource(ViewField field, Object obj)
      {
        // A Field brings both itself and its data; a data type wrapper brings data only; any other
        // value, such as null, passes both as null to resetFromField.
        Field final_field = null;
        FieldData final_fd = null;
        if(obj instanceof Field)
        {
          final_field = (Field)obj;
          final_fd = final_field.getFieldData();
        }
        else if(obj instanceof FieldData.Wrapper)
        {
          final_fd = ((FieldData.Wrapper)obj).getOwner();
        }
        
        if (final_field != null)
        {
          // Rejects a basis field that is an alias of the column itself, or one that already
          // carries this column's provider id.
          if (final_field.isAliasOf(field))
          {
            MessageDialog.showFormattedError(resources, "SelfRefErr", new Object[]
            {
              field
            }); //          ->INTERNATIONALIZED<-
            return false;
          }
          if (field.getProviderId() != -1 && final_field.hasProviderId(field.getProviderId()))
          {
            MessageDialog.showFormattedError(resources, "ViewRefErr", new Object[]
            {
              field
            }); //          ->INTERNATIONALIZED<-
            return false;
          }
        }
        
        return field.resetFromField(viewDefinition, viewFields, final_field,
            final_fd);
      }

      /**
       * Clears a cell: only the comment of an editable row can be emptied; the other columns
       * always hold a value.
       */
      @Override
      public boolean clear(int row, int col)
      {
        if (row < viewFields.size() && row > -1 && mapColumn(col) == 8 && isCellEditable(row, col))
        {
          // Clearing the comment stores an empty tooltip through setCellValue.
          return setCellValue("", row, col);
        }
        return false;
      }

      /**
       * Assigns the edited value to the table data.
       */
      @Override
      public boolean setCellValue(Object value, int row, int col)
      {
        if (row < viewFields.size() && row > -1)
        {
          ViewField field = (ViewField) viewFields.get(row);
          switch (mapColumn(col))
          {
          case 0:
            // Text is turned into a provider by name. A different provider rebuilds the list for
            // the column's data type and assigns its default; true is returned even when that
            // assignment is refused.
            if (value instanceof String)
            {
              value = sandbox.findFieldListProvider((String) value);
            }
            if (value instanceof FieldListProvider)
            {
              FieldListProvider flp = (FieldListProvider) value;
              int typ = 0;
              if (field.getField() != null)
              {
                typ = field.getField().getProviderId();
              }
              if (flp.getFieldDataProviderId() != typ)
              {
                configureFieldList(flp, null, field.getFieldDataType());
                if (assignSource(field, fieldListModel.getSelectedItem()))
                {
                  refreshCells(row, 1, row, 7);
                  onRefresh(true);
                }
              }
              return true;
            }
            break;
          case 1:
            // Text is looked up first as a field of the current provider; for provider 0, text
            // such as "<name>" is matched against the raw data type wrappers.
            if (value instanceof String)
            {
              Object baseField = null;
              int providerId = 0;
              if (field.getField() != null)
              {
                providerId = field.getField().getProviderId();
                baseField = sandbox.findField(providerId,
                  (String) value);
              }
              if(baseField == null && providerId == 0 && ((String)value).startsWith("<"))
              {
                DefaultComboBoxModel fdModel = FieldData.buildTypeComboModel(sandbox);
                for(int i = fdModel.getSize() - 1; i >= 0; --i)
                {
                  Object o = fdModel.getElementAt(i);
                  if(o instanceof FieldData.Wrapper)
                  {
                    FieldData fd = ((FieldData.Wrapper)o).getOwner();
                    if(value.equals("<"+fd.getText()+">"))
                    {
                      baseField = o;
                      break;
                    }
                  }
                }
              }
              value = baseField;
            }
            // A lookup that found nothing passes null to assignSource.
            if (assignSource(field, value))
            {
              refreshCells(row, 1, row,
                7);
              onRefresh(true);
              return true;
            }
            break;
          case 2:
            int length = value.toString().length();
            // A rename must be non-empty and accepted by renameField; success refreshes Basis
            // Field through Field Name.
            if (length > 0
              && field.renameField((Object) viewFields, value.toString()))
            {
              refreshCells(row, 1, row,
                10);
              return true;
            }
            break;
          case 3:
            // Lengths from 1 to 4000 are accepted. Text that is not a number leaves len at 0 and
            // gets the same error, so "abc" fails and "255" is stored; an empty cell returns
            // false.
            if (value.toString().length() > 0)
            {
              int len = 0;
              try
              {
                len = Integer.parseInt(value.toString());

              }
              catch (NumberFormatException error)
              {
                ; // handled below
              }
              if (len < 1 || len > 4000)
              {
                MessageDialog.showError(resources, "Col_Length_Error"); //     ->INTERNATIONALIZED<-
                return false;
              }
              field.getColDef().setColLength(len);
              return true;
            }
            break;

          case 4:
            if (value instanceof String)
            {
              value = Boolean.valueOf((String) value);
            }
            if (value instanceof Boolean)
            {
              field.getColDef().setPrimaryKey(((Boolean) value).booleanValue());
              // For ID columns the boxes are synced without the unique ID box, so useIdKeysCheck
              // follows the Key cells.
              if (field.getColDef().isExternalID()
                || field.getColDef().isInternalID())
                updateCheckBoxes(false);
              // Any Key change calls updateMaxDepth(3).
              viewDefinition.updateMaxDepth(3);
              return true;
            }
            break;

          case 5:
            if (value instanceof String)
            {
              value = Boolean.valueOf((String) value);
            }
            if (value instanceof Boolean)
            {
              if (((Boolean) value).booleanValue())
              {
                field.getColDef().setIndexed(true);
              }
              else
              {
                field.getColDef().setIndexed(false);
              }
              return true;
            }
            break;
          case 6:
            // An empty Start drops the whole slot, clearing Finish too, and returns false.
            if (value.toString().length() == 0)
            {
              field.slot = null;
              refreshCells(row, 7, row,
                7);
              break;
            }
            else if (dateData.parse2(value.toString(), null) > 0)
            {
              long startEpoch = dateData.getLongValue();
              if (field.slot == null)
              {
                field.slot = new Slot();
              }
              field.slot.setStart(startEpoch);
              if (field.slot.getEnd() != -1 && field.slot.getEnd() < field.slot.getStart())
              {
                field.slot.setEnd(startEpoch);
                refreshCells(row, 7, row,
                  7);
              }
              return true;
            }
            break;
          case 7:
            // An empty Finish sets the end to -1, meaning no end, and returns false.
            if (value.toString().length() == 0)
            {
              if (field.slot != null)
              {
                field.slot.setEnd(-1);
              }
              break;

            }
            if (dateData.parse2(value.toString(), null) > 0)
            {
              long endEpoch = dateData.getLongValue();
              if (field.slot == null)
              {
                field.slot = new Slot();
              }
              field.slot.setEnd(endEpoch);
              // A finish before the start moves the start back to the finish, and the Start cell
              // is refreshed.
              if (field.slot.getEnd() < field.slot.getStart())
              {
                field.slot.setStart(endEpoch);
                refreshCells(row, 6, row,
                  6);
              }
              refreshCells(row, 7, row,
                7);
              return true;
            }
            break;
          case 8:
            field.setTooltip(value.toString());
            return true;
            
          case 9:
            if (value instanceof String)
            {
              value = Boolean.valueOf((String) value);
            }
            if (value instanceof Boolean)
            {
              // The Visible box is stored inverted; the whole row is refreshed because Field Name
              // and Read Only depend on it.
              field.setEnabled(!((Boolean) value).booleanValue());
              // refresh the whole row
              refreshCells(row, -1, row, -1);
              return true;
            }
            break;
          case 10:
            String fieldName = value.toString().trim();
            if (fieldName.length() > 0)
            {
              // The name must be free among both the columns and the definition's other fields,
              // and must not be blank.
              if (field.isNameTaken(fieldName, viewFields, viewDefinition
                .getOtherFields()))
              {
                Object[] args =
                {
                  fieldName
                };
                MessageDialog.showFormattedError(resources,
                  "There_is_already_a_field_or", args); //         ->INTERNATIONALIZED<-
                return false;
              }
              field.setDefaultText(fieldName);
            }
            else
            {
              MessageDialog.showError(resources, "Cannot_have_blank_field_names_"); //  ->INTERNATIONALIZED<-
              return false;
            }
            // A valid field name is stored and the case reports success.
            return true;
          case 11:
            if (value instanceof String)
            {
              value = Boolean.valueOf((String) value);
            }
            if (value instanceof Boolean)
            {
              field.setOptionOne(((Boolean) value).booleanValue());
              return true;
            }
            break;
          }
        }

        return false;
      }

      public GridCellEditor createCommentEditor(final Field field,
        final int row)
      {
        if (field != null)
        {
          // A new editor is built for each comment edit, tied to that field. The button opens a
          // text dialog whose result 1 stores the text and commits the cell; read-only mode gives
          // a close-only dialog.
          final GridCellTextEditor textEditor = new GridCellTextEditor();
          final GridCellWithButtonEditor textButtonEditor =
            new GridCellWithButtonEditor(textEditor);
          if (isReadOnly())
          {
            textEditor.getTextComponent().setEditable(false);
          }
          textButtonEditor.getButton().addActionListener(new ActionListener()
          {
            @Override
            public void actionPerformed(ActionEvent ev)
            {
              TextAreaDialog inputDlg;
              inputDlg = new TextAreaDialog(Client.getBaseFrame(), "", field.getTooltip());
              inputDlg.setBundleTitle(resources, "Comment_for_0_",
                new Object[]
                {
                  field.getName()
                }); //           ->INTERNATIONALIZED<-
              inputDlg.setHelpId("dlgViewDefCommentEditor");
              if (isReadOnly())
              {
                inputDlg.configureCloseOnly();
              }
              inputDlg.show();
              if (inputDlg.getResult() == 1)
              {
                field.setTooltip(inputDlg.getText());
                textButtonEditor.commitValue();
              }
              textButtonEditor.finishEditing();
            }
          });
          return textButtonEditor;
        }
        return (null);
      }

      /**
       * Returns the cell editor to be used to edit the data of a given cell.
       * 
       * @param row
       *          the row of the cell. First row is <code>0</code>
       * @param col
       *          the column of the cell. First column is <code>0</code>
       * @param value
       *          the value of the cell edited
       */
      @Override
      public GridCellEditor getCellEditor(int row, int col, Object value)
      {
        // Recorded before the bounds check, so the basis field button acts on the row that opened
        // the editor.
        currentRow = row;
        if (row < viewFields.size() && row > -1)
        {
          ViewField field = (ViewField) viewFields.get(row);
          switch (mapColumn(col))
          {
          case 0:
            return providerEditor;
          case 1:
            // ID columns and the unique ID column keep their basis field
            if (!field.getColumnDef().isExternalID()
              && !field.getColumnDef().isInternalID()
              && field.getFieldId() != 99)
            {
              int providerId = 0;
              int vdTyp = -1;
              if (field.getField() != null)
              {
                providerId = field.getField().getProviderId();
              }
              else
              {
                vdTyp = field.getFieldDataType();
              }
              FieldListProvider flp = sandbox.getFieldListProvider(providerId);
              configureFieldList(flp, field.getField(), vdTyp);
              return fieldEditor;
            }
            break;
          case 6:
            return textButtonEditor;
          case 7:
            return textButtonEditor;
          case 8:
            return createCommentEditor(field, row);
          }
        }
        return super.getCellEditor(row, col, value);
      }

      @Override
      public GridCellRenderer getCellRenderer(int row, int column, Object value)
      {
        switch (mapColumn(column))
        {
        case 0:
          return comboRenderer;
        case 1:
          return fieldRenderer;
        case 4:
        case 5:
        case 9:
        case 11:
          // Only Boolean values get the check box; the empty Read Only cell of a hidden column
          // falls back to the default renderer.
          if (value instanceof Boolean)
          {
            checkBoxRenderer.setCellValue(value);
            return checkBoxRenderer;
          }
          break;
        case 6:
          return textButtonRenderer;
        case 7:
          return textButtonRenderer;
        case 8:
          return labelRenderer;
        }

        return super.getCellRenderer(row, column, value);
      }

    }
  }

  static
  {
    // Each entry's index is the model column it labels, matching the cases in getCellValue and
    // setCellValue.
    columnHeaders = new GridColHeaderInfo[12];
    columnHeaders[0] = new GridColHeaderInfo(resources,
      "Category"); //        -- INTERNATIONALIZED --
    columnHeaders[1] = new GridColHeaderInfo(
      resources, "Basis_Field"); //   -- INTERNATIONALIZED --
    columnHeaders[2] = new GridColHeaderInfo(resources,
      "Column_Name"); //   -- INTERNATIONALIZED --
    columnHeaders[3] = new GridColHeaderInfo(resources,
      "Length"); //        -- INTERNATIONALIZED --
    columnHeaders[4] = new GridColHeaderInfo(resources, "Key"); //           -- INTERNATIONALIZED --

    columnHeaders[5] = new GridColHeaderInfo(resources, "Indexed");
    columnHeaders[6] = new GridColHeaderInfo(resources, "Start");
    columnHeaders[7] = new GridColHeaderInfo(resources, "Finish");
    columnHeaders[8] = new GridColHeaderInfo(resources, "Comment");
    columnHeaders[9] = new GridColHeaderInfo(resources, "Visible");

    columnHeaders[10] = new GridColHeaderInfo(resources,
      "Field_Name");

    columnHeaders[11] = new GridColHeaderInfo(resources,
      "Read_Only");

  }

  /**
   * @return the columnHeaders
   */
  public static GridColHeaderInfo[] getColumnHeaders()
  {
    // Returns the shared static array itself, so changing an entry changes every grid's headers.
    return columnHeaders;
  }

}
