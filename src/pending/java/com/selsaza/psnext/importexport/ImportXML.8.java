package com.selsaza.psnext.importexport;
import com.selsaza.psnext.costmgr.CostCategory;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.DefaultUnit;
import com.selsaza.psnext.framework.DefaultUnitGroup;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UnitGroup;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.WorkerThreadManager;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;
import org.w3c.dom.Node;

public class ImportXML implements WorkerThreadManager.Worker {

  public static ResourceBundle resources = ExtResourceBundle.getBundle("importexport.ImportXML");
  private static Log log = Log.getLoggerFor(ImportXML.class);

  private Sandbox sandbox;
  public LinkedNodeList items = new LinkedNodeList<Object>();

  private int errorCount2 = 0;
  private int userCount = 0;
  private int projectCount = 0;
  private int costCategoryCount = 0;
  private int skillCount = 0;
  private int pendingCount = 0;
  private int calendarCount = 0;
  private int skippedCount2 = 0;

  private HashMap organizationsByName = null;


  private void importSkill(Node node) {
    if (node.getNodeType() != Node.ELEMENT_NODE)
      return;

    String nodeName = node.getNodeName();
    if (!nodeName.equalsIgnoreCase("Skill"))
      return;

    LinkedNodeList xmlDataItems = new LinkedNodeList();
    Skill skill = new Skill(sandbox, 0L);
    Object xmlItem = null;
    Skill targetSkill = null;
    Skill parentSkill = null;
    targetSkill = skill;
    boolean bParent = false;
    String parentId = "";
    String skillName = "";
    String fullSkillName = "";
    Vector customFields = new Vector();
    XML.CustomFieldItem customFieldItem = null;

    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      nodeName = child.getNodeName();
      Node textNode = child.getFirstChild();

      // some xml fields may be empty
      if (textNode == null)
        continue;

      String nodeValue = "";
      if (textNode.getNodeType() == Node.TEXT_NODE)
        nodeValue = textNode.getNodeValue();

      if (getSandbox().getSkillFields().getField(nodeName) != null) {
        xmlDataItems.addLast(new XML.XMLDataItem(nodeName, nodeValue));
        if (nodeName.equals("Name")) {
          skillName = nodeValue;
        } else if (nodeName.equals("ParentId")) {
          bParent = true;
          parentId = nodeValue;
          // The parent is looked up by the raw ParentId value alone, not by a dotted full name.
          parentSkill = getSandbox().findSkill(nodeValue);
        }
      } else if (nodeName.equals("ExtendedAttribute")) {
        customFieldItem = readExtendedAttribute(child);
        if (customFieldItem != null)
          customFields.add(customFieldItem);
      }
    }

    // Existing skills are looked up by "ParentId.Name". For example, ParentId "Dev" and Name
    // "Java" give "Dev.Java", and with no ParentId the lookup uses the plain name.
    if (parentId.length() > 0)
      fullSkillName = parentId + "." + skillName;
    else
      fullSkillName = skillName;

    Skill foundSkill = getSandbox().findSkill(fullSkillName);
    // A skill with no ParentId that is not found by name is mapped onto the root skill, so its
    // fields update the root instead of creating a new skill.
    if (!bParent && foundSkill == null)
      foundSkill = getSandbox().getRootSkill();

    if (foundSkill != null) {
      targetSkill = foundSkill;
    }
    Object targetObject = null;

    // Field values go to the found skill if there is one, otherwise to the new skill object. They
    // are applied before that new skill is attached to the tree.
    ExtIterator xmlDataItemsIter = xmlDataItems.getIterator();
    xmlDataItemsIter.reset();
    while (xmlDataItemsIter.hasNext()) {
      XML.XMLDataItem item = (XML.XMLDataItem)xmlDataItemsIter.current();
      Field item_field = getSandbox().getSkillFields().getField(item.key);
      if (item_field != null)
        setFieldValue("Skill", item_field, targetSkill, item.key, item.value);
      xmlDataItemsIter.next();
    }
    for(int f=0; f<customFields.size(); f++)
      importCustomField("Skill", targetSkill, (XML.CustomFieldItem)customFields.elementAt(f));

