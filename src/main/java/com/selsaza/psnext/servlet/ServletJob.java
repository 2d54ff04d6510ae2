package com.selsaza.psnext.servlet;

import com.selsaza.psnext.dbinterface.BlobOutputStream;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.NewIDProcessor;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtObjectInputStream;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.Verify;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimerTask;

/** 
 *  Run-time representation of a scheduled job.  It is not stored in the
 *  database; it keeps track of servlet specific items such as the servlet
 *  being used to run the job and the domain config that the job is
 *  running with.
 */
public class ServletJob extends TimerTask {
	private static Log log = Log.getLoggerFor(DomainConfig.class);

	public static final long HEARTBEAT = 1000 * 60; // milliseconds.

	//Job information
	public DomainConfig dc;
	public Object servlet;
	public ServletJobDefinition jd;
	public Date execute;
	public long jid;
	public boolean enabled;
	public boolean kill;
	public boolean monitor;
	public int jdVersion;
	public long jdHeartbeat;
	public MyTimerTask heartbeatTask = null;

	public ServletJob(ServletJobDefinition j, Object s, DomainConfig dc) {
		jid = j.internalId;
		execute = j.nextExecute;
		jdVersion = j.getInternalVersion();
		servlet = s;
		this.dc = dc;
		enabled = true;
		kill = false;
	}

	public ServletJob(ServletJob j) {
		jid = j.jd.internalId;
		execute = j.jd.nextExecute;
		jdVersion = j.jd.getInternalVersion();
		servlet = j.servlet;
		dc = j.dc;
		enabled = true;
		kill = false;
	}

	public Date getExecute() {
		return execute;
	}

	public Object getServlet() {
		return servlet;
	}

	public ServletJobDefinition getJobDef() {
		return jd;
	}

	public int getJobDefVersion() {
		if (jd != null)
			return jd.getInternalVersion();

		return jdVersion;
	}

	/**
	 * A running job (lastStatus 0) has died when its stored heartbeat is behind the one last seen,
	 * or when no heartbeat task is watching it; otherwise it has died once its next execution time
	 * has passed. Inactive definitions never count as dead.
	 */
	public boolean jobDied(ServletJobDefinition defn) {
		if (defn.active) {
			if (defn.lastStatus == 0) {
				if (heartbeatTask != null)
					return defn.heartbeat < jdHeartbeat;
				return true;
			} else {
				return defn.nextExecute.getTime() < System.currentTimeMillis();
			}
		}
		return false;
	}

	public long getJobId() {
		return jid;
	}

	public boolean isRunning() {
		return jd != null && jd.lastStatus == 0;
	}

	/**
	 * Two jobs are equal when they share the job id, whatever their version or state; hashCode is
	 * not overridden to match.
	 */
	public boolean equals(Object o) {
		if (o instanceof ServletJob) {
			ServletJob s = (ServletJob) o;
			return s.jid == jid;
		}
		return false;
	}

	public void setKill(boolean v) {
		kill = v;
	}

	public boolean shouldKill() {
		return kill;
	}

