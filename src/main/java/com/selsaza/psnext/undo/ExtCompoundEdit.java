/*
 * Groups undo elements into a tree. Ordinary edits become children, while extended ExtUndo objects
 * go into a separate list whose applyPending runs after each full undo or redo. Undo walks the
 * children from last to first, and redo walks them from first to last. Both record currentIndex
 * and the direction, so describe can point at the element being processed. undoToMark rolls
 * children back to a mark and removes them, findEdit searches the tree by title and user object,
 * and clear and dispose2 pass disposal down to the children.
 */
package com.selsaza.psnext.undo;

import com.selsaza.psnext.util.Verify;

import java.util.Vector;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class ExtCompoundEdit extends ExtUndoElement {
	 
	// Vector of all edits in this CompoundEdit
	public Vector<ExtUndoElement> children;
	
	private String     name; // title used to find this edit
	private String     description; // text shown in the undo/redo presentation names
	@SuppressWarnings("unused")
	private Object	   key;
	private Object	   userObject;
	
	private int currentIndex = -1;
	private boolean undoing;
	
	// Extended undos, applied after this edit is undone or redone
	private Vector<ExtUndo> undoables;
	private boolean extendPending;

	public ExtCompoundEdit() {
		this("", "", null);
	}
	
	public ExtCompoundEdit(String name, String description, Object obj) {
			super();
			this.children = new Vector();
			this.name=name;
			this.description=description;
			this.userObject=obj;
			key = null;
			undoables = new Vector();
			extendPending = false;
	}
	
	public boolean addEdit(ExtUndoElement edit) {
		// edit gets appended as "last" edit
		boolean added = true;
		
		// Only one pending extended undo is kept
		if (edit.isExtended()) {
			ExtUndo undo = (ExtUndo) edit;
			// Kind 1 counts as pending. Once one pending undo is stored, later pending ones are
			// dropped. Other kinds are always appended.
			boolean pending = undo.getKind() == 1;
			if (!(pending && extendPending)) {
			    undoables.add(undo);
				if (pending)
					extendPending = true;
			}
		} else {
			children.addElement(edit);
		}
		// Returns true even when a pending extended undo was dropped.
		return added;		
	}
	
	@Override
	public void undo() throws CannotUndoException {
		super.undo();
		undoAll();
		// The extended undos run only after every child has been undone.
		runUndoables();
	}

	@Override
	public void redo() throws CannotRedoException {
		super.redo();
		redoAll();
		runUndoables();
	}
	
	private void runUndoables() {
		for (int i = 0; i < undoables.size(); ++i)
			undoables.elementAt(i).applyPending();
	}
	
	@Override
	public boolean isExtended() { return false; }
	
	public int undoToMark(int markNumber) {
		int count = 0;
		int i = 0;		
		
		// Walks from the newest child backwards and stops at the first mark numbered at most
		// markNumber. A negative markNumber never stops, so every child is undone and removed.
		// Example: children [A, Mark 2, B, C] with markNumber 3 undoes C and B and stops at index
		// 1. The loop below then deletes indices 3 and 2 and returns 2.
		for (i = children.size()-1; i >= 0; --i) {
			ExtUndoElement element = (ExtUndoElement)children.elementAt(i);
			if (markNumber>=0 && element.isMark() && element.getMarkNumber()<=markNumber)
				break;
			undoing = true;
			currentIndex = i;
			element.undo();
			currentIndex = -1;
		}
		// When every child is marked, apply and drop the extended undos
		if (isMarked()) {
			// isMarked is checked before the undone children are removed, and it is true when
			// there are no children.
			runUndoables();
			undoables.clear();
			extendPending = false;
		}

		// Only children above the stopping index are removed, so the mark itself stays.
		for (int j = children.size()-1; j > i; --j) {
			children.remove(j);
			count++;
		}
		
		return count;
	}

	public void removeMark(int markNumber) {
		// Negative numbers are ignored. Nested compounds are searched recursively but never
		// removed themselves, while any other child carrying this mark number is deleted.
		// Iterating from the end keeps removals from shifting the indices still to be visited.
		if (markNumber>=0) {
			for (int i = children.size()-1; i >= 0; --i) {
				ExtUndoElement element = (ExtUndoElement)children.get(i);
				if (element instanceof ExtCompoundEdit)
				    ((ExtCompoundEdit)element).removeMark(markNumber);
				else if (element.getMarkNumber() == markNumber)
					children.remove(i);
			}
		}
	}
	
	public void clear() {
		int i,n = children.size();
		for (i = 0; i < n; ++i) {
			ExtUndoElement element = (ExtUndoElement)children.get(i);
			// Children are disposed before the list is emptied, but the extended undos are only
			// cleared.
			element.dispose2();
		}
		children.clear();
		undoables.clear();
		extendPending = false;
	}
	
	private void undoAll() throws CannotUndoException {
		// i-- > 0 visits size-1 down to 0 and does nothing on an empty list.
		for (int i = children.size(); i-- > 0;) {
			ExtUndoElement element = (ExtUndoElement)children.elementAt(i);
			undoing = true;
			currentIndex = i;
			element.undo();
			currentIndex = -1;
		}
	}
	
	private void redoAll() throws CannotRedoException {
		for (int i = 0; i < children.size(); i++) {
			ExtUndoElement element = (ExtUndoElement)children.elementAt(i);
			undoing = false;
			currentIndex = i;			
			element.redo();
			currentIndex = -1;
		}
	}

	public void setName(String m) { this.name = m; }
	public void setDescription(String m) { this.description = m; }
	
	public String getTitle() { return name; }
	public String getDescription() { return description; }
	
	@Override
	public String getName5() { return name; }
    
	public String getSummary() { return description; }
	
	@Override
	public String toString() {
		return getDescription();
	}

	public Object getUserObject() { return userObject; }

	public ExtUndoElement lastElement() {
		ExtUndoElement element;
		int sz = children.size();

		if (sz > 0) {
			element = (ExtUndoElement)children.elementAt(sz-1);
		} else {
			element = null;
		}

		return element;
	}
	
	
	public int size() { return children.size(); }
	
	@Override
	public boolean isCompound() { return true; }
	
	public ExtCompoundEdit findEdit(String title, Object userObject) {
		ExtCompoundEdit foundEdit = null;
		
		// Returns this edit if it matches. Otherwise it searches the children newest first,
		// recursing only into compounds, and returns the first hit or null.
		if (matches(title, userObject) ) {
			foundEdit = this;		
		} else {
			for (int i = children.size()-1; i >= 0 ; --i) {
				ExtUndoElement edit1 = (ExtUndoElement)children.get(i);
				if (edit1 instanceof ExtCompoundEdit) {
					ExtCompoundEdit edit = (ExtCompoundEdit)edit1;
					foundEdit = edit.findEdit(title, userObject);
					if (foundEdit != null) break;
				}
			}
		}
		return foundEdit;
	}
	
	public boolean matches(String title, Object userObject) {
		// The manager itself never counts as a match, so a search starting there only finds edits
		// inside it.
		if (this instanceof ExtUndoManager)
			return false;
		boolean m = true;
		// A null title or null userObject acts as a wildcard; userObject is compared by identity
		// with this edit's userObject.
		if (title!=null && !title.equals(name))
			m = false;
		else if (userObject!=null && userObject!=this.userObject)
			m = false;
		return m;
	}

	// abstract ExtUndoElement
	@Override
	public boolean isMarked() {
		// true only if all contained edits are marked
		boolean result = true;
		// A compound with no children counts as marked, because result starts true.
		for (int i = 0; i < children.size(); i++) { 
			result = ((ExtUndoElement)children.get(i)).isMarked();
			if (!result)
				break;
		}
		return result;
	}
	
	@Override
	public void dispose2() {  // super is abstract/pure-virtual
		for (int i=children.size() -1; i>= 0; --i) {
			ExtUndoElement e = (ExtUndoElement)children.get(i);
			e.dispose2();
		}
	}
	
	@Override
	public String getUndoPresentationName() {
		String s = getSummary();
		// A null or empty summary selects the bare label.
		String s2 = (s != null && !s.isEmpty()) ? (ExtUndoManager.undoLabel() + " " + s) : ExtUndoManager.undoLabel();
		return s2;
	}
	
	@Override
	public String getRedoPresentationName() {
		String s = getSummary();
		String s2 = (s != null && !s.isEmpty()) ? (ExtUndoManager.redoLabel() + " " + s) : ExtUndoManager.redoLabel();
		return s2;
	}

	public String describe(int depth, String summary, int languageMode) {
		// Build a text dump of the undo stack for debugging
		String undoS = languageMode == 2 ? "startExtendUndo" : "startUndo"; 
		String redoS = languageMode == 2 ? "endExtendUndo" : "endUndo"; 
		// The start and end lines begin with the depth number
		String s = (new Integer(depth)).toString();
		s += '-';
		for (int i = 0; i < depth; i++) {
			s += "  ";
		}
		s += undoS + " - " + summary + '\n';
		for (int n = 0; n < children.size(); n++) {
			ExtUndoElement element = (ExtUndoElement)children.get(n);
			// currentIndex is set only inside the undo and redo loops. While undoing, a ^ line is
			// printed above the child being processed; while redoing, a v line is printed below
			// it.
			if (n == currentIndex && undoing) {
				for (int i = 0; i < depth+1; i++) {
					s += "  ";
				}
				s += "^^^^^^^^^^^^\n";
			}
			if (element instanceof ExtCompoundEdit) {
				ExtCompoundEdit edit = (ExtCompoundEdit)element;
				s += edit.describe(depth+1, edit.getName5(), languageMode);
			} else if (element instanceof ExtUndo) {
				ExtUndo edit = (ExtUndo)element;
		    	for (int i = 0; i < depth+1; i++) {
					s += "  ";
				}
				// Leaf lines show the sequence number followed by the name, for example
				// "(#5)Move".
				s += "(#" + java.lang.Integer.toString(edit.sequenceNumber) + ")";
				String detail = edit.getName5();
				s += detail + '\n';
			} else {
				Verify.check(false, "Wrong class type in Undo history stack");
			}
			if (n == currentIndex && !undoing) {
				for (int j = 0; j < depth+1; j++) {
					s += "  ";
				}
				s += "vvvvvvvvvvvv\n";
			}
		} 
		s += (new Integer(depth)).toString();
		s += '-';
		for (int i = 0; i < depth; i++) {
			s += "  ";
		}
		s += redoS + '\n';
		return s;
	}
	
}
