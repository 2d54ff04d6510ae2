package com.selsaza.psnext.util;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.help.ComponentHelpEditDialog;
import com.selsaza.psnext.help.HelpEditInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * JOptionPane subclass whose static helpers build a pane, show it modally, dispose it and map the
 * chosen value to a button index or CLOSED_OPTION. Each helper overwrites the static currentPane
 * and edit-info fields, so only the most recently shown dialog can be edited.
 */
public class ExtJOptionPane extends JOptionPane{

	public static ResourceBundle messages = ExtResourceBundle.getBundle( "util.ExtJOptionPane" );
	/**
	 * Defaults to no wrap limit; the constructor replaces it only with a positive count.
	 */
	public int maxCharsPerLine = Integer.MAX_VALUE;
	/**
	 * Set just before each dialog is shown and never cleared, so it still points at the last pane
	 * after that dialog closes.
	 */
	public static ExtJOptionPane currentPane; // track the current pane, usually for editing purposes.
	/**
	 * Despite its name, this field holds the message's edit info; the "Edit Dlg Msg" menu item
	 * passes it to editHelpText.
	 */
	public static HelpEditInfo titleEditInfo = null;
	/**
	 * Despite its name, this field holds the title's edit info when the title is a BundleString;
	 * the "Edit Dlg Title" menu item uses it.
	 */
	public static HelpEditInfo messageEditInfo = null;
	
    /**
     *  Brings up a dialog that displays a message using a default
     *  icon determined by the <code>messageType</code> parameter.
     *
     * @param parentComponent determines the <code>Frame</code>
     *		in which the dialog is displayed; if null,
     *		or if the <code>parentComponent</code> has no
     *		<code>Frame</code>, a
     *		default <code>Frame</code> is used
     * @param message   the <code>Object</code> to display
     * @param title     the title string for the dialog
     * @param messageType the type of message to be displayed:
     *		<code>ERROR_MESSAGE</code>,
     *		<code>INFORMATION_MESSAGE</code>,
     *		<code>WARNING_MESSAGE</code>,
     *		<code>QUESTION_MESSAGE</code>,
     *		or <code>PLAIN_MESSAGE</code>
     *
     * @exception HeadlessException if GraphicsEnvironment.isHeadless
     * returns true.
     *
     * @see Component#isShowing
    */
    public static void showMessage(Component parentComponent,
                                        Object message,
                                        String title,
                                        int messageType, String name)
			throws HeadlessException {
        // A null icon lets the look and feel choose one from messageType.
        ExtJOptionPane.showMessageWithIcon(parentComponent, message, title, messageType, null, name );
    }

	 public static void showMessageWithIcon(Component parentComponent,
	 		Object message,
	 		String title,
	 		int messageType, Icon icon, String name)
	 throws HeadlessException {
		// An option type of -1 is JOptionPane.DEFAULT_OPTION, so the dialog shows a single OK
		// button; lines wrap at 150 characters.
		ExtJOptionPane.showSizedOptionDialog(parentComponent, message, title, -1, messageType, icon, null, null, 150, name);

	 }

	/**
	 * Shows a message dialog whose message is a BundleString.
	 *
	 * @param parentComponent the parent component for this dialog.
	 * @param messageKey The BundleString of the message.
	 * @param messageFormatArgs If non-null, the arguments for formatting
	 *	the message string.
	 * @param title The title, a String or a BundleString.
	 * @param titleFormatArgs If non-null, the arguments for formatting
	 *	the title string.
	 * @param messageType The severity of the message.
	 * @param icon An icon to be displayed next to the message.
	 * @param name The name of this dialog as used in the options pane.
	 */

	public static void showBundleMessage(
		Component parentComponent,
		BundleString messageKey,
		Object[] messageFormatArgs,
		Object title,
		Object[] titleFormatArgs,
		int messageType,
		Icon icon,
		String name
	)
		throws HeadlessException {
			// Uses this class's own bundle for button labels, but buttonKeys is null, so the
			// default buttons appear and that bundle is never read.
			showFullOptionDialog( parentComponent,  messages, messageKey,
					messageFormatArgs, title, titleFormatArgs,
				 -1, messageType, icon, null, 0, name );

	}

