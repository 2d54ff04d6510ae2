/*
 * Shows the current user of a Sandbox on the status bar and supplies the actions that step through
 * users and set or clear the user filter. The panel refreshes the shown name when it receives
 * message code 21, 110 or 172, and the Previous and Next actions broadcast 172 after they change
 * the current user, so a step updates this panel through the messenger. Both step actions share
 * selectNextUser and differ only in the direction of the LastNameComparator they pass. The step
 * actions read the active filter manager for filter 10 from the component's instance state, the
 * same filter that SetFilterAction edits and FilterOffAction clears.
 */
package com.selsaza.psnext.sysadmin;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ActiveFilterDialog;
import com.selsaza.psnext.projectplanner.StatusPanel;
import com.selsaza.psnext.util.ActiveFilterManager;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FocusOwnerProvider;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.OverlappedIcon;
import com.selsaza.psnext.util.Util;

import java.awt.event.ActionEvent;
import java.util.Comparator;
import java.util.ResourceBundle;

/**
 * The UserStatusPanel displays the active user on the status bar.
 */
public class UserStatusPanel extends StatusPanel implements MessageListener {
    private static final long serialVersionUID = 1;

    public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("sysadmin.UserStatusPanel");

    private Sandbox sandbox;

    /**
     * Label text comes from the shared bundle under the key UserLabel, and the value starts as
     * null until a user message arrives.
     */
    public UserStatusPanel(Sandbox sandbox) {
        super(resourceBundle, "UserLabel");
        this.sandbox = sandbox;
        setValue(null);
    }

    @Override
    public void onMessage(Object info, int code) {
        // Message codes after which the shown user name is refreshed
        switch (code) {
        case 21:
        case 110:
        case 172:
            // A single space rather than an empty string is shown when the sandbox has no current
            // user.
            BasicUser userModified = sandbox.getCurrentUser();
            setName(userModified != null ? userModified.getName() : " ");
            break;
        }
    }

    @Override
    public String getTitle() {
        return resourceBundle.getString("Active_User");
    }

    /**
     * Go to the next user.
     * 
     * @param sandbox
     * @param component
     * @param comparer
     * @param filterGroupingId
     * @return true if another user was made active
     */
    public static boolean selectNextUser(Sandbox sandbox,
            DockableComponent component, Comparator comparer,
            long filterGroupingId) {
        boolean changed = false;

        // Only users this filter accepts for the given grouping id are candidates in both passes
        // below.
        ActiveFilterManager filter = component.getInstanceState().getActiveFilterManager(
                10);
        User curActive = sandbox.getCurrentUser();
        User newActive = null;
        ExtIterator itr = sandbox.getUserManager().iterator();
        // First pass: among accepted users other than the current one, keep the smallest of those
        // that sort after the current user, meaning compare(curActive, next) < 0. With Adams,
        // Baker and Cole in ascending order and Baker current, Cole is chosen.
        if (curActive != null) {
            itr.reset();
            while (itr.hasNext()) {
                User next = (User) itr.next();
                if (next == curActive)
                    continue;
                if (!filter.accepts(sandbox, next, null, filterGroupingId))
                    continue;
                int c = comparer.compare(curActive, next);
                if (c < 0) {
                    if (newActive == null) {
                        newActive = next;
                    }
                    else {
                        c = comparer.compare(next, newActive);
                        if (c < 0) {
                            newActive = next;
                        }
                    }
                }
            }
        }

        // Wraparound: if nothing sorts after the current user, or there is no current user, take
        // the smallest accepted user overall. With Cole current, the first pass finds nothing and
        // this pass picks Adams; with a descending comparator and Adams current, it picks Cole.
        if (newActive == null) {
            itr.reset();
            while (itr.hasNext()) {
                User next = (User) itr.next();
                if (next == curActive)
                    continue;
                if (!filter.accepts(sandbox, next, null, filterGroupingId))
                    continue;
                if (newActive == null) {
                    newActive = next;
                }
                else {
                    int c = comparer.compare(next, newActive);
                    if (c < 0) {
                        newActive = next;
                    }
                }
            }
        }

        // If no other user passes the filter, nothing is activated and false is returned, so
        // callers broadcast nothing.
        if (newActive != null) {
            sandbox.setActive(newActive.getFieldDataProviderId(),
                    newActive);
            changed = true;
        }
        return changed;
    }

    /**
     * Selects the previous user.
     */
    public static class PreviousAction extends TimerExtAction {
        private Sandbox sandbox;
        private DockableComponent component;
        private long filterGroupingId;

        /**
         * @param sandbox
         * @param component
         * @param buttonOwner
         * @param filterGroupingId
         */
        public PreviousAction(Sandbox sandbox,
                DockableComponent component, FocusOwnerProvider buttonOwner,
                long filterGroupingId) {
            super(resourceBundle, "Previous_User", "PrevUserTip", ImageUtil
                    .getIcon("userprev.png"), buttonOwner);
            this.sandbox = sandbox;
            this.component = component;
            this.filterGroupingId = filterGroupingId;
            setPrimaryText(null);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Events that isTimerEvent reports are dropped, so only a direct action performs a
            // step.
            if (isTimerEvent(evt))
                return;

            // A descending comparator makes selectNextUser pick the user whose last name sorts
            // just before the current one, wrapping to the last name at the start.
            boolean changed = selectNextUser(sandbox, component,
                    new LastNameComparator(false), filterGroupingId);
            if (changed) {
                // The broadcast happens only when the current user actually changed; onMessage in
                // this class handles 172 and redraws the name.
                sandbox.getMessenger().broadcast(this,
                        172);
            }
        }
    }

