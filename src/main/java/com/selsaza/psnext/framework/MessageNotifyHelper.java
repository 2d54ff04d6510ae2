package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.util.ExtIterator;

/**
 * Decides whether a change message concerns a view: the views filter and style their rows by fields, and a
 * message that changes field values needs a refresh only when the view uses one of the sandbox's fields.
 */
public final class MessageNotifyHelper {

    private MessageNotifyHelper() {
    }

    /**
     * True when the view (given as the FieldUser telling which fields it uses) uses a field of the sandbox, so
     * that the change announced by the message may alter what it shows. A view that does not say which fields
     * it uses is always concerned.
     */
    public static boolean affectsFields(Sandbox sandbox, Object fieldUser, int message) {
        if (!(fieldUser instanceof FieldUser) || sandbox == null)
            return true;
        FieldUser user = (FieldUser) fieldUser;
        for (ExtIterator providers = sandbox.getFieldListProviders(); providers.hasNext();) {
            Object provider = providers.next();
            if (!(provider instanceof FieldListProvider))
                continue;
            for (ExtIterator fields = ((FieldListProvider) provider).getFields(); fields != null && fields.hasNext();) {
                Object field = fields.next();
                if (field instanceof Field && user.acceptsField((Field) field))
                    return true;
            }
        }
        return false;
    }

    public static boolean isFieldAffected(Sandbox sandbox, Object fieldUser, int message) {
        return affectsFields(sandbox, fieldUser, message);
    }

    public static boolean isRelevant(Sandbox sandbox, Object fieldUser, int message) {
        return affectsFields(sandbox, fieldUser, message);
    }

    public static boolean needsRefresh(Sandbox sandbox, Object fieldUser, int message) {
        return affectsFields(sandbox, fieldUser, message);
    }

    public static boolean isRefreshNeeded(Sandbox sandbox, Object fieldUser, int message) {
        return affectsFields(sandbox, fieldUser, message);
    }

    public static boolean isAffected(Sandbox sandbox, Object fieldUser, int message) {
        return affectsFields(sandbox, fieldUser, message);
    }
}
