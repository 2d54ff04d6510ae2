/*
 * Single callback that implementers receive when access has been added.
 */
package com.selsaza.psnext.framework;

public interface AddProjAccessGridListener {
   public void onAccessAdded();
}
