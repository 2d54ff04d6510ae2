/*
 * Abstract grid field that shows an item's current workflow state and lets the user change it by
 * name. fetchData gets the item and state from a WorkFlowInfoProvider, finds the node with the
 * latest node id and returns its localized name with the subclass's extra text. The label renderer
 * puts a non-empty extra text after the value in HTML, and the editor is a combo box filled from
 * listStates. storeData matches the entered text against the same state list and hands the match
 * to setState. Subclasses provide listStates and setState.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldLocalizableStringData;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.NullFDPGridCellTextEditor;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.Slot;

import java.awt.Component;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Field showing the current workflow state of an item.
 *
 * @see DefaultField
 */


public abstract class WorkFlowStateField extends DefaultField 
	implements FieldGridCellEditorProvider, FieldGridCellRendererProvider
{	public static final long serialVersionUID = 1L;

    /**
     * Supplies the message used when storeData finds no matching state.
     */
    public static ResourceBundle bundle2 = ExtResourceBundle.forBaseName("workflow.WorkFlowStateField");

	/**
	 * For serialization and cloning purpose only.
	 */
	public WorkFlowStateField(){
		
	}

	/**
     * Creates a new WorkFlowStateField.
     */
    public WorkFlowStateField(Sandbox sandbox, int objectType, int index, ResourceBundle rb, String spaceId)
    {
		// The field is built with a FieldStringData for the sandbox and the parent data operator.
		super(objectType,
              index,
              570425345,
			  rb,
			  spaceId,
			  new FieldStringData(sandbox),
			  FieldDataOperator.getParentOperator());

    }
    /**
     * Constructor clone.
     */
    public WorkFlowStateField(WorkFlowStateField fi)
    {
        super(fi);
    }

    /**
     * Drives both storeData and getEditor; a null result means there are no states to choose from.
     */
    public abstract List listStates(Sandbox sandbox, FieldDataProvider fdp);
    
    public abstract void setState(Sandbox sandbox, FieldDataProvider fdp, WorkFlowNode state) throws FieldPutDataException;
    
    /**
     * Extra text to display after the state text.
     * Returns empty text by default. To be overriden to return something more intelligent.
     */
    public String getExtraText(Sandbox sandbox, FieldDataProvider fdp) {
    	// An empty result makes the label renderer show the plain value with no HTML.
    	return "";
    }
    
    public WorkFlowNode getCurrentNode(Sandbox sandbox, FieldDataProvider fdp)
    {
		// Returns null unless the provider is a WorkFlowInfoProvider with both an item and a state
		// for this sandbox.
		if (fdp instanceof WorkFlowInfoProvider) {
			WorkFlowInfoProvider p = (WorkFlowInfoProvider) fdp;
			WorkFlowItem wif = p.getItem(sandbox);
			WorkFlowState wfState = p.getState(sandbox);
			if (wif != null && wfState != null) {
				// find the current state
				return wif.findNodeById(wfState.getLatestNodeId());
			}
		}
		return null;
	}
    
    @Override
	public FieldData fetchData(FieldSandbox pSandbox, FieldDataProvider fdp, Slot _slot)
    {
        // A null provider or a missing current node still gives a data object, with a null name.
        LocalizableString name = null;

		if (fdp != null) {
			WorkFlowNode node = this.getCurrentNode((Sandbox) pSandbox, fdp);
			if (node != null)
				name = node.getLocalizedName();
		}
		
		// the stored data carries the extra text to display, if any
		return new FieldLocalizableStringWithExtraHtmlData(pSandbox, name, getExtraText((Sandbox) pSandbox, fdp));        
    }

    @Override
    public void storeData(FieldSandbox pSandbox, FieldDataProvider fdp, FieldData data, Slot _slot, FieldContext context)
			throws FieldPutDataException
    {
		// A null list or no matching name falls through to the exception below.
		List states = this.listStates((Sandbox) pSandbox, fdp);
		if (states != null) {
			for (Iterator i = states.iterator(); i.hasNext();) {
				WorkFlowNode state = (WorkFlowNode) i.next();
				String name = state.toString();
				// The comparison ignores case and uses WorkFlowNode.toString, which is the node's
				// localized name, so "open" selects a state named "Open"; the first match in list
				// order is used.
				if (name.compareToIgnoreCase(data.toString()) == 0) {
					this.setState((Sandbox) pSandbox, fdp, state);
					return;
				}
			}
		}
    	throw new FieldPutDataException(bundle2.getString("Invalid_state_name"));
    }

	/**
	 * String data that also carries extra text shown after the value by the label renderer.
	 */
	public static class FieldStringWithExtraHtmlData extends FieldStringData {
		public static final long serialVersionUID = 1L;

		/**
		 * String to be added after the field String.
		 */
		private String extraHtml;
		
		public FieldStringWithExtraHtmlData() {
			this(null,null,null);
		}

		public FieldStringWithExtraHtmlData(FieldSandbox s, String s1, String extraHtmlText) {
			super(s, s1);
			extraHtml=extraHtmlText;
		}
		
		public String getExtraHtml() {
			return extraHtml;
		}
		
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// A leading int 0 comes before the base data; readExternal reads it back and discards
			// it, so both methods must keep this order.
			out.writeInt(0);
			super.writeExternal(out);
			out.writeObject(extraHtml);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			super.readExternal(in);
			extraHtml=(String) in.readObject();
		}

	}
	
	/**
	 * Same extra-text pairing as above, but with a LocalizableString value; fetchData returns this
	 * type.
	 */
	public static class FieldLocalizableStringWithExtraHtmlData extends FieldLocalizableStringData {
		public static final long serialVersionUID = 1L;

		/**
		 * String to be added after the field String.
		 */
		private String extraHtml;

		public FieldLocalizableStringWithExtraHtmlData() {
			this(null, null, null);
		}

		public FieldLocalizableStringWithExtraHtmlData(FieldSandbox s, LocalizableString locStr,
				String extraHtmlText) {
			super(s, locStr);
			extraHtml = extraHtmlText;
		}

		public String getExtraHtml() {
			return extraHtml;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// Same layout as FieldStringWithExtraHtmlData: int 0, base data, then the extra text.
			out.writeInt(0);
			super.writeExternal(out);
			out.writeObject(extraHtml);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			super.readExternal(in);
			extraHtml = (String) in.readObject();
		}
	}
	
    class MyGridCellLabelRenderer extends GridCellLabelRenderer {
		public MyGridCellLabelRenderer() {
			super();
		}
		@Override
		public void setLabelValue(Object value) {
			// FieldStringWithExtraHtmlData and FieldLocalizableStringWithExtraHtmlData get the HTML
			// wrapping, with a space between the value and a non-empty extra text.
			if(value instanceof FieldStringWithExtraHtmlData || value instanceof FieldLocalizableStringWithExtraHtmlData) {
				// initiate as HTML
				String s=(value instanceof FieldStringWithExtraHtmlData)
						? ((FieldStringWithExtraHtmlData)value).getExtraHtml()
						: ((FieldLocalizableStringWithExtraHtmlData)value).getExtraHtml();
				// For example, value "Review" with extra text "(2)" becomes "<HTML>Review
				// (2)</HTML>".
				if(s!=null && s.length()>0)
					value="<HTML>"+value.toString()+" "+s+"</HTML>";
			}
			super.setLabelValue(value);
		}
		
	}

    class MyListCellRenderer extends DefaultListCellRenderer {
        public MyListCellRenderer() {
            super();
        }

        @Override
        public Component getListCellRendererComponent(
                JList list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus) {
            Component rv = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            // Only WorkFlowNode values shown in a JLabel get their text set from getName; other
            // values keep the default rendering.
            if (value instanceof WorkFlowNode && rv instanceof JLabel) {
                WorkFlowNode node = (WorkFlowNode) value;
                JLabel l = (JLabel) rv;
                l.setText(node.getName());
            }

            return rv;
        }
    }
    /**
     * Get the GridCellRenderer
     */
    @Override
    public GridCellRenderer getRenderer(FieldCellRendererContainer pContainer) {
    	// The combo renderer shows the current value through the HTML-aware label renderer.
    	return new GridCellComboBoxRenderer(new MyGridCellLabelRenderer());
    }

	/**
     * Get the GridCellEditor
     */
    @Override
    public GridCellEditor getEditor(FieldCellEditorContainer pItem) {
        // Falls back to NullFDPGridCellTextEditor when there is no container, no data provider or
        // no state list.
        if(pItem != null) {
            FieldDataProvider fdp = pItem.getFieldDataProvider();
            if (fdp != null) {
				List states = this.listStates(pItem.getSandbox(), fdp);
				if (states != null) {
					// The combo model is filled from the state list returned at the moment the
					// editor is created.
					GridCellComboBoxEditor ce = new GridCellComboBoxEditor(new IteratorListModel(new CollectionExtIterator(states)));
					ce.getComboBox().setRenderer(new MyListCellRenderer());
					return ce;
				}
			}
        }
        return new NullFDPGridCellTextEditor();
    }
}
