package com.selsaza.psnext.importexport;

import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.fieldengine.FieldCostPerUnitData;
import com.selsaza.psnext.fieldengine.FieldCostRateData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldRateData;
import com.selsaza.psnext.fieldengine.FieldTimeData;
import com.selsaza.psnext.fieldengine.FieldUnitData;
import com.selsaza.psnext.fieldengine.FieldUnitRateData;
import com.selsaza.psnext.fieldengine.NamedPickList;
import com.selsaza.psnext.fieldengine.UserField;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.util.ExtFile;
import com.selsaza.psnext.util.ExtFileFilter;
import com.selsaza.psnext.util.ExtJFileChooser;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.Frame;
import java.io.File;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;

/**
 * Static XML interface class.
 * <p>
 * This class contains helper methods for XML import and export: it installs the XML formatters in the static
 * container, offers file choosers and maps time scales and field kinds to and from xml codes.
 */
public class XML {
    /**
     * resourceBundle for localization.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("importexport.XML");

    /** logger for class. */
    private static Log log = Log.getLoggerFor(XML.class);
    
    /**
     * List of access items.
     */
    public static List<XMLAccessItem> accessItemList;

    /**
     * Access item array.
     */
    public static final XMLAccessItem[] defaultAccessItems =
    { new XMLAccessItem("<User Ro&les>", null, 0, 0, 0, 15),
            new XMLAccessItem("<&ExtendedAttributes>", resourceBundle.getString("ExtendAttributeInfo"),
                    1, 0, 1, 13),
            new XMLAccessItem("<&Organizations>", null, 2, 0, 2, 10),
            new XMLAccessItem("<&JobClasses>", null, 3, 0, 3, 11),
            new XMLAccessItem("<&Skills>", null, 4, 0, 4, 12),
            new XMLAccessItem("<&CostUnitGroups>", null, 5, 0, 5, 13),
            new XMLAccessItem("<C&ostCategories>", null, 6, 0, 6, 13),
            new XMLAccessItem("<Ca&lendars>", null, 7, 0, 7, 13),
            new XMLAccessItem("<&Users>", null, 8, 0, 8, 15),
            new XMLAccessItem("<&Tasks>", null, 9, 0, 9, 7),
            new XMLAccessItem("<&Resources>", null, 10, 0, 10, 2),
            new XMLAccessItem("<&Assignments>", null, 11, 0, 11, 7),
            new XMLAccessItem("<&PortfolioFolders>", null, 21, 0, 12, 8) };

    /**
     * Configure the PS Next XML formatters.
     * @param targetScale target scale
     * @param targetRateScale rate scale
     */
    public static void configureFormats(TimeScale targetScale, TimeScale targetRateScale) {
        // The formats are set on the current container, so they replace the formats used by every
        // later format call on it, not only XML.
        StaticContainer.getCurrentContainer().booleanFormat = new FieldBooleanData.booleanFormat("1", "0", (short) 0);
        StaticContainer.getCurrentContainer().effortFormat = new FieldEffortData.XMLEffortFormat();
        StaticContainer.getCurrentContainer().unitFormat = new FieldUnitData.XMLUnitFormat();
        StaticContainer.getCurrentContainer().unitlessFormat = new FieldUnitRateData.XMLUnitlessFormat();
        // Dates are read and written as "yyyy-MM-dd" with a separate "'T'HH:mm:ss" time part.
        StaticContainer.getCurrentContainer().dateFormat = new FieldDateData.PatternDateFormat("yyyy-MM-dd", "'T'HH:mm:ss",
                441792000000L);
        StaticContainer.getCurrentContainer().timeFormat = new FieldTimeData.timeFormat("HH:mm:ss");
        StaticContainer.getCurrentContainer().rateFormat = new FieldRateData.XMLUnitlessFormat(targetRateScale);
        StaticContainer.getCurrentContainer().effortScaleFormat = new FieldRateData.XMLEffortScaleFormat();
        // Both cost formats are the forcing kind: one uses a factor of 100.0 with a "##0" pattern,
        // the other a factor of 1.0 with "##0.00".
        StaticContainer.getCurrentContainer().costFormat = new FieldCostData.forcingCostFormat("cents", 100.0, "objKc", "P", "##0", true);
        StaticContainer.getCurrentContainer().altCostFormat = new FieldCostData.forcingCostFormat("raw", 1.0, "objRw", "P", "##0.00", true);
        StaticContainer.getCurrentContainer().unitlessCostFormat = new FieldCostRateData.XMLUnitlessCostFormat(targetScale);
        StaticContainer.getCurrentContainer().costEffortScaleFormat = new FieldCostRateData.XMLEffortScaleFormat();
        StaticContainer.getCurrentContainer().costPerUnitFormat = new FieldCostPerUnitData.costPerUnitFormat(
                new FieldCostData.forcingCostFormat(), true);
        StaticContainer.getCurrentContainer().costPerUnitEffortScaleFormat = new FieldCostPerUnitData.XMLEffortScaleFormat();
        // Doubles are written with a first argument of 12 and the flag off.
        StaticContainer.getCurrentContainer().doubleFormat = new FieldDoubleData.doubleFormat(12, false);
    }

