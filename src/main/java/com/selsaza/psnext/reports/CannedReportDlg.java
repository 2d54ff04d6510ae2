/*
 * Edits a static report definition or a report favorite in a modal dialog: a display name, a
 * folder path, viewing permissions, a base report, project version and status filters, a resource
 * status filter, and lists of context data such as portfolios, projects, resources, users,
 * organizations, job classes and skills. Each constructor calls buildComponents, which lays out
 * the widgets and calls loadFavoriteData to fill the per-type lists held in dataSets from the
 * existing favorite. Each browse handler replaces one of those lists through a
 * CategoryTreeBrowseDialog and then calls refreshDataDisplay to redraw the summary text. On OK,
 * onOk uses buildFavorite to turn the lists and filter combos into a new favorite, either on
 * reportObject or, when several reports were picked, on one new CannedReportObject per report
 * collected in newObjects. Callers check getFieldData for confirmation and then read the public
 * fields.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.BasicPortfolio;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.BasicWorkPackage;
import com.selsaza.psnext.framework.CategoryTreeBrowseDialog;
import com.selsaza.psnext.framework.FolderProvider;
import com.selsaza.psnext.framework.PerformingOrgs;
import com.selsaza.psnext.framework.PerformingOrgsDialog;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.Portfolio;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextArea;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Modal dialog owned by the client's main frame; its state lives in public fields that callers
 * read after show() returns.
 */
public class CannedReportDlg extends ExtJDialog
{
  private static final long serialVersionUID = 1L;
  /**
   * Static so that defaultPortfolios, which runs during field initialization, and the DataSet
   * labels below can already use it.
   */
  public static ResourceBundle bundle = ExtResourceBundle.forBaseName("reports.CannedReportDlg");

  /**
   * Holds every form row; buildComponents puts it inside a scroll pane in the centre of the
   * content pane.
   */
  public JPanel mainPanel = new JPanel();
  public Sandbox sandbox;
  /**
   * Created in buildComponents from the sandbox before loadFavoriteData, which passes it to
   * resolveReport.
   */
  public FieldIteratorProvider fieldIteratorProvider;

  private BorderLayout borderLayout = new BorderLayout();
  private JPanel buttonPanel = new JPanel();
  private ExtGridBagLayout mainLayout = new ExtGridBagLayout();
  private ExtJButton helpButton = new ExtJButton();
  private ExtJButton cancelButton = new ExtJButton();
  private ExtJButton okButton = new ExtJButton();
  private ExtGridBagLayout buttonLayout = new ExtGridBagLayout();
  private ExtJLabel displayNameLabel = new ExtJLabel();
  private ExtJTextField displayNameField = new ExtJTextField();
  private ExtJLabel reportLabel = new ExtJLabel();
  private ExtJComboBox reportCombo = new ExtJComboBox();
  private ExtJLabel dataLabel = new ExtJLabel();
  private JScrollPane dataScrollPane = new JScrollPane();
  private ExtJTextArea dataDisplayArea = new ExtJTextArea();
  private ExtJButton accessButton = new ExtJButton();
  private ExtJButton folderButton = new ExtJButton();
  private ExtJButton multipleButton = new ExtJButton();
  private ExtJButton portfoliosButton = new ExtJButton();
  private ExtJButton portfoldersButton = new ExtJButton();
  private ExtJButton projectsButton = new ExtJButton();
  private ExtJButton resourcesButton = new ExtJButton();
  private ExtJButton usersButton = new ExtJButton();
  private ExtJButton costItemsButton = new ExtJButton();
  private ExtJButton orgsButton = new ExtJButton();
  private ExtJButton jobClassesButton = new ExtJButton();
  private ExtJButton skillsButton = new ExtJButton();
  private ExtJLabel folderLabel = new ExtJLabel();
  private ExtJTextField folderField = new ExtJTextField();
  private ExtJLabel projectVersionLabel = new ExtJLabel();
  private ExtJComboBox projectVersionCombo = new ExtJComboBox();
  private ExtJLabel projectStatusLabel = new ExtJLabel();
  /**
   * The selected index of this combo is what gets stored in the favorite (as variant) and passed
   * on as the status argument of the project filters.
   */
  private ExtJComboBox projectStatusCombo = new ExtJComboBox(ReportsUserOptions.projectStatusNames);
  private ExtJCheckBox projectVersionCheck = new ExtJCheckBox();
  private ExtJLabel projectVersionDescLabel = new ExtJLabel();
  private ExtJCheckBox projectStatusCheck = new ExtJCheckBox();
  private ExtJLabel projectStatusDescLabel = new ExtJLabel();
  private ExtJLabel resStatusLabel = new ExtJLabel();
  /**
   * Its selected index is stored in the favorite as layoutMode and restored from it in
   * loadFavoriteData.
   */
  private ExtJComboBox resStatusCombo = new ExtJComboBox(ReportsUserOptions.resourceStatusNames);
  private ExtJCheckBox resStatusCheck = new ExtJCheckBox();
  private ExtJLabel resStatusDescLabel = new ExtJLabel();

  /**
   * The definition being edited; onOk writes the path, name and a rebuilt favorite back into it.
   */
  public CannedReportObject reportObject;
  public MasterReport masterReport = null;
  /**
   * Set only by an OK handler just before dispose, so cancelling or closing the window leaves it
   * false.
   */
  private boolean confirmed = false;
  /**
   * Folder list from which onBrowseFolder builds its tree; null when the favorite-properties
   * constructor is used.
   */
  public LinkedNodeList contextFolders;
  /**
   * In favorite mode the dialog is view-only, unresolved context items stay visible in the
   * summary, and the flag is part of getDialogKey.
   */
  private boolean favoriteMode;
  /**
   * These four are filled only by the OK handler of the favorite-properties constructor, which
   * copies the name field and the three checkbox states here.
   */
  public String displayName = null;
  public boolean projectVersionSelected = false;
  public boolean projectStatusSelected = false;
  public boolean resStatusSelected = false;

  /**
   * Set by this initializer before any constructor body runs, so the data context is queried even
   * when the favorite-properties constructor then replaces the list with the one it was given.
   */
  public LinkedNodeList portfolioChoices = defaultPortfolios();

  /**
   * Each list below is also the items list of one DataSet, so the browse handlers clear and refill
   * them in place instead of assigning new lists, which would disconnect them from dataSets.
   */
  public LinkedNodeList portfolioFilters = new LinkedNodeList();
  /**
   * Holds both BasicProject and BasicWorkPackage objects, because the project browse tree offers
   * both and onProjectFilterChanged checks each kind.
   */
  public LinkedNodeList projects = new LinkedNodeList();
  public LinkedNodeList workPackages = new LinkedNodeList();
  public LinkedNodeList resources = new LinkedNodeList();
  public LinkedNodeList users = new LinkedNodeList();
  public LinkedNodeList costItems = new LinkedNodeList();
  public LinkedNodeList organizations = new LinkedNodeList();
  /**
   * Each include flag belongs to the list above it; it is stored in the favorite, and
   * DataSet.getLabel uses it to mark that label as including descendants.
   */
  public boolean includeOrgDescendants = false;
  public LinkedNodeList jobClasses = new LinkedNodeList();
  public boolean includeJobDescendants = false;
  public LinkedNodeList skills = new LinkedNodeList();
  public boolean includeSkillDescendants = false;
  public LinkedNodeList portfolioFolders = new LinkedNodeList();
  public boolean includePortfolioFolderDescendants = false;

