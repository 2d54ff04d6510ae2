/*
 * Modal dialog, owned by the client's main frame, that holds a working choice of three issue
 * icons: index 0 open, 1 overdue, 2 closed. The icons array is shared by the row buttons, the
 * preview refresh and apply. Each row's buttons change one slot and redraw the previews. Only OK
 * writes the choice into the issue type and sets the accepted flag, while Cancel just disposes.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.IssueIcons;
import com.selsaza.psnext.collaboration.IssueType;
import com.selsaza.psnext.images.CustomOrBuiltinIcon;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Dialog choosing the icons of an issue type: for open, overdue and closed issues, an image file
 * or the built-in icon. OK stores the choice in the issue type.
 */
public class IssueIconDialog extends JDialog
{
	public static final long serialVersionUID = -7380402214687651022L;
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("setup.IssueIconDialog");

	private final IssueType issueType;
	/** open, overdue, closed: the chosen icons (null: built-in) */
	private final CustomOrBuiltinIcon[] icons = new CustomOrBuiltinIcon[3];
	private final JLabel[] previews = new JLabel[3];
	private boolean accepted = false;

	public IssueIconDialog(IssueType issueType)
	{
		// The true argument makes the dialog modal, so a caller that shows it waits until OK or
		// Cancel disposes it and can then read isAccepted.
		super((Frame) Client.getMainFrame(), bundle.getString("Issue_Icons"), true);
		this.issueType = issueType;
		setName("dlgIssueIcons");
		// Starts from the stored icons; with none stored all three slots stay null, which means
		// built-in.
		IssueIcons current = issueType.getIcons();
		if (current != null)
		{
			icons[0] = current.getOpenIcon();
			icons[1] = current.getOverdueIcon();
			icons[2] = current.getClosedIcon();
		}

		JPanel rows = new JPanel(new GridLayout(3, 1, 0, 6));
		rows.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// The key order must match the slot indices 0 to 2 used by icons and previews.
		String[] keys = { "Open_Issues", "Overdue_Issues", "Closed_Issues" };
		for (int i = 0; i < 3; i++)
			rows.add(buildRow(i, keys[i]));

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton ok = new JButton(bundle.getString("OK"));
		ok.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// apply runs before dispose, so the issue type already holds the new icons when
				// the caller's modal show returns.
				apply();
				accepted = true;
				dispose();
			}
		});
		JButton cancel = new JButton(bundle.getString("Cancel"));
		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		buttons.add(ok);
		buttons.add(cancel);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(rows, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		refreshPreviews();
		pack();
		setLocationRelativeTo(getOwner());
	}

	private JPanel buildRow(final int index, String key)
	{
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JLabel label = new JLabel(bundle.getString(key));
		// Each row creates its preview label here, so all rows must be built before the
		// constructor's first refreshPreviews call.
		previews[index] = new JLabel();
		JButton choose = new JButton(bundle.getString("Choose"));
		choose.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				JFileChooser chooser = new JFileChooser();
				chooser.setFileFilter(new FileNameExtensionFilter(bundle.getString("Images"), "png", "gif", "jpg", "jpeg"));
				if (chooser.showOpenDialog(IssueIconDialog.this) == JFileChooser.APPROVE_OPTION)
				{
					File file = chooser.getSelectedFile();
					CustomOrBuiltinIcon icon = new CustomOrBuiltinIcon();
					// The image is loaded from the full path, but only the bare file name is kept
					// in fileName.
					icon.setIcon(new ImageIcon(file.getPath()));
					icon.fileName = file.getName();
					icons[index] = icon;
					refreshPreviews();
				}
			}
		});
		JButton builtIn = new JButton(bundle.getString("Built_in"));
		builtIn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// A null slot means the built-in icon for that state.
				icons[index] = null;
				refreshPreviews();
			}
		});
		row.add(label);
		row.add(previews[index]);
		row.add(choose);
		row.add(builtIn);
		return row;
	}

	/** Shows the chosen icons, or the built-in ones of the issue type. */
	private void refreshPreviews()
	{
		// The issue type is used to resolve each preview, either custom or built-in per state. The
		// working set is installed only for these getters, and the saved set is put back so
		// nothing changes before OK.
		IssueIcons saved = issueType.getIcons();
		issueType.setIcons(buildIcons());
		previews[0].setIcon(issueType.getOpenIcon());
		previews[1].setIcon(issueType.getOverdueIcon());
		previews[2].setIcon(issueType.getClosedIcon());
		issueType.setIcons(saved);
	}

	private IssueIcons buildIcons()
	{
		// With all three slots null this gives null rather than an empty IssueIcons, so apply
		// leaves the type with no custom icons.
		if (icons[0] == null && icons[1] == null && icons[2] == null)
			return null;
		IssueIcons result = new IssueIcons();
		result.setOpenIcon(icons[0]);
		result.setOverdueIcon(icons[1]);
		result.setClosedIcon(icons[2]);
		return result;
	}

	private void apply()
	{
		issueType.setIcons(buildIcons());
	}

	public boolean isAccepted()
	{
		return accepted;
	}
}
