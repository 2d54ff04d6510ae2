package com.selsaza.psnext.setup;

import com.selsaza.psnext.fieldengine.FieldWorkLimitData;
import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Contains data and code for handling a single time entry rule set item.
 * This is a set of (normally) one or more rules that work together
 * to limit time entries in a certain way.
 */
public class TimeRuleSetItem implements Externalizable, Cloner {
    public static ResourceBundle resources = ExtResourceBundle.loadBundle("setup.TimeRuleSetItem");

    public String name;
    public String description;
    public Vector rules;
    public long id;
    
    /**
     * Changing this breaks reading of previously stored data.
     */
    public static final long serialVersionUID = -17733477555577771L;
    public static final String noneLabel = resources.getString("None");

    /**
     * Creates a new rule set with default values.
     */
    public TimeRuleSetItem() {
        this( "", "" );
    }

    /**
     * Creates a new rule set with specified values.
     */
    public TimeRuleSetItem(String ptName, String desc) {
        this(ptName, desc, null);
    }

    /**
     * Creates a new rule set with specified values.
     */
    public TimeRuleSetItem(String ptName,
                       String desc,
                       Vector ruleList) {
        name = ptName;
        description = desc;
        rules = ruleList;
        // -1 marks a set that has no id assigned yet.
        id = -1L;
    }
    
    public TimeRuleSetItem(TimeRuleSetItem original) {
        // Copies name, description, id and a separate copy of the rules Vector.
        loadFrom( original );
        id = original.id;
        if ( original.rules != null )
            rules = new Vector( original.rules );
    }

    /** data file save/restore **/
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The version number is read but not checked; field order must match writeExternal
        // exactly.
        int version = in.readInt();
        name = ((String) (in.readObject()));
        description = ((String) (in.readObject()));
        rules = ((Vector) (in.readObject()));
        id = in.readLong();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // Format version 0: version, name, description, rules Vector, id.
        int version = 0;
        out.writeInt(version);
        out.writeObject(name);
        out.writeObject(description);
        out.writeObject(rules);
        out.writeLong(id);
    }

    public String getName() {
        return name;
    }

    public void setName(String n) {
        name = n;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String d) {
        description = d;
    }

    public long getId() {
        return id;
    }

    public void setId(long d) {
        id = d;
    }

    public Vector getRules() {
        return rules;
    }

    public void setRules(Vector allowed) {
        rules = allowed;
    }

    /**
     * Get the list of rule names, in a single string.
     */
    public String getRuleNames() {
        String ruleList = "";
        TimeRuleItem rule = null;
        // Throws if the rule list is null; an empty list gives an empty string, three rules give
        // "A, B, C".
        for (int i=0; i<rules.size(); i++) {
            rule = (TimeRuleItem) rules.get(i);
            if ( i == 0 )
                ruleList = rule.getName();
            else
                ruleList += ", " + rule.getName();
        }
        return ruleList;
    }

    /**
     * Calculates earliest date that time entries may be made to a field using
     * this set of rules.
     * 
     * @param calendar Rules calendar
     * @param today Date the limits are applied to
     * @return Earliest date of today and any of the rules
     */
    public PlainDate findEarliestDate(int calendar, PlainDate today) {
        FieldWorkLimitData startLim, endLim;
        long millis = 0;
        TimeRuleItem irule;
        // Tracks earliest date.
        PlainDate leastRecentDate = new PlainDate( today );
        
        // Loop thru all rules for this rule set.
        for (int i=0; i<rules.size(); i++) {
            // Get the limit from this rule.
            PlainDate startDate = new PlainDate(today);
            PlainDate endDate = new PlainDate(today);
            irule = (TimeRuleItem) rules.get(i);
            startLim = irule.getStartLimit();
            endLim = irule.getEndLimit();
            // A missing limit leaves that side at today.
            if ( startLim != null )
                startLim.adjustDate(calendar, startDate);
            if ( endLim != null )
                endLim.adjustDate(calendar, endDate);
            
            // Take earliest date of the rule.
            if ( startDate.getMillis() <= endDate.getMillis() )
                millis = startDate.getMillis();
            else
                millis = endDate.getMillis();
            
            // Compare each rule's earliest with overall earliest.
            if ( millis < leastRecentDate.getMillis() )
                leastRecentDate.setMillis( millis );
        }
        
        return leastRecentDate;
    }

    /**
     * Determines if this rule set contains a rule with the specified name.
     * 
     * @param name Name of a rule
     * @return true if this rule set contains a rule with the specified name,
     * false if not in this rule set
     */
    public boolean hasRuleNamed(String name) {
        String ruleName = "";
        TimeRuleItem rule = null;
        if ( rules != null ) {
            for (int i=0; i<rules.size(); i++) {
                rule = (TimeRuleItem) rules.get(i);
                ruleName = rule.getName();
                // Name match is case-sensitive and returns on the first match.
                if ( ruleName.equals(name) )
                    return true;
            }
        }
        return false;
    }
    
    /**
     * Determines if this rule set contains the specified rule.
     * 
     * @param rule A time entry rule
     * @return true if this rule set contains the specified rule, false if not in this rule set
     */
    public boolean containsRule(TimeRuleItem rule) {
        TimeRuleItem testRule = null;
        if ( rules != null ) {
            for (int i=0; i<rules.size(); i++) {
                testRule = (TimeRuleItem) rules.get(i);
                // Compares by identity, so an equal rule loaded separately does not count.
                if ( testRule == rule )
                    return true;
            }
        }
        return false;
    }
    
    public boolean equals(Object o) {
        boolean b;
        if ( o instanceof TimeRuleSetItem ) {
            TimeRuleSetItem other = (TimeRuleSetItem) o;
            // Rule sets are compared by name only.
            b = Util.areEqual(name, other.name);
        }
        else
            b = false;
        return b;
    }

    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    public Object clone() {
        return new TimeRuleSetItem( this );
    }

    public void loadFrom( TimeRuleSetItem original ) {
        name = original.name;
        description = original.description;
        // The rules Vector is shared, not copied, and id is not copied.
        rules = original.rules;
    }
    
    public void copyFrom(TimeRuleSetItem inst)
    {
        name = inst.name;
        description = inst.description;
        // Same as loadFrom: id is kept and the rules Vector is shared.
        rules = inst.rules;
    }
    
    /**
     * For each time entry rule in the set, looks up the matching rule in the
     * given list by name and key, and replaces the rule in the set with the
     * one found if they are not the same object.
     *
     * @param ruleList A list of TimeRuleItem objects to resolve with
     * @return always true
     */
    public boolean resolveRules( Vector ruleList ) {
        TimeRuleItem localRule = null;
        TimeRuleItem serverRule = null;
        for ( int i=0; i<rules.size(); i++ ) {
            localRule = (TimeRuleItem) rules.get(i);
            // Lookup uses both name and row key.
            serverRule = TimeTrackingObject.findTimeEntryRule( ruleList, localRule.getName(), localRule.rowKey );
            if ( serverRule != null && localRule != serverRule ) {
                // A match found by the lookup replaces the entry in place; an entry with no
                // match is kept.
                rules.set(i, serverRule);
            }
        }
        return true;
    }
}
