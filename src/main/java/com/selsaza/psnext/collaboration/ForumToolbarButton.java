/*
 * Flat toolbar button whose border follows the mouse: it registers itself as its own
 * MouseListener, showing a raised bevel on hover, a lowered bevel while pressed and a 2-pixel
 * empty border otherwise. The constructor makes the button transparent with no filled content
 * area, and the listener methods swap among the three border objects it creates.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.util.ExtJButton;

import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class ForumToolbarButton extends ExtJButton implements MouseListener
    {
    public static final long serialVersionUID = 8024008148044693728L;

    /**
     * Created once in the constructor and reused on every mouse event; nothing here replaces them
     * afterward.
     */
    public Border rolloverBorder, pressedBorder2, defaultBorder;
    
    public ForumToolbarButton()
        {
        super();
        // The empty border takes the same space as the bevels, so the button does not shift in
        // size when the border changes.
        setHighlighted(true);
        // button appearance
        rolloverBorder = new BevelBorder( BevelBorder.RAISED );
        pressedBorder2 = new BevelBorder( BevelBorder.LOWERED );
        defaultBorder = new EmptyBorder( 2, 2, 2, 2 );
        setOpaque( false );
        setContentAreaFilled( false );
        setBorder( defaultBorder );
        setMargin( new Insets( 1, 1, 1, 1) );
        // support for border transformation and status line display
        addMouseListener( this );
        
        // A mouse click does not move keyboard focus onto the button.
        setRequestFocusEnabled( false );
        }
    
    /**
     * A vertical alignment of 0.5 centres the button in layouts that use alignmentY, such as
     * BoxLayout.
     */
    @Override
    public float getAlignmentY() { return 0.5f; }
    
    /**
     * Sets the pressed border.
     */
    @Override
    public void mousePressed( MouseEvent e )
        {
        // A disabled button keeps its current border when pressed.
        if( !isEnabled() )
            return;
        setBorder( pressedBorder2 );
        }

    /**
     * Restores the empty border on every release, even while the pointer is still over the button,
     * so the raised bevel does not return until the pointer leaves and re-enters.
     */
    @Override
    public void mouseReleased( MouseEvent e )
        {
        setBorder( defaultBorder );
        }

    /**
     * Restores the default border on exit.
     */
    @Override
    public void mouseExited( MouseEvent e )
        {
        // While disabled, leaving the button keeps whatever border was last set.
        if( isEnabled() )
            setBorder( defaultBorder );
        }

    /**
     * Clicks need no border change; press and release already cover them.
     */
    @Override
    public void mouseClicked( MouseEvent e )
        {
        }

    /**
     * Sets the border.
     */
    @Override
    public void mouseEntered( MouseEvent e )
        {
        // Entering a disabled button leaves its border unchanged.
        if( isEnabled() )
            setBorder( rolloverBorder );
        }
    }