    // -------------- helper classes -----------------
    /** object class for a data item. */
    public static class XMLDataItem {
        /** key. */
        public String key;
        /** value. */
        public String value;

        /**
         * Constructor.
         *
         * @param k
         *            key
         * @param v
         *            value
         */
        public XMLDataItem(String k, String v) {
            key = k;
            value = v;
        }
    }

    /** object class for a baseline item. */
    public static class XMLBaselineItem {
        /** baselineNumber. */
        public int baselineNumber = 0;

        /** start date in milliseconds. */
        public long start;

        /** finish date in milliseconds. */
        public long finish;

        /** cost. */
        public double cost;

        /** work. */
        public double work;

        /**
         * Constructor.
         *
         * @param k
         *            base number
         * @param st
         *            start date in milliseconds
         * @param fn
         *            finish date in milliseconds
         * @param co
         *            cost
         * @param wr
         *            work
         */
        public XMLBaselineItem(int k, long st, long fn, double co, double wr) {
            super();
            baselineNumber = k;
            start = st;
            finish = fn;
            cost = co;
            work = wr;
        }
    }

    /** object class to hold a timephased data item. */
    public static class XMLTimephasedItem {
        /** type. */
        public int type = 0;

        /** index of field. */
        public int index = -1;

        /** start date in milliseconds. */
        public long start;

        /** finish date in milliseconds. */
        public long finish;

        /** scale. */
        @SuppressWarnings("CanBeFinal")
        public int scale = 0;

        /** value. */
        public String value = "";

        /** overridden flag. */
        public boolean overridden = false;

        /**
         * Constructor.
         *
         * @param tp
         *            type
         * @param idx
         *            index
         * @param st
         *            start date in milliseconds
         * @param fn
         *            finish date in milliseconds
         * @param sc
         *            scale
         * @param val
         *            value
         * @param ovr
         *            overridden
         */
        public XMLTimephasedItem(int tp, int idx, long st, long fn, int sc, String val, boolean ovr) {
            super();
            type = tp;
            index = idx;
            start = st;
            finish = fn;
            scale = sc;
            value = val;
            overridden = ovr;
        }
    }

    /**
     * object class to hold a field value whose setting is delayed.
     */
    public static class DelayedDataItem {
        /** value provider. */
        public FieldDataProvider provider;

        /** field being modified. */
        public Field field;

        /** value of the field. */
        public String value;

        /** formula. */
        public String formula;

        /**
         * Constructor.
         *
         * @param p
         *            value provider
         * @param c
         *            field
         * @param v
         *            value
         * @param f
         *            formula
         */
        public DelayedDataItem(FieldDataProvider p, Field c, String v, String f) {
            super();
            provider = p;
            field = c;
            value = v;
            formula = f;
        }

    }
    /**
     * object class to hold item of name and data provider.
     */
    public static class CustomFieldItem {
        /** name. */
        public String name;

