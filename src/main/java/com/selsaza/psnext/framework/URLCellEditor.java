/*
 * Provides a grid cell editor for URL fields: a text editor paired with a button whose icon tracks
 * whether the text is empty. Pressing the button either opens the current value or, for an empty
 * URL or a Ctrl-click, shows a URL dialog with a file chooser and a "store a copy" check box. A
 * confirmed URL is stored in one of two ways: as the field's default provider when a global
 * definition container has no data provider, or through a data provider, with an image attached
 * when a copy is requested and loads. Every button press ends by repainting the grid's current
 * cell.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DefaultValueProvider;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.FieldStringDataWithImage;
import com.selsaza.psnext.images.ExtImageIcon;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.setup.FieldDefinitionGrid;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.FieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJFileChooser;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ImagePreviewDialog;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.SingleInputDialog;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.event.DocumentEvent;

/**
 * An editor for the URL field grid cells.
 */
public class URLCellEditor extends GridCellWithButtonEditor implements ActionListener {
	/**
	 * Constructor.
	 * @param c the FieldCellEditorContainer
	 * @param f the field being used.
	 */
	public URLCellEditor(FieldCellEditorContainer c, DefaultField f) {
		super(null, false);
		// The inner text editor calls the outer getButton(), so it can only be built after the
		// superclass constructor has returned.
		setEditor(new MyTextEditor(c.getSandbox()));
		getButton().addActionListener(this);
		container = c;
		field = f;
	}
	
	/**
	 * Updates the button icon before passing each insert or remove to the superclass: empty text
	 * shows the dialog icon, and any other text shows the go icon.
	 */
	class MyTextEditor extends FieldGridTextEditor {
		public MyTextEditor(Sandbox sandbox) {
			super(sandbox);
		}
		public void insertUpdate(DocumentEvent e) {
			updateIcon(e.getDocument().getLength() > 0);
			super.insertUpdate(e);
		}
		public void removeUpdate(DocumentEvent e) {
			updateIcon(e.getDocument().getLength() > 0);
			super.removeUpdate(e);
		}
		public void updateIcon(boolean notEmpty) {
			if (!notEmpty) {
				getButton().setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
			} else {
				getButton().setIcon(ImageUtil.loadIcon("go.png"));
			}
		}
	}
	
