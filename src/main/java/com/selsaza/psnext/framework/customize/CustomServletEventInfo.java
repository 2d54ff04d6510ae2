/*
 * Builds event listener descriptors for servlet-side triggers from the
 * "/com/selsaza/psnext/api/custom.properties" resource on the servlet's class path. For each
 * active domain and each named synchronous trigger, a "ListenerClass.<trigger>.<domain>" entry
 * produces one descriptor, added to that domain's list. The constructor reads the Synchronous,
 * ServletURL, LoginID and Password keys with the same suffix. `createListener` later instantiates
 * the named class once and caches it in the transient `listener` field.
 */
package com.selsaza.psnext.framework.customize;

import com.selsaza.psnext.domainconfig.DomainObject;
import com.selsaza.psnext.domainconfig.DomainObjectList;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.EventListener;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;

import unnamed.TriggerRegistry;
import javax.servlet.http.HttpServlet;

/**
 * Custom event listener configured in the servlet's custom.properties file.
 *
 */
public class CustomServletEventInfo extends CustomEventInfo
{
   public static ResourceBundle resources = ExtResourceBundle.forBaseName("framework.customize.CustomServletEventInfo");
   
   private String domain;
   private String servletUrl;
   private String loginId;
   private char[] password;
   
   public CustomServletEventInfo(String domain, int triggerId, String eventName, String listenerClass, Properties servletProperties)
   {
      super(triggerId);
      this.domain = domain;
      this.name = listenerClass;
      // If "Synchronous" is not set, default to true
      this.synchronous = Boolean.valueOf (
            servletProperties.getProperty("Synchronous." + eventName + "." + domain, "true")).booleanValue();
      // Each key ends with ".<event>.<domain>". For example, event "Save" in domain "d1" reads
      // "ServletURL.Save.d1". A missing key leaves the field null.
      servletUrl = servletProperties.getProperty("ServletURL." + eventName + "." + domain);
      loginId = servletProperties.getProperty("LoginID." + eventName + "." + domain);
      String passwordString = servletProperties.getProperty("Password." + eventName + "." + domain);
      // The password stays null when no Password key is present.
      if (passwordString != null)
      {
         password = passwordString.toCharArray();
      }
   }
   
   @Override
   public boolean isAvailableIn(long type)
   {
	   // Reports false for every type.
	   return false;
   }
   
   public static void loadServletListeners(DomainObjectList domainObjects) throws ExtException
   {
      Properties listenerProperties = null;
      HttpServlet theServlet = PSServlet.getTheServlet();
      // If the resource is absent, `listenerProperties` stays null and the method returns without
      // adding any listeners or raising an error.
      InputStream in = theServlet.getClass().getResourceAsStream("/com/selsaza/psnext/api/custom.properties");
      if (in != null)
      {
         listenerProperties = new Properties();
         try
         {
            // A load failure becomes an `ExtException` that names the resource path.
            listenerProperties.load(in);
            in.close();
         }
         catch (IOException e)
         {
            String msg = "Exception trying to load custom properties file" +
               " /com/selsaza/psnext/api/custom.properties: " + e.toString();
            Throwable rootCause = null;
            throw new ExtException(e, msg);
         }
      }
      if (listenerProperties != null)
      {
         // Inactive domains are skipped. Every active domain is checked against the full trigger
         // list, so one trigger can get a separate descriptor in each domain.
         for (DomainObject domainObject : (Iterable<DomainObject>) domainObjects)
         {
            if ( ! domainObject.isActive())
            {
               continue; // skip inactive domains
            }
            String domain = domainObject.getDomain();
            Iterator tIter = TriggerRegistry.triggerIterator();
            while (tIter.hasNext())
            {
               TriggerRegistry.TriggerInfo ti = (TriggerRegistry.TriggerInfo) tIter.next();
               // Only named synchronous triggers are considered. A trigger with no ListenerClass
               // entry for this domain adds nothing.
               if (ti.name != null && ti.isSyncTrigger())
               {
                  String listenerClass = listenerProperties.getProperty("ListenerClass." + ti.name + "." + domain);
                  if (listenerClass != null)
                  {
                     CustomServletEventInfo listenerInfo =
                        new CustomServletEventInfo(domain, ti.triggerId, ti.name, listenerClass, listenerProperties);
                     domainObject.getCustomServletEventInfo().add(listenerInfo);
                  }
               }
            }
         }
      }
   }
   
   public char[] getPassword()
   {
      return password;
   }
   
   public String getServletUrl()
   {
      return servletUrl;
   }
   
   public String getLoginId()
   {
      return loginId;
   }
   
   @Override
   public EventListener createListener () throws ExtException
   {
      // The instance is created on the first call and then reused. Because the field is transient,
      // it is null again after deserialization and is rebuilt on the next call.
      if (listener == null)
      {
         try
         {
            // The class is loaded by name and created with `newInstance`, which needs an
            // accessible no-argument constructor. A class that does not implement `EventListener`
            // fails the cast and reaches the `ClassCastException` branch.
            Class listenerClazz = Class.forName(name);
            listener = (EventListener) listenerClazz.newInstance();
         }
         catch (ClassNotFoundException e) 
         {
            String msg = MessageFormat.format (resources.getString ("ClassNotFoundException_trying"),
                  new Object[] {name});
            throw new ExtException (msg);
         }
         catch (ClassCastException e)
         {
            String msg = MessageFormat.format (resources.getString ("ClassCastException_trying"),
                  new Object[] {name});
            throw new ExtException (msg);
         }
         catch (Throwable t)
         {
            // Any other failure, such as an error thrown by the constructor, is wrapped together
            // with the listener class name.
            String msg = "Failed while creating custom listener " + name +
               " (PSServletListener.getListener()).";
            throw ExtException.wrap (t, msg);
         }
      }
      
      return listener;
   }
}
