package com.selsaza.psnext.framework;

import com.selsaza.psnext.setup.EmailSetupObject;
import com.selsaza.psnext.setup.TemplateSetup;
import com.selsaza.psnext.util.UnresolvableMode;

/**
 * An empty sandbox
 */
public class EmptySandbox extends Sandbox
{
	private UserOptions userOptions;
	/**
	 * Unresolvable items are dropped unless a different mode is set.
	 */
	private UnresolvableMode unresolvableMode = UnresolvableMode.DROP;

	/**
	 * Constructor for EmptySandbox.
	 */
	public EmptySandbox()
	{
		// An EmailSetupObject is set right away so that code asking this sandbox for email
		// settings finds one; the forms setup takes the imported forms.
		super(true,false);
		setSetupObject(new EmailSetupObject());
		setTemplateSetup(new TemplateSetup(this, getTemplateEditInfos()));
	}

	/**
	 * Get user option flags
	 * @return
	 */
	@Override
	public UserOptions getUserOptions()
	{
		// User options are built on first use and then reused.
		if (userOptions == null)
			userOptions = new UserOptions(this);
		return userOptions;
	}

	/**
	 * Set unresolvable mode -- default is to drop
	 *
	 * @param unresolvableMode
	 */
	public void setUnresolvableMode(UnresolvableMode unresolvableMode)
	{
		this.unresolvableMode = unresolvableMode;
	}

	/**
	 * Get the unresolvable mode.
	 * @return
	 */
	@Override
	public UnresolvableMode getUnresolvableMode()
	{
		return this.unresolvableMode;
	}

}
