package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ExpressionEditDialog;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.SeparatorLabel;
import com.selsaza.psnext.util.SerialIterator;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.InputVerifier;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * This class contains a combo that allows the user to select an 
 * expression or directly type in a new expression.  It also offers
 * an optional checkbox (see the useCheckBox constructor arg) to allow for
 * disabling the expression.  
 */
public class ExpressionComboPanel extends JPanel implements ActionListener {
	public static ResourceBundle bundle = ExtResourceBundle.getBundle("framework.ExpressionComboPanel");
	
	private FieldListProvider listProvider;
	private ExpressionField expression;
	private ArrayList recentExpressions;	// recently used expressions, most recent first
	private int recentLimit;				// maximum number of recent expressions to save.
	private JComponent formulaControl;	
	private ExpressionCombo combo = new ExpressionCombo();
	private ExtJButton dotsButton = new ExtJButton();
	private Criteria criteria = null;
	private int listType;
	private boolean allowEmpty; 
	
	private String recentSeparator;	
	private String criteriaSeparator;

	/**
	 * constructs a new ExpressionComboPanel
	 * @param provider the list provider for combo.
	 * @param field the expression to initially use as the selected value, if any.
	 * @param recent the list of recent expressions, if any (optional)
	 * @param limit the maximum number of recent expressions to save. 
	 */
    public ExpressionComboPanel(FieldListProvider provider, ExpressionField field,
    		ArrayList recent, int limit, boolean useCheckBox, boolean allowEmpty) {
    	this(provider, field, recent, limit, useCheckBox, allowEmpty, 2);
    }
    