    /**
     *  Brings up a dialog where the number of choices is determined
     *  by the <code>optionType</code> parameter.
     *
     * @param parentComponent determines the <code>Frame</code> in which the
     *			dialog is displayed; if null, or if the
     *			<code>parentComponent</code> has no <code>Frame</code>,
     *			a default <code>Frame</code> is used
     * @param message   the <code>Object</code> to display
     * @param title     the title string for the dialog
     * @param optionType an integer designating the options available on the dialog:
     *			<code>YES_NO_OPTION</code>,
     *			<code>YES_NO_CANCEL_OPTION</code>,
     *			or <code>OK_CANCEL_OPTION</code>
     * @param messageType an integer designating the kind of message this is;
     *			primarily used to determine the icon from the pluggable
     *			Look and Feel:
     *			<code>ERROR_MESSAGE</code>,
     *			<code>INFORMATION_MESSAGE</code>,
     *			<code>WARNING_MESSAGE</code>,
     *			<code>QUESTION_MESSAGE</code>,
     *			or <code>PLAIN_MESSAGE</code>
     *
     *  @return  an integer indicating the option selected by the user,
     *		or CLOSED_OPTION, if the user closed the dialog
     *
     * @exception HeadlessException if GraphicsEnvironment.isHeadless
     * returns true.
     *
     * @see Component#isShowing
     *
     * @see #CLOSED_OPTION
     * @see #YES_OPTION
     * @see #NO_OPTION
     * @see #CANCEL_OPTION
     * @see #OK_OPTION
    */
    static public int showOptionDialog(Component parentComponent,
                                        Object message,
                                        String title, int optionType,
										int messageType, String name)
			throws HeadlessException {
        return showOptionDialogWithIcon(parentComponent, message, title,
										optionType,	messageType, null, name );
	}

	/**
	 *  Brings up a dialog where the number of choices is determined
	 *  by the <code>optionType</code> parameter.
	 *
	 * @param parentComponent determines the <code>Frame</code> in which the
	 *			dialog is displayed; if null, or if the
	 *			<code>parentComponent</code> has no <code>Frame</code>,
	 *			a default <code>Frame</code> is used
	 * @param message   the <code>Object</code> to display
	 * @param title     the title string for the dialog
	 * @param optionType an integer designating the options available on the dialog:
	 *			<code>YES_NO_OPTION</code>,
	 *			<code>YES_NO_CANCEL_OPTION</code>,
	 *			or <code>OK_CANCEL_OPTION</code>
	 * @param messageType an integer designating the kind of message this is;
	 *			primarily used to determine the icon from the pluggable
	 *			Look and Feel:
	 *			<code>ERROR_MESSAGE</code>,
	 *			<code>INFORMATION_MESSAGE</code>,
	 *			<code>WARNING_MESSAGE</code>,
	 *			<code>QUESTION_MESSAGE</code>,
	 *			or <code>PLAIN_MESSAGE</code>
	 * @param icon the icon to display in the dialog
	 *  @return  an integer indicating the option selected by the user,
	 *		or CLOSED_OPTION, if the user closed the dialog
	 *
	 * @exception HeadlessException if GraphicsEnvironment.isHeadless
	 * returns true.
	 *
	 * @see Component#isShowing
	 *
	 * @see #CLOSED_OPTION
	 * @see #YES_OPTION
	 * @see #NO_OPTION
	 * @see #CANCEL_OPTION
	 * @see #OK_OPTION
	*/
	static public int showOptionDialogWithIcon(Component parentComponent,
										Object message,
										String title, int optionType,
										int messageType, Icon icon, String name)
			throws HeadlessException {

		// Wraps the message at 150 characters and uses the look-and-feel buttons, since options
		// and initial value are null.
		return showSizedOptionDialog(parentComponent, message, title,
										optionType,	messageType, icon, null, null,150, name );
	}


