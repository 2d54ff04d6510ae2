package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.PlainDate;

/**
 * This class represents the "no override" time scale (a time scale with ID -1).
 */
public class NooverrideTimeScale extends BuiltInTimeScale {

  public NooverrideTimeScale() {
    super(TimeScale.resources, "_No_override_1", "noOverrideLabel", -1);
  }

  @Override
  public void floor(PlainDate pd) {}

  @Override
  public void ceil(PlainDate pd) {}

  @Override
  public void roundToUnit(PlainDate pd) {}

  public static final long serialVersionUID = -36553082449473500L;
}
