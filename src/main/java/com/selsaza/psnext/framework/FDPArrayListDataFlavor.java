/*
 * Supplies one clipboard DataFlavor per field provider id, each carrying a java.util.ArrayList by
 * local object reference and named from the provider's description plus a localized word.
 * forFieldType creates each flavor on its first request and then reuses it from a 34-slot array
 * indexed by id.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Verify;

import java.awt.datatransfer.DataFlavor;
import java.util.ResourceBundle;

/**
 * Offers Data Flavors for Field Provider clipboard data
 */

public class FDPArrayListDataFlavor extends DataFlavor
{
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.FDPArrayListDataFlavor");
	
    public static final long serialVersionUID = 1L;

    /**
     * Indexed directly by provider id, so only ids 0 to 33 have a slot; any other id makes
     * forFieldType throw ArrayIndexOutOfBoundsException.
     */
    public static DataFlavor flavorCache[] = new DataFlavor[34];

    public int fieldType;

    private FDPArrayListDataFlavor(int fieldType) throws ClassNotFoundException
    {
        super("application/x-java-jvm-local-objectref;class=java.util.ArrayList",
            FieldSandboxUtilities.describeProviderId(fieldType) + " " + bundle.getString("Association"));
        this.fieldType = fieldType;
    }

    /**
     * @param fieldType a field provider id
     * @return a data flavor
     */
    public static DataFlavor forFieldType(int fieldType)
    {
    	DataFlavor flavor = flavorCache[fieldType];
        if (flavor == null)
        {
            try
            {
                flavor = new FDPArrayListDataFlavor(fieldType);
                // Stored only after construction succeeds, so later calls for the same id return
                // this same object.
                flavorCache[fieldType] = flavor;
            }
            catch (ClassNotFoundException e)		// Should never happen
            {
                // The slot stays empty and null is returned, so the next request for this id tries
                // again.
                Verify.reportException(e);
            }
        }
        return flavor;
    }
    
    @Override
    public boolean equals(DataFlavor that)
    {
    	if (this == that)
        	return true;
        if (!(that instanceof FDPArrayListDataFlavor))
            return false;
        // The provider id is compared on top of the MIME type, so lists from two different
        // providers do not count as the same flavor.
        return super.equals(that) && fieldType == ((FDPArrayListDataFlavor) that).fieldType;
    }

    public String toString()
    {
        return getHumanPresentableName();
    }

}
