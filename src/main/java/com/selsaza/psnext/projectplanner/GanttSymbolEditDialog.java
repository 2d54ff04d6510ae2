/*
 * A modal dialog that edits a copy of a Gantt symbol, either as a built-in shape with fill and
 * border colors or as an image loaded from a file. The constructor clones the prototype, builds
 * the layout, loads the controls from the prototype and only then registers itself as listener on
 * every control. actionPerformed dispatches on the event source, changes the clone and repaints
 * the preview panel, which holds that same clone. OK sets the confirmed flag before disposing, and
 * callers then read isConfirmed and getSymbol; the dialog calls no setter on the prototype. Swatch
 * and preview sizes come from font metrics in addNotify.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtFileFilter;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJColorChooser;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJFileChooser;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JColorChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class GanttSymbolEditDialog extends ExtJDialog implements ActionListener
{
	/**
	 * Shared by all instances; supplies every label, title and message, and is also passed to the
	 * superclass constructor.
	 */
	private static ResourceBundle resources = ExtResourceBundle.forBaseName("projectplanner.GanttSymbolEditDialog");

	/**
	 * Working clone of the prototype. samplePreview is given this same object, so each handler
	 * only calls a setter and repaints, without handing the symbol over again.
	 */
	private GanttSymbol symbol;
	/**
	 * Becomes true only through the OK button. Cancel or closing the window leaves it false.
	 */
	private boolean confirmed;

	private JPanel mainPanel = new JPanel();
	private ExtGridBagLayout gridBagLayout = new ExtGridBagLayout();
	private ExtJLabel symbolLabel = new ExtJLabel();
	private ExtJComboBox styleCombo = new ExtJComboBox();
	private ExtJLabel fillLabel = new ExtJLabel();
	private JPanel fillColorPanel = new JPanel();
	private ExtJButton selectFillButton = new ExtJButton();
	private ExtJLabel borderLabel = new ExtJLabel();
	private JPanel borderColorPanel = new JPanel();
	private ExtJButton selectBorderButton = new ExtJButton();
	private JPanel buttonPanel = new JPanel();
	private ExtJButton okButton = new ExtJButton();
	private ExtJButton cancelButton = new ExtJButton();
	private ExtJButton helpButton = new ExtJButton();
	private GridLayout buttonLayout = new GridLayout();
	private ExtJTitledPanel samplePanel = new ExtJTitledPanel();
	private ExtJRadioButton builtInRadio = new ExtJRadioButton();
	private ExtJRadioButton fileRadio = new ExtJRadioButton();
	private ButtonGroup radioGroup = new ButtonGroup();
	private ExtJButton selectImageButton = new ExtJButton();
	private GanttSymbolPanel samplePreview = new GanttSymbolPanel();
	private BorderLayout sampleLayout = new BorderLayout();

	/**
	 * Construct dialog.
	 */
	public GanttSymbolEditDialog(GanttSymbol prototype)
	{
		// Construct a modal dialog.
		super(Client.getMainFrame(), resources, "Symbol", true);

		// Clone the original symbol - only update it if OK selected.
		symbol = (GanttSymbol) prototype.clone();
		confirmed = false;

		// Construct components.
		try
		{
			// A failure here is reported and construction goes on, so the dialog may show with an
			// incomplete layout.
			initComponents();
		}
		catch (Exception e)
		{
			ErrorProcessing.reportWithContext(e,"Initialization error in GanttSymbolEditDialog");
		}

		// Give preview panel current symbol.
		samplePreview.setSymbol(symbol);

		// Initialize controls; a shape of -1 marks a file-based symbol.
		builtInRadio.setSelected(prototype.getShape() != -1);
		// Exactly one radio is selected. A shape of -1 selects the file radio, and any other shape
		// selects the built-in radio.
		fileRadio.setSelected(prototype.getShape() == -1);
		styleCombo.setModel(new DefaultComboBoxModel<>(GanttBarStyle.createSymbols()));
		// The combo index is taken to equal the shape number, so shape 3 selects entry 3. For a
		// file symbol Math.max turns -1 into 0, so the combo shows the first built-in entry.
		styleCombo.setSelectedIndex(Math.max(prototype.getShape(), 0));
		fillColorPanel.setBackground(prototype.getFillColor());
		borderColorPanel.setBackground(prototype.getBorderColor());
		updateControls();

		// Listen to all buttons.
		builtInRadio.addActionListener(this);
		// Listeners are added only after the controls are loaded. Otherwise setSelectedIndex above
		// would fire into actionPerformed and overwrite the clone's shape, for example turning a
		// file symbol's -1 into 0.
		fileRadio.addActionListener(this);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		helpButton.addActionListener(this);
		styleCombo.addActionListener(this);
		selectFillButton.addActionListener(this);
		selectBorderButton.addActionListener(this);
		selectImageButton.addActionListener(this);
	}

	// Limit width of swatch controls to 5 characters.
	@Override
	public void addNotify()
	{
		// The sizes are computed after super.addNotify, and the renderer is created here because
		// it needs the same swatch size.
		super.addNotify();
		FontMetrics metrics  = getFontMetrics(getFont());
		// Worked example: if 'G' is 8 px wide and a line is 16 px high, each swatch is 40x16 and
		// the preview is 80x32.
		Dimension swatchSize = new Dimension(5*metrics.charWidth('G'),metrics.getHeight());
		styleCombo.setRenderer(new SymbolRenderer(swatchSize));
		fillColorPanel.setPreferredSize(swatchSize);
		borderColorPanel.setPreferredSize(swatchSize);
		samplePreview.setPreferredSize(new Dimension(10*metrics.charWidth('G'), 2*metrics.getHeight()));
	}

	/**
	 * Create components.
	 */
	private void initComponents() throws Exception
	{
		styleCombo.setName("cbStyle");
		mainPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		// Dialog has single main panel.
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(mainPanel, BorderLayout.CENTER);

		// Label the built-in-symbol combo.
		symbolLabel.setBundleText(resources,"SymbolLabel");
		symbolLabel.setLabelFor(styleCombo);

		// Start arranging components in main panel.
		mainPanel.setLayout(gridBagLayout);

		// Labels for color buttons.
		fillLabel.setBundleText(resources,"FillLabel");
		selectFillButton.setBundleText(resources,"SelectBtn");
		borderLabel.setBundleText(resources,"BorderLabel");
		selectBorderButton.setBundleText(resources,"S_elect_");
		selectImageButton.setBundleText(resources,"SelectImageBtn");

		// Buttons come right after last row.
		okButton.setBundleText(resources,"OKBtn");
		// Pressing Enter fires OK, which marks the dialog confirmed.
		getRootPane().setDefaultButton(okButton);
		cancelButton.setBundleText(resources,"CancelBtn");
		helpButton.setBundleText(resources,"HelpBtn");
		buttonPanel.setLayout(buttonLayout);
		// GridLayout gives OK, Cancel and Help equal widths with 12 px between them.
		buttonLayout.setHgap(12);

		// Sample panel at top of dialog.
		samplePanel.setCompoundTitle(resources,"SampleBox");
		samplePanel.setLayout(sampleLayout);

		// Radio button group.
		builtInRadio.bindBundle(resources,"BuiltInBtn");
		fileRadio.bindBundle(resources,"FileSymBtn");
		radioGroup.add(builtInRadio);
		radioGroup.add(fileRadio);

		// Add sample panel.
		mainPanel.add(samplePanel, new GridBagConstraints(0,0, 3,1, 1.0,1.0, GridBagConstraints.CENTER,GridBagConstraints.BOTH, new Insets(6,6,6,6), 0,0));

		// Add remaining components to main panel.
		mainPanel.add(builtInRadio, new GridBagConstraints(0,1, 1,1, 0.0,0.0, GridBagConstraints.WEST,GridBagConstraints.NONE,       new Insets(6,6,6,6),  0,0));
		// The built-in settings in rows 2 to 4 use a left inset of 18 instead of 6, so they sit
		// indented under the built-in radio in row 1. The file radio and image button follow in
		// row 5, and the buttons in row 6.
		mainPanel.add(symbolLabel,  new GridBagConstraints(0,2, 1,1, 0.0,0.0, GridBagConstraints.WEST,GridBagConstraints.NONE,       new Insets(6,18,6,6), 0,0));
		mainPanel.add(styleCombo,   new GridBagConstraints(1,2, 2,1, 1.0,0.0, GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new Insets(6,6,6,6),  0,0));
		mainPanel.add(fillLabel,    new GridBagConstraints(0,3, 1,1, 0.0,0.0, GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new Insets(6,18,6,6), 0,0));
		mainPanel.add(fillColorPanel, new GridBagConstraints(1,3, 1,1, 1.0,0.0, GridBagConstraints.CENTER,GridBagConstraints.BOTH,     new Insets(6,6,6,6),  0,0));
		mainPanel.add(selectFillButton,   new GridBagConstraints(2,3, 1,1, 0.0,0.0, GridBagConstraints.CENTER,GridBagConstraints.NONE,     new Insets(6,6,6,6),  0,0));
		mainPanel.add(borderLabel,  new GridBagConstraints(0,4, 1,1, 0.0,0.0, GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new Insets(6,18,6,6), 0,0));
		mainPanel.add(borderColorPanel, new GridBagConstraints(1,4, 1,1, 1.0,0.0, GridBagConstraints.CENTER,GridBagConstraints.BOTH,     new Insets(6,6,6,6),  0,0));
		mainPanel.add(selectBorderButton, new GridBagConstraints(2,4, 1,1, 0.0,0.0, GridBagConstraints.CENTER,GridBagConstraints.NONE,     new Insets(6,6,6,6),  0,0));
		mainPanel.add(fileRadio,    new GridBagConstraints(0,5, 1,1, 0.0,0.0, GridBagConstraints.WEST,GridBagConstraints.NONE,       new Insets(6,6,6,6),  0,0));
		mainPanel.add(selectImageButton,   new GridBagConstraints(1,5, 1,1, 0.0,0.0, GridBagConstraints.WEST,GridBagConstraints.NONE,     new Insets(6,6,6,6),  0,0));
		// Spans all three columns and is anchored EAST, so the button row is right-aligned and
		// keeps its preferred width.
		mainPanel.add(buttonPanel,  new GridBagConstraints(0,6, 3,1, 0.0,0.0, GridBagConstraints.EAST,GridBagConstraints.NONE,      new Insets(6,6,6,6), 0,0));

		// Add buttons to panel.
		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);
		buttonPanel.add(helpButton, null);

		// Show current symbol in sample.
		samplePanel.add(samplePreview, java.awt.BorderLayout.CENTER);

		// Pack dialog to set final size.
		pack();
	}

	/**
	 * Enable controls for built-in symbols or file-based symbol.
	 */
	private void updateControls()
	{
		// The built-in controls and the image button are mutually exclusive. They follow whichever
		// radio is selected.
		boolean builtIn = builtInRadio.isSelected();
		symbolLabel.setEnabled(builtIn);
		styleCombo.setEnabled(builtIn);
		fillLabel.setEnabled(builtIn);
		fillColorPanel.setEnabled(builtIn);
		selectFillButton.setEnabled(builtIn);
		borderLabel.setEnabled(builtIn);
		borderColorPanel.setEnabled(builtIn);
		selectBorderButton.setEnabled(builtIn);
		selectImageButton.setEnabled(!builtIn);
	}

	//
	// ActionListener interface
	//

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Switching back to built-in takes the shape from the combo's current item, so the last
		// built-in choice is restored. Switching to file sets the -1 marker but leaves any earlier
		// custom image on the clone.
		if (e.getSource() == builtInRadio || e.getSource() == fileRadio)
		{
			updateControls();
			if (fileRadio.isSelected())
				symbol.setShape(-1);
			else
				symbol.setShape(((GanttSymbol) styleCombo.getSelectedItem()).getShape());
			samplePreview.repaint();
		}
		else if (e.getSource() == selectImageButton)
		{
			// Create file chooser dialog.
			ExtJFileChooser fileChooser = ExtJFileChooser.create("REPORTS");
			// The chooser offers only gif, png and jpg files.
			fileChooser.setFileFilter(new ExtFileFilter(new String [] {"gif", "png", "jpg"},resources.getString("Graphics_files")));
			fileChooser.setDialogTitle(resources.getString("LoadSymbolTitle"));
			fileChooser.installPreview();

			// Get image.
			if (fileChooser.showOpenDialog(Client.getMainFrame()) == ExtJFileChooser.APPROVE_OPTION)
			{
				Image image = Toolkit.getDefaultToolkit().getImage(fileChooser.getSelectedFile().getPath());
				if (image != null)
				{
					// Only the image is stored here. The shape stays as the radio left it, which
					// is -1 because this button is enabled only while the file radio is selected.
					symbol.setCustomImage(image);
					samplePreview.repaint();
				}
				else
					MessageDialog.showNotice(this, resources.getString("ImageLoadErrMsg") + fileChooser.getSelectedFile().getPath());
			}
		}
		else if (e.getSource() == okButton)
		{
			// The flag is set before dispose, so a caller checking isConfirmed after the modal
			// dialog returns sees true.
			confirmed = true;
			dispose();
		}
		else if (e.getSource() == cancelButton)
			dispose();
		else if (e.getSource() == helpButton)
			openHelp("dlgSymbol");
		else if (e.getSource() == styleCombo)
		{
			// Change preview symbol's style.
			symbol.setShape(((GanttSymbol) styleCombo.getSelectedItem()).getShape());
			// The combo is disabled in file mode, so this handler changes the shape only while
			// built-in mode is active.
			samplePreview.repaint();
		}
		else if (e.getSource() == selectFillButton)
		{
			// Choose fill color.
			Color selected = JColorChooser.showDialog(this,resources.getString("ChooseColorDlg"),symbol.getFillColor());
			// A null result means the color chooser was cancelled. The clone and the swatch are
			// then left as they were.
			if (selected != null)
			{
				symbol.setFillColor(selected);
				// The swatch background is updated together with the clone so the two stay in
				// step.
				fillColorPanel.setBackground(selected);
				samplePreview.repaint();
			}
		}
		else if (e.getSource() == selectBorderButton)
		{
			// Choose border color.
			Color selected = ExtJColorChooser.chooseColor(this,resources.getString("ChooseColorDlg"),symbol.getBorderColor());
			// A null result from this chooser is also treated as a cancel.
			if (selected != null)
			{
				symbol.setBorderColor(selected);
				borderColorPanel.setBackground(selected);
				samplePreview.repaint();
			}
		}
	}

	/**
	 * Was this dialog confirmed?
	 */
	public boolean isConfirmed()
	{
		return confirmed;
	}

	/**
	 * Get symbol settings after modification is performed.
	 */
	public GanttSymbol getSymbol()
	{
		// Returns the working clone whether or not the dialog was confirmed, so callers should
		// check isConfirmed first.
		return symbol;
	}

	/**
	 * Paint a symbol in a panel as a combo-box item.
	 */
	public static class SymbolRenderer implements ListCellRenderer
	{
		// Panel for previewing a symbol in a small picture.
		private GanttSymbolPanel previewPanel = new GanttSymbolPanel();

		/**
		 * Create a renderer whose preview has the given size.
		 */
		public SymbolRenderer(Dimension size)
		{
			// Set a fixed size.
			previewPanel.setPreferredSize(size);
		}

		/**
		 * Return a panel listing current value.
		 */
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			// Paint preview on panel with selected colors.
			previewPanel.setSymbol((GanttSymbol) value);
			// A single preview panel is reused for every cell and reconfigured on each call. The
			// value is cast to GanttSymbol, so the combo model must hold only GanttSymbols, as the
			// one built from createSymbols does.
			previewPanel.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
			previewPanel.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());

			return previewPanel;
		}
	}
}
