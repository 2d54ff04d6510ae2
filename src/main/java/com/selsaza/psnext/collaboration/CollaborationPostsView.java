/*
 * A Swing panel that shows one collaboration node's posts as a scrolling stack of message panels
 * and records how far the user has read them. Any redisplay request goes through
 * scheduleRedisplay, which cancels the pending RedisplayTask and schedules a new one on the shared
 * container timer; that task hands off to the Swing thread, where redisplay rebuilds the panels
 * through populateMessages and then positions the scroll bar. Scroll bar changes reach
 * onViewportScrolled, which combines messageOffsets with the cursor fields firstVisibleIndex,
 * scrollTop and nextOffset to move the user's last-read date forward. The isForum flag selects
 * which node of the shared data cache is shown and which dispatcher message codes cause a reload
 * or a jump to a search hit. init registers the new-post action, the print commands and the
 * message listener, then loads the posts; start removes those same registrations.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.docking.PortUtilities;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.Plugin;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SandboxProvider;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.projectplanner.GanttSpan;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.PrintPageIterator;
import com.selsaza.psnext.util.PrintTitleProvider;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.print.PrinterGraphics;
import java.util.Date;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class CollaborationPostsView extends JPanel implements SandboxProvider, PortUtilities.BestFocusableComponentProvider, Plugin, MessageListener, PagePrinter.PrintPageIteratorProvider, PrintTitleProvider
{
	public boolean constructed = false;
	/**
	 * Shared by all instances; it supplies the title and text keys for the post-not-found dialog.
	 */
	public static ResourceBundle messages = ExtResourceBundle.forBaseName("collaboration.CollaborationPostsView");
	public CollaborationDataCache dataCache = null;
	public DockableComponent dockable = null;
	public JPanel contentPanel = new JPanel();
	
	/**
	 * Starts at -1 so that the first resetViewportBorder call does its work; once it is 0, later
	 * calls return at once.
	 */
	public int selectedIndex = -1;

	public JScrollPane scrollPane;
	
	/**
	 * Read as ForumMessagePanel items, in display order, by highlightText, computeMessageOffsets
	 * and createIterators; a panel's position matches its message's index in messages_list and in
	 * messageOffsets.
	 */
	public LinkedNodeList messagePanels = new LinkedNodeList();
	
	/**
	 * Read-tracking cursor: scrollTop is the viewport y below which tracking starts,
	 * firstVisibleIndex is the first panel not yet counted as read, and nextOffset is the top of
	 * the panel after it. A nextOffset of -1 makes onViewportScrolled mark the whole node read.
	 */
	public int scrollTop = 0;
	public int firstVisibleIndex = 0;
	public int nextOffset = 0;
	/**
	 * Set from the node's getEffectiveLevelStrict in populateMessages; zero skips loading and
	 * listing posts.
	 */
	public int messageCount = 0;
	
	public boolean autoScroll = true;
	public boolean hasPendingScroll = false;
	
	/**
	 * False while redisplay clears and re-adds panels, so scroll events fired during the rebuild
	 * cannot mark posts read.
	 */
	public boolean populated = false;
	private PagePrinter.PrintCommandHelper printCommands;
	
	public boolean isForum;
	
	//	The scroll listener for the primary message panel.
	public ForumMessageScrollListener scrollListener = new ForumMessageScrollListener();
	public NewPostActionListener newPostListener = new NewPostActionListener();
	/**
	 * Times of the last three redisplays, newest at index 0. While every entry is 0 each gap is 0,
	 * so the first schedule counts as throttled and is delayed.
	 */
	public long redisplayTimestamps[] = {0, 0, 0};
	
	
	/**
	 * Builds the scroll pane that holds the scrollable post panel and attaches the scroll
	 * listener, but loads no posts; the first load comes from init via reload.
	 */
	public CollaborationPostsView(CollaborationDataCache dataCache, DockableComponent dockable, boolean isForum)
	{	
		this.dataCache = dataCache;
		this.dockable = dockable;		
		constructed = true;
		this.isForum = isForum;
		
		this.setLayout(new ExtGridBagLayout());
		

		scrollPane = new JScrollPane();
		scrollPane.setViewportBorder(BorderFactory.createLoweredBevelBorder());
		scrollPane.getVerticalScrollBar().addAdjustmentListener(scrollListener);
		
		this.add(scrollPane, 				new GridBagConstraints(0, 0, 1, 1, 0.1, 0.1, GridBagConstraints.CENTER, 
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		// The scrollable panel contains all of the message panels, and is
		// put into a scrollpane.
		
		scrollablePanel = new CollaborationPostsScrollablePanel(this, scrollPane, this.isForum);
		scrollPane.getViewport().add(scrollablePanel, null);
		
		this.setOpaque(true);
	    this.setBorder(BorderFactory.createEmptyBorder());
        // A transparent viewport lets the gradient drawn in paint show behind the posts.
        this.scrollPane.getViewport().setOpaque(false);
        this.scrollPane.setBorder(BorderFactory.createEmptyBorder());
        
        // The print helper is only created here; init installs it and start uninstalls it.
        printCommands = new PagePrinter.PrintCommandHelper(this.dockable, this, false);
        
        validate();
	}

	public final Color backgroundColor = Color.white;
	public final Color textColor = backgroundColor.darker();

	/**
	 * Picks a contrast color from the background's luma (weights 0.299, 0.587, 0.114). For white
	 * the luma is 255, which is not below 170, so the darker shade is returned; paint uses it as
	 * the gradient's bottom color.
	 */
	public Color getTextColor()
	{
		double brightness = (backgroundColor.getRed() * 0.299 + backgroundColor.getGreen() * 0.587 + backgroundColor.getBlue() * 0.114);
		if (brightness < 170)
			return backgroundColor.brighter();
		else
			return backgroundColor.darker();
	}
	
	@Override
	public void paint(Graphics g)
	{
		// In print mode, paint on a plain white background.
		if (g instanceof PrinterGraphics)
		{
			setBackground(Color.white);
		}
		// Otherwise, paint a gradient background, plus a filler
		// below the posts if there's extra space.
		else
		{
			Graphics2D	g2 = (Graphics2D) g;
			
			// A fully transparent background stops super.paint from covering the gradient drawn
			// below.
			setBackground(new Color(0, 0, 0, 0));
			
			Color backColor = backgroundColor;
			Color shadColor = getTextColor();
			
			g2.setPaint(new GradientPaint(0, 0, backColor, 0, getHeight(), shadColor));
			g2.fillRect(0, 0, getWidth(), getHeight());
			
			if (scrollablePanel != null)
			{
				int topHeight = (Integer.valueOf(scrollablePanel.getHeight())).intValue();
				// When the posts are shorter than this panel, a shadow is drawn just below their
				// bottom edge at topHeight + 1.
				if (topHeight < getHeight())
					GanttSpan.drawShadow(false, g, 	-10, getWidth(), 0, topHeight + 1, false, true, false);
			}
		}
		
		// Called last so the child components paint over the custom background.
		super.paint(g);
	}

	public void reload()
	{
		scheduleRedisplay(true, -1, null);
	}
	
	/**
	 * Looks for the last search result's post in the current node's messages by comparing post id
	 * with the result's internal id. On a match it schedules a redisplay that scrolls to that
	 * index and highlights the search text. With a list but no match it shows a not-found dialog
	 * and then reloads; with no search result, or no node or list, it only reloads.
	 */
	public void scrollToSelectedPost()
	{
		ForumPostSearchResult searchResult = dataCache.lastSearchResult;
		if (searchResult == null)
			reload();		
		else
		{
			if (dataCache.getNodeForFlag(isForum) != null && dataCache.getNodeForFlag(isForum).messages_list != null)
			{
				int index = 0;
				int matchingIndex = -1;
				for (ForumMessage nextMessage : (LinkedNodeList<ForumMessage>) dataCache.getNodeForFlag(isForum).messages_list)
				{
					if (nextMessage.getPost().getPostId() == searchResult.getInternalId())
					{
						matchingIndex = index;
						break;
					}
					index++;
				}
				
				if (matchingIndex != -1)
				{
					scheduleRedisplay(true, matchingIndex, searchResult.searchText);
					return;
				}
				MessageDialog.showMessage(messages, "The_post_titled_0_could_not_be_found", new Object[]{searchResult.getPostTitle()}, "Post_not_found", 0);
			}
			reload();
		}
	}
	
	/**
	 * Reads the whole body text, finds the first case-insensitive match and selects it. For
	 * example, body "Hello World" and text "WORLD" give a selection from 6 to 11.
	 */
	public void highlightText(int messageIndex, String text)
	{
	   if (text == null)
	      return;

	   ForumMessagePanel messagePanel = (ForumMessagePanel) messagePanels.get(messageIndex);
	   
		//	The messagePanel is obtained, then we search its text case-insensitively.
	   messagePanel.bodyPane.setSelectionStart(0);
	   // The large end position stretches the selection to the end of the document, so
	   // getSelectedText returns the full body.
	   messagePanel.bodyPane.setSelectionEnd(9999999);
	   String messageText = messagePanel.bodyPane.getSelectedText().toLowerCase();
	   String searchedText = text.toLowerCase();

	   int selectionStart = messageText.indexOf(searchedText);
	   int selectionEnd = -1;
		if (selectionStart != -1)
			selectionEnd = selectionStart + searchedText.length();
	   messagePanel.bodyPane.requestFocus();
	   messagePanel.bodyPane.getCaret().setSelectionVisible(true);
		messagePanel.bodyPane.select(selectionStart, selectionEnd);
	}
	
	/**
	 * When true, refreshScrollPosition still updates the cursor fields but neither moves the
	 * scroll bar nor marks posts read.
	 */
	public boolean suppressScroll = false;

	
	public int getMessageCount()
	{
		return messageCount;
	}
	
	/**
	 * Per instance, so a new schedule cancels only this view's pending redisplay.
	 */
	private RedisplayTask pendingRedisplay = null;
	
	//	Schedules a redisplay of the posts panel, cancelling any pending one.
	public void scheduleRedisplay(boolean scrollToEnd, int messageIndex, String highlightedText)
	{
		// The delay is 0 normally and 400 ms when the last three redisplays came close together
		// (see isRedisplayThrottled).
		int tms = 0;
		if (isRedisplayThrottled())
			tms = 400;
		
		// Cancelling the earlier task means a burst of requests ends in one redisplay with the
		// latest arguments. A task that has already run has queued its GUI runnable, and cancel
		// does not remove it.
		if (pendingRedisplay != null)
		{
			pendingRedisplay.cancel();
		}
		pendingRedisplay = new RedisplayTask(scrollToEnd, messageIndex, highlightedText);
		
		StaticContainer.getCurrentContainer().timer.schedule(pendingRedisplay, tms);
		scrollablePanel.repaint();
		repaint();
	}

	/**
	 * Returns the key used for last-read dates: the issue's internal id when the node has an
	 * issue, otherwise its file id, which Verify.check requires to be present; -777 when there is
	 * no node.
	 */
	public long getCurrentObjectID()
	{
		if (dataCache.getNodeForFlag(isForum) != null)
		{
			if (dataCache.getNodeForFlag(isForum).issue != null)
				return dataCache.getNodeForFlag(isForum).issue.getInternalId();
			else
			{
				Verify.check(dataCache.getNodeForFlag(isForum).file != null, "getCurrentObjectID(): Expected file for current node: " + dataCache.getNodeForFlag(isForum)); 
				return dataCache.getNodeForFlag(isForum).file.getFileId();
			}
		}
		else
			return -777;
	}
	
	/**
	 * Advances the read position to the panel that holds the viewport's bottom edge. With offsets
	 * [0,100,250,445], firstVisibleIndex 0 and bottomY 300, the loop passes offsets 0, 100 and
	 * 250, stops at 445 and yields lastVisibleIndex 2. Messages 0 and 1 are then flagged, message
	 * 1's date becomes the last-read date if it is later, and firstVisibleIndex becomes 2.
	 */
	public void onViewportScrolled(int newViewportY)
	{
		int bottomY = newViewportY + scrollPane.getViewport().getHeight();
		
		// A folder node (neither issue nor file) has no posts to mark read.
		if (dataCache.getSelectedId(isForum) == -1)
			return;
		
		if (nextOffset == -1)
		{
			Client.getInstance().getCollaborationUserOptions().setLastRead(getCurrentObjectID(), dataCache.getNodeForFlag(isForum).getDate());
			return;
		}

		// Nothing changes until the viewport bottom passes scrollTop and reaches the top of the
		// next unread panel.
		if (bottomY <= scrollTop)
			return;

		if (bottomY < nextOffset)
			return;

		// Find the last message panel whose offset lies above the bottom of the
		// viewport, and mark the messages scrolled past as read.

		if (messageOffsets.size() == 0)
			return;
		ExtIterator offsetItt = messageOffsets.extIterator();
		//	Count to the panel that was found visible in the last call.
		int lastVisibleIndex = firstVisibleIndex;
		
		// Panels before firstVisibleIndex were counted on earlier calls, so the iterator skips
		// them.
		for (int m = 0; m < firstVisibleIndex; m++)
			offsetItt.next();
		
		boolean found = false;
		while (offsetItt.hasNext())
		{
			if (bottomY <= ((Integer) offsetItt.next()).intValue())
			{
				lastVisibleIndex--;
				found = true;
				break;
			}
			
			lastVisibleIndex++;
		}

		// The viewport bottom is below every offset, so lastVisibleIndex now equals the panel
		// count and the whole node is recorded as read at the node's date.
		if (found == false)		// Arrived at the last offset
		{
			lastVisibleIndex--;
			Client.getInstance().getCollaborationUserOptions().setLastRead(getCurrentObjectID(), dataCache.getNodeForFlag(isForum).getDate());
		}
		
		if (lastVisibleIndex > firstVisibleIndex)
		{
			for (int m = firstVisibleIndex; m <= lastVisibleIndex - 1; m++)
			{
				ForumMessage visibleMessage = (ForumMessage) dataCache.getNodeForFlag(isForum).messages_list.get(m);
				// Clears the visible flag on each message whose panel lies fully above the panel
				// that holds the viewport bottom.
				visibleMessage.visible = false;
			}

			//	Mark the last message of the range as last read
			ForumMessage scrollDestInDB = (ForumMessage) dataCache.getNodeForFlag(isForum).messages_list.get(lastVisibleIndex - 1);
			
			// The date only moves forward; setLastRead also ignores earlier dates.
			Date alreadyReadUpTo = Client.getInstance().getCollaborationUserOptions().getLastRead(getCurrentObjectID());
			boolean setMarker = false;
			if (alreadyReadUpTo != null)
			{
				if (alreadyReadUpTo.getTime() < scrollDestInDB.getPost().getPostDate().getTime())
				{
					setMarker = true;
				}
			}
			else setMarker = true;
			if (setMarker)
				Client.getInstance().getCollaborationUserOptions().setLastRead(getCurrentObjectID(), scrollDestInDB.getPost().getPostDate());

			// The next call resumes its scan from this panel.
			firstVisibleIndex = lastVisibleIndex;
		}
	}

	public class ForumMessageScrollListener implements AdjustmentListener
	{
		@Override
		public void adjustmentValueChanged(AdjustmentEvent e)
		{
			// Ignores scroll events while a rebuild is in progress.
			if (!populated)
				return;
			
			onViewportScrolled(e.getValue());
		}
	}
	
	
	/**
	 * Moves the read cursor to the first message dated after the stored last-read date. For
	 * example, with messages dated d1 < d2 < d3 and a last-read date of d2, index is 2 and
	 * scrollTop becomes messageOffsets[2]. It needs messageOffsets computed for the current
	 * panels.
	 */
	public void refreshScrollPosition()
	{
		if (dataCache.getNodeForFlag(isForum) == null)
			return;
		
		Iterator msgIterator = dataCache.getNodeForFlag(isForum).messages_list.iterator();
		Date comparedDate = Client.getInstance().getCollaborationUserOptions().getLastRead(dataCache.getNodeForFlag(isForum).getIssue().getInternalId());
		int index = 0;
		if (comparedDate == null)
		{
			if (dataCache.getNodeForFlag(isForum).messages_list.size() > 0)
			{
				firstVisibleIndex = 0;
				scrollTop = 0;
				// With no last-read date, tracking starts at the top, and the first unread
				// boundary is the second panel's top.
				nextOffset = ((Integer) messageOffsets.get(1)).intValue();
			}
			else
			{
				scrollTop = 0;
				nextOffset = -1;
				firstVisibleIndex = -1;
			}
		}
		else
		{
			while (msgIterator.hasNext())
			{
				ForumMessage msg = (ForumMessage) msgIterator.next();

				if (msg.getDate().compareTo(comparedDate) > 0)
				{
					break;
				}
				index++;
			}
			// messageOffsets holds one entry per panel plus an end entry, so an index at or past
			// size - 1 means no message is newer than the last-read date.
			if (index >= messageOffsets.size() - 1)
			{
				scrollTop = 0;
				nextOffset = -1;
				firstVisibleIndex = -1;
			}
			else
			{
				firstVisibleIndex = index;
				scrollTop = ((Integer) messageOffsets.get(index)).intValue();
				nextOffset = ((Integer) messageOffsets.get(index + 1)).intValue();
			}
		}

		
		if (!suppressScroll)
		{
			if (scrollTop == 0)
			{
				// At the top, read state is evaluated at position 0 directly instead of moving the
				// scroll bar.
				onViewportScrolled(0);
			}
			else
			{
				// Without a visible scroll bar, treat the whole list as scrolled through
				if (!scrollPane.getVerticalScrollBar().isShowing())
				{
					// The final offset puts the viewport bottom past every offset, so the whole
					// node is recorded as read.
					onViewportScrolled(((Integer) messageOffsets.get(messageOffsets.size() - 1)).intValue());
				}
				else
				{
					// Setting the value fires ForumMessageScrollListener; populated is already
					// true here, so onViewportScrolled runs for the new position.
					scrollPane.getVerticalScrollBar().setValue(scrollTop);
					scrollPane.repaint();
				}
			}
		}
	}
	
	
	@Override
	public Sandbox getSandbox()	{ return Util.getSandbox(); }

	
	@Override
	public void addNotify()
	{
		super.addNotify();
		// Once the panel is in a displayed hierarchy, it asks for focus for itself.
		getFocusComponent().requestFocus();
	}

	@Override
	public Component getFocusComponent()
	{
		return this;
	}
	
	
	
	/**
	 * The y position of each panel's top in messagePanels order, followed by one end entry; it is
	 * empty when the panels have no size yet.
	 */
	public LinkedNodeList messageOffsets = new LinkedNodeList();
	
	/**
	 * Adds up the panels' preferred heights. Heights 100, 150 and 200 give [0, 100, 250, 445],
	 * where the last entry is the total of 450 minus 5.
	 */
	public void computeMessageOffsets()
	{
		messageOffsets.clear();
		if (messageOffsets.size() == 0)
		{
			int offset = 0;
			for (Iterator itr = messagePanels.iterator(); itr.hasNext();)
			{
				ForumMessagePanel messagePanel = (ForumMessagePanel) itr.next();
				
				messageOffsets.add(new Integer(offset));
				offset += messagePanel.getPreferredSize().height;
				
				if (offset == 0)
				{
					// Panels have no size yet; drop the offsets.
					messageOffsets.clear();
					return;
				}

			}
			// The end entry lies 5 pixels short of the content height, so a viewport bottom within
			// that margin of the end counts as past the last panel.
			messageOffsets.add(new Integer(offset - 5));

		}
	}
	
	/**
	 * Puts the cursor back at the top and rebuilds offsets from the panels' current preferred
	 * sizes; populateMessages and scrollToMessage rely on this.
	 */
	public void resetScrollState()
	{
		scrollTop = 0;
		firstVisibleIndex = 0;
		nextOffset = 0;
		computeMessageOffsets();

	}

	
	public void resetViewportBorder()
	{
		
        if (selectedIndex == 0)
		{
			return;
		}

		selectedIndex = 0;
        
		scrollPane.setViewportBorder(BorderFactory.createLoweredBevelBorder());
		validate();
		doLayout();
		repaint();

	}

	@Override
	public String getPrintTitle()
	{

		ForumTreeNode currentNode = dataCache.getNodeForFlag(isForum);
		return currentNode != null ? currentNode.toString() : null;
	}

	
	/**
	 * Each message panel, in display order, becomes one print iterator; with no panels the array
	 * is empty.
	 */
	@Override
	public PrintPageIterator[] createIterators(PageSetupPreference pageSetup)
	{

		PrintPageIterator iterators[] = new PrintPageIterator[messagePanels.size()];
		messagePanels.toArray(iterators);
		return iterators;
	}


	@Override
	public String getKey()
	{
		return isForum ? Rights.documentsLabel : Rights.collaborationLabel;
	}


	@Override
	public void dispose()
	{
	}


	@Override
	public boolean hasPreview()
	{
		return false;
	}


	/**
	 * The listener stored here is the instance that start later removes, so both methods must keep
	 * using this field. The closing reload produces the first display of posts.
	 */
	@Override
	public void init()
	{
		newPostListener = new NewPostActionListener();

		dockable.addListener(ExtActionIDs.newPost, newPostListener);
		if (printCommands != null)
			printCommands.install();
		Util.getSandbox().getMessageDispatcher().addListener(this);
		reload();

	}


	@Override
	public boolean isEnabled3()
	{
		return true;
	}


	/**
	 * Removes each registration that init made, using the same listener instance and the same
	 * dispatcher.
	 */
	@Override
	public void start()
	{	
		dockable.removeListener(ExtActionIDs.newPost, newPostListener);
		if (printCommands != null) 
			printCommands.uninstall();
		Util.getSandbox().getMessageDispatcher().removeListener(this);
	}

	@Override
	public boolean isActive()
	{
		return true;
	}


	@Override
	public void stop()
	{
	}


	@Override
	public void unload()
	{
		reload();
	}


	/**
	 * The forum view and the other view each respond to their own set of message codes: one group
	 * reloads, one code jumps to the selected search result, and all others are ignored.
	 */
	@Override
	public void onMessage(Object source, int message)
	{
		if (isForum)
		{
			switch (message)
			{
				case 191:
				case 193:
				case 196:
				case 200:
					reload();
					break;
				
				case 197:
					scrollToSelectedPost();
					break;

				default:
					break;
			}
		}
		else
		{
			switch (message)
			{
				case 179:
				case 181:
				case 184:
				case 188:
					reload();
					break;
					
				case 185:
					scrollToSelectedPost();
					break;					

				default:
					break;
			}
		}
		
	}

	
	/**
	 * Makes this view both the focus component and the container for the actions it handles.
	 */
	class PostsViewListener extends ExtActionListenerAdapter
	{
		public PostsViewListener()
		{
		}

		@Override
		public Component getFocusComponent()
		{
			return CollaborationPostsView.this;
		}

		@Override
		public Container getContainer()
		{
			return CollaborationPostsView.this;
		}
	}

	class NewPostActionListener extends PostsViewListener
	{
		public NewPostActionListener()
		{
			super();
		}

		@Override
		public void applyEnabled(ExtAction requestingAction)
		{
			// Enabling follows the data cache's edit flag for this view's kind (forum or not).
			requestingAction.setEnabled(dataCache.isEditFlag(isForum));
			return;
		}

		@Override
		public void actionPerformed(ActionEvent ev)
		{
			dataCache.handleReply(ev, isForum);
	        
			// Return the focus to the posts view.
			CollaborationPostsView.this.requestFocus();
		}
	}
	 
	/**
	 * Runs on the timer thread and only forwards the work to the Swing event thread, where
	 * component changes belong.
	 */
	class RedisplayTask extends TimerTask
	{	
		public int messageIndex;
		public String searchText;
		public boolean scrollToEnd;
		
		public RedisplayTask(boolean scrollToEnd, int messageIndex, String searchText)
		{
			this.messageIndex = messageIndex;
			this.searchText = searchText;
			this.scrollToEnd = scrollToEnd;
		}
		
		@Override
		public void run()
		{
			SwingUtilities.invokeLater(new RedisplayGUIRunnable(scrollToEnd, messageIndex, searchText));
		}
	}
	
	class RedisplayGUIRunnable implements Runnable
	{
		public int messageIndex;
		public String searchText;
		public boolean scrollToEnd;

		public RedisplayGUIRunnable(boolean scrollToEnd, int messageIndex, String searchText)
		{
			this.messageIndex = messageIndex;
			this.searchText = searchText;
			this.scrollToEnd = scrollToEnd;
		}
		
		@Override
		public void run()
		{
			redisplay(messageIndex, scrollToEnd, searchText);
			repaint();
		}

	}

	/**
	 * Shifts the entries right and drops the oldest: [t2, t1, t0] plus t3 gives [t3, t2, t1].
	 */
	private void recordRedisplayTime(long timestamp)
	{
		for (int x = redisplayTimestamps.length - 1; x > 0; x--)
		{
			redisplayTimestamps[x] = redisplayTimestamps[x - 1];
		}
		redisplayTimestamps[0] = timestamp;
	}
	
	/**
	 * Returns true only when every gap between neighboring recorded times is 700 ms or less. For
	 * [2000, 1500, 1000] the gaps are 500 and 500, so it returns true; for [3000, 1500, 1000] the
	 * 1500 gap makes it false.
	 */
	public boolean isRedisplayThrottled()
	{
		for (int x = redisplayTimestamps.length - 1; x > 0; x--)
		{
			long timeDiff = 	(
				redisplayTimestamps[x - 1] - 
				redisplayTimestamps[x]
												);
			if (timeDiff > 700)	// throttle threshold
				return false;
		}
		return true;
	}
	
	public CollaborationPostsScrollablePanel scrollablePanel;
	/**
	 * Rebuilds all panels on the Swing thread. populated is cleared first so the rebuild marks
	 * nothing read. After repopulating, with scrollToEnd it restores the previous scroll value
	 * clamped to the bar's maximum; otherwise it jumps to the first unread post. It then scrolls
	 * to and highlights any search hit.
	 */
	public void redisplay(int messageIndex, boolean scrollToEnd, String searchText)
	{
		
		recordRedisplayTime(new Date().getTime());
		populated = false;
		resetViewportBorder();
		messageCount = 0;

		messagePanels.clear();
		scrollablePanel.clearPanels();
		
		
		populateMessages(messageIndex);		
		JScrollBar vBar = scrollPane.getVerticalScrollBar();
		int scrollValue = Integer.MAX_VALUE;
		if (vBar != null)
			scrollValue = vBar.getValue();
		
        //  Clamp the scroll value to the scroll bar's maximum.
        if (scrollValue > vBar.getMaximum())
        {
            scrollValue = vBar.getMaximum();
            
        }
		
		if (scrollToEnd)
		{
			vBar.setValue(scrollValue);
			onViewportScrolled(scrollValue);
		}
		else
		{
			refreshScrollPosition();
		}
		
		if (searchText != null)
		{
			// messageIndex must be a valid panel index here; scrollToSelectedPost passes only an
			// index it found in the list.
			scrollToMessage(messageIndex);
			highlightText(messageIndex, searchText);
		}
	}
	
	/**
	 * Builds one panel per message and marks a panel new when its date is later than the user's
	 * last-read date. With no stored date the epoch is used, so every post counts as new.
	 */
	public void populateMessages(int messageIndex)
	{
		Date lastRead = null;
		Date now = new Date();
		
		if (dataCache.getNodeForFlag(isForum) != null)
			lastRead = Client.getInstance().getCollaborationUserOptions().getLastRead(dataCache.getSelectedId(isForum));
		
		if (lastRead == null)
		{
			lastRead = new Date();
			lastRead.setTime(0);
		}
						
		if (dataCache.getNodeForFlag(isForum) != null)
		{
			// A count of zero or less skips loading and leaves the list empty.
			messageCount = dataCache.getNodeForFlag(isForum).getEffectiveLevelStrict(isForum);
			int currentCount = 0;
            
			if (messageCount > 0)
			{
				// When the node is not flagged, posts (forum) or the thread (otherwise) are first
				// loaded for the issue node.
				if (!dataCache.getNodeForFlag(isForum).isFlagged())
				{
					if (isForum)
						dataCache.loadPostsForNode(dataCache.getIssueNode(), true);
					else
						dataCache.loadThreadForNode(dataCache.getIssueNode(), true);
				}
				
				if (dataCache.getNodeForFlag(isForum).messages_list != null)
				{
					Iterator itr = dataCache.getNodeForFlag(isForum).messages_list.iterator();
	            
					while (itr.hasNext())
					{
						ForumMessage message = (ForumMessage) itr.next();
						boolean isNewMessage = (message.getDate().compareTo(lastRead) > 0);
						// The last message and the requested one always count as new.
                        
						if (itr.hasNext() == false || currentCount == messageIndex)
						{
							// The last message and the one at messageIndex are shown as new
							// whatever their dates.
							isNewMessage = true;
						}
                        
						ForumMessagePanel newMessagePanel = scrollablePanel.addMessagePanel(message, isNewMessage);
						
						// Gives the panel names based on its position in the list.
						newMessagePanel.nameComponents(currentCount);
						
						
						currentCount++;
					}
				}
			}
		}
		// Scrolls back to the top-left before offsets and the read cursor are rebuilt.
		scrollPane.getViewport().scrollRectToVisible(new Rectangle(0, 0, 1, 1));
		scrollablePanel.repaint();
		scrollablePanel.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
		scrollablePanel.repaint();
        
		// Re-enables ForumMessageScrollListener now that the panels are in place.
		populated = true;
		
		if (dataCache.getNodeForFlag(isForum) != null)
		{
			messageOffsets.clear();
			resetScrollState();
			return;
		}
	}
	
	/**
	 * Validates first so the preferred heights are current before offsets are recomputed. The
	 * target offset is then capped at the maximum scroll: content 1000 and viewport 400 give a
	 * maximum of 600, so an offset of 800 scrolls to 600. Read state is then evaluated at that
	 * position.
	 */
	public void scrollToMessage(int messageIndex)
	{
		scrollablePanel.validate();
		scrollPane.getViewport().validate();
		resetScrollState();
		Integer offsetOfDest = (Integer)messageOffsets.get(messageIndex);
		
		int maxValue = scrollablePanel.getHeight() - scrollPane.getViewport().getHeight();
		if (maxValue < 0)
			maxValue = 0;
		int offsetForScroll = offsetOfDest;
		if (offsetForScroll > maxValue)
			offsetForScroll = maxValue;
		scrollPane.getViewport().setViewPosition(
			new Point(0, offsetForScroll));
		
			onViewportScrolled(offsetForScroll);
	}
}
