package com.selsaza.psnext.importexport;
import com.selsaza.psnext.fieldengine.DatedDoubleSlot;
import com.selsaza.psnext.fieldengine.DatedDoubleSlotList;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.fieldengine.FieldCostRateData;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.AccessOrgSetupBundle;
import com.selsaza.psnext.framework.AccessProjectBundle;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.Version;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.WorkerThreadManager;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Vector;
import org.w3c.dom.Node;

/**
 * This class imports projects and organization structures.
 */

public class ImportXML implements WorkerThreadManager.Worker {
	private static Log log = Log.getLoggerFor(ImportXML.class);

	public static ResourceBundle messages = ExtResourceBundle.forBaseName("importexport.ImportXML");

	private WorkerThreadManager workerManager = null;

	private Sandbox sandbox;

	public LinkedNodeList items = new LinkedNodeList<>();

	public LinkedNodeList otherItems = new LinkedNodeList<>();

	private int errorCount2 = 0;

	private int organizationCount = 0;

	private int userCount = 0;

	private int skillCount = 0;

	private int skippedCount2 = 0;

	private boolean criticalPathChanged = false; // only set when importing a project

	private String currencyHint = "";

	private int dataValueCount = 0;

	private int aclMode = 0;

	private boolean ignoreErrors = false;

	private boolean allowDefaults = true;

	private Project project = null;

	private AccessControlList accessControlList = null;

	public String name = ""; // XML schema name

	public Version version;

	private boolean forceFlush = false;

	private String listSeparatorString = "";

	private char savedListSeparator = FieldListData.listSeparator;

	public String digestName = null; // value of PasswordHash

	public boolean passwordSalting = false; // password salting enabled

	// Extended attributes read from the project section
	private Vector customFieldItems = new Vector<>();

	private XML.DelayedDataItem calendarUidItem = null; // CalendarUID value, applied later
	private boolean calendarUidSeen = false;

	private XML.DelayedDataItem delayedItemAlt = null;

	private boolean delayedItemAltPending = false;

	// Set when a PerformingOrgs node is read in the project section
	private boolean performingOrgsSeen = false;

	private TimeScale primaryTimeScale = TimeScale.day;
	private TimeScale secondaryTimeScale = TimeScale.hour;

