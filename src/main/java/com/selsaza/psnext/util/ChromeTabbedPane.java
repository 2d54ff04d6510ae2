package com.selsaza.psnext.util;

import com.selsaza.psnext.images.ImageUtil;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A tabbed pane whose tabs have a close button and can be rearranged by
 * dragging.
 */
public class ChromeTabbedPane extends ExtJTabbedPane {
	public static ResourceBundle resources = ExtResourceBundle.forBaseName("util.ChromeTabbedPane");

	/**
	 * Tab width
	 */
	public int tabWidth;

	/**
	 * Minimum tab width
	 */
	public int minTabWidth;

	/**
	 * true means that the tabs layout has to be recomputed
	 */
	public boolean layoutPending = false;

	/**
	 * Construct an empty tabbedPane.
	 */
	public ChromeTabbedPane() {
		super();

		// compute tab width
		this.tabWidth = Util.textSize(25, 1).width;
		// The minimum is a fifth of the nominal width; for example, a nominal width of 200 gives a
		// minimum of 40.
		this.minTabWidth = this.tabWidth / 5;

		// Resizing changes the room available to each tab, so the widths are recomputed on every
		// resize.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				layoutTabs();
			}
		});

		// set up tabs dragging
		DragListener dl = new DragListener();
		addMouseListener(dl);
		addMouseMotionListener(dl);
	}

	/**
	 * layout tabbed pane tabs
	 */
	public void layoutTabs() {
		// set correct widths when there are enough tabs
		if (getTabCount() > 0) {
			int width = tabWidth;
			// Tabs share the pane width, less 24 pixels each for the close button. For example, a
			// 600 pixel pane with 4 tabs gives 150 - 24 = 126, so 200 pixel tabs shrink to 126,
			// but never below minTabWidth. The tab count check above avoids a division by zero.
			int available = getWidth() / getTabCount();
			// substract out the button
			available = available - 24;
			if (width > available)
				width = Math.max(available, minTabWidth);

			// set each tab component preferred size
			for (int i = getTabCount() - 1; i >= 0; i--) {
				// This cast assumes every tab component was installed by insertTab; a component of
				// another type would throw ClassCastException.
				TabComponent component = (TabComponent) getTabComponentAt(i);
				if (component != null)
					component.setPreferredWidth(width);
			}
		}

		// The pane is invalidated and validated so that the new preferred widths take effect at
		// once.
		invalidate();
		validate();

		layoutPending = false;
	}

	/*
	 * tab title handling
	 */
	@Override
	public void setTitleAt(int index, String title) {
		super.setTitleAt(index, title);
		TabComponent tabcomponent = (TabComponent) getTabComponentAt(index);
		if (tabcomponent != null)
			tabcomponent.setLabelTitle(title);
	}

	@Override
	public void setIconAt(int index, Icon icon) {
		super.setIconAt(index, icon);
		TabComponent tabcomponent = (TabComponent) getTabComponentAt(index);
		if (tabcomponent != null)
			tabcomponent.setLabelIcon(icon);
	}

	@Override
	public void insertTab(String title, Icon icon, Component component, String tip,
			int index) {
		super.insertTab(title, icon, component, tip, index);
		setToolTipTextAt(index, tip);
		// Each tab gets its own TabComponent with a close button. Its width is applied only by the
		// next layoutTabs, hence the pending flag.
		setTabComponentAt(index, new TabComponent(title, icon));
		layoutPending = true;
	}

	@Override
	public void removeTabAt(int index) {
		super.removeTabAt(index);
		if (index >= getTabCount())
			// This can happen when the last tab is removed.
			layoutTabs();
		else
			layoutPending = true;
	}

	/**
	 * Move a tab programmatically
	 */
	public void moveTab(int from, int to) {
		// the tab is removed and inserted again at its new position
		setSelectedIndex(from);
		String tit = this.getTitleAt(from);
		Icon ico = this.getIconAt(from);
		Component mine = this.getComponentAt(from);
		String tip = this.getToolTipTextAt(from);
		removeTabAt(from);
		// Removing the tab shifts every later index down by one. For example, moving tab 1 in
		// front of tab 4 removes it, tab 4 becomes 3, and the tab is inserted at 3.
		if (from < to)
			to--;
		insertTab(tit, ico, mine, tip, to);
		layoutTabs();
	}

	/**
	 * A drag begins only after the mouse moves more than 30 pixels from the press point on either
	 * axis, and only if the press was over a tab.
	 */
	class DragListener extends MouseAdapter {
		private boolean dragging = false;
		private Point pressPoint;
		private int startTabIndex, endTabIndex;
		private JRootPane rootPane;
		private Component restoreCompo;
		private DragGlassPane redrawPane;

		public DragListener() {
		}

		@Override
		public void mousePressed(MouseEvent me) {
			dragging = false;
			pressPoint = me.getPoint();
		}

		private void clearIndicator() {
			if (redrawPane != null) {
				redrawPane.setIndicatorBounds(null);
				redrawPane.repaint();
			}
		}

		@Override
		public void mouseDragged(MouseEvent me) {
			// check and start the drag in a tab of interest
			if (!dragging) {
				dragging = Math.abs(me.getX() - pressPoint.x) > 30
						|| Math.abs(me.getY() - pressPoint.y) > 30;

				if (dragging) {
					// get mouse coordinates in the tab pane
					Point coord = SwingUtilities.convertPoint(
							(Component) me.getSource(), pressPoint,
							ChromeTabbedPane.this);
					// check if we started the drag in some tab.
					startTabIndex = getUI().tabForCoordinate(ChromeTabbedPane.this,
							coord.x, coord.y);
					// While the press point is outside every tab, each later drag event repeats
					// this check and never starts a drag.
					if (startTabIndex < 0)
						dragging = false;
				}
			}

			if (dragging) {
				// get mouse coordinate in the tab pane
				Point coord = SwingUtilities.convertPoint(
						(Component) me.getSource(), me.getPoint(),
						ChromeTabbedPane.this);
				endTabIndex = getUI().tabForCoordinate(ChromeTabbedPane.this,
						coord.x, coord.y);
				if (endTabIndex < 0)
					clearIndicator();
				else {
					// draw move indicator
					Rectangle bounds = getBoundsAt(endTabIndex);
					// Shrink rectangle since it was too large
					bounds.x += 2;
					bounds.y += 2;
					bounds.width -= 5;
					bounds.height -= 5;

					// The glass pane is installed on the first indicator of a drag, and the
					// previous one is kept so it can be restored on release.
					if (redrawPane == null) {
						// install the glass pane, keeping the previous one to restore it
						rootPane = SwingUtilities.getRootPane(ChromeTabbedPane.this);
						restoreCompo = rootPane.getGlassPane();
						redrawPane = new DragGlassPane();
						rootPane.setGlassPane(redrawPane);
						redrawPane.setVisible(true);

					}
					redrawPane.setIndicatorBounds(SwingUtilities.convertRectangle(
							ChromeTabbedPane.this, bounds, redrawPane));
				}
			}
		}

		class DragGlassPane extends JComponent {
			private Rectangle indicatorBounds;
			private BasicStroke stroke = new BasicStroke(5);

			public DragGlassPane() {
				super();
			}

			/**
			 * The pane repaints only when the bounds change; null always triggers a repaint, which
			 * clears the indicator.
			 */
			public void setIndicatorBounds(Rectangle bounds) {
				if (bounds == null || !bounds.equals(indicatorBounds)) {
					this.indicatorBounds = bounds;
					repaint();
				}
			}

			@Override
			public boolean contains(int x, int y) {
				return false;
			}

			public Rectangle getIndicatorBounds() {
				return this.indicatorBounds;
			}

			@Override
			public void paintComponent(Graphics g) {
				if (indicatorBounds != null) {
					Graphics2D gr = (Graphics2D) g;
					gr.setStroke(stroke);
					gr.setColor(Color.DARK_GRAY);
					gr.drawRect(indicatorBounds.x, indicatorBounds.y,
							indicatorBounds.width, indicatorBounds.height);
				}
			}
		}

		@Override
		public void mouseReleased(MouseEvent me) {
			if (dragging) {
				// Dropping on the dragged tab itself or on the next one would leave the order
				// unchanged, because moveTab inserts in front of the target after adjusting the
				// index.
				if (redrawPane != null
						&& redrawPane.getIndicatorBounds() != null
						&& endTabIndex >= 0
						&& endTabIndex != startTabIndex
						&& endTabIndex != startTabIndex + 1) {
					ChromeTabbedPane.this.moveTab(startTabIndex, endTabIndex);
				}
				// The original glass pane is restored whether or not a move happened.
				if (redrawPane != null) {
					redrawPane.setIndicatorBounds(null);
					redrawPane.setVisible(false);
					rootPane.setGlassPane(restoreCompo);
					restoreCompo = null;
					redrawPane = null;
				}
			}
			dragging = false;
		}
	}

	/**
	 * Chrome tab widget, with a rollover close button.
	 */
	public class TabComponent extends JPanel {
		public JLabel titleLabel;
		/**
		 * -1 means the layout's own preferred width is used.
		 */
		private int preferredWidth = -1;

		/**
		 * Creates a new 'chrome' tab panel with a close button.
		 * 
		 * @param title
		 *            tab title
		 * @param icon
		 *            tab icon
		 */
		public TabComponent(String title, Icon icon) {
			super(new BorderLayout());
			this.setOpaque(false);
			titleLabel = new JLabel(title, icon, SwingConstants.LEADING);

			add(titleLabel, BorderLayout.CENTER);
			add(new TabButton(), BorderLayout.EAST);
		}

		/**
		 * Changes the icon of the label component
		 * 
		 * @param icon
		 */
		public void setLabelIcon(Icon icon) {
			titleLabel.setIcon(icon);
		}

		/**
		 * Changes the label text
		 * 
		 * @param title
		 */
		public void setLabelTitle(String title) {
			titleLabel.setText(title);
		}

		/**
		 * Set the preferred width of the tab
		 */
		public void setPreferredWidth(int pw) {
			preferredWidth = pw;
		}

		@Override
		public Dimension getPreferredSize() {
			Dimension d = super.getPreferredSize();
			// Only the width is overridden; the height still comes from the layout.
			if (preferredWidth >= 0)
				d.width = preferredWidth;
			return d;
		}

		/**
		 * Tab 'x' close button
		 */
		class TabButton extends JButton implements ActionListener {
			public int size = 15;
			public int margin = 5;

			public TabButton() {
				super();

				setIcon(ImageUtil.loadIcon("closetab.png"));
				setRolloverIcon(ImageUtil.loadIcon("closetab_rollover.png"));
				setToolTipText(resources.getString("close_this_tab"));

				// plain button without filled content area or border
				setUI(new BasicButtonUI());
				setContentAreaFilled(false);
				setBorderPainted(false);
				setRolloverEnabled(true);
				addActionListener(this);
			}

			@Override
			public void actionPerformed(ActionEvent ae) {
				// The index is looked up at click time because tabs may have been moved since this
				// component was created; -1 means the tab is already gone.
				int j = ChromeTabbedPane.this.indexOfTabComponent(TabComponent.this);
				if (j != -1)
					ChromeTabbedPane.this.removeTabAt(j);
			}

			/*
			 * Keeps the UI set in the constructor.
			 */
			@Override
			public void updateUI() {
			}
		}
	}

	/**
	 * The maximum width leaves room for all the tabs.
	 */
	@Override
	public Dimension getMaximumSize() {
		// The width is the larger of the preferred width plus 24 and tabWidth times the tab count.
		// For example, 5 tabs at 200 pixels allow at least 1000.
		Dimension ms = super.getMaximumSize();
		// allow room for tab buttons
		ms.setSize(Math.max(getPreferredSize().width + 6 + 18, tabWidth
				* getTabCount()), ms.height);
		return ms;
	}

}
