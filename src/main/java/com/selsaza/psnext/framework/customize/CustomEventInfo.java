package com.selsaza.psnext.framework.customize;

import com.selsaza.psnext.util.ExtException;

import java.util.EventListener;

/**
 * Abstract superclass of the event listener objects
 *
 */
public abstract class CustomEventInfo extends UICommandInfo
{
   /**
    * Specify the name of the class which implements the
    * event listener
    */
   public String name;
   
   /**
    * Specify the internal ID for the functional event.
    */
   public int internalId;
   
   /**
    * Specify whether the listener is executed synchronously.
    */
   public boolean synchronous = true;
   
   /**
    * Transient, so it is not serialized; createListener fills it on first use.
    */
   public transient EventListener listener;
   
   public CustomEventInfo()
   {
   }
   
   /**
    * A subclass can also set internalId and name directly, since both fields are public.
    */
   public CustomEventInfo(int internalId)
   {
      this.internalId = internalId;
   }
   
   public String getListenerName()
   {
      return name;
   }
   
   @Override
   public boolean referencesItem(Object item)
   {
      // Event commands never reference another item, so they never block a delete.
      return false;
   }
   
   /**
    * Set the name of the class which implements the event listener.
    */
   public void setListenerName(String name)
   {
      this.name = name;
   }
   
   /**
    * Return the internal ID of the event.
    */
   public int getEventId()
   {
      return internalId;
   }
   
   /**
    * Return true if the listener is executed synchronously,
    * false otherwise.
    */
   public boolean getSynchronous()
   {
      return synchronous;
   }
 
   public abstract EventListener createListener () throws ExtException;
}
