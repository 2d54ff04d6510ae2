package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.FiscalSlot;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotLinkedList;
import com.selsaza.psnext.util.SolutionItem;
import com.selsaza.psnext.util.UnresolvableMode;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** 
 * A time scale whose items are defined by fiscal slots.
 */

public class FiscalTimeScale extends TimeScale implements Externalizable,SolutionItem {
   public static final long serialVersionUID = 1483255060242297894L;
   
   /**
    * A <CODE>FiscalTimeScale</CODE> that does not rely on other
    * items. It can be used for replacing missing <CODE>FiscalTimeScale</CODE>s
    * in objects that support hierarchical links without creating conformity
    * problems.
    */
   static class SerializableDummy extends FiscalTimeScale {
      public static final long serialVersionUID = 2578835936919478758L;
      
      /** Constructor. */
      public SerializableDummy() {
      }

      /** Constructor. */
      public SerializableDummy(FiscalTimeScale copy) {
         // Copies the id and localized name so the dummy resolves and displays like the scale it
         // replaces.
         super(copy.getName(),copy.getUnitList());
         setInternalId(copy.getInternalId());
         setLocalizedName(copy.getLocalizableString());
      }
   }

   /** The internal ID. */
   private long internalId = -1L;
   
   /** The slots. */
   private SlotLinkedList slots = null;
   /** The base timeScale. */
   private TimeScale baseScale = null;
   /** Fiscal scale name */
   private LocalizableString localizedName; 
   /** 
    * Constructor.
    */
   public FiscalTimeScale() {
      super("",
            "",
            0,
            null);
   }

   /** 
    * Constructor.
    *
    * @param name The scale name
    * @param baseScale The base timeScale the scale is based on
    */
   public FiscalTimeScale(String name,
		                  TimeScale baseScale) {
      super(name,
            name,
            baseScale.getOrdinal(),
            null);
      slots = new SlotLinkedList();
      this.baseScale = baseScale;
      setDescription(name);
   }

   /** Copy constructor. */
   public FiscalTimeScale(FiscalTimeScale copy) {
      copyFrom(copy);
   }

   /** Clones the item. */
   @Override
   public Object clone() {
      return new FiscalTimeScale(this);
   }

   /** Copies the given scale into this one. */
   public void copyFrom(FiscalTimeScale copy) {
      super.copyFrom(copy);
      this.internalId = copy.internalId;
      // Slots are cloned so edits to the copy's slots do not reach the original; the base scale is
      // shared.
      this.slots = (SlotLinkedList) copy.slots.clone();
      this.baseScale = copy.baseScale;
      this.localizedName = new LocalizableString(copy.localizedName);
   }
   
   /** 
    * Writes the object.
    */
   @Override
   public void writeExternal(ObjectOutput out) throws IOException {
      int version = 2;
      out.writeInt(version);

      super.writeExternal(out);

      out.writeLong(internalId);
      out.writeObject(slots);
      // Base scale is stored by ordinal only and rebuilt on read, so a fiscal base is not kept.
      out.writeInt(baseScale.getOrdinal());
      out.writeObject(localizedName);
   }

   /** Reads the object. */
   @Override
   public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
      int version = in.readInt();

      super.readExternal(in);

      this.internalId = in.readLong();