        /** label. */
        public String label;

        /** description. */
        public String description;

        /** type. */
        public String type;

        /** format. */
        public String format;

        /** defaultValue. */
        public String defaultValue;

        /** length of field. */
        public int length = -1;

        /** precision. */
        public int precision = -1;

        /** list of pick list node. */
        public LinkedNodeList pickList = null;

        /** data provider. */
        public FieldDataProvider dataProvider;

        /** true if the field is editable. */
        public boolean editable = true;

        /** true if the field is required. */
        public boolean required = true;

        /** false once the item is queued for an object that already exists. */
        public boolean isNew = true;

        /**
         * Constructor.
         *
         * @param n
         *            name
         * @param d
         *            type
         * @param f
         *            format
         * @param l
         *            length
         * @param p
         *            precision
         * @param pl
         *            pick list
         */
        public CustomFieldItem(String n, String d, String f, int l, int p, LinkedNodeList pl) {
            // The short form has an empty default and is not editable.
            this(n, d, f, l, p, pl, "", false);
        }

        /**
         * Constructor.
         *
         * @param n
         *            name
         * @param d
         *            type
         * @param f
         *            format
         * @param l
         *            length
         * @param p
         *            precision
         * @param pl
         *            pick list
         * @param dt
         *            default
         * @param e
         *            editable
         */
        public CustomFieldItem(String n, String d, String f, int l, int p, LinkedNodeList pl, String dt, boolean e) {
            super();
            name = n;
            type = d;
            format = f;
            length = l;
            precision = p;
            pickList = pl;
            defaultValue = dt;
            editable = e;
        }

        /**
         * Set the display label of the field.
         * @param lbl label
         */
        public void setLabel(String lbl) {
            label = lbl;
        }

        /**
         * Set the data provider used to provide instances.
         * @param prov new data provider
         */
        public void setDataProvider(FieldDataProvider prov) {
            dataProvider = prov;
        }

        /**
         * Set the description.
         * @param desc new description
         */
        public void setDescription(String desc) {
            description = desc;
        }
    } // class CustomFieldItem

    /**
     * class for a user field data item.
     */
    public static class UserFieldDataItem {
        /** type. */
        public int type = 0;

        /** start of the dated value. */
        public long dateFrom;

        /** end of the dated value. */
        public long dateTo;

        /** value. */
        public String value = "";

        /** work or unit format code, -1 when none. */
        public int format = -1;

        /** duration format code, -1 when none. */
        public int durationFormat = -1;

        /**
         * Constructor version without arguments.
         */
        public UserFieldDataItem() {
            // The no-argument form leaves value null, although the field initialiser is "".
            this(0, 0, 0, null, -1, -1);
        }

        /**
         * Constructor version with arguments.
         * @param tp type
         * @param from start of the dated value
         * @param to end of the dated value
         * @param val value
         * @param fmt work or unit format code
         * @param durFmt duration format code
         */
        public UserFieldDataItem(int tp, long from, long to, String val, int fmt, int durFmt) {
            super();
            type = tp;
            dateFrom = from;
            dateTo = to;
            value = val;
            format = fmt;
            durationFormat = durFmt;
        }
    }

    /**
     * object class to hold item of custom field definition.
     * <p>
     * Items built from a field use the object type "UDF".
     */
    public static class CustomFieldDefItem {
        /** object type. */
        public String objectType;

        /** alias. */
        public String alias;

        /** name. */
        public String name;

        /** description. */
        public String description;

        /** help. */
        public String help;

        /** formula. */
        public String formula;

        /** Data Type. */
        public int dataType;

        /** length in number of char. */
        public int length = -1;

        /** precision. */
        public int precision = -1;

        /** position. */
        public int position = 0;

        /** order. */
        public int order = -1;

