package com.selsaza.psnext.domainconfig;

import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 *
 * LinkedList of LicenseObject entries with token accounting and add, replace and remove operations.
 */
public class LicenseObjectList
	extends LinkedList
   {
   /**
    * totalTokens
    *  <br/> Sums the tokens of all licenses in this list.
    *
    * @return total number of tokens
    */
   public int totalTokens()
      {
      int tokens = 0;

      for (LicenseObject obj : (Iterable<LicenseObject>) this)
         {
         tokens += obj.getTokens();
         }

      return tokens;
      }

   /**
    * addLicense
    *  <br/> Adds a license after checking it against the licenses already present.
    *
    * @param newLicense license to add
    * @param tokens configuration token list
    * @param invalidSerials receives conflicting serials for results 5 and 6
    *
    * @return 0 on success, -1 if cancelled, otherwise an error code
    */
   public int addLicense(LicenseObject newLicense, DomainObjectList tokens, StringBuffer invalidSerials)
      {
      String newLicenseSerial = (String) newLicense.get("Serial");
      String newLicenseSplitID = newLicense.getSplitId();
      String newLicenseCustomer = newLicense.getCustomerNum();
      String newLicenseExpires = newLicense.getExpires().toUpperCase();


      LicenseObject obj = null;

      boolean newLicenseExpires_valid = false;
      boolean offerToDelete = false;
      boolean offerToDeleteUnused = false;
      boolean newLicenseInvalidsExist = false;

      // Any expiry other than NEVER must parse as yyyy,MM,dd or the add fails with 1 before any
      // list entry is examined. The value has already been upper-cased, so "never" in any case
      // counts as NEVER. Setting offerToDeleteUnused here has no effect on the result.
      if (newLicenseExpires != null && !newLicenseExpires.equals("NEVER"))
         {
         offerToDeleteUnused = true;

         try
            {
            DateFormat df = new SimpleDateFormat("yyyy,MM,dd");
            df.parse(newLicenseExpires);
            newLicenseExpires_valid = true;
            }
         catch (ParseException ex)
            {
            return 1;
            }
         }

      /*
       * Check for duplicate
       */
      for (Iterator iterator = iterator(); iterator.hasNext();)
         {
         obj = (LicenseObject) iterator.next();

         String expires = obj.getExpires().toUpperCase();
         String splitID = obj.getSplitId();

         // Serial conflicts are checked before the customer test, so a serial clash reports 2 even
         // when the customer also differs.
         if (newLicenseSerial.equals(obj.getSerial()))
            {
            // With equal serials, both licenses need non-empty split IDs, and neither ID may equal
            // or be a prefix of the other. For example "A" and "AB" conflict, while "AB" and "AC"
            // may coexist.
            if ((newLicenseSplitID == null) || (newLicenseSplitID.length() == 0) || (splitID == null) ||
                  (splitID.length() == 0))
               { // no two licenses with the same serial # with any having no split id

               /*
                * must pick unique split ID
                */
               return 2;
               }
            else if ((newLicenseSplitID != null) && (splitID != null) && newLicenseSplitID.equals(splitID))
               {
               return 2;
               }
            else if (((newLicenseSplitID.length() < splitID.length()) && splitID.startsWith(newLicenseSplitID)) ||
                  ((newLicenseSplitID.length() > splitID.length()) && newLicenseSplitID.startsWith(splitID))) // less
                                                                                                              // specific
                                                                                                              // conflicts
               {
               return 2;
               }
            }

         /*
          * end if serial # match
          */
         if (!newLicenseCustomer.equals(obj.getCustomerNum())) // customer must match to overwrite
            {
            return 3;
            }

         boolean hasExpires = true;
         if (expires.equals("NEVER"))
            {
            hasExpires = false;
            }

         /*
          * check for needed replacement to increase # tokens
          */
         if (((!newLicenseExpires_valid) && hasExpires) || (hasExpires && newLicenseExpires_valid))
            {
            int availTokens = totalTokens() - tokens.totalTokens();

            if ((obj.getTokens() - newLicense.getTokens()) > availTokens)
               {
               return 4;
               }
            else
               {
               offerToDeleteUnused = false; // other conditions sufficient
               offerToDelete = true;
               }
            }

         /*
          * end if new expires non-zero
          */
         if (!obj.passesInvalidCheck(newLicenseSerial)) // new one has "bigger coverage"
            {
            /*
             * Old license lists the new serial as invalid, cancel.
             */
            invalidSerials.append(obj.getSerial());

            return 5;
            }
         else if (!newLicense.passesInvalidCheck(obj.getSerial()))
            {
            newLicenseInvalidsExist = true; // new one has invalids
            }
         }

      /*
       * end if loop, for entry must match for replace or fail, for exit can be no entry matching
       */
      if (newLicenseInvalidsExist)
         {
         invalidSerials.append(collectInvalidSerials(newLicense));

         return 6;
         }

      // obj is the last entry iterated, not necessarily the one that set offerToDelete. Only that
      // single entry is removed on Yes.
      if (offerToDelete)
         {
         String dialogMessage;
         Object[] options = { resources.getString("Yes"), resources.getString("No") };
         String msg1 = resources.getString("Prompt_for_delete");
         String title;
         int result = JOptionPane.YES_OPTION;

         // When dialogs are suppressed the answer defaults to Yes, so the old license is removed
         // without a prompt.
         if (Util.isDialogDisplayEnabled())
            {
            title = resources.getString("Confirm_delete");
            dialogMessage = msg1;
            result = JOptionPane.showOptionDialog(null, dialogMessage, title, JOptionPane.DEFAULT_OPTION,
                  JOptionPane.WARNING_MESSAGE, null, options, options[0]);
            }
         else // no dialog display
            {
            log.info(msg1 + " : defaulting to Yes due to dialog suppression");
            }

         if (result != JOptionPane.YES_OPTION)
            {
            return - 1;
            }
         else
            {
            remove(obj); // remove old object
            }
         }

      /*
       * add it
       */
      addLast(newLicense);
      tokens.applyLicense(newLicense);

      return 0;
      } /*
         * end addLicense
         */

   /**
    * collectInvalidSerials
    *  <br/> Lists the serials in this list that the given license marks as invalid.
    *
    * @param newLicense license whose invalid check is applied
    *
    * @return newline separated serials
    */
   public String collectInvalidSerials(LicenseObject newLicense)
      {
      LicenseObject obj = null;
      String result = "";

      for (Iterator iterator = iterator(); iterator.hasNext();)
         {
         obj = (LicenseObject) iterator.next();

         // Serials are taken from this list and tested against the new license's invalid check.
         // This is the reverse direction of the result 5 test in addLicense.
         if (!newLicense.passesInvalidCheck(obj.getSerial()))
            {
            result = result + obj.getSerial() + "\n";
            }
         }

      return result;
      }

   /**
    * replaceLicense
    *  <br/> Removes the licenses invalidated by the new license and adds the new one.
    *
    * @param newLicense license to add
    * @param tokens configuration token list
    *
    * @return 1 if configured tokens exceed the licensed tokens, else 0
    */
   public int replaceLicense(LicenseObject newLicense, DomainObjectList tokens)
      {
      int error = 0;

      /*
       * Remove all invalids replace license by valid one */
      List newList = new ArrayList();
      int removeTokens = 0;

      for (Iterator iterator = iterator(); iterator.hasNext();)
         {
         LicenseObject obj = (LicenseObject) iterator.next();

         // Matches are collected first and removed in a second loop. Removing during iteration
         // would throw ConcurrentModificationException.
         if (!newLicense.passesInvalidCheck(obj.getSerial()))
            {
            newList.add(obj);
            removeTokens += obj.getTokens();
            }
         }

      for (int i = 0; i < newList.size(); i++) // now can't use iterator, concurrent modifications not allowed
         {
         remove((LicenseObject) newList.get(i));
         }

      // The result of addLicense is ignored. A 2, 3, 4 or -1 result leaves the invalidated
      // licenses removed without adding the new one, and the token totals below are still
      // computed.
      addLicense(newLicense, tokens, new StringBuffer()); // never returns invalid entry flag, since all invalids
                                                          // removed

      // more tokens
      int configLicenseTotalTokens = tokens.totalTokens();
      int actualLicenseTotalTokens = totalTokens();

      boolean tokensNeedCorrection = false;

      // If the remaining licenses cover fewer tokens than are configured, the token list is told
      // to correct itself and 1 is returned.
      if (actualLicenseTotalTokens < configLicenseTotalTokens)
         {
         tokensNeedCorrection = true;
         error = 1;
         }

      tokens.applyLicense(newLicense, tokensNeedCorrection);

      return error;
      } /*
         * end replaceLicense
         */

   /**
    * removeLicense
    *  <br/> Removes a license if the remaining tokens still cover the configuration.
    *
    * @param obsoleteLicense license to remove
    * @param tokens configuration token list
    *
    * @return 0 if handled, 4 if the license cannot be removed
    */
   public int removeLicense(LicenseObject obsoleteLicense, DomainObjectList tokens)
      {
      // Spare tokens are the licensed total minus the configured total. Removal is allowed only if
      // this license's tokens fit within that spare amount, including an exact match.
      int availTokens = totalTokens() - tokens.totalTokens();

      if (obsoleteLicense.getTokens() <= availTokens)
         {
         String title;
         String dialogMessage;

         Object[] options = { resources.getString("Yes"), resources.getString("No") };
         String msg1 = resources.getString("Prompt_for_license_removal");
         int result = JOptionPane.YES_OPTION;

         if (Util.isDialogDisplayEnabled())
            {
            title = resources.getString("Confirm_license_removal");
            dialogMessage = msg1;
            result = JOptionPane.showOptionDialog(null, dialogMessage, title, JOptionPane.DEFAULT_OPTION,
                  JOptionPane.WARNING_MESSAGE, null, options, options[0]);
            }
         else // no dialog display
            {
            log.info(msg1 + " : defaulting to Yes due to dialog suppression");
            }

         // A No answer still returns 0. The caller cannot tell a declined removal from a completed
         // one.
         if (result == JOptionPane.YES_OPTION)
            {
            remove(obsoleteLicense);

            // apply any other licenses load counter
            int lastLicense = this.size() - 1;
            if (lastLicense > -1)
               {
               LicenseObject tmpObj = (LicenseObject) get(lastLicense);
               if (tmpObj != null)
                  {
                  tokens.applyLicense(tmpObj);
                  }
               }

            }
         }
      else
         {
         MessageDialog.showMessage(LicenseObjectList.resources.getString("Cannot_delete_license"), 0);

         return 4;
         }

      return 0;
      }

   /**
    * serial version ID
    */
   public static final long serialVersionUID = -5553918738363169087L;

   /**
    * Resource bundle initialized here, resides in this module, access via getString("key")
    */
   public static ResourceBundle resources = ExtResourceBundle.forBaseName("domainconfig.LicenseObjectList");

   /** static logger instance */
   private static Log log = Log.getLoggerFor(LicenseObjectList.class);
   }

;
;
// eof
