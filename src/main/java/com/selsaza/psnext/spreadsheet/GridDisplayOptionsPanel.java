/*
 * Builds a panel that edits a private copy of a GridDisplayOptions through two font pickers, color
 * buttons each paired with a swatch, a radio group for the row background mode, and checkboxes for
 * gradient override and border shadow. Color buttons open a chooser and write the result straight
 * into the copy, and the radios and checkboxes update it through actionPerformed. Fonts are read
 * from their pickers only when getOptions is called. After each change that affects what applies,
 * updateEnabledState disables the alternate-background and gradient buttons as needed, and
 * refreshSwatches repaints swatch colors from the copy.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJColorChooser;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FontPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class GridDisplayOptionsPanel extends JPanel implements ActionListener
{
	/**
	 * Loaded once for the class and shared by every instance; all label, tooltip and chooser-title
	 * keys below are looked up in it.
	 */
	public static ResourceBundle messages = ExtResourceBundle.forBaseName("spreadsheet.GridDisplayOptionsPanel");

	public FontPanel headerFontPanel;
	public FontPanel bodyFontPanel;
	private ExtJLabel headerFontLabel;
	private ExtJLabel bodyFontLabel;
	private JPanel contentPanel;
	private ExtJLabel bodyFgColorLabel = new ExtJLabel();
	private ExtJLabel bodyBgColorLabel = new ExtJLabel();
	private ExtJLabel altBgColorLabel = new ExtJLabel();
	private ExtJLabel gridLineColorLabel = new ExtJLabel();
	private ExtJLabel bodyFgSwatch = new ExtJLabel();
	private ExtJLabel bodyBgSwatch = new ExtJLabel();
	private ExtJLabel gridLineSwatch = new ExtJLabel();
	private ExtJLabel altBgSwatch = new ExtJLabel();
	private ExtJLabel gradientSwatch = new ExtJLabel();
	private ExtJLabel rowModeLabel = new ExtJLabel();
	public ButtonGroup rowModeGroup = new ButtonGroup();
	private ExtJRadioButton solidRadio = new ExtJRadioButton();
	private ExtJRadioButton transparentRadio = new ExtJRadioButton();
	private ExtJRadioButton alternateRadio = new ExtJRadioButton();
	private ExtJButton bodyFgButton = new ExtJButton();
	private ExtJButton bodyBgButton = new ExtJButton();
	private ExtJButton altBgButton = new ExtJButton();
	private ExtJButton gradientButton = new ExtJButton();
	private ExtJButton gridLineButton = new ExtJButton();
	private ExtJCheckBox overrideGradientBox = new ExtJCheckBox();
	private ExtJCheckBox borderShadowBox = new ExtJCheckBox();

	/**
	 * This is the working copy every handler edits, and getOptions returns this same object rather
	 * than a new one.
	 */
	public GridDisplayOptions displayOptions;

	public GridDisplayOptionsPanel(GridDisplayOptions options)
	{
		super();
		// Copying keeps edits away from the caller's instance until the caller takes the result
		// from getOptions.
		displayOptions = new GridDisplayOptions(options);

		setLayout(new BorderLayout());

		headerFontPanel = new FontPanel(displayOptions.headerFont, false);
		bodyFontPanel = new FontPanel(displayOptions.bodyFont, false);

		headerFontLabel = new ExtJLabel();
		headerFontLabel.setBundleText(messages, "SS_header_font");
		bodyFontLabel = new ExtJLabel();
		bodyFontLabel.setBundleText(messages, "SS_body_font");

		borderShadowBox.setTextFromBundle(messages, "Border_shadow");
		borderShadowBox.setSelected(displayOptions.isBorderShadow());

		rowModeLabel.setBundleText(messages, "SS_bg_color_mode");
		solidRadio.bindBundle(messages, "Solid_background");
		transparentRadio.bindBundle(messages, "Transparent_background");
		alternateRadio.bindBundle(messages, "Alternate_row_backgrounds");
		rowModeGroup.add(solidRadio);
		rowModeGroup.add(transparentRadio);
		rowModeGroup.add(alternateRadio);

		// Any mode other than 1 or 2 shows as solid, matching how isTransparent and
		// isAlternateRows read the value.
		if (displayOptions.rowBackgroundMode == 2)
			alternateRadio.setSelected(true);
		else if (displayOptions.rowBackgroundMode == 1)
			transparentRadio.setSelected(true);
		else
			solidRadio.setSelected(true);

		solidRadio.addActionListener(this);
		transparentRadio.addActionListener(this);
		alternateRadio.addActionListener(this);

		bodyFgColorLabel.setBundleText(messages, "Body_font_color");
		bodyFgButton.setName("bBodyFgColor");
		bodyFgColorLabel.setLabelFor(bodyFgButton);
		bodyBgColorLabel.setBundleText(messages, "Body_bg_color");
		bodyBgButton.setName("bBodyBgColor");
		bodyBgColorLabel.setLabelFor(bodyBgButton);
		overrideGradientBox.setTextFromBundle(messages, "Override_gradient");
		overrideGradientBox.setSelected(displayOptions.isOverrideGradient());

		altBgColorLabel.setBundleText(messages, "Alt_bg_color");
		gridLineColorLabel.setBundleText(messages, "Grid_line_color");
		gridLineButton.setName("bGridLineColor");
		gridLineColorLabel.setLabelFor(gridLineButton);

		// Each swatch is an opaque label holding a single space, so the background that
		// refreshSwatches sets fills its 55x20 area; a JLabel is not opaque by default and would
		// not paint that background.
		bodyFgSwatch.setOpaque(true);
		bodyFgSwatch.setText(" ");
		bodyFgSwatch.setPreferredSize(new Dimension(55, 20));

		bodyBgSwatch.setOpaque(true);
		bodyBgSwatch.setText(" ");
		bodyBgSwatch.setPreferredSize(new Dimension(55, 20));

		gridLineSwatch.setOpaque(true);
		gridLineSwatch.setText(" ");
		gridLineSwatch.setPreferredSize(new Dimension(55, 20));

		altBgSwatch.setOpaque(true);
		altBgSwatch.setText(" ");
		altBgSwatch.setPreferredSize(new Dimension(55, 20));

		gradientSwatch.setOpaque(true);
		gradientSwatch.setText(" ");
		gradientSwatch.setPreferredSize(new Dimension(55, 20));

		// Called before layout so the swatches start with the colors of the copy.
		refreshSwatches();

		// Every color button follows the same pattern: zero margins, then an ExtAction carrying a
		// bundle tooltip key and an icon, whose actionPerformed forwards to the matching choose
		// method on this panel.
		bodyFgButton.setMargin(new Insets(0, 0, 0, 0));
		ExtAction action = new ExtAction(messages, "", "Fg_Tip", ImageUtil.getIcon("font_color.png"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				GridDisplayOptionsPanel.this.chooseBodyFgColor(e);
			}
		};
		bodyFgButton.installAction(action);

		bodyBgButton.setMargin(new Insets(0, 0, 0, 0));
		action = new ExtAction(messages, "", "Bg_Tip", ImageUtil.getIcon("bgcolor.png"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				GridDisplayOptionsPanel.this.chooseBodyBgColor(e);
			}
		};
		bodyBgButton.installAction(action);

		altBgButton.setMargin(new Insets(0, 0, 0, 0));
		action = new ExtAction(messages, "", "AltBg_Tip", ImageUtil.getIcon("bgcolor.png"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				GridDisplayOptionsPanel.this.chooseAltBgColor(e);
			}
		};
		altBgButton.installAction(action);

		gridLineButton.setMargin(new Insets(0, 0, 0, 0));
		action = new ExtAction(messages, "", "GridLine_Tip", ImageUtil.getIcon("bgcolor.png"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				GridDisplayOptionsPanel.this.chooseGridLineColor(e);
			}
		};
		gridLineButton.installAction(action);

		gradientButton.setMargin(new Insets(0, 0, 0, 0));
		action = new ExtAction(messages, "", "Gradient_Tip", ImageUtil.getIcon("bgcolor.png"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				GridDisplayOptionsPanel.this.chooseGradientColor(e);
			}
		};
		gradientButton.installAction(action);

		// Both checkboxes route through actionPerformed like the radios, which tells them apart by
		// event source.
		overrideGradientBox.addActionListener(this);
		borderShadowBox.addActionListener(this);

		// Rows 0 to 3 and row 6 put labels in column 0 with their controls to the right. The font
		// pickers span six columns so that they line up with row 3, the widest row.
		contentPanel = new JPanel();
		contentPanel.setLayout(new ExtGridBagLayout());

		contentPanel.add(headerFontLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(12, 12, 6, 0), 0, 0));
		contentPanel.add(headerFontPanel, new GridBagConstraints(1, 0, 6, 1, 0.1, 0.1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(12, 0, 6, 12), 0, 0));

		contentPanel.add(bodyFontLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(12, 12, 6, 0), 0, 0));
		contentPanel.add(bodyFontPanel, new GridBagConstraints(1, 1, 6, 1, 0.1, 0.1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(12, 0, 6, 12), 0, 0));

		contentPanel.add(bodyFgColorLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(12, 12, 6, 6), 0, 0));
		contentPanel.add(bodyFgButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(12, 6, 6, 12), 0, 0));
		contentPanel.add(bodyFgSwatch, new GridBagConstraints(2, 2, 1, 1, 0.1, 0.1,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(12, 0, 6, 12), 0, 0));

		contentPanel.add(bodyBgColorLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(12, 12, 6,12), 0, 0));
		contentPanel.add(bodyBgButton, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(12, 6, 6, 6), 0, 0));
		contentPanel.add(bodyBgSwatch, new GridBagConstraints(2, 3, 1, 1, 0.1, 0.1,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(12, 0, 6, 12), 0, 0));
		contentPanel.add(overrideGradientBox, new GridBagConstraints(3, 3, 1, 1, 0.1, 0.1,
				GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(12, 0, 6, 6), 0, 0));
		contentPanel.add(gradientButton, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(12, 0, 6, 6), 0, 0));
		contentPanel.add(gradientSwatch, new GridBagConstraints(5, 3, 1, 1, 0.1, 0.1,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(12, 0, 6, 12), 0, 0));

		// Holds the largest weight in row 3, so spare width goes here and the gradient controls
		// stay packed to the left.
		final ExtJLabel fillerLabel = new ExtJLabel();
		contentPanel.add(fillerLabel, new GridBagConstraints(6, 3, 1, 1, 1.1, 1.1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(12, 0, 6, 12), 0, 0));

		// Rows 4 and 5 are left empty; GridBagLayout gives empty rows no height, so the grid line
		// row sits directly below row 3.
		contentPanel.add(gridLineColorLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(12, 12, 6, 6), 0, 0));
		contentPanel.add(gridLineButton, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(12, 6, 6, 6), 0, 0));
		contentPanel.add(gridLineSwatch, new GridBagConstraints(2, 6, 1, 1, 0.1, 0.1,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(12, 0, 6, 12), 0, 0));

		// Puts the alternate radio, its color button and its swatch on one line. The fixed 12x12
		// fillers space them, and equal minimum, preferred and maximum sizes stop BoxLayout from
		// stretching the button or swatch.
		JPanel tinyPanel = new JPanel();
		solidRadio.setAlignmentX(LEFT_ALIGNMENT);
		transparentRadio.setAlignmentX(LEFT_ALIGNMENT);
		alternateRadio.setAlignmentX(LEFT_ALIGNMENT);

		altBgButton.setPreferredSize(new Dimension(26, 26));
		altBgSwatch.setPreferredSize(new Dimension(55, 20));
		altBgButton.setMaximumSize(new Dimension(26, 26));
		altBgSwatch.setMaximumSize(new Dimension(55, 20));
		altBgButton.setMinimumSize(new Dimension(26, 26));
		altBgSwatch.setMinimumSize(new Dimension(55, 20));

		tinyPanel.setLayout(new BoxLayout(tinyPanel, BoxLayout.LINE_AXIS));
		tinyPanel.add(alternateRadio);
		Dimension dim1 = new Dimension(12, 12);
		tinyPanel.add(new Box.Filler(dim1, dim1, dim1));
		tinyPanel.add(altBgButton);
		Dimension dim2 = new Dimension(12, 12);
		tinyPanel.add(new Box.Filler(dim2, dim2, dim2));
		tinyPanel.add(altBgSwatch);

		solidRadio.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		transparentRadio.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		alternateRadio.setAlignmentX(JComponent.LEFT_ALIGNMENT);

		// The mode label, the three radios and the shadow checkbox each span all seven columns,
		// with the radios indented 24 pixels against 12 for the label.
		contentPanel.add(rowModeLabel, new GridBagConstraints(0, 7, 7, 1, 0.1, 0.1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(12, 12, 0, 12), 0, 0));
		contentPanel.add(solidRadio, new GridBagConstraints(0, 8, 7, 1, 0.1, 0.1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(12, 24, 0, 12), 0, 0));
		contentPanel.add(transparentRadio, new GridBagConstraints(0, 9, 7, 1, 0.1, 0.1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(9, 24, 0, 12), 0, 0));
		contentPanel.add(tinyPanel, new GridBagConstraints(0, 10, 7, 1, 0.1, 0.1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(6, 24, 0, 12), 0, 0));

		contentPanel.add(borderShadowBox, new GridBagConstraints(0, 11, 7, 1, 0.1, 0.1,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(12, 12, 0, 12), 0, 0));

		// Placed at NORTH so the content keeps its preferred height at the top when the panel is
		// taller.
		add(contentPanel, BorderLayout.NORTH);

		// Linking the labels to the face combos gives each label a focus target inside its
		// FontPanel.
		headerFontLabel.setLabelFor(headerFontPanel.faceCombo);
		bodyFontLabel.setLabelFor(bodyFontPanel.faceCombo);

		// Runs last so that the starting mode and override flag set the enabled state of their
		// dependent buttons.
		updateEnabledState();
	}

	/**
	 * Pushes all five swatch colors from the copy at once, so each chooser can call this after
	 * changing any single color.
	 */
	public void refreshSwatches()
	{
		bodyFgSwatch.setBackground(displayOptions.bodyFgColor);
		bodyBgSwatch.setBackground(displayOptions.bodyBgColor);
		altBgSwatch.setBackground(displayOptions.altBgColor);
		gridLineSwatch.setBackground(displayOptions.gridLineColor);
		gradientSwatch.setBackground(displayOptions.gradientColor);
	}

	/**
	 * Fonts are collected here rather than on each picker change, so the returned object reflects
	 * the pickers only as of this call; colors and modes are already current.
	 */
	public GridDisplayOptions getOptions()
	{
		displayOptions.headerFont = headerFontPanel.getCurrentFont();
		displayOptions.bodyFont = bodyFontPanel.getCurrentFont();

		return displayOptions;
	}

	/**
	 * The enabled state of headerFontLabel acts as a panel-wide switch: while it is disabled, the
	 * dependent buttons stay off regardless of the options.
	 */
	public void updateEnabledState()
	{
		// turn altBg selection controls off if not alt rows
		boolean b = headerFontLabel.isEnabled() && displayOptions.isAlternateRows();
		altBgColorLabel.setEnabled(b);
		altBgButton.setEnabled(b);

		// turn gradient controls off if override not set
		b = headerFontLabel.isEnabled() && displayOptions.isOverrideGradient();
		gradientButton.setEnabled(b);
	}

	/**
	 * All five choose methods share this shape. Each opens the chooser seeded with the current
	 * color, and on a non-null result stores it, refreshes the swatches and repaints; a null
	 * result leaves the option unchanged.
	 */
	public void chooseBodyFgColor(ActionEvent e)
	{
		String title = messages.getString("Select_fg_color");
		Color color = ExtJColorChooser.chooseColor(this, title, displayOptions.bodyFgColor);
		if (color != null)
		{
			displayOptions.bodyFgColor = color;
			refreshSwatches();
			repaint();
		}
	}

	public void chooseBodyBgColor(ActionEvent e)
	{
		String title = messages.getString("Select_bg_color");
		Color color = ExtJColorChooser.chooseColor(this, title, displayOptions.bodyBgColor);
		if (color != null)
		{
			displayOptions.bodyBgColor = color;
			refreshSwatches();
			repaint();
		}
	}

	public void chooseAltBgColor(ActionEvent e)
	{
		String title = messages.getString("Select_alt_bg_color");
		Color color = ExtJColorChooser.chooseColor(this, title, displayOptions.altBgColor);
		if (color != null)
		{
			displayOptions.altBgColor = color;
			refreshSwatches();
			repaint();
		}
	}

	public void chooseGridLineColor(ActionEvent e)
	{
		String title = messages.getString("Select_grid_line_color");
		Color color = ExtJColorChooser.chooseColor(this, title, displayOptions.gridLineColor);
		if (color != null)
		{
			displayOptions.gridLineColor = color;
			refreshSwatches();
			repaint();
		}
	}

	public void chooseGradientColor(ActionEvent e)
	{
		String title = messages.getString("Select_gradient_color");
		Color color = ExtJColorChooser.chooseColor(this, title, displayOptions.gradientColor);
		if (color != null)
		{
			displayOptions.gradientColor = color;
			refreshSwatches();
			repaint();
		}
	}

	/**
	 * Each radio writes the mode value that GridDisplayOptions tests: 0 for solid, 1 for
	 * transparent and 2 for alternate. Mode and override changes re-run updateEnabledState because
	 * they decide which color buttons apply, while the border shadow box gates no other control.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == overrideGradientBox)
		{
			displayOptions.setOverrideGradient(overrideGradientBox.isSelected());
			updateEnabledState();
		}
		else if (e.getSource() == solidRadio)
		{
			displayOptions.setRowBackgroundMode(0);
			updateEnabledState();
		}
		else if (e.getSource() == transparentRadio)
		{
			displayOptions.setRowBackgroundMode(1);
			updateEnabledState();
		}
		else if (e.getSource() == alternateRadio)
		{
			displayOptions.setRowBackgroundMode(2);
			updateEnabledState();
		}
		else if (e.getSource() == borderShadowBox)
			displayOptions.setBorderShadow(borderShadowBox.isSelected());
	}

}
