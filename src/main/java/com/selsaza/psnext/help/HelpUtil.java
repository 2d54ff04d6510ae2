/*
 * Opens help pages and other addresses. openHelpPage maps a page name onto the server's help
 * folder for the user's language, checks an http address with a HEAD request, and hands it to the
 * document viewer. openInBrowser launches a browser through the desktop API or an operating-system
 * fallback.
 */
package com.selsaza.psnext.help;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.Desktop;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.JOptionPane;

public class HelpUtil
{
	/*
	 * Attempts to launch a web browser pointing to the url in all
	 * environments.
	 */
	public static void openInBrowser(String url)
	{
		// Try to use Desktop API
		boolean launch = false;
		try
		{
			// File URIs, a missing desktop API, or any exception send the URL to the
			// system-specific launch below. A malformed URL leaves uri null, so the scheme check
			// throws and the catch also takes that route.
			if (Desktop.isDesktopSupported())
			{
				Desktop desktop = Desktop.getDesktop();
				URI uri = null;
				try
				{
					uri = new URI(url);
				} catch (URISyntaxException use)
				{
				}
				if (uri.getScheme().startsWith("file"))
				{
					launch = true;
				} else
				{
					desktop.browse(uri);
				}
			} else
			{
				launch = true;
			}
		}

		catch (Exception e)
		{
			launch = true;
		}

		// Get OS type and launch using specific method
		if (launch)
		{
			String osName = System.getProperty("os.name");
			try
			{
				if (osName.startsWith("Mac OS"))
				{
					Class<?> fileMgr = Class.forName("com.apple.eio.FileManager");
					Method openURL = fileMgr.getDeclaredMethod("openURL", new Class[]
					{ String.class });
					openURL.invoke(null, new Object[]
					{ url });
				} else if (osName.startsWith("Windows"))
				{
					Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
				} else
				{ // assume Unix or Linux
					String[] browsers =
					{ "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
					String browser = null;
					// Tries the names in the order listed and stops at the first one that which
					// finds (exit code 0).
					for (int count = 0; count < browsers.length && browser == null; count++)
					{
						if (Runtime.getRuntime().exec(new String[]
						{ "which", browsers[count] }).waitFor() == 0)
						{
							browser = browsers[count];
						}
					}
					if (browser == null)
						throw new Exception("Could not find web browser");
					else
						Runtime.getRuntime().exec(new String[]
						{ browser, url });
				}
			} catch (Exception x)
			{
				MessageDialog.showMessage("Error attempting to launch web browser" + "\n" + x.getLocalizedMessage());
			}
		}
	}

	/** The folder of the help pages in the user's language: <server>/help/<lang>/ (see openHelpPage). */
	public static String getDocRoot()
	{
		String servletURL = Client.getSession().getServletURL();
		// The servlet URL must contain "/PSServlet", and everything before it is kept; for
		// example, "host/app/PSServlet" with language "en" gives "host/app/help/en/".
		return servletURL.substring(0, servletURL.indexOf("/PSServlet")) + "/help/" + Util.getLanguageCode() + "/";
	}

	public static boolean openHelpPage(String target)
	{
		boolean ok = false;
		String path = target;
		if (path != null)
		{
			if (!path.toLowerCase().startsWith("http") && !path.toLowerCase().startsWith("mailto"))
			{
				// For example, "index" becomes "index.html", then "/index.html", then
				// "/help/en/index.html" under the server prefix; a name with '#', such as
				// "page#sec", gets no ".html".
				if (!path.endsWith(".html") && path.lastIndexOf('#') == -1) path += ".html";
				if (!path.startsWith("/")) path = "/" + path;
				String servletURL = Client.getSession().getServletURL();
				servletURL = servletURL.substring(0, servletURL.indexOf("/PSServlet"));
				String locale = Util.getLanguageCode();
				// A target already starting with "/help" keeps its own folder; the test is made on
				// target because path may have gained a leading slash.
				if (!target.startsWith("/help"))
				{
					path = "/help/" + locale + path;
				}
				path = servletURL + path;
			}

			if (path.toLowerCase().startsWith("http"))
			{
				try
				{
					URL myurl = new URL(path);
					StringBuffer buff = new StringBuffer();
					HttpURLConnection myCon = (HttpURLConnection) myurl.openConnection();
					myCon.setAllowUserInteraction(false);
					myCon.setRequestMethod("HEAD");
					// Only status 200 counts as found; any error while opening or reading the
					// connection leaves ok false.
					if (myCon.getResponseCode() == 200) ok = true;
					buff.append(myCon.getResponseMessage());
				} catch (Exception e)
				{
				}
			} else ok = true;
		}
		// A null target also reaches this point, with ok false.
		if (ok) Util.showDocument(path, true, false);
		else
		{
			if (Util.isDebugMode()) MessageDialog.showMessage("Help page not found on server." + "\n" + path);
			else P4Util.showMessage(Help.helpBundle.getString("Help_page_not_available"), JOptionPane.WARNING_MESSAGE);
		}
		return ok;
	}

}
