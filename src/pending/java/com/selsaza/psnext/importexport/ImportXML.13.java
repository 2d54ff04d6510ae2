package com.selsaza.psnext.importexport;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.fieldengine.DatedDoubleSlot;
import com.selsaza.psnext.fieldengine.DatedDoubleSlotList;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.DefaultUnit;
import com.selsaza.psnext.framework.DefaultUnitGroup;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.Unit;
import com.selsaza.psnext.framework.UnitGroup;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.Version;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.PersonName;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotLinkedList;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.WorkerThreadManager;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;
import org.w3c.dom.Node;

// Imports resources, cost items and their related data from an XML document into a sandbox.
public class ImportXML  implements WorkerThreadManager.Worker 
{
    public static ResourceBundle messages = ExtResourceBundle.forBaseName("importexport.ImportXML");

    private TimeScale primaryTimeScale = TimeScale.day;
    private TimeScale secondaryTimeScale = TimeScale.hour;

    private static Log log = Log.getLog(ImportXML.class);

    private WorkerThreadManager workerThreadManager = null;

    private Sandbox sandbox;

    public LinkedNodeList nodeList = new LinkedNodeList<>();
    public LinkedNodeList items = new LinkedNodeList<>();
  
    private int errorCount2=0;
    private int organizationCount = 0;
    private int skippedCount = 0;
    private int userCount = 0;
    private int projectCount = 0;
    private int pendingCount = 0;
    private int costCount = 0;
    private int calendarCount = 0;
    private int skippedCount2 = 0;
    private int taskCount = 0;
    private int dependencyCount = 0;
    private int errorCount3 = 0;
    private int extendedAttributeCount = 0;
    private int baselineCount = 0;

    private boolean indexResources = true;
    private boolean ignoreErrors = false;
    private boolean allowDefaults = true;
    private boolean inExtendedAttributes = false;
    private boolean costFieldsEnabled = false;
    private boolean importResources = false;

    private boolean criticalPathDeferred = false;
    private boolean calendarsImported2 = false;
    private boolean optionFlag = false;
    private boolean ignoreUnknownFields = false;
    
    public Version version;
    private boolean forceFlush = false;
    public long defaultOrgId = -1;

    private HashMap assignmentMap = new HashMap();
    private HashMap importedByUid = new HashMap();
    private HashMap assignmentMap2 = null;
    private HashMap calendarUidMap = null;
    private HashMap resourcesByName = null;
    private HashMap organizationsByName = null;
    private int maxId = 1;

    private HashMap fieldRegistry = null;
    private HashMap resourcesByName2 = null;
    private HashMap costFieldLookup = null;
    private HashMap activeOrgs = null;
    private HashMap costOrgsByName = null;
    private Organization defaultResourceOrg = null;
    private Organization defaultCostItemOrg = null;


