package com.selsaza.psnext.framework;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.util.Util;

import java.awt.GraphicsEnvironment;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Documents workspace's Org Tree (collaboration.OrgTreeView) keeps its active view preference
 * under its own index (192 with document subtype folders), apart from the other organization
 * trees: the item under that index is the organization tree list's active item, so the view's
 * refresh on a tab switch finds it.
 */
public class OrgTreePreferenceTest
{
	static LoggedInClient admin;
	/** Whether there is no display; asked before the log-in, which makes the client headless. */
	static boolean headless;

	@BeforeClass
	public static void logIn () throws Exception
	{
		headless = GraphicsEnvironment.isHeadless();
		admin = LoggedInClient.start("orgtreepreference");
	}

	@AfterClass
	public static void clientModeOff ()
	{
		Util.setClientMode(false);
		StaticContainer.clearExclusiveContainer();
	}

	@Test
	public void documentsOrgTreeFindsItsPreferenceUnderItsOwnIndex ()
	{
		// the Documents workspace's state, as its DockableComponent makes it
		InstanceState.PreferenceManager preferences = new InstanceState(admin.sandbox, 0L)
				.createPreferenceManager(ViewPreferences.ORGTREE_MAP, 131072L);
		preferences.setPreferenceIndex(192);
		assertNotNull(preferences.getActiveItem());
		assertSame(preferences.getList().getActiveItem(), preferences.getActiveItem());
	}

	/** A second grid set on an organization tree panel takes the place of the first. */
	@Test
	public void aSecondGridReplacesTheFirstInThePanel ()
	{
		Assume.assumeFalse(headless);
		FieldDataProviderTreeGridPanel panel = new OrganizationTreePanel(admin.sandbox, 0L, -1);
		OrganizationTreeGrid first = new OrganizationTreeGrid(admin.sandbox, null, 0L);
		panel.setGrid(first);
		panel.setGrid(new OrganizationTreeGrid(admin.sandbox, null, 0L));
		assertNull(first.getParent());
	}
}
