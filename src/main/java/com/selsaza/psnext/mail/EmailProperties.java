/*
 * Holds the subject and the from, to, cc, bcc and reply-to addresses of an email and serialises
 * them with a leading format version. Version 1 adds the reply-to field, so data written without
 * it still reads, and replyTo keeps the empty string set by the constructor.
 */
package com.selsaza.psnext.mail;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class EmailProperties implements Externalizable
{
	public final static long serialVersionUID = -5571312951766986961L;

	/////////////////////////
	// PERSISTANT PROPERTIES
	/////////////////////////

	public String subject;
	public String fromAddress;
	public String toAddress;
	public String ccAddress;
	public String bccAddress;
	public String replyTo;

   /**
    * Every field starts as an empty string, which is the value replyTo keeps after reading an
    * older stream.
    */
   public EmailProperties()
   {
      subject = "";
      fromAddress = "";
      toAddress = "";
      ccAddress = "";
      bccAddress = "";
      replyTo = "";
   }


   /**
    * Overridden from Externalizable
    */
   public void readExternal( ObjectInput in ) throws IOException,
                                                     ClassNotFoundException
   {
      int version = in.readInt();

      subject     = (String) in.readObject();
      fromAddress = (String) in.readObject();
      toAddress   = (String) in.readObject();
      ccAddress   = (String) in.readObject();
      bccAddress  = (String) in.readObject();
      // Only streams written at version 1 or later carry replyTo.
      if( version >= 1 )
      {
         replyTo  = (String) in.readObject();
      }
   }
   /**
    * Overridden from Externalizable
    */
   public void writeExternal( ObjectOutput out ) throws IOException
   {
      // The version must match the fields written below and the checks in readExternal.
      out.writeInt( 1 );      // version
      out.writeObject( subject );
      out.writeObject( fromAddress );
      out.writeObject( toAddress );
      out.writeObject( ccAddress );
      out.writeObject( bccAddress );
      out.writeObject( replyTo );
   }


    //--------------------------------------------------------------------
    // Accessors
    //--------------------------------------------------------------------

    public String getSubject()      { return( subject ); }
    public String getFromAddress()  { return( fromAddress ); }
    public String getToAddress()    { return( toAddress ); }
    public String getCcAddress()    { return( ccAddress ); }
    public String getBccAddress()   { return( bccAddress ); }

}
