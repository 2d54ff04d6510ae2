/*
 * Saves the sandbox's loaded data into three per-server files and reads them back, and builds and
 * answers the request a client sends to fetch changed rows from the server. Each file is an object
 * stream written through GZIP and CryptOutputStream: a common file for setup data, a second file
 * for category trees and type tables, and a per-user file for persons, resources, costs, users and
 * resource requests. Saving writes the user file on the calling thread while up to two forked
 * threads write the side files. Loading checks the user file's header, masks, generations and
 * loader versions first, then reads all three files in parallel. The client writes criteria in the
 * same order handleSnapshotRequest reads them, and reads the reply in the order the server writes
 * it.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.costmgr.CostTable;
import com.selsaza.psnext.dbinterface.BlobOutputStream;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.fieldengine.FieldListProviderList;
import com.selsaza.psnext.mywork.CalendarInputTable;
import com.selsaza.psnext.mywork.CalendarInputs;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.projectplanner.ResourceRequest;
import com.selsaza.psnext.resourcemgr.BaseLaborResource;
import com.selsaza.psnext.resourcemgr.BaseLaborResourceTable;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.PersonalResData;
import com.selsaza.psnext.resourcemgr.PersonalResDataTable;
import com.selsaza.psnext.resourcemgr.RacOrganizerStatics;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.setup.CurrencySetup;
import com.selsaza.psnext.setup.TimeTrackingObject;
import com.selsaza.psnext.setup.WorkFlowSetupObject;
import com.selsaza.psnext.sysadmin.UserSocketInfo;
import com.selsaza.psnext.util.CryptInputStream;
import com.selsaza.psnext.util.CryptOutputStream;
import com.selsaza.psnext.util.Enigma;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtObjectInputStream;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.PersonName;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.costmgr.CostOrganizerStatics;
import com.selsaza.psnext.util.InternalIdProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Saves the sandbox data to local snapshot files and loads it back from them.
 * On the server side it also answers the snapshot requests sent by the clients.
 */
public class SandboxSnapshotProcessor extends Sandbox {
	/**
	 * Resource Bundle for Sandbox
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.SandboxSnapshotProcessor");

	/**
	 * Captured once when the class is initialised. debugLog prints to standard output rather than
	 * through the logger, so snapshot traces appear on the console only while this flag is true.
	 */
	public static boolean debugEnabled = Sandbox.logger.isDebugEnabled();
	private static void debugLog(String s) {
		if (debugEnabled) {
			System.out.println (s);
		}
	}

	public List nodeList = new LinkedNodeList();

	public SandboxSnapshotProcessor() {
		super(true, true);
	}
	
	/**
	 * Returns whether the snapshot may be used for the current session and user options.
	 *
	 * @return true if load snap shot enable for this user
	 * @see Sandbox#isSnapshotEnabled()
	 */
	@Override
	public boolean isSnapshotEnabled() {
		boolean retVal = false;

		ClientSession pcs = Util.getClientSession();

		// Snapshots are considered only on a non-web client that is online, has a session whose
		// password hint is empty, and has not suppressed them. In every other case the result is
		// false without consulting the user options.
		if( pcs != null && pcs.getPasswordHint().length() == 0 && Util.isClient() && !Util.isOfflineMode() && !Util.isWebClient() && !isSnapshotSuppressed()) { 
			UserOptions options = getUserOptions();
			// Missing user options count as snapshots being off, so a session that has not loaded
			// its options yet never reads or writes a snapshot.
			if (options == null)
				return false;
			retVal = options.getGlobalOptions().isSnapshotEnabled();
		}
        return retVal;
	}

	/**
	 * @return mask of the server loaders whose versions are kept in the snapshot
	 */
	public long getCacheableLoaderMask() {
		// A fixed mask. A server loader is cacheable when its flag shares a bit with this value;
		// only those loaders have their internal versions written into the user file and checked
		// on load.
		return 52791070164973L;
	}

	/**
	 * The part of a loaded-data mask that a snapshot keeps: the kinds whose server loaders are
	 * cacheable.
	 */
	public long toSnapshotMask(long loadedMask) {
		// Clears the bits of loadedMask that are not cacheable, so the mask written into and
		// compared against the snapshot ignores data the snapshot cannot hold.
		return loadedMask & getCacheableLoaderMask();
	}

	/**
	 * Returns the folder holding the snapshot files of the current server.
	 *
	 * @param create create the folder when it does not exist
	 */
	public static String getSnapshotDirectory(boolean create) throws ExtException, FileNotFoundException {
		String home = System.getProperty("user.home");
		String localSettings = home + File.separatorChar + "Local Settings";
		String base;
		// On systems that have a "Local Settings" folder under the home directory, files go below
		// its application-data path; otherwise they go directly under the home directory.
		if (new File(localSettings).exists()) {
			base = localSettings + File.separatorChar + "Application Data" + File.separatorChar + "ExampleCorp"
					+ File.separatorChar + "PSNext" + File.separatorChar;
		} else {
			base = home + File.separatorChar;
		}
		URL url = Util.getApplication().getServletUrl();
		// Builds one folder per server from the servlet URL: '/' in the path and, on the next
		// line, '.' everywhere become 'x'. Example: host a.b, port 8080, path /ps/servlet gives
		// "a.bx8080xpsxservlet" and then "axbx8080xpsxservlet". URL.getPort returns -1 when the
		// URL names no port, which yields "x-1".
		String server = url.getHost() + "x" + url.getPort() + url.getFile().replace('/', 'x');
		String dir = base + server.replace('.', 'x') + File.separatorChar + ".snapshot";
		File file = new File(dir);
		// With create false, a missing folder raises FileNotFoundException, which the loaders
		// treat as "no snapshot". With create true, a folder that mkdirs cannot create raises
		// ExtException instead.
		if (!file.exists()) {
			if (!create) {
				throw new FileNotFoundException(MessageFormat.format(resourceBundle.getString("Snapshot_path_does_not_exist"), dir));
			}
			if (!file.mkdirs()) {
				String msg = MessageFormat.format(resourceBundle.getString("prob_creating_dir"), dir);
				throw new ExtException(msg);
			}
		}
		return dir;
	}

	public static File getUserSnapshotFile(boolean create) throws ExtException, FileNotFoundException {
		// The per-user file is named after the current login id made file-safe, with suffix "_1".
		// The second file uses "_2", and the common file is shared by all users of this server
		// folder.
		return new File(getSnapshotDirectory(create), Util.toSafeFileName(Client.getCurrentUser().getLoginID()) + "_1");
	}

	public static File getCommonSnapshotFile(boolean create) throws ExtException, FileNotFoundException {
		return new File(getSnapshotDirectory(create), Util.toSafeFileName("Common"));
	}

	public static File getSecondSnapshotFile(boolean create) throws ExtException, FileNotFoundException {
		return new File(getSnapshotDirectory(create), Util.toSafeFileName(Client.getCurrentUser().getLoginID()) + "_2");
	}

	/**
	 * Deletes the snapshot files of the current user.
	 *
	 * @return false if the files could not be located
	 */
	/** The issue types by internal id, the form the snapshot keeps them in (see setIssueTypes). */
	private Hashtable issueTypesById() {
		// The key is the internal id as a Long when the type provides one; otherwise it is the
		// type object itself. The table is written into the second file, and ReadSnapshotP2 hands
		// it back through setIssueTypes.
		Hashtable table = new Hashtable();
		for (Iterator it = getIssueTypes(); it.hasNext();) {
			Object type = it.next();
			table.put(type instanceof InternalIdProvider ? (Object) Long.valueOf(((InternalIdProvider) type).getInternalId()) : type, type);
		}
		return table;
	}

	public static boolean deleteSnapshotFiles() {
		boolean deleted;
		// The folder lookup does not create anything, so a missing folder throws and the method
		// returns false. The boolean results of File.delete are ignored, so true is returned even
		// when some of the three files did not exist.
		try {
			getUserSnapshotFile(false).delete();
			getCommonSnapshotFile(false).delete();
			getSecondSnapshotFile(false).delete();
			deleted = true;
		} catch (Throwable e) {
			deleted = false;
		}
		return deleted;
	}

	/**
	 * Loads the snapshot of the current user if it fits the loaded data.
	 *
	 * @param jn the piece of data that is required
	 * @return load status mask, 0 if the snapshot was not loaded
	 */
	@Override
	public long loadSnapshot(long jn) {
		CryptInputStream cryptStream = null;
		ObjectInputStream objStream = null;
		int failure = 0;
		try {
			// Opens the user file through the same chain SnapshotOutputStream writes, unwrapped in
			// reverse: file, then CryptInputStream, then GZIP, then object stream.
			cryptStream = new CryptInputStream(new FileInputStream(getUserSnapshotFile(false)));
			objStream = new ExtObjectInputStream(new GZIPInputStream(cryptStream));
			// readHeader returns 0 only when the format tag, connection id time, table name,
			// client version and schema version all match. The numbered failure codes set here and
			// below are only printed by debugLog in the finally block.
			failure = readHeader(objStream);
			if (failure != 0)
				return 0L;
			long snapshotMask = objStream.readLong();
			// The stored snapshot mask and the current loaded mask, reduced to cacheable bits,
			// must agree on every bit of this fixed mask. Otherwise the snapshot describes a
			// different set of loaded data and is rejected with code 5.
			if ((snapshotMask & 0x1003008802e9L) != (toSnapshotMask(getLoadedMask()) & 0x1003008802e9L)) {
				failure = 5;
				return 0L;
			}
			// A non-zero request jn that asks for a bit of the fixed mask which the snapshot does
			// not hold is rejected with code 6. For example, a jn bit inside the mask that is
			// absent from snapshotMask leaves the expression non-zero.
			if (jn != 0L && (jn & ~snapshotMask & 0x1003008802e9L) != 0L) {
				failure = 6;
				return 0L;
			}
			long snapshotGeneration = objStream.readLong();
			// A snapshot older than the sandbox's last generation is rejected. An equal generation
			// can still skip reading entirely, provided nothing below marks the data as different.
			if (snapshotGeneration < lastGeneration) {
				failure = 7;
				return 0L;
			}
			boolean sameGeneration = snapshotGeneration == lastGeneration;
			long snapshotUpperGeneration = objStream.readLong();
			// Long.MAX_VALUE stands for an unbounded upper generation. A bounded sandbox upper
			// that exceeds the snapshot's upper generation means the snapshot is stale.
			if (snapshotUpperGeneration < upperGeneration && upperGeneration != Long.MAX_VALUE) {
				failure = 8;
				return 0L;
			}
			// When both upper generations are bounded but differ, the body is read even if the
			// lower generations are equal.
			if (upperGeneration != Long.MAX_VALUE && snapshotUpperGeneration != Long.MAX_VALUE
					&& upperGeneration != snapshotUpperGeneration) {
				sameGeneration = false;
			}
			long loaderMask = getCacheableLoaderMask();
			// The version map is keyed by each loader's flag as a Long. A stored version lower
			// than the loaded one rejects the snapshot with code 7, and any other difference
			// forces the body to be read.
			HashMap verMap = (HashMap) objStream.readObject();
			Iterator it = serverLoaders.iterator();
			while (it.hasNext()) {
				ServerLoader sl = (ServerLoader) it.next();
				if ((sl.getFlag() & loaderMask) == 0L)
					continue;
				Integer version = (Integer) verMap.get(new Long(sl.getFlag()));
				debugLog("Checking " + sl.getName() + "/CacheV=" + version + "/LoadedV=" + sl.getInternalVersion());
				if (version.intValue() < sl.getInternalVersion()) {
					failure = 7;
					return 0L;
				}
				if (version.intValue() != sl.getInternalVersion()) {
					sameGeneration = false;
				}
			}
			BitSet rights = (BitSet) objStream.readObject();
			// The snapshot is usable only when rights bits 46 and 47 of its stored rights equal
			// the current user's, since those bits change what was loaded.
			if (!(rights.get(46) == Client.getCurrentRights().getBits().get(46)
					&& rights.get(47) == Client.getCurrentRights().getBits().get(47))) {
				failure = 9;
				return 0L;
			}
			// The stored login id is compared against the normalised current login id, the same
			// form writeSnapshotBody stores.
			if (!((String) objStream.readObject()).equals(Util.normalizeLoginId(Client.getCurrentUser().getLoginID()))) {
				failure = 10;
				return 0L;
			}
			if (sameGeneration) {
				debugLog("Same generation Snapshot not loaded ");
				// Nothing is read here. The result reports the snapshot's fixed-mask bits plus
				// every cacheable bit outside the fixed mask as already loaded, because the
				// sandbox already holds the same generation and versions.
				return snapshotMask & 0x1003008802e9L | loaderMask & ~0x1003008802e9L;
			}
			long loaded = readSnapshotData(objStream, jn);
			if (loaded != 0L) {
				// Adopts the snapshot's generation. The upper generation is taken over unless the
				// sandbox has a bounded upper and the snapshot's is unbounded, so a bound is never
				// replaced by "unbounded".
				lastGeneration = snapshotGeneration;
				if (upperGeneration == Long.MAX_VALUE || snapshotUpperGeneration != Long.MAX_VALUE) {
					upperGeneration = snapshotUpperGeneration;
				}
				// Only loaders whose flag is among the bits actually loaded receive the stored
				// version. A loader missing from the map keeps its version.
				it = serverLoaders.iterator();
				while (it.hasNext()) {
					ServerLoader sl = (ServerLoader) it.next();
					if ((sl.getFlag() & loaded) != 0L) {
						Integer version = (Integer) verMap.get(new Long(sl.getFlag()));
						if (version != null) {
							debugLog("Cache loaded " + sl.getName() + "/Version = " + version.toString());
							sl.setInternalVersion(version);
						}
					}
				}
			}
			pendingIds.clear();
			// After the body comes the list of pending ids, ended by Long.MAX_VALUE as
			// saveSnapshot writes it. The list replaces the current pending ids.
			for (long id = objStream.readLong(); id != Long.MAX_VALUE; id = objStream.readLong()) {
				pendingIds.add(new Long(id));
			}
			return loaded;
		} catch (FileNotFoundException e) {
			failure = 11;
		} catch (IOException e) {
			failure = 12;
		} catch (RuntimeException e) {
			failure = 13;
		} catch (Throwable e) {
			failure = 14;
			Verify.report(e, "Snapshot did not load " + failure);
		} finally {
			if (failure != 0) {
				debugLog("Snapshot not loaded: " + failure);
			}
			// Closing the outermost stream opened so far closes the whole chain beneath it.
			if (cryptStream != null) {
				try {
					if (objStream != null) objStream.close();
					else if (cryptStream != null) cryptStream.close();
				} catch (IOException e) {}
			}
		}
		return 0L;
	}

