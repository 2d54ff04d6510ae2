package com.selsaza.psnext.util;

import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.images.ImageUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.SystemColor;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JViewport;

import lombok.SneakyThrows;

/**
 * A toolbar that styles the buttons and components added to it and can be populated from a ToolBarPreference.
 * A click on its buttons leaves the actions serving the panel that had the focus before.
 */

public class ExtJToolBar extends JToolBar implements ExtAction.IgnoreFocusContainer {
    /**
     * Default resource bundle (property file/properties acquisition).
     */
    static public ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("util.ExtJToolBar");

    // When set, the preferred size stretches to the height or width of the parent viewport.
    private boolean fillViewport;

    /**
     * Common type for the fixed items (separator, fixed spacer, dynamic spacer) that a toolbar
     * preference can list; populate clones each one, so one instance in the action map can appear
     * many times.
     */
    public interface Spacer extends ToolBarItem, Cloner {
        Integer getActionId();
    }

    /**
     * A separator that can be listed and cloned as a toolbar item.
     */
    public static class Separator extends JToolBar.Separator implements Spacer {
        public Separator() {
            super();
            // The constructor always starts vertical; addSeparator flips it to suit the toolbar's
            // orientation after construction.
            setOrientation(VERTICAL);
            setSeparatorSize(new Dimension(10, 20));
        }

        @Override
        public Object clone() {
            return new Separator();
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension size = super.getPreferredSize();
            if (this.getOrientation() == VERTICAL)
                size.height = 24;
            return size;
        }

        @Override
        public String getLabel() {
            return resourceBundle.getString("Separator");
        }

        @Override
        public String toString() {
            return getLabel();
        }

        @Override
        public Icon getIcon() {
            return null;
        }

        @Override
        public String getCommand() {
            return null;
        }

        /**
         * Keeps the separator size in step with the orientation: 24x10 when horizontal, 10x20 when
         * vertical.
         */
        @Override
        public void setOrientation(int orientation) {
            super.setOrientation(orientation);
            if (orientation == HORIZONTAL)
                setSeparatorSize(new Dimension(24, 10));
            else
                setSeparatorSize(new Dimension(10, 20));
        }

        @Override
        public Integer getActionId() {
            return ExtActionIDs.actionIdMinus96;
        }

    }

    /**
     * A space filler item that will add a fixed sized space.
     */
    public static class FullSpacer extends JPanel implements Spacer {

        /**
         * Preferred and maximum are both 8x16, so a BoxLayout will not stretch this spacer.
         */
        public FullSpacer() {
            super();
            final Dimension size = new Dimension(8, 16);
            setPreferredSize(size);
            setMaximumSize(size);
        }

        /**
         * Returns a fresh instance so each toolbar slot gets its own component, since a Swing
         * component can have only one parent.
         */
        @Override
        public Object clone() {
            return new FullSpacer();
        }

        @Override
        public String getLabel() {
            return resourceBundle.getString("Spacer");
        }

        @Override
        public Icon getIcon() {
            return ImageUtil.loadMenuIcon("spacer.png");
        }

        @Override
        public String getCommand() {
            return null;
        }

        @Override
        public String toString() {
            return getLabel();
        }

        @Override
        public Integer getActionId() {
            return ExtActionIDs.actionIdMinus98;
        }
    }

    /**
     * class DynamicSpacer. Dynamic spacer that can be set by user.
     */
    public static class DynamicSpacer extends JPanel implements Spacer {
        public DynamicSpacer() {
            super();
            // Starts at 0x0 and is transparent; its size is set later from outside through
            // setPreferredSize.
            setPreferredSize(new Dimension(0, 0));
            setOpaque(false);
        }

        @Override
        public Object clone() {
            return new DynamicSpacer();
        }

        @Override
        public String getLabel() {
            return resourceBundle.getString("Dynamic_Spacer");
        }

        @Override
        public Icon getIcon() {
            return ImageUtil.loadMenuIcon("dynspace.png");
        }

        @Override
        public String getCommand() {
            return "tbactionDynamicSpacer";
        }

        @Override
        public void setPreferredSize(Dimension p) {
            super.setPreferredSize(p);
        }

