package com.selsaza.psnext.util;

import com.selsaza.psnext.framework.StaticContainer;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.awt.Toolkit;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.KeyStroke;

/**
 * An action of the client's menus and tool bars. Its texts come from a bundle (a name key whose text
 * may mark its mnemonic with '&', and a tip key). The action does its work through the
 * ExtActionListeners that components register on it: when performed, the listener whose container
 * holds the focus owner gets the event; the same listener decides the enabled state (applyEnabled).
 * Subclasses that do their own work override actionPerformed and applyEnabled.
 */
public class ExtAction extends AbstractAction
{
    public static final long serialVersionUID = 1L;

    /** Property under which the tool bar text key ("tbaction...") is kept. */
    public static final String PRIMARY_TEXT = "PrimaryText";

    private ResourceBundle bundle;
    private String nameKey;
    private String tipKey;
    private String resourceKey;
    private String label;
    private String primaryText;
    private FocusOwnerProvider focusOwnerProvider;
    private boolean altFlag;
    private boolean keepFocus = true;
    private boolean defaultEnabled = true;
    private boolean defaultGiven;
    private transient AbstractButton button;
    private transient JMenuItem menuItem;
    private final List<ExtActionListener> listeners = new ArrayList<ExtActionListener>();
    /** Extra texts by index (e.g. 1: the help page a dialog opened by this action shows). */
    private final List<String> texts = new ArrayList<String>();

    /**
     * @param bundle the bundle of the texts
     * @param nameKey key of the label (its '&' marks the mnemonic)
     * @param tipKey key of the tool tip, or null
     * @param icon the icon, or null
     * @param focusOwnerProvider what gives the focus owner, or null for the keyboard focus
     */
    public ExtAction(ResourceBundle bundle, String nameKey, String tipKey, Icon icon,
            FocusOwnerProvider focusOwnerProvider)
    {
        super();
        this.bundle = bundle;
        this.nameKey = nameKey;
        this.tipKey = tipKey;
        this.focusOwnerProvider = focusOwnerProvider;
        if (nameKey != null)
            setLabel(lookup(bundle, nameKey));
        if (tipKey != null) {
            String tip = lookup(bundle, tipKey);
            setShortDescription(tip);
            setLongDescription(tip);
        }
        if (icon != null)
            putValue(SMALL_ICON, icon);
    }

    public ExtAction(ResourceBundle bundle, String nameKey, String tipKey, Icon icon)
    {
        this(bundle, nameKey, tipKey, icon, (FocusOwnerProvider) null);
    }

    /**
     * @param altFlag kept for subclasses (isAltFlag): an alternative description, or to be put on the
     *            menu
     */
    public ExtAction(ResourceBundle bundle, String nameKey, String tipKey, Icon icon,
            FocusOwnerProvider focusOwnerProvider, boolean altFlag)
    {
        this(bundle, nameKey, tipKey, icon, focusOwnerProvider);
        this.altFlag = altFlag;
    }

    public ExtAction(ResourceBundle bundle, String nameKey, Icon icon)
    {
        this(bundle, nameKey, null, icon, (FocusOwnerProvider) null);
    }

    public ExtAction(ResourceBundle bundle, String nameKey)
    {
        this(bundle, nameKey, null, null, (FocusOwnerProvider) null);
    }

    /** An action with plain texts, no bundle. */
    public ExtAction(String label, String tip, Icon icon)
    {
        this((ResourceBundle) null, null, null, icon, (FocusOwnerProvider) null);
        this.nameKey = label;
        this.tipKey = tip;
        if (label != null)
            setLabel(label);
        if (tip != null) {
            setShortDescription(tip);
            setLongDescription(tip);
        }
    }

