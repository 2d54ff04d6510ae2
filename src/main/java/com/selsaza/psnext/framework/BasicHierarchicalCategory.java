/*
 * Models one node of a persisted category tree that the Swing tree, the outline views and the
 * field engine all read. loadTree reads records from a servlet connection, checks that the current
 * user holds their locks, sorts them by internal id and hands them to mergeIntoList, which
 * rebuilds a destination tree from parent ids or from the parent held in a time slot. Each node
 * keeps its own children in a hashed child list and other nodes in a separate linked-children
 * list; the Swing index methods count the child list first, then the linked children. Nested field
 * classes expose name, description, parent and descendants to the field engine, and the lock
 * methods lock and unlock whole subtrees through HCProcessor.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ProgressStatusBar;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.fieldengine.BasicPickListEntry;
import com.selsaza.psnext.fieldengine.ComparingField;
import com.selsaza.psnext.fieldengine.ComparingFieldComparator;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DefaultFieldWidthProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldHierarchyStringData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.HierarchyMaskingField;
import com.selsaza.psnext.fieldengine.PermanentFieldDataProvider;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HCSlot;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.ModifyTracker;
import com.selsaza.psnext.util.MutableOutlineNode;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotLinkedList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.datatransfer.DataFlavor;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Stack;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Abstract base of the category types; subclasses supply the data flavor, category type, record
 * format, instance creation, field list, sort field, id mapping, remote loading, the local-only
 * flag and the table definition. Equality and hashing use the internal id, so two objects with the
 * same class and id stand for the same category.
 */
