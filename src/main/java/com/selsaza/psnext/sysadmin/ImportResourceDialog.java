package com.selsaza.psnext.sysadmin;

import com.selsaza.psnext.framework.GetMembersDialog;
import com.selsaza.psnext.framework.HCTreeNode;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Person;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * A dialog to import team members.
 * Accepts only labour resources
 *
 */
public class ImportResourceDialog extends GetMembersDialog
{
    public static ResourceBundle messages =
        ExtResourceBundle.forBaseName(
            "sysadmin.ImportResourceDialog");
    private JPanel rolePanel;
    private BorderLayout layout;
    private ExtJLabel roleLabel;
    private ExtJComboBox roleComboBox;
    private UserRoleObject selectedRole;

    /**
     * Default constructor for <code>ImportResourceDialog</code> objects
     */
    public ImportResourceDialog()
    {
        this(null, null, null, true);
    }

    /**
     * Create an <code>ImportResourceDialog</code> object with the given
     * <code>owner</code>,<code>resourceBundle</code>, <code>helpLocation</code>
     * and <code>modal</code> values.
     * @param owner The parent <code>Frame</code> for this modal or non-modal
     *              dialog. To delegate parentage to the <code>Frame</code>
     *              field you should pass <code>null</code>.
     * @param resourceBundle <code>ResourceBundle</code> from where strings
     *                       are retrieved.
     * @param helpLocation The anchor from where context sensitive help is
     *                     invoked.
     * @param modal If <code>true</code> the dialog is modal, else
     *              it is non modal
     */
    public ImportResourceDialog(
        Frame owner,
        ResourceBundle resourceBundle,
        String helpLocation,
        boolean modal)
    {
        super(owner, resourceBundle, helpLocation, modal, false);

        setName("dlgImportResources");
        setLocalizedMessage(messages, "Resources_");
    }

