package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.Tokenizer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * Per-user email settings: three addresses, a flag for each saying whether it is used, and a list
 * of batch notification selections.
 */
public class GlobalUserEmailOptions
    extends UserOptionItem implements Externalizable {
    public static final long serialVersionUID = -4520605335343301470L;

    private boolean useEmail1 = true;
    private boolean useEmail2 = true;
    private boolean useEmail3 = true;
    private Vector batchSelections;
    /**
     * Being transient, this flag is not part of the externalized form.
     */
    public transient boolean dirty = false;
    private String email1;
    private String email2;
    private String email3;
    private long timestamp;

    public GlobalUserEmailOptions() {
    }

    @Override
    public UserOptionsDialogPlugin getDialogPlugin() {
        return new GlobalUserEmailOptionDialogPlugin(this);
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean value) {
        dirty = value;
    }

    /**
     * Construct from an encoded string. Strings shorter than 5 characters
     * yield the default settings.
     */
    public GlobalUserEmailOptions(String encoded) {
        // The expected form is three flag characters, a space, and then space-separated pairs of
        // enable flag and mode, for example "110 1 2 0 -1".
        if ((encoded != null) && (encoded.length() >= 5)) {
            useEmail1 = (encoded.charAt(0) == '1');
            useEmail2 = (encoded.charAt(1) == '1');
            useEmail3 = (encoded.charAt(2) == '1');
            //skip the space between subfields
            String selectionString = encoded.substring(4);
            batchSelections = new Vector();
            String[] subfields = Tokenizer.split(' ', selectionString);
            //subfields come in pairs: enable flag, then mode
            for (int j = 0, i = 0; j < subfields.length; j += 2) {
                boolean enable = (subfields[j].charAt(0) == '1');
                int mode = Integer.parseInt(subfields[j + 1]);
                BatchEmailSelection b = new BatchEmailSelection(enable, mode);
                batchSelections.add(i++, b);
            } //end for
        } else {
            //Replace empty string or invalid string with total default!
            this.setUseEmail1(true);
            this.setUseEmail2(true);
            this.setUseEmail3(true);
            this.setBatchSelections(defaultBatchSelections());
        }
    } //end constructor from string

    //////////////////////////////////////////////////
    //  Externalizable interface methods
    //////////////////////////////////////////////////
    @Override
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException {
        in.readInt(); // object 'version'
        useEmail1 = in.readBoolean();
        useEmail2 = in.readBoolean();
        useEmail3 = in.readBoolean();
        batchSelections = (Vector) in.readObject();
        email1 = (String) in.readObject();
        email2 = (String) in.readObject();
        email3 = (String) in.readObject();
        timestamp = in.readLong();
    } //end readExternal

    @Override
    public void writeExternal(ObjectOutput out)
        throws IOException {
        // Any change to this order or to the field types must be matched in readExternal.
        out.writeInt(0); // object 'version'
        out.writeBoolean(useEmail1);
        out.writeBoolean(useEmail2);
        out.writeBoolean(useEmail3);
        out.writeObject(batchSelections);
        out.writeObject(email1);
        out.writeObject(email2);
        out.writeObject(email3);
        out.writeLong(timestamp);
    } //end writeExternal

    //////////////////////////////////////////////////
    //  Accessor methods
    //////////////////////////////////////////////////

    public boolean isUseEmail1() {
        return useEmail1;
    }

    public boolean isUseEmail2() {
        return useEmail2;
    }

    public boolean isUseEmail3() {
        return useEmail3;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getEmail1() {
        return email1;
    }

    public String getEmail2() {
        return email2;
    }

    public String getEmail3() {
        return email3;
    }

    public void setEmail1(String email1) {
        this.email1 = email1;
    }

    public void setEmail2(String email2) {
        this.email2 = email2;
    }

    public void setEmail3(String email3) {
        this.email3 = email3;
    }

    public void setUseEmail1(boolean useEmail1) {
        this.useEmail1 = useEmail1;
    }

    public void setUseEmail2(boolean useEmail2) {
        this.useEmail2 = useEmail2;
    }

    public void setUseEmail3(boolean useEmail3) {
        this.useEmail3 = useEmail3;
    }

    /**
     * Encodes the three use flags followed by the batch selections,
     * separated by spaces, for storage as a string.
     */
    public String encode() {
        String s = "" +
            (useEmail1 ? '1' : '0') +
            (useEmail2 ? '1' : '0') +
            (useEmail3 ? '1' : '0');
        if (batchSelections != null) {
            for (int i = 0; i < batchSelections.size(); i++) {
                BatchEmailSelection b = (BatchEmailSelection) batchSelections.get(i);
                //separate elements with an internal space chars so that, at decode,
                //we can tokenize the array again, and happily rebuild the vector
                s += " " + b.asString();
            } //end for i (over batch selections)
        } //end if batchSelections are valid
        return s;
    } //end encode

    /**
     * Return one of email1, email2 or email3.
     *
     * @param useGlobalEmailSettings if true, then ignores user-setteable settings
     *                               useEmail1, useEmail2 and useEmail3.
     *                               Otherwise, uses these settings to determine which email to return.
     * @return the first email whose "use" setting applies, without checking whether it is empty;
     *         empty string if none applies
     */
    public String pickEmail(boolean useGlobalEmailSettings) {
        // With global settings on, this always returns email1, even when it is null.
        String emailName = "";
        if ((useGlobalEmailSettings == true) || (isUseEmail1())) {
            emailName = email1;
        } else if ((useGlobalEmailSettings == true) || (isUseEmail2())) {
            emailName = email2;
        } else if ((useGlobalEmailSettings == true) || (isUseEmail3())) {
            emailName = email3;
        } //end first test if condition to decide which email is returned
        return emailName;
    } //end pickEmail

    /**
     * Pick an EXISTING email of email1 or email2 or email3, from among
     * the *selected* emails; empty string if none available.
     *
     * @param useGlobalEmailSettings if true, then ignores user-setteable settings
     *                               useEmail1, useEmail2 and useEmail3.
     *                               Otherwise, obeys the checkmarks to determine which email to return.
     * @return emailName is empty if *no* selected existing email
     *         Otherwise, value is email1 or if email1 is empty, then email2,
     *         or if email2 is empty, then email3
     */
    public String pickAvailableEmail(boolean useGlobalEmailSettings) {

        String emailName = "";

        // The first selected address that is non-empty wins, in the order email1, email2, email3.
        if (
            ((useGlobalEmailSettings == true) || (isUseEmail1()))
                && (email1 != null) && (email1.length() > 0)) {
            emailName = email1;
        } else if (
            ((useGlobalEmailSettings == true) || (isUseEmail2()))
                && (email2 != null) && email2.length() > 0) {
            emailName = email2;
        } else if (
            ((useGlobalEmailSettings == true) || (isUseEmail3()))
                && (email3 != null) && email3.length() > 0) {
            emailName = email3;
        }
        return emailName;
    } //end pickAvailableEmail() which also checks for existence

    /**
     * The address to send to once the user's choices are merged with the corporate override:
     * with override set the user's checkmarks are ignored (see pickAvailableEmail).
     */
    public String merge(boolean override) {
        return pickAvailableEmail(override);
    }

    /**
     * Returns true if there is *some* selected AND existing email address.
     *
     * @param useGlobalEmailSettings if true, then ignores user-setteable settings
     *                               useEmail1, useEmail2 and useEmail3.
     *                               Otherwise, obeys the checkmarks.
     */
    public boolean hasAvailableEmail(boolean useGlobalEmailSettings) {
        if (
            (useGlobalEmailSettings == true) || (isUseEmail1())) {

            if ((email1 != null) && (email1.length() > 0)) {
                return true;
            }
        }
        if (
            (useGlobalEmailSettings == true) || (isUseEmail2())) {

            if ((email2 != null) && (email2.length() > 0)) {
                return true;
            }
        }
        if (
            (useGlobalEmailSettings == true) || (isUseEmail3())) {

            if ((email3 != null) && (email3.length() > 0)) {
                return true;
            }
        }
        return false;
    } //end hasAvailableEmail

    /**
     * Pick an ARRAY of EXISTING emails from among
     * the *selected* emails.
     *
     * @param useGlobalEmailSettings if true, then ignores user-setteable settings
     *                               useEmail1, useEmail2 and useEmail3.
     *                               Otherwise, obeys the checkmarks to determine which emails to return.
     * @return String[] array of existing information
     */
    public String[] getEnabledEmails(boolean useGlobalEmailSettings) {
        int numEmails = 0;
        if (((useGlobalEmailSettings == true) || (isUseEmail1()))
            && (email1 != null) && (email1.length() > 0)) {
            numEmails++;
        }
        if (((useGlobalEmailSettings == true) || (isUseEmail2()))
            && (email2 != null) && (email2.length() > 0)) {
            numEmails++;
        }

        if (((useGlobalEmailSettings == true) || (isUseEmail3()))
            && (email3 != null) && (email3.length() > 0)) {
            numEmails++;
        }
        String returnValue[] = new String[numEmails];
        int n = 0;
        if (
            ((useGlobalEmailSettings == true) || (isUseEmail1()))
                && (email1 != null) && (email1.length() > 0)) {
            returnValue[n++] = email1;
        }
        if (
            ((useGlobalEmailSettings == true) || (isUseEmail2()))
                && (email2 != null) && (email2.length() > 0)) {
            returnValue[n++] = email2;
        }
        if (
            ((useGlobalEmailSettings == true) || (isUseEmail3()))
                && (email3 != null) && email3.length() > 0) {
            returnValue[n++] = email3;

        }
        return returnValue;
    } //end getEnabledEmails

    /**
     * A null list is replaced with the defaults and kept, unlike getBatchSelection, which returns
     * null in that case.
     */
    public Vector getBatchSelections() {
        if (batchSelections == null) {
            batchSelections = defaultBatchSelections();
        }
        return batchSelections;
    } //end getBatchSelections

    public void setBatchSelections(Vector batchSelections) {
        this.batchSelections = batchSelections;
    } //end setBatchSelections

    /**
     * Accessed by gui, to get particular selection, to set checks, and record number of work days
     */
    public BatchEmailSelection getBatchSelection(int index) {
        // This returns null both when there is no list and when the index is too large, and a
        // negative index makes Vector throw.
        if (batchSelections == null || index >= batchSelections.size()) {
            return null;
        } else {
            return (BatchEmailSelection) batchSelections.get(index);
        }
    }

    public static GlobalUserEmailOptions createDefault() {
        GlobalUserEmailOptions o = new GlobalUserEmailOptions();
        o.setBatchSelections(defaultBatchSelections());
        return o;
    } //end static createDefault

    /**
     * Returns a Vector of defaults, for use if no stored value is present.
     */
    public static Vector defaultBatchSelections() {
        Vector selections = new Vector();
        selections.add(0, new BatchEmailSelection(true, 2));
        selections.add(1, new BatchEmailSelection(true, -1));
        selections.add(2, new BatchEmailSelection(true, 2));
        selections.add(3, new BatchEmailSelection(true, -1));
        return selections;
    } //end static defaultBatchSelections


} //end class
