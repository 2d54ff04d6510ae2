package com.selsaza.psnext.util;

import com.selsaza.psnext.dbinterface.BlobOutputStream;
import com.selsaza.psnext.framework.SessionData;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Sends a request together with the session data to a servlet over HTTP and
 * reads the servlet's response.
 */
public class ServletConnection
{
	/**
	 * Interface to create the Object input stream for the response
	 */
	public interface ObjectInputStreamProvider
	{
		public ObjectInputStream createInputStream(ServletConnection sc) throws IOException, StreamCorruptedException;
	}

	/**
	 * A wrapper for the ObjectInputStream used to read the response from the
	 * server. Provides a readText method that returns a String and reports
	 * through a Verify check when a different type of object is read.
	 */
	public class ResponseReader extends ExtObjectInputStream
	{
		public ResponseReader(InputStream i) throws IOException
		{
			super(i);
		}

		public String readText() throws IOException, ClassNotFoundException
		{
			Object o = readObject();
			if (o instanceof String)
			{
				return (String) o;
			}

			Verify.checkTrue(false, "Error reading response.  " + "Expected text, got class "
					+ o.getClass().getName() + "\nValue: " + o.toString());
			return "ERROR";
		}
	}

	/** The logger for errors and events. */
	public static Log log = Log.getLoggerFor(ServletConnection.class);

	/** Url connection instance */
	private HttpURLConnection connection;
	/** Request stream */
	private ObjectOutputStream requestStream = null;
	/** Response stream */
	private ObjectInputStream responseStream = null;
	/** True if the response header has been processed */
	private boolean headerProcessed = false;
	/**
	 * True if the response is compressed
	 */
	private boolean compressResponse = true;
	/**
	 * Set to true to avoid any compression at all - even on the request
	 * parms (turn off from both ends).
	 */
	private boolean allCompressionOff = false;
	/**
	 * True if the request is buffered so that the Content-Length header can be
	 * sent.
	 */
	private boolean needContentLength = false;

	/**
	 * The stream to which body content can be written. Cached so the
	 * connection's stream is looked up only once.
	 */
	private OutputStream bodyStream = null;

	/** audit callbacks to persistent object servlet */
	private PerformanceAuditor.FSR auditor;

	/**
	 * Constructor
	 * 
	 * @param requestName the name of the servlet requested
	 * @exception HttpIOException
	 * @exception ExtException
	 */
	public ServletConnection(SessionData ss, String requestName) throws HttpIOException, ExtException
	{
		this(ss, requestName, true);
	}

	public ServletConnection(SessionData ss, String requestName, String objectName, String key)
			throws HttpIOException, ExtException
	{
		this(ss, requestName, true, false, 0);
		auditor = new PerformanceAuditor.FPO(requestName, objectName, key);
	}

	/**
	 * 
	 * @param requestName the name of the servlet requested (ex:
	 *            "SchedulingServlet")
	 */
	public ServletConnection(SessionData ss, String requestName, int port) throws HttpIOException, ExtException
	{
		this(ss, requestName, true, false, port);
	}

	public ServletConnection(SessionData ss, String requestName, boolean compressResponse) throws HttpIOException,
			ExtException
	{
		this(ss, requestName, compressResponse, false);
	}

	/**
	 * @param allOff true to turn off compression of both request and response
	 */
	public ServletConnection(SessionData ss, String requestName, boolean compressResponse, boolean allOff)
			throws HttpIOException, ExtException
	{
		this(ss, requestName, compressResponse, allOff, 0);
	}

