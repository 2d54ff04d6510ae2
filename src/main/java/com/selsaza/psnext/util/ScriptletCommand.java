/*
 * Workflow action that holds a script and the language code it was written under. edit opens
 * ScriptletEditDlg, a Java-syntax editor, and on OK stores the text and settles the language code.
 * validate hands the script to a ScriptletPlayer on the Swing event thread with that code set on
 * the sandbox. writeExternal and readExternal persist both fields behind a version number. The
 * command takes no parameters and references no items, so resolution always succeeds.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.api.UISession;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.workflow.BaseActionCommand;
import com.selsaza.psnext.workflow.WFActionCmdInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import jsyntaxpane.syntaxkits.JavaSyntaxKit;

import unnamed.WorkflowActionEvent;

/**
 * Scriptlet action uses JavaScript.
 */
public class ScriptletCommand implements BaseActionCommand {

    /**
     * Shared by the command and its dialog for the command name, the button labels and the
     * language-change prompt.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("util.ScriptletCommand");
    public static final long serialVersionUID = -1L;
    public String script;
    /**
     * Stays null until the first accepted edit or a version 1 read; validate passes it to the
     * sandbox as it is.
     */
    public String languageCode = null;

    public ScriptletCommand() {
        script = "";
    }

    @Override
    public String toString() {
        return resourceBundle.getString("Scriptlet");
    }

    @Override
    public String getName() {
        return toString();
    }

    /**
     * Copy constructor behind copy(); both fields are copied by reference.
     */
    public ScriptletCommand(ScriptletCommand command) {
        script = command.script;
        languageCode = command.languageCode;
    }

    @Override
    public WFActionCmdInfo.CommandInfoProvider copy() {
        return new ScriptletCommand(this);
    }

    /**
     * Getter for property summary.
     *
     * @return Value of property summary.
     */
    @Override
    public String getSummary() {
        // The summary is the text of a leading // comment, so "//Rename tasks\nrun()" gives
        // "Rename tasks"; without a newline it stops at character 22, leaving at most 20
        // characters after the slashes, and a bare "//" gives "".
        if (script.startsWith("//")) {
            int end = script.indexOf("\n");
            if (end == -1) {
                end = Math.min(script.length(), 22);
            }
            return script.substring(2, end);
        }
        return "";
    }

    @Override
    public boolean resolveAndValidate(Sandbox sandbox, int flags, HashSet cache) {
        return true;
    }


    /**
     * This command does not reference any item.
     *
     * @return boolean
     */
    @Override
    public boolean referencesItem(Object instance) {
        return false;
    }

    @Override
    public void writeExternal(ObjectOutput out)
            throws IOException {
        // Format version 1 is an int, then script, then languageCode; readExternal must read in
        // the same order.
        out.writeInt(1);
        out.writeObject(script);
        out.writeObject(languageCode);
    }

