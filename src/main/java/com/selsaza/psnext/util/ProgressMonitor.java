package com.selsaza.psnext.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.UIManager;

/**
 * Monitor the progress of a long running operation.
 *
 * <P>To display the progress monitor after the operation has started,
 * call the <CODE>setProgress</CODE> method. The progress monitor will
 * only display itself once at least <em>millisToWait</em> milliseconds
 * have elapsed and the estimated total time for the operation reaches
 * the popup threshold.</P>
 */
public class ProgressMonitor {

    /**
     * The default message.
     */
    private String message;

    /**
     * The options for the progress monitor.
     */
    private Object[] options;

    /**
     * A message object to be passed to the progress monitor.
     */
    private Object messageObject;

    /**
     * A label displaying the message.
     */
    private JLabel messageLabel;

    /**
     * A progress bar showing the progress of the operation.
     */
    private JProgressBar progressBar;

    /**
     * The optionPane for displaying the progress monitor dialog.
     */
    private JOptionPane optionPane;

    /**
     * The dialog for displaying the progress monitor.
     */
    private JDialog dialog;

    /**
     * The parent component.
     */
    private Component parentComponent;

    /**
     * The time at which the operation started.
     */
    private long startTime;

    /**
     * The number of milliseconds to wait before popping up the
     * progress monitor dialog.
     */
    private int millisToWait;

  /**
   * The estimated total time for the action to last. If the total
   * time reaches this estimate, the dialog will pop up.
   */
    private int popupThreshold;

    /**
     * The minimum value for the progress monitor.
     */
    private int minimum;

    /**
     * The maximum value for the progress monitor.
     */
    private int maximum;

    /**
     * The last value set for the progress monitor.
     */
    private int current;

    /**
     * The last value at which the progress monitor was updated.
     */
    private int lastProgress;

    /**
     * The value of the threshold needed to update the progress meter.
     */
    private int granularity;

    /**
     * The modality of the progress monitor dialog
     */
    private boolean modal;

    /**
     * Set the progress for this operation. If the progress monitor dialog is
     * not open yet, determine whether or not the operation is likely to complete
     * soon enough to NOT bother to open up the progress monitor dialog.
     *
     * @param nProgress an <CODE>int</CODE> giving the current value
     */
    public void setProgress(int nProgress) {
        // If the progress has reached the total, close the dialog.
        current = nProgress;
        // Any value at or above maximum closes the dialog, even one that was never shown. The
        // granularity check below is skipped in that case.
        if (nProgress >= maximum)
            close();
        else if (nProgress >= lastProgress + granularity) {
            // Only steps of at least granularity past the last accepted value get here. Smaller
            // steps are ignored entirely, including for the popup decision.
            lastProgress = nProgress;
            // progressBar is non-null only while a dialog is open. It is null before the popup and
            // again after close().
            if (progressBar != null)
                progressBar.setValue(nProgress);
            else {
                // Since the progress monitor hasn't been opened yet,
                // determine whether we should open it. If the estimated
                // total time reaches the popup threshold, open the monitor.
                long elapsed = (int) (System.currentTimeMillis() - startTime);
                // No popup is considered until millisToWait has passed since startTime.
                if (elapsed >= millisToWait) {
                    // Linear extrapolation of the total duration. Example: 500 ms elapsed, range
                    // 0..100, progress 10 gives 500*100/10 = 5000 ms. With no progress past
                    // minimum, the threshold itself is used, so the dialog opens.
                    int totalTime = nProgress > minimum ?
                      (int) (elapsed * (maximum - minimum) /
                        (nProgress - minimum)) :
                        popupThreshold;

                    if (totalTime >= popupThreshold) {
                        progressBar = new JProgressBar();
                        progressBar.setMinimum(minimum);
                        progressBar.setMaximum(maximum);
                        progressBar.setValue(nProgress);
                        // With no message, messageLabel stays null and goes into the message array
                        // as null.
                        if (message != null)
                            messageLabel = new JLabel(message);
                        optionPane = new ProgressOptionPane(
                                new Object[]{messageObject, messageLabel, progressBar});
                        dialog = optionPane.createDialog(
                                parentComponent,
                                UIManager.getString(
                                        "ProgressMonitor.progressText"));
                        // When modal, show() blocks the calling thread until the dialog is hidden.
                        dialog.show();
                    }
                }
            }
        }
    }

