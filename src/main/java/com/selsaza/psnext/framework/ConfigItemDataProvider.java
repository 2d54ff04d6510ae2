/*
 * Presents assorted configuration objects to the field engine as rows of string-valued columns.
 * The constructor sorts the wrapped object into an integer typeId with an ordered chain of
 * instanceof tests. Each nested field class reads that id through getTypeId to decide how to cast
 * configItem and what text to produce. A nested field's fetchData returns an empty FieldStringData
 * when it gets any other kind of provider. Fields that implement EnumValueProvider also convert
 * between display text and a value object (an Integer index or a CategoryEnumObject), so their
 * parseValue and formatValue must stay inverses of each other.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.DocumentType;
import com.selsaza.psnext.collaboration.IssueType;
import com.selsaza.psnext.costmgr.CostCategory;
import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.fieldengine.AliasMapList;
import com.selsaza.psnext.fieldengine.BasicPickList;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldACL;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldCostPerUnitData;
import com.selsaza.psnext.fieldengine.FieldCostRateData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldDurationData;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldRateData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FieldSetList;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.FieldTimeData;
import com.selsaza.psnext.fieldengine.FieldUnitRateData;
import com.selsaza.psnext.fieldengine.FieldWorkLimitData;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.MemoryManagedFieldDataProvider;
import com.selsaza.psnext.fieldengine.NamedPickList;
import com.selsaza.psnext.fieldengine.RangedStatusIconMap;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.fieldengine.UserField;
import com.selsaza.psnext.framework.customize.CustomCommandEventInfo;
import com.selsaza.psnext.framework.customize.ExternalCommandInfo;
import com.selsaza.psnext.framework.customize.UICommandInfo;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.importexport.ExportScenario;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.projectplanner.FieldObjectData;
import com.selsaza.psnext.projectplanner.Portfolio;
import com.selsaza.psnext.projectplanner.ProjectValidationRule;
import com.selsaza.psnext.reports.CannedReportObject;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.reports.MasterReportList;
import com.selsaza.psnext.reports.ReportEditBubbleDlg;
import com.selsaza.psnext.servlet.ServletJobDefinition;
import com.selsaza.psnext.setup.AssignmentOptionsPlugin;
import com.selsaza.psnext.setup.CollaborationSetupPlugin;
import com.selsaza.psnext.setup.ConfigItems;
import com.selsaza.psnext.setup.CurrencySetup;
import com.selsaza.psnext.setup.FieldDefinitionGrid;
import com.selsaza.psnext.setup.PermRolesSetupItem;
import com.selsaza.psnext.setup.PermRolesSetupPlugin;
import com.selsaza.psnext.setup.RbsFormatPlugin;
import com.selsaza.psnext.setup.SecurityPlugin;
import com.selsaza.psnext.setup.SolutionBundle;
import com.selsaza.psnext.setup.TemplateSetup;
import com.selsaza.psnext.setup.TimeScalePlugin;
import com.selsaza.psnext.setup.TimeTrackingPanel;
import com.selsaza.psnext.util.DefaultPreferenceItem;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.workflow.WorkFlowItem;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 * Wraps one configuration object together with its type id. The same instance serves as both the
 * FieldDataProvider and its FieldDataProviderProvider, so the field engine needs no separate
 * holder object.
 */
public class ConfigItemDataProvider implements MemoryManagedFieldDataProvider, FieldDataProviderProvider {

    // kind of the wrapped configuration item, as labelled by TypeField
    private int typeId;

    /**
     * The wrapped object, set only by the one-argument constructor. With the no-argument
     * constructor it stays null and typeId stays 0; NameField then yields an empty string and
     * getInternalId returns -1.
     */
    public Object configItem;

    /**
     * Shared by every nested field class for column captions (passed to each DefaultField
     * constructor) and for the category and type labels. It is loaded once, when the class
     * initialises.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("framework.ConfigItemDataProvider");

    /**
     * Column giving a second-level classification of the item within its type, such as the field
     * provider for fields or the kind of email. Values travel as CategoryEnumObject so that
     * parsing and formatting both go through describeCategory.
     */
    public static class CategoryField extends DefaultField implements FieldStringData.EnumValueProvider {
        public CategoryField() {
            super();
        }

        /**
         * The first argument, 31, matches the value getFieldDataProviderId returns for this
         * provider; the caption key Category is looked up in resourceBundle.
         */
        public CategoryField(Sandbox sandbox) {
            super(31, 3, 1, resourceBundle, "Category", (XMLFieldItem) null, new FieldStringData(sandbox),
                    FieldDataOperator.getParentOperator(), (FieldFormat) null);
        }

        /**
         * Builds a fresh CategoryEnumObject from the provider on every call and renders it with
         * describeCategory, so nothing is cached between calls.
         */
        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider dataProvider, Slot slot) {
            if (dataProvider instanceof ConfigItemDataProvider)
                return new FieldStringData(sandbox, describeCategory(new CategoryEnumObject(
                        (ConfigItemDataProvider) dataProvider, sandbox), sandbox));
            return new FieldStringData(sandbox, "");
        }