    /**
     * Selects the next user.
     */
    public static class NextAction extends TimerExtAction {
        private Sandbox sandbox;
        private DockableComponent component;
        private long filterGroupingId;

        /**
         * @param sandbox
         * @param component
         * @param buttonOwner
         * @param filterGroupingId
         */
        public NextAction(Sandbox sandbox, DockableComponent component,
                FocusOwnerProvider buttonOwner, long filterGroupingId) {
            super(resourceBundle, "Next_User", "NextUserTip", ImageUtil
                    .getIcon("usernext.png"), buttonOwner);
            this.sandbox = sandbox;
            this.component = component;
            this.filterGroupingId = filterGroupingId;
            setPrimaryText(null);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            if (isTimerEvent(evt))
                return;

            // An ascending comparator steps to the user whose last name sorts just after the
            // current one, wrapping to the first name at the end.
            boolean changed = selectNextUser(sandbox, component,
                    new LastNameComparator(true), filterGroupingId);
            if (changed) {
                sandbox.getMessenger().broadcast(this,
                        172);
            }
        }
    }

    /**
     * Turn off the user filter.
     */
    public static class FilterOffAction extends ExtAction {
        private Sandbox sandbox;
        private DockableComponent component;
        private long filterGroupingId;

        /**
         * @param sandbox
         * @param component
         * @param filterGroupingId
         */
        public FilterOffAction(Sandbox sandbox,
                DockableComponent component, long filterGroupingId) {
            super(resourceBundle, "User_Filter_Off", "Turn_user_filter_off",
                    new OverlappedIcon(ImageUtil.getIcon("resfilter.png"),
                            ImageUtil.getIcon("filteroff.png")));
            this.sandbox = sandbox;
            this.component = component;
            this.filterGroupingId = filterGroupingId;
            setPrimaryText(null);
        }

        /**
         * @see com.selsaza.psnext.util.ExtAction#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(ActionEvent arg0) {
            // Emptying the filter list for filter 10 lets every user pass the filter that
            // selectNextUser uses. The 170 broadcast is the same one SetFilterAction.notifyChanged
            // sends.
            component.getInstanceState().getFilterList(10)
                    .clear();
            sandbox.getMessenger().broadcast(this,
                    170);
        }
    }

    /**
     * Select the user filter.
     */
    public static class SetFilterAction extends
            com.selsaza.psnext.projectplanner.SetFilterAction {
        public SetFilterAction(Sandbox sandbox,
                DockableComponent component, long filterGroupingId) {
            // Filters are built over the sandbox's user field provider, so the filter conditions
            // apply to user fields.
            super(sandbox, UserStatusPanel.resourceBundle, "SetUserFilt",
                    "SetUserFiltTip", sandbox.getUserFieldProvider(), ImageUtil
                            .getIcon("resfilter.png"), filterGroupingId);
            this.component = component;
            setPrimaryText(null);
        }

        /**
         * @see com.selsaza.psnext.projectplanner.SetFilterAction#getOptions()
         */
        @Override
        public ActiveFilterDialog.Options getOptions() {
            // The user filters are category 10, kept in the fourth extra filter of the user options.
            return Client.getUserOptions()
                    .getExtraFilterOptions4();
        }

        /**
         * @see com.selsaza.psnext.projectplanner.SetFilterAction#getFilterManager()
         */
        @Override
        public ActiveFilterManager getFilterManager() {
            // This is the same filter manager that selectNextUser consults, so a filter set here
            // restricts which users Previous and Next can reach.
            return component.getInstanceState().getActiveFilterManager(
                    10);
        }

        /**
         * @see com.selsaza.psnext.projectplanner.SetFilterAction#notifyChanged()
         */
        @Override
        public void notifyChanged() {
            getSandbox().getMessenger().broadcast(this,
                    170);
        }

        /**
         * Assigned in the constructor after the superclass constructor has run, and read by
         * getFilterManager.
         */
        public DockableComponent component;
    }

    /**
     * A Comparator for comparing users by last name.
     */
    static class LastNameComparator implements Comparator {
        /**
         * @param ascending
         */
        public LastNameComparator(boolean ascending) {
            super();
            this.ascending = ascending;
        }

        @Override
        public int compare(Object obj1, Object obj2) {
            User user1 = (User) obj1;
            User user2 = (User) obj2;

            // Ties on last name fall back to the internal id and use only the sign of the long
            // difference. This branch therefore never returns 0, and the lower id sorts first in
            // ascending order.
            int comp = Util.compareStrings(user1.getLastName(),
                    user2.getLastName());
            if (comp == 0) {
                long diff = user1.getInternalId() - user2
                        .getInternalId();
                comp = diff > 0 ? 1 : -1;
            }
            // Negating the whole result reverses the order, including the tie-break, which is how
            // PreviousAction steps backwards.
            return ascending ? comp : -comp;
        }

        private boolean ascending;
    }
}
