/*
 * Records user actions on a Swing UI as ComponentPath records and hands each finished record to a
 * RecorderHost. Once start() registers it as a global AWT listener, focus, mouse-enter and
 * key-press events attach one shared recorder object per widget kind to the component involved.
 * Mouse presses and releases are routed to the tree, list, panel and grid-cell handlers. Each
 * recorder builds a path of an owner-window selector, a component selector and one action or state
 * step, then passes it to emit, which first flushes any pending typed text held in the shared
 * focusedText and originalText fields. Ctrl+R records the state of the component under the mouse
 * through recorderFor and recordState.
 */
package unnamed;

import com.selsaza.psnext.spreadsheet.DelegatingGridCellEditor;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.GridStartEditorEvent;
import com.selsaza.psnext.spreadsheet.GridStartEditorListener;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentEvent;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentListener;
import com.selsaza.psnext.spreadsheet.OutlineNodeEditor;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtIterator;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.JTextComponent;

import org.fest.swing.core.GenericTypeMatcher;
import org.fest.swing.driver.BasicJComboBoxCellReader;

/**
 * Acts both as the lifecycle-controlled AWT listener and as the owner of the per-widget recorders,
 * which are inner classes so they can reach host, emit and the hover and text state.
 */
public class ComponentEventRecorder implements Lifecycle, AWTEventListener {
	/**
	 * Receives every record through emit; also consulted on each record for whether to use item
	 * names and whether to take snapshots.
	 */
	public RecorderHost host;
	
	/**
	 * Callback the recorder reports to: accept gets each completed path, useItemNames picks item
	 * names or text over numeric indices, and useSnapshots makes grid state capture also read
	 * colours and clear the grid selection.
	 */
	public interface RecorderHost {
		void accept(ComponentPath path);
		boolean useItemNames();
		boolean useSnapshots();
	}
	
	public ComponentEventRecorder(RecorderHost host) {
		this.host = host;
	}
	
	/**
	 * The four masks are distinct single bits, so adding them equals OR-ing them and subscribes to
	 * focus, mouse, key and mouse-motion events for every component.
	 */
	@Override public void start() throws Exception {
		Toolkit.getDefaultToolkit().addAWTEventListener(this, 
				AWTEvent.FOCUS_EVENT_MASK + AWTEvent.MOUSE_EVENT_MASK + AWTEvent.KEY_EVENT_MASK
				+ AWTEvent.MOUSE_MOTION_EVENT_MASK);
	}
	/**
	 * After this no further events arrive, but listeners already attached to components stay in
	 * place.
	 */
	@Override public void stop() throws Exception {
		Toolkit.getDefaultToolkit().removeAWTEventListener(this);
	}

	/**
	 * With syncText true and typing pending in a text field, a TextInput record carrying
	 * originalText (the text seen at the last key event) is sent before the given path. This keeps
	 * the text entry ahead of the action that followed it. Clearing focusedText afterwards makes
	 * the pending text go out once only.
	 */
	public void emit(ComponentPath path, boolean syncText) {
		if (syncText && focusedText != null) {
			ComponentPath textpath = textRecorder.newRecord(focusedText);
			textpath.addStep(new TextInput(originalText));
			host.accept(textpath);
			focusedText = null;
		}
		host.accept(path);
	}


	/**
	 * One instance of each recorder is shared by all components of its kind; attachListeners
	 * registers these same objects, so remove-then-add can find them again.
	 */
	public ButtonRecorder buttonRecorder = new ButtonRecorder();
	public CheckBoxRecorder checkBoxRecorder = new CheckBoxRecorder();
	public MenuItemRecorder menuItemRecorder = new MenuItemRecorder();
	public ListRecorder listRecorder = new ListRecorder();
	public ComboBoxRecorder comboBoxRecorder = new ComboBoxRecorder();
	public RadioButtonRecorder radioButtonRecorder = new RadioButtonRecorder();
	public TextComponentRecorder textRecorder = new TextComponentRecorder();
	public ToggleButtonRecorder toggleRecorder = new ToggleButtonRecorder();
	public TreeRecorder treeRecorder = new TreeRecorder();
	public GridRecorder gridRecorder = new GridRecorder();
	public TabbedPaneRecorder tabbedPaneRecorder = new TabbedPaneRecorder();
	public FileChooserRecorder fileChooserRecorder = new FileChooserRecorder();
	public PanelRecorder panelRecorder = new PanelRecorder();
	public LabelRecorder labelRecorder = new LabelRecorder();

	/**
	 * Returns null for components inside a file chooser, a grid cell pane or a ScriptFrame, and
	 * for a combo popup list, so none of them gets a listener of its own. When attach is true, a
	 * CellPane is replaced by the Grid returned from its getGrid(), so the listeners go on the grid.
	 */
	private Component resolveTarget(Component comp, boolean attach) {
		// getAncestorOfClass looks only at ancestors, so a JFileChooser itself still passes and
		// gets the file chooser listener, while its inner buttons and lists do not.
		if (SwingUtilities.getAncestorOfClass(JFileChooser.class, comp) != null) return null;
		if (SwingUtilities.getAncestorOfClass(Grid.CellPane.class, comp) != null) return null;
		if (SwingUtilities.getAncestorOfClass(ScriptFrame.class, comp) != null) return null;
		if ("ComboBox.list".equals(comp.getName())) return null;
		// With attach false, as for mouse presses, the CellPane is kept so eventDispatched can
		// route the event to the grid's mouse handler.
		if (comp instanceof Grid.CellPane && attach) return ((Grid.CellPane)comp).getGrid();
		return comp;
		
	}
	