	/**
	 * starts the thread reading the common snapshot file
	 */
	@Override
	public void startReadP1() {
		// The ReadSnapshotP1 constructor opens the common file and checks its tag. Status -1 means
		// the file is missing or does not match, so no thread is started and loader1 stays null.
		loader1 = new ReadSnapshotP1();
		if (loader1.status == -1L) {
			loader1 = null;
		} else {
			thread1 = new Thread(loader1);
			thread1.start();
		}
	}

	/**
	 * Checks the header of the user snapshot file once the common file is being read.
	 *
	 * @return false only if the header does not match
	 */
	@Override
	public boolean checkSnapshotHeader() {
		// The header is checked only when the common-file reader has been started. An exception
		// while opening or reading is swallowed and the method falls through to true; only a
		// header that reads but does not match yields false.
		if (loader1 != null) {
			CryptInputStream cryptStream = null;
			ObjectInputStream objStream = null;
			try {
				cryptStream = new CryptInputStream(new FileInputStream(getUserSnapshotFile(false)));
				objStream = new ExtObjectInputStream(new GZIPInputStream(cryptStream));
				return readHeader(objStream) == 0;
			} catch (Throwable e) {
			} finally {
				try {
					if (objStream != null) objStream.close();
					else if (cryptStream != null) cryptStream.close();
				} catch (IOException e) {}
			}
		}
		return true;
	}

	/**
	 * Static state shared by all instances and by both reader threads, so every access goes
	 * through synchronized static methods or a block locked on the class. The blobs measure
	 * serialized sizes only when blobEnabled is set; lastMask holds the latest uncompressed size.
	 */
	public static BlobOutputStream uncompBlob = null;
	public static BlobOutputStream compBlob = null;
	public static boolean blobEnabled = false;
	public static int counter = 0;
	public static int lastMask = 0;

	/**
	 * the actual thread classes that are used to open/read
	 * the snapshot file data concurrently with other threads
	 */
	abstract class MyRunnable implements Runnable {
		public CryptInputStream cryptStream = null;
		public ObjectInputStream objStream = null;
		public long status = 0;

		public MyRunnable() {
			try {
				// openStream is the subclass's override, called from this constructor. It reads no
				// subclass fields, only the enclosing sandbox's current user and servlet URL.
				cryptStream = new CryptInputStream(openStream());
				objStream = new ExtObjectInputStream(new GZIPInputStream(cryptStream));
				// The tag 11 matches the first int that every snapshot writer emits. A mismatch
				// sets status -1 so the caller does not start a thread on this reader.
				if (objStream.readInt() != 11) { //if object tag not match .. won't read anything.
					status = -1;
					closeStreams();
				}
			} catch (Throwable e){
				try {
					if (objStream != null) objStream.close();
					else if (cryptStream != null) cryptStream.close();
				} catch (IOException ie) { }
				status = -1;
			}
		}

		public abstract FileInputStream openStream() throws FileNotFoundException, ExtException;

		/**
		 * closes all opened streams
		 */
		public void closeStreams() {
			// Fields are nulled after closing, so a second call does nothing.
			try {
				if (objStream!=null) objStream.close();
				else if (cryptStream!=null) cryptStream.close();
			} catch (IOException e) {}
			objStream = null;
			cryptStream = null;
		}


	}

	/**
	 * This thread handles reading of common objects from the snapshot file:
	 * currency, timetracking, fiscal, work schedule, workflow, matrix lookup, field lists, viewdefinitions
	 */
	class ReadSnapshotP1 extends MyRunnable {

		/**
		 * constructor
		 */
		public ReadSnapshotP1() {
			super();
		}

		/**
		 * method for opening streams
		 */
		@Override
        public FileInputStream openStream() throws FileNotFoundException, ExtException {
			return new FileInputStream(getCommonSnapshotFile(false));
		}

		/**
		 * this is the run method called by the created thread
		 */
		@Override
        public void run() {

			try {
				// Objects must be read in exactly the order objB writes them. Each is applied only
				// when its internal version is strictly greater than the loaded one; an equal or
				// lower version is read and discarded, which keeps the stream aligned for the next
				// object.
				status = 0;
				Object past = Util.startTimer();
				CurrencySetup.CurrencyList cfl = (CurrencySetup.CurrencyList) objStream.readObject();
				if (cfl.getInternalVersion() > getCurrencyList().getInternalVersion()) {
					getCurrencyList().currencyList = cfl.currencyList;
					getCurrencyList().setInternalVersion(cfl.getInternalVersion());
					applyCurrencyFormats (cfl.currencyList);
					// Sets the currency bit only after the list, its version and the display
					// formats are all updated.
					status |= 0x200000L;
					past = Util.logTimer("1currencyFormats:", past);
				}
				TimeTrackingObject ttb = (TimeTrackingObject)objStream.readObject();
				if (ttb.getInternalVersion() > getTimeTrackingObject().getInternalVersion()) {
					setTimeTrackingObject(ttb);
					past = Util.logTimer("1TimeTrackingObject:", past);
					status |= 0x100L;
				}
				PersistentSetupList ftl = (PersistentSetupList) objStream.readObject();
				if (ftl.getInternalVersion() > getLoader(PersistentFiscalPeriodList.class).getInternalVersion()) {
					past = Util.logTimer("1LOAD_FISCALPERIODS:", past);
					getLoader(PersistentFiscalPeriodList.class).copyFrom(ftl);
					past = Util.logTimer("1LOAD_FISCALPERIODS:", past);
					getLoader(PersistentFiscalPeriodList.class).setInternalVersion(ftl.getInternalVersion());
					status |= 4L;
				}
				PersistentSetupList pws = (PersistentSetupList) objStream.readObject();
				if( pws.getInternalVersion() > getLoader(PersistentWorkScheduleList.class).getInternalVersion()) {
					past = Util.logTimer("1getPersistentWorkScheduleList:", past);
					getLoader(PersistentWorkScheduleList.class).copyFrom(pws);
					past = Util.logTimer("1getPersistentWorkScheduleList:", past);
					getLoader(PersistentWorkScheduleList.class).setInternalVersion(pws.getInternalVersion());
					status |= 0x400L;
				}
				WorkFlowSetupObject wso = (WorkFlowSetupObject) objStream.readObject();
				if (wso.getInternalVersion() > getWorkFlowSetup().getInternalVersion()) {
					setWorkFlowSetupObject(wso);
					status |= 0x100000L;
				}
				PersistentSetupList mll = (PersistentSetupList) objStream.readObject();
				if (mll.getInternalVersion() > getMatrixLookupList().getInternalVersion()) {
					past = Util.logTimer("1getMatrixLookupListObject:", past);
					getMatrixLookupList().copyFrom(mll);
					past = Util.logTimer("1getMatrixLookupListObject:", past);
					getMatrixLookupList().setInternalVersion(mll.getInternalVersion());
					status |= 0x400000L;
				}
				// The field-list version is written as a separate int before the provider list, so
				// the list is always consumed even when it is not applied.
				int fltVersion = objStream.readInt();
				FieldListProviderList flt = (FieldListProviderList) objStream.readObject();
				if (fltVersion > getFieldGeneration().getInternalVersion()) {
					past = Util.logTimer("1FieldListProviderList:", past);
					getFieldGeneration().setInternalVersion(fltVersion);
					getFieldGeneration().setProviderList(flt, false);
					past = Util.logTimer("1FieldListProviderList:", past);
					status |= 0x40000L;
				}
				PersistentSetupList pvdl = (PersistentSetupList) objStream.readObject();
				if(pvdl.getInternalVersion() > getViewDefinitionList().getInternalVersion()) {
					past = Util.logTimer("1getPersistentViewDefinitionList:", past);
					getViewDefinitionList().copyFrom(pvdl);
					Util.logElapsed("1getPersistentViewDefinitionList:", past);
					getViewDefinitionList().setInternalVersion(pvdl.getInternalVersion());
					// Listeners are told only when newer view definitions were copied in.
					fireViewDefinitionsChanged();
					status |= 0x20000000L;
				}

			} catch (Throwable e) {
				Verify.report(e,"Did not processes SnapshotP1");
			} finally {
				closeStreams();
			}
		}
	}


		/*
		 * Before the categories of a snapshot are merged under the sandbox's root of their kind,
		 * the sandbox gets an empty root of that kind when the snapshot holds some and it has none.
		 */
		private BasicHierarchicalCategory newRoot(BasicHierarchicalCategory root) {
			// Gives a fresh root its back-reference to this sandbox before it is installed.
			root.setSandbox(SandboxSnapshotProcessor.this);
			return root;
		}

		void reloadOrgHash(Organization first) {
			// Creates an empty organization root only when the snapshot holds at least one
			// organization and the sandbox has none; otherwise nothing changes. The four methods
			// that follow do the same for their own kind.
			if (first != null && getOrganizationRoot() == null)
				setRootOrganization((Organization) newRoot(new Organization()));
		}

		void reloadReOrgHash(ReOrganization first) {
			if (first != null && getReOrganization() == null)
				setRootReOrganization((ReOrganization) newRoot(new ReOrganization()));
		}

		void reloadJobClassificationHash(JobClassification first) {
			if (first != null && getJobClassificationRoot() == null)
				setRootJobClassification((JobClassification) newRoot(new JobClassification()));
		}

		void reloadSkillHash(Skill first) {
			if (first != null && getSkillRoot() == null)
				setRootSkill((Skill) newRoot(new Skill()));
		}

		void reloadPortfolioFolderHash(PortfolioFolder first) {
			if (first != null && getPortfolioFolder() == null)
				setRootPortfolioFolder((PortfolioFolder) newRoot(new PortfolioFolder()));
		}

		/**
		 * This Class reads all of the data that resides in the second snapshot file:
		 * organizations, reorganizations, job classifications, skills, portfolio folders
		 * and the type tables.
		 * 
		 * @see SandboxSnapshotProcessor.ReadSnapshotP1
		 */
		class ReadSnapshotP2 extends MyRunnable {

			/**
			 * constructor
			 */
			public ReadSnapshotP2() {
				super();
			}

			/**
			 * method for opening streams
			 */
			@Override
            public FileInputStream openStream() throws FileNotFoundException, ExtException {
				return new FileInputStream(getSecondSnapshotFile(false));
			}

