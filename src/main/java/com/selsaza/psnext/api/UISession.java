package com.selsaza.psnext.api;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.PortUtilities;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.Messages;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.layout.LayoutItem;
import com.selsaza.psnext.framework.layout.LayoutPreferenceList;
import com.selsaza.psnext.projectplanner.Scheduler;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Window;

/**
 * <p>
 * This object represents a user interface session of PS.Next.
 * This object can only be called if you wish to execute API methods from within
 * PS.Next. For API scripts executing in a server side context, you likely will
 * want to use a server session object.
 * </p>
 */
public final class UISession extends AbstractSession {

    /**
     * Component bit flags, compared against Sandbox.activeComponent. DOCUMENTS is bit 17 and
     * PORTFOLIO_CONTROL is bit 15, outside the low sequence, so each value must stay unique.
     */
    public static final long RESOURCES = 1L;
    public static final long PROJECT_CONTROL = 2L;
    public static final long PLANNER = 4L;
    public static final long COST_ITEMS = 8L;
    public static final long APPROVALS = 16L;
    public static final long MYWORK = 32L;
    public static final long DOCUMENTS = 1L << 17;
    public static final long COLLABORATION = 64L;
    public static final long REPORTS = 1L << 7;
    public static final long SYSTEM = 1L << 8;
    public static final long USERS = 1L << 9;
    public static final long PORTFOLIO_CONTROL = 1L << 15;

    public UISession() {
        super();
        // Creating this session marks it logged in and sets the current container's debug and
        // read-only flags, which affects the whole container, not just this object.
        sessionLoggedIn = true;
        StaticContainer.getCurrentContainer().debugEnabled = true;
        StaticContainer.getCurrentContainer().readOnlyMode = true;
    }

    /**
     * This method should be called instead of the standard setLocationRelativeTo(Component)
     * method if you wish to position a window popup relative to the associated PS.Next
     * window.
     *
     * @param dialog The window to be repositioned
     */
    public void setLocationRelativeToPSNext(Window dialog) {
        dialog.setLocationRelativeTo(Client.getMainFrame());
    }

    /**
     * This method triggers an immediate graphical refresh event to take place of the PS.Next
     * application screen.
     */
    public void refreshPSNextUI() {
        Sandbox theSandbox = Util.getSandbox();
        // Both refresh messages, 110 and then 109, are sent in this order.
        theSandbox.getMessageDispatcher().sendMessage(this, 110);
        theSandbox.getMessageDispatcher().sendMessage(this, 109);
    }

    /**
     * Returns the active user interface component for this session.
     *
     * @return RESOURCES, PROJECT_CONTROL, PLANNER, COST_ITEMS, APPROVALS, MYWORK,
     * DOCUMENTS, REPORTS, COLLABORATION
     */
    public long getActiveComponent() {
        return Util.getSandbox().activeComponent;
    }

    /**
     * Applies the given layout. If the provided layout cannot be found in the list of available
     * layouts or if there are no layouts available, a PSException will be thrown indicating the
     * problem. The active component in which the layout will be applied is the one returned by
     * the getActiveComponent() methode.
     *
     * @param layoutName the name of the Layout
     * @throws PSException i if the layout could not be found
     */
    public void applyLayout(String layoutName) throws PSException {
        // Preference list 14 is looked up for the current active component, so the same layout
        // name can give a different result on another tab.
        LayoutPreferenceList list = (LayoutPreferenceList) Client.getUserContext().getViewPreferences().getPreferenceList(14, getActiveComponent());
        if (list != null) {
            PreferenceItem item = list.getItemByName(layoutName);
            if (item instanceof LayoutItem) {
                list.applyItem(Client.getComponentById(getActiveComponent()), (LayoutItem) item, false);
            } else if (item == null) {
                throw new PSException(getRes().getString("no_layouts"));
            } else {
                throw new PSException(getRes().getString("wrong_pref_type"));
            }
        } else {
            throw new PSException(getRes().getString("no_layouts"));
        }
    }

    /**
     * This method activates a docked component, given the displayable title of the component.
     *
     * @param title The name appearing in the title of the docking component.
     * @throws PSException The docking frame does not have access to a Cargo with the given id.
     */
    public void activateDockable(String title) throws PSException {
        Component t_curr = Client.getCurrentView();
        // If the current view is not a Scheduler, the method does nothing and raises no exception.
        if (t_curr instanceof Scheduler) {
            Scheduler s = (Scheduler) t_curr;
            Cargo c = s.mainPanel.findCargo(title);
            // fall back to a case-insensitive search on the titles
            if ((c == null) && (title instanceof String)) {
                ExtIterator eis = s.mainPanel.cargoIterator();
                eis.rewind();
                while (eis.hasNext()) {
                    Cargo c1 = (Cargo) eis.next();
                    if (c1.getTitle().equalsIgnoreCase(title)) {
                        c = c1;
                        break;
                    }
                }
            }
            if (c == null)
                throw new PSException(getRes().getString("no_cargo"));

            s.mainPanel.focusCargo(c);
            // Focus goes to the provider's preferred inner component when one is offered,
            // otherwise to the cargo component itself.
            if (c.getComponent() instanceof PortUtilities.BestFocusableComponentProvider) {
                ((PortUtilities.BestFocusableComponentProvider) c.getComponent()).getFocusComponent()
                        .requestFocus();
            } else {
                c.getComponent().requestFocus();
            }
        }
    }

