package com.selsaza.psnext.util;

import com.selsaza.psnext.framework.Sandbox;

/**
 * Implemented by objects that can supply a serializable reference
 * to themselves, which can later be resolved again within a sandbox.
 */
public interface SerializableReferenceProvider {
  /**
   * Returns the reference that can be serialized in place of this object.
   */
  public SerializableReferenceProvider getSerializableReference();
  /**
   * Turns a reference back into a live object within the given sandbox.
   */
  public SerializableReferenceProvider resolve(Sandbox sb);
}
