/*
 * Adds nothing to EmailNamedItem except its own serialVersionUID.
 */
package com.selsaza.psnext.framework;

public class PortfolioFolderEmail extends EmailNamedItem {

   public static final long serialVersionUID = 1L;
   
}
