package com.selsaza.psnext.fieldengine;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * <p/>
 * <p>Title: PS.NEXT</p>
 * <p>Description: This class is used to represents parts of a date<br>
 */


public abstract class DateDataOperator extends FieldDataOperator {

   /**
    * Key used to look up the display name in messages.
    */
   public String operatorName;

   /**
    * Returned as the title, apart from the display name looked up from messages.
    */
   public String displayName2;

    public DateDataOperator(int firstParamType, String operatorName, String displayName) {
        super(firstParamType);

        this.operatorName = operatorName;
        this.displayName2 = displayName;

        initResource(messages, operatorName );

    }

    @Override
    public String getTitle() {
        return displayName2;
    }

 /**
     * Return the type of operator code for this operator when it is the first
     * operator of an expression.
     *
     * @return the expected operator type.
     */
    @Override
    public int getOperatorCode() {
        return 1;
    }

    /**
     * Validates the only parameter, which must be a date (type code 4).
     */
    @Override
    public FieldData validate(FieldSandbox context, ArrayList parameterList, FieldDataOperator currentOperator) throws Exception {
        // Only the first parameter is checked; any other type code than 4 is rejected.
        FieldData result = ((Field)parameterList.get(0)).validateData(context, currentOperator);
        if (result.getTypeCode() != 4)
            throw new Exception(MessageFormat.format(messages.getString("ParamDate"), getDisplayName()));
        else
            return result;
    }

    @Override
    public boolean isConstant() {
        return true;
    }


}