  /**
   * One entry per kind of context data, in the order the summary shows them; typeId is matched
   * against each favorite item's type code in loadFavoriteData. Fields initialize in textual
   * order, so every list named here already exists. Projects and work packages sort in natural
   * order, while the other entries use the default comparator set in the DataSet constructor.
   */
  public DataSet[] dataSets = new DataSet[] {
      new DataSet(bundle.getString("PFilters"), -99, portfolioFilters),
      new DataSet(bundle.getString("PFolders"), 19, portfolioFolders),
      new DataSet(bundle.getString("Projects"), 1, projects, new TreeSet()),
      new DataSet(bundle.getString("Workpackages"), -98, workPackages, new TreeSet()),
      new DataSet(bundle.getString("Resources"), 6, resources),
      new DataSet(bundle.getString("Users"), 10, users),
      new DataSet(bundle.getString("Cost_Items"), 11, costItems),
      new DataSet(bundle.getString("Organizations"), 7, organizations),
      new DataSet(bundle.getString("Job_Classes"), 8, jobClasses),
      new DataSet(bundle.getString("Skills1"), 9, skills)
    };

  /**
   * Filled only by the multiple-report branch of onOk, with one new definition per chosen report.
   */
  public LinkedNodeList newObjects = null;
  /**
   * The selection from onBrowseReports, which may hold MasterReport objects and category objects;
   * onOk expands categories through reportTree.
   */
  public LinkedNodeList reportList = new LinkedNodeList();
  /**
   * Built the first time onBrowseReports runs and reused afterwards.
   */
  public DefaultMutableTreeNode reportTree = null;

  @Override
  public Object getDialogKey()
  {
    Object key = getHelpPage();
    if (key == null)
    {
      key = super.getDialogKey();
    }
    return key.toString() + favoriteMode;
  }

  /**
   * Editable dialog for a single report: it delegates with multiple and readOnly both false.
   */
  public CannedReportDlg(Sandbox s, CannedReportObject o, boolean p, LinkedNodeList tree)
  {
    this(s, o, p, tree, false, false);
  }

