package com.selsaza.psnext.workflow;

import com.selsaza.psnext.framework.EmailNamedItem;

/***************************************************************************
 * Implements the Email object used in the dialogs to select email destination 
 **************************************************************************/
public class IssueWorkFlowEmail extends EmailNamedItem 
{	
	/***************************************************************************
	 * Serial version UID
	 **************************************************************************/
	public static final long serialVersionUID = 1;

	/***************************************************************************
	 * Create an empty item.
	 **************************************************************************/
	public IssueWorkFlowEmail() 
	{
		// Adds nothing to EmailNamedItem apart from a distinct type for issue workflows.
		super();
	}
}
