package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.Criteria;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Slot;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.ResourceBundle;

/**
 * A filter which is defined by a boolean expression
 */
public class FilterField extends ExpressionField {
  public static final long serialVersionUID = -5254976346438460792L;

  //-----------------------------------------------------------------------
  // message bundle used for parse exceptions and notices
  public static ResourceBundle messages = ExtResourceBundle.forBaseName("fieldengine.FilterField");

  //-----------------------------------------------------------------------
  // operator codes allowed as comparators and as connectors of a row
  public static final int
    filterOperatorCodes[] = { 7, 32, 8, 9, 10, 11, 12, 13 },
    lastOperatorIndex = filterOperatorCodes.length - 1,
    connectorOperatorCodes[] = { 30, 31 };

  // the same lists under the names the filter row editor uses; the first two comparators
  // (equal, not equal) apply to every type of value
  public static final int
    comparatorOperators[] = filterOperatorCodes,
    connectorOperators[] = connectorOperatorCodes,
    shortComparatorCount = 2;

  public FilterField() {
  }

  //-----------------------------------------------------------------------
  /**
   * Create an empty filter that must be completed.
   *
   * @param sandbox
   * @param providerId
   * @param fieldId
   * @param flags
   * @param defaultOperator
   */

  public FilterField(
      FieldSandbox sandbox,
      int providerId,
      int fieldId,
      int flags,
      FieldDataOperator defaultOperator) {
    super(
        sandbox,
        providerId,
        fieldId,
        flags,
        new FieldBooleanData(sandbox),
        defaultOperator);
  }

  //-----------------------------------------------------------------------
  /**
   * Create a copy of an existing filter.
   *
   * @param source
   */
  public FilterField(FilterField source) {
    super(source);
    copyFrom(source);
  }

  /**
   * Makes this filter test what the base filter tests: it takes a copy of the base's expression
   * (field list, root and text) and keeps its own label.
   *
   * @param base the filter whose expression this one uses
   */
  public void setBaseFilter(FilterField base) {
    copyFrom(base);
  }

  //-----------------------------------------------------------------------
  /**
   * Create a filter whose root is the given field.
   *
   * @param sandbox
   * @param source
   * @return the resulting filter
   */
  public static FilterField ofField(FieldSandbox sandbox, Field source) {
    // Every filter gets field id -1 and flags 4, the only value adjustFlags allows; the root comes
    // from source, and source is the only element of the field list.
    FilterField result = new FilterField(
        sandbox,
        source.getProviderId(),
        -1,
        4,
        source.getDefaultOperator());
    result.root = source;
    result.fieldList.add(source);
    return result;
  }

  //-----------------------------------------------------------------------
  /**
   * @see java.lang.Object#clone()
   */
  @Override
  public Object clone() {
    // Copy constructor: ExpressionField state is copied by super(source), then copyFrom runs on
    // the same source.
    return (new FilterField(this));
  }

  //-----------------------------------------------------------------------
  // flags testing
  /**
   * @see com.selsaza.psnext.fieldengine.ExpressionField#adjustFlags(int)
   */
  @Override
  public int adjustFlags(int flags) {
    // The flags passed in are ignored, so every filter ends up with flags 4 whatever the caller
    // asks for.
    return 4;
  }

  /**
   * @see com.selsaza.psnext.fieldengine.ExpressionField#validateWith(com.selsaza.psnext.fieldengine.FieldSandbox, java.util.HashSet)
   */
  @Override
  public boolean validateWith(FieldSandbox sandbox, HashSet fieldRefs) {
    // When containsExact returns true, true comes back at once and the type checks below are
    // skipped.
    if (containsExact(fieldRefs)) {
      return true;
    }
    // The filter is valid only if the expression validates and gives a boolean (type code 3);
    // otherwise it is removed from fieldRefs so callers no longer treat it as resolved.
    if (super.validateWith(sandbox, fieldRefs)) {
      // boolean result
      if (getFieldData().getTypeCode() == 3) {
        // a DB filter flag is dropped when the filter no longer fits
        if (hasFlags(262144)) {
          // Validation is silent, so a background check never opens a dialog; it only logs and
          // clears flag 262144.
          if (!validateFields(getProviderId(), true)) {
            log3.warn("Field " + getName() + " is no longer usable as a DB Filter");
            clearFlags(262144);
          }
        }
        return true;
      }
      if (fieldRefs != null) {
        fieldRefs.remove(this);
      }
    }
    return false;
  }

