package com.selsaza.psnext.webservices;

import java.io.IOException;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

/**
 * This is a simple SOAPHandler that will print the contents of inbound
 * messages to the System.out.
 */
public class LogHandler implements SOAPHandler<SOAPMessageContext> {
    
	@Override
	public Set<QName> getHeaders() {
		System.out.println("LH: getHeaders");
		// Returning null means the handler declares no SOAP headers that it understands.
		return null;
	}

	@Override
	public boolean handleMessage(SOAPMessageContext smc) {
		System.out.println("LH: handleMessage");
		logToSystemOut(smc);
		// Returning true lets handler-chain processing continue, so logging never stops a message.
		return true;
	}

	@Override
	public boolean handleFault(SOAPMessageContext smc) {
		System.out.println("LH: handleFault");
		logToSystemOut(smc);
		return true;
	}

	@Override
	public void close(MessageContext messageContext) {
		System.out.println("LH: close");
	}
    
	/*
	 * Check the MESSAGE_OUTBOUND_PROPERTY in the context to see if this is an
	 * outgoing or incoming message. Write a brief message to the print stream
	 * and output an incoming message. The writeTo() method can throw SOAPException or
	 * IOException
	 */
	private void logToSystemOut(SOAPMessageContext smContext) {
		System.out.println("LH: logToOut");
		// The outbound flag is unboxed with no null check. Outbound messages only print a label;
		// only inbound message bodies are written out.
		Boolean outboundProperty = (Boolean) smContext.get (MessageContext.MESSAGE_OUTBOUND_PROPERTY);
		if (outboundProperty.booleanValue()) 
		{
			System.out.println("\nOutbound message:"); 
		}
		else 
		{
			// Write errors are printed and swallowed so that logging cannot fail the call.
			try
			{
				System.out.println("\nInbound message:"); 
				SOAPMessage response = smContext.getMessage();
				response.writeTo(System.out);

			}
			catch (SOAPException ex)
			{
				ex.printStackTrace();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}

		}
	}

}
