/*
 * Builds a formatting toolbar for a styled text pane and keeps its buttons in step with the text
 * under the caret. addGroups picks sections by bit flags and creates each action or combo on first
 * use through its getter. setTextPane then attaches caret, key, undo and document-change listeners
 * to one pane at a time. Caret moves and deletions call updateToolBarState, which reads the
 * attributes shared by the selection and pushes them into the toolbar's AttributeUpdater
 * components and button actions while updatingAttributes is set, so the handlers ignore those
 * programmatic changes. An UndoManager fed by the document's undoable edits drives the undo and
 * redo buttons.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtFileFilter;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJColorChooser;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJFileChooser;
import com.selsaza.psnext.util.ExtJTextPane;
import com.selsaza.psnext.util.ExtJToggleButton;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JToolBar;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.TextAction;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

public class StyledDocumentToolBar extends ExtJToolBar
{
	/**
	 * Holds the values of the tracked keys that agree across a run of characters; keys whose
	 * values differ or are absent drop out, so the toolbar shows them as unset.
	 */
	static class MergeAttributeSet extends SimpleAttributeSet
	{
		/**
		 * Keys compared across a selection; these are the ones the combos and toggle buttons read
		 * back in updateFromAttributes.
		 */
		static final public Object []attributeKeys =
		{
			StyleConstants.FontFamily,
			StyleConstants.FontSize,
			StyleConstants.Bold,
			StyleConstants.Italic,
			StyleConstants.Underline,
			StyleConstants.Alignment,
		};

		/**
		 * Seeds the set from one character's attributes, copying only tracked keys that have a
		 * value; getAttribute resolves through resolve parents, so inherited values count too.
		 */
		public MergeAttributeSet(AttributeSet attSet)
		{
			for (int i = 0; i < attributeKeys.length; ++i)
			{
				Object key = attributeKeys[i];
				Object value = attSet.getAttribute(key);
				if (value != null)
					addAttribute(key, value);
			}
		}
		
		/**
		 * Removes each tracked key whose held value differs from attSet's. Example: held Bold=true
		 * while attSet has Bold=false or no Bold, so Bold is removed; once removed, a key stays
		 * out because its held value is then null.
		 */
		public void removeMismatched(AttributeSet attSet)
		{
			for (int i = 0; i < attributeKeys.length; ++i)
			{
				Object key = attributeKeys[i];
				Object value = getAttribute(key);
				if (value != null && !value.equals(attSet.getAttribute(key)))
					removeAttribute(key);
			}
		}
	}
	
	static public ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.StyledDocumentToolBar");
	public StyledDocumentToolBar()
	{
		this(0);
	}
	/**
	 * groupFlags is the bit mask read by addGroups; the no-argument constructor passes 0, which
	 * adds nothing.
	 */
	public StyledDocumentToolBar(int groupFlags)
	{
		addGroups(groupFlags);
	}
	
	/**
	 * Detaching the pane here takes this toolbar's listeners off the pane and its document and
	 * clears the undo history.
	 */
	public void removeNotify()
	{
		super.removeNotify();
		setTextPane(null);
	}

	/**
	 * Each set bit adds one section, in this order: 1 cut/copy/paste, 2 insert picture, 4
	 * undo/redo, 8 font name and size, 16 color, 32 bold/italic/underline, 64 alignment. Example:
	 * 36 (4|32) gives undo, redo, a separator, then the three style toggles.
	 */
	public void addGroups(int groupFlags)
	{
		if ((groupFlags & 1) != 0)
		{
			initFocusPainting();
			add(getCutAction().getButton());
			add(getCopyAction().getButton());
			add(getPasteAction().getButton());
		}
		if ((groupFlags & 2) != 0)
		{
			initFocusPainting();
			add(getInsertPictureAction().getButton());
		}
		if ((groupFlags & 4) != 0)
		{
			initFocusPainting();
			add(getUndoAction().getButton());
			add(getRedoAction().getButton());
		}
		if ((groupFlags & 8) != 0)
		{
			initFocusPainting();
			add(getFontNameCombo());
			// Puts a separator between the name and size combos as well.
			initFocusPainting();
			add(getFontSizeCombo());
		}
		if ((groupFlags & 16) != 0)
		{
			initFocusPainting();
			add(getColorAction().getButton());
		}
		if ((groupFlags & 32) != 0)
		{
			initFocusPainting();
			add(getBoldAction().getButton());
			add(getItalicAction().getButton());
			add(getUnderlineAction().getButton());
		}
		if ((groupFlags & 64) != 0)
		{
			initFocusPainting();
			add(getAlignLeftAction().getButton());
			add(getAlignCenterAction().getButton());
			add(getAlignRightAction().getButton());
		}
	}
	
	/**
	 * Adds a separator unless the toolbar is empty or already ends with one, so groups are split
	 * without a leading or doubled separator.
	 */
	public void initFocusPainting()
	{
		int componentCount = getComponentCount();
		if (componentCount > 0)
		{
			if (!(getComponent(componentCount - 1) instanceof JToolBar.Separator))
				add(new JToolBar.Separator());
		}
	}
	
	/**
	 * Uses the same bit meanings as addGroups. Its getters create any missing action, so naming a
	 * group that was never added still builds its objects.
	 */
	public void setGroupsEnabled(int groupFlags, boolean enable)
	{
		if ((groupFlags & 1) != 0)
		{
			getCutAction().getButton().setEnabled(enable);
			getCopyAction().getButton().setEnabled(enable);
			getPasteAction().getButton().setEnabled(enable);
		}
		if ((groupFlags & 2) != 0)
			getInsertPictureAction().getButton().setEnabled(enable);
		if ((groupFlags & 4) != 0)
		{
			getUndoAction().getButton().setEnabled(enable);
			getRedoAction().getButton().setEnabled(enable);
		}
		if ((groupFlags & 8) != 0)
		{
			getFontNameCombo().setEnabled(enable);
			getFontSizeCombo().setEnabled(enable);
		}
		if ((groupFlags & 16) != 0)
			getColorAction().getButton().setEnabled(enable);
		if ((groupFlags & 32) != 0)
		{
			getBoldAction().getButton().setEnabled(enable);
			getItalicAction().getButton().setEnabled(enable);
			getUnderlineAction().getButton().setEnabled(enable);
		}
		if ((groupFlags & 64) != 0)
		{
			getAlignLeftAction().getButton().setEnabled(enable);
			getAlignCenterAction().getButton().setEnabled(enable);
			getAlignRightAction().getButton().setEnabled(enable);
		}
	}
	
	/**
	 * Each action and combo is created on first request and cached in its public field, so
	 * addGroups and setGroupsEnabled work on the same instance; other code tests these fields for
	 * null to see whether a group exists.
	 */
	public ButtonAction copyAction;
	public ButtonAction getCopyAction()
	{
		if (copyAction == null)
			copyAction = new CopyAction();
		return copyAction;
	}

	public ButtonAction cutAction;
	public ButtonAction getCutAction()
	{
		if (cutAction == null)
			cutAction = new CutAction();
		return cutAction;
	}

	public ButtonAction pasteAction;
	public ButtonAction getPasteAction()
	{
		if (pasteAction == null)
			pasteAction = new PasteAction();
		return pasteAction;
	}

	public UndoAction undoAction;
	public UndoAction getUndoAction()
	{
		if (undoAction == null)
			undoAction = new UndoAction();
		return undoAction;
	}

	public RedoAction redoAction;
	public RedoAction getRedoAction()
	{
		if (redoAction == null)
			redoAction = new RedoAction();
		return redoAction;
	}

	public ToggleButtonAction boldAction;
	public ToggleButtonAction getBoldAction()
	{
		if (boldAction == null)
			boldAction = new BoldAction();
		return boldAction;
	}

	public ToggleButtonAction italicAction;
	public ToggleButtonAction getItalicAction()
	{
		if (italicAction == null)
			italicAction = new ItalicAction();
		return italicAction;
	}

	public ToggleButtonAction underlineAction;
	public ToggleButtonAction getUnderlineAction()
	{
		if (underlineAction == null)
			underlineAction = new UnderlineAction();
		return underlineAction;
	}

	public ButtonAction colorAction;
	public ButtonAction getColorAction()
	{
		if (colorAction == null)
			colorAction = new ColorAction();
		return colorAction;
	}

	public ToggleButtonAction alignLeftAction;
	public ToggleButtonAction getAlignLeftAction()
	{
		if (alignLeftAction == null)
			alignLeftAction = new AlignLeftAction();
		return alignLeftAction;
	}

	public ToggleButtonAction alignCenterAction;
	public ToggleButtonAction getAlignCenterAction()
	{
		if (alignCenterAction == null)
			alignCenterAction = new AlignCenterAction();
		return alignCenterAction;
	}

	public ToggleButtonAction alignRightAction;
	public ToggleButtonAction getAlignRightAction()
	{
		if (alignRightAction == null)
			alignRightAction = new AlignRightAction();
		return alignRightAction;
	}

	public ButtonAction insertPictureAction;
	public ButtonAction getInsertPictureAction()
	{
		if (insertPictureAction == null)
			insertPictureAction = new InsertPictureAction();
		return insertPictureAction;
	}

	public ExtJComboBox fontNameCombo;
	public ExtJComboBox getFontNameCombo()
	{
		if (fontNameCombo == null)
			fontNameCombo = new FontNameCombo();
		return fontNameCombo;
	}

	public ExtJComboBox fontSizeCombo;
	public ExtJComboBox getFontSizeCombo()
	{
		if (fontSizeCombo == null)
			fontSizeCombo = new FontSizeCombo();
		return fontSizeCombo;
	}
	
	/**
	 * The one pane the toolbar edits and listens to; null when detached, and the handlers check it
	 * before acting.
	 */
	public ExtJTextPane textPane;
	/**
	 * The pane's document must be a DefaultStyledDocument because getCurrentAttributes casts it.
	 * Switching panes moves all four listeners from the old pane to the new one and drops the undo
	 * history of the old document. It also clears currentAttributes, so updateToolBarState
	 * refreshes the buttons even if the new text has the same attributes. Passing the current pane
	 * again does nothing.
	 */
	public void setTextPane(ExtJTextPane textPane)
	{
		Verify.isTrue(textPane == null || textPane.getDocument() instanceof DefaultStyledDocument);
		if (this.textPane != textPane)
		{
			if (this.textPane != null)
			{
				this.textPane.removeCaretListener( caretListener);
				this.textPane.removeKeyListener(keyListener);
				this.textPane.getDocument().removeUndoableEditListener(undoEditListener);
				this.textPane.removePropertyChangeListener("document", propertyChangeListener);
			}
			if (textPane != null)
			{
				textPane.addCaretListener( caretListener);
				textPane.addKeyListener(keyListener);
				textPane.getDocument().addUndoableEditListener(undoEditListener);
				textPane.addPropertyChangeListener("document", propertyChangeListener);
			}
			this.textPane = textPane;
			undoManager.discardAllEdits();
			if (undoAction != null)
				undoAction.updateEnabledState();
			if (redoAction != null)
				redoAction.updateEnabledState();
			currentAttributes = null;
			updateToolBarState(null);
		}
	}
	/**
	 * Last attributes shown on the toolbar; updateToolBarState skips work when the new set equals
	 * it, and null forces a full refresh.
	 */
	public AttributeSet currentAttributes = null;
	/**
	 * True while updateToolBarState pushes values into buttons and combos; the action handlers
	 * return early while it is set, so a programmatic selection does not restyle the text.
	 */
	public boolean updatingAttributes = false;
	/**
	 * Holds edits from the current document only; cleared whenever the pane or its document
	 * changes.
	 */
	public UndoManager undoManager = new UndoManager();
	public StyledDocUndoEditListener undoEditListener = new StyledDocUndoEditListener();
	public StyledDocCaretListener caretListener = new StyledDocCaretListener();
	public StyledDocKeyListener keyListener = new StyledDocKeyListener();
	public StyledDocPropertyChangeListener propertyChangeListener = new StyledDocPropertyChangeListener();
	
	/**
	 * Returns the attributes common to every selected character. With no selection it returns
	 * those of the character before the caret, the text that new typing continues. Example: caret
	 * at 5 reads element 4; caret at 0 is clamped and reads element 0. For a selection from 2 to 5
	 * it seeds from character 2 and removes keys where characters 3 and 4 disagree.
	 */
	private AttributeSet getCurrentAttributes()
	{
		DefaultStyledDocument doc = (DefaultStyledDocument) textPane.getDocument();
		int start = textPane.getSelectionStart();
		int end = textPane.getSelectionEnd();
		if (start != end)
		{
			int first = Math.min(start, end);
			int last = Math.max(start, end);
			MergeAttributeSet mergeSet = null;
			for (int i = first; i < last; ++i)
			{
				AttributeSet attSet = doc.getCharacterElement(i).getAttributes();
				if (mergeSet == null)
					mergeSet = new MergeAttributeSet(attSet);
				else
					mergeSet.removeMismatched(attSet);
			}
			return mergeSet;
		}
		else
		{
			int pos = Math.max(textPane.getCaretPosition() - 1, 0);
			AttributeSet attSet = doc.getCharacterElement(pos).getAttributes();
			return new MergeAttributeSet(attSet);
		}
	}
	
	/**
	 * cl limits the refresh. Null updates every AttributeUpdater component and button action; a
	 * class updates only button actions of that class and leaves the combos alone. Example:
	 * AlignAction.class refreshes just the three alignment toggles after an alignment change.
	 */
	public void updateToolBarState(Class cl)
	{
		if (textPane != null)
		{
			AttributeSet attSet = getCurrentAttributes();
			// Skips the refresh, and the focus request below, when nothing changed since the last
			// call.
			if (!attSet.equals(currentAttributes))
			{
				// Setting a combo's selection can fire its action listener; the flag makes such
				// handlers return without touching the text.
				updatingAttributes = true;
				int componentCount = getComponentCount();
				for (int i = 0; i < componentCount; ++i)
				{
					Component comp = getComponent(i);
					if (comp instanceof AttributeUpdater)
					{
						if (cl == null)
							((AttributeUpdater)comp).updateFromAttributes(attSet);
					}
					else if (comp instanceof AbstractButton)
					{
						Action act = ((AbstractButton)comp).getAction();
						if (act instanceof AttributeUpdater && (cl == null || cl.isInstance(act)))
							((AttributeUpdater)act).updateFromAttributes(attSet);
					}
				}
				updatingAttributes = false;
				
				// Give the focus back to the text pane with a visible caret
				textPane.requestFocusInWindow();
				textPane.getCaret().setVisible(true);

				// Keep a copy for next time
				currentAttributes = attSet.copyAttributes();
			}
		}
	}

	/**
	 * The bold, italic and underline toggles differ only in key, icon and names; StyleAction does
	 * the applying and reading back.
	 */
	public class BoldAction extends StyleAction
	{
		public BoldAction()
		{
			super(resourceBundle, "", "Bold_Tip",
					ImageUtil.loadMenuIcon("i18bold.png"), StyleConstants.Bold); //$NON-NLS-1$
			getButton().setName("bBold"); //$NON-NLS-1$
			setPrimaryText("tbactionFontBold"); //$NON-NLS-1$
		}
	}

	public class ItalicAction extends StyleAction
	{
		public ItalicAction()
		{
			super(resourceBundle, "", "Italic_Tip",
					ImageUtil.loadMenuIcon("i18italic.png"), StyleConstants.Italic); //$NON-NLS-1$
			getButton().setName("bItalic"); //$NON-NLS-1$
			setPrimaryText("tbactionFontItalic"); //$NON-NLS-1$
		}
	}

	public class UnderlineAction extends StyleAction
	{
		public UnderlineAction()
		{
			super(resourceBundle, "", "Underline_Tip",
					ImageUtil.loadMenuIcon("underline.png"), StyleConstants.Underline); //$NON-NLS-1$
			getButton().setName("bUnderline"); //$NON-NLS-1$
			setPrimaryText("tbactionFontUnderlined"); //$NON-NLS-1$
		}
	}

	/**
	 * Copy, cut and paste wrap the standard DefaultEditorKit actions, which find their target from
	 * the event source or the most recently focused text component; TextButtonAction runs them and
	 * refreshes the toolbar.
	 */
	public class CopyAction extends TextButtonAction
	{
		public CopyAction()
		{
			super(resourceBundle, "Copy_ctrlC", "Copy_Tip", //$NON-NLS-1$
					ImageUtil.loadMenuIcon("copy.png")); //$NON-NLS-1$
			textAction = new DefaultEditorKit.CopyAction();
			getButton().setName("bCopy"); //$NON-NLS-1$
			setPrimaryText("tbactionCopy"); //$NON-NLS-1$
		}
	}

	public class CutAction extends TextButtonAction
	{
		public CutAction()
		{
			super(resourceBundle, "Cut_ctrlX", "Cut_Tip", //$NON-NLS-1$
					ImageUtil.loadMenuIcon("cut.png")); //$NON-NLS-1$
			textAction = new DefaultEditorKit.CutAction();
			getButton().setName("bCut"); //$NON-NLS-1$
			setPrimaryText("tbactionCut"); //$NON-NLS-1$
		}
	}

	public class PasteAction extends TextButtonAction
	{
		public PasteAction()
		{
			super(resourceBundle, "Paste_ctrlV", "Paste_Tip", //$NON-NLS-1$
					ImageUtil.loadMenuIcon("paste.png")); //$NON-NLS-1$
			textAction = new DefaultEditorKit.PasteAction();
			getButton().setName("bPaste"); //$NON-NLS-1$
			setPrimaryText("tbactionPaste"); //$NON-NLS-1$
		}
	}

	public class InsertPictureAction extends ButtonAction
	{
		public InsertPictureAction()
		{
			super(resourceBundle, "", "InsertPicture_Tip", //$NON-NLS-1$
					ImageUtil.loadMenuIcon("insertpicture.png")); //$NON-NLS-1$
			getButton().setName("bInsertPicture"); //$NON-NLS-1$
			setPrimaryText("tbactionInsertPicture"); //$NON-NLS-1$
		}

		/**
		 * Lets the user pick a gif, jpg, jpeg or png file and inserts it as an icon at the caret,
		 * replacing any selection; cancelling the dialog inserts nothing.
		 */
		public void actionPerformed(ActionEvent e)
		{
			if (textPane != null && !updatingAttributes)
			{
				ExtJFileChooser fc = ExtJFileChooser.create("PLANNER"); //$NON-NLS-1$

				ExtFileFilter filter = new ExtFileFilter(new String[]
				{ "gif", "jpg", "jpeg", "png" },
						resourceBundle.getString("Picture_files")); //$NON-NLS-1$
		
				fc.setFileFilter(filter);
				fc.setDialogTitle(resourceBundle.getString("Insert_Picture")); //$NON-NLS-1$

				int returnVal = fc.showOpenDialog(Client.getMainWindow());

				if (returnVal == JFileChooser.APPROVE_OPTION)
				{
					File iconFile = fc.getSelectedFile();
					textPane.insertIcon(ImageUtil.loadExtIcon(iconFile.getAbsolutePath()));
				}
			}
		}
	}

	/**
	 * Starts disabled and is enabled only while the UndoManager has something to undo.
	 */
	public class UndoAction extends ButtonAction
	{
		public UndoAction()
		{
			super(resourceBundle, "Undo_ctrlZ", "Undo_Tip", ImageUtil.loadMenuIcon("undo.png")); //$NON-NLS-1$ //$NON-NLS-2$
			setEnabled(false);
			getButton().setName("bUndo"); //$NON-NLS-1$
			setPrimaryText("tbactionUndo"); //$NON-NLS-1$
		}

		/**
		 * A failed undo is reported and not rethrown. Both buttons are refreshed afterwards,
		 * because an undo makes a redo possible and may empty the undo list.
		 */
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				undoManager.undo();
			} catch (CannotUndoException ex)
			{
				ErrorProcessing.reportWithContext(ex, "Unable to undo"); //$NON-NLS-1$
			}
			updateEnabledState();
			redoAction.updateEnabledState();
		}

		public void updateEnabledState()
		{
			if (undoManager.canUndo())
				setEnabled(true);
			else
				setEnabled(false);
		}
	}

	public class RedoAction extends ButtonAction
	{
		public RedoAction()
		{
			super(resourceBundle, "Redo_ctrlY", "Redo_Tip", ImageUtil.loadMenuIcon("redo.png")); //$NON-NLS-1$ //$NON-NLS-2$
			setEnabled(false);
			getButton().setName("bRedo"); //$NON-NLS-1$
			setPrimaryText("tbactionRedo"); //$NON-NLS-1$
		}

		/**
		 * Mirrors UndoAction: after a redo, undo becomes possible again, so both buttons' states
		 * are recomputed.
		 */
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				undoManager.redo();
			} catch (CannotRedoException ex)
			{
				ErrorProcessing.reportWithContext(ex, "Unable to redo"); //$NON-NLS-1$
			}
			updateEnabledState();
			undoAction.updateEnabledState();
		}

		public void updateEnabledState()
		{
			if (undoManager.canRedo())
				setEnabled(true);
			else
				setEnabled(false);
		}
	}
	
	/**
	 * Each alignment toggle passes its StyleConstants value, which AlignAction applies and
	 * compares against the paragraph's Alignment to show the selected one.
	 */
	class AlignLeftAction extends AlignAction
	{
		public AlignLeftAction()
		{
			super(resourceBundle, "AlignLeft", "AlignLeft_Tip", //$NON-NLS-1$
					ImageUtil.loadMenuIcon("align_left.png"), //$NON-NLS-1$
					StyleConstants.ALIGN_LEFT);
			getButton().setName("bAlignLeft"); //$NON-NLS-1$
			setPrimaryText("tbactionEmailAlignLeft"); //$NON-NLS-1$
		}

	}

	public class AlignCenterAction extends AlignAction
	{
		public AlignCenterAction()
		{
			super(resourceBundle, "AlignCenter", "AlignCenter_Tip", //$NON-NLS-1$
					ImageUtil.loadMenuIcon("align_center.png"), //$NON-NLS-1$
					StyleConstants.ALIGN_CENTER);
			getButton().setName("bAlignCenter"); //$NON-NLS-1$
			setPrimaryText("tbactionEmailAlignCenter"); //$NON-NLS-1$
		}

	}

	public class AlignRightAction extends AlignAction
	{
		public AlignRightAction()
		{
			super(resourceBundle, "AlignRight", "AlignRight_Tip", //$NON-NLS-1$
					ImageUtil.loadMenuIcon("align_right.png"), //$NON-NLS-1$
					StyleConstants.ALIGN_RIGHT);
			getButton().setName("bAlignRight"); //$NON-NLS-1$
			setPrimaryText("tbactionEmailAlignRight"); //$NON-NLS-1$
		}
	}

	public class ColorAction extends ButtonAction
	{
		/**
		 * Last chosen color, offered as the chooser's starting value next time; starts as white.
		 */
		public Color color = Color.WHITE;

		public ColorAction()
		{
			super(resourceBundle, "", "Color_Tip", ImageUtil.loadMenuIcon("font_color.png")); //$NON-NLS-1$ //$NON-NLS-2$
			getButton().setName("bFontColor"); //$NON-NLS-1$
			setPrimaryText("tbactionFontColor"); //$NON-NLS-1$
		}

		/**
		 * A cancelled chooser returns null and leaves the text and color unchanged.
		 * setCharacterAttributes with replace false adds the foreground to the existing
		 * attributes, and with no selection JTextPane applies it to the input attributes for new
		 * typing. Foreground is not a tracked key, so the toolbar shows no color state.
		 */
		public void actionPerformed(ActionEvent e)
		{
			if (textPane != null && !updatingAttributes)
			{
				Color color = ExtJColorChooser.chooseColor(textPane, resourceBundle.getString("Choose_Color"), this.color); //$NON-NLS-1$
				if (color != null)
				{
					this.color = color;
					SimpleAttributeSet set = new SimpleAttributeSet();
					StyleConstants.setForeground(set, color);
					textPane.setCharacterAttributes(set, false);

					// Give the focus back to the text pane with a visible caret
					textPane.requestFocusInWindow();
					textPane.getCaret().setVisible(true);
				}
			}
		}
	}

	/**
	 * Every caret move or selection change asks for a refresh; updateToolBarState filters out
	 * unchanged attributes.
	 */
	class StyledDocCaretListener implements CaretListener
	{
		public StyledDocCaretListener()
		{
		}

		public void caretUpdate(CaretEvent evt)
		{
			updateToolBarState(null);
		}
	}

	/**
	 * Delete and clear can change the text next to the caret without moving it, so no caret event
	 * would trigger a refresh; backspace is handled the same way.
	 */
	class StyledDocKeyListener extends KeyAdapter
	{
		public StyledDocKeyListener()
		{
		}

		public void keyReleased(KeyEvent ke)
		{
			if (ke.getKeyCode() == KeyEvent.VK_BACK_SPACE
					|| ke.getKeyCode() == KeyEvent.VK_DELETE
					|| ke.getKeyCode() == KeyEvent.VK_CLEAR)
			{
				updateToolBarState(null);
			}
		}
	}

	/**
	 * Records each edit of the attached document in undoManager and refreshes whichever undo and
	 * redo actions exist; UndoManager.addEdit also drops any edits that could have been redone.
	 */
	class StyledDocUndoEditListener implements UndoableEditListener
	{
		public StyledDocUndoEditListener()
		{
		}

		public void undoableEditHappened(UndoableEditEvent e)
		{
			undoManager.addEdit(e.getEdit());
			if (undoAction != null)
				undoAction.updateEnabledState();
			if (redoAction != null)
				redoAction.updateEnabledState();
		}
	}

	/**
	 * Fires when the pane gets a new document. The old history is dropped and the edit listener
	 * moves from the old document to the new one, so edits keep reaching undoManager.
	 */
	class StyledDocPropertyChangeListener implements PropertyChangeListener
	{
		public StyledDocPropertyChangeListener()
		{
		}

		public void propertyChange(PropertyChangeEvent e)
		{
			undoManager.discardAllEdits();
			if (undoAction != null)
				undoAction.updateEnabledState();
			if (redoAction != null)
				redoAction.updateEnabledState();
			((AbstractDocument) e.getOldValue()).removeUndoableEditListener(undoEditListener);
			((AbstractDocument) e.getNewValue()).addUndoableEditListener(undoEditListener);
		}
	}

	/**
	 * Applies a paragraph alignment through StyledEditorKit.AlignmentAction, which finds its
	 * editor from the event source or the most recently focused text component rather than from
	 * textPane.
	 */
	abstract class AlignAction extends ToggleButtonAction implements AttributeUpdater
	{
		public StyledEditorKit.AlignmentAction alignmentAction;
		public int alignment;

		/**
		 * name is a resource key looked up for the AlignmentAction's name, while ExtAction gets an
		 * empty name; c is the StyleConstants alignment value kept in alignment.
		 */
		public AlignAction(ResourceBundle resourceBundle, String name,
				String icon, javax.swing.Icon icon2, int c)
		{
			super(resourceBundle, "", icon, icon2); //$NON-NLS-1$
			alignment = c;
			alignmentAction = new StyledEditorKit.AlignmentAction(resourceBundle
					.getString(name), alignment);
		}

		/**
		 * Clearing currentAttributes forces the refresh. Passing AlignAction.class updates only
		 * the alignment toggles, so the clicked one stays selected and the other two turn off, as
		 * in a radio group. Example: after Center, the Left and Right toggles read ALIGN_CENTER
		 * and show unselected.
		 */
		public void actionPerformed(ActionEvent e)
		{
			if (textPane != null && !updatingAttributes)
			{
				alignmentAction.actionPerformed(e);
				currentAttributes = null;
				updateToolBarState(AlignAction.class);
			}
		}
		
		/**
		 * A selection with mixed alignments has no Alignment key after merging, so all three
		 * toggles show unselected.
		 */
		@Override
		public void updateFromAttributes(AttributeSet attrs)
		{
			Integer align = (Integer) attrs.getAttribute(StyleConstants.Alignment);
			getButton().setSelected(align != null && align.intValue() == alignment);
		}
	}

	/**
	 * Keeps only the families whose plain 12-point font can display the letter a.
	 */
	public static Object[] getDisplayableFontNames()
	{
		// Find the displayable font names
		GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
		String[] fontNames = environment.getAvailableFontFamilyNames();

		ArrayList dispFontList = new ArrayList();
		for (int i = 0; i < fontNames.length; i++)
		{
			Font font = new Font(fontNames[i], Font.PLAIN, 12);
			if (font.canDisplay('a'))
			{
				dispFontList.add(fontNames[i]);
			}
		}

		return dispFontList.toArray();
	}

	class FontNameCombo extends PopupMenuComboBox implements ActionListener, AttributeUpdater
	{
		public FontNameCombo()
		{
			super(getDisplayableFontNames());
			setSelectedItem("SansSerif"); //$NON-NLS-1$
			setHelpId("tbactionEmailFontList"); //$NON-NLS-1$
			setBundle(resourceBundle, "cbFontFaceList"); //$NON-NLS-1$
			addActionListener(this);
		}

		/**
		 * Pins minimum, maximum and preferred size to one value, with the width capped at
		 * Util.getTextSize(18, 1).width, so long family names cannot widen the toolbar.
		 */
		public void addNotify()
		{
			super.addNotify();
			Dimension size = getPreferredSize();
			size.width = Math.min(size.width, Util.getTextSize(18, 1).width);
			setMaximumSize(size);
			setMinimumSize(size);
			setPreferredSize(size);
		}

		/**
		 * Applies the chosen family with StyledEditorKit.FontFamilyAction, which acts on the
		 * event's editor or the last focused text component. Focus returns to the pane only once
		 * the popup is closed; while the popup is open, focus stays with the combo.
		 */
		public void actionPerformed(ActionEvent e)
		{
			if (textPane != null && !updatingAttributes)
			{
				String fontName = getSelectedItem().toString();
				if (fontName != "")
				{
					new StyledEditorKit.FontFamilyAction("newfont", fontName).actionPerformed(e);
					if (!isPopupVisible())
						textPane.requestFocusInWindow();
				}
			}
		}

		/**
		 * A null family means the selected characters disagree, so the combo shows no selection.
		 */
		@Override
		public void updateFromAttributes(AttributeSet attrs)
		{
			String fontName = (String) attrs.getAttribute(StyleConstants.FontFamily);
			if (fontName == null)
				setSelectedIndex(-1);
			else
				setSelectedItem(fontName);
		}
	}

	class FontSizeCombo extends PopupMenuComboBox implements ActionListener, AttributeUpdater
	{
		public FontSizeCombo()
		{
			super();
			addItem("6"); //$NON-NLS-1$
			addItem("8"); //$NON-NLS-1$
			addItem("10"); //$NON-NLS-1$
			addItem("12"); //$NON-NLS-1$
			addItem("14"); //$NON-NLS-1$
			addItem("16"); //$NON-NLS-1$
			addItem("18"); //$NON-NLS-1$
			addItem("20"); //$NON-NLS-1$
			addItem("22"); //$NON-NLS-1$
			addItem("24"); //$NON-NLS-1$
			addItem("26"); //$NON-NLS-1$
			addItem("28"); //$NON-NLS-1$
			addItem("36"); //$NON-NLS-1$
			addItem("48"); //$NON-NLS-1$
			addItem("72"); //$NON-NLS-1$
			// Index 2 is "10", the starting size.
			setSelectedIndex(2);
			setHelpId("tbactionEmailFontSizeList"); //$NON-NLS-1$
			setBundle(resourceBundle, "cbFontSizeList"); //$NON-NLS-1$
			addActionListener(this);
		}
		
		/**
		 * Keeps the combo from growing wider than its preferred size in the toolbar.
		 */
		public void addNotify()
		{
			super.addNotify();
			setMaximumSize(getPreferredSize());
		}
		
		/**
		 * Parses the selected string as a point size and applies it through
		 * StyledEditorKit.FontSizeAction; for example, "14" sets size 14 on the selection or on
		 * the text typed next.
		 */
		public void actionPerformed(ActionEvent e)
		{
			if (textPane != null && !updatingAttributes)
			{
				String fontSizeStr = (String) getSelectedItem();
				int fontSize;
				try
				{
					fontSize = Integer.parseInt(fontSizeStr);
				}
				catch(NumberFormatException exception)
				{
					return;	// Just ignore it
				}
				// Text that is not a number is ignored. A size of zero or less is ignored as
				// well.
				if (fontSize > 0) 
				{
					new StyledEditorKit.FontSizeAction("newsize", fontSize).actionPerformed(e);
					if (!isPopupVisible())
						textPane.requestFocusInWindow();
				}
			}
		}

		/**
		 * Sizes are shown as strings to match the items; a mixed selection gives null, which
		 * clears the selection.
		 */
		@Override
		public void updateFromAttributes(AttributeSet attrs)
		{
			Integer size = (Integer) attrs.getAttribute(StyleConstants.FontSize);
			if (size == null)
				setSelectedIndex(-1);
			else
				setSelectedItem(Integer.toString(size.intValue()));
		}
	}

	class StyleAction extends ToggleButtonAction implements AttributeUpdater
	{
		/**
		 * The Boolean StyleConstants key this toggle sets and reads back, given by BoldAction,
		 * ItalicAction or UnderlineAction.
		 */
		public Object attributeKey;

		public StyleAction(ResourceBundle resourceBundle, String name, String icon,
				javax.swing.Icon icon2, Object key)
		{
			super(resourceBundle, name, icon, icon2);
			attributeKey = key;
		}

		/**
		 * The button's selected state, already flipped by the click, is the new value. With a
		 * selection, the value is merged into those characters. In both cases it is added to the
		 * editor kit's input attributes, so text typed next uses it. currentAttributes is cleared
		 * so that the next caret event refreshes the toolbar.
		 */
		public void actionPerformed(ActionEvent e)
		{
			if (textPane != null && !updatingAttributes)
			{
				SimpleAttributeSet atts = new SimpleAttributeSet();
				atts.addAttribute(attributeKey, getButton().isSelected());
				
				int start = textPane.getSelectionStart();
				int end = textPane.getSelectionEnd();
				if (start != end)
				{
					((StyledDocument)textPane.getDocument()).setCharacterAttributes(
							start, end - start, atts, false);
				}

				((StyledEditorKit)textPane.getEditorKit()).getInputAttributes().addAttributes(atts);
				currentAttributes = null;
				// Give the focus back to the text pane with a visible caret
				textPane.requestFocusInWindow();
				textPane.getCaret().setVisible(true);
			}
		}
		
		/**
		 * A missing key, as after a selection with mixed values, shows the toggle unselected.
		 */
		@Override
		public void updateFromAttributes(AttributeSet attrs)
		{
			Boolean bVal = (Boolean) attrs.getAttribute(attributeKey);
			getButton().setSelected(bVal != null && bVal.booleanValue());
		}
	}

	class ButtonAction extends ExtAction
	{
		public ButtonAction(ResourceBundle rb, String name, String icon, Icon icon2)
		{
			super(rb, name, icon, icon2);
		}

		/**
		 * Builds an ExtJButton bound to this action the first time it is asked, so each action has
		 * at most one button.
		 */
		@Override
		public ExtJButton getButton()
		{
			if (super.getButton() == null) setButton(new ExtJButton(this));
			return (ExtJButton)super.getButton();
		}
	}

	class TextButtonAction extends ButtonAction
	{
		/**
		 * Set by each subclass constructor after super returns; actionPerformed relies on it being
		 * non-null.
		 */
		public TextAction textAction;

		public TextButtonAction(ResourceBundle rb, String name, String icon, Icon icon2)
		{
			super(resourceBundle, name, icon, icon2);
		}

		/**
		 * Runs the wrapped edit, then refreshes the toolbar, because cut and paste change the text
		 * at the caret.
		 */
		public void actionPerformed(ActionEvent e)
		{
			if (textPane != null && !updatingAttributes)
			{
				textAction.actionPerformed(e);
				updateToolBarState(null);
			}
		}
	}

	class ToggleButtonAction extends ExtAction
	{
		public ToggleButtonAction(ResourceBundle rb, String name, String icon,
				Icon icon2)
		{
			super(rb, name, icon, icon2);
		}

		/**
		 * Same lazy creation as ButtonAction.getButton, but with a toggle button that keeps a
		 * selected state.
		 */
		@Override
		public ExtJToggleButton getButton()
		{
			if (super.getButton() == null) setButton(new ExtJToggleButton(this));
			return (ExtJToggleButton)super.getButton();
		}
	}
	/**
	 * Implemented by the combos and toggle actions that show merged attributes; updateToolBarState
	 * calls updateFromAttributes while updatingAttributes is set.
	 */
	interface AttributeUpdater
	{
		void updateFromAttributes(AttributeSet attrs);
	}
}
