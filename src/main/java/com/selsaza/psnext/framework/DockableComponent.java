package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientListener;
import com.selsaza.psnext.client.TopLevelComponent;
import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.DefaultCargo;
import com.selsaza.psnext.docking.Port;
import com.selsaza.psnext.framework.customize.UICommandInfo;
import com.selsaza.psnext.framework.layout.CargoLayoutItem;
import com.selsaza.psnext.framework.layout.LayoutActionItem;
import com.selsaza.psnext.framework.layout.LayoutHandler;
import com.selsaza.psnext.framework.layout.LayoutItem;
import com.selsaza.psnext.framework.layout.LayoutPreferenceList;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.images.CustomOrBuiltinIcon;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ActiveViewProvider;
import com.selsaza.psnext.projectplanner.MenuBarPreferenceItem;
import com.selsaza.psnext.projectplanner.Scheduler;
import com.selsaza.psnext.projectplanner.ToolBarPreferenceItem;
import com.selsaza.psnext.projectplanner.actions.ViewAction;
import com.selsaza.psnext.reports.ReportFormsPane;
import com.selsaza.psnext.reports.ReportInputField;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ActiveItemPreferenceListProvider;
import com.selsaza.psnext.util.ActivePreferenceItemGetter;
import com.selsaza.psnext.util.ActivePreferenceItemProvider;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtActionList;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtActionProvider;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJCheckBoxMenuItem;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJMenuBar;
import com.selsaza.psnext.util.ExtJMenuItem;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.GUICleaner;
import com.selsaza.psnext.util.LinkData;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MasterToolbarItemMap;
import com.selsaza.psnext.util.MenuBarPreference;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.ScrollStrip;
import com.selsaza.psnext.util.SerialIterator;
import com.selsaza.psnext.util.TabIdProvider;
import com.selsaza.psnext.util.ToolBarItem;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.WFFormData;
import com.selsaza.psnext.workflow.WorkFlowInfoProvider;
import com.selsaza.psnext.workflow.WorkFlowItem;
import com.selsaza.psnext.workflow.WorkFlowNode;
import com.selsaza.psnext.workflow.WorkFlowState;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.SystemColor;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Abstract implementation of a component with a header toolbar and menu bar, typically dockable
 * into the application.
 */