        @Override
        public String toString() {
            return getLabel();
        }

        @Override
        public Integer getActionId() {
            return ExtActionIDs.actionIdMinus99;
        }
    }

    /**
     * Horizontal and not filling the viewport, laid out with WrappingFlowLayout. createBar
     * replaces that layout with a BoxLayout.
     */
    /** A new tool bar with the default layout. */
    public static ExtJToolBar createToolBar() {
        return new ExtJToolBar();
    }

    public ExtJToolBar() {
        this(JToolBar.HORIZONTAL, false);
    }

    /**
     *
     * @param orientation
     *            JToolBar.HORIZONTAL or JToolBar.VERTICAL
     * @param fillViewport
     *            whether to stretch to the parent viewport
     */
    public ExtJToolBar(int orientation, boolean fillViewport) {
        super(orientation);
        this.fillViewport = fillViewport;
        setFloatable(false);
        setRollover(true);
        putClientProperty("JToolBar.isRollover", Boolean.TRUE);

        // Zero gaps, so the spacing between items comes only from the item sizes and the button
        // margins.
        setLayout(new WrappingFlowLayout(0, 0, 0));
    }

    /**
     * Creates a ExToolbar set to orientation, fillviewport and with a BoxLayout manager.
     *
     * @param orientation
     *            JToolBar.HORIZONTAL or JToolBar.VERTICAL
     * @param fillViewport
     *            t or f
     * @return ExtJToolBar
     */
    public static ExtJToolBar createBar(int orientation, boolean fillViewport) {
        ExtJToolBar toolBar = new ExtJToolBar(orientation, fillViewport);
        // This replaces the WrappingFlowLayout set by the constructor, so bars made here do not
        // wrap.
        toolBar.setLayout(new BoxLayout(toolBar, orientation));
        return toolBar;
    }

    /**
     * Creates a ExToolbar with default values.
     * <ul>
     * <li>orientation=JToolBar.HORIZONTAL
     * <li>fillViewport=false.
     * </ul>
     *
     * @return ExtJToolBar
     */
    public static ExtJToolBar createDefault() {
        return createBar(JToolBar.HORIZONTAL, false);
    }

    /**
     * Shared by all toolbars. The Java version is read once, on the first button styled, and the
     * result is cached.
     */
    static private boolean versionChecked = false;
    static private boolean focusPaintOff = false;

    private void styleButton(ExtJButton button) {
        if (!versionChecked) {
            versionChecked = true;
            // Turn off focus painting on Java 1.6 and later
            String javaVersion = System.getProperty("java.version");
            // Parses at most the first three characters of java.version as a double. For example,
            // "1.8.0_202" gives 1.8, which is at least 1.6, so focus painting is turned off.
            focusPaintOff = Double.parseDouble(javaVersion.substring(0, Math.min(3, javaVersion.length()))) >= (1.6);
        }

        if (focusPaintOff)
            button.setFocusPainted(false);

        // Options 1 and 2 both turn on hover. Option 1 also gives a 2-pixel side margin and a
        // transparent button, and option 2 alone gives a zero margin.
        final boolean toolBarsOn = Util.isOptionEnabled(1);

        if (toolBarsOn || Util.isOptionEnabled(2)) {
            button.enableHoverEffect();

            if (toolBarsOn) {
                button.setMargin(new Insets(0, 2, 0, 2));
                button.setOpaque(false);
            } else {
                button.setMargin(new Insets(0, 0, 0, 0));
            }
            button.setBackground(SystemColor.control);
        }

        if (Util.isOptionEnabled(3)) {
            button.initAppearance();
        }

    }

    /**
     * Used for non-button components. The same options as styleButton apply, but they reach down
     * through nested children.
     */
    private void styleComponent(Component component) {

        if (Util.isOptionEnabled(1))
            makeTransparent(component);
        if (Util.isOptionEnabled(3))
            updateButtons(component);
    }

    private void initFocusPainting() {
        if (!versionChecked) {
            versionChecked = true;
            // Turn off focus painting on Java 1.6 and later
            String javaVersion = System.getProperty("java.version");
            focusPaintOff = Double.parseDouble(javaVersion.substring(0, Math.min(3, javaVersion.length()))) >= (1.6);
        }
    }

