package com.selsaza.psnext.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * Sends a header line and a message body over a socket in its own thread.
 *
 */
public class MessageThread extends Thread {
	
	public Socket socket;
	public String body;
	public String header;

	public void run() {
		try {
			BufferedWriter bwriter = new BufferedWriter(new OutputStreamWriter(
					socket.getOutputStream(), "UTF8"));
			// The protocol is one header line followed by the raw body.
			bwriter.write(header + "\n");
            bwriter.write(body);
			bwriter.flush();
			// Compares by content, so any string equal to "STARTUP_COMM" matches.
			if ("STARTUP_COMM".equals(header)) {
				// Decodes with the platform charset, while the writer uses UTF-8.
				BufferedReader breader = new BufferedReader(
						new InputStreamReader(socket.getInputStream()));
				String line;
				while (((line = breader.readLine()) != null)) {
					System.out
							.println("Response from listener at port "
									+ socket.getInetAddress().getHostAddress()
									+ " : " + line);
				}
				breader.close();
			}
			// After an IOException the socket is closed in the finally block instead.
			bwriter.close();
			socket.close();
		} catch (IOException e) {
			System.out.println("IOException in MessageThread.run.");
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
    }
}