			/**
			 * this is the run method called by the created thread
			 */
			@Override
            public void run() {
				// Reads the sections in objA's order: active organizations, inactive
				// organizations, reorganizations, job classifications, skills and portfolio
				// folders, each ended by a null. Five type tables follow. Every loop stops at the
				// null, so a section with no items costs one read.
				try {
					status = 0;
					Object past = Util.startTimer();
					int i = 0;
					LinkedNodeList tmpList = new LinkedNodeList();
					Organization orgLoaded = (Organization) objStream.readObject();
					reloadOrgHash(orgLoaded);
					// Size measuring covers only the active organizations. logSnapshotStep prints
					// their sizes and then recreates the blobs.
					resetBlobStreams();
					while (orgLoaded != null) {
						writeToBlobs(orgLoaded);
						tmpList.add(orgLoaded);
						orgLoaded = (Organization) objStream.readObject();
						i++;
					}
					past = logSnapshotStep("2Organizations", past, i, true);

					orgLoaded = (Organization) objStream.readObject();
					i=0;
					while (orgLoaded != null) {
						tmpList.add(orgLoaded);
						orgLoaded = (Organization) objStream.readObject();
						i++;
					}
					past = logSnapshotStep("2InactiveOrganizations", past, i, true);
					// Active and inactive organizations are merged together in one call, which
					// receives the inactive root as well as the organization root.
					HierarchicalCategory.mergeIntoList(tmpList, getOrganizationRoot(), true, getInactiveOrgRoot());
					status |= 0x80000L;
					past = Util.logTimer("BuildTreeFromList:", past);

					i = 0;
					HierarchicalCategory reorgLoaded = (HierarchicalCategory) objStream.readObject();
					reloadReOrgHash((ReOrganization) reorgLoaded);
					// reloadReOrgHash creates a root whenever the first item is non-null, so this
					// branch is skipped only when the section was empty. In that case the
					// terminating null has already been read and the stream stays aligned.
					if (getReOrganization() != null) {
						tmpList = new LinkedNodeList();
						while (reorgLoaded != null) {
							tmpList.add(reorgLoaded);
							reorgLoaded = (HierarchicalCategory) objStream.readObject();
							i++;
						}
						HierarchicalCategory.mergeIntoList(tmpList, getReOrganization());
						status |= 0x20L;
					}
					past = Util.logTimer("2LOAD_REORG(" + i + "):", past);


					i = 0;
					HierarchicalCategory jobClassLoaded = (HierarchicalCategory) objStream.readObject();
					reloadJobClassificationHash((JobClassification) jobClassLoaded);
					// The list is cleared before reuse so items of the previous kind are not
					// merged again.
					tmpList.clear();
					while (jobClassLoaded != null) {
						tmpList.add(jobClassLoaded);
						jobClassLoaded = (HierarchicalCategory) objStream.readObject();
						i++;
					}
					HierarchicalCategory.mergeIntoList(tmpList, getJobClassificationRoot());
					status |= 8L;
					past = Util.logTimer("2LOAD_JOBCLASS(" + i + "):", past);


					i = 0;
					HierarchicalCategory skillLoaded = (HierarchicalCategory) objStream.readObject();
					reloadSkillHash((Skill) skillLoaded);

					tmpList.clear();
					while (skillLoaded != null) {
						tmpList.add(skillLoaded);
						skillLoaded = (HierarchicalCategory) objStream.readObject();
						i++;
					}
					HierarchicalCategory.mergeIntoList(tmpList, getSkillRoot());
					status |= 0x80L;
					past = Util.logTimer("2LOAD_SKILLS(" + i + "):", past);


					i = 0;
					BasicHierarchicalCategory foldersLoaded = (BasicHierarchicalCategory) objStream.readObject();
					reloadPortfolioFolderHash((PortfolioFolder) foldersLoaded);

					tmpList.clear();
					while (foldersLoaded != null) {
						tmpList.add(foldersLoaded);
						foldersLoaded = (BasicHierarchicalCategory) objStream.readObject();
						i++;
					}
					BasicHierarchicalCategory.mergeIntoList(tmpList, getPortfolioFolder());
					status |= 0x200000000L;
					Util.logElapsed("2LOAD_PORTFOLIO_FOLDERS(" + i + "):", past);

					// Whole tables replace the sandbox's tables. Issue types arrive keyed by
					// internal id, as issueTypesById stores them.
					Hashtable projectTypes = (Hashtable) objStream.readObject();
					setProjectTypes(projectTypes);
					Hashtable issueTypes = (Hashtable) objStream.readObject();
					setIssueTypes(issueTypes);
					Hashtable effortCats = (Hashtable) objStream.readObject();
					setEffortCategories(effortCats);
					Hashtable scoreCardCriterion = (Hashtable) objStream.readObject();
					setScoreCardCriteria(scoreCardCriterion);
					Hashtable scoreCardCategories = (Hashtable) objStream.readObject();
					setScoreCardCategories(scoreCardCategories);

				} catch (Throwable e) {
					Verify.report(e,"Did not processes SnapshotP2");
				} finally {
					closeStreams();
				}
			}
		}

		/**
		 * these are the thread objects that are used to open/read
		 * the snapshot file data
		 */
		private MyRunnable loader1 = null;
		/**
		 * loader1 and thread1 are set by startReadP1, loader2 and thread2 by readSnapshotData, and
		 * all four are cleared by joinReaders.
		 */
		private MyRunnable loader2 = null;
		private Thread thread1 = null;
		private Thread thread2 = null;
		/**
		 * this forces the join of threads that may have
		 * been lauched to open and read the snapshot file
		 * @return load status mask
		 */
		public long joinReaders() {
			
			try {
				// Expects both threads to have been started. An interrupt while waiting for one is
				// printed, and the method still waits for the other.
				thread1.join();
			} catch (InterruptedException e) { e.printStackTrace();}
			try {
				thread2.join();
			} catch (InterruptedException e) { e.printStackTrace();}
			
			// The load status is the union of the bits each reader applied.
			long status = loader1.status | loader2.status;
			
			loader1 = null;
			loader2 = null;
			thread1 = null;
			thread2 = null;
			return status;
		}

		/**
		 * this method handles the join on the reader threads
		 * and loads data from the snapshot openstreams
		 *
		 * @param jn the piece of which data is being load in the Client session
		 */
		private long readSnapshotData(ObjectInputStream objStream, long jn) throws IOException, ClassNotFoundException, ExtException {

			long status = 0;
		  	
		  	Object past = Util.startTimer();
		  	// The common-file reader may already be running if startReadP1 was called earlier. The
		  	// user file body is read only when both side files opened with the right tag;
		  	// otherwise 0 is returned and nothing of the body is consumed.
		  	if (loader1 == null) startReadP1();
			if( loader1 != null ) { 
				loader2 = new ReadSnapshotP2();
				if( loader2.status != -1) {
					thread2 = new Thread(loader2);
					thread2.start();
					// The user file body is read on this thread while both side readers run, and
					// their bits are ORed in after the join.
					status = readSnapshotBody( objStream, jn);
					status |= joinReaders();
				}
			}
			Util.logElapsed("TOTAL:", past);
			return status;
		 }

	/**
	 * creates the blob streams used to measure the snapshot data sizes
	 * and resets the counters
	 * @throws IOException
	 */
	private static synchronized void resetBlobStreams() throws IOException {
		// Blobs are created only when measuring is enabled; the counters are reset either way.
		if (blobEnabled) {
			uncompBlob = BlobOutputStream.create(false);
			compBlob = BlobOutputStream.create(true);
		}
		lastMask=0;
		counter=0;
		
	}

	/**
	 * stores objects as blob streams
	 * 
	 * @param object to be stored
	 */
	private static synchronized void writeToBlobs(Object object) throws IOException {
		// Does nothing unless resetBlobStreams created the blobs. lastMask records the
		// uncompressed size so far.
		if (uncompBlob != null) {
			uncompBlob.writeObject(object);
			lastMask=uncompBlob.size();
		}
		if (compBlob != null) compBlob.writeObject(object);
		
	}
	
	/**
	 * this is used to log messages in the console about the amount of time used for doing certain units
	 * @param step A string in the format of: <sections#>><step#><query name> example (2nd section 3rd step, PRDDATA) -> 23PRDDATA
	 * @param past1 the starting timestamp of the unit being done
	 * @param counter the amount of objects of one type
	 * @param resetBlobs recreate the blob streams afterwards
	 * @return the new begin time considered
	 * @throws IOException
	 */
	private Object logSnapshotStep(String step, Object past1, int counter, boolean resetBlobs) throws IOException {
		// When measuring, prints the total uncompressed and compressed sizes and the average per
		// object, then drops the blobs. Example: 10 objects in 5000 uncompressed bytes print avg =
		// 500; a count of 0 prints 0 instead of dividing.
		synchronized (SandboxSnapshotProcessor.class) {
		if (uncompBlob != null) {
			byte [] uncomp = uncompBlob.getBytes();
			byte [] comp = compBlob.getBytes();
			System.out.println("uncomp = "+uncomp.length+"/comp = "+ comp.length+"/avg = "+(counter == 0 ? 0 : uncomp.length/counter));
			uncompBlob=null;	
			compBlob=null;
		}
		if (resetBlobs) resetBlobStreams();
		}
		// The returned timer value becomes the start for the next step.
		return Util.logTimer(step+"("+counter+"):", past1);
	}

	/**
	 * Reads all of the data after a successful hookup to the snapshot files
	 * 
	 * @param objStream data to be loaded into the client session
	 * @param jn the piece of which data is being load in the Client session
	 * @return load status mask
	 */
	private long readSnapshotBody (ObjectInputStream objStream, long jn) throws IOException, ClassNotFoundException {
        // Sections are read in the order writeSnapshotBody writes them, each ended by a null:
        // persons, personal resource data, published base labor resources, working ones, published
        // costs, working costs, users and resource requests. Each object is given DB state 1
        // before it is attached, as fetchSnapshot also does.
        Object past1 = Util.startTimer();
        long status = 0;
        resetBlobStreams();   
        Person p = (Person) objStream.readObject();
        int i = 0;
        while (p != null) {
        	writeToBlobs(p);
        	i++;
       		p.setDBstate(1);
        	addPerson(p, false);
        	p = (Person) objStream.readObject();
        }
        past1 = logSnapshotStep("3Persons", past1, i, true);
        
        i = 0;
        PersonalResData prd = (PersonalResData) objStream.readObject();
        // Keyed by user id so the base labor resources that follow can find their data. A later
        // record with the same user id replaces the earlier one.
        HashMap prdMap = new HashMap(); 
        while (prd != null) {
        	writeToBlobs(prd);
        	i++;
        	prd.setDBstate(1);
        	prdMap.put(new Long(prd.getUserId()), prd);
			debugLog("Cache: "+prd+"/iv="+prd.getInternalVersion()+"/gennum="+prd.getGenerationNumber());
        	prd = (PersonalResData) objStream.readObject();
        }
        past1 = logSnapshotStep("3PRD", past1, i, true);
        
        // When jn shares a bit with 0x4040, each published resource also gets a working twin built
        // from it. The two are linked both ways, and the working-copy flags are true unless the
        // publish state is 2.
        boolean doPerms = (jn & 0x4040L)!=0;

        i = 0;
        BaseLaborResource blr = (BaseLaborResource) objStream.readObject();
        while(blr != null) {
        	writeToBlobs(blr);
        	i++;
        	blr.setDBstate(1);
    		Long userId = new Long(blr.getUserId());
    		Person person = findPerson(blr.getUserId());
        	PersonalResData prd1 = (PersonalResData)prdMap.get(userId);
            // A resource whose person or personal data is missing is skipped but still counted in
            // the log.
            if( prd1 != null && person != null) { 
        		LaborResource lr = new LaborResource( this, person, prd1, blr);
        		getPublishedResources().add( lr );
            	if(doPerms) {
            		LaborResource mylr = new LaborResource(lr, false);
            		mylr.getBaseResource().setDBstate(1);
            		mylr.setOtherMe( lr );
            		lr.setOtherMe( mylr );
            		lr.getPerson().setWorkingCopy( lr.getPublishState() != 2 );
            		lr.getPersonalResData().setWorkingCopy( lr.getPublishState() != 2 );
            		getWorkingResources().add( mylr );
            	}
            }
            blr = (BaseLaborResource) objStream.readObject();
        }
        past1 = logSnapshotStep("3PubBaseLaborResource",past1, i, true);
        
        i = 0;
        blr = (BaseLaborResource) objStream.readObject();
        while(blr != null) {
        	writeToBlobs(blr);
        	i++;
            Person person;
            PersonalResData prd1;

            // A working resource reuses the person and data objects of the published resource with
            // the same user id, so both copies share them, and it is linked to that resource.
            // Without one, the person and data are looked up as for published resources.
            LaborResource prLR = getPublishedResources().findById(blr.getUserId()) ;                
   	        if( prLR != null ) {
   	          person = prLR.getPerson();
   	          prd1 = prLR.getPersonalResData();
   	        } else {
   	          Long userId = new Long(blr.getUserId());
      		  person = findPerson(blr.getUserId());
          	  prd1 = (PersonalResData)prdMap.get(userId); 
   	        }
        	blr.setDBstate( 1 );
            if( prd1 != null && person != null) { 
        		LaborResource lr = new LaborResource( this, person, prd1, blr);
        		getWorkingResources().add( lr );
                if( prLR != null ) {
                  prLR.setOtherMe( lr );
                  lr.setOtherMe( prLR );
                  lr.getPerson().setWorkingCopy( prLR.getPublishState() != 2 );
                  lr.getPersonalResData().setWorkingCopy( prLR.getPublishState() != 2 );
                }
            }
            blr = (BaseLaborResource) objStream.readObject();
        }
        past1 = logSnapshotStep("3WorkingBaseLaborResource",past1, i, true);

        // The resource bit is set once both resource sections are read, even when they were empty.
        status |= 0x40L; 
        
        i = 0;
        Cost cost = (Cost) objStream.readObject();
        while (cost != null) {
        	writeToBlobs(cost);
        	i++;
        	cost.setDBstate(1);
        	addPublishedCost( cost );
        	cost = (Cost)objStream.readObject();
        }
        past1 = logSnapshotStep("3PUBCOSTS",past1, i, true);
        
        i = 0;
        Cost wcost = (Cost) objStream.readObject();
        Cost pubCost = null;
        while (wcost != null) {
        	writeToBlobs(wcost);
        	i++;
        	wcost.setDBstate(1);
            addWorkingCost(wcost);
        	// Published costs are all added before this loop, so each working cost can find and
        	// link to the published cost with the same internal id.
        	pubCost = getPublishedCosts().findById(wcost.getInternalId());
            if( pubCost != null ) {
              pubCost.setOtherMe( wcost );
              wcost.setOtherMe( pubCost );
            } 
            wcost = (Cost)objStream.readObject();
        }
        status |= 1L;
        past1 = logSnapshotStep("3WRKCOSTS",past1, i, true);
        
        i = 0;
        Object o = objStream.readObject();
        while (o != null) {
        	writeToBlobs(o);
        	i++;
            BasicUser user;
            // A BaseUser record becomes a User with its person found by person id. A UserAdjunct
            // becomes a User built from its owner's person and lower-case name. Any other record
            // is used as the BasicUser it is. Each kind sets its own status bit.
            if (o instanceof BaseUser) {
	            ((BaseUser) o).setDBstate(1);
	            Person p1 = findPerson(((BaseUser)o).getPersonId());
                user = new User( this, p1, (BaseUser) o, false);
                status |= 0x200L;
            } else if (o instanceof Person.UserAdjunct) {
                status |= 0x100000000000L;
                Person p1 = findPerson(((Person.UserAdjunct)o).getOwnerId());
                user = new User( this, p1, ((Person.UserAdjunct)o).getLowerName() );
            } else {
            	user = (BasicUser) o;
                status |= 0x800000L;
            }
            getUsers().addUser(user);
            o = objStream.readObject();
        }
        past1 = logSnapshotStep("3USERS",past1, i, true);

        i = 0;
        ResourceRequest rr = (ResourceRequest)objStream.readObject();
        while (rr != null) {
        	writeToBlobs(rr);
        	i++;
        	rr.setDBstate( 1 );
        	// addOrReplace means a request whose id is already present is replaced, not
        	// duplicated.
        	getResourceRequests().addOrReplace((OrganizedPO) rr);
        	rr = (ResourceRequest)objStream.readObject();
        }
        status |= 0x100000000L;

        // The last step does not recreate the blobs.
        logSnapshotStep("3LOAD_RESOURCE_REQUESTS",past1, i, false);

        return status;
    }

