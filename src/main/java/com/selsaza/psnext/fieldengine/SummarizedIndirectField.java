/*
 * Builds a field's value from a provider's children by going through a base field. Subclasses
 * supply the child iterator. canRead is true once the base field can read at least one child.
 * fetchCached hands that iterator to the base field's getDataOver with the base's default
 * operator, which combines the children's values. hasAnyMatch checks a given iterator's items
 * directly and otherwise falls back to canRead, while iterate, mapProvider and combineProvider
 * return null.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

/**
 * An indirect field that retrieves data about a provider's children through an underlying field.
 */
public abstract class SummarizedIndirectField extends IndirectField {

  private static final long serialVersionUID = 1847782467726379656L;

  public SummarizedIndirectField(int providerTypefield, int options, int fieldId, Field base) {
    // The base is cast to DefaultField for its bundle and key, so any other Field type throws
    // ClassCastException here.
    super(providerTypefield, options, fieldId, ((DefaultField) base).bundle, ((DefaultField) base).getKey2(), base,
        base.getDefaultOperator());
    // The label is the base key with SUM appended, for example key "cost" gives "costSUM".
    setLabel(((DefaultField) base).getKey2() + "SUM");
  }

  /**
   * Empty constructor.
   */
  public SummarizedIndirectField() {}

  /**
   * canRead calls reset on the returned iterator, so it must not be null for a non-null provider.
   */
  public abstract ExtIterator getChildIterator(FieldDataProvider provider);

  @Override
  public boolean hasAnyMatch(FieldSandbox sandbox, FieldDataProvider provider, Slot slot,
      ExtIterator iterator, FieldDataOperator operator) {

    if (iterator != null) { // iterator overrides provider list
      iterator.reset();
      while (iterator.hasNext()) {
        // Unlike canRead, the iterator's items are checked themselves with the base field, not
        // their children.
        if (baseField.canRead(sandbox, (FieldDataProvider) iterator.next(), slot)) {
          return true;
        }
      }
    } else if (provider instanceof FieldDataProvider) {
      return canRead(sandbox, provider, slot);
    }

    return false;
  }

  @Override
  public boolean canRead(FieldSandbox sandbox, FieldDataProvider provider, Slot slot) {
    // The parameter is already typed FieldDataProvider, so this test fails only for null, and a
    // null provider gives false.
    if (provider instanceof FieldDataProvider) {
      ExtIterator iterator = getChildIterator(provider);
      iterator.reset();
      while (iterator.hasNext()) {
        FieldDataProvider p = (FieldDataProvider) iterator.next();
        if (baseField.canRead(sandbox, p, slot)) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public FieldData fetchCached(FieldSandbox sandbox, FieldDataProvider provider, Slot slot, boolean exception)
      throws FieldGetDataException {

    if (exception) {
      // Permission is checked only when the caller asked for exceptions.
      checkPermission(sandbox, provider);
    }

    if (provider instanceof FieldDataProvider) {
      ExtIterator iterator = getChildIterator(provider);
      FieldData data = baseField.getDataOver(sandbox, provider, slot, iterator, baseField.getDefaultOperator(), exception);
      return data;
    } else {
      FieldData value = getDataCopy();
      value.resetState();
      return value;
    }

  }

  @Override
  public ExtIterator iterate(FieldSandbox sandbox, FieldDataProvider provider) {
    // Returns null because this field does not iterate its own items.
    return null;
  }

  @Override
  public FieldDataProvider mapProvider(FieldDataProvider provider) {
    return null;
  }

  @Override
  public FieldDataProvider combineProvider(FieldDataProvider child, FieldDataProvider parent)
      throws FieldPutDataException {
    return null;
  }

}
