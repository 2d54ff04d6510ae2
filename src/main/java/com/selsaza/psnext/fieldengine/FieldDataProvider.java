/*
 * Supplies field values to the engine through a provider id that fields compare by, user data, a
 * per-sandbox field list provider, a summary iterator and an undo flag.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.InternalIdProvider;

public interface FieldDataProvider extends InternalIdProvider {
  public int getFieldDataProviderId();

  public UserDataBlock getUserDataBlock();

  public FieldListProvider getFieldListProvider(final FieldSandbox fs);

  public ExtIterator getSummaryIterator();

  @Override
  public long getInternalId();

  public boolean isUndoable();
}
