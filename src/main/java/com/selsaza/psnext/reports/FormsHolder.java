package com.selsaza.psnext.reports;

import com.selsaza.psnext.framework.Sandbox;

import java.util.Map;

/**
 * An abstract interface to encompass classes that have sub-forms
 *
 *
 */
public interface FormsHolder {

   /**
     * Remaps the sub-forms
     *
     * @param sb             that cloned
     * @param forms2Reset  of form mappings to reset
     */
     public void remapForms(Sandbox sb, Map forms2Reset);


}
