/*
 * Holds the approval module's per-user options: which review period length and which initial
 * display to use, plus timesheet options and optional date-range and time-entry overrides. The
 * first two choices are stored as indices into the localized label arrays below. Default Java
 * serialization goes through writeObject and readObject, which handle fields by name. They write
 * the time scale in its toDummy form and, on read, resolve it back against the data cache's fiscal
 * scales. readObject also handles older streams that kept the choices as localized strings,
 * matching them against the running bundle and then the French, German and English bundles. The
 * nested Externalizable subclass replaces all of this with a fixed-order binary layout that starts
 * with a version number.
 */
package com.selsaza.psnext.approval;

import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.mywork.TimesheetUserOptions;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Serializable user options of the approval module.
 */
public class ApprovalUserOptions extends UserOptionItem implements Serializable, ItemReferencer 
{
    /**
     * Localized labels of the options.
     */  
    public static ResourceBundle res = ExtResourceBundle.loadBundle("approval.ApprovalUserOptions");

    public static final long serialVersionUID = -5010579044762172170L;

    /**
     * These labels are read from res when the class is initialized, so res must stay declared
     * above them: static fields initialize in textual order, and a res declared later would still
     * be null here.
     */
    public static final String ReviewPeriod1Week      = res.getString("1week");
    public static final String ReviewPeriod2Weeks     = res.getString("2weeks");
    public static final String ReviewPeriod3Weeks     = res.getString("3weeks");
    public static final String ReviewPeriod4Weeks     = res.getString("4weeks");
    public static final String ReviewPeriod1Month     = res.getString("1month");
    public static final String ReviewPeriod1Period    = res.getString("1period");
    public static final String ReviewPeriod2Period    = res.getString("2period");    
    public static final String ReviewPeriod3Period    = res.getString("3period");
    public static final String ReviewPeriod4Period    = res.getString("4period");    
    public static final String ReviewPeriod5Period    = res.getString("5period");        
    public static final String InitialDisplayCurrentPeriod = res.getString("current_review_period");
    public static final String InitialDisplayPreviousPeriod = res.getString("previous_review");
    
   
    /**
     * A label's position in this array is the value stored in reviewPeriodNdx, from 0 for one week
     * to 4 for one month. The legacy recovery in readObject relies on this same order.
     */
    public static final String[] reviewPeriods = { ApprovalUserOptions.ReviewPeriod1Week,
                          ApprovalUserOptions.ReviewPeriod2Weeks,
                          ApprovalUserOptions.ReviewPeriod3Weeks,
                          ApprovalUserOptions.ReviewPeriod4Weeks,
                          ApprovalUserOptions.ReviewPeriod1Month
                         };

    /**
     * Five labels for one to five periods, the same length as reviewPeriods.
     */
    public static final String[] flexibleReviewPeriods = {ApprovalUserOptions.ReviewPeriod1Period,
                          ApprovalUserOptions.ReviewPeriod2Period,
                          ApprovalUserOptions.ReviewPeriod3Period,
                          ApprovalUserOptions.ReviewPeriod4Period,
                          ApprovalUserOptions.ReviewPeriod5Period
                         };
    
    /**
     * A label's position here is the value stored in initialDisplayNdx: 0 is the current review
     * period and 1 is the previous review.
     */
    public static final String[] initialDisplayOptions = { ApprovalUserOptions.InitialDisplayCurrentPeriod,
                          ApprovalUserOptions.InitialDisplayPreviousPeriod
                         };
    
    /**
     * The defaults select two weeks and the previous review. After readObject, -1 in either field
     * marks a value that could not be matched.
     */
    public int reviewPeriodNdx = 1;
    public int initialDisplayNdx = 1;

    // class TimesheetUserOptions encapsulates appropriate timesheet users options
    public TimesheetUserOptions mTimesheetOptions = new TimesheetUserOptions( 1 );

    public ApprovalUserOptions() {
    }

    /**
     * Copies every option field by assignment, so the copy and the original point to the same
     * TimesheetUserOptions object and the same time scale.
     */
    public ApprovalUserOptions( ApprovalUserOptions optionsToClone )
    {
        reviewPeriodNdx = optionsToClone.reviewPeriodNdx;
        initialDisplayNdx = optionsToClone.initialDisplayNdx;
        mTimesheetOptions = optionsToClone.mTimesheetOptions;
        perPeriod = optionsToClone.perPeriod;
        overrideDateRangeTimeScale = optionsToClone.overrideDateRangeTimeScale;
        overrideTimeEntryUnits = optionsToClone.overrideTimeEntryUnits;
    }


    @Override
    public UserOptionsDialogPlugin getDialogPlugin()  {
        return null;
    }            

