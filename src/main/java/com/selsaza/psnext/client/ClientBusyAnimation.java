/*
 * Label that shows either its icon or, while animating is true, one of twelve frame images drawn
 * at its top-left corner. Run on its own thread, run() steps frameIndex from 0 up to 11 and back
 * to 0, repainting every 55 ms until stopped becomes true. The flags are volatile because that
 * loop and the painting run on different threads.
 */
package com.selsaza.psnext.client;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtJLabel;

import java.awt.Graphics;
import java.awt.Image;
import java.util.ResourceBundle;

import javax.swing.Icon;

/** Busy animation component for the client. */
public class ClientBusyAnimation extends ExtJLabel implements Runnable {
    /** Array of image icons for the picture */
    public Image[] frames = new Image[12];
    public volatile boolean	stopped = false;
    public volatile boolean	animating = false;
    public int frameIndex = 0;

    {
        try {
            // Files a1 to a12 fill frames 0 to 11.
            frames[0] = ImageUtil.loadImage("a1.png");
            frames[1] = ImageUtil.loadImage("a2.png");
            frames[2] = ImageUtil.loadImage("a3.png");
            frames[3] = ImageUtil.loadImage("a4.png");
            frames[4] = ImageUtil.loadImage("a5.png");
            frames[5] = ImageUtil.loadImage("a6.png");
            frames[6] = ImageUtil.loadImage("a7.png");
            frames[7] = ImageUtil.loadImage("a8.png");
            frames[8] = ImageUtil.loadImage("a9.png");
            frames[9] = ImageUtil.loadImage("a10.png");
            frames[10] = ImageUtil.loadImage("a11.png");
            frames[11] = ImageUtil.loadImage("a12.png");
        } catch (Exception e) {
        }
    }

    public ClientBusyAnimation(Icon icon) {
    	super(icon);
    }

    public void setName(String name) {
        super.setName(name);
    }

    public void bindResource(ResourceBundle bundle, String key) {
        super.bindResource(bundle, key);
    }

    /**
     * run() never sets animating, so the frames appear only once another caller sets it to true.
     */
    public void paint(Graphics g)
    {   if (animating)
        {   try
            {   g.drawImage(frames[frameIndex], 0, 0, null);
            }

            catch (ArrayIndexOutOfBoundsException exc)
            {
            }
        }

        else
            super.paint(g);
    }

    /** Cycle through all the frames of the animation, repainting the label on each one, with
     * a wait in between, starting over after the last frame until stopped.
     */
    public void run(){
    	// As a do-while loop it advances at least one frame even if stopped is already true; a
    	// full cycle of twelve frames takes about 660 ms (12 × 55).
    	do {
    		if (frameIndex < 11)
    		    ++frameIndex;
    		else
    		    frameIndex = 0;

    		try {
    			Thread.sleep(55);
                repaint();
    			} catch (Exception e){ }
    	} while(stopped == false);
    }
}
