/*
 * Progress panel showing an icon, a status line, a progress bar, and cancel and help buttons. It
 * starts in indeterminate mode. updateProgress switches the bar to determinate or back to
 * indeterminate. appendStatus shows the latest message and keeps every message in a log buffer.
 * Cancel is not handled here: it is forwarded to the container's getFieldData, which decides what
 * cancelling means.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.images.ImageUtil;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

public class WorkerProgressPanel extends JPanel
{
	public static final long serialVersionUID = -9165543036837499540L;
	public static ResourceBundle messages = ExtResourceBundle.forBaseName("util.WorkerProgressPanel");
	private ExtGridBagLayout layout = new ExtGridBagLayout();
	private JLabel iconLabel = new JLabel();
	private WorkerProgressPanelContainer container = null;
	private JProgressBar progressBar = new JProgressBar();
	private ExtJLabel statusLabel = new ExtJLabel();
	private StringBuffer log = new StringBuffer();
	private JPanel buttonPanel = new JPanel();
	private ExtJButton cancelButton = new ExtJButton();
	private ExtJButton helpButton = new ExtJButton();
	public GridLayout buttonLayout = new GridLayout();

	public WorkerProgressPanel(WorkerProgressPanelContainer container)
	{
		try
		{
			this.container = container;
			layoutComponents();
		}
		catch (Exception e)
		{
			ErrorProcessing.reportWithContext(e, "Initialization error in WorkerProgressPanel");
		}
	}
	
	// Stops the busy indicator.
	public void stopBusy()
	{
		progressBar.setIndeterminate(false);
	}

	private void layoutComponents() throws Exception
	{
		this.setLayout(layout);

		iconLabel.setIcon(ImageUtil.loadIcon("progresslogo.png"));

		statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
		statusLabel.setBundleText(messages, "Processing_");

        progressBar.setIndeterminate(true);

		helpButton.setBundleText(messages, "Help");
		helpButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					onHelp(e);
				}
			});

        cancelButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					onCancel(e);
				}
			});

		cancelButton.setBundleText(messages, "Cancel");

		buttonPanel.setLayout(buttonLayout);

        // When the panel is hosted by a WorkerProgressDialog, pressing Enter in that dialog
        // triggers the cancel button.
        if (container instanceof WorkerProgressDialog)
            ((WorkerProgressDialog)container).getRootPane().setDefaultButton(cancelButton);

		buttonLayout.setHgap(12);

		// The icon spans rows 0 to 2 in column 0. Status sits in row 0 and the bar in row 1 of
		// column 1, and the buttons are right-aligned in row 3.
		add(iconLabel, new GridBagConstraints(0, 0, 1, 3, 0.0, 0.0, GridBagConstraints.CENTER, 
								GridBagConstraints.BOTH, new Insets(12, 12, 6, 0), 0, 0));
		add(progressBar, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.HORIZONTAL, new Insets(0, 12, 0, 12), 0, 0));
		add(statusLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.HORIZONTAL, new Insets(12, 12, 5, 0), 0, 0));
		add(buttonPanel, new GridBagConstraints(0, 3, 4, 1, 1.0, 0.0, GridBagConstraints.EAST,
								GridBagConstraints.NONE, new Insets(12, 0, 12, 12), 0, 0));

		buttonPanel.add(cancelButton, null);
		buttonPanel.add(helpButton, null);
	}

	public void onCancel(ActionEvent e)
	{
		container.getFieldData();
	}

    public void updateProgress(int value,int maximum)
    {
        try
		{
			// If either argument is -1, the bar returns to indeterminate mode and its value and
			// maximum stay unchanged.
			if (value == -1 || maximum == -1)
			{
                progressBar.setIndeterminate(true);
				return;
			}

			progressBar.setIndeterminate(false);
			
	        if (maximum!=progressBar.getMaximum())
	            progressBar.setMaximum(maximum);
       		
	        // Values above the maximum are clamped; for example, value 12 with maximum 10 sets the
	        // bar to 10.
	        if (value > maximum)
			{
				System.out.println("TEMP DEBUG: Value exceeds max: Value [" + value + "] Max ["+maximum+"]");
				value = maximum;
			}
			
	        progressBar.setValue(value);
		}
        catch (Throwable t)
        {
            // Failures are reported instead of thrown, so a bad update cannot break the caller,
            // which may be an invokeLater task.
            ErrorProcessing.report(t);
        }
    }

	public void appendStatus(String message)
	{
		try
		{
			// Each message is appended with a newline to the log, while the label shows only the
			// most recent one.
			log.append(message + "\n");
			statusLabel.setText(message);
		}
		catch (Throwable t)
		{
			ErrorProcessing.report(t);
		}
	}

	public void onHelp(ActionEvent e)
	{
		MessageDialog.showBundleMessage(messages, "PSNext_is_currently_in_the");
	}
}