        /** field kind. */
        public int fieldKind = 0;

        /** pick list. */
        public NamedPickList pickList;

        /** list of access list. */
        public LinkedNodeList accessList = null;

        /** field object. */
        public Field field = null;

        /** list provider. */
        public DefaultFieldListProvider listProvider;

        /** enabled. */
        public boolean enabled = true;

        /** show in list. */
        public boolean showInList = true;

        /** searchable. */
        public boolean searchable = false;

        /** indexed. */
        public boolean indexed = false;

        /** negative length. */
        public boolean negativeLength = false;

        /** is hidden. */
        public boolean hidden = false;

        /** unused. */
        public boolean unused = false;

        /** unused2. */
        public boolean unused2 = false;

        /** is caculated. */
        public boolean calculated = false;

        /** an error about this definition has been reported. */
        public boolean reported = false;

        /** the import created the field of this definition. */
        public boolean created = false;

        /** values of this definition were imported. */
        public boolean hasValues = false;

        /** the definition was used by an imported value. */
        public boolean used = false;

        /**
         * Constructor.
         * @param ot object type (not used, "UDF" is always set)
         * @param f field
         */
        public CustomFieldDefItem(String ot, Field f) {
            super();
            // The ot argument is ignored; items built from a field always have the type "UDF".
            objectType = "UDF";
            field = f;
            fieldKind = f.getFieldKind();
            // The cast makes this constructor accept only UserField instances; any other Field
            // throws ClassCastException.
            dataType = ((UserField) f).getDataType();

            // field kind is always reset to normal
            fieldKind = 0;
            name = f.getName();
            description = f.getDescription();
            if (description == null) {
                description = "";
            }
            help = "";
        }

        /**
         * Constructor.
         *
         * @param ot object type
         * @param al alias
         * @param n name
         * @param d description
         * @param h help
         * @param l length
         * @param p precision
         * @param f formula
         * @param dt data type
         * @param pl pick list
         * @param sh show in list
         * @param ps position
         * @param ord order
         * @param fk field kind ( 0 = normal, 1= lookup, 2 = list )
         * @param calc calculated
         */
        public CustomFieldDefItem(String ot, String al, String n, String d, String h, int l, int p, String f, int dt, NamedPickList pl,
                boolean sh, int ps, int ord, int fk, boolean calc) {
            objectType = ot;
            alias = al;
            name = n;
            description = d;
            help = h;
            length = l;
            precision = p;
            formula = f;
            dataType = dt;
            pickList = pl;
            showInList = sh;
            position = ps;
            order = ord;
            fieldKind = fk;
            calculated = calc;

            field = null;
            listProvider = null;

            searchable = false;
            indexed = false;

            // a negative data type is stored as positive and flagged
            if (dataType < 0) {
                // A negative type is stored as a positive one and flagged: -1 becomes 0 and -3
                // becomes 3. getDataSize then returns -1.
                dataType = (dataType == -1 ? 0 : -dataType);
                negativeLength = true;
            }
        }

        /**
         * Is this a lookup field ? 
         * @return true if this is a lookup field
         */
        public boolean isLookup() {
            // Both kind 1 and kind 2 count as lookups here.
            return isPlainKind() || isListKind();

        }

        /**
         * Does this field have a plain lookup kind ?.
         * @return true if the field has a plain lookup kind
         */
        public boolean isPlainKind() {
            if (fieldKind == 1) {
                return true;
            }
            return false;
        }

        /**
         * Does this field have a formula or calculated kind ?
         * @return true if the field has a formula or calculated kind
         */
        public boolean isFormulaOrCalculated() {
            // A null formula counts as no formula here, and the same holds in hasFormula.
            if ((formula != null && formula.length() > 0) || isCalculated()) {
                return true;
            }
            return false;
        }

        /**
         * Has this field a formula.
         * @return true if the field has a formula
         */
        public boolean hasFormula() {
            if (formula != null && formula.length() > 0) {
                return true;
            }
            return false;
        }

