package com.selsaza.psnext.client;

import com.selsaza.psnext.framework.LayoutItemMap;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.framework.layout.LayoutActionItem;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.help.Help;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJPanel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Top strip of the client window: the layout button, the tab area with the main shortcut toolbar,
 * the dynamic toolbar and the status toolbar, in grid columns 0 to 3. It listens for message 217
 * to rebuild its shortcuts, and for a save of the workspaces to show their new names.
 */
public class ShortcutPanel extends JPanel implements MessageListener {
	public static ResourceBundle resources = ExtResourceBundle.load("client.ShortcutPanel");
	public Color borderColor = UIManager.getColor("nimbusBorder");
	public ExtJToolBar mainToolBar;
	public ExtJToolBar dynamicToolBar;
	public ExtJToolBar statusToolBar;
	public ExtJPanel tabPanel;
	public ExtJLabel spacerLabel;
	public boolean layoutWindowOpen = false;
	public JButton focusButton;
	public final ShortcutMenuMouseListener menuMouseListener = new ShortcutMenuMouseListener();

	public ShortcutPanel() {
		Util.getSandbox().getMessageDispatcher().addListener(this);
		build(false);
	}

	/**
	 * With bar true the spacer label is left as it is. Every toolbar and the tab panel are new
	 * objects, so callers must re-add tabs through setTabbedPane.
	 */
	public void build(boolean bar) {
		if (!bar) {
			spacerLabel = new ExtJLabel();
			spacerLabel.setText("");
		}
		mainToolBar = com.selsaza.psnext.util.ExtJToolBar.createDefault();
		mainToolBar.setBorder(BorderFactory.createEmptyBorder());
		dynamicToolBar = com.selsaza.psnext.util.ExtJToolBar.createDefault();
		dynamicToolBar.setBorder(BorderFactory.createEmptyBorder());
		statusToolBar = com.selsaza.psnext.util.ExtJToolBar.createDefault();
		statusToolBar.setBorder(BorderFactory.createEmptyBorder());
		// Draws a one-pixel line in borderColor along the bottom row (height - 1) before the
		// children, so children paint over it.
		tabPanel = new ExtJPanel() {
			@Override
			public void paintChildren(Graphics graphics) {
				graphics.setColor(ShortcutPanel.this.borderColor);
				int y = this.getHeight() - 1;
				graphics.drawLine(0, y, this.getWidth(), y);
				super.paintChildren(graphics);
			}
		};
		// Axis 0 is BoxLayout.X_AXIS, so the tabbed pane and main toolbar sit side by side.
		tabPanel.setLayout(new BoxLayout(tabPanel, 0));
		setLayout(new ExtGridBagLayout());
		ExtJButton button = new ExtJButton();
		button.setContentAreaFilled(false);
		button.installAction(new ShortcutPanel.PSNextLayoutPanelAction(this));
		button.setRolloverEnabled(true);
		button.setIcon(ImageUtil.loadIcon("selsaza_i_plusdrop.png"));
		button.setRolloverIcon(ImageUtil.loadIcon("selsaza_i_plusdrop.png"));
		button.setPressedIcon(ImageUtil.loadIcon("selsaza_i_plusdrop.png"));
		// Fixed 18x25, so the grid cannot stretch or shrink the layout button.
		Dimension size = new Dimension(18, 25);
		button.setMinimumSize(size);
		button.setPreferredSize(size);
		button.setMaximumSize(size);
		tabPanel.setBorder(BorderFactory.createEmptyBorder());
		this.add(button, new GridBagConstraints(0, 0, 1, 1, 0.0D, 1.0D, 17, 0, new Insets(0, 6, 0, 6), 0, 0));
		// Only the tab panel has x weight 1.0, so it takes all spare width and the toolbars to its
		// right keep their preferred size.
		this.add(tabPanel, new GridBagConstraints(1, 0, 1, 1, 1.0D, 1.0D, 16, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.add(dynamicToolBar, new GridBagConstraints(2, 0, 1, 1, 0.0D, 1.0D, 14, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.add(statusToolBar, new GridBagConstraints(3, 0, 1, 1, 0.0D, 1.0D, 13, 0, new Insets(0, 0, 0, 0), 0, 0));
		mainToolBar.setOpaque(false);
		dynamicToolBar.setOpaque(false);
		statusToolBar.setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder());
		populateShortcuts();
		ProgressStatusBar status = ProgressStatusBar.create();
		// Each component is taken from the status bar before it is added to statusToolBar, so
		// index 0 is always the next one. The loop ends once the status bar is empty.
		while (status.getComponentCount() > 0) {
			Component component = status.getComponent(0);
			status.remove(component);
			statusToolBar.add(component);
			if (component instanceof ClientBusyAnimation) {
				((ClientBusyAnimation) component).setAlignmentX(0.5F);
			} else if (component instanceof JButton){
				// If there are several buttons, the last one moved becomes focusButton.
				focusButton = (JButton) component;
				focusButton.setFocusPainted(false);
			}
		}
	}

	@Override
	public void paintChildren(Graphics graphics) {
		graphics.setColor(borderColor);
		int y = getHeight() - 1;
		graphics.drawLine(0, y, getWidth(), y);
		super.paintChildren(graphics);
	}

	/**
	 * The tabbed pane is always placed first and mainToolBar after it. Earlier children are
	 * dropped.
	 */
	public void setTabbedPane(JTabbedPane p) {
		// one row of tabs: wrapped rows would be sized for one tab a row and make the strip as
		// high as all of them
		p.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		tabPanel.removeAll();
		tabPanel.add(p);
		tabPanel.add(mainToolBar);
		validate();
	}

	@Override
	public void onMessage(Object source, int message) {
		switch (message) {
		case 217:
			reloadShortcuts();
			break;
		case Sandbox.SANDBOX_CHANGED:
			// System > Workspaces saved (Sandbox.notifyChanges)
			if (source == Workspace.class)
				renameWorkspaces();
		}
	}

	/**
	 * The workspaces of the user's role take the names they were saved under, and so do their open
	 * tabs and their entries in the layout map: the layout button lists both.
	 */
	public void renameWorkspaces() {
		UserRoleObject uro = Client.getUser().getUserRole();
		if (uro == null)
			return;
		Sandbox sandbox = Util.getSandbox();
		LayoutItemMap map = sandbox.getUserOptions().getLayoutItemMap();
		for (Object ref : uro.getResolvedMenuItems()) {
			if (ref instanceof Workspace) {
				Workspace workspace = (Workspace) ref;
				Workspace saved = (Workspace) sandbox.getWorkspaceList().getItemList().findByInternalId(workspace.getInternalId());
				if (saved != null && !saved.getName().equals(workspace.getName())) {
					Util.getApplication().getInstanceManager().setTitle(workspace.getName(), saved.getName());
					if (map != null && map.containsKey(workspace.getName()))
						map.put(saved.getName(), map.remove(workspace.getName()));
					workspace.setName(saved.getName());
				}
			}
		}
	}

	/**
	 * Both toolbars are cleared first, or the shortcuts would be added twice.
	 */
	public void reloadShortcuts() {
		this.mainToolBar.removeAll();
		this.dynamicToolBar.removeAll();
		populateShortcuts();
	}

	/**
	 * Items go to mainToolBar until a DynamicSpacer appears. The spacer itself is never added, and
	 * every item after it goes to dynamicToolBar. With no user role, the toolbars stay empty.
	 */
	public void populateShortcuts() {
		if(previewWindow != null)
			previewWindow.setVisible(false);
		ExtJToolBar toolbar = mainToolBar;
		UserRoleObject uro = Client.getUser().getUserRole();
		if (uro != null) {
			Iterator iter = uro.getToolbarItems().iterator();
			while (iter.hasNext()) {
				Object ref = iter.next();
				if (ref instanceof LayoutActionItem) {
					ComponentShortcutButton button = new ComponentShortcutButton((LayoutActionItem)ref);
					button.addMouseListener(new ShortcutMouseListener());
					toolbar.add(button);
				} else if (ref instanceof Container) {
					// items after the spacer go to the dynamic toolbar
					if (ref instanceof ExtJToolBar.DynamicSpacer) {
						toolbar = dynamicToolBar;
					} else {
						toolbar.add((Container)ref);
					}
				}
			}
		}
	}

	/**
	 * Toolbar button for one layout action. Clicking it runs the item through
	 * LayoutActionItem.Helper.
	 */
	public static class ComponentShortcutButton extends ExtJButton implements ActionListener {
		public LayoutActionItem actionItem;

		public ComponentShortcutButton(LayoutActionItem item) {
			super("");
			this.actionItem = item;
			this.setName("tbpMainTabbedPane." + item.getName());
			this.setIcon(item.getIcon());
			// A single-space tooltip makes the button register for tooltips, even though its text
			// is empty.
			this.setToolTipText(" ");
			this.addActionListener(this);
			Help.getInstance().registerComponent(this);
		}

		/** The button shows only the workspace's icon: its tip is the workspace's name. */
		@Override
		public String getToolTipText() {
			return this.actionItem.getName();
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			LayoutActionItem.Helper.getComponent(this.actionItem);
		}
	}

	/**
	 * Fields button and panel are never set here, so they must be assigned before the first mouse
	 * event.
	 */
	public class ShortcutButtonMouseListener extends ShortcutPanel.ShortcutMouseListener {
		public ShortcutPanel.ComponentShortcutButton button;
		public boolean previewShown;
		public boolean hoverActive;
		public ShortcutPanel panel;

		public ShortcutButtonMouseListener()  {}

		@Override
		public void mouseEntered(MouseEvent event) {
			if(ShortcutPanel.getPreviewWindow() != null)
				ShortcutPanel.getPreviewWindow().setVisible(false);
			// previewShown stops a second preview opening while the pointer stays on the button.
			// It is reset on release or exit.
			if (!previewShown) {
				previewShown = true;
				int x = button.getLocationOnScreen().x;
				int y = button.getLocationOnScreen().y+50;				
				Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
				// Example with a 1920-wide screen: at x = 1700, 1700+220 > 1900, so x becomes 1680
				// and the 220-wide preview keeps a 20-pixel margin.
				if(x+220 > (screenSize.width - 20))
					x = screenSize.width - 240;
				ShortcutPanel.setPreviewWindow(new LayoutPreviewWindow(x, y, button.actionItem, true));
				ShortcutPanel.getPreviewWindow().setLocation(x,y);
				ShortcutPanel.getPreviewWindow().setVisible(true);
				panel.repaint();
			}
		}

		@Override
		public void mouseReleased(MouseEvent event) {
			super.mouseReleased(event);
			if(ShortcutPanel.getPreviewWindow() != null)
				ShortcutPanel.getPreviewWindow().setVisible(false);
			previewShown = false;
		}
		@Override
		public void mouseExited(MouseEvent event) {
			previewShown = false;
			hoverActive = false;
			// No null check is made here, unlike mouseEntered and mouseReleased, so a preview must
			// already have been set.
			ShortcutPanel.getPreviewWindow().setVisible(false);
			panel.repaint();
		}
	}

	/**
	 * When the pointer leaves an open JMenu over the layout button, this closes the menu and
	 * clicks the button, so the layout window opens without a second click.
	 */
	public class ShortcutMenuMouseListener extends MouseAdapter {
		public ShortcutMenuMouseListener() {
		}

		@Override
		public void mouseExited(MouseEvent event) {
			if (event.getSource() != null && event.getSource() instanceof JMenu) {
				JMenu menu = (JMenu)event.getSource();
				if (menu.isPopupMenuVisible()) {
					Point point = SwingUtilities.convertPoint(menu, event.getPoint(), ShortcutPanel.this);
					Component component = SwingUtilities.getDeepestComponentAt(ShortcutPanel.this, (int)point.getX(), (int)point.getY());
					if (component != null && component instanceof JButton) {
						JButton button = (JButton)component;
						if (button.getAction() != null && button.getAction() instanceof ShortcutPanel.PSNextLayoutPanelAction) {
							menu.setPopupMenuVisible(false);
							menu.setSelected(false);
							button.doClick();
						}
					}
				}
			}
		}
	}

	public class ShortcutMouseListener extends MouseAdapter {
	}

	/**
	 * Externalized form: an int 0, the count, then one serializable reference per item.
	 * readExternal adds those references as they are. Call resolveItems to turn them back into
	 * LayoutActionItems.
	 */
	public static class UserItemList extends ArrayList implements Externalizable {
		public static final long serialVersionUID = 1L;

		@Override
		public void writeExternal(ObjectOutput output) throws IOException {
			output.writeInt(0);
			output.writeInt(this.size());
			Iterator iter = this.iterator();
			while (iter.hasNext()) {
				LayoutActionItem item = (LayoutActionItem)iter.next();
				output.writeObject(item.getSerializableReference());
			}
		}

		@Override
		public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
			input.readInt();
			int size = input.readInt();
			for(int x=0; x<size; x++) {
				Object o = input.readObject();
				this.add(o);
			}
		}

		public void resolveItems(Sandbox sandbox) {
			// Runs backwards so remove(i) does not shift elements that have not been visited yet.
			// Items that resolve to null are dropped.
			for (int i = this.size() - 1; i >= 0; --i) {
				LayoutActionItem item = (LayoutActionItem)this.get(i);
				LayoutActionItem resolved = (LayoutActionItem)item.resolve(sandbox);
				if (resolved == null) {
					this.remove(i);
				} else if (resolved != item) {
					this.set(i, resolved);
				}
			}
		}
	}

	public static class PSNextLayoutPanelAction extends ExtAction {
		public ShortcutPanel panel;

		public PSNextLayoutPanelAction(ShortcutPanel panel) {
			super(null, "", "", null);
			this.panel = panel;
		}
		public LayoutPanelWindow layoutWindow = null;
		
		@Override
		public void actionPerformed(ActionEvent event) {
			// Toggles: if the window is marked open, it is closed. layoutWindowOpen is only set
			// here, never cleared, so whatever closes the window must reset it.
			if (panel.layoutWindowOpen) {
				if(layoutWindow != null) {
					layoutWindow.close();
				}
			} else {
				Point location = panel.getLocationOnScreen();
				int x = location.x;
				// Opens the window just below the panel's bottom-left corner on screen.
				int y = location.y + panel.getHeight();
				panel.layoutWindowOpen = true;

				layoutWindow = LayoutPanelWindow.create(panel, x, y);
				layoutWindow.setLocation(x, y);
				layoutWindow.display();
				super.actionPerformed(event);
			}
		}
	}

	/**
	 * Shared by every panel and listener. At most one preview window is tracked at a time.
	 */
	private static LayoutPreviewWindow previewWindow = null;
	public static LayoutPreviewWindow getPreviewWindow() {return previewWindow;	}
	public static LayoutPreviewWindow setPreviewWindow(LayoutPreviewWindow window) {previewWindow = window;	return window;}
}
