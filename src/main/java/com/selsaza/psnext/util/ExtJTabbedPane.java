package com.selsaza.psnext.util;

import com.selsaza.psnext.help.PopupHelpEditListener;
import com.selsaza.psnext.help.ToolTipProvider;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.JToolTip;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * JTabbedPane that implements the ToolTipProvider interface in order to provide enhanced (multiline and
 * formatted) tooltip text.
 *
 * Tabs added through the bundle methods are mapped by title to their bundle strings so that
 * the tooltip text of each tab can be looked up.
 *
 * @see ToolTipProvider
 */
public class ExtJTabbedPane extends JTabbedPane implements ToolTipProvider
{
    private JToolTip toolTip = null;
    private String helpPage = null;
    private String bundleId = null;    /* This is shared by all tabs, so derive tip name in each case */
    /**
     * Titles are the keys, so two tabs with the same title share one entry and the later one
     * replaces the earlier.
     */
    private Map<String, BundleString> bundleStrings = new HashMap<String, BundleString>();    /* maps tab title -> bundle string */
    private boolean helpRegistered = false;

    /**
     * Create an instance without extra top inset on the tabs
    */
    public ExtJTabbedPane()
    {
        this(0);
    }

    /**
     * Create an instance whose tab labels are pushed down by the given number of pixels.
     *
     * @param extraTopInset extra top inset of the tabs
     */
    public ExtJTabbedPane(int extraTopInset)
    {
        super();         

		// The rounded-tab UI is skipped when option 4 is set, and the look-and-feel default UI is
		// kept.
		if( !Util.hasOption( 4 ) )
		{
			setUI( new ExtBasicTabbedPaneUI(extraTopInset) );
		}
        
        if(Util.isHelpEnabled() && Util.isHelpEditMode())
        {
            this.addMouseListener(new PopupHelpEditListener());
        }
    }
    
    @Override
    public void removeAll()
    {
        super.removeAll();
        // Keeps the title map in step with the tabs once they are all gone.
        bundleStrings.clear();
    }

    
    /**
	 * Registers this pane with the help system, once.
	 */
    public void registerHelp()
    {
        if (!helpRegistered)
        {
            com.selsaza.psnext.help.Help.getInstance().registerComponent(this);
            helpRegistered = true;
        }
    }

    /**
     * 
     * Adds a tab for the supplied component via
     * their title key.
     *
     * @param b the bundle
     * @param titleKey the title key for this component
     * @param component the component
     * @return Component the component
     * @see JTabbedPane#addTab
     */
    public Component addBundleTab(ResourceBundle b, String titleKey, Component component)
    {
        Component c = super.add(b.getString(titleKey), component);
        // bundleId holds only the last bundle used; tooltip lookups use the bundle id stored with
        // each tab's BundleString instead.
        this.bundleId = ((ExtResourceBundle.ForgivingResourceBundle)b).baseName;
        // The bundle is asked again for the same key; the result must equal the title used for the
        // tab, or the map entry will not be found.
        String title = b.getString(titleKey);
        this.bundleStrings.put(title, new BundleString(b, titleKey));
        if (!helpRegistered)
        {    // register now
            com.selsaza.psnext.help.Help.getInstance().registerComponent(this);
            helpRegistered = true;
        }
        return c;
    }

    /**
     * 
     * Adds a tab for the supplied component via
     * their title key. Pass an already-converted title.
     *
     * @param title the component's title
     * @param b the bundle
     * @param titleKey the component's title key
     * @param component the component
     * @return Component the component
     * @see JTabbedPane#addTab
     */
    public Component addKeyedTab(String title, ResourceBundle b, String titleKey, Component component)
    {
        Component c = super.add(title, component);
        this.bundleId = ((ExtResourceBundle.ForgivingResourceBundle)b).baseName;
        // The third argument marks the BundleString as literal, so its key is used as the tooltip
        // text and not as a resource key.
        this.bundleStrings.put(title, new BundleString(b, titleKey, true));
        if (!helpRegistered)
        {    // register now
            com.selsaza.psnext.help.Help.getInstance().registerComponent(this);
            helpRegistered = true;
        }
        return c;
    }

