package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldLocalizableStringData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.StatusIconMap;
import com.selsaza.psnext.framework.BasicStyle;
import com.selsaza.psnext.framework.FieldUpdater;
import com.selsaza.psnext.framework.FiscalTimeScale;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StyleSheet;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.customize.UICommandInfo;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.LocalizableProvider;
import com.selsaza.psnext.spreadsheet.GridCellBorderInfo;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.undo.UndoObjectEdit;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ImageHolder;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.workflow.WFActionCmdInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.tree.TreeNode;

/**
 * A Cell is a single cell in a report grid. Each cell optionally has a data
 * field, an alternate label field, and some formatting information.
 * <p>
 * A cell without a field or label stands as a "blank" cell owned by its
 * parent Line.
 */
public class Cell implements Report.TextBlockElement, Externalizable, TreeNode, OutlineNode, UndoObjectEdit.ObjectChanger, WFActionCmdInfo.CommandListProvider, ImageHolder, StyleSheet.StyleSheetProvider, ItemReferencer, LocalizableProvider {

    public static final long serialVersionUID = -7606359489927022058L;
    public static final String fieldNameHeader = Report.strings.getString("FieldNameHeaderName");
    public static final double unitsFactor;
    public static final DecimalFormat decimalFormat;
    public Field field;
    public int fieldId = -1;
    /**
     * This field is used to store the user's preference regarding whether the
     * field is time distributed or not.
     */
    private boolean timeDistributed;
    public int operatorCode = -1;
    public int rowIndex;
    private transient FieldDataOperator operator = null;
    private WFActionCmdInfo.CommandInfoList commandList = null;
    public Field labelField = null;
    /** The field of the line above the cell's line that the cell was set up against (its parametric field). */
    public Field parametricField = null;
    /** The cell's text is drawn turned on its side (bottom to top). */
    public boolean rotated = false;
    public int labelFlags = 0x00000001;
    public CellFormatInfo labelFormatInfo = null;
    private Slot slot = null;
    public FieldFormat format = null;
    public CellFormatInfo formatInfo = null;
    public boolean editable = false;
    public boolean specific = false;
    public Icon icon = null;
    public String label = null;
    public String tooltip = null;
    public Icon badgeIcon = null;
    /**
     * Serialized format version read by readExternal.
     */
    public transient int version;
    /**
     * Free text of the cell, returned by getText().
     */
    public String comment;
    private static final short EDITABLE_FLAG = (short) 1000;
    private static final short SPECIFIC_FLAG = (short) 10000;
    private int ordinal;
    private OutlineNode parentNode;


    /**
     * A version of BarIcon which is serializable.
     */
    public static class BarIconAdapter implements Icon, Externalizable {

	public static final long serialVersionUID = 1302558172262013159L;

	public BarIconAdapter() {
	} // required by Externalizable

