/*
 * Presents an export outline tree as a six-column grid, acting as its own column model, data
 * model, node icon provider and expansion listener. Rows come from a depth-first walk from root.
 * countRows gives the row count and findRowNode maps a row index back to a node; both descend into
 * a node's children only when its isExpanded() flag is false. Column 0 is an enable checkbox, 1
 * the tree node itself, 2 to 4 the section, element and tag names, and 5 a clear checkbox;
 * getCellValue, isCellEditable and setCellValue all switch on these indexes. Toggling a node
 * through the node editor flips that flag and refreshes the grid, and a disabled node greys and
 * locks the rows of its descendants.
 */
package com.selsaza.psnext.importexport;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentEvent;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentListener;
import com.selsaza.psnext.spreadsheet.OutlineNodeEditor;
import com.selsaza.psnext.spreadsheet.OutlineNodeIconProvider;
import com.selsaza.psnext.spreadsheet.OutlineNodeRenderer;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.MutableOutlineNode;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.util.ResourceBundle;

import javax.swing.Icon;

public class XMLExportGrid extends PopupMenuGrid
	implements OutlineAdjustmentListener, OutlineNodeIconProvider, GridColumnModel, GridSelectionListener, GridDataModel {

	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("importexport.XMLExportGrid");
	/**
	 * Header text and help for the six columns, indexed by column number; getNumColumns and the
	 * width array rely on the same count.
	 */
	private static final GridColHeaderInfo headerInfos[] = new GridColHeaderInfo[6];
	static {
		headerInfos[0] = new GridColHeaderInfo(bundle, "BlankCol");
		headerInfos[1] = new GridColHeaderInfo(bundle, "Node");
		headerInfos[2] = new GridColHeaderInfo(bundle, "Section_Name");
		headerInfos[3] = new GridColHeaderInfo(bundle, "Element_Name");
		headerInfos[4] = new GridColHeaderInfo(bundle, "Tag_Name");
		headerInfos[5] = new GridColHeaderInfo(bundle, "Clear");
	}

	public OutlineNodeRenderer nodeRenderer;
	public OutlineNodeEditor nodeEditor;
	private Icon blockIcon = null;
	private Icon lineIcon = null;
	private Icon cellIcon = null;
	private Icon plusIcon;
	private Icon minusIcon;
	/**
	 * One width per column, each starting at 30; moveColumn overwrites an entry.
	 */
	public int columnWidths[];
	/**
	 * When false, only the node column accepts edits and every row gets a tinted background.
	 */
	public boolean editable = true;
	/**
	 * When non-zero, each root given to the constructor or to setRoot is first narrowed through
	 * ExportXML.PSNextSection.create.
	 */
	public long sectionId = 0;
	public OutlineNode root;

	public XMLExportGrid(OutlineNode root, boolean editable, long sectionId) {
		super(null, null, null, false, true);
columnWidths = new int[6];
for (int i=0; i<6; i++) {
	columnWidths[i] = 30;
}
		this.editable = editable;
		this.sectionId = sectionId;
		if (sectionId != 0) {
			this.root = ExportXML.PSNextSection.create(root, sectionId);
		}
		else {
			this.root = root;
		}

		setColumnModel(this);
		setDataModel(this);

		nodeRenderer = new OutlineNodeRenderer(new GridCellLabelRenderer());
		nodeRenderer.getNodePanel().setIconProvider((OutlineNodeIconProvider)this);

		setFrozenRows(0);
		// Keeps the enable and node columns fixed while the other columns scroll.
		setFrozenColumns(2);

		nodeEditor = new OutlineNodeEditor(new GridCellTextEditor());
		nodeEditor.addAdjustmentListener(this);
		// Text editing is off, but the editor still fires adjustment events, which
		// adjustmentChanged turns into expand and collapse toggles.
		nodeEditor.setEditingDisabled(true);

		blockIcon = ImageUtil.loadIcon("block.png");
		lineIcon = ImageUtil.loadIcon("line.png");
		cellIcon = ImageUtil.loadIcon("cell.png");
		plusIcon = ImageUtil.loadIcon("plussignwhite.gif");
		minusIcon = ImageUtil.loadIcon("minussignwhite.gif");

		addSelectionListener((GridSelectionListener)this);
	}

	/**
	 * Set the root node of this grid.
	 */
	public void setRoot(OutlineNode root) {
		if (sectionId != 0) {
			this.root = ExportXML.PSNextSection.create(root, sectionId);
		}
		else {
			this.root = root;
		}
		// The new root can change both the row count and the contents, so the cells are refreshed.
		refreshCells(-1, -1, -1, -1);
	}

	/**
	 * When the selection changes this method is called.
	 */
	@Override
	public void onSelectionChanged(GridSelectionEvent event) {
	}

	@Override
	public GridCellEditor getCellEditor(int row, int col, Object value) {
		// Only the node column gets the outline editor, loaded with the cell's node; every other
		// column uses the inherited editor.
		switch (col) {
			case 1: // node, tree node
				nodeEditor.setNodeValue(value);
				return nodeEditor;
		}
		return super.getCellEditor(row, col, value);
	}

	@Override
	public boolean isColumnVisible(int col) {
		return true;
	}

	@Override
	public void moveColumn(int col, int width) {
		// Stores a width for the column, not a new position; indexes outside 0 to 5 are ignored.
		if (col >= 0 && col < 6) {
			columnWidths[col] = width;
		}
	}

	@Override
	public int getColumnWidth(int col) {
		// Column -1 gets zero width, columns 0 to 5 their stored width, and any higher index 20.
		if (col == -1) {
			return 0;
		}

		if (col < 6) {
			return columnWidths[col];
		}

		return 20;
	}

	@Override
	public boolean isResizable() {
		return false;
	}

	@Override
	public GridCellRenderer getCellRenderer(int row, int col, Object value) {
		if (col == 1) {
			nodeRenderer.getNodePanel().setNode(value);
			return nodeRenderer;
		}
		return super.getCellRenderer(row, col, value);
	}

	@Override
	public void configureRenderer(int row, int col, GridCellRendererInfo info) {
		super.configureRenderer(row, col, info);

		// Grey out disabled nodes.
		XMLExportNode node = (XMLExportNode)nodeAt(row);
		boolean enabled = true;
		if (node != null) {
			enabled = node.isEnabled();
		}

		// Get the parents of each element and if any are disabled then
		// grey out the element.
		if (node != null && editable) {
			node = (XMLExportNode)node.getParent2();
		}
		boolean parentEnabled = true;
		// Row -1 skips the walk, so it is never greyed by ancestors.
		if (row != -1) {
			while (node != null && parentEnabled) {
				parentEnabled = node.isEnabled();
				node = (XMLExportNode)node.getParent2();
			}
		}

		if (!editable && row != -1) {
			info.setBackground(new Color(195,222,255));
		}

		// In an editable grid, a node's own disabled state greys every column except the checkbox;
		// a disabled ancestor greys them all.
		if (!parentEnabled || (!enabled && col != 0)) {
			info.setForeground(new Color(144,144,144));
		}
	}

	@Override
	public void adjustmentChanged(OutlineAdjustmentEvent evt) {
		Object obj = evt.getSource();
		if (obj instanceof MutableOutlineNode) {
			MutableOutlineNode node = (MutableOutlineNode)obj;
			// The event source is the node. Flipping its flag changes which rows exist, so the
			// whole grid is refreshed.
			node.setExpanded(!node.isExpanded());
			refreshCells(-1, -1, -1, -1);
		}
	}

	@Override
	public boolean hasIcons() {
		return true;
	}

	@Override
	public Icon getIcon4(Object obj) {
		// Every node with a parent gets the plus icon here and the minus icon in getCollapsedIcon;
		// the root gets neither.
		if (((OutlineNode)obj).getParent2() != null) {
			return plusIcon;
		}
		return null;
	}

	@Override
	public Icon getCollapsedIcon(Object obj) {
		if (((OutlineNode)obj).getParent2() != null) {
			return minusIcon;
		}
		return null;
	}

	@Override
	public Icon getExpandedIcon(Object obj) {
		// Picks a type icon: the node's own icon if it provides one, the line icon for a group
		// section with children, the block icon for any other section, and the cell icon for
		// everything else.
		if (obj != null) {
			if (obj instanceof IconProvider) {
				return ((IconProvider)obj).getIcon();
			}
			else if (obj instanceof XMLExportSection) {
				if (((OutlineNode)obj).hasChildren()) {
					if (((XMLExportSection)obj).isGroup()) {
						return lineIcon;
					}
					else {
						return blockIcon;
					}
				}
				else {
						return blockIcon;
				}
			}
			return cellIcon;
		}

		return null;
	}

	/**
	 * Counts the node plus, when its isExpanded() flag is false, every row of each child,
	 * recursively. Example: a root with the flag false and two leaf children gives 1 + 1 + 1 = 3;
	 * with the flag true it gives 1.
	 */
	public static int countRows(OutlineNode node) {
		int count = 1;
		if (node.hasChildren() && !node.isExpanded()) {
			ExtIterator iter = node.getChildren();
			iter.reset();
			while (iter.hasNext()) {
				OutlineNode child = (OutlineNode)iter.next();
				count += countRows(child);
			}
		}
		return count;
	}

	/**
	 * Return the number of rows in this grid.
	 */
	@Override
	public int getNumRows() {
		// With no root set, the grid has no rows.
		if (root != null) {
			return countRows(root);
		}
		else {
			return 0;
		}
	}

	/**
	 * Indicate whether this cell is editable.
	 * @return True if editable.
	 */
	@Override
	public boolean isCellEditable(int row, int col) {
		XMLExportNode node = (XMLExportNode)nodeAt(row);

		// The node column stays editable even in a read-only grid, so its editor can still expand
		// and collapse rows.
		if (col == 1) {
			return true;
		}
		if (!editable) {
			return false;
		}
		// Row 0 is the root, whose enable cell getCellValue leaves blank.
		if (row == 0 && col == 0) {
			return false;
		}

		// Grey out disabled nodes.
		XMLExportNode pnode = node;
		// For column 0 the node's own state is skipped, so a disabled node can be re-enabled.
		// Every other column is locked by a disabled node or by any disabled ancestor.
		if (col == 0) {
			pnode = (XMLExportNode)pnode.getParent2();
		}
		while (pnode != null) {
			if (!pnode.isEnabled()) {
				return false;
			}
			pnode = (XMLExportNode)pnode.getParent2();
		}

		switch (col) {
			case 0: // Enabled
				return true;

			case 1: // node
				return true;

			case 2: // Section name
				// Only non-group sections have an editable section name, which matches what
				// getCellValue shows.
				return node.isSection() && !node.isGroup();

			case 3: // element name
				// Editable only where the node reports a non-empty element name.
				return node.getElementName().length() != 0;

			case 4: // tag name
				return !node.isSection(); // leaf node

			case 5: // clear
				return !node.isSection();

			default:
				return false;
		}
	}

	@Override
	public boolean clear(int row, int col) {
		return false;
	}

	@Override
	public int getNumColumns() {
		return 6;
	}

	@Override
	public Object getRowHeaderValue(int row) {
		return "";
	}

	@Override
	public Object getColumnHeaderValue(int col) {
		if (col >= 0 && col < getNumColumns()) {
			return headerInfos[col].text;
		}
		return "";
	}

	@Override
	public HelpInfo getColumnHeaderHelpInfo(int col) {
		if (col >= 0 && col < getNumColumns()) {
			return new HelpInfo(headerInfos[col]);
		}
		return null;
	}

	public OutlineNode nodeAt(int rowIndex) {
		// findRowNode returns either the node at the row or an Integer. An Integer means the row
		// lies past the last node, so null is returned.
		Object result = findRowNode(rowIndex, 0, root);
		if (result instanceof OutlineNode) {
			return (OutlineNode)result;
		}
		return null;
	}

	/**
	 * Walks the outline depth-first, numbering start as startIndex and its shown descendants after
	 * it. It returns the node once targetIndex is reached, or else an Integer holding the next
	 * free index after this subtree, which numbers the next sibling. Example: root at 0 with two
	 * shown leaves and target 2. The first leaf is numbered 1 and returns Integer 2; the second
	 * leaf is numbered 2 and is returned.
	 */
	private static Object findRowNode(int targetIndex, int startIndex, OutlineNode start) {
		if (targetIndex == startIndex || start == null) {
			return start;
		}

		int index = startIndex + 1;
		// Children are walked under the same isExpanded() test as countRows, so row numbering and
		// row count agree.
		if (start.hasChildren() && !start.isExpanded()) {
			ExtIterator iter = start.getChildren();
			iter.reset();
			while (iter.hasNext()) {
				OutlineNode child = (OutlineNode)iter.next();
				Object result = findRowNode(targetIndex, index, child);
				if (!(result instanceof Integer))
					return result;
				index = ((Integer)result).intValue();
			}
		}
		return new Integer(index);
	}

	@Override
	public Object getCellValue(int row, int col) {
		XMLExportNode node = (XMLExportNode)nodeAt(row);
		switch (col) {
			case 0: // Enabled column
				// Always blank for the top level table name.
				if (row == 0) {
					return "";
				}
				boolean enabled = true;
				// The box is ticked only if the node and every ancestor are enabled.
				XMLExportNode enx = node;
				while (enx != null) {
					if (!enx.isEnabled()) {
						enabled = false;
						break;
					}
					else {
						enx = (XMLExportNode)enx.getParent2();
					}
				}

				return new Boolean(enabled);

			case 1: // Node
				return node;

			case 2: // Section name
				// Group sections and leaves show a blank section name.
				if ((node.isSection() && !node.isGroup())) {
					return node.getDisplayName();
				}
				return "";

			case 3: // Element name
				return node.getElementName();

			case 4: // Tag Name
				if (!node.isSection()) { // leaf node
					return node.getDisplayName();
				}
				else { // A link node
					return "";
				}

			case 5: // Clear
				if (!node.isSection()) { // leaf node
					return new Boolean(node.isClear());
				}
				else { // A link node
					return "";
				}

			default:
				return "";
		}
	}

	@Override
	public boolean setCellValue(Object value, int row, int col) {
		// A read-only grid rejects every edit.
		if (!editable) {
			return false;
		}
		XMLExportNode node = (XMLExportNode)nodeAt(row);

		switch (col) {
			case 0: // enable column
				if (value instanceof Boolean) {
					boolean enabled = ((Boolean)value).booleanValue();
					if (enabled != node.isEnabled()) {

						// If this is a group then disable/enable all child link nodes.
						if (node.isGroup()) {
							ExtIterator iter = node.getChildren();
							iter.reset();
							while (iter.hasNext()) {
								XMLExportNode child = (XMLExportNode)iter.next();
								// Only direct children change; deeper nodes keep their own flags
								// and are greyed through their ancestors instead.
								child.setEnabled(enabled);
							}
						}

						node.setEnabled(enabled);
						// Refreshes cells so the greying of rows below this one follows the new
						// state.
						refreshCells(row, 1, -1, -1);
					}
				}
				// Columns 0 and 5 reach the final return false even after changing the node.
				break;

			case 1: // node
				return false;

			case 2: // Section name
				if (node.isSection()) {
					// A section takes the new name only if Util.isValidName accepts it; otherwise
					// nothing changes and false is returned.
					if (Util.isValidName(value.toString())) {
						node.setDisplayName(value.toString());
						return true;
					}
					return false;
				}
				break;

			case 3: // Element name
				if (node.isSection()) {
					if (Util.isValidName(value.toString())) {
						node.setElementName(value.toString());
						return true;
					}
					return false;
				}
				break;

			case 4: // Tag Name
				if (!node.isSection()) { // leaf node
					// Nodes whose text is not editable take any value; all other leaves must pass
					// Util.isValidName.
					if (!node.isTextEditable() || Util.isValidName(value.toString())) {
						node.setDisplayName(value.toString());
						return true;
					}
					return false;
				}
				break;

			case 5: // Clear
				if (value instanceof Boolean) {
					node.setClear(((Boolean)value).booleanValue());
				}
				break;
		}
		return false;
	}
}
