/*
 * Holds a formula as a flat token list (fieldList, whitespace included) plus an operator tree
 * whose top node is root. Value, slot, iterator and range requests go to root, after an optional
 * cache lookup in the task. parse drives a recursive-descent parser: parseToken, parseExpression
 * and parseLevel share the transient fields remaining, lookahead, providerIterator,
 * candidateIterator and xmlNames, and these only hold meaning during one parse call. Text that
 * fails to parse can be kept as literal text under flag 131072, and value requests then return a
 * copy of the field's own data. Copying, validation and remapping walk fieldList; copyFrom and
 * validateWith call normalizeRoot when root is not an element of it.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.UnitGroup;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PerformanceAuditor;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * ExpressionField allows arbitrary expressions to be evaluated.
 */
public class ExpressionField extends DefaultField implements ComparingField, DefaultValueProvider
{
    /**
     * Supplies the parser's error messages and the placeholder formula names that getColumnName
     * checks for.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.load("fieldengine.ExpressionField");
    public static Log log3 = Log.getLog(ExpressionField.class);
    public static final long serialVersionUID = 465086722243895487L;

    /**
     * Tokens in text order, whitespace tokens included; getExpressionText joins their texts to
     * rebuild the formula, and root is normally one of these same objects.
     */
    public LinkedNodeList fieldList;
    /**
     * Top node of the parsed tree; null means there is no formula, and most delegating methods
     * then return null or false.
     */
    public Field root;
    /**
     * Kept as the tooltip text, not as the formula; it is serialized from stream version 1 on.
     */
    private String text;
    /**
     * Set by setCaption and returned by getKey2 in place of the base key; serialized from stream
     * version 2 on.
     */
    private String customName;

    /**
     * getColumnName treats a base name equal to this text as a placeholder and shows the
     * expression text instead.
     */
    static public String defaultFormulaName()
    {
        return resourceBundle.getString("DefaultFormulaName");
    }

    static public String bracketFormulaName()
    {
        return resourceBundle.getString("BracketFormulaName");
    }

    /**
     * fieldList is not assigned here and stays null until parse, copyFrom or readExternal sets it;
     * normalizeRoot uses this form as a scratch field that parse fills.
     */
    public ExpressionField()
    {
        setOptionOne(true);
        text = "";
    }

    /**
     * Starts with an empty token list, no root and string-typed sample data; parse later replaces
     * the data with the formula's result type.
     */
    public ExpressionField(
        FieldSandbox fsb,
        int fieldId,
        int parentId,
        int modeFlags,
        ResourceBundle rsb,
        String key,
        XMLFieldItem mapping,
        FieldDataOperator parent)
    {
        super( fieldId,
               parentId,
               modeFlags,
               rsb,
               key,
               mapping,
               new FieldStringData( fsb ),
               parent);
        setOptionOne(true);
        fieldList = new LinkedNodeList();
        root = null;
        text = "";
        xmlNames = false;
    }

    public ExpressionField(
        FieldSandbox fsb,
        int fieldId,
        int parentId,
        int modeFlags,
        ResourceBundle rsb,
        String key,
        FieldDataOperator parent)
    {
        // Same as the full constructor without an XML mapping.
        this( fsb, fieldId, parentId, modeFlags, rsb, key, (XMLFieldItem)null, parent );
    }

    public ExpressionField(
        FieldSandbox fsb,
        int fieldId,
        int parentId,
        int modeFlags,
        FieldDataOperator parent)
    {
        // Same as the full constructor without resource bundle, key or XML mapping.
        this( fsb, fieldId, parentId, modeFlags, null, null, (XMLFieldItem)null, parent);
    }

    /**
     * Takes the data object supplied by the caller instead of string data, and leaves xmlNames set
     * to true; parse overwrites xmlNames from its own argument.
     */
    public ExpressionField(
        FieldSandbox fsb,
        int fieldId,
        int parentId,
        int modeFlags,
        FieldData data,
        FieldDataOperator parent)
    {
        super( fieldId,
               parentId,
               modeFlags,
               null,
               null,
               null,
               data,
               parent);
        setOptionOne(true);
        fieldList = new LinkedNodeList();
        root = null;
        text = "";
        xmlNames = true;
    }

    /**
     * The base class copies the common state, then copyFrom replaces the tokens with copies so the
     * two fields share no token objects.
     */
    public ExpressionField (ExpressionField expressionField)
    {
        super( expressionField );
        copyFrom( expressionField );
    }

    @Override
    public String getKey2()
    {
        // A custom caption always wins. Without one, the base key is used only when the provider
        // id is at least -1 and the field id is below 100000000; otherwise customName, which is
        // null here, is returned. Example: provider id -2 and no caption gives null.
        if (customName == null)
            if (getProviderId() >= -1 && getFieldId() < 100000000)
                return super.getKey2();
        return customName;
    }

    @Override
    public void setCaption (String s)
    {
        // Only customName changes, and the base caption is left as it was, so getKey2 reports the
        // new name.
        customName = s;
    }

    @Override
    public void enforcePermission (FieldSandbox fsb, Object level)
        throws FieldSecurityException
    {
        // Checks this field first and then each token in list order; the first
        // FieldSecurityException ends the walk, so later tokens are not checked.
        checkPermission (fsb, level);
        ExtListIterator iter = fieldList.extListIterator();
        iter.reset();
        while (iter.hasNext()) {
            Field field = (Field) iter.next();
            field.enforcePermission(fsb, level);
        }
    }

    @Override
    public boolean isOptionFourSet()
    {
        // The result is cached until setOptionFour or parse resets it; other edits of fieldList
        // do not reset it, so code that edits the list must call setOptionFour to refresh it.
        if (constantState == NOT_EVALUATED) {
        	if (allChildrenConstant()) {
        		constantState = ALL_CONSTANT;
        	} else {
        		constantState = NOT_ALL_CONSTANT;
        	}
        }
        return constantState == ALL_CONSTANT;
    }

    @Override
    public void setOptionFour(boolean state)
    {
        // Resetting the cache makes the next isOptionFourSet call walk the token list again.
        super.setOptionFour(state);
        constantState = NOT_EVALUATED;
    }

    private boolean allChildrenConstant()
    {
        // Gives false unless this field's own option four is set. Tokens with a negative field id
        // are skipped, so only tokens with ids of zero or more can make the answer false; an empty
        // list gives true.
        if (isOptionFour()) {
            ExtListIterator iter = fieldList.extListIterator();
            iter.reset();
            while (iter.hasNext()) {
				Field field = (Field) iter.next();
                if (field.getFieldId() >= 0)
                    if (!field.isOptionFourSet()) return false;
			}
            return true;
        }
        return false;
    }

	public boolean isConstantRoot()
	{
		// False when root is null or is any other kind of field.
		return root instanceof ConstantField;
	}

    @Override
    public boolean isSpecialKind()
    {
        // Cached like constantState; only parse resets it, so it keeps its answer until the
        // formula is reparsed.
        if (referenceState == NOT_EVALUATED) {
        	if (anyChildReferencing()) {
        		referenceState = SOME_REFERENCING;
        	} else {
        		referenceState = NOT_REFERENCING;
        	}
        }
        return referenceState == SOME_REFERENCING;
    }

    private boolean anyChildReferencing()
    {
        // True at once when the base class says so; otherwise true as soon as any token reports
        // isSpecialKind, and false for an empty list.
        if (!super.isSpecialKind()) {
            ExtListIterator iter = fieldList.extListIterator();
            iter.reset();
            while (iter.hasNext()) {
				Field field = (Field) iter.next();
                if (field.isSpecialKind()) return true;
			}
            return false;
        }
        return true;
    }

    @Override
    public void setDefaultText(String newDefault)
    {
        super.setDefaultText( newDefault );
    }


    @Override
    public Object clone()
    {
        // Goes through the copy constructor, so the clone gets its own copies of every token.
        return new ExpressionField (this);
    }

    @Override
    public boolean isEqualTo (Field other)
    {
        // Fields with an id of zero or more use only the base class equality and never reach the
        // token comparison in equals; negative ids use equals below.
        if (this == other) {
            return true;
        }
        if (getFieldId() >= 0) {
            return super.equals( other );
        } else {
            return equals (other);
        }
    }

