/*
 * Shows the program's message and confirm dialogs. Most public overloads only fill in defaults and
 * funnel into a few core methods: the "PSNext" title from this class's bundle, the main frame or
 * null as parent, the option type, the message type and the help key. Confirm requests reach
 * ExtJOptionPane through three guarded showConfirm methods; the exception is showPromptedConfirm,
 * which may use YesNoAllCancelChooser or answer straight from its Prompt. Message requests end in
 * showMessageImpl. That method logs through Log when Util.isGuiAvailable is false. Otherwise it
 * shows through ErrorProcessing, but only while the current StaticContainer's errorCount is zero
 * or less. suppressDialogs and resumeDialogs move that counter and must be called in balanced
 * pairs.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.framework.StaticContainer;

import java.awt.Component;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * Shows message and confirm dialogs. Dialogs can be suppressed, and messages
 * are logged instead when no user interface is available.
 */

public class MessageDialog {

	/**
	 * Loaded through ExtResourceBundle for base name util.MessageDialog. Its "PSNext" entry is the
	 * default title of most dialogs here, and ResourceBundle.getString throws
	 * MissingResourceException if that key is absent. The field is public and not final, so
	 * assigning another bundle changes the default title for later calls. It does not change the
	 * messages alias, which copied the reference once during class initialisation.
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle
			.forBaseName("util.MessageDialog");

	/** The bundle of this class under the name some callers read it by. */
	public static ResourceBundle messages = resourceBundle;

	/**
	 * Used only by logMessage, which receives every message that arrives while no GUI is
	 * available.
	 */
	private static Log log = Log.getLoggerFor(MessageDialog.class);

	public static void reset() {
	}

	/**
	 * Adds one level to the current StaticContainer's errorCount. The showMessageImpl methods show
	 * nothing while that count is above zero, so each call must be matched by one resumeDialogs.
	 * Example: two suppress calls and one resume leave the count at 1, and messages are still
	 * dropped rather than logged. The confirm methods here test Util.areDialogsAllowed instead and
	 * do not read this counter.
	 */
	public static void suppressDialogs() {
		StaticContainer.getCurrentContainer().errorCount++;
	}

	/**
	 * Removes one level. A count below zero still lets dialogs show, so with the count at -1 a
	 * single suppressDialogs brings it only to 0 and dialogs keep showing.
	 */
	public static void resumeDialogs() {
		StaticContainer.getCurrentContainer().errorCount--;
	}

	/**
	 * Stored in the current container's verbose field. The message paths read it afresh for each
	 * dialog and pass it to ErrorProcessing; none of the confirm methods here read it.
	 */
	public static void setAutoAnswer(boolean auto) {
		StaticContainer.getCurrentContainer().verbose = auto;
	}

	/**
	 * Shows a confirm dialog. Returns zero without showing anything when
	 * dialogs are not allowed.
	 */

	public static int showConfirm(Component parent, Object message,
			String title, int args, int whichButton, String helpKey) {

		// Checked before any dialog is built. If Verify.check returns, the 0 handed back equals
		// JOptionPane.YES_OPTION and OK_OPTION, so a caller that tests for an affirmative answer
		// takes that branch.
		if (!Util.areDialogsAllowed()) {
			Verify.check(false,
					"Attempt to show confirm dialog while dialogs are suppressed.");
			return 0;
		}

		// Every caller in this class passes a JOptionPane option type (YES_NO_OPTION,
		// YES_NO_CANCEL_OPTION, OK_CANCEL_OPTION) in args and a message type (QUESTION_MESSAGE,
		// WARNING_MESSAGE) in whichButton. The message object goes through unchanged.
		return ExtJOptionPane.showOptionDialog(parent, message, title, args,
				whichButton, helpKey);
	}

	public static int showConfirm(Component parent, BundleString message,
			String title, int args, int whichButton, String helpKey) {
		// Forwards with null message arguments to the BundleString overload below, which accepts
		// the String title as an Object title.
		return showConfirm(parent, message, null, title, args, whichButton,
				helpKey);
	}

	public static int showConfirm(Component parent, BundleString message,
			Object[] messageArgs, Object title, int args, int whichButton,
			String helpKey) {
		// Same guard and same 0 result as the Object overload above.
		if (!Util.areDialogsAllowed()) {
			Verify.check(false,
					"Attempt to show confirm dialog while dialogs are suppressed.");
			return 0;
		}

		// messageArgs may be null when the bundle message has no placeholders. The title is
		// whatever the caller passed, either a plain String or a BundleString, and both go to
		// ExtJOptionPane unchanged.
		return ExtJOptionPane.showBundleStringOptionDialog(parent, message,
				messageArgs, title, args, whichButton, helpKey);
	}

	/**
	 * Most general confirm form: message and title are both bundle strings, each with its own
	 * argument array. This lets a title pattern be filled independently of the message, and many
	 * bundle-based overloads end here.
	 */
	public static int showConfirm(Component parent, BundleString message,
			Object[] messageArgs, BundleString title, Object[] titleArgs,
			int args, int whichButton, String helpKey) {
		if (!Util.areDialogsAllowed()) {
			Verify.check(false,
					"Attempt to show confirm dialog while dialogs are suppressed.");
			return 0;
		}

		return ExtJOptionPane.showBundleStringPairOptionDialog(parent, message,
				messageArgs, title, titleArgs, args, whichButton, helpKey);
	}

	/**
	 * Defaults to YES_NO_OPTION with QUESTION_MESSAGE, and hands the help key through unchanged.
	 */
	public static int showConfirm(Component parent, String message,
			String title, String helpKey) {
		return showConfirm(parent, message, title,
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				helpKey);
	}

	/**
	 * Both message and title are looked up as keys in rb. The last argument, named key, is the
	 * help key, not a bundle key.
	 */
	public static int showConfirm(Component parent, ResourceBundle rb,
			String message, String title, String key) {
		return showConfirm(parent, new BundleString(rb, message), null,
				new BundleString(rb, title), null,
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				key);
	}

	public static int showConfirm(Component parent, String message, String title) {
		return showConfirm(parent, message, title,
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				null);
	}

	/**
	 * Uses Util.getMainFrame() as parent and resolves to the BundleString pair overload, so the
	 * message takes no arguments.
	 */
	public static int showConfirm(ResourceBundle resource, String message,
			String title) {
		return showConfirm(Util.getMainFrame(), new BundleString(resource, message),
				new BundleString(resource, title));
	}

	public static int showConfirm(Component parent, ResourceBundle resource,
			String message, String title) {
		return showConfirm(parent, new BundleString(resource, message),
				new BundleString(resource, title));
	}

