package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.DefaultFieldWidthProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.util.ExtIterator;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * {@link DefaultFieldGridColumnModel}
 * for the setup box.
 */
public class SetupGridColumnModel extends DefaultFieldGridColumnModel implements Externalizable
{
   public static final long serialVersionUID = -901536705836723550L;
   public Field field = null;

   /**
    * A constructor.
    * @param fieldListProvider the field list provider
    * @param list the column indexes
    */
   public SetupGridColumnModel(DefaultFieldListProvider fieldListProvider,
                               int[] list)
   {
      super(fieldListProvider,list);
      // Both populated constructors start with index 1 selected.
      this.setSelectedIndex(1);
   }

   /**
    * A constructor.
    * @param it {@link ExtIterator}
    */
   public SetupGridColumnModel(ExtIterator it)
   {
      super(it);
      this.setSelectedIndex(1);
   }

   /**
    * A constructor with no DefaultFieldListProvider or list argument.
    * To be used by subclasses etc.
    */
   public SetupGridColumnModel()
   {
   }


   public Field getField()
   {
      return field;
   }

   public void setField(Field field)
   {
      this.field = field;
   }


   public boolean enabled = true;

   public boolean isEnabled()
   {
      return enabled;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   @Override
   public void writeExternal(ObjectOutput oo) throws IOException
   {
      super.writeExternal(oo);
      // A version number is written before the subclass state so readExternal can handle streams
      // that lack it.
      int stateIndex = 1;
      oo.writeInt(stateIndex);
      oo.writeBoolean(isEnabled());
      oo.writeObject(getField());
   }

   @Override
   public void readExternal(ObjectInput oo) throws IOException, ClassNotFoundException
   {
      super.readExternal(oo);
      int stateIndex = oo.readInt();
      // State from version 1 onward carries the enabled flag and the field, read in the same order
      // they are written.
      if(stateIndex >= 1) {
         setEnabled(oo.readBoolean());
         setField((Field) oo.readObject());
      }
   }

   /**
    * @param field the field
    * @return int with the width of the field.
    */
   @Override
   public int getPreferredWidth(Field field)
   {
      // Fields that declare a width use it directly; others get three times the inherited width.
      if (field instanceof DefaultFieldWidthProvider)
      {
         return ((DefaultFieldWidthProvider) field).getWidth();
      }
      else
      {
         // an arbitrary factor for a field without defined width
         return super.getPreferredWidth(field) * 3;
      }
   }

   /**
    * @param fd {@link FieldSandbox}
    */
   @Override
   public boolean pruneBySandbox(FieldSandbox fd) {
      // When a field is set, the column is kept only if the inherited check passes and the field
      // is valid in the sandbox.
      boolean prune = super.pruneBySandbox(fd);
      if (getField() != null) {
         prune = getField().isValidIn(fd) && prune;
      }
      return prune;
   }

}