	/**
	 *  Brings up a dialog with the specified icon, where the choices
	 *  may be specified directly by the <code>options</code> parameter.
	 *  The dialog is the modal for its parent (normally
	 *  the toplevel frame,
	 *  which makes it modal for the application) and does not return until the user
	 *  has made a selection. The default selection is determined by the
	 *  <code>initialValue</code> parameter.
	 *
	 * @param parentComponent determines the <code>Frame</code> in which the
	 *			dialog is displayed; if null, or if the
	 *			<code>parentComponent</code> has no <code>Frame</code>,
	 *			a default <code>Frame</code> is used
	 * @param message   the <code>Object</code> to display
	 * @param title     the title string for the dialog
	 * @param optionType an integer designating the options available on the dialog:
	 *			<code>YES_NO_OPTION</code>,
	 *			<code>YES_NO_CANCEL_OPTION</code>,
	 *			or <code>OK_CANCEL_OPTION</code>
	 * @param messageType an integer designating the kind of message this is;
	 *			primarily used to determine the icon from the pluggable
	 *			Look and Feel:
	 *			<code>ERROR_MESSAGE</code>,
	 *			<code>INFORMATION_MESSAGE</code>,
	 *			<code>WARNING_MESSAGE</code>,
	 *			<code>QUESTION_MESSAGE</code>,
	 *			or <code>PLAIN_MESSAGE</code>
	 * @param icon the icon to display in the dialog
	 * @param options an array of objects indicating the possible choices
	 *			the user can make; if the objects are components, they
	 *			are rendered properly; non-<code>String</code>
	 *			objects are
	 *			rendered using their <code>toString</code> methods
	 * @param initialValue the object that represents the default selection
	 *			for the dialog; only meaningful if <code>options</code>
	 *		is used; can be null
	 *  @return  an integer indicating the option chosen by the user,
	 *		or CLOSED_OPTION if the user closed the dialog
	 * @exception HeadlessException if GraphicsEnvironment.isHeadless
	 * returns true.
	 *
	 * @see Component#isShowing
	 *
	 * @see #CLOSED_OPTION
	 * @see #YES_OPTION
	 * @see #NO_OPTION
	 * @see #CANCEL_OPTION
	 * @see #OK_OPTION
	*/
	static public int showOptionDialogWithChoices(Component parentComponent,
				Object message,
				String title, int optionType, int messageType, Icon icon,
				Object[] options, Object initialValue, String name )
 		throws HeadlessException {
    	// Wraps the message at 150 characters, as the other unsized helpers do.
    	return ExtJOptionPane.showSizedOptionDialog(parentComponent, message, title,
							optionType, messageType,
							icon, options, initialValue, 150, name);

    }

	/**
	 * Shows an option dialog whose message, title and button labels are
	 * looked up in the given ResourceBundle.
	 */
	public static int showBundleOptionDialog(
		Component parentComponent,
		ResourceBundle bundle,
		String messageKey,
		String titleKey,
		int optionType,
		int messageType,
		Icon icon,
		String[] buttonKeys,
		int initialIndex
	)
		throws HeadlessException {
		// A null name leaves the dialog unnamed.
		return showBundleOptionDialogWithHelp(parentComponent, bundle, messageKey, titleKey,
			optionType, messageType, icon, buttonKeys, initialIndex, null);
	}


	public static int showBundleOptionDialogWithHelp(
		Component parentComponent,
		ResourceBundle bundle,
		String messageKey,
		String titleKey,
		int optionType,
		int messageType,
		Icon icon,
		String[] buttonKeys,
		int initialIndex,
		String name
	)
		throws HeadlessException {
			// Passes null format arguments, so the message text is used exactly as found in the
			// bundle.
			return showBundleFormattedOptionDialog( parentComponent,  bundle, messageKey,
					null, titleKey, optionType, messageType, icon, buttonKeys, initialIndex, name );
	}

