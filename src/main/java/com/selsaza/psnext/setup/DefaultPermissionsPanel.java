/*
 * Shows a Swing setup page with one button per named default access control list, and opens a
 * permission dialog for the list each button names. buildMenus drives first use: initialize
 * configures and lays out the buttons once, the host SetupComponent installs its tool and menu
 * bars, and the page starts read-only with its controls disabled until enterEditMode enables them.
 * A click calls editPermissions, which fetches the named ACL from the Sandbox and shows an
 * AccessControlManager dialog. A confirmed dialog sets the modified flag and redraws the icons
 * that mark non-empty lists. While the dialog is open, a listener ties the organization setup list
 * to five organization-level lists, granting full access on them or clearing setup bits as entries
 * change. The modified, writable and active flags feed the SetupPlugin calls that apply, discard,
 * reload or notify.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.AccessDialogListener;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.NamedACL;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The panel is both the SetupPlugin page and a plain ActionListener whose actionPerformed only
 * marks it modified; each button gets its own anonymous listener instead.
 */
public class DefaultPermissionsPanel extends javax.swing.JPanel implements ActionListener, SetupPlugin {
  public static final long serialVersionUID = -6926196765432177513L;
  /**
   * Shared by every instance and read again on each click for dialog titles, so a dialog opened
   * later uses whatever bundle this field holds then.
   */
  public static ResourceBundle bundle = ExtResourceBundle.forBaseName("setup.DefaultPermissionsPanel");
  /**
   * Built once at class load from bundle; helpName copies its title at the same moment, so a later
   * change to bundle does not reach either of them.
   */
  private static final HelpEditInfo helpInfo = new HelpEditInfo(bundle, "Default_Permissions");
  public static final String helpName = helpInfo.title;
  /**
   * Guards initialize so that repeated buildMenus calls do not add duplicate listeners or add the
   * same components to the layout again.
   */
  private boolean initialized = false;
  /**
   * Source of the named ACLs edited in editPermissions and of the editing and tracking state;
   * hasAccessList reads lists through Util.getSandbox() instead.
   */
  public Sandbox sandbox;

  /**
   * Layout of the inner scrolled panel that holds the button and label rows, not of this panel,
   * which switches to BorderLayout in initialize.
   */
  private ExtGridBagLayout gridLayout = new ExtGridBagLayout();
  private ExtJLabel organizationsLabel = new ExtJLabel();
  public ExtJButton projectsButton = new ExtJButton();
  private ExtJLabel projectsLabel = new ExtJLabel();
  public ExtJButton projectWpButton = new ExtJButton();
  private ExtJLabel projectWpLabel = new ExtJLabel();
  public ExtJButton pooButton = new ExtJButton();
  private ExtJLabel pooLabel = new ExtJLabel();
  public ExtJButton pooWpButton = new ExtJButton();
  private ExtJLabel pooWpLabel = new ExtJLabel();
  public ExtJButton orgSetupButton = new ExtJButton();
  private ExtJLabel orgSetupLabel = new ExtJLabel();
  public ExtJButton orgResButton = new ExtJButton();
  private ExtJLabel orgResLabel = new ExtJLabel();
  public ExtJButton orgUserButton = new ExtJButton();
  private ExtJLabel orgUserLabel = new ExtJLabel();
  public ExtJButton orgCostButton = new ExtJButton();
  private ExtJLabel orgCostLabel = new ExtJLabel();
  public ExtJButton orgDocButton = new ExtJButton();
  private ExtJLabel orgDocLabel = new ExtJLabel();
  public ExtJButton orgIssueButton = new ExtJButton();
  private ExtJLabel orgIssueLabel = new ExtJLabel();
  public ExtJButton reportButton = new ExtJButton();
  private ExtJLabel reportLabel = new ExtJLabel();
  public ExtJButton staticReportButton = new ExtJButton();
  private ExtJLabel staticReportLabel = new ExtJLabel();
  public ExtJButton fieldsButton = new ExtJButton();
  private ExtJLabel fieldsLabel = new ExtJLabel();
  public ExtJButton formTabButton = new ExtJButton();
  private ExtJLabel formTabLabel = new ExtJLabel();
  public ExtJButton viewDefButton = new ExtJButton();
  private ExtJLabel viewDefLabel = new ExtJLabel();
  public ExtJButton portfolioFolderButton = new ExtJButton();
  private ExtJLabel portfolioFolderLabel = new ExtJLabel();
  public ExtJButton docWorkflowButton = new ExtJButton();
  private ExtJLabel docWorkflowLabel = new ExtJLabel();
  public ExtJButton issueWorkflowButton = new ExtJButton();
  private ExtJLabel issueWorkflowLabel = new ExtJLabel();
  /**
   * Passed to the permission dialog on every open; setChanged stores it, and buildMenus calls
   * setChanged(true) before showing the page.
   */
  public boolean writable;
  /**
   * Set by a confirmed dialog or by actionPerformed and cleared by onEdited(false); hasChanges
   * reports it, and onFinish sends a change notification only when it is true.
   */
  public boolean modified = false;
  private ExtAction action;
  /**
   * Pending flag for the SetupPlugin host; setPending sets it directly, and updateActions resets
   * it to false once leaving the page is allowed.
   */
  private boolean active = false;