        /**
         * Maps a (typeId, subId) pair, plus the report category ids for reports, to display text;
         * any pair without a case, including the -1 defaults, returns an empty string. For types
         * 1, 2 and 3, subId is used directly as an index into FieldListProvider.providerNames, so
         * it must be a valid index there.
         */
        static public String describeCategory(CategoryEnumObject o, FieldSandbox sandbox) {
            switch (o.typeId) {
                case 3:
                case 1:
                case 2:
                    return FieldListProvider.providerNames[o.subId];
                case 23:
                    // Types 23 and 72 both describe through describeProviderId, so equal sub ids
                    // give equal text for the two types.
                    return FieldSandboxUtilities.describeProviderId(o.subId);
                case 25:
                    switch (o.subId) {
                        case 1:
                            return resourceBundle.getString("TemplateEmail");
                        case 2:
                            return resourceBundle.getString("BatchEmail");
                        case 3:
                            return resourceBundle.getString("TriggeredEmail");
                        default:
                            return "";
                    }
                case 28:
                    // A report that belongs to no category keeps reportCategoryIds null and shows
                    // as an empty string.
                    if (o.reportCategoryIds == null) {
                        return "";
                    } else {
                        String categoryList = new String();
                        // Category names can be resolved only through a Sandbox; with any other
                        // FieldSandbox the result is empty even when ids are present.
                        if (sandbox instanceof Sandbox) {
                            Sandbox s = (Sandbox) sandbox;
                            MasterReportList reportList = s.getMasterReportList();
                            Object[] cats = reportList.getCategories();
                            // Output follows the order of reportCategoryIds, not the order of the
                            // list's categories: ids [7, 3], with category 3 named A and category
                            // 7 named B, give "B; A". An id that matches no current category is
                            // left out, and the separator goes only before the second and later
                            // names.
                            for (Long cid : o.reportCategoryIds) {
                                for (int i = 0; i < cats.length; i++) {
                                    if (cats[i] instanceof MasterReport.ReportCategory) {
                                        MasterReport.ReportCategory cat = (MasterReport.ReportCategory) cats[i];
                                        if (cat.getInternalId() == cid) {
                                            if (!categoryList.isEmpty())
                                                categoryList += "; ";

                                            categoryList += cat.getName();
                                        }
                                    }
                                }
                            }
                        }
                        return categoryList;
                    }

                case 72:
                    return FieldSandboxUtilities.describeProviderId(o.subId);
                case 41:
                    return resourceBundle.getString("ResourceLog");
                case 42:
                    return resourceBundle.getString("CostLog");
                case 43:
                    return resourceBundle.getString("PlannerLog");
                case 44:
                    return resourceBundle.getString("UsersLog");
                case 117:
                    switch (o.subId) {
                        case 1:
                            return resourceBundle.getString("DocType");
                        case 2:
                            return resourceBundle.getString("IssueType");
                        case 3:
                            return resourceBundle.getString("ProjectType");
                        default:
                            return "";
                    }
                case 75:
                    switch (o.subId) {
                        case 1:
                            return resourceBundle.getString("ExtUICommand");
                        case 2:
                            return resourceBundle.getString("InProcessUICommand");
                        default:
                            return "";
                    }
                case 144:
                    // Role items store combinedIds() as their subId, and PermRolesSetupPlugin
                    // turns that value back into a label.
                    return PermRolesSetupPlugin.getRightLabel(o.subId);
                case 145:
                    // Workspace tab ids are narrowed to int in the constructor and widened back to
                    // long here, so a tab id outside the int range does not survive the round
                    // trip.
                    return Client.getWorkspaceTypeName((long) o.subId);
            }

            return "";
        }

        /**
         * Externalizable value that holds exactly what describeCategory needs. typeId and subId
         * start at -1, and reportCategoryIds is used only for reports (type 28) and stays null
         * when a report has no categories.
         */
        static class CategoryEnumObject implements Externalizable {

            public int typeId = -1;

            public int subId = -1;

            public ArrayList<Long> reportCategoryIds;

            /**
             * Required by Externalizable, which creates the object through this constructor and
             * then calls readExternal.
             */
            public CategoryEnumObject() {
            }

            /**
             * Used by parseValue to test candidate pairs; reportCategoryIds stays null.
             */
            public CategoryEnumObject(int typeId, int subId) {
                this.typeId = typeId;
                this.subId = subId;
            }

            /**
             * Derives the sub id from the item's concrete class or properties, according to the
             * provider's type. Types without a case, and items that match no inner branch, keep
             * subId at -1. For example, a CustomEmail whose isBatch() is true gets subId 2 and is
             * described as BatchEmail.
             */
            public CategoryEnumObject(ConfigItemDataProvider provider, FieldSandbox sandbox) {
                Object configItem = provider.configItem;
                int subId = -1;

                switch (ConfigItemDataProvider.getTypeId(provider)) {
                    case 3:
                    case 1:
                    case 2:
                        subId = ((Field) configItem).getProviderId();
                        break;
                    case 23:
                        subId = ((WorkFlowItem) configItem).getKind();
                        break;
                    case 25:
                        // Email items are told apart by class: an EmailNamedItem is 1, and a
                        // CustomEmail is 2 if batch or 3 otherwise; any other email object keeps
                        // -1.
                        if (configItem instanceof EmailNamedItem) {
                            subId = 1;
                        } else if (configItem instanceof CustomEmail) {
                            subId = ((CustomEmail) configItem).isBatch() ? 2 : 3;
                        }
                        break;
                    case 28:
                        // Reports take no subId. Instead, each category in the sandbox's master
                        // report list that the report has contributes its internal id, in list
                        // order. This branch casts the sandbox to Sandbox and every category
                        // element to ReportCategory, so both casts must hold for type 28.
                        MasterReport report = (MasterReport) configItem;

                        Sandbox s = (Sandbox) sandbox;
                        MasterReportList reportList = s.getMasterReportList();
                        // A null report list leaves reportCategoryIds null, which describeCategory
                        // shows as empty.
                        if (reportList != null) {
                            for (int i = 0; i < reportList.getCategories().length; i++) {
                                MasterReport.ReportCategory category = (MasterReport.ReportCategory) reportList.getCategories()[i];
                                if (report.hasCategory(category)) {
                                    // The list is created lazily, so a report in no category keeps
                                    // null rather than an empty list; this matches what
                                    // readExternal rebuilds from a count of zero.
                                    if (reportCategoryIds == null) {
                                        reportCategoryIds = new ArrayList<Long>();
                                    }
                                    reportCategoryIds.add(Long.valueOf(category.getInternalId()));
                                }

                            }
                        }
                        break;
                    case 72:
                        subId = ((TemplateSetup.TemplateMasterReport) configItem).getTemplateType();
                        break;
                    case 117:
                        // The checks run in this order and the first match wins: DocumentType
                        // gives 1, IssueType gives 2, and any other SettableType gives 3.
                        if (configItem instanceof DocumentType) {
                            subId = 1;
                        } else if (configItem instanceof IssueType) {
                            subId = 2;
                        } else if (configItem instanceof SettableType) {
                            subId = 3;
                        }
                        break;
                    case 75:
                        if (configItem instanceof ExternalCommandInfo)
                            subId = 1;
                        else if (configItem instanceof CustomCommandEventInfo)
                            subId = 2;
                        break;
                    case 144:
                        subId = ((PermRolesSetupItem.RoleItem) configItem).combinedIds();
                        break;
                    case 145:
                        // Narrowing cast of the tab id to int; describeCategory widens it back to
                        // long.
                        subId = (int) ((Workspace) configItem).getTabId();
                        break;
                }

                // typeId is set after the switch by reading the provider again, which gives the
                // same number the switch tested.
                this.typeId = ConfigItemDataProvider.getTypeId(provider);
                this.subId = subId;
            }