	public void setEnabled(boolean v) {
		enabled = v;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean disable() {
		if (heartbeatTask != null)
			heartbeatTask.cancelJob();
		if (enabled) {
			enabled = false;
			return true;
		}
		return false;
	}

	public String toString() {
		if (jd != null) {
			return jd.toString();
		}
		return "Scheduled Job ID " + Long.toString(jid);
	}

	/** 
	 *  Runs the job's request through a ServletReqProcessor and lets the
	 *  job definition interpret the results stream into the results object.
	 *  Errors are handed to the job definition as well.
	 */
	private void doTheWork(ServletJobResults results) {
		BlobOutputStream resultsStream;

		try {
			resultsStream = new BlobOutputStream(512);

			ExtObjectInputStream protoRequest = jd.getParamStream(dc.getDBReqHeader());

			ServletReqProcessor servReqProcessor;

			// The processor uses this job's domain config.
			servReqProcessor = new ServletReqProcessor(servlet) {
				public DomainConfig getMyDomainConfig() {
					return ServletJob.this.dc;
				}
			};

			servReqProcessor.processReq(protoRequest, resultsStream, this);
			jd.interpretResults(resultsStream, results);
		} catch (Throwable t) {
			jd.handleError(t, results);
			Verify.reportHandled(t, "Error (handled) occurred during processing of " + jd.toString());
		}
	}

	// Get the owner string.
	public String getOwnerString() {
		// Owner key written into the definition row, made from the domain path and the unique id
		// of the domain config, e.g. "path;42". realRun compares the stored owner against this
		// exact string.
		return dc.getDomainPath() + ";" + Long.toString(dc.getUniqueID());

	}

	public void immediateRun() {
	}

	// Loads and locks the job definition; runs the job if we got the lock, otherwise monitors the owner.
	public boolean realRun() {
		try {
			String ownerString = getOwnerString();
			jd = ServletJobDefinition.loadAndLockDefinition(dc.getDBReqHeader(), jid, ownerString);
			if (jd == null || jd.getInternalVersion() != jdVersion) {
				log.info(toString() + ": Bad job or version.  Could not lock. Requesting a refresh. Have " + Long.toString(jdVersion) + " is " + (jd != null ? Integer.toString(jd.getInternalVersion()) : "NULL"));
				dc.refreshJobsIfNecessary(servlet, true);
				return false;
			} else if (jd.owner != null && jd.owner.equals(ownerString)) {
				// We own the job.  We're really doing the work.  So, we have to make sure
				// we put the job back or reschedule another job.
				log.info(toString() + ": We locked it.  Try to do the run");
				// Heartbeat starts before the worker thread so the stored heartbeat advances every
				// minute while the job runs.
				heartbeatTask = new Heartbeat();
				((PSServlet) servlet).scheduleRepeater(heartbeatTask, HEARTBEAT, HEARTBEAT);
				scheduleTheJob();
				return true;
			} else {
				// Someone else owns the job.  Watch its heartbeat.
				log.info(toString() + ": " + (jd.owner == null ? "NULL" : jd.owner) + " owns the job. Start a monitor.");
				// Saves the version and heartbeat the monitor compares against on each check.
				jdVersion = jd.getInternalVersion();
				jdHeartbeat = jd.heartbeat;
				heartbeatTask = new Monitor(jd.owner);
				((PSServlet) servlet).scheduleRepeater(heartbeatTask, HEARTBEAT * 2, HEARTBEAT * 2);
				return false;
			}
		} catch (RuntimeException e) {
			Verify.reportError(e, "Problems scheduling Job");
			return false;
		}
	}

	public void run() {
		if (enabled) {
			((PSServlet) servlet).addPendingJob(this);
			((PSServlet) servlet).checkNextJobForRun();
		} else {
			log.debug("Skipping disabled job:" + toString());
		}
	}

	// Timer task tied to this job; cancelling it clears the job's heartbeat task.
	abstract class MyTimerTask extends TimerTask {
		public void cancelJob() {
			heartbeatTask = null;
			cancel();
		}
	}

	class Heartbeat extends MyTimerTask {
		public void run() {
			// Stops once the job no longer shows the running status, or when the database update
			// of the heartbeat fails.
			if (jd.lastStatus != 0) {
				heartbeatTask = null;
				cancel();
			} else if (!jd.updateHeartbeat(dc.getDBReqHeader())) {
				log.debug(jd.toString() + " Heartbeat CANCELLED ");
				heartbeatTask = null;
				cancel();
			} else {
				jdHeartbeat = jd.heartbeat;
				log.debug(jd.toString() + " Heartbeat updated " + Long.toString(jdHeartbeat));
			}
		}
	}

	class Monitor extends MyTimerTask {
		public String owner;

		public Monitor(String o) {
			owner = o;
		}

		public void run() {
			// Monitor stops on a missing definition, a version change or a stuck heartbeat; a
			// changed heartbeat means the owner is alive, so it returns and keeps monitoring.
			jd = ServletJobDefinition.loadHeartbeatStatus(dc.getDBReqHeader(), jid);
			if (jd == null) {
				log.warn("Scheduled job Monitor can't find the job definition anymore.  Force a refresh.");
				dc.refreshJobsIfNecessary(servlet, true);
			} else if (jdVersion != jd.getInternalVersion()) {
				log.warn("Scheduled job Monitor found the job has updated.");
				// Stop monitoring; the job is re-added below if still active.
			} else if (jdHeartbeat != jd.heartbeat) {
				jdHeartbeat = jd.heartbeat;
				return;
			} else {
				// The heartbeat hasn't been updated.  The job owner is DEAD.  That's all we're going to worry about
				log.warn("Scheduled job Monitor found the job has died. Heartbeat stuck at " + Long.toString(jdHeartbeat));
				// Clears the owner only when it is still the one being monitored, so a new owner
				// that took over meanwhile keeps its lock.
				if (owner.equals(jd.owner))
					jd.clearOwner(dc.getDBReqHeader());
			}
			heartbeatTask = null;
			cancel();
			dc.removeJob(ServletJob.this);
			// A fresh job takes over from the current version of the definition.
			if (jd != null && jd.active)
				dc.addJob(new ServletJob(ServletJob.this));
		}

		public void cancelJob() {
			// Reload the heartbeat status before deciding whether to clear the owner.
			jd = ServletJobDefinition.loadHeartbeatStatus(dc.getDBReqHeader(), jid);
			// Clears the owner only if the heartbeat has not moved since it was last seen and the
			// definition is inactive.
			if (jd != null && jdHeartbeat == jd.heartbeat) {
				if (!jd.active && owner.equals(jd.owner)) {
					// Clear the owner of this job
					log.info("Clearing owner of inactive job." + owner);
					jd.clearOwner(dc.getDBReqHeader());
				}
			}
			heartbeatTask = null;
			cancel();
		}

	}

	/** 
	 *  Spawns a thread that runs the job, records the results and
	 *  reschedules the job, then returns.
	 */
	public void scheduleTheJob() {
		log.debug("Spawn thread for  " + jd.toString());

		Runnable jobRunnable = new Runnable() {
			public void run() {
				// Runs jobs one step below normal priority so they yield to request threads.
				if (Thread.currentThread().getPriority() == Thread.NORM_PRIORITY)
					Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);
				DBReqHeader dbReqHeader = dc.getDBReqHeader();
				Database db = null;
				boolean reschedule = true;
				try {
					try {
						db = new Database(dbReqHeader.getConnParam(), dbReqHeader.getMetaData(), 1000);
						// Mark the job as running
						jd.lastExecute = new Date();
						jd.lastStatus = 0;
						jd.heartbeat = 0;
						jd.doUpdate(db, new SessionData(0, 3));
						db.close2();
						ServletJobResults results = new ServletJobResults(jd, jd.lastExecute);
						log.info(jd.toString() + ": Job started");
						doTheWork(results);
						log.info(jd.toString() + ": Job finished.");

						// Only cancel() is called here, so heartbeatTask keeps pointing at the
						// stopped task.
						if (heartbeatTask != null)
							heartbeatTask.cancel();
						dc.removeJob(ServletJob.this);
						if (!enabled) {
							log.info(jd.toString() + ": Job cancelled.");
							results.status = 4;
						} else if (!jd.verifyOwner(dbReqHeader)) {
							log.debug(jd.toString() + ": Owner changed. No reschedule");
							reschedule = false;
						} else if (!(jd.numIntervals <= 0 || jd.getInterval() <= 0)) {
							// We have an interval.  Reschedule for next execution time.
							GregorianCalendar rescheduleDate = new GregorianCalendar();
							rescheduleDate.setTimeInMillis(jd.nextExecute.getTime());
							// Adds the interval until the date is in the future, skipping missed
							// runs. For example, with hourly steps, a 09:00 date checked at 11:30
							// becomes 12:00.
							while (rescheduleDate.getTime().getTime() < System.currentTimeMillis())
								rescheduleDate.add(jd.getIntervalForCalendar(), jd.numIntervals);
							log.info(jd.toString() + ": Reschedule using interval type " + Integer.toString(jd.getInterval()) + " times " + Integer.toString(jd.numIntervals) + " =>  " + jd.nextExecute.toString() + " to " + rescheduleDate.getTime().toString());
							jd.nextExecute = rescheduleDate.getTime();
							// A new job is queued only when the one-run reset does not apply and
							// scheduled jobs are enabled for this instance.
							if (!jd.resetActiveForOneRun() && dc.schedJobsEnabled(PSServlet.getInstanceName()))
								dc.addJob(new ServletJob(jd, servlet, dc));
						} else {
							log.info(jd.toString() + ": No reschedule. setting inactive.");
							jd.active = false;
						}
						// Empty owner releases the lock for the next run.
						jd.owner = "";
						db = new Database(dc.getDBReqHeader().getConnParam(), dc.getDBReqHeader().getMetaData(), 1000);
						updateDB(db, results, reschedule);
						dc.refreshJobsIfNecessary(servlet, false);
					} catch (Throwable t) {
						// Reschedule is still true unless the error came after the owner check
						// cleared it; the error is still recorded in a new results row.
						ErrorProcessing.report(t);
						Database db2 = null;
						try {
							db2 = new Database(dc.getDBReqHeader().getConnParam(), dc.getDBReqHeader().getMetaData(), 1000);
							ServletJobResults results = new ServletJobResults(jd, jd.lastExecute);
							jd.handleError(t, results);
							updateDB(db2, results, reschedule);
						} catch (Throwable t1) {
							ErrorProcessing.reportWithContext(t1, "Error trying to record Job Status error");
						} finally {
							try {
								if (db2 != null)
									db2.close2();
							} catch (Throwable t3) {
							}
						}
					}
				} finally {
					try {
						if (db != null && !db.getConnection().isClosed())
							db.close2();
					} catch (Throwable t2) {
						ErrorProcessing.reportMessage("Problems during close.");
					}
				}
				((PSServlet) servlet).removeRunningJob(ServletJob.this);
			}
		};

		Thread t = new Thread(jobRunnable);
		t.start();
	}

	// Make sure we've inserted the results, and updated the job if necessary
	public final void updateDB(Database db, ServletJobResults results, boolean updateJob) throws DBInterfaceException {
		SessionData session = new SessionData(0, 3);
		results.doneDate = new Date();
		DBInterfaceException exception = null;
		try {
			results.internalId = NewIDProcessor.getNewIdFromDb(db, session, 1, "generic");
			results.insert(db, session, null);
		} catch (ExtException f) {
			exception = DBInterfaceException.wrap(f, results, "Trying to insert job results.");
			if (results.status < 2)
				results.status = 3;
		}
		if (updateJob) {
			jd.lastStatus = results.status;
			// Update the definition only if no matching job is running now.
			ServletJob j = dc.findMatchingJob(this);
			if (j == null || !j.isRunning()) {
				jd.lastExecute = results.runDate;
				jd.doUpdate(db, session);
			}
		}
		if (exception != null)
			throw exception;
	}
}