    /*
    * Inserts a tab for the supplied component via
    * their title key at the specified index.
    *
    * @param component the component
    * @param b the bundle
    * @param titleKey the component's title key
    * @param index the position to insert this new tab
    */
    public void insertBundleTabAt(Component component, ResourceBundle b, String titleKey, int index)
    {
        bundleId = ((ExtResourceBundle.ForgivingResourceBundle)b).baseName;
        super.add(component, b.getString(titleKey), index);
        String title = b.getString(titleKey);
        this.bundleStrings.put(title, new BundleString(b, titleKey));
        if (!helpRegistered)
        {    // register now
            com.selsaza.psnext.help.Help.getInstance().registerComponent(this);
            helpRegistered = true;
        }
    }

    /**
     * 
     * Adds a tab for the supplied component via
     * their title key.
     *
     * @param component the component
     * @param b the bundle
     * @param titleKey the component's title key
     * @return Component the component
     * @see JTabbedPane#addTab
     */
    public Component addTabFromBundle(Component component, ResourceBundle b, String titleKey)
    {
        return addBundleTab(b, titleKey, component);
    }

    /**
     * 
     * Adds a tab for the supplied component via
     * their title key.
     *
     * @param b the bundle
     * @param titleKey the component's title key
     * @param component the component
     * @return Component the component
     * @see JTabbedPane#addTab
     */
    public Component appendBundleTab(ResourceBundle b, String titleKey, Component component)
    {
        return addBundleTab(b, titleKey, component);
    }
    
    /**
     * Adds a tab for a component via a bundle string
     *
     * @param titleKey The bundle string for the tab
     * @param component the component
     * @return Component the component
     */
    public Component addTab(BundleString titleKey, Component component)
    {
        return addBundleTab(titleKey.getBundle(), titleKey.getKey(), component);
    }

    /**
     * Adds a tab for a component via a bundle string
     *
     * @param titleKey The bundle string for the tab
     * @param component the component
     * @return Component the component
     */
    public Component appendTab(BundleString titleKey, Component component)
    {
        return addBundleTab(titleKey.getBundle(), titleKey.getKey(), component);
    }
    
    /**
     * Inserts a tab for a component via a bundle string
     *
     * @param b The bundle for the tab
     * @param titleKey the title key
     * @param component the component
     * @param index the position to insert the tab at
     */
    public void insertBundleTab(ResourceBundle b, String titleKey, Component component, int index)
    {
        insertIconBundleTab(b, titleKey, null, component, index);
    }
    
    public void insertIconBundleTab(
        ResourceBundle bundle, String titleKey, Icon icon, Component component, int index)
    {
        super.insertTab(bundle.getString(titleKey), icon, component, null, index);
        this.bundleId = ((ExtResourceBundle.ForgivingResourceBundle)bundle).baseName;
        String title = bundle.getString(titleKey);
        this.bundleStrings.put(title, new BundleString(bundle, titleKey));
        if (!helpRegistered)
        {    // register now
            com.selsaza.psnext.help.Help.getInstance().registerComponent(this);
            helpRegistered = true;
        }
    }
    
	/**
	 * Paint the component after preparing the graphics context.
	 */
	@Override
	public void paintComponent( Graphics g )
	{
		Util.prepareGraphics( g, true );
		super.paintComponent( g );
	}

	/**
	 * Set the client property asking the UI to draw a thin line across the base of the tab area.
	 */
	public void setTabAreaLineAtBottom( boolean toggle )
	{
		putClientProperty( "Selsaza.TabAreaLineAtBottom", toggle );
	}

	/**
	 * Return true if the component is within one of the tabs of the pane.
	 */
	public boolean containsComponent( Component c )
	{
		return isAncestorOf( c );
	}
	
	@Override
	public void setSelectedIndex(int newIndex)
	{
 		KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		Component oldFocus = ( focusManager != null ? focusManager.getFocusOwner() : null );
		
		// when switching between tabs, take the focus first
		if ( newIndex != -1  && getSelectedIndex() != -1 )
		{		
			requestFocus();
		}		

		// do not switch if the previous focus owner inside the pane fails its validation
		if( oldFocus instanceof JComponent && containsComponent( oldFocus ) )
		{
			JComponent c = (JComponent) oldFocus;
			InputVerifier verifier = c.getInputVerifier();
			if( verifier != null && !verifier.verify( c ) )
				return;
		}

		super.setSelectedIndex(newIndex);
	}

