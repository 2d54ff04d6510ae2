/*
 * Shows an undecorated popup just below the undo or redo button that was clicked, listing the
 * steps the ExtUndoManager can undo or redo. Moving the mouse selects every row from the top down
 * to the hovered one and the header shows the step count; a click or press applies that many steps
 * through undoTo or redoTo and closes the popup, as does the window losing focus. Only one popup
 * may be open, tracked in the current StaticContainer while visible. Callers construct it, check
 * isDisplayable, then call showPopup or showFor.
 */
package com.selsaza.psnext.undo;

import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.reports.ReportDisplayPanel;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class UndoList extends JFrame
{
    /**
     * Supplies the singular and plural step messages used by updateStepText.
     */
    public  static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("undo.UndoList");
    private static final Color background  = new Color(236, 233, 216);
    private static final Color textColor   = new Color(75, 75, 137);
    private static final Font  font        = new Font("SansSerif", Font.BOLD, 11);

    /**
     * Chooses between the manager's undo and redo lists and the matching messages.
     */
    private       boolean undoMode = true; // else redoMode

    private ExtUndoManager undoManager = null;
    private ReportDisplayPanel reportDisplayPanel = null;
    private JTextArea stepLabel = null;
    private JList list = null;
    private DefaultListModel listModel = null;
    private DefaultListSelectionModel selectionModel = null;
    private JScrollPane scrollPane = null;
    private JButton button = null;

    private WindowListener windowListener = null;
    private MouseListener mouseListener = null;
    private MouseMotionListener mouseMotionListener = null;
    
    public static boolean isPopupOpen()
    {
        // Set by showPopup and cleared by hidePopup, so it reports a popup that is currently
        // shown.
        return StaticContainer.getCurrentContainer().undoList != null;
    }

	public UndoList(ExtUndoManager undoManager, ActionEvent e, boolean undoMode)
	{
	    // A second popup is refused by returning early, which leaves undoManager null so
	    // isDisplayable reports false.
	    if (isPopupOpen() == true)
	    {
	        return;
	    }
	    
	    this.undoManager = undoManager;
	    this.undoMode = undoMode;

	    setUndecorated(true); // Eliminate the window decoration
	    
	    // Get the button
	    Object source = e.getSource();
	    if (source instanceof JButton)
	    {
            button = (JButton)source;
            
            // Place the popup just below the button
            Point point = button.getLocationOnScreen();
            point.translate(0, button.getHeight());
            setLocation(point);
	    }
	    else
	    {
            // Without a button there is nowhere to anchor the popup; stepLabel and list stay null
            // so isDisplayable reports false.
            return;
	    }
	    
	    // Create the step amount component
	    stepLabel = new JTextArea("Undo n Steps");
	    stepLabel.setBorder(BorderFactory.createRaisedBevelBorder());
	    stepLabel.setFont(font);
	    stepLabel.setBackground(background);
	    // Disabled so the text can't be edited; the disabled text color keeps it readable.
	    stepLabel.setEnabled(false);
	    stepLabel.setDisabledTextColor(textColor);  // Make sure text looks visible
	    getContentPane().add(stepLabel, BorderLayout.NORTH);
	    
	    // Create the Undo/Redo list
	    list = new JList();
	    listModel = new DefaultListModel();
	    list.setModel(listModel);

        selectionModel = new DefaultListSelectionModel();
        list.setSelectionModel(selectionModel);
	    
	    scrollPane = new JScrollPane(list);
	    scrollPane.setBorder(BorderFactory.createRaisedBevelBorder());
	    getContentPane().add(scrollPane, BorderLayout.SOUTH);
	}
	
	// Before using the UndoList, call this function to make sure
	// everything went OK with the initialization
	@Override
	public boolean isDisplayable()
	{
	    // True only when the constructor ran to the end, which is where all three fields get set.
	    return (undoManager != null && stepLabel != null && list != null);
	}

	public boolean showPopup()
	{
	    // Fills listModel from the manager as a side effect; with nothing to undo or redo the
	    // popup is hidden and false is returned.
	    int countSteps = countSteps();
	    if (countSteps <= 0)
	    {
	        hidePopup();
	        return false;
	    }
	    
        int modelSize = list.getModel().getSize();
        // Show at most 5 visible rows
        list.setVisibleRowCount(modelSize >= 5 ? 5 : modelSize);

        // Set the initial list selection to the top item
        selectionModel.setSelectionInterval(0, 0);
        // The header then reads one step, matching the initial selection.
        updateStepText();

        // Create the click/select listener
        mouseListener = new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                try
                {
                    selectAt(UndoList.this, e.getPoint());
                    applySelection();
                }
                catch (Throwable t)
                {
                    // Catches everything so an error during undo or redo is reported rather than
                    // thrown into the Swing event thread.
                    ErrorProcessing.reportWithContext(t,"Exception caught in UndoList.mouseClicked");
                }
            }
            @Override
            public void mousePressed(MouseEvent e)
            {
                try
                {
                    selectAt(UndoList.this, e.getPoint());
                    applySelection();
                }
                catch (Throwable t)
                {
                    ErrorProcessing.reportWithContext(t,"Exception caught in UndoList.mousePressed");
                }
            }
        };
        list.addMouseListener(mouseListener);

        // Create the mouse listener to select what the mouse cursor is over
        mouseMotionListener = new MouseMotionAdapter()
        {
            @Override
            public void mouseMoved(MouseEvent e)
            {
                selectAt(UndoList.this, e.getPoint());
            }
            @Override
            public void mouseDragged(MouseEvent e)
            {
                selectAt(UndoList.this, e.getPoint());
            }
        };
        list.addMouseMotionListener(mouseMotionListener);
        
        // Make sure we close when we click somewhere else 
        windowListener = new WindowAdapter ()
        {
            @Override
            public void windowDeactivated(WindowEvent e)
            {
                UndoList.this.hidePopup();
            }
        };
        // Deactivation, such as a click outside the popup, closes it without applying anything.
        addWindowListener(windowListener);

        // Display the window
        pack();

        // Add the borders (around 7 pixels) to the size
        Dimension size = this.getSize();
        // pack sizes to the contents only; the extra width allows for the borders.
        size.setSize(size.getWidth() + 7, size.getHeight());
        setSize(size);
        
        // Finally show the window
        StaticContainer.getCurrentContainer().undoList = this;
        // The popup was registered in StaticContainer just before this, so isPopupOpen already
        // reports true while it is visible.
        setVisible(true);
        
        // Give the list the keyboard focus
        list.requestFocus();
        
        return true;
	}
	
	public boolean showFor(ReportDisplayPanel reportDisplayPanel)
	{
	    this.reportDisplayPanel = reportDisplayPanel;
	    return showPopup();
	}
	
	public void hidePopup()
	{
	    // Listeners are removed so a hidden popup reacts to nothing, and clearing the
	    // StaticContainer slot lets the next popup open; the window is hidden, not disposed.
	    removeWindowListener(windowListener);
	    windowListener = null;

	    list.removeMouseListener(mouseListener);
        mouseListener = null;

	    list.removeMouseMotionListener(mouseMotionListener);
        mouseMotionListener = null;

	    setVisible(false);
	    StaticContainer.getCurrentContainer().undoList = null;
	}
	
	public void applySelection()
	{
		// The selection always starts at row 0, so the highest selected index is the deepest step
		// to reach; selecting row 2 undoes or redoes three steps.
		int index = selectionModel.getMaxSelectionIndex();
		if (index >= 0) 
		{
		    UndoListElement undoListElement = (UndoListElement)listModel.elementAt(index);
		    ExtUndoElement undoElement = undoListElement.getElement();
			if (undoMode) // Undo Mode
			{
			    undoManager.undoTo(undoElement);
			}
			else // Redo Mode
			{
			    undoManager.redoTo(undoElement);
			}
			
			if (reportDisplayPanel != null)
			{
			    reportDisplayPanel.repaint();
			}
		}

		// Closes even when nothing was selected.
		hidePopup();
	}

    private void selectIndexAt(Point mouseLoc)
    {
        int mouseIndex = list.locationToIndex(mouseLoc);
        // Selects from the top down to the row under the mouse, since steps can only be undone or
        // redone in order; locationToIndex gives -1 for an empty list.
        selectionModel.setSelectionInterval(0, mouseIndex);
        updateStepText();
    }
	
	private void updateStepText()
	{
	    // Steps are rows 0 through the highest selected one; with no selection this is 0 and the
	    // text is left unchanged.
	    int stepCount = selectionModel.getMaxSelectionIndex() + 1;

	    if (stepCount <= 0)
	    {
	        return;
	    }
        
	    // Determine the message we need to show
	    String messageForm = null;
	    if (undoMode) // Undo Mode
	    {
            if (stepCount == 1)
            {
                messageForm = resourceBundle.getString("Undo_0_Step");
            }
            else
            {
                messageForm = resourceBundle.getString("Undo_0_Steps");
            }
	    }
	    else // Redo Mode
	    {
            if (stepCount == 1)
            {
                messageForm = resourceBundle.getString("Redo_0_Step");
            }
            else
            {
                messageForm = resourceBundle.getString("Redo_0_Steps");
            }
	    }
	    
	    // Update the text
	    String string = Integer.toString(stepCount);
	    // The count becomes argument 0 of the chosen pattern; the leading spaces match the indent
	    // of the list rows.
	    string = "  " + MessageFormat.format(messageForm, string);
	    stepLabel.setText(string);
	}
	
	// Fill the list and count the number of steps
	private int countSteps()
	{
	    // The manager fills listModel and returns the count that showPopup tests against zero.
	    return undoMode ? 
	            undoManager.fillUndoList(listModel) : 
	            undoManager.fillRedoList(listModel);
	}

    // ------------------------------------------------------------------------
    // Accessors for the private methods for the inner classes
    // ------------------------------------------------------------------------

    public static void selectAt(UndoList obj, Point point)
    {
        // Static route from the anonymous listeners to the private selectIndexAt.
        obj.selectIndexAt(point);
    }
    
    // ------------------------------------------------------------------------
    // Inner Classes
    // ------------------------------------------------------------------------

    public static class UndoListElement
    {
        private ExtUndoElement element;
        private String label;

        public UndoListElement(ExtUndoElement element)
        {
            this.element = element;
            // The label is fixed when built, with the same two-space indent as the header; the
            // JList shows it through toString.
            this.label = "  " + element.toString();
        }

        @Override
        public String toString()
        {
            return label;
        }
        
        public ExtUndoElement getElement()
        {
            return element;
        }
    }

}
