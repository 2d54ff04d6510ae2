package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.PSNextVersions;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.Version;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ServletJobNamedItemList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.ViewDefNamedItemList;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.ResourceBundle;

public class ConfigItems {

    /**
     * Every message key used in initTagInfos must exist in this bundle. A missing key makes
     * ResourceBundle.getString throw MissingResourceException, which stops the list from being
     * built.
     */
    public static ResourceBundle messages = ExtResourceBundle.getBundle("setup.ConfigItems");

    private static Log log = Log.getLog(ConfigItems.class);

    /**
     * The set is sized for 148 bits, the same count as the number of tag ids built by
     * initTagInfos. The two numbers must be changed together.
     */
    public static final BitSet allTags = new BitSet(148);
    public static final BitSet linkedTagSet;
    public static final BitSet fieldTagSet;
    public static final BitSet allTagSet;

    public Sandbox sandbox = Util.getSandbox();
    /**
     * The preferences are taken from the client when this object is constructed. The client must
     * already be available at that point.
     */
    private ViewPreferences viewPreferences = Client.getClient().getViewPreferences();
    private ServletJobNamedItemList servletJobs = new ServletJobNamedItemList();
    private ConfigItemsTree tree;
    private String message = "";
    private String description = "";

    /**
     * This class describes one configuration tag. It holds the tag's value, the version that
     * introduced the tag, an index into the configuration tree, and whether the tag is enabled.
     * The tag id is passed to the Tag superclass and must match the tag's position in the list
     * built by initTagInfos.
     */
    public static class TagInfo extends Tag {
        public static final long serialVersionUID = -3750338666410379977L;

        private Object value;
        private int index;

        /**
         * This field is public and can be changed after construction, so the value given to the
         * constructor is only the starting state.
         */
        public boolean enabled = false;

        /**
         * This field is public as well, so getVersion returns whatever value was last assigned,
         * not necessarily the one passed to the constructor.
         */
        public Version version;

        /**
         * The parameter treeIndex is stored as index, and allow is stored as enabled. The value
         * may be null, and so may the version, as with tag 0.
         */
        public TagInfo(int id, Object value, Version version, int treeIndex, boolean allow) {
            super(id);
            this.value = value;
            index = treeIndex;
            enabled = allow;
            this.version = version;
        }

        /**
         * Subclasses may override this method to compute the value on each call, as tags 88 to 92
         * do. Code that needs the current value should call getValue rather than rely on the value
         * field.
         */
        public Object getValue() {
            return value;
        }

        /**
         * @return version
         */
        public Version getVersion() {
            return version;
        }

        /**
         * @return index
         */
        public int getIndex() {
            return index;
        }

        /**
         * This override goes through getValue, so entries that compute their value lazily also
         * print their current value.
         */
        @Override
        public String toString() {
            // A null value prints as the literal text "NULL" instead of throwing. An empty string
            // value, as used by tags 0, 12 and 72, prints as an empty string.
            return getValue() != null ? getValue().toString() : "NULL";
        }
    }

