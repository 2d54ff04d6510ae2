package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.framework.BasicStyle;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StyleSheet;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.projectplanner.ExpressionEditDialog;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.LocalizableProvider;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.undo.UndoObjectEdit;
import com.selsaza.psnext.undo.UndoVector;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.MutableOutlineNode;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.tree.TreeNode;

/**
 * A line in a report, consiting of a number of cells and specifying a block.
 */
public class Line
        implements Report.TextBlockElement, javax.swing.tree.TreeNode, MutableOutlineNode, java.io.Externalizable, UndoObjectEdit.ObjectChanger, StyleSheet.StyleSheetProvider, ItemReferencer, LocalizableProvider {

    private UndoVector cells;
    /**
     * Values: below 0 means the span must still be resolved from the header block (see
     * getHeaderSpan), 0 means the line is not a header or footer, and 999 stands for an unlimited
     * span. setHeaderSpan and setFooterSpan turn a requested 0 into 999, so only clearHeader and
     * clearFooter store 0.
     */
    private int headerSpan, footerSpan; // -1 means header not yet computed, 0 means no header. 999 means unlimited.
    /* The enclosing block */
    public Block block = null;

    /* The line this line refers to, if any */
    private Line parentLine = null;
    private boolean expanded; // Trid group line state
    private boolean cumulative = true;
    public boolean enabled = true;
    public boolean pageBreak, // Apply a page break after a occurrence of this line
            pageBreakFilterEnabled; // If true, then only put a page break if this line is filtered
    public boolean repeated; // With pageBreak: break after every occurrence, the first one included
    public double height = -1; // Row height in inches; negative: the row is sized to its content
    public com.selsaza.psnext.fieldengine.Field pageBreakFilter; // The filter for page breaks
    public String label;
    public transient Object cachedValue = null;
    // ----------------------------------------------------------------------
    // Cache stuff

    public transient boolean visible = true; // Used in the Line outline UI
    /** Set while the report iterator looks ahead past a collapsible line. */
    public transient boolean hidden = false;

    /* When processing groupings resulting in headers/footers, 
     * these are used to record the object that was last referenced, 
     * and the objects that we have seen. */
    public transient Object lastReferenced = null;
    public transient LinkedList visitedObjects = null;
    public transient LinkedList referenceList = null;

    public transient boolean trackingEnabled = true, referenceLocked = false;

    // During loop execution, these are the object that we are referencing
    public transient WorkSchedule workSchedule = null;
    public transient Slot slot = null;
    public LineFormatInfo formatInfo = null;
    public double cachedMaxValue = -1;

    // ----------------------------------------------------------------------
    // Constructors

    public Line() {
    }

    public Line(int idxCount) {
        this(new Vector(0, 5), idxCount, (Line) null);
    }

    public Line(Vector fields, int cells) {
        this(fields, cells, (Line) null);
    }

    public Line(Vector cells, int aheadOfHeader, Line referenceLine) {
        setBlock((Block) null);
        this.cells = new UndoVector();
        this.cells.setItems(cells);
        headerSpan = aheadOfHeader;
        parentLine = referenceLine;
        formatInfo = null;
        label = "";
    }

    /**
     * Deep clone <code>source</code>
     */
    public Line(Line source) {
        // The copy gets its own format info, and each cell is duplicated and reparented to the
        // copy.
        formatInfo = new LineFormatInfo(source.formatInfo);
        label = source.label;
        cells = new UndoVector(source.cells.size());
        for (int i = 0; i < source.cells.size(); i++) {
            Cell cellCopy = ((Cell) source.cells.elementAt(i)).duplicate();
            cells.append(cellCopy);
            cellCopy.setParentNode(this);
        }
        headerSpan = source.headerSpan;
        footerSpan = source.footerSpan;
        expanded = source.expanded;
        cumulative = source.cumulative;
        pageBreak = source.pageBreak;
        // The filter-enabled flag and the filter are copied only when the source has page breaks
        // on; otherwise they keep their defaults.
        if (pageBreak) {
            pageBreakFilterEnabled = source.pageBreakFilterEnabled;
            if (source.pageBreakFilter == null) {
                pageBreakFilter = null;
            } else if (source.pageBreakFilter.getFieldId() != -98) {
                pageBreakFilter = source.pageBreakFilter;
            } else {
                pageBreakFilter = source.pageBreakFilter;
                Sandbox cachedSandbox = Util.getCachedSandbox();
                ExpressionField f = new ExpressionField(cachedSandbox, pageBreakFilter.getProviderId(), -98,
                        2, FieldDataOperator.getParentOperator());
                f.copyFrom((ExpressionField) pageBreakFilter);
                pageBreakFilter = f;
            }
        }
        visible = source.visible;
    }

    /**
     * Builds the concrete line for one loop occurrence. The format info and the page break filter
     * are shared with the template line, not copied.
     */
    public Line(Sandbox cachedSandbox, Block newParent, TimeZone tz, Line line, Slot slot, TimeScale concreteScale,
                WorkSchedule ws, FieldFormat fFormat, Line newReferenceLine) {
        block = newParent;
        cumulative = line.cumulative;
        // The reference line is only linked when the template was a header or already referenced
        // another line.
        if (line.parentLine != null || line.isHeader()) {
            parentLine = newReferenceLine;
        }
        expanded = line.expanded;
        formatInfo = line.formatInfo;
        label = line.label;
        if (headerSpan == 0) {
            copyFrom(cachedSandbox, tz, line, slot, concreteScale, ws, fFormat);
        }
        pageBreak = line.pageBreak;
        pageBreakFilterEnabled = line.pageBreakFilterEnabled;
        pageBreakFilter = line.pageBreakFilter; // filter can be shared
    }

    /**
     * Result is cached in cachedMaxValue: -1 means not computed yet, and -2 means no flagged,
     * non-fixed-width cell had a non-negative width. The cache is never reset here, so later cell
     * changes are not reflected.
     */
    public double getMaxCellValue() {
        if (cachedMaxValue == -1) {
            Vector lineCells = cells.getItems();
            for (int i = 0; i < lineCells.size(); i++) {
                Cell cell = (Cell) lineCells.elementAt(i);
                if (cell.isFlagged() && !cell.isFixedWidth()) {
                    double w = cell.getFixedWidth();
                    if (w > cachedMaxValue) {
                        cachedMaxValue = w;
                    }
                }
            }
            if (cachedMaxValue < 0) {
                cachedMaxValue = -2;
            }
        }
        return cachedMaxValue;
    }

    public void copyFrom(Sandbox cachedSandbox, TimeZone tz, Line line, Slot slot, TimeScale concreteScale,
                         WorkSchedule ws, FieldFormat loopFieldFormat) {
        workSchedule = ws;
        this.slot = slot;
        cells = new UndoVector(line.cells.size());
        for (int i = 0; i < line.cells.size(); i++) {
            Cell cell = (Cell) line.cells.elementAt(i);
            // Time-distributed cells are only expanded when a loop slot is given; without a slot
            // they are copied one for one in the else branch.
            if (slot != null && cell.isTimeDistributed()) {

                // Combine all adjecent time fields. These get distributed over
                // one slot.
                int endCellIndex = i + 1;
                while (endCellIndex < line.cells.size() && line.cells.elementAt(endCellIndex) instanceof Cell
                        && ((Cell) line.cells.elementAt(endCellIndex)).isTimeDistributed()) {
                    endCellIndex++;
                }

                // The walk starts at the slot start rounded down to the scale unit, so the first
                // computed slot may begin before the loop slot and is clipped below.
                PlainDate tpd = new PlainDate(tz, slot.getStart());
                concreteScale.floor(tpd);
                PlainDate startDate = new PlainDate(tpd);

                // Loop over the time slots
                Slot cs;
                do {

                    // Each pass yields the next scale slot; the do-while ends once a slot reaches
                    // the loop slot's end, so every cell in the run is emitted once per scale
                    // slot, and at least once.
                    cs = Report.computeSlot(tpd, startDate, concreteScale, ws);

                    // In case this cell is part of a loop, we want the text to
                    // start and end at the
                    // right time, so we adjust the computed slot to fit in
                    // thwe loop slot.
                    if (cs.getStart() < slot.getStart()) {
                        if (cs.getEnd() > slot.getEnd()) {
                            cs = new Slot(slot.getStart(), slot.getEnd());
                        } else {
                            cs = new Slot(slot.getStart(), cs.getEnd());
                        }
                    } else {
                        if (cs.getEnd() > slot.getEnd()) {
                            cs = new Slot(cs.getStart(), slot.getEnd());
                        }
                    }

                    // Reset for each time slot so that header cells are never merged across two
                    // slots.
                    Cell pendingTimeHeader = null;

                    for (int idx = i; idx < endCellIndex; idx++) {
                        Cell timeCell = (Cell) line.cells.elementAt(idx);

                        Cell newCell;
                        // Sequential time header cells are folded into one cell
                        // spanning their columns.
                        if (timeCell.field != null && timeCell.field.getFieldId() == -13) {
                            if (pendingTimeHeader == null ||
                                    pendingTimeHeader.field.getFieldId() != -13) {
                                pendingTimeHeader = timeCell.copyCell(true);
                                newCell = pendingTimeHeader;
                            } else {
                                // A span of 0 or less counts as one column, so merging two plain
                                // header cells gives a span of 2, and a third gives 3. The merged
                                // cell is not added again.
                                pendingTimeHeader.formatInfo.span =
                                        Math.max(pendingTimeHeader.formatInfo.span, 1) +
                                                Math.max(timeCell.formatInfo.span, 1);
                                continue;
                            }
                        } else {
                            pendingTimeHeader = null;
                            newCell = timeCell.copyCell(true);
                        }

                        newCell.setSlot(cs);
                        newCell.applyFormatToField(loopFieldFormat);
                        cells.append(newCell);
                        newCell.setParentNode(this);
                    }

                } while (cs.getEnd() < slot.getEnd());

                // The loop increment moves on to endCellIndex
                i = endCellIndex - 1;
            } else {
                Cell newCell = cell.copyCell(true);
                // A copied cell with field id -96 has its field replaced by the enclosing block's
                // group field, so the block must be set before copyFrom is called.
                if (newCell.field != null && newCell.field.getFieldId() == -96) {
                    newCell.replaceField(getBlock().getGroupField());
                }
                cells.append(newCell);
                newCell.setParentNode(this);
            }

        }

        // The header span is taken from the source only after all cells are copied.
        headerSpan = line.headerSpan;
    }

    /** The row height in inches; negative when the row is sized to its content. */
    public double getHeight() {
        return height;
    }

    /**
     * @return the filter, or null
     */
    public ExpressionField getPageBreakFilter() {
        return (ExpressionField) pageBreakFilter;
    }

    /** Makes this a header line labelled with the definition of the block it heads. */
    public void applyDefinition(String definition) {
        setText(definition);
    }

    @Override
    public String getText() {
        return label;
    }

    @Override
    public void setText(String text) {
        label = text;
    }

    @Override
    public FormatInfo getFormat() {
        return formatInfo;

    }

    @Override
    public void setFormat(FormatInfo fnew, boolean bBackground, boolean bForeground, boolean bBorder, boolean bFont, boolean bAlignment) {
        if (formatInfo == null) {
            formatInfo = new LineFormatInfo(null);
        }
        formatInfo.copyFrom(fnew, bBackground, bForeground, bBorder, bFont, bAlignment);
    }

    @Override
    public int getIndent() {
        return 2;
    }

    @Override
    public void addChild(OutlineNode node) {
        setBlock((Block) node);
    }

    @Override
    public int getChildIndex(int index) {
        return getDepth();
    }

    @Override
    public void setExpanded(boolean yesno) {
        visible = yesno;
    }

    @Override
    public OutlineNode getParent2() {
        return getBlock();
    }

    @Override
    public int getOutlineLevel() {
        return getDepth();
    }

    public int getDepth() {
        int d = 0;
        OutlineNode p = getParent2();
        while (p != null) {
            d++;
            p = p.getParent2();
        }

        return d;
    }

    @Override
    public boolean isExpanded() {
        return visible;
    }

    @Override
    public boolean hasChildren() {
        return !cells.isEmpty();
    }

    @Override
    public com.selsaza.psnext.util.ExtIterator getChildren() {
        return new CollectionExtIterator(cells.getItems());
    }

    /*****************************************************************
     * External support
     */
    public static final long serialVersionUID = 5333067368088586410L;

    @Override
    public void writeExternal(java.io.ObjectOutput out) throws IOException {
        // The version number written first decides the layout readExternal expects: 5 adds the
        // label at the end, and 4 is used when the label is empty, so an empty label is never
        // written and reads back as "".
        int version = label.length() > 0 ? 5 : 4;
        out.writeInt(version);
        out.writeObject(cells.getItems());
        out.writeInt(headerSpan);
        out.writeInt(footerSpan);
        out.writeObject(block);
        out.writeObject(null);
        out.writeObject(parentLine);
        out.writeBoolean(expanded);
        out.writeBoolean(cumulative);
        out.writeBoolean(trackingEnabled);
        out.writeObject(formatInfo);
        out.writeBoolean(pageBreak);
        // The filter is wrapped before writing, and readExternal casts what it reads back to
        // ExpressionField.
        out.writeObject(DummyField.wrap(pageBreakFilter));
        out.writeBoolean(pageBreakFilterEnabled);
        if (version > 4) {
            out.writeObject(label);
        }
    }

    @Override
    public void readExternal(java.io.ObjectInput in) throws IOException, ClassNotFoundException {
        // Fields are read in exactly the order writeExternal writes them; the version gates the
        // fields added later, so streams with versions 0 to 5 all still load.
        int version = in.readInt();
        Vector v = (Vector) in.readObject();
        cells = new UndoVector();
        cells.setItems(v);
        headerSpan = in.readInt();
        footerSpan = in.readInt();
        setBlock((Block) in.readObject());
        // A placeholder object always written as null sits in this slot; it is read and dropped to
        // keep later fields aligned.
        in.readObject();
        parentLine = (Line) in.readObject();
        // Streams older than version 1 hold an object here instead of the expanded flag; it is
        // consumed and expanded keeps its default.
        if (version < 1) {
            in.readObject();
        } else {
            expanded = in.readBoolean();
            if (version > 1) {
                cumulative = in.readBoolean();
            }
        }
        trackingEnabled = in.readBoolean();
        Object fi = in.readObject();
        // Older streams may hold a plain FormatInfo here, which is wrapped into a LineFormatInfo
        // so formatInfo always has the line type after loading.
        if (fi instanceof LineFormatInfo) {
            formatInfo = (LineFormatInfo) fi;
        } else {
            formatInfo = new LineFormatInfo((FormatInfo) fi);
        }
        // The page break flag and filter only exist from version 3, and the filter-enabled flag
        // only from version 4; older streams get false for both flags.
        if (version > 2) {
            pageBreak = in.readBoolean();
            pageBreakFilter = (ExpressionField) in.readObject();
        } else {
            pageBreak = false;
        }
        if (version > 3) {
            pageBreakFilterEnabled = in.readBoolean();
        } else {
            pageBreakFilterEnabled = false;
        }
        if (version > 4) {
            label = (String) in.readObject();
        } else {
            label = "";
        }

    }

    /*******************************************************************************************************
     * Some utilities
     */
    /**
     * @return true if this line contains time distributed cells
     */
    public boolean hasTimeDistribution() {
        Vector cellV = cells.getItems();
        for (int i = 0; i < cellV.size(); i++) {
            Cell cell = (Cell) cellV.elementAt(i);
            if (cell.isTimeDistributed()) {
                return true;
            }
        }

        return false;
    }


    /**
     * Return a localized text to represent this line
     */
    @Override
    public String toString() {
        StringBuffer str = new StringBuffer();

        boolean containsTime = false;

        // The "Empty" label is prepended, and the header, footer or data description still
        // follows.
        if (cells.size() == 0) {
            str.append(Report.strings.getString("Empty"));
        }

        if (isHeader()) {
            Block block = getHeaderBlock();
            if (block != null) {
                str.append(Report.getLoopLabel(block.loopType,
                        block.getProviderId()));
            }

            str.append(Report.strings.getString("Header"));

            containsTime = hasTimeDistribution();

        } else if (isFooter()) {
            Block block = getFooterBlock();
            if (block != null) {
                str.append(Report.getLoopLabel(block.loopType,
                        block.getProviderId()));
            }

            str.append(Report.strings.getString("Footer"));

            containsTime = hasTimeDistribution();

        } else {

            int dataBlock = -1,
                    summaryBlock = -1;
            boolean bLabelOnly = true;

            Vector v = cells.getItems();
            for (int i = 0; i < v.size(); i++) {
                Cell cell = (Cell) v.elementAt(i);
                if (cell.isTimeDistributed()) {
                    containsTime = true;
                }

                if (cell.isSummary()) {
                    // these cells do not count as data or summary cells
                    continue;
                }

                // A cell with an operator counts as a summary cell, any other as data. The first
                // provider seen is kept; a value equal to the block's own provider gives way to
                // the next cell's provider; two different other providers give -2, meaning mixed.
                if (cell.getOperator() != null) {
                    if (summaryBlock == -1) {
                        summaryBlock = cell.fieldId;
                    } else if (summaryBlock == getBlock().getProviderId()) {
                        summaryBlock = cell.fieldId;
                    } else if (summaryBlock != cell.fieldId) {
                        summaryBlock = -2;
                    }
                } else {
                    if (dataBlock == -1) {
                        dataBlock = cell.fieldId;
                    } else if (dataBlock == getBlock().getProviderId()) {
                        dataBlock = cell.fieldId;
                    } else if (dataBlock != cell.fieldId) {
                        dataBlock = -2;
                    }
                }

                bLabelOnly = false;
            }

            // With no counted cells (empty, or only isSummary cells) the line is described as
            // text; a mixed or unknown provider falls back to the plain "Data" label.
            if (bLabelOnly) {
                str.append(Report.strings.getString("Text"));
            } else if (summaryBlock >= 0) {
                str.append(Report.getGlobalLabel(summaryBlock));
                str.append(Report.strings.getString("Summary"));
            } else if (dataBlock >= 0) {
                str.append(Report.getGlobalLabel(dataBlock));
                str.append(Report.strings.getString("Data"));
            } else {
                str.append(Report.strings.getString("Data"));
            }

        }

        str.append(Report.strings.getString("Line"));

        if (isGroupExpanded()) {
            str.append(Report.strings.getString("ExpandIndicator"));
        }

        if (containsTime) {
            str.append(Report.strings.getString("TimeDistrIndicator"));
        }

        if (pageBreak) {
            str.append(Report.strings.getString("PageBreakIndicator"));
        }

        return str.toString();
    }

    /**
     * Remove a child cell
     */
    public int removeChild(javax.swing.tree.TreeNode cell) {
        int index = getIndex(cell);
        if (index != -1) {
            cells.remove(index);
        }

        return index;
    }

    /**
     * Replace any use of "oldField" in cell by "newField". If newField is null, the cells are marked
     * as undefined (-2).
     */
    public void replaceField(Field oldField, Field newField) {
        for (int i = 0; i < cells.size(); i++) {
            Cell cell = (Cell) cells.get(i);
            if (cell.getField() != null) {
                if (cell.getField().getFieldId() == oldField.getFieldId() &&
                        cell.getField().getProviderId() == oldField.getProviderId()) {
                    cell.replaceField(newField);
                }
            } else if (cell.fieldId == -2) {
                cell.replaceField(newField);
            }

            // A null newField marks every cell of the line with provider -2, whether or not it
            // matched.
            if (newField == null) {
                cell.fieldId = -2;
            }
        }
    }

    /**
     * Returns the Cell at the same position as <code>headercell</code> in the previous
     * line. If this is not necessarily a corresponding line above, return null.
     */
    public Cell getCorrespondingCell(Cell headercell) // Find the cell that we would go along with for the header
    {
        Cell foundheadercell = null;

        Line headerline = getPreviousLine();

        if (headerline != null) {
            // The cell position is used as the index into the header line; findPreviousLine only
            // returns a header with the same number of cells, so the index is in range.
            int hci = getCells().indexOf(headercell);
            if (hci != -1) {
                foundheadercell = (Cell) headerline.getCells().get(hci);
            }
        }

        return foundheadercell;
    }

    /**
     * Returns the header line directly above this line's block if it has the same number of cells.
     * If nothing is found, return null.
     */
    public Line getPreviousLine() {
        return findPreviousLine(false);
    }

    /**
     * Returns the line above in the same block iff that line is a header and
     * has the same number of cells, or <parm>force</parm> is true.
     * If nothing is found, return null.
     */

    public Line findPreviousLine(boolean force) {
        // Returns a line only when this line is first in its block and the node just before that
        // block in its parent is a header line; in every other case it returns null. The block
        // must be set and have at least one child.
        Line previousLine = null;
        Block iblock = getBlock();

        // We're the first line in the block
        if (iblock.getChildList().get(0) == this) {
            // Get the parent block
            Block parentBlock = iblock.getParentBlock();

            // Get the block index
            int b_index = -1;

            if (parentBlock != null) {
                b_index = parentBlock.getChildList().indexOf(iblock);

                if (b_index > 0) {
                    Object pln = parentBlock.getChildList().get(b_index - 1); // The node above

                    if (pln instanceof Line) {
                        Line line = (Line) pln;
                        if (line.isHeader() &&
                                (force || line.cells.size() == this.cells.size())) {
                            previousLine = line;
                        }
                    }
                }
            }
        }

        return previousLine;
    }

    /**
     * Set this line's cells
     */
    public void setCells(Vector v) {
        // The given vector becomes the cell list itself, and every cell is reparented to this
        // line.
        cells = new UndoVector();
        cells.setItems(v);

        // Set the parents
        if (cells != null) {
            for (int i = 0; i < cells.size(); i++) {
                ((Cell) cells.get(i)).setParentNode(this);
            }
        }
    }

    /**
     * Get the enclosing block
     */
    public Block getBlock() {
        return block;
    }

    /**
     * Construct and return a Block format info, that is the effective format of this block, and all parents.
     */
    public BlockFormatInfo getBlockFormatInfo() {
        // Return a format info for the line itself.
        BlockFormatInfo fa = new BlockFormatInfo(formatInfo);

        // Merge it with all parent blocks
        getBlock().mergeFormatInto(fa);

        return fa;
    }

    @Override
    public BasicStyle getBaseStyle() {
        return formatInfo != null ? formatInfo.getStyleSheet() : null;
    }

    /**
     * Let the block apply its format to a renderer
     */
    public void applyRendererInfo(GridCellRendererInfo info) {
        // When the line has no header format of its own, the header colours of the nearest
        // enclosing block that has one are applied; if none has one, the renderer is left
        // unchanged.
        if (formatInfo == null || !formatInfo.colorsSet) {
            // Use the first enclosing block with an assigned header format
            Block b = getBlock();
            while (b != null) {
                if (b.getCachedFormat().colorsSet) {
                    info.setBackground(b.getCachedFormat().background);
                    info.setForeground(b.getCachedFormat().foreground);
                    return;
                }

                b = b.getParentBlock();
            }
        }
    }

    /**
     * Create a cell in this line for the chosen constant field, field or other object.
     * Returns null if nothing was created.
     */
    public Cell createCell(JDialog uiParent, Sandbox cachedSandbox, Object d, FieldDataOperator op, MasterReport rpt, ReportComponent theForm) {
        // Constant fields create special cells by field id; other fields make a field cell; any
        // other object becomes a text cell from its toString. Null is returned when no cell was
        // made or an edit dialog was cancelled.
        if (d instanceof ConstantField) {

            Cell cc = null;
            switch (((ConstantField) d).getFieldId()) {
                case -99:

                    cc = new Cell("");
                    break;

                case -12:

                    cc = new ConditionalCell(new Cell(Cell.createExpressionField(cachedSandbox, getBlock().getProviderId(),
                            Report.strings.getString("DefaultFormulaText")), false));
                    cc.fieldId = getBlock().getProviderId();
                    break;

                case -13:

                    return TimeHeaderCell.createCell(cachedSandbox);

                case -14:

                    return FieldNameField.createCell(cachedSandbox, (Field) null);
            }

            if (cc != null) {
                // If our parent might have something, then let the user pick a parametric
                // field operator
                Cell prevCell = null;
                // With a header line above, the edit dialog gets a scratch cell whose chosen field
                // becomes the new cell's parametric field.
                if (getPreviousLine() != null) {
                    prevCell = new Cell("");
                }
                if (cc.editCell(uiParent, cachedSandbox, this, prevCell, theForm)) {
                    if (prevCell != null) {
                        cc.parametricField = prevCell.getField();
                    }

                    return cc;

                }
            }
        } else if (d instanceof Field) {
            Field choice = (Field) d;
            if (choice.getFieldId() == -99) {
                return new Cell(choice.getFieldData().toString());
            } else if (choice.getFieldId() == -98) {
                ExpressionField ef = Cell.createExpressionField(cachedSandbox, choice.getProviderId(), "");
                ef.setDefaultText("");

                // Ids -99 and -98 are handled before the generic case: -99 makes a text cell from
                // the field data, and -98 opens an editor on a new expression and only makes a
                // cell if it is confirmed.
                ExpressionEditDialog eed = new ExpressionEditDialog(cachedSandbox,
                        rpt.fieldListFor(cachedSandbox, ef.getProviderId()),
                        ef,
                        false, false, null);
                eed.show();
                if (eed.isConfirmed()) {
                    return new Cell(ef, op);
                }
            } else {
                return new Cell(choice, op);
            }
        } else {
            return new Cell(d.toString());
        }
        return null;
    }

    /**
     * Record a reference to the given object while tracking is enabled
     */
    public void addReference(Object ref) {
        // The list keeps each object once and is only created on the first reference.
        if (trackingEnabled) {
            if (referenceList == null) {
                referenceList = new LinkedList();
            }
            if (referenceList.indexOf(ref) == -1) {
                referenceList.add(ref);
            } else {
                trackingEnabled = true;
            }
        }
    }

    /**
     * Undoable line edit
     */
    class UndoLineEdit extends ExtUndo {
        public int headerSpan, footerSpan;
        public boolean expanded, cumulative, trackingEnabled, pageBreak, pageBreakFilterEnabled;
        public Block block;
        public Line parentLine;
        public LineFormatInfo formatInfo;
        public String label;
        public Field pageBreakFilter;
        public Vector cells;

        public UndoLineEdit(String text) {
            super(text);
            headerSpan = getHeaderSpanOf(Line.this);
            footerSpan = getFooterSpanOf(Line.this);
            expanded = isExpandedOf(Line.this);
            cumulative = isCumulativeOf(Line.this);
            trackingEnabled = Line.this.trackingEnabled;
            pageBreak = Line.this.pageBreak;
            pageBreakFilterEnabled = Line.this.pageBreakFilterEnabled;
            block = Line.this.block;
            parentLine = getParentLineOf(Line.this);
            formatInfo = Line.this.formatInfo;
            label = Line.this.label;
            pageBreakFilter = Line.this.pageBreakFilter;
            // Only the cell vector reference is kept; the cells themselves are not copied.
            cells = getCellsOf(Line.this).getItems();
        }

        private void swapState() {
            int th = getHeaderSpanOf(Line.this);
            setHeaderSpanOf(Line.this, headerSpan);
            headerSpan = th;

            th = getFooterSpanOf(Line.this);
            setFooterSpanOf(Line.this, footerSpan);
            footerSpan = th;

            boolean b = isExpandedOf(Line.this);
            setExpandedOf(Line.this, expanded);
            expanded = b;

            b = isCumulativeOf(Line.this);
            setCumulativeOf(Line.this, cumulative);
            cumulative = b;

            b = trackingEnabled;
            trackingEnabled = Line.this.trackingEnabled;
            Line.this.trackingEnabled = b;

            b = pageBreak;
            pageBreak = Line.this.pageBreak;
            Line.this.pageBreak = b;

            b = pageBreakFilterEnabled;
            pageBreakFilterEnabled = Line.this.pageBreakFilterEnabled;
            Line.this.pageBreakFilterEnabled = b;

            Block tb = block;
            block = Line.this.block;
            Line.this.block = tb;

            Line tl = parentLine;
            parentLine = getParentLineOf(Line.this);
            setParentLineOf(Line.this, tl);

            LineFormatInfo tf = formatInfo;
            formatInfo = Line.this.formatInfo;
            Line.this.formatInfo = tf;

            String ts = label;
            label = Line.this.label;
            Line.this.label = ts;

            Field tef = pageBreakFilter;
            pageBreakFilter = (ExpressionField) Line.this.pageBreakFilter;
            Line.this.pageBreakFilter = tef;

            Vector tv = cells;
            cells = getCellsOf(Line.this).getItems();
            getCellsOf(Line.this).setItems(tv);
        }

        @Override
        public void undo() {
            // The base undo runs before the state swap.
            super.undo();
            swapState();
        }

        @Override
        public void redo() {
            super.redo();
            swapState();
        }
    }

    /**
     * Every cell records an undo, gets the new depth plus one as its ordinal, and is reparented to
     * this line. The cell list may still be null while a constructor runs.
     */
    public void setBlock(Block block) {
        this.block = block;

        // Set block in children
        if (cells != null) {
            int dp = getDepth() + 1;
            for (int i = 0; i < cells.size(); i++) {
                Cell cell = (Cell) cells.get(i);
                cell.recordUndo();
                cell.setOrdinal(dp);
                cell.setParentNode(this);
            }
        }
    }

    /**
     * If this is a tree/outline line, then attach the given block as a child of this line
     */
    public void attachToBlock(Block block) {
        block.setGroupLine(this);
        expanded = true;
    }

    public boolean isGroupExpanded() {
        return expanded;
    }

    public void setCumulative(boolean r) {
        cumulative = r;
    }

    public boolean isCumulative() {
        return cumulative;
    }

    /**
     * Sets expanded to true only when b is true and at least one node follows this line in its
     * block; every block found after the line gets this line as its group line. Visited objects
     * are always cleared.
     */
    public void setGroupExpanded(boolean b) {
        expanded = false;
        visitedObjects = null;

        if (b) {
            // Attach all trailing blocks
            Block parent = getBlock();
            int i = parent.getChildList().indexOf(this) + 1;
            while (i < parent.getChildList().size()) {
                Object n = parent.getChildList().get(i);

                if (n instanceof Block) {
                    Block b2 = (Block) n;

                    attachToBlock(b2);
                }

                expanded = true;
                i++;
            }
        }
    }

    /**
     * Passing 0 here means "unlimited" and is stored as 999; use clearHeader to make the line stop
     * being a header.
     */
    public void setHeaderSpan(int c) {
        if (c == 0) {
            c = 999;
        }
        headerSpan = c;
    }

    public void clearHeader() {
        headerSpan = 0;
    }

    public boolean isHeader() {
        return headerSpan != 0;
    }

    public void setFooterSpan(int c) {
        if (c == 0) {
            c = 999;
        }
        footerSpan = c;
    }

    public void clearFooter() {
        footerSpan = 0;
    }

    public boolean isFooter() {
        return footerSpan != 0;
    }

    /** Loop level of the rows the line stands for in a generated report; -1 = its block's. */
    private transient int loopLevel = -1;

    /** A header line takes the loop level of the block it heads (the block generated after it). */
    public void setNextLoopLevel(int level) {
        loopLevel = level;
    }

    /** A footer line takes the loop level of the block it closes (the block generated before it). */
    public void setOwnerLoopLevel(int level) {
        loopLevel = level;
    }

    /** The loop level of the line's rows: the one set while generating, else its block's. */
    public int getLoopLevel() {
        if (loopLevel >= 0)
            return loopLevel;
        return block != null ? block.getLoopLevel() : -1;
    }

    /**
     * Mark the given object as visited.
     *
     * @return true if the object is accepted as visited by this line.
     */
    public boolean markVisited(Object res) {
        if (!enabled) {
            return false;
        }

        // The same object twice in a row is accepted at once, without searching the list.
        if (res == lastReferenced) {
            return true;
        }

        if (cumulative) {
            int t = -1;
            if (visitedObjects == null) {
                visitedObjects = new LinkedList();
            } else {
                t = visitedObjects.indexOf(res);
            }

            if (t == -1) {
                visitedObjects.add(res);
            }

            lastReferenced = res;

            return true;
        } else {
            if (visitedObjects != null) {
                int t = visitedObjects.indexOf(res);

                if (t != -1) {
                    lastReferenced = res;
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Returns true if this object has been referenced before.
     */
    public boolean isReferenced(Object res) {
        // A locked line reports every object as referenced; otherwise the reference line decides,
        // and that call may record the object there.
        return referenceLocked || (parentLine != null && parentLine.markVisited(res));
    }

    /**
     * Returns true if this line has something at the given field
     */
    public boolean hasContentAt(int fieldId) {

        // When a page break filter exists, its answer alone is returned, and the cells and format
        // are not checked.
        if (pageBreakFilter != null) {
            return pageBreakFilter.matchesProvider(fieldId);
        }

        for (int i = 0; i < cells.size(); i++) {
            Cell cell = (Cell) cells.get(i);
            if (cell.referencesFieldId(fieldId)) {
                return true;
            }
        }

        if (formatInfo == null) {
            return false;
        }

        return formatInfo.hasStyleAt(fieldId);

    }

    /**
     * Get a list of localizable items. Only the cells are considered, not the format info
     * or the page break info.
     */
    @Override
    public void getLocalizableItems(Object owner, long ordinal, String location, List<LocalizableItem> dest) {
        for (int i = 0; i < cells.size(); i++) {
            Cell cc = ((Cell) cells.get(i));
            cc.getLocalizableItems(owner, ordinal, location, dest);
        }
    }

    /**
     * Returns true if this line contains a field equivalent to the given field.
     */
    public boolean containsField(Field field) {
        // Try to resolve from cells.
        for (int i = 0; i < cells.size(); i++) {
            Cell cell = (Cell) cells.get(i);
            if (cell.refersToField(field)) {
                return true;
            }
        }

        // Once no cell matches, a set page break filter decides alone, and the format info is only
        // checked when there is no filter.
        if (pageBreakFilter != null) {
            return pageBreakFilter.isEquivalent(field);
        } else if (formatInfo != null) {
            if (formatInfo.refersToField(field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remap the fields of the cells with the given table, and remap the page break filter.
     */
    public void createPageBreakFilter(Sandbox cachedSandbox, Map table) {
        for (int i = 0; i < cells.size(); i++) {
            ((Cell) cells.get(i)).remapFields(cachedSandbox, table);
        }

        // Without a block, -1 is passed as the provider id to the remapped filter.
        int icount = -1;
        if (getBlock() != null) {
            icount = getBlock().getProviderId();
        }

        // Create a new formula field for this loop block, or convert the page break filter
        // from another block
        setPageBreakFilter(Cell.remapExpressionField(cachedSandbox, Report.strings.getString("Pagebreak_Filter"), icount,
                pageBreakFilter, table,
                true));
    }

    /**
     * The index is ignored; the page break filter is the only value exposed through the object
     * changer.
     */
    @Override
    public Object get(int index) {
        return pageBreakFilter;
    }

    @Override
    public void set(int index, Object value) {
        pageBreakFilter = (Field) value;
    }

    public void setPageBreakFilter(Field field) {
        // The filter is assigned whenever it changes or is already set; an undo edit is only
        // recorded while an undo sequence is active.
        if (field != pageBreakFilter || pageBreakFilter != null) {
            if ((ExtUndoManager.getActiveManager() != null) &&
                    ExtUndoManager.getActiveManager().isSequenceActive()) {
                ExtUndoManager.getActiveManager().addUndo(new UndoObjectEdit(this, "Field Updater source edit"));
            }
            pageBreakFilter = field;
        }
    }

    /**
     * Collect the references to field "id" of the cells, the page break filter and the format into referenceSet
     */
    public void updateFieldReferences(Sandbox cachedSandbox, int id, Set referenceSet) {
        for (int i = 0; i < cells.size(); i++) {
            ((Cell) cells.get(i)).collectFields(cachedSandbox, id, referenceSet);
        }

        Cell.collectFieldsOf(pageBreakFilter, id, referenceSet);

        if (formatInfo != null) {
            formatInfo.collectFields(id, referenceSet);
        }
    }

    public void collectFields(Set referenceSet) {
        for (int i = 0; i < cells.size(); i++) {
            ((Cell) cells.get(i)).collectReferencedFields(referenceSet);
        }
        Cell.collectFieldRefs(pageBreakFilter, referenceSet);
        if (formatInfo != null) {
            formatInfo.collectStyleIds(referenceSet);
        }
    }

    @Override
    public void collectStyleSheets(Sandbox sandbox, Map<Long, StyleSheet> map) {
        if (formatInfo != null) {
            formatInfo.collectStyleSheets(map);
        }
        for (int i = 0; i < cells.size(); i++) {
            ((Cell) cells.get(i)).collectStyleSheets(sandbox, map);
        }
    }

    /**
     * Utility to apply a formula map to the formulas of this line
     */
    @Override
    public void applyMap(Sandbox cachedSandbox, Map map) {
        if (formatInfo != null) {
            formatInfo.mapItems(cachedSandbox, map);
        }
        for (int i = 0; i < cells.size(); i++) {
            ((Cell) cells.get(i)).applyMap(cachedSandbox, map);
        }
    }

    /**
     * Remap the forms used by the cells
     */
    public void remapForms(Sandbox cachedSandbox, Map map) {
        for (int i = 0; i < cells.size(); i++) {
            ((Cell) cells.get(i)).remapForms(cachedSandbox, map);
        }
    }

    public void resolveContext(Sandbox cachedSandbox, MasterReport.ContextProvider cp) {
        cp.setLine(this);

        if (formatInfo != null) {
            formatInfo.resolveFields(cachedSandbox, cp);
        }

        // Each cell is resolved and may be replaced in place; the context's line and cell are
        // always cleared afterwards, even when resolving throws.
        try {
            for (int i = 0; i < cells.size(); i++) {
                Cell cc = (Cell) cells.get(i);
                Cell res = cc.resolveCell(cachedSandbox, cp);
                if (res != cc) {
                    cells.set(i, res);
                }
                cp.setCell(res);
                res.resolveFields(cachedSandbox, cp);
            }

            cp.setCell((Cell) null);
            if (pageBreakFilter != null) {
                pageBreakFilter = Cell.resolveField(Report.strings.getString("Pagebreak_Filter"), cachedSandbox, pageBreakFilter, cp);
            }
        } finally {
            cp.setCell((Cell) null);
            cp.setLine((Line) null);
        }
    }

    @Override
    public boolean referencesItem(Object item) {
        for (int i = 0; i < cells.size(); i++) {
            Cell cc = (Cell) cells.get(i);
            if (cc.referencesItem(item)) {
                return true;
            }
        }
        // With no format info, the page break filter is not checked either.
        if (formatInfo == null) {
            return false;
        } else {
            return formatInfo.referencesItem(item) || Field.refersTo(pageBreakFilter, item);
        }

    }

    /**
     * Attach the report to all cells of this line
     */
    public void attachReport(MasterReport rpt) {
        for (int i = 0; i < cells.size(); i++) {
            ((Cell) cells.get(i)).attachReport(rpt);
        }
    }

    /**
     * Let each cell add its items to the given collection
     */
    public void collectItems(Sandbox sandbox, Collection referenceSet) {
        for (int i = 0; i < cells.size(); i++) {
            ((Cell) cells.get(i)).attachSandbox(sandbox, referenceSet);
        }
    }

    /**
     * Return the number of columns used by this row. This number is one larger than the actual number
     * of columns [-1,n]
     */
    public int getColumnCount() {
        int d = 0;
        for (int i = 0; i < cells.size(); i++) {
            int temp = ((Cell) cells.get(i)).getSpan();
            d += temp > 0 ? temp : 1;
        }

        d++;

        return d;
    }

    /**
     * Layout the columns in this row. The widths vector will be extended if necessary, and width
     * values can only increase. In the process the row index of each cell is set.
     *
     * @return the number of logical columns
     */
    public int layoutColumns(Vector widths, Grid.MultiColMap mm) {
        // Give the first column a width for the group line of the block or an expanded line
        if ((Block.getGroupLineOf(getBlock()) == this || isGroupExpanded()) && widths.get(0) == null) {
            widths.setElementAt(new Double(0), 0);
        }

        int idx = 0;
        for (int i = 0; i < cells.size(); i++) {
            Cell cc = (Cell) cells.get(i);

            // Add width to column table, if needed
            if (!cc.isFixedWidth() && !cc.isFlagged()) {
                if (cc.getSpan() > 1) {
                    // Add the cell to the intercell table
                    mm.addSpan((int) (72 * cc.getFixedWidth()), idx + 1, cc.getSpan());
                } else if (idx + 1 < widths.size()) {
                    Double w = (Double) widths.elementAt(idx + 1);
                    if (w == null || w < cc.getFixedWidth()) {
                        widths.setElementAt(new Double(cc.getFixedWidth()), idx + 1);
                    }
                } else {
                    // Grows the vector just enough so that index idx + 1 exists.
                    widths.setSize(idx + 2);
                    widths.setElementAt(new Double(cc.getFixedWidth()), idx + 1);
                }
            }

            // Cells are numbered from 1 because column 0 is the leading column.
            cc.setRowIndex(idx + 1);

            int cp = cc.getSpan();
            idx += cp > 0 ? cp : 1;
        }

        // +1 for an extra "first" column. We count cells in the row, and the cells themselves
        // only start from position 1. The Formats at position 0 stands for the widths of the
        // extra first column.
        return idx + 1;
    }

    public UndoVector getCells() {
        return cells;
    }

    /**
     * Returns the header span for this line. If the span is less than 0, it is taken from the
     * header block. A span of 999 is returned as 0.
     */
    public int getHeaderSpan() {
        // A negative span is resolved lazily from the first block after this line; if no such
        // block exists, the negative value is returned unchanged.
        if (headerSpan < 0) {
            Block hb = getHeaderBlock();
            if (hb != null) {
                setHeaderSpan(hb.getProviderId());
            }
        }

        // 999 is the internal form of "unlimited" and is reported to callers as 0.
        if (headerSpan == 999) {
            return 0;
        }
        return headerSpan;
    }

    public Block getHeaderBlock() {
        if (isHeader()) {
            Block mb = getBlock();
            // The header block is the first block after this line in its parent's children, and
            // the footer block is the last block before it.
            int i = mb.getChildList().indexOf(this) + 1;
            while (i < mb.getChildList().size()) {
                Object n = mb.getChildList().get(i);
                if (n instanceof Block) {
                    return (Block) n;
                }

                i++;
            }
        }

        return null;
    }

    /**
     * @return true if this line is the group line of the first block that follows it in its
     *         block (see Block.getGroupLineOf)
     */
    public boolean isGroupHeader() {
        Block mb = getBlock();
        if (mb == null) {
            return false;
        }
        int i = mb.getChildList().indexOf(this);
        if (i < 0) {
            return false;
        }
        for (i++; i < mb.getChildList().size(); i++) {
            Object n = mb.getChildList().get(i);
            if (n instanceof Block) {
                return Block.getGroupLineOf((Block) n) == this;
            }
        }
        return false;
    }

    /** The data object this line was last accepted for (shown with), during report iteration. */
    public transient Object acceptedData = null;

    /** Records that this line shows the given data object (ReportIterator's look-ahead). */
    public void accept(Object data) {
        acceptedData = data;
    }

    /** @return true if this line already shows the given data object (see accept) */
    public boolean matchesData(Object data) {
        return data != null && (data == acceptedData || data.equals(acceptedData));
    }

    /**
     * The select rule of the report iterator: a line is skipped while it is hidden for a
     * look-ahead, or when its reference line has already shown the data object.
     */
    public boolean excludes(Object data) {
        return hidden || isReferenced(data);
    }

    /**
     * @return the provider id of the rows this line stands for: for a header line the loop of
     *         the block it heads, otherwise the loop of its own block
     */
    public int getProviderId() {
        Block hb = getHeaderBlock();
        if (hb != null) {
            return hb.getProviderId();
        }
        return getBlock() != null ? getBlock().getProviderId() : -1;
    }

    /** Makes this line the group line of the given (expanded) block. */
    public void setGroupBlock(Block groupBlock) {
        groupBlock.setGroupLine(this);
    }

    public Block getFooterBlock() {
        if (footerSpan != 0) {
            Block mb = getBlock();
            int i = mb.getChildList().indexOf(this) - 1;
            while (i >= 0) {
                Object n = mb.getChildList().get(i);
                if (n instanceof Block) {
                    return (Block) n;
                }

                i--;
            }
        }

        return null;
    }

    // ------------------------------------------------------------------
    // Tree node things
    @Override
    public javax.swing.tree.TreeNode getChildAt(int i) {
        return (TreeNode) cells.elementAt(i);
    }

    @Override
    public int getChildCount() {
        return cells.size();
    }

    @Override
    public javax.swing.tree.TreeNode getParent() {
        // Cells are the tree children, but the line itself reports no tree parent.
        return null;
    }

    @Override
    public int getIndex(javax.swing.tree.TreeNode n) {
        Iterator it = getCells().getItems().iterator();

        int i = 0;
        while (it.hasNext()) {
            if (it.next() == n) {
                return i;
            }
            i++;
        }

        return -1;
    }

    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    @Override
    public boolean isLeaf() {
        return cells.size() == 0;
    }

    @Override
    public java.util.Enumeration children() {
        return cells.enumerate();
    }

    public void insertCell(int index, Cell cc) {
        // An index of -1 appends the cell.
        if (index == -1) {
            cells.add(cc);
        } else {
            cells.insert(index, cc);
        }

        cc.setParentNode(this);
    }

    // Record a line edit for undo purposes
    public void recordLineEdit() {
        // Record an undo edit
        if ((ExtUndoManager.getActiveManager() != null) &&
                ExtUndoManager.getActiveManager().isSequenceActive()) {
            // Records a snapshot of the whole line state, and only while an undo sequence is
            // active.
            ExtUndoManager.getActiveManager().addUndo(new UndoLineEdit("Line edit"));
        }
    }

    public static int getHeaderSpanOf(Line line) {
        return line.headerSpan;
    }

    public static int getFooterSpanOf(Line line) {
        return line.footerSpan;
    }

    public static boolean isExpandedOf(Line line) {
        return line.expanded;
    }

    public static boolean isCumulativeOf(Line line) {
        return line.cumulative;
    }

    public static Line getParentLineOf(Line line) {
        return line.parentLine;
    }

    public static UndoVector getCellsOf(Line line) {
        return line.cells;
    }

    public static int setHeaderSpanOf(Line line, int headerSpan) {
        line.headerSpan = headerSpan;
        return headerSpan;
    }

    public static int setFooterSpanOf(Line line, int footerSpan) {
        line.footerSpan = footerSpan;
        return footerSpan;
    }

    public static boolean setExpandedOf(Line line, boolean expanded) {
        line.expanded = expanded;
        return expanded;
    }

    public static boolean setCumulativeOf(Line line, boolean cumulative) {
        line.cumulative = cumulative;
        return cumulative;
    }

    public static Line setParentLineOf(Line line, Line parentLine) {
        line.parentLine = parentLine;
        return parentLine;
    }

}
