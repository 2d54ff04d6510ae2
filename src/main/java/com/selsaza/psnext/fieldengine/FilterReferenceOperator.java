/*
 * Selects, from the providers that a reference points to, those that meet a yes/no filter. The
 * first parameter is the reference and the second is the filter field; validate checks both and
 * gives reference data as the result. evaluate resolves the reference and tests the filter. A
 * single provider is returned or dropped, and a list of providers is wrapped so that each one is
 * tested as it is reached. computeData, mergeSlots and mergeIterators all go through evaluate.
 * SelectFilterCriteria does the per-provider test.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotChangeIterator;

import java.text.MessageFormat;
import java.util.ArrayList;

public class FilterReferenceOperator extends FieldDataOperator implements ReferenceOperatorInterface {

  //-----------------------------------------------------------------------
  // constructor

  public FilterReferenceOperator(int operatorCode) {
    super(operatorCode);
    initResource(FieldDataOperator.messages, "MeetsFilter");
  }

  //-----------------------------------------------------------------------
  // basic properties from superclass

  @Override
  public int getOperatorCode() {
    return 2;
  }

  @Override
  public boolean acceptsParameter(int type) {
    return type == 1;
  }

  //-----------------------------------------------------------------------
  // validation

  @Override
  public FieldData validate(FieldSandbox s, ArrayList parameters, FieldDataOperator operator) throws Exception {
    // complement parameters correctness checks
    Object firstParameter = parameters.get(0);
    ((Field) firstParameter).setOperator((FieldDataOperator) null);
    // The first parameter's operator is cleared before the check. Anything that is not a reference
    // is rejected, with the operator's display name in the message.
    if (!isReference(firstParameter)) {
      throw new Exception(MessageFormat.format(FieldDataOperator.messages.getString("FirstParamReference"), getDisplayName()));
    }

    Field secondParameter = (Field) parameters.get(1);
    secondParameter.setOperator((FieldDataOperator) null);
    FieldData fd = secondParameter.getFieldData();
    // The second parameter must yield boolean data, which is what makes it a filter; any other
    // data type stops validation.
    if (!(fd instanceof FieldBooleanData)) {
      throw new Exception(MessageFormat.format(
          FieldDataOperator.messages.getString("SecondParamFilter"),
          getDisplayName()));
    }

    return new FieldReferenceData();
  }
  
  //-----------------------------------------------------------------------
  // method using slots

  @Override
  public Slot mergeSlots(FieldSandbox sandbox, ArrayList parameters, FieldDataProvider page) {
    // Evaluates with a null slot, so the filter is tested without any slot limit. If a single
    // provider meets the filter, its slot from the second parameter is returned. If nothing is
    // returned, or the result is neither a provider nor an iterator, the answer is null.
    Field dateField = (Field) parameters.get(1);
    Object val = this.evaluate(parameters, sandbox, page, null);
    if (val instanceof FieldDataProvider) {
      return dateField.getSlot(sandbox, (FieldDataProvider) val);
    }
    else if (val instanceof ExtIterator) {
      Slot result = null;
      ExtIterator it = (ExtIterator) val;
      // Joins the slots of all selected providers into one range. For example, [10,20] and [15,30]
      // give [10,30]. Providers with a null slot are skipped, and if every slot is null the result
      // stays null.
      for (it.reset(); it.hasNext();) {
        FieldDataProvider provider = (FieldDataProvider) it.next();
        Slot s = dateField.getSlot(sandbox, provider);
        if (s != null) {
          if (result == null) {
            result = s;
          }
          else {
            result.setRange(Math.min(result.getStart(), s.getStart()), Math.max(result.getEnd(), s.getEnd()));
          }
        }
      }
      return result;
    }
    return null;
  }

  //-----------------------------------------------------------------------
  @Override
  public ExtIterator mergeIterators(FieldSandbox sandbox, ArrayList parameters, FieldDataProvider page) {
    Field dateField = (Field) parameters.get(1);
    Object val = this.evaluate(parameters, sandbox, page, null);
    if (val instanceof FieldDataProvider) {
      return dateField.getIterator(sandbox, (FieldDataProvider) val);
    }
    else if (val instanceof ExtIterator) {
      // Stays null until the first non-null iterator is found, so a selection with no iterators
      // returns null instead of an empty combined iterator.
      ArrayList iterators = null;
      ExtIterator it = (ExtIterator) val;
      for (it.reset(); it.hasNext();) {
        FieldDataProvider provider = (FieldDataProvider) it.next();
        ExtIterator e = dateField.getIterator(sandbox, provider);
        if (e != null) {
          if (iterators == null) {
            iterators = new ArrayList();
          }
          iterators.add(e);
        }
      }

      if (iterators != null) {
        // The iterators of all selected providers are handed together to a SlotChangeIterator.
        return new SlotChangeIterator((ExtIterator[]) iterators.toArray(new ExtIterator[iterators.size()]));
      }
    }
    return null;
  }

  //-----------------------------------------------------------------------
  /**
   * @return a reference data over the providers that meet the filter
   */
  @Override
  public FieldData computeData(
      FieldSandbox sandbox,
      final ArrayList parameters,
      FieldDataProvider page,
      Slot slot,
      ExtIterator it,
      FieldDataOperator operator,
      boolean simulation)
       throws FieldGetDataException  {

    // Unlike the merge methods, this call passes the caller's slot to the filter test.
    Object val = this.evaluate(parameters, sandbox, page, slot);
    // Only an iterator result gives reference data over providers. Any other result gives
    // reference data with a null iterator, including a single provider that met the filter.
    if (val instanceof ExtIterator) {
      return new FieldReferenceData(sandbox, page, (ExtIterator) val);
    }
    else {
      return new FieldReferenceData(sandbox, page, null);
    }
  }

  //-----------------------------------------------------------------------
  // method for information and documentation

  @Override
  public String getTitle() {
    return "MeetsFilter";
  }

  @Override
  public boolean isConstant() {
    return true;
  }

  @Override
  public boolean hasLoop(ArrayList parameters) {
    ReferenceInterface ri = (ReferenceInterface) parameters.get(0);
    return ri.isLoop();
  }

  @Override
  public ExtIterator getIterator(ArrayList parameters, FieldSandbox sandbox) {
    // Iterates over the reference alone, with no filter applied; filtering happens only in
    // evaluate.
    ReferenceInterface ri = (ReferenceInterface) parameters.get(0);
    return ri.getIterator(sandbox);
  }

  /**
   * Evaluate the reference and select the providers that meet the filter
   */
  @Override
  public Object evaluate(final ArrayList parameters, FieldSandbox sandbox, FieldDataProvider provider, final Slot slot) {
    ReferenceInterface ri = (ReferenceInterface) parameters.get(0);
    Field dateField = (Field) parameters.get(1);

    // evaluate parameter on provider(s) and get the result
    Object result = ri.resolve2(sandbox, provider, slot);
    if (result instanceof FieldDataProvider) {
      FieldDataProvider p = (FieldDataProvider) result;
      // A project is refreshed from the sandbox before the filter is tested on it.
      if (p instanceof Project) {
        ((Project)p).refreshFromSandbox(sandbox);
      }
      // The filter is evaluated against the referenced provider. When it is met, the referenced
      // provider is returned; otherwise no provider is returned.
      if (new SelectFilterCriteria(sandbox, dateField, slot).accepts(p)) {
        return p;
      }
      else {
        return null;
      }
    }
    else if (result instanceof ExtIterator) {
      // The test is lazy: each provider is checked only when the wrapped iterator reaches it.
      return new CriteriaExtIterator((ExtIterator) result, new SelectFilterCriteria(sandbox, dateField, slot));
    }
    // A null result, or one of any other kind, is passed through unchanged.
    return result;

  }

  //-----------------------------------------------------------------------

  private static class SelectFilterCriteria implements Criteria {
    /**
     * Keeps what the filter test needs: the sandbox, the filter field and the slot it is tested
     * in.
     */
    private FieldSandbox sandbox;
    public Field field;
    public Slot slot;
    //------------------------------------------------------------
    public SelectFilterCriteria(FieldSandbox sandbox, Field field, Slot slot) {
      this.field = field;
      this.sandbox = sandbox;
      this.slot = slot;
    }

    //------------------------------------------------------------

    @Override
    public boolean accepts(Object obj) {
      FieldBooleanData result;
      FieldDataProvider p = (FieldDataProvider) obj;
      try {
        // Computes the filter with no iterator and no operator. A null result, a false value or a
        // FieldGetDataException all count as not meeting the filter.
        result = (FieldBooleanData) field.getDataForced(sandbox, p, slot, null, null);
        if (result == null || !result.getValue()) {
          return false;
        }
      }
      catch (FieldGetDataException ex) {
        return false;
      }
      return true;
    }

    @Override
    public Object clone() {
      // The copy refers to the same sandbox, field and slot as this one.
      return new SelectFilterCriteria(sandbox, field, slot);
    }
  }
} // class FilterReferenceOperator