	/**
	 * Only the message comes from resource. The title text is read at once from this class's
	 * bundle under "PSNext", and the call resolves to the BundleString/String overload.
	 */
	public static int showConfirm(Component parent, ResourceBundle resource,
			String message) {
		return showConfirm(parent, new BundleString(resource, message),
				resourceBundle.getString("PSNext"),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				null);

	}

	/**
	 * The BundleString title goes into the Object title slot of the seven-argument overload rather
	 * than the pair form, so it is passed without title arguments.
	 */
	public static int showConfirm(Component parent, BundleString message,
			BundleString title) {
		return showConfirm(parent, message, null, title,
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				null);
	}

	public static int showConfirm(Component parent, String message) {
		return showConfirm(parent, message,
				resourceBundle.getString("PSNext"));

	}

	/**
	 * key names the message in resource and args fill its placeholders; the title is the fixed
	 * "PSNext" text.
	 */
	public static int showConfirm(Component parent, ResourceBundle resource,
			String key, Object[] args) {
		return showConfirm(parent, resource, key, args,
				resourceBundle.getString("PSNext"));

	}

	public static int showConfirm(ResourceBundle resource, String key,
			Object[] args) {
		return showConfirm(Util.getMainFrame(), resource, key, args,
				resourceBundle.getString("PSNext"));

	}

	/**
	 * Here the title is plain text and is not looked up in resource.
	 */
	public static int showConfirm(Component parent, ResourceBundle resource,
			String message, Object[] args, String title) {
		return showConfirm(parent, new BundleString(resource, message), args,
				title, JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null);
	}

	public static int showConfirm(Component parent, BundleString message,
			Object[] args, BundleString title) {
		return showConfirm(parent, message, args, title,
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				null);
	}

	/**
	 * Here the title is a key of resource, unlike the five-argument overload that takes a
	 * Component first, which uses its title as plain text.
	 */
	public static int showConfirm(ResourceBundle resource, String message,
			Object[] args, String title) {
		return showConfirm(Util.getMainFrame(), new BundleString(resource, message), args,
				new BundleString(resource, title),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				null);
	}

	/**
	 * Despite the Alert name this uses QUESTION_MESSAGE with a null parent, and the third argument
	 * is the help key.
	 */
	public static int showAlertConfirm(ResourceBundle resource, String message,
			String key) {
		return showConfirm(null, new BundleString(resource, message),
				resourceBundle.getString("PSNext"),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				key);
	}

	public static int showAlertConfirm(Component parent,
			ResourceBundle resource, String message, String key) {
		return showConfirm(parent, new BundleString(resource, message),
				resourceBundle.getString("PSNext"),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				key);
	}

	public static int showConfirm(String message, String title) {
		return showConfirm(Util.getMainFrame(), message, title);
	}

	/**
	 * The title is the empty string rather than the "PSNext" default.
	 */
	public static int showConfirm(ResourceBundle resource, String message) {
		return showConfirm(Util.getMainFrame(), new BundleString(resource, message), "",
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				null);
	}

	public static int showConfirm(BundleString message, BundleString title) {
		return showConfirm(Util.getMainFrame(), message, title);
	}

	public static int showConfirm(String message, String title, String key) {
		return showConfirm(Util.getMainFrame(), message, title, key);
	}

	/**
	 * Delegates with null args to the five-argument form, so message and title are both keys of
	 * resource.
	 */
	public static int showConfirm(ResourceBundle resource, String message,
			String title, String key) {
		return showConfirm(resource, message, null, title, key);
	}

	public static int showConfirm(ResourceBundle resource, String message,
			Object[] args, String title, String key) {
		return showConfirm(Util.getMainFrame(), new BundleString(resource, message), args,
				new BundleString(resource, title),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				key);
	}

	public static int showAlertConfirm(ResourceBundle resource, String message,
			Object[] args, String key) {
		return showConfirm(Util.getMainFrame(), new BundleString(resource, message), args,
				resourceBundle.getString("PSNext"),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				key);
	}

	/**
	 * Chains through showConfirm(String, String) and then the Component overload, ending as a
	 * Yes/No question over the main frame titled "PSNext".
	 */
	public static int showConfirm(String message) {
		return showConfirm(message, resourceBundle.getString("PSNext"));
	}

	public static int showAlertConfirm(ResourceBundle resource, String message) {
		return showConfirm(Util.getMainFrame(), new BundleString(resource, message), null,
				resourceBundle.getString("PSNext"),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				null);
	}

	/**
	 * Calls showConfirm(String, String, String) with "PSNext" in its title slot and this method's
	 * title in its help-key slot. The dialog is therefore titled "PSNext", and the title argument
	 * becomes the help key.
	 */
	public static int showAlertConfirm(String message, String title) {
		return showConfirm(message, resourceBundle.getString("PSNext"), title);
	}

	/**
	 * Same as showConfirm(Component, String, String, String) except for WARNING_MESSAGE.
	 */
	public static int showAlertConfirm(Component parent, String message,
			String title, String helpKey) {
		return showConfirm(parent, message, title,
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
				helpKey);
	}

	/**
	 * Message and title are both keys of resource with separate argument arrays. This form uses
	 * WARNING_MESSAGE although it is named showConfirm.
	 */
	public static int showConfirm(Component parent, ResourceBundle resource,
			String message, Object[] args, String title, Object[] titleArgs,
			String helpKey) {
		return showConfirm(parent, new BundleString(resource, message), args,
				new BundleString(resource, title), titleArgs,
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
				helpKey);
	}

	public static int showAlertConfirm(Component parent,
			ResourceBundle resource, String message, String title, String key) {
		return showConfirm(parent, new BundleString(resource, message), null,
				new BundleString(resource, title), null,
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, key);
	}

	/**
	 * This form asks Yes/No with the warning icon. showYesNoConfirm(Component, String, String), by
	 * contrast, adds a Cancel button, so callers must check which option type the chosen overload
	 * uses before reading the result.
	 */
	public static int showYesNoConfirm(Component parent,
			ResourceBundle resource, String message, String title) {
		return showConfirm(parent, new BundleString(resource, message), null,
				new BundleString(resource, title), null,
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null);
	}

	public static int showAlertConfirm(Component parent, String message,
			String title) {
		return showConfirm(parent, message, title,
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null);
	}

	/**
	 * Offers Yes, No and Cancel with the question icon, and key is the help key.
	 */
	public static int showYesNoConfirm(Component parent, String message,
			String title, String key) {
		return showConfirm(parent, message, title, JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, key);
	}

	public static int showYesNoConfirm(Component parent, String message,
			String title) {
		return showConfirm(parent, message, title, JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, null);
	}

	public static int showYesNoConfirm(String message, String title) {
		return showYesNoConfirm(Util.getMainFrame(), message, title);
	}

