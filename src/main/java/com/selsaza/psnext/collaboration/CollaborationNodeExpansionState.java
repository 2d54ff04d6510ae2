package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.util.Verify;

import java.util.HashSet;

import javax.swing.tree.TreeNode;

/**
 * Collaboration tree expansion state is managed carefully, because the tree
 * contents may be refreshed frequently, while we need to maintain the same
 * expansion state regardless.
 */
public class CollaborationNodeExpansionState
{
  /** Specifies if tree items currently fully expanded or not **/
  public boolean expandAll = true;

  /**
   * IDs of the currently expanded nodes that have persistent IDs.
   */
  public HashSet expandedIds = new HashSet();

  /**
   * Hashes of the currently expanded placeholder nodes.
   */
  public HashSet expandedIndexes = new HashSet();

  /**
   * The version of the tree this state represents
   */
  public long version;
  
  /**
   * The node anchoring the current set of expanded nodes.
   */
  public ForumTreeNode anchorNode = null;
  
  /**
   * The focus node of this state.
   */
  public ForumTreeNode focusNode = null;

  
  /**
   * @param version  Defines the version this state represents
   */
  public CollaborationNodeExpansionState(long version)
  {
    // The sets start empty and expandAll starts true, so root nodes show expanded until
    // removeNodeFromSet clears the flag.
    super();
    this.version = version;
  }

  /**
   * Copy Constructor
   */
  public CollaborationNodeExpansionState(CollaborationNodeExpansionState copyMe)
  {
    super();
    copyFrom(copyMe);
  }
  
  /**
   * Copy all data members from copy source
   */
  public void copyFrom(CollaborationNodeExpansionState copyMe)
  {
    version = copyMe.version;
    // Both sets get fresh instances so the copy does not share them, and copyFrom on a used
    // instance replaces its placeholder hashes.
    expandedIds = new HashSet();
    expandedIds.addAll(copyMe.expandedIds);
    expandedIndexes = new HashSet();
    expandedIndexes.addAll(copyMe.expandedIndexes);
    anchorNode = copyMe.anchorNode;
    focusNode = copyMe.focusNode;
    expandAll = copyMe.expandAll;
  }
  
  /**
   * Add the ancestor set of nodes to the current state
   */
  public void addAncestors(ForumTreeNode addMe,
      CollaborationDataCache dataCache)
  {
    // Use ID to determine whether to reset
    long refreshCount = dataCache.getRefreshCount();
    // Every public method resets first, so IDs recorded against an older refresh count are never
    // consulted or extended.
    resetIfNewer(refreshCount);
    // Find a match for this node in the tree
    ForumTreeNode match = dataCache.findMatchingNode(addMe);
    if (match != null)
    {
      // Get this node's ID
      expandedIds.add(Long.toString(match.getUniqueId()));
      // Add all it's ancestor IDs
      TreeNode []path = match.getPath();
      // getPath() includes the root and the node itself, so the node's own ID is added again here;
      // set semantics make that harmless.
      for (int i=0; i<path.length; i++)
      {
        ForumTreeNode pathNode = (ForumTreeNode)path[i];
        // Add this sucker's ID
        expandedIds.add(Long.toString(pathNode.getUniqueId()));
      }
    }
    else
      // We have a problem if we don't find matches when adding ancestors
      Verify.check(false, "Expected non-null matching node in "
          + "CollaborationNodeExpansionState.addAncestors for node: "
          + addMe.toString());
  }