	/**
	 * constructs a new ExpressionComboPanel
	 * @param provider the list provider for combo.
	 * @param field the expression to initially use as the selected value, if any.
	 * @param recent the list of recent expressions, if any (optional)
	 * @param limit the maximum number of recent expressions to save. 
	 */ 
	public ExpressionComboPanel(FieldListProvider provider, ExpressionField field,
			ArrayList recent, int limit, boolean useCheckBox, 
			boolean allowEmpty, int type) {
		super();
		
		listProvider = provider;
		expression = field;
		recentExpressions = recent;
		recentLimit = limit;
		this.allowEmpty = allowEmpty;
		listType = type;
		
		combo.setBundle(bundle, "cbFormula");
		dotsButton.setNameFromBundle(bundle, "bFormulaDots");
		if (useCheckBox) {
			formulaControl = new ExtJCheckBox(bundle, "Formula_");
			((JCheckBox)formulaControl).setSelected(field != null);
			((JCheckBox)formulaControl).addActionListener(this);	
			// Starts the combo and button in step with the checkbox, so a panel built without an
			// initial expression opens with editing disabled.
			combo.setEnabled(((JCheckBox)formulaControl).isSelected());	
			dotsButton.setEnabled(((JCheckBox)formulaControl).isSelected());
		} else {
			formulaControl = new ExtJLabel(bundle, "Formula_");
			((ExtJLabel)formulaControl).setLabelFor(combo);
		}
		
		setLayout(new ExtGridBagLayout());
		add(formulaControl, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(2, 2, 3, 0), 0, 0));
		add(combo, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(2, 3, 3, 0), 0, 0));
		add(dotsButton, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(2, 3, 3, 0), 0, 0));
		
		// set auto-complete mode on the editor component explicitly
		combo.setAutoComplete(false);
		// Runs after the combo's bundle is set and before this panel listens to the combo, so
		// selecting the initial expression here fires nothing back into actionPerformed.
		refreshList();
		combo.addActionListener(this);
		
		// make sure the button is the associated image icon for 3-dots
		dotsButton.setMargin(new Insets(0, 0, 0, 0));
		dotsButton.addActionListener(this);
		dotsButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
	}
    
    /** Enables/disables the entire set of controls. */
    public void setEnabled(boolean enabled) { 
    	super.setEnabled(enabled);
    	combo.setEnabled(enabled);
    	dotsButton.setEnabled(enabled);
    	formulaControl.setEnabled(enabled);
    }
    
    /**
     * sets the text of the button to the given name from the given bundle.
     * @param bundle the bundle where the named button text is found.
     * @param name the name of the resource. 
     */
    public void setButtonText(ResourceBundle bundle, String name) {
    	dotsButton.setNameFromBundle(bundle, name);
    }
    
    /**
     * sets the text of the formula label or checkbox to the given name from the given bundle.
     * @param bundle the bundle where the named text is found.
     * @param name the name of the resource. 
     */
    public void setFormulaText(ResourceBundle bundle, String name) {
    	setFormulaLabel(bundle, name, null);
    }
    
    /**
     * sets the text of the formula label or checkbox to the given name from the given bundle,
     * or to the name itself if no bundle is given.
     * @param bundle the bundle where the named text is found.
     * @param name the name of the resource. 
     * @param componentName the name of the formula control passed to setName().
     */
    public void setFormulaLabel(ResourceBundle bundle, String name, 
    		String componentName) {
    	if (formulaControl instanceof JLabel) {
    		if (bundle != null) {
    			((ExtJLabel)formulaControl).setBundleText(bundle, name);
    			((ExtJLabel)formulaControl).setLabelFor(combo);
    		} else 
    			((ExtJLabel)formulaControl).setText(name);
    	} else { // cast must be an instanceOf JCheckBox
    		if (bundle != null)
    			((ExtJCheckBox)formulaControl).setTextFromBundle(bundle, name);
    		else
    			((ExtJCheckBox)formulaControl).setText(name);
    	}
    	if (componentName != null)
    		formulaControl.setName(componentName);
    }
    
    public ExtJComboBox getCombo() {
    	return combo;
    }

    /**
     * Sets the criteria for generating its list
     * @param criteria the criteria to set.
     */
    public void setCriteria(final Criteria criteria) {
        this.criteria = criteria;
        refreshList();
    }
    
    /**
     * Returns the separator to use in the combo separating the recent 
     * from formulas matching the criteria.
     * @return null for no separator or a String.
     */
    public String getRecentSeparator() {
    	return recentSeparator;
    }
    
    /**
     * Returns the separator to use in the combo between the recent
     * list and the list of correctly typed formulas.
     * @return null for no separator or the String to use as a label.
     */
    public String getCriteriaSeparator() {
    	return criteriaSeparator;
    }
    
    /**
     * Rebuilds the combo model from the recent expressions followed by
     * the formulas matching the criteria, each optionally preceded by a separator.
     */
    public void refreshList() {
    	// collect the iterators to concatenate and note whether a separator is used
    	boolean hasSeparator = false;
    	ArrayList combineList = new ArrayList();
    	if (recentExpressions != null) {
    		if (recentExpressions.isEmpty() == false) {
	    		String sep = getRecentSeparator(); 
	    		if (sep != null) {
	    			combineList.add(new OneObjectExtIterator(new SeparatorLabel(sep)));
	    			hasSeparator = true;
	    		}
	    		combineList.add(new CollectionExtIterator(recentExpressions));
    		}
	    }
    	// This iterator is only probed for emptiness; a fresh one is added below so the model
    	// starts iterating from the beginning.
    	ExtIterator it = new CriteriaExtIterator(
    			listProvider.getFieldsOfType(listType), criteria);
	    it.reset();
	    if (it.hasNext()) {
	    	String sep = getCriteriaSeparator(); 
    		if (sep != null) {
    			combineList.add(new OneObjectExtIterator(new SeparatorLabel(sep)));
    			hasSeparator = true;
    		}
    		combineList.add(new CriteriaExtIterator(
	    			listProvider.getFieldsOfType(listType), criteria));
    	}
    	// With no recent entries and no matching formulas the model still gets one empty iterator,
    	// so SerialIterator always receives a non-empty array.
    	if (combineList.isEmpty())
    		combineList.add(new ExtIteratorAdapter());
    	ExtIterator combined = new SerialIterator((ExtIterator[])
    			combineList.toArray(new ExtIterator[combineList.size()]));
    	combo.setModel(new IteratorListModel(combined, allowEmpty));
    	// Re-selects the current expression after every rebuild, since replacing the model drops
    	// the previous selection.
    	combo.setSelectedItem(expression);
    	SeparatorLabel.setRendererEnabled(combo, hasSeparator);
	}
    
    public void actionPerformed(ActionEvent ae) {
    	Object src = ae.getSource();
    	if (src == formulaControl) {
    		combo.setEnabled(((JCheckBox)formulaControl).isSelected());
    		dotsButton.setEnabled(((JCheckBox)formulaControl).isSelected());
    		fireExpressionChanged();
    	} else if (src == combo) {
    		Object item = combo.getSelectedItem();
    		if (item instanceof ExpressionField) {
    			setExpression((ExpressionField)item);
    		} else if (item instanceof SeparatorLabel) {
    			// Separators are only labels, so picking one puts the selection back to the
    			// current expression rather than accepting it.
    			combo.setSelectedItem(expression); // reset from the separator to the prior value
    		} else if (allowEmpty && (item == null || item.toString().trim().length() == 0)) { // short circuit zero-length default editor
    			setExpression((ExpressionField)null);
    		}
    	} else if (src == dotsButton) {
    		// open the edit dialog with a copy of the current expression or a new one
    		ExpressionField editField = null; 
    		// Only unshared expressions (negative field id) are edited as a clone; a shared one is
    		// never edited in place, and a fresh expression is created instead.
    		if (expression != null && expression.getFieldId() < 0) { // edit immediate copy
    			editField = (ExpressionField)expression.clone();
    			Verify.assertTrue(expression.getFieldId() < 0);
    		} else
        		editField = createNewExpression(Util.getSandbox(), listProvider);
    		if (editExpression(Util.getSandbox(), listProvider, editField))
        		setExpression(editField);
    	}
    }
   
    /**
     * Matches by trimmed name when the used expression has a non-blank name; unnamed expressions
     * and null entries fall back to equals(). Removes at most one entry.
     */
    private void removeFromRecent(ExpressionField used) {
		Iterator it = recentExpressions.iterator();
		while (it.hasNext()) {
			ExpressionField next = (ExpressionField)it.next();
			// Assumes getName() on the used expression is never null.
			String usedName = used.getName().trim();
			if (usedName.length() > 0 && next != null) {
				if (!usedName.equals(next.getName().trim()))
					continue;
				it.remove();
				break;
			}
			if (!used.equals(next))
				continue;
			it.remove();
			break;
		}
    }
    
    /**
     * Accepts the given expression as valid.
     * @param newExpression a new value to accept
     */
    public void setExpression(ExpressionField newExpression) {
    	boolean changed = false;
    	if (newExpression == null) {
    		if (expression != null) {
    			expression = null;
    			changed = true;
    		}
    	} else {
    		// The recent list and listeners are touched only when the value really changes, so
    		// re-selecting the same expression does not reorder the recent list.
    		if (expression == null || !expression.equals(newExpression)) {
    			expression = newExpression;
    			// if recent list exists, add to the list.
    			if (recentExpressions != null && expression != null) {
    				// only unshared expressions are saved.
	        		if (expression.getFieldId() < 0) { 
	    				// Removing any earlier copy first keeps each expression in the list at
	    				// most once, with the latest use at index 0.
	    				removeFromRecent(expression);
	    				recentExpressions.add(0, expression);
	    				// Trims from the tail, which is the oldest entry. For example, with a
	    				// limit of 5 and 6 entries, the last entry is dropped. A limit of 0 or
	    				// less empties the list.
	    				while (recentExpressions.size() > recentLimit)
	    	   				recentExpressions.remove(recentExpressions.size() - 1);
	        		}
    			}
    			changed = true; 
    		}
    	}
    	if (changed) {
    		refreshList();
    		fireExpressionChanged();
    	}
    }
    
    private void fireExpressionChanged() {
    	// The old value is passed as null, so listeners are notified even when the new value is
    	// also null.
    	firePropertyChange("expressioncombo.expression", null, 
    			expression);
    }
    
    /**
     * 
     * Creates a new ExpressionField that the Expression Dialog
     * will accept if user selects Create button.
     * Allows customization for creating default formulas or using 
     * java to generate formulas.
     * @param as the fieldprovider used to access fields
     * @param flProvider the fieldlist provider used for guiding analysis
     * @return a new ExpressionField (never null). 
     */
    public ExpressionField createNewExpression(Sandbox as, FieldListProvider flProvider) {
    	// The -1 id marks the expression as unshared, so that setExpression adds it to the recent
    	// list.
    	return new ExpressionField(as, flProvider.getFieldDataProviderId(), -1, 
        		2, FieldDataOperator.getDefault());
    }
    
    /**
     * Activates the editor for a given expression.
     * Returns only whether the edit dialog was accepted.
     * @param as the sandbox to use
     * @param listProvider the listProvider to passed to the dialog to create the field field list.
     * @param input the expression to edit.
     * @return true if the dialog exits with accepted; false otherwise. 
     */
    public boolean editExpression(Sandbox as, FieldListProvider listProvider, 
    		ExpressionField input) {
    	ExpressionEditDialog dlg = new ExpressionEditDialog(Util.getSandbox(), listProvider, input);
    	dlg.setVisible(true);
    	return dlg.isConfirmed();
    }
    
    /** @return the current expression to use taking into account the disabled checkbox. */
    public ExpressionField getEffectiveExpression() { 
    	// A plain label means the expression is always in effect; with a checkbox, an unchecked
    	// box yields null.
    	if (formulaControl instanceof JLabel)
    		return expression;
    	else
    		return ((JCheckBox)formulaControl).isSelected()
    			? expression : null;
    }
    
	/**
     * Sets the combo's preferred width to a fixed size of 25 by 1 once
     * the panel is added to its parent.
     */
    public void addNotify() {
		super.addNotify();
		Dimension pref = combo.getPreferredSize();
		// Only the width is fixed, to 25 characters; the height stays the combo's own preferred
		// height.
		pref.width = Util.getCharacterSize(25, 1).width;
        combo.setPreferredSize(pref);
    }
    
    /**
     * This is the expression combo.  
     */
    class ExpressionCombo extends ExtJComboBox 
    	implements DocumentListener, ActionListener {
    	/**
    	 * Cleared by the combo's own action events and set by any document edit, so the verifier
    	 * commits only text that has been typed since the last selection.
    	 */
    	public boolean textChanged; // set when text is likely to have changed but hasn't been committed yet.       
        
        /**
         * constructs the editable combo.
         * Installs the input verifier, the document listener and the enter and escape actions.
         */
        public ExpressionCombo() {
        	super();
        	
            setEditable(true);
            textChanged = false;
            JTextComponent editorComponent =
                (JTextComponent)getEditor().getEditorComponent();

            editorComponent.setInputVerifier(new EditorVerifier());
            editorComponent.getDocument().addDocumentListener(this);
            // bind the enter and escape keystrokes
            InputMap inputMap = editorComponent.getInputMap(
            		JComponent.WHEN_FOCUSED);
            ActionMap actionMap = editorComponent.getActionMap();
            bindAction(new EnterAction(), KeyStroke.getKeyStroke(
            		KeyEvent.VK_ENTER, 0), inputMap, actionMap);
            bindAction(new EscapeAction(), KeyStroke.getKeyStroke(
            		KeyEvent.VK_ESCAPE, 0), inputMap, actionMap);
            addActionListener(this);
        }

		/**
		 * Attempt to commit the text as an expression.
		 * If the text does not parse the editor returns to the current expression;
		 * if there is no text the expression is cleared.
		 */
		private void commitText() {
			String editText = 
				((JTextComponent)getEditor().getEditorComponent()).
				getText().trim();
			if (editText.length() > 0) {
				ExpressionField newExpression = createNewExpression(Util.getSandbox(), listProvider);
				// Text that does not parse leaves the expression unchanged and redisplays the last
				// accepted value in the editor.
				if (newExpression.tryParse(
						Util.getSandbox(), listProvider, editText))
					setExpression(newExpression);
				else // return to the prior known good value
		   			getEditor().setItem(expression);
			} else 
				setExpression((ExpressionField)null);
		}
	    
	    
		/**
		 * Binds the action to the keystroke in the given maps.
		 * @param action
		 * @param key
		 * @param map
		 * @param actionMap
		 */
	    private void bindAction(Action action, KeyStroke key, 
	    		InputMap map, ActionMap actionMap) {
			// The action's NAME serves as the shared key linking the input map to the action map.
			Object name = action.getValue(Action.NAME);
			map.put(key, name);
			actionMap.put(name, action);
	    }

	    public void actionPerformed(ActionEvent ae) {
			textChanged = false;
		}
	    
        public void changedUpdate(final DocumentEvent ev) {
            textChanged = true;
        }
        
        public void insertUpdate(final DocumentEvent ev) {
            textChanged = true;
        }
        
        public void removeUpdate(final DocumentEvent ev) {
            textChanged = true;
        }

		/** Commits changed text when the editor loses focus, unless the popup is showing. */
		class EditorVerifier extends InputVerifier {
	        private boolean verifying = false;
			
			/* (non-Javadoc)
			 * @see javax.swing.InputVerifier#verify(javax.swing.JComponent)
			 */
			public boolean verify(JComponent input) {
				// Guards against re-entry, since committing can fire events that call verify again
				// while a commit is already under way.
				if (!verifying) {
	            	verifying = true;
	            	if (textChanged) {
		            	try {
		            		// While the popup is open, focus moves into the list, so committing
		            		// then would fire before the user has made a choice.
		            		if (!isPopupVisible())
		            			commitText();
	            		} catch (Throwable t) {
	            			ErrorProcessing.reportWithContext(t,
	            					"Error from GridCellComboBoxEditor.GridCellEditorVerifier verify()");
	            		}
	            	}
	            	verifying = false;
	            }
	            // Always returns true, so focus is never held in the editor, even when the text
	            // does not parse.
	            return true;
			}
		}
		
		private class EnterAction extends AbstractAction {
			public EnterAction() {
				super();
				putValue(Action.NAME, "expressiontextfield.enter");
			}
			
			public void actionPerformed(ActionEvent e) { 
				commitText();
			}
		}
		
		private class EscapeAction extends AbstractAction {
			public EscapeAction() {
				super();
				putValue(Action.NAME, "expressiontextfield.escape");
			}
			public void actionPerformed(ActionEvent e) { 
				// Escape clears the expression rather than restoring the previous one, even when
				// empty is not allowed.
				setExpression((ExpressionField)null);
			}
		}
    }
}