	/**
	 * Display the URL editor dialog, or open the current URL.
	 * @see java.awt.event.ActionListener
	 */
	public void actionPerformed(ActionEvent e) {
		// The text is captured before container.refresh(). It is the value shown in the dialog and
		// the value storeFailed puts back.
		String url = ((GridCellTextEditor)getEditor()).getValue3().toString();
		container.refresh();
		FieldData fd;
		// A global definition container without a data provider computes the data from the
		// sandbox. Every other container fetches it from its provider with no slot.
		if (container.getDataProvider() == null &&
			container instanceof FieldDefinitionGrid.GlobalEditorContainer) {
			fd = field.computeData(container.getSandbox());
		} else {
			fd = field.fetchData((FieldSandbox)container.getSandbox(),
									 container.getDataProvider(), (Slot)null);
		}
		if (!cellEnabled || (url != null && url.length() != 0 && (e.getModifiers() & ActionEvent.CTRL_MASK) == 0)) {
			if (fd instanceof FieldStringDataWithImage) {
				showFieldData((FieldStringDataWithImage)fd);
			} else {
				showText(fd.toString());
			}
			return;
		}
		ExtJCheckBox linkCheckBox = new ExtJCheckBox();
		linkCheckBox.setTextFromBundle(resourceBundle, "Store_a_copy");
		// The check box starts ticked when the current data already carries an image.
		linkCheckBox.setSelected(fd instanceof FieldStringDataWithImage);
		ExtJButton fileChooserButton = new ExtJButton();
		fileChooserButton.setText("...");
		fileChooserButton.setBundleKey(resourceBundle, "bFileHelp");
		fileChooserButton.setMargin(new Insets(2, 2, 2, 2));
		SingleInputDialog singleInputDialog = new SingleInputDialog(Client.getFrame(),
											resourceBundle,
											"URL_definition",
											"Input_a_URI_or_use_the_",
											url,
											linkCheckBox,
											fileChooserButton,
											true);
		
		singleInputDialog.setHelpPage("dlgURLDefinition");

		fileChooserButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent arg0) {
				ExtJFileChooser fc = ExtJFileChooser.create("REPORTS");
				fc.installPreview();
				int returnVal = fc.showOpenDialog(Client.getFrame());
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					String filepath = fc.getSelectedFile().getPath();
					if(filepath.charAt(0) != '\\') {
						filepath = filepath.replace('\\', '/');
					}
					String commonPath = "";
					// In Windows, there needs to be a "/" at two positions:
					// file://server/foldername then "/test.prj"
					if (System.getProperty("os.name").startsWith("Windows")) {
						commonPath = "file:///";
					} else {
						commonPath = "file://";
					}
					String path = commonPath + filepath;
					singleInputDialog.getInputField().setText(path);
				}
			}
		});
		singleInputDialog.show();

		// A null value skips all storing, but the cell refresh at the end still runs.
		String newUrl = singleInputDialog.getValue();
		boolean storeCopy = linkCheckBox.isSelected();
		if (newUrl != null) {
			// The editor text is updated before storing; it is set back to the previous URL if
			// storing fails.
			setValue3(newUrl);
			// set the new data in the editor and in the db
			ExtImageIcon icon = null;
			// In the global case the URL becomes the field's default value instead of stored data.
			// An icon is kept whenever the URL parses, without checking its load status.
			if (container.getDataProvider() == null &&
				container instanceof FieldDefinitionGrid.GlobalEditorContainer) {
				//first, try to load it
				if (storeCopy) {
					try {
						icon = new ExtImageIcon(new URL(newUrl));
					} catch (MalformedURLException ignored) {
						icon = null;
					}
				}
				if (icon != null) {
					field.setDefaultProvider((DefaultValueProvider) new FieldStringDataWithImage(
						container.getSandbox(), newUrl, icon));
				} else {
					field.setDefaultProvider((DefaultValueProvider) new FieldStringData(
						container.getSandbox(), newUrl));
				}
			}
			else {
				FieldDataProvider fdp = container.getDataProvider();
				// With no container provider, one is taken from the grid's data model for the
				// current row and column. If the model is not a FieldGridDataModel, nothing is
				// stored.
				if (fdp == null) {
					GridDataModel gdm = container.getGrid().getDataModel();
					if (gdm instanceof FieldGridDataModel) {
						int row = container.getGrid().getCurrentRow();
						int col = container.getGrid().getCurrentColumn();
						fdp = ((FieldGridDataModel)gdm).getDataProvider(
							row, col, true);
					}
				}
				if (fdp != null) {
					if (storeCopy) {
						try {
							icon = new ExtImageIcon(new URL(newUrl));
							// Only a completely loaded image is kept. A failed or aborted load
							// falls back to storing the plain URL text.
							if (icon != null && icon.getImageLoadStatus() !=
								MediaTracker.COMPLETE) {
								icon = null;
							}
						} catch (MalformedURLException ignored) {}
					}
					if (icon != null) {
						FieldStringDataWithImage fd0 =
							new FieldStringDataWithImage(
							container.getSandbox(), newUrl, icon);
						try {
							// Storing the data-with-image object keeps the text and the icon
							// together. A FieldPutDataException restores the old text in the
							// editor.
							field.storeData(container.getSandbox(), fdp, fd0,
							null, null);
						} catch (FieldPutDataException ex) {
							storeFailed(url, ex);
						}
					} else {
						try {
							// The current data is written first and the new URL text afterwards;
							// storage errors are reported to the user.
							field.putCurrentData((FieldSandbox)container.getSandbox(),
												 fdp, (Slot)null, (FieldContext)null);
							field.putData(container.getSandbox(), fdp, newUrl, null,
										  null);
						} catch (FieldPutDataException ex) {
							storeFailed(url, ex);
						}
					}
				}
			}
		}
		// Only the current cell is repainted, and this also happens after a cancelled dialog.
		Grid g = container.getGrid();
		if (g != null) {
			int row = g.getCurrentRow();
			int col = g.getCurrentColumn();
			g.refreshCells(row, col, row, col);
		}
	}
	
	/**
	 * Set up the editor to redisplay the dotdotdot button to get the URL dialog.
	 */
	@Override
	public Component prepareEditor(GridCellEditorInfo info, Object value) {
		// A disabled cell always shows the go icon, since a click on it can only open the value.
		if (cellEnabled && (value == null || value.toString().length() == 0)) {
			getButton().setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
		} else {
			getButton().setIcon(ImageUtil.loadIcon("go.png"));
		}
		//setup the editor also
		return super.prepareEditor(info,value);
	}
	
	/**
	 * Shows an image preview when an icon is stored. Otherwise it opens the stored text as a URL.
	 */
	public void showFieldData(FieldStringDataWithImage fieldData) {
		if(fieldData.getIcon() != null) {
			new ImagePreviewDialog(Client.getFrame(), fieldData.getIcon()).show();
		} else {
			Util.openUrl(fieldData.getText(), true, false);
		}
	}
	
	public static void showText(String s) {
		Util.openUrl(s, true, false);
	}
	
	/**
	 * Puts the editor text back to the previous URL. The exception message is shown only when it
	 * is non-null.
	 */
	private void storeFailed(String oldUrl, FieldPutDataException ex) {
		setValue3(oldUrl);
		if (ex.getMessage() != null)
			MessageDialog.showMessage(ex.getMessage(), 0);
	}
	
	/** Resource bundle. */
	public static ResourceBundle resourceBundle = ExtResourceBundle.load("framework.URLCellEditor");
	/** The container */
	public FieldCellEditorContainer container;
	/** The field for the data being edited */
	public DefaultField field;
}
