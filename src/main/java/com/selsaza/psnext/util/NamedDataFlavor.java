/*
 * A DataFlavor that also carries a name, which takes part in hashing and equality; toString shows
 * the human-presentable name.
 */
package com.selsaza.psnext.util;

import java.awt.datatransfer.DataFlavor;

public class NamedDataFlavor extends DataFlavor {
    // Serial ID
    public static final long serialVersionUID = -3778659738521395019L;
    
    public NamedDataFlavor(String name, Class representationClass, String humanPresentableName) {
        super(representationClass, humanPresentableName);
        // The name is kept apart from the presentable name that the superclass receives.
        flavorName = name;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Mixes the name into the superclass hash, so flavors that differ only by name usually
        // hash differently.
        result = prime * result + ((flavorName == null) ? 0 : flavorName.hashCode());
        return result;
    }
    
    @Override
    public boolean equals(DataFlavor flavor) {
        // A plain DataFlavor never equals a NamedDataFlavor here, even when its MIME type is the
        // same.
        if(flavor instanceof NamedDataFlavor) {
            NamedDataFlavor tFlavor = (NamedDataFlavor)flavor;
            return flavorName.equals(tFlavor.flavorName) && super.equals(flavor);
        }
            
        return false;
    }
    
    @Override
    public String toString() {
        return getHumanPresentableName();
    }

    private String flavorName;
}