    @Override
    public boolean equals (Object obj)
    {
        if (this == obj) {
            return true;
        }
        // Base equality must hold first. Ids from 0 up to 100000000 then count as equal with no
        // look at the formula. Otherwise another formula must have the same number of tokens,
        // pairwise equal by position with whitespace tokens taking part too, while a DummyField is
        // judged by isCompatibleWith.
        if (super.equals( obj )){
            if (getFieldId() >= 0 && getFieldId() < 100000000) {
                return true;
            }
            if (obj instanceof ExpressionField){
                ExpressionField other = (ExpressionField)obj;
                if (fieldList.size() == other.fieldList.size()){
                    Iterator myIterator = fieldList.iterator();
                    Iterator otherIterator = other.fieldList.iterator();
                    while( myIterator.hasNext() ){
                        if (!((Field) myIterator.next()).equals( (Field) otherIterator.next() )){
                            return false;
                        }
                    }
                    return true;
                }
            }else if (obj instanceof DummyField){
                return isCompatibleWith ((Field) obj);
            }
        }
        return false;
    }

    /**
     * Each token is replaced by its getReference() form, with null kept as null, and the list is
     * written into the stream here. The returned value is the reference standing for root, which
     * the caller writes next; it is null when root is not one of the listed objects.
     */
    public static Field writeFieldList(ObjectOutput out, List fl, Field root)
        throws IOException
    {
        Field newRoot = null;
        LinkedNodeList tempList = new LinkedNodeList();
        for (Iterator it = fl.iterator(); it.hasNext(); ) {
            Field f = (Field)it.next();
            Field ref = f != null ? f.getReference() : null;
            tempList.add(ref);
            if (f == root) {
                newRoot = ref;
            }
        }
        out.writeObject(tempList);
        return newRoot;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws java.io.IOException
    {
        // Stream layout: version int, base state, token list, root, text, custom name;
        // readExternal reads the fields back in this same order.
        final int FORMAT_VERSION = 2;
        out.writeInt(FORMAT_VERSION);
        super.writeExternal(out);
        out.writeObject(writeFieldList (out, this.fieldList, this.root));
        out.writeObject (text);
        // The stamp only sets the custom name; it writes nothing, so readExternal reads the name
        // right after the text.
        writeStamp (out, '^');
        out.writeObject (customName);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // Version 0 streams carry only list and root, and version 1 adds text. The caches are not
        // read: they keep their initial NOT_EVALUATED and Integer.MIN_VALUE values, so the first
        // query recomputes them.
        int version = in.readInt();
        super.readExternal(in);
        fieldList = (LinkedNodeList)in.readObject();
        root = (Field)in.readObject();
        if (version >= 1) {
            text = (String)in.readObject();
        }
        if (version >= 2) {
            customName = (String)in.readObject();
        }
    }

    /**
     * We need to get a copy of each member of the fieldList vector,
     * not to link up to the old entries!!
     */
    public void copyFieldList(ExpressionField source)
    {
        // Root is matched by identity, so the new root is the copy at the same position as the
        // source root. If the source root is not in its list, root stays null and copyFrom repairs
        // it. Example: source list [a, +, b] with root +, giving the copy of + as the new root.
        fieldList = new LinkedNodeList();
        root = null;
        ExtIterator iter = source.fieldList.extListIterator();
        iter.reset();
        while (iter.hasNext()) {
            Field ref = (Field) iter.next();
            Field copy = null;
            if (ref != null) {
                copy = ref.copy();
            }
            fieldList.add(copy);
            if (source.root == ref) {
                root = copy;
            }
        }
    }

    /**
     * Fills this expressionField with the data of the source
     */
    public void copyFrom(ExpressionField source)
    {
        // Copying from itself would replace fieldList with a new empty list before reading it,
        // which would lose every token.
        if (this == source) {
            return;
        }
        copyFieldList (source);
        // The source root was not in its list, so the copied text is reparsed to get a root that
        // is. If that still gives no root, the list is copied again because normalizeRoot may have
        // replaced it, and root becomes a copy that sits outside the list.
        if (root == null && source.root != null) {
            normalizeRoot (Util.getSandbox());
            if (root == null) {
                copyFieldList (source);
                root = source.root.copy (); // just in case normalizeRoot fails
            }
        }
        text = source.text;
        customName = source.customName;
        /* take over the source's data when the types differ, otherwise only its format */
        if (getFieldData() != null && source.getFieldData() != null) {
            if (source.getFieldData().getTypeCode() != getFieldData().getTypeCode()) {
                setFieldData( source.getDataCopy());
            } else {
                getFieldData().setFormat(source.getFieldData().getFormat());
            }
        }
    }

    /**
     * To get the text used for the tooltip, we simply return the saved text.
     */
    @Override
    public String getTooltip()
    {
        return text;
    }

    /**
     * To set the tooltip to something, we set the saved text to that.
     */
    @Override
    public void setTooltip( String t )
    {
        text = t;
    }

    /**
     * Stores the value as literal text, without parsing it as an expression.
     */
    public void setLiteralText( Sandbox sb, String value ) {
        // Set first so that value requests return the stored data copy instead of evaluating root.
        addParseFlags( 131072 ); // literal, not parsed
        // Clearing first makes the literal token the only token, so getExpressionText gives back
        // the whole text exactly as it was given.
        clearFields();
        root = new WhiteSpaceField ( sb, value );
        fieldList.add(root);
    }

    /**
     * In order to reuse a field, or to reparse a field, we need to reinitialize
     * the list of contained fields.
     */
    public void clearFields ()
    {
        // Only the tree and the list are reset; flags and the caches stay as they are until parse
        // runs.
        root = null;
        fieldList.clear();
    }

    /**
     * Check to determine if the root of expression is set.
     *
     * @return <code>true</code> if the root is not set. Otherwise, <code>false </code>.
     */
    public boolean hasNoRoot()
    {
        return root == null;
    }

    /**
     * To iterate over the fields within an expression, we provide access to its <em>fieldList</em>.
     */
    public ExtIterator fieldIterator()
    {
        // The iterator walks fieldList directly, whitespace tokens included.
        return fieldList.extIterator();
    }

    public FieldData computeData(FieldSandbox fsb, FieldDataOperator op) throws Exception {
        // The value of the formula under the operator (null: its own), on sample data: its type
        // is the formula's result type. Null without a root.
        if( root == null )
            return null;
        return root.cloneData( fsb, op );
    }

    /**
     * When computing the data for an ExpressionField, we use the special keys of the root field.
     */
    @Override
    public FieldData fetchData(
        FieldSandbox fsb,
        FieldDataProvider task,
        Slot slot) {
        // Order: a cache read if the task is a FieldCacher, then computing, then a store in
        // finally if the task is a FormulaCacher; the two checks are independent, so a task may be
        // read from without being written to. No permission is checked here. With no root and no
        // literal flag the result is null and nothing is cached.
        FieldData fd = null;
        if( task instanceof FieldCacher ){
            fd = ((FieldCacher) task).getCachedValue( fsb, this, slot );
            if( fd != null ){
                PerformanceAuditor.ForFormulas.recordCached(this);
                return fd;
            }
        }
        try {
            long start = PerformanceAuditor.now();
            if( hasFlags( 131072 )){
                // Literal text has no tree to evaluate, so the field's own data is copied and its
                // state reset.
                fd = getDataCopy ();
                fd.resetState();
            } else if( root != null ){
                fd = root.fetchData( fsb, task, slot );
            }
            PerformanceAuditor.ForFormulas.record(this, start);
        } finally {
            if( (fd != null) && (task instanceof FormulaCacher) ){
                ((FormulaCacher)task).putCachedValue( fsb, this, fd, slot );
            }
        }
        return fd;
    }


    @Override
    public FieldData fetchCached(FieldSandbox fsb, FieldDataProvider task, Slot slot, boolean enforce)
        throws FieldGetDataException {
        // The permission check comes before the cache lookup, so a caller without permission gets
        // the exception and never a cached value.
        if (enforce) {
            checkPermission (fsb, (Object) task);
        }
        FieldData fd = null;
        if( task instanceof FieldCacher ){
            fd = ((FieldCacher) task).getCachedValue( fsb, this, slot );
            if( fd != null ){
                PerformanceAuditor.ForFormulas.recordCached(this);
                return fd;
            }
        }
        try {
            long start = PerformanceAuditor.now();
            // Unlike fetchData, literal handling sits inside the root check; setLiteralText always
            // sets a root, so literal fields still get here.
            if( root != null ){
                if( hasFlags( 131072 )){
                    fd = getDataCopy ();
                    fd.resetState();
                } else {
                    fd = root.fetchCached( fsb, task, slot, enforce );
                }
            }
            PerformanceAuditor.ForFormulas.record(this, start);
        } finally {
            if( (fd != null) && (task instanceof FormulaCacher) ){
                ((FormulaCacher)task).putCachedValue( fsb, this, fd, slot );
            }
        }
        return fd;
    }

    /**
     * When computing the data for an ExpressionField, we use the special keys of the root field.
     */
    @Override
    public FieldData getDataOver (FieldSandbox fsb, FieldDataProvider task, Slot slot,
                          ExtIterator refPoints, FieldDataOperator op, boolean enforce)
        throws FieldGetDataException
    {
        // A null op is replaced by the field's default; if that is also null, the op == null test
        // below treats it like the parent operator.
        if( root == null )
            return null;
        if( op == null ){
            op = getDefaultOperator();
        }
        FieldData fd = null;
        // The cache is used only when isDirectAccess holds, so values computed under other
        // operators or reference points are never read under the plain slot key.
        if( isDirectAccess( task, refPoints, op )
        && (task instanceof FieldCacher) ){
            if( enforce ){
                checkPermission( fsb, (Object) task );
            }
            fd = ((FieldCacher)task).getCachedValue( fsb, this, slot );
            if( fd != null ){
                PerformanceAuditor.ForFormulas.recordCached( this );
                return fd;
            }
        }
        try {
            long start = PerformanceAuditor.now();
            if( hasFlags( 131072 )){
                fd = getDataCopy ();
                fd.resetState();
            } else if( ( op == FieldDataOperator.getParentOperator() ) || ( op == null ) ){
                if( enforce ){
                    checkPermission( fsb, (Object) task );
                }
                fd = root.getDataOver( fsb, task, slot, refPoints, null, enforce );
            } else {
                fd = super.getDataOver( fsb, task, slot, refPoints, op, enforce );
            }
            PerformanceAuditor.ForFormulas.record( this, start );
        } finally {
            // Stores under the same condition as the read, so the cache only ever holds
            // direct-access values.
            if( (fd != null)
            && isDirectAccess( task, refPoints, op )
            && (task instanceof FormulaCacher) ){
                ((FormulaCacher)task).putCachedValue( fsb, this, fd, slot );
            }
        }
        return fd;
    }

    @Override
    public boolean canRead (FieldSandbox sandbox, FieldDataProvider pieElement, Slot slot)
    {
        // Without a root nothing can be read.
        if (root != null) {
            return root.canRead (sandbox, pieElement, slot);
        }
        return false;
    }

    /**
     * When determining the slot for an ExpressionField, we use the
     * special keys of the root field.
     */
    @Override
    public Slot getSlot(FieldSandbox fsb, FieldDataProvider task) {
        // Null without a root.
        if( root != null ){
            return root.getSlot( fsb, task );
        }
        return null;
    }

    /**
     * When determining the slot for an ExpressionField under the control of an
     * operator, we can optimize accordingly.
     */
    @Override
    public Slot computeSlot(FieldSandbox fsb, FieldDataProvider pie, ExtIterator refPoints, FieldDataOperator op){
        // Under the parent operator the root computes the slot itself; other operators fall back
        // to the base class over this field.
        if( root == null ){
            return null;
        }
        if( op == null ){
            op = getDefaultOperator();
        }
        if( op == FieldDataOperator.getParentOperator() ){
            return root.computeSlot( fsb, pie, refPoints, null );
        }
        return super.computeSlot( fsb, pie, refPoints, op );
    }

    /**
     * When determining the iterator for an ExpressionField, we use the
     * special keys of the root field.
     */
    @Override
    public ExtIterator getIterator(FieldSandbox fsb, FieldDataProvider task) {
        // Null without a root.
        if( root != null ){
            return root.getIterator( fsb, task );
        }
        return null;
    }

    /**
     * When determining the iterator for an ExpressionField under the control of an
     * operator, we can optimize accordingly.
     */
    @Override
    public ExtIterator computeIterator(
        FieldSandbox fsb,
        FieldDataProvider pie,
        ExtIterator refPoints,
        FieldDataOperator op ){
        // Same split as computeSlot: the parent operator goes to root with a null operator, the
        // rest to the base class.
        if( root == null ){
            return null;
        }
        if( op == null ){
            op = getDefaultOperator();
        }
        if( op == FieldDataOperator.getParentOperator() ){
            return root.computeIterator( fsb, pie, refPoints, null );
        }
        return super.computeIterator( fsb, pie, refPoints, op );
    }

    /**
     * Whether the expression's fields hold the given field; an operator field stands for its
     * operator, whatever its operands.
     */
    public boolean containsField(Field field)
    {
        // Only the direct tokens are searched, not nested formulas. An operator argument matches
        // any operator token holding the same operator instance, whatever its operands; any other
        // argument matches by identity or equals. Example: looking for one "+" token matches every
        // "+" in the formula.
        ExtListIterator iter = fieldList.extListIterator();
        iter.reset();
        while (iter.hasNext()) {
            Field f = (Field)iter.next();
            if (field instanceof OperatorField) {
                if (f instanceof OperatorField && ((OperatorField)f).operator == ((OperatorField)field).operator) {
                    return true;
                }
            } else if (f == field || (f != null && f.equals(field))) {
                return true;
            }
        }
        return false;
    }

    public boolean hasFlaggedOperator()
    {
        // True when any operator token's operator reports isDated(); other tokens are ignored.
        ExtListIterator iter = fieldList.extListIterator();
        iter.reset();
        while (iter.hasNext()){
            Field op = (Field)iter.next();
            if (op instanceof OperatorField){
                if( ((OperatorField)op).operator.isDated() ){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int getRangeKind()
    {
        // With a root the range kind is the root's; otherwise the base class decides.
        if( root != null ){
            return root.getRangeKind();
        }
        return super.getRangeKind();
    }

    static public String textOf (FieldSandbox sb, Field field)
    {
        // Constants are shown by fetching their value with no provider or slot and formatting it
        // with the default format; other fields by name; null gives an empty string.
        String text = "";
        if (field instanceof ConstantField){
            FieldData value = field.fetchData (sb, (FieldDataProvider)null, (Slot)null);
            text += value.formatWithDefault();
        } else if (field != null){
            text += field.getName();
        }
        return text;
    }

    /**
     * Uses getLabelName(true), the same name form parseToken matches when xmlNames is set, so this
     * text can be reparsed in that mode.
     */
    static public String xmlTextOf (FieldSandbox sb, Field field)
    {
        String text = "";
        if (field instanceof ConstantField){
            FieldData value = field.fetchData (sb, (FieldDataProvider)null, (Slot)null);
            text += value.formatWithDefault();
        } else if (field != null){
            text += field.getLabelName( true );
        }
        return text;
    }

    public String getExpressionText(FieldSandbox fsb)
    {
        // Joins the text of every token, whitespace included, so the result rebuilds what parse
        // read, with constants reformatted. Each element is read with current() before the
        // iterator moves on; a null list gives an empty string.
        StringBuffer expressionText = new StringBuffer();
        if (fieldList != null){
            ExtListIterator iter = fieldList.extListIterator();
            iter.reset();
            while (iter.hasNext()){
                Field field = (Field)iter.current();
                expressionText.append( textOf( fsb, field ) );
                iter.next();
            }
        }
        return expressionText.toString();
    }

    public String getUnresolvedText(FieldSandbox fsb)
    {
        // Same join as getExpressionText but with XML label names; unlike it, it does not guard
        // against a null fieldList.
        StringBuffer gfxText = new StringBuffer();
        ExtListIterator iter = fieldList.extListIterator();
        iter.reset();
        while (iter.hasNext()){
            Field field = (Field)iter.current();
            gfxText.append (xmlTextOf (fsb, field ));
            iter.next();
        }
        return gfxText.toString();
    }

    /**
     * A formula's value comes from root, so writes are ignored without raising an exception.
     */
    @Override
    public void putData(
        FieldSandbox fsb,
        FieldDataProvider task,
        String user,
        Slot slot,
        FieldFormat format) throws FieldPutDataException
    {
    }

    /**
     * Here we take a String and parse into the FieldList.
     *
     * @param fsb contains all the context for the expression
     * @param provider of fields for the expression, can be null.
     * @param expression is the string to be parsed into fields.
     * @param xmlNames matches fields by their XML label names
     * @throws Exception if the expression fails the full parse, unknown fields, bad syntax.
     */
    public void parse (FieldSandbox fsb, FieldListProvider provider, String expression, boolean xmlNames)
        throws Exception
    {
        // Tokens are gathered in nextList, and list, root and data are replaced only after every
        // check passes, so a failed parse leaves them unchanged.
        LinkedNodeList nextList = new LinkedNodeList();
        if( provider == null ){
            providerIterator = null;
        } else {
            // A null provider means only operators, literals and unit values can be matched.
            providerIterator = provider.getFields();
        }
        candidateIterator = providerIterator;
        remaining = expression;
        this.xmlNames = xmlNames;
        // Reads the first token before the descent, since parseExpression and parseLevel always
        // look at lookahead; level 0 is the lowest precedence.
        lookahead = parseToken (fsb, nextList);
        Field rootField = parseExpression (fsb, 0, nextList);

        // When parseToken matches nothing it returns null without consuming anything, which ends
        // the descent and leaves the unmatched text here; that text is quoted in the UnknownText
        // message.
        String unknownText = remaining.trim();
        if ( unknownText.length() > 0 ){
            Object [] args = new Object[1];
            args[0] = unknownText;
            throw new Exception( MessageFormat.format( resourceBundle.getString( "UnknownText" ), args ) );
        }
        // The root's value under a null operator shows the formula's result type and becomes the
        // field's new data below.
        FieldData sample = rootField.cloneData( fsb, (FieldDataOperator)null );
        // A formula whose tree is this field itself, or something equivalent to it, would refer to
        // itself.
        if (rootField == this || rootField.isEquivalent (this) ){
            throw new Exception( resourceBundle.getString( "CannotRefSelf" ) );
        }
        // 11 is the reference type, 12 a list
        if (sample.getTypeCode() == 11 || (sample.getTypeCode() == 12
            && ((FieldListData)sample).getElementData().getTypeCode() == 11) ){
            throw new Exception( resourceBundle.getString( "A_formula_cannot_evaluate" ) );
        }
        // Commit point: from here on nothing throws.
        root = rootField;
        // A cloned format is kept as it is; otherwise the format is dropped when there was no data
        // or the result type changed, so a format for the old type is not applied to the new one.
        if( isFormatCloned() ){
            ;
        } else if( (getFieldData() == null)
        || (getFieldData().getTypeCode() != sample.getTypeCode()) ){
            setFormat( (FieldFormat)null );
        }
        setFieldData( sample );
        // The caches depend on the token list, so they are reset together with it; the parse state
        // is then cleared, and clearing flag 131072 ends literal mode.
        fieldList = nextList;
        constantState = NOT_EVALUATED;
        referenceState = NOT_EVALUATED;
        hashCache = Integer.MIN_VALUE;
        providerIterator = null;
        candidateIterator = null;
        this.xmlNames = false;
        clearFlags( 131072 );
    }

    public void parse (FieldSandbox fsb, FieldListProvider provider, String expression)
        throws Exception
    {
        // Matches fields by display names, not XML labels.
        parse( fsb, provider, expression, false );
    }

    /**
     * Makes the text this field's formula, read against the provider's fields. A text that does
     * not parse is kept as literal text (see setLiteralText), so it is still there to be edited.
     */
    public void setFormula (Sandbox sb, FieldListProvider provider, String text)
    {
        // Any failure, including the self-reference and reference-result checks, keeps the text
        // through setLiteralText, which replaces the old tokens.
        try {
            parse( sb, provider, text, false );
        } catch (Exception e) {
            log3.info( "Formula kept as text, it could not be parsed: " + text );
            setLiteralText( sb, text );
        }
    }

    public boolean isEquivalentTo (Sandbox sandbox)
    {
        // Reparses the current text in a clone with the same id against the provider for this
        // field's provider id. True only when parse and validate both succeed and this field's
        // data accepts the reparsed result type; a failed parse shows a notice through tryParse.
        ExpressionField tempField = (ExpressionField)clone();
        tempField.setFieldId( this.getFieldId() );
        if( tempField.tryParse( sandbox, sandbox.getFieldListProvider( this.getProviderId() ),
                getExpressionText( (FieldSandbox)sandbox ) )
        && this.getFieldData().acceptsOperand (tempField.getFieldData())){
            return true;
        }
        return false;
    }

    public boolean tryParse(FieldSandbox fsb, FieldListProvider provider, String expression)
    {
        // A successful parse changes the field even when validate then fails; exceptions with a
        // message are shown to the user, those without are reported as internal errors, and all
        // failures return false.
        try {
            parse( fsb, provider, expression, false );
            if( validate( fsb ) ){
                return true;
            }
            log3.info( "Formula could not be successfully parsed: " + expression );
        } catch (Exception e) {
            if( e.getMessage() != null )
            {
                MessageDialog.showNotice( e.getMessage(), "dlgExpressionFieldErr" );
            }
            else
            {
                String msg = resourceBundle.getString( "InternalError" );
                ErrorProcessing.reportWithContext( e, msg );
            }
        }
        return false;
    }

    /**
     * Operands are considered at the start and after any token other than a right paren.
     */
    private boolean needsOperand()
    {
        // lookahead is still the previous token here, because parseToken calls this before it
        // returns. After a field or constant only operators are tried, so two operands cannot
        // stand side by side; at the start, when lookahead is null, operands are tried as well.
        if( lookahead == null ){
            return true;
        }
        if( lookahead instanceof OperatorField
        && !((OperatorField)lookahead).getOperator().isFlagged() ){
            return true;
        }
        return false;
    }

    /**
     * candidateIterator is what the next operand is matched against; it is normally
     * providerIterator, but is swapped for a reference's fields after a grouped operator or inside
     * function arguments.
     */
    transient private ExtIterator providerIterator; /* Used to hold provided fields from FieldListProvider */
    transient private ExtIterator candidateIterator;
    transient private boolean xmlNames;
    /**
     * Current token of the parse, already removed from remaining.
     */
    transient public Field lookahead;
    /**
     * Text not yet consumed by parseToken.
     */
    transient public String remaining;

    /**
     * Values shared by constantState and referenceState.
     */
    private final byte NOT_EVALUATED = (byte) 0;
    private final byte NOT_ALL_CONSTANT = (byte) 2;
    private final byte ALL_CONSTANT = (byte) 1;

    /**
     * Cached result of allChildrenConstant().
     */
    private transient byte constantState = NOT_EVALUATED;

    private final byte NOT_REFERENCING = (byte) 2;
    private final byte SOME_REFERENCING = (byte) 1;

    /**
     * Cached result of anyChildReferencing().
     */
    private transient byte referenceState = NOT_EVALUATED;
    /**
     * Integer.MIN_VALUE marks it as not computed; a hash that happens to equal that value is
     * recomputed on every call.
     */
    private transient int hashCache = Integer.MIN_VALUE;

    /**
     * Keeps the longest match offered so far. The test is strict, so on equal length the first
     * offer wins: operators are offered before provider fields, data types and units. Example: if
     * an operator and a field name both match 3 characters, the operator is kept.
     */
    static class ParseTracker {
        public int matchLength;
        public Object matchValue;
        public ParseTracker() {
            matchLength = 0;
            matchValue = null;
        }
        public void offer(int newMatchLength, Object newMatchValue) {
            if (newMatchLength > matchLength) {
                matchValue = newMatchValue;
                matchLength = newMatchLength;
            }
        }
        public void offer(String remaining, FieldDataOperator op, boolean xmlNames) {
            // Operators are matched by title in XML mode and by display name otherwise.
            offer(FieldData.matchKeyword(remaining, xmlNames ? op.getTitle() : op.getDisplayName()), op);
        }
        public void offer(String remaining, FieldData data) {
            // A data type competes by trying to parse the text as its own literal with its
            // effective format; the length it consumes is its match length.
            offer(data.tryParse(remaining, data.getEffectiveFormat()), data);
        }
    };

    /**
     * This method extracts the next Type from the original string. The text for the token is
     * removed. Whitespace is lumped with a token and returned as well.
     */
    public Field parseToken (FieldSandbox fsb, LinkedNodeList fieldList) throws Exception {
        // Returns null when nothing matches, leaving remaining as it was apart from any leading
        // whitespace.
        ParseTracker tracker = new ParseTracker();
        Field token = null;
        // Leading whitespace becomes its own token in the list but is not returned, so the parser
        // never sees it while the text can still be rebuilt.
        int spaceSize = FieldData.skipWhitespace( remaining );
        if( spaceSize > 0 ){
            fieldList.addLast2(
            new WhiteSpaceField( fsb, remaining.substring( 0, spaceSize ) ) );
            remaining = remaining.substring( spaceSize );
        }
        ExtIterator iter = FieldDataOperator.newOperatorIterator();
        for (iter.reset(); iter.hasNext(); iter.next()) {
            FieldDataOperator op = (FieldDataOperator)iter.current();
            tracker.offer(remaining, op, xmlNames);
        }
        if( needsOperand() ){
            if (candidateIterator != null) {
                boolean hasPrefix = false;
                // In XML mode a candidate may also be named by "XML:" followed by its field id,
                // tried only when its label does not match and does not itself start with the
                // prefix. Example: a candidate with id 42 is matched against "XML:42".
                if( xmlNames && remaining.startsWith("XML:") ) hasPrefix = true;
                for (candidateIterator.reset(); candidateIterator.hasNext(); candidateIterator.next()) {
                    Field candidate = (Field)candidateIterator.current();
                    String candidateName = xmlNames ? candidate.getLabelName(true) : candidate.getName();
                    int matchLength = FieldData.matchKeyword(remaining, candidateName);
                    if( hasPrefix && matchLength == 0 && !candidateName.startsWith("XML:") ){
                        String prefixedName = "XML:" + candidate.getFieldId();
                        matchLength = FieldData.matchKeyword(remaining, prefixedName);
                    }
                    tracker.offer(matchLength, candidate);
                }
            }
            ExtIterator iter2 = fsb.getFieldDataTypes();
            iter2.reset();
            while (iter2.hasNext()) {
                FieldData fd = (FieldData)iter2.next();
                tracker.offer(remaining, fd);
                // Each data type is also tried as a list of that type.
                FieldListData lfd = new FieldListData(fsb, fd);
                tracker.offer(remaining, lfd);
            }
            iter = fsb.getUnitGroupIterator();
            iter.reset();
            while (iter.hasNext()) {
                // For each unit group, three literal forms are offered: a unit value, a rate per
                // day in the group's base unit, and a cost per unit.
                UnitGroup group = (UnitGroup)iter.next();
                FieldUnitData fud = new FieldUnitData(fsb, group);
                tracker.offer(remaining, fud);
                FieldUnitRateData furd = new FieldUnitRateData(fsb, 0.0, group, group.getBaseUnit(), TimeScale.day);
                tracker.offer(remaining, furd);
                FieldCostPerUnitData fcpud = new FieldCostPerUnitData(fsb, group);
                tracker.offer(remaining, fcpud);
            }
        }
        // Only the winning match is consumed; with no match, matchLength is 0 and nothing is
        // removed.
        remaining = remaining.substring(tracker.matchLength);
        candidateIterator = providerIterator;        // reset, so it doesn't get applied more than once.
        if (tracker.matchValue instanceof Field) {
            token = (Field)tracker.matchValue;
        } else if (tracker.matchValue instanceof FieldData) {
            // The winning value is a prototype from the type list, so the constant token gets its
            // own copy.
            FieldData data = (FieldData)((FieldData)tracker.matchValue).clone();  // important
            token = new ConstantField(data);
        } else if (tracker.matchValue instanceof FieldDataOperator){
            FieldDataOperator op = (FieldDataOperator)tracker.matchValue;
            // After a reference, a grouped operator narrows the next operand to that reference's
            // fields. The reset above has already run, so this choice lasts for exactly one more
            // token.
            if (op.isGrouped() && lookahead instanceof ReferenceInterface) {
                ReferenceInterface ri = (ReferenceInterface)lookahead;
                candidateIterator = ri.getIterator(fsb);
            }
            // Operators that implement ReferenceOperatorInterface get the token class that also
            // implements the reference interface, which the dot-chain code checks for.
            if( op instanceof ReferenceOperatorInterface ){
                token = new OperatorField.WithReferenceInterface( fsb, op );
            } else {
                token = new OperatorField( fsb, op );
            }
        }
        if (token != null){
            // A literal-text formula matched as an operand is rejected, and its text goes into the
            // message.
            if( token.hasFlags( 131072 ) ){ // for now we cannot do this.
                throw new Exception(MessageFormat.format(resourceBundle.getString("Formula_0_currently"), token));
            }
            // Appended after its whitespace token, so the list keeps the order of the text.
            fieldList.addLast2( token );
        }
        return token;
    }

    private void throwMissingValue() throws Exception
    {
        // Always throws: UnknownValue quoting the rest when text is left, MissingValue at the end
        // of the text.
        if( remaining.length() > 0 ){
            Object [] args = new Object[1];
            args[0] = remaining;
            throw new Exception(
                MessageFormat.format( resourceBundle.getString( "UnknownValue" ), args ) );
        } else {
            throw new Exception( resourceBundle.getString( "MissingValue" ) );
        }
    }

    /*
    <Expression> ::= <Constant> | <Expression> <BinaryOp> <Expression>
                   | <UnaryPreOp> <Expression>  | <Expression> <UnaryPostOp>
                   | <RangeOp> <Expression>
     */
    public Field parseExpression (FieldSandbox fsb, int arity, LinkedNodeList fieldList) throws Exception {
        // Precedence climbing over levels 0 to 6: each level first parses the higher level, then
        // loops over lazy operators whose arity equals this level, building a left-leaning tree.
        // Example: "a - b - c" gives ((a - b) - c). The operator token itself becomes the tree
        // node, with its left operand added first.
        Field lhs = parseLevel( fsb, arity, fieldList );
        while (lookahead instanceof OperatorField
        && ((OperatorField)lookahead).getOperator().isLazy()
        && ((OperatorField)lookahead).getOperator().getArity() == arity) {
            OperatorField binaryOp = (OperatorField)lookahead;
            binaryOp.addField( lhs );
            lookahead = parseToken (fsb, fieldList);
            // An operator at the very end of the text has no right operand.
            if( lookahead == null ){
                throwMissingValue();
            } else {
                Field rhs = parseLevel( fsb, arity, fieldList );
                binaryOp.addField( rhs );
            }
            lhs = binaryOp;
        }
        return lhs;
    }

    public Field parseLevel (FieldSandbox fsb, int arity, LinkedNodeList fieldList) throws Exception {
        Field lhs = null;
        // Levels below 6 descend; level 6 parses a primary: prefix operator, parenthesized group,
        // function call, reference with optional dot chain, constant, or other token.
        if( arity < 6 ){
            lhs = parseExpression( fsb, arity + 1, fieldList );
        } else if (lookahead instanceof OperatorField
        && ((OperatorField)lookahead).getOperator().isVariadic()) {   // unary prefix
            OperatorField unaryOp = (OperatorField)lookahead;
            lookahead = parseToken (fsb, fieldList);
            // Prefix operators repeat at the same level, so two in a row nest, the second inside
            // the first.
            Field  next = parseLevel( fsb, arity, fieldList );
            unaryOp.addField( next );
            return unaryOp;
        } else if (lookahead instanceof OperatorField
        && ((OperatorField)lookahead).getOperator().isRangeBased()) {        // unary prefix w/ parens
            lookahead = parseToken (fsb, fieldList);
            // Parentheses restart at level 0, so any expression may appear inside.
            lhs = parseExpression( fsb, 0, fieldList );              // same as root
            if (lookahead instanceof OperatorField
            && ((OperatorField)lookahead).getOperator().isFlagged()) {        // right paren
                lookahead = parseToken (fsb, fieldList);
            } else if( lookahead != null ){
                // The last list entry is the token just read, so the message quotes what stood
                // where the right parenthesis was expected.
                Field node = (Field)fieldList.getLast();
                Object [] args = new Object[1];
                args[0] = textOf( fsb, node );
                throw new Exception(
                    MessageFormat.format( resourceBundle.getString( "MissingRightParen" ), args ) );
            } else {
                throwMissingValue();
            }
        } else if (lookahead instanceof OperatorField
        && ((OperatorField)lookahead).getOperator().isConstant()) {  // unary prefix w/ parens
            // A function needs a left parenthesis next; empty parentheses are accepted and add no
            // argument.
            OperatorField unaryOp = (OperatorField)lookahead;
            lhs = unaryOp;
            lookahead = parseToken (fsb, fieldList);
            if (lookahead instanceof OperatorField
            &&  ((OperatorField)lookahead).getOperator().isRangeBased()) {        // left paren
                lookahead = parseToken (fsb, fieldList);
                if (lookahead instanceof OperatorField
                && ((OperatorField)lookahead).getOperator().isFlagged()) {        // right paren
                    lookahead = parseToken (fsb, fieldList);
                } else {
                    Field rhs = parseExpression( fsb, 0, fieldList );           // same as root
                    unaryOp.addField( rhs );
                    // When an argument is a reference and the operator accepts a parameter at that
                    // position, the following argument names are looked up among the reference's
                    // fields. Example: after the first argument, acceptsParameter(1) decides;
                    // later, the argument count decides. The provider is restored after the list.
                    ExtIterator saved = providerIterator;
                    if( rhs instanceof ReferenceInterface
                    && unaryOp.operator != null
                    && unaryOp.operator.acceptsParameter( 1 ) ){
                        ReferenceInterface ri = (ReferenceInterface)rhs;
                        providerIterator = ri.getIterator(fsb);
                        candidateIterator = providerIterator;
                    }
                    // isFieldBased operators separate arguments; each argument is a full level-0
                    // expression.
                    while( lookahead instanceof OperatorField
                    && ((OperatorField)lookahead).getOperator().isFieldBased() ){
                        lookahead = parseToken (fsb, fieldList);
                        Field thisField = parseExpression( fsb, 0, fieldList );  // same as root
                        unaryOp.addField( thisField );
                        if( thisField instanceof ReferenceInterface
                        && unaryOp.operator != null
                        && unaryOp.operator.acceptsParameter( unaryOp.fieldCount() ) ){
                            ReferenceInterface ri = (ReferenceInterface)thisField;
                            providerIterator = ri.getIterator(fsb);
                            candidateIterator = providerIterator;
                        }
                    }
                    providerIterator = saved;
                    if (lookahead instanceof OperatorField
                    &&  ((OperatorField)lookahead).getOperator().isFlagged()) {    // right paren
                        lookahead = parseToken (fsb, fieldList);           // left dot field
                        // A function token that is also a reference, followed by a grouped
                        // operator, starts a dot chain: the function goes into dotOp first, and
                        // the next name is looked up among the fields of the function's first
                        // argument.
                        if( unaryOp instanceof ReferenceInterface         // expression specific code
                        &&  lookahead instanceof OperatorField
                        && ((OperatorField)lookahead).getOperator().isGrouped() ){
                            OperatorField dotOp = (OperatorField)lookahead;
                            lhs = dotOp;
                            dotOp.addField( unaryOp );
                            if( rhs instanceof ReferenceInterface ){
                                ReferenceInterface ri = (ReferenceInterface)rhs;
                                candidateIterator = ri.getIterator(fsb);
                            }
                            lookahead = parseToken (fsb, fieldList);
                            // Each reference in the chain is added to the same dotOp; the chain
                            // goes on only while another grouped operator follows.
                            while (lookahead instanceof ReferenceInterface) {        // generalized
                                Field next = lookahead;
                                dotOp.addField( lookahead );
                                lookahead = parseToken (fsb, fieldList);        // generalized
                                if( lookahead instanceof OperatorField
                                && ((OperatorField)lookahead).getOperator().isGrouped() ){
                                    lookahead = parseToken (fsb, fieldList);    // create new suffix
                                } else {                                            // end of chain
                                    // A chain ending on a reference-typed field gets a trailing
                                    // null entry in the operator.
                                    if( next.getFieldData().getTypeCode() == 11 ){
                                        dotOp.addField( (Field)null );               // side-effect
                                    }
                                    return lhs;
                                }
                            }
                            // A chain whose last token is not a reference takes that token as its
                            // final entry.
                            dotOp.addField( lookahead );                        // terminal
                            lookahead = parseToken (fsb, fieldList);
                        }
                    } else if( lookahead != null ){
                        Field node = (Field)fieldList.getLast();
                        Object [] args = new Object[1];
                        args[0] = textOf( fsb, node );
                        throw new Exception(
                            MessageFormat.format( resourceBundle.getString( "MissingRightParen" ), args ) );
                    } else {
                        throwMissingValue();
                    }
                }
            } else {
                Object [] args = new Object[1];
                args[0] = unaryOp.getName();
                throw new Exception(
                    MessageFormat.format( resourceBundle.getString( "FuncRequiresArgs" ), args ) );
            }
        } else if (lookahead instanceof ReferenceInterface ){
            // Same dot-chain logic as after a function call, but starting from a plain reference
            // token.
            lhs = lookahead;
            lookahead = parseToken (fsb, fieldList);
            if (lookahead instanceof OperatorField
            && ((OperatorField)lookahead).getOperator().isGrouped()) {      // left dot field
                OperatorField dotOp = (OperatorField)lookahead;
                dotOp.addField( lhs );
                lhs = dotOp;
                lookahead = parseToken (fsb, fieldList);
                while (lookahead instanceof ReferenceInterface) {        // generalized
                    Field next = lookahead;
                    dotOp.addField( lookahead );
                    lookahead = parseToken (fsb, fieldList);        // generalized
                    if( lookahead instanceof OperatorField
                    && ((OperatorField)lookahead).getOperator().isGrouped() ){
                        lookahead = parseToken (fsb, fieldList);    // create new suffix
                    } else {                                            // end of chain
                        // Type code 11 is the reference type noted in parse.
                        if( next.getFieldData().getTypeCode() == 11 ){
                            dotOp.addField( (Field)null );               // side-effect
                        }
                        return lhs;                                     // early return
                    }
                }
                dotOp.addField( lookahead );                        // terminal
                lookahead = parseToken (fsb, fieldList);
            }
        } else if( lookahead instanceof ConstantField ){
            // A constant is a complete operand.
            lhs = lookahead;
            lookahead = parseToken (fsb, fieldList);
        } else if (lookahead instanceof OperatorField) {
            // An operator that none of the branches above accepts stands where an operand is
            // expected, for example a binary operator at the start of an operand.
            Object [] args = new Object[1];
            args[0] = textOf( fsb, lookahead );
            throw new Exception(
                MessageFormat.format( resourceBundle.getString( "UnexpectedOp" ), args ) );
        } else if( lookahead != null ){
                // Any other token, such as a matched non-reference field, is taken as the operand.
                lhs = lookahead;                                // this is generically for text.
                lookahead = parseToken (fsb, fieldList);
        } else {
            throwMissingValue();
        }
        return lhs;
    }

    @Override
    public String toString ()
    {
        // An unnamed formula shows its expression text, built with a null sandbox.
        String theName = getName();
        if (theName == null || theName.length() < 1){
            theName = getExpressionText((FieldSandbox)null);
        }
        return theName;
    }

    @Override
    public boolean matchesProvider( int providerId )
    {
        // Matches when the base class does or when the root does; false without a root.
        if( super.matchesProvider( providerId ) ){
            return true;
        }
        if( root != null ){
            return root.matchesProvider( providerId );
        }
        return false;
    }

    @Override
    public boolean hasOption( int optionNumber )
    {
        // An option set on either this field or its root counts.
        if( super.hasOption( optionNumber ) ){
            return true;
        }
        if( root != null ){
            return root.hasOption( optionNumber );
        }
        return false;
    }

    @Override
    public boolean isSynthetic()
    {
        // Decided by the root alone; false without a root.
        if(root != null)
            return root.isSynthetic();
        return false;
    }

    @Override
    public boolean matchesId( int providerId, int myFieldId )
    {
        // Only the direct tokens are checked, and both the id and the provider must match.
        ExtListIterator iter = fieldList.extListIterator();
        iter.reset();
        while (iter.hasNext()){
            Field full = (Field)iter.next();
            if( ( full.getFieldId() == myFieldId )
            && ( full.getProviderId() == providerId ) ){
                return true;
            }
        }
        return false;
    }

    public boolean hasGlobalReference()
    {
        // Only the direct tokens are checked, not fields inside nested formulas.
        ExtListIterator iter = fieldList.extListIterator();
        iter.reset();
        while (iter.hasNext()){
            Field field = (Field)iter.next();
            if (field instanceof Global.GlobalReferenceField) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getColumnName()
    {
        // For unnamed formulas an empty or placeholder base name is replaced by the expression
        // text, read through the current sandbox; named fields use the base heading.
        if( getFieldId() < 0 ){
            String colHeading = getBaseName();
            if( (colHeading.length() == 0)
            ||  colHeading.equals( defaultFormulaName() )
            ||  colHeading.equals( bracketFormulaName() ) ){
                colHeading = getExpressionText( (FieldSandbox)Util.getSandbox() );
            }
            return toColumnName (colHeading);
        } else {
            return super.getColumnName();
        }
    }

    public void remapFields(Map remap)
    {
        // With an operator root, the tree is substituted first, then the flat list is brought in
        // line. Reference-typed tokens are handled as chains: after a global reference, each
        // following operator with code 14 is skipped with the token after it, keeping the index i
        // in step. For other references, a resolved replacement is written at index i and the
        // following code-14 operators are removed along with the token after each.
        if (root != null) {
            if (root instanceof OperatorField) {
                ((OperatorField)root).substituteFields(remap);
                ExtListIterator iter = fieldList.extListIterator();
                iter.reset();
                for (int i = 0; iter.hasNext(); i += 1) {
                    Field field = (Field)iter.next();
                    if (field.getDataType2() == 11) {
                        if (field instanceof Global.GlobalReferenceField) {
                            while (iter.hasNext()) {
                                field = (Field)iter.next();
                                ++i;
                                if (!(field instanceof OperatorField)) break;
                                OperatorField op = (OperatorField)field;
                                if (op.operator.getCode() != 14) break;
                                iter.next();
                                ++i;
                            }
                        } else {
                            Field current = (Field)iter.current();
                            if (current instanceof OperatorField) {
                                OperatorField parent = (OperatorField)current;
                                Field replacement = parent.resolveFromMap(remap);
                                if (replacement != null) {
                                    fieldList.set(i, replacement);
                                    while (iter.hasNext()) {
                                        field = (Field)iter.next();
                                        if (!(field instanceof OperatorField)) break;
                                        OperatorField op = (OperatorField)field;
                                        if (op.operator.getCode() != 14) break;
                                        iter.remove();
                                        iter.next();
                                        iter.remove();
                                    }
                                }
                            }
                        }
                    } else {
                        // Tokens that are not references are swapped one for one when the map
                        // holds a different object.
                        Field replacement = (Field)remap.get(field);
                        if (replacement != null && replacement != field) {
                            iter.set(replacement);
                        }
                    }
                }
            } else {
                // With a non-operator root, a remapped root becomes the only token, so any
                // whitespace tokens are dropped. Example: root a mapped to b gives the list [b].
                Field replacement = (Field)remap.get(root);
                if (replacement != null && replacement != root) {
                    root = replacement;
                    fieldList.clear();
                    fieldList.add(root);
                }
            }
        }
    }

    /**
     * Replaces the fields of this expression by their entries in the map.
     *
     * @param remap map of fields to their replacements
     */
    public void remapIds(Map remap)
    {
        // Unlike remapFields, every token is looked up in the map directly, with no special
        // handling of reference chains.
        if (root != null) {
            if (root instanceof OperatorField) {
                ((OperatorField)root).substituteNested(remap);
                ExtListIterator iter = fieldList.extListIterator();
                iter.reset();
                while (iter.hasNext()) {
                    Field field = (Field)iter.next();
                    Field replacement = (Field)remap.get(field);
                    if (replacement != null && replacement != field) {
                        iter.set(replacement);
                    }
                }
            } else {
                Field replacement = (Field)remap.get(root);
                if (replacement != null && replacement != root) {
                    root = replacement;
                    fieldList.clear();
                    fieldList.add(root);
                }
            }
        }
    }

    @Override
    public void collectFields(int providerId, Set fields)
    {
        // For provider -1, the base class handles it when this field's provider is 0 or no token
        // is a global reference. For this field's own provider and a positive id, the base class
        // handles it unless a token has provider 1 and field id 31. In every other case the root's
        // fields are collected instead.
        if (providerId == -1) {
            if (getProviderId() == 0 || !hasGlobalReference()) {
                super.collectFields(providerId, fields);
                return;
            }
        } else if (getFieldId() > 0 && providerId == getProviderId()) {
            if (!matchesId(1, 31)) {
                super.collectFields(providerId, fields);
                return;
            }
        }
        if (root != null) {
            root.collectFields(providerId, fields);
        }
    }

    /** A named formula answers for its own id; an unnamed one for the fields it is built on. */
    @Override
    public boolean usesFieldId(int fieldId)
    {
        if (getFieldId() > 0) {
            return super.usesFieldId(fieldId);
        }
        ExtListIterator iter = fieldList.extListIterator();
        iter.reset();
        while (iter.hasNext()) {
            Field f = (Field)iter.next();
            // Operator tokens and this field itself are skipped; skipping itself keeps a list that
            // holds this field from recursing without end.
            if (f != null && f != this && !(f instanceof OperatorField) && f.usesFieldId(fieldId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void collectKeys(Set keys)
    {
        // Named formulas give their own keys; unnamed ones give their root's keys, and nothing
        // without a root.
        if (getFieldId() > 0) {
            super.collectKeys(keys);
        } else {
            if (root != null) {
                root.collectKeys(keys);
            }
        }
    }

    @Override
    public boolean hasNoProvider()
    {
        /*
         * Return true if every referenced field has provider 0 or -1.
         */
        HashSet referencedFields = new HashSet();
        // An empty set of referenced fields gives true.
        collectFields (-1, referencedFields);
        for (Iterator it = referencedFields.iterator(); it.hasNext();) {
            Field f = (Field) it.next();
            int p = f.getProviderId();
            if (p != 0 && p != -1) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean hasProviderId(int p)
    {
        // True if the base class or the root has the provider; false without a root.
        if (super.hasProviderId (p)) return true;
        if (root != null) {
            return root.hasProviderId(p);
        }
        return false;
    }

    public boolean dependsOn(Field field, HashSet lastResort)
    {
        // lastResort holds formulas already searched without a match, so each is searched at most
        // once per query; a formula is added only when nothing was found in it.
        if (lastResort != null && lastResort.contains(this)) {
            return false;
        }
        boolean found = false;
        if( root != null ){
            // A nested formula matches when it is the field itself or depends on it; an operator
            // root matches when it is the field or its tree holds it; any other root only by
            // equivalence.
            if( root instanceof ExpressionField ){
               found = root.isSameField( field )
               || ((ExpressionField)root).dependsOn( field, lastResort );
            } else if( root instanceof OperatorField ){
                found = root.isSameField( field )
                || ((OperatorField)root).containsField( field, lastResort );
            } else {
                found = root.isEquivalent( field );
            }
        }
        if( !found && lastResort != null ){
            lastResort.add( this );
        }
        return found;
    }

    @Override
    public boolean isAliasOf(Field field)
    {
        // A new set for each call, so separate queries share no results; validateWith uses this
        // with the field itself to detect self-reference.
        return dependsOn(field, new HashSet());
    }

    public boolean containsValue(Object field, HashSet lastResort)
    {
        // Same pruning as dependsOn: formulas searched without a match are added and skipped next
        // time.
        if (lastResort != null && lastResort.contains(this)) {
            return false;
        }
        boolean found = false;
        if (root != null) {
            if (root instanceof ExpressionField) {
               found = ((ExpressionField)root).containsValue(field, lastResort);
            } else if (root instanceof OperatorField) {
                found = ((OperatorField)root).containsValue(field, lastResort);
            } else {
                found = root.referencesObject(field);
            }
        }
        if (!found && lastResort != null) {
            lastResort.add(this);
        }
        return found;
    }

    @Override
    public boolean referencesObject(Object object)
    {
        return containsValue(object, new HashSet());
    }

    @Override
    public boolean remapIds(Map remap, Set context)
    {
        // Tokens are remapped only after the base class succeeds; their own results are ignored,
        // and the base result is returned.
        boolean validated = super.remapIds(remap, context);
        if (validated) {
            ExtListIterator iter = fieldList.extListIterator();
            iter.reset();
            while (iter.hasNext()) {
                Field next = (Field)iter.next();
                if (next != null) {
                    next.remapIds(remap, context);
                }
            }
        }
        return validated;
    }

    @Override
    public void remapProvider(int oldProviderId, int newProviderId)
    {
        // This field, then every non-null token; root is updated through the list when it is one
        // of its entries.
        super.remapProvider(oldProviderId, newProviderId);
        ExtListIterator iter = fieldList.extListIterator();
        iter.reset();
        while (iter.hasNext()) {
            Field next = (Field)iter.next();
            if (next != null) {
                next.remapProvider(oldProviderId, newProviderId);
            }
        }
    }

    public void rebind(Sandbox sb){
        ExtListIterator iter = fieldList.extListIterator();
        iter.reset();
        while (iter.hasNext()) {
            Field next = (Field)iter.next();
            // A token is replaced only when resolving gives a different, non-null object;
            // otherwise it stays as it is.
            Field current = (Field)next.resolve( sb );
            if( (current != null) && (next != current) ){
                iter.set( current );
            }
        }
    }

    @Override
    public boolean validateWith(FieldSandbox sb, HashSet lastResort)
    {
        // lastResort holds fields already validated, so each one is checked at most once and a
        // formula seen again counts as valid.
        if( containsExact( lastResort ) ){
            return true;
        }
        // The base check runs with no shared set, so this field's own base state is always
        // checked.
        if( super.validateWith( sb, (HashSet)null ) ){
            ExtListIterator iter = fieldList.extListIterator();
            boolean foundRoot = false;
            iter.reset();
            while (iter.hasNext()) {
                Field field = (Field)iter.next();
                if( root == field ){
                    foundRoot = true;           // in case we need to normalize below
                }
                if( field == null ){
                    return false;
                }
                Field result = (Field)field.resolveSelf( sb );
                if( result == null ){ // not resolved
                    if (Util.isDebugEnabled()) {
                        log3.debug( getName() + ":: did not resolve field: " + field + "\nFieldList:" + fieldList );
                    }
                    return false;
                }
                // A token that resolves to another object is replaced at the same position, and
                // root follows it. If the replacement fails validation, the formula fails in every
                // unresolvable mode.
                if( result != field ){
                    iter.remove();
                    iter.add( result );
                    if( root == field ){
                        root = result;
                    }
                    if (!result.validateWith(sb, lastResort)) {
                        if (Util.isDebugEnabled()) {
                            log3.debug( getName() + ":: did not validate field: " + result.getName() );
                        }
                        return false;
                    }
                    continue;
                }
                // A token that fails validation in place fails the formula only in DROP mode; in
                // other modes it is kept.
                if( !field.validateWith( sb, lastResort )
                && sb.getUnresolvableMode() == UnresolvableMode.DROP ){
                    if (Util.isDebugEnabled()) {
                        try {
                            log3.debug( getName() + ":: can not validate field: " + field.getName() + "\n"
                                + getExpressionText( sb ) );
                        } catch( Exception e ){
                            log3.debug( getName() + ":: can not validate field: " + field.getName()
                                + "getExpressionText exception:" + getName() + "\n", e );
                            log3.debug( "Root:" + root + "/FieldList:" + fieldList );
                        }
                    }
                    return false;
                }
            }
            // root must be one of the listed objects; otherwise the text is reparsed, and the
            // formula fails if that gives no root.
            if( !fieldList.isEmpty() && !foundRoot ){
                normalizeRoot( sb );    // root must be precisely in fieldList
                if( root == null ){
                    return false;
                }
            }
            // Literal text has no tree, so these checks are skipped for it.
            if( (root != null) && !hasFlags( 131072 ) ){
                try {                       // this is a false positive detector
                    FieldData sampleData = root.cloneData(sb, (FieldDataOperator)null);
                    if( isAliasOf( (Field)this) ){
                        if (Util.isDebugEnabled()) {
                            log3.debug( getName() + " formula references self. Validation failed." );
                        }
                        return false;
                    }
                    if( sampleData.getTypeCode() == 11 ){
                        if (Util.isDebugEnabled()) {
                            log3.debug( getName() + " evaluates to a reference. Validation failed." );
                        }
                        return false;
                    }
                    // A changed result type is adopted only in DROP mode; in other modes the old
                    // data type is kept.
                    if( (sampleData.getTypeCode() != getFieldData().getTypeCode())
                    && (sb.getUnresolvableMode() == UnresolvableMode.DROP) ){
                        setFieldData( sampleData );
                    }
                } catch( Exception e ){
                    if (Util.isDebugEnabled()) {
                        log3.debug( getName() + ":: Validation failed: " + e.getMessage() );
                    }
                    return false;
                }
            }
            // Recorded only on success, so failed fields are checked again by later calls.
            addExact( lastResort );
            return true;
        }
        return false;
    }

    public boolean matchesAll( Criteria criteria )
    {
        // Every token, whitespace included, must be accepted; an empty list gives true.
        ExtListIterator iter = fieldList.extListIterator();
        iter.reset();
        while( iter.hasNext() ){
            Field field = (Field)iter.next();
            if( !criteria.accepts( field ) ){
                return false;
            }
        }
        return true;
    }

    /**
     * Reparses the expression text so that the root is one of the fields in fieldList.
     */
    public void normalizeRoot ( FieldSandbox fsb )
    {
        // The scratch field parses against the provider for this field's provider id; on success
        // both the list and the root come from that parse, so whitespace and tokens are rebuilt.
        ExpressionField newField = new ExpressionField();
        try {
            newField.parse( fsb, fsb.getFieldListProvider2( getProviderId() ),
                getExpressionText( fsb ) );
        } catch( Exception e ){
            // When reparsing fails, the report is made, the current list is kept and the root
            // comes from the empty field, so callers must check whether root is null.
            Verify.reportFailure( e, "reconstructed expression to get good root doesn't parse." );
            newField.fieldList = fieldList;
        }
        fieldList = newField.fieldList;
        root = newField.root;
    }

    @Override
    public int compare (FieldDataProvider element1, boolean asc, FieldDataProvider element2) {
        // Null providers sort first when ascending and last when descending; the same rule holds
        // for null values. Values are fetched at the sandbox's current time as a zero-length slot.
        // Example: ascending, element1 null and element2 not gives -1.
        if (element1 == null) {
            if (element2 == null) {
                return 0;
            } else {
                return asc ? -1 : 1;
            }
        } else if (element2 == null) {
            return asc ? 1 : -1;
        } else {
            Sandbox sb = Util.getSandbox();
            long now = sb.currentTime();
            FieldData data1 = this.fetchData (sb, element1, new Slot (now, now));
            FieldData data2 = this.fetchData (sb, element2, new Slot (now, now));

            if (data1 == null) {
                if (data2 == null) {
                    return 0;
                } else {
                    return asc ? -1 : 1;
                }
            } else if (data2 == null) {
                return asc ? 1 : -1;
            } else {
                // The descending order negates the value comparison.
                int result = data1.compareValues (sb, data2);
                if (asc) {
                    return result;
                } else {
                    return -result;
                }
            }
        }
    }

    @Override
    public int hashKey()
    {
        // Unnamed formulas hash by XOR over operator codes, constant values and other fields,
        // ignoring whitespace, so formulas differing only in spacing get the same key. XOR is
        // order-independent, so "a-b" and "b-a" also collide. The value is cached and is
        // cleared only when the formula is reparsed.
        if(getFieldId() < 0) {
            if (this.hashCache == Integer.MIN_VALUE) {
                int hashcode = 0;
                ExtIterator iter = this.fieldIterator();
                while (iter.hasNext()) {
                    Field field = (Field) iter.next();
                    if (field instanceof OperatorField){
                        hashcode ^= ((OperatorField)field).getOperator().getCode();
                    } else if (field instanceof ConstantField) {
                        hashcode ^= ((ConstantField)field).getFieldData().hashCode();
                    } else if ((field instanceof WhiteSpaceField)) {
                        continue;
                    } else {
                        hashcode ^= field.hashCode();
                    }
                };
                this.hashCache = hashcode;
            }
            return this.hashCache;
        } else {
            // Named formulas hash like any other field, with no cache.
            return this.hashCode();
        }
    }
}
