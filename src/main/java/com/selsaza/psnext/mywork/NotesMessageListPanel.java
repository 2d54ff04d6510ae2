/*
 * Shows a thread's messages in a vertical scroll pane and tracks how far the user has read.
 * rebuildMessages creates one panel per entry of dialog.messages, and computeOffsets then fills
 * dialog.positions with the top pixel offset of each message followed by the total height.
 * scrollToLastRead and scrollbar events both lead to loadVisibleMessages, which compares the
 * viewport against those offsets and the shared fields visibleTop, loadedIndex and visibleBottom
 * to mark passed messages and move the stored last-read date forward. Scroll tracking is switched
 * off by each rebuild and only comes back through enableScrollTracking.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.ForumMessage;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.Date;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

public class NotesMessageListPanel extends JPanel {
    public static final long serialVersionUID = -3220786840560207170L;
    public ExtGridBagLayout layout = new ExtGridBagLayout();
    public JScrollPane scrollPane;
    public NotesListScrollablePanel listPanel;
    public NotesDialog dialog;
    public LinkedNodeList messagePanels = new LinkedNodeList();

    /**
     * visibleTop and visibleBottom are the pixel bounds of the first unread message and
     * loadedIndex is its index; scrollToLastRead sets loadedIndex and visibleBottom to -1 when
     * nothing is left to read.
     */
    public int visibleTop = 0;
    public int loadedIndex = 0;
    public int visibleBottom = 0;
    public boolean autoScroll = true;
    /**
     * While false, the scroll listener ignores every scrollbar change, including the scroll to the
     * top made during rebuildMessages.
     */
    public boolean scrollEnabled = false;

    public class ForumMessageScrollListener implements AdjustmentListener {
        @Override
        public void adjustmentValueChanged(AdjustmentEvent e) {
            if (!scrollEnabled)
                return;
            
            loadVisibleMessages(e.getValue());
        }

    }

    public ForumMessageScrollListener scrollListener = new ForumMessageScrollListener();

    /**
     * value is the scrollbar position, i.e. the pixel offset of the viewport's top edge; adding
     * the viewport height gives the bottom edge that decides which messages count as passed.
     */
    public void loadVisibleMessages(int value) {
        int scrollTop = value;
        int height = scrollPane.getViewport().getHeight();
        int scrollBottom = scrollTop + height;

        if (dialog.thread == null)
            return;
    
        // -1 comes from scrollToLastRead finding every message already read, so only the thread's
        // created date is stored as read and no offsets are examined.
        if (visibleBottom == -1) {
            Client.getUserOptions().getCollaborationOptions().setLastRead(dialog.thread.getThreadKey(),
                               dialog.thread.getCreatedDate());
            return;
        }
    
        // Nothing changes until the viewport bottom has moved past the top of the first unread
        // message and reached at least its bottom.
        if (scrollBottom <= visibleTop || scrollBottom < visibleBottom)
            return;
    
        boolean done = false;
        int newIndex = 0;
    
        if (dialog.positions.size() == 0)
            return;
    
        // Find the last message that starts above the bottom of the viewport.
        ExtIterator it = dialog.positions.extIterator();
        int counter = 0;
        for (int i = 0; i < loadedIndex; i++) {
            it.next();
            counter++;
        }
    
        // Example: positions [0, 100, 150, 300], loadedIndex 0 and a bottom edge of 160 pass 0,
        // 100 and 150, stop at 300 with counter 3, and give newIndex 2, so messages 0 and 1 count
        // as passed.
        while (it.hasNext()) {
            int position = ((Integer) it.next()).intValue();
            if (scrollBottom <= position) {
                newIndex = counter - 1;
                done = true;
                break;
            }
            counter++;
        }
    
        // When no offset reaches the bottom edge, newIndex is positions.size() - 1, which equals
        // the message count because positions holds one extra entry for the total height.
        if (!done)
            newIndex = counter - 1;
    
        // Messages from loadedIndex through newIndex - 1 have been scrolled past; they get visible
        // = false and the last of them supplies the new read date.
        if (newIndex > loadedIndex) {
            for (int i = loadedIndex; i <= newIndex - 1; i++) {
                ForumMessage p = (ForumMessage) dialog.messages.get(i);
                p.visible = false;
            }
            loadedIndex = newIndex;
            
            // Only move the stored read date forward.
            ForumMessage msg = (ForumMessage) dialog.messages.get(newIndex -1);
            Date oldDate = Client.getUserOptions().getCollaborationOptions().getLastRead(dialog.thread.getThreadKey());
            boolean write = false;
            if (oldDate != null)
                if (oldDate.getTime() < msg.getPost().getPostDate().getTime())
                    write = true;
            if (oldDate == null)
                write = true;
            if (write)
                Client.getUserOptions().getCollaborationOptions().setLastRead(dialog.thread.getThreadKey(), msg.getPost().getPostDate());
        }
    }

    public int layoutState = 0;
    public boolean suppressScroll = false;

    public NotesMessageListPanel(NotesDialog dialog) {
        try {
            this.dialog = dialog;

            scrollPane = new JScrollPane();
            scrollPane.getVerticalScrollBar().addAdjustmentListener(scrollListener);
            listPanel = new NotesListScrollablePanel(this, this.dialog, scrollPane,
                                                       messagePanels);
    
            initLayout();

            rebuildMessages();
        } catch (Exception e) {
            ErrorProcessing.logError(e, "Initialization error in NotesMessageListPanel");
        }
    }

    /**
     * Resets the three tracking fields and rebuilds dialog.positions from the panels' preferred
     * heights; for heights 100 and 50 the list becomes [0, 100, 150].
     */
    public void computeOffsets() {
        visibleTop = 0;
        loadedIndex = 0;
        visibleBottom = 0;
        
        dialog.positions.clear();

        if (dialog.positions.size() == 0) {
            int position = 0;
    
            for (Iterator it = messagePanels.iterator(); it.hasNext();) {
                NotesMessagePanel p = (NotesMessagePanel) it.next();
                dialog.positions.add(new Integer(position));
                position += p.getPreferredSize().height;
                // A running total still at 0 means the panels have no height yet, so positions is
                // left empty, which makes loadVisibleMessages and scrollToLastRead treat the list
                // as having nothing to track.
                if (position == 0) {
                    dialog.positions.clear();
                    return;
                }
            }
    
            dialog.positions.add(new Integer(position));
        }
    }

    /**
     * Runs only when layoutState is nonzero and clears it first, so one request re-adds the scroll
     * pane exactly once.
     */
    public void layoutPanel() {
        if (layoutState == 0)
            return;
    
        layoutState = 0;

        removeAll();
        scrollPane.setViewportBorder(BorderFactory.createLoweredBevelBorder());
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    
        setLayout(layout);
        add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 0.100, 0.100,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.BOTH,
                                               new Insets(0, 0, 0, 0),
                                               0, 0));
        scrollPane.getViewport().add(listPanel, null);
        validate();
        doLayout();
        repaint();
    }
    
    public void refreshAfterMessage(ForumMessage msg) {
        refreshPreservingScroll(true);
    }
    
    /**
     * Keeps the scrollbar value across a rebuild, clamped to the new maximum; changes from outside
     * restore that position, others jump to the first unread message instead.
     */
    private void refreshPreservingScroll(boolean wasFromExternalEvent) {
        JScrollBar scroller = scrollPane.getVerticalScrollBar();
        int xPos = Integer.MAX_VALUE;
    
        if (scroller != null)
            xPos = scroller.getValue();
    
        rebuildMessages();
    
        if (xPos > scroller.getMaximum())
            xPos = scroller.getMaximum();
        if (wasFromExternalEvent) {
            scroller.setValue(xPos);
            loadVisibleMessages(xPos);
        } else
            scrollToLastRead();
    }
    
    private void initLayout() throws Exception {
        scrollPane.setViewportBorder(BorderFactory.createLoweredBevelBorder());
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        
        setLayout(layout);
        add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 0.100, 0.100,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.BOTH,
                                               new Insets(0, 0, 0, 0),
                                               0, 0));
        scrollPane.getViewport().add(listPanel, null);
    }

 
    /**
     * Finds the first message newer than the stored read date, records its bounds and index, and,
     * unless suppressScroll is set, scrolls there or evaluates reading directly.
     */
    public void scrollToLastRead() {
        if (dialog.thread == null)
            return;
    
        Iterator it = dialog.messages.iterator();
        Date threadReadDate = Client.getUserOptions().getCollaborationOptions().getLastRead(dialog.thread.getThreadKey());

        if (threadReadDate == null) {
            if (dialog.messages.size() > 0) {
                loadedIndex = 0;
                visibleTop = 0;
                // With no stored read date the first message is the first unread one; its bottom
                // is positions[1], so at least two offsets must exist.
                visibleBottom = ((Integer)dialog.positions.get(1)).intValue();
            } else {
                visibleTop = 0;
                visibleBottom = -1;
                loadedIndex = -1;
            }
        } else {
            int position = 0;
            // Counts leading messages dated at or before the read date; the first newer message
            // ends the count, so any older ones after it are not counted.
            while(it.hasNext()) {
                ForumMessage fm = (ForumMessage) it.next();
                if (fm.getDate().compareTo(threadReadDate) <= 0)
                    position++;
                else
                    break;
            }
            // position equal to the message count means all were read; an empty positions list
            // also lands here because size() - 1 is -1.
            if (position >= dialog.positions.size() - 1) {
                visibleTop = 0;
                loadedIndex = -1;
                visibleBottom = -1;
            } else {
                loadedIndex = position;
                visibleTop = ((Integer)dialog.positions.get(position)).intValue();
                visibleBottom = ((Integer)dialog.positions.get(position + 1)).intValue(); 
            }
        }

        if (!suppressScroll) {
            // A first unread message at the top needs no scrolling, so reading is evaluated at
            // offset 0 straight away.
            if (visibleTop == 0)
                loadVisibleMessages(0);
            else {
                if (scrollPane.getVerticalScrollBar().isShowing()) {
                    // Moving the scrollbar fires the adjustment listener, which evaluates reading
                    // if tracking is enabled.
                    scrollPane.getVerticalScrollBar().setValue(visibleTop);
                    scrollPane.repaint();
                } else {
                    // Without a visible scrollbar the whole list fits on screen, so reading is
                    // evaluated with the total height as if scrolled to the end.
                    loadVisibleMessages(((Integer)dialog.positions.get(dialog.positions.size() - 1)).intValue());
                }
            }
        }
    }

    /**
     * Recomputes offsets, which also resets the tracking fields to 0, then re-evaluates reading at
     * the current scrollbar value.
     */
    public void recalculateAndScroll() {
        computeOffsets();
    
        int scrollPos = Integer.MAX_VALUE;
        JScrollBar scroller = scrollPane.getVerticalScrollBar();
    
        if (scroller != null)
            scrollPos = scroller.getValue();
    
        loadVisibleMessages(scrollPos);
    }
    
    public void enableScrollTracking() {
        scrollEnabled = true;
    }
    
    /**
     * Rebuilds the message panels from dialog.messages with scroll tracking off, lays everything
     * out, and recomputes offsets only when a thread is set.
     */
    public void rebuildMessages() {
        scrollEnabled = false;
        layoutPanel();
        messagePanels.clear();
        listPanel.removeAll();

        if (dialog.thread != null && dialog.messages != null) {
            for (Iterator it = dialog.messages.iterator(); it.hasNext();) {
                ForumMessage m = (ForumMessage) it.next();
                listPanel.addMessagePanel(m);
            }
        }

        // Scrolling to the top and validating the list and scroll pane before computeOffsets gives
        // the panels real preferred heights to measure.
        scrollPane.getViewport().scrollRectToVisible(new Rectangle(0, 0, 1, 1));
        listPanel.addSpacer();
        listPanel.validate();
        listPanel.doLayout();
        scrollPane.validate();
        scrollPane.doLayout();
        listPanel.repaint();
        listPanel.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
        validate();
        doLayout();
        dialog.validate();
        dialog.doLayout();
        scrollPane.repaint();

        if (dialog.thread == null)
            return;

        dialog.positions.clear();
        computeOffsets();
    }

}