    /**
     * <p>
     * Set the current object, given its ID.
     * </p>
     *
     * @param category    The category of the object you wish to set as current.
     *                    <br>
     * @param id          The ID of an object.
     * @param displayType The display type of the object.
     * @throws PSException The object could not be found.
     */
    public void setCurrent(int category, String id, int displayType)
            throws PSException {
        boolean ret_val = true;
        // Long.valueOf throws NumberFormatException for a null or non-numeric id, before the
        // category is checked.
        final long _id = Long.valueOf(id);
        // Only categories 1, 6 and 11 take a display type; any other category is rejected here and
        // must use the two-argument overload.
        switch (category) {
            case 1 -> ret_val = Util.getSandbox().setCurrentById(1,
                    _id, displayType);
            case 6 -> ret_val = Util.getSandbox().setCurrentById(6,
                    _id, displayType);
            case 11 -> ret_val = Util.getSandbox().setCurrentById(11,
                    _id, displayType);
            default -> throw new InvalidParameterException("Invalid category: "
                    + category);
        }
        if (!ret_val) {
            throw new PSException("Object not found - ID: " + id);
        }
    }

    /**
     * <p>
     * Sets the current object, given its ID.
     * </p>
     *
     * @param category The category of the object you wish to set as current.
     *                 <br>
     * @param id       The ID of an object.
     * @throws PSException The object could not be found.
     */
    public void setCurrent(int category, String id) throws PSException {
        boolean ret_val = true;
        final long _id = Long.valueOf(id);
        // These categories are set current with a display type of -1.
        switch (category) {
            case 2 -> ret_val = Util.getSandbox().setCurrentById(
                    2, _id, -1);
            case 7 -> ret_val = Util.getSandbox().setCurrentById(
                    7, _id, -1);
            case 8 -> ret_val = Util.getSandbox().setCurrentById(8, _id, -1);
            case 9 -> ret_val = Util.getSandbox().setCurrentById(9, _id, -1);
            case 10 -> ret_val = Util.getSandbox().setCurrentById(10, _id, -1);
            case 13 -> ret_val = Util.getSandbox().setCurrentById(13, _id, -1);
            case 17 -> ret_val = Util.getSandbox().setCurrentById(17, _id, -1);
            case 20 -> ret_val = Util.getSandbox().setCurrentById(20, _id, -1);
            case 21 -> ret_val = Util.getSandbox().setCurrentById(21, _id,
                    -1);
            case 22 -> ret_val = Util.getSandbox().setCurrentById(22, _id,
                    -1);
            default -> throw new InvalidParameterException("Invalid category: "
                    + category);
        }
        if (!ret_val) {
            throw new PSException("Object not found - ID: " + id);
        }

    }

    /**
     * Sets the Current object from the FieldAccesor object returned from
     * getField() methods.
     *
     * @param fa a fully formed and opened FieldAccessor object. The underlying object
     *           cannot be in any state other than valid and opened
     * @throws InvalidParameterException Thrown if the FieldAccessor is not fullly formed
     */
    public void setCurrent(FieldAccessor fa) throws PSException {
        FieldDataProvider fdp = (fa != null) ? fa.getFieldDataProvider() : null;
        if (fdp != null) {
            Sandbox sb = Util.getSandbox();
            int providerId = fdp.getFieldDataProviderId();

            // A provider id of 0 or below skips the category check completely and is still set
            // current.
            if (providerId > 0) {
                switch (providerId) {
                    case 1 -> {
                        // In the PLANNER component, a summary-only project is
                        // rejected; case 1 then falls out of the switch and is set current.
                        if ((sb.activeComponent == PLANNER)
                                && ((com.selsaza.psnext.projectplanner.Project) fdp).isSummaryOnly()) {
                            throw new InvalidParameterException(
                                    "Only fully loaded projects can be set current while in the Projects tab");
                        }
                    }
                    case 2,
                            6,
                            7,
                            8,
                            9,
                            10,
                            11,
                            13,
                            17,
                            20,
                            21,
                            22 -> {
                        // these categories can be set current
                    }
                    default -> throw new InvalidParameterException(
                            "This type of FieldAccessor does not support the setting of current.");
                }
            }
            // Set the object in the sandbox
            sb.setCurrentObject(providerId, fdp);
            // broadcast the change of the current object
            sb.getMessageDispatcher().sendMessage(this,
                    Messages.Utilities.messageForCategory(providerId));
        } else {
            throw new InvalidParameterException(
                    "The FieldAccessor is not a fully formed object");
        }
    }

}
