/*
 * Holds the stacked message panels inside a scroll pane and tells the pane how to scroll them.
 * Each addMessagePanel call appends one panel as a new full-width grid row and also records it in
 * the messagePanels list passed in by the list panel, while addSpacer adds a heavily weighted
 * empty row. Block scrolling reads the dialog's positions list after asking the list panel to
 * compute offsets, so downward page moves can stop at the start of a message.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.collaboration.ForumMessage;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.LinkedNodeList;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;

/**
 * Keep the list of messages in separate class from the layout panel
 * to assist in scrolling.
 */
public class NotesListScrollablePanel extends JPanel implements Scrollable {

    public static final long serialVersionUID = 4027540063333770732L;

    public ExtGridBagLayout layout = new ExtGridBagLayout();

    public JScrollPane scrollPane;

    public LinkedNodeList messagePanels;

    public NotesDialog dialog;

    public NotesMessageListPanel listPanel;

    public int messageCount = 0;


    public NotesListScrollablePanel(NotesMessageListPanel listPanel, NotesDialog mainDialog,
                                    JScrollPane pane, LinkedNodeList messagePanels) {
        try {
            this.listPanel = listPanel;
            dialog = mainDialog;
            scrollPane = pane;
            this.messagePanels = messagePanels;
            initLayout();
        } catch (Exception e) {
            ErrorProcessing.reportWithContext(e, "Initialization error in NotesListScrollablePanel");
        }
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect,
                                          int orientation, int direction) {
        return 10;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // Tracking the viewport width keeps every row as wide as the view so there is no
        // horizontal scrolling, while not tracking height lets the pane scroll when the messages
        // are taller than the view.
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect,
                                           int orientation, int direction) {
        int stopY = visibleRect.y;
        int visibleHeight = (int) listPanel.scrollPane.getViewport().getVisibleRect().getHeight();
        listPanel.computeOffsets();
        // Upward paging moves one visible height, or only back to the top when less remains: at y
        // 150 with a 400-pixel view it returns 150.
        if (direction < 0) {
            int blockIncrement = 0;
            if (stopY < visibleHeight) {
                blockIncrement = stopY;
            } else {
                blockIncrement = visibleHeight;
            }
            return blockIncrement;
        } else {
            // Scroll to the last message start that is still within one page
            int nextY = 0;
            // Keeps the last start that does not pass the bottom of the page. At y 100 with a
            // 400-pixel view and starts 0, 250, 450 and 700, the loop stops at 700 and keeps 450,
            // so the increment is 350.
            Iterator scrollIterator = dialog.positions.iterator();
            while (scrollIterator.hasNext()) {
                int scrollTo = (Integer) scrollIterator.next();
                if (scrollTo > stopY + visibleHeight) {
                    break;
                }
                nextY = scrollTo;
            }
            int blockIncrement = nextY - stopY;
            // When no later start lies on the page the difference is zero or negative, so a full
            // view height is used instead.
            if (blockIncrement > visibleHeight || blockIncrement <= 0) {
                blockIncrement = visibleHeight;
            }
            return blockIncrement;
        }
    }

    public void addMessagePanel(ForumMessage message) {
        NotesMessagePanel messagePanel = new NotesMessagePanel(dialog,
                scrollPane, message, dialog.mode);
        add(messagePanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, .1, .1
                , GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        messagePanels.add(messagePanel);
        messageCount++;
    }

    public void addSpacer() {
        // A weight of 9 against 0.1 for the message rows lets this empty panel take most spare
        // height, keeping the messages packed at the top.
        add(new JPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, .1, 9
                , GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    private void initLayout() throws Exception {
        setLayout(layout);
    }

}
