/*
 * Supplies a smaller user field list under the same provider id 10 as SampleUser: login, id, name
 * and three mail fields, plus organization, role, rights and password fields of the User XML
 * types. initialize creates each field fresh and passes it to insertField, keeping no reference to
 * it.
 */
package com.selsaza.psnext.sysadmin;

import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.User;

public class SampleXMLUser extends DefaultFieldListProvider {

	public static final long serialVersionUID = -6193312345683757470L;

	@Override
	public int getFieldDataProviderId() {
		return 10;
	}

	@Override
	public String toString() {
		// This label is fixed and not localized, unlike SampleUser, which reads its label from a
		// bundle.
		return "XMLUser"; //$NON-NLS-1$
	}

	@Override
	public void initialize(Sandbox frameworkSandbox) {
		insertField(new User.LoginIDField(frameworkSandbox));
		insertField(new User.IdField(frameworkSandbox));
		insertField(new User.FirstNameField(frameworkSandbox));
		insertField(new User.MiddleNameField(frameworkSandbox));
		insertField(new User.LastNameField(frameworkSandbox));
		insertField(new User.EmailAddress1Field(frameworkSandbox));
		insertField(new User.EmailAddress2Field(frameworkSandbox));
		insertField(new User.EmailAddress3Field(frameworkSandbox));

		insertField(new User.XMLOrgField(frameworkSandbox));
		insertField(new User.XMLRoleField(frameworkSandbox));

		insertField(new User.XMLUserRightsField(frameworkSandbox));
		insertField(new User.XMLPasswordField(frameworkSandbox));

	}

}