    /**
     * Reads one <Resource> element and adds it to the sandbox, either as a Cost (expense or
     * material) or as a LaborResource. Non-element nodes and elements with another name are
     * ignored. Malformed numbers in Type, PSType, MaxUnits, DefaultRate or CalendarUID are not
     * caught here and propagate to the caller. Only UID has its parse error swallowed.
     */
    private void importResource(Node resourceNode)
        throws Throwable
    {
        if (resourceNode.getNodeType() == Node.ELEMENT_NODE)
        {
            // deal with resources
            if (resourceNode.getNodeName().equalsIgnoreCase("Resource"))
            {
                LinkedNodeList textNodes = new LinkedNodeList<>();

                String key = null;

                UnitGroup unitGroup = null;

                LaborResource rs = null;

                rs = new LaborResource(getSandbox(), -1L, defaultOrgId);
                rs.setVersion(1);
                LaborResource myRow = rs;
                String orgName = "";
                Organization defaultOrg = null;
                LinkedNodeList laborResourceSkills = new LinkedNodeList<>();
                      
                DatedDoubleSlotList rsAvailability = new DatedDoubleSlotList();

                DatedDoubleSlotList costRates = new DatedDoubleSlotList();

                SlotLinkedList rates = new SlotLinkedList();

                String unitGroupName = "";
                String units = "";
                String groupName = "";
                String materialLabel = "";
                String roundTo = "";
                String baseCalendarName = "";
                String workScheduleName = "";
                String resourceName = "";
                String code = "";
                String defaultRateValue = "";
                String standardRateValue = "";
                String maxUnitsValue = "";
                String firstName = "";
                String middleName = "";
                String lastName = "";

                XML.XMLDataItem xmlDataItem1 = null;
                XML.XMLDataItem xmlDataItem2 = null;
                XML.XMLDataItem xmlDataItem3 = null;
                XML.XMLDataItem xmlDataItem4 = null;

                int calendarUid = -1;
                int uid = -1;
                int oldtype = -1;
                int type = -1;

                double defaultRate = 1;
                double standardRate = 0.0;
                double maxUnits = 0;

                boolean fromMaterial = false;
                int isChildCost = 0;

                Vector extendedAttributes = new Vector();

                for (Node node1 = resourceNode.getFirstChild(); node1 != null; node1 = node1.getNextSibling())
                {
                    if (node1.getNodeType() == Node.ELEMENT_NODE)
                    {
                        key = node1.getNodeName();    
                        Node vnode = node1.getFirstChild();
                        
                        if (vnode != null)
                        {
                            String myValue = "";
                            if (vnode.getNodeType() == Node.TEXT_NODE)
                            {                           
                                myValue = vnode.getNodeValue();
                            }

                            Field field = getSandbox().getResourceFields().getField(key);
                            Field costField = getSandbox().getCostFields().getField(key);

                            if (field != null)
                            {
                                 if(key.equals("FirstName"))
                                {
                                    firstName = myValue;
                                    xmlDataItem1 = new XML.XMLDataItem(key, myValue);
                                } 
                                else if(key.equals("MiddleName"))
                                {
                                    middleName = myValue;
                                    xmlDataItem2 = new XML.XMLDataItem(key, myValue);
                                } 
                                else if(key.equals("LastName"))
                                {
                                    lastName = myValue;
                                    xmlDataItem3 = new XML.XMLDataItem(key, myValue);
                                }                               
                                else if(key.equals("Name"))
                                {
                                    resourceName = myValue;
                                    xmlDataItem4 = new XML.XMLDataItem(key, myValue);
                                } 
                                else
                                {
                                    textNodes.addLast(new XML.XMLDataItem(key, myValue));
                                }
                            }
                            else
                            {
                               // Child elements are read in document order. Once a Type other than
                               // "0" or a PSType of 1 has set isChildCost, later cost-only fields
                               // are no longer collected for the cost path. Elements that come
                               // before Type are still collected.
                               if (isChildCost == 0 && costField != null)
                               {
                                   //this is a Expense/Material
                                   fromMaterial = true;

                                   if(key.equals("Name"))
                                   { 
                                       resourceName= myValue;
                                   }

                                   textNodes.addLast(new XML.XMLDataItem(key, myValue));
                           
                                   if(key.equals("UnitGroup"))
                                   {
                                       unitGroupName = myValue;
                                       unitGroup = this.sandbox.findUnitGroup(unitGroupName);

                                       if (unitGroup == null && costFieldsEnabled)
                                       {
                                            Object[] args2 = { "Resource", "UnitGroup", unitGroupName, resourceName };
                                            reportError(MessageFormat.format(messages.getString("Invalid_Unit_Group"), args2));
                                       }
                                    } 
                                    else if(key.equals("RoundTo"))
                                    {
                                        roundTo = myValue;
                                    } 
                                    else if(key.equals("DisplayUnit"))
                                    {
                                        units = myValue;

                                        if (unitGroup != null)
                                        {
                                            if ((unitGroup.findUnit(units)) == null && costFieldsEnabled)
                                            {
                                                Object[] args2 = { "Resource", "DisplayUnit", units, resourceName };
                                                reportError(MessageFormat.format(messages.getString("Invalid_Display_Unit"), args2));
                                            }
                                        }
                                    } 
                                    else if(key.equals("MaterialLabel"))
                                    {
                                        materialLabel = myValue;
                                    } 
                                    else if(key.equals("Group"))
                                    {
                                        groupName = myValue;
                                    }
                               }
                           }

                           if (key.equals("Name"))
                           {
                               resourceName = myValue;
                           } 
                           else if (!key.equals("ID"))    
                           {    
                                if(key.equals("Code"))
                                {
                                    // Code is only honoured when forceFlush is set. Otherwise code
                                    // stays empty, and matching against existing rows falls back
                                    // to the name.
                                    if (forceFlush)
                                    {
                                        code = myValue;
                                    }
                                } 
                                else if(key.equals("Type"))
                                {
                                   // Type "0" marks an expense or material. Any other value marks
                                   // a labor resource and stops later cost-only fields from being
                                   // treated as material data.
                                   type = Integer.parseInt(myValue);

                                   fromMaterial = myValue.equals("0");
                                   if (!fromMaterial)
                                   {
                                       isChildCost = 1;
                                   }
                                } 
                                else if(key.compareToIgnoreCase("PSType") == 0)
                                {
                                    // PSType overrides Type: 1 means labor resource and anything
                                    // else means cost. It also resets isChildCost back to 0 for
                                    // cost rows, so it can undo an earlier Type.
                                    oldtype = Integer.parseInt(myValue);

                                    if(oldtype == 1)
                                    {
                                        fromMaterial = false;
                                    } 
                                    else
                                    {
                                        fromMaterial = true;
                                    }

                                    if (!fromMaterial)
                                    {
                                        isChildCost = 1;
                                    } 
                                    else
                                    {
                                        isChildCost = 0;
                                    }
                                } 
                                else if(key.equals("UID"))
                                {
                                    try
                                    {
                                       uid = Integer.parseInt(myValue);

                                       if (uid == 0)
                                       {
                                            // A UID of 0 drops the whole element before anything
                                            // is added or counted. If UID cannot be parsed, uid
                                            // stays -1 and the element is still imported.
                                            return;
                                       }
                                    }
                                    catch (NumberFormatException ex)
                                    {
                                        // ignore this error
                                    }
                                } 
                                else if(key.equals("Organization"))
                                {
                                    orgName = myValue;
                                } 
                                else if(key.equals("JobClass"))
                                {
                                    JobClassification jobClass = getSandbox().findJobClassification(myValue);

                                    if(jobClass != null )
                                    {
                                        rs.setJobClassification(jobClass);
                                    } 
                                    else if (importResources)
                                    {
                                        Object[] args2 = { "Resource", key, myValue, resourceName };
                                        reportError(MessageFormat.format(messages.getString("Data_Error"), args2));
                                    }
                                } 
                                else if(key.equals("Skill"))
                                {
                                    Skill skill = getSandbox().findSkill(myValue);
                                    if (skill != null)
                                    { 
                                        laborResourceSkills.add(skill);
                                    } 
                                    else if (importResources)
                                    {
                                        Object[] args2 = { "Resource", key, myValue, resourceName };
                                        reportError(MessageFormat.format(messages.getString("Data_Error"), args2));
                                    }
                                } 
                                else if(key.equals("MaxUnits"))
                                {
                                    maxUnitsValue = myValue;

                                    maxUnits = Double.parseDouble(maxUnitsValue);
                                } 
                                else if(key.equals("AvailabilityPeriods"))
                                {
                                    double factor2 = 1;

                                    // For cost rows with a non-time display unit, availability is
                                    // scaled by the day tick length. Time-based units keep a
                                    // factor of 1.
                                    if (isChildCost == 0 && costFieldsEnabled)
                                    {
                                        if (unitGroupName.length() > 0)
                                        {
                                            unitGroup = this.sandbox.findUnitGroup(unitGroupName);

                                            if (unitGroup != null)
                                            {
                                                Unit unit = unitGroup.findUnit(units);
                                                if (unit != null && !(unit instanceof TimeScale))
                                                {
                                                    factor2 = TimeScale.day.getTickLength();
                                                }
                                            }
                                        } 
                                        else if (oldtype > -1 && type == 1)
                                        {
                                            // Legacy rows (PSType given and Type 1) without a unit
                                            // group fall back to the sandbox group with id -10,
                                            // keeping factor 1.
                                            unitGroup = this.sandbox.getUnitGroup(-10L);
                                        }
                                        else
                                        {
                                            factor2 = TimeScale.day.getTickLength();
                                        }
                                    }

                                    rsAvailability = readAvailabilityPeriods(node1, fromMaterial, factor2);
                                } 
                                else if (isChildCost == 0 && key.equals("StandardRate"))
                                {
                                    standardRateValue = myValue;

                                    FieldCostData costdata = new FieldCostData(this.sandbox);

                                    costdata.parse(myValue, StaticContainer.getCurrentContainer().altCostFormat);
                                    standardRate = costdata.getValue();
                                } 
                                else if(key.equals("Rates"))
                                {
                                    double factor2 = 1;

                                    if (isChildCost == 0 && costFieldsEnabled)
                                    {
                                        if (unitGroupName.length() > 0)
                                        {
                                            unitGroup = this.sandbox.findUnitGroup(unitGroupName);

                                            if (unitGroup != null)
                                            {
                                                Unit unit = unitGroup.findUnit(units);
                                                // Rates use the hour tick length when the display
                                                // unit is a TimeScale. This is the opposite test
                                                // from AvailabilityPeriods and DefaultRate, which
                                                // scale non-time units by the day tick length.
                                                if (unit != null && unit instanceof TimeScale)
                                                {
                                                    factor2 = TimeScale.hour.getTickLength();
                                                }
                                            }
                                        } 
                                        else if (oldtype > -1 && type == 1)
                                        {
                                            unitGroup = this.sandbox.getUnitGroup(-10L);
                                            factor2 = (TimeScale.hour).getTickLength();
                                        }
                                    }                             
                                    loadRates(node1, costRates, rates, fromMaterial, factor2);

                                } 
                                else if(key.equals("DefaultRate"))
                                {
                                    double factor2 = 1;

                                    if (isChildCost == 0 && costFieldsEnabled)
                                    {
                                        if (unitGroupName.length() > 0)
                                        {
                                            unitGroup = this.sandbox.findUnitGroup(unitGroupName);

                                            if (unitGroup != null)
                                            {
                                                Unit unit = unitGroup.findUnit(units);
                                                if (unit != null && !(unit instanceof TimeScale))
                                                {
                                                    factor2 = TimeScale.day.getTickLength();
                                                }
                                            }
                                        } 
                                        else if (oldtype > -1 && type == 1)
                                        {
                                            unitGroup = this.sandbox.getUnitGroup(-10L);
                                        }
                                        else
                                        {
                                            factor2 = TimeScale.day.getTickLength();
                                        }
                                    }

                                    defaultRateValue = myValue;
                                    defaultRate = Double.parseDouble(defaultRateValue);
                                    // Only materials are rescaled. For example, a DefaultRate of
                                    // 10 with a factor equal to the day tick length becomes 10
                                    // divided by that tick length. Labor resources keep the raw
                                    // value.
                                    if (fromMaterial)
                                    {
                                        defaultRate /= factor2;
                                    }
                                }
                                else if(key.equals("WorkSchedule"))
                                {
                                   workScheduleName = myValue;
                                } 
                                else if(key.equals("CalendarUID"))
                                {
                                   calendarUid = Integer.parseInt(myValue);
                                } 
                                else if(key.equals("ExtendedAttribute"))
                                {
                                    XML.CustomFieldItem xmlCustomFieldItem = readExtendedAttribute(node1);
                                    if (xmlCustomFieldItem != null)
                                    {
                                        extendedAttributes.add(xmlCustomFieldItem);
                                    }
                                } 
                            }
                        }
                    }
                }
              
                // The type decision uses PSType when present (1 means resource) and otherwise Type
                // (0 means cost). With neither element, type stays -1 and the row becomes a
                // resource.
                boolean isCost = false;

                if (oldtype > -1)       
                {
                    if (oldtype == 1)
                    {
                        isCost = false;
                    
                    } 
                    else
                    {
                        isCost = true;
                    } 
                } 
                else
                {
                    if (type == 0)
                    {
                        isCost = true;
                    } 
                    else
                    {
                        isCost = false;
                    }
                } 

                // Rows of a kind that is not enabled are dropped silently, with no error and no
                // count.
                if (!isCost && !importResources)
                {
                    return;
                    
                }
                else if (isCost && !costFieldsEnabled)
                {
                    return;
                } 

                boolean needDefaultOrg = true;

                if (orgName.length() > 0) // Was org specified in the import file?
                {
                    Organization org;

                    if (isCost) 
                    {

                      org = (Organization) costOrgsByName.get(orgName);
                    }
                    else
                    {
                      org = (Organization) activeOrgs.get(orgName);
                    }
                   
                     // organizationsByName covers all organizations, while activeOrgs and
                     // costOrgsByName hold only those usable for the row's kind. A name found only
                     // in the full map is rejected outright instead of falling back to the default
                     // organization.
                     Organization org2 = (Organization) organizationsByName.get(orgName);
                                 

                    if (org != null)
                    {
                        // Is the org valid, and does the user have appropriate write access to add this resource in the org
                        rs.setOrganization(org, defaultOrgId); 
                        needDefaultOrg = false;
                    } 
                    else if (org2 != null)
                    {

                        Object[] args2 = {"Resource", "Organization", orgName, resourceName};
                        String message = MessageFormat.format(messages.getString("Invalid_Res_Org"), args2);
                        log.warn("Import XML *FAILED* <Resource> : " + resourceName + "  No access to org: " + orgName);
                        reportError(message);
                        return;
                    }

                    // An organization name that is unknown everywhere falls back to the kind's
                    // default organization, and this is reported as a message. If no default
                    // exists, the organization set when rs was constructed stays.
                    if (needDefaultOrg)
                    {
                        // Not found, so use the default organization
                        if (!isCost && defaultResourceOrg != null)
                        {
                            org = defaultResourceOrg;
                        } 
                        else if (isCost && defaultCostItemOrg != null)
                        {
                            org = defaultCostItemOrg;
                        }

                        if (org != null)
                        {
                            rs.setOrganization(org, defaultOrgId); 

                            // add a message for this case;
                             Object[] args2 = {"Resource", resourceName, org.getOrgName() };
                            String verbose2 = MessageFormat.format(messages.getString("Added_User_Org"), args2);

                                if (log.isDebugEnabled())
                                {
                                   log.debug("Import XML <Resource> : " + resourceName + ", set to default org: " + org.getOrgName());
                                }

                                reportError(verbose2);

                        }
                    }

                } 
                else
                {
                    // Without an Organization element, the default organization for the row's kind
                    // is used when one is configured, and nothing is reported.
                    if (!isCost && defaultResourceOrg != null)
                    {
                        defaultOrg = defaultResourceOrg;
                        
                    } 
                    else if (isCost && defaultCostItemOrg != null)
                    {
                        defaultOrg = defaultCostItemOrg;
                    }

                    
                    if (defaultOrg != null)
                    {
                        rs.setOrganization(defaultOrg, defaultOrgId);

                        if (log.isDebugEnabled())
                        {
                             log.debug("Import XML <Resource> : " + resourceName + ", set to default org: " + defaultOrg.getOrgName());
                        }
                    }
                }

                if (isCost ) 
                {
                    Cost cost = new Cost(getSandbox(), -1L, defaultOrgId);
                    cost.setVersion(1);
           
                    Cost costChk = null;
                    
                    // An existing cost is matched by code first and by name only when no code was
                    // given. Its data is copied into a fresh Cost object, so imported fields
                    // overwrite the copy.
                    if (code.length() > 0)
                    {
                        costChk = getSandbox().getCostList().findByCode(code);
                    } 
                    else if (resourceName.length() > 0)
                    {                        
                        costChk = getSandbox().getCostList().findByName(resourceName);
                    }

                    if (costChk != null)
                    {
                        cost.copyFrom(costChk);

                        // DBstate 2 is the state this method gives to newly created rows. Keeping
                        // it stops an unsaved match from being treated as an update.
                        if (costChk.getDBstate() == 2)
                        {
                            cost.setDBstate(2);
                        }
                    }


                    cost.setName(getSandbox(), resourceName);
                    cost.setOrganization(defaultOrgId, rs.getOrganization());

                    ExtIterator iterator = textNodes.extIterator();

                    iterator.reset();

                    while (iterator.hasNext())
                    {
                        XML.XMLDataItem xmlDataItem = (XML.XMLDataItem) iterator.current();

                        Field field = getSandbox().getCostFields().getField(xmlDataItem.key);

                        if (field != null)
                        {
                            setFieldValue("Cost", field, cost, xmlDataItem.key, xmlDataItem.value); 
                        }
                        iterator.next();
                    }


                    // Legacy labor-style rows (PSType given, Type 1) get open-ended slots covering
                    // 0 up to the fixed end value. These are built from StandardRate (converted
                    // per hour tick) and MaxUnits, but only when no explicit Rates or
                    // AvailabilityPeriods were read.
                    if (oldtype > -1 && type == 1)
                    {
                        if (costChk != null && unitGroupName.length() == 0)
                        {
                            unitGroupName = this.sandbox.getUnitGroup(-10L).getName();
                            cost.setUnitGroupName(unitGroupName);
                        }

                        if (costRates.count() == 0 && standardRateValue.length() > 0)
                        {
                            double val = standardRate / (TimeScale.hour).getTickLength();
                            costRates.addSlot(new DatedDoubleSlot(0L, 4102387200000L, val));
                        }

                        if (rsAvailability.count() == 0 && maxUnitsValue.length() > 0)
                        {
                            rsAvailability.addSlot(new DatedDoubleSlot(0L, 4102387200000L, maxUnits));
                        }
                    }

                    // Builds a unit group from Group and MaterialLabel when no UnitGroup was
                    // given. For example, Group "" and label "Bag" give group "Bag UnitGroup" with
                    // unit "Bag". Group "Paint" and label "" give group "Paint" with unit "Paint
                    // Unit".
                    if (unitGroupName.length() == 0 && (groupName.length() > 0 || materialLabel.length() > 0))
                    {
                         String groupString = groupName.length() > 0 ? groupName : materialLabel + " UnitGroup";
                         String unitString = materialLabel.length() > 0 ? materialLabel : groupString + " Unit";

                        UnitGroup group = this.sandbox.findUnitGroup(groupString);

                        DefaultUnit defaultUnit = null;

                        if (group == null)
                        {
                            defaultUnit = new DefaultUnit(this.nextTempId(), unitString, "", 1.0, "");
                            DefaultUnitGroup newGroup = new DefaultUnitGroup(this.nextTempId(), groupString, false);

                            // A group created here is new (state 2) and counted in skippedCount2.
                            newGroup.setDBstate(2);
                            newGroup.addUnit(defaultUnit, true);

                            getSandbox().addUnitGroup(newGroup, true);
                            this.skippedCount2++;
                        } 
                        else if (group.findUnit(unitString) == null)
                        {
                            defaultUnit = new DefaultUnit(this.nextTempId(), unitString, "", 1.0, "");
                            // A unit added to an existing group marks that group as changed (3),
                            // unless the group is itself new in this import.
                            if (((DefaultUnitGroup) group).getDBstate() != 2)
                            {
                                ((DefaultUnitGroup) group).setDBstate(3);
                            }
                            group.addUnit(defaultUnit, true);
                        }
                        cost.setUnitGroupName(groupString);
                        cost.setDisplayUnitName(unitString);
                        cost.setMaterialLabel(unitString);
                    }


                    if (rsAvailability.count() > 0)
                    {
                        cost.setAvailability(rsAvailability);
                    }                    
                
                    // Only the first slot of the parsed Rates list becomes the standard rate. The
                    // dated list from the same Rates element is stored separately through
                    // setRates.
                    if (rates.count() > 0)
                    {
                        cost.setStandardRate(new FieldCostData(this.sandbox, ((DatedDoubleSlot) rates.first()).getValue()));
                    }                     
                    if (costRates.count() > 0)
                    {
                        cost.setRates(costRates);
                    }                                        


                    if (defaultRateValue.length() > 0)
                    {
                        cost.setDefaultRate(defaultRate);                
                    } 

                    for (int index = 0; index < extendedAttributes.size(); index++)
                    {
                        importCustomField("Cost", cost, (XML.CustomFieldItem)
                        extendedAttributes.elementAt(index));
                    }                                        

                      
                    // CalendarUID is used only when no WorkSchedule name was given. It is resolved
                    // to a name through the container's viewMap, and the lookup may return null.
                    if (workScheduleName.length() == 0)
                    {
                        if (calendarUid != -1)
                        {

                          workScheduleName = (String) StaticContainer.getCurrentContainer().viewMap.get(new Integer(calendarUid));
                        }
                    }
                    

                    if (workScheduleName != null && workScheduleName.length() > 0)
                    {
                        WorkSchedule workCal = (WorkSchedule) StaticContainer.getCurrentContainer().rowMap.get(workScheduleName);
                        Integer baseCalUid = (Integer) assignmentMap.get(workScheduleName);

                        WorkSchedule baseCal = null;

                         // A base calendar is applied only when the work schedule has a recorded
                         // base UID. If that base cannot be found, the error is reported and the
                         // cost keeps its calendar unchanged.
                         if (baseCalUid != null)
                        {
                            int baseUid = baseCalUid;
                            baseCalendarName = (String) StaticContainer.getCurrentContainer().viewMap.get(new Integer(baseUid));
                            baseCal = (WorkSchedule) StaticContainer.getCurrentContainer().columnMap.get(baseCalendarName);
                            if (baseCal == null)
                            {

                                Object[] args2 = {"Resource", rs.getFullName(), baseCalendarName};
                                String message = MessageFormat.format(messages.getString("Invalid_Res_BaseCalendar"), args2);
                                log.warn("Import XML *ERROR* <Resource> Res: " + rs.getFullName() + "  Base Calendar not found: " + baseCalendarName);
                                reportError(message);

                            }
                            else
                            {
                                cost.getCalendar().getWorkSchedule().copyFrom(workCal);
                                cost.getCalendar().setBaseCalendar(baseCal);
                            }

                        }  
                        else if (costChk != null)
                        {

                            baseCal = costChk.getCalendar().getBaseCalendar();
                            workCal = costChk.getCalendar().getWorkSchedule();
                            cost.getCalendar().getWorkSchedule().copyFrom(workCal);
                            cost.getCalendar().setBaseCalendar(baseCal);

                        } 
                    }
                 

                    // An existing cost is updated in place only when its current organization is
                    // usable for costs. Its linked id, code and internal version are kept so the
                    // row maps onto the stored record.
                    if (costChk != null)
                    { 
                        Organization org3 = costChk.getOrganization();

                        String orgNameAlt = org3.getOrgName();

                        Organization org2 = (Organization) costOrgsByName.get(orgNameAlt);

                        if (org2 != null)
                        {
       
                             cost.setLinkedId(costChk.getInternalID());
                              cost.setCode(costChk.getCode());

                            if (cost.getDBstate() != 2)
                            {
                                cost.setDBstate(3);
                            }

                            cost.setInternalVersion(costChk.getInternalVersion());
                        } 
                        else
                        {
                            Object[] args2 = {"Resource", "Organization", orgNameAlt, cost.getDisplayName()};
                            String message = MessageFormat.format(messages.getString("Invalid_Cost_CurOrg"), args2);
                            log.warn("Import XML *ERROR* <Resource> : " + cost.getDisplayName() + "  No access to org: " + orgNameAlt);

                                                       
                            // Maps the UID to the existing cost so later references from this file
                            // resolve to it.
                            importedByUid.put(new Integer(uid), costChk);
                            
                            reportError(message);

                        }
                    } 
                    else
                    {
                        // A new cost gets a temporary negative-range id from nextTempId, and a
                        // code made unique against existing ones.
                        cost.setLinkedId(nextTempId()); 
                        makeUniqueCostId(code, cost);

                        cost.setDBstate(2);
                    }

                    if (log.isDebugEnabled())
                    {
                         log.debug("Import XML <Resource> : " + cost.getDisplayName());
                    }

                    //cost item count
                    this.costCount++;

                    this.sandbox.addCost(cost);
                    // Later elements of the file refer to rows by UID, so this mapping must be
                    // made after the row is final.
                    importedByUid.put(new Integer(uid), cost);
                              
                } 
                else
                {
                    // Person name parts take precedence over Name. When any part is present, the
                    // parts are re-queued at the front of textNodes, since the Name branch alone
                    // would not set them. After the addFirst calls, the order is last, middle,
                    // then first name.
                    if(firstName.length() > 0 || middleName.length() > 0 || lastName.length() > 0)
                    {
                        rs.getPerson().setName(new PersonName(firstName,middleName,lastName));
                        if (xmlDataItem1 != null)
                        {
                            textNodes.addFirst(xmlDataItem1);
                        }

                        if (xmlDataItem2 != null)
                        {
                            textNodes.addFirst(xmlDataItem2);
                        }

                        if (xmlDataItem3 != null)
                        { 
                            textNodes.addFirst(xmlDataItem3);
                        }
                    } 
                    else if(resourceName.length() > 0)
                    {
                        setFieldValue("Resource", getSandbox().getResourceFields().getField("Name"),
                        myRow, "Name", resourceName);

                        if (xmlDataItem4 != null)
                        { 
                            textNodes.addFirst(xmlDataItem4);
                        }
                    }

                     String rsName = rs.getFullName();
                     LaborResource chkRs = null;
                     
                    // An existing resource is matched by code when one is given. Otherwise it is
                    // matched by full name, and only to a stored row (internal id not negative)
                    // whose full name matches exactly.
                    if (code.length() > 0)
                    {
                        chkRs = (LaborResource) fieldRegistry.get(code);
                    } 
                    else if (rsName.length() > 0)
                    {
                        chkRs = (LaborResource) resourcesByName.get(rsName);

                        if (chkRs != null)
                        {
                            if (chkRs.getInternalId() < 0)
                            {
                                chkRs = null;
                            } 

                            else if (!chkRs.getFullName().equals(rsName))
                            {
                                chkRs = null;                                 
                            }
                        }
                   }

                    long internalID = -1;
                    User user = null;


                    if (chkRs == null)
                    {
                        // Without a matching resource, a user is looked up by code, or by name
                        // when there is a current user. A name match counts only if the full name
                        // is identical.
                        if (code.length() > 0) 
                        {   
                            user = (User) assignmentMap2.get(code);

                            if (code.equals("ADMIN"))
                            {
                                // The ADMIN code must always resolve to a user. Verify.check fails
                                // the import otherwise.
                                Verify.check(user != null, "ADMIN user not found!");
                            }

                             if(user != null)
                            {
                                internalID = user.getInternalID();
                            }                               
                        }                                   
                        else
                        {
                            if (user == null && getSandbox().getCurrentUser() != null)
                            {
                                 user = (User) calendarUidMap.get(rsName);

                                    if (user != null)
                                    {
                                        internalID = user.getInternalID();

                                        // a matching duplicate user must have same id AND name

                                        if (!user.getFullName().equals(rsName))
                                        {
                                            user = null;
                                            internalID = -1;
                                        }
                                    }
                            }
                         }


                    }

                    if (chkRs != null)
                    {
                        rs.copyFrom(chkRs);
                    } 
                    else
                    {
                        if (user != null)
                        {
                            rs.getPerson().linkTo(user.getPerson());
                        }
                    }

                    // Name parts are cleared after any copy from an existing row. The queued name
                    // items then rebuild the name from the file alone, so stale parts from the
                    // matched row do not survive.
                    rs.getPerson().setFirstName(this.sandbox, "");
                    rs.getPerson().setMiddleName(this.sandbox, "");
                    rs.getPerson().setLastName(this.sandbox, "");

                    ExtIterator iterator = textNodes.extIterator();

                    iterator.reset();

                    while (iterator.hasNext())
                    {
                        XML.XMLDataItem xmlDataItem = (XML.XMLDataItem) iterator.current();

                        Field field = getSandbox().getResourceFields().getField(xmlDataItem.key);

                        if (field != null)
                        {
                            setFieldValue("Resource", field, myRow, xmlDataItem.key, xmlDataItem.value);
                        }
                       
                        iterator.next();

                    } 

                    if (laborResourceSkills.size() > 0)
                    {
                        rs.setSkills(laborResourceSkills);
                    } 

                    if (rsAvailability.count() > 0)
                    {
                        rs.getRateTables().setAvailability(rsAvailability);
                    }
                

                    Field customField = getSandbox().getResourceFieldSet().ratesField;

                    // Rates are written only when the rates field is writable for this resource in
                    // the current sandbox. Otherwise they are dropped without a message.
                    if(costRates.count() > 0 && customField.isWritable((FieldSandbox) getSandbox(), (FieldDataProvider) rs, (Slot) null, (FieldContext) null))
                    {
                        rs.getRateTables().setRates(costRates);
                    }
                                    
                    for (int index = 0; index < extendedAttributes.size(); index++)
                    {
                        importCustomField("Resource", rs, (XML.CustomFieldItem)
                        extendedAttributes.elementAt(index));
                    }                        

                    if (workScheduleName.length() == 0)
                    {
                        if (calendarUid != -1)
                        {

                          workScheduleName = (String) StaticContainer.getCurrentContainer().viewMap.get(new Integer(calendarUid));
                        
                       }
                    }

                    if (workScheduleName != null && workScheduleName.length() > 0)
                    { 
                        WorkSchedule workCal = (WorkSchedule) StaticContainer.getCurrentContainer().rowMap.get(workScheduleName);
                        Integer baseCalUid = (Integer) assignmentMap.get(workScheduleName);

                        WorkSchedule baseCal = null;

                        if (baseCalUid != null)
                        {
                            int baseUid = baseCalUid;
                            baseCalendarName = (String) StaticContainer.getCurrentContainer().viewMap.get(new Integer(baseUid));
                            baseCal = (WorkSchedule) StaticContainer.getCurrentContainer().columnMap.get(baseCalendarName);
                            if (baseCal == null)
                            {


                                Object[] args2 = {"Resource", rs.getFullName(), baseCalendarName};
                                String message = MessageFormat.format(messages.getString("Invalid_Res_BaseCalendar"), args2);
                                log.warn("Import XML *ERROR* <Resource> Res: " + rs.getFullName() + ",  Base Calendar not found: " + baseCalendarName);
                                reportError(message);

                            }

                            // When the base calendar is the same object as the work schedule, an
                            // empty schedule is copied instead. This leaves the resource with only
                            // the base calendar. A missing base (null) is still set after the
                            // error is reported.
                            if(baseCal == workCal)
                           {
                            
                              workCal = new WorkSchedule("");
                              
                              rs.getCalendar().getWorkSchedule().copyFrom(workCal);
                           }
                           else
                           {
                              rs.getCalendar().getWorkSchedule().copyFrom(workCal);
                           }

                           rs.getCalendar().setBaseCalendar(baseCal);
                       }
                        else if (chkRs != null)
                        {
                            baseCal = chkRs.getCalendar().getBaseCalendar();
                            workCal = chkRs.getCalendar().getWorkSchedule();
                            rs.getCalendar().getWorkSchedule().copyFrom(workCal);
                            rs.getCalendar().setBaseCalendar(baseCal);

                        } 
                    }

                    if (chkRs != null)
                    { 
                        Organization org3 = chkRs.getOrganization();

                        String orgNameAlt = org3.getOrgName();
                        
                        // A matched resource in an organization the importer cannot write to is
                        // not updated. Its UID is still mapped to the stored row so later
                        // references resolve.
                        if (((Organization) activeOrgs.get(orgNameAlt)) == null)
                        {
                            Object[] args2 = {"Resource", "Organization", orgNameAlt, chkRs.getFullName()};
                            String message = MessageFormat.format(messages.getString("Invalid_Res_CurOrg"), args2);
                            log.warn("Import XML *FAILED* <Resource> Found Res: " + chkRs.getFullName() + "  No write to existing org: " + orgNameAlt);

                            importedByUid.put(new Integer(uid), chkRs);
                        
                            reportError(message);

                            return;
                        }
                    } 

                    // Updating an existing resource keeps its stored person and marks the row as
                    // changed (3).
                    if (chkRs != null)
                    {
                        rs.getPerson().copyFrom(chkRs.getPerson());
                        rs.setDBstate(3);
                    } 

                    else if(internalID != -1)
                    {
                        Organization org3 = user.getOrganization();

                        String orgNameAlt = org3.getOrgName();

                         if (((Organization) activeOrgs.get(orgNameAlt)) == null)
                        {
                            Object[] args2 = {"Resource", "Organization", orgNameAlt, user.getFullName()};
                            String message = MessageFormat.format(messages.getString("Invalid_Cost_CurOrg"), args2);
                            log.warn("Import XML *FAILED* <Resource> Found User: " + user.getFullName() + "  No write to existing org: " + orgNameAlt);

                           
                            reportError(message);

                            return;
                        }

                        rs.getPerson().copyFrom(user.getPerson());
                        // maxId gives each new resource a distinct, increasing state number within
                        // this import.
                        rs.setState(maxId++);
                        rs.setDBstate(2);
                        rs.setPerson(user.getPerson());
                        rs.setLinkedId(user.getPerson().getId());
                        if (rs.getPerson().getDBstate() != 2)
                        {
                            rs.getPerson().setDBstate(3);
                        }

                    } 
                    else
                    {
                        // A fully new resource gets a temporary id that is shared by the row and
                        // its person. If no name part ends up set, the last name falls back to the
                        // localized "Person1" text.
                        long y = this.nextTempId();

                        rs.setState(maxId++);
                        rs.setLinkedId(y);
                        rs.getPerson().setId(rs.getLinkedId());

                        makeUniqueId(code, rs, false);

                        rs.setDBstate(2);
                        rs.getPerson().setDBstate(2);

                        if (rs.getFirstName().length() == 0 && rs.getMiddleName().length() == 0 && rs.getLastName().length() == 0)
                        {
                            rs.getPerson().setLastName(this.sandbox, messages.getString("Person1"));
                        }
                    }

                    if (log.isDebugEnabled())
                    {
                            log.debug("Import XML <Resource> : " + rs.getName());
                    }

                    // Labor resources are counted in projectCount. Costs are counted separately in
                    // costCount.
                    this.projectCount++;

                    getSandbox().addResource(rs);
                    importedByUid.put(new Integer(uid), rs);

                    // The name index keeps the first resource seen for a name, while the code
                    // index always takes the latest. The secondary indexes are only maintained
                    // when indexResources is set.
                    if (!this.resourcesByName.containsKey(rs.getName()))
                    {
                        this.resourcesByName.put(rs.getName(), rs);
                    } 

                    this.fieldRegistry.put(rs.getCode(), rs); 

                    if (this.indexResources)
                    {
                        this.resourcesByName2.put(rs.getName(), rs);
                        this.costFieldLookup.put(rs.getCode(), rs);
                    }                 
                }
            }
        }        
    }
}
