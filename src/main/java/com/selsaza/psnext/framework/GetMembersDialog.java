/*
 * Base Swing dialog that shows a tree of members, with Find, OK, Cancel and Help buttons.
 * initComponents, called from each full constructor, builds the tree from the subclass's
 * getFieldData, wires the listeners and lays out the panels. OK is enabled only while the last
 * selected node is an Organization, or a tree node holding a Person or BasicUser. Pressing it
 * calls handleResult(0) and then disposes unless shouldDisposeOnOk says otherwise.
 * setEnabled(false) turns the dialog into a read-only view that only offers Close.
 */
package com.selsaza.psnext.framework;

import com.borland.jbcl.layout.BoxLayout2;
import com.selsaza.psnext.help.Help;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * GetMembersDialog is the base class used to bring up a dialog to get members of a global type.
 */
public abstract class GetMembersDialog extends ExtJDialog 
{
  /**
   * Supplies the localized button, label and hint texts used throughout this dialog.
   */
  static public ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.GetMembersDialog");

  private JPanel mainPanel = new JPanel();
  private JPanel treePanel = new JPanel();
  private JPanel buttonBarPanel = new JPanel();
  private JPanel buttonPanel = new JPanel();
  private ExtJButton okButton = new ExtJButton();
  private ExtJButton cancelButton = new ExtJButton();
  private ExtJButton helpButton = new ExtJButton();
  private FlowLayout flowLayout = new FlowLayout();
  private GridLayout gridLayout = new GridLayout();
  private ExtJLabel messageLabel = new ExtJLabel();
  private Border border;
  private BoxLayout2 boxLayout = new BoxLayout2();
  private BorderLayout borderLayout = new BorderLayout();
  private JScrollPane scrollPane = new JScrollPane();
  /**
   * Created inside initComponents, so it is null until that runs.
   */
  private ExtJTree membersTree;
  private ExtJButton findButton = new ExtJButton(bundle, "FindBtn");
  private Border buttonBarBorder;
  private boolean enabledState = true;
  /**
   * Stored from the constructor and public, so subclasses and callers can read it.
   */
  public  Criteria criteria;
  private LinkedNodeList nodeList = new LinkedNodeList();

  /**
   * Lays out and packs before the optional widening, so getWidth reflects the packed size. An
   * initialization failure is reported, and the dialog is still constructed.
   */
  public GetMembersDialog(Frame frame, String title,
                          boolean modal, boolean fAdjustToWidth, Criteria inCriteria)
  {
    super(frame, title, modal);
    criteria = inCriteria;
    try 
    {
      initComponents();
      pack();

      if (fAdjustToWidth) {
        Font font = getFont();
        Font boldFont = new Font(font.getFontName(), Font.BOLD, font.getSize());
        // Widens to five quarters of the bold title's pixel width if that exceeds the packed
        // width; a 200-pixel title gives 250, and the height is kept.
        setSize(Math.max(getWidth(), 5 * getFontMetrics(boldFont).stringWidth(getTitle()) / 4), getHeight());
      }
    }
    catch(Exception e) 
    {
      ErrorProcessing.reportWithContext(e, "Initialization error in GetMembersDialog");
    }
  }

  public GetMembersDialog(Frame frame, ResourceBundle resBundle, String title,
                          boolean modal, boolean fAdjustToWidth, Criteria inCriteria)
  {
    super(frame, resBundle, title, modal);
    criteria = inCriteria;
    try 
    {
      initComponents();
      pack();

      if (fAdjustToWidth) {
        Font font = getFont();
        Font boldFont = new Font(font.getFontName(), Font.BOLD, font.getSize());
        setSize(Math.max(getWidth(), 5 * getFontMetrics(boldFont).stringWidth(getTitle()) / 4), getHeight());
      }
    }
    catch(Exception e) 
    {
      ErrorProcessing.reportWithContext(e, "Initialization error in GetMembersDialog");
    }
  }

  /**
   * Chains to the full constructor with no width adjustment and no criteria.
   */
  public GetMembersDialog(Frame frame, String title, boolean modal)
  {
    this(frame, title, modal, false, null);
  }

  public GetMembersDialog(Frame frame, ResourceBundle resBundle, String title, boolean modal)
  {
    this(frame, resBundle, title, modal, false, null);
  }

  public GetMembersDialog(Frame frame, ResourceBundle resBundle, String title, boolean modal, 
      boolean fAdjustToWidth)
  {
    this(frame, resBundle, title, modal, fAdjustToWidth, null);
  }

