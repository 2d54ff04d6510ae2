package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.MessageNotifier;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.util.ExtException;
import unnamed.ApiEventListener;
import unnamed.CoreEventListener;
import unnamed.EmailListener;
import unnamed.EventDispatcher;
import unnamed.JobTriggerListener;
import unnamed.SandboxEvent;
import unnamed.WorkflowActionListener;

/**
 * The sandbox's message bus: the views of a sandbox register here and are told of the changes made to the
 * sandbox's objects. Its callers know it under several names (dispatcher, notifier, broadcaster, event queue ...),
 * which all fire the same notifications.
 */
public class SandboxMessenger extends MessageNotifier implements MessageListener {
    private static final long serialVersionUID = 1L;

    /** Message code of a notification that carries an event object rather than a code. */
    public static final int EVENT = 0;

    private final Sandbox sandbox;

    /** The handlers of the sandbox's trigger events (see fire(SandboxEvent)). */
    private final EventDispatcher coreListeners = new EventDispatcher();

    public SandboxMessenger(Sandbox sandbox) {
        this.sandbox = sandbox;
        coreListeners.add(CoreEventListener.class, new JobTriggerListener());
        coreListeners.add(CoreEventListener.class, new EmailListener());
        coreListeners.add(CoreEventListener.class, new ApiEventListener());
        coreListeners.add(CoreEventListener.class, new WorkflowActionListener());
    }

    public Sandbox getSandbox() {
        return sandbox;
    }

    /**
     * Tells the views that a project's contents changed (message 101, the one the planner views
     * refresh on), with the project as source.
     */
    public void projectChanged(Project project) {
        fire(project, 101);
    }

    @Override
    public void onMessage(Object source, int type) {
        fire(source, type);
    }

    public void addListener(MessageListener listener, int type) {
        addListener(listener);
    }

    public void addMessageListener(MessageListener listener) {
        addListener(listener);
    }

    public void broadcast(Object source, int type) {
        fire(source, type);
    }

    public void dispatch(Object source, int type) {
        fire(source, type);
    }

    public void dispatch(Object event) {
        fire(event, EVENT);
    }

    /** A sandbox trigger event (e.g. a workflow action) also reaches the core event listeners: see fire(SandboxEvent). */
    public void dispatch(SandboxEvent event) throws ExtException {
        fire(event);
    }

    public void dispatchEvent(Object event) {
        fire(event, EVENT);
    }

    public void fire(Object event) {
        fire(event, EVENT);
    }

    /**
     * Fires a sandbox trigger event (login/logout, project save/publish ...): the views are told as
     * for any event, then each core event listener (job triggers, e-mail, API events, workflow
     * actions) handles it; a listener's failure reaches the caller.
     */
    public void fire(SandboxEvent event) throws ExtException {
        fire(event, EVENT);
        coreListeners.fire(event);
    }

    public void fireChange(Object source, int type) {
        fire(source, type);
    }

    public void fireChanged(Object source, int type) {
        fire(source, type);
    }

    public void fireDockEvent(Object source, int type) {
        fire(source, type);
    }

    public void fireEvent(Object source, int type) {
        fire(source, type);
    }

    public void fireEvent(Object event) {
        fire(event, EVENT);
    }

    /** A sandbox trigger event also reaches the core event listeners: see fire(SandboxEvent). */
    public void fireEvent(SandboxEvent event) throws ExtException {
        fire(event);
    }

    public void fireMessage(Object source, int type) {
        fire(source, type);
    }

    public void fireNotification(Object source, int type) {
        fire(source, type);
    }

    public void fireSandboxEvent(Object event) {
        fire(event, EVENT);
    }

    /** A sandbox trigger event also reaches the core event listeners: see fire(SandboxEvent). */
    public void fireSandboxEvent(SandboxEvent event) throws ExtException {
        fire(event);
    }

    public void fireSetupStep(Object source, int type) {
        fire(source, type);
    }

    public void fireStateChange(Object source, int type) {
        fire(source, type);
    }

    public void fireUpdate(Object source, int type) {
        fire(source, type);
    }

    public void query(Object source, int type) {
        fire(source, type);
    }

    public void initialize() {
        fire(sandbox, EVENT);
    }

    /** Installs the status display for a view instance (its instance id): the listeners are told to refresh. */
    public void install(Object source, long instanceId) {
        fire(source, EVENT);
    }

    public void notifyChange(Object source, int type) {
        fire(source, type);
    }

    public void notifyChanged(Object source, int type) {
        fire(source, type);
    }

    public void post(Object source, int type) {
        fire(source, type);
    }

    public void post(Object event) {
        fire(event, EVENT);
    }

    /** Posts a sandbox trigger event: see fire(SandboxEvent). */
    public void post(SandboxEvent event) throws ExtException {
        fire(event);
    }

    public void postMessage(Object source, int type) {
        fire(source, type);
    }

    public void postsFor(Object event) {
        fire(event, EVENT);
    }

    public void refresh() {
        fire(sandbox, EVENT);
    }

    public void register(Object source, int type) {
        fire(source, type);
    }

    public void register(Object event) {
        fire(event, EVENT);
    }

    public void registerField(Object event) {
        fire(event, EVENT);
    }

    public void registerForMessage(Object source, int type) {
        fire(source, type);
    }

    public void removeMessageListener(MessageListener listener) {
        removeListener(listener);
    }

    public void send(Object source, int type) {
        fire(source, type);
    }

    public void sendEvent(Object event) {
        fire(event, EVENT);
    }

    /** Sends a sandbox trigger event (e.g. an issue or document workflow mail): see fire(SandboxEvent). */
    public void sendEvent(SandboxEvent event) throws ExtException {
        fire(event);
    }

    public void sendMessage(Object source, int type) {
        fire(source, type);
    }

    public void unregister(Object event) {
        fire(event, EVENT);
    }

    public void update(Object event) {
        fire(event, EVENT);
    }

}