	/**
	 * Shows a message dialog, using a specified ResourceBundle to
	 * localize the message and title strings.
	 *
	 * @param parentComponent the parent component for this dialog.
	 * @param bundle The ResourceBundle to use for localizing strings.
	 * @param messageKey The key for localizing the message string.
	 * @param messageFormatArgs If non-null, the arguments for formatting
	 *	the message string.
	 * @param titleKey The key for localizing the title string.
	 * @param optionType The set of buttons to be displayed in the dialog.
	 * @param messageType The severity of the message.
	 * @param icon An icon to be displayed next to the message.
	 * @param buttonKeys The keys for localizing the button labels, or
	 *	null if the default button text is to be used.
	 * @param initialIndex The index into the buttons array (or default
	 * 	button list) which specifies the default button to be pressed
	 * 	if a user just hits enter.
	 * @param name The name of this dialog as used in the options pane.
	 */
	public static int showBundleFormattedOptionDialog(
		Component parentComponent,
		ResourceBundle bundle,
		String messageKey,
		Object[] messageFormatArgs,
		String titleKey,
		int optionType,
		int messageType,
		Icon icon,
		String[] buttonKeys,
		int initialIndex,
		String name
	)
		throws HeadlessException {
		// The title becomes a BundleString here, so it is always editable in help-edit mode.
		return showFullOptionDialog( parentComponent,  bundle, new BundleString(bundle, messageKey),
						messageFormatArgs, new BundleString(bundle, titleKey), null, optionType, messageType,
					icon, buttonKeys, initialIndex, name );
	}

	/**
	 * Same as showBundleFormattedOptionDialog but with a null name, so the dialog's name is never
	 * set.
	 */
	public static int showBundleFormattedOptionDialogNoHelp(
		Component parentComponent,
		ResourceBundle bundle,
		String messageKey,
		Object[] messageFormatArgs,
		String titleKey,
		int optionType,
		int messageType,
		Icon icon,
		String[] buttonKeys,
		int initialIndex
	)
		throws HeadlessException {
		return showFullOptionDialog( parentComponent,  bundle, new BundleString(bundle, messageKey),
						messageFormatArgs, new BundleString(bundle, titleKey), null, optionType, messageType,
					icon, buttonKeys, initialIndex, null );
	}
	/**
	 * Uses the look-and-feel buttons and passes no bundle; that is fine because the bundle is only
	 * read for buttonKeys.
	 */
	public static int showBundleStringOptionDialog(
		Component parentComponent,
		BundleString messageKey,
		Object[] messageFormatArgs,
		Object titleString,
		int optionType,
		int messageType,
		String name
	)
		throws HeadlessException {
		return showFullOptionDialog( parentComponent,  null, messageKey, messageFormatArgs, titleString, null, optionType, messageType,
					null, null, -1, name );
	}

	/**
	 * Like showBundleStringOptionDialog, but it also formats the BundleString title with
	 * titleFormatArgs.
	 */
	public static int showBundleStringPairOptionDialog(
			Component parentComponent,
			BundleString messageKey,
			Object[] messageFormatArgs,
			BundleString titleString,
			Object[] titleFormatArgs,
			int optionType,
			int messageType,
			String name
		)
			throws HeadlessException {
		return showFullOptionDialog( parentComponent,  null, messageKey, messageFormatArgs, titleString,
				titleFormatArgs, optionType, messageType,
					null, null, -1, name );
		}