    /**
     * When this is called, it signifies that the job has terminated,
     * so that the progress monitor dialog should hide itself.
     */
    public void close() {
        // A second call does nothing. After close(), a later setProgress below maximum can open a
        // new dialog.
        if (dialog != null) {
            dialog.setVisible(false);
            dialog.dispose();
            dialog = null;
            optionPane = null;
            progressBar = null;
        }
    }

    /**
     * Get the options for the progress monitor.
     */
    public static Object[] getOptions(ProgressMonitor inst) {
        return inst.options;
    }

    /**
     * Get the modality for the progress monitor.
     */
    public static boolean isModal(ProgressMonitor inst) {
        return inst.modal;
    }

    /**
     * The option pane hosted by this progress monitor.
     */
    private class ProgressOptionPane extends JOptionPane {

        /**
         * Creates an instance of <CODE>ProgressOptionPane</CODE> displaying
         * a progress bar.
         *
         * @param messageList A list of messages to be displayed
         */
        public ProgressOptionPane(Object messageList) {
            // The buttons come from the monitor's options array.
            super(messageList, JOptionPane.INFORMATION_MESSAGE,
                    JOptionPane.DEFAULT_OPTION, null,
                    ProgressMonitor.getOptions(
                            ProgressMonitor.this), null);
        }

        /**
         * This method returns the maximum number of characters
         * to be placed on a line in the messageLines
         *
         * @return An <CODE>int</CODE> representing the maximum number of
         *         characters to be placed on a line in the messageLines array
         *         of the custom pane generated for this dialog.
         */
        @Override
        public int getMaxCharactersPerLineCount() {
            // Message text wraps at 60 characters per line.
            return 60;
        }

        /**
         * Searches for a <CODE>Dialog</CODE> or <CODE>Frame</CODE> above
         * the <CODE>comp</CODE> in the containment hierarchy.
         *
         * @param comp the component to check for
         * @return the window above the component; the root frame if no
         *         such window is an ancestor
         * @see #getRootFrame
         */
        public Window getWindowForComponent(Component comp) {
            // Walks up the parent chain. Only a Frame, a Dialog or the root frame is ever
            // returned.
            if (comp == null)
                return getRootFrame();
            if (comp instanceof Frame || comp instanceof Dialog)
                return (Window) comp;
            return getWindowForComponent(comp.getParent());
        }

        /**
         * Overridden so the dialog uses the modality of the progress monitor.
         */
        @Override
        public JDialog createDialog(Component parentComponent, String title) {
            Window window = getWindowForComponent(parentComponent);
            JDialog dialog;
            // The else branch casts to Dialog. This holds because getWindowForComponent yields
            // only Frame or Dialog instances.
            if (window instanceof Frame)
                dialog = new JDialog((Frame) window, title,
                        ProgressMonitor.isModal(ProgressMonitor.this));
            else
                dialog = new JDialog((Dialog) window, title,
                        ProgressMonitor.isModal(ProgressMonitor.this));
            Container cp = dialog.getContentPane();
            cp.setLayout(new BorderLayout());
            cp.add(this, BorderLayout.CENTER);
            dialog.pack();
            dialog.setLocationRelativeTo(parentComponent);
            dialog.addWindowListener(new WindowAdapter() {
                public boolean initialized = false;

                @Override
                public void windowClosing(WindowEvent we) {
                    // Closing the window counts as choosing the first option, so options needs at
                    // least one entry. Setting the value triggers the listener below, which hides
                    // the dialog.
                    setValue(ProgressMonitor.getOptions(
                            ProgressMonitor.this)[0]);
                }

                @Override
                public void windowActivated(WindowEvent we) {
                    // Initial focus is set only on the first activation, not each time the window
                    // regains focus.
                    if (!initialized) {
                        selectInitialValue();
                        initialized = true;
                    }
                }
            });
            addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent event) {
                    // Reacts only to this pane's value or input changes while the dialog is
                    // showing.
                    if (dialog.isVisible() &&
                            event.getSource() == ProgressOptionPane.this &&
                            (event.getPropertyName().equals(VALUE_PROPERTY) ||
                            event.getPropertyName().equals(INPUT_VALUE_PROPERTY))) {
                        dialog.setVisible(false);
                        dialog.dispose();
                    }
                }
            });
            return dialog;
        }
    }

}
