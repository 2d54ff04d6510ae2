package com.selsaza.psnext.util;

import com.selsaza.psnext.undo.ArchiveList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.ResourceBundle;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Keeps a linked list of nodes in display order, where each node's outline level and parent give
 * the tree shape, and also serves that shape as a Swing TreeModel. A child always follows its
 * parent and sits exactly one level deeper.
 */
public class OutlineList extends LinkedNodeList implements TreeModel, Externalizable {

    public static final long serialVersionUID = -6112571483430437390L;

    /**
     * A sentinel that getChild, getChildCount and getIndexOfChild treat as level -1, so level-0
     * nodes are its children. It is never stored in the list itself.
     */
    private OutlineListNode root = new DefaultOutlineListNode();

    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("util.OutlineList");

    /*
     * After the list contents, a single int is written; it is always 0 and is read back and ignored.
     */

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);
        // Readers expect this int after the list contents, so writeExternal and readExternal must
        // stay paired.
        out.writeInt(0);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        super.readExternal(in);
        in.readInt();
    }


    /**
     * Default constructor.
     */
    public OutlineList() {
    }


    /**
     * Copy constructor.
     */
    public OutlineList(OutlineList source) {
        super(source);
    }


    /**
     * Override clone to clone properly.
     */
    @Override
    public Object clone()
    {
        return new OutlineList(this);
    }


    @Override
    public Iterator iterator() {
        return new ExtItr();
    }

    @Override
    public ExtIterator extIterator() {
        return new ExtItr();
    }

    public ExtIterator iteratorAt(LinkedNodeList.Node refNode) {
        return new ExtItr(refNode);
    }

    /**
     * Iterates from the given node on: the node itself first, then its descendants and the nodes
     * after them (callers stop at the first node not deeper than it). Ends at once when the node is
     * not in the list.
     */
    public ExtIterator getChildIterator(OutlineNode node) {
        if (node instanceof OutlineListNode && ((OutlineListNode) node).getListNode() != null)
            return iteratorAt(((OutlineListNode) node).getListNode());
        return extListIteratorAt(node);
    }

    @Override
    public ListIterator listIterator() {
        return new ExtListItr(0);
    }

    @Override
    public ListIterator listIterator(int index) {
        return new ExtListItr(index);
    }

    @Override
    public ExtListIterator extListIterator() {
        return new ExtListItr(0);
    }

    @Override
    public ExtListIterator extListIteratorAt(Object index) {
        return new ExtListItr(index);
    }

    public ExtIterator filteredIterator(Criteria criteria, boolean expandTree) {
        return new OutlinerIterator(new DefaultOutliner(), extIterator(), criteria, expandTree);
    }


    /*
     * Java/ExtList (required) methods.
     */

    @Override
    public void add(int index, Object node) {
        // Any index at or past the end appends, so an index larger than size() does not throw.
        if (index >= this.size()) {
            addLast2(node);    // insertion after last
        }
        else {
            OutlineListNode dest = (OutlineListNode) get( index );
            // The new node takes the level and parent of the node it displaces, so it becomes that
            // node's sibling, placed before it.
            insertNode((OutlineListNode) node, dest);
        }
    }

    @Override
    public LinkedNodeList.Node addFirst2(Object node) {

        // On an empty list, passing null makes insertNode append, which works as an insert at the
        // front.
        OutlineListNode dest = (this.size() == 0) ? null : (OutlineListNode) getFirst();
        return insertNode((OutlineListNode) node, dest);
    }

    @Override
    public LinkedNodeList.Node addLast2(Object node) {
        return insertNode((OutlineListNode) node, (OutlineListNode) null);
    }

    @Override
    public boolean add( Object node ) {
        addLast2(node);
        return true;
    }

    /*
     * LinkedList-style methods, adjusted to keep outline levels and parents consistent.
     */

    public LinkedNodeList.Node insertNode(OutlineListNode node, OutlineListNode dest) {

        LinkedNodeList.Node newNode;

        // Appending copies the last node's level and parent. On an empty list the node keeps
        // whatever level it already has.
        if (dest == null) {

            if (this.size() > 0) {
                OutlineListNode last = (OutlineListNode) getLast();
                node.setOutlineLevel ( last.getOutlineLevel() );
                node.setOutlineParent ( last.getParent2() );
            }

            newNode = super.addLast2(node);
        }
        else {
            node.setOutlineLevel ( dest.getOutlineLevel() );
            node.setOutlineParent ( dest.getParent2() );

            // The list node returned must be stored back on the outline node, because later
            // removal and iteration start from getListNode().
            newNode = addBefore(node, dest.getListNode());
        }

        node.setListNode( newNode );
        return newNode;
    }

    public LinkedNodeList.Node insertChild(OutlineListNode node, OutlineListNode dest) {

        LinkedNodeList.Node newNode;

        if (dest == null) {
            newNode = super.addLast2(node);
        }
        else {

            // The new node becomes the first child only when dest already has children. Otherwise
            // it becomes the next sibling of dest.
            if (dest.hasChildren()) {
                node.setOutlineLevel ( dest.getOutlineLevel() + 1 );
                node.setOutlineParent ( dest );
            }
            else {
                node.setOutlineLevel ( dest.getOutlineLevel() );
                node.setOutlineParent ( dest.getParent2() );
            }

            newNode = addAfter(node, dest.getListNode());
        }

        node.setListNode( newNode );
        return newNode;
    }

    public LinkedNodeList.Node insertAfter(OutlineListNode node, OutlineListNode dest) {

        LinkedNodeList.Node newNode;

        if (dest == null) {
            newNode = super.addLast2(node);
        }
        else {
            // The level and parent are left unchanged, and the node is inserted before dest, not
            // after it.
            newNode = addBefore(node, dest.getListNode());
        }

        node.setListNode( newNode );
        return newNode;
    }

    @Override
    public Object removeFirst() {

        Object result = null;

        if (this.size() > 0) {
            result = getFirst();
            remove(result);
        }

        return result;
    }

    @Override
    public Object removeLast() {

        Object result = null;

        if (this.size() > 0) {
            result = getLast();
            remove(result);
        }

        return result;
    }

    /**
     * Only repairs the levels and parents of the following nodes; the caller still has to unlink
     * the returned list node. Null input gives null.
     */
    private LinkedNodeList.Node detachNode(Object node)
    {
        if (node == null)
            return null;

        OutlineListNode targNode = (OutlineListNode) node;
        OutlineNode targParent = targNode.getParent2();

        LinkedNodeList.Node n = targNode.getListNode();

        // Move the node's descendants up one level, reattaching its direct children to its parent.
        while ( n.hasNext() ) {

            n = n.getNext();
            OutlineListNode t = (OutlineListNode) n.getValue();

            // The first node at the removed node's level or shallower ends its subtree. For
            // example, removing a level-1 node whose followers are at levels 2, 3, 1 shifts them
            // to 1, 2 and stops at the level-1 node.
            if (t.getOutlineLevel() <= targNode.getOutlineLevel())
                break;

            t.setOutlineLevel( t.getOutlineLevel() - 1 );

            // Only direct children change parent. Deeper descendants keep their parents, which
            // stay in the list.
            if (t.getParent2() == targNode)
                t.setOutlineParent( targParent );
        }


        return targNode.getListNode();
    }

    @Override
    public boolean remove(Object node)
    {
        LinkedNodeList.Node n = detachNode(node);

        if (n != null) {
            super.removeNode( n );
            return true;
        }

        return false;
    }

    public static LinkedNodeList.Node detachFrom(OutlineList l, Object node)
    {
        return l.detachNode(node);
    }

    @Override
    public Object remove(int index) {
        Object result = null;

        // Returns null when the list is empty, whatever the index.
        if (this.size() > 0) {
            result = get(index);
            remove(result);
        }

        return result;
    }

    /**
     * Sort the outliner.
     */
    public void sort(Comparator comparator)
    {
        // Record the current state for undo.
        if (isUndoEnabled())
            ArchiveList.archive(this, "OutlineList sort");

        // Suspend undo during sort.
        boolean undoEnabledPreviouslyEnabled = isUndoEnabled();
        // Undo is switched off so that the clear and the many re-inserts below are not recorded
        // one by one; the state was archived above.
        setUndoEnabled(false);

        // First sort the list as-is.
        MergeSort.sort(this, comparator);

        // Then rebuild the list level by level, putting each node back under its parent,
        // in sorted order.

        // Copy the list, so we can delete from the copy while rebuilding this one.
        LinkedNodeList original = new LinkedNodeList(this);

        ExtListIterator it = original.extListIterator();

        int level = 0;

        this.clear();

        while (original.size() > 0)
        {
            // Each pass reads the copy from the end and inserts each node right after its parent,
            // or at the front for level 0. Inserting in reverse this way leaves siblings in sorted
            // order. The loop assumes every parent was placed on an earlier, shallower pass.
            it.toEnd();          // Move to the end; nodes are taken in reverse order.

            while (it.hasPrevious())
            {
                OutlineListNode node = (OutlineListNode) it.previous();
                if (node.getOutlineLevel() == level) {
                    it.remove();

                    LinkedNodeList.Node n;
                    if (level == 0) {
                        n = super.addFirst2(node);
                    }
                    else {
                        LinkedNodeList.Node parentNode = ((OutlineListNode) node.getParent2()).getListNode();
                        n = addAfter(node, parentNode);
                    }

                    node.setListNode( n );
                }
            }

            level++;
        }

        // Re-apply the undo setting.
        setUndoEnabled(undoEnabledPreviouslyEnabled);
    }

    /*
     * ... end LinkedList methods.
     */


    /*
     * Outliner methods ...
     */

    public void recordUndo() throws UndoOperationException {
        // Does nothing here.
    }

    /**
     * Make sure all the hierarchy info is correct, based on the level info of the current
     * list contents.
     */
    public void updateHierarchy()
    {
        // Rebuilds parents from levels first, then rebuilds levels from those parents. This fixes
        // any node whose level jumps by more than one past the node above it.
        ParentStack parentStack = new ParentStack();

        ExtIterator it = this.extIterator();
        it.reset();

        while (it.hasNext()) {
            OutlineListNode node = (OutlineListNode) it.next();

            //  Set parent node , given the node above the current node
            int nodeLevel= node.getOutlineLevel();
            // The nearest node above at a shallower level becomes the parent. For example, levels
            // 0, 2 make the level-2 node a child of the level-0 node, and the second pass then
            // changes its level to 1.
            OutlineNode parentNode = parentStack.nearestParent( nodeLevel-1 );

            node.setOutlineParent( parentNode );

            // Set current level, needed for calculating parent of children.
            parentStack.setParentAt( nodeLevel, node );
        }

        // Have to do a second pass to set OutlineLevels.
        it.reset();

        while (it.hasNext()) {
            OutlineListNode node = (OutlineListNode) it.next();

            // Level follows from the parent's level.
            OutlineNode parentNode = node.getParent2();

            if (parentNode == null) {
                node.setOutlineLevel( 0 );
            } else {
                node.setOutlineLevel( parentNode.getOutlineLevel() + 1 );
            }
        }
    }

    public Object saveUndoState() {
        // Nothing is saved here.
        return null;
    }

    public void restoreUndoState(Object parms) {
        // Does nothing here.
    }

    /**
     * Changes only this node's level; it does not shift its descendants, and updateHierarchy then
     * repairs the parents.
     */
    public void setNodeLevel(OutlineListNode node, int level) throws UndoOperationException {

        if ((node != null) && (level != node.getOutlineLevel())) {
            Object parms = saveUndoState();

            node.setOutlineLevel( level );

            updateHierarchy();
            recordUndo();

            restoreUndoState(parms);
        }
    }

    public void indentAll(ExtIterator it) throws UndoOperationException {
        Object parms = saveUndoState();

        // Nodes that have children and were already indented along with an ancestor. Their
        // children are skipped so they do not move twice when the iterator also returns them.
        HashSet indentedNodes = new HashSet();      // Node's indented in other loop iterations.

        it.reset();

        while (it.hasNext()) {
            Object o = it.next();
            if (!(o instanceof OutlineListNode))
                continue;

            OutlineListNode node = (OutlineListNode) o;
            if (indentedNodes.contains( node.getParent2() ))
                continue;

            // The node can be indented only if the previous node is at its level or deeper.

            LinkedNodeList.Node n = node.getListNode();

            if (n.hasPrevious2())
            {
                OutlineListNode prev = (OutlineListNode)n.getPrev().getValue();

                // The node can be indented only if the previous node is at the same level or
                // deeper, so it always gets a parent. The first node in the list is never
                // indented.
                if (prev.getOutlineLevel() >= node.getOutlineLevel())
                {
                    if (node.hasChildren()) {
                        // Must also indent all descendants of a parent node when it is indented.

                        indentedNodes.add( node );

                        // Starts at the next list node so the scan covers only the subtree, which
                        // ends at the first node not deeper than this one.
                        ExtIterator subIt = iteratorAt( n.getNext() );           // start after it, to keep subnodes in iterator's domain.

                        while (subIt.hasNext())
                        {
                            OutlineListNode t = (OutlineListNode)subIt.next();

                            if (t.getOutlineLevel() <= node.getOutlineLevel())
                                break;              // Done with this subtree.


                            if (t.hasChildren())
                                indentedNodes.add( t );

                            t.setOutlineLevel( t.getOutlineLevel() + 1 );
                        }
                    }

                    node.setOutlineLevel( node.getOutlineLevel() + 1  );
                }
            }
        }

        updateHierarchy();
        recordUndo();

        restoreUndoState(parms);
    }

    public void outdentAll(ExtIterator it) throws UndoOperationException {
        Object parms = saveUndoState();

        HashSet outdentedNodes = new HashSet();      // Node's outdented in other loop iterations.

        it.reset();

        while (it.hasNext()) {
            Object o = it.next();
            if (!(o instanceof OutlineListNode))
                continue;

            OutlineListNode node = (OutlineListNode) o;
            // Descendants of a node already outdented in this call are skipped, so they are not
            // shifted a second time.
            if (outdentedNodes.contains( node.getParent2() ))
                continue;

            LinkedNodeList.Node n = node.getListNode();

            // Level-0 nodes are left alone, so no level can go below zero.
            if (node.getOutlineLevel() > 0)
            {
                // Must also outdent all descendants of a parent node when it is outdented.

                if (node.hasChildren()) {

                    outdentedNodes.add( node );

                    ExtIterator subIt = iteratorAt( n.getNext() );           // start after it, to keep subnodes in iterator's domain.

                    while (subIt.hasNext())
                    {
                        OutlineListNode t = (OutlineListNode)subIt.next();

                        if (t.getOutlineLevel() <= node.getOutlineLevel())
                            break;              // Done with this subtree.

                        if (t.hasChildren())
                            outdentedNodes.add( t );

                        t.setOutlineLevel( t.getOutlineLevel() - 1 );
                    }
                }

                node.setOutlineLevel( node.getOutlineLevel() - 1  );
            }
        }

        updateHierarchy();
        recordUndo();

        restoreUndoState(parms);
    }

    public void indentNode(OutlineListNode node) throws UndoOperationException {

        if (node != null) {
            setNodeLevel(node, node.getOutlineLevel() + 1);
        }
    }

    public void outdentNode(OutlineListNode node) throws UndoOperationException {

        if (node != null && node.getOutlineLevel() > 0) {
            setNodeLevel(node, node.getOutlineLevel() - 1);
        }
    }

    public void moveNode(OutlineListNode node, OutlineListNode newParent) throws UndoOperationException {

        if (node == null)
            return;

        // Start by checking loop condition, if newParent valid.
        if (newParent != null)
        {
            // Starts from newParent itself, so newParent == node is also caught by this loop.
            OutlineNode dad = newParent;
            while (dad != null)
            {
                if (dad == node)
                    throw new UndoOperationException(resourceBundle.getString("DadIsDescOfChildMsg"));

                dad = dad.getParent2();
            }
        }

        Object parms = saveUndoState();

        // Use auxiliary list, so we don't see any subtree changes during move, except the ones we design.
        LinkedNodeList aux = new LinkedNodeList();
        // Starts at node itself and moves node plus its whole subtree, meaning every following
        // node deeper than it, into aux. removeCurrentOf is used so the levels below it are not
        // adjusted during the move.
        ExtListItr scan = new ExtListItr(node);

        // Copy the subtree to the auxiliary list, deleting as you go.
        while (scan.hasNext())
        {
            OutlineListNode o = (OutlineListNode)scan.next();

            if (o == node || o.getOutlineLevel() > node.getOutlineLevel())
            {
                ExtListItr.removeCurrentOf( scan );
                aux.add( o );
            }
            else
                break;
        }

        // Now paste it back immediately after newParent (or at the end of the list).
        LinkedNodeList.Node nAddLoc;
        int levelShift;

        if (newParent != null)
        {
            nAddLoc = newParent.getListNode();
            // Shifts the subtree so that node ends up one level below newParent. For example, node
            // at 3 under a newParent at 0 gives a shift of -2, so node lands at level 1.
            levelShift = newParent.getOutlineLevel() - node.getOutlineLevel() + 1;
        }
        else {
            // Uses the last node after the subtree has been taken out, so the subtree is appended
            // at the end. If the subtree was the whole list, the list is now empty here.
            nAddLoc = (this.size() == 0) ? null : ((OutlineListNode)getLast()).getListNode();
            levelShift = -node.getOutlineLevel();      // drops all the way to level 0.
        }

        int i = 0;
        ExtIterator it = aux.extIterator();

        it.reset();
        while (it.hasNext())
        {
            OutlineListNode o = (OutlineListNode)it.next();
            o.setOutlineLevel( o.getOutlineLevel() + levelShift );

            // Each node is chained after the previous one, which keeps the subtree in its original
            // order.
            nAddLoc = (nAddLoc == null) ? super.addLast2(o) : this.addAfter(o, nAddLoc);
            o.setListNode( nAddLoc );

            i++;
        }
        aux.clear();

        updateHierarchy();
        recordUndo();

        restoreUndoState(parms);
    }

    /*
     * ... Outliner methods
     */


    /*
     * TreeModel methods ...
     */

    /**
     * Listeners are not supported; does nothing.
     */
    @Override
    public void addTreeModelListener(TreeModelListener l) { }

    /**
     * Returns the child of parent at index index in the parent's child array, or null if there is none.
     */
    @Override
    public Object getChild(Object parent, int index) {

        int parentLevel;
        ExtIterator it;

        if (parent == root) {
            parentLevel = -1;

            it = extListIterator();
            it.reset();
        }
        else {
            parentLevel = ((OutlineListNode)parent).getOutlineLevel();
            it = iteratorAt(((OutlineListNode)parent).getListNode());
            // Steps past the parent itself. A later node at the parent's level or shallower ends
            // the scan.
            it.next();              // Leave out the parent.
        }

        while (it.hasNext()) {
            OutlineListNode n = (OutlineListNode)it.current();

            if (n.getOutlineLevel() == (parentLevel + 1))
            {
                if (index == 0)
                    return n;

                index--;
            }
            else if (n.getOutlineLevel() <= parentLevel)
                break;          // Overshot parent's children.

            it.next();
        }

        return null;
    }

    /**
     * Returns the number of children of parent. Returns 0 if the node is a leaf or if it has no children.
     */
    @Override
    public int getChildCount(Object parent) {
        int numChildren = 0;

        int parentLevel;
        ExtIterator it;

        if (parent == root) {
            parentLevel = -1;

            it = extListIterator();
            it.reset();
        }
        else {
            parentLevel = ((OutlineListNode)parent).getOutlineLevel();
            it = iteratorAt(((OutlineListNode)parent).getListNode());
            it.next();              // Leave out the parent.
        }

        while (it.hasNext()) {
            OutlineListNode n = (OutlineListNode)it.current();

            if (n.getOutlineLevel() == (parentLevel + 1))
                numChildren++;
            else if (n.getOutlineLevel() <= parentLevel)
                break;          // Overshot parent's children.

            it.next();
        }

        return numChildren;
    }

    /**
     * Returns the index of child in parent, or -1 if child is not a child of parent.
     */
    @Override
    public int getIndexOfChild(Object parent, Object child) {

        int childOrdinal = 0;

        int parentLevel;
        ExtIterator it;

        if (parent == root) {
            parentLevel = -1;

            it = extListIterator();
            it.reset();
        }
        else {
            parentLevel = ((OutlineListNode)parent).getOutlineLevel();
            it = iteratorAt(((OutlineListNode)parent).getListNode());
            it.next();              // Leave out the parent.
        }

        while (it.hasNext()) {
            OutlineListNode n = (OutlineListNode)it.current();

            if (n.getOutlineLevel() == (parentLevel + 1))
            {
                if (n == child)
                    return childOrdinal;

                childOrdinal++;
            }
            else if (n.getOutlineLevel() <= parentLevel)
                break;          // Overshot parent's children.

            it.next();
        }

        return -1;
    }

    /**
     * Returns the root of the tree.
     */
    @Override
    public Object getRoot() {

        return root;
    }

    /**
     * Returns true if node is a leaf, i.e. it has no children. The root is never a leaf.
     */
    @Override
    public boolean isLeaf(Object node) {

        // Only hasChildren() decides this, so it can differ from getChildCount() if the two
        // disagree.
        if (node != root)
            return ((OutlineListNode)node).hasChildren() == false;
        else
            return false;
    }

    /**
     * Listeners are not supported; does nothing.
     */
    @Override
    public void removeTreeModelListener(TreeModelListener l) {

    }

    /**
     * Does nothing.
     * @param path
     * @param newValue
     */
    @Override
    public void valueForPathChanged(TreePath path, Object newValue) { }

    /*
     * ... TreeModel methods
     */


    // EXTENDED LIST ITERATOR IMPLEMENTATION

    /*
     *  ExtListIterator - Extended ListIterator supporting reverse navigation and object references.
     */

    class ExtListItr extends LinkedNodeList.ListItr {

        public ExtListItr(int index) {
            super(index);
        }

        public ExtListItr(Object node) {
            super(node);
        }

        public ExtListItr(ExtListItr source) {
            super(source);
        }

        @Override
        public Object clone() {
            return new ExtListItr(this);
        }

        @Override
        public void add(Object o)   {

            // Inserts before the element at the cursor, or appends when the cursor is at the end,
            // and in either case takes that element's level and parent.
            OutlineListNode refNode = (hasNext()) ? (OutlineListNode)current() : null;
            insertNode((OutlineListNode) o, refNode);
        }

        /**
         * Removes the current element without adjusting the outline hierarchy.
         */
        private void removeCurrent() {

            super.remove();
        }

        /**
         * Same as removeCurrent, for the given iterator.
         */
        public static void removeCurrentOf(ExtListItr it) {

            it.removeCurrent();
        }

        @Override
        public void remove() {

            // The following nodes are repaired before the list node is unlinked, because
            // detachNode walks forward from it.
            OutlineList.detachFrom(OutlineList.this, getLastReturned());
            super.remove();
        }
    }

    /*
     *  ExtItr - Extended Iterator supporting rewind and object references.
     */

    class ExtItr extends LinkedNodeList.Itr {

        public ExtItr() { super(); }
        public ExtItr(LinkedNodeList.Node startNode) { super( startNode ); }
        public ExtItr(ExtItr source) {
            super(source);
        }

        @Override
        public Object clone()
        {
            return new ExtItr(this);
        }

        @Override
        public void remove()
        {
            OutlineList.detachFrom(OutlineList.this, getLastReturned());
            super.remove();
        }
    }

    /**
     * Maintains a separate stack of the parent node at various levels, to allow quickly
     * updating heirarchy info over a large range of a list of nodes.
     */
    static class ParentStack {

        private ArrayList nodes = new ArrayList( 5 );

        public ParentStack() {}

        /**
         * Looks for the nearest recorded node at the given level or shallower. A level beyond the
         * stack is clamped, and -1 or an empty stack gives null.
         */
        public OutlineNode nearestParent(int level) {

            // Clamp the level to the stack size, so the nearest valid parent at or above it is found.

            if (level >= this.nodes.size())
                level = this.nodes.size() - 1;

            // Now scan for first non-null parent.

            while (level >= 0) {

                OutlineNode node = (OutlineNode)this.nodes.get( level );
                if (node != null)
                    return node;

                level--;
            }

            return null;
        }

        /**
         * Records node as the latest at this level and clears all deeper levels, because their
         * nodes can no longer parent anything that follows.
         */
        public void setParentAt(int level, OutlineNode node) {
            // First pad to the required size, so a set() can be used to update, instead of an add().
            // Filling in nulls for the padded section.

            while (this.nodes.size() <= level)
                this.nodes.add( null );

            this.nodes.set( level, node );

            // Now continue down, clearing the deeper levels.
            level++;

            while  (level < this.nodes.size())
                this.nodes.set( level++, null );
        }


    }
}