	/**
	 * Listeners are attached lazily, the first time a component gains focus, is entered by the
	 * mouse or gets a key press, and again on every later such event.
	 */
	private void recordEvent(AWTEvent ev) {
		if (ev.getSource() instanceof Component) {
			Component comp = resolveTarget((Component)ev.getSource(), true);
			if (comp != null) attachListeners(comp);
		}
		
	}
	/**
	 * Each branch removes the recorder before adding it, so repeated calls leave exactly one
	 * registration. The order of checks matters: JCheckBox and JRadioButton are subclasses of
	 * JToggleButton and must be tested before it, or they would be recorded as toggle buttons.
	 * JLabel and JPanel get no listeners here.
	 */
	public void attachListeners(Component comp) {
		if (comp instanceof JButton) {
			((JButton)comp).removeActionListener(buttonRecorder);
			((JButton)comp).addActionListener(buttonRecorder);
		}
		else if (comp instanceof JCheckBox) {
			((JCheckBox)comp).removeActionListener(checkBoxRecorder);
			((JCheckBox)comp).addActionListener(checkBoxRecorder);
		}
		else if (comp instanceof JMenuItem) {
			((JMenuItem)comp).removeActionListener(menuItemRecorder);
			((JMenuItem)comp).addActionListener(menuItemRecorder);
		}
		else if (comp instanceof JList) {
			((JList)comp).removeListSelectionListener(listRecorder);
			((JList)comp).addListSelectionListener(listRecorder);
		}
		else if (comp instanceof JComboBox) {
			((JComboBox)comp).removeActionListener(comboBoxRecorder);
			((JComboBox)comp).addActionListener(comboBoxRecorder);
		}
		else if (comp instanceof JRadioButton) {
			((JRadioButton)comp).removeActionListener(radioButtonRecorder);
			((JRadioButton)comp).addActionListener(radioButtonRecorder);
		}
		else if (comp instanceof JTextComponent) {
			((JTextComponent)comp).removeKeyListener(textRecorder);
			((JTextComponent)comp).removeFocusListener(textRecorder);
			((JTextComponent)comp).addKeyListener(textRecorder);
			((JTextComponent)comp).addFocusListener(textRecorder);
		}
		else if (comp instanceof JToggleButton) {
			((JToggleButton)comp).removeActionListener(toggleRecorder);
			((JToggleButton)comp).addActionListener(toggleRecorder);
		}
		else if (comp instanceof JTree) {
			((JTree)comp).removeTreeSelectionListener(treeRecorder);
			((JTree)comp).removeTreeExpansionListener(treeRecorder);
			((JTree)comp).addTreeSelectionListener(treeRecorder);
			((JTree)comp).addTreeExpansionListener(treeRecorder);
		}
		else if (comp instanceof Grid) {
			// The same GridRecorder object is registered for data, selection and editor-start
			// events; the casts select the overload for each listener type.
			Grid grid = (Grid)comp;
			grid.removeGridDataListener((GridDataListener)gridRecorder);
			grid.removeGridSelectionListener((GridSelectionListener)gridRecorder);
			grid.removeStartEditorListener((GridStartEditorListener)gridRecorder);
			grid.addGridDataListener((GridDataListener)gridRecorder);
			grid.addGridSelectionListener((GridSelectionListener)gridRecorder);
			grid.addStartEditorListener((GridStartEditorListener)gridRecorder);
		}
		else if (comp instanceof JTabbedPane) {
			((JTabbedPane)comp).removeChangeListener(tabbedPaneRecorder);
			((JTabbedPane)comp).addChangeListener(tabbedPaneRecorder);
		}
		else if (comp instanceof JFileChooser) {
			((JFileChooser)comp).removeActionListener(fileChooserRecorder);
			((JFileChooser)comp).addActionListener(fileChooserRecorder);
		}
	}

	/**
	 * Used by Ctrl+R state capture. It follows the same type order as attachListeners, plus JLabel
	 * and JPanel, which can have their state recorded even though they get no event listeners.
	 * Returns null for any other type and for null.
	 */
	public ComponentRecorder recorderFor(Component comp) {
		if (comp == null) return null;
		else if (comp instanceof JButton) return buttonRecorder;
		else if (comp instanceof JCheckBox) return checkBoxRecorder;
		else if (comp instanceof JMenuItem) return menuItemRecorder;
		else if (comp instanceof JList) return listRecorder;
		else if (comp instanceof JComboBox) return comboBoxRecorder;
		else if (comp instanceof JRadioButton) return radioButtonRecorder;
		else if (comp instanceof JTextComponent) return textRecorder;
		else if (comp instanceof JToggleButton) return toggleRecorder;
		else if (comp instanceof JTree) return treeRecorder;
		else if (comp instanceof Grid) return gridRecorder;
		else if (comp instanceof JTabbedPane) return tabbedPaneRecorder;
		else if (comp instanceof JFileChooser) return fileChooserRecorder;
		else if (comp instanceof JLabel) return labelRecorder;
		else if (comp instanceof JPanel) return panelRecorder;
		else return null;
	}
	
	/**
	 * Set on mouse enter and mouse move; the tree and list recorders accept events from a hovered
	 * component as well as a focused one, and Ctrl+R acts on it.
	 */
	public Component hoveredComponent = null;
	/**
	 * Text field with typed input not yet recorded; null when nothing is pending. Written by the
	 * text recorder's key handlers and cleared by emit or focusLost.
	 */
	public JTextComponent focusedText;
	/**
	 * Text of focusedText as read at its most recent key event, which emit records when it flushes
	 * pending input.
	 */
	public String originalText;
	
