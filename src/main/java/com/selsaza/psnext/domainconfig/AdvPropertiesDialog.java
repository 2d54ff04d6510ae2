/*
 * Shows an editable two-column grid of advanced properties and writes the result to a DomainObject
 * when one is given, otherwise to the attribute map of a DomainConfigObject. The constructor picks
 * the property table and sorts it by name, and initUi builds the layout and calls loadItems, which
 * copies every non-empty current value into the shared items list. The inner PropsGridModel reads
 * and edits that list and checks each edited cell, while PropsGrid offers the exposed names in a
 * combo box for the name column. OK runs save, which checks every item again, writes it to the
 * target object, deletes table properties that no longer have a row, and sets the changed and
 * securityChanged flags. Cancel or closing the window only sets result to 0, so callers read
 * getFieldData, isChanged and isSecurityChanged once the dialog is disposed.
 */
package com.selsaza.psnext.domainconfig;

import com.borland.jbcl.layout.BoxLayout2;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class AdvPropertiesDialog extends ExtJDialog {

    /**
     * Supplies the title, column header, note, button and message texts. It is public and static,
     * so the inner classes and MessageDialog calls use the same bundle.
     */
    static public ResourceBundle bundle = ExtResourceBundle.forBaseName("domainconfig.AdvPropertiesDialog");

    private javax.swing.JPanel outerPanel = new JPanel();    
    private javax.swing.JPanel centerPanel = new JPanel();
    private javax.swing.JPanel buttonBarPanel = new JPanel();
    private javax.swing.JPanel buttonPanel = new JPanel();
    private ExtJButton okButton = new ExtJButton();
    private ExtJButton cancelButton = new ExtJButton();
    private FlowLayout buttonBarLayout = new FlowLayout();
    private GridLayout buttonGridLayout = new GridLayout();
    private BorderLayout outerLayout = new BorderLayout();
    private Border outerBorder;
    private BoxLayout2 contentLayout = new BoxLayout2();
    private Border buttonBarBorder;
    /**
     * Built in initUi from propsGridModel and the property table. The constructor calls
     * updateLayout on it after initUi, so it must exist by then.
     */
    private PropsGrid propsGrid;
    private PropsGridModel propsGridModel;
    private ExtGridBagLayout gridPanelLayout = new ExtGridBagLayout();
    /**
     * Holds one AdvPropItem per grid row. loadItems fills it, PropsGridModel reads and changes it
     * while the user edits, and save reads it. Elements are used as AdvPropItem through casts,
     * because the list has no element type.
     */
    private List items = new ArrayList();
    private Border centerBorder;
    private ExtJLabel noteLabel = new ExtJLabel();
    private ExtGridBagLayout centerLayout = new ExtGridBagLayout();
    private ExtJTitledPanel gridTitledPanel = new ExtJTitledPanel();
    
    private boolean readOnly = false;
    /**
     * Set by save when a value is added, changed (ignoring case), removed, or rewritten for a
     * property that always counts as changed. Nothing clears it again.
     */
    private boolean changed = false;
    /**
     * Set by save only in domain mode, when the password hash name or the salting flag on the
     * DomainObject differs after writing from what loadItems recorded.
     */
    private boolean securityChanged = false;
    /**
     * Stays 0 until save completes, which sets it to 1. cancel and window closing set it to 0.
     */
    private int result;
    
    private DomainConfigObject configObject;
    private DomainObject domainObject;
    /**
     * Rows of the chosen property table. Index 0 is the property name, and index 1 equal to "1"
     * marks the property as exposed in the name combo box. The constructor sorts this array in
     * place.
     */
    private String[][] properties;
    
    /**
     * Recorded by loadItems from the DomainObject and left null in config mode. save compares
     * against it to decide whether to ask for confirmation and whether securityChanged is set.
     */
    public String originalPasswordHash = null;
    public boolean originalPasswordSalting = false;
    
    /**
     * One grid row: a property name, its current text and whether it is exposed. Natural order
     * compares names with String.compareTo, so it is case-sensitive and puts upper-case names
     * before lower-case ones; for example "Zeta" sorts before "alpha".
     */
    public static class AdvPropItem implements Comparable<AdvPropItem> {
        public String name;
        public String value;
        public boolean exposed;
        public AdvPropItem(String name, String value, boolean exposed) {
            this.name = name;
            this.value = value;
            this.exposed = exposed;
        }
        
        @Override
        public int compareTo(AdvPropItem inst) throws ClassCastException {
            return this.name.compareTo(inst.name);
        }

    }
    
    /**
     * Entry 0 heads the name column and entry 1 heads the value column, matching the column
     * indexes used by PropsGridModel.
     */
    static private final GridColHeaderInfo[] columnHeaders = new GridColHeaderInfo[2];
    static {
        //column header IDs must follow bundle strings and their order!!!
        columnHeaders[0] = new GridColHeaderInfo(bundle, "Property_Name");
        columnHeaders[1] = new GridColHeaderInfo(bundle, "Property_Value");
    }

    /**
     * The login flag goes to the ExtJDialog constructor and adv is stored in readOnly. A non-null
     * domainObject selects domain mode, and configObject must then be non-null whenever
     * domainObject is null, because loadItems and save read its attributes.
     */
    public AdvPropertiesDialog(Frame parent, String s, 
                                DomainConfigObject configObject, 
                                DomainObject domainObject, 
                                boolean adv, 
                                boolean login) {
        super(parent, s, login);
        this.configObject = configObject;
        this.domainObject = domainObject;
        this.readOnly = adv;
        
        if (this.domainObject != null) {
            // The array reference is used directly, so the sort below reorders
            // DomainObject.advProps or DomainConfigObject.lookupTable in place for every later
            // user of those tables.
            this.properties = DomainObject.advProps;
        } else {
            this.properties = DomainConfigObject.lookupTable;
        }
        
        //sort names
        Arrays.sort(properties, new Comparator<String[]>() {
            public int compare(String[] s1, String[] s2) {
                return s1[0].compareTo(s2[0]);
            }
        });
        
        // Any exception from building the UI is reported without being raised, so the dialog is
        // still constructed.
        try {
            initUi();
            pack();
        } catch (Exception exception) {
            ErrorProcessing.reportQuietlyWithContext(exception, "Initialization error in AdvPropertiesDialog");
        }
        // The fixed size replaces the size computed by pack. The grid layout is then updated again
        // for the final size.
        this.setSize(500, 400);
        this.propsGrid.updateLayout();
    }
    
    /**
     * Returns 1 if save completed and 0 after cancel, window closing, or when save never finished.
     */
    public int getFieldData() {
        return result;
    }
    
    public boolean isChanged() {
        return this.changed;
    }
    
    public boolean isSecurityChanged() {
        return this.securityChanged;
    }
    
    /**
     * Builds the panels. The model is created before the grid, because PropsGrid needs the model
     * and the sorted table to fill its combo box. The rows are filled only at the end, through
     * loadItems and refreshGrid, so the grid first paints with its data already in place.
     */
    public void initUi() throws Exception {
        centerBorder = new TitledBorder(BorderFactory.createEmptyBorder(),"");
        getContentPane().setLayout(contentLayout);
        getContentPane().add(outerPanel,  null);
        centerPanel.setBorder(centerBorder);
        centerPanel.setLayout(centerLayout);
        
        // The panel title and the note text below depend on the mode: domain properties when
        // domainObject is set, general properties otherwise.
        gridTitledPanel.setTitleFromBundle(bundle, (domainObject == null) ? "General_properties" : "Domain_properties");
        
        propsGridModel = new PropsGridModel();
        propsGrid = new PropsGrid(propsGridModel, properties);
        propsGrid.setColumnCount(propsGridModel.getNumColumns());
        propsGrid.setEditable(true);
        
        propsGrid.setDragAndDropEnabled(true);
        propsGrid.getCellSelection().select(-1, 0);
        
        propsGrid.setEnterMoveMode(2);
        propsGrid.setTabMoveMode(2);
        propsGrid.setArrowMoveMode(2);
        propsGrid.setSettingsKey("gridAdvProps");
        propsGrid.updateLayout();
        propsGrid.setName("GridAdvProps");
        
        gridTitledPanel.setLayout(gridPanelLayout);
        
        if (this.domainObject != null) {
            this.noteLabel.setBundleText(bundle, "Domain_Note_");
        } else {
            this.noteLabel.setBundleText(bundle, "General_Note_");
        }

        // The grid takes all extra space inside the titled panel. The note label below it takes
        // only extra width (weighty 0), so it keeps its height when the dialog is resized.
        gridTitledPanel.add(
            propsGrid, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));
        centerPanel.add(gridTitledPanel, 
                        new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                       ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        centerPanel.add(
            noteLabel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.NORTH, 
                                       GridBagConstraints.HORIZONTAL, 
                                       new Insets(6, 6, 6, 6), 0,0));        
        
        okButton.setBundleText(bundle, "OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                save(actionEvent);
            }
        });
        okButton.setTipFromBundle(bundle, "Save_properties");

        cancelButton.setBundleText(bundle, "Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                cancel(actionEvent);
            }
        });

        buttonGridLayout.setHgap(5);
        buttonPanel.setLayout(buttonGridLayout);
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonBarLayout.setAlignment(FlowLayout.RIGHT);
        buttonBarLayout.setHgap(0);
        buttonBarLayout.setVgap(0);
        buttonBarPanel.add(buttonPanel, null);
        buttonBarPanel.setLayout(buttonBarLayout);
        buttonBarBorder = BorderFactory.createEmptyBorder();
        buttonBarPanel.setBorder(buttonBarBorder);
        outerBorder = BorderFactory.createEmptyBorder(12, 12, 12, 12);
        outerPanel.setBorder(outerBorder);
        outerLayout.setVgap(8);
        outerPanel.setLayout(outerLayout);
        outerPanel.add(centerPanel, BorderLayout.CENTER);
        outerPanel.add(buttonBarPanel, BorderLayout.SOUTH);
        // Enter on the dialog activates OK, which runs save.
        getRootPane().setDefaultButton(okButton);
        
        loadItems();
        this.refreshGrid();
    }
    
    /**
     * Clears items and adds one AdvPropItem for each table entry whose current value is non-null
     * and non-empty, so unset properties get no row. For example, the table [["A","1"],["B","0"]]
     * with A="x" and B unset gives one item, A/x/exposed. The list is then sorted by name. In
     * domain mode the current hash name and salting flag are also recorded, so save can tell
     * whether they changed.
     */
    public void loadItems() {
        String name = null;
        String value = null;
        boolean exposed = false;
        items.clear();
        int cnt;
        for (cnt = 0; cnt < properties.length; cnt++) {
            name = properties[cnt][0];
            exposed = properties[cnt][1].equals("1");

            // Values are read from the DomainObject itself in domain mode and from the attribute
            // map of the DomainConfigObject otherwise. Both are cast to String.
            value = (domainObject != null) ? 
                (String)domainObject.get(name) :
                (String)configObject.getAttributes().get(name);
            
            if (value == null || value.length() <= 0) 
                continue;
            
            items.add(new AdvPropItem(name, value, exposed));
        }
        
        //sort grid
        Collections.sort(items);
        
        if (this.domainObject != null) {
            originalPasswordHash = this.domainObject.getPasswordHash(); 
            originalPasswordSalting = this.domainObject.getPasswordSalting();
        }
    }

    /**
     * Compares names case-insensitively against every item except the one at index. Passing -1
     * checks all rows. For example, with items ["Foo"], isNameInUse("foo", 0) is false because row
     * 0 is skipped, while isNameInUse("foo", 1) is true.
     */
    public boolean isNameInUse(String name, int index) {
        String testName = null;
        for (int cnt2 = 0; cnt2 < items.size(); cnt2++) {
            testName = ((AdvPropItem)items.get(cnt2)).name;
            if (cnt2 != index && testName.toLowerCase().equals(name.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Goes through items in list order, trims each value, checks it by property name and writes it
     * to the target object straight away. The first rejected value shows a message, selects and
     * scrolls to its value cell and returns without closing the dialog, so items before it have
     * already been written. The second loop then removes deleted properties, and the security
     * check compares the written hash and salting with the recorded originals.
     */
    public void save(ActionEvent actionEvent) {
        String name = null;
        String value = null;
        // set once a password hash change needs confirmation; stays set for the remaining items
        boolean requestComfirm = false;
        for (int cnt = 0; cnt < items.size(); cnt++) {
            name = ((AdvPropItem)items.get(cnt)).name;
            value = ((AdvPropItem)items.get(cnt)).value;
            // Leading and trailing spaces are removed before the value is compared, validated
            // and stored below.
            value = value.trim();
            if (this.domainObject != null) {
                String s1 = (String)domainObject.get(name);
                // A change is counted when a new non-empty value replaces a missing one, or when
                // the stored value differs from the new one ignoring case. For example, changing
                // "true" to "TRUE" does not set changed, although the new text is still written
                // below.
                if ((s1==null && value.length()!=0) || (s1!=null && !s1.equalsIgnoreCase(value)))
                    changed = true;
                
                ////////////////////////////////////////////////////////////////////////////
                // validate the values & ensure consistency 
                ////////////////////////////////////////////////////////////////////////////

                if (name.equalsIgnoreCase("AuthenticateWithLocalAppServerPort") ||
                    name.equalsIgnoreCase("ForcedHttpsLoginPort")) {
                    if (value != null && value.length() > 0) { 
                        boolean error = false;
                        try {
                            // The port must parse as an int of at least 1. For example, "0", "-5"
                            // and "80a" are rejected, while "8443" passes; there is no upper
                            // limit.
                            int port = Integer.parseInt(value);
                            if (port < 1)
                                error = true;
                        } catch (NumberFormatException exc) {
                            error = true;
                        }
                        if (error) {
                            MessageDialog.showMessage(bundle, "Invalid_port_entered", 0);
                            this.propsGrid.selectCell(cnt, 1);
                            this.propsGrid.scrollToCell(cnt, 1);
                            return;
                        }
                    }
                } else if (name.equalsIgnoreCase("WebStartOverrideURLForAlias")) {
                    if (value != null && value.length() > 0) { 
                        if (!Util.isValidUrl(value)) {
                            MessageDialog.showMessage(bundle, "Invalid_url_entered", 0);
                            this.propsGrid.selectCell(cnt, 1);
                            this.propsGrid.scrollToCell(cnt, 1);
                            return;
                        }
                    }
                } else if (name.equalsIgnoreCase("AuthenticateWithLocalAppServerClientProtocol")) {
                    if (value != null && value.length() > 0) { 
                        // String.matches needs the whole value to equal one of the three words in
                        // lower case, so "HTTPS" and "http " are rejected. Trailing spaces were
                        // already trimmed above.
                        if (value.matches("http|https|all") == false) {
                            MessageDialog.showMessage(bundle, "Invalid_protocol_entered", 0);
                            this.propsGrid.selectCell(cnt, 1);
                            this.propsGrid.scrollToCell(cnt, 1);
                            return;
                        }
                    }
                } else if (name.equalsIgnoreCase("AuthorizedLoginIDs")) {
                    // Commas are turned into semicolons, so "a,b" is stored as "a;b" and the
                    // dialog counts as changed. The grid model rejects commas in this property, so
                    // here they can only come from the value loaded from the object.
                    if (value.indexOf(',') > -1) {
                        value = value.replace(",", ";");
                        changed = true;
                    }
                } else if (name.equalsIgnoreCase("DBEncoding")) {
                    String charsetName = value;
                    // A leading "*" is removed only for the charset check. For example, "*UTF-8"
                    // is checked as "UTF-8" but stored with the asterisk.
                    if (charsetName != null && charsetName.startsWith("*"))
                        charsetName = charsetName.substring(1);
                    if (charsetName != null && charsetName.length() > 0) { 
                        if (!Util.isValidCharset(charsetName)) {
                            MessageDialog.showMessage(bundle, "Invalid_charset_entered", 0);
                            this.propsGrid.selectCell(cnt, 1);
                            this.propsGrid.scrollToCell(cnt, 1);
                            return;
                        }
                    } 
                    // DBEncoding, and AppServerAuthCharSet below, always set changed when they
                    // have a row, even if their value is unchanged.
                    changed = true;
                } else if (name.equalsIgnoreCase("AppServerAuthCharSet")) {
                    String charsetName = value;
                    if (charsetName != null && charsetName.length() > 0) { 
                        if (!Util.isValidCharset(charsetName)) {
                            MessageDialog.showMessage(bundle, "Invalid_charset_entered", 0);
                            this.propsGrid.selectCell(cnt, 1);
                            this.propsGrid.scrollToCell(cnt, 1);
                            return;
                        }
                    } 
                    changed = true;
                } else if (name.equalsIgnoreCase("DBSchemaPropPath")) {
                    if (value != null && value.length() > 0) { 
                        // The path is checked with java.io.File, so a relative path resolves
                        // against the working directory of this process.
                        if (!(new File(value)).exists()) { 
                            MessageDialog.showMessage(bundle, "File_not_found", 0);
                            this.propsGrid.selectCell(cnt, 1);
                            this.propsGrid.scrollToCell(cnt, 1);
                            return;
                        }
                    }
                } else if (name.equalsIgnoreCase("PasswordHash")) {
                    if (value != null && value.length() > 0) {
                        // The hash name is upper-cased before the check and before it is stored.
                        // For example, "sha-256" is checked and written as "SHA-256".
                        value = value.toUpperCase();
                        boolean error = false;
                        try {
                            // Only the lookup of the algorithm matters: any exception, including
                            // one that is not a NoSuchAlgorithmException, rejects the name.
                            MessageDigest.getInstance(value);
                        } catch (NoSuchAlgorithmException exception) {
                            error = true;

                        } catch (Throwable t) {
                            error = true;
                        }
                        if (error) {
                            MessageDialog.showMessage(bundle, "Invalid_password_hash_entered", 0);
                            this.propsGrid.selectCell(cnt, 1);
                            this.propsGrid.scrollToCell(cnt, 1);
                            return;
                        }
                        // The comparison ignores case, since the value was upper-cased above and
                        // the stored hash name may be in lower case.
                        if (!originalPasswordHash.equalsIgnoreCase(value))
                            requestComfirm = true;
                    } else {
                        //if null - default equals MD5
                        if (!originalPasswordHash.equals("MD5"))
                            requestComfirm = true;
                    }
                    if (requestComfirm) {
                        // When showQuestion returns 2, the hash cell is set back to the recorded
                        // name through the grid model and save stops. Values written before this
                        // point stay on the object.
                        if (MessageDialog.showQuestion(bundle, "Password_hashing_changed_prompt") == 2) {
                            this.propsGrid.selectCell(cnt, 1);
                            this.propsGrid.scrollToCell(cnt, 1);
                            this.propsGrid.getDataModel().setCellValue(originalPasswordHash, cnt, 1);
                            return;
                        }
                    }
                } else {
                    // Every other domain property is treated as a flag: only "true" or "false" in
                    // any case, or an empty value, is accepted.
                    if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false") || value == null || value.length() == 0) {
                    } else {
                        MessageDialog.showMessage(bundle, "Invalid_data_entered", 0);
                        this.propsGrid.selectCell(cnt, 1);
                        this.propsGrid.scrollToCell(cnt, 1);
                        return;
                    }
                }
                
                // Items are sorted by name, so PasswordHash is handled before PasswordSalting. If
                // the hash change already asked for confirmation, the salting prompt is skipped.
                if (name.equalsIgnoreCase("PasswordSalting")) {
                    boolean passwordSalting = value.equalsIgnoreCase("true");
                    if (!requestComfirm && passwordSalting != originalPasswordSalting) {
                        if (MessageDialog.showQuestion(bundle, "Password_salting_changed_prompt") == 2) {
                            // The cell is reset to the text form of the recorded salting flag
                            // before save stops.
                            String encodeValue = originalPasswordSalting ? "true" : "false";
                            this.propsGrid.selectCell(cnt, 1);
                            this.propsGrid.scrollToCell(cnt, 1);
                            this.propsGrid.getDataModel().setCellValue(encodeValue, cnt, 1);
                            return;
                        }
                    }
                }
                    
                // Removing first and adding only a non-empty value means a value cleared to empty
                // deletes the property instead of storing "".
                domainObject.remove(name);
                if (value.length() > 0)
                    domainObject.put(name, value);
            } else {
                String s1 = (String)configObject.getAttributes().get(name);
                if ((s1==null && value.length()!=0) || (s1!=null && !s1.equalsIgnoreCase(value)))
                    changed = true;
                else {
                    //validate the values & ensure consistency
                    if (name.equalsIgnoreCase("SUConfigLogonPassword")) {
                        if (value != null && value.length() > 0) {
                        } 
                    } else {
                        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false") || value == null || value.length() == 0) {
                        } else {
                            MessageDialog.showMessage(bundle, "Invalid_data_entered", 0);
                            this.propsGrid.selectCell(cnt, 1);
                            this.propsGrid.scrollToCell(cnt, 1);
                            return;
                        }
                    }
                }
                    
                // Same remove-then-put rule for the config attribute map: an empty value deletes
                // the key.
                configObject.getAttributes().remove(name);
                if (value.length() > 0)
                    configObject.getAttributes().put(name, value);
            }
        }
        
        //removed deleted items
        for (int cnt = 0; cnt < properties.length; cnt++) {
            name = properties[cnt][0];
            if (this.domainObject != null) {
                String s1 = (String)domainObject.get(name);
                if (!isNameInUse(name, -1) && s1 != null && s1.length() != 0) {
                    domainObject.remove(name);
                    changed = true;
                }
            } else {
                String s1 = (String)configObject.getAttributes().get(name);
                if (!isNameInUse(name, -1) && s1 != null && s1.length() != 0) {
                    configObject.getAttributes().remove(name);
                    changed = true;
                }
            }
                
        }
        
        // Reads the hash and salting flag back from the DomainObject after all writes and
        // removals, so what it compares is the result of this save.
        if (this.domainObject != null) {
            //check if password hash has changed
            String passwordHash = domainObject.getPasswordHash(); 
            if (!originalPasswordHash.equalsIgnoreCase(passwordHash)) {
                this.securityChanged = true;
            }
            
            //check if password salting has changed
            boolean passwordSalting = domainObject.getPasswordSalting();
            if (originalPasswordSalting != passwordSalting) {
                this.securityChanged = true;
            }
        }
        
        // Reached only when every item passed; this completes save and closes the dialog.
        result = 1;
        dispose();
    }

    /**
     * 201 is WindowEvent.WINDOW_CLOSING. Closing the window therefore behaves like cancel and
     * writes nothing.
     */
    @Override
    public void processWindowEvent(WindowEvent windowEvent) {
        super.processWindowEvent(windowEvent);
        if (windowEvent.getID() == 201) {
            result = 0;
            dispose();
        }
    }

    /**
     * The target objects are not touched. Edits exist only in items, and those are lost with the
     * dialog.
     */
    public void cancel(ActionEvent actionEvent) {
        result = 0;
        dispose();
    }
    
    /**
     * Only repaints. The grid asks the model for the row count and cell values again, so changes
     * made to items become visible without reloading.
     */
    public void refreshGrid() {
        propsGrid.repaint();
    }

       
    /**
     * Static accessor that the inner grid model uses to reach the items list of its enclosing
     * dialog.
     */
    public static List getItems(AdvPropertiesDialog dialog) {
        return dialog.items;
    }    
    public static GridColHeaderInfo[] getColumnHeaders() {
        return columnHeaders;
    }    
    /**
     * Lets the grid model choose between domain and config rules: a non-null result means domain
     * mode.
     */
    public static com.selsaza.psnext.domainconfig.DomainObject getDomainObject(AdvPropertiesDialog dialog) {
        return dialog.domainObject;
    }    

    
////////////////////////////////////////////////////////////////////////////
// GridDataModel, which holds the columns data.
////////////////////////////////////////////////////////////////////////////
    class PropsGridModel implements GridDataModel {

// Constructors -------------------------------------------------------------

        public PropsGridModel() {}

// Implementations of exported GridDataModel methods ------------------------

        /**
         *  Returns the number of rows in this Grid, including the empty row for a new entry.
         */
        public int getNumRows() {
            // Always one more row than there are items, so the last row is an empty row for a new
            // entry. For example, 3 items give 4 rows and no items give 1.
            int count = 1;
            if (AdvPropertiesDialog.getItems(AdvPropertiesDialog.this) != null && 
                !AdvPropertiesDialog.getItems(AdvPropertiesDialog.this).isEmpty())
                count = AdvPropertiesDialog.getItems(AdvPropertiesDialog.this).size() + 1;
            return count;
        }

        /**
         *  Returns the number of columns in this Grid.
         */
        public int getNumColumns() {
            return 2;
        }

        public boolean clear(int row, int column) {
            // Returning false stops drag-and-drop from clearing cells, so rows can only be removed
            // by blanking their name.
            return false; //disable clear from drag/drop operation
        }
        
        public boolean isCellEditable(int row, int column) {
            // The name column can always be edited. The value column can be edited only on rows
            // that already have an item, so on the empty last row a name must come first; with 2
            // items, cell (2,1) cannot be edited.
            if (column == 0 || AdvPropertiesDialog.getItems(AdvPropertiesDialog.this).size() > row)
                return true;
            else
                return false;
        }

        /**
         *  Row header values are not used in this implementation
         */
        public Object getRowHeaderValue(int i) {
            return "";
        }

        public Object getColumnHeaderValue(int column) {
            // Column indexes outside 0 and 1 give an empty header, and null help below.
            Object retval = "";
            if (column >= 0 && column < getNumColumns()) 
                retval = AdvPropertiesDialog.getColumnHeaders()[column].text;
            
            return retval;
        }
        
        public HelpInfo getColumnHeaderHelpInfo(int column) {
            HelpInfo retval = null;
            if (column >= 0 && column < getNumColumns()) 
                retval = new HelpInfo( AdvPropertiesDialog.getColumnHeaders()[column]);
            return retval;
        }
    
        /**
         *  Retrieves the value for the given position (in columns and rows),
         *  or an empty string if no value exists.
         */
        public Object getCellValue(int row, int column) {
            // Rows past the end of items, which is the empty entry row, show "" in both columns.
            if (row < AdvPropertiesDialog.getItems(AdvPropertiesDialog.this).size()) {
               
               AdvPropItem item = (AdvPropItem)AdvPropertiesDialog.getItems(AdvPropertiesDialog.this).get(row);
               String name = item.name;
               String value = item.value;
               if (column == 0) {
                   return name;
               } else if (column == 1) {
                   if (value == null)
                       return "";
                   else
                       return value;
               }
               
           }
           return "";
       }

        /**
         *  Validates the given value and stores it at the given position (in columns and rows).
         *  Returns false if the value is rejected.
         */
        public boolean setCellValue(Object value, int row, int column) {
            
           // Name cells: the entered text is trimmed, and a blank name removes the row. Otherwise
           // the name must be known to DomainObject.validAdvPropName in domain mode or to
           // DomainConfigObject.findKey in config mode; the name those return is what gets stored.
           // Values that are not Strings change nothing but still return true.
           if (column == 0) {
                if (value instanceof String) {
                    String name = (String)value;
                    name = name.trim();
                    
                    if (name.length() > 0) {
                        String validName = null;
                        if (AdvPropertiesDialog.getDomainObject(AdvPropertiesDialog.this) != null) {
                            validName = DomainObject.validAdvPropName(name);
                        } else {
                            validName = DomainConfigObject.findKey(name);
                        }
                        if (validName == null) {
                            MessageDialog.showMessage(bundle, "Invalid_prop_name", 0);
                            return false;
                        } else {
                            // The duplicate check uses the name as typed, ignoring case and
                            // skipping the row being edited, so renaming a row to a different case
                            // of its own name is allowed.
                            if (isNameInUse(name, row)) {
                                MessageDialog.showMessage(bundle, "Prop_name_in_use", 0);
                                return false;
                            } 
                        } 
                        
                        if (row < AdvPropertiesDialog.getItems(AdvPropertiesDialog.this).size()) {
                           AdvPropItem item = (AdvPropItem)AdvPropertiesDialog.getItems(AdvPropertiesDialog.this).get(row);
                           // Renaming keeps the row position and its value; the list is not sorted
                           // again until loadItems runs.
                           item.name = validName;
                        } else {
                            // A name typed on the empty row appends an item with an empty value,
                            // which adds a new empty row below it. The exposed flag comes from
                            // DomainObject.isAdvPropExposed in both modes.
                            AdvPropertiesDialog.getItems(AdvPropertiesDialog.this).add(
                                    new AdvPropItem(validName, "", DomainObject.isAdvPropExposed(validName)));
                            refreshGrid();    
                        }
                    } else {
                        // An empty name removes the row; the extra empty row has no item, so
                        // nothing is removed there.
                        if (row < AdvPropertiesDialog.getItems(AdvPropertiesDialog.this).size())
                            AdvPropertiesDialog.getItems(AdvPropertiesDialog.this).remove(row);
                        refreshGrid();
                    }
                }                
            } else if  (column == 1) {
                
                // Rows here always have an item, because isCellEditable refuses the value column
                // on the empty row.
                AdvPropItem item = (AdvPropItem)AdvPropertiesDialog.getItems(AdvPropertiesDialog.this).get(row);
                String name = item.name;
                
                if (value instanceof String) {
                    String text = (String)value;
                    
                    // These checks follow the ones in save for the same names, with two
                    // differences: hash names are checked as typed and are upper-cased only in
                    // save, and commas in AuthorizedLoginIDs are refused here instead of being
                    // replaced.
                    if (AdvPropertiesDialog.getDomainObject(AdvPropertiesDialog.this) != null) {
                        if (name.equalsIgnoreCase("AuthenticateWithLocalAppServerPort") ||
                            name.equalsIgnoreCase("ForcedHttpsLoginPort")) {
                            if (text != null && text.length() > 0) { 
                                boolean error = false;
                                try {
                                    int port = Integer.parseInt(text);
                                    if (port < 1)
                                        error = true;
                                } catch (NumberFormatException exc) {
                                    error = true;
                                }
                                if (error) {
                                    MessageDialog.showMessage(bundle, "Invalid_port_entered", 0);
                                    return false;
                                }
                            }
                        } else if (name.equalsIgnoreCase("WebStartOverrideURLForAlias")) {
                            if (text != null && text.length() > 0) { 
                                if (!Util.isValidUrl(text)) {
                                    MessageDialog.showMessage(bundle, "Invalid_url_entered", 0);
                                    return false;
                                }
                            }
                        } else if (name.equalsIgnoreCase("AuthenticateWithLocalAppServerClientProtocol")) {
                            if (text != null && text.length() > 0) { 
                                if (text.matches("http|https|all") == false) {
                                    MessageDialog.showMessage(bundle, "Invalid_protocol_entered", 0);
                                    return false;
                                }
                            }
                        } else if (name.equalsIgnoreCase("AuthorizedLoginIDs")) {
                            if (text != null && text.length() > 0 && text.indexOf(',') > -1) { 
                                MessageDialog.showMessage(bundle, "Invalid_loginids_entered", 0);
                                return false;
                            } 
                        } else if (name.equalsIgnoreCase("DBEncoding")) {
                            String charsetName = text;
                            
                            //remove * for check
                            if (charsetName != null && charsetName.startsWith("*"))
                                charsetName = charsetName.substring(1);
                            
                            if (charsetName != null && charsetName.length() > 0) { 
                                if (!Util.isValidCharset(charsetName)) {
                                    MessageDialog.showMessage(bundle, "Invalid_charset_entered", 0);
                                    return false;
                                }
                            } 
                        } else if (name.equalsIgnoreCase("AppServerAuthCharSet")) {
                            String charsetName = text;
                            if (charsetName != null && charsetName.length() > 0) { 
                                if (!Util.isValidCharset(charsetName)) {
                                    MessageDialog.showMessage(bundle, "Invalid_charset_entered", 0);
                                    return false;
                                }
                            } 
                        } else if (name.equalsIgnoreCase("PasswordHash")) {
                            if (text != null && text.length() > 0) { 
                                boolean error = false;
                                try {
                                    // Any exception while looking up the algorithm rejects the
                                    // name, the same as in save.
                                    MessageDigest.getInstance(text);
                                } catch (NoSuchAlgorithmException exception) {
                                    error = true;

                                } catch (Throwable t) {
                                    error = true;
                                }
                                if (error) {
                                    MessageDialog.showMessage(bundle, "Invalid_password_hash_entered", 0);
                                    return false;
                                }
                            } 
                        } else {
                            if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false") || text == null || text.length() == 0) {
                            } else {
                                MessageDialog.showMessage(bundle, "Invalid_data_entered", 0);
                                return false;
                            }
                        }
                    } else {
                        if (name.equalsIgnoreCase("SUConfigLogonPassword")) {
                            if (text != null && text.length() > 0) {
                            } 
                        } else {
                            if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false") || text == null || text.length() == 0) {
                            } else {
                                MessageDialog.showMessage(bundle, "Invalid_data_entered", 0);
                                return false;
                            }
                        }
                    }
                    
                    // Stores the text untrimmed; save trims it before it compares, checks and
                    // writes it.
                    item.value = text;
                        
                }
           }
           return true;
        }
    }
    
