package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;

/**
 * An object holding an expression (a filter or a computed value) that an editor may read and replace.
 */
public interface MutableExpressionProvider {

    /** The current expression, or null. */
    ExpressionField getExpression();

    /**
     * Replaces the expression (null clears it).
     *
     * @return true when the expression was taken
     */
    boolean setExpression(ExpressionField expression);

    /** Replaces the expression, as the expression cell editors do. */
    default boolean applyExpression(ExpressionField expression) {
        return setExpression(expression);
    }

    default boolean updateExpression(ExpressionField expression) {
        return setExpression(expression);
    }

    default boolean trySetExpression(ExpressionField expression) {
        return setExpression(expression);
    }

    /**
     * An object whose filter is kept as a field (the editors show the field's expression).
     */
    interface FilterExpressionProvider extends MutableExpressionProvider {
        Field getFilterField();

        /** Sets the filter field (an expression or a plain field) directly. */
        void setFilterField(Field field);

        /** Makes the expression the filter; true when it was taken. */
        default boolean setFilterExpression(ExpressionField expression) {
            setFilterField(expression);
            return true;
        }
    }
}