	/**
	 * Return the background colour of the unselected {@link ExtBasicTabbedPaneUI} tabs:
	 * SystemColor.control made brighter if it is dark and darker otherwise,
	 * or dark gray if the result is too dark.
	 */
	public static Color getTabBackgroundColor()
	{
		Color control = SystemColor.control;
		
		//get the max components and set color to the opposite side
		//of the color spectrum
		
		int max = control.getBlue();
		if( control.getGreen() > max )
		{
			max = control.getGreen();
		}
		
		if( control.getRed() > max )
		{
			max = control.getRed();
		}
		
		Color color;
		
		// If the brightest channel is below 128 the control colour is lightened, otherwise
		// darkened, so tabs differ from the selected tab.
		if( max < 128 )
		{
			color = control.brighter();
		}
		else
		{
			color = control.darker();
		}
		
		max = color.getBlue();
		if( color.getGreen() > max )
		{
			max = color.getGreen();
		}
			
		if ( color.getRed() > max )
		{
			max = color.getRed();
		}
	
		// A result whose brightest channel is below 32 is shown as dark gray so tabs stay visible.
		if( max < 32 )
		{
			color = Color.darkGray;
		}

		return color;
	}

	@Override
	public void setName(String name)
	{
		super.setName(name);
	}

	@Override
	public String getBundleId()
	{
		return getBundleIdAt(getSelectedIndex());
	}

	public String getBundleIdAt(int index)
	{
		// getTitleAt throws for an index outside the tabs, including -1 when nothing is selected.
		String title = getTitleAt(index);
		if (bundleStrings.containsKey(title))
		{
			return bundleStrings.get(title).getBundleId();
		}
		return null;
	}

	public String getSelectedResourceKey()
	{
		return getResourceKeyAt(getSelectedIndex());
	}

	public String getResourceKeyAt(int index)
	{
		String title = getTitleAt(index);
		if (bundleStrings.containsKey(title) && !bundleStrings.get(title).isLiteral())
		{
			return bundleStrings.get(title).getKey();
		}
		return null;
	}

	@Override
	public String getResourceKey()
	{
		return getSelectedResourceKey();
	}

	@Override
	public String getTitle()
	{
		return getTitleAt(getSelectedIndex());
	}

	@Override
	public void setTitle(String title)
	{
		String oldTitle = getTitleAt(getSelectedIndex());
		setTitleAt(getSelectedIndex(), title);
		// The title must not be null, or equals throws NullPointerException.
		if (!title.equals(oldTitle))
		{
			// move the bundle string to the new title
			BundleString bundleString = bundleStrings.get(oldTitle);
			if (bundleString != null)
			{
				bundleStrings.remove(oldTitle);
				bundleStrings.put(title, bundleString);
			}
		}
	}

	@Override
	public String getTipTitle()
	{
		String index = Integer.toString(getSelectedIndex());
		String title = getTitleAt(getSelectedIndex());
		BundleString bundleString = bundleStrings.get(title);
		if (bundleString != null)
		{
			if (bundleString.isLiteral())
			{
				return bundleString.getKey();
			}
			// Literal entries return their key as the text itself; the others append "_Tip", for
			// example key "General" gives "General_Tip".
			return bundleString.getKey() + "_Tip";
		}
		if (getName() != null && getName().length() > 0)
		{
			// With no mapping, the selected index is inserted: name "tabs" on tab 2 gives
			// "tabs2_Tip".
			return getName() + index + "_Tip";
		}
		return null;
	}

	@Override
	public String getToolTipText()
	{
		getSelectedIndex();
		String text = super.getToolTipTextAt(getSelectedIndex());
		if (text != null && text.length() > 0)
		{
			return text;
		}
		String title = getTitleAt(getSelectedIndex());
		if (title == null || title.length() == 0)
		{
			// Tabs with an empty title are looked up by their component's name.
			title = getComponentAt(getSelectedIndex()).getName();
		}
		BundleString bundleString = bundleStrings.get(title);
		if (bundleString != null)
		{
			if (bundleString.isLiteral())
			{
				return bundleString.getKey();
			}
			text = com.selsaza.psnext.help.Help.getText(bundleString.getBundleId(), getTipTitle());
		}
		return text;
	}

	@Override
	public String getToolTipText(MouseEvent event)
	{
		// indexAtLocation returns -1 away from any tab, which makes getToolTipTextAt return null.
		return getToolTipTextAt(((JTabbedPane) event.getSource()).indexAtLocation(event.getX(), event.getY()));
	}