	/**
	 * Routes to showYesNoConfirm, so this alert form shows Yes/No/Cancel with the question icon
	 * and the title given.
	 */
	public static int showAlertConfirm(String message, String title, String key) {
		return showYesNoConfirm(Util.getMainFrame(), message, title, key);
	}

	public static int showAlertConfirm(String message) {
		return showYesNoConfirm(message, resourceBundle.getString("PSNext"));
	}

	/**
	 * The state-0 path of showPromptedConfirm: Yes/No/Cancel over the main frame with the "PSNext"
	 * title. key is the help key, not a bundle key.
	 */
	public static int showConfirm(BundleString message, Object[] args,
			String key) {
		return showConfirm(Util.getMainFrame(), message, args,
				resourceBundle.getString("PSNext"),
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, key);
	}

	public static int showYesNoConfirm(ResourceBundle resource, String message,
			Object[] args, String key) {
		return showConfirm(Util.getMainFrame(), new BundleString(resource, message), args,
				resourceBundle.getString("PSNext"), JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, key);
	}

	/**
	 * The fourth argument is the title's key in resource, and the fifth is the help key.
	 */
	public static int showAlertConfirm(ResourceBundle resource, String message,
			Object[] args, String key, String key1) {
		return showConfirm(Util.getMainFrame(), new BundleString(resource, message), args,
				new BundleString(resource, key),
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, key1);
	}

	public static int showYesNoConfirm(Component parent,
			ResourceBundle resource, String message, String title, String key) {
		return showConfirm(parent, new BundleString(resource, message), null,
				new BundleString(resource, title), null, JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, key);

	}

	/**
	 * The message is a key of resource with no arguments. A shared Prompt lets later calls answer
	 * without asking once the chooser has moved it to state 2 or 3.
	 */
	public static int showPromptedConfirm(ResourceBundle resource, String key,
			Prompt prompt, String helpKey) {
        return showPromptedConfirm(new BundleString(resource, key), null,
                prompt, helpKey);
	}

	public static int showAlertConfirm(ResourceBundle resource, String message,
			Object[] args) {
		return showConfirm(Util.getMainFrame(), new BundleString(resource, message), args,
				resourceBundle.getString("PSNext"),
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null);
	}

	/**
	 * Null parent with Yes/No/Cancel and the "PSNext" title.
	 */
	public static int showYesNoConfirm(ResourceBundle resource, String message) {
		return showConfirm((Component) null, new BundleString(resource, message), null,
				resourceBundle.getString("PSNext"), JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, null);
	}

	public static int showPromptedConfirm(ResourceBundle resource, String key,
			Object[] args, Prompt prompt) {
		return showPromptedConfirm(new BundleString(resource, key), args,
				prompt, null);
	}

	/**
	 * Uses YES_NO_CANCEL_OPTION with the question icon, while the similar seven-argument form with
	 * a help key asks Yes/No with the warning icon.
	 */
	public static int showConfirm(Component parent, ResourceBundle resource,
			String key, Object[] args, String title, Object[] titleArgs) {
		return showConfirm(parent, new BundleString(resource, key), args,
				new BundleString(resource, title), titleArgs,
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null);
	}

	public static int showPromptedConfirm(ResourceBundle resource, String key,
			Object[] args, Prompt prompt, String helpKey) {
		return showPromptedConfirm(new BundleString(resource, key), args,
				prompt, helpKey);
	}

	/**
	 * Prompt states: 0 asks with a confirm dialog, 1 asks with a
	 * yes/no/all/cancel chooser, 2 answers YES_OPTION and 3 answers NO_OPTION
	 * without asking.
	 * 
	 * @param key
	 * @param args
	 * @param prompt
	 * @param helpKey
	 * @return integer
	 */
	public static int showPromptedConfirm(BundleString key, Object[] args,
			Prompt prompt, String helpKey) {
		// Every branch assigns result once. The value is YES_OPTION, NO_OPTION or CANCEL_OPTION,
		// or in the state-0 path whatever showConfirm returns.
		int result;

		// A null prompt behaves as state 0: one Yes/No/Cancel dialog each time, with nothing
		// remembered between calls.
		if (prompt == null || prompt.getState() == 0)
			result = showConfirm(key, args, helpKey);
		else if (prompt.getState() == 1) {
			// The chooser's answer is mapped: 0 and 1 give YES_OPTION, 2 and 3 give NO_OPTION, and
			// any other value gives CANCEL_OPTION. Answers 1 and 3 also change the Prompt.
			// Example: with new Prompt(1) shared over five items, a first answer of 1 returns YES
			// and sets state 2. The other four calls then return YES_OPTION with no dialog, until
			// reset() restores state 1.
			switch (YesNoAllCancelChooser.showYesNoAllCancel(Util.getMainFrame(), key, args,
					new BundleString(resourceBundle, "PSNext"), helpKey)) {
			case 0:
				result = JOptionPane.YES_OPTION;
				break;
			case 1:
				result = JOptionPane.YES_OPTION;
				// From now on the Prompt answers yes; it stays so until reset() or setState
				// changes it.
				prompt.setState(2);
				break;
			case 2:
				result = JOptionPane.NO_OPTION;
				break;
			case 3:
				result = JOptionPane.NO_OPTION;
				// The Prompt now answers no without asking on later calls.
				prompt.setState(3);
				break;
			default:
				// Any other value counts as cancel, and the Prompt keeps state 1, so the next call
				// asks again.
				result = JOptionPane.CANCEL_OPTION;
			}
		} else if (prompt.getState() == 2)
			result = JOptionPane.YES_OPTION;
		else if (prompt.getState() == 3)
			result = JOptionPane.NO_OPTION;
		else {
			// A state outside 0 to 3 is reported through Verify.check and, if that returns,
			// answered as cancel.
			Verify.check(false);
			result = JOptionPane.CANCEL_OPTION;
		}

		return result;
	}

