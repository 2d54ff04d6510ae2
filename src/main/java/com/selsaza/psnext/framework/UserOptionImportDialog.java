package com.selsaza.psnext.framework;

import com.borland.jbcl.layout.BoxLayout2;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.SubTreeExtIterator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Dialog allow import of user options
 */
public class UserOptionImportDialog extends ExtJDialog implements TreeSelectionListener
{
  public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName( "framework.UserOptionImportDialog");
  private static Log log = Log.getLoggerFor(UserOptionImportDialog.class);
  private JPanel contentPanel = new JPanel();
  private JPanel centerPanel = new JPanel();
  private JPanel southPanel = new JPanel();
  private JPanel footerPanel = new JPanel();
  private JPanel buttonPanel = new JPanel();
  private ExtJButton okButton = new ExtJButton();
  private ExtJButton cancelButton = new ExtJButton();
  private ExtJButton helpButton = new ExtJButton();
  private ExtJTree optionTree = new ExtJTree();
  private FlowLayout footerLayout = new FlowLayout();
  private GridLayout buttonLayout = new GridLayout();
  private BorderLayout contentLayout = new BorderLayout();
  private ExtJLabel messageLabel = new ExtJLabel();
  private Border contentBorder;
  private BoxLayout2 contentBoxLayout = new BoxLayout2();
  private BorderLayout centerLayout = new BorderLayout();
  private Border panelBorder;                // padding between south panel and option list
  private UserOptionsTreeModel treeModel;    // model used for tree
  /**
   * Stays 0 unless OK is clicked, so closing the window by other means reads as cancel.
   */
  private int result;                        // modal result (1 = OK, 0 = cancel)
  private BorderLayout southLayout = new BorderLayout();
  /**
   * Null until OK is clicked; getFieldData returns null after cancel and a possibly empty list
   * after OK.
   */
  private ArrayList selectedOptions = null;  // list of PreferenceItem objects that are selected   

  //---------------------------------------------------------------------------
  /**
  * Constructor
  * 
  * @param sandbox Sandbox to use
  * @param treeModel Tree model used to populate the tree
  */
  public UserOptionImportDialog( Sandbox sandbox, UserOptionsTreeModel treeModel)
  {
    super( Client.getMainFrame(), resourceBundle, "Import_options", true);

    // save model
    this.treeModel = treeModel;    
    
    // set help page
    this.setHelpPage( "dlgImportOptions");
    
    // build controls
    this.buildLayout( sandbox);
    
    // force setup of node children
    ExtIterator iterator = new SubTreeExtIterator( (UserOptionsTreeNode) treeModel.getRoot());
    // Rebuilds the item nodes of every active option node before expandAll, so the tree shows
    // their children when first displayed.
    for( iterator.reset(); iterator.hasNext();)
    {
      UserOptionsTreeNode node = (UserOptionsTreeNode) iterator.next();
      if( node.isOptionActiveNode())
      {
        node.recreateItemNodes( node.mViewId, node.tabId);
      }
    }
    
    // expand all and add the tree as change listener
    optionTree.expandAll();
    // The listener is added after expanding so the initial expansion does not drive the OK button
    // state.
    optionTree.addTreeSelectionListener( this);    
    
    // pack dialog
    pack();
  }

  //---------------------------------------------------------------------------
  /**
  * Get field data for dialog
  *  
  * @return ArrayList of PreferenceItem objects selected in dialog
  */
  public List getFieldData()
  {
    return selectedOptions;
  }
  