  /**
   * Placeholder bars that initialize replaces with the host's own bars; buildMenus then installs
   * and shows whatever these fields hold at that point.
   */
  public ExtJToolBar toolBar = new ExtJToolBar();
  public JMenuBar menuBar = new JMenuBar();
  /**
   * Host that supplies bars, edit mode, save prompts and the edit permission; it must be non-null
   * before buildMenus, which dereferences it with no check.
   */
  public SetupComponent setupComponent = null;
  /**
   * Returned by getKey; it stays null when the two-argument constructor is used.
   */
  private String title = null;

  @Override
  public String getKey() {
    return title;
  }

  @Override
  public HelpEditInfo getHelpInfo() {
    return helpInfo;
  }

  @Override
  public String toString() {
    // The read-only and edit-mode messages pass toString(), so they show the help title rather
    // than the bundle text that getTitle returns.
    return helpInfo.title;
  }

  /**  Clean up resources */
  @Override
  public void onCreate() {
    Util.cleanup(menuBar);
    Util.cleanup(toolBar);
    if (action != null) {
      action.clearListeners();
    }
  }

  /**
   * Delegates to the two-argument constructor and then records key, so only this form gives getKey
   * a non-null result.
   */
  public DefaultPermissionsPanel(Sandbox sandbox, SetupComponent setupComponent, String key) {
    this(sandbox, setupComponent);
    title = key;
  }

  /**
   * Construct the panel
   */
  public DefaultPermissionsPanel(Sandbox sandbox, SetupComponent setupComponent0) {
    setName("panelDefaultPermissions");
    setupComponent = setupComponent0;
    this.sandbox = sandbox;
  }

  @Override
  public void buildMenus() {
    try {
      initialize();
    } catch (Exception e) {
      ErrorProcessing.report(e);
    }
    setupComponent.installControls(toolBar, menuBar);
    setupComponent.addExtraTools(toolBar);
    setupComponent.showBars(toolBar, menuBar);
    setChanged(true);
    exitEditMode();
    repaint();
    onEdited(false);
  }