	public BarIconAdapter(double frac) {
	    fillFraction = frac;
	}
	private static final int vm_readExternalVersion = 0;

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
	    // A version int is written first; readExternal reads and ignores it.
	    out.writeInt(vm_readExternalVersion);
	    out.writeInt(iconHeight);
	    out.writeInt(iconWidth);
	    out.writeObject(fillColor);
	    out.writeObject(emptyColor);
	    out.writeObject(borderColor);
	    out.writeDouble(fillFraction);
	    out.writeBoolean(fillEnabled);
	    out.writeBoolean(outlined);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	    in.readInt();
	    iconHeight = in.readInt();
	    iconWidth = in.readInt();
	    fillColor = (Color) in.readObject();
	    emptyColor = (Color) in.readObject();
	    borderColor = (Color) in.readObject();
	    fillFraction = in.readDouble();
	    fillEnabled = in.readBoolean();
	    outlined = in.readBoolean();
	}
	public int iconHeight = 11;
	public int iconWidth = 42;
	public Color fillColor = Color.GREEN;
	public Color emptyColor = Color.WHITE;
	public Color borderColor = Color.BLACK;
	public double fillFraction = 0.5;
	public boolean fillEnabled = true;
	public boolean outlined = false;

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
	    // A one pixel inset on each side leaves room for the border drawn last.
	    Rectangle rect = new Rectangle(x + 1, y + 1, getIconWidth() - 2, getIconHeight() - 2);
	    // The fraction is clamped to [0,1] and rounded; with the default width 42 the inner width
	    // is 40, so 0.5 fills 20 pixels.
	    int width = (int) (Math.min(1.0, Math.max(0.0, fillFraction)) * (double) rect.width + .5);
	    g.setColor(fillColor);
	    g.fillRect(rect.x, rect.y, width, rect.height);
	    g.setColor(emptyColor);
	    g.fillRect(rect.x + width, rect.y, rect.width - width, rect.height);
	    g.setColor(borderColor);
	    g.drawRect(rect.x, rect.y, rect.width, rect.height);
	}

	@Override
	public int getIconWidth() {
	    return iconWidth;
	}

	@Override
	public int getIconHeight() {
	    return iconHeight;
	}
    }
    private static final int vm_readExternalVersion = 11;

    static {
	// defaults to 1 when the resource is missing or not a number
	double result = 1.0;
	try {
	    String numStr = ExtResourceBundle.forBaseName("reports.ReportEditCellDlg").getString("unitsPerHundredInchesFactor");
	    int numberOfUnitsPerInch100 = Integer.parseInt(numStr);
	    result = numberOfUnitsPerInch100 / 100.0;
	} catch (Throwable ex) {
	    //ignore.  We have a default;
	}
	unitsFactor = result;
	decimalFormat = new DecimalFormat();
	// Widths and spans shown in toString use at most two fraction digits.
	decimalFormat.setMaximumFractionDigits(2);
	decimalFormat.setMinimumIntegerDigits(0);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
	// Flags are added to the version so old readers see one int; readExternal removes them in the
	// order specific, then editable. The version must stay below 1000 for this packing to decode.
	int val = vm_readExternalVersion;
	if (editable) {
	    val += EDITABLE_FLAG;
	}
	if (specific) {
	    val += SPECIFIC_FLAG;
	}

	out.writeInt(val);
	// The field goes through DummyField.wrap before being written.
	out.writeObject(DummyField.wrap(field));
	out.writeInt(fieldId);
	out.writeBoolean(timeDistributed);
	out.writeInt(operatorCode);
	out.writeObject(format);
	out.writeObject(formatInfo);


	// ImageUtil writes the icon; readExternal accepts each encoding it may produce.
	ImageUtil.writeIcon(icon, out);

	out.writeObject(label);
	out.writeObject(tooltip);

	out.writeObject(labelField);
	if (labelField != null) {
	    out.writeInt(labelFlags);
	    // A default label format is written as null so the reader leaves labelFormatInfo null.
	    if (labelFormatInfo == null || labelFormatInfo.isDefault()) {
		out.writeObject(null);
	    } else {
		out.writeObject(labelFormatInfo);

	    }
	}
	out.writeObject(comment);
	out.writeObject(commandList);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	// The stored int packs the format version with flags: 11 + 1000 (editable) + 10000 (specific)
	// = 11011. The specific flag is peeled off first because it is the larger one; stripping 1000
	// first would leave a specific-only value such as 10011 misread.
	version = in.readInt();
	// Strict comparison works because the version part is always at least 0; a stream holding
	// exactly 10000 or 1000 would not be treated as flagged.
	if (version > SPECIFIC_FLAG) {
	    specific = true;
	    version -= SPECIFIC_FLAG;
	}
	if (version > EDITABLE_FLAG) {
	    editable = true;
	    version -= EDITABLE_FLAG;
	}
	// Streams before version 3 carry an extra leading object that is read and discarded to keep
	// the stream aligned.
	if (version < 3) {
	    in.readObject();
	}

	field = (Field) in.readObject();
	// Text constants (id -99) stored with older data types are rebuilt so that every text field
	// carries FieldLocalizableStringData.
	if (field != null && field.getFieldId() == -99 && !(field.getFieldData() instanceof FieldLocalizableStringData)) {
	    // converting a constant field to use FieldLocalizableStringData
	    field = createConstantField(field.getFieldData().toString());
	}

	fieldId = in.readInt();
	timeDistributed = in.readBoolean();
	operatorCode = in.readInt();
	format = (FieldFormat) in.readObject();
	formatInfo = (CellFormatInfo) in.readObject();
	// Icons come in three encodings: a raw int[] pixel array followed by width, height and (from
	// version 4) a key, an ImageIcon, or any other Icon object.
	Object iconObj = in.readObject();
	if (iconObj instanceof int[]) {
	    int[] iconData = (int[]) iconObj;
	    int w = in.readInt();
	    int h = in.readInt();
	    String key = null;
	    if (version > 3) {
		key = (String) in.readObject();
	    }
	    icon = ImageUtil.createIcon(key, w, h, iconData);
	} else if (iconObj instanceof ImageIcon) {
	    icon = (ImageIcon) iconObj;
	    ImageIcon ii = (ImageIcon) iconObj;
	    // Re-setting the image on a deserialized ImageIcon forces it to reload its image state.
	    ii.setImage(ii.getImage());
	} else {
	    icon = (Icon) iconObj;
	}

	label = (String) in.readObject();
	tooltip = (String) in.readObject();
	MasterReport report = null;
	String title_txt = null;
	String story_txt = null;
	String milestone_txt = null;
	ExpressionField commandExpression = null;
	// Before version 10 the command data was stored as separate report, title, story and milestone
	// objects; they are read here in that order and folded into commandList at the end.
	if (version < 10) {
	    report = (MasterReport) in.readObject();
	    if (report != null) {
		// Only the id and title text of the stored report are kept, in a fresh MasterReport.
		MasterReport tempReport = new MasterReport(report.getId());
		tempReport.setTitleText(report.getTitleText());
		report = tempReport;
	    }
	    title_txt = (String) in.readObject();
	    story_txt = (String) in.readObject();
	    milestone_txt = (String) in.readObject();
	    commandExpression = null;
	    if (version > 4) {
		commandExpression = (ExpressionField) in.readObject();
	    }
	}

	// The label may be a Field, or an older plain value that is wrapped into a text constant
	// field.
	Object labelObj = in.readObject();
	if (labelObj instanceof Field) {
	    labelField = (Field) labelObj;
	    if (labelField != null && labelField.getFieldId() == -99 && !(labelField.getFieldData() instanceof FieldLocalizableStringData)) {
		// converting a constant field to use FieldLocalizableStringData
		labelField = createConstantField(labelField.getFieldData().toString());
	    }
	} else if (labelObj != null) {
	    labelField = createConstantField(labelObj);
	}
	// Label flags and label format are only present in the stream when a label field exists,
	// matching writeExternal.
	if (labelField != null) {
	    labelFlags = in.readInt();
	    // The label format info was added in version 11.
	    if (version > 10) {
		labelFormatInfo = (CellFormatInfo) in.readObject();
	    }
	} else {
	    // Without a label field the flags are reset to 0 instead of the default of 1.
	    labelFlags = 0;
	}

	if (version > 5) {
	    comment = (String) in.readObject();
	} else {
	    comment = "";
	}
	boolean titleField = true;
	if (version > 6 && version < 10) {
	    titleField = in.readBoolean();
	}
	Vector titles = null;
	if (version > 7 && version < 10) {
	    titles = (Vector) in.readObject();
	}

	UICommandInfo uiCommandInfo = null;
	// Version 9 alone stored a single UICommandInfo; from version 10 the full command list is
	// stored.
	if (version == 9) {
	    uiCommandInfo = (UICommandInfo) in.readObject();
	}
	if (version > 9) {
	    commandList = (WFActionCmdInfo.CommandInfoList) in.readObject();
	}

	if (version < 10) {
	    MasterReport.CommandInfoListHelper.buildCommandInfo(commandList, titles, uiCommandInfo, report, titleField, milestone_txt, commandExpression, story_txt, title_txt);
	}
    }

    /**
     * Constructs an empty cell.
     */
    public Cell() {
	formatInfo = new CellFormatInfo();
	this.timeDistributed = false;
	operator = null;
	comment = "";
	commandList = new WFActionCmdInfo.CommandInfoList();
    }

    /**
     * Constructs a cell for the given field, summary operator and ordinal.
     */
    public Cell(Field field, boolean timeDistributed, FieldDataOperator operator, int ordinal) {
	formatInfo = new CellFormatInfo();
	replaceField(field);
	this.timeDistributed = timeDistributed;
	this.operator = operator;
	if (operator != null) {
	    operatorCode = this.operator.getCode();
	}
	format = null;
	formatInfo.ordinal = ordinal;
	comment = "";
	commandList = new WFActionCmdInfo.CommandInfoList();
    }

    /** True if the cell's text is drawn turned on its side. */
    public boolean isRotated() {
        return rotated;
    }

    public Cell(Field field) {
	this(field, null, false);
    }

    public Cell(Field field, Color c) {
	this(field, null, false);
	formatInfo.foreground = c;
	formatInfo.colorsSet = true;
	formatInfo.background = new Color(255, 255, 255, 0);
    }

    /*
     * Creates the text constant field (id -99) used by text cells and labels.
     */
    public static ConstantField createConstantField(Object val) {
	// A null value becomes a single space; any other non-String value is converted with toString.
	if (val == null) {
	    val = " ";
	} else if (val instanceof String == false) {
	    val = val.toString();
	}
	// Id -99 marks a text constant field; isTextCell, getDisplayText and updateTextValue all rely
	// on it.
	return new ConstantField(-99, new FieldLocalizableStringData(null, (String) val));
    }

    public Cell(Field field, String value, Color c) {
	this(field, c);
	labelField = createConstantField(value);
    }
    
    public Cell(Field field, FieldFormat f, Color c) {
	this(field, c);
	format = f;
	formatInfo.visible = false;
    }

    public Cell(Field field, FieldFormat f, boolean visible) {
	this(field, false, null, -1);
	formatInfo.visible = visible;
	format = f;
    }

    public Cell(Field field, int ordinal) {
	this(field, false, null, ordinal);
    }

    public Cell(Field field, FieldDataOperator operator) {
	this(field, false, operator, -1);
    }

    public Cell(Field field, boolean timeDistributed) {
	this(field, timeDistributed, null, -1);
    }

    public Cell(Cell cell) {
	this(cell, false);
    }
    
    /**
     * With useIdentity the new cell shares field, format, label field, commands and format info
     * with the source; otherwise these are copied. A field is cloned only for summary cells (text,
     * special, formula), which own their field.
     */
    public Cell(Cell cell, boolean useIdentity) {
	if (useIdentity) {
	    field = cell.field;
	    format = cell.format;
	    labelField = cell.labelField;
	    commandList = cell.commandList;
	    formatInfo = cell.formatInfo;
	} else {
	    field = cell.field;
	    // cells owning their field (text, special, formula) get their own copy of it
	    if (field != null) {
		if (cell.isSummary()) {
		    field = (Field) ((Field)(cell.field)).clone();
		}
	    }
	    formatInfo = new CellFormatInfo(cell.formatInfo);
	    if (cell.format != null) {
		format = (FieldFormat) cell.format.clone();
	    }
	    if (cell.labelField != null) {
		labelField = (Field) ((Field)(cell.labelField)).clone();
	    }
	    commandList = new WFActionCmdInfo.CommandInfoList(cell.commandList);
	}
	fieldId = cell.fieldId;
	timeDistributed = cell.timeDistributed;
	comment = cell.comment;
	operator = cell.operator;
	operatorCode = cell.operatorCode;
	icon = cell.icon;
	label = cell.label;
	tooltip = cell.tooltip;
	editable = cell.editable;
	specific = cell.specific;
	ordinal = cell.ordinal;
	parentNode = cell.parentNode;
	labelFlags = cell.labelFlags;
	// The label format info stays shared in both modes.
	labelFormatInfo = cell.labelFormatInfo;
    }

    // methods added to support StyleSheetProvider interface (for cells)
    @Override
    public String getText() {
	return comment;
    }

    @Override
    public void setText(String text) {
	comment = text;
    }

    @Override
    public FormatInfo getFormat() {
	return formatInfo;
    }

    @Override
    public BasicStyle getBaseStyle() {
	if (formatInfo != null) {
	    return formatInfo.getStyleSheet();
	}
	return null;
    }

    @Override
    public void collectStyleSheets(Sandbox sandbox, Map<Long, StyleSheet> map) {
	if (formatInfo != null) {
	    formatInfo.collectStyleSheets(map);
	}
    }

    @Override
    public int getIndent() {
	return 3;
    }

    /**
     * The ordinal is copied from a CellFormatInfo source so callers can tell which format info
     * this one came from.
     */
    @Override
    public void setFormat(FormatInfo fmt, boolean fontChange, boolean styleChange, boolean indentChange, boolean hideFlagChanged, boolean resetCellFmt) {
	formatInfo.copyFrom(fmt, fontChange, styleChange, indentChange, hideFlagChanged, resetCellFmt);
	// we want external callers who care, to be able to determine what formatInfo
	// originated from.
	if (fmt instanceof CellFormatInfo) {
	    CellFormatInfo cfi = (CellFormatInfo) fmt;
	    formatInfo.ordinal = cfi.ordinal;
	}
    }

    /**
     * Returns the line in which this cell participates. The return value may be
     * null if the cell being queried does not have a parent OR if the parent is
     * a block.
     */
    public Line getLine() {
	// In debug mode the parent line must list this cell; a mismatch fails the check.
	if (parentNode instanceof Line && Util.isDebug()) {
	    boolean found = false;
	    for (Object c : ((Line) parentNode).getCells().items()) {
		if (c == this) {
		    found = true;
		    break;
		}
	    }
	    Verify.check(found, "Cell not found in parent line's cell list.");
	}

	if (parentNode instanceof Line) {
	    return (Line) parentNode;
	}

	return null;
    }

    /**
     * Returns the block in which this cell ultimately participates, either by
     * parenting a line directly, or by parenting a line that participates in a
     * block. If no block can be found, returns null.
     */
    public BasicBlock getBlock() {
	if (parentNode instanceof BasicBlock) {
	    return (BasicBlock) parentNode;
	} else if (parentNode instanceof Line) {
	    return ((Line) parentNode).getBlock();
	} else {
	    return null;
	}
    }

    @Override
    public OutlineNode getParent2() {
	return parentNode;
    }

    public void setParentNode(OutlineNode p) {
	parentNode = p;
    }

    public void setOrdinal(int o) {
	ordinal = o;
    }

    /**
     * @see OutlineNode
     */
    @Override
    public int getDepth() {
	int depth = 0;
	for (OutlineNode node = getParent2(); node != null; node = node.getParent2()) {
	    depth++;
	}
	return depth;
    }

    @Override
    public int getOutlineLevel() {
	return getDepth();
    }

    /**
     * @see OutlineNode
     */
    @Override
    public boolean isExpanded() {
	return true;
    }

    /**
     * @see OutlineNode
     */
    @Override
    public boolean hasChildren() {
	return false;
    }

    /**
     * @see OutlineNode
     */
    @Override
    public ExtIterator getChildren() {
	return null;
    }

    /**
     * Fields, format, icon and command list are compared by identity, not by value; hashCode is
     * not overridden.
     */
    @Override
    public boolean equals(Object o) {
	if (o instanceof Cell) {
	    Cell n = (Cell) o;
	    return (field == n.field && fieldId == n.fieldId && timeDistributed == n.timeDistributed && operator == n.operator && operatorCode == n.operatorCode && format == n.format &&
		    icon == n.icon && commandList == n.commandList);
	} else {
	    return false;
	}
    }

    public Cell(String text) {
	this(text, -1);
    }

    /**
     * The field is set before formatInfo exists, so replaceField sees a null format and leaves it
     * alone.
     */
    public Cell(String text, int ordinal) {
	replaceField(createConstantField(text));

	if (formatInfo == null) {
	    formatInfo = new CellFormatInfo();
	}
	formatInfo.ordinal = ordinal;
	formatInfo.autoFormat = false;
	// Text cells use the default format of their constant data.
	format = field.getFieldData().getDefaultFormat();
	comment = "";
	commandList = new WFActionCmdInfo.CommandInfoList();
    }

    public static ExpressionField createExpressionField(Sandbox sandbox, int contextProviderId, String expressionText) {
	return createExpressionFieldWithFormula(sandbox, contextProviderId, expressionText, ExpressionField.defaultFormulaName());
    }

    public static ExpressionField createExpressionFieldWithFormula(Sandbox sandbox, int contextProviderId, String expressionText, String defaultFormulaName) {
	// Id -98 marks a formula field, as tested by isFormulaCell.
	ExpressionField f = new ExpressionField(sandbox, contextProviderId, -98, 2, FieldDataOperator.getParentOperator());
	f.setDefaultText(defaultFormulaName);
	// An empty or null expression leaves the formula unparsed.
	if (expressionText != null && expressionText.length() > 0) {
	    f.tryParse(sandbox, sandbox.getProvider(contextProviderId), expressionText);
	}
	return f;
    }

    public static ConstantField createTextField(Sandbox sandbox, String text) {
	ConstantField field = Cell.createConstantField(text);
	field.setOptionOne(true);
	field.setHint(Report.strings.getString("TextFieldName"));
	return field;
    }

    @Override
    public void setIcon(Icon icon) {
	this.icon = icon;
    }

    @Override
    public Icon getIcon() {
	return icon;
    }

    @Override
    public void setDescription(String label) {
	this.label = label;
    }

    @Override
    public String getDescription() {
	return label;
    }

    @Override
    public void setFileName(String tooltip) {
	this.tooltip = tooltip;
    }

    @Override
    public String getFileName() {
	return tooltip;
    }

    /**
     * Stores the given text in the cell's text field, if the cell is a text
     * cell.
     */
    public void updateTextValue(String newText) {
	if (field != null && field.getFieldId() == -99) {
	    field.getFieldData().parsesFully(newText, null);
	}
    }

    /**
     * Resolves the summary operator to apply to the given field within the
     * given block. Specific cells never get one.
     */
    public FieldDataOperator resolveOperator(Sandbox sandbox, Field fld, Block cb, int providerId) {
	// Specific cells always get null.
	if (!specific) {
	    // Without a field or block the cell's own operator is used.
	    if (fld == null || cb == null) {
		return getOperator();
	    }
	    // A field at or above the block's level in a non-cell block gets no roll-up.
	    if (!cb.isCellBlock() && cb.compareLevel(sandbox, fld.getProviderId()) >= 0) {
		return null;
	    }
	    // first see if there is an explicit summary operator assigned to the cell
	    FieldDataOperator op = getOperator();
	    if (op != null) {
		return op;
	    }
	    // Operator 89 is returned for the block's key field.
	    if (cb.getPrimaryField() == fld) {
		return FieldDataOperator.getOperator(89);
	    }
	    if (fld != null) {
		// A field from another provider uses its own default operator when it is not the built-in
		// one, then parent for type code 2, sum when its data can increment, and parent otherwise.
		if (fld.getProviderId() != providerId) {
		    FieldDataOperator defaultOp = fld.getDefaultOperator();
		    if (defaultOp != null && (defaultOp != FieldDataOperator.getBuiltInOperator())) {
			return defaultOp;
		    }

		    FieldData fldData2 = fld.getDataCopy();
		    if (fldData2 != null) {
			if (fldData2.getTypeCode() == 2) {
			    return FieldDataOperator.getParentOperator();
			}
			if (fldData2.canIncrement(sandbox, fldData2)) {
			    return FieldDataOperator.getSumOperator();
			}
		    }
		    return FieldDataOperator.getParentOperator();
		}
		if (cb.isCellBlock() && fld.getProviderId() == cb.getProviderId()) {
		    // otherwise, it's local so set the operator to get the parent behavior
		    return FieldDataOperator.getParentOperator();
		}
	    }
	}
	return null;
    }

    /**
     * Return the operator that would be applied to the field data in a cell
     * when performing a summary roll-up for display, or null when the cell
     * shows the key field of its block.
     */
    public FieldDataOperator getEffectiveOperator() {
	// Any runtime failure is reported and the cell's own operator is returned instead.
	try {
	    BasicBlock b = getBlock();
	    // Without a block, provider id 0 is passed as the block id.
	    int blockId = 0;
	    if (b != null) {
		blockId = b.getProviderId();
		if (b != null && b.getGroupField() == getField()) {
		    return null;
		}
	    }
		Block cb = null;
		if (b instanceof Block) {
		    cb = (Block) b;
		}
	    return resolveOperator(Util.getActiveSandbox(), getField(), cb, blockId);
	} catch (RuntimeException re) {
	    // fall back to the cell's own operator
	    Verify.reportException(re, "Unable to compute an effective summary operator");
	    return getOperator();
	}
    }

    @Override
    public String toString() {

	String desc;
	if (field == null) {
	    desc = Report.strings.getString("Empty");
	} else {
	    // Id -13 is the time distribution header and id -14 the field name header; both return
	    // early without the suffixes below.
	    if (field.getFieldId() == -13) {
		return Report.strings.getString("Time_Distr_Header");
	    }
	    if (field.getFieldId() == -14) {
		Sandbox sandbox = Util.getActiveSandbox();
		if (field instanceof FieldNameField && ((FieldNameField) field).field != null) {
		    return MessageFormat.format(Report.strings.getString("FieldNameHeaderDisplayString"), field.fetchData((FieldSandbox) sandbox, (FieldDataProvider) null, (Slot) null));
		}
		return field.toString();
	    }
	    if (field.getFieldId() == -99) {
		desc = Report.strings.getString("Text_") + getDisplayText();
	    } else {
		FieldDataOperator effectiveOperator = getEffectiveOperator();
		if (effectiveOperator != null) {
		    if (isFormulaCell()) {
			desc = Report.strings.getString("Formula_") + effectiveOperator.getDisplayName() + "(" + ((ExpressionField) field).getExpressionText((FieldSandbox) null) + ")";
		    } else if (field.getProviderId() < 0 && field.getProviderId() >= -1) {
			desc = effectiveOperator.getDisplayName() + "(" + field.getName() + ")";
		    } else {
			desc = effectiveOperator.getDisplayName() + "(" + Report.getGlobalLabel(field.getProviderId()) + "." + field.getName() + ")";
		    }
		} else {
		    if (isFormulaCell()) {
			desc = Report.strings.getString("Formula_") + ((ExpressionField) field).getExpressionText((FieldSandbox) null);
		    } else if (field.getProviderId() < 0 && field.getProviderId() >= -1) {
			desc = field.getName();
		    } else {
			desc = Report.getGlobalLabel(field.getProviderId()) + "." + field.getName();
		    }
		}
	    }
	}
	if (timeDistributed) {
	    desc = desc + Report.strings.getString("_Time_Distributed_");
	}
	// The width tag is added when the cell has a set width (isFixedWidth() answers false).
	if (isFixedWidth() == false) {
	    String txt = Report.strings.getString("FixedWidthTag");
	    if (txt != null && txt.length() > 0) {
		desc = desc + txt + decimalFormat.format(getFixedWidth() * unitsFactor);
	    }
	}
	if (getSpan() != 0) {
	    String txt = Report.strings.getString("CellSpanTag");
	    if (txt != null && txt.length() > 0) {
		desc = desc + txt + decimalFormat.format(getSpan());
	    }
	}

	if (specific) {
	    desc = Report.strings.getString("Specific") + desc;
	}
    
	return desc;
    }

    public void clearFormat() {
	format = null;
    }

    public void applyStatusFormat(FieldFormat f, int id, int metric, boolean includeTrollsSetting, StatusIconMap map) {
	format = f.createStatusFormat(id, metric, includeTrollsSetting);
	if (format != null) {
	    format.setStatusIconMap(map);
	}
    }

    public String getDisplayText() {
	if (field != null) {
	    if (field.getFieldId() == -99) {
		return field.getDataCopy().format2(format);
	    } else if (isFormulaCell()) {
		return ((ExpressionField) field).getExpressionText((FieldSandbox) null);
	    }
	}
	return toString();
    }

    public boolean isFixedWidth() {
	return formatInfo.isFixedWidth();
    }

    public double getFixedWidth() {
	// width is stored in points; 72 points returns 96, the pixel value at 96 per inch.
	// setFixedWidth applies the inverse.
	return formatInfo.scale * 96.0 / 72.0;
    }

    public void setFixedWidth(double d) {
	formatInfo.scale = d * 72.0 / 96.0;
	formatInfo.inches = true;
    }

    public boolean isFlagged() {
	return formatInfo.isHighlighted();
    }

    public int getSpan() {
	return formatInfo.span;
    }

    /**
     * Convenience method to get the row index of a cell in its parent line
     */
    public int getRowIndex() {
	return rowIndex;
    }

    /**
     * Convenience method to set the row index of a cell in its parent line
     */
    public void setRowIndex(int rowIndex) {
	this.rowIndex = rowIndex;
    }

    public void setSpan(int span) {
	formatInfo.span = span;
    }

    public boolean isLocked() {
	return formatInfo.isLocked();
    }

    public Cell copyCell(boolean sameSandbox) {
	return new Cell(this, sameSandbox);
    }

    /**
     * Produce an exact duplicate of this Cell.
     */
    public Cell duplicate() {
	return new Cell(this);
    }

    /**
     * Subclasses may resolve themselves into a different Cell for grid
     * rendering; by default this cell is returned.
     */
    public Cell resolveCell(Sandbox sandbox, MasterReport.ContextProvider contextProvider) {
	return this;
    }

    public static void updateLinks(Sandbox sandbox, List links, int masterProviderId, MasterReport.ContextProvider session) {
	if (links != null) {
	    for (Iterator it = links.iterator(); it.hasNext();) {
		boolean delete = false;
		FieldUpdater fu = (FieldUpdater) it.next();
		Field f = fu.sourceField;
		// Both source and target are resolved before checking compatibility; resolveField returns
		// null for fields that no longer exist.
		fu.sourceField = resolveField(MessageFormat.format(Report.strings.getString("UpdateLinkSourceField"), f != null && fu.sourceField.getName() != null && fu.sourceField.getName().length() > 0 ? fu.sourceField.getName() : ""), sandbox, fu.sourceField, session);
		String labelMsg = MessageFormat.format(Report.strings.getString("UpdateLinkTargetField"), (fu.targetField != null && fu.targetField.getName() != null && fu.targetField.getName().length() > 0) ? fu.targetField.getName() : "");
		fu.targetField = resolveField(labelMsg, sandbox, fu.targetField, session);
		// A source field from a provider other than the master (and not provider 0) marks the link
		// for deletion.
		if (masterProviderId != -1 && fu.sourceField != null && fu.sourceField.getProviderId() != 0 && masterProviderId != fu.sourceField.getProviderId()) {
		    // source field from an outer context
		    delete = true;
		    labelMsg = MessageFormat.format(Report.strings.getString("OuterBlockNoLongerSupports"), f);
		    session.recordError(labelMsg, null, null);
		}
		if (fu.sourceField == null || fu.sourceField.getFieldData() == null || fu.targetField == null || fu.targetField.getFieldData() == null) {
		    delete = true;
		} else if (fu.targetField.getFieldData().acceptsOperand(fu.sourceField.getFieldData()) == false) {
		    session.recordError(labelMsg + MessageFormat.format(Report.strings.getString("_nData_is_no_longer_compatible_n"), fu.targetField, fu.targetField.getFieldData().getText(), fu.sourceField, fu.sourceField.getFieldData().getText()), null, null);
		    delete = true;
		}
		// Links are removed only in DROP mode; in other modes unresolvable links are kept.
		if (delete && sandbox.getUnresolvableMode() == UnresolvableMode.DROP) {
		    it.remove();
		}
	    }
	}
    }

    public static Field resolveField(String fieldLabel, Sandbox sandbox, Field f, MasterReport.ContextProvider session) {
	if (f == null) {
	    return null;
	}
	// Negative field ids are report-owned fields resolved by the session.
	if (f.getFieldId() < 0) {
	    return validateExpressionField(fieldLabel, sandbox, f, session);
	}

	FieldListProvider contextProvider;
	Field result;
	// Provider ids below -1 are looked up through the session loop map when the field is not in
	// the loop set.
	if (f.getProviderId() < -1) {
	    if (session.loopMap != null && !session.loopSet.contains(f)) {
		Long l = (Long) session.loopMap.get(new Long(f.getProviderId()));
		if (l == null){
		    contextProvider = null;
		}else{
		    contextProvider = sandbox.getFieldListProvider(l.intValue());
		}
	    } else {
		contextProvider = sandbox.getFieldListProvider(f.getProviderId());
	    }
	    if (contextProvider == null) {
		// Outside DROP mode a missing provider keeps the unresolved field without recording an
		// error.
		if (sandbox.getUnresolvableMode() != UnresolvableMode.DROP) {
		    return f;
		} else {
		    session.recordError(MessageFormat.format(Report.strings.getString("view_no_longer_exists_n"), fieldLabel, f.getName()), null, null);
		    return null;
		}
	    } else {
		result = contextProvider.getField(f.getFieldId());
		if (result == null) {
		    // fall back to a lookup by name, accepted only for the same data type
		    result = contextProvider.getFieldByName(f.getBaseName(),null);
		    // A field found by name is only kept when its data type matches.
		    if (result != null && result.getDataType() != f.getDataType()) {
			result = null;
		    }
		}
	    }
	} else {
	    result = (Field) f.resolveSelf(sandbox);
	}
	if (result == null) {
	    session.recordError(MessageFormat.format(Report.strings.getString("no_longer_exists_n"), fieldLabel, f.getName()), null, null);
	}
	return result;
    }

    public static Field validateExpressionField(String fieldLabel, Sandbox sandbox, Field f, MasterReport.ContextProvider session) {
	Verify.check(isReportOwned(f), "Calling validateExpressionField with non-report owned (not ad-hoc) field = " + f + "/fdpid=" + f.getProviderId() + "/id=" + f.getFieldId());
	return session.resolveExpression(fieldLabel, sandbox, f);
    }

    public boolean referencesFieldId(int fieldId) {
	if (formatInfo != null && formatInfo.hasStyleAt(fieldId)) {
	    return true;
	} else {
	    return (field != null && field.matchesProvider(fieldId));
	}
    }

    @Override
    public void getLocalizableItems(Object parent, long attributeId, String fieldLabel, List<LocalizableItem> items) {
	if (field instanceof ConstantField && field.getFieldData() instanceof LocalizableProvider) {
	    ((LocalizableProvider) field.getFieldData()).getLocalizableItems(parent, attributeId, fieldLabel, items);
	}
	if (labelField instanceof ConstantField && labelField.getFieldData() instanceof LocalizableProvider) {
	    ((LocalizableProvider) labelField.getFieldData()).getLocalizableItems(parent, attributeId, fieldLabel, items);
	}
    }

    public boolean refersToField(Field field2) {
	if (field != null && field.isEquivalent(field2)) {
	    return true;
	}
	if (MasterReport.CommandInfoListHelper.usesField(commandList, field2)) {
	    return true;
	}
	if (formatInfo != null && formatInfo.refersToField(field2)) {
	    return true;
	}
	return false;
    }

    /**
     * Requestor is a Set which will collect all fields in the cell matching
     * 'providerId'. An EditableOnlySet only receives the field of an editable
     * cell.
     */
    public void collectFields(Sandbox sandbox, int providerId, Set requestor) {
	if (requestor instanceof MasterReport.EditableOnlySet) {
	    if (field != null && editable == true && field.getProviderId() == providerId) {
		((MasterReport.EditableOnlySet) requestor).addAlways(field);
	    }
	} else {
	    collectFieldsOf(field, providerId, requestor);
	    MasterReport.CommandInfoListHelper.collectFieldIds(commandList, sandbox, providerId, requestor);
	    if (formatInfo != null) {
		formatInfo.collectFields(providerId, requestor);
	    }
	}
    }

    /**
     * Lets 'f' add its fields of the specified 'providerId' to 'requestor'.
     * It is OK to send null for 'f'.
     */
    public static void collectFieldsOf(Field f, int providerId, Set<Field> requestor) {
	if (f != null) {
	    // Provider 1 fields are unwrapped by Project before collecting.
	    if (f.getProviderId() == 1) {
		f = Project.unwrapField(f);
	    }
	    f.collectFields(providerId, requestor);
	}
    }

    /**
     * Remap all of the fields in this cell using 'map' (which maps the 'old'
     * field to the 'updated' field).
     */
    public void remapFields(Sandbox sandbox, Map map) {
	setField(remapField(sandbox, field, map));

	if (commandList != null){
	    for (Object o : commandList) {
		WFActionCmdInfo cmdInfo = (WFActionCmdInfo) o;
		if (cmdInfo.getCommandProvider() instanceof WFActionCmdInfo.MyLaunchItem) {
		    ExpressionField expr;
		    WFActionCmdInfo.MyLaunchItem li = (WFActionCmdInfo.MyLaunchItem) cmdInfo.getCommandProvider();
		    if (li.getFormula() != null) {
			expr = (ExpressionField) remapFieldInternal(sandbox, li.getFormula(), map, false);
			if (expr != li.getFormula()) {
			    // The undo edit is recorded before the formula changes so undo can restore it.
			    if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive()) {
				ExtUndoManager.getActiveManager().addEdit(new UndoObjectEdit(this, "Launch Application Formula Edit"));
			    }
			    li.setFormula(expr);
			}
		    }
		} else if (cmdInfo.getCommandProvider() instanceof WFActionCmdInfo.MyFieldUpdaterItem) {
		    WFActionCmdInfo.MyFieldUpdaterItem li = (WFActionCmdInfo.MyFieldUpdaterItem) cmdInfo.getCommandProvider();
		    if (li.getUpdaters() != null) {
			for (Object o1 : li.getUpdaters()) {
			    FieldUpdater fu = (FieldUpdater) o1;
			    fu.setSourceField(remapField(sandbox, fu.sourceField, map));
			}
		    }
		}
	    }
	}
    }

    /**
     * Use the map to remap the specified field and return either the field or
     * the remapped result (if there was one).
     */
    public static Field remapField(Sandbox sandbox, Field f, Map map) {
	return remapFieldInternal(sandbox, f, map, false);
    }

    @Override
    public Object get(int col) {
	return field;
    }

    @Override
    public void set(int col, Object value) {
	field = (Field) value;
    }

    public void setField(Field f) {
	// An undo edit is recorded only when the field actually changes and an undo sequence is
	// active.
	if (f != this.field) {
	    if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive()) {
		ExtUndoManager.getActiveManager().addEdit(new UndoObjectEdit(this, "Cell Field Change edit"));
	    }
	    this.field = f;
	}
    }

    /**
     * Remaps 'f' through 'map'; see remapFieldInternal.
     */
    public static Field remapExpressionField(Sandbox sandbox, String fieldLabel, int providerID, Field f, Map<Object, Field> map, boolean fromPersistentField) {
	return remapFieldInternal(sandbox, f, map, fromPersistentField);
    }

    /**
     * Returns the field mapped for 'f', a formula rebuilt for the provider of
     * the map's fields, or 'f' itself when nothing applies.
     */
    public static Field remapFieldInternal(Sandbox sandbox, Field f, Map<Object, Field> map, boolean fromPersistentField) {
	// Only fields with a positive provider id are remapped; others are returned unchanged.
	if (f != null && f.getProviderId() > 0) {
	    Field source = f;
	    
	    if (source.getProviderId() == 1) {
		source = Project.unwrapField(source);
	    }

	    // formulas are looked up by provider id and expression text
	    Object mapKey;
	    if (source.getFieldId() < 0) {
		// Formula keys have the form "<providerId>%%<expression text>".
		mapKey = Integer.toString(source.getProviderId()) + "%%" + ((ExpressionField) source).getExpressionText((FieldSandbox) sandbox);
	    } else {
		mapKey = source;
	    }
	    // Now see if we have this field in the map.
	    Field nnf = map.get(mapKey);
	    if (nnf != null) {
		if (fromPersistentField) {
		    nnf = FilterField.ofField(sandbox, nnf);
		}
		return nnf;
	    }
	    // An unmapped formula, or one with global references, is rebuilt against the provider of
	    // the map's first value; the map must not be empty here.
	    if (source.getFieldId() < 0 || (source instanceof ExpressionField && ((ExpressionField) source).hasGlobalReference())) {
		// rebuild the formula against the provider of the map's first value
		Field benchmark = (Field) map.values().iterator().next();
		ExpressionField nf;
		if (source instanceof FilterField){
		    nf = new FilterField(sandbox, benchmark.getProviderId(), -98, 4, source.getDefaultOperator());
		}else{
		    nf = new ExpressionField(sandbox, benchmark.getProviderId(), -98, 2, source.getDefaultOperator());
		    String expText = source.getBaseName();
		    if (expText == null || expText.length() == 0 || expText.equals(ExpressionField.defaultFormulaName())) {
			expText = ((ExpressionField) source).getExpressionText((FieldSandbox) sandbox);
		    }
		    // The default text is prefixed with "@", falling back to the source formula's expression
		    // text when the name is empty or the default formula name.
		    nf.setDefaultText("@" + expText);
		}
		nf.copyFrom((ExpressionField) source);
		nf.setCaption(null);
		nf.remapFields(map);
		return nf;
	    }
	}
	return f;
    }

    /**
     * Fill the set with all the fields (key, specifically) that this cell
     * references directly (including complex fields).
     */
    public void collectReferencedFields(Set requestor) {
	collectFieldRefs(field, requestor);
	MasterReport.CommandInfoListHelper.collectFields(commandList, requestor);
	if (formatInfo != null) {
	    formatInfo.collectStyleIds(requestor);
	}
    }

    /**
     * Lets 'f' add its keys to 'requestor'. It is OK to send null for 'f'.
     */
    public static void collectFieldRefs(Field f, Set requestor) {
	if (f != null) {
	    if (f.getProviderId() == 1) {
		f = Project.unwrapField(f);
	    }
	    f.collectKeys(requestor);
	}
    }

    public void mapItems(Sandbox sandbox, Map map) {
	applyMap(sandbox, map);
    }

    @Override
    public void applyMap(Sandbox sandbox, Map map) {
	if (formatInfo != null) {
	    formatInfo.mapItems(sandbox, map);
	}
    }

    /**
     * Resolves the field, formats, label field and commands of this cell in
     * the given sandbox, recording problems with the context provider.
     */
    public void resolveFields(Sandbox sandbox, MasterReport.ContextProvider contextProvider) {
	if (field != null) {
	    field = resolveField(Report.strings.getString("Field") + ((field.getName() != null && field.getName().length() > 0) ? field.getName() : (labelField != null ? labelField.toString() : "")), sandbox, field, contextProvider);
	}
	if (formatInfo != null) {
	    formatInfo.resolveFields(sandbox, contextProvider);
	}
	// operator is transient, so it is rebuilt from operatorCode after reading.
	if (operatorCode != -1) {
	    operator = FieldDataOperator.getOperator(operatorCode);
	}
	if (format != null) {
	    // A format that cannot be resolved is reported, with currency details for cost formats,
	    // and dropped.
	    FieldFormat f = ((FieldFormat) format).resolve(sandbox);
	    if (f != null) {
		f.bindSandbox(sandbox);
		format = f;
	    } else {
		String specificInfo = "";
		if (format instanceof FieldCostData.CostFormatProvider) {
		    FieldCostData.costFormat cf = ((FieldCostData.CostFormatProvider) format).getCostFormat();
		    if (cf.isPercent()) {
			specificInfo = MessageFormat.format(Report.strings.getString("ExtraCostFormatInfo"), cf.currencyCode, cf.pattern);
		    } else {
			specificInfo = MessageFormat.format(Report.strings.getString("ExtraCostFormatInfo2"), cf.currencyCode);
		    }
		}
		contextProvider.recordError(MessageFormat.format(Report.strings.getString("BadFormatResolve"), specificInfo), null, null);
		format = null;
	    }
	}
	if (labelField != null) {
	    labelField.bindSandbox(sandbox);
	}

	// The command launch items resolve against the parent line's block provider, or fieldId when
	// there is no such block.
	int blockId = fieldId;
	if (parentNode != null && parentNode instanceof Line) {
	    Block b = ((Line) parentNode).getBlock();
	    if (b != null) {
		blockId = b.getProviderId();
	    }
	}
	MasterReport.CommandInfoListHelper.resolveLaunchItems(commandList, sandbox, blockId, contextProvider);
    }

    @Override
    public boolean referencesItem(Object item) {
	return Field.refersTo(field, item)
		|| (formatInfo != null && formatInfo.referencesItem(item))
		|| (format != null && ((ItemReferencer)format).referencesItem(item))
		|| Field.refersTo(labelField, item)
		|| (commandList != null && commandList.referencesItem(item));
    }

    public void attachReport(MasterReport report) {
	MasterReport.CommandInfoListHelper.applyReport(commandList, report);
    }

    public void attachSandbox(Sandbox sandbox, Collection alsoConnect) {
	MasterReport.CommandInfoListHelper.collectReportItems(commandList, sandbox, alsoConnect);
    }

    public FieldDataOperator getOperator() {
	return operator;
    }

    public void setOperator(FieldDataOperator operator) {
	this.operator = operator;
	if (operator != null) {
	    operatorCode = this.operator.getCode();
	} else {
	    operatorCode = -1;
	}
    }

    public FieldFormat getFormat2() {
	if (format != null) {
	    // A status icon map that follows the default takes its delegate from the current field
	    // each time.
	    if (format.getStatusIconMap() instanceof ImageChooserPanel.UseDefaultStatusIconMap) {
		ImageChooserPanel.UseDefaultStatusIconMap sm = (ImageChooserPanel.UseDefaultStatusIconMap) format.getStatusIconMap();
		sm.setDelegateFromField(field);
	    }
	    return format;
	}
	if (field != null) {
	    return field.getDefaultFormat();
	} else {
	    return null;
	}
    }

    /**
     * Return the format to use. Normally, return getFormat2(), but for the
     * time distribution header cell in a block with a fiscal time scale,
     * return a format following that time scale.
     */
    public final FieldFormat getFormatFor(Sandbox sandbox) {
	FieldFormat format = getFormat2();
	if (field != null && field.getFieldId() == -13 && format instanceof FieldDateData.DateFieldFormat) {
	    BasicBlock block = getBlock();
	    if (block != null) {
		TimeScale timeScale = block.getTimeScale();
		if (timeScale instanceof FiscalTimeScale) {
		    format = new FieldDateData.TimeScaleDateFieldFormat(sandbox, timeScale, format);
		}
	    }
	}
	return format;
    }

    /**
     * Applies border if required by the cell
     */
    public void applyBorder(GridCellBorderInfo cbi, int row, int col, ReportGrid.ReportFieldDataModel rdm) {
	if (rdm != null) {
	    Line pl = getLine();
	    if (pl == null) {
		pl = rdm.getLine(row);
	    }
	    if (pl != null) {
		if (pl.getBlock().formatInfo != null) {
		    pl.getBlock().formatInfo.applyBorderInfo(cbi);
		}

		if (pl.formatInfo != null) {
		    pl.formatInfo.applyBorderInfo(cbi);
		}

		// the cell left of this one may be a conditional cell
		if (col <= pl.getCells().size() && col > 0) {
		    Cell prev = (Cell) (pl.getCells().get(col - 1));
		    if (prev instanceof ConditionalCell) {
			prev.formatInfo.applyBorderInfo(cbi);
		    }
		}
	    }
	}
	if (formatInfo != null) {
	    formatInfo.applyBorderInfo(cbi);
	}
    }

    /**
     * Applies cell formatting if required by surrounding cells.
     */
    public static void applyRenderer(GridCellRendererInfo cri, ReportGrid.ReportFieldDataModel rdm) {
	if (rdm != null) {
	    if (rdm.getCurrentReport().formatInfo != null) {
		rdm.getCurrentReport().formatInfo.applyRendererInfo(cri);
	    }
	    Block bb = rdm.getBlock(cri.getRow());
	    if (bb != null) {
		bb.applyRowStyle(rdm.getLevel(cri.getRow()), cri);
	    }
	    Line pl = rdm.getLine(cri.getRow());
	    if (pl != null) {

		if (pl.formatInfo != null) {
		    pl.formatInfo.applyRendererInfo(cri);
		}
		pl.applyRendererInfo(cri);
		// the cell left of this one may be a conditional cell
		if (cri.getColumn() <= pl.getCells().size() && cri.getColumn() > 0) {
		    Cell prev = (Cell) (pl.getCells().get(cri.getColumn() - 1));
		    if (prev instanceof ConditionalCell) {
			prev.formatInfo.applyRendererInfo(cri);
		    }
		}
	    }
	}
    }

    /**
     * Applies the formatting of the surrounding report, block and line, then
     * this cell's own formatting.
     */
    public void renderCell(GridCellRendererInfo cri, ReportGrid.ReportFieldDataModel rdm) {
	applyRenderer(cri, rdm);
	if (formatInfo != null) {
	    formatInfo.applyRendererInfo(cri);
	}
    }

    public Field getField() {
	return field;
    }

    /**
     * Subclasses may resolve themselves for a grid column; by default this
     * cell is returned.
     */
    public Cell resolveGridCell(Sandbox sandbox, FieldDataProvider gridProvider, ReportGrid.ReportFieldDataModel rdm, Block block) {
	return this;
    }

    public boolean isBlank() {
	return false;
    }

    public boolean hasField() {
	return (field != null);
    }

    /**
     * Subclasses may resolve themselves for an iterated row; by default this
     * cell is returned.
     */
    public Cell resolveIterated(Sandbox sandbox, FieldDataProvider gridProvider, FieldIteratorProvider iterRef) {
	return this;
    }

    /**
     * Applies the format to the time distribution header field if the field
     * supports it.
     *
     * @param format The format to apply
     */
    public void applyFormatToField(final FieldFormat format) {
	if (field != null && field.getFieldId() == -13 && (format == null || format.supports(field.getFieldData()))) {
	    field.setFormat(format);
	}
    }

    /**
     * Replaces the field, dropping the cell format when the data type changes
     * and updating the field provider id.
     */
    public void replaceField(final Field newField) {

	// The format is dropped when the field is cleared or its data type changes, since it may not
	// fit the new data.
	if (format != null) {
	    if (field == null || newField == null || newField.getDataType() != field.getDataType()) {
		format = null;
	    }
	}
	field = newField;
	if (field != null) {
	    // fieldId is kept when already set and the new provider id is negative.
	    if (fieldId < 0 || newField.getProviderId() >= 0) {
		fieldId = newField.getProviderId();
	    }
	} else {
	    fieldId = -1;
	}
    }

    /**
     * Returns true for fields owned by the report (ad-hoc fields such as text
     * and formula fields).
     */
    public static boolean isReportOwned(Field field) {
	// Ids -1 to -99, id -103 and persistent formulas count as report-owned.
	if (field != null && ((field.getFieldId() <= -1 && field.getFieldId() >= -99) || field.getFieldId() == -103 || Project.isPersistentFormula(field))) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * True for text, special and formula cells, or for an empty cell without a
     * provider.
     */
    public boolean isSummary() {
	if (field != null) {
	    return (isTextCell() || isSpecial() || isFormulaCell());
	} else {
	    // An empty cell counts as summary only when fieldId is -1.
	    return fieldId == -1;
	}
    }

    public boolean isSpecial() {
	if (field != null) {
	    return (field.getFieldId() == -13 || field.getFieldId() == -14);
	} else {
	    return false;
	}
    }

    public boolean isTextCell() {
	// A cell without a field also counts as a text cell.
	if (field == null || field.getFieldId() == -99) {
	    return true;
	}
	return false;
    }

    public boolean isFormulaCell() {
	return (field != null && field.getFieldId() == -98);
    }

    public void setSlot(Slot s) {
	slot = s;
    }

    public Slot getSlot() {
	return slot;
    }

    /**
     * Stores the user's preference whether the cell is time distributed.
     */
    public void setTimeDistributed(boolean timeDistributed) {
	this.timeDistributed = timeDistributed;
    }

    public boolean isTimeDistributed() {
	return timeDistributed;
    }

    /**
     * Returns the child TreeNode at index childIndex.
     */
    @Override
    public TreeNode getChildAt(int childIndex) {
	return null;
    }

    /**
     * Returns the number of children TreeNodes the receiver contains.
     */
    @Override
    public int getChildCount() {
	return 0;
    }

    /**
     * Returns the parent TreeNode of the receiver.
     */
    @Override
    public TreeNode getParent() {
	return null;
    }

    /**
     * Returns the index of node in the receivers children. If the receiver does
     * not contain node, -1 will be returned.
     */
    @Override
    public int getIndex(TreeNode node) {
	return -1;
    }

    @Override
    public boolean getAllowsChildren() {
	return false;
    }

    @Override
    public boolean isLeaf() {
	return true;
    }

    @Override
    public Enumeration children() {
	return null;
    }

    /**
     * Edits this cell in a modal dialog.
     * 
     * @param parent The parent of the dialog.
     * @param sandbox The sandbox which owns the fields of the cell.
     * @param parentLine The line of the cell, or null.
     * @param gridCell The grid cell shown in the dialog.
     * @param reportViewer The report component.
     * @return whether the dialog was applied
     */
    public final boolean editCell(JDialog parent, Sandbox sandbox, Line parentLine, Cell gridCell, ReportComponent reportViewer) {
	return editCellAt(parent, sandbox, parentLine, gridCell, reportViewer, 0);
    }

    /**
     * Same as editCell, with an explicit edit mode for the dialog.
     */
    public boolean editCellAt(JDialog parent, Sandbox sandbox, Line parentLine, Cell gridCell, ReportComponent reportViewer, int editMode) {
	ReportEditCellDlg editor;
	int editBlock = 0;
	if (parentLine != null) {
	    // limit editing when the field belongs to the block or to a level above it
	    if (getField() != null && !specific) {
		if (parentLine.getBlock().isCellBlock()) {
		    editBlock = 2;
		} else {
		    int providerForFieldId = getField().getProviderId();
		    if (parentLine.getBlock().compareLevel(sandbox, providerForFieldId) < 0) {
			editBlock = 1;
		    }
		}
	    }
	    editor = new ReportEditCellDlg(parent, sandbox, this, parentLine, editBlock, gridCell, reportViewer, editMode);
	} else {
	    editor = new ReportEditCellDlg(sandbox, this, gridCell, reportViewer);
	}
	editor.setModal(true);
	// The dialog is modal, so applied is read after the user closes it.
	editor.show();
	return (editor.applied);
    }

    public void recordUndo() {
	if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive()) {
	    ExtUndoManager.getActiveManager().addEdit(new UndoCellEdit("Cell edit"));
	}
    }

    @Override
    public WFActionCmdInfo.CommandInfoList getCommandList() {
	return commandList;
    }

    @Override
    public void setCommandList(WFActionCmdInfo.CommandInfoList commandList) {
	this.commandList = commandList;
    }

    @Override
    public void remapForms(Sandbox sandbox, Map formMap) {
	WFActionCmdInfo.CommandInfoList.remapAllForms(this, sandbox, formMap);
    }

    @Override
    public int getCount() {
	return 0;
    }

    @Override
    public int getMode() {
	BasicBlock block = getBlock();
	if (block != null) {
	    return block.getMode();
	} else if (isTextCell() || isSpecial() || getField() == null) {
	    return 0;
	} else {
	    return getField().getProviderId();
	}
    }

    public static int getOrdinal(Cell cell) {
	return cell.ordinal;
    }

    public static boolean isTimeDistributed(Cell cell) {
	return cell.timeDistributed;
    }

    public static OutlineNode getParentNode(Cell cell) {
	return cell.parentNode;
    }

    public static WFActionCmdInfo.CommandInfoList getCommandList(Cell cell) {
	return cell.commandList;
    }

    public static int setOrdinal(Cell cell, int ordinal) {
	cell.ordinal = ordinal;
	return ordinal;
    }

    public static boolean setTimeDistributed(Cell cell, boolean timeDistributed) {
	cell.timeDistributed = timeDistributed;
	return timeDistributed;
    }

    public static OutlineNode setParentNode(Cell cell, OutlineNode parentNode) {
	cell.parentNode = parentNode;
	return parentNode;
    }

    public static WFActionCmdInfo.CommandInfoList setCommandList(Cell cell, WFActionCmdInfo.CommandInfoList commandList) {
	cell.commandList = commandList;
	return commandList;
    }

    /**
     * Snapshots the cell's state at construction; undo and redo both swap the snapshot with the
     * current state, so repeated calls alternate.
     */
    class UndoCellEdit extends ExtUndo {

	public int oldFieldId;
	public int oldOperatorCode;
	public int oldLabelFlags;
	public int oldOrdinal;
	public boolean oldTimeDistributed;
	public String oldLabel;
	public String oldTooltip;
	public Field oldLabelField;
	public String oldComment;
	public Icon oldIcon;
	public Field oldField;
	public FieldFormat oldFormat;
	public CellFormatInfo oldFormatInfo;
	public CellFormatInfo oldLabelFormatInfo;
	public OutlineNode oldParentNode;
	public WFActionCmdInfo.CommandInfoList oldCommandList;

	public UndoCellEdit(String type) {
	    super(type);
	    oldFieldId = fieldId;
	    oldOperatorCode = operatorCode;
	    oldLabelFlags = labelFlags;
	    oldOrdinal = Cell.getOrdinal(Cell.this);
	    oldTimeDistributed = Cell.isTimeDistributed(Cell.this);
	    oldLabel = label;
	    oldTooltip = tooltip;
	    oldLabelField = labelField;
	    oldComment = comment;
	    oldIcon = icon;
	    oldField = field;
	    oldFormat = format;
	    // Format info and command list are kept by reference; later changes made in place to those
	    // objects are not undone.
	    oldFormatInfo = formatInfo;
	    oldLabelFormatInfo = labelFormatInfo;
	    oldParentNode = Cell.getParentNode(Cell.this);
	    oldCommandList = Cell.getCommandList(Cell.this);
	}

	private void swapState() {
	    int ifi = fieldId;
	    fieldId = oldFieldId;
	    oldFieldId = ifi;

	    int ioc = operatorCode;
	    operatorCode = oldOperatorCode;
	    oldOperatorCode = ioc;

	    int ilf = labelFlags;
	    labelFlags = oldLabelFlags;
	    oldLabelFlags = ilf;

	    int io = Cell.getOrdinal(Cell.this);
	    Cell.setOrdinal(Cell.this, oldOrdinal);
	    oldOrdinal = io;

	    boolean otd = Cell.isTimeDistributed(Cell.this);
	    Cell.setTimeDistributed(Cell.this, oldTimeDistributed);
	    oldTimeDistributed = otd;

	    String il = label;
	    label = (String) (oldLabel);
	    oldLabel = il;

	    String it = tooltip;
	    tooltip = (String) (oldTooltip);
	    oldTooltip = it;

	    Field olf = labelField;
	    labelField = (Field) (oldLabelField);
	    oldLabelField = olf;

	    String oc = comment;
	    comment = (String) (oldComment);
	    oldComment = oc;

	    Icon ici = icon;
	    icon = (Icon) (oldIcon);
	    oldIcon = ici;

	    Field oldF = field;
	    field = (Field) oldField;
	    oldField = oldF;

	    FieldFormat of2 = format;
	    format = (FieldFormat) (oldFormat);
	    oldFormat = of2;

	    CellFormatInfo ofi = formatInfo;
	    formatInfo = (CellFormatInfo) (oldFormatInfo);
	    oldFormatInfo = ofi;

	    CellFormatInfo lfi = labelFormatInfo;
	    labelFormatInfo = (CellFormatInfo) (oldLabelFormatInfo);
	    oldLabelFormatInfo = lfi;

	    OutlineNode onc = Cell.getParentNode(Cell.this);
	    Cell.setParentNode(Cell.this, oldParentNode);
	    oldParentNode = onc;

	    WFActionCmdInfo.CommandInfoList ncl = Cell.getCommandList(Cell.this);
	    Cell.setCommandList(Cell.this, (WFActionCmdInfo.CommandInfoList) oldCommandList);
	    oldCommandList = ncl;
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
}
