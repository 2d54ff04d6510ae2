package com.selsaza.psnext.util;

import java.awt.AWTEvent;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * The actions of a window or component. While listening (activate/startListening) it updates the
 * enabled state of all its actions whenever the focus moves, after each key or click the user makes
 * (the pages only mark their edits, as menus re-check when they open), and when its owner asks (updateLater).
 */
public class ExtActionList implements PropertyChangeListener, AWTEventListener
{
    private final List<ExtAction> actions = new ArrayList<ExtAction>();
    private boolean listening;
    private boolean updatePending;
    /** Put before each action's resource key to name its components ("tbaction..." + key), or null. */
    private String namePrefix;

    public ExtActionList()
    {
    }

    /** Adds an action (once) and returns it. */
    public <T extends ExtAction> T addAction(T action)
    {
        if (action != null && !actions.contains(action)) {
            actions.add(action);
            applyNamePrefix(action);
            if (listening)
                action.updateEnabled();
        }
        return action;
    }

    /** Names the components of all actions, present and later added, by the prefix and their resource key. */
    public void setNamePrefix(String prefix)
    {
        namePrefix = prefix;
        for (ExtAction action : actions)
            applyNamePrefix(action);
    }

    private void applyNamePrefix(ExtAction action)
    {
        if (namePrefix != null && action.getResourceKey() != null)
            action.setComponentName(namePrefix + action.getResourceKey());
    }

    public <T extends ExtAction> T add(T action)
    {
        return addAction(action);
    }

    public <T extends ExtAction> T register(T action)
    {
        return addAction(action);
    }

    public void remove(ExtAction action)
    {
        actions.remove(action);
    }

    public void removeAction(ExtAction action)
    {
        remove(action);
    }

    public void clearActions()
    {
        actions.clear();
    }

    public void clear()
    {
        clearActions();
    }

    public void removeAll()
    {
        clearActions();
    }

    public List<ExtAction> getActions()
    {
        return actions;
    }

    public int size()
    {
        return actions.size();
    }

    /** Updates the enabled state of every action. */
    public void updateAll()
    {
        for (ExtAction action : new ArrayList<ExtAction>(actions))
            action.updateEnabled();
    }

    public void updateEnabled()
    {
        updateAll();
    }

    public void refreshAll()
    {
        updateAll();
    }

    /** Starts following the focus, and updates the actions now. */
    public void startListening()
    {
        if (!listening) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager()
                    .addPropertyChangeListener("permanentFocusOwner", this);
            Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
            listening = true;
        }
        updateAll();
    }

    public void stopListening()
    {
        if (listening) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager()
                    .removePropertyChangeListener("permanentFocusOwner", this);
            Toolkit.getDefaultToolkit().removeAWTEventListener(this);
            listening = false;
        }
    }

    public boolean isListening()
    {
        return listening;
    }

    public void activate()
    {
        startListening();
    }

    public void deactivate()
    {
        stopListening();
    }

    public void uninstall()
    {
        stopListening();
    }

    /** Stops listening and releases every action (their listeners, buttons and menu items). */
    public void release()
    {
        stopListening();
        for (ExtAction action : actions)
            action.release();
        actions.clear();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // the focus change is still being processed: update once it is done
        updateLater();
    }

    /** A key or click has been made (an edit, perhaps): update once it is handled. */
    @Override
    public void eventDispatched(AWTEvent event)
    {
        if (event.getID() == KeyEvent.KEY_RELEASED || event.getID() == MouseEvent.MOUSE_RELEASED)
            updateLater();
    }

    /**
     * Updates every action once the event being handled is done (a focus change, a message of
     * the sandbox telling of changed data or selection); several requests before then update once.
     */
    public void updateLater()
    {
        if (updatePending)
            return;
        updatePending = true;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run()
            {
                updatePending = false;
                updateAll();
            }
        });
    }
}