    /**
	 * Writes the header information of the snap shot file
	 * 
	 * @param objOut the stream of the snapshot file
	 * @exception IOException other exceptions
	 */
    private void writeHeader(ObjectOutputStream objOut) throws IOException, ExtException {
        // The header fields, in order: format tag 11, the connection's next-id creation time, the
        // full name of the "PSNext" table, the client version and the schema version. readHeader
        // compares them in the same order, so a snapshot from another database, client build or
        // schema is refused.
        objOut.writeInt(11);

        objOut.writeLong(Client.getRequestHeader().getConnParam().getNextAvailIDCreationTime().getTime());
        objOut.writeObject(TableDef.getFullTableName(Client.getRequestHeader().getMetaData(),"PSNext"));
        objOut.writeObject(Client.getClientInfo().getClientVersion());
        objOut.writeObject(Util.getClientSession().getSchemaVersion());
    }

    /**
	 * Reads the header information of the snap shot file
	 * 
	 * @param objStream the stream of the snapshot file
	 * @exception IOException other exceptions
	 * @exception ClassNotFoundException if the class loaded resusts in exception
	 * @return 0 if the header matches, otherwise a failure code
	 */
    private int readHeader(ObjectInputStream objStream) throws IOException, ExtException, ClassNotFoundException {

        // A wrong tag returns -1. Each later mismatch returns 1 to 4 according to which field
        // differs first, and the remaining fields are not read.
        if( objStream.readInt() != 11 )
           return -1;
        if( Client.getRequestHeader().getConnParam().getNextAvailIDCreationTime().getTime() != objStream.readLong() )
           return 1;
        if( !TableDef.getFullTableName(Client.getRequestHeader().getMetaData(),"PSNext").equals( objStream.readObject() ) )
           return 2;
        if( Client.getClientInfo().getClientVersion().compareTo( (Version) objStream.readObject() ) != 0 )
           return 3;
        if( Util.getClientSession().getSchemaVersion().compareTo( (Version) objStream.readObject() ) != 0 )
           return 4;

        return 0;
    }
	
	/**
	 * Writes through GZIP into CryptOutputStream into the file, the mirror of the reading chain.
	 * Closing the stream finishes the GZIP trailer, so the writers close it in finally.
	 */
	public class SnapshotOutputStream extends ObjectOutputStream {
		public SnapshotOutputStream(File f) throws FileNotFoundException, IOException {
			super(new GZIPOutputStream(new CryptOutputStream (new FileOutputStream(f))));	
		}
	}
		
    /**
	 * Writes the user snapshot file; the common and the second snapshot files
	 * are written by forked threads.
	 */

	@Override
    public void saveSnapshot(long jn) {

		ObjectOutputStream objStream = null;

		try {
			// Passing true creates the server folder when it is missing.
			objStream = new SnapshotOutputStream(getUserSnapshotFile(true));

			// The snapshot mask goes into writeSnapshotBody's first parameter, which is written
			// after the header and compared by loadSnapshot. The requested mask jn goes into the
			// second, which decides whether each side file is rewritten.
			writeSnapshotBody( toSnapshotMask(getLoadedMask()), jn, objStream);

			for (Iterator it = pendingIds.iterator(); it.hasNext();) {
				objStream.writeLong(((Long) it.next()).longValue());
			}
			// Long.MAX_VALUE ends the pending id list; loadSnapshot reads ids until it meets this
			// value.
			objStream.writeLong(Long.MAX_VALUE);
			objStream.flush();


		} catch (Throwable e) { e.printStackTrace();
		} finally {
			// Any failure is only printed, and the stream is closed either way.
			try {
				if (objStream != null) objStream.close();
			} catch (IOException e) {}
		}
	}
	
    private void writeSnapshotBody(long jn, long notSnapshotLoaded, ObjectOutputStream objStream) throws ExtException {

		debugLog( "mask              =" + maskToString(jn) );
		debugLog( "notSnapshotLoaded =" + maskToString(notSnapshotLoaded) );

		// Writes the common file in exactly the order ReadSnapshotP1 reads it, including the
		// field-list version as a separate int before the provider list.
		Runnable objB = new Runnable() {
			@Override
            public void run() {
				ObjectOutputStream objStream2 = null;
				try {
					objStream2 = new SnapshotOutputStream(getCommonSnapshotFile(true)); 

					objStream2.writeInt(11);
					objStream2.writeObject(getCurrencyList());				// Currency format
					objStream2.writeObject(getTimeTrackingObject());     			// Timetracking
					objStream2.writeObject(getLoader(PersistentFiscalPeriodList.class));    			// Fiscal Periods
					objStream2.writeObject(getLoader(PersistentWorkScheduleList.class));    			// Work Schedule
					objStream2.writeObject(getWorkFlowSetup());    			// Work Flow
					objStream2.writeObject(getMatrixLookupList());		 			// Matrix Lookup
					objStream2.writeInt(getFieldGeneration().getInternalVersion()); // fltVersion 
					objStream2.writeObject(getFieldGeneration().providerList); 	// list
					objStream2.writeObject(getViewDefinitionList());		// Viewdefinitions
				} catch (Throwable e) { Verify.report(e); }
				finally {
					try {
						if (objStream2 != null) { objStream2.flush(); objStream2.close(); }
					} catch (IOException e) {}
				}
			}
		};
		Thread threadA = null;
		// The common file is rewritten on its own thread only when the second mask shares a bit
		// with this constant; otherwise the existing file is left as it is.
		if( (notSnapshotLoaded & 0x60740504L) != 0) {
			threadA = new Thread(objB);
			threadA.start();
		}

		// Writes the second file in the order ReadSnapshotP2 reads it: each category kind as a
		// null-terminated run, then the five type tables.
		Runnable objA = new Runnable() {
			@Override
            public void run() {
				ObjectOutputStream objStream2 = null;
				try {
					objStream2 = new SnapshotOutputStream(getSecondSnapshotFile(true));
					objStream2.writeInt(11);

					//Forked Thread to store Org/ReOrg/Skill

					Organization org;
					HashSet ACLs = new HashSet();
					int DUP_REDUCER = 0;
					ExtIterator it = getOrganizations().getSubtreeIterator();
					for (it.reset(); it.hasNext(); ) {
						org = (Organization) it.next();
						// Organizations, active and inactive, and reorganizations are prepared
						// before they are serialized. Job classifications, skills and folders are
						// written as the iterator returns them.
						org.prepareForSnapshot(true, false);
						ACLWrapper aw = new ACLWrapper(org.getAccessControlList());
						if (!ACLs.contains(aw))
							ACLs.add(aw);
						else
							DUP_REDUCER++;
						objStream2.writeObject(org);
					}
					// Each null marks the end of a section. The reader's loops stop on it, so the
					// order and count of these nulls must match the reader.
					objStream2.writeObject(null);

					it = getInactiveOrgRoot().getSubtreeIterator();
					for (it.reset(); it.hasNext(); ) {
						org = (Organization) it.next();
						org.prepareForSnapshot(true, false);
						objStream2.writeObject(org);
					}
					objStream2.writeObject(null);
					
					// Without a reorganization root only the terminator is written. The reader
					// then finds null as the first item and skips the section.
					if( getReOrganization() != null ) {		
						it = getReOrganization().getSubtreeIterator();
						for( it.reset(); it.hasNext(); ) {
							ReOrganization ro = (ReOrganization)it.next();
							ro.prepareForSnapshot(true, false);
							objStream2.writeObject(ro);
						}
					}
					objStream2.writeObject(null);

					it = getJobClassifications().getSubtreeIterator();
					for( it.reset(); it.hasNext(); )
						objStream2.writeObject(it.next());
					objStream2.writeObject(null);

					it = getSkills().getSubtreeIterator();
					for( it.reset(); it.hasNext(); )
						objStream2.writeObject(it.next());
					objStream2.writeObject(null); 
  
					it = getPortfolioFolders().getSubtreeIterator();
					for( it.reset(); it.hasNext(); )
						objStream2.writeObject(it.next());
					objStream2.writeObject(null);
					//  End of Thread to store Org/ReOrg/Skill


					objStream2.writeObject(getProjectTypes());
					// Issue types are stored keyed by internal id through issueTypesById rather
					// than as returned by getIssueTypes.
					objStream2.writeObject(issueTypesById());
					objStream2.writeObject(getEffortCategories());
					objStream2.writeObject(getScoreCardCriteria());
					objStream2.writeObject(getScoreCardCategories());
					
				} catch (Throwable e) { Verify.report(e); }
				finally {
					try {
						if (objStream2 != null) {objStream2.flush(); objStream2.close(); }
					} catch (IOException e) {}
				}
			}
			
			// Wraps an access control list so equal lists collapse in a HashSet. Equality is
			// decided by matchesItems, and the hash is the sum of type plus access id over all
			// items, cached in hash with -1 meaning not yet computed. Example: items (type 1, id
			// 10) and (type 2, id 20) hash to 33 in either order.
			class ACLWrapper {
				public AccessControlList acl;
				
				public ACLWrapper(AccessControlList acl) {
					this.acl = acl;
				}
				
				public int hash = -1;
				
		        @Override
                public boolean equals(Object other) {
		            if (other instanceof ACLWrapper) {
		                return acl.matchesItems(((ACLWrapper)other).acl);
		            }
		            return false;
		        }
		        
		        @Override
                public int hashCode() {
		            if (hash == -1) {
		            	hash = 0 ;
		            	for (Iterator<AccessItem> it = acl.iterator() ; it.hasNext(); ) {
		            		AccessItem item = it.next();
		            		hash += ((item.getType() + item.getAccessId()));
		            	}
					}
					return hash;
		        }
		    }
		};

		Thread threadB = null;
		// The second file is rewritten on its own thread only when the second mask shares a bit
		// with this constant.
		if((notSnapshotLoaded & 0x2400800a8L) != 0) {
			threadB = new Thread(objA);
			threadB.start();
		}

		try{
			// The user file starts with the header, the mask, the lower and upper generations, the
			// loader version map keyed by Long flag, the rights bits and the login id, which is
			// what loadSnapshot checks before reading any data.
			writeHeader(objStream);

			objStream.writeLong(jn);
        	objStream.writeLong(lastGeneration);
			objStream.writeLong(upperGeneration);

			long generationCheckFlag = getCacheableLoaderMask();
		   	
		   	HashMap verMap = new HashMap();
			Iterator it;
			it = serverLoaders.iterator();
			while (it.hasNext()) {
				ServerLoader sl= (ServerLoader)it.next();
				if ((sl.getFlag() & generationCheckFlag) != 0) {
					debugLog("Cache write "+ sl.getName()+"/Version = "+sl.getInternalVersion());
					verMap.put(new Long(sl.getFlag()), new Integer(sl.getInternalVersion()));
				}
			}
			
			objStream.writeObject(verMap);
            objStream.writeObject( Client.getCurrentRights().getBits());
			objStream.writeObject(Util.normalizeLoginId(Client.getCurrentUser().getLoginID()));

			getOrganizations().getSubtreeIterator();
			// Persons are prepared for transfer before writing, and the section ends with a null.
			for (it = personIterator(); it.hasNext();) {
				Person person = (Person) it.next();
				person.prepareForTransfer();
				objStream.writeObject(person);
			}
			objStream.writeObject(null);         
			
			ExtIterator iter;

			// Data of every published resource is written, then data of working resources that
			// have no published twin. A working resource with a twin reuses its twin's data when
			// read back, so its data is not written separately.
			iter = getPublishedResources().elements();
			for (iter.reset(); iter.hasNext();) {
				objStream.writeObject(((LaborResource) iter.next()).getPersonalResData());
			}
			
			iter = getWorkingResources().elements();
			for (iter.reset(); iter.hasNext();) {
				LaborResource tmp = (LaborResource) iter.next();
				if( tmp.getOtherMe() == null )
					objStream.writeObject(tmp.getPersonalResData());
			}  
			objStream.writeObject(null);
			
			List pubRes = null;
			// pubRes collects working twins to write only when working resources exist at all.
			if( getWorkingResources().size() != 0 )
				pubRes = new LinkedNodeList();

			iter = getPublishedResources().elements();
			for (iter.reset(); iter.hasNext();) {
				LaborResource tmp = (LaborResource)iter.next();
				tmp.getBaseResource().prepareForSave();
				// The published base resources form their own null-terminated section. A working
				// twin is kept for the next section only when its published copy is modified or
				// added.
				objStream.writeObject(tmp.getBaseResource());
				if( pubRes != null )
					if( tmp.isModified() || tmp.isAdded() ) {
						LaborResource lr = (LaborResource)tmp.getOtherMe();           
						if( lr != null ) {
                        	BaseLaborResource blr = lr.getBaseResource();
                        	blr.prepareForSave();
							pubRes.add(blr);
                        }
					}
            }
			objStream.writeObject(null);
			if( pubRes != null ) {
				// write working resources that have no published copy
				if( getWorkingResources().size() != getPublishedResources().size() ) {
					iter = getWorkingResources().elements();
					for( iter.reset(); iter.hasNext(); ) {
						LaborResource lr = (LaborResource) iter.next();
						if( lr.getOtherMe() == null ) {
                            lr.getBaseResource().prepareForSave();
							objStream.writeObject( lr.getBaseResource() );
                        }
					}
				}
				if( !pubRes.isEmpty() ) {
     				for( Iterator pit = pubRes.iterator(); pit.hasNext(); )
						objStream.writeObject(pit.next());
                }
			} 
			objStream.writeObject(null);

			// Published costs, then working costs, each prepared for serialization and ended by a
			// null. The reader needs published costs first to link the working ones.
			iter = getPublishedCosts().elements();
			for( iter.reset(); iter.hasNext(); ) {
				Cost tmp = (Cost)iter.next(); 
				tmp.prepareForSerialization();
				objStream.writeObject(tmp);
			}
			objStream.writeObject(null);
			
			iter = getWorkingCosts().elements();
			
			for( iter.reset(); iter.hasNext(); ) {
				Cost tmp = (Cost)iter.next();
				tmp.prepareForSerialization();
				objStream.writeObject(tmp);
			}
			objStream.writeObject(null);
			iter = getUsers().elements();
			for(iter.reset(); iter.hasNext(); ) { 
                BasicUser bu = (BasicUser) iter.next();
				// A User with an empty login id is stored as its BaseUser. One with a login id is
				// reduced to a UserAdjunct of internal id and login id. Other users are stored as
				// they are. readSnapshotBody rebuilds each form.
				if (bu instanceof User) {
                    if (bu.loginId == null || bu.loginId.length() == 0)
					    objStream.writeObject(((User) bu).getBaseUser());
                    else
                        objStream.writeObject(new Person.UserAdjunct(bu.getInternalId(), bu.getLoginID()));
				} else {
					objStream.writeObject(bu);
				}
			}
			objStream.writeObject(null);

			iter = getResourceRequests().iterator();
			for(iter.reset(); iter.hasNext(); ) { 
				ResourceRequest rr = (ResourceRequest)iter.next();
				rr.prepareForSerialization();
				objStream.writeObject(rr);
			}
			objStream.writeObject(null);
		} catch (IOException e) { Verify.report(e); }

		try {
			// Waits for both side files, so all three are complete before saveSnapshot writes the
			// pending ids and closes the user file.
			if( threadA != null) threadA.join();
			if( threadB != null) threadB.join();
		} catch (InterruptedException e) { Verify.report(e, "Write Cache thread was interrupted"); }
	}