      slots = (SlotLinkedList) in.readObject();
      baseScale = TimeScale.forOrdinalOrNone(in.readInt());
	  // Streams older than version 1 could hold consecutive slots with equal starts; only the
	  // first of each run is kept. Relies on slots being in start order.
	  if (version<1) {
			// remove duplicate slots with same start date.
			Slot prevSlot = null;
			ExtIterator it = slots.iterator();
			it.reset();
			while (it.hasNext()) {
				Slot slot = (Slot) it.next();
				if (prevSlot != null && prevSlot.getStart() == slot.getStart())
					it.remove();
				prevSlot = slot;
			}
	  }
      // Version 2 added the localized name; older streams rebuild it from the superclass string.
      if (version >= 2) {
    	  localizedName = (LocalizableString) in.readObject(); 
      } else
    	  localizedName = new LocalizableString(super.toString());

   }

   /** Returns a <CODE>Dummy</CODE> of the scale. */
   @Override
   public TimeScale toDummy() {
      return new SerializableDummy(this);
   }

   /** 
    * Resolves the scale in the given sandbox.
    */
   @Override
   public TimeScale resolve3(FieldSandbox box) {
      FiscalTimeScale res = null;
      // Lookup by id or name per sandbox mode; on failure, KEEP returns this,
      // SET_TO_RESOLVABLE_OBJECT returns a dummy, and anything else falls back to the plain base
      // scale.
      if (box.getResolveMode() == ResolveMode.BY_ID)
         res = (FiscalTimeScale) box.getFiscalPeriodList().findByInternalId(getInternalId());
      else if (box.getResolveMode() == ResolveMode.BY_NAME)
         res = (FiscalTimeScale) box.getFiscalPeriodList().getByName(getName());
      if (res != null)
         return res;
      if (box.getUnresolvableMode() == UnresolvableMode.KEEP)
         return this;
      if (box.getUnresolvableMode() == UnresolvableMode.SET_TO_RESOLVABLE_OBJECT)
         return toDummy();
      return TimeScale.forOrdinalOrNone(getUnitList().getOrdinal());
   }

 

   /**
    * Gets the scale ID
	* @return the ID
	*/
  @Override
  public long getInternalId() {
	return internalId;
   }


   /**
    * Sets the scale ID
	*/

   @Override
   public void setInternalId(long a) {
      internalId = a;
   }
  
   /**
    * Gets fiscal period's displayed name.
    */

   @Override
   public String getName() {
      return localizedName.getLocalized();
   }

   /**
    * Sets fiscal period's name.
    */
   @Override
   public void setName(String a) {
      if(localizedName == null)
         localizedName = new LocalizableString();
      localizedName.setValue(a);
   }

   /**
    * Gets fiscal period's base scale.
    */
   public TimeScale getUnitList() {
      return baseScale;
   }

   /**
    * Sets fiscal period's base scale.
    */
   public void setBaseScale(TimeScale a) {
      baseScale = a;
   }
   
   /**
    * Sets fiscal period's displayed name.
    */
   @Override
   public void setDescription(String a) {
      if(localizedName == null)
         localizedName = new LocalizableString();
      localizedName.setValue(a);
   }

   /**
    * Gets fiscal period's displayed name (the localized name, not a bundle key).
    */
   @Override
   public String getDescription() {
      return getName();
   }
   
   @Override
   public int getOrdinal() {
      return baseScale.getOrdinal();
   }

   @Override
   public TimeScale getNext() {
      return baseScale.getNext();
   }

   @Override
   public TimeScale getPrevious() {
      return baseScale.getPrevious();
   }

   @Override
   public String formatLabel(TimeZone timeZone, long timeGMT, long size, Object contentServices) {
      // Body always returns on the first pass, so this acts as an if: the slot label is used when
      // timeGMT falls in a slot, otherwise the base scale labels it.
      for (ExtIterator it = slots.iteratorAt(timeGMT); it != null; ) {
         FiscalSlot slot = (FiscalSlot) it.current();
         return slot.getLabel();
      }
      return baseScale.formatLabel(timeZone, timeGMT, size, contentServices);
   }

   @Override
   public void floor(PlainDate date) {
      // Without slots the scale behaves exactly like its base scale.
      if (slots.isEmpty2())
         baseScale.floor(date);
      else {
         long lastSlotBegin = slots.last().getStart();
         long timeGMT = date.getMillis();

         if (timeGMT == lastSlotBegin) {
            // already at the start of the last slot
         }
         else if (timeGMT > lastSlotBegin) {
            baseScale.floor(date);
            if (date.getMillis() < lastSlotBegin)
               date.setMillis(lastSlotBegin);
         }
         else {

            ExtIterator it = slots.iteratorAt(timeGMT);
            if (it != null)
               date.setMillis(((Slot) it.current()).getStart());
            else
               baseScale.floor(date);
         }
      }
   }


   /**
    * Negative n is handed to rewindDate, so n is always non-negative past this point.
    */
   public void advanceDate(PlainDate date, int n) {
      if (n < 0) {
         rewindDate(date, -n);
         return;
      }
      // slots are defined
      if(!slots.isEmpty2()) {
         long lastSlotBegin = slots.last().getStart();
         long l = date.getMillis();

         if (l < lastSlotBegin) {
            long firstSlotBegin = slots.getStart();
            if (l < firstSlotBegin) {
               /**
                * The date is located before the beginning of the first slot. In
                * order to find in which slot is located the date, the function
                * <code>ceil()</code> of the base time scale is
                * recursively applied to the date. This recursion stops :
                * - when the date belongs to the first slot,
                * - or when the date is incremented n times.
                */
               for (; n > 0; ) {
                  baseScale.ceil(date);
                  n--;
                  l = date.getMillis();
                  if (l >= firstSlotBegin) {
                     l = firstSlotBegin;
                     date.setMillis(l);
                     break;
                  }
               }
            }

            if (n > 0) {
               /**
                * The date is located in a slot.
                * The function <code>next()</code> of the
                * slot iterator is applied n times to the date.
                */
               ExtIterator it = slots.iteratorAt(l);
               // Starts at n+1 because the first next() returns the slot containing l itself; with
               // n=2 it yields the current slot then two later ones.
               for (n ++; n > 0 && it.hasNext(); n --) {
                  l = ((Slot) it.next()).getStart();
               }
               date.setMillis(l);
            }
         }

         // Once on the last slot start with steps left, floor keeps the date there so the
         // following base ceil steps move past the last slot.
         if (n > 0 && l == lastSlotBegin) {
            /**
             * The date is > to the begin of the last slot.  In order to find
             * if the date belongs to the last slot, the function <code>floor()</code>
             * of the base time scale is applied to that date.
             */
            baseScale.floor(date);
         }
      }

      /**
       * At this point, the date is not in any slot.
       * The function <code>ceil()</code> of the base time scale is applied
       * to the date until its value has been incremented n times.
       */
      for (; n > 0; n--) {
         baseScale.ceil(date);
      }
   }

   /**
    * Rewinds the date a given number of times.
    */
   public void rewindDate(PlainDate date, int n) {
      if (n < 0) {
         advanceDate(date, -n);
         return;
      }
      if(!slots.isEmpty2()) {
         long firstSlotBegin = slots.getStart();
         long l = date.getMillis();
         if (l > firstSlotBegin) {
            long lastSlotBegin = slots.last().getStart();
            if (l > lastSlotBegin) {
               /**
                * The date is located after the beginning of the last slot. In
                * order to find in which slot is located the date, the function
                * <code>roundToUnit()</code> of the base time scale is
                * recursively applied to the date. This recursion stops :
                * - when the date belongs to the last slot,
                * - or when the date is decremented n times.
                */
               for (; n > 0; ) {
                  baseScale.roundToUnit(date);
                  n--;
                  l = date.getMillis();
                  if (l <= lastSlotBegin) {
                     l = lastSlotBegin;
                     date.setMillis(l);
                     break;
                  }
               }
            }

            if (n > 0) {
               /**
                * The date is located in a slot.
                * The function <code>previous()</code> of the
                * slot iterator is applied n times to the date.
                */
               ExtIterator it = slots.iteratorAt(l);
               // Moves back one slot per step until the first slot is reached.
               for (; n > 0 && it.hasPrevious(); n--) {
                  l = ((Slot) it.previous()).getStart();
               }
               date.setMillis(l);
            }
         }

         if (n > 0 && l == firstSlotBegin) {
            /**
             * The date is <= than the begin of the first slot.  In order to find
             * if the date belongs to the first slot, the function <code>floor()</code>
             * of the base time scale is applied to that date.
             */
            date.add(Calendar.MILLISECOND, -1);
            baseScale.floor(date);
            n--;
         }
      }

      /**
       * At this point, the date is not in any slot.
       * The function <code>roundToUnit()</code> of the base time scale is
       * applied to the date until its value has been decremented n times.
       */
      for (; n > 0; n--) {
         baseScale.roundToUnit(date);
      }
   }

   @Override
   public void ceil(PlainDate date) {
      advanceDate(date, 1);
   }

   @Override
   public void roundToUnit(PlainDate date) {
      rewindDate(date, 1);
   }

   /**
    * Returns an iterator on the slots.
    */
   public ExtIterator slotIterator() {
      return slots.iterator();
   }

   /**
    * Returns a list iterator on the slots.
    */
   public ExtListIterator slotListIterator() {
      return slots.listIterator();
   }

   //SolutionItem
   @Override
   public SerializableReferenceProvider getSerializableReference() {
      // Reference holds only id, name and base scale, enough for resolve to look up the real
      // scale; slots are left out.
      FiscalTimeScale item = new FiscalTimeScale();
      item.internalId = internalId;
      item.setDescription(getName());
      item.baseScale = baseScale;
      item.slots = new SlotLinkedList();
      
      return item;
   }

   @Override
   public SerializableReferenceProvider resolve(Sandbox sandBox) {
      FiscalTimeScale resolvedItem = null;
      if (sandBox.getResolveMode() == ResolveMode.BY_ID)
         resolvedItem = sandBox.findFiscalTimeScaleById(internalId); 
      else
         resolvedItem = sandBox.findFiscalTimeScaleByName(getName());
      
      // Unlike resolve3, an unresolved item with any mode other than KEEP gives null.
      if (sandBox.getUnresolvableMode() == UnresolvableMode.KEEP && resolvedItem == null)
         resolvedItem = this;
      
      return resolvedItem;
   }

   @Override
   public LocalizableString getLocalizableString() {
      return localizedName;
   }
   
   public void setLocalizedName(LocalizableString name) {
      localizedName = name;
   }
   
   @Override
   public void getLocalizableItems(Object ctx, long id, String prefix, List<LocalizableItem> items) {
      items.add(new LocalizableItem(this,  id, prefix + ".Name", getLocalizableString()));
      
   }

   //end SolutionItem
   
   /**
    * @see java.lang.Object#toString()
    */

   @Override
   public String toString() {
      return getName();
   }

   @Override
   public boolean referencesItem(Object o) {
      return false;
   }
}
