package com.selsaza.psnext.mail;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJFileChooser;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJMenuItem;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * An item panel for use in AttachmentItemPanel, that represents an item.
 * 
 */
public class AttachmentItem extends JPanel implements ActionListener {
	public static final long serialVersionUID = -7640070102637783340L;
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("mail.AttachmentItem");

	public ExtGridBagLayout layout = new ExtGridBagLayout();
	public Border border;
	public Component parent; 
	public Component container;
	public Attachment attachment;
	public ExtJLabel label = new ExtJLabel();
	public JLabel iconLabel = new JLabel();
	public ImageIcon icon;
	public Color normalColor;
	public Color highlightColor;
	public JPopupMenu popupMenu;
	public boolean readOnly = false;

	/**
	 * Construct a new AttachmentItem object.
	 * 
	 * @param parent The parent Component (usually a dialog or frame)
	 * @param container The panel holding this item
	 * @param attachment The attachment
	 * @param readOnly true if no popup menu and mouse actions are installed.
	 */
	public AttachmentItem(Component parent, Component container, Attachment attachment, boolean readOnly) {

		this.parent = parent;
		this.container = container;
		this.attachment = attachment;
		this.readOnly = readOnly;
		
		label.setShowHighlight(true);

		try {
			initLayout();

			// Set the icon for the attachment
			updateIcon();

			normalColor = new Color(255, 255, 255);
			highlightColor = new Color(169, 192, 232);
			
			updateLabel();

			// Create the popup menu; attempt to show it when mouse is clicked on the component
			popupMenu = new JPopupMenu();
			ExtJMenuItem menuItem;
			if (attachment instanceof UserDefinedAttachment) {
				menuItem = new ExtJMenuItem(bundle.getString("Edit"));
			}
			else {
				menuItem = new ExtJMenuItem(bundle.getString("Open"));
			}
			menuItem.addActionListener(this);
			popupMenu.add(menuItem);
			menuItem = new ExtJMenuItem(bundle.getString("Save_As_"));
			menuItem.addActionListener(this);
			popupMenu.add(menuItem);
			menuItem = new ExtJMenuItem(bundle.getString("Delete"));
			menuItem.addActionListener(this);
			popupMenu.add(menuItem);
			// The menu is always built, but only editable items get the mouse listener that shows
			// it and the listener that removes the highlight when it closes.
			if (!readOnly) {
				PopupListener listener = new PopupListener();
				PopupLocaListener listenerLoca = new PopupLocaListener();
				popupMenu.addPopupMenuListener(listenerLoca);
				this.addMouseListener(listener);
			}
		} catch (Exception e) {
			ErrorProcessing.reportWithContext(e, "Initialization error in AttachmentItem");
		}
	}

	public void updateLabel() {
		String suffix = "";
		// The long size is divided as a long, so large sizes keep their value. For
		// 1500 bytes, kSize is 1 and the label shows "1" in the _k_ format. Under 1024 bytes, the
		// exact byte count is shown.
		long kSize = attachment.getSize()/1024;
		String sizeString;
		String dimensionString = "";
		// Update the label for this item
		if (kSize==0) {
			sizeString = MessageFormat.format(bundle.getString("_bytes_"), Long.toString(attachment.getSize()));
		} else {
			sizeString = MessageFormat.format(bundle.getString("_k_"), Long.toString(kSize));
		}
		
		String filePath = "";
		if (attachment instanceof ImageAttachment) {
			// Images are labelled by their 1-based position, e.g. "IMAGE2", plus dimensions rather
			// than size. The real path and size go in the tooltip only.
			filePath = "IMAGE"+((ImageAttachment)attachment).imageNumber;
			int w = ((ImageAttachment)attachment).getIcon().getIconWidth();
			int h = ((ImageAttachment)attachment).getIcon().getIconHeight();
			dimensionString = MessageFormat.format(bundle.getString("_WxH_"), Integer.toString(w), Integer.toString(h));
			label.setText(bundle.getString("_HTML_CENTER_")+filePath+bundle.getString("_BR_")+dimensionString+bundle.getString("_CENTER_HTML_"));
			String exactName = attachment.getFilePath();
			label.setToolTipText(exactName + " " + sizeString);
		} else {
			filePath = attachment.getFilePath();
			label.setText(bundle.getString("_HTML_CENTER_")+filePath+bundle.getString("_BR_")+sizeString+bundle.getString("_CENTER_HTML_"));
			String exactName = attachment.getFilePath();
			label.setToolTipText(exactName + " " + sizeString);
		}
	}
	

