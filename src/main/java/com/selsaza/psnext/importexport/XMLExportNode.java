/*
 * Represents one leaf of the XML export outline. It holds a field's name, an optional display name
 * that overrides it, enabled and clear flags, and a link to the XMLExportSection that contains it.
 * The grid reads and edits these flags through the getters and setters, and walks upward through
 * getParent2 to grey and lock rows under a disabled section. This class reports no children and
 * not being a section, and addChild and setParent both only set the parent link. Instances
 * serialize through a versioned Externalizable format whose read order must match the write order.
 */
package com.selsaza.psnext.importexport;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.MutableOutlineNode;
import com.selsaza.psnext.util.OutlineNode;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class XMLExportNode
	implements MutableOutlineNode, Externalizable, Cloneable {

	public static final long serialVersionUID = 12345;
	private boolean enabled = true;
	private boolean expanded = true;
	/**
	 * Transient, so writeExternal never writes it and a read-back node starts with false.
	 */
	private transient boolean selected;
	private String name;
    private String displayName;
	public XMLExportSection parent;
	public boolean clear;
	/**
	 * False for a field carrying any of the checked bit flags; the grid then accepts any tag name
	 * for it without validation.
	 */
	public boolean textEditable;

	public XMLExportNode() {
	}

	/**
	 * Copy constructor.
	 * @param node Node to copy.
	 */
	public XMLExportNode(XMLExportNode node) {
		// Copies every state field except parent, which is left null so the copy stays detached;
		// selected is not copied.
		this.enabled = node.enabled;
		this.name = node.name;
		if (node.displayName != null) {
			this.displayName = new String(node.displayName);
		}
		else {
			this.displayName = null;
		}
		this.clear = node.clear;
		this.expanded = node.expanded;
		this.parent = null;
		this.textEditable = node.textEditable;
	}


	@Override
	public Object clone() {
		return new XMLExportNode(this);
	}

	public Object copyWithParent(OutlineNode copyParent) {
		// Clones the node, then links the clone to copyParent through addChild, which sets the
		// parent and requires copyParent to be an XMLExportSection or null.
		MutableOutlineNode node = (MutableOutlineNode)clone();
		node.addChild(copyParent);
		return node;
	}

	public void setEnabled(boolean arg) {
		enabled = arg;
	}

	/** Whether the node is the one picked in the export outline (not whether it is exported). */
	public void setSelected(boolean arg) {
		selected = arg;
	}

	public XMLExportNode(XMLExportSection parent, String name) {
		this.name = name;
		this.parent = parent;
		this.textEditable = true;
	}

	/**
	 * Create a new node for this field.
	 */
	public XMLExportNode(XMLExportSection section, Field fld) {
		this(null, fld.getLabelName(false));
		this.clear = false;
		this.textEditable = !(fld.isBitEight() || fld.isBitTwo() || fld.isBitFour());
		setEnabled(fld.isDisplayable());
		// addChild here stores section as the parent.
		addChild(section);
	}

	public boolean isEnabledValue() {
		return enabled;
	}

	public boolean isTextEditable() {
		return textEditable;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public String getDisplayName() {
        // Falls back to name when no display name is set or it is empty; getRawDisplayName returns
        // the stored value unchanged.
        if (displayName == null || displayName.length() == 0)
            return name;
        else
            return displayName;
    }

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getName() {
		return name;
	}

	public String getRawDisplayName() {
		return displayName;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public void addChild(OutlineNode child) {
		// Stores the argument as this node's parent rather than adding a child; a non-section
		// argument throws ClassCastException.
		parent = (XMLExportSection)child;
	}

	/** Sets the section the node belongs to. */
	public void setParent(XMLExportSection section) {
		parent = section;
	}

	@Override
	public int getChildIndex(int arg) {
		return 0;
	}

	@Override
	public void setExpanded(boolean arg) {
		expanded = arg;
	}

	@Override
	public OutlineNode getParent2() {
		return parent;
	}

	@Override
	public int getLevel() {
		// Counts parent links up to the root, so a node directly under the root has level 1.
		if (getParent2() == null) {
			return 0;
		}
		else {
			return getParent2().getLevel()+1;
		}
	}

	@Override
	public boolean isExpanded() {
		return expanded;
	}

	@Override
	public boolean hasChildren() {
		return false;
	}

	@Override
	public ExtIterator getChildren() {
		return null;
	}

	public String getElementName() {
		// Always empty here, so the grid never lets a plain leaf's element name be edited.
		return "";
	}

	public boolean isSection() {
		return false;
	}

	public boolean isGroup() {
		return false;
	}

	public void setElementName(String name) {
	}

	public boolean isClear() {
		return clear;
	}

	public void setClear(boolean arg) {
		clear = arg;
	}

	@Override
	public void writeExternal(ObjectOutput out)
		throws IOException {
		// readExternal reads textEditable only when this number is above 0, and defaults it to
		// true otherwise.
		out.writeInt(1);	// version number.
		out.writeBoolean(enabled);
		out.writeObject(name);
		out.writeObject(displayName);
		out.writeBoolean(clear);
		out.writeBoolean(expanded);
		// The parent section is written as an object, so serializing a node also writes its
		// section.
		out.writeObject(parent);
		out.writeBoolean(textEditable);
	}

	@Override
	public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException {
		int version = in.readInt();
		enabled = in.readBoolean();
		name = (String)in.readObject();
		displayName = (String)in.readObject();
		clear = in.readBoolean();
		expanded = in.readBoolean();
		parent = (XMLExportSection)in.readObject();
		if (version > 0) {
			textEditable = in.readBoolean();
		}
		else {
			textEditable = true;
		}
	}
}