	/**
	 * Shows an option dialog whose message is a BundleString.
	 *
	 * @param parentComponent the parent component for this dialog.
	 * @param bundle The ResourceBundle to use for localizing the button labels.
	 * @param messageKey The BundleString of the message.
	 * @param messageFormatArgs If non-null, the arguments for formatting
	 *	the message string.
	 * @param title The title, a String or a BundleString.
	 * @param titleFormatArgs If non-null, the arguments for formatting
	 *	the title string.
	 * @param optionType The set of buttons to be displayed in the dialog.
	 * @param messageType The severity of the message.
	 * @param icon An icon to be displayed next to the message.
	 * @param buttonKeys The keys for localizing the button labels, or
	 *	null if the default button text is to be used.
	 * @param initialIndex The index into the buttons array
	 * 	which specifies the default button to be pressed
	 * 	if a user just hits enter.
	 * @param name The name of this dialog as used in the options pane.
	 */
	public static int showFullOptionDialog(
		Component parentComponent,
		ResourceBundle bundle,
		BundleString messageKey,
		Object[] messageFormatArgs,
		Object title,			// String or BundleString
		Object[] titleFormatArgs,
		int optionType,
		int messageType,
		Icon icon,
		String[] buttonKeys,
		int initialIndex,
		String name
	)
		throws HeadlessException {

        // Builds the pane from BundleStrings, optionally formatting the message and title, and
        // returns the index into buttonKeys, the Integer value of a default button, or
        // CLOSED_OPTION.
        String msg;
        String titleText;
		ExtJOptionPane pane;
        Object options[] = null;
        Object defaultChoice = null;
        int maxCharactersPerLineCount = 150;
		
		// the message is always editable, the title only when it is a BundleString
		titleEditInfo = new HelpEditInfo(messageKey, messageFormatArgs, null);
		// If the title is a plain String, messageEditInfo is not reset, so it keeps the title info
		// from an earlier dialog.
		if (title instanceof BundleString) {
			messageEditInfo = new HelpEditInfo((BundleString) title, titleFormatArgs, null);
		}
		
        // Choose appropriate default options
        if (buttonKeys != null) {
	        // One ExtJButton per key, labelled from the bundle; the array index becomes the value
	        // returned on selection.
	        options = new Object[buttonKeys.length];
	        for (int i = 0; i < buttonKeys.length; i++) {
	        	ExtJButton button = new ExtJButton(bundle, buttonKeys[i]);
	        	button.setActionCommand(Integer.toString(i));
	        	options[i] = button;
	        	button.addActionListener(
		        	new java.awt.event.ActionListener() {
		        		public void actionPerformed(java.awt.event.ActionEvent e) {
		                			e.getActionCommand();
		        			e.getID();
		                	ExtJButton button = (ExtJButton)e.getSource();
		            			// Setting the pane's value closes the dialog; that value is the
		            			// button object, which is matched back to its index below.
		            			currentPane.setValue(button);
		        		};
		        	}
		       	);
	        }
	        // initialIndex must be a valid index into buttonKeys when buttonKeys is set, otherwise
	        // this throws ArrayIndexOutOfBoundsException.
	        defaultChoice = options[initialIndex];
        }


        // build pane data
			if (titleFormatArgs != null && title instanceof BundleString) {
				// The title is formatted only when it is a BundleString; a plain String title with
				// arguments is used unformatted.
				titleText = MessageFormat.format(title.toString(), titleFormatArgs);
			} else {
				if (title instanceof BundleString) {
					titleText = title.toString();
				} else {
					// A title that is neither a String nor a BundleString fails this cast with
					// ClassCastException.
					titleText = (String)title;
				}
			}

        if (messageFormatArgs != null) {
			msg = MessageFormat.format(messageKey.toString(), messageFormatArgs);
        } else {
			msg = messageKey.toString();
        }

		

        pane = new ExtJOptionPane( msg,
                                             messageType,
                                             optionType,
                                             icon,
                                             options,
                                             defaultChoice, maxCharactersPerLineCount);

		// The edit menu's action listeners read currentPane, so it must be set before the dialog
		// is shown.
		currentPane = pane;

		if (Util.isHelpEditAllowed() && Util.isHelpEditMode()) {
			boolean editMessage = true;
			boolean editTitle = title instanceof BundleString;
			addEditMenu(pane, editMessage, editTitle);
		}

        pane.setInitialValue(defaultChoice);

        // getRootFrame is used only to borrow an orientation; createDialog still receives the
        // original, possibly null, parent.
        Component parentFrame = (parentComponent == null) ? getRootFrame() : parentComponent;
        pane.setComponentOrientation(parentFrame.getComponentOrientation());

		final String frameTitleAsString = titleText;

        JDialog dialog = pane.createDialog(parentComponent, frameTitleAsString);
        // A null or empty name leaves the dialog's default name in place.
        if (name != null && name.length() > 0) dialog.setName( name );
		pane.selectInitialValue();
		// show() blocks until the modal dialog closes.
		dialog.show();
		dialog.dispose();
		// The value is null, or UNINITIALIZED_VALUE, when the dialog is closed without a choice;
		// UNINITIALIZED_VALUE is not null and matches no button, so it also ends as CLOSED_OPTION.
		Object choice = pane.getValue();
		if (choice == null)
		    return CLOSED_OPTION;
		if ( options == null ) {
		    if (choice instanceof Integer)
		        return ((Integer)choice).intValue();
		    return CLOSED_OPTION;
		}
		int i, n=options.length;
                for (i = 0; i < n; i++)
		{
		    // The buttons do not override equals, so the match is by identity against the button
		    // stored in setValue.
		    if (options[i].equals(choice))
				return i;
			}
		return CLOSED_OPTION;
	}

