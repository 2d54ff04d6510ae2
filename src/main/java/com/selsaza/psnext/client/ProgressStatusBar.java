/*
 * Provides a status-bar strip with a busy animation and a cancel button, driven by a worker thread
 * manager while a long task runs. refresh shows a shared glass pane that blocks clicks, starts the
 * animation and pumps events through a reflection-based dispatcher. close stops the animation,
 * hides the pane and calls the dispatcher's runLater. cancel asks the user to confirm and then
 * closes, after which isCancelRequested reports true. Instances come from create and are kept in a
 * static list that start, stop and getActiveInstance walk.
 */
package com.selsaza.psnext.client;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NimbusUtilities;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

/**
 * Status bar progress indicator with a cancel button.
 * Pumps events while a task runs and blocks clicks with a glass pane.
 */

public class ProgressStatusBar extends JPanel implements WorkerThreadManager.InteractiveInterface {
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("client.ProgressStatusBar");
    public static final Icon busyStoppedIcon = ImageUtil.loadIcon("busystopped.png");
    /**
     * Every bar made by create is added here, and nothing in this class removes one.
     */
    private static final LinkedNodeList instances = new LinkedNodeList();

    public static LinkedNodeList getInstances() {
        return instances;
    }

    /**
     * One glass pane serves all bars; it is created on first use and never discarded.
     */
    private static MyGlassPane glassPane = null;

    public static MyGlassPane getGlassPane() {
        if (null == glassPane) {
            glassPane = new MyGlassPane();
        }
        return glassPane;
    }

    public static boolean isGlassPaneVisible() {
        return (glassPane != null && glassPane.isVisible());
    }

    public static void showGlassPane() {
        getGlassPane().setVisible(true);
    }

    /**
     * Clear the transparent clickblock. Leave opacity untouched.
     */
    public static void hideGlassPane() {
        getGlassPane().setVisible(false);
    }

    /**
     * Make the panel opaque, and raise the clickblock.
     */
    public static void showGlassPaneOpaque() {
        getGlassPane().setOpaque(true);
        getGlassPane().setVisible(true);
    }

    /**
     * Lower the clickblock. If it has never been used, set opacity = false.
     */
    public static void hideGlassPaneOpaque() {
        getGlassPane().setVisible(false);
        if (0 == getGlassPane().showCount) {
            getGlassPane().setOpaque(false);
        }

    }

    private JProgressBar progressBar = null;
    private ClientBusyAnimation busyAnimation = new ClientBusyAnimation(busyStoppedIcon);
    private ExtJLabel stoppedLabel = null;
    private ExtJLabel statusLabel = new ExtJLabel();
    public ExtJButton cancelButton = new ExtJButton();
    public Thread animationThread = null;
    private String statusMessage = null;

    @Override
    public void setProgress(int n, int d) {
        int count = 0;
        count++;
    }


    /**
     * Non-null only between refresh and close; close uses it to tell whether an event pump is
     * running.
     */
    private AWTReflectDispatcherFactory.AWTReflectDispatcher dispatcher = null;
    private AWTReflectDispatcherFactory dispatcherFactory = new AWTReflectDispatcherFactory();
    /**
     * Reset by setMessage and refresh, and set only by a confirmed cancel that actually closed a
     * running pump.
     */
    public boolean cancelled = false;

    /**
     * Fails when the dispatcher factory cannot reach event pumping by reflection; create turns
     * that failure into a null result.
     */
    private ProgressStatusBar() throws Exception {
        super(new ExtGridBagLayout(), true);
        if (!AWTReflectDispatcherFactory.available) {
            throw new Exception("Cannot do reflection for pumpEvents. In frame progress processing disabled.");
        }
        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
        initComponents();
    }

    /**
     * Starts the busy animation of every status bar, for a long operation of the client.
     */
    public static void start() {
        for (Iterator i = getInstances().iterator(); i.hasNext();) {
            ((ProgressStatusBar) i.next()).setAnimating(true);
        }
    }