	@Override
    public long fetchSnapshot( long jn, long previousMask, SnapshotInfo info) throws ExtException {
		// The request, in order: request header, session id, jn, the requested mask or -1 when
		// info is null, and lastGeneration. The loader version map is sent only when
		// lastGeneration is not -1, matching the server, which reads it only in that case.
		// Criteria strings follow in the order handleSnapshotRequest reads them: user, resource
		// request, cost, then resource criteria, then person.
		ServletConnection servlet = null;
		try {
			DBMetaData meta = Client.getRequestHeader().getMetaData();
			servlet = new ServletConnection( Client.getClientInfo(), "getSandboxSnapshot");
			servlet.getRequestStream().writeObject(Client.getRequestHeader());
			servlet.getRequestStream().writeLong(Client.getSessionId());
			servlet.getRequestStream().writeLong(jn);
			servlet.getRequestStream().writeLong(info==null?-1:info.requestedMask);
			servlet.getRequestStream().writeLong(this.lastGeneration);
			HashMap verMap = new HashMap();
			if (lastGeneration != -1) {
			    Iterator it = serverLoaders.iterator();
			    while (it.hasNext()) {
			    	ServerLoader sl= (ServerLoader)it.next();
					if ((sl.getFlag() & jn) != 0) {
						debugLog( "Requesting "+sl.getName()+"/Version = "+sl.getInternalVersion());
						// This map is keyed by loader name, unlike the snapshot file's map, which
						// is keyed by flag. Only loaders with a flag bit in jn are listed.
						verMap.put(sl.getName(), new Integer(sl.getInternalVersion()));
					}
				}
				servlet.getRequestStream().writeObject(verMap);
			} 
			if( ( jn & 0x100000800200L) != 0 )  {
				String userCriteria;

				// Users newer than lastGeneration are chosen either by the user table's own
				// generation or by joining the person table and using its generation.
				if( !usesPersonUserJoin() ) 
					userCriteria = " WHERE (" + UserTable.GENERATION.getFullName(meta) + " > " + Long.toString(lastGeneration) + ")";
				else 
					userCriteria = "WHERE (" + UserTable.ID.getFullName(meta) + " = " + PersonTable.ID.getFullName(meta) + ") AND (" + PersonTable.GENERATION.getFullName(meta) + " > " + Long.toString(lastGeneration) + ")";
				servlet.getRequestStream().writeObject (Enigma.encryptString(userCriteria));
				// The server reads this boolean to choose the user record type: true asks for
				// BasicUser, false for BaseUser. A jn bit of 0x100000000000 overrides both with
				// UserAdjunct.
				servlet.getRequestStream().writeBoolean(usesPersonUserJoin());
			} 
			if( ( jn & 0x100000000L) != 0 )  {
				String rrCriteria;
				rrCriteria = RacOrganizerStatics.buildLoggedInUserCriteria( meta, lastGeneration, !Client.getCurrentRights().hasSubRight(Rights.rightBit46Set) );
				// A null criteria is sent as an empty string. The server turns an empty string
				// back into null before selecting.
				if( rrCriteria == null) {
					rrCriteria = "";
				}
				servlet.getRequestStream().writeObject (Enigma.encryptString(rrCriteria));
			} 
			if( ( jn & 0x2001L) != 0 )  {
				long startValue = lastGeneration;
				// reloadCosts makes the start value -1, so the criteria are not limited to newer
				// generations.
				if (reloadCosts) { 
					startValue = -1;
				}
				String costCriteria = buildCostCriteria(meta, jn, costFilter, startValue, false); 
				servlet.getRequestStream().writeObject(Enigma.encryptString(costCriteria));
			} 
			String prdCriteria = null;
			String ciCriteria = null;
			if((jn & 0x4040L) != 0) { 
				// myLabor is true when jn holds only one of the two bits of 0x4040. In that case
				// only rows with publish state 0 are requested.
				boolean myLabor = ( jn & 0x4040L) != 0x4040L;
				long ecValue = lastGeneration;
				// A resource reload asks for all generations and, when the upper generation is
				// bounded, resets it to -1. getLoggedInUserCriteria then clamps the start value to
				// that upper value.
				if (reloadResources) {
					ecValue = -1;
					if (upperGeneration !=  Long.MAX_VALUE)
						upperGeneration = -1;
				}
				boolean workingresources = true;
				ArrayList tmpdy = orgFilter;
				// Users holding the sub-right, or requests with jn bit 0x20000, get neither the
				// organization filter nor the restriction to the current user.
				if (Util.isClient() && Client.getCurrentRights().hasSubRight(Rights.rightBit46Set)) {
						workingresources = false;
						tmpdy = null;
				} else if( (jn & 0x20000L) != 0) { 
					workingresources = false;
					tmpdy = null;
				}
				String blrCriteria1 = buildBlrCriteria(meta, ecValue, upperGeneration, tmpdy, workingresources, false);
				// An empty criteria is replaced by a condition that every row with a non-negative
				// user id meets, so a WHERE clause always exists for the appended conditions.
				if (blrCriteria1.length() == 0) 
					blrCriteria1 = "WHERE "+ BaseLaborResourceTable.USER_ID.getFullName(meta) + " >= 0"; 
				if(myLabor) { 
					String andString = "";
					if (blrCriteria1.length() > 0) andString = " AND ";
					else andString = "WHERE ";
					blrCriteria1 += andString+ BaseLaborResourceTable.PUBLISH_STATE.getFullName(meta) + " = " + 0;
				}
				// Sorting by user id and then publish state delivers the rows of one user
				// together. The reading loop relies on this when it pairs a published resource
				// with the working one that follows it.
				String blrSort = " ORDER BY " + BaseLaborResourceTable.USER_ID.getFullName(meta) + "," + BaseLaborResourceTable.PUBLISH_STATE.getFullName(Client.getRequestHeader().getMetaData()); 
				String tmpblrCriteria = blrCriteria1 + blrSort;
				servlet.getRequestStream().writeObject(Enigma.encryptString(tmpblrCriteria));
				debugLog("LOAD_WORKINGRESOURCES blr: "+ tmpblrCriteria);
				prdCriteria = buildPrdCriteria(meta, ecValue, upperGeneration, tmpdy, workingresources, myLabor);
				if(prdCriteria != null && prdCriteria.length() > 0) {
					// Calendar inputs are selected by joining the personal resource data table
					// under the same criteria and matching each input's person id to the data's
					// user id. Without data criteria, ciCriteria stays null.
					ciCriteria = "," + TableDef.getFullTableName(meta, PersonalResDataTable.tableName()) + prdCriteria + " AND (" + CalendarInputTable.personIdColumn.getFullName(meta) + " = " + PersonalResDataTable.USER_ID.getFullName(meta) + ")"; 
				}
				servlet.getRequestStream().writeObject(Enigma.encryptString(prdCriteria));
				servlet.getRequestStream().writeObject(Enigma.encryptString(ciCriteria));
			}

			// The start value is -1 only when resources are reloaded and data criteria were built.
			// A previous mask with bit 0x200 adds the "not a user" condition. Without resource
			// bits, only persons who are users are selected.
			if( (jn & 0x4240L) != 0) { 
				long startValue = lastGeneration;
				if (reloadResources) {
					if( prdCriteria != null)
						startValue = -1;
				}
				boolean loadUsers = (jn & 0x200L) != 0;
				boolean timesheets = (previousMask & 0x200L) != 0;
				boolean workingResources = (jn & 0x4040L) != 0;
				String personCriteria = buildPersonCriteria(meta, startValue, upperGeneration, prdCriteria, !workingResources, loadUsers, timesheets);
				debugLog(maskToString(jn & 0x804240L) + " person: "+personCriteria);
				servlet.getRequestStream().writeObject(Enigma.encryptString(personCriteria));
			}
			servlet.sendRequest();
			servlet.receiveResponse();

			ObjectInputStream objStream = servlet.getResponseStream();
			// The server echoes the requested mask first, so a non-zero value means data follows.
			// The variable is then reset to collect only the bits actually applied.
			long loaded = objStream.readLong();
			
			if (loaded != 0) {
				loaded = 0;
				// System data comes as a map from loader name to Tandem only when jn has a bit
				// outside this constant; the server applies the same test. Entries are removed as
				// loaders take them, so anything left afterwards was not taken by any interested
				// loader.
				if( (jn & ~0x100100806241L) != 0 ) {
					showProgress( resourceBundle.getString( "Reading_System_data" ) );
					HashMap map = (HashMap) objStream.readObject();
					if(( map != null) && (!map.isEmpty())){
						Iterator it;
						for (it = serverLoaders.iterator(); it.hasNext();) {
							ServerLoader sl= (ServerLoader)it.next();
							long flag = sl.getFlag();
							if( ( flag & jn ) != 0 ) { 
								String sln = sl.getName();
								Tandem dt = null;
								if (map.containsKey(sln)) {
									debugLog( "Received "+sl.getName()+"/Version = "+sl.getInternalVersion());
									dt = (Tandem) map.remove(sln);
									// A version of -99 with no data is skipped, leaving the loader
									// unchanged. Otherwise the loader's apply decides whether its
									// flag counts as loaded.
									if (dt.version == -99 && dt.data == null) {
										debugLog( "Skipped! ");
									} else if (sl.apply(this,dt))
									{
										debugLog( "Updated Version for "+sl.getName()+"/Version = "+sl.getInternalVersion());
										loaded |= sl.getFlag();
									} else {
										logger.warn("Failed processing "+sl.getName() + "("+maskToString(sl.getFlag())+")");
									}
								} else {
									debugLog( "Didn't find "+sl.getName()+"("+maskToString(sl.getFlag())+")");
								}
							} else {
								debugLog( "Not interested: "+sl.getName()+"(" + maskToString(sl.getFlag()) + ")" );
							}
						}
						// This assignment replaces the info mask; the sections below only OR bits
						// into it.
						if (info != null) info.loadedMask = jn & infoMask;
						if (Util.isVerbose() && map.size() > 0) {
							System.out.println("Missed a few (" + map.size()+"):");
							it = map.entrySet().iterator();
							while (it.hasNext()) {
								Map.Entry me = (Map.Entry) it.next();
								System.out.println(me.getKey()+" : "+me.getValue());
							}
						}
					}
				}

				if( ( jn & 0x2001L) != 0 )  { 
					List costList;
					showProgress( resourceBundle.getString( "Reading_Cost_Item_data" ) );
					costList = (List) objStream.readObject();
					Verify.check(costList!=null,"Didn't get costList");
					if (costList != null) {
						Cost prevCost = null;
						// Costs arrive sorted by internal id, then version. A published cost
						// becomes prevCost. A following working cost links to it when the ids
						// match, or else looks up its published copy. prevCost is cleared after
						// each link, so one published cost links to at most one working cost here.
						for( Iterator it = costList.iterator(); it.hasNext();) { 
							Cost cost = (Cost) it.next();
							cost.setDBstate(1);
							cost.setSandbox(this); 
							if( cost.isPublished() ) { 
								prevCost = cost;
								addPublishedCost( prevCost );
							} else { 
								if( prevCost == null || cost.getInternalID() != prevCost.getInternalID() )
									prevCost = getPublishedCosts().findById(cost.getInternalId());
								if( prevCost != null ) { 
									prevCost.setOtherMe( cost );
									cost.setOtherMe( prevCost );
									prevCost = null;
								}
								addWorkingCost(cost);
							} 
						} 
						// The cost bits count as loaded on a first load, on a reload or when rows
						// arrived. An empty incremental result still marks them in info.
						if (lastGeneration == -1 || reloadCosts || !costList.isEmpty()) 
							loaded |= 0x2001L & jn;
						if( info != null )
							info.loadedMask |= 0x2001L & jn;
					} 

				} 

				List personList = null;
				if( ( jn & 0x4240L) != 0 )  { 
					Person p;
					showProgress( resourceBundle.getString( "Reading_Person_data" ) );
					personList = (List) objStream.readObject();
					Verify.check(personList!=null, "Didn't get personList");
					if (personList != null) {
						for (Iterator it = personList.iterator(); it.hasNext();) {
							p = (Person) it.next();
							p.setDBstate(1);
							addPerson(p, false);
							debugLog( "LOADED PERSON "+p+"/Gennum = "+p.getGroupId());
						}
					} 
				} 

				/*
                 *  Users arrive as BaseUser, Person.UserAdjunct or BasicUser records
                 */
				if( ( jn & 0x100000800200L) != 0 )  {
					BasicUser u;
					Object o;
					List userList;

					showProgress( resourceBundle.getString( "Reading_Users_data" ) );
					userList =(List)objStream.readObject();
					Verify.check(userList!=null,"Didn't get userlist");
					if (userList != null) {
						for (Iterator it = userList.iterator(); it.hasNext();) {
							o = it.next();
							u=null;
							Person owner;

							if (o instanceof BaseUser) {
								((BaseUser)o).setDBstate(1);
								owner = findPerson(((BaseUser)o).getPersonId());
								if( owner == null )
									continue;
								debugLog( "LOADED USER "+o+"/Gennum = "+((BaseUser)o).getSessionToken());
								debugLog( "     Person "+owner+"/Gennum = "+owner.getGroupId());
								u = new User( this, owner, (BaseUser) o, false);
							} else if (o instanceof Person.UserAdjunct) {
								Person.UserAdjunct ua = (Person.UserAdjunct)o;
								owner = findPerson(ua.getOwnerId());
								if( owner == null )
									continue;
								u = new User( this, owner, ua.getLowerName() );
							} else {
								u = (BasicUser) o;
							}
							getUsers().addUser(u);
						} 
						if (lastGeneration == -1 || !userList.isEmpty()) 
							loaded |= (usesPersonUserJoin()? 0x800000L : 0x200L);
						if( info != null )
							info.loadedMask |= (usesPersonUserJoin()? 0x800000L : 0x200L);
					} 
				} 

				if( ( jn & 0x4040L) != 0 )  {
					BaseLaborResource blr;
					List blrList;
					List prdList;
					showProgress( resourceBundle.getString( "Reading_Personal_Calendar" ) );
					// Personal resource data may arrive as a LinkedList or array of pass-through
					// records, converted here with toPersistentObject, or as a plain List of
					// objects. The server currently sends the array form.
					Object o = objStream.readObject();
					prdList = null;
					if( o instanceof LinkedList) {
						prdList = (LinkedList) o;
						for(ListIterator it = prdList.listIterator(); it.hasNext(); )
							it.set (((PersistentObject.BlobPassThruRec) it.next()).toPersistentObject()); 
					} else if( o instanceof List) {
						prdList = (List) o;
					} else if( o instanceof Object[]) {
						Object prdArray[] = (Object[]) o;
						prdList = new ArrayList(prdArray.length);
						for (int i = 0; i < prdArray.length; i++)
							prdList.add(((PersistentObject.BlobPassThruRec) prdArray[i]).toPersistentObject());
					}
					Verify.check(prdList!=null, "Didn't get prdList");
					HashMap usedPrdList = new HashMap();
					HashMap unusedPrdList = new HashMap();
					// Both maps hold the same objects keyed by user id: usedPrdList serves
					// published resources and unusedPrdList serves working ones. They are filled
					// only when persons were also read in this response.
					if(prdList!=null && personList!=null) {
						for (Iterator it = prdList.iterator(); it.hasNext();) {
							PersonalResData prd = (PersonalResData)it.next();
							prd.setDBstate(1);
							unusedPrdList.put(new Long(prd.getUserId()), prd);
							usedPrdList.put(new Long(prd.getUserId()), prd);
							debugLog("Loaded/Hashed PRD: "+prd+"/iv="+prd.getInternalVersion()+"/gennum="+prd.getGenerationNumber());
						}
					}
					o = objStream.readObject();
					List ciList = null;
					if( o instanceof List)
						ciList = (List) o;
					Verify.check(ciList!=null, "Didn't get ciList");
					if( ciList!=null) {
						// Each calendar input sets the work schedule and generation number of the
						// data for its user in both maps.
						for (Iterator it = ciList.iterator(); it.hasNext();) {
							CalendarInputs ci = (CalendarInputs)it.next();
							PersonalResData prd = (PersonalResData)unusedPrdList.get(new Long(ci.getUserId()));
							if ( prd != null  ) {
								prd.setWorkSchedule(ci.getSchedule());
								prd.setGenerationNum(ci.getStatus());
							}
							prd = (PersonalResData)usedPrdList.get(new Long(ci.getUserId()));
							if ( prd != null  ) {
								prd.setWorkSchedule(ci.getSchedule());
								prd.setGenerationNum(ci.getStatus());
							}
						}
					}               

					showProgress( resourceBundle.getString( "Reading_Labor_Resource_data" ) );
					o = objStream.readObject();
					blrList = null;
					if( o instanceof LinkedList) {
						blrList = (LinkedList) o;
						for(ListIterator it = blrList.listIterator(); it.hasNext(); )
							it.set (((PersistentObject.BlobPassThruRec) it.next()).toPersistentObject()); 
					} else if( o instanceof List) {
						blrList = (List) o;
					} else if( o instanceof Object[]) {
						Object blrArray[] = (Object[]) o;
						blrList = new ArrayList(blrArray.length);
						for (int i = 0; i < blrArray.length; i++)
							blrList.add(((PersistentObject.BlobPassThruRec) blrArray[i]).toPersistentObject());
					}
					Verify.check(blrList!=null,"Didn't get blrList");
					if( blrList != null ) { 
						if( personList != null && prdList!=null) {
							LaborResource prLR = null;
							for (Iterator it = blrList.iterator(); it.hasNext();) {
								blr = (BaseLaborResource) it.next();
								blr.setDBstate(1);
								Person person = findPerson(blr.getUserId());
								// A resource whose person is unknown is skipped; a warning is
								// logged only for user ids above -1.
								if( person == null ) {
									if(blr.getUserId()>-1)
										logger.warn("Could not find person for resource. ID = "+blr.getUserId());
									continue;
								}
								debugLog( "LOADED BLR "+blr+"/Pub?="+blr.isPublicCopy()+"/Gennum = "+blr.getGenerationNum()); 
								debugLog( "    Person "+person + "/Gennum = "+person.getGroupId()); 
								PersonalResData prd ;
								// The data is taken out of the map matching the copy kind, so
								// whatever remains afterwards had no resource in this response. If
								// none is found, the data of an already loaded resource with that
								// user id is reused.
								if(blr.isPublicCopy())	 
									prd = (PersonalResData)usedPrdList.remove(new Long(blr.getUserId()));
								else
									prd = (PersonalResData)unusedPrdList.remove(new Long(blr.getUserId()));
								if( prd == null) {
									LaborResource existing = getPublishedResources().findById(blr.getUserId());
									if(existing==null)
										existing = getWorkingResources().findById(blr.getUserId());
									if(existing!=null)
										prd = existing.getPersonalResData();
									else
										logger.warn("Could not find PersonalResData for resource. ID = "+blr.getUserId());
								}
								LaborResource lr ;
								if(blr.isPublicCopy()) {
									lr = getPublishedResources().findById(blr.getUserId());
									// An existing resource with the same id is updated in place.
									// When its person differs by samePerson, the collection's
									// index is rebuilt.
									if(lr!=null && !samePerson(lr.getPerson(), person)) {
										getPublishedResources().rebuildIndex();
									}
								} else {
									lr = getWorkingResources().findById(blr.getUserId());
									if(lr!=null && !samePerson(lr.getPerson(), person)) {
										getWorkingResources().rebuildIndex();
									}
								}
								if(lr!=null) {	
									lr.setBaseResource(blr);
									lr.setPersonalResData(prd);
									lr.setPerson(person);
								} else {	
									lr = new LaborResource( this, person, prd, blr);
								}
								if( lr.isPublished() ) {
									prLR = lr;
									addPublishedResource( lr );
								} else {
									// Pairing relies on the user id and publish state sort order:
									// a working resource links to the published one read just
									// before it when their ids match, and prLR is cleared
									// afterwards.
									if( prLR != null && lr.getInternalID() == prLR.getInternalID() ) {
										prLR.setOtherMe( lr );
										lr.setOtherMe( prLR );
										lr.getPerson().setWorkingCopy( prLR.getPublishState() != 2 );
										lr.getPersonalResData().setWorkingCopy( prLR.getPublishState() != 2 );
										prLR = null;
									}
									addWorkingResource(lr);
								}
							} 
							if( lastGeneration==-1 || reloadResources || !blrList.isEmpty() ) 
								loaded |= (0x4040L & jn);
							if( info!= null)
								info.loadedMask |= (0x4040L & jn);
						} 
					} 
					// Data left over in either map belongs to resources not sent in this response.
					// It is attached to already loaded published or working resources with the
					// same user id.
					if(!usedPrdList.isEmpty()) {
						for (Iterator it = usedPrdList.values().iterator(); it.hasNext();) {
							PersonalResData prd = (PersonalResData)it.next();
							LaborResource lr = getPublishedResources().findById(prd.getUserId());
							if(lr!=null) {
								lr.setPersonalResData(prd );
								loaded |= (0x40L & jn);
								if( info != null)
									info.loadedMask |= (0x40L & jn);
							}
						}
					}  
					if(!unusedPrdList.isEmpty() && getWorkingResources().getItems().size() > 0) {
						for (Iterator it = unusedPrdList.values().iterator(); it.hasNext();) {
							PersonalResData prd = (PersonalResData)it.next();
							LaborResource lr = getWorkingResources().findById(prd.getUserId());
							if(lr!=null) {
								lr.setPersonalResData(prd );
								loaded |= (0x4040L & jn);
								if( info != null)
									info.loadedMask |= (0x4040L & jn);
							}
						}
					}  
				} 

				if (( jn & 0x100000000L) != 0) {
					showProgress( resourceBundle.getString("Reading_Resource_Request_data") );
					LinkedNodeList resReqList =(LinkedNodeList)objStream.readObject();
					Verify.check(resReqList!=null,"Didn't get Resource Request List");
					if(resReqList!=null) {
						for( Iterator it = resReqList.iterator(); it.hasNext(); ) {
							ResourceRequest rr = (ResourceRequest)it.next();
							rr.setDBstate( 1 );
							getResourceRequests().addOrReplace((OrganizedPO) rr);
						}

						if( lastGeneration == -1 || !resReqList.isEmpty() )
							loaded |= 0x100000000L;
						if( info != null)
							info.loadedMask |= 0x100000000L;
					}    
				}  
				
				// The trailing values are present only when a requested mask was sent, matching
				// the server's test on startingPoint: server time, session generation, current
				// generation, then the cost and resource generations if their bits were requested.
				if( info != null && info.requestedMask != -1 ) {
					info.serverTime = objStream.readLong();
					Util.setServerTime(info.serverTime);

					info.sessionGeneration = objStream.readLong();
					info.currentGeneration = objStream.readLong();
					if( (info.requestedMask & 0x2001L)!= 0)
						info.costGeneration = objStream.readLong();
					if( (info.requestedMask & 0x4040L) != 0)
						info.resourceGeneration = objStream.readLong();
				}
			}

			servlet.closeResponse();
			return loaded;

		} catch (Throwable e)  {			
			// The response is closed on any failure, and the failure is rethrown wrapped as
			// ExtException.
			if (servlet != null) {
				try { servlet.closeResponse(); } catch (Throwable t) {}
			}
			throw ExtException.wrap(e, "Failed while requesting sandbox snapshot data." );
		} 
	}

