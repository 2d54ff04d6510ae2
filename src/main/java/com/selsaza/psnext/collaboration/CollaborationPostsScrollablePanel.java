package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.FormattedTextAutoTest;
import com.selsaza.psnext.util.LinkedNodeList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;

/**
 * Shows a scrolling set of ForumMessagePanels.  Used by the CollaborationPostsView
 * to lay out all the messages inside the current scroll view.
 */
public class CollaborationPostsScrollablePanel
      extends JPanel
      implements Scrollable, FormattedTextAutoTest
{
   public static final long serialVersionUID = 8368971373418802939L;
   
  // Keeps track of how many it holds
  public int postCount = 0;
  // List of the message panels held by this panel
  public LinkedNodeList messagePanels;
  // Scroll pane that contains ourself
  public JScrollPane scrollPane;
  // Stores the main CollaborationPostsView in which we exist
  public CollaborationPostsView postsView;
  // Indicates whether we are to tell posts panels how to enable themselves
  public boolean readOnly;
  // Saves the colors assigned to each user we have encountered
  public HashMap colorsById = new HashMap();
  // Specifies the color index of next color to be assigned in this container
  public int nextColorIndex = 0;
  // Colors to assign to first message panel, second, etc.
  public static Color[] palette;

  // Static initializer for our palette array
  static { initPalette(); }
  
   /**
    * Static initialization code for our color palette.
    */
   public static void initPalette()
   {
      // Eleven distinct colors, assigned in index order to users as they first appear.
      palette = new Color[11];
      palette[ 0] = new Color(0, 72, 151);
      palette[ 1] = new Color(0, 107, 56);
      palette[ 7] = new Color(161, 28, 55);
      palette[ 3] = new Color(135, 0, 0);
      palette[ 4] = new Color(0, 110, 94);
      palette[ 8] = new Color(69, 94, 40);
      palette[ 5] = new Color(96, 76, 20);
      palette[ 2] = new Color(120, 75, 30);
      palette[ 6] = new Color(82, 33, 109);
      palette[ 9] = new Color(0, 106, 130);
      palette[10] = new Color(141, 110, 27);
   }

   /**
    * Hold onto the back pointer to the CollaborationPostsView, and
    * setup our panel.
    */
   public CollaborationPostsScrollablePanel(CollaborationPostsView owner,
                           JScrollPane scrollPane, boolean readOnly)
   {
      // Identify this component: useful for testing, logging, and debugging.
      setName("panelCollabPostsScroll");
      try
      {
         postsView = owner;
         this.readOnly = readOnly;
         this.scrollPane = scrollPane;
         // Shares the view's list, so panels added here are visible to the view directly.
         messagePanels = postsView.messagePanels;
         initLayout();
         setOpaque(true);
         setBackground(Color.white);
      }
      catch (Exception e)
      {
         ErrorProcessing.reportWithContext(e, "Initialization error in CollaborationPostsScrollablePanel");
      }
   }

   /**
    * Maintains the color assigned to each user, for ease of view in this frame
    * 
    * @param userID The user whose color we are requesting.
    */
   public Color colorFor(long userID)
   {
      // If we already know about this guy, just return him
      Color color = (Color)colorsById.get(Long.toString(userID));
      if (color == null)
      {
         // After eleven users, any later new user gets black and is not recorded, so
         // nextColorIndex stops at 11.
         if (nextColorIndex >= palette.length)
            return Color.black;

         // For new users, assign the next color and return it
         color = palette[nextColorIndex++];
         colorsById.put(Long.toString(userID), color);
      }
      return color;
   }
   
   public void refreshLayout()
   {
     postsView.validate();
     scrollPane.validate();
     validate();
     repaint();
     postsView.repaint();
     // Get/set scrollbar sync information.  We need to adjust the scrollbar
     // range.
     postsView.computeMessageOffsets();
     // With no vertical bar, MAX_VALUE is passed as the stop position.
     int stopY = Integer.MAX_VALUE;
     JScrollBar vertBar = postsView.scrollPane.getVerticalScrollBar();
     if (vertBar != null)
       stopY = vertBar.getValue();
     postsView.onViewportScrolled(stopY);

   }
   
   /**
	* The preferred size of the viewport for this view.
	* @return java.awt.Dimension, the preferred size of this panel.
	*/
	public Dimension getPreferredScrollableViewportSize()
	{
		return getPreferredSize();
	}
   
	/**
	 * Amount scrolled by one unit.
	 * @param visibleRect  The currently visible area.
	 * @param orientation  Either SwingConstants.VERTICAL or SwingConstants.HORIZONTAL.
	 * @param direction Less than zero to scroll up, greater than zero to scroll down.
	 * @return The unit increment.
	 */
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation,
	    int direction)
	{
        return 10;
	}

	/**
	 * Tells whether this view tracks the viewport width.
	 * @return A boolean reflecting whether or not the viewport tracks its width
	 */
	public boolean getScrollableTracksViewportWidth()
	{
		return true;
	}
	
    /**
	 * Tells whether this view tracks the viewport height.
	 * @return A boolean reflecting whether or not the viewport tracks its height
	 */
	public boolean getScrollableTracksViewportHeight()
	{
		return false;
	}

	/**
	 * Returns the max amount of pixels the view should be scrolled vertically
	 * or horizontally.
	 * @param visibleRect A rectangle representing the shape of the current viewport.
	 * @param orientation An integer specifying whether the view should scroll
	 *          horizontally or vertically.
	 * @param direction A direction in which to scroll.
	 */
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation,
	   int direction)
	{
	  // The block increment reads the view's scroll pane, not this.scrollPane, for the page
	  // height.
	  int start = visibleRect.y;
	  int length = (int) postsView.scrollPane.getViewport().getVisibleRect().getHeight();
	  // Since we scroll, we must reset any scroll state here
	  postsView.resetScrollState();
	  int result = length;
	  // Condition our results appropriately
      if (direction < 0)
      {
        // Scrolling up near the top moves only to offset 0, not past it.
        if (start < length)
	        result = start; 
      }
      else
      {
        // Scroll to the last message offset within the next page, if any
        int previous = 0;
        // Offsets are assumed ascending. Example: start 0, length 500, offsets 0, 200, 450 and 700
        // give previous 450 and a step of 450, so the message at 450 lands at the top.
        for (Iterator i = postsView.messageOffsets.iterator(); i.hasNext();)
        {
          int value = ((Integer)i.next()).intValue();
          if (value > start + length)
            break;
            
          previous = value;
        }
        int delta = previous - start;
        // When no offset lies past start within the page, delta is 0 or less and a full page is
        // used.
        if (delta <= length && delta > 0)
          result = delta;
      }  	    
	  return result;
	}
	
	/**
	 * Provide the current width available for messages
	 * in the  dialog
	 */
	public int getViewportWidth()
	{
	  return scrollPane.getViewport().getWidth();
	}
	
	/**
	 * Add a new panel to show the indicated ForumMessage
	 * 
	 * @param addMessage
	 * @param collapsed
	 * @return new ForumMessagePanel, for the view tracks them
	 */
	public ForumMessagePanel addMessagePanel(ForumMessage addMessage, boolean collapsed)
	{
	  ForumMessagePanel result = new ForumMessagePanel(postsView.dataCache, this,
	      addMessage, postsView.getMessageCount(), collapsed, readOnly);
	  add(result);
	  messagePanels.add(result);
	  result.setAlignmentX(Component.LEFT_ALIGNMENT);
	  ++postCount;
	  return result;
	}
	
	/**
	 * Clear all current panels
	 */
	public void clearPanels()
	{
	  // Only the child components are removed. messagePanels, postCount and the color map are left
	  // unchanged.
	  removeAll();
	}
	
   /**
    * Build a formatted version of the text of all message panels.
    * 
    * @param plainFormat  Whether to generate plain format (no HTML), or formatted text.
    */
   public final String getFormattedText(boolean plainFormat)
   {
      String developerText = "";

      // Posts are numbered from 1 and separated by a newline.
      for (int i = 0; i < messagePanels.size(); i++)
      {
         if (i > 0)
            developerText += '\n';
         developerText += "Post ";
         developerText += Integer.toString(i + 1);
         developerText += ":\n";
         ForumMessagePanel panel = (ForumMessagePanel)messagePanels.get(i);
         developerText += panel.getFormattedText(plainFormat);
      }
      return developerText;
   }

   /**
    * Build a formatted version of the text of all message panels.
    * @return the formattedText
    */
   public final String getFormattedText()
   {
      return getFormattedText(false);
   }

	/**
	 * Initialize our layout using a box layout.
	 */
	private void initLayout() throws Exception
	{
	  setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	}
}