            /**
             * The stream layout is a version int (currently 0), then typeId, subId, a count, and
             * that many longs. A report in categories 5 and 9 writes 0, 28, -1, 2, 5, 9; a null
             * list writes a count of 0.
             */
            @Override
            public void writeExternal(ObjectOutput output) throws IOException {
                output.writeInt(0); // version
                output.writeInt(typeId);
                output.writeInt(subId);

                if (reportCategoryIds == null) {
                    output.writeInt(0);
                } else {
                    output.writeInt(reportCategoryIds.size());
                    for (Long id : reportCategoryIds)
                        output.writeLong(id);
                }

            }

            @Override
            public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
                // Reads the fields in exactly the order writeExternal writes them; the version int
                // is read and discarded.
                input.readInt(); // version
                typeId = input.readInt();
                subId = input.readInt();

                int count = input.readInt();
                // A count of zero or less leaves reportCategoryIds as it was (null on a newly
                // constructed object), so an empty list and a null list both come back as null.
                if (count > 0) {
                    reportCategoryIds = new ArrayList<Long>();
                    while (count > 0) {
                        reportCategoryIds.add(Long.valueOf(input.readLong()));
                        count--;
                    }
                }
            }
        }

        /**
         * Brute-force inverse of describeCategory. It first tries every typeId from 0 to 147
         * except 28, each with every subId from 0 to 33, and returns the first pair whose
         * description equals the input exactly. Pairs without a case describe as an empty string,
         * so an empty input matches the very first pair, (0, 0). Shared labels resolve to the
         * lower type, e.g. text from describeProviderId comes back as type 23, never 72.
         */
        @Override
        public Object parseValue(FieldSandbox sandbox, String input) {
            Object reportsGuess = null;
            // try every type and sub id...
            for (int i = 0; i < 148; ++i) {
                // first, try not to parse a report list for each id
                if (i == 28)
                    continue;
                for (int j = 0; j < 34; ++j) {
                    CategoryEnumObject obj = new CategoryEnumObject(i, j);
                    String testName = describeCategory(obj, sandbox);
                    if (testName != null && testName.equals(input))
                        return obj;
                }
            }

            // failing that, try splitting in to multiple report categories
            CategoryEnumObject reportsObj = null;
            // Otherwise the text is treated as report category names joined by "; ", the separator
            // describeCategory writes. Each piece must equal some category name exactly, or the
            // whole parse returns null. For "Finance; Ops" the result is type 28 with subId -1,
            // holding the ids of those two categories in that order.
            String[] splitNames = input.split("; ");
            for (int i = 0; i < splitNames.length; ++i) {
                String testName = splitNames[i];

                boolean found = false;
                // The sandbox is cast to Sandbox, and the category list is fetched again for each
                // name.
                Object[] cats = ((Sandbox) sandbox).getMasterReportList().getCategories();
                for (Object testCat : cats) {
                    if (testCat instanceof MasterReport.ReportCategory
                            && testName.equals(((MasterReport.ReportCategory) testCat).getName())) {
                        if (reportsObj == null) {
                            reportsObj = new CategoryEnumObject(28, -1);
                            reportsObj.reportCategoryIds = new ArrayList<Long>();
                        }
                        reportsObj.reportCategoryIds.add(Long.valueOf(((MasterReport.ReportCategory) testCat)
                                .getInternalId()));
                        found = true;
                        // Stops at the first category with the name, so if two categories share a
                        // name only the earlier one's id is recorded.
                        break;
                    }
                }

                if (!found)
                    return null;
            }

            return reportsObj;

        }

        /**
         * Any value that is not a CategoryEnumObject, including null, formats as null rather than
         * as an empty string.
         */
        @Override
        public String formatValue(FieldSandbox sandbox, Object data) {
            if (data instanceof CategoryEnumObject) {
                return describeCategory((CategoryEnumObject) data, sandbox);
            }
            return null;
        }
    }

    /**
     * Column listing the names of the solution bundles that contain the item.
     */
    public static class CollectionField extends DefaultField {
        public CollectionField() {
            super();
        }

        public CollectionField(Sandbox sandbox) {
            super(31, 8, 1, resourceBundle, "Collection", (XMLFieldItem) null, new FieldStringData(sandbox),
                    FieldDataOperator.getParentOperator(), (FieldFormat) null);
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider dataProvider, Slot slot) {
            if (dataProvider instanceof ConfigItemDataProvider)
                return new FieldStringData(sandbox, describeBundles((ConfigItemDataProvider) dataProvider, sandbox));
            return new FieldStringData(sandbox, "");
        }

        /**
         * Asks the sandbox for the bundles that hold configItem, passing -1 as the second
         * argument, and joins their names with "; " in the order returned. Bundles X and Y give
         * "X; Y", and no bundles give an empty string. The sandbox must be a Sandbox.
         */
        static private String describeBundles(ConfigItemDataProvider provider, FieldSandbox sandbox) {
            SolutionBundle[] bundles = ((Sandbox) sandbox).getSolutionBundles(provider.configItem, -1);
            String str = "";
            for (int i = 0; i < bundles.length; ++i) {
                if (i != 0)
                    str += "; ";
                str += bundles[i].getName();
            }
            return str;
        }
    }

    /**
     * Column with the item's free-text description, taken from whichever accessor its type offers.
     */
    public static class DescriptionField extends DefaultField {
        public DescriptionField() {
            super();
        }

        public DescriptionField(Sandbox sandbox) {
            super(31, 2, 1, resourceBundle, "Description", (XMLFieldItem) null,
                    new FieldStringData(sandbox), FieldDataOperator.getParentOperator(), (FieldFormat) null);
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider dataProvider, Slot slot) {
            if (dataProvider instanceof ConfigItemDataProvider)
                return new FieldStringData(sandbox, getDescription((ConfigItemDataProvider) dataProvider));
            return new FieldStringData(sandbox, "");
        }

        /**
         * Types not listed, and a type-3 item that is not a UserField, give an empty string; type
         * 3 breaks out of the switch so that it reaches the final return. Types 28 and 72 share
         * one branch, which casts both kinds of item to MasterReport.
         */
        private static String getDescription(ConfigItemDataProvider provider) {
            Object configItem = provider.configItem;
            switch (ConfigItemDataProvider.getTypeId(provider)) {
                case 1:
                case 2:
                    return ((ExpressionField) configItem).getTooltip();
                case 3:
                    if (configItem instanceof UserField)
                        return ((UserField) configItem).getTooltip();
                    break;
                case 23:
                    // Workflow items take their description from their form node, not from the
                    // item itself.
                    return ((WorkFlowItem) configItem).getFormNode().getDescription();
                case 28:
                case 72:
                    return ((MasterReport) configItem).getDescription();
                case 145:
                    return ((Workspace) configItem).getDescription();
                case 147:
                    return ((UserRoleObject) configItem).getDescription();
            }
            return "";
        }
    }

    public static class EmailEventField extends DefaultField {
        public EmailEventField() {
            super();
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider dataProvider, Slot slot) {
            if (dataProvider instanceof ConfigItemDataProvider)
                return new FieldStringData(sandbox, getEventText((ConfigItemDataProvider) dataProvider));
            return new FieldStringData(sandbox, "");
        }

        private static String getEventText(ConfigItemDataProvider provider) {
            Object configItem = provider.configItem;
            switch (ConfigItemDataProvider.getTypeId(provider)) {
                default:
                    return "";
            }
        }

    }

    /**
     * Column naming a field's data type. For display it reads the field's flags and field data,
     * while its enum side uses a separate 0 to 20 index defined by dataTypeLabel and
     * dataTypeIndex.
     */
    public static class FieldDataTypeField extends DefaultField implements FieldStringData.EnumValueProvider {
        public FieldDataTypeField() {
            super();
        }

        public FieldDataTypeField(Sandbox sandbox) {
            super(31, 5, 1, resourceBundle, "FieldDataType", (XMLFieldItem) null, new FieldStringData(
                    sandbox), FieldDataOperator.getParentOperator(), (FieldFormat) null);
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider dataProvider, Slot slot) {
            if (dataProvider instanceof ConfigItemDataProvider)
                return new FieldStringData(sandbox, getDataTypeName((ConfigItemDataProvider) dataProvider));
            return new FieldStringData(sandbox, "");
        }

        /**
         * Only fields (types 1 to 3) have a data type. Flags are checked in a fixed order, so a
         * field that carries both 256 and 512 reports the URL label. If no flag matches, the text
         * comes from the field data itself.
         */
        private static String getDataTypeName(ConfigItemDataProvider provider) {
            Object configItem = provider.configItem;
            switch (ConfigItemDataProvider.getTypeId(provider)) {
                case 1:
                case 2:
                case 3:
                    Field fd = ((Field) configItem);
                    if (fd.hasFlags(256))
                        return FieldDefinitionGrid.bundle.getString("URL");
                    if (fd.hasFlags(Integer.MIN_VALUE))
                        return FieldDefinitionGrid.bundle.getString("Rich_Text");
                    if (fd.hasFlags(512))
                        return FieldDefinitionGrid.bundle.getString("User");
                    if (fd.hasFlags(2048))
                        return FieldDefinitionGrid.bundle.getString("Resource");
                    if (fd.hasFlags(16384))
                        return FieldDefinitionGrid.bundle.getString("Organization");
                    // When getDataType returns 12, the field data is cast to FieldListData, and
                    // the name shown is the text of its list item rather than the data object's
                    // own text.
                    if (fd.getDataType() == 12) { // get the list item
                        ((FieldListData) fd.getFieldData()).getListItem().getText();
                        return ((FieldListData) fd.getFieldData()).getListItem().getText();
                    }
                    return fd.getFieldData().getText();
            }
            return "";
        }

        /**
         * Maps an index to a label for the enum side. Indexes 0 to 4 reuse the same
         * FieldDefinitionGrid labels as the flag checks, index 15 is the untranslated word
         * reference, and anything outside 0 to 20 gives an empty string. It must stay in step with
         * dataTypeIndex.
         */
        public static String dataTypeLabel(int dataType) {
            switch (dataType) {
                case 0:
                    return FieldDefinitionGrid.bundle.getString("URL");
                case 1:
                    return FieldDefinitionGrid.bundle.getString("Rich_Text");
                case 2:
                    return FieldDefinitionGrid.bundle.getString("User");
                case 3:
                    return FieldDefinitionGrid.bundle.getString("Resource");
                case 4:
                    return FieldDefinitionGrid.bundle.getString("Organization");
                case 5:
                    return FieldBooleanData.resourceBundle.getString("yes_no");
                case 6:
                    return FieldCostPerUnitData.bundle.getString("cost_per_unit");
                case 7:
                    return FieldCostRateData.resources.getString("cost_rate");
                case 8:
                    return FieldDateData.bundle.getString("date");
                case 9:
                    return FieldDoubleData.resourceBundle.getString("decimal");
                case 10:
                    return FieldDurationData.bundle.getString("duration");
                case 11:
                    return FieldEffortData.bundle.getString("effort");
                case 12:
                    return FieldIntegerData.resourceBundle.getString("integer");
                case 13:
                    return FieldObjectData.resourceBundle.getString("typestring");
                case 14:
                    return FieldRateData.resourceBundle.getString("effort_rate");
                case 15:
                    return "reference";
                case 16:
                    return FieldStringData.resourceBundle.getString("string");
                case 17:
                    return FieldTimeData.resourceBundle.getString("time");
                case 18:
                    return FieldUnitRateData.resourceBundle.getString("unit_rate");
                case 19:
                    return FieldWorkLimitData.resourceBundle.getString("limit");
                case 20:
                    return ReportEditBubbleDlg.strings.getString("GraphableDataName");
                default:
                    return "";
            }
        }

        /**
         * Reverse of dataTypeLabel. It tests labels in index order and returns the first match, so
         * if two bundles ever produced the same text the lower index would win; unknown text gives
         * -1. name must not be null, because the reference test calls name.equals.
         */
        public static int dataTypeIndex(String name) {

            if (FieldDefinitionGrid.bundle.getString("URL").equals(name))
                return 0;
            if (FieldDefinitionGrid.bundle.getString("Rich_Text").equals(name))
                return 1;
            if (FieldDefinitionGrid.bundle.getString("User").equals(name))
                return 2;
            if (FieldDefinitionGrid.bundle.getString("Resource").equals(name))
                return 3;
            if (FieldDefinitionGrid.bundle.getString("Organization").equals(name))
                return 4;
            if (FieldBooleanData.resourceBundle.getString("yes_no").equals(name))
                return 5;
            if (FieldCostPerUnitData.bundle.getString("cost_per_unit").equals(name))
                return 6;
            if (FieldCostRateData.resources.getString("cost_rate").equals(name))
                return 7;
            if (FieldDateData.bundle.getString("date").equals(name))
                return 8;
            if (FieldDoubleData.resourceBundle.getString("decimal").equals(name))
                return 9;
            if (FieldDurationData.bundle.getString("duration").equals(name))
                return 10;
            if (FieldEffortData.bundle.getString("effort").equals(name))
                return 11;
            if (FieldIntegerData.resourceBundle.getString("integer").equals(name))
                return 12;
            if (FieldObjectData.resourceBundle.getString("typestring").equals(name))
                return 13;
            if (FieldRateData.resourceBundle.getString("effort_rate").equals(name))
                return 14;
            if (name.equals("reference"))
                return 15;
            if (FieldStringData.resourceBundle.getString("string").equals(name))
                return 16;
            if (FieldTimeData.resourceBundle.getString("time").equals(name))
                return 17;
            if (FieldUnitRateData.resourceBundle.getString("unit_rate").equals(name))
                return 18;
            if (FieldWorkLimitData.resourceBundle.getString("limit").equals(name))
                return 19;
            if (ReportEditBubbleDlg.strings.getString("GraphableDataName").equals(name))
                return 20;
            return -1;
        }

        @Override
        public Object parseValue(FieldSandbox sandbox, String input) {
            // Unknown text parses to Integer -1, not null, and -1 formats back to an empty string.
            return dataTypeIndex(input);
        }

        @Override
        public String formatValue(FieldSandbox sandbox, Object data) {
            if (data instanceof Integer) {
                return dataTypeLabel(((Integer) data).intValue());
            }
            return null;
        }

    }

    /**
     * Column showing the distribution name of a field; its values are kept as indexes into
     * FieldDefinitionGrid.getDistributionNames().
     */
    public static class FieldKindField extends DefaultField implements FieldStringData.EnumValueProvider {
        public FieldKindField() {
            super();
        }

        public FieldKindField(Sandbox sandbox) {
            super(31, 4, 1, resourceBundle, "FieldKind", (XMLFieldItem) null, new FieldStringData(sandbox),
                    FieldDataOperator.getParentOperator(), (FieldFormat) null);
        }

        /**
         * Only types 1 to 3 whose item really is a Field get a name; every other item gives an
         * empty string.
         */
        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider dataProvider, Slot slot) {
            String str = "";
            if (dataProvider instanceof ConfigItemDataProvider) {
                Object configItem = ((ConfigItemDataProvider) dataProvider).configItem;
                switch (ConfigItemDataProvider.getTypeId((ConfigItemDataProvider) dataProvider)) {
                    case 1:
                    case 2:
                    case 3:
                        if (configItem instanceof Field) {
                            str = FieldDefinitionGrid.getFieldDistributionName((Field) configItem);
                        }
                }
            }
            return new FieldStringData(sandbox, str);
        }

        /**
         * Range-checks the index before the lookup, so -1 from parseValue, or any out-of-range
         * index, formats as an empty string instead of throwing.
         */
        private static String kindName2(int index) {
            if (index < 0 || index >= FieldDefinitionGrid.getDistributionNames().length)
                return "";
            return FieldDefinitionGrid.getDistributionNames()[index];
        }

        /**
         * Linear search over the distribution names: the first exact match wins, and no match
         * yields -1, which formatValue turns back into an empty string.
         */
        @Override
        public Object parseValue(FieldSandbox sandbox, String input) {
            for (int i = 0; i < FieldDefinitionGrid.getDistributionNames().length; ++i) {
                if (input.equals(FieldDefinitionGrid.getDistributionNames()[i])) {
                    return Integer.valueOf(i);
                }
            }
            return Integer.valueOf(-1);
        }

        @Override
        public String formatValue(FieldSandbox sandbox, Object data) {
            if (data instanceof Integer) {
                return kindName2(((Integer) data).intValue());
            }
            return null;
        }
    }

    /**
     * Column with the expression text, filled only for expression fields (type 1); filter fields
     * and plain fields show an empty string.
     */
    public static class FormulaTextField extends DefaultField {
        public FormulaTextField() {
            super();
        }

        public FormulaTextField(Sandbox sandbox) {
            super(31, 7, 1, resourceBundle, "FormulaText", (XMLFieldItem) null, new FieldStringData(
                    sandbox), FieldDataOperator.getParentOperator(), (FieldFormat) null);
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider dataProvider, Slot slot) {
            if (dataProvider instanceof ConfigItemDataProvider)
                return new FieldStringData(sandbox, getFormulaText((ConfigItemDataProvider) dataProvider, sandbox));
            return new FieldStringData(sandbox, "");

        }

        /**
         * The sandbox is passed on to getExpressionText; every type other than 1 falls through to
         * an empty string.
         */
        private static String getFormulaText(ConfigItemDataProvider provider, FieldSandbox sandbox) {
            Object configItem = provider.configItem;
            switch (ConfigItemDataProvider.getTypeId(provider)) {
                case 1:
                    return ((ExpressionField) configItem).getExpressionText(sandbox);
            }
            return "";
        }
    }

    /**
     * Column with the item's display name, found in three steps: a NamedItem's own name, a fixed
     * title for known ObjectTag ids, or else toString() of the item.
     */
    public static class NameField extends DefaultField {
        public NameField() {
            super();
        }

        public NameField(Sandbox sandbox) {
            super(31, 0, 1, resourceBundle, "Name", (XMLFieldItem) null, new FieldStringData(sandbox),
                    FieldDataOperator.getParentOperator(), (FieldFormat) null);
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider dataProvider, Slot slot) {
            if (dataProvider instanceof ConfigItemDataProvider) {
                Object configItem = ((ConfigItemDataProvider) dataProvider).configItem;
                if (configItem instanceof NamedItem) {
                    return new FieldStringData(sandbox, ((NamedItem) configItem).getName());
                } else if (configItem instanceof ConfigItems.ObjectTag) {
                    // ObjectTag items carry no name, so the tag id (which the constructor stored
                    // as typeId) picks a plugin title or message. These are the same texts
                    // TypeField.typeLabel gives for the same ids. Unknown tag ids fall back to
                    // toString().
                    switch (ConfigItemDataProvider.getTypeId((ConfigItemDataProvider) dataProvider)) {
                        case 22:
                            return new FieldStringData(sandbox, TimeTrackingPanel.title);
                        case 24:
                            return new FieldStringData(sandbox, CurrencySetup.title);
                        case 27:
                            return new FieldStringData(sandbox, RbsFormatPlugin.title);
                        case 33:
                            return new FieldStringData(sandbox, CollaborationSetupPlugin.title);
                        case 34:
                            return new FieldStringData(sandbox, TimeScalePlugin.title);
                        case 47:
                            return new FieldStringData(sandbox, AssignmentOptionsPlugin.title);
                        case 73:
                            return new FieldStringData(sandbox, ConfigItems.messages.getString("Resource_Leveling"));
                        case 74:
                            return new FieldStringData(sandbox, ConfigItems.messages.getString("Pooled_Risk"));
                        case 85:
                            return new FieldStringData(sandbox, ConfigItems.messages.getString("Over_Alloc"));
                        case 116:
                            return new FieldStringData(sandbox, SecurityPlugin.title);
                        default:
                            return new FieldStringData(sandbox, configItem.toString());
                    }
                }

                // Reached for non-null items that are neither NamedItem nor ObjectTag; a null
                // configItem gives an empty string.
                if (configItem != null)
                    return new FieldStringData(sandbox, configItem.toString());
            }
            return new FieldStringData(sandbox, "");
        }
    }

    /**
     * Column showing the label of the item's type; its value side is the integer typeId itself.
     */
    public static class TypeField extends DefaultField implements FieldStringData.EnumValueProvider {
        public TypeField() {
            super();
        }

        public TypeField(Sandbox sandbox) {
            super(31, 1, 1, resourceBundle, "Type", (XMLFieldItem) null, new FieldStringData(sandbox),
                    FieldDataOperator.getParentOperator(), (FieldFormat) null);
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider dataProvider, Slot slot) {
            if (dataProvider instanceof ConfigItemDataProvider)
                return new FieldStringData(sandbox, getTypeName((ConfigItemDataProvider) dataProvider));
            return new FieldStringData(sandbox, "");
        }

        public static String getTypeName(ConfigItemDataProvider provider) {
            return typeLabel(ConfigItemDataProvider.getTypeId(provider));
        }

        /**
         * Ids 41 to 44, the four log preference kinds, share the Log label, so typeIndex maps that
         * label back to 41 only. An id with no case produces a diagnostic string containing the
         * number, e.g. 0 gives **UNMAPPED CONFIG ITEM TYPE 0, never an empty string.
         */
        public static String typeLabel(int id) {
            switch (id) {
                case 3:
                    return resourceBundle.getString("Field");
                case 1:
                    return resourceBundle.getString("ExpressionField");
                case 2:
                    return resourceBundle.getString("FilterField");
                case 23:
                    return resourceBundle.getString("WorkFlow");
                case 25:
                    return resourceBundle.getString("Email");
                case 28:
                    return resourceBundle.getString("Report");
                case 72:
                    return resourceBundle.getString("Form");
                case 26:
                    return resourceBundle.getString("PortFilter");
                case 128:
                    return resourceBundle.getString("CorpPref");
                case 7:
                    return resourceBundle.getString("Pref");
                case 45:
                    return resourceBundle.getString("FiscalPeriod");
                case 41:
                case 42:
                case 43:
                case 44:
                    return resourceBundle.getString("Log");
                case 52:
                    return resourceBundle.getString("ViewDef");
                case 51:
                    return resourceBundle.getString("InterLinkMap");
                case 40:
                    return resourceBundle.getString("ExportScenario");
                case 46:
                    return resourceBundle.getString("DefaultPerms");
                case 35:
                    return resourceBundle.getString("TableLookupDef");
                case 50:
                    return resourceBundle.getString("StaticReport");
                case 75:
                    return resourceBundle.getString("UICommand");
                case 118:
                    return resourceBundle.getString("ValRule");
                case 88:
                    return resourceBundle.getString("Icon");
                case 89:
                    return resourceBundle.getString("FieldACL");
                case 90:
                    return resourceBundle.getString("FieldSet");
                case 91:
                    return resourceBundle.getString("PickList");
                case 127:
                    return resourceBundle.getString("StyleSheet");
                case 55:
                    return resourceBundle.getString("SchedJob");
                case 92:
                    return resourceBundle.getString("AliasMap");
                case 140:
                    return resourceBundle.getString("Calendar");
                case 143:
                    return resourceBundle.getString("RptCat");
                case 147:
                    return resourceBundle.getString("UserRole");
                case 145:
                    return resourceBundle.getString("Workspace");
                case 141:
                    return resourceBundle.getString("CostItemCategory");
                case 142:
                    return resourceBundle.getString("CostItemUnitGroup");
                case 144:
                    return resourceBundle.getString("PermRole");
                case 117:
                    return resourceBundle.getString("Type");
                case 22:
                    return TimeTrackingPanel.title;
                case 24:
                    return CurrencySetup.title;
                case 27:
                    return RbsFormatPlugin.title;
                case 33:
                    return CollaborationSetupPlugin.title;
                case 34:
                    return TimeScalePlugin.title;
                case 47:
                    return AssignmentOptionsPlugin.title;
                case 73:
                    return ConfigItems.messages.getString("Resource_Leveling");
                case 74:
                    return ConfigItems.messages.getString("Pooled_Risk");
                case 85:
                    return ConfigItems.messages.getString("Over_Alloc");
                case 116:
                    return SecurityPlugin.title;
            }
            return "**UNMAPPED CONFIG ITEM TYPE " + id;
        }

        /**
         * Unlike the other enum fields, unknown text parses to null rather than to -1.
         */
        @Override
        public Object parseValue(FieldSandbox sandbox, String input) {
            // we don't actually use the sandbox
            int typeIndex = typeIndex(input);
            if (typeIndex != -1) {
                return typeIndex;
            } else {
                return null;
            }
        }

        /**
         * Scans ids 0 to 148 inclusive and returns the first whose label equals the input, so for
         * shared labels the lowest id wins. Typing the diagnostic text back in, such as **UNMAPPED
         * CONFIG ITEM TYPE 5, parses to 5; a null input matches nothing and gives -1.
         */
        public static int typeIndex(String input) {
            for (int i = 0; i <= 148; ++i) {
                if (typeLabel(i).equals(input))
                    return i;
            }
            return -1;
        }

        @Override
        public String formatValue(FieldSandbox sandbox, Object data) {
            if (data instanceof Integer) {
                return typeLabel(((Integer) data).intValue());
            }
            return null;
        }

    }

    /**
     * Leaves configItem null and typeId 0, which every lookup treats as a type with no case.
     */
    public ConfigItemDataProvider() {
    }

    /**
     * The first instanceof that matches decides typeId, so the order of the branches is part of
     * the behaviour. An item that is both a FilterField and a Field gets 2, not 3, and a
     * ReportCategory that was also a MasterReport would get 143. Items that match no branch keep
     * typeId 0.
     */
    public ConfigItemDataProvider(Object item) {
        configItem = item;
        if (item instanceof WorkSchedule) {
            typeId = 140;
        } else if (item instanceof CorporatePreferenceSet) {
            typeId = 128;
        } else if (item instanceof CostCategory) {
            typeId = 141;
        } else if (item instanceof DefaultUnitGroup) {
            typeId = 142;
        } else if (item instanceof ViewDefinition) {
            typeId = 52;
        } else if (item instanceof CustomEmail) {
            typeId = 25;
        } else if (item instanceof EmailNamedItem) {
            typeId = 25;
        } else if (item instanceof FilterField) {
            typeId = 2;
        } else if (item instanceof ExpressionField) {
            typeId = 1;
        } else if (item instanceof Field) {
            typeId = 3;
        } else if (item instanceof RangedStatusIconMap) {
            typeId = 88;
        } else if (item instanceof FieldACL) {
            typeId = 89;
        } else if (item instanceof NamedPickList) {
            typeId = 91;
        } else if (item instanceof BasicPickList) {
            typeId = 91;
        } else if (item instanceof AliasMapList.AliasMap) {
            typeId = 92;
        } else if (item instanceof FieldSetList.FieldSet) {
            typeId = 90;
        } else if (item instanceof FiscalTimeScale) {
            typeId = 45;
        } else if (item instanceof TemplateSetup.TemplateMasterReport) {
            typeId = 72;
        } else if (item instanceof InterLink.Map) {
            typeId = 51;
        } else if (item instanceof LogPreference) {
            // A LogPreference whose getType() is outside 0 to 3 keeps typeId 0. getType() 1 maps
            // to 43 and 2 maps to 42, so the ids do not follow the order of the log types.
            switch (((LogPreference) item).getType()) {
                case 0:
                    typeId = 41;
                    break;
                case 1:
                    typeId = 43;
                    break;
                case 2:
                    typeId = 42;
                    break;
                case 3:
                    typeId = 44;
                    break;
                default:
                    break;
            }
        } else if (item instanceof PermRolesSetupItem.RoleItem) {
            typeId = 144;
        } else if (item instanceof Portfolio) {
            typeId = 26;
        } else if (item instanceof DefaultPreferenceItem) {
            typeId = 7;
        } else if (item instanceof ProjectValidationRule) {
            typeId = 118;
        } else if (item instanceof MasterReport.ReportCategory) {
            typeId = 143;
        } else if (item instanceof MasterReport) {
            typeId = 28;
        } else if (item instanceof ServletJobDefinition) {
            typeId = 55;
        } else if (item instanceof CannedReportObject.CFG) {
            typeId = 50;
        } else if (item instanceof StyleSheet) {
            typeId = 127;
        } else if (item instanceof MatrixLookup) {
            typeId = 35;
        } else if (item instanceof SettableType) {
            typeId = 117;
        } else if (item instanceof UICommandInfo) {
            typeId = 75;
        } else if (item instanceof WorkFlowItem) {
            typeId = 23;
        } else if (item instanceof ExportScenario) {
            typeId = 40;
        } else if (item instanceof UserRoleObject) {
            typeId = 147;
        } else if (item instanceof Workspace) {
            typeId = 145;
        } else if (item instanceof ConfigItems.ObjectTag) {
            // ObjectTag items supply their own type id through tagId; this is how ids such as 22
            // or 116 reach NameField and typeLabel.
            typeId = ((ConfigItems.ObjectTag) item).tagId;
        } else if (item instanceof NamedACL) {
            typeId = 46;
        }
    }

    /**
     * Equals the 31 passed as the first argument in the sandbox constructors of the nested field
     * classes.
     */
    @Override
    public int getFieldDataProviderId() {
        return 31;
    }

    /**
     * No user data block is offered, so callers get null.
     */
    @Override
    public UserDataBlock getUserDataBlock() {
        return null;
    }

    @Override
    public FieldListProvider getFieldListProvider(FieldSandbox fieldSandbox) {
        // The sandbox must be a Sandbox; the field list provider comes from the sandbox, not from
        // the wrapped item.
        Sandbox sandbox = (Sandbox) fieldSandbox;
        return sandbox.getFieldListProvider();
    }

    @Override
    public ExtIterator getSummaryIterator() {
        // No summary iterator is offered, so callers get null.
        return null;
    }

    /**
     * Each covered type returns the wrapped object's own id through the matching cast; types 1 to
     * 3 use getFieldId instead of getInternalId. Types not listed, and email items that are not
     * EmailNamedItem, return -1, because case 25 breaks out to the final return.
     */
    @Override
    public long getInternalId() {
        switch (typeId) {
            case 3:
                return ((Field) configItem).getFieldId();
            case 1:
                return ((Field) configItem).getFieldId();
            case 2:
                return ((Field) configItem).getFieldId();
            case 23:
                return ((WorkFlowItem) configItem).getInternalId();
            case 25:
                if (configItem instanceof EmailNamedItem)
                    return ((EmailNamedItem) configItem).getInternalId();
                else
                    break;
            case 28:
                return ((MasterReport) configItem).getInternalId();
            case 72:
                return ((TemplateSetup.TemplateMasterReport) configItem).getInternalId();
            case 52:
                return ((ViewDefinition) configItem).getInternalId();
            case 51:
                return ((InterLink.Map) configItem).getInternalId();
            case 75:
                return ((UICommandInfo) configItem).getInternalId();
            case 90:
                return ((FieldSetList.FieldSet) configItem).getInternalId();
            case 7:
                return ((DefaultPreferenceItem) configItem).getInternalId();
            case 128:
                return ((CorporatePreferenceSet) configItem).getInternalId();
            case 41:
            case 42:
            case 43:
            case 44:
                return ((LogPreference) configItem).getInternalId();
            case 35:
                return ((MatrixLookup) configItem).getInternalId();
            case 45:
                return ((FiscalTimeScale) configItem).getInternalId();
            case 127:
                return ((StyleSheet) configItem).getInternalId();
            case 26:
                return ((Portfolio) configItem).getInternalId();
            case 140:
                return ((WorkSchedule) configItem).getInternalId();
            case 118:
                return ((ProjectValidationRule) configItem).getInternalId();
            case 141:
                return ((CostCategory) configItem).getInternalId();
            case 142:
                return ((DefaultUnitGroup) configItem).getInternalId();
            case 147:
                return ((UserRoleObject) configItem).getInternalId();
            case 117:
                return ((SettableType) configItem).getInternalId();
            case 145:
                return ((Workspace) configItem).getInternalId();
            case 50:
                return ((CannedReportObject.CFG) configItem).getInternalId();
        }
        return (-1);
    }

    @Override
    public boolean isUndoable() {
        // Always reports false, so the field engine gets no undo support from this provider.
        return false;

    }

    /**
     * Returns the same object as the public configItem field.
     */
    public Object getConfigItem() {
        return configItem;
    }

    @Override
    public FieldDataProviderProvider getFDPHolder(Sandbox sandbox) {
        // The provider is its own holder, and getFieldDataProvider returns the same instance, so
        // both lookups resolve to this object.
        return this;
    }

    @Override
    public FieldDataProvider getFieldDataProvider() {
        return this;
    }

    /**
     * Static accessor through which the nested field classes read typeId; the instance passed must
     * not be null.
     */
    public static int getTypeId(ConfigItemDataProvider instance) {
        return instance.typeId;
    }

}