    /** An action with plain texts, a mnemonic and an accelerator key code (0 for none). */
    public ExtAction(String label, String tip, int mnemonic, int accelerator, Icon icon,
            FocusOwnerProvider focusOwnerProvider)
    {
        this(label, tip, icon);
        this.focusOwnerProvider = focusOwnerProvider;
        if (mnemonic != 0)
            putValue(MNEMONIC_KEY, Integer.valueOf(mnemonic));
        if (accelerator != 0)
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(accelerator,
                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
    }

    /** An action with a plain label and a tooltip from a bundle, a mnemonic and an accelerator key code (0 for none). */
    public ExtAction(String label, BundleString tip, int mnemonic, int accelerator, Icon icon)
    {
        this(label, tip == null ? null : tip.toString(), mnemonic, accelerator, icon, (FocusOwnerProvider) null);
    }

    /** An action whose label is the text of a BundleString and whose resource key is given. */
    public ExtAction(String nameKey, BundleString text)
    {
        this(text == null ? null : text.getBundle(), text == null ? null : text.getKey(), null, null,
                (FocusOwnerProvider) null);
        this.resourceKey = nameKey;
    }

    private static String lookup(ResourceBundle bundle, String key)
    {
        // An empty key (icon-only tool bar buttons) has no text.
        if (bundle == null || key.isEmpty())
            return key;
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    // ---- texts ----

    public ResourceBundle getBundle()
    {
        return bundle;
    }

    /** The base name of the bundle (the help group of the action). */
    public String getBundleName()
    {
        if (bundle instanceof ExtResourceBundle.ForgivingResourceBundle)
            return ((ExtResourceBundle.ForgivingResourceBundle) bundle).getBaseName();
        if (bundle != null && bundle.getBaseBundleName() != null)
            return bundle.getBaseBundleName();
        return bundle == null ? null : bundle.getClass().getName();
    }

    public String getNameKey()
    {
        return nameKey;
    }

    public String getTipKey()
    {
        return tipKey;
    }

    /** The key naming the action (buttons are named after it); the name key unless set. */
    public String getResourceKey()
    {
        return resourceKey != null ? resourceKey : nameKey;
    }

    public void setResourceKey(String resourceKey)
    {
        this.resourceKey = resourceKey;
    }

    public void setActionKey(String key)
    {
        setResourceKey(key);
    }

    /** The label as in the bundle, '&' marking the mnemonic. */
    public String getLabel()
    {
        return label;
    }

    /** Sets the label; a '&' in it marks the mnemonic. */
    public void setLabel(String text)
    {
        // A bundle text may end in '#' and its key stroke ("Save#ctrl S"), as the help editor
        // writes it: the menu item's accelerator.
        int key = text == null || text.toLowerCase().startsWith("<html") ? -1 : text.indexOf('#');
        if (key > -1) {
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(text.substring(key + 1)));
            text = text.substring(0, key);
        }
        label = text;
        if (text == null) {
            putValue(NAME, null);
            return;
        }
        int amp = text.indexOf('&');
        if (amp > -1 && amp < text.length() - 1) {
            String plain = text.substring(0, amp) + text.substring(amp + 1);
            putValue(NAME, plain);
            putValue(MNEMONIC_KEY, Integer.valueOf(Character.toUpperCase(plain.charAt(amp))));
            putValue(DISPLAYED_MNEMONIC_INDEX_KEY, Integer.valueOf(amp));
        } else {
            putValue(NAME, text);
        }
    }

    /** The label without its mnemonic mark. */
    public String getDisplayName()
    {
        return (String) getValue(NAME);
    }

    /** The label first given (the name key's text), without its mnemonic mark: what a renamed menu item returns to. */
    public String getDisplayName5()
    {
        String text = nameKey == null ? label : lookup(bundle, nameKey);
        return text == null ? null : text.replaceFirst("&(?=.)", "").replaceFirst("#.*", "");
    }

    /** The name without a trailing ellipsis, for lists of tools. */
    public String getPlainName()
    {
        String name = getDisplayName();
        if (name == null)
            return null;
        name = name.trim();
        while (name.endsWith("."))
            name = name.substring(0, name.length() - 1);
        return name;
    }

    /** The help topic: the label with its mnemonic mark. */
    public String getHelpText()
    {
        return label;
    }

    /** The menu text: sets the label and the text of the menu item if there is one. */
    public void setMenuText(String text)
    {
        setLabel(text);
        if (menuItem != null)
            menuItem.setText(getDisplayName());
    }

    public void setMenuItemText(ResourceBundle bundle, String key)
    {
        setMenuText(lookup(bundle, key));
    }

    public void setLocalizedMenuItemText(ResourceBundle bundle, String key, Object[] args)
    {
        setMenuText(MessageFormat.format(lookup(bundle, key), args));
    }

    public void setLocalizedText(ResourceBundle bundle, String key)
    {
        setMenuText(lookup(bundle, key));
    }

    public void setToolTip(String tip)
    {
        setShortDescription(tip);
    }

    public String getToolTip()
    {
        return getShortDescription();
    }

    public void setLocalizedToolTip(ResourceBundle bundle, String key)
    {
        setToolTip(lookup(bundle, key));
    }

    public void setShortDescription(String text)
    {
        putValue(SHORT_DESCRIPTION, text);
    }

    public String getShortDescription()
    {
        return (String) getValue(SHORT_DESCRIPTION);
    }

    public void setLongDescription(String text)
    {
        putValue(LONG_DESCRIPTION, text);
    }

    public String getLongDescription()
    {
        return (String) getValue(LONG_DESCRIPTION);
    }

    /** The key of the text in tool bars and their set-up ("tbaction..."). */
    public void setPrimaryText(String key)
    {
        primaryText = key;
        putValue(PRIMARY_TEXT, key);
    }

    public void setComponentName(String key)
    {
        setPrimaryText(key);
    }

    public void setCommandKey(String key)
    {
        setPrimaryText(key);
    }

    public void setCommandName(String key)
    {
        setPrimaryText(key);
    }

    /** The text comes from a bundle key, so the help editor may change it. */
    public boolean isTextEditable()
    {
        return bundle != null && nameKey != null;
    }

    public void setTextAt(int index, String text)
    {
        while (texts.size() <= index)
            texts.add(null);
        texts.set(index, text);
    }

    public String getTextAt(int index)
    {
        return index < texts.size() ? texts.get(index) : null;
    }

    public void setActionCommand(String command)
    {
        putValue(ACTION_COMMAND_KEY, command);
    }

    public Icon getIcon()
    {
        return (Icon) getValue(SMALL_ICON);
    }

    public void setIcon(Icon icon)
    {
        putValue(SMALL_ICON, icon);
    }

    public boolean isAltFlag()
    {
        return altFlag;
    }

    // ---- state ----

    /** Whether buttons of this action show its text (an action without a label, an icon's, shows none). */
    public boolean isKeepFocus()
    {
        return keepFocus && label != null;
    }

    public void setKeepFocus(boolean keepFocus)
    {
        this.keepFocus = keepFocus;
    }

    /**
     * The enabled state the action takes when no listener decides it (applyEnabled); an action
     * whose own applyEnabled decides keeps its state.
     */
    public void setDefaultEnabled(boolean enabled)
    {
        defaultEnabled = enabled;
        defaultGiven = true;
    }

    public boolean isDefaultEnabled()
    {
        return defaultEnabled;
    }

    public AbstractButton getButton()
    {
        return button;
    }

    public void setButton(AbstractButton button)
    {
        this.button = button;
    }

    /** Enables the action and its button, also when the button alone was disabled before. */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        if (button != null)
            button.setEnabled(enabled);
    }