	/**
	 * @param allOff true to turn off compression of both request and response
	 * @param port non-zero to connect over https on this port
	 */
	public ServletConnection(SessionData ss, String requestName, boolean compressResponse, boolean allOff, int port)
			throws HttpIOException, ExtException
	{
		if (allOff)
		{
			needContentLength = true;
			allCompressionOff = true;
		}
		try
		{
			String serverName = ss.getServletURL();

			this.compressResponse = !allCompressionOff && compressResponse;

			if (allCompressionOff)
			{
				// Have server turn off all compression
				serverName = serverName + "?allCompressionOff";
			}
			else if (!this.compressResponse)
			{
				// Tell the servlet not to compress its response
				serverName = serverName + "?responseCompressionOff";
			}
			URL servletURL = new URL(serverName);

			if (port != 0) // a non-zero port switches to https
				servletURL = new URL("https", servletURL.getHost(), port, servletURL.getFile());

			if (auditor == null)
				auditor = new PerformanceAuditor.FSR(requestName);
			else
				auditor.restartTimer();

			beginRequest(servletURL, requestName, ss);
		}
		catch (MalformedURLException ex)
		{
			throw new ExtException(ex, "Exception in ServletConnection constructor for request: " + requestName);
		}
	}

	public void endAudit()
	{
		// call when done with PersistentServlet for a particular RMI Call
		if (auditor != null)
			auditor.onCount();
	}

	public void markAudit(int bytesIn)
	{
		if (auditor != null)
			auditor.onBytes(bytesIn);
	}

	private void beginRequest(URL servletURL, String requestName, SessionData ss) throws HttpIOException
	{
		try
		{

			connection = (HttpURLConnection) servletURL.openConnection();
			String className = connection.getClass().getName();
			// WebLogic connections need the Content-Length header
			if (className.startsWith("weblogic.net.http"))
			{
				needContentLength = true;
			}
			if (connection instanceof HttpURLConnection)
			{

				if (className.toLowerCase().indexOf("https") >= 0) // Is this an SSL connection
				{
					if (className.startsWith("javax.net")||className.startsWith("sun.net."))
					{
						SSLStatics.applyPermissiveSsl(connection);
					}
				}

			}

			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/octet-stream");

			// Set compression. May force content length for work around.
			if (needContentLength)
			{
				// Buffer the request so that its Content-Length can be set
				requestStream = BlobOutputStream.createWithCapacity(5000, !allCompressionOff);
			}
			else
			{
				if (allCompressionOff)
				{
					// No compression at all
					requestStream = new ObjectOutputStream(getBodyStream());
				}
				else
				{
					requestStream = new ObjectOutputStream(new GZIPOutputStream(getBodyStream()));
				}
			}

			requestStream.writeObject(requestName);
			requestStream.writeObject(ss);
		}
		catch (IOException ex)
		{
			throw new HttpIOException(ex, "Failure occurred when beginning to send " + requestName
					+ " request to server\n" + servletURL + " (ServletConnection.doURLConnection()).");

		}

	}

	public ObjectOutputStream getRequestStream()
	{
		return requestStream;
	}

	/**
	 * Return the steam for reading the response. The response header must
	 * have been processed before.
	 * 
	 * @return the response stream
	 */
	public ObjectInputStream getResponseStream()
	{
		// Verify header has already been processed. If not, we risk
		// protocol exceptions due to out of synch (race condition).
		if (!headerProcessed)
		{
			Verify
					.assertTrue(false,
							"The response header must be "
									+ "processed before you can call this method.  To process the header call processRespHeader().");
		}

		return responseStream;
	}

	/* cached reflective lookup of setFixedLengthStreamingMode */
	public Method fixedLengthStreamingMethod;
	public boolean fixedLengthUnsupported = false;

	/*
	 * Calls setFixedLengthStreamingMode by reflection if the connection class
	 * provides it. Returns false if the method is missing or fails.
	 */
	private boolean setFixedLengthStreaming(int size)
	{

		if (fixedLengthStreamingMethod == null)
		{
			if (fixedLengthUnsupported)
				return false;

			try
			{
				Class[] sleepParms = new Class[1];
				sleepParms[0] = int.class;
				fixedLengthStreamingMethod = connection.getClass().getMethod("setFixedLengthStreamingMode", sleepParms);
			}
			catch (NoSuchMethodException ex)
			{
				fixedLengthUnsupported = true;
				return false;
			}
			catch (Throwable t)
			{
				Verify.reportException(t, "Error getting setFixedLengthStreamingMode method.");
				fixedLengthUnsupported = true;
				return false;
			}
		}

		try
		{
			Object sleepParms[] = new Object[1];
			sleepParms[0] = new Integer(size);
			fixedLengthStreamingMethod.invoke(connection, sleepParms);
		}
		catch (Throwable t)
		{
			Verify.reportException(t, "Error invoking setFixedLengthStreamingMode method.");
			return false;
		}

		return true;
	}

