/*
 * A persistent record linking a resource id to a primary flag and a published date, stored in
 * PersonTable columns. findByResourceId builds a WHERE clause matching the resource's internal id
 * with the published-resource column set to '1', loads the records through WorkerThreadManager and
 * returns the first match. For id 42 the clause reads "WHERE (<internal id column> = 42 AND
 * <published column> = '1')", using the full column names from the session's metadata.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.util.DBResult;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;

public class PublishedResInfo extends PersistentObject {

	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.PublishedResInfo");

	public static final long serialVersionUID = 7672889202738557235L;
	public long resourceId;
	public boolean primary;
	public Date publishedDate;

	/**
	 * Returns null both when the load gives no value and when it gives an empty list. If several
	 * rows match, only the first in list order is returned.
	 */
	public static PublishedResInfo findByResourceId(long id)
	{
		DBMetaData dbMetaData = Client.getSession().getDBMetaData();

		String clauseString = new StringBuffer(30)
			.append("WHERE (")
			.append(PersonTable.internalId.getFullName(dbMetaData))
			.append(" = ")
			.append(Long.toString(id))
			.append(" AND ")
			.append(PersonTable.publishedRes.getFullName(dbMetaData))
			.append(" = '1')")
			.toString();

		DBResult findResult = WorkerThreadManager.loadRecordsForSession("com.selsaza.psnext.framework.PublishedResInfo", clauseString, bundle.getString("Loading_user_resource_data_"), 10000);
		
		if(findResult.value != null) {
			ArrayList resultList = (ArrayList)findResult.value;
			if(resultList.size() > 0){
				return (PublishedResInfo)resultList.get(0);
			}else{
				return null;
			}
		} else {
			return null;
		}

	}

	public PublishedResInfo() {
	}

	/**
	 * The three fields are set through their setters, so a record built here carries the same
	 * values that processColumns maps.
	 */
	public PublishedResInfo(long resourceId, boolean primary, Date publishedDate) {
		setResourceId(resourceId);
		setPrimary(primary);
		setPublishedDate(publishedDate);
	}

	@Override
	public void processColumns(ProcessColControl control) throws DBInterfaceException {

		// Each field is passed to processColumn together with its PersonTable column, and the
		// returned value is assigned back. Only the resource id is passed the true flag.
		resourceId = processColumn(control, PersonTable.internalId, resourceId, true);
		primary = processColumn(control, PersonTable.publishedRes, primary, false);
		publishedDate = processColumn(control, PersonTable.publishedDate, publishedDate, false);
	}

	public Date getPublishedDate() {
		return publishedDate;
	}

	public void setResourceId(long resourceId) {
		this.resourceId = resourceId;
	}

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}

	public void setPublishedDate(Date publishedDate) {
		this.publishedDate = publishedDate;
	}
}
