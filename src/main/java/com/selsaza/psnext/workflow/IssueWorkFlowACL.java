package com.selsaza.psnext.workflow;

import com.selsaza.psnext.fieldengine.FieldACL;

/******************************************************************************/
/**
 * Implements the access control list for issue work flows.
 *
 ******************************************************************************/
public class IssueWorkFlowACL extends FieldACL 
{

	/***************************************************************************
	 * Serial version UID
	 **************************************************************************/
	public static final long serialVersionUID = 1;

	/***************************************************************************
	 * Create an empty access control list.
	 **************************************************************************/
	public IssueWorkFlowACL() 
	{
		// Unlike DocWorkFlowACL, this class has no name constructor.
		super();
	}

	/***************************************************************************
	 * Create a copy of the given source ACL.
	 * 
	 * @param source - The source to clone
	 **************************************************************************/
	public IssueWorkFlowACL(FieldACL source) {
		super(source);
	}

	/***************************************************************************
	 * Create a clone of this object.
	 * 
	 * @return The new copy of this item
	 **************************************************************************/
	@Override
	public Object clone() {
		// The copy is always an IssueWorkFlowACL, even from a plain FieldACL source.
		return new IssueWorkFlowACL(this);
	}

}
