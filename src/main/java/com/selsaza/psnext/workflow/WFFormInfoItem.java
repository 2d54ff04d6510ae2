package com.selsaza.psnext.workflow;

import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/*
 * Class WFFormInfoItem.
 * This class is used to hold lists of forms added/removed/modified to a workflow.
 */

public class WFFormInfoItem implements Cloneable {

    public static ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("workflow.WFFormInfoItem");

    /*
      * Report type.
      */
    private int type;

    private String label;

    private List controlledForms = null;

    /**
     * Constructor
     */
    public WFFormInfoItem(int t, String label) {
        // Equality and form filtering go by this report type alone; the label is display text
        // only.
        this.type = t;
        this.label = label;
    }

    /**
     * Two items are the same when their types are the same
     */
    public boolean equals(Object obj) {
        if (obj instanceof WFFormInfoItem) {
            WFFormInfoItem fd2 = (WFFormInfoItem) obj;
            return (type == fd2.type);
        }
        return false;
    }

    /*
    * Get the name of the object as a string.
    */
    public String toString() {
        return label;
    }

    /**
     * Retrieve the list of documents controlled by this object
     */
    public List getControlledForms() {
        return controlledForms;
    }

    /**
     * Initialize the list of controlled forms
     */
    public void setControlledForms(List lsForms) {
        // split the list out
        controlledForms = new ArrayList();
        for (Iterator it = lsForms.iterator(); it.hasNext();) {
            WFFormData fd = (WFFormData) it.next();
            if (fd.getType() == type) controlledForms.add(fd);
        }
    }

    /**
     * Describe the forms included in this map
     */
    public String describeForms() {
        StringBuilder sb = new StringBuilder();

        // Both a never-set list and an empty one give the "no forms" text.
        if (controlledForms == null || controlledForms.size() == 0) {
            sb.append(resourceBundle.getString("No_forms_controlled"));
        } else {
            List sortedForms = new ArrayList(controlledForms);

            for (int i = 0; i < sortedForms.size(); i++) {
                WFFormData w = (WFFormData) sortedForms.get(i);

                if (sb.length() > 0) sb.append(", ");

                // A form can carry several flags, giving combined prefixes such as "+*".
                if (w.hasFlag(1)) sb.append("+");
                if (w.hasFlag(2)) sb.append("-");
                if (w.hasFlag(4)) sb.append("*");

                sb.append(w.toString());
            }
        }

        return sb.toString();
    }

    /**
     * Build the list of form data for all reports of this type, reusing the entries of
     * the forms that are controlled by this item.
     */
    public List findFormData() {
        ArrayList lsForm = new ArrayList();

        Iterator i = Util.getSandbox().getReports(type);
        while (i.hasNext()) {
            MasterReport r = (MasterReport) i.next();

            // find if this form is controlled...
            WFFormData formData = null;
            if (controlledForms != null) {
                for (Iterator iform = controlledForms.iterator(); iform.hasNext();) {
                    WFFormData testForm = (WFFormData) iform.next();
                    // Existing entries are matched by report id so their flags carry over; reports
                    // without one get a fresh entry with no flags.
                    if (testForm.getReportId() == r.getId()) {
                        formData = testForm;
                        break;
                    }
                }
            }

            if (formData == null) {
                formData = new WFFormData(type, r.getId(), r.toString());
            }

            lsForm.add(formData);
        }

        return lsForm;
    }

    /**
     * Return the list of types associated with the passed in type.
     * @param type
     * @return the expanded types
     */
    static public int[] expandTypes(int type) {
        int[] list = null;

        // Type 1 expands to a fixed group of related types; every other type stands alone.
        if (type == 1) {
            list = new int[]{1, 2, 3, 4, 5, 12};
        } else {
            list = new int[]{type};
        }

        return list;
    }
}
