package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotChangeIterator;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Converts a duration or amount into a cost. We try to guess the currency to use (but you can also
 * pass down the currency to use) and we compute which rate applies. If the date parameter is
 * present on the function, we'll use that date to convert, else, we'll use the slot. For example,
 * given that we can have different costing formats depending on the time, then we will calculate
 * the actual resource cost by looking at the costing format slot the resource started with.
 */
public class ToCostOperator extends CastOperator {

  /**
   * Constructor.
   */
  public ToCostOperator() {
    super("ToCost", 135, new FieldCostData());
  }

  @Override
  public boolean matchesCode(int probe) {
    // Accepts one to three parameters: the amount, an optional currency code and an optional date.
    return (probe >= 1) && (probe <= 3);
  }

  @Override
  public FieldData validate(FieldSandbox sandbox, ArrayList fields, FieldDataOperator target) throws Exception {
    if (fields.size() > 1) {
      // second parameter accepts currency code, be flexible
      if (fields.size() > 2) {
        // date parameter, only accepted for date fields
        FieldData date = ((Field) fields.get(2)).cloneData(sandbox, target);
        // The third parameter has to be a date (type code 4).
        if (date.getTypeCode() != 4) {
          String msg = MessageFormat.format(messages.getString("ParamDate"), getDisplayName());
          throw new Exception(msg);
        }
      }
    }
    return super.validate(sandbox, fields, target);
  }

  @Override
  public int getCombinedMode(ArrayList fields) {
    int mode = super.getCombinedMode(fields);
    // If there is more than one parameter, force cast semantic
    if (fields.size() > 1) {
      // A currency or date argument forces cast mode 2 whatever the inherited mode would be.
      return 2;
    }
    return mode;
  }

  @Override
  public FieldData evaluate(FieldSandbox sandbox, ArrayList fields, FieldDataProvider provider, Slot slot,
      ExtIterator iterator, FieldDataOperator target, boolean exception) throws FieldGetDataException {
    if (fields.size() < 2) {
      return super.evaluate(sandbox, fields, provider, slot, iterator, target, exception);
    }

    // get currency code provided by user
    FieldData currency = evaluateField(sandbox, (Field) fields.get(1), provider, slot, iterator, null, exception);

    String currencyCode = "";
    if (currency != null) {
      currencyCode = ((FieldStringData) currency).getValue();
    }

    // An unknown currency code, including an empty one, falls back to the sandbox default
    // currency.
    if (((Sandbox) sandbox).getCostFormat(currencyCode, "") == null) {
      currencyCode = ((Sandbox) sandbox).getDefaultCostFormat().currencyCode;
    }
    Field duration = (Field) fields.get(0);

    // A rate-range source with a slot and no date is summed piece by piece over the sub-slots
    // where the rate or a cost format changes.
    if ((duration.getRangeKind() == 1) && (slot != null) && (fields.size() <= 2)) {

      double cost = 0;
      String sourceCurrency = null;

      FieldCostData sourceCost = (FieldCostData) evaluateField(sandbox, (Field) fields.get(0), provider, null, null, null, false);

      if (sourceCost != null) {
        sourceCurrency = sourceCost.getCurrencyCode();
      }
      // Optimized out the computation if currency match.
      if ((sourceCurrency != null) && currencyCode.equals(sourceCurrency)) {
        // When the currencies match, the source value over the slot is returned unconverted.
        return evaluateField(sandbox, (Field) fields.get(0), provider, slot, iterator, null, exception);
      }

      ArrayList iterators = new ArrayList();
      ExtIterator dep = duration.computeIterator(sandbox, provider, iterator, target);

      if (dep != null) {
        iterators.add(dep);

        addCostFormatIterator(iterators, (Sandbox) sandbox, sourceCurrency);
        addCostFormatIterator(iterators, (Sandbox) sandbox, currencyCode);

        ExtIterator temp = new SlotChangeIterator((ExtIterator[]) iterators.toArray(new ExtIterator[iterators.size()]));
        temp.reset();
        while (temp.hasNext()) {
          Slot s = (Slot) temp.next();
          // Sub-slots come in time order, so the first one that starts after the slot ends stops
          // the loop.
          if (s.getStart() > slot.getEnd()) {
            break;
          }

          // Each sub-slot is clipped to the requested slot. For example, sub-slot 5–15 in slot
          // 10–20 becomes 10–15.
          if (s.getEnd() > slot.getEnd()) {
            s.setEnd(slot.getEnd());
          }
          if (s.getEnd() >= slot.getStart()) {
            if (s.getStart() < slot.getStart()) {
              s.setStart(slot.getStart());
            }

            FieldData res = evaluateField(sandbox, (Field) fields.get(0), provider, s, iterator, null, exception);
            cost += ((FieldCostData) res).valueAt(currencyCode, s.getStart());
          }
        }
      }
      return new FieldCostData(sandbox, cost, currencyCode);
    }

    ////////////////////////////////////////////////////////////////////////////
    // If the amount we are converting is not a resource rates
    // (was a manually entered value) then do "our best" to convert it at
    // current time :-)

    long instant = 0L;
    // look at the positional parameter
    if (fields.size() > 2) {
      // user provided
      FieldDateData date = (FieldDateData) evaluateField(sandbox, (Field) fields.get(2), provider, slot, iterator, null, exception);
      instant = date.getLongValue();
    } else {
      if (slot != null) {
        // use slot
        instant = slot.getStart();
      } else {
        // use now
        instant = System.currentTimeMillis();
      }
    }

    FieldCostData data = (FieldCostData) evaluateField(sandbox, (Field) fields.get(0), provider, slot, iterator, null, exception)
        .coerceTo(sandbox, targetType, true);
    // converting allows us to convert percent and duration to rates

    return new FieldCostData(sandbox, data.valueAt(currencyCode, instant), currencyCode);
  }

