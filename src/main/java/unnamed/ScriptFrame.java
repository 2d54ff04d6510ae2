/*
 * Swing window for recording and replaying scripts, with a toolbar of actions above a
 * syntax-highlighted editor and two option checkboxes. While recording, the recorder calls back
 * into accept, which appends each ComponentPath's script line to the editor or inserts it before
 * the last line for certain dialog follow-ups; useItemNames and useSnapshots pass the checkbox
 * states back to the recorder. The play actions hand editor text to the executor, and when a
 * ScriptRunner finishes, its listener reaches showError, which clears playing and lets the actions
 * update again. The playing, recording and modified flags are shared by all actions and decide
 * which ones are enabled and whether closing asks for confirmation.
 */
package unnamed;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionList;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJFileChooser;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ScrollableMsgDlg;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import jsyntaxpane.syntaxkits.JavaSyntaxKit;

/**
 * Implements a user interface for driving Script.
 */
public class ScriptFrame extends JFrame implements ActionListener, DocumentListener, ComponentEventRecorder.RecorderHost {
    /**
     * Collects every action passed to addAction, so playback can refresh them together and stop or
     * restart their listening in one call.
     */
    public ExtActionList actions = new ExtActionList();

    public JPanel panel = new JPanel();
    public ExtJToolBar toolBar = new ExtJToolBar();
    public ScriptEditor editor = new ScriptEditor();
    public JButton closeButton = new JButton("Close");
    public JCheckBox stringIndexCheckBox =
        new JCheckBox("Record/require based on strings instead of indicies (JList, JCombo, JTree)");
    public JCheckBox colorCheckBox = new JCheckBox("Include colors requirements when testing Grids");

    /**
     * Installed by the constructor as a ComponentEventRecorder hosted by this frame; Record starts
     * it, and Stop and closeWindow stop it.
     */
    public Lifecycle recorder;
    /**
     * Receives the script text from both play actions; setExecutor keeps the completion listener
     * attached only to the current ScriptRunner.
     */
    public CommandSink executor;

    public ScriptRunner.ScriptListener listener;
    /**
     * True from the start of a play action until showError runs, either at the end of the run or
     * when runCommand throws.
     */
    public boolean playing;
    /**
     * Set only after recorder.start succeeds and cleared by Stop even when stopping throws; accept
     * ignores paths while it is false.
     */
    public boolean recording;
    /**
     * Set by any document change, including loaded and recorded text, and cleared only by a
     * successful save; closeWindow asks for confirmation while it is set.
     */
    public boolean modified;
    /**
     * The last path that was appended normally; accept compares each new path with it, and the
     * in-place inserts don't replace it.
     */
    public ComponentPath lastPath;

