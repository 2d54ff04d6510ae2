package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.PlainDate;

/**
 * This class represents the "None" time scale (which is not actually a time scale).
 */
public class NoneTimeScale extends BuiltInTimeScale {

  public NoneTimeScale(int id) {
    super(TimeScale.resources, "_None_", "", id);
  }

  @Override
  public void floor(PlainDate pd) {}

  @Override
  public void ceil(PlainDate pd) {}

  @Override
  public void roundToUnit(PlainDate pd) {}

  public static final long serialVersionUID = 4932014968570415616L;
}