  /**
   * Component initialization
   *
   * @throws Exception
   */
  private void initialize() throws Exception {
    // initialized is set before any work is done, so if a step throws part-way, the next call
    // returns here and does not try to add the components a second time.
    if (initialized)
      return;
    initialized = true;
    DefaultPermissionsPanel.this.setLocation(0, 0);
    // From here on the panel uses the host's bars; the bars created by the field initializers are
    // dropped.
    toolBar = setupComponent.getToolBar();
    menuBar = setupComponent.getMenuBar();

    // Every button below follows one pattern: text from bundle, a component name, a 6-pixel gap
    // for the icon that updateIcons may set, and a listener that opens the dialog for one fixed
    // ACL name. The dialog title is looked up when the button is clicked, not here.
    organizationsLabel.setBundleText(bundle, "Organizations");
    projectsButton.setBundleText(bundle, "Projects_Button");
    projectsButton.setName("bProjDefPerm");
    projectsButton.setIconTextGap(6);
    projectsButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // All buttons pass the same dialog name, so dialogs differ only in the ACL and title; the
        // ACL name here has to match the one in updateIcons, or the icon will describe a different
        // list than the one this button edits.
        editPermissions("AccessProjectBundle", bundle.getString("Project_Permissions_Title"), "dlgPermissions");
      }
    });
    projectsLabel.setBundleText(bundle, "Projects_Button_label");
    projectWpButton.setBundleText(bundle, "ProjWp_Button");
    projectWpButton.setName("bWorkPackDefPerm");
    projectWpButton.setIconTextGap(6);
    projectWpButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        editPermissions("AccessProjectWPBundle", bundle.getString("ProjWp_Permissions_Title"), "dlgPermissions");
      }
    });
    projectWpLabel.setBundleText(bundle, "ProjWp_Button_label");
    pooButton.setBundleText(bundle, "Poos_Button");
    pooButton.setName("bPooDefPerm");
    pooButton.setIconTextGap(6);
    pooButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        editPermissions("AccessPooBundle", bundle.getString("Poo_Permissions_Title"), "dlgPermissions");
      }
    });
    pooLabel.setBundleText(bundle, "Poos_Button_label");
    pooWpButton.setBundleText(bundle, "PooWp_Button");
    pooWpButton.setName("bPooWorkPackDefPerm");
    pooWpButton.setIconTextGap(6);
    pooWpButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        editPermissions("AccessPooWPBundle", bundle.getString("PooWp_Permissions_Title"), "dlgPermissions");
      }
    });

    pooWpLabel.setBundleText(bundle, "PooWp_Button_label");
    organizationsLabel.setBundleText(bundle, "Organizations");
    orgSetupButton.setBundleText(bundle, "OrgSetup_Button");
    orgSetupButton.setName("bOrgWritePerm");
    orgSetupButton.setIconTextGap(6);
    orgSetupButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Editing this list runs the org setup branch of the listener in editPermissions, which
        // can grant entries on the resource, cost, user, document and issue lists.
        editPermissions("AccessOrgSetupBundle", bundle.getString("OrgSetup_Permissions_Title"), "dlgPermissions");
      }
    });
    orgSetupLabel.setBundleText(bundle, "OrgSetup_Button_label");
    orgResButton.setBundleText(bundle, "OrgRes_Button");
    orgResButton.setName("bOrgReadWriteResPerm");
    orgResButton.setIconTextGap(6);
    orgResButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // This list and the cost, user, document and issue lists below are the five lists whose
        // edits can clear bits in matching org setup entries through the listener.
        editPermissions("AccessResourceBundle", bundle.getString("OrgRes_Permissions_Title"), "dlgPermissions");
      }
    });
    orgResLabel.setBundleText(bundle, "OrgRes_Button_label");
    orgCostButton.setBundleText(bundle, "OrgCost_Button");
    orgCostButton.setName("bOrgReadWriteCostItemPerm");
    orgCostButton.setIconTextGap(6);
    orgCostButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        editPermissions("AccessCostBundle", bundle.getString("OrgCost_Permissions_Title"), "dlgPermissions");
      }
    });
    orgCostLabel.setBundleText(bundle, "OrgCost_Button_label");
    orgUserButton.setBundleText(bundle, "OrgUser_Button");
    orgUserButton.setName("bOrgWriteUserPerm");
    orgUserButton.setIconTextGap(6);
    orgUserButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        editPermissions("AccessUserBundle", bundle.getString("OrgUser_Permissions_Title"), "dlgPermissions");
      }
    });
    orgUserLabel.setBundleText(bundle, "OrgUser_Button_label");
    orgDocButton.setBundleText(bundle, "OrgDoc_Button");
    orgDocButton.setName("bOrgReadWriteDocPerm");
    orgDocButton.setIconTextGap(6);
    orgDocButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        editPermissions("AccessOrgDocBundle", bundle.getString("OrgDoc_Permissions_Title"), "dlgPermissions");
      }
    });
    orgDocLabel.setBundleText(bundle, "OrgDoc_Button_label");
    orgIssueButton.setBundleText(bundle, "OrgIssue_Button");
    orgIssueButton.setName("bOrgReadWriteIssuePerm");
    orgIssueButton.setIconTextGap(6);
    orgIssueButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        editPermissions("AccessOrgIssueBundle", bundle.getString("OrgIssue_Permissions_Title"), "dlgPermissions");
      }
    });
    orgIssueLabel.setBundleText(bundle, "OrgIssue_Button_label");
    reportButton.setBundleText(bundle, "Report_Button");
    reportButton.setName("bReportCatPerm");
    reportButton.setIconTextGap(6);
    reportButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        editPermissions("AccessReportBundle", bundle.getString("Report_Permissions_Title"), "dlgPermissions");
      }
    });
    reportLabel.setBundleText(bundle, "Report_Button_label");
    staticReportButton.setBundleText(bundle, "Static_Report_Button");
    staticReportButton.setName("bStaticReportPerm");
    staticReportButton.setIconTextGap(6);
    staticReportButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        editPermissions("AccessStaticReportBundle", bundle.getString("Static_Report_Permissions_Title"), "dlgPermissions");
      }
    });
    staticReportLabel.setBundleText(bundle, "Static_Report_Button_label");
    viewDefButton.setBundleText(bundle, "View_Def_Button");
    viewDefButton.setName("bViewDefPerm");
    viewDefButton.setIconTextGap(6);
    viewDefButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        editPermissions("AccessViewDefBundle", bundle.getString("View_Def_Permissions_Title"), "dlgPermissions");
      }
    });
    viewDefLabel.setBundleText(bundle, "View_Def_Button_label");
    fieldsButton.setBundleText(bundle, "Fields_Button");
    fieldsButton.setName("bFieldACLPerm");
    fieldsButton.setIconTextGap(6);
    fieldsButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        editPermissions("AccessFieldBundle", bundle.getString("Fields_Permissions_Title"), "dlgPermissions");
      }
    });
    fieldsLabel.setBundleText(bundle, "Fields_Button_label");
    formTabButton.setBundleText(bundle, "FormTab_Button");
    formTabButton.setName("bFormTabACLPerm");
    formTabButton.setIconTextGap(6);
    formTabButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        editPermissions("AccessFormTabBundle", bundle.getString("FormTab_Permissions_Title"), "dlgPermissions");
      }
    });
    formTabLabel.setBundleText(bundle, "FormTab_Button_label");
    portfolioFolderButton.setBundleText(bundle, "Portfolio_Folder_Button");
    portfolioFolderButton.setName("bPortfolioFolderACLPerm");
    portfolioFolderButton.setIconTextGap(6);
    portfolioFolderButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        editPermissions("AccessPortfolioFolderBundle", bundle.getString("Portfolio_Folder_Title"), "dlgPermissions");
      }
    });
    portfolioFolderLabel.setBundleText(bundle, "Portfolio_Folder_label");
    docWorkflowButton.setBundleText(bundle, "Document_Workflow_Button");
    docWorkflowButton.setName("bDocWorkflowACLPerm");
    docWorkflowButton.setIconTextGap(6);
    docWorkflowButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        editPermissions("AccessCollabDocWFBundle", bundle.getString("Document_Workflow_Title"), "dlgPermissions");
      }
    });
    docWorkflowLabel.setBundleText(bundle, "Document_Workflow_Label");
    issueWorkflowButton.setBundleText(bundle, "Issue_Workflow_Button");
    issueWorkflowButton.setName("bIssueWorkflowACLPerm");
    issueWorkflowButton.setIconTextGap(6);
    issueWorkflowButton.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        editPermissions("AccessCollabIssueWFBundle", bundle.getString("Issue_Workflow_Title"), "dlgPermissions");
      }
    });
    issueWorkflowLabel.setBundleText(bundle, "Issue_Workflow_Label");

    // The grid sits inside a scroll pane in the centre of a BorderLayout, so every row stays
    // reachable when the page is shorter than its content.
    JScrollPane scrollPane = new javax.swing.JScrollPane();
    this.setLayout(new java.awt.BorderLayout());
    JPanel panel = new JPanel();
    panel.setLayout(gridLayout);
    scrollPane.setViewportView(panel);
    this.add(scrollPane, java.awt.BorderLayout.CENTER);

    // row++ in each label's constraints is a post-increment: the label gets the same row as its
    // button, and then the counter moves on to the next pair. Top-level entries put the button in
    // column 0 and the label in columns 1 and 2.
    int row = 0;
    // Each label's top inset is 4 pixels larger than its button's: 12 against 16 here, 10 against
    // 14 in most top-level rows, 6 against 10 in nested rows.
    panel.add(portfolioFolderButton, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(12, 12, 0, 12), 0, 0));
    panel.add(portfolioFolderLabel, new GridBagConstraints(1, row++, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(16, 12, 0, 12), 0, 0));

    panel.add(pooButton, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(10, 12, 0, 12), 0, 0));
    panel.add(pooLabel, new GridBagConstraints(1, row++, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(14, 12, 0, 12), 0, 0));

    // Nested form: the button spans columns 0 and 1 with a 36-pixel left inset instead of 12, so
    // it starts 24 pixels further right, and its label starts at column 2.
    panel.add(pooWpButton, new GridBagConstraints(0, row, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(6, 36, 0, 12), 0, 0));
    panel.add(pooWpLabel, new GridBagConstraints(2, row++, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(10, 12, 0, 12), 0, 0));

    // The projects buttons use BOTH rather than HORIZONTAL, so they also stretch to the height of
    // their row.
    panel.add(projectsButton, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
        new Insets(10, 12, 0, 12), 0, 0));
    panel.add(projectsLabel, new GridBagConstraints(1, row++, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(14, 12, 0, 12), 0, 0));

    panel.add(projectWpButton, new GridBagConstraints(0, row, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
        new Insets(6, 36, 0, 12), 0, 0));
    panel.add(projectWpLabel, new GridBagConstraints(2, row++, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(10, 12, 0, 12), 0, 0));

    // Heading row across all three columns; every organization button after it uses the nested
    // form.
    panel.add(organizationsLabel, new GridBagConstraints(0, row++, 3, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(10, 12, 0, 12), 0, 0));
    panel.add(orgSetupButton, new GridBagConstraints(0, row, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(6, 36, 0, 12), 0, 0));
    panel.add(orgSetupLabel, new GridBagConstraints(2, row++, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(10, 12, 0, 12), 0, 0));

    panel.add(orgResButton, new GridBagConstraints(0, row, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(6, 36, 0, 12), 0, 0));
    panel.add(orgResLabel, new GridBagConstraints(2, row++, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(10, 12, 0, 12), 0, 0));

    panel.add(orgCostButton, new GridBagConstraints(0, row, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(6, 36, 0, 12), 0, 0));
    panel.add(orgCostLabel, new GridBagConstraints(2, row++, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(10, 12, 0, 12), 0, 0));

    panel.add(orgUserButton, new GridBagConstraints(0, row, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(6, 36, 0, 12), 0, 0));
    panel.add(orgUserLabel, new GridBagConstraints(2, row++, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(10, 12, 0, 12), 0, 0));

    panel.add(orgDocButton, new GridBagConstraints(0, row, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(6, 36, 0, 12), 0, 0));
    panel.add(orgDocLabel, new GridBagConstraints(2, row++, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(10, 12, 0, 12), 0, 0));

    panel.add(orgIssueButton, new GridBagConstraints(0, row, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(6, 36, 0, 12), 0, 0));
    panel.add(orgIssueLabel, new GridBagConstraints(2, row++, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(10, 12, 0, 12), 0, 0));

    // Back to the top-level form for the rest of the entries.
    panel.add(reportButton, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(10, 12, 0, 12), 0, 0));
    panel.add(reportLabel, new GridBagConstraints(1, row++, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(14, 12, 0, 12), 0, 0));

    panel.add(staticReportButton, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(10, 12, 0, 12), 0, 0));
    panel.add(staticReportLabel, new GridBagConstraints(1, row++, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(14, 12, 0, 12), 0, 0));

    panel.add(viewDefButton, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(10, 12, 0, 12), 0, 0));
    panel.add(viewDefLabel, new GridBagConstraints(1, row++, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(14, 12, 0, 12), 0, 0));

    panel.add(formTabButton, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(10, 12, 0, 12), 0, 0));
    panel.add(formTabLabel, new GridBagConstraints(1, row++, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(14, 12, 0, 12), 0, 0));
    panel.add(fieldsButton, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(10, 12, 0, 12), 0, 0));
    panel.add(fieldsLabel, new GridBagConstraints(1, row++, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(14, 12, 0, 12), 0, 0));

    panel.add(docWorkflowButton, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(10, 12, 0, 12), 0, 0));
    panel.add(docWorkflowLabel, new GridBagConstraints(1, row++, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(14, 12, 0, 12), 0, 0));

    panel.add(issueWorkflowButton, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(10, 12, 0, 12), 0, 0));
    panel.add(issueWorkflowLabel, new GridBagConstraints(1, row++, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(14, 12, 0, 12), 0, 0));

    // Empty filler in the last row. Its weighty of 1.0 is the only non-zero vertical weight, so it
    // takes all spare height and keeps the rows packed at the top.
    panel.add(new ExtJLabel(), new GridBagConstraints(0, row++, 3, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
        new Insets(6, 12, 6, 12), 0, 0));
  }

  /**
   * True only when the default list stored under aclName exists and holds at least one entry; a
   * null list and an empty list both give false.
   */
  public boolean hasAccessList(String aclName) {
    AccessControlList acl = Client.getDefaultAccessControlList(Util.getSandbox(), aclName);
    if (acl != null && acl.size() > 0)
      return true;
    return false;
  }

  /**
   * Loads the icon once per call, sets it on each button whose list is non-empty and sets null on
   * the others, so an icon disappears once its list is emptied. Each call does one lookup for each
   * of the eighteen buttons.
   */
  public void updateIcons() {
    ImageIcon icon = ImageUtil.loadIcon("aclorguser.png");
    projectsButton.setIcon(hasAccessList("AccessProjectBundle") ? icon : null);
    projectWpButton.setIcon(hasAccessList("AccessProjectWPBundle") ? icon : null);
    pooButton.setIcon(hasAccessList("AccessPooBundle") ? icon : null);
    pooWpButton.setIcon(hasAccessList("AccessPooWPBundle") ? icon : null);
    orgSetupButton.setIcon(hasAccessList("AccessOrgSetupBundle") ? icon : null);
    orgResButton.setIcon(hasAccessList("AccessResourceBundle") ? icon : null);
    orgUserButton.setIcon(hasAccessList("AccessUserBundle") ? icon : null);
    orgCostButton.setIcon(hasAccessList("AccessCostBundle") ? icon : null);
    orgDocButton.setIcon(hasAccessList("AccessOrgDocBundle") ? icon : null);
    orgIssueButton.setIcon(hasAccessList("AccessOrgIssueBundle") ? icon : null);
    reportButton.setIcon(hasAccessList("AccessReportBundle") ? icon : null);
    staticReportButton.setIcon(hasAccessList("AccessStaticReportBundle") ? icon : null);
    viewDefButton.setIcon(hasAccessList("AccessViewDefBundle") ? icon : null);
    fieldsButton.setIcon(hasAccessList("AccessFieldBundle") ? icon : null);
    formTabButton.setIcon(hasAccessList("AccessFormTabBundle") ? icon : null);
    portfolioFolderButton.setIcon(hasAccessList("AccessPortfolioFolderBundle") ? icon : null);
    docWorkflowButton.setIcon(hasAccessList("AccessCollabDocWFBundle") ? icon : null);
    issueWorkflowButton.setIcon(hasAccessList("AccessCollabIssueWFBundle") ? icon : null);
  }

  /**
   * Returns true only when the dialog returns code 1. If the sandbox has no named ACL under
   * aclName, no dialog opens and false is returned. On code 1 the panel is marked modified and
   * every icon is refreshed.
   */
  public boolean editPermissions(final String aclName, String description, String name) {
    boolean update = false;
    NamedACL acl = sandbox.getNamedACLs().getNamedAcl(aclName);
    long mask = 3L;
    if (acl != null) {
      AccessControlManager acm = AccessControlManager.forName(aclName);
      // The dialog name and the listener are set on the manager before showDialog, so both are in
      // effect while this dialog is open.
      acm.setDialogName(name);
      acm.setAccessDialogListener(new AccessDialogListener() {
        @Override
        public boolean onItemChanged(Component parent, AccessItem entry, int column, boolean newItem) {
          // Each selected column gives the same entry full access (65535) on one organization
          // list: column 0 resource, 1 cost, 2 issue, 3 document, 4 user, and -1 runs all five. An
          // existing item is raised to 65535; otherwise a new item is added.
          if (aclName == "AccessOrgSetupBundle") {
            if (newItem) {
              if (column == -1 || column == 0) {
                // getNamedAcl must return a list for each of the five names used here, because its
                // result is dereferenced with no check.
                AccessControlList res = sandbox.getNamedACLs().getNamedAcl("AccessResourceBundle").getAcl();
                AccessItem myitem = res.findItem(entry);
                if (myitem != null)
                  myitem.setAccess(65535L);
                else
                  res.addItem(new AccessItem(entry, 65535L));
              }
              if (column == -1 || column == 1) {
                AccessControlList cost = sandbox.getNamedACLs().getNamedAcl("AccessCostBundle").getAcl();
                AccessItem mycost = cost.findItem(entry);
                if (mycost != null)
                  mycost.setAccess(65535L);
                else
                  cost.addItem(new AccessItem(entry, 65535L));
              }
              if (column == -1 || column == 4) {
                AccessControlList user = sandbox.getNamedACLs().getNamedAcl("AccessUserBundle").getAcl();
                AccessItem myitem = user.findItem(entry);
                if (myitem != null)
                  myitem.setAccess(65535L);
                else
                  user.addItem(new AccessItem(entry, 65535L));
              }
              if (column == -1 || column == 3) {
                AccessControlList doc = sandbox.getNamedACLs().getNamedAcl("AccessOrgDocBundle").getAcl();
                AccessItem mydoc = doc.findItem(entry);
                if (mydoc != null)
                  mydoc.setAccess(65535L);
                else
                  doc.addItem(new AccessItem(entry, 65535L));
              }
              if (column == -1 || column == 2) {
                AccessControlList issue = sandbox.getNamedACLs().getNamedAcl("AccessOrgIssueBundle").getAcl();
                AccessItem myissue = issue.findItem(entry);
                if (myissue != null)
                  myissue.setAccess(65535L);
                else
                  issue.addItem(new AccessItem(entry, 65535L));
              }
            }
          }

          // Clears the matching bit of this entry's org setup item and removes the item once no
          // bit is left. Example: an item with access 0x11 (bits 0 and 4) edited on the resource
          // list drops to 0x10 and stays; a later edit on the user list leaves 0, and the item is
          // removed.
          if (!newItem) {
            AccessControlList setup = sandbox.getNamedACLs().getNamedAcl("AccessOrgSetupBundle").getAcl();
            if (aclName == "AccessResourceBundle") {
              AccessItem myitem = setup.findItem(entry);
              if (myitem != null) {
                myitem.clearAccessBit(0);
                // Removing the item at zero means the org setup list never keeps an entry with no
                // bits set as a result of this clearing.
                if (myitem.getAccess() == 0)
                  setup.removeItem(myitem);
              }
            }
            if (aclName == "AccessCostBundle") {
              AccessItem myitem = setup.findItem(entry);
              if (myitem != null) {
                myitem.clearAccessBit(1);
                if (myitem.getAccess() == 0)
                  setup.removeItem(myitem);
              }
            }
            if (aclName == "AccessUserBundle") {
              AccessItem myitem = setup.findItem(entry);
              if (myitem != null) {
                myitem.clearAccessBit(4);
                if (myitem.getAccess() == 0)
                  setup.removeItem(myitem);
              }
            }
            if (aclName == "AccessOrgIssueBundle") {
              AccessItem myitem = setup.findItem(entry);
              if (myitem != null) {
                myitem.clearAccessBit(2);
                if (myitem.getAccess() == 0)
                  setup.removeItem(myitem);
              }
            }
            if (aclName == "AccessOrgDocBundle") {
              AccessItem myitem = setup.findItem(entry);
              if (myitem != null) {
                myitem.clearAccessBit(3);
                if (myitem.getAccess() == 0)
                  setup.removeItem(myitem);
              }
            }
          }
          return true;
        }

        @Override
        public boolean onItemChangedAt(Component parent, AccessItem entry, long access) {
          // Example: access 0x13 on the org setup list has bits 1, 2 and 0x10 set, so the
          // resource, cost and user lists get 65535 for this entry, and the document and issue
          // lists stay as they are.
          if (aclName == "AccessOrgSetupBundle") {
            // The org setup bit masks 1, 2, 0x10, 8 and 4 are the same bits 0, 1, 4, 3 and 2 used
            // in onItemChanged. Each set bit grants full access (65535) on the matching organization
            // list. Cleared bits do not revoke anything on those lists here.
            if ((access & 1L) != 0) {
              AccessControlList acl = sandbox.getNamedACLs().getNamedAcl("AccessResourceBundle").getAcl();
              AccessItem item = acl.findItem(entry);
              if (item != null)
                item.setAccess(65535L);
              else
                acl.addItem(new AccessItem(entry, 65535L));
            }
            if ((access & 2L) != 0) {
              AccessControlList acl = sandbox.getNamedACLs().getNamedAcl("AccessCostBundle").getAcl();
              AccessItem item = acl.findItem(entry);
              if (item != null)
                item.setAccess(65535L);
              else
                acl.addItem(new AccessItem(entry, 65535L));
            }
            if ((access & 0x10L) != 0) {
              AccessControlList acl = sandbox.getNamedACLs().getNamedAcl("AccessUserBundle").getAcl();
              AccessItem item = acl.findItem(entry);
              if (item != null)
                item.setAccess(65535L);
              else
                acl.addItem(new AccessItem(entry, 65535L));
            }
            if ((access & 8L) != 0) {
              AccessControlList acl = sandbox.getNamedACLs().getNamedAcl("AccessOrgDocBundle").getAcl();
              AccessItem item = acl.findItem(entry);
              if (item != null)
                item.setAccess(65535L);
              else
                acl.addItem(new AccessItem(entry, 65535L));
            }
            if ((access & 4L) != 0) {
              AccessControlList acl = sandbox.getNamedACLs().getNamedAcl("AccessOrgIssueBundle").getAcl();
              AccessItem item = acl.findItem(entry);
              if (item != null)
                item.setAccess(65535L);
              else
                acl.addItem(new AccessItem(entry, 65535L));
            }
          }

          // The setup list is fetched on every call, even for lists that match none of the
          // branches below, so AccessOrgSetupBundle must exist whenever this method runs.
          AccessControlList setup = sandbox.getNamedACLs().getNamedAcl("AccessOrgSetupBundle").getAcl();
          if (aclName == "AccessResourceBundle") {
            // The full value is 3 for resource and cost, 1 for user, and 15 for document and
            // issue. Example: setting an entry to 1 on the cost list is not 3, so bit 1 of its org
            // setup item is cleared; setting it to 3 leaves the item as it is.
            if (access != 3L) {
              AccessItem myitem = setup.findItem(entry);
              if (myitem != null) {
                myitem.clearAccessBit(0);
                if (myitem.getAccess() == 0)
                  setup.removeItem(myitem);
              }
            }
          }
          if (aclName == "AccessCostBundle") {
            if (access != 3L) {
              AccessItem myitem = setup.findItem(entry);
              if (myitem != null) {
                myitem.clearAccessBit(1);
                if (myitem.getAccess() == 0)
                  setup.removeItem(myitem);
              }
            }
          }
          if (aclName == "AccessUserBundle") {
            if (access != 1L) {
              AccessItem myitem = setup.findItem(entry);
              if (myitem != null) {
                myitem.clearAccessBit(4);
                if (myitem.getAccess() == 0)
                  setup.removeItem(myitem);
              }
            }
          }
          if (aclName == "AccessOrgDocBundle") {
            if (access != 15L) {
              AccessItem myitem = setup.findItem(entry);
              if (myitem != null) {
                myitem.clearAccessBit(3);
                if (myitem.getAccess() == 0)
                  setup.removeItem(myitem);
              }
            }
          }
          if (aclName == "AccessOrgIssueBundle") {
            if (access != 15L) {
              AccessItem myitem = setup.findItem(entry);
              if (myitem != null) {
                myitem.clearAccessBit(2);
                if (myitem.getAccess() == 0)
                  setup.removeItem(myitem);
              }
            }
          }

          return true;
        }
      });
      // Uses writable as last set by setChanged; any return code other than 1 leaves modified, the
      // icons and the result unchanged.
      int code = acm.showDialog(acl.getAcl(), description, writable, true, false);
      if (code == 1) {
        modified = true;
        update = true;
        updateIcons();
      }
    }
    return update;
  }

  @Override
  public boolean isReadOnly() {
    return writable;
  }

  @Override
  public void setChanged(boolean writable1) {
    writable = writable1;
  }

  /**
   * test if user has admin right
   *
   * @return true or false
   */
  public boolean hasAdminRight() {
    // Within this class, exitEditMode is its only caller, and it passes the result on to
    // setAllowEdit.
    return Client.getRights().hasLicenseRight(13);
  }

  @Override
  public void exitEditMode() {
    setControlsEnabled(false);
    SetupComponent.showReadOnlyMessage(this.toString());
    setupComponent.setAllowEdit(hasAdminRight());
  }

  @Override
  public void enterEditMode() {
    // Enables the buttons so clicks open dialogs; writable and modified stay as they are.
    setControlsEnabled(true);
    SetupComponent.showEditModeMessage(this.toString());
  }

  @Override
  public boolean hasChanges() {
    return modified;
  }

  @Override
  public void onEdited(boolean newValue) {
    // Sets modified directly; buildMenus passes false, and actionPerformed passes true.
    modified = newValue;
  }

  @Override
  public void onRemove() throws Throwable {
    // Asks Client to reload data, with the same mask value in the first two arguments, then
    // repaints the panel.
    Client.reloadData(33554432L, 33554432L, 0L, false);
    repaint();
  }

  @Override
  public void onFinish() throws Throwable {
    // Leaves sandbox editing first, then sends a change notification only when modified is set, so
    // a session with no confirmed dialog sends none.
    sandbox.setEditing(false);
    if (hasChanges()) {
      Client.notifyChanged(33554432L);
    }
  }

  @Override
  public boolean isPending() {
    return active;
  }

  @Override
  public void setPending(boolean pending) {
    active = pending;
  }

  @Override
  public boolean updateActions() {
    // Outside edit mode there is no prompt. In edit mode, a false answer from promptSaveChanges
    // returns false and leaves the pending flag set; otherwise the flag is cleared and leaving is
    // allowed.
    if (setupComponent.isEditMode() && !setupComponent.promptSaveChanges()) {
      return false;
    }
    active = false;
    return true;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Only events sent to the panel itself land here; the per-button listeners call
    // editPermissions and never reach this method.
    onEdited(true);
  }

  /**
   * Toggles each button together with its label, plus the Organizations heading, and ends with
   * updateIcons, so the icons match the current lists on every mode switch. A button added to the
   * page has to be added here too, or it stays enabled in read-only mode.
   */
  private void setControlsEnabled(boolean enabled) {
    projectsButton.setEnabled(enabled);
    projectsLabel.setEnabled(enabled);
    projectWpButton.setEnabled(enabled);
    projectWpLabel.setEnabled(enabled);
    pooButton.setEnabled(enabled);
    pooLabel.setEnabled(enabled);
    pooWpButton.setEnabled(enabled);
    pooWpLabel.setEnabled(enabled);
    organizationsLabel.setEnabled(enabled);
    orgSetupButton.setEnabled(enabled);
    orgSetupLabel.setEnabled(enabled);
    orgResButton.setEnabled(enabled);
    orgResLabel.setEnabled(enabled);
    orgUserButton.setEnabled(enabled);
    orgUserLabel.setEnabled(enabled);
    orgCostButton.setEnabled(enabled);
    orgCostLabel.setEnabled(enabled);
    orgDocButton.setEnabled(enabled);
    orgDocLabel.setEnabled(enabled);
    orgIssueButton.setEnabled(enabled);
    orgIssueLabel.setEnabled(enabled);
    reportButton.setEnabled(enabled);
    reportLabel.setEnabled(enabled);
    staticReportButton.setEnabled(enabled);
    staticReportLabel.setEnabled(enabled);
    fieldsButton.setEnabled(enabled);
    fieldsLabel.setEnabled(enabled);
    formTabButton.setEnabled(enabled);
    formTabLabel.setEnabled(enabled);
    viewDefButton.setEnabled(enabled);
    viewDefLabel.setEnabled(enabled);
    portfolioFolderButton.setEnabled(enabled);
    portfolioFolderLabel.setEnabled(enabled);
    docWorkflowButton.setEnabled(enabled);
    docWorkflowLabel.setEnabled(enabled);
    issueWorkflowButton.setEnabled(enabled);
    issueWorkflowLabel.setEnabled(enabled);
    updateIcons();
  }

  @Override
  public boolean canDeactivate() {
    // Runs the same check as updateActions, so switching away in edit mode can bring up the save
    // prompt.
    return updateActions();
  }

  @Override
  public Component getPanel() {
    return this;
  }

  @Override
  public void onApply() throws Throwable {
    // Only switches sandbox tracking off; nothing else happens in this method.
    sandbox.setTracking(false);
  }

  @Override
  public void onDiscard() throws Throwable {
    // Tracking is switched on before revertChanges, so the revert runs with tracking active.
    sandbox.setTracking(true);
    sandbox.revertChanges();
  }

  @Override
  public String getTitleFor(PersistentObject object) {
    // Gives the same title for any object; the argument is not used.
    return getTitle();
  }

  @Override
  public String getTitle() {
    // Read from the bundle on every call, whereas toString returns helpInfo.title.
    return bundle.getString("Default_Permissions");
  }

  @Override
  public void refresh() {
    // Only re-reads the lists for the icons; the layout and the enabled state stay as they are.
    updateIcons();
  }
}
