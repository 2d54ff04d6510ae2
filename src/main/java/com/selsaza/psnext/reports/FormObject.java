package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.setup.TemplateSetup;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.Util;

import java.awt.Insets;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

/**
 * Holds a reference to a master report by name and ID. The resolved report is cached in a
 * transient field, so cloning and serialization carry only the name, ID, validation mode and
 * margins.
 */
public class FormObject implements Externalizable, Cloneable, FormsHolder, ItemReferencer {
  private static final long serialVersionUID = 7035994917982914245L;
  /**
   * reportName contains the human-readable name of the report.
   */
  public String reportName;

  /**
   * reportId is the system identifier of the report.
   */
  public long reportId;

  /**
   * validationMode specifies whether access to the report is validated; 0 means it is not.
   */
  public int validationMode;


  /**
   * Optional margins around the report; all-zero margins are not stored.
   */
  public Insets margins;


  /**
   * The report resolved from reportName/reportId. It is not serialized.
   */
  public transient TemplateSetup.TemplateMasterReport report;

  /**
   * Makes a deep clone of this FormObject. The clone will have all the attribute copied, but
   * none will reference objects from the original (the report attribute will be set to null,
   * strings are shared, but immutable)
   * @return clone of this form object
   */
  public Object clone() {
    FormObject newBlk = new FormObject();
    newBlk.reportName = this.reportName;
    newBlk.reportId = this.reportId;
    newBlk.report = null;
    newBlk.validationMode = this.validationMode;
    if (margins != null)
      newBlk.margins = new Insets(margins.top, margins.left, margins.bottom, margins.right);
    return newBlk;
  }

  /**
   * Detaches the resolved report.
   * @param sandbox where the report item is in or should be put in
   * @return true to indicate that we handled the report detachment
   */
  public boolean detachReport(Sandbox sandbox) {
    report = null;
    return true;
  }

  /**
   * Remaps the report from the given forms map.
   *
   * @param sandbox   that cloned
   * @param formsMap  of mappings between forms
   */
  public void remapForms(Sandbox sandbox, Map formsMap) {
    // The map is keyed by the boxed report ID. If there is no entry, report becomes null while
    // reportId and reportName keep their old values.
    report = (TemplateSetup.TemplateMasterReport) formsMap.get(new Long(reportId));
    if (report != null) {
      reportId = ((TemplateSetup.TemplateMasterReport) report).getInternalId();
      reportName = report.getTitleText();
    }
  }


  /* ------------------------ persistence methods ---------------------- */

  public void writeExternal(ObjectOutput output) throws IOException {
    // The version is always written as 0, and readExternal reads and ignores it. The field order
    // here must match readExternal exactly.
    output.writeInt(0); // version always
    output.writeObject(reportName);
    output.writeLong(reportId);
    output.writeInt(validationMode);

    //handle margins
    if ((margins != null) && (margins.top == 0) && (margins.bottom == 0) &&
            (margins.left == 0) && (margins.right == 0))
      margins = null; // don't save defaults to save space

    // This write nulls the margins field of this object when all four insets are zero, so after
    // saving, a zero-margin form holds null.
    output.writeObject(margins);
  }


  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    // The version is discarded, and the remaining reads must follow the write order.
    input.readInt();
    reportName = (String) input.readObject();
    reportId = input.readLong();
    validationMode = input.readInt();
    margins = (Insets) input.readObject();

  }


  /* ------------------------ report resolving methods ---------------------- */

  /**
   * Clears the report name, the resolved report and the report ID.
   */
  public void reset() {
    reportName = null;
    report = null;
    // -1 marks that no report ID is set.
    reportId = -1;
  }

  /**
   * Validates whether the given context can run the report.
   * @param contextResourceId the ID passed on when resolving the report
   * @param context the context to validate access for
   * @return boolean indicating whether access is granted for the context
   */
  public boolean validateReport(Sandbox sandbox, int contextResourceId, FieldDataProvider context) {
    MasterReport report2Validate = resolveReport(sandbox, contextResourceId);
    if (report2Validate != null)
      return (validationMode == 0 || report2Validate.validateAccess(sandbox, context));
    return false;
  }

  /**
   * Attempts to resolve the report via its reference data.
   *
   * @return MasterReport the resolved master report
   */
  public MasterReport resolveReport(Sandbox sandbox, int contextResourceId) {
    // Without a name nothing is looked up, and the cached report, which may be null, is returned
    // unchanged.
    if (reportName != null) {
      if (sandbox == null)
        sandbox = Util.getDefaultSandbox();

      // refresh an already resolved report first
      if (report != null && sandbox.getReportContext() != null)
        report = sandbox.getTemplateSetup().getEditInfoList().findMatchingForm(sandbox, contextResourceId, report);

      // otherwise look it up by name and ID
      if (report == null)
        report = sandbox.getTemplateSetup().getEditInfoList().findForm(sandbox, contextResourceId, reportName, reportId);

      // pick up renames
      if (report != null) {
        // Copying the ID and title back keeps the stored reference valid after the report is
        // renamed.
        reportId = report.getInternalId();
        reportName = report.getTitleText();
      }

      // guard against the report referencing itself
      if (Util.isCycleCheckEnabled())
        if (report != null && report.referencesItem(report))
          report = null;
    }

    return report;
  }

  /**
   * Determines whether this item is referencing the given Object
   *
   * @param referenceTestObject the candidate to test against
   * @return true if this item is referencing to referenceTestObject
   */
  public boolean referencesItem(Object referenceTestObject) {
    if (referenceTestObject instanceof TemplateSetup.TemplateMasterReport) {
      // A match needs both the same internal ID and the same name. Objects that are not template
      // master reports never match.
      if (report != null && report.getInternalId() == ((TemplateSetup.TemplateMasterReport) referenceTestObject).getInternalId()) {
        if (report.getName().equals(((TemplateSetup.TemplateMasterReport) referenceTestObject).getName()))
          return true;
      }
    }
    return false;
  }

}
