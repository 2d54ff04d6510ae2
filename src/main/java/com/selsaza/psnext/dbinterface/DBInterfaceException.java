package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.util.ExtException;

/**
 * The purpose of this class is to associate a PersistentObject with an ExtException. The reason for doing this is
 * to ultimately have the object name appear in the GUI.
 */

public class DBInterfaceException extends ExtException
{
    /**
     * Must stay fixed for already serialized instances to remain readable.
     */
    public static final long serialVersionUID = -5584177472835800226L;

    public String objectDescription;
    public String objectClassName;

    private boolean warning;

    public DBInterfaceException(Throwable cause, PersistentObject object, String context, boolean warning)
    {
        super(cause, context);
        setObject(object);
        this.warning = warning;
    }

    /**
     * A null object leaves both fields as they were. If toString throws, the description is
     * cleared but the class name is kept.
     */
    public void setObject(PersistentObject pobject) {
        if(pobject != null) {
            try {
                objectDescription = pobject.toString();
                objectClassName = pobject.getClass().getName();
            } catch (Throwable t) {
                objectDescription = null;
            }
        }
    }

    public String getObjectDescription()
    {
        return objectDescription;
    }

    public DBInterfaceException(Throwable cause, String context)
    {
        this(cause, null, context, false);
    }

    public DBInterfaceException(Throwable cause, PersistentObject object, String context)
    {
        this(cause, object, context, false);
    }

    public boolean isWarning() {
        return warning;
    }

    /** @return the exception this one wraps (see {@link #getWrapped()}) */
    public Throwable getNestedException() {
        return getWrapped();
    }

    /**
     * An existing DBInterfaceException is reused: its object is replaced when one is given and the
     * context is put in front. Anything else gets wrapped in a new instance.
     */
    public static DBInterfaceException wrap(Throwable cause, PersistentObject object, String context) {
        DBInterfaceException ex;

        if(cause instanceof DBInterfaceException) {
            ex = (DBInterfaceException)cause;
            ((DBInterfaceException) cause).setObject(object);
            ((DBInterfaceException) cause).prependContext(context);
        } else
            ex = new DBInterfaceException(cause, object, context);

        return ex;
    }
}
