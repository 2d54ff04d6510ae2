package com.selsaza.psnext.framework.customize;

import com.selsaza.psnext.api.clientevent.InvokeAPIEvent;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

/**
  * Base class for client commands.  Holds the arguments of the command being executed,
  *  which CommandReferenceField exposes as field values.
  */
public abstract class ClientCommand extends DefaultFieldListProvider
{
    public ClientCommand() {
        initialize(Util.getSandbox());
    }
    
    /**
      * Executes the command with a single data provider as argument.
      */
    public Object execute(final Sandbox sandbox, final ClientCommandProvider provider, final Object param, final FieldDataProvider dataProvider) throws ExtException {
        // The single provider is wrapped in a mutable list so all overloads share one path; the
        // runs-after branch may append to it.
        final List list = new ArrayList();
        list.add(dataProvider);
        return this.execute(sandbox, provider, param, list);
    }
    
    /**
      * Executes the command with the elements of the iterator as arguments.
      */
    public Object execute(final Sandbox sandbox, final ClientCommandProvider provider, final Object param, final ExtIterator iterator) throws ExtException {
        final ArrayList list = new ArrayList();
        // The iterator is reset first so elements already consumed by an earlier caller are still
        // collected; an empty iterator yields an empty argument list.
        iterator.reset();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        return this.execute(sandbox, provider, param, list);
    }

    /**
      * Common implementation for command execute methods.
      * Looks up a custom command event for this command; if none is registered, the provider
      *  executes the command directly.  Otherwise the API event replaces the command or runs
      *  before or after it.
      */
    public Object execute(final Sandbox sandbox, final ClientCommandProvider provider, final Object param, final List arguments) throws ExtException {
        Object result = null;
        CustomCommandEventInfo info = null;
        try {
            // Commands run while a custom command event is in progress are not customized again
            if (!(provider instanceof APICommand) && !StaticContainer.getInstance().inCustomCommand) {
                // A null info means no event is registered for this id, and the provider runs as
                // if uncustomized.
                info = sandbox.getCustomCommands().getCommands().findDuplicateEvent(this.getCommandId().longValue(), null);
            }
            // Arguments are stored before any event fires because CommandReferenceField reads them
            // from this field while the event runs; they remain set after execute returns.
            this.arguments = arguments;
            if (info == null) {
                result = provider.execute(sandbox, param);
            } else {
                try {
                    // The flag is shared through StaticContainer, so any command executed while it
                    // is set also bypasses customization.
                    StaticContainer.getInstance().inCustomCommand = true;
                    if (info.isFirstFlag()) {
                        // Handle the command via the API
                        BaseCommandStatus status = new BaseCommandStatus();
                        // Only the event decides the outcome here; the provider is handed to it
                        // but not run by this method, and if status.handled stays false the result
                        // is null.
                        APIClientEvent.fire(sandbox, new InvokeAPIEvent(sandbox, info, provider, param, status), info);
                        if (status.handled) {
                            result = status.result;
                        }
                    } else if (info.isSecondFlag()) {
                        APIClientEvent.fire(sandbox, new InvokeAPIEvent(sandbox, info), info);
                        result = provider.execute(sandbox, param);
                    } else if (info.isThirdFlag()) {
                        result = provider.execute(sandbox, param);
                        // The command may supply a default parameter for the API event
                        if ((result != null) && (result instanceof CommandCodeReturnAndAPIDefaultParam)) {
                            CommandCodeReturnAndAPIDefaultParam k = (CommandCodeReturnAndAPIDefaultParam)result;
                            arguments.add(k.apiDefaultParam);
                        }
                        APIClientEvent.fire(sandbox, new InvokeAPIEvent(sandbox, info), info);
                    }
                    // Views are refreshed and event 102 is fired only on customized runs, after
                    // the API event has had its effect.
                    Util.getSandbox().getViewManager().refresh();
                    Util.getSandbox().getEventManager().fireEvent(this, 102);
                } finally {
                    // Reset in finally so a failing event or command cannot leave customization
                    // switched off for later commands.
                    StaticContainer.getInstance().inCustomCommand = false;
                }
            }
            // A CommandCodeReturnAndAPIDefaultParam is unwrapped so callers get only returnValue;
            // any other result is returned unchanged.
            return (result == null) ? result : (result instanceof CommandCodeReturnAndAPIDefaultParam ? 
                    ((CommandCodeReturnAndAPIDefaultParam)result).returnValue : result);
        } catch (Throwable t) {
            // Every failure, including unchecked exceptions and errors, reaches the caller as an
            // ExtException.
            throw ExtException.wrap(t, "Error executing Command");
        }
    }

