/*
 * Shows a modal progress dialog with a logo, a message area, status and detail lines, and a
 * progress bar. Each update method copies its arguments into final locals and passes an EDTRunner
 * to EDTRunner.executeQuietly; the runner's compute reaches the components through the static
 * accessors at the end of the class. initComponents sizes the dialog with placeholder text, packs
 * it, then clears the text. setCaption and setDescription do nothing, and cancellation is never
 * reported. WorkerThreadManager calls map onto the same methods: refresh opens the dialog and
 * setDetail sets the subtitle.
 */
package com.selsaza.psnext.util;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.selsaza.psnext.images.ImageUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

/**
 *
 * Progress dialog that can be used to show the long-term progress of an operation
 */
public class ProgressDialog extends ExtJDialog
    implements BasicProgressInterface, WorkerThreadManager.InteractiveInterface
{

    static public ResourceBundle resources = ExtResourceBundle.forBaseName("util.ProgressDialog");
    /**
     * The main panel holds the message at the top, the detail and status lines in the centre and
     * the bar at the bottom, and the logo panel sits to its west.
     */
    private JPanel mainPanel = new JPanel();
    private BorderLayout innerLayout = new BorderLayout();
    private JPanel centerPanel = new JPanel();
    private JLabel statusLabel = new JLabel();
    private JLabel detailLabel = new JLabel();
    private VerticalFlowLayout centerLayout = new VerticalFlowLayout();
    private JPanel southPanel = new JPanel();
    private JProgressBar progressBar = new JProgressBar();
    private VerticalFlowLayout southLayout = new VerticalFlowLayout();
    private JPanel northPanel = new JPanel();
    private JLabel messageLabel = new JLabel();
    private VerticalFlowLayout northLayout = new VerticalFlowLayout();
    private JPanel westPanel = new JPanel();
    private JLabel logoLabel = new JLabel();
    private FlowLayout westLayout = new FlowLayout();

    private BorderLayout outerLayout = new BorderLayout();



    //Construct the dialog
    public ProgressDialog(Frame frame) {
        super(frame, true, true);
        setName("dlgProgress");
        // Any setup exception is reported and not rethrown, so the constructor still returns a
        // dialog that may be only partly built.
        try  {
            initComponents();
        }
        catch(Exception ex) {
            ErrorProcessing.reportWithContext(ex, "Initialization error in ProgressDialog");
        }
    }

	//Component initialization
	private void initComponents() throws Exception {
        setLocalizedTitle(resources, "Progress");
        mainPanel.setLayout(innerLayout);
        this.getContentPane().setLayout(outerLayout);
        // Fifty-character placeholders make pack reserve width for long lines, and they are
        // cleared once the dialog is packed.
        statusLabel.setText("MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM");
        detailLabel.setText("MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM");
        centerPanel.setLayout(centerLayout);
        southPanel.setLayout(southLayout);
        outerLayout.setHgap(12);
        innerLayout.setHgap(12);
        southLayout.setVgap(12);
        centerLayout.setAlignment(2);
        // Three placeholder lines reserve height for a message of up to three lines.
        messageLabel.setText("<HTML>MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM <BR>MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM <BR>MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM </HTML>");
        northPanel.setLayout(northLayout);
        logoLabel.setIcon(ImageUtil.loadIcon("progresslogo.png"));
		logoLabel.setVerticalAlignment(SwingConstants.TOP);
        westPanel.setLayout(westLayout);
        westLayout.setHgap(12);
        westLayout.setVgap(12);
        this.getContentPane().add(mainPanel, BorderLayout.CENTER);
        mainPanel.add(southPanel, BorderLayout.SOUTH);
        southPanel.add(progressBar, null);
        mainPanel.add(centerPanel, BorderLayout.CENTER);
        centerPanel.add(detailLabel, null);
        centerPanel.add(statusLabel, null);
        mainPanel.add(northPanel, BorderLayout.NORTH);
        northPanel.add(messageLabel, null);
        this.getContentPane().add(westPanel, BorderLayout.WEST);
        westPanel.add(logoLabel, null);
        // The window's close button does nothing, so only close() removes the dialog.
        this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        pack();
        
        detailLabel.setText("");
        statusLabel.setText("");
        messageLabel.setText("");
    }

    /**
	 * @see com.selsaza.psnext.util.BasicProgressInterface#setCaption(java.lang.String)
	 */
	public void setCaption(String caption) {
		// unsupported
	}

	/**
	 * @see com.selsaza.psnext.util.BasicProgressInterface#open()
	 */
	public void open() {
		EDTRunner.executeQuietly(new EDTRunner(){

			public Object compute() throws Throwable {
				// Outside the two GUI modes the dialog is never shown, though the updates still go
				// to its components.
				if(Util.isGuiMode() || Util.isEmbeddedGuiMode())
					ProgressDialog.this.show();
				return null;
			}
			
		}, true);
	}

	/**
	 * @see com.selsaza.psnext.util.BasicProgressInterface#close()
	 */
	public boolean close() {
		// Always answers true after disposing.
		this.dispose();
		return true;
	}

	/**
	 * @see com.selsaza.psnext.util.BasicProgressInterface#setDescription(java.lang.String)
	 */
	public void setDescription(String description) {
		// unsupported
	}

	/**
	 * @see com.selsaza.psnext.util.BasicProgressInterface#setMessage(java.lang.String)
	 */
	public void setMessage(String message) {
		// Anonymous classes can only capture final locals, hence the copy.
		final String text = message;
		EDTRunner.executeQuietly(new EDTRunner(){

			public Object compute() throws Throwable {
				// A failed update is reported and swallowed, so the caller's work goes on.
				try  {
					getMessageLabel(ProgressDialog.this).setText(text);
				}
				catch(Throwable ex) {
					ErrorProcessing.report(ex);
				}
				return null;
			}
			
		}, true);
	}

	/**
	 * @see com.selsaza.psnext.util.BasicProgressInterface#setStatus(java.lang.String)
	 */
	public void setStatus(String status) {
		final String text = status;
		EDTRunner.executeQuietly(new EDTRunner(){

			public Object compute() throws Throwable {
				try  {
					getStatusLabel(ProgressDialog.this).setText(text);
				}
				catch(Throwable ex) {
					ErrorProcessing.report(ex);
				}
				return null;
			}
			
		}, true);
	}

	/**
	 * @see com.selsaza.psnext.util.BasicProgressInterface#setSubtitle(java.lang.String)
	 */
	public void setSubtitle(String detail) {
		final String text = detail;
		EDTRunner.executeQuietly(new EDTRunner(){

			public Object compute() throws Throwable {
				try  {
					getDetailLabel(ProgressDialog.this).setText(text);
				}
				catch(Throwable ex) {
					ErrorProcessing.report(ex);
				}
				return null;
			}
			
		}, true);
	}

	/**
	 * @see com.selsaza.psnext.util.BasicProgressInterface#setProgress(int, int)
	 */
	public void setProgress(int value, int max) {
		final int currentValue = value;
		final int maxValue = max;
		EDTRunner.executeQuietly(new EDTRunner(){
	
			public Object compute() throws Throwable {
				try  {
					// A -1 in either argument puts the bar in indeterminate mode; reset uses this.
					if(currentValue == -1 || maxValue == -1)
						getProgressBar(ProgressDialog.this).setIndeterminate(true);
					else
					{
						//make it determinate
						getProgressBar(ProgressDialog.this).setIndeterminate(false);
						// The maximum is only set when it differs from the current one.
						if(maxValue != getProgressBar(ProgressDialog.this).getMaximum())
							getProgressBar(ProgressDialog.this).setMaximum(maxValue);
						
						// Values over the maximum are clamped after a line is printed to standard
						// output; setProgress(25, 20) shows 20, and setProgress(5, 20) shows 5.
						if(currentValue > maxValue)
						{
							System.out.println("TEMP DEBUG: Value exceeds max: Value [" + currentValue + "] Max [" + maxValue + "]");
							getProgressBar(ProgressDialog.this).setValue(maxValue);
						}
						else
							getProgressBar(ProgressDialog.this).setValue(currentValue);
					}
				}
				catch(Throwable ex) {
					ErrorProcessing.report(ex);
				}
				return null;
			}
			
		}, true);
		
	}

	/**
	 * @see com.selsaza.psnext.util.BasicProgressInterface#isCancelled()
	 */
	public boolean isCancelled() {
		// Always false, so isCancelRequested is false too.
		return false;
	}

	/**
	 * Shows the (modal) dialog while the worker runs on: its progress calls are served on the event
	 * thread, and the worker's end closes it.
	 * @see com.selsaza.psnext.util.WorkerThreadManager.InteractiveInterface#refresh()
	 */
	public void refresh() {
		open();
	}

	/**
	 * The detail line of a worker is shown as the subtitle.
	 * @see com.selsaza.psnext.util.WorkerThreadManager.InteractiveInterface#setDetail(java.lang.String)
	 */
	public void setDetail(String message) {
		setSubtitle(message);
	}

	/**
	 * @see com.selsaza.psnext.util.WorkerThreadManager.InteractiveInterface#isCancelRequested()
	 */
	public boolean isCancelRequested() {
		return isCancelled();
	}

	/**
	 * @see com.selsaza.psnext.util.BasicProgressInterface#reset()
	 */
	public void reset() {
		// Each call below queues its own runner, so the three texts and the bar are cleared in
		// this order.
		setStatus("");
		setSubtitle("");
		setMessage("");
		setProgress(-1,-1);
	}

	/**
	 * These static accessors let the anonymous runners reach the private components.
	 */
	static public JLabel getMessageLabel(ProgressDialog progressDialog) {
		return progressDialog.messageLabel;
	}

	static public JLabel getDetailLabel(ProgressDialog progressDialog) {
		return progressDialog.detailLabel;
	}

	static public JLabel getStatusLabel(ProgressDialog progressDialog) {
		return progressDialog.statusLabel;
	}

	static public JProgressBar getProgressBar(ProgressDialog progressDialog) {
		return progressDialog.progressBar;
	}

}