    /**
     * The unset values are a null scale and -1 units, the same defaults readObject uses when the
     * stream lacks these fields.
     */
    public boolean perPeriod = true;
    public TimeScale overrideDateRangeTimeScale = null;
    public int overrideTimeEntryUnits = -1;

    /**
     * Writes each field by name through putFields, so readObject can fetch it by name and supply a
     * default when a stream lacks it.
     */
    private void writeObject( ObjectOutputStream out ) throws IOException {
        ObjectOutputStream.PutField fields = out.putFields();
        fields.put("mTimesheetOptions", mTimesheetOptions);
        fields.put("reviewPeriodNdx", reviewPeriodNdx);
        fields.put("initialDisplayNdx", initialDisplayNdx);
        fields.put("perPeriod", perPeriod);
        // A time scale is written in its toDummy form, and readObject turns it back into a real
        // scale; a null scale is written as null.
        if (overrideDateRangeTimeScale == null)
            fields.put("overrideDateRangeTimeScale", null);
        else
            fields.put("overrideDateRangeTimeScale", overrideDateRangeTimeScale.toDummy()); // Make dummy instance.
        fields.put("overrideTimeEntryUnits", overrideTimeEntryUnits);
        out.writeFields();        
    }
    
    /**
     * Each get call supplies the value used when the stream lacks that field. A reviewPeriodNdx of
     * -1 marks an older stream that stored labels instead of indices.
     */
    private void readObject( ObjectInputStream reader ) throws IOException, ClassNotFoundException
    {
        ObjectInputStream.GetField fields = reader.readFields();
        
        this.mTimesheetOptions = 
            (TimesheetUserOptions) fields.get("mTimesheetOptions", new TimesheetUserOptions( 1 ));

        this.reviewPeriodNdx = fields.get("reviewPeriodNdx", -1);
        this.initialDisplayNdx = fields.get("initialDisplayNdx", -1);
        this.perPeriod = fields.get("perPeriod", true);
        
        overrideDateRangeTimeScale = (TimeScale)fields.get("overrideDateRangeTimeScale", null);
        // A positive internal id is looked up among the data cache's fiscal time scales. If the
        // scale is not found there, or the id is not positive, the ordinal kept in the dummy picks
        // a scale through forOrdinalOrNone.
        if (overrideDateRangeTimeScale != null) {
            if (overrideDateRangeTimeScale.getInternalId() > 0) {
                TimeScale dbTS = (TimeScale)Util.getDataCache().getFiscalTimeScales()
                        .findByInternalId(overrideDateRangeTimeScale.getInternalId());
                if (dbTS != null)   // Scale might not exist any longer.
                    overrideDateRangeTimeScale = dbTS;
                else    // Convert dummy to real scale.
                    overrideDateRangeTimeScale = TimeScale.forOrdinalOrNone(overrideDateRangeTimeScale.getOrdinal());
            }
            else    // Convert dummy to real scale.
                overrideDateRangeTimeScale = TimeScale.forOrdinalOrNone(overrideDateRangeTimeScale.getOrdinal());
        }
        
        overrideTimeEntryUnits = fields.get("overrideTimeEntryUnits", -1);
        
        // A stored index means the stream already uses the index layout, and initialDisplayNdx is
        // then kept as read, even when it is -1.
        if( reviewPeriodNdx != -1 )
          return;

        //
        // Try to recover old legacy information stored in ApprovalUserOptions propreties instances.
        //
        String reviewPeriod = (String)fields.get("reviewPeriod", ReviewPeriod2Weeks);
        // Older streams stored the chosen labels. When a label is absent, the defaults are the
        // two-week and previous-review labels, which map to index 1 in each case.
        String initialDisplay = (String)fields.get("initialDisplay", InitialDisplayPreviousPeriod);

        // Matching ignores case and uses the labels of the running locale; if labels repeat, the
        // last matching position wins. For example, a stored label equal to this locale's 3weeks
        // text sets reviewPeriodNdx to 2.
        for( int i = 0; i < reviewPeriods.length; i++ )
          if (reviewPeriod.equalsIgnoreCase( reviewPeriods[i] ))
            reviewPeriodNdx = i;
        
        for( int i = 0; i < initialDisplayOptions.length; i++ )
          if (initialDisplay.equalsIgnoreCase( initialDisplayOptions[i] ))
            initialDisplayNdx = i;

        // Both values were matched in the running locale, so no other bundle is consulted.
        if( reviewPeriodNdx != -1 && initialDisplayNdx != -1 )
          return;
        
        // may have been created in a different locale
        String[] locales = {"fr", "de", "en"};

        // Tries the French, German and English bundles in turn. An index found through one bundle
        // is not changed by a later one, because each lookup runs only while its index is still
        // -1.
        for( int i = 0; i < locales.length; i++ )
        {
          String locale = locales[i];

          String className = "approval.ApprovalUserOptions";

          String fullClassName;
          Locale javaLocale;
          
          // Any locale other than fr and de takes the English branch; the bundle class name is
          // built from a locale-specific package and a locale suffix.
          if( locale.equals( "fr" ))
          {
            fullClassName = "com.selsaza.psnext_fr." + className + "_fr";
            javaLocale = Locale.FRENCH;
          }
          else if( locale.equals( "de" ))
          {
            fullClassName = "com.selsaza.psnext_de." + className + "_de";
            javaLocale = Locale.GERMAN;
          }
          else
          {
            fullClassName = "com.selsaza.psnext_en." + className + "_en";
            javaLocale = Locale.ENGLISH;
          }    
            
          
          try {
            // Class.forName both requires the bundle class to be present and supplies its class
            // loader to getBundle.
            ResourceBundle myBundle = ResourceBundle.getBundle( fullClassName, javaLocale,
                                                Class.forName( fullClassName ).getClassLoader());

            if( reviewPeriodNdx == -1 )
            {              
              // The keys 1week to 1month give indices 0 to 4, the same order as reviewPeriods.
              if( reviewPeriod.equalsIgnoreCase( myBundle.getString( "1week" )))
                reviewPeriodNdx = 0;
              else if( reviewPeriod.equalsIgnoreCase( myBundle.getString( "2weeks" )))
                reviewPeriodNdx = 1;
              else if( reviewPeriod.equalsIgnoreCase( myBundle.getString( "3weeks" )))
                reviewPeriodNdx = 2;
              else if( reviewPeriod.equalsIgnoreCase( myBundle.getString( "4weeks" )))
                reviewPeriodNdx = 3;
              else if( reviewPeriod.equalsIgnoreCase( myBundle.getString( "1month" )))
                reviewPeriodNdx = 4;
            }

            if( initialDisplayNdx == -1 )
            {
              if( initialDisplay.equalsIgnoreCase( myBundle.getString( "current_review_period" )))
                initialDisplayNdx = 0;
              else if( initialDisplay.equalsIgnoreCase( myBundle.getString( "previous_review" )))
                initialDisplayNdx = 1;
            }            
          }
          catch( ClassNotFoundException e ) {
            // A missing bundle class shows a message naming it, and the loop moves on to the next
            // locale. Indices still unmatched after all three locales stay -1.
            MessageDialog.showMessage(res.getString("There_was_a_problem_finding") + fullClassName + ".\n"
                          + res.getString("This_locale_file_is_required")
                          + res.getString("approvals_user_options_to") + res.getString("The_approvals_user_options"),
                          0);
          }

        } // end for( ... locales )   
    }

