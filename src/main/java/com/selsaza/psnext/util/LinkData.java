package com.selsaza.psnext.util;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.layout.Workspace;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The linkData class provides a description for inter activity links.
 */
public class LinkData {

	private static Log logger = Log.getLoggerFor(LinkData.class);

	public static final String[] tabNames = { "tabPortfolioControl", "tabPlanner", "tabMyWork", "tabCollab",
			"tabReports", "tabResources", "tabCostItems", "tabApproval", "tabProjectControl", "tabSystem", "tabUsers",
			"tabDocuments", "tabCollaboration" };

	public static final String[] viewNames = { "viewProjects", "viewGantt", "viewNetwork", "viewOutline",
			"viewTaskUtilization", "viewResourceUtilization", "viewCostUtilization", "viewGraphs", "viewRanking",
			"viewOverview", "viewTimesheet", "viewTasks", "viewCalendar", "viewMyGantt", "viewSummary", "viewResource",
			"viewRAC", "viewResUtil", "viewOrgTree", "viewReOrgTree", "viewJCTree", "viewSkillTree", "viewCostItems",
			"viewCostUtil", "viewUsers", "viewDocuments", "viewProjTree", "viewDetails", "viewPosts", "viewIssues" };

	public static final String[] viewConstants = { "PROJLIST_VIEW", "TASKGANTT_VIEW", "NETWORK_VIEW", "OUTLINE_VIEW",
			"TASKUTIL_VIEW", "RESUTIL_VIEW", "COSTUTIL_VIEW", "GRAPH_VIEW", "PORTFOLIORANK_VIEW", "OVERVIEW_VIEW",
			"TIMESHEET_VIEW", "TASKSHEET_VIEW", "CALENDAR_VIEW", "MYGANTT_VIEW", "APPROVALSUMMARY_VIEW",
			"RESDEFINITION_VIEW", "RAC_VIEW", "RESUTIL_VIEW", "ORGTREE_VIEW", "REORGTREE_VIEW", "JOBCLASSTREE_VIEW",
			"SKILLTREE_VIEW", "COSTITEMDEFINITION_VIEW", "COSTUTIL_VIEW", "USERDEFINITION_VIEW",
			"COLLABDOCUMENTS_VIEW", "COLLABTREE_VIEW", "COLLABDETAILS_VIEW", "COLLABPOSTS_VIEW", "COLLABISSUES_VIEW" };

	public static final String[] timecardCalendarNames = { "Timecards", "Calendars" };

	public static final String[] linkKeywords = { "WORKSPACE", "LANG", "LAYOUT", "DATE", "RESOURCE", "FILE", "ISSUE",
			"TOPIC", "POST", "ATTACHMENT", "PROJECT", "VERSION", "PORTFOLIO" };

	private String language = "";
	private String workspaceName = null;
	private String component = null; // component, tab or dialog name
	private String element = null; // view name
	private String qualifiers = null;
	private int tabIndex = -1;
	private int viewIndex = -1; // not used.
	private int state = 0; // how far the link was handled (e.g. 4 once the target component took it)

	/**
	 * Create an empty instance that relies on the parse method to initialize.
	 */
	public LinkData() {
	}

	/**
	 * Create an instance using a component name of the format
	 * {name}[.{view}[.{qualifiers}]].
	 * The name may hold a WORKSPACE option, the qualifiers may hold a LANG option.
	 */
	public LinkData(String component) {

		this.component = component;

		parse(component);

		// The generic collaboration name is replaced only after parse, so tabIndex still holds
		// index 3 for it, and getFlags keeps its own file-or-forum branch for that index.
		if (this.component != null) {
			// the generic collaboration tab is mapped to the documents tab
			// when a file is given, else to the discussion tab.

			if (this.component.equals(tabNames[3])) {
				// A positive FILE id sends the link to the documents tab, while a missing, zero or
				// unparsable one sends it to the discussion tab, because getLongValue returns 0 in
				// those cases.
				if (getFileId() > 0) {
					this.component = tabNames[11];
				} else {
					this.component = tabNames[12];
				}
			}
		}
	}

