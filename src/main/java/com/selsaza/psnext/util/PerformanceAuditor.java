/*
 * Collects timing, byte-count and memory statistics in static maps while a global collecting flag
 * is set, and prints them as tab-separated text or HTML tables. Timers (FSR, FPO) note a start
 * time when built and, in onFinish, add the elapsed time to a per-request-name record and, for
 * FPO, to a per-object record; Generic, ForFormulas and MemoryUsage add samples through their own
 * static methods. dump prints each map through dumpStatsTable, which takes the header from the
 * first record and feeds every record into one DumpHelper, whose top-five and overhead/blob
 * summary is printed after the tables. setMode switches between off, simple and detailed, and only
 * detailed mode keeps chronological records with a captured call stack. StartupTimeRecorder keeps
 * its own list of timestamped steps, which resetStats clears together with all other statistics.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.SwingUtilities;

public class PerformanceAuditor {
   /*
    * Recorder for classes with no SVUID
    */

   public static class NoSVUIDRecorder {
      /**
       * Created lazily by the first record call and set back to null by reset; as a TreeSet it
       * keeps names sorted and drops duplicates.
       */
      private static TreeSet classNames;

      /**
       * Static synchronized, so the lock is the class object; dump and reset take no lock.
       */
      public static synchronized void record(String name) {
         if (classNames == null)
            classNames = new TreeSet();
         classNames.add(name);
      }

      /**
       * Prints a heading and then one single-cell row per name, in sorted order.
       */
      public static void dump(PrintStream os, boolean html) {
         // The section is printed once at least one name is recorded.
         if (classNames != null && classNames.size() > 0) {
            printLine(os, "Selsaza No SVUID classes", html);

            openTable(os, html);
            for (Iterator iter = classNames.iterator(); iter.hasNext();) {
               String item = (String)iter.next();
               openRow(os, html);
               printCell(os, item, html);
               closeRow(os, html);
            }
            closeTable(os, html);
         }
      }

      public static void reset() {
         classNames = null;
      }
   };

   /**
    * Recorder for classes that are not externalizable
    */

   public static class NotExternalizableRecorder {
      /**
       * Same lazy lifecycle as NoSVUIDRecorder: null until the first record, null again after
       * reset.
       */
      private static TreeSet classNames;

      public static synchronized void record(String name) {
         if (classNames == null)
            classNames = new TreeSet();
         classNames.add(name);
      }

      /**
       * Prints a heading and then one single-cell row per recorded class name, in sorted order.
       */
      public static void dump(PrintStream os, boolean html) {
         // The section is printed once at least one name is recorded.
         if (classNames != null && classNames.size() > 0) {
            printLine(os, "Selsaza Non-Externalizable classes", html);

            openTable(os, html);
            for (Iterator iter = classNames.iterator(); iter.hasNext();) {
               String item = (String)iter.next();
               openRow(os, html);
               printCell(os, item, html);
               closeRow(os, html);
            }
            closeTable(os, html);
         }
      }

      public static void reset() {
         classNames = null;
      }
   };

   /**
    * Interface all records for dumping must implement
    */
   public static interface PADumper {
      /** print the whole row for this record */
      void printRow(PrintStream os, Object key, boolean html);

      /** for creating top stats */
      int getCount();

      /** for creating top stats */
      long getTotalTime();

      /** for creating top stats */
      double getAverageTime();

      /** for server overhead */
      boolean isServerRequest();

      /** for server overhead */
      long getOverhead();

      /** for blob stats */
      long getBytes();

      /** header row columns for this type of record */
      void printHeader(PrintStream os, boolean html);
   }

   /**
    * Timer for one named server request. The constructor takes the start time, and onFinish adds
    * the elapsed milliseconds to the serverRequestStats entry for name. onCount and onBytes do
    * nothing here; FPO overrides them to count records and bytes.
    */
   public static class FSR {
      /** name of this timer */
      public String name;

      /** when I started */
      public long startTime;

      public FSR(String name) {
         this.name = name;
         restartTimer();
      }

      /** restart the timer */
      public void restartTimer() {
         // Callers can reuse a timer for a new measurement by resetting startTime to the current
         // wall-clock millisecond.
         startTime = now();
      }

      /** if we got more than 1 record __per__ request (persistent objects, reading lists) */
      public void onCount() {
      }

      /** if we got (or wrote) more than 1 byte __per__ request (for blobs) */
      public void onBytes(int bytes) {
      }

      /**
       * we are done
       */
      public void onFinish(int bytes) {
         // With collection off nothing is recorded, so a timer that finishes after stopCollecting
         // leaves the maps untouched.
         if (!isCollecting())
            return;

         // The per-name record is created lazily; the map is a TreeMap, so dump lists request
         // names in sorted order.
         ForServerRequests serverStats = (ForServerRequests)PerformanceAuditor.getServerRequestStats().get(name);
         if (serverStats == null) {
            serverStats = new ForServerRequests();
            PerformanceAuditor.getServerRequestStats().put(name, serverStats);
         }

         // In detailed mode a chronological entry is added for plain timers only; FPO adds its own
         // entry, with object name and record key, in its override, which avoids a second entry
         // for the same request.
         if (!(this instanceof FPO)) // persistent object requests record themselves
            if (PerformanceAuditor.isDetailed()) // record it
               PerformanceAuditor.getChronoList().add(new ForChronoList(name, "", "", bytes));

         // The byte count goes on to ForServerRequests, which also subtracts it from the elapsed
         // time when computing lag.
         serverStats.addRequest(startTime, bytes);
      }
   };

   /**
    * accumulate stats for persistent objects here
    */
   private static class ForPersistentObjects implements PADumper {
      /**
       * Totals and maxima per persistent object name; one addRequest call per finished FPO timer.
       */
      public int requestCount;
      public int recordCount;
      public long totalTime;
      public long totalBytes;
      public int maxTime;
      public long maxRecordBytes;
      public long maxRequestBytes;

      /**
       * Largest record count seen in a single request.
       */
      public int maxRecords;

      public void addRequest(FPO req) {
         requestCount++;
         recordCount += req.count;
         if (req.count > maxRecords)
            maxRecords = req.count;

         // Elapsed time is measured when addRequest runs, from the timer's own start; for example
         // a start at 1000 and a call at 1250 add 250 ms.
         int elapsed = (int)(now() - req.startTime);
         totalTime += elapsed;
         if (elapsed > maxTime)
            maxTime = elapsed;
         totalBytes += req.totalBytes;
         if (req.maxBytes > maxRecordBytes)
            maxRecordBytes = req.maxBytes;
         if (req.totalBytes > maxRequestBytes)
            maxRequestBytes = req.totalBytes;
      }

      /**
       * Eleven columns; printRow must print the same number of cells to keep rows aligned.
       */
      public void printHeader(PrintStream os, boolean html) {
         printLine(os, "Database Requests", html);
         openTable(os, html);
         openRow(os, html);
         printCell(os, "Object", html);
         printCell(os, "Requests", html);
         printCell(os, "Records", html);
         printCell(os, "Avg Time", html);
         printCell(os, "Max Time", html);
         printCell(os, "Total Time", html);
         printCell(os, "Avg bytes (Rec)", html);
         printCell(os, "Max bytes (Rec)", html);
         printCell(os, "Avg bytes (Req)", html);
         printCell(os, "Max bytes (Req)", html);
         printCell(os, "Total bytes", html);
         closeRow(os, html);
      }

      public void printRow(PrintStream os, Object key, boolean html) {
         openRow(os, html);
         printCell(os, simpleName(key.toString()), html);
         printLongCell(os, getCount(), html);
         printLongCell(os, recordCount, html);
         printSecondsCell(os, getAverageTime(), html);
         printSecondsCell(os, maxTime, html);
         printSecondsCell(os, getTotalTime(), html);
         // The byte columns are filled only when bytes were recorded; otherwise five empty cells
         // keep the row at eleven columns. The averages use long division before printing, so
         // totalBytes 1000 over 3 records shows as 333.000.
         if (totalBytes > 0) {
            printDoubleCell(os, (totalBytes / recordCount), html);
            printLongCell(os, maxRecordBytes, html);
            printDoubleCell(os, (totalBytes / getCount()), html);
            printLongCell(os, maxRequestBytes, html);
            printLongCell(os, totalBytes, html);
         } else {
            printCell(os, "", html);
            printCell(os, "", html);
            printCell(os, "", html);
            printCell(os, "", html);
            printCell(os, "", html);
         }

         closeRow(os, html);
      }

      public double getAverageTime() {
         // requestCount is at least 1 here, because the record is created in FPO.onFinish and
         // addRequest is called on it right away.
         return (double)totalTime / requestCount;
      }

      public long getTotalTime() {
         return totalTime;
      }

      public long getBytes() {
         return totalBytes;
      }

      public boolean isServerRequest() {
         return false;
      }

      public int getCount() {
         return requestCount;
      }

      public long getOverhead() {
         return 0;
      }
   }

   /**
    * a server request that is specific to a persistent object. Automatically stuffs it into the
    * ForPersistentObjects records
    */
   public static class FPO extends FSR {
      /**
       * The per-object fields are filled by onCount and onBytes while the request runs and read by
       * ForPersistentObjects.addRequest when it finishes.
       */
      public String objectName;
      public String recordKey;
      public int count;
      public long totalBytes;
      public long maxBytes;

      public FPO(String name, String objectName, String recordKey) {
         super(name);
         this.objectName = objectName;
         this.recordKey = recordKey;
      }

      /**
       * Counts one record per call; nothing is counted while collection is off.
       */
      public void onCount() {
         if (!isCollecting())
            return;

         count++;
      }

      /**
       * Adds the bytes to the running total and keeps the largest single amount, for example calls
       * with 100 and 300 give totalBytes 400 and maxBytes 300.
       */
      public void onBytes(int bytes) {
         if (!isCollecting())
            return;

         totalBytes += bytes;
         if (bytes > maxBytes)
            maxBytes = bytes;
      }

      /**
       * The server statistics are recorded first, then the chronological entry, then the
       * per-object record; super.onFinish checks the collecting flag again.
       */
      public void onFinish(int bytes) {
         if (!isCollecting())
            return;

         // first: add to server stats
         super.onFinish(bytes);

         // This is the only place a chronological entry for an FPO is added, because FSR.onFinish
         // skips FPO instances.
         if (isDetailed())
            getChronoList().add(new ForChronoList(super.name, objectName, recordKey, bytes));

         // then: add to persistent objects
         ForPersistentObjects persObjStats = (ForPersistentObjects)PerformanceAuditor.getPersistentObjectStats().get(
            objectName);
         if (persObjStats == null) {
            persObjStats = new ForPersistentObjects();
            PerformanceAuditor.getPersistentObjectStats().put(objectName, persObjStats);
         }
         // addRequest reads count, totalBytes, maxBytes and startTime from this timer and measures
         // elapsed time again at this call.
         persObjStats.addRequest(this);
      }
   }

   /**
    * Supplies the localized title and button texts of the statistics dialog.
    */
   public static ResourceBundle messages = ExtResourceBundle.forBaseName("util.PerformanceAuditor");

   /**
    * per server request stats
    */
   private static final TreeMap serverRequestStats = new TreeMap();

   /**
    * records for detailed mode
    */
   private static final ArrayList chronoList = new ArrayList();

   /**
    * records for Selsaza actions
    */
   private static final TreeMap selsazaActionStats = new TreeMap();

   /**
    * per-formula stats
    */
   private static final HashMap formulaStats = new HashMap();

   /**
    * per persistent object stats
    */
   private static final TreeMap persistentObjectStats = new TreeMap();

   /**
    * memory stats
    */
   private static final TreeMap memoryStats = new TreeMap();

   /**
    * Used for every double cell, including seconds and bytes, with exactly three fraction digits
    * after the static block runs; both formats use the default locale.
    */
   private static final NumberFormat percentFormat = DecimalFormat.getInstance();
   /**
    * Left at the default settings, so long values are printed with the locale's grouping.
    */
   private static final NumberFormat integerFormat = DecimalFormat.getInstance();

   /**
    * Checked through isCollecting by every recording method; false means each record, onCount,
    * onBytes and onFinish call returns at once.
    */
   private static boolean collecting = false;

   /**
    * When true, finished requests are also kept in chronoList in finish order, and dump prints
    * them.
    */
   private static boolean detailed = false; // simple list

   static {
      percentFormat.setMaximumFractionDigits(3);
      percentFormat.setMinimumFractionDigits(3);
      percentFormat.setMinimumIntegerDigits(1);
   }

   public static void startCollecting() {
      collecting = true; // start! start! start!
   }

   public static void stopCollecting() {
      collecting = false; // stop! stop! stop!
   }

   /**
    * Modes are 0 = off, 1 = simple, 2 = detailed, and the current mode is derived from the two
    * flags. For example, collecting without detail is mode 1, and setMode(2) keeps collecting and
    * turns detail on. setMode(0) clears all statistics before stopping. Any other nonzero value
    * starts collecting with detail off. When the requested mode equals the current one, nothing
    * changes.
    */
   public static void setMode(int mode) {
      int currentMode;

      if (!collecting)
         currentMode = 0;
      else if (detailed)
         currentMode = 2;
      else
         currentMode = 1;

      if (mode != currentMode) {
         if (mode == 0) {
            resetStats();
            stopCollecting();
         } else
            startCollecting();
         // Mode 2 also sets the detailed flag so the chronological list is kept.
         setDetailed(mode == 2);
      }
   }

   public static void setDetailed(boolean b) {
      detailed = b;
   }

   /**
    * Clears every statistics map, the startup steps and both class-name recorders; the collecting
    * and detailed flags are left as they are.
    */
   public static void resetStats() {
      serverRequestStats.clear();
      chronoList.clear();
      selsazaActionStats.clear();
      formulaStats.clear();
      persistentObjectStats.clear();
      memoryStats.clear();
      StartupTimeRecorder.getSteps().clear();
      NotExternalizableRecorder.reset();
      NoSVUIDRecorder.reset();
   }

   /** The audit report as text (HTML when html). */
   public static String getReport(boolean html) {
      // Same result as dumpToString.
      return dumpToString(html);
   }

   /**
    * Writes the report into an in-memory buffer as UTF-8 and decodes it with the same charset; if
    * the charset name were rejected, an empty string is returned.
    */
   public static String dumpToString(boolean html) {
      try {
         ByteArrayOutputStream os = new ByteArrayOutputStream();
         dump(new PrintStream(os, false, "UTF8"), html);
         return os.toString("UTF8");
      } catch (UnsupportedEncodingException e) {
         return "";
      }
   }

   /**
    * @return returns the current system time
    */
   public static long now() {
      // All times in this class are wall-clock milliseconds from this method; the print helpers
      // divide by 1000 to show seconds.
      return System.currentTimeMillis();
   }

   /** show the stats dialog */
   public static void showStatsDialog() {
      Runnable runner;

      runner = new Runnable() {
         public void run() {
            String stats = PerformanceAuditor.dumpToString(true);
            int opt = ScrollableMsgDlg.showMessage(Util.getMainFrame(), stats, messages.getString("Performance_Metrics"),
               1, 1, null, new String[] {
                  messages.getString("Clear_Stats_and_Close"), messages.getString("Close") }, null, false, "", true);
            // A result of 0 is treated as the first button, "Clear_Stats_and_Close", so only that
            // choice resets the statistics.
            if (opt == 0) {
               PerformanceAuditor.resetStats();
            }
         }
      };
      SwingUtilities.invokeLater(runner);
   }

   /**
    * Dump the collected statistics
    */
   public static void dump(PrintStream os, boolean html) {

      if (html)
         os.println("<HTML><BODY>");

      // One helper is shared by all tables, so the summary covers actions, requests, persistent
      // objects, formulas and memory together.
      DumpHelper dumpInfo = new DumpHelper();

      dumpStatsTable(os, selsazaActionStats, dumpInfo, html);
      dumpStatsTable(os, serverRequestStats, dumpInfo, html);
      // The chronological list is printed only in detailed mode, and it is not passed to
      // DumpHelper.
      if (detailed)
         dumpChronoList(os, chronoList, html);
      dumpStatsTable(os, persistentObjectStats, dumpInfo, html);
      // Formula statistics live in a HashMap, so they go through dumpFormulaStats to get a sorted
      // TreeMap first.
      dumpFormulaStats(os, formulaStats, dumpInfo, html);
      dumpStatsTable(os, memoryStats, dumpInfo, html);
      StartupTimeRecorder.dump(os, html);
      // The summary must come after all dumpStatsTable calls, because DumpHelper is filled while
      // those tables print.
      dumpInfo.printSummary(os, html);
      NotExternalizableRecorder.dump(os, html);
      NoSVUIDRecorder.dump(os, html);

      if (html)
         os.println("</BODY></HTML>");

      // release references to fields (so we won't leak fields)
      resetFormulaKeys();
   }

   /**
    * Copies the live formula records into a TreeMap ordered by FormulaKey.compareTo. Two distinct
    * keys that compare equal end up in one slot, and their records are merged: counts, total times
    * and cached counts are added, and the larger maxTime is kept. For example, counts 3 and 2
    * become one row with 5.
    */
   public static void dumpFormulaStats(PrintStream os, HashMap formulaStats, DumpHelper dumpInfo, boolean html) {
      // sort references to records by key (combine non equal)
      TreeMap newsum = new TreeMap();
      for (Iterator iter = PerformanceAuditor.formulaStats.entrySet().iterator(); iter.hasNext();) {
         Map.Entry entry = (Map.Entry)iter.next();
         Object key = entry.getKey();
         ForFormulas rec = (ForFormulas)entry.getValue();
         // put returns the record that already held this slot, which is the signal to merge.
         ForFormulas oldrec = (ForFormulas)newsum.put(key, rec); // add and get old record (if any)
         if (oldrec != null) { // if duplicate -> combine
            ((Generic)rec).count += ((Generic)oldrec).count;
            rec.totalTime += oldrec.totalTime;
            rec.cached += oldrec.cached;
            if (oldrec.maxTime > rec.maxTime)
               rec.maxTime = oldrec.maxTime;
         }
      }

      // Formula rows then go through the same table printing and summary accounting as the other
      // maps.
      dumpStatsTable(os, newsum, dumpInfo, html);
   }

   /**
    * go through formula keys and make their cached names invalid; otherwise THIS is the reason we leak fields
    */
   public static void resetFormulaKeys() {
      // Clears each key's cached display name, so the next toString builds it again from the
      // field.
      for (Iterator iter = PerformanceAuditor.formulaStats.keySet().iterator(); iter.hasNext();) {
         FormulaKey key = (FormulaKey)iter.next();
         key.invalidate();
      }
   }

   /**
    * for SelsazaActions, request stats...
    * 
    * @param dumpInfo accumulates info for this dumper
    */
   public static void dumpStatsTable(PrintStream os, TreeMap map, DumpHelper dumpInfo, boolean html) {
      // The header comes from the first record, so all values in one map are expected to be the
      // same record type. An empty map prints neither a header nor a table.
      boolean bFirst = true;
      for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
         Map.Entry entry = (Map.Entry)iter.next();
         PADumper rec = (PADumper)entry.getValue();
         Object key = entry.getKey();

         if (bFirst) {
            rec.printHeader(os, html);
            bFirst = false;
         }

         rec.printRow(os, key, html);
         // Each row is also added to the summary helper.
         dumpInfo.record(key, rec, map);
      }

      // close table if we have a header
      if (!bFirst)
         closeTable(os, html);
   }

   /**
    * for each server request to read a record we keep a separate record (optionally (for detailed mode), this is dumped in
    * chronological order
    */
   public static void dumpChronoList(PrintStream os, ArrayList chronoList2, boolean html) {
      // Entries are printed in insertion order, which is the order in which requests finished.
      boolean bFirst = true;
      for (Iterator iter = chronoList2.iterator(); iter.hasNext();) {
         ForChronoList rec = (ForChronoList)iter.next();

         if (bFirst) {
            rec.printHeader(os, html);
            bFirst = false;
         }

         // ForChronoList.printRow does not use the key.
         rec.printRow(os, null, html); // null -> no key needed
      }

      // close table if we have a header
      if (!bFirst)
         closeTable(os, html);
   }

   /**
    * In HTML the text is escaped through Util.escapeHtml; in text mode each cell is followed by a
    * tab, so every row ends with a trailing tab.
    */
   public static void printCell(PrintStream os, String s, boolean html) {
      if (html)
         os.print("<TD>" + Util.escapeHtml(s) + "</TD>");
      else
         os.print(s + "\t");
   }

   public static void printLine(PrintStream os, String s, boolean html) {
      if (html)
         os.println(s + "<BR>");
      else
         os.println(s);
   }

   /**
    * Right-aligned in HTML; formatted with the default locale's grouping.
    */
   public static void printLongCell(PrintStream os, long l, boolean html) {
      if (html)
         os.print("<TD ALIGN = \"right\">" + integerFormat.format(l) + "</TD>");
      else
         os.print(integerFormat.format(l) + "\t");
   }

   public static void printSecondsCell(PrintStream os, double millis, boolean html) {
      // Converts milliseconds to seconds, for example 1250 ms prints as 1.250.
      printDoubleCell(os, millis / 1000, html);
   }

   public static void printDoubleCell(PrintStream os, double d, boolean html) {
      // Always shows three fraction digits, for example 0.5 prints as 0.500.
      if (html)
         os.print("<TD ALIGN = \"right\">" + percentFormat.format(d) + "</TD>");
      else
         os.print(percentFormat.format(d) + "\t");
   }

   public static void openTable(PrintStream os, boolean html) {
      if (html)
         os.print("<TABLE>");
   }

   public static void closeTable(PrintStream os, boolean html) {
      // In text mode two empty lines separate sections, since there is no table markup.
      if (html)
         os.println("</TABLE><BR><BR>");
      else {
         os.println();
         os.println();
      }
   }

   public static void openRow(PrintStream os, boolean html) {
      if (html)
         os.print("<TR>");
   }

   public static void closeRow(PrintStream os, boolean html) {
      if (html)
         os.println("</TR>");
      else
         os.println();
   }

   /**
    * Removes the package prefix and then any enclosing-class prefix, for example "a.b.Outer$Inner"
    * becomes "Outer$Inner" and then "Inner". A string with neither separator is returned
    * unchanged.
    */
   public static String simpleName(String s) {
      int i;

      i = s.lastIndexOf(".");
      if (i != -1)
         s = s.substring(i + 1);
      i = s.lastIndexOf("$");
      if (i != -1)
         s = s.substring(i + 1);
      return s;
   }

   /**
    * key for per-formula stats of a field engine field
    */
   static class FormulaKey implements Comparable {
      public Field field;

      public FormulaKey(Field f) {
         field = f;
      }

      /**
       * Built lazily by toString and cleared by invalidate.
       */
      public String cachedName;

      /**
       * after A release of fields, request a new build of the field key (else we may leak fields)
       */
      public void invalidate() {
         cachedName = null;
      }

      /**
       * Keys are equal if their fields have the same id and provider
       */
      public boolean equals(Object obj) {
         // Comparing a key with its own Field object also returns true.
         if (obj == field || obj == this)
            return true;
         if (!(obj instanceof FormulaKey))
            return false;
         Field p = ((FormulaKey)obj).field;
         if (p == field)
            return true;
         // When both ids are non-negative, keys are equal only if id and provider match, for
         // example ids 7 and 7 with providers 1 and 2 are not equal. If the ids are equal but not
         // both non-negative, Field.equals decides; otherwise the keys differ.
         if (p.getFieldId() > -1 && field.getFieldId() > -1)
            return (p.getFieldId() == field.getFieldId() && p.getProviderId() == field.getProviderId());
         if (p.getFieldId() == field.getFieldId())
            return (p.equals(field));
         return false;
      }

      /**
       * compares the names of the field, then the hash
       * 
       * @param o This is expected to be a FormulaKey
       * @return 0 if equal, greater than 0 if this is greater than that - less than 0 if not
       */
      public int compareTo(Object o) {
         // A non-FormulaKey always sorts before this key.
         if (!(o instanceof FormulaKey)) {
            return -1; // don't know
         }
         FormulaKey that = (FormulaKey)o;
         int i = this.toString().compareTo(that.toString());
         // With equal names, the hash order decides, so different fields with the same display
         // name stay separate unless their hashes are also equal. Keys with equal name and hash
         // compare as 0 and are merged by dumpFormulaStats.
         if (i == 0 && this != o) // give up, use hash
         {
            if (this.hashCode() == that.hashCode()) {
               return 0;
            } else {
               return (this.hashCode() < that.hashCode()) ? -1 : 1;
            }
         } else
            return i;
      }

      /**
       * Our hash method
       */
      public int hashCode() {
         // Must agree with equals for HashMap lookups in ForFormulas.statsFor.
         return field.hashKey();
      }

      /**
       * Includes provider prefix. This method is a comparison base for compareTo
       */
      public String toString() {
         // Once built, the cached name is returned until invalidate, even if the field's name
         // changes.
         if (cachedName != null)
            return cachedName;

         int providerId = field.getProviderId();
         String s = field.getName();

         // if no name, check if it is an expression field
         if (s == null || s.length() == 0) {
            if (field instanceof ExpressionField) {
               s = ((ExpressionField)field).getExpressionText((FieldSandbox)Util.getFieldSandbox());
            } else {
               s = "UNKNOWN";
            }
         }

         // return cached name
         if (providerId >= 0 && providerId < FieldListProvider.providerNames.length)
            cachedName = FieldListProvider.providerNames[providerId] + "." + s;
         else
            cachedName = "(" + Integer.toString(providerId) + ")." + s;
         return cachedName;
      }
   }

   /**
    * Memory samples per name. measure creates the record and returns the used heap bytes; the
    * caller passes that value back to record, which computes the difference after the measured
    * code has run.
    */
   public static class MemoryUsage implements PADumper {
      public int count;
      public long totalBytes;
      public long maxBytes;

      /** record used memory for this point in the code */
      public static long measure(String name) {
         long bytes;

         // Garbage is collected repeatedly before reading memory, which reduces noise from
         // unreclaimed objects but can take a long time.
         Sizeof.settleMemory();

         // memory stats (before!)
         MemoryUsage rec = (MemoryUsage)memoryStats.get(name);
         // The record is created even while collection is off; record adds samples only when
         // collecting.
         if (rec == null) { // create record lazily (this is perhaps the first time)
            rec = new MemoryUsage();
            memoryStats.put(name, rec);
         }

         // get used memory before execution
         bytes = Sizeof.usedMemory();
         return bytes;
      }

      /**
       * when we have a marker handle, we'll calculate the consumed memory
       */
      public static void record(String name, long startTime) {
         if (!isCollecting())
            return;

         long bytes;

         Sizeof.settleMemory();

         // memory stats (after!)
         bytes = Sizeof.usedMemory();
         MemoryUsage generic = (MemoryUsage)memoryStats.get(name);
         // No sample is added for a name that measure never created.
         if (generic != null) {
            // add sample to memory stats
            generic.addSample(startTime, bytes);
         }
      }

      /**
       * The difference can be negative when memory was freed; maxBytes starts at 0, so negative
       * samples never raise it. For example, 5,000,000 before and 5,200,000 after adds 200,000.
       */
      public void addSample(long bytesBefore, long bytesAfter) {
         count++;
         long bytesDiff = bytesAfter - bytesBefore;
         totalBytes += bytesDiff;
         if (bytesDiff > maxBytes)
            maxBytes = bytesDiff;
      }

      public void printHeader(PrintStream os, boolean html) {
         printLine(os, "Selsaza Memory Usage", html);
         openTable(os, html);
         openRow(os, html);
         printCell(os, "Name", html);
         printCell(os, "Count", html);
         printCell(os, "Total Memory (Bytes)", html);
         printCell(os, "Average Memory (Bytes)", html);
         printCell(os, "Max Memory (Bytes)", html);
         closeRow(os, html);
      }

      public void printRow(PrintStream os, Object key, boolean html) {
         openRow(os, html);
         printCell(os, key.toString(), html);
         printLongCell(os, count, html);
         printLongCell(os, totalBytes, html);
         // A record is created in measure before any sample, so count can be 0 here; then 0 is
         // printed as the average.
         printLongCell(os, count == 0 ? 0 : totalBytes / count, html);
         printLongCell(os, maxBytes, html);
         closeRow(os, html);
      }

      /**
       * Memory records report zero time and zero bytes, so they appear in the summary's top lists
       * with 0 and never count as server or blob requests.
       */
      public double getAverageTime() {
         return 0;
      }

      public long getBytes() {
         return 0;
      }

      public int getCount() {
         return count;
      }

      public long getOverhead() {
         return 0;
      }

      public long getTotalTime() {
         return 0;
      }

      public boolean isServerRequest() {
         return false;
      }
   }

   public static class Sizeof {

      /** call this method just before using usedMemory().  */
      public static void settleMemory() {
         // Four rounds of collectGarbageUntilStable.
         for (int i = 0; i < 4; i++)
            collectGarbageUntilStable();
      }

      /**
       * Repeats finalization and GC until used memory stops falling or 500 rounds pass. prevUsage
       * starts at Long.MAX_VALUE, so at least one round runs. For example, readings of 100 MB, 80
       * MB and 80 MB stop after the second round.
       */
      public static void collectGarbageUntilStable() {
         long curUsage = usedMemory();
         long prevUsage = Long.MAX_VALUE;
         int i = 0;

         while (curUsage < prevUsage && i < 500) {
            System.runFinalization();
            System.gc();
            Thread.yield();

            prevUsage = curUsage;
            curUsage = usedMemory();
            i++;
         }
      }

      public static long usedMemory() {
         // Heap in use at this moment: the JVM's currently allocated heap minus its free part.
         return runtime.totalMemory() - runtime.freeMemory();
      }

      public static final Runtime runtime = Runtime.getRuntime();
   }

   /**
    * Timing per named action, stored in selsazaActionStats. Callers take a start time (for example
    * from now()) and later pass it to record.
    */
   public static class Generic implements PADumper {
      public int count;
      public long totalTime;
      public int maxTime;

      public static void record(String name, long startTime) {
         if (!isCollecting())
            return;

         Generic generic;

         // generic action stats
         generic = (Generic)selsazaActionStats.get(name);
         // The record is created lazily on the first sample for a name.
         if (generic == null) {
            generic = new Generic();
            selsazaActionStats.put(name, generic);
         }

         // add the elapsed time since startTime
         generic.addSample(startTime);
      }

      public void addSample(long timeBefore) {
         count++;
         // Elapsed milliseconds from the caller's start time to now; maxTime is stored as an int.
         long timeTook = now() - timeBefore;
         totalTime += timeTook;
         if (timeTook > maxTime)
            maxTime = (int)timeTook;
      }

      public void printHeader(PrintStream os, boolean html) {
         printLine(os, "Selsaza Actions", html);
         openTable(os, html);
         openRow(os, html);
         printCell(os, "Name", html);
         printCell(os, "Executions", html);
         printCell(os, "Average Time", html);
         printCell(os, "Max Time", html);
         printCell(os, "Total Time", html);
         closeRow(os, html);
      }

      public void printRow(PrintStream os, Object key, boolean html) {
         openRow(os, html);
         printCell(os, key.toString(), html);
         printLongCell(os, getCount(), html);
         printSecondsCell(os, getAverageTime(), html);
         printSecondsCell(os, maxTime, html);
         printSecondsCell(os, getTotalTime(), html);
         closeRow(os, html);
      }

      public boolean isServerRequest() {
         return false;
      }

      public double getAverageTime() {
         if (count == 0)
            return 0;
         // Long division before the conversion to double drops fractions, for example 1001 ms over
         // 2 runs gives 500, printed as 0.500.
         return (totalTime / count);
      }

      public long getBytes() {
         return 0;
      }

      public int getCount() {
         return count;
      }

      public long getOverhead() {
         return 0;
      }

      public long getTotalTime() {
         return totalTime;
      }
   }

   /**
    * stats for field engine field reading
    */
   public static class ForFormulas extends Generic {

      public int cached;

      public static ForFormulas statsFor(Field field) {
         // A new key is built for every call; the HashMap lookup finds an existing record through
         // FormulaKey.hashCode and equals.
         FormulaKey key = new FormulaKey(field);

         ForFormulas generic = (ForFormulas)formulaStats.get(key);
         if (generic == null) {
            generic = new ForFormulas();
            formulaStats.put(key, generic);
         }
         return generic;
      }

      public static void record(Field field, long timeBefore) {
         if (!isCollecting())
            return;

         // Adds one timed execution from timeBefore to now.
         statsFor(field).addSample(timeBefore);
      }

      /**
       * a field produced cached output
       */
      public static void recordCached(Field field) {
         if (!isCollecting())
            return;

         statsFor(field).cached++;
      }

      public void printHeader(PrintStream os, boolean html) {
         printLine(os, "Formulas", html);
         openTable(os, html);
         openRow(os, html);
         printCell(os, "Formula Name", html);
         printCell(os, "Executions", html);
         printCell(os, "(Cached)", html);
         printCell(os, "Avg Time", html);
         printCell(os, "Max Time", html);
         printCell(os, "Total Time", html);
         closeRow(os, html);
      }

      public void printRow(PrintStream os, Object key, boolean html) {
         openRow(os, html);
         printCell(os, key.toString(), html);
         printLongCell(os, getCount(), html);
         printLongCell(os, cached, html);
         printSecondsCell(os, getAverageTime(), html);
         printSecondsCell(os, maxTime, html);
         printSecondsCell(os, getTotalTime(), html);
         closeRow(os, html);
      }
   }

   /**
    * accumulated stats per server request name
    */
   private static class ForServerRequests implements PADumper {
      public int getCount() {
         return count;
      }

      /** number of requests */
      public int count;

      /** total servertime+response time [millis] */
      public long totalTime;

      /** max time for this request [millis] */
      public long maxTime;

      /** these are the bytes for blob requests (>= 0) */
      public long bytes;

      /**
       * Largest single lag value seen.
       */
      public long maxOverhead; // max overhead [millis]

      /**
       * The parameter named now is the request's start time; elapsed is measured against the
       * current time. Lag subtracts the byte count from the elapsed milliseconds, for example a
       * start at 1000, a call at 1300 and bts 0 give elapsed 300 and lag 300.
       */
      public void addRequest(long now, int bts) {
         count++;
         bytes += bts;

         int elapsed = (int)(now() - now);
         totalTime += elapsed;
         if (elapsed > maxTime)
            maxTime = elapsed;

         int lag = elapsed - bts; // overhead
         if (lag > maxOverhead)
            maxOverhead = lag;
      }

      public void printHeader(PrintStream os, boolean html) {
         printLine(os, "Server Requests", html);
         openTable(os, html);
         openRow(os, html);
         printCell(os, "Request Name", html);
         printCell(os, "Executions", html);
         printCell(os, "Avg Time", html);
         printCell(os, "Lag Time", html);
         printCell(os, "Max Time", html);
         printCell(os, "Total Time", html);
         closeRow(os, html);
      }

      public void printRow(PrintStream os, Object key, boolean html) {
         openRow(os, html);
         printCell(os, simpleName(key.toString()), html);
         printLongCell(os, getCount(), html);
         printSecondsCell(os, getAverageTime(), html);
         // Long division in milliseconds, for example totalTime 900, bytes 0 and count 3 give 300,
         // printed as 0.300.
         printSecondsCell(os, ((totalTime - bytes) / count), html);
         printSecondsCell(os, maxTime, html);
         printSecondsCell(os, getTotalTime(), html);
         closeRow(os, html);
      }

      public double getAverageTime() {
         // count is at least 1, since the record is created in onFinish and addRequest is called
         // right after.
         return (double)totalTime / count;
      }

      public long getTotalTime() {
         return totalTime;
      }

      public boolean isServerRequest() {
         // Makes DumpHelper add this record's count and overhead to the server summary.
         return true;
      }

      public long getOverhead() {
         return totalTime - bytes;
      }

      public long getBytes() {
         // Returns 0, so server request records never enter the blob summary.
         return 0;
      }
   }

   // ================================================================================================
   // for lists ======================================================================================
   // ================================================================================================

   private static class ForChronoList implements PADumper {
      /**
       * One entry per finished request in detailed mode, holding the six caller frames captured
       * when the entry was built.
       */
      public String name;
      public String objectName;
      public String recordKey;
      public String[] methods;
      /**
       * Bytes given to onFinish; printRow shows it in the "Time" column through printSecondsCell,
       * so 2500 prints as 2.500.
       */
      public long size;

      public ForChronoList(String name, String objectName, String recordKey, long size) {
         super();
         this.name = name;
         methods = new String[6];
         this.objectName = objectName;
         this.recordKey = recordKey;
         this.size = size;
         // The stack is captured in the constructor, so it shows the callers of onFinish at the
         // moment the request finished.
         captureStack();
      }

      /** keep the calling methods, skipping worker thread and persistent object frames */
      public void captureStack() {
         Throwable t;
         StackTraceElement[] els;
         StackTraceElement el;
         int limitMethods = 6;
         String s;
         int n = 6;

         t = new ExtException("xyzzy");
         els = t.getStackTrace();
         for (int i = 0; i < limitMethods; i++) {
            if (n > els.length - 1)
               n = els.length - 1;
            el = els[n];

            s = el.toString();
            while (n < els.length - 2 && (s.indexOf("WorkerThreadManager") >= 0 || s.indexOf("PersistentObject") >= 0)) {
               n++;
               el = els[n];
               s = el.toString();
            }

            methods[i] = el.toString();
            n++;
         }
      }

      public void printHeader(PrintStream os, boolean html) {
         printLine(os, "Server Requests (Chronological)", html);
         openTable(os, html);
         openRow(os, html);
         printCell(os, "Request", html);
         printCell(os, "POID", html);
         printCell(os, "Method 1", html);
         printCell(os, "Method 2", html);
         printCell(os, "Method 3", html);
         printCell(os, "Method 4", html);
         printCell(os, "Method 5", html);
         printCell(os, "Method 6", html);
         printCell(os, "Details", html);
         printCell(os, "Time", html);
         closeRow(os, html);
      }

      /**
       * Null object names and record keys are replaced by empty strings on the entry itself before
       * printing.
       */
      public void printRow(PrintStream os, Object key, boolean html) {
         openRow(os, html);
         printCell(os, simpleName(name), html);
         if (objectName == null)
            objectName = "";
         if (recordKey == null)
            recordKey = "";
         printCell(os, objectName, html);
         printCell(os, methods[0], html);
         printCell(os, methods[1], html);
         printCell(os, methods[2], html);
         printCell(os, methods[3], html);
         printCell(os, methods[4], html);
         printCell(os, methods[5], html);
         printCell(os, recordKey, html);
         printSecondsCell(os, size, html);
         closeRow(os, html);
      }

      /**
       * The summary getters return constant values; dumpChronoList does not pass these entries to
       * DumpHelper.
       */
      public double getAverageTime() {
         return 1;
      }

      public long getBytes() {
         return 1;
      }

      public int getCount() {
         return 1;
      }

      public long getOverhead() {
         return 1;
      }

      public long getTotalTime() {
         return 1;
      }

      public boolean isServerRequest() {
         return false;
      }
   }

   /**
    * summary stats collected while dumping the tables
    */
   static class DumpHelper {
      /** sorted by negative total time */
      public TreeMap byTotalTime;
      /** sorted by negative average time */
      public TreeMap byAverageTime;

      /**
       * Sum of counts over server request records.
       */
      public int serverRequestCount;
      /**
       * Sum of getOverhead values, which are milliseconds; printSecondsCell converts them when
       * printing.
       */
      public double serverOverheadSeconds;
      public double blobBytes; // total number of bytes handled
      public double blobSeconds; // total time used to read/write blobs (including overhead!)
      public int blobRequestCount;

      public DumpHelper() {
         super();
         byTotalTime = new TreeMap();
         byAverageTime = new TreeMap();
         this.serverRequestCount = 0;
         this.serverOverheadSeconds = 0;
         this.blobBytes = 0;
         this.blobSeconds = 0;
         this.blobRequestCount = 0;
      }

      /**
       * add a record to the summary stats
       */
      public void record(Object key, PADumper rec, TreeMap pdmap) {
         // negate: biggest to smallest
         byTotalTime.put(new Long(-rec.getTotalTime()), key);
         byAverageTime.put(new Double(-rec.getAverageTime()), key);

         // Only ForServerRequests answers true, so only server request records add to the overhead
         // figures.
         if (rec.isServerRequest()) {
            serverRequestCount += rec.getCount();
            serverOverheadSeconds += rec.getOverhead(); // for overhead
         }

         // Any record reporting bytes counts as a blob record; among the records here, that is a
         // persistent-object record with recorded bytes.
         if (rec.getBytes() > 0) {
            blobSeconds += (double)rec.getTotalTime();
            blobBytes += (double)rec.getBytes();
            blobRequestCount += rec.getCount();
         }
      }

      /**
       * Both top lists are printed only when byTotalTime is non-empty; record fills both maps
       * together, so byAverageTime is then non-empty too. The loops stop after five entries.
       */
      public void printSummary(PrintStream os, boolean html) {

         // top 5 (total time)
         if (byTotalTime.size() > 0) {
            Map.Entry e;
            Iterator it;
            int i;

            printLine(os, "TOP (Total Time)", html);
            openTable(os, html);
            i = 0;
            for (it = byTotalTime.entrySet().iterator(); it.hasNext() && i < 5; i++) {
               e = (Map.Entry)it.next();
               Object key = e.getValue();
               // The key is negated back to the positive millisecond total.
               long totalTime = -(Long)e.getKey(); // negated again!

               openRow(os, html);
               printSecondsCell(os, totalTime, html);
               printCell(os, key.toString(), html);
               closeRow(os, html);
            } // for
            closeTable(os, html);

            printLine(os, "TOP (Average Time)", html);
            openTable(os, html);
            // top 5 (avg time)
            i = 0;
            for (it = byAverageTime.entrySet().iterator(); it.hasNext() && i < 5; i++) {
               e = (Map.Entry)it.next();
               Object key = e.getValue();
               double totalTime = -(Double)e.getKey(); // negated again!

               openRow(os, html);
               printSecondsCell(os, totalTime, html);
               printCell(os, key.toString(), html);
               closeRow(os, html);
            } // for
            closeTable(os, html);
         }

         // overhead

         if (serverRequestCount > 0) {
            printLine(os, "Server Overhead", html);
            openTable(os, html);
            openRow(os, html);
            printLongCell(os, serverRequestCount, html);
            printCell(os, "total server requests", html);
            closeRow(os, html);

            openRow(os, html);
            printSecondsCell(os, serverOverheadSeconds, html);
            printCell(os, "total overhead [client - server] (seconds)", html);
            closeRow(os, html);

            openRow(os, html);
            // Average overhead in milliseconds before conversion, for example 1200 ms over 4
            // requests gives 300, printed as 0.300.
            printSecondsCell(os, serverOverheadSeconds / serverRequestCount, html);
            printCell(os, "average overhead per individual server request (seconds)", html);
            closeRow(os, html);

            closeTable(os, html);
         } else {
            printLine(os, "No server requests", html);
            printLine(os, "", html);
            printLine(os, "", html);
         }

         if (blobRequestCount > 0) {
            openTable(os, html);
            printLine(os, "Blob Reads", html);
            openRow(os, html);
            printLongCell(os, (long)blobBytes, html);
            printCell(os, "total bytes", html);
            closeRow(os, html);

            openRow(os, html);
            printLongCell(os, blobRequestCount, html);
            printCell(os, "total requests", html);
            closeRow(os, html);

            openRow(os, html);
            printDoubleCell(os, blobBytes / blobRequestCount, html);
            printCell(os, "bytes read per request (avg)", html);
            closeRow(os, html);

            openRow(os, html);
            printSecondsCell(os, blobSeconds, html);
            printCell(os, "total seconds for blob requests", html);
            closeRow(os, html);

            openRow(os, html);
            // blobSeconds holds milliseconds, so multiplying by 1000 gives bytes per second, for
            // example 50,000 bytes over 2,000 ms gives 25,000.000.
            printDoubleCell(os, blobBytes * 1000 / blobSeconds, html);
            printCell(os, "bytes/second average (including overhead)", html);
            closeRow(os, html);

            closeTable(os, html);

         } else {
            printLine(os, "No blobs read.", html);
            printLine(os, "", html);
            printLine(os, "", html);
         }

      }
   }

   /**
    * Read by every recording method before it changes any map.
    */
   public static boolean isCollecting() {
      return collecting;
   }

   public static TreeMap getSelsazaActionStats() {
      return selsazaActionStats;
   }

   /**
    * Returns the live map; FSR.onFinish adds records to it through this getter.
    */
   public static TreeMap getServerRequestStats() {
      return serverRequestStats;
   }

   public static boolean isDetailed() {
      return detailed;
   }

   /**
    * The live list; entries are added here only when isDetailed is true.
    */
   public static ArrayList getChronoList() {
      return chronoList;
   }

   public static TreeMap getPersistentObjectStats() {
      return persistentObjectStats;
   }

   public static HashMap getFormulaStats() {
      return formulaStats;
   }

   public static TreeMap getMemoryStats() {
      return memoryStats;
   }

   /**
    * Keeps a list of timestamped startup steps, each step lasting until the next one. dump prints
    * them in the report; logStartupStatistics adds a total step, removes a marker's gap and writes
    * the result to the log.
    */
   public static class StartupTimeRecorder {
      /**
       * structure to hold descriptions of steps, abstracted by a kind
       */
      static class Step {
         public String description;
         public long time;
         /** 0=regular, 1=marks the point the following timings are re-based on */
         public int kind;

         public Step(String description, long time, int kind) {
            super();

            this.description = description;
            this.time = time;
            this.kind = kind;
         }
      }

      /** the recorded steps **/
      private static final ArrayList steps;

      static {
         // Only the initial capacity; the list grows as steps are recorded.
         steps = new ArrayList(40);
      }

      public static void printHeader(PrintStream os, boolean html) {
         printLine(os, "Selsaza Startup Log", html);
         openTable(os, html);
         openRow(os, html);
         printCell(os, "Step#", html);
         printCell(os, "Description", html);
         printCell(os, "Seconds", html);
         printCell(os, "Percent", html);
         closeRow(os, html);
      }

      /**
       * The step's duration is the time up to the next step, so i must be below size-1. Percent is
       * rounded by adding 0.5 and truncating, for example 255 ms of 1000 gives 26.
       */
      public static void printStep(PrintStream os, boolean html, int i, long totalTime) {
         Step step, next;
         long stepTime;
         double percent;

         step = (Step)steps.get(i);
         next = (Step)steps.get(i + 1);
         stepTime = next.time - step.time;
         percent = (((float)stepTime) / totalTime) * 100 + 0.5;

         openRow(os, html);
         printLongCell(os, (i + 1), html);
         printCell(os, step.description, html);
         printDoubleCell(os, (stepTime / 1000.0), html);
         printLongCell(os, (int)percent, html);
         closeRow(os, html);
      }

      /** print this stat into the performance auditor */
      public static void dump(PrintStream os, boolean html) {

         // At least two steps are needed for any duration; the total runs from the first step's
         // time to the last step's time.
         if (steps.size() > 1) {
            printHeader(os, html);
            Step lastStep = (Step)steps.get(steps.size() - 1);
            long totalTime = lastStep.time - ((Step)steps.get(0)).time;

            for (int i = 0; i < steps.size() - 1; i++) {
               printStep(os, html, i, totalTime);
            }

            // add line for totals
            openRow(os, html);
            // The totals row uses the last step's description and always shows 100 percent.
            printCell(os, "", html);
            printCell(os, lastStep.description, html);
            printDoubleCell(os, (totalTime / 1000.0), html);
            printLongCell(os, 100, html);
            closeRow(os, html);

            closeTable(os, html);
         }
      }

      public static void record(String str, int kind) {
         // Locks the list itself, so concurrent record calls do not corrupt it.
         synchronized (steps) {
            // The time is the current wall-clock millisecond, the same as now().
            Step step = new Step(str, (new Date()).getTime(), kind);
            steps.add(step);
         }
      }

      public static void record(String str) {
         StartupTimeRecorder.record(str, 0);
      }

      /** removes the marker step and shifts the following steps back by the time elapsed up to it */
      private static void rebaseTimes() {
         Iterator iter;
         Step step, marker = null;
         Long rebaseTime = null; // difference

         for (iter = steps.iterator(); iter.hasNext();) {
            step = (Step)iter.next();

            // this is where we re-base the following timings
            if (step.kind == 1) { // begin is marked
               // A second marker fails this check.
               Verify.isTrue(marker == null);
               marker = step;
               iter.remove();
            } else if (marker != null) {
               if (rebaseTime == null) { // mark elapsed time to create absolute times
                  rebaseTime = new Long(step.time - marker.time);
               }

               step.time -= rebaseTime.longValue(); // patch out elapsed time
            }
         }
      }

      public static void logStartupStatistics() {
         StringBuffer msg;
         Step step, next;
         long totalTime, startTime, stepTime;
         String nl;

         // The total step is added before rebasing, so it is shifted like the other steps after a
         // marker.
         record("T_O_T_A_L");
         rebaseTimes();

         totalTime = ((Step)steps.get(steps.size() - 1)).time;
         // Converting through Date returns the same millisecond value.
         startTime = new Date(((Step)steps.get(0)).time).getTime();
         nl = System.getProperty("line.separator");
         // Formatted on a 12-hour clock without an AM/PM marker.
         msg = new StringBuffer("Client startup statistics:" + nl + "  Client start time: "
            + (new SimpleDateFormat("hh:mm:ss.S")).format(new Date(startTime)) + nl + nl + "  Step#, Description, Seconds, Percent" + nl);
         // The total becomes the span from the first step to the total step.
         totalTime -= ((Step)steps.get(0)).time;

         for (int i = 0; i < steps.size() - 1; i++) {
            step = (Step)steps.get(i);
            next = (Step)steps.get(i + 1);
            stepTime = next.time - step.time;

            // Seconds and percent are rounded to whole numbers by adding 0.5 and truncating, for
            // example 1499 ms becomes 1 second.
            msg.append("  " + (i + 1) + ", " + step.description + ", " + ((int)((stepTime / 1000.0) + 0.5)) + ", "
               + ((int)((((float)stepTime) / totalTime) * 100 + 0.5)) + nl);
         }
         msg.append("    , T_O_T_A_L, " + ((int)((totalTime / 1000.0) + 0.5)));
         Log.getLoggerFor(Client.class).info(msg);
      }

      public static ArrayList getSteps() {
         // The live list; resetStats clears it through this getter.
         return steps;
      }

      /** ends the recording at the end of the client's start: logs the startup statistics */
      public static void finish() {
         logStartupStatistics();
      }
   };
};
