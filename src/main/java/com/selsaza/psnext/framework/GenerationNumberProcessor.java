/*
 * Hands out, tracks and releases generation numbers, with a client half that sends requests over a
 * ServletConnection and a server half whose do...Req methods answer them. On the server,
 * allocation adds one to the single database row whose internal ID is 1 and records the new number
 * in a static in-use list with an absolute expiry time. A release removes the number from that
 * list. A current-number request returns the stored value capped just below the smallest unexpired
 * number still in use. Every method that touches the list or the row is static synchronized, so
 * all of them share the class lock.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.ResourceBundle;

/**
 * This class holds the methods to work with the Generation Number.
 */
public class GenerationNumberProcessor {

  /**
   * The static reference to the resource bundle
   */
  public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.GenerationNumberProcessor");

  private static Log log = Log.getLoggerFor(GenerationNumberProcessor.class);

  /**
   * One allocated generation number and the wall-clock time, in milliseconds, after which it no
   * longer counts as in use.
   */
  private static class InUseObject {
    public long generationNumber;
    public long expiryTime;
    private InUseObject(long generationNumber, long expiryTime) {
      this.generationNumber = generationNumber;
      this.expiryTime = expiryTime;
    }
  }

  /**
   * Server-side list of InUseObject entries, holding numbers allocated but not yet released or
   * expired; read and changed only under the class lock by the methods below.
   */
  private final static LinkedList inUseObjects = new LinkedList();

  public static synchronized LinkedList getInUseObjects() {
    return inUseObjects;
  }

  /**
   * Appends without a duplicate check; numbers come from a database increment, so each allocation
   * adds a new value.
   */
  private static synchronized void addInUseObject(long generationNumber, long expiryTime) {
    getInUseObjects().add(new InUseObject(generationNumber, expiryTime));
  }

  /**
   * Removes every entry with the given number; a number that is not present leaves the list
   * unchanged, and expired entries are left for getMinInUseGenerationNumber to drop.
   */
  private static synchronized void removeInUseObject(long generationNumber) {
    ListIterator it = getInUseObjects().listIterator();
    while(it.hasNext()) {
      InUseObject currObj = (InUseObject)it.next();
      if (currObj.generationNumber == generationNumber) {
        it.remove();
      }
    }
  }

  /**
   * Drops expired entries as it scans, and returns the smallest remaining number or Long.MAX_VALUE
   * when none remain; for example, entries 41 (expired), 43 and 45 leave 43 and 45 in the list and
   * return 43.
   */
  private static synchronized long getMinInUseGenerationNumber() {
    long minGenerationNumber = Long.MAX_VALUE;
    ListIterator it = getInUseObjects().listIterator();
    while(it.hasNext()) {
      InUseObject currObj = (InUseObject)it.next();

      //Remove the objects that have expired in case they were missed
      if (currObj.expiryTime < System.currentTimeMillis()) {
        it.remove();
      } else {
        if (currObj.generationNumber < minGenerationNumber) {
          minGenerationNumber = currObj.generationNumber;
        }
      }

    }    
    return minGenerationNumber;
  }


    /**
     * Asks the server to release an in use generation number, optionally on a worker thread.
     */
    public static void releaseGenerationNumberProcessor(final SessionData inData, final DBReqHeader reqHeader,
                                                        final long generationNumUsed, boolean inUseWorker)
            throws ExtException {

        // The worker path hands its arguments to WorkerThreadManager as first, second and third
        // params, and doWork reads them back in that same order and type.
        if (inUseWorker) {
            WorkerThreadManager workerThreadManager =
                new WorkerThreadManager(5000, inData, reqHeader, new Long(generationNumUsed)) {
                @Override
                public Object doWork (WorkerThreadManager workerThreadManager) {
                  workerThreadManager.setStatusMessage(bundle.getString("Post_Save_Processing_"));
                  SessionData data = (SessionData)getFirstParam();
                  DBReqHeader reqH = (DBReqHeader)getSecondParam();
                  Long nn = (Long)getThirdParam();
                  try {
                      // Failures here are reported, not rethrown, so on the worker path the caller
                      // never sees a release error.
                      releaseGenerationNumberProcessorNow(data, reqH, nn.longValue());
                  } catch (ExtException e) {
                    ErrorProcessing.report(e);
                  }
                  return null;
                }
              };
            workerThreadManager.executeDefault();
        } else {
          // On the direct path an ExtException reaches the caller.
          releaseGenerationNumberProcessorNow(inData, reqHeader, generationNumUsed);
        }
    }

