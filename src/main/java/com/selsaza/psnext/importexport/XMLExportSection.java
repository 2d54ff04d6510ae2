package com.selsaza.psnext.importexport;

import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

/**
 * @exclude
 * Base class for a section of the XML import/export schema. A section holds
 * field nodes and nested subsections.
 */
public abstract class XMLExportSection extends XMLExportNode
		implements Cloneable, ItemReferencer {

	public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle(
			"importexport.XMLExportSection");

	public static final long serialVersionUID = 123456L;
	
	// Management of contained nodes and sections
	public Map nodes;
	public Map sections;

	public int level = 0;
	public long flags;

	public String infoTag;
	public String customElementName;
	public String title;
	private Sandbox sandbox;
	
	
	public Fields fields;
	
	public LinkedNodeList nodeList;
	
	/**
	 * @exclude
	 * Group node that holds the field nodes of its parent section.
	 */
	static class Fields extends XMLExportSection {

		public static final long  serialVersionUID = 123457L;
		
		/**
		 * No-argument constructor required for externalization; parent and title come from
		 * readExternal.
		 */
		public Fields() {
			super();
		}
		
		public Fields(XMLExportSection parent) {
			super();
			this.title = MessageFormat.format(resourceBundle.getString("_0_Fields"), new String[] {parent.toString()});
			setDisplayName("");
			this.parent = parent;
			this.level = parent.level + 1;
		}
		
		@Override
		public void writeContent(BufferedWriter outs) throws ExtException, IOException {
		}

		@Override
		public boolean isGroup() {
			return true;
		}

		/** Whether the group shows its "{0} Fields" label; hidden when the fields are the only child. */
		private transient boolean groupLabelVisible = true;

		public void setGroupLabelVisible(boolean visible) {
			groupLabelVisible = visible;
		}

		@Override
		public String toString() {
			return groupLabelVisible ? super.toString() : "";
		}
		
		@Override
		public boolean hasChildren() {
			// The group owns no nodes itself; it shows the parent section's field nodes.
			return !((XMLExportSection)parent).nodes.isEmpty();
		}
		
		@Override
		public ExtIterator getChildren() {
			return new CollectionExtIterator(((XMLExportSection)parent).nodes.values());
		}

	}
	
	/**
	 * Constructs an empty cloneable node, for externalization only.
	 *
	 */
	public XMLExportSection() {
		super();
	}
	
	/**
	 * @exclude
	 * 
	 * Clone an instance
	 * @param source
	 */
	public XMLExportSection(XMLExportSection source) {
		super(source);
		this.infoTag = source.infoTag;
		if (source.customElementName != null)
			this.customElementName = new String(source.customElementName);
		this.title = source.title;
		this.level = source.level;
		this.flags = source.flags;
		// Field nodes are copied with the new Fields group as parent, not this section, so the
		// copy's nodes never point into the source tree.
		this.nodes = new TreeMap();

		fields = new Fields(this);
		
		Object key;
		if (source.nodes != null) {
			Map.Entry x;
			for (Iterator it = source.nodes.entrySet().iterator() ; it.hasNext() ; ) {
				x = (Map.Entry)it.next();
				key = x.getKey();
				this.nodes.put(key, ((XMLExportNode)x.getValue()).copyWithParent(fields));
			}
		}
		
		this.sections = new TreeMap();
		if (source.sections != null) {
			Map.Entry x;
			for (Iterator it = source.sections.entrySet().iterator() ; it.hasNext() ; ) {
				x = (Map.Entry)it.next();
				key = x.getKey();
				// Subsections keep their source keys; their parent becomes this copy.
				this.sections.put(key, ((XMLExportSection)x.getValue()).copyWithParent(this));
			}
		}
	}
	

	/**
	 * Callback for the current project; does nothing by default.
	 * @param p the current project.
	 */
	public void setProject(Project p) {
	}


	/**
	 * toString uses the overridden title.
	 */
	@Override
	public String toString() {
		return (title != null) ? title : getName();
	}
	
	/**
	 * @exclude
	 * 
	 * @return a string key to identify this section among its siblings
	 */
	public String getKey() {
		// Sections are keyed by name plus flags, so the same name may appear once per flag value;
		// getSection must build keys the same way.
		return getName() + Long.toString(flags);
	}
	
	/**
	 * XMLExportSection 
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Bump this whenever the written layout changes, and extend readExternal to accept every
		// older value it must still read.
		final int versionid = 3;

		out.writeInt(versionid);
		super.writeExternal(out);
		out.writeObject(infoTag);
		out.writeObject(customElementName);
		out.writeObject(nodes);
		out.writeObject(sections);
		out.writeInt(level);
		out.writeObject(title);
		out.writeLong(flags);
		out.writeObject(fields);
	}

	/**
	 * XMLExportSection
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, 
			ClassNotFoundException {
		int version = in.readInt();
		super.readExternal(in);
		infoTag = (String) in.readObject();
		customElementName = (String) in.readObject();
		// Older streams hold the same fields in the same order; only title (version 1), flags
		// (version 2) and the fields group (version 3) are read conditionally, so new fields must
		// be appended after them and guarded by a higher version.
		nodes = (Map) in.readObject();
		sections = (Map) in.readObject();
		level = in.readInt();
		if (version > 0) {
			title = (String) in.readObject();
			if (version > 1) {
				flags = in.readLong();
			}
		}
		if (version > 2) {
			fields = (Fields)in.readObject();
		}
		else {
			// older versions did not store the fields group
			fields = new Fields(this);
			for (Iterator it = nodes.values().iterator() ; it.hasNext() ; ) {
				((XMLExportNode)it.next()).setParent(fields);
			}
		}
	}


	/**
	 * Construct a section
	 * @param sandbox the sandbox of the section
	 * @param title the title shown for this section
	 * @param elementName name of the section node
	 * @param infoTag the default element name of the section
	 * @param level the indentation level of the section's tags
	 * @param flags This section may be active only if these flags match.
	 */
	public XMLExportSection(Sandbox sandbox, String title, String elementName, String infoTag, int level, 
			long flags) {
		this(sandbox, elementName, infoTag, level, flags);
		this.title = title;
	}
	
	
	/**
	 * @exclude
	 * 
	 * Construct a section
	 * @param sandbox the sandbox of the section
	 * @param elementName name of the section node
	 * @param infoTag the default element name of the section
	 * @param level the indentation level of the section's tags
	 * @param flags This section may be active only if these flags match.
	 */
	public XMLExportSection(Sandbox sandbox, String elementName, String infoTag, int level, 
			long flags) {
		super(null, elementName);
		this.sandbox = sandbox;
		this.infoTag = infoTag;
		this.level = level;
		this.flags = flags;
		sections = new TreeMap();
		nodes = new TreeMap();
		
		fields = new Fields(this);
	}


	/**
	 * Define a copy function
	 * 
	 * 
	 * @return The clone's section
	 */
	public XMLExportSection copy() {
		return (XMLExportSection) clone();
	}


	/**
	 * Callback called when this section is added to a parent section.
	 * 
	 * @param parent
	 * @throws ExtException
	 */
	public void onSectionAdded(XMLExportSection parent) throws ExtException {
	}


	/**
	 * This section may be included only if it accepts the given flag to match export flags
	 * @param flag a single export flag
	 * @return true if the flag does not interfere with <b>this</b> section's own flags
	 */
	public boolean acceptsFlag(long flag) {
		return true;
	}


	/**
	 * @return true if there is no parent or the parent accepts this section's flags.
	 */
	public boolean isEffective() {
		return (parent == null || parent.acceptsFlag(flags));
	}

	/**
	 * @return true if this section is effective and enabled, i.e. it will be included in the output stream.
	 */
	@Override
	public boolean isEnabledValue() {
		return isEffective() && super.isEnabledValue();
	}
	
	/**
	 * Associate a sandbox with this export section and its subsections
	 * @param sandbox
	 */
	public void setSandbox(Sandbox sandbox) {
		this.sandbox = sandbox;
		if (this.sections != null) {
			for (Iterator it = sections.values().iterator(); it.hasNext();) {
				((XMLExportSection)it.next()).setSandbox(sandbox);
			}
		}
	}
	
	/**
	 * @return the sandbox of this section.
	 */
	public Sandbox getSandbox() {
		return sandbox;
	}
	
	//	
	// Workflow
	//
	
	/**
	 * <b>On export</b>
	 * 
	 * Binds the fields and writes the section's content, if the section is enabled.
	 * 
	 * @param outs the XML output stream
	 */
	public final void writeSection(BufferedWriter outs) throws ExtException, IOException {
		written = true;
		// Disabled or ineffective sections write nothing and leave their field bindings untouched.
		if (isEnabledValue()) {
			applyFieldValues();
			writeContent(outs);
		}
	}

	
	/**
	 * Place holder for collecting a section's field metadata.
	 * Subclasses return their field list provider.
	 * @return a field list provider, or null.
	 */
	public DefaultFieldListProvider getFieldListProvider() {
		return null;
	}
	
	
	/**
	 * 
	 * @return a field list provider for the optional fields, if any.
	 */
	public DefaultFieldListProvider getOutlineFieldListProvider() {
		return null;
	}
	
	
	
	/**
	 * Binds the section's fields to their export nodes.
	 */
	public void applyFieldValues() {
		bindFields(getFieldListProvider());
	}

	/**
	 * The section's settings before it is written: by default its fields are bound. Sections with
	 * settings of their own override it and have applyFieldValues call it.
	 */
	public void applySettings() {
		applyFieldValues();
	}


	/**
	 * Bind fields to their import/export nodes, if bindable.
	 * @param fieldsProvider a field list that collects this section's fields. 
	 */
	public final void bindFields(DefaultFieldListProvider fieldsProvider) {
		if (fieldsProvider != null) {
			DefaultField f;
			Field f1;
			ExtIterator it = fieldsProvider.getFieldIterator();
			it.reset();
			for ( ; it.hasNext() ; ) {
				f1 = (Field)it.next();
				if (f1 instanceof DefaultField) {
					f = (DefaultField)f1;
					// Clearing first ensures a field that is no longer bound keeps no node from an
					// earlier pass; a name with no node also leaves it null.
					f.setExportNode((XMLExportNode)null); // get rid of the old one
					if ((f.isUserDefined() || f.isExported())) {
						String node_name = f.getExportName(false);
						f.setExportNode((XMLExportNode)nodes.get(node_name));
					}
				}
			}
		}
	}


	/**
	 * Recursively collects the export flags required by this section and its
	 * subsections, rebinding the optional fields on the way.
	 * 
	 * @param flags the flags collected so far
	 * @return the combined flags.
	 */
	public long collectFlags(long flags) {
		for (Iterator it = sections.values().iterator() ; it.hasNext() ; ) {
			// Subsections are visited before this section rebinds its own optional fields.
			flags |= ((XMLExportSection)it.next()).collectFlags(flags);
		}
		DefaultFieldListProvider fieldsProvider = getOutlineFieldListProvider();
		bindOptionalFields(fieldsProvider);
		// Flags of zero or below are never added, so a section without flags never widens the
		// export.
		if (isEnabledValue() && this.flags > 0) {
			flags |= this.flags;
		}
		return flags;
	}

	/** The export mask of this section and its subsections added to the given one (see collectFlags). */
	public long computeMask(long mask) {
		return collectFlags(mask);
	}
	
	
	
	
	/**
	 * Rebind the subset of fields that can be turned on/off.
	 * @param fieldsProvider a field list that collects this section's fields.
	 */
	public void bindOptionalFields(DefaultFieldListProvider fieldsProvider) {
		if (fieldsProvider != null) {
			DefaultField f;
			Field f1;
			ExtIterator it = fieldsProvider.getFieldIterator();
			it.reset();
			for ( ; it.hasNext() ; ) {
				f1 = (Field)it.next();
				if (f1 instanceof DefaultField) {
					f = (DefaultField)f1;
					// Same clearing as bindFields, but this pass also binds required and optional
					// exports.
					f.setExportNode((XMLExportNode)null); // get rid of the old one
					if (f.isExported() || f.isRequiredExport() || f.isOptionalExport()) {
						String node_name = f.getExportName(false);
						f.setExportNode((XMLExportNode)nodes.get(node_name));
					}
				}
			}
		}
	}
	

	/**
	 * Writes the content of the section.
	 * 
	 * @param outs The XML output stream
	 */
	public abstract void writeContent(BufferedWriter outs) throws ExtException, IOException;
	

	/**
	 * Section tag
	 * @return the custom element name if set, otherwise the info tag, or an empty string.
	 */
	@Override
	public String getElementName() {
		// An empty custom name falls back to the info tag, so setElementName("") restores the
		// default tag.
		return (customElementName != null && customElementName.length() > 0) ?
				customElementName : (infoTag != null) ? infoTag : "";
	}
	
	
	/**
	 * Set the section tag to be written
	 * @param elementName name of the section written
	 */
	@Override
	public void setElementName(String elementName) {
		this.customElementName = elementName;
	}
	
	/**
	 * Sections can be output to file
	 * @return true always
	 */
	@Override
	public boolean isSection() {
		return true;
	}
	
	/**
	 * Create a placeholder field node.
	 * @param name field name.
	 */
	public void addNode(String name) {
		nodes.put(name, new XMLExportNode(fields, name));
	}
	
	/**
	 * Add a subsection, make this section its parent and notify it.
	 * @param section
	 * @throws ExtException
	 */
	public XMLExportSection addSection(XMLExportSection section) throws ExtException {
		// A section with the same key replaces the earlier one without notice.
		sections.put(section.getKey(), section);
		section.setParent(this);
		// Notified only after setParent, so the callback can already navigate upward.
		section.onSectionAdded(this);
		return section;
	}

	/** Adds a subsection (see addSection); sections that filter their children override it. */
	public XMLExportSection addChild(XMLExportSection child) throws ExtException {
		return addSection(child);
	}
	
	/**
	 * Remove a section
	 * @param section
	 */
	public void removeSection(XMLExportSection section) {
		sections.remove(section.getKey());
	}
	
	/**
	 * Lookup a section
	 * @param elementName Section name
	 * @param flags This section may be active only if these flags match.
	 * @return the section, or null
	 */
	public XMLExportSection getSection(String elementName, long flags) {
		// Must match getKey: name followed by the decimal flags, e.g. "Task" with flags 8 gives
		// "Task8".
		return (XMLExportSection)sections.get(elementName + Long.toString(flags));
	}
	
	/**
	 * Write out the matching section, or return
	 * @param name Section name
	 * @param flags This section may be active only if these flags match.
	 */
	/** Set by writeSection, so writeRemainingChildren skips sections already written. */
	private transient boolean written;

	/**
	 * Writes the child sections that were not written yet in this pass (in key order), then
	 * clears the marks for the next export.
	 */
	public void writeRemainingChildren(BufferedWriter outs) throws ExtException, IOException {
		for (Iterator it = sections.values().iterator(); it.hasNext();) {
			XMLExportSection section = (XMLExportSection)it.next();
			if (!section.written)
				section.writeSection(outs);
		}
		for (Iterator it = sections.values().iterator(); it.hasNext();)
			((XMLExportSection)it.next()).written = false;
	}

	public void writeSectionByKey(String name, long flags, BufferedWriter outs) 
			throws ExtException, IOException {
		XMLExportSection section = getSection(name, flags);
		if (section != null)
			section.writeSection(outs);
	}

		
	/**
	 * @exclude 
	 * Writes the sections of the view definitions of kind 0.
	 */
	public void writeViewDefinitions(BufferedWriter outs) throws ExtException, IOException {
		for (Iterator it = Util.getSandbox().getViewDefinitions().iterator() ; it.hasNext() ;) {
			ViewDefinition vd = (ViewDefinition)it.next();
			if (vd.getKind() == 0) {
				writeSectionByKey("DV_" + vd.getTableName(), 4194304L, outs);
			}
		}
	}
	
	
	// 
	// Write section delimiters 
	//
	
	public void writeOpenTag(BufferedWriter outs) throws ExtException {	
		ExportXML.writeSectionStartTag(outs, level, getDisplayName());
	}
	
	public void writeCloseTag(BufferedWriter outs) throws ExtException {	
		ExportXML.writeSectionEndTag(outs, level, getDisplayName());
	}
	
	public void writeValueOpen(BufferedWriter outs) throws ExtException {	
		ExportXML.writeSectionStartTag(outs, level + 1, getElementName());
	}
	
	public void writeValueClose(BufferedWriter outs) throws ExtException {	
		// Indent 0 because the close tag follows the value on the same line.
		ExportXML.writeSectionEndTag(outs, 0, getElementName());
	}
	
	
	//
	// Write data values
	//
	

	/**
	 * Write a long field node.
	 * 
	 * @param outs XML file to write to, or null to only create the field node
	 * @param name Track down the tag node for this name, and write a field of this
     *   	  name only if the matching node is enabled or not defined.
	 * @param val
	 * @throws ExtException
	 */
	public void writeLongField(BufferedWriter outs, String name, long val)
			throws ExtException {
		writeLongFieldAt(outs, 0, name, val);
	}
	
	/**
	 * Write a long field node at the given indent.
	 *      
	 * @param outs XML file to write to, or null to only create the field node
	 * @param indent the indentation level
	 * @param name Track down the tag node for this name, and write a field of this
	 *  name only if the matching node is enabled or not defined.
	 * @param val
	 * @throws ExtException
	 */
	public void writeLongFieldAt(BufferedWriter outs, int indent, String name, long val)
			throws ExtException {
		// A null writer is a discovery pass: it only registers the field node and writes nothing.
		if (outs == null) {
			addNode(name);
		} else {
			XMLExportNode node = (XMLExportNode) nodes.get(name);
			// A registered but disabled node suppresses the element; an unregistered name is
			// always written under its raw name.
			if (node != null) {
				if (node.isEnabledValue()) {
					// A cleared node still writes its element, but with zero as the value.
					if (node.isClear())
						val = 0l;
					ExportXML.writeTagData(outs, indent, node.getDisplayName(), val);
				}
			}
			else
				ExportXML.writeTagData(outs, indent, name, val);
		}
	}
	
	/**
	 * See writeLongField
	 * 
	 * @exclude
	 * @param outs
	 * @param name
	 * @param val
	 * @throws ExtException
	 */
	public void writeStringField(BufferedWriter outs, String name, String val)
			throws ExtException {
		writeStringFieldAt(outs, 0, name, val);
	}

	/**
	 * See writeLongFieldAt
	 * 
	 * @exclude
	 * @param outs
	 * @param indent
	 * @param name
	 * @param val
	 * @throws ExtException
	 */
	public void writeStringFieldAt(BufferedWriter outs, int indent, String name, String val)
			throws ExtException {
		if (outs == null) {
			addNode(name);
		} else {
			XMLExportNode node = (XMLExportNode) nodes.get(name);
			if (node != null) {
				if (node.isEnabledValue()) {
					// Cleared string nodes write an empty element rather than being omitted.
					if (node.isClear())
						val = "";
					ExportXML.writeTagData(outs, indent, node.getDisplayName(), val);
				}
			}
			else
				ExportXML.writeTagData(outs, indent, name, val);
		}
	}
	
	/**
	 * See writeLongField
	 * 
	 * @exclude
	 * @param outs
	 * @param name
	 * @param val
	 * @throws ExtException
	 */
	public void writeDoubleField(BufferedWriter outs, String name, double val)
			throws ExtException {
		writeDoubleFieldAt(outs, 0, name, val);
	}
	
	/**
	 * See writeLongFieldAt
	 * 
	 * @exclude
	 * @param outs
	 * @param indent
	 * @param name
	 * @param val
	 * @throws ExtException
	 */
	public void writeDoubleFieldAt(BufferedWriter outs, int indent, String name, double val)
			throws ExtException {
		if (outs == null) {
			addNode(name);
		} else {
			XMLExportNode node = (XMLExportNode) nodes.get(name);
			if (node != null) {
				if (node.isEnabledValue()) {
					if (node.isClear())
						val = 0;
					ExportXML.writeTagData(outs, indent, node.getDisplayName(), val);
				}
			}
			else
				ExportXML.writeTagData(outs, indent, name, val);
		}
	}
	
	/**
	 * See writeLongField
	 * @exclude
	 * 
	 * @param outs
	 * @param name
	 * @param val
	 * @throws ExtException
	 */
	public void writeIntField(BufferedWriter outs, String name, int val)
			throws ExtException {
		writeIntFieldAt(outs, 0, name, val);
	}
	
	/**
	 * See writeLongFieldAt
	 * 
	 * @exclude
	 * @param outs
	 * @param indent
	 * @param name
	 * @param val
	 * @throws ExtException
	 */
	public void writeIntFieldAt(BufferedWriter outs, int indent, String name, int val)
			throws ExtException {
		if (outs == null) {
			addNode(name);
		} else {
			XMLExportNode node = (XMLExportNode) nodes.get(name);
			if (node != null) {
				if (node.isEnabledValue()) {
					if (node.isClear())
						val = 0;
					ExportXML.writeTagData(outs, indent, node.getDisplayName(), val);
				}
			}
			else
				ExportXML.writeTagData(outs, indent, name, val);
		}
	}
	

	/**
	 * Creates the export nodes for the bindable fields of the given field list.
	 * 
	 * @param sandbox an active sandbox
	 * @param fmgr the field list
	 */
	public void addFieldNodes(final Sandbox sandbox, final DefaultFieldListProvider fmgr) {
		DefaultField f;
		Field f1;
		ExtIterator it = fmgr.getFieldIterator();
		it.reset();
		for ( ; it.hasNext() ; ) {
			f1 = (Field)it.next();
			if (f1 instanceof DefaultField) {
				f = (DefaultField)f1;
				f.setExportNode((XMLExportNode)null); // get rid of the old one
				if (f.isUserDefined() || f.isExported()) {
					XMLExportNode node = new XMLExportNode(fields, f);
					// Nodes are keyed by their string form; a later field with the same form
					// replaces the earlier node.
					nodes.put(node.toString(), node);
					// The linked field gets its own node so it can be enabled separately.
					if (f.getLinkedField() != null) {
						XMLExportNode hnode = new XMLExportNode(fields, f.getLinkedField());
						nodes.put(hnode.toString(), hnode);
					}
				}
			}
		}
	}
	
	
	/**
	 * Creates the export nodes for the exported, required and optional fields
	 * of the given field list.
	 * @param sandbox active sandbox
	 * @param fmgr the field list
	 */
	public void addRequiredFieldNodes(final Sandbox sandbox, DefaultFieldListProvider fmgr) {
		DefaultField f;
		Field f1;
		ExtIterator it = fmgr.getFieldIterator();
		it.reset();
		for ( ; it.hasNext() ; ) {
			f1 = (Field)it.next();
			if (f1 instanceof DefaultField) {
				f = (DefaultField)f1;
				f.setExportNode((XMLExportNode)null); // get rid of the old one
				if (f.isExported() || f.isRequiredExport() || f.isOptionalExport()) {
					XMLExportNode node = new XMLExportNode(fields, f);
					nodes.put(node.toString(), node);
				}
			}
		}
	}


	// 
	// ------------- TreeNode API for recursive descent ---------------
	//
	
	@Override
	public boolean hasChildren() {
		// Once getChildren has built the cached list, it alone decides; later changes to nodes or
		// sections are not reflected.
		if (nodeList != null)
			return !nodeList.isEmpty();
		
		return !nodes.isEmpty() || !sections.isEmpty();
	}
	
	@Override
	public ExtIterator getChildren() {
		// The list is built once and cached; the Fields group comes first and only when field
		// nodes exist.
		if (nodeList == null) {
			nodeList = new LinkedNodeList();
			if (!nodes.isEmpty()) {
				nodeList.add(fields);
				// With no subsections, the fields group is the only child, so its label is hidden.
				if (sections.isEmpty()) {
					// Turn off the group label
					fields.setGroupLabelVisible(false);
				}
			}
			nodeList.addAll(sections.values());
		}
		return nodeList.nodeIterator();
	}
	
	//
	// ItemReferencer implementation
	//
	
	@Override
	public boolean referencesItem(Object item) {
		return false;
	}

	
}
