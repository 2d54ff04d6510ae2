/*
 * Serves WSDL and XSD files stored as classpath resources to HTTP clients. A caller checks the
 * request URI with isWsdlRequest and then calls processRequest. processRequest has loadWsdl map
 * the part after "/WebServices/wsdlFiles/" to a resource under
 * /com/selsaza/psnext/webservices/wsdl/, read it whole and rewrite it against the request's base
 * URL through Util.applyBaseUrl. The result is written back as text/xml. A missing resource, an
 * invalid base URL or any thrown error produces a 404 instead.
 */
package com.selsaza.psnext.fileservlet;

import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class handles requests for the PSNEXT WSDL
 */
public class WSDLFileRequest
{
    /**
     * Shared by all instances; loadWsdl also uses this object's class to call getResourceAsStream.
     */
    private static Log logger=Log.getLoggerFor(WSDLFileRequest.class);

    /**
     * Determines whether this request should be handled by WSDLFileRequest
     *
     * @param req the servlet request
     * @return true if this is a request for an WSDL or XSD file, false otherwise
     */
    public static boolean isWsdlRequest(HttpServletRequest req)
    {
        boolean isWsdl = false;
        String uri = req.getRequestURI();
        //Find the first "/WebServices/wsdlFiles/" occurrence
        String servletPath = "";
        // The marker may follow a context path, so it is searched for anywhere in the URI and only
        // its first occurrence counts.
        int index = uri.indexOf("/WebServices/wsdlFiles/");
        if (index > -1)
        {
            servletPath = uri.substring(index);
            // Only a name of at least one character ending in lowercase ".wsdl" or ".xsd" passes:
            // "/ctx/WebServices/wsdlFiles/a/b.xsd" is accepted, while ".../wsdlFiles/b.XSD" and
            // ".../wsdlFiles/.wsdl" are not.
            if(servletPath.matches("/WebServices/wsdlFiles/.+\\.(wsdl)$") || servletPath.matches("/WebServices/wsdlFiles/.+\\.(xsd)$"))
                isWsdl = true;
        }
        return isWsdl;
    }

    public void processRequest(HttpServletRequest req, HttpServletResponse res) throws javax.servlet.ServletException
    {
        String uri = req.getRequestURI();
        OutputStream os = null;

        try
        {
            // A null result means no resource was found or the base URL was invalid, and it is
            // answered with 404 below.
            String wsdlText = loadWsdl(req);
            if(wsdlText != null)
            {
                res.setContentType("text/xml");
                os = res.getOutputStream();
                // The bytes use the platform default charset.
                byte[] bytes = wsdlText.getBytes();
                os.write(bytes, 0, bytes.length);
            }
            else
            {
                try
                {
                    // A failure to send the error is dropped and nothing more is written.
                    res.sendError(HttpServletResponse.SC_NOT_FOUND, uri);
                }
                catch(java.io.IOException e1)
                {}
            }
        }
        catch(Throwable t)
        {
            try
            {
                String errString = uri;
                // A FileNotFoundException supplies its own message as the 404 text; any other
                // throwable reports the request URI, including the NoSuchElementException that the
                // Scanner throws for an empty resource.
                if(t instanceof FileNotFoundException)
                    errString = t.getMessage();
                res.sendError(HttpServletResponse.SC_NOT_FOUND, errString);
            }
            catch(java.io.IOException e1)
            {}
        }
        finally
        {
            // The stream is closed on every path; only a failure to close escapes, and it is
            // logged and rethrown as ServletException.
            try
            {
                if (os != null)
                    os.close();
            }
            catch (java.io.IOException e2)
            {
                ExtException ee=new ExtException(e2, "IOException occurred in WSDLFileRequest.processReq()");
                ServletError se=new ServletError(ee);
                String m="The following exception was caught in WSDLFileReqquest.processReq(), but\n" +
                        "could not be reported back to the client because the client connection is null:\n" +
                        se.formatMessage();
                logger.error(m);
                throw new ServletException(m);
            }
        }
    }
    private String loadWsdl(HttpServletRequest req)
    {
        InputStream is = null;
        String content = null;
        try
        {
            if (req != null)
            {
                String requestURI = req.getRequestURI();
                int index = requestURI.indexOf("/WebServices/wsdlFiles/");
                //WSDL files are classpath resources under com/selsaza/psnext/webservices/wsdl
                if (index > -1)
                {
                    // Everything after the marker, including subfolders, is appended to the
                    // classpath root, e.g. "/WebServices/wsdlFiles/a/b.xsd" becomes
                    // "/com/selsaza/psnext/webservices/wsdl/a/b.xsd".
                    String path = requestURI.substring(index + "/WebServices/wsdlFiles/".length());
                    path = "/com/selsaza/psnext/webservices/wsdl/"+path;
                    is = logger.getClass().getResourceAsStream(path);
                    if(is != null)
                    {
                        // The "\A" delimiter matches only at the start of input, so next() returns
                        // the whole stream as one token.
                        Scanner scanner = new Scanner(is).useDelimiter("\\A");
                        String text = scanner.next();
                        String baseUrl = Util.getBaseUrl(req);
                        // The base URL must parse as a URL; otherwise the MalformedURLException
                        // below leaves content null.
                        content=Util.applyBaseUrl(text,new URL(baseUrl));
                    }
                }
            }
        }
        catch(MalformedURLException ee)
        {
            //no content is returned when the base URL is invalid
        }
        finally
        {
            // Runs whether or not reading succeeded; a close failure is only printed.
            try
            {
                if(is != null)
                    is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return content;
    }
}