	public static boolean samePerson(Person p1, Person p2) {
		// Two persons count as the same when they are the same object or when their name parts id,
		// last, first and middle all match, a null matching only a null.
		if(p1 == p2)
			return true;
		if((p1 == null) || (p2 == null))
			return false;

		PersonName person1Name = p1.getPersonName();
		PersonName person2Name = p2.getPersonName();
		return (equalsNullSafe(person1Name.getID(), person2Name.getID()) &&
				equalsNullSafe(person1Name.getLast(), person2Name.getLast()) &&
				equalsNullSafe(person1Name.getFirst(), person2Name.getFirst()) &&	
				equalsNullSafe(person1Name.getMiddle(), person2Name.getMiddle()));
	}
	
	public static boolean equalsNullSafe(Object obj1, Object obj2) {
		// Two nulls are equal; a single null is not.
		if(obj1 == obj2)
			return true;
		if((obj1 == null) || (obj2 == null))
			return false;
		return (obj1.equals(obj2));
	}
	
	/**
	 * Answers a snapshot request on the server.
	 * @param ois Request object input stream from client
	 * @param ret Return object stream to client
	 * @param sd session data of the request
	 */
	public static void handleSnapshotRequest(ObjectInputStream ois, ObjectOutputStream ret, SessionData sd) {
		// doPassThru is always true, so personal resource data and base labor resources are sent
		// as arrays of pass-through records.
		boolean doPassThru = true;
		Database db = null;
		Object past1 = Util.startTimer();
		int step = 1;
		try {
			Object msg1 = "";

			// Reads the request in the order fetchSnapshot writes it. The version map follows only
			// when the client's generation is not -1, and each criteria string is present only
			// when its mask bits are set.
			DBReqHeader dbrh = (DBReqHeader)ois.readObject();
			long userLogin = ois.readLong();
			long ed = ois.readLong();
			long startingPoint = ois.readLong();
			long clientGenerationNumber = ois.readLong();
			HashMap myMap = null;
			if (clientGenerationNumber != -1) 
				myMap = (HashMap)ois.readObject();
				
			String userCriteria = null;
			String costCriteria = null;
			String personCriteria = null;
			String prdCriteria = null;
			String blrCriteria1 = null;
			String ciCriteria1 = null;
			String resReqCriteria = null;
			// era defaults to true and is read only when user criteria are sent.
			boolean era = true;   

			if( ( ed & 0x100000800200L) != 0) {
				userCriteria  = Enigma.decryptString((String)ois.readObject());
				era = ois.readBoolean();
			}
			if( (ed & 0x100000000L) != 0)
				resReqCriteria = Enigma.decryptString((String)ois.readObject());
			if( ( ed & 0x2001L) != 0) {
				costCriteria = Enigma.decryptString((String)ois.readObject());
			}
			if( (ed & 0x4040L) != 0) {
				blrCriteria1 = Enigma.decryptString((String)ois.readObject());
				prdCriteria = Enigma.decryptString((String)ois.readObject());
				ciCriteria1 = Enigma.decryptString((String)ois.readObject());
			}
				
			if( ( ed & 0x4240L) != 0)
				personCriteria = Enigma.decryptString((String)ois.readObject());

			debugLog("doGetSnapshotRequest.ed: "+maskToString(ed));
			msg1 = "basicSuccess";
			// The success marker is written before the database is opened, followed by the echo of
			// the mask that the client tests for non-zero.
			ret.writeObject(msg1);
			db = new Database (dbrh.getConnParam(), dbrh.getMetaData(), dbrh.getTimeout());

			ret.writeLong(ed);
			past1 = Util.logTimer("doGetSnapshotRequest.DoneReading", past1);
			if( ed != 0) {
				if( (ed & ~0x100100806241L) != 0 ) {
					// The configuration data for the connection's domain selects the latest system
					// data, using the client's version map and generation.
					Map latestSandboxItems = PSServlet.getConfigData(dbrh.getConnParam().getDomainPath()).getLastestSandboxItems(db, ed, myMap, clientGenerationNumber);
					ret.writeObject(latestSandboxItems);
					if (latestSandboxItems != null) past1 = Util.logTimer("doGetSnapshotRequest.latestSandboxMap.size():"+latestSandboxItems.size()+"/time=", past1);
				}
				if( (ed & 0x2001L) != 0 ) {
					List costList=new LinkedNodeList();
					// A successful select sends the list; otherwise null is sent, which the client
					// reports through Verify.check.
					if (PersistentObject.selectBlobFromDB(db, costList, costCriteria, CostTable.DATA, false)) {
						ret.writeObject(costList);
						past1 = Util.logTimer("LOAD_WORKINGCOSTS/size="+costList.size()+"/time=", past1);
						if( past1 != null) System.out.println("\tcostCriteria:" + costCriteria); 
						costList.clear();
					} else {
						past1 = Util.logTimer("LOAD_WORKINGCOSTS/size=EMPTY/time=", past1);
						if( past1 != null) System.out.println("\tcostCriteria:" + costCriteria); 
						ret.writeObject(null);
					}
					costList = null;
				}
				if( ( ed & 0x4240L) != 0 ) {
					List personList = new LinkedNodeList();
					if (PersistentObject.selectFromDB(db, personList, personCriteria, "com.selsaza.psnext.framework.Person")) {
						ret.writeObject(personList);
						past1 = Util.logTimer("LOAD_PERSONS/size="+personList.size()+"/time=", past1);
						if( past1 != null) System.out.println("\tpersonCriteria:" + personCriteria); 
						personList.clear();
					} else {
						past1 = Util.logTimer("LOAD_PERSONS/size=EMPTY/time=", past1);
						if( past1 != null) System.out.println("\tpersonCriteria:" + personCriteria); 
						ret.writeObject(null);
					}
					personList = null;
				}

				if( ( ed & 0x100000800200L) != 0)  {
					List userList = new LinkedList();
					// A mask bit of 0x100000000000 selects UserAdjunct rows, and otherwise the
					// client's era flag chooses BasicUser or BaseUser.
					String flavor;
					if( ( ed & 0x100000000000L) != 0) 
						flavor = "com.selsaza.psnext.framework.Person$UserAdjunct";
					else if( era )
						flavor = "com.selsaza.psnext.framework.BasicUser";
					else 
						flavor = "com.selsaza.psnext.framework.BaseUser";
					if(PersistentObject.selectFromDB(db, userList, userCriteria, flavor)) {
						ret.writeObject(userList);
						past1 = Util.logTimer("LOAD_ANY_USERS."+(flavor.substring(30))+"/size="+userList.size()+"/time=", past1);
						if( past1 != null) System.out.println("\tuserCriteria:" + userCriteria); 
						userList.clear();
					} else {
						past1 = Util.logTimer("LOAD_ANY_USERS."+(flavor.substring(30))+"/size=EMPTY/time=", past1);
						if( past1 != null) System.out.println("\tuserCriteria:" + userCriteria); 
						ret.writeObject(null);
					}
					userList = null;
				}              

				if( ( ed & 0x4040L) != 0) {
					debugLog("LOAD_WORKINGRESOURCES: "+prdCriteria);
					
					if (doPassThru) {
						Object prdArray[] = new PersistentObject.BlobPassthru(PersonalResDataTable.DATA).selectRecords(db,prdCriteria);
						ret.writeObject(prdArray);
						past1 = Util.logTimer("LOAD_PRD/PassThru/size="+prdArray.length+"/time=", past1);
						if( past1 != null) System.out.println("\tprdCriteria:" + prdCriteria); 
					} else {
						List prdList = new LinkedNodeList();
						if(PersistentObject.selectBlobFromDB(db, prdList, prdCriteria, PersonalResDataTable.DATA, false)) {
							ret.writeObject(prdList);
							past1 = Util.logTimer("LOAD_PRD/blob/size="+prdList.size()+"/time=", past1);
							if( past1 != null) System.out.println("\tprdCriteria:" + prdCriteria); 
							prdList.clear();
						} else {
							ret.writeObject(null);
							past1 = Util.logTimer("LOAD_PRD/blob/size="+prdList.size()+"/time=", past1);
							if( past1 != null) System.out.println("\tprdCriteria:" + prdCriteria); 
						}
						prdList = null;
					}

					// Calendar inputs are written between the personal resource data and the base
					// labor resources, which is the order the client reads them.
					List ciList = new LinkedNodeList();
					if(PersistentObject.selectFromDB(db, ciList, ciCriteria1, "com.selsaza.psnext.mywork.CalendarInputs")) {
						ret.writeObject(ciList);
					} else 	 {ret.writeObject(null); }
					ciList = null;
					
					if (doPassThru) {
						Object blrArray[] = new PersistentObject.BlobPassthru(BaseLaborResourceTable.DATA).selectRecords(db, blrCriteria1);
						ret.writeObject(blrArray);
						past1 = Util.logTimer("LOAD_WORKINGRESOURCES/PassThru/size="+blrArray.length+"/time=", past1);
						if( past1 != null) System.out.println("\tblrCriteria:" + blrCriteria1); 
						blrArray = null;
					} else {
						List blrList = new LinkedNodeList();
						if(PersistentObject.selectBlobFromDB(db, blrList, blrCriteria1, BaseLaborResourceTable.DATA, false)) {
							ret.writeObject( blrList );
							past1 = Util.logTimer("LOAD_WORKINGRESOURCES/blob/size="+blrList.size()+"/time=", past1);
							if( past1 != null) System.out.println("\tblrCriteria:" + blrCriteria1); 
							blrList.clear();
						} else {
							past1 = Util.logTimer("LOAD_WORKINGRESOURCES/blob/size=EMPTY/time=", past1);
							if( past1 != null) System.out.println("\tblrCriteria:" + blrCriteria1); 
							ret.writeObject(null);
						}
						blrList = null;
					}
				}

				if( ( ed & 0x100000000L ) != 0 ) {
					List resReqList = null;
					// Without resource request criteria, an empty list is sent. Empty criteria
					// become null before the select, and a failed select sends null.
					if( resReqCriteria != null ) {
						if( resReqCriteria.length() == 0 )
							resReqCriteria = null;
						resReqList = new LinkedNodeList();
						if(!PersistentObject.selectFromDB(db, resReqList, resReqCriteria, "com.selsaza.psnext.projectplanner.ResourceRequest"))
							resReqList = null;
					} else {
						resReqList = new LinkedNodeList();
					}

					ret.writeObject(resReqList);
					past1 = Util.logTimer("LOAD_RESOURCE_REQUESTS/size="+(resReqList == null ? "EMPTY" : String.valueOf(resReqList.size()))+"/time=", past1);
					if( past1 != null) System.out.println("\trrCriteria:" + resReqCriteria); 
					if (resReqList != null) resReqList.clear();
					resReqList = null;
				}

				// Sends the trailer the client expects: server time, the user's socket generation
				// or -1 if it cannot be loaded, and the current generation. The cost and resource
				// generations follow when requested, read from the row whose id is -100.
				if( startingPoint != -1) {
					ret.writeLong(System.currentTimeMillis());
					long myGenerationNumber = -1;
					try {
						myGenerationNumber = UserSocketInfo.loadUserSocketInfo(db, userLogin).getGenerationNumber();
					} catch (Throwable t) {
					}
					ret.writeLong(myGenerationNumber);
					ret.writeLong(GenerationNumberProcessor.readCurrentGenerationNumber(db));

					if( ( startingPoint & 0x2001L) != 0) {
						ret.writeLong( new GenNumGetter(CostTable.ID, CostTable.GENERATION, -100).getGenerationNumber(db));
					}
					if( ( startingPoint & 0x4040L) != 0)
						ret.writeLong( new GenNumGetter(BaseLaborResourceTable.USER_ID, BaseLaborResourceTable.GENERATION,-100).getGenerationNumber(db));
				}
				past1 = Util.logTimer("doGetSnapshotRequest.ToFinsh", past1);
				ret.flush();

			}
		}
		catch (Throwable e)
		{
			// Errors are only logged, and nothing further is written to the client.
			Sandbox.logger.error("Exception encountered during getSnapshot request", e);
		}
		finally
		{
			Util.logElapsed("" + step++ + ":", past1);
			if (db != null)
			{
				try
				{
					// The database opened for this request is always closed here; a failure to
					// close is logged as a warning.
					db.close2();
				}
				catch (Throwable ee)
				{
					Sandbox.logger.warn("Problems closing db connection for getSnapshot request",ee);
				}
			}
		}
	}