	@Override
	public String getToolTipTextAt(int index)
	{
		String text = null;
		// The upper bound includes getTabCount(), which is not a valid index, so getTitleAt would
		// throw for it.
		if (index >= 0 && index <= getTabCount())
		{
			text = super.getToolTipTextAt(index);
			if (text != null && text.length() > 0)
			{
				return text;
			}
			String title = getTitleAt(index);
			if (title == null || title.length() == 0)
			{
				title = getComponentAt(index).getName();
			}
			BundleString bundleString = bundleStrings.get(title);
			if (bundleString != null)
			{
				if (bundleString.isLiteral())
				{
					// Literal entries give their own text and need no help lookup.
					return bundleString.toString();
				}
				text = com.selsaza.psnext.help.Help.getText(bundleString.getBundleId(), bundleString.getKey() + "_Tip");
			}
		}
		return text;
	}

	@Override
	public void setTipTitle(String str)
	{
		setToolTipText(str);
	}

	@Override
	public void setToolTipText(String str)
	{
		// With no selected tab the text is dropped, because there is no tab to hold it.
		if (getSelectedIndex() >= 0)
		{
			super.setToolTipTextAt(getSelectedIndex(), str);
		}
	}

	@Override
	public JToolTip createToolTip()
	{
		if (toolTip == null)
		{
			toolTip = new JCustomToolTip(this, true);
		}
		return toolTip;
	}

	/**
	 * UI delegate for {@link ExtJTabbedPane} that gives the tabs a rounded-corner
	 * appearance.
	 */
	public static class ExtBasicTabbedPaneUI extends BasicTabbedPaneUI
	{
		/**
		 * Radius of the rounded top corners of each tab.
		 */
		private final int cornerRadius = 7;

		/**
		 * The width of the arc located at the top-left/top-right of each tab.
		 */
		private final int arcWidth = cornerRadius * 2;
		
		/**
		 * The height of the arc located at the top-left/top-right of each tab.
		 */
		private final int arcHeight = 2 * cornerRadius;
		
		/**
		 * Number of pixels to add to the top of the tab to push the label down.
		 */
		private final int extraTopInset;
		
		/**
		 * Adjusted insets for the tabs, computed from the UI delegate's default tab
		 * insets plus the extra top inset. Set to null if extraTopInset == 0 or
		 * the default tab insets haven't been computed yet.
		 */
		private Insets adjustedTabInsets;
			
		public ExtBasicTabbedPaneUI()
		{
			this(0);
		}
		
		public ExtBasicTabbedPaneUI(int extraTopInset)
		{
			super();
			
			this.extraTopInset = extraTopInset;
		}
		
		/**
		 * Overridden to set the left tab area inset and to compute the adjusted tab insets.
		 */
		@Override
		public void installDefaults()
		{
			super.installDefaults();
			
			if (tabAreaInsets != null)
			{
				// An 8-pixel left inset places the first tab clear of the pane's edge.
				tabAreaInsets.left = 8;
			}
			
			// installDefaults runs again when the UI is reinstalled, so the adjusted insets are
			// rebuilt from the fresh tabInsets.
			if (extraTopInset != 0 && tabInsets != null)
			{
				this.adjustedTabInsets = new Insets(
					tabInsets.top + extraTopInset,
					tabInsets.left,
					tabInsets.bottom,
					tabInsets.right
				);
			}
			else
			{
				this.adjustedTabInsets = null;
			}
		}		
		
		@Override
		public Insets getTabInsets(int tabPlacement, int tabIndex)
		{
			return (this.adjustedTabInsets == null) ? super.getTabInsets(tabPlacement, tabIndex) : this.adjustedTabInsets;
		}
		
		/**
		 * Prepare the graphics context before painting the text.
		 */
		@Override
		public void paintText(Graphics g, int tabPlacement, Font font, FontMetrics metrics,
				int tabIndex, String title, Rectangle textRect, boolean isSelected)
		{
			Util.prepareGraphics( g, true );
			super.paintText( g, tabPlacement, font, metrics, tabIndex, title, textRect, isSelected );
		}

		@Override
		public void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex)
		{
			super.paintContentBorder(g, tabPlacement, selectedIndex);
		}
		
