package com.selsaza.psnext.workflow;

import com.selsaza.psnext.fieldengine.FieldACL;

/******************************************************************************/
/**
 * Implements the access control list for document work flows.
 *
 ******************************************************************************/
public class DocWorkFlowACL extends FieldACL 
{

	/***************************************************************************
	 * Serial version UID
	 **************************************************************************/
	public static final long serialVersionUID = 1;

	/***************************************************************************
	 * Create an empty access control list.
	 **************************************************************************/
	public DocWorkFlowACL() 
	{
		// Empty ACL with no name; createItem on the list builds named ones instead.
		super();
	}
	
	/***************************************************************************
	 * Create an empty access control item with the given name
	 * 
	 * @param name - The name for this item
	 **************************************************************************/
	public DocWorkFlowACL(String name) 
	{
		super(name);
	}

	/***************************************************************************
	 * Create a copy of the given source ACL.
	 * 
	 * @param source - The source to clone
	 **************************************************************************/
	public DocWorkFlowACL(FieldACL source) {
		// clone relies on this constructor, so whatever FieldACL(source) copies decides how deep
		// the clone is.
		super(source);
	}

	/***************************************************************************
	 * Create a clone of this object.
	 * 
	 * @return The new copy of this item
	 **************************************************************************/
	@Override
	public Object clone() {
		// Returns a DocWorkFlowACL even when this object came from a plain FieldACL source, so
		// list casts to DocWorkFlowACL keep working.
		return new DocWorkFlowACL(this);
	}
}