    /**
     * Used as the key for the custom command event lookup, so it must match the id the command is
     * registered under. A command overrides this or getCommandCode (the same id under its other
     * name); each answers with the other.
     */
    public Long getCommandId() {
        return getCommandCode();
    }

    /** The command's id (see getCommandId). */
    public Long getCommandCode() {
        return getCommandId();
    }
    
    /**
      * You have to name your command!
      */
    @Override
    public String toString() {
        return this.getCommandName();
    }
    
    public abstract String getCommandName();
    
    public boolean isEnabled() {
        return true;
    }
    
    public boolean isVisibleInMenu() {
        return true;
    }
    
    public boolean isVisibleInToolBar() {
        return true;
    }

    /**
     * Whether a user starts this command (from the menu or the tool bar); only such a command
     * may be replaced by a custom command event.
     */
    public boolean isInteractive() {
        return isVisibleInMenu() || isVisibleInToolBar();
    }

    /**
     * Whether the command only reads its arguments, so an event may run after it on the same
     * arguments. A command that changes them overrides this.
     */
    public boolean isReadOnly() {
        return true;
    }

    /**
     * Whether the command's changes go through the undo stack, so an event run before it can be
     * undone with it. A command that cannot be undone overrides this.
     */
    public boolean isUndoable() {
        return true;
    }
    
    public List arguments;
    
    public class CommandReferenceField extends ReferenceField
    {
        public CommandReferenceField(final Sandbox sandbox, final int id, final ResourceBundle bundle, final String s) {
            // Reference fields built here are read only and take their values from the enclosing
            // command's arguments.
            super(0, id, 16, bundle, s, null, new FieldReferenceData(sandbox), null);
        }
        
        @Override
        public boolean isReadOnly() {
            return true;
        }
        
        /**
          * Returns the argument at this field's index, or all arguments when the command has a single field.
          */
        @Override
        public Object getReference(final FieldSandbox fieldSandbox, final FieldDataProvider dataProvider) {
            // No arguments gives an empty iterator rather than null.
            if ((ClientCommand.this.arguments == null) || (ClientCommand.this.arguments.isEmpty())) {
                return new ExtIteratorAdapter();
            }
            // The field index selects the argument, so the argument list must hold at least as
            // many entries as the index requires, or get throws.
            final Object value = ClientCommand.this.arguments.get(this.getFieldId());
            if (value instanceof List) {
                return ((List)value).iterator();
            }
            // With several fields each field exposes its own argument; with one field the whole
            // argument list is exposed as an iterator.
            if (ClientCommand.this.getFieldCount() > 1) {
                return value;
            }
            if (ClientCommand.this.getFieldCount() == 1) {
                return ClientCommand.this.arguments.iterator();
            }
            return new ExtIteratorAdapter();
        }
        
        @Override
        public ExtIterator getReferenceCandidates(final FieldSandbox fieldSandbox) {
            return new ExtIteratorAdapter();
        }

        /** The reference runs over the command's arguments (an iterator), so it is a loop. */
        @Override
        public boolean isLoop() {
            return true;
        }
    }

    /**
      * Marks a command provider whose commands are executed without looking up
      *  custom command events.
      */
    public static interface APICommand {
    }
    
    /**
      * Outcome of a command handled through the API.
      */
    public static class BaseCommandStatus
    {
        public boolean handled;
        public Object result;
        
        public BaseCommandStatus() {
            this.handled = false;
            this.result = null;
        }
    }

    /**
      * Command result carrying both the value to return and a default parameter for the API event.
      */
    public static class CommandCodeReturnAndAPIDefaultParam
    {
        public Object returnValue;
        public Object apiDefaultParam;

        public CommandCodeReturnAndAPIDefaultParam(Object returnValue, Object apiDefaultParam) {
            // The null assignments are overwritten at once; the fields end up holding the
            // constructor arguments.
            this.returnValue = null;
            this.apiDefaultParam = null;
            this.returnValue = returnValue;
            this.apiDefaultParam = apiDefaultParam;
        }
    }
    
    public static class ClientCommandException extends ExtException
    {
        public String message;
        public ClientCommandException(String message, final Throwable t) {
            super(t);
            this.message = message;
        }
    }
    
}
