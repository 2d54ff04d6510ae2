package com.selsaza.psnext.util;

import com.selsaza.psnext.client.Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ResourceBundle;

/**
 * This class handles the caching and local access of a file downloaded from a remote server.
 * Setting the URL does not start a caching process.  
 * The caller must explicitly call the method to attempt the caching process.
 */
public class URLFileLocalCache {

	// ==========================================================
	// Class fields
	
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("util.URLFileLocalCache");
	
	// ==========================================================
	// Fields
	
	private URL url;
	
	/**
	 * Built from the file part of the URL only, so the host plays no part in the key.
	 */
	private String cacheKey;			// The cache key for the URL
	private String cachePath;			// The path to the file in the local file system
	
	private boolean cacheExists = false;		// True if a cache file exists
	/**
	 * isCacheUpToDate also requires cacheExists.
	 */
	private boolean cacheUpToDate = false;	// True if a cache file exists an is up-to-date
	
	private boolean downloadAttempted = false; // True if a download has been attempted
	private boolean cacheReady = false;			// True if a download has been attempted and has completed successfully
	private boolean cancelled = false;			// True if a download attempt was cancelled by the user
	private Throwable error = null;				// Set if an error occurred during a download attempt

	private boolean cachingDisabled = false;	// True if caching is disabled
	
	// ==========================================================
	// Constructors
	
	public URLFileLocalCache() {
		url = null;
		// Read once here, so changing the setting later does not affect this instance.
		cachingDisabled = Util.isCachingDisabled();
	}

	// ==========================================================
	// Properties
	
	/**
	 * Sets the URL of the file, and resets the caching state of the file
	 */
	public void setUrl(URL url) {
		this.url = url;
		// setUrl must be called before getCachePathIfValid or attemptCacheFileDownload, because
		// the File fields stay null until then.
		initState();
	}

	// ==========================================================
	// Methods
	
	/**
	 * Reinitialize all fields
	 */
	private void initState() {		
		try {
			cacheExists = false;
			cacheUpToDate = false;
			downloadAttempted = false;
			cacheReady = false;
			cancelled = false;
			error = null;

			// Ensure the cache directory exists
			
			ensureCacheDirectory();
			
			// Compute the name of the cache file
			
			cacheKey = getCacheKey(url); 
			// For example, the file "/docs/a.pdf" gives the key "vdocsva.pdf". With java.io.tmpdir
			// "/tmp", the cache is "/tmp/psnextcache/vdocsva.pdf" and its stamp has ".ts"
			// appended.
			cachePath = getCacheDirectory() + cacheKey;
			String stampPath = cachePath + ".ts";

			// Instantiate cache file objects
			
			cacheFile = new File(cachePath);
			stampFile = new File(stampPath);

			// Create backup file objects
			
			backupFile = new File(cachePath + ".bak");
			// Backups left by an earlier interrupted attempt are deleted below. Otherwise they
			// could block the later renameTo onto these names.
			backupStampFile = new File(stampPath + ".bak");
			
			// Delete backup files if they exist
			
			if (backupFile.exists() && !backupFile.delete())
				throw new ExtException("PSNext is unable to erase the backup file " + backupFile.getAbsolutePath() + ".");
			if (backupStampFile.exists() && !backupStampFile.delete())
				throw new ExtException("PSNext is unable to erase the backup version stamp file " + backupStampFile.getAbsolutePath() + ".");
			
		} catch (Throwable t) {
			// Any failure, including a null URL, is reported, and the fields stay as far as they
			// were set.
			ErrorProcessing.reportWithContext(t, "Error in URLFileLocalCache.init()");
		}
	}
	
	/** Sets the URL and downloads the file into the cache (see attemptCacheFileDownload). */
	public void fetch(URL url) {
		setUrl(url);
		localPath = attemptCacheFileDownload();
	}

	/** The path of the cached file fetched last, or null. */
	public String getLocalPath() {
		return localPath;
	}

	private String localPath = null;

