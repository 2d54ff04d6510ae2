/*
 * Builds a check-box tree of configuration items from a sandbox and tracks which items are chosen
 * to go into or come out of a configuration file. The constructor creates all group nodes
 * detached. Then either buildTree fills them from the sandbox, or loadItems fills them from a flat
 * list of tags and items read from a file; both sort the top-level groups by name and install a
 * fresh DefaultTreeModel over rootNode. Each node carries a NodeData with checked, enabled and
 * child-selected flags and a set of referencers. Clicks go through toggleNode, which spreads
 * checks down to children and up to ancestors, pulls in items that solution bundles reference and,
 * in edit mode, items that checked items reference, and locks them until their last referencer is
 * released. Both builders read the view mode, so setViewMode has to be called before building to
 * take effect; the cell renderer draws the flags as combined icons, and a popup dialog lists an
 * item's bundles and reference links.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.DocumentType;
import com.selsaza.psnext.collaboration.IssueType;
import com.selsaza.psnext.costmgr.CostCategory;
import com.selsaza.psnext.costmgr.CostDefinitionView;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.BasicPickList;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSetList;
import com.selsaza.psnext.fieldengine.UserData;
import com.selsaza.psnext.fieldengine.UserField;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.framework.ACLList;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.CorporatePreferenceSet;
import com.selsaza.psnext.framework.CustomEmail;
import com.selsaza.psnext.framework.DefaultUnitGroup;
import com.selsaza.psnext.framework.EmailNamedItem;
import com.selsaza.psnext.framework.EmailPropertiesNamedItem;
import com.selsaza.psnext.framework.GenericUnitGroup;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.NamedACL;
import com.selsaza.psnext.framework.OrgTreeView;
import com.selsaza.psnext.framework.ReOrgTreeView;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SettableType;
import com.selsaza.psnext.framework.TimeScaleUnitGroup;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ProjectType;
import com.selsaza.psnext.projectplanner.ProjectValidationRule;
import com.selsaza.psnext.projectplanner.TaskTemplate;
import com.selsaza.psnext.reports.CannedReportObject;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.resourcemgr.JobClassTreeView;
import com.selsaza.psnext.resourcemgr.ResourceDefinitionView;
import com.selsaza.psnext.resourcemgr.ResourceOrgTreeView;
import com.selsaza.psnext.resourcemgr.SkillTreeView;
import com.selsaza.psnext.servlet.ServletJobDefinition;
import com.selsaza.psnext.sysadmin.UserDefinitionView;
import com.selsaza.psnext.util.DoubleIcon;
import com.selsaza.psnext.util.EditableNamedItem;
import com.selsaza.psnext.util.EditableNamedItemList;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtDefaultTreeCellRenderer;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJPanel;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MutableTabIdProvider;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.NamedItemCollection;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.workflow.DocWorkFlowACL;
import com.selsaza.psnext.workflow.DocWorkFlowItem;
import com.selsaza.psnext.workflow.IssueWorkFlowACL;
import com.selsaza.psnext.workflow.IssueWorkFlowItem;
import com.selsaza.psnext.workflow.WorkFlow;
import com.selsaza.psnext.workflow.WorkFlowACL;
import com.selsaza.psnext.workflow.WorkFlowItem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The tree has no usable model until buildTree, loadItems or addReports installs a
 * DefaultTreeModel over rootNode. checkReferencesOf, refreshSelections and isReferencedBySelected
 * start from getModel().getRoot(), so they only work after one of those builders has run.
 */
public class ConfigItemsTree extends ExtJTree {

	public static final long serialVersionUID = -8736180060066109991L;
	
	/**
	 * Shared by the tree, its renderer and the info dialog for every label, title and message
	 * shown.
	 */
	public static ResourceBundle messages = ExtResourceBundle.forBaseName("setup.ConfigItemsTree");

	/**
	 * Only the values 0 and 1 change behaviour. With 1, bundles are not reloaded while building,
	 * e-mails and work schedules are listed differently and edit mode is forced on. With 0, items
	 * referenced by bundles are locked and cannot be unchecked.
	 */
	private int viewMode;
	public Sandbox sandbox;
	/**
	 * Its label comes from the bundle. Children are attached only at the end of a build, after the
	 * candidates in topLevelNodes have been sorted.
	 */
	public DefaultMutableTreeNode rootNode;
	/**
	 * Like the other group nodes below, it is created detached by createNodes. Several methods
	 * compare nodes by identity against these fields (getSectionIds, referencesItemsOutside, the
	 * renderer), so the fields must keep pointing at the nodes that are actually attached.
	 */
	public DefaultMutableTreeNode fieldsNode;
	public DefaultMutableTreeNode optionalFieldsNode;
	public DefaultMutableTreeNode fieldTag1Node;
	public DefaultMutableTreeNode fieldTag2Node;
	public DefaultMutableTreeNode fieldTag3Node;
	public DefaultMutableTreeNode tag86Node;
	public DefaultMutableTreeNode entityNode;
	public DefaultMutableTreeNode indexNode;
	public DefaultMutableTreeNode triggerNode;
	public DefaultMutableTreeNode procedureNode;
	public DefaultMutableTreeNode viewNode;
	public DefaultMutableTreeNode sequenceNode;
	public DefaultMutableTreeNode formsNode;
	public DefaultMutableTreeNode optionsNode;
	public DefaultMutableTreeNode reportsNode;
	public DefaultMutableTreeNode settingsNode;
	public DefaultMutableTreeNode tag40Node;
	public DefaultMutableTreeNode collectionNode;
	public DefaultMutableTreeNode logsNode;
	public DefaultMutableTreeNode tag41Node;
	public DefaultMutableTreeNode tag42Node;
	public DefaultMutableTreeNode tag43Node;
	public DefaultMutableTreeNode tag44Node;
	public DefaultMutableTreeNode tag45Node;
	public DefaultMutableTreeNode tag51Node;
	/**
	 * loadItems replaces this node with the group it creates for tag 46, so the ACLs collected
	 * during a load end up under that new node.
	 */
	public DefaultMutableTreeNode aclNode;
	public DefaultMutableTreeNode tag26Node;
	public DefaultMutableTreeNode workFlowNode;
	public DefaultMutableTreeNode tag52Node;
	public DefaultMutableTreeNode tag55Node;
	public DefaultMutableTreeNode tag75Node;
	public DefaultMutableTreeNode emailNode;
	public DefaultMutableTreeNode workFlowItemsNode;
	public DefaultMutableTreeNode validationRulesNode; 
	public DefaultMutableTreeNode tag127Node;
	public DefaultMutableTreeNode corporatePrefsNode;
	/**
	 * The first form-template node with template id 1 seen by loadItems; forms of later templates
	 * with that id are merged into it instead of getting their own node. secondaryTemplateNode
	 * does the same for id 2.
	 */
	public DefaultMutableTreeNode primaryTemplateNode;
	public DefaultMutableTreeNode secondaryTemplateNode;
	/**
	 * Its direct children are bundle nodes plus, when present, collectionPatchesNode. The bundle
	 * lookups (isInOtherBundle, isInOtherSelectedBundle, isBundleItem) walk only these direct
	 * children.
	 */
	public DefaultMutableTreeNode solutionBundlesNode;
	public DefaultMutableTreeNode collectionPatchesNode;
	public DefaultMutableTreeNode workSchedulesNode;
	public DefaultMutableTreeNode costItemsNode;
	public DefaultMutableTreeNode costCategoriesNode;
	public DefaultMutableTreeNode unitGroupsNode;
	public DefaultMutableTreeNode reportCategoriesNode;
	public DefaultMutableTreeNode permRolesNode;
	public DefaultMutableTreeNode workspacesNode;
	public DefaultMutableTreeNode userRolesNode;

	/**
	 * Maps a table name, and "table.mode" for the mode sub-groups, to the group node made for it
	 * by addWorkFlowNode, so later items of the same table and mode land in the same group.
	 */
	public HashMap flowNodesByName;
	/**
	 * Group nodes created by addBoundaryNode, keyed by table name.
	 */
	public HashMap boundaryNodesByName;
	/**
	 * Group nodes created by addTypedItemNode under workFlowItemsNode, keyed by table name.
	 */
	public HashMap objectNodesByName;

	/**
	 * Candidate children of rootNode. buildTree drops the childless ones before sorting, and both
	 * builders sort the survivors by name before attaching them.
	 */
	public ArrayList<DefaultMutableTreeNode> topLevelNodes; 
	/**
	 * Template id taken from the last form-template tag seen in loadItems; later form items under
	 * tag 72 use it to set their default report flags.
	 */
	public int templateSetupId;
	
	/**
	 * One bit per tag id. A set bit makes the nodes of that tag start checked; an empty set leaves
	 * everything unchecked and also stops initOptionNode from checking any option.
	 */
	public BitSet itemTypeSet;
	/**
	 * Read only by getTableName to turn negative data types into names; it may be null, in which
	 * case such items get no table name.
	 */
	public ConfigItems configItems;
	/**
	 * When true, checking an item also checks everything it references, and unchecking is refused
	 * while something still references the item.
	 */
	private boolean editMode;
	
	/**
	 * The short constructors all delegate to the three-argument one, using the default sandbox
	 * from Util when none is given and an empty BitSet when no item types are given.
	 */
	public ConfigItemsTree(Sandbox sandbox) {
		this(sandbox, new BitSet(), null);
	}

	public ConfigItemsTree() {
		this(Util.getDefaultSandbox(), new BitSet(), null);
	}
	
	public ConfigItemsTree(BitSet itemTypeSet) {
		this(Util.getDefaultSandbox(), itemTypeSet, null);
	}
	
	public ConfigItemsTree(BitSet itemTypeSet, ConfigItems configItems) {
		this(Util.getDefaultSandbox(), itemTypeSet, configItems);
	}

	public ConfigItemsTree(Sandbox sandbox, BitSet itemTypeSet, ConfigItems configItems) {
		super();
		this.configItems =  null;
		this.flowNodesByName = new HashMap();
		this.boundaryNodesByName = new HashMap();
		this.objectNodesByName = new HashMap();
		this.sandbox = sandbox;
		setName("trConfigItems");
		// itemTypeSet has to be assigned before createNodes, because the tag-based NodeData
		// constructors read it to set their initial check state.
		this.itemTypeSet = itemTypeSet;
		this.configItems = configItems;
		createNodes();
		setEditable(false);
		// Mode 1 is TreeSelectionModel.SINGLE_TREE_SELECTION, so only one row is selected at a
		// time. Check marks are kept in NodeData, not in the selection.
		getSelectionModel().setSelectionMode(1);
		setShowsRootHandles(true);
		setCellRenderer(new ConfigItemsTree.CellRenderer());
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				// Swing reports the popup trigger on press on some platforms and on release on
				// others, so both handlers test it. Any other press toggles the row under the
				// pointer; a press outside the rows gives a null path, which toggleNode ignores.
				if (evt.isPopupTrigger())
					showItemInfo(evt);
				else
					ConfigItemsTree.toggleNodeFor(
						ConfigItemsTree.this, ConfigItemsTree.this
									.getPathForLocation(evt.getX(),
											evt.getY()));
			}