    /**
     * <code>initComponents</code> method constructs this dialog's visual
     * representation.
     * @exception java.lang.Exception
     */
    @Override
    public void initComponents() throws Exception
    {
        super.initComponents();

        rolePanel = new JPanel();
        layout = new BorderLayout();
        roleLabel = new ExtJLabel();
        roleComboBox = new ExtJComboBox(Util.getAdminSandbox().getUserRoles().getList().toArray());
        roleComboBox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onRoleChanged(e);
            }
        });

        //
        // set combo box starting value
        //
        if (Util.getAdminSandbox().getUserRoleById(-11L) != null)
        {
            roleComboBox.setSelectedItem(Util.getAdminSandbox()
                                     .getUserRoleById(-11L));
        }
        else
        {
            roleComboBox.setSelectedIndex(0);
        }

        rolePanel.setLayout(layout);
        rolePanel.setBorder(BorderFactory.createEmptyBorder(12, 0, 12, 0));

        roleLabel.setBundleText(messages, "Role_");
        roleComboBox.setName("cbRole");
        roleLabel.setLabelFor(roleComboBox);
        roleLabel.setHorizontalAlignment(JLabel.LEFT);

        rolePanel.add(roleLabel, BorderLayout.WEST);
        rolePanel.add(roleComboBox, BorderLayout.CENTER);

        getTreePanel().add(rolePanel, BorderLayout.SOUTH);
    }

    /**
     * Get the currently selected <code>UserRoleObject</code> object.
     * @return Currently selected <code>UserRoleObject</code> object
     */
    public UserRoleObject getSelectedRole()
    {
        return selectedRole;
    }

    /**
     * Set the selected <code>UserRoleObject</code> object.
     * @param ur Selected <code>UserRoleObject</code> object
     */
    public void setSelectedRole(UserRoleObject ur)
    {
        selectedRole = ur;
    }

    /**
     * <code>getFieldData</code> method constructs and returns the
     * tree of labor resources that are not yet users, to be displayed in this dialog.
     * @return MutableTreeNode containing the resources to display.
     */
    @Override
    public MutableTreeNode getFieldData()
    {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(new String(
                    messages.getString("All_Resources")));

        Iterator iter = Util.getAdminSandbox().getLaborResources().getIterator();

        while (iter.hasNext())
        {
            Person tmpPerson = ((LaborResource) iter.next()).getPerson();
            if (Util.getAdminSandbox().getUserList().getUserById(tmpPerson.getPersonId()) == null)
            {
                tmpPerson.getOrganization().addMember(tmpPerson);
                root.add(new HCTreeNode(tmpPerson, false));
            }
        }

        if (root.getChildCount() < 1)
        {
            return new DefaultMutableTreeNode(new String(
                    messages.getString("No_new_resources_to_import")));
        }

        Organization topOrg = Util.getAdminSandbox().getTopOrganization();
        topOrg.fillTree(root);

        HCTreeNode newNode =((HCTreeNode) new HCTreeNode(topOrg, false));
        topOrg.clearMembers();

        return newNode;
    }

    /**
     * Enable ok button only if a team member has been selected.
     * @param ev The original tree selection event.
     */
    @Override
    public void onTreeSelectionChanged(TreeSelectionEvent ev)
    {
        boolean bEnableOK = false;
        Object _object;
        TreePath[] _selectedObjs = getMembersTree().getSelectionPaths();
        if (((_selectedObjs != null)) &&
                (getMembersTree().isVisible(_selectedObjs[0])))
        {
            for (int i = 0; i < _selectedObjs.length; i++)
            {
                _object = _selectedObjs[i].getLastPathComponent();
                if (_object instanceof HCTreeNode)
                {
                    _object = ((HCTreeNode) _object).getUserObject2();
                }
                if (_object instanceof Person)
                {
                    bEnableOK = true;
                    break;
                }
            }
        }
        getOkButton().setEnabled(bEnableOK);
    }

    /**
     * <code>onRoleChanged</code> method sets the selected user role
     * to the role value in the combobox.
     * @param ev ActionEvent object describing the event.
     */
    public void onRoleChanged(ActionEvent ev)
    {
        setSelectedRole((UserRoleObject) roleComboBox.getSelectedItem());
    }

    /**
     * Checks to see if instance limit has been reached - if so
     * shows a Message Dialog
     *
     * @return true if all is OK
     */
    @Override
    public boolean shouldDisposeOnOk()
    {
        int currentSlotCount = 0;
        int totalSlotCount = 0;
        int itemsTooMany;
        int extra;
        int numSlotsPerItem = 0;
        int totalNeeded;

        totalSlotCount = StaticContainer.getCurrentContainer().pageCount;
        currentSlotCount = StaticContainer.getCurrentContainer().pageIndex;

        // If the selected to-be-assigned role has any effective rights
        // we need to measure against available instances.
        if (
            (getSelectedRole() != null) &&
            (getSelectedRole().getEffectiveRights() != null)
        )
        {
            numSlotsPerItem =
                SysAdmin.countTokens(getSelectedRole().getEffectiveRights().getTokenRights());
        }

        // Count how many instances are needed to put all these people into the
        // breadcrumb.
        totalNeeded = getNodeList().size() * numSlotsPerItem;

        if (
                (Util.getSessionInfo().getLicenseInfo().hasInstanceLimit()) &&
                (numSlotsPerItem > 0) &&         // Includes a privileged user
                ((currentSlotCount + totalNeeded) > totalSlotCount) // And will need too many
        )
        {
            itemsTooMany = (currentSlotCount + totalNeeded) - totalSlotCount;
            extra = ((itemsTooMany % numSlotsPerItem) == 0) ? 0 : 1;
            MessageDialog.showNotice(
                this,
                messages,
                "Your_current_selections_will",
                new Object[]
                { new Integer(itemsTooMany),
                        new Integer((itemsTooMany / numSlotsPerItem) + extra)
                }
            );
            return false;
        }

        return true;
    }

    /**
     * Formats selected teams members in a useful format, and sets them as the
     * return value.
     * @param value OK or CANCEL button activation.
     */
    @Override
    public void handleResult(int value)
    {
        // Get all tree paths to selected members
        TreePath[] _selectedObjs;

        // Clear out the list received from superclass.
        getNodeList().clear();

        _selectedObjs = getMembersTree().getSelectionPaths();
        if (_selectedObjs != null)
        {
            Object _object;
            for (int i = 0; i < _selectedObjs.length; i++)
            {
                _object = _selectedObjs[i].getLastPathComponent();
                if (_object instanceof HCTreeNode)
                {
                    _object = ((HCTreeNode) _object).getUserObject2();
                }
                if (_object instanceof Person)
                {
                    Person _person = (Person) _object;
                    if (getNodeList().contains(_person) == false)
                    {
                        _person.setUserRole(getSelectedRole());
                        _person.setDBstate(3);
                        getNodeList().addLast2(_person);
                    }
                }
            }
        }
        else // _selectedObjs == null
        {
            // Display a message requesting a selection
            MessageDialog.showMessage(
                messages.getString("Must_select_a_member"),
                0);
        }
    }

    /**
     * Function to determine if the given <code>Object</code> object is a
     * selectable object in a tree representation.
     * @param object Object to test for selection.
     * @return false
     */
    @Override
    public boolean isSelectableObject(Object object)
    {
        return false;
    }
} //end of public class ImportResourceDialog