  /**
   * Add a node to the set of expanded nodes
   */
  public void addNodeToSet(ForumTreeNode addMe,
      CollaborationDataCache dataCache)
  {
    // Use ID to determine whether to reset. This ensures that a call to
    // addNodeToSet effectively resets the current cache if the dataCache
    // version is newer
    long refreshCount = dataCache.getRefreshCount();
    resetIfNewer(refreshCount);
    // Root nodes share one expandAll flag and are never stored in the ID sets, so a reset does not
    // collapse them.
    if (addMe.isDocumentsRoot || addMe.isIssuesRoot)
    {
      // setting the flag to expand all instead of tracking an ID
      expandAll = true;
      return;
    }
    // Placeholder nodes are tracked by hash
    if (addMe.isPlaceholder)
      expandedIndexes.add(addMe.computeHash());
    else
    {
      // Find a match for this node in the tree
      ForumTreeNode match = dataCache.findMatchingNode(addMe);
      if (match != null)
        expandedIds.add(Long.toString(match.getUniqueId()));
      else
      {
        // We have a problem if we don't find a match
        Verify.check(false, "Expected non-null matching node in "
            + "CollaborationNodeExpansionState.addNodeToSet for node: "
            + addMe.toString());
      }
    }
  }

  /**
   * Check whether a node is in the set of expanded nodes
   * 
   * @return true if the current set has the designated node, false otherwise
   */
  public boolean isNodeInSet(ForumTreeNode isMe,
      CollaborationDataCache dataCache)
  {
    // Use ID to determine whether to reset. This ensures that a call to
    // isNodeInSet effectively resets the current cache if the dataCache
    // version is newer
    long refreshCount = dataCache.getRefreshCount();
    resetIfNewer(refreshCount);
    if (isMe.isDocumentsRoot || isMe.isIssuesRoot)
      // root nodes use the expand-all flag
      return expandAll;
    // Placeholder nodes are tracked by hash
    if (isMe.isPlaceholder)
      return expandedIndexes.contains(isMe.computeHash());
    // Find a match for this node in the tree
    ForumTreeNode match = dataCache.findMatchingNode(isMe);
    // IDs are stored as decimal strings, so any lookup must use Long.toString as well, not a boxed
    // Long.
    if (match != null)
      return expandedIds.contains(Long.toString(match.getUniqueId()));
    // We have a problem if we don't find a match
    Verify.check(false, "Expected non-null matching node in "
        + "CollaborationNodeExpansionState.isNodeInSet for node: "
        + isMe.toString());
    // No match found
    return false;
  }

  /**
   * Remove a node from the set of expanded nodes
   */
  public void removeNodeFromSet(ForumTreeNode removeMe,
      CollaborationDataCache dataCache)
  {
    // Use ID to determine whether to reset. This ensures that a call to
    // removeNodeFromSet effectively resets the current cache if the dataCache
    // version is newer
    long refreshCount = dataCache.getRefreshCount();
    resetIfNewer(refreshCount);
    if (removeMe.isDocumentsRoot || removeMe.isIssuesRoot)
    {
      // root nodes clear the expand-all flag
      expandAll = false;
      return;
    }
    // Placeholder nodes are tracked by hash
    if (removeMe.isPlaceholder)
      expandedIndexes.remove(removeMe.computeHash());
    else
    {
      // Find a match for this node in the tree
      ForumTreeNode match = dataCache.findMatchingNode(removeMe);
      if (match != null)
        expandedIds.remove(Long.toString(match.getUniqueId()));
      else
      {
        // We have a problem if we don't find a match
        Verify.check(false, "Expected non-null matching node in "
            + "CollaborationNodeExpansionState.removeNodeFromSet for node: "
            + removeMe.toString());
      }
    }
  }

  /**
   * Clears the expansion state when the given refresh count is newer than
   * the current version.
   */
  private void resetIfNewer(long refreshCount)
  {
    // Check for newer expansion IDs
    if (refreshCount > version)
    { // We have newer stuff -- time for a refresh
      // Both sets are replaced rather than cleared; copies made earlier keep their own sets.
      // expandAll, anchorNode and focusNode are kept across a reset.
      version = refreshCount;
      // reset all nodes to unexpanded
      expandedIds = new HashSet();
      expandedIndexes = new HashSet();
    }
  }
}