  /**
   * Constructor
   * 
   * @param s -
   *          the sandbox
   * @param f -
   *          the favorite to show in the dialog
   * @param t -
   *          list of candidate portfolios for filtering global data. If not
   *          specified, all portfolios defined in the system are offered.
   */
  public CannedReportDlg(Sandbox s, MasterReport.ExtReportFavorite f, LinkedNodeList t)
  {
    // The favorite-properties variant; its title and help page differ from the editing
    // constructor.
    super(Client.getMainFrame(), bundle, "Favorites_properties", true);
    // A null list keeps the default portfolio choices computed by the field initializer.
    if (t != null)
    {
      portfolioChoices = t;
    }
    setHelpPage("dlgFavoriteProperties");
    sandbox = s;
    reportObject = new CannedReportObject(f);
    contextFolders = null;
    favoriteMode = true;
    try
    {
      // userPreferences is true here, so buildComponents leaves rows 3 to 5 empty; this
      // constructor fills them below with checkbox rows.
      buildComponents(false, true);
      displayNameLabel.setBundleText(bundle, "Favorite_");
      // Disables the whole form first and then enables only the name row and the labels, so the
      // name and the three checkboxes are the only things the user can change.
      Util.disableComponents((Container) mainPanel);
      displayNameLabel.setEnabled(true);
      displayNameField.setEnabled(true);
      reportLabel.setEnabled(true);
      dataLabel.setEnabled(true);
      displayNameLabel.setEnabled(true);
      accessButton.setVisible(false);
      folderButton.setVisible(false);
      multipleButton.setVisible(false);
      portfoliosButton.setVisible(false);
      portfoldersButton.setVisible(false);
      projectsButton.setVisible(false);
      usersButton.setVisible(false);
      resourcesButton.setVisible(false);
      costItemsButton.setVisible(false);
      orgsButton.setVisible(false);
      jobClassesButton.setVisible(false);
      skillsButton.setVisible(false);
      folderLabel.setVisible(false);
      folderField.setVisible(false);
      projectVersionLabel.setVisible(false);
      resStatusLabel.setVisible(false);
      // Toggling a checkbox shows or hides its combo and switches the description label between
      // the two bundle keys built by filterKeySuffix.
      projectVersionCheck.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          projectVersionCombo.setVisible(projectVersionCheck.isSelected());
          projectVersionDescLabel.setBundleText(bundle, filterKeySuffix(projectVersionCheck.isSelected()));
        }
      });
      projectStatusCheck.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          projectStatusCombo.setVisible(projectStatusCheck.isSelected());
          projectStatusDescLabel.setBundleText(bundle, filterKeySuffix(projectStatusCheck.isSelected()));
        }
      });
      resStatusCheck.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          resStatusCombo.setVisible(resStatusCheck.isSelected());
          resStatusDescLabel.setBundleText(bundle, filterKeySuffix(resStatusCheck.isSelected()));
        }
      });
      // The checkboxes start from the favorite's flags; the descriptions and combo visibility are
      // then set directly so they match those initial states.
      projectVersionCheck.setSelected(f.isVersionFilterSet());
      projectStatusCheck.setSelected(f.isStatusFilterSet());
      resStatusCheck.setSelected(f.isResStatusFilterSet());
      projectVersionDescLabel.setBundleText(bundle, filterKeySuffix(projectVersionCheck.isSelected()));
      projectVersionCombo.setVisible(projectVersionCheck.isSelected());
      resStatusDescLabel.setBundleText(bundle, filterKeySuffix(resStatusCheck.isSelected()));
      resStatusCombo.setVisible(resStatusCheck.isSelected());
      projectStatusDescLabel.setBundleText(bundle, filterKeySuffix(projectStatusCheck.isSelected()));
      projectStatusCombo.setVisible(projectStatusCheck.isSelected());
      // OK in this mode builds no favorite and leaves reportObject alone; it only copies the name
      // and the checkbox states into the public fields for the caller.
      okButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          displayName = displayNameField.getText();
          projectVersionSelected = projectVersionCheck.isSelected();
          resStatusSelected = resStatusCheck.isSelected();
          projectStatusSelected = projectStatusCheck.isSelected();
          confirmed = true;
          dispose();
        }
      });
      // Row 3 is the first row below the report row; the three checkbox rows take rows 3 to 5,
      // just above the data area, which buildComponents always starts on row 6.
      int gridY = 3;
      projectVersionCheck.setTextFromBundle(bundle, "Project_Version_");
      mainPanel.add(projectVersionCheck, new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
      // The combos only show the favorite's stored filter values; the checkboxes are the only
      // filter controls that can be changed here.
      projectVersionCombo.setEnabled(false);
      JPanel p = new JPanel(new ExtGridBagLayout());
      p.add(projectVersionCombo, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
      p.add(projectVersionDescLabel, new GridBagConstraints(2, 3, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
      mainPanel.add(p, new GridBagConstraints(1, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
          new Insets(0, 0, 0, 0), 0, 0));
      gridY++;
      projectStatusCheck.setTextFromBundle(bundle, "Project_Status_");
      mainPanel.add(projectStatusCheck, new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
      projectStatusCombo.setEnabled(false);
      JPanel versionPanel = new JPanel(new ExtGridBagLayout());
      versionPanel.add(projectStatusCombo, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
      versionPanel.add(projectStatusDescLabel, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
      mainPanel.add(versionPanel, new GridBagConstraints(1, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      gridY++;
      resStatusCheck.setTextFromBundle(bundle, "Res_Status_");
      mainPanel.add(resStatusCheck, new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
      resStatusCombo.setEnabled(false);
      JPanel resPanel = new JPanel(new ExtGridBagLayout());
      resPanel.add(resStatusCombo, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
      resPanel.add(resStatusDescLabel, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
      mainPanel.add(resPanel, new GridBagConstraints(1, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      gridY++;
      // An empty label at column 3, row 11 holds that grid cell open so the layout keeps its shape
      // while the browse buttons are hidden.
      mainPanel.add(new JLabel(" "), new GridBagConstraints(3, 11, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
          GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
      pack();

    } catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Returns a bundle key suffix, not display text: the description labels are looked up with the
   * key "_Set_this_filter_when_the" when the box is checked and "_Ignore_this_filter_when_the"
   * when it is not.
   */
  public String filterKeySuffix(boolean checked)
  {
    if (checked)
    {
      return "_Set_this_filter_when_the";
    } else
    {
      return "_Ignore_this_filter_when_the";
    }
  }

  /**
   * Opens an existing favorite read-only: the name, folder and report rows are hidden, but OK
   * still runs onOk because favoriteMode is false.
   */
  public CannedReportDlg(Sandbox s, MasterReport.ExtReportFavorite f)
  {
    this(s, new CannedReportObject(f), false, null, false, true);
    setTitleFromBundle(bundle, "Edit_Report_Context");
    setHelpPage("dlgEditReportContext");
  }

  /**
   * Main constructor: p is the favorite (view-only) mode and is also passed as userPreferences, so
   * the filter rows are left out in that mode; readOnly hides the name, folder and report rows;
   * multiple adds the multiple-reports entry and button.
   */
  public CannedReportDlg(Sandbox s, CannedReportObject f, boolean p, LinkedNodeList tree, boolean multiple,
      boolean readOnly)
  {
    super(Client.getMainFrame(), bundle, "Edit_Canned_Report", true);
    setHelpPage("dlgEditStaticReportDefinition");
    sandbox = s;
    reportObject = f;
    contextFolders = tree;
    favoriteMode = p;
    try
    {
      buildComponents(multiple, p);
      if (readOnly)
      {
        displayNameLabel.setVisible(false);
        displayNameField.setVisible(false);
        accessButton.setVisible(false);
        folderLabel.setVisible(false);
        folderField.setVisible(false);
        folderButton.setVisible(false);
        reportLabel.setVisible(false);
        reportCombo.setVisible(false);
        multipleButton.setVisible(false);
      }
      // View-only mode: OK is hidden, Cancel becomes Close and is the default button, and all
      // controls except the Access button are disabled.
      if (p)
      {
        okButton.setVisible(false);
        cancelButton.setBundleText(bundle, "Close");
        Util.disableComponents((Container) mainPanel);
        accessButton.setEnabled(true);
        getRootPane().setDefaultButton(cancelButton);
      } else
      {
        okButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            onOk(e);
          }
        });
        getRootPane().setDefaultButton(okButton);
      }
      // Runs after the readOnly hiding, so the multiple flag alone decides whether this button is
      // visible.
      multipleButton.setVisible(multiple);
      pack();

    } catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * True only after an OK handler has finished; the caller should read the result fields only in
   * that case.
   */
  public boolean getFieldData()
  {
    return confirmed;
  }

  /**
   * Builds and lays out every widget. The order matters: the combo models must exist before
   * loadFavoriteData selects entries in them, and fieldIteratorProvider must exist before
   * resolveReport uses it. Selections made in loadFavoriteData can fire onProjectFilterChanged,
   * which is harmless then because the projects list is still empty.
   */
  private void buildComponents(boolean multiple, boolean userPreferences) throws Exception
  {
    setName("dlgStaticReport");

    displayNameField.setName("tfDisplayName");
    folderField.setName("tfFolder");
    reportCombo.setBundle(bundle, "cbReport");
    projectVersionCombo.setName("cbPrjVersion");
    projectStatusCombo.setName("cbPrjStatus");
    resStatusCombo.setName("cbResStatus");
    dataDisplayArea.setName("taDataDisplay");
    reportLabel.setLabelFor(reportCombo);
    fieldIteratorProvider = new FieldIteratorProvider(sandbox);

    mainPanel.setLayout(mainLayout);
    getContentPane().setLayout(borderLayout);

    helpButton.setBundleText(bundle, "Help");
    helpButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onHelp(e);
      }
    });
    cancelButton.setBundleText(bundle, "Cancel");
    cancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onCancel(e);
      }
    });
    okButton.setBundleText(bundle, "OK");
    buttonPanel.setLayout(buttonLayout);
    displayNameLabel.setBundleText(bundle, "Display_Name_");
    displayNameLabel.setLabelFor(displayNameField);
    displayNameField.setText(reportObject.getName());
    reportLabel.setBundleText(bundle, "Report_");

    // Reports are sorted only when there are at least two; fewer need no sorting.
    Object array[] = sandbox.getReportLibrary().getReports().toArray();
    if (array.length > 1)
    {
      Arrays.sort(array, Util.REPORT_COMPARATOR);
    }
    // Entry order: with multiple, index 0 is the multiple-reports string and index 1 the none
    // report; without it, index 0 is the none report. The sorted reports follow in both cases.
    DefaultComboBoxModel model = (DefaultComboBoxModel) reportCombo.getModel();
    if (multiple)
    {
      model.addElement(bundle.getString("_Multiple_Reports_"));
    }
    model.addElement(MasterReport.getNoneReport());
    for (int i = 0; i < array.length; ++i)
    {
      model.addElement(array[i]);
      // Preselects the report whose id equals the favorite's reportId; if several match, the last
      // one wins.
      if (reportObject.favorite != null)
      {
        if (((MasterReport) array[i]).getId() == ((MasterReport.ReportFavorite) reportObject.favorite).reportId)
        {
          model.setSelectedItem(array[i]);
        }
      }
    }

    // The first entry added to the model becomes selected automatically, so index 0 or -1 means no
    // report matched. The selection then falls back to the none report: index 1 with multiple, so
    // the multiple-reports string is never preselected, and index 0 without it.
    if (reportCombo.getSelectedIndex() < 1)
    {
      reportCombo.setSelectedIndex(multiple ? 1 : 0);
    }

    projectVersionLabel.setBundleText(bundle, "Project_Version_");
    projectVersionLabel.setLabelFor(projectVersionCombo);
    // Versions come from ReportDisplayPanel; the row count is one more than the number of entries
    // so the drop-down shows every version without scrolling.
    projectVersionCombo.setModel(ReportDisplayPanel.createVersionModel());
    projectVersionCombo.setMaximumRowCount(projectVersionCombo.getModel().getSize() + 1);
    projectVersionCombo.setSelectedIndex(0);
    // The listener is attached after the initial selection, so that first setSelectedIndex does
    // not trigger filtering.
    projectVersionCombo.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onProjectFilterChanged(e);
      }
    });
    projectStatusLabel.setBundleText(bundle, "Project_Status_1");
    projectStatusLabel.setLabelFor(projectStatusCombo);
    projectStatusCombo.setSelectedIndex(0);
    projectStatusCombo.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onProjectFilterChanged(e);
      }
    });
    resStatusLabel.setBundleText(bundle, "Res_Status_");
    resStatusLabel.setLabelFor(resStatusCombo);
    resStatusCombo.setSelectedIndex(3);
    resStatusCombo.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onResStatusChanged(e);
      }
    });
    // The folder path is plain text; the folder button fills it with a slash-separated path.
    folderField.setText(reportObject.path);
    if (model.getSelectedItem() == null)
    {
      model.setSelectedItem(array[0]);
    }
    dataLabel.setBundleText(bundle, "Data_");
    dataLabel.setLabelFor(dataDisplayArea);
    // Runs after the filter combos are set up, because it overrides their initial selections with
    // the favorite's stored values.
    loadFavoriteData();
    accessButton.setBundleText(bundle, "Access_");
    accessButton.setName("bAccess");
    accessButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onAccess(e);
      }
    });
    multipleButton.setBundleText(bundle, "Multiple_");
    multipleButton.setName("bMultiple");
    multipleButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onBrowseReports(e);
      }
    });
    folderButton.setBundleText(bundle, "FolderButton_");
    folderButton.setName("bFolder");
    folderButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onBrowseFolder(e);
      }
    });
    portfoliosButton.setBundleText(bundle, "PFilters_");
    portfoliosButton.setName("bPortfolios");
    portfoliosButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onBrowsePortfolios(e);
      }
    });
    portfoldersButton.setBundleText(bundle, "PFolders_");
    portfoldersButton.setName("bPortfolders");
    portfoldersButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onBrowsePortfolioFolders(e);
      }
    });
    projectsButton.setBundleText(bundle, "Projects_");
    projectsButton.setName("bProjects");
    projectsButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onBrowseProjects(e);
      }
    });
    resourcesButton.setBundleText(bundle, "Resources_");
    resourcesButton.setName("bResources");
    resourcesButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onBrowseResources(e);
      }
    });
    usersButton.setBundleText(bundle, "Users_");
    usersButton.setName("bUsers");
    usersButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onBrowseUsers(e);
      }
    });
    costItemsButton.setBundleText(bundle, "Cost_Items_");
    costItemsButton.setName("bCostItems");
    costItemsButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onBrowseCostItems(e);
      }
    });
    orgsButton.setBundleText(bundle, "Orgs_");
    orgsButton.setName("bOrgs");
    orgsButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onBrowseOrganizations(e);
      }
    });
    jobClassesButton.setBundleText(bundle, "Job_Classes_");
    jobClassesButton.setName("bJobClasses");
    jobClassesButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onBrowseJobClasses(e);
      }
    });
    skillsButton.setBundleText(bundle, "Skills_");
    skillsButton.setName("bSkills");
    skillsButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onBrowseSkills(e);
      }
    });
    folderLabel.setBundleText(bundle, "Folder_");
    folderLabel.setLabelFor(folderField);
    // mainPanel scrolls in the centre while the button row stays fixed at the bottom.
    JScrollPane cannedRepPane = new JScrollPane();
    cannedRepPane.getViewport().setView(mainPanel);
    getContentPane().add(cannedRepPane, BorderLayout.CENTER);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    // An empty label with weight 1.0 takes up the spare width and pushes OK, Cancel and Help to
    // the right.
    buttonPanel
        .add(new JLabel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    buttonPanel.add(okButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
    buttonPanel.add(cancelButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
    buttonPanel.add(helpButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
    // Rows 0 to 2 are always name, folder and report; columns 2 and 3 of those rows hold the
    // Access, folder and Multiple buttons.
    mainPanel.add(displayNameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
    mainPanel.add(displayNameField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
    mainPanel.add(accessButton, new GridBagConstraints(2, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
    mainPanel.add(folderLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
    mainPanel.add(folderField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
    mainPanel.add(folderButton, new GridBagConstraints(2, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
    mainPanel.add(reportLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
    mainPanel.add(reportCombo, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
    mainPanel.add(multipleButton, new GridBagConstraints(2, 2, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
    int gridY = 3;
    // The version, status and resource-status rows are added only outside favorite mode; in that
    // mode rows 3 to 5 stay empty unless the favorite-properties constructor fills them.
    if (!userPreferences)
    {
      mainPanel.add(projectVersionLabel, new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
      JPanel versionPanel = new JPanel(new ExtGridBagLayout());
      int versionX = 0;
      versionPanel.add(projectVersionCombo, new GridBagConstraints(versionX++, 0, 1, 1, 0.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
      // The "..." button opens VersionChoiceDlg seeded with the mask of the selected version. If
      // the user confirms, the combo entry matching the chosen versions is selected, which in turn
      // fires onProjectFilterChanged.
      final ExtJButton b = new ExtJButton();
      b.setMargin(new Insets(0, 0, 0, 0));
      b.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
      b.setNameFromBundle(bundle, "bProjVersion");
      b.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          VersionChoiceDlg dlg = new VersionChoiceDlg(bundle, "Project_Version_selection",
              "Choose_which_project_versions", 
              ((Project.ProjectVersion)projectVersionCombo.getSelectedItem()).getMask());
          dlg.setHelpPage("dlgProjectVersionSelection");
          dlg.show();
          if (dlg.isConfirmed())
            ReportDisplayPanel.selectVersionInCombo(projectVersionCombo, dlg.selectedVersions, 0);
        }
      });
      versionPanel.add(b, new GridBagConstraints(versionX++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.HORIZONTAL, new Insets(2, 3, 3, 0), 0, 0));
      versionPanel.add(new JLabel(), new GridBagConstraints(versionX++, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      versionPanel.add(projectStatusLabel, new GridBagConstraints(versionX++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      versionPanel.add(projectStatusCombo, new GridBagConstraints(versionX++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      mainPanel.add(versionPanel, new GridBagConstraints(1, gridY, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      gridY++;
      mainPanel.add(resStatusLabel, new GridBagConstraints(0, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
      mainPanel.add(resStatusCombo, new GridBagConstraints(1, gridY, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
    }
    // the data area always starts on row 6, whether or not the filter rows are shown
    gridY = 6;
    // With nine buttons stacked in column 3 from row 6, gridY ends at 15, so the data area below
    // spans rows 6 to 14 (height 15 - 6 = 9) across columns 1 and 2.
    int dataLabelY = gridY;
    mainPanel.add(dataLabel, new GridBagConstraints(0, dataLabelY, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
        GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
    dataDisplayArea.setEditable(false);
    dataScrollPane.getViewport().add(dataDisplayArea, null);
    dataDisplayArea.setColumns(45);
    mainPanel.add(portfoliosButton, new GridBagConstraints(3, gridY++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
    mainPanel.add(portfoldersButton, new GridBagConstraints(3, gridY++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
    mainPanel.add(projectsButton, new GridBagConstraints(3, gridY++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
    mainPanel.add(resourcesButton, new GridBagConstraints(3, gridY++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
    mainPanel.add(usersButton, new GridBagConstraints(3, gridY++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
    mainPanel.add(costItemsButton, new GridBagConstraints(3, gridY++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
    mainPanel.add(orgsButton, new GridBagConstraints(3, gridY++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
    mainPanel.add(jobClassesButton, new GridBagConstraints(3, gridY++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
    mainPanel.add(skillsButton, new GridBagConstraints(3, gridY++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
    mainPanel.add(dataScrollPane, new GridBagConstraints(1, dataLabelY, 2, gridY - dataLabelY, 1.0, 1.0,
        GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));
  }

  /**
   * Restores the dialog's state from reportObject.favorite and writes the summary text. The
   * favorite's general-purpose fields carry this dialog's settings: includeSubfolders,
   * includeChildren, showHidden and withDescription hold the four include flags, while layoutMode,
   * visibility and variant hold the three filters. buildFavorite writes the same mapping back, so
   * the two methods must change together. Without a favorite, the text area is simply cleared.
   */
  public void loadFavoriteData()
  {
    StringBuffer dataBuffer = new StringBuffer();
    if (reportObject != null && reportObject.favorite != null)
    {
      includeOrgDescendants = reportObject.favorite.includeSubfolders;
      includeJobDescendants = reportObject.favorite.includeChildren;
      includeSkillDescendants = reportObject.favorite.showHidden;
      includePortfolioFolderDescendants = reportObject.favorite.withDescription;
      resStatusCombo.setSelectedIndex(reportObject.favorite.layoutMode);
      ReportDisplayPanel.selectVersionInCombo(projectVersionCombo, reportObject.favorite.visibility, 0);
      projectStatusCombo.setSelectedIndex(reportObject.favorite.variant);
      // Links the favorite's stored items to live objects, using the sandbox's projects and the
      // portfolio choices, before its validity, report and items are read below.
      reportObject.favorite.resolveReport(fieldIteratorProvider, sandbox.projectSet, portfolioChoices);

      // Warning lines for unresolved references or a missing base report go first in the summary,
      // before any data sections.
      if (!((MasterReport.ReportFavorite) reportObject.favorite).valid)
      {
        dataBuffer.append(bundle.getString("_Item_has_unresolved_references"));
      }
      if (((MasterReport.ReportFavorite) reportObject.favorite).report == null)
      {
        dataBuffer.append(bundle.getString("_Base_report_could_not_be"));
      }
      if (((MasterReport.ReportFavorite) reportObject.favorite).userData != null)
      {
        dataBuffer.append(bundle.getString("GlobalData"));
        ((MasterReport.ReportFavorite) reportObject.favorite).userData.appendEntries(dataBuffer);
      }
      Iterator i = ((MasterReport.ReportFavorite) reportObject.favorite).items.iterator();

      while (i.hasNext())
      {
        // Each item goes into the first data set whose typeId equals its type code; items whose
        // code matches no data set are dropped.
        MasterReport.ReportFavoriteContextItem item = (MasterReport.ReportFavoriteContextItem) i.next();
        for (int j = 0; j < dataSets.length; ++j)
        {
          if (dataSets[j].typeId == item.getTypeCode())
          {
            TreeSet set = dataSets[j].selectedValues;
            Object value = item.getTarget();
            // An item whose target could not be resolved is skipped when editing, but in favorite
            // mode its text form is shown so the broken entry stays visible.
            if (value == null && !favoriteMode)
            {
              break;
            }
            set.add(value != null ? value : item.toString());
            break;
          }

        }
      }

      for (int j = 0; j < dataSets.length; ++j)
      {
        // Each live list is cleared and refilled from the sorted staging set, so afterwards the
        // browse handlers and buildFavorite see the favorite's items in sorted order.
        dataSets[j].items.clear();
        if (dataSets[j].selectedValues != null && !dataSets[j].selectedValues.isEmpty())
        {
          // Sections are separated by a blank line; for example, two projects and one user give
          // "Projects\n\tP1\n\tP2\n\nUsers\n\tU1\n", using the bundle labels.
          if (dataBuffer.length() > 0)
          {
            dataBuffer.append("\n");
          }
          dataBuffer.append(dataSets[j].getLabel());
          dataBuffer.append("\n");
          Iterator j1 = dataSets[j].selectedValues.iterator();
          while (j1.hasNext())
          {
            dataBuffer.append("\t");
            dataBuffer.append(j1.next().toString());
            dataBuffer.append("\n");
          }
          dataSets[j].items.addAll(dataSets[j].selectedValues);
        }
      }
    }
    dataDisplayArea.setText(dataBuffer.toString());
  }

  /**
   * Rebuilds the summary from the live items lists, in the same layout as loadFavoriteData, so it
   * reflects the user's latest choices; the labels come from getLabel, so the include-descendants
   * markers follow the current flags.
   */
  public void refreshDataDisplay()
  {
    StringBuffer dataBuffer = new StringBuffer();

    for (int j = 0; j < dataSets.length; ++j)
    {
      if (!dataSets[j].items.isEmpty())
      {
        if (dataBuffer.length() > 0)
        {
          dataBuffer.append("\n");
        }
        dataBuffer.append(dataSets[j].getLabel());
        dataBuffer.append("\n");
        Iterator j1 = dataSets[j].items.iterator();
        while (j1.hasNext())
        {
          dataBuffer.append("\t");
          dataBuffer.append(j1.next().toString());
          dataBuffer.append("\n");
        }
      }
    }

    dataDisplayArea.setText(dataBuffer.toString());
  }

  /**
   * Closes without setting confirmed, so getFieldData stays false and the caller ignores the
   * fields.
   */
  public void onCancel(ActionEvent e)
  {
    dispose();
  }

  /**
   * Creates a new favorite for report m from the current lists and filters. The type codes passed
   * here (6, 10, 11, 7, 8, 9) are the same typeId values given in dataSets, which is how
   * loadFavoriteData sorts the items back into their lists. The filter values mirror what
   * loadFavoriteData reads.
   */
  public MasterReport.ExtReportFavorite buildFavorite(MasterReport m)
  {
    MasterReport.ExtReportFavorite f = new MasterReport.ExtReportFavorite(m);
    f.displayMode = 2;
    f.visibility = (((Project.ProjectVersion) projectVersionCombo.getSelectedItem()).getMask());
    f.variant = (projectStatusCombo.getSelectedIndex());
    f.layoutMode = (resStatusCombo.getSelectedIndex());

    f.addFieldItems(6, resources.iterator());
    f.addFieldItems(10, users.iterator());
    f.addFieldItems(11, costItems.iterator());
    f.addFieldItemsWith(7, organizations.iterator(), includeOrgDescendants);
    f.addFieldItemsWith(8, jobClasses.iterator(), includeJobDescendants);
    f.addFieldItemsWith(9, skills.iterator(), includeSkillDescendants);
    // Projects, work packages and portfolio filters are added without a type code, unlike the
    // field items above.
    f.addItems(projects.iterator());
    f.addItems(workPackages.iterator());
    f.addItems(portfolioFilters.iterator());
    f.addFolderItems(portfolioFolders.iterator(), includePortfolioFolderDescendants);
    f.setFilterList(new ArrayList());
    ((MasterReport.ReportFavorite) f).valid = true;

    f.includeSubfolders = includeOrgDescendants;
    f.includeChildren = includeJobDescendants;
    f.showHidden = includeSkillDescendants;
    f.withDescription = includePortfolioFolderDescendants;
    return f;
  }

  /**
   * Stores the dialog into reportObject. A String selected in the report combo can only be the
   * multiple-reports entry, so that branch creates one new definition per chosen report; otherwise
   * the single favorite is rebuilt. The path is written before the confirmation question, so it
   * stays changed even when the user declines.
   */
  public void onOk(ActionEvent e)
  {
    reportObject.path = folderField.getText();
    if (reportCombo.getSelectedItem() instanceof String)
    {
      Iterator idt = reportList.iterator();
      Set set = new HashSet();
      while (idt.hasNext())
      {
        // Reports picked directly are kept as they are; any other entry is a category, found by
        // identity among reportTree's top-level nodes, and its direct children's reports are
        // added. The HashSet keeps a report that was picked both directly and through its category
        // only once.
        Object obj = idt.next();
        if (obj instanceof MasterReport)
        {
          set.add(obj);
          continue;
        } else
        {
          Enumeration n = reportTree.children();
          while (n.hasMoreElements())
          {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) n.nextElement();
            if (node.getUserObject() == obj)
            {
              Enumeration m = node.children();
              while (m.hasMoreElements())
              {
                set.add(((DefaultMutableTreeNode) m.nextElement()).getUserObject());
              }
              break;
            }
          }
        }
      }
      // The question shows how many definitions will be created and the target folder, or "/" when
      // the path is empty; any answer other than 0 abandons OK and leaves the dialog open.
      if (MessageDialog.showQuestion(this, MessageFormat.format(bundle.getString("You_have_chosen_to_define"), new Integer(
          set.size()), reportObject.path.length() > 0 ? reportObject.path : "/")) != 0)
      {
        return;
      }
      // A name containing {0} is used as the pattern as it is; otherwise the report's text is
      // placed in front. For example, "Weekly" gives "{0} Weekly", which becomes "Status Weekly"
      // for a report shown as "Status", and an empty name gives just the report's text.
      String pattern = null;
      if (displayNameField.getText().indexOf("{0}") != -1)
        pattern = displayNameField.getText();
      else
        pattern = (displayNameField.getText().length() != 0) ? "{0} " + displayNameField.getText() : "{0}";

      newObjects = new LinkedNodeList();
      idt = set.iterator();
      while (idt.hasNext())
      {
        Object obj = idt.next();
        String newName = MessageFormat.format(pattern, obj);
        CannedReportObject n = new CannedReportObject(newName, 0L);
        n.setName(newName);
        n.path = folderField.getText();
        // Each new definition gets its own copy of the access list, so later permission edits on
        // one do not affect the others.
        n.accessList = (AccessControlList) reportObject.accessList.clone();
        n.favorite = buildFavorite((MasterReport) obj);
        newObjects.add(n);
      }

    } else
    {
      // An empty name keeps the dialog open with the focus on the name field instead of
      // confirming.
      if (displayNameField.getText().length() <= 0)
      {
        MessageDialog.showNotice(this, bundle, "You_must_choose_a_name_for");
        displayNameField.requestFocus();
        return;
      }
      // The localizable string is saved before the favorite is replaced and restored afterwards,
      // so rebuilding the favorite keeps it.
      LocalizableString str = null;
      if (reportObject.favorite != null)
      {
        str = ((CannedReportObject) reportObject).getLocalizableString();
      }
      reportObject.favorite = buildFavorite((MasterReport) reportCombo.getSelectedItem());
      if (str != null)
      {
        reportObject.setLocalizableString(str);
      }
    }
    // Runs in both branches, so in the multiple case the edited definition is renamed too, using
    // the raw name text rather than the pattern.
    reportObject.setName(displayNameField.getText());
    confirmed = true;
    dispose();
  }

  public void onHelp(ActionEvent e)
  {
    showHelp();
  }

  /**
   * Creates an empty access list when there is none, so the permissions editor always has a list
   * to change in place; favoriteMode is passed on to that editor.
   */
  public void onAccess(ActionEvent e)
  {
    AccessControlManager mgr = AccessControlManager.staticReportManager();
    mgr.setHelpPage("dlgPermissions");
    if (reportObject.accessList == null)
    {
      reportObject.accessList = new AccessControlList();
    }
    if (mgr.editPermissions(reportObject.accessList, bundle.getString("Viewing_permissions"), favoriteMode) == 1)
    {

    }
  }

  /**
   * Runs when either project filter combo changes. It removes from the projects list every project
   * or work package that no longer matches the selected version mask and status index, and redraws
   * the summary only if something was removed.
   */
  public void onProjectFilterChanged(ActionEvent e)
  {
    Project.ProjectVersion version = (Project.ProjectVersion) projectVersionCombo.getSelectedItem();
    int falg4 = projectStatusCombo.getSelectedIndex();
    boolean removed = false;
    for (Iterator i = projects.iterator(); i.hasNext();)
    {
      Object o = i.next();
      boolean matches;
      if (o instanceof BasicWorkPackage)
      {
        BasicWorkPackage pkg = (BasicWorkPackage) o;
        matches = Sandbox.matchesProjectFilter(version.getMask(), falg4, pkg.version, pkg.projectActive);
      } else
      {
        BasicProject p = (BasicProject) o;
        matches = Sandbox.matchesProjectFilter(version.getMask(), falg4, p.mVersion, p.active);
      }
      if (!matches)
      {
        removed = true;
        i.remove();
      }
    }
    if (removed)
    {
      refreshDataDisplay();
    }
  }
  
  public void onResStatusChanged(ActionEvent e)
  {
  }

  /**
   * Picks a single folder path. The anonymous dialog below works with slash-joined path strings
   * rather than tree nodes, so the current text of the field can serve as its selection and its
   * search text.
   */
  public void onBrowseFolder(ActionEvent e)
  {
    LinkedNodeList selection = new LinkedNodeList();
    selection.add(folderField.getText());
    MutableTreeNode model = FolderProvider.Builder.createTree(contextFolders);
    CategoryTreeBrowseDialog dlg = new CategoryTreeBrowseDialog(false, false, true, model, selection, bundle,
        "Select_folder", 0, false)
    {
      private static final long serialVersionUID = 1L;

      @Override
      public void toggleNode(TreeNode node)
      {
        // build the long name for the node
        Stack path = new Stack();
        // Collects the node and its ancestors, stopping below any parent whose toString is null,
        // such as a DefaultMutableTreeNode without a user object; node "B" under "A" under such a
        // root gives "A/B".
        TreeNode n = node;
        path.push(n);
        while ((n.getParent() != null) && (n.getParent().toString() != null))
        {
          n = n.getParent();
          path.push(n);
        }
        StringBuffer tmp = new StringBuffer();
        tmp.append(path.pop().toString());
        while (!path.isEmpty())
        {
          tmp.append("/");
          tmp.append(path.pop());
        }
        String name = tmp.toString();

        // Single selection: choosing a new path replaces the old one, and toggling the already
        // selected path clears it.
        if (!getSelection().contains(name))
        {
          getSelection().clear();
          getSelection().add(name);
        }
        else
        {
          getSelection().clear();
        }

        updateSearchText();
      }

      @Override
      public TreeNode findNode(Object fromNode, Object forName)
      {
        // Searches only the children of the starting node and gives each an empty prefix, which
        // matches the way toggleNode leaves the unnamed root out of paths.
        if (fromNode instanceof DefaultMutableTreeNode)
        {
          DefaultMutableTreeNode n = (DefaultMutableTreeNode) fromNode;
          for (Enumeration eset = n.children(); eset.hasMoreElements();)
          {
            TreeNode result = findNodeInPath(eset.nextElement(), "", forName);
            if (result != null)
            {
              return result;
            }
          }
        }
        return null;
      }

      // Depth-first search in which each level adds "/" and its own name to the prefix, so "A/B"
      // matches node B under A; the first match found is returned.
      public TreeNode findNodeInPath(Object fromNode, String prefix, Object forName)
      {
        if (fromNode instanceof DefaultMutableTreeNode)
        {
          DefaultMutableTreeNode n = (DefaultMutableTreeNode) fromNode;
          String name = n.getUserObject().toString();
          if (prefix.length() > 0)
          {
            name = prefix + "/" + name;
          }
          if (forName.equals(name))
          {
            return n;
          }
          for (Enumeration e = n.children(); e.hasMoreElements();)
          {
            TreeNode result = findNodeInPath(e.nextElement(), name, forName);
            if (result != null)
            {
              return result;
            }
          }
        }
        return null;
      }

      @Override
      public boolean isSelectedIn(Object val, JTree t)
      {
        LinkedNodeList selection = getSelection();
        if (!selection.isEmpty())
        {
          TreeNode n = (TreeNode) val;
          Stack path = new Stack();
          path.push(n);
          while ((n.getParent() != null) && (n.getParent().toString() != null))
          {
            n = n.getParent();
            path.push(n);
          }

          StringBuffer tmp = new StringBuffer();
          tmp.append(path.pop().toString());
          while (!path.isEmpty())
          {
            tmp.append("/");
            tmp.append(path.pop());
          }
          return (selection.contains(tmp.toString()));
        }
        return false;
      }
    };

    dlg.setHelpPage("dlgSelectFolder");
    dlg.getFieldData();
    dlg.show();

    // After OK the first selected path, or an empty string when the selection was cleared, becomes
    // the folder text.
    if (!dlg.isCancelled())
    {
      Object res = dlg.getSelection().firstItem();
      folderField.setText(res != null ? res.toString() : "");
    }
    dlg.dispose();
  }

  /**
   * The tree lists the projects that pass the version and status filters, each with all of its
   * work packages as children, followed by the standalone work packages that pass the same
   * filters. The sandbox's projects are loaded for the selected status index first.
   */
  public void onBrowseProjects(ActionEvent e)
  {
    DefaultMutableTreeNode model = new DefaultMutableTreeNode("");
    Project.ProjectVersion version = (Project.ProjectVersion) projectVersionCombo.getSelectedItem();
    int falg4 = projectStatusCombo.getSelectedIndex();
    sandbox.loadProjects(falg4);
    Iterator iter = sandbox.projectSet.iterator();
    while (iter.hasNext())
    {
      BasicProject prj = (BasicProject) iter.next();
      if (Sandbox.matchesProjectFilter(version.getMask(), falg4, prj.mVersion, prj.active))
      {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(prj);
        model.add(node);
        for (Iterator i2 = prj.getWorkPackages().iterator(); i2.hasNext();)
        {
          BasicWorkPackage pkg = (BasicWorkPackage) i2.next();
          node.add(new DefaultMutableTreeNode(pkg));
        }
      }
    }
    iter = sandbox.workPackageSet.iterator();
    while (iter.hasNext())
    {
      BasicWorkPackage pkg = (BasicWorkPackage) iter.next();
      if (Sandbox.matchesProjectFilter(version.getMask(), falg4, pkg.version, pkg.projectActive))
      {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(pkg);
        model.add(node);
      }
    }

    // The live projects list is passed as the selection; after OK it is copied into a
    // natural-order TreeSet, which sorts it and removes duplicates, and then refilled in place.
    CategoryTreeBrowseDialog dlg = new CategoryTreeBrowseDialog(true, false, true, model, projects, bundle, "Projects1",
        0, false);
    dlg.setHelpPage("dlgProjects");
    dlg.getFieldData();
    dlg.show();
    if (!dlg.isCancelled())
    {
      TreeSet set = new TreeSet();
      set.addAll(dlg.getSelection());
      projects.clear();
      projects.addAll(set);
      refreshDataDisplay();
    }
    dlg.dispose();
  }

  /**
   * Static so it can run as a field initializer. The first entry stands for all projects and uses
   * a fixed id, followed by every portfolio in the data context; the list is then sorted in
   * natural order.
   */
  public static LinkedNodeList defaultPortfolios()
  {
    LinkedNodeList portfolioChoices = new LinkedNodeList();
    portfolioChoices.add(new BasicPortfolio.WithStandardIcon(
        -998L, bundle.getString("All_Projects1")));
    for (Iterator i = Util.getDataContext().getPortfolios().iterator(); i.hasNext();)
    {
      Portfolio p = (Portfolio) i.next();
      portfolioChoices.add(new BasicPortfolio.WithStandardIcon(p));
    }
    Collections.sort(portfolioChoices);
    return portfolioChoices;
  }

  public void onBrowsePortfolios(ActionEvent e)
  {
    DefaultMutableTreeNode model = new DefaultMutableTreeNode("");
    for (Iterator i = portfolioChoices.iterator(); i.hasNext();)
    {
      DefaultMutableTreeNode node = new DefaultMutableTreeNode(i.next());
      model.add(node);
    }
    // The dialog works on a copy, so cancelling leaves portfolioFilters unchanged; after OK the
    // copy is read back as the new filter set.
    LinkedNodeList selection = new LinkedNodeList(portfolioFilters);

    CategoryTreeBrowseDialog dlg = new CategoryTreeBrowseDialog(true, false, true, model, selection, bundle,
        "Portfolios2", 0, false);
    dlg.setHelpPage("dlgPortfolios");
    dlg.getFieldData();
    dlg.show();
    if (!dlg.isCancelled())
    {
      TreeSet set = new TreeSet();
      set.addAll(selection);
      portfolioFilters.clear();
      portfolioFilters.addAll(set);
      refreshDataDisplay();
    }
    dlg.dispose();
  }

  /**
   * Chooses several reports or report categories for the multiple case. The category tree is built
   * on first use and kept for later calls and for onOk's expansion.
   */
  public void onBrowseReports(ActionEvent e)
  {
    if (reportTree == null)
    {
      reportTree = new DefaultMutableTreeNode("");
      MasterReport.buildTree(reportTree, true, false, true, sandbox.getReportLibrary());
    }
    LinkedNodeList selection = new LinkedNodeList(reportList);

    CategoryTreeBrowseDialog dlg = new CategoryTreeBrowseDialog(true, false, true, reportTree, selection, bundle,
        "Reports", 0, false);
    dlg.setHelpPage("dlgReports");
    dlg.getFieldData();
    dlg.show();
    if (!dlg.isCancelled())
    {
      // Selects index 0, which in multiple mode is the multiple-reports entry, so onOk then takes
      // the branch that creates one definition per report.
      reportCombo.setSelectedIndex(0);
      reportList = selection;
    }
    dlg.dispose();
  }

  public void onBrowseResources(ActionEvent e)
  {
    // Offers every resource, sorted by the default comparator; when there are none, no dialog
    // opens at all. After OK the same set is reused to sort the selection before resources is
    // refilled in place.
    TreeSet set = new TreeSet(Util.ITEM_COMPARATOR);
    set.addAll(sandbox.getResourceList().getAll());
    DefaultMutableTreeNode model = new DefaultMutableTreeNode("");
    for (Iterator i = set.iterator(); i.hasNext();)
    {
      DefaultMutableTreeNode node = new DefaultMutableTreeNode(i.next());
      model.add(node);
    }
    if (model.getChildCount() != 0)
    {
      CategoryTreeBrowseDialog dlg = new CategoryTreeBrowseDialog(true, false, true, model, resources, bundle,
          "Labor_Resources", 0, false);
      dlg.setHelpPage("dlgLaborResources");
      dlg.getFieldData();
      dlg.show();
      if (!dlg.isCancelled())
      {
        set.clear();
        set.addAll(dlg.getSelection());
        resources.clear();
        resources.addAll(set);
        refreshDataDisplay();
      }
      dlg.dispose();
    }
  }

  public void onBrowseUsers(ActionEvent e)
  {
    // Same steps as for resources, applied to the sandbox's users.
    TreeSet set = new TreeSet(Util.ITEM_COMPARATOR);
    set.addAll(sandbox.getUserList().getAll());
    DefaultMutableTreeNode model = new DefaultMutableTreeNode("");
    for (Iterator i = set.iterator(); i.hasNext();)
    {
      DefaultMutableTreeNode node = new DefaultMutableTreeNode(i.next());
      model.add(node);
    }
    if (model.getChildCount() != 0)
    {
      CategoryTreeBrowseDialog dlg = new CategoryTreeBrowseDialog(true, false, true, model, users, bundle
          .getString("Users"), 0, false);
      dlg.setHelpPage("dlgUsers");
      dlg.getFieldData();
      dlg.show();
      if (!dlg.isCancelled())
      {
        set.clear();
        set.addAll(dlg.getSelection());
        users.clear();
        users.addAll(set);
        refreshDataDisplay();
      }
      dlg.dispose();
    }
  }

  public void onBrowseCostItems(ActionEvent e)
  {
    // Same steps as for resources, applied to the sandbox's cost items.
    TreeSet set = new TreeSet(Util.ITEM_COMPARATOR);
    set.addAll(sandbox.getCostItemList().getAll());
    DefaultMutableTreeNode model = new DefaultMutableTreeNode("");
    for (Iterator i = set.iterator(); i.hasNext();)
    {
      DefaultMutableTreeNode node = new DefaultMutableTreeNode(i.next());
      model.add(node);
    }
    if (model.getChildCount() != 0)
    {
      CategoryTreeBrowseDialog dlg = new CategoryTreeBrowseDialog(true, false, true, model, costItems, bundle,
          "Cost_Items1", 0, false);
      dlg.setHelpPage("dlgCostItems");
      dlg.getFieldData();
      dlg.show();
      if (!dlg.isCancelled())
      {
        set.clear();
        set.addAll(dlg.getSelection());
        costItems.clear();
        costItems.addAll(set);
        refreshDataDisplay();
      }
      dlg.dispose();
    }
  }

  public void onBrowseOrganizations(ActionEvent e)
  {
    // The dialog gets a copy of the organizations, so cancelling changes nothing. An extra
    // checkbox in its options panel edits includeOrgDescendants, which is saved only on OK.
    CategoryTreeBrowseDialog dlg = PerformingOrgsDialog.create(sandbox, new LinkedNodeList(organizations), bundle,
        "Organizations1", true);
    dlg.setHelpPage("dlgOrganizations");
    dlg.getFieldData();

    ExtJCheckBox cb = new ExtJCheckBox(bundle, "Process_all_descendents_also");
    cb.setSelected(includeOrgDescendants);
    dlg.getOptionsPanel().add(cb, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    dlg.show();
    if (!dlg.isCancelled())
    {
      includeOrgDescendants = cb.isSelected();
      organizations.clear();
      // Selected organization nodes are unwrapped to their underlying objects, so the list holds
      // the same kind of objects that buildFavorite stores, sorted with the organizations' own
      // comparator.
      for (Iterator i = dlg.getSelection().iterator(); i.hasNext();)
      {
        Object o = i.next();
        if (o instanceof PerformingOrgsDialog.PerformingOrgNode)
        {
          organizations.add(((PerformingOrgsDialog.PerformingOrgNode) o).getUserObject3());
        } else
        {
          organizations.add(o);
        }
      }
      Collections.sort(organizations, PerformingOrgs.comparator());
      refreshDataDisplay();
    }
    dlg.dispose();
  }

  public void onBrowseJobClasses(ActionEvent e)
  {
    // Same pattern as organizations: the dialog gets a copy of the list, and a checkbox edits the
    // include flag. On OK the selection replaces jobClasses in place, sorted by the default
    // comparator.
    CategoryTreeBrowseDialog dlg = new CategoryTreeBrowseDialog(true, false, true, sandbox.getJobClassTree(), 
        new LinkedNodeList(jobClasses), bundle, "Job_Classifications", 1);
    dlg.setHelpPage("dlgJobClassifications");
    dlg.getFieldData();

    ExtJCheckBox cb = new ExtJCheckBox(bundle, "Process_all_descendents_also");
    cb.setSelected(includeJobDescendants);
    dlg.getOptionsPanel().add(cb, new GridBagConstraints(0, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    dlg.show();
    if (!dlg.isCancelled())
    {
      includeJobDescendants = cb.isSelected();
      jobClasses.clear();
      jobClasses.addAll(dlg.getSelection());
      Collections.sort(jobClasses, Util.ITEM_COMPARATOR);
      refreshDataDisplay();
    }
    dlg.dispose();
  }

  public void onBrowseSkills(ActionEvent e)
  {
    // Same pattern as job classes, applied to the skill tree and includeSkillDescendants.
    CategoryTreeBrowseDialog dlg = new CategoryTreeBrowseDialog(true, false, true, sandbox.getSkillTree(), 
        new LinkedNodeList(skills), bundle, "Skills2", 2);
    dlg.setHelpPage("dlgSkills");
    dlg.getFieldData();

    ExtJCheckBox cb = new ExtJCheckBox(bundle, "Process_all_descendents_also");
    cb.setSelected(includeSkillDescendants);
    dlg.getOptionsPanel().add(cb, new GridBagConstraints(0, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    dlg.show();
    if (!dlg.isCancelled())
    {
      includeSkillDescendants = cb.isSelected();
      skills.clear();
      skills.addAll(dlg.getSelection());
      Collections.sort(skills, Util.ITEM_COMPARATOR);
      refreshDataDisplay();
    }
    dlg.dispose();
  }

  public void onBrowsePortfolioFolders(ActionEvent e)
  {
    // Same pattern as job classes, applied to the portfolio folder tree and
    // includePortfolioFolderDescendants.
    CategoryTreeBrowseDialog dlg = new CategoryTreeBrowseDialog(true, false, true, sandbox.getPortfolioFolderTree(), 
        new LinkedNodeList(portfolioFolders), bundle.getString("PFolders"), 
        0);
    dlg.setHelpPage("dlgPortfolioFolders");
    dlg.getFieldData();

    ExtJCheckBox cb = new ExtJCheckBox(bundle, "Process_all_descendents_also");
    cb.setSelected(includePortfolioFolderDescendants);
    dlg.getOptionsPanel().add(cb, new GridBagConstraints(0, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    dlg.show();
    if (!dlg.isCancelled())
    {
      includePortfolioFolderDescendants = cb.isSelected();
      portfolioFolders.clear();
      portfolioFolders.addAll(dlg.getSelection());
      Collections.sort(portfolioFolders, Util.ITEM_COMPARATOR);
      refreshDataDisplay();
    }
    dlg.dispose();
  }

  /**
   * Ties a summary label and a favorite type code to one live list of the dialog. It is an inner
   * class so that getLabel can read the dialog's include flags.
   */
  class DataSet
  {
    public String label;
    public int typeId;
    /**
     * Sorted staging set that loadFavoriteData fills from the favorite's items before copying them
     * into items; it is not cleared between calls.
     */
    public TreeSet selectedValues;
    public LinkedNodeList items;

    /**
     * Uses the default item comparator for the staging set; the other constructor lets the caller
     * supply the set.
     */
    public DataSet(String label, int typeId, LinkedNodeList items)
    {
      this.label = label;
      this.typeId = typeId;
      this.items = items;
      selectedValues = new TreeSet(Util.ITEM_COMPARATOR);
    }

    public DataSet(String label, int typeId, LinkedNodeList items, TreeSet map)
    {
      this.label = label;
      this.typeId = typeId;
      this.items = items;
      selectedValues = map;
    }

    /**
     * Appends the include-descendants text only when reportObject exists and the flag for this
     * type is on: 7 with organizations, 8 with job classes, 19 with portfolio folders and 9 with
     * skills. For example, organizations with includeOrgDescendants set get the label followed by
     * that bundle text.
     */
    public String getLabel()
    {
      if (reportObject != null
          && ((typeId == 7 && includeOrgDescendants)
              || (typeId == 8 && includeJobDescendants)
              || (typeId == 19 && includePortfolioFolderDescendants) 
              || (typeId == 9 && includeSkillDescendants)))
      {
        return label + bundle.getString("_includes_descendents_");
      } else
      {
        return label;
      }
    }
  }
}
