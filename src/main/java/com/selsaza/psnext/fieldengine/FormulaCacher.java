package com.selsaza.psnext.fieldengine;

/**
 * A marker interface implemented by FieldEngine components
 * which cache formula-based calculations
 */
public interface FormulaCacher extends FieldCacher {
}