    /**
     * Add ExtAction into this Toolbar.
     *
     * @param action
     *            an action derivative
     * @return the new ExtJButton
     */
    public ExtJButton addAction(ExtAction action) {
        // Adds through super.add to skip this class's add overrides, then styles the button once,
        // explicitly.
        ExtJButton button = new ExtJButton(action);
        button.setHighlighted(true);
        super.add(button);
        initFocusPainting();
        if (focusPaintOff)
            button.setFocusPainted(false);
        styleButton(button);
        return button;
    }

    /**
     * Attach action to a button and add the button as a component
     *
     * @param action
     *            the action to attach
     * @param button
     *            button instance being attached to this action, maintaining the initial enabled state
     */
    public void attachAction(ExtAction action, ExtJButton button) {
        // Installing the action can change the enabled state, so the state from before the call is
        // put back at the end.
        boolean initialState = button.isEnabled();
        button.installAction(action);
        button.setHighlighted(true);
        super.add(button);
        initFocusPainting();
        if (focusPaintOff)
            button.setFocusPainted(false);
        styleButton(button);
        button.setEnabled(initialState);
    }

    /**
     * Add all the components in the container to this toolbar.
     *
     * @param container
     *            the panel containing components.
     */
    public void addAllComponents(Container container) {
        // Takes a copy of the array first, because adding a component here removes it from its old
        // container.
        Component[] allComponents = container.getComponents();
        for (int i = 0; i < allComponents.length; i++) {
            add(allComponents[i]);
        }
    }

    /**
     * Add ExtAction into this Toolbar at a specific location.
     *
     * @param action
     *            an action
     * @param constraints
     *            the layout constraints
     * @param index
     *            the index of where to add it.
     * @return the new ExtJButton
     */
    public ExtJButton addActionAt(ExtAction action, Object constraints, int index) {
        ExtJButton button = new ExtJButton(action);
        button.setHighlighted(true);
        super.add(button, constraints, index);
        initFocusPainting();
        if (focusPaintOff)
            button.setFocusPainted(false);
        styleButton(button);
        return button;
    }

    /**
     * Add ExtAction into this Toolbar.
     *
     * @param action
     *            a toggle action
     * @return the new ExtJToggleButton
     */
    public ExtJToggleButton addToggleAction(ExtAction action) {
        // Unlike addAction, this calls no styleButton, so toggle buttons get neither the hover
        // effect nor the margins.
        ExtJToggleButton button = new ExtJToggleButton(action);
        button.setHighlighted(true);
        super.add(button);
        initFocusPainting();
        if (focusPaintOff)
            button.setFocusPainted(false);
        return button;
    }

    /**
     * Set transparency on all children Components (Swing) of this component.
     *
     * @param component
     *            the component to make transparent
     */
    public static void makeTransparent(Component component) {
        if (component == null)
            return;
        // Text fields keep their opaque setting, so their background is still painted.
        if (component instanceof Container) {
            Container container = (Container) component;
            int componentCount = container.getComponentCount();
            for (int i = 0; i < componentCount; i++) {
                Component childComponent = container.getComponent(i);
                if (childComponent instanceof JComponent && !(childComponent instanceof JTextField))
                    ((JComponent) childComponent).setOpaque(false);// Text fields have opaque attribute as true.

                if (childComponent instanceof Container)
                    makeTransparent(childComponent);

            }
        } else {
            if (component instanceof JComponent && !(component instanceof JTextField))
                ((JComponent) component).setOpaque(false);// Text fields have the opaque attribute as true.
        }
    }

    /*
     * Applies any appearance changes to the button. Typically the LnF changes.
     */
    public static void updateButtons(Component component) {
        // Recurses through nested containers so that buttons at any depth pick up initAppearance.
        if (component == null)
            return;
        if (component instanceof Container) {
            Container container = (Container) component;
            int componentCount = container.getComponentCount();
            for (int i = 0; i < componentCount; i++) {
                Component childComponent = container.getComponent(i);
                if (childComponent instanceof ExtJButton)
                    ((ExtJButton) childComponent).initAppearance();

                if (childComponent instanceof Container)
                    updateButtons(childComponent);

            }
        } else {
            if (component instanceof ExtJButton)
                ((ExtJButton) component).initAppearance();
        }
    }