	/**
	 * Set the attachment object, and update the label/properties.
	 * 
	 * @param attachment The attachment
	 */
	public void setAttachment(Attachment attachment) {
		this.attachment = attachment;

		updateIcon();
		updateLabel();
		
		this.repaint();
	}

	/**
	 * Set the image number in the label
	 * 
	 * @param i The number (starting from 0)
	 */
	public void setImageIndex(int i) {

		if (attachment instanceof ImageAttachment) {
			((ImageAttachment)attachment).imageNumber = (i+1);
			updateLabel();
			this.repaint();
		}

	}
	
	/**
	 * The icon is reset to the default first, so a non-image attachment whose icon resource fails
	 * to load still ends up with an icon.
	 */
	public void updateIcon() {
		icon = ImageUtil.loadIcon("attachment.png");
		if (this.attachment instanceof ImageAttachment) {
			ImageAttachment imgAttch;
			imgAttch = (ImageAttachment) this.attachment;
			
			int w,h;
			w = icon.getIconWidth();
			h = icon.getIconHeight();
			
			
			Image image = imgAttch.getIcon().getImage();
			int pixelWide = icon.getIconWidth();
			int pixelHigh = icon.getIconHeight();
			int imageWidth  = imgAttch.getImage().getWidth(null);
			int imageHeight = imgAttch.getImage().getHeight(null);
			
			// An image with height 0 gives an infinite or NaN ratio. The frame is the default
			// icon's size, narrowed to 72 pixels for images wider than 72 and wider than tall.
			double cropAspectRatio = imageWidth / (double) imageHeight;
			
			// Wide images get a frame at most 72 pixels wide
			if (72 < imageWidth && cropAspectRatio > 1.0) {
				w = 72;
				pixelWide = 72;
			}
			
			double frameAspectRatio = w / (double) h;
			
			// Images that fit the frame keep their own size. Otherwise one side is fitted to the
			// frame and the other is scaled to keep the ratio. For example, a 200x100 image in a
			// 72x72 frame is drawn at 72x36.
			if (imageWidth <= pixelWide && imageHeight <= pixelHigh) {
				w = imageWidth;
				h = imageHeight;
			} else if (frameAspectRatio < cropAspectRatio) {
				h = (int) (w / cropAspectRatio);
			} else {
				w = (int) (h * cropAspectRatio);
			}
			
			
			BufferedImage bufferImage = new BufferedImage(pixelWide, pixelHigh, BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics = bufferImage.createGraphics();
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			// The scaled image is centred inside a transparent canvas of frame size, so all image
			// icons share the same outer dimensions.
			graphics.drawImage(image, (pixelWide - w)/2, (pixelHigh - h)/2, w, h, null); 
			
			icon = new ImageIcon(bufferImage);

			graphics.dispose();

		} else {
			String imageFilePath = this.attachment.getIconName();
			if (imageFilePath.length() > 0) icon = ImageUtil.loadExtIconResource(imageFilePath);
			if (icon == null) icon = ImageUtil.loadIcon("attachment.png");
		}
		
		iconLabel.setIcon(icon);
	}
	
	private void initLayout() throws Exception {
		border = BorderFactory.createEmptyBorder();

		this.setLayout(layout);
		this.setBackground(Color.white);

		label.setBackground(Color.white);
		label.setOpaque(true);
		label.setText("");
		
		this.add(iconLabel,      new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, 
				new Insets(0, 0, 0, 0), 0, 0));
		this.add(label,      new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, 
				new Insets(0, 0, 0, 0), 0, 0));
		
	}

	class PopupListener extends MouseAdapter {
		public PopupListener() {
		}

		@Override
		public void mousePressed(MouseEvent e) {
			try {
				handlePopup(e);

				if (!e.isPopupTrigger()) {
					// If popup not triggered, then check if a double click occured
					if (e.getClickCount() >= 2) {
						// Double click edits or opens the attachment
						if (attachment instanceof UserDefinedAttachment) {
							edit();
						}
						else {
							open();
						}
					}
				}
			} catch (Throwable t) {
				ErrorProcessing.reportWithContext(t, "Exception caught in AttachmentItem.mousePressed");
			}
		}
		@Override
		public void mouseReleased(MouseEvent e) {
			try {
				handlePopup(e);
			} catch (Throwable t) {
				ErrorProcessing.reportWithContext(t, "Exception caught in AttachmentItem.mouseReleased");
			}
		}
		private void handlePopup(MouseEvent e) {
			// Show the popup menu
			if (e.isPopupTrigger()) {
				highlight();
				popupMenu.show(e.getComponent(),
						e.getX(), e.getY());
			}
		}
	}
	
	class PopupLocaListener implements PopupMenuListener {
		public PopupLocaListener() {
		}
		
		@Override
		public void popupMenuCanceled(PopupMenuEvent e) {
			
			AttachmentItem.this.unhighlight();
		}

		@Override
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			AttachmentItem.this.unhighlight();
		}

		@Override
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			
		}
	}
	
	public void highlight() {
		this.setBackground(this.highlightColor);
		label.setBackground(this.highlightColor);
		
	}
	
	public void unhighlight() {
		this.setBackground(this.normalColor);
		label.setBackground(this.normalColor);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Execute one of the popup menu actions

		if (e.getActionCommand() == bundle.getString("Open")) {
			open();
		}
		else if (e.getActionCommand() == bundle.getString("Edit")) {
			edit();
		}
		else if (e.getActionCommand() == bundle.getString("Save_As_")) {
			saveAs();
		}
		else if (e.getActionCommand() == bundle.getString("Delete")) {
			String confirm = "";
			if (attachment instanceof ImageAttachment) {

				String filePath = "IMAGE"+((ImageAttachment)attachment).imageNumber+" ("+attachment.getFilePath()+")";
				confirm = MessageFormat.format(bundle.getString("DeleteImageWarning"), filePath);
			} else {
				confirm = MessageFormat.format(bundle.getString("DeleteWarning"), 
						attachment.getFilePath());
			}
			// Deletion proceeds only on an explicit YES. Closing the dialog any other way keeps
			// the item.
			if (MessageDialog.showConfirm(confirm,bundle.getString("ConfirmDelete")) 
					== JOptionPane.YES_OPTION) {
				delete();
			}
		}
	}

	/**
	 * Edits a user defined attachment, displaying the dialog and prompting the user.
	 * 
	 */
	public void edit() {
		CursorMgr.pushWaitCursor(this);

		try {
			if (attachment instanceof UserDefinedAttachment) {
				// Show the UserDefinedAttachmentDialog and allow the user to change choices
				UserDefinedAttachment obj = (UserDefinedAttachment) attachment;
				UserDefinedAttachmentDialog dialog;
				if (parent instanceof JDialog) {
					dialog = new UserDefinedAttachmentDialog((JDialog)parent,obj.getFieldType(),obj);
				}
				else if (parent instanceof JFrame) {
					dialog = new UserDefinedAttachmentDialog((JFrame)parent,obj.getFieldType(),obj);
				}
				else {
					dialog = new UserDefinedAttachmentDialog(Client.getMainFrame(),obj.getFieldType(),obj);
				}
				dialog.show();
				int result = dialog.getFieldData();

				// If OK, then save the result 
				if (result == 1) {
					UserDefinedAttachment newObj = dialog.getAttachment();
					setAttachment(new UserDefinedAttachment(newObj));
				}
			}


		} catch (Throwable t) {
			ErrorProcessing.report(t);
		} finally {
			CursorMgr.popCursor(this);
		}
	}
	

	/**
	 * Open the item.
	 * 
	 */
	public void open() {
		CursorMgr.pushWaitCursor(this);

		try {
			String tempDir = System.getProperty("java.io.tmpdir");
			String prefix = "SelsazaOpen";
			// A random number of up to four digits lowers the chance of clashing with an earlier
			// temp file of the same name. Whitespace in the name is replaced with '_', so "my
			// file.doc" becomes, for example, "SelsazaOpen42my_file.doc".
			int pre = (int) ( Math.random()*10000 );
			prefix += Integer.toString(pre);

			// Create a temporary file
			char [] chars = (prefix + new File(attachment.getFilePath()).getName()).toCharArray();
			int size = chars.length;
			for (int i = 0; i < size; i++) {
				if (Character.isWhitespace(chars[i])) {
					chars[i] = '_';
				}
			}
			String tmpName = new String(chars);
			File tempFile = new File(tempDir, tmpName);

			// Write the contents to the temporary file
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(tempFile);
			} catch (Throwable t) {
				Object[] args = {tempFile.getAbsolutePath()};
				// The cursor is popped by the outer finally, because the
				// return still runs that block.
				MessageDialog.showNotice(Client.getMainFrame(), bundle, "Can_not_open_temp_output_file_0", args);
				// Just clean up and quit, we handled the error
				if (out != null) {
					out.close();
				}
				tempFile.delete();
				return;
			}

			try {
			if (attachment instanceof FileAttachment) {
				FileAttachment fileAtt = (FileAttachment)attachment;
				if (fileAtt.data.length > 0) {
					out.write(fileAtt.getData());
					out.flush();
					out.close();
					// The temp file is kept until the JVM exits so the external application that
					// opens it can still read it.
					tempFile.deleteOnExit();
					Util.openFile(tempFile, fileAtt.getFilePath());
				}
				else {
					out.close();
					tempFile.delete();
					MessageDialog.showYesNoConfirm(Client.getMainFrame(), bundle, "Bad_attachment_msg");
				}
			} if (attachment instanceof ImageAttachment) {
				ImageAttachment fileAtt = (ImageAttachment)attachment;
				out.write(fileAtt.getIcon().toPngBytes());
				out.flush();
				out.close();
				tempFile.deleteOnExit();
				Util.openFile(tempFile, fileAtt.getFilePath());
			}
			} finally {
				out.close();
			}

		} catch (Throwable t) {
			ErrorProcessing.report(t);
		} finally {
			CursorMgr.popCursor(this);
		}
	}

	public void saveAs() {
		try {
			// Allow user to select a location to save this item, then save to that location
			ExtJFileChooser chooser = ExtJFileChooser.create("EMAIL");
			chooser.setSelectedFile(new File(attachment.getFilePath()));

			int returnVal = chooser.showSaveDialog(Client.getMainFrame());
			if (returnVal != JFileChooser.APPROVE_OPTION) {
				return;
			}

			File selectedFile = chooser.getSelectedFile();
			// Only an explicit NO cancels the overwrite. Any other answer, including closing the
			// dialog, goes on and overwrites the file.
			if (selectedFile.exists()) {
				int answer = MessageDialog.showConfirm(
						bundle.getString("Are_you_sure_you_wish") + selectedFile.getAbsolutePath() + "?", 
						bundle.getString("Confirm_overwrite"));

				if (answer == JOptionPane.NO_OPTION) {
					return;
				}
			}

			File file = chooser.getSelectedFile();

			if (attachment instanceof FileAttachment) {
				FileAttachment atch = (FileAttachment)attachment;
				FileOutputStream out = new FileOutputStream(file);
				if (atch.data.length > 0) {
					out.write(atch.getData());
					out.flush();
				}
				out.close();
			} else if (attachment instanceof UserDefinedAttachment) {
				UserDefinedAttachment atch = (UserDefinedAttachment)attachment;
				// Save the template
				// Open the file
				final Writer tos = new BufferedWriter(new FileWriter(file));
				try {
					// Write the text
					tos.write(atch.content);
					tos.flush();
				} finally {
					tos.close();
				}
			} else if (attachment instanceof ImageAttachment) {
				ImageAttachment atch = (ImageAttachment)attachment;
				FileOutputStream out = new FileOutputStream(file);
				if (atch.getIcon().toPngBytes().length > 0) {
					out.write(atch.getIcon().toPngBytes());
					out.flush();
				}
				out.close();
			}

		} catch (Throwable t) {
			ErrorProcessing.report(t);
		}
	}


	public void delete() {
		if (container instanceof AttachmentItemPanel) {
			((AttachmentItemPanel)container).removeItem(this);
		}
		
	}

}