    public static void releaseGenerationNumberProcessorNow(SessionData inData,
                                                           DBReqHeader reqHeader,
                                                           long generationNumUsed)
            throws ExtException {
        try {
              ServletConnection servConn = new ServletConnection(inData, "releaseGenerationNumberProcessor");
              try {
                // The header is written before the number because
                // doReleaseGenerationNumberProcessorReq reads an object first and then a long.
                ObjectOutputStream oStream = servConn.getRequestStream();
                oStream.writeObject(reqHeader);
                oStream.writeLong(generationNumUsed);
                servConn.sendRequest();
                servConn.receiveResponse();
              } finally {
                // The connection is closed in finally, so it is released even when sending or
                // receiving fails.
                servConn.close();
              }
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failed while releasing generation number processor(GenerationNumberProcessor.release()).");
        }
    }

    /**
     * Server Side Code to process a request to release an in use generation number
     */
    public static void doReleaseGenerationNumberProcessorReq (ObjectInputStream requestStream,
                                                              ObjectOutputStream responseStream,
                                                              SessionData inData)
            throws ExtException {
        // The number is read fully before any removal, so a request that cannot be read throws and
        // leaves the in-use list untouched.
        long generationNumberUsed = 0;
        try {
            //skip the DBReqHeader in the request
            requestStream.readObject();
            generationNumberUsed = requestStream.readLong();
            requestStream.close();
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failed while releasing generation number processor (GenerationNumberProcessor.doReleaseGenerationNumberProcessorReq()).");
        }

        // Removal has already happened by the time the response is written, so a write failure
        // below is only logged and the number stays released.
        releaseInUseGenerationNumber(generationNumberUsed);

        try {
            responseStream.writeObject("basicSuccess");
            responseStream.flush();

        } catch(Throwable t) {
            ExtException ee = ExtException.wrap(t, "Failed while writing release generation number processor response (GenerationNumberProcessor.doReleaseGenerationNumberProcessorReq()).");
            log.error(ee.buildReport());
        }

    }
    public static void releaseInUseGenerationNumber(long generationNumUsed) {
      removeInUseObject(generationNumUsed);
    }

    /**
     * Requests and returns the next available generation number, optionally on a worker thread.
     * Returns -1 if the worker was interrupted or produced no result.
     */
    public static long getNewGenerationNumberProcessor (final SessionData inData, final DBReqHeader reqHeader,
    final long expiryTimeDel, boolean inUseWorker) throws ExtException {

    long genNumAvailable;

        // Returns -1 when the worker reports an error, when the worker or the calling thread is
        // interrupted, or when no result comes back. The direct path instead throws on error.
        if (inUseWorker) {
            WorkerThreadManager workerThreadManager =
                new WorkerThreadManager(5000, inData, reqHeader, new Long(expiryTimeDel)) {
                @Override
                public Object doWork (WorkerThreadManager workerThreadManager) {
                  workerThreadManager.setStatusMessage(bundle.getString("Pre_Save_Processing_"));
                  SessionData data = (SessionData)getFirstParam();
                  DBReqHeader reqH = (DBReqHeader)getSecondParam();
                  Long et = (Long)getThirdParam();
                  long genNum;
                  try {
                      genNum = requestNewGenerationNumber(data, reqH, et.longValue());
                  } catch (ExtException e) {
                      ErrorProcessing.report(e);
                    return null;
                  }
                  // Thread.interrupted clears the interrupt flag as well as testing it.
                  if ( Thread.interrupted() ){
                    return null;
                  }
                  return new Long(genNum);
                }
              };
            workerThreadManager.executeDefault();

             if ( Thread.interrupted() ){
              return -1;
            }

            Long genNumberRet = (Long)workerThreadManager.getResult();
            if (genNumberRet == null) {
              return -1;
            }
            genNumAvailable = genNumberRet.longValue();
        } else {
          genNumAvailable = requestNewGenerationNumber(inData, reqHeader, expiryTimeDel);
        }

        return genNumAvailable;
    }

