/*
 * Builds a small Swing window with a Go button, a panel of fifty labels and a check box, and uses
 * it to exercise cross-thread updates. Each click disables the button and starts a worker thread.
 * For 500 rounds the thread burns CPU on math calls, then hands one batch of component updates to
 * EDTRunner. After the last round a final EDTRunner task re-enables the button. WindowStarter
 * wraps the constructor in a Runnable.
 */
package com.selsaza.psnext.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class NimbusTest implements ActionListener {
    public JFrame frame;
    public Thread thread;
    public JCheckBox checkBox = new JCheckBox();
    public JButton goButton = new JButton("Go");
    public JPanel panel = new JPanel();
    public JLabel label = new JLabel();
    /**
     * All fifty labels are added to the centre panel by the constructor and rewritten together on
     * every round.
     */
    public JLabel[] labels = new JLabel[50];

    public NimbusTest() {
        frame = new JFrame();
        frame.setSize(200,150);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(goButton,BorderLayout.NORTH);
        frame.getContentPane().add(panel,BorderLayout.CENTER);
        frame.getContentPane().add(checkBox,BorderLayout.SOUTH);
        frame.getContentPane().add(label,BorderLayout.EAST);
        frame.getContentPane().add(new JCheckBox("xxx"),BorderLayout.WEST);
        for (int i = 0; i<labels.length; i++) {
            labels[i] = new JLabel();
            panel.add(labels[i]);
        }

        // Each click is handled by actionPerformed, which starts a new worker thread.
        goButton.addActionListener(this);
        frame.show();

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A new thread is built per click and replaces the previous reference in the field; the
        // button is disabled before start, so a second run can only begin after the final EDT task
        // re-enables it.
        thread = new Thread() {
           @Override
           public void run() {
              for (int i =0; i<500; i++) {

                 // Busy loop whose results are discarded; it only keeps the worker thread occupied
                 // between updates.
                 for (int j = 0; j<10000; j++) {
                    Math.acos(j/10000);
                    Math.atan(j);
                 }

                 // The loop variable changes each round, so a final copy is taken for the
                 // anonymous class to read.
                 final int fi = i;
                 EDTRunner.executeQuietly(new EDTRunner() {
                    @Override
                    public Object compute() throws Throwable {
                       checkBox.setText("int i is: " + fi);
                       label.setText("" + fi);
                       // Flipping the selection each round makes the check box alternate, e.g.
                       // selected on odd rounds when it starts unselected.
                       checkBox.setSelected(!checkBox.isSelected());
                       for (int i = 0; i<labels.length; i++) {
                          JPanel p = new JPanel();
                          labels[i].setText("" + fi);
                          // The red component is (fi % 64) * 4, so it stays within 0..252; e.g. fi
                          // = 70 gives 6 * 4 = 24.
                          panel.setBackground(new Color(fi % 64*4,128,128));
                          panel.repaint();
                       }
                       return null;
                    }
                 }, true);
                // simulate work in the main loop
                for (int j = 0; j<200000; j++) {
                   Math.acos(j/10000);
                   Math.atan(j);
                }

              }
              // Runs once after all 500 rounds, undoing the disable done before the thread
              // started.
              EDTRunner.executeQuietly(new EDTRunner() {
                 @Override
                 public Object compute() throws Throwable {
                    goButton.setEnabled(true);
                    return null;
                 }
              }, true);
           }
        };

        goButton.setEnabled(false);
        thread.start();
    }

    public static final class WindowStarter implements Runnable {

        @Override
        public void run() {
            new NimbusTest();
        }
    }
}
