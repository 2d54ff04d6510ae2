package com.selsaza.psnext.setup;

import com.borland.jbcl.layout.BoxLayout2;
import com.borland.jbcl.layout.VerticalFlowLayout;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ShortcutPanel;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.DataAccessRightsTreeModel;
import com.selsaza.psnext.framework.ObjectRightsTreeModel;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.RightsTree;
import com.selsaza.psnext.framework.RightsTreeListener;
import com.selsaza.psnext.framework.RightsTreeNodeInfoProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.framework.WorkspaceTree;
import com.selsaza.psnext.framework.layout.LayoutActionItem;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.sysadmin.SysAdmin;
import com.selsaza.psnext.sysadmin.UserLicenseProcessor;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionList;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJList;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJTextArea;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.OverlappedIcon;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.SingleInputDialog;
import com.selsaza.psnext.util.SolutionTreeCellRenderer;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.YesNoAllCancelChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class UserRolesPlugin extends JPanel implements SetupPlugin, MouseListener, RightsTreeListener, RightsTreeNodeInfoProvider {

    /**
     * Bundle for every label, dialog text, action text and help key used by this panel and its
     * inner classes; title and helpInfo are read from it when the class loads.
     */
    public static final ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("setup.UserRolesPlugin");
    /**
     * toString returns this object's title, so that title is what exitEditMode and enterEditMode
     * pass to the read-only and edit-mode messages.
     */
    private static final HelpEditInfo helpInfo = new HelpEditInfo(resourceBundle, "User_Roles");
    public static final String title = resourceBundle.getString("User_Roles");
    /**
     * Holds leftPanel (title and role tree) and rightPanel (options grid and tabs); buildMenus
     * places the divider at a quarter of the width.
     */
    private JSplitPane splitPane = new JSplitPane();
    /**
     * Changed only through onEdited and reported by hasChanges; setting it to false also empties
     * changedRoles.
     */
    public boolean modified;

    /**
     * Built by createActions from the constructor; buildMenus starts its listening, while
     * updateActions and onCreate stop it, and onCreate also clears its actions.
     */
    private ExtActionList actionList;
    // Actions
    private ExtAction newAction;
    private ExtAction deleteAction;
    public ExtAction copyAction;
    public ExtAction selectAllAction;
    public ExtAction includeRoleAction;
    // Listeners
    private ExtActionListener copyListener;
    private ExtActionListener selectAllListener;
    private ExtActionListener newListener;
    private ExtActionListener deleteListener;
    private ExtActionListener includeRoleListener;

    // Panel
    public Border panelBorder;
    public BorderLayout mainLayout = new BorderLayout();
    public BorderLayout rightLayout = new BorderLayout();
    public ExtGridBagLayout optionsLayout = new ExtGridBagLayout();
    public ExtGridBagLayout tokenUsageLayout = new ExtGridBagLayout();
    /**
     * Source of the role list, the workspaces and role lookups by name or id; edits here change
     * objects inside it until onApply or onDiscard saves them remotely.
     */
    private Sandbox sandbox;
    public JPanel leftPanel = new JPanel();
    public Border leftPanelBorder;
    /**
     * Written only by setChanged; buildMenus sets it to true. The New, Copy, Select All and
     * Include commands enable their actions only while it is false.
     */
    private boolean readOnly;
    public JPanel titlePanel = new JPanel();
    public JPanel optionsPanel = new JPanel();
    public JPanel rightPanel = new JPanel();

    public ExtJTabbedPane tabbedPane = new ExtJTabbedPane();
    public ExtJTextField nameField = new ExtJTextField();
    public ExtJLabel nameLabel = new ExtJLabel();
    public ExtJTextArea descriptionArea = new ExtJTextArea();
    public ExtJLabel descriptionLabel = new ExtJLabel();
    public ExtJCheckBox enabledCheckBox = new ExtJCheckBox();
    public ExtJComboBox defaultWorkspaceCombo = new ExtJComboBox();
    public ExtJLabel defaultWorkspaceLabel = new ExtJLabel();
    public ExtJCheckBox exclusiveCheckBox = new ExtJCheckBox();
    public ExtJTitledPanel tokenUsagePanel = new ExtJTitledPanel();
    public ExtJLabel tokensPerUserValue = new ExtJLabel();
    public ExtJLabel tokensPerUserLabel = new ExtJLabel();
    public ExtJLabel usersWithRoleValue = new ExtJLabel();
    public ExtJLabel usersWithRoleLabel = new ExtJLabel();
    public ExtJLabel tokensForRoleValue = new ExtJLabel();
    public ExtJLabel tokensForRoleLabel = new ExtJLabel();
    public ExtJLabel totalTokensValue = new ExtJLabel();
    public ExtJLabel totalTokensLabel = new ExtJLabel();

    public JPanel selsazaMenuPanel = new JPanel();
    public JPanel shortcutBarPanel = new JPanel();
    public Border menuTreeBorder;
    public Border shortcutTreeBorder;
    public JPanel objectRightsPanel = new JPanel();
    public JPanel dataRightsPanel = new JPanel();
    public JScrollPane objectRightsScroll = new JScrollPane();
    public Border objectRightsBorder;
    public JScrollPane dataRightsScroll = new JScrollPane();
    public Border dataRightsBorder;
    public ExtJLabel menuWorkspacesLabel = new ExtJLabel();
    public ExtJLabel shortcutWorkspacesLabel = new ExtJLabel();
    public ExtJLabel selsazaMenuLabel = new ExtJLabel();
    public ExtJLabel shortcutBarLabel = new ExtJLabel();
    public ExtJLabel objectEditRightsLabel = new ExtJLabel();
    public ExtJLabel globalDataRightsLabel = new ExtJLabel();
    /**
     * Both rights trees start with an empty Rights; the selection listener gives them the selected
     * role's rights, and initComponents makes this panel their node-info provider and rights
     * listener.
     */
    public ExtJTree objectRightsTree = new RightsTree(new Rights(), false);
    public ExtJTree dataAccessRightsTree = new RightsTree(new Rights(), false);

    /**
     * Created in the constructor from the sandbox; setMenuFilter rebuilds it to offer the
     * workspaces the selected role's menu lacks, next to the label entry added in the constructor.
     */
    public WorkspaceTree menuWorkspaceTree;
    public WorkspaceTree shortcutWorkspaceTree;
    public JScrollPane menuWorkspaceScroll = new JScrollPane();
    public JScrollPane shortcutWorkspaceScroll = new JScrollPane();
    public JScrollPane selsazaMenuScroll = new JScrollPane();
    public JScrollPane shortcutBarScroll = new JScrollPane();
    public Border selsazaMenuBorder;
    public Border shortcutBarBorder;
    private JPanel menuAddPanel = new JPanel();
    private GridLayout menuAddLayout = new GridLayout(2, 1);
    private JPanel menuMovePanel = new JPanel();
    private GridLayout menuMoveLayout = new GridLayout(3, 1);
    private JPanel shortcutAddPanel = new JPanel();
    private GridLayout shortcutAddLayout = new GridLayout(2, 1);
    private JPanel shortcutMovePanel = new JPanel();
    private GridLayout shortcutMoveLayout = new GridLayout(3, 1);
    private ExtJButton menuAddButton = new ExtJButton();
    private ExtJButton menuUpButton = new ExtJButton();
    private ExtJButton menuDownButton = new ExtJButton();
    private ExtJButton menuDeleteButton = new ExtJButton();
    private ExtJButton shortcutAddButton = new ExtJButton();
    private ExtJButton shortcutUpButton = new ExtJButton();
    private ExtJButton shortcutDownButton = new ExtJButton();
    private ExtJButton shortcutDeleteButton = new ExtJButton();
    /**
     * The role's menu shown as a list; its model is replaced by a new IMenuListModel on each role
     * selection, so every edit must go through that model's reload or notify methods to keep the
     * list current.
     */
    private ExtJList selsazaMenuList = new ExtJList();
    private ExtJList shortcutBarList = new ExtJList();
    /**
     * Titled frame around previewToolBar, which showPreview rebuilds from the role's toolbar items
     * after each shortcut change.
     */
    public ExtJTitledPanel previewPanel = new ExtJTitledPanel();
    public ExtJToolBar previewToolBar = ExtJToolBar.createDefault();
    public ExtJLabel titleLabel = new ExtJLabel();
    public ExtGridBagLayout titleLayout = new ExtGridBagLayout();
    public JScrollPane treeScroll = new JScrollPane();
    /**
     * Its root is a UserRolesTreeRoot over the sandbox role list; a path of two components (root
     * and role) selects a role, while longer paths select a role included in another, which most
     * edit controls refuse.
     */
    public ExtJTree userRolesTree;
    public ExtGridBagLayout workspaceLayout = new ExtGridBagLayout();
    public ExtGridBagLayout selsazaMenuLayout = new ExtGridBagLayout();
    public ExtGridBagLayout objectRightsLayout = new ExtGridBagLayout();
    public ExtGridBagLayout shortcutBarLayout = new ExtGridBagLayout();
    public ExtGridBagLayout dataRightsLayout = new ExtGridBagLayout();
    /**
     * initComponents replaces this bar and menuBar with the setupComponent's own bars, or with
     * null when there is no setupComponent; createToolBars then needs both.
     */
    public ExtJToolBar toolBar = new ExtJToolBar();
    public JMenuBar menuBar = new JMenuBar();

    // Other
    public SetupComponent setupComponent = null;
    /**
     * Returned by isPending and set by setPending; updateActions resets it. Button refreshes from
     * the selection listeners, double-click editing and the rights trees' isDisabled all follow
     * it.
     */
    private boolean rightsMode = false;
    /**
     * Change in total tokens since the last snapshot, weighted by the number of users per role;
     * onFinish, onRemove, onApply and onDiscard reset it to zero. updateTokenDisplay adds it to
     * StaticContainer pageCount for the total shown.
     */
    private int tokenDelta = 0;
    /**
     * Snapshot of each role's effective token count, keyed by the role's internal id as a Long;
     * storeTokenCounts fills it and accumulateTokenDelta compares current counts against it.
     */
    private HashMap tokenCounts = new HashMap();
    /**
     * Roles touched since the last save: FALSE marks a change, TRUE a deletion. onApply and
     * onDiscard pass it to commitChanges, and onEdited(false) clears it.
     */
    private HashMap<SerializableReferenceProvider, Boolean> changedRoles = new HashMap<SerializableReferenceProvider, Boolean>();
    /**
     * Set only by the three-argument constructor and returned by getKey; null after the
     * two-argument constructor.
     */
    private String roleName = null;
    /**
     * Last name written to or accepted from nameField; renameRole returns early while the trimmed
     * field text equals it, so repeated Enter and focus-loss events do not re-save the same name.
     */
    private String lastName = "";
    /**
     * Description counterpart of lastName, checked by updateDescription and reset by the selection
     * listener to the new role's description.
     */
    public String lastDescription = "";

    @Override
    public String getKey() {
        return roleName;
    }

    @Override
    public HelpEditInfo getHelpInfo() {
        return helpInfo;
    }

    @Override
    public String toString() {
        return helpInfo.title;
    }

    /**
     * Empties both bars and, if createActions has run, stops action listening and drops all
     * actions; actionList is still null when the constructor's initialisation failed before
     * createActions.
     */
    @Override
    public void onCreate() {
        Util.clearComponent(menuBar);
        Util.clearComponent(toolBar);
        if (actionList != null) {
            actionList.stopListening();
            actionList.clearActions();
        }
    }

    /**
     * The key is stored only after the two-argument constructor has built the whole panel; getKey
     * then returns it.
     */
    public UserRolesPlugin(Sandbox sandbox, SetupComponent setupComponent, String roleName) {
        this(sandbox, setupComponent);
        this.roleName = roleName;
    }

    /**
     * Order matters: the sandbox is set before the role tree and workspace trees are built,
     * because their roots read from it; initComponents lays out those trees, createActions must
     * finish before addNotify uses the actions, and setButtonsEnabled and refreshSelection come
     * last because they read the finished tree and lists. A failure is reported and leaves a
     * partly built panel instead of throwing.
     */
    public UserRolesPlugin(Sandbox sandbox, SetupComponent setupComponent) {

        super();

        this.setupComponent = setupComponent;
        setSandbox(sandbox);

        // Copies the check state to the selected role; the listener added in initComponents also
        // fires on each click and additionally marks the role changed and records it.
        enabledCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectedRoleOf(UserRolesPlugin.this).setShowInList(enabledCheckBox.isSelected());
            }
        });

        // The root reads the sandbox role list live, so reloading the tree model is enough to show
        // additions, removals and renames.
        userRolesTree = new ExtJTree(new UserRolesTreeRoot());

        userRolesTree.setCellRenderer(new UserRolesTreeRenderer());
        userRolesTree.addTreeSelectionListener(new UserRolesTreeSelectionListener());
        menuWorkspaceTree = new WorkspaceTree(sandbox);
        shortcutWorkspaceTree = new WorkspaceTree(sandbox);

        // A change in either workspace tree's selection can change whether Add applies, so all
        // buttons are recomputed with the current pending flag.
        menuWorkspaceTree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent event) {
                updateButtonsOf(UserRolesPlugin.this, UserRolesPlugin.this.isPending());
            }
        });

        shortcutWorkspaceTree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent event) {
                updateButtonsOf(UserRolesPlugin.this, UserRolesPlugin.this.isPending());
            }
        });

        // Entries that are not workspaces: one label entry for the menu, and a separator and a
        // full spacer for the shortcut bar; addMenuNodes and addShortcutNodes handle them by node
        // type.
        menuWorkspaceTree.addNode(resourceBundle.getString("Label"));
        shortcutWorkspaceTree.addNode(new ExtJToolBar.Separator());
        shortcutWorkspaceTree.addNode(new ExtJToolBar.FullSpacer());

        try {
            initComponents();
            createActions();

            setButtonsEnabled(false);
            refreshSelection();
        } catch (Exception e) {
            ErrorProcessing.reportWithContext(e, "Initialization error in UserRolesPlugin");
        }
    }

    public Sandbox getSandbox() {
        return sandbox;
    }

    public void setSandbox(Sandbox sandbox) {
        this.sandbox = sandbox;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public void setChanged(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Rebuilds the menu workspace tree through a filter that offers only workspaces the role's
     * menu does not contain; a null role lets every workspace through.
     */
    private void setMenuFilter(final UserRoleObject object) {
        menuWorkspaceTree.rebuild(
                new WorkspaceTree.WorkspaceTreeListener() {
                    @Override
                    public boolean accepts(Workspace workspace) {
                        return (object == null ? true : !object.containsWorkspace(workspace));
                    }
                }
        );
    }

    /**
     * Clears the preview bar and refills it from the role's toolbar items: layout action items
     * become inert PreviewButtons, other containers are added as they are, and any other item type
     * is skipped. With a null role the bar stays empty and is not revalidated.
     */
    public void showPreview(UserRoleObject object) {
        previewToolBar.removeAll();
        if (object != null) {
            for (Object userObject : object.getToolbarItems()) {
                if (userObject instanceof LayoutActionItem) {
                    PreviewButton button = new PreviewButton((LayoutActionItem) userObject);
                    previewToolBar.add(button);
                } else if (userObject instanceof Container) {
                    previewToolBar.add((Container) userObject);
                }
            }
            previewToolBar.revalidate();
        }
    }

    /**
     * Shortcut counterpart of setMenuFilter: membership is tested against the role's toolbar
     * items, and a role whose item list is null lets every workspace through.
     */
    private void setShortcutFilter(final UserRoleObject object) {
        shortcutWorkspaceTree.rebuild(
                new WorkspaceTree.WorkspaceTreeListener() {
                    @Override
                    public boolean accepts(Workspace workspace) {
                        return (object == null ? true :
                                    object.getToolbarItems() == null ? true :
                                        !object.getToolbarItems().contains(workspace));
                    }
                }
        );
    }

    /**
     * Permission comes from one of the client's license rights; exitEditMode uses the answer to
     * tell the setup component whether editing may be started.
     */
    public boolean canEdit() {
        return Client.getRights().hasLicenseRight(13);
    }

    /**
     * Reinstalls the bars and disables every edit control before showing the read-only message;
     * setAllowEdit then reflects the license check.
     */
    @Override
    public void exitEditMode() {
        createToolBars();
        setButtonsEnabled(false);
        SetupComponent.showReadOnlyMessage(toString());
        setupComponent.setAllowEdit(canEdit());
    }

    /**
     * Passing true only opens the first condition in setButtonsEnabled: each control still needs a
     * single role-level selection and, for list buttons, its own can-check.
     */
    @Override
    public void enterEditMode() {
        createToolBars();
        setButtonsEnabled(true);
        SetupComponent.showEditModeMessage(toString());
    }

    @Override
    public boolean hasChanges() {
        return modified;
    }

    /**
     * The single place where modified changes; false, as buildMenus passes, also forgets which
     * roles changed, so the next commit sees only later edits.
     */
    @Override
    public void onEdited(boolean e) {
        modified = e;
        if (!e) {
            changedRoles.clear();
        }
    }

    /**
     * New listener objects are attached each time the panel becomes displayable; this relies on
     * createActions having run in the constructor.
     */
    @Override
    public void addNotify() {

        super.addNotify();
        newListener = new NewCommand();
        newAction.addListener(newListener);
        deleteListener = new DeleteCommand();
        deleteAction.addListener(deleteListener);
        copyListener = new CopyCommand();
        copyAction.addListener(copyListener);
        selectAllListener = new SelectAllCommand();
        selectAllAction.addListener(selectAllListener);
        includeRoleListener = new IncludeUserRoleCommand();
        includeRoleAction.addListener(includeRoleListener);
    }

    /**
     * Detaches exactly the listener instances made by the last addNotify, so a later addNotify
     * does not stack a second set.
     */
    @Override
    public void removeNotify() {

        super.removeNotify();
        newAction.removeListener(newListener);
        deleteAction.removeListener(deleteListener);
        copyAction.removeListener(copyListener);
        selectAllAction.removeListener(selectAllListener);
        includeRoleAction.removeListener(includeRoleListener);
    }

    /**
     * All five actions live in one ExtActionList so they can be started, stopped and cleared
     * together; their listeners are added later in addNotify.
     */
    public void createActions() {
        actionList = new ExtActionList();
        newAction = actionList.addAction(new NewAction());
        deleteAction = actionList.addAction(new DeleteAction());
        copyAction = actionList.addAction(new CopyAction());
        selectAllAction = actionList.addAction(new SelectAllAction());
        includeRoleAction = actionList.addAction(new IncludeUserRoleAction());
    }

    /**
     * An empty selection (null from getSelectionPaths) counts as no single selection.
     */
    private boolean hasSingleSelection() {
        TreePath[] paths = userRolesTree.getSelectionPaths();
        return paths != null && paths.length == 1;
    }

    /**
     * Looks only at the lead path: more than two components means an included role below a
     * top-level role. Example: [root, RoleA] gives false, [root, RoleA, child] gives true, and no
     * selection gives false.
     */
    private boolean isChildSelected() {
        if (userRolesTree.getSelectionPath() != null) {
            return userRolesTree.getSelectionPath().getPathCount() > 2;
        }
        return false;
    }

    /**
     * Every control needs enabled, exactly one selected path and that path at role level; the list
     * buttons also need their own can-check. Each can-check reads getSelectedRole, so with no role
     * selected every button is off.
     */
    private void setButtonsEnabled(boolean enabled) {
        menuAddButton.setEnabled(enabled && !isChildSelected() && hasSingleSelection() && canAddMenuItem());
        menuUpButton.setEnabled(enabled && !isChildSelected() && hasSingleSelection() && canMoveMenuItemUp());
        menuDownButton.setEnabled(enabled && !isChildSelected() && hasSingleSelection() && canMoveMenuItemDown());
        menuDeleteButton.setEnabled(enabled && !isChildSelected() && hasSingleSelection() && canDeleteMenuItems());
        shortcutAddButton.setEnabled(enabled && !isChildSelected() && hasSingleSelection() && canAddShortcutItem());
        shortcutUpButton.setEnabled(enabled && !isChildSelected() && hasSingleSelection() && canMoveShortcutUp());
        shortcutDownButton.setEnabled(enabled && !isChildSelected() && hasSingleSelection() && canMoveShortcutDown());
        shortcutDeleteButton.setEnabled(enabled && !isChildSelected() && hasSingleSelection() && canDeleteShortcutItems());
        nameField.setEnabled(enabled && hasSingleSelection() && !isChildSelected());
        descriptionArea.setEnabled(enabled && hasSingleSelection() && !isChildSelected());
        enabledCheckBox.setEnabled(enabled && hasSingleSelection() && !isChildSelected());
        // Only a role whose marked flag is set, which refreshRoleUsage does when no user has the
        // role, may have its enabled flag changed.
        if (getSelectedRole() != null) {
            if (enabledCheckBox.isEnabled()) {
                enabledCheckBox.setEnabled(getSelectedRole().marked);
            }
        }
        ((RightsTree) objectRightsTree).setToggleEnabled(enabled && hasSingleSelection() && !isChildSelected());
        ((RightsTree) dataAccessRightsTree).setToggleEnabled(enabled && hasSingleSelection() && !isChildSelected());
        defaultWorkspaceCombo.setEnabled(enabled && hasSingleSelection() && !isChildSelected());
        // The exclusive option is meaningful only with a default workspace, so it also requires
        // the selected role to have a home workspace.
        exclusiveCheckBox.setEnabled(enabled && hasSingleSelection() && !isChildSelected() && getSelectedRole() != null && getSelectedRole().getHomeWorkspace() != null);
    }

    /**
     * Builds the layout: the left panel holds the title and the role tree, the right panel holds
     * the options grid on top and four tabs below. It must run after the role tree and both
     * workspace trees exist, since it attaches mouse listeners and scroll views to them; the names
     * set here identify components, and the button listeners go through the static helpers further
     * down.
     */
    private void initComponents() throws Exception {
        enabledCheckBox.setName("chkEnabled");
        nameField.setName("tfName");
        descriptionArea.setName("taDesc");
        descriptionLabel.setName("labelDesc");
        tokensPerUserValue.bindResourceWithTip(resourceBundle, "labelTokensPerUser", true);
        tokensPerUserLabel.setName("lblTokensPerUser");
        tokensForRoleValue.bindResourceWithTip(resourceBundle, "labelTokensForRole", true);
        tokensForRoleLabel.setName("lblTokensPerUserRole");
        usersWithRoleValue.bindResourceWithTip(resourceBundle, "labelNumUsersWithRole", true);
        usersWithRoleLabel.setName("lblNumUsersWithRole");
        totalTokensValue.bindResourceWithTip(resourceBundle, "labelTotalTokens", true);
        totalTokensLabel.setName("lblTotalTokens");
        defaultWorkspaceCombo.setName("cbDefaultWorkspace");
        exclusiveCheckBox.setName("chkDefaultWorkspaceExclusive");

        leftPanel.setLayout(workspaceLayout);
        leftPanelBorder = BorderFactory.createEtchedBorder();
        leftPanel.setBorder(leftPanelBorder);

        // Vertical padding only: 12 pixels above and below the whole panel.
        panelBorder = BorderFactory.createEmptyBorder(12, 0, 12, 0);
        setBorder(panelBorder);
        setLayout(mainLayout);
        titleLabel.setBundleText(resourceBundle, "User_Roles");
        userRolesTree.setName("treeUserRoles");
        userRolesTree.addMouseListener(this);
        // The root has no role of its own, so hiding it leaves the roles as the top visible rows;
        // refreshSelection relies on this when it selects row 0.
        userRolesTree.setRootVisible(false);

        titlePanel.setLayout(titleLayout);
        selsazaMenuPanel.setLayout(selsazaMenuLayout);
        shortcutBarPanel.setLayout(shortcutBarLayout);

        menuWorkspaceTree.setName("treeWorkspaceForImenu");
        menuWorkspaceTree.addMouseListener(this);
        shortcutWorkspaceTree.setName("treeWorkspaceForImenu");
        shortcutWorkspaceTree.addMouseListener(this);

        menuTreeBorder = BorderFactory.createEtchedBorder();
        shortcutTreeBorder = BorderFactory.createEtchedBorder();
        menuWorkspaceTree.setBorder(menuTreeBorder);
        shortcutWorkspaceTree.setBorder(shortcutTreeBorder);

        menuWorkspacesLabel.setBundleText(resourceBundle, "Workspaces");
        shortcutWorkspacesLabel.setBundleText(resourceBundle, "Workspaces");
        selsazaMenuLabel.setBundleText(resourceBundle, "Selsaza_Menu");
        shortcutBarLabel.setBundleText(resourceBundle, "Shortcut_Bar");
        // Starts with a model for no role, whose getSize is 0, so the list is empty until a role
        // is selected.
        selsazaMenuList.setModel(new IMenuListModel(null));
        selsazaMenuList.addMouseListener(this);
        // Selection in the menu list decides whether Up, Down and Delete apply, so buttons are
        // recomputed on every change.
        selsazaMenuList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) {
                updateButtonsOf(UserRolesPlugin.this, UserRolesPlugin.this.isPending());
            }
        });
        selsazaMenuBorder = BorderFactory.createEtchedBorder();
        selsazaMenuList.setBorder(selsazaMenuBorder);
        shortcutBarList.setModel(new ShortcutBarListModel(null));
        shortcutBarList.addMouseListener(this);
        shortcutBarList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) {
                updateButtonsOf(UserRolesPlugin.this, UserRolesPlugin.this.isPending());
            }
        });
        shortcutBarBorder = BorderFactory.createEtchedBorder();
        shortcutBarList.setBorder(shortcutBarBorder);


        menuAddButton.setNameFromBundle(resourceBundle, "bAdd");
        menuUpButton.setNameFromBundle(resourceBundle, "bUp");

        menuDownButton.setNameFromBundle(resourceBundle, "bDown");
        menuDeleteButton.setNameFromBundle(resourceBundle, "bDelete");
        // Negative side insets trim 4 pixels of horizontal margin on each side of the icon-only
        // buttons.
        menuAddButton.setMargin(new Insets(0, -4, 0, -4));
        menuAddButton.setIcon(ImageUtil.loadMenuIcon("arrowright.png"));
        // Each button listener calls a static helper that forwards to the private method on the
        // given plugin, here with the triggering event.
        menuAddButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addMenuItemsOf(UserRolesPlugin.this, e);
            }
        });
        menuUpButton.setMargin(new Insets(0, -4, 0, -4));
        menuUpButton.setIcon(ImageUtil.loadMenuIcon("arrowup.png"));
        menuUpButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveMenuItemsUpOf(UserRolesPlugin.this, e);
            }
        });
        menuDownButton.setMargin(new Insets(0, -4, 0, -4));
        menuDownButton.setIcon(ImageUtil.loadMenuIcon("arrowdown.png"));
        menuDownButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveMenuItemsDownOf(UserRolesPlugin.this, e);
            }
        });
        menuDeleteButton.setMargin(new Insets(0, -4, 0, -4));
        menuDeleteButton.setIcon(ImageUtil.loadMenuIcon("delete.png"));
        menuDeleteButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteMenuItemsOf(UserRolesPlugin.this, e);
            }
        });

        shortcutAddButton.setNameFromBundle(resourceBundle, "bAdd");
        shortcutUpButton.setNameFromBundle(resourceBundle, "bUp");

        shortcutDownButton.setNameFromBundle(resourceBundle, "bDown");
        shortcutDeleteButton.setNameFromBundle(resourceBundle, "bDelete");
        shortcutAddButton.setMargin(new Insets(0, -4, 0, -4));
        shortcutAddButton.setIcon(ImageUtil.loadMenuIcon("arrowright.png"));
        shortcutAddButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addShortcutItemsOf(UserRolesPlugin.this, e);
            }
        });
        shortcutUpButton.setMargin(new Insets(0, -4, 0, -4));
        shortcutUpButton.setIcon(ImageUtil.loadMenuIcon("arrowup.png"));
        shortcutUpButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveShortcutUpOf(UserRolesPlugin.this, e);
            }
        });
        shortcutDownButton.setMargin(new Insets(0, -4, 0, -4));
        shortcutDownButton.setIcon(ImageUtil.loadMenuIcon("arrowdown.png"));
        shortcutDownButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveShortcutDownOf(UserRolesPlugin.this, e);
            }
        });
        shortcutDeleteButton.setMargin(new Insets(0, -4, 0, -4));
        shortcutDeleteButton.setIcon(ImageUtil.loadMenuIcon("delete.png"));
        shortcutDeleteButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteShortcutItemsOf(UserRolesPlugin.this, e);
            }
        });

        rightPanel.setLayout(rightLayout);
        optionsPanel.setLayout(optionsLayout);

        nameLabel.setBundleText(resourceBundle, "Name");
        nameLabel.setLabelFor(nameField);
        // Enter and focus loss both commit the name; renameRole ignores whichever comes second
        // because the text then equals lastName.
        nameField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                renameRoleOf(UserRolesPlugin.this, selectedRoleOf(UserRolesPlugin.this));
            }
        });

        nameField.addFocusListener(new java.awt.event.FocusListener() {
            public void focusLost(FocusEvent e) {
                renameRoleOf(UserRolesPlugin.this, selectedRoleOf(UserRolesPlugin.this));
            }

            public void focusGained(FocusEvent e) {
            }
        });
        descriptionLabel.setBundleText(resourceBundle, "Description");
        descriptionLabel.setLabelFor(descriptionArea);
        descriptionArea.setLineWrap(true);
        descriptionArea.setWrapStyleWord(true);

        // The description is committed only on focus loss, or by the selection listener when
        // another role is chosen, never per keystroke.
        descriptionArea.addFocusListener(new java.awt.event.FocusListener() {
            public void focusGained(FocusEvent e) {
            }

            public void focusLost(FocusEvent e) {
                updateDescriptionOf(UserRolesPlugin.this, selectedRoleOf(UserRolesPlugin.this));
            }
        });

        enabledCheckBox.setTextFromBundle(resourceBundle, "Enabled");
        // Records the role with FALSE so commitChanges treats it as a change, not a deletion;
        // nothing happens without a selected role.
        enabledCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                UserRoleObject role = selectedRoleOf(UserRolesPlugin.this);
                if (role != null) {
                    role.setShowInList(enabledCheckBox.isSelected());
                    role.markChanged();
                    onEdited(true);
                    changedRolesOf(UserRolesPlugin.this).put(role, Boolean.FALSE);
                }
            }
        });

        defaultWorkspaceLabel.setBundleText(resourceBundle, "DefaultWorkspace");
        defaultWorkspaceLabel.setLabelFor(defaultWorkspaceCombo);
        // The combo is filled before its renderer and action listener are attached, so filling it
        // here writes nothing to any role.
        refreshWorkspaceCombo();
        defaultWorkspaceCombo.setRenderer(new DefaultWorkspaceComboCellRenderer());
        // Writes the chosen default workspace to the selected role. The blank entry is the literal
        // " ", the same interned string refreshWorkspaceCombo adds and the selection listener
        // selects, so the identity test maps it to no home workspace.
        defaultWorkspaceCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (selectedRoleOf(UserRolesPlugin.this) != null) {
                    Object item = defaultWorkspaceCombo.getSelectedItem();
                    // A null selection, which refreshWorkspaceCombo produces when the earlier
                    // workspace has disappeared, also clears the role's hidden flag.
                    if (item == null) {
                        selectedRoleOf(UserRolesPlugin.this).setHidden(false);
                    }
                    exclusiveCheckBox.setEnabled(item != null);
                    Workspace ow = selectedRoleOf(UserRolesPlugin.this).getHomeWorkspace();
                    selectedRoleOf(UserRolesPlugin.this).setHomeWorkspace(item == " " ? null : (Workspace) item);
                    // The home workspace is always written, but the panel is marked modified only
                    // when the event carries modifier flags and the workspace differs from the
                    // previous one.
                    if (e.getModifiers() != 0 && ow != item) {
                        onEdited(true);
                    }
                }
            }
        });

        exclusiveCheckBox.setTextFromBundle(resourceBundle, "Exclusive");
        // The exclusive option is stored as the role's hidden flag and recorded as a change like
        // the other option edits.
        exclusiveCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                UserRoleObject role = selectedRoleOf(UserRolesPlugin.this);
                if (role != null) {
                    role.setHidden(exclusiveCheckBox.isSelected());
                    role.markChanged();
                    onEdited(true);
                    changedRolesOf(UserRolesPlugin.this).put(role, Boolean.FALSE);
                }
            }
        });

        tokenUsagePanel.setTitleFromBundle(resourceBundle, "Token_usage");
        tokenUsagePanel.setLayout(tokenUsageLayout);
        tokensPerUserLabel.setBundleText(resourceBundle, "Tokens_per_user");
        tokensPerUserLabel.setLabelFor(tokensPerUserValue);
        tokensForRoleLabel.setBundleText(resourceBundle, "Tokens_for_role");
        tokensForRoleLabel.setLabelFor(tokensForRoleValue);
        usersWithRoleLabel.setBundleText(resourceBundle, "Users_with_role");
        usersWithRoleLabel.setLabelFor(usersWithRoleValue);
        totalTokensLabel.setBundleText(resourceBundle, "Total_tokens");
        totalTokensLabel.setLabelFor(totalTokensValue);
        // All four figures start at 0 and are replaced by updateTokenDisplay on the first role
        // selection.
        tokensPerUserValue.setText("0");
        tokensForRoleValue.setText("0");
        usersWithRoleValue.setText("0");
        totalTokensValue.setText("0");
        // A 30-pixel minimum width keeps the value labels from collapsing in the grid.
        tokensPerUserValue.setMinimumSize(new Dimension(30, 0));
        tokensForRoleValue.setMinimumSize(new Dimension(30, 0));
        usersWithRoleValue.setMinimumSize(new Dimension(30, 0));
        totalTokensValue.setMinimumSize(new Dimension(30, 0));

        // Token grid: labels in column 0 anchored west, values in column 1 taking all spare width
        // and anchored east, one row per figure in the order per user, users, per role, total.
        tokenUsagePanel.add(tokensPerUserLabel,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 5, 7, 0), 0, 0));
        tokenUsagePanel.add(tokensPerUserValue,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(7, 5, 7, 0), 0, 0));
        tokenUsagePanel.add(usersWithRoleLabel,
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 5, 7, 0), 0, 0));
        tokenUsagePanel.add(usersWithRoleValue,
                new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(7, 5, 7, 0), 0, 0));
        tokenUsagePanel.add(tokensForRoleLabel,
                new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 5, 7, 0), 0, 0));
        tokenUsagePanel.add(tokensForRoleValue,
                new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
                        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(7, 5, 7, 0), 0, 0));
        tokenUsagePanel.add(totalTokensLabel,
                new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 5, 7, 0), 0, 0));
        tokenUsagePanel.add(totalTokensValue,
                new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0,
                        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(7, 5, 7, 0), 0, 0));
        optionsPanel.add(enabledCheckBox,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHWEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // The label's vertical internal padding equals the height difference between field and
        // label, so both cells in this row get the field's height.
        optionsPanel.add(nameLabel,
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0,
                        nameField.getPreferredSize().height - nameLabel.getPreferredSize().height));
        optionsPanel.add(nameField,
                new GridBagConstraints(1, 1, 2, 1, .5, 0.0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        optionsPanel.add(descriptionLabel,
                new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(7, 5, 7, 0), 0,
                        descriptionArea.getPreferredSize().height - descriptionLabel.getPreferredSize().height));
        optionsPanel.add(descriptionArea,
                new GridBagConstraints(1, 2, 2, 1, .5, 1.0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(7, 5, 7, 0), 0, 0));
        optionsPanel.add(defaultWorkspaceLabel,
                new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(7, 5, 7, 0), 0, 0));
        optionsPanel.add(defaultWorkspaceCombo,
                new GridBagConstraints(1, 3, 1, 1, .5, 0.0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        optionsPanel.add(exclusiveCheckBox,
                new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
                        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // The token panel sits in column 3 and spans rows 0 to 3, beside all the options.
        optionsPanel.add(tokenUsagePanel,
                new GridBagConstraints(3, 0, 1, 4, .5, 0.0,
                        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(7, 5, 7, 0), 0, 0));
        rightPanel.add(optionsPanel, BorderLayout.NORTH);
        objectRightsPanel.setLayout(objectRightsLayout);
        dataRightsPanel.setLayout(dataRightsLayout);

        objectEditRightsLabel.setBundleText(resourceBundle, "Object_Edit_Rights");
        globalDataRightsLabel.setBundleText(resourceBundle, "Global_Data_Rights");
        // Each rights tree gets its model, then this panel as node-info provider (isChecked,
        // isPartial, isDisabled) and as rights listener (onRightToggled), and is fully expanded.
        objectRightsTree.setModel(new ObjectRightsTreeModel());
        ((RightsTree) objectRightsTree).setNodeInfoProvider(this);
        ((RightsTree) objectRightsTree).addRightsListener(this);
        objectRightsTree.expandAll();
        dataAccessRightsTree.setModel(new DataAccessRightsTreeModel());
        ((RightsTree) dataAccessRightsTree).setNodeInfoProvider(this);
        ((RightsTree) dataAccessRightsTree).addRightsListener(this);
        dataAccessRightsTree.expandAll();

        objectRightsScroll.getViewport().add(objectRightsTree, null);
        dataRightsScroll.getViewport().add(dataAccessRightsTree, null);

        dataRightsBorder = BorderFactory.createEtchedBorder();
        dataRightsScroll.setBorder(dataRightsBorder);

        objectRightsBorder = BorderFactory.createEtchedBorder();
        objectRightsScroll.setBorder(objectRightsBorder);
        objectRightsPanel.add(objectEditRightsLabel,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 5, 7, 0), 0, 0));
        objectRightsPanel.add(objectRightsScroll,
                new GridBagConstraints(0, 1, 1, 1, .5, .5,
                        GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(7, 5, 7, 0), 0, 0));
        dataRightsPanel.add(globalDataRightsLabel,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 5, 7, 0), 0, 0));
        dataRightsPanel.add(dataRightsScroll,
                new GridBagConstraints(0, 1, 1, 1, .5, .5,
                        GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(7, 5, 7, 0), 0, 0));

        menuWorkspaceScroll.getViewport().add(menuWorkspaceTree, null);
        shortcutWorkspaceScroll.getViewport().add(shortcutWorkspaceTree, null);

        // Menu tab grid: column 0 holds the workspace tree, column 1 the add button, column 2 the
        // menu list and column 3 the move and delete buttons.
        selsazaMenuPanel.add(menuWorkspacesLabel,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(7, 5, 7, 0), 0, 0));
        selsazaMenuPanel.add(menuWorkspaceScroll,
                new GridBagConstraints(0, 1, 1, 3, .5, .5,
                        GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(7, 5, 7, 0), 0, 0));
        // The shortcut tab uses the same columns one row lower, because row 0 holds the preview
        // across three columns.
        shortcutBarPanel.add(shortcutWorkspacesLabel,
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(7, 5, 7, 0), 0, 0));
        shortcutBarPanel.add(shortcutWorkspaceScroll,
                new GridBagConstraints(0, 2, 1, 3, .5, .5,
                        GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(7, 5, 7, 0), 0, 0));
        menuAddPanel.setLayout(menuAddLayout);
        menuMovePanel.setLayout(menuMoveLayout);
        menuAddPanel.add(menuAddButton);
        menuMovePanel.add(menuUpButton);
        menuMovePanel.add(menuDownButton);
        menuMovePanel.add(menuDeleteButton);
        shortcutAddPanel.setLayout(shortcutAddLayout);
        shortcutMovePanel.setLayout(shortcutMoveLayout);
        shortcutAddPanel.add(shortcutAddButton);
        shortcutMovePanel.add(shortcutUpButton);
        shortcutMovePanel.add(shortcutDownButton);
        shortcutMovePanel.add(shortcutDeleteButton);
        selsazaMenuPanel.add(menuAddPanel,
                new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(7, 5, 7, 0), 0, 0));
        selsazaMenuPanel.add(selsazaMenuLabel,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(7, 5, 7, 0), 0, 0));
        selsazaMenuScroll.getViewport().add(selsazaMenuList, null);
        selsazaMenuPanel.add(selsazaMenuScroll,
                new GridBagConstraints(2, 1, 1, 3, .5, .5,
                        GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(7, 5, 7, 0), 0, 0));
        selsazaMenuPanel.add(menuMovePanel,
                new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(7, 5, 7, 0), 0, 0));
        previewPanel.setTitleFromBundle(resourceBundle, "Preview");
        previewPanel.setLayout(new BorderLayout());
        previewToolBar.setBorderPainted(false);
        previewPanel.add(previewToolBar, BorderLayout.CENTER);

        shortcutBarPanel.add(previewPanel, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        shortcutBarPanel.add(shortcutAddPanel,
                new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                        GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(7, 5, 7, 0), 0, 0));
        shortcutBarPanel.add(shortcutBarLabel,
                new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(7, 5, 7, 0), 0, 0));
        shortcutBarScroll.getViewport().add(shortcutBarList, null);
        shortcutBarPanel.add(shortcutBarScroll,
                new GridBagConstraints(2, 2, 1, 3, .5, .5,
                        GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(7, 5, 7, 0), 0, 0));
        shortcutBarPanel.add(shortcutMovePanel,
                new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0,
                        GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(7, 5, 7, 0), 0, 0));
        // Tab order: menu, shortcut bar, object edit rights, global data rights.
        tabbedPane.addBundleTab(resourceBundle, "Selsaza_Menu", selsazaMenuPanel);
        tabbedPane.addBundleTab(resourceBundle, "Shortcut_Bar", shortcutBarPanel);
        tabbedPane.addBundleTab(resourceBundle, "Object_Edit_Rights", objectRightsPanel);
        tabbedPane.addBundleTab(resourceBundle, "Global_Data_Rights", dataRightsPanel);

        rightPanel.add(tabbedPane, BorderLayout.CENTER);

        titlePanel.add(titleLabel,
                new GridBagConstraints(0, 0, 1, 1, .5, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 5, 7, 0), 0, 0));

        treeScroll.getViewport().add(userRolesTree, null);
        leftPanel.add(titlePanel,
                new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // Internal padding of 58 by 89 pixels enlarges the role tree's minimum cell size.
        leftPanel.add(treeScroll,
                new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 6, 0, 6), 58, 89));

        // These replace the bars created where the fields are declared; without a setupComponent
        // both become null.
        toolBar = setupComponent != null ? setupComponent.getToolBar() : null;
        menuBar = setupComponent != null ? setupComponent.getMenuBar() : null;

        // Zero minimum sizes let the divider move to either edge of the split pane.
        Dimension minimumSize = new Dimension(0, 0);
        leftPanel.setMinimumSize(minimumSize);
        rightPanel.setMinimumSize(minimumSize);
        splitPane.setLeftComponent(leftPanel);
        splitPane.setRightComponent(rightPanel);
        splitPane.setName("sppUserRolesPlugin");
        splitPane.add(leftPanel, JSplitPane.LEFT);
        splitPane.add(rightPanel, JSplitPane.RIGHT);
        splitPane.setContinuousLayout(true);
        add(splitPane, BorderLayout.CENTER);
    }

    /**
     * Commits nameField to the role. Trimmed text equal to lastName is a no-op; a blank name or
     * one used by another role shows a notice and restores the role's current name; otherwise the
     * role is renamed, the tree reloaded with the earlier selection restored, and the change
     * recorded.
     */
    private void renameRole(final UserRoleObject role) {
        // Saved first because reloading the model drops the tree's selection.
        TreePath[] paths = userRolesTree.getSelectionPaths();
        String newName = nameField.getText().trim();

        // Example: the role shows "Sales" and the user types " Sales ": trimmed, the text equals
        // lastName and nothing happens.
        if (lastName.equals(newName)) {
            return;
        }

        // disallow blank names
        if (newName.length() == 0) {
            MessageDialog.showNotice(resourceBundle, "Blank_name_not_allowed_");
            nameField.setText(role.getName());
            lastName = nameField.getText();
            return;
        }

        // disallow duplicate names
        UserRoleObject duplicate = sandbox.getUserRoleByName(newName);
        // A lookup that finds the role itself is not a conflict, so saving a role under its own
        // name passes.
        if (null != duplicate && duplicate != role) {
            MessageDialog.showNotice(resourceBundle, "The_name_must_be_unique_");
            nameField.setText(role.getName());
            lastName = nameField.getText();
            return;
        }

        // This test compares the field text itself, while the trimmed name is what gets stored.
        if ((role.getName() == null && nameField.getText() != null) || !role.getName().equals(nameField.getText())) {
            role.setName(newName);
            role.markChanged();
            ((DefaultTreeModel) userRolesTree.getModel()).reload();
            userRolesTree.setSelectionPaths(paths);
            onEdited(true);
            changedRoles.put(role, Boolean.FALSE);
            lastName = nameField.getText();
        }
    }

    /**
     * Description counterpart of renameRole: nothing happens while the area equals lastDescription
     * (an empty area matches a null lastDescription); otherwise the text is stored, the role
     * marked and recorded, and lastDescription updated.
     */
    private void updateDescription(UserRoleObject role) {
        if (lastDescription == null ? descriptionArea.getText().isEmpty() : lastDescription.equals(descriptionArea.getText())) {
            return;
        }
        if ((role.getDescription() == null && descriptionArea.getText() != null) || !role.getDescription().equals(descriptionArea.getText())) {
            role.setDescription(descriptionArea.getText());
            role.markChanged();
            onEdited(true);
            changedRoles.put(role, Boolean.FALSE);
            lastDescription = descriptionArea.getText();
        }
    }

    /**
     * Resolves the lead path's last node: a role directly, or the user object of a
     * DefaultMutableTreeNode for an included role; no selection or the root gives null.
     */
    private UserRoleObject getSelectedRole() {
        Object obj = userRolesTree.getLastSelectedPathComponent();
        if (obj instanceof UserRoleObject) {
            return (UserRoleObject) obj;
        } else if (obj instanceof DefaultMutableTreeNode) {
            return (UserRoleObject) ((DefaultMutableTreeNode) obj).getUserObject();
        } else {
            return null;
        }
    }

    /**
     * Same resolution on the event's previous lead path, so the selection listener can commit
     * edits for the role being left.
     */
    private UserRoleObject getOldSelectedRole(TreeSelectionEvent e) {
        TreePath oldPath = e.getOldLeadSelectionPath();
        if (oldPath == null) {
            return null;
        }
        Object obj = oldPath.getLastPathComponent();
        if (obj instanceof UserRoleObject) {
            return (UserRoleObject) obj;
        } else if (obj instanceof DefaultMutableTreeNode) {
            return (UserRoleObject) ((DefaultMutableTreeNode) obj).getUserObject();
        } else {
            return null;
        }
    }

    /**
     * Adds one workspace-tree node to the selected role's menu at the list's selected index and
     * returns what was added for reselection. A label node asks for text, and a cancelled or blank
     * entry returns at once without notifying the model; a workspace node is added and removed
     * from the tree so it cannot be offered twice; a node with children recurses over a copy of
     * its children.
     */
    private ArrayList addMenuNodes(WorkspaceTree.WorkspaceTreeNode node) {
        UserRoleObject uro = getSelectedRole();
        ArrayList<Object> list = new ArrayList<Object>();

        // -1 when nothing is selected in the menu list; addMenuLabel and addWorkspace receive it
        // unchanged.
        int idx = selsazaMenuList.getSelectedIndex();

        if (node.isLabel()) {
            SingleInputDialog siDialog = new SingleInputDialog(Client.getMainFrame(), resourceBundle, "Add_Label", "Label");
            siDialog.setHelpPage("dlgAddLabel");
            siDialog.show();
            String value = siDialog.getValue();
            if (value == null || value.trim().isEmpty()) {
                return list;
            }
            list.add(uro.addMenuLabel(value, idx));
        } else if (node.isWorkspace()) {
            Workspace ws = (Workspace) node.getUserObject();
            uro.addWorkspace(ws, idx);
            list.add(ws);
            TreeNode parent = node.getParent();
            int[] indices = new int[]{parent.getIndex(node)};
            node.removeFromParent();
            ((DefaultTreeModel) menuWorkspaceTree.getModel()).nodesWereRemoved(parent, indices, new Object[]{node});
        } else if (node.getChildCount() > 0) {
            // Copied because each recursive call detaches a child from this node, which would
            // disturb iteration over the live vector.
            Vector w = (Vector) node.getChildren().clone();

            for (Object o : w) {
                addMenuNodes((WorkspaceTree.WorkspaceTreeNode) o);
                // The recursive call's returned list is not used; the child's own user object is
                // listed instead.
                list.add(((WorkspaceTree.WorkspaceTreeNode) o).getUserObject());
            }
        }
        ((IMenuListModel) selsazaMenuList.getModel()).notifyItemsAdded();
        uro.markChanged();
        onEdited(true);

        return list;
    }

    /**
     * True as soon as one selected node would add something: a label always, a workspace or a
     * group's child only when the role's menu does not contain it yet.
     */
    private boolean canAddMenuItem() {
        TreePath[] paths = menuWorkspaceTree.getSelectionPaths();
        UserRoleObject uro = getSelectedRole();
        if (paths == null || uro == null) {
            return false;
        }

        for (int i = 0; i < paths.length; i++) {
            WorkspaceTree.WorkspaceTreeNode node = (WorkspaceTree.WorkspaceTreeNode) paths[i].getLastPathComponent();
            if (node.isLabel()) {
                return true;
            } else if (node.isWorkspace()) {
                if (!uro.containsWorkspace((Workspace) node.getUserObject())) {
                    return true;
                }
            } else if (node.getChildCount() > 0) {
                Vector<WorkspaceTree.WorkspaceTreeNode> children = node.getChildren();

                for (WorkspaceTree.WorkspaceTreeNode w : children) {
                    if (!uro.containsWorkspace((Workspace) w.getUserObject())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Processes every selected node; a node whose user object was already added through a selected
     * parent group is skipped. The role is then recorded as changed and the added entries are
     * selected in the menu list.
     */
    private void addMenuItems(ActionEvent e) {
        ArrayList<Object> list = new ArrayList<Object>();
        TreePath[] treePaths = menuWorkspaceTree.getSelectionPaths();
        UserRoleObject uro = getSelectedRole();
        if (treePaths == null || uro == null) {
            return;
        }

        for (int i = 0; i < treePaths.length; i++) {
            WorkspaceTree.WorkspaceTreeNode node = (WorkspaceTree.WorkspaceTreeNode) treePaths[i].getLastPathComponent();

            if (!list.contains(node.getUserObject())) // prevent duplication if nested
            {
                list.addAll(addMenuNodes(node));
            }
        }
        // false autoboxes to Boolean.FALSE, the same change marker the other edits record.
        changedRoles.put(uro, false);
        selsazaMenuList.setSelectedItems(list);
    }

    /**
     * Removes one menu entry: a label is dropped, a workspace is removed from the role and handed
     * back to the menu workspace tree so it can be added again.
     */
    private void removeMenuEntry(Object o) {
        UserRoleObject uro = getSelectedRole();
        if (o instanceof LocalizableString) {
            uro.removeMenuLabel((LocalizableString) o);
        } else {
            Workspace workspace = (Workspace) o;
            uro.removeWorkspace(workspace);
            menuWorkspaceTree.addWorkspace(workspace);
        }
        ((IMenuListModel) selsazaMenuList.getModel()).notifyItemsRemoved();
        uro.markChanged();
        onEdited(true);
    }

    /**
     * Resolved menu items can include workspaces the role does not contain itself, which
     * IMenuListCellRenderer shows with a lock overlay; only labels and contained workspaces count
     * as deletable.
     */
    private boolean canDeleteMenuItems() {
        Object[] oarray = selsazaMenuList.getSelectedValues();
        UserRoleObject uro = getSelectedRole();
        if (oarray == null || uro == null) {
            return false;
        }
        for (int i = 0; i < oarray.length; i++) {
            Object o = oarray[i];
            if (o instanceof LocalizableString) {
                return true;
            }
            if (o instanceof Workspace && uro.containsWorkspace((Workspace) o)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes each deletable selected entry one at a time, each with its own model notification;
     * entries that fail the test stay in place.
     */
    private void deleteMenuItems(ActionEvent e) {
        Object[] oarray = selsazaMenuList.getSelectedValues();
        UserRoleObject uro = getSelectedRole();
        for (int i = 0; i < oarray.length; i++) {
            Object o = oarray[i];
            if ((o instanceof LocalizableString) || ((o instanceof Workspace) && uro.containsWorkspace((Workspace) o))) {
                removeMenuEntry(o);
            }
        }
        changedRoles.put(uro, false);
    }

    /**
     * False if any selected item is already first in the resolved menu. Example: items [A, B, C]
     * with {B, C} selected gives true, with {A, C} gives false.
     */
    private boolean canMoveMenuItemUp() {
        Object[] oarray = selsazaMenuList.getSelectedValues();
        UserRoleObject uro = getSelectedRole();
        if (oarray == null || oarray.length == 0 || uro == null) {
            return false;
        }
        for (int i = 0; i < oarray.length; i++) {
            if (uro.getResolvedMenuItems().indexOf(oarray[i]) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Items are moved in selection order from first to last, the reverse of moveMenuItemsDown,
     * then the model reloads and the same items are selected again.
     */
    private void moveMenuItemsUp(ActionEvent e) {
        UserRoleObject uro = getSelectedRole();
        Object[] oarray = selsazaMenuList.getSelectedValues();
        if (oarray == null || oarray.length == 0 || uro == null) {
            return;
        }
        ArrayList<Object> list = new ArrayList<Object>();
        for (int i = 0; i < oarray.length; i++) {
            list.add(oarray[i]);
            uro.moveMenuItemUp(oarray[i]);
        }
        ((IMenuListModel) selsazaMenuList.getModel()).reloadItems();
        selsazaMenuList.setSelectedItems(list);
        changedRoles.put(uro, false);
        onEdited(true);
    }

    /**
     * False if any selected item is already last. Example: with three items, a selected item at
     * index 2 blocks the move.
     */
    private boolean canMoveMenuItemDown() {
        Object[] oarray = selsazaMenuList.getSelectedValues();
        UserRoleObject uro = getSelectedRole();
        if (oarray == null || oarray.length == 0 || uro == null) {
            return false;
        }
        ArrayList menuItems = uro.getResolvedMenuItems();
        for (int i = 0; i < oarray.length; i++) {
            if (menuItems.indexOf(oarray[i]) == menuItems.size() - 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks the selection from last to first, the mirror of moveMenuItemsUp, so the list of items
     * to reselect is built in reverse order.
     */
    private void moveMenuItemsDown(ActionEvent e) {
        UserRoleObject uro = getSelectedRole();
        Object[] oarray = selsazaMenuList.getSelectedValues();
        if (oarray == null || oarray.length == 0 || uro == null) {
            return;
        }
        ArrayList<Object> list = new ArrayList<Object>();
        for (int i = oarray.length - 1; i >= 0; i--) {
            list.add(oarray[i]);
            uro.moveMenuItemDown(oarray[i]);
        }
        ((IMenuListModel) selsazaMenuList.getModel()).reloadItems();
        selsazaMenuList.setSelectedItems(list);
        changedRoles.put(uro, false);
        onEdited(true);
    }

    /**
     * Shortcut counterpart of addMenuNodes: spacer nodes insert a clone, workspace nodes are moved
     * out of the shortcut workspace tree, and groups recurse over a copy of their children; the
     * preview is rebuilt before the role is marked changed.
     */
    private ArrayList addShortcutNodes(WorkspaceTree.WorkspaceTreeNode node) {
        try {
            UserRoleObject uro = getSelectedRole();
            ArrayList<Object> list = new ArrayList<Object>();

            int idx = shortcutBarList.getSelectedIndex();

            // The clone, not the tree's own spacer, is inserted, so each insertion is a distinct
            // object and the same spacer entry stays available for further use.
            if (node.isSpacer()) {
                ExtJToolBar.Spacer s = ((ExtJToolBar.Spacer) ((ExtJToolBar.Spacer) node.getUserObject()).clone());
                uro.insertToolbarSpacer(s, idx);
                list.add(s);
            } else if (node.isWorkspace()) {
                Workspace ws = ((Workspace) node.getUserObject());
                uro.insertToolbarWorkspace(ws, idx);
                list.add(ws);
                TreeNode parent = node.getParent();
                int[] indices = new int[]{parent.getIndex(node)};
                node.removeFromParent();
                ((DefaultTreeModel) shortcutWorkspaceTree.getModel()).nodesWereRemoved(parent, indices, new Object[]{node});
            } else if (node.getChildCount() > 0) {
                Vector w = (Vector) node.getChildren().clone();

                for (Object o : w) {
                    addShortcutNodes((WorkspaceTree.WorkspaceTreeNode) o);
                    list.add(((WorkspaceTree.WorkspaceTreeNode) o).getUserObject());
                }
            }
            ((ShortcutBarListModel) shortcutBarList.getModel()).notifyItemsAdded();
            showPreview(uro);
            uro.markChanged();
            onEdited(true);
            return list;
        } catch (Throwable thrown) {
            // clone() declares a checked exception; pass it on unchanged
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * A spacer can always be added; a workspace or a group's child only when the role's toolbar
     * items do not contain it yet.
     */
    private boolean canAddShortcutItem() {
        TreePath[] paths = shortcutWorkspaceTree.getSelectionPaths();
        UserRoleObject uro = getSelectedRole();
        if (paths == null || uro == null) {
            return false;
        }

        for (int i = 0; i < paths.length; i++) {
            WorkspaceTree.WorkspaceTreeNode node = (WorkspaceTree.WorkspaceTreeNode) paths[i].getLastPathComponent();
            if (node.isSpacer()) {
                return true;
            } else if (node.isWorkspace()) {
                if (!uro.getToolbarItems().contains((Workspace) node.getUserObject())) {
                    return true;
                }
            } else if (node.getChildCount() > 0) {
                Vector<WorkspaceTree.WorkspaceTreeNode> children = node.getChildren();

                for (WorkspaceTree.WorkspaceTreeNode w : children) {
                    if (!uro.getToolbarItems().contains((Workspace) w.getUserObject())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same flow as addMenuItems for the shortcut bar: nested duplicates are skipped, the added
     * entries are selected, and the role is recorded as changed.
     */
    private void addShortcutItems(ActionEvent e) {
        ArrayList<Object> list = new ArrayList<Object>();
        WorkspaceTree.WorkspaceTreeNode node;
        TreePath[] treePaths = shortcutWorkspaceTree.getSelectionPaths();
        UserRoleObject uro = getSelectedRole();
        if (treePaths == null || uro == null) {
            return;
        }

        for (int i = 0; i < treePaths.length; i++) {
            node = (WorkspaceTree.WorkspaceTreeNode) treePaths[i].getLastPathComponent();
            if (!list.contains(node.getUserObject())) // prevent duplication if nested
            {
                list.addAll(addShortcutNodes(node));
            }
        }
        shortcutBarList.setSelectedItems(list);
        changedRoles.put(uro, false);
    }

    /**
     * Other item types are not removed, though the model and preview are still refreshed and the
     * role marked.
     */
    private void removeShortcutEntry(Object o) {
        UserRoleObject uro = getSelectedRole();
        if (o instanceof ExtJToolBar.Spacer) {
            uro.removeToolbarSpacer((ExtJToolBar.Spacer) o);
        } else if (o instanceof Workspace) {
            Workspace workspace = (Workspace) o;
            uro.removeToolbarWorkspace(workspace);
            shortcutWorkspaceTree.addWorkspace(workspace);
        }
        ((ShortcutBarListModel) shortcutBarList.getModel()).notifyItemsRemoved();
        showPreview(uro);
        uro.markChanged();
        onEdited(true);
    }

    /**
     * Only a selection consisting of a single DynamicSpacer blocks deleting; in a larger selection
     * deleteShortcutItems skips it instead. Example: {DynamicSpacer} gives false, {DynamicSpacer,
     * Separator} gives true.
     */
    private boolean canDeleteShortcutItems() {
        Object[] oarray = shortcutBarList.getSelectedValues();
        UserRoleObject uro = getSelectedRole();
        if (oarray == null || oarray.length == 0 || uro == null) {
            return false;
        }
        if (oarray.length == 1) {
            Object o = oarray[0];
            if (o instanceof ExtJToolBar.DynamicSpacer) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every selected entry except a DynamicSpacer is removed one at a time, each with its own
     * model notification and preview rebuild.
     */
    private void deleteShortcutItems(ActionEvent e) {
        Object[] oarray = shortcutBarList.getSelectedValues();
        UserRoleObject uro = getSelectedRole();
        for (int i = 0; i < oarray.length; i++) {
            Object o = oarray[i];
            if (!(o instanceof ExtJToolBar.DynamicSpacer)) {
                removeShortcutEntry(o);
            }
        }
        changedRoles.put(uro, false);
    }

    /**
     * False if any selected item is already first among the role's toolbar items.
     */
    private boolean canMoveShortcutUp() {
        Object[] oarray = shortcutBarList.getSelectedValues();
        UserRoleObject uro = getSelectedRole();
        if (oarray == null || oarray.length == 0 || uro == null) {
            return false;
        }
        for (int i = 0; i < oarray.length; i++) {
            if (uro.getToolbarItems().indexOf(oarray[i]) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The preview is rebuilt after the model reload so it shows the new order before the moved
     * items are selected again.
     */
    private void moveShortcutUp(ActionEvent e) {
        UserRoleObject uro = getSelectedRole();
        Object[] oarray = shortcutBarList.getSelectedValues();
        if (oarray == null || oarray.length == 0 || uro == null) {
            return;
        }
        ArrayList<Object> list = new ArrayList<Object>();
        for (int i = 0; i < oarray.length; i++) {
            list.add(oarray[i]);
            uro.moveToolbarItemUp(oarray[i]);
        }
        ((ShortcutBarListModel) shortcutBarList.getModel()).reloadItems();
        showPreview(uro);
        shortcutBarList.setSelectedItems(list);
        changedRoles.put(uro, false);
        onEdited(true);
    }

    /**
     * False if any selected item is already last among the role's toolbar items.
     */
    private boolean canMoveShortcutDown() {
        Object[] oarray = shortcutBarList.getSelectedValues();
        UserRoleObject uro = getSelectedRole();
        if (oarray == null || oarray.length == 0 || uro == null) {
            return false;
        }
        for (Object selectedItem : oarray) {
            if (uro.getToolbarItems().indexOf(selectedItem) == uro.getToolbarItems().size() - 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves from last to first, mirroring moveShortcutUp, then reloads, rebuilds the preview and
     * reselects.
     */
    private void moveShortcutDown(ActionEvent e) {
        UserRoleObject uro = getSelectedRole();
        Object[] values = shortcutBarList.getSelectedValues();
        if (values == null || values.length == 0 || uro == null) {
            return;
        }
        ArrayList<Object> list = new ArrayList<Object>();
        for (int i = values.length - 1; i >= 0; i--) {
            list.add(values[i]);
            uro.moveToolbarItemDown(values[i]);
        }
        ((ShortcutBarListModel) shortcutBarList.getModel()).reloadItems();
        showPreview(uro);
        shortcutBarList.setSelectedItems(list);
        changedRoles.put(uro, false);
        onEdited(true);
    }

    /**
     * Resets the delta and takes a new token snapshot, reloads the roles, refreshes the sandbox,
     * clears this client's lock flag and maps the tree selection onto the reloaded role objects;
     * any failure is reported, not rethrown.
     */
    @Override
    public void onFinish() throws Throwable {
        try {
            tokenDelta = 0;
            storeTokenCounts();
            sandbox.getUserRoles().loadRemote(false, true);
            sandbox.updateUserRoles();
            sandbox.getUserRoles().setMyLock(false);
            refreshSelection();
        } catch (Throwable e) {
            ErrorProcessing.reportWithContext(e, "Error in UserRolesPlugin.onFinish():");
        }
    }

    /**
     * Asks for a name, prefilled from the template if there is one, and asks again by recursion on
     * a blank or duplicate name; a cancelled dialog (null) stops. A new role, or the template
     * itself, gets a fresh internal id and the name, is added to the sandbox list, the list sorted
     * and the tree reloaded with the role selected.
     */
    private void createRole(UserRoleObject template) {
        SingleInputDialog dialog = new SingleInputDialog(Client.getMainFrame(), resourceBundle, "New_User_Role", "Name_of_new_role_",
                template == null ? "" : template.getName());
        dialog.setHelpPage("dlgNewUserRole");
        dialog.show();
        String value = dialog.getValue();
        if (value == null) {
            return;
        }
        String name = value.trim();
        if (name.length() == 0) {
            MessageDialog.showNotice(resourceBundle, "Blank_name_not_allowed_");
            createRole(template);
            return;
        }
        if (sandbox.getUserRoleByName(name) != null) {
            MessageDialog.showNotice(resourceBundle, "The_name_must_be_unique_");
            createRole(template);
            return;
        }
        // A fresh id from the client; a template copy is renumbered too, so it never keeps its
        // source's id.
        long internalId = Client.nextInternalId();
        UserRoleObject role = template == null ? new UserRoleObject(internalId, name) : template;
        role.setInternalId(internalId);
        role.setName(name);
        // Only a brand-new role starts with a DynamicSpacer as its first toolbar item; a copy
        // keeps the template's items.
        if (template == null) {
            role.getToolbarItems().add(0, new ExtJToolBar.DynamicSpacer());
        }
        sandbox.getUserRoleList().add(role);
        // Keeps the list in the order the tree shows; the raw list sort needs UserRoleObject to be
        // Comparable.
        Collections.sort(sandbox.getUserRoleList());
        onEdited(true);
        ((DefaultTreeModel) userRolesTree.getModel()).reload();
        // Root then role is the two-component path the tree uses for every top-level role.
        Object[] components = new Object[2];
        components[0] = userRolesTree.getModel().getRoot();
        components[1] = role;
        TreePath path = new TreePath(components);
        userRolesTree.setSelectionPath(path);
    }

    /**
     * Sorts and reloads the tree, then maps the old selection onto the role objects now in the
     * sandbox, looked up by internal id, because reloads can replace those objects. Paths whose
     * role no longer exists are dropped; with no earlier selection the first row is selected.
     */
    private void refreshSelection() {
        TreePath[] selectionPaths = userRolesTree.getSelectionPaths();
        Collections.sort(sandbox.getUserRoleList());
        ((DefaultTreeModel) userRolesTree.getModel()).reload();
        ArrayList list = new ArrayList();
        if (selectionPaths != null && selectionPaths.length > 0) {
            for (int i = 0; i < selectionPaths.length; i++) {
                TreePath path = selectionPaths[i];
                int pathCount = path.getPathCount();
                Object[] components = new Object[pathCount];
                boolean valid = true;
                for (int j = 0; j < pathCount; j++) {
                    Object component = path.getPathComponent(j);
                    if (component instanceof UserRoleObject) {
                        // the roles may have been reloaded, so look up the current instance
                        UserRoleObject role = sandbox.getUserRoleById(((UserRoleObject) component).getInternalId());
                        if (role == null) {
                            valid = false;
                        } else {
                            components[j] = role;
                        }
                    } else {
                        components[j] = component;
                    }
                }
                if (valid) {
                    list.add(new TreePath(components));
                }
            }
            TreePath[] paths = new TreePath[list.size()];
            for (int i = 0; i < paths.length; i++) {
                paths[i] = (TreePath) list.get(i);
            }
            userRolesTree.setSelectionPaths(paths);
        } else {
            // Row 0 is the first role, because the root is hidden.
            userRolesTree.setSelectionRow(0);
        }
    }

    /**
     * Reloads the roles from the remote side with different flags than onFinish, restores the
     * selection and takes a new token snapshot with the delta reset.
     */
    @Override
    public void onRemove() throws Throwable {
        sandbox.getUserRoles().loadRemote(true, false);
        sandbox.updateUserRoles();
        refreshSelection();
        getSelectedRole();
        tokenDelta = 0;
        storeTokenCounts();
    }

    /**
     * Takes a token snapshot, then lets the user choose roles to include into the selected role;
     * the dialog leaves out the current children, the role itself and any role that includes one
     * of them. On OK (result 1) the roles are added and the tree refreshed; either way the token
     * display then adds the difference to the running total.
     */
    public void includeRoles() {
        storeTokenCounts();
        UserRoleObject role = getSelectedRole();
        UserRolesListDialog dialog = new UserRolesListDialog(sandbox, role.getChildRoles());
        dialog.show();
        if (dialog.getResult() == 1) {
            role.addChildRoles(dialog.selectedRoles);
            refreshSelection();
            onEdited(true);
        }
        updateTokenDisplay(role, true);
    }

    /**
     * Saves the roles with saveRemote(false), resets the delta, takes a new snapshot, refreshes
     * license information and the selected role's figures, then commits changedRoles; the delta is
     * zero before the display runs, so the total shows pageCount alone.
     */
    @Override
    public void onDiscard() throws Throwable {
        getSandbox().getUserRoles().saveRemote(false);
        tokenDelta = 0;
        storeTokenCounts();
        SysAdmin.refreshLicenseInfo();
        updateTokenDisplay(getSelectedRole(), false);
        getSandbox().commitChanges(UserRoleObject.class, changedRoles);
    }

    /**
     * Same as onDiscard (the Save action), but calls save(true) instead of save(false): leaving edit
     * mode with the changes kept releases the lock.
     */
    @Override
    public void onApply() throws Throwable {
        // The snapshot is taken after saving, so later deltas are measured from the saved rights.
        getSandbox().getUserRoles().saveRemote(true);
        tokenDelta = 0;
        storeTokenCounts();
        SysAdmin.refreshLicenseInfo();
        updateTokenDisplay(getSelectedRole(), false);
        getSandbox().commitChanges(UserRoleObject.class, changedRoles);
    }

    /**
     * Needs the setupComponent's bars: the menu bar's component 1 must be the edit menu and
     * component 0 gets New as its first item, after installControls has set the bars up.
     */
    public void createToolBars() {
        setupComponent.installControls(toolBar, menuBar);
        toolBar.addAction(includeRoleAction);
        toolBar.addSeparator();
        toolBar.addAction(newAction);
        toolBar.addAction(copyAction);
        toolBar.addAction(deleteAction);
        ExtJMenu editMenu = (ExtJMenu) menuBar.getComponent(1);
        editMenu.setEnabled(true);
        ((ExtJMenu) menuBar.getComponent(0)).insertAction(newAction, 0);
        editMenu.addAction(copyAction);
        editMenu.addAction(selectAllAction);
        editMenu.addAction(deleteAction);
        setupComponent.addExtraTools(toolBar);
        setupComponent.showBars(toolBar, menuBar);
    }

    /**
     * Refills the combo from the freshly refreshed workspace list with a blank first entry and
     * reselects the earlier workspace by internal id, since the refreshed list may hold other
     * objects. If that workspace is gone, nothing is selected and exclusive is cleared on the box
     * and the role. Example: an earlier workspace still listed is reselected with exclusive kept;
     * an earlier blank entry gives no selection and exclusive false.
     */
    private void refreshWorkspaceCombo() {
        Object selectedItem = defaultWorkspaceCombo.getSelectedItem();
        boolean exclusive = exclusiveCheckBox.isSelected();
        Workspace selectedWorkspace = null;
        defaultWorkspaceCombo.removeAllItems();
        sandbox.getWorkspaces().refresh();
        Iterator iterator = sandbox.getWorkspaces().getItemList().iterator();
        defaultWorkspaceCombo.addItem(" ");
        while (iterator.hasNext()) {
            Workspace workspace = (Workspace) iterator.next();
            defaultWorkspaceCombo.addItem(workspace);
            if (selectedItem instanceof Workspace
                    && ((Workspace) selectedItem).getInternalId() == workspace.getInternalId()) {
                selectedWorkspace = workspace;
            }
        }
        defaultWorkspaceCombo.setSelectedItem(selectedWorkspace);
        boolean keepExclusive = selectedWorkspace != null && exclusive;
        exclusiveCheckBox.setSelected(keepExclusive);
        if (getSelectedRole() != null) {
            getSelectedRole().setHidden(keepExclusive);
        }
    }

    @Override
    public boolean isPending() {
        return rightsMode;
    }

    @Override
    public void setPending(boolean rightsMode) {
        this.rightsMode = rightsMode;
    }

    /**
     * Sequence for showing the panel: bars, workspace combo, cleared modified state, readOnly set,
     * read-only mode, divider at a quarter, restored selection, repaint, and action listening
     * started last.
     */
    @Override
    public void buildMenus() {
        createToolBars();
        refreshWorkspaceCombo();
        onEdited(false);
        setChanged(true);
        exitEditMode();
        splitPane.setDividerLocation(0.25);
        refreshSelection();
        repaint();
        actionList.startListening();
    }

    /**
     * In edit mode the user is asked about saving first; when promptSaveChanges returns false the
     * panel stays and false is returned. Otherwise listening stops and pending mode ends.
     */
    @Override
    public boolean updateActions() {
        if (setupComponent.isEditMode() && !setupComponent.promptSaveChanges()) {
            return false;
        }
        actionList.stopListening();
        rightsMode = false;
        return true;
    }

    @Override
    public boolean canDeactivate() {
        return updateActions();
    }

    @Override
    public Component getPanel() {
        return this;
    }

    @Override
    public String getTitleFor(PersistentObject object) {
        return getTitle();
    }

    @Override
    public String getTitle() {
        return resourceBundle.getString("User_Roles");
    }

    @Override
    public void refresh() {
        repaint();
    }

    /**
     * Double clicks edit only in pending mode with exactly one top-level role selected. On the
     * menu side a workspace tree node is added, a label opens an edit dialog and any other entry
     * is removed; on the shortcut side a tree node is added and any list entry except a
     * DynamicSpacer is removed. Errors are reported rather than thrown.
     */
    @Override
    public void mouseClicked(MouseEvent event) {
        try {
            if (!isPending() || isChildSelected() || !hasSingleSelection()) {
                return;
            }
            if (event.getSource() == menuWorkspaceTree && event.getClickCount() == 2) {
                TreePath path = menuWorkspaceTree.getPathForLocation(event.getX(), event.getY());
                if (path != null) {
                    WorkspaceTree.WorkspaceTreeNode node = (WorkspaceTree.WorkspaceTreeNode) path.getLastPathComponent();
                    if (node != null) {
                        selsazaMenuList.setSelectedItems(addMenuNodes(node));
                    }
                }
            }
            if (event.getSource() == selsazaMenuList && event.getClickCount() == 2) {
                int index = selsazaMenuList.locationToIndex(event.getPoint());
                // locationToIndex returns -1 for an empty list, so there is nothing to edit.
                if (index < 0) {
                    return;
                }
                Object element = selsazaMenuList.getModel().getElementAt(index);
                if (element != null) {
                    if (element instanceof LocalizableString) {
                        SingleInputDialog dialog = new SingleInputDialog(Client.getMainFrame(), resourceBundle, "Edit_Label", "Label",
                                ((LocalizableString) element).getText());
                        dialog.show();
                        String value = dialog.getValue();
                        // The label text is changed in place, so reloading the model is enough to
                        // show it before the role is marked changed.
                        if (value != null) {
                            ((LocalizableString) element).setText(value);
                            UserRoleObject role = getSelectedRole();
                            ((IMenuListModel) selsazaMenuList.getModel()).reloadItems();
                            role.markChanged();
                            onEdited(true);
                        }
                    } else {
                        removeMenuEntry(element);
                    }
                }
            }
            if (event.getSource() == shortcutWorkspaceTree && event.getClickCount() == 2) {
                TreePath path = shortcutWorkspaceTree.getPathForLocation(event.getX(), event.getY());
                if (path != null) {
                    WorkspaceTree.WorkspaceTreeNode node = (WorkspaceTree.WorkspaceTreeNode) path.getLastPathComponent();
                    if (node != null) {
                        shortcutBarList.setSelectedItems(addShortcutNodes(node));
                    }
                }
            }
            // Single clicks and other sources end here.
            if (event.getSource() != shortcutBarList || event.getClickCount() != 2) {
                return;
            }
            int index = shortcutBarList.locationToIndex(event.getPoint());
            if (index >= 0) {
                Object element = shortcutBarList.getModel().getElementAt(index);
                if (element != null && !(element instanceof ExtJToolBar.DynamicSpacer)) {
                    removeShortcutEntry(element);
                }
            }
        } catch (Throwable e) {
            ErrorProcessing.reportWithContext(e, "Exception caught in UserRolesPlugin.mouseClicked");
        }
    }

    @Override
    public void mouseEntered(MouseEvent event) {
    }

    @Override
    public void mouseExited(MouseEvent event) {
    }

    @Override
    public void mousePressed(MouseEvent event) {
    }

    @Override
    public void mouseReleased(MouseEvent event) {
    }

    /**
     * For each selected top-level path, asks UserLicenseProcessor how many users have the role and
     * sets marked when none do; a failed lookup is reported and leaves marked unchanged.
     * setButtonsEnabled and DeleteCommand read marked.
     */
    private void refreshRoleUsage() {
        TreePath[] selectionPaths = userRolesTree.getSelectionPaths();
        if (selectionPaths == null) {
            return;
        }
        for (int i = 0; i < selectionPaths.length; i++) {
            if (selectionPaths[i].getPathCount() <= 2) {
                UserRoleObject role = null;
                Object component = selectionPaths[i].getLastPathComponent();
                if (component instanceof UserRoleObject) {
                    role = (UserRoleObject) component;
                }
                if (component instanceof DefaultMutableTreeNode) {
                    role = (UserRoleObject) ((DefaultMutableTreeNode) component).getUserObject();
                }
                boolean unused;
                try {
                    int userCount = UserLicenseProcessor.getNumUsersWithRole(Client.getSessionData(), Client.getDBReqHeader(), role.getInternalId());
                    unused = userCount == 0;
                } catch (ExtException e) {
                    ErrorProcessing.report(e);
                    continue;
                }
                role.marked = unused;
            }
        }
    }

    /**
     * Example: roles with ids 5 and 8 holding 3 and 0 effective tokens give {5→3, 8→0}; earlier
     * entries are cleared first, so deleted roles drop out.
     */
    private void storeTokenCounts() {
        tokenCounts.clear();
        for (UserRoleObject role : (Iterable<UserRoleObject>) sandbox.getUserRoleList()) {
            int tokens = role.getEffectiveRights().getTokenCount();
            tokenCounts.put(Long.valueOf(role.getInternalId()), Integer.valueOf(tokens));
        }
    }

    /**
     * For each role whose effective token count differs from the snapshot, adds the difference
     * times its user count to tokenDelta. Roles missing from the snapshot and roles without users
     * add nothing, and a failed lookup skips the role. Example: stored 3, now 5, 4 users adds 8.
     */
    private void accumulateTokenDelta() {
        for (UserRoleObject role : (Iterable<UserRoleObject>) sandbox.getUserRoleList()) {
            int tokens = role.getEffectiveRights().getTokenCount();
            Object stored = tokenCounts.get(Long.valueOf(role.getInternalId()));
            if (stored != null) {
                int storedTokens = (Integer) stored;
                if (tokens != storedTokens) {
                    int userCount;
                    try {
                        userCount = UserLicenseProcessor.getNumUsersWithRole(Client.getSessionData(), Client.getDBReqHeader(), role.getInternalId());
                    } catch (ExtException e) {
                        ErrorProcessing.report(e);
                        continue;
                    }
                    if (userCount > 0) {
                        tokenDelta += (tokens - storedTokens) * userCount;
                    }
                }
            }
        }
    }

    /**
     * Shows tokens per user, the user count and their product for the role and returns the user
     * count; a failed lookup shows -1 users and a negative product, e.g. 5 tokens gives -5. With
     * accumulate the difference since the snapshot is added and a new snapshot taken, so each
     * change is counted once.
     */
    private int updateTokenDisplay(UserRoleObject role, boolean accumulate) {
        int tokensPerUser = role.getEffectiveRights().getTokenCount();
        Integer.parseInt(tokensForRoleValue.getText());
        tokensPerUserValue.setText(String.valueOf(tokensPerUser));
        int userCount;
        try {
            userCount = UserLicenseProcessor.getNumUsersWithRole(Client.getSessionData(), Client.getDBReqHeader(), role.getInternalId());
        } catch (ExtException e) {
            userCount = -1;
        }
        usersWithRoleValue.setText(String.valueOf(userCount));
        tokensForRoleValue.setText(String.valueOf(userCount * tokensPerUser));
        if (accumulate) {
            accumulateTokenDelta();
            storeTokenCounts();
        }
        // Example: a pageCount of 100 and a delta of 8 show 108.
        totalTokensValue.setText(Integer.toString(StaticContainer.getInstance().pageCount + tokenDelta));
        return userCount;
    }

    /**
     * Type 0 tests plain rights, 1 data rights and 2 access rights, first on the role's own rights
     * and then recursively on its included roles; true on the first hit.
     */
    private boolean hasRightInRole(UserRoleObject role, int id, int type) {
        if (type == 0 && role.getRights().hasRight(id)) {
            return true;
        }
        if (type == 2 && role.getRights().hasAccessRight(id)) {
            return true;
        }
        if (type == 1 && role.getRights().hasDataRight(id)) {
            return true;
        }
        if (role.getChildCount() > 0) {
            for (UserRoleObject child : (ArrayList<UserRoleObject>) role.getChildRoles()) {
                if (hasRightInRole(child, id, type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checked state follows the role's effective rights for node types 0, 1 and 2; any other type,
     * or no selected role, is unchecked.
     */
    @Override
    public boolean isChecked(Rights.RightsNode node) {
        UserRoleObject role = getSelectedRole();
        if (role != null) {
            if (node.type == 0) {
                return role.getEffectiveRights().hasRight(node.index);
            }
            if (node.type == 1) {
                return role.getEffectiveRights().hasDataRight(node.index);
            }
            if (node.type == 2) {
                return role.getEffectiveRights().hasAccessRight(node.index);
            }
        }
        return false;
    }

    /**
     * Partial means the role lacks the right itself while an included role, at any depth, has it.
     * Example: role without right 4 but with a child holding it gives true; a role holding right 4
     * gives false.
     */
    @Override
    public boolean isPartial(Rights.RightsNode node) {
        UserRoleObject role = getSelectedRole();
        if (role != null) {
            if (node.type == 0 && role.getRights().hasRight(node.index)) {
                return false;
            }
            if (node.type == 2 && role.getRights().hasAccessRight(node.index)) {
                return false;
            }
            if (node.type == 1 && role.getRights().hasDataRight(node.index)) {
                return false;
            }
            if (role.getChildCount() > 0) {
                for (UserRoleObject child : (ArrayList<UserRoleObject>) role.getChildRoles()) {
                    if (hasRightInRole(child, node.index, node.type)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Outside pending mode every node is disabled. When an included role is selected, nodes whose
     * right that role has are disabled; for a top-level role nothing is.
     */
    @Override
    public boolean isDisabled(Rights.RightsNode node) {
        if (!isPending()) {
            return true;
        }
        UserRoleObject role = getSelectedRole();
        if (role != null && userRolesTree.getSelectionPath().getPathCount() > 2) {
            if (node.type == 0) {
                return role.getRights().hasRight(node.index);
            }
            if (node.type == 1) {
                return role.getRights().hasDataRight(node.index);
            }
            if (node.type == 2) {
                return role.getRights().hasAccessRight(node.index);
            }
        }
        return false;
    }

    /**
     * Records the change and folds the token differences of all roles into the running total.
     */
    @Override
    public void onRightToggled(Rights.RightsNode node) {
        onEdited(true);
        UserRoleObject role = getSelectedRole();
        changedRoles.put(role, Boolean.FALSE);
        updateTokenDisplay(role, true);
    }

    /**
     * The static helpers below forward to private members of the given plugin; the listeners and
     * inner classes call them.
     */
    public static UserRoleObject selectedRoleOf(UserRolesPlugin plugin) {
        return plugin.getSelectedRole();
    }

    public static void updateButtonsOf(UserRolesPlugin plugin, boolean enabled) {
        plugin.setButtonsEnabled(enabled);
    }

    public static void addMenuItemsOf(UserRolesPlugin plugin, ActionEvent event) {
        plugin.addMenuItems(event);
    }

    public static void moveMenuItemsUpOf(UserRolesPlugin plugin, ActionEvent event) {
        plugin.moveMenuItemsUp(event);
    }

    public static void moveMenuItemsDownOf(UserRolesPlugin plugin, ActionEvent event) {
        plugin.moveMenuItemsDown(event);
    }

    public static void deleteMenuItemsOf(UserRolesPlugin plugin, ActionEvent event) {
        plugin.deleteMenuItems(event);
    }

    public static void addShortcutItemsOf(UserRolesPlugin plugin, ActionEvent event) {
        plugin.addShortcutItems(event);
    }

    public static void moveShortcutUpOf(UserRolesPlugin plugin, ActionEvent event) {
        plugin.moveShortcutUp(event);
    }

    public static void moveShortcutDownOf(UserRolesPlugin plugin, ActionEvent event) {
        plugin.moveShortcutDown(event);
    }

    public static void deleteShortcutItemsOf(UserRolesPlugin plugin, ActionEvent event) {
        plugin.deleteShortcutItems(event);
    }

    public static void renameRoleOf(UserRolesPlugin plugin, UserRoleObject role) {
        plugin.renameRole(role);
    }

    public static void updateDescriptionOf(UserRolesPlugin plugin, UserRoleObject role) {
        plugin.updateDescription(role);
    }

    public static HashMap changedRolesOf(UserRolesPlugin plugin) {
        return plugin.changedRoles;
    }

    public static ExtJList menuListOf(UserRolesPlugin plugin) {
        return plugin.selsazaMenuList;
    }

    public static boolean isChildSelectedOf(UserRolesPlugin plugin) {
        return plugin.isChildSelected();
    }

    public static ExtJList shortcutListOf(UserRolesPlugin plugin) {
        return plugin.shortcutBarList;
    }

    public static void setMenuFilterOf(UserRolesPlugin plugin, UserRoleObject role) {
        plugin.setMenuFilter(role);
    }

    public static void setShortcutFilterOf(UserRolesPlugin plugin, UserRoleObject role) {
        plugin.setShortcutFilter(role);
    }

    public static UserRoleObject oldSelectedRoleOf(UserRolesPlugin plugin, TreeSelectionEvent event) {
        return plugin.getOldSelectedRole(event);
    }

    /**
     * Returns the value it stored.
     */
    public static String setLastNameOf(UserRolesPlugin plugin, String lastName) {
        plugin.lastName = lastName;
        return lastName;
    }

    public static int updateTokenDisplayOf(UserRolesPlugin plugin, UserRoleObject role, boolean accumulate) {
        return plugin.updateTokenDisplay(role, accumulate);
    }

    public static void refreshRoleUsageOf(UserRolesPlugin plugin) {
        plugin.refreshRoleUsage();
    }

    public static Sandbox sandboxOf(UserRolesPlugin plugin) {
        return plugin.sandbox;
    }

    public static void createRoleOf(UserRolesPlugin plugin, UserRoleObject template) {
        plugin.createRole(template);
    }

    public static void storeTokenCountsOf(UserRolesPlugin plugin) {
        plugin.storeTokenCounts();
    }

    public static boolean hasSingleSelectionOf(UserRolesPlugin plugin) {
        return plugin.hasSingleSelection();
    }

    /**
     * The unchecked cast to the type parameter lets any Throwable leave a method without a throws
     * clause, because T is inferred as an unchecked type at the call site. The RuntimeException
     * return type is never produced; it only lets callers write throw rethrowUnchecked(...).
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    class CopyAction extends ExtAction {
        public CopyAction() {
            super(resourceBundle, "Copy", "copy_data_to_the_clipboard", ImageUtil.loadMenuIcon("copy.png"),
                    UserRolesPlugin.this.setupComponent);
            setPrimaryText("UserRolesPlugCopy");
            // Removes the accelerator key, so the copy action has no keyboard shortcut.
            putValue(ACCELERATOR_KEY, null);
        }
    }

    class CopyCommand extends ExtActionListenerAdapter {
        public CopyCommand() {
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // Copies each selected top-level role, appending " 0", " 1" and so on to the name
            // until it is unused. Example: with "Sales" and "Sales 0" taken the copy is named
            // "Sales 1". createRole then shows the name dialog prefilled with that name.
            TreePath[] selectionPaths = userRolesTree.getSelectionPaths();
            for (int i = 0; i < selectionPaths.length; i++) {
                TreePath path = selectionPaths[i];
                if (path.getPathCount() <= 2) {
                    UserRoleObject source = (UserRoleObject) path.getLastPathComponent();
                    UserRoleObject copy = new UserRoleObject(source);
                    String name = copy.getName();
                    int suffix = 0;
                    while (sandboxOf(UserRolesPlugin.this).getUserRoleByName(name) != null) {
                        name = copy.getName() + " " + Integer.toString(suffix++);
                    }
                    copy.setName(name);
                    copy.prepareCopy();
                    createRoleOf(UserRolesPlugin.this, copy);
                }
            }
        }

        @Override
        public void applyEnabled(ExtAction action) {
            action.setEnabled(!UserRolesPlugin.this.isReadOnly());
        }

        @Override
        public Component getFocusComponent() {
            return userRolesTree;
        }

        @Override
        public Container getContainer() {
            return UserRolesPlugin.this;
        }
    }

    /**
     * Adds each workspace's icon and greys every entry while the combo itself is disabled.
     */
    class DefaultWorkspaceComboCellRenderer extends DefaultListCellRenderer {
        public DefaultWorkspaceComboCellRenderer() {
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof Workspace) {
                label.setIcon(((Workspace) value).getIcon());
            }
            label.setEnabled(defaultWorkspaceCombo.isEnabled());
            return label;
        }
    }

    class DeleteAction extends ExtAction {
        public DeleteAction() {
            super(resourceBundle, "_Delete", "Delete_selected", ImageUtil.loadMenuIcon("delete.png"), UserRolesPlugin.this.setupComponent);
            setPrimaryText("UserRolesPlugDelete");
        }
    }

    class DeleteCommand extends ExtActionListenerAdapter {
        public DeleteCommand() {
        }

        /**
         * Resolves a tree node to its role the same way getSelectedRole does, giving null for
         * other nodes.
         */
        private UserRoleObject toRole(Object o) {
            if (o instanceof UserRoleObject) {
                return (UserRoleObject) o;
            }
            if (o instanceof DefaultMutableTreeNode) {
                return (UserRoleObject) ((DefaultMutableTreeNode) o).getUserObject();
            }
            return null;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // Walks the selection in order. Included-role paths are grouped by parent and unlinked
            // with one removeChildRoles call when the parent changes, when the parent itself is
            // reached, or at the end. A top-level role is deleted only when marked and not
            // referenced; until choice 1 turns asking off, each role is confirmed: 0 deletes, 1
            // deletes, 2 keeps it, and 3 ends the loop, leaving the final unlink of the current
            // group.
            storeTokenCountsOf(UserRolesPlugin.this);
            TreePath[] selectionPaths = userRolesTree.getSelectionPaths();
            UserRoleObject parentRole = null;
            ArrayList includedRoles = new ArrayList();
            boolean delete = true;
            boolean ask = true;
            for (int i = 0; i < selectionPaths.length; i++) {
                TreePath path = selectionPaths[i];
                if (path.getPathCount() > 2) {
                    // an included role: remove it from its parent role
                    UserRoleObject role = toRole(path.getParentPath().getLastPathComponent());
                    // A different parent flushes the previous group before the new parent is
                    // tracked.
                    if (parentRole == null || !parentRole.equals(role)) {
                        if (parentRole != null) {
                            parentRole.removeChildRoles(includedRoles);
                            includedRoles.clear();
                        }
                        parentRole = role;
                    }
                    includedRoles.add(toRole(path.getLastPathComponent()));
                } else {
                    UserRoleObject role = toRole(path.getLastPathComponent());
                    // If the parent whose children are pending is itself selected, its
                    // pending unlinks are applied before it is handled.
                    if (role.equals(parentRole)) {
                        parentRole.removeChildRoles(includedRoles);
                        includedRoles.clear();
                        parentRole = null;
                    }
                    if (role.marked) {
                        if (!sandboxOf(UserRolesPlugin.this).isReferenced(role)) {
                            if (ask) {
                                int choice = YesNoAllCancelChooser.showYesNoCancel(UserRolesPlugin.this,
                                        new BundleString(resourceBundle, "Delete_User_Role_0"),
                                        new Object[]{role.getName()},
                                        new BundleString(resourceBundle, "Delete_User_Role"),
                                        "dlgAboutToDeleteUserRole");
                                if (choice == 3) {
                                    break;
                                }
                                if (choice == 2) {
                                    delete = false;
                                }
                                if (choice == 0) {
                                    delete = true;
                                }
                                if (choice == 1) {
                                    delete = true;
                                    ask = false;
                                }
                            }
                            if (delete) {
                                getSandbox().getUserRoleList().remove(role);
                                // TRUE marks the role as deleted for commitChanges.
                                changedRolesOf(UserRolesPlugin.this).put(role, Boolean.TRUE);
                            }
                        } else {
                            // A role still referenced is refused with a notice from
                            // SolutionSetup's bundle.
                            MessageDialog.showMessage(SolutionSetup.resources, "Can_t_delete_ref_item", "Ref_by_solution", 0);
                        }
                    }
                }
            }
            if (parentRole != null) {
                parentRole.removeChildRoles(includedRoles);
            }
            // The panel is marked modified whatever was removed; after the reload the first row is
            // selected and its token display updated with accumulation.
            onEdited(true);
            sandboxOf(UserRolesPlugin.this).updateUserRoles();
            ((DefaultTreeModel) userRolesTree.getModel()).reload();
            userRolesTree.setSelectionRow(0);
            if (selectedRoleOf(UserRolesPlugin.this) != null) {
                updateTokenDisplayOf(UserRolesPlugin.this, selectedRoleOf(UserRolesPlugin.this), true);
            }
        }

        @Override
        public void applyEnabled(ExtAction action) {
            // Disabled outside pending mode. With one selection it follows the enabled box, which
            // only a marked top-level role enables, or allows an included role; with several, any
            // marked top-level role enables it.
            if (!UserRolesPlugin.this.isPending()) {
                action.setEnabled(false);
                return;
            }
            if (hasSingleSelectionOf(UserRolesPlugin.this)) {
                action.setEnabled(enabledCheckBox.isEnabled() || isChildSelectedOf(UserRolesPlugin.this));
                return;
            }
            TreePath[] selectionPaths = userRolesTree.getSelectionPaths();
            for (int i = 0; i < selectionPaths.length; i++) {
                if (selectionPaths[i].getPathCount() <= 2) {
                    UserRoleObject role = null;
                    Object component = selectionPaths[i].getLastPathComponent();
                    if (component instanceof UserRoleObject) {
                        role = (UserRoleObject) component;
                    }
                    if (component instanceof DefaultMutableTreeNode) {
                        role = (UserRoleObject) ((DefaultMutableTreeNode) component).getUserObject();
                    }
                    if (role.marked) {
                        action.setEnabled(true);
                        return;
                    }
                }
            }
            action.setEnabled(false);
        }

        @Override
        public Component getFocusComponent() {
            return userRolesTree;
        }

        @Override
        public Container getContainer() {
            return UserRolesPlugin.this;
        }
    }

    /**
     * Workspaces the role does not contain itself get the lock overlay on their icon,
     * non-workspace entries are drawn white on dark grey, and everything is greyed when an
     * included role is selected.
     */
    class IMenuListCellRenderer extends DefaultListCellRenderer {
        private UserRoleObject role;
        private boolean disabled = false;
        private ImageIcon lockIcon = ImageUtil.loadIcon("lockovl.png");

        public IMenuListCellRenderer(UserRoleObject role, boolean disabled) {
            this.role = role;
            this.disabled = disabled;
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof Workspace) {
                if (role != null && !role.containsWorkspace((Workspace) value) && ((Workspace) value).getIcon() != null) {
                    label.setIcon(new OverlappedIcon(((Workspace) value).getIcon(), lockIcon));
                } else {
                    label.setIcon(((Workspace) value).getIcon());
                }
            } else {
                label.setBackground(Color.DARK_GRAY);
                label.setForeground(Color.WHITE);
            }
            if (disabled) {
                label.setEnabled(false);
            }
            return label;
        }
    }

    /**
     * Caches the role's resolved menu items; after each change to the role, the caller must call
     * reloadItems, notifyItemsAdded or notifyItemsRemoved so the cache and the list agree.
     */
    class IMenuListModel extends AbstractListModel {
        public static final long serialVersionUID = 4522585285777752115L;
        private UserRoleObject role;
        public ArrayList items;

        public IMenuListModel(UserRoleObject role) {
            this.role = role;
            items = role == null ? null : role.getResolvedMenuItems();
        }

        @Override
        public int getSize() {
            if (role != null && items != null) {
                return items.size();
            }
            return 0;
        }

        @Override
        public Object getElementAt(int index) {
            if (role != null && items != null) {
                return items.get(index);
            }
            return null;
        }

        /**
         * Meant for moves, where the size stays the same: one contents-changed event covers every
         * row.
         */
        public void reloadItems() {
            items = role == null ? null : role.getResolvedMenuItems();
            fireContentsChanged(this, 0, items.size() - 1);
        }

        /**
         * Diffs old and new items in one pass: where they differ, new items are skipped until the
         * old item reappears and that range is reported as added, and a tail past the matched part
         * is reported at the end. Example: old [A, C], new [A, B, C]: at index 1 C differs from B,
         * newIndex moves to 2 and the interval 1..1 is reported; newIndex then equals the size, so
         * no tail.
         */
        public void notifyItemsAdded() {
            ArrayList oldItems = (ArrayList) items.clone();
            items = role == null ? null : role.getResolvedMenuItems();
            // A list that did not grow gets one contents-changed event; the diff below still runs.
            if (items.size() <= oldItems.size()) {
                fireContentsChanged(this, 0, items.size() - 1);
            }
            int newIndex = 0;
            for (int oldIndex = 0; oldIndex < oldItems.size() && newIndex < items.size(); oldIndex++, newIndex++) {
                if (!oldItems.get(oldIndex).equals(items.get(newIndex))) {
                    while (newIndex < items.size() && !oldItems.get(oldIndex).equals(items.get(newIndex))) {
                        newIndex++;
                    }
                    fireIntervalAdded(this, oldIndex, newIndex - 1);
                }
            }
            if (newIndex < items.size()) {
                fireIntervalAdded(this, newIndex, items.size() - 1);
            }
        }

        /**
         * Mirror of notifyItemsAdded: old items are skipped until the new item reappears. Example:
         * old [A, B, C], new [A, C]: at index 1 B differs from C, oldIndex moves to 2 and 1..1 is
         * reported as removed. Old [A, B], new [A]: the loop ends at index 1 and the tail 1..1 is
         * reported.
         */
        public void notifyItemsRemoved() {
            ArrayList oldItems = (ArrayList) items.clone();
            items = role == null ? null : role.getResolvedMenuItems();
            if (items.size() >= oldItems.size()) {
                fireContentsChanged(this, 0, items.size() - 1);
            }
            int oldIndex = 0;
            int newIndex = 0;
            for (; oldIndex < oldItems.size() && newIndex < items.size(); oldIndex++, newIndex++) {
                if (!oldItems.get(oldIndex).equals(items.get(newIndex))) {
                    while (oldIndex < oldItems.size() && !oldItems.get(oldIndex).equals(items.get(newIndex))) {
                        oldIndex++;
                    }
                    fireIntervalRemoved(this, newIndex, oldIndex - 1);
                }
            }
            if (oldIndex < oldItems.size()) {
                fireIntervalRemoved(this, oldIndex, oldItems.size() - 1);
            }
        }
    }

    class IncludeUserRoleAction extends ExtAction {
        public IncludeUserRoleAction() {
            super(resourceBundle, "Include_Role", "Include_other_roles", ImageUtil.loadMenuIcon("userroles.png"), null);
            setPrimaryText("UserRolesIncludeRole");
        }
    }

    class IncludeUserRoleCommand extends ExtActionListenerAdapter {
        public IncludeUserRoleCommand() {
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            UserRolesPlugin.this.includeRoles();
        }

        @Override
        public void applyEnabled(ExtAction action) {
            action.setEnabled(!UserRolesPlugin.this.isReadOnly());
        }

        @Override
        public Component getFocusComponent() {
            return userRolesTree;
        }

        @Override
        public Container getContainer() {
            return UserRolesPlugin.this;
        }
    }

    class NewAction extends ExtAction {
        public NewAction() {
            super(resourceBundle, "_New", "Create_a_new_user_role", ImageUtil.loadMenuIcon("insertbefore.png"),
                    UserRolesPlugin.this.setupComponent);
            setPrimaryText("UserRolesPlugNew");
        }
    }

    class NewCommand extends ExtActionListenerAdapter {
        public NewCommand() {
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            createRoleOf(UserRolesPlugin.this, (UserRoleObject) null);
        }

        @Override
        public void applyEnabled(ExtAction action) {
            action.setEnabled(!UserRolesPlugin.this.isReadOnly());
        }

        @Override
        public Component getFocusComponent() {
            return userRolesTree;
        }

        @Override
        public Container getContainer() {
            return UserRolesPlugin.this;
        }
    }

    /**
     * The empty actionPerformed makes preview buttons inert: they look like shortcut buttons, but
     * clicking does nothing.
     */
    class PreviewButton extends ShortcutPanel.ComponentShortcutButton {
        public PreviewButton(LayoutActionItem item) {
            super(item);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
        }
    }

    class SelectAllAction extends ExtAction {
        public SelectAllAction() {
            super(resourceBundle, "Select_All", "Select_all_of_the_items", null, UserRolesPlugin.this.setupComponent);
            setPrimaryText("UserRolesPlugSelectAll");
        }
    }

    class SelectAllCommand extends ExtActionListenerAdapter {
        public SelectAllCommand() {
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // Selects rows 0 through getRowCount() of the role tree, which includes expanded
            // included-role rows.
            userRolesTree.setSelectionInterval(0, userRolesTree.getRowCount());
        }

        @Override
        public void applyEnabled(ExtAction action) {
            action.setEnabled(!UserRolesPlugin.this.isReadOnly());
        }

        @Override
        public Component getFocusComponent() {
            return userRolesTree;
        }

        @Override
        public Container getContainer() {
            return UserRolesPlugin.this;
        }
    }

    /**
     * Separators get the separator icon, other spacers their own icon and workspaces theirs; every
     * entry is greyed when an included role is selected.
     */
    class ShortcutBarListCellRenderer extends DefaultListCellRenderer {
        private UserRoleObject role;
        private boolean disabled = false;
        public ImageIcon separatorIcon = ImageUtil.loadIcon("separator.png");

        public ShortcutBarListCellRenderer(UserRoleObject role, boolean disabled) {
            this.role = role;
            this.disabled = disabled;
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof Workspace) {
                label.setIcon(((Workspace) value).getIcon());
            } else if (value instanceof ExtJToolBar.Spacer) {
                if (value instanceof ExtJToolBar.Separator) {
                    label.setIcon(separatorIcon);
                } else {
                    label.setIcon(((ExtJToolBar.Spacer) value).getIcon());
                }
            }
            if (disabled) {
                label.setEnabled(false);
            }
            return label;
        }
    }

    /**
     * Same caching and diff notifications as IMenuListModel over the role's toolbar items;
     * getElementAt also returns null for an index out of range. The cache is cloned before
     * re-reading, so each diff compares against the state before the change even if the role hands
     * back the same list object.
     */
    class ShortcutBarListModel extends AbstractListModel {
        public static final long serialVersionUID = 4522585285777752115L;
        private UserRoleObject role;
        public ArrayList items;

        public ShortcutBarListModel(UserRoleObject role) {
            this.role = role;
            items = role == null ? null : role.getToolbarItems();
        }

        @Override
        public int getSize() {
            if (role != null && items != null) {
                return items.size();
            }
            return 0;
        }

        @Override
        public Object getElementAt(int index) {
            if (role != null && items != null && index >= 0 && index < items.size()) {
                return items.get(index);
            }
            return null;
        }

        public void reloadItems() {
            items = role == null ? null : role.getToolbarItems();
            fireContentsChanged(this, 0, items.size() - 1);
        }

        public void notifyItemsAdded() {
            ArrayList oldItems = (ArrayList) items.clone();
            items = role == null ? null : role.getToolbarItems();
            if (items.size() <= oldItems.size()) {
                fireContentsChanged(this, 0, items.size() - 1);
            }
            int newIndex = 0;
            for (int oldIndex = 0; oldIndex < oldItems.size() && newIndex < items.size(); oldIndex++, newIndex++) {
                if (!oldItems.get(oldIndex).equals(items.get(newIndex))) {
                    while (newIndex < items.size() && !oldItems.get(oldIndex).equals(items.get(newIndex))) {
                        newIndex++;
                    }
                    fireIntervalAdded(this, oldIndex, newIndex - 1);
                }
            }
            if (newIndex < items.size()) {
                fireIntervalAdded(this, newIndex, items.size() - 1);
            }
        }

        public void notifyItemsRemoved() {
            ArrayList oldItems = (ArrayList) items.clone();
            items = role == null ? null : role.getToolbarItems();
            if (items.size() >= oldItems.size()) {
                fireContentsChanged(this, 0, items.size() - 1);
            }
            int oldIndex = 0;
            int newIndex = 0;
            for (; oldIndex < oldItems.size() && newIndex < items.size(); oldIndex++, newIndex++) {
                if (!oldItems.get(oldIndex).equals(items.get(newIndex))) {
                    while (oldIndex < oldItems.size() && !oldItems.get(oldIndex).equals(items.get(newIndex))) {
                        oldIndex++;
                    }
                    fireIntervalRemoved(this, newIndex, oldIndex - 1);
                }
            }
            if (oldIndex < oldItems.size()) {
                fireIntervalRemoved(this, oldIndex, oldItems.size() - 1);
            }
        }
    }

    /**
     * Modal dialog listing the roles that can be included: OK sets result to 1 and fills
     * selectedRoles from the list selection, Cancel sets 0, and closing the window otherwise
     * leaves the initial 0.
     */
    class UserRolesListDialog extends ExtJDialog {
        public JPanel mainPanel = new JPanel();
        public JPanel extraPanel = new JPanel();
        public JPanel buttonBar = new JPanel();
        public JPanel buttonsPanel = new JPanel();
        public FlowLayout buttonBarLayout = new FlowLayout();
        public GridLayout buttonsLayout = new GridLayout();
        public BorderLayout mainLayout = new BorderLayout();
        public Border mainBorder;
        public BoxLayout2 boxLayout = new BoxLayout2();
        public VerticalFlowLayout verticalLayout = new VerticalFlowLayout();
        public Border buttonBarBorder;
        public JPanel spacerPanel = new JPanel();
        public ExtJButton okButton = new ExtJButton();
        public ExtJButton cancelButton = new ExtJButton();
        public ExtJButton helpButton = new ExtJButton();
        public ExtJList rolesList;
        public ArrayList selectedRoles = new ArrayList();
        private int result;

        /**
         * excludedRoles is the selected role's current child list, handed to the model for
         * filtering.
         */
        private UserRolesListDialog(Sandbox sandbox, ArrayList excludedRoles) {
            super(Client.getMainFrame(), resourceBundle, "Include_Roles", true);
            setName("dlgRoles");
            rolesList = new ExtJList();
            rolesList.setModel(new UserRolesListModel(sandbox, excludedRoles));
            selectedRoles.clear();
            try {
                initComponents();
                pack();
            } catch (Exception e) {
                ErrorProcessing.reportWithContext(e, "Initialization error in AccessDialog");
            }
        }

        private void initComponents() throws Exception {
            setLayout(new BorderLayout());
            add(mainPanel, "Center");
            mainBorder = BorderFactory.createEmptyBorder(12, 12, 12, 12);
            mainPanel.setBorder(mainBorder);
            mainLayout.setVgap(12);
            mainLayout.setHgap(12);
            mainPanel.setLayout(mainLayout);
            // Alignment 2 is FlowLayout.RIGHT, so the buttons sit at the right edge with no gaps.
            buttonBarLayout.setAlignment(2);
            buttonBarLayout.setHgap(0);
            buttonBarLayout.setVgap(0);
            buttonBar.setLayout(buttonBarLayout);
            buttonBarBorder = BorderFactory.createEmptyBorder(2, 0, 0, 0);
            buttonBar.setBorder(buttonBarBorder);
            buttonsPanel.add(okButton, null);
            okButton.setTextFromBundle(resourceBundle, "OK");
            getRootPane().setDefaultButton(okButton);
            okButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    UserRolesListDialog.this.onOk(event);
                }
            });
            buttonsPanel.add(cancelButton, null);
            buttonsPanel.add(helpButton, null);
            buttonsLayout.setHgap(5);
            buttonsPanel.setLayout(buttonsLayout);
            buttonBar.add(buttonsPanel, null);
            cancelButton.setTextFromBundle(resourceBundle, "Cancel");
            cancelButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    UserRolesListDialog.this.onCancel(event);
                }
            });
            helpButton.setTextFromBundle(resourceBundle, "Help");
            helpButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    UserRolesListDialog.this.onHelp(event);
                }
            });
            mainPanel.add(new JScrollPane(rolesList), "Center");
            mainPanel.add(buttonBar, "South");
        }

        public int getResult() {
            return result;
        }

        /**
         * Appends to selectedRoles, which the constructor cleared, so it holds only this OK's
         * selection.
         */
        public void onOk(ActionEvent event) {
            result = 1;
            Object[] selectedValues = rolesList.getSelectedValues();
            for (int i = 0; i < selectedValues.length; i++) {
                selectedRoles.add(selectedValues[i]);
            }
            dispose();
        }

        public void onHelp(ActionEvent event) {
            openHelp("dlgIncludeRoles");
        }

        public void onCancel(ActionEvent event) {
            result = 0;
            dispose();
        }
    }

    /**
     * Derives its entries on each call from the live role list instead of storing them, and
     * getSize and getElementAt apply the same filter so their indexes agree; the role with
     * internal id -11 is never listed.
     */
    class UserRolesListModel extends DefaultListModel {
        public static final long serialVersionUID = 4522585285777752115L;
        private Sandbox sandbox;
        public ArrayList excludedRoles;

        public UserRolesListModel(Sandbox sandbox, ArrayList excludedRoles) {
            this.sandbox = sandbox;
            this.excludedRoles = excludedRoles;
        }

        /**
         * A role is excluded if it is in the list or is the selected role, or includes, at any
         * depth, a role that is.
         */
        private boolean isExcluded(UserRoleObject role) {
            // Recursion follows child roles downwards. Example: if RoleB includes RoleA and RoleA
            // is already included in the selected role, RoleB is excluded as well.
            if (excludedRoles.contains(role) || role.equals(UserRolesPlugin.this.getSelectedRole())) {
                return true;
            }
            if (role.getChildRoles() != null && !role.getChildRoles().isEmpty()) {
                for (UserRoleObject child : (ArrayList<UserRoleObject>) role.getChildRoles()) {
                    if (isExcluded(child)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Counts the roles that pass the filter, recomputed on every call, including the recursive
         * child-role checks.
         */
        @Override
        public int getSize() {
            int count = 0;
            for (UserRoleObject role : (Iterable<UserRoleObject>) sandbox.getUserRoleList()) {
                if (role.getInternalId() != -11L && (excludedRoles == null || !isExcluded(role))) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Maps a visible index by counting only listed roles, in list order; an index past the
         * last listed role gives null.
         */
        @Override
        public Object getElementAt(int index) {
            int current = 0;
            for (UserRoleObject role : (Iterable<UserRoleObject>) sandbox.getUserRoleList()) {
                if (role.getInternalId() != -11L && (excludedRoles == null || !isExcluded(role))) {
                    if (current == index) {
                        return role;
                    }
                    current++;
                }
            }
            return null;
        }
    }

    /**
     * Top-level roles get the role icon and included-role nodes the included-role icon, over the
     * base solution renderer's output.
     */
    class UserRolesTreeRenderer extends SolutionTreeCellRenderer {
        public ImageIcon roleIcon = ImageUtil.loadIcon("userroles.png");
        public ImageIcon includedRoleIcon = ImageUtil.loadIcon("userrolesincluded.png");

        public UserRolesTreeRenderer() {
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
                boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            if (value instanceof UserRoleObject) {
                setIcon(roleIcon);
            }
            if (value instanceof DefaultMutableTreeNode) {
                setIcon(includedRoleIcon);
            }
            return this;
        }
    }

    /**
     * Root node backed directly by the sandbox role list, with UserRoleObject.noRightsRole hidden
     * by getChildAt, getChildCount and getIndex; the mutators do nothing, so the tree shows list
     * changes only after its model is reloaded.
     */
    class UserRolesTreeRoot implements MutableTreeNode {
        public UserRolesTreeRoot() {
        }

        @Override
        public Enumeration children() {
            return UserRolesPlugin.this.getSandbox().getUserRoleList().children();
        }

        @Override
        public boolean getAllowsChildren() {
            return true;
        }

        // the default role is kept in the list but not shown in the tree
        @Override
        public TreeNode getChildAt(int index) {
            // Indexes before the hidden role map straight through; from it onward they shift by
            // one. Example: list [A, noRights, B]: child 0 is A and child 1 is B.
            if (index < UserRolesPlugin.this.getSandbox().getUserRoleList().indexOf(UserRoleObject.noRightsRole)) {
                return (TreeNode) UserRolesPlugin.this.getSandbox().getUserRoleList().get(index);
            }
            return (TreeNode) UserRolesPlugin.this.getSandbox().getUserRoleList().get(index + 1);
        }

        @Override
        public int getChildCount() {
            return UserRolesPlugin.this.getSandbox().getUserRoleList().size() - 1;
        }

        @Override
        public int getIndex(TreeNode node) {
            // Inverse of getChildAt: with [A, noRights, B], A gives 0 and B gives 1, and a node
            // not in the list keeps its negative index.
            int hiddenIndex = UserRolesPlugin.this.getSandbox().getUserRoleList().indexOf(UserRoleObject.noRightsRole);
            int index = UserRolesPlugin.this.getSandbox().getUserRoleList().indexOf(node);
            if (index < 0) {
                return index;
            }
            if (index < hiddenIndex) {
                return index;
            }
            return index - 1;
        }

        @Override
        public TreeNode getParent() {
            return null;
        }

        @Override
        public boolean isLeaf() {
            return false;
        }

        @Override
        public void insert(MutableTreeNode node, int index) {
        }

        @Override
        public void remove(int index) {
        }

        @Override
        public void remove(MutableTreeNode node) {
        }

        @Override
        public void removeFromParent() {
        }

        @Override
        public void setParent(MutableTreeNode node) {
        }

        @Override
        public void setUserObject(Object o) {
        }
    }

    class UserRolesTreeSelectionListener implements TreeSelectionListener {
        public UserRolesTreeSelectionListener() {
        }

        /**
         * Central refresh on role selection, in this order: new list models and renderers,
         * preview, workspace filters; then, in pending mode, the previous role's name and
         * description are committed before the fields show the new role; then rights trees, token
         * figures, usage flags, combo, exclusive box and buttons. A selection that resolves to no
         * role changes nothing.
         */
        @Override
        public void valueChanged(TreeSelectionEvent event) {
            UserRoleObject role = selectedRoleOf(UserRolesPlugin.this);
            if (role == null) {
                return;
            }
            menuListOf(UserRolesPlugin.this).setModel(new IMenuListModel(role));
            menuListOf(UserRolesPlugin.this)
                    .setCellRenderer(new IMenuListCellRenderer(role, isChildSelectedOf(UserRolesPlugin.this)));
            shortcutListOf(UserRolesPlugin.this).setModel(new ShortcutBarListModel(role));
            shortcutListOf(UserRolesPlugin.this)
                    .setCellRenderer(new ShortcutBarListCellRenderer(role,
                            userRolesTree.getSelectionPath().getPathCount() > 2));
            UserRolesPlugin.this.showPreview(role);
            setMenuFilterOf(UserRolesPlugin.this, role);
            setShortcutFilterOf(UserRolesPlugin.this, role);
            // Must run before nameField and descriptionArea are overwritten, or the previous
            // role's typed changes would be lost.
            UserRoleObject oldRole = oldSelectedRoleOf(UserRolesPlugin.this, event);
            if (UserRolesPlugin.this.isPending() && oldRole != null) {
                renameRoleOf(UserRolesPlugin.this, oldRole);
                updateDescriptionOf(UserRolesPlugin.this, oldRole);
            }
            nameField.setText(role.getName());
            descriptionArea.setText(role.getDescription());
            setLastNameOf(UserRolesPlugin.this, role.getName());
            lastDescription = role.getDescription();
            enabledCheckBox.setSelected(role.isShowInList());
            ((RightsTree) objectRightsTree).setRightsWithToggle(role.getRights(), UserRolesPlugin.this.isPending());
            ((RightsTree) objectRightsTree).setModel(new ObjectRightsTreeModel());
            objectRightsTree.expandAll();
            ((RightsTree) dataAccessRightsTree).setRightsWithToggle(role.getRights(), UserRolesPlugin.this.isPending());
            ((RightsTree) dataAccessRightsTree).setModel(new DataAccessRightsTreeModel());
            dataAccessRightsTree.expandAll();
            // accumulate is false: the figures are shown without touching the snapshot or the
            // delta.
            updateTokenDisplayOf(UserRolesPlugin.this, role, false);
            // Sets marked for the selected roles, which the button update below reads for the
            // enabled box.
            refreshRoleUsageOf(UserRolesPlugin.this);
            // A role without a home workspace selects the blank " " entry; selecting fires the
            // combo's action listener, which writes the value back to the role.
            defaultWorkspaceCombo.setSelectedItem(role.getHomeWorkspace() == null ? " " : role.getHomeWorkspace());
            exclusiveCheckBox.setSelected(role.isHidden());
            updateButtonsOf(UserRolesPlugin.this, UserRolesPlugin.this.isPending());
        }
    }
}