  //-----------------------------------------------------------
  // Method allChildrenConstant
  //-----------------------------------------------------------
  
  /**
   * @return boolean true if no child other than a global reference belongs to a provider
   */
  public boolean allChildrenConstant() {
    // Global references are skipped before the provider test, so a filter that reads only globals
    // and constants still counts as constant.
    ExtIterator it = fieldList.extIterator();
    for ( it.reset(); it.hasNext(); ) {
      Field f = (Field) it.next();
      if (f instanceof Global.GlobalReferenceField) {
        // skip the two fields that follow a global reference
        it.next();
        it.next();
        continue;
      }
      if (f.getProviderId() > 0) {
        return false;
      }
    }
    return true;
  }
  
  //-----------------------------------------------------------------------
  /**
   * Test if this filter can be transformed to an SQL clause. It can if every
   * field it involves is an exposed field of the given provider.
   * 
   * @param providerId
   * @param silent true to show no error dialog
   * @return true if this filter can be transformed in a SQL Clause
   */
  public boolean validateFields(int providerId, boolean silent) {

    // Checks are made in list order, and the first field that cannot be used stops the scan and
    // returns false. An empty list returns true.
    ExtIterator it = fieldList.extIterator();
    for (it.reset(); it.hasNext();) {
      Field childField = (Field) it.next();
      if (childField instanceof Global.GlobalReferenceField) {
        // skip the two fields that follow a global reference
        Field g = (Field) it.next();
        it.next();
        continue;
      }
      if (childField.getProviderId() == providerId) {
        ColDef cd = null;
        if (childField instanceof DefaultField) {
          cd = ((DefaultField) childField).getColDef();
        }
        if (cd == null) {
          if (!silent) {
            MessageDialog.showNotice(
                messages,
                "Field_0_is_not_an_Exposed",
                new Object[] { childField, this });
          }
          return false;
        }
        // the field can be used
      }
      else if (childField instanceof OperatorField) {
        FieldDataOperator childOperator = ((OperatorField) childField).operator;
        // A comparator with code 13 is refused here although it belongs to filterOperatorCodes, so
        // rows that use it cannot become SQL.
        if (childOperator.getCode() == 13) {
          if (!silent) {
            MessageDialog.showNotice(
                messages,
                "Exposed_Field_filters_cannot",
                new Object[] { childOperator, this });
          }
          return false;
        }
      }
      else if (childField.getProviderId() > 0) {
        if (!silent) {
          MessageDialog.showNotice(
              messages,
              "Field_0_cannot_be_used",
              new Object[] { childField, this });
        }
        return false;
      }
    }
    return true;
  }
  
  //-----------------------------------------------------------------------
  /**
   * get the text form of this filter
   * @param sandbox the sandbox
   * @param providerId the provider of the filter (the db table)
   * @param slot
   * @return a (...) SQL clause if there is any or null
   */
  public String toSqlClause(Sandbox sandbox, int providerId, Slot slot) {
    return this.toSqlClause(sandbox, providerId, slot, false); 
  }
  
  /**
   * Builds the clause by appending each list element in order, with white space kept as is. The
   * same rules as validateFields apply; if a provider field has no ColDef, the result is null.
   */
  public String toSqlClause(Sandbox sandbox, int providerId, Slot slot, boolean forceCase) {
    
    // loop over children fields
    StringBuffer result = new StringBuffer();
    DBMetaData dbMeta = sandbox.getDBMetaData();
    FieldDataOperator operator = null;
    
    ExtIterator it = fieldList.extIterator();
    for (it.reset(); it.hasNext();) {
      Field childField = (Field) it.next();
      if (childField instanceof Global.GlobalReferenceField) {
        // discard the next field and use the one after it
        it.next();
        childField = (Field) it.next();
        // get the value of the global field from the sandbox
        FieldData data = childField.fetchData(sandbox, sandbox.getGlobal(), slot);
        result.append(formatOperand(operator, data, forceCase));
        // The operator is reset after each operand, so it only applies to the operand right after
        // it.
        operator = null;
        continue;
      }
      if (childField.getProviderId() == providerId) {
        ColDef cd = null;
        if (childField instanceof DefaultField) {
          cd = ((DefaultField) childField).getColDef();
        }
        if (cd == null) {
          return null;
        }
        // the field can be used
        String fullName = cd.getFullName(dbMeta);
        if (forceCase) {
          // character columns are compared in upper case
          if (childField.getFieldData().getSqlType() == 12) {
            fullName = "UPPER(" + fullName + ")";
          }
          
        }
        result.append(fullName);
        operator = null;
      }
      else if (childField instanceof OperatorField) {
        operator = ((OperatorField) childField).getOperator();
        result.append(operator.getShortName());
      }
      else if (childField instanceof WhiteSpaceField) {
        result.append(childField.getName());
      }
      else {
        FieldData data = childField.fetchData(sandbox, sandbox.getGlobal(), slot);
        result.append(formatOperand(operator, data, forceCase));
        operator = null;
      }
    }
    
    // No children gives null, not "()"; otherwise the whole clause is put in parentheses so it can
    // be joined safely with other conditions.
    if (result.length() > 0) {
      return "(" + result.toString() + ")";
    }
    return null;
  }