  //---------------------------------------------------------------------------
  /**
  * Build panel
  * 
  *  @param sandbox Sandbox to use when building cell renderer
  */
  public void buildLayout( Sandbox sandbox)
  {
    getContentPane().setLayout( contentBoxLayout);
    getContentPane().add( contentPanel, null);
    this.contentBorder = BorderFactory.createEmptyBorder(12, 12, 12, 12);
    this.contentPanel.setBorder( contentBorder);
    this.contentLayout.setVgap( 8);
    this.contentPanel.setLayout( contentLayout);
    this.contentPanel.setMinimumSize( new Dimension(300, 300));
    this.contentPanel.setPreferredSize( new Dimension(350, 350));
    this.contentPanel.setSize( new Dimension(350, 350));
    this.messageLabel.setBundleText( resourceBundle, "Select_named_options_to_import");
    this.messageLabel.setVerticalAlignment( SwingConstants.TOP);
    this.optionTree.setModel( treeModel);
    this.optionTree.setShowsRootHandles( true);
    this.optionTree.setRootVisible( false);
    this.optionTree.setCellRenderer( new OptionCellRenderer(sandbox.getDockableComponent())); 
    // Several unrelated nodes can be picked at once; only named nodes among them are imported.
    this.optionTree.getSelectionModel().setSelectionMode( TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
    this.centerPanel.setLayout( centerLayout);
    this.centerPanel.add( messageLabel, BorderLayout.NORTH);
    this.centerPanel.add( new JScrollPane( optionTree), BorderLayout.CENTER);
    this.panelBorder = BorderFactory.createEmptyBorder(8, 0, 0, 0);
    this.southPanel.setBorder( panelBorder);
    this.southPanel.setLayout( southLayout);
    this.centerPanel.add( southPanel, BorderLayout.SOUTH);
    this.okButton.setBundleText( resourceBundle, "OK");
    // valueChanged re-enables it once any selected node is a named option.
    this.okButton.setEnabled( false);   // won't enable until a named option is selected
    this.okButton.addActionListener( new java.awt.event.ActionListener()
      {
        @Override
        public void actionPerformed( ActionEvent e) { onOkClicked( e); }
      });
    // Enter triggers OK only while the button is enabled.
    this.getRootPane().setDefaultButton( okButton);
    this.cancelButton.setBundleText( resourceBundle, "Cancel");
    this.cancelButton.addActionListener( new java.awt.event.ActionListener()
      {
        @Override
        public void actionPerformed( ActionEvent e) { onCancelClicked( e); }
      });
    this.helpButton.setBundleText( resourceBundle, "Help");
    this.helpButton.addActionListener( new java.awt.event.ActionListener()
      {
        @Override
        public void actionPerformed( ActionEvent e) { onHelpClicked( e); }
      });
    this.buttonPanel.add( okButton, null);
    this.buttonPanel.add( cancelButton, null);
    this.buttonPanel.add( helpButton, null);
    this.buttonLayout.setHgap( 5);
    this.buttonPanel.setLayout( buttonLayout);
    this.footerPanel.add( buttonPanel, null);
    this.footerLayout.setAlignment( FlowLayout.RIGHT);
    this.footerLayout.setHgap( 0);
    this.footerLayout.setVgap( 0);
    this.footerPanel.setLayout( footerLayout);
    this.panelBorder = BorderFactory.createEmptyBorder(8, 0, 0, 0);
    this.footerPanel.setBorder( panelBorder);
    this.contentPanel.add( centerPanel, BorderLayout.CENTER);
    this.contentPanel.add( footerPanel, BorderLayout.SOUTH);
  }
  
  //---------------------------------------------------------------------------
  /** Shows the given text (the import message of the list) in place of the default message. */
  public void setMessage(String text)
  {
    messageLabel.setText(text);
  }

  /**
  * Get result of dialog
  *
  * @return 1 for OK or 0 for cancel
  */
  public int getResult()
  {
    return result;
  }

  //---------------------------------------------------------------------------
  /**
  * Enable the OK button based on current tree selection
  * 
  * @param event Tree selection event
  */
  @Override
  public void valueChanged( TreeSelectionEvent event)
  {
    // disable OK button  
    boolean enable = false;

    // get tree paths for selection and enable the button if any selected 
    // object is a named option    
    TreePath[] paths = optionTree.getSelectionPaths();
    // getSelectionPaths returns null, not an empty array, when nothing is selected.
    if( paths != null)
    {
      for( int i = 0; i < paths.length; ++i)
      {
        UserOptionsTreeNode test = (UserOptionsTreeNode) paths[i].getLastPathComponent();
        // One named node among the selection is enough to allow OK; other nodes are ignored here
        // and in onOkClicked.
        if( test.isNamedNode())
        {
          enable = true;
          break;
        }
      }
    }    
    okButton.setEnabled( enable);
  }
  
  //---------------------------------------------------------------------------
  /**
  * On OK clicked
  *
  * @param e Action event
  */
  public void onOkClicked( ActionEvent e)
  {
    // set return and clear exported field data list
    result = 1;
    // A new list on every OK so a reopened dialog never keeps earlier selections.
    selectedOptions = new ArrayList();
    
    // add each selected node
    TreePath[] paths = optionTree.getSelectionPaths();
    if( paths != null)
    {
      for( int i = 0; i < paths.length; ++i)
      {
        // see if tree node is named
        UserOptionsTreeNode test = (UserOptionsTreeNode) paths[i].getLastPathComponent();
        if( test.isNamedNode())
        {
          // add the item for export
          PreferenceItem pref = (PreferenceItem) test.mOptionItem;
          selectedOptions.add( pref);
        }
      }
    }
    
    // dispose the dialog
    dispose();
  }

  //---------------------------------------------------------------------------
  /**
  * On help clicked
  *
  * @param e Action event
  */
  public void onHelpClicked( ActionEvent e)
  {
    showHelp();
  }
  
  //---------------------------------------------------------------------------
  /**
  * On cancel clicked
  *
  * @param e Action event
  */
  public void onCancelClicked( ActionEvent e)
  {
    result = 0;
    dispose();
  }
  
  //
  // support classes
  //
  
  // This class implements the label renderer for the option user tree
  class OptionCellRenderer extends UserOptionsTreeCellRenderer
  {
    //
    // constructor
    //
    
    public OptionCellRenderer( DockableComponent component)
    {
      super( component);
    }
           
    //
    // DefaultTreeCellRenderer implementation overrides
    //
    
    @Override
    public Component getTreeCellRendererComponent(
      JTree tree,
      Object value,
      boolean sel,
      boolean expanded,
      boolean leaf,
      int row,
      boolean hasFocus)
    {
      // never show non-leaf nodes as "selected"
      if( !leaf)
        sel = false;
      return super.getTreeCellRendererComponent( 
        tree, value, sel, expanded, leaf, row, hasFocus);
    } 
  }
}
