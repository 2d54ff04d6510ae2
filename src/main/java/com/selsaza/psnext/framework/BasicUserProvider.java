package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;

/**
 * An object that can map an id to a user object
 */
public interface BasicUserProvider extends FieldStringData.EnumValueProvider
{
  /**
   * Maps the user reference held by a field data provider to a BasicUser, looked up in that
   * provider's sandbox.
   */
  public BasicUser lookupUser(FieldSandbox sb, FieldDataProvider fdp);

  /**
   * Look up a user in a particular sandbox. Instead of using the sandbox of the Field Data Provider.
   * @return general information about the user
   */
  public BasicUser lookupUserInSandbox(Sandbox sb, FieldDataProvider fdp);
}
