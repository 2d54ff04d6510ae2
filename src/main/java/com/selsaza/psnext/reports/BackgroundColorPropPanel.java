/*
 * A Swing panel for editing a background fill, made of a start colour and an optional gradient
 * that has a direction and an end colour. The constructor edits a copy of the given
 * ExtBackgroundColor, and applyTo hands that copy to the chart parameters. The direction is stored
 * as the combo index minus one, so -1 means no gradient and 0 to 2 follow the remaining combo
 * entries in order. Each colour button opens a chooser and, when a colour is picked, updates the
 * stored colour and its swatch panel. Colour picks and combo changes both go through fireChanged,
 * which passes the event on to the listener with this panel as its source.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtBackgroundColor;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJColorChooser;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTipProviderPanel;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JLabel;

public class BackgroundColorPropPanel extends ExtJTitledPanel
{

    public static final ResourceBundle bundle = ExtResourceBundle.forBaseName("reports.GridPropDlg");
	/**
	 * Working copy edited by the controls; applyTo passes this object itself to the chart
	 * parameters.
	 */
	public ExtBackgroundColor backgroundColor = null;
    private ExtJLabel hintLabel = new ExtJLabel();
    private ExtJLabel gradientLabel = null;
    private ExtJComboBox gradientCombo = null;
    private ExtJLabel gradientColorLabel = null;
    private ExtJTipProviderPanel gradientPanel = null;
    private ExtJButton gradientButton = null;
    private ExtJLabel backgroundLabel = new ExtJLabel();
    private ExtJTipProviderPanel backgroundPanel = new ExtJTipProviderPanel();
    private ExtJButton backgroundButton = new ExtJButton();
	public ActionListener listener;
	
    public BackgroundColorPropPanel(ExtBackgroundColor backgroundColor, ActionListener listener)
    {
		super(new ExtGridBagLayout());
		try {
			this.backgroundColor = new  ExtBackgroundColor(backgroundColor);
			// defaults
			if (this.backgroundColor.startColor == null) {
				this.backgroundColor.startColor = Color.WHITE;
			}
			// A missing end colour defaults to gray only when a gradient direction is already set;
			// with direction -1 it is left as it is.
			if (this.backgroundColor.direction != -1) {
				if (backgroundColor.endColor==null) {
					this.backgroundColor.endColor=Color.GRAY;
				}
			}
			// layout
	        buildLayout();
			backgroundPanel.setBackground(this.backgroundColor.startColor);
			if (this.backgroundColor.direction == -1) {
				gradientColorLabel.setEnabled(false);
				gradientButton.setEnabled(false);
				gradientPanel.setBackground(getBackground());
			}
			else
			{
				gradientPanel.setBackground(this.backgroundColor.endColor);
			}
			// The combo index is direction + 1, e.g. a direction of -1 selects entry 0, the
			// no-gradient entry.
			gradientCombo.setSelectedIndex(this.backgroundColor.direction+1);
			// Assigned only after the combo selection above, so a change handled during
			// construction cannot reach the listener.
			this.listener = listener;
		} catch (Exception ex) {
			// Any exception, including one from buildLayout, is reported here rather than thrown,
			// so the panel may be left only partly set up.
			ErrorProcessing.reportWithContext(ex, "Initialization of GridPropDlg failed");
		}
	}
    
    /**
     * Creates the gradient controls and wires the button and combo handlers. It then lays out a
     * grid with the background label, swatch and button in row 0, the gradient label and combo in
     * row 1, the gradient colour label, swatch and button in row 2, and the hint label in row 3.
     */
    private void buildLayout() throws java.lang.Exception
    {
        backgroundPanel.setName("panelBGColor");
        backgroundButton.setNameFromBundle(bundle, "bBGColor");
        backgroundButton.setMargin(new Insets(0, 0, 0, 0));
        backgroundButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
        backgroundButton.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                BackgroundColorPropPanel.this.chooseBackgroundColor(e);
            }
        });
        
        backgroundLabel.setBundleText(bundle, "backgroundColorLabel_Text");
        backgroundLabel.setLabelFor(backgroundPanel);
        
        gradientLabel = new ExtJLabel();

        // The entry order fixes the direction values, since onGradientChanged stores the index
        // minus one.
        gradientCombo = new ExtJComboBox(new String[] 
            {
                bundle.getString("None"), bundle.getString("Horizontal"),
                bundle.getString("Vertical"), bundle.getString("Diagonal")
            });

        gradientColorLabel = new ExtJLabel();
        gradientPanel = new ExtJTipProviderPanel();
        gradientButton = new ExtJButton();
        gradientPanel.setName("panelGradient");
        gradientCombo.setName("cbGradient");
        gradientButton.setNameFromBundle(bundle, "bGradient");
        gradientLabel.setBundleText(bundle, "gradientLabel_Text");
        gradientLabel.setLabelFor(gradientCombo);
        gradientButton.setMargin(new Insets(0, 0, 0, 0));
        gradientButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
        gradientButton.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
				BackgroundColorPropPanel.this.chooseGradientColor(e);
            }
        });
        gradientColorLabel.setBundleText(bundle, "gradientColorLabel_Text");
        gradientColorLabel.setLabelFor(gradientPanel);
        gradientCombo.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onGradientChanged(e);
            }
        });

        int row=0;
        add(this.backgroundLabel, new GridBagConstraints(0, row, 1, 1, 0.0D, 0.0D,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5,
                5, 0), 0, 0));
        add(backgroundPanel, new GridBagConstraints(1, row, 1, 1, 0.0D, 0.0D,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
                0, 5, 5, 0), 0, 0));
        add(backgroundButton, new GridBagConstraints(2, row++, 1, 1, 0.0D, 0.0D,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5,
                5, 0), 0, 0));

        add(gradientLabel, new GridBagConstraints(0, row, 1, 1, 0.0D, 0.0D,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5,
                5, 0), 0, 0));
        add(gradientCombo, new GridBagConstraints(1, row++, 1, 1, 0.0D, 0.0D,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5,
                5, 0), 0, 0));

        add(gradientColorLabel, new GridBagConstraints(0, row, 1, 1, 0.0D, 0.0D,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
                0, 0), 0, 0));
        add(gradientPanel, new GridBagConstraints(1, row, 1, 1, 0.0D, 0.0D,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 5, 5, 0), 0, 0));
        add(gradientButton, new GridBagConstraints(2, row++, 1, 1, 0.0D, 0.0D,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5,
                5, 0), 0, 0));

        add(hintLabel, new GridBagConstraints(1, row++, 1, 1, 0.0D, 0.0D,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
                0, 0), 0, 0));
        // An empty label in column 3 with weight 1 in both directions takes up the spare space, so
        // the real controls stay packed toward the top left.
        add(new JLabel(), new GridBagConstraints(3, row, 1, 1, 1.0D, 1.0D,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
                0, 0), 0, 0));
    }
	
	public void fireChanged(java.awt.event.ActionEvent e)
	{
		// Does nothing without a listener; otherwise the event's source is replaced with this
		// panel, so the listener sees the panel rather than the button or combo.
		if (this.listener!=null) {
			e.setSource(this);
			this.listener.actionPerformed(e);
		}
	}

	public void chooseBackgroundColor(java.awt.event.ActionEvent e)
	{
		Color color = ExtJColorChooser.chooseColor(this, bundle.getString("Choose_Grid_FillPrompt"), backgroundColor.startColor);
		// A null result leaves the stored colour and the swatch unchanged and fires no change.
		if (color != null)
		{
			backgroundColor.startColor = color;
			backgroundPanel.setBackground(backgroundColor.startColor);
			fireChanged(e);
		}
	}

	public void chooseGradientColor(java.awt.event.ActionEvent e)
	{
		// Starts the chooser at the current end colour, which is null only if no gradient has set
		// one yet.
		Color color = ExtJColorChooser.chooseColor(this, bundle.getString("Choose_Gradient_ColorPrompt"), backgroundColor.endColor);
		if (color != null)
		{
			backgroundColor.endColor = color;
			gradientPanel.setBackground(backgroundColor.endColor);
			fireChanged(e);
		}
	}
	
    public void onGradientChanged(java.awt.event.ActionEvent e)
	{
		// The index minus one gives the stored direction, e.g. index 2 gives 1 and index 0 gives
		// -1.
		int sel = gradientCombo.getSelectedIndex() - 1;
		if (sel != -1)
		{
			if (backgroundColor.endColor == null) {}
		}
		
		// update the controls and store the selected direction
		if (sel == -1) {
			gradientColorLabel.setEnabled(false);
			gradientButton.setEnabled(false);
			// With no gradient, the swatch takes the panel's own background so that it looks
			// empty, while the stored end colour is kept for a later gradient choice.
			gradientPanel.setBackground(getBackground());
		}
		else
		{
			if (backgroundColor.endColor==null) {
				// A gradient that lacks an end colour gets one that contrasts with the start.
				// White starts get black, and any other start gets white. The check compares
				// colour values, so any start colour equal to white counts as white.
				if (Color.WHITE.equals(backgroundColor.startColor)) {
					backgroundColor.endColor = Color.BLACK;
				}
				else
				{
					backgroundColor.endColor = Color.WHITE;
				}
			}
			gradientColorLabel.setEnabled(true);
			gradientButton.setEnabled(true);
			gradientPanel.setBackground(backgroundColor.endColor);
		}
		
		// Stored only after the controls are updated, and then the listener is notified even when
		// the index is unchanged.
		backgroundColor.direction = sel;
		
		fireChanged(e);
	}
	
	public void applyTo(ChartProvider.ChartParams chartParams)
	{
		// Passes the panel's working copy, so it carries every edit made up to this call.
		chartParams.setBackgroundColorInfo(backgroundColor);
	}
	
}
