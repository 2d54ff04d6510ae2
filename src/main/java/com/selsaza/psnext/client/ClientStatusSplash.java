/*
 * Shows a startup window with a centred caption, three text rows (status, detail, licence expiry)
 * and a progress bar, and lets the startup drive it through the progress interface. open and close
 * show and hide the window, while setMessage and setStatus both write the status row and
 * setSubtitle writes the detail row. Null or empty text is shown as one space, the text each row
 * starts with.
 */
package com.selsaza.psnext.client;

import com.selsaza.psnext.util.BasicProgressInterface;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * The window shown while the client starts: the current step, a progress bar and the licence
 * expiry note. It also serves as the progress display of the startup.
 */
public class ClientStatusSplash extends JWindow implements BasicProgressInterface {
    public static final long serialVersionUID = 1L;

    /** Texts of the startup steps. */
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("client.ClientStatusSplash");

    private JLabel captionLabel = new JLabel("", SwingConstants.CENTER);
    private JLabel statusLabel = new JLabel(" ");
    private JLabel detailLabel = new JLabel(" ");
    private JLabel expireLabel = new JLabel(" ");
    private JProgressBar progressBar = new JProgressBar();

    public ClientStatusSplash(Frame owner) {
        super(owner);
        setName("ClientStatusSplash");
        JPanel panel = new JPanel(new BorderLayout(6, 6));
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray),
                BorderFactory.createEmptyBorder(12, 12, 12, 12)));
        JPanel texts = new JPanel(new GridLayout(3, 1));
        texts.setOpaque(false);
        texts.add(statusLabel);
        texts.add(detailLabel);
        texts.add(expireLabel);
        panel.add(captionLabel, BorderLayout.NORTH);
        panel.add(texts, BorderLayout.CENTER);
        panel.add(progressBar, BorderLayout.SOUTH);
        getContentPane().add(panel);
        // The size must be set before centring, because setLocationRelativeTo places the window by
        // its current size.
        setSize(new Dimension(420, 150));
        setLocationRelativeTo(owner);
    }

    public void showSplash() {
        setVisible(true);
        toFront();
    }

    public void setStatusText(String text) {
        // With " " in place of blank text, a row never holds an empty string.
        statusLabel.setText(text == null || text.length() == 0 ? " " : text);
    }

    public void setExpireText(String text) {
        expireLabel.setText(text == null || text.length() == 0 ? " " : text);
    }

    public void setProgressMax(int max) {
        progressBar.setMaximum(max);
        // A new maximum restarts the count at zero.
        progressBar.setValue(0);
    }

    public void incrementProgress() {
        // Steps past the maximum are dropped: with maximum 3, a fourth call leaves the value at 3.
        if (progressBar.getValue() < progressBar.getMaximum())
            progressBar.setValue(progressBar.getValue() + 1);
    }

    // progress display of the startup

    public void setCaption(String caption) {
        captionLabel.setText(caption);
    }

    public void open() {
        showSplash();
    }

    /**
     * Only hides the window, so it can be opened again, and always reports success.
     */
    public boolean close() {
        setVisible(false);
        return true;
    }

    public void setDescription(String description) {
        detailLabel.setText(description == null || description.length() == 0 ? " " : description);
    }

    public void setMessage(String message) {
        setStatusText(message);
    }

    public void setStatus(String status) {
        setStatusText(status);
    }

    public void setSubtitle(String detail) {
        setDescription(detail);
    }

    public void setProgress(int value, int max) {
        // The maximum goes first because the bar's model clamps values to its range: with an old
        // maximum of 3, setting 5 first would stick at 3.
        progressBar.setMaximum(max);
        progressBar.setValue(value);
    }

    public void reset() {
        setStatusText("");
        setDescription("");
        // The maximum, caption and expiry text are kept.
        progressBar.setValue(0);
    }
}