			@Override
			public void mouseReleased(MouseEvent evt) {
				if (evt.isPopupTrigger())
					showItemInfo(evt);
			}
		});
	}

	/**
	 * Flips the check state of the clicked node and restores the tree's rules: bundle items follow
	 * their bundles, locked items stay checked, and in edit mode references are followed.
	 * Afterwards ancestors are updated, a configTreeLeafToggled event is fired for every leaf
	 * whose state was set, and a final doneToggling event marks the end of the batch.
	 */
	private void toggleNode(TreePath toggelPath) {
		if (toggelPath == null) {
			return;
		}

		DefaultMutableTreeNode curNode = (DefaultMutableTreeNode) toggelPath.getLastPathComponent();
		NodeData curData = (NodeData) curNode.getUserObject();

		// Disabled nodes ignore clicks. This covers items locked by a bundle or a reference and
		// groups with no enabled child, so a whole locked group cannot be toggled at once.
		if (!curData.isEnabled()) {
			return;
		}

		if (curNode.isLeaf()) {
			NodeData.setChecked(curData, !NodeData.isChecked(curData));

			// If a solution bundle was unchecked, its items that are not in another
			// bundle are unchecked as well.
			if (!NodeData.isChecked(curData) && (curData.getItem() instanceof SolutionBundle)) {
				SolutionBundle selectedBundle = (SolutionBundle) curData.getItem();
				// Only the check mark is cleared here; the enabled flag that selectBundleItems set
				// on these items is left unchanged. isInOtherBundle counts any other bundle in the
				// tree, checked or not, so an item shared with another bundle stays checked.
				for (Enumeration e = rootNode.depthFirstEnumeration(); e.hasMoreElements();) {
					DefaultMutableTreeNode testNode = (DefaultMutableTreeNode) e.nextElement();
					NodeData testData = (NodeData) testNode.getUserObject();
					if (testNode.isLeaf()) {
						if (selectedBundle.referencesItem(testData.getItem())) {
							if (!isInOtherBundle(testData.getItem(), selectedBundle)) {
								testData.setSelected(false);
								updateParents(testNode);
							}
						}
					}
				}
			} else if (NodeData.isChecked(curData) && (curData.getItem() instanceof SolutionBundle)) {
				// mark the items referenced by the checked bundle
				selectBundleItems(curNode);
			} else if (!NodeData.isChecked(curData) && viewMode == 0 && isInOtherBundle(curData.getItem(), null)) {
				if (Util.isInteractive())	{
					MessageDialog.showMessage(messages, "item_in_solution_message", "item_in_solution_title", 2);
				}
				if (curData.isEnabled()) {
					curData.setSelected(true);
				}
			} else if (editMode && NodeData.isChecked(curData)) {
				// In edit mode, the items referenced by the checked item are checked as well.
				try {
					// If the reference walk throws, the problem goes to Verify.report and the leaf
					// stays checked with whatever the walk had already marked.
					checkReferencesOf(curData);
				} catch (Exception ee) {
					Verify.report(ee);
				}
			} else if (editMode && !NodeData.isChecked(curData)) {
				// The && binds tighter than the ||, so the uncheck is refused either when the leaf
				// has recorded referencers (it was pulled in by some other check) or when any
				// checked item references it. Only otherwise are the items that this leaf held
				// released.
				if (NodeData.getReferencers(curData) != null && !NodeData.getReferencers(curData).isEmpty() || isReferencedBySelected(curData)) {
					if (Util.isInteractive())	{
						MessageDialog.showMessage(messages, "Item_is_referenced_message", "Item_is_referenced_title", 2);
					}
					if (curData.isEnabled()) {
						curData.setSelected(true);
					}
				} else {
					releaseReferences(curNode);
				}
			}

			// Runs after the final state is known, including a check that was refused and restored
			// above, so the ancestors' child-selected marks match the leaf.
			updateParents(curNode);
			// fire a property change on each toggled leaf.
			// (so the Selected Items panel knows to add or remove the item)
			firePropertyChange("configTreeLeafToggled", null, curNode);
		} else {
			// selectedLeaves holds NodeData and unselectedLeaves holds tree nodes, which are the
			// two kinds markReferencedItems takes as its arguments.
			ArrayList selectedLeaves = new ArrayList();
			ArrayList unselectedLeaves = new ArrayList();
			boolean isRoot = curNode == rootNode;
			NodeData.setChecked(curData, !NodeData.isChecked(curData));
			// breadthFirstEnumeration starts with curNode itself, so the group's own state is
			// rewritten in the loop. A disabled node keeps its state, but its enabled descendants
			// are still visited and still take the new one. Example: checking a group whose
			// children are A (enabled) and B (disabled, unchecked) checks A and leaves B
			// unchecked.
			for (Enumeration si = curNode.breadthFirstEnumeration(); si.hasMoreElements();) {
				DefaultMutableTreeNode subNode = (DefaultMutableTreeNode) si.nextElement();
				NodeData subData = (NodeData) subNode.getUserObject();
				if (subData.isEnabled()) {
					NodeData.setChecked(subData, NodeData.isChecked(curData));
					if (subNode.isLeaf()) {
						// fire a property change for each toggled leaf.
						// (so the Selected Items panel knows to add or remove the item)
						firePropertyChange("configTreeLeafToggled", null, subNode);
						if (editMode) {
							if (NodeData.isChecked(subData))
								selectedLeaves.add(subData);
							else
								unselectedLeaves.add(subNode);
		                }
						// A bundle inside the toggled group acts like a clicked bundle, with one
						// difference: on uncheck, an item is kept only if another checked bundle
						// references it (isInOtherSelectedBundle). The leaf branch instead keeps
						// an item that any other bundle references.
						if (subData.getItem() instanceof SolutionBundle) {
							SolutionBundle solBdl = (SolutionBundle) subData.getItem();
							if (NodeData.isChecked(subData)) {
								selectBundleItems(subNode);
							} else {
								// uncheck the items of the bundle that no other checked bundle contains
								for (Enumeration e = rootNode
										.depthFirstEnumeration(); e
										.hasMoreElements();) {
									DefaultMutableTreeNode testNode = (DefaultMutableTreeNode) e
											.nextElement();
									NodeData testData = (NodeData) testNode
											.getUserObject();
									if (testNode.isLeaf()) {
										if (solBdl.referencesItem(testData.getItem())) {
											if (!isInOtherSelectedBundle(testData.getItem(), solBdl))
												testData.setSelected(false);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
						NodeData.setChildSelected(subData, NodeData.isChecked(subData));
                    }
                }
            }
			NodeData.setChildSelected(curData, NodeData.isChecked(curData));
			// Tag 139 belongs to solutionBundlesNode. Checking that group re-checks every leaf
			// that some checked bundle references; unchecking it clears every leaf that any bundle
			// references, whatever its other state.
			if (curData.getTagId() == 139 && NodeData.isChecked(curData)) {
				for (Enumeration e = rootNode.breadthFirstEnumeration(); e.hasMoreElements();) {
					DefaultMutableTreeNode solNode = (DefaultMutableTreeNode) e.nextElement();
					if (solNode.isLeaf() && isInOtherSelectedBundle(((NodeData) solNode.getUserObject()).getItem(), null)) {
						NodeData.setChecked((NodeData) solNode.getUserObject(), true);
						updateParents(solNode);
					}
				}
			} else if (curData.getTagId() == 139 && !NodeData.isChecked(curData)) {
				for (Enumeration e = rootNode.breadthFirstEnumeration(); e.hasMoreElements();) {
					DefaultMutableTreeNode solNode = (DefaultMutableTreeNode) e.nextElement();
					if (solNode.isLeaf() && isInOtherBundle(((NodeData) solNode.getUserObject()).getItem(), null)) {
						NodeData.setChecked((NodeData) solNode.getUserObject(), false);
						updateParents(solNode);
	                }
	            }
	        }
			else if (NodeData.isChecked(curData) && editMode) {
				// check all previously unchecked leaves against all checked leaves
				DefaultMutableTreeNode root = (DefaultMutableTreeNode)getModel().getRoot();
				for (Enumeration en = root.preorderEnumeration(); en.hasMoreElements();) {
					DefaultMutableTreeNode solNode = (DefaultMutableTreeNode) en.nextElement();
					NodeData subData = (NodeData) solNode.getUserObject();
					if (solNode.isLeaf()) {
						if (!subData.isSelected()) {
							unselectedLeaves.add(solNode);
                        }
                    }
                }

				//recursively mark all checked items
				for (Iterator li = selectedLeaves.iterator(); li.hasNext();) {
					NodeData sData = (NodeData) li.next();
					markReferencedItems(sData, unselectedLeaves);
                }
            } else if (!NodeData.isChecked(curData) && editMode) {
				releaseReferences(curNode);
            }

			updateParents(curNode);
		}
		
		// The flags were changed on the nodes without model events, so a repaint is needed for the
		// icons to follow. doneToggling fires once, after all the per-leaf events.
		repaint();
		firePropertyChange("doneToggling", null, null);
	}

	/**
	 * Creates every group node detached. Nodes labelled from the bundle start enabled and
	 * unchecked. Tag-based nodes take their enabled flag from the tag's permission requirement and
	 * their check state from itemTypeSet.
	 */
	private void createNodes() {
		topLevelNodes = new ArrayList();
		rootNode = new DefaultMutableTreeNode(new NodeData(messages.getString("Entire_Configuration_File")));
		fieldsNode = new DefaultMutableTreeNode(new NodeData(messages.getString("Fields")));
		optionalFieldsNode = new DefaultMutableTreeNode(new NodeData(32, itemTypeSet));
		fieldTag2Node = new DefaultMutableTreeNode(new NodeData(2, itemTypeSet));
		NodeData fieldTagData = new NodeData(1, itemTypeSet);
		fieldTag1Node = new DefaultMutableTreeNode(fieldTagData);
		((NodeData)fieldsNode.getUserObject()).enabled = fieldTagData.enabled;
		fieldTag3Node = new DefaultMutableTreeNode(new NodeData(3, itemTypeSet));
		tag86Node = new DefaultMutableTreeNode(new NodeData(86, itemTypeSet));
		entityNode = new DefaultMutableTreeNode(new NodeData(87, itemTypeSet));
		indexNode = new DefaultMutableTreeNode(new NodeData(88, itemTypeSet));
		triggerNode = new DefaultMutableTreeNode(new NodeData(89, itemTypeSet));
		procedureNode = new DefaultMutableTreeNode(new NodeData(91, itemTypeSet));
		viewNode = new DefaultMutableTreeNode(new NodeData(92, itemTypeSet));
		sequenceNode = new DefaultMutableTreeNode(new NodeData(90, itemTypeSet));
		
		formsNode = new DefaultMutableTreeNode( new NodeData( messages.getString("Forms")));
		// Built without the bitset, so the options group starts unchecked; initOptionNode later
		// overwrites its check state.
		optionsNode = new DefaultMutableTreeNode(new NodeData(7));
		reportsNode = new DefaultMutableTreeNode(new NodeData(28, itemTypeSet));
		settingsNode = new DefaultMutableTreeNode(new NodeData(35, itemTypeSet));
		tag40Node = new DefaultMutableTreeNode(new NodeData(40, itemTypeSet));
		collectionNode = new DefaultMutableTreeNode(new NodeData(50, itemTypeSet));
		tag45Node = new DefaultMutableTreeNode(new NodeData(45, itemTypeSet));
		
		tag51Node = new DefaultMutableTreeNode(new NodeData(51, itemTypeSet));
		aclNode = new DefaultMutableTreeNode(new NodeData(46, itemTypeSet));
		tag26Node = new DefaultMutableTreeNode(new NodeData(26, itemTypeSet));
		workFlowNode = new DefaultMutableTreeNode(new NodeData(23, itemTypeSet));
		tag75Node = new DefaultMutableTreeNode(new NodeData(75, itemTypeSet));
		tag52Node = new DefaultMutableTreeNode(new NodeData(52, itemTypeSet));
		tag55Node = new DefaultMutableTreeNode(new NodeData(55, itemTypeSet));
		logsNode = new DefaultMutableTreeNode(new NodeData(messages.getString("Logs")));
		tag41Node = new DefaultMutableTreeNode(new NodeData(41, itemTypeSet));
		tag42Node = new DefaultMutableTreeNode(new NodeData(42, itemTypeSet));
		tag43Node = new DefaultMutableTreeNode(new NodeData(43, itemTypeSet));
		tag44Node = new DefaultMutableTreeNode(new NodeData(44, itemTypeSet));
		emailNode = new DefaultMutableTreeNode(new NodeData(25, itemTypeSet));
		workFlowItemsNode = new DefaultMutableTreeNode(new NodeData(117, itemTypeSet));
		validationRulesNode = new DefaultMutableTreeNode(new NodeData(118, itemTypeSet));
		tag127Node = new DefaultMutableTreeNode(new NodeData(127, itemTypeSet));
		corporatePrefsNode = new DefaultMutableTreeNode(new NodeData(128, itemTypeSet));
		solutionBundlesNode = new DefaultMutableTreeNode(new NodeData(139, itemTypeSet));
		collectionPatchesNode = new DefaultMutableTreeNode(new NodeData(messages.getString("CollectionPatches")));
		workSchedulesNode = new DefaultMutableTreeNode(new NodeData(140, itemTypeSet));
		costItemsNode = new DefaultMutableTreeNode(new NodeData(messages.getString("CostItemSetup")));
		costCategoriesNode = new DefaultMutableTreeNode(new NodeData(141, itemTypeSet));
		unitGroupsNode = new DefaultMutableTreeNode(new NodeData(142, itemTypeSet));
		reportCategoriesNode = new DefaultMutableTreeNode(new NodeData(143, itemTypeSet));
		permRolesNode = new DefaultMutableTreeNode(new NodeData(144, itemTypeSet));
		workspacesNode = new DefaultMutableTreeNode(new NodeData(145, itemTypeSet));
		userRolesNode = new DefaultMutableTreeNode(new NodeData(147, itemTypeSet));
		expandPath(new TreePath(rootNode.getPath()));
	}

	public void buildTree(){
		// Builds the complete tree from the items of the sandbox.

		fieldsNode.add(fieldTag2Node);
		fieldsNode.add(fieldTag1Node);
		fieldsNode.add(fieldTag3Node);
		fieldsNode.add(tag86Node);
		fieldsNode.add(entityNode);
		entityNode.add(indexNode);
		entityNode.add(triggerNode);
		entityNode.add(procedureNode);
		entityNode.add(viewNode);
		entityNode.add(sequenceNode);

		// populate the Fields node
		addFieldNodes( fieldTag1Node, 2, this.itemTypeSet.get( 1));
		addFieldNodes( fieldTag2Node, 4, this.itemTypeSet.get( 2));
		addFieldNodes( fieldTag3Node, 8, this.itemTypeSet.get( 3));
		addFieldNodes( tag86Node,     8192, this.itemTypeSet.get( 86));
		addListNodes( sequenceNode,  sandbox.getSequences(), this.itemTypeSet.get( 90));
		addListNodes( indexNode,     sandbox.getIndexes(), this.itemTypeSet.get( 88));
		addListNodes( triggerNode,   sandbox.getTriggers(), this.itemTypeSet.get( 89));
		addListNodes( viewNode,      sandbox.getViews(), this.itemTypeSet.get( 92));
		addListNodes( procedureNode, sandbox.getProcedures(), this.itemTypeSet.get( 91));

		// Cost categories and unit groups always start enabled and unchecked, whatever the bitset
		// holds.
		ExtIterator cItemIterator = sandbox.getCostCategories();
		while( cItemIterator.hasNext()) {
			costCategoriesNode.add(new DefaultMutableTreeNode(new NodeData(cItemIterator.next(), true, false)));
		}

		ExtIterator unitGroupIterator = sandbox.getUnitGroups().extIterator();
		while (unitGroupIterator.hasNext()) {
			Object unitGroup = unitGroupIterator.next();
			// Time scale unit groups and generic unit groups are not listed.
			if (unitGroup instanceof TimeScaleUnitGroup || unitGroup instanceof GenericUnitGroup)
				continue;
			unitGroupsNode.add(new DefaultMutableTreeNode(new NodeData(unitGroup, true, false)));
		}
		
		// Only non-empty groups are added to the cost items node.
		if  (costCategoriesNode.getChildCount() != 0) {
			costItemsNode.add(costCategoriesNode);
		}
		
		if (unitGroupsNode.getChildCount() != 0) {
			costItemsNode.add(unitGroupsNode);
		}
		
		// Reports take their check state from the bitset bit of tag 28 and their enabled flag from
		// the reports group. The report manager is loaded before its reports are read, and the
		// reports are then sorted by name.
		NodeData reportData = (NodeData) reportsNode.getUserObject();
		boolean reportItem = itemTypeSet.get( reportData.getTagId());
		boolean reportEnabled = reportData.enabled;
		sandbox.getReportManager().load( sandbox);
		List reports = new ArrayList( sandbox.getReportManager().getReports());
		Collections.sort( reports, Util.nameComparator);
		for( Iterator iter = reports.iterator(); iter.hasNext();){
			ReportNodeData rnd = new ReportNodeData(
                (MasterReport) iter.next(),
                reportEnabled,
                reportItem
            );
			reportsNode.add( new DefaultMutableTreeNode( rnd));
		}
		
		NodeData formData = (NodeData) formsNode.getUserObject();
		boolean formChecked = false;
		boolean formEnabled = formData.enabled;
		// Every form starts unchecked. If loading fails, the error is handled and the forms added
		// so far remain, so the rest of the tree is still built.
		try{
			TemplateSetup.TemplateEditInfoList templList = new TemplateSetup.TemplateEditInfoList();
			templList.loadAll(sandbox, false);
			for (Iterator e = ((Iterable) templList).iterator(); e.hasNext();) {
				TemplateSetup.TemplateEditInfo ei = (TemplateSetup.TemplateEditInfo) e.next();
				// Each template gets a node tagged 72 whose value is the template's definition,
				// and its forms are placed under that node.
				ConfigItems.ObjectTag templateTag = new ConfigItems.ObjectTag(72);
				templateTag.setValue(ei.getDef());
				// one node per template, holding its forms
				DefaultMutableTreeNode templateNode = new DefaultMutableTreeNode(new NodeData(templateTag, formEnabled, formChecked));
				formsNode.add(templateNode);
				for ( Iterator i = ei.getFormsIterator(); i.hasNext();){
					Object	report = i.next();
					templateNode.add( new DefaultMutableTreeNode( new FormsNodeData((MasterReport) report, formEnabled, formChecked)));
				}
			}
		}
		catch( Throwable e){
			ErrorProcessing.handle(e, "Forms could not be loaded.");	
		}
		
		Object[] categories = sandbox.getReportManager().getCategories();
		for( int i = 0; i < categories.length; i++) {
			reportCategoriesNode.add( new DefaultMutableTreeNode( new NodeData(categories[i], true, false)));
		}
		// Add the workspaces of each tab...
		for (Iterator e = Client.tabIterator(); e.hasNext();){
			Client.Tab tab = (Client.Tab) e.next();
			ExtIterator itr = sandbox.getWorkspaces( tab.id);
			itr.reset();
			if (itr.hasNext()) {
				DefaultMutableTreeNode tabNode = new DefaultMutableTreeNode(new NodeData(tab.title));
				workspacesNode.add( tabNode);
				while (itr.hasNext()) {
					tabNode.add(new DefaultMutableTreeNode(new NodeData(itr.next(), true, false)));
				}
			}
		}
		// If loading the roles fails, the trace is printed and perms stays null; permRolesNode
		// then has no children and is pruned further down.
		List perms[] = null;
		try{
			PermRolesSetupItem rolesItem = PermRolesSetupItem.loadRemote( false);
			perms = rolesItem.getItemLists();
		}
		catch( Throwable e){
			e.printStackTrace();	
		}
		if( perms != null){
			for( int i = 0; i < perms.length; i++){
				// One group per right index, labelled with PermRolesSetupPlugin.getRightLabel(i),
				// holding the items of that index.
				DefaultMutableTreeNode permNode = new DefaultMutableTreeNode( new NodeData(PermRolesSetupPlugin.getRightLabel( i)));
				permRolesNode.add( permNode);
				for (Iterator rights = perms[i].iterator(); rights.hasNext();) {
					Object right = rights.next();
	                permNode.add(new DefaultMutableTreeNode(new NodeData(right, true, false)));
                }
			}
		}

		addItemCollection( settingsNode, sandbox.getMatrixLookups());

		if ( Util.isCurrencyEnabled() && itemTypeSet.get( 40)) {
			sandbox.loadCurrencies();
		}

		sandbox.loadCurrencies();

		addItemCollection( tag40Node, sandbox.getExportScenarios());

		addItemCollection( tag52Node, sandbox.getViewDefinitions());

		// Bundles are reloaded from storage only outside view mode 1; in view mode 1 the bundles
		// already held by the sandbox are used as they are.
		if ( viewMode != 1) {
			sandbox.loadBundles();	
		}
		
		// Canned report configurations are sorted by their natural order and wrapped in a named
		// list, so the collection can be added like the others.
		NamedItemList cannedReports = new NamedItemList();
		ArrayList reportList = CannedReportObject.loadAllConfigs( sandbox);
		Collections.sort( reportList);
		cannedReports.addAll( reportList);
		cannedReports.setDisplayName( CannedReportPanel.helpName);
		addItemCollection( collectionNode, cannedReports);

		addItemCollection( tag45Node, sandbox.getFiscalPeriods());

		addItemCollection( tag51Node, sandbox.getInterLinkMaps());

		// The ACL list is loaded here; outside view mode 1 it is read again below to fill aclNode.
		sandbox.getAclList().load();
		
		addItemCollection( tag41Node, sandbox.getLogs( 0));

		addItemCollection( tag42Node, sandbox.getLogs( 2));

		addItemCollection( tag43Node, sandbox.getLogs( 1));

		addItemCollection( tag44Node, sandbox.getLogs( 3));

		addItemCollection( tag26Node, sandbox.getPortfolioDefinitions());

		addItemCollection( tag75Node, sandbox.getAssignmentScopeList());

		addItemCollection( workFlowItemsNode, sandbox.getTypes());

		addItemCollection( validationRulesNode, sandbox.getValidationRules());

		addItemCollection( tag127Node, sandbox.getStyleSheets());

		addItemCollection( corporatePrefsNode, Client.getUserContext().getViewPreferences().getCorporateSets());

		addItemCollection( userRolesNode, sandbox.getUserRoles().getItemList());

		// Add solution bundles.  Filter out the collection patches.
		for (Iterator i = sandbox.getSolutionBundles().iterator(); i.hasNext();) {
			SolutionBundle solBdl = (SolutionBundle)i.next();
			if( !solBdl.isCollectionPatch()) {
				solutionBundlesNode.add(new DefaultMutableTreeNode( new NodeData( solBdl, true, false)));
			}
		}

		// Add the non-empty log groups.
		if( tag41Node.getChildCount() != 0){
			logsNode.add( tag41Node);
		}
		if( tag42Node.getChildCount() != 0){
			logsNode.add( tag42Node);
		}
		if( tag43Node.getChildCount() != 0){
			logsNode.add( tag43Node);
		}
		if( tag44Node.getChildCount() != 0){
			logsNode.add( tag44Node);
		}

		if ( viewMode == 1) {
			// Add the three custom e-mail nodes...
			NamedItemList emailNames = new NamedItemList();
			emailNames.setDisplayName( messages.getString( "Email"));
			NamedItemList nic = sandbox.getTaskAlertEmails();
			// Empty lists are left out, so no empty e-mail group is shown.
			if ( nic.size() != 0) {
				emailNames.add( nic);
			}
			nic = sandbox.getIssueAlertEmails();
			if ( nic.size() != 0) {
				emailNames.add( nic);
			}
			nic = sandbox.getOtherEmails();
			if ( nic.size() != 0) {
				emailNames.add( nic);
			}
			addItemCollection( emailNode, emailNames);

			NamedItemList schedules = new NamedItemList();
			schedules.setDisplayName( sandbox.getWorkSchedules().getName());
			// The default work schedule is not listed. peek looks at the next schedule without
			// consuming it, which is why the else branch has to call next itself; without that
			// call the loop would never advance.
			for( ExtIterator itr = sandbox.getWorkSchedules().extIterator(); itr.hasNext();){
				if( itr.peek() != sandbox.getDefaultWorkSchedule()){
					schedules.add( itr.next());
				}
				else{
					itr.next();	
				}
			}
			addItemCollection( workSchedulesNode, schedules);
		}
		else {
			// Outside view mode 1, the groups shown are the ACLs, the optional fields, the e-mail
			// settings, every work schedule and the collection patches under the bundles node.
			addItemCollection( aclNode, sandbox.getAclList());

			fieldsNode.add(optionalFieldsNode);
			addFieldNodes( optionalFieldsNode, 1, itemTypeSet.get( 32));

			addItemCollection( emailNode, sandbox.getEmailSettings());

			expandPath(new TreePath( solutionBundlesNode.getPath()));

			topLevelNodes.add( aclNode);

			addItemCollection( workSchedulesNode, sandbox.getWorkSchedules());

			// Add collection patches to their own node
			for (Iterator i = sandbox.getSolutionBundles().iterator(); i.hasNext();) {
				SolutionBundle solBdl = (SolutionBundle)i.next();
				if( solBdl.isCollectionPatch()) {
					collectionPatchesNode.add( new DefaultMutableTreeNode( new NodeData(solBdl, true, false)));
				}
			}
			solutionBundlesNode.add(collectionPatchesNode);
		}
		topLevelNodes.add( fieldsNode);
		topLevelNodes.add( formsNode);
		topLevelNodes.add( optionsNode);
		topLevelNodes.add( reportsNode);
		topLevelNodes.add( settingsNode);
		topLevelNodes.add( tag40Node);

		// A job definition is kept only when its internalId is not negative. Jobs of type 2 are
		// kept only if view definitions are enabled on the server and the user has the right for
		// rightBit57Set. Each kept job gets setDBstate(1), and tag55Node is listed only when at
		// least one job is kept.
		NamedItemList jobs = new NamedItemList();
		ArrayList jobDefinitions = new ArrayList();
		jobs.setDisplayName( ServletJobSetup.helpKey);
		PersistentObject.selectFromDB( sandbox, jobDefinitions, null, ServletJobDefinition.class.getName());
		for (Iterator i = jobDefinitions.iterator(); i.hasNext();) {
			ServletJobDefinition jobDef = (ServletJobDefinition) i.next();
			if (jobDef.internalId >= 0L && (jobDef.jobType != 2 ||
					(jobDef.jobType == 2 && Client.getServerSettings().enableViewDefinitions() && Client.getUserRights().hasSubRight(Rights.rightBit57Set)))) {
				jobDef.setDBstate( 1);
				jobs.add( jobDef);
			}	
		}
		if( jobs.size() > 0){
			topLevelNodes.add( tag55Node);
			addItemCollection( tag55Node, jobs);
		}

		topLevelNodes.add( tag52Node);
		topLevelNodes.add( collectionNode);
		topLevelNodes.add( tag45Node);
		topLevelNodes.add( tag51Node);
		topLevelNodes.add( logsNode);
		topLevelNodes.add( tag26Node);
		topLevelNodes.add( tag75Node);
		topLevelNodes.add( emailNode);
		topLevelNodes.add( workFlowItemsNode);
		topLevelNodes.add( validationRulesNode);
		topLevelNodes.add( tag127Node);
		topLevelNodes.add( corporatePrefsNode);
		topLevelNodes.add( workSchedulesNode);
		topLevelNodes.add( costItemsNode);
		topLevelNodes.add( reportCategoriesNode);
		topLevelNodes.add(permRolesNode);
		topLevelNodes.add(workspacesNode);
		topLevelNodes.add(userRolesNode);

		// build the options subtree and set up its nodes...
		CorporatePrefsPanel.buildTree( optionsNode, Client.getUserContext().getViewPreferences());
		// Every UserOptionsTreeNode in the options subtree gets a NodeData here; initOptionNode
		// reads each node's parent type and tag index, not its parent's NodeData.
		for( Enumeration enumer = optionsNode.breadthFirstEnumeration(); enumer.hasMoreElements();){
			Object obj = enumer.nextElement();
			if( obj instanceof UserOptionsTreeNode){
				UserOptionsTreeNode topOption = ( UserOptionsTreeNode) obj;
				initOptionNode( topOption);
			}
		}

		// An empty patches group is dropped, and the bundles group is attached to rootNode before
		// the sorted nodes, so when it is present it is always the first child.
		if (collectionPatchesNode.getChildCount() == 0) {
			collectionPatchesNode.removeFromParent();
		}
		if (solutionBundlesNode.getChildCount() > 0)
			rootNode.add(solutionBundlesNode);

		// Pruning happens before the object-tag nodes and the work-flow node are added below.
		// Those nodes have no children, so this pass would otherwise remove them.
		for (Iterator i = topLevelNodes.iterator(); i.hasNext();) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)i.next();
			if( node.getChildCount() == 0){
				i.remove();	
			}
		}
		
		// Each listed tag id becomes a childless top-level node whose check state comes from
		// itemTypeSet. Its value is loaded from the sandbox, any failure is ignored and the node
		// keeps whatever value it had, and nodes whose value is already a template definition are
		// not reloaded.
		if( viewMode != 1){
			DefaultMutableTreeNode tag22Node = new DefaultMutableTreeNode( 
				new NodeData( new ConfigItems.ObjectTag( 22), itemTypeSet));
			topLevelNodes.add( tag22Node);
			DefaultMutableTreeNode tag24Node = new DefaultMutableTreeNode( 
				new NodeData( new ConfigItems.ObjectTag( 24), itemTypeSet));
			topLevelNodes.add( tag24Node);
			DefaultMutableTreeNode tag27Node = new DefaultMutableTreeNode( 
				new NodeData( new ConfigItems.ObjectTag( 27), itemTypeSet));
			topLevelNodes.add( tag27Node);
			DefaultMutableTreeNode tag33Node = new DefaultMutableTreeNode( 
				new NodeData( new ConfigItems.ObjectTag( 33), itemTypeSet));
			topLevelNodes.add( tag33Node);
			DefaultMutableTreeNode tag34Node = new DefaultMutableTreeNode( 
				new NodeData( new ConfigItems.ObjectTag( 34), itemTypeSet));
			topLevelNodes.add( tag34Node);
			DefaultMutableTreeNode tag47Node = new DefaultMutableTreeNode( 
				new NodeData( new ConfigItems.ObjectTag( 47), itemTypeSet));
			topLevelNodes.add( tag47Node);
			DefaultMutableTreeNode tag73Node = new DefaultMutableTreeNode( 
				new NodeData( new ConfigItems.ObjectTag( 73), itemTypeSet));
			topLevelNodes.add( tag73Node);
			DefaultMutableTreeNode tag74Node = new DefaultMutableTreeNode( 
				new NodeData( new ConfigItems.ObjectTag( 74), itemTypeSet));
			topLevelNodes.add( tag74Node);
			DefaultMutableTreeNode tag85Node = new DefaultMutableTreeNode( 
				new NodeData( new ConfigItems.ObjectTag( 85), itemTypeSet));
			topLevelNodes.add( tag85Node);
			DefaultMutableTreeNode tag116Node = new DefaultMutableTreeNode( 
				new NodeData( new ConfigItems.ObjectTag( 116), itemTypeSet));
			topLevelNodes.add( tag116Node);
			for( DefaultMutableTreeNode childNode: topLevelNodes){
				NodeData nd = (NodeData) childNode.getUserObject();
				if( nd.isObjectTag()){
					ConfigItems.ObjectTag ot = (ConfigItems.ObjectTag) nd.getItem();
					if( ot.getValue() instanceof TemplateSetup.TemplateSetupDef){
						continue;	
					}
					try{
						ot.loadValue( sandbox);	
					}
					catch( Throwable e){
						// ignored
					}
				}
			}
			
		}
		
        // Added after the pruning, so the work-flow group is shown even when the sandbox holds no
        // work flows.
        addItemCollection(workFlowNode, sandbox.getWorkFlows());
        topLevelNodes.add(workFlowNode);

		// Top-level groups are attached in the order given by their labels under
		// Util.nameComparator, after the bundles group.
		Object[] topObjects = topLevelNodes.toArray();
		Arrays.sort( topObjects, Util.nameComparator);
		for( int i = 0; i < topObjects.length; i++){
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) topObjects[ i];
			rootNode.add( node);
		}

		// disable the items that are referenced by solution bundles
		if (viewMode == 0) {
			for (Enumeration e = rootNode.breadthFirstEnumeration(); e.hasMoreElements();) {
				DefaultMutableTreeNode testNode = (DefaultMutableTreeNode) e.nextElement();
				// The bundle and patch nodes themselves are exempt, so a bundle that another
				// bundle references can still be clicked.
				if(	!( testNode.getParent() == solutionBundlesNode) &&
						!( testNode.getParent() == collectionPatchesNode) ){
					NodeData nd = (NodeData) testNode.getUserObject();
					if( isInOtherBundle( nd.getItem(), null)){
						nd.setEnabled( false);	
					}
				}
			}
			// After locking, any group that has no enabled child is disabled too, so the locks
			// show up at group level.
			disableEmptyBranches( rootNode);
		}

		// build the tree!...	
		setModel( new DefaultTreeModel( rootNode));
	}

	/**
	 * Maps the root's current children to section ids. Ids from plain group nodes come first and
	 * ids from object-tag nodes follow. Example: if the root holds the bundles group, reportsNode
	 * and an object-tag node for tag 22, and the sandbox has bundles and an enabled non-bundle
	 * leaf, the result is [23, 18, 0, 1, 16]. Object tags not listed in the switch and group nodes
	 * not named below add nothing.
	 */
	public ArrayList<Integer> getSectionIds() {
		ArrayList tagSections = new ArrayList();
		ArrayList nodeSections = new ArrayList();
		ArrayList result = new ArrayList();
		if (sandbox.getSolutionBundles() != null && sandbox.getSolutionBundles().size() > 0 && hasEnabledItems()) {
			nodeSections.add(Integer.valueOf(23));
		}
		for (Enumeration e = rootNode.children(); e.hasMoreElements();) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
			NodeData nd = (NodeData) node.getUserObject();
			if (nd.isObjectTag()) {
				switch (nd.getTagId()) {
				case 21:
					tagSections.add(Integer.valueOf(9));
					break;
				case 22:
					tagSections.add(Integer.valueOf(16));
					break;
				case 24:
					tagSections.add(Integer.valueOf(5));
					break;
				case 25:
					tagSections.add(Integer.valueOf(7));
					break;
				case 27:
					tagSections.add(Integer.valueOf(11));
					break;
				case 29:
					tagSections.add(Integer.valueOf(12));
					break;
				case 33:
					tagSections.add(Integer.valueOf(6));
					break;
				case 34:
					tagSections.add(Integer.valueOf(15));
					break;
				case 47:
					tagSections.add(Integer.valueOf(4));
					break;
				case 73:
					tagSections.add(Integer.valueOf(13));
					break;
				case 74:
					tagSections.add(Integer.valueOf(10));
					break;
				case 85:
					tagSections.add(Integer.valueOf(8));
					break;
				case 116:
					tagSections.add(Integer.valueOf(14));
					break;
				default:
					break;
				}
				continue;
			}
			if (node == optionsNode) {
				nodeSections.add(Integer.valueOf(24));
			} else if (node == reportsNode) {
				nodeSections.add(Integer.valueOf(0));
				nodeSections.add(Integer.valueOf(1));
			} else if (node == reportCategoriesNode) {
				nodeSections.add(Integer.valueOf(2));
			} else if (node == formsNode) {
				nodeSections.add(Integer.valueOf(3));
			} else if (node == emailNode) {
				nodeSections.add(Integer.valueOf(17));
			} else if (node == solutionBundlesNode) {
				nodeSections.add(Integer.valueOf(18));
			} else if (node == fieldsNode) {
				nodeSections.add(Integer.valueOf(19));
				nodeSections.add(Integer.valueOf(25));
			} else if (node == tag55Node) {
				nodeSections.add(Integer.valueOf(20));
			} else if (node == tag52Node) {
				nodeSections.add(Integer.valueOf(21));
			} else if (node == workFlowNode) {
				nodeSections.add(Integer.valueOf(22));
			}
		}
		result.addAll(nodeSections);
		result.addAll(tagSections);
		return result;
	}

	// returns true if there is an enabled leaf that is not a solution bundle
	public boolean hasEnabledItems() {
		// Walks the whole tree depth first. A group node with no children also counts as a leaf
		// here, so an enabled empty group makes the result true.
		for (Enumeration e = rootNode.depthFirstEnumeration(); e.hasMoreElements();) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
			NodeData nd = (NodeData) node.getUserObject();
			if (node.isLeaf() && nd.isEnabled() && !(nd.getItem() instanceof SolutionBundle)) {
				return true;
			}
		}
		return false;
	}

	// returns true if an item of the bundle references an item of the tree that is not in the bundle
	public boolean referencesItemsOutside(SolutionBundle bundle, DefaultMutableTreeNode node) {
		if (bundle == null) {
			return false;
		}
		// A null node means the search starts at the root. The recursion below skips the
		// optional-fields, ACL and bundles subtrees, so items under them never count as outside
		// references.
		if (node == null) {
			node = rootNode;
		}
		for (Enumeration e = node.children(); e.hasMoreElements();) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) e.nextElement();
			if (child.isLeaf()) {
				Object item = ((NodeData) child.getUserObject()).getItem();
				// The default work schedule is never counted as an outside reference.
				if (item instanceof WorkSchedule && item == sandbox.getDefaultWorkSchedule()) {
					continue;
				}
				for (Object member : bundle.getItemSet()) {
					if (member instanceof ItemReferencer) {
						ItemReferencer referencer = null;
						if (member instanceof TemplateSetup.TemplateMasterReport) {
							// use the form loaded in the tree instead of the bundle's copy
							for (Enumeration forms = formsNode.depthFirstEnumeration(); forms.hasMoreElements();) {
								NodeData formData = (NodeData) ((DefaultMutableTreeNode) forms.nextElement()).getUserObject();
								if (formData.getItem() instanceof TemplateSetup.TemplateMasterReport
										&& ((TemplateSetup.TemplateMasterReport) member).getInternalId()
										== ((TemplateSetup.TemplateMasterReport) formData.getItem()).getInternalId()) {
									referencer = (ItemReferencer) formData.getItem();
									break;
								}
							}
						} else {
							referencer = (ItemReferencer) member;
						}
						// A bundle form with no matching form node in the tree leaves referencer
						// null and is skipped. Otherwise the search returns true at the first leaf
						// that some member references but the bundle itself does not.
						if (referencer != null && referencer.referencesItem(item) && !bundle.referencesItem(item)) {
							return true;
						}
					}
				}
				continue;
			}
			if (child != optionalFieldsNode && child != aclNode && child != solutionBundlesNode && referencesItemsOutside(bundle, child)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the item references an item of the tree that is not selected, so that the
	 * reference cannot be resolved against the items being loaded.
	 */
	public boolean reachesUnresolved(Object item) {
		if (!(item instanceof ItemReferencer)) {
			return false;
		}
		for (Enumeration e = rootNode.preorderEnumeration(); e.hasMoreElements();) {
			NodeData nd = (NodeData) ((DefaultMutableTreeNode) e.nextElement()).getUserObject();
			// Skips tag nodes, nodes that are already selected and the item's own node, so only
			// unselected items that the item references make the result true.
			if (nd == null || nd.isTag() || nd.isSelected() || nd.getItem() == item) {
				continue;
			}
			if (((ItemReferencer) item).referencesItem(nd.getItem())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops every child, including the patches group, and re-adds every bundle from the sandbox at
	 * one level, so collection patches then appear among the bundles. The nodes are changed
	 * without model events.
	 */
	public void reloadBundles() {
		solutionBundlesNode.removeAllChildren();
		addItemCollection(solutionBundlesNode, sandbox.getSolutionBundles());
	}

	/**
	 * Looks only at the direct children of reportsNode, adds each checked report's item to the
	 * given collection and returns that same collection.
	 */
	public Collection collectSelectedReports(Collection collection) {
		for (int i = 0; i < reportsNode.getChildCount(); i++) {
			NodeData nd = (NodeData) ((DefaultMutableTreeNode) reportsNode.getChildAt(i)).getUserObject();
			if (nd.isSelected()) {
				collection.add(nd.getItem());
			}
		}
		return collection;
	}

	/**
	 * First adds the currently checked reports to the collection, then checks every report in it.
	 * The result is the union of both; nothing gets unchecked.
	 */
	public void selectReports(Collection collection) {
		collectSelectedReports(collection);
		for (int i = 0; i < reportsNode.getChildCount(); i++) {
			NodeData nd = (NodeData) ((DefaultMutableTreeNode) reportsNode.getChildAt(i)).getUserObject();
			if (collection.contains(nd.getItem())) {
				nd.setSelected(true);
			}
		}
	}

	private void initOptionNode(UserOptionsTreeNode node) {
		boolean inSet = false;
		// A node starts checked only if itemTypeSet is non-empty, the node is a leaf under another
		// UserOptionsTreeNode, and that parent maps to a tag index whose bit is set.
		if (!itemTypeSet.isEmpty() && node.isLeaf() && node.getParent() != null
				&& node.getParent() instanceof UserOptionsTreeNode) {
			int tagId = ConfigItems.findTagIndex((UserOptionsTreeNode) node.getParent());
			if (tagId >= 0) {
				inSet = itemTypeSet.get(tagId);
			}
		}
		NodeData data;
		// Types 2 and 3 become tag data for the node's own tag index. Type 4 wraps the node's
		// option item. Any other type wraps the node itself and sets defaultEnabled to false.
		if (node.mType != 2 && node.mType != 3) {
			if (node.mType == 4) {
				data = new NodeData(node.getOptionItem(), true, inSet);
			} else {
				data = new NodeData(node, true, inSet);
				data.setDefaultEnabled(false);
			}
		} else {
			data = new NodeData(ConfigItems.findTagIndex(node));
			data.setSelected(inSet);
		}
		NodeData optionsData = (NodeData) optionsNode.getUserObject();
		// Every option takes its enabled flag from the options group. Each call also overwrites
		// the group's check state, so after a full pass the group holds the value of the last node
		// processed.
		data.enabled = optionsData.isEnabled();
		optionsData.setSelected(inSet);
		node.setUserObject(data);
	}

	private void addListNodes(DefaultMutableTreeNode node, NamedItemList list, boolean inSet) {
		ExtIterator iterator = list.extIterator();
		iterator.reset();
		if (iterator.hasNext()) {
			// New children take the parent group's enabled flag; an empty list adds no children at
			// all.
			NodeData parentData = (NodeData) node.getUserObject();
			while (iterator.hasNext()) {
				Object item = iterator.next();
				// built-in items are skipped (isBuiltIn answers true for the items users made)
				if (item instanceof EditableNamedItem.PossiblyBuiltIn && !((EditableNamedItem.PossiblyBuiltIn) item).isBuiltIn()) {
					continue;
				}
				NodeData data = new NodeData(item, parentData.isEnabled(), inSet);
				node.add(new DefaultMutableTreeNode(data));
			}
		}
	}

	/**
	 * Walks every field list provider. Each provider that has fields of this kind gets a child
	 * node labelled with the provider's name, and its fields are added under that node with the
	 * parent's enabled flag.
	 */
	private void addFieldNodes(DefaultMutableTreeNode node, int fieldKind, boolean inSet) {
		ExtIterator providers = sandbox.getFieldListProviders();
		while (providers.hasNext()) {
			DefaultFieldListProvider provider = (DefaultFieldListProvider) providers.next();
			ExtIterator fields = provider.getFields(fieldKind);
			fields.reset();
			if (fields.hasNext()) {
				NodeData parentData = (NodeData) node.getUserObject();
				DefaultMutableTreeNode providerNode = new DefaultMutableTreeNode(new NodeData(provider.toString(),
						parentData.isEnabled(), inSet));
				node.add(providerNode);
				while (fields.hasNext()) {
					Field field = (Field) fields.next();
					NodeData data;
					// Global user fields of the provider whose data-provider id is 0 are wrapped
					// in GlobalCFGField, so they carry the sandbox's global data along with the
					// field.
					if (provider.getFieldDataProviderId() == 0 && field.isGlobal()) {
						GlobalCFGField globalField = new GlobalCFGField(sandbox, (UserField) field);
						data = new NodeData(globalField, parentData.isEnabled(), inSet);
					} else {
						data = new NodeData(field, parentData.isEnabled(), inSet);
					}
					providerNode.add(new DefaultMutableTreeNode(data));
				}
			}
		}
	}

	public void addItemCollection(DefaultMutableTreeNode node, NamedItemCollection collection) {
		NodeData parentData = (NodeData) node.getUserObject();
		boolean checked = NodeData.isChecked(parentData);
		boolean enabled = parentData.enabled;
		for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
			Object item = iterator.next();
			// A nested list becomes a group node labelled with the list's name, and one more level
			// of nesting is followed. Empty lists are skipped, and entries that are not NamedItems
			// inside the lists are dropped. Every new node copies the parent's enabled and checked
			// state.
			if (collection.size() > 0 && item instanceof NamedItemList) {
				NamedItemList list = (NamedItemList) item;
				if (list != null && list.size() > 0) {
					DefaultMutableTreeNode listNode = new DefaultMutableTreeNode(new BoundaryNodeData(list.toString(), enabled,
							checked));
					node.add(listNode);
					for (Object listItem : list) {
						if (listItem instanceof NamedItemList) {
							NamedItemList subList = (NamedItemList) listItem;
							if (subList != null && subList.size() > 0) {
								DefaultMutableTreeNode subListNode = new DefaultMutableTreeNode(new BoundaryNodeData(subList.toString(),
										enabled, checked));
								listNode.add(subListNode);
								for (Object subItem : subList) {
									if (subItem instanceof NamedItem) {
										NamedItem namedItem = (NamedItem) subItem;
										subListNode.add(new DefaultMutableTreeNode(new NodeData(namedItem, enabled, checked)));
									}
								}
							}
							continue;
						}
						if (listItem instanceof NamedItem) {
							NamedItem namedItem = (NamedItem) listItem;
							listNode.add(new DefaultMutableTreeNode(new NodeData(namedItem, enabled, checked)));
						}
					}
				}
				continue;
			}
			// Anything at the top level that is not a list must be a NamedItem; the cast throws
			// otherwise.
			NamedItem namedItem = (NamedItem) item;
			node.add(new DefaultMutableTreeNode(new NodeData(namedItem, enabled, checked)));
		}
	}

	// Replaces some view preference sections of the loaded items by the sections derived from them.
	private void expandViewPreferences(ArrayList list) {
		for (int i = 0; i < list.size(); i++) {
			Object item = list.get(i);
			if (item instanceof ConfigItems.Tag) {
				ConfigItems.Tag tag = (ConfigItems.Tag) item;
				// Replaces the tag 12 section with four sections (tags 56 to 59), each built from
				// the task template view preferences that follow the tag. Example: tag at i=3
				// followed by 2 preferences gives four lists of 3 entries; the 3 original entries
				// are removed, 12 are inserted at 3, i becomes 3+12-1=14 and the loop's i++ moves
				// to 15, the first entry after the inserted block.
				if (tag.hasFieldTag() && tag.tagId == 12) {
					int[] tagIds = {56, 57, 58, 59};
					ArrayList[] lists = new ArrayList[tagIds.length];
					for (int k = 0; k < lists.length; k++) {
						lists[k] = new ArrayList();
						lists[k].add(new ConfigItems.Tag(tagIds[k]));
					}
					for (int j = i + 1; j < list.size(); j++) {
						Object next = list.get(j);
						if (next instanceof ConfigItems.Tag) {
							break;
						}
						if (next instanceof TaskTemplate.ViewPreference) {
							TaskTemplate.ViewPreference preference = (TaskTemplate.ViewPreference) next;
							lists[0].add(preference.getLaborAssignmentView());
							lists[1].add(preference.getNonLaborAssignmentView());
							lists[2].add(preference.getLinksView());
							lists[3].add(preference.getStepView());
						}
					}
					// Removes the tag and as many following entries as preferences were counted,
					// which assumes the preferences directly follow the tag.
					for (int k = 0; k < lists[0].size(); k++) {
						list.remove(i);
					}
					for (int k = lists.length - 1; k >= 0; k--) {
						list.addAll(i, lists[k]);
					}
					i += lists[0].size() * lists.length - 1;
					continue;
				}
				// Here the original tag and its preferences stay in place; sections 102 to 104 are
				// inserted before them only if some preference was in legacy format. Non-legacy
				// preferences are still counted. Example: tag at i=5 with 2 preferences, 1 legacy:
				// three lists of 2 go in at 5..10, the tag moves to 11, i becomes 11 and then 13,
				// and the loop's i++ reaches 14.
				if (tag.hasFieldTag() && tag.tagId == 80) {
					int[] tagIds = {102, 103, 104};
					ArrayList[] lists = new ArrayList[tagIds.length];
					for (int k = 0; k < lists.length; k++) {
						lists[k] = new ArrayList();
						lists[k].add(new ConfigItems.Tag(tagIds[k]));
					}
					boolean found = false;
					int count = 0;
					for (int j = i + 1; j < list.size(); j++) {
						Object next = list.get(j);
						if (next instanceof ConfigItems.Tag) {
							break;
						}
						if (next instanceof ResourceOrgTreeView.ViewPreference) {
							count++;
							ResourceOrgTreeView.ViewPreference preference = (ResourceOrgTreeView.ViewPreference) next;
							if (preference.isLegacyFormat()) {
								found = true;
								preference.markUpgraded();
								lists[0].add(new ReOrgTreeView.ViewPreference(sandbox, preference));
								lists[1].add(new JobClassTreeView.ViewPreference(sandbox, preference));
								lists[2].add(new SkillTreeView.ViewPreference(sandbox, preference));
							}
						}
					}
					if (found) {
						for (int k = lists.length - 1; k >= 0; k--) {
							list.addAll(i, lists[k]);
						}
						i += lists[0].size() * lists.length;
					}
					// Moves onto the last preference of the matching type scanned after the
					// original tag, so the loop's i++ lands on the item that follows.
					i += count;
					continue;
				}
				// Same pattern for the tag 15 section: when a preference needs upgrading, four
				// derived sections (80, 102, 103, 104) are inserted before the tag, which is kept.
				if (tag.hasFieldTag() && tag.tagId == 15) {
					int[] tagIds = {80, 102, 103, 104};
					ArrayList[] lists = new ArrayList[tagIds.length];
					for (int k = 0; k < lists.length; k++) {
						lists[k] = new ArrayList();
						lists[k].add(new ConfigItems.Tag(tagIds[k]));
					}
					boolean found = false;
					int count = 0;
					for (int j = i + 1; j < list.size(); j++) {
						Object next = list.get(j);
						if (next instanceof ConfigItems.Tag) {
							break;
						}
						if (next instanceof ResourceDefinitionView.ViewPreference) {
							count++;
							ResourceDefinitionView.ViewPreference preference = (ResourceDefinitionView.ViewPreference) next;
							if (preference.needsUpgrade()) {
								found = true;
								preference.markUpgraded();
								lists[0].add(new ResourceOrgTreeView.ViewPreference(preference));
								lists[1].add(new ReOrgTreeView.ViewPreference(sandbox, preference));
								lists[2].add(new JobClassTreeView.ViewPreference(sandbox, preference));
								lists[3].add(new SkillTreeView.ViewPreference(sandbox, preference));
							}
						}
					}
					if (found) {
						for (int k = lists.length - 1; k >= 0; k--) {
							list.addAll(i, lists[k]);
						}
						i += lists[0].size() * lists.length;
					}
					i += count;
					continue;
				}
				// Same pattern for the tag 16 section, deriving sections 106 and 107 from legacy
				// cost preferences.
				if (tag.hasFieldTag() && tag.tagId == 16) {
					int[] tagIds = {106, 107};
					ArrayList[] lists = new ArrayList[tagIds.length];
					for (int k = 0; k < lists.length; k++) {
						lists[k] = new ArrayList();
						lists[k].add(new ConfigItems.Tag(tagIds[k]));
					}
					boolean found = false;
					int count = 0;
					for (int j = i + 1; j < list.size(); j++) {
						Object next = list.get(j);
						if (next instanceof ConfigItems.Tag) {
							break;
						}
						if (next instanceof CostDefinitionView.ViewPreference) {
							count++;
							CostDefinitionView.ViewPreference preference = (CostDefinitionView.ViewPreference) next;
							if (preference.isLegacyVersion()) {
								found = true;
								preference.markVersionCurrent();
								lists[0].add(new OrgTreeView.ViewPreference(sandbox, preference));
								lists[1].add(new ReOrgTreeView.ViewPreference(sandbox, preference));
							}
						}
					}
					if (found) {
						for (int k = lists.length - 1; k >= 0; k--) {
							list.addAll(i, lists[k]);
						}
						i += lists[0].size() * lists.length;
					}
					i += count;
					continue;
				}
				// Same pattern for the tag 17 section, deriving sections 111 and 112 from legacy
				// user preferences; being the last case, it just ends the iteration.
				if (tag.hasFieldTag() && tag.tagId == 17) {
					int[] tagIds = {111, 112};
					ArrayList[] lists = new ArrayList[tagIds.length];
					for (int k = 0; k < lists.length; k++) {
						lists[k] = new ArrayList();
						lists[k].add(new ConfigItems.Tag(tagIds[k]));
					}
					boolean found = false;
					int count = 0;
					for (int j = i + 1; j < list.size(); j++) {
						Object next = list.get(j);
						if (next instanceof ConfigItems.Tag) {
							break;
						}
						if (next instanceof UserDefinitionView.ViewPreference) {
							count++;
							UserDefinitionView.ViewPreference preference = (UserDefinitionView.ViewPreference) next;
							if (preference.isLegacyVersion()) {
								found = true;
								preference.markVersionOne();
								lists[0].add(new OrgTreeView.ViewPreference(sandbox, preference));
								lists[1].add(new ReOrgTreeView.ViewPreference(sandbox, preference));
							}
						}
					}
					if (found) {
						for (int k = lists.length - 1; k >= 0; k--) {
							list.addAll(i, lists[k]);
						}
						i += lists[0].size() * lists.length;
					}
					i += count;
				}
			}
		}
	}

	// Returns the child of the parent with the same label as the given node, adding the node if none exists.
	private DefaultMutableTreeNode findOrAddChild(UserOptionsTreeNode parent, DefaultMutableTreeNode child) {
		int childCount = parent.getChildCount();
		DefaultMutableTreeNode existing = null;
		for (int i = 0; i < childCount; i++) {
			existing = (DefaultMutableTreeNode) parent.getChildAt(i);
			if (existing.toString().equals(child.toString())) {
				break;
			}
			existing = null;
		}
		// Also makes sure the parent group hangs under optionsNode. When a child with the same
		// label already exists, that child is returned and the given node is left detached, so the
		// caller's later items go to the earlier section.
		boolean attached = false;
		int optionCount = optionsNode.getChildCount();
		for (int i = 0; i < optionCount; i++) {
			if (optionsNode.getChildAt(i) == parent) {
				attached = true;
				break;
			}
		}
		if (!attached) {
			optionsNode.add(parent);
		}
		if (existing == null) {
			parent.add(child);
			return child;
		}
		return existing;
	}

	/**
	 * Prefixes the name with the tab's name and ": ", then moves the item to tab id 4. Items that
	 * cannot change their tab id must already be on tab 4, which Verify.check asserts.
	 */
	private void prefixTabName(PreferenceItem item, long tabId) {
		item.setName(Client.getTabName(tabId) + ": " + item.getName());
		if (item instanceof MutableTabIdProvider) {
			((MutableTabIdProvider) item).setTabId(4L);
		} else {
			Verify.check(item.getTabId() == 4L);
		}
	}
	
	/*
	 *	The counter-part of buildTree(). This builds the selected portion of the tree using
	 *  the set of items that were loaded from the configuration file.
	 */
	public void loadItems( ArrayList selectedItems) {
		// The list is expanded first because loadItems reads it in order, and the expansion
		// inserts derived tags and preferences in place.
		expandViewPreferences( selectedItems);
		// Option groups are made for fixed areas, each with its right bit. They have no parent
		// yet, so initOptionNode leaves them unchecked; they are attached only when an item is put
		// into them.
		UserOptionsTreeNode resourceNode = new UserOptionsTreeNode( 0,
                Rights.resourcesLabel,
                1L
            );
		initOptionNode(resourceNode);
		UserOptionsTreeNode costNode = new UserOptionsTreeNode( 0,
                Rights.costItemsLabel,
                8L
            );
		initOptionNode(costNode);
		UserOptionsTreeNode plannerNode = new UserOptionsTreeNode( 0,
                Rights.plannerLabel,
                4L
            );
		initOptionNode(plannerNode);
		UserOptionsTreeNode approvalNode = new UserOptionsTreeNode( 0,
                Rights.approvalLabel,
                16L
            );
		initOptionNode(approvalNode);
		UserOptionsTreeNode myWorkNode = new UserOptionsTreeNode( 0,
                Rights.myWorkLabel,
 		       32L
            );
		initOptionNode(myWorkNode);
		UserOptionsTreeNode documentsNode = new UserOptionsTreeNode( 0,
                Rights.documentsLabel,
                131072L
            );
		initOptionNode(documentsNode);
		UserOptionsTreeNode issueCollabNode = new UserOptionsTreeNode( 0,
                Rights.collaborationLabel,
                64L
            );
		initOptionNode(issueCollabNode);
		UserOptionsTreeNode userNode = new UserOptionsTreeNode( 0,
                Rights.usersLabel,
                512L
            );
		initOptionNode(userNode);
		UserOptionsTreeNode globalNode = new UserOptionsTreeNode( 0, messages.getString("Global"), null, -1, -1L);
		globalNode.setGlobalOptionsNode( true);
		initOptionNode(globalNode);
		// The bundles group is attached first, so it comes before the sorted groups; it is removed
		// again at the end if no bundle was loaded.
		rootNode.add( solutionBundlesNode);
		Sandbox localSandbox = this.sandbox;
		localSandbox.loadBundles();

		// E-mail group nodes labelled from the sandbox's e-mail lists, with their enabled flag
		// taken from tag 25's permission. The need flags below make sure each group is attached to
		// emailNode only once.
		DefaultMutableTreeNode emailNodeAll = new DefaultMutableTreeNode( 
			new BoundaryNodeData( localSandbox.getAllEmails().toString(), 25));
		DefaultMutableTreeNode emailNode1 = new DefaultMutableTreeNode( 
			new BoundaryNodeData( localSandbox.getTaskAlertEmails().toString(), 25));
		DefaultMutableTreeNode emailNode2 = new DefaultMutableTreeNode( 
			new BoundaryNodeData( localSandbox.getIssueAlertEmails().toString(), 25));
		DefaultMutableTreeNode emailNode3 = new DefaultMutableTreeNode( 
			new BoundaryNodeData( localSandbox.getOtherEmails().toString(), 25));
		boolean needEmailAll = true;
		boolean needEmailNode1 = true;
		boolean needEmailNode2 = true;
		boolean needEmailNode3 = true;
		boolean needEmailNode = true;
		// ACLs are collected here and attached to aclNode only after the loop, sorted by name.
		// itemACLList keeps one ACL per bundle key, so later duplicates are ignored.
		ArrayList accessBundles = new ArrayList();
		ACLList itemACLList = new ACLList();
		
		ConfigItems.Tag tag = new ConfigItems.Tag( 0);
		int fieldProviderId = -1;
		DefaultMutableTreeNode node = null;
		boolean inSet = false;
		boolean enabled = true;
		boolean globalOptionsSeen = false;
		
		// The list is flat: a Tag entry starts a section, and the entries after it belong to that
		// section. tag, inSet, enabled and node keep their values from one iteration to the next,
		// so each item lands in the group chosen by the latest tag.
		for( Iterator itr = selectedItems.iterator(); itr.hasNext();){
			Object dbItem = itr.next();
			if (dbItem instanceof ConfigItems.Tag) {
				tag = (ConfigItems.Tag) dbItem;
				inSet = tag.isInSet(itemTypeSet);
				enabled = tag.requiresPermission();
				fieldProviderId = -1;
				if ( tag.isObjectTag()){
					ConfigItems.ObjectTag otag = (ConfigItems.ObjectTag)dbItem;
					// Object tags without a value are skipped and leave node unchanged.
					if ( otag.getValue() == null) {
						continue;
					}	
					node = new DefaultMutableTreeNode( new NodeData( dbItem, enabled, inSet));
					TemplateSetup.TemplateList tlist = null;
					switch ( tag.tagId) { 
					case 4:
					case 5:
					case 6:
						// Tags 4 to 6 carry a template list. They are turned into a tag 72 holding
						// the mapped template id and then fall through to the shared template
						// handling below the switch.
						tlist = ( TemplateSetup.TemplateList) otag.getValue();
						otag = new ConfigItems.ObjectTag( 72);
						otag.setValue( new Integer( TemplateSetup.mapTypeToId( tag.tagId)));
						NodeData.setObject( (NodeData) node.getUserObject(), otag);
						break;
					case 21:
					case 22:
					case 24:
					case 27:
					case 29:
					case 34:
					case 47:
					case 73:
					case 74:
					case 85:
					case 116:
						// These object tags become childless top-level nodes of their own.
						topLevelNodes.add( node);
						continue;
					case 25:
						// A tag 25 whose value is an e-mail setup object is shown on its own; any
						// other value falls through and is listed like tags 23 and 26.
						if( otag.getValue() instanceof EmailSetupObject){
							topLevelNodes.add( node);
							continue;
						}
						// otherwise handled like tags 23 and 26
					case 23:
					case 26:
						// A new group for the tag, holding one leaf per element of the tag's list
						// value.
						node  = new DefaultMutableTreeNode( new NodeData( tag.tagId));
						if( !topLevelNodes.contains( node)){
							topLevelNodes.add( node);	
						}
						for (Object bitem : ( List) otag.getValue()) {
							node.add( new DefaultMutableTreeNode( new NodeData( bitem, enabled, inSet)));
						}
						continue;
					case 33:
						// Document types are filed under data type 22 and issue types under 17,
						// both through addTypedItemNode.
						IssueTypeObject io = (IssueTypeObject)otag.getValue();

						LinkedNodeList docs = io.documentTypes;
						if( docs != null){
							for (DocumentType doc : (LinkedNodeList<DocumentType>) docs) {
								addTypedItemNode( 22, new DefaultMutableTreeNode( new NodeData( doc, enabled, inSet)), enabled, inSet);
							}
						} 
						LinkedNodeList issues = io.issueTypes;
						if( issues != null){
							for (IssueType issue : (LinkedNodeList<IssueType>) issues) {
								addTypedItemNode( 17, new DefaultMutableTreeNode( new NodeData( issue, enabled, inSet)), enabled, inSet);
							}
						}
						continue;
					case 72:
						break;
					default:
						continue;
					}
					// Reached for tags 4 to 6 and 72. The id is kept in templateSetupId so that
					// later form items can set their default flags with it.
					templateSetupId = ( Integer) otag.getValue();
					TemplateSetup.TemplateSetupDef tdef = TemplateSetup.findTemplateDef( templateSetupId);
					DefaultMutableTreeNode tempNode = node;
					// All templates of id 1 share the first id 1 node, and all of id 2 share
					// the first id 2 node. Forms of later templates are merged into it.
					if( tdef.id == 1){
						if( primaryTemplateNode == null){
							primaryTemplateNode = node;	
						}
						else{
							node = primaryTemplateNode;	
						}
					}
					else if( tdef.id == 2){
						if( secondaryTemplateNode == null){
							secondaryTemplateNode = node;	
						}
						else{
							node = secondaryTemplateNode;	
						}
					}
					// Only a node that was not merged into a shared one gets the template
					// definition as its value and is attached under formsNode.
					if( tempNode == node){
						otag.setValue( tdef);
						formsNode.add( node);	
						if(! topLevelNodes.contains( formsNode)){
							topLevelNodes.add( formsNode);	
						}
					}
					
					// Forms from a template list get the type flags of the tag they came from (4,
					// 5 or 6) before being added.
					if( tlist != null){
						for( Iterator formsitr = tlist.getFormsIterator(); formsitr.hasNext();){
							MasterReport report = (MasterReport) formsitr.next();
							if( report instanceof TemplateSetup.TemplateMasterReport){
								((TemplateSetup.TemplateMasterReport)report).applyTypeFlags( tag.tagId);	
							}
							node.add( new DefaultMutableTreeNode( new FormsNodeData( report, enabled, inSet)));
						}
					}
					continue;
				}
				if( tag.hasFieldTag()){
					// A second global options section is imported as tag 19.
					if( tag.tagId == 18){
						if( globalOptionsSeen){
							tag.tagId = 19;	
						}
						else{
							globalOptionsSeen = true;	
						}
					}
					inSet = tag.isInSet(itemTypeSet);
					// A fresh section node that is not attached yet; the first preference that
					// follows it puts it under its option group.
					node = new UserOptionsTreeNode( 3, ConfigItems.tagName( tag.tagId), null, -1, -1L);
					node.setUserObject( new NodeData( tag, tag.requiresPermission(), inSet));
					continue;
				}
				// Bundles are handled per item further down, and invisible tags are not turned
				// into groups, so node keeps its previous value.
				if( tag.tagId == 139 || !tag.isVisible()){
					continue;	
				}
				switch( tag.tagId){
				case 52:
					node = tag52Node;
					break;
				case 55:
					node = tag55Node;
					break;
				default:
					node = new DefaultMutableTreeNode( new NodeData( tag.tagId));
					break;
				}
				// Sub-type tags become groups under logsNode instead of top-level groups.
				if( tag.isSubType()){
					logsNode.add( node);
					if( !topLevelNodes.contains( logsNode)){
						topLevelNodes.add( logsNode);
					}
					continue;
				}
				if (!topLevelNodes.contains( node)){
					// For these tag ids the items are placed by their type branches below into
					// fixed groups, so no new top-level group is listed for them. Tag 46 makes the
					// new node the ACL group.
					if( tag.tagId == 23){
						node = workFlowNode;
						continue;
					}
					if( tag.tagId == 117){
						node = workFlowItemsNode;
						continue;
					}
					if( tag.tagId == 46){
						aclNode = node;
						continue;
					}
					// e-mail, corporate sets, workspaces and user roles: their items go to their fixed groups
					if( tag.tagId == 25 || tag.tagId == 128 || tag.tagId == 145 || tag.tagId == 147){
						continue;
					}
					topLevelNodes.add(node);
				}
				continue;
			}
			// Fields of simple-type tags are grouped by data provider. A new provider node is
			// started whenever the provider changes; fieldProviderId is reset at every tag, so the
			// first field after a tag always starts one.
			if ( tag.isSimpleType()){
				Field fld = (Field) dbItem;
				DefaultFieldListProvider fp = this.sandbox.getFieldListProvider(fld.getProviderId());	
				if( fp.getFieldDataProviderId() != fieldProviderId){
					fieldProviderId = fp.getFieldDataProviderId();
					node = new DefaultMutableTreeNode( new NodeData(fp.toString(), enabled, inSet));
					
					switch( tag.tagId){
					case 1: {
				        fieldTag1Node.add( node);
				        if( !fieldsNode.equals( fieldTag1Node)){
				        	fieldsNode.add( fieldTag1Node);
				        }
					} break;
					case 2:{
						fieldTag2Node.add( node);
				        if( !fieldsNode.equals( fieldTag2Node)){
				        	fieldsNode.add( fieldTag2Node);
				        }
					} break;
					case 3: {
						fieldTag3Node.add( node);
				        if( !fieldsNode.equals( fieldTag3Node)){
				        	fieldsNode.add( fieldTag3Node);
				        }
					} break;
					case 32: {
						optionalFieldsNode.add( node);
						if( !fieldsNode.equals( optionalFieldsNode)){
				        	fieldsNode.add( optionalFieldsNode);
				        }
					} break;
					case 86: {
						tag86Node.add( node);
						if( !fieldsNode.equals( tag86Node)){
				        	fieldsNode.add( tag86Node);
				        }
					} break;
					default:
				        break;
					}
			    }
				if( !topLevelNodes.contains( fieldsNode)){
					topLevelNodes.add( fieldsNode);
				}
			}
			else if( tag.isScopedType()){
				node = reportsNode;
				if( !topLevelNodes.contains( reportsNode)){
					topLevelNodes.add( reportsNode);	
				}
			}
			else if ( tag.hasFieldTag()){
				// Attaches the current section node under the option group its tag belongs to.
				// Sections for the planner go through findOrAddChild, which merges sections with
				// the same label; some of them also get their tab name prefixed first.
				switch( tag.tagId){
				case 8:
				case 10:
				case 12:
				case 13:
				case 14:
				case 30:
				case 31:
				case 39:
				case 48:
				case 49:
				case 53:
				case 56:
				case 57:
				case 58:
				case 59:
				case 60:
				case 119:
				case 120:
				case 121:
				case 122:
				case 146:
					node = findOrAddChild( plannerNode, node);
					break;
				case 9:
				case 93:
				case 94:
				case 95:
					prefixTabName((PreferenceItem) dbItem, 2L);
					node = findOrAddChild( plannerNode, node);
					break;
				case 11:
				case 36:
				case 38:
				case 96:
				case 97:
				case 98: {
					myWorkNode.add(node);
					if (!optionsNode.equals( myWorkNode)) {
						optionsNode.add( myWorkNode);
					}
				} break;
				case 15:
				case 76:
				case 77:
				case 80:
				case 81:
				case 82:
				case 84:
				case 102:
				case 103:
				case 104: {
					resourceNode.add(node);
					if (!optionsNode.equals( resourceNode)) {
						optionsNode.add( resourceNode);
					}
				} break;
				case 16:
				case 105:
				case 106:
				case 107:
				case 108:
				case 109:
				case 110: {
					costNode.add(node);
					if (!optionsNode.equals( costNode)) {
						optionsNode.add( costNode);
					}
				} break;
				case 17:
				case 111:
				case 112:
				case 113:
				case 114:
				case 115: {
					userNode.add( node);
					if( !optionsNode.equals( userNode)){
						optionsNode.add( userNode);	
					}
				} break;
				case 18:
				case 19:
				case 20: {
					globalNode.add( node);
					if( !optionsNode.equals( globalNode)){
						optionsNode.add( globalNode);	
					}
				} break;
				case 37:
				case 54:
				case 99:
				case 100:
				case 101: {
					approvalNode.add(node);
					if (!optionsNode.equals( approvalNode)) {
						optionsNode.add( approvalNode);
					}
				} break;
				case 61:
				case 62:
				case 63:
				case 64:
				case 65:
				case 66:
				case 67:
				case 68:
				case 69:
				case 70:
				case 71:
				case 83:
				case 123:
				case 124:
				case 125:
				case 126: {
					prefixTabName((PreferenceItem) dbItem, 32768L);
					node = findOrAddChild( plannerNode, node);
				} break;
				case 78:
				case 132:
				case 133:
				case 134:
				case 137:
				case 138: {
					documentsNode.add(node);
					if (!optionsNode.equals( documentsNode)) {
						optionsNode.add( documentsNode);
					}
				} break;
				case 79:
				case 129:
				case 130:
				case 131:
				case 135:
				case 136: {
					issueCollabNode.add(node);
					if (!optionsNode.equals( issueCollabNode)) {
						optionsNode.add( issueCollabNode);
					}
				} break;
				default:
					break;
				}		
				// If there are preferences in the options panel, then there should
				// be a top-level node for them.
				if( !topLevelNodes.contains( optionsNode)){
					topLevelNodes.add( optionsNode);
				}

				// Task template view preferences belong to the tag 12 section.
				if (( dbItem instanceof TaskTemplate.ViewPreference) && (((ConfigItems.Tag) (((NodeData) node.getUserObject())
							.getItem())).tagId != 12)) {
					tag.tagId = 12;
					inSet = tag.isInSet(itemTypeSet);
					node = new UserOptionsTreeNode( 3, ConfigItems.tagName(tag.tagId), null, -1, -1L);
					node.setUserObject( new NodeData( tag, enabled, inSet));
					plannerNode.add( node);
					if (!topLevelNodes.contains(plannerNode)) {
						topLevelNodes.add( plannerNode);
					}
				}
			}
			
			//all job server definitions are stored together, but they are stored as the
			//current node, so we have to check them one by one
			if (dbItem instanceof ServletJobDefinition) {
				ServletJobDefinition serDef = (ServletJobDefinition) dbItem;
				// Jobs of type 2 are enabled only when view definitions are enabled on the server
				// and the user holds the right; otherwise they are listed disabled and unchecked.
				if (serDef.jobType != 2 || 
					(serDef.jobType == 2 && Client.getServerSettings().enableViewDefinitions() && Client.getUserRights().hasSubRight(Rights.rightBit57Set))) {
					node.add(new DefaultMutableTreeNode(new NodeData(dbItem, enabled, inSet)));
	        } else {
					node.add(new DefaultMutableTreeNode(new NodeData(dbItem, false, false)));
				}
				continue;
			} else if( dbItem instanceof WorkFlow){
				WorkFlow flow = (WorkFlow) dbItem;
				// Each work flow is listed as a project type under data type 1, and also as a
				// validation rule when it has validation items.
				ProjectValidationRule rule = null;
				if( flow.getValidationItems().size() > 0){
					rule = new ProjectValidationRule( flow);	
				}
				ProjectType type2 = new ProjectType( flow.getName(), 1, flow.getInternalId());
				WorkFlowSetupObject.populateProjectFields( sandbox, flow, rule, type2);
				addTypedItemNode( 1, new DefaultMutableTreeNode( new NodeData( type2, enabled, inSet)), enabled, inSet);
				if( rule != null){
					if( !topLevelNodes.contains( validationRulesNode)){
						topLevelNodes.add( validationRulesNode);
					}
					node = validationRulesNode;
					node.add( new DefaultMutableTreeNode( new NodeData( rule, enabled, inSet)));
				}
				continue;
			}
			else if( dbItem instanceof ProjectValidationRule){
				if( !topLevelNodes.contains( validationRulesNode)){
					topLevelNodes.add( validationRulesNode);
				}
				node = validationRulesNode;
				node.add( new DefaultMutableTreeNode( new NodeData( dbItem, enabled, inSet)));
				continue;
			}
			else if( dbItem instanceof SettableType){
				SettableType type2 = (SettableType) dbItem;
				DefaultMutableTreeNode leaf = new DefaultMutableTreeNode( new NodeData( type2, enabled, inSet));
				addTypedItemNode( type2.getProviderId(), leaf, enabled, inSet);
				continue;
			}
			else if( dbItem instanceof DocWorkFlowItem){
				WorkFlowItem item2 = (WorkFlowItem) dbItem;
				item2 = new WorkFlowItem( item2);
				item2.setKind( 22);
				addWorkFlowNode( 22, 0, new DefaultMutableTreeNode( new NodeData( item2, enabled, inSet)), enabled, inSet);
				continue;
			}
			else if( dbItem instanceof DocWorkFlowACL){
				DocWorkFlowACL docAclItem = (DocWorkFlowACL) dbItem;
				if( !topLevelNodes.contains( workFlowNode)){
					topLevelNodes.add( workFlowNode);
				}
				WorkFlowACL acl3 = new WorkFlowACL( docAclItem.getName(), 22);
				WorkFlowACL acl4 = new WorkFlowACL( docAclItem.getName(), 22, 1);
				// The imported ACL is split into two ACLs of kind 22, the second created with mode
				// 1, filed under mode groups 1 and 2.
				WorkFlowSetupObject.splitAcl( docAclItem, acl3, acl4, 22);
				addWorkFlowNode( 22, 1, new DefaultMutableTreeNode( new NodeData( acl3, enabled, inSet)), enabled, inSet);
				addWorkFlowNode( 22, 2, new DefaultMutableTreeNode( new NodeData( acl4, enabled, inSet)), enabled, inSet);
				continue;
			}
			else if((dbItem instanceof IssueWorkFlowItem)){
				WorkFlowItem item5 = (WorkFlowItem) dbItem;
				if( !topLevelNodes.contains( workFlowNode)){
					topLevelNodes.add( workFlowNode);
				}
				item5 = new WorkFlowItem( item5);
				item5.setKind( 17);
				addWorkFlowNode( 17, 0, new DefaultMutableTreeNode( new NodeData( item5, enabled, inSet)), enabled, inSet);
				continue;
			}
			else if( dbItem instanceof IssueWorkFlowACL) {
				IssueWorkFlowACL aclIss = (IssueWorkFlowACL) dbItem;
				if( !topLevelNodes.contains( workFlowNode)){
					topLevelNodes.add( workFlowNode);
				}
				WorkFlowACL issAcl1 = new WorkFlowACL( aclIss.getName(), 17);
				WorkFlowACL issAcl2 = new WorkFlowACL( aclIss.getName(), 17, 1);
				WorkFlowSetupObject.splitAcl( aclIss, issAcl1, issAcl2, 17);
				addWorkFlowNode( 17, 1, new DefaultMutableTreeNode( new NodeData( issAcl1, enabled, inSet)), enabled, inSet);
				addWorkFlowNode( 17, 2, new DefaultMutableTreeNode( new NodeData( issAcl2, enabled, inSet)), enabled, inSet);
				continue;
			}
			else if( dbItem instanceof WorkFlowItem){
				WorkFlowItem item3 = (WorkFlowItem) dbItem;
				DefaultMutableTreeNode leaf = new DefaultMutableTreeNode( new NodeData( dbItem, enabled, inSet));
				addWorkFlowNode( item3.getKind(), 0, leaf, enabled, inSet);
				continue;
			}
			else if( dbItem instanceof WorkFlowACL){
				WorkFlowACL item4 = (WorkFlowACL) dbItem;
				DefaultMutableTreeNode leaf = new DefaultMutableTreeNode( new NodeData( dbItem, enabled, inSet));
				// Mode 0 ACLs go to mode group 1 and mode 1 ACLs to group 2; ACLs with any other
				// mode are dropped.
				if( item4.getMode() == 0){
					addWorkFlowNode( item4.getObjectType(), 1, leaf, enabled, inSet);
				}
				else if( item4.getMode() == 1){
					addWorkFlowNode( item4.getObjectType(), 2, leaf, enabled, inSet);
				}
				continue;
			}
			else if( ( dbItem instanceof NamedACL) && ( tag.tagId == 46)){
				NamedACL nacl = (NamedACL) dbItem;

				if( itemACLList.getAccessControlList( nacl.getBundleKey()) == null){
					// The collaboration bundle ACL is split into a document ACL and an issue ACL.
					if( nacl.getBundleKey().equalsIgnoreCase( "AccessOrgCollaborationBundle")){
						// The collaboration bundle ACL is stored as two copies, named after the
						// sandbox's document and issue bundle ACLs, both getting the imported
						// ACL's entries.
						NamedACL acl5 = sandbox.getAclList().getNamedAcl( "AccessOrgDocBundle");
						NamedACL acl6 = sandbox.getAclList().getNamedAcl( "AccessOrgIssueBundle");
						NamedACL docAcl = new NamedACL( acl5.getName(), acl5.getBundleKey());
						NamedACL issAcl = new NamedACL( acl6.getName(), acl6.getBundleKey());
						docAcl.getAcl().copyFrom( nacl.getAcl());
						issAcl.getAcl().copyFrom( nacl.getAcl());
						itemACLList.insertSorted( docAcl);
						accessBundles.add( new DefaultMutableTreeNode( new NodeData( docAcl, enabled, inSet)));
						itemACLList.insertSorted( issAcl);
						accessBundles.add( new DefaultMutableTreeNode( new NodeData( issAcl, enabled, inSet)));
						continue;
					}
					itemACLList.insertSorted( nacl);
					accessBundles.add( new DefaultMutableTreeNode( new NodeData( dbItem, enabled, inSet)));
				}
				continue;
			}
			else if( dbItem instanceof EmailPropertiesNamedItem){
				if( !topLevelNodes.contains( emailNode)){
					topLevelNodes.add( emailNode);
				}
				// Only the first e-mail properties item is kept, directly under emailNode.
				if( needEmailAll){
					node = new DefaultMutableTreeNode( new NodeData( dbItem, enabled, inSet));
					emailNode.add( node);
					needEmailAll = false;
				}
				continue;
			}
			else if( dbItem instanceof CustomEmail){
				CustomEmail email = (CustomEmail) dbItem;
				if( !topLevelNodes.contains( emailNode)){
					topLevelNodes.add( emailNode);
				}
				// List index 0 goes to the task-alert group and 1 to the issue-alert group; other
				// indexes are dropped.
				if( email.getListIndex() == 0){
					emailNode1.add( new DefaultMutableTreeNode( new NodeData( dbItem, enabled, inSet)));
					if( needEmailNode1){
						emailNode.add( emailNode1);
						needEmailNode1 = false;
					}
				}
				else if( email.getListIndex() == 1){
					emailNode2.add( new DefaultMutableTreeNode( new NodeData( dbItem, enabled, inSet)));
					if( needEmailNode2){
						emailNode.add( emailNode2);
						needEmailNode2 = false;
					}
				}
				continue;
			}
			else if( dbItem instanceof EmailNamedItem){
				if( !topLevelNodes.contains( emailNode)){
					topLevelNodes.add( emailNode);
				}
				if( needEmailNode3){
					emailNode.add( emailNode3);
					needEmailNode3 = false;
				}
				EmailNamedItem enItem = (EmailNamedItem) dbItem;
				DefaultMutableTreeNode leaf = new DefaultMutableTreeNode( new NodeData( dbItem, enabled, inSet));
				// Named e-mail items go under the third e-mail group, grouped by the table name of
				// their type.
				addBoundaryNode( emailNode3, enItem.getType(), leaf, enabled, inSet);
				continue;
			}
			else if( dbItem instanceof EmailSetupObject.CfgEmail){
				if( !topLevelNodes.contains( emailNode)){
					topLevelNodes.add( emailNode);
				}
				EmailSetupObject.CfgEmail cfg = (EmailSetupObject.CfgEmail) dbItem;
				switch( cfg.getItemType()){
				case 0:{
					emailNode1.add( new DefaultMutableTreeNode( new NodeData( dbItem, enabled, inSet)));
					if( needEmailNode1){
						emailNode.add( emailNode1);
						needEmailNode1 = false;
					}
				} break;
				case 1: {
					emailNode2.add( new DefaultMutableTreeNode( new NodeData( dbItem, enabled, inSet)));
					if( needEmailNode2){
						emailNode.add( emailNode2);
						needEmailNode2 = false;
					}
				} break;
				case 2: {
					emailNode3.add( new DefaultMutableTreeNode( new NodeData( dbItem, enabled, inSet)));
					if( needEmailNode3){
						emailNode.add( emailNode3);
						needEmailNode3 = false;
					}
				} break;
				default:
					break;
				}
				continue;
			}
			else if((dbItem instanceof CorporatePreferenceSet)){
				if( !topLevelNodes.contains( corporatePrefsNode)){
					topLevelNodes.add( corporatePrefsNode);
				}
				node = corporatePrefsNode;
				node.add(new DefaultMutableTreeNode(new NodeData(dbItem,
						enabled, inSet)));
				continue;
			}
			else if( dbItem instanceof CostCategory){
				// The cost groups are attached to costItemsNode on the first item only; getParent
				// stays non-null after that.
				if(costCategoriesNode.getParent() == null) {
					costItemsNode.add(costCategoriesNode);
					if( !topLevelNodes.contains( costItemsNode)){
						topLevelNodes.add( costItemsNode);
					}
				}
				node = costCategoriesNode;
				node.add(new DefaultMutableTreeNode(new NodeData(dbItem,
					enabled, inSet)));
				continue;
			}
			else if (( dbItem instanceof DefaultUnitGroup)) {
				if( unitGroupsNode.getParent() == null) {
					costItemsNode.add(unitGroupsNode);
					if( !topLevelNodes.contains(costItemsNode)) {
						topLevelNodes.add( costItemsNode);
					}
				}
				node = unitGroupsNode;
				node.add(new DefaultMutableTreeNode(new NodeData(dbItem,
					enabled, inSet)));
				continue;
			}
			else if( (dbItem instanceof PermRolesSetupItem.RoleItem)) {
				if( permRolesNode.getParent( ) == null){
					topLevelNodes.add( permRolesNode);
				}
				PermRolesSetupItem.RoleItem role = (PermRolesSetupItem.RoleItem) dbItem;
				boolean found = false;
				// Roles are grouped under a node labelled with the right label of their combined
				// ids; a new group is made when no group with that label exists yet.
				for( Enumeration roleNodes = permRolesNode.children(); roleNodes.hasMoreElements();){
					DefaultMutableTreeNode roleNode = ( DefaultMutableTreeNode) roleNodes.nextElement();
					if( (((NodeData) roleNode.getUserObject()).getItem() instanceof String) &&
                        ((String) ((NodeData) roleNode.getUserObject()).getItem()).equals( PermRolesSetupPlugin.getRightLabel( role.combinedIds()))){
						roleNode.add( new DefaultMutableTreeNode( new NodeData(dbItem, enabled, inSet)));
						found = true;
					}
				}
				if (!found) {
					DefaultMutableTreeNode roleNode = new DefaultMutableTreeNode( 
						new NodeData( PermRolesSetupPlugin.getRightLabel( role.combinedIds())));
						permRolesNode.add( roleNode);
						roleNode.add( new DefaultMutableTreeNode( new NodeData( dbItem, enabled, inSet)));
				}
				node = permRolesNode;
				continue;
			}
			else if( dbItem instanceof MasterReport.ReportCategory){
				if( reportCategoriesNode.getParent( ) == null){
					topLevelNodes.add( reportCategoriesNode);
				}
				node = reportCategoriesNode;
				node.add( new DefaultMutableTreeNode( new NodeData(dbItem, enabled, inSet)));
				continue;
			}
			else if( dbItem instanceof Workspace){
				Workspace space = (Workspace) dbItem;
				if( workspacesNode.getParent( ) == null){
					topLevelNodes.add( workspacesNode);
				}
				DefaultMutableTreeNode groupNode = null;
				// Workspaces are grouped under a node labelled with their tab's name, created on
				// first use.
				for( Enumeration groupNodes = workspacesNode.children(); groupNodes.hasMoreElements();){
					DefaultMutableTreeNode wsNode = ( DefaultMutableTreeNode) groupNodes.nextElement();
					if( wsNode.getUserObject().toString().equals( Client.getTabName(space.getTabId()))){
						groupNode = wsNode;	
						break;
					}
				}
				if( groupNode == null){
					groupNode = new DefaultMutableTreeNode( new NodeData( Client.getTabName( space.getTabId())));
					workspacesNode.add( groupNode);	
				}
				node = workspacesNode;
				groupNode.add( new DefaultMutableTreeNode( new NodeData(space, enabled, inSet)));
				continue;
			}
			else if( dbItem instanceof UserRoleObject){
				UserRoleObject userRole = (UserRoleObject) dbItem;
				if( userRolesNode.getParent() == null){
					topLevelNodes.add( userRolesNode);	
				}
				node = userRolesNode;
				node.add( new DefaultMutableTreeNode( new NodeData(userRole, enabled, inSet)));
				continue;
			}
			
			// The remaining items are placed by the current tag: reports and forms under the
			// current node, database objects into their entity groups, and bundles or patches into
			// their groups. Anything else is added to the current node.
			switch( tag.tagId){
			case 28:
				node.add( new DefaultMutableTreeNode( new ReportNodeData(
                    (MasterReport) dbItem,
                    enabled,
                    inSet)));
				break;
			case 72:
				if( dbItem instanceof TemplateSetup.TemplateMasterReport){
					TemplateSetup.TemplateMasterReport tmr = (TemplateSetup.TemplateMasterReport) dbItem;
					// Forms without flags get the defaults of the template id seen last.
					if( tmr.needsDefaultFlags()){
						TemplateSetup.setReportFlags( templateSetupId, tmr);	
					}	
				}
				node.add( new DefaultMutableTreeNode( new FormsNodeData( (MasterReport) dbItem, enabled, inSet)));
				break;
			case 88:
				indexNode.add( new DefaultMutableTreeNode( new NodeData( dbItem, enabled, inSet)));
				addEntityNode( indexNode);
				break;
			case 89:
				triggerNode.add( new DefaultMutableTreeNode( new NodeData( dbItem, enabled, inSet)));
				addEntityNode( triggerNode);
				break;
			case 90:
				sequenceNode.add( new DefaultMutableTreeNode( new NodeData(dbItem, enabled, inSet)));
				addEntityNode( sequenceNode);
				break;	
			case 91:
				procedureNode.add( new DefaultMutableTreeNode( new NodeData( dbItem, enabled, inSet)));
				addEntityNode( procedureNode);
				break;
			case 92:
				viewNode.add( new DefaultMutableTreeNode( new NodeData(dbItem, enabled, inSet)));
				addEntityNode( viewNode);
				break;
			case 139:
				SolutionBundle bundle = (SolutionBundle)dbItem;
				// The first collection patch attaches the patches group under the bundles group;
				// adding it again later leaves it in place as the last child.
				if( !bundle.isCollectionPatch()) {
					solutionBundlesNode.add( new DefaultMutableTreeNode( new NodeData(dbItem, enabled, inSet)));
				}
				else {
					collectionPatchesNode.add( new DefaultMutableTreeNode( new NodeData(dbItem, enabled, inSet)));
					solutionBundlesNode.add( collectionPatchesNode);
				}
				break;
			default:
				node.add( new DefaultMutableTreeNode( new NodeData(dbItem, enabled, inSet)));
				break;
			}
		}
		// ACLs are attached in name order, and the ACL group is listed only when at least one ACL
		// was loaded.
		if( accessBundles.size() > 0){
			Object solute[] = accessBundles.toArray();
			Arrays.sort( solute, Util.nameComparator);
			for( int i = 0; i < solute.length; i++){
				DefaultMutableTreeNode lnode2 = (DefaultMutableTreeNode) solute[ i];
				aclNode.add( lnode2);
			}
			topLevelNodes.add( aclNode);
		}
		Object[] topLevelNodeObjects = topLevelNodes.toArray();
		Arrays.sort( topLevelNodeObjects, Util.nameComparator);
		for( int i = 0; i < topLevelNodeObjects.length; i++){
			node = (DefaultMutableTreeNode) topLevelNodeObjects[ i];
			rootNode.add( node);
		}
		
		// drop the solution bundles node when no bundle was loaded
		if (solutionBundlesNode.getChildCount() == 0) {
			rootNode.remove( solutionBundlesNode);
        }

		// build the tree!...	
		setModel( new DefaultTreeModel( rootNode));
	}

	// adds the leaf under the work flow items node, grouped by table name
	private void addTypedItemNode( int dataType, DefaultMutableTreeNode leaf,
			boolean enabled, boolean inSet) {
		if (!topLevelNodes.contains( workFlowItemsNode)) {
			topLevelNodes.add( workFlowItemsNode);
		}
		// Leaves whose data type yields no table name are dropped; grouping reuses
		// objectNodesByName across calls.
		String name = getTableName( dataType);
		if( name != null && name.length() > 0){
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)objectNodesByName.get( name);
			if( node == null){
				node = new DefaultMutableTreeNode( new NodeData( name, enabled, inSet));
				objectNodesByName.put( name, node);
				workFlowItemsNode.add( node);
			}
			node.add( leaf);
		}
	}

	// adds the leaf under the work flow node, grouped by table name and mode
	private void addWorkFlowNode( int dataType, int mode, DefaultMutableTreeNode leaf,
			boolean enabled, boolean inSet) {
		if (!topLevelNodes.contains( workFlowNode)) {
			topLevelNodes.add( workFlowNode);
		}
		String name = getTableName( dataType);
		if( name != null && name.length() > 0){
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)flowNodesByName.get( name);
			if( node == null){
				node = new DefaultMutableTreeNode( new NodeData( name, enabled, inSet));
				flowNodesByName.put( name, node);
				workFlowNode.add( node);
			}
			// now for the mode sub node...
			String key = WorkFlowSetupObject.displayNames[ mode];
			String modeName = name + "." + key;
			DefaultMutableTreeNode child = (DefaultMutableTreeNode)flowNodesByName.get( modeName);
			if( child == null){
				child = new DefaultMutableTreeNode( new NodeData( key, enabled, inSet));
				flowNodesByName.put( modeName, child);
				node.add( child);
			}
			child.add( leaf);
		}
	}

	/**
	 * Files a leaf under a per-table group below the given node, creating the group on first use.
	 * A data type with no table name drops the leaf.
	 */
	private void addBoundaryNode( DefaultMutableTreeNode top, int dataType, DefaultMutableTreeNode leaf,
			boolean enabled, boolean inSet) {
		String name = getTableName( dataType);
		if( name != null && name.length() > 0){
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)boundaryNodesByName.get( name);
			if( node == null){
				node = new DefaultMutableTreeNode( new NodeData( name, enabled, inSet));
				boundaryNodesByName.put( name, node);
				top.add( node);
			}
			node.add( leaf);
		}
	}

	/**
	 * Non-negative data types name their field list provider. Negative ones are looked up in the
	 * names map of configItems, keyed by Long, and then replaced by the matching view provider's
	 * view name. When no view provider matches, a message is printed and the raw name is kept;
	 * with no configItems the result is null.
	 */
	private String getTableName( int dataType) {
		String tableName = null;
		if( dataType > -1){
			tableName = sandbox.getFieldListProvider( dataType).toString();
		}
		else if( configItems != null){
			Map names = configItems.getNames();
			if( names != null){
				tableName = (String) names.get( new Long( dataType));
				ViewFieldListProvider vp = sandbox.findViewProvider(tableName);
				if (vp != null) {
					tableName = vp.getViewName();
				} else {
					System.out.println("View not found for Item import, tablename: " + tableName);
				}
			}
		}
		return tableName;
	}

	/**
	 * Attaches the given database-object group under entityNode and entityNode under fieldsNode.
	 * DefaultMutableTreeNode.add detaches a node from its old parent first, so repeated calls just
	 * move these nodes to the last position.
	 */
	private void addEntityNode( DefaultMutableTreeNode curNode){
		entityNode.add( curNode);
		fieldsNode.add( entityNode);
		if( !topLevelNodes.contains( fieldsNode)){
			topLevelNodes.add( fieldsNode);
		}		
	}
	
	/**
	 * Sets edit mode. If checkAllRefs is true, entering edit mode checks everything the current
	 * checks reference; leaving it re-enables the nodes no bundle references and clears their
	 * referencers. Check marks stay as they are in both cases.
	 */
	public void applyEditMode( boolean newEditMode, boolean checkAllRefs) {
		this.editMode = newEditMode;
		
		if( checkAllRefs){		
	        if( newEditMode){
				refreshSelections();
	        }
	        else{
	        	// re-enable the disabled items that no bundle references
	        	DefaultMutableTreeNode curNode = this.rootNode;
	    		NodeData curData;
	    		for (Enumeration e = curNode.depthFirstEnumeration(); e.hasMoreElements();) {
	    			DefaultMutableTreeNode subNode = (DefaultMutableTreeNode) e.nextElement();
	    			curData = (NodeData)subNode.getUserObject();
	        		if( !curData.isEnabled() && !isInOtherBundle( curData.getItem(), (SolutionBundle) null)){
	        			curData.setEnabled( true);
	        			if( NodeData.getReferencers(curData) != null){
	        				NodeData.getReferencers(curData).clear();
	        			}
	        		}
	    		}
	        }
		}
	}
	
	/**
	 * Collects the checked and unchecked leaves of the model's root, then marks everything each
	 * checked leaf references, directly or through other items.
	 */
	public void refreshSelections() {
		Enumeration e;
		NodeData nd;
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)getModel().getRoot();
		ArrayList unSelected = new ArrayList();
		ArrayList selected = new ArrayList();
		DefaultMutableTreeNode testNode;
		for (e = root.preorderEnumeration(); e.hasMoreElements();) {
			testNode = (DefaultMutableTreeNode) e.nextElement();
			nd = (NodeData)testNode.getUserObject();
			if (testNode.isLeaf()) {
				if (nd.isSelected()) {
					selected.add( nd);
				}
				else {
					unSelected.add( testNode);
				}
			}
		}
		
		//recursively mark all checked items
		for (Iterator it = selected.iterator(); it.hasNext();) {
			nd = (NodeData)it.next();
			markReferencedItems( nd, unSelected);
		}
	}
	
	/**
	 * Unlike refreshSelections, group nodes are collected too, so any unselected node the item
	 * references gets marked, not only leaves.
	 */
	private void checkReferencesOf( NodeData nd) {
		Enumeration e;
		NodeData subNd;
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)getModel().getRoot();
		ArrayList unSelected = new ArrayList();
		DefaultMutableTreeNode testNode;
		for (e = root.preorderEnumeration(); e.hasMoreElements();) {
			testNode = (DefaultMutableTreeNode) e.nextElement();
			subNd = (NodeData)testNode.getUserObject();
			if (!subNd.isSelected()) {
				unSelected.add( testNode);
			}	
		}
		markReferencedItems( nd, unSelected);
	}
	
	// Checks and disables the unselected items referenced by the given item, recursively.
	private void markReferencedItems( NodeData nd, ArrayList<DefaultMutableTreeNode> unSelected) {
		Object selectedObj = nd.getItem();
		
		// For an object-tag node, the references come from the tag's value, not from the tag.
		if( nd.isTag() && nd.isObjectTag()){
			selectedObj = ((ConfigItems.ObjectTag)selectedObj).getValue();
		}
		// handle the special case of the master reports!...
		if( (selectedObj instanceof MasterReport) &&
			!(selectedObj instanceof TemplateSetup.TemplateMasterReport)){
			((MasterReport)selectedObj).resolveReferences( sandbox);
		}
		
		if( selectedObj instanceof ItemReferencer){
			for (Iterator itr = unSelected.iterator(); itr.hasNext();) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)itr.next();
		        NodeData nodeData = (NodeData)node.getUserObject();
		        // Each unselected, non-bundle node the item references is checked and disabled,
		        // records this item as a referencer and marks its ancestors. It is then followed
		        // recursively with a copy of the remaining list. Example: checking A, where A
		        // references B and B references C, checks B and then C, and C records B as its
		        // referencer.
		        if (!nodeData.isSelected() && ((ItemReferencer)selectedObj).referencesItem( nodeData.getItem())
		        		&& !(nodeData.getItem() instanceof SolutionBundle)) {
			        nodeData.setSelected(true);
			        nodeData.setEnabled(false);
			        if (NodeData.getReferencers(nodeData) == null) {
				        NodeData.setReferencers(nodeData, new HashSet());
	                }
				    NodeData.getReferencers(nodeData).add( nd);
			        // mark all of the parents
			        for (DefaultMutableTreeNode curNode2 = (DefaultMutableTreeNode) node.getParent(); curNode2 != null; curNode2 = (DefaultMutableTreeNode) curNode2.getParent()) {
				        NodeData.setChildSelected((NodeData) curNode2.getUserObject(), true);
		            }
		            firePropertyChange("configTreeLeafToggled", null, node);
			        // The node is removed from this walk's list before recursing. The recursion
			        // works on a clone, so whatever it marks is skipped here by the isSelected
			        // test instead.
			        itr.remove();
			        markReferencedItems( nodeData, (ArrayList) unSelected.clone());
		        }
			}
		}
	}	
	// Go through the nodes and check items referenced by the selected solution. Each referenced item
	// records the solution as one of its referencers.
	private void selectBundleItems( DefaultMutableTreeNode curNode){
		NodeData nd = (NodeData) curNode.getUserObject();
		SolutionBundle solute = (SolutionBundle) nd.getItem();
		for (Enumeration e1 = rootNode.depthFirstEnumeration(); e1.hasMoreElements();) {
			DefaultMutableTreeNode testNode = (DefaultMutableTreeNode) e1.nextElement();
			NodeData testNd = (NodeData) testNode.getUserObject();
			if (testNode.isLeaf()) {
				if( solute.referencesItem( testNd.getItem())){
					// Every leaf the bundle references records the bundle, even if it was already
					// checked; only previously unchecked leaves are checked and locked. Nested
					// bundles are followed only when they are newly checked, so a cycle of bundles
					// ends.
					if( NodeData.getReferencers(testNd) == null) {
						NodeData.setReferencers(testNd, new HashSet());
	                }
					NodeData.getReferencers(testNd).add( nd);	
					if( !testNd.isSelected()){
						testNd.setSelected(true);
						testNd.setEnabled(false);
						if( testNd.getItem() instanceof SolutionBundle){ 
							selectBundleItems( testNode);
	    	            }
						updateParents(testNode);
	    	        }
	    	    }
	        }	
		}
	}

	// Removes the leaves under the given node from the referencers of all items and releases
	// the items that are no longer referenced.
	private void releaseReferences( DefaultMutableTreeNode curNode){
		DefaultMutableTreeNode otherNode;
		NodeData otherNd;
		for (Enumeration e = rootNode.breadthFirstEnumeration(); e.hasMoreElements();) {
			otherNode = (DefaultMutableTreeNode) e.nextElement();
			otherNd = (NodeData)otherNode.getUserObject();
			if( otherNode.isLeaf()){	
				if(( NodeData.getReferencers(otherNd) != null) && !NodeData.getReferencers(otherNd).isEmpty()){
					// A null node clears the referencers of every leaf.
					if( curNode == null){
						NodeData.setReferencers(otherNd, null);
                    }
					else{
						DefaultMutableTreeNode deselectedItem;
						// Removes the data of every leaf under the given node from this leaf's
						// referencers; the walk includes the node itself when it is a leaf.
						for (Enumeration e2 = curNode.breadthFirstEnumeration(); e2.hasMoreElements();) {
							deselectedItem = (DefaultMutableTreeNode) e2.nextElement();
							if( deselectedItem.isLeaf()){
								NodeData deselectedData = (NodeData) deselectedItem.getUserObject();
								NodeData.getReferencers(otherNd).remove( deselectedData);
	    			        }
	    		        }
	    	        }
				
					// A locked leaf left with no referencers is unchecked, unlocked, and in turn
					// releases what it held. An enabled leaf stays checked, since the user checked
					// it directly.
					if( (NodeData.getReferencers(otherNd) == null) || NodeData.getReferencers(otherNd).isEmpty()){
						if( !otherNd.isEnabled()){
							NodeData.setChecked(otherNd, false);
							otherNd.setEnabled(true);
							releaseReferences( otherNode);
							updateParents(otherNode);
							firePropertyChange("configTreeLeafToggled", null, otherNode);
	    				}
	    	       }
	            }
	        }
	    }
    }
		
	// returns true if a checked item references the item of the given node data
	private boolean isReferencedBySelected( NodeData nd){
		Enumeration e;
		NodeData nData;
		Object item;
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)getModel().getRoot();
		// Any checked node counts, group or leaf, as long as its item can report references.
		for (e = root.preorderEnumeration(); e.hasMoreElements();) {
			DefaultMutableTreeNode testNode = (DefaultMutableTreeNode) e.nextElement();
			nData = (NodeData)testNode.getUserObject();
			if ( nData.isSelected()) {
				item = nData.getItem();
				if( (item instanceof ItemReferencer)){	
					if( ((ItemReferencer)item).referencesItem( nd.getItem()) ){
					    return true;
					}
				}
			}
		}	
		return false;
	}
	
	/**
	 * Looks at every child of the node's parent, the node itself included. checkProp 0 counts only
	 * enabled checked children, 1 counts any checked child, and any other value always gives
	 * false. The node must have a parent.
	 */
	public static final boolean hasCheckedSiblings( DefaultMutableTreeNode selectedNode, int checkProp){
		NodeData nd;
		boolean hasSiblingsChecked = false;
		for( Enumeration e = selectedNode.getParent().children(); e.hasMoreElements();){
			DefaultMutableTreeNode curNode = ( DefaultMutableTreeNode) e.nextElement();
			nd = ( NodeData) curNode.getUserObject();
			if( nd.isSelected()){
				if( (checkProp == 0) && nd.isEnabled()){
					hasSiblingsChecked = true;	
					break;
				}
				else if( checkProp == 1){
					hasSiblingsChecked = true;	
					break;
				}
			}
		}
		return hasSiblingsChecked;
	}
		
	// returns true if this item is referenced by any solution bundle other than the passed in solution bundle
	public boolean isInOtherBundle(Object obj, SolutionBundle ignoreSolute) {
		// if there are no solution bundles, no object can be referenced
		if (solutionBundlesNode.getChildCount() == 0) {
			return false;
		}

		// first iterate through the solution bundles and pass back true the first time
		// we see the item referenced
		Enumeration enum2 = solutionBundlesNode.children();
		while (enum2.hasMoreElements()) {
			DefaultMutableTreeNode solNode = (DefaultMutableTreeNode)enum2.nextElement();
			Object solObj = ((NodeData)solNode.getUserObject()).getItem();
			// The patches group among these children holds a String, not a bundle, so the
			// instanceof test skips it; patches are checked separately below.
			if (solObj instanceof SolutionBundle && solObj != ignoreSolute && ((SolutionBundle)solObj).referencesItem(obj)) {
				return true;
			}
		}
		// now do the same for the collections patches
		enum2 = collectionPatchesNode.children();
		while (enum2.hasMoreElements()) {
			DefaultMutableTreeNode patchNode = (DefaultMutableTreeNode)enum2.nextElement();
			Object patchObj = ((NodeData)patchNode.getUserObject()).getItem();
			if (patchObj instanceof SolutionBundle && patchObj != ignoreSolute && ((SolutionBundle)patchObj).referencesItem(obj)) {
				return true;
			}
		}

		return false;
	}
	
	// returns true if this item is in a checked solution bundle other than the one passed in
	public boolean isInOtherSelectedBundle(Object item, SolutionBundle ignoreBundle) {
		boolean result = false;
		if (solutionBundlesNode.getChildCount() == 0) {
			return result;
		}

		Enumeration e = solutionBundlesNode.children();
		NodeData nd;
		Object solute;
		while (e.hasMoreElements()) {
			nd = (NodeData)((DefaultMutableTreeNode)e.nextElement()).getUserObject();
			solute = nd.getItem();
			// Only checked bundles directly under the bundles group count; collection patches are
			// not consulted.
			if( nd.isSelected() && (solute instanceof SolutionBundle) && (solute != ignoreBundle)) {
				if ( ((SolutionBundle)solute).referencesItem( item)) {
					result = true;
				}
			}
		}
		return result;
	}
	
	// returns true if this item is in a solution bundle or collection patch as one of its items
	public boolean isBundleItem(Object obj) {
		// if there are no existing solution bundles, no object can be present
		if (solutionBundlesNode.getChildCount() == 0) {
			return false;
		}

		Enumeration e = solutionBundlesNode.children();
		while (e.hasMoreElements()) {
			Object solObj = ((NodeData)((DefaultMutableTreeNode)e.nextElement()).getUserObject()).getItem();
			// Uses containsItem, so it asks whether the item is one of the bundle's members rather
			// than whether the bundle references it.
			if (solObj instanceof SolutionBundle && ((SolutionBundle)solObj).containsItem(obj)) {
				return true;
			}
		}

		Enumeration enumerator = collectionPatchesNode.children();
		while (enumerator.hasMoreElements()) {
			Object solObj = ((NodeData)((DefaultMutableTreeNode)enumerator.nextElement()).getUserObject()).getItem();
			if (solObj instanceof SolutionBundle && ((SolutionBundle)solObj).containsItem(obj)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * A check marks every ancestor as having a selected child. An uncheck clears an ancestor's
	 * mark only when none of its children is checked or marked, but the walk still goes on to the
	 * root. Example: unchecking B under G, where sibling A is still checked, leaves G marked.
	 */
	private void updateParents( DefaultMutableTreeNode toggleNode){
		boolean toggleVal = NodeData.isChecked((NodeData) toggleNode.getUserObject());
		DefaultMutableTreeNode curNode2 = (DefaultMutableTreeNode) toggleNode.getParent();
		while( curNode2 != null){
			NodeData parentNd = (NodeData) curNode2.getUserObject();
			if( toggleVal){
				NodeData.setChildSelected(parentNd, true);
				curNode2 = (DefaultMutableTreeNode) curNode2.getParent();
				continue;
			}
			boolean hasSelectedChildren = false;
			NodeData childNd;
			DefaultMutableTreeNode childNode;
			for( Enumeration e = curNode2.children(); e.hasMoreElements();){
				childNode = (DefaultMutableTreeNode) e.nextElement();
				childNd = (NodeData) childNode.getUserObject();
				if( NodeData.isChecked(childNd) || NodeData.isChildSelected(childNd)){
					hasSelectedChildren = true;
					//we can break at the first one selected...
					break;
				}
			}
			if( !hasSelectedChildren){
				NodeData.setChildSelected(parentNd, false);	
			}
			curNode2 = (DefaultMutableTreeNode) curNode2.getParent();
		}
	}
	
	// disables the nodes that have no enabled child
	public static void disableEmptyBranches( DefaultMutableTreeNode node){
		DefaultMutableTreeNode curNode;
		for( Enumeration e = node.children(); e.hasMoreElements();){
			curNode = ( DefaultMutableTreeNode) e.nextElement();	
			// Children are processed first, so disabling cascades upward. Only nodes with children
			// are visited, so leaves keep their state; the node passed in is disabled when none of
			// its children is enabled.
			if( curNode.getChildCount() > 0){
				disableEmptyBranches( curNode);	
			}
		}
		
		boolean enabledChild = true;
		for( Enumeration e = node.children(); e.hasMoreElements();){
			curNode = ( DefaultMutableTreeNode) e.nextElement();
			NodeData nd = (NodeData) curNode.getUserObject();
			if( nd.isEnabled()){
				enabledChild = false;
			}
		}
		if( enabledChild){
			NodeData data = (NodeData) node.getUserObject();
			data.setEnabled( false);	
		}
	}
	
	/**
	 * Adds the given reports as enabled, unchecked leaves, attaches reportsNode to the root and
	 * installs a new model, which resets expansion before the reports group is expanded.
	 */
	public void addReports( LinkedNodeList reports){
		Iterator itr = reports.iterator();
		
		while( itr.hasNext()){
			Object curObj  = itr.next();
			DefaultMutableTreeNode node = new DefaultMutableTreeNode( new ReportNodeData( (MasterReport) curObj, true, false));
			reportsNode.add( node);
		}
		rootNode.add( reportsNode);
		setModel( new DefaultTreeModel( rootNode));
        expandPath( new TreePath( reportsNode.getPath()));
	}
	
	/**
	 * Mode 1 forces edit mode on and mode 0 forces it off; any other value leaves edit mode as it
	 * was.
	 */
	public void setViewMode( int mode){
		viewMode = mode;
		if( mode == 1){
			editMode = true;
		}
		else{
			if( mode == 0){
				editMode = false;	
			}			
		}
	}

	public Sandbox getSandbox(){
		return sandbox;
	}
	
	public DefaultMutableTreeNode getBundlesNode(){
		return solutionBundlesNode;
	}
	
	public DefaultMutableTreeNode getPatchesNode(){
		return collectionPatchesNode;
	}
	
	public DefaultMutableTreeNode getOptionsNode(){
		return optionsNode;
	}

	/**
	 * Only leaves open the info dialog. It is owned by the nearest enclosing dialog, or else by
	 * the nearest frame; the row is selected before the modal dialog is shown.
	 */
	public void showItemInfo(MouseEvent event) {
		TreePath path = getPathForLocation(event.getX(), event.getY());
		if (path != null && ((DefaultMutableTreeNode) path.getLastPathComponent()).isLeaf()) {
			ConfigItemInfoDlg dlg = null;
			Dialog ownerDialog = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, this);
			if (ownerDialog != null) {
				dlg = new ConfigItemInfoDlg(ownerDialog, path);
			} else {
				Frame ownerFrame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, this);
				if (ownerFrame != null) {
					dlg = new ConfigItemInfoDlg(ownerFrame, path);
				}
			}
			if (dlg != null) {
				setSelectionPath(path);
				dlg.setVisible(true);
			}
		}
	}
	
	/**
	 * Lets code outside the instance, such as the mouse listener, reach toggleNode.
	 */
	public static void toggleNodeFor( ConfigItemsTree sel, TreePath treePath) {
		sel.toggleNode(treePath);
	}
	
	public static int getViewMode( ConfigItemsTree closeDlg){
		return closeDlg.viewMode;
	}

	/**
	 * Draws each row with a check icon combined with the item's icon, reading the flags straight
	 * from the node's NodeData.
	 */
	class CellRenderer extends ExtDefaultTreeCellRenderer {
		public Icon objectIcon;
		public Icon checkedIcon;
		public Icon uncheckedIcon;
		public Icon disabledUncheckedIcon;
		public Icon disabledCheckedIcon;
		public Icon subItemsCheckedIcon;
		public int iconHeight;

		public CellRenderer() {
			setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			objectIcon = ImageUtil.loadIcon("object.png");
			checkedIcon = ImageUtil.loadIcon("check.gif");
			uncheckedIcon = ImageUtil.loadIcon("uncheck.gif");
			disabledUncheckedIcon = ImageUtil.loadIcon("disablechecku.gif");
			disabledCheckedIcon = ImageUtil.loadIcon("disablecheck.gif");
			subItemsCheckedIcon = ImageUtil.loadIcon("subitemschecked.gif");
			// The tallest icon sets the minimum row height; two pixels are added for the empty
			// border.
			iconHeight = objectIcon.getIconHeight();
			iconHeight = Math.max(iconHeight, checkedIcon.getIconHeight());
			iconHeight = Math.max(iconHeight, uncheckedIcon.getIconHeight());
			iconHeight = Math.max(iconHeight, disabledUncheckedIcon.getIconHeight());
			iconHeight = Math.max(iconHeight, disabledCheckedIcon.getIconHeight());
			iconHeight = Math.max(iconHeight, subItemsCheckedIcon.getIconHeight());
		}

		@Override
		public Dimension getPreferredSize() {
			Dimension preferredSize = super.getPreferredSize();
			return new Dimension(preferredSize.width, Math.max(preferredSize.height, iconHeight + 2));
		}

		@Override
		public Dimension getMinimumSize() {
			Dimension minimumSize = super.getMinimumSize();
			return new Dimension(minimumSize.width, Math.max(minimumSize.height, iconHeight + 2));
		}

		@Override
		public Dimension getMaximumSize() {
			Dimension maximumSize = super.getMaximumSize();
			return new Dimension(maximumSize.width, Math.max(maximumSize.height, iconHeight + 2));
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			NodeData data = null;
			if (node.getUserObject() instanceof NodeData) {
				data = (NodeData) node.getUserObject();
			}
			if (data != null) {
				// The renderer component is reused for every row, so the bold font used for the
				// bundles group has to be switched back to plain for the next row.
				if (data.getTagId() == 139) {
					Font font = getFont();
					setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
				} else if (getFont().isBold()) {
					Font font = getFont();
					setFont(new Font(font.getName(), Font.PLAIN, font.getSize()));
				}
				if (data.getItem() instanceof SolutionBundle) {
					SolutionBundle bundle = (SolutionBundle) data.getItem();
					String text = getText();
					// Bundles show their version label after the name.
					setText(text + " (\t" + messages.getString("Version") + ": " + bundle.getLabel() + ")");
				}
				if (value instanceof UserOptionsTreeNode) {
					Icon icon = ((UserOptionsTreeNode) value).getIcon();
					if (icon != null) {
						setCheckIcon(icon, data);
					}
				} else if (data.isField()) {
					Field field = (Field) NodeData.getObject(data);
					String text = field.getLabel();
					if (field.isOfType(6)) {
						ExpressionField expressionField = (ExpressionField) field;
						text = text + "  [" + expressionField.getExpressionText((FieldSandbox) ConfigItemsTree.this.sandbox) + "]";
					} else if (field.isOfType(1) && field.getDetail() != null) {
						text = text + "  [" + field.getDetail() + "]";
					}
					setText(text);
					setCheckIcon(objectIcon, data);
				} else {
					setCheckIcon(data.getIcon(), data);
				}
			}
			return this;
		}

		// shows the check box state in front of the item icon
		public void setCheckIcon(Icon icon, NodeData data) {
			if (icon == null) {
				icon = objectIcon;
			}
			// Locked and checked shows the disabled check, locked and unchecked without a checked
			// child shows the disabled box, and enabled and checked shows the check. Any unchecked
			// node with a checked child shows the partial mark, whether it is locked or not;
			// everything else shows the empty box.
			if (!data.isEnabled() && data.isSelected()) {
				super.setIcon(new DoubleIcon(disabledCheckedIcon, icon, 1));
				super.setDisabledIcon(new DoubleIcon(disabledCheckedIcon, icon, 1));
			} else if (!data.isEnabled() && !data.isSelected() && !data.hasSelectedChild()) {
				super.setIcon(new DoubleIcon(disabledUncheckedIcon, icon, 1));
				super.setDisabledIcon(new DoubleIcon(disabledUncheckedIcon, icon, 1));
			} else if (data.isSelected() && data.isEnabled()) {
				super.setIcon(new DoubleIcon(checkedIcon, icon, 1));
				super.setDisabledIcon(new DoubleIcon(checkedIcon, icon, 1));
			} else if (!data.isSelected() && data.hasSelectedChild()) {
				super.setIcon(new DoubleIcon(subItemsCheckedIcon, icon, 1));
				super.setDisabledIcon(new DoubleIcon(subItemsCheckedIcon, icon, 1));
			} else {
				super.setIcon(new DoubleIcon(uncheckedIcon, icon, 1));
				super.setDisabledIcon(new DoubleIcon(uncheckedIcon, icon, 1));
			}
			validate();
		}
	}
	
	/**
	 * Modal dialog that shows a leaf's path in the tree, the bundles that reference it, the leaves
	 * it references and the leaves that reference it.
	 */
	class ConfigItemInfoDlg extends ExtJDialog{
		public DefaultMutableTreeNode node;
		public NodeData nodeData;
		public Object item;
		
		public ArrayList<DefaultMutableTreeNode> referencedByNodes = new ArrayList<>();
		public ArrayList<DefaultMutableTreeNode> referencesNodes = new ArrayList<>();
		public ArrayList<SolutionBundle> bundles = new ArrayList<>();
		
		// Master panel - the client of all panels.
		public ExtJPanel rootPanel = new ExtJPanel();
		public JScrollPane scrollPane = new JScrollPane();
		
		public ExtJTitledPanel generalPanel = new ExtJTitledPanel();
		public ExtJLabel typeLabel = new ExtJLabel();
		public ExtJLabel pathLabel = new ExtJLabel();
		public ExtJLabel versionLabel = new ExtJLabel();
		public ArrayList<ExtJLabel> versionLabels = new ArrayList<>();
	
		public ExtJTitledPanel collectionsPanel = new ExtJTitledPanel();
		public ArrayList<ExtJLabel> collectionLabels = new ArrayList<>();
		public JTable collectionsTable = new JTable();
		public CollectionsTableModel collectionsModel = new CollectionsTableModel();
		
		public ExtJTitledPanel referencedByPanel = new ExtJTitledPanel();
		public ArrayList<ExtJLabel> referencedByLabels = new ArrayList<>();
		public JTable referencedByTable = new JTable();
		public ReferencedByTableModel referencedByModel = new ReferencedByTableModel();
		
		public ExtJTitledPanel referencesPanel = new ExtJTitledPanel();
		public ArrayList<ExtJLabel> referencesLabels = new ArrayList<>();
		public JTable referencesTable = new JTable();
		public ReferencesTableModel referencesModel = new ReferencesTableModel();
		
		public ConfigItemInfoDlg(Frame owner, TreePath path) {
			super(owner, true, true);
			loadItem( path);
		}
		
		public ConfigItemInfoDlg(Dialog owner, TreePath path) {
			super(owner, true);
			loadItem( path);
		}
		
		private void loadItem( TreePath path){	
			node = (DefaultMutableTreeNode) path.getLastPathComponent();
			nodeData = (NodeData)node.getUserObject();
			item = nodeData.getItem();
									
			// In view mode 1, bundles are read from the sandbox; otherwise from the bundle and
			// patch nodes in the tree, skipping the patches group node itself.
			if( getViewMode( ConfigItemsTree.this) == 1){
				for( Iterator itr = ConfigItemsTree.this.sandbox.getSolutionBundles().iterator(); itr.hasNext();){
					SolutionBundle bundle = ( SolutionBundle) itr.next();
					if( bundle.referencesItem( item)){
						bundles.add( bundle);
					}
				}
			}
			else{
				for( Enumeration e = solutionBundlesNode.children(); e.hasMoreElements();){
					DefaultMutableTreeNode bundleNode = ( DefaultMutableTreeNode) e.nextElement();
					if( bundleNode == collectionPatchesNode){
						continue;
					}
					SolutionBundle bundle = (SolutionBundle)( (NodeData) bundleNode.getUserObject()).getItem();
					if( bundle.referencesItem( item)){
						bundles.add( bundle);
					}
				}
				for (Enumeration e = collectionPatchesNode.children(); e.hasMoreElements();) {
					DefaultMutableTreeNode patchNode = (DefaultMutableTreeNode) e.nextElement();
					SolutionBundle bundle = (SolutionBundle)( (NodeData) patchNode.getUserObject()).getItem();
	                if( bundle.referencesItem( item)){
	                	bundles.add( bundle);
	                }
                }
			}
			
			// Bundles are left out of both reference lists.
			for( Enumeration e = rootNode.depthFirstEnumeration(); e.hasMoreElements();){
				DefaultMutableTreeNode leafNode = ( DefaultMutableTreeNode) e.nextElement();
				if( leafNode.isLeaf()){
					Object leafItem = ((NodeData)leafNode.getUserObject()).getItem();
					if( !( leafItem instanceof SolutionBundle)){
						// check to see if this node references our item
						if( ( leafItem instanceof ItemReferencer) && ( (ItemReferencer) leafItem).referencesItem( this.item)){
							referencedByNodes.add( leafNode);	
						}
						if( ( this.item instanceof ItemReferencer) && ((ItemReferencer)this.item).referencesItem( leafItem)){
							referencesNodes.add( leafNode);	
						}
					} 
				}
			}
			getFieldData();
		}
		
		public void getFieldData() {
			setName( "dlgConfigItemInfo");
			try {
				buildLayout();
				pack();
				
				//Now that the dialog is loaded, initialize the tables...
				
				sizeColumns( collectionsTable, collectionsModel);
				sizeColumns( referencesTable, referencesModel);
				sizeColumns( referencedByTable, referencedByModel);		
			} catch (Exception e) {
				ErrorProcessing.handle(e, "Initialization error in ConfigItemInfoDlg");
			}
		}
		
		private void buildLayout() throws Exception {
			setFormattedTitle( messages, "item_info_dlg_title_0", new Object[] {item});
			rootPanel.setName( "panelRoot");
			
			pathLabel.setName( "labelType");
			
			collectionsPanel.setName( "panelCollections");
			referencedByPanel.setName( "panelReferencedBy");
			referencesPanel.setName( "panelReferences");
			this.getContentPane().setLayout(new BorderLayout());
			this.getContentPane().add(scrollPane, BorderLayout.CENTER);
			rootPanel.setLayout(new ExtGridBagLayout());
			// The scroll Pane will host all of our panels...
			scrollPane.getViewport().add( rootPanel);
			
			//Populate the general panels labels
			
			//1. object type
			int y = 0;
			typeLabel.setTextFromBundle( messages, "type_label");
			String pathTxt = "";
			// Builds the path from the leaf's parent up to, but not including, the root, joined
			// with "->". Example: a leaf under G2 under G1 gives "G1->G2".
			DefaultMutableTreeNode parent = (DefaultMutableTreeNode)node.getParent();
			while( parent.getParent() != null){
				pathTxt = pathTxt.equals("") ? parent.toString()+ pathTxt: (parent.toString() + "->") + pathTxt;
				parent = (DefaultMutableTreeNode)parent.getParent();
			}
			pathLabel.setText( pathTxt);
			
			//2. Version(s) labels
			versionLabel.setTextFromBundle(messages, "version_label");
			// Items that cannot provide references are always shown as not being in a collection.
			if( item instanceof SerializableReferenceProvider){
				ArrayList solutions = new ArrayList();
				ArrayList collections = new ArrayList();
				for (Iterator itr = bundles.iterator(); itr.hasNext();) {
					SolutionBundle solute = (SolutionBundle)itr.next();
					// A bundle is a user version when hasProvider says so, and a collection
					// otherwise. Only collection names are listed, and "user version" is shown
					// only when no collection holds the item.
					if( solute.hasProvider( (SerializableReferenceProvider) item)){
						solutions.add( solute);
					}
					else{
						collections.add( solute);
					}
				}
				if( bundles.size() == 0){
					versionLabels.add( new ExtJLabel( messages,  "version_not_collection"));
				}
				else{
					if( solutions.size() == 0){
						for( Iterator itr = collections.iterator(); itr.hasNext();){
							SolutionBundle collection = (SolutionBundle) itr.next();
							versionLabels.add( new ExtJLabel( collection.getName()));
						}	
					}
					else if( ( solutions.size() > 0) && ( collections.size() > 0)){
						for( Iterator itr = collections.iterator(); itr.hasNext();){
							SolutionBundle collection = (SolutionBundle) itr.next();
							versionLabels.add( new ExtJLabel( collection.getName()));
						}	
					}
					else if( collections.size() == 0){
						versionLabels.add( new ExtJLabel( messages,  "version_user"));	
					}			
				}
			}
			else{
				versionLabels.add( new ExtJLabel( messages, "version_not_collection"));
			}
			
			generalPanel.setTitleFromBundle(messages, "panel_general_title");
			generalPanel.setLayout( new ExtGridBagLayout());
			//
			generalPanel.add( typeLabel,
					new GridBagConstraints(0, y, 1, 1, 0.0, 0.0,
							GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
							new Insets(2, 2, 2, 2), 0, 0));
			
			generalPanel.add( pathLabel,
					new GridBagConstraints(1, y, 1, 1, 1.0, 0.0,
							GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
							new Insets(2, 2, 2, 2), 0, 0));
			
			y++;
			//
			generalPanel.add( versionLabel,
					new GridBagConstraints(0, y, 1, 1, 0.0, 0.0,
							GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
							new Insets(2, 2, 2, 2), 0, 0));
	
			for( ExtJLabel label : versionLabels){
				generalPanel.add( label,
						new GridBagConstraints(1, y, 1, 1, 1.0, 0.0,
								GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
								new Insets(2, 2, 2, 2), 0, 0));				
				y++;
			}
	
			//
			collectionsPanel.setTitleFromBundle(messages, "panel_collections_title");
			collectionsPanel.setLayout( new BorderLayout());
			
			collectionsTable.setAutoResizeMode( JTable.AUTO_RESIZE_OFF);
	        collectionsPanel.add( collectionsTable.getTableHeader(), BorderLayout.NORTH);
	        collectionsPanel.add( collectionsTable, BorderLayout.CENTER);
	        collectionsTable.setModel( collectionsModel);
			
			// References panel
	        referencesPanel.setTitleFromBundle(messages, "panel_references_title");
	        referencesPanel.setLayout( new BorderLayout());
	
	        referencesTable.setAutoResizeMode( JTable.AUTO_RESIZE_OFF);
	        referencesTable.setModel( referencesModel);
	        referencesPanel.add( referencesTable.getTableHeader(), BorderLayout.NORTH);
	        referencesPanel.add( referencesTable, BorderLayout.CENTER);
	        
			// Referenced By panel
	        referencedByPanel.setTitleFromBundle(messages, "panel_referencedBy_title");
	        referencedByPanel.setLayout( new BorderLayout());
	
	        referencedByTable.setAutoResizeMode( JTable.AUTO_RESIZE_OFF);
	        referencedByTable.setModel( referencedByModel);
	        referencedByPanel.add( referencedByTable.getTableHeader(), BorderLayout.NORTH);
	        referencedByPanel.add( referencedByTable, BorderLayout.CENTER);
			
	
			// Lay out the panels
			y = 0;
			rootPanel.add( generalPanel,
					new GridBagConstraints(0, y, 1, 1, 1.0, 0.0,
							GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
							new Insets(2, 2, 2, 2), 0, 0));
			
			y++;
	        rootPanel.add( collectionsPanel,
					new GridBagConstraints(0, y, 1, 1, 1.0, 0.0,
							GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
							new Insets(2, 2, 2, 2), 0, 0));
	
			y++;		
	        rootPanel.add( referencesPanel,
					new GridBagConstraints(0, y, 1, 1, 1.0, 0.0,
							GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
							new Insets(2, 2, 2, 2), 0, 0));
	
			y++;		
	        rootPanel.add( referencedByPanel,
					new GridBagConstraints(0, y, 1, 1, 1.0, 0.0,
							GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
							new Insets(2, 2, 2, 2), 0, 0));
			
	        y++;
			// and finally let's add a filler panel to give the whole thing some weight...
			rootPanel.add( new ExtJLabel(),
					new GridBagConstraints(0, y, 3, 1, 1.0, 1.0,
							GridBagConstraints.NORTHWEST,
							GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
			
		}

		// Sets the preferred column widths from the cell contents; the width carries over
		// from column to column. Returns the widest cell.
		private int sizeColumns(final JTable table, final AbstractTableModel	model) throws ExtException {
			int maxLength = 0;
			try {
				int len = 0;
				for (int c = 0; c < model.getColumnCount(); ++c) {
					for (int r = 0; r < model.getRowCount(); ++r) {
						len = Math.max( 
							len, table.getDefaultRenderer(model.getColumnClass(c)).getTableCellRendererComponent(
									table, model.getValueAt( r, c), false, false, 0, c).getPreferredSize().width);
						if( len > maxLength){
							maxLength = len;
						}
					}
					// The width carries over from column to column, so every column is at least as
					// wide as the ones before it.
					table.getColumnModel().getColumn( c).setPreferredWidth(len + 1);
				}
				return maxLength;
			} catch ( Throwable e) {
				throw ExtException.wrap(e, "Exception occurred while initializing the Config Item Info column sizes in ConfigItemInfoDlg.initColumnSizes().");
			}
		}
	
		/**
		 * One row per bundle that references the item; the only column shows the bundle itself.
		 */
		class CollectionsTableModel extends AbstractTableModel{
	        public static final long serialVersionUID = 7694528938543582139L;
	        
	        public CollectionsTableModel(){
	        }
	        
	        @Override
	        public int getRowCount() {
	            return bundles.size();
	        }
	
	        @Override
	        public int getColumnCount() {
	            return 1;
	        }

	        @Override
	        public java.lang.String getColumnName(int column) {
	        	return messages.getString( "item_name_col_header");
	        }

	        @Override
	        public Object getValueAt(int r, int c){
	        	Object obj = bundles.get( r);
	        	return obj;
	        }
		}
		
		/**
		 * Rows are the leaves the item references. Column 0 shows the leaf's path (built like the
		 * path label), column 1 the leaf's label.
		 */
		class ReferencesTableModel extends AbstractTableModel{
	        public static final long serialVersionUID = 6315495728123582139L;
	        
	        public ReferencesTableModel(){
	        }
	        
	        @Override
	        public int getRowCount() {
	            return referencesNodes.size();
	        }
	
	        @Override
	        public int getColumnCount() {
	            return 2;
	        }

	        @Override
	        public java.lang.String getColumnName(int column) {
	        	return column == 0 ? messages.getString( "item_type_col_header"):
	        		messages.getString( "item_name_col_header");
	        }

	        @Override
	        public Object getValueAt(int r, int c){
	        	DefaultMutableTreeNode obj = referencesNodes.get( r);
	        	if( c == 0){
	        		DefaultMutableTreeNode parent = (DefaultMutableTreeNode) obj.getParent();
	        		String ret = "";
	        		while( parent.getParent() != null){
	        			ret = ret.equals("") ? parent.toString()+ ret: (parent.toString() + "->") + ret;
	        			parent = (DefaultMutableTreeNode) parent.getParent();
	        		}
	        		return ret;	
	        	}
	        	else{
	        		return obj.toString();	
	        	}
	        }
		}

		/**
		 * Same layout as ReferencesTableModel, over the leaves that reference the item.
		 */
		class ReferencedByTableModel extends AbstractTableModel{
	        public static final long serialVersionUID = 8612345728543582139L;
	        
	        public ReferencedByTableModel(){
	        }
	        
	        @Override
	        public int getRowCount() {
	            return referencedByNodes.size();
	        }
	
	        @Override
	        public int getColumnCount() {
	            return 2;
	        }

	        @Override
	        public java.lang.String getColumnName(int column) {
	        	return column == 0 ? messages.getString( "item_type_col_header"):
	        		messages.getString( "item_name_col_header");
	        }

	        @Override
	        public Object getValueAt(int r, int c){
	        	DefaultMutableTreeNode obj = referencedByNodes.get( r);
	        	if( c == 0){
	        		DefaultMutableTreeNode parent = (DefaultMutableTreeNode) obj.getParent();
	        		String ret = "";
	        		while( parent.getParent() != null){
	        			ret = ret.equals("") ? parent.toString()+ ret: (parent.toString() + "->") + ret;
	        			parent = (DefaultMutableTreeNode) parent.getParent();
	        		}
	        		return ret;
	        	}
	        	else{
	        		return obj.toString();	
	        	}
	        }
		}
	}

	/**
	 * Per-node state. checked drives the check mark, enabled says whether a click can change it,
	 * childSelected drives the partial mark, and referencers holds the checked items or bundles
	 * that pulled this item in. isChecked and isSelected, and getItem and getObject, read the same
	 * fields.
	 */
	public static class NodeData {
		// for a view node, enabled is set by the view
		public boolean enabled = true;
		// initial state for the checkbox
		private boolean checked = false;
		private Object obj;
		private boolean defaultEnabled = true;
		// indicates that a child is selected
		private boolean childSelected = false;
		
		private boolean childRelated = false;
		
		// the item (or one below it) has changes recorded in the solution bundle
		private boolean changed = false;
		
		// all of the checked items that reference this item
		private HashSet<NodeData> referencers;

		/**
		 * Label nodes get defaultEnabled set to false.
		 */
		public NodeData(String text) {
			this.obj = text;
			defaultEnabled = false;
		}

		public NodeData(String text, boolean aEnabled, boolean aChecked){
			this(text);
			enabled = aEnabled;
			checked = aChecked;
		}
		
		// nodes that do not correspond directly to a named item
		public NodeData(int tagId, BitSet itemBits){
			obj = new ConfigItems.Tag( tagId);
			defaultEnabled = false;
			enabled = ((ConfigItems.Tag)obj).requiresPermission();
			checked = ((ConfigItems.Tag)obj).isInSet( itemBits);
		}
		
		// nodes that do not correspond directly to a named item
		public NodeData(int tagId){
			obj = new ConfigItems.Tag( tagId);
			defaultEnabled = false;
			enabled = ((ConfigItems.Tag)obj).requiresPermission();
		}
		
		/**
		 * For object tags, both flags come from the tag: the check state from the bitset and the
		 * enabled flag from its permission requirement.
		 */
		public NodeData(ConfigItems.ObjectTag tag, BitSet itemBits){
			obj = tag;
			checked = tag.isInSet( itemBits);
			enabled = tag.requiresPermission();
		}

		public NodeData(Object anObject, boolean aEnabledState, boolean aCheckedState){
			obj = anObject;
			enabled = aEnabledState;
			checked = aCheckedState;	
		}

		public Object getItem(){
			return 	obj;
		}

		public Object getObject(){
			return obj;
		}

		public boolean isChecked(){
			return checked;
		}

		public boolean isGroupNode(){
			return isTag();
		}

		/** True for the data of an item node; group nodes hold a Tag or a label String. */
		public boolean isLeaf(){
			return !isGroupNode() && !(obj instanceof String);
		}

		/**
		 * Non-tag nodes report -1.
		 */
		public int getTagId(){
			if( isTag()){
				return ((ConfigItems.Tag)obj).tagId;	
			}
			return -1;	
		}

		public boolean isSelected(){
			return checked;
		}

		public void setSelected( boolean chkState){
			checked = chkState;
		}

		public boolean isEnabled(){
			return enabled;
		}

		public void setEnabled( boolean enableState){
			enabled = enableState;
		}
		
		public boolean isDefaultEnabled(){
			return defaultEnabled;
		}
		
		public void setDefaultEnabled( boolean enableState){
			defaultEnabled = enableState;
		}

		public boolean isTag(){
			return obj instanceof ConfigItems.Tag;	
		}

		public boolean isObjectTag(){
			return obj instanceof ConfigItems.ObjectTag;	
		}
		
		public boolean isField(){
			return obj instanceof Field;	
		}
		
		public boolean isReport(){
			return obj instanceof MasterReport;	
		}
		
		public boolean isForm(){
			return false;	
		}

		public boolean isNamedItem(){
			return ( obj instanceof NamedItem) && !( obj instanceof PreferenceItem);
		}
		
		/**
		 * Gets the item ready for use against the sandbox: ACL items are recalculated, field sets
		 * cache their fields, fields are registered with the views, and e-mail items are swapped
		 * for the configured e-mail of the sandbox's setup, which replaces the wrapped object.
		 */
		public void prepare( Sandbox sb) {
			if ((obj instanceof DocWorkFlowACL) || (obj instanceof IssueWorkFlowACL)) {
				((AccessControlList)obj).recalculateItems();
			}
			if( obj instanceof FieldSetList.FieldSet){
				((FieldSetList.FieldSet)obj).cacheFields( sb);
			}
			if( obj instanceof Field){
				Field f = (Field) obj;
				sb.getViews().registerField( f);
			}
			if( obj instanceof CustomEmail){
				obj = sb.getEmailSetup().getCfgEmail((CustomEmail) obj);
			}
			if( obj instanceof EmailNamedItem){
				obj = sb.getEmailSetup().getCfgEmail((EmailNamedItem) obj);
			}
		}
		
		/**
		 * Reverses the ACL part of prepare by clearing the computed item values.
		 */
		public void release(){
			if ((obj instanceof DocWorkFlowACL) || (obj instanceof IssueWorkFlowACL)) {
				((AccessControlList)obj).clearItemValues();
			}
		}

		@Override
		public String toString(){
			if( isTag()){
				String tagName = ConfigItems.tagName( ((ConfigItems.Tag)obj).tagId);
				if( tagName.length() != 0){
					return tagName;
				}
				if ( obj instanceof ConfigItems.ObjectTag){
					Object tobj = ((ConfigItems.ObjectTag)obj).getValue();
					if( tobj != null){
						return tobj.toString();
					}
				}
			}
			return obj.toString();
		}
		
		public Icon getIcon(){
			return null;
		}
		
		public void setHasSelectedChild(boolean flag){
			childSelected = flag;
		}
		
		public boolean hasSelectedChild(){
			return childSelected;	
		}
		
		public void setChildRelated( boolean flag){
			childRelated = flag;
		}
		
		public boolean isChildRelated(){
			return childRelated;	
		}
		
		public void setChanged(boolean flag){
			changed = flag;
		}
		
		public boolean isChanged(){
			return changed;
		}
		
		/**
		 * These static accessors write and read the private fields directly; the setters return
		 * the value written.
		 */
		public static boolean setChecked( NodeData nd, boolean val){
			return nd.checked = val;
		}

		public static boolean isChecked( NodeData nd){
			return nd.checked;	
		}
		
		public static HashSet getReferencers(NodeData nd){
			return nd.referencers;	
		}
		
		public static boolean setChildSelected( NodeData nd, boolean val){
			return nd.childSelected = val;
		}
		
		public static Object setObject(NodeData nd, Object val){
			return nd.obj = val;	
		}
		
		public static HashSet setReferencers(NodeData nd, HashSet val){
			return nd.referencers = val;
		}

		public static boolean isChildSelected( NodeData nd){
			return nd.childSelected;	
		}
		
		public static Object getObject(NodeData nd){
			return nd.obj;	
		}
	
	}
	
	/**
	 * Report leaves: always report type, never form, shown with the report icon.
	 */
	public static class ReportNodeData extends NodeData{
		
		public static Icon reportIcon = ImageUtil.loadIcon("report.png");
		
		public ReportNodeData( MasterReport nbr, boolean aEnabledState, boolean aCheckedState){
			super( nbr, aEnabledState, aCheckedState);
		}
		
		@Override
		public boolean isReport(){
			return true;			
		}
		
		@Override
		public boolean isForm(){
			return false;
		}
		
		@Override
		public Icon getIcon(){
			return reportIcon;
		}
		
	}

	/**
	 * Form leaves: the opposite flags to ReportNodeData and the form icon. prepare rebuilds a
	 * template form's loop map from scratch, and release frees it.
	 */
	public static class FormsNodeData extends NodeData{
		
		public static Icon formIcon = ImageUtil.loadIcon( "componenttab.png");
		
		public FormsNodeData( MasterReport nbr, boolean aEnabledState, boolean aCheckedState){
			super( nbr, aEnabledState, aCheckedState);
		}
		
		@Override
		public boolean isReport(){
			return false;			
		}
		
		@Override
		public boolean isForm(){
			return true;	
		}
		
		@Override
		public Icon getIcon(){
			return formIcon;
		}
		
		@Override
		public void prepare( Sandbox sb) {
			if( getItem() instanceof TemplateSetup.TemplateMasterReport){
				((TemplateSetup.TemplateMasterReport) getItem()).resetLoopMap();
				((TemplateSetup.TemplateMasterReport) getItem()).buildLoopMap( sb);
			}
		}
		
		@Override
		public void release() {
			if( getItem() instanceof TemplateSetup.TemplateMasterReport){
				((TemplateSetup.TemplateMasterReport) getItem()).releaseLoopMap();
			}
		}
		
	}
	
	// A placeholder for a boundary node that always must be present.
	public static class BoundaryNodeData extends NodeData{
		
		public BoundaryNodeData( String aLabel, int tagId){
			super( aLabel);
			enabled = (new ConfigItems.Tag( tagId)).requiresPermission();				
		}
		
		public BoundaryNodeData( String aLabel, boolean enabled, boolean checked){
			super( aLabel, enabled, checked);
		}
		
		/**
		 * Always a group, so isLeaf is false even though the data holds a plain label.
		 */
		@Override
		public boolean isGroupNode() {
			return true;
		}
	}	
	
	/**
	 * Wraps a global user field together with its data from the sandbox's global row and, when
	 * there is one, its pick list, so the field can be carried in a configuration file and rebuilt
	 * in another sandbox.
	 */
	public static class GlobalCFGField extends UserField{
		
		public static final long serialVersionUID = -1L;
		
		private UserData userData;
		public int dataIndex;
		public BasicPickList pickList;
		/** The user field built from this one when it is imported into a field list. */
		public UserField userField;
		
		public GlobalCFGField(){
			
		}
		
		public GlobalCFGField( Sandbox sb, UserField src){
			super( src);
			this.setFieldId( src.getFieldId());
			// The user data is taken from the sandbox's global row at construction.
			userData = this.getUserData( sb.getGlobal());
			dataIndex = src.getRangeKind();
			if( src instanceof UserField.EditablePickListProvider){
				pickList = ((UserField.EditablePickListProvider) src).getPickList();
			}
		}

		public void setUserField(UserField userField){
			this.userField = userField;
		}

		@Override
		public FieldData fetchData(
			FieldSandbox fieldSandbox,
			FieldDataProvider src,
			Slot slot) {
			// Without user data there is nothing to return, so the answer is null.
			if( userData == null){
				return null;	
			}
			return userData.getData( fieldSandbox, slot);
		}
		
		@Override
		public void copyTo( UserField dst){
			super.copyTo( dst);
			if(( pickList != null) && ( dst instanceof UserField.EditablePickListProvider)){
				((UserField.EditablePickListProvider) dst).setPickList( pickList);	
			}
		}
		
		@Override
	    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	    {
	        super.readExternal( in);
			Object obj = in.readObject();
			// The pick list is written only when present, so reading tells the cases apart by
			// type: a BasicPickList first means the user data follows next. The order must stay
			// pick list, user data, index, as written by writeExternal.
			if( obj instanceof BasicPickList){
				pickList = (BasicPickList) obj;	
				obj = in.readObject();
			}
			userData = (UserData) obj;
	        dataIndex = in.readInt();
	    }

		@Override
	    public void writeExternal(ObjectOutput out) throws IOException
	    {
	        super.writeExternal( out);
	        if( pickList != null){
	        	out.writeObject( pickList);	
	        }
	        out.writeObject( userData);
	        out.writeInt( dataIndex);
	    }
	    
		@Override
	    public UserData getUserData( FieldDataProvider rowProvider){
			// A non-null provider must be a Global; the data is then looked up in its user data
			// block and cached. With null, the cached data is returned.
			if( rowProvider != null){
				Global g2 = (Global) rowProvider;
				userData = g2.getUserDataBlock().findUserData( (Field) this);
			}
			return userData;
		}
	    
		@Override
	    public SerializableReferenceProvider resolve( Sandbox localSandbox){
	    	// When the field does not exist locally, DROP gives null and KEEP keeps this object;
	    	// any other mode also gives null. A local user field gets a new wrapper built from the
	    	// local sandbox.
	    	Field f1 = localSandbox.findField( getProviderId(), getFieldId());
			if (f1 == null) {
				if (localSandbox.getUnresolvableMode() == UnresolvableMode.DROP) {
					return null;
				}
				if (localSandbox.getUnresolvableMode() == UnresolvableMode.KEEP) {
					return this;
				}
			}
			if (f1 instanceof UserField) {
				return new GlobalCFGField( localSandbox, (UserField) f1);
	        } 
			return null;
	    }

	}

}