	/**
	 * Initializes this instance using a component name of the format
	 * {name}[.{view}[.{qualifiers}]].
	 */
	public void parse(String componentName) {

		this.component = componentName;

		// A leading dot gives index 0, which is not taken as a separator, so the whole string
		// stays the component.
		int separatorIndex = componentName.indexOf(".", 0);

		if (separatorIndex > 0) {
			this.component = componentName.substring(0, separatorIndex);
			element = componentName.substring(separatorIndex + 1);
			// check for a qualifier

			int qualifierIndex = element.indexOf(".", 0);
			if (qualifierIndex >= 0) {
				this.qualifiers = element.substring(qualifierIndex + 1);
				element = element.substring(0, qualifierIndex);
			}
		}

		// The language must be read before extractWorkspace runs, because the workspace lookup
		// below matches on it.
		if (hasLanguage()) {
			this.language = extractLanguage();
		}

		extractWorkspace();

		// The component is null here only when extractWorkspace found a workspace option with no
		// ";" after it, so the tab has to come from the workspace's flags.
		if (this.component == null) {
			if (this.workspaceName != null) {
				// workspaces work with tabs only. Map the workspace to the
				// associated tab..
				if (Util.getClient() != null) {
					Workspace wksp = (Workspace) Client.findWorkspaceByName(language, workspaceName);
					if (wksp != null) {
						long flags = wksp.tabId;
						// The flags value is looked up as a whole, so a workspace whose flags
						// combine several tab bits matches no case in flagsToTabIndex and yields
						// -1.
						int wkspTabIndex = flagsToTabIndex(flags);
						if (wkspTabIndex >= 0) {
							this.component = tabNames[wkspTabIndex];
						}
					}
				}
			}
		}

		for (int i = 0; i < tabNames.length; i++) {
			if (Util.isEqual(this.component, tabNames[i])) {
				this.tabIndex = i;
				break;
			}
		}
		// Names that are not tabs, such as dialog names, leave tabIndex at -1. This is only
		// logged, and getFlags then returns 0.
		if (tabIndex < 0) {
			logger.info("LinkData component " + this.component + " is undefined.");
		}
	}

	/**
	 * Returns the Component. The component is the tab name or the dialog
	 * name for launchers.
	 * Note: if a workspace was specified and could not be mapped to a tab,
	 * the component value may be null.
	 */
	public String getComponent() {
		return component;
	}

	/**
	 * Returns the Workspace Name.
	 */
	public String getWorkspaceName() {
		return workspaceName;
	}

	/**
	 * Returns the language for the LinkData instance. The language is used to
	 * match workspaces.
	 */
	public String getLanguage() {
		return this.language;
	}

	/**
	 * Returns true if the component includes a workspace option.
	 */
	private boolean hasWorkspace() {
		if (component.toUpperCase().contains(linkKeywords[0] + ":")) {
			return true;
		}
		return false;
	}

	/**
	 * Extracts the workspace name from the component.
	 */
	public void extractWorkspace() {

		String name = "";

		if (hasWorkspace()) {
			String keyword = linkKeywords[0] + ":";
			int wstartpos = component.indexOf(keyword);
			int wendpos = component.indexOf(";");

			if (wstartpos > -1) {
				name = component.substring(wstartpos + keyword.length());

				if (wendpos > -1 && wendpos > wstartpos) {
					workspaceName = name.substring(0, name.indexOf(";"));
					component = component.substring(wendpos + 1);
				} else {
					if (wendpos > -1) {
						workspaceName = name;
						component = component.substring(0, wendpos);
					} else {
						workspaceName = name;
						component = null;
					}
				}
			}
		}

	}

	/**
	 * Returns the constant at the same position as the matching view name, so viewNames and
	 * viewConstants must stay in the same order and have the same length. The names are compared
	 * ignoring case, but they must start with lowercase "view".
	 */
	public String getViewConstant() {

		String viewItem = getView();
		if (viewItem != null) {
			if (viewItem.startsWith("view")) {
				for (int k = 0; k < viewNames.length; k++) {
					if (viewItem.equalsIgnoreCase(viewNames[k])) {
						return viewConstants[k];
					}
				}
			}
		}
		return null;

	}

