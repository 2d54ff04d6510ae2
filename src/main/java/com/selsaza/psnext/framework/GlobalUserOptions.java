package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.AliasMapList;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.workflow.WFNodeStyleData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * 
 * The global user options option item. It is Externalizable so it can be saved.
 * 
 */
public class GlobalUserOptions extends UserOptionItem implements Externalizable {
    /**
     * Externalizable ignores field changes for compatibility, so the layout is governed by the
     * version int in writeExternal.
     */
    public static final long serialVersionUID = 8348700485864742025L;

    /**
     *  Flag to hide details.
     */
    private boolean hideDetails;
    
    /**
     * Flag to show details.
     */
    private boolean showDetails;
    
    /**
     * The email options.
     */
    private GlobalUserEmailOptions emailOptions;   
    
    /**
     * The options for the help tooltips.
     */
    private GlobalUserHelpOptions helpOptions;

    /// Flag to store snapshots.
    private boolean snapshotEnabled = true;

    /**
     * The format to use.
     */
    private String costFormatName;
    
    /**
     * The time out to use.
     */    
    private boolean useTimer = false;    
    /**
     * Used only when useTimer is true, and it is not range-checked here.
     */
    private long timeoutMillis = 20000;

    /**
     * Enables/disables ruler for viewport.
     */
    private boolean showRuler = false;

    /**
     * Enables/disables fit to page for printing.
     */
    private boolean fitToPage = false;

    /**
     * The saved set of printer attributes.
     */
    private PrintRequestAttributeSet printAttributes = null;
    /**
     * From stream version 11, the raw attribute bytes are held here until getPrintAttributes
     * decodes them on first use.
     */
    private byte[] printAttributesBytes = null;

    /**
     * Enables/disables compact mode.
     */
    private boolean compactMode = false;

    /**
     * Enables/disables skip blank.
     */
    private boolean skipBlank = false;

    /**
     * Enables/disables auto refresh.
     */
    private boolean autoRefresh = false;

    /**
     * The zoom level.
     */
    private int zoomLevel = 0;

    /**
     * The alias name to use.
     */
    private String aliasName = null;
    
    /**
     * True to show aliases in headers.
     */
    private boolean showAliases = false;
    
     /**
      * Default view mode.
      */
    private int viewMode = 1;
    
    /**
     * Set this to true to get workflow styling.
     */
    private boolean workflowStyleEnabled = false;

    /** Whether saving a project computes it (process flag 8 of a workflow save; version 19). */
    private boolean calculationEnabled = true;
    
    private String helpUrl;

    /**
     * A collection of selected items.
     */
    private HashSet selectedItems = new HashSet();

    /**
     * The styles for nodes and diagrams.
     */
    private List nodeStyles = null;
    
    /**
     * The help version.
     */
    private String helpVersion = null;
    
    
    /**
     * Read the option parameters from the object stream.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
    {
        // Each later block reads only the fields that existed in the writing version, so older
        // saved options still load.
        int version = in.readInt();     /// version

        hideDetails = in.readBoolean();
        showDetails = in.readBoolean();
        
        emailOptions = (GlobalUserEmailOptions) in.readObject();

        if (version > 0) {
            costFormatName = (String) in.readObject();
        } else {
            costFormatName = null;
        }
        
        // Before version 2, useTimer and timeoutMillis keep their field defaults of false and
        // 20000.
        if (version > 1) {
            this.useTimer = in.readBoolean();
            this.timeoutMillis = in.readLong();
        }
        
        /// Added snapshot flag in version 3.
        if (version > 2) {
            this.snapshotEnabled = in.readBoolean();
        } else {
            snapshotEnabled = true;
        }

        if (version >= 4) {
            this.showRuler = in.readBoolean();
        }

        if (version >= 5) {
            this.fitToPage = in.readBoolean();
            
            /**
             * This is a complete set of print attributes.
             */
            if (version < 11) {
                // Versions 5 to 10 decode the attribute set right away; later versions defer
                // decoding.
                printAttributes = PageSetupPreference.readAttributes(in, false);
            } 
            