	/**
	 * Only the event ids tested below have an effect; other events from the subscribed masks, such
	 * as drags or key releases, pass through without action.
	 */
	@Override public void eventDispatched(AWTEvent ev) {
		if (ev.getID() == FocusEvent.FOCUS_GAINED) recordEvent(ev);
		else if (ev.getID() == MouseEvent.MOUSE_ENTERED) {
			// Hover is set to the entered component itself; later MOUSE_MOVED events refine it to
			// the deepest child under the pointer.
			recordEvent(ev);
			if (ev.getSource() instanceof Component)
				hoveredComponent = (Component)ev.getSource();
		}
		else if (ev.getID() == MouseEvent.MOUSE_MOVED) {
			if (ev.getSource() instanceof Component) {
				MouseEvent mev = (MouseEvent)ev;
				// The pointer coordinates are relative to the event source, which is what
				// getDeepestComponentAt expects for that same component.
				hoveredComponent = SwingUtilities.getDeepestComponentAt(
						(Component)ev.getSource(), mev.getX(), mev.getY());
			}
		}
		else if (ev.getID() == MouseEvent.MOUSE_EXITED) {
			// Hover is cleared only when the component being left is the one stored, so an exit
			// from some other component does not wipe a newer hover target.
			if (hoveredComponent == ev.getSource()) hoveredComponent = null;
		}
		else if (ev.getID() == KeyEvent.KEY_PRESSED) {
			// Listeners are attached before the shortcut check, so a key press in a component not
			// yet seen still wires it up.
			recordEvent(ev);
			if (hoveredComponent != null) {
				KeyEvent kev = (KeyEvent)ev;
				// Ctrl+R records the state of the component under the mouse
				if (kev.getKeyCode() == KeyEvent.VK_R && kev.isControlDown()) {
					// A CellPane is swapped for its Grid because recorderFor and the grid recorder
					// work on the Grid, not the cell pane.
					Component target = hoveredComponent;
					if (target instanceof Grid.CellPane) 
						target = ((Grid.CellPane)target).getGrid();
					ComponentRecorder recorder = recorderFor(target);
					if (recorder != null) recorder.recordState(target);
				}
			}
		}
		else if (ev.getID() == MouseEvent.MOUSE_PRESSED || 
				ev.getID() == MouseEvent.MOUSE_RELEASED) {

			// Mouse handling uses resolveTarget without the grid swap: a CellPane goes to the grid
			// handler, which finds its Grid itself, and a null result, for components in excluded
			// containers, matches no branch.
			Component comp = resolveTarget((Component)ev.getSource(), false);
			if (comp instanceof Grid.CellPane) gridRecorder.handleMouse((MouseEvent)ev);
			else if (comp instanceof JTree) treeRecorder.handleMouse((MouseEvent)ev);
			else if (comp instanceof JList) listRecorder.handleMouse((MouseEvent)ev);
			else if (comp instanceof JPanel) panelRecorder.handleMouse((MouseEvent)ev);
		}
	}
	
	
	/**
	 * Base recorder. newRecord builds the two selector steps every record starts with, and
	 * subclasses override matcherFor to pick the selector type and recordState to add their state
	 * steps. The base matcherFor returns null, so records from the base class carry a null second
	 * step.
	 */
	class ComponentRecorder {
		
		public ComponentSelector matcherFor(Object obj) { return null; }
		
		/**
		 * Unlike SwingUtilities.getAncestorOfClass, this also returns the component itself when it
		 * already has the requested type.
		 */
		private Component ancestorOf(Class type, Component comp) {
			if (type.isInstance(comp)) return comp;
			else return SwingUtilities.getAncestorOfClass(type, comp);
		}
		
		/**
		 * The owner step names the enclosing Dialog if there is one, else the enclosing Frame,
		 * else the first Frame reporting isActive(); with none of those it returns null. A key
		 * that is a GenericTypeMatcher is passed on as is, any other key by its string form.
		 */
		public ComponentSelector ownerMatcher(Component comp) {
			Dialog dlg = (Dialog)ancestorOf(Dialog.class, comp);
			if (dlg != null) {
				Object key = keyOf(dlg);
				if (key instanceof GenericTypeMatcher)
					return new NamedSelector((GenericTypeMatcher)key);
				else return new NamedSelector(key.toString());
			}
			else {
				Frame owner = (Frame)ancestorOf(Frame.class, comp);
				if (owner == null) {
					Frame[] frames = Frame.getFrames();
					for (int i=0; i < frames.length; i++) {
						if (frames[i].isActive()) {
							owner = frames[i];
							break;
						}
					}
				}
				if (owner != null) {
					Object key = keyOf(owner);
					if (key instanceof GenericTypeMatcher)
						return new FrameSelector((GenericTypeMatcher)key);
					else return new FrameSelector(key.toString());
				}
			}
			return null;
		}
		
		
		/**
		 * Components are found through the event source; for any other source the result is null.
		 */
		public ComponentPath eventRecord(EventObject event) {
			if (event.getSource() instanceof Component)
				return newRecord((Component)event.getSource());
			else return null;
		}

		/**
		 * Every path starts with an owner selector and a component selector; callers append one
		 * action or state step after these two.
		 */
		public ComponentPath newRecord(Component comp) {
			ComponentPath path = new ComponentPath();
			path.addStep(ownerMatcher(comp));
			path.addStep(matcherFor(keyOf(comp)));
			return path;
		}
		
		/**
		 * Emits an enabled-state record; subclass overrides call this first and then emit a second
		 * record with their own value, so Ctrl+R gives two records for most widgets.
		 */
		public void recordState(Component comp) {
			ComponentPath path = newRecord(comp);
			path.addStep(new EnabledState(comp.isEnabled()));
			emit(path, true);
		}
		
		/**
		 * The component argument is not used; only the selected flag goes into the step.
		 */
		public DialogTarget stateOf(Component comp, boolean selected) {
			return new SelectedState(selected); 
		}
		
		/**
		 * A Dialog name of "dialog" followed by digits counts as no name: "dialog0" gives
		 * substring "0", which parses, so the name becomes null, while "dialogMain" throws on
		 * parsing and is kept. A name of just "dialog" gives an empty substring, which fails to
		 * parse, so it is kept.
		 */
		private String nameOf(Component comp) { 
			String name = comp.getName();
			if (name != null) {
				if (comp instanceof Dialog && name.startsWith("dialog")) {
					try { 
						Integer.parseInt(name.substring(6)); // swing-generated dialog
						name = null;
					}
					catch (NumberFormatException ign) {}
				}
				else if (name.equals("OptionPane.button"))
					name = null;
			}
			return name;
		}
		
		/**
		 * Preference order is component name, then the component's own text, then the text of a
		 * label for it. When no text is found either way, a ComponentTextMatcher is still built,
		 * with a null text.
		 */
		public Object keyOf(Component comp) {
			String name = nameOf(comp);
			if (name != null) return name;
			else {
				String text = ComponentTextMatcher.getComponentText(comp);
				if (text == null) {
					text = LabelTextMatcher.getLabelText(comp);
					if (text != null) {
						return new LabelTextMatcher(comp.getClass(), text);
					}
				}
				return new ComponentTextMatcher(comp.getClass(), text);
			}
		}
		
