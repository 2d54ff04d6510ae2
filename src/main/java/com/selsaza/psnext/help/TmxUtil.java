package com.selsaza.psnext.help;

import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Pattern;

import org.omegat.core.data.StringEntry;
import org.omegat.core.segmentation.SRX;
import org.omegat.core.segmentation.Segmenter;
import org.omegat.util.Language;
import org.omegat.util.StaticUtils;

/*
 * Builds OmegaT translation memory entries from source and target
 * resource bundle pairs.
 */
public class TmxUtil {

    public static final String []INDENTS = {
        "",
        "   ",
        "      ",
        "         ",
        "            ",
        "               ",
        "                  ",
        "                     "
    };

                 // linux uses '/'
    public static final String FILE_SEPARATOR = System.getProperty("file.separator");

    static private final Set<String> IGNORED_NAMES = new HashSet<>();
    static private final Set<String> IGNORED_EXTENSIONS = new HashSet<>();
    static private final Set<String> EXCLUDED_DIRS  = new HashSet<String>();
    static private final Set<String> EXCLUDED_FILES = new HashSet<String>();
    static private final Set<String> RESERVED_NAMES = new HashSet<>();

    static public class MyFileFilter implements FileFilter {

        public String pattern;  //Java-flavored regular expression

        public MyFileFilter(String pattern) {
            this.pattern = pattern;
        }

        @Override
        public boolean accept(File file) {
            // Accept directories unconditionally.
            String name = file.getName();
            // Directories always pass so the walk can descend into them; only files are tested
            // against the pattern, which must match the whole name.
            return file.isFile() ? Pattern.matches(pattern, name) : true;
        }
    }

    static public class MyFilenameFilter implements FilenameFilter {
        public String pattern;  //Java-flavored regular expression

        @Override
        public boolean accept(File file, String str) {
            boolean res = Pattern.matches(pattern, str);
            return res;
        }

    }

