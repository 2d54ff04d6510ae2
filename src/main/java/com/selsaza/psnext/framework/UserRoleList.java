package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.NamedItemList;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/*
 * Collection of <code>UserRoleObjects</code>. 
 * 
 */
public class UserRoleList extends NamedItemList
{
	public static final long serialVersionUID = 1L;

	/**
	 * Writes the serialized data.
	 * 
	 * @param out	The ObjectOutput
	 * 
	 * @throws IOException
	 */
	@Override
	public void writeExternal( ObjectOutput out ) throws IOException
	{
		// A version int is written ahead of the list data; readExternal reads and discards it, so
		// both sides must keep this order.
		int version = 0;
		out.writeInt( version );
		super.writeExternal( out );
	}
	
	/**
	 * Reads in the serialized data.
	 * 
	 * @param  in	The ObjectInput
	 *
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */	
	@Override
	public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
	{
		// format version, not used
		in.readInt();
		super.readExternal( in );
	}
	
	/**
	 * Ensures that the collection contains the no-rights role (internal id -11). 
	 * 
	 * @param sandbox
	 * 
	 * @return <code>boolean</code> always true
	 */
	public boolean ensureAdminRole( Sandbox sandbox )
	{
		boolean adminFound = false;
		ExtIterator iter = extIterator();
		
		for( iter.rewind(); iter.hasNext(); )
		{
			UserRoleObject role = (UserRoleObject)iter.next(); 
			// References are resolved before the name checks on each role.
			role.resolveReferences( sandbox );
			
			// another role using the reserved name gets a unique name
			if ( role.getName().equals( UserRoleObject.noRightsName ) &&
				 role.getInternalId() != -11L )
				role.setName( makeUniqueName( role.getName() ) );
			
			if ( role.getInternalId() == -11L )
			{
				adminFound = true;
				role.setName( UserRoleObject.noRightsName );
			}
		}
		
		// The shared noRightsRole is added when no role has internal id -11.
		if ( ! adminFound )
			add( UserRoleObject.noRightsRole );
		
		return true;
	}
}
