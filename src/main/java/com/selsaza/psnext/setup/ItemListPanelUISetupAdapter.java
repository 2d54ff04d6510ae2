package com.selsaza.psnext.setup;

import java.util.Collection;

/**
 * An item list panel shown inside a setup plugin with tabs (log preferences, custom commands,
 * workflows): the plugin around it applies or discards the changes the panel notes in cache and
 * loaded.
 */
public abstract class ItemListPanelUISetupAdapter extends ItemListPanelSetupAdapter
{
	public static final long serialVersionUID = 3189216420177630923L;

	public ItemListPanelUISetupAdapter(SetupComponent setup, Collection nodeList, String key)
	{
		super(setup, nodeList, key);
	}

	/** The plugin around the panel has locked the items: show them again. */
	@Override
	public void onRemove() throws Throwable
	{
		reloadModel();
	}

	/** The plugin around the panel applies the changes noted in cache and loaded. */
	@Override
	public void onApply() throws Throwable
	{
	}

	/** The plugin around the panel has saved or released the items: show them again. */
	@Override
	public void onFinish() throws Throwable
	{
		reloadModel();
	}

	/** The plugin around the panel discards the changes noted in cache and loaded. */
	@Override
	public void onDiscard() throws Throwable
	{
	}
}
