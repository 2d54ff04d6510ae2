/*
 * Base docking port that looks up cargo providers from a subclass-supplied list and docks their
 * cargo, either by id or as a group sharing a docking affinity. The constructor registers the port
 * as its own cargo serializer, so saved keys are resolved back to cargo through deserialize and
 * the find methods. Each lookup walks openProviders(false) and returns the first match.
 * dockAffinityGroup chains a group's cargos one after another, then calls toggleReportPanes to
 * cloak report panes that are not ready and bring the first visible cargo to the front.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.CargoSerializer;
import com.selsaza.psnext.docking.DefaultCargo;
import com.selsaza.psnext.docking.DockingControl;
import com.selsaza.psnext.docking.Port;
import com.selsaza.psnext.docking.SplitPier;
import com.selsaza.psnext.docking.TabbedPane;
import com.selsaza.psnext.docking.TitleBar;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.reports.ReportFormsPane;
import com.selsaza.psnext.util.ArrayExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Component;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

public abstract class CargoProviderPort extends Port
        implements CargoSerializer {

    /**
     * Shared localized strings used by getEmptyMessage and getNoViewsMessage.
     */
    public static ResourceBundle bundle =
        ExtResourceBundle.forBaseName("framework.CargoProviderPort");

    public CargoProviderPort() {
        // Without this, saved cargo keys would not come back through deserialize below.
        setCargoSerializer(this);
    }

    /**
     * Lookups pass false and dockAffinityGroup passes true; callers cast each element to
     * CargoProvider, so only providers (or null, which the id and title searches skip) may be
     * returned.
     */
    public abstract ExtIterator openProviders(boolean opened);

    public ExtIterator getCargoIterator() {
        // Built from getCargoArray on each call, so it lists the cargos docked at the time of the
        // call.
        return new ArrayExtIterator(getCargoArray());
    }

    /**
     * Passing null as focus processes every docked report pane; the focused component is left
     * untouched.
     */
    public void toggleReportPanes(Component focus) {
        ExtIterator cargos = getCargoIterator();
        cargos.reset();
        while (cargos.hasNext()) {
            Cargo cargo = (Cargo) cargos.next();
            if (cargo instanceof DefaultCargo) {
                Component c = cargo.getComponent();
                if (c == focus) {
                    continue;
                }
                if (c instanceof ReportFormsPane) {
                    ReportFormsPane reportPane = (ReportFormsPane) c;
                    DefaultCargo defaultCargo = (DefaultCargo) cargo;
                    boolean haveValues = reportPane.isReady();
                    // The pending update is applied while the pane is still cloaked and before it
                    // is uncloaked, so the pane is shown with current values; a pane that is not
                    // ready is cloaked.
                    if (haveValues && defaultCargo.isCloaked()) {
                        reportPane.applyPendingUpdate();
                    }
                    defaultCargo.setCloaked(!haveValues);
                }
            }
        }
    }

    /**
     * Layout key that records target, title and form id, so deserialize can match on title and
     * form id before falling back to the target id.
     */
    public static class CargoFormIdentity implements Externalizable {
        public static final long serialVersionUID = 1;

        public Object target;
        public String name;
        public int formId;

        /**
         * Externalizable needs a public no-arg constructor; formId -1 means that
         * findProviderByTitle applies no affinity filter.
         */
        public CargoFormIdentity() {
            this(null, null, -1);
        }
        public CargoFormIdentity(Object target, String name, int formId) {
            this.target = target;
            this.name = name;
            this.formId = formId;
        }
        @Override
        public void writeExternal(ObjectOutput out)
            throws IOException {
            // The write order must match readExternal exactly; the leading version int is read and
            // discarded there.
            out.writeInt(0); // version
            out.writeObject(target);
            out.writeObject(name);
            out.writeInt(formId);
        }
        @Override
        public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
            in.readInt();
            target = in.readObject();
            name = (String) in.readObject();
            formId = in.readInt();
        }
    }

    @Override
    public Cargo deserialize(Object key) {
        CargoProvider p = null;
        if (key instanceof CargoFormIdentity) {
            CargoFormIdentity cargoFormIdentity = (CargoFormIdentity) key;
            p = findProviderByTitle(cargoFormIdentity.name,
                                    cargoFormIdentity.formId);
            if (p == null) {
                p = findProvider(cargoFormIdentity.target);
            }
        }
        else {
            p = findProvider(key);
            if (p == null) {
                p = findProviderByTitle(key.toString(), -1);
            }
        }
        return p != null ? p.getCargo() : null;
    }

    /**
     * Returns the first CargoFormProvider whose matchesCargo accepts the cargo; other provider
     * types are skipped.
     */
    public CargoFormProvider findFormProvider(Cargo cargo) {
        ExtIterator providers = openProviders(false);
        for (providers.reset(); providers.hasNext(); ) {
            CargoProvider provider = (CargoProvider) providers.next();
            if (provider instanceof CargoFormProvider) {
                if (provider.matchesCargo(cargo)) {
                    return (CargoFormProvider) provider;
                }
            }
        }
        return null;
    }

    public CargoProvider findProvider(Object id) {
        ExtIterator providers = openProviders(false);
        for (providers.reset(); providers.hasNext(); ) {
            CargoProvider provider = (CargoProvider) providers.next();
            if (provider != null) {
                // Equality is checked by calling equals on the provider's id, and the first
                // provider that matches wins.
                if (provider.getId().equals(id)) {
                    return provider;
                }
            }
        }
        return null;
    }
    /**
     * Matches getCode against title; with affinityIndex >= 0, only a CargoFormProvider with that
     * exact index qualifies. For example, ("X", 2) skips a plain provider coded "X" and a form
     * provider coded "X" with index 1.
     */
    public CargoProvider findProviderByTitle(String title, int affinityIndex) {
        ExtIterator providers = openProviders(false);
        for (providers.reset(); providers.hasNext(); ) {
            CargoProvider provider = (CargoProvider) providers.next();
            if (provider != null) {
                if (provider.getCode().equals(title)) {
                    if (affinityIndex >= 0) {
                        if (provider instanceof CargoFormProvider) {
                            CargoFormProvider formProvider =
                                (CargoFormProvider) provider;
                            if (formProvider.getAffinityIndex() != affinityIndex) {
                                continue;
                            }
                        }
                        else {
                            continue;
                        }
                    }
                    return provider;
                }
            }
        }
        return null;
    }

    /**
     * If the id's cargo is already docked, it is only focused and returned; otherwise the
     * provider's cargo is docked, and null is returned when no provider has that id.
     */
    public Cargo dock(Cargo target, Object id, int pos) {
        Cargo cargo = findCargo(id);
        if (cargo != null) {
            focusCargo(cargo);
        }
        else {
            CargoProvider provider = findProvider(id);
            if (provider != null) {
                DockingControl dc = new DockingControl(pos);
                cargo = provider.getCargo();

                // With no target and at least one cargo already docked, position 0 or 5 becomes 1
                // and the control is rebuilt with the true flag; for example, dock(null, id, 5)
                // then uses DockingControl(1, true).
                if (target == null) {
                    ExtIterator dockedCargo = getCargoIterator();
                    dockedCargo.reset();
                    if (dockedCargo.hasNext()) {
                        if (pos == 0 ||
                            pos == 5) {
                            pos = 1;
                        }
                        dc = new DockingControl(pos, true);
                    }
                }
                dock(target, cargo, dc);
            }
        }
        return cargo;
    }

    /**
     * Each docked cargo triggers a full provider scan through findFormProvider, so the cost grows
     * with docked cargos times providers.
     */
    public ArrayList findCargosByAffinity(CargoFormProvider.DockingAffinity affinity) {
        ArrayList cargos = new ArrayList();

        ExtIterator dockedCargos = getCargoIterator();
        for (dockedCargos.reset(); dockedCargos.hasNext();) {
            Cargo cargo = (Cargo) dockedCargos.next();
            CargoFormProvider provider = findFormProvider(cargo);
            if (provider != null &&
                provider.getDockingAffinity().equals(affinity)) {
                cargos.add(cargo);
            }
        }
        return cargos;
    }

    /**
     * The first matching cargo is docked against a null base at the affinity's priority, with a
     * split at three quarters of the port height (800 gives 600). Every later cargo is docked
     * against the previous one at position 5 with no split constraint.
     */
    public Component dockAffinityGroup(CargoFormProvider.DockingAffinity affinity) {
        Cargo base = null;
        ArrayList cargos = new ArrayList();
        ExtIterator providers = openProviders(true);
        for (providers.reset(); providers.hasNext(); ) {
            CargoProvider provider = (CargoProvider) providers.next();
            if (provider instanceof CargoFormProvider) {
                CargoFormProvider formProvider = (CargoFormProvider) provider;
                if (formProvider.getDockingAffinity().equals(affinity)) {
                    Cargo cargo = provider.getCargo();
                    cargos.add(cargo);
                    int pos = 5;
                    SplitPier.SplitConstraint dc = null;
                    if (base == null) {
                        pos = affinity.getPriority();
                        dc = new SplitPier.SplitConstraint(pos, getHeight() * 3 / 4);
                    }
                    dock(base, cargo, new DockingControl(pos, true, dc));
                    base = cargo;
                }
            }
        }

        // Make sure we show the report forms
        toggleReportPanes(null);

        // The cargos are walked in docking order, so the earliest cargo that toggleReportPanes
        // left uncloaked is shown. Null is returned when nothing was docked or when every cargo is
        // cloaked.
        if (!cargos.isEmpty()) {
            // Bring the most appropriate cargo to the front
            Iterator i = cargos.iterator();
            while (i.hasNext()) {
                Cargo cargo = (Cargo) i.next();
                if (!cargo.isCloaked()) {
                    showCargo(cargo);
                    return cargo.getComponent();
                }
            }
        }
        return null;
    }

    @Override
    public TabbedPane createTabbedPane() {
        return new TabbedPane(this);
    }

    @Override
    public TitleBar createTitleBar() {
        TitleBar titleBar = super.createTitleBar();
        // Inactive title bars use the tab background colour, so they blend with the tabbed panes.
        titleBar.setInactiveBackground(ExtJTabbedPane.getTabBackgroundColor());

        return titleBar;
    }

    @Override
    public ImageIcon getCloseIcon() {
        // The icon is loaded again on each call and is not cached here.
        return ImageUtil.loadIcon("closedock.png");
    }
    @Override
    public ImageIcon getMaximizeIcon() {
        return ImageUtil.loadIcon("maxdock.png");
    }
    @Override
    public ImageIcon getMinimizeIcon() {
        return ImageUtil.loadIcon("mindock.png");
    }

    @Override
    public String getEmptyMessage() {
        // Keys must exist in the framework.CargoProviderPort bundle.
        return bundle.getString("No_views_have_been_selected");
    }
    @Override
    public String getNoViewsMessage() {
        return bundle.getString("There_are_no_views_available_");
    }

    /**
     * Lays out and repaints a docked cargo's view again, e.g. the cargos of a group after another
     * was docked in among them.
     */
    public void refreshCargo(Cargo cargo) {
        // A null cargo or a cargo without a component does nothing; calling invalidate before
        // validate forces the layout to be redone.
        Component component = cargo == null ? null : cargo.getComponent();
        if (component != null) {
            component.invalidate();
            component.validate();
            component.repaint();
        }
    }

    /** Same as {@link #getCargoIterator()}. */
    public ExtIterator cargoIterator() {
        return getCargoIterator();
    }

    /** Same as {@link #findFormProvider(Cargo)}. */
    public CargoFormProvider getFormProvider(Cargo cargo) {
        return findFormProvider(cargo);
    }
}