    @Override
    public boolean referencesItem( Object item )
    { 
      // An item counts as referenced only when the timesheet options accept it; the review and
      // display indices play no part.
      return mTimesheetOptions.accepts( item );
    }
    
   /*
    * ApprovalGeneralUserOptions follows UserOptionItem serialization idiom.
    */    
    public static class ApprovalGeneralUserOptions extends ApprovalUserOptions implements Externalizable
    {
        private static final long serialVersionUID = 6705194466399964303L;

        /**
         * Externalizable needs this public no-argument constructor: deserialization creates the
         * object with it and then calls readExternal.
         */
        public ApprovalGeneralUserOptions() {
        }

        public ApprovalGeneralUserOptions(ApprovalUserOptions optionsToClone) {
            super(optionsToClone);
        }

        /**
         * Reads in the order writeExternal writes. The leading version int is read and ignored,
         * and the time scale is kept as read, without the data-cache lookup that readObject
         * performs.
         */
        @Override
        public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
        {
            in.readInt(); // serialization version

            reviewPeriodNdx = in.readInt();
            initialDisplayNdx = in.readInt();

            mTimesheetOptions = (TimesheetUserOptions)in.readObject();
            perPeriod = in.readBoolean();
            overrideDateRangeTimeScale = (TimeScale)in.readObject();	// May be fake instance.
            overrideTimeEntryUnits = in.readInt();
        }

        @Override
        public void writeExternal( ObjectOutput out ) throws IOException
        {
            // Layout: version 0, review index, display index, timesheet options, perPeriod, the
            // time scale in toDummy form or null, then units. readExternal must read in this exact
            // order.
            final int srlVersion = 0;
            out.writeInt(srlVersion);

            { // Write out our data
                out.writeInt(reviewPeriodNdx);
                out.writeInt(initialDisplayNdx);
                out.writeObject(mTimesheetOptions);
                out.writeBoolean(perPeriod);
                
                if (overrideDateRangeTimeScale != null)
                    out.writeObject(overrideDateRangeTimeScale.toDummy());	// Write dummy instance.
                else
                    out.writeObject(null);
                
                out.writeInt(overrideTimeEntryUnits);
            }
        }
        
    }
    
    
    
}
