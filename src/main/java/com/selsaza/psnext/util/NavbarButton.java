/*
 * A navigation-bar button that shows an icon with a centered HTML caption below it, and swaps the
 * icon component's border as the mouse moves: normal when idle, a line border on hover or press.
 * setHighlighted marks the button selected, gives the icon component the pressed border and a
 * computed highlight background, and makes paint draw a marker image over the icon. While the
 * button is selected, the mouse handlers leave the border alone. The caption and its bundle name
 * and key are kept so HelpProvider callers can read them back.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.help.HelpProvider;
import com.selsaza.psnext.images.ImageUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/** Override for Navbar buttons that require an image */
public class NavbarButton extends FlatIconNavbarButton
        implements MouseListener, HelpProvider {
    public static final long serialVersionUID = -7696904373473710008L;
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("util.NavbarButton");

    // //////////////////////////////////////////////////////////////
    //
    // Color algorithm
    //
    public static final ImageIcon selectedIcon =
            ImageUtil.loadToolbarIcon("snavselected.png");

    /**
     * Computed once, when the class loads, from the system selection and control colors.
     */
    private static final Color highlightColor;
    public static Color getHighlightColor() {
        return highlightColor;
    }

    // Per channel, move a third of the way from the lighter towards the darker
    // of the selection color and the control color
    static {
        Color textHighlight = SystemColor.textHighlight;
        Color buttonFace = SystemColor.control;

        // Each channel moves a third of the gap from the lighter value toward the darker one. For
        // red values 0 and 240, (240 - 0) / 3 = 80 and r = 240 - 80 = 160. The result stays
        // between the two inputs, so it is a valid channel value.
        int r = (Math.max(textHighlight.getRed(), buttonFace.getRed()) -
                Math.min(textHighlight.getRed(), buttonFace.getRed())) / 3;
        r = Math.max(textHighlight.getRed(), buttonFace.getRed()) - r;

        int g = (Math.max(textHighlight.getGreen(), buttonFace.getGreen()) -
                Math.min(textHighlight.getGreen(), buttonFace.getGreen())) / 3;
        g = Math.max(textHighlight.getGreen(), buttonFace.getGreen()) - g;

        int b = (Math.max(textHighlight.getBlue(), buttonFace.getBlue()) -
                Math.min(textHighlight.getBlue(), buttonFace.getBlue())) / 3;
        b = Math.max(textHighlight.getBlue(), buttonFace.getBlue()) - b;

        highlightColor = new Color(r, g, b);
    }

    // ///////////////////////////////////////////////////////////////////
    //
    // Constructor
    //
    // Can be borderless
    //
    public NavbarButton() {
        this(true);
    }

    public NavbarButton(boolean border) {
        super(true);
        super.iconComponent.setOpaque(true);
        borderless = !border;
        
        final int all = 3;
        int top = all;
        int left = all;
        int bottom = all;
        int right = all;
        // 3 pixels of empty space on every side while the button is idle.
        normalBorder = BorderFactory.createEmptyBorder(top, left, bottom, right);

        final int inner = 2;
        top = inner;
        left = inner;
        bottom = inner;
        right = inner;

        // A one-pixel line plus 2 pixels of empty space adds up to the 3 pixels of normalBorder,
        // so swapping borders does not change the icon's size or shift the layout.
        pressedBorder = new CompoundBorder(
                                 new LineBorder(SystemColor.textHighlight),
                                 new EmptyBorder(top, left, bottom, right)
                             );

        hoverBorder = new CompoundBorder(
                                 new LineBorder(SystemColor.textHighlight),
                                 new EmptyBorder(top, left, bottom, right)
                             );

        setContentAreaFilled(false);
        setBorder(normalBorder);
        setFocusPainted(false);
        setHorizontalTextPosition(SwingConstants.CENTER);
        // Puts the caption centered below the icon.
        setVerticalTextPosition(SwingConstants.BOTTOM);
        setFocusable(false);

        setBackground(SystemColor.control);
        setForeground(SystemColor.controlText);

        // The button listens to its own mouse events; the handlers below drive the border changes.
        this.addMouseListener(this);
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        // Drawn after super.paint so the marker lies on top, at the icon component's top-left
        // corner.
        if(selected) {
            Point p = super.iconComponent.getLocation();
            g.drawImage(selectedIcon.getImage(), p.x, p.y, null);
        }
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String newCaption) {
        caption = newCaption;
        // The plain caption is kept in its own field so that setLabelVisible can rebuild this HTML
        // after the label has been hidden.
        setText("<HTML><body style='font-family: sansserif;'><FONT FACENAME='sansserif'>" +
                "<CENTER>" + newCaption + "</CENTER></FONT></HTML>");
    }

    public void setTextFromBundle(ResourceBundle b, String key) {
        // The bundle must be an ExtResourceBundle.ForgivingResourceBundle; any other kind fails
        // this cast before the key or caption is stored.
        bundleName = ((ExtResourceBundle.ForgivingResourceBundle) b).baseName;
        textKey = key;
        setCaption(b.getString(key));
    }

    public void setLabelVisible(boolean showLabel) {
        // Hiding clears only the displayed text; the caption field keeps the text for when the
        // label is shown again.
        if(showLabel)
            setCaption(caption);
        else
            setText("");
    }
    
    @Override
    public String  getBundleName() {
        return bundleName;
    }

    @Override
    public String getTextKey() {
        return textKey;
    }

    @Override
    public String getTextWithMnemonic() {
        // Returns the plain caption, not the HTML-wrapped text that is displayed.
        return getCaption();
    }

    @Override
    public void setTextIfAllowed(String newText) {
        setCaption(newText);
    }
    
    public void setButtonIcon(Icon icon) {
        setIcon(icon);
    }

    // //////////////////////////////////////////////////////////////
    //
    // Event handling
    //
    public void setHighlighted(boolean highlighted) {
        // Only a change of state updates the borders and repaints, so repeated calls with the same
        // value do nothing.
        if(highlighted != selected) {
            selected = highlighted;
            if(highlighted) {
                super.iconComponent.setBorder(pressedBorder);
                super.iconComponent.setOpaque(true);
                // The highlight background shows only while the icon component is opaque, which is
                // set just above.
                super.iconComponent.setBackground(getHighlightColor());
                super.iconComponent.setHighlighted(false);
            }
            else {
                super.iconComponent.setBorder(normalBorder);
                super.iconComponent.setOpaque(false);
                super.iconComponent.setHighlighted(true);
            }
            
            repaint();
        }
    }

    @Override
    public void mousePressed(MouseEvent event) {
        // A selected button keeps its pressed border, so presses and releases do not change it.
        if(selected) {
            return;
        }
        else {
            super.iconComponent.setBorder(pressedBorder);
        }
    }

    @Override
    public void mouseReleased(MouseEvent event) {
        if(selected) {
            return;
        }
        else {
            // A release returns to the normal border even while the pointer is still over the
            // button; the hover border comes back only after the pointer leaves and re-enters.
            super.iconComponent.setBorder(normalBorder);
        }
    }

    @Override
    public void mouseClicked(MouseEvent event) {
    }

    @Override
    public void mouseEntered(MouseEvent event) {
        if(!selected) {
            super.iconComponent.setBorder(hoverBorder);
        }
    }

    @Override
    public void mouseExited(MouseEvent event) {
        if(!selected) {
            super.iconComponent.setBorder(normalBorder);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    //
    // Data
    //
    public String caption;
    /**
     * Changed only through setHighlighted; paint and the mouse handlers read it.
     */
    public boolean selected = false;
    public boolean borderless = false;
    public Border normalBorder = null;
    public Border pressedBorder = null;
    public Border hoverBorder = null;
    public int index = -1;
}
