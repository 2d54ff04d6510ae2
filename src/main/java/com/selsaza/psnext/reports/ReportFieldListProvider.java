package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 This class provides information about Reporting fields.
 <p>
 */
public class ReportFieldListProvider extends DefaultFieldListProvider
{
    static public ResourceBundle resourceBundle =
            ExtResourceBundle.loadBundle("reports.ReportFieldListProvider");

    /**
     Gets the unique integer numerical ID that identifies this class when passed to the field factory.

     @return 99.
     */
    @Override
    public int getFieldDataProviderId()
    {
        // This id identifies the provider to the field factory, so it must not clash with another
        // provider's id.
        return 99;
    }

    @Override
    public String toString()
    {
        // Shown as the name of this provider's field group.
        return resourceBundle.getString("Specials");
    }

    /*****************************************************************************
     * Change existing field type ID to another field type ID.
     *
     * @param aSandbox The interface to the database.
     * @param id       A Field ID that has an unsupported field type.
     *
     * @return Always 1.
     */
    @Override
    public int mapFieldId( final Sandbox aSandbox, final int id )
    {
        // Every unsupported field type id maps to the same id, 1, whatever the input.
        return 1;
    }

    /**
     Adds the report specific fields.
     */
    @Override
    public void initialize(final Sandbox sandbox)
    {
        // The constant field has id -13 and holds a localized label text; the null first argument
        // is passed as given.
        ConstantField field =
                new ConstantField(
                        -13,
                        new FieldStringData(null, resourceBundle.getString("Time_Distribution_Label")));

        field.setLabel("fldOther.dlgEditReportLine.tabData.TimeDistributionLabel");
        // initialize adds the field each time it runs, so calling it twice on one provider adds it
        // twice.
        addField(field);
    }
}
