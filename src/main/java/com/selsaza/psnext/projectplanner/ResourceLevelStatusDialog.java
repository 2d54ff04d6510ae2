/*
 * Shows the progress of a resource leveling run that executes on its own thread, and lets the user
 * cancel it. The constructor lays out a grid of caption and value labels with a progress bar and a
 * Cancel button, blanks them, then creates a ResourceLevel with this dialog among its arguments
 * and starts it on a low-priority thread. updateProgress fills in the captions, count, task number
 * and dates, while showMessage replaces all of them with a single header message. setResult stores
 * the outcome and disposes the dialog, getResult returns it, and Cancel only forwards to the
 * leveler.
 */
package com.selsaza.psnext.projectplanner;

import com.borland.jbcl.layout.BoxLayout2;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.JProgressBar;

public final class ResourceLevelStatusDialog 
                extends ExtJDialog
{
    private Sandbox sandbox;
    /**
     * Initial result before setResult is called; getResult returns it until the leveler
     * reports.
     */
    private int result = -11;

    private ResourceLevel leveler = null;
    /**
     * Runs the leveler; it is associated with the GUI container before it is started.
     */
    private Thread thread;
    private JPanel panel = new JPanel();
    private BoxLayout2 boxLayout = new BoxLayout2();
    private ExtGridBagLayout gridLayout = new ExtGridBagLayout();
    private ExtJLabel headerLabel = new ExtJLabel();
    private ExtJLabel tasksRemainingLabel = new ExtJLabel();
    private ExtJLabel tasksValueLabel = new ExtJLabel();
    private ExtJLabel taskLabel = new ExtJLabel();
    private ExtJLabel taskValueLabel = new ExtJLabel();
    private ExtJLabel dateLabel = new ExtJLabel();
    private ExtJLabel dateValueLabel = new ExtJLabel();
    private ExtJLabel endDateLabel = new ExtJLabel();
    private ExtJLabel endDateValueLabel = new ExtJLabel();
    private ExtJButton cancelButton = new ExtJButton();

    public JProgressBar progressBar = new JProgressBar();

    /**
     * Supplies the captions for every label and the Cancel button; it is loaded once for the
     * class.
     */
    public static ResourceBundle resourceBundle =
            ExtResourceBundle.getBundle("projectplanner.ResourceLevelStatusDialog");

    public ResourceLevelStatusDialog(
            Sandbox sandbox,
            Scheduler scheduler,
            long lBeginDate, ResourceLevel.Preference preference,
            boolean lToCurrentDate) 
    {
        super(Client.getMainFrame(), resourceBundle, "Resource_Leveling_Status", true);
        this.sandbox = sandbox;
        try {
            buildLayout();
            // pack runs while the value labels still hold their sample texts, so the window is
            // sized for them; the showMessage call that follows blanks every label, and its
            // watchDogTime of -1 sets the bar's maximum to 1 and its value to 0.
            this.pack();

            // invoke resource leveler
            showMessage(-1L, 0, "");
            leveler = new ResourceLevel(
                            sandbox, 
                            scheduler,
                            this,
                            lBeginDate,
                            preference);
            // Reverse is on when lToCurrentDate is false.
            leveler.setReverse(!lToCurrentDate);
            thread = new Thread(leveler);
            StaticContainer.associateThreadWithGuiContainer(thread);
            // Priority is Thread.MIN_PRIORITY + 1, that is 2, one step above the minimum.
            thread.setPriority(Thread.MIN_PRIORITY + 1);
            thread.start();
        }
        catch (Exception e) {
            // Any failure while building or starting is reported, not rethrown, so the constructor
            // still returns; if it happened before the ResourceLevel was created, leveler stays
            // null and onCancel does nothing.
            ErrorProcessing.reportWithContext( e, "Exception in Resource Leveling Status Dialog");
        }
    }

    private void buildLayout() throws Exception {
        getContentPane().setLayout(boxLayout);
        panel.setLayout(gridLayout);

        tasksRemainingLabel.setBundleText(resourceBundle, "Tasks_Remaining");
        // Equal minimum and preferred sizes give the count label a width of 105 by 17, which sets
        // a floor for the width of column 1 in the grid bag.
        tasksValueLabel.setMinimumSize(new Dimension(105, 17));
        tasksValueLabel.setPreferredSize(new Dimension(105, 17));
        tasksValueLabel.setHorizontalAlignment(2/*SwingConstants.LEFT*/);
        tasksValueLabel.setHorizontalTextPosition(2/*SwingConstants.LEFT*/);
        // Four-digit sample text which, together with the "# 9999" below, gives the value labels
        // their size when the constructor packs.
        tasksValueLabel.setText("9999");

        taskLabel.setBundleText(resourceBundle, "Leveling_Task");
        taskValueLabel.setHorizontalAlignment(2/*SwingConstants.LEFT*/);
        taskValueLabel.setHorizontalTextPosition(2/*SwingConstants.LEFT*/);
        taskValueLabel.setText("# 9999");

        dateLabel.setBundleText(resourceBundle, "Leveling_Date");
        dateValueLabel.setHorizontalAlignment(2/*SwingConstants.LEFT*/);
        dateValueLabel.setHorizontalTextPosition(2/*SwingConstants.LEFT*/);

        endDateLabel.setBundleText(resourceBundle, "End_Date");
        endDateValueLabel.setHorizontalAlignment(2/*SwingConstants.LEFT*/);
        endDateValueLabel.setHorizontalTextPosition(2/*SwingConstants.LEFT*/);

        cancelButton.setBundleText(resourceBundle, "Cancel");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent el) {
                onCancel(el);
            }
        });

        getContentPane().add(panel, null);
        // GridBag rows 0 to 6: the header, then four caption and value pairs in columns 0 and 1,
        // then the progress bar and the Cancel button, which each span both columns.
        panel.add(headerLabel, new GridBagConstraints(0, 0, 2, 1, .5, .2, 
                GridBagConstraints.WEST, GridBagConstraints.NONE, 
                new Insets(5, 5, 5, 5), 0, 0));
        panel.add(tasksRemainingLabel, new GridBagConstraints(0, 1, 1, 1, .5, .2, 
                GridBagConstraints.WEST, GridBagConstraints.NONE, 
                new Insets(5, 5, 5, 5), 0, 0));
        panel.add(tasksValueLabel, new GridBagConstraints(1, 1, 1, 1, .5, .2, 
                GridBagConstraints.WEST, GridBagConstraints.NONE, 
                new Insets(5, 5, 5, 5), 0, 0));
        panel.add(taskLabel, new GridBagConstraints(0, 2, 1, 1, .5, .2, 
                GridBagConstraints.WEST, GridBagConstraints.NONE, 
                new Insets(5, 5, 5, 5), 0, 0));
        panel.add(taskValueLabel, new GridBagConstraints(1, 2, 1, 1, .5, .2, 
                GridBagConstraints.WEST, GridBagConstraints.NONE, 
                new Insets(5, 5, 5, 5), 0, 0));
        panel.add(dateLabel, new GridBagConstraints(0, 3, 1, 1, .5, .2, 
                GridBagConstraints.WEST, GridBagConstraints.NONE, 
                new Insets(5, 5, 5, 5), 0, 0));
        panel.add(dateValueLabel, new GridBagConstraints(1, 3, 1, 1, .5, .2, 
                GridBagConstraints.WEST, GridBagConstraints.NONE, 
                new Insets(5, 5, 5, 5), 0, 0));
        panel.add(endDateLabel, new GridBagConstraints(0, 4, 1, 1, .5, .2, 
                GridBagConstraints.WEST, GridBagConstraints.NONE, 
                new Insets(5, 5, 5, 5), 0, 0));
        panel.add(endDateValueLabel, new GridBagConstraints(1, 4, 1, 1, .5, .2, 
                GridBagConstraints.WEST, GridBagConstraints.NONE, 
                new Insets(5, 5, 5, 5), 0, 0));
        // The progress bar is the only component that stretches horizontally, and it has zero x
        // weight.
        panel.add(progressBar, new GridBagConstraints(0, 5, 2, 1, 0, .2, 
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 
                new Insets(5, 5, 5, 5), 0, 0));
        panel.add(cancelButton, new GridBagConstraints(0, 6, 2, 1, .5, .5,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, 
                new Insets(5, 0, 5, 0), 0, 0));
    }

    /**
     * Tasks Remaining shows watchDogTime minus leveledSize, so 120 and 45 give 75, and is blank
     * when watchDogTime is negative. The captions are set again from the bundle because
     * showMessage blanks them.
     */
    public void updateProgress(
            long watchDogTime, 
            int leveledSize, 
            Task task, 
            long date,
            long endDate) {
        headerLabel.setBundleText(resourceBundle, "Leveling_tasks_");
        tasksRemainingLabel.setBundleText(resourceBundle, "Tasks_Remaining");
        tasksValueLabel.setText(
                (watchDogTime < 0) ? "" : Long.toString(watchDogTime -leveledSize));

        taskLabel.setBundleText(resourceBundle, "Leveling_Task");
        // A null task leaves the value blank; otherwise the task number is shown with a "# "
        // prefix.
        taskValueLabel.setText(
                  (task == null) 
                        ? "" 
                        : "# " + Integer.toString(task.getNumber()));

        dateLabel.setBundleText(resourceBundle, "Leveling_Date");
        // Both dates are formatted with the sandbox's locale settings.
        dateValueLabel.setText(
                FieldDateData.formatDate(sandbox.getLocaleSettings(), date, null));

        endDateLabel.setBundleText(resourceBundle, "End_Date");
        endDateValueLabel.setText(
                FieldDateData.formatDate(sandbox.getLocaleSettings(), endDate, null));

        progressBar.setMinimum(0);
        // The maximum is clamped to 1 for zero or negative watchDogTime so that the bar keeps a
        // valid range; larger values are cast to int.
        progressBar.setMaximum(watchDogTime <= 0 ? 1 : (int)watchDogTime);
        progressBar.setValue(leveledSize);
    }

    // show especially error message
    public void showMessage(long watchDogTime, int leveledSize, String message)
    {
        // The header carries the message and every caption and value is blanked, so the dialog
        // shows only the message and the bar.
        headerLabel.setText(message);
        tasksRemainingLabel.setText("");
        tasksValueLabel.setText("");
        taskLabel.setText("");
        taskValueLabel.setText("");
        dateLabel.setText("");
        dateValueLabel.setText("");
        endDateLabel.setText("");
        endDateValueLabel.setText("");

        progressBar.setMinimum(0);
        progressBar.setMaximum((watchDogTime <= 0 ? 1 : (int)watchDogTime));
        progressBar.setValue(leveledSize);
    }

    public int getResult() {
        return result;
    }

    /**
     * Only asks the leveler to stop; the dialog stays open until setResult disposes it.
     */
    public void onCancel(ActionEvent el) {
        if(leveler!=null) {
            leveler.cancel();
        }
    }

    // stores the result and closes the dialog
    public void setResult(int result) {
        // The result is stored before dispose, so getResult returns it once the dialog has closed.
        this.result = result;
        dispose();
    }
}