		/**
		 * True when the component owns focus or, for a container, when the current focus owner
		 * lies inside it; this lets composite widgets such as combo boxes count as focused through
		 * a child.
		 */
		public boolean hasFocus(Component comp) {
			if (comp.isFocusOwner()) return true;
			else if (comp instanceof Container) 
				return ((Container)comp).isAncestorOf(
					KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
			else return false;
		}

		
		
	}
	
	class LabelRecorder extends ComponentRecorder {
		/**
		 * Labels get no event listeners, so this selector is used only when Ctrl+R records a
		 * label's state.
		 */
		@Override public ComponentSelector matcherFor(Object obj) {
			if (obj instanceof GenericTypeMatcher) return new LabelSelector((GenericTypeMatcher)obj);
			else return new LabelSelector(obj.toString());
		}
		@Override public void recordState(Component comp) {
			super.recordState(comp);
			ComponentPath path = newRecord(comp);
			path.addStep(new TextValue(((JLabel)comp).getText()));
			emit(path, true);
		}
	}
	
	/**
	 * Shared by the button, toggle, check box, radio and menu item recorders; every ActionEvent
	 * becomes a click step.
	 */
	class ActionRecorder extends ComponentRecorder 
		implements ActionListener {
		@Override public void actionPerformed(ActionEvent ev) {
			ComponentPath path = eventRecord(ev);
			path.addStep(new ButtonClick());
			emit(path, true);
		}
	}
	class TextComponentRecorder extends ComponentRecorder 
		implements KeyListener, FocusListener {
		
		@Override public ComponentSelector matcherFor(Object obj) {
			if (obj instanceof GenericTypeMatcher) return new TextBoxSelector((GenericTypeMatcher)obj);
			else return new TextBoxSelector(obj.toString());
		}
		
		/**
		 * All three key handlers do the same thing: remember the field and its text at this
		 * moment, so the latest key event decides what gets flushed later.
		 */
		@Override public void keyPressed(KeyEvent ev) {
			if (ev.getSource() instanceof JTextComponent) {
				focusedText = (JTextComponent)ev.getSource();
				originalText = focusedText.getText();
			}
		}
		
		@Override public void keyReleased(KeyEvent ev) {
			if (ev.getSource() instanceof JTextComponent) {
				focusedText = (JTextComponent)ev.getSource();
				originalText = focusedText.getText();
			}
		}
		@Override public void keyTyped(KeyEvent ev) {
			if (ev.getSource() instanceof JTextComponent) {
				focusedText = (JTextComponent)ev.getSource();
				originalText = focusedText.getText();
			}
		}
		@Override public void focusGained(FocusEvent ev) {
		}
		/**
		 * Only the field holding pending typing is recorded, and with its current text. emit is
		 * called with syncText false because this record is itself the text flush; true would
		 * first send the pending text again.
		 */
		@Override public void focusLost(FocusEvent ev) {
			if (ev.getComponent() == focusedText) {
				ComponentPath path = eventRecord(ev);
				path.addStep(new TextInput(focusedText.getText()));
				emit(path, false);
				focusedText = null;
			}
		}
		
		@Override public void recordState(Component comp) {
			super.recordState(comp);
			ComponentPath path = newRecord(comp);
			path.addStep(new TextValue(((JTextComponent)comp).getText()));
			emit(path, true);
		}
	}

	class TreeRecorder extends ComponentRecorder 
		implements TreeSelectionListener, TreeExpansionListener {
		
		@Override public ComponentSelector matcherFor(Object obj) {
			if (obj instanceof GenericTypeMatcher) return new TreeMatcher((GenericTypeMatcher)obj);
			else return new TreeMatcher(obj.toString());
		}
		
		/**
		 * Selection changes are recorded only while the tree has focus or the pointer is over it,
		 * so changes made while the user is elsewhere are skipped.
		 */
		@Override public void valueChanged(TreeSelectionEvent ev) {
			if (ev.getSource() instanceof JTree) {
				JTree tree = (JTree)ev.getSource();
				if (hasFocus(tree) ||
						hoveredComponent == tree) {
					int[] rows = tree.getSelectionRows();
					ComponentPath path = eventRecord(ev);
					// The record is still emitted in this case, carrying only its two selector
					// steps.
					if (rows == null || rows.length == 0) {
						// an empty selection adds no step
					}
					else if (rows.length == 1) {
						// Item-name mode records the single selection as a path string from
						// TreeSelections; otherwise it records the row index.
						if (host.useItemNames()) {
							path.addStep(new TreeSelectedPath(TreeSelections.pathToString(tree, 
									tree.getSelectionPath())));
						}
						else path.addStep(new SelectRowAction(rows[0]));
					}
					else {
						if (host.useItemNames())
							path.addStep(new SelectPathsAction(TreeSelections.getSelectedPaths(tree)));
						else path.addStep(new SelectRowsAction(rows));
					}
					emit(path, true);
				}
			}
		}
	
		/**
		 * The source is cast without a type check; the same focus-or-hover rule as selection
		 * decides whether a collapse is recorded.
		 */
		@Override public void treeCollapsed(TreeExpansionEvent ev) {
			JTree tree = (JTree)ev.getSource();
			if (hasFocus(tree) ||
					hoveredComponent == tree) {
				ComponentPath path = eventRecord(ev);
				if (host.useItemNames()) path.addStep(
						new TreeCollapsedPath(TreeSelections.pathToString(tree, ev.getPath())));
				else path.addStep(
						new TreeCollapsedRow(tree.getRowForPath(ev.getPath())));
				emit(path, true);
			}
		}
		/**
		 * Mirrors treeCollapsed with expand steps: a path string in item-name mode, otherwise the
		 * row of the expanded path.
		 */
		@Override public void treeExpanded(TreeExpansionEvent ev) {
			JTree tree = (JTree)ev.getSource();
			if (hasFocus(tree) ||
					hoveredComponent == tree) {
				ComponentPath path = eventRecord(ev);
				if (host.useItemNames()) path.addStep(
						new TreeExpandedPath(TreeSelections.pathToString(tree, ev.getPath())));
				else path.addStep(
						new TreeExpandedRow(tree.getRowForPath(ev.getPath())));
				emit(path, true);
			}
		}
		
		@Override public void recordState(Component comp) {
			super.recordState(comp);
			ComponentPath path = newRecord(comp);
			JTree tree = (JTree)comp;
			// The state step holds selected path strings in item-name mode and the selected row
			// indices otherwise.
			if (host.useItemNames()) 
				path.addStep(new TreeSelectionState(TreeSelections.getSelectedPaths(tree)));
			else path.addStep(new TreeSelectionState(tree.getSelectionRows()));
			emit(path, true);
		}

		/**
		 * isPopupTrigger is tested on both press and release because platforms differ in which one
		 * reports it. A double click is taken only from the press with a click count above one, so
		 * it is not recorded a second time on release.
		 */
		public void handleMouse(MouseEvent ev) {
			if (ev.getID() == MouseEvent.MOUSE_PRESSED ||
				ev.getID() == MouseEvent.MOUSE_RELEASED) {
				if (ev.getSource() instanceof JTree) {
					JTree tree = (JTree)ev.getSource();
					ComponentPath path = eventRecord(ev);
					if (ev.isPopupTrigger()) {
						path.addStep(new PopupTrigger());
						emit(path, true);	
					}
					else if (ev.getID() == MouseEvent.MOUSE_PRESSED && ev.getClickCount() > 1) {
						// The row or path is taken from the pointer location, not from the tree
						// selection, so it names the node actually clicked.
						if (host.useItemNames()) {
							path.addStep(new TreeDoubleClickPath(
									TreeSelections.pathToString(tree, tree.getPathForLocation(ev.getX(), ev.getY()))));
						}
						else {
							path.addStep(new TreeDoubleClickRow(tree.getRowForLocation(ev.getX(), ev.getY())));
						}
						emit(path, true);	
					}
				}
			}
		}
	}
	