	/**
	 * Returns the path to a cache file if it exists and can be read,
	 * whether it is up-to-date or not; otherwise returns null.
	 * The up-to-date state is recomputed from the version stamp file.
	 */
	public String getCachePathIfValid() {
		// Recompute caching state
		
		cacheExists = false;
		cacheUpToDate = false;
		
		if (!cacheFile.exists() || !cacheFile.canRead())
			return null;
		cacheExists = true;
		// A readable cache with no stamp is still returned, but it counts as not up to date.
		if (!stampFile.exists() || !stampFile.canRead()) 
			return cachePath;
		
		// The stamp is read in one call and compared as text with the client version string. Only
		// an exact match counts as up to date.
		byte [] bytes = new byte[(int)stampFile.length()];
		try {
			FileInputStream in = new FileInputStream(stampFile);
			in.read(bytes);
			in.close();
			if (new String(bytes).compareTo(Client.getVersion().getStrVersion()) == 0)
				cacheUpToDate = true;
		} catch (Throwable t) {
			ErrorProcessing.reportWithContext(t, "Error in URLFileLocalCache.computeCacheFileState()");
		}
		// cacheExists is always true here, so the path is returned even when reading the stamp
		// failed.
		return cacheExists ? cachePath : null;
	}
	
	public boolean isCacheExists() {
		return cacheExists;
	}

	public boolean isCacheUpToDate() {
		return cacheExists && cacheUpToDate;
	}

	// Backup files are created so that if the attempted download fails, we can go back exactly to the old file
	public File cacheFile = null;
	public File stampFile = null;
	public File backupFile = null;
	public File backupStampFile = null;
	
