package com.selsaza.psnext.fileservlet;

import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.Util;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet serving help files and WSDL files.
 */
public class FileServlet extends HttpServlet
{

  private static final long serialVersionUID = 1L;
  public static Log log = null;
  private static HttpServlet servlet = null;

  /**
   * Created lazily on first use because the static field starts as null.
   */
  private static Log getLog(){
    if (log == null) {
      log = Log.getLoggerFor(FileServlet.class);
    }
    return log;
  }

  /**
   * Performs servlet initialization.
   *
   * @param config a ServletConfig object containing the servlet's configuration
   *               and initialization parameters
   *
   * @exception ServletException Thrown if an exception has occurred that
   *      interferes with the servlet's normal operation.
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
	String errorMessage = "\nException caught in FileServlet.init():\n";
	try {
	  long t0 = System.currentTimeMillis();
      // Stored before super.init so the static reference exists even if the rest of init fails.
      servlet = this;

	  // Normal servlet initialization.
	  super.init(config);

      // Preload the English help jar.
      if (!Util.isHelpFromUrl()) {
    	HelpFileRequest helpFile = new HelpFileRequest(this);
	    try {
	      helpFile.openResource("/help/en/General/glSelsazaSupport.html");
	    }
	    catch (Throwable e) {
		  getLog().error(errorMessage + ExtException.getStackTraceString(e));
		  System.out.println(errorMessage + ExtException.getStackTraceString(e));
	    }
      }

	  getLog().info("FileServlet Elapsed time: " + (System.currentTimeMillis() - t0)+ " ms");
	  System.out.println("FileServlet Elapsed time: " + (System.currentTimeMillis() - t0)+ " ms");
	}
	catch (Throwable e) {
      getLog().error(errorMessage + ExtException.getStackTraceString(e));
	  ServletException servletException = new ServletException(errorMessage, e);
	  throw servletException;
	}
  }

  /**
   * Handles the HTTP GET method.
   *
   * @param req a <code>HttpServletRequest</code> object used to transmit
   *            the requested user's data from the client program
   * @param res a <code>HttpServletResponse</code> object used to transmit
   *            the results back to the client program
   *
   * @exception ServletException Thrown if an exception occurred that
   *      interferes with the servlet's normal operation.
   */
  public void doGet( HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    String requestPath = req.getRequestURI();
    req.getContextPath();

    HelpFileRequest helpFileRequest;
    getLog().debug("FileServlet.doGet: " + requestPath);
    if (HelpFileRequest.isHelpRequest(req)) {
      helpFileRequest = new HelpFileRequest(this);
      helpFileRequest.serve(req, res);
    }
    else
    if (WSDLFileRequest.isWsdlRequest(req)) {
      new WSDLFileRequest().processRequest(req, res);
    }
    else {
      // Backslashes become slashes so "/help/" is found on either separator; the 404 message holds
      // only the part after that marker, or is empty.
      requestPath = requestPath.replaceAll("\\\\", "/");
      int helpPos = requestPath.indexOf("/help/");
      String relRequestPath = "";
      if (helpPos > -1) {
        relRequestPath = requestPath.substring(helpPos + 1);
      }
      res.sendError( 404, relRequestPath);
      getLog().error("Invalid request: " + requestPath);
    }
  }

  /**
   * Handles the HTTP POST method; such requests are ignored.
   *
   * @param req  a <code>HttpServletRequest</code> object used to transmit
   *             the requested user's data from the client program
   * @param res  a <code>HttpServletResponse</code> object used to transmit
   *             the results back to the client program
   *
   * @exception ServletException Thrown if an exception occurred that
   *      interferes with the servlet's normal operation.
   */
  public void doPost( HttpServletRequest req, HttpServletResponse res)
      throws ServletException {
    req.getRequestURI();
  }

  public void destroy()
  {
  }

}