            /**
             * From version 11 the bytes are kept and decoded later.
             */
            else {
                printAttributesBytes = PageSetupPreference.readBytes(in);
            }
        }

        if (version >= 6) {
            this.compactMode = in.readBoolean();
            this.skipBlank = in.readBoolean();
        }

        if (version >= 7) {
            this.zoomLevel = in.readInt();
            this.aliasName = (String) in.readObject();
            
            // If the alias name is a magic name, then look it up.
            if (aliasName != null) {
                // The stored keys are swapped for localized text, and writeExternal swaps them
                // back, so saved files hold keys and not locale-specific text.
                if (aliasName.equals("GlobalAliasName")) {
                    aliasName = AliasMapList.messages.getString("GlobalAliasName");
                } else if (aliasName.equals("NoneAliasName")) {
                    aliasName = AliasMapList.messages.getString("NoneAliasName");
                } else if (aliasName.equals("ByLocaleAliasName")) {
                    aliasName = AliasMapList.messages.getString("ByLocaleAliasName");
                }
            }
        }

        if (version >= 8) {
            this.showAliases = in.readBoolean();
        }
        
        /// auto refresh was added in version 9
        if (version >= 9) {
            this.autoRefresh = in.readBoolean();
        }
        
        /// Versions 10 to 14 have a flag that is skipped.
        if (version >= 10 && version < 15) {
            // This flag is read only to keep the stream aligned. Version 15 and later do not have
            // it at this position.
            in.readBoolean();
        }
        
        /// Selected items were added in version 12.
        if (version >= 12) {
            // This boolean comes before the set and is discarded; writeExternal always writes true
            // here.
            in.readBoolean();
            this.selectedItems = (HashSet) in.readObject();
        } else {
            // Streams older than version 12 get an empty set, so getSelectedItems never returns
            // null after a read.
            selectedItems = new HashSet();
        }

        /// Node styles were added in version 13.
        if (version >= 13) {
            nodeStyles = (List) in.readObject();
        }

        /// Help options were added in version 14.
        if (version >= 14) {
            // Can be null for older streams; getHelpOptions then creates defaults on demand.
            helpOptions = (GlobalUserHelpOptions) in.readObject();
        }
        
        /// The view mode.
        if (version >= 16) {
            this.viewMode = in.readInt();
        }
        
        /// Workflow and help url.
        if (version >= 17) {
            this.setWorkflowStyleEnabled(in.readBoolean());
            this.setHelpUrl((String) in.readObject());
        }
        
        /// Help version.
        if (version >= 18) {
            this.setHelpVersion((String) in.readObject());
        }

        /// Calculation flag.
        if (version >= 19) {
            this.calculationEnabled = in.readBoolean();
        }
    }
    
    /**
     * Save the option parameters to the object stream.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Raise this number when a field is appended, and give the new field a matching version
        // check in readExternal.
        out.writeInt(19);     /// version

        out.writeBoolean(this.hideDetails);
        out.writeBoolean(this.showDetails);
        
        out.writeObject(this.emailOptions);

        // The write sequence always follows the newest layout; only readExternal handles older
        // versions.
        out.writeObject(costFormatName);

        out.writeBoolean(useTimer);
        out.writeLong(timeoutMillis);

        /// Added snapshot flag in version 3.
        out.writeBoolean(snapshotEnabled);

        /// Added ruler flag in version 4.
        out.writeBoolean(showRuler);

        /// Fit to page and print attributes added in version 5.
        out.writeBoolean(fitToPage);

        /**
         * Since version 11 the attributes are written as one byte array.
         */
        if (printAttributes == null && printAttributesBytes != null) {
            out.writeObject(printAttributesBytes);
        } else {
            PageSetupPreference.writeAttributes(out, printAttributes);
        }

        /// Add compact mode and skip blanks in version 6.
        out.writeBoolean(compactMode);
        out.writeBoolean(skipBlank);

        /// Add zoom and alias info in version 7.
        out.writeInt(zoomLevel);
        
        // A localized name is written as its key, so the file reads back correctly under a
        // different locale.
        String aliasNameToWrite = aliasName;
        
        // If the name is a magic name, then change it back to the key
        // before writing it.
        if (aliasName != null) {
            if (aliasName.equals(AliasMapList.messages.getString("GlobalAliasName"))) {
                aliasNameToWrite = "GlobalAliasName";
            } else if (aliasName.equals(AliasMapList.messages.getString("NoneAliasName"))) {
                aliasNameToWrite = "NoneAliasName";
            } else if (aliasName.equals(AliasMapList.messages.getString("ByLocaleAliasName"))) {
                aliasNameToWrite = "ByLocaleAliasName";
            }
        }
        
        out.writeObject(aliasNameToWrite);

        /// Show aliases flag added in version 8.
        out.writeBoolean(showAliases);
        
        /// Auto refresh added in version 9.
        out.writeBoolean(autoRefresh);
        
        /// Flag before the selected items; skipped when reading.
        out.writeBoolean(true);
        
        /// Selected items were added in version 12.
        out.writeObject(selectedItems);
        
        /// Node styles were added in 13.
        out.writeObject(nodeStyles);
        
        /// Help options were added in 14.
        out.writeObject(helpOptions);
        
        /// View mode added in version 16.
        out.writeInt(viewMode);
        
        /// Workflow styling and help URL.
        out.writeBoolean(this.isWorkflowStyleEnabled());
        out.writeObject(this.getHelpUrl());
        
        // Help version
        out.writeObject(this.getHelpVersion());

        /// Calculation flag added in version 19.
        out.writeBoolean(calculationEnabled);
    }

    /**
     * Get the collection of selected items.
     */
    public HashSet getSelectedItems() {
        return selectedItems;
    }

    /**
     * Flag that says to hide details.
     */
    public boolean isHideDetails() {
        return hideDetails;
    }

    /**
     * Flag that says to show details.
     */
    public boolean isShowDetails() {
        return showDetails;
    }

    /**
     * Set to show details.
     */
    public void setShowDetails(boolean show) {
        this.showDetails = show;
        setChanged();
    }

    /** 
     * Set to hide details.
     */
    public void setHideDetails(boolean hide) {
        this.hideDetails = hide;
        setChanged();
    }

    /**
     * Get the email options.
     */
    public GlobalUserEmailOptions getEmailOptions() {
        return emailOptions;
    }

    /**
     * Get the help options.
     */
    public GlobalUserHelpOptions getHelpOptions() {
        // Created lazily because streams before version 14 and plain constructors leave it null.
        if (helpOptions == null) {
            helpOptions = GlobalUserHelpOptions.createDefault();
        }
        return helpOptions;
    }

    /**
     * The currency format we are using.
     */
    public String getCostFormatName() {
        return costFormatName;
    }
    
    /**
     * Set the cost format to use. Anything that is not a cost format resets it to null.
     */
    public void setCostFormat(Object format) {
        // Only the currency code is kept, so any non-cost-format argument, including null, clears
        // the setting.
        if (format instanceof FieldCostData.costFormat) {
            costFormatName = ((FieldCostData.costFormat) format).currencyCode;
        } else {
            costFormatName = null;
        }
    }

    /**
     * Get the dialog plugin for User Options Dialog.
     */
    @Override
    public UserOptionsDialogPlugin getDialogPlugin() {
        return new GlobalOptionDialogPlugin(this);
    }    
    
    /**
     * Get a set of default user options.
     */
    public static GlobalUserOptions createDefault() {
        // Email and help options are filled here; a bare constructor leaves emailOptions null.
        GlobalUserOptions options = new GlobalUserOptions();
       
        /// Set the default options.
        options.setHideDetails(false);
        options.setShowDetails(true);
        options.emailOptions = GlobalUserEmailOptions.createDefault();
        options.helpOptions = GlobalUserHelpOptions.createDefault();
        options.costFormatName = null;
        
        return options;
    }

    /**
     * Flag to say that the timer should be used.
     */
    public boolean isUseTimer() {
        return this.useTimer;
    }

    /**
     * Flag to set that the timer should be used.
     */
    public void setUseTimer(boolean value) {
        this.useTimer = value;
    }

    /**
     * Get the timeout value.
     */
    public long getTimeoutMillis() {
        return this.timeoutMillis;
    }

    /**
     * Set the timeout value to use.
     */
    public void setTimeoutMillis(long value) {
        this.timeoutMillis = value;
    }

    /**
     * Set the flag to store snapshots.
     */
    public void setSnapshotEnabled(boolean value) {
        
        /**
         * If we turn this off, then delete the snapshots.
         */
        if (value == false && this.snapshotEnabled == true) {
            // Snapshots are deleted only when the flag changes from true to false, not on every
            // false assignment.
            SandboxSnapshotProcessor.deleteSnapshotFiles();
        }
        
        this.snapshotEnabled = value;
    
    }

    /**
     * Flag to say that the snapshot should be taken.
     */
    public boolean isSnapshotEnabled() {
        return this.snapshotEnabled;
    }

    /**
     * If this flag is true, then auto refresh is turned on.
     */
    public void setAutoRefresh(boolean value) {
        this.autoRefresh = value;
    }
    
    /**
     * Flag to get auto refresh.
     */
    public boolean isAutoRefresh() {
        return autoRefresh;
    }
    
    /**
     * Flag to show or hide ruler for viewport.
     */
    public boolean isShowRuler() {
        return showRuler;
    }

    /**
     * Set flag to use ruler for viewport.
     */
    public void setShowRuler(boolean value) {
        showRuler = value;
    }

    /**
     * True if we fit to a page when printing.
     */
    public boolean isFitToPage() {
        return fitToPage;
    }

    /**
     * Set to be true if we fit to page when printing.
     */
    public void setFitToPage(boolean fitToPage) {
        this.fitToPage = fitToPage;
    }

    /**
     * Get the set of print attributes we are using.
     */
    public PrintRequestAttributeSet getPrintAttributes() {
        if (printAttributes == null) {
            if (printAttributesBytes != null) {
                try {
                    // Decoding is tried once. The bytes are cleared afterwards even if it fails,
                    // so a bad blob is not retried.
                    printAttributes = PageSetupPreference.deserializeAttributes(printAttributesBytes);

                } catch (Throwable e) {
                   // Failures are reported only in debug mode and otherwise ignored.
                   if (Util.isDebugMode()) Verify.report(e, "Problems reading printer attribute set.");
                }
                printAttributesBytes = null;
            }

            /// It's still empty, so just make it empty.
            if (printAttributes == null) {
                // Never returns null; it falls back to an empty attribute set.
                printAttributes = new HashPrintRequestAttributeSet();
            }
            
        }
        return printAttributes;
    }

    /**
     * Flag to get skip blanks mode.
     */
    public boolean isSkipBlank() {
        return skipBlank;
    }

    /**
     * Sets the skip blanks mode.
     */
    public void setSkipBlank(boolean value) {
        skipBlank = value;
    }

    /**
     * True if we default to compact mode.
     */
    public boolean isCompactMode() {
        return compactMode;
    }

    /**
     * Set this to true to use compact mode as the default mode.
     */
    public void setCompactMode(boolean value) {
        this.compactMode = value;
    }

    /** The large-icon settings (skipBlank: toolbars, compactMode: navigation/menus) put aside by setPlain(true). */
    private transient boolean savedSkipBlank;
    private transient boolean savedCompactMode;

    /**
     * True when icons load in their plain (small) form: neither the large toolbar icons
     * (skipBlank) nor the large navigation/menu icons (compactMode) are chosen.
     */
    public boolean isPlain() {
        return !skipBlank && !compactMode;
    }

    /**
     * setPlain(true) puts the large-icon settings aside and turns them off, so the icons loaded
     * next come in their plain form (see ImageUtil); setPlain(false) gives back the settings put
     * aside.
     */
    public void setPlain(boolean plain) {
        if (plain) {
            if (!isPlain()) {
                savedSkipBlank = skipBlank;
                savedCompactMode = compactMode;
            }
            skipBlank = false;
            compactMode = false;
        } else {
            skipBlank = savedSkipBlank;
            compactMode = savedCompactMode;
        }
    }

    /**
     * Get the default zoom level.
     */
    public int getZoomLevel() {
        return zoomLevel;
    }

    /**
     * Change to the default zoom level.
     */
    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    /**
     * The default view mode.
     */
    public int getViewMode() {
        return viewMode;
    }

    /**
     * @see #getViewMode
     */
    public void setViewMode(int value) {
        this.viewMode = value;
    }
    
    /**
     * The default alias name.
     */
    public String getAliasName() {
        return aliasName;
    }

    /**
     * Change the default alias name.
     */
    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }
    
    /**
     * True to show aliases in headers.
     */
    public boolean isShowAliases() {
        return showAliases;
    }

    /**
     * Set to true to show the alias choice in headers.
     */
    public void setShowAliases(boolean showAliases) {
        this.showAliases = showAliases;
    }

    /**
     * Get the set of node styles for the workflow.
     */
    public List getNodeStyles() {
        // When null, the list is filled with four defaults in the order green, blue, yellow, red.
        // The stored list is returned, not a copy.
        if (nodeStyles == null) {
            nodeStyles = new ArrayList();
            nodeStyles.add(WFNodeStyleData.createGreenStyle());
            nodeStyles.add(WFNodeStyleData.createBlueStyle());
            nodeStyles.add(WFNodeStyleData.createYellowStyle());
            nodeStyles.add(WFNodeStyleData.createRedStyle());
        }
        return nodeStyles;
    }

    /**
     * Change the node styles.
     */
    public void setNodeStyles(List nodeStyles) {
        this.nodeStyles = nodeStyles;
    }

    /**
     * The help version.
     */
    public String getHelpVersion() {
        return helpVersion;
    }

    /**
     * @see #getHelpVersion
     */
    public void setHelpVersion(String helpVersion) {
        this.helpVersion = helpVersion;
    }

    /** See calculationEnabled. */
    public boolean isCalculationEnabled() {
        return calculationEnabled;
    }

    /**
     * Whether projects opened read-only bring their interlinks too: the options dialog's update
     * interlinks check box, kept in the showRuler flag (stream version 4).
     */
    public boolean isInterLinkCheckEnabled() {
        return showRuler;
    }

    /**
     * True to get workflow styling.
     */
    public boolean isWorkflowStyleEnabled() {
        return workflowStyleEnabled;
    }

    /**
     * Flag to change workflow styling.
     */
    public void setWorkflowStyleEnabled(boolean value) {
        this.workflowStyleEnabled = value;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public void setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
    }
}