	/**
	 * Returns the view to follow in the tab.
	 */
	public String getView() {

		String viewItem = null;

		if (element != null && element.length() > 0) {
			String layoutKeyword = linkKeywords[2] + ":";
			int lstartpos = element.indexOf(layoutKeyword);
			int wendpos = element.indexOf(";");

			if (lstartpos == -1 && wendpos == -1) {
				int iendpos = element.indexOf(":");
				if (iendpos > 0) {
					viewItem = element.substring(0, iendpos);
				} else {
					viewItem = element;
				}
				return viewItem;
			} else {
				if (lstartpos > -1 && wendpos > -1) {
					if (lstartpos > wendpos) {
						int iendpos = element.indexOf(":");
						if (iendpos > -1 && iendpos < wendpos) {
							viewItem = element.substring(0, iendpos);
						} else {
							viewItem = element.substring(0, wendpos);
						}
						return viewItem;

					} else {
						int iendpos = element.indexOf(":", wendpos);
						if (iendpos > -1) {
							viewItem = element.substring(wendpos + 1, iendpos);
						} else {
							viewItem = element.substring(wendpos + 1);
						}
						return viewItem;
					}
				}
			}
		}
		return viewItem; // null if empty or illegal string has been provided.
	}

	/**
	 * Returns the value given after the colon of the view name.
	 * @return the value, or null if none was specified.
	 */
	public String getLayoutValue() {

		int lstartpos = element.indexOf(linkKeywords[2] + ":");
		int wendpos = element.indexOf(";");

		if (lstartpos == -1 && wendpos == -1) {
			int iendpos = element.indexOf(":");
			if (iendpos > 0) {
				return element.substring(iendpos + 1);
			}
		} else {
			if (lstartpos > -1 && wendpos > -1) {
				if (lstartpos > wendpos) {
					int iendpos = element.indexOf(":");
					if (iendpos > -1 && iendpos < wendpos) {
						return element.substring(iendpos + 1, wendpos);
					}
				} else {
					int iendpos = element.indexOf(":", wendpos);
					if (iendpos > -1) {
						return element.substring(iendpos + 1);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Call this method to find out if a given linkData instance has a layout value
	 * specified.
	 * @return a true value is returned if a layout was specified in the linkData instance.
	 */
	public boolean hasLayout() {
		if (element != null && element.toUpperCase().contains(linkKeywords[2] + ":")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the layout name in this link data.
	 */
	public String getLayout() {

		String ret = "";

		if (hasLayout()) {
			int lstartpos = element.indexOf(linkKeywords[2] + ":");
			if (lstartpos > -1) {
				// The offset 7 is the length of "LAYOUT:".
				ret = element.substring(lstartpos + 7);
				int wendpos = ret.indexOf(";");

				if (wendpos > -1) {
					ret = ret.substring(0, wendpos);
				}
			}
		}

		return ret;
	}

	/**
	 * Returns the qualifier section of the component. The component normally 
	 * matches this general structure : 
	 * 	[tab or dialog name].[item name].[qualifier]
	 * The qualifier consists of 1 or many strings that qualify the main 
	 * component name.
	 * @return null if there are no qualifiers or non-null if there are qualifiers.
	 */
	public String getQualifierValue() {

		// Only the text after the first ":" of the whole qualifier string is returned. For
		// example, "LANG:en;DATE:1-2-03" gives "en;DATE:1-2-03".
		if (qualifiers != null && qualifiers.indexOf(":") > -1) {
			return qualifiers.substring(qualifiers.indexOf(":") + 1);
		}
		return qualifiers;
	}

	/**
	 * Returns the date set in the link data.
	 */
	public PlainDate getDate(Sandbox session) {

		if (qualifiers != null && qualifiers.length() > 0) {
			String keyword = linkKeywords[3] + ":";
			int startpos = qualifiers.indexOf(keyword);
			if (startpos >= 0) {
				// Each option runs from its keyword up to the next ";" or to the end. The check
				// for endpos > 0 keeps the whole tail when it starts with ";".
				String s = qualifiers.substring(startpos + keyword.length());
				int endpos = s.indexOf(";");
				if (endpos > 0) {
					s = s.substring(0, endpos);
				}

				// This must use the same "MM-dd-yy" pattern that buildDateViewLink and
				// buildDateResourceLink write, with the session time zone on both sides, so that a
				// date survives the round trip.
				SimpleDateFormat df = new SimpleDateFormat("MM-dd-yy");

				df.setCalendar( new PlainDate(session.getTimeZone()) );

				try {
					Date d = df.parse(s);
					PlainDate dt = new PlainDate(session.getTimeZone(), d.getTime());

					return dt;

				} catch (ParseException e) {
					// A date that cannot be parsed is logged and returns null, the same as when no
					// date is given.
					logger.info("Invalid date format supplied for LinkData: " + getQualifierValue());
				}
			}
		}
		return null;
	}

	/**
	 * Returns the resource name contained in the linkData.
	 */
	public String getResource() {

		String ret = null;
		if (qualifiers != null && qualifiers.length() > 0) {
			String keyword = linkKeywords[4] + ":";
			int startpos = qualifiers.indexOf(keyword);
			if (startpos >= 0) {
				ret = qualifiers.substring(startpos + keyword.length());
				int endpos = ret.indexOf(";");
				if (endpos > 0) {
					ret = ret.substring(0, endpos);
				}
			}
		}
		// An empty option value, as in "RESOURCE:", is treated as absent.
		if (ret != null && ret.length() == 0) {
			return null;
		}
		return ret;
	}

	/**
	 * Returns true if the qualifiers include a language option.
	 */
	public boolean hasLanguage() {
		if ((qualifiers != null && qualifiers.contains(linkKeywords[1] + ":"))) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the language extracted from the qualifiers. Returns null if no
	 * valid language option was set.
	 */
	private String extractLanguage() {
		String ret = null;
		if (qualifiers != null && qualifiers.length() > 0) {
			String keyword = linkKeywords[1] + ":";
			int startpos = qualifiers.indexOf(keyword);
			if (startpos >= 0) {
				ret = qualifiers.substring(startpos + keyword.length());
				int endpos = ret.indexOf(";");
				if (endpos > 0) {
					ret = ret.substring(0, endpos);
				}
			}
		}
		// A language that is missing or not valid yields null, which then replaces the empty
		// default in parse.
		if (Util.isValidLanguage(ret)) {
			return ret;
		}
		return null;
	}

	/**
	 * Sets the tab index for this instance. Setting the tab index will override
	 * the component name setting and therefore should only be set when no tab
	 * names were provided.
	 * @param index the tab index determines the tab to show
	 */
	public void setTabIndex(int index) {
		this.tabIndex = index;
		if (tabIndex < tabNames.length) {
			this.component = tabNames[tabIndex];
		}
	}

	/**
	 * Maps tabIndex to a workspace flag. This is not the exact inverse of flagsToTabIndex: indexes
	 * 0, 1 and 8 all give 4, which maps back to 1.
	 */
	public long getFlags() {
		long flags;
		switch (this.tabIndex) {
		case 0:
			flags = 4L;
			break;
		case 1:
			flags = 4L;
			break;
		case 2:
			flags = 32L;
			break;
		case 3:
			if (getFileId() > 0) {
				// document
				flags = 131072L;
			} else {
				// discussion forum
				flags = 64L;
			}
			break;
		case 4:
			flags = 128L;
			break;
		case 5:
			flags = 1L;
			break;
		case 6:
			flags = 8L;
			break;
		case 7:
			flags = 16L;
			break;
		case 8:
			flags = 4L;
			break;
		case 9:
			flags = 256L;
			break;
		case 10:
			flags = 512L;
			break;
		case 11:
			flags = 131072L;
			break;
		case 12:
			flags = 64L;
			break;
		default:
			flags = 0;
			break;
		}

		return flags;
	}

	/**
	 * Returns the tab index for a tab flag.
	 * @param flags the component flags
	 */
	public static int flagsToTabIndex(long flags) {
		int tabIndex;

		// The flags are cast to int, so bits above 31 are dropped before the match.
		switch ((int) flags) {
		case 1:
			tabIndex = 5;
			break;
		case 2:
			tabIndex = 8;
			break;
		case 4:
			tabIndex = 1;
			break;
		case 8:
			tabIndex = 6;
			break;
		case 16:
			tabIndex = 7;
			break;
		case 32:
			tabIndex = 2;
			break;
		case 64:
			tabIndex = 12;
			break;
		case 128:
			tabIndex = 4;
			break;
		case 256:
			tabIndex = 9;
			break;
		case 512:
			tabIndex = 10;
			break;
		case 2048:
			tabIndex = 4;
			break;
		case 8192:
			tabIndex = 4;
			break;
		case 32768:
			tabIndex = 0;
			break;
		case 131072:
			tabIndex = 11;
			break;
		default:
			tabIndex = -1;
			break;
		}
		return tabIndex;
	}

	public String getReportName() {
		// The prefix is matched ignoring case. This expects a non-null element, as do the next two
		// methods.
		if (element.toUpperCase().startsWith("RPT:")) {
			return element.substring("RPT:".length());
		} else {
			return null;
		}
	}

	public String getStaticName() {
		if (element.toUpperCase().startsWith("STATIC:")) {
			return element.substring("STATIC:".length());
		} else {
			return null;
		}
	}

	public String getReportId() {
		return getReportName();
	}

	public String getCannedReportId() {
		return getStaticName();
	}

	public String getTarget() {
		return getComponent();
	}

	/** Records how far the link was handled (the target component sets it when it takes the link). */
	public void setState(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}

	public String getTargetComponent() {
		return getComponent();
	}

	public String getProjectId() {
		return getProject();
	}

	public String getDisplayId() {
		return getProject();
	}

	public static String getCollaborationTabName() {
		return getCollaborationTab();
	}

	public static String buildCostPath(int viewIndex) {
		return buildCostItemPath(viewIndex);
	}

	public String getFavoriteName() {
		if (element.toUpperCase().startsWith("FAV:")) {
			return element.substring("FAV:".length());
		} else {
			return null;
		}
	}

	/**
	 * Builds "tabPlanner.<view>.<KEYWORD>:<value>". The indexes must lie within viewNames and
	 * linkKeywords.
	 */
	public static String buildViewLink(int viewIdx, int keywordIdx, String value) {
		String path = tabNames[1] + "." + viewNames[viewIdx];
		path = path + "." + LinkData.linkKeywords[keywordIdx] + ":";
		path = path + value;
		return path;
	}

	public static String buildPlannerPath(int viewIdx) {
		return tabNames[1] + "." + viewNames[viewIdx];
	}

	public String getProject() {

		String ret = null;
		if (qualifiers != null && qualifiers.length() > 0) {
			String keyword = linkKeywords[10] + ":";
			int startpos = qualifiers.indexOf(keyword);
			if (startpos >= 0) {
				ret = qualifiers.substring(startpos + keyword.length());
				int endpos = ret.indexOf(";");
				if (endpos > 0) {
					ret = ret.substring(0, endpos);
				}
			}
		}
		if (ret != null && ret.length() == 0) {
			return null;
		}
		return ret;
	}

	public int getProjectVersion() {
		// A missing or unparsable version defaults to 1.
		int version = 1;
		if (qualifiers != null && qualifiers.length() > 0) {
			String keyword = linkKeywords[11] + ":";
			int startpos = qualifiers.indexOf(keyword);
			if (startpos >= 0) {
				String sVersion = qualifiers.substring(startpos + keyword.length());
				int endpos = sVersion.indexOf(";");
				if (endpos > 0) {
					sVersion = sVersion.substring(0, endpos);
				}
				try {
					version = Integer.parseInt(sVersion);
				} catch (NumberFormatException e) {
					logger.info("LinkData has bad Project version: " + qualifiers + ".  It should be an int value (0-15).");
					version = 1;
				}
			}
		}
		return version;
	}

	public static String buildPortfolioLink(String value) {
		String path = tabNames[0] + "." + viewNames[8];
		path = path + "." + LinkData.linkKeywords[12] + ":";
		path = path + value;
		return path;
	}

	public String getPortfolio() {

		String ret = null;
		if (qualifiers != null && qualifiers.length() > 0) {
			String keyword = linkKeywords[12] + ":";
			int startpos = qualifiers.indexOf(keyword);
			if (startpos >= 0) {
				ret = qualifiers.substring(startpos + keyword.length());
				int endpos = ret.indexOf(";");
				if (endpos > 0) {
					ret = ret.substring(0, endpos);
				}
			}
		}
		if (ret != null && ret.length() == 0) {
			return null;
		}
		return ret;
	}

	public static String buildDocumentLink(int keywordIdx, long fileId) {
		// The two dots leave the view empty, so the qualifiers start right after "tabDocuments..".
		String path = tabNames[11] + "." + ".";
		path = path + LinkData.linkKeywords[keywordIdx] + ":";
		path = path + fileId;
		return path;
	}

	public long getFileId() {
		return getLongValue(5);
	}

	public static String getCollaborationTab() {
		return tabNames[12];
	}

	public static String buildCollaborationLink(int keywordIdx, long id) {
		String path = tabNames[12] + "." + ".";
		path = path + LinkData.linkKeywords[keywordIdx] + ":";
		path = path + id;
		return path;
	}

	/**
	 * Builds "tabCollaboration..ISSUE:<issue>;POST:<topic>". The topic id is stored under the POST
	 * keyword, so getPostId reads it back.
	 */
	public static String buildIssueTopicLink(long issueId, long topicId) {
		String path = tabNames[12] + "." + ".";
		path = path + LinkData.linkKeywords[6] + ":";
		path = path + issueId;
		path = path + ";";
		path = path + LinkData.linkKeywords[8] + ":";
		path = path + topicId;
		return path;
	}

	public long getIssueId() {
		return getLongValue(6);
	}

	public long getPostId() {
		return getLongValue(8);
	}

	/**
	 * Returns 0 when the option is absent or not a valid long, so callers test for a value greater
	 * than 0.
	 */
	public long getLongValue(int keywordIdx) {

		long ret = 0;
		if (qualifiers != null && qualifiers.length() > 0) {
			String keyword = linkKeywords[keywordIdx] + ":";
			int startpos = qualifiers.indexOf(keyword);
			if (startpos >= 0) {
				String s = qualifiers.substring(startpos + keyword.length());
				int endpos = s.indexOf(";");
				if (endpos > 0) {
					s = s.substring(0, endpos);
				}

				try {
					ret = Long.parseLong(s);
				} catch (NumberFormatException e) {
					logger.info("LinkData has bad collaboration ID: " + qualifiers + ".  It should be a long value.");
				}
			}
		}
		return ret;
	}

	public static String buildDateViewLink(Sandbox session, int viewInd, long date) {
		String path = tabNames[2] + "." + viewNames[viewInd];
		// A negative date leaves out the DATE option and returns only the tab and the view.
		if (date > -1) {
			path = path + "." + LinkData.linkKeywords[3] + ":";
			SimpleDateFormat df = new SimpleDateFormat("MM-dd-yy");
			df.setCalendar( new PlainDate(session.getTimeZone()) );
			java.util.Date dt = new java.util.Date(date);
			path = path + df.format(dt);
		}
		return path;
	}

	public static String buildDateResourceLink(Sandbox session, int viewIndex, long date, String resource) {
		String path = tabNames[7] + "." + viewNames[viewIndex];
		if (date > -1) {
			path = path + "." + LinkData.linkKeywords[3] + ":";
			SimpleDateFormat df = new SimpleDateFormat("MM-dd-yy");
			df.setCalendar( new PlainDate(session.getTimeZone()) );
			java.util.Date dt = new java.util.Date(date);
			path = path + df.format(dt);
		}
		// The resource joins the DATE option with ";" when a date is present. Otherwise it starts
		// the qualifier section with ".".
		if (resource != null) {
			if (date > -1) {
				path = path + ";";
			} else {
				path = path + ".";
			}
			path = path + LinkData.linkKeywords[4] + ":";
			path = path + resource;
		}
		return path;
	}

	public static String buildResourcePath(int viewIndex) {
		return tabNames[5] + "." + viewNames[viewIndex];
	}

	public static String buildUserPath(int viewIndex) {
		return tabNames[10] + "." + viewNames[viewIndex];
	}

	public static String buildCostItemPath(int viewIndex) {
		return tabNames[6] + "." + viewNames[viewIndex];
	}

	/**
	 * This interface is a facility for the main frame to know what component
	 * needs to be activated coming from a link within the application.
	 */
	public interface Activator {
		public void activate(LinkData link, boolean restore);
	}
}
