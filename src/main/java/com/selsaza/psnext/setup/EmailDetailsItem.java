/*
 * Holds one named email definition (name, address, label, format code, To, Cc, subject, body, HTML
 * flag) together with transient Swing references, and writes and reads it by hand through
 * Externalizable. Both writeExternal and readExternal begin with an int that is written as 0 and
 * skipped on read, then handle the fields in one fixed order that the two methods must keep
 * identical. Copies are made by the copy constructor, clone and copyFrom, which all assign field
 * by field. Equality and hashing use the name alone. The nested DataLine applies the same
 * serialization and copying pattern to a key, kind, value and description.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class EmailDetailsItem implements Externalizable, Cloner
{
   /**
    * The value must stay fixed for streams that were already written; the field layout itself is
    * defined by writeExternal and readExternal.
    */
   public static final long serialVersionUID = -4741131192991981933L;

   /**
    * Only ever set to 0 here; otherwise it is copied and serialized, never read.
    */
   private int flags;
   private String name;
   private String email;
   private String label;
   /**
    * Starts as (char) 0 from the no-arg constructor; no getter exposes it, but it is serialized
    * and copied.
    */
   private char format;
   private String to;
   private String cc;
   private String subject;
   private String body;
   private boolean html;

   /**
    * None of the three are written by writeExternal, so an item built through readExternal has
    * them null until a caller assigns them.
    */
   public transient JLabel label2;
   public transient JCheckBox checkBox;
   public transient ExtJButton button;

   public EmailDetailsItem()
   {
      // Externalizable needs this public no-arg constructor to rebuild an item; string fields
      // start as empty strings rather than null.
      this("", "", (char) 0, "", "", "", false);
   }

   public EmailDetailsItem(String name, String email, char format, String label, String to, String cc, boolean html)
   {
      this.flags = 0;
      this.name = name;
      this.email = email;
      this.format = format;
      this.label = label;
      this.to = to;
      this.cc = cc;
      // Subject and body always start empty here; only readExternal and copyFrom can give them
      // other values.
      this.subject = "";
      this.body = "";
      this.html = html;
   }

   /**
    * copyFrom copies format, so a copy made here holds the same format as the source.
    */
   public EmailDetailsItem(EmailDetailsItem source)
   {
      copyFrom(source);
   }

   ////////////////////////////////////////////////////////////////////////////
   //
   // implementation of Externalizable interface
   /////////////////////////

   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
   {
      // Consumes the leading int that writeExternal writes as 0; skipping this read would shift
      // every later field and break the casts below.
      in.readInt();
      this.flags = in.readInt();

      // Each cast relies on the stream holding exactly the writeExternal order; a mismatch
      // surfaces as a ClassCastException or an IOException.
      this.name = (String) in.readObject();
      this.email = (String) in.readObject();
      this.label = (String) in.readObject();
      this.format = in.readChar();
      this.to = (String) in.readObject();
      this.cc = (String) in.readObject();
      this.subject = (String) in.readObject();
      this.body = (String) in.readObject();
      this.html = in.readBoolean();
   }

   public void writeExternal(ObjectOutput out) throws IOException
   {
      // The leading 0 is what readExternal reads and discards before the flags.
      out.writeInt(0);
      out.writeInt(this.flags);

      out.writeObject(this.name);
      out.writeObject(this.email);
      out.writeObject(this.label);
      out.writeChar(this.format);
      out.writeObject(this.to);
      out.writeObject(this.cc);
      out.writeObject(this.subject);
      out.writeObject(this.body);
      out.writeBoolean(this.html);
   }

   ////////////////////////////////////////////////////////////////////////////
   //
   // attribute access
   /////////////////////////

   public String toString()
   {
      // Text display of the item shows its name, and null if the name was passed in as null.
      return this.name;
   }

   public String getName()
   {
      return this.name;
   }

   public String getTo()
   {
      return this.to;
   }

   public String getCc()
   {
      return this.cc;
   }

   public String getSubject()
   {
      return this.subject;
   }

   public String getBody()
   {
      return this.body;
   }

   public boolean isHtml()
   {
      return this.html;
   }

   ////////////////////////////////////////////////////////////////////////////
   //
   // util
   /////////////////////////

   public boolean equals(Object other)
   {
      // Only the name is compared, so two items with different recipients or bodies are equal;
      // hashCode is likewise based on the name alone.
      if (other instanceof EmailDetailsItem)
      {
         EmailDetailsItem item = (EmailDetailsItem) other;

         return Util.areEqual(this.name, item.name);
      }

      return false;
   }

   public int hashCode()
   {
      // A null name hashes to 0, so hashing follows equals, which also looks at the name alone.
      return this.name == null ? 0 : this.name.hashCode();
   }

   public Object clone()
   {
      // Goes through the copy constructor, so the clone shares the source's label2, checkBox and
      // button objects.
      return new EmailDetailsItem(this);
   }

   /**
    * format is copied too, and the UI references are shared rather than duplicated.
    */
   public void copyFrom(EmailDetailsItem source)
   {
      // Overwrites every field, transient ones included, so the target loses any UI references it
      // held before.
      this.flags = source.flags;
      this.name = source.name;
      this.email = source.email;
      this.label = source.label;
      this.format = source.format;
      this.to = source.to;
      this.cc = source.cc;
      this.subject = source.subject;
      this.body = source.body;
      this.html = source.html;

      this.label2 = source.label2;
      this.checkBox = source.checkBox;
      this.button = source.button;
   }

   ////////////////////////////////////////////////////////////////////////////
   //
   // static classes
   /////////////////////////

   public static class DataLine implements Externalizable, Cloner
   {
      /**
       * DataLine serializes a key, a kind code, a value and a description, using the same
       * leading-int layout as the outer class.
       */
      public static final long serialVersionUID = 7672825051049467687L;
      private String key;
      private char kind;
      private String value;
      private String description;

      public DataLine()
      {
         // Required no-arg constructor for Externalizable; the kind starts as (char) 0.
         this("", (char) 0, "", "");
      }

      public DataLine(String key, char kind, String value, String description)
      {
         this.key = key;
         this.kind = kind;
         this.value = value;
         this.description = description;
      }

      ////////////////////////////////////////////////////////////////////////////
      //
      // implementation of Externalizable interface
      /////////////////////////

      public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
      {
         // Discards the leading 0 that DataLine.writeExternal writes.
         in.readInt();

         this.key = (String) in.readObject();
         this.kind = in.readChar();
         this.value = (String) in.readObject();
         this.description = (String) in.readObject();
      }

      public void writeExternal(ObjectOutput out) throws IOException
      {
         out.writeInt(0);

         out.writeObject(this.key);
         out.writeChar(this.kind);
         out.writeObject(this.value);
         out.writeObject(this.description);
      }

      ////////////////////////////////////////////////////////////////////////////
      //
      // util
      /////////////////////////

      public Object clone()
      {
         // Field-by-field copy through the copy constructor below.
         return new DataLine(this);
      }

      public DataLine(DataLine source)
      {
         copyFrom(source);
      }

      public void copyFrom(DataLine source)
      {
         this.key = source.key;
         this.kind = source.kind;
         this.value = source.value;
         this.description = source.description;
      }
   }
}
