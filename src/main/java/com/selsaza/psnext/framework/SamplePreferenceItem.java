package com.selsaza.psnext.framework;

import com.selsaza.psnext.collaboration.ForumOptionDialogPlugin;
import com.selsaza.psnext.collaboration.ForumOptionItem;
import com.selsaza.psnext.util.DefaultPreferenceItem;

/**
 * Example implementation of DefaultPreferenceItem, using its own options item <code>ForumOptionItem</code>
 * and providing its own dialog plugin <code>ForumOptionDialogPlugin</code>.
 */

public class SamplePreferenceItem extends DefaultPreferenceItem {

    public static final long serialVersionUID = -208906242526988846L;
    
    /** Holds the option values */
    public ForumOptionItem forumOptions;
    
    /**
     * Copies each option value into a fresh ForumOptionItem, so edits to the copy leave the master
     * unchanged.
     */
    public SamplePreferenceItem(SamplePreferenceItem master) {
        super(master.getName());
        forumOptions = new ForumOptionItem();
        forumOptions.caption = master.forumOptions.caption;
        forumOptions.exampleText = master.forumOptions.exampleText;
        forumOptions.note = master.forumOptions.note;
        forumOptions.firstFlag = master.forumOptions.firstFlag;
        forumOptions.secondFlag = master.forumOptions.secondFlag;
        forumOptions.selectedOption = master.forumOptions.selectedOption;
    }
    
    public UserOptionsDialogPlugin getDialogPlugin() {
      return new ForumOptionDialogPlugin(forumOptions);
    }
    
    /** Any value is accepted. */
    public boolean isValid(Sandbox forSandbox) { return true; };
    
    /**
     * Uses the copy constructor, so the clone gets its own option item.
     */
    public Object clone() {
        SamplePreferenceItem clone = new SamplePreferenceItem(this);
        return clone;
    }

    /**
     * Zero masks: this item sets no corporate or user settings bits.
     */
    public long getCorporateSettingsMask() {
        return 0L;
    }
    
    public int getUserSettingsMask() {
        return 0;
    }

    public boolean referencesItem(Object item) {
        return false;
    }

    /** The item belongs to the forum (collaboration documents) preferences. */
    public int getIndex() {
        return ViewPreferences.COLLABDOCUMENTS_MAP;
    }

    /** The collaboration documents tab. */
    public long getTabId() {
        return 131072L;
    }
 }