  public ExtIterator addCostFormatIterator(ArrayList iterators, Sandbox sandbox, String sourceCurrency) {
    // A null or empty currency adds no iterator, and the method returns null.
    if ((sourceCurrency == null) || sourceCurrency.isEmpty()) {
      return null;
    }
    FieldCostData.costFormat cf = sandbox.getCostFormat(sourceCurrency, "");
    if ((cf == null) || (cf.slots == null)) {
      return null;
    }

    ExtIterator fmtDeps = new CollectionExtIterator(cf.slots);
    if (fmtDeps != null) {
      iterators.add(fmtDeps);
      return fmtDeps;
    }
    return null;
  }

  @Override
  public ExtIterator mergeIterators(FieldSandbox sandbox, ArrayList fields, FieldDataProvider provider) {

    ExtIterator superIter = super.mergeIterators(sandbox, fields, provider);
    if (fields.size() > 1) {
      // add costformat iterator
      try {

        // The currency is evaluated with no slot. A value that is not a string leaves the
        // inherited iterator unchanged.
        FieldData currency = evaluateField(sandbox, (Field) fields.get(1), provider, null, null, null, true);
        if (!(currency instanceof FieldStringData)) {
          return superIter;
        }

        ArrayList iterators = new ArrayList();
        if (superIter != null) {
          iterators.add(superIter);
        }

        String targetCurrency = ((FieldStringData) currency).getValue();
        String sourceCurrency = null;
        FieldCostData sourceCost = (FieldCostData) evaluateField(sandbox, (Field) fields.get(0), provider, null, null, null, false);
        if (sourceCost != null) {
          sourceCurrency = sourceCost.getCurrencyCode();
        }
        // Optimized check. Nothing to be done if source and target currency match.
        if ((sourceCurrency != null) && targetCurrency.equals(sourceCurrency)) {
          return superIter;
        }
        addCostFormatIterator(iterators, (Sandbox) sandbox, sourceCurrency);
        addCostFormatIterator(iterators, (Sandbox) sandbox, targetCurrency);

        // Two or more iterators are combined to report every change point. A single one is
        // returned directly.
        if (iterators.isEmpty()) {
          return superIter;
        } else if (iterators.size() > 1) {
          return new SlotChangeIterator((ExtIterator[]) iterators.toArray(new ExtIterator[iterators.size()]));
        } else {
          return (ExtIterator) iterators.get(0);
        }
      } catch (FieldGetDataException e) {
        return superIter;
      }
    }

    return superIter;

  }
}
