package com.selsaza.psnext.util;

import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Array;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * The LinkedNodeList class represents a doubly-linked list of elements. The list is represented
 * using an internal Node class. Unlike the JDK LinkedList, it exposes the nodes of the linked
 * list and has methods to add elements before and after a node.
 *
 */
@SuppressWarnings("rawtypes")
public class LinkedNodeList<E> extends AbstractCollection<E> implements java.util.List<E>, Cloneable,
        java.io.Externalizable {
    private static final long serialVersionUID = -3990822824613211218L;

    /*
     * The list is stored as a chain of nodes linked together (hence the name). The nodes are
     * doubly-linked, i.e. a node's successor is node.next, and its predecessor is node.prev. The
     * list has a header node. An empty list has the header node's successor and
     * predecessor nodes pointing to the header. An non-empty list has the header's successor
     * node pointing to the first element and its predecessor pointing to the last node.
     * Similarly, the last node's successor points to the header and its predecessor points to
     * the second last node. We maintain the list size explicitly (instead of counting list
     * elements on the fly) so that it is not O(n) to find out the size of the list.
     */
    private transient Node<E> header;
    private transient int size;

    private transient boolean undoEnabled = false;

    /** Index mode (setIndexed): the nodes in order, rebuilt after each change; null = not built. */
    private transient boolean indexed = false;
    private transient boolean unique = false;
    private transient Object[] nodeIndex;

    /**
     * Constructs an empty list.
     */
    public LinkedNodeList() {
        // The header is a sentinel holding no value: pointing it at itself makes the empty list a
        // one-node ring, so insert and remove never need a null check.
        header = new Node<>(null, null, null);
        header.next = header.prev = header;
        size = 0;
    }

    /**
     * Constructor to copy a list
     */
    public LinkedNodeList(LinkedNodeList c) {
        boolean oldUndoEnabled = c.isUndoEnabled();
        setUndoEnabled(oldUndoEnabled);
        unique = c.unique;
        indexed = c.indexed;
        header = new Node<>(null, null, null);
        header.next = header.prev = header;
        size = 0;
        // Undo recording is switched off while copying so the copy's own adds do not push entries
        // onto an active undo sequence, then restored.
        boolean oldUndoEnabled2 = undoEnabled;
        undoEnabled = false;
        Node<E> h = c.header;
        Node<E> element = h.next;
        while (element != h) {
            this.add(element.value);
            element = element.next;
        }
        undoEnabled = oldUndoEnabled2;
    }

    /**
     * Constructs a list containing the elements of the specified
     * collection, in the order they are returned by the collection's
     * iterator.
     *
     * @param c the collection whose elements are to be placed into this list.
     * @throws NullPointerException if the specified collection is null.
     */
    public LinkedNodeList(Collection c) {
        this();
        addAll(c);
    }

    /**
     * Methods to enable and disable ExtUndos.
     */
    /** A new list holding the same elements (the elements themselves are shared). */
    public Object clone() {
        return new LinkedNodeList<E>(this);
    }

    public void setUndoEnabled(boolean e) {
        undoEnabled = e;
    }

    public boolean isUndoEnabled() {
        return undoEnabled;
    }

    /**
     * Adds an object as the first list element.
     */
    public Node addFirst2(E object) {
        Node<E> n = addBefore(object, header.next);
        return n;
    }

    /**
     * Adds an object as the last list element.
     */
    public Node addLast2(E object) {
        Node<E> n = addBefore(object, header);
        return n;
    }

    // ---- the same operations under the other names they are called by ----

    public void addFirst(E object) { addFirst2(object); }
    public void addLast(E object) { addLast2(object); }
    public void append(E object) { addLast2(object); }
    public ExtIterator<E> iterate() { return extIterator(); }
    public ExtIterator<E> elements() { return extIterator(); }
    public ExtListIterator<E> nodeIterator() { return extListIterator(); }
    public ExtListIterator<E> extendedListIterator() { return extListIterator(); }
    public ExtIterator<E> getExtIterator() { return extIterator(); }
    public ExtIterator<E> itemIterator() { return extIterator(); }
    /** An iterator standing at the given element (its previous and next are the neighbours). */
    public ExtListIterator<E> iteratorAt(Object element) { return extListIteratorAt(element); }
    public ExtIterator<E> extendedIterator() { return extIterator(); }
    public ExtIterator<E> getIterator() { return extIterator(); }
    public ExtIterator<E> createIterator() { return extIterator(); }
    public ExtIterator<E> newIterator() { return extIterator(); }
    public ExtIterator<E> toExtIterator() { return extIterator(); }
    public ExtIterator<E> toIterator() { return extIterator(); }
    public ExtIterator<E> cursor() { return extIterator(); }
    public ExtIterator<E> iterator2() { return extIterator(); }
    public ExtIterator<E> fieldIterator() { return extIterator(); }
    public ExtIterator<E> valueIterator() { return extIterator(); }
    /** An iterator over a copy of the list, so the list may change while it runs. */
    public ExtIterator<E> detachedIterator() { return new LinkedNodeList<E>(this).extIterator(); }
    /** The first element, or null when the list is empty. */
    public E first() { return size == 0 ? null : getFirst(); }
    public E firstItem() { return first(); }
    public E getFirstItem() { return first(); }
    public Node appendNode(E object) { return addLast2(object); }
    public Node addNode(E object) { return addLast2(object); }
    public Node addEntry(E object) { return addLast2(object); }
    public Node insertFirst(E object) { return addFirst2(object); }
    public Node prepend(E object) { return addFirst2(object); }

    /** The list's size and elements, for error messages. */
    public StringBuilder getDebugInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("size=").append(size()).append(" [");
        int i = 0;
        for (Object o : this) {
            if (i++ > 0)
                sb.append(", ");
            sb.append(o);
        }
        return sb.append(']');
    }

    @Override
    public void add(int index, E element) {
        // Inserting at index == size means appending, so the header is the successor; nodeAt would
        // reject that index.
        addBefore(element, (index == size ? header : nodeAt(index)));
    }

    /**
     * Inserts an object after a given node.
     */
    public Node addAfter(E object, Node node) {
        Node<E> n = addBefore(object, node.next);
        return n;
    }

    /**
     * Inserts an object before a given node.
     */
    public Node addBefore(E object, Node node) {
        // The new node's links are set before the undo entry is built, because
        // UndoLinkedNodeListAdd reads newNode.next to work out the insertion index.
        Node<E> newNode = new Node<>(object, node, node.prev);
        if (undoEnabled && ExtUndoManager.getActiveManager() != null &&
                ExtUndoManager.getActiveManager().isSequenceActive()) {
            ExtUndoManager.getActiveManager().addUndo(new UndoLinkedNodeListAdd(newNode,
                    "LinkedNodeList addBefore/After"));
        }
        // Splice order matters only in that both neighbours are reached through newNode, whose
        // prev and next were fixed by the constructor.
        newNode.prev.next = newNode;
        newNode.next.prev = newNode;
        size++; nodeIndex = null;
        return newNode;
    }

    /**
     * Returns the first element in the list.
     */
    public E getFirst() {
        if (size == 0) {
            throw new NoSuchElementException();
        } else {
            return header.next.value;
        }
    }

    /**
     * Returns the last element in the list.
     */
    public E getLast() {
        if (size == 0) {
            throw new NoSuchElementException();
        } else {
            return header.prev.value;
        }
    }

    /**
     * Removes and returns the first element from the list.
     */
    public E removeFirst() {
        // On an empty list header.next is the header itself; removeNode then throws
        // NoSuchElementException, so nothing is unlinked.
        E first = header.next.value;
        removeNode(header.next);
        return first;
    }

    /**
     * Removes and returns the last element from the list.
     */
    public E removeLast() {
        E last = header.prev.value;
        removeNode(header.prev);
        return last;
    }

    // Implementation of AbstractCollection

    @Override
    public boolean contains(Object value) {
        int n = indexOf(value);
        return n != -1;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean add(E value) {
        // A unique list (setUnique) keeps each element once: adding one it holds changes nothing.
        if (unique && contains(value)) {
            return false;
        }
        addBefore(value, header);
        return true;
    }

    /** Unique mode: add(E) refuses elements the list already holds (a set kept in order). */
    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isUnique() {
        return unique;
    }

    /*
     * Removes the first element equal to the given object from the list.
     */
    @Override
    public boolean remove(Object value) {
        Node<E> e;
        if (value == null) {
            for (e = header.next; e != header; e = e.next) {
                if (e.value == null) {
                    removeNode(e);
                    return true;
                }
            }
        } else {
            for (e = header.next; e != header; e = e.next) {
                if (value.equals(e.value)) {
                    removeNode(e);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean addAll(Collection c) {
        return addAll(size, c);
    }

    @Override
    public boolean addAll(int index, Collection c) {
        // A null collection is treated like an empty one and leaves the list unchanged, returning
        // false.
        int numNew = (c != null ? c.size() : 0);
        if (numNew == 0) {
            return false;
        }

        Node<E> successor = (index == size ? header : nodeAt(index));
        Node<E> predecessor = successor.prev;
        Iterator iterator = c.iterator();
        if (undoEnabled && ExtUndoManager.getActiveManager() != null &&
                ExtUndoManager.getActiveManager().isSequenceActive()) {
            for (int i = 0; i < numNew; i++) {
                addBefore((E) iterator.next(), successor);
            }
            return true;
        }
        // Exactly numNew elements are taken from the iterator, so a collection whose size()
        // disagrees with its iterator gives a short or failing copy.
        for (int i = 0; i < numNew; i++) {
            // Each new node is created pointing forward to the final successor; only the last one
            // keeps that link, the others are overwritten when the next node is chained.
            Node<E> newNode = new Node<>((E) iterator.next(), successor, predecessor);
            predecessor.next = newNode;
            predecessor = newNode;
        }
        // Closing the ring: the successor's back link goes to the last inserted node. With an
        // empty collection this line is never reached.
        successor.prev = predecessor;

        size += numNew; nodeIndex = null;
        return true;
    }

    @Override
    public void clear() {
        if (undoEnabled && ExtUndoManager.getActiveManager() != null &&
                ExtUndoManager.getActiveManager().isSequenceActive()) {
            ExtUndoManager.getActiveManager().addUndo(new UndoLinkedNodeListClear("LinkedNodeList clear"));
        }
        // Nodes are dropped by relinking the header only; the old chain stays intact so
        // UndoLinkedNodeListClear can reattach it.
        header.next = header.prev = header;
        size = 0; nodeIndex = null;
    }

    @Override
    public E get(int index) {
        return nodeAt(index).value;
    }

    @Override
    public E set(int index, E value) {
        Node<E> e = nodeAt(index);
        if (undoEnabled && ExtUndoManager.getActiveManager() != null &&
                ExtUndoManager.getActiveManager().isSequenceActive()) {
            ExtUndoManager.getActiveManager().addUndo(new UndoLinkedNodeListSet(index, e, "LinkedNodeList set"));
        }
        E oldVal = e.value;
        e.value = value;
        return oldVal;
    }

    @Override
    public E remove(int index) {
        Node<E> e = nodeAt(index);
        removeNode(e);
        // The value is still readable after unlinking because removeNode only rewires the
        // neighbours, not the removed node.
        return e.value;
    }

    /**
     * Switches the index mode: an indexed list keeps its nodes in an array (rebuilt after each
     * change) so get(int)/nodeAt(int) take constant time, for lists read by position.
     */
    public void setIndexed(boolean indexed) {
        this.indexed = indexed;
        nodeIndex = null;
    }

    public boolean isIndexed() {
        return indexed;
    }

    /**
     * Returns the nth node in the list.
     */
    public Node<E> nodeAt(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }
        if (indexed) {
            if (nodeIndex == null) {
                Object[] nodes = new Object[size];
                int i = 0;
                for (Node<E> n = header.next; n != header && i < nodes.length; n = n.next)
                    nodes[i++] = n;
                nodeIndex = nodes;
            }
            return (Node<E>) nodeIndex[index];
        }
        Node<E> e = header;
        // Walks from whichever end is nearer. With size 10 and index 7, it steps back three times
        // from the header instead of forward eight.
        if (index < (size / 2)) {
            for (int i = 0; i <= index; i++)
                e = e.next;
        } else {
            // Starting at the header and stepping back size - index times lands on the node at
            // index, e.g. size 4, index 3 takes one step.
            for (int i = size; i > index; i--)
                e = e.prev;
        }
        return e;
    }

    /**
     * Returns the index of a particular node in the list.
     */
    public int indexOfNode(Node node) {
        Node<E> i = header.next;
        for (int index = 0; i != header; index++) {
            if (node == i) {
                return index;
            }
            i = i.next;
        }
        return -1;
    }

    @Override
    public int indexOf(Object o) {
        int index = 0;
        if (o == null) {
            for (Node e = header.next; e != header; e = e.next) {
                if (e.value == null) {
                    return index;
                }
                index++;
            }
        } else {
            for (Node e = header.next; e != header; e = e.next) {
                if (o.equals(e.value)) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    @Override
    public int lastIndexOf(Object o) {
        // Counting down from size makes the first matching node from the end get index size - 1 -
        // steps taken.
        int index = size;
        if (o == null) {
            for (Node e = header.prev; e != header; e = e.prev) {
                index--;
                if (e.value == null) {
                    return index;
                }
            }
        } else {
            for (Node e = header.prev; e != header; e = e.prev) {
                index--;
                if (o.equals(e.value)) {
                    return index;
                }
            }
        }
        return -1;
    }

    @Override
    public Iterator iterator() {
        return new Itr<>();
    }

    public ExtIterator<E> extIterator() {
        return new Itr<>();
    }

    /** The criteria filteredElements() applies; null lets every element through. */
    private transient Criteria filter;

    public void setFilter(Criteria criteria) {
        filter = criteria;
    }

    public Criteria getFilter() {
        return filter;
    }

    /** The elements the list's filter accepts (all of them when no filter is set). */
    public ExtIterator<E> filteredElements() {
        return filter == null ? extIterator() : new CriteriaExtIterator(extIterator(), filter);
    }

    public ExtIterator<E> extIteratorAt(Object currentValue) {
        return new Itr<>((E) currentValue);
    }

    @Override
    public ListIterator<E> listIterator() {
        return new ListItr<E>(0);
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        return new ListItr<E>(index);
    }

    public ExtListIterator<E> extListIterator() {
        return new ListItr<E>(0);
    }

    public ExtListIterator<E> extListIteratorAt(Object currentNode) {
        return new ListItr<E>((E) currentNode);
    }

    @Override
    public List subList(int fromIndex, int toIndex) {
        throw new UnsupportedOperationException();
    }

    // Various help functions

    /**
     * A node contains a value and references to the next and previous nodes.
     */
    public class Node<F extends E> {
        public E value;
        public Node<E> next;
        public Node<E> prev;

        public Node(E value, Node next, Node prev) {
            this.value = value;
            this.next = next;
            this.prev = prev;
        }

        public E getValue() {
            return value;
        }

        /**
         * Both tests compare against the enclosing list's header, so a node must be used with the
         * list that created it.
         */
        public boolean hasNext3() {
            return (next != header);
        }

        public boolean hasNext() {
            return hasNext3();
        }

        public Node getNext() {
            return next;
        }

        public boolean hasPrevious2() {
            return (prev != header);
        }

        public Node getPrev() {
            return prev;
        }

        /**
         * Returns the list that "owns" the node.
         *
         * @return List
         */
        public Object getOwner() {
            return LinkedNodeList.this;
        }
    }

    /**
     * Removes a node.
     */
    public void removeNode(Node node) {
        // The header is never a real element, so asking to remove it signals an empty list or a
        // misplaced iterator.
        if (node == header) {
            throw new NoSuchElementException();
        }

        if (undoEnabled && ExtUndoManager.getActiveManager() != null &&
                ExtUndoManager.getActiveManager().isSequenceActive()) {
            ExtUndoManager.getActiveManager().addUndo(new UndoLinkedNodeListRemove(node,
                    "LinkedNodeList remove"));
        }

        node.prev.next = node.next;
        node.next.prev = node.prev;
        size--; nodeIndex = null;
    }

    /**
     * List iterator, to iterate elements from the top.
     */
    protected class Itr<F extends E> implements ExtIterator<E> {
        /**
         * lastReturned starts at the header, meaning "nothing returned yet"; getLastReturned then
         * yields the header's null value.
         */
        private Node<E> lastReturned = header;
        private Node<E> next;

        public Itr() {
            goToFirst();
        }

        public Itr(Node<E> other) {
            next = other;
        }

        /**
         * Positions on the first node holding exactly this reference (identity, not equals); if
         * none matches, next ends at the header.
         */
        public Itr(E currentValue) {
            next = header.next;
            while (next != header) {
                if (next.value == currentValue) {
                    lastReturned = next;
                    break;
                }
                next = next.next;
            }
        }

        public Itr(Itr other) {
            lastReturned = other.lastReturned;
            next = other.next;
        }

        @Override
        public Object clone() {
            return new Itr(this);
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Itr) {
                Itr other = (Itr) o;
                // Two iterators are equal when they point at the same next node, regardless of
                // lastReturned.
                return (next == other.next);
            }
            return false;
        }

        @Override
        public void goToFirst() {
            next = header.next;
        }

        @Override
        public void goToLast() {
            // The header stands for the position after the last element, so previous() from here
            // yields the last value.
            next = header;
        }

        @Override
        public boolean hasNext() {
            return next != header;
        }

        @Override
        public E next() {
            lastReturned = next;
            next = next.next;
            return lastReturned.value;
        }

        @Override
        public E peekNext() {
            // peekNext also records the peeked node, so a following remove() or set() acts on it.
            return (lastReturned = next).value;
        }

        @Override
        public boolean hasPrevious() {
            // Unlike ListItr, this iterator does no bounds checks: next() or previous() past an
            // end steps onto the header and returns its null value.
            return (next.prev != header);
        }

        @Override
        public E previous() {
            next = next.prev;
            return (lastReturned = next).value;
        }

        @Override
        public E peekPrevious() {
            lastReturned = next.prev;
            return next.prev.value;
        }

        public E getLastReturned() {
            return lastReturned.value;
        }

        @Override
        public void goTo(E value) {
            goToFirst();
            while (hasNext()) {
                // Matching is by reference, so an equal but distinct object is not found and the
                // iterator ends past the last element.
                if (peekNext() == value) {
                    break;
                }
                next();
            }
        }

        @Override
        public void remove() {
            removeNode(lastReturned);
            // After a peek, next and lastReturned are the same node; next is moved on so it does
            // not stay on the unlinked node.
            if (next == lastReturned) {
                next = lastReturned.next;
            }
            lastReturned = header;
        }
    }

    /**
     * List iterator, to iterate elements from the top.
     */
    protected class ListItr<F extends E> implements ExtListIterator<E> {
        private Node<E> lastReturned = header;
        private Node<E> next;
        private int index;

        public ListItr(int index) {
            if (index < 0 || index > size) {
                throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
            }
            // The constructor walks from the nearer end while keeping index in step, so
            // nextIndex() matches the node reached.
            if (index < (size / 2)) {
                next = header.next;
                for (this.index = 0; this.index < index; this.index++) {
                    next = next.next;
                }
            } else {
                next = header;
                for (this.index = size; this.index > index; this.index--) {
                    next = next.prev;
                }
            }
        }

        public ListItr(E currentValue) {
            index = 0;
            next = header.next;
            while (next != header) {
                if (next.value == currentValue) {
                    lastReturned = next;
                    break;
                }
                index++;
                next = next.next;
            }
        }

        public ListItr(ListItr other) {
            lastReturned = other.lastReturned;
            next = other.next;
            index = other.index;
        }

        @Override
        public Object clone() {
            return new ListItr(this);
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof ListItr) {
                ListItr other = (ListItr) o;
                return (next == other.next);
            }
            return false;
        }

        @Override
        public void goToFirst() {
            next = header.next;
            index = 0;
        }

        @Override
        public void goToLast() {
            next = header;
            index = size;
        }

        @Override
        public boolean hasNext() {
            return next != header;
        }

        @Override
        public E next() {
            if (next == header) {
                throw new NoSuchElementException();
            }
            lastReturned = next;
            next = next.next;
            index++;
            return lastReturned.value;
        }

        @Override
        public E peekNext() {
            return (lastReturned = next).value;
        }

        @Override
        public boolean hasPrevious() {
            return (next.prev != header);
        }

        @Override
        public E previous() {
            if (next.prev == header) {
                throw new NoSuchElementException();
            }
            next = next.prev;
            lastReturned = next;
            index--;
            return lastReturned.value;
        }

        @Override
        public E peekPrevious() {
            lastReturned = next.prev;
            return next.prev.value;
        }

        public E getLastReturned() {
            return lastReturned.value;
        }

        @Override
        public int nextIndex() {
            return index;
        }

        @Override
        public int previousIndex() {
            return index - 1;
        }

        @Override
        public void goTo(E value) {
            goToFirst();
            while (hasNext()) {
                if (peekNext() == value) {
                    break;
                }
                next();
            }
        }

        @Override
        public void remove() {
            removeNode(lastReturned);
            if (next == lastReturned) {
                next = lastReturned.next;
            } else {
                // When the removed node lay behind the cursor, every following index shrinks by
                // one; a removed peeked node keeps the index.
                index--;
            }
            lastReturned = header;
        }

        @Override
        public void flush() {
            LinkedNodeList.this.clear();
            goToFirst();
        }

        @Override
        public void set(E o) {
            if (this.lastReturned == header) {
                throw new IllegalStateException();
            } else {
                // Outline nodes keep a back reference to their list node, which must follow the
                // value to its new slot.
                if (o instanceof DefaultOutlineListNode) {
                    ((DefaultOutlineListNode) o).setListNode(lastReturned);
                }
                this.lastReturned.value = o;
            }
        }

        @Override
        public void add(E o) {
            // The new element goes before the cursor and becomes lastReturned, so nextIndex grows
            // by one as in ListIterator.add.
            lastReturned = addBefore(o, next);
            index++;
        }

        @Override
        public void insertItem(E o) {
            // Adds at the head and leaves the cursor just past it, at index 1.
            lastReturned = addFirst2(o);
            goToFirst();
            next();
        }

        @Override
        public void replaceItem(E o) {
            // Appends at the tail and leaves the cursor at the end, index equal to the new size.
            lastReturned = addLast2(o);
            goToLast();
        }
    }

    public static class EmptyListItr<E> implements ExtIterator<E> {

        @Override
        public void goToFirst() {
        }

        @Override
        public void goToLast() {
        }

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public E peekNext() {
            return null;
        }

        @Override
        public E next() {
            return null;
        }

        @Override
        public boolean hasPrevious() {
            return false;
        }

        @Override
        public E peekPrevious() {
            return null;
        }

        @Override
        public E previous() {
            return null;
        }

        @Override
        public void goTo(E e) {
        }

        @Override
        public void remove() {
        }

        @Override
        public Object clone() {
            return new EmptyListItr<E>(); // just create a new (empty) object
        }
    }

    /**
     * @see java.util.List#toArray()
     */
    @Override
    public Object[] toArray() {
        Object[] result = new Object[size];
        int i = 0;
        Node<E> e = header.next;
        while (e != header) {
            result[i++] = e.value;
            e = e.next;
        }
        return result;
    }

    /**
     * @see java.util.List#toArray(Object[])
     */
    @Override
    public Object[] toArray(Object[] a) {
        if (a.length < size) {
            a = (Object[]) Array.newInstance(a.getClass().getComponentType(), size);
        }
        int i = 0;
        Node<E> e = header.next;
        while (e != header) {
            a[i++] = e.value;
            e = e.next;
        }
        if (a.length > size) {
            a[size] = null;
        }
        return a;
    }

    // ExtUndo classes for use by LinkedNodeList

    class UndoLinkedNodeListAdd extends ExtUndo {

        public E value;
        public int index;

        public UndoLinkedNodeListAdd(Node<E> newNode, String name) {
            super(name);
            value = newNode.value;
            // The index of the following node is recorded, not of the new one, because this runs
            // before the node is linked: it equals the index the new element will take.
            index = (newNode.next == header ? size : indexOfNode(newNode.next));
        }

        @Override
        public void undo() {
            super.undo();
            // Verify.check(false) is called on failure, but the code goes on to nodeAt, which
            // throws for an index out of range.
            if (index < 0 || index >= size) {
                Verify.check(false,
                        "UndoLinkedNodeListAdd error: Index out of limits\n" + getDebugInfo().toString());
            }
            Node<E> e = nodeAt(index);
            // Reference comparison guards against undoing the wrong element when the list changed
            // after the add.
            if (e.value != value) {
                Verify
                        .check(
                                false,
                                "UndoLinkedNodeListAdd error: Element to undo does not match that added\n"
                                        + getDebugInfo().toString());
            }
            e.prev.next = e.next;
            e.next.prev = e.prev;
            size--; nodeIndex = null;
        }

        @Override
        public void redo() {
            super.redo();
            // The number of elements in the list may have changed
            // If so, reinsert the elements into the ends
            Node<E> successor;
            // If the list has shrunk below the recorded index the element is appended instead of
            // failing.
            if (index >= size) {
                successor = header;
            } else {
                successor = nodeAt(index);
            }
            Node<E> newNode = new Node<>(value, successor, successor.prev);
            if (value instanceof DefaultOutlineListNode) {
                ((DefaultOutlineListNode) value).setListNode(newNode);
            }
            newNode.prev.next = newNode;
            newNode.next.prev = newNode;
            size++; nodeIndex = null;
        }
    }

    class UndoLinkedNodeListClear extends ExtUndo {
        public Node<E> first;
        public Node<E> last;
        public int size;

        public UndoLinkedNodeListClear(String name) {
            super(name);
            // Keeps the detached chain's ends; clear() left their links untouched, so restoring
            // the header's links brings back every node.
            first = header.next;
            last = header.prev;
            size = getSize2(LinkedNodeList.this); nodeIndex = null;
        }

        /**
         * One swap serves both undo and redo: each call exchanges the list's current ends and size
         * with the stored ones.
         */
        private void swapState() {

            // swap first
            Node<E> tmpFirst = header.next;
            header.next = first;
            first = tmpFirst;

            // swap last
            Node<E> tmpLast = header.prev;
            header.prev = last;
            last = tmpLast;

            // swap size
            int tmpSize = getSize2(LinkedNodeList.this);
            setSize(LinkedNodeList.this, size);
            size = tmpSize; nodeIndex = null;
        }

        @Override
        public void undo() {
            super.undo();
            swapState();
        }

        @Override
        public void redo() {
            super.redo();
            swapState();
        }
    }

    class UndoLinkedNodeListRemove extends ExtUndo {
        public E value;
        public int index;

        public UndoLinkedNodeListRemove(Node<E> node, String name) {
            super(name);
            value = node.value;
            // Run before removeNode unlinks the node, so the index is its position while still in
            // the list.
            index = indexOfNode(node);
            if (index < 0) {
                Verify
                        .check(
                                false,
                                "UndoLinkedNodeListRemove error: Node to remove not in list\n"
                                        + getDebugInfo().toString());
            }
        }

        @Override
        public void undo() {
            super.undo();
            // The number of elements in the list may have changed
            // If so, reinsert the elements into the ends
            Node<E> successor;
            // As with redo of an add, an index past the current end falls back to appending.
            if (index >= size) {
                successor = header;
            } else {
                successor = nodeAt(index);
            }
            Node<E> newNode = new Node<>(value, successor, successor.prev);
            if (value instanceof DefaultOutlineListNode) {
                ((DefaultOutlineListNode) value).setListNode(newNode);
            }
            newNode.prev.next = newNode;
            newNode.next.prev = newNode;
            size++; nodeIndex = null;
        }

        @Override
        public void redo() {
            super.redo();
            if (index >= size) {
                Verify.check(false, "UndoLinkedNodeListRemove error: Index of element to remove too big\n"
                        + getDebugInfo().toString());
            }
            Node<E> e = nodeAt(index);
            if (e.value != value) {
                Verify.check(false, "UndoLinkedNodeListRemove error: Element to redo does not match that removed\n"
                        + getDebugInfo().toString());
            }
            e.prev.next = e.next;
            e.next.prev = e.prev;
            size--; nodeIndex = null;
        }
    }

    class UndoLinkedNodeListSet extends ExtUndo {
        public int index;
        public E value;

        public UndoLinkedNodeListSet(int index, Node<E> node, String name) {
            super(name);
            this.index = index;
            this.value = node.value;
        }

        // undoing and redoing a node set operation are performed in the same way
        private void swapValue() {
            if (index >= size) {
                Verify.check(false, "UndoLinkedNodeListSet error: Index to set beyond list size\n" + getDebugInfo().toString());
            }
            Node<E> currentNode = nodeAt(index);
            Object currentValue = currentNode.value;
            currentNode.value = value;
            if (currentNode.value instanceof DefaultOutlineListNode) {
                ((DefaultOutlineListNode) currentNode.value).setListNode(currentNode);
            }
            value = (E) currentValue;
        }

        @Override
        public void undo() {
            super.undo();
            swapValue();
        }

        @Override
        public void redo() {
            super.redo();
            swapValue();
        }
    }

    // Static accessors to the list's header and size, used by the nested classes.

    public static LinkedNodeList.Node getHeader(LinkedNodeList list) {
        return list.header;
    }

    public static int getSize2(LinkedNodeList list) {
        return list.size;
    }

    public static int decrementSize(LinkedNodeList list) {
        // Post-decrement: returns the size before the change. incrementSize likewise returns the
        // old size.
        list.nodeIndex = null;
        return list.size--;
    }

    public static int incrementSize(LinkedNodeList list) {
        list.nodeIndex = null;
        return list.size++;
    }

    public static int setSize(LinkedNodeList list, int size) {
        list.nodeIndex = null;
        list.size = size;
        return size;
    }

    /**
     * @see Externalizable
     */
    @Override
    public void writeExternal(ObjectOutput out) throws java.io.IOException {
        // The count is written first so readExternal knows how many objects follow; values are
        // written in list order.
        out.writeInt(size);
        Node<E> element = header.next;
        while (element != header) {
            out.writeObject(element.value);
            element = element.next;
        }
    }

    /**
     * @see Externalizable
     */
    @SuppressWarnings("unchecked")
    @Override
    public void readExternal(ObjectInput in) throws java.io.IOException, ClassNotFoundException {
        int numElements = in.readInt();
        // Externalizable deserialisation uses the no-arg constructor, but the header is rebuilt
        // here anyway before elements are appended with add, which keeps size in step.
        header = new Node<>(null, null, null);
        header.next = header.prev = header;
        for (int i = 0; i < numElements; i++) {
            this.add((E) in.readObject());
        }
    }

    /**
     * Returns a list with the intersection of two.
     *
     * @param other the second list.
     * @return the resulting list (which is another LinkedNodeList).
     */
    public LinkedNodeList intersectWith(LinkedNodeList other) {
        LinkedNodeList combined = new LinkedNodeList();
        Node current = header.next;
        while (current != header) {
            // contains uses equals, so membership is by value; duplicates in this list are all
            // kept, in this list's order.
            if (other.contains(current.value)) {
                combined.addLast2(current.value);
            }
            current = current.next;
        }
        return combined;
    }

    /**
     * Returns a list with the difference between two lists. The second list is subtracted from the
     * first. I.e. combined = (A intersection not B)
     *
     * @param other the second list.
     * @return the resulting list (which is another LinkedNodeList).
     */
    public LinkedNodeList differenceWith(LinkedNodeList other) {
        LinkedNodeList<E> combined = new LinkedNodeList<>();
        Node<E> current = header.next;
        while (current != header) {
            if (!other.contains(current.value)) {
                combined.addLast2(current.value);
            }
            current = current.next;
        }
        return combined;
    }
}