public abstract class BasicHierarchicalCategory extends PersistentObject implements PermanentFieldDataProvider,
        MutableTreeNode, MutableOutlineNode, Externalizable, HierarchicalNameProvider, BasicPickListEntry, ModifyTracker {

    public static final long serialVersionUID = 1L;

    // bundle
    public static ResourceBundle bundle = ExtResourceBundle.getBundle("framework.HierarchicalCategory");

    // items
    public static final XMLFieldItem uidItem = new XMLFieldItem("UID", true, false);
    /**
     * The UID and ParentId items take two extra flags, the name and description items only a tag;
     * XMLUIDField and XMLParentNameField write the first two, and BasicNameField and
     * BasicDescriptionField use the last two unless given another item.
     */
    public static final XMLFieldItem parentIdItem = new XMLFieldItem("ParentId", true, false);
    public static final XMLFieldItem nameItem = new XMLFieldItem("Name");
    public static final XMLFieldItem descriptionItem = new XMLFieldItem("Description");

    // instance details
    private long internalId = -10L;
    /**
     * The internal id starts at -10, which getName labels as uninitialized in debug mode. The lock
     * holds the id of the person who locked the node (setLockAndSession stores the person id
     * here); 0 is what the constructor sets and what releasing a lock writes back.
     */
    private long internalLock = 0L;

    /**
     * Kept trimmed by setName; may be null, which getName reports as an empty string.
     */
    private String name;
    private String description;

    /**
     * The parent link that every tree walk follows upwards; setParentCategory keeps parentName,
     * parentId and the parent's child list in step with it.
     */
    private BasicHierarchicalCategory parentCategory = null;
    /**
     * Transient, so a deserialized node has none until one is set; getSandbox then falls back to
     * the default sandbox, while sortByDefault and refreshDisplay read the field as it is.
     */
    private transient Sandbox sandbox;
    /**
     * Transient and cleared at the end of readExternal, so a node read from a stream starts
     * unmodified.
     */
    private transient boolean modified = false;

    /**
     * Time-ordered slots, each naming the parent category for a span of time; created lazily by
     * getSlots and written by writeExternal as is.
     */
    private SlotLinkedList slots;
    /**
     * Set by mergeIntoList to the slot value the tree was merged for, and copied to the
     * destination root from the root record.
     */
    private long mappedId;

    /**
     * Null means the children were never loaded: ensureCacheLevel fetches from the server only for
     * a null list, and getChildOrLoad or markSubtreesLoaded replace it with an empty list.
     */
    private HierarchicalCategoryListWithHash childList = null;
    /**
     * A second list of child nodes that need not be categories; resetFields makes it non-null, and
     * the Swing index methods place its entries after those of the child list.
     */
    private HierarchicalCategoryListWithHash linkedChildren;
    /**
     * Holds the expanded flag read by isExpanded and written by setExpanded; getAllowsChildren
     * ignores it and always answers true.
     */
    private boolean allowsChildren = false;
    /**
     * Copied from the parent's name whenever setParentCategory runs; renaming the parent later
     * does not update it.
     */
    public String parentName;

    /**
     * Starts at -10, follows the parent's internal id through setParentCategory, and is what
     * mergeIntoList reads when no slot is given; -1 marks the root record.
     */
    private long parentId = -10L;

    /**
     * A fresh block from resetFields; copyFieldsFrom installs a clone of the source's block.
     */
    private UserDataBlock userDataBlock;

    /**
     * lockTree sends the highest userVersion in a subtree as the revision the server checks the
     * lock request against.
     */
    public long userVersion;

    // subclasses must implement these
    public abstract DataFlavor getDataFlavor();

    /**
     * Sent with the lock and unlock requests so the server knows which kind of category the ids
     * belong to.
     */
    public abstract int getCategoryType();

    /**
     * Chooses which of the two remote record readers loadTree uses for every record it reads.
     */
    public abstract boolean usesBlobRecords();

    /**
     * Shorthand that marks every merged node as state 1, keeps no orphan holder, merges by parent
     * id (slot -1) and keeps names as they are.
     */
    public static void mergeIntoList(LinkedNodeList nodes, final BasicHierarchicalCategory finalDestination) {
        mergeIntoList(nodes, finalDestination, true, null, -1L, false);
    }

    public static void mergeIntoList(LinkedNodeList nodes, final BasicHierarchicalCategory finalDestination, boolean markModified, BasicHierarchicalCategory invalidNodeTempHolder) {
        mergeIntoList(nodes, finalDestination, markModified, invalidNodeTempHolder, -1L, false);
    }

    public static void mergeIntoList(LinkedNodeList nodes, final BasicHierarchicalCategory finalDestination, boolean markModified, BasicHierarchicalCategory invalidNodeTempHolder, long slot) {
        mergeIntoList(nodes, finalDestination, markModified, invalidNodeTempHolder, slot, false);
    }

    /**
     * Returns an empty node of the same listed type sharing the sandbox, used as a temporary
     * holder during merges. The checks run in order and a later match overwrites an earlier one,
     * so if a listed type extends an earlier one the later type wins; any unlisted type, such as
     * DummyBHC, yields null.
     */
    private static BasicHierarchicalCategory newOfSameType(BasicHierarchicalCategory cat) {
        BasicHierarchicalCategory tempReference = null;
        if (cat instanceof Organization) {
            tempReference = new Organization();
        }
        if (cat instanceof ReOrganization) {
            tempReference = new ReOrganization();
        }
        if (cat instanceof JobClassification) {
            tempReference = new JobClassification();
        }
        if (cat instanceof Skill) {
            tempReference = new Skill();
        }
        if (cat instanceof PortfolioFolder) {
            tempReference = new PortfolioFolder();
        }
        if (tempReference != null) {
            tempReference.setSandbox(cat.getSandbox());
        }
        return tempReference;
    }

    /**
     * Rebuilds finalDestination's subtree from a flat node list. A node's parent is its slot
     * category at the given slot time, or its parent id when slot is negative; a node whose parent
     * is -1 is copied into finalDestination itself, one whose parent is -99999 goes under
     * invalidNodeTempHolder, and one whose parent is -333333 is dropped. The rest are attached in
     * up to three passes, and nodes still without a parent are hung under the root when merging by
     * parent id.
     */
    public static void mergeIntoList(LinkedNodeList nodes, final BasicHierarchicalCategory finalDestination,
                                     boolean markModified, BasicHierarchicalCategory invalidNodeTempHolder, long slot, boolean forceNameExtraction) {
        // Outside sandbox mode the first node whose parent id is -1 is moved to the front, so its
        // fields, internal id included, are copied into finalDestination before any other node
        // asks finalDestination for its parent; children of the root are then found because
        // getChildMapped matches finalDestination's own id.
        if (!Util.isSandboxMode()) {
            BasicHierarchicalCategory specialRoot = null;
            ExtIterator iter = nodes.extIterator();
            while (iter.hasNext()) {
                BasicHierarchicalCategory node = (BasicHierarchicalCategory) iter.next();
                if (node.getParentId() == -1L) {
                    specialRoot = node;
                    iter.remove();
                    break;
                }
            }

            if (specialRoot != null) {
                nodes.addFirst2(specialRoot);
            }

            // Outside sandbox mode the destination and the orphan holder are emptied down to the
            // leaves, so the result contains only what this list supplies.
            finalDestination.removeAllChildren();
            if (invalidNodeTempHolder != null) invalidNodeTempHolder.removeAllChildren();
        } else if (finalDestination instanceof ReOrganization)   {
            // In sandbox mode a ReOrganization destination is emptied only when the list's root
            // carries a revision newer than the sandbox's; otherwise its present children stay and
            // the list is merged into them. Other destination types are not emptied in sandbox
            // mode.
            ReOrganization specialReOrg = null;
            for (ReOrganization node : (LinkedNodeList<ReOrganization>) nodes) {
                if (node.getParentId() == -1L) {
                    specialReOrg = node;

                    break;
                }
            }

            if (specialReOrg != null) {
                if (specialReOrg.getRevision() > finalDestination.getSandbox().revision) {
                    finalDestination.removeAllChildren();
                }
            }
        }

        // the final destination must have a sandbox:
        if (finalDestination.getSandbox() == null) {
            finalDestination.setSandbox(Util.getDefaultSandbox());
        }

        // Nodes already present in the tree are parked under this holder while the tree is
        // rebuilt; for a type newOfSameType does not list it is null, and the parking steps below
        // are skipped.
        BasicHierarchicalCategory tempParentsHolder = newOfSameType(finalDestination);
        // Nodes whose parent was not in the tree when first seen; they are retried in the third
        // pass.
        LinkedNodeList extractedNodes = new LinkedNodeList();

        // Nodes whose parent was already in the tree when first seen; the second pass attaches
        // them.
        LinkedNodeList postponedProcessingNodes = new LinkedNodeList();

        // Set only when node 1 has no slot category at the slot time. Then node 1 becomes the root
        // and every other node without a slot category is placed under node 1; without it such
        // nodes are treated as roots themselves.
        boolean needsSpecialRoot = false;
        if (slot >= 0) {
            // pre-pass: node 1 without a parent in this slot needs a special root
            ExtIterator iter = nodes.extIterator();
            for (iter.reset(); iter.hasNext(); ) {
                BasicHierarchicalCategory node = (BasicHierarchicalCategory) iter.next();
                // A null entry ends the scan; nodes with id -99999 are skipped here and in the
                // main pass.
                if (node == null) break;
                if (node.getInternalId() == -99999L) continue;
                if (node.getSlotCategory(slot) != null) continue;

                if (node.getInternalId() == 1L) {
                    needsSpecialRoot = true;
                }
            }
        }

        ExtIterator iter = nodes.extIterator();
        for (iter.reset(); iter.hasNext(); ) {
            BasicHierarchicalCategory node = (BasicHierarchicalCategory) iter.next();
            if (node == null) break;
            if (node.getInternalId() == -99999L) continue;

            // setDBstate accepts 1 from any state, so every merged node leaves with state 1 when
            // markModified is set.
            if (markModified) node.setDBstate(1);

            // Drops children the node carried from an earlier shape; its children come only from
            // this merge.
            node.removeAllChildren();

            // Example with slot 5: a node whose slot category is 3 gets parent 3; with
            // needsSpecialRoot set, node 1 gets -1 and node 9 without a slot category gets 1;
            // without it, node 9 gets -1 and is treated as the root.
            long parentInternalId = 0;
            if (slot >= 0) {
                BasicHierarchicalCategory slotParent = node.getSlotCategory(slot);
                if (slotParent != null) {
                    parentInternalId = slotParent.getInternalId();
                } else if (needsSpecialRoot) {
                    if (node.getInternalId() == 1L) {
                        parentInternalId = -1L;
                    } else {
                        parentInternalId = 1L;
                    }
                } else {
                    parentInternalId = -1L;
                }
                // Records which slot the node was merged for; the root record's value is later
                // copied to finalDestination.
                node.mappedId = slot;
            } else {
                parentInternalId = node.getParentId();
            }

            // Nodes whose parent is the -333333 placeholder are left out of the tree entirely.
            if (parentInternalId == -333333L) continue;

            // move an already present copy of the node into the temporary holder:
            BasicHierarchicalCategory fParent = finalDestination.getChildMapped(node.getInternalId(), null, false);
            if (fParent == null && tempParentsHolder != null) fParent = tempParentsHolder.getChildMapped(node.getInternalId(), null, false);

            // The earlier copy is detached from its current parent before being parked, so it is
            // never listed under two parents; a copy that stands for the root is not parked.
            if (tempParentsHolder != null && fParent != null && parentInternalId != -1L &&
                    fParent.getParent() != tempParentsHolder) {
                if (fParent.getParent() != null) {
                    fParent.removeFromParent();
                }
                tempParentsHolder.addChild(fParent);
            }
            // the present copy takes the node's values and is placed in its stead (as the root is
            // below), so the items that hold it see them at once
            if (tempParentsHolder != null && fParent != null && fParent != node && parentInternalId != -1L) {
                fParent.copyFieldsFrom(node);
                fParent.setParentId(node.getParentId());
                fParent.setSlots(node.getSlots());
                fParent.setInternalLock(node.getInternalLock());
                fParent.setSessionID(node.getSessionID());
                fParent.setInternalVersion(node.getInternalVersion());
                fParent.mappedId = node.mappedId;
                // From here on the earlier copy takes the node's place, so the second and third
                // pass lists hold the copy rather than the freshly read object.
                node = fParent;
            }

            // The root record is not added as a child: its values are copied into
            // finalDestination, which keeps its identity as the tree's top node.
            if (parentInternalId == -1L) {
                // <root>
                if (finalDestination != node) {
                    finalDestination.copyFieldsFrom(node);

                    finalDestination.setParentId(-1L);
                    finalDestination.setParentCategory(null);

                    // The slots go into a new SlotLinkedList built from the node's slots rather
                    // than the node's own list object.
                    finalDestination.setSlots(new SlotLinkedList(node.getSlots()));

                    finalDestination.setInternalLock(node.getInternalLock());
                    finalDestination.setSessionID(node.getSessionID());
                    finalDestination.setInternalVersion(node.getInternalVersion());

                    finalDestination.mappedId = node.mappedId;

                    // With forceNameExtraction, the root takes the name and description for that
                    // slot; getNameForSlot turns a nameless -333333 node into the localized
                    // "_not_specified_" text.
                    if (slot >= 0 && forceNameExtraction) {
                        finalDestination.setName(node.getNameForSlot(slot));
                        finalDestination.setDescription(node.getDescriptionFor(slot));
                    }
                }
                // Set even when the root record is finalDestination itself, so the root always
                // ends in state 1.
                finalDestination.setDBstate(1);
            } else if (parentInternalId == -99999L) {
                // becomes an orphan.
                if (invalidNodeTempHolder != null) invalidNodeTempHolder.addChild(node);
            } else {
                // By slot the parent is looked up without id mapping; by parent id, getChildById
                // applies the subclass mapping. A parent that is the -333333 placeholder, which
                // getChildOrLoad builds on request for two of the types, or that is the node
                // itself, counts as not found.
                BasicHierarchicalCategory destParent = (slot >= 0) ? finalDestination.getChildMapped(parentInternalId, null, false) :
                        finalDestination.getChildById(parentInternalId, false);
                if (destParent != null && destParent.getInternalId() != -333333L &&
                        destParent.getInternalId() != node.getInternalId()) {
                    // parent already known: attached in the second pass
                    postponedProcessingNodes.add(node);
                } else {
                    // parent not found yet: retried in the third pass
                    extractedNodes.add(node);
                }
            }
        }

        // second pass: attach the nodes whose parent was found.
        ExtIterator secondIter = postponedProcessingNodes.extIterator();
        // Each node's parent is looked up again because first-pass moves may have changed where it
        // sits; in slot mode a node without a slot category and without a special root looks for
        // parent id 0.
        secondIter.reset();
        while (secondIter.hasNext()) {
            BasicHierarchicalCategory bhc = (BasicHierarchicalCategory) secondIter.next();

            long foundParentInternalId = 0;
            BasicHierarchicalCategory parentNode = null;
            if (slot >= 0) {
                BasicHierarchicalCategory slotParent = bhc.getSlotCategory(slot);
                if (slotParent != null) {
                    foundParentInternalId = slotParent.getInternalId();
                } else if (needsSpecialRoot) {
                    foundParentInternalId = 1L;
                }
                // When the node has no slot category, foundParentInternalId is 1 under the special
                // root and stays 0 otherwise.
                parentNode = (slot >= 0) ? finalDestination.getChildMapped(foundParentInternalId, null, false) : finalDestination.getChildById(foundParentInternalId, false);
            } else {
                foundParentInternalId = bhc.getParentId();
                parentNode = finalDestination.getChildById(foundParentInternalId, false);
            }
            // A parent that was parked in the holder during the first pass is still used; the
            // children attached to it are re-queued just below.
            if (parentNode == null) {
                parentNode = (slot >= 0) ? tempParentsHolder.getChildMapped(foundParentInternalId, null, false) : tempParentsHolder.getChildById(foundParentInternalId, false);
            }

            if (parentNode != null) {
                if (slot >= 0 && forceNameExtraction) {
                    bhc.setName(bhc.getNameForSlot(slot));
                    bhc.setDescription(bhc.getDescriptionFor(slot));
                }
                parentNode.addChild(bhc);
            }
        }

        // Children that the second pass hung under a node still parked in the holder are queued
        // for the third pass, so they get attached to parents found in the rebuilt tree.
        if (tempParentsHolder != null && tempParentsHolder.hasChildren())
        {
            // merge everything.
            for (Iterator childIter = tempParentsHolder.getChildren(); childIter.hasNext(); )
            {
                BasicHierarchicalCategory bhc = (BasicHierarchicalCategory)childIter.next();
                if (bhc.hasChildren())
                {
                    extractedNodes.addAll(bhc.getChildList());
                }
            }
        }

        // third pass, repeated while nodes still find their parent.
        int nodesLeft = extractedNodes.size();
        int oldNodesLeft = nodesLeft + 1;

        ExtIterator lastPass = extractedNodes.extIterator();
        while (nodesLeft > 0 && nodesLeft < oldNodesLeft) {
            lastPass.reset();
            while (lastPass.hasNext()) {
                BasicHierarchicalCategory bhc = (BasicHierarchicalCategory) lastPass.next();

                long foundParentInternalId = 0;
                BasicHierarchicalCategory parentNode = null;
                if (slot >= 0) {
                    BasicHierarchicalCategory slotParent = bhc.getSlotCategory(slot);
                    if (slotParent != null) {
                        foundParentInternalId = slotParent.getInternalId();
                    } else if (needsSpecialRoot) {
                        foundParentInternalId = 1L;
                    }
                    parentNode = (slot >= 0) ? finalDestination.getChildMapped(foundParentInternalId, null, false) : finalDestination.getChildById(foundParentInternalId, false);
                } else {
                    foundParentInternalId = bhc.getParentId();
                    parentNode = (slot >= 0) ? finalDestination.getChildMapped(foundParentInternalId, null, false) : finalDestination.getChildById(bhc.getParentId(), false);
                }

                // A node is never attached to itself, even when its own id is the parent id it
                // asks for.
                if (parentNode != null && parentNode.getInternalId() != bhc.getInternalId()) {
                    if (slot >= 0 && forceNameExtraction) {
                        bhc.setName(bhc.getNameForSlot(slot));
                        bhc.setDescription(bhc.getDescriptionFor(slot));
                    }
                    parentNode.addChild(bhc);
                    // Removing through the iterator shrinks extractedNodes, which is how each
                    // pass's progress is measured.
                    lastPass.remove();
                }
            }
            oldNodesLeft = nodesLeft;
            nodesLeft = extractedNodes.size();
        }
        
        // When merging by parent id, nodes that never found a parent get the root's id as parent
        // id and are hung directly under finalDestination, except a node that is finalDestination.
        // extractedNodes is not emptied, so the check that follows reports the count and the
        // names, each on its own line.
        if (nodesLeft > 0 && slot < 0) {
        	String nodeNames ="";
            lastPass.reset();
            while (lastPass.hasNext()) {
                BasicHierarchicalCategory bhc = (BasicHierarchicalCategory) lastPass.next();
                if (slot<0) {
                    bhc.setParentId(finalDestination.getInternalId());
                }
                if (finalDestination.getInternalId() != bhc.getInternalId()) {
                    finalDestination.addChild(bhc);
                }
                nodeNames += "\n" + bhc.getName();
            }
            Verify.check(extractedNodes.isEmpty(), "Unable to find a parent for " + Integer.toString( extractedNodes.size()) + " node(s).\nSetting parent of the following nodes to root: " + nodeNames);
        }
    }

    /**
     * Copies the expanded flag of every node of source to the node with the same id in destTree.
     *
     * @param source
     * @param destTree
     */
    public static void copyFlagsRecursive(BasicHierarchicalCategory source, BasicHierarchicalCategory destTree) {
        // Only a node whose id matches copies the flag; children are matched by id through
        // getChildOrLoad without remote loading, and a source child with no match in destTree is
        // skipped with its whole subtree. getChildOrLoad gives each visited destTree node an empty
        // child list if it had none.
        if (source.getInternalId() == destTree.getInternalId()) {
            destTree.setExpanded(source.isExpanded());
        }
        if (source.hasChildren()) {
            ExtIterator iter = source.getChildren();
            for (iter.reset(); iter.hasNext(); ) {
                BasicHierarchicalCategory node = (BasicHierarchicalCategory) iter.next();
                BasicHierarchicalCategory copyNode = destTree.getChildOrLoad(node.getInternalId(), false);
                if (copyNode != null) {
                    copyFlagsRecursive(node, copyNode);
                }
            }
        }
    }

    @Override
    public Object clone() {
        // Trees are duplicated with copyTree, which rebuilds each node through createInstance.
        throw new UnsupportedOperationException("Clone is not supported for BasicHierarchicalCategory");
    }

    public static void collectNodes(BasicHierarchicalCategory destNode, LinkedNodeList list) {
        collectNodes(destNode, list, false);
    }

    /**
     * Walks the subtree in pre-order without recursion, keeping a stack of the child iterators
     * still in use; destNode comes first. With modifiedOnly, only nodes that are modified or in
     * state 2 are added, but all nodes are still visited. Example: root R with children A (child
     * B) and C yields R, A, B, C.
     */
    public static void collectNodes(BasicHierarchicalCategory destNode, LinkedNodeList list, boolean modifiedOnly) {
        if (destNode == null) {
            return;
        }
        Stack iterators = new Stack();

        BasicHierarchicalCategory current = null;
        ExtIterator iter = null;
        current = destNode;
        if (!modifiedOnly || current.isModified() || current.getDBstate() == 2) {
            list.addLast2(current);
        }
        if (!destNode.hasChildren()) {
            return;
        }

        // The loop ends through the return statements: when all stacked iterators are exhausted,
        // or at once when destNode has no children.
        for (; current != null; ) {
            if (current.hasChildren()) {
                // The iterator of the current level is saved before descending, so the walk
                // resumes with the next sibling once the child's subtree is done.
                if (iter != null)
                    iterators.push(iter);
                iter = current.getChildren();
                iter.reset();
            }
            if (iter.hasNext()) {
                current = (BasicHierarchicalCategory) iter.next();
                if (!modifiedOnly || current.isModified() ||
                        current.getDBstate() == 2) {
                    list.addLast2(current);
                }
            } else {
                // Climbs back through the saved iterators until one still has a sibling; an empty
                // stack means the whole subtree was visited.
                while (!iter.hasNext()) {
                    if (!iterators.isEmpty())
                        iter = (ExtIterator) iterators.pop();
                    else
                        return;
                }
                current = (BasicHierarchicalCategory) iter.next();
                if (!modifiedOnly || current.isModified() ||
                        current.getDBstate() == 2) {
                    list.addLast2(current);
                }
            }
        }
    }

    /**
     * Shorthand that merges by parent id rather than by slot.
     */
    public static boolean loadTree(ServletConnection servletConnection, BasicHierarchicalCategory destination, boolean lock, BasicHierarchicalCategory tempDestination) throws Throwable {
        return loadTree(servletConnection, destination, lock, tempDestination, -1L);
    }

    /**
     * Reads all category records from the connection and merges them into the destination tree.
     * If <b>lock</b> is true, every loaded node must be locked by the current user; otherwise the
     * locks held by the current user are released and a LockException is thrown.
     *
     * @param servletConnection connection the records are read from.
     * @param destination       target node structure to be filled.
     * @param lock              whether the loaded nodes must be locked by the current user.
     * @param tempDestination   holder for the nodes whose parent is inactive.
     * @param slot              slot used to find the parents, or a negative value to use the parent ids.
     * @return <b>true</b> if at least one node was found.
     * @throws Throwable <b>LockException</b> if a node is not locked by the current user.
     */
    public static boolean loadTree(ServletConnection servletConnection, BasicHierarchicalCategory destination, boolean lock,
                                   BasicHierarchicalCategory tempDestination, long slot) throws Throwable {
        // The comparator orders by internal id; stateSorted stays true while records arrive in
        // ascending id order, so the sort below is skipped for ordered input. Example: ids 3, 5, 4
        // compare 5 with 4 greater than zero and force a sort.
        Comparator iiDcompare = new MyIIDComparator();
        boolean somethingFound = false;
        LinkedNodeList currentLoadedNodes = new LinkedNodeList();
        boolean stateSorted = true;
        boolean gotLock = false;
        BasicHierarchicalCategory lastNode = null;
        LockException lockException = null;
        BasicHierarchicalCategory currentNode;
        if (destination.usesBlobRecords()) {
            currentNode = (BasicHierarchicalCategory) getNextRemoteBlobRecord(servletConnection);
        } else {
            currentNode = (BasicHierarchicalCategory) getNextRemoteRecord(servletConnection);
        }
        while (currentNode != null) {
            somethingFound = true;
            currentNode.setDBstate(1);
            // Only the first node not locked by the current user is recorded in the exception;
            // reading continues so that every record is collected for the release below.
            if (lock && !gotLock && !currentNode.isLockedByCurrentUser()) {
                lockException = new LockException(currentNode);
                gotLock = true;
            }
            currentLoadedNodes.addLast2(currentNode);
            if (stateSorted && lastNode != null) {
                if (iiDcompare.compare(lastNode, currentNode) > 0) {
                    stateSorted = false;
                }
            }
            lastNode = currentNode;
            if (destination.usesBlobRecords()) {
                currentNode = (BasicHierarchicalCategory) getNextRemoteBlobRecord(servletConnection);
            } else {
                currentNode = (BasicHierarchicalCategory) getNextRemoteRecord(servletConnection);
            }
        }
        // Before the exception is thrown, every loaded node the current user does hold gets lock 0
        // and state 3 and is saved through POSaver, and nothing is merged into the destination.
        if (lockException != null) {
            ExtIterator freeIter = currentLoadedNodes.extIterator();
            for (freeIter.reset(); freeIter.hasNext(); ) {
                currentNode = (BasicHierarchicalCategory) freeIter.next();
                if (currentNode.isLockedByCurrentUser()) {
                    currentNode.setInternalLock(0L);
                    currentNode.setDBstate(3);
                    (new POSaver(currentNode)).save();
                }
            }
            throw lockException;
        }
        if (!stateSorted) {
            Collections.sort(currentLoadedNodes, iiDcompare);
        }

        // markModified is false because every record was already set to state 1 as it was read.
        mergeIntoList(currentLoadedNodes, destination, false, tempDestination, slot);

        return somethingFound;
    }

    /**
     * Orders categories by the sign of the difference of their internal ids; for other objects
     * null sorts first and the rest compare by toString.
     */
    public static class MyIIDComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            if (o1 instanceof BasicHierarchicalCategory && o2 instanceof BasicHierarchicalCategory) {
                long diff = ((BasicHierarchicalCategory) o1).getInternalId() - ((BasicHierarchicalCategory) o2).getInternalId();
                if (diff < 0) return -1;
                if (diff > 0) return 1;
                return 0;
            } else {
                if (o1 == null) {
                    if (o2 == null) return 0;
                    return -1;
                }
                if (o2 == null) return 1;
                return o1.toString().compareTo(o2.toString());
            }
        }
    }

    /**
     * Depth-first pre-order iterator over a subtree, starting with the root itself; reset must be
     * called before use. The stack holds the child iterators of the ancestors, each left on the
     * child being visited, so next on a popped iterator steps past a finished subtree.
     */
    public static class allit extends ExtIteratorAdapter {
        public Stack stack;

        public OutlineNode current;

        public OutlineNode root;

        public ExtIterator childIterator;

        public allit(OutlineNode root) {
            this.root = root;
            stack = new Stack();
        }

        /**
         * Copies the position by calling clone on the current child iterator and on each stacked
         * iterator, so the copy and the original can advance separately.
         */
        private allit(allit src) {
            current = src.current;
            root = src.root;

            if (src.childIterator != null) {
                childIterator = (ExtIterator) src.childIterator.clone();
            } else {
                childIterator = null;
            }

            stack = new Stack();
            stack.setSize(src.stack.size());
            for (int i = 0; i < stack.size(); i++) {
                stack.setElementAt(((ExtIterator) src.stack.get(i)).clone(), i);
            }
        }

        @Override
        public void reset() {
            // Restarts at the root; the root's child iterator is null when the root has no child
            // list, which advance treats as having no children.
            current = root;
            childIterator = current.getChildren();
            stack.clear();
        }

        // moves to the next node in depth-first order
        public void advance() {
            // peek, not next, reads the child so that its parent's iterator stays on it while its
            // subtree is visited. Example: root R with leaf children A and B visits R, A, B: after
            // A, R's iterator is popped, next moves past A, and the recursive call peeks B.
            if (childIterator != null && childIterator.hasNext()) {
                current = (BasicHierarchicalCategory) childIterator.peek();
                stack.push(childIterator);
                childIterator = current.getChildren();
            } else if (!stack.isEmpty()) {
                childIterator = (ExtIterator) stack.pop();
                if (childIterator != null) {
                    childIterator.next();
                    advance();
                } else {
                    current = null;
                }
            } else {
                current = null;
            }
        }

        @Override
        public Object peek() {
            return current;
        }

        @Override
        public boolean hasNext() {
            return current != null;
        }

        @Override
        public Object next() {
            // Returns the node that was current before advancing, so the first call after reset
            // returns the root.
            OutlineNode current = this.current;
            advance();
            return current;
        }

        @Override
        public Object clone() {
            return new allit(this);
        }
    }

    /**
     * Creates an iterator over the tree starting at this node
     *
     * @return the iterator, not yet reset
     */
    public ExtIterator descendants() {
        return new allit(this);
    }

    /**
     * Unlike descendants, the returned iterator is already reset and starts at this node.
     */
    public ExtIterator descendantIterator() {
        ExtIterator iter = descendants();
        iter.reset();
        return iter;
    }

    @Override
    public Sandbox getSandbox() {
        // Never yields null while a default sandbox exists, even for nodes read from a stream.
        if (sandbox == null) {
            return Util.getDefaultSandbox();
        }
        return sandbox;
    }

    public void setSandbox(Sandbox sandbox) {
        this.sandbox = sandbox;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    @Override
    public void markModified() {
        setModified(true);
    }

    /**
     * Sets the flag on this node and every node below it through the child lists; linked children
     * are not touched.
     */
    public void setModifiedRecursive(boolean modified) {
        setModified(modified);
        if (hasChildren()) {
            Iterator iter = getChildren();
            while (iter.hasNext()) {
                ((BasicHierarchicalCategory) iter.next()).setModifiedRecursive(modified);
            }
        }
    }

    @Override
    public boolean isModified() {
        return modified;
    }

    @Override
    public long getInternalId() {
        return internalId;
    }

    public void setInternalId(long internalId) {
        this.internalId = internalId;
    }

    @Override
    public long getInternalLock() {
        return internalLock;
    }

    @Override
    public void setInternalLock(long lockValue) {
        this.internalLock = lockValue;
    }


    @Override
    public String getName() {
        // A null name reads as an empty string; only in debug mode do the reserved ids get labels,
        // and -333333 still reads as empty.
        if (name == null) {
            if (Util.isDebugMode()) {
                switch ((int) getInternalId()) {
                    case -333333:
                        return "";
                    case -99999:
                        return "INACTIVE_ROOT_ID";
                    case -10:
                        return "UNINITIALIZEDID";
                    case -1:
                        return "NOPARENTID";
                    default:
                        return "";
                }
            }
            return "";
        } else {
            return name;
        }
    }

    public String getNameForSlot(long slot) {
        // The slot argument is not used; a nameless -333333 node is given the localized
        // "_not_specified_" text as its name, which marks it modified and makes later getName
        // calls return that text.
        if (name == null && getInternalId() == -333333L) {
            setName(bundle.getString("_not_specified_"));
        }
        return getName();
    }

    public String getDescriptionFor(long slot) {
        return getDescription();
    }

    @Override
    public void setName(String name) {
        // The stored name is always trimmed, and the node is marked modified only when the trimmed
        // text differs. Example: with "Sales" stored, setName(" Sales ") changes nothing. name
        // must not be null, since trim is called on it.
        if (this.name == null || this.name.compareTo(name.trim()) != 0)
            markModified();
        this.name = name.trim();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        // Unlike the name, the description is stored untrimmed and may be null; any change,
        // including to or from null, marks the node modified.
        if (this.description == null) {
            if (description != null) {
                markModified();
            }
        } else {
            if (description == null || this.description.compareTo(description) != 0) {
                markModified();
            }
        }
        this.description = description;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    /**
     * With overwrite, every descendant gets the same parentId given here, not its own parent's id;
     * without it only this node changes.
     */
    public void setParentIdRecursive(long parentId, boolean overwrite) {
        this.parentId = parentId;
        if (overwrite && hasChildren()) {
            ExtIterator iter = getChildren();
            for (iter.reset(); iter.hasNext(); ) {
                ((BasicHierarchicalCategory) iter.next()).setParentIdRecursive(parentId, true);
            }
        }
    }

    public BasicHierarchicalCategory getParentCategory() {
        return parentCategory;
    }

    /**
     * When the parent really changes, compared by internal id, this node and both old and new
     * parent are marked modified. Setting null clears the link and marks them, but does not take
     * this node out of the old parent's list; removeFromParent does that first.
     */
    public void setParentCategory(BasicHierarchicalCategory parentCategory) {
        if (this.parentCategory == null) {
            if (parentCategory != null) {
                markModified();
                parentCategory.markModified();
            }
        } else {
            if (parentCategory == null) {
                markModified();
                this.parentCategory.markModified();
            } else if (parentCategory.getInternalId() != this.parentCategory.getInternalId()) {
                markModified();
                parentCategory.markModified();
                this.parentCategory.markModified();
            }
        }
        // After the link is set, parentName and parentId follow the new parent, and this node is
        // appended to the new parent's child list unless a child with the same id is already
        // there.
        this.parentCategory = parentCategory;
        if (this.parentCategory != null) {
            this.parentName = this.parentCategory.getName();
            this.parentId = this.parentCategory.getInternalId();
            if (!this.parentCategory.hasChild(this)) {
                this.parentCategory.addChild(this);
            }
        }
    }

    public HierarchicalCategoryListWithHash getChildList() {
        return childList;
    }

    @Override
    public ExtIterator getChildren() {
        // Null when the child list was never created, so callers test hasChildren or null first.
        if (getChildList() != null) {
            return getChildList().extIterator();
        }
        return null;
    }

    /**
     * Returns an iterator over all the given node ancestors:
     * <ul>
     * <li>first element: parent</li>
     * <li>second element.getParent(): grandparent</li>
     * <li>etc.</li>
     * <li>last element: the root (parent==null)</li>
     * </ul>
     * When Iterator is Empty, then no parent.
     *
     * @return the ancestors, nearest first
     */
    public ExtIterator getAncestors() {
        // Built once as a list from the nearest parent up to the root; the root gets an empty
        // iterator.
        LinkedNodeList list = new LinkedNodeList();
        BasicHierarchicalCategory currentNode = this.getParentCategory();
        while (currentNode != null) {
            list.add(currentNode);
            currentNode = currentNode.getParentCategory();
        }
        return list.extIterator();
    }

    /**
     * Same stack-driven pre-order walk as collectNodes, but without this node, collected into a
     * new list whose iterator is returned.
     */
    public ExtIterator getDescendants() {
        Stack iterators = new Stack();
        LinkedNodeList lsubtree = new LinkedNodeList();
        ExtIterator iter = null;
        if (hasChildren()) {
            for (BasicHierarchicalCategory current = this; current != null; ) {
                if (current.hasChildren()) {
                    if (iter != null)
                        iterators.push(iter);
                    iter = current.getChildren();
                    iter.reset();
                }
                if (iter.hasNext()) {
                    current = (BasicHierarchicalCategory) iter.next();
                    lsubtree.addLast2(current);
                } else {
                    while (!iter.hasNext()) {
                        if (!iterators.isEmpty())
                            iter = (ExtIterator) iterators.pop();
                        else
                            return lsubtree.extIterator();
                    }
                    current = (BasicHierarchicalCategory) iter.next();
                    lsubtree.addLast2(current);
                }
            }
        }
        return lsubtree.extIterator();
    }

    /**
     * Recursive pre-order collection, this node first, through the child lists only.
     */
    public void collectSubtree(LinkedNodeList nodes) {
        nodes.addLast2(this);
        ExtIterator childrenIter = getChildren();
        if (childrenIter != null) {
            childrenIter.reset();
            while (childrenIter.hasNext()) {
                ((BasicHierarchicalCategory) childrenIter.next()).collectSubtree(nodes);
            }
        }
    }

    public ExtIterator getSubtreeIterator() {
        LinkedNodeList result = new LinkedNodeList();
        collectSubtree(result);
        return result.extIterator();
    }

    private void setChildList(HierarchicalCategoryListWithHash childList) {
        this.childList = childList;
    }

    public LinkedNodeList getLinkedChildren() {
        return linkedChildren;
    }

    /**
     * Empties the linked children of the whole subtree; the child lists themselves are kept.
     */
    public void clearCaches() {
        if (linkedChildren != null) {
            linkedChildren.clear();
        }
        if (getChildList() != null) {
            Iterator iter = this.getChildren();
            while (iter.hasNext()) {
                ((BasicHierarchicalCategory) iter.next()).clearCaches();
            }
        }
    }

    public ExtIterator getLinkedChildIterator() {
        if (getLinkedChildren() != null) {
            return getLinkedChildren().extIterator();
        }
        return null;
    }

    /**
     * Installs the given list object itself as the linked children; no entries are copied.
     */
    public void setLinkedChildren(HierarchicalCategoryListWithHash children) {
        this.linkedChildren = children;
    }

    /**
     * Adds a child and makes this node its parent.
     *
     * @param newChild
     */
    /**
     * The parent of this category at a time. The tree keeps no history of parents (a category is moved by a
     * reorganization, which changes its parent for good), so this is its parent; only its name is dated.
     */
    public BasicHierarchicalCategory getParentAt(long when) {
        return getParentCategory();
    }

    /** The category of this subtree (this one or a descendant) with the given name, or null. */
    public BasicHierarchicalCategory findByName(String categoryName) {
        // Exact, case-sensitive match in pre-order, so the first matching node nearest the start
        // of the walk is returned.
        if (categoryName == null)
            return null;
        if (categoryName.equals(getName()))
            return this;
        ExtIterator it = getChildren();
        if (it == null)
            return null;
        for (it.reset(); it.hasNext(); ) {
            BasicHierarchicalCategory found = ((BasicHierarchicalCategory) it.next()).findByName(categoryName);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * This category or the one below it whose dotted path (as substring(0, -1) writes it) or name is
     * the given text, or null: the category browse dialog turns its typed text back into a node.
     */
    public Object lookup(String ancestorName) {
        // Example: for C under B under root A, substring(0, -1) is "A.B.C", so both "A.B.C" and
        // "C" find C, though a plain name may first match an earlier node with the same name.
        if (ancestorName == null)
            return null;
        if (ancestorName.equals(substring(0, -1)) || ancestorName.equals(getName()))
            return this;
        ExtIterator it = getChildren();
        if (it == null)
            return null;
        for (it.reset(); it.hasNext(); ) {
            Object found = ((BasicHierarchicalCategory) it.next()).lookup(ancestorName);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The outline level of this category: its depth in the tree. */
    public int getLevel() {
        return getDepth();
    }

    /** Adds a child given as an outline node (it is a category of this tree). */
    public void addChild(OutlineNode node) {
        // A node that is not a category fails the cast with a ClassCastException.
        addChild((BasicHierarchicalCategory) node);
    }

    /**
     * Example trace for a new child x: x's parent is not this, so setParentCategory runs, finds no
     * child with x's id and calls addChild again, which appends x; back here the sandbox is copied
     * and the final hasChild check keeps x from being appended twice.
     */
    public void addChild(BasicHierarchicalCategory newChild) {
        if (getChildList() == null) {
            setChildList(new HierarchicalCategoryListWithHash());
        }
        if (newChild.getParentCategory() != this) {
            newChild.setParentCategory(this);
            newChild.setSandbox(this.getSandbox());
        }
        // Membership is by internal id, so a different object with the id of an existing child is
        // not added.
        if (!hasChild(newChild)) {
            getChildList().appendCategory(newChild);
        }
    }

    public abstract BasicHierarchicalCategory createInstance(FieldSandbox sandbox, long id);

    public BasicHierarchicalCategory createAndAddChild(FieldSandbox sandbox, long id) {
        BasicHierarchicalCategory child = createInstance(sandbox, id);
        addChild(child);
        return child;
    }

    /**
     * Inserts newChild at oldChild's index; oldChild stays in the list one place later. Returns
     * false when this node has no children or does not hold oldChild.
     */
    public boolean replaceChild(BasicHierarchicalCategory newChild, BasicHierarchicalCategory oldChild) {
        if (hasChildren() && getChildList().contains(oldChild)) {
            int insertAt = getChildList().indexOf(oldChild);
            getChildList().addAt(insertAt, newChild);
            if (newChild.getParentCategory() != this) {
                newChild.setParentCategory(this);
            }
            return true;
        }
        return false;
    }

    /**
     * Same as replaceChild but one place later, so newChild lands right after previousChild.
     */
    public boolean insertChildAfter(BasicHierarchicalCategory newChild, BasicHierarchicalCategory previousChild) {
        if (hasChildren() && getChildList().contains(previousChild)) {
            int insertAt = getChildList().indexOf(previousChild);
            getChildList().addAt(insertAt + 1, newChild);
            if (newChild.getParentCategory() != this) {
                newChild.setParentCategory(this);
            }
            return true;
        }
        return false;
    }

    /**
     * Creates the child list if needed and makes this node the child's parent; setParentCategory
     * appends the child, and the result is true in every case.
     */
    public boolean adoptChild(BasicHierarchicalCategory child) {
        if (childList == null) childList = new HierarchicalCategoryListWithHash();
        if (child.getParentCategory() != this) {
            child.setParentCategory(this);
        }
        return true;
    }

    /**
     * Creates a new node and inserts it at the position of this node under the same parent.
     *
     * @param sandbox
     * @param id
     * @return the new node, or null if this node has no parent
     */
    public BasicHierarchicalCategory replaceSelfWithNew(FieldSandbox sandbox, long id) {
        // The root gets null because it has no parent list to insert into.
        BasicHierarchicalCategory parent = getParentCategory();
        if (parent == null) {
            return null;
        }
        BasicHierarchicalCategory newOrg = createInstance(sandbox, id);
        if (parent.replaceChild(newOrg, this)) {
            return newOrg;
        }
        return null;
    }

    public BasicHierarchicalCategory insertNewAfterSelf(FieldSandbox sandbox, long id) {
        BasicHierarchicalCategory parent = getParentCategory();
        if (parent == null) {
            return null;
        }
        BasicHierarchicalCategory newOrg = createInstance(sandbox, id);
        if (parent.insertChildAfter(newOrg, this)) {
            return newOrg;
        }
        return null;
    }

    /**
     * With existing children the new node is added through addCategory and then linked;
     * setParentCategory finds it already listed and does not append it again.
     */
    public BasicHierarchicalCategory addNewChild(FieldSandbox sandbox, long id) {
        BasicHierarchicalCategory child = createInstance(sandbox, id);
        if (hasChildren()) {
            getChildList().addCategory(child);
            child.setParentCategory(this);
        } else {
            addChild(child);
        }
        return child;
    }

    /**
     * Adds a new child, with a new id and the given name, after the existing children.
     * @return the new child
     */
    public BasicHierarchicalCategory insertChild(FieldSandbox sandbox, String name) {
        // The id comes from Client.getNewIds(1); the name goes through setName, so it is trimmed.
        BasicHierarchicalCategory child = addNewChild(sandbox, Client.getNewIds(1));
        child.setName(name);
        return child;
    }

    /**
     * Adds a new sibling, with a new id and the given name, right after this node.
     * @return the new node, or null for the root (it has no siblings)
     */
    public BasicHierarchicalCategory insertAfter(FieldSandbox sandbox, String name) {
        BasicHierarchicalCategory sibling = insertNewAfterSelf(sandbox, Client.getNewIds(1));
        if (sibling != null) {
            sibling.setName(name);
        }
        return sibling;
    }

    /**
     * Adds a new sibling, with a new id and the given name, right before this node.
     * @return the new node, or null for the root (it has no siblings)
     */
    public BasicHierarchicalCategory insertBefore(FieldSandbox sandbox, String name) {
        // replaceSelfWithNew places the new node at this node's index and keeps this node.
        BasicHierarchicalCategory sibling = replaceSelfWithNew(sandbox, Client.getNewIds(1));
        if (sibling != null) {
            sibling.setName(name);
        }
        return sibling;
    }

    /**
     * Same placement rules as addNewChild, for a node that already exists.
     */
    public void appendChild(BasicHierarchicalCategory child) {
        if (hasChildren()) {
            getChildList().addCategory(child);
            child.setParentCategory(this);
        } else {
            addChild(child);
        }
    }

    /**
     * Returns false for the root. A collapsed node with children hands them to its parent before
     * leaving: each replaceChild puts a child at this node's current index, pushing this node
     * right. Example: parent list [P1, T] with T's children X, Y becomes [P1, X, T], then [P1, X,
     * Y, T], then [P1, X, Y]. An expanded node leaves with its children still under it.
     */
    public boolean removeAndReparent() {
        boolean okRemoved = false;

        BasicHierarchicalCategory parent = getParentCategory();
        if (parent != null) {
            if (!isExpanded() && hasChildren()) {
                ExtIterator iter = getChildren();
                iter.reset();
                while (iter.hasNext()) {
                    BasicHierarchicalCategory child = (BasicHierarchicalCategory) iter.next();
                    parent.replaceChild(child, this);
                }
            }
            removeFromParent();
            okRemoved = true;
        }
        return okRemoved;
    }

    public String getPathString() {
        return getFullPath();
    }

    @Override
    public String getPath() {
        return getFullPath();
    }

    @Override
    public String getDisplayValue() {
        return getName();
    }

    /**
     * The full dotted path, passed through Util.encode.
     */
    public String getEncodedPath() {
        return Util.encode(getFullPath());
    }

    /**
     * Returns the e-mail name of this node, built from its name and the name of its parent.
     *
     * @return String - name used for e-mails
     */
    public String getEmailName() {
        // Uses the bundle pattern with the node and parent names, or the root pattern with the
        // node name alone.
        BasicHierarchicalCategory parent = getParentCategory();
        if (parent != null) {
            return MessageFormat.format(bundle.getString("0_org_email_name"), new Object[]{getName(),
                    parent.getName()});
        } else {
            return MessageFormat.format(bundle.getString("0_root_org_email_name"), new Object[]{getName()});
        }
    }

    /**
     * Example: C under B under root A gives "A.B.C"; the root gives just its own name.
     */
    public String getFullPath() {
        Stack fullPath = new Stack();
        BasicHierarchicalCategory current = getParentCategory();
        while (current != null) {
            fullPath.push(current.getName());
            current = current.getParentCategory();
        }
        StringBuffer fullPathString = new StringBuffer();
        while (!fullPath.isEmpty()) {
            fullPathString.append((String) fullPath.pop());
            fullPathString.append(".");
        }
        fullPathString.append(this.getName());
        return fullPathString.toString();
    }

    @Override
    public String getName8() {
        return getName();
    }

    @Override
    public String substring(int start, int end) {
        // Levels are depths with the root at 0: start below 0 returns the own name, end below 0
        // means the node's own depth. Example for C at depth 2 under A.B: substring(0, 1) is
        // "A.B", substring(1, 2) is "B.C", and a start above 2 gives an empty string.
        if (start < 0) return getName();
        if (end < 0) {
            end = getDepth();
        }
        if (end < start) {
            return new String("");
        }
        BasicHierarchicalCategory current = this;
        if (current.getDepth() < start) {
            return new String("");
        }
        while (current.getDepth() > end) {
            current = current.getParentCategory();
        }
        Stack parents = new Stack();
        String ret;
        while (current.getDepth() > start) {
            parents.push(current);
            current = current.getParentCategory();
        }
        StringBuffer tmp = new StringBuffer(current.getName());
        while (!parents.isEmpty()) {
            tmp.append('.');
            tmp.append(((BasicHierarchicalCategory) parents.pop()).getName());
        }
        ret = tmp.toString();
        return ret;
    }

    @Override
    public FieldHierarchyStringData toHierarchyString(FieldSandbox fsb) {
        return new FieldHierarchyStringData(fsb, this);
    }

    @Override
    public String toString() {
        return getFullPath();
    }

    @Override
    public int hashCode() {
        // Derived from the internal id only, matching equals; a node's id must not change while it
        // sits in a hashed collection.
        final long id = getInternalId();
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Objects of different classes never compare equal, even with the same id.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        return this.getInternalId() == ((BasicHierarchicalCategory) obj).getInternalId();
    }

    /**
     * Compares ids while walking up the parents, so a node counts as its own descendant.
     */
    public boolean isDescendantOrSelf(BasicHierarchicalCategory parent) {
        if (parent == null) {
            return false;
        }
        if (parent.getInternalId() == this.getInternalId()) {
            return true;
        }
        if (getParentCategory() == null) {
            return false;
        }
        return getParentCategory().isDescendantOrSelf(parent);
    }

    /**
     * Applies the subclass's id mapping before the lookup.
     */
    public BasicHierarchicalCategory getChildById(long iid, boolean checkSandbox) {
        return getChildMapped(iid, getIdMapping(), checkSandbox);
    }

    /**
     * The id is translated through the mapping first; this node matches on its own id, otherwise
     * the lookup goes through getChildOrLoad.
     */
    public BasicHierarchicalCategory getChildMapped(long iid, Hashtable orgMapper, boolean searchSandbox) {
        long mapped = iid;
        if (orgMapper != null) {
            mapped = mapId(iid, orgMapper);
        }
        if (getInternalId() == mapped) return this;

        return getChildOrLoad(mapped, searchSandbox);
    }

    /**
     * Searches this node and its subtree for the node with the given full path.
     *
     * @param path
     * @return the node found, or null
     */
    public Object findByPath(String path) {
        // Compares full paths in pre-order; every call rebuilds its path by walking to the root,
        // so the cost grows with both depth and subtree size.
        if (this.getFullPath().equals(path)) {
            return this;
        }
        if (this.hasChildren()) {
            ExtIterator iter = this.getChildren();
            for (iter.reset(); iter.hasNext(); ) {
                BasicHierarchicalCategory child = (BasicHierarchicalCategory) (((BasicHierarchicalCategory) iter.next()).findByPath(path));
                if (child != null) {
                    return child;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Compares ancestors by object identity, unlike the id-based checks above; a node is not its
     * own ancestor.
     */
    public boolean hasAncestor(BasicHierarchicalCategory ancestor) {
        BasicHierarchicalCategory parent = this;
        while (parent != null) {
            parent = parent.getParentCategory();
            if (parent == ancestor) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches the whole subtree by id through hasChild at each level.
     */
    public boolean containsDescendant(BasicHierarchicalCategory child) {
        if (hasChild(child)) {
            return true;
        }
        if (hasChildren()) {
            ExtIterator iter = getChildren();
            for (iter.reset(); iter.hasNext(); ) {
                BasicHierarchicalCategory current = (BasicHierarchicalCategory) iter.next();
                if (current.containsDescendant(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Linear scan over the child list comparing internal ids; child must not be null.
     */
    public boolean hasChild(BasicHierarchicalCategory child) {
        if (!hasChildren()) {
            return false;
        } else {
            ExtIterator childIter = getChildren();
            for (childIter.reset(); childIter.hasNext(); ) {
                BasicHierarchicalCategory tmp = (BasicHierarchicalCategory) childIter.next();
                if (tmp.getInternalId() == child.getInternalId()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Moves this node to the end of the child list of the sibling right before it. Example: parent
     * with [A, B, T, C] ends as [A, B, C] with T as B's last child. A first child or the root is
     * left alone and false is returned.
     */
    public boolean demoteToPreviousSibling() {
        boolean changed = false;

        BasicHierarchicalCategory parent = getParentCategory();
        if (parent != null && !isFirstChild()) {
            ExtIterator iter = parent.getChildren();
            BasicHierarchicalCategory previous = parent;
            BasicHierarchicalCategory current = previous;
            for (iter.reset(); iter.hasNext(); ) {
                previous = current;
                current = (BasicHierarchicalCategory) iter.next();
                if (current == this) {
                    removeFromParent();
                    previous.addChild(this);
                    // For organizations, adoptChild is also called on this node with the new
                    // parent as argument.
                    if (this instanceof Organization) {
                        ((Organization) this).adoptChild((Organization) previous);
                    }
                    changed = true;
                    break;
                }
            }
        }
        return changed;
    }

    /**
     * Moves this node to right after its parent in the grandparent's list and takes over the
     * siblings that followed it. Example: grandparent G, parent P with [A, T, B, C]: T goes after
     * P under G, and B and C become T's children in that order.
     */
    public boolean promoteToParentLevel() {
        // nothing happens when the parent is the root.
        boolean changed = false;

        BasicHierarchicalCategory parent = getParentCategory();
        if (parent != null) {
            ExtIterator iter = parent.getChildren();
            BasicHierarchicalCategory current = null;
            // The empty loop only advances the iterator until it has returned this node, so it is
            // left on the first following sibling.
            for (iter.reset(); iter.hasNext() && current != this; current = (BasicHierarchicalCategory) iter.next()) {
            }
            // With no grandparent nothing moves and false is returned.
            BasicHierarchicalCategory grandParent = parent.getParentCategory();
            if (grandParent != null) {
                removeFromParent();
                boolean ok = grandParent.insertChildAfter(this, parent);
                changed = changed || ok;
                if (ok && this instanceof Organization) {
                    ((Organization) this).adoptChild((Organization) grandParent);
                }
                // the following siblings become children of this node
                while (iter.hasNext()) {
                    BasicHierarchicalCategory toBeRemoved = (BasicHierarchicalCategory) iter.next();
                    toBeRemoved.removeFromParent();
                    addChild(toBeRemoved);
                    if (toBeRemoved instanceof Organization) {
                        ((Organization) toBeRemoved).adoptChild((Organization) this);
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Detaches the whole subtree level by level: each child is emptied first, then removed from
     * this node, which also clears its parent link.
     */
    public void removeAllChildren() {
        if (hasChildren()) {
            ExtIterator iter = this.getChildren();
            iter.reset();
            BasicHierarchicalCategory child;
            while (iter.hasNext()) {
                child = (BasicHierarchicalCategory) iter.next();

                child.removeAllChildren();
                child.removeFromParent();
            }
        }
    }

    /**
     * Compares two nodes of the same tree. A node that contains the other sorts first; otherwise the
     * field compares the first pair of ancestors that share the same parent or are both roots.
     *
     * @param other     Node to be compared
     * @param field     [optional] the field used to compare the ancestors.
     * @param ascending false if descending order is intended.
     * @return same neg and pos results as the comparator.
     */
    public int compareWith(BasicHierarchicalCategory other, ComparingField field, boolean ascending) {
        if (this.containsDescendant(other)) {
            return (ascending) ? -1 : 1;
        }
        if (other.containsDescendant(this)) {
            return (ascending) ? 1 : -1;
        }
        if (other == this) {
            return 0;
        }
        // find common root
        for (BasicHierarchicalCategory firstPivotRoot = this; firstPivotRoot != null;
                firstPivotRoot = firstPivotRoot.getParentCategory()) {
            // Example: A under P and B under Q, with P and Q under R: A and B share no parent, nor
            // do A and Q, R or B; then P against Q share R, so the field compares P with Q.
            BasicHierarchicalCategory secondPivotRoot = other;
            while (secondPivotRoot != null) {
                if (secondPivotRoot.getParentCategory() == null &&
                        firstPivotRoot.getParentCategory() == null) {
                    // both roots, compare
                    int result = (field == null) ? 0 : field.compare(firstPivotRoot, ascending,
                            secondPivotRoot);
                    return ascending ? result : -result;
                }
                if (secondPivotRoot.getParentCategory() != null &&
                        firstPivotRoot.getParentCategory() != null &&
                        secondPivotRoot.getParentCategory().getInternalId() == firstPivotRoot
                                .getParentCategory().getInternalId()) {
                    int result = (field == null) ? 0 : field.compare(firstPivotRoot, ascending,
                            secondPivotRoot);
                    return ascending ? result : -result;
                }
                secondPivotRoot = secondPivotRoot.getParentCategory();
            }
        }
        return 0;
    }

    /**
     * Compares the positions of two nodes in the hierarchy; an ancestor sorts before its descendants.
     *
     * @param other
     * @return 0 iff same path.
     */
    public int compareHierarchyPosition(BasicHierarchicalCategory other) {
        // The deeper node climbs to the other's depth before comparing; equal paths then mean one
        // is an ancestor of the other, and the ancestor sorts first. Example: A.B.C against A.B
        // climbs to A.B, gets 0 and returns 1.
        int myDepth = getDepth();
        int otherDepth = other.getDepth();
        if (myDepth == otherDepth) {
            return compareBySiblingPath(other);
        } else if (myDepth > otherDepth) {
            BasicHierarchicalCategory myAncestor = this;
            while (myDepth > otherDepth) {
                myAncestor = myAncestor.getParentCategory();
                --myDepth;
            }
            int res = myAncestor.compareBySiblingPath(other);
            return (res == 0) ? 1 : res;
            // other is before this one..
        } else {
            BasicHierarchicalCategory otherAncestor = other;
            while (otherDepth > myDepth) {
                otherAncestor = otherAncestor.getParentCategory();
                --otherDepth;
            }
            int res = compareBySiblingPath(otherAncestor);
            return (res == 0) ? -1 : res;
        }
    }

    /**
     * Recurses to the top first, so the highest pair of ancestors whose full paths differ decides
     * the order, by string comparison of those paths; both nodes are expected at the same depth.
     */
    private int compareBySiblingPath(BasicHierarchicalCategory param) {
        int result = 0;
        BasicHierarchicalCategory otherParent = param.getParentCategory();
        BasicHierarchicalCategory thisParent = getParentCategory();
        if (thisParent != null) {
            result = thisParent.compareBySiblingPath(otherParent);
            if (result != 0) {
                // sort by parent
                return result;
            }
        }
        return toString().compareTo(param.toString());
    }

    public void addLinkedChild(Object orgValue) {
        // Appends to the linked-children list, which resetFields makes non-null.
        getLinkedChildren().addLast2(orgValue);
    }

    @Override
    public void insert(MutableTreeNode child, int index) {
        // Categories are inserted into the child list at that index and ignored when no list
        // exists; any other node goes into the linked children at the index minus the child count.
        // Example: with 3 children, index 4 puts a linked node at linked position 1.
        if (child instanceof BasicHierarchicalCategory) {
            if (getChildList() != null) getChildList().add(index, child);
        } else {
            int childListIndex = (getChildList() == null) ? 0 : getChildList().size();
            if (getLinkedChildren() != null) getLinkedChildren().add(index - childListIndex, child);
        }
    }

    /**
     * Removes the child at that position; positions after the children count refer to the linked children.
     *
     * @param index
     */
    @Override
    public void remove(int index) {
        // Indexes at or past the child count address the linked children. Example: with 2
        // children, index 3 removes linked entry 1.
        int childListIndex = (getChildList() == null) ? 0 : getChildList().size();
        if (index >= childListIndex) {
            if (getLinkedChildren() != null) getLinkedChildren().remove(index - childListIndex);
        } else if (getChildList() != null) {
            getChildList().remove(index);
        }
    }

    @Override
    public void remove(MutableTreeNode child) {
        // The node is removed from the child list when it is a category and from the linked
        // children in any case.
        if (getChildList() != null && child instanceof BasicHierarchicalCategory) {
            getChildList().removeWithIndex((BasicHierarchicalCategory) child);
        }
        if (getLinkedChildren() != null) {
            getLinkedChildren().remove(child);
        }
    }

    @Override
    public TreeNode getParent() {
        return parentCategory;
    }

    @Override
    public void setParent(MutableTreeNode newParent) {
        if (newParent instanceof BasicHierarchicalCategory) {
            this.setParentCategory((BasicHierarchicalCategory) newParent);
        }
    }

    @Override
    public void setUserObject(Object whoCares) {
        // user objects are not supported.
    }

    @Override
    public void removeFromParent() {
        // The node leaves its parent's list first; clearing the link afterwards marks both
        // modified.
        if (getParentCategory() != null) {
            getParentCategory().remove(this);
            this.setParentCategory((BasicHierarchicalCategory) null);
        }
    }

    @Override
    public TreeNode getChildAt(int ndx) {
        // Combined index: child list first, then linked children. Example: with 2 children and 3
        // linked ones, index 3 is linked entry 1 and index 5 or more gives null.
        if (ndx < 0) {
            return null;
        } else {
            int childListIndex = (getChildList() == null) ? 0 : getChildList().size();
            if (ndx < childListIndex) {
                return (TreeNode) getChildList().get(ndx);
            } else {
                ndx = ndx - childListIndex;
                if (getLinkedChildren() != null && ndx < getLinkedChildren().size()) {
                    return (TreeNode) getLinkedChildren().get(ndx);
                }
            }
        }
        return null;
    }

    @Override
    public int getChildCount() {
        // The count covers both lists, matching the combined indexing of getChildAt.
        int linkedChildCount = 0;
        if (getChildList() != null) {
            linkedChildCount += getChildList().size();
        }
        if (getLinkedChildren() != null) {
            linkedChildCount += getLinkedChildren().size();
        }
        return linkedChildCount;
    }

    @Override
    public int getIndex(TreeNode node) {
        // A category is looked up in the child list only and gives -1 if absent there; other nodes
        // are looked up in the linked children, offset by the child count.
        int index = -1;
        if (node instanceof BasicHierarchicalCategory && getChildList() != null) {
            return getChildList().indexOf(node);
        } else if (getLinkedChildren() != null) {
            int linkedIndex = getLinkedChildren().indexOf(node);
            if (linkedIndex >= 0) {
                return linkedIndex + ((getChildList() == null) ? 0 : getChildList().size());
            }
        }
        return index;
    }

    @Override
    public boolean getAllowsChildren() {
        // Always true, independent of the expanded flag held in allowsChildren.
        return true;
    }

    @Override
    public boolean isLeaf() {
        return (getChildList() == null || getChildList().isEmpty()) &&
                (getLinkedChildren() == null || getLinkedChildren().isEmpty());
    }

    @Override
    public Enumeration children() {
        // Enumerates the child list first, then the linked children, through live iterators over
        // both lists.
        return new Enumeration() {
            public LinkedNodeList emptyList = new LinkedNodeList();

            public ExtIterator childNodes = getChildList() != null ?
                    getChildList().extIterator() :
                    emptyList.extIterator();

            public ExtIterator linkedNodes = getLinkedChildren() != null ?
                    getLinkedChildren().extIterator() :
                    emptyList.extIterator();

            @Override
            public boolean hasMoreElements() {
                return (linkedNodes.hasNext() || childNodes.hasNext());
            }

            @Override
            public Object nextElement() {
                if (childNodes.hasNext()) {
                    return childNodes.next();
                } else {
                    return linkedNodes.next();
                }
            }
        };
    }

    // **************** OUTLINE NODE

    @Override
    public OutlineNode getParent2() {
        return getParentCategory();
    }

    public int getDepth() {
        // The root is at depth 0; each parent step adds one.
        int depth = 0;
        BasicHierarchicalCategory ancestor = this;
        while (ancestor.getParentCategory() != null) {
            ancestor = ancestor.getParentCategory();
            depth++;
        }
        return depth;
    }

    @Override
    public boolean isExpanded() {
        // Reads the field named allowsChildren, which holds the expanded flag.
        return allowsChildren;
    }

    @Override
    public boolean hasChildren() {
        return (getChildList() != null && !getChildList().isEmpty());
    }

    /**
     * The root counts as a first child; a node with a parent expects that parent to hold a child
     * list.
     */
    public boolean isFirstChild() {
        BasicHierarchicalCategory parent = getParentCategory();
        if (parent != null &&
                parent.getChildList().getFirst() != this) {
            return false;

        }
        return true;
    }

    /**
     * Makes the given node the parent of this node, if it is a category.
     */
    @Override
    public void setParentNode(OutlineNode newParent) {
        if (newParent instanceof BasicHierarchicalCategory) {
            setParentCategory((BasicHierarchicalCategory) newParent);
        }
    }

    @Override
    public int getChildIndex(int index) {
        return 0;
    }

    @Override
    public void setExpanded(boolean expanded) {
        allowsChildren = expanded;
    }

    /**
     * Shows the category's current children in the views (child count, expand arrow): opens it when asked
     * and it has children (the category grids show the children of a node whose expanded flag is clear,
     * see CategoryGridDataModel), and tells the sandbox's listeners that it changed.
     */
    public void refreshDisplay(boolean expand) {
        if (expand && hasChildren())
            setExpanded(false);
        // Uses the field, not getSandbox, so a node without its own sandbox notifies no listeners.
        if (sandbox != null)
            sandbox.getMessenger().fire(this, Sandbox.SANDBOX_CHANGED);
    }

    @Override
    public abstract FieldListProvider getFieldListProvider(FieldSandbox sandbox);

    @Override
    public ExtIterator getSummaryIterator() {
        // The descendants iterator, which starts at this node once reset, is returned without a
        // reset.
        return this.descendants();
    }

    @Override
    public UserDataBlock getUserDataBlock() {
        return userDataBlock;
    }

    public void setUserDataBlock(UserDataBlock userDataBlock) {
        this.userDataBlock = userDataBlock;
    }

    public abstract ComparingField getSortField(Sandbox sb);

    public void sortByDefault() {
        // Passes the sandbox field as it is, not getSandbox's fallback.
        sortBy(getSortField(sandbox), true);
    }

    /**
     * Sorts every child list of the subtree in place with the same comparator.
     */
    public void sortChildren(Comparator comparator) {
        if (getChildList() != null) {
            Collections.sort(getChildList(), comparator);
        }
        if (hasChildren()) {
            ExtIterator iter = getChildren();
            for (iter.reset(); iter.hasNext(); ) {
                BasicHierarchicalCategory orj = (BasicHierarchicalCategory) iter.next();
                orj.sortChildren(comparator);
            }
        }
    }

    public void sortBy(ComparingField field, boolean ascending) {
        if (field != null) {
            if (getChildList() != null) {
                // The sort is configured for this type's field data provider and applied to each
                // level's child list, recursively; a null field leaves every level unsorted.
                FieldSortObjectList fsol =
                        new FieldSortObjectList(this.getFieldListProvider(sandbox).getFieldDataProviderId());
                fsol.setSort((Field) field, ascending, false, sandbox);
                ComparingFieldComparator comparator = new ComparingFieldComparator(fsol);
                Collections.sort(getChildList(), comparator);
            }
            if (hasChildren()) {
                ExtIterator iter = getChildren();
                for (iter.reset(); iter.hasNext(); ) {
                    BasicHierarchicalCategory orj = (BasicHierarchicalCategory) iter.next();
                    orj.sortBy(field, ascending);
                }
            }
        }

    }

    public abstract BasicHierarchicalCategory loadRemote(long iid);

    /**
     * Makes sure the tree below this category is loaded down to a depth (1: its children): a category whose
     * children are not loaded yet gets them from the server, when load is set and its type is not local-only.
     */
    public void ensureCacheLevel(int level, boolean load) {
        if (level <= 0)
            return;
        // Only a node with no child list, a positive id and a type that is not local-only is
        // fetched; the fetched node's child list object itself becomes this node's list. Example:
        // level 2 makes sure the children and grandchildren are present.
        if (getChildList() == null && load && !isLocalOnly() && getInternalId() > 0) {
            BasicHierarchicalCategory loaded = loadRemote(getInternalId());
            if (loaded != null && loaded.getChildList() != null) {
                setChildList(loaded.getChildList());
                // setParent goes through setParentCategory, which finds each child already listed
                // and so does not append it twice.
                for (ExtIterator it = getChildren(); it.hasNext(); )
                    ((BasicHierarchicalCategory) it.next()).setParent(this);
            }
        }
        ExtIterator it = getChildren();
        if (it != null)
            for (it.reset(); it.hasNext(); )
                ((BasicHierarchicalCategory) it.next()).ensureCacheLevel(level - 1, load);
    }

    /**
     * Reads this category's branch again from the server: the name, description and children read
     * back replace the ones held, and the category counts as unmodified. A local-only or unsaved
     * category (or one the server no longer has) keeps what it holds.
     */
    public void reload() {
        if (isLocalOnly() || getInternalId() <= 0)
            return;
        // setName and setDescription mark the node modified, which the last step clears for this
        // node only.
        BasicHierarchicalCategory loaded = loadRemote(getInternalId());
        if (loaded == null)
            return;
        setName(loaded.getName());
        setDescription(loaded.getDescription());
        if (loaded.getChildList() != null) {
            setChildList(loaded.getChildList());
            for (ExtIterator it = getChildren(); it.hasNext(); )
                ((BasicHierarchicalCategory) it.next()).setParent(this);
        }
        clearCaches();
        // Marks only this node unmodified; the new children keep whatever flags they were loaded
        // with.
        setModified(false);
    }

    /**
     * Marks this category and every category below it as having its children loaded (a category
     * without a child list gets an empty one), so ensureCacheLevel fetches nothing for them.
     */
    public void markSubtreesLoaded() {
        // An empty list counts as loaded for ensureCacheLevel, so nothing below gets fetched
        // afterwards.
        if (getChildList() == null) {
            setChildList(new HierarchicalCategoryListWithHash());
        }
        ExtIterator it = getChildren();
        if (it != null)
            for (it.reset(); it.hasNext(); )
                ((BasicHierarchicalCategory) it.next()).markSubtreesLoaded();
    }

    /** Saves this category alone on the server and returns its internal id. */
    public long saveAndGetId() throws Throwable {
        // The node is sent in a list of one; the id is read back only after the request returns.
        LinkedNodeList one = new LinkedNodeList();
        one.addLast2(this);
        HCProcessor.requestSaveHierarchicalCategories(Client.getDBReqHeader(), Client.getSessionData(), one, null);
        return getInternalId();
    }

    public abstract boolean isLocalOnly();

    public BasicHierarchicalCategory getChildOrLoad(long iid, boolean checkSandbox) {
        BasicHierarchicalCategory result = null;
        // Even a lookup creates an empty child list, which later makes ensureCacheLevel treat this
        // node as already loaded.
        if (getChildList() == null) {
            setChildList(new HierarchicalCategoryListWithHash());
        }
        if (this.getInternalId() == iid) {
            return this;
        }
        // For -333333 a ReOrganization or Organization (ReOrganization is tested first) gets a new
        // placeholder node that is not added to the list; other types look the id up normally.
        if (iid == -333333L) {
            if (this instanceof ReOrganization) {
                return new ReOrganization(this.getSandbox(), -333333L);
            } else if (this instanceof Organization) {
                return new Organization(this.getSandbox(), -333333L);
            }
        }
        result = getChildList().getById(iid);
        // A remote load happens only in online sandbox mode, when asked for, for a type that is
        // not local-only and for a positive id not found locally; the loaded node is not added to
        // the list.
        if (Util.isSandboxMode() && !Util.isOfflineMode() && checkSandbox && !isLocalOnly()) {
            // not found locally: load it remotely
            if (iid > 0 && result == null) {
                result = loadRemote(iid);
            }
        }
        return result;
    }

    /**
     * Keys and values are decimal id strings, as mapId reads them.
     */
    public abstract Hashtable getIdMapping();

    /**
     * Reference field whose target is the parent category; isLoop is false because it yields one
     * node, not an iterator.
     */
    public static class ParentReferenceField extends ReferenceField {

        public static final long serialVersionUID = 6685711004329789592L;

        public ParentReferenceField() {

        }

        public ParentReferenceField(FieldSandbox fsb, int sequenceNumber, int fieldDataProviderId) {
            super(sequenceNumber, fieldDataProviderId, 16,
                    BasicHierarchicalCategory.bundle, "Parent", new FieldReferenceData(fsb),
                    FieldDataOperator.getDefault());
        }

        @Override
        public boolean isLoop() {
            return false;
        }

        @Override
        public Object resolveTarget(FieldSandbox sandbox, FieldDataProvider fieldDataProvider) {
            Object result = null;
            if (fieldDataProvider instanceof BasicHierarchicalCategory) {
                result = ((BasicHierarchicalCategory) fieldDataProvider).getParentCategory();
            }
            return result;
        }

        /**
         * The candidates are the whole subtree under the sandbox's category root for this provider
         * id; a sandbox of another class gets null.
         */
        @Override
        public ExtIterator getIterator(FieldSandbox sandbox) {
            if (sandbox instanceof Sandbox) {
                return ((Sandbox) sandbox).getCategoryRoot(getProviderId()).getSubtreeIterator();
            } else {
                return null;
            }
        }
    }

    /**
     * Reference field whose target is the iterator over the ancestors, nearest first.
     */
    public static class ParentListReferenceField extends ReferenceField {

        public static final long serialVersionUID = 6685711004329789592L;

        public ParentListReferenceField() {

        }

        public ParentListReferenceField(FieldSandbox fsb, int sequenceNumber, int fieldDataProviderId) {
            super(sequenceNumber, fieldDataProviderId, 16,
                    BasicHierarchicalCategory.bundle, "ParentList", new FieldReferenceData(fsb),
                    FieldDataOperator.getDefault());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object resolveTarget(FieldSandbox sandbox, FieldDataProvider fieldDataProvider) {
            Object result = null;
            if (fieldDataProvider instanceof BasicHierarchicalCategory) {
                result = ((BasicHierarchicalCategory) fieldDataProvider).getAncestors();
            }
            return result;
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox) {
            if (sandbox instanceof Sandbox) {
                return ((Sandbox) sandbox).getCategoryRoot(getProviderId()).getSubtreeIterator();
            } else {
                return null;
            }
        }
    }

    /**
     * Reference field whose target is the child iterator, which is null for a node without a child
     * list.
     */
    public static class DirectChildrenReferenceField extends ReferenceField {

        public static final long serialVersionUID = 6685711004329789592L;

        public DirectChildrenReferenceField() {

        }

        public DirectChildrenReferenceField(FieldSandbox fsb, int sequenceNumber, int fieldDataProviderId) {
            super(sequenceNumber, fieldDataProviderId, 16,
                    BasicHierarchicalCategory.bundle, "DirectChildren", new FieldReferenceData(fsb),
                    FieldDataOperator.getDefault());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object resolveTarget(FieldSandbox sandbox, FieldDataProvider fieldDataProvider) {
            Object result = null;
            if (fieldDataProvider instanceof BasicHierarchicalCategory) {
                result = ((BasicHierarchicalCategory) fieldDataProvider).getChildren();
            }
            return result;
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox) {
            if (sandbox instanceof Sandbox) {
                return ((Sandbox) sandbox).getCategoryRoot(getProviderId()).getSubtreeIterator();
            } else {
                return null;
            }
        }
    }

    /**
     * Reference field whose target is the unreset descendants iterator, which includes the node
     * itself once reset.
     */
    public static class AllChildrenReferenceField extends ReferenceField {

        public static final long serialVersionUID = 6685711004329789592L;

        public AllChildrenReferenceField() {

        }

        public AllChildrenReferenceField(FieldSandbox fsb, int sequenceNumber, int fieldDataProviderId) {
            super(sequenceNumber, fieldDataProviderId, 16,
                    BasicHierarchicalCategory.bundle, "AllChildren", new FieldReferenceData(fsb),
                    FieldDataOperator.getDefault());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object resolveTarget(FieldSandbox sandbox, FieldDataProvider fieldDataProvider) {
            Object result = null;
            if (fieldDataProvider instanceof BasicHierarchicalCategory) {
                result = ((BasicHierarchicalCategory) fieldDataProvider).descendants();
            }
            return result;
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox) {
            if (sandbox instanceof Sandbox) {
                return ((Sandbox) sandbox).getCategoryRoot(getProviderId()).getSubtreeIterator();
            } else {
                return null;
            }
        }
    }

    /**
     * Field for the node's name, comparable for sorting and able to mask the name to a range of
     * levels of the dotted path.
     */
    public static class BasicNameField extends DefaultField implements ComparingField,
            HierarchyMaskingField, DefaultFieldWidthProvider {

        public static final long serialVersionUID = 1L;

        public BasicNameField() {
            // nothing
        }

        public BasicNameField(int sequenceNumber, int fieldDataProviderId, int category, Sandbox sb) {
            super(sequenceNumber, fieldDataProviderId, category, BasicHierarchicalCategory.bundle, "Name",
                    BasicHierarchicalCategory.nameItem, new FieldStringData(sb), FieldDataOperator.getDefault());
        }

        public BasicNameField(int sequenceNumber, int fieldDataProviderId, int category, Sandbox sb,
                              XMLFieldItem itemToUse) {
            super(sequenceNumber, fieldDataProviderId, category, BasicHierarchicalCategory.bundle, "Name",
                    itemToUse, new FieldStringData(sb), FieldDataOperator.getDefault());
        }

        @Override
        public void storeData(FieldSandbox sb, FieldDataProvider toBePut, FieldData data, Slot buffereSlot,
                              FieldContext fieldContext) throws FieldPutDataException {
            // The text is trimmed and an empty result is refused with the localized
            // BlankNotAllowed message; otherwise it is fitted to the column, stored through
            // setName, and a state-1 node moves to state 3 without touching its children.
            String putStringData = ((FieldStringData) data).getString().trim();
            if (putStringData.length() == 0)
                throw new FieldPutDataException(BasicHierarchicalCategory.bundle.getString("BlankNotAllowed"));
            else {

                String dummyValue = fitToColumn(putStringData);

                ((BasicHierarchicalCategory) toBePut).setName(dummyValue);
                ((BasicHierarchicalCategory) toBePut).markDirty(false);
            }
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider,
                                   Slot modificationVector) {
            // A null name is fetched as an empty string, since getName never returns null.
            return (new FieldStringData(sandbox, ((BasicHierarchicalCategory) fieldDataProvider).getName()));
        }

        @Override
        public int compare(FieldDataProvider fieldDataProvider, boolean ascending, FieldDataProvider anotherDataProvider) {
            int result = 0;
            // Non-category providers compare as equal; names go through Util.compareStrings and
            // the sign is flipped for descending order.
            if (fieldDataProvider instanceof BasicHierarchicalCategory && anotherDataProvider instanceof BasicHierarchicalCategory) {
                BasicHierarchicalCategory cat1 = (BasicHierarchicalCategory) fieldDataProvider;
                BasicHierarchicalCategory cat2 = (BasicHierarchicalCategory) anotherDataProvider;
                if (cat1.getName() == null) {
                    if (cat2.getName() == null) {
                        result = 0;
                    } else {
                        result = (ascending) ? -1 : 1;
                    }
                } else if (cat2.getName() == null) {
                    result = (ascending) ? 1 : -1;
                } else {
                    result = (Util.compareStrings(cat1.getName(), cat2
                            .getName()));
                    if (!ascending) {
                        result = -result;
                    }
                }

            }
            return result;
        }

        @Override
        public boolean isSelectable() {
            return true;
        }

        /**
         * Example: for C under A.B, levels 1 to 2 give "B.C"; see substring for the rules.
         */
        @Override
        public String maskLabel(FieldDataProvider fDP, int fromLevel, int toLevel) {
            return ((BasicHierarchicalCategory) fDP).substring(fromLevel, toLevel);
        }

        @Override
        public int getLevel(FieldDataProvider fDP) {
            return ((BasicHierarchicalCategory) fDP).getDepth();
        }

        @Override
        public int getWidth() {
            return 200;
        }
    }

    /**
     * Field for the description, comparable for sorting, with nulls sorting first in ascending
     * order.
     */
    public static class BasicDescriptionField extends DefaultField implements ComparingField,
            DefaultFieldWidthProvider {

        public static final long serialVersionUID = 1L;

        public BasicDescriptionField() {
            // nothing
        }

        public BasicDescriptionField(int sequenceNumber, int fieldDataProviderId, int category, Sandbox sb) {
            super(sequenceNumber, fieldDataProviderId, category, BasicHierarchicalCategory.bundle,
                    "Description", BasicHierarchicalCategory.descriptionItem, new FieldStringData(sb),
                    FieldDataOperator.getDefault());
        }

        public BasicDescriptionField(int sequenceNumber, int fieldDataProviderId, int category, Sandbox sb,
                                     XMLFieldItem itemToUse) {
            super(sequenceNumber, fieldDataProviderId, category, BasicHierarchicalCategory.bundle,
                    "Description", itemToUse, new FieldStringData(sb), FieldDataOperator.getDefault());
        }

        @Override
        public void storeData(FieldSandbox sb, FieldDataProvider toBePut, FieldData data, Slot buffereSlot,
                              FieldContext fieldContext) throws FieldPutDataException {
            // Unlike the name, the description is neither trimmed nor checked for blanks before
            // fitting to the column.
            String putStringData = ((FieldStringData) data).getString();

            String dummyValue = fitToColumn(putStringData);

            ((BasicHierarchicalCategory) toBePut).setDescription(dummyValue);
            ((BasicHierarchicalCategory) toBePut).markDirty(false);
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider fieldDataProvider,
                                   Slot modificationVector) {
            return (new FieldStringData(sandbox, ((BasicHierarchicalCategory) fieldDataProvider)
                    .getDescription()));
        }

        @Override
        public int compare(FieldDataProvider fieldDataProvider, boolean ascending, FieldDataProvider anotherDataProvider) {
            int result = 0;
            if (fieldDataProvider instanceof BasicHierarchicalCategory && anotherDataProvider instanceof BasicHierarchicalCategory) {
                BasicHierarchicalCategory cat1 = (BasicHierarchicalCategory) fieldDataProvider;
                BasicHierarchicalCategory cat2 = (BasicHierarchicalCategory) anotherDataProvider;
                // A null description sorts before any text when ascending and after it when
                // descending.
                if (cat1.getDescription() == null) {
                    if (cat2.getDescription() == null) {
                        result = 0;
                    } else {
                        result = (ascending) ? -1 : 1;
                    }
                } else if (cat2.getDescription() == null) {
                    result = (ascending) ? 1 : -1;
                } else {
                    result = (Util.compareStrings(cat1.getDescription(),
                            cat2.getDescription()));
                    if (!ascending) {
                        result = -result;
                    }
                }
            }
            return result;
        }

        @Override
        public int getWidth() {
            return 200;
        }
    }

    /**
     * XML export field that writes the internal id under the UID item.
     */
    public static class XMLUIDField extends DefaultField {

        public static final long serialVersionUID = 4212692123779814474L;

        public XMLUIDField() {

        }

        public XMLUIDField(Sandbox sb, int sequenceNumber) {
            super(sequenceNumber, 1000, 1, null, "XMLUIDField", BasicHierarchicalCategory.uidItem,
                    new FieldStringData(sb), FieldDataOperator.getDefault());
        }

        @Override
        public FieldData fetchData(FieldSandbox sb, FieldDataProvider toFetchFrom, Slot slot) {
            // The id is cast to int and written in decimal.
            int uid = (int) ((BasicHierarchicalCategory) toFetchFrom).getInternalId();
            return (new FieldStringData(sb, Integer.toString(uid)));
        }
    }

    /**
     * XML export field that writes the parent's full dotted path under the ParentId item, or an
     * empty string for the root.
     */
    public static class XMLParentNameField extends DefaultField {

        public static final long serialVersionUID = 4212692123779814474L;

        public XMLParentNameField() {

        }

        public XMLParentNameField(Sandbox sb, int sequenceNumber) {
            super(sequenceNumber, 1002, 1, null, "XMLParentNameField",
                    BasicHierarchicalCategory.parentIdItem, new FieldStringData(sb), FieldDataOperator
                    .getDefault());
        }

        @Override
        public FieldData fetchData(FieldSandbox sb, FieldDataProvider toFetchFrom, Slot slot) {
            if (((BasicHierarchicalCategory) toFetchFrom).getParentCategory() != null) {
                return (new FieldStringData(sb, ((BasicHierarchicalCategory) toFetchFrom)
                        .getParentCategory().getFullPath()));
            } else {
                return (new FieldStringData(sb, ""));
            }
        }
    }

    /**
     * Looks the id up as a decimal string and parses the mapped value back; an id without an
     * entry, or a null table, gives the id unchanged. Example: with {"12": "40"}, 12 maps to 40
     * and 13 stays 13. A mapped value that is not a number makes parseLong throw.
     */
    public static long mapId(long oid, Hashtable orgMapping) {
        if (orgMapping == null) {
            return oid;
        } else {
            long mappedId = oid;
            String reqId = Long.toString(oid);
            String tmp = (String) orgMapping.get(reqId);
            if (tmp != null) {
                mappedId = Long.parseLong(tmp);
            }
            return mappedId;
        }
    }

    /**
     * A fresh node is in state 2, unlocked, with no child list and id -10.
     */
    public BasicHierarchicalCategory() {
        super();
        setDBstate(2);
        resetFields();
        setInternalLock(0L);
    }

    /**
     * A node created with an id starts marked modified.
     */
    public BasicHierarchicalCategory(long id) {
        this();
        setInternalId(id);
        setModified(true);
    }

    /**
     * The child list becomes null (not loaded) while the linked list becomes an empty list, so the
     * Swing methods can use it without null checks.
     */
    public void resetFields() {
        childList = null;
        setLinkedChildren(new HierarchicalCategoryListWithHash());
        parentName = new String("");
        setUserDataBlock(new UserDataBlock());

    }

    public abstract TableDef getTableDef();

    @Override
    public abstract int getFieldDataProviderId();

    @Override
    public FieldDataProviderProvider getFDPHolder(Sandbox sandbox) {
        return this;
    }

    @Override
    public FieldDataProvider getFieldDataProvider() {
        return this;
    }

    /**
     * Created on first use, so getSlots never returns null.
     */
    public SlotLinkedList getSlots() {
        if (slots == null) {
            slots = new SlotLinkedList();
        }
        return slots;
    }

    public long getMappedId() {
        return mappedId;
    }

    public void setSlots(SlotLinkedList slots) {
        this.slots = slots;
    }

    /**
     * Adds an open-ended slot, from when to Long.MAX_VALUE, whose category is a DummyBHC carrying
     * only the current parent id.
     */
    public void addRootSlot(long when) {
        DummyBHC root = new DummyBHC();
        root.setInternalId(this.getParentId());
        addSlot(when, root);
    }

    /**
     * Concrete subclass whose hooks return null, 0 or false, and true for isLocalOnly, so it never
     * loads anything remotely; slots use it to hold just an internal id.
     */
    public static class DummyBHC extends BasicHierarchicalCategory {

        public static final long serialVersionUID = 1L;

        public DummyBHC() {
        }

        public DummyBHC(long internalId) {
            super(internalId);
        }

        @Override
        public BasicHierarchicalCategory createInstance(FieldSandbox sandbox, long id) {
            return null;
        }

        @Override
        public FieldListProvider getFieldListProvider(FieldSandbox sandbox) {
            return null;
        }

        @Override
        public DataFlavor getDataFlavor() {
            return null;
        }

        @Override
        public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
        }

        @Override
        public int getFieldDataProviderId() {
            return 0;
        }

        @Override
        public int getCategoryType() {
            return 0;
        }

        @Override
        public TableDef getTableDef() {
            return null;
        }

        @Override
        public boolean usesBlobRecords() {
            return false;
        }

        @Override
        public ComparingField getSortField(Sandbox sb) {
            return null;
        }

        @Override
        public Hashtable getIdMapping() {
            return null;
        }

        @Override
        public BasicHierarchicalCategory loadRemote(long iid) {
            return null;
        }

        @Override
        public boolean isLocalOnly() {
            return true;
        }
    }

    /**
     * Returns false when the slot category at when already has the parent id. Example: parent id
     * 8, time 100 and no slots yet gives a slot from 0 to 100 holding -333333 and an open slot
     * from 100 holding 8, and returns true.
     */
    public boolean ensureSlot(long when) {
        BasicHierarchicalCategory current = getSlotCategory(when);
        if (current != null && current.getInternalId() == this.getParentId()) {
            return false;
        }
        // Reads the field directly, so the slot list must already exist here.
        if (slots.isEmpty2()) {
            DummyBHC old = new DummyBHC();
            old.setInternalId(-333333L);
            HCSlot tmpSlot = new HCSlot(0L, when, old);
            getSlots().add2(tmpSlot);
        }
        addRootSlot(when);
        return true;
    }

    /**
     * Adds an open-ended slot starting at when; the list's add2 decides how it fits with existing
     * slots.
     */
    public void addSlot(long when, BasicHierarchicalCategory cat) {
        HCSlot newSlot = new HCSlot(when, Long.MAX_VALUE, cat);
        getSlots().add2(newSlot);
    }

    /**
     * Null when the slot list has no slot covering that time, according to iteratorAt.
     */
    public BasicHierarchicalCategory getSlotCategory(long when) {
        ExtIterator iter = getSlots().iteratorAt(when);
        if (iter == null) return null;
        return ((HCSlot) iter.peek()).getCategory();
    }

    /**
     * Returns the start of the last slot, or Long.MAX_VALUE when there are no slots.
     */
    public long getNextSlotStart() {
        if (getSlots().last() == null) return Long.MAX_VALUE;
        return getSlots().last().getStart();
    }

    /**
     * Whether the slot category at that time is a real category, neither the inactive root nor the
     * unspecified placeholder.
     *
     * @param when
     * @return true for a real category
     */
    public boolean isSpecialAt(long when) {
        BasicHierarchicalCategory tmp = getSlotCategory(when);
        if (tmp == null) return false;
        if (tmp.getInternalId() == -99999L) return false;
        if (tmp.getInternalId() == -333333L) return false;

        return true;
    }

    /**
     * Replaces the history of every node in the subtree with one slot from time 0 holding its
     * current parent id, and marks each node modified.
     */
    public void resetRecursive() {
        markModified();
        getSlots().clear();
        addRootSlot(0L);
        for (Iterator childIter = getChildren(); childIter != null && childIter.hasNext(); ) {
            ((BasicHierarchicalCategory) childIter.next()).resetRecursive();
        }
    }

    /**
     * Builds a detached copy of the subtree: each copy is made with id -10 and then takes the
     * source's id, sandbox, name, description, user data, session and version, and is attached
     * under copiedParent, which is null for the top copy.
     */
    public BasicHierarchicalCategory copyTree(BasicHierarchicalCategory copiedParent, boolean copyHistory) {
        BasicHierarchicalCategory newThis = this.createInstance(null, -10L);
        // copyFieldsFrom does not copy parent, children, slots or lock, which are set below or
        // left at their new-node values.
        newThis.copyFieldsFrom(this);
        // the copy is saved in place of this node: it keeps the version the server checks
        newThis.setSessionID(getSessionID());
        newThis.setInternalVersion(getInternalVersion());
        // Each copied child attaches itself to newThis through setParentCategory, so children keep
        // their source order.
        newThis.setParentCategory(copiedParent);
        if (this.hasChildren()) {
            ExtIterator iter = getChildren();
            for (iter.reset(); iter.hasNext(); ) {
                BasicHierarchicalCategory toCopy = (BasicHierarchicalCategory) iter.next();
                toCopy.copyTree(newThis, copyHistory);
            }
        }
        newThis.setExpanded(this.isExpanded());
        // Without copyHistory the copy keeps the empty slot list of a new node.
        if (copyHistory) {
            if (getSlots() != null) {
                newThis.setSlots((SlotLinkedList) getSlots().clone());
            } else {
                newThis.setSlots((SlotLinkedList) null);
            }
        }
        return newThis;
    }

    /**
     * A null source is ignored. The id, sandbox, name, description, user version, database state
     * and a clone of the user data are copied; parent, children, slots, lock and session are not.
     */
    public void copyFieldsFrom(BasicHierarchicalCategory param) {
        if (param == null) return;
        this.setInternalId(param.getInternalId());
        this.setSandbox((Sandbox) param.getSandbox());
        this.setName(param.getName());
        this.setDescription(param.getDescription());
        this.setUserVersion(param.getUserVersion());

        // setDBstate's rule applies, so a target still in state 2 takes the source's state only
        // when it is 1.
        this.setDBstate(param.getDBstate());

        if (param.getUserDataBlock() != null) {
            this.setUserDataBlock((UserDataBlock) param.getUserDataBlock().clone());
        } else {
            this.setUserDataBlock((UserDataBlock) null);
        }
    }

    /**
     * Drops all children and linked children before copying the fields, so the node keeps its
     * identity but none of its earlier subtree.
     */
    public void replaceWith(BasicHierarchicalCategory newState) {
        // erasing all children and old cached trees.
        this.removeAllChildren();
        clearCaches();
        this.copyFieldsFrom(newState);

    }

    // **************** PERSISTENCE

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Version 7 fields follow the superclass data in a fixed order that readExternal must
        // mirror; parent and children are not written, only the parent id.
        int formatVersion = 7;
        out.writeInt(formatVersion);
        super.writeExternal(out);
        out.writeLong(internalId);
        out.writeLong(internalLock);
        out.writeObject(name);
        out.writeObject(description);
        out.writeLong(parentId);
        out.writeBoolean(isExpanded());
        out.writeObject(getUserDataBlock());
        out.writeObject(slots);

        out.writeLong(userVersion);
    }

    /**
     * Holds the format version read by the last readExternal call.
     */
    public int formatVersion = 0;

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Format 1 or lower skips the superclass data; format 4 or lower reads nothing further.
        // Example: a version 5 record restores id, lock, names, parent id, expanded flag and user
        // data but leaves slots null and userVersion 0.
        formatVersion = in.readInt();
        if (formatVersion > 1) {
            super.readExternal(in);
        }
        if (formatVersion > 4) {
            internalId = in.readLong();
            internalLock = in.readLong();
            name = (String) in.readObject();
            description = (String) in.readObject();
            parentId = in.readLong();
            setExpanded(in.readBoolean());
            setUserDataBlock((UserDataBlock) in.readObject());

        }
        if (formatVersion > 5) {
            this.slots = (SlotLinkedList) in.readObject();

            if (formatVersion > 5) {
                userVersion = in.readLong();
            }
        }
        // The setters are bypassed above, so the node starts unmodified; the transient sandbox
        // stays null and getSandbox falls back to the default.
        this.setModified(false);

    }

    @Override
    public boolean isUndoable() {
        // Category nodes always report themselves as not undoable.
        return false;
    }

    // UTILITIES

    public void detachSubtreeFromSandbox(Sandbox referenceSandbox) {
        // Children are detached before their parent, post-order.
        if (this.hasChildren()) {
            ExtIterator iter = this.getChildren();
            for (iter.reset(); iter.hasNext(); ) {
                BasicHierarchicalCategory child = (BasicHierarchicalCategory) iter.next();
                child.detachSubtreeFromSandbox(referenceSandbox);
            }
        }
        detachSelfFromSandbox(referenceSandbox);
    }

    public void detachSelfFromSandbox(Sandbox referenceSandbox) {
        relinkSandbox(referenceSandbox, true);
    }

    /**
     * Every node calls getImmutableCopy on the reference sandbox, then refreshes its user data
     * and, when linkSlots is set, resolves its slots against that copy. Example: slots [0-100 A],
     * [100-200 unresolved], [200-end B] become [0-200 A], [200-end B].
     */
    public void relinkSandbox(Sandbox referenceSandbox, boolean linkSlots) {
        Sandbox immutableSb = referenceSandbox;
        if (referenceSandbox != null) {
            immutableSb = (Sandbox) referenceSandbox.getImmutableCopy();
        }

        this.setSandbox(immutableSb);
        if (this.getUserDataBlock() != null) {
            this.getUserDataBlock().refresh(immutableSb, this);
        }
        if (linkSlots) {
            HCSlot lastSlot = null;
            for (Iterator slotIter = getSlots().slotIterator(); slotIter.hasNext(); ) {
                HCSlot slot = (HCSlot) slotIter.next();
                slot.resolveBasicCategory(immutableSb, this);
                // A slot whose category is null after relinking is merged into the slot before it,
                // when that one has a category, by extending its end. Any other slot becomes the
                // new last slot.
                if (slot.getCategory() == null && lastSlot != null && lastSlot.getCategory() != null) {
                    // extend from the last slot and remove the current slot
                    lastSlot.setEnd(slot.getEnd());
                    slotIter.remove();
                } else {
                    lastSlot = slot;
                }
                getSlots().compact();
            }
        }

        // The slot list is compacted once more whether or not the slots were relinked.
        getSlots().compact();
    }

    public long getUserVersion() {
        return userVersion;
    }

    public void setUserVersion(long userVersion) {
        this.userVersion = userVersion;
    }

    /**
     * Stamps the lock and session on every node reached through the child lists.
     */
    public void setLockAndSession(long personID, long sessionID) {
        setInternalLock(personID);
        setSessionID(sessionID);

        if (hasChildren()) {
            for (Iterator childIter = getChildren(); childIter.hasNext(); ) {
                ((BasicHierarchicalCategory) childIter.next()).setLockAndSession(personID, sessionID);
            }
        }
    }

    /**
     * Example: a node in state 2 ignores setDBstate(3) but takes setDBstate(1); any other node
     * takes every state.
     */
    @Override
    public void setDBstate(int newState) {
        // a new node only leaves its state for state 1
        if (getDBstate() == 2 && newState != 1) {
            return;
        }
        super.setDBstate(newState);
    }

    /**
     * With whole false only this node changes.
     */
    public void setDBStateRecursive(int newState, boolean whole) {
        this.setDBstate(newState);
        if (whole && hasChildren()) {
            ExtIterator iter = getChildren();
            for (iter.reset(); iter.hasNext(); ) {
                ((BasicHierarchicalCategory) iter.next()).setDBStateRecursive(newState, true);
            }
        }
    }

    public void clearLocksRecursive() {
        // Only locks held by the current user are cleared, and only in memory; nothing is saved.
        if (isLockedByCurrentUser()) {
            this.setInternalLock(0L);
        }
        if (this.hasChildren()) {
            ExtIterator iter = this.getChildren();
            for (iter.reset(); iter.hasNext(); ) {
                ((BasicHierarchicalCategory) iter.next()).clearLocksRecursive();
            }
        }
    }

    public long lockTree(BasicHierarchicalCategory origOrg) throws LockException, ExtException {
        // All nodes of origOrg's subtree are collected, modified or not.
        LinkedNodeList modifiedCats = new LinkedNodeList();
        ArrayList listOfIds = new ArrayList();
        BasicHierarchicalCategory.collectNodes(origOrg, modifiedCats);
        long rev = -1;
        ExtIterator iter = modifiedCats.extIterator();
        for (iter.reset(); iter.hasNext(); ) {
            BasicHierarchicalCategory orjNode = (BasicHierarchicalCategory) iter.next();
            // State-2 nodes are not sent and do not count toward the revision.
            if (orjNode.getDBstate() == 2) {
                continue;
            }
            // The highest userVersion among the nodes sent becomes the revision; -1 when no node
            // is sent.
            if (orjNode.getUserVersion() > rev) {
                rev = orjNode.getUserVersion();
            }
            listOfIds.add(new Long(orjNode.getInternalId()));
        }
        // The request runs against origOrg's category type; this node's own subtree is not used.
        long newRev = HCProcessor.requestLockHierarchicalCategories(Client.getConnection(), Client.getSession(), listOfIds,
                origOrg.getCategoryType(), rev);
        // Only a result of 0 stamps the current person and session on the whole subtree, state-2
        // nodes included; any other value is returned to the caller with no local change.
        if (newRev == 0) {
            origOrg.setLockAndSession(Client.getCurrentUser().getPersonID(), Client.getSession().getSessionID());
        }
        return newRev;
    }

    public long unlockTree(BasicHierarchicalCategory dest) {
        LinkedNodeList oldNodes = new LinkedNodeList();
        ArrayList oldIds = new ArrayList();
        // Every node of dest's subtree is sent, whatever its state.
        BasicHierarchicalCategory.collectNodes(dest, oldNodes);
        ExtIterator iter = oldNodes.extIterator();
        for (iter.reset(); iter.hasNext(); ) {
            BasicHierarchicalCategory exOld = (BasicHierarchicalCategory) iter.next();
            oldIds.add(new Long(exOld.getInternalId()));
        }
        try {
            // The ids sent come from dest while the local locks cleared are those of this node's
            // subtree; unlockTreeWithProgress passes this node as both.
            HCProcessor.requestUnlockHierarchicalCategories(Client.getConnection(), Client.getSession(), oldIds, dest.getCategoryType());
            this.clearLocksRecursive();
        } catch (ExtException e) {
            // On failure the local locks stay as they were and 1 is returned; success returns 0.
            return 1;
        }
        return 0;
    }

    public void unlockTreeWithProgress() {
        try {
            // The glass pane covers the window while the request runs and is hidden in the finally
            // block even if the unlock throws.
            ProgressStatusBar.showGlassPane();
            this.unlockTree(this);
        } finally {
            ProgressStatusBar.hideGlassPane();
        }
    }

    public void unlock2() {
        releaseLock();
    }

    public void releaseLock() {
        try {
            // Does nothing unless the current user holds the lock.
            if (isLockedByCurrentUser()) {
                setInternalLock(0L);
                // States 2 and 4 are kept; every other state becomes 3 before the node is saved
                // through POSaver.
                if ((getDBstate() != 2) &&
                        (getDBstate() != 4)) {
                    setDBstate(3);
                }
                POSaver saver = new POSaver(this);
                saver.save();
            }
        } catch (Throwable t) {
            // Any failure is reported and swallowed, so callers never see an exception from
            // releasing a lock.
            ErrorProcessing.reportWithContext(t, "Error in BasicHierarchicalCategory.unlockMe():");
        }
    }

    public long lockTreeWithProgress() throws LockException, ExtException {
        try {
            // The glass pane is shown only outside a sandboxed container; the same test decides
            // whether it is hidden in the finally block.
            if (!StaticContainer.getCurrentContainer().sandboxed) {
                ProgressStatusBar.showGlassPane();
            }
            return lockTree(this);
        } catch (ExtException eex) {
            throw eex;
        } finally {
            if (!StaticContainer.getCurrentContainer().sandboxed) {
                ProgressStatusBar.hideGlassPane();
            }
        }
    }

    // moves state 1 to state 3, for the whole subtree if recursive
    public void markDirty(boolean recursive) {
        // Only state 1 changes; with recursive false the children keep their states.
        if (getDBstate() == 1) {
            setDBstate(3);
        }
        if (this.hasChildren() && recursive) {
            ExtIterator childIter = this.getChildren();
            for (childIter.reset(); childIter.hasNext(); ) {
                ((BasicHierarchicalCategory) childIter.next()).markDirty(true);
            }
        }
    }

    public void flushHashes() {
        if (hasChildren()) {
            // Calls rebuildHash on every non-empty child list in the subtree, parents before
            // children.
            this.childList.rebuildHash();
            ExtIterator iter = this.getChildren();
            for (iter.reset(); iter.hasNext(); ) {
                ((BasicHierarchicalCategory) iter.next()).flushHashes();
            }
        }
    }
}