	public static String buildPrdCriteria(DBMetaData meta, long startValue, long upperValue, ArrayList orgs, boolean restrictToUser, boolean publishedOnly) {
		// Selects personal resource data rows by their generation, joined to the person table,
		// whose active flag is used on full loads.
		return getLoggedInUserCriteria(meta, PersonalResDataTable.GENERATION, PersonTable.ACTIVE_FLAG, PersonalResDataTable.USER_ID,
				startValue, upperValue, orgs, restrictToUser, publishedOnly);
	}

	/**
	 * The criteria of the cost items to load (load mask jn): only newer generations when startValue is
	 * not -1, else those of the filter's organization ids (a list of id texts) and, with orgOrHistory, of
	 * the organizations the user may read costs of. The deletion tracker (internal id -100, see
	 * CostTable.createRecords) is never loaded as a cost item.
	 */
	public static String buildCostCriteria(DBMetaData meta, long jn, Object filter, long startValue, boolean orgOrHistory) {
		// A filter that is not an ArrayList is ignored. Example: with criteria null the result is
		// " WHERE <id> != -100 ORDER BY <id>,<version>".
		ArrayList orgIds = filter instanceof ArrayList ? (ArrayList) filter : null;
		String criteria = CostOrganizerStatics.getLoggedInUserCriteria(meta, startValue, orgIds, orgOrHistory);
		String notTracker = CostTable.colInternalId.getFullName(meta) + " != " + -100L;
		// each published cost item comes just before its working copy, which the reading loop links to it
		String sort = " ORDER BY " + CostTable.colInternalId.getFullName(meta) + "," + CostTable.colVersion.getFullName(meta);
		return (criteria == null ? " WHERE " + notTracker : criteria + " AND " + notTracker) + sort;
	}