    /** Builds the tag info list; the position of each entry equals its tag id. */
    private void initTagInfos() {
        // The list is rebuilt from scratch on every call, so it always holds exactly 148 entries.
        // Each entry's position in the list equals its tag id, so lookups by id work as plain list
        // indexing. A new tag must be appended with the next id, here 148. It must also raise
        // every 148 in this method and in the allTags size together, or the debug check below
        // fails.
        StaticContainer.getCurrentContainer().pendingEvents = new ArrayList<>(148);
        // Tag 0 fills position 0 so that real tags start at id 1 and ids line up with positions.
        // It has no version and is the only entry created with a null version.
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(0, "", null, 0, true)); //$NON-NLS-1$
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(1, messages.getString("Formulas"), PSNextVersions.oldVersion, 20, false)); //$NON-NLS-1$
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(2, messages.getString("Filters"), PSNextVersions.oldVersion, 20, false)); //$NON-NLS-1$
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(3, messages.getString("User_Defined"), new Version(3, 0, '*', 1027), 20, false)); //$NON-NLS-1$
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(4, TemplateSetup.getTemplateName(4), PSNextVersions.oldVersion, 25, false));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(5, TemplateSetup.getTemplateName(5), PSNextVersions.oldVersion, 25, false));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(6, TemplateSetup.getTemplateName(6), PSNextVersions.oldVersion, 25, false));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(7, messages.getString("Preferences"), PSNextVersions.oldVersion, 33, false)); //$NON-NLS-1$
        // Preference entries take a list number and a flag value. Several tags use the same list
        // with different flags, and the same flag across different lists. For example, tag 8 uses
        // list 0 with flag 4 and tag 61 uses list 0 with flag 32768. Each pair must stay unique to
        // its tag id.
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(8, viewPreferences.getPreferenceList(0, 4L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(9, viewPreferences.getPreferenceList(0, 2L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(10, viewPreferences.getPreferenceList(1, 4L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(11, viewPreferences.getPreferenceList(1, 32L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(12, "", PSNextVersions.oldVersion, 33, true)); //$NON-NLS-1$
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(13, viewPreferences.getPreferenceList(4, 4L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(14, viewPreferences.getPreferenceList(5, 4L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(15, viewPreferences.getPreferenceList(17, 1L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(16, viewPreferences.getPreferenceList(24, 8L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(17, viewPreferences.getPreferenceList(25, 512L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(18, viewPreferences.getContactInfo(), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(19, viewPreferences.getContactListLeft(), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(20, viewPreferences.getContactListRight(), PSNextVersions.oldVersion, 33, true));
        // Tags 21 and 144 also share a value and tree index. They differ only in id, version and
        // enabled flag.
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(21, PermRolesSetupPlugin.pluginTitle, PSNextVersions.oldVersion, 34, false));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(22, TimeTrackingPanel.helpTopic, PSNextVersions.oldVersion, 31, false));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(23, sandbox.getWorkFlowList(), PSNextVersions.oldVersion, 32, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(24, CurrencySetup.helpKey, PSNextVersions.oldVersion, 18, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(25, EmailPanel.helpName, PSNextVersions.oldVersion, 19, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(26, sandbox.getPortfolioDefinitions(), PSNextVersions.oldVersion, 24, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(27, RbsFormatPlugin.title, PSNextVersions.oldVersion, 27, false));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(28, messages.getString("Reports"), PSNextVersions.oldVersion, 11, true)); //$NON-NLS-1$
        // Tags 29 and 143 share the same message text but differ in version and id. Matching on
        // the value alone cannot tell them apart, so use the id.
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(29, messages.getString("Report_Categories"), PSNextVersions.oldVersion, 11, true)); //$NON-NLS-1$
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(30, viewPreferences.getPreferenceList(2, 4L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(31, viewPreferences.getPreferenceList(3, 4L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(32, messages.getString("Formatting"), PSNextVersions.oldVersion, 20, false)); //$NON-NLS-1$
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(33, CollaborationSetupPlugin.title, PSNextVersions.oldVersion, 16, true));
        // Entries with a specific version record the release that introduced the tag. Entries
        // using PSNextVersions.oldVersion carry the shared older marker instead.
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(34, TimeScalePlugin.helpTopic, new Version(1, 8, '*', 205), 30, false));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(35, primaryAssignmentList, new Version(1, 8, '*', 215), 37, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(36, viewPreferences.getPreferenceList(28, 32L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(37, viewPreferences.getPreferenceList(27, 16L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(38, viewPreferences.getPreferenceList(29, 32L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(39, viewPreferences.getPreferenceList(7, 4L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(40, sandbox.getExportScenarios(), new Version(1, 9, '*', 439), 41, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(41, sandbox.getParsers(0), new Version(2, 0, '*', 475), 39, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(42, sandbox.getParsers(2), new Version(2, 0, '*', 475), 39, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(43, sandbox.getParsers(1), new Version(2, 0, '*', 475), 39, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(44, sandbox.getParsers(3), new Version(2, 0, '*', 475), 39, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(45, sandbox.getFiscalPeriods(), new Version(2, 0, '*', 476), 21, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(46, sandbox.getDefaultPermissions(), new Version(2, 5, '*', 867), 38, false));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(47, AssignmentOptionsPlugin.helpName, new Version(2, 0, '*', 479), 40, false));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(48, viewPreferences.getPreferenceList(9, 4L), new Version(2, 0, '*', 479), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(49, viewPreferences.getPreferenceList(8, 4L), new Version(2, 0, '*', 479), 33, true));
        // This argument reads a field that is not declared in this file. Its value is taken when
        // this line runs, so a later change to that field does not affect tag 50.
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(50, this.remoteDataServiceList, new Version(2, 0, '*', 571), 42, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(51, sandbox.getInterLinkMaps(), new Version(2, 0, '*', 588), 44, true));

        ((ViewDefNamedItemList) sandbox.getViewDefinitions()).reset();
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(52, sandbox.getViewDefinitions(), new Version(2, 0, '*', 720), 57, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(53, viewPreferences.getPreferenceList(6, 4L), new Version(2, 5, '*', 767), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(54, viewPreferences.getPreferenceList(26, 16L), new Version(2, 5, '*', 772), 33, true));
        // The duplicate action on this instance's servlet job list is reset before the list is
        // stored as the value of tag 55. The same servletJobs object is reused on every call, so
        // without this reset the setting from an earlier call would carry over.
        servletJobs.resetDuplicateAction();
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(55, servletJobs, new Version(2, 5, '*', 772), 43, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(56, viewPreferences.getPreferenceList(11, 4L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(57, viewPreferences.getPreferenceList(12, 4L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(58, viewPreferences.getPreferenceList(10, 4L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(59, viewPreferences.getPreferenceList(13, 4L), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(60, viewPreferences.getPreferenceList(14, 4L), new Version(3, 0, '*', 934), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(61, viewPreferences.getPreferenceList(0, 32768L), new Version(3, 0, '*', 934), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(62, viewPreferences.getPreferenceList(1, 32768L), new Version(3, 0, '*', 934), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(63, viewPreferences.getPreferenceList(7, 32768L), new Version(3, 0, '*', 934), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(64, viewPreferences.getPreferenceList(6, 32768L), new Version(3, 0, '*', 934), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(65, viewPreferences.getPreferenceList(11, 32768L), new Version(3, 0, '*', 934), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(66, viewPreferences.getPreferenceList(12, 32768L), new Version(3, 0, '*', 934), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(67, viewPreferences.getPreferenceList(10, 32768L), new Version(3, 0, '*', 934), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(68, viewPreferences.getPreferenceList(13, 32768L), new Version(3, 0, '*', 934), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(69, viewPreferences.getPreferenceList(9, 32768L), new Version(3, 0, '*', 934), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(70, viewPreferences.getPreferenceList(8, 32768L), new Version(3, 0, '*', 934), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(71, viewPreferences.getPreferenceList(14, 32768L), new Version(3, 0, '*', 934), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(72, "", PSNextVersions.oldVersion, 25, false)); //$NON-NLS-1$
        StaticContainer.getCurrentContainer().pendingEvents
                .add(new TagInfo(73, messages.getString("Resource_Leveling"), new Version(3, 0, '*', 934), 0, false)); //$NON-NLS-1$
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(74, messages.getString("Pooled_Risk"), new Version(3, 0, '*', 934), 0, false)); //$NON-NLS-1$
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(75, sandbox.getAssignmentScopeList(), new Version(3, 0, '*', 960), 26, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(76, viewPreferences.getPreferenceList(18, 1L), new Version(3, 0, '*', 960), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(77, viewPreferences.getPreferenceList(4, 1L), new Version(3, 0, '*', 960), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(78, viewPreferences.resourceAssignmentsFilter, PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(79, viewPreferences.resourceAssignmentsActivityList, PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(80, viewPreferences.getPreferenceList(20, 1L), new Version(3, 0, '*', 960), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(81, viewPreferences.getPreferenceList(9, 1L), new Version(3, 0, '*', 960), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(82, viewPreferences.getPreferenceList(8, 1L), new Version(3, 0, '*', 960), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(83, viewPreferences.getPreferenceList(19, 32768L), new Version(3, 0, '*', 960), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(84, viewPreferences.getPreferenceList(14, 1L), new Version(3, 0, '*', 934), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(85, messages.getString("Over_Alloc"), new Version(3, 0, '*', 934), 0, false)); //$NON-NLS-1$
        StaticContainer.getCurrentContainer().pendingEvents
                .add(new TagInfo(86, messages.getString("Data_View_Based"), new Version(3, 0, '*', 1093), 20, false)); //$NON-NLS-1$
        StaticContainer.getCurrentContainer().pendingEvents
                .add(new TagInfo(87, messages.getString("Shared_Field_Attributes"), new Version(3, 0, '*', 1093), 20, false)); //$NON-NLS-1$

        // The values of these tags are read from the sandbox each time they are requested
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(88, null, new Version(3, 0, '*', 1093), 20, false) {
            @Override
            public Object getValue() {
                // ConfigItems.this is needed because the anonymous subclass has no sandbox field
                // of its own. This reads the sandbox field of the enclosing instance as it stands
                // when getValue is called. Reassigning that field later changes what this tag
                // returns.
                return ConfigItems.this.sandbox.getServiceRequestAssignmentList();
            }
        });
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(89, null, new Version(3, 0, '*', 1093), 20, false) {
            @Override
            public Object getValue() {
                return ConfigItems.this.sandbox.getCostActualsList();
            }
        });
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(90, null, new Version(3, 0, '*', 1093), 20, false) {
            @Override
            public Object getValue() {
                return ConfigItems.this.sandbox.getResourceUtilizationList();
            }
        });
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(91, null, new Version(3, 0, '*', 1093), 20, false) {
            @Override
            public Object getValue() {
                return ConfigItems.this.sandbox.getProjectApprovalTaskList();
            }
        });
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(92, null, new Version(3, 0, '*', 1093), 20, false) {
            @Override
            public Object getValue() {
                return ConfigItems.this.sandbox.getProjectCostForecastList();
            }
        });

        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(93, viewPreferences.getPreferenceList(14, 2L), new Version(3, 5, '*', 1185), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(94, viewPreferences.getPreferenceList(9, 2L), new Version(3, 5, '*', 1185), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(95, viewPreferences.getPreferenceList(8, 2L), new Version(3, 5, '*', 1185), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(96, viewPreferences.getPreferenceList(9, 32L), new Version(3, 5, '*', 1185), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(97, viewPreferences.getPreferenceList(8, 32L), new Version(3, 5, '*', 1185), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(98, viewPreferences.getPreferenceList(14, 32L), new Version(3, 5, '*', 1185), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(99, viewPreferences.getPreferenceList(9, 16L), new Version(3, 5, '*', 1185), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(100, viewPreferences.getPreferenceList(8, 16L), new Version(3, 5, '*', 1185), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(101, viewPreferences.getPreferenceList(14, 16L), new Version(3, 5, '*', 1185), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(102, viewPreferences.getPreferenceList(23, 1L), new Version(3, 5, '*', 1191), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(103, viewPreferences.getPreferenceList(21, 1L), new Version(3, 5, '*', 1191), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(104, viewPreferences.getPreferenceList(22, 1L), new Version(3, 5, '*', 1191), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(105, viewPreferences.getPreferenceList(5, 8L), new Version(3, 5, '*', 1191), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(106, viewPreferences.getPreferenceList(20, 8L), new Version(3, 5, '*', 1191), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(107, viewPreferences.getPreferenceList(23, 8L), new Version(3, 5, '*', 1191), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(108, viewPreferences.getPreferenceList(9, 8L), new Version(3, 5, '*', 1191), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(109, viewPreferences.getPreferenceList(8, 8L), new Version(3, 5, '*', 1191), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(110, viewPreferences.getPreferenceList(14, 8L), new Version(3, 5, '*', 1191), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(111, viewPreferences.getPreferenceList(20, 512L), new Version(3, 5, '*', 1191), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(112, viewPreferences.getPreferenceList(23, 512L), new Version(3, 5, '*', 1191), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(113, viewPreferences.getPreferenceList(9, 512L), new Version(3, 5, '*', 1191), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(114, viewPreferences.getPreferenceList(8, 512L), new Version(3, 5, '*', 1191), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(115, viewPreferences.getPreferenceList(14, 512L), new Version(3, 5, '*', 1191), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(116, SecurityPlugin.pluginName, PSNextVersions.oldVersion, 2, false));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(117, sandbox.getEmailAlertTemplates(), PSNextVersions.oldVersion, 8, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(118, sandbox.getProjectValidationRules(), PSNextVersions.oldVersion, 10, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(119, viewPreferences.getPreferenceList(30, 4L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(120, viewPreferences.getPreferenceList(20, 4L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(121, viewPreferences.getPreferenceList(21, 4L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(122, viewPreferences.getPreferenceList(22, 4L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(123, viewPreferences.getPreferenceList(30, 32768L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(124, viewPreferences.getPreferenceList(20, 32768L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(125, viewPreferences.getPreferenceList(21, 32768L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(126, viewPreferences.getPreferenceList(22, 32768L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(127, timespanViewDefinitionList, PSNextVersions.oldVersion, 65, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(128, viewPreferences.getServiceAssignmentFileTypes(), PSNextVersions.oldVersion, 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(129, viewPreferences.getPreferenceList(9, 64L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(130, viewPreferences.getPreferenceList(8, 64L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(131, viewPreferences.getPreferenceList(14, 64L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(132, viewPreferences.getPreferenceList(9, 131072L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(133, viewPreferences.getPreferenceList(8, 131072L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(134, viewPreferences.getPreferenceList(14, 131072L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(135, viewPreferences.getPreferenceList(30, 64L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(136, viewPreferences.getPreferenceList(20, 64L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(137, viewPreferences.getPreferenceList(30, 131072L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(138, viewPreferences.getPreferenceList(20, 131072L), new Version(3, 5, '*', 1570), 33, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(139, messages.getString("Solutions"), new Version(5, 0, '*', 2217), 66, true)); //$NON-NLS-1$
        // The calendar list's title is set before the list is stored as the value of tag 140. The
        // title is set on the same object that the sandbox returns in the next line.
        sandbox.getCalendars().setTitle(messages.getString("Calendars")); //$NON-NLS-1$
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(140, sandbox.getCalendars(), new Version(5, 0, '*', 2252), 15, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(141, sandbox.getWorkspaceCategories(), new Version(5, 0, '*', 2254), 17, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(142, sandbox.getWorkspaceCustomPages(), new Version(5, 0, '*', 2254), 17, true));
        StaticContainer.getCurrentContainer().pendingEvents
                .add(new TagInfo(143, messages.getString("Report_Categories"), new Version(5, 0, '*', 2259), 11, true)); //$NON-NLS-1$
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(144, PermRolesSetupPlugin.pluginTitle, new Version(5, 0, '*', 2259), 34, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(145, Rights.workspacesLabel, new Version(5, 0, '*', 2259), 71, true));
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(146, viewPreferences.getPreferenceList(19, 4L), new Version(5, 0, '*', 2257), 33, true));
        // The user role list receives its title before it is stored in tag 147, in the same way as
        // the calendar list above.
        sandbox.getUserRoles().setTitle(UserRolesPlugin.title);
        StaticContainer.getCurrentContainer().pendingEvents.add(new TagInfo(147, sandbox.getUserRoles(), new Version(5, 0, '*', 2344), 70, true));

        if (Util.isDebugMode()) {
            // The size and id-to-position checks run only in debug mode. In a normal run, a
            // skipped or duplicated id goes undetected. Any later lookup by id then returns the
            // wrong entry, with no error raised.
            Verify.check(StaticContainer.getCurrentContainer().pendingEvents.size() == 148,
                    "idToTagInfoMap is incorrect.  Expected size => 148 != actual size => "
                    + StaticContainer.getCurrentContainer().pendingEvents.size());
            for (int i = 0; i < 148; i++) {
                Tag tag = (TagInfo) StaticContainer.getCurrentContainer().pendingEvents.get(i);
                // Comparing tagId with the loop index catches any entry added out of order. For
                // example, if tag 53 were added before tag 52, position 52 would report id 53 and
                // the check would fail there.
                Verify.check(tag.tagId == i, "Tag for index " + i + " is incorrect. The id for " + tag + " is " + tag.tagId + " (should match index)");
            }
        }
        // These titles are set after the tag list is complete. Some of these lists, such as the
        // export scenarios, view definitions, fiscal periods, interlink maps, default permissions,
        // portfolio definitions, workflows and validation rules, were already stored as tag values
        // above. They receive their titles on the objects those tags hold. The matrix lookup,
        // email settings and style sheet lists are titled here but are not stored in any tag in
        // this method.
        sandbox.getMatrixLookups().setTitle(MatrixLookupListPanel.listTitle);
        sandbox.getExportScenarios().setTitle(ExportScenarioPanel.helpName);
        sandbox.getViewDefinitions().setTitle(ViewDefinitionsPanel.helpTitle);
        sandbox.getFiscalPeriods().setTitle(FiscalPeriodPanel.helpTitle);
        sandbox.getInterLinkMaps().setTitle(InterLinkMapPanel.listName);
        sandbox.getDefaultPermissions().setTitle(DefaultPermissionsPanel.helpName);
        sandbox.getPortfolioDefinitions().setTitle(DefinePortfoliosPanel.helpTopic);
        sandbox.getWorkFlowList().setTitle(WorkFlowListPanel.title);
        sandbox.getEmailSettings().setTitle(EmailPanel.helpName);
        sandbox.getStyleSheets().setTitle(StyleSheetPanel.title);
        sandbox.getProjectValidationRules().setTitle(ProjectValidationRuleListPanel.helpKey);
    }
}
