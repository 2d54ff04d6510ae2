package com.selsaza.psnext.framework;

import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.CargoEvent;
import com.selsaza.psnext.docking.CargoEventListener;
import com.selsaza.psnext.projectplanner.ActiveViewProvider;
import com.selsaza.psnext.projectplanner.GraphView;
import com.selsaza.psnext.projectplanner.ResourceDistrView;
import com.selsaza.psnext.projectplanner.TaskGanttView;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.ScrollEvent;
import com.selsaza.psnext.spreadsheet.ScrollListener;
import com.selsaza.psnext.spreadsheet.ScrollNotifier;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.SwingUtilities;

/**
 * <P>A port whose visible {@link Coscrollable} cargos are scrolled together.
 * Scroll and property change events of the connected components are relayed
 * through a shared delegator.
 * </P>
 * <P>This class implements the {@link ActiveViewProvider} interface.
 * </P>
 * <P>Whenever cargos change, all components are detached first and the visible
 * ones are attached again later, each being synchronized to a lead component
 * through {@link Coscrollable#syncTo}.
 * </P>
 */
public abstract class CoscrollPort extends CargoProviderPort
        implements ActiveViewProvider {

    /**
     * Relays scroll and property events among all attached components; created once in the
     * constructor and shared by every attach and detach pass.
     */
    public CoscrollEventDelegator delegator = null;

    /**
     * Deferred attach pass, queued on the event dispatch thread so it runs after the current cargo
     * event has been fully handled.
     */
    public class Attacher implements Runnable {
        public Component component;

        public Attacher(Component c) {
            component = c;
        }

        @Override
        public void run() {
            attachCoscrollables(component);
        }
    }

    /**
     * Tells whether plugin cargos are initialized when they are activated or reloaded.
     *
     * @return <code>true</code> by default
     */
    public boolean isCoscrollEnabled() {
        return true;
    }

    /**
     * @see ActiveViewProvider#getActiveView
     */
    @Override
    public Component getActiveView() {
        Cargo active = getActiveCargo();
        // A menu or toolbar action runs after focus has left the view (the port then clears its
        // active cargo); the view the user worked in last is still the one the action is for.
        if (active == null)
            active = getFocusedCargo();
        return active != null ? active.getComponent() : null;
    }

    public CoscrollPort() {
        addCargoEventListener(new CargoEventListener() {
            @Override
            public void onCargoEvent(CargoEvent ce) {
                // Every branch that changes the group detaches first and queues the attach, so no
                // component keeps listeners or shared models from an earlier grouping.
                if (ce.getType() == 1) {
                    // detach first
                    detachComponent(null);

                    // attach later on the event dispatch thread
                    SwingUtilities.invokeLater(new Attacher(null));

                    Component cp = ce.getCargo().getComponent();
                    // Plugins are initialized only when coscrolling is enabled; the attach is
                    // queued regardless.
                    if (cp instanceof Plugin && isCoscrollEnabled()) {
                        ((Plugin) cp).init();
                    }
                }
                // check if the cargo can be removed or not
                else if (ce.getType() == 2) {
                    Component cp = ce.getCargo().getComponent();
                    // A RemoveAuditor decides on its own; the plugin enabled check applies only to
                    // components that are not auditors.
                    if (cp instanceof RemoveAuditor) {
                        if (!((RemoveAuditor) cp).canRemove()) {
                            ce.veto();
                        }
                    } else if (cp instanceof Plugin && !((Plugin) cp).isEnabled3()) {
                        ce.veto();
                    }
                }
                // reconnect the scrollable cargos, skipping this one
                else if (ce.getType() == 3) {
                    Component cp = ce.getCargo().getComponent();

                    // The skipped component is detached explicitly, since it may no longer be
                    // among the cargos iterated below.
                    detachComponent(cp);

                    // attach later on the event dispatch thread
                    SwingUtilities.invokeLater(new Attacher(cp));

                    // Start runs right away, before the queued attach, so a plugin cannot rely on
                    // being grouped when started.
                    if (cp instanceof Plugin) {
                        ((Plugin) cp).start();
                    }
                }
                else if (ce.getType() == 9) {
                    detachComponent(null);

                    SwingUtilities.invokeLater(new Attacher(null));

                    // Reinitializes every plugin cargo, not just one, since this event refers to
                    // the whole set of cargos.
                    if (isCoscrollEnabled()) {
                        ExtIterator it = getCargoIterator();
                        for (it.reset(); it.hasNext(); ) {
                            Cargo cargo = (Cargo) it.next();
                            Component cp = cargo.getComponent();
                            if (cp instanceof Plugin) {
                                ((Plugin) cp).init();
                            }
                        }
                    }
                }
                else if (ce.getType() == 13) {
                    detachComponent(null);

                    // attach later on the event dispatch thread
                    SwingUtilities.invokeLater(new Attacher(null));
                } else if (ce.getType() == 12) {
                    Component cp = ce.getCargo().getComponent();

                    // Same detach and deferred attach as the branch above, but without starting a
                    // plugin.
                    detachComponent(cp);
                    SwingUtilities.invokeLater(new Attacher(cp));
                }
            }
        });

        delegator = new CoscrollEventDelegator();
    }

    /**
     * Returns null when no visible coscrollable other than skip exists. A TaskGanttView wins at
     * once; otherwise a later graph or resource distribution view replaces the earlier choice, so
     * the last one seen is returned. With no such view, the first visible one is kept.
     */
    private Coscrollable findOtherCoscrollable(ExtIterator it, Component skip) {
        Coscrollable other = null;

        // Picks a visible coscrollable other than skip, preferring a task Gantt
        // view, then the last graph or resource distribution view.

        for (it.reset(); it.hasNext();) {
            Cargo cargo = (Cargo) it.next();
            Component cp = cargo.getComponent();
            if (cp instanceof Coscrollable &&
                    cp.isVisible() &&
                    cp != skip) {
                if (other == null) {
                    other = (Coscrollable) cp;
                }
                else {
                    // quick early rejection
                    if (other instanceof TaskGanttView) {
                        break;
                    }

                    if (cp instanceof TaskGanttView) {
                        other = (Coscrollable) cp;
                        break;
                    } else if (cp instanceof GraphView) {
                        other = (Coscrollable) cp;
                    } else if (cp instanceof ResourceDistrView) {
                        other = (Coscrollable) cp;
                    }
                }
            }
        }

        return other;
    }

    /**
     * Removes listeners both ways and clears the models, so a detached component shares no state
     * and leaves the group through syncTo(false, null).
     */
    private void detachCoscrollable(Coscrollable component) {
        component.removeScrollListener(delegator);
        component.removePropertyChangeListener2(delegator);

        delegator.removeScrollListener(component.getScrollListener());
        delegator.removePropertyChangeListener(component.getPropertyChangeListener());

        // detach
        component.setColumnModel(null);
        component.setDateRangeModel(null);
        component.syncTo(false, null);
    }

    /**
     * Detaches skip and then every coscrollable cargo, visible or not; skip may be handled twice
     * if it is still a cargo, which only repeats the removals.
     */
    public void detachComponent(Component skip) {
        if (skip instanceof Coscrollable) {
            detachCoscrollable((Coscrollable) skip);
        }

        ExtIterator it = getCargoIterator();
        for (it.reset(); it.hasNext();) {
            Cargo cargo = (Cargo) it.next();
            Component cp = cargo.getComponent();
            if (cp instanceof Coscrollable) {
                detachCoscrollable((Coscrollable) cp);
            }
        }
    }

    /**
     * Adds models and listeners to the visible instances of {@link Coscrollable}.
     * A heuristic is used to pick a {@link Coscrollable} object whose models
     * are shared with the others.
     *
     * @param skip    typically this is the component to be attached or detached, it could be specified as <code>null</code>
     */
    public void attachCoscrollables(Component skip) {
        ExtIterator it = getCargoIterator();

        // The same iterator is reused and reset by each loop below.
        Coscrollable other = findOtherCoscrollable(it, skip);
        if (other == null) {
            return;
        }

        // only make sense for multiple coscrollables work
        boolean hasMultiple = false;

        // Linking is done only when at least one more visible coscrollable exists besides the
        // lead; a single view is left unlinked.
        for (it.reset(); it.hasNext();) {
            Cargo cargo = (Cargo) it.next();
            Component cp = cargo.getComponent();
            if (cp instanceof Coscrollable &&
                    cp.isVisible() &&
                    cp != skip &&
                    cp != other) {
                hasMultiple = true;
                break;
            }
        }

        if (hasMultiple) {
            for (it.reset(); it.hasNext();) {
                Cargo cargo = (Cargo) it.next();
                Component cp = cargo.getComponent();
                // only connect the visible ones
                if (cp instanceof Coscrollable &&
                        cp.isVisible() &&
                        cp != skip) {
                    Coscrollable component = (Coscrollable) cp;

                    component.addScrollListener(delegator);
                    component.addPropertyChangeListener2(delegator);

                    delegator.addScrollListener(component.getScrollListener());
                    delegator.addPropertyChangeListener(component.getPropertyChangeListener());

                    // The lead is synced to itself as well, so it also joins the group.
                    component.syncTo(true, other);

                    if (cp != other) {
                        // share the lead component's models
                        GridColumnModel gM = other.getColumnModel();
                        DateRangeDataModel dM = other.getDateRangeModel();
                        // Models are shared only when the lead has both; otherwise each component
                        // keeps its own, though listeners stay linked.
                        if (gM != null && dM != null) {
                            component.setColumnModel(gM);
                            component.setDateRangeModel(dM);
                        }
                    }
                }
            }

            other.finishAttach();
        }

        // Fired on every pass, even when nothing was linked, but not when no lead was found.
        Util.getInstance().getNotifier().fireChange(this, 114);
    }

    /**
     * A helper class to delegate events from the connected components to
     * the listeners registered with it.
     */
    class CoscrollEventDelegator implements ScrollListener, PropertyChangeListener {
        public PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);
        public ScrollNotifier scrollNotifier = new ScrollNotifier();

        public CoscrollEventDelegator() {
        }

        @Override
        public void scrolled(ScrollEvent event) {
            scrollNotifier.fireScroll(event);
        }

        public void addScrollListener(ScrollListener l) {
            // Removing before adding keeps a listener registered once even when attach runs
            // repeatedly without a detach.
            scrollNotifier.removeScrollListener(l);
            scrollNotifier.addScrollListener(l);
        }

        public void removeScrollListener(ScrollListener l) {
            scrollNotifier.removeScrollListener(l);
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            propertySupport.firePropertyChange(evt);
        }

        public void addPropertyChangeListener(PropertyChangeListener l) {
            // Same remove-then-add rule, so repeated attaches do not deliver duplicate property
            // events.
            propertySupport.removePropertyChangeListener(l);
            propertySupport.addPropertyChangeListener(l);
        }

        public void removePropertyChangeListener(PropertyChangeListener l) {
            propertySupport.removePropertyChangeListener(l);
        }
    }
}