	/**
	 * Offers OK/Cancel rather than Yes/No. The affirmative result OK_OPTION has the same value, 0,
	 * as YES_OPTION in JOptionPane.
	 */
	public static int showQuestion(Component parent, String message) {
		return showConfirm(parent, message, resourceBundle.getString("PSNext"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null);
	}

	/**
	 * Named YesNo but offers OK_CANCEL_OPTION; the third argument is the help key.
	 */
	public static int showYesNoConfirm(String message, String title, String key) {
		return showConfirm(Util.getMainFrame(), message, title,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, key);
	}

	public static int showQuestion(String message, String title) {
		return showConfirm(Util.getMainFrame(), message, title,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null);
	}

	public static int showQuestion(ResourceBundle resource, String message) {
		return showQuestion(Util.getMainFrame(), resource, message);
	}

	/**
	 * Named YesNo but offers OK/Cancel. The third argument is the title's key in resource, not a
	 * help key, and no help key is passed.
	 */
	public static int showYesNoConfirm(ResourceBundle resource, String message,
			String key) {
		return showConfirm(Util.getMainFrame(), new BundleString(resource, message), null,
				new BundleString(resource, key), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, null);
	}

	public static int showQuestion(Component parent, ResourceBundle resource,
			String message) {
		return showQuestion(parent, new BundleString(resource, message));
	}

	public static int showQuestion(Component parent, BundleString message) {
        return showConfirm(parent, message,
                resourceBundle.getString("PSNext"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
					null);
	}

	public static int showQuestion(Component parent, ResourceBundle resource,
			String message, String key) {
		return showConfirm(parent, new BundleString(resource, message),
				resourceBundle.getString("PSNext"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, key);
	}

	public static int showQuestion(Component parent, ResourceBundle resource,
			String message, Object[] args, String key) {
		return showConfirm(parent, new BundleString(resource, message), args,
				resourceBundle.getString("PSNext"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, key);
	}

	/**
	 * Null parent; message and title are keys of resource, each with its own argument array.
	 */
	public static int showQuestion(ResourceBundle resource, String message,
			Object[] args, String title, Object[] titleArgs, String key) {
		return showConfirm((Component) null, new BundleString(resource, message),
				args, new BundleString(resource, title), titleArgs,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, key);
	}

	public static int showQuestion(BundleString message,
			BundleString title, String key) {
		return showConfirm((Component) null, message, null,
				title, null, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, key);
	}

	/**
	 * Goes to the Object overload of showMessageImpl, so while errorCount is above zero the
	 * message is dropped.
	 */
	public static void showMessage(String message) {
		showMessageImpl((Component) null, (Object)message,
				resourceBundle.getString("PSNext"),
				JOptionPane.INFORMATION_MESSAGE, (String)null);
	}

	/**
	 * Because the title is a String, the BundleString message resolves to the Object overload of
	 * showMessageImpl. ErrorProcessing.showMessageDialogWithArgs therefore receives it as a plain
	 * message object, not through the bundle-dialog path.
	 */
	public static void showNotice(ResourceBundle resource, String message) {
		showMessageImpl((Component) null, new BundleString(resource, message),
				resourceBundle.getString("PSNext"),
				JOptionPane.INFORMATION_MESSAGE, (String)null);
	}

	/**
	 * The six-argument Object overload carries args along. ErrorProcessing receives them, or
	 * logMessage formats with them when no GUI is available.
	 */
	public static void showNotice(ResourceBundle resource, String message,
			Object args[]) {
		showMessageImpl((Component) null, new BundleString(resource, message),
				args, resourceBundle.getString("PSNext"),
				JOptionPane.INFORMATION_MESSAGE, (String)null);
	}

	/**
	 * Message and title are keys of resource. The BundleString title selects the bundle path,
	 * ErrorProcessing.showBundleMessageDialog, with null title arguments.
	 */
	public static void showMessage(ResourceBundle resource, String message,
			Object args[], String title, int type) {
		showMessageImpl((Component) null, new BundleString(resource, message),
				args, new BundleString(resource, title),
				null, type, (String)null);
	}

	/**
	 * The second argument lands in the help-key slot of showMessageImpl, so the dialog title is
	 * always "PSNext". showNotice2 sets the title instead.
	 */
	public static void showNotice(String message, String title) {
		showMessageImpl((Component) null, (Object)message, resourceBundle.getString("PSNext"),
				JOptionPane.INFORMATION_MESSAGE, title);
	}

	/**
	 * Same layout: title is passed as the help key, and the dialog is titled "PSNext".
	 */
	public static void showNotice(ResourceBundle resource, String message,
			String title) {
		showMessageImpl((Component) null, new BundleString(resource, message),
				resourceBundle.getString("PSNext"),
				JOptionPane.INFORMATION_MESSAGE, title);
	}

	/**
	 * Unlike showNotice(String, String), the second argument here is the dialog title, and no help
	 * key is passed.
	 */
	public static void showNotice2(String message, String title) {
		showMessageImpl((Component) null, (Object)message, title,
                JOptionPane.INFORMATION_MESSAGE, (String)null);
	}

	public static void showMessage(String message, int type) {
		showMessageImpl((Component) null, (Object)message, 
				resourceBundle.getString("PSNext"), type, (String)null);
	}

	public static void showMessage(ResourceBundle resource, String message,
			int type) {
		showMessageImpl((Component) null, new BundleString(resource, message),
				resourceBundle.getString("PSNext"), type, (String)null);
	}

	public static void showMessage(ResourceBundle resource, String message,
			Object[] args, int type) {
		showMessageImpl((Component) null, new BundleString(resource, message),
				args, resourceBundle.getString("PSNext"), type, (String)null);
	}

	public static void showMessage(ResourceBundle resource, String message,
			int type, String key) {
		showMessageImpl((Component) null, new BundleString(resource, message),
				resourceBundle.getString("PSNext"), type, key);
	}

	public static void showMessage(String message, int type, String key) {
		showMessageImpl((Component) null, (Object)message, 
				resourceBundle.getString("PSNext"), type, key);
	}

	/**
	 * The title is plain text here, not a bundle key.
	 */
	public static void showMessage(String message, String title, int type) {
		showMessageImpl((Component) null, (Object)message, title, type, (String)null);
	}
	
	/**
	 * Wrapping the title as a BundleString makes this resolve to the BundleString overload of
	 * showMessageImpl, so the bundle-dialog path is used.
	 */
	public static void showMessage(ResourceBundle resource, String message,
			String title, int type) {
		showMessageImpl((Component) null, new BundleString(resource, message),
				new BundleString(resource,title), type, 
				(String)null);
	}

	public static void showMessage(String message, String title, int type, String key) {
		showMessageImpl((Component) null, (Object)message, title, type, key);
	}

	public static void showMessage(ResourceBundle resource, String message,
			String title, int type, String key) {
		showMessageImpl((Component) null, new BundleString(resource, message),
				new BundleString(resource,title), type, 
				key);
	}

	/**
	 * Formats at once with MessageFormat, so message must be a MessageFormat pattern. Example:
	 * "Copied {0} of {1}" with args {2, 5} gives "Copied 2 of 5". A single quote is an escape
	 * character in such patterns and is dropped unless doubled.
	 */
	public static void showMessage(String message, Object[] args) {
		showMessageImpl((Component) null, (Object)MessageFormat.format(message, args),
				resourceBundle.getString("PSNext"), JOptionPane.INFORMATION_MESSAGE, (String)null);
	}

	/**
	 * The fourth argument is the help key.
	 */
	public static void showNotice(ResourceBundle resource, String message,
			Object[] args, String key) {
		showMessageImpl((Component) null, new BundleString(resource, message),
				args, resourceBundle.getString("PSNext"), JOptionPane.INFORMATION_MESSAGE,
				key);
	}

	/**
	 * Passing the String directly still reaches the Object overload of showMessageImpl.
	 */
	public static void showNotice(Component parent, String message) {
		showMessageImpl(parent, message, resourceBundle.getString("PSNext"),
				JOptionPane.INFORMATION_MESSAGE, (String)null);
	}

	public static void showNotice(Component parent, ResourceBundle resource,
			String message) {
		showMessageImpl(parent, new BundleString(resource, message),
				resourceBundle.getString("PSNext"),
				JOptionPane.INFORMATION_MESSAGE, (String)null);
	}

	public static void showNotice(Component parent, ResourceBundle resource,
			String message, Object[] args) {
		showMessageImpl(parent, new BundleString(resource, message), args,
				resourceBundle.getString("PSNext"),
				JOptionPane.INFORMATION_MESSAGE, (String)null);
	}

	/**
	 * As with the null-parent form, title goes to the help-key slot and the shown title is
	 * "PSNext".
	 */
	public static void showNotice(Component parent, String message,
			String title) {
		showMessageImpl(parent, message, resourceBundle.getString("PSNext"),
				JOptionPane.INFORMATION_MESSAGE, title);
	}

	/**
	 * A six-argument call with null message arguments; title again ends up as the help key.
	 */
	public static void showNotice(Component parent, ResourceBundle resource,
			String message, String title) {
		showMessageImpl(parent, new BundleString(resource, message), null,
				resourceBundle.getString("PSNext"),
				JOptionPane.INFORMATION_MESSAGE, title);
	}

	/**
	 * Message and title are keys of resource, with a help key, shown through the bundle-dialog
	 * path.
	 */
	public static void showMessage(Component parent, ResourceBundle resource,
			String message, String title, int type, String key) {
		showMessageImpl(parent, new BundleString(resource, message),
				new BundleString(resource, title), type, key);
	}

	public static void showMessage(Component parent, String message, int type) {
		showMessageImpl(parent, message, resourceBundle.getString("PSNext"),
				type, (String)null);
	}

	public static void showMessage(Component parent, ResourceBundle resource,
			String message, int type) {
		showMessageImpl(parent, new BundleString(resource, message),
				resourceBundle.getString("PSNext"), type, (String)null);
	}

	/**
	 * The last argument, named title, is passed as the help key, and the shown title is "PSNext".
	 */
	public static void showMessage(Component parent, ResourceBundle resource,
			String message, int type, String title) {
		showMessageImpl(parent, new BundleString(resource, message),
				resourceBundle.getString("PSNext"), type, title);
	}

	public static void showMessage(Component parent, ResourceBundle resource,
			String message, Object[] args, int type) {
		showMessageImpl(parent, new BundleString(resource, message), args,
				resourceBundle.getString("PSNext"), type, (String)null);
	}

	public static void showMessage(Component parent, String message, int type, String helpKey) {
		showMessageImpl(parent, message, resourceBundle.getString("PSNext"),
				type, helpKey);
	}

	/**
	 * Here title is used as plain dialog text. In showMessage(Component, ResourceBundle, String,
	 * int, String) the last String is a help key instead.
	 */
	public static void showMessage(Component parent, ResourceBundle resource,
			String message, String title, int type) {
		showMessageImpl(parent, new BundleString(resource, message), title,
				type, (String)null);
	}

	public static void showNotice(Component parent, ResourceBundle resource,
			String message, Object[] args, String title) {
		showMessageImpl(parent, new BundleString(resource, message), args,
				resourceBundle.getString("PSNext"), JOptionPane.INFORMATION_MESSAGE,
				title);
	}

	/**
	 * Uses the four-argument showMessageImpl, which shows even under one level of suppression and
	 * passes no help key.
	 */
	public static void showNotice(String message) {
		showMessageImpl((Component) null, (Object)message,
				resourceBundle.getString("PSNext"), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Same lifted-suppression path as showNotice(String), with a message type chosen by the
	 * caller.
	 */
	public static void showMessage2(String message, int type) {
		showMessageImpl((Component) null, (Object)message,
				resourceBundle.getString("PSNext"), type);
	}

	/**
	 * Adds a null argument array and forwards to the six-argument form.
	 */
	private static void showMessageImpl(Component parent, Object message,
			String title, int type, String key) {
	    showMessageImpl(parent, message, null, title, type, key);
    }

	private static void showMessageImpl(Component parent, Object message,
	        Object[] messageArgs, String title, int type, String key) {
		// Without a GUI the message is logged at the level matching type, and errorCount is not
		// consulted. Suppressed messages therefore still reach the log, though titles and help
		// keys are not logged.
		if (!Util.isGuiAvailable()) {
			logMessage(type, message, messageArgs);
			return;
		}

		// An errorCount above zero means suppressDialogs is in effect: the message is neither
		// shown nor logged.
		if (StaticContainer.getCurrentContainer().errorCount <= 0)
			ErrorProcessing.showMessageDialogWithArgs(parent, message, messageArgs,
					title, type, StaticContainer.getCurrentContainer().verbose, key);
	}

	/**
	 * Log the message.
	 * 
	 * @param level int
	 * @param message object
	 */
	public static void logMessage(int level, Object message) {
		// Delegates with null args, so a BundleString is logged by its toString() without
		// formatting.
		logMessage(level, message, null);

	}

	/**
	 * Log the message.
	 * 
	 * @param level int
	 * @param message object
	 * @param args Object[]
	 */
	public static void logMessage(int level, Object message, Object[] args) {
		// A BundleString with args is formatted by using its toString() as a MessageFormat
		// pattern. Any other message object, such as a String, is logged as it is, and args are
		// ignored even when given.
		Object text = null;
		if (message instanceof BundleString) {
			BundleString bs = (BundleString) message;
			if (args != null)
				text = MessageFormat.format(((BundleString) message)
						.toString(), args);
			else
				text = ((BundleString) message).toString();
		} else
			text = message;

		// type holds a JOptionPane message type. ERROR_MESSAGE logs as error and WARNING_MESSAGE
		// as warn; every other value, including INFORMATION_MESSAGE, QUESTION_MESSAGE and
		// PLAIN_MESSAGE, logs as info.
		switch (level) {
		case JOptionPane.ERROR_MESSAGE:
			log.error(text);
			break;
		case JOptionPane.WARNING_MESSAGE:
			log.warn(text);
			break;
		default:
			log.info(text);
			break;
		}
	}

	private static void showMessageImpl(Component parent, BundleString message,
			BundleString title, int type, String key) {
		showMessageImpl(parent, message, null, title, null, type, key);
	}

	private static void showMessageImpl(Component parent, BundleString message,
			Object[] messageArgs, BundleString title, Object[] titleArgs, int type, String key) {
		// Same logging fallback. Only the message and its arguments are logged; the title and
		// titleArgs are not.
		if (!Util.isGuiAvailable()) {
			logMessage(type, message, messageArgs);
			return;
		}

		// Bundle path: both argument arrays go to ErrorProcessing, and nothing is formatted here.
		if (StaticContainer.getCurrentContainer().errorCount <= 0)
			ErrorProcessing.showBundleMessageDialog(parent, message, messageArgs, title, titleArgs,
					type, StaticContainer.getCurrentContainer().verbose, key);
	}

	/**
	 * Shows the message with one level of dialog suppression lifted.
	 * 
	 * @param parent
	 * @param message
	 * @param title
	 * @param type
	 */

	private static void showMessageImpl(Component parent, Object message,
			String title, int type) {
		// Logged without arguments.
		if (!Util.isGuiAvailable()) {
			logMessage(type, message);
			return;
		}

		// Removes one suppression level for the duration of the test, so the message shows when
		// exactly one suppressDialogs is active. With errorCount 1 the count becomes 0 and the
		// dialog shows; with 2 it becomes 1 and nothing shows. suppressDialogs afterwards restores
		// the entry count, and the test must come between the two because it reads the lowered
		// value.
		resumeDialogs();
		if (StaticContainer.getCurrentContainer().errorCount <= 0)
			ErrorProcessing.showMessageDialogNoHelp(parent, message, title, type,
					StaticContainer.getCurrentContainer().verbose);
		suppressDialogs();
	}

	/**
	 * Just a simple prompt holder, used to keep track of current state of the
	 * prompting.
	 */

	public static class Prompt {
		/**
		 * initialState is what the Prompt starts in and what reset() restores. state is the value
		 * showPromptedConfirm reads, and that method may move it to 2 or 3.
		 */
		private int initialState;
		private int state;

		public Prompt(int theInitialState) {
			initialState = theInitialState;
			state = initialState;
		}

		public void reset() {
			state = initialState;
		}

		public void setState(int state) {
			this.state = state;
		}

		public int getState() {
			return state;
		}
	}

	// ---- the messages under the other names they are called by ----

	private static String titleText() {
		// Read on each call, so it follows any later assignment to resourceBundle.
		return resourceBundle.getString("PSNext");
	}

	/**
	 * Shared body for many bundle-keyed shorthand forms below. message is a key of resource, and
	 * the title is always this class's "PSNext" entry wrapped as a BundleString, so the
	 * bundle-dialog path is used with no help key.
	 */
	private static void show(Component parent, ResourceBundle resource, String message, Object[] args, int type) {
		showMessageImpl(parent, new BundleString(resource, message), args,
				new BundleString(resourceBundle, "PSNext"), null, type, (String) null);
	}

	/**
	 * Plain-text error over a null parent, titled "PSNext".
	 */
	public static void showError(String message) {
		showMessageImpl((Component) null, (Object) message, titleText(), JOptionPane.ERROR_MESSAGE, (String) null);
	}

	public static void showError(ResourceBundle resource, String message) {
		show(null, resource, message, null, JOptionPane.ERROR_MESSAGE);
	}

	public static void showError(ResourceBundle resource, String message, Object[] args) {
		show(null, resource, message, args, JOptionPane.ERROR_MESSAGE);
	}

	/** The error of the bundle's message under the bundle's title. */
	public static void showError(ResourceBundle resource, String message, String title) {
		showMessageImpl((Component) null, new BundleString(resource, message), null,
				new BundleString(resource, title), null, JOptionPane.ERROR_MESSAGE, (String) null);
	}

	public static void showError(Component parent, ResourceBundle resource, String message) {
		show(parent, resource, message, null, JOptionPane.ERROR_MESSAGE);
	}

	public static void showWarning(ResourceBundle resource, String message) {
		show(null, resource, message, null, JOptionPane.WARNING_MESSAGE);
	}

	public static void showWarning(ResourceBundle resource, String message, Object[] args) {
		show(null, resource, message, args, JOptionPane.WARNING_MESSAGE);
	}

	public static void showWarning(ResourceBundle resource, String message, String title) {
		showMessageImpl((Component) null, new BundleString(resource, message), null,
				new BundleString(resource, title), null, JOptionPane.WARNING_MESSAGE, (String) null);
	}

	public static void showWarning(Component parent, ResourceBundle resource, String message) {
		show(parent, resource, message, null, JOptionPane.WARNING_MESSAGE);
	}

	public static void showWarning(Component parent, ResourceBundle resource, String message, Object[] args) {
		show(parent, resource, message, args, JOptionPane.WARNING_MESSAGE);
	}

	public static void showFormattedMessage(ResourceBundle resource, String message, Object[] args) {
		show(null, resource, message, args, JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showFormattedMessage(Component parent, ResourceBundle resource, String message, Object[] args) {
		show(parent, resource, message, args, JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showFormattedMessage(ResourceBundle resource, String message, Object[] args, int type) {
		show(null, resource, message, args, type);
	}

	public static void showFormatted(ResourceBundle resource, String message, Object[] args) {
		showFormattedMessage(resource, message, args);
	}

	public static void showFormattedNotice(ResourceBundle resource, String message, Object[] args) {
		show(null, resource, message, args, JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showFormattedNotice(Component parent, ResourceBundle resource, String message, Object[] args) {
		show(parent, resource, message, args, JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showFormattedError(ResourceBundle resource, String message, Object[] args) {
		show(null, resource, message, args, JOptionPane.ERROR_MESSAGE);
	}

	public static void showFormattedError(Component parent, ResourceBundle resource, String message, Object[] args) {
		show(parent, resource, message, args, JOptionPane.ERROR_MESSAGE);
	}

	public static void showBundleMessage(ResourceBundle resource, String message) {
		show(null, resource, message, null, JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showBundleMessage(ResourceBundle resource, String message, int type) {
		show(null, resource, message, null, type);
	}

	public static void showBundleMessage(Component parent, ResourceBundle resource, String message) {
		show(parent, resource, message, null, JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showMessageDialog(Component parent, ResourceBundle resource, String message) {
		show(parent, resource, message, null, JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showInfo(ResourceBundle resource, String message) {
		show(null, resource, message, null, JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showInfo(Component parent, ResourceBundle resource, String message, Object[] args) {
		show(parent, resource, message, args, JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showInfo(ResourceBundle resource, String message, Object[] args, String helpKey) {
		showWithHelp(null, resource, message, args, JOptionPane.INFORMATION_MESSAGE, helpKey);
	}

	public static void showInformation(String message, String title) {
		showMessageImpl((Component) null, (Object) message, title, JOptionPane.INFORMATION_MESSAGE, (String) null);
	}

	/** As showNotice(ResourceBundle, String, String): the last argument is the help key. */
	public static void showInformation(ResourceBundle resource, String message, String helpKey) {
		showWithHelp(null, resource, message, null, JOptionPane.INFORMATION_MESSAGE, helpKey);
	}

	public static void showInformation(ResourceBundle resource, String message, Object[] args, String helpKey) {
		showWithHelp(null, resource, message, args, JOptionPane.INFORMATION_MESSAGE, helpKey);
	}

	/** Yes/No question of the bundle's message; the answer is a JOptionPane option. */
	public static int confirm(Component parent, ResourceBundle resource, String message) {
		// The "PSNext" key of this class's bundle is wrapped as a BundleString title, so this goes
		// through the bundle-pair overload with null argument arrays.
		return showConfirm(parent, new BundleString(resource, message), null,
				new BundleString(resourceBundle, "PSNext"), null,
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null);
	}

	public static int confirm(Component parent, ResourceBundle resource, String message, String title) {
		return showConfirm(parent, new BundleString(resource, message), null,
				new BundleString(resource, title), null,
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null);
	}

	/**
	 * Null parent; message and title are keys of resource. showConfirmDialog(Object, ...) also
	 * uses this form for its bundle case.
	 */
	public static int confirm(ResourceBundle resource, String message, String title, String helpKey) {
		return showConfirm((Component) null, new BundleString(resource, message), null,
				new BundleString(resource, title), null,
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, helpKey);
	}

	public static int confirm(String message, String title) {
		return showConfirm((Component) null, message, title);
	}

	public static int showConfirmOn(Component parent, String message, String title) {
		return showConfirm(parent, message, title);
	}

	// ---- further called forms: messages from a bundle (formatted with the args), shown over the parent ----

	private static final int INFO = JOptionPane.INFORMATION_MESSAGE;
	/**
	 * With INFO above, these constants stand for the JOptionPane message types used in the
	 * one-line forms below.
	 */
	private static final int WARN = JOptionPane.WARNING_MESSAGE;
	private static final int ERR = JOptionPane.ERROR_MESSAGE;

	/**
	 * Like show, but forwards a help key.
	 */
	private static void showWithHelp(Component parent, ResourceBundle resource, String message, Object[] args,
			int type, String helpKey) {
		showMessageImpl(parent, new BundleString(resource, message), args,
				new BundleString(resourceBundle, "PSNext"), null, type, helpKey);
	}

	/**
	 * Common body for the bundle-based question forms. A null title falls back to "PSNext" from
	 * this class's bundle; otherwise the caller's BundleString and its titleArgs are used. options
	 * and type are the JOptionPane option type and message type.
	 */
	private static int ask(Component parent, ResourceBundle resource, String message, Object[] args,
			BundleString title, Object[] titleArgs, int options, int type, String helpKey) {
		return showConfirm(parent, new BundleString(resource, message), args,
				title == null ? new BundleString(resourceBundle, "PSNext") : title, titleArgs,
				options, type, helpKey);
	}

	/**
	 * Each of these one-line forms only fixes the message type, the parent and whether the text is
	 * a bundle key. Plain String messages take the Object path, and ResourceBundle forms go
	 * through show or showWithHelp.
	 */
	public static void showPlain(Component parent, String message) { showMessage(parent, message, INFO); }
	public static void showText(Component parent, String message) { showMessage(parent, message, INFO); }
	public static void showWarningText(Component parent, String message) { showMessage(parent, message, WARN); }
	public static void showLocalized(Component parent, ResourceBundle resource, String message) { show(parent, resource, message, null, INFO); }
	public static void showNoticeFor(Component parent, ResourceBundle resource, String message) { show(parent, resource, message, null, INFO); }
	public static void warning(Component parent, ResourceBundle resource, String message) { show(parent, resource, message, null, WARN); }
	public static void showBundleError(Component parent, ResourceBundle resource, String message) { show(parent, resource, message, null, ERR); }
	public static void showComponentError(Component parent, ResourceBundle resource, String message) { show(parent, resource, message, null, ERR); }
	public static void showFormattedWarning(Component parent, ResourceBundle resource, String message, Object[] args) { show(parent, resource, message, args, WARN); }
	public static void showResourceMessage(ResourceBundle resource, String message) { show(null, resource, message, null, INFO); }
	public static void showKeyedNotice(ResourceBundle resource, String message) { show(null, resource, message, null, INFO); }
	public static void showBundleNotice(ResourceBundle resource, String message) { show(null, resource, message, null, INFO); }
	public static void showErrorMessage(ResourceBundle resource, String message) { show(null, resource, message, null, ERR); }
	public static void showNoticeText(String message, String title) { showMessage(message, title, INFO); }
	public static void showErrorText(String message, String title) { showMessage(message, title, ERR); }
	public static void showMessageWithHelp(String message, int type, String helpKey) { showMessage(message, type, helpKey); }
	public static void showMessageWithHelp(ResourceBundle resource, String message, int type, String helpKey) { showWithHelp(null, resource, message, null, type, helpKey); }
	public static void showFormattedWarning(ResourceBundle resource, String message, Object[] args, String helpKey) { showWithHelp(null, resource, message, args, WARN, helpKey); }
	public static void showHelpNotice(ResourceBundle resource, String message, Object[] args, String helpKey) { showWithHelp(null, resource, message, args, INFO, helpKey); }
	public static void showErrorDialog(ResourceBundle resource, String message, Object[] args, String helpKey) { showWithHelp(null, resource, message, args, ERR, helpKey); }
	public static void showWarningWithHelp(Component parent, ResourceBundle resource, String message, Object[] args, String helpKey) { showWithHelp(parent, resource, message, args, WARN, helpKey); }

	/** Message and title are keys of the bundle. */
	public static void showDialog(ResourceBundle resource, String message, String title, int type) {
		// Both keys of resource; the BundleString title selects the bundle-dialog path.
		showMessageImpl((Component) null, new BundleString(resource, message), null, new BundleString(resource, title), null, type, (String) null);
	}

	public static void showTitledMessage(ResourceBundle resource, String message, String title, int type) { showDialog(resource, message, title, type); }

	/**
	 * These adjust the same counter as suppressDialogs and resumeDialogs, so pairs must balance
	 * across both sets of names.
	 */
	public static void suspendMessages() { suppressDialogs(); }
	public static void resumeMessages() { resumeDialogs(); }

	/**
	 * Message from resource, formatted with args, asked as Yes/No under the "PSNext" title.
	 */
	public static int showFormattedConfirm(Component parent, ResourceBundle resource, String message, Object[] args, String helpKey) {
		return ask(parent, resource, message, args, null, null, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, helpKey);
	}

	/** The title is a key of the bundle, formatted with its own args. */
	public static int showConfirmDialog(Component parent, ResourceBundle resource, String message, Object[] args, String title, Object[] titleArgs) {
		return ask(parent, resource, message, args, new BundleString(resource, title), titleArgs, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null);
	}

	public static int showConfirmDialog(Component parent, ResourceBundle resource, String message, Object[] args, String title) {
		return showConfirmDialog(parent, resource, message, args, title, null);
	}

	/** First a bundle (message and title are its keys) or the parent (null too) of a plain message. */
	public static int showConfirmDialog(Object bundleOrParent, String message, String title, String helpKey) {
		// A ResourceBundle first argument makes message and title bundle keys, with a null parent.
		// Anything else is cast to Component: null gives a plain-text dialog with no parent, and
		// any other non-Component object throws ClassCastException.
		if (bundleOrParent instanceof ResourceBundle)
			return confirm((ResourceBundle) bundleOrParent, message, title, helpKey);
		return showConfirm((Component) bundleOrParent, message, title, helpKey);
	}

	public static int askYesNoCancel(Component parent, ResourceBundle resource, String message, Object[] args, String title, Object[] titleArgs) {
		return ask(parent, resource, message, args, new BundleString(resource, title), titleArgs, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null);
	}

	public static int askYesNoCancel(Component parent, ResourceBundle resource, String message, String title, String helpKey) {
		return ask(parent, resource, message, null, new BundleString(resource, title), null, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, helpKey);
	}

	public static int showYesNoCancel(Component parent, String message, String title, String helpKey) {
		return showConfirm(parent, message, title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, helpKey);
	}

	/**
	 * Yes/No/Cancel with a null parent and the "PSNext" title; message is plain text.
	 */
	public static int askSaveChanges(String message) {
		return showConfirm((Component) null, message, titleText(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null);
	}

	public static int askQuestion(Component parent, ResourceBundle resource, String message, Object[] args) {
		return ask(parent, resource, message, args, null, null, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null);
	}

	public static int askQuestion(Component parent, String message, String title) { return showConfirm(parent, message, title); }
	public static int confirmText(Component parent, String message) { return showConfirm(parent, message, titleText()); }
	/**
	 * Shown over the main frame; the second argument is the help key.
	 */
	public static int askText(String message, String helpKey) { return showConfirm(Util.getMainFrame(), message, titleText(), helpKey); }
	public static int showYesNo(String message, String title) { return showConfirm(Util.getMainFrame(), message, title); }
	public static int showYesNoConfirmWithHelp(String message, String title, String helpKey) { return showConfirm(Util.getMainFrame(), message, title, helpKey); }

	public static int showOkCancel(String message, String title, String helpKey) {
		return showConfirm(Util.getMainFrame(), message, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, helpKey);
	}

	/** The int is the option type (JOptionPane.YES_NO_OPTION ...). */
	public static int askWithOptions(String message, String title, int options) {
		// options is passed unchanged as the option type, with the question icon and no help key.
		return showConfirm(Util.getMainFrame(), message, title, options, JOptionPane.QUESTION_MESSAGE, null);
	}

	public static int askWithOptions(ResourceBundle resource, String message, String title, int options) {
		return ask(Util.getMainFrame(), resource, message, null, new BundleString(resource, title), null, options, JOptionPane.QUESTION_MESSAGE, null);
	}

	public static int askQuestion(ResourceBundle resource, String message, Object[] args) {
		return ask(Util.getMainFrame(), resource, message, args, null, null, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null);
	}

	public static int showConfirmation(ResourceBundle resource, String message, Object[] args) { return askQuestion(resource, message, args); }
	/**
	 * Despite their names, these three and ask(ResourceBundle, String) all show the same Yes/No
	 * question over the main frame, titled "PSNext".
	 */
	public static int confirmDelete(ResourceBundle resource, String message) { return askQuestion(resource, message, (Object[]) null); }
	public static int askConfirm(ResourceBundle resource, String message) { return askQuestion(resource, message, (Object[]) null); }
	public static int ask(ResourceBundle resource, String message) { return askQuestion(resource, message, (Object[]) null); }

	public static int showYesNo(ResourceBundle resource, String message, String title, String helpKey) { return confirm(resource, message, title, helpKey); }

	public static int askYesNo(Component parent, ResourceBundle resource, String message, String title) { return confirm(parent, resource, message, title); }

	public static int askOkCancel(Component parent, ResourceBundle resource, String message, String title) {
		return ask(parent, resource, message, null, new BundleString(resource, title), null, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null);
	}

	public static int askOkCancel(Component parent, BundleString message, BundleString title) {
		return showConfirm(parent, message, null, title, null, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null);
	}

	public static int showConfirmation(Component parent, BundleString message, BundleString title) {
		return showConfirm(parent, message, null, title, null, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null);
	}

	/**
	 * Yes/No with the warning icon over the main frame, titled "PSNext".
	 */
	public static int showFormattedAlertConfirm(ResourceBundle resource, String message, Object[] args, String helpKey) {
		return ask(Util.getMainFrame(), resource, message, args, null, null, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, helpKey);
	}

	public static void showMessage(Component parent, ResourceBundle resource, String message) { show(parent, resource, message, null, INFO); }
	public static void showMessage(Component parent, ResourceBundle resource, String message, Object[] args) { show(parent, resource, message, args, INFO); }
	public static void showMessage(ResourceBundle resource, String message) { show(null, resource, message, null, INFO); }
	public static void showMessage(ResourceBundle resource, String message, Object[] args) { show(null, resource, message, args, INFO); }
	public static void showMessage(Component parent, String message) { showMessage(parent, message, INFO); }

	/** The third argument is the help key. */
	public static void showMessage(ResourceBundle resource, String message, String helpKey) { showWithHelp(null, resource, message, null, INFO, helpKey); }
	public static void showFormattedMessage(ResourceBundle resource, String message, Object[] args, String helpKey) { showWithHelp(null, resource, message, args, INFO, helpKey); }
	/**
	 * Plain-text error with a help key, titled "PSNext".
	 */
	public static void showError(Component parent, String message, String helpKey) { showMessage(parent, message, ERR, helpKey); }
	public static void showBundleMessage(ResourceBundle resource, String message, String title, int type) { showDialog(resource, message, title, type); }

	public static int showYesNoConfirm(Component parent, ResourceBundle resource, String message) { return confirm(parent, resource, message); }

	/**
	 * Yes/No with the warning icon and the "PSNext" title. showYesNoConfirm(Component,
	 * ResourceBundle, String) asks the same question with the question icon.
	 */
	public static int showAlertConfirm(Component parent, ResourceBundle resource, String message) {
		return ask(parent, resource, message, null, null, null, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null);
	}
}
