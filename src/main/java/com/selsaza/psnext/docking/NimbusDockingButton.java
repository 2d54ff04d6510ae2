package com.selsaza.psnext.docking;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ErrorProcessing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * This class represents the title bar buttons I.E. maximize (0), close (1) and restore (2).
 */
public class NimbusDockingButton extends JButton
    {
        /**
         * the kind of button that this instance represents.
         */
        public int buttonKind = 0;

        /**
         * the title bar that this button belongs to.
         */
        public TitleBar titleBar = null;

        /**
         * constructor.
         */
        public NimbusDockingButton(int buttonKind, TitleBar titleBar)
        {
            // buttonKind is 0 for maximize, 1 for close and 2 for restore; any other value paints
            // nothing.
            this.buttonKind = buttonKind;
            this.titleBar = titleBar;
            // The empty border, no border painting and the narrow margin leave only the icon
            // visible, drawn at the origin.
            setBorder(BorderFactory.createEmptyBorder());
            setBorderPainted(false);
            setMargin(new Insets(0, 2, 0, 2));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Dimension getMinimumSize()
        {
            // The minimum, preferred and maximum sizes are all fixed at 14 by 14, so layouts never
            // stretch or shrink the button.
            return new Dimension(14, 14);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Dimension getPreferredSize()
        {
            return new Dimension(14, 14);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Dimension getMaximumSize()
        {
            return new Dimension(14, 14);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void paintComponent(Graphics g)
        {
            // Painting is skipped while an error is being handled, so a failing paint cannot
            // trigger further error handling.
            if (ErrorProcessing.isHandlingError())
            {
                return;
            }
            try
            {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Pressed is checked first, then rollover, then whether the title bar is active,
                // so a pressed icon wins even while the mouse is over the button.
                if (getModel().isArmed())
                {
                    if (buttonKind == 0)
                    {
                        maximizePressedIcon.paintIcon(this, g, 0, 0);
                    }
                    else if (buttonKind == 2)
                    {
                        restorePressedIcon.paintIcon(this, g, 0, 0);
                    }
                            else if (buttonKind == 1)
                    {
                        closePressedIcon.paintIcon(this, g, 0, 0);
                    }
                }
                else
                {
                    if (getModel().isRollover())
                    {
                        if (buttonKind == 0)
                        {
                            maximizeMouseoverIcon.paintIcon(this, g, 0, 0);
                        }
                        else if (buttonKind == 2)
                        {
                            restoreMouseoverIcon.paintIcon(this, g, 0, 0);
                        }
                                else if (buttonKind == 1)
                        {
                            closeMouseoverIcon.paintIcon(this, g, 0, 0);
                        }
                    }
                    else
                    {
                        // The active and unfocused icons follow the title bar's state, not this
                        // button's focus.
                        if (titleBar.isActive())
                        {
                            if (buttonKind == 0)
                            {
                                maximizeEnabledIcon.paintIcon(this, g, 0, 0);
                            }
                            else if (buttonKind == 2)
                            {
                                restoreEnabledIcon.paintIcon(this, g, 0, 0);
                            }
                                else if (buttonKind == 1)
                            {
                                closeEnabledIcon.paintIcon(this, g, 0, 0);
                            }
                        }
                        else
                        {
                            if (buttonKind == 0)
                            {
                                maximizeUnfocusedIcon.paintIcon(this, g, 0, 0);
                            }
                            else if (buttonKind == 2)
                            {
                                restoreUnfocusedIcon.paintIcon(this, g, 0, 0);
                            }
                                else if (buttonKind == 1)
                            {
                                closeUnfocusedIcon.paintIcon(this, g, 0, 0);
                            }
                        }
                    }
                }
            }
            catch (Throwable e)
            {
                // Any failure while painting, including a missing icon, is treated as fatal rather
                // than leaving a half-painted button.
                ErrorProcessing.handleFatal(e, "Error during NimbusDockingButton paint operation.");
            }
        }

        /**
         * image to be used to paint this button when pressed, in the maximize version.
         */
        public ImageIcon maximizePressedIcon = ImageUtil.loadIcon("maximize_pressed.png");

        /**
         * image to be used to paint this button when the mouse is over it, in the maximize version.
         */
        public ImageIcon maximizeMouseoverIcon = ImageUtil.loadIcon("maximize_mouseover.png");

        /**
         * image to be used to paint this button when enabled, in the maximize version.
         */
        public ImageIcon maximizeEnabledIcon = ImageUtil.loadIcon("maximize_enabled.png");

        /**
         * image to be used to paint this button when the mouse is not over it and it is not
         * active, in the maximize version.
         */
        public ImageIcon maximizeUnfocusedIcon = ImageUtil.loadIcon("maximize_enabled_notfocused.png");

        /**
         * image to be used to paint this button when pressed, in the restore version.
         */
        public ImageIcon restorePressedIcon = ImageUtil.loadIcon("restore_pressed.png");

        /**
         * image to be used to paint this button when the mouse is over it, in the restore version.
         */
        public ImageIcon restoreMouseoverIcon = ImageUtil.loadIcon("restore_mouseover.png");

        /**
         * image to be used to paint this button when enabled, in the restore version.
         */
        public ImageIcon restoreEnabledIcon = ImageUtil.loadIcon("restore_enabled.png");

        /**
         * image to be used to paint this button when the mouse is not over it and it is not
         * active, in the restore version.
         */
        public ImageIcon restoreUnfocusedIcon = ImageUtil.loadIcon("restore_enabled_notfocused.png");

        /**
         * image to be used to paint this button when pressed, in the close version.
         */
        public ImageIcon closePressedIcon = ImageUtil.loadIcon("close_pressed.png");

        /**
         * image to be used to paint this button when the mouse is over it, in the close version.
         */
        public ImageIcon closeMouseoverIcon = ImageUtil.loadIcon("close_mouseover.png");

        /**
         * image to be used to paint this button when enabled, in the close version.
         */
        public ImageIcon closeEnabledIcon = ImageUtil.loadIcon("close_enabled.png");

        /**
         * image to be used to paint this button when the mouse is not over it and it is not
         * active, in the close version.
         */
        public ImageIcon closeUnfocusedIcon = ImageUtil.loadIcon("close_enabled_notfocused.png");
    }
