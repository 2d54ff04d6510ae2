/*
 * Shows one forum attachment as an icon above a name-and-size label, with a popup menu to open,
 * save or delete it. The constructor lays out the labels, picks the icon from the file extension,
 * and attaches one mouse adapter and one popup listener, which highlight the labels while the menu
 * is up and open the file on double click. Opening and saving rebuild the file by querying each
 * stored segment in turn by attachment id and segment number and appending its content to an
 * output stream. When segment 0 is missing, they copy a local file held by the link instead.
 * Deleting only hands the panel to its container.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.api.PSException;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.DBResult;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJFileChooser;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJMenuItem;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.JOptionPane;

public class ForumAttachmentPanel extends JPanel implements ActionListener {

	public static final long serialVersionUID = -7640070102637783340L;
	/**
	 * One bundle shared by every panel. It supplies both the menu texts and the strings that
	 * actionPerformed matches commands against.
	 */
	public static ResourceBundle messages = ExtResourceBundle.forBaseName("collaboration.ForumAttachmentPanel");

	public ExtGridBagLayout layout = new ExtGridBagLayout();
	public Border border;
	// The message to which this panel is associated.
	public ForumMessage message;
	public String tempPath = null;
	/**
	 * Receives this panel from requestDelete. Removal itself is up to the container.
	 */
	public ForumAttachmentPanelContainer container;
	/**
	 * Supplies the name, attachment id, segment count (getPosition), byte size and optional local
	 * file used by every operation here.
	 */
	public ForumAttachmentLink ownerLink;
	// The popup menu shown on a popup trigger over the panel or its labels.
	public JPopupMenu popupMenu;
	public ExtJLabel nameLabel = new ExtJLabel();
	public ExtJLabel iconLabel = new ExtJLabel();
	public ImageIcon icon;

	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		// Dispatches on the command string against the bundle text for each menu key. A command
		// matching none of the three does nothing.
		if (actionEvent.getActionCommand() == messages.getString("Open")) {
			openAttachment();
		} else if (actionEvent.getActionCommand() == messages.getString("Save_As_")) {
			saveAttachmentAs();
		} else if (actionEvent.getActionCommand() == messages.getString("Delete")) {
			// Confirm that the user actually wants to delete this file.
			if (MessageDialog.showConfirm(Client.getMainFrame(),MessageFormat.format(messages.getString("DeleteWarning"), ownerLink.getName()),
				messages.getString("ConfirmDelete")) == 0) {
				// Reached only when the confirm dialog returns 0. Any other answer keeps the
				// attachment.
				requestDelete();
			}
		}
	}

	// Handle the click action from the popup menu. Download the file in the
	// message and open the attachment.
	public void openAttachment() {
		// The finally block pops this wait cursor on every exit, early returns included.
		CursorMgr.pushWaitCursor(this);
		try {

			// Generate a temporary output file in the temp directory
			String tempDir = System.getProperty("java.io.tmpdir");
			// The temp name is the prefix, a random number, then the attachment name, so the
			// original extension stays at the end.
			String uniquePrefix = "SelsazaOpen";
			// append to end of file... must make this semi random.
			int random = (int) (10000 * Math.random());
			String fullUniquePrefix = uniquePrefix + Integer.toString(random);
			char[] attachmentChars = (fullUniquePrefix + ownerLink.getName()).toCharArray();
			int numChars = attachmentChars.length;
			// Replace whitespace and path separators
			for (int jj = 0; jj < numChars; jj++) {
				char ch = attachmentChars[jj];
				// Keeps the name inside tempDir and free of spaces. For example, random 4821 and
				// name "a/b c.txt" give "SelsazaOpen4821a_b_c.txt".
				if (Character.isWhitespace(ch) || ch == '/' || ch == '\\' || ch == File.separatorChar) {
					attachmentChars[jj] = '_';
				}
			}
			String uniqueNameWithExtension = new String(attachmentChars);
			File output = new File(tempDir, uniqueNameWithExtension);
			FileOutputStream fos = null;
			try {
				// If the temp file cannot be created, the user sees its path in an error dialog
				// and nothing is downloaded.
				fos = new FileOutputStream(output);
			} catch (Throwable ttt) {
				MessageDialog.showMessage(Client.getMainFrame(), messages.getString("The_temporary_output_file")
					+ output.getAbsolutePath() + messages.getString("_ncould_not_be_opened_You"), JOptionPane.ERROR_MESSAGE);
				if (fos != null) {
					fos.close();
				}
				output.delete();
				return;
			}
			// Walk through each of the matching records in the attachment, stitching them together.
			DBMetaData md = Client.getDatabase().getMetaData();
			// getPosition() serves as the segment count. Segments 0 to count-1 are fetched one
			// query at a time and appended in that order, so the file is rebuilt in segment order.
			for (int ii = 0; ii < ownerLink.getPosition(); ii++) {
				// Execute search
				DBResult result = WorkerThreadManager.loadRecordsForSession("com.selsaza.psnext.collaboration.ForumAttachment", "WHERE "
					+ ForumAttachmentTable.internalIdColumn.getFullName(md) + " = "
					+ Long.toString(ownerLink.getAttachmentId()) + " AND "
					+ ForumAttachmentTable.segmentColumn.getFullName(md) + " = " + Integer.toString(ii)
					+ " ORDER BY " + ForumAttachmentTable.postDateColumn.getFullName(md),
					messages.getString("Retrieving_file_Segment") + (ii + 1) + messages.getString("of")
						+ ownerLink.getPosition(), 1);
				// Only the else branch reads data. A set success or cancelled flag closes and
				// removes the output and returns without opening anything.
				if (result.success || result.cancelled) {
					fos.close();
					output.delete();
					return;
				} else {
					boolean noRecords = false;
					// A null value and an empty list both count as no record for this segment.
					if (result.value == null) {
						noRecords = true;
					} else if (((ArrayList<?>) (result.value)).size() <= 0) {
						noRecords = true;
					}
					if (noRecords) {
						// A gap after the first segment means the stored file is incomplete, so
						// the partial output is discarded.
						if (ii > 0) {
							MessageDialog.showMessage(messages, "PSNext_was_unable_to_retrieve", "Missing_Segments", 0);
							fos.close();
							output.delete();
							return;
						} else if (ownerLink.file != null) {
							// File is no doubt still present locally
							FileInputStream fis = new FileInputStream(ownerLink.file);
							// Copies the local file in chunks until read reports end of stream.
							byte[] fbuf = new byte[8096];

							int bytes;
							while ((bytes = fis.read(fbuf)) > 0) {
								fos.write(fbuf, 0, bytes);
							}
							fis.close();
							fos.flush();
							// Leaves the segment loop entirely, so the local copy stands in for
							// the whole download and is opened below.
							break;
						} else {
							MessageDialog.showMessage(
								messages.getString("PSNext_was_unable_to_find"),
								messages.getString("File_Not_Found"), 0);
							fos.close();
							output.delete();
							return;
						}
					}
					ArrayList<?> segments = (ArrayList<?>) (result.value);
					// Zero or several rows for one id and segment both abort, rather than writing
					// an arbitrary row.
					if (segments.size() != 1) {
						MessageDialog
							.askWithOptions(messages.getString("The_file_could_not_be_loaded")
								+ messages.getString("you_started_PSNext_or_last"),
								messages.getString("Unable_to_retrieve_file"), 0);
						fos.flush();
						fos.close();
						output.delete();
						return;
					}
					ForumAttachment fa = (ForumAttachment) (segments.get(0));
					// Each segment's content is appended whole, directly after the previous one.
					fos.write(fa.content);
					fos.flush();
				}
			}

			fos.close();
			// The temp file is kept while the JVM runs, so the program opening it can still read
			// it, and is removed at exit.
			output.deleteOnExit();
			Util.openFile(output, ownerLink.getName());

		} catch (Throwable ttt2) {
			// Any failure, including I/O errors from the streams, is reported here. The finally
			// block still restores the cursor.
			ErrorProcessing.report(ttt2);
		} finally {
			CursorMgr.popCursor(this);
		}
	}
	
	
	// This method reproduces the functionality of clicking the saveAttachmentAs button.
	// This version will save the file from the attachment without the intermediate link.
	public static boolean saveToFile(String name, long fileID, int count, File outputFile) throws Throwable {
		// With a null outputFile the user picks a target in a save dialog seeded with name. A
		// given file is written without any prompt. Returns true only after all count segments are
		// written.
		File output = outputFile;
		if (output == null) {
			ExtJFileChooser fileDialog = ExtJFileChooser.create("COLAB");
			fileDialog.setSelectedFile(new File(name));
			if (fileDialog.showSaveDialog(Client.getMainFrame()) != JFileChooser.APPROVE_OPTION) {	
				return false;
			}
			File testFile = fileDialog.getSelectedFile();
			// A confirm answer of 1 cancels. Any other answer overwrites the existing file.
			if (testFile.exists()) {
				// Confirm overwrite.
				if (MessageDialog.showConfirm(Client.getMainFrame(),
					messages.getString("Are_you_sure_you_wish") + testFile.getAbsolutePath() + "?",
					messages.getString("Confirm_overwrite")) == 1) {
					return false;
				}
			}
			output = fileDialog.getSelectedFile();
		}
		FileOutputStream fos = null;
		try {
			// Each failure below throws PSException when Util.shouldThrowErrors() is true, and
			// shows a dialog and returns false otherwise.
			fos = new FileOutputStream(output);
		} catch (Throwable ttt) {
			String errorMessage = messages.getString("The_temporary_output_file1")
				+ output.getAbsolutePath() + messages.getString("_ncould_not_be_opened_You1");
			if (Util.shouldThrowErrors()) {
				throw new PSException(errorMessage);
			}
			MessageDialog.showMessage(Client.getMainFrame(), errorMessage, JOptionPane.ERROR_MESSAGE);
			if (fos != null) {
				fos.close();
			}
			return false;
		}
		// Walk through each of the matching records in the attachment, stitching them together.
		DBMetaData md = Client.getDatabase().getMetaData();
		// Unlike the instance methods, all count segments must exist in the database. There is no
		// ORDER BY and no local-file fallback, and an empty list fails the size check below.
		for (int ii = 0; ii < count; ii++) {
			// Execute search
			DBResult result = WorkerThreadManager.loadRecordsForSession("com.selsaza.psnext.collaboration.ForumAttachment", "WHERE "
				+ ForumAttachmentTable.internalIdColumn.getFullName(md) + " = " + Long.toString(fileID)
				+ " AND " + ForumAttachmentTable.segmentColumn.getFullName(md) + " = "
				+ Integer.toString(ii) + "",
				messages.getString("Retrieving_file_Segment1") + (ii + 1) + messages.getString("of1")
					+ count, 1);
			// This path returns false without a dialog or exception.
			if (result.success || result.cancelled) {
				fos.close();
				output.delete();
				return false;
			} else {
				// A null value means no record exists for this segment.
				if (result.value == null) {
					if (Util.shouldThrowErrors()) {
						throw new PSException(messages.getString("The_binary_file_could_not"));
					}
					// No record exists.  Sorry, but the file could not be saved.
					MessageDialog.showMessage(messages, "The_binary_file_could_not", "Unable_to_retrieve_file",
						0);
					fos.flush();
					fos.close();
					output.delete();
					return false;
				}
				ArrayList<?> segments = (ArrayList<?>) (result.value);
				// An empty list also lands here, since its size is 0.
				if (segments.size() != 1) {
					if (Util.shouldThrowErrors()) {
						throw new PSException(messages.getString("The_file_could_not_be_loaded1")
							+ messages.getString("you_started_PSNext_or_last1"));
					}

					MessageDialog
						.askWithOptions(messages.getString("The_file_could_not_be_loaded1")
							+ messages.getString("you_started_PSNext_or_last1"),
							messages.getString("Unable_to_retrieve_file"), 0);
					fos.flush();
					fos.close();
					output.delete();
					return false;
				}
				ForumAttachment fa = (ForumAttachment) (segments.get(0));
				fos.write(fa.content);
				fos.flush();
			}
		}
		// Only reached after every segment from 0 to count-1 was written.
		fos.close();
		return true;		
	}
	
	// Save a copy of the file to the hard drive.
	public void saveAttachmentAs() {
		// Every error thrown below, including one from opening the stream, goes to
		// ErrorProcessing.report.
		try {

			ExtJFileChooser fc = ExtJFileChooser.create("COLAB");
			fc.setSelectedFile(new File(ownerLink.getName()));
			if (fc.showSaveDialog(Client.getMainFrame()) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			File testFile = fc.getSelectedFile();
			// A confirm answer of 1 keeps the existing file. Any other answer overwrites it.
			if (testFile.exists()) {
				// Confirm overwrite.
				if (MessageDialog.showConfirm(Client.getMainFrame(),
					messages.getString("Are_you_sure_you_wish") + testFile.getAbsolutePath() + "?",
					messages.getString("Confirm_overwrite")) == 1) {
					return;
				}
			}
			File output = fc.getSelectedFile();
			// Opened before the first query, so an existing target is truncated at once. The
			// failure paths below delete it.
			FileOutputStream fos = new FileOutputStream(output);

			// Walk through each of the matching records in the attachment, stitching them together.
			DBMetaData md = Client.getDatabase().getMetaData();
			// Same segment walk as openAttachment, but it writes to the user's chosen file.
			for (int ii = 0; ii < ownerLink.getPosition(); ii++) {
				// Execute search
				DBResult result = WorkerThreadManager.loadRecordsForSession("com.selsaza.psnext.collaboration.ForumAttachment", "WHERE "
					+ ForumAttachmentTable.internalIdColumn.getFullName(md) + " = "
					+ Long.toString(ownerLink.getAttachmentId()) + " AND "
					+ ForumAttachmentTable.segmentColumn.getFullName(md) + " = " + Integer.toString(ii)
					+ " ORDER BY " + ForumAttachmentTable.postDateColumn.getFullName(md),
					messages.getString("Retrieving_file_Segment2") + (ii + 1) + messages.getString("of2")
						+ ownerLink.getPosition(), 1);
				if (result.success || result.cancelled) {
					fos.close();
					output.delete();
					return;
				} else {
					boolean noRecords = false;
					if (result.value == null) {
						noRecords = true;
					} else if (((ArrayList<?>) (result.value)).size() <= 0) {
						noRecords = true;
					}
					if (noRecords) {
						if (ii > 0) {
							MessageDialog.showMessage(
								messages.getString("PSNext_was_unable_to_retrieve1"),
								messages.getString("Missing_Segments1"), 0);
							fos.close();
							output.delete();
							return;
						} else if (ownerLink.file != null) {
							// File is no doubt still present locally
							FileInputStream fis = new FileInputStream(ownerLink.file);
							byte[] fbuf = new byte[8096];

							int bytes;
							// Copies the local file in chunks until read reports end of stream.
							while ((bytes = fis.read(fbuf)) > 0) {
								fos.write(fbuf, 0, bytes);
							}
							fis.close();
							fos.close();
							// Returns straight after the copy. The output stream is closed here
							// because the final close below is skipped.
							return;
						} else {
							MessageDialog.showMessage(
								messages.getString("PSNext_was_unable_to_find1"),
								messages.getString("File_Not_Found1"), 0);
							fos.close();
							output.delete();
							return;
						}
					}
					// Ensure that only one record comes back from this query.
					ArrayList<?> segments = (ArrayList<?>) (result.value);
					Verify
						.verify(segments.size() == 1,
							"Invalid result returned when gathering segments for attachment save operation.");
					ForumAttachment fa = (ForumAttachment) (segments.get(0));
					fos.write(fa.content);
					fos.flush();
				}
			}

			// After the last segment, the chosen file holds the whole attachment.
			fos.close();

		} catch (Throwable ttt) {
			ErrorProcessing.report(ttt);
		}
	}

	// Remove this attachment from its panel container.
	public void requestDelete() {
		// Nothing here touches the stored segments.
		container.removeAttachment(this);
	}
	
	// Select an image icon to represent a specific type of file based on its extension.
	private ImageIcon getFileIcon(String name) {
		// Lowercased so that "REPORT.PDF" matches ".pdf". The first matching suffix wins, several
		// media suffixes share one icon, and anything unmatched gets the generic icon.
		String lname = name.toLowerCase();
		if (lname.endsWith(".doc")) {
			return ImageUtil.loadIcon("attachment_doc.png");
		}
		if (lname.endsWith(".rtf")) {
			return ImageUtil.loadIcon("attachment_rtf.png");
		}
		if (lname.endsWith(".txt")) {
			return ImageUtil.loadIcon("attachment_txt.png");
		}
		if (lname.endsWith(".pdf")) {
			return ImageUtil.loadIcon("attachment_pdf.png");
		}
		if (lname.endsWith(".odt")) {
			return ImageUtil.loadIcon("attachment_odt.png");
		}
		if (lname.endsWith(".ods")) {
			return ImageUtil.loadIcon("attachment_ods.png");
		}
		if (lname.endsWith(".odp")) {
			return ImageUtil.loadIcon("attachment_odp.png");
		}
		if (lname.endsWith(".ppt")) {
			return ImageUtil.loadIcon("attachment_ppt.png");
		}
		if (lname.endsWith(".xls")) {
			return ImageUtil.loadIcon("attachment_xls.png");
		}
		if (lname.endsWith(".mp3")) {
			return ImageUtil.loadIcon("attachment_mpg.png");
		}
		if (lname.endsWith(".mpeg")) {
			return ImageUtil.loadIcon("attachment_mpg.png");
		}
		if (lname.endsWith(".mpg")) {
			return ImageUtil.loadIcon("attachment_mpg.png");
		}
		if (lname.endsWith(".mp4")) {
			return ImageUtil.loadIcon("attachment_mpg.png");
		}
		if (lname.endsWith(".html")) {
			return ImageUtil.loadIcon("attachment_htm.png");
		}
		if (lname.endsWith(".htm")) {
			return ImageUtil.loadIcon("attachment_htm.png");
		}
		if (lname.endsWith(".xml")) {
			return ImageUtil.loadIcon("attachment_xml.png");
		}
		if (lname.endsWith(".bmp")) {
			return ImageUtil.loadIcon("attachment_bmp.png");
		}
		if (lname.endsWith(".gif")) {
			return ImageUtil.loadIcon("attachment_gif.png");
		}
		if (lname.endsWith(".jpg")) {
			return ImageUtil.loadIcon("attachment_jpg.png");
		}
		if (lname.endsWith(".jpeg")) {
			return ImageUtil.loadIcon("attachment_jpg.png");
		}
		if (lname.endsWith(".ics")) {
			return ImageUtil.loadIcon("attachment_ics.png");
		}
		if (lname.endsWith(".csv")) {
			return ImageUtil.loadIcon("attachment_csv.png");
		}
		if (lname.endsWith(".zip")) {
			return ImageUtil.loadIcon("attachment_zip.png");
		}
		if (lname.endsWith(".gif")) {
			return ImageUtil.loadIcon("attachment_gif.png");
		}
		// Fallback for any extension not listed above, and for names without one.
		return ImageUtil.loadIcon("attachment.png");
	}

	/**
	 * One instance is shared by the panel and both labels, so the popup and double-click behave
	 * the same wherever the user clicks.
	 */
	class PopupMouseAdapter extends MouseAdapter {
		// This adapter is used to capture mouse events over the panel and display a
		// right click menu when the user right-clicks over the panel.
		public PopupMouseAdapter() {
		}

		@Override
		public void mousePressed(MouseEvent me) {
			try {
				// The trigger is checked on both press and release because platforms differ on
				// which event carries the popup trigger.
				showPopupIfTrigger(me);
				// getClickCount() keeps rising on rapid presses, so a third quick press also
				// passes this test and opens the file again.
				if (!me.isPopupTrigger() && me.getClickCount() >= 2) {
					// Double-clicks open the attachment
					openAttachment();
				}
			} catch (Throwable ttt) {
				ErrorProcessing.reportWithContext(ttt,
					"Exception caught in ForumAttachmentPanel.mousePressed");
			} 
		}

		@Override
		public void mouseReleased(MouseEvent me) {
			try {
				// Covers platforms where the release, not the press, is the popup trigger.
				showPopupIfTrigger(me);
			} catch (Throwable ttt) {
				ErrorProcessing.reportWithContext(ttt,
					"Exception caught in ForumAttachmentPanel.mouseReleased");
			}
		}

		private void showPopupIfTrigger(MouseEvent me) {
			// Show the popup menu if the trigger is set.
			if (me.isPopupTrigger()) {
				// Highlights before showing. PopupLocaListener clears it when the menu closes.
				highlight();
				// Positions the menu relative to whichever component got the event, the panel or
				// one of the labels.
				popupMenu.show(me.getComponent(), me.getX(), me.getY());
			}
		}
	}

	/**
	 * Registered on popupMenu in the constructor.
	 */
	class PopupLocaListener implements PopupMenuListener {
		// Unhighlight the panel when the menu is cancelled or
		// otherwise goes away.
		public PopupLocaListener() {
		}

		@Override
		public void popupMenuCanceled(PopupMenuEvent pme) {
			// A cancelled menu resets both labels to white.
			unhighlight();
		}

		@Override
		public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {
			// Also fires when an item is chosen, so the labels reset whether or not an action
			// runs.
			unhighlight();
		}

		@Override
		public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {
		}
	}

	
	/**
	 * Name label turns light gray and icon label dark gray while the popup is shown.
	 */
	public void highlight() {
		nameLabel.setBackground(new Color(200, 200, 200));
		iconLabel.setBackground(new Color(50, 50, 50));
	}

	/**
	 * Restores the white used by buildLayout for the name label.
	 */
	public void unhighlight() {
		nameLabel.setBackground(new Color(255, 255, 255));
		iconLabel.setBackground(new Color(255, 255, 255));
	}

	/**
	 * Holds the access value from the constructor. It decides whether the Delete item is added.
	 */
	public int position = 0;

	// Basic constructor.
	public ForumAttachmentPanel(ForumAttachmentPanelContainer container, ForumMessage parent,
		ForumAttachmentLink link, int access) {
		this.container = container;
		this.message = parent;
		this.ownerLink = link;
		this.position = access;
		nameLabel.setShowHighlight(true);
		try {
			// Runs first so the labels are placed before their icon and text are set.
			buildLayout();
			// Draw an icon for the file.
			icon = getFileIcon(ownerLink.name);
			iconLabel.setIcon(icon);
			// Set file label and size in Kb
			int sz = (int) (ownerLink.size) / 1024;
			if (sz == 0) {
				nameLabel.setFormattedText(messages, "File_and_bytesize_html", new Object[] {
					ownerLink.name, Long.valueOf(ownerLink.size) });
			} else {
				nameLabel.setFormattedText(messages, "File_and_ksize_html", new Object[] {
					ownerLink.name, Integer.valueOf(sz) });
			}

			// Open and Save As are always added. Delete is added only when the check below passes.
			popupMenu = new JPopupMenu();
			ExtJMenuItem viewItem = new ExtJMenuItem(messages, "Open");
			viewItem.addActionListener(this);
			popupMenu.add(viewItem);
			ExtJMenuItem saveAsItem = new ExtJMenuItem(messages, "Save_As_");
			saveAsItem.addActionListener(this);
			popupMenu.add(saveAsItem);
			// Full access, or the poster of the message with at least level 2 access,
			// may delete the attachment.
			if (position == 4
				|| (parent.getPost().getAuthorId() == Client.getCurrentUser().getPersonID())
				&& position >= 2) {
				ExtJMenuItem deleteItem = new ExtJMenuItem(messages, "Delete");
				deleteItem.addActionListener(this);
				popupMenu.add(deleteItem);
			}

			// Listeners are added last, so an exception earlier leaves a panel with no mouse
			// handling.
			PopupLocaListener popupSelectLocaListener = new PopupLocaListener();
			popupMenu.addPopupMenuListener(popupSelectLocaListener);
			PopupMouseAdapter popupAttachment = new PopupMouseAdapter();
			addMouseListener(popupAttachment);
			iconLabel.addMouseListener(popupAttachment);
			nameLabel.addMouseListener(popupAttachment);
		} catch (Exception ex) {
			// Construction still completes, with whatever parts were set up before the exception.
			ErrorProcessing.reportWithContext(ex, "Initialization error in ForumAttachmentPanel");
		}
	}
	

	// Apply names to the components.
	public void applyComponentNames(int viewID) {
		// Replaces the fixed names set in buildLayout with names suffixed by viewID. For example,
		// viewID 3 gives panelCollabAttach3 and labelCollabAttach3.
		setName("panelCollabAttach" + Integer.toString(viewID));
		nameLabel.setName("labelCollabAttach" + Integer.toString(viewID));
		iconLabel.setName("labelCollabAttachIcon" + Integer.toString(viewID));
	}

	private void buildLayout() throws Exception {
		border = BorderFactory.createEmptyBorder();
		this.setLayout(layout);
		this.setBackground(Color.white);
		// Minimum and preferred sizes are both 80 by 86, so the grid keeps each tile the same
		// size.
		this.setMinimumSize(new Dimension(80, 86));
		this.setPreferredSize(new Dimension(80, 86));
		nameLabel.setName("labelAttach");
		iconLabel.setName("labelIcon");
		nameLabel.setBackground(Color.white);
		nameLabel.setOpaque(true);
		nameLabel.setHorizontalAlignment(0);
		nameLabel.setText("");
		// gridy 2 for the name and 1 for the icon places the icon above the name.
		this.add(nameLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.NONE, new Insets(0, 0, 2, 0), 0, 0));
		this.add(iconLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	}
}