	/**
	 * Listens to grid data, selection and editor-start events and also handles cell-pane mouse
	 * events forwarded by eventDispatched; all records target the Grid itself.
	 */
	class GridRecorder extends ComponentRecorder 
		implements GridDataListener, GridStartEditorListener, GridSelectionListener {
		
		@Override public ComponentSelector matcherFor(Object obj) {
			if (obj instanceof GenericTypeMatcher) return new GridSelector((GenericTypeMatcher)obj);
			else return new GridSelector(obj.toString());
		}
		
		/**
		 * Popups and double clicks are recorded only when the point maps to a real row and column,
		 * with a CellPosition step in front of the action step.
		 */
		public void handleMouse(MouseEvent ev) {
			if (ev.getID() == MouseEvent.MOUSE_PRESSED || 
					ev.getID() == MouseEvent.MOUSE_RELEASED) {
				if (ev.getSource() instanceof Grid.CellPane) {
					Grid grid = ((Grid.CellPane)ev.getSource()).getGrid();
					// The path is built for the grid, not for the cell pane.
					ComponentPath path = newRecord(grid);
					if (ev.isPopupTrigger()) {
						int row = grid.getRowAt(ev.getPoint());
						int col = grid.getColumnAt(ev.getPoint());
						// A click where getRowAt() or getColumnAt() returns Integer.MAX_VALUE for the point is not
						// recorded.
						if (row != Integer.MAX_VALUE && col != Integer.MAX_VALUE) {
							path.addStep(new CellPosition(row, col));
							path.addStep(new PopupTrigger());
							emit(path, true);
						}
					}
					else if (ev.getID() == MouseEvent.MOUSE_PRESSED && ev.getClickCount() > 1) {
						int row = grid.getRowAt(ev.getPoint());
						int col = grid.getColumnAt(ev.getPoint());
						if (row != Integer.MAX_VALUE && col != Integer.MAX_VALUE) {
							path.addStep(new CellPosition(row, col));
							path.addStep(new DoubleClick());
							emit(path, true);
						}
					}
				}
			}
		}
		
		/**
		 * Rows and columns come straight from the event fields; a cell that is not editable
		 * produces no record.
		 */
		@Override public void onDataChanged(GridDataEvent ev) {
			if (ev.getSource() instanceof Grid) {
				GridDataModel model = ((Grid)ev.getSource()).getDataModel();
				 
		        // Only edits to editable cells produce a record. ev.row is used as the row and ev.column
		        // as the column, in the same order as CellPosition.
		        if (model.isCellEditable(ev.row, ev.column)) {
		        	ComponentPath path = eventRecord(ev);
		        	path.addStep(new CellPosition(ev.row, ev.column));
		        	// The new value is recorded as the string form of the model's cell value read
		        	// after the change.
		        	path.addStep(new SetValue(model.getCellValue(ev.row, ev.column).toString()));
		    		emit(path, true);
		        }
			}
		}
		
		@Override public void onSelectionChanged(GridSelectionEvent ev) {
			if (ev.getSource() instanceof Grid) {
				// Only selection events whose type field equals 4 are recorded, and only while the
				// grid has focus.
				if (ev.type == 4) {
					Grid grid = (Grid)ev.getSource();
					if (hasFocus(grid)) {
						ExtIterator itr = grid.getSelectionRanges(false);
						// idx counts the ranges walked so far; the first range is recorded with
						// false and every later one with true. For a Rectangle x is the column and
						// y the row, so a 1x1 range at x=2, y=5 becomes CellPosition(5, 2).
						int idx=0;
						for (itr.reset(); itr.hasNext();) {
							Rectangle rect = (Rectangle)itr.next();
							if (rect.width == 1 && rect.height == 1) {
								ComponentPath path = eventRecord(ev);
								path.addStep(new CellPosition(rect.y, rect.x));
								path.addStep(new SelectAction(idx>0));
								emit(path, true);
							}
							else {
								ComponentPath path = eventRecord(ev);
								// Multi-cell ranges are recorded as first row, first column, row
								// count and column count.
								path.addStep(new Cells(rect.y, rect.x, rect.height, rect.width));
								path.addStep(new SelectCell(idx>0));
								emit(path, true);
							}
							idx++;
						}
					}
				}
			}
		}
		/**
		 * Each selected range gives one value record; in snapshot mode it also gives a foreground
		 * and a background record. All of these follow the enabled-state record from super.
		 */
		@Override public void recordState(Component comp) {
			super.recordState(comp);
			Grid grid = (Grid)comp;
			ExtIterator itr;
			// In snapshot mode the rectangles are cloned into a list before clearSelection() and setFocusCell(-1, -1,
			// true) run. The loop therefore walks the selection as it was before those calls, and
			// the -1 adjustments below change only the copies.
			if (host.useSnapshots()) {
				ArrayList l = new ArrayList();
				for (itr = grid.getSelectionRanges(false), itr.reset(); itr.hasNext();)
					l.add(((Rectangle)itr.next()).clone());
				itr = new CollectionExtIterator(l);
				grid.clearSelection();
				grid.setFocusCell(-1, -1, true);
			}
			else itr = grid.getSelectionRanges(false);
			for (itr.reset(); itr.hasNext();) {
				Rectangle rect = (Rectangle)itr.next();
				// A range starting at column -1 is moved to start at 0 and shrunk by one, so it
				// keeps its right edge: x=-1, width=4 becomes x=0, width=3, covering columns 0 to
				// 2. Rows are adjusted the same way.
				if (rect.x == -1) {
					rect.x = 0;
					rect.width--;
				}
				if (rect.y == -1) {
					rect.y = 0;
					rect.height--;
				}
				// A single cell records its value string and, in snapshot mode, its foreground and
				// background colours read from the colour model.
				if (rect.width == 1 && rect.height == 1) {
					ComponentPath path = newRecord(comp);
					path.addStep(new CellPosition(rect.y, rect.x));
					path.addStep(new RequireValueAction(grid.getDataModel().getCellValue(
							rect.y, rect.x).toString()));
					emit(path, true);
					if (host.useSnapshots()) {
					path = newRecord(comp);
					path.addStep(new CellPosition(rect.y, rect.x));
					path.addStep(new RequireForegroundColorAction(grid.getCellColorModel().getForegroundAt(rect.y, rect.x)));
					emit(path, true);
					path = newRecord(comp);
					path.addStep(new CellPosition(rect.y, rect.x));
					path.addStep(new RequireBackgroundColorAction(grid.getCellColorModel().getBackgroundAt(rect.y, rect.x)));
					emit(path, true);
					}
				}
				else {
					// Larger ranges read all values, then foregrounds (flag false) and backgrounds
					// (flag true) through GridCells for the same rectangle.
					ComponentPath path = newRecord(comp);
					path.addStep(new Cells(rect.y, rect.x, rect.height, rect.width));
					path.addStep(new CellRangeText(
							GridCells.readCellValues(grid, rect.y, rect.x, rect.height, rect.width)));
					emit(path, true);
					if (host.useSnapshots()) {
					path = newRecord(comp);
					path.addStep(new Cells(rect.y, rect.x, rect.height, rect.width));
					path.addStep(new CellRangeForeground(
							GridCells.readCellColors(grid, rect.y, rect.x, rect.height, rect.width, false)));
					emit(path, true);
					path = newRecord(comp);
					path.addStep(new Cells(rect.y, rect.x, rect.height, rect.width));
					path.addStep(new RequireBackgroundColorsAction(
							GridCells.readCellColors(grid, rect.y, rect.x, rect.height, rect.width, true)));
					emit(path, true);
					}
				}
			}
		}
		
		/**
		 * Created on first use and then shared by every editor, so its startEvent always describes
		 * the most recently started editor.
		 */
		public GridEditorRecorder editorListener = null;
		@Override public void onStartEditor(GridStartEditorEvent ev) {
			if (editorListener == null) editorListener = new GridEditorRecorder();
			// Stored before the editor type is checked, so later button clicks or outline toggles
			// are reported against this editor's cell.
			editorListener.startEvent = ev;
			// Remove-then-add keeps one registration when the same editor object is started again.
			if (ev.editor instanceof OutlineNodeEditor) {
				((OutlineNodeEditor)ev.editor).removeAdjustmentListener(editorListener);
				((OutlineNodeEditor)ev.editor).addOutlineAdjustmentListener(editorListener);
			}
			else if (ev.editor instanceof GridCellWithButtonEditor) {
				((GridCellWithButtonEditor)ev.editor).getButton().removeActionListener(editorListener);
				((GridCellWithButtonEditor)ev.editor).getButton().addActionListener(editorListener);
			}
			else if (ev.editor instanceof DelegatingGridCellEditor) {
				// A delegating editor is handled again as a new start event carrying the editor
				// from its getDelegate(), with the same source, row and column, so the wrapped editor gets
				// the listener.
				onStartEditor(new GridStartEditorEvent(ev.getSource(), 
						((DelegatingGridCellEditor)ev.editor).getDelegate(), ev.row, ev.column));
			}
		}
		/**
		 * Turns editor-button clicks and outline expand toggles into records for the cell stored
		 * in startEvent, with the grid as the record target.
		 */
		class GridEditorRecorder implements ActionListener, OutlineAdjustmentListener {
			public GridStartEditorEvent startEvent;
			@Override public void actionPerformed(ActionEvent ev) {
				ComponentPath path = eventRecord(startEvent);
				path.addStep(new CellPosition(startEvent.row, startEvent.column));
				path.addStep(new ClickEditorButton());
				emit(path, true);
			}
			@Override public void adjustmentChanged(OutlineAdjustmentEvent ev) {
				ComponentPath path = eventRecord(startEvent);
				path.addStep(new CellPosition(startEvent.row, startEvent.column));
				path.addStep(new ToggleExpand());
				emit(path, true);
			}
		}
	}

