/*
 * Keeps a string field value plus a link to a report. Reading it back builds a placeholder report
 * from the stored id and name, and validate4 then swaps in the sandbox's matching report. Equality
 * and hashing depend only on that report.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.reports.MasterReport;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class FieldFormData extends FieldStringData {

    private static final long serialVersionUID = 4213394489592778933L;
    private MasterReport report;
    public int formId;

    @Override
    public boolean validate4(FieldSandbox exp) {
        if (super.validate4(exp)) {
            // Needs a non-null report here, because its id and name, along with formId, drive the
            // lookup. The cast also requires exp to be a Sandbox.
            report = ((Sandbox) exp).findReport(formId, report.getId(), report.toString());
            return report != null;
        }
        return false;
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        // The name is written before the id, and both read methods expect that same order.
        output.writeObject(report.toString());
        output.writeLong(report.getId());
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        String n = (String) input.readObject();
        long id = input.readLong();

        // A placeholder built only from the id and name, until validate4 replaces it.
        report = new MasterReport(id, n);
    }

    @Override
    public void readExtra(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExtra(input);
        String n = (String) input.readObject();
        long id = input.readLong();

        report = new MasterReport(id, n);
    }

    @Override
    public boolean equals(Object arg) {
        if (arg instanceof FieldFormData) {
            // The inherited string value plays no part in this comparison, which is why hashCode
            // also uses only the report.
            return (((FieldFormData) arg).report.equals(report));
        }
        return false;
    }

    @Override
    public int hashCode() {
        return report == null ? 0 : report.hashCode();
    }

}
