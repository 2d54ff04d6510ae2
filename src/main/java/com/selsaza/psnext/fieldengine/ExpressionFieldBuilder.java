package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;

import java.util.ResourceBundle;

/**
 * Builds an expression field from an already tokenized list of fields.
 */
public class ExpressionFieldBuilder extends FieldBuilder
{

    public ExpressionFieldBuilder(FieldSandbox sandboxIn,
        FieldListProvider providerIn)
    {
        super(sandboxIn, providerIn);
    }

    public ExpressionField build(ResourceBundle resBundle, String expr,
        int dataMode, int scheduleMode, LinkedNodeList fields,
        FieldDataOperator finalOp)
    {
        return this.build(resBundle, expr, null, dataMode, scheduleMode,
            fields, finalOp);
    }

    public ExpressionField build(ResourceBundle resBundle, String expr,
        String customizedName, int dataMode, int scheduleMode,
        LinkedNodeList fields, FieldDataOperator finalOp)
    {
        BuildExpressionField build = new BuildExpressionField(resBundle, expr,
            sandbox, provider.getFieldDataProviderId(), dataMode, scheduleMode,
            finalOp);
        build.setList(fields);

        // On parse failure null is returned rather than an exception.
        if (build.tryParse(sandbox, provider, ""))
        {
            ExpressionField clone = (ExpressionField) build.clone();
            // The field id is copied by hand after cloning onto the result.
            clone.setFieldId(build.getFieldId());

            if ((customizedName != null) && (customizedName.length() > 0))
            {
                clone.setCustomName(customizedName);
            }

            return clone;
        }
        else
        {
            return null;
        }
    }

    /** Builds the expression from the list of tokens, as {@link #build}. */
    public ExpressionField buildField(ResourceBundle resBundle, String expr,
        int dataMode, int scheduleMode, LinkedNodeList fields,
        FieldDataOperator finalOp)
    {
        return build(resBundle, expr, dataMode, scheduleMode, fields, finalOp);
    }

    /** A token for the operator of the id (a sign, a function or a parenthesis). */
    public Field createToken(int operatorId)
    {
        return operatorFieldFor(operatorId);
    }

    public Field operatorToken(int operatorId)
    {
        return createToken(operatorId);
    }

    public Field operatorNode(int operatorId)
    {
        return createToken(operatorId);
    }

    /** The tokens of "a op b" for the operator of the id. */
    public LinkedNodeList binaryExpression(int operatorId, Field operandA, Field operandB)
    {
        return operationOf(operatorId, operandA, operandB);
    }

    /** The tokens of a function of the operator id applied to the bracketed tokens. */
    public LinkedNodeList unaryExpression(int operatorId, LinkedNodeList operand)
    {
        return chainWith(operatorId, operand);
    }

    /** The field of another provider with the id. */
    public Field providerFieldReference(FieldListProvider otherProvider, int fieldId)
    {
        return fieldAt(otherProvider, fieldId);
    }

    /**
     * Builds an expression field of the builder's provider from tokens, with the given field id
     * and data mode; its name is the bundle's text for the key, xmlName its XML item's name (as a
     * built-in field's XMLFieldItem); null when the tokens do not parse.
     */
    public ExpressionField createExpressionField(ResourceBundle resBundle, String key, String xmlName,
        int fieldId, int dataMode, LinkedNodeList tokens, FieldDataOperator finalOp)
    {
        ExpressionField field = build(resBundle, key, dataMode, 0, tokens, finalOp);
        if (field != null) {
            field.setFieldId(fieldId);
            field.setFieldItemName(xmlName);
        }
        return field;
    }

    /** A constant operand holding the value. */
    public Field constantNode(FieldData value)
    {
        return new ConstantField(value);
    }

    /** The field of the builder's provider with the id. */
    public Field fieldReference(int fieldId)
    {
        return ownFieldAt(fieldId);
    }

    /**
     * Extends the {@link ExpressionField} class in order to read its tokens
     * from a prepared list of fields.
     */
    protected class BuildExpressionField extends ExpressionField
    {
        public LinkedNodeList   list;
        public ExtIterator iterator;

        public BuildExpressionField(ResourceBundle resBundleIn, String exprIn,
            FieldSandbox sandbox, int treePosIn, int dataMode, int scheduleMode,
            FieldDataOperator finalOp)
        {
            super(sandbox, treePosIn, dataMode, scheduleMode, resBundleIn,
                exprIn, finalOp);
        }

        @Override
        public Field parseToken(FieldSandbox sandbox, LinkedNodeList tokens)
        {
            // Returns null once the list is used up; whitespace fields are added to tokens but
            // never returned alone unless they come last.
            Field next = null;

            // copy white space tokens and stop after the next other token
            while (this.iterator.hasNext())
            {
                next = (Field) this.iterator.next();
                tokens.addLast2(next);

                if (!(next instanceof WhiteSpaceField))
                {
                    break;
                }
            }

            return next;
        }

        public void setList(LinkedNodeList newList)
        {
            this.list = newList;
            // The iterator is reset here, so setList must come before parsing.
            this.iterator = list.extIterator();
            this.iterator.reset();
        }
    }
}
