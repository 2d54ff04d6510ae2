/*
 * Keeps the suppressed component flags in one long bit mask, where a set bit means suppressed.
 * getSuppressed and setSuppressed convert between the mask and a set of Long flags. getValueMap
 * names each listed flag through Client.getComponentName, and describe joins up to ten values for
 * display.
 */
package com.selsaza.psnext.framework.customize;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.SuppressableValues;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AvailableComponents implements SuppressableValues {
    /**
     * Only these flags appear in getSuppressed and getValueMap; any other bits in the mask are
     * kept but never reported.
     */
    private static final long[] flags = new long[]{1L, 4L, 8L, 16L, 32L, 64L, 512L, 1 << 17};
    private long bits;
    /**
     * Built on first use and transient, so it is rebuilt after deserialization; LinkedHashMap
     * keeps the order of the flags array.
     */
    private transient Map nameCache;

    @Override
    public HashSet getSuppressed() {
        HashSet set = new HashSet();

        for (int i = 0; i < flags.length; ++i) {
            // Example: bits 9 (1 plus 8) yields the set {1, 8}.
            if ((flags[i] & bits) != 0L) {
                set.add(flags[i]);
            }
        }

        return set;
    }

    @Override
    public Map getValueMap() {
        if (this.nameCache == null) {
            this.nameCache = new LinkedHashMap();

            for (int i = 0; i < flags.length; ++i) {
                this.nameCache.put(flags[i], Client.getComponentName(flags[i]));
            }
        }

        return this.nameCache;
    }

    // Rebuilds the suppressed bits from the available ones, folding bits 2 and 0x8000 into 4
    // and suppressing every bit not listed here.
    public void keepOnlyBaseComponents() {
        long keep = 0L;
        // comp holds the available bits. With bits 0 every listed bit is available, keep becomes
        // 131709, and bits ends as its complement, so every unlisted bit is suppressed. With bits
        // 6 (2 and 4 suppressed) and 32768 available, 4 is kept and becomes available again.
        long comp = ~this.bits;
        if ((comp & 1L) != 0L) {
            keep |= 1L;
        }

        if ((comp & 8L) != 0L) {
            keep |= 8L;
        }

        if ((comp & 4L) != 0L) {
            keep |= 4L;
        }

        if ((comp & 32768L) != 0L) {
            keep |= 4L;
        }

        if ((comp & 2L) != 0L) {
            keep |= 4L;
        }

        if ((comp & 16L) != 0L) {
            keep |= 16L;
        }

        if ((comp & 32L) != 0L) {
            keep |= 32L;
        }

        if ((comp & 131072L) != 0L) {
            keep |= 131072L;
        }

        if ((comp & 64L) != 0L) {
            keep |= 64L;
        }

        if ((comp & 512L) != 0L) {
            keep |= 512L;
        }

        this.bits = ~keep;
    }

    @Override
    public List getValueList() {
        return new ArrayList(this.getValueMap().values());
    }

    @Override
    public void setSuppressed(HashSet s) {
        // Values are ORed into a cleared mask, so a null or empty set leaves nothing suppressed
        // and duplicates change nothing; every element must be a Long or the cast fails.
        this.bits = 0L;
        if (null != s) {
            for (Long value : (HashSet<Long>) s) {
                this.bits |= value;
            }
        }

    }

    public String describe() {
        StringBuffer desc = new StringBuffer();
        // At most ten values are joined, and "..." is added only when the iterator still has more
        // after the tenth.
        int count = 10;
        ExtIterator i = DefaultField.createValueIterator(this, null);
        i.reset();

        while (i.hasNext() && count > 0) {
            --count;
            if (desc.length() > 0) {
                desc.append(FieldListData.LIST_SEPARATOR);
            }

            desc.append(i.next().toString());
        }

        if (i.hasNext()) {
            desc.append("...");
        }

        return desc.toString();
    }

    public boolean isAvailable(long flag) {
        // A flag with several bits counts as available only when all of them are clear; 0 is
        // always available.
        return (this.bits & flag) == 0L;
    }

    public long getBits() {
        return this.bits;
    }

    public void setBits(long bits) {
        this.bits = bits;
    }
}