	/**
	 * Shows a resizable dialog whose message wraps at maxCharactersPerLineCount, with a value of 0
	 * or less falling back to 150. Despite its name, buttonKeys is the initial value.
	 */
	public static int showSizedOptionDialog(
			Component parentComponent,
			Object message,
			String title,
			int optionType,
			int messageType,
			Icon icon,
			Object[] buttonChoices,
			Object buttonKeys,
			int maxCharactersPerLineCount,
			String name
		)
			throws HeadlessException {

			ExtJOptionPane pane;

			if (message instanceof BundleString) {
				// Only a BundleString message is editable; other messages install no edit menu and
				// leave the edit info from the previous dialog.
				titleEditInfo = new HelpEditInfo((BundleString) message, null, null);
				pane = new ExtJOptionPane( ((BundleString) message).toString(),
						messageType,
						optionType,
						icon,
						buttonChoices,
						buttonKeys, maxCharactersPerLineCount);
				currentPane = pane;
				if (Util.isHelpEditAllowed() && Util.isHelpEditMode()) {
					boolean editMessage = true;
					boolean editTitle = false;
					addEditMenu(pane, editMessage, editTitle);
				}					
			} else {
				pane = new ExtJOptionPane( message,
					                                   messageType,
					                                   optionType,
					                                   icon,
					                                   buttonChoices,
					                                   buttonKeys, maxCharactersPerLineCount);
			}

	        pane.setInitialValue(buttonKeys);

	        Component parentFrame = (parentComponent == null) ? getRootFrame() : parentComponent;
	        pane.setComponentOrientation(parentFrame.getComponentOrientation());

	        JDialog dialog = pane.createDialog(parentComponent, title);

	        // Unlike showFullOptionDialog, this sets the name even when it is null.
	        dialog.setName(name);
	        dialog.setResizable(true);
			pane.selectInitialValue();
            // pack() runs after the dialog is made resizable, so the dialog first opens at its
            // preferred size.
            dialog.pack();
			dialog.show();
			dialog.dispose();
			Object choice = pane.getValue();
			if (choice == null)
			    return CLOSED_OPTION;
			if ( buttonChoices == null ) {
				if (choice instanceof Integer)
				    return ((Integer)choice).intValue();
				return CLOSED_OPTION;
			}
			int i, length = buttonChoices.length;
			for (i = 0; i < length; i++)
					if (buttonChoices[i].equals(choice))
				return i;
			return CLOSED_OPTION;
		}