  //-----------------------------------------------------------------------
  /**
   * Format an operand using an operator or not<br>
   * @param operator
   * @param data
   * @return the right representation
   */
  public String formatOperand(FieldDataOperator operator, FieldData data, boolean forceCase) {
    // Operator 12 turns the operand into a LIKE-style contains pattern: abc becomes '%abc%' and
    // O'Neil becomes '%O''Neil%'. Quotes are doubled, but % and _ inside the value are not
    // escaped.
    if (operator != null && operator.getCode() == 12) {
      String w = data.toString();
      if (forceCase) {
        w = w.toUpperCase();
      }
      w = w.replace("'", "''");
      return "'%" + w + "%'";
    }
    else {
      return data.toSqlLiteral(forceCase);
    }
  }
  
  //-----------------------------------------------------------------------
  /**
   * Externalizable methods
   * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
   */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // A leading int is written before the superclass state; readExternal reads and ignores it, so
    // both methods must stay in step.
    out.writeInt(0);
    super.writeExternal(out);
  }

  /**
   * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
   */
  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    in.readInt();
    super.readExternal(in);
  }

  //-----------------------------------------------------------------------
  /**
   * Evaluate this filter as a boolean result
   *
   * @param sandbox
   * @param p
   * @param slot
   * @param it
   * @return the filter evaluated on the provider pointed to by it, or p if it is null.
   */
  public boolean evaluate(FieldSandbox sandbox, FieldDataProvider p, final Slot slot, final ExtIterator it) {
    FieldBooleanData resultField;
    try {
      // Any failure to compute, a null result or an exception, counts as "not accepted" rather
      // than being passed on.
      resultField = (FieldBooleanData) getDataForced(sandbox, p, slot, it, null);
    }
    catch (FieldGetDataException e) {
      resultField = null;
    }
    return resultField != null ? resultField.getValue() : false;
  }

  // convenience methods
  public boolean evaluate(FieldSandbox sandbox, FieldDataProvider p, ExtIterator it) {
    return evaluate(sandbox, p, (Slot)null, it);
  }
  public boolean evaluate(FieldSandbox sandbox, FieldDataProvider p) {
    return evaluate(sandbox, p, (ExtIterator) null);
  }

  /** Whether the provider passes the filter. */
  public boolean accepts(FieldSandbox sandbox, FieldDataProvider p) {
    return evaluate(sandbox, p);
  }

  public boolean matches(FieldSandbox sandbox, FieldDataProvider p, Slot slot, ExtIterator it) {
    return evaluate(sandbox, p, slot, it);
  }

  /** The filter's value (yes/no) for the provider, null when it cannot be computed. */
  public FieldData getDataSafe(FieldSandbox sandbox, FieldDataProvider p, Slot slot) {
    return getDataSafe(sandbox, p, slot, (ExtIterator) null, (FieldDataOperator) null);
  }

  /** Binds the filter's references to the fields of the sandbox. */
  public void attachToSandbox(FieldSandbox sandbox) {
    validate(sandbox);
  }

  /** Whether the criteria accept the filter. */
  public boolean isEligible(Criteria criteria) {
    return criteria.accepts(this);
  }

  /** The text of the filter's expression. */
  public String getExpression(FieldSandbox sandbox) {
    return getExpressionText(sandbox);
  }

  public String getFilterText(FieldSandbox sandbox) {
    return getExpressionText(sandbox);
  }

  public String getDisplayText(FieldSandbox sandbox) {
    return getExpressionText(sandbox);
  }

  public String getDisplayString(FieldSandbox sandbox) {
    return getExpressionText(sandbox);
  }

  public void setFilterName(String name) {
    setName(name);
  }

  public int getFilterId() {
    return getFieldId();
  }

  public int getDataProviderIndex() {
    return getProviderId();
  }

  public String toSqlCondition(Sandbox sandbox, int providerId, Slot slot) {
    return toSqlClause(sandbox, providerId, slot);
  }

  /** Parses the text into this filter; false when it is no valid filter. */
  public boolean parseFilterText(FieldSandbox sandbox, FieldListProvider listProvider, String text) {
    try {
      parse(sandbox, listProvider, text, false);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /** Whether the text is a valid filter; this filter is left as it is. */
  public boolean isValidExpression(FieldSandbox sandbox, FieldListProvider listProvider, String text) {
    return ((FilterField) clone()).parseFilterText(sandbox, listProvider, text);
  }

  //-----------------------------------------------------------------------
  /**
   * Overrides ExpressionField.parse() to add test on Boolean field type.<br>
   * Subclasses can override this method too.
   * @see com.selsaza.psnext.fieldengine.ExpressionField#parse(com.selsaza.psnext.fieldengine.FieldSandbox,
   *      com.selsaza.psnext.fieldengine.FieldListProvider, java.lang.String, boolean)
   */
  @Override
  public void parse(
      FieldSandbox sandbox,
      FieldListProvider listProvider,
      String text,
      boolean parseStart)
       throws Exception {

    // The previous tree is saved so that a text that parses but does not give a boolean leaves the
    // filter unchanged. A parse exception thrown by super is not rolled back here.
    Field oldRoot = root;
    LinkedNodeList oldFieldList = fieldList;

    super.parse(sandbox, listProvider, text, parseStart);

    // the result must be boolean
    if (getDataCopy().getTypeCode() != 3) {
      root = oldRoot;
      fieldList = oldFieldList;
      Object parameters[] = { getName()};
      throw new Exception(MessageFormat.format(messages.getString("EvaluateToYesNo"), parameters));
    }
  }

  //-----------------------------------------------------------------------
  // Class Row
  //-----------------------------------------------------------------------
  /**
   * One condition of a filter, of the following shape: <br>
   * reference Comparator value<br>
   * with the connector that joins it to the previous condition.
   */
  public static class Row implements Externalizable {
    public static final long serialVersionUID = 5486000725785984112L;

    public Field operand = null;
    public OperatorField comparator = null;
    public Field rightOperand = null;
    public OperatorField connector = null;

    /**
     * Public constructor
     */
    public Row() {
    }

    /**
     * Public constructor
     * 
     * @param sb :
     *          the sandbox
     */
    public Row(FieldSandbox sb) {
      // A new row defaults to comparator 7 and connector 30, the first entry of
      // filterOperatorCodes and of connectorOperatorCodes.
      comparator = new OperatorField(sb, FieldDataOperator.getOperator(7));
      rightOperand = null;
      connector = new OperatorField(sb, FieldDataOperator.getOperator(30));
    }

    // Externalizable methods
    /**
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws java.io.IOException {
      // Layout: an int, then operand, comparator, rightOperand and connector in that order;
      // readExternal must read them in the same order.
      out.writeInt(0);
      out.writeObject(operand);
      out.writeObject(comparator);
      out.writeObject(rightOperand);
      out.writeObject(connector);

    }

    /**
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    @Override
    public void readExternal(final ObjectInput in) throws java.io.IOException,
        ClassNotFoundException  {
      in.readInt();
      operand = (Field) in.readObject();
      comparator = (OperatorField) in.readObject();
      rightOperand = (Field) in.readObject();
      connector = (OperatorField) in.readObject();
    }

    /**
     * @param operatorField
     * @param codes
     * @return if operator is one of
     */
    private boolean matchesOperator(OperatorField operatorField, int[] codes) {
     // Throws if operatorField has no operator; validate checks for a null field before calling
     // this.
     int code = operatorField.getOperator().getCode();
      for (int i = 0; i < codes.length; i++) {
        if (code == codes[i]) {
          return true;
        }
      }
      return false;
    }

    /**
     * @return if this row is filter shaped, with allowed operators, and
     *         detectable types.
     */
    public boolean validate(FieldSandbox sandbox, FieldListProvider provider) {
      // test shape
      if (comparator == null || !matchesOperator(comparator, filterOperatorCodes)) {
        return false;
      }
      if (connector == null || !matchesOperator(connector, connectorOperatorCodes)) {
        return false;
      }

      if (operand == null || rightOperand == null) {
        return false;
      }

      // The row is rebuilt as the text "operand comparator right" and parsed as a standalone
      // filter, so the row is accepted only if it forms a valid boolean expression by itself.
      FilterField filter = new FilterField(sandbox, -1, -1, 4,
        FieldDataOperator.getDefault());
      String text = ExpressionField.textOf(sandbox, operand) + ' '
          + ExpressionField.textOf(sandbox, comparator) + ' '
          + ExpressionField.textOf(sandbox, rightOperand);
      try {
        filter.parse(sandbox, provider, text, false);
        // resolve replaces this row's own fields with their resolved forms, so a row that passes
        // validate holds resolved fields afterwards.
        if (!resolve(sandbox)) {
          return false;
        }
        return (filter.getDataTypeCode() == 3);
      }
      catch (Exception e) {
        return false;
      }
    }

    //-----------------------------------------------------------------------
    /**
     * @param sandbox
     * @return true if all sub-fields have been resolved;
     */
    public boolean resolve(FieldSandbox sandbox) {
      // The fields are resolved in order and the method stops at the first failure, so earlier
      // fields may already have been replaced when false is returned.
      operand = (Field) operand.resolveSelf(sandbox);
      if (operand == null) {
        return false;
      }
      comparator = (OperatorField) comparator.resolveSelf(sandbox);
      if (comparator == null) {
        return false;
      }
      rightOperand = (Field) rightOperand.resolveSelf(sandbox);
      if (rightOperand == null) {
        return false;
      }
      connector = (OperatorField) connector.resolveSelf(sandbox);
      if (connector == null) {
        return false;
      }
      return true;
    }
  } // class Row

  //-----------------------------------------------------------------------

  /**
   * @param sandbox
   * @param provider
   * @param filter
   * @return a LinkedNodeList of rows or null if it was not filter shaped.
   */
  public static LinkedNodeList parseRows(FieldSandbox sandbox, FieldListProvider provider, FilterField filter) {
    LinkedNodeList rows = new LinkedNodeList();
    int rowPart = 0;
    Row currentRow = null;
    boolean isRangeBased = false;

    // A small state machine: rowPart goes 0 operand, 1 comparator, 2 right operand, 3 connector,
    // then back to 0. White space never moves it forward.
    ExtIterator it = filter.fieldList.extIterator();
    for (it.reset(); it.hasNext();) {
      Field f = (Field)it.next();
      // ignore white spaces
      if (f instanceof WhiteSpaceField) {
        continue;
      }
      switch (rowPart) {
        case 0: // operand
          if (isRangeBased) {
            if (!FieldSandboxUtilities.containsField(provider, f)) {
              return null;
            }
          }
          else {
            // A range operator at the start of a row is taken in without moving to the next state.
            // The flagged operator that closes the range must then come up in the connector slot.
            isRangeBased =  (f instanceof OperatorField) && ((OperatorField)f).getOperator().isRangeBased(); 
            // we accept a range operator to start the row
            if (isRangeBased) {
              // do not change row
              continue;
            }
            else  if (!FieldSandboxUtilities.containsField(provider, f)) {
              return null;
            }
          }
          if (currentRow == null) {
            currentRow = new Row();
            // Only the first row gets the default connector 30; every later row takes the
            // connector that was read in state 3.
            currentRow.connector = new OperatorField(
              sandbox,
              FieldDataOperator.getOperator(30));
          }
          currentRow.operand = f;
          break;
        case 1: // operator
          if (f instanceof OperatorField) {
            currentRow.comparator = (OperatorField)f;
          }
          else {
            return null;
          }
          break;
        case 2: // right operand
          if (f instanceof ConstantField || FieldSandboxUtilities.containsField(provider, f)) {
            // a global reference is followed by two more fields; join them into one expression field
            if (f instanceof Global.GlobalReferenceField) {
                                    
              String name = f.getName();
              // The name is built from the reference name, the root's base name and the path name,
              // then put as a hint on a new ExpressionField that replaces all three.
              Field root = (Field)it.next();
              Field path = (Field)it.next();

              name = name + root.getBaseName() + path.getName();
              f = new ExpressionField(sandbox, -1, -1, 0, FieldDataOperator.getDefault());
              f.setHint(name);
            }
            currentRow.rightOperand = f;
          }
          else {
            return null;
          }
          break;

        case 3: // connector
          // A flagged operator is only allowed while a range is open. It closes the range and is
          // consumed without moving the state, so the real connector comes next.
          if (f instanceof OperatorField && ((OperatorField)f).getOperator().isFlagged()) {
            if (!isRangeBased) {
              return null;
            }
            isRangeBased = false;
            continue;
          }
          else {
            if (isRangeBased) {
              return null;
            }
          }
          if (currentRow.validate(sandbox, provider)) {
            rows.addLast2(currentRow);
            currentRow = new Row();
            currentRow.connector = (OperatorField)f;
          }
          else {
            return null;
          }
          break;

        default:
          return null;
      }
      rowPart++;
      rowPart %= 4;
    }
    // The last row has no connector after it and is checked here. A filter that stops part way
    // through a row leaves a row with nulls, which fails validate and gives null.
    if (currentRow != null) {
      if (currentRow.validate(sandbox, provider)) {
        rows.addLast2(currentRow);
      }
      else {
        return null;
      }
    }
    return rows;
  }

  //-----------------------------------------------------------------------

  /**
   * Returns a list of Row objects from a FilterField constructed from 'text'
   *
   * @param sandbox
   * @param provider
   * @param text (arithmetic expression)
   * @return a LinkedNodeList of rows or null if it was not filter shaped.
   */
  public static LinkedNodeList parse3(FieldSandbox sandbox, FieldListProvider provider, String text) {
    FilterField filter = new FilterField(sandbox, -1, -1, 4, FieldDataOperator.getDefault());
    if (filter.tryParse(sandbox, provider, text)) {
      return parseRows(sandbox, provider, filter);
    }
    return null;
  }

  //-----------------------------------------------------------------------
  /**
   * Whether the filter is one of the stored, named filters (positive: it has its own field id and
   * is shared, so it is edited through a copy) or an ad hoc one (negative: field id -1).
   */
  public int getNamedStatus() {
    return getFieldId() >= 0 ? 1 : -1;
  }

  /** Whether the filter is an ad hoc one that is not stored with the filter list. */
  public boolean isTemporary() {
    return getFieldId() < 0;
  }

  /** Whether the ad hoc filter carries the name of the stored filter it was made from. */
  public boolean isAlias() {
    String name = getBaseName();
    return isTemporary() && name != null && name.length() > 0;
  }

  //-----------------------------------------------------------------------
  /**
   * Test if this filter is made of seven elements, one of them a global
   * reference, with the global field of this filter's provider and an
   * equal-to comparison of two equal elements at fixed places.
   *
   * @param sandbox
   * @return true if the filter has that shape
   */
  public boolean isGlobalEqualityFilter(Sandbox sandbox) {
    // Only white space is left out of the count of seven; the check at index 0 decides which side
    // holds the global reference. For example: global, _, G, _, X, =, X.
    if (fieldList.size() >= 7) {
      boolean hasGlobal = false;
      ArrayList children = new ArrayList();
      ExtIterator it = fieldList.extIterator();
      for (it.reset(); it.hasNext();) {
        Field f = (Field) it.next();
        if (f instanceof WhiteSpaceField) {
          continue;
        }
        children.add(f);
        if (f instanceof Global.GlobalReferenceField) {
          hasGlobal = true;
        }
      }
      if (hasGlobal && children.size() == 7) {
        Field globalField = sandbox.getGlobal().getField(getProviderId());
        if (children.get(0) instanceof Global.GlobalReferenceField) {
          if (children.get(2).equals(globalField)) {
            Field comparator = (Field) children.get(5);
            if (comparator instanceof OperatorField && ((OperatorField) comparator).operator.getCode() == 7) {
              return children.get(4).equals(children.get(6));
            }
          }
        }
        else {
          if (!(children.get(2) instanceof Global.GlobalReferenceField)) {
            return false;
          }
          if (children.get(4).equals(globalField)) {
            Field comparator = (Field) children.get(1);
            if (comparator instanceof OperatorField && ((OperatorField) comparator).operator.getCode() == 7) {
              return children.get(0).equals(children.get(6));
            }
          }
        }
      }
    }
    return false;
  }

}
