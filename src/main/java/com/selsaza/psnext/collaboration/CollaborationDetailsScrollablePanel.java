package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.util.ErrorProcessing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;

/**
 * Scrollable panel that stacks the issue or file detail panels vertically.
 */
public class CollaborationDetailsScrollablePanel extends JPanel implements javax.swing.Scrollable {
	public static final long serialVersionUID = 8368971373418802939L;

	public CollaborationDetailsView detailsView;
	public JScrollPane scrollPane;
	 
		
	
	/**
    * Create a new CollaborationDetailsScrollablePanel for the given details view and its scroll pane.
    */
   public CollaborationDetailsScrollablePanel(CollaborationDetailsView detailView, JScrollPane scrollPane) {
       super();
       setName( "panelCollabDetailsScroll" );
       try {
           this.detailsView = detailView;
           this.scrollPane = scrollPane;
           initLayout();
       }
       catch (Exception e) {
           ErrorProcessing.showError(e, "Initialization error in CollaborationDetailsScrollablePanel");
       }
   }

   /**
    * Asks for the panel's full preferred size as the viewport size, so the scroll pane sizes
    * itself to show all stacked detail panels when it can.
    */
   public Dimension getPreferredScrollableViewportSize() {
       return getPreferredSize();
   } // getPreferredScrollableViewportSize

   /**
    * Arrow-key and scroll-arrow steps move a fixed 10 pixels whatever the orientation or
    * direction.
    */
   public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
       return 10;
   }

   /**
    * Tracking the viewport width makes the detail panels wrap to the visible width, so no
    * horizontal scroll bar appears.
    */
   public boolean getScrollableTracksViewportWidth() {
       return true;
   }

   /**
    * Not tracking the height lets the panel grow past the viewport, so the vertical scroll bar can
    * appear when the content is taller.
    */
   public boolean getScrollableTracksViewportHeight() {
       return false;
   }

   /**
    * A page step scrolls half the visible height, for example 150 pixels for a 300-pixel viewport,
    * keeping some context on screen.
    */
   public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {      

           return (int) (visibleRect.getHeight() / 2);
   } // getScrollableBlockIncrement
   
   private ForumIssuePanel issuePanel = null;
   
   
   private ForumFilePanel filePanel = null;
   
   /**
    * Removes every child panel and drops the issue panel reference; the file panel reference is
    * left as it is.
    */
   public void clearContent ()
   {
	   removeAll();
	   
	   issuePanel = null;

   }

   /**
    * Add new Issue Panel
    * @param forumIssueObject  The document to be displayed
    */
  public ForumIssuePanel addIssuePanel(IssueObject forumIssueObject)
   {
	  // Requires detailsView to be set, so this only works after the constructor has stored it.
	  ForumIssuePanel newPanel = new ForumIssuePanel(detailsView.dockable, 
		 detailsView.dataCache, this.scrollPane, forumIssueObject);
	   add (newPanel);
	   issuePanel = newPanel;
	   
	   // Set the alignment of this panel to LEFT
	   newPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
	   
	   return newPanel;
   }
  
  /**
   * Add new File Panel
   * @param forumFile  The file object to be displayed
   */
 public ForumFilePanel addFilePanel (ForumFile forumFile)
  {
	  ForumFilePanel newPanel = new ForumFilePanel(detailsView.dockable,
			 detailsView.dataCache, this.scrollPane,  forumFile);
	  add (newPanel); 
	  
	  // Set the alignment of this panel to LEFT
	  newPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
	  return newPanel;

   }
  
 



	/**
    * Initialize the layout.
    */
   private void initLayout() throws Exception {
       // A vertical BoxLayout stacks the added panels top to bottom; the LEFT_ALIGNMENT set on
       // each panel keeps them flush with the left edge.
       setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

   } // initLayout
  
}
