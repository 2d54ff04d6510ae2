/*
 * Declares one getter through which an implementing object hands out its DelayedSave.
 */
package com.selsaza.psnext.api;

import com.selsaza.psnext.fieldengine.DelayedSaveProvider;

public interface APIDelayedSaveProvider {
  DelayedSaveProvider.DelayedSave getDelayedSave();
}
