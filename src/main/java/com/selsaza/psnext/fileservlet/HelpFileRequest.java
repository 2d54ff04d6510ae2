/*
 * Serves help files from per-language help jars: isHelpRequest screens the URI, serve opens the
 * resource and streams it, and every failure answers 404. openResource maps the URI to a language
 * and a jar entry name and records the content type for the extension. It loads the jar from a
 * directory beside the web application or through a URL file cache, and keeps cacheable jars in a
 * static map shared by all instances. openResource must run before copyStream on the same
 * instance, because copyStream sends the content type openResource stored.
 */
package com.selsaza.psnext.fileservlet;

import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Help;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.URLFileLocalCache;
import com.selsaza.psnext.util.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HelpFileRequest {

	private static Log log  = Log.getLoggerFor( HelpFileRequest.class);
	private HttpServletRequest request;
	private HttpServlet servlet = null;
	private String contentType = null;
  // Help jars per language.
  private static final HashMap<String,JarResources> jarCache    = new HashMap<String,JarResources>();
  private static final HashMap<String,String>       mimeTypes   = new HashMap<String,String>();

	static {
	  // Keys are lower-case extensions, matching the toLowerCase in openResource; an extension not
	  // listed leaves contentType null.
	  mimeTypes.put( "html", "text/html");
	  mimeTypes.put( "css",  "text/css");
	  mimeTypes.put( "ico",  "image/x-icon");
	  mimeTypes.put( "jpg",  "image/jpg");
	  mimeTypes.put( "gif",  "image/jpg");
	  mimeTypes.put( "png",  "image/png");
    }

	public HelpFileRequest(HttpServlet servlet) {
      this.servlet = servlet;
	}

	public static boolean isHelpRequest(HttpServletRequest req) {
      boolean status = false;
      String requestPath = req.getRequestURI();
      requestPath = requestPath.replaceAll("\\\\", "/");
      int helpPos = requestPath.indexOf("/help/");
      String relRequestPath = "";
      if (helpPos > -1) {
        relRequestPath = requestPath.substring(helpPos);
      	// Example: "/ctx/help/en/General/a.html" gives "/help/en/General/a.html", which matches.
      	// The test is case-sensitive, so "a.HTML" is refused here even though openResource lowers
      	// the case.
      	if (relRequestPath.matches("/help/.+\\.(html|css|ico|png|jpg|gif)$")) {
      	  status = true;
      	}
      }
	  return status;
	}

	public void serve( HttpServletRequest req, HttpServletResponse res)
	  throws ServletException {
      int cnt;
      InputStream in = null;
      byte[] buf = null;
      this.request = req;
      String fileName = request.getRequestURI();
      String servletPath = this.request.getContextPath();

      try {
	    if (isHelpRequest(req)) {
	      in = openResource(fileName);
	      if (in != null) {
	      	copyStream(in, res);
	      }
	      else {
		    try {
		      res.sendError( 404, fileName);
		    }
		    catch (IOException ioe2) {}
	     }
	    }
	    else {
		  try {
		    res.sendError( 404, fileName);
		  }
		  catch (IOException ioe2) {}
	    }
      }
      catch (Throwable t) {
		try {
		  String diagnosis = fileName;
		  // A FileNotFoundException puts its own message in the 404; any other failure reports the
		  // requested URI.
		  if (t instanceof FileNotFoundException) {
		  	diagnosis = ((FileNotFoundException) t).getMessage();
		  }
		  res.sendError( 404, diagnosis);
		}
		catch (IOException ioe2) {}
      }
      finally {
		try {
          // A failure to close cannot reach the client, so it is logged and rethrown as a
          // ServletException.
          if (in != null) in.close();
		}
		catch (IOException ioe) {
          ExtException ee = new ExtException(ioe, "IOException occurred in HelpFileRequest.processReq()");
		  ServletError se = new ServletError(ee);
          String errMsg = "The following exception was caught in ServletReqProcessor.processReq(), but\n" +
                          "could not be reported back to the client because the client connection is null:\n"
                          + se.formatMessage();
          log.error(errMsg);
          throw new ServletException(errMsg);
		}
      }
	}

	public InputStream openResource( String fileName) throws Throwable {
      InputStream in = null;
      fileName = fileName.replaceAll("\\\\", "/");
      int helpPos = fileName.indexOf("/help/");
      String lang = "en";
      if (helpPos > -1) {
  	    // The two characters after "/help/" are the language. For "/ctx/help/de/General/x.html",
  	    // lang is "de"; if de is a configured help language, the entry becomes
  	    // "help_de/General/x.html" (helpPos + 9 skips "/help/de/"). Otherwise lang falls back to
  	    // "en" and the entry stays "help/de/General/x.html".
  	    lang = fileName.substring(helpPos + 6, helpPos + 8);
      }
	  String resourceName = fileName.substring(helpPos + 1);
      if (lang.matches(languagePattern())) {
		resourceName = "help_" + lang + "/" + fileName.substring(helpPos + 9);
      }
      else lang = "en";
      int dot = resourceName.lastIndexOf('.');
	  if (dot > -1) {
	    String ext = resourceName.substring(dot + 1).toLowerCase();
	    contentType = mimeTypes.get(ext);
	  }
      JarResources jar = null;
      // The whole check and load run under the jarCache lock, so concurrent first requests load a
      // cacheable jar only once, but lookups for all languages are serialized.
      synchronized (jarCache) {
      if (!jarCache.containsKey(lang)) {
		String jarFileName = "";
    	if (!Util.isHelpFromUrl()) {
		  jarFileName = servlet.getServletContext().getRealPath("/Authneticate.auth");
		  jarFileName = jarFileName.replaceAll("\\\\", "/");
		  int slash = jarFileName.lastIndexOf('/');
		  if (slash > -1) {
	    	// Example: a real path "/opt/app/Authneticate.auth" gives
	    	// "/opt/app/de/SelsazaHelp_de.jar"; with no slash the real path itself is used.
	    	String dirName = jarFileName.substring(0, slash);
	    	// There is one jar file SelsazaHelp_[lang].jar per language.
	    	jarFileName = dirName + "/" + lang + "/" + "SelsazaHelp_" + lang + ".jar";
	      }
    	}
    	else {
		  // Fetch the help jar through a local file cache.
		  StaticContainer.getInstance().fileCache = new URLFileLocalCache();
		  // Each load that misses the cache replaces the shared fileCache in StaticContainer with
		  // a fresh one before fetching.
		  StaticContainer.getInstance().fileCache.fetch(Help.getHelpFileURL(lang));
		  jarFileName = StaticContainer.getInstance().fileCache.getLocalPath();
		  jarFileName = jarFileName.replaceAll("\\\\", "/");
		}

        log.debug("Help jar path: " + jarFileName);
        System.out.println("Help jar path: " + jarFileName);
	    try {
	      jar = new JarResources(jarFileName);
		  log.info("First time load from jar for: " + resourceName);
		  // A jar that is not cacheable is not stored, so every request for its language loads it
		  // again.
		  if (jar.cacheable) jarCache.put(lang, jar);
	    }
	    catch (Throwable t) {
	      throw t;
	    }
      }
      else {
	    log.debug("Load from from cache: " + resourceName);
	    jar = jarCache.get(lang);
      }
      }
      return jar.getResource(resourceName);
	}

	public void copyStream( InputStream in, HttpServletResponse res)
	  throws IOException {
      res.setContentType(this.contentType);
	  OutputStream out = res.getOutputStream();
      try {
    	int cnt;
    	// Copies in 32 KB chunks; the input is closed here, but the response stream is left open.
    	byte[] buf = new byte[32 * 1024];
	    while ((cnt = in.read(buf)) != -1) out.write(buf, 0, cnt);
      }
      finally {
        if (in != null) in.close();
      }
	}

	public static String languagePattern() {
      boolean first = true;
      // Builds an alternation of the configured languages: {en, de} gives "(en|de)". An empty list
      // gives "()", which no two-letter code matches, so every request falls back to English.
      StringBuffer pattern = new StringBuffer( "(");
      for (int i = 0; i < Util.getHelpLanguages().length; i++) {
	    if (! first) pattern.append( '|');
		pattern.append( Util.getHelpLanguages()[i]);
	    first = false;
      }
      pattern.append( ')');
      return pattern.toString();
	}
}