  /**
   * Builds a modal dialog with no owner frame and an empty title.
   */
  public GetMembersDialog() 
  {
    this(null, "", true);
  }

  /**
   * Called once, from initComponents during construction, to build the tree root. It runs before
   * the subclass's own field initializers.
   */
  public abstract MutableTreeNode getFieldData();

  public JPanel getTreePanel() 
  {
    return treePanel;
  }

  public LinkedNodeList getNodeList() 
  {
    return nodeList;
  }

  public ExtJTree getMembersTree() 
  {
    return membersTree;
  }

  public JPanel getButtonPanel() 
  {
    return buttonPanel;
  }

  public ExtJButton getOkButton() 
  {
    return okButton;
  }

  public ExtJButton getCancelButton() 
  {
    return cancelButton;
  }

  /**
   * Override so we can change the labels and buttons as necessary.
   */
  @Override
  public void setEnabled(boolean enableState)
  {
    // Does not call super.setEnabled, so the window itself stays usable. Disabling hides OK and
    // turns Cancel into a default Close button, and enabling restores both.
    enabledState = enableState;

    getOkButton().setVisible(enableState);
    if (!enableState)
    {
      getCancelButton().setBundleText(bundle, "Close");
      getRootPane().setDefaultButton(getCancelButton());
    }
    else
    {
      getCancelButton().setBundleText(bundle, "Cancel");
      getRootPane().setDefaultButton(getOkButton());
    }

    // Selection is turned off only when disabling; enabling again does not turn it back on here.
    if (!enabledState)
    {
      getMembersTree().disableSelection();
    }
    findButton.setEnabled(enableState);
  }

  public boolean isEnabledState()
  {
    return enabledState;
  }

  public void setLocalizedMessage(ResourceBundle bundle, String labelText)
  {
        messageLabel.setBundleText(bundle, labelText);
  }

  public void setMessage(String labelText)
  {
        messageLabel.setText(labelText);
  }

  public ExtGridBagLayout gridBagLayout = new ExtGridBagLayout();