    /**
     * Generates internal tmx source-target entries for OmegaT.
     *
     * @param srcLang     2-char iso lang code like 'en'
     * @param srcBundleRoot  location of this context's bundles
     * @param targetLang  2-char iso lang code like 'fr'
     * @param targetBundleRoot  location of target bundles; must differ from srcBundleRoot
     * @return List<StringEntry> source/target pairs - one for each segment, or null
     *         if the arguments are rejected
     */
    public static  List<StringEntry> buildTmxEntries(String srcLang, String srcBundleRoot,
            String targetLang, String targetBundleRoot)
    {

        long start;
        long startTime;
        File file;
        Date runTimeDate = new Date();
        String runTime = "";
        final String currLocale = ExtResourceBundle.getCurrentLocale();

        List<StringEntry> tmxList = new ArrayList(5000);
        Map<String,String> srcMap = new HashMap();
        Map<String,String> targetMap = new HashMap();
        int srcFileCount=0, targetFileCount=0;
        int srcKeyCount=0, targetKeyCount=0;

        int srcKeyMapCount = 0;
        int targetKeyMapCount = 0;
        int keyTagCount=0;
        int skipMissingSrcCount=0;
        int dupCount=0;

        try {
            System.out.println("***********************************************");
            System.out.println("getBundleTmx ran on: "+runTimeDate.toString());
            startTime = System.currentTimeMillis();
            start = startTime;
            StaticUtils.getConfigDir();
            String k;

            // reload the segmentation rules
            SRX.reload();

            // Same language or same root would pair every value with itself, so both are refused
            // with null.
            if (srcLang.equals(targetLang)) {
                System.out.println("getBundleTmx Exiting... srcLang and targetLang are the same");
                return null;
            }

            if (srcBundleRoot.equals(targetBundleRoot)) {
                System.out.println("getBundleTmx Exiting... srcRoot and targetRoot are the same");
                return null;
            }

            // set sentence segmentation rules based on 2 digit language code...
            if (!srcLang.toLowerCase().contains("en")) {
                System.out.println("getBundleTmx Exiting... scrLang must be EN-US");
                return null;
            }

            Locale srcLocale = null;
            Locale targetLocale = null;
            if (srcLang.toLowerCase().contains("en")) {
                srcLang = "en";
                srcLocale = new Locale("en","US");
            }

            // supported target languages
            if (targetLang.toLowerCase().contains("fr")) {
                targetLang = "fr";
                targetLocale = new Locale("fr","FR");
            } else if (targetLang.toLowerCase().contains("de")) {
                targetLang = "de";
                targetLocale = new Locale("de","DE");
            } else if (targetLang.toLowerCase().contains("es")) {
                targetLang = "es";
                targetLocale = new Locale("es","ES");
            }else if (targetLang.toLowerCase().contains("ja")) {
                targetLang = "ja";
                targetLocale = new Locale("ja","JP");
            } else {
                targetLocale = new Locale(targetLang.toLowerCase());
            }

            String srcMatch = "_" + srcLang.toLowerCase() + ".";
            String pattern  =  ".*\\.java";

            MyFileFilter fileFilter = new MyFileFilter(pattern);

            File root = new File(srcBundleRoot);

            List<File> srcFiles = null;
            ResourceBundle bundle = null;
            String bundleKey = "";
            String date = "";


            //
            // initalize the locale
            //
            ExtResourceBundle.changeLocale(srcLang, true);

            String baseBundleName = null;
            String bundleLocStr = null;
            String bundleKeyPrefix = null;
            String val = null;
            String key = null;
            Enumeration keys = null;
            ResourceBundle r = null;

            // get map srcLang key -> srcLang val from src bundles...
            srcFiles = listSourceFiles(root, fileFilter);
            for (int n = 0; n < srcFiles.size(); n++) {

                file = srcFiles.get(n);
                if (file.isFile()) {

                    ++srcFileCount;
                    srcKeyCount=0;

                    // form the bundle key...
                    String bFile = file.getPath();
                    // The target pass reuses the source file list and keys; only the locale
                    // differs, so the same key yields the translated value.
                    bundleKeyPrefix = toBundleKey(bFile, srcBundleRoot, srcMatch);

                    r = ExtResourceBundle.forBaseName(bundleKeyPrefix);

                    keys = r.getKeys();
                    if ((keys == null) || (!keys.hasMoreElements())) {
                        System.out.println("Bad or empty bundle: "+bFile);
                        continue;
                    }

                    while(keys.hasMoreElements())
                    {
                        bundleKey = (String)keys.nextElement();

                        // get the key value directly from the bundle
                        val = r.getString(bundleKey);

                        // don't allow xlate of empty values.
                        if ((val != null) && (val.length() > 0)) {

                            k = bundleKeyPrefix + "." + bundleKey;
                            srcMap.put(k, val);
                        }

                        ++srcKeyCount;

                    }
                }

            }  // for n, each srcFiles

            // finished conversion of srcLang
            long stopTime = System.currentTimeMillis();
            System.out.println("Source files: "+srcFileCount);
            System.out.println("Time to load srcLang files: "+(float)(stopTime-startTime)/1000.0);

            // reset for the target language
            startTime = System.currentTimeMillis();
            targetFileCount = 0;

            //
            // initalize the locale
            //
            ExtResourceBundle.changeLocale(targetLang, true);

            // get map targetLang key -> targetLang val
            for (int n = 0; n < srcFiles.size(); n++) {

                file = srcFiles.get(n);

                if (file.isFile()) {

                    ++targetFileCount;

                    targetKeyCount=0;

                    // form the bundle key...
                    String bFile = file.getPath();
                    bundleKeyPrefix = toBundleKey(bFile, srcBundleRoot, srcMatch);

                    r = ExtResourceBundle.forBaseName(bundleKeyPrefix);

                    keys = r.getKeys();
                    if ((keys == null) || (!keys.hasMoreElements())) {
                        System.out.println("Bad or empty bundle: " + bFile);
                        continue;
                    }

                    while (keys.hasMoreElements()) {

                        bundleKey = (String) keys.nextElement();
                        val = r.getString(bundleKey);

                        // don't allow xlate of empty values.
                        if ((val != null) && (val.length() > 0)) {
                            k = bundleKeyPrefix + "." + bundleKey;
                            targetMap.put(k, val);
                        }

                        ++targetKeyCount;
                    }

                }
            }

            stopTime = System.currentTimeMillis();
            System.out.println("Time to load targetLang files: "+ (float) (stopTime - startTime) / 1000.0);

            int srcMapCount = 0;
            int targetMapCount = 0;
            List<String> logArray = null;

            int totalEntries = 0;
            boolean useSegmentation = true;

            String val1,val2;
            int segMismatchCountLog=0;
            int unequalRefCount=0;

            logArray = new ArrayList();

            List<String> srcEntries = null;
            List<String> targetEntries = null;

            Map<String,List<String>> tmxEntryMap = new HashMap();

            // verify source and target values exist and are non-zero length
            for (Map.Entry<String,String> entry : srcMap.entrySet()) {

                String key1 = entry.getKey();
                String srcVal = entry.getValue();

                ++srcMapCount;
                // handle different cases
                if (targetMap.containsKey(key1)) {

                    String targetVal = targetMap.get(key1);

                    ++targetMapCount;
                    // make sure target value exists
                    // and the (source) values are not the same...
                    if ((targetVal != null)&&(targetVal.length() > 0)&&(!srcVal.equals(targetVal))) {

                        boolean brokenSrcTargetPair = false;

                        if (useSegmentation) {
                            // apply sentence segmentation to source,target...
                            // add log entries for broken pairs...
                            srcEntries = segmentSentences(srcLocale, srcVal);
                            targetEntries = segmentSentences(targetLocale, targetVal);

                            // if the segment counts differ, fall back to the
                            // unsegmented values below
                            if (srcEntries.size() != targetEntries.size()) {

                                brokenSrcTargetPair = true;
                                logArray.add("");
                                logArray.add("***  Bypass unequal sentence segments src/target ("+srcEntries.size()+"/"+targetEntries.size()+") for key: " + key1);
                                logArray.add("Src:    " + srcEntries.toString());
                                logArray.add("target: " + targetEntries.toString());
                                ++unequalRefCount;
                            }
                        }

                        // either isUseSegmentation==false or brokeSrcTargetPair == true
                        if ((!useSegmentation)||(brokenSrcTargetPair)) {

                            // either app doesn't use segmentation, or there was a miss-match in the
                            // number of segments.
                            // construct the map without segmentation rules...

                            // create a single-element <list> for both srcEntries, targetEntries.
                            // this way, the resulting tmx file is consistant with
                            // the segmented ones.
                            srcEntries = new ArrayList();
                            srcEntries.add(srcVal);

                            targetEntries = new ArrayList();
                            targetEntries.add(targetVal);
                        }

                        // After the fallback both lists hold one element, so this is always true
                        // when segmentation is on; the else branch is only reached otherwise.
                        if (srcEntries.size() == targetEntries.size()) {

                            for (int i=0; i<srcEntries.size(); i++) {

                                val1 = srcEntries.get(i);
                                val2 = targetEntries.get(i);

                                // build map with key=src,val = list of targets,
                                // allow unique targets only one src
                                // and build TMX here...
                                boolean addMe = true;
                                // The map keys on source text, not bundle key, so the same
                                // sentence from different keys shares one list of targets.
                                if (!tmxEntryMap.containsKey(val1)) {

                                    List<String> tList = new ArrayList();
                                    tList.add(val2);
                                    tmxEntryMap.put(val1,tList);


                                } else {
                                    // value exists ...verify uniqueness...

                                    List tList = (List)tmxEntryMap.get(val1);
                                    // A source may map to several different targets; each distinct
                                    // pair becomes one entry, and a repeated pair is logged and
                                    // skipped.
                                    if (!tList.contains(val2)) {

                                        // targetEntry not in list, add
                                        // and allow the entry
                                        tList.add(val2);
                                        addMe = true;
                                    }
                                    else {
                                        addMe=false;

                                        // targetEntry is in list, debug message
                                        // needed to build the list of non-unique entries
                                        // found during loc ingestion.
                                        logArray.add("");
                                        logArray.add("-----  duplicate src/target exists for key: "+key1);
                                        logArray.add("src:    "+val1);
                                        logArray.add("target: "+val2);

                                        ++dupCount;
                                    }
                                }

                                if (addMe) {
                                    StringEntry se = new StringEntry(val1);
                                    se.setTranslation(val2);
                                    tmxList.add(se);
                                    ++totalEntries;
                                }
                            }

                        }else {

                            // there is a size mismatch between source,target
                            // elements...
                            // signal to the buffer and move on.
                            logArray.add("");
                            logArray.add("***  Bypass unequal sentence segments src/target ("+srcEntries.size()+"/"+targetEntries.size()+") for key: " + key1);
                            logArray.add("Src:    " + srcEntries.toString());
                            logArray.add("target: " + targetEntries.toString());
                            ++segMismatchCountLog;
                        }

                    } else {

                        // targetVal is never null in this branch since null values were never
                        // stored, so empty or identical targets are skipped silently.
                        if (targetVal == null) {
                            logArray.add("");
                            logArray.add("***  Missing target key: " + key1
                                    + " , source val= " + srcVal);
                            ++skipMissingSrcCount;
                        }
                    }
                }

            }  // for key1, srcMap entrySet()

            if ((logArray != null) && (logArray.size() > 0)) {
            }

            String s = "Total source key count: "+srcMapCount;
            System.out.println(s);

            s = "Matching target key count: "+targetMapCount;
            System.out.println(s);

            s = "Total segment count: " + totalEntries;
            System.out.println(s);

            // Errors sum missing targets, segment mismatches and fallback pairs; fallback pairs
            // are still added as entries.
            s = "*** Total errors: "+(skipMissingSrcCount+segMismatchCountLog+unequalRefCount);
                System.out.println(s);
            s = "--- Duplicates found: "+dupCount;
                System.out.println(s);


            runTimeDate = new Date(); //initializes to now

            long runStopTime = System.currentTimeMillis();
            s = "Total Elapsed time: "+(float)(runStopTime - start)/1000.0;
            System.out.println(s);

            return tmxList;

        } catch (Exception e) {
            // On failure the entries built so far are returned below, not null.
            MessageDialog.showMessage("Exception creating internal TMX. " + e.getMessage());
        } finally {
            try {
                // The earlier locale is restored even after an early return or an exception; a
                // failure while restoring is ignored.
                ExtResourceBundle.changeLocale(currLocale, true);
            } catch (Exception ex) {
            } finally {
                System.out.flush();
            }
        }
        return tmxList;
    }

