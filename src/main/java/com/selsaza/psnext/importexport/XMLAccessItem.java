package com.selsaza.psnext.importexport;

import com.selsaza.psnext.util.JTriStateCheckBox;

/**
 * XMLAccessItem
 */
public class XMLAccessItem {
    /**
     * Name.
     */
    public String name;

    /**
     * Description.
     */
    public String description;

    /**
     * Hidden access item (yes or no).
     */
    public boolean hidden;

    /**
     * Mnemonic.
     */
    public char mnemonic = ' ';

    /**
     * MnemonicIndex.
     */
    public int mnemonicIndex = -1;

    /**
     * Type of access item.
     */
    public int type;

    /**
     * order of the item.
     */
    public int order;

    /**
     * Depth of the item.
     */
    public int depth;

    /**
     * Label of data columns (<code>null</code> for no data).
     */
    public String[] columns;

    /**
     * Label of data values (<code>null</code> for no data).
     */
    public String[] values;

    /**
     * The CheckBox associated with this item
     */
    public JTriStateCheckBox checkBox;

    /**
     * Access rights for users.
     */
    public int rights;

    /**
     * Default rights.
     */
    public int defaultRights;

    /**
     * Hint text message
     */
    public String hint;

    /**
     * Initialize the item without input data.
     * 
     * @param name name of the access item
     * @param description descrtiption for the access item
     * @param type type of access item
     * @param depth depth
     * @param order order of the item
     * @param def default
     */
    public XMLAccessItem(String name, String description, int type, int depth, int order, int def) {
        this(name, description, type, depth, order, null, null, false, null, def, -1, null);
    }

    /**
     * Initialize the item without input data.
     * 
     * @param name name of the access item
     * @param description description of the access item
     * @param type type of access item
     * @param depth depth
     * @param order order of the item
     * @param def default
     * @param hint hint message text
     */
    public XMLAccessItem(String name, String description, int type, int depth, int order, int def, String hint) {
        this(name, description, type, depth, order, null, null, false, null, def, -1, hint);
    }

    /**
     * Initialize the item with input data.
     * 
     * @param name name of the access item
     * @param description description of the access item
     * @param type type of access item
     * @param depth depth
     * @param order order of the item
     * @param columns columns
     * @param values values
     * @param hidden hidden access item (yes or no)
     * @param checkBox checkbox
     * @param def default
     * @param def2 default rights
     * @param hint hint message text
     */
    public XMLAccessItem(String name, String description, int type, int depth, int order, String[] columns, String[] values, boolean hidden,
            JTriStateCheckBox checkBox, int def, int def2, String hint) {
        this.name = name;
        this.description = description;
        this.type = type;
        this.depth = depth;
        this.order = order;
        this.columns = columns;
        this.values = values;
        this.hidden = hidden;
        this.checkBox = checkBox;
        this.rights = def;
        this.defaultRights = def2;
        this.hint = hint;
        // an '&' in the name marks the mnemonic character
        int parsedMnemonic = name.indexOf('&');
        if (parsedMnemonic > -1) {
            this.name = name.substring(0, parsedMnemonic) + name.substring(parsedMnemonic + 1);
            // A trailing '&' leaves no character at that index, and charAt throws.
            mnemonic = this.name.charAt(parsedMnemonic);
            mnemonicIndex = parsedMnemonic;
        } else {
            // Without an '&' the mnemonic stays ' ' and the index stays -1.
            this.name = name;
        }
    }

}
