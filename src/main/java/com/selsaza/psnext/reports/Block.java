/*
 * Models one block of a report layout: a node in a tree whose children are lines and nested
 * blocks, together with its grouping, hierarchy, date range, format and field updater settings. A
 * template tree is built and edited through the plain and copy constructors. The expanding
 * constructor turns a template block into an expanded one for a given date slot, time scale and
 * schedule. It evaluates date range formulas, repeats date-loop children once per period, and
 * wires header, footer and group lines to the blocks next to them. Most other methods walk the
 * children recursively to collect or remap fields, style sheets and context. The outline methods
 * count and index the visible nodes in preorder, the format methods merge formats up the parent
 * chain, and serialization writes a format id that tells the reader which optional fields follow.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.ExpressionFieldBuilder;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.HierarchyMaskingField;
import com.selsaza.psnext.framework.BasicStyle;
import com.selsaza.psnext.framework.FieldUpdater;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StyleSheet;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.LocalizableProvider;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MutableOutlineNode;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.BitSet;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * The children list mixes Line and Block objects; the recursive walks below treat any child that
 * is not a Block as a Line and cast it, so nothing else may be put into that list.
 */
public class Block extends BasicBlock implements Report.TextBlockElement, TreeNode, MutableOutlineNode, Externalizable,
		StyleSheet.StyleSheetProvider, ItemReferencer {
	public static final long serialVersionUID = -1040485304362706862L;

	/**
	 * Last fallback of every format merge. getEffectiveFormat returns this same instance to root
	 * blocks without an inherited format, so a caller that changes the returned object changes the
	 * default for every block.
	 */
	public static final BlockFormatInfo defaultFormat = new BlockFormatInfo();
	static {
		// The root format holds every group: borders set, fonts and colors as plain defaults.
		((FormatInfo) defaultFormat).applyBorders = true;
		((FormatInfo) defaultFormat).fontSet = false;
		((FormatInfo) defaultFormat).colorsSet = false;
	}

	/**
	 * Footer line that the expanding constructor places right after this block;
	 * setSourceLineHidden switches its visibility.
	 */
	public transient Line sourceLine = null;
	public transient MasterReport report = null;
	/**
	 * Indexed list of the block's lines and nested blocks in layout order. Each constructor and
	 * readExternal calls setIndexed(true) again after building or reading the list.
	 */
	private LinkedNodeList<Object> children;
	/**
	 * Null for a root block. The TreeNode getParent method returns null in every case, so use
	 * getParentBlock or getParentOf to reach this field.
	 */
	private Block parent;
	/**
	 * Kept in step with hasGroupLine by setGroupLine and readExternal. The copy constructor copies
	 * only the flag, not this line.
	 */
	private Line groupLine = null;
	public boolean hasGroupLine = false;
	/**
	 * Set only by the expanding constructor, to the first line it adds when the block is
	 * hierarchical; matchesFirstLine tests data against it.
	 */
	public Line firstLine = null;
	public String label;
	public BlockFormatInfo formatInfo;
	/**
	 * Built by the expanding constructor when the template groups hierarchically by a
	 * HierarchyMaskingField; getPrimaryField prefers it over the group field.
	 */
	public transient Field hierarchyField = null;
	/**
	 * Read live by HierarchyLevelField, accepts3 and isDetailed; values above 0 mark a detailed
	 * block once a group field is set.
	 */
	public transient int hierarchyLevel = 0;

	/** Options of the levels the block loops over; bit 0 keeps the work package filter off. */
	public BitSet levelOptions;
	/**
	 * Only hasLoopSet reads it, as a null test.
	 */
	public transient Set loopSet;
	/**
	 * Both copying constructors share this list with the template rather than copying it, so a
	 * change to one block's updaters is seen by its copies.
	 */
	public List<FieldUpdater> fieldUpdaters;
	public boolean collapsed = false;

	/** Option flags of the block (see hasFlag). */
	public BitSet flagBits;
	/** True if the block loops over the periods of its date range rather than over items. */
	public boolean dateLoop;
	/** True if the block has its own date range: the fixed dates, or the formulas when set. */
	public boolean hasDateRange;
	/**
	 * Bounds in milliseconds; a value below 1 counts as unset and falls back to the enclosing slot
	 * when the block is expanded.
	 */
	public long rangeStart;
	public long rangeEnd;
	/**
	 * Optional formulas for the range bounds. When evaluated to a FieldDateData, their value
	 * overrides rangeStart and rangeEnd.
	 */
	public Field rangeStartField;
	public Field rangeEndField;

	/**
	 * Lazily filled by getCachedFormat. The expanding constructor seeds it with the template's
	 * resolved format.
	 */
	private transient BlockFormatInfo cachedFormat;

	/**
	 * Merged only at the root of a merge walk, after the block chain and before defaultFormat.
	 */
	public transient BlockFormatInfo inheritedFormat;

	/** Slot of an expanded block's own date range or date loop; null when it has none. */
	private transient Slot dateSlot;
	/** How an expanded block iterates, copied from its template. */
	public int iterationMode;
	public int iterationFlags;
	/** Settings copied from the template block when it is expanded. */
	public Object settings;

	public Slot getDateSlot() {
		return dateSlot;
	}

	/** The top block of the report this block belongs to (itself when it has no parent). */
	public Block getRootBlock() {
		// Follows the parent links up to the block whose parent is null; a root returns itself.
		Block root = this;
		while (root.parent != null) {
			root = root.parent;
		}
		return root;
	}

	/**
	 * A constant field whose data is the enclosing block's current hierarchyLevel, read at fetch
	 * time rather than fixed at construction. clone and duplicate build a new instance tied to the
	 * same enclosing block.
	 */
	class HierarchyLevelField extends ConstantField {
		public HierarchyLevelField() {
			super(new FieldIntegerData());
		}

		@Override
		public Object clone() {
			return new HierarchyLevelField();
		}

		@Override
		public Field duplicate() {
			return new HierarchyLevelField();
		}

		@Override
		public FieldData fetchData(FieldSandbox fieldSandbox, FieldDataProvider provider, Slot scope) {
			// Ignores the provider and the scope: every fetch yields the same level for all items.
			return new FieldIntegerData(fieldSandbox, Block.this.hierarchyLevel);
		}
	}

	/**
	 * Needed by Externalizable; the children, format and label stay null until readExternal fills
	 * them.
	 */
	public Block() {
	}

	public Block(int l) {
		this(new LinkedNodeList<Object>(), l);
	}

	/**
	 * Reparents every element already in the list: lines through setBlock, and any other element
	 * is cast to Block and given this block as parent.
	 */
	public Block(LinkedNodeList<Object> list, int l) {
		this.children = list;
		if (this.children != null) {
			this.children.setIndexed(true);
		}
		loopLevel = l;
		if (!list.isEmpty()) {
			Iterator iterator = list.iterator();
			while (iterator.hasNext()) {
				Object o = iterator.next();
				if (o instanceof Line) {
					((Line) o).setBlock(this);
				} else {
					((Block) o).setParent(this);
				}
			}
		}

		// A new block starts with its own empty format and an empty label.
		formatInfo = new BlockFormatInfo();
		label = "";
	}

	/**
	 * Deep copy for editing. Nested blocks and lines are copied recursively and flagBits is
	 * cloned, but fieldUpdaters and the range formulas are shared with the source block. The work
	 * is bracketed by the undo manager's guard increment and decrement.
	 */
	public Block(Block block) {
		super(block);
		ExtUndoManager.incrementGuard();

		children = new LinkedNodeList<>();
		formatInfo = new BlockFormatInfo(block.formatInfo);
		fieldUpdaters = block.fieldUpdaters;
		label = block.label;
		hasGroupLine = block.hasGroupLine;
		flagBits = block.flagBits == null ? null : (BitSet) block.flagBits.clone();
		dateLoop = block.dateLoop;
		hasDateRange = block.hasDateRange;
		rangeStart = block.rangeStart;
		rangeEnd = block.rangeEnd;
		rangeStartField = block.rangeStartField;
		rangeEndField = block.rangeEndField;
		// The walk reads current() and advances with next() at the end of each pass, the same
		// pattern used by the recursive walks below.
		ExtIterator iterator = block.children.extIterator();
		iterator.rewind();
		while (iterator.hasNext()) {
			if (iterator.current() instanceof Block) {
				Block block1 = (Block) iterator.current();
				Block block2 = new Block(block1);
				// The parent is set directly, because the copied child was built without knowing
				// its new parent.
				block2.parent = this;
				children.append(block2);
			} else {
				Line line = (Line) iterator.current();
				Line line1 = new Line(line);
				line1.setBlock(this);
				children.append(line1);
			}
			iterator.next();
		}
		// The list is indexed only after all appends are done.
		children.setIndexed(true);
		collapsed = block.collapsed;

		ExtUndoManager.decrementGuard();
	}

	public boolean isSetData() {
		// A block that only sets data: no view (id -1), loop level 0, no children, and at least
		// one field updater. toString labels such a block with the SetData text.
		if (super.viewDefinitionId == (-1) && loopLevel == 0 && getChildren3().size() == 0 && fieldUpdaters != null && !fieldUpdaters.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean hasLoopSet() {
		return loopSet != null;
	}

	@Override
	public String getText() {
		return label;
	}

	@Override
	public void setText(String l) {
		label = l;
	}

	@Override
	public FormatInfo getFormat() {
		return formatInfo;
	}

	@Override
	public void setFormat(FormatInfo format, boolean keepFontSize, boolean keepBold, boolean keepItalic, boolean keepColor, boolean gantt) {
		formatInfo.copyFrom(format, keepFontSize, keepBold, keepItalic, keepColor, gantt);
	}

	@Override
	public int getIndent() {
		return 1;
	}

	// ---------- OutlineNode ----------

	@Override
	public void addChild(OutlineNode onode) {
		setParent((Block) onode);
	}

	@Override
	public int getChildIndex(int index) {
		// Ignores index and returns this block's outline depth.
		return getOutlineLevel();
	}

	@Override
	public void setExpanded(boolean expanded) {
		// Stores the flag in collapsed, which isExpanded returns. A root block (no parent) always
		// ends up with the flag cleared.
		collapsed = expanded && getParent2() != null;
	}

	@Override
	public OutlineNode getParent2() {
		return getParentBlock();
	}

	@Override
	public int getOutlineLevel() {
		// Counts the ancestors: 0 for a root, 1 for a child of the root, and so on.
		int count = 0;
		OutlineNode toplevel = getParent2();
		while (toplevel != null) {
			count++;
			toplevel = toplevel.getParent2();
		}
		return count;
	}

	public int getNodeCount() {
		return countNodes(this);
	}

	/**
	 * Counts the node plus, when its isExpanded flag is clear, all nodes below it, in the same
	 * preorder that findIndex and findNodeAt use. For example, a root with child A (flag set, five
	 * children) and child B (flag clear, no children) gives 1 + 1 + 1 = 3, because A's children
	 * are skipped.
	 */
	public static int countNodes(OutlineNode node) {
		int count = 1;
		if (node.hasChildren() && !node.isExpanded()) {
			ExtIterator it = node.getChildren();
			it.rewind();
			while (it.hasNext()) {
				count += countNodes((OutlineNode) it.next());
			}
		}
		return count;
	}

	/**
	 * Both return true when at least one nested block changed its flag.
	 */
	public boolean expandAll() {
		return updateBlockCollapse(false, false);
	}

	public boolean collapseAll() {
		return updateBlockCollapse(false, true);
	}

	/** @return true if no block below this one is collapsed (expandAll would change nothing) */
	public boolean isFullyExpanded() {
		return allBlocksCollapsed(false);
	}

	/** @return true if every block below this one is collapsed (collapseAll would change nothing) */
	public boolean isFullyCollapsed() {
		return allBlocksCollapsed(true);
	}

	/** Whether every block below this one has the given collapsed flag, as updateBlockCollapse sets it. */
	private boolean allBlocksCollapsed(boolean collapsed) {
		ExtIterator it = children.extIterator();
		it.rewind();
		while (it.hasNext()) {
			Object child = it.current();
			if (child instanceof Block) {
				if (((Block) child).collapsed != collapsed || !((Block) child).allBlocksCollapsed(collapsed)) {
					return false;
				}
			}
			it.next();
		}
		return true;
	}

	public boolean expandLeaves() {
		return updateLeafCollapse(false, false);
	}

	public boolean collapseLeaves() {
		return updateLeafCollapse(false, true);
	}

	/**
	 * count is a running "something changed" flag passed down the recursion and returned. Only
	 * Block children are changed; each one's flag is set to collapsed before its own children are
	 * handled.
	 */
	public boolean updateBlockCollapse(boolean count, boolean collapsed) {
		ExtIterator it = children.extIterator();
		it.rewind();
		while (it.hasNext()) {
			MutableOutlineNode child = (MutableOutlineNode) it.current();
			if (child instanceof Block) {
				if (child.isExpanded() != collapsed) {
					child.setExpanded(collapsed);
					count = true;
				}
				count = ((Block) child).updateBlockCollapse(count, collapsed);
			}
			it.next();
		}
		return count;
	}

	/**
	 * The mirror of updateBlockCollapse: only line children are flipped, and nested blocks are
	 * entered without changing their own flag.
	 */
	public boolean updateLeafCollapse(boolean count, boolean collapsed) {
		ExtIterator it = children.extIterator();
		it.rewind();
		while (it.hasNext()) {
			MutableOutlineNode child = (MutableOutlineNode) it.current();
			if (child instanceof Block) {
				count = ((Block) child).updateLeafCollapse(count, collapsed);
			} else {
				if (child.isExpanded() != collapsed) {
					child.setExpanded(collapsed);
					count = true;
				}
			}
			it.next();
		}
		return count;
	}

	/**
	 * Return the index of the specified node, or -1.
	 */
	public int indexOfNode(OutlineNode node) {
		// findIndex reports a hit as -(position + 1) so that any non-negative return can mean
		// "nodes counted so far". For example, this block itself gives -1, decoded to 0; the
		// fourth visible node gives -4, decoded to 3.
		int count = findIndex(node, 0, this);
		if (count < 0) {
			return -(count + 1);
		} else {
			return -1;
		}
	}

	/**
	 * A preorder walk that skips the children of nodes whose isExpanded flag is set, matching
	 * countNodes. It stops as soon as a recursive call returns a negative, encoded hit.
	 */
	private static int findIndex(OutlineNode node, int count, OutlineNode elem) {
		if (node == elem) {
			return -(count + 1);
		} else {
			count++;
		}
		if (elem.hasChildren() && !elem.isExpanded()) {
			ExtIterator it = elem.getChildren();
			it.rewind();
			while (it.hasNext()) {
				OutlineNode e = (OutlineNode) it.next();
				count = Block.findIndex(node, count, e);
				if (count < 0) {
					return count;
				}
			}
		}
		return count;
	}

	/**
	 * Return the node at the specified index, or null.
	 */
	public OutlineNode getNodeAt(int index) {
		// findNodeAt returns either the node or an Integer holding the number of nodes visited.
		// Any index that no visible node has, such as a negative one or one at or past
		// getNodeCount, yields the Integer and therefore null.
		Object result = findNodeAt(index, 0, this);
		if (result instanceof OutlineNode) {
			return (OutlineNode) result;
		} else {
			return null;
		}
	}

	private static Object findNodeAt(int index, int count, OutlineNode elem) {
		if (index == count) {
			return elem;
		} else {
			count++;
		}
		if (elem.hasChildren() && !elem.isExpanded()) {
			ExtIterator it = elem.getChildren();
			it.rewind();
			while (it.hasNext()) {
				Object result = Block.findNodeAt(index, count, (OutlineNode) it.next());
				if (result instanceof Integer) {
					count = (Integer) result;
				} else {
					return result;
				}
			}
		}
		// The boxed count signals "not found here" and tells the caller where to resume counting.
		return new Integer(count);
	}

	@Override
	public boolean isExpanded() {
		// Returns the collapsed flag; countNodes, findIndex and findNodeAt skip a node's children
		// when this is true.
		return collapsed;
	}

	@Override
	public boolean hasChildren() {
		return !children.isEmpty();
	}

	@Override
	public ExtIterator getChildren() {
		return children.extIterator();
	}

	// ---------- Block-specific ----------

	/** The lines and blocks inside this block, in order. */
	public LinkedNodeList<Object> getChildList() {
		// The live list, the same object getChildren3 returns; changes made through it change the
		// block.
		return children;
	}

	/** The field the block groups its items by. */
	public Field getGroupingField() {
		return getGroupField();
	}

	public boolean isHierarchical() {
		return usesHierarchy();
	}

	/** Whether the block groups by a hierarchy (it has a hierarchy field). */
	public boolean usesHierarchy() {
		return hierarchyField != null;
	}

	/** The field the block groups its items by. */
	public Field getSourceField() {
		return getGroupField();
	}

	/** The field whose values the block lists (its value list field). */
	public Field getCodeField() {
		return getValueListField();
	}

	/**
	 * Builds a derived expression field from a token list that uses the same HierarchyLevelField
	 * instance twice, a padded constant string, this block's grouping field and a constant 0. The
	 * builder takes its field list from the group field's provider, so groupField must already be
	 * set; the expanding constructor calls setGroupField first for this reason.
	 */
	public Field buildHierarchyGroupingField(Sandbox sandbox) {
		HierarchyLevelField hierarchyLevelField = new HierarchyLevelField();
		ExpressionFieldBuilder fieldBuilder = new ExpressionFieldBuilder(sandbox, sandbox.getFieldListProvider(super.groupField.getProviderId()));
		LinkedNodeList linkedNodeList = new LinkedNodeList<>();
		linkedNodeList.add(fieldBuilder.createToken(61));
		linkedNodeList.add(fieldBuilder.createToken(26));
		linkedNodeList.add(new ConstantField(new FieldStringData(sandbox, "                                  ")));
		linkedNodeList.add(fieldBuilder.createToken(28));
		linkedNodeList.add(hierarchyLevelField);
		linkedNodeList.add(fieldBuilder.createToken(27));
		linkedNodeList.add(fieldBuilder.createToken(3));
		linkedNodeList.add(fieldBuilder.createToken(33));
		linkedNodeList.add(fieldBuilder.createToken(26));
		linkedNodeList.add(getGroupingField());
		linkedNodeList.add(fieldBuilder.createToken(28));
		linkedNodeList.add(new ConstantField(new FieldIntegerData(sandbox, 0)));
		linkedNodeList.add(fieldBuilder.createToken(28));
		linkedNodeList.add(hierarchyLevelField);
		linkedNodeList.add(fieldBuilder.createToken(27));
		return fieldBuilder.buildField(null, "HierarchicalGroupingField", -14, 0, linkedNodeList, FieldDataOperator.getParentOperator());
	}

	@Override
	public boolean accepts3(Sandbox sandbox, FieldDataProvider fieldDataProvider) {
		// With a hierarchy masking group field, only items whose level is at least hierarchyLevel
		// pass. For example, with hierarchyLevel 2 an item at level 1 is rejected and one at level
		// 3 is accepted. All other blocks accept every item.
		if (isHierarchical() && super.groupField instanceof HierarchyMaskingField) {
			return (((HierarchyMaskingField) super.groupField).getLevel(fieldDataProvider) >= hierarchyLevel);
		} else {
			return true;
		}
	}

	@Override
	public Field getPrimaryField() {
		if (hierarchyField != null) {
			return hierarchyField;
		} else {
			return getGroupingField();
		}
	}

	/**
	 * Expands the template block for the given scope, cloning its lines and
	 * nested blocks.
	 */
	public Block(Sandbox sandbox, TimeZone timeZone, Block block, boolean inherit, Slot slot, TimeScale timeScale, WorkSchedule workSchedule,
			FieldDateData.DateFieldFormat baseDateFormat) {
		// Shared references from the template. The cached format is the template's fully resolved
		// format, so rows are styled by the template's parent chain rather than by this new
		// block's.
		inheritedFormat = block.inheritedFormat;
		fieldUpdaters = block.fieldUpdaters;
		flagBits = block.flagBits;
		setCachedFormat(block.resolveFormat());
		children = new LinkedNodeList<>();
		children.setIndexed(true);
		// children is still empty here, so setGroupField's line replacement has nothing to touch;
		// the lines added later get their group field swapped at the end of the constructor.
		setGroupField(block.groupField);
		setSortField(block.sortField);
		super.labelField = block.labelField;
		super.totalField = block.totalField;
		super.countField = block.countField;
		super.sortSettings = block.sortSettings;
		super.groupSettings = block.groupSettings;
		settings = block.settings;
		// The hierarchy options are kept only for a hierarchical template grouped by a masking
		// field, or for an ungrouped, non-detailed template whose loop level is below 34 and
		// flagged by DefaultFieldListProvider. Every other block is reset to a flat loop: leaves
		// only, levels 0 to 99, parents repeated.
		boolean keepLevel;

		if ((block.groupField instanceof HierarchyMaskingField) && (block.hierarchical)) {
			keepLevel = true;
			hierarchyField = buildHierarchyGroupingField(sandbox);
		} else {
			hierarchyField = null;
			keepLevel = (block.getLoopLevel() < 34 && DefaultFieldListProvider.isFlagged(block.getLoopLevel()) && !block.isDetailed() && !block.hasGroupField());
		}

		if (keepLevel) {
			super.hierarchical = block.hierarchical;
			super.lowestParents = block.lowestParents;
			super.allLevels = block.allLevels;
			super.leavesOnly = block.leavesOnly;
			super.matchLevel = block.matchLevel;
			super.minLevel = block.minLevel;
			super.maxLevel = block.maxLevel;
			super.repeatParents = block.repeatParents;
			super.indentHierarchy = block.indentHierarchy;
		} else {
			super.hierarchical = false;
			super.lowestParents = false;
			super.allLevels = false;
			super.leavesOnly = true;
			super.matchLevel = false;
			super.minLevel = 0;
			super.maxLevel = 99;
			super.repeatParents = true;
			super.indentHierarchy = false;
		}

		iterationMode = block.iterationMode;
		iterationFlags = block.iterationFlags;
		hasDateRange = block.hasDateRange;

		// A block with neither its own range nor a date loop takes the caller's time scale.
		// Otherwise it copies the template's range, formulas, time scale, schedule and date
		// format.
		if (!hasDateRange && !block.dateLoop) {
			this.timeScale = timeScale;
		} else {
			rangeStart = block.rangeStart;
			rangeEnd = block.rangeEnd;
			rangeStartField = block.rangeStartField;
			rangeEndField = block.rangeEndField;
			this.timeScale = block.timeScale;
			schedule = block.schedule;
			dateFormat = block.dateFormat;
		}

		// a date range falls back to the enclosing slot for unset bounds
		if (hasDateRange && !block.dateLoop) {
			if (rangeStart < 1L) {
				rangeStart = slot.getStart();
			}
			if (rangeEnd < 1L) {
				rangeEnd = slot.getEnd();
			}

			if (rangeStartField != null) {
				try {
					FieldData fieldData = rangeStartField.getData(sandbox, (FieldDataProvider) sandbox.getRootProvider(), slot);

					if (fieldData instanceof FieldDateData) {
						rangeStart = ((FieldDateData) fieldData).getLongValue();
					}
				} catch (FieldGetDataException fgde) {
					// not a date value; keep the current start
				}
			}
			if (rangeEndField != null) {
				try {
					FieldData fieldData = rangeEndField.getData(sandbox, (FieldDataProvider) sandbox.getRootProvider(), slot);

					if (fieldData instanceof FieldDateData) {
						rangeEnd = ((FieldDateData) fieldData).getLongValue();
					}
				} catch (FieldGetDataException fgde) {
					// not a date value; keep the current end
				}
			}
			// From here on, slot, timeScale and the schedule describe this block's own range, and
			// nested blocks and lines are built with them. A schedule of the block's own wins and
			// is passed down; without one, the block takes the caller's schedule.
			slot = new Slot(rangeStart, rangeEnd);
			timeScale = getTimeScale();
			if (schedule != null) {
				workSchedule = schedule;
			} else {
				schedule = workSchedule;
			}
			baseDateFormat = this.dateFormat;
		} else {
			// Blocks without their own fixed range use the caller's date format and schedule,
			// replacing the template values copied above when the block is a date loop.
			this.dateFormat = baseDateFormat;
			schedule = workSchedule;
		}
		// Once any ancestor had a date context, inherit is true for every nested block, so all of
		// them keep a date slot.
		boolean workingCalendar = (inherit || hasDateRange || block.dateLoop);
		if (workingCalendar) {
			dateSlot = slot;
		} else {
			dateSlot = null;
		}
		// Unlike the copy constructor, this shares the template's format object rather than
		// copying it.
		formatInfo = (block.formatInfo);
		label = block.label;
		// prevLine is the last group header added; toPrepare is a header line, and inheritFromLine
		// its template, waiting for copyFrom until the context of the next sibling is known;
		// lastBlock is the last nested block built.
		Line prevLine = null;
		Line inheritFromLine = null;
		Line toPrepare = null;
		Block lastBlock = null;
		ExtIterator iterator = block.children.extIterator();
		iterator.rewind();
		while (iterator.hasNext()) {
			if (iterator.current() instanceof Block) {
				// Nested loop, recursively clone...
				Block block2 = (Block) iterator.current();
				PlainDate startDate = null;
				PlainDate endDate = null;
				Slot loopingSlot;
				// A date-loop child with its own range computes its bounds the same way as above,
				// but it writes them into slot, timeScale and workSchedule, which this constructor
				// keeps using for the siblings that follow.
				if (block2.dateLoop) {
					if (block2.hasDateRange) {
						long from = block2.rangeStart;
						long to = block2.rangeEnd;
						if (from < 1L) {
							from = slot.getStart();
						}
						if (to < 1L) {
							to = slot.getEnd();
						}

						if (block2.rangeStartField != null) {
							try {
								FieldData fieldData = block2.rangeStartField.getData(sandbox, (FieldDataProvider) sandbox.getRootProvider(), slot);

								if (fieldData instanceof FieldDateData) {
									from = ((FieldDateData) fieldData).getLongValue();
								}
							} catch (FieldGetDataException fgde) {
								// not a date value; keep the current start
							}
						}
						if (block2.rangeEndField != null) {
							try {
								FieldData fieldData = block2.rangeEndField.getData(sandbox, (FieldDataProvider) sandbox.getRootProvider(), slot);

								if (fieldData instanceof FieldDateData) {
									to = ((FieldDateData) fieldData).getLongValue();
								}
							} catch (FieldGetDataException fgde) {
								// not a date value; keep the current end
							}
						}
						slot = new Slot(from, to);
						timeScale = block2.getTimeScale();
						if (block2.schedule != null) {
							workSchedule = block2.schedule;
						}
					}

					// The first period starts at the slot start truncated to the time scale, with
					// the end date beginning at the same instant; computeSlot turns that pair into
					// the first period's slot.
					startDate = new PlainDate(timeZone, slot.getStart());
					timeScale.truncate(startDate);
					endDate = new PlainDate(timeZone, startDate.getTimeInMillis());
					loopingSlot = Report.computeSlot(startDate, endDate, timeScale, workSchedule);
				} else {
					loopingSlot = slot;
				}

				// Builds one nested block per period for a date loop; for any other child the loop
				// body runs exactly once and breaks.
				do {
					lastBlock = new Block(sandbox, timeZone, block2, workingCalendar, loopingSlot, timeScale, workSchedule, baseDateFormat);
					lastBlock.parent = this;
					// When the child template has a group line, the last group header gets the new
					// block as its group block; with several periods, the last copy is kept.
					if (prevLine != null) {
						if (block2.hasGroupLine) {
							prevLine.setGroupBlock(lastBlock);
						}
					}
					// A header waiting before this child is prepared with the child's loop level
					// and date context: the child's own date slot, or the enclosing slot when it
					// has none or is a date loop. It is cleared after the first copy, so later
					// periods do not prepare it again.
					if (toPrepare != null) {
						toPrepare.setNextLoopLevel(lastBlock.getLoopLevel());
						Slot slotToUse = lastBlock.getDateSlot();
						if (slotToUse == null || block2.dateLoop) {
							slotToUse = slot;
						}
						toPrepare.copyFrom(sandbox, timeZone, inheritFromLine, slotToUse, lastBlock.getTimeScale(), lastBlock.schedule, lastBlock.dateFormat);
						toPrepare = null;
						inheritFromLine = null;
					}
					children.append(lastBlock);
					// Stops once a period's slot reaches the end of the enclosing slot; otherwise
					// computeSlot is called again on the same date objects to get the next period.
					if (block2.dateLoop && loopingSlot.getEnd() < slot.getEnd()) {
						loopingSlot = Report.computeSlot(startDate, endDate, timeScale, workSchedule);
					} else {
						break;
					}
				} while (true);
			} else {
				Line addedLine;
				Line line = (Line) iterator.current();
				// A footer that follows a nested block uses that block's time scale, schedule and
				// format, becomes its source line, and takes its loop level as owner level.
				if (line.isFooter() && lastBlock != null) {
					Slot slotToUse = lastBlock.getDateSlot();
					if (slotToUse == null || lastBlock.dateLoop) {
						slotToUse = slot;
					}
					addedLine = new Line(sandbox, this, timeZone, line, slotToUse, lastBlock.getTimeScale(), lastBlock.schedule, lastBlock.dateFormat, prevLine);
					lastBlock.setSourceLine(addedLine);
					addedLine.setOwnerLoopLevel(lastBlock.getLoopLevel());
				} else {
					addedLine = new Line(sandbox, this, timeZone, line, slot, timeScale, workSchedule, this.dateFormat, prevLine);
				}
				// Group headers are remembered so that the next nested block can be attached to
				// them.
				if (line.isGroupHeader()) {
					prevLine = addedLine;
				}
				if (isHierarchical() && firstLine == null) {
					firstLine = addedLine;
				}
				// A header followed by another line rather than a block is prepared with this
				// block's own context.
				if (toPrepare != null) {
					toPrepare.copyFrom(sandbox, timeZone, inheritFromLine, slot, timeScale, workSchedule, this.dateFormat);
				}
				// Header lines are held back until the next sibling decides their context; any
				// other line clears the pending header.
				if (line.isHeader()) {
					inheritFromLine = line;
					toPrepare = addedLine;
				} else {
					inheritFromLine = null;
					toPrepare = null;
				}
				children.append(addedLine);
			}
			iterator.next();
		}
		// A header left pending at the end of the block is prepared with this block's own context.
		if (toPrepare != null) {
			toPrepare.copyFrom(sandbox, timeZone, inheritFromLine, slot, timeScale, workSchedule, this.dateFormat);
			inheritFromLine = null;
			toPrepare = null;
		}
		// Lines copied from the template still reference the template's group field; they are
		// switched to the derived hierarchy field here.
		if (hierarchyField != null) {
			replaceField(block.groupField, hierarchyField);
		}
		loopLevel = block.loopLevel;
		super.viewDefinitionId = block.viewDefinitionId;
		super.orderSpec = block.orderSpec;
	}

	// Only loop levels that aren't hierarchy level blocks match; otherwise
	// the enclosed hierarchy level field loop would match as well.
	@Override
	public boolean matchesHierarchy(int levels) {
		// The existing comment applies to the masking-field test; the loop level must also equal
		// levels exactly.
		return super.hierarchical && !(getGroupingField() instanceof HierarchyMaskingField) && getLoopLevel() == levels;
	}

	/** Id of the block's count field (the field its items are counted with); 0 when it has none. */
	public int getCounter() {
		return super.countField != null ? super.countField.getFieldId() : 0;
	}

	/**
	 * True if the block reads the values of its parent's rows instead of looping over items of its
	 * own: it has no group field and works on the same provider as its parent block.
	 */
	public boolean isCellBlock() {
		// The isRoot test comes first so that getParentBlock is never null when it is
		// dereferenced.
		return !isRoot() && !hasGroupField() && getParentBlock().getProviderId() == getProviderId();
	}

	/**
	 * True if the block loops over the same provider as its parent block and the parent does not
	 * group: each pass then refers to the parent's current item, so the parent iterator is reused.
	 */
	public boolean isParentReference() {
		return !isRoot() && !getParentBlock().hasGroupField() && getParentBlock().getProviderId() == getProviderId();
	}

	/** True if the block is built off a fixed view (its view override) rather than its own view. */
	public boolean hasFixedProvider() {
		// A view override of -1 means none is set.
		return viewOverride != -1;
	}

	// Only named field loops count here, not hierarchy masking fields.
	@Override
	public boolean hasCounter(int level) {
		// Ignores level: a counter field is enough, unless the grouping field is a hierarchy
		// masking field.
		return getCounter() != 0 && !(getGroupingField() instanceof HierarchyMaskingField);
	}

	// ---------- Externalizable ----------

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Picks the smallest format id that holds all set data. For example, a block with only the
		// label "Tasks" writes id 2, and any loop level or date setting raises it to 3. Id 3 still
		// writes the label group, because the reader reads that group for every id above 0. Id 1
		// is never written.
		super.writeExternal(out);
		int formatId = 0;
		if ((label != null && label.length() > 0) || (fieldUpdaters != null && !fieldUpdaters.isEmpty()) || (flagBits != null && !flagBits.isEmpty())) {
			formatId = 2;
		}
		// Id 3 adds the loop level and the date range settings.
		if (loopLevel != 0 || dateLoop || hasDateRange || rangeStart != 0L || rangeEnd != 0L || rangeStartField != null || rangeEndField != null) {
			formatId = 3;
		}
		out.writeInt(formatId);
		// The write order must match readExternal field for field; the super state comes first on
		// both sides.
		out.writeObject(children);
		out.writeObject(parent);
		out.writeObject(groupLine);
		out.writeObject(formatInfo);
		out.writeObject(firstLine);
		if (formatId > 0) {
			out.writeObject(label);
			out.writeObject(fieldUpdaters);
			out.writeObject(flagBits);
		}
		if (formatId > 2) {
			out.writeInt(loopLevel);
			out.writeBoolean(dateLoop);
			out.writeBoolean(hasDateRange);
			out.writeLong(rangeStart);
			out.writeLong(rangeEnd);
			// The range formulas go through DummyField.toSerializable on write and are read back
			// directly as Field.
			out.writeObject(DummyField.toSerializable(rangeStartField));
			out.writeObject(DummyField.toSerializable(rangeEndField));
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		final int formatId = in.readInt();
		// Fields that an older, smaller id does not hold keep the values set before reading.
		children = (LinkedNodeList<Object>) in.readObject();
		if (children != null) {
			children.setIndexed(true);
		}
		parent = (Block) in.readObject();
		groupLine = (Line) in.readObject();
		// hasGroupLine is not stored; it is derived from whether a group line was read.
		hasGroupLine = groupLine != null;
		formatInfo = (BlockFormatInfo) in.readObject();
		firstLine = (Line) in.readObject();
		// Id 1 holds the label only, id 2 also holds updaters and flag bits, id 3 also the loop level and date range, and id 0 resets the
		// label to empty.
		if (formatId > 0) {
			label = (String) in.readObject();
			if (formatId > 1) {
				fieldUpdaters = (List<FieldUpdater>) in.readObject();
				flagBits = (BitSet) in.readObject();
			}
			if (formatId > 2) {
				loopLevel = in.readInt();
				dateLoop = in.readBoolean();
				hasDateRange = in.readBoolean();
				rangeStart = in.readLong();
				rangeEnd = in.readLong();
				rangeStartField = (Field) in.readObject();
				rangeEndField = (Field) in.readObject();
			}
		} else {
			label = "";
		}
	}

	/**
	 * Only removes the child from the list; its parent link is left as it is.
	 */
	public void removeChild(Object obj) {
		children.remove(obj);
	}

	@Override
	public void setGroupField(Field field) {
		// The lines are updated while the old field is still known, before the base class stores
		// the new one.
		replaceField(super.groupField, field);
		super.setGroupField(field);
	}

	/**
	 * Only the direct lines of this block are rewritten; nested blocks are not visited, and a null
	 * old field changes nothing.
	 */
	public void replaceField(Field oldField, Field newField) {
		if (oldField != null) {
			ExtIterator iterator = children.extIterator();
			iterator.rewind();
			while (iterator.hasNext()) {
				if (iterator.current() instanceof Line) {
					((Line) iterator.current()).replaceField(oldField, newField);
				}
				iterator.next();
			}
		}
	}

	/**
	 * A null elem puts the object at the front; otherwise it goes right after elem's current
	 * index.
	 */
	public Object insertAfter(Object elem, Object obj) {
		if (elem == null) {
			children.prepend(obj);
		} else {
			children.add(children.indexOf(elem) + 1, obj);
		}
		return obj;
	}

	public void setSourceLine(Line source) {
		sourceLine = source;
	}

	public void setSourceLineHidden(boolean hidden) {
		if (sourceLine != null) {
			sourceLine.visible = !hidden;
		}
	}

	@Override
	public int getLoopLevel() {
		// A date loop has no level of its own. For example, under a parent that does not group and
		// has level 2 it reports 2, and under a grouping parent or with no parent it reports 0.
		if (dateLoop) {
			// a date loop takes the level of its enclosing block
			if (parent != null && !parent.hasGroupField()) {
				return parent.getLoopLevel();
			} else {
				return 0;
			}
		} else {
			return loopLevel;
		}
	}

	/** What the block iterates: its loop kind (103, 106, field loops), else the kind of data it loops over. */
	public int getIterateType() {
		return loopType != -1 ? loopType : getLoopLevel();
	}

	/** Set by the report iterator: whether this block produced rows in the current pass. */
	public transient boolean active;

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Date loops are never detailed. Another block is detailed when it loops at its parent's level
	 * under a grouping parent, or when it has a group field and a hierarchyLevel above 0.
	 */
	public boolean isDetailed() {
		if (!dateLoop) {
			if (parent != null && loopLevel == parent.getLoopLevel() && parent.hasGroupField()) {
				return true;
			}
			return super.groupField != null && hierarchyLevel > 0;
		}
		return false;
	}

	/** The description of what the block loops over, as the outline shows it. */
	public String getDefinition() {
		return toString();
	}

	/**
	 * Also used as the key segment in getLocalizableItems, so changing this text changes the
	 * localization keys of everything inside the block.
	 */
	public String toString() {
		if (dateLoop) {
			return Report.strings.getString("Date_Loop");
		}
		if (isSetData()) {
			return Report.strings.getString("SetData");
		}
		String s = Report.getLoopLabel(super.viewDefinitionId, loopLevel) + Report.strings.getString("Loop");
		if (isDetailed()) {
			s += Report.strings.getString("Details");
		}
		if (getGroupingField() != null) {
			s += Report.strings.getString("grouped_by") + getGroupingField().toString();
		}
		return s;
	}

	/**
	 * Checks this block's own fields, loop level, lines, updaters and style for the type. Nested
	 * blocks answer through acceptsLevel, which gives a real answer only for types 14 and 5 and
	 * false for all others.
	 */
	public boolean usesType(int type) {

		if (super.groupField != null && super.groupField.referencesType(type)) {
			return true;
		}
		if (super.sortField != null && super.sortField.referencesType(type)) {
			return true;
		}
		if (super.labelField != null && super.labelField.referencesType(type)) {
			return true;
		}
		if (super.totalField != null && super.totalField.referencesType(type)) {
			return true;
		}
		if (super.countField != null && super.countField.referencesType(type)) {
			return true;
		}
		if (rangeStartField != null && rangeStartField.referencesType(type)) {
			return true;
		}
		if (rangeEndField != null && rangeEndField.referencesType(type)) {
			return true;
		}
		if (getLoopLevel() == type) {
			return true;
		}
		ExtIterator iterator = children.extIterator();
		iterator.rewind();
		while (iterator.hasNext()) {
			if (iterator.current() instanceof Block) {
				if (((Block) iterator.current()).acceptsLevel(type)) {
					return true;
				}
			} else if (((Line) iterator.current()).hasContentAt(type)) {
				return true;
			}
			iterator.next();
		}
		if (fieldUpdaters != null) {
			for (FieldUpdater fieldUpdater : fieldUpdaters) {
				if (fieldUpdater.referencesFieldId(type)) {
					return true;
				}
			}
		}
		if (formatInfo != null && formatInfo.hasStyleAt(type)) {
			return true;
		}
		return false;
	}

	// cached results of usesType for flags 14 and 5; -1 means not computed yet
	public int cachedFlag14 = -1;
	public int cachedFlag5 = -1;

	@Override
	public boolean acceptsLevel(int flag) {
		// For example, the first call with 14 runs usesType once and stores 1 or 0; later calls
		// read the stored value. Any flag other than 14 or 5 gives false.
		if (flag == 14) {
			if (cachedFlag14 == -1) {
				if (usesType(flag)) {
					cachedFlag14 = 1;
				} else {
					cachedFlag14 = 0;
				}
			}
			return cachedFlag14 == 1;
		}
		if (flag == 5) {
			if (cachedFlag5 == -1) {
				if (usesType(flag)) {
					cachedFlag5 = 1;
				} else {
					cachedFlag5 = 0;
				}
			}
			return cachedFlag5 == 1;
		}
		return false;
	}
	// ---------- Localizable ----------

	@Override
	public void getLocalizableItems(Object key, long prefixType, String prefixKey, List<LocalizableItem> items) {
		// Each nesting level appends "." and the block's toString to the key prefix before handing
		// it to its children; for example, the prefix "R" becomes "R." followed by this block's
		// definition text.
		prefixKey = prefixKey + "." + toString();
		ExtIterator it = children.extIterator();
		it.rewind();
		while (it.hasNext()) {
			if (it.current() instanceof LocalizableProvider) {
				((LocalizableProvider) it.current()).getLocalizableItems(key, prefixType, prefixKey, items);
			}
			it.next();
		}
	}
	// ---------- Other stuff ----------

	@Override
	public boolean usesField(Field field) {
		// The base class fields are checked first, then the updaters, then the lines and nested
		// blocks in order, and the format last; the first hit returns true.
		if (super.usesField(field)) {
			return true;
		}
		if (fieldUpdaters != null) {
			for (FieldUpdater fieldUpdater : fieldUpdaters) {
				if (fieldUpdater.referencesField(field)) {
					return true;
				}
			}
		}
		ExtIterator iterator = children.extIterator();
		iterator.rewind();
		while (iterator.hasNext()) {
			if (iterator.current() instanceof Block) {
				if (((Block) iterator.current()).usesField(field)) {
					return true;
				}
			} else if (((Line) iterator.current()).containsField(field)) {
				return true;
			}
			iterator.next();
		}
		if (formatInfo != null && formatInfo.usesField(field)) {
			return true;
		}
		return false;
	}

	@Override
	public void collectFilterField(FieldIteratorProvider fieldIteratorProvider, Collection<FilterField> collection) {
		// A level-1 block offers its filter field only when that filter is bound to provider 1 and
		// has bit 0x40000 set. Blocks at level 0 or 99 pass the request to their nested blocks,
		// and blocks at any other level end the descent.
		if (getLoopLevel() == 1) {
			FilterField filterField = getFilterField();
			if (filterField != null && filterField.getProviderId() == 1 && (filterField.getFlags() & 0x40000) != 0) {
				collection.add(filterField);
			}
		} else if (getLoopLevel() == 0 || getLoopLevel() == 99) {
			ExtIterator iterator = children.extIterator();
			iterator.rewind();
			while (iterator.hasNext()) {
				if (iterator.current() instanceof Block) {
					((Block) iterator.current()).collectFilterField(fieldIteratorProvider, collection);
				}
				iterator.next();
			}
		}
	}

	@Override
	public void applySortFilter(FieldIteratorProvider fieldDataProvider) {
		if (getLoopLevel() == 2) {
			FilterField filter = getFilterField();
			if (filter != null && filter.getProviderId() == 2 && (filter.getFlags() & 0x40000) != 0) {
				Block parentBlock = getParentBlock();
				Sandbox sandbox = fieldDataProvider.getSandbox();
				Slot slot = null;
				ExtIterator projectIterator = fieldDataProvider.getIterator();
				if (parentBlock.getLoopLevel() == 1 && (parentBlock.getExpressionField() != null || parentBlock.getFilterField() != null)) {
					projectIterator = new CriteriaExtIterator(projectIterator, parentBlock.getCriteria(sandbox));
				}
				projectIterator.rewind();
				// The load runs only when the iterator yields at least one item; the slot passed
				// to toSqlClause is always null here.
				if (projectIterator.hasNext()) {
					sandbox.getQueryEngine().loadTasks(projectIterator, filter.toSqlClause(sandbox, 2, slot));
				}
			}
		} else if (getLoopLevel() == 0 || getLoopLevel() == 1 || getLoopLevel() == 99) {
			ExtIterator iterator = children.extIterator();
			iterator.rewind();
			while (iterator.hasNext()) {
				if (iterator.current() instanceof Block) {
					((Block) iterator.current()).applySortFilter(fieldDataProvider);
				}
				iterator.next();
			}
		}
	}

	@Override
	public void resolveFields(Sandbox sandbox, Map<Object, Field> map) {
		// Each updater's source field is swapped for its remapped field, and each line applies the
		// same map.
		super.resolveFields(sandbox, map);
		if (fieldUpdaters != null) {
			for (FieldUpdater fieldUpdater : fieldUpdaters) {
				fieldUpdater.setSourceField(Cell.remapField(sandbox, fieldUpdater.sourceField, map));
			}
		}
		ExtIterator iterator = children.extIterator();
		iterator.rewind();
		while (iterator.hasNext()) {
			if (iterator.current() instanceof Line) {
				((Line) iterator.current()).applyMap(sandbox, map);
			}
			iterator.next();
		}
	}

	@Override
	public void collectFields(Sandbox sandbox, int instId, Set<Field> fields) {
		// Nested blocks are entered only when instId is not -1, while lines are always processed.
		super.collectFields(sandbox, instId, fields);
		if (fieldUpdaters != null) {
			for (FieldUpdater fieldUpdater : fieldUpdaters) {
				Cell.collectFieldsOf(fieldUpdater.sourceField, instId, fields);
				Cell.collectFieldsOf(fieldUpdater.targetField, instId, fields);
			}
		}
		ExtIterator iterator = children.extIterator();
		iterator.rewind();
		while (iterator.hasNext()) {
			if (iterator.current() instanceof Block) {
				if (instId != -1) {
					((Block) iterator.current()).collectFields(sandbox, instId, fields);
				}
			} else {
				((Line) iterator.current()).updateFieldReferences(sandbox, instId, fields);
			}
			iterator.next();
		}
		if (formatInfo != null) {
			formatInfo.collectFields(instId, fields);
		}
	}

	@Override
	public void collectIds(Set<Long> fields) {
		// Gathers the field ids of the updaters' source and target fields, of all lines and nested
		// blocks, and of the format.
		super.collectIds(fields);
		if (fieldUpdaters != null) {
			for (FieldUpdater fieldUpdater : fieldUpdaters) {
				Cell.collectFieldRefs(fieldUpdater.sourceField, fields);
				Cell.collectFieldRefs(fieldUpdater.targetField, fields);
			}
		}
		ExtIterator iterator = children.extIterator();
		iterator.rewind();
		while (iterator.hasNext()) {
			if (iterator.current() instanceof Block) {
				((Block) iterator.current()).collectIds(fields);
			} else {
				((Line) iterator.current()).collectFields(fields);
			}
			iterator.next();
		}
		if (formatInfo != null) {
			formatInfo.collectIds(fields);
		}
	}

	/**
	 * The loop level of the enclosing block, or 0 for a root; loadContext links the updaters at
	 * this level.
	 */
	public int getParentLevel() {
		return isRoot() ? 0 : getParentBlock().getLoopLevel();
	}

	@Override
	public void collectStyleSheets(Sandbox sandbox, Map<Long, StyleSheet> map) {
		if (formatInfo != null) {
			formatInfo.collectStyleSheets(map);
		}
		ExtIterator iterator = children.extIterator();
		iterator.rewind();
		while (iterator.hasNext()) {
			((StyleSheet.StyleSheetProvider) iterator.current()).collectStyleSheets(sandbox, map);
			iterator.next();
		}
	}

	@Override
	public void applyMap(Sandbox sandbox, Map<Long, StyleSheet> map) {
		if (formatInfo != null) {
			formatInfo.mapItems(sandbox, map);
		}
		ExtIterator iterator = children.extIterator();
		iterator.rewind();
		while (iterator.hasNext()) {
			if (iterator.current() instanceof Block) {
				((Block) iterator.current()).applyMap(sandbox, map);
			} else {
				((Line) iterator.current()).applyMap(sandbox, map);
			}
			iterator.next();
		}
	}

	public void resolveReferences(Sandbox sandbox, Map map) {
		ExtIterator iterator = children.extIterator();
		iterator.rewind();
		while (iterator.hasNext()) {
			if (iterator.current() instanceof Block) {
				((Block) iterator.current()).resolveReferences(sandbox, map);
			} else {
				((Line) iterator.current()).remapForms(sandbox, map);
			}
			iterator.next();
		}
	}

	@Override
	public void loadContext(Sandbox sandbox, MasterReport.ContextProvider contextProvider) {
		contextProvider.setCurrentBlock(this);
		try {
			Cell.updateLinks(sandbox, fieldUpdaters, getParentLevel(), contextProvider);
			super.loadContext(sandbox, contextProvider);
			if (formatInfo != null) {
				formatInfo.resolveStyleSheet(sandbox, contextProvider);
			}
			ExtIterator iterator = children.extIterator();
			iterator.rewind();
			while (iterator.hasNext()) {
				if (iterator.current() instanceof Block) {
					((Block) iterator.current()).loadContext(sandbox, contextProvider);
				} else {
					((Line) iterator.current()).resolveContext(sandbox, contextProvider);
				}
				iterator.next();
			}
		} finally {
			contextProvider.setCurrentBlock((Block) null);
		}
	}

	@Override
	public boolean referencesItem(Object context) {
		if (fieldUpdaters != null) {
			for (FieldUpdater fieldUpdater : fieldUpdaters) {
				if (fieldUpdater.referencesItem(context)) {
					return true;
				}
			}
		}
		ExtIterator iterator = children.extIterator();
		iterator.rewind();
		while (iterator.hasNext()) {
			if (iterator.current() instanceof Block) {
				if (((Block) iterator.current()).referencesItem(context)) {
					return true;
				}
			} else if (((Line) iterator.current()).referencesItem(context)) {
				return true;
			}
			iterator.next();
		}
		return super.referencesItem(context) || formatInfo.referencesItem(context);
	}

	/**
	 * Passes the report down to every line and nested block.
	 */
	public void setReport(MasterReport report) {
		ExtIterator iterator = children.extIterator();
		iterator.rewind();
		while (iterator.hasNext()) {
			if (iterator.current() instanceof Block) {
				((Block) iterator.current()).setReport(report);
			} else {
				((Line) iterator.current()).attachReport(report);
			}
			iterator.next();
		}
	}

	public void collectItems(Sandbox arena, Collection fieldsSet) {
		ExtIterator iterator = children.extIterator();
		iterator.rewind();
		while (iterator.hasNext()) {
			if (iterator.current() instanceof Block) {
				((Block) iterator.current()).collectItems(arena, fieldsSet);
			} else {
				((Line) iterator.current()).collectItems(arena, fieldsSet);
			}
			iterator.next();
		}
	}

	/**
	 * The largest cell value among all lines at any depth. The result never goes below 0, so an
	 * empty block or one with only negative values returns 0.
	 */
	public double getMaxLineValue() {
		double maxLine = 0;
		double lineVal;
		ExtIterator iterator = children.extIterator();
		iterator.rewind();
		while (iterator.hasNext()) {
			if (iterator.current() instanceof Block) {
				lineVal = ((Block) iterator.current()).getMaxLineValue();
			} else {
				lineVal = ((Line) iterator.current()).getMaxCellValue();
			}
			if (lineVal > maxLine) {
				maxLine = lineVal;
			}
			iterator.next();
		}
		return maxLine;
	}

	/**
	 * Slot 0 of the vector is set to 0, if it is still null, when the block has a group line or is
	 * hierarchical. top ends as the largest value returned by layoutColumns for any line, threaded
	 * through the nested blocks.
	 */
	public int fillGrid(Vector<Double> vector, Grid.MultiColMap colToVal, int top) {
		if (hasGroupLine || super.hierarchical) {
			if (vector.get(0) == null) {
				vector.setElementAt(new Double(0), 0);
			}
		}
		ExtIterator iterator = children.extIterator();
		iterator.rewind();
		while (iterator.hasNext()) {
			if (iterator.current() instanceof Block) {
				top = ((Block) iterator.current()).fillGrid(vector, colToVal, top);
			} else {
				Line line = (Line) iterator.current();
				int newTop = line.layoutColumns(vector, colToVal);
				if (newTop > top) {
					top = newTop;
				}
			}
			iterator.next();
		}
		return top;
	}

	public LinkedNodeList<Object> getChildren3() {
		return children;
	}

	public void setParent(Block parent) {
		this.parent = parent;
	}

	public Block getParentBlock() {
		return parent;
	}

	public boolean isRoot() {
		return parent == null;
	}

	/** Whether this block comes first in its enclosing block (a root block counts as first). */
	public boolean isFirstInBlock() {
		// True when there is no parent, when the parent has no children, or when this block is the
		// parent's first child.
		return parent == null || parent.getChildCount() == 0 || parent.getChildAt(0) == this;
	}

	public void setGroupLine(Line groupLine) {
		this.groupLine = groupLine;
		hasGroupLine = groupLine != null;
	}

	/**
	 * Data is excluded when a hierarchical parent does not repeat parents and the data is not
	 * inherited from it, or when the block's group line already matches the data.
	 */
	public boolean isExcluded(Object data) {
		return ((parent != null && parent.isHierarchical() && !parent.repeatParents && !isInheritedFrom(data)) || (groupLine != null && groupLine.matchesData(data)));
	}

	// whether the data is already shown by this block's first line
	public boolean matchesFirstLine(Object data) {
		if (firstLine != null && firstLine.matchesData(data)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isInheritedFrom(Object data) {
		// Applies only to provider data whose provider id equals a hierarchical parent's loop
		// level; that parent's visibility rules then decide.
		if (parent != null && parent.isHierarchical() && data != null && data instanceof FieldDataProvider
				&& ((FieldDataProvider) data).getFieldDataProviderId() == parent.getLoopLevel()) {
			return parent.isNodeVisible(data);
		} else {
			return false;
		}
	}

	/**
	 * The rules are checked in order, and the first option set decides: allLevels, matchLevel,
	 * leavesOnly, then lowestParents. Data that is not an outline node is always visible.
	 */
	public boolean isNodeVisible(Object data) {
		if (!(data instanceof OutlineNode)) {
			return true;
		}
		OutlineNode n = (OutlineNode) data;

		if (super.allLevels) {
			return true;
		}
		if (super.matchLevel) {
			// With matchLevel, a node at the minimum index level is visible; at any other level,
			// only a leaf is.
			if (n.getOutlineLevel() == getMinIndex()) {
				return true;
			} else {
				// only leaves can show up a hierarchy loop mismatch
				return !n.hasChildren();
			}
		}
		if (super.leavesOnly) {
			return !n.hasChildren();
		}
		// With lowestParents, a node is hidden when any of its children has children of its own,
		// so only leaves and parents of leaves remain visible.
		if (super.lowestParents) {
			if (n.hasChildren()) {
				ExtIterator itINNER = n.getChildren();
				itINNER.rewind();
				while (itINNER.hasNext()) {
					OutlineNode n2 = (OutlineNode) itINNER.next();
					if (n2.hasChildren()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * With matchLevel, the block loops for data whose level is below the minimum index. For
	 * example, with minimum index 2, data at level 1 gives true and data at level 2 gives false.
	 * Non-hierarchical blocks return false.
	 */
	public boolean isLoopingFor(Object data) {
		if (super.hierarchical) {
			if (super.leavesOnly) {
				return true;
			} else if (super.lowestParents) {
				return true;
			} else if (super.allLevels) {
				return false;
			} else if (super.matchLevel) {
				int parentLevel = 0;
				if (getGroupingField() instanceof HierarchyMaskingField) {
					parentLevel = ((HierarchyMaskingField) getGroupingField()).getLevel((FieldDataProvider) data);
				} else if (data instanceof OutlineNode) {
					parentLevel = ((OutlineNode) data).getOutlineLevel();
				} else {
					Verify.check(false, "Shouldn't be hierarchy looping.  Node/field not correct.");
					return false;
				}
				return parentLevel < getMinIndex();
			}
		}
		return false;
	}

	/**
	 * Returns true when at least one updater ran. A block without a date slot passes a null time
	 * scale to both contexts.
	 */
	public boolean applyUpdaters(FieldIteratorProvider fieldDataProvider, int providerId, FieldDataProvider fromProvider, ExtIterator iterator) {
		boolean result = false;
		if (fieldUpdaters != null && !fieldUpdaters.isEmpty()) {
			// Delta recording is started before any updater writes values.
			fieldDataProvider.recordDelta();
			Sandbox sandbox = fieldDataProvider.getSandbox();
			Slot slotToUse = getDateSlot();
			TimeScale timeScale = (slotToUse == null ? null : getTimeScale());
			FieldUpdater.SimpleDistrContext mapContext = new FieldUpdater.SimpleDistrContext(sandbox.getRootProvider(), sandbox.getRootProvider(), slotToUse, timeScale);
			FancyContext fancyContext = new FancyContext(providerId, fromProvider, sandbox.getRootProvider(), iterator, timeScale);
			for (FieldUpdater fieldUpdater : fieldUpdaters) {
				// updaters with a provider-bound source iterate the given items
				if (fieldUpdater.sourceField.getProviderId() != 0) {
					fieldUpdater.update(sandbox, fancyContext, slotToUse);
				} else {
					fieldUpdater.update(sandbox, mapContext, slotToUse);
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * A distribution context that walks the given item iterator instead of the root provider's
	 * items.
	 */
	public static class FancyContext extends FieldUpdater.SimpleDistrContext {
		public int targetType;

		public FancyContext(int providerId, FieldDataProvider fieldDataProvider, FieldDataProvider sourceIt, ExtIterator tui, TimeScale timeScale) {
			super(fieldDataProvider, sourceIt, null, timeScale);
			iterator = tui;
			targetType = providerId;
		}

		@Override
		public boolean isValid(FieldSandbox fieldSandbox, FieldUpdater f, Slot scope) {
			// Stores the updater's operator as a side effect, then accepts only updaters whose
			// source is on targetType and whose target is provider 0.
			operator = f.operator;
			return (f.sourceField.getProviderId() == targetType && f.targetField.getProviderId() == 0);
		}
	}

	public void applyRowStyle(int y, GridCellRendererInfo grid) {
		// Bands rows in runs of normal and alternate rows. For example, with 2 normal rows and 1
		// alternate row, rows 0, 1 and 3 are normal and row 2 is alternate. When both counts are
		// 0, the modulo throws ArithmeticException.
		if ((y % (getCachedFormat().normalRowCount + getCachedFormat().altRowCount)) < getCachedFormat().normalRowCount) {
			grid.setBackground(getCachedFormat().background);
			grid.setForeground(getCachedFormat().foreground);
		} else {
			grid.setBackground(getCachedFormat().altBackground);
			grid.setForeground(getCachedFormat().altForeground);
		}
	}

	public void mergeFormatInto(BlockFormatInfo def) {
		// The walk goes up the parent chain until a merge reports true. A root that gets that far
		// merges its inherited format, if any, and then the default format.
		if (!def.merge(formatInfo)) {
			if (parent != null) {
				parent.mergeFormatInto(def);
			} else {
				if (inheritedFormat != null) {
					def.merge(inheritedFormat);
				}
				def.merge(defaultFormat);
			}
		}
	}

	/**
	 * The format this block inherits, leaving out its own settings: the parent's resolved format,
	 * or for a root the inherited format over the defaults.
	 */
	public BlockFormatInfo getEffectiveFormat() {
		if (parent != null) {
			return parent.resolveFormat();
		} else {
			if (inheritedFormat != null) {
				BlockFormatInfo result = new BlockFormatInfo();
				result.merge(inheritedFormat);
				result.merge(defaultFormat);
				return result;
			} else {
				return defaultFormat;
			}

		}
	}

	/**
	 * Returns a new object on each call, so the result can be changed freely.
	 */
	public BlockFormatInfo resolveFormat() {
		BlockFormatInfo result = new BlockFormatInfo();
		mergeFormatInto(result);
		return result;
	}

	/**
	 * Returns 1 for a match, -1 when only an ancestor level matches or the block is a root, and -2
	 * otherwise. Levels -1 and 99 always give 1.
	 */
	public int compareLevel(Sandbox arena, int level) {
		if (level == -1 || level == 99) {
			// any level and the root level are matched by every block
			return 1;
		} else {
			if (matchesLevel(arena, level)) {
				return 1;
			}
			if (matchesAncestorLevel(arena, level)) {
				return -1;
			}
			if (isRoot()) {
				return -1;
			}
			return -2;
		}
	}

	/**
	 * Level 5 also matches an ungrouped level-6 block under a level-2 match, or the reverse
	 * pairing; level 12 works the same with 11 and 2. Beyond that, a provider relation of 1
	 * matches an ungrouped block, and otherwise the question goes to the parent, with a root
	 * matching only level 0.
	 */
	public boolean matchesLevel(Sandbox arena, int level) {
		int ourLevel = getLoopLevel();
		if (ourLevel == level) {
			return true;
		}
		if (level == 5) {
			if (parent != null && getGroupingField() == null) {
				if (ourLevel == 6) {
					if (parent.matchesLevel(arena, 2)) {
						return true;
					}
				} else if (ourLevel == 2) {
					if (parent.matchesLevel(arena, 6)) {
						return true;
					}
				}
			}
		} else if (level == 12) {
			if (parent != null && getGroupingField() == null) {
				if (ourLevel == 11) {
					if (parent.matchesLevel(arena, 2)) {
						return true;
					}
				} else if (ourLevel == 2) {
					if (parent.matchesLevel(arena, 11)) {
						return true;
					}
				}
			}
		}
		int restult = arena.getProviderRelation(ourLevel, level);
		if (restult == 1 && getGroupingField() == null) {
			return true;
		}
		// a block that doesn't match itself only matches if its parent does
		if (parent == null) {
			return level == 0;
		}
		return parent.matchesLevel(arena, level);
	}

	/**
	 * True when this block or any ancestor has a non-zero provider relation to the level.
	 */
	public boolean matchesAncestorLevel(Sandbox arena, int level) {
		if (arena.getProviderRelation(getLoopLevel(), level) != 0) {
			return true;
		}
		if (parent == null) {
			return false;
		} else {
			return parent.matchesAncestorLevel(arena, level);
		}
	}

	// ---------- TreeNode ----------

	@Override
	public TreeNode getChildAt(int childIndex) {
		// Lines are cast to TreeNode as well, so every child must implement it.
		return (TreeNode) children.get(childIndex);
	}

	@Override
	public int getChildCount() {
		return children.size();
	}

	@Override
	public TreeNode getParent() {
		// Always null; the block's real parent is reached through getParentBlock.
		return null;
	}

	@Override
	public int getIndex(TreeNode node) {
		return children.indexOf(node);
	}

	@Override
	public boolean getAllowsChildren() {
		return true;
	}

	@Override
	public boolean isLeaf() {
		return (children.size() == 0);
	}

	@Override
	public Enumeration children() {
		return null;
	}

	public Iterator<Object> getChildIterator() {
		return children.iterator();
	}

	/**
	 * Snapshots the parent, group line, first line, format, label and updaters when it is created.
	 * The format and the list are kept by reference, so changes made inside those same objects are
	 * not reverted by undo.
	 */
	class UndoBlockEdit extends BasicBlock.UndoBasicBlockEdit {
		public Block savedParent;
		public Line savedGroupLine;
		public Line savedFirstLine;
		public BlockFormatInfo savedFormat;
		public String savedLabel;
		public List<FieldUpdater> savedUpdaters;

		public UndoBlockEdit(String name) {
			super(name);

			savedParent = Block.getParentOf(Block.this);
			savedGroupLine = Block.getGroupLineOf(Block.this);
			savedFirstLine = Block.this.firstLine;
			savedFormat = Block.this.formatInfo;
			savedLabel = Block.this.label;
			savedUpdaters = Block.this.fieldUpdaters;
		}

		/**
		 * Swaps the current and saved values, so the same swap serves both undo and redo.
		 */
		private void swapState2() {
			Block newsavedParent = Block.getParentOf(Block.this);
			Block.setParentOf(Block.this, savedParent);
			savedParent = newsavedParent;

			Line newsavedGroupLine = Block.getGroupLineOf(Block.this);
			Block.setGroupLineOf(Block.this, savedGroupLine);
			savedGroupLine = newsavedGroupLine;

			Line newsavedFirstLine = Block.this.firstLine;
			Block.this.firstLine = savedFirstLine;
			savedFirstLine = newsavedFirstLine;

			BlockFormatInfo newsavedFormat = Block.this.formatInfo;
			Block.this.formatInfo = savedFormat;
			savedFormat = newsavedFormat;

			String newsavedLabel = Block.this.label;
			Block.this.label = savedLabel;
			savedLabel = newsavedLabel;

			List<FieldUpdater> newsavedUpdaters = Block.this.fieldUpdaters;
			Block.this.fieldUpdaters = savedUpdaters;
			savedUpdaters = newsavedUpdaters;
		}

		@Override
		public void undo() {
			// The base class state is restored before this class's own fields are swapped; redo
			// uses the same order.
			super.undo();
			swapState2();
		}

		@Override
		public void redo() {
			super.redo();
			swapState2();
		}

	}

	/**
	 * An edit is recorded only while an active undo manager has a sequence open. It captures the
	 * state at call time, so it must be called before the block is changed.
	 */
	public void saveUndoState2() {
		if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive()) {
			ExtUndoManager.getActiveManager().addEdit(new UndoBlockEdit("Block edit data"));
		}
	}

	public void setCachedFormat(BlockFormatInfo newCachedFormat) {
		cachedFormat = newCachedFormat;
	}

	public BlockFormatInfo getCachedFormat() {
		// A null cache is refilled from the format chain on the next read, so setting it to null
		// forces a recompute.
		if (cachedFormat == null) {
			cachedFormat = resolveFormat();
		}
		return cachedFormat;
	}

	@Override
	public BasicStyle getBaseStyle() {
		// The style sheet of the block's own format, or null when the block has no format.
		if (formatInfo != null) {
			return formatInfo.getStyleSheet();
		} else {
			return null;
		}
	}

	/**
	 * These static accessors give the undo edit access to the private parent and group line
	 * fields; the setters return the value they stored.
	 */
	public static Block getParentOf(Block block) {
		return block.parent;
	}

	public static Line getGroupLineOf(Block block) {
		return block.groupLine;
	}

	public static Block setParentOf(Block block, Block parent) {
		block.parent = parent;
		return parent;
	}

	public static Line setGroupLineOf(Block block, Line groupLine) {
		block.groupLine = groupLine;
		return groupLine;
	}
}
