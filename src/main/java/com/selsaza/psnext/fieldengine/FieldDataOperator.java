/*
 * Holds the base class of formula operators together with a static registry that maps each numeric
 * id to one operator instance. The static block pre-fills a 148-entry list with nulls and
 * registers one instance per id. After that, getOperator and the named accessors look operators up
 * by id, and equals compares ids only. Each instance resolves its display name and tooltip through
 * the shared messages bundle, using a resource key or an explicit name. Evaluation enters at
 * evaluateInSlot and falls through a chain of overridable steps to execute, which throws, so a
 * subclass supplies its computation by overriding one step; static helpers evaluate parameter
 * fields, gather values into lists and compute or merge the time slots of fields.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotChangeIterator;
import com.selsaza.psnext.util.Verify;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ResourceBundle;

public abstract class FieldDataOperator {
  public static final FieldDataOperator commaOperator;
  /**
   * Shared bundle that every instance reads its display name, tooltip and error messages from; the
   * bundleName recorded by initResourceBundle is not used for these lookups.
   */
  public static ResourceBundle messages = ExtResourceBundle.forBaseName("fieldengine.FieldDataOperator");
  /**
   * Same object as messages, under a second name.
   */
  public static ResourceBundle resources = messages;
  /**
   * Registry indexed by operator id; the static block fills it with 148 nulls before any register
   * call, so set can only reach ids 0 to 147.
   */
  private static final ArrayList operators = new ArrayList(148);
  private int operatorId;
  private String functionName = null;
  private String bundleName = null;
  private String resourceKey = null;
  private String displayName = null;
  private String tooltip = null;
  /**
   * When false, getResourceKey hides the key by returning null; initResource always sets it true,
   * while initResourceBundle takes it from its argument.
   */
  private boolean keyEnabled = true;

  public FieldDataOperator(int operatorId) {
    this.operatorId = operatorId;
  }

  @Override
  public boolean equals(Object obj) {
    // Two operators are equal when their ids match, whatever their class, so the unique sum
    // instance is equal to the registered sum operator.
    if (obj instanceof FieldDataOperator) {
      return operatorId == ((FieldDataOperator) obj).operatorId;
    }
    return false;
  }

  public int getOperatorId() {
    return operatorId;
  }

  public void setFunctionName(String functionName) {
    this.functionName = functionName;
  }

  public String getBundleName() {
    return bundleName;
  }

  public String getDisplayName() {
    // An explicit name from setDisplayName wins; otherwise the name is looked up in messages under
    // resourceKey, which initResourceBundle must have set first.
    if (displayName != null) {
      return displayName;
    }

    return messages.getString(resourceKey);
  }

  public void initResource(ResourceBundle r, String key) {
    initResourceBundle(r, key, true);
  }

  public void initResourceBundle(ResourceBundle r, String key, boolean keyEn) {
    // A null bundle or key leaves all three fields unchanged. The bundle must be an
    // ExtResourceBundle.ForgivingResourceBundle, or the cast throws ClassCastException.
    if (r != null && key != null) {
      keyEnabled = keyEn;
      bundleName = (((ExtResourceBundle.ForgivingResourceBundle) r).getBaseName());
      resourceKey = key;
    }
  }

  public String getResourceKey() {
    if (keyEnabled) {
      return resourceKey;
    }

    return null;
  }

  public String getLabel() {
    return getDisplayName();
  }

  public String getTooltip() {
    // The tooltip is looked up once and cached, and a tooltip given through setTooltip skips the
    // lookup. A text that both starts and ends with '^' is not cached, so this returns null for it
    // and repeats the lookup on the next call.
    if (tooltip == null) {
      final String key = getTooltipKey();

      final String str = messages.getString(key);

      if (!str.startsWith("^") || !str.endsWith("^")) {
        tooltip = str;
      }
    }

    return tooltip;
  }

  public String getTooltipKey() {
    // For a resource key K the tooltip key is K_Tip; without a key the display name takes its
    // place, so an operator named N looks up N_Tip.
    if (resourceKey != null) {
      return resourceKey + "_Tip";
    }

    return getDisplayName() + "_Tip";
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public void setTooltip(String tip) {
    tooltip = tip;
  }

  public static FieldData getFieldData(Field field) {
    // The data returned by getDataCopy has resetState applied before it is handed back.
    FieldData data = field.getDataCopy();

    data.resetState();
    return data;
  }

  public static FieldDataOperator getOperator(int operatorid) {
    // Ids outside 0 to size-1 give null rather than an exception, and after static initialisation
    // the size is 148; a slot that was never registered also gives null.
    if (operatorid >= 0 && operatorid < operators.size()) {
      return (FieldDataOperator) operators.get(operatorid);
    }

    return null;
  }

  private static void register(FieldDataOperator newop) {
    final int i = newop.operatorId;

    // ensureCapacity does not change the size, so set works only because the list was pre-filled
    // with nulls; an id of 148 or more throws IndexOutOfBoundsException. The Verify check requires
    // that no operator already holds the id.
    operators.ensureCapacity(i + 1);
    Verify.assertTrue(operators.get(i) == null);
    operators.set(i, newop);
  }

  public static final FieldDataOperator getMinOperator() {
    // Reads the list directly, unlike the other accessors; the minimum is registered under 16 and
    // the maximum under 15.
    return (FieldDataOperator) operators.get(16);
  }

  public static final FieldDataOperator getMaxOperator() {
    return getOperator(15);
  }

  public static final FieldDataOperator getSumOperator() {
    return getOperator(17);
  }

  /**
   * A sum that counts each shared item once (fields whose providers share one underlying object
   * check for this operator by identity); elsewhere it adds like the sum. Kept out of the registry.
   */
  private static FieldDataOperator uniqueSumOperator;

  /**
   * Created lazily under the class lock, so every caller gets the same instance. It reuses id 17,
   * but register is never called for it, so getOperator(17) still returns the registered sum
   * operator.
   */
  public static final synchronized FieldDataOperator getUniqueSumOperator() {
    if (uniqueSumOperator == null) {
      uniqueSumOperator = new SumOperator(17);
    }
    return uniqueSumOperator;
  }

  public static final FieldDataOperator getListOperator() {
    return getOperator(18);
  }

  public static final FieldDataOperator getAvgOperator() {
    return getOperator(19);
  }

  public static final FieldDataOperator getBlankOperator() {
    return getOperator(0);
  }

  public static final FieldDataOperator getParentOperator() {
    return getOperator(1);
  }

  /** The operator fields take their value with unless they say otherwise: from the parent. */
  public static final FieldDataOperator getDefault() {
    return getParentOperator();
  }

  public static final FieldDataOperator defaultOperator() {
    return getParentOperator();
  }

  public static final FieldDataOperator getInstance() {
    return getParentOperator();
  }

  /**
   * No summary operator: the plain value of a field is read from the provider itself (or its
   * parent of the field's kind), also on a row that has a summary iterator (a project or summary
   * task row), as the parent operator does.
   */
  public static final FieldDataOperator none() {
    return getParentOperator();
  }

  public static final FieldDataOperator sum() {
    return getSumOperator();
  }

  public static final FieldDataOperator aggregate() {
    return getSumOperator();
  }

  public static final FieldDataOperator average() {
    return getAvgOperator();
  }

  public static final FieldDataOperator earliest() {
    return getOperator(128);
  }

  public static final FieldDataOperator latest() {
    return getOperator(129);
  }

  /** Text values are combined into a list. */
  public static final FieldDataOperator getTextOperator() {
    return getListOperator();
  }

  public static final FieldDataOperator stringOperator() {
    return getListOperator();
  }

  public static final FieldDataOperator getStringOperator() {
    return getListOperator();
  }

  public static final FieldDataOperator referenceOperator() {
    return getOperator(14);
  }

  /** The operators offered by FieldData.buildOperatorModel for increment, assign, append and offset. */
  public static final FieldDataOperator incrementOperator() {
    return getSumOperator();
  }

  public static final FieldDataOperator assignOperator() {
    return getMinOperator();
  }

  public static final FieldDataOperator appendOperator() {
    return getMaxOperator();
  }

  public static final FieldDataOperator offsetByOneOperator() {
    return getAvgOperator();
  }

  public static FieldDataOperator fromCode(int operatorId) {
    return getOperator(operatorId);
  }

  public static FieldDataOperator forCode(int operatorId) {
    return getOperator(operatorId);
  }

  /** The operator's id in the registry (getOperator): what fromCode reads back and callers compare. */
  public int getCode() {
    return getOperatorId();
  }

  /** The operator's id in the registry (getOperator): what a stored operator field is written as. */
  public int getOpCode() {
    return getOperatorId();
  }

  /** The operator's id in the registry (getOperator): what a chart series' operator is stored as. */
  public int getOperatorType() {
    return getOperatorId();
  }

  public int getId() {
    return getOperatorId();
  }

  public String getName() {
    return getDisplayName();
  }

  public String getSymbol() {
    return getDisplayName();
  }

  public static final FieldDataOperator getBuiltInOperator() {
    return getOperator(2);
  }

  public static FieldListData toFieldList(FieldSandbox sandbox, FieldData data) {
    // The list is built from a clone of data and then has data itself added, so it holds that one
    // value.
    final FieldListData ret = new FieldListData(sandbox, (FieldData) data.clone());

    ret.addData(data);
    return ret;
  }

  public boolean matchesCode(int opcode) {
    // The given code is tested as a parameter count, so with the defaults a non-variadic operator
    // matches only a code equal to getParameterCount.
    return acceptsParameterCount(opcode);
  }

  /**
   * Returns the code of this operator, or -1 when it has none.
   */
  public int getOperatorCode() {
    return -1;
  }

  /**
   * Verifies that the parameters are valid.
   * <p>
   * This method must be overloaded, the default implementation raises an
   * exception.
   */
  public FieldData validate(FieldSandbox sandbox, ArrayList<Field> parameters, FieldDataOperator firstOp) throws Exception {
    // Without an override this goes to checkTypes, whose default throws, so an operator that can
    // be validated must override one of the two.
    return checkTypes(sandbox, parameters, firstOp);
  }

  public String getTitle() {
    return getDisplayName();
  }

  public String getShortName() {
    return getDisplayName();
  }

  /**
   * Applies the operator to the given operands.
   * <p>
   * To be overloaded. The default implementation throws an exception.
   */
  public FieldData operate(FieldSandbox sb, FieldData parent, FieldData child, LoopControl control)
      throws FieldOperateException {
    throw new FieldOperateException();
  }

  /**
   * Determines if the operator can be used with the field as a target.
   */
  public boolean acceptsTarget(FieldSandbox sb, Object target) {
    return true;
  }

  public FieldData prepare(FieldSandbox sb, FieldData data, int parameter) throws FieldGetDataException {
    return data;
  }

  @Override
  public String toString() {
    return getDisplayName();
  }

  public boolean isVariadic() {
    return false;
  }

  public boolean isLazy() {
    return false;
  }

  public boolean isDated() {
    return false;
  }

  public boolean isConstant() {
    return false;
  }

  public boolean isSimple() {
    // True only when none of the four flags is set; the defaults below are all false, so a
    // subclass counts as simple until it overrides one of them.
    return !(isFieldBased() || isRangeBased() || isFlagged() || isGrouped());
  }

  public boolean isFieldBased() {
    return false;
  }

  public boolean isRangeBased() {
    return false;
  }

  public boolean isFlagged() {
    return false;
  }

  public boolean isGrouped() {
    return false;
  }

  /**
   * Tests if the evaluation of the field includes the provider.
   * 
   * @param field
   *          the field to check
   * @param dp
   *          the field data provider to test
   * @return true if yes, false otherwise
   */
  public static boolean refersToProvider(Field field, FieldDataProvider dp) {
    // Only an operator field that has a reference field can match; the provider of its first
    // parameter is what gets compared.
    if (dp != null && field instanceof OperatorField
        && ((OperatorField) field).getReferenceField() != null) {
      Field parent = (Field) ((OperatorField) field).fields.get(0);

      // look through a filtered reference
      if (parent instanceof OperatorField
          && ((OperatorField) parent).operator.getOperatorId() == 87) {
        parent = (Field) ((OperatorField) parent).fields.get(0);
      }

      // The match is by provider id, not by object identity, so two provider objects with the same
      // id count as the same.
      return parent.getProviderId() == dp.getFieldDataProviderId();
    }

    return false;
  }

  public static boolean isReference(Object o) {
    if (o instanceof ReferenceInterface) {
      // A user list field implements the reference interface but counts as a reference only when
      // it holds a reference list.
      if (o instanceof UserField.UserListField) {
        return ((UserField.UserListField) o).isReferenceList();
      } else {
        return true;
      }
    } else {
      return false;
    }
  }

  public boolean acceptsParameter(int i) {
    return false;
  }

  public Object resolve(FieldSandbox sb, ArrayList<Field> parameters, FieldDataProvider main, ExtIterator dates,
      FieldDataOperator topParent, Slot slot) {
    return null;
  }

  public boolean allMatch(FieldSandbox sb, ArrayList<Field> fields, FieldDataProvider dp, Slot slot) {
    // An empty field list gives true; the first field that cannot be read for the provider and
    // slot ends the loop with false.
    for (Field f : (ArrayList<Field>) fields) {
      if (!f.canRead(sb, dp, slot)) {
        return false;
      }
    }

    return true;
  }

  public boolean anyMatch(FieldSandbox sb, ArrayList<Field> fields, FieldDataProvider dp, Slot slot) {
    for (Field f : (ArrayList<Field>) fields) {
      // An empty field list gives false; the first readable field ends the loop with true.
      if (f.canRead(sb, dp, slot)) {
        return true;
      }
    }

    return false;
  }

  public Slot mergeSlots(FieldSandbox sb, ArrayList<Field> fields, FieldDataProvider dp) {
    Slot ret = null;

    for (Field f : (ArrayList<Field>) fields) {
      final Slot slot = f.getSlot(sb, dp);

      // Null slots are skipped, and the first non-null slot object itself becomes the result and
      // is widened in place by the later ones. Example: [5,10] then [2,8] gives start min(5,2)=2
      // and end max(10,8)=10, so [2,10]. If every field gives null, the result is null.
      if (slot != null) {
        if (ret == null) {
          ret = slot;
        } else {
          ret.setStart(Math.min(ret.getStart(), slot.getStart()));
          ret.setEnd(Math.max(ret.getEnd(), slot.getEnd()));
        }
      }
    }

    return ret;
  }

  public ExtIterator mergeIterators(FieldSandbox sb, ArrayList<Field> fields, FieldDataProvider dp) {
    ArrayList tmp = null;

    for (Field f : (ArrayList<Field>) fields) {
      final ExtIterator iterator = f.getIterator(sb, dp);

      if (iterator != null) {
        // Each iterator is reset before the emptiness test, which leaves it at its start for the
        // combined iterator; empty iterators are dropped.
        iterator.reset();

        if (iterator.hasNext()) {
          if (tmp == null) {
            tmp = new ArrayList();
          }

          tmp.add(iterator);
        }
      }
    }

    if (tmp != null) {
      // Null when no field has a non-empty iterator.
      return new SlotChangeIterator((ExtIterator[]) tmp.toArray(new ExtIterator[tmp.size()]));
    }

    return null;
  }

  public int getCombinedMode(ArrayList<Field> fields) {
    boolean derived = false;

    for (Field f : (ArrayList<Field>) fields) {
      // Range kind 1 wins at once; otherwise any kind 2 makes the result 2, and 0 means no field
      // had either. Example: kinds 0,2 give 2; kinds 2,1 give 1.
      if (f.getRangeKind() == 1) {
        return 1;
      }

      if (f.getRangeKind() == 2) {
        derived = true;
      }
    }

    return derived ? 2 : 0;
  }

  /**
   * Evaluates the operator on its parameter fields for a provider in a time slot. Operators give
   * their computation by overriding this or one of the steps it passes on to, in this order:
   * fetchData, getData, evaluateSlot, evaluate, evaluateArguments, computeData, computeValue, execute. An
   * operator that overrides none of them cannot be evaluated.
   */
  public FieldData evaluateInSlot(FieldSandbox sb, ArrayList<Field> fields, FieldDataProvider dp, Slot slot,
      ExtIterator dates, FieldDataOperator topParent, boolean recoverable) throws FieldGetDataException {
    return fetchData(sb, fields, dp, slot, dates, topParent, recoverable);
  }

  public FieldData fetchData(FieldSandbox sb, ArrayList<Field> fields, FieldDataProvider dp, Slot slot,
      ExtIterator dates, FieldDataOperator topParent, boolean recoverable) throws FieldGetDataException {
    return getData(sb, fields, dp, slot, dates, topParent, recoverable);
  }

  public FieldData getData(FieldSandbox sb, ArrayList<Field> fields, FieldDataProvider dp, Slot slot,
      ExtIterator dates, FieldDataOperator topParent, boolean recoverable) throws FieldGetDataException {
    return evaluateSlot(sb, fields, dp, slot, dates, topParent, recoverable);
  }

  public FieldData evaluateSlot(FieldSandbox sb, ArrayList<Field> fields, FieldDataProvider dp, Slot slot,
      ExtIterator dates, FieldDataOperator topParent, boolean recoverable) throws FieldGetDataException {
    return evaluate(sb, fields, dp, slot, dates, topParent, recoverable);
  }

  public FieldData evaluate(FieldSandbox sb, ArrayList<Field> fields, FieldDataProvider dp, Slot slot,
      ExtIterator dates, FieldDataOperator topParent, boolean recoverable) throws FieldGetDataException {
    return evaluateArguments(sb, fields, dp, slot, dates, topParent, recoverable);
  }

  public FieldData evaluateArguments(FieldSandbox sb, ArrayList<Field> fields, FieldDataProvider dp, Slot slot,
      ExtIterator dates, FieldDataOperator topParent, boolean recoverable) throws FieldGetDataException {
    return computeData(sb, fields, dp, slot, dates, topParent, recoverable);
  }

  public FieldData computeData(FieldSandbox sb, ArrayList<Field> fields, FieldDataProvider dp, Slot slot,
      ExtIterator dates, FieldDataOperator topParent, boolean recoverable) throws FieldGetDataException {
    return computeValue(sb, fields, dp, slot, dates, topParent, recoverable);
  }

  public FieldData computeValue(FieldSandbox sb, ArrayList<Field> fields, FieldDataProvider dp, Slot slot,
      ExtIterator dates, FieldDataOperator topParent, boolean recoverable) throws FieldGetDataException {
    return execute(sb, fields, dp, slot, dates, topParent, recoverable);
  }

  public FieldData execute(FieldSandbox sb, ArrayList<Field> fields, FieldDataProvider dp, Slot slot,
      ExtIterator dates, FieldDataOperator topParent, boolean recoverable) throws FieldGetDataException {
    // Reached only when no step of the chain is overridden; the NotEvaluable message gets the
    // display name as its argument.
    throw new FieldGetDataException(MessageFormat.format(messages.getString("NotEvaluable"),
        new Object[] { getDisplayName() }));
  }

  /** Evaluates one parameter field, as {@link #evaluateField}. */
  public FieldData evaluate(FieldSandbox sb, Field f, FieldDataProvider dp, Slot slot, ExtIterator dates,
      FieldDataOperator topParent, boolean recoverable) throws FieldGetDataException {
    return evaluateField(sb, f, dp, slot, dates, topParent, recoverable);
  }

  /** Checks the parameters and gives the type of the result; see {@link #validate}. */
  public FieldData checkTypes(FieldSandbox sandbox, ArrayList<Field> parameters, FieldDataOperator firstOp) throws Exception {
    throw new Exception("FieldDataOperator.validate method should be overloaded");
  }

  /** The least number of parameters: the operator's code, or its arity when it has none. */
  public int getParameterCount() {
    // getOperatorCode defaults to -1, so by default this falls back to getArity, which defaults to
    // 0.
    return getOperatorCode() >= 0 ? getOperatorCode() : getArity();
  }

  public boolean acceptsParameterCount(int count) {
    // A variadic operator accepts its count or more, any other operator exactly its count.
    // Example: a variadic count of 2 accepts 2, 3 or 10 but not 1, and a non-variadic count of 2
    // accepts only 2.
    return isVariadic() ? count >= getParameterCount() : count == getParameterCount();
  }

  /** Whether the operator is written as a function call rather than as a sign between operands. */
  public boolean isFunction() {
    return !isInfix();
  }

  public boolean isInfix() {
    return false;
  }

  /** Binding strength of an infix operator; higher binds tighter. */
  public int getPrecedence() {
    return 0;
  }

  /** The operator as written in a formula. */
  public String getOperatorString() {
    // A function name set through setFunctionName takes precedence over the display name; the
    // static block sets one for the quarter operator.
    return getFunctionName() != null ? getFunctionName() : getDisplayName();
  }

  public String getFunctionName() {
    return functionName;
  }

  /** Sets the resource key of the operator's name; see {@link #initResourceBundle}. */
  public void initNames(ResourceBundle r, String key, boolean keyEn) {
    initResourceBundle(r, key, keyEn);
  }

  public void loadResources(ResourceBundle r, String key) {
    initResource(r, key);
  }

  public int getArity() {
    return 0;
  }

  public static FieldData evaluateField(FieldSandbox sb, Field f, FieldDataProvider dp, Slot slot, ExtIterator dates,
      FieldDataOperator topParent, boolean recoverable) throws FieldGetDataException {
    // Without an explicit parent operator, the field's own default operator is used.
    if (null == topParent) {
      topParent = f.getDefaultOperator();
    }

    final FieldData data;

    // A recoverable call reads through getDataForced, any other through getDataSafe.
    if (recoverable) {
      data = f.getDataForced(sb, dp, slot, dates, topParent);
    } else {
      data = f.getDataSafe(sb, dp, slot, dates, topParent);
    }

    return data;
  }

  public FieldListData evaluateList(FieldSandbox sb, Field f, FieldDataProvider dp, Slot slot, ExtIterator dates,
      FieldDataOperator topParent, boolean recoverable, Criteria criteria) throws FieldGetDataException {
    FieldListData data = null;

    // A field with a reference field is resolved first, and the reference field is then evaluated
    // on whatever it resolved to.
    if (f instanceof OperatorField && ((OperatorField) f).getReferenceField() != null) {
      final Object resolved = ((OperatorField) f).iterate(sb, dp, dates, slot);
      final Field filterField = ((OperatorField) f).getReferenceField();

      // A single provider gives a one-element list.
      if (resolved instanceof FieldDataProvider) {
        data = toFieldList(sb, evaluateField(sb, filterField, (FieldDataProvider) resolved, slot, dates, topParent,
            recoverable));
      } else if (resolved instanceof ExtIterator) {
        // For several providers, the criteria, when given, filter them. Each provider's value is
        // evaluated with no dates and no parent operator, so the field's default operator applies,
        // and the values are appended to one list.
        ExtIterator resDates = (ExtIterator) resolved;

        if (criteria != null) {
          resDates = new CriteriaExtIterator(resDates, criteria);
        }

        resDates.reset();

        while (resDates.hasNext()) {
          final FieldDataProvider direct = (FieldDataProvider) resDates.next();
          final FieldData element = evaluateField(sb, filterField, direct, slot, null, null, recoverable);

          if (data == null) {
            data = toFieldList(sb, element);
          } else {
            data.addData(element);
          }
        }
      }
    } else {
      // Criteria apply only when there are dates to filter. The field is evaluated with the list
      // operator as parent so that its values are combined into a list, and a single non-list
      // result is wrapped.
      if (criteria != null && dates != null) {
        dates = new CriteriaExtIterator(dates, criteria);
      }

      final FieldData tmp = evaluateField(sb, f, dp, slot, dates, getListOperator(), recoverable);

      if (tmp instanceof FieldListData) {
        data = (FieldListData) tmp;
      } else if (tmp != null) {
        data = toFieldList(sb, tmp);
      }
    }

    // When nothing was produced, the field's data copy gives an empty result of the right shape. A
    // list copy is reset, a non-list copy is wrapped in a list, and a missing copy becomes an
    // empty string element, so this method does not return null.
    if (null == data) {
      FieldData tmp = f.getDataCopy();

      if (tmp instanceof FieldListData) {
        data = (FieldListData) tmp;
        data.resetState();
      } else {
        if (tmp == null) {
          tmp = new FieldStringData(sb, "");
        }

        data = new FieldListData(sb, tmp);
      }
    }

    return data;
  }

  public static final boolean isTrue(Field field, FieldSandbox sb, FieldDataProvider dp, Slot slot, ExtIterator dates,
      FieldDataOperator topParent, boolean recoverable) throws FieldGetDataException {
    boolean true_ = true;

    // An expression field of kind 12 is replaced by its root. A list-operator (id 18) field of
    // kind 12 is replaced by its first parameter when that parameter is a reference or is itself
    // of kind 12.
    if (field instanceof ExpressionField && field.getKindCode() == 12) {
      field = ((ExpressionField) field).root;
    }

    if (field instanceof OperatorField && field.getKindCode() == 12) {
      final OperatorField opf = (OperatorField) field;

      if (opf.operator.getOperatorId() == 18) {
        Field tmp = opf.getField(0);

        if (isReference(tmp) || tmp.getKindCode() == 12) {
          field = tmp;
        }
      }
    }

    if (isReference(field)) {
      // The reference is resolved first to choose which test applies.
      final Object resolved = ((ReferenceInterface) field).resolve2(sb, dp, slot);

      if (resolved instanceof FieldDataProvider) {
        // For a single provider, the field is evaluated on dp: type code 11 gives false, and any
        // other type gives the data's isEditable.
        final FieldData data = evaluateField(sb, field, dp, slot, dates, null, recoverable);

        if (data.getTypeCode() == 11) {
          true_ = false;
        } else {
          true_ = data.isEditable();
        }
      } else if (resolved instanceof ExtIterator) {
        // For a set of providers, the result is false when the set has any element and stays true
        // when it is empty.
        final ExtIterator iterator = (ExtIterator) resolved;

        iterator.reset();

        if (iterator.hasNext()) {
          true_ = false;
        }
      }
    } else {
      // Any other field is true exactly when its evaluated data reports isEditable.
      true_ = evaluateField(sb, field, dp, slot, dates, null, recoverable).isEditable();
    }

    return true_;
  }

  public static final ExtIterator newOperatorIterator() {
    return new OperatorExtIterator();
  }

  public void checkDataType(FieldData data, int pnum, int type) throws Exception {
    final boolean good;

    // The type code must match exactly; no coercion is tried.
    good = data.getTypeCode() == type;

    if (!good) {
      // The parameter number is shown counted from 1, so pnum 0 appears as 1.
      throw new Exception(MessageFormat.format(messages.getString("ParameterBadDataType"), new Integer(pnum + 1),
          getDisplayName(), FieldData.types[type].getText(), data != null ? data.getText() : "NULL"));
    }
  }

  public FieldData coerceData(FieldSandbox sb, FieldData parent, FieldData child) throws Exception {
    final FieldData retData;

    // With one side null the other is returned unchanged, and with equal type codes the child is
    // returned.
    if (parent != null && child == null) {
      retData = parent;
    } else if (parent == null && child != null) {
      retData = child;
    } else if (parent != null && child != null) {
      if (parent.getTypeCode() == child.getTypeCode()) {
        retData = child;
      } else {
        // For different types, the child is returned as is if the parent can be coerced to the
        // child's type; otherwise the child is coerced to the parent's type.
        final FieldData coercedParent = parent.coerceTo(sb, child, false);

        if (coercedParent != null) {
          retData = child;
        } else {
          retData = child.coerceTo(sb, parent, false);
        }
      }
    } else {
      retData = null;
    }

    // Both sides null, or a child that cannot be coerced, end here with the data_types_mismatch
    // message naming the operator, the child text and the parent text, with NULL for a missing
    // side.
    if (retData == null) {
      throw new Exception(MessageFormat.format(messages.getString("data_types_mismatch"), getDisplayName(), child != null
          ? child.getText()
          : "NULL", parent != null ? parent.getText() : "NULL"));
    }

    return retData;
  }

  public static Slot getSlot(FieldSandbox sb, Field field, FieldDataProvider dp) {
    Slot slot = field.getSlot(sb, dp);

    // Without its own slot, a span is built from the field's iterator: the start is the first
    // slot's start and the end is the last slot's start. Example: slots starting at 3, 7 and 12
    // give [3,12], and a single slot at 3 gives [3,3].
    if (slot == null) {
      final ExtIterator iterator = field.getIterator(sb, dp);

      if (iterator != null) {
        iterator.reset();

        if (iterator.hasNext()) {
          Slot tmp = (Slot) iterator.next();

          if (tmp != null) {
            slot = new Slot(tmp.getStart(), tmp.getStart());

            if (iterator.hasNext()) {
              // toEnd then previous reaches the last element directly; an iterator that does not
              // support this is walked forward to its last element instead.
              try {
                iterator.toEnd();
                tmp = (Slot) iterator.previous();
              } catch (UnsupportedOperationException uoe) {
                while (iterator.hasNext()) {
                  tmp = (Slot) iterator.next();
                }
              }

              slot.setEnd(tmp.getStart());
            }
          }
        }
      }
    }

    return slot;
  }

  public static Slot getMergedSlot(FieldSandbox fs, ArrayList<Field> fields, FieldDataProvider dp) {
    Slot ret = null;

    for (Field f : (ArrayList<Field>) fields) {
      // Unlike mergeSlots, each slot comes from getSlot, so fields with only an iterator also
      // contribute. The first non-null slot is widened in place, and no fields or only null slots
      // give null.
      final Slot slot = getSlot(fs, f, dp);

      if (slot != null) {
        if (ret == null) {
          ret = slot;
        } else {
          ret.setStart(Math.min(ret.getStart(), slot.getStart()));
          ret.setEnd(Math.max(ret.getEnd(), slot.getEnd()));
        }
      }
    }

    return ret;
  }

  public static ArrayList getOperators() {
    // Returns the registry list itself, so changes made through it affect getOperator.
    return operators;
  }

  /**
   * Iterates the registry in id order.
   */
  static class OperatorExtIterator extends CollectionExtIterator {
    public OperatorExtIterator() {
      super(FieldDataOperator.getOperators());
    }

    // skip the blank, parent and built-in operators
    @Override
    public void reset() {
      super.reset();
      super.next();
      super.next();
      super.next();
    }
  }

  static {
    // The list must hold 148 nulls before the first register call, since register writes with set
    // and cannot grow it.
    for (int i = 0; i < 148; i++) {
      operators.add(null);
    }

    // Each register call stores an operator under the id passed to its constructor. Ids need not
    // come in order, but a second use of an id fails the Verify check.
    register(new BlankOperator(0));
    register(new ParentOperator(1));
    register(new BuiltInOperator(2));

    register(new AddOperator(3));
    register(new SubtractOperator(4));
    register(new MultiplyOperator(5));
    register(new DivideOperator(6));

    register(new EqualOperator(7));
    register(new NotEqualOperator(32));

    register(new LessOperator(8));
    register(new LessOrEqualOperator(9));
    register(new GreaterOperator(10));

    register(new GreaterOrEqualOperator(11));

    register(new ContainsOperator(12));
    register(new ContainsAnyOperator(69));
    register(new InOperator(13));

    register(new ReferenceOperator(14));

    register(new AndOperator(30));
    register(new OrOperator(31));

    register(new MinOperator(16));
    register(new MaxOperator(15));
    register(new SumOperator(17));
    register(new AvgOperator(19));
    register(new ListOperator(18));

    register(new IfOperator(20));
    register(new DistrOperator(21));

    register(new DateAddOperator(22));
    register(new DateDifferenceOperator(23));

    register(new RangeStartOperator(24));
    register(new RangeFinishOperator(25));

    register(new HierarchyMaskOperator(33));

    register(new CumulOperator(68));

    register(new AbsOperator(103));

    register(new LeftParenOperator(26));
    register(new RightParenOperator(27));
    // The comma operator is also kept in the static final field, which is assigned once here.
    register(commaOperator = new CommaOperator(28));

    register(new IsZeroOperator(41));

    // string
    register(new StrLengthOperator(60));
    register(new StrLeftOperator(61));
    register(new StrRightOperator(62));
    register(new StrMidOperator(63));
    register(new StrFindOperator(64));
    register(new StrRFindOperator(65));
    register(new UseCacheOperator(104));

    // date
    register(new BeginningOfOperator(34, "DateOf", "DateOf", TimeScale.day));
    register(new TimeOfOperator(35));
    register(new GetOfOperator(38, "DayOf", "DayOf", Calendar.DAY_OF_MONTH));
    register(new GetOfOperator(37, "MonthOf", "MonthOf", Calendar.MONTH, -1));
    register(new GetOfOperator(36, "YearOf", "YearOf", Calendar.YEAR));

    register(new GetOfOperator(39, "DayOfWeek", "DayOfWeek", Calendar.DAY_OF_WEEK, 1));
    register(new GetOfOperator(66, "WeekOfYear", "WeekOfYear", Calendar.WEEK_OF_YEAR));

    register(new DayNameOperator(40));
    register(new MonthNameOperator(67));

    register(new BeginningOfOperator(43, "BeginningOfDay", "BeginOfDay", TimeScale.day));
    register(new BeginningOfOperator(44, "BeginningOfWeek", "BeginOfWeek", TimeScale.week));

    register(new BeginningOfOperator(45, "BeginningOfMonth", "BeginOfMonth", TimeScale.month));

    final FieldDataOperator fiscalQuarter = new BeginningOfOperator(47, "BeginningOfQuarter",
        "BeginOfQuarter", TimeScale.quarter);

    register(fiscalQuarter);

    // Setting the function name after register still reaches the registered object, since the list
    // holds the same reference; getOperatorString then gives this name instead of the display
    // name.
    fiscalQuarter.setFunctionName("fncBeginningOfQuarter");

    register(new BeginningOfOperator(46, "BeginningOfYear", "BeginOfYear", TimeScale.year));

    register(new BeginningFiscalOperator(48));

    register(new MondayAfterOperator(49));

    // add
    register(new IncrementDateOperator(52, "AddMinute", "AddMinute", Calendar.MINUTE));
    register(new IncrementDateOperator(53, "AddHour", "AddHour", Calendar.HOUR));
    register(new IncrementDateOperator(54, "AddDay", "AddDay", Calendar.DAY_OF_MONTH));
    register(new IncrementDateOperator(55, "AddWeek", "AddWeek", Calendar.WEEK_OF_YEAR));
    register(new IncrementDateOperator(56, "AddMonth", "AddMonth", Calendar.MONTH));
    register(new IncrementQuarterOperator(58));
    register(new IncrementDateOperator(57, "AddYear", "AddYear", Calendar.YEAR));
    register(new IncrementFiscalOperator(59));

    register(new SqrtOperator(50));
    register(new PowOperator(51));

    register(new RandOperator(42));

    register(new MatrixLookupOperator(70));

    register(new ToTextOperator(71));

    register(new SortedListOperator(72));
    register(new ReverseSortedListOperator(73));
    register(new UniqueListOperator(74));
    register(new ReverseUniqueListOperator(75));

    register(new StrFindAnyOfOperator(76));

    // the pattern operators are not registered when running on Java 1.3
    try {
      // The pattern operators are registered only when neither the client properties, if present,
      // nor the system properties report specification version 1.3. Any Throwable, such as a
      // NullPointerException from a missing property, is swallowed and leaves ids 77 and 78 empty.
      if ((Client.getClientProperties() == null)
          || !Client.getClientProperties().getProperty("java.specification.version").equals("1.3")) {
        if (!System.getProperties().getProperty("java.specification.version").equals("1.3")) {
          register(new StrMatchPatternOperator(78));
          register(new StrReplacePatternOperator(77));
        }
      }
    } catch (Throwable e) {
    }

    // Blank operators fill ids 78 and 77, so lookups of those ids still return an operator.
    if (getOperator(78) == null) {
      // register blanks in place of the missing pattern operators
      register(new BlankOperator(78));
      register(new BlankOperator(77));
    }

    register(new StrToUpperOperator(79));
    register(new StrToLowerOperator(80));
    register(new StrReverseOperator(81));
    register(new StrCompareOperator(82));

    register(new DistrMultiplyOperator(83));

    register(new DistrMinOperator(84));
    register(new DistrMaxOperator(85));
    register(new DistrAvgOperator(86));

    register(new FilterReferenceOperator(87));

    register(new SizeOfListOperator(88));
    register(new FirstInListOperator(89));
    register(new LastInListOperator(90));
    register(new NthInListOperator(91));
    register(new IndexInListOperator(92));
    register(new IntersectListOperator(93));

    register(new SumLeafsOnlyOperator(94));
    register(new AvgLeafsOnlyOperator(95));
    register(new MinLeafsOnlyOperator(96));
    register(new MaxLeafsOnlyOperator(97));
    register(new ListLeafsOnlyOperator(98));
    
    register(new DatedMinOperator(99));
    register(new DatedMaxOperator(100));
    register(new DatedAvgOperator(101));
    register(new DatedChangeDatesOperator(105));
    register(new DatedValuesListOperator(106));
    register(new DatedGetLatestChangeDateOperator(107));
    
    register(new RoundOperator(102));

    register(new NowOperator(108));

    register(new IsInitializedOperator(109));

    register(new TriangularDistributionOperator(110));
    register(new UniformDistributionOperator(111));
    register(new NormalDistributionOperator(112));
    
    // hierarchy checking operators
    register(new IsDescendantOf(113));
    register(new IsParentOf(114));

    register(new StartsWithOperator(115));

    register(new CreateTuplesOperator(116));

    register(new ListLookupOperator(119));

    register(new AutoDated(117));
    register(new AutoList(118));

    register(new CreateList(120));
    register(new KeyedLookupOperator(121));
    
    register(new TempSetGlobalDataOperator(122));
    register(new ForLoopOperator(123));
    register(new BreakOperator(124));
    register(new ContinueOperator(125));
    register(new ElseIfOperator(126));
    
    register(new CaseOperator(127));
    
    register(new EarliestDataOperator(128));
    register(new LatestDataOperator(129));

    register(new CastOperator("ToYesNo", 130, new FieldBooleanData()));
    register(new CastOperator("ToDate", 131, new FieldDateData()));
    register(new CastOperator("ToDuration", 132, new FieldDurationData()));
    register(new CastOperator("ToEffortRate", 133, new FieldRateData()));
    register(new CastOperator("ToEffort", 134, new FieldEffortData()));
    // This operator is constructed without an id argument, so it passes its own id to the base
    // constructor.
    register(new ToCostOperator());
    register(new CastOperator("ToCostRate", 136, new FieldCostRateData()));
    register(new CastOperator("ToTime", 137, new FieldTimeData()));
    register(new CastOperator("ToCalendar", 138, new FieldWorkScheduleData()));
    register(new CastOperator("ToCostPerUnit", 139, new FieldCostPerUnitData()));
    register(new CastOperator("ToUnit", 140, new FieldUnitData()));
    register(new CastOperator("ToUnitRate", 141, new FieldUnitRateData()));
    register(new CastOperator("ToFiscalPeriod", 142, new FieldFiscalScaleData()));
    register(new CastOperator("ToInteger", 143, new FieldIntegerData()));
    register(new CastOperator("ToDecimal", 144, new FieldDoubleData()));

    register(new CaseLEOperator(145));
    register(new CaseGEOperator(146));
    
    register(new SubListOperator(147));
    
    register(new NotOperator(29));
  }
}
