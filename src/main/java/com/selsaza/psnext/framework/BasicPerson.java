/*
 * Persistent summary of a person that maps six person-table columns into private fields and
 * assembles the four name parts into a PersonName on demand. toString shows that name's display
 * form, and every instance reports the same icon. getInternalId and getPersonId both return
 * internalId, and setPersonId is the only way to change it besides processColumns.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.PersonName;

import javax.swing.Icon;

public class BasicPerson extends PersistentObject implements InternalIdProvider, IconProvider {

	public static final long serialVersionUID = -3482273549914199711L;
	
	
	public BasicPerson() {
	}
	
	
	private long internalId;
	/**
	 * Filled from the person table's organization id column.
	 */
	private long parentId;

	private String firstName;
	private String middleName;
	private String lastName;
	private String nickname;
	
	@Override
	public long getInternalId() {
		return internalId;
	}
	
	public long getPersonId() {
		return internalId;
	}
	
	public void setPersonId (long id) {
		internalId = id;
	}
	
	public long getParentId() {
		return parentId;
	}
	
	public String getFirstName() {
		return firstName;
	}
	
	public void setFirstName (String value) {
		firstName = value;
	}
	
	public String getMiddleName() {
		return middleName;
	}
	
	public void setMiddleName (String value) {
		middleName = value;
	}
	
	public String getLastName() {
		return lastName;
	}
	public void setLastName (String value) {
		lastName = value;
	}
	
	public String getNickname() {
		return nickname;
	}
	
	public void setNickname (String value) {
		nickname = value;
	}
	
	public PersonName getPersonName() {
		// Builds a new PersonName on each call, passing any null name parts through unchanged.
		return new PersonName( firstName, middleName, lastName, nickname);
	}
	
	@Override
	public Icon getIcon() {
		// Loads the icon again on every call; nothing is cached in this object.
		Icon ret = ImageUtil.loadIcon( "aclres.png");
		return ret;
	}
	
	@Override
	public String toString() {
		return getPersonName().getDisplayName();
	}
	
    @Override
    public void processColumns( ProcessColControl proc ) throws DBInterfaceException
    {

      // Only the internal id column is passed true for the last argument; the other five columns
      // pass false.
      internalId = processColumn( proc, PersonTable.internalId, internalId,true );
      parentId = processColumn( proc, PersonTable.orgId, parentId,false );
      firstName = processColumn( proc, PersonTable.firstName, firstName,false);
      middleName = processColumn( proc, PersonTable.middleName, middleName,false);
      lastName = processColumn( proc, PersonTable.lastName, lastName,false);
      nickname = processColumn( proc, PersonTable.personId, nickname,false);
    }

}