	/**
	 * Inherits the click recording from ActionRecorder and only picks the button selector type.
	 */
	class ButtonRecorder extends ActionRecorder {
		@Override public ComponentSelector matcherFor(Object obj) {
			if (obj instanceof GenericTypeMatcher) return new ButtonSelector((GenericTypeMatcher)obj);
			else return new ButtonSelector(obj.toString());
		}
	}

	class ToggleButtonRecorder extends ActionRecorder {
		@Override public ComponentSelector matcherFor(Object obj) {
			if (obj instanceof GenericTypeMatcher) return new ToggleButtonSelector((GenericTypeMatcher)obj);
			else return new ToggleButtonSelector(obj.toString());
		}
		/**
		 * Adds the selected flag as a second record after the enabled state.
		 */
		@Override public void recordState(Component comp) {
			super.recordState(comp);
			ComponentPath path = newRecord(comp);
			path.addStep(stateOf(comp, ((JToggleButton)comp).isSelected()));
			emit(path, true);
		}
	}
	class CheckBoxRecorder extends ActionRecorder {
		@Override public ComponentSelector matcherFor(Object obj) {
			if (obj instanceof GenericTypeMatcher) return new CheckBoxSelector((GenericTypeMatcher)obj);
			else return new CheckBoxSelector(obj.toString());
		}
		/**
		 * Same pattern as the toggle button: enabled state first, then the check box selected
		 * flag.
		 */
		@Override public void recordState(Component comp) {
			super.recordState(comp);
			ComponentPath path = newRecord(comp);
			path.addStep(stateOf(comp, ((JCheckBox)comp).isSelected()));
			emit(path, true);
		}
	}