	public static String buildBlrCriteria(DBMetaData meta, long startValue, long upperValue, ArrayList orgs, boolean restrictToUser, boolean publishedOnly) {
		// The same criteria as for personal resource data, applied to the base labor resource
		// table's generation and user id columns.
		return getLoggedInUserCriteria(meta, BaseLaborResourceTable.GENERATION, PersonTable.ACTIVE_FLAG, BaseLaborResourceTable.USER_ID,
				startValue, upperValue, orgs, restrictToUser, publishedOnly);
	}

	/**
	 * Builds the criteria selecting the persons to be sent with the snapshot.
	 */
	public static String buildPersonCriteria(DBMetaData meta, long startValue, long upperValue, String prdCriteria,
			boolean usersOnly, boolean withUsers, boolean withoutUsers) throws ExtException {
		// The start value is clamped to the upper value. Example: start 50 and upper 40 filter on
		// generation > 40, and upper -1 turns any start into -1, meaning no generation filter.
		if (upperValue < startValue) {
			startValue = upperValue;
		}
		String generation;
		if (startValue != -1L) {
			generation = "((" + PersonTable.GENERATION.getFullName(meta) + " > " + Long.toString(startValue) + ")" + ")";
		} else {
			generation = "";
		}
		String criteria;
		// For users only, the result starts with ", <user table>" so it can be appended to the
		// FROM clause, and it matches user id to person id.
		if (usersOnly) {
			if (generation.length() > 0) {
				generation = generation + " AND ";
			}
			criteria = ", " + TableDef.getFullTableName(meta, UserTable.tableName()) + " WHERE " + generation
					+ UserTable.ID.getFullName(meta) + " = " + PersonTable.ID.getFullName(meta);
		} else {
			String where;
			if (generation.length() > 0) {
				where = " WHERE (" + generation + ") AND ";
			} else {
				where = " WHERE ";
			}
			String users;
			// Otherwise a person qualifies when it is a user (with withUsers) or when its id is
			// among the user ids of personal resource data chosen by prdCriteria. With
			// withoutUsers and no withUsers, users are also excluded.
			if (withUsers) {
				users = where + " (( " + PersonTable.ID.getFullName(meta) + " IN (SELECT " + UserTable.ID.getFullName(meta)
						+ " FROM " + TableDef.getFullTableName(meta, UserTable.tableName()) + ")) OR (";
			} else {
				users = where + "(( ";
			}
			String resources = users + "(" + PersonTable.ID.getFullName(meta) + " IN (SELECT "
					+ PersonalResDataTable.USER_ID.getFullName(meta) + " FROM "
					+ TableDef.getFullTableName(meta, PersonalResDataTable.tableName()) + prdCriteria + "))";
			if (withoutUsers && !withUsers) {
				resources = resources + " AND (" + PersonTable.ID.getFullName(meta) + " NOT IN (SELECT "
						+ UserTable.ID.getFullName(meta) + " FROM " + TableDef.getFullTableName(meta, UserTable.tableName()) + "))";
			}
			criteria = resources + "))";
		}
		return criteria;
	}

	/**
	 * Builds the criteria restricting the loaded rows to the generations and
	 * organizations visible to the logged in user.
	 *
	 * @return the criteria, null if it could not be built
	 */
	public static String getLoggedInUserCriteria(DBMetaData meta, ColDef generationColumn, ColDef flagColumn, ColDef userColumn,
			long startValue, long upperValue, ArrayList orgs, boolean restrictToUser, boolean publishedOnly) {
		try {
			boolean joinPerson = false;
			// The start value is clamped to the upper value. A generation filter disables both the
			// user restriction and the organization filter, so an incremental load takes every
			// changed row.
			if (startValue > upperValue) {
				startValue = upperValue;
			}
			String criteria;
			if (startValue != -1L) {
				criteria = "(" + generationColumn.getFullName(meta) + " > " + Long.toString(startValue) + ")";
				restrictToUser = false;
				orgs = null;
			} else {
				criteria = "";
			}
			String orgOrgTable = OrgOrgTable.getFullTableName(meta, OrgOrgTable.tableName());
			if (restrictToUser) {
				joinPerson = true;
				String accessTable = OrganizationAccess.TableDef.getFullTableName(meta, OrganizationAccess.TableDef.tableName());
				// The subquery finds the smallest organization level among access entries that
				// grant labor read (not 'N') on the person's organization to an ancestor of the
				// current user. A row passes when that minimum is also reached by an entry whose
				// flag is '1'.
				String minDistance = "SELECT Min( " + OrgOrgTable.orgLevelColumn.getFullName(meta) + ")  FROM " + accessTable + ", "
						+ orgOrgTable + " WHERE " + OrganizationAccess.TableDef.accessorId.getFullName(meta) + " = "
						+ OrgOrgTable.parentOrgIdColumn.getFullName(meta) + " AND "
						+ OrganizationAccess.TableDef.allowLaborResRead.getFullName(meta) + " != 'N' AND "
						+ OrganizationAccess.TableDef.orgId.getFullName(meta) + " = "
						+ PersonTable.ORGANIZATION_ID.getFullName(meta) + " AND " + OrgOrgTable.orgIdColumn.getFullName(meta)
						+ " = " + Client.getCurrentUser().getPersonID();
				if (criteria.length() > 0) {
					criteria = criteria + " AND ";
				}
				criteria = criteria + " ( ( ( " + minDistance + " ) = ( " + minDistance + " AND "
						+ OrganizationAccess.TableDef.allowLaborResRead.getFullName(meta) + " = '1') )";
			}
			if (orgs != null && orgs.size() > 0) {
				joinPerson = true;
				String prefix;
				if (restrictToUser) {
					prefix = criteria + " OR ";
				} else {
					if (criteria.length() > 0) {
						criteria = criteria + " AND ";
					}
					prefix = criteria + " ( ";
				}
				// A row qualifies when the person's organization, or the person itself, lies under
				// one of the given parent ids. Each list element is placed verbatim inside IN
				// (...), and with the user restriction this test is ORed onto it.
				String exists = prefix + " EXISTS( SELECT * FROM " + orgOrgTable + " WHERE ( "
						+ PersonTable.ORGANIZATION_ID.getFullName(meta) + " = " + OrgOrgTable.orgIdColumn.getFullName(meta)
						+ " OR " + PersonTable.ID.getFullName(meta) + " = " + OrgOrgTable.orgIdColumn.getFullName(meta) + " ) "
						+ " AND ";
				String orgCriteria;
				if (orgs.size() == 1) {
					orgCriteria = exists + OrgOrgTable.parentOrgIdColumn.getFullName(meta) + " IN (" + (String) orgs.get(0) + ") )";
				} else {
					String alternatives = exists + "(";
					Iterator it = orgs.iterator();
					while (it.hasNext()) {
						alternatives = alternatives + OrgOrgTable.parentOrgIdColumn.getFullName(meta) + " IN (" + (String) it.next()
								+ (it.hasNext() ? ") OR " : ")");
					}
					orgCriteria = alternatives + "))";
				}
				criteria = orgCriteria + ")";
			} else if (restrictToUser) {
				// Without an organization list, the restriction also admits the current user's own
				// person row when its resource flag is '1'.
				criteria = criteria + " OR (" + PersonTable.ID.getFullName(meta) + " = " + Client.getCurrentUser().getInternalId()
						+ " AND " + PersonTable.RESOURCE_FLAG.getFullName(meta) + " = '1')" + ")";
			}
			if (publishedOnly) {
				joinPerson = true;
				if (criteria.length() > 0) {
					criteria = criteria + " AND ";
				}
				criteria = criteria + "(" + PersonTable.RESOURCE_FLAG.getFullName(meta) + " = '1')";
			}
			// Only a full load, with no start value and an unbounded upper value, adds the active
			// flag test, joining the person table when the flag column belongs to it.
			if (upperValue == Long.MAX_VALUE && startValue == -1L) {
				if (flagColumn.getUnquotedTableName().equals(PersonTable.tableName())) {
					joinPerson = true;
				}
				if (criteria.length() > 0) {
					criteria = criteria + " AND ";
				}
				criteria = criteria + "(" + flagColumn.getFullName(meta) + " = '1')";
			}
			// Conditions on person columns make the result start with ",<person table> WHERE <user
			// column> = <person id> AND", to be appended to the main table's FROM. Example: start
			// 10 with upper unbounded gives " WHERE (<generation> > 10)".
			if (joinPerson) {
				criteria = "," + TableDef.getFullTableName(meta, PersonTable.tableName()) + " WHERE "
						+ userColumn.getFullName(meta) + " = " + PersonTable.ID.getFullName(meta) + " AND " + criteria;
			} else if (criteria.length() > 0) {
				criteria = " WHERE " + criteria;
			}
			return criteria;
		} catch (ExtException e) {
			// An ExtException while building names is reported, and null is returned instead of
			// criteria.
			Verify.report(e, "Error in getLoggedInUserCriteria():");
			return null;
		}
	}
	
	/**
	 * Reads one generation value from the row whose filter column equals filterValue.
	 * processColumns copies the value column into generationNumber, which stays -1 when no row
	 * matches or the select fails.
	 */
	public static class GenNumGetter extends PersistentObject {
		private static final long serialVersionUID = 1L;
		private long generationNumber = -1L;
		private ColDef filterColumn;
		private ColDef valueColumn;
		private long filterValue;
		public GenNumGetter(ColDef filterColumn, ColDef valueColumn, long filterValue) {
			this.filterColumn = filterColumn;
			this.valueColumn = valueColumn;
			this.filterValue = filterValue;
		}
        @Override
        public void processColumns(final ProcessColControl pc) throws DBInterfaceException
        {
            generationNumber = processColumn(pc, valueColumn,  generationNumber, true);
        }
    	public long getGenerationNumber(Database db) throws ExtException {
			String criteria = "WHERE " + filterColumn.getFullName(db.getMetaData())  +
							   " = " + Long.toString(filterValue);
		
    		ResultSet rs = null;
			try {
			    rs = select(db, criteria, null);
			    // Only the first matching row is loaded, and any failure is logged as a warning
			    // instead of thrown.
			    if( rs.next() )
			        loadFromResultSet( rs, db.getMetaData(), null );
			}
			catch (Throwable e) {
			   Sandbox.logger.warn("Failed to get Generation Number",e);
			}
			finally {
				PersistentObject.close(rs);
			}
    		return generationNumber;
    	}
    }
}
