/*
 * Modal dialog that hosts a WorkerProgressPanel and acts as the interface a worker thread uses to
 * report progress and detail text and to check for cancellation. Progress and detail calls from
 * other threads are posted to the event dispatch thread. Cancellation is a volatile flag, set on
 * the event thread only after the user confirms. Both the window close box and the panel's cancel
 * button go through getFieldData for that confirmation.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.client.Client;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class WorkerProgressDialog extends ExtJDialog implements WorkerProgressPanelContainer, WorkerThreadManager.InteractiveInterface 
{
	public static ResourceBundle messages = ExtResourceBundle.forBaseName("util.WorkerProgressDialog");
	private ExtGridBagLayout layout = new ExtGridBagLayout();
	private WorkerProgressPanel progressPanel = null;
	/**
	 * Volatile because the worker thread polls it through isCancelRequested while the event thread
	 * sets it.
	 */
	public volatile boolean cancelled = false;
	
	private String cancelMessage = "";

	public WorkerProgressDialog()
	{
		super(Client.getMainFrame(), messages, "Progress_Dialog1", true, true);
		
		try
		{
			progressPanel = new WorkerProgressPanel(this);
			layoutComponents();
			// The default close action is disabled so the close box can only cancel after the
			// confirmation in onWindowClosing.
			this.setDefaultCloseOperation(WorkerProgressDialog.DO_NOTHING_ON_CLOSE);
			addWindowListener(new WindowAdapter()
				{
					@Override
					public void windowClosing(WindowEvent e)
					{
						onWindowClosing(e);
					}
				});
			
			setSize(430, 132);
		}
		catch (Exception e)
		{
			ErrorProcessing.reportWithContext(e, "Initialization error in WorkerProgressDialog");
		}
	}

	private void layoutComponents() throws Exception
	{
		getContentPane().setLayout(layout);
	
		getContentPane().add(progressPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	public void onWindowClosing(WindowEvent e)
	{
		getFieldData();
	}
	
	@Override
	public void dispose()
	{
		// Stops the indeterminate animation before disposing; the null check covers construction
		// failing before the panel was assigned.
		if (progressPanel != null)
			progressPanel.stopBusy();
		
		super.dispose();
	}
	
	@Override
	public void getFieldData()
	{	
		String message = messages.getString("Are_you_sure_you_wish_to_cancel1");
		// A message stored through setMessage replaces the default confirmation text, while an
		// empty string keeps the default.
		if (cancelMessage.length() > 0)
		{
			message = cancelMessage;
		}
		
		if (MessageDialog.confirm(message, messages.getString("Confirm_Cancel1")) == JOptionPane.YES_OPTION)
		{
			cancelled = true;
			dispose();
		}
	}

	@Override
	public void setMessage(String message)
	{
		cancelMessage = message;
	}
	
	@Override
	public void refresh() 
	{	
		showCentered(Client.getMainFrame().getBounds());
	}

	@Override
	public boolean close() 
	{
		// Disposes without asking for confirmation and without setting cancelled, unlike
		// getFieldData.
		dispose();
		return true;
	}

    @Override
    public void setProgress(final int value, final int max)
    {

        // Swing components are updated only on the event dispatch thread; calls from a worker are
        // queued with invokeLater and applied later in posting order.
        if (SwingUtilities.isEventDispatchThread())
        {
        	progressPanel.updateProgress(value,max);
        }
        else
        {
            SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                    	WorkerProgressDialog.getProgressPanel(WorkerProgressDialog.this).updateProgress(value, max);
                    }
                });
        }
    }

    @Override
    public void setDetail(String detail)
    {
        if (SwingUtilities.isEventDispatchThread())
            progressPanel.appendStatus(detail);
        else
        {
            final String copy = new String(detail);
            SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                    	WorkerProgressDialog.getProgressPanel(WorkerProgressDialog.this).appendStatus(copy);
                    }
                });
        }
    }
    
	@Override
	public boolean isCancelRequested()
	{
		return cancelled;
	}

	public static WorkerProgressPanel getProgressPanel(WorkerProgressDialog worker)
	{
		return worker.progressPanel;
	}
	
}