	/**
	 * Attempts to download the file into the cache and returns the path to the cache file.
	 * This can fail in various ways: the user 
	 * can cancel the process, a file system error may occur, a network error may occur.
	 * Once the function returns, the user can determine what happened.  The
	 * state of the objects is either up-to-date and ready to use, or has failed.
	 * In the latter case, the returned cache is left as it was before the attempt
	 * was made (i.e. no cached file, or an old file).
	 * If caching is disabled, no download is attempted.
	 * 
	 * @return the cache file to use or null if there is no readable cache file
	 */
	public String attemptCacheFileDownload() {

		// Reset the download state
		
		downloadAttempted = false;
		cacheReady = false;
		cancelled = false;
		error = null;

		// If caching is disabled, always return
		
		if (cachingDisabled) {
			// With caching off, nothing is moved, deleted or downloaded. The existing file is
			// reported as it is.
			return getCachePathIfValid();
		}
		
		boolean bRenamed = false;

		try {
			// Move or delete the current cache files and start fresh
			
			cacheExists = false;
			cacheUpToDate = false;
			
			// Only a complete pair (file and stamp, both readable) is kept as a backup. A partial
			// pair is deleted instead.
			boolean bOldCacheExists = cacheFile.exists() && cacheFile.canRead() && stampFile.exists() && stampFile.canRead(); 
			
			if (bOldCacheExists) {

				// Rename the current cache file and version stamp file
				
				if (!cacheFile.renameTo(backupFile))
					throw new ExtException("PSNext is unable to rename the cached file " + cacheFile.getAbsolutePath() + ".");
				if (!stampFile.renameTo(backupStampFile))
					throw new ExtException("PSNext is unable to rename the cached version stamp file " + stampFile.getAbsolutePath() + ".");
				bRenamed = true;
			} else {
				
				// Delete the existing cache file and version stamp file
				
				if (cacheFile.exists() && !cacheFile.delete())
					throw new ExtException("PSNext is unable to delete the old cached file " + cacheFile.getAbsolutePath() + ".");
				if (stampFile.exists() && !stampFile.delete())
					throw new ExtException("PSNext is unable to delete the old cached version stamp file " + stampFile.getAbsolutePath() + ".");
			}
			
		} catch (Throwable t) {
			ErrorProcessing.reportWithContext(t, "Error1 in URLFileLocalCache.attemptCacheFileDownload()");
			// A rename or delete failed before any download, so this returns whatever cache is
			// still in place.
			return getCachePathIfValid();
		}
		
		//--- Download to cache file

		// Mark that we've attempted download
		
		downloadAttempted = true;		
		
		try {
			// The worker writes straight into cacheFile, because getCacheFileName yields the same
			// key as cachePath.
			cancelled = !downloadFile(url);
		} catch (ExtException e) {
			// If any error occurred, ignore the current cache file
			
			error = ExtException.wrap(e, "PSNext was unable to successfully download the cache file " + cacheKey);
		}

		// The stamp is written only after a complete download, so a file without a matching stamp
		// is never reported as up to date.
		if (!cancelled && error == null) {
			//--- Write version timestamp to file
			
			// Download was successful
			
			try {
				// Delete any backup files now that we've successfully downloaded a new file
				
				if (backupFile.exists() && !backupFile.delete())
					throw new ExtException("PSNext is unable to erase the backup file " + backupFile.getAbsolutePath() + ".");
				// From here on the backups are gone. A failure while writing the stamp leaves the
				// new file without one, and that file is seen as not up to date.
				if (backupStampFile.exists() && !backupStampFile.delete())
					throw new ExtException("PSNext is unable to erase the backup version stamp file " + backupStampFile.getAbsolutePath() + ".");

				// Write the current version stamp of PSNext to the file
				
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(stampFile);
					out.write(Client.getVersion().getStrVersion().getBytes());
				} catch (Throwable ex) {
					// Some kind of exception occurred while writing the file
					
					if (out != null) {
						try {
							out.close();
						} catch (Throwable t) {}
					}
					throw ExtException.wrap(ex, "PSNext was unable to write to the version timestamp file " + stampFile.getAbsolutePath());
				}
				try {
					// Close out the file
					
					out.flush();
					out.close();
				} catch (Throwable ex) {
					throw ExtException.wrap(ex, "PSNext was unable to close the version timestamp file " + stampFile.getAbsolutePath());
				}
			} catch (Throwable t) {
				ErrorProcessing.reportWithContext(t, "Error2 in URLFileLocalCache.attemptCacheFileDownload()");
				return getCachePathIfValid();
			}

			// Download completed successfully and the cache is good
			
			cacheReady = true;
		} else {

			// Download didn't complete successfully or at all: restore the old cache file
			
			try {
				// Delete any downloaded file
				
				if (cacheFile.exists() && !cacheFile.delete())
					throw new ExtException("PSNext is unable to delete bad downloaded file " + cacheFile.getAbsolutePath() + ".");
					
				// Move old cache file back in place if we had renamed the old file
				
				if (bRenamed) {
					// The previous pair is restored only when it was renamed away above. A deleted
					// partial pair is not brought back.
					if (!backupFile.renameTo(cacheFile))
						throw new ExtException("PSNext is unable to rename the backup cache file " + backupFile.getAbsolutePath() + ".");
					if (!backupStampFile.renameTo(stampFile))
						throw new ExtException("PSNext is unable to rename the backup version stamp cache file " + backupStampFile.getAbsolutePath() + ".");
				}
			} catch (Throwable t) {
				// Error when reinserting the current cache
				
				ErrorProcessing.reportWithContext(t, "Error3 in URLFileLocalCache.attemptCacheFileDownload()");
				return getCachePathIfValid();
			}
		} 
		
		// Check that the cache file actually exists and recompute its state
		
