package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBError;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.PersonName;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Verify;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This cache is used to reduce the number of SELECTs executed to load
 * Person names for display in the UI, by keeping the name of all Persons
 * that were loaded from the database.
 * 
 */
public class PersonNameCache {    

	/**
	 * Keys are the decimal string of the internal id, so lookups must build the key with
	 * Long.toString in the same way.
	 */
	private Hashtable<String, PersonName> nameCache = new Hashtable<String, PersonName>();
    
    /**
     * Retrieve the name of all Persons in the LinkedNodeList passed in, adds them to a hashtable, and
     * returns all Person objects that are loaded.
     *
     * @param personList  A list of person ids (as Long objects).
     * 
     * @return A list of Person objects containing all the Persons for the ids passed in.
     */
    public LinkedNodeList loadPersonNames(LinkedNodeList personList) {
        // Stays null if anything below throws, and null is what callers get on any failure.
        LinkedNodeList results = null;
        try {
            // Get all selection.
            LinkedNodeList selections = new LinkedNodeList();

            // create the select
            DBMetaData data = Client.getSession().getDBMetaData();
            // Null field list is passed through to the select unchanged.
            ArrayList fields = null;
            {
                String wherePrefix = "WHERE ";
                String whereClause = "";
                boolean isFirstTime = true;

                // Every element must be a Long, otherwise the cast throws and the whole load
                // returns null.
                Iterator iter = personList.iterator();
                while (iter.hasNext()) {
                    Long personId = (Long) iter.next();
                    if (isFirstTime) {
                        isFirstTime = false;
                    } else {
                        // Conditions are joined with OR, so each select matches any id in its
                        // batch.
                        whereClause = whereClause + " OR ";
                    }

                    whereClause = whereClause + PersonTable.internalId.getFullName(data) + " = " + personId.toString();

                    // split the condition into several selects once it gets long
                    if (whereClause.length() > 80) {
                        selections.add(wherePrefix + whereClause);
                        whereClause = "";
                        isFirstTime = true;
                    }
                }
                // Flushes the last partial batch; an empty input list produces no selects and an
                // empty result.
                if (whereClause.length() > 0) {
                    selections.add(wherePrefix + whereClause);
                }
            }

            // execute each whereClause
			LinkedNodeList lResults = new LinkedNodeList();
            Iterator iter = selections.iterator();
            while (iter.hasNext()) {
                String whereClause = (String) iter.next();
                ServletConnection sc = PersistentObject.beginRemoteSelect(Client.getSessionData(), Client.getDBReqHeader(), 
                		"com.selsaza.psnext.framework.BasicPerson", whereClause, fields);
                ArrayList localResults  = (ArrayList)PersistentObject.getRemoteSelectList(sc);
                ArrayList dbErrorList  =          PersistentObject.endRemoteSelect(sc);
                String errMsg = "";
                for (int i=0; i < dbErrorList.size(); i++) {
                    DBError dbErr = (DBError )dbErrorList.get(i);
                    errMsg = errMsg + "\n" + dbErr.formatMessage();
                }
                // Any server-reported error aborts the whole load through the catch below,
                // discarding results from earlier batches.
                Verify.isTrue(dbErrorList.isEmpty(), "SELECT warning(s) reported by server:" + errMsg);
                lResults.addAll(localResults);
            }
            results = lResults;
            // add each PersonName in the cache
            iter = results.iterator();
            while (iter.hasNext()) {
                BasicPerson p = (BasicPerson)iter.next();
                nameCache.put(Long.toString(p.getInternalId()), p.getPersonName());
            }
        } catch (Throwable th) {
            // Failures are reported here and not rethrown.
            ErrorProcessing.report(th);
            return null;
        }
        return results;
    }

    /**
     * Check the cache for a matching entry, if none found, load it from the database, and add it to the cache. 
     *
     * @param personId  a person Id
     * 
     * @return A PersonName object containing the Person's name for the id passed in.
     */
    public PersonName getPersonName(long personId) {
         
        // A cache miss triggers one database select per call; misses for nonexistent ids are never
        // cached.
        PersonName name = (PersonName) nameCache.get(Long.toString(personId));
        if (name == null) {
            // Load it from the database.
            try {
               
                // create the select
                DBMetaData data = Client.getSession().getDBMetaData();
                String whereClause = "WHERE " + PersonTable.internalId.getFullName(data) + " = " + Long.toString(personId);

                ServletConnection sc = PersistentObject.beginRemoteSelect(Client.getSessionData(), Client.getDBReqHeader(), 
                		"com.selsaza.psnext.framework.Person", whereClause, null);
                ArrayList<Person>  results  = (ArrayList)PersistentObject.getRemoteSelectList(sc);
                ArrayList<DBError> dbErrorList  =          PersistentObject.endRemoteSelect(sc);
                String errMsg = "";
                for (int i=0; i < dbErrorList.size(); i++) {
                    DBError dbErr = (DBError )dbErrorList.get(i);
                    errMsg = errMsg + "\n" + dbErr.formatMessage();
                }
                Verify.isTrue(dbErrorList.isEmpty(), "SELECT warning(s) reported by server:" + errMsg);
                // Only the first returned row is used; the loop breaks after caching it.
                for (Person p : results) {
                    nameCache.put(Long.toString(p.getPersonId()), p.getPersonName());
                    name = p.getPersonName();
                    break;
                }
                   
               
            } catch (Throwable th) {
                // On failure the error is reported and null is returned, with nothing cached.
                ErrorProcessing.report(th);
            }
        }  // if not found
        
        return name;
    }
    
}
