package com.selsaza.psnext.importexport;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.framework.Version;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.PersonName;
import com.selsaza.psnext.util.WorkerThreadManager;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;
import org.w3c.dom.Node;

public class ImportXML implements WorkerThreadManager.Worker {

	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("importexport.ImportXML");

	private TimeScale primaryTimeScale = TimeScale.day;
	private TimeScale secondaryTimeScale = TimeScale.hour;
	private static Log log = Log.getLoggerFor(ImportXML.class);

	private WorkerThreadManager workerManager = null;
	private Sandbox sandbox;

	public LinkedNodeList nodeList = new LinkedNodeList();
	public LinkedNodeList items = new LinkedNodeList();
	private int errorCount2 = 0;

	private int organizationCount = 0;
	private int skippedCount = 0;
	private int userCount = 0;
	private int projectCount = 0;
	private int costCount = 0;
	private int calendarCount = 0;
	private int skippedCount2 = 0;
	private int taskCount = 0;
	private int dependencyCount = 0;
	private int baselineCount = 0;
	private boolean allowDefaults = true;
	private boolean importResources = false;
	private int errorCount = 0;
	private boolean optionFlag = false;
	public long defaultOrgId = -1;

	private HashMap assignmentMap = new HashMap();
	private HashMap predecessorMap = null;
	private HashMap assignmentMap2 = null;
	private HashMap calendarUidMap = null;
	private HashMap resourcesByName = null;
	private HashMap organizationsByName = null;
	private HashMap fieldRegistry = null;
	private HashMap activeOrgs = null;

	private Vector customFieldItems2 = new Vector();

	/* Default organization for imported users that have none. */
	private Organization defaultResourceOrg = null;