  public void initComponents() throws Exception
  {
    // The order here matters: the tree must exist before its listeners, renderer and scroll pane
    // are attached.
    getContentPane().setLayout(boxLayout);

    hintLabel.setBundleText(bundle, "Use_ctrl_click_or_shift_click");

    getContentPane().add(mainPanel, null);

    border = BorderFactory.createEmptyBorder(12,12,12,12);
    mainPanel.setBorder(border);
    mainPanel.setLayout(gridBagLayout);

    messageLabel.setBundleText(bundle, "Members");
    messageLabel.setLabelFor(membersTree);
    messageLabel.setVerticalAlignment(SwingConstants.TOP);

    // This is where the subclass's getFieldData is invoked.
    membersTree = new ExtJTree(getFieldData());
    Border emptyBorder = BorderFactory.createEmptyBorder(5,5,5,5);
    membersTree.setBorder(emptyBorder);
    scrollPane.getViewport().add(membersTree, null);
    scrollPane.setName("spMembers");
    membersTree.setName("trMembers");

    // Both tree listeners catch every Throwable and report it, so a failing handler does not
    // propagate out of the event dispatch.
    membersTree.addTreeSelectionListener(new TreeSelectionListener() {
      public void valueChanged(TreeSelectionEvent e) 
      {
        try {
          onTreeSelectionChanged(e);
        } catch (Throwable t) {
          ErrorProcessing.reportWithContext(t, "Exception caught in GetMembersDialog(tree).valueChanged");
        }
      }
    });
    membersTree.addMouseListener(new MouseAdapter() 
      {
        public void mouseClicked(MouseEvent e) 
        {
          try 
          {
            onTreeMouseClicked(e);
          } 
          catch (Throwable t) 
          {
            ErrorProcessing.reportWithContext(t, "Exception caught in GetMembersDialog(tree).mouseClicked");
          }
        }
      });   
   
   findButton.addActionListener(new java.awt.event.ActionListener() {
	     public void actionPerformed(ActionEvent e) {
	         // Opens the finder on this dialog's tree through the static accessor below.
	         FindTextDialog.openFinder( getMembersTreeOf(GetMembersDialog.this),0 );
	     }
   });     

    Help.getInstance().registerComponent(membersTree);

    // The renderer receives the dialog itself, so it can consult the dialog when drawing nodes.
    GetMembersDialogRenderer renderer = new GetMembersDialogRenderer(this);
    membersTree.setCellRenderer( renderer );

    treePanel.setLayout(borderLayout);
    treePanel.add(messageLabel, BorderLayout.NORTH);
    treePanel.add(scrollPane, BorderLayout.CENTER);

    okButton.setBundleText(bundle, "OK");
    okButton.setName("bOK");
    okButton.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(ActionEvent e) 
        {
          try 
          {
            onOkClicked(e);
          } 
          catch (Throwable t) 
          {
            ErrorProcessing.reportWithContext(t, "Exception caught in GetMembersDialog OK button processing");
          }
        }
    });
    // OK stays disabled until onTreeSelectionChanged finds a qualifying node, yet it is still the
    // Enter default.
    okButton.setEnabled(false); 
    getRootPane().setDefaultButton(okButton);

    cancelButton.setBundleText(bundle, "Cancel");
    cancelButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onCancelClicked(e);
      }
    });

    helpButton.setBundleText(bundle, "_Help");
    helpButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onHelpClicked(e);
      }
    });

    buttonPanel.add(okButton, null);
    buttonPanel.add(cancelButton, null);
    buttonPanel.add(helpButton, null);

    // Grid rows: the tree is at row 0, column 0, the Find button at row 0, column 1, the hint at
    // row 2, and the button bar at row 3 spanning both columns.
    mainPanel.add(hintLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    gridLayout.setHgap(5);
    buttonPanel.setLayout(gridLayout);
    buttonBarPanel.add(buttonPanel, null);

    flowLayout.setAlignment(FlowLayout.RIGHT);
    flowLayout.setHgap(0);
    flowLayout.setVgap(0);
    buttonBarPanel.setLayout(flowLayout);

    buttonBarBorder = BorderFactory.createEmptyBorder(8,0,0,0);
    buttonBarPanel.setBorder(buttonBarBorder);

    mainPanel.add(treePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
        ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 6), 0, 0));
    
    mainPanel.add(findButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
        
    mainPanel.add(buttonBarPanel, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0
        ,GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));  
  }


  /**
   * Enables the OK button when the selected node is an organization, a person or a user.
   */
  public void onTreeSelectionChanged(TreeSelectionEvent e)
  {
      // Visibility is checked on the first selected path, but the type test uses the last selected
      // component. Any node that is not an Organization is cast to DefaultMutableTreeNode, so the
      // model must use that node type.
      boolean enableOK = false;

      TreePath[] paths = membersTree.getSelectionPaths();

      if (paths != null && paths.length > 0 && membersTree.isVisible(paths[0])) 
      {
        Object obj = membersTree.getLastSelectedPathComponent();
        if(obj instanceof Organization) {
          enableOK = true;
        }
        else if (((DefaultMutableTreeNode)obj).getUserObject() instanceof Person) {
          enableOK = true;
        }
        else if (((DefaultMutableTreeNode)obj).getUserObject() instanceof BasicUser) {
          enableOK = true;
        }
      }

      okButton.setEnabled(enableOK);
  }

  /**
   * Override onTreeMouseClicked() like this:
   * super.onTreeMouseClicked(e);
   * doSomething();
   * dispose();
   */
  public void onTreeMouseClicked(MouseEvent e)
  {
    // getRowForLocation returns -1 when the click falls outside every row.
    int row = membersTree.getRowForLocation(e.getX(), e.getY());
    if (row == -1)
    {
        // It looks like the user clicked on an empty area
        return;
    }

    int clicks = e.getClickCount();
    if (clicks != 1)
    {
      if (clicks == 2) 
      {
      }
    }   
  }


  /**
   * Receives 0 when OK is pressed; Cancel and closing do not call it.
   */
  public abstract void handleResult(int result);

  /**
   * Subclasses return false to keep the dialog open after handleResult runs.
   */
  public boolean shouldDisposeOnOk()
  {
    return true;
  }

  public void onOkClicked(ActionEvent e) 
  {
    handleResult(0);
    if (shouldDisposeOnOk()) 
    {
      dispose();
    }
  }

  /**
   * Method to launch help.
   *
   * @param evt ActionEvent
   */
  public void onHelpClicked(ActionEvent evt) {
    showHelp();
  }

  /**
   * Disposes without calling handleResult.
   */
  public void onCancelClicked(ActionEvent e) 
  {
    dispose();
  }

  public abstract boolean isSelectableObject(Object obj);
  
  /**
   * Static so the anonymous Find listener can reach the tree of the enclosing dialog.
   */
  public static ExtJTree getMembersTreeOf(GetMembersDialog dialog)
  {
	  return dialog.membersTree;
  }

  /**
   * A field initializer, so it is set before any constructor body runs initComponents, which uses
   * it.
   */
  public ExtJLabel hintLabel = new ExtJLabel();
}
