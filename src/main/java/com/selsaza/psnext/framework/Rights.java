/*
 * Holds a set of rights as three bit sets: primary for the top-level rights 0 to 17, secondary for
 * the sub-rights the tables number up to 71, and tertiary for the object rights 0 to 15. The sets
 * are kept consistent as rights are granted, revoked, parsed or read from a stream. A static block
 * builds the tables every instance shares: the secondary bits each primary bit implies
 * (subRightsTable), the localized labels, and the RightsNode tree that the TreeModel methods hand
 * to a Swing tree. Mutators such as grantRights, setPrimaryRights and setSecondaryRights first
 * snapshot the old sets, then apply the coupling rules between bits, and finally call syncRights
 * to switch on the object rights that newly held bits imply. setRights, setAllBits and the parsers
 * store bits largely as given and leave repairs to the normalize methods. The many short public
 * methods at the end forward to these core methods under other names.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.domainconfig.LicenseObject;
import com.selsaza.psnext.framework.layout.LayoutActionItem;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.BitSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class Rights implements Externalizable, TreeModel {
  /**
   * Loaded once when the class initializes. Every label and object name below is read from it with
   * getString, which throws MissingResourceException for an absent key, so one missing entry makes
   * class initialization fail.
   */
  public static ResourceBundle resourceBundle = ExtResourceBundle.load("framework.Rights");
  /**
   * Java serialization checks this value. The stream layout itself is versioned separately, by the
   * integer that writeExternal writes first and readExternal reads first.
   */
  public static final long serialVersionUID = 9000728870284866834L;
  public static final String nonUserLabel = Rights.resourceBundle.getString("Non_User");

  // Primary set used when the primary bitfield holds the "all rights" marker
  public static final BitSet allRightsSet = new BitSet();
  /**
   * Like every BitSet constant here, this is a mutable public object. NO_RIGHTS refers to this
   * same instance, and DEFAULT_RIGHTS to defaultRightsSet, so a change made through either name is
   * seen through both and by every other caller.
   */
  public static final BitSet noRightsSet;
  public static final String noRightsLabel;
  public static final BitSet unusedRightsSet;

  // Single primary bits 0..17
  public static final BitSet rightBit0Set;
  public static final BitSet rightBit1Set;
  public static final BitSet rightBit2Set;
  public static final BitSet rightBit3Set;
  public static final BitSet rightBit4Set;
  public static final BitSet rightBit5Set;
  public static final BitSet rightBit6Set;
  public static final BitSet rightBit7Set;
  public static final BitSet rightBit8Set;
  public static final BitSet rightBit9Set;
  public static final BitSet rightBit10Set;
  public static final BitSet rightBit11Set;
  public static final BitSet rightBit12Set;
  public static final BitSet rightBit13Set;
  public static final BitSet rightBit14Set;
  public static final BitSet rightBit15Set;
  public static final BitSet rightBit16Set;
  public static final BitSet rightBit17Set;

  // Combinations of primary bits
  public static final BitSet compoundRightBitsA;
  /**
   * Filled in the static block. compoundRightBitsA holds primary bits 7, 11 and 13; B holds bits 6
   * and 17; C holds bits 0, 6, 7, 15 and 17; D holds bits 1, 2 and 15.
   */
  public static final BitSet compoundRightBitsB;
  public static final BitSet compoundRightBitsC;
  public static final BitSet compoundRightBitsD;

  /**
   * Filled with set(0, size()) on a fresh BitSet, whose size() is 64 in the standard library. It
   * therefore holds bits 0 to 63 except 10 and 12, and no bit from 64 up.
   */
  public static final BitSet defaultRightsSet;
  /** The names other classes use for the default and empty rights. */
  public static final BitSet DEFAULT_RIGHTS;
  public static final BitSet NO_RIGHTS;

  /**
   * Each Alt set holds the same single bit as the rightBitNSet of that number but is a separate
   * object; rightBit7AltSet2 is a third set for bit 7. The numbers above 17 match the secondary
   * bit numbers used in the sub-rights sets and tree nodes below.
   */
  public static final BitSet rightBit0AltSet;
  public static final BitSet rightBit1AltSet;
  public static final BitSet rightBit5AltSet;
  public static final BitSet rightBit6AltSet;
  public static final BitSet rightBit7AltSet;
  public static final BitSet rightBit7AltSet2;
  public static final BitSet rightBit4AltSet;
  public static final BitSet rightBit9AltSet;
  public static final BitSet rightBit15AltSet;
  public static final BitSet rightBit16AltSet;
  public static final BitSet rightBit17AltSet;
  public static final BitSet rightBit18Set;
  public static final BitSet rightBit19Set;
  public static final BitSet rightBit20Set;
  public static final BitSet rightBit21Set;
  public static final BitSet rightBit22Set;
  public static final BitSet rightBit23Set;
  public static final BitSet rightBit24Set;
  public static final BitSet rightBit25Set;
  public static final BitSet rightBit27Set;
  public static final BitSet rightBit28Set;
  public static final BitSet rightBit30Set;
  public static final BitSet rightBit31Set;
  public static final BitSet rightBit32Set;
  public static final BitSet rightBit33Set;
  public static final BitSet rightBit34Set;
  public static final BitSet rightBit35Set;
  public static final BitSet rightBit36Set;
  public static final BitSet rightBit37Set;
  public static final BitSet rightBit38Set;
  public static final BitSet rightBit39Set;
  public static final BitSet rightBit40Set;
  public static final BitSet rightBit41Set;
  public static final BitSet rightBit42Set;
  public static final BitSet rightBit43Set;
  public static final BitSet rightBit44Set;
  public static final BitSet rightBit57Set;
  public static final BitSet rightBit26Set;
  public static final BitSet rightBit29Set;
  public static final BitSet rightBit2AltSet;
  public static final BitSet rightBit8AltSet;
  public static final BitSet rightBit10AltSet;
  public static final BitSet rightBit64Set;
  public static final BitSet rightBit65Set;
  public static final BitSet rightBit66Set;
  public static final BitSet rightBit70Set;
  public static final BitSet rightBit71Set;
  public static final BitSet rightBit45Set;
  public static final BitSet rightBit46Set;
  public static final BitSet rightBit47Set;
  public static final BitSet rightBit49Set;
  public static final BitSet rightBit50Set;
  public static final BitSet rightBit63Set;
  public static final BitSet rightBit3AltSet;
  public static final BitSet rightBit14AltSet;
  public static final BitSet rightBit67Set;
  public static final BitSet rightBit68Set;
  public static final BitSet rightBit69Set;
  public static final BitSet rightBit61Set;
  public static final BitSet rightBit60Set;
  public static final BitSet rightBit62Set;
  public static final BitSet rightBit58Set;
  public static final BitSet rightBit59Set;
  public static final BitSet rightBit55Set;
  public static final BitSet rightBit51Set;
  public static final BitSet rightBit52Set;
  public static final BitSet rightBit53Set;
  public static final BitSet rightBit54Set;
  public static final BitSet rightBit56Set;
  /**
   * Cleared right after creation and never filled, so it is empty like noRightsSet but is a
   * different object.
   */
  public static final BitSet emptyRightsSet;
  /**
   * Holds bits 0 and 5, the pair of secondary bits that parseHexRights, parseRightsString,
   * readExternal and setSecondaryRights keep together.
   */
  public static final BitSet rightBit5And0Set;

  /**
   * Display labels read from the bundle in the static block. The first eighteen name the primary
   * rights and label the rootChildren nodes; the rest label the secondary nodes in subRightsLists.
   */
  public static final String resourcesLabel;
  public static final String projectControlLabel;
  public static final String plannerLabel;
  public static final String costItemsLabel;
  public static final String approvalLabel;
  public static final String myWorkLabel;
  public static final String documentsLabel;
  public static final String collaborationLabel;
  public static final String reportsLabel;
  public static final String designReportsLabel;
  public static final String staticReportDisplayLabel;
  public static final String systemLabel;
  public static final String usersLabel;
  public static final String reorganizationLabel;
  public static final String globalDataAccessLabel;
  public static final String workOfflineLabel;
  public static final String portfolioControlLabel;
  public static final String ramLabel;
  /** Labels of the tabs by tab flag 2^n: the primary right of bit n (see the RightsNode list). */
  public static final String tab1024Label;
  public static final String tab2048Label;
  public static final String tab4096Label;
  public static final String tab8192Label;
  public static final String tab16384Label;
  public static final String tab65536Label;
  public static final String projectControlCreateProjectsLabel;
  public static final String projectControlViewProjectSsLabel;
  public static final String plannerCreateProjectsLabel;
  public static final String deleteTasksLabel;
  public static final String delAsgnWithActLabel;
  public static final String delAsgnWithBaseLabel;
  public static final String createProjectsLabel;
  public static final String setupDefaultReportsLabel;
  public static final String calendarsLabel;
  public static final String documentsItemLabel;
  public static final String costItemLabel;
  public static final String currencyLabel;
  public static final String emailLabel;
  public static final String fieldsLabel;
  public static final String fiscalPeriodsLabel;
  public static final String jobClassificationsLabel;
  public static final String organizationsLabel;
  public static final String portfoliosLabel;
  public static final String formsLabel;
  public static final String rbsFormatLabel;
  public static final String skillsLabel;
  public static final String timeScaleLabel;
  public static final String timeTrackingLabel;
  public static final String workFlowsLabel;
  public static final String corporatePreferencesLabel;
  public static final String permissionRolesLabel;
  public static final String purgeLabel;
  public static final String addProjectAccessLabel;
  public static final String tableLookupDefinitionsLabel;
  public static final String defaultAclLabel;
  public static final String logsLabel;
  public static final String assignmentOptionsLabel;
  public static final String xmlExportScenariosLabel;
  public static final String pregeneratedReportsLabel;
  public static final String scheduledJobsLabel;
  public static final String interlinkMapsLabel;
  public static final String viewDefinitionsLabel;
  public static final String customCommandsLabel;
  public static final String portfolioFoldersLabel;
  public static final String securityLabel;
  public static final String typesLabel;
  public static final String projectRulesLabel;
  public static final String layoutPanelDefinitionLabel;
  public static final String styleSheetsLabel;
  public static final String solutionsLabel;
  public static final String userRolesLabel;
  public static final String workspacesLabel;
  public static final String editReorganizationLabel;
  public static final String viewReorganizationLabel;
  public static final String reorganizeLabel;
  public static final String globalProjectAccessLabel;
  public static final String globalUserAccessLabel;
  public static final String globalResourceAccessLabel;
  public static final String globalCostItemAccessLabel;
  public static final String globalOrgBasedDocLabel;
  public static final String globalOrgBasedIssueLabel;
  public static final String globalReportCategoryAccessLabel;
  public static final String globalApiApprovalAccessLabel;
  public static final String globalStaticReportAccessLabel;
  public static final String globalFieldAccessLabel;
  public static final String globalFormTabAccessLabel;
  public static final String editTimesheetActualsLabel;
  public static final String approvalSubmitLabel;
  public static final String myWorkSubmitLabel;
  public static final String overviewLabel;
  public static final String timesheetLabel;
  public static final String tasksLabel;
  public static final String calendarLabel;
  public static final String myGanttLabel;

  // Secondary bits implied by each primary right (indexed by primary bit)
  private static final BitSet resourcesSubRightsSet;
  private static final BitSet projectControlSubRightsSet;
  private static final BitSet plannerSubRightsSet;
  private static final BitSet costItemsSubRightsSet;
  private static final BitSet approvalSubRightsSet;
  public static final BitSet myWorkSubRightsSet;
  private static final BitSet collaborationSubRightsSet;
  private static final BitSet reportsSubRightsSet;
  private static final BitSet setupSubRightsSet;
  private static final BitSet usersSubRightsSet;
  private static final BitSet reorganizationSubRightsSet;
  private static final BitSet designReportsSubRightsSet;
  public static final BitSet globalDataSubRightsSet;
  private static final BitSet staticReportSubRightsSet;
  private static final BitSet workOfflineSubRightsSet;
  private static final BitSet portfolioSubRightsSet;
  private static final BitSet ramSubRightsSet;
  private static final BitSet documentsSubRightsSet;
  /**
   * Entry i belongs to primary bit i. Its bit set is what expandSecondaryBits ORs in for that
   * right, and its count is the number of children that getChildCount and isLeaf report. The count
   * therefore has to equal the size of subRightsLists[i], for example 39 for setup, or the tree
   * asks getChild for nodes that are missing or never reached.
   */
  private static final SubRightsInfo[] subRightsTable;

  public static final String objDocName;
  public static final String objIssueName;
  public static final String objResName;
  public static final String objResComName;
  public static final String objResCalName;
  public static final String objCostItemName;
  public static final String objProjectName;
  public static final String objTaskName;
  public static final String objPfName;
  public static final String objTimesheetName;
  public static final String objOrgName;
  public static final String objJobClassName;
  public static final String objSkillName;
  public static final String objConfigDataName;
  public static final String objReportDefName;
  public static final String objUserName;
  /**
   * The position in this array equals the tertiary bit number, from document 0 through user 15,
   * matching the object right sets below. buildTopRightHtml relies on this to turn a tertiary bit
   * into its name.
   */
  public static final String[] objNames;

  // Tertiary (object) rights
  public static final BitSet noObjectRightsSet;
  public static final BitSet docObjectRightSet;
  public static final BitSet issueObjectRightSet;
  public static final BitSet resourceObjectRightSet;
  public static final BitSet resourceContractObjectRightSet;
  public static final BitSet resourceCalendarObjectRightSet;
  public static final BitSet costItemObjectRightSet;
  public static final BitSet projectObjectRightSet;
  public static final BitSet taskObjectRightSet;
  public static final BitSet portfolioObjectRightSet;
  public static final BitSet timesheetObjectRightSet;
  public static final BitSet orgObjectRightSet;
  public static final BitSet jobClassObjectRightSet;
  public static final BitSet skillObjectRightSet;
  public static final BitSet configDataObjectRightSet;
  public static final BitSet reportDefObjectRightSet;
  public static final BitSet userObjectRightSet;
  public static final BitSet unusedObjectRightsSet;

  /**
   * Each getter returns the live set, and most setters replace the whole set with a new object. A
   * set a caller obtained earlier may therefore stop reflecting this instance after the next
   * grant, revoke or parse.
   */
  private BitSet primaryBits = new BitSet();
  private BitSet secondaryBits = new BitSet();
  private BitSet tertiaryBits = new BitSet();

  /**
   * Root of the tree, with index and type -1. It is matched by identity in getChild, getChildCount
   * and getIndexOfChild.
   */
  private static final RightsNode rootNode;
  /**
   * Parent of the object rights. Index -2 is the marker that RightsNode.apply and isSet use to
   * treat this node as all tertiary rights at once.
   */
  private static final RightsNode titleNode;
  /**
   * Eighteen primary nodes in display order, followed by titleNode as the last child. Each node's
   * index is its primary bit, not its position.
   */
  public static final RightsNode[] rootChildren;
  /**
   * rootIndexMap[bit] is the position in rootChildren. For example, primary bit 1 maps to 4, where
   * the project control node sits, and bit 16 maps to 1, the RAM node.
   */
  private static final int[] rootIndexMap;
  /**
   * Sixteen tertiary nodes of type 2 and group 1, in display order, each indexed by its tertiary
   * bit.
   */
  public static final RightsNode[] titleChildren;
  /**
   * titleIndexMap[bit] is the position in titleChildren. Document bit 0 maps to 8 and portfolio
   * bit 8 maps to 4, so this map must change together with the order above.
   */
  private static final int[] titleIndexMap;
  /**
   * One list per primary bit, filled below with secondary nodes of type 1 whose index is the
   * secondary bit. Lists for primaries that have no sub-rights stay empty.
   */
  private static final LinkedNodeList[] subRightsLists;

  static {
    // Bit 63 alone is the form setRights gives the primary set when the primary bitfield equals
    // the all-rights marker.
    allRightsSet.set(63);
    noRightsSet = new BitSet();
    noRightsLabel = resourceBundle.getString("No_Rights");
    unusedRightsSet = new BitSet();
    rightBit0Set = new BitSet();
    rightBit1Set = new BitSet();
    rightBit2Set = new BitSet();
    rightBit3Set = new BitSet();
    rightBit4Set = new BitSet();
    rightBit5Set = new BitSet();
    rightBit6Set = new BitSet();
    rightBit7Set = new BitSet();
    rightBit8Set = new BitSet();
    rightBit9Set = new BitSet();
    rightBit10Set = new BitSet();
    rightBit11Set = new BitSet();
    rightBit12Set = new BitSet();
    rightBit13Set = new BitSet();
    rightBit14Set = new BitSet();
    rightBit15Set = new BitSet();
    rightBit16Set = new BitSet();
    rightBit17Set = new BitSet();
    compoundRightBitsA = new BitSet();
    compoundRightBitsB = new BitSet();
    compoundRightBitsC = new BitSet();
    compoundRightBitsD = new BitSet();
    defaultRightsSet = new BitSet();
    DEFAULT_RIGHTS = defaultRightsSet;
    NO_RIGHTS = noRightsSet;
    rightBit0AltSet = new BitSet();
    rightBit1AltSet = new BitSet();
    rightBit5AltSet = new BitSet();
    rightBit6AltSet = new BitSet();
    rightBit7AltSet = new BitSet();
    rightBit7AltSet2 = new BitSet();
    rightBit4AltSet = new BitSet();
    rightBit9AltSet = new BitSet();
    rightBit15AltSet = new BitSet();
    rightBit16AltSet = new BitSet();
    rightBit17AltSet = new BitSet();
    rightBit18Set = new BitSet();
    rightBit19Set = new BitSet();
    rightBit20Set = new BitSet();
    rightBit21Set = new BitSet();
    rightBit22Set = new BitSet();
    rightBit23Set = new BitSet();
    rightBit24Set = new BitSet();
    rightBit25Set = new BitSet();
    rightBit27Set = new BitSet();
    rightBit28Set = new BitSet();
    rightBit30Set = new BitSet();
    rightBit31Set = new BitSet();
    rightBit32Set = new BitSet();
    rightBit33Set = new BitSet();
    rightBit34Set = new BitSet();
    rightBit35Set = new BitSet();
    rightBit36Set = new BitSet();
    rightBit37Set = new BitSet();
    rightBit38Set = new BitSet();
    rightBit39Set = new BitSet();
    rightBit40Set = new BitSet();
    rightBit41Set = new BitSet();
    rightBit42Set = new BitSet();
    rightBit43Set = new BitSet();
    rightBit44Set = new BitSet();
    rightBit57Set = new BitSet();
    rightBit26Set = new BitSet();
    rightBit29Set = new BitSet();
    rightBit2AltSet = new BitSet();
    rightBit8AltSet = new BitSet();
    rightBit10AltSet = new BitSet();
    rightBit64Set = new BitSet();
    rightBit65Set = new BitSet();
    rightBit66Set = new BitSet();
    rightBit70Set = new BitSet();
    rightBit71Set = new BitSet();
    rightBit45Set = new BitSet();
    rightBit46Set = new BitSet();
    rightBit47Set = new BitSet();
    rightBit49Set = new BitSet();
    rightBit50Set = new BitSet();
    rightBit63Set = new BitSet();
    rightBit3AltSet = new BitSet();
    rightBit14AltSet = new BitSet();
    rightBit67Set = new BitSet();
    rightBit68Set = new BitSet();
    rightBit69Set = new BitSet();
    rightBit61Set = new BitSet();
    rightBit60Set = new BitSet();
    rightBit62Set = new BitSet();
    rightBit58Set = new BitSet();
    rightBit59Set = new BitSet();
    rightBit55Set = new BitSet();
    rightBit51Set = new BitSet();
    rightBit52Set = new BitSet();
    rightBit53Set = new BitSet();
    rightBit54Set = new BitSet();
    rightBit56Set = new BitSet();
    emptyRightsSet = new BitSet();
    rightBit5And0Set = new BitSet();

    rightBit0Set.set(0);
    rightBit1Set.set(1);
    rightBit2Set.set(2);
    rightBit3Set.set(3);
    rightBit4Set.set(4);
    rightBit5Set.set(5);
    rightBit6Set.set(6);
    rightBit7Set.set(7);
    rightBit8Set.set(8);
    rightBit9Set.set(9);
    rightBit10Set.set(10);
    rightBit11Set.set(11);
    rightBit12Set.set(12);
    rightBit13Set.set(13);
    rightBit14Set.set(14);
    rightBit15Set.set(15);
    rightBit16Set.set(16);
    rightBit17Set.set(17);

    compoundRightBitsA.set(13);
    compoundRightBitsA.set(7);
    compoundRightBitsA.set(11);

    compoundRightBitsB.set(17);
    compoundRightBitsB.set(6);

    compoundRightBitsC.set(15);
    compoundRightBitsC.set(7);
    compoundRightBitsC.set(6);
    compoundRightBitsC.set(17);
    compoundRightBitsC.set(0);

    compoundRightBitsD.set(1);
    compoundRightBitsD.set(2);
    compoundRightBitsD.set(15);

    // default rights: everything except bits 10 and 12
    defaultRightsSet.set(0, defaultRightsSet.size());
    defaultRightsSet.clear(10);
    defaultRightsSet.clear(12);

    rightBit0AltSet.set(0);
    rightBit1AltSet.set(1);
    rightBit5AltSet.set(5);
    rightBit6AltSet.set(6);
    rightBit7AltSet.set(7);
    rightBit7AltSet2.set(7);
    rightBit4AltSet.set(4);
    rightBit9AltSet.set(9);
    rightBit15AltSet.set(15);
    rightBit16AltSet.set(16);
    rightBit17AltSet.set(17);
    rightBit18Set.set(18);
    rightBit19Set.set(19);
    rightBit20Set.set(20);
    rightBit21Set.set(21);
    rightBit22Set.set(22);
    rightBit23Set.set(23);
    rightBit24Set.set(24);
    rightBit25Set.set(25);
    rightBit27Set.set(27);
    rightBit28Set.set(28);
    rightBit30Set.set(30);
    rightBit31Set.set(31);
    rightBit32Set.set(32);
    rightBit33Set.set(33);
    rightBit34Set.set(34);
    rightBit35Set.set(35);
    rightBit36Set.set(36);
    rightBit37Set.set(37);
    rightBit38Set.set(38);
    rightBit39Set.set(39);
    rightBit40Set.set(40);
    rightBit41Set.set(41);
    rightBit42Set.set(42);
    rightBit43Set.set(43);
    rightBit44Set.set(44);
    rightBit57Set.set(57);
    rightBit26Set.set(26);
    rightBit29Set.set(29);
    rightBit2AltSet.set(2);
    rightBit8AltSet.set(8);
    rightBit10AltSet.set(10);
    rightBit64Set.set(64);
    rightBit65Set.set(65);
    rightBit66Set.set(66);
    rightBit70Set.set(70);
    rightBit71Set.set(71);
    rightBit45Set.set(45);
    rightBit46Set.set(46);
    rightBit69Set.set(69);
    rightBit47Set.set(47);
    rightBit49Set.set(49);
    rightBit50Set.set(50);
    rightBit63Set.set(63);
    rightBit3AltSet.set(3);
    rightBit14AltSet.set(14);
    rightBit67Set.set(67);
    rightBit68Set.set(68);
    rightBit61Set.set(61);
    rightBit60Set.set(60);
    rightBit62Set.set(62);
    rightBit58Set.set(58);
    rightBit59Set.set(59);
    rightBit55Set.set(55);
    rightBit51Set.set(51);
    rightBit52Set.set(52);
    rightBit53Set.set(53);
    rightBit54Set.set(54);
    rightBit56Set.set(56);
    emptyRightsSet.clear();
    rightBit5And0Set.set(5);
    rightBit5And0Set.set(0);

    resourcesLabel = resourceBundle.getString("Resources");
    projectControlLabel = resourceBundle.getString("Project_Control");
    plannerLabel = resourceBundle.getString("Planner");
    costItemsLabel = resourceBundle.getString("Cost_Items");
    approvalLabel = resourceBundle.getString("Approval");
    myWorkLabel = resourceBundle.getString("My_Work");
    documentsLabel = resourceBundle.getString("Documents");
    collaborationLabel = resourceBundle.getString("Collaboration");
    reportsLabel = resourceBundle.getString("Reports");
    designReportsLabel = resourceBundle.getString("Design_Reports");
    staticReportDisplayLabel = resourceBundle.getString("Static_Report_display_");
    systemLabel = resourceBundle.getString("System");
    usersLabel = resourceBundle.getString("Users");
    reorganizationLabel = resourceBundle.getString("Reorganization");
    globalDataAccessLabel = resourceBundle.getString("Global_Data_Access");
    workOfflineLabel = resourceBundle.getString("work_offline");
    portfolioControlLabel = resourceBundle.getString("Portfolio_Control");
    ramLabel = resourceBundle.getString("RAM");
    // The tab labels are the same String objects as the labels of primary bits 10, 11, 12, 13, 14
    // and 16.
    tab1024Label = reorganizationLabel;
    tab2048Label = designReportsLabel;
    tab4096Label = globalDataAccessLabel;
    tab8192Label = staticReportDisplayLabel;
    tab16384Label = workOfflineLabel;
    tab65536Label = ramLabel;
    projectControlCreateProjectsLabel = resourceBundle.getString("Project_Control_Create_Projects");
    projectControlViewProjectSsLabel = resourceBundle.getString("Project_Control_View_Project_SS");
    plannerCreateProjectsLabel = resourceBundle.getString("Planner_Create_Projects");
    deleteTasksLabel = resourceBundle.getString("Delete_Tasks");
    delAsgnWithActLabel = resourceBundle.getString("DelAsgnWithAct");
    delAsgnWithBaseLabel = resourceBundle.getString("DelAsgnWithBase");
    createProjectsLabel = resourceBundle.getString("Create_Projects");
    setupDefaultReportsLabel = resourceBundle.getString("Setup_Default_Reports");
    calendarsLabel = resourceBundle.getString("Calendars");
    // Uses the same bundle key as documentsLabel, so the setup sub-right and the primary right
    // show the same text.
    documentsItemLabel = resourceBundle.getString("Documents");
    costItemLabel = resourceBundle.getString("Cost_Item");
    currencyLabel = resourceBundle.getString("Currency");
    emailLabel = resourceBundle.getString("Email");
    fieldsLabel = resourceBundle.getString("Fields");
    fiscalPeriodsLabel = resourceBundle.getString("Fiscal_Periods");
    jobClassificationsLabel = resourceBundle.getString("Job_Classifications");
    organizationsLabel = resourceBundle.getString("Organizations");
    portfoliosLabel = resourceBundle.getString("Portfolios");
    formsLabel = resourceBundle.getString("Forms");
    rbsFormatLabel = resourceBundle.getString("RBS_Format");
    skillsLabel = resourceBundle.getString("Skills");
    timeScaleLabel = resourceBundle.getString("Time_Scale");
    timeTrackingLabel = resourceBundle.getString("Time_Tracking");
    workFlowsLabel = resourceBundle.getString("Work_Flows");
    corporatePreferencesLabel = resourceBundle.getString("Corporate_Preferences");
    permissionRolesLabel = resourceBundle.getString("Permission_Roles");
    purgeLabel = resourceBundle.getString("Purge");
    addProjectAccessLabel = resourceBundle.getString("Add_Project_Access");
    tableLookupDefinitionsLabel = resourceBundle.getString("TableLookup_Definitions");
    defaultAclLabel = resourceBundle.getString("DefaultACL");
    logsLabel = resourceBundle.getString("Logs");
    assignmentOptionsLabel = resourceBundle.getString("Assignment_Options");
    xmlExportScenariosLabel = resourceBundle.getString("XML_Export_Scenarios");
    pregeneratedReportsLabel = resourceBundle.getString("Pregenerated_Reports");
    scheduledJobsLabel = resourceBundle.getString("Scheduled_Jobs");
    interlinkMapsLabel = resourceBundle.getString("InterLink_Maps");
    viewDefinitionsLabel = resourceBundle.getString("View_Definitions");
    customCommandsLabel = resourceBundle.getString("Custom_Commands");
    portfolioFoldersLabel = resourceBundle.getString("PortfolioFolders");
    securityLabel = resourceBundle.getString("Security");
    typesLabel = resourceBundle.getString("Types");
    projectRulesLabel = resourceBundle.getString("Project_Rules");
    layoutPanelDefinitionLabel = resourceBundle.getString("Layout_Panel_Definition");
    styleSheetsLabel = resourceBundle.getString("Style_Sheets");
    solutionsLabel = resourceBundle.getString("Solutions");
    userRolesLabel = resourceBundle.getString("User_Roles");
    workspacesLabel = resourceBundle.getString("Workspaces");
    editReorganizationLabel = resourceBundle.getString("Edit_Reorganization");
    viewReorganizationLabel = resourceBundle.getString("View_Reorganization");
    reorganizeLabel = resourceBundle.getString("Reorganize");
    globalProjectAccessLabel = resourceBundle.getString("Global_Project_Access");
    globalUserAccessLabel = resourceBundle.getString("Global_User_Access");
    globalResourceAccessLabel = resourceBundle.getString("Global_Resource_Access");
    globalCostItemAccessLabel = resourceBundle.getString("Global_Cost_Item_Access");
    globalOrgBasedDocLabel = resourceBundle.getString("Global_Org_based_Doc");
    globalOrgBasedIssueLabel = resourceBundle.getString("Global_Org_based_Issue");
    globalReportCategoryAccessLabel = resourceBundle.getString("Global_Report_Category_Access");
    globalApiApprovalAccessLabel = resourceBundle.getString("Global_API_Approval_Access");
    globalStaticReportAccessLabel = resourceBundle.getString("Global_Static_Report_Access");
    globalFieldAccessLabel = resourceBundle.getString("Global_Field_Access");
    globalFormTabAccessLabel = resourceBundle.getString("Global_Form_Tab_Access");
    editTimesheetActualsLabel = resourceBundle.getString("Edit_Timesheet_Actuals");
    approvalSubmitLabel = resourceBundle.getString("Approval_Submit");
    myWorkSubmitLabel = resourceBundle.getString("MyWork_Submit");
    overviewLabel = resourceBundle.getString("Overview");
    timesheetLabel = resourceBundle.getString("Timesheet");
    tasksLabel = resourceBundle.getString("Tasks");
    calendarLabel = resourceBundle.getString("Calendar");
    myGanttLabel = resourceBundle.getString("MyGantt");

    resourcesSubRightsSet = new BitSet();
    projectControlSubRightsSet = new BitSet();
    plannerSubRightsSet = new BitSet();
    costItemsSubRightsSet = new BitSet();
    approvalSubRightsSet = new BitSet();
    myWorkSubRightsSet = new BitSet();
    collaborationSubRightsSet = new BitSet();
    reportsSubRightsSet = new BitSet();
    setupSubRightsSet = new BitSet();
    usersSubRightsSet = new BitSet();
    reorganizationSubRightsSet = new BitSet();
    designReportsSubRightsSet = new BitSet();
    globalDataSubRightsSet = new BitSet();
    staticReportSubRightsSet = new BitSet();
    workOfflineSubRightsSet = new BitSet();
    portfolioSubRightsSet = new BitSet();
    ramSubRightsSet = new BitSet();
    documentsSubRightsSet = new BitSet();

    // Primary bit 1 implies secondary bits 0 and 1, the two project control nodes added below.
    projectControlSubRightsSet.set(0);
    projectControlSubRightsSet.set(1);

    // Primary bit 2 implies secondary bits 4 to 7. Secondary 5 is also paired with 0, so planner
    // and project control share a coupled bit.
    plannerSubRightsSet.set(5);
    plannerSubRightsSet.set(6);
    plannerSubRightsSet.set(7);
    plannerSubRightsSet.set(4);

    // Approval (primary 4) implies 58 and 59. My work (primary 5) implies the six bits 51 to 56.
    approvalSubRightsSet.set(58);
    approvalSubRightsSet.set(59);

    myWorkSubRightsSet.set(55);
    myWorkSubRightsSet.set(51);
    myWorkSubRightsSet.set(52);
    myWorkSubRightsSet.set(53);
    myWorkSubRightsSet.set(54);
    myWorkSubRightsSet.set(56);

    // Setup (primary 8) implies these 39 bits. Bit 62 is also in the reorganization set, so
    // granting either primary grants 62, and holding 62 alone keeps both primaries raised in
    // setSecondaryRights.
    setupSubRightsSet.set(15);
    setupSubRightsSet.set(16);
    setupSubRightsSet.set(17);
    setupSubRightsSet.set(18);
    setupSubRightsSet.set(38);
    setupSubRightsSet.set(19);
    setupSubRightsSet.set(20);
    setupSubRightsSet.set(21);
    setupSubRightsSet.set(37);
    setupSubRightsSet.set(22);
    setupSubRightsSet.set(23);
    setupSubRightsSet.set(24);
    setupSubRightsSet.set(25);
    setupSubRightsSet.set(27);
    setupSubRightsSet.set(28);
    setupSubRightsSet.set(30);
    setupSubRightsSet.set(31);
    setupSubRightsSet.set(32);
    setupSubRightsSet.set(33);
    setupSubRightsSet.set(62);
    setupSubRightsSet.set(34);
    setupSubRightsSet.set(35);
    setupSubRightsSet.set(36);
    setupSubRightsSet.set(39);
    setupSubRightsSet.set(40);
    setupSubRightsSet.set(41);
    setupSubRightsSet.set(42);
    setupSubRightsSet.set(43);
    setupSubRightsSet.set(44);
    setupSubRightsSet.set(57);
    setupSubRightsSet.set(26);
    setupSubRightsSet.set(29);
    setupSubRightsSet.set(2);
    setupSubRightsSet.set(8);
    setupSubRightsSet.set(10);
    setupSubRightsSet.set(64);
    setupSubRightsSet.set(65);
    setupSubRightsSet.set(66);
    setupSubRightsSet.set(70);
    setupSubRightsSet.set(71);

    reorganizationSubRightsSet.set(61);
    reorganizationSubRightsSet.set(60);
    reorganizationSubRightsSet.set(62);

    // Global data (primary 12) implies these eleven bits. The low bits 3 and 14 here are secondary
    // numbers and have nothing to do with primary bits 3 and 14.
    globalDataSubRightsSet.set(45);
    globalDataSubRightsSet.set(46);
    globalDataSubRightsSet.set(69);
    globalDataSubRightsSet.set(47);
    globalDataSubRightsSet.set(49);
    globalDataSubRightsSet.set(50);
    globalDataSubRightsSet.set(63);
    globalDataSubRightsSet.set(3);
    globalDataSubRightsSet.set(14);
    globalDataSubRightsSet.set(67);
    globalDataSubRightsSet.set(68);

    // Portfolio control (primary 15) implies only secondary 9. Every set not filled here stays
    // empty, giving that primary no sub-rights and a count of 0.
    portfolioSubRightsSet.set(9);

    // Table for handling sub-rights information, indexed by primary bit
    subRightsTable = new SubRightsInfo[] {
      new SubRightsInfo(resourcesSubRightsSet, 0),
      new SubRightsInfo(projectControlSubRightsSet, 2),
      new SubRightsInfo(plannerSubRightsSet, 4),
      new SubRightsInfo(costItemsSubRightsSet, 0),
      new SubRightsInfo(approvalSubRightsSet, 2),
      new SubRightsInfo(myWorkSubRightsSet, 6),
      new SubRightsInfo(collaborationSubRightsSet, 0),
      new SubRightsInfo(reportsSubRightsSet, 0),
      new SubRightsInfo(setupSubRightsSet, 39),
      new SubRightsInfo(usersSubRightsSet, 0),
      new SubRightsInfo(reorganizationSubRightsSet, 3),
      new SubRightsInfo(designReportsSubRightsSet, 0),
      new SubRightsInfo(globalDataSubRightsSet, 11),
      new SubRightsInfo(staticReportSubRightsSet, 0),
      new SubRightsInfo(workOfflineSubRightsSet, 0),
      new SubRightsInfo(portfolioSubRightsSet, 1),
      new SubRightsInfo(ramSubRightsSet, 0),
      new SubRightsInfo(documentsSubRightsSet, 0)};

    objDocName = resourceBundle.getString("Obj_Doc_Name");
    objIssueName = resourceBundle.getString("Obj_Issue_Name");
    objResName = resourceBundle.getString("Obj_Res_Name");
    objResComName = resourceBundle.getString("Obj_ResCom_Name");
    objResCalName = resourceBundle.getString("Obj_ResCal_Name");
    objCostItemName = resourceBundle.getString("Obj_CostItem_Name");
    objProjectName = resourceBundle.getString("Obj_Project_Name");
    objTaskName = resourceBundle.getString("Obj_Task_Name");
    objPfName = resourceBundle.getString("Obj_PF_Name");
    objTimesheetName = resourceBundle.getString("Obj_Timesheet_Name");
    objOrgName = resourceBundle.getString("Obj_Org_Name");
    objJobClassName = resourceBundle.getString("Obj_JobClass_Name");
    objSkillName = resourceBundle.getString("Obj_Skill_Name");
    objConfigDataName = resourceBundle.getString("Obj_ConfigData_Name");
    objReportDefName = resourceBundle.getString("Obj_ReportDef_Name");
    objUserName = resourceBundle.getString("Obj_User_Name");
    objNames = new String[] {objDocName, objIssueName, objResName, objResComName, objResCalName,
        objCostItemName, objProjectName, objTaskName, objPfName, objTimesheetName, objOrgName,
        objJobClassName, objSkillName, objConfigDataName, objReportDefName, objUserName};

    noObjectRightsSet = new BitSet();
    docObjectRightSet = new BitSet();
    issueObjectRightSet = new BitSet();
    resourceObjectRightSet = new BitSet();
    resourceContractObjectRightSet = new BitSet();
    resourceCalendarObjectRightSet = new BitSet();
    costItemObjectRightSet = new BitSet();
    projectObjectRightSet = new BitSet();
    taskObjectRightSet = new BitSet();
    portfolioObjectRightSet = new BitSet();
    timesheetObjectRightSet = new BitSet();
    orgObjectRightSet = new BitSet();
    jobClassObjectRightSet = new BitSet();
    skillObjectRightSet = new BitSet();
    configDataObjectRightSet = new BitSet();
    reportDefObjectRightSet = new BitSet();
    userObjectRightSet = new BitSet();
    unusedObjectRightsSet = new BitSet();
    // Each object right set holds one tertiary bit from 0 to 15. noObjectRightsSet and
    // unusedObjectRightsSet stay empty.
    docObjectRightSet.set(0);
    issueObjectRightSet.set(1);
    resourceObjectRightSet.set(2);
    resourceContractObjectRightSet.set(3);
    resourceCalendarObjectRightSet.set(4);
    costItemObjectRightSet.set(5);
    projectObjectRightSet.set(6);
    taskObjectRightSet.set(7);
    timesheetObjectRightSet.set(9);
    portfolioObjectRightSet.set(8);
    orgObjectRightSet.set(10);
    jobClassObjectRightSet.set(11);
    skillObjectRightSet.set(12);
    configDataObjectRightSet.set(13);
    reportDefObjectRightSet.set(14);
    userObjectRightSet.set(15);

    // The root takes its label from the bundle and is the node that getRoot returns.
    rootNode = new RightsNode(resourceBundle.getString("PSNext"), -1, -1, -1);
    titleNode = new RightsNode(resourceBundle.getString("Obj_Rights_Title"), -2, 0, -1);

    // The boolean marks some primary nodes as flagged. The order here must agree with
    // rootIndexMap, and titleNode must stay last because getIndexOfChild reports it at length
    // minus 1.
    rootChildren = new RightsNode[] {
      new RightsNode(resourcesLabel, 0, 0, 0, true),
      new RightsNode(ramLabel, 16, 0, 0, false),
      new RightsNode(costItemsLabel, 3, 0, 0, true),
      new RightsNode(portfolioControlLabel, 15, 0, 0, true),
      new RightsNode(projectControlLabel, 1, 0, 0, true),
      new RightsNode(plannerLabel, 2, 0, 0, true),
      new RightsNode(approvalLabel, 4, 0, 0, true),
      new RightsNode(myWorkLabel, 5, 0, 0, true),
      new RightsNode(documentsLabel, 17, 0, 0, true),
      new RightsNode(collaborationLabel, 6, 0, 0, true),
      new RightsNode(staticReportDisplayLabel, 13, 0, 0, false),
      new RightsNode(reportsLabel, 7, 0, 0, false),
      new RightsNode(designReportsLabel, 11, 0, 0, false),
      new RightsNode(usersLabel, 9, 0, 0, true),
      new RightsNode(systemLabel, 8, 0, 0, false),
      new RightsNode(reorganizationLabel, 10, 0, 0, false),
      new RightsNode(globalDataAccessLabel, 12, 0, 0, false),
      new RightsNode(workOfflineLabel, 14, 0, 0, false),
      titleNode};

    // position of each primary right in rootChildren
    rootIndexMap = new int[] {0, 4, 5, 2, 6, 7, 9, 11, 14, 13, 15, 12, 16, 10, 17, 3, 1, 8};

    titleChildren = new RightsNode[] {
      new RightsNode(objResName, 2, 1, 2),
      new RightsNode(objResComName, 3, 1, 2),
      new RightsNode(objResCalName, 4, 1, 2),
      new RightsNode(objCostItemName, 5, 1, 2),
      new RightsNode(objPfName, 8, 1, 2),
      new RightsNode(objProjectName, 6, 1, 2),
      new RightsNode(objTaskName, 7, 1, 2),
      new RightsNode(objTimesheetName, 9, 1, 2),
      new RightsNode(objDocName, 0, 1, 2),
      new RightsNode(objIssueName, 1, 1, 2),
      new RightsNode(objReportDefName, 14, 1, 2),
      new RightsNode(objUserName, 15, 1, 2),
      new RightsNode(objConfigDataName, 13, 1, 2),
      new RightsNode(objOrgName, 10, 1, 2),
      new RightsNode(objJobClassName, 11, 1, 2),
      new RightsNode(objSkillName, 12, 1, 2)};

    // position of each tertiary right in titleChildren
    titleIndexMap = new int[] {8, 9, 0, 1, 2, 3, 5, 6, 4, 7, 13, 14, 15, 12, 10, 11};

    // Eighteen lists, one for each primary bit 0 to 17. expandSecondaryBits and the tree code
    // index them by primary bit, so the length must stay eighteen.
    subRightsLists = new LinkedNodeList[] {
      new LinkedNodeList<RightsNode>(),
      new LinkedNodeList<RightsNode>(),
      new LinkedNodeList<RightsNode>(),
      new LinkedNodeList<RightsNode>(),
      new LinkedNodeList<RightsNode>(),
      new LinkedNodeList<RightsNode>(),
      new LinkedNodeList<RightsNode>(),
      new LinkedNodeList<RightsNode>(),
      new LinkedNodeList<RightsNode>(),
      new LinkedNodeList<RightsNode>(),
      new LinkedNodeList<RightsNode>(),
      new LinkedNodeList<RightsNode>(),
      new LinkedNodeList<RightsNode>(),
      new LinkedNodeList<RightsNode>(),
      new LinkedNodeList<RightsNode>(),
      new LinkedNodeList<RightsNode>(),
      new LinkedNodeList<RightsNode>(),
      new LinkedNodeList<RightsNode>()};

    // Nodes are type 1 and group 1, with the secondary bit as index. Each Verify.check compares
    // the list size with a literal that has to match the count in subRightsTable for the same
    // primary.
    subRightsLists[1 /* PROJ_CONTROL */].addLast2(new RightsNode(projectControlCreateProjectsLabel, 0, 1, 1));
    subRightsLists[1 /* PROJ_CONTROL */].addLast2(new RightsNode(projectControlViewProjectSsLabel, 1, 1, 1));
    Verify.check(subRightsLists[1 /* PROJ_CONTROL */].size() == 2,
        "Somebody didn't update the NUM_ for PROJCONTROL subrights");

    // Planner nodes in display order: bit 5, then 6, then 7, then 4.
    subRightsLists[2 /* PLANNER */].addLast2(new RightsNode(plannerCreateProjectsLabel, 5, 1, 1));
    subRightsLists[2 /* PLANNER */].addLast2(new RightsNode(deleteTasksLabel, 6, 1, 1));
    subRightsLists[2 /* PLANNER */].addLast2(new RightsNode(delAsgnWithActLabel, 7, 1, 1));
    subRightsLists[2 /* PLANNER */].addLast2(new RightsNode(delAsgnWithBaseLabel, 4, 1, 1));
    Verify.check(subRightsLists[2 /* PLANNER */].size() == 4,
        "Somebody didn't update the NUM_ for PLANNER subrights");

    subRightsLists[15 /* PORTFOLIO */].addLast2(new RightsNode(createProjectsLabel, 9, 1, 1));
    Verify.check(subRightsLists[15 /* PORTFOLIO */].size() == 1,
        "Somebody didn't update the NUM_ for PLANNER subrights");

    subRightsLists[4 /* APPROVAL */].addLast2(new RightsNode(editTimesheetActualsLabel, 58, 1, 1));
    subRightsLists[4 /* APPROVAL */].addLast2(new RightsNode(approvalSubmitLabel, 59, 1, 1));
    Verify.check(subRightsLists[4 /* APPROVAL */].size() == 2,
        "Somebody didn't update the NUM_ for APPROVAL subrights");

    subRightsLists[5 /* MYWORK */].addLast2(new RightsNode(myWorkSubmitLabel, 55, 1, 1));
    subRightsLists[5 /* MYWORK */].addLast2(new RightsNode(overviewLabel, 51, 1, 1));
    subRightsLists[5 /* MYWORK */].addLast2(new RightsNode(timesheetLabel, 52, 1, 1));
    subRightsLists[5 /* MYWORK */].addLast2(new RightsNode(tasksLabel, 53, 1, 1));
    subRightsLists[5 /* MYWORK */].addLast2(new RightsNode(calendarLabel, 54, 1, 1));
    subRightsLists[5 /* MYWORK */].addLast2(new RightsNode(myGanttLabel, 56, 1, 1));
    Verify.check(subRightsLists[5 /* MYWORK */].size() == 6,
        "Somebody didn't update the NUM_ for MYWORK subrights");

    // Design reports has no nodes; this check keeps its list in line with its count of 0.
    Verify.check(subRightsLists[11 /* REPORTS_DESIGN */].size() == 0,
        "Somebody didn't update the NUM_ for REPORTS_DESIGN subrights");

    // Setup nodes are added one by one here and sorted once all 39 are in place.
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(calendarsLabel, 15, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(documentsItemLabel, 16, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(costItemLabel, 17, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(currencyLabel, 18, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(defaultAclLabel, 38, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(emailLabel, 19, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(fieldsLabel, 20, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(fiscalPeriodsLabel, 21, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(interlinkMapsLabel, 44, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(jobClassificationsLabel, 22, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(organizationsLabel, 23, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(portfoliosLabel, 24, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(formsLabel, 25, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(rbsFormatLabel, 27, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(skillsLabel, 28, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(timeScaleLabel, 30, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(timeTrackingLabel, 31, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(workFlowsLabel, 32, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(corporatePreferencesLabel, 33, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(permissionRolesLabel, 34, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(purgeLabel, 35, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(addProjectAccessLabel, 36, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(tableLookupDefinitionsLabel, 37, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(logsLabel, 39, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(reorganizeLabel, 62, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(assignmentOptionsLabel, 40, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(xmlExportScenariosLabel, 41, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(pregeneratedReportsLabel, 42, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(viewDefinitionsLabel, 57, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(scheduledJobsLabel, 43, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(customCommandsLabel, 26, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(portfolioFoldersLabel, 29, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(securityLabel, 2, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(typesLabel, 8, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(projectRulesLabel, 10, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(styleSheetsLabel, 65, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(solutionsLabel, 66, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(userRolesLabel, 70, 1, 1));
    subRightsLists[8 /* SETUP */].addLast2(new RightsNode(workspacesLabel, 71, 1, 1));
    Verify.check(subRightsLists[8 /* SETUP */].size() == 39,
        "Somebody didn't update the NUM_ for SETUP subrights");
    // Sorts the setup list with Util.TO_STRING_COMPARATOR. The other lists keep the order in which
    // their nodes were added.
    Collections.sort(subRightsLists[8 /* SETUP */], Util.TO_STRING_COMPARATOR);

    // The reorganize node for bit 62 is a separate object from the one in the setup list, although
    // both carry the same label.
    subRightsLists[10 /* REORGANIZATION */].addLast2(new RightsNode(viewReorganizationLabel, 60, 1, 1));
    subRightsLists[10 /* REORGANIZATION */].addLast2(new RightsNode(editReorganizationLabel, 61, 1, 1));
    subRightsLists[10 /* REORGANIZATION */].addLast2(new RightsNode(reorganizeLabel, 62, 1, 1));
    Verify.check(subRightsLists[10 /* REORGANIZATION */].size() == 3,
        "Somebody didn't update the NUM_ for REORGANIZATION subrights");

    // Global data nodes cover secondary bits 45 to 50, 63, 67 to 69 and the low bits 3 and 14.
    subRightsLists[12 /* GLOBALDATA */].addLast2(new RightsNode(globalProjectAccessLabel, 45, 1, 1));
    subRightsLists[12 /* GLOBALDATA */].addLast2(new RightsNode(globalUserAccessLabel, 69, 1, 1));
    subRightsLists[12 /* GLOBALDATA */].addLast2(new RightsNode(globalResourceAccessLabel, 46, 1, 1));
    subRightsLists[12 /* GLOBALDATA */].addLast2(new RightsNode(globalCostItemAccessLabel, 47, 1, 1));
    subRightsLists[12 /* GLOBALDATA */].addLast2(new RightsNode(globalOrgBasedDocLabel, 67, 1, 1));
    subRightsLists[12 /* GLOBALDATA */].addLast2(new RightsNode(globalOrgBasedIssueLabel, 68, 1, 1));
    subRightsLists[12 /* GLOBALDATA */].addLast2(new RightsNode(globalReportCategoryAccessLabel, 49, 1, 1));
    subRightsLists[12 /* GLOBALDATA */].addLast2(new RightsNode(globalStaticReportAccessLabel, 3, 1, 1));
    subRightsLists[12 /* GLOBALDATA */].addLast2(new RightsNode(globalApiApprovalAccessLabel, 50, 1, 1));
    subRightsLists[12 /* GLOBALDATA */].addLast2(new RightsNode(globalFieldAccessLabel, 63, 1, 1));
    subRightsLists[12 /* GLOBALDATA */].addLast2(new RightsNode(globalFormTabAccessLabel, 14, 1, 1));
    Verify.check(subRightsLists[12 /* GLOBALDATA */].size() == 11,
        "Somebody didn't update the NUM_ for GLOBALDATA subrights");
  }

  /**
   * Get the tertiary bits
   */
  public BitSet getTertiaryBits() {
    // Returns the live set. A caller that changes it changes this object without any of the
    // coupling that addTertiaryRights applies.
    return tertiaryBits;
  }

  /**
   * Does this have tertiary rights?
   */
  public boolean hasTertiaryBits() {
    return tertiaryBits.cardinality() > 0;
  }

  /**
   * Does this have tertiary bit 7?
   */
  public boolean hasTertiaryBit7() {
    return tertiaryBits.get(7);
  }

  /**
   * Does this have all the given tertiary bits?
   */
  public boolean containsAllTertiary(BitSet bitSet_) {
    // Clones before the AND so the held set is untouched. The result equals the argument only when
    // every bit in it is held, so an empty argument gives true.
    BitSet tumpBitSet = (BitSet) getTertiaryBits().clone();
    tumpBitSet.and(bitSet_);
    return tumpBitSet.equals(bitSet_);
  }

  /**
   * Does this have the given tertiary bit?
   */
  public boolean hasTertiaryBit(int rightBitNumber) {
    return getTertiaryBits().get(rightBitNumber);
  }

  /**
   * Stores the given object itself, with no copy and no coupling.
   */
  private void setTertiaryBits(BitSet tertiaryBits) {
    this.tertiaryBits = tertiaryBits;
  }

  private void setTertiaryBit(int bit) {
    tertiaryBits.set(bit);
  }

  private void clearTertiaryBit(int bit) {
    tertiaryBits.clear(bit);
  }

  /**
   * Add one tertiary right
   */
  public void addTertiaryRight(int rightType) {
    // Wraps the bit in a fresh set so that addTertiaryRights can add to it without touching any
    // caller's set.
    BitSet rightSet = new BitSet();
    rightSet.set(rightType);
    addTertiaryRights(rightSet);
  }

  /**
   * Remove one tertiary right
   */
  public void removeTertiaryRight(int rightType) {
    BitSet rightSet = new BitSet();
    rightSet.set(rightType);
    removeTertiaryRights(rightSet);
  }

  /**
   * Add tertiary rights, together with the secondary bits they imply.
   */
  public void addTertiaryRights(BitSet rightSet) {
    // Task rights (7) need project rights (6). Project rights turn on the planner sub-rights 4 to
    // 7 directly through setSecondaryBit, so primary bit 2 is not raised and syncRights does not
    // run. For example, adding {7} puts 6 and 7 into the tertiary set and 4 to 7 into the
    // secondary set. The caller's set is changed as well.
    if (rightSet.get(7)) {
      rightSet.set(6);
    }
    if (rightSet.get(6)) {
      setSecondaryBit(5);
      setSecondaryBit(7);
      setSecondaryBit(4);
      setSecondaryBit(6);
    }

    // Timesheet rights (9) also give resource calendar rights (tertiary 4) and secondary bits 55,
    // 58 and 59.
    if (rightSet.get(9)) {
      setTertiaryBit(4);
      setSecondaryBit(55);
      setSecondaryBit(58);
      setSecondaryBit(59);
    }

    // The set is cloned only after setTertiaryBit above has written into the old set, so bit 4
    // carries over into the replacement.
    BitSet tempSet = (BitSet) getTertiaryBits().clone();
    tempSet.or(rightSet);
    setTertiaryBits(tempSet);
  }

  /**
   * Remove tertiary rights, together with the secondary bits they imply.
   */
  public void removeTertiaryRights(BitSet rightSet) {
    // Removing project rights (6) also removes task rights (7) and clears secondary 4 to 7
    // directly. Removing 7 alone leaves 6 in place. Primary bits are never changed here.
    if (rightSet.get(6)) {
      rightSet.set(7);
      clearSecondaryBit(5);
      clearSecondaryBit(7);
      clearSecondaryBit(4);
      clearSecondaryBit(6);
    }

    // Undoes what adding timesheet rights added, namely tertiary 4 and secondary 55, 58 and 59,
    // even if another right had set them.
    if (rightSet.get(9)) {
      clearTertiaryBit(4);
      clearSecondaryBit(55);
      clearSecondaryBit(58);
      clearSecondaryBit(59);
    }

    // Applies andNot to a clone and then replaces the set. The caller's set keeps any bits added
    // above, such as 7 when 6 was given.
    BitSet tempSet = (BitSet) getTertiaryBits().clone();
    tempSet.andNot(rightSet);
    setTertiaryBits(tempSet);
  }

  /**
   * Enable all tertiary rights
   */
  public void setAllTertiaryBits() {
    // Sets the sixteen object rights 0 to 15 named in objNames, without the secondary bits that
    // addTertiaryRights would add. RightsNode.apply uses this for the title node.
    for (int i = 0; i <= 15; i++) {
      setTertiaryBit(i);
    }
  }

  /**
   * Clear all tertiary rights
   */
  public void clearAllTertiaryBits() {
    for (int i = 0; i <= 15; i++) {
      clearTertiaryBit(i);
    }
  }

  /**
   * Maps a component id to the object right it needs. For example, id 6 passes with resource (2)
   * or resource contract (3) rights, id 1 with project (6) or task (7) rights, and id 0 with any
   * object right. Any id not listed passes.
   */
  public boolean isComponentAllowed(long compId) {
    if (compId == 22L) {
      return hasTertiaryBit(0);
    } else if (compId == 17L) {
      return hasTertiaryBit(1);
    } else if (compId == 6L) {
      return hasTertiaryBit(2) || hasTertiaryBit(3);
    } else if (compId == 21L) {
      return hasTertiaryBit(3);
    } else if (compId == 11L) {
      return hasTertiaryBit(5);
    } else if (compId == 1L) {
      return hasTertiaryBit(6) || hasTertiaryBit(7);
    } else if (compId == 2L) {
      return hasTertiaryBit(7);
    } else if (compId == 14L) {
      return hasTertiaryBit(9);
    } else if (compId == 19L) {
      return hasTertiaryBit(8);
    } else if (compId == 7L) {
      return hasTertiaryBit(10);
    } else if (compId == 8L) {
      return hasTertiaryBit(11);
    } else if (compId == 9L) {
      return hasTertiaryBit(12);
    } else if (compId == 10L) {
      return hasTertiaryBit(15);
    } else if (compId == 0L) {
      return !getTertiaryBits().isEmpty();
    }
    return true;
  }

  /**
   * All three sets start empty, so the new object holds no rights.
   */
  public Rights() {
  }

  /**
   * Create a new Rights object that copies the passed right
   *
   * @param rightObject rights object
   */
  public Rights(Rights rightObject) {
    // copyFrom clones each set, so the new object shares no set with rightObject.
    copyFrom(rightObject);
  }

  /**
   * Create a new Rights object with the given primary bits
   *
   * @param primaryBits primary bits
   */
  public Rights(BitSet primaryBits) {
    // Goes through setPrimaryRights, so the secondary bits are built from subRightsTable and
    // syncRights adds object rights. For example, {2} gives secondary {4, 5, 6, 7} and tertiary
    // {6, 7, 9}.
    setPrimaryRights((BitSet) primaryBits.clone());
  }

  /**
   * Create a new Rights object with the given primary & secondary bits
   *
   * @param primaryBits primary bits
   * @param secondaryBits secondary bits
   */
  public Rights(BitSet primaryBits, BitSet secondaryBits) {
    // The primary set is stored without expansion, then setSecondaryRights runs against an empty
    // old secondary set, so every given bit counts as newly set. Pairs such as 5 and 0 are
    // completed and primaries whose sub-rights appear are raised. Primaries 5, 8, 10 and 12 are
    // dropped if none of their sub-rights are given.
    setPrimaryBits((BitSet) primaryBits.clone());
    setSecondaryRights((BitSet) secondaryBits.clone());
  }

  /**
   * With a null secondaryBits, the secondary set is derived from the primary one as in
   * Rights(BitSet). Either way the tertiary set is then replaced by a copy of tertiaryBits,
   * discarding the object rights syncRights added, so tertiaryBits must not be null.
   */
  public Rights(BitSet primaryBits, BitSet secondaryBits, BitSet tertiaryBits) {
    if (secondaryBits != null) {
      setPrimaryBits((BitSet) primaryBits.clone());
      setSecondaryRights((BitSet) secondaryBits.clone());
    } else {
      setPrimaryRights((BitSet) primaryBits.clone());
    }

    setTertiaryBits((BitSet) tertiaryBits.clone());
  }

  /**
   * Translate this rights object into an encoded rights string.
   *
   * @return a string that contains the hex encoded primary, secondary and tertiary rights
   */
  public String toEncodedString() {
    // Each set becomes hex digits, four bits per digit, with the highest digit first. The loop
    // runs up to size(), which is the set's capacity, so the digit count follows capacity rather
    // than the highest set bit. Leading zero digits do not affect parseHexRights.
    StringBuffer primary = new StringBuffer();
    int numPrimaryBits = primaryBits.size();
    int sum = 0;

    for (int i = 0; i < numPrimaryBits; i++) {
      if (primaryBits.get(i)) {
        // Adds 1, 2, 4 or 8 according to the bit's place within its digit. After every fourth bit
        // the finished digit is put at the front.
        sum += (int) Math.pow(2, (i % 4));
      }

      if ((i + 1) % 4 == 0) {
        primary.insert(0, Integer.toHexString(sum));
        sum = 0;
      }
    }
    // Puts the leftover partial digit in front. When size() is a multiple of four this is an extra
    // leading 0, giving for example seventeen digits for a 64-bit set, so a primary set {0, 5}
    // encodes as fifteen zeros followed by 21.
    primary.insert(0, Integer.toHexString(sum));

    StringBuffer secondary = new StringBuffer();
    int numSecondaryBits = secondaryBits.size();
    sum = 0;
    for (int i = 0; i < numSecondaryBits; i++) {
      if (secondaryBits.get(i)) {
        sum += (int) Math.pow(2, (i % 4));
      }

      if ((i + 1) % 4 == 0) {
        secondary.insert(0, Integer.toHexString(sum));
        sum = 0;
      }
    }
    secondary.insert(0, Integer.toHexString(sum));

    StringBuffer tertiary = new StringBuffer();
    int numTertiaryBits = tertiaryBits.size();
    sum = 0;
    for (int i = 0; i < numTertiaryBits; i++) {
      if (tertiaryBits.get(i)) {
        sum += (int) Math.pow(2, (i % 4));
      }

      if ((i + 1) % 4 == 0) {
        tertiary.insert(0, Integer.toHexString(sum));
        sum = 0;
      }
    }
    tertiary.insert(0, Integer.toHexString(sum));

    // The order primary;secondary;tertiary is the order in which parseHexRights reads the parts.
    return primary.toString() + ";" + secondary.toString() + ";" + tertiary.toString();
  }

  /**
   * Lists the tertiary, primary and secondary bits.
   */
  @Override
  public String toString() {
    // The order here is tertiary;primary;secondary, in BitSet's {a, b} form, unlike
    // toEncodedString. Neither parser reads this text.
    return tertiaryBits.toString() + ";" +
           primaryBits.toString() + ";" +
           secondaryBits.toString();
  }

  /**
   * Set the rights from a hex-based string of primary, secondary and tertiary rights <br> <br> Returned value will be:
   *
   * 0 - everything decoded properly <br> 1 - primary or tertiary was not decoded properly <br> 2 - secondary was not
   * decoded properly<br> 3 - primary and secondary was not decoded properly<br>
   *
   * @param rights rights string
   * @return integer value
   */
  public int parseHexRights(String rights) {

    // Returns 0 on success and otherwise the codes listed above. The text must contain at least
    // one ';': with none, indexOf gives -1 and substring(0, -1) throws
    // StringIndexOutOfBoundsException, which is not caught here.
    int returnValue = 0;

    // find the index of the first and second semi-colon
    int firstIndexOfSemi = rights.indexOf(';');
    int secondIndexOfSemi = rights.indexOf(';', firstIndexOfSemi + 1);

    String sPrimRight = "";
    String sSecRight = "";
    String sTertRight = "";

    sPrimRight = rights.substring(0, firstIndexOfSemi);

    // A two-part string leaves sTertRight empty, which later sends the tertiary step to
    // normalizeLegacyRights instead of setting bits.
    if (secondIndexOfSemi > -1) {
      sSecRight = rights.substring(firstIndexOfSemi + 1, secondIndexOfSemi);
      sTertRight = rights.substring(secondIndexOfSemi + 1);
    } else {
      sSecRight = rights.substring(firstIndexOfSemi + 1);
    }

    try {
      long lValue;
      BitSet bitSet = new BitSet();
      int digitCount = sPrimRight.length();

      for (int i = 1; i <= digitCount; i++) {
        // Reads one character at a time from the right; the i-th digit from the end supplies bits
        // 4(i-1) to 4(i-1)+3. For example, "1a" gives bits 1 and 3 from the a and bit 4 from the
        // 1. A character that is not a hex digit throws NumberFormatException, and an empty part
        // yields an empty set.
        lValue = Long.parseLong(Character.toString(sPrimRight.charAt(digitCount - i)), 16);
        for (int j = 0; j < 4; j++) {
          if ((lValue & (1L << j)) != 0) {
            bitSet.set(((i - 1) * 4) + j);
          }
        }
      }

      // Stored as decoded, with no secondary expansion and no syncRights.
      setPrimaryBits(bitSet);
    } catch (NumberFormatException e) {
      setPrimaryBits(new BitSet());
      returnValue = 1;
    }

    try {
      long lValue;
      BitSet bitSet = new BitSet();
      int digitCount = sSecRight.length();

      for (int i = 1; i <= digitCount; i++) {
        lValue = Long.parseLong(Character.toString(sSecRight.charAt(digitCount - i)), 16);
        for (int j = 0; j < 4; j++) {
          if ((lValue & (1L << j)) != 0) {
            bitSet.set(((i - 1) * 4) + j);
          }
        }
      }
      // secondary bits 5 and 0 are always set together
      if (bitSet.get(5) || bitSet.get(0)) {
        bitSet.set(5);
        bitSet.set(0);
      }

      // Stored as decoded. Only the 5 and 0 pairing above is applied; the other coupling rules of
      // setSecondaryRights are not.
      setSecondaryBits(bitSet);
    } catch (NumberFormatException e) {
      setSecondaryBits(new BitSet());

      // A bad secondary part gives 3 when the primary part also failed, and 2 otherwise.
      if (returnValue == 1) {
        returnValue = 3;
      } else {
        returnValue = 2;
      }
    }

    try {
      long lValue;
      BitSet bitSet = new BitSet();
      int digitCount = sTertRight.length();

      for (int i = 1; i <= digitCount; i++) {
        lValue = Long.parseLong(Character.toString(sTertRight.charAt(digitCount - i)), 16);
        for (int j = 0; j < 4; j++) {
          if ((lValue & (1L << j)) != 0) {
            bitSet.set(((i - 1) * 4) + j);
          }
        }
      }

      // When the tertiary part has digits, it replaces the tertiary set. When the part is empty,
      // the current tertiary set stays, and normalizeLegacyRights derives object rights from the
      // primary and secondary bits only if that set has no bits.
      if (digitCount > 0)
         setTertiaryBits(bitSet);
      else
         normalizeLegacyRights();

    } catch (NumberFormatException e) {
      // A bad tertiary digit empties the tertiary set and reports code 1.
      setTertiaryBits(new BitSet());

      returnValue = 1;
    }

    return returnValue;
  }

  /**
   * Set the rights from a decimal "primary;secondary" or "primary" string of bits.
   *
   * Returned value will be: <br>0 - everything decoded properly <br>1 - primary was not decoded properly <br>2 - secondary
   * was not decoded properly<br>3 - primary and secondary was not decoded properly<br>
   *
   * @param sRight rights string
   * @return integer value
   */
  public int parseRightsString(String sRight) {
    // Decimal counterpart of parseHexRights, without a tertiary part. Each number is read with
    // Long.parseLong, so a negative value sets bit 63 and text beyond the long range fails with
    // code 1 or 2. For example, "36;3" gives primary {2, 5} and secondary {0, 1}, to which the
    // pairing adds 5.
    int iRet = 0;
    String sTempPrimary = "";
    String sTempSecondary = "";

    int firstIndexOfSemi = sRight.indexOf(';');

    if (firstIndexOfSemi > -1) {
      sTempPrimary = sRight.substring(0, firstIndexOfSemi);
      sTempSecondary = sRight.substring(firstIndexOfSemi + 1);
      try {
        long lValue = Long.parseLong(sTempPrimary);
        BitSet tempBitSet = new BitSet();
        for (int i = 0; i < 64; i++) {
          if ((lValue & (1L << i)) != 0) {
            tempBitSet.set(i);
          }
        }

        setPrimaryBits(tempBitSet);
      } catch (NumberFormatException e) {
        setPrimaryBits(new BitSet());
        iRet = 1;
      }

      try {
        long lValue = Long.parseLong(sTempSecondary);
        BitSet tempBitSet = new BitSet();
        for (int i = 0; i < 64; i++) {
          if ((lValue & (1L << i)) != 0) {
            tempBitSet.set(i);
          }
        }

        // secondary bits 5 and 0 are always set together
        if (tempBitSet.get(5) || tempBitSet.get(0)) {
          tempBitSet.set(5);
          tempBitSet.set(0);
        }
        setSecondaryBits(tempBitSet);

      } catch (NumberFormatException e) {
        setSecondaryBits(new BitSet());
        if (iRet == 1) {
          iRet = 3;
        } else {
          iRet = 2;
        }
      }
    } else {

      try {
        long lValue = Long.parseLong(sRight);
        BitSet tempBitSet = new BitSet();
        for (int i = 0; i < 64; i++) {
          if ((lValue & (1L << i)) != 0) {
            tempBitSet.set(i);
          }
        }
        setPrimaryBits(tempBitSet);
      } catch (NumberFormatException e) {
        setPrimaryBits(new BitSet());
        iRet = 1;
      }
      // A lone number sets only the primary bits. The secondary set is emptied, not expanded from
      // them.
      setSecondaryBits(new BitSet());
    }

    // normalizeRightsBits runs first so that the primary 17 it adds for 6 is already present when
    // normalizeLegacyRights maps 17 to tertiary 0.
    normalizeRightsBits();

    normalizeLegacyRights();

    return iRet;
  }

  /**
   * Get the primary bits
   */
  public BitSet getPrimaryBits() {
    return primaryBits;
  }

  /**
   * Set all bits
   *
   * @param primaryValue primary bits
   * @param secondaryValue secondary bits
   * @param tertiaryValue tertiary bits
   */
  public void setAllBits(BitSet primaryValue, BitSet secondaryValue, BitSet tertiaryValue) {
    // Stores the three objects as given, with no copies, no coupling and no syncRights. Later
    // changes made through this object also change the caller's sets.
    primaryBits = primaryValue;
    secondaryBits = secondaryValue;
    tertiaryBits = tertiaryValue;
  }

  /**
   * Does this have all the given primary bits?
   */
  public boolean primaryContainsAll(BitSet bitSet_) {
    // Clones, ANDs and compares, so the result is true only when every bit of the argument is a
    // primary bit held here. An empty argument gives true.
    BitSet tumpBitSet = (BitSet) getPrimaryBits().clone();
    tumpBitSet.and(bitSet_);
    return tumpBitSet.equals(bitSet_);
  }

  /**
   * Does this have the given primary bit?
   */
  public boolean hasPrimaryBit(int rightBitNumber) {
    return getPrimaryBits().get(rightBitNumber);
  }

  /**
   * does the right have access to a given component?
   * @param compId component_id
   * @return true/false
   */
  public boolean hasComponentAccess(long compId) {
    // An id whose set is empty, which happens only through the fallback of rightBitsForComponent,
    // grants access; otherwise any matching primary bit does. Reports (id 128, bit 7) is also open
    // to holders of static report display (13) or design reports (11).
    BitSet rightsBits = rightBitsForComponent(compId);
    if (rightsBits.isEmpty()) {
      return true;
    } else if (this.primaryIntersects(rightsBits)) {
      return true;
    } else if (compId == 128L) {
      if (primaryIntersects(Rights.rightBit13Set)) {
        return true;
      } else if (primaryIntersects(Rights.rightBit11Set)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Each id is 2 to the power of the primary bit it needs: 1 maps to bit 0, 4096 to bit 12 and
   * 131072 to bit 17. The returned sets are the shared static ones, so callers must only read
   * them. An unknown id goes to Verify.check and, if that returns, yields a fresh empty set.
   */
  public static BitSet rightBitsForComponent(long compId) {
    if (compId == 16L) {
      return rightBit4Set;
    } else if (compId == 64L) {
      return rightBit6Set;
    } else if (compId == 8L) {
      return rightBit3Set;
    } else if (compId == 131072L) {
      return rightBit17Set;
    } else if (compId == 4096L) {
      return rightBit12Set;
    } else if (compId == 32L) {
      return rightBit5Set;
    } else if (compId == 16384L) {
      return rightBit14Set;
    } else if (compId == 4L) {
      return rightBit2Set;
    } else if (compId == 32768L) {
      return rightBit15Set;
    } else if (compId == 2L) {
      return rightBit1Set;
    } else if (compId == 65536L) {
      return rightBit16Set;
    } else if (compId == 1024L) {
      return rightBit10Set;
    } else if (compId == 2048L) {
      return rightBit11Set;
    } else if (compId == 128L) {
      return rightBit7Set;
    } else if (compId == 1L) {
      return rightBit0Set;
    } else if (compId == 256L) {
      return rightBit8Set;
    } else if (compId == 8192L) {
      return rightBit13Set;
    } else if (compId == 512L) {
      return rightBit9Set;
    } else {
      Verify.check(false, "Component ID specified with no corresponding rights = " + compId);
      return new BitSet();
    }
  }

  public boolean primaryIntersects(BitSet bitSet_) {
    return getPrimaryBits().intersects(bitSet_);
  }

  public boolean hasLicenseRight(int iRight) {
     // Passes the tertiary set and true to LicenseObject.hasObjectRight and returns whatever that
     // method decides for the given right.
     return LicenseObject.hasObjectRight(getTertiaryBits(), iRight, true);
  }

  /**
   * Does this have all the given secondary bits?
   */
  public boolean secondaryContainsAll(BitSet bitSet_) {
    BitSet tempBitSet = (BitSet) getSecondaryBits().clone();
    tempBitSet.and(bitSet_);
    return tempBitSet.equals(bitSet_);
  }

  /**
   * Does this have the given secondary bit? -1 always counts as granted.
   */
  public boolean hasSecondaryBit(int rightBitNum) {
    // -1 counts as held. Any other negative number makes BitSet.get throw
    // IndexOutOfBoundsException.
    if (rightBitNum == -1) {
      return true;
    }
    return getSecondaryBits().get(rightBitNum);
  }

  /**
   * Replaces the primary set with no coupling, no expansion and no syncRights. Public paths that
   * need those go through setPrimaryRights or grantRights.
   */
  private void setPrimaryBits(BitSet primaryBits) {
    this.primaryBits = primaryBits;
  }

  /**
   * Add primary rights to current rights
   */
  public void addPrimaryBits(BitSet primaryBits) {
    // ORs into the current primary object in place, with no secondary expansion and no syncRights,
    // unlike grantRights.
    this.primaryBits.or(primaryBits);
  }

  private void setPrimaryBit(int bit) {
    primaryBits.set(bit);
  }

  private void clearPrimaryBit(int bit) {
    primaryBits.clear(bit);
  }

  /**
   * Grant one primary right
   */
  public void grantRight(int rightType) {
    // The fresh single-bit set absorbs the bit 0 that grantRights adds for 16, so no caller set is
    // changed.
    BitSet rightSet = new BitSet();
    rightSet.set(rightType);
    grantRights(rightSet);
  }

  /**
   * Revoke one primary right
   */
  public void revokeRight(int rightType) {
    BitSet rightSet = new BitSet();
    rightSet.set(rightType);
    revokeRights(rightSet);
  }

  /**
   * Change the primary rights. The secondary rights are rebuilt from the new primary rights.
   */
  public void setPrimaryRights(BitSet rightObject) {
    // The snapshots come first so that syncRights can tell which bits turned on. The given set
    // itself becomes the primary set and is changed in place by the 16 and 0 rules. The secondary
    // set is rebuilt only from the primaries, so secondary bits that no primary implies are
    // dropped.
    BitSet oldPrimary = (BitSet) getPrimaryBits().clone();
    BitSet oldSecondary = (BitSet) getSecondaryBits().clone();

    setPrimaryBits(rightObject);

    // granting bit 16 also grants bit 0
    if (!oldPrimary.get(16) && rightObject.get(16)) {
      setPrimaryBit(0);
    }
    // revoking bit 0 also revokes bit 16
    if (oldPrimary.get(0) && !rightObject.get(0)) {
      // The grant rule above runs first and writes into the same object as rightObject. A change
      // from {0} to {16} therefore turns bit 0 back on before this test, leaving {0, 16}.
      clearPrimaryBit(16);
    }

    // For example, old {} and new {16} give primary {0, 16}, an empty secondary set because
    // neither entry has sub-rights, and tertiary bits 2, 3 and 4 from syncRights.
    setSecondaryBits(expandSecondaryBits(getPrimaryBits()));
    syncRights(oldPrimary, getPrimaryBits(), oldSecondary, getSecondaryBits());
  }

  /**
   * Get the secondary bits
   */
  public BitSet getSecondaryBits() {
    return secondaryBits;
  }

  /**
   * Expands one primary bit; for example, 10 gives {60, 61, 62}. A bit above 17, or one without
   * sub-rights, gives an empty set.
   */
  public static BitSet secondaryBitsFor(int oldBitPos) {
    BitSet primaryBits = new BitSet();
    primaryBits.set(oldBitPos);
    return expandSecondaryBits(primaryBits);
  }

  /**
   * Get the low 64 secondary bits as a bitfield
   *
   * @return secondary bitfield
   */
  public long getSecondaryBitsLow() {
    // Bit 63 lands in the sign bit, so a set holding it gives a negative value. Bits 64 and above
    // are left to getSecondaryBitsHigh.
    long bitValue = 0;

    for (int i = 0; i < 64; i++) {
      if (getSecondaryBits().get(i)) {
        bitValue |= (1L << i);
      }
    }

    return bitValue;
  }

  /**
   * Get the secondary bits 64..127 as a bitfield
   *
   * @return secondary bitfield
   */
  public long getSecondaryBitsHigh() {
    // Bit i lands at position i - 64, and bits 128 and above are not represented. With all of
    // setup's high bits 64, 65, 66, 70 and 71 set, the value is 1 + 2 + 4 + 64 + 128 = 199.
    long bitValue = 0;

    for (int i = 64; i < 128; i++) {
      if (getSecondaryBits().get(i)) {
        bitValue |= (1L << (i - 64));
      }
    }

    return bitValue;
  }

  /**
   * Get the primary bits as a bitfield
   *
   * @return primary bitfield
   */
  public long getPrimaryBitsLow() {
    // Only bits 0 to 63 are read. setRights reverses this, except that a value equal to the
    // all-rights marker is read back as bit 63 alone.
    long bitValue = 0;

    for (int i = 0; i < 64; i++) {
      if (getPrimaryBits().get(i)) {
        bitValue |= (1L << i);
      }
    }

    return bitValue;
  }

  /**
   * Get the tertiary bits as a bitfield
   *
   * @return tertiary bitfield
   */
  public long getTertiaryBitsLow() {
    long bitValue = 0;

    for (int i = 0; i < 64; i++) {
      if (getTertiaryBits().get(i)) {
        bitValue |= (1L << i);
      }
    }

    return bitValue;
  }

  /**
   * Set the rights from bitfields
   * @param primaryLow primary bitfield
   * @param secondaryLow secondary low bitfield
   * @param secondaryHigh secondary high bitfield
   */
  public void setRights(long primaryLow, long secondaryLow, long secondaryHigh) {
    // A tertiary word of 0 leaves the tertiary set empty, so this call drops any object rights
    // held.
    this.setRights(primaryLow, secondaryLow, secondaryHigh, 0L);
  }

  /**
   * Set the rights from bitfields
   * @param primaryLow primary bitfield
   * @param secondaryLow secondary low bitfield
   * @param secondaryHigh secondary high bitfield
   * @param tertiaryLow tertiary bitfield
   */
  public void setRights(long primaryLow, long secondaryLow, long secondaryHigh, long tertiaryLow) {

    // Builds three fresh sets and installs them through setAllBits, with no coupling, no
    // expansion, no syncRights and no normalization.
    BitSet newPrimary = new BitSet();
    BitSet newSecondary = new BitSet();
    BitSet newTertiary = new BitSet();

    // -2147483648L is the int minimum widened to long, with bits 31 to 63 set. It is taken as the
    // all-rights marker, giving primary {63} and leaving secondary and tertiary empty whatever the
    // other words hold.
    if (primaryLow == -2147483648L) {
      newPrimary = (BitSet) allRightsSet.clone();
    } else {
      for (int i = 0; i < 64; i++) {
        long mask = 1L << i;
        if ((primaryLow & mask) != 0) {
          newPrimary.set(i);
        }

        if ((secondaryLow & mask) != 0) {
          newSecondary.set(i);
        }

        if ((secondaryHigh & mask) != 0) {
          // Bit i of the secondary high word becomes secondary bit i + 64.
          newSecondary.set(i + 64);
        }

        if ((tertiaryLow & mask) != 0) {
          newTertiary.set(i);
        }
      }
    }

    setAllBits(newPrimary, newSecondary, newTertiary);
  }

  /**
   * Updates the user's secondary rights. A secondary right may imply some primary bits; therefore these bits must be
   * updated after setting the secondary right
   */
  public void setSecondaryRights(BitSet rightObject) {

    // The given set itself becomes the secondary set and is edited in place, so rightObject and
    // the current set are one object from here on. Only the snapshots show what changed.
    BitSet oldPrimary = (BitSet) getPrimaryBits().clone();
    BitSet oldSecondary = (BitSet) getSecondaryBits().clone();

    setSecondaryBits(rightObject);

    // Edit reorganization (61) needs view reorganization (60). Setting 61 adds 60, and clearing 60
    // clears 61.
    if (!oldSecondary.get(61) && rightObject.get(61)) {
      setSecondaryBit(60);
    }
    if (oldSecondary.get(60) && !rightObject.get(60)) {
      clearSecondaryBit(61);
    }

    // Reorganize (62) needs organizations (23). Clearing 23 clears 62, and setting 62 adds 23.
    if (oldSecondary.get(23) && !getSecondaryBits().get(23)) {
      clearSecondaryBit(62);
    }
    if (!oldSecondary.get(62) && getSecondaryBits().get(62)) {
      setSecondaryBit(23);
    }

    // drop a primary right once none of its sub-rights remain
    if (!getSecondaryBits().intersects(subRightsTable[8].getBits())) {
      clearPrimaryBit(8);
    }
    // Secondary 62 is in both the setup and the reorganization sets, so while 62 is held, neither
    // primary 8 nor primary 10 is dropped here.
    if (!getSecondaryBits().intersects(subRightsTable[10].getBits())) {
      clearPrimaryBit(10);
    }
    if (!getSecondaryBits().intersects(subRightsTable[12].getBits())) {
      clearPrimaryBit(12);
    }

    // secondary bits 5 and 0 follow each other
    if (!oldSecondary.get(5) && rightObject.get(5)) {
      setSecondaryBit(0);
    }
    if (!oldSecondary.get(0) && rightObject.get(0)) {
      setSecondaryBit(5);
    }
    // These checks run in order on the shared set. Removing 5 from {0, 5} clears 0 here, and the
    // next test, seeing 0 gone, clears 5 as well. Adding either bit ends with both.
    if (oldSecondary.get(5) && !rightObject.get(5)) {
      clearSecondaryBit(0);
    }
    if (oldSecondary.get(0) && !rightObject.get(0)) {
      clearSecondaryBit(5);
    }

    // Covers timesheet (52) and my work submit (55). Setting either adds the other and clearing 52
    // clears 55, but clearing only 55 leaves 52 in place.
    if (!oldSecondary.get(52) && rightObject.get(52)) {
      setSecondaryBit(55);
    }
    if (oldSecondary.get(52) && !rightObject.get(52)) {
      clearSecondaryBit(55);
    }
    if (!oldSecondary.get(55) && rightObject.get(55)) {
      setSecondaryBit(52);
    }
    // Checked after the 52 and 55 rules, so my work (primary 5) is dropped only when none of its
    // bits 51 to 56 is left.
    if (!getSecondaryBits().intersects(subRightsTable[5].getBits())) {
      clearPrimaryBit(5);
    }

    // Raises every primary whose sub-rights appear in the final secondary set; entries with empty
    // sets never match. Planner and project control get special tests because they share secondary
    // 5 and 0 through the pairing.
    for (int i = 0; i <= 17; i++) {
      if (subRightsTable[i].getBits().intersects(getSecondaryBits())) {
        // Planner rises only when 4, 6 or 7 is given or 5 is newly given. A 5 held only through
        // project control therefore does not add planner.
        if (i == 2) {
          if (rightObject.get(6) ||
              rightObject.get(4) ||
              rightObject.get(7) ||
              (!oldSecondary.get(5) && rightObject.get(5))
              ) {
            setPrimaryBit(i);
          }
        } else
        if (i == 1) {
          // Project control rises only when 0 or 1 turned on in this call. Because rightObject is
          // the live set, a 0 added by the pairing with a new 5 also counts.
          if (!oldSecondary.get(0) && rightObject.get(0)) {
            setPrimaryBit(1);
          }
          if (!oldSecondary.get(1) && rightObject.get(1)) {
            setPrimaryBit(1);
          }
        }
        else {
          // For example, setting 62 adds 23 above and raises both setup (8) and reorganization
          // (10) here, since 62 is in both sets.
          setPrimaryBit(i);
        }
      }
    }

    // Runs once for the whole call, against the snapshots taken at the start.
    syncRights(oldPrimary, getPrimaryBits(), oldSecondary, getSecondaryBits());
  }

  private void setSecondaryBits(BitSet rightObject) {
    secondaryBits = rightObject;
  }

  private void setSecondaryBit(int bit) {
    secondaryBits.set(bit);
  }

  private void clearSecondaryBit(int bit) {
    secondaryBits.clear(bit);
  }

  /**
   * A null role changes nothing. Menu and toolbar items are handled alike. An action item adds the
   * primary bit of its tab id through rightBitsForComponent, and a workspace's Integer keys from
   * getKeyIterator(0) become secondary bits. All of this writes bits directly, with no coupling
   * and no syncRights.
   */
  public void applyUserRole(UserRoleObject userRoleObject) {

    if (userRoleObject != null) {

      for (Object resolvedMenuItem : userRoleObject.getResolvedMenuItems()) {
        if (resolvedMenuItem instanceof LayoutActionItem) {
          long component_id = ((LayoutActionItem) resolvedMenuItem).getTabId();
          addPrimaryBits(rightBitsForComponent(component_id));
        }
        if (resolvedMenuItem instanceof Workspace) {
          Iterator iterator = ((Workspace) resolvedMenuItem).getKeyIterator(0);
          while (iterator.hasNext()) {
            Object role = iterator.next();
            if (role instanceof Integer) {
              setSecondaryBit(((Integer) role).intValue());
            }
          }
        }
      }

      for (Object toolbarItem : userRoleObject.getToolbarItems()) {
        if (toolbarItem instanceof LayoutActionItem) {
          long component_id = ((LayoutActionItem) toolbarItem).getTabId();
          addPrimaryBits(rightBitsForComponent(component_id));
        }
        if (toolbarItem instanceof Workspace) {
          Iterator iterator = ((Workspace) toolbarItem).getKeyIterator(0);
          while (iterator.hasNext()) {
            Object role = iterator.next();
            if (role instanceof Integer) {
              setSecondaryBit(((Integer) role).intValue());
            }
          }
        }
      }

      // Finally ORs the role's effective rights into all three sets.
      mergeFrom(userRoleObject.getEffectiveRights());
    }
  }

  /**
   * Grant some primary rights (updates primary and secondary)
   */
  public void grantRights(BitSet rightSet) {
    // The caller's set gains bit 0 when it has 16. For example, granting {8} on empty rights adds
    // setup's 39 secondary bits. setSecondaryRights then raises reorganization (10) because 62 is
    // among them. syncRights adds tertiary 8, 10, 11, 12, 13 and 14 from secondary 24, 23, 22, 28,
    // 20 and 25.
    BitSet oldPrimary = (BitSet) getPrimaryBits().clone();
    BitSet oldSecondary = (BitSet) getSecondaryBits().clone();

    if (rightSet.get(16)) {
      rightSet.set(0);
    }

    BitSet tempBitSet = (BitSet) getPrimaryBits().clone();
    tempBitSet.or(rightSet);
    setPrimaryBits(tempBitSet);

    // Goes through setSecondaryRights rather than a plain store, so the pairing rules apply and
    // further primaries can be raised. That call runs its own syncRights; the call below compares
    // against the state before this method began.
    tempBitSet = (BitSet) getSecondaryBits().clone();
    tempBitSet.or(expandSecondaryBits(rightSet));
    setSecondaryRights(tempBitSet);

    syncRights(oldPrimary, getPrimaryBits(), oldSecondary, getSecondaryBits());
  }

  /**
   * Sets the tertiary bits implied by newly granted primary and secondary bits.
   */
  private void syncRights(BitSet oldPrimary, BitSet newPrimary, BitSet oldSecondary, BitSet newSecondary) {
    // Only switches object rights on, and only for bits that turned on since the snapshot. Bits
    // already held and bits that went off change nothing.
    if (!oldPrimary.get(0) && getPrimaryBits().get(0)) {
      setTertiaryBit(2);
      setTertiaryBit(4);
    }
    if (!oldPrimary.get(17) && getPrimaryBits().get(17)) {
      setTertiaryBit(0);
    }
    if (!oldPrimary.get(6) && getPrimaryBits().get(6)) {
      setTertiaryBit(1);
    }
    if (!oldPrimary.get(16) && getPrimaryBits().get(16)) {
      setTertiaryBit(3);
    }
    if (!oldPrimary.get(3) && getPrimaryBits().get(3)) {
      setTertiaryBit(5);
    }
    if (!oldPrimary.get(9) && getPrimaryBits().get(9)) {
      setTertiaryBit(15);
    }
    if (!oldPrimary.get(1) && getPrimaryBits().get(1)) {
      setTertiaryBit(6);
    }
    if (!oldPrimary.get(2) && getPrimaryBits().get(2)) {
      setTertiaryBit(6);
      setTertiaryBit(7);
      setTertiaryBit(9);
    }
    if (!oldPrimary.get(5) && getPrimaryBits().get(5)) {
      setTertiaryBit(9);
      setTertiaryBit(4);
    }
    if (!oldPrimary.get(4) && getPrimaryBits().get(4)) {
      setTertiaryBit(9);
      setTertiaryBit(4);
    }
    if (!oldPrimary.get(11) && getPrimaryBits().get(11)) {
      setTertiaryBit(14);
    }

    // Secondary mappings: fields (20) to configuration data 13, forms (25) to report definitions
    // 14, portfolios (24) to 8, organizations (23) to 10, job classifications (22) to 11 and
    // skills (28) to 12. Bits 55, 58 and 59 map to timesheet 9, and planner sub-rights 4 to 7 map
    // to project 6.
    if (!oldSecondary.get(20) && getSecondaryBits().get(20)) {
      setTertiaryBit(13);
    }
    if (!oldSecondary.get(25) && getSecondaryBits().get(25)) {
      setTertiaryBit(14);
    }
    if (!oldSecondary.get(24) && getSecondaryBits().get(24)) {
      setTertiaryBit(8);
    }
    if (!oldSecondary.get(23) && getSecondaryBits().get(23)) {
      setTertiaryBit(10);
    }
    if (!oldSecondary.get(22) && getSecondaryBits().get(22)) {
      setTertiaryBit(11);
    }
    if (!oldSecondary.get(28) && getSecondaryBits().get(28)) {
      setTertiaryBit(12);
    }
    if (!oldSecondary.get(55) && getSecondaryBits().get(55)) {
      setTertiaryBit(9);
    }
    if (!oldSecondary.get(58) && getSecondaryBits().get(58)) {
      setTertiaryBit(9);
    }
    if (!oldSecondary.get(59) && getSecondaryBits().get(59)) {
      setTertiaryBit(9);
    }
    if (!oldSecondary.get(5) && getSecondaryBits().get(5)) {
      setTertiaryBit(6);
    }
    if (!oldSecondary.get(6) && getSecondaryBits().get(6)) {
      setTertiaryBit(6);
    }
    if (!oldSecondary.get(7) && getSecondaryBits().get(7)) {
      setTertiaryBit(6);
    }
    if (!oldSecondary.get(4) && getSecondaryBits().get(4)) {
      setTertiaryBit(6);
    }
  }

  /**
   * Update the rights by revoking some primary rights and their secondary rights
   */
  public void revokeRights(BitSet rightSet) {
    // Revoking 0 also revokes 16, and the caller's set gains 16. Tertiary bits are not touched,
    // and primaries are not recomputed from the secondary bits that remain.
    if (rightSet.get(0)) {
      rightSet.set(16);
    }

    BitSet tempBitSet = (BitSet) getPrimaryBits().clone();
    tempBitSet.andNot(rightSet);
    setPrimaryBits(tempBitSet);

    // The pair 5 and 0 is removed whenever neither planner (2) nor project control (1) is left,
    // and kept otherwise, even if the revoked right implies it. For example, revoking {2} from {1,
    // 2} removes 4, 6 and 7 but keeps 5.
    BitSet removedSecondary = expandSecondaryBits(rightSet);
    // secondary bits 5 and 0 are kept while primary bit 2 or 1 remains
    if (!getPrimaryBits().get(2) && !getPrimaryBits().get(1)) {
      removedSecondary.set(5);
      removedSecondary.set(0);
    } else {
      removedSecondary.clear(5);
      removedSecondary.clear(0);
    }

    // Secondary bits shared by two primaries go with either one: revoking setup (8) removes 62
    // even while reorganization (10) stays.
    tempBitSet = (BitSet) getSecondaryBits().clone();
    tempBitSet.andNot(removedSecondary);
    setSecondaryBits(tempBitSet);
  }

  /**
   * update the rights by setting the secondary rights
   */
  public void addSecondaryRights(BitSet rightSet) {
    // Goes through setSecondaryRights, so, for example, adding {61} also adds 60 and raises
    // primary 10.
    BitSet tempBitSet = (BitSet) getSecondaryBits().clone();
    tempBitSet.or(rightSet);
    setSecondaryRights(tempBitSet);
  }

  /**
   * update the rights by removing the secondary rights
   */
  public void removeSecondaryRights(BitSet rightSet) {
    // Removing the last setup sub-right also drops primary 8 through setSecondaryRights.
    BitSet tempBitSet = (BitSet) getSecondaryBits().clone();
    tempBitSet.andNot(rightSet);
    setSecondaryRights(tempBitSet);
  }

  /**
   * Expand primary rights into secondary rights.
   *
   * @param primaryBits primary bits
   * @return the secondary bits of all given primary rights
   */
  private static BitSet expandSecondaryBits(BitSet primaryBits) {
    // Only bits 0 to 17 index the table. Higher bits, such as the 63 of allRightsSet, expand to
    // nothing.
    BitSet rightSet = new BitSet();
    for (int i = 0; i <= 17; i++) {
      if (primaryBits.get(i)) {
        rightSet.or(subRightsTable[i].getBits());
      }
    }
    return rightSet;
  }

  /**
   * right is a primary bit from 0 to 17. Its label comes from rootChildren through rootIndexMap
   * and is bold when held. It is followed by one indented line per node of subRightsLists[right],
   * bold when RightsNode.isSet finds that node held.
   */
  public String buildSubRightsHtml(int right) {
    String buf = "<html>";

    if (hasPrimaryBit(right)) {
      buf = buf + "<B>";
    }

    buf = buf + rootChildren[rootIndexMap[right]].label;

    if (hasPrimaryBit(right)) {
      buf = buf + "</B>";
    }

    ExtIterator iter = subRightsLists[right].extIterator();
    iter.reset();
    while (iter.hasNext()) {
      RightsNode rit = (RightsNode) iter.next();

      buf = buf + "<br>&nbsp;&nbsp;&nbsp;&nbsp;";

      if (rit.isSet(this)) {
        buf = buf + "<B>";
      }

      buf = buf + rit.label;

      if (rit.isSet(this)) {
        buf = buf + "</B>";
      }

    }

    buf = buf + "</html>";
    return buf;
  }

  /**
   * right is a tertiary bit from 0 to 15 and indexes objNames; the name is bold when held.
   */
  public String buildTopRightHtml(int right) {
    String buf = "<html>";

    if (hasTertiaryBit(right)) {
      buf = buf + "<B>";
    }

    buf = buf + objNames[right];

    if (hasTertiaryBit(right)) {
      buf = buf + "</B>";
    }

    buf = buf + "</html>";
    return buf;
  }

  /**
   * Copy in the rights from another Rights object
   */
  public void copyFrom(Rights copyRight) {
    // Clones all three sets, so later changes to either object do not reach the other.
    setPrimaryBits((BitSet) copyRight.getPrimaryBits().clone());
    setSecondaryBits((BitSet) copyRight.getSecondaryBits().clone());
    setTertiaryBits((BitSet) copyRight.getTertiaryBits().clone());
  }

  public void mergeFrom(Rights copyRight) {
    primaryBits.or(copyRight.primaryBits);
    secondaryBits.or(copyRight.secondaryBits);
    tertiaryBits.or(copyRight.tertiaryBits);
  }

  /**
   * Hash code for the rights used in comparison
   */
  @Override
  public int hashCode() {
    // XORs the three set hashes, which stays consistent with equals because equals compares all
    // three sets.
    return getPrimaryBits().hashCode() ^ getSecondaryBits().hashCode() ^ getTertiaryBits().hashCode();
  }

  /**
   * Check for equality on the rights
   */
  @Override
  public boolean equals(Object object) {
    return ((object instanceof Rights)
        && getPrimaryBits().equals(((Rights) object).getPrimaryBits())
        && getSecondaryBits().equals(((Rights) object).getSecondaryBits())
        && getTertiaryBits().equals(((Rights) object).getTertiaryBits()));
  }

  /**
   * Called by upgradeFor40. It touches only secondary bits, so primaries are not recomputed, and a
   * set holding just 25 stays as it is.
   */
  public void normalizeLayoutRights() {
    // secondary bits 26 and 27 are folded into bit 25
    if (getSecondaryBits().get(25)
        || getSecondaryBits().get(26)
        || getSecondaryBits().get(27)) {
      setSecondaryBit(25);
      clearSecondaryBit(26);
      clearSecondaryBit(27);
    }
  }

  /**
   * Collaboration (primary 6) implies documents (17), and documents setup (secondary 16) implies
   * types (8). Both rules only add bits.
   */
  public void normalizeRightsBits() {
    if (hasPrimaryBit(6)) {
      setPrimaryBit(17);
    }
    if (hasSecondaryBit(16)) {
      setSecondaryBit(8);
    }
  }

  /**
   * Called by parseRightsString, by parseHexRights, by readExternal for old versions and by
   * upgradeFor30. Secondary 66 is granted when the primary set contains all of
   * UserRoleObject.allUserRights or all of basicRights. Bit 48 expands into the org-based document
   * and issue rights 67 and 68.
   */
  public void normalizeLegacyRights() {
    if (primaryContainsAll(UserRoleObject.allUserRights) || primaryContainsAll(UserRoleObject.basicRights)) {
      setSecondaryBit(66);
    }

    if (hasSecondaryBit(48)) {
      setSecondaryBit(67);
      setSecondaryBit(68);
    }

    // Map legacy primary and secondary rights to tertiary rights
    if (!hasTertiaryBits()) {
      // This mapping runs only when no object right is held, so explicit tertiary bits are kept.
      // It differs from syncRights in two ways: it gives portfolio control (15) project, task and
      // portfolio rights, and it reads held bits rather than newly set ones.
      if (hasPrimaryBit(6)) {
        setTertiaryBit(1);
      }
      if (hasPrimaryBit(17)) {
        setTertiaryBit(0);
      }
      if (hasPrimaryBit(0)) {
        setTertiaryBit(2);
      }
      if (hasPrimaryBit(16)) {
        setTertiaryBit(3);
      }
      if (hasPrimaryBit(3)) {
        setTertiaryBit(5);
      }
      if (hasPrimaryBit(1)) {
        setTertiaryBit(6);
      }
      if (hasPrimaryBit(15)) {
        setTertiaryBit(6);
        setTertiaryBit(7);
        setTertiaryBit(8);
      }
      if (hasPrimaryBit(2)) {
        setTertiaryBit(6);
        setTertiaryBit(7);
        setTertiaryBit(9);
      }
      if (hasPrimaryBit(5) || hasPrimaryBit(4)) {
        setTertiaryBit(9);
        setTertiaryBit(4);
      }
      if (hasPrimaryBit(11)) {
        setTertiaryBit(14);
      }
      // When setup (8) is held, any one of the listed sub-rights gives configuration data (13).
      // Organizations, job classifications, skills, portfolios and forms give their object rights
      // as they do in syncRights.
      if (hasPrimaryBit(8)) {
        if (hasSecondaryBit(15) || hasSecondaryBit(16) || hasSecondaryBit(17) || hasSecondaryBit(18)
            || hasSecondaryBit(38) || hasSecondaryBit(19) || hasSecondaryBit(20) || hasSecondaryBit(21)
            || hasSecondaryBit(37) || hasSecondaryBit(27) || hasSecondaryBit(30) || hasSecondaryBit(31)
            || hasSecondaryBit(32) || hasSecondaryBit(33) || hasSecondaryBit(62) || hasSecondaryBit(34)
            || hasSecondaryBit(35) || hasSecondaryBit(36) || hasSecondaryBit(39) || hasSecondaryBit(40)
            || hasSecondaryBit(41) || hasSecondaryBit(42) || hasSecondaryBit(43) || hasSecondaryBit(44)
            || hasSecondaryBit(57) || hasSecondaryBit(26) || hasSecondaryBit(2) || hasSecondaryBit(8)
            || hasSecondaryBit(10) || hasSecondaryBit(64) || hasSecondaryBit(65) || hasSecondaryBit(66)
            || hasSecondaryBit(71)) {
          setTertiaryBit(13);
        }
        if (hasSecondaryBit(23)) {
          setTertiaryBit(10);
        }
        if (hasSecondaryBit(22)) {
          setTertiaryBit(11);
        }
        if (hasSecondaryBit(28)) {
          setTertiaryBit(12);
        }
        if (hasSecondaryBit(24)) {
          setTertiaryBit(8);
        }
        if (hasSecondaryBit(25)) {
          setTertiaryBit(14);
        }
        if (hasSecondaryBit(33)) {
          setTertiaryBit(71);
        }
      }
      // Users (primary 9) gives user object rights (15) and global user access (secondary 69).
      if (hasPrimaryBit(9)) {
        setTertiaryBit(15);
        setSecondaryBit(69);
      }
    }
  }

  @Override
  public void writeExternal(ObjectOutput output) throws IOException {
    // Version 7 layout: the int is followed by the primary, secondary and tertiary sets as
    // serialized BitSet objects. readExternal depends on this order.
    output.writeInt(7);
    output.writeObject(getPrimaryBits());
    output.writeObject(getSecondaryBits());
    output.writeObject(getTertiaryBits());
  }

  @Override
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    // Versions below 5 store primary and secondary as two longs, version 5 stores them as two
    // BitSet objects, and later versions add the tertiary set. For version 5 and below the
    // tertiary set stays as it was, which is empty on a fresh instance.
    int version = input.readInt();
    BitSet secondary = new BitSet();
    if (version < 5) {
      // older streams store primary and secondary bits as longs
      BitSet primary = new BitSet();
      long primaryValue = input.readLong();
      long secondaryValue = input.readLong();
      for (int i = 0; i < 64; i++) {
        if ((1L << i & primaryValue) != 0L) {
          primary.set(i);
        }
        if ((1L << i & secondaryValue) != 0L) {
          secondary.set(i);
        }
      }
      setPrimaryBits(primary);
    } else {
      // The primary set is installed before the upgrades below because they test it through
      // primaryContainsAll.
      setPrimaryBits((BitSet) input.readObject());
      secondary = (BitSet) input.readObject();
      if (version > 5) {
        setTertiaryBits((BitSet) input.readObject());
      }
    }
    if (secondary.get(5) || secondary.get(0)) {
      secondary.set(5);
      secondary.set(0);
    }
    // Each upgrade fills in sub-rights that older versions did not store. For example, a version 0
    // stream with primary {5} gains secondary 55 here and 51 to 54 and 56 below.
    if (version == 0 && primaryContainsAll(rightBit5Set)) {
      secondary.set(55);
    }
    if (version <= 1 && primaryContainsAll(rightBit5Set)) {
      secondary.set(51);
      secondary.set(52);
      secondary.set(53);
      secondary.set(54);
      secondary.set(56);
    }
    // Versions 2 and older give planner holders secondary 7 and project control holders secondary
    // 1.
    if (version <= 2) {
      if (primaryContainsAll(rightBit2Set)) {
        secondary.set(7);
      }
      if (primaryContainsAll(rightBit1Set)) {
        secondary.set(1);
      }
    }
    // Up to version 4, secondary 7 brings secondary 4 with it.
    if (version <= 4 && secondary.get(7)) {
      secondary.set(7);
      secondary.set(4);
    }
    setSecondaryBits(secondary);
    // Versions before 7 get the legacy mapping, which fills in tertiary bits from the other sets
    // when the stream gave none.
    if (version < 7) {
      normalizeLegacyRights();
    }
  }

  /**
   * Pairs a primary right's secondary bits with the number of tree children shown for it. The
   * count is kept apart from the list, so both must be changed together.
   */
  protected static class SubRightsInfo {
    private BitSet bits;
    private int count;

    public SubRightsInfo(BitSet bits_, int count_) {
      setBits(bits_);
      setCount(count_);
    }

    public BitSet getBits() {
      return bits;
    }

    public void setBits(BitSet bits_) {
      bits = bits_;
    }

    public int getCount() {
      return count;
    }

    public void setCount(int count_) {
      count = count_;
    }
  }

  /**
   * index is a primary bit from 0 to 17; any other value throws ArrayIndexOutOfBoundsException.
   */
  public static LinkedNodeList subRightsList(int index) {
    return subRightsLists[index];
  }

  @Override
  public Object getRoot() {
    return rootNode;
  }

  @Override
  public Object getChild(Object parentObject, int index) {
    // Root and title children come from the arrays, and a primary node's children are found by
    // walking its list to the index. A tertiary node returns itself, and any other node returns
    // null. An index past the end of a list returns null, and exceptions such as a bad array index
    // are caught and turned into null.
    RightsNode parent = (RightsNode) parentObject;
    try {
      RightsNode result = null;

      if (parent == rootNode) {
        return rootChildren[index];
      } else if (parent == titleNode) {
        return titleChildren[index];
      } else if (parent.type == 2) {
        // tertiary nodes have no sub rights
        return parent;
      } else if (parent.type == 0) {
        ExtIterator iter = Rights.subRightsLists[parent.index].extIterator();
        iter.reset();

        int loop = 0;
        while (iter.hasNext()) {
          RightsNode rit = (RightsNode) iter.next();

          if (loop == index) {
            return rit;
          }

          ++loop;
        }
        return result;
      } else {
        return null;
      }
    } catch (Exception ex) {
      return null;
    }
  }

  @Override
  public int getChildCount(Object parentObject) {
    // Primary nodes report the count from subRightsTable. The root and the title node, both of
    // type -1, are matched by identity. Secondary and tertiary nodes have no children.
    RightsNode parent = (RightsNode) parentObject;

    if (parent == rootNode) {
      return rootChildren.length;
    } else if (parent == titleNode) {
      return titleChildren.length;
    } else if (parent.type == 0) {
      return Rights.subRightsTable[parent.index].getCount();
    } else {
      return 0;
    }
  }

  @Override
  public boolean isLeaf(Object someObject) {
    // Secondary and tertiary nodes are leaves, and so is a primary node whose count is 0. The root
    // and the title node, of type -1, are not.
    if (((RightsNode) someObject).type == 1) {
      return true;
    } else if (((RightsNode) someObject).type == 2) {
      return true;
    } else if (((RightsNode) someObject).type == 0
        && subRightsTable[((RightsNode) someObject).index].getCount() == 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Nothing is edited through the tree model; rights change through RightsNode.apply.
   */
  @Override
  public void valueForPathChanged(TreePath treePath, Object object) {
  }

  @Override
  public int getIndexOfChild(Object parentObject, Object childObject) {
    // A null parent or child gives -1. Primary children of the root come from rootIndexMap, and
    // the title node from the last slot. Tertiary children of the title come from titleIndexMap,
    // and children of a primary node from its list's indexOf. A tertiary parent answers its own
    // index.
    if (parentObject == null || childObject == null) {
      return -1;
    }

    RightsNode parent = (RightsNode) parentObject;
    RightsNode child = (RightsNode) childObject;

    if (parent == rootNode) {
      if (child.type == 0) {
        return rootIndexMap[child.index];
      }
      if (child == titleNode) {
        return rootChildren.length - 1;
      }
    } else if (parent == titleNode) {
      if (child.type == 2) {
        return titleIndexMap[child.index];
      }
    }

    if (parent.type == 0) {
      return Rights.subRightsLists[parent.index].indexOf(childObject);
    }
    else if (parent.type == 2) {
      return parent.index;
    }
    else {
      return -1;
    }
  }

  /**
   * Listeners are not kept, so the model sends no change events.
   */
  @Override
  public void addTreeModelListener(TreeModelListener treeModelListener) {
  }

  @Override
  public void removeTreeModelListener(TreeModelListener treeModelListener) {
  }

  /**
   * Node of the rights tree. Type 0 is a primary right, 1 a secondary right and 2 a tertiary right.
   */
  public static class RightsNode {
    /**
     * index is the primary, secondary or tertiary bit the node stands for, with -1 for the root
     * and -2 for the title. group is -1 for the root, 0 for the root's children and 1 below them.
     * type selects which set index refers to.
     */
    public String label;
    public int index;
    public int group;
    public boolean flagged = false;
    public int type;
    private HelpEditInfo helpInfo = null;

    public RightsNode(String label, int index, int group, int type) {
      this(label, index, group, type, false);
    }

    /**
     * Builds help info from the bundle and key, and takes the label from the same key; flagged
     * stays false.
     */
    public RightsNode(ResourceBundle rb, String labelKey_, int index, int group, int type) {
      helpInfo = new HelpEditInfo(rb, labelKey_);
      initFields(rb.getString(labelKey_), index, group, type, false);
    }

    public RightsNode(String label, int index, int group, int type, boolean flagged_) {
      initFields(label, index, group, type, flagged_);
      Verify.check(type == -1 || type == 0 || type == 1 || type == 2,
         "Invalid right type");
    }

    private void initFields(String label, int index, int group, int type, boolean flagged_) {
      this.label = label;
      this.index = index;
      this.group = group;
      this.type = type;
      this.flagged = flagged_;

      Verify.check(type == -1 || type == 0 || type == 1 || type == 2,
         "Invalid right type");
    }

    public HelpEditInfo getHelpInfo() {
      return helpInfo;
    }

    /**
     * Toggles the node's right on the given rights. The title node clears every tertiary bit when
     * any is held and otherwise sets bits 0 to 15. It must not be called on the root, whose index
     * -1 makes BitSet.set throw IndexOutOfBoundsException.
     */
    public void apply(Rights right) {
      if (index == -2) {
        if (right.hasTertiaryBits())
          right.clearAllTertiaryBits();
        else
          right.setAllTertiaryBits();
        return;
      }
      BitSet bits = new BitSet();
      bits.set(index);

      // Primary nodes go through grantRights or revokeRights, tertiary nodes through
      // addTertiaryRights or removeTertiaryRights, and secondary nodes through addSecondaryRights
      // or removeSecondaryRights, so each toggle brings its coupled bits with it.
      if (type == 0) {
        if (right.primaryContainsAll(bits)) {
          right.revokeRights(bits);
        } else {
          right.grantRights(bits);
        }
      } else if (type == 2) {
        if (right.containsAllTertiary(bits)) {
          right.removeTertiaryRights(bits);
        } else {
          right.addTertiaryRights(bits);
        }
      } else {
        if (right.secondaryContainsAll(bits)) {
          right.removeSecondaryRights(bits);
        } else {
          right.addSecondaryRights(bits);
        }
      }
    }

    /**
     * Reports whether the node's bit is held in the set its type selects. The root is never
     * reported as set.
     */
    public boolean isSet(Rights right) {

      if (index < 0) {
        // the object rights title node stands for all tertiary rights
        if (index == -2)
          return right.hasTertiaryBits();
        else
          return false;
      }

      if (type == 0) {
        return right.hasPrimaryBit(index);
      } else if (type == 2) {
        return right.hasTertiaryBit(index);
      } else {
        return right.hasSecondaryBit(index);
      }
    }

    @Override
    public String toString() {
      // Returns the label, which is what a default Swing tree renderer shows for the node.
      return label;
    }
  }

  /**
   * Passes the tertiary set to LicenseObject.getTokensFromRights and returns its count.
   */
  public int getLicenseTokens() {
    int nLicTokens = 0;
    nLicTokens = LicenseObject.getTokensFromRights(tertiaryBits);
    return nLicTokens;
  }

  /**
   * For a bundle name, asks the matching AccessControlManager whether item grants an access level.
   * It returns the names of the object rights this instance lacks for that access, several joined
   * with <br>. It returns null when nothing is missing, when BundleName is null, or when the name
   * is not one of those listed.
   */
  public String getDeniedMessage(String BundleName, AccessItem item)
  {
     if (BundleName == null)
         return null;
     else if (BundleName.compareTo("AccessOrgDocBundle") == 0)
     {
         if (AccessControlManager.orgDocManager().hasAccess(item, "CL2") && !hasTertiaryBit(0))
         {
            return objDocName;
         }else
            return null;
     }
     else if (BundleName.compareTo("AccessOrgIssueBundle") == 0)
     {
         if (AccessControlManager.orgIssueManager().hasAccess(item, "CL2") && !hasTertiaryBit(1))
         {
            return objIssueName;
         }else
            return null;
     }
     else if (BundleName.compareTo("AccessResourceBundle") == 0)
     {
         // Resource bundles check write and contract write separately, so both names can be
         // returned, for example the resource and resource contract names when tertiary 2 and 3
         // are both missing.
         String sMessage = null;
         AccessControlManager mgr = AccessControlManager.resourceManager();
         if (mgr.hasAccess(item, "Write") && !hasTertiaryBit(2))
         {
            sMessage = objResName;
         }
         if (mgr.hasAccess(item, "WriteContract") && !hasTertiaryBit(3))
         {
            if (sMessage == null) sMessage = objResComName;
            else sMessage += "<br>" + objResComName;
         }
         return sMessage;
     }
     else if (BundleName.compareTo("AccessCostBundle") == 0)
     {
         if (AccessControlManager.costItemManager().hasAccess(item, "Write") && !hasTertiaryBit(5))
         {
            return objCostItemName;
         }else
            return null;
     }
     else if (BundleName.compareTo("AccessUserBundle") == 0)
     {
         if (AccessControlManager.userManager().hasAccess(item, "Write") && !hasTertiaryBit(15))
         {
            return objUserName;
         }else
            return null;
     }else if (BundleName.compareTo("AccessProjectBundle") == 0
             || BundleName.compareTo("AccessProjectWPBundle") == 0)
     {
         // The project and work package bundles share these checks but use different managers.
         // Write access is tested for projects (6) and tasks (7), D2 for documents (0) and I2 for
         // issues (1). For example, Write access with 6 held and 7 missing returns only the task
         // name.
         String sMessage = null;

         AccessControlManager mgr = null;

         if (BundleName.compareTo("AccessProjectBundle") == 0) {
            mgr = AccessControlManager.projectManager();
         } else {
            mgr = AccessControlManager.projectWPManager();
         }

         if (mgr.hasAccess(item, "Write") && !hasTertiaryBit(6))
         {
            sMessage = objProjectName;
         }
         if (mgr.hasAccess(item, "Write") && !hasTertiaryBit(7))
         {
            if (sMessage == null) {
               sMessage = objTaskName;
            } else {
               sMessage += "<br>" + objTaskName;
            }
         }
         if (mgr.hasAccess(item, "D2") && !hasTertiaryBit(0))
         {
            if (sMessage == null) {
               sMessage = objDocName;
            } else{
               sMessage += "<br>" + objDocName;
            }
         }
         if (mgr.hasAccess(item, "I2") && !hasTertiaryBit(1))
         {
            if (sMessage == null) {
               sMessage = objIssueName;
            } else{
               sMessage += "<br>" + objIssueName;
            }
         }
         return sMessage;
     }else if (BundleName.compareTo("AccessPortfolioFolderBundle") == 0)
     {
         if (AccessControlManager.portfolioFolderManager().hasAccess(item, "Write") && !hasTertiaryBit(8))
         {
            return objPfName;
         }
         else
            return null;
     }else
        return null;
  }

  // The forms other classes use for the methods above (rights stored as top-level, sub and object bits).

  public boolean hasRight(int right) {
    return hasPrimaryBit(right);
  }

  /**
   * The rightBitNSet sets callers pass name sub-right bits (0-71), so they are checked against the
   * secondary bits: true when one of them is held (defaultRightsSet: any right but 10 and 12).
   */
  public boolean hasRight(BitSet rights) {
    return getSecondaryBits().intersects(rights);
  }

  public boolean check(int right) {
    return hasPrimaryBit(right);
  }

  public boolean check(BitSet rights) {
    // All-of test on primary bits, unlike hasRight(BitSet), which is an any-of test on secondary
    // bits.
    return primaryContainsAll(rights);
  }

  public boolean isSet(BitSet rights) {
    return primaryContainsAll(rights);
  }

  /** True when one of the rights of the set is held (see hasRight(BitSet)). */
  public boolean hasRights(BitSet rights) {
    // Any-of test on primary bits, whereas hasRight(BitSet) tests the secondary set.
    return primaryIntersects(rights);
  }

  public boolean containsAll(BitSet rights) {
    return primaryContainsAll(rights);
  }

  public boolean intersects(BitSet rights) {
    return primaryIntersects(rights);
  }

  public boolean hasTopLevelRight(int right) {
    return hasPrimaryBit(right);
  }

  public boolean hasGlobalRight(int right) {
    return hasPrimaryBit(right);
  }

  public boolean hasAccess(int right) {
    return hasPrimaryBit(right);
  }

  public boolean hasAccessRight(int right) {
    return hasPrimaryBit(right);
  }

  /**
   * Keeps the -1 rule of hasSecondaryBit, so -1 counts as held.
   */
  public boolean hasSubRight(int right) {
    return hasSecondaryBit(right);
  }

  public boolean hasDataRight(int right) {
    return hasSecondaryBit(right);
  }

  /**
   * All-of test on the secondary set.
   */
  public boolean hasSubRight(BitSet rights) {
    return secondaryContainsAll(rights);
  }

  public boolean hasSubRights(BitSet rights) {
    return secondaryContainsAll(rights);
  }

  public boolean hasObjectRight(int right) {
    return hasTertiaryBit(right);
  }

  /**
   * Forwards to hasLicenseRight.
   */
  public boolean hasProduct(int right) {
    return hasLicenseRight(right);
  }

  public boolean hasObjectRightForLicenseAllocation(int right) {
    return hasLicenseRight(right);
  }

  public boolean allowsTab(long tabId) {
    return isComponentAllowed(tabId);
  }

  /**
   * Returns the live primary set, so changing it bypasses every coupling rule. toBitSet, getValue
   * and getRightsSet do the same.
   */
  public BitSet getBits() {
    return getPrimaryBits();
  }

  public BitSet toBitSet() {
    return getPrimaryBits();
  }

  public BitSet getValue() {
    return getPrimaryBits();
  }

  public BitSet getRightsSet() {
    return getPrimaryBits();
  }

  /**
   * Goes through setPrimaryRights, so the given set itself is stored and may gain or lose bits 0
   * and 16.
   */
  public void setRightsSet(BitSet rights) {
    setPrimaryRights(rights);
  }

  public BitSet getTokenRights() {
    return getTertiaryBits();
  }

  public int getTokenCount() {
    return getLicenseTokens();
  }

  public int getTokenCost() {
    return getLicenseTokens();
  }

  /**
   * Number of primary bits held; the all-rights marker {63} counts as 1.
   */
  public int getPriority() {
    return getPrimaryBits().cardinality();
  }

  /**
   * Hex form from toEncodedString, which parseHexRights reads back.
   */
  public String toXMLString() {
    return toEncodedString();
  }

  /**
   * Reads the decimal form through parseRightsString, not the hex text of toXMLString.
   */
  public int parse(String rights) {
    return parseRightsString(rights);
  }

  /**
   * Grants the given rights: bits 0 to 17 as top-level rights (with what they imply), higher bits,
   * which name no top-level right, as the sub-rights they are (the super user's Global User Access
   * 69, the User Roles right 70).
   */
  public void addRights(BitSet rights) {
    BitSet subRights = (BitSet) rights.clone();
    subRights.clear(0, 18);
    // rights.get(0, 18) is a new set, so the caller's set is left alone. For example, {9, 69, 70}
    // grants users (9), which adds tertiary 15, and then adds 69 and 70, which raise global data
    // (12) and setup (8) in setSecondaryRights.
    grantRights(rights.get(0, 18));
    if (!subRights.isEmpty())
      addSecondaryRights(subRights);
  }

  public void removeRights(BitSet rights) {
    // Forwards the set to revokeRights as it is. Bits above 17 are cleared from the primary set
    // only, and their secondary bits stay. The caller's set gains 16 when it has 0.
    revokeRights(rights);
  }

  public void addSubRights(BitSet rights) {
    addSecondaryRights(rights);
  }

  public void removeSubRights(BitSet rights) {
    removeSecondaryRights(rights);
  }

  public void addTopLevelRight(int right) {
    grantRight(right);
  }

  public void removeTopLevelRight(int right) {
    revokeRight(right);
  }

  public void addObjectRight(int right) {
    addTertiaryRight(right);
  }

  public void removeObjectRight(int right) {
    removeTertiaryRight(right);
  }

  public void setFrom(Rights other) {
    copyFrom(other);
  }

  public void merge(Rights other) {
    mergeFrom(other);
  }

  public void apply(UserRoleObject role) {
    applyUserRole(role);
  }

  public String getRestriction(String bundleName, AccessItem item) {
    return getDeniedMessage(bundleName, item);
  }

  public String getTopLevelRightDescription(int right) {
    return buildSubRightsHtml(right);
  }

  public String getObjectRightDescription(int right) {
    return buildTopRightHtml(right);
  }

  /**
   * Runs the legacy mapping only; tertiary bits are added only when none are held.
   */
  public void upgradeFor30() {
    normalizeLegacyRights();
  }

  public void upgradeFor40() {
    normalizeLayoutRights();
  }

  public void normalize() {
    normalizeRightsBits();
  }

  /**
   * The part, word and top/sub aliases return the four words setRights takes, in its order:
   * primary low, secondary low, secondary high, tertiary low. setParts(getPart1(), getPart2(),
   * getPart3(), getPart4()) restores bits 0 to 63 of each set and bits 64 to 127 of the secondary
   * set, unless the primary word equals the all-rights marker.
   */
  public long getPart1() {
    return getPrimaryBitsLow();
  }

  public long getWord1() {
    return getPrimaryBitsLow();
  }

  public long getTopRights() {
    return getPrimaryBitsLow();
  }

  public long getRightsTop() {
    return getPrimaryBitsLow();
  }

  public long getPart2() {
    return getSecondaryBitsLow();
  }

  public long getWord2() {
    return getSecondaryBitsLow();
  }

  public long getSubRights() {
    return getSecondaryBitsLow();
  }

  public long getRightsSub() {
    return getSecondaryBitsLow();
  }

  /**
   * Secondary bits 64 to 127, shifted down to positions 0 to 63.
   */
  public long getPart3() {
    return getSecondaryBitsHigh();
  }

  public long getWord3() {
    return getSecondaryBitsHigh();
  }

  public long getSubSetRights() {
    return getSecondaryBitsHigh();
  }

  public long getRightsSub2() {
    return getSecondaryBitsHigh();
  }

  public long getPart4() {
    return getTertiaryBitsLow();
  }

  public long getWord4() {
    return getTertiaryBitsLow();
  }

  public long getObjectRights() {
    return getTertiaryBitsLow();
  }

  public long getRightsObject() {
    return getTertiaryBitsLow();
  }

  /**
   * Every four-word setter installs the bits directly through setRights, with no coupling and no
   * syncRights.
   */
  public void setParts(long top, long sub, long sub2, long object) {
    setRights(top, sub, sub2, object);
  }

  public void setWords(long top, long sub, long sub2, long object) {
    setRights(top, sub, sub2, object);
  }

  public void set(long top, long sub, long sub2, long object) {
    setRights(top, sub, sub2, object);
  }

  public void setAll(long top, long sub, long sub2, long object) {
    setRights(top, sub, sub2, object);
  }

  /**
   * Three-word form; the tertiary set becomes empty.
   */
  public void setParts(long top, long sub, long sub2) {
    setRights(top, sub, sub2);
  }

  /** The secondary bits implied by a top-level right. */
  public static BitSet subRightFor(int right) {
    // Same as secondaryBitsFor; a bit above 17 gives an empty set.
    return secondaryBitsFor(right);
  }

  /** The nodes of the rights tree under the given top-level entry. */
  public static LinkedNodeList getNodes(int index) {
    return subRightsList(index);
  }

  /**
   * Returns the same list as getNodes for the same index.
   */
  public static LinkedNodeList rightBit5Set(int index) {
    return subRightsList(index);
  }
}