    //
    // builds the bundleKey to access bundle.getResource().getKeys()
    //
    public static String toBundleKey(String file, String baseDir, String suffix)
    {

        String bundleName1,bundleName;
        int indx,indx1;

        bundleName = "";

        // The search starts at baseDir.length() so a "psnext_" segment inside the root path itself
        // is ignored; only a match below the root counts.
        indx = file.indexOf(FILE_SEPARATOR + "psnext_", baseDir.length() );

        // this will be the normal case for now with loc, which has
        // a string like:  [<non-ds-root>]\\sciforma\\psnext\\com\\...
        //                 [app-root]\\sciforma\\psnext\\com\\...
        if (indx > 0) {
            // skip past the 'psnext_' marker
            bundleName = file.substring(indx+9);
        } else {
            // Without the marker, the +1 drops the separator that follows the root, e.g. root
            // "C:\b" and file "C:\b\com\X.java" give "com\X.java".
            bundleName = file.substring(baseDir.length()+1);
        }

        // strip-off the file suffix and locale...
        indx1 = bundleName.indexOf(suffix);
        if (indx1 > -1) {
            bundleName1 = bundleName.substring(0,indx1);
        } else {
            // strip-off the trailing suffix:
            indx1 = bundleName.lastIndexOf('.');
            if (indx1 > -1) {
                bundleName1 = bundleName.substring(0,indx1);
            } else {
                bundleName1 = bundleName;
            }
        }
        // now replace '\' with '.'
        bundleName = bundleName1.replaceAll("\\\\",".");

        return bundleName;
    }