	/**
	 * @return The stream body content can be written to. The connection's
	 *         stream is looked up once and cached.
	 * @throws IOException
	 */
	public OutputStream getBodyStream() throws IOException
	{
		if (bodyStream == null)
			bodyStream = connection.getOutputStream();

		return bodyStream;
	}

	/**
	 * Add a stream of data to the current request (overriding any compression
	 * set at the request level).
	 * 
	 * @param contentLen Length of the content to append
	 * @return An output stream connected for writing large data
	 * @throws HttpIOException Error on writing
	 */
	public OutputStream appendContent(long contentLen) throws HttpIOException
	{
		try
		{
			if (needContentLength)
			{

				int totalContentLength = 0;
				BlobOutputStream bos = null;

				// Write out the buffered request, after setting the length
				// of it plus the trailing data
				bos = (BlobOutputStream) requestStream;
				totalContentLength = (int) (bos.size() + contentLen);

				setFixedLengthStreaming(totalContentLength);
				connection.setRequestProperty("Content-Length", Integer.toString(totalContentLength));

				OutputStream fos = getBodyStream();

				needContentLength = false;

                fos.write(bos.getBytes());
				fos.flush();

				return fos;
			}
			else
			{
				if (requestStream != null)
					requestStream.flush();
			}

			Verify.assertTrue(false, "appendLargeContent did nothing (content will be buffered).  " + "Not invoked correctly "
					+ "(needContentLength = " + Boolean.toString(needContentLength)
					+ ") or setFixedLengthStreamingMode not available = "
					+ Boolean.toString(fixedLengthUnsupported));
			OutputStream os = getBodyStream();
			return os;
		}
		catch (IOException ioex)
		{
			ioex.printStackTrace();
			throw new HttpIOException(ioex, "Failure occurred when finishing request to "
					+ "server (ServletConnection.doContentLength()).");
		}
	}

	public void closeRequest() throws HttpIOException
	{
		try
		{
			if (requestStream != null)
			{
				requestStream.flush();
				requestStream.close();
			}

			if (needContentLength && requestStream != null)
			{
				BlobOutputStream bos = (BlobOutputStream) requestStream;
				connection.setRequestProperty("Content-Length", "" + bos.size());

				OutputStream fos = getBodyStream();
				fos.write(bos.getBytes());
				fos.flush();
				fos.close();
			}
			else
			{
				getBodyStream().close();
			}

		}
		catch (IOException ex)
		{
			throw new HttpIOException(ex, "Failure occurred when finishing request to "
					+ "server (ServletConnection.closeReq()).");
		}
	}

	/**
	 * Process the response header with the default response stream.
	 * 
	 * @return The response stream
	 * @exception ServletException
	 * @exception HttpIOException
	 * @exception ExtException
	 */

	public ResponseReader getResponseReader() throws ServletException, HttpIOException, ExtException
	{
		return (ResponseReader) processResponseHeader(null);
	}

