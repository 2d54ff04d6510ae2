package com.selsaza.psnext.importexport;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DatedDoubleSlotList;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.CorporatePreferenceSet;
import com.selsaza.psnext.framework.InterLink;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Person;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.framework.Version;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskStep;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.WorkerThreadManager;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.Vector;
import org.w3c.dom.Node;

public class ImportXML implements WorkerThreadManager.Worker {
    public static ResourceBundle messages = ExtResourceBundle.load("importexport.ImportXML");
    private TimeScale primaryTimeScale = TimeScale.PRIMARY;
    private TimeScale secondaryTimeScale = TimeScale.SECONDARY;
    private static Log log = Log.getLoggerFor(ImportXML.class);

    private WorkerThreadManager workerManager = null;
    private Sandbox sandbox;

    public LinkedNodeList nodeList = new LinkedNodeList();

    public LinkedNodeList items = new LinkedNodeList();
    private int errorCount2 = 0;
    private int organizationCount = 0;
    private int skippedCount = 0;
    private int userCount = 0;
    private int costCategoryCount = 0;
    private int pendingCount = 0;
    private int costCount = 0;
    private int calendarCount = 0;
    private int skippedCount2 = 0;
    private int dependencyCount = 0;
    private int assignmentCount = 0;
    private int aclMode = 0;
    private int baselineCount = 0;
    private boolean hasChanges = false;
    private boolean rightsChanged = false;
    private HashMap resourcesByName = null;
    private HashMap organizationsByName = null;
    private HashMap activeOrgs = null;
    private HashMap costOrgsByName = null;
    private HashMap customFieldMap = new HashMap();

    private void readInterLink(Node node, Task task, String ownerType)
    {
        // <InterLink><IsWP>1</IsWP><Name>XRM</Name><ID>1234</ID><Version>1</Version>
        // <TaskName>aaa</TaskName></InterLink>
        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase("InterLink"))
        {
            InterLink link = new InterLink();

            for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling())
            {
                if (node2.getNodeType() != Node.ELEMENT_NODE)
                    continue;

                String nodeName = node2.getNodeName();
                // The first child of each element is read without a null check, so an empty
                // element such as <Name/> fails here.
                String nodeValue = node2.getFirstChild().getNodeValue();

                if (nodeName.equals("IsWP"))
                {
                    link.setWorkPackage(nodeValue.equalsIgnoreCase("1"));
                }
                else if (nodeName.equals("Name"))
                {
                    link.setProjectName(nodeValue);
                }
                else if (nodeName.equals("ID"))
                {
                    link.setSourceId(nodeValue);
                }
                else if (nodeName.equals("Version"))
                {
                    // Version must be a plain integer. Any other text makes parseInt throw.
                    link.setVersion(Integer.parseInt(nodeValue));
                }
                else if (nodeName.equals("TaskName"))
                {
                    link.setTaskName(nodeValue);
                }
                else if (nodeName.equals("TaskID"))
                {
                    link.setSourceTaskId(nodeValue);
                }
                else if (nodeName.equals("SystemMap"))
                {
                    // set mapping
                    String mappingName = nodeValue.trim();
                    InterLink.Map interlinkMap = null;

                    // An empty or whitespace-only SystemMap clears the mapping by setting null.
                    if (mappingName.length() > 0)
                    {
                        interlinkMap = (InterLink.Map) sandbox.getInterLinkMaps().findByName(mappingName);
                    }

                    link.setMapping(interlinkMap);
                }
                else if (nodeName.equals("FieldMap"))
                {
                    readFieldMap(node2, link, "Task");
                }
            }