		return getCachePathIfValid();
	}
	
	public boolean isCancelled() {
		return cancelled;
	}
	
	public Throwable getError() {
		return error;
	}
	
	/**
	 * Return the cache key corresponding to the given URL
	 */
	private static String getCacheKey(URL url) {
		return encodeFileName(url.getFile());
	}

	/**
	 * Encode the given file name so that it contains no path separators
	 */
	private static String encodeFileName(String fname) {
		fname = fname.replace('/', 'v');
		fname = fname.replace('\\', 'w');
		return fname;
	}
	
	/**
	 * Copy the given url to its cache file, showing a progress dialog with an operation to
	 * cancel.
	 * @return true if download successfully completed, false if user cancelled
	 */
	private static boolean downloadFile(final URL source) throws ExtException {
		// One worker with the URL as its only parameter. Its DBWorkerStatus result carries any
		// failure back to the calling thread.
		final WorkerThreadManager workerManager = new WorkerThreadManager(1, source, null, null) {
			@Override
			public Object doWork(WorkerThreadManager tm)
			{
				URL url = (URL)tm.getFirstParam();

				tm.setStatusMessage(URLFileLocalCache.resourceBundle.getString("Downloading_and_caching_file_") + url.getFile());
				// Placeholder range until the content length is known.
				tm.setProgress(0, 100);

				DBWorkerStatus dws = new DBWorkerStatus();
				
				File file = new File(URLFileLocalCache.getCacheDirectory() + URLFileLocalCache.getCacheFileName(url));
				
				FileOutputStream out = null;
				InputStream in = null;
				HttpURLConnection connection = null;
		        try {
					// Open an output stream to the file we're going to write
		        	
		        	try {
						out = new FileOutputStream(file);
		        	} catch (Throwable ex) {
		        		if (out != null) {
		        			try {
		        				out.close();
		        			} catch (Throwable t) {}
		        		}
		        		dws.failure = new ExtException(URLFileLocalCache.resourceBundle.getString("PSNext_is_unable_to_write") + file.getAbsolutePath());
		        		return dws;
		        	}

					// Connect to the URL
					
					connection = (HttpURLConnection) url.openConnection();
					
					connection.setUseCaches(false);		// Always download a new copy in case the server file has changed

					// getContentLength returns -1 when the server sends no length. A URL that is
					// not HTTP fails the cast above, and the error is stored as the failure.
					int nContentLength = connection.getContentLength();
					int nActuallyRead = 0;
					tm.setProgress(0, nContentLength);
					in = connection.getInputStream();
					boolean moreData = true;
					byte[] buffer = new byte[50000];

					// Download the file from the server
					
					while(moreData){
						int nRead = in.read(buffer);		// Returns -1 when end of stream is reached
						if (nRead == -1) {
							moreData = false;
						} else {
							if (nRead > 0)
								out.write(buffer, 0, nRead);
							nActuallyRead += nRead;
							tm.setProgress(nActuallyRead, nContentLength);
						}
						// Stops reading when the worker thread is interrupted, leaving what was
						// written so far in the file.
						if (Thread.currentThread().isInterrupted())
							moreData = false;
					}

					out.flush();
					out.close();
				} catch(Throwable t2) {
					dws.failure = t2;
					if (out != null) {
						try {
							out.close();
						} catch (Throwable t) {}
					}
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Throwable t) {}
					}
					if (connection != null)
						connection.disconnect();
				}
				return dws;
			}
		};

		// Run the worker thread

		workerManager.executeWithDialog(true, true);

		// Return false if the user cancelled

		DBWorkerStatus status = new DBWorkerStatus();

		// Cancellation is checked before the result, so a cancelled run returns false even when
		// the worker recorded a failure.
		if (workerManager.isCancelled()) return false;

		status = (DBWorkerStatus) workerManager.getResult();

		if (status.failure != null) {
			throw ExtException.wrap(status.failure, "Error downloading cache file.");
		}

		return true;
	}
	
	/**
	 * Returns the cache directory.  Caches are stored in the system 
	 * temporary directory (specified by the property "java.io.tmpdir").  
	 * The cache file is located in a subdirectory of this directory named 
	 * "psnextcache".
	 */
	public static String getCacheDirectory() {
		String cacheDir = System.getProperty("java.io.tmpdir");
		// A separator is appended only when it is missing, so "/tmp" and "/tmp/" both give
		// "/tmp/psnextcache/".
		if (!cacheDir.endsWith(File.separator))
			cacheDir += File.separator;
		
		return cacheDir + "psnextcache" + File.separator;
	}

	/**
	 * Ensure that the cache directory exists, creating it as necessary
	 */
	public static void ensureCacheDirectory() {
		File cacheDir = new File(getCacheDirectory());
		// mkdir creates only the last level, and its result is not used. A failure shows up later,
		// when the cache files are opened.
		if (!cacheDir.exists())
			cacheDir.mkdir();
	}
	
	/**
	 * Computes the name of the cache file for the given URL.
	 */
	public static String getCacheFileName(URL u) {
		return getCacheKey(u);
	}
}
