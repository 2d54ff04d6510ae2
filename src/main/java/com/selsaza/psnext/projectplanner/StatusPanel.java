package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.FocusOwnerProvider;
import com.selsaza.psnext.util.ToolBarItem;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * A toolbar panel showing the active item of a kind (project, task, resource, ...): a caption
 * from the bundle and the item's name. Its previous/next actions are {@link TimerExtAction}s.
 */
public class StatusPanel extends JPanel implements ToolBarItem {

    public static final long serialVersionUID = 1L;

    private final ResourceBundle bundle;
    private final String labelKey;
    private final JLabel captionLabel;
    private final JLabel valueLabel;
    private String toolbarActionName;

    /**
     * @param bundle   the bundle holding the caption
     * @param labelKey the key of the caption in the bundle
     */
    /** A panel without a caption (for subclasses that only hold the status actions). */
    public StatusPanel() {
        this(null, null);
    }

    public StatusPanel(ResourceBundle bundle, String labelKey) {
        super(new BorderLayout(4, 0));
        this.bundle = bundle;
        this.labelKey = labelKey;
        captionLabel = new JLabel(bundle != null && labelKey != null ? bundle.getString(labelKey) : "");
        valueLabel = new JLabel(" ");
        add(captionLabel, BorderLayout.WEST);
        add(valueLabel, BorderLayout.CENTER);
    }

    /** the title of the panel: its caption */
    public String getTitle() {
        return captionLabel.getText();
    }

    /** shows the name of the active item (a blank when null) */
    public void setValue(String value) {
        valueLabel.setText(value == null || value.length() == 0 ? " " : value);
    }

    public String getValue() {
        return valueLabel.getText();
    }

    /** the panel's name is the name of the active item it shows */
    @Override
    public void setName(String name) {
        super.setName(name);
        setValue(name);
    }

    /** the key of the toolbar item this panel stands for */
    public void setToolbarActionName(String name) {
        toolbarActionName = name;
    }

    public String getLabelKey() {
        return labelKey;
    }

    /** the text the toolbar set-up lists the panel under: its title */
    public String getLabel() {
        return getTitle();
    }

    public Icon getIcon() {
        return null;
    }

    public String getCommand() {
        return toolbarActionName;
    }

    public ResourceBundle getBundle() {
        return bundle;
    }

    /**
     * An action that may be repeated quickly (previous/next item): a direct activation is
     * deferred to a short timer, so a burst of activations runs the action once, when the timer
     * fires. Subclasses begin actionPerformed with {@code if (dispatch(ev)) return;}.
     */
    public static class TimerExtAction extends ExtAction {

        public static final long serialVersionUID = 1L;

        /** the delay after which the deferred activation runs, in milliseconds */
        public static final int DELAY = 150;

        private final FocusOwnerProvider focusOwnerProvider;
        private transient Timer timer;

        public TimerExtAction(ResourceBundle bundle, String nameKey, String tipKey, Icon icon,
            FocusOwnerProvider focusOwnerProvider) {
            super(bundle, nameKey, tipKey, icon);
            this.focusOwnerProvider = focusOwnerProvider;
        }

        public FocusOwnerProvider getFocusOwnerProvider() {
            return focusOwnerProvider;
        }

        /** true when the event comes from this action's timer */
        public boolean isTimerEvent(ActionEvent ev) {
            return ev != null && timer != null && ev.getSource() == timer;
        }

        /**
         * Defers a direct activation to the timer (restarting it when it already runs).
         *
         * @return true when the event was deferred (the caller returns), false for the timer's
         *         event (the caller carries the action out)
         */
        public boolean dispatch(ActionEvent ev) {
            if (isTimerEvent(ev)) {
                return false;
            }
            if (timer == null) {
                timer = new Timer(DELAY, new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        TimerExtAction.this.actionPerformed(e);
                    }
                });
                timer.setRepeats(false);
            }
            timer.restart();
            return true;
        }
    }
}