        /**
         * Does this field have a list kind ?.
         * @return true if the field has a list kind
         */
        public boolean isListKind() {
            if (fieldKind == 2) {
                return true;
            }
            return false;
        }

        /**
         * Is this field calculated ?.
         * @return true if the field is calculated
         */
        public boolean isCalculated() {
            return calculated;
        }

        /**
         * Set the hidden flag.
         * @param b new value for flag
         */
        public void setHidden(boolean b) {
            hidden = b;
        }

        /**
         * Set the access list.
         * @param listACL the access list
         */
        public void setAccessList(LinkedNodeList listACL) {
            accessList = listACL;
        }

        /**
         * @return the data size
         */
        public int getDataSize() {
            // The result is -1 for a flagged negative type, 0 for types 3 and up, and the type
            // itself for 0 to 2.
            if (negativeLength) {
                return -1;
            }
            if (dataType >= 3) {
                return 0;
            }
            return dataType;
        }

        /**
         * @return the flags for the field
         */
        public int getFlags() {
            // Types 3 to 7 each add their own bit to the base value 8; type 7 sets the sign bit,
            // which gives a negative int. Any other type returns 8.
            if (dataType == 3) {
                return 264;
            }
            if (dataType == 4) {
                return 520;
            }
            if (dataType == 5) {
                return 2056;
            }
            if (dataType == 6) {
                return 16392;
            }
            if (dataType == 7) {
                return -2147483640;
            }
            return 8;
        }
    } // CustomFieldDefItem

    /**
     * XMLRateItem to hold rate data in XML.
     */
    public static class XMLRateItem {
        /** start date in milliseconds. */
        public long startDate;

        /** end date in milliseconds. */
        public long endDate;

        /** rate. */
        public double rate;

        /** overtime rate. */
        public double overtimeRate;

        /**
         * Constructor.
         *
         * @param st
         *            start date
         * @param fn
         *            finish date
         * @param rt
         *            rate
         */
        public XMLRateItem(long st, long fn, double rt) {
            // The short form sets the overtime rate to 0.0.
            this(st, fn, rt, 0.0);
        }

        /**
         * Constructor.
         *
         * @param st
         *            start date
         * @param fn
         *            finish date
         * @param rt
         *            rate
         * @param orate
         *            overtime rate
         */
        public XMLRateItem(long st, long fn, double rt, double orate) {
            super();
            startDate = st;
            endDate = fn;
            rate = rt;
            overtimeRate = orate;
        }
    }

    /**
     * OrgACLs object class for holding a couple of Access control list.
     */
    public static class OrgACLs {
        /** read ACL: the organization's permission list. */
        public AccessControlList readAcl;

        /** write ACL: the organization's resource list. */
        public AccessControlList writeAcl;

        /** create ACL: the organization's cost list. */
        public AccessControlList createAcl;

        /** delete ACL: the organization's document list. */
        public AccessControlList deleteAcl;

        /** admin ACL: the organization's issue list. */
        public AccessControlList adminAcl;

        /**
         * Constructor.
         */
        public OrgACLs(AccessControlList rACL, AccessControlList wACL, AccessControlList aACL, AccessControlList dACL, AccessControlList aamACL) {
            readAcl = rACL;
            writeAcl = wACL;
            // The third argument is stored as the create list and the fifth as the admin list.
            createAcl = aACL;
            deleteAcl = dACL;
            adminAcl = aamACL;
        }
    }

    /**
     * Convert time scale 2 code (xmlCode).
     */
    public static int toXmlScaleCode(TimeScale scale) {
        // Any unlisted scale, or null, maps to 2, the hour code; code 6 is never produced.
        int xmlScaleCode = 2;
        if (scale == TimeScale.minute) {
            xmlScaleCode = 1;
        } else if (scale == TimeScale.hour) {
            xmlScaleCode = 2;
        } else if (scale == TimeScale.day) {
            xmlScaleCode = 3;
        } else if (scale == TimeScale.week) {
            xmlScaleCode = 4;
        } else if (scale == TimeScale.month) {
            xmlScaleCode = 5;
        } else if (scale == TimeScale.year) {
            xmlScaleCode = 7;
        }
        return xmlScaleCode;
    }

