package com.selsaza.psnext.collaboration;

import com.selsaza.customnimbus.common.PainterProvider;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.NimbusUtilities;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;

/**
 * Small graphical button for restricted amounts of white
 * space.
 */
public class FlatIconLabelButton extends ExtJButton implements MouseListener
{
    public static final long serialVersionUID = 7916344402386128015L;
    public ExtJLabel iconLabel = new ExtJLabel();
    public ExtJLabel textLabel = new ExtJLabel();
    public boolean selected = false;

    public static PainterProvider.ButtonPainter hoverPainter = null;
    public static PainterProvider.ButtonPainter pressedPainter = null;

    public FlatIconLabelButton()
    {
        this(false);
    }

    @Override
    public int getHorizontalAlignment()
    {
    	return LEFT;
    }

    /**
     * Creates the button; the selection flag is not used.
     *
     * @param selected
     */
    public FlatIconLabelButton(boolean selected)
    {
        super();
        if (hoverPainter == null)
        {
        	hoverPainter = NimbusUtilities.getMouseOverButtonPainter();
        	pressedPainter = NimbusUtilities.getPressedButtonPainter();
        }

        setContentAreaFilled(false);
        setBorder(BorderFactory.createEmptyBorder(4,4,2,0));
        setHorizontalAlignment(LEFT);
        addMouseListener(this);
        setRequestFocusEnabled(false);
    }

    /**
     * Paints the button as a flat look and feel button to match other buttons.
     *
     * @param g Graphics
     */
    @Override
    public void paintComponent(Graphics g)
    {
        if (ErrorProcessing.isHandlingError())
            return;

        try
        {
            Graphics2D g2 = (Graphics2D)g;
        	int width = 0;
        	int height = 0;

            if (getIcon() != null)
            {
                height = getIcon().getIconHeight()+6;
            	width = getIcon().getIconWidth()+8;
        	}
            else
            {
                Rectangle bounds = getBounds();
                height = bounds.height;
                width =  bounds.width;
            }
            if (hovered && !pressed)
		    {
		        if (hoverPainter != null)
		        	hoverPainter.paintButton(g2, this, width, height);
		    }
		    else if (hovered && pressed)
		    	if (pressedPainter != null)
		    		pressedPainter.paintButton(g2, this, width, height);

            super.paintComponent(g);
        }
        catch (Throwable t)
        {
            ErrorProcessing.handleFatal(t, "Error during MyTaskHeaderPanel paint operation.");
        }
    }

    // ---------------------------------------------------------------
    //                              UI
    // ---------------------------------------------------------------

    private boolean hovered = false;
    private boolean pressed = false;

    /**
     * Marks the button as pressed.
     *
     * @param e MouseEvent
     */
    @Override
    public void mousePressed(MouseEvent e)
    {
        pressed = true;

        if (!isEnabled())
            return;
    }

    /**
     * Marks the button as no longer pressed.
     *
     * @param e MouseEvent
     */
    @Override
    public void mouseReleased(MouseEvent e)
    {
        pressed = false;
    }

    /**
     * Does nothing.
     *
     * @param e MouseEvent
     */
    @Override
    public void mouseClicked(MouseEvent e)
    {
    }

    /**
     * Marks the button as hovered.
     *
     * @param e MouseEvent
     */
    @Override
    public void mouseEntered(MouseEvent e)
    {
        hovered = true;
        if (!isEnabled())
            return;
    }

    /**
     * Marks the button as no longer hovered.
     *
     * @param e MouseEvent
     */
    @Override
    public void mouseExited(MouseEvent e)
    {
        hovered = false;
        if (!isEnabled())
            return;
    }

}