    @Override
    public Component add(Component button, int index) {
        // Styling happens before the component is added, and every public add path goes through
        // one of these overrides.
        if (button instanceof ExtJButton)
            styleButton((ExtJButton) button);
        else
            styleComponent(button);
        return super.add(button, index);
    }

    @Override
    public Component add(Component button) {
        if (button instanceof ExtJButton)
            styleButton((ExtJButton) button);
        else
            styleComponent(button);
        return super.add(button);
    }

    /** Adds a control (a date control, a filter ...) to the tool bar. */
    public void addControl(Component control) {
        add(control);
    }

    @Override
    public void add(Component button, Object constraints) {
        if (button instanceof ExtJButton)
            styleButton((ExtJButton) button);
        else
            styleComponent(button);
        super.add(button, constraints);
    }

    /**
     * Adds a separator oriented across the toolbar's orientation.
     */
    @Override
    public void addSeparator() {
        // The separator runs across the bar: a horizontal toolbar gets a vertical separator.
        Separator separator = new Separator();
        if (this.getOrientation() == VERTICAL)
            separator.setOrientation(HORIZONTAL);
        else
            separator.setOrientation(VERTICAL);

        add(separator);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        Container parent = this.getParent();
        // Only applies when the toolbar sits directly in a viewport, as in a scroll pane. It
        // stretches the cross-axis to the viewport size; for example, a horizontal bar inside a
        // 40-pixel-high viewport reports a height of 40.
        if (fillViewport && parent instanceof JViewport) {
            if (getOrientation() == JToolBar.HORIZONTAL) {
                size.height = parent.getHeight();
            } else {
                size.width = parent.getWidth();
            }
        }
        return size;
    }

    /**
     * Populates the toolbar based using the toolbar preferences object.
     *
     * @param allUserActions
     *            maps each command to its action or component
     * @param toolBarPreference
     *            the preference listing the commands
     * @param removeUnknownActions
     *            true = remove unknown actions
     */
    @SneakyThrows
    public void populate(Map allUserActions, ToolBarPreference toolBarPreference, boolean removeUnknownActions) {
        // Rebuilds from nothing, so calling populate again does not duplicate items.
        removeAll();
        ExtIterator allcommands = toolBarPreference.extIterator();
        allcommands.reset();
        while (allcommands.hasNext()) {
            Object item = allcommands.next();
            // The items from the preference are used as keys into allUserActions.
            Object obj = allUserActions.get(item);

            Component component = null;
            if (obj instanceof ExtAction) {
                ExtAction currentAction = (ExtAction) obj;
                component = currentAction.getButton();
                if (component != null) {
                    String actionKey = currentAction.getResourceKey();
                    if (actionKey != null)
                        component.setName("b" + actionKey);
                    // A button the action already owns is reused and given the name "b" plus its
                    // resource key. addAction creates a new button only when the action has none.
                    add(component);
                } else {
                    component = addAction(currentAction);
                }
            } else if (obj instanceof Component) {
                if (obj instanceof Spacer)
                    component = (Component) ((Spacer) obj).clone();
                else
                    component = (Component) obj;
                add(component);
            } else if (obj == null && removeUnknownActions) {
                allcommands.remove();
            }

            // In a horizontal bar items are left-aligned and centred vertically; in a vertical bar
            // they are centred horizontally and top-aligned. This matters for BoxLayout.
            if (component instanceof JComponent) {
                JComponent item2 = (JComponent) component;
                if (this.getOrientation() == JToolBar.HORIZONTAL) {
                    item2.setAlignmentX(0);
                    item2.setAlignmentY(0.5f);
                } else {
                    item2.setAlignmentX((float) 0.5);
                    item2.setAlignmentY((float) 0);
                }
            }
        }
        // The layout is redone once, after all items are added.
        this.invalidate();
        this.validate();
        this.repaint();
    }
}
