/*
 * Installs custom Nimbus painters and sizes into a UI defaults map, and hands table-header and
 * button painters to a PainterProvider, all from the single static init method. Each put keys a
 * value by a Nimbus path of the form Region:Child[States].property, so that Nimbus, reading these
 * defaults, uses it when painting that region in that state. A put replaces whatever the map held
 * under that key. The ComboBox block also registers an Undecorated custom state through a .States
 * list plus a State object per component, and the [Undecorated...] keys below depend on it.
 * Calling init again builds fresh painter instances and overwrites the earlier entries.
 */
package com.selsaza.customnimbus.j7;

import com.selsaza.customnimbus.common.PainterProvider;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.Map;

import javax.swing.plaf.DimensionUIResource;

/**
 * Nimbus customizations: - new scrollbars - header for JTable - new
 * splitpane painters
 */
public class CustomNimbus {

    /**
     * Both arguments must be non-null: defaults is written at every step, and painterProvider
     * receives four painters at the end. The raw Map takes keys and values as Object, so a
     * misspelled key is stored without complaint and is simply never matched.
     */
    public static void init(Map defaults, PainterProvider painterProvider) {

	// DimensionUIResource marks the size as supplied by the look and feel, so Swing may replace it
	// on a look-and-feel switch; 19 by 19 is the smallest thumb the scroll bar will draw.
	defaults.put("ScrollBar.minimumThumbSize", new DimensionUIResource(
		19, 19));

	// Each thumb state gets its own painter instance; the integer passed to the constructor
	// differs per state (1, 12, 3) and is interpreted by the painter class itself.
	defaults.put("ScrollBar:ScrollBarThumb[Enabled].backgroundPainter",
		new NimbusCustomScrollBarThumbPainter(1));
	defaults.put("ScrollBar:ScrollBarThumb[Pressed].backgroundPainter",
		new NimbusCustomScrollBarThumbPainter(12));
	defaults.put("ScrollBar:ScrollBarThumb[MouseOver].backgroundPainter",
		new NimbusCustomScrollBarThumbPainter(3));

	defaults.put("ScrollBar:ScrollBarTrack[Enabled].backgroundPainter",
		new NimbusCustomScrollBarTrackPainter(2));
	defaults.put("ScrollBar:ScrollBarTrack[Disabled].backgroundPainter",
		new NimbusCustomScrollBarTrackPainter(1));

	// The quoted "ScrollBar.button" inside the key selects the scroll bar's child component of
	// that name rather than a region, and these four are foreground painters, not background ones.
	defaults
		.put(
			"ScrollBar:\"ScrollBar.button\"[MouseOver].foregroundPainter",
			new NimbusCustomScrollBarButtonPainter(3));
	defaults.put(
		"ScrollBar:\"ScrollBar.button\"[Disabled].foregroundPainter",
		new NimbusCustomScrollBarButtonPainter(2));
	defaults.put(
		"ScrollBar:\"ScrollBar.button\"[Enabled].foregroundPainter",
		new NimbusCustomScrollBarButtonPainter(1));
	defaults.put(
		"ScrollBar:\"ScrollBar.button\"[Pressed].foregroundPainter",
		new NimbusCustomScrollBarButtonPainter(4));

	// Here the Vertical state is combined with Enabled; the divider gets separate foreground and
	// background painters, and the background is also set for Focused.
	defaults.put(
		"SplitPane:SplitPaneDivider[Enabled+Vertical].foregroundPainter",
		new NimbusCustomSplitPaneDividerPainter(4));

	defaults.put(
		"SplitPane:SplitPaneDivider[Enabled].foregroundPainter",
		new NimbusCustomSplitPaneDividerPainter(3));
	defaults.put(
		"SplitPane:SplitPaneDivider[Enabled].backgroundPainter",
		new NimbusCustomSplitPaneDividerPainter(1));
	defaults.put(
		"SplitPane:SplitPaneDivider[Focused].backgroundPainter",
		new NimbusCustomSplitPaneDividerPainter(2));

	// Toolbar buttons get painters only for the focused, hovered and pressed combinations listed;
	// any state without a key here keeps whatever the map already holds.
	defaults.put("ToolBar:Button[Focused].backgroundPainter",
		new NimbusCustomToolBarButtonPainter(2));
	defaults.put("ToolBar:Button[MouseOver].backgroundPainter",
		new NimbusCustomToolBarButtonPainter(3));
	defaults.put("ToolBar:Button[Focused+MouseOver].backgroundPainter",
		new NimbusCustomToolBarButtonPainter(4));
	defaults.put("ToolBar:Button[Pressed].backgroundPainter",
		new NimbusCustomToolBarButtonPainter(5));
	defaults.put("ToolBar:Button[Focused+Pressed].backgroundPainter",
		new NimbusCustomToolBarButtonPainter(6));

	// Toggle buttons repeat the button pattern and add Selected combinations, numbered 2 through
	// 13 across twelve keys, each with its own instance.
	defaults.put("ToolBar:ToggleButton[Focused].backgroundPainter",
		new NimbusCustomToolBarToggleButtonPainter(2));
	defaults.put("ToolBar:ToggleButton[MouseOver].backgroundPainter",
		new NimbusCustomToolBarToggleButtonPainter(3));
	defaults.put("ToolBar:ToggleButton[Focused+MouseOver].backgroundPainter", new NimbusCustomToolBarToggleButtonPainter(4));
	defaults.put("ToolBar:ToggleButton[Pressed].backgroundPainter",
		new NimbusCustomToolBarToggleButtonPainter(5));
	defaults.put("ToolBar:ToggleButton[Focused+Pressed].backgroundPainter", new NimbusCustomToolBarToggleButtonPainter(6));
	defaults.put("ToolBar:ToggleButton[Selected].backgroundPainter",
		new NimbusCustomToolBarToggleButtonPainter(7));
	defaults.put("ToolBar:ToggleButton[Focused+Selected].backgroundPainter", new NimbusCustomToolBarToggleButtonPainter(8));
	defaults.put("ToolBar:ToggleButton[Pressed+Selected].backgroundPainter", new NimbusCustomToolBarToggleButtonPainter(9));
	defaults.put(
		"ToolBar:ToggleButton[Focused+Pressed+Selected].backgroundPainter",
		new NimbusCustomToolBarToggleButtonPainter(10));
	defaults.put("ToolBar:ToggleButton[MouseOver+Selected].backgroundPainter", new NimbusCustomToolBarToggleButtonPainter(11));
	defaults.put(
		"ToolBar:ToggleButton[Focused+MouseOver+Selected].backgroundPainter",
		new NimbusCustomToolBarToggleButtonPainter(12));
	defaults.put("ToolBar:ToggleButton[Disabled+Selected].backgroundPainter", new NimbusCustomToolBarToggleButtonPainter(13));
	// The separator painter takes no argument, and its content margins are set to zero on every
	// side.
	defaults.put("ToolBarSeparator[Enabled].backgroundPainter",
		new NimbusCustomToolBarSeparatorPainter());
	defaults.put("ToolBarSeparator.contentMargins", new Insets(0, 0, 0, 0));

	// define ComboBox for Undecorated mode
	defaults.put("ComboBox.States", "Enabled,MouseOver,Pressed,Selected,"
		+ "Disabled,Focused,Editable,Undecorated");
	// Nimbus finds a custom state by its name in the .States list and by the State object stored
	// under the prefix plus that name; both entries are needed before any [Undecorated...] key can
	// match.
	defaults.put("ComboBox.Undecorated", new NimbusUndecoratedComboBoxState());
	// The text field and arrow button children get the same Undecorated state through their own
	// .States lists, each checked by a State subclass that reads the flag from the child's parent.
	defaults.put("ComboBox:\"ComboBox.textField\".States", "Disabled,Enabled,"
		+ "Selected,Undecorated");
	defaults.put("ComboBox:\"ComboBox.textField\".Undecorated",
		new NimbusUndecoratedTextFieldState());
	defaults.put("ComboBox:\"ComboBox.arrowButton\".States", "Enabled,MouseOver,"
		+ "Pressed,Selected,Disabled,Editable,Undecorated");
	defaults.put("ComboBox:\"ComboBox.arrowButton\".Undecorated",
		new NimbusUndecoratedButtonState());
	// One painter instance is shared by all ten undecorated ComboBox background keys, so any state
	// it keeps is shared across them.
	NimbusCustomComboBoxPainter disabledComboboxPainter = new NimbusCustomComboBoxPainter(
		1);
	// A second shared instance serves the undecorated text field backgrounds and also the arrow
	// button's background and foreground keys.
	NimbusCustomComboBoxPainter pressedEditableComboBoxPainter = new NimbusCustomComboBoxPainter(
		14);

	defaults.put("ComboBox[Undecorated].backgroundPainter", disabledComboboxPainter);
	defaults.put("ComboBox[Undecorated+Enabled].backgroundPainter",
		disabledComboboxPainter);
	defaults.put("ComboBox[Undecorated+Focused].backgroundPainter",
		disabledComboboxPainter);
	defaults.put("ComboBox[Undecorated+Pressed].backgroundPainter",
		disabledComboboxPainter);
	defaults.put("ComboBox[Undecorated+MouseOver].backgroundPainter",
		disabledComboboxPainter);
	defaults.put("ComboBox[Undecorated+Editable].backgroundPainter",
		disabledComboboxPainter);
	defaults.put("ComboBox[Undecorated+Focused+Pressed].backgroundPainter",
		disabledComboboxPainter);
	defaults.put("ComboBox[Undecorated+Editable+Enabled].backgroundPainter",
		disabledComboboxPainter);
	defaults.put("ComboBox[Undecorated+Editable+Pressed].backgroundPainter",
		disabledComboboxPainter);
	defaults.put("ComboBox[Undecorated+Editable+MouseOver].backgroundPainter",
		disabledComboboxPainter);

	defaults.put("ComboBox:\"ComboBox.textField\"[Undecorated+Disabled]."
		+ "backgroundPainter", pressedEditableComboBoxPainter);
	defaults.put("ComboBox:\"ComboBox.textField\"[Undecorated+Enabled]."
		+ "backgroundPainter", pressedEditableComboBoxPainter);
	defaults.put("ComboBox:\"ComboBox.textField\"[Undecorated+Selected]."
		+ "backgroundPainter", pressedEditableComboBoxPainter);

	defaults.put("ComboBox:\"ComboBox.arrowButton\"[Undecorated+Disabled"
		+ "+Editable].backgroundPainter", pressedEditableComboBoxPainter);
	defaults.put("ComboBox:\"ComboBox.arrowButton\"[Undecorated+Editable"
		+ "+Enabled].backgroundPainter", pressedEditableComboBoxPainter);
	defaults.put("ComboBox:\"ComboBox.arrowButton\"[Undecorated+Editable"
		+ "+MouseOver].backgroundPainter", pressedEditableComboBoxPainter);
	defaults.put("ComboBox:\"ComboBox.arrowButton\"[Undecorated+Editable"
		+ "+Pressed].backgroundPainter", pressedEditableComboBoxPainter);
	defaults.put("ComboBox:\"ComboBox.arrowButton\"[Undecorated+Editable"
		+ "+Selected].backgroundPainter", pressedEditableComboBoxPainter);
	// For the arrow button the same instance is also registered as the foreground painter, across
	// five non-editable states.
	defaults.put("ComboBox:\"ComboBox.arrowButton\"[Undecorated+Enabled]."
		+ "foregroundPainter", pressedEditableComboBoxPainter);
	defaults.put("ComboBox:\"ComboBox.arrowButton\"[Undecorated+MouseOver]."
		+ "foregroundPainter", pressedEditableComboBoxPainter);
	defaults.put("ComboBox:\"ComboBox.arrowButton\"[Undecorated+Disabled]."
		+ "foregroundPainter", pressedEditableComboBoxPainter);
	defaults.put("ComboBox:\"ComboBox.arrowButton\"[Undecorated+Pressed]."
		+ "foregroundPainter", pressedEditableComboBoxPainter);
	defaults.put("ComboBox:\"ComboBox.arrowButton\"[Undecorated+Selected]."
		+ "foregroundPainter", pressedEditableComboBoxPainter);

	// TABBED PANE

	defaults
		.put(
			"TabbedPane:TabbedPaneTab[Enabled].backgroundPainter",
			new NimbusCustomTabbedPaneTabbedPaneTabPainter(
				1,
				new Insets(7, 7, 1, 7), new Dimension(44, 20)));

	// Every tab painter gets the same 44 by 20 Dimension, while the Insets (top, left, bottom,
	// right) vary by state: for example bottom is 0 for selected tabs and 3 for focused selected
	// ones. Each key builds its own instance.
	defaults
		.put(
			"TabbedPane:TabbedPaneTab[Enabled+MouseOver].backgroundPainter",
			new NimbusCustomTabbedPaneTabbedPaneTabPainter(
				2,
				new Insets(7, 7, 1, 7), new Dimension(44, 20)));

	defaults
		.put(
			"TabbedPane:TabbedPaneTab[Enabled+Pressed].backgroundPainter",
			new NimbusCustomTabbedPaneTabbedPaneTabPainter(
				3,
				new Insets(7, 6, 1, 7), new Dimension(44, 20)));

	defaults
		.put(
			"TabbedPane:TabbedPaneTab[Disabled].backgroundPainter",
			new NimbusCustomTabbedPaneTabbedPaneTabPainter(
				4,
				new Insets(6, 7, 1, 7), new Dimension(44, 20)));

	defaults
		.put(
			"TabbedPane:TabbedPaneTab[Disabled+Selected].backgroundPainter",
			new NimbusCustomTabbedPaneTabbedPaneTabPainter(
				5,
				new Insets(7, 7, 0, 7), new Dimension(44, 20)));

	defaults
		.put(
			"TabbedPane:TabbedPaneTab[Selected].backgroundPainter",
			new NimbusCustomTabbedPaneTabbedPaneTabPainter(
				6,
				new Insets(7, 7, 0, 7), new Dimension(44, 20)));

	// Hovered and pressed selected tabs widen the left and right insets from 7 to 9, and their
	// focused variants keep that width.
	defaults
		.put(
			"TabbedPane:TabbedPaneTab[MouseOver+Selected].backgroundPainter",
			new NimbusCustomTabbedPaneTabbedPaneTabPainter(
				7,
				new Insets(7, 9, 0, 9), new Dimension(44, 20)));

	defaults
		.put(
			"TabbedPane:TabbedPaneTab[Pressed+Selected].backgroundPainter",
			new NimbusCustomTabbedPaneTabbedPaneTabPainter(
				8,
				new Insets(7, 9, 0, 9), new Dimension(44, 20)));

	defaults
		.put(
			"TabbedPane:TabbedPaneTab[Focused+Selected].backgroundPainter",
			new NimbusCustomTabbedPaneTabbedPaneTabPainter(
				9,
				new Insets(7, 7, 3, 7), new Dimension(44, 20)));

	defaults
		.put(
			"TabbedPane:TabbedPaneTab[Focused+MouseOver+Selected].backgroundPainter",
			new NimbusCustomTabbedPaneTabbedPaneTabPainter(
				10,
				new Insets(7, 9, 3, 9), new Dimension(44, 20)));

	defaults
		.put(
			"TabbedPane:TabbedPaneTab[Focused+Pressed+Selected].backgroundPainter",
			new NimbusCustomTabbedPaneTabbedPaneTabPainter(
				11,
				new Insets(7, 9, 3, 9), new Dimension(44, 20)));

	// Four separate tab area painters are built with no arguments, so all four tab area states
	// draw alike.
	defaults
		.put(
			"TabbedPane:TabbedPaneTabArea[Enabled].backgroundPainter",
			new NimbusCustomTabbedPaneTabbedPaneTabAreaPainter());
	defaults
		.put(
			"TabbedPane:TabbedPaneTabArea[Disabled].backgroundPainter",
			new NimbusCustomTabbedPaneTabbedPaneTabAreaPainter());
	defaults
		.put(
			"TabbedPane:TabbedPaneTabArea[Enabled+MouseOver].backgroundPainter",
			new NimbusCustomTabbedPaneTabbedPaneTabAreaPainter());
	defaults
		.put(
			"TabbedPane:TabbedPaneTabArea[Enabled+Pressed].backgroundPainter",
			new NimbusCustomTabbedPaneTabbedPaneTabAreaPainter());

	// Menu bar margins are top 2, left 0, bottom 2 and right 6, stored as plain Insets rather than
	// as a UI resource.
	defaults.put("MenuBar.contentMargins",
		new Insets(2, 0, 2, 6));

	// Custom painters replacing the ones used for JTable row and column headers
	painterProvider.setOverrideHeaderPainterForRows(new NimbusHeaderPainter(true));
	// Row and column headers get separate NimbusHeaderPainter instances chosen by the constructor
	// flag, and the row one is set just before this.
	painterProvider.setOverrideHeaderPainterForColumns(new NimbusHeaderPainter(false));

	// The mouse-over and pressed button painters go to the provider rather than into the defaults
	// map, so no defaults key refers to them.
	painterProvider.setOverrideMouseOverButtonPainter(new NimbusButtonPainter(10));
	painterProvider.setOverridePressedButtonPainter(new NimbusButtonPainter(12));

    }

}
