package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.util.ExtJToggleButton;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.border.Border;

/**
 * Toggle button whose border shows both hover and selection once it is registered as a mouse and
 * item listener. A selected button always shows selectedBorder. An unselected one shows
 * hoverBorder only while the pointer is over it and no border otherwise. Neither border is
 * assigned here, so both stay null until other code sets them.
 */
public class ForumToolbarToggleButton extends ExtJToggleButton implements ItemListener, MouseListener
    {
    public static final long serialVersionUID = -5334816453090888324L;
    
    /**
     * Public and assigned only by callers; with either left null, setBorder(null) leaves the
     * button with no border in that state.
     */
    public Border hoverBorder, selectedBorder;

    /**
     * Centres the button vertically in layouts that use alignmentY.
     */
    @Override
    public float getAlignmentY() { return 0.5f; }
    
    /**
     * Stub for mousePressed
     */
    @Override
    public void mousePressed( MouseEvent e ) { }

    /**
     * Stub for mouseReleased
     */
    @Override
    public void mouseReleased( MouseEvent e ) { }

    /**
     * Stub for mouseClicked
     */
    @Override
    public void mouseClicked( MouseEvent e ) { }

    /**
     * Sets the hover border on enter
     */
    @Override
    public void mouseEntered( MouseEvent e )
        {
        // Selection takes precedence over hover, so a selected button keeps selectedBorder under
        // the pointer.
        setBorder( isSelected() ? selectedBorder : hoverBorder );
        }

    /**
     * Sets the default border on exit
     */
    @Override
    public void mouseExited( MouseEvent e )
        {
        setBorder( isSelected() ? selectedBorder : null );
        }

    /**
     * Sets the border on selection
     */
    @Override
    public void itemStateChanged( ItemEvent e )
        {
        // Also runs when selection changes while the pointer is over the button, so a deselected
        // button drops to no border until the pointer re-enters.
        setBorder( isSelected() ? selectedBorder : null );
        }
    }