	/**
	 * Process response header. Opens the response stream (from the provider
	 * if one is given), reads the servlet signature and throws if the server
	 * reported a failure.
	 * 
	 * @return The response stream
	 * @exception ServletException
	 * @exception HttpIOException
	 * @exception ExtException
	 */
	public ObjectInputStream processResponseHeader(ObjectInputStreamProvider prov) throws ServletException,
			HttpIOException, ExtException
	{
		try
		{
			if (connection == null)
			{
				Verify.assertTrue(false, "null urlConnection in ServletConnection.processRespHeader().");
				return null;
			}

			if (prov != null)
				responseStream = prov.createInputStream(this);

			if ((responseStream == null) || (prov == null))
			{
				if (compressResponse)
				{
					responseStream = new ResponseReader(new GZIPInputStream(connection.getInputStream()));
				}
				else
				{
					responseStream = new ResponseReader(connection.getInputStream());
				}
			}

			// Read the servlet signature
			Object servletSignature = responseStream.readObject();

			// flag the response header as processed
			headerProcessed = true;

			if (servletSignature.equals("basicFailure"))
			{
				Object servletStatus = null;
				try
				{
					servletStatus = responseStream.readObject();
				}
				catch (Throwable t)
				{
					Verify.reportException(t, "Error encountered reading status object " + "after server BASIC_FAILURE.");

					servletStatus = "No additional status returned. Status read failed.";
				}
				if (servletStatus instanceof ServletError)
				{
					ServletError err = (ServletError) servletStatus;

					throw new ServletException(err, "Basic Failure from server");
				}
				else if (servletStatus instanceof Throwable)
				{
					Verify.assertTrue(false, "Expected ServletError (request should " + "only return servlet errors "
							+ "at this point), got " + servletStatus.getClass().getName());

					Throwable t = (Throwable) servletStatus;
					throw new ExtException(t, "Basic Failure from server");
				}
				else
				// (servletStatus == null or other unexpected object response)
				{
					if (servletStatus == null)
					{
						servletStatus = "NULL";
					}
					Verify.assertTrue(false, "Expected ServletError (request should "
							+ "only return servlet errors " + "at this point), got "
							+ ((servletStatus == null) ? "null" : servletStatus.getClass().getName()));

					throw new ExtException("Failure from Server. " + "Status returned:\n" + servletStatus.toString());
				}
			}

			return responseStream;
		}
		catch (IOException ex)
		{
			throw new HttpIOException(ex, "Failure occurred when beginning to read response "
					+ "from server (ServletConnection.processRespHeader()).");
		}
		catch (ClassNotFoundException ex)
		{
			throw new ExtException(ex, "Exception in ServletConnection.processRespHeader().");
		}

	}

	// ---- the request and response steps under the other names they are called by ----

	public ObjectOutputStream getOutputStream()
	{
		return getRequestStream();
	}

	public ObjectOutputStream getOutput()
	{
		return getRequestStream();
	}

	/** Flushes what was written to the request so far. */
	public void flush() throws HttpIOException
	{
		try
		{
			if (requestStream != null)
				requestStream.flush();
		}
		catch (IOException ex)
		{
			throw new HttpIOException(ex, "Failure occurred when flushing request to server (ServletConnection.flush()).");
		}
	}

	public void sendRequest() throws HttpIOException
	{
		closeRequest();
	}

	public void send() throws HttpIOException
	{
		closeRequest();
	}

	public ObjectInputStream readResponse() throws ServletException, HttpIOException, ExtException
	{
		return processResponseHeader(null);
	}

	public ObjectInputStream receiveResponse() throws ServletException, HttpIOException, ExtException
	{
		return processResponseHeader(null);
	}

	/** The response stream, the response header processed first if it was not. */
	public ObjectInputStream getInputStream() throws ServletException, HttpIOException, ExtException
	{
		if (!headerProcessed)
			return processResponseHeader(null);
		return getResponseStream();
	}

	public ObjectInputStream getInput() throws ServletException, HttpIOException, ExtException
	{
		return getInputStream();
	}

	public void close() throws HttpIOException
	{
		closeResponse();
	}

	public void disconnect() throws HttpIOException
	{
		closeResponse();
	}

	public void closeResponse() throws HttpIOException
	{
		try
		{
			if (connection == null)
			{
				Verify.assertTrue(false, "null urlConnection in ServletConnection.closeResp().");
				return;
			}

			// Audit the byte count sent at the end of the response
			try
			{
				ObjectInputStream ois = getResponseStream();
				int bytesOut = ois.readInt();
				if (auditor != null)
					auditor.onFinish(bytesOut);
			}
			catch (Throwable t)
			{
			}
			if (responseStream != null)
				responseStream.close();
			connection.getInputStream().close();

			Thread.yield();
		}
		catch (IOException ex)
		{
			throw new HttpIOException(ex, "Failure occurred when finishing receipt of response "
					+ "from server (ServletConnection.closeResp()).");
		}

	}

}