            // The link is attached after all children are read. A FieldMap element therefore sees
            // the task id fields only if they appear before it in the file.
            task.setInterLink(link);

        }
    }

    private void readFieldMap(Node node, InterLink link, String ownerType)
    {
        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase("FieldMap"))
        {
            SampleFieldListProvider shf = sandbox.getProjectFieldProvider();
            // A link that points at a task, by internal id, source task id or task flag, maps task
            // fields. Otherwise the source fields come from the project field provider. Target
            // fields always come from the task provider.
            if (link.getTaskInternalId() >= 0 || link.getSourceTaskId() != null || link.isTaskLink())
                shf = sandbox.getTaskFieldProvider();

            Field sourceField = null;
            Field targetField = null;
            for (Node field = node.getFirstChild(); field != null; field = field.getNextSibling())
            {
                if (field.getNodeType() == Node.ELEMENT_NODE)
                {
                    String nodeName = field.getNodeName();
                    String nodeValue = field.getFirstChild().getNodeValue();
                    if (nodeName.equals("SourceField"))
                    {
                        sourceField = FieldSandboxUtilities.findProviderFieldByName(shf, nodeValue);
                    }
                    else if (nodeName.equals("TargetField"))
                    {
                        targetField = FieldSandboxUtilities.findProviderFieldByName(sandbox.getTaskFieldProvider(), nodeValue);
                    }
                }
            }

            // The mapping is added only when both field names resolve. An unknown name on either
            // side drops the pair without a message.
            if (sourceField != null && targetField != null)
            {
                link.getFieldMappings().add(new InterLink.FieldMap(sourceField, targetField));
            }
        }
    }

    private void readTaskStep(Node node, Task parent, String ownerType)
    {
        /*
         * <TaskStep> <Name>flower</Name> <Started>1</Started> <Finished>0</Finished>
         * </TaskStep>
         */

        // read node properties
        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase("TaskStep"))
        {
            String taskName = "";
            String assignRes = "";
            String asignOrg = "";
            TaskStep taskSteps = new TaskStep(getSandbox(), parent);

            TaskStep taskStep = taskSteps;

            for (Node taskProps = node.getFirstChild(); taskProps != null; taskProps = taskProps
                    .getNextSibling())
            {
                if (taskProps.getNodeType() == Node.ELEMENT_NODE
                        && taskProps.getNodeName().equals("Name"))
                {
                    taskName = (taskProps.getFirstChild()).getNodeValue();
                    taskSteps.setName(taskName);
                }
                else if (taskProps.getNodeType() == Node.ELEMENT_NODE
                        && taskProps.getNodeName().equals("Started"))
                {
                    String started1 = (taskProps.getFirstChild()).getNodeValue();

                    // 0 is false; 1 is true
                    if (started1.equalsIgnoreCase("1"))
                    {
                        taskSteps.setStarted(true);
                    }
                    else
                    {
                        taskSteps.setStarted(false);
                    }
                }
                else if (taskProps.getNodeType() == Node.ELEMENT_NODE
                        && taskProps.getNodeName().equals("Finished"))
                {
                    String finished1 = (taskProps.getFirstChild()).getNodeValue();

                    if (finished1.equalsIgnoreCase("1"))
                    {
                        taskSteps.setFinished(true);
                    }
                    else
                    {
                        taskSteps.setFinished(false);
                    }
                }
                else if (taskProps.getNodeType() == Node.ELEMENT_NODE
                        && taskProps.getNodeName().equals("ExtendedAttribute"))
                {
                    importExtendedAttribute(taskProps, taskStep, "TaskStep");
                }
            }

            // A step with no Name, or an empty one, is built but never added to the parent.
            if (taskName.length() > 0)
            {
                parent.addTaskStep(taskSteps);
            }
        }
    }

    private void readUserRole(Node node)
    {

        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase("UserRole"))
        {
            String urName = "";
            String urRights = "";

            for (Node urNode = node.getFirstChild(); urNode != null; urNode = urNode.getNextSibling())
            {
                if (urNode.getNodeType() == Node.ELEMENT_NODE)
                {
                    String urTag = urNode.getNodeName();
                    String urData = "";
                    Node urContent = urNode.getFirstChild();
                    if (urContent != null && urContent.getNodeType() == Node.TEXT_NODE)
                    {
                        urData = urContent.getNodeValue();

                        if (urTag.equals("Label"))
                        {
                            urName = urData;
                        }
                        else if (urTag.equals("Rights"))
                        {
                            urRights = urData;
                        }
                    }
                }
            }

            // Files older than version 4 hold the rights in the old format; convert them.
            boolean newUserRole = false;
            // Rights strings from files older than major version 4 are passed through Rights and
            // rewritten in the current string form. newUserRole marks them as converted, so the
            // current-format path below is used for them.
            Version version = getVersion();
            if (version.getMajor() < 4)
            {
                Rights temp = new Rights();
                temp.setFromString(urRights);

                // Files older than 1.9 with bit 5 set get the current equivalent right.
                if (version.getMajor() == 1 && version.getMinor() < 9 && temp.hasBit(5))
                {
                    temp.setBit(Rights.rightBit55Set);
                }

                urRights = temp.toRightsString();
                newUserRole = true;
            }

            // find this user role
            UserRoleObject urObj = UserRoleObject.findByName(
                    StaticContainer.getCurrentContainer().userRoles, urName);

            if (urObj != null)
            {
                // update user role
                int oldrights = urObj.getRights().getBits();

                // A role that is found but not updatable is left unchanged. It still sets
                // hasChanges and advances skippedCount at the end.
                if (urObj.isUpdatable())
                {
                    int correction = 0;

                    // if old rights
                    if (newUserRole || version.getMajor() > 3
                            || (version.getMajor() == 3 && version.getMinor() >= 5))
                    {
                        correction = urObj.getRightsEditor().applyRights(urRights);
                    }
                    else
                    {
                        // apply bit correction
                        correction = urObj.getRightsEditor().applyLegacyRights(urRights);
                    }

                    organizationCount++;

                    // A positive correction means some bits could not be applied. It is reported
                    // as an invalid rights value, and rightsChanged is then not set.
                    if (correction > 0)
                    {
                        Object[] args =
                            { "UserRole", urName, "Rights", urRights };
                        reportError(MessageFormat.format(messages.getString("Invalid_Rights_Value"), args));
                    }
                    else if (oldrights != urObj.getRights().getBits())
                    {
                        rightsChanged = true;
                    }

                    if (log.isDebugEnabled())
                    {
                        log.debug("Import XML <UserRole update> : " + urObj.getName());
                    }
                }
            }
            else
            {
                // can't find it, create
                urObj = new UserRoleObject(nextTempId(), urName);

                // set rights; high order bit correction
                int correction = 0;

                if (newUserRole || version.getMajor() > 3)
                {
                    correction = urObj.getRightsEditor().applyRights(urRights);
                }
                else
                {
                    correction = urObj.getRightsEditor().applyLegacyRights(urRights);
                }

                // for each workspace, assign this user role
                Iterator workspaceIt = sandbox.getWorkspaces().iterator();
                while (workspaceIt.hasNext())
                {
                    Workspace current = (Workspace) workspaceIt.next();

                    // A new role is attached to every workspace that has no owner and whose
                    // required right the role holds. The add calls pass -1 as the position.
                    if (current.getOwner() == null
                            && urObj.getRights().hasRight((int) current.getRequiredRight()) == true)
                    {
                        urObj.addWorkspace(current, -1);
                        urObj.addWorkspaceView(current, -1);
                    }
                }

                if (correction > 0)
                {
                    Object[] args =
                        { "UserRole", urName, "Rights", urRights };
                    reportError(MessageFormat.format(messages.getString("Invalid_Rights_Value"), args));
                }

                // New roles are inserted at the running position skippedCount, not appended. The
                // counter goes up for every UserRole element, whether updated or created, so
                // imported roles keep their file order at the front of the list.
                StaticContainer.getCurrentContainer().userRoles.add(skippedCount, urObj);

                if (log.isDebugEnabled())
                {
                    log.debug("Import XML <UserRole> : " + urObj.getName());
                }
                organizationCount++;
            }
            hasChanges = true;
            skippedCount++;
        }
    }

    /**
     * We need to set the userRoles on the users to something valid.  Put them in a corporate workspace.
     *
     * @param userRoles
     *        Full list of user roles.
     */
    public void syncUserRoles(NamedItemList userRoles) throws Throwable
    {
        try
        {
            // all unique context prefs/user roles
            TreeMap userListMap = new TreeMap();

            // all unique rights
            HashMap rightsToUserRoleMap = new HashMap();

            // for each user
            Iterator userIt = this.sandbox.getUsers().userIterator();
            while (userIt.hasNext())
            {
                User user = (User) userIt.next();
                // Only users in DB state 2 are processed. The same code marks newly created
                // organizations with state 2.
                if (user.getDBstate() == 2)
                {
                    // get or create a user role
                    UserRoleObject userRole = null;
                    Person person = user.getPerson();

                    // A person with no user role is given one shared role for each distinct rights
                    // value. The role is created with an empty name and a new internal id.
                    if (person.getUserRoleId() == 0)
                    {
                        userRole = (UserRoleObject) rightsToUserRoleMap.get(person.getRights());

                        if (userRole == null)
                        {
                            userRole = new UserRoleObject();
                            userRole.setName("");
                            userRole.setRights(person.getRights());
                            userRole.setInternalId(Client.newInternalId());
                            userRoles.add(userRole);
                            this.organizationCount++;
                            this.hasChanges = true;
                            // key by a copy of the rights so the person's rights object
                            // is not used as the map key
                            rightsToUserRoleMap.put(new Rights(person.getRights()), userRole);
                        }

                        person.setUserRole(userRole);

                        // get or create a corp pref, we might clone/mutate the user role
                        // by adding corp prefs for this user to the user role

                        CorporatePreferenceSet cps = person.getCorporatePreferences(true);
                        long corpLockId = cps != null ? cps.getInternalId() : -1;

                        // A role's internal lock records which corporate preference set it
                        // carries, with -1 meaning none. If the role carries a different set, one
                        // role is kept per pair of role id and set. A role that already has a
                        // non-zero lock is cloned instead of being changed.
                        if (userRole.getInternalLock() != corpLockId)
                        {
                            // The pair is built from getUserRoleId() read after the setUserRole
                            // call above, so it identifies the role just assigned.
                            Workspace.LongPair pair = new  Workspace.LongPair(
                                person.getUserRoleId(), corpLockId);

                            UserRoleObject cached = (UserRoleObject) userListMap.get(pair);
                            if (cached != null)
                            {
                                // we cloned a user role (of specific rights and lock) to store the corp pref
                                userRole = cached;
                            }
                            else
                            {
                                // check if we need to clone the user role object
                                if (userRole.getInternalLock() != 0)
                                {
                                    // clone!
                                    userRole = new UserRoleObject(userRole);
                                    userRoles.add(userRole);
                                    this.organizationCount++;
                                    this.hasChanges = true;
                                }

                                userRole.setInternalLock(corpLockId);
                                userListMap.put(pair, userRole);
                            }
                        }

                        person.setUserRole(userRole);
                    }
                }
            }

            // Workspaces are built from the collected roles only when at least one role was tied
            // to a corporate preference set. In that case the corporate preferences are locked;
            // otherwise this user's lock on them is released.
            if (!userListMap.isEmpty())
            {
                ViewPreferences csi = ViewPreferences.loadCorporate();

                NamedItemList corpPrefs = this.sandbox.getCorporatePrefs().getPreferenceList();

                Workspace.buildWorkspaces(getSandbox(), userListMap, csi, userRoles, corpPrefs);

                getSandbox().getCorporatePrefs().setLocked(true);
            }
            else
            {
                getSandbox().getCorporatePrefs().setMyLock(false);
            }
        }
        catch (Throwable e)
        {
            throw e;
        }
    }

    private void readOrganization(Node node)
    {
        if (node.getNodeType() == Node.ELEMENT_NODE
                && node.getNodeName().equalsIgnoreCase("Organization"))
        {
            LinkedNodeList nodeList = new LinkedNodeList();
            Organization result = null;
            Organization parentCat = null;
            // New organizations start with the root's access lists. This happens before the file
            // is read, so a root created later by this same import is not used as the source.
            Organization newOrg = new Organization(sandbox, 0);
            if (getSandbox().getRootOrganization() != null)
            {
                newOrg.copyAccessLists(getSandbox().getRootOrganization());
            }

            newOrg.getResourceReadLevel();

            Organization targetCat = newOrg;
            boolean isParent = false;
            boolean rootOrg = false;
            String errorMsg = "";
            String orgPath = "";
            String orgName = "";
            String pTag = "";
            Vector customFieldItems = new Vector();
            HashMap customFieldHashMap = null;
            AccessControlList permissionACL = null;
            AccessControlList resourceACL = null;
            AccessControlList costACL = null;
            AccessControlList documentACL = null;
            AccessControlList issueACL = null;
            DatedDoubleSlotList costs = new DatedDoubleSlotList();

            for (Node org = node.getFirstChild(); org != null; org = org.getNextSibling())
            {
                if (org.getNodeType() == Node.ELEMENT_NODE)
                {
                    String orgElement = org.getNodeName();
                    Node orgContent = org.getFirstChild();
                    String orgData = "";
                    if (orgContent != null)
                    {
                        if (orgContent.getNodeType() == Node.TEXT_NODE)
                        {
                            orgData = orgContent.getNodeValue();
                        }

                        // elements naming an organization field are kept and set after the loop
                        if (getSandbox().getOrganizationFields().findField(orgElement) != null)
                        {
                            XML.XMLDataItem item = new XML.XMLDataItem(orgElement, orgData);
                            nodeList.addLast2(item);

                            if (orgElement.equals("Name"))
                            {
                                orgName = orgData;
                            }
                            else if (orgElement.equals("ParentId"))
                            {
                                isParent = true;

                                // path of the parent organization
                                pTag = orgData;
                                parentCat = (Organization) organizationsByName.get(orgData);
                            }
                        }
                        else if (orgElement.equals("Costs"))
                        {
                            loadCosts(org, costs);
                        }
                        else if (orgElement.equals("ExtendedAttribute"))
                        {
                            XML.CustomFieldItem item = readExtendedAttribute(org);
                            if (item != null)
                                customFieldItems.add(item);
                        }
                        else if (orgElement.equals(("PermissionACL")))
                        {
                            permissionACL = readAccessControlList(org, "PermissionACL");
                        }
                        else if (orgElement.equals(("ResACL")))
                        {
                            resourceACL = readAccessControlList(org, "ResACL");
                        }
                        else if (orgElement.equals(("CostACL")))
                        {
                            costACL = readAccessControlList(org, "CostACL");
                        }
                        else if (orgElement.equals(("CollabACL")))
                        {
                            // CollabACL fills both the document ACL and the issue ACL with
                            // separate copies. A DocACL or IssueACL element that comes later in
                            // the file replaces its copy. One that comes earlier is overwritten by
                            // CollabACL.
                            AccessControlList collabACL = readAccessControlList(org, "CollabACL");
                            documentACL = new AccessControlList();
                            documentACL.copyFrom(collabACL);
                            issueACL = new AccessControlList();
                            issueACL.copyFrom(collabACL);
                        }
                        else if (orgElement.equals(("DocACL")))
                        {
                            documentACL = readAccessControlList(org, "DocACL");
                        }
                        else if (orgElement.equals(("IssueACL")))
                        {
                            issueACL = readAccessControlList(org, "IssueACL");
                        }
                    }
                }
            }

            // Builds the dotted path used as the key in organizationsByName. The parent path comes
            // first. With ParentId "Corp.Sales" and Name "East", the key is "Corp.Sales.East".
            // With no ParentId, the key is just the name.
            orgPath = (pTag.length() > 0) ? pTag + '.' + orgName : orgName;
            result = (Organization) organizationsByName.get(orgPath);

            // We can actually update the root organization if the name changes.
            if (isParent == false && result == null)
            {
                result = getSandbox().getRootOrganization();

                rootOrg = true;

                // Cannot have more than one root.
                if (organizationsByName.size() > 1)
                {
                    Object[] args =
                        { "Organization", result.getName(), orgName };
                    reportError(MessageFormat.format(messages.getString("Root_Org_Rename"), args));
                }
            }

            if (result != null)
            {
                targetCat = result;
            }

            // Field values are applied only after the whole element has been read. The target,
            // whether existing or new, is known only once both Name and ParentId are seen, and
            // those can come in any order.
            ExtIterator extd = nodeList.extIterator();
            extd.first();

            while (extd.hasNext())
            {
                // get data item
                XML.XMLDataItem dataItem =  (XML.XMLDataItem) extd.current();

                // given element name, find corresponding field
                Field taskField = getSandbox().getOrganizationFields().findField(dataItem.name);
                if (taskField != null)
                {
                    setFieldValue("Organization", taskField, targetCat, dataItem.name,
                                    dataItem.value);
                }

                extd.next();
            }

            if (costs.getSlotCount() > 0)
            {
                ((Organization)targetCat).setCosts(costs);
            }

            // import all custom fields
            for (int k = 0; k < customFieldItems.size(); ++k)
            {
                XML.CustomFieldItem item1 = (XML.CustomFieldItem) customFieldItems.elementAt(k);
                importCustomField("Organization", targetCat, item1);
            }

            if (result == null)
            {
                newOrg.setTemporaryId(nextTempId());

                String catName = orgPath;
                int index = orgPath.lastIndexOf('.');

                if (index >= 0 && pTag.length() > 0)
                {
                    // Strips the parent path and its dot to leave the leaf name. With orgPath
                    // "Corp.Sales.East" and pTag "Corp.Sales", the slice starts at index 11 and
                    // gives "East".
                    catName = orgPath.substring(pTag.length() + 1, orgPath.length());
                }

                newOrg.setName(catName);

                if (parentCat != null)
                {
                    parentCat.adoptChild((BasicHierarchicalCategory) newOrg);
                }
                else if (getSandbox().getRootOrganization() != null)
                {
                    // adopt if valid parent otherwise create new parent
                    if (isParent == false)
                    {
                        // update existing
                        Organization current = getSandbox().getRootOrganization();
                        current.copyFieldsFrom(newOrg);
                        current.setName(orgPath);
                        current.setTemporaryId(newOrg.getTemporaryId());
                        getSandbox().setRootOrganization(current);

                        current.setDBstate(3);
                    }
                    else
                    {
                        getSandbox().getRootOrganization().adoptChild((BasicHierarchicalCategory) newOrg);
                        newOrg.setDBstate(2);
                    }
                }
                else
                {
                    getSandbox().setRootOrganization(newOrg);
                    newOrg.setDBstate(2);
                }

                // add to active categories
                activeOrgs.put(orgPath, newOrg);
                costOrgsByName.put(orgPath, newOrg);
                organizationsByName.put(orgPath, newOrg);

                // keep the ACLs of the new organization
                if (aclMode > 0)
                {
                    XML.OrgACLs acls = new XML.OrgACLs(
                        permissionACL, resourceACL, costACL, documentACL, issueACL);
                    customFieldMap.put(orgPath, acls);
                }

                if (log.isDebugEnabled())
                {
                    log.debug("Import XML <Organization> : " + newOrg.getName());
                }

                errorCount2++;
            }
            else
            {
                // keep the ACLs of the existing organization
                if (aclMode == 2)
                {
                    XML.OrgACLs acls = new XML.OrgACLs(
                        permissionACL, resourceACL, costACL, documentACL, issueACL);
                    customFieldMap.put(result.getPath(), acls);
                }

                // Mark as updated.
                result.setDBstate(3);

                // The root organization is a special case.
                if (rootOrg)
                {
                    // The root may have been renamed by the field values, so the maps keyed by
                    // path are rebuilt.
                    buildOrgMaps();
                }

                if (log.isDebugEnabled())
                {
                    log.debug("Import XML <Organization update> : " + result.getName());
                }

                errorCount2++;
            }
        }
    }


    private void readJobClass(Node node)
    {
        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase("JobClass"))
        {
            LinkedNodeList nodeList = new LinkedNodeList();
            JobClassification newJobClass = new JobClassification(sandbox, 0);
            JobClassification result = null;
            JobClassification parentCat = null;
            boolean isParent = false;
            String pTag = "";
            String orgName = "";
            String jcPath = "";
            JobClassification targetCat = newJobClass;

            // custom field items read from ExtendedAttribute elements
            Vector customFieldItems = new Vector();
            HashMap customFieldHashMap = null;
            DatedDoubleSlotList costs = new DatedDoubleSlotList();

            for (Node jobClass = node.getFirstChild(); jobClass != null; jobClass = jobClass.getNextSibling())
            {
                if (jobClass.getNodeType() == Node.ELEMENT_NODE)
                {
                    String jcElement = jobClass.getNodeName();
                    Node jcContent = jobClass.getFirstChild();
                    if (jcContent != null)
                    {
                        String jcData = "";
                        if (jcContent.getNodeType() == Node.TEXT_NODE)
                        {
                            jcData = jcContent.getNodeValue();
                        }

                        if (getSandbox().getJobClassFields().findField(jcElement) != null)
                        {
                            // save values
                            XML.XMLDataItem item = new XML.XMLDataItem(jcElement, jcData);
                            nodeList.addLast2(item);

                            if (jcElement.equals("Name"))
                            {
                                orgName = jcData;
                            }
                            else if (jcElement.equals("ParentId"))
                            {
                                isParent = true;

                                // path of the parent job classification
                                parentCat = getSandbox().findJobClassification(jcData);
                                pTag = jcData;
                            }
                        }
                        else if (jcElement.equals("Costs"))
                        {
                            loadCosts(jobClass, costs);
                        }

                        // read custom field item
                        else if (jcElement.equals("ExtendedAttribute"))
                        {
                            XML.CustomFieldItem item = readExtendedAttribute(jobClass);
                            if (item != null)
                            {
                                customFieldItems.add(item);
                            }
                        }
                    }
                }
            }

            jcPath = (pTag.length() > 0) ? pTag + '.' + orgName : orgName;
            result = getSandbox().findJobClassification(jcPath);
            // A job class with no ParentId that is not found by name writes its fields onto the
            // root job classification, and the root's DB state is set to 3.
            if (isParent == false && result == null)
            {
                result = getSandbox().getRootJobClassification();
            }

            if (result != null)
            {
                targetCat = result;
            }

            ExtIterator extd = nodeList.extIterator();
            extd.first();

            while (extd.hasNext())
            {
                XML.XMLDataItem dataItem =  (XML.XMLDataItem) extd.current();
                Field taskField = getSandbox().getJobClassFields().findField(dataItem.name);

                if (taskField != null)
                {
                    setFieldValue("JobClass", taskField, targetCat, dataItem.name,
                                    dataItem.value);
                }

                extd.next();
            }

            if (costs.getSlotCount() > 0)
            {
                ((JobClassification)targetCat).setCosts(costs);
            }

            // import all custom fields
            for (int k = 0; k < customFieldItems.size(); ++k)
            {
                XML.CustomFieldItem item1 = (XML.CustomFieldItem) customFieldItems.elementAt(k);
                importCustomField("JobClass", targetCat, item1);
            }

            if (result == null)
            {
                newJobClass.setTemporaryId(nextTempId());

                // A ParentId that does not resolve falls through to the root, so the new class
                // becomes a child of the root instead of being dropped.
                if (parentCat != null)
                {
                    parentCat.adoptChild(newJobClass);
                }
                else if (getSandbox().getRootJobClassification() != null)
                {
                    // adopt if valid parent otherwise create new parent
                    if (isParent == false)
                    {
                        newJobClass = getSandbox().getRootJobClassification();
                        newJobClass.setName(orgName);
                        getSandbox().setRootJobClassification(newJobClass);
                        newJobClass.setDBstate(3);
                    }
                    else
                    {
                        getSandbox().getRootJobClassification().adoptChild(newJobClass);
                        newJobClass.setDBstate(2);
                    }
                }
                else
                {
                    getSandbox().setRootJobClassification(newJobClass);
                    newJobClass.setDBstate(2);
                }

                if (log.isDebugEnabled())
                {
                    log.debug("Import XML <JobClass> : " + newJobClass.getName());
                }
                costCategoryCount++;
            }
            else
            {
                result.setDBstate(3);

                if (log.isDebugEnabled())
                {
                    log.debug("Import XML <JobClass update> : " + result.getName());
                }
                costCategoryCount++;
            }
        }
    }

}
