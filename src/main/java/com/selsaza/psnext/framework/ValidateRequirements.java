/*
 * Collects ids in three separate sets, along with projects and performing orgs, and buildSqlList
 * can join an id iterator through SqlListBuilder. The IfAbsent adders record an id only when the
 * Sandbox's matching list cannot find it. writeExternal and readExternal persist only the three id
 * sets, after a version int, in the order one, two, three. mergeFrom also covers only those sets,
 * so projects and orgs are neither serialized nor merged.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.util.SqlListBuilder;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class ValidateRequirements 
{
	/**
	 * Holds boxed Long values, so duplicates collapse, and lookups such as containsIdTwo must pass
	 * a Long.
	 */
	private HashSet idSetOne = new HashSet();
	
	private HashSet idSetTwo  = new HashSet();
	
	private HashSet idSetThree = new HashSet();
	
	/**
	 * Collection of performing orgs
	 */	
	private Collection orgCollection = new HashSet( );
	
	/**
	 * Set of the projects collected.
	 */
	private HashSet projectSet = new HashSet();
	
	public void clearAll() {
		idSetOne.clear();
		idSetTwo.clear();
		idSetThree.clear();
		orgCollection.clear();
		projectSet.clear();
	}
	
	// ********
	//	Projects
	// ********
	public void addProject( Project project ){
		projectSet.add( project );
	}

	public Iterator projectIterator( ){
		return projectSet.iterator();
	}

	// ********
	//	Orgs
	// ********
	public void addOrgs( PerformingOrgs orgs ){
		orgCollection.addAll( orgs );
	}
	public Collection getOrgs(){
		return orgCollection;
	}

	
	// ********
	public void addIdOne( long id ) { 
		idSetOne.add(new Long(id)); 
	}
	
	/**
	 * Adds the id only when findById returns null, meaning the model does not have it loaded.
	 */
	public void addIdOneIfAbsent( long id, Sandbox model ) 
	{
		if (model.getIdOneList().findById( id ) == null)
			this.addIdOne( id );
	}

	public Iterator idOneIterator() {
		return idSetOne.iterator();
	}
	
	// ********
	public void addIdTwo( long id ) { 
		idSetTwo.add(new Long(id)); 
	}

	public void addIdTwoIfAbsent( long id, Sandbox model ) 
	{
		if (model.getIdTwoList().findById( id ) == null)
			this.addIdTwo( id );
	}

	public void addIdTwoBoxed( Long id ) { 
		idSetTwo.add( id ); 
	}

	public Iterator idTwoIterator() {
		return idSetTwo.iterator();
	}
	
	public boolean containsIdTwo(Long idTwo) {
		return idSetTwo.contains(idTwo);
	}

	// ********
	public void addIdThree( long id ) { 
		idSetThree.add(new Long(id));		
	}
	
	public void addIdThreeIfAbsent( long id, Sandbox model ) 
	{
		if (model.getIdThreeList().findById( id ) == null)
			this.addIdThree( id );
	}

	public void addIdThreeBoxed( Long id ) { 
		idSetThree.add( id ); 
	}
	
	public Iterator idThreeIterator() {
		return idSetThree.iterator();
	}

	public boolean containsIdThree(Long idThree) {
		return idSetThree.contains(idThree);
	}
	

	// ********
	public String buildSqlList(Iterator iter)
	{
		return 	SqlListBuilder.joinSql( iter );
	}

	// ********
	public void writeIdSet( HashSet set, ObjectOutput out ) throws IOException
	{
		// Layout is a count followed by that many longs, which readIdSet reads back in the same
		// shape.
		out.writeInt( set.size() );
		
		for (Iterator iter = set.iterator(); iter.hasNext();)
		{
			Long longValue = (Long)iter.next();
			out.writeLong(longValue.longValue());
		}
	}
	
	// ********
	public void readIdSet( HashSet set, ObjectInput in ) throws IOException
	{
		// Adds into the given set without clearing it, so earlier contents remain alongside the
		// read ids.
		int size = in.readInt();
		
		while(size != 0)
		{
			set.add(new Long(in.readLong()));
			size--;
		}
	}

	// ********
	public void mergeFrom(ValidateRequirements merge)
	{
		this.idSetOne.addAll(merge.idSetOne);
		this.idSetTwo.addAll(merge.idSetTwo);
		this.idSetThree.addAll(merge.idSetThree);
	}
	
	// ********
	public void writeExternal( ObjectOutput out ) throws IOException
	{
		int version = 0;
		
		// Version 0 is written first; readExternal reads it and ignores it.
		out.writeInt( version );
		this.writeIdSet( idSetOne, out );
		this.writeIdSet( idSetTwo, out );
		this.writeIdSet( idSetThree, out );
	} 
	
	// ********
	public void readExternal( ObjectInput in ) throws IOException, 
		ClassNotFoundException
	{
		// format version, not used
		in.readInt();
		
		this.readIdSet( idSetOne, in );
		this.readIdSet( idSetTwo, in );
		this.readIdSet( idSetThree, in );
	} 
	
}