    /**
     * Returns all files, and the directories containing them, within a directory tree.
     *
     * Sorts the returned {@code List<File>}.
     */
    public static List<File> listSourceFiles(File aStartingDir, FileFilter filter)
            throws FileNotFoundException
    {

        validateDirectory(aStartingDir);
        List<File> result = collectFiles(aStartingDir, filter);
        // Sorting gives a stable order, so both the source and target passes visit the files in
        // the same sequence.
        Collections.sort(result);

        return result;
    }

    /**
     * Sets up directory tree, but does <em>not</em> sort the results.
     *
     * Filters out directories in {@code EXCLUDED_DIRS}.
     *
     * Does not recurse into {@code EXCLUDED_DIRS}.
     */
    private static List<File> collectFiles(File aDir, FileFilter filter)
            throws FileNotFoundException
    {

        List<File> result = new ArrayList<File>();
        // listFiles returns null if the directory cannot be listed, and Arrays.asList then throws.
        List<File> filesDirs = Arrays.asList(aDir.listFiles(filter));
        for (File file : filesDirs) {
            if (!file.isFile()) {

                //recursive call
                if (isAllowedDirectory(file)){
                    List<File> deeperFileList = collectFiles(file, filter);
                    // A directory is listed only when something was found beneath it, so empty
                    // subtrees leave no entry.
                    if (deeperFileList.size() > 0) {
                        result.add(file);
                    }
                    result.addAll(deeperFileList);
                }
            }
            if (file.isFile() && isAllowedFile(file)) {
                result.add(file);
            }
        }

        return result;
    }