    /**
     * Stops the busy animation that start began.
     */
    public static void stop() {
        for (Iterator i = getInstances().iterator(); i.hasNext();) {
            ((ProgressStatusBar) i.next()).setAnimating(false);
        }
    }

    /**
     * Returns the first bar in creation order, or null when there is no client state or no bar.
     */
    static public WorkerThreadManager.InteractiveInterface getActiveInstance() {
        if (Util.getClientState() != null) {
            LinkedNodeList list = ProgressStatusBar.getInstances();
            for (Iterator i = list.iterator(); i.hasNext();) {
                return (ProgressStatusBar) i.next();
            }
        }
        return null;
    }

    /**
     * Returns null instead of throwing when a bar cannot be built, so callers must allow for null.
     */
    static public ProgressStatusBar create() {
        try {
            ProgressStatusBar instance = new ProgressStatusBar();
            if (instance != null) {
                ProgressStatusBar.getInstances().add(instance);
            }
            return instance;
        } catch (Throwable e) {
            return null;
        }
    }

    @Override
    public void setMessage(String msg) {
        cancelled = false;
        statusMessage = msg; // remember last message
    }

    @Override
    public void setDetail(String msg) {
        Client.showStatus(msg);
    }

    @Override
    public boolean isCancelRequested() {
        return cancelled;
    }

    @Override
    public boolean close() {
        // Returns false when no pump is running, so a second close does nothing. Otherwise it
        // turns off the animation and the cancel button, hides the glass pane, and calls the
        // dispatcher's runLater before dropping the dispatcher.
        if (dispatcher != null) {
            setAnimating(false);
            cancelButton.setEnabled(false);
            getGlassPane().setVisible(false);
            dispatcher.runLater();
            dispatcher = null;
            return true;
        }
        return false;
    }

    /**
     * The glass pane gets the shortcut panel and this bar, is shown and takes focus before
     * pumpEvents is called with this bar; any failure is reported through Verify.fail.
     */
    @Override
    public void refresh() {
        try {
            cancelled = false;
            dispatcher = dispatcherFactory.newDispatcher();
            cancelButton.setEnabled(true);
            setAnimating(true);
            getGlassPane().setShortcutPanel(Util.getClientState().shortcutPanel);
            getGlassPane().setProgressBar(this);
            getGlassPane().setVisible(true);
            getGlassPane().requestFocus();
            dispatcher.pumpEvents(this);
        } catch (Throwable t) {
            Verify.fail(t, "Problems starting progress bar.");
        }
    }

    /**
     * Without a progress bar the label path applies: each true starts a new thread running the
     * shared busyAnimation, and false only sets its stopped flag without waiting for that thread.
     */
    public void setAnimating(boolean isAnimating) {
        if (progressBar != null) {
            progressBar.setIndeterminate(isAnimating);
        } else if (stoppedLabel != null) {
            busyAnimation.animating = isAnimating;
            if (isAnimating) {
                busyAnimation.stopped = false;
                animationThread = new Thread(busyAnimation);
                animationThread.start();
            } else {
                busyAnimation.stopped = true;
            }
        }
    }

