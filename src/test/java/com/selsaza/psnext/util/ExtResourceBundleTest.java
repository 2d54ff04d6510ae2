package com.selsaza.psnext.util;

import static org.junit.Assert.*;

import com.selsaza.psnext.framework.AccessBundleObject;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.StaticContainer;

import java.io.File;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.ResourceBundle;

import org.junit.Test;

/** The bundles the code loads by base name are found, and hold the keys their users ask. */
public class ExtResourceBundleTest
{
	static final String[] BASES = {
		"api.TableLookupDefinition", "api.TableLookupIdentifiers", "collaboration.CollaborationGrid",
		"collaboration.SampleForumPost", "collaboration.SampleIssue",
		"collaboration.actions.CollabActionStrings", "fieldengine.FieldRateData", "framework.AccessPanel",
		"framework.EmailContentsPanel", "framework.FieldSortMenuAugmentor",
		"framework.OrganizedPODefinitionView", "framework.UserOptionsActiveItemListPlugin",
		"graph.BarStylePanel", "mail.SampleBatchIssueSum", "projectplanner.AssignmentGrid",
		"reports.DefaultReports", "reports.ReportInputGrid", "reports.SwimlaneGrid",
		"reports.SwimlaneObjectEditDlg", "resourcemgr.JobClassTreeOptionsPanel",
		"setup.CategoryTreeDefinitionPlugin", "setup.CustomEmailDlg", "setup.DefineFieldsPreferenceDialog",
		"setup.LocalizableItemsDialog", "setup.StatusIconListDialog", "setup.TimeScalePlugin",
		"setup.TypePlugin", "spreadsheet.GridFontEditPanel", "spreadsheet.GridSortModel" };

	@Test
	public void everyLoadedBaseNameHasItsEnglishClass()
	{
		for (String base : BASES)
		{
			ResourceBundle rb = ExtResourceBundle.loadBundleFor(base, "en", true);
			assertFalse(base, rb instanceof ExtResourceBundle.MissingResourceBundle);
			assertTrue(base, rb.getKeys().hasMoreElements());
		}
	}

	@Test
	public void keysAskedByTheirUsersAreThere()
	{
		ResourceBundle actions = ExtResourceBundle.forBaseName("collaboration.actions.CollabActionStrings");
		assertEquals("Check Out", actions.getString("Check_Out"));
		assertEquals("Filter", actions.getString("Filter"));
		ResourceBundle grid = ExtResourceBundle.forBaseName("collaboration.CollaborationGrid");
		assertEquals("Sort by Title", MessageFormat.format(grid.getString("Sort_by_"), "Title"));
		ResourceBundle rate = ExtResourceBundle.forBaseName("fieldengine.FieldRateData");
		assertFalse(rate.getString("effort_rate").startsWith("^"));
		ResourceBundle gantt = ExtResourceBundle.forBaseName("projectplanner.GanttEditPanel");
		assertEquals("Today line", gantt.getString("Today_line"));
		assertEquals("Links", gantt.getString("Links"));
		// the configuration import's options (alias maps, a collection's title)
		ResourceBundle cfg = ExtResourceBundle.forBaseName("util.ConfigImportDialog");
		assertEquals("Skip: keep the existing map", cfg.getString("am_skip"));
		assertEquals("Collection Sales", MessageFormat.format(cfg.getString("OptionTitle_Solution"), "Sales"));
		// a time rule's span field shows this text for a day or a year, and the dialog's OK reads it as the span
		ResourceBundle rules = ExtResourceBundle.forBaseName("setup.MinMaxTimeRulesDialog");
		assertEquals(1, Integer.parseInt(rules.getString("single_char_1")));
		// the user pickers (workflow responsibles, permissions) group the generic users of each kind under its name
		ResourceBundle access = ExtResourceBundle.forBaseName("framework.AddAccessDialog");
		assertEquals("Issue Generic Users", MessageFormat.format(access.getString("Generic_Users_Node"), "Issue"));
		// Forms > Rename Tab's prompt (TemplateSetup.renameTab) names the tab
		ResourceBundle forms = ExtResourceBundle.forBaseName("setup.TemplateSetup");
		assertEquals("New name for the tab \"Project\":", MessageFormat.format(forms.getString("Rename_tab_Prompt"), "Project"));
	}