    private static void validateDirectory(File aDirectory)
            throws FileNotFoundException
    {

        if (aDirectory == null) {
            throw new IllegalArgumentException("Directory should not be null.");
        }
        if (!aDirectory.exists()) {
            throw new FileNotFoundException("Directory does not exist: " + aDirectory);
        }
        if (!aDirectory.isDirectory()) {
            throw new IllegalArgumentException("Is not a directory: " + aDirectory);
        }
        if (!aDirectory.canRead()) {
            throw new IllegalArgumentException("Directory cannot be read: " + aDirectory);
        }
    }

    private static boolean isAllowedDirectory(File aDirectory)
    {
        boolean noError = true;

        try{
            validateDirectory(aDirectory);
            String dirName = aDirectory.getPath();
            String dirName2 = "";

            // The marker is matched with backslashes only, so on a '/' system no directory is
            // excluded; indx > 0 also ignores a match at position 0.
            int indx = dirName.indexOf("\\sciforma\\psnext");
            if (indx > 0) {

                // Offset 17 is the 16 characters of "\sciforma\psnext" plus the separator after
                // it, leaving the path relative to that root.
                dirName2 = dirName.substring(indx+17);

                // Directory exclusions are compared in lower case, but file exclusions below are
                // compared as given, so EXCLUDED_DIRS entries must be lower case.
                if (EXCLUDED_DIRS.contains(dirName2.toLowerCase())){

                    noError = false;
                }
            }

        } catch (Throwable e) {

            noError = false;
        }

        return noError;
    }

    private static boolean isAllowedFile(File aFile)
    {

        boolean noError = true;
        try {
            // exclude by path relative to the psnext root here...

            String fileName = aFile.getPath();
            String fileName2 = "";

            int indx = fileName.indexOf("\\sciforma\\psnext");
            if (indx > 0) {

                // find out where the starting root ends...strip-off appwhatever\sciforma\psnext
                fileName2 = fileName.substring(indx+17);

                if (EXCLUDED_FILES.contains(fileName2)){

                    noError = false;
                }
            }

        } catch (Throwable e) {

            noError = false;
        }

        return noError;

    }


    /*
     * Segments a string into its sentence components using the
     * OmegaT segmentation rules for the locale's language.
     */
    public static List<String> segmentSentences(Locale locale, String s) {

        List<String> l;

        // more than one segment per string like "hello. Please let me know if..."

        l = Segmenter.segment(new Language(locale.getLanguage()), s, null, null);
        for (int i = 0; i < l.size(); i++) {
            String strEntry = l.get(i);
        }

        return l;
    }

}
