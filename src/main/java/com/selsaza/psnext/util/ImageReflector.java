package com.selsaza.psnext.util;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Draws a picture with its mirror image below it, fading out: the reflection is a part of the
 * picture's height (ratio), drawn after a gap, going from one opacity to another.
 */
public class ImageReflector implements Serializable
{
    public static final long serialVersionUID = 1L;

    public boolean enabled;
    public boolean fade;
    public float opacity;
    public int gap;
    public float ratio;
    public float startAlpha;
    public float endAlpha;
    public int offsetX;
    public int offsetY;

    /**
     * @param enabled whether the reflection is drawn
     * @param fade whether it fades from startAlpha to endAlpha (else it keeps startAlpha)
     * @param opacity the opacity of the whole reflection
     * @param gap the pixels between the picture and its reflection
     * @param ratio the height of the reflection as a part of the picture's height
     * @param startAlpha the opacity at the top of the reflection
     * @param endAlpha the opacity at its bottom
     * @param offsetX the horizontal shift of the reflection
     * @param offsetY the vertical shift of the reflection
     */
    public ImageReflector(boolean enabled, boolean fade, float opacity, int gap, float ratio, float startAlpha,
            float endAlpha, int offsetX, int offsetY)
    {
        this.enabled = enabled;
        this.fade = fade;
        this.opacity = opacity;
        this.gap = gap;
        this.ratio = ratio;
        this.startAlpha = startAlpha;
        this.endAlpha = endAlpha;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public ImageReflector(ImageReflector other)
    {
        this(other.enabled, other.fade, other.opacity, other.gap, other.ratio, other.startAlpha, other.endAlpha,
                other.offsetX, other.offsetY);
    }

    /** The height of a picture of the source height with its reflection. */
    public int getReflectedHeight(int sourceHeight)
    {
        return enabled ? sourceHeight + gap + offsetY + Math.round(sourceHeight * ratio) : sourceHeight;
    }

    /** The height of the picture whose reflected height is the total. */
    public int getSourceHeight(int totalHeight)
    {
        if (!enabled)
            return totalHeight;
        return Math.max(1, Math.round((totalHeight - gap - offsetY) / (1f + ratio)));
    }

    /** The picture with its reflection below, in a new image (into dest when it is big enough). */
    public BufferedImage reflect(Image src, BufferedImage dest)
    {
        int w = Math.max(1, src.getWidth(null));
        int h = Math.max(1, src.getHeight(null));
        int total = getReflectedHeight(h);
        BufferedImage out = dest != null && dest.getWidth() >= w && dest.getHeight() >= total ? dest
                : new BufferedImage(w, total, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, out.getWidth(), out.getHeight());
        g.setComposite(AlphaComposite.SrcOver);
        g.drawImage(src, 0, 0, null);
        if (enabled)
            drawReflection(g, src, w, h, 0, 0);
        g.dispose();
        return out;
    }

    /** Paints the picture at the top of the component with its reflection below. */
    public void paintReflection(Graphics g, BufferedImage image, Component c)
    {
        g.drawImage(image, 0, 0, null);
        if (enabled)
            drawReflection((Graphics2D) g, image, image.getWidth(), image.getHeight(), 0, 0);
    }

    private void drawReflection(Graphics2D target, Image src, int w, int h, int x, int y)
    {
        int rh = Math.max(1, Math.round(h * ratio));
        BufferedImage refl = new BufferedImage(w, rh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D rg = refl.createGraphics();
        // the bottom rh rows of the picture, upside down
        rg.drawImage(src, 0, 0, w, rh, 0, h, w, h - rh, null);
        rg.setComposite(AlphaComposite.DstIn);
        float a0 = Math.max(0f, Math.min(1f, startAlpha * opacity));
        float a1 = Math.max(0f, Math.min(1f, (fade ? endAlpha : startAlpha) * opacity));
        rg.setPaint(new GradientPaint(0, 0, new Color(1f, 1f, 1f, a0), 0, rh, new Color(1f, 1f, 1f, a1)));
        rg.fillRect(0, 0, w, rh);
        rg.dispose();
        target.drawImage(refl, x + offsetX, y + h + gap + offsetY, null);
    }

    /** Edits a reflector: on or off, its opacity and its height. */
    public static class ReflectorUpdatePanel extends JPanel
    {
        public static final long serialVersionUID = 1L;

        public static ResourceBundle bundle = ExtResourceBundle.forBaseName("util.ImageReflector");

        private final JCheckBox enabledBox = new JCheckBox(bundle.getString("Reflection"));
        private final JSlider opacitySlider = new JSlider(0, 100, 65);
        private final JSlider ratioSlider = new JSlider(0, 100, 30);
        private ImageReflector reflector;
        private ChangeListener listener;

        public ReflectorUpdatePanel()
        {
            super(new GridLayout(3, 2, 6, 6));
            add(new JLabel(""));
            add(enabledBox);
            add(new JLabel(bundle.getString("Opacity")));
            add(opacitySlider);
            add(new JLabel(bundle.getString("Height")));
            add(ratioSlider);
            ChangeListener update = new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e)
                {
                    store();
                }
            };
            enabledBox.addChangeListener(update);
            opacitySlider.addChangeListener(update);
            ratioSlider.addChangeListener(update);
        }

        /** Shows the reflector (a default one when null); the listener hears of each change. */
        public void load(ImageReflector r, ChangeListener l)
        {
            listener = null;
            ImageReflector loaded = r != null ? new ImageReflector(r) : new ImageReflector(false, true, 0.65f, 1, 0.3f, 1f, 0f, 0, 0);
            reflector = null;
            enabledBox.setSelected(loaded.enabled);
            opacitySlider.setValue(Math.round(loaded.opacity * 100));
            ratioSlider.setValue(Math.round(loaded.ratio * 100));
            reflector = loaded;
            listener = l;
        }

        private void store()
        {
            if (reflector == null)
                return;
            reflector.enabled = enabledBox.isSelected();
            reflector.opacity = opacitySlider.getValue() / 100f;
            reflector.ratio = ratioSlider.getValue() / 100f;
            if (listener != null)
                listener.stateChanged(new ChangeEvent(this));
        }

        /** The reflector as edited, or null when it is off. */
        public ImageReflector getReflector()
        {
            return reflector != null && reflector.enabled ? new ImageReflector(reflector) : null;
        }
    }
}