		@Override
		public void paintContentBorderBottomEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h)
		{}
		
		@Override
		public void paintContentBorderTopEdge( Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h )
		{
			g.setColor( Color.black );

            // rects is indexed by the selected tab; the gap is left open only when that tab's
            // bottom reaches the content's top edge.
            if( (selectedIndex >= 0 ) && rects[selectedIndex].y + rects[selectedIndex].height + 1 >= y )
            {
				// the selected tab touches the pane: leave the region under it open
				Rectangle selRect = rects[selectedIndex];
				g.drawLine( x - 1, y, selRect.x + 1, y );

				if( selRect.x + selRect.width < x + w - 2 )
				{
					// draw the remainder of the edge that falls to the right of the selected
					g.drawLine( selRect.x + selRect.width - 1, y, x + w - 2, y );
				}
			}
			else
			{
				// draw a line across the whole top
				g.drawLine( x - 1, y, x + w - 2, y );
			}

			// The second row uses the control colour so the content sits flush under the black
			// line.
			g.setColor( SystemColor.control );
			g.drawLine( x, y + 1, x + w - 2, y + 1 );
        }
	    
		@Override
		public void paintContentBorderLeftEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int  y, int w, int h)
	    {
			// Only the colour is set; the left and right edges are not drawn at all.
			g.setColor( SystemColor.control );
		}
	    
		@Override
		public void paintContentBorderRightEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h)
	    {
			g.setColor( SystemColor.control );
		}

		/**
		 * Paint a frame around the tab/button. 
                 * @param g
                 * @param tabPlacement
                 * @param tabIndex ignored
                 * @param x
                 * @param y
                 * @param w
                 * @param h
                 * @param isSelected ignored
		 */
		@Override
		public void paintTabBorder( Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected )
		{
			g.setColor(Color.black);
			int left = x + 2;
			int btm = y + h - 1;
			int top = y + 2;

			int right = x + w - 2;
			
			// DRAW LEFT SIDE
			g.drawLine(/*x1*/ left,/*y1*/ btm,/*x2*/ left,/*y2*/ top + cornerRadius);
			
			// DRAW CORNER UPPER LEFT
			g.drawArc(/*x*/left,	/*y*/top,/*width*/arcWidth,/*height*/arcHeight,/*startAngle*/90,/*arcAngle*/90);
			
			// DRAW TOP
			g.drawLine(/*x1*/ left + cornerRadius, /*y1*/ top, /*x2*/ right - cornerRadius, /*y2*/ top);
			
			// DRAW CORNER UPPER RIGHT
			g.drawArc(/*x*/right-arcWidth, /*y*/top,
					/*w*/arcWidth, /*h*/arcHeight, /*startAngle*/0,
					/*arcAngle*/90);
			
			// DRAW RIGHT SIDE
			g.drawLine(/*x1*/ right, /*y1*/ top + cornerRadius, /*x2*/ right, /*y2*/btm);
		}
		
		@Override
		public void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) 
		{
			if( isSelected )
			{
				g.setColor( SystemColor.control );
			}
			else
			{
				g.setColor( ExtJTabbedPane.getTabBackgroundColor() );
			}

			int left = x + 2;
			int right = x + w - 2;
			int top = y + 2;
			int btm = y + h;

			// anti-aliasing is switched off while filling the tab shape
			Graphics2D g2= ( Graphics2D ) g;
			// The previous hint is saved so it can be restored after the fill.
			Object antiAliasing= g2.getRenderingHint( RenderingHints.KEY_ANTIALIASING );
			g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
			// Two rectangles and two arcs together make the rounded shape; the top strip sits
			// between the corners.
			g.fillRect( left + cornerRadius, top, /*width*/ right - left - 2*cornerRadius + 0, /*height*/ cornerRadius );
			g.fillRect( left, top + cornerRadius, /*width*/ right - left + 0, /*height*/ btm - top - cornerRadius + 1 );
			g.fillArc( left + getArcOffset(), top, arcWidth, arcHeight, /*startAngle*/ 90, /*arcAngle*/ 90 );
			g.fillArc( right - arcWidth - getArcOffset(), top, arcWidth, arcHeight, /*startAngle*/ 0, /*arcAngle*/ 90 );
			g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, antiAliasing );
		}
		
		private int getArcOffset()
		{
			// Option 1 moves the fill arcs one pixel inward.
			return ( Util.hasOption( 1 ) ? 1 : 0 );
		}

		@Override
		public void paintFocusIndicator(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect, boolean isSelected)
		{}
	}
}