    public JMenuItem getMenuItem()
    {
        return menuItem;
    }

    public void setMenuItem(JMenuItem menuItem)
    {
        this.menuItem = menuItem;
    }

    // ---- listeners ----

    public void addListener(ExtActionListener listener)
    {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            updateEnabled();
        }
    }

    /** Makes the listener the action's only one. */
    public void setListener(ExtActionListener listener)
    {
        clearListeners();
        addListener(listener);
    }

    public void removeListener(ExtActionListener listener)
    {
        if (listeners.remove(listener))
            updateEnabled();
    }

    public void clearListeners()
    {
        listeners.clear();
    }

    public List<ExtActionListener> getListeners()
    {
        return listeners;
    }

    /** Drops the listeners and the button and menu item this action served. */
    public void release()
    {
        clearListeners();
        button = null;
        menuItem = null;
    }

    public void setFocusOwnerProvider(FocusOwnerProvider provider)
    {
        focusOwnerProvider = provider;
    }

    public FocusOwnerProvider getFocusOwnerProvider()
    {
        return focusOwnerProvider;
    }

    /**
     * The component the action works on: the provider's focus owner, else the last focus owner
     * outside IgnoreFocusContainers, else the keyboard focus owner.
     */
    public Component getFocusOwner2()
    {
        if (focusOwnerProvider != null)
            return focusOwnerProvider.getFocusOwner();
        FocusTracker tracker = FocusTracker.getTracker();
        if (tracker != null && tracker.getLastFocusOwner() != null)
            return tracker.getLastFocusOwner();
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    }

    /**
     * The listener serving the given focus owner: the last added one whose container holds it (or,
     * for an action given a focus owner provider, lies in the panel that provider names), else the
     * last one without a container.
     */
    public ExtActionListener findListener(Component focusOwner)
    {
        ExtActionListener global = null;
        for (int i = listeners.size() - 1; i >= 0; i--) {
            ExtActionListener l = listeners.get(i);
            Container c = l.getContainer();
            if (c == null) {
                if (global == null)
                    global = l;
            } else if (focusOwner != null
                    && (c == focusOwner || SwingUtilities.isDescendingFrom(focusOwner, c)
                            || focusOwnerProvider != null && SwingUtilities.isDescendingFrom(c, focusOwner))) {
                return l;
            }
        }
        return global;
    }

    /** Updates the enabled state: by the listener for the focus owner, else by applyEnabled. */
    public void updateEnabled()
    {
        ExtActionListener l = findListener(getFocusOwner2());
        if (l != null)
            l.applyEnabled(this);
        else
            applyEnabled(this);
    }

    /**
     * The container inside which the action serves its own default (as ExtActionListener's); null
     * serves it wherever the focus is.
     */
    public Container getContainer()
    {
        return null;
    }

    /** The component that takes the focus for the action's own default; null: the focus owner. */
    public Component getFocusComponent()
    {
        return null;
    }

    /**
     * Sets the state of the action when no listener serves it: its default enabled state. An action
     * with no listeners and no default given keeps the state its owner sets (setEnabled).
     */
    public void applyEnabled(ExtAction action)
    {
        if (!action.listeners.isEmpty() || action.defaultGiven)
            action.setEnabled(action.isDefaultEnabled());
    }

    /**
     * Hands the event to the listener serving the focus owner; true when such a listener took it
     * (subclasses then skip their own default handling).
     */
    public boolean dispatch(ActionEvent e)
    {
        ExtActionListener l = findListener(getFocusOwner2());
        if (l == null)
            return false;
        l.actionPerformed(e);
        return true;
    }

    /** Hands the event to the listener serving the focus owner. */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        dispatch(e);
    }

    @Override
    public String toString()
    {
        return getDisplayName() != null ? getDisplayName() : super.toString();
    }

    /** A window or panel whose focus the actions ignore (they keep to the last focus outside it). */
    public static interface IgnoreFocusContainer
    {
    }

    /**
     * Follows the permanent focus owner and remembers the last one not inside an
     * IgnoreFocusContainer. One per client, kept in the StaticContainer.
     */
    public static class FocusTracker implements PropertyChangeListener
    {
        /**
         * The last focus owners, the latest first, each followed by the containers it lay in, for when it is
         * removed (a cell editor closed by the click, a dialog closed): the first one still there is kept to.
         */
        private final List<Component> lastFocusPath = new ArrayList<Component>();

        public FocusTracker()
        {
            KeyboardFocusManager.getCurrentKeyboardFocusManager()
                    .addPropertyChangeListener("permanentFocusOwner", this);
        }

        public static FocusTracker getTracker()
        {
            StaticContainer sc = StaticContainer.getStaticContainer();
            if (sc == null)
                return null;
            if (sc.focusTracker == null)
                sc.focusTracker = new FocusTracker();
            return sc.focusTracker;
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            Object o = evt.getNewValue();
            if (!(o instanceof Component))
                return;
            Component c = (Component) o;
            List<Component> path = new ArrayList<Component>();
            for (Component p = c; p != null; p = p.getParent()) {
                if (p instanceof IgnoreFocusContainer)
                    return;
                path.add(p);
                if (p instanceof Window)
                    break;
            }
            lastFocusPath.removeAll(path);
            lastFocusPath.removeIf(p -> !p.isDisplayable());
            lastFocusPath.addAll(0, path);
        }

        public Component getLastFocusOwner()
        {
            for (Component p : lastFocusPath)
                if (p.isDisplayable())
                    return p;
            return null;
        }

        public void release()
        {
            KeyboardFocusManager.getCurrentKeyboardFocusManager()
                    .removePropertyChangeListener("permanentFocusOwner", this);
            lastFocusPath.clear();
        }
    }
}