    /**
     * Convert code 2 TimeScale
     *
     * @param xmlScaleCode xmlScaleCode to convert into TimeScale
     * @return TimeScale associated with xmlScaleCode
     */
    public static TimeScale fromXmlScaleCode(int xmlScaleCode) {

        if (xmlScaleCode == 1) {
            return TimeScale.minute;
        } else if (xmlScaleCode == 2) {
            return TimeScale.hour;
        } else if (xmlScaleCode == 3) {
            return TimeScale.day;
        } else if (xmlScaleCode == 4) {
            return TimeScale.week;
        } else if (xmlScaleCode == 5) {
            return TimeScale.month;
        } else if (xmlScaleCode == 7) {
            return TimeScale.year;
        } else {
            // Unknown codes, including 6, fall back to day, so they do not round-trip with
            // toXmlScaleCode.
            return TimeScale.day;
        }
    }

    /**
     * Convert time scale 2 timepahaed code (xmlCode).
     */
    public static int toXmlTimephasedCode(TimeScale scale) {
        // Year and other unlisted scales map to 7, the day code, so they come back as day.
        int xmlTPXMLReadCode = 7;
        if (scale == TimeScale.minute) {
            xmlTPXMLReadCode = 3;
        } else if (scale == TimeScale.hour) {
            xmlTPXMLReadCode = 5;
        } else if (scale == TimeScale.day) {
            xmlTPXMLReadCode = 7;
        } else if (scale == TimeScale.week) {
            xmlTPXMLReadCode = 9;
        } else if (scale == TimeScale.month) {
            xmlTPXMLReadCode = 11;
        }
        return xmlTPXMLReadCode;
    }

    /**
     * Convert code 2 timephased data scale
     * @param xmlTPXMLReadCode xmlTPXMLReadCode to convert into TimeScale
     * @return TimeScale associated with xmlTPXMLReadCode
     */
    public static TimeScale fromXmlTimephasedCode(int xmlTPXMLReadCode) {
        if (xmlTPXMLReadCode == 3) {
            return TimeScale.minute;
        } else if (xmlTPXMLReadCode == 5) {
            return TimeScale.hour;
        } else if (xmlTPXMLReadCode == 7) {
            return TimeScale.day;
        } else if (xmlTPXMLReadCode == 9) {
            return TimeScale.week;
        } else if (xmlTPXMLReadCode == 11) {
            return TimeScale.month;
        } else {
            // An unknown code falls back to day.
            return TimeScale.day;
        }
    }

    /**
     * @param k field kind
     * @return localized label for this field kind
     */
    public static String getKindLabel(int k) {
        if (k == 0) {
            return resourceBundle.getString("Kind_Normal");
        } else if (k == 1) {
            return resourceBundle.getString("Kind_Distr");
        } else if (k == 2) {
            return resourceBundle.getString("Kind_Dated");
        } else if (k == 3) {
            return resourceBundle.getString("Kind_URL");
        } else if (k == 4) {
            return resourceBundle.getString("Kind_User");
        } else if (k == 5) {
            return resourceBundle.getString("Kind_Resource");
        } else if (k == 6) {
            return resourceBundle.getString("Kind_Organization");
        } else if (k == -1) {
            // The list kind is -1 and rich text is 7, so kind codes are not a plain 0-based range.
            return resourceBundle.getString("Kind_List");
        } else if (k == 7) {
            return resourceBundle.getString("Kind_Rich_Text");
        } else {
            return resourceBundle.getString("Kind_Undefined");
        }
    }