    private void initComponents() throws Exception {

        // Replaces the animation built by the field initialiser. The stopped label is created here
        // and never added to the panel, but because it is non-null, setAnimating uses the
        // animation thread.
        busyAnimation = new ClientBusyAnimation(busyStoppedIcon);

        stoppedLabel = new ExtJLabel(busyStoppedIcon);

        busyAnimation.bindResource(resourceBundle, "labelStartedAnimation");
        stoppedLabel.bindResource(resourceBundle, "labelStopped");
        statusLabel.bindResource(resourceBundle, "labelStatus");
        cancelButton.setNameFromBundle(resourceBundle, "bCanel");
        cancelButton.setDisabledIcon(busyStoppedIcon);

        busyAnimation.animating = false;
        cancelButton.setEnabled(false);
        cancelButton.setMinimumSize(new Dimension(16, 16));

        statusLabel.setHorizontalAlignment(SwingConstants.LEFT);

        statusLabel.setText("");

        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cancel();
            }
        });

        cancelButton.setToolTipText(resourceBundle.getString("Cancel_Current_Action"));

        cancelButton.setText(null);
        cancelButton.setIcon(ImageUtil.loadMenuIcon("stop.png"));
        cancelButton.setMargin(new Insets(0, 0, 0, 0));
        cancelButton.setBorderPainted(false);

        busyAnimation.setIconTextGap(0);
        busyAnimation.setIconTextGap(0);

        busyAnimation.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 0, 1, 1));
        stoppedLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 0, 2, 1));
        // Only the cancel button and the animation go into the panel, placed left to right by the
        // BoxLayout set in the constructor.
        add(cancelButton);
        add(busyAnimation);
        setBorder(BorderFactory.createEmptyBorder());

        // Left transparent so that the gradient drawn in paint, or the parent's background, shows
        // through.
        setOpaque(false);
    }

    @Override
    public void paint(Graphics g) {
        // The gradient is drawn only when that feature flag is on; super.paint then draws the
        // border and children over it.
        if (Util.isFeatureEnabled(4)) {
            paintGradient((Graphics2D) g);
        }
        super.paint(g);
    }

    private static final Color colorTop = NimbusUtilities.deriveColor("nimbusBlueGrey", 0, -0.07016757f, 0.12941176f, 0);
    private static final Color colorLight = NimbusUtilities.deriveColor("nimbusBlueGrey", -0.027777791f, -0.10255819f, 0.23921567f, 0);
    private static final Color colorDark = NimbusUtilities.deriveColor("nimbusBlueGrey", -0.111111104f, -0.10654225f, 0.23921567f, -29);
    private static final Color colorBorder = NimbusUtilities.deriveColor("nimbusBlueGrey", 0f, -0.110526316f, 0.25490195f, -255);

    /**
     * Fills the area with the top colour, then fills it again with the gradient paint.
     */
    private void paintGradient(Graphics2D g) {
        Shape s = null;

        // Fill background with top gradient color
        Rectangle bounds = getBounds();
        // The panel's own coordinates are used, so only the width and height from getBounds
        // matter.
        Rectangle rect = new Rectangle(0, 0, bounds.width, bounds.height);

        g.setPaint(colorTop);
        g.fill(rect);

        // Paint the gradient color
        g.setPaint(createGradientPaint(rect));
        g.fill(rect);
    }

    private static final Color colorBlend = NimbusUtilities.interpolateColor(colorLight, colorDark, 0.5f);

    /**
     * Both end points share x at the right edge, so the colour changes only from top to bottom.
     * For a bar 20 pixels high the stops fall at 0, 0.3, 0.6, about 4.7 and about 15.1 pixels
     * down, and the top colour fills the rest below the last stop.
     */
    private Paint createGradientPaint(Shape s) {
        Rectangle2D r = s.getBounds2D();
        float x = (float) r.getX();
        float y = (float) r.getY();
        float w = (float) r.getWidth();
        float h = (float) r.getHeight();

        return NimbusUtilities.createLinearGradientPaint(
                x + (w) * (1f),
                y + (h) * (0f),
                x + (w) * (1f),
                y + (h) * (1f),
                new float[]{0f, 0.015f, 0.03f, 0.23354445f, 0.7569444f},
                new Color[]{
                        colorLight,
                        colorBlend,
                        colorDark,
                        colorBorder,
                        colorTop});
    }


    /**
     * Falls back to a generic question when no task message was set. The waiting note appears only
     * while a pump runs, and cancelled is set only if close actually closed one, so a cancel with
     * nothing running leaves isCancelRequested false.
     */
    public void cancel() {
        String showMessage = statusMessage;
        if (statusMessage == null || statusMessage.length() == 0) {
            showMessage = resourceBundle.getString("Are_you_sure_you_wish_to_cancel");
        }
        int cancelConfirm = MessageDialog.showConfirm(showMessage, resourceBundle.getString("Confirm_Cancel"));
        if (cancelConfirm == 0) // yes
        {
            if (dispatcher != null) {
                setDetail(resourceBundle.getString("Waiting_for_Cancel_to_take"));
            }
            if (close()) {
                cancelled = true;
            }
        }
    }
}