    public ScriptFrame() {
        super("Script");

        // Created before setExecutor runs, because setExecutor registers this listener with the
        // new ScriptRunner.
        listener = new ScriptEventHandler();
        
        setRecorder(new ComponentEventRecorder(this));
        setExecutor(new ScriptRunner());

        // The toolbar order follows the call order: open, save, record, stop, play all, play
        // selected, with separators between groups.
        addAction(new OpenAction2());
        addAction(new SaveAction2());
        toolBar.addSeparator();
        addAction(new RecordAction());
        addAction(new StopAction());
        toolBar.addSeparator();
        addAction(new PlayAllAction());
        addAction(new PlaySelectedAction());

        // Layout the GUI
        panel.setBorder(new EmptyBorder(6, 6, 6, 6));
        panel.setLayout(new ExtGridBagLayout());
        // Toolbar in row 0, the editor in row 1 taking all spare space through its weights of 1.0,
        // the checkboxes in rows 2 and 3, and the close button in column 1 spanning rows 2 and 3
        // at the south-east.
        panel.add(toolBar, new GridBagConstraints(0,
                                                  0,
                                                  1,
                                                  1,
                                                  1.0,
                                                  0.0,
                                                  GridBagConstraints.NORTHWEST,
                                                  GridBagConstraints.HORIZONTAL,
                                                  new Insets(6, 6, 6, 6),
                                                  0,
                                                  0));
        panel.add(new JScrollPane(editor), new GridBagConstraints(0,
                                                                  1,
                                                                  1,
                                                                  1,
                                                                  1.0,
                                                                  1.0,
                                                                  GridBagConstraints.NORTHWEST,
                                                                  GridBagConstraints.BOTH,
                                                                  new Insets(6, 6, 6, 6),
                                                                  0,
                                                                  0));
        panel.add(stringIndexCheckBox, new GridBagConstraints(0,
                                                              2,
                                                              1,
                                                              1,
                                                              0.0,
                                                              0.0,
                                                              GridBagConstraints.NORTHWEST,
                                                              GridBagConstraints.HORIZONTAL,
                                                              new Insets(6, 6, 6, 6),
                                                              0,
                                                              0));
        panel.add(colorCheckBox, new GridBagConstraints(0,
                                                              3,
                                                              1,
                                                              1,
                                                              0.0,
                                                              0.0,
                                                              GridBagConstraints.NORTHWEST,
                                                              GridBagConstraints.HORIZONTAL,
                                                              new Insets(6, 6, 6, 6),
                                                              0,
                                                              0));
        panel.add(closeButton, new GridBagConstraints(1,
                                                            2,
                                                            1,
                                                            2,
                                                            0.0,
                                                            0.0,
                                                            GridBagConstraints.SOUTHEAST,
                                                            GridBagConstraints.NONE,
                                                            new Insets(6, 6, 6, 6),
                                                            0,
                                                            0));
        setContentPane(panel);
        editor.setEditable(true);
        editor.setPreferredSize(new Dimension(300, 300));
        
        JavaSyntaxKit.getConfig(JavaSyntaxKit.class).put("RightMarginColumn", "0");
        // The kit's insert-date action runs a Rhino-style JavaScript file; without such a script
        // engine (none in the JDK since 15) installing the kit fails, so that action is left out.
        JavaSyntaxKit.getConfig(JavaSyntaxKit.class).remove("Action.insert-date");
        // The kit is installed only after the config edits above, so that it is created with them
        // in place.
        editor.setEditorKit(new JavaSyntaxKit());
        // The kit's first use registers its kits for every content type; plain text panes
        // elsewhere (message dialogs, outside a scroll pane) keep Swing's own kit.
        JEditorPane.registerEditorKitForContentType("text/plain", "javax.swing.JEditorPane$PlainEditorKit");
        
        // Every insert, removal or attribute change sets modified, so opening a file or recording
        // a line also marks the script unsaved.
        editor.getDocument().addDocumentListener(this);
        closeButton.addActionListener(this);
        // Starts the listening that the play actions stop and showError starts again.
        actions.startListening();
        // A title-bar close goes through closeWindow, so unsaved changes can stop the window from
        // closing.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent ev) {
                closeWindow();
            }
        });
        pack();
        // The frame shows itself on construction; callers don't need to call setVisible.
        setVisible(true);
    }

    /**
     * This method implements the {@link ComponentEventRecorder.RecorderHost} interface
     */
    @Override
    public void accept(ComponentPath path) {
        // Three cases are checked against lastPath, and each also needs lastPath's text to still
        // be the editor's last non-empty line: a repeat of the same SelectAction path is dropped;
        // an Approve, SelectFile or SelectFiles path after a first-step NamedSelector named
        // dlgFileReadOnly, dlgFileExists or dlgFileCannotSave is inserted; a TabSelector on
        // tbpMainTabbedPane after dlgSetupUnsavedChanges is inserted. Anything else is appended.
        if (recording) {
            // Do we need to accept this?
            if (
                lastPath != null &&
                (
                    (
                        // Ignore multiple selections of the same action
                        lastPath.window instanceof SelectAction &&
                        lastPath.equals(path) &&
                        lastPath.toString().equals(editor.currentLine())
                    ) ||
                    (
                        // An approval or file selection right after one of the file dialogs goes in place of the previous line
                        (
                            path.window instanceof Approve ||
                            path.window instanceof SelectFile ||
                            path.window instanceof SelectFiles
                        ) &&
                        lastPath.steps.get(0) instanceof NamedSelector &&
                        lastPath.toString().equals(editor.currentLine()) &&
                        (
                            "dlgFileReadOnly".equals(((NamedSelector)lastPath.steps.get(0)).getName()) ||
                            "dlgFileExists".equals(((NamedSelector)lastPath.steps.get(0)).getName()) ||
                            "dlgFileCannotSave".equals(((NamedSelector)lastPath.steps.get(0)).getName())
                        )
                    ) ||
                    (
                        // A tab selection on tbpMainTabbedPane right after the unsaved changes dialog goes in place of the previous line
                        path.window instanceof TabSelector &&
                        ((TabbedPaneSelector)(path.steps.get(path.steps.size()-1))).getName().equals("tbpMainTabbedPane") &&
                        lastPath.steps.get(0) instanceof NamedSelector &&
                        lastPath.toString().equals(editor.currentLine()) &&
                        "dlgSetupUnsavedChanges".equals(((NamedSelector)lastPath.steps.get(0)).getName())
                    )
                )
            ) {
                // Repeated selections are dropped, the dialog cases are inserted
                if (
                    !(
                        lastPath.window instanceof SelectAction &&
                        lastPath.equals(path) &&
                        lastPath.toString().equals(editor.currentLine())
                    )
                ) {
                    // insertLine puts the new line just before the last non-empty line, which
                    // stays in place; lastPath is left unchanged, and the document listener still
                    // sets modified.
                    editor.insertLine(path.toString());
                }
            } else {
                // It isn't one of these cases, so normal
                editor.appendText(path.toString());
                // Only appended paths become lastPath, so a follow-up that was inserted is never
                // itself the basis for the next comparison.
                lastPath = path;
                modified = true;
            }
        }
    }

    /**
     * This method implements the {@link ComponentEventRecorder.RecorderHost} interface
     */
    @Override
    public boolean useItemNames() {
        // Reads the checkbox on every call, so toggling it while recording affects only the paths
        // recorded afterwards.
        return stringIndexCheckBox.isSelected();
    }
    
    /**
     * This method implements the {@link ComponentEventRecorder.RecorderHost} interface
     */
    @Override
    public boolean useSnapshots() {
        // Like useItemNames, this reports the colour checkbox live rather than a value captured
        // when recording started.
        return colorCheckBox.isSelected();
    }

    /**
     * Change the current recorder.
     * @param newRecorder new recorder
     */
    public void setRecorder(Lifecycle newRecorder) {
        // Only the reference is replaced; the previous recorder is neither stopped nor otherwise
        // touched.
        recorder = newRecorder;
    }

    /**
     * Change the current executor.
     * @param newExecutor new executor
     */
    public void setExecutor(CommandSink newExecutor) {
        // The identity check avoids removing and re-adding the listener when the same executor is
        // set again; only ScriptRunner executors get the listener, so any other CommandSink never
        // ends playback through showError.
        if (executor != newExecutor) {
            if (executor instanceof ScriptRunner) {
                ((ScriptRunner)executor).removeListener(listener);
            }
            executor = newExecutor;
            if (newExecutor instanceof ScriptRunner) {
                ((ScriptRunner)newExecutor).addListener(listener);
            }
        }
    }

    /**
     * This method acts like a {@link ScriptRunner.ScriptListener}.
     * @param errMsg error message, or {@code null} for success
     */
    public void showError(final String errMsg) {
        // ScriptEventHandler calls this with null on success, and the play actions call it
        // directly when runCommand throws; either way playing is cleared.
        playing = false;

        // Playback is over, so let the actions update again
        actions.startListening();

        if (errMsg != null) {
            // invokeLater defers the dialog, so the caller returns before the message is shown.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    showMessage(errMsg);
                }
            });
        }
    }

    /**
     * Adds an action to the script window.
     * @param action action to add
     */
    public void addAction(ExtAction action) {
        // Each action goes both on the toolbar and into the action list, so its enabled state is
        // managed along with the others.
        toolBar.addAction(action);
        actions.addAction(action);
    }

    /**
     * Handles notifications from the {@link ScriptRunner} instance.
     */
    class ScriptEventHandler implements ScriptRunner.ScriptListener {
        @Override
        public void onOutput(ScriptRunner.ScriptEvent ev) {
            // ScriptRunner fires this from SwingWorker.done on the event thread, with null text on
            // success, so every finished run ends playback.
            showError(ev.text);
        }
    }

    /**
     * Shows a message to the user.
     */
    public void showMessage(String message) {
        // Nothing fancy, just report the text to the user
        ScrollableMsgDlg.showMessage(
            this,
            message,
            "PSNext",
            0,
            false);
    }

    public boolean closeWindow() {
        // Only an explicit No cancels; any other answer continues, and false tells the caller that
        // the window stayed open.
        if (modified && MessageDialog.showConfirm(this, "You have unsaved changes.  Do you really want to close?") == JOptionPane.NO_OPTION) {
            return false;
        }
        actions.stopListening();
        // Stop the recorder, ignoring any error
        try {
            // The recorder is stopped even when it isn't recording, and any exception is swallowed
            // so that dispose still runs.
            recorder.stop();
        } catch (Exception ignored) {
        }
        dispose();
        return true;
    }

    public void insertUpdate(DocumentEvent e) {
        // Any typed, loaded or recorded change marks the script unsaved.
        modified = true;
    }
    public void removeUpdate(DocumentEvent e) {
        modified = true;
    }
    public void changedUpdate(DocumentEvent e) {
        modified = true;
    }

    public void actionPerformed(ActionEvent ev) {
        // Only the close button is registered with this listener, so events from any other source
        // do nothing.
        if (ev.getSource() == closeButton) {
            closeWindow();
        }
    }

    class SaveAction2 extends ExtAction {
        public SaveAction2() {
            super(null, "Save", "Save", ImageUtil.loadMenuIcon("save.png"));
        }

        @Override
        public void actionPerformed(ActionEvent ev) {
            //Create the file chooser
            ExtJFileChooser fileChooser = ExtJFileChooser.createConfirming("scripts");

            //Ask the user for the file name
            int chooserOption = fileChooser.showSaveDialog(ScriptFrame.this);
            // Declared outside the try block so that finally can close it when writing fails.
            BufferedWriter out = null;

            if (chooserOption == JFileChooser.APPROVE_OPTION) {
                try {
                    //Write to file
                    out = new BufferedWriter(new FileWriter(fileChooser.getSelectedFile()));
                    out.write(editor.getText());
                    // The finally block closes the writer a second time; closing a BufferedWriter
                    // that is already closed has no effect.
                    out.close();
                    // The flag is cleared only after the buffer has been flushed and the file
                    // closed, so a failure during close leaves it set.
                    modified = false;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // On failure the error is printed and shown, and modified stays set.
                    showMessage(ex.getMessage());
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void applyEnabled(ExtAction action) {
            // Saving, opening and recording are all disabled while recording or playing.
            action.setEnabled(!recording && !playing);
        }
    }

    class OpenAction2 extends ExtAction {

        public OpenAction2() {
            super(null, "Open", "Open", ImageUtil.loadMenuIcon("openfile.png"));
        }

        @Override
        public void actionPerformed(ActionEvent ev) {
            // A plain chooser, unlike Save's confirming one.
            ExtJFileChooser fileChooser = ExtJFileChooser.create("scripts");
            int chooserOption = fileChooser.showOpenDialog(ScriptFrame.this);
            BufferedReader in = null;
            String line = null;
            String newLine = System.getProperty("line.separator");
            StringBuilder script = new StringBuilder();

            if (chooserOption == JFileChooser.APPROVE_OPTION) {
                try {
                    in = new BufferedReader(new FileReader(fileChooser.getSelectedFile()));
                    // Every line, including the last, is rejoined with the platform separator, so
                    // the loaded text always ends with one.
                    while ((line = in.readLine()) != null) { //Note: readLine does not include the line return character
                        script.append(line);
                        script.append(newLine);
                    }
                    // Replacing the whole text fires document events, so a freshly opened script
                    // counts as modified.
                    editor.setText(script.toString());
                } catch (FileNotFoundException fnfex) {
                    showMessage(fnfex.getMessage());
                } catch (IOException ioex) {
                    showMessage(ioex.getMessage());
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void applyEnabled(ExtAction action) {
            action.setEnabled(!recording && !playing);
        }
    }

    class RecordAction extends ExtAction {
        public RecordAction() {
            super(null, "Record", "Record", ImageUtil.loadMenuIcon("greenlight.png"));
        }

        public void actionPerformed(ActionEvent ev) {
            try {
                // recording is set only when start succeeds, so a failed start leaves Record
                // enabled and Stop disabled.
                recorder.start();
                recording = true;
            } catch (Exception ex) {
                showMessage(ex.getMessage());
            }
        }

        @Override
        public void applyEnabled(ExtAction action) {
            action.setEnabled(!recording && !playing);
        }
    }

    class StopAction extends ExtAction {
        public StopAction() {
            super(null, "Stop", "Stop", ImageUtil.loadMenuIcon("redlight.png"));
        }

        public void actionPerformed(ActionEvent ev) {
            try {
                recorder.stop();
            } catch (Exception ex) {
                showMessage(ex.getMessage());
            }
            // Cleared even when stop throws, so the window always leaves recording mode.
            recording = false;
        }

        @Override
        public void applyEnabled(ExtAction action) {
            // Stop is the only action that needs recording to be true.
            action.setEnabled(recording && !playing);
        }
    }

    class PlayAllAction extends ExtAction {
        public PlayAllAction() {
            super(null, "Play All", "Play All", ImageUtil.loadMenuIcon("forward.png"));
        }

        public void actionPerformed(ActionEvent ev) {
            playing = true;
            // The actions are refreshed while playing is true and then stop listening, so they
            // keep that state until showError restarts listening.
            actions.updateAll();
            actions.stopListening();
            try {
                // With a ScriptRunner this only starts a background worker; playing stays true
                // until its completion event reaches showError.
                executor.runCommand(editor.getText());
            } catch (Exception ex) {
                // A failure to start ends playback at once; a null message clears the flags
                // without a dialog.
                showError(ex.getMessage());
            }
            
        }

        @Override
        public void applyEnabled(ExtAction action) {
            // Play All also needs an executor and a non-empty editor.
            action.setEnabled(!recording && !playing && executor != null && !editor.getText().isEmpty());
        }
    }

    class PlaySelectedAction extends ExtAction {
        public PlaySelectedAction() {
            super(null, "Play Selected", "Play Selected", ImageUtil.loadMenuIcon("forward.png"));
        }

        public void actionPerformed(ActionEvent ev) {
            playing = true;
            actions.updateAll();
            actions.stopListening();
            try {
                // Only the selected text is run, so a partial selection is evaluated exactly as
                // selected.
                executor.runCommand(editor.getSelectedText());
            } catch (Exception ex) {
                showError(ex.getMessage());
            }
        }

        @Override
        public void applyEnabled(ExtAction action) {
            // getSelectedText returns null when nothing is selected, which is why null is checked.
            String selected = editor.getSelectedText();

            action.setEnabled(!recording && !playing && executor != null && selected != null && !selected.isEmpty());
        }
    }

    /**
     * Implements a custom text pane.  It doesn't have to be good, just good enough for this.
     */
    class ScriptEditor extends JEditorPane {
        public String lineSeparator;
        /**
         * Set by scanText and read right after it by insertLine and currentLine: the index of the
         * separator before the last non-empty line, or minus the separator length when no
         * separator comes before it.
         */
        public int lineStart;
        /**
         * Set by scanText to the end index (exclusive) of that last non-empty line, before any
         * trailing separators.
         */
        public int lineEnd;

        public ScriptEditor() {
            lineSeparator = System.getProperty("line.separator");
        }

        /**
         * Scans the text in the editor to find the most recent line.
         * @return string containing the editor text
         */
        private String scanText() {
            Document document = getDocument();
            String text = "";

            try {
                // On a BadLocationException the text stays empty and the scan treats it as one
                // empty line.
                text = document.getText(0, document.getLength());
            } catch (BadLocationException ex) {
                ex.printStackTrace();
            }
            // The scan walks backwards over trailing separators; with separator "\n" and text
            // "a\nb\n", the first pass finds index 3, which is an empty line, and the next finds
            // index 1 with lineEnd 3, so the last line is "b".
            for (lineEnd = text.length(); ; lineEnd = lineStart) {
                // Grab the text from the end of the document up to the previous newline
                lineStart = text.lastIndexOf(lineSeparator, lineEnd - 1);
                // With no separator before lineEnd, the setting below makes lineStart plus the
                // separator length equal 0, the start of the text; empty text gives an empty line.
                if (lineStart < 0) {
                    // The whole document is one line
                    lineStart = -lineSeparator.length();
                    break;
                }
                // A gap of exactly one separator length is an empty line, so the loop moves
                // lineEnd back to that separator and searches again.
                if (lineEnd - lineStart > lineSeparator.length()) {
                    // Non-empty line
                    break;
                }
            }
            return text;
        }

        /**
         * Inserts a line into the editor.
         * @param line line of text to insert
         */
        public void insertLine(String line) {
            scanText();
            // The caret goes to the first character of the last non-empty line; for "a\nb\n" that
            // is 2, and inserting "x" gives "a\nx\nb\n".
            setCaretPosition(lineStart + lineSeparator.length());
            // With no selection after setting the caret, replaceSelection simply inserts the text.
            replaceSelection(line + lineSeparator);
        }

        /**
         * Returns the most recent line in the editor.
         */
        public String currentLine() {
            String text = scanText();
            // For "a\nb\n" this is substring(2, 3), "b"; for single-line text with no separator it
            // starts at 0.
            return text.substring(lineStart + lineSeparator.length(), lineEnd);
        }

        /**
         * Appends a line into the editor.
         * @param text line of text to append
         */
        public void appendText(String text) {
            // Make sure we are in append mode, then append the text
            setCaretPosition(getDocument().getLength());
            // The caret moves to the end first, so the text always goes last, followed by a
            // separator that makes each recorded path its own line.
            replaceSelection(text + lineSeparator);
        }
    }
}