////////////////////////////////////////////////////////////////////////////
// Properties grid: allows editing & drag'n'drop
////////////////////////////////////////////////////////////////////////////

   
   class PropsGrid extends PopupMenuGrid {

        /**
         * The renderer and the editable combo editor are used only for the name column. The combo
         * model holds the names offered for selection.
         */
        private GridCellComboBoxRenderer valueRenderer;
        private DefaultComboBoxModel comboModel;
        private GridCellComboBoxEditor comboEditor;
        
// Constructors -------------------------------------------------------------

        /**
         *  Constructor using a {@link GridDataModel GridDataModel}.
         */
        public PropsGrid( GridDataModel dataModel, String[][] properties )
        {
            // Fills the combo model with a blank " " entry first, then the exposed names (index 1
            // equal to "1") in table order. Since the dialog sorted the table, these are
            // alphabetical. The editor stays editable, so names not in the list can still be typed
            // and are then checked by setCellValue.
            super(dataModel, null, null );
            
            if (comboEditor == null) {
                comboModel = new DefaultComboBoxModel();
                comboEditor = new GridCellComboBoxEditor(comboModel);
                comboEditor.setEditable(true);
            }
            valueRenderer = new GridCellComboBoxRenderer();
            
            comboModel.removeAllElements();
            comboModel.addElement(" ");
                
            for (int i = 0; i < properties.length; i++) {
                String name = properties[i][0];
                //exposed only
                if (properties[i][1].equals("1"))
                    comboModel.addElement(name);
            }
        }

// Overridden grid methods --------------------------------------------------

        /**
         *  Returns a special renderer for combo box model.
         */
        public GridCellRenderer getCellRenderer(int row, int col, Object value) {
            // The combo renderer and editor apply only to column 0. Value cells use the default
            // ones of the base grid.
            if (col == 0) {
                return valueRenderer;
            } else           
                return super.getCellRenderer(row, col, value);
        }
        
        /**
         *  Returns a special editor for combo box model.
         */
        public GridCellEditor getCellEditor(int row, int col, Object value) {
            if (col == 0) {
                return this.comboEditor;
            } else
                return super.getCellEditor(row, col, value);
        }
        
        @Override
        public void configureRenderer(int row, int col, GridCellRendererInfo cellInfo) {
            super.configureRenderer(row, col, cellInfo);
            // Negative row or column indexes are header cells and keep the base styling.
            // Unselected name cells get the light RGB(220, 225, 240) background, which sets them
            // apart from the value column.
            if (row <= -1 && col <= -1) {
                //don't do anything...hidden remove rows, cols indicator 
            } else if (row <= -1) {
            } else if (col <= -1) {
            } else if (col == 0 && !cellInfo.isSelected()) {
                cellInfo.setBackground(new Color(220, 225, 240));
            }
        }
        
    }
   
}
