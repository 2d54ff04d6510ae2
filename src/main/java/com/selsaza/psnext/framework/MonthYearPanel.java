package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.PlainDate;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Shows a month and year with buttons to step to the previous and next month. Each change fires
 * the property "MonthYearPanel.date" (old and new date).
 */
public class MonthYearPanel extends JPanel {
	public static final String DATE_PROPERTY = "MonthYearPanel.date";

	private static final String[] monthNames = new DateFormatSymbols().getMonths();

	private PlainDate date = new PlainDate();
	private JLabel label = new JLabel("", SwingConstants.CENTER);
	private JButton previousButton = new JButton("<");
	private JButton nextButton = new JButton(">");

	public MonthYearPanel() {
		super(new BorderLayout());
		add(previousButton, BorderLayout.WEST);
		add(label, BorderLayout.CENTER);
		add(nextButton, BorderLayout.EAST);
		previousButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				step(-1);
			}
		});
		nextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				step(1);
			}
		});
		updateLabel();
	}

	private void step(int months) {
		PlainDate old = new PlainDate(date);
		date.addMonths(months);
		updateLabel();
		firePropertyChange(DATE_PROPERTY, old, new PlainDate(date));
	}

	private void updateLabel() {
		label.setText(monthNames[date.getMonth()] + " " + date.getYear());
	}

	/** A copy of the shown date. */
	public PlainDate getDate() {
		return new PlainDate(date);
	}

	/** Shows the month of the date (without firing a change). */
	public void setDate(PlainDate d) {
		date = new PlainDate(d);
		updateLabel();
	}
}
