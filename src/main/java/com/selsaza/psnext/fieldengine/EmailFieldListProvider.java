package com.selsaza.psnext.fieldengine;

/**
 * The EmailFieldListProvider class provides the list of fields available for Email.
 * This class returns a list of fields available for use during the creation of expression
 * fields related to EmailFieldListProvider field sets.
 *
 *
 * @see com.selsaza.psnext.fieldengine.FieldListProvider
 */
public abstract class EmailFieldListProvider extends SampleFieldListProvider
{
    public static final long serialVersionUID = 2161974514342641527L;

    /**
     * Checks if provider supports field with given flags
     */
    @Override
    public boolean supportsField(int flags)
    {
        // Passes only when every set bit of flags lies within mask 0x29; e.g. 0x09 passes, 0x02
        // fails.
        boolean ans = ((flags & 0x29) == flags);

        return (ans);
    }
}