    /**
     * Writes the header, then the expiry delay, which is the order doGetNewGenerationNumberReq
     * reads them in. The reply's long is the newly allocated number.
     */
    public static long requestNewGenerationNumber(SessionData inData,
                                                  DBReqHeader reqHeader,
                                                  long expiryTimeDel)
            throws ExtException {
        try {
              long genNumAvailable;
              ServletConnection servConn = new ServletConnection(inData, "getNewGenerationNumber");
              try {
                ObjectOutputStream oStream = servConn.getRequestStream();
                oStream.writeObject(reqHeader);
                oStream.writeLong(expiryTimeDel);
                servConn.sendRequest();
                servConn.receiveResponse();
                genNumAvailable = servConn.getResponseStream().readLong();
              } finally {
                servConn.close();
              }
              return genNumAvailable;
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failed while requesting new generation number (GenerationNumberProcessor.getNewGenerationNumber).");
        }
    }

    /**
     * Server Side Code to process the request for the next available generation number
     */
    public static void doGetNewGenerationNumberReq (ObjectInputStream requestStream,
                                                    ObjectOutputStream responseStream,
                                                    SessionData inData)
            throws ExtException {
        DBReqHeader reqHeader;
        long expiryTimeDel;
        long genNumAvailable = -1;
        try {
            //get the DBReqHeader from the request
            reqHeader = (DBReqHeader)requestStream.readObject();
            expiryTimeDel = requestStream.readLong();
            requestStream.close();
            // Allocation runs inside the read try, so any failure, including one from the
            // database, is wrapped and thrown and no response is written here.
            genNumAvailable = allocateGenerationNumber(reqHeader, inData, expiryTimeDel);
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failed while getting new generation number (GenerationNumberProcessor.doGetNewGenerationNumberReq()).");
        }

        // If writing the reply fails, the number has still been allocated and stays in the in-use
        // list until it is released or expires.
        try {
            //Send the response        
            responseStream.writeObject("basicSuccess");
            responseStream.writeLong(genNumAvailable);
            responseStream.flush();

        } catch(Throwable t) {
            ExtException ee = ExtException.wrap(t, "Failed while writing new generation number response (GenerationNumberProcessor.doGetNewGenerationNumberReq()).");
            log.error(ee.buildReport());
        }
    }

    /**
     * synchronized method to increment the generation number in the database, and return the next available value.
     * Makes sure that we add the latest generation number in use
     * before we return, so that two threads never get the same number.
     */
    public static synchronized long allocateGenerationNumber(
         DBReqHeader reqHeader,
         SessionData inData,
         long expiryTimeDel)
         throws Throwable {

      long genNumAvailable = -1;
      // Both steps run under the class lock shared with doGetCurrGenerationNumberReq, so a
      // current-number request never sees the incremented row before the new number is marked in
      // use.
      genNumAvailable = incrementGenerationNumber (reqHeader, inData);
      // The delay is relative: with a delay of 60000 ms at time T, the entry expires at T + 60000.
      addInUseObject(genNumAvailable, System.currentTimeMillis() + expiryTimeDel);
      return genNumAvailable;
    }


    /**
     * Finds the current Generation number in the database and
     * increments.
     */
    private static synchronized long incrementGenerationNumber (DBReqHeader reqHeader, SessionData inData)
            throws ExtException {
        // Opens its own Database from the request header, reads the row with internal ID 1, adds
        // one and writes it back; a stored 41 returns 42 and leaves 42 in the row. The result set
        // and the database are closed in finally.
        Database database = null;
        ResultSet rs = null;
        long newGenNum = -1;
        try {
            database = new Database(reqHeader.getConnParam(), reqHeader.getMetaData(), reqHeader.getTimeout() );
            GenerationNumber genNumber = new GenerationNumber();
            rs = genNumber.select(database, "WHERE " + GenerationNumberTable.internalIdColumn.getFullName(reqHeader.getMetaData()) + " = " + 1L, null);
            // A missing row becomes an exception, which the catch below wraps in an ExtException.
            if(!rs.next()) {
                String s = new String("There are no records in the result set.");
                throw new DBInterfaceException(null,null,s);
            }
            genNumber.loadFromResultSet(rs, reqHeader.getMetaData(), null);
            newGenNum = genNumber.getGenerationNumber() + 1;
            // Long.MAX_VALUE is never handed out or stored; it is also the value
            // getMinInUseGenerationNumber returns when nothing is in use.
            if(newGenNum == Long.MAX_VALUE) {
                String s = new String(bundle.getString("The_new_generation_number"));
                throw new DBInterfaceException(null,null,s);
            }

            genNumber.setGenerationNumber(newGenNum);
            genNumber.update(database, inData, null, null, false);

        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failed while getting new identifier (GenerationNumberProcessor.newGenerationNumber()).");
        } finally {
            PersistentObject.close(rs);
            if (database != null) {
                database.close2();
            }
        }

        return newGenNum;
    }