@SuppressWarnings("serial")
public abstract class DockableComponent extends JPanel implements ClientListener, MessageListener,
		ExtActionDelegator, Observer, LayoutHandler, GUICleaner,
		LinkData.Activator, MasterToolbarItemMapProvider, TopLevelComponent,
		TabIdProvider
{
	/**
	 * The resources of the DockableComponent class.
	 */
	static public ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.DockableComponent");
	public Sandbox               sandbox;
	public long                  instanceId;
	public MasterToolbarItemMap  itemMap;
	private ExtJMenuBar          menuBar;
	private ExtJToolBar          upperToolBar;
	private ExtJToolBar          lowerToolBar;
	public MainPanel             mainPanel;
	private ExtJToolBar          bottomToolBar;
	public ExtActionList         actionList;
	public boolean               refreshPending   = false;
	private ExtJToolBar          leftToolBar;
	public ScrollStrip           leftStrip;
	private JPanel               sidePanel        = new JPanel();
	private JPanel               contentPanel     = new JPanel();
	public ArrayList             cargoList;

	public LinkData              pendingLink      = null;

	public HashMap               attributes       = null;
	public InstanceState         instanceState;

	public abstract String getName3();

	/**
	 * Maps the view name of a link to the name of the cargo to open.
	 */
	public abstract String mapLinkTarget(String linkName);

	/**
	 * Populates the cargo providers of this component.
	 * 
	 * @param itemsMap
	 *            toolbar item map of this component
	 * @param cargoList
	 *            list to populate
	 */
	public abstract void populateItems(HashMap itemsMap, ArrayList cargoList);

	/**
	 * Adds all the toolbar items available for this instance type.
	 * 
	 * @param toolbarMap
	 *            Toolbar Map to load with all items for this title
	 * @param forScratchpad
	 *            flag passed on by the caller
	 */
	public abstract void populateToolbarMap(MasterToolbarItemMap toolbarMap,
			boolean forScratchpad);

	/**
	 * Adds all the menu functions available for this instance type.
	 */
	public abstract void populateMenuBar(ExtJMenuBar menuBar,
			MenuBarPreference menuBarPref);

	/**
	 * Collects the cargo providers from populateItems using a toolbar map built for the given
	 * sandbox.
	 */
	public ArrayList collectItems(Sandbox sandbox, boolean forScratchpad) {
		final MasterToolbarItemMap itemMap = new MasterToolbarItemMap(sandbox);
		this.populateToolbarMap(itemMap, forScratchpad);
		final ArrayList cargoList = new ArrayList();
		this.populateItems(itemMap, cargoList);
		return cargoList;
	}

	/**
	 * Constructor intended for derived types; builds the UI.
	 * 
	 * @param instanceId
	 *            Instance ID
	 */
	public DockableComponent(long instanceId) {
		this(instanceId, true);
	}

	/**
	 * Constructor intended for the derived types.
	 * 
	 * @param instanceId
	 *            Instance ID
	 * @param buildUI
	 *            built the UI if true
	 */
	public DockableComponent(long instanceId, boolean buildUI) {
		this.instanceId = instanceId;
		// getName3 is abstract and called from the constructor, so subclass implementations must
		// not rely on fields that are still unset at this point.
		setName("tab" + getName3());
		actionList = new ExtActionList();

		this.sandbox = Util.getSandbox();
		this.itemMap = new MasterToolbarItemMap(this.sandbox);
		this.cargoList = new ArrayList();
		this.instanceState = new InstanceState(this.sandbox, instanceId);

		// With buildUI false no menu bar, toolbars or mainPanel exist; methods that use mainPanel
		// or the toolbars then fail until buildLayout is called.
		if (buildUI) {
			buildLayout();
		}
	}

	/**
	 * Starts observing the client while displayed.
	 */
	@Override
	public void addNotify() {
		super.addNotify();
		Client.getClient().getChangeNotifier().addObserver(this);
	}

	/**
	 * Stops observing the client.
	 */
	@Override
	public void removeNotify() {
		super.removeNotify();
		Client.getClient().getChangeNotifier().deleteObserver(this);

	}

	/**
	 * Return the title of this component.
	 */
	@Override
	public String getTitle() {
		return Client.getTitleOf((Component) this);
	}

	public Workspace getWorkspace() {
		return this.sandbox.getWorkspace((TabIdProvider) this);
	}

	/**
	 * Returns the allowed criteria of this component's workspace, or null if there is none.
	 */
	public Criteria getCriteria() {
		final Workspace ws = this.getWorkspace();
		if (ws != null) {
			return ws.createAllowedCriteria();
		}

		return null;
	}

	/**
	 * Attaches the instance state to the sandbox, initializes the plugins, starts listening and
	 * sends the startup messages.
	 */
	@Override
	public void saveState() {

		// Installs the shared menu bar again, since another component may have installed its own
		// while this one was inactive.
		if (Util.useSharedMenuBar()) {
			Util.installMenuBar(menuBar);
		}

		// The plugins are initialized after the state is attached to the sandbox, and listening
		// starts only after init, so messages 110 and 109 reach fully set-up plugins.
		this.instanceState.attachSandbox(this.sandbox);

		final ExtIterator itr = this.mainPanel.cargoIterator();
		for (itr.reset(); itr.hasNext();) {
			final Cargo cargo = (Cargo) itr.next();
			final Component cmp = cargo.getComponent();
			if (cmp instanceof Plugin) {
				((Plugin) cmp).init();			
			}
		}
		

		this.getSandbox().getMessenger().addListener(this);
		this.actionList.startListening();
		// Message 110 goes out before 109; this component handles 110 itself in onMessage when its
		// instance is the active one.
		this.sandbox.getMessenger().sendMessage(this, 110);
		this.sandbox.getMessenger().sendMessage(this, 109);
	}

	/**
	 * Asks the plugins for consent; if all agree, notifies them and stops listening.
	 */
	@Override
	public boolean isDirty() {
		// Returns false on the first plugin not isEnabled3 before starting any plugin, so either
		// every plugin is started and the listeners are removed, or nothing changes.
		final ExtIterator itr = this.mainPanel.cargoIterator();
		for (itr.reset(); itr.hasNext();) {
			final Cargo cargo = (Cargo) itr.next();
			final Component cmp = cargo.getComponent();
			if ((cmp instanceof Plugin) && !((Plugin) cmp).isEnabled3()) {
				return false;
			}
		}
		
		// The iterator is reset and reused for a second pass; starting happens only after every
		// plugin has agreed.
		for (itr.reset(); itr.hasNext();) {
			final Cargo cargo = (Cargo) itr.next();
			final Component cmp = cargo.getComponent();
			if ((cmp instanceof Plugin)) {
				((Plugin) cmp).start();			
			}
		}

		this.getSandbox().getMessenger().removeListener(this);
		this.actionList.stopListening();
		return true;
	}

	/**
	 * Asks the plugins whether they may close; if all agree, stops them and the listeners.
	 */
	@Override
	public boolean canClose() {
		// Any inactive plugin vetoes closing before any plugin is stopped, so a refused close
		// leaves all plugins and listeners untouched.
		final ExtIterator itr = this.mainPanel.cargoIterator();
		for (itr.reset(); itr.hasNext();) {
			final Cargo cargo = (Cargo) itr.next();
			final Component cmp = cargo.getComponent();
			if ((cmp instanceof Plugin) && !((Plugin) cmp).isActive()) {
				return false;
			}
		}
		
		for (itr.reset(); itr.hasNext();) {
			final Cargo cargo = (Cargo) itr.next();
			final Component cmp = cargo.getComponent();
			if ((cmp instanceof Plugin)) {
				((Plugin) cmp).stop();			
			}
		}

		this.getSandbox().getMessenger().removeListener(this);
		this.actionList.stopListening();
		return true;
	}

	/**
	 * Returns the instance ID.
	 */
	@Override
	public long getTabId() {
		return this.instanceId;
	}

	public LinkData getPendingLink() {
		return this.pendingLink;
	}

	@Override
	public void activate(LinkData linkData, boolean restoring) {
		this.pendingLink = linkData;
		// When restoring, the link is only stored and MainPanel.doLayout or Attacher applies it
		// once layout has a positive width.
		if (!restoring && (this.pendingLink != null)) {
			this.applyPendingLink(this.pendingLink);
		}
	}

	public void applyPendingLink(LinkData linkData) {
		// Does nothing unless a link is pending; the layout name comes from the argument but the
		// view comes from pendingLink, so callers pass pendingLink itself.
		if (this.pendingLink != null) {
			final String layoutItemName = linkData.getLayout();
			if ((layoutItemName != null) && (layoutItemName.length() > 0)) {
				this.selectLayoutItem(layoutItemName);
			}

			final String linkName = this.pendingLink.getView();
			if ((linkName != null) && (linkName.length() > 0)) {
				final String compName = this.mapLinkTarget(linkName);
				Cargo cargo = null;
				// A null mapping, or dock returning null, skips applyLink, yet the pending
				// link is still cleared below so it is never retried.
				if (compName != null) {
					cargo = this.mainPanel.dock(this.mainPanel.getFocusedCargo(), compName,
							0);
				}
				if ((cargo != null) && (cargo.getComponent() instanceof ComponentPlugin)) {
					((ComponentPlugin) cargo.getComponent()).applyLink(this.pendingLink);
				}
			}

			// Cleared unconditionally so a link is applied at most once.
			this.pendingLink = null;
		}
	}

	public Cargo findCargo(String name) {
		return this.mainPanel.findCargo(name);
	}

	/**
	 * Cleans GUI and related model to prepare for removal.
	 * 
	 * @see GUICleaner
	 */
	@Override
	public void clean() {
		// The item map is cleared first; each cargo component is cleaned through GUICleaner before
		// it is disposed.
		this.itemMap.clear();
		final ExtIterator itr = this.mainPanel.cargoIterator();
		for (itr.reset(); itr.hasNext();) {
			final Cargo cargo = (Cargo) itr.next();
			final Component cmp = cargo.getComponent();
			if (cmp instanceof GUICleaner) {
				((GUICleaner) cmp).clean();
			}
			Util.disposeComponent(cmp);
		}
		this.cargoList.clear();
		// instanceState becomes null here, so any later call that reads it, such as
		// refreshToolbars or buildLayoutItem, must not follow clean.
		this.instanceState = null;
		this.actionList.clearActions();
		this.removeAll();
	}

	/**
	 * Adds an ExtJMenuItem for an existing ExtAction, hidden and disabled if the preferences
	 * contain the key.
	 * 
	 * @param menu
	 *            menu to contain the item
	 * @param key
	 *            action key lookup object
	 */
	public void addMenuItem(MenuBarPreference prefs, ExtJMenu menu, Object key) {
		final ExtAction action = (ExtAction) this.itemMap.get(key);
		if (action != null) {
			final ExtJMenuItem menuItem = new ExtJMenuItem(action);
			menuItem.setName(menu.getName() + action.getResourceKey());
			menuItem.setIcon(null);
			menuItem.setToolTipText(null);
			// An item hidden by the preferences is also disabled so its action cannot fire while
			// unseen; the check-box and submenu variants only hide.
			menuItem.setVisible(!prefs.contains(key));
			if (!menuItem.isVisible()) {
				menuItem.setEnabled(false);
			}
			menu.add(menuItem);
		}
	}

	/**
	 * Inserts an ExtJMenuItem for an existing ExtAction, hidden and disabled if the preferences
	 * contain the key.
	 * 
	 * @param menu
	 *            menu to contain the item
	 * @param key
	 *            action key lookup object
	 * @param pos
	 *            insertion position
	 */
	public void insertMenuItem(MenuBarPreference prefs, ExtJMenu menu,
			Object key, int pos) {
		final ExtAction action = (ExtAction) this.itemMap.get(key);
		if (action != null) {
			final ExtJMenuItem menuItem = new ExtJMenuItem(action);
			menuItem.setName(menu.getName() + action.getResourceKey());
			menuItem.setIcon(null);
			menuItem.setToolTipText(null);
			menuItem.setVisible(!prefs.contains(key));
			if (!menuItem.isVisible()) {
				menuItem.setEnabled(false);
			}
			menu.insert(menuItem, pos);
		}
	}

	/**
	 * Adds an ExtJCheckBoxMenuItem for an existing ExtAction, hidden if the preferences contain
	 * the key.
	 * 
	 * @param menu
	 *            to contain the item
	 * @param key
	 *            action key lookup object
	 */ 
	public void addCheckBoxMenuItem(MenuBarPreference prefs, ExtJMenu menu,
			Integer key) {
		final ExtAction action = (ExtAction) this.itemMap.get(key);
		if (action != null) {
			final ExtJCheckBoxMenuItem menuItem = new ExtJCheckBoxMenuItem(
					action);
			menuItem.setName(menu.getName() + action.getResourceKey());
			menuItem.setIcon(null);
			menuItem.setToolTipText(null);
			menuItem.setVisible(!prefs.contains(key));
			menu.add(menuItem);
		}
	}

	/**
	 * Binds a JMenu to an existing ExtAction and adds it.
	 * 
	 * @param menu
	 *            menu to contain the item
	 * @param menu2
	 *            menu to add
	 * @param key
	 *            action key lookup object
	 * @return the added menu or null if action not found
	 */
	public JMenu addMenu(MenuBarPreference prefs, ExtJMenu menu, JMenu menu2,
			Integer key) {
		final ExtAction action = (ExtAction) this.itemMap.get(key);
		if (action != null) {
			menu2.setAction(action);
			menu2.setName(menu.getName() + action.getResourceKey());
			menu2.setIcon(null);
			menu2.setVisible(!prefs.contains(key));
			menu.add(menu2);
			return menu2;
		}
		return null;
	}

	/**
	 * Binds a JMenu to an existing ExtAction and inserts it.
	 * 
	 * @param menu
	 *            menu to contain the item
	 * @param menu2
	 *            menu to insert
	 * @param key
	 *            action key lookup object
	 * @return the inserted menu or null if action not found
	 */
	public JMenu insertMenu(MenuBarPreference prefs, ExtJMenu menu,
			JMenu menu2, Integer key, int pos)
	{
		final ExtAction action = (ExtAction) this.itemMap.get(key);
		if (action != null) {
			menu2.setAction(action);
			menu2.setName(menu.getName() + action.getResourceKey());
			menu2.setIcon(null);
			menu2.setVisible(!prefs.contains(key));
			menu.insert(menu2, pos);
			return menu2;
		}
		return null;

	}

	/**
	 * Makes a title toolbar with a standard, forced height.
	 */
	class MinHeightToolBar extends ExtJToolBar {
		/**
		 * Allocates a toolbar with box layout.
		 */
		public MinHeightToolBar() {
			super(SwingConstants.HORIZONTAL, false);
			this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		}

		/**
		 * Recomputes preferred size to include a minimum height.
		 */
		@Override
		public Dimension getPreferredSize() {
			final Dimension prefSize = super.getPreferredSize();
			// A toolbar with zero preferred height stays collapsed; any non-empty bar is raised to
			// at least 35 pixels.
			if (prefSize.height > 0) {
				prefSize.height = Math.max(prefSize.height, 35);
			}
			return prefSize;
		}
	}

	/**
	 * Builds the main layout and menu components for the view.
	 */
	public void buildLayout() {
		this.menuBar = new ExtJMenuBar();
		this.upperToolBar = new MinHeightToolBar();
		this.lowerToolBar = new MinHeightToolBar();
		this.bottomToolBar = ExtJToolBar.createDefault();

		final Box headerBox = new Box(BoxLayout.Y_AXIS);
		if (Util.useSharedMenuBar()) {
			Util.installMenuBar(this.menuBar);
		} else {
			headerBox.add(this.menuBar);
		}
		headerBox.add(new ScrollStrip(this.upperToolBar,
				SwingConstants.HORIZONTAL, Util.hasFlag(4)));

		headerBox.add(new ScrollStrip(this.lowerToolBar,
				SwingConstants.HORIZONTAL, Util.hasFlag(4)));

		this.mainPanel = new MainPanel();
		this.leftToolBar = ExtJToolBar.createBar(SwingConstants.VERTICAL, false);
		this.leftStrip = new ScrollStrip(this.leftToolBar,
				SwingConstants.VERTICAL, false);
		this.contentPanel.setLayout(new BorderLayout());
		this.contentPanel.add(this.mainPanel, BorderLayout.CENTER);
		this.sidePanel.setName("sp" + this.getName3());
		this.sidePanel.setLayout(new BorderLayout());
		this.sidePanel.add(this.leftStrip, BorderLayout.WEST);
		this.sidePanel.add(this.contentPanel, BorderLayout.CENTER);

		this.setLayout(new BorderLayout());
		this.add(headerBox, BorderLayout.NORTH);
		this.add(this.sidePanel, BorderLayout.CENTER);
		this.add(new ScrollStrip(this.bottomToolBar), BorderLayout.SOUTH);

		// The toolbar map must be filled before refreshToolbars reads it, and populateItems runs
		// last because it reads the same map.
		this.populateToolbarMap(itemMap, true);
		this.refreshToolbars();
		this.populateItems(this.itemMap, this.cargoList);
	}

	/**
	 * Refreshes the toolbars and menus when the observed client changes.
	 */
	@Override
	public void update(Observable dockGroup, Object activeComponent) {
		this.refreshToolbars();
	}

	/**
	 * Rebuilds the menu bar and toolbars from the instance preferences and re-registers the
	 * visible actions.
	 */
	private void refreshToolbars() {
		final boolean platformEnabled = this.sandbox.getUserContext().getPlatform()
				.isEnabled();
		// The listening state is saved first so the rebuild runs silently and listening resumes
		// only if it was on before; a component that was not listening stays quiet afterwards.
		final boolean actionsSuspended = this.actionList.isListening();
		this.actionList.stopListening();
		this.actionList.clearActions();

		// Items are reloaded for this instance before anything reads the map, since every bar and
		// menu below looks actions up by key in it.
		this.itemMap.loadItems(this.instanceId);

		final MenuBarPreferenceItem itemMenuBarPref = (MenuBarPreferenceItem) this
				.getInstanceState().getPreference(9);
		final MenuBarPreference menuBarPref = itemMenuBarPref.getMenuBarPreference();

		this.populateMenuBar(this.menuBar, menuBarPref);
		// The glue is appended after the subclass menus so any later additions are pushed to the
		// right edge of the bar.
		this.menuBar.add(Box.createHorizontalGlue());

		final ToolBarPreferenceItem itemToolbarPref = (ToolBarPreferenceItem) this
				.getInstanceState().getPreference(8);

		this.upperToolBar.populate(this.itemMap, itemToolbarPref.getMainBar(), true);
		this.lowerToolBar.populate(this.itemMap, itemToolbarPref.getSecondaryBar(), true);
		this.leftToolBar.populate(this.itemMap, itemToolbarPref.getNavBar(), true);
		// insert border if there's any icons
		if (itemToolbarPref.getNavBar().size() > 0) {
			this.leftStrip.setBorder(BorderFactory.createEtchedBorder());
		} else {
			this.leftStrip.setBorder(null);
		}
		this.bottomToolBar.populate(this.itemMap, itemToolbarPref.getInfoBar(), true);

		// The main, secondary, nav and info bars feed the action list here; menu actions are
		// collected separately below.
		final ExtIterator[] iterators = { itemToolbarPref.getMainBar().extIterator(),
				itemToolbarPref.getSecondaryBar().extIterator(),
				itemToolbarPref.getNavBar().extIterator(), itemToolbarPref.getInfoBar().extIterator() };
		final ExtIterator itr = new SerialIterator(iterators);
		for (itr.reset(); itr.hasNext();) {
			final Object actionKey = itr.next();
			final Object item = this.itemMap.get(actionKey);
			if (item instanceof ExtAction) {
				this.actionList.addAction((ExtAction) item);
				if (item instanceof ViewAction) {
					((ViewAction) item).navbarButton.refreshEnabled(platformEnabled);
				}
			} else if (item instanceof ExtActionProvider) {
				this.actionList.addAction(((ExtActionProvider) item)
						.getExtAction());
			}
		}

		// Menus are walked from last to first; empty sections are hidden before collecting so
		// hidden items never reach the action list.
		for (int x = this.menuBar.getMenuCount() - 1; x >= 0; x--) {
			final ExtJMenu menu = (ExtJMenu) this.menuBar.getMenu(x);
			if (menu != null) {
				menu.hideEmptySections();
				this.collectMenuActions(menu, this.actionList);
			}
		}
		this.menuBar.validate();
		this.menuBar.repaint();

		// Restarting only when it was listening keeps a component that has not yet called
		// saveState from listening early.
		if (actionsSuspended) {
			this.actionList.startListening();
		}
	}

	/**
	 * Adds a submenu with the custom commands that belong to the named menu.
	 * 
	 * @return true if any command was added
	 */
	public boolean addCustomCommands(MenuBarPreference prefs, ExtJMenu menu, String menuName, 
			boolean addSeparator)
	{
		final ExtJMenu cccMenu = new ExtJMenu(Scheduler.resourceBundle.getString("CustCommandMnu"));
		cccMenu.setName("m" + this.getName3() + "custCommand" + menuName);
		boolean added = false;
		ExtIterator itr = this.sandbox.getUICommands().iterateUICommands();
		for (; itr.hasNext();) 
		{
			UICommandInfo commandInfo = (UICommandInfo) itr.next();
			if (commandInfo.isAvailableIn(this.instanceId)) 
			{
				if (commandInfo.getMenuName().equalsIgnoreCase(menuName)) {
					// Custom commands are keyed by their internal id as a Long, so they must
					// already be in the item map under that key to appear.
					addMenuItem(prefs, cccMenu, new Long(commandInfo
							.getInternalId()));					
					added = true;
				}
			}
		}
		if (added) {
			if (addSeparator)
				menu.addSeparator();
			menu.add(cccMenu);
		}
		return added;
	}

	/**
	 * Gets the sandbox of this component.
	 * 
	 * @see #sandbox
	 */
	@Override
	public Sandbox getSandbox() {
		return sandbox;
	}

	@Override
	public HashMap getItemMap() {
		return itemMap;
	}

	/**
	 * Returns the menu bar of this component.
	 */
	@Override
	public JMenuBar getMenuBar() {
		return menuBar;
	}

	/**
	 * Adds the action of a visible menu item to the action list.
	 * 
	 * @param menuItem
	 *            item to test
	 * @param actionsList
	 *            menu bar's list of actions
	 */
	private void collectItemActions(JMenuItem menuItem, ExtActionList actionsList) {
		if (menuItem.isVisible()) {
			final Action action = menuItem.getAction();
			if (action instanceof ExtAction) {
				actionsList.addAction((ExtAction) action);
			}
		}
	}

	/**
	 * Test for menu visibility and, if visible, recursively collects the actions of its
	 * subordinates.
	 * 
	 * @param menu
	 *            menu to test
	 */
	private void collectMenuActions(JMenu menu, ExtActionList actionsList) {
		if (menu.isVisible()) {
			for (int x = menu.getMenuComponentCount() - 1; x >= 0; x--) {
				final Component comp = menu.getMenuComponent(x);
				if (comp instanceof JMenu) {
					this.collectMenuActions((JMenu) comp, actionsList);
				} else if (comp instanceof JMenuItem) {
					this.collectItemActions((JMenuItem) comp, actionsList);
				}
			}
		}
	}

	/**
	 * With a busy cursor, unloads the plugins and handles the refresh message.
	 */
	public void refresh() {
		try {
			CursorMgr.showBusy();
			final ExtIterator itr = this.mainPanel.cargoIterator();
			for (itr.reset(); itr.hasNext();) {
				final Cargo cargo = (Cargo) itr.next();
				final Component cmp = cargo.getComponent();
				if (cmp instanceof Plugin) {
					((Plugin) cmp).unload();
				}
			}
			this.onMessage(this, 110);
		} catch (Throwable t) {
			ErrorProcessing.reportWithContext(t, "refresh in DockabelComponent");
		} finally {
			CursorMgr.showNormal();
		}
	}

	/**
	 * Subclass should overload this method to return the filter categories associated with this
	 * component.
	 * 
	 * @return array of filter category ids, or null, meaning none.
	 */
	public int[] getFilterIds() {
		return null;
	}

	/**
	 * Captures a scaled screen image of this component as the preview icon of the layout item.
	 */
	private void captureThumbnail(CargoLayoutItem item) {
		// Any failure, including a component not yet shown on screen, is reported and leaves the
		// item without a preview icon.
		try {
			final Point p = this.getLocationOnScreen();
			final int x = p.x;
			final int y = p.y;
			final BufferedImage capture = new Robot()
					.createScreenCapture(new Rectangle(x, y, this.getWidth(),
							this.getHeight()));

			// The longer side is fixed at 165 and the other follows the aspect ratio; a 1200x800
			// capture gives ratio 1.5 and a 165x110 thumbnail. A square capture takes the else
			// branch and yields 165x165.
			final double ratio = (double) capture.getWidth()
					/ (double) capture.getHeight();
			int width = 0;
			int height = 0;
			if (capture.getWidth() > capture.getHeight()) {
				width = 165;
				height = (int) (width / ratio);
			} else {
				height = 165;
				width = (int) (height * ratio);
			}
			final BufferedImage thumb = this.scaleImage(capture, width, height,
					RenderingHints.VALUE_INTERPOLATION_BICUBIC, true);
			final ImageIcon imgIcon = new ImageIcon(thumb);
			imgIcon.setDescription("Preview: " + item.getName() + " ["
					+ item.getTypeName() + "]");

			final CustomOrBuiltinIcon customIcon = new CustomOrBuiltinIcon();
			customIcon.setIcon(imgIcon);
			item.setPrimaryIcon(customIcon);
		} catch (Throwable t) {
			ErrorProcessing.report(t);
		}
	}

	/**
	 * Scale the given image to the new dimensions. use successive halfing to get better quality
	 * results because this will pass through all the intermediate pixel colours
	 */
	public BufferedImage scaleImage(BufferedImage capture, int w, int h,
			Object quality, boolean isPreserveAlpha)
	{
		// Opaque sources get an RGB buffer, anything else ARGB, so transparency survives each
		// intermediate pass.
		final int imageType = (capture.getTransparency() == Transparency.OPAQUE) ? BufferedImage.TYPE_INT_RGB
				: BufferedImage.TYPE_INT_ARGB;
		BufferedImage ret = capture;
		int currW = w;
		int currH = h;
		if (isPreserveAlpha) {
			currW = capture.getWidth();
			currH = capture.getHeight();
		}

		// With isPreserveAlpha each pass halves the side still larger than its target, clamping at
		// the target; for example a 1000-wide capture scaled to 165 goes 500, 250, 165 in three
		// passes. Without it the first pass jumps straight to w by h and the loop ends.
		do {
			if (isPreserveAlpha && currW > w) { // in case image is larger, get
												// closer
				currW /= 2;
				if (currW < w) { // clamp as needed
					currW = w;
				}
			} else {
				currW = w;
			}

			if (isPreserveAlpha && currH > h) {
				currH /= 2;
				if (currH < h) {
					currH = h;
				}
			} else {
				currH = h;
			}

			final BufferedImage tmp = new BufferedImage(currW, currH, imageType);
			final Graphics2D g2 = tmp.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, quality);
			g2.drawImage(ret, 0, 0, currW, currH, null);
			g2.dispose();
			ret = tmp;
		} while (currW != w || currH != h);

		return ret;
	}

	/**
	 * Creates a layout item from the current state of this component.
	 * 
	 * @param layoutName
	 *            name for layout
	 * @param captureThumb
	 *            true to capture a screen thumbnail of this window
	 * @param allActive
	 *            true to mark all preference entries as active
	 * @return prepared layout entry
	 */
	public LayoutItem buildLayoutItem(String layoutName, boolean captureThumb,
			boolean allActive) {
		final CargoLayoutItem item = new CargoLayoutItem(Client.getUserOptions(),
				this.instanceId);
		item.setName(layoutName);
		item.setPortData((Port.Data) this.mainPanel.createData());
		// the arrangement is the live one: the item is valid whatever layout the options held
		item.setValid(true);
		item.setEnabled(this.leftStrip.isVisible());

		if (captureThumb) {
			this.captureThumbnail(item);
		}

		LinkedNodeList prefList = item.getPrefEntries();
		prefList.clear();
		final ExtIterator c2 = this.mainPanel.cargoIterator();
		for (c2.reset(); c2.hasNext();) {
			final Cargo cargo = (Cargo) c2.next();
			final Component cmp = cargo.getComponent();
			if (cmp instanceof ViewPreferences.IndexProvider) {
				PreferenceItem prefItem = null;
				final ViewPreferences.IndexProvider prefProvider = (ViewPreferences.IndexProvider) cmp;
				if (cmp instanceof ActivePreferenceItemProvider) {
					prefItem = ((ActivePreferenceItemProvider) cmp).getActivePreferenceItem();
				} else {
					// Preferences come first from an active-item provider, then from the instance
					// state by index, then from the list's active item; a cargo with none of these
					// is left out of the layout.
					prefItem = this.instanceState.getPreference(prefProvider
							.getIndex());
					if (prefItem == null) {
						if (cmp instanceof ActiveItemPreferenceListProvider) {
							prefItem = ((ActiveItemPreferenceListProvider) cmp)
									.getPreferenceList().getActiveItem();
						}
					}
				}

				if (prefItem != null) {
					final CargoLayoutItem.PrefEntry pe = new CargoLayoutItem.PrefEntry(
							cargo.getKey(), cargo.getTitle(), prefProvider.getIndex(),
							this.instanceId, prefItem);
					pe.setActive(allActive);
					prefList.add(pe);
				}
			}
		}

		// Toolbars
		prefList = item.getActivePrefEntries();
		prefList.clear();
		// Indices 8 and 9 are the toolbar and menu bar preferences, the same ones refreshToolbars
		// reads.
		CargoLayoutItem.PrefEntry pe = new CargoLayoutItem.PrefEntry(
				this.instanceState, DockableComponent.resourceBundle.getString("Toolbar"),
				8, this.instanceId);
		pe.setActive(allActive);
		prefList.add(pe);

		// Menubar
		pe = new CargoLayoutItem.PrefEntry(this.instanceState, DockableComponent.resourceBundle.getString("Menubar"),
				9, this.instanceId);
		pe.setActive(allActive);
		prefList.add(pe);

		// Add actual preference objects here.
		final ExtIterator itm = this.mainPanel.openProviders(true);
		for (itm.reset(); itm.hasNext();) {
			final CargoProvider provider = (CargoProvider) itm.next();
			if (provider instanceof ViewPreferences.IndexProvider) {
				final ViewPreferences.IndexProvider prefProvider = (ViewPreferences.IndexProvider) provider;
				prefList.add(new CargoLayoutItem.PrefEntry(this.instanceState,
						provider.getCode(), prefProvider.getIndex(),
						this.instanceId));
			}
		}

		// Filters
		final LinkedNodeList filterList = item.getFilterEntries();
		filterList.clear();
		final int[] filterIds = this.getFilterIds();
		if (filterIds != null) {
			for (int ii = 0; ii < filterIds.length; ++ii) {
				final CargoLayoutItem.FilterEntry fe = new CargoLayoutItem.FilterEntry(
						filterIds[ii], this.instanceState
								.getFilters(filterIds[ii]));
				fe.setActive(allActive);
				filterList.add(fe);
			}
		}
		return item;
	}

	@Override
	public LayoutItem buildLayoutItem(String layoutName, boolean captureThumb) {
		return this.buildLayoutItem(layoutName, captureThumb, false);
	}

	public void selectLayoutItem(String name) {
		final LayoutPreferenceList layoutList = (LayoutPreferenceList) this.sandbox
				.getViewPreferences().getPreferenceList(14,
						this.instanceId);
		if (layoutList != null) {
			if (name != null && name.length() > 0) {
				final ExtIterator itm = layoutList.extIterator();
				for (itm.reset(); itm
						.hasNext();)
				{
					final LayoutItem item = (LayoutItem) itm.next();
					// Names match case-insensitively and only the first match is selected.
					if (item != null && item.getName().equalsIgnoreCase(name)) {
						layoutList
								.selectItem(item);
						break;
					}
				}
			}
		}
	}

	/**
	 * Applies the layout of the action item and optionally refocuses the main panel.
	 * 
	 * @param layoutAction
	 *            action delgate with layout item
	 * @param bFullApply
	 *            true to reset the focus of the main panel afterwards
	 */
	@Override
	public void applyLayoutAction(LayoutActionItem layoutAction, boolean bFullApply) {
		final CargoLayoutItem layoutItem = layoutAction.getCargoItem();
		if (layoutItem == null) {
			return;
		}

		else {
			// Skipped entirely when the item is valid and the main panel refuses the layout; an
			// invalid item still applies its filters and active items but never touches the port
			// data or the left strip.
			if (!layoutItem.isValid() || this.mainPanel.canApplyLayout()) {
				layoutItem.refreshActiveItems(this, true);
				// Do filters
				boolean fireMessage = false;
				final ExtIterator itr = layoutItem.getFilterEntries()
						.extIterator();
				for (itr.reset(); itr.hasNext();) {
					final CargoLayoutItem.FilterEntry fe = (CargoLayoutItem.FilterEntry) itr
							.next();
					if (fe.isActive()) {
						this.instanceState.setFilters(fe.getCategory(),
								fe.getFields());
						this.sandbox.getMessenger().sendMessage(this,
								FilterControl.messageIdFor(fe.getCategory()));
						fireMessage = true;
					}
				}
				if (fireMessage) {
					this.sandbox.getMessenger().sendMessage(this,
							218);
				}
				// Port data and left-strip visibility are restored before the cargo entries are
				// synced, so the synced cargos land in the restored arrangement; an exception
				// while restoring is printed and the sync still runs.
				if (layoutItem.isValid()) {
					try {
						this.mainPanel.loadData(layoutItem.getPortData());
						this.leftStrip.setVisible(layoutItem.isEnabled());
					} catch (Exception e) {
						e.printStackTrace();
					}
					layoutItem.syncCargoEntries(this, this.mainPanel, true);
				}
				// Passing null lets the main panel choose the focus itself after a full apply.
				if (bFullApply) {
					this.mainPanel.focusComponent((java.awt.Component) null);
				}

				this.revalidate();
				this.repaint();
			}
		}
	}

	/** Adds an ExtActionListener to the action of the given id. */
	@Override
	public void addListener(Integer id, ExtActionListener listener) {
		if (listener != null) {
			final ExtAction action = (ExtAction) this.itemMap.get(id);
			if (action != null) {
				action.addListener(listener);
			}
		}
	}

	/** Removes an ExtActionListener from the action of the given id. */
	@Override
	public void removeListener(Integer id, ExtActionListener listener) {
		if (listener != null) {
			final ExtAction action = (ExtAction) this.itemMap.get(id);
			if (action != null) {
				action.removeListener(listener);
			}
		}
	}

	/** Same as addListener: a view's listener for the action of the given id. */
	public void registerActionListener(Integer id, ExtActionListener listener) {
		this.addListener(id, listener);
	}

	/** Same as removeListener. */
	public void unregisterActionListener(Integer id, ExtActionListener listener) {
		this.removeListener(id, listener);
	}

	/** Listeners forwarding this component's actions to the actions a plugin registered, by id. */
	private final HashMap<Integer, ExtActionListener> registeredActions = new HashMap<Integer, ExtActionListener>();

	/**
	 * Lets a plugin's action serve this component's action of the given id: performing it runs
	 * the plugin's action, and its enabled state follows the plugin's.
	 */
	public void attachAction(Integer id, final ExtAction pluginAction) {
		if (pluginAction == null) {
			return;
		}
		this.detachAction(id, null);
		final ExtActionListener listener = new ExtActionListener() {
			public void actionPerformed(ActionEvent e) {
				pluginAction.actionPerformed(e);
			}

			public void applyEnabled(ExtAction action) {
				action.setEnabled(pluginAction.isEnabled());
			}
		};
		this.registeredActions.put(id, listener);
		this.addListener(id, listener);
	}

	/** Ends what registerAction began for the given id (null action: whatever is registered). */
	public void detachAction(Integer id, ExtAction pluginAction) {
		final ExtActionListener listener = this.registeredActions.remove(id);
		if (listener != null) {
			this.removeListener(id, listener);
		}
	}

	/** Returns the ReportFormsPane containing a report input field, or null. */
	public Component findReportFormsPane(Object opEvent) {
		Container pane = null;
		if (opEvent instanceof ReportInputField) {
			final ReportInputField inputField = (ReportInputField) opEvent;
			pane = SwingUtilities.getAncestorOfClass(ReportFormsPane.class,
					inputField.getPanel());
		}
		return pane;
	}

	/**
	 * Returns the workflow info providers of this component; null by default.
	 */
	public ArrayList<WorkFlowInfoProvider> getWorkFlowProviders() {
		return null;
	}

	private void openWorkFlowForms(WorkFlowNode node) {
		// Only forms with flag 1 are placed, and only if no cargo with that report id is already
		// open, so repeated refreshes do not duplicate forms.
		for (final WFFormData formData : node.getForms()) {
			if (formData.hasFlag(1)) {
				final Long id = formData.getReportId();
				if (this.mainPanel.findCargo(id) == null) {
					final CargoProvider provider = this.mainPanel
							.findProvider(Long.valueOf(formData.getReportId()));
					if (provider != null) {
						ViewControlDialog.placeProvider(this.mainPanel, provider);
					}
				}
			}
		}
		// a form the node hides (flag 2) is no longer accessible: its pane is cloaked
		this.mainPanel.toggleReportPanes(null);
	}

	/**
	 * Opens the forms of the current workflow node of each provider, falling back to the form
	 * node, then optionally focuses the given component.
	 */
	public void refreshWorkFlow(boolean bFocus, Component comp) {
		final ArrayList list = this.getWorkFlowProviders();
		if (list != null) {
			for (Iterator itr = list.iterator(); itr.hasNext();) {
				final WorkFlowInfoProvider provider = (WorkFlowInfoProvider) itr.next();
				if (provider != null) {
					final WorkFlowItem item = provider.getItem(this.sandbox);
					if (item != null) {
						final WorkFlowState state = provider.getState(this.sandbox);
						if (state != null) {
							// If state is available use it to find the
							// latest-node
							final WorkFlowNode node = item.findNodeById(state
									.getLatestNodeId());
							// A missing latest node or one without forms falls back to the item's
							// form node; the form node is used only when it has forms.
							if ((node == null) || node.getForms().isEmpty()) {
								// If latest-node has no form data, use form-node
								final WorkFlowNode formNode = item
										.getFormNode();

								if (formNode != null
										&& !formNode.getForms().isEmpty())
								{
									this.openWorkFlowForms(formNode);
								}

							}
							else {
								this.openWorkFlowForms(node);
							}
						}
						else {
							// If state is unavailable use form-node
							final WorkFlowNode formNode = item
									.getFormNode();

							if (formNode != null
									&& !formNode.getForms().isEmpty())
							{
								this.openWorkFlowForms(formNode);
							}
						}
					}
				}
			}
		}

		if (bFocus) {
			this.mainPanel.focusComponent(comp);
		}
	}

	/**
	 * Message sink.
	 * 
	 * @param source
	 *            messsage sender
	 * @param message
	 *            message id
	 */
	@Override
	public void onMessage(Object source, int message) {
		switch (message) {
			case 110: {
				// Only the active instance repopulates; a ReportFormsPane whose provider is
				// missing or is not a MasterReportCargoProvider gets closed.
				if (this.sandbox.activeInstanceId == this.instanceId) {
					this.populateItems(this.itemMap, this.cargoList);
					final ExtIterator itmCargo = this.mainPanel.cargoIterator();
					for (itmCargo.reset(); itmCargo.hasNext();) {
						final Cargo cargo = (Cargo) itmCargo.next();
						final Component cmp = cargo.getComponent();
						if (cmp instanceof ReportFormsPane) {
							final CargoProvider provider = this.mainPanel
									.findProvider(cargo.getKey());
							if (provider != null
									&& provider instanceof MasterReportCargoProvider)
							{
								((ReportFormsPane) cmp).applyReport(((MasterReportCargoProvider) provider)
										.getReport());
								if (cargo instanceof DefaultCargo) {
									((DefaultCargo) cargo).setTitle(provider
											.getCode());
								}
							} else {
								this.mainPanel.closeCargo(cargo);
							}
						}
					}
					// Toolbars are rebuilt after the providers are repopulated, and workflow forms
					// are opened last with focus left to the main panel.
					this.refreshToolbars();
					this.refreshWorkFlow(true, null);
				}
			}
				break;
			case 149:
			case 150:
			case 151:
			case 152:
				this.refreshToolbars();
				break;
			default:
				break;
		} // switch
		// a message tells of changed data or selection: the enabled state of the actions follows
		if (this.actionList.isListening()) {
			this.actionList.updateLater();
		}
	}

	/**
	 * Port holding the cargos of this component.
	 */
	public class MainPanel extends CoscrollPort {
		/** True until the first layout with a positive width. */
		public boolean	   firstLayoutPending	= true;
		/** viewAliases maps default cargos to override cargos. */
		public HashMap	 viewAliases;

		/** Allocates the alias map and adds aliases. */
		public MainPanel() {
			this.viewAliases = new HashMap(2);
			this.viewAliases.put("PORTFOLIOGANTT_VIEW", "TASKGANTT_VIEW");
			this.viewAliases
					.put("PORTFOLIOPROJLIST_VIEW", "PROJLIST_VIEW");
		}

		/** Iterates the cargo providers, filtered by the workspace criteria if requested. */
		@Override
		public ExtIterator openProviders(boolean bFilter) {
			return new CriteriaExtIterator(DockableComponent.this.cargoList, bFilter ? 
					DockableComponent.this.getCriteria() : null);
		}

		/**
		 * Whether a saved layout may rearrange this port: not while one of its cargos is
		 * maximized over the others.
		 */
		public boolean canApplyLayout() {
			return !isMaximized();
		}

		/**
		 * Puts newCargo where oldCargo is docked (hintCode: the docking hint) and takes oldCargo out
		 * of the panel; with a null newCargo oldCargo is only detached.
		 */
		public void replaceCargo(Cargo newCargo, Cargo oldCargo, int hintCode) {
			if (oldCargo == null || getVessel(oldCargo) == null) {
				if (newCargo != null) {
					showCargo(newCargo);
				}
				return;
			}
			if (newCargo != null) {
				dock(oldCargo, newCargo, hintCode);
			}
			closeCargo(oldCargo);
		}

		/** True while this component's instance is the active one of the sandbox. */
		@Override
		public boolean isCoscrollEnabled() {
			return (DockableComponent.this.instanceId == DockableComponent.this.sandbox.activeInstanceId);
		}

		/**
		 * Gives the keyboard focus to the cargo holding the given component; with null (or a
		 * component in no cargo) to the cargo that last had the focus, else the active one.
		 */
		public void focusComponent(Component comp) {
			Cargo cargo = comp != null ? findCargoByComponent(comp) : null;
			if (cargo == null) {
				cargo = getFocusedCargo() != null ? getFocusedCargo() : getActiveCargo();
			}
			if (cargo != null) {
				focusCargo(cargo);
			} else if (comp != null) {
				comp.requestFocusInWindow();
			}
		}

		@Override
		public Cargo findCargo(Object key) {
			// Aliased keys are looked up under their override view, so a default view key finds
			// the override cargo.
			final Object alias = this.viewAliases.get(key);
			return super.findCargo(alias != null ? alias : key);
		}

		/**
		 * Lays out the port and applies a pending link after the first layout with a positive
		 * width.
		 */
		@Override
		public void doLayout() {
			try {
				super.doLayout();
				// The pending link is applied only on the first layout with a positive width, so
				// zero-width layouts before display neither apply it nor clear the flag.
				if (!this.firstLayoutPending) {
				} else if (this.getWidth() > 0) {
					this.firstLayoutPending = false;
					if (DockableComponent.this.pendingLink != null) {
						DockableComponent.this.applyPendingLink(DockableComponent.this.pendingLink);
					}
				}
			} catch (Exception e) {
				ErrorProcessing.report(e);
			}
		}

		class Attacher implements Runnable {
			@Override
			public void run() {
				// Does nothing until the first sized layout has happened; doLayout handles the
				// link itself in that case.
				if (firstLayoutPending) {
					// skip
				} else if (DockableComponent.this.pendingLink != null) {
					DockableComponent.this.applyPendingLink(DockableComponent.this.pendingLink);
				}
			}

		}

		class Formatter implements Runnable {
			@Override
			public void run() {
				arrangeComponents((Component) null);
				// Deferred so the link is applied only after the arrangement has been laid out.
				SwingUtilities.invokeLater(new Attacher());
			}
		}
	}

	/**
	 * Toolbar combo box listing the view preferences of the focused view.
	 */
	@SuppressWarnings("unchecked")
	static public class ViewPrefListCombo extends PopupMenuComboBox implements
			ToolBarItem, ItemListener, ExtActionProvider, MessageListener
	{
		public Sandbox					   sandbox;
		public DockableComponent			  owner;
		public long				   componentId;
		public ExtAction				   vplAction;
		public ActiveItemPreferenceListProvider cachedProvider;

		/**
		 * Creates the combo box and binds its resources.
		 */
		public ViewPrefListCombo(Sandbox sandbox, DockableComponent owner, long componentId) {
			this.sandbox = sandbox;
			this.owner = owner;
			this.componentId = componentId;

			this.addItemListener(this);
			this.setBundle(
					DockableComponent.resourceBundle, "cbViewPreference");

			this.setHelpId("tbactionViewPreference");

			this.vplAction = new VPLAction();
			if (Util.hasFlag(1)) {
				this.setBackground(SystemColor.control);
			}
		}

		/**
		 * Adds this item as a messasge listener and restict the size.
		 */
		@Override
		public void addNotify() {
			super.addNotify();
			// Fix the width to that of 25 digits
			Dimension prefD = this.getPreferredSize();
			// The combo width is pinned to the rendered width of 25 digits in the current font, so
			// it never resizes with its content.
			prefD.width = this.getFontMetrics(this.getFont()).stringWidth("1234567890123456789012345");
			this.setPreferredSize(prefD);
			this.setMinimumSize(prefD);
			this.setMaximumSize(prefD);

			this.sandbox.getMessenger().addListener(this);
		}

		/**
		 * Removes this item as a message listener.
		 */
		@Override
		public void removeNotify() {
			super.removeNotify();
			this.sandbox.getMessenger().removeListener(this);
		}

		/**
		 * Returns the vplAction instance.
		 */
		@Override
		public ExtAction getExtAction() {
			return this.vplAction;
		}

		public void clearCachedProvider() {
			this.cachedProvider = null;
		}

		/**
		 * Applies the selected preference item to the focused view and to the instance state.
		 */
		@Override
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				final Cargo cargo = this.owner.getMainPanel().getFocusedCargo();
				if (cargo != null) {
					final Component comp = cargo.getComponent();
					final PreferenceItem item = (PreferenceItem) this
							.getSelectedItem();
					// When the view takes the item through ActivePreferenceItemProvider, the list
					// is only marked active and not saved; otherwise it is saved here.
					boolean doSet = false;
					if (comp instanceof ActivePreferenceItemProvider) {
						final ActivePreferenceItemProvider activeProvider = (ActivePreferenceItemProvider) comp;
						activeProvider.setActivePreferenceItem(item);
						activeProvider.applyPreferenceItem();
						doSet = true;
					}
					if (item instanceof ViewPreferences.IndexProvider) {
						final int index = ((ViewPreferences.IndexProvider) item).getIndex();
						this.owner.getInstanceState().setPreference(index,
								item);						
					}
					if (comp instanceof ActiveItemPreferenceListProvider) {
						final ActiveItemPreferenceList itemList = 
							((ActiveItemPreferenceListProvider) comp).getPreferenceList();
						itemList.setActiveItem(item);
						if (!doSet) {
							itemList.save();
						}
					}

				}
			}
		}

		@Override
		public String getLabel() {
			return DockableComponent.resourceBundle.getString("View_Preference");
		}

		/** The toolbar command key of the combo (also its help id). */
		@Override
		public String getCommand() {
			return "tbactionViewPreference";
		}

		@Override
		public Icon getIcon() {
			return ImageUtil.loadMenuIcon("combobox.png");
		}

		/**
		 * Clears the cached provider upon the messages that may change it.
		 * 
		 * @param source
		 *            message sender
		 * @param mid
		 *            messsage ID
		 */
		@Override
		public void onMessage(Object source, int mid) {
			switch (mid) {
				case 24:
				case 28:
				case 29:
				case 39:
				case 109:
				case 121:
				case 122:
				case 123:
				case 124:
				case 125:
				case 126:
				case 128:
				case 129:
				case 130:
				case 131:
				case 132:
				case 134:
				case 135:
				case 136:
				case 137:
				case 138:
				case 139:
				case 140:
				case 141:
				case 142:
				case 143:
				case 144:
				case 145:
				case 146:
				case 147:
				case 148:
				case 153:
				case 154:
				case 155:
				case 156:
				case 186:
					this.clearCachedProvider();
					break;
				default:
					break;
			}
		}

		/**
		 * ExtAction to manage VPL functionality.
		 */
		class VPLAction extends ExtAction {
			public VPLAction() {
				super(DockableComponent.resourceBundle, "", null);
			}

			/**
			 * Updates the combo box for the focused view's preference list (if any).
			 * 
			 * @param action
			 *            the ViewPreferenceList action
			 */
			@Override
			public void applyEnabled(ExtAction action) {
				ActiveItemPreferenceListProvider listProvider = null;
				int index = -1;
				final Cargo cargo = ViewPrefListCombo.this.owner.getMainPanel().getFocusedCargo();
				Component comp = null;
				if (cargo != null) {
					comp = cargo.getComponent();
					if (comp instanceof ActiveItemPreferenceListProvider) {
						listProvider = (ActiveItemPreferenceListProvider) cargo
								.getComponent();
					}
					if (comp instanceof ViewPreferences.IndexProvider) {
						index = ((ViewPreferences.IndexProvider) comp)
								.getIndex();
					}
				}

				// The model is rebuilt only when the focused provider changes; the message
				// listener clears the cache so the next applyEnabled rebuilds even for the same
				// provider.
				if (listProvider != ViewPrefListCombo.this.cachedProvider) {
					if (listProvider == null) {
						ViewPrefListCombo.this.setEnabled(false);
					} else {
						final Workspace ws = ViewPrefListCombo.this.sandbox.getActiveWorkspace();
						final Criteria statusCrit = ws != null ? ws
								.createAllowedCriteria() : null;
						final ActiveItemPreferenceList itemList = listProvider
								.getPreferenceList();
						final ComboBoxModel model;
						if (comp instanceof ActivePreferenceItemProvider) {
							model = itemList
									.createProviderModel(statusCrit,
											(ActivePreferenceItemProvider) comp);
						} else if (index >= 0) {
							model = itemList.createManagedModel(statusCrit,
									ViewPrefListCombo.this.owner.getInstanceState()
											.createPreferenceManager(
													index,
													ViewPrefListCombo.this.owner.getTabId()));
						} else {
							model = itemList.createModel(statusCrit);
						}
						ViewPrefListCombo.this.setModel(model);
						ViewPrefListCombo.this.setEnabled(true);
					}
					ViewPrefListCombo.this.cachedProvider = listProvider;
				} else if (comp instanceof ActivePreferenceItemProvider) {
					ViewPrefListCombo.this.setSelectedItem(((ActivePreferenceItemProvider) comp)
									.getActivePreferenceItem());
				}
			}
		}
	}

	/**
	 * Pops up the user options dialog and select the item corresponding to the one in hand.
	 */
	public static class OptionsAction extends ExtAction {
		public DockableComponent	  component;
		public ActiveViewProvider	 viewProvider;

		/**
		 * Sets up the action with its resources and icon.
		 * 
		 * @param component
		 *            owner
		 * @param viewProvider
		 *            active view provider
		 */
		public OptionsAction(DockableComponent component, ActiveViewProvider viewProvider) {
			super(DockableComponent.resourceBundle, "_Options_", "Show_options_dialog",
					ImageUtil.loadMenuIcon("options.png"), null);

			this.component = component;
			this.viewProvider = viewProvider;
			this.setResourceKey("Options");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The item is looked up in priority order: provider, getter, instance state by index,
			// then the list's active item; the dialog opens even when none is found.
			final Component comp = this.viewProvider.getActiveView();
			PreferenceItem item = null;
			if (comp instanceof ActivePreferenceItemProvider) {
				item = ((ActivePreferenceItemProvider) comp).getActivePreferenceItem();
			}
			if ((item == null) && (comp instanceof ActivePreferenceItemGetter)) {
				item = ((ActivePreferenceItemGetter) comp).getPreferenceItem();
			}
			if ((item == null)
					&& (comp instanceof ViewPreferences.IndexProvider)
					&& (this.component != null))
			{
				final int index = ((ViewPreferences.IndexProvider) comp).getIndex();
				item = this.component.getInstanceState().getPreference(index);
			}
			if ((item == null) && (comp instanceof ActiveItemPreferenceListProvider)) {
				item = ((ActiveItemPreferenceListProvider) comp).getPreferenceList().getActiveItem();
			}
			final UserOptionsMasterDialog dlg = new UserOptionsMasterDialog();
			if (item != null) {
				dlg.selectNodeByItem(item);
			}
			dlg.restoreWindowState();
		}
	}

	/**
	 * Gets the port holding the cargos.
	 * 
	 * @see #mainPanel
	 */
	public CoscrollPort getMainPanel() {
		return this.mainPanel;
	}

	/**
	 * Shows a layout action item: in a tab of its own (found by the item's name, else added) when newTab is
	 * set, else in this component; the item's layout is applied there.
	 */
	@Override
	public void handleActionItem(LayoutActionItem item, boolean newTab) {
		final Component target = newTab ? LayoutActionItem.Helper.getComponent(item) : this;
		if (target instanceof DockableComponent)
			((DockableComponent) target).applyLayoutAction(item, true);
	}

	/** Same as {@link #applyLayoutAction(LayoutActionItem, boolean)}. */
	public void applyLayout(LayoutActionItem layoutAction, boolean bFullApply) {
		applyLayoutAction(layoutAction, bFullApply);
	}

	/**
	 * Gets this instance's state.
	 * 
	 * @see #instanceState
	 */
	public InstanceState getInstanceState() {
		return this.instanceState;
	}

	/**
	 * Applies the default layout of this instance, if there is one.
	 *
	 * @return true if a default layout was applied, false otherwise.
	 */
	public boolean applyDefaultLayout()
	{
		LayoutPreferenceList lpl = (LayoutPreferenceList)
				this.sandbox.getViewPreferences().getPreferenceList(14, this.instanceId);
		if(lpl != null)
		{
			LayoutItem aLayout = lpl.getCurrentLayout();

			if (aLayout != null)
			{
				lpl.applyItem(this, aLayout, false);

				return(true);
			}
		}

		return(false);
	}

} // class DockableComponent