    long skillId = -1L;

    // New skills get a temporary id and state 2. They hang under the parent found by ParentId, or
    // under the root when ParentId names no known skill, or are added directly when the sandbox
    // has no root.
    if (foundSkill == null) {
      skill.setId(nextTempId());
      skill.setDBstate(2);
      if (parentSkill != null) {     // if parent exists
        parentSkill.addChild(skill);
      } else if (getSandbox().getRootSkill() != null) {
        // This branch needs no ParentId and no root found by name, and foundSkill was already set
        // to the root in that case. So it runs only when getRootSkill returned null earlier but
        // not now.
        if (!bParent) {
          skill.setId(1L);
          getSandbox().addSkill(skill);
          skill.setDBstate(1);
          skill.setDBstate(3);
        } else {
          getSandbox().getRootSkill().addChild(skill);
          skill.setDBstate(2);
        }
      } else {
        getSandbox().addSkill(skill);
        skill.setDBstate(2);
      }
      if (log.isDebugEnabled()) {
        log.debug("Import XML <Skill> : " + skill.getName());
      }
      skillCount += 1;

    } else {
      foundSkill.setDBstate(3);
      if (log.isDebugEnabled()) {
        log.debug("Import XML <Skill update> : " + foundSkill.getName());
      }
      skillCount += 1;
    }
  }

  private void importPortfolioFolder(Node node) {
    if (node.getNodeType() != Node.ELEMENT_NODE)
      return;

    String nodeName = node.getNodeName();
    if (!nodeName.equalsIgnoreCase("PortfolioFolder"))
      return;

    LinkedNodeList xmlDataItems = new LinkedNodeList();
    PortfolioFolder pFolder = new PortfolioFolder(0L);
    Object xmlItem = null;
    PortfolioFolder targetFolder = null;
    PortfolioFolder parentFolder = null;
    targetFolder = pFolder;
    boolean bParent = false;
    String parentId = "";
    String folderName = "";
    String fullFolderName = "";
    Vector customFields = new Vector();
    XML.CustomFieldItem customFieldItem = null;

    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() != Node.ELEMENT_NODE)
        continue;

      nodeName = child.getNodeName();
      Node textNode = child.getFirstChild();
      // some xml fields may be empty
      if (textNode == null)
        continue;

      String nodeValue = "";
      if (textNode.getNodeType() == Node.TEXT_NODE)
        nodeValue = textNode.getNodeValue();

      if (getSandbox().getPortfolioFolderFields().getField(nodeName) != null) {
        xmlDataItems.addLast(new XML.XMLDataItem(nodeName, nodeValue));
        if (nodeName.equals("Name")) {
          folderName = nodeValue;
        } else if (nodeName.equals("ParentId")) {
          bParent = true;
          parentId = nodeValue;
          parentFolder = getSandbox().findPortfolioFolder(nodeValue);
        }
      } else if (nodeName.equals("ExtendedAttribute")) {
        customFieldItem = readExtendedAttribute(child);
        if (customFieldItem != null)
          customFields.add(customFieldItem);
      }
    }

    // The same "ParentId.Name" lookup rule applies as for skills. A folder with no parent that is
    // not found falls back to the root folder.
    if (parentId.length() > 0)
      fullFolderName = parentId + "." + folderName;
    else
      fullFolderName = folderName;

    PortfolioFolder foundFolder = getSandbox().findPortfolioFolder(fullFolderName);
    if (!bParent && foundFolder == null)
      foundFolder = getSandbox().getRootPortfolioFolder();

    if (foundFolder != null) {
      targetFolder = foundFolder;
    }

    Object targetObject = null;

    ExtIterator xmlDataItemsIter = xmlDataItems.getIterator();
    xmlDataItemsIter.reset();
    while (xmlDataItemsIter.hasNext()) {
      XML.XMLDataItem item = (XML.XMLDataItem)xmlDataItemsIter.current();
      Field item_field = getSandbox().getPortfolioFolderFields().getField(item.key);
      if (item_field != null)
        setFieldValue("PortfolioFolder", item_field, targetFolder, item.key, item.value);
      xmlDataItemsIter.next();
    }
    for(int f=0; f<customFields.size(); f++)
      importCustomField("PortfolioFolder", targetFolder, (XML.CustomFieldItem)customFields.elementAt(f));

    long folderId = -1L;

    // The placement rules match importSkill. A folder with no ParentId is added at the sandbox
    // level with id 1 and ends in state 3.
    if (foundFolder == null) {
      pFolder.setId(nextTempId());
      pFolder.setDBstate(2);
      if (parentFolder != null) {     // if parent exists
        parentFolder.addChild(pFolder);
      } else if (getSandbox().getRootPortfolioFolder() != null) {
        if (!bParent) {
          pFolder.setId(1L);
          getSandbox().addPortfolioFolder(pFolder);
          pFolder.setDBstate(1);
          pFolder.setDBstate(3);
        } else {
          getSandbox().getRootPortfolioFolder().addChild(pFolder);
          pFolder.setDBstate(2);
        }
      } else {
        getSandbox().addPortfolioFolder(pFolder);
        pFolder.setDBstate(2);
      }
      if (log.isDebugEnabled()) {
        log.debug("Import XML <PortfolioFolder> : " + pFolder.getName());
      }
      // Portfolio folders are counted in pendingCount.
      pendingCount += 1;

    } else {
      foundFolder.setDBstate(3);
      if (log.isDebugEnabled()) {
        log.debug("Import XML <PortfolioFolder update> : " + foundFolder.getName());
      }
      pendingCount += 1;
    }
  }

  private void importCostCategory(Node node) {
    String nodeName = node.getNodeName();
    // this check does not stop the import of other elements
    if (node.getNodeType() == Node.ELEMENT_NODE && nodeName.equalsIgnoreCase("CostCategory")) {
    }

    CostCategory costCategory = new CostCategory();
    CostCategory targetObject = null;
    targetObject = costCategory;
    String CategoryName = "";

    Object value = null;

    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() != Node.ELEMENT_NODE)
        continue;

      nodeName = child.getNodeName();
      Node textNode = child.getFirstChild();
      // some xml fields may be empty
      if (textNode == null)
        continue;

      String nodeValue = "";
      if (textNode.getNodeType() == Node.TEXT_NODE)
        nodeValue = textNode.getNodeValue();

      Field item_field = getSandbox().getCostCategoryFields().getField(nodeName);
      if (item_field != null) {
        // Field values are written straight onto the new CostCategory object as they are read, not
        // onto the category already held by the sandbox.
        setFieldValue("CostCategory", item_field, targetObject, nodeName, nodeValue);
      } else if (nodeName.equals("Organization")) {
        // The organization is looked up by name in organizationsByName. This throws if that map
        // was never filled, and an unknown name sets a null organization.
        Organization organization = (Organization) organizationsByName.get(nodeValue);
        costCategory.setOrganization(organization);
      } else if (nodeName.equals("ExtendedAttribute")) {
        importExtendedAttribute(child, targetObject, "CostCategory");
      }
    }

    CategoryName = costCategory.getName();
    // Matching uses the name collected from the Name field. A category with an empty or missing
    // name is looked up by whatever getName returns.
    CostCategory foundCategory = getSandbox().findCostCategory(CategoryName);

    if (log.isDebugEnabled()) {
      log.debug("Import XML <CostCategory> : " + costCategory.getName());
    }
    // Cost categories are counted in calendarCount, not in costCategoryCount.
    calendarCount += 1;

    // A name that is not found is added as a new category with a temporary id. A name that is
    // found is passed to updateCostCategory together with the newly parsed object.
    if (foundCategory == null) { // new cost category
      costCategory.setInternalId(nextTempId());
      getSandbox().addCostCategory(costCategory, true);
      costCategory.setDBstate(2);
    } else {
      getSandbox().updateCostCategory(costCategory);
      costCategory.setDBstate(3);
    }
  }

  private void importCostUnitGroup(Node node) {
    DefaultUnitGroup group = null;
    UnitGroup foundUnitGroup = null;
    String unitName = "";
    String unitDescription = "";
    String baseUnitName = "";
    DefaultUnit unitItem = null;

    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() != Node.ELEMENT_NODE)
        continue;

      String nodeName = child.getNodeName();
      Node textNode = child.getFirstChild();

      // some xml fields may be empty
      if (textNode == null)
        continue;

      String nodeValue = "";
      if (textNode.getNodeType() == Node.TEXT_NODE)
        nodeValue = textNode.getNodeValue();

      // process element depending on name
      if (nodeName.equals("Name")) {
        // Groups are matched by name. The first Name child decides whether the group is new or
        // replaces the units of an existing one.
        foundUnitGroup = getSandbox().findUnitGroup(nodeValue);
        if (foundUnitGroup != null) {
          // groups with these reserved ids are left untouched
          if (foundUnitGroup.getInternalId() == -20L
              || foundUnitGroup.getInternalId() == -10L)
            return;
          group = (DefaultUnitGroup) foundUnitGroup;
          // Existing units are dropped so the group ends up holding exactly the CostUnitItem
          // entries of this element, with no leftovers from the earlier state.
          group.getUnitList().clear(); // all units will be reread from file
        } else {
          group = new DefaultUnitGroup(false);
        }
        unitName = nodeValue;
        group.setName(unitName);

      } else if (nodeName.equals("Description")) {
        // This assumes Name came earlier in the element. If it did not, group is still null here
        // and this call throws.
        group.setAbbreviation(nodeValue);

      } else if (nodeName.equals("BaseUnitName")) {
        baseUnitName = nodeValue;
        group.setDefaultUnit(group.findUnit(baseUnitName));

      } else if (nodeName.equals("CostUnitItem")) {
        // Each unit is added only when the next CostUnitItem starts, or after the loop, so the
        // last parsed unit is added only by the step after the loop.
        if (unitItem != null)
          group.addUnit(unitItem, false);
        unitItem = importCostUnitItem(child);
      }
    }
    if (unitItem != null)
      group.addUnit(unitItem, false);

    // The default unit is set again here because BaseUnitName may come before the CostUnitItem
    // entries, so findUnit could not have found it at that point.
    group.setDefaultUnit(group.findUnit(baseUnitName));

    if (log.isDebugEnabled()) {
      log.debug("Import XML <CostUnitGroup> : " + unitName);
    }
    // Unit groups are counted in skippedCount2.
    skippedCount2 += 1;

    // New groups get a temporary id and are added to the sandbox. A found group is already held
    // there and only gets marked with state 3.
    if (foundUnitGroup == null) { // new CostUnitGroup
      group.setInternalId(nextTempId());
      group.setDBstate(2);
      getSandbox().addUnitGroup(group, true);
    } else {
      group.setDBstate(3);
    }
  }

  private DefaultUnit importCostUnitItem(Node node) {

    String unitName = "";
    DefaultUnit importedUnitItem = new DefaultUnit();

    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() != Node.ELEMENT_NODE)
        continue;
      String nodeName = child.getNodeName();
      Node textNode = child.getFirstChild();

      // some xml fields may be empty
      if (textNode == null)
        continue;

      String nodeValue = "";
      if (textNode.getNodeType() == Node.TEXT_NODE)
        nodeValue = textNode.getNodeValue();

      // process element depending on name
      if (nodeName.equals("Label")) {
        unitName = nodeValue;
        importedUnitItem.setLabel(unitName);
      } else if (nodeName.equals("Description")) {
        importedUnitItem.setDescription(nodeValue);
      } else if (nodeName.equals("InputValue")) {
        importedUnitItem.setOriginalText(nodeValue);
      } else if (nodeName.equals("BaseUnits")) {
        // A value that is not numeric throws NumberFormatException, which aborts the import of the
        // whole unit group.
        importedUnitItem.setBaseValue(Double.parseDouble(nodeValue));
      }
    }

    if (log.isDebugEnabled()) {
      log.debug("Import XML <CostUnitItem> : " + unitName);
    }

    // Each unit gets a fresh temporary id, even when its group already exists.
    importedUnitItem.setInternalId(nextTempId());

    return importedUnitItem;
  }


}
