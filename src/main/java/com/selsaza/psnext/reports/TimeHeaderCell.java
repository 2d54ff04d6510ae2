package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.ExpressionFieldBuilder;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDurationData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Verify;

/**
 * Special Cell used to describe the field that provides the "time" X-axis title.
 * It is an expression field built up from a set of expressions
 */
public class TimeHeaderCell extends Cell {
    public static final long serialVersionUID = -2013433992053520677L;

    /**
     * Distinctive expression that can be checked when reading in older files with an expression title representation
     */
    public static final String expressionKey = FieldDataOperator.getOperator(24).getDisplayName() +
                                                "()";


    /**
     * Default constructor
     */
    public TimeHeaderCell() {
    }

    /**
     * Static method used to create the time header expression
     * @param sandbox - data sandbox used to attach the result to
     * @return expression field
     */
    public static Field createField(Sandbox sandbox) {
        // Builds the header expression from the operator tokens in list order, with a zero-hour
        // duration constant between the paired 28 tokens. The resulting field has id -13.
        ExpressionFieldBuilder fb = new ExpressionFieldBuilder(sandbox, sandbox.getGlobal());
        LinkedNodeList list = new LinkedNodeList();
        list.add(fb.createToken(22));
        list.add(fb.createToken(26));
        list.add(fb.createToken(24));
        list.add(fb.createToken(26));
        list.add(fb.createToken(27));
        list.add(fb.createToken(28));
        list.add(new ConstantField(new FieldDurationData(sandbox, 0L, TimeScale.hour)));
        list.add(fb.createToken(28));
        list.add(fb.ownFieldAt(26));
        list.add(fb.createToken(27));
        return fb.build(Report.strings, "Time_Distr_Header", -13, 0, list,
                    FieldDataOperator.getParentOperator());
    }

    /**
     * Static method used to create the cell containing the expression.
     *
     * @param sandbox - data sandbox to attach the header to
     * @return cell created as described by the expression method
     */
    public static Cell createCell(Sandbox sandbox) {

        // Creates a plain Cell, not a TimeHeaderCell, so further resolves of the result do not
        // come back here.
        return new Cell(createField(sandbox), true, null, 4);
    }

    public TimeHeaderCell(TimeHeaderCell copy) {
        super(copy);
    }

    /**
     * Since it is normally a non-existent field, it will say "null" which isn't helpful.
     * It's normal to be a -13; just display time distribution header in this case
     */
    @Override
    public String toString() {
        // Throws NullPointerException when field is null.
        if (field.getFieldId() == -13) {
            return Report.strings.getString("Time_Distr_Header");
        } else {
            return super.toString();
        }
    }


    /**
     * The cell doesn't actually have a format set on it, the field does.  Therefore, the format
     * is propagated to the field so it can display/edit properly
     * @param format - format to apply
     */
    @Override
    public void applyFormatToField(FieldFormat format) {
        // A null format is always applied and clears the field's format. A non-null format is
        // applied only if it accepts the field's data.
        if (field != null && (format == null || format.accepts(field.getFieldData()))) {
            field.setFormat(format);
        }
    }


    /**
     * Always make sure that we copy this as a timeheader so it can get fixed
     * Inline copy should not create a regular cell
     * @param copyDetails ignored, the copy is always a time header
     * @return a copy of the cell
     */
    @Override
    public Cell copyCell(boolean copyDetails) {
        return new TimeHeaderCell(this);
    }

    @Override
    public Cell duplicate() {
        return new TimeHeaderCell(this);
    }

    /**
     * Resolves the header.  A missing field, the legacy expression header or a -13 field is replaced
     * by a new time header; any other field is kept in a regular cell.
     * @param sandbox - sandbox where display occurs
     * @param provider - context provider
     * @return resolved cell as displayed in the UI
     */
    @Override
    public Cell resolveCell(Sandbox sandbox, MasterReport.ContextProvider provider) {
        // A -98 field that is not an ExpressionField throws ClassCastException, which the catch
        // below turns into a new header.
        try {
            // A field that is -98 with matching expression text, or is -13, or is null is rebuilt
            // fresh. Any other field is copied into a regular Cell.
            if (field != null && (field.getFieldId() != -98 || !(((ExpressionField)field).getExpressionText(
                (FieldSandbox)sandbox)).equals(expressionKey))) {
                if (field.getFieldId() != -13) {
                    return new Cell(this);
                } else {
                    return createCell(sandbox);
                }
            } else {
                return createCell(sandbox);
            }
        }
        // If the field cannot be resolved, upgrade to a new time header
        catch (Throwable ex) {
            Verify.reportException(ex, "Bad resolve for time header");
            return createCell(sandbox);
        }
    }
}