	/**
	 * Adds a right-click (BUTTON3) popup on the pane with menu items for editing the title and/or
	 * the message. The mode check is repeated here, so calling this outside help-edit mode does
	 * nothing.
	 */
	private static void addEditMenu(ExtJOptionPane pane, final boolean editMessage, final boolean editTitle) {
		if (Util.isHelpEditAllowed() && Util.isHelpEditMode()) {
			pane.addMouseListener(
				new MouseAdapter() {
					public void mouseClicked(MouseEvent e) { }
					public void mousePressed(MouseEvent e) { 
						if (e.getButton() == MouseEvent.BUTTON3) {
							showMenu(e);
						}
					}
					public void showMenu(MouseEvent e) {
						JPopupMenu fieldPopup = new JPopupMenu("Popup");
						if (editTitle) {
							JMenuItem editTaskItem = new JMenuItem("Edit Dlg Title");
							fieldPopup.add(editTaskItem);
							editTaskItem.addActionListener(
								new ActionListener() {
									public void actionPerformed(ActionEvent e) {
										if (e.getActionCommand().equals("Edit Dlg Title")) {
											// false: the edited text is written into the dialog's
											// window title.
											editHelpText(messageEditInfo, false);
										}
									}
								}
							);	
						}
						if (editMessage) {
							JMenuItem editMsgItem = new JMenuItem("Edit Dlg Msg");
							fieldPopup.add(editMsgItem);
							editMsgItem.addActionListener(
								new ActionListener() {
									public void actionPerformed(ActionEvent e) {
										if (e.getActionCommand().equals("Edit Dlg Msg")) {
											// true: the edited text replaces the pane's message
											// and the dialog is re-laid out.
											editHelpText(titleEditInfo, true);
										}
									}
								}
							);	
						}
						fieldPopup.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			);
		}
	}
	
	/**
	 * Opens the help-text editor for editInfo and applies the accepted text to currentPane. When
	 * removeTitleMnemonic is true the text becomes the message, otherwise the enclosing JDialog's
	 * title.
	 */
	public static void editHelpText(HelpEditInfo editInfo, boolean removeTitleMnemonic) {

		if (editInfo != null) {
		
			String gotBundleName = editInfo.getBundleName();
			String gotKey = editInfo.getHelpParam();
			String gotText = editInfo.getHelpAlt();
	
			String gotToolTip = null;
			String gotTitle = null;
			
			// Without a bundle name there is nothing to save the edit to, so the user is told and
			// nothing is opened.
			if (gotBundleName == null) {
				MessageDialog.showMessage("Dialog " + currentPane.getName() + " does not have bundle setup to process title edits.");
				return;
			}
			ComponentHelpEditDialog htd = new ComponentHelpEditDialog( Client.getMainFrame(), editInfo, gotBundleName, gotKey, gotText, gotTitle, gotToolTip);
			
			boolean error = htd.getFieldData();
			// if user error or cancel, get out of here.
			if (error) {
				return;
			}
			htd.show();
	
			// if user canceled, get out of here.
			if (htd.getResult() != 1 || htd.isChanged() == false) {
				return;
			}
			
			String userText = htd.getTextValue();
			htd.getTooltipValue();
			Map changeMap = new HashMap();
			
			if (gotKey != null)
				changeMap.put(gotKey, userText);
			if (gotKey != null) {
				editInfo.setHelpText(userText);
				String updatedTitle = editInfo.getFormattedText();
				
				if (removeTitleMnemonic) {
					currentPane.setMessage(updatedTitle);
					currentPane.revalidate();
					Container parentPanel = currentPane.getParent();
					// Walks up the parent chain to the enclosing JDialog and repacks it so the
					// dialog resizes to fit the new message.
					while (parentPanel != null) {
						if (parentPanel instanceof JDialog) {
							((JDialog)parentPanel).pack();
							((JDialog)parentPanel).repaint();
							return;				
						}
						parentPanel = parentPanel.getParent();
					}
				} else {
					Container parent = currentPane.getParent();
					parent = currentPane.getParent();
					while (parent != null) {
						if (parent instanceof JDialog) {
							((JDialog)parent).setTitle(updatedTitle);
							break;				
						}
						parent = parent.getParent();
					}		
				}
			}
		} else {
			MessageDialog.showMessage("Dialog " + currentPane.getName() + " does not have bundle setup to process title edits.");
		}
		
	}
	
	public static Object showBundleInputDialog(Component pane,
                                        ResourceBundle bundle,
                                        String messageKey,
									 	 Object[] msgArgs,
                                        int messageType,
                                        Icon icon, Object[] selectionValues, Object initialSelectionValue ) {
	    // The title is the "PSNext" entry from this class's bundle, used as a plain String, so the
	    // title is not editable.
	    return showBundleInputDialogFull(pane, bundle, messageKey, msgArgs, messages.getString("PSNext"),
                null, messageType, icon, selectionValues, initialSelectionValue);
	}

	    /**
	     * Prompts the user for input in a blocking dialog. The prompt is
	     * looked up in <code>bundle</code> under <code>messageKey</code>;
	     * the user can choose from <code>selectionValues</code>, where
	     * <code>null</code> lets the user type whatever they wish.
	     *
	     * @param parentComponent
	     *			determines the <code>Frame</code>
	     *			in which the dialog is displayed; if
	     *			<code>null</code>, a default <code>Frame</code> is used
	     * @param bundle the bundle holding the prompt
	     * @param messageKey the key of the prompt
	     * @param msgArgs if non-null, the arguments for formatting the prompt
	     * @param message the dialog title, a String or a BundleString
	     * @param messageArgs if non-null, the arguments for formatting a
	     *			BundleString title
	     * @param messageType the type of message that is to be displayed:
	     *		<code>ERROR_MESSAGE</code>,
	     *		<code>INFORMATION_MESSAGE</code>,
	     *		<code>WARNING_MESSAGE</code>,
	     *		<code>QUESTION_MESSAGE</code>,
	     *		or <code>PLAIN_MESSAGE</code>
	     * @param icon the <code>Icon</code> image to display
	     * @param selectionValues an array of <code>Object</code>s that
	     *			gives the possible selections
	     * @param initialSelectionValue the value used to initialize the input
	     *                      field
	     * @return user's input, or <code>null</code> meaning the user
	     *			canceled the input
	     * @exception HeadlessException if GraphicsEnvironment.isHeadless
	     * returns true.
	     * @see Component#isShowing
	     */
	    static public Object showBundleInputDialogFull(Component parentComponent,
	                                        ResourceBundle bundle,
	                                        String messageKey,
									 	 	Object[] msgArgs,
									 	 	Object message, Object[] messageArgs,
	                                        int messageType,
	                                        Icon icon, Object[] selectionValues,
	                                        Object initialSelectionValue)
			throws HeadlessException {

			// the prompt is always editable, the title only when it is a BundleString
			titleEditInfo = new HelpEditInfo(bundle, messageKey, msgArgs, null);
			// Cleared first, so a plain-String title cannot pick up title edit info left by an
			// earlier dialog.
			messageEditInfo = null;
			if (message instanceof BundleString) {
				messageEditInfo = new HelpEditInfo((BundleString) message, messageArgs, null);
			}
		// build pane data
		String msg;
				// Despite its name, msg is the dialog title; the prompt shown in the pane is
				// msgText.
				if (messageArgs != null && message instanceof BundleString) {
					msg = MessageFormat.format(message.toString(), messageArgs);
				} else {
					if (message instanceof BundleString) {
						msg = message.toString();
					} else {
						msg = (String)message;
					}
				}

		    String msgText;
		    if (msgArgs != null) {
				// bundle must not be null here; the prompt is always read from it under
				// messageKey.
				msgText = MessageFormat.format(bundle.getString(messageKey), msgArgs);
		    } else {
				msgText = bundle.getString(messageKey);
		    }

			ExtJOptionPane pane = new ExtJOptionPane( msgText,
	                                                messageType,
	                                                OK_CANCEL_OPTION,
	                                                icon,
	                                                null,
	                                                null, 150);

			currentPane = pane;
			if (Util.isHelpEditAllowed() && Util.isHelpEditMode()) {
				boolean editMessage = true;
				boolean editTitle = false;
				if (message instanceof BundleString) {
					editTitle = true;
				}
				addEditMenu(pane, editMessage, editTitle);
			}
	        // Turns the pane into an input pane: a text field, or a combo or list when
	        // selectionValues is non-null.
	        pane.setWantsInput(true);
	        pane.setSelectionValues(selectionValues);
	        pane.setInitialSelectionValue(initialSelectionValue);

	        Component parentFrame = (parentComponent == null) ? getRootFrame() : parentComponent;
	        pane.setComponentOrientation(parentFrame.getComponentOrientation());
	        pane.setMessageType(messageType);
	        JDialog dialog = pane.createDialog(parentComponent, msg);
			pane.selectInitialValue();
	        dialog.show();
	        dialog.dispose();

	        Object value = pane.getInputValue();

	        // UNINITIALIZED_VALUE means the user cancelled or closed the dialog, which is reported
	        // as null.
	        if (value == UNINITIALIZED_VALUE) {
	            return null;
			}
			return value;
	    }

	public ExtJOptionPane( Object message,
                                         int messageType,
                                         int optionType,
                                         Icon icon,
                                         Object[] options,
                                         Object initialValue, int maxCharactersPerLineCount) {
		super( message,
                 messageType,
                 optionType,
                 icon,
                 options,
                 initialValue);
		// A value of 0 or less keeps the previous limit, Integer.MAX_VALUE, so the message does
		// not wrap.
		if (maxCharactersPerLineCount > 0) {
			this.maxCharsPerLine = maxCharactersPerLineCount;
		}
	}
	 @Override
	 public int getMaxCharactersPerLineCount() {
	        // Fallback of 150 only for a non-positive field value, which the constructor never
	        // stores.
	        return ( maxCharsPerLine > 0) ? maxCharsPerLine : 150;
	    }
}