	/**
	 * Every rights page marks the letter of each right ('&' where the key has '_'): its check box
	 * has its mnemonic and the Access column shows the letter ("R_ead_Contracts" is "R&ead Contracts").
	 */
	@Test
	public void everyRightsPageShowsTheLettersOfItsRights()
	{
		StaticContainer.createExclusiveContainer();
		try
		{
			String[] pages = { "AccessCostBundle", "AccessOrgDocBundle", "AccessOrgIssueBundle",
				"AccessOrgSetupBundle", "AccessProjectBundle", "AccessProjectWPBundle", "AccessUserBundle",
				"AccessResourceBundle", "AccessReportBundle", "AccessStaticReportBundle", "AccessFieldBundle",
				"AccessFormTabBundle", "AccessViewDefBundle", "AccessCollabDocWFBundle",
				"AccessCollabIssueWFBundle", "AccessPortfolioFolderBundle", "AccessResponsibleWFBundle",
				"AccessTypesBundle" };
			for (String page : pages)
				for (Object o : AccessControlManager.forName(page).bundleObjects.values())
				{
					AccessBundleObject right = (AccessBundleObject) o;
					// the project's document and issue rights are named by their placeholders (Doc1 name ...)
					if (!right.bundleKey.matches("(Doc|Issue)\\d_name"))
						assertTrue(page + "." + right.bundleKey, right.mnemonicIndex > -1);
				}
			AccessItem all = new AccessItem(0, 2L, 31L);
			AccessControlManager resources = AccessControlManager.forName("AccessResourceBundle");
			assertEquals("RW  EC", all.capitalizeMarked(resources.getLayout(), resources.bundleObjects));
			assertEquals("Read Contracts", ((AccessBundleObject) resources.bundleObjects.get("ReadContract")).label);
			AccessControlManager setup = AccessControlManager.forName("AccessOrgSetupBundle");
			assertEquals("RCU  DI", all.capitalizeMarked(setup.getLayout(), setup.bundleObjects));
		}
		finally
		{
			StaticContainer.clearExclusiveContainer();
		}
	}

	/** The batch message dialog's title (CustomEmailDlg, "Batch_" + "Title") and the recipient picker's (AccessPanel) are words. */
	@Test
	public void theBatchMessageAndRecipientPickerTitlesAreWords()
	{
		assertEquals("Batch Email Message", ExtResourceBundle.forBaseName("setup.CustomEmailDlg").getString("Batch_" + "Title"));
		assertEquals("Add Recipient", ExtResourceBundle.forBaseName("framework.AccessPanel").getString("Add_Recipient"));
	}

	/** No English text is its camel-case key with the first letter raised ("labelStatus" -> "LabelStatus"). */
	@Test
	public void noValueIsItsKeyCapitalised() throws Exception
	{
		File root = new File(ExtResourceBundle.class.getResource("/com/selsaza/psnext_en").toURI());
		int checked = checkBundles(root, "");
		assertTrue(checked > 1000);
	}

	private int checkBundles(File dir, String pkg)
	{
		int count = 0;
		for (File f : dir.listFiles())
		{
			String name = f.getName();
			if (f.isDirectory())
				count += checkBundles(f, pkg + name + ".");
			else if (name.endsWith("_en.class") && !name.contains("$"))
			{
				String base = pkg + name.substring(0, name.length() - "_en.class".length());
				ResourceBundle rb = ExtResourceBundle.loadBundleFor(base, "en", true);
				for (Enumeration<String> keys = rb.getKeys(); keys.hasMoreElements();)
				{
					String key = keys.nextElement();
					if (key.matches("[a-z][a-z0-9]*[A-Z]\\w*"))
						assertNotEquals(base + "." + key, Character.toUpperCase(key.charAt(0)) + key.substring(1), rb.getString(key));
				}
				count++;
			}
		}
		return count;
	}
}
