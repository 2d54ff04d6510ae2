package com.selsaza.customnimbus.j6;

import com.selsaza.customnimbus.common.PainterProvider;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.Map;

import javax.swing.plaf.DimensionUIResource;

/**
 * Class managing the Nimbus customization.
 */
public class CustomNimbus
{
	/**
	 * Initialize the UI defaults map with Painters and register the header, button and text field painters on the provider.
	 * @param map the UI defaults map.
	 * @param provider the Painter provider.
	 */
	public static void init(Map map, PainterProvider provider)
	{
		// Keys follow the Nimbus "Region:Subregion[State].property" form; a key with a misspelled
		// state is not an error, and Nimbus simply keeps its default painter.
		map.put("ScrollBar.minimumThumbSize", new DimensionUIResource(19,19));
		// The integer picks the drawing state inside each painter class, so the same number means
		// different things in different painter classes.
		map.put("ScrollBar:ScrollBarThumb[Enabled].backgroundPainter", new NimbusCustomScrollBarThumbPainter(1));
		map.put("ScrollBar:ScrollBarThumb[Pressed].backgroundPainter", new NimbusCustomScrollBarThumbPainter(12));
		map.put("ScrollBar:ScrollBarThumb[MouseOver].backgroundPainter", new NimbusCustomScrollBarThumbPainter(3));
		map.put("ScrollBar:ScrollBarTrack[Enabled].backgroundPainter", new NimbusCustomScrollBarTrackPainter(2));
		map.put("ScrollBar:ScrollBarTrack[Disabled].backgroundPainter", new NimbusCustomScrollBarTrackPainter(1));
		map.put("ScrollBar:\"ScrollBar.button\"[MouseOver].foregroundPainter", new NimbusCustomScrollBarButtonPainter(3));
		map.put("ScrollBar:\"ScrollBar.button\"[Disabled].foregroundPainter", new NimbusCustomScrollBarButtonPainter(2));
		map.put("ScrollBar:\"ScrollBar.button\"[Enabled].foregroundPainter", new NimbusCustomScrollBarButtonPainter(1));
		map.put("ScrollBar:\"ScrollBar.button\"[Pressed].foregroundPainter", new NimbusCustomScrollBarButtonPainter(4));

		// The Vertical key is given its own painter so a vertical divider draws differently from a
		// horizontal one.
		map.put("SplitPane:SplitPaneDivider[Enabled+Vertical].foregroundPainter", new NimbusCustomSplitPaneDividerPainter(4));
		map.put("SplitPane:SplitPaneDivider[Enabled].foregroundPainter", new NimbusCustomSplitPaneDividerPainter(3));
		map.put("SplitPane:SplitPaneDivider[Enabled].backgroundPainter", new NimbusCustomSplitPaneDividerPainter(1));
		map.put("SplitPane:SplitPaneDivider[Focused].backgroundPainter", new NimbusCustomSplitPaneDividerPainter(2));

		// Each combined state such as Focused+MouseOver needs its own key, because Nimbus matches
		// the whole state set and does not merge single-state painters.
		map.put("ToolBar:Button[Focused].backgroundPainter", new NimbusCustomToolBarButtonPainter(2));
		map.put("ToolBar:Button[MouseOver].backgroundPainter", new NimbusCustomToolBarButtonPainter(3));
		map.put("ToolBar:Button[Focused+MouseOver].backgroundPainter", new NimbusCustomToolBarButtonPainter(4));
		map.put("ToolBar:Button[Pressed].backgroundPainter", new NimbusCustomToolBarButtonPainter(5));
		map.put("ToolBar:Button[Focused+Pressed].backgroundPainter", new NimbusCustomToolBarButtonPainter(6));
		
		map.put("ToolBar:ToggleButton[Focused].backgroundPainter", new NimbusCustomToolBarToggleButtonPainter(2));
		map.put("ToolBar:ToggleButton[MouseOver].backgroundPainter", new NimbusCustomToolBarToggleButtonPainter(3));
		map.put("ToolBar:ToggleButton[Focused+MouseOver].backgroundPainter", new NimbusCustomToolBarToggleButtonPainter(4));
		map.put("ToolBar:ToggleButton[Pressed].backgroundPainter", new NimbusCustomToolBarToggleButtonPainter(5));
		map.put("ToolBar:ToggleButton[Focused+Pressed].backgroundPainter", new NimbusCustomToolBarToggleButtonPainter(6));
		map.put("ToolBar:ToggleButton[Selected].backgroundPainter", new NimbusCustomToolBarToggleButtonPainter(7));
		map.put("ToolBar:ToggleButton[Focused+Selected].backgroundPainter", new NimbusCustomToolBarToggleButtonPainter(8));
		map.put("ToolBar:ToggleButton[Pressed+Selected].backgroundPainter", new NimbusCustomToolBarToggleButtonPainter(9));
		map.put("ToolBar:ToggleButton[Focused+Pressed+Selected].backgroundPainter", new NimbusCustomToolBarToggleButtonPainter(10));
		map.put("ToolBar:ToggleButton[MouseOver+Selected].backgroundPainter", new NimbusCustomToolBarToggleButtonPainter(11));
		map.put("ToolBar:ToggleButton[Focused+MouseOver+Selected].backgroundPainter", new NimbusCustomToolBarToggleButtonPainter(12));
		map.put("ToolBar:ToggleButton[Disabled+Selected].backgroundPainter", new NimbusCustomToolBarToggleButtonPainter(13));

		// The zero content margins let the separator line span the full toolbar height.
		map.put("ToolBarSeparator[Enabled].backgroundPainter", new NimbusCustomToolBarSeparatorPainter());
		map.put("ToolBarSeparator.contentMargins", new Insets(0,0,0,0));
		
		// Listing the states replaces Nimbus's default list for the region, so every standard
		// state must stay in it next to the custom "Undecorated" state, or those states stop
		// matching.
		map.put("ComboBox.States", "Enabled,MouseOver,Pressed,Selected,Disabled,Focused,Editable,Undecorated");
		// The State object for a name listed in States has to be registered under the
		// "Region.StateName" key; without it, Nimbus cannot test the "Undecorated" state.
		map.put("ComboBox.Undecorated", new NimbusUndecoratedComboBoxState());
		map.put("ComboBox:\"ComboBox.textField\".States", "Disabled,Enabled,Selected,Undecorated");
		map.put("ComboBox:\"ComboBox.textField\".Undecorated", new NimbusUndecoratedTextFieldState());
		map.put("ComboBox:\"ComboBox.arrowButton\".States", "Enabled,MouseOver,Pressed,Selected,Disabled,Editable,Undecorated");
		map.put("ComboBox:\"ComboBox.arrowButton\".Undecorated", new NimbusUndecoratedButtonState());
		
		// One painter instance is shared by many keys, so it must not keep state that depends on a
		// particular component.
		NimbusCustomComboBoxPainter p1 = new NimbusCustomComboBoxPainter(1);
		NimbusCustomComboBoxPainter p2 = new NimbusCustomComboBoxPainter(/*0x0e*/14);
		map.put("ComboBox[Undecorated].backgroundPainter", p1);
		map.put("ComboBox[Undecorated+Enabled].backgroundPainter", p1);
		map.put("ComboBox[Undecorated+Focused].backgroundPainter", p1);
		map.put("ComboBox[Undecorated+Pressed].backgroundPainter", p1);
		map.put("ComboBox[Undecorated+MouseOver].backgroundPainter", p1);
		map.put("ComboBox[Undecorated+Editable].backgroundPainter", p1);
		map.put("ComboBox[Undecorated+Focused+Pressed].backgroundPainter", p1);
		map.put("ComboBox[Undecorated+Editable+Enabled].backgroundPainter", p1);
		map.put("ComboBox[Undecorated+Editable+Pressed].backgroundPainter", p1);
		map.put("ComboBox[Undecorated+Editable+MouseOver].backgroundPainter", p1);
		// The text field and arrow button in an undecorated combo box all share p2, so they paint
		// alike whatever their own state is.
		map.put("ComboBox:\"ComboBox.textField\"[Undecorated+Disabled].backgroundPainter", p2);
		map.put("ComboBox:\"ComboBox.textField\"[Undecorated+Enabled].backgroundPainter", p2);
		map.put("ComboBox:\"ComboBox.textField\"[Undecorated+Selected].backgroundPainter", p2);
		map.put("ComboBox:\"ComboBox.arrowButton\"[Undecorated+Disabled+Editable].backgroundPainter", p2);
		map.put("ComboBox:\"ComboBox.arrowButton\"[Undecorated+Editable+Enabled].backgroundPainter", p2);
		map.put("ComboBox:\"ComboBox.arrowButton\"[Undecorated+Editable+MouseOver].backgroundPainter", p2);
		map.put("ComboBox:\"ComboBox.arrowButton\"[Undecorated+Editable+Pressed].backgroundPainter", p2);
		map.put("ComboBox:\"ComboBox.arrowButton\"[Undecorated+Editable+Selected].backgroundPainter", p2);
		map.put("ComboBox:\"ComboBox.arrowButton\"[Undecorated+Enabled].foregroundPainter", p2);
		map.put("ComboBox:\"ComboBox.arrowButton\"[Undecorated+MouseOver].foregroundPainter", p2);
		map.put("ComboBox:\"ComboBox.arrowButton\"[Undecorated+Disabled].foregroundPainter", p2);
		map.put("ComboBox:\"ComboBox.arrowButton\"[Undecorated+Pressed].foregroundPainter", p2);
		map.put("ComboBox:\"ComboBox.arrowButton\"[Undecorated+Selected].foregroundPainter", p2);
		
		// The insets and the 44x20 size are the stretching margins and base canvas each tab state
		// is scaled from; the insets differ per state to match the shape drawn for that state.
		map.put("TabbedPane:TabbedPaneTab[Enabled].backgroundPainter", new NimbusCustomTabbedPaneTabbedPaneTabPainter(/*0x01*/1, new Insets(7,7,1,7), new Dimension(44,20)));
		map.put("TabbedPane:TabbedPaneTab[Enabled+MouseOver].backgroundPainter", new NimbusCustomTabbedPaneTabbedPaneTabPainter(/*0x02*/2, new Insets(7,7,1,7), new Dimension(44,20)));
		map.put("TabbedPane:TabbedPaneTab[Enabled+Pressed].backgroundPainter", new NimbusCustomTabbedPaneTabbedPaneTabPainter(/*0x03*/3, new Insets(7,6,1,7), new Dimension(44,20)));
		map.put("TabbedPane:TabbedPaneTab[Disabled].backgroundPainter", new NimbusCustomTabbedPaneTabbedPaneTabPainter(/*0x04*/4, new Insets(6,7,1,7), new Dimension(44,20)));
		map.put("TabbedPane:TabbedPaneTab[Disabled+Selected].backgroundPainter", new NimbusCustomTabbedPaneTabbedPaneTabPainter(/*0x05*/5, new Insets(7,7,0,7), new Dimension(44,20)));
		map.put("TabbedPane:TabbedPaneTab[Selected].backgroundPainter", new NimbusCustomTabbedPaneTabbedPaneTabPainter(/*0x06*/6, new Insets(7,7,0,7), new Dimension(44,20)));
		map.put("TabbedPane:TabbedPaneTab[MouseOver+Selected].backgroundPainter", new NimbusCustomTabbedPaneTabbedPaneTabPainter(/*0x07*/7, new Insets(7,9,0,9), new Dimension(44,20)));
		map.put("TabbedPane:TabbedPaneTab[Pressed+Selected].backgroundPainter", new NimbusCustomTabbedPaneTabbedPaneTabPainter(/*0x08*/8, new Insets(7,9,0,9), new Dimension(44,20)));
		map.put("TabbedPane:TabbedPaneTab[Focused+Selected].backgroundPainter", new NimbusCustomTabbedPaneTabbedPaneTabPainter(/*0x09*/9, new Insets(7,7,3,7), new Dimension(44,20)));
		map.put("TabbedPane:TabbedPaneTab[Focused+MouseOver+Selected].backgroundPainter", new NimbusCustomTabbedPaneTabbedPaneTabPainter(/*0x0a*/10, new Insets(7,9,3,9), new Dimension(44,20)));
		map.put("TabbedPane:TabbedPaneTab[Focused+Pressed+Selected].backgroundPainter", new NimbusCustomTabbedPaneTabbedPaneTabPainter(/*0x0b*/11, new Insets(7,9,3,9), new Dimension(44,20)));

		// Each state gets its own instance, but they all draw the same thing.
		map.put("TabbedPane:TabbedPaneTabArea[Enabled].backgroundPainter", new NimbusCustomTabbedPaneTabbedPaneTabAreaPainter());
		map.put("TabbedPane:TabbedPaneTabArea[Disabled].backgroundPainter", new NimbusCustomTabbedPaneTabbedPaneTabAreaPainter());
		map.put("TabbedPane:TabbedPaneTabArea[Enabled+MouseOver].backgroundPainter", new NimbusCustomTabbedPaneTabbedPaneTabAreaPainter());
		map.put("TabbedPane:TabbedPaneTabArea[Enabled+Pressed].backgroundPainter", new NimbusCustomTabbedPaneTabbedPaneTabAreaPainter());
		
		map.put("MenuBar.contentMargins", new Insets(2,0,2,6));
		// The provider has to be registered last so it receives painters built after the UI
		// defaults above are set; true selects row headers and false selects column headers.
		provider.setOverrideHeaderPainterForRows(new NimbusHeaderPainter(true));
		provider.setOverrideHeaderPainterForColumns(new NimbusHeaderPainter(false));
		provider.setOverrideMouseOverButtonPainter(new NimbusButtonPainter(10));
		provider.setOverridePressedButtonPainter(new NimbusButtonPainter(12));
		
		// States 1 to 3 are the backgrounds and 4 to 6 the borders, which matches the order of the
		// setters.
		provider.setbackgroundDisabledPainter(new NimbusCustomTextFieldPainter(1));
		provider.setbackgroundEnabledPainter(new NimbusCustomTextFieldPainter(2));
		provider.setbackgroundSelectedPainter(new NimbusCustomTextFieldPainter(3));
		provider.setborderDisabledPainter(new NimbusCustomTextFieldPainter(4));
		provider.setborderFocusedPainter(new NimbusCustomTextFieldPainter(5));
		provider.setborderEnabledPainter(new NimbusCustomTextFieldPainter(6));
	}
}