	private Node readGeneralSection(Node node) throws Throwable {
		Node currentNode = node; // value to return

		// If a general section exists, populate the format fields in the xml format
		if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase("PSNext")) {
			String nodeName;
			String nodeValue;
			Node child;
			Node grandChild;
			String currencySymbol = "";
			String currencyCode = "";
			int currencySymbolPosition = 0;
			int currencyDigits = 2;
			int groupingSeparator = 44; // ','
			int decimalSeparator = 46; // '.'
			int workTimeScale = 2; // hour
			int durationTimeScale = 7; // day

			for (child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					nodeName = child.getNodeName();
					// currentNode tracks the last element looked at, and it is the method's return
					// value.
					currentNode = child;
					grandChild = child.getFirstChild();
					if (grandChild != null) {
						nodeValue = "";

						// Exit if there is more than one child node.
						if (child.getChildNodes().getLength() > 1 && !nodeName.equals("ExtendedAttribute")) {
							break;
						}
						if (grandChild.getNodeType() == Node.TEXT_NODE) {
							nodeValue = grandChild.getNodeValue();
						}

						if (nodeName.equals("DurationFormat")) {
							durationTimeScale = Integer.parseInt(nodeValue);
						} else if (nodeName.equals("WorkFormat")) {
							workTimeScale = Integer.parseInt(nodeValue);
						} else if (nodeName.equals("CurrencyCode")) {
							currencyCode = nodeValue;
						} else if (nodeName.equals("CurrencySymbol")) {
							currencySymbol = nodeValue;
						} else if (nodeName.equals("CurrencySymbolPosition")) {
							currencySymbolPosition = Integer.parseInt(nodeValue);
						} else if (nodeName.equals("CurrencyDigits")) {
							currencyDigits = Integer.parseInt(nodeValue);
						} else if (nodeName.equals("Subject")) {
							if (nodeValue.startsWith("Selsaza")) {
								forceFlush = true;
							}
						} else if (nodeName.equals("PSNextSchema")) {
							forceFlush = true;
							name = nodeValue;
							version = new Version(name);
						} else if (nodeName.equals("PasswordHash")) {
							digestName = nodeValue;
						} else if (nodeName.equals("PasswordSalting")) {
							if (nodeValue.equals("1")) {
								passwordSalting = true;
							}
						} else if (nodeName.equals("ListSeperatorChar")) {
							listSeparatorString = nodeValue;
							if (listSeparatorString.equals(",") || listSeparatorString.equals(";")) {
								// FieldListData.listSeparator is a static shared by all imports.
								// The previous value is kept here so it can be restored, and only
								// "," or ";" replace it.
								savedListSeparator = FieldListData.listSeparator;
								FieldListData.listSeparator = listSeparatorString.charAt(0);
							}
						} else if (nodeName.equals("ACLOrgProcessing")) {
							aclMode = Integer.parseInt(nodeValue);
						}
					}
				}
			} // for
			if (currencySymbol.length() > 0) {
				configureCurrency(currencyCode, currencySymbol, currencySymbolPosition, currencyDigits,
						(char) groupingSeparator, (char) decimalSeparator);
			}
			setWorkTimeScale(workTimeScale);
			setDurationTimeScale(durationTimeScale);
			// Formats are created only when no boolean format exists yet, so an earlier
			// configuration is not overwritten here.
			if (StaticContainer.getInstance().booleanFormat == null) {
				XML.configureFormats(secondaryTimeScale, primaryTimeScale);
			}
			if (log.isDebugEnabled()) {
				log.debug("Import General PSNext XML Section");
			}
		}

		return currentNode;
	}

	private Node readProject(Node node, boolean importProject) throws Throwable {
		Node currentNode = node; // value to return

		if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase("Project")) {
			Node grandChild;
			String nodeName;
			String nodeValue;
			boolean done = false;

			// A Project is built even when importProject is false, so the general fields can be
			// read. It is discarded to null at the end in that case.
			project = new Project(sandbox, true);
			project.getAccess().initialize();

			Project proj = project;

			String currencyCode = "";
			String currencySymbol = "";
			int currencySymbolPosition = 0;
			int currencyDigits = 2;
			int groupingSeparator = 44; // ','
			int decimalSeparator = 46; // '.'
			int workTimeScale = 2; // hour
			int durationTimeScale = 7; // day
			boolean useStatus = false;
			String statusDate = "";

			// The loop ends at the first element that has several children and is not
			// ExtendedAttribute, ACL or Baseline. That element is returned as currentNode so the
			// caller can resume from it.
			for (Node child = node.getFirstChild(); child != null && !done; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					nodeName = child.getNodeName();
					currentNode = child;
					grandChild = child.getFirstChild();
					if (grandChild != null) {
						nodeValue = "";

						// Stop at the first element with more than one child, except
						// ExtendedAttribute, ACL and Baseline.
						if (child.getChildNodes().getLength() > 1 && !nodeName.equals("ExtendedAttribute")
								&& !nodeName.equals("ACL") && !nodeName.equals("Baseline")) {
							done = true;
							continue;
						}
						if (grandChild.getNodeType() == Node.TEXT_NODE) {
							nodeValue = grandChild.getNodeValue();
						}
						Field field = getSandbox().getProjectFields().getField(nodeName);
						if (importProject && field != null) {
							// Only the first CalendarUID is kept, while a later WorkSchedule
							// replaces an earlier one. Both are held back as delayed items rather
							// than set now.
							if (nodeName.equals("CalendarUID")) {
								// Only the first CalendarUID is kept
								if (!calendarUidSeen) {
									calendarUidItem = new XML.DelayedDataItem(proj, field, nodeName, nodeValue);
								}
								calendarUidSeen = true;
							} else if (nodeName.equals("WorkSchedule")) {
								delayedItemAlt = new XML.DelayedDataItem(proj, field, nodeName, nodeValue);
								delayedItemAltPending = true;
							} else {
								setFieldValue("Project", field, proj, nodeName, nodeValue);
								if (nodeName.equals("StartDate")) {
									// StartDate becomes the status date only if ScheduleFromStart
									// is "1". The two may arrive in either order, since both are
									// applied after the loop.
									statusDate = nodeValue;
								} else if (nodeName.equals("ScheduleFromStart")) {
									useStatus = nodeValue.equals("1") ? true : false;
								} else if (nodeName.equals("PerformingOrgs")) {
									performingOrgsSeen = true;
								}
							}

						} else if (nodeName.equals("DurationFormat")) {
							durationTimeScale = Integer.parseInt(nodeValue);
							setDurationTimeScale(durationTimeScale);
						} else if (nodeName.equals("WorkFormat")) {
							workTimeScale = Integer.parseInt(nodeValue);
						} else if (nodeName.equals("Subject")) {
							if (nodeValue.startsWith("Selsaza")) {
								forceFlush = true;
							}
						} else if (nodeName.equals("PSNextSchema")) {
							forceFlush = true;
							name = nodeValue;
							version = new Version(name);
						} else if (nodeName.equals("PasswordHash")) {
							digestName = nodeValue;
						} else if (nodeName.equals("PasswordSalting")) {
							if (nodeValue.equals("1")) {
								passwordSalting = true;
							}
						} else if (nodeName.equals("ListSeperatorChar")) {
							listSeparatorString = nodeValue;
							if (listSeparatorString.equals(",") || listSeparatorString.equals(";")) {
								savedListSeparator = FieldListData.listSeparator;
								FieldListData.listSeparator = listSeparatorString.charAt(0);
							}
						} else if (nodeName.equals("CurrencyCode")) {
							currencyCode = nodeValue;
						} else if (nodeName.equals("CurrencySymbol")) {
							currencySymbol = nodeValue;
						} else if (nodeName.equals("CurrencySymbolPosition")) {
							currencySymbolPosition = Integer.parseInt(nodeValue);
						} else if (nodeName.equals("CurrencyDigits")) {
							currencyDigits = Integer.parseInt(nodeValue);
						} else if (nodeName.equals("ACLOrgProcessing")) {
							aclMode = Integer.parseInt(nodeValue);
						} else if (nodeName.equals("ACL")) {
							accessControlList = readAccessControlList(child, "ACL");
						} else if (nodeName.equals("Baseline")) {
							readBaseline(project ,child);
						}

						// Read an extended attribute
						else if (nodeName.equals("ExtendedAttribute")) {
							XML.CustomFieldItem attribute = readExtendedAttribute(child);
							if (attribute != null) {
								customFieldItems.add(attribute);
							}
						}

						else if ((nodeName.equals("WorkFlow") && importProject)) {
							boolean savedAllowDefaults = allowDefaults;
							boolean savedIgnoreErrors = ignoreErrors;
							try {
								allowDefaults = false;
								ignoreErrors = false;
								setFieldValue("Project", getSandbox().getProjectFields().getField("ValidationRule"),
										proj, "ValidationRule", nodeValue);
								setFieldValue("Project", getSandbox().getProjectFields().getField("Type"), proj, "Type",
										nodeValue);
							} finally {
								allowDefaults = savedAllowDefaults;
								ignoreErrors = savedIgnoreErrors;
							}
						}
					}
				}
			} // for
			// Unlike the general section, currency is configured here even when no symbol was
			// given.
			configureCurrency(currencyCode, currencySymbol, currencySymbolPosition, currencyDigits,
					(char) groupingSeparator, (char) decimalSeparator);
			setWorkTimeScale(workTimeScale);
			setDurationTimeScale(durationTimeScale);
			// Set Project status date.
			if (useStatus && statusDate.length() > 0) {
				project.setStatusDateValue(parseDateMillis(statusDate));
			}
			if (importProject) {
				criticalPathChanged = true;
				if (log.isDebugEnabled()) {
					log.debug("Import XML <Project> : " + project.getName());
				}
			} else {
				project = null;
				criticalPathChanged = false;
				if (log.isDebugEnabled()) {
					log.debug("Import XML <Project> : Read just for general data.");
				}
			}
		}

		return currentNode;
	}

	/**
	 * Returns the baseline number that was read, or -1 if there was none. The project is updated
	 * only when both the number and a usable timestamp were found.
	 */
	public int readBaseline(Project project, Node node) {
		String nodeName;
		String nodeValue;
		int baselineNumber;
		baselineNumber = -1;
		long timeStamp = 0;
		if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase("Baseline")) {
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					nodeName = child.getNodeName();
					Node grandChild = child.getFirstChild();
					nodeValue = "";
					if (grandChild != null && grandChild.getNodeType() == Node.TEXT_NODE) {
						nodeValue = grandChild.getNodeValue();
						// Start and Finish are read but ignored. Only Number and LastMod affect
						// the baseline.
						if (nodeName.equals("Number")) {
							baselineNumber = Integer.parseInt(nodeValue);
						} else if (nodeName.equals("Start")) {
							// ignored
						} else if (nodeName.equals("Finish")) {
							// ignored
						} else if (nodeName.equals("LastMod")) {
							timeStamp = parseDateMillis(nodeValue);
						}
					}
				}
			}

			// A failed LastMod parse yields the Long.MIN_VALUE sentinel, which this test rejects.
			// A missing LastMod leaves 0, which still passes. A missing Number leaves -1 and skips
			// the update.
			if (baselineNumber > -1 && timeStamp > -1) {
				project.setBaselineDate(baselineNumber, timeStamp);
			}

		}

		return baselineNumber;
	}

	private AccessControlList readAccessControlList(Node node, String elementName) {
		String name;

		int type;

		String access;

		// Ids for ordinary items start at 1000 and rise by one per item within this list only.
		long nextId = 1000;

		// The character set of access letters depends on the element name. An unrecognised name
		// keeps the ACL set.
		String userAccess = "RWCOBP1234MKE5678";

		boolean isAcl = false;

		boolean isPermissionAcl = false;

		AccessControlList acl = new AccessControlList();

		if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase(elementName)) {
			if (elementName.equalsIgnoreCase("ACL")) {
				userAccess = "RWCOBP1234MKE5678";
				isAcl = true;
			}
			else if (elementName.equalsIgnoreCase("PermissionACL")) {
				userAccess = "RCIDU";
				isPermissionAcl = true;
			} else if (elementName.equalsIgnoreCase("ResACL")) {
				userAccess = "RW";
			} else if (elementName.equalsIgnoreCase("CostACL")) {
				userAccess = "RW";
			} else if (elementName.equalsIgnoreCase("CollabACL")) {
				userAccess = "TSIN";
			} else if (elementName.equalsIgnoreCase("DocACL")) {
				userAccess = "TSIN";
			} else if (elementName.equalsIgnoreCase("IssueACL")) {
				userAccess = "TSIN";
			}

			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("ACLItem")) {
					name = "";
					type = 0;
					access = "";

					for (Node items = child.getFirstChild(); items != null; items = items.getNextSibling()) {
						if (items.getNodeType() == Node.ELEMENT_NODE && items.getNodeName().equals("Type")) {
							type = Integer.parseInt(items.getFirstChild().getNodeValue());
						} else if (items.getNodeType() == Node.ELEMENT_NODE && items.getNodeName().equals("Name")) {
							name = items.getFirstChild().getNodeValue();
						} else if (items.getNodeType() == Node.ELEMENT_NODE && items.getNodeName().equals("Access")) {
							access = items.getFirstChild().getNodeValue();
						}
					}

					if (name.length() > 0) {
						// Items with an empty name or with type 0 are skipped. Type -99 becomes a
						// single "All Users" item with the fixed id -99.
						if (type == 0)
							continue;

						AccessItem item = null;
						if (type == -99) {
							item = new AccessItem(-99, -99L, "All Users");
						} else {
							item = new AccessItem(3, nextId++);
						}
						item.setType(type);
						item.setName(name);

						// Schemas before major version 5 use an older access code layout
						if (isAcl && (getVersion().getMajor() < 5)) {
							access = AccessProjectBundle.encodeDigits(access);
						} else if (isPermissionAcl && (getVersion().getMajor() < 5)) {
							access = AccessOrgSetupBundle.expandIdPlaceholder(access);
						}
						item.setAccess(userAccess, access);

						acl.addItem(item);

						if (log.isDebugEnabled()) {
							log.debug("Import " + elementName + " <" + "ACLItem" + "> Type: " + type
									+ ", Name: " + name + ", Access: " + access);
						}
					}
				}
			}
		}

		return acl;
	}

	private void configureCurrency(String format, String symbol, int position, int digits, char groupingPoint,
			char decimalPoint) {
		FieldCostData.costFormat baseFormat = sandbox.getCostFormat(format, symbol);
		if (StaticContainer.getInstance().booleanFormat == null) {
			XML.configureFormats(secondaryTimeScale, primaryTimeScale);
		}
		// The base is set on all four cost formats even when baseFormat is null. The warning below
		// reports that no conversion was found but does not undo it.
		StaticContainer.getInstance().costFormat.setBase(baseFormat);
		StaticContainer.getInstance().altCostFormat.setBase(baseFormat);
		StaticContainer.getInstance().unitlessCostFormat.setBase(baseFormat);
		StaticContainer.getInstance().costPerUnitFormat.getCostFormat().setBase(baseFormat);
		if (baseFormat == null) {
			String message;
			FieldCostData.costFormat sysFormat = sandbox.getDefaultCostFormat();
			String sysSymbol = sysFormat.getSymbol();
			String sysCurrency = sysFormat.currencyCode;
			Object messageArgs[] = { format, symbol, sysCurrency, sysSymbol };
			message = MessageFormat.format(messages.getString("Currency_Conversion_Not_Found"), messageArgs);
			log.warn(message);
			reportError(message); // Report error if any
		} else {
			// A total rate other than 1 means amounts will be converted to the default currency,
			// so the rate is reported to the user.
			if (baseFormat.getTotalRate() != 1) {
				String message;
				FieldCostData.costFormat sysFormat = sandbox.getDefaultCostFormat();
				String sysSymbol = sysFormat.getSymbol();
				String sysCurrency = sysFormat.currencyCode;
				Object messageArgs[] = { format, symbol, sysCurrency, sysSymbol,
						new Double(baseFormat.getTotalRate()) };
				message = MessageFormat.format(messages.getString("Currency_Conversion_Msg"), messageArgs);
				log.warn(message);
				reportError(message); // Report error if any
			}
		}
		StaticContainer.getInstance().costRateFormat = new FieldCostRateData.Format();
		DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
		decimalFormatSymbols.setCurrencySymbol(symbol);
		decimalFormatSymbols.setMonetaryDecimalSeparator(decimalPoint);
		decimalFormatSymbols.setDecimalSeparator(decimalPoint);
		decimalFormatSymbols.setGroupingSeparator(groupingPoint);
		String pattern;
		// Position 1 and any unknown value fall to the default pattern, with the symbol directly
		// before the number. Position 0 puts a space after the symbol, 2 puts a space before a
		// trailing symbol, and 3 has a trailing symbol with no space.
		switch (position) {
		case 0:
			pattern = "\u00ef\u00bf\u00bd #,##0.00";
			break;
		case 2:
			pattern = "#,##0.00 \u00ef\u00bf\u00bd";
			break;
		case 3:
			pattern = "#,##0.00\u00ef\u00bf\u00bd";
			break;
		default:
			pattern = "\u00ef\u00bf\u00bd#,##0.00";
		}
		StaticContainer.getInstance().costRateFormat.setPattern(pattern);
		StaticContainer.getInstance().costRateFormat.setSymbols(decimalFormatSymbols);
	}

	private void setWorkTimeScale(int scale) {
		TimeScale secondary;
		// Source code 6 and any unknown code fall back to hour, the same as code 2.
		switch (scale) { // Convert to PSNext values
		case 1:
			secondary = TimeScale.minute;
			break;
		case 2:
			secondary = TimeScale.hour;
			break;
		case 3:
			secondary = TimeScale.day;
			break;
		case 4:
			secondary = TimeScale.week;
			break;
		case 5:
			secondary = TimeScale.month;
			break;
		case 7:
			secondary = TimeScale.year;
			break;
		default:
			secondary = TimeScale.hour;
			break;
		}
		secondaryTimeScale = secondary;
	}

	private void setDurationTimeScale(int scale) {
		TimeScale primary;
		// Duration codes are odd numbers from 3 to 11. Any other code, even ones included, falls
		// back to day.
		switch (scale) { // Convert to PSNext values
		case 3:
			primary = TimeScale.minute;
			break;
		case 5:
			primary = TimeScale.hour;
			break;
		case 7:
			primary = TimeScale.day;
			break;
		case 9:
			primary = TimeScale.week;
			break;
		case 11:
			primary = TimeScale.month;
			break;
		default:
			primary = TimeScale.day;
		}
		primaryTimeScale = primary;
	}

	// The incoming string can be one of:
	// <fld>2007-04-23T16:09:51</fld>
	// <fld>2007-04-23</fld>
	// <fld>16:09:51</fld>
	// The first is scanned as date and time, the second is assumed to be
	// midnight, the last is scanned as time.
	// If there is a parse error, a message is shown.
	private Date parseDate(String input) {
		// Null input or a parse failure returns this sentinel at Long.MIN_VALUE, so callers get a
		// large negative millisecond value instead of an exception.
		Date targetDate = new Date(Long.MIN_VALUE);
		try {
			if (input != null) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				if (input.indexOf(":") == -1) {
					format = new SimpleDateFormat("yyyy-MM-dd");
				} else if (input.length() <= 8) {
					format = new SimpleDateFormat("HH:mm:ss");
				}
				// Parsing goes through a PlainDate calendar in the sandbox time zone, so the same
				// text yields the same instant for every user of that sandbox.
				format.setCalendar(new PlainDate(sandbox.getTimeZone()));
				targetDate = format.parse(input);
			}
		} catch (ParseException pe) {
			MessageDialog.showMessage(messages.getString("Invalid_date_format_using"), 0);
		}
		return targetDate;
	}

	private PlainDate parsePlainDate(String input) {

		Date tempDate = parseDate(input);
		return new PlainDate(sandbox.getTimeZone(), tempDate.getTime());
	}

	private long parseDateMillis(String input) {
		Date tempDate = parseDate(input);
		long datetime = tempDate.getTime();
		return datetime;
	}

	private DatedDoubleSlotList readAvailabilityPeriods(Node node, boolean scaled, double projectResourceRatio) {
		long availFrom;
		long availTo;
		double availUnits;
		DatedDoubleSlotList ddl = new DatedDoubleSlotList();
		Node child;
		Node items;

		if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase("AvailabilityPeriods")) {
			// These defaults are not reset for each period, so a period without AvailableFrom,
			// AvailableTo or AvailableUnits inherits the value read for the previous period.
			availFrom = 28800000L; // 8 am
			availTo = 4102387200000L; // 2100-01-01
			availUnits = 0;
			int index = 0;

			for (child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("AvailabilityPeriod")) {
					for (items = child.getFirstChild(); items != null; items = items.getNextSibling()) {
						if (items.getNodeType() == Node.ELEMENT_NODE && items.getNodeName().equals("AvailableFrom")) {
							availFrom = parseDateMillis(items.getFirstChild().getNodeValue());
						} else if (items.getNodeType() == Node.ELEMENT_NODE && items.getNodeName().equals("AvailableTo")) {
							// One second is added so the stored slot end lies just past the given
							// end time. For example, an end of 17:00:00 is stored as 17:00:01.
							availTo = parseDateMillis(items.getFirstChild().getNodeValue()) + 1000;
						} else if (items.getNodeType() == Node.ELEMENT_NODE
								&& items.getNodeName().equals("AvailableUnits")) {
							availUnits = Double.parseDouble(items.getFirstChild().getNodeValue());
							if (scaled) {
							    // Units are divided by the ratio when scaled. For example, 1.0
							    // units with a ratio of 0.5 becomes 2.0. A ratio of zero gives
							    // infinity rather than an exception, because this is double
							    // arithmetic.
							    availUnits = availUnits / projectResourceRatio;
							}
						}
					}

					// The first period starts at the beginning of time
					if (index == 0) {
						// Whatever AvailableFrom the first period carries is overridden, so
						// availability is defined from epoch 0 onward.
						availFrom = 0;
					}
					index++;

					ddl.addSlot(new DatedDoubleSlot(availFrom, availTo, availUnits));
				}
			}
		}
		return ddl;
	}

}
