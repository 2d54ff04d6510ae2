package com.selsaza.psnext.collaboration;

/**
 * Whether the collaboration (documents) workspace of a sandbox is active; the documents
 * component clears it when it is left.
 */
public class CollaborationState
{
	private boolean active;

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isActive()
	{
		return active;
	}
}