	/**
	 * Reads the user info from the <User> tag.
	 *
	 * @param node
	 */
	private void readUser(Node node) throws Throwable {
		String tagName;
		// Returns without effect for anything but a <User> element; the tag name is matched
		// ignoring case, while the child tags below are matched exactly.
		if (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().equalsIgnoreCase("User"))
			return;

		User bc;
		// A new User is always built with the id -1; an existing match is copied into it later
		// instead of being updated in place.
		User u = new User(sandbox, -1L);
		User xmlData = u;
		String val = null;
		String code = "";
		String loginId = "";
		String role = "";
		String userRights = "";
		String org = "";
		String fName = "";
		String mName = "";
		String lName = "";
		String resourceName = "";
		String loginPass = "";
		boolean addedRights = false;
		LinkedNodeList xmlItems = new LinkedNodeList();
		Vector aFields = new Vector();
		XML.CustomFieldItem cfItem = null;
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				tagName = n.getNodeName();
				Node data = n.getFirstChild();
				if (data != null) {
					// A child element whose first child is not text gives an empty value, and one
					// with no children at all is skipped, so its earlier value stays.
					val = "";
					if (data.getNodeType() == Node.TEXT_NODE) {
						val = data.getNodeValue();
					}
					// Only tags known as user fields are read as fields; any other tag except
					// ExtendedAttribute is silently ignored.
					if (getSandbox().getUserFields().findField(tagName) != null) {
						if (tagName.equals("Rights")) {
							userRights = val;
							// Rights converted here are flagged so the conversion is not applied a
							// second time when the rights are stored below.
							addedRights = false;
							Version v = getVersion();
							// Files older than 3.5 carry rights in the old form
							if (v.getMajor() < 3 || (v.getMajor() == 3 && v.getMinor() < 5)) {
								Rights r = new Rights();
								r.parse(userRights);
								// Files older than 1.9 get one further right granted when right 5
								// is present, on top of the 3.5 conversion.
								if (v.getMajor() == 1 && v.getMinor() < 9) {
									if (r.hasRight(5)) {
										r.grant(Rights.rightBit55Set);
									}
								}
								userRights = r.encode();
								addedRights = true;
							}
						} else if (tagName.equals("Role")) {
							role = val;
						} else if (tagName.equals("Organization")) {
							org = val;
						} else if (tagName.equals("Code")) {
							code = val;
						} else if (tagName.equals("LoginId")) {
							loginId = val;
						} else if (tagName.equals("Password")) {
							loginPass = val;
						} else {
							// Plain field values are kept and applied only after the organization
							// is resolved, so a rejected user never gets them set.
							XML.XMLDataItem di = new XML.XMLDataItem(tagName, val);
							xmlItems.addLast2(di);
							if (tagName.equals("FirstName")) {
								fName = val;
							} else if (tagName.equals("MiddleName")) {
								mName = val;
							} else if (tagName.equals("LastName")) {
								lName = val;
							}
						}
					} else if (tagName.equals("ExtendedAttribute")) {
						cfItem = readExtendedAttribute(n);
						if (cfItem != null) {
							aFields.add(cfItem);
						}
					}
				}
			}
		}

		if (fName.length() > 0 || mName.length() > 0 || lName.length() > 0) {
			u.getPerson().setName(new PersonName(fName, mName, lName));
		}

		String fullName = u.getPersonName().getFullName();
		bc = null;

		// Look for an existing user, by code if one is given, else by full name
		if (code.length() > 0) {
			// A user with a code is matched only by code, and one without a code only by full
			// name.
			bc = (User) assignmentMap2.get(code);
			// The ADMIN code always ends the import of this user, whether or not it matched an
			// existing user.
			if (code.equals("ADMIN")) {
				return;
			}
		} else {
			bc = (User) calendarUidMap.get(fullName);
		}

		// Without an existing user, look for a resource with the same code or name
		long resourceId = -1;
		LaborResource ppt = null;
		// A resource is looked up only when no user matched; its internal id becomes the person id
		// of the new user.
		if (bc == null && fieldRegistry.size() > 0) {
			if (code.length() > 0) {
				ppt = (LaborResource) fieldRegistry.get(code);
				if (ppt != null) {
					resourceId = ppt.getInternalId();
					resourceName = ppt.getResourceName();
				}
			} else if (resourcesByName.size() > 0) {
				ppt = (LaborResource) resourcesByName.get(fullName);
				if (ppt != null) {
					resourceId = ppt.getInternalId();
				}
			}
		}

		if (bc != null) {
			// Copying from the match brings in its organization, which is why the default
			// organization is applied when the user still has none.
			u.shallowCopyFrom(bc);
		} else if (ppt != null) {
			u.getPerson().copyFrom(ppt.getPerson());
		}

		// When the file gives any name part, the copied names are blanked here; the XML values are
		// set again later through setFieldValue.
		if (fName.length() > 0 || mName.length() > 0 || lName.length() > 0) {
			u.getPerson().setFirstName(this.sandbox, "");
			u.getPerson().setMiddleName(this.sandbox, "");
			u.getPerson().setLastName(this.sandbox, "");
		}

		boolean assignDefaultOrg = true;
		Organization o = null;
		if (org.length() > 0) {
			// An organization that exists but is not among the active ones counts as no access,
			// and the whole user is rejected.
			o = (Organization) activeOrgs.get(org);
			Organization oForAll = (Organization) organizationsByName.get(org);
			if (o != null) {
				u.setOrganization(defaultOrgId, o);
				assignDefaultOrg = false;
			} else if (oForAll != null) {
				Object args[] = { "User", "Organization", org, fullName };
				String report = MessageFormat.format(resourceBundle.getString("Invalid_User_Org"), (Object[]) args);
				log.warn("Import XML *FAILED* <User> : " + fullName + ", No access to org: " + org);
				reportError(report);
				return;
			}
		}

		// Without a default organization and with none found or copied, getOrganization() below
		// would be null.
		if ((assignDefaultOrg || u.getOrganization() == null) && defaultResourceOrg != null) {
			o = defaultResourceOrg;
			u.setOrganization(defaultOrgId, o);
			Object args[] = { "User", fullName, o.getOrgName() };
			String report = MessageFormat.format(resourceBundle.getString("Added_User_Org"), (Object[]) args);
			if (log.isDebugEnabled()) {
				log.debug("Import XML <User> : " + fullName + ", set to default org: " + o.getOrgName());
			}
			reportError(report);
		}
		u.setOrgID(u.getOrganization().getInternalId());

		ExtIterator iter = xmlItems.extIterator();
		iter.toFirst();
		XML.XMLDataItem di;
		Field f;
		// The iterator is advanced by hand; leaving out next() would loop forever on the same
		// item.
		while (iter.hasNext()) {
			di = (XML.XMLDataItem) iter.current();
			f = getSandbox().getUserFields().findField(di.key);
			if (f != null) {
				setFieldValue("User", f, xmlData, di.key, di.value);
			}
			iter.next();
		}

		for (int i = 0; i < aFields.size(); i++) {
			importCustomField("User", xmlData, (XML.CustomFieldItem) aFields.elementAt(i));
		}

		if (bc != null) {
			long pId = bc.getPersonID();

			// The user with internal id 2, or with the psnextadmin login or ADMIN code, is never
			// changed by an import.
			if (bc.getInternalID() == 2 || loginId.equals("psnextadmin") || code.equals("ADMIN")) {
				return;
			}
			// An existing user keeps its person id and login; a different login in the file is
			// reported and discarded.
			u.setPersonID(pId);
			String newLogin = bc.getLoginID();

			// An existing user keeps its login
			if (!loginId.equals(newLogin)) {
				Object args[] = { "User", fullName, newLogin, loginId };
				String report = MessageFormat.format(resourceBundle.getString("Using_existing_login"), (Object[]) args);
				if (log.isDebugEnabled()) {
					log.debug("Import XML <User> Existing User: " + fullName + ", using existing loginId: " + newLogin
							+ ", discarding loginId: " + loginId);
				}
				reportError(report);
			}
			u.setLoginIDNoCheck(newLogin);
			// DB state 3 marks an existing record and 2 a new one; a user matched to a resource
			// reuses the person but adds a new user record.
			u.getPerson().setDBstate(3);
			u.getBaseUser().setDBstate(3);
		} else
		// Use the person of the matching resource if available
		if (resourceId != -1) {
			u.setPersonID(resourceId);
			makeUniqueLoginId(loginId, u);
			u.getPerson().setDBstate(3);
			u.getBaseUser().setDBstate(2);
		} else {
			// Allocate a user id if it's a new user
			long id = nextTempId();
			u.setPersonID(id);
			code = makeUniqueId(code, u, false);
			u.getPerson().assignId(id);
			makeUniqueLoginId(loginId, u);
			u.setDBstate(2);

			// A user with no name at all gets the localized "Person" as last name, so the display
			// name is never empty.
			if (u.getFirstName().length() == 0 && u.getMiddleName().length() == 0 && u.getLastName().length() == 0) {
				// if no last name no first name and no middle name for the user
				u.getPerson().setLastName(sandbox, resourceBundle.getString("Person"));
			}
		}

		// A known role takes priority over rights; rights are applied only when the role is not
		// found.
		if (UserRoleObject.findRole(StaticContainer.getCurrentContainer().userRoles, role) != null) {
			setFieldValue("User", getSandbox().getUserFields().findField("Role"), xmlData, "Role", role);
		} else if (userRights.length() > 0) {
			Version v = getVersion();
			// The same pre-3.5 conversion as above, done here only when the Rights tag did not
			// convert already.
			if (!addedRights && (v.getMajor() < 3 || (v.getMajor() == 3 && v.getMinor() < 5))) {
				Rights r = new Rights();
				r.parse(userRights);
				if (v.getMajor() == 1 && v.getMinor() < 9) {
					if (r.hasRight(5)) {
						r.grant(Rights.rightBit55Set);
					}
				}
				userRights = r.encode();
			}
			setFieldValue("User", getSandbox().getUserFields().findField("Rights"), xmlData, "Rights", userRights);
		}
		// password
		if (loginPass != null && !loginPass.isEmpty()
				&& (u.getPassword() == null || u.getPassword().isEmpty())) {
			if (getDigestAlgorithm().equalsIgnoreCase(Client.getHashAlgorithm())
					&& isStrictMode() == Client.isSaltEnabled()) {
				setFieldValue("User", getSandbox().getUserFields().findField("Password"), xmlData, "Password", loginPass);
			} else {
				String report = MessageFormat.format(resourceBundle.getString("Invalid_Password_Hashing"), "User", fullName,
						"Password");
				if (log.isDebugEnabled()) {
					log.debug("Import XML <User> Discarding password since existing Hash and salting are different for user: "
							+ fullName);
				}
				reportError(report);
			}
		}

		// The user is counted and added before the lookup maps are updated, so later users in the
		// file see its login, code and name as taken.
		userCount++;
		getSandbox().addUser(u, false);

		// Re-key the matched resource under the user's full name
		if ((ppt != null && code.length() > 0) && !resourceName.equals(fullName)) {
			if (resourcesByName.containsKey(resourceName)) {
				resourcesByName.remove(resourceName);
				resourcesByName.put(fullName, ppt);
			}
		}
		predecessorMap.put(u.getLoginID(), u);
		assignmentMap2.put(u.getExposedID(), u);
		// The old display-name key of a user matched by code is removed, so the user is found only
		// under its new full name.
		if (bc != null && (code.length() > 0)) {
			if (calendarUidMap.containsKey(bc.getDisplayName())) {
				calendarUidMap.remove(bc.getDisplayName());
			}
		}
		calendarUidMap.put(fullName, u);

		if (log.isDebugEnabled()) {
			log.debug("Import XML <User> : " + fullName);
		}

	}

	/**
	 * Validate a unique ID for resources and users. The ID generated is returned for use in the owning method.
	 *
	 * @param id
	 *            {@link String} The original ID to check.
	 * @param owner
	 *            {@link Object} The 'owning' object: either a User or a LaborResource.
	 * @param ok
	 *            {@link boolean} Whether a replaced ID is reported.
	 *
	 * @return {@link String} The unique ID to assign to the owning object.
	 */
	private String makeUniqueId(String id, Object owner, boolean ok) {

		String idName = id;
		boolean blankedId = false;
		String report = "";

		// The check with == only catches the interned empty literal; an empty string built
		// elsewhere is not treated as blank.
		if (id == null || id == "")
			id = "PERSON";
		if (id.equals("PERSON"))
			blankedId = true;
		// A given id is used as is only when no user or resource already holds it; the two maps
		// share one id space.
		if (!blankedId && !(assignmentMap2.containsKey(id) || fieldRegistry.containsKey(id))) {
			if (owner instanceof User) {
				((User) owner).setExposedID(id);
			} else {
				((LaborResource) owner).setCode(id);
			}
		} else {
			int next = 1;
			// Blank ids are numbered from the counter kept in zoomLevel, so repeated blanks
			// continue the sequence, such as PERSON3 and then PERSON4.
			if (blankedId) {
				next = StaticContainer.getCurrentContainer().zoomLevel;
			}
			do {
				// Numbering starts at the base id plus 1, so a taken id X becomes X1, then X2,
				// until a free one is found.
				idName = id + next++;
			} while (assignmentMap2.containsKey(idName) || fieldRegistry.containsKey(idName));
			if (blankedId) {
				// The counter is stored one past the id just used.
				StaticContainer.getCurrentContainer().zoomLevel = next;
			}
			if (owner instanceof User) {
				((User) owner).setExposedID(idName);

				// Only when ok is true is the replacement reported; readUser passes false, so
				// replaced user codes are not reported.
				if (ok) {
					if (blankedId) {
						Object args[] = { "User", ((User) owner).getDisplayName(), idName };
						report = MessageFormat.format(resourceBundle.getString("Blank_unique_id"), (Object[]) args);
						if (log.isDebugEnabled()) {
							log.debug("Import XML <User> User: " + ((User) owner).getDisplayName() + ", Blankd ID given, new unique Id: "
									+ idName);
						}
					} else {
						Object args[] = { "User", ((User) owner).getDisplayName(), id, idName };
						report = MessageFormat.format(resourceBundle.getString("Non_unique_id"), (Object[]) args);
						if (log.isDebugEnabled()) {
							log.debug("Import XML <User> User: " + ((User) owner).getDisplayName() + ", Non-unique ID: " + id
									+ ", unique Id: " + idName);
						}
					}
					reportError(report);
				}
			} else if (owner instanceof LaborResource) {
				((LaborResource) owner).setCode(idName);
				if (ok) {
					if (blankedId) {
						Object args[] = { "Resource", ((LaborResource) owner).getResourceName(), idName };
						report = MessageFormat.format(resourceBundle.getString("Blank_unique_id"), (Object[]) args);
						if (log.isDebugEnabled()) {
							log.debug("Import XML <Resource> Resource: " + ((LaborResource) owner).getResourceName() + ", Blankd ID given, new unique Id: "
									+ idName);
						}
					} else {
						Object args[] = { "Resource", ((LaborResource) owner).getResourceName(), id, idName };
						report = MessageFormat.format(resourceBundle.getString("Non_unique_id"), (Object[]) args);
						if (log.isDebugEnabled()) {
							log.debug("Import XML <Resource> Resource: " + ((LaborResource) owner).getResourceName() + ", Non-unique ID: " + id
									+ ", unique Id: " + idName);
						}
					}
					reportError(report);
				}
			}
		}
		return idName;
	}

	/**
	 * Validate a unique ID for costs. The ID generated is returned for use in the owning method.
	 *
	 * @param id
	 *            {@link String} The original ID to use if possible.
	 * @param owner
	 *            {@link Cost} The Cost owning this ID.
	 *
	 * @return {@link String} The unique ID to assign to the Cost.
	 */

	private String makeUniqueCostId(String id, Cost owner) {

		boolean blankedId = false;
		String idName = id;

		// The check with == only catches the interned empty literal, as in makeUniqueId.
		if (id == null || id == "") {
			id = "COSTITEM";
			blankedId = true;
		}

		// Cost ids are checked only against costs already in the sandbox.
		if (!blankedId && sandbox.getCosts().findById(id) == null) {
			owner.setCode(id);
		} else {
			int next = 1;
			if (blankedId) {
				// Blank cost ids use their own counter in scaleLevel, apart from the one for
				// person ids.
				next = StaticContainer.getCurrentContainer().scaleLevel;
			}
			do {
				idName = id + next++;
			} while (sandbox.getCosts().findById(idName) != null);
			if (blankedId) {
				StaticContainer.getCurrentContainer().scaleLevel = next;
			}
			owner.setCode(idName);
			if (!blankedId) {
				// Don't complain about a blanked ID for Costs.
				Object args[] = { "Resource", owner.getCostName(), id, idName };
				String report = MessageFormat.format(resourceBundle.getString("Non_unique_id"), (Object[]) args);
				if (log.isDebugEnabled()) {
					log.debug("Import XML <Resource> Cost: " + owner.getCostName() + ", Non-unique ID: " + id + ", nunique Id: " + idName);
				}
				reportError(report);
			}
		}
		return idName;
	}

	/**
	 * Checks for user uniqueness of the loginId and sets up a new one if not. A blank login id is replaced by the first
	 * initial followed by the last name.
	 *
	 * @param newLogin
	 *            String The login id to test.
	 *
	 * @param owner
	 *            User The user that owns this login id.
	 *
	 * @return {@link String} The unique login ID.
	 */
	private String makeUniqueLoginId(String newLogin, User owner) {
		String loginBase = newLogin;
		String report = "";

		if (loginBase == null || loginBase.trim().isEmpty()) {
			// A blank login is built from the first initial and last name; an empty first name
			// makes substring throw.
			loginBase = owner.getFirstName().substring(0, 1) + owner.getLastName();
		}
		String idName = loginBase;
		// Uniqueness is checked only against logins seen in this import and stored in
		// predecessorMap; a taken login gets numbered as X1, X2 and so on.
		if (!predecessorMap.containsKey(loginBase)) {
			owner.setLoginIDNoCheck(loginBase);
		} else {
			int next = 1;
			do {
				idName = loginBase + next++;
			} while (predecessorMap.containsKey(idName));
			owner.setLoginIDNoCheck(idName);
			Object args[] = { "User", owner.getDisplayName(), newLogin, idName };
			report = MessageFormat.format(resourceBundle.getString("Non_unique_login"), (Object[]) args);
			if (log.isDebugEnabled()) {
				log.debug("Import XML <User> User: " + owner.getDisplayName() + ", Non-unique loginId: " + newLogin + ", nunique loginId: "
						+ idName);
			}
			reportError(report);
		}
		return idName;
	}

	/**
	 * First pass over a <Calendar> tag: records its UID and name, remembers existing base calendars of the same name and
	 * keeps non-base calendars with the UID of their base calendar.
	 *
	 * @param node
	 *            {@link Node} A <Calendar> tag node.
	 *
	 */
	private void readCalendarMap(Node node) {
		String tagName;

		if (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().equalsIgnoreCase("Calendar"))
			return;

		String calendarName = "";
		String baseCalendarName = "";
		int ui = -1;
		int parentUid = -1;
		boolean isBase = false;
		String val = null;
		WorkSchedule c = new WorkSchedule(sandbox.getScheduleContext(), "");
		c.reset();
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				tagName = n.getNodeName();
				Node data = n.getFirstChild();
				if (data != null) {
					val = "";
					if (data.getNodeType() == Node.TEXT_NODE) {
						val = data.getNodeValue();
					}
					if (tagName.equals("Name")) {
						calendarName = val;
					} else if (tagName.equals("UID")) {
						// A UID or base UID that is not an integer throws NumberFormatException
						// and stops this calendar.
						ui = Integer.parseInt(val);
					} else if (tagName.equals("IsBaseCalendar")) {
						isBase = val.equals("1");
					} else if (tagName.equals("BaseCalendarUID")) {
						parentUid = Integer.parseInt(val);
					} else if (tagName.equals("BaseCalendarName")) {
						baseCalendarName = val;
					} else if (tagName.equals("WeekDays")) {
						for (Node wd = n.getFirstChild(); wd != null; wd = wd.getNextSibling()) {
							if (wd.getNodeType() == Node.ELEMENT_NODE) {
								if (wd.getNodeName().equals("WeekDay")) {
									// Week days are read into the calendar built so far, so the
									// name is passed only when Name comes before WeekDays.
									importWeekDay(calendarName, wd, c);
								}
							}
						}
					}
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Read XML <Calendar CalMap> : " + calendarName);
		}
		if (isBase) {
			c.setName(calendarName);
			WorkSchedule existingCal = (WorkSchedule) sandbox.getCalendars().findByName(calendarName);
			StaticContainer.getCurrentContainer().viewMap.put(new Integer(ui), calendarName);
			if (existingCal != null) {
				StaticContainer.getCurrentContainer().columnMap.put(calendarName, existingCal);
			}
		} else {
			StaticContainer.getCurrentContainer().viewMap.put(new Integer(ui), calendarName);
			StaticContainer.getCurrentContainer().rowMap.put(calendarName, c);
			dependencyCount++;
			if (!(baseCalendarName.length() > 0)) {
				// The base name found here is never used afterwards; only the base UID is stored
				// in assignmentMap.
				baseCalendarName = (String) StaticContainer.getCurrentContainer().viewMap.get(new Integer(parentUid));
			}
			// Base calendar UID by calendar name
			assignmentMap.put(calendarName, new Integer(parentUid));
		}
	}

	/**
	 * Reads a <Calendar> tag. Base calendars update an existing calendar of the same name or are added as new ones, and
	 * may be set as the default; other calendars are kept with the UID of their base calendar.
	 *
	 * @param node
	 *            {@link Node} This is a <Calendar> element.
	 */
	private void readCalendar(Node node) {

		String tagName;

		if (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().equalsIgnoreCase("Calendar"))
			return;

		String calendarName = "";
		String baseCalendarName = "";
		int ui = -1;
		int parentUid = -1;
		boolean isBase = false;
		boolean isDefault = false;
		String val = null;
		WorkSchedule c = new WorkSchedule(sandbox.getScheduleContext(), "");
		c.reset();
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				tagName = n.getNodeName();
				Node data = n.getFirstChild();
				if (data != null) {
					val = "";
					if (data.getNodeType() == Node.TEXT_NODE) {
						val = data.getNodeValue();
					}
					if (tagName.equals("Name")) {
						calendarName = val;
					} else if (tagName.equals("UID")) {
						ui = Integer.parseInt(val);
					} else if (tagName.equals("IsBaseCalendar")) {
						isBase = val.equals("1");
					} else if (tagName.equals("SetAsDefault")) {
						isDefault = val.equals("1");
					} else if (tagName.equals("BaseCalendarUID")) {
						parentUid = Integer.parseInt(val);
					} else if (tagName.equals("BaseCalendarName")) {
						baseCalendarName = val;
					} else if (tagName.equals("WeekDays")) {
						for (Node wd = n.getFirstChild(); wd != null; wd = wd.getNextSibling()) {
							if (wd.getNodeType() == Node.ELEMENT_NODE) {
								if (wd.getNodeName().equals("WeekDay")) {
									importWeekDay(calendarName, wd, c);
								}
							}
						}
					}
				}
			}
		}
		StaticContainer.getCurrentContainer().viewMap.put(new Integer(ui), calendarName);

		if (isBase) {
			// A base calendar with the name of an existing one updates that one
			c.setName(calendarName);
			WorkSchedule existingCal = (WorkSchedule) sandbox.getCalendars().findByName(calendarName);
			if (existingCal != null) {
				// The existing calendar keeps its internal id and takes all of its content from
				// the file; its old content is lost.
				c.setInternalId(existingCal.getInternalId());
				existingCal.reset();
				existingCal.copyFrom(c);
				StaticContainer.getCurrentContainer().columnMap.put(calendarName, existingCal);
				if (isDefault) {
					sandbox.getCalendars().setDefault(existingCal);
				}
			} else {
				sandbox.getCalendars().add((NamedItem) c);
				StaticContainer.getCurrentContainer().columnMap.put(calendarName, c);
				if (isDefault) {
					sandbox.getCalendars().setDefault(c);
				}
			}
		} else {
			StaticContainer.getCurrentContainer().viewMap.put(new Integer(ui), calendarName);
			StaticContainer.getCurrentContainer().rowMap.put(calendarName, c);
			dependencyCount++;
			if (!(baseCalendarName.length() > 0)) {
				baseCalendarName = (String) StaticContainer.getCurrentContainer().viewMap.get(new Integer(parentUid));
			}
			// Base calendar UID by calendar name
			assignmentMap.put(calendarName, new Integer(parentUid));
		}
		if (log.isDebugEnabled()) {
			log.debug("Import XML <Calendar> : " + calendarName);
		}
		// Every calendar, base or not, is counted in taskCount, while non-base ones are also
		// counted in dependencyCount.
		taskCount++;
	}

}