	/**
	 * Panels get no listeners; they are recorded through forwarded mouse events and through Ctrl+R
	 * state capture.
	 */
	class PanelRecorder extends ComponentRecorder {
		@Override public ComponentSelector matcherFor(Object obj) {
			if (obj instanceof GenericTypeMatcher) return new PanelSelector((GenericTypeMatcher)obj);
			else return new PanelSelector(obj.toString());
		}
		/**
		 * As for trees, a popup is checked on press and release and a double click only on press;
		 * any other click is not recorded.
		 */
		public void handleMouse(MouseEvent ev) {
			if (ev.getID() == MouseEvent.MOUSE_PRESSED || 
					ev.getID() == MouseEvent.MOUSE_RELEASED) {
				if (ev.getSource() instanceof JPanel) {
					ComponentPath path = eventRecord(ev);
					if (ev.isPopupTrigger()) {
						path.addStep(new PopupTrigger());
						emit(path, true);	
					}
					else if (ev.getID() == MouseEvent.MOUSE_PRESSED && ev.getClickCount() > 1) {
						path.addStep(new DoubleClick());
						emit(path, true);	
					}
				}
			}
		}

	}
	class RadioButtonRecorder extends ActionRecorder {
		@Override public ComponentSelector matcherFor(Object obj) {
			if (obj instanceof GenericTypeMatcher) return new RadioButtonSelector((GenericTypeMatcher)obj);
			else return new RadioButtonSelector(obj.toString());
		}
		/**
		 * Records the radio button's selected flag after the enabled-state record.
		 */
		@Override public void recordState(Component comp) {
			super.recordState(comp);
			ComponentPath path = newRecord(comp);
			path.addStep(stateOf(comp, ((JRadioButton)comp).isSelected()));
			emit(path, true);
		}
	}
	
	class ListRecorder extends ComponentRecorder 
		implements ListSelectionListener {
		@Override public ComponentSelector matcherFor(Object obj) {
			if (obj instanceof GenericTypeMatcher) return new ListSelector((GenericTypeMatcher)obj);
			else return new ListSelector(obj.toString());
		}
		
		/**
		 * Events with getValueIsAdjusting true are skipped, so a drag selection yields one record
		 * when it settles. Records are made only while the list is focused or hovered.
		 */
		@Override public void valueChanged(ListSelectionEvent ev) {
			if (ev.getSource() instanceof JList) {
				JList list = (JList)ev.getSource();
				if (!ev.getValueIsAdjusting() && (hasFocus(list) ||
						hoveredComponent == list)) {
					int[] idxs = list.getSelectedIndices();
					ComponentPath path = eventRecord(ev);
					// An empty selection is recorded as an explicit clear step.
					if (idxs == null || idxs.length == 0) {
						path.addStep(new ClearSelection());
					}
					else if (idxs.length == 1) {
						if (host.useItemNames())
							path.addStep(new SingleSelection(MultiSelection.itemNameAt(list, idxs[0])));
						else 
							path.addStep(new SingleSelection(idxs[0]));
					}
					else {
						if (host.useItemNames())
							path.addStep(new MultiSelection(MultiSelection.selectedItemNames(list)));
						else path.addStep(new MultiSelection(idxs));
					}
					emit(path, true);
				}
			}
		}
		
		@Override public void recordState(Component comp) {
			super.recordState(comp);
			ComponentPath path = newRecord(comp);
			JList list = (JList)comp;
			// The state step holds item names in item-name mode and selected indices otherwise.
			if (host.useItemNames())
				path.addStep(new ListSelectionState(MultiSelection.selectedItemNames(list)));
			else path.addStep(new ListSelectionState(list.getSelectedIndices()));
			emit(path, true);
		}
		
		/**
		 * The item under the pointer is added to the path first, but the path is emitted only for
		 * a popup trigger or a double click on press; plain clicks go through valueChanged
		 * instead.
		 */
		public void handleMouse(MouseEvent ev) {
			if ((ev.getID() == MouseEvent.MOUSE_PRESSED
					|| ev.getID() == MouseEvent.MOUSE_RELEASED)
					&& ev.getSource() instanceof JList) {
				JList list = (JList)ev.getSource();
				ComponentPath path = eventRecord((EventObject)ev);
				if (host.useItemNames()) 									
					path.addStep(new ItemRef(MultiSelection.itemNameAt(list, list.locationToIndex(ev.getPoint()))));
				else path.addStep(new ItemRef((list.locationToIndex(ev.getPoint()))));
				if (ev.isPopupTrigger()) {
					path.addStep(new PopupTrigger());
					emit(path, true);
				}
				else if (ev.getID() == MouseEvent.MOUSE_PRESSED
						&& ev.getClickCount() > 1) {
					path.addStep(new DoubleClick());
					emit(path, true);
				}
			}
		}
	}
	class ComboBoxRecorder extends ComponentRecorder 
		implements ActionListener {
		@Override public ComponentSelector matcherFor(Object obj) {
			if (obj instanceof GenericTypeMatcher) return new ComboBoxSelector((GenericTypeMatcher)obj);
			else return new ComboBoxSelector(obj.toString());
		}
		@Override public void actionPerformed(ActionEvent ev) {
			Object src = ev.getSource();
			if (src instanceof JComboBox) {
				JComboBox combo = (JComboBox)src;
				// Only focused combo boxes are recorded; hasFocus also counts focus held inside
				// the combo's children.
				if (hasFocus(combo)) {
					ComponentPath path = eventRecord(ev);
					// Item-name mode records the displayed text of the selected entry; otherwise
					// it records the selected index.
					if (host.useItemNames()) {
						path.addStep(new SingleSelection(selectedText(combo)));
					}
					else path.addStep(new SingleSelection(combo.getSelectedIndex()));
					emit(path, true);
				}
			}
		}
		@Override public void recordState(Component comp) {
			super.recordState(comp);
			ComponentPath path = newRecord(comp);
			JComboBox combo = (JComboBox)comp;
			if (host.useItemNames()) {
				path.addStep(new ComboBoxSelection(selectedText(combo)));
			}
			else path.addStep(
					new ComboBoxSelection(combo.getSelectedIndex()));
			emit(path, true);
		}
		
		/**
		 * Reads the text shown for the selected index through the FEST combo box cell reader
		 * rather than the item's toString().
		 */
		public String selectedText(JComboBox combo) {
			return new BasicJComboBoxCellReader().valueAt(combo, combo.getSelectedIndex());
		}
	}
	