    /**
     * Select directory for XML import or export.
     *
     * @param frame
     *            parent Frame
     * @param title
     *            String containing title for panel used in selection
     * @return the selected directory or an empty string
     */
    public static String selectXmlDirectory(Frame frame, String title) {
        ExtJFileChooser fc = ExtJFileChooser.createWithRetries("XML", false);
        int returnVal = -1;
        fc.setDialogTitle(title);
        fc.setAcceptAllFileFilterUsed(false);
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        returnVal = fc.showSaveDialog(frame);
        // An empty string, not null, means the dialog was cancelled.
        String path = "";
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            path = file.getPath();
        }
        log.info("XML directory selected: " + path);
        return path;
    }
    
    /**
     * Select file for XML import or export.
     *
     * @param frame
     *            parent Frame
     * @param forInput
     *            ("Open") if true, ("Save As") if false
     * @param title
     *            String containing title for panel used in selection
     * @return the selected file or an empty string
     */
    public static String selectXmlFile(Frame frame, boolean forInput, String title) {
        ExtJFileChooser fc = ExtJFileChooser.createWithRetries("XML", !forInput);
        int returnVal = -1;
        fc.setFileFilter(new ExtFileFilter(new String[] {
                "xml"
        }, resourceBundle.getString("XML_Files")));
        fc.setDialogTitle(title);
        fc.setAcceptAllFileFilterUsed(false);
        if (forInput) {
            returnVal = fc.showOpenDialog(frame);
        } else {
            returnVal = fc.showSaveDialog(frame);
        }
        String path = "";
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            path = file.getPath();
            // A save target without an .xml extension is refused with a notice, and an empty path
            // is returned.
            if (!forInput && !ExtFile.hasExtension(path, ".xml")) {
                // If this is an output file, it should have an xml extension.
                MessageDialog.showNotice(resourceBundle.getString("Not_XML_Ext"));
                path = "";
            }
        }
        log.info("XML file selected: " + path);
        return path;
    }

    /**
     * Select files for XML import or export.
     *
     * @param frame
     *            parent Frame
     * @param forInput
     *            ("Open") if true, ("Save As") if false
     * @param title
     *            String containing title for panel used in selection
     * @return the selected files or null
     */
    public static File[] selectXmlFiles(Frame frame, boolean forInput, String title) {
        ExtJFileChooser fc = ExtJFileChooser.createWithRetries("XML", !forInput);
        int returnVal = -1;
        fc.setFileFilter(new ExtFileFilter(new String[] {
                "xml"
        }, resourceBundle.getString("XML_Files")));
        fc.setDialogTitle(title);
        fc.setAcceptAllFileFilterUsed(false);
        fc.setMultiSelectionEnabled(true);
        File files[] = null;
        if (forInput) {
            returnVal = fc.showOpenDialog(frame);
        } else {
            returnVal = fc.showSaveDialog(frame);
        }
        String path = "";
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            files = fc.getSelectedFiles();
            for (int i = 0; i < files.length; i++) {
                path = files[i].getPath();
                // A save target without an .xml extension is refused with a notice, and null is
                // returned.
                if (!forInput && !ExtFile.hasExtension(path, ".xml")) {
                    // If this is an output file, it should have an xml
                    // extension.
                    MessageDialog.showNotice(resourceBundle.getString("Not_XML_Ext"));
                    path = "";
                    files = null;
                    log.info("XML file selected: " + path);
                    break;
                }
                log.info("XML file selected: " + path);
            }
        }
        // The result is null when the dialog is not approved.
        return files;
    }

    /**
     * Set the doRefresh mode in the static container.
     * @param doRefresh new value
     */
    public static void setDoRefresh(boolean doRefresh) {
        // The refresh mode is stored in the container's useDefaultFormat flag and read back from
        // it.
        StaticContainer.getCurrentContainer().useDefaultFormat = doRefresh;
    }

    /**
     * @return the doRefresh mode of the static container.
     */
    public static boolean isDoRefresh() {
        return StaticContainer.getCurrentContainer().useDefaultFormat;
    }
}