    @Override
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        int version = in.readInt();
        script = (String)in.readObject();
        // Version 0 data carries no language code, leaving the field as it was, which is null for
        // an instance made by the no-argument constructor.
        if (version > 0) {
            languageCode = (String)in.readObject();
        }
    }

    @Override
    public boolean validate(Sandbox sandbox, WorkflowActionEvent event) {
        new UISession();
        // The stored code is set only for this run and reset to null afterwards.
        sandbox.setLanguageCode(languageCode);
        ScriptletPlayer player = new ScriptletPlayer(script);
        // invokeAndWait blocks this thread until the script finishes, but it throws when called
        // from the event thread, so that case runs the player directly.
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(player);
            } catch (Exception e) {
                ErrorProcessing.reportWithContext(e, "Errors encountered during scriptlet playback");
                // report error, but continue normally
            }
        } else {
            player.run();
        }
        sandbox.setLanguageCode((String)null);
        // Always reports success, even when playback failed.
        return true;
    }

    /**
     * Opens the scriptlet editor and stores the edited script if accepted.
     *
     * @param sandbox ClientSandbox
     * @param flags   int
     * @return boolean
     */
    @Override
    public boolean edit(Sandbox sandbox, int flags) {
        ScriptletEditDlg sed = new ScriptletEditDlg(sandbox);
        sed.show();
        // Only the OK button sets the accepted flag, so Cancel or closing the window leaves script
        // and languageCode unchanged.
        if (ScriptletEditDlg.isAccepted(sed)) {
            script = sed.editor.getText();
            String newLanguageCode = Util.getLanguageCode();
            // A first edit adopts the current UI language; a later edit under another language,
            // compared ignoring case, switches only if the user confirms the prompt.
            if (languageCode == null) {
                languageCode = newLanguageCode;
            } else if (!languageCode.equalsIgnoreCase(newLanguageCode)) {
                if (MessageDialog.showConfirm(resourceBundle, "Change_langcode", new Object[]{newLanguageCode, languageCode})
                        == JOptionPane.OK_OPTION) {
                    languageCode = newLanguageCode;
                }
            }
        }
        // Returns true whether or not the edit was accepted.
        return true;
    }

    /**
     * method not implemented
     *
     * @return java.util.List
     */
    @Override
    public List<WFActionCmdInfo.CommandParam> getParams() {
        // Returns null rather than an empty list, while hasCustomParams still reports true.
        return null;
    }

    @Override
    public void setParams(List<WFActionCmdInfo.CommandParam> lst) {
    }

    @Override
    public boolean isUserCommand() {
        return true;
    }

    @Override
    public boolean hasCustomParams() {
        return true;
    }

    /**
     * Being an inner class, it fills the editor from the enclosing command's script and shares its
     * resource bundle.
     */
    public class ScriptletEditDlg extends ExtJDialog {

        private static final long serialVersionUID = 1L;
        private boolean accepted = false;
        public JEditorPane editor = new JEditorPane();

        public ScriptletEditDlg(Sandbox sandbox) {
            super(Client.getMainFrame(), resourceBundle, "Edit_Java_Scriptlet", true);
            try {
                getContentPane().setLayout(new BorderLayout());
                JScrollPane scrollpane = new JScrollPane(editor);
                editor.setEditable(true);
                editor.setPreferredSize(new Dimension(300, 300));
                // The kit's configuration is looked up by class, so these changes apply to every
                // JavaSyntaxKit created afterwards, not just to this editor.
                JavaSyntaxKit.getConfig(JavaSyntaxKit.class).put("RightMarginColumn", "0");
                // The kit's insert-date action runs a Rhino-style JavaScript file; without such a
                // script engine (none in the JDK since 15) installing the kit fails.
                JavaSyntaxKit.getConfig(JavaSyntaxKit.class).remove("Action.insert-date");
                editor.setEditorKit(new JavaSyntaxKit());
                // The kit's first use registers its kits for every content type; plain text panes
                // elsewhere (message dialogs, outside a scroll pane) keep Swing's own kit.
                JEditorPane.registerEditorKitForContentType("text/plain", "javax.swing.JEditorPane$PlainEditorKit");
                editor.setText(script);

                ExtJButton cancel = new ExtJButton();
                ExtJButton ok = new ExtJButton();
                ExtJButton help = new ExtJButton();

                JPanel panel = new JPanel();

                cancel.setBundleText(resourceBundle, "Cancel");
                ok.setBundleText(resourceBundle, "OK");
                help.setBundleText(resourceBundle, "Help");

                cancel.addActionListener(
                        new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                ScriptletEditDlg.this.dispose();
                            }
                        }
                );

                ok.addActionListener(
                        new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                setAccepted(ScriptletEditDlg.this, true);
                                ScriptletEditDlg.this.dispose();
                            }
                        }
                );

                help.addActionListener(
                        new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                // Opens help at the dlgCommandScriptlet topic and leaves the
                                // dialog open.
                                ScriptletEditDlg.this.openHelp("dlgCommandScriptlet");
                            }
                        }
                );

                panel.setLayout(new ExtGridBagLayout());
                getContentPane().add(panel, BorderLayout.SOUTH);
                // OK alone has weightx 1.0, so it absorbs spare width and, being anchored east,
                // pushes all three buttons to the right edge in the order OK, Cancel, Help.
                panel.add(ok,
                        new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                                GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
                panel.add(cancel,
                        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                                GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
                panel.add(help,
                        new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                                GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
                getRootPane().setDefaultButton(ok);
                getContentPane().add(scrollpane, BorderLayout.CENTER);
                getContentPane().add(panel, BorderLayout.SOUTH);
            } catch (Exception e) {
                // A failure while building the dialog is reported, but the dialog is still sized
                // and can be shown.
                ErrorProcessing.reportWithContext(e, "Initialization error in ScriptletEditDialog");
            }
            setSize(500, 700);
        }

        // instance accessor
        public static boolean isAccepted(ScriptletEditDlg theDialog) {
            return (theDialog.accepted);
        }

        // instance mutator
        public static boolean setAccepted(ScriptletEditDlg theDialog, boolean newVal) {
            return theDialog.accepted = newVal;
        }
    }
}