	class MenuItemRecorder extends ActionRecorder {
		@Override public ComponentSelector matcherFor(Object obj) {
			if (obj instanceof GenericTypeMatcher) return new MenuItemSelector((GenericTypeMatcher)obj);
			else return new MenuItemSelector(obj.toString());
		}
		/**
		 * Overrides the click step from ActionRecorder with a menu selection step.
		 */
		@Override public void actionPerformed(ActionEvent ev) {
			ComponentPath path = eventRecord(ev);
			path.addStep(new MenuItemSelection());
			emit(path, true);
		}
	}
	class TabbedPaneRecorder extends ComponentRecorder
		implements ChangeListener {
		@Override public ComponentSelector matcherFor(Object obj) {
			if (obj instanceof GenericTypeMatcher) return new TabbedPaneSelector((GenericTypeMatcher)obj);
			else return new TabbedPaneSelector(obj.toString());
		}
		/**
		 * A selected index below zero means no tab is selected, and nothing is recorded.
		 */
		@Override public void stateChanged(ChangeEvent ev) {
			Object src = ev.getSource();
			if (src instanceof JTabbedPane) {
				JTabbedPane pane = (JTabbedPane)src;
				if (pane.getSelectedIndex() >= 0) {
					ComponentPath path = eventRecord(ev);
					// Item-name mode records the tab title, otherwise the tab index.
					if (host.useItemNames()) 
						path.addStep(new TabSelector(pane.getTitleAt(pane.getSelectedIndex())));
					else path.addStep(new TabSelector(pane.getSelectedIndex()));
					emit(path, true);
				}
			}
		}
		@Override public void recordState(Component comp) {
			super.recordState(comp);
			ComponentPath path = newRecord(comp);
			JTabbedPane pane = (JTabbedPane)comp;
			// The state step holds both title and index regardless of the item-name setting.
			if (pane.getSelectedIndex() >= 0) {
				path.addStep(new TabState(
						pane.getTitleAt(pane.getSelectedIndex()),
						pane.getSelectedIndex()));
				emit(path, true);
			}
		}
	}
	class FileChooserRecorder extends ComponentRecorder
		implements ActionListener {
		@Override public ComponentSelector matcherFor(Object obj) {
			if (obj instanceof GenericTypeMatcher) return new FileChooserSelector((GenericTypeMatcher)obj);
			else return new FileChooserSelector(obj.toString());
		}
		
		/**
		 * The owner selector is built from the window passed in rather than from the chooser, so
		 * the chooser's own containing Frame or Window decides the owner step.
		 */
		private ComponentPath newChooserRecord(Window owner, JFileChooser chooser) {
			ComponentPath path = new ComponentPath();
			path.addStep(ownerMatcher(owner));
			path.addStep(matcherFor(keyOf(chooser)));
			return path;
		}
		@Override public void actionPerformed(ActionEvent ev) {
			Object src = ev.getSource();
			if (src instanceof JFileChooser) { 
				ComponentPath path;
				JFileChooser chooser = (JFileChooser)src;
				// A Frame ancestor is preferred; if there is none, any enclosing Window, such as a
				// dialog, is used.
				Window owner = (Window)SwingUtilities.getAncestorOfClass(Frame.class, chooser);
				if (owner == null) owner = (Window)SwingUtilities.getAncestorOfClass(Window.class, chooser);
				// A cancel command or an empty selection is recorded as Cancel. Any other action
				// with files selected records the files and then a separate Approve step, giving
				// two records.
				if (chooser.isMultiSelectionEnabled()) {
					if (ev.getActionCommand().equals(JFileChooser.CANCEL_SELECTION)
							|| chooser.getSelectedFiles() == null 
							|| chooser.getSelectedFiles().length == 0) {
						path = newChooserRecord(owner, chooser);
						path.addStep(new Cancel());
						emit(path, true);
					}
					else {
						path = newChooserRecord(owner, chooser);
						path.addStep(new SelectFiles(chooser.getSelectedFiles()));
						emit(path, true);
						path = newChooserRecord(owner, chooser);
						path.addStep(new Approve());
						emit(path, true);
					}
				}
				else {
					// Single-selection mode follows the same rules using getSelectedFile, where
					// null counts as cancel.
					if (ev.getActionCommand().equals(JFileChooser.CANCEL_SELECTION)
							|| chooser.getSelectedFile() == null) {
						path = newChooserRecord(owner, chooser);
						path.addStep(new Cancel());
						emit(path, true);
					}
					else {
						path = newChooserRecord(owner, chooser);
						path.addStep(new SelectFile(chooser.getSelectedFile()));
						emit(path, true);
						path = newChooserRecord(owner, chooser);
						path.addStep(new Approve());
						emit(path, true);
					}
				}
			}
		}
	}
	
}