    /**
     * Requests and returns the current generation number from the server.
     */
    public static long requestCurrentGenerationNumber(SessionData inData,
                                                      DBReqHeader reqHeader)
            throws ExtException {
        // Sends only the header, which is the single object doGetCurrGenerationNumberReq reads.
        try {
              long genNumAvailable;
              ServletConnection servConn = new ServletConnection(inData, "getCurrentGenerationNumber");
              try {
                ObjectOutputStream oStream = servConn.getRequestStream();
                oStream.writeObject(reqHeader);
                servConn.sendRequest();
                servConn.receiveResponse();
                genNumAvailable = servConn.getResponseStream().readLong();
              } finally {
                servConn.close();
              }
              return genNumAvailable;
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failed while requesting current generation number (GenerationNumberProcessor.getCurrentGenerationNumber).");
        }
    }

    /**
     * Reads the current generation number from the database.
     * Returns -1 if it could not be read.
     */
     static public long readCurrentGenerationNumber(Database inDatabase) {

  		// Uses the caller's Database and does not close it. Returns -1 when the row is missing or
  		// any error occurs; errors are reported through Verify rather than thrown.
  		long currentNumber = -1;
      GenerationNumber genNumber = new GenerationNumber();
      String selectCriteria = "WHERE " + GenerationNumberTable.internalIdColumn.getFullName(inDatabase.getMetaData())
          + " = " + 1L;
      ResultSet rs = null;
      try {
   		  rs = genNumber.select(inDatabase, selectCriteria, null);
  			if(rs.next()) {
  				genNumber.loadFromResultSet(rs, inDatabase.getMetaData(), null);
          currentNumber = genNumber.getGenerationNumber();
  			}
      } catch (Throwable t) {
        Verify.reportError(t, "Problems getting curGenNum on Server");
      } finally {
        try {
          // A failure while closing the result set is ignored, so it cannot replace the value
          // already read.
          PersistentObject.close(rs);
        } catch (DBInterfaceException dbi) {
          //ignore here
        }
      }
  		return currentNumber;
    }


    /**
     * Server Side Code to process the request for the current generation number
     */
    public static synchronized void doGetCurrGenerationNumberReq (ObjectInputStream requestStream,
                                                    ObjectOutputStream responseStream,
                                                    SessionData inData)
            throws ExtException {
        // Synchronized on the class lock, so it cannot interleave with allocateGenerationNumber's
        // increment and registration.
        DBReqHeader reqHeader;
        long genNumLocal = -1;
        Database database = null;
        ResultSet rs = null;
        try {
            //get the DBReqHeader from the request
            reqHeader = (DBReqHeader)requestStream.readObject();
            requestStream.close();
     
            database = new Database(reqHeader.getConnParam(), reqHeader.getMetaData(), reqHeader.getTimeout() );
            GenerationNumber genNumber = new GenerationNumber();
            rs = genNumber.select(database, "WHERE " + GenerationNumberTable.internalIdColumn.getFullName(reqHeader.getMetaData()) + " = " + 1L, null);
            if(!rs.next()) {
                String s = new String("There are no records in the result set.");
                throw new DBInterfaceException(null,null,s);
            }

            genNumber.loadFromResultSet(rs, reqHeader.getMetaData(), null);
            genNumLocal = genNumber.getGenerationNumber();

        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failed while getting current generation number (GenerationNumberProcessor.doGetCurrentGenerationNumberReq()).");
        } finally {
            PersistentObject.close(rs);
            if (database != null) {
                database.close2();
            }
        }

        try {
            // For example, stored value 45 with 43 and 45 in use gives min(45, 42) = 42. With
            // nothing in use, MAX_VALUE - 1 exceeds any stored value, so the stored value is
            // returned.
            long currentGenerationNumber =
                Math.min(genNumLocal, getMinInUseGenerationNumber() - 1);
             //Any generation number less than the minimum generation number in use is OK to return.

             //Send the response        
             responseStream.writeObject("basicSuccess");
             responseStream.writeLong(currentGenerationNumber);
             responseStream.flush();
        } catch(Throwable t) {
             ExtException ee = ExtException.wrap(t, "Failed while writing current generation number response (GenerationNumberProcessor.doGetCurrGenerationNumberReq()).");
             log.error(ee.buildReport());
        }

    }

} // end public class GenerationNumberProcessor
