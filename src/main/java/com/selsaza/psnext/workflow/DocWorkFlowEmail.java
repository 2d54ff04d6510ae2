package com.selsaza.psnext.workflow;

import com.selsaza.psnext.framework.EmailNamedItem;

/***************************************************************************
 * Implements the Email object used in the dialogs to select email destination 
 **************************************************************************/
public class DocWorkFlowEmail extends EmailNamedItem 
{	
	/***************************************************************************
	 * Serial version UID
	 **************************************************************************/
	public static final long serialVersionUID = 1;
}
