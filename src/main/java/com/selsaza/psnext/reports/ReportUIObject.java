/*
 * Defines a report element that holds an ordered list of alternative sub-objects and, each time it
 * is rendered, shows the first one whose condition and form allow it. Each alternative is a
 * SubObjectTriple that bundles an optional condition field, a visual sub-object, optional styled
 * text, an optional embedded form report, an image reflector and a command list. ReportUIObject
 * picks the active triple through findActiveTriple and builds a ReportSubObjectGeneratedPanel for
 * it. When data changes, updateField refreshes that panel in place or rebuilds it. The generated
 * panel paints the text through a CellRendererPane, can embed a sub-report, and runs the triple's
 * commands when the mouse is released. Editing works on a prepared copy inside
 * ReportUIObjectEditDlg and adopts the result only when the dialog is confirmed; the static
 * editing flag is set while the dialog is open.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.ExtForumPostDocument;
import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.EditableFieldModel;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.ConvertableStyledDocument;
import com.selsaza.psnext.framework.Header;
import com.selsaza.psnext.framework.LocalizableDocument;
import com.selsaza.psnext.framework.LocalizableDocumentString;
import com.selsaza.psnext.framework.MutableExpressionProvider;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.help.Help;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.LocalizableProvider;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ImageReflector;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.WFActionCmdInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;

import unnamed.SandboxCommand;

/** 
 * This class describes an object on a form; properties are controlled by the subobjects.
 */
public class ReportUIObject extends AbstractReportGenerator implements FormsHolder {
	/**
	 * Shared by the nested classes for localized strings, such as the condition label prefix and
	 * the command error message.
	 */
	static public ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("reports.ReportUIObject");
	/**
     * add version numbers here...if you change the implementation, increment the version number.
     * In the readExternal, add a legacy reader.
     */
	private static final long serialVersionUID = 1L;
    /**
     * Ordered alternatives, each a SubObjectTriple; findActiveTriple tests them in list order and
     * treats the last one as the fallback.
     */
    public LinkedNodeList subObjects;
    /**
     * Slot index used for data provider lookups, passed to each triple on activate and stored in
     * the external form.
     */
    public int currentSlot;
    /**
     * The triple chosen by the last findActiveTriple call, or null when none qualified; it is not
     * serialized and is recomputed on each panel build or update.
     */
    public transient SubObjectTriple activeTriple;
    /**
     * Set through setOwner and passed as the parent when an embedded form report is created.
     */
    public transient MasterReport parentReport;
    public transient MasterReport resultReport;
    /**
     * Set only while edit shows its dialog; renderText reads it to decide whether to update the
     * status bar.
     */
    public static boolean editing = false;
   
    public ReportUIObject() {}
    
    /**
     * Starts with a single background triple that has no condition, so toString and
     * findActiveTriple always have a first element to work with.
     */
    public ReportUIObject(int slot) {
    	subObjects = new LinkedNodeList();
		// default to background
    	subObjects.add(new SubObjectTriple(null, new ReportBackgroundObject(), slot));
    	currentSlot = slot;
    }

	/**
	 * The sandbox and base id are not used; only the slot is kept.
	 */
	public ReportUIObject(Sandbox theSandbox, long baseId, int slot) {
        this(slot);
	}
    
    @Override
    public String getTitleText() {
        return "ReportUIObject";
    }
    
    /**
     * Returns the embedded form's report name if it has one, otherwise up to the first 20
     * characters of the first triple's text, otherwise an empty string; a 35 character text gives
     * its first 20 characters. getDocument creates an empty text holder on the first triple if it
     * has none.
     */
    @Override
    public String toString() {
    	SubObjectTriple triple = (SubObjectTriple)subObjects.getFirst();
    	if (triple.form != null && triple.form.reportName != null)
    		return triple.form.reportName;
    	if (triple.getDocument() != null) {
	    	try {
	    		int len = triple.getDocument().getLength();
	    		String data = triple.getDocument().getText(0, (len>20) ? 20 : len);
	    		if (data.length() > 0)
	    			return data;
	    	}
	    	catch (BadLocationException e) {
	    	}
    	}
		return "";
    }
    
    /**
     * Walks the triples in order. A triple that has a condition and is not the last is skipped
     * when the condition does not yield a true FieldBooleanData. The condition is evaluated only
     * when a current provider exists for currentSlot or the field needs none; otherwise the triple
     * is not skipped. Each triple that is not skipped has its form evaluated. A simple form is
     * taken only when it validates, while any other triple is taken at once. For [A with a false
     * condition, B a simple form that fails, C], A is skipped, B is passed over and C becomes
     * active. An empty list returns false and leaves activeTriple null.
     */
    public boolean findActiveTriple(FieldIteratorProvider provider) {
    	Iterator it = subObjects.iterator();
        boolean found = false;
        activeTriple = null;
        while (it.hasNext()) {
            SubObjectTriple triple = (SubObjectTriple)it.next();
            // skip those that don't pass the condition
            // never force a skip on the last one.
            boolean skip = false;
            FieldDataProvider dp = null;
            // The it.hasNext() test exempts the last triple from condition checks, so it acts as
            // the default.
            if (triple.field != null && it.hasNext()) {
            	dp = provider.getCurrent(currentSlot);
            	if (dp != null || triple.field.hasNoProvider()) {
             		FieldData value = triple.field.fetchData((FieldSandbox)provider.getSandbox(), dp, (Slot)null);
                	if (!(value instanceof FieldBooleanData) || !((FieldBooleanData)value).getValue())
                		skip = true;
            	}
            }
            if (!skip) {
            	// Reuses the provider already fetched for the condition, fetching it only when no
            	// condition was evaluated.
            	if (dp == null)
                	dp = provider.getCurrent(currentSlot);
            	found = triple.evaluateForm(provider.getSandbox(), currentSlot, dp);
            	// a simple form is only used when it evaluates to true
                if (!triple.isSimpleForm() || found) {
                	activeTriple = triple;
                	break;
                }
            } 
        }
        // After a break this is the active triple's form result. If the loop ends with no break,
        // the last triple evaluated was a simple form that failed, so the result is false.
        return found;
    }
	@Override
	public void setOwner(MasterReport owner) {
		parentReport = owner;
	}
	@Override
	public JPanel createPanel2(FieldIteratorProvider provider) {
        boolean found = findActiveTriple(provider);
        
		ReportSubObjectGeneratedPanel generated = null;
        if (activeTriple != null) {
            /* create the subObject panel */
            generated = activeTriple.subObject.createPanel(provider);
            // Registering a tooltip also registers the panel with the help system through the
            // overridden setToolTipText.
            String commandName = activeTriple.getCommandList().getName();
            if (commandName != null)
            	generated.setToolTipText(commandName);
            generated.triple = activeTriple;
   
            if (!activeTriple.isNamedForm() || !found)
            	activeTriple.renderText(generated);
            /* add a sub-report, if one exists */
            if (found) 
            	resultReport = activeTriple.createSubReport(generated, parentReport);
            else
            	resultReport = null;
        }
        return generated;
	}
	/**
	 * Moves this object to the given slot before opening the editor in new-object mode.
	 */
	public boolean editAt(com.selsaza.psnext.framework.Sandbox sandbox, com.selsaza.psnext.reports.MasterReport previous,
			int index) {
		currentSlot = index;
		return edit(sandbox, previous, true);
	}
	@Override
	public boolean isCompatible(Sandbox sandbox, ReportComponent oldComponent) {
		return edit(sandbox, oldComponent.getReport(), false);
	}
	/**
	 * The dialog works on a copy from copyAndPrepare, so cancelling leaves this object unchanged.
	 * On confirmation it takes over the copy's sub-objects and layout constraint, then applies
	 * each triple's pending text changes for currentSlot. Returns whether the dialog was
	 * confirmed.
	 */
	public boolean edit(Sandbox sandbox, MasterReport parent, boolean isNew) {
		editing = true;
		ReportUIObjectEditDlg dlg = new ReportUIObjectEditDlg(sandbox, (ReportUIObject)copyAndPrepare(), parent, isNew, false);
		dlg.showCentered(Client.getMainFrame());
		editing = false;
		// The status bar is cleared after the dialog closes because renderText updated it while
		// editing was true.
		LocalizableDocument.clearStatusBar();
		if (dlg.confirmed) {
			subObjects = dlg.reportObject.subObjects;
			layoutConstraint = ((AbstractReportGenerator)dlg.reportObject).layoutConstraint;
			Iterator i = subObjects.iterator();
			while (i.hasNext()) {
				SubObjectTriple triple = (SubObjectTriple)i.next();
				triple.applyObjectText(sandbox, currentSlot, false);
			}
			return true;
		}
	    return false;
	}
	/**
	 * Copies each triple through its copy constructor, so condition, text, form and commands
	 * follow the rules described there, not a shared list.
	 */
	public ReportUIObject(ReportUIObject copy) {
		super(copy);
		subObjects = new LinkedNodeList();
		Iterator i = copy.subObjects.iterator();
		while (i.hasNext()) {
			SubObjectTriple triple = (SubObjectTriple)i.next();
			subObjects.add(new SubObjectTriple(triple));
		}
		currentSlot = copy.currentSlot;
	}
    @Override
    public MasterReport.ReportGenerator copy() {
    	// Unlike copyAndPrepare, the duplicate is passed to clearUids before it is returned.
    	ReportUIObject copy = new ReportUIObject(this);
    	LocalizableProvider.Helper.clearUids(copy);
    	return copy;
    }
    
    // same as the copy, but if the user can edit, it does a copy to edit, so it's the result that is stored in the edit version.
    public MasterReport.ReportGenerator copyAndPrepare() {
    	ReportUIObject copy = new ReportUIObject(this);
       	// Only when the build is multilingual, a client exists and workflow style is enabled. In
       	// that case, each triple whose text has no document for the current language gets
       	// copyToEdit, so the editor has a document to work on in that language.
       	if (Util.isMultilingual() && Client.getInstance() != null && Client.getInstance().getUserOptions().getGlobalOptions().isWorkflowStyleEnabled()) {
			Iterator i = copy.subObjects.iterator();
			while (i.hasNext()) {
				SubObjectTriple triple = (SubObjectTriple)i.next();
				if (triple.getObjectText() != null && triple.getObjectText().getDocument(Util.getLanguage()) == null)
					triple.getObjectText().copyToEdit();
			}
    	}
    	return copy;
    }
    
	@Override
	public void updateField(FieldSandbox sandbox, FieldDataProvider dp, EditableFieldModel efm) {
		// The provider field is inherited; when it is null, the update does nothing.
		if (provider != null) {
			// The earlier choice is kept so a change of the active triple can be detected after
			// reselecting.
			SubObjectTriple prev = activeTriple; 
			// have to make sure - if this triple has changed, we need to reinit
	        boolean found = findActiveTriple(provider);
	        // Refreshing in place is allowed only when the same triple is still active and the
	        // panel's first child is a generated panel bound to it. Any other case falls through
	        // to a full rebuild.
	        if (activeTriple == prev && super.panel.getComponent(0) instanceof ReportSubObjectGeneratedPanel) {
	             ReportSubObjectGeneratedPanel gp = (ReportSubObjectGeneratedPanel)super.panel.getComponent(0);
	             if (gp.triple == activeTriple) {
	            	 activeTriple.refresh(gp, sandbox, dp, efm, found);
	            	 return;
	             }
	        }
	        initPanel(provider);
		}
	}
	@Override
	public void initPanel(FieldIteratorProvider provider) {
		createPanel(provider);
	}
	@Override
	public void collectIds(Set fields) {
		Iterator i = subObjects.iterator();
        while (i.hasNext()) {
        	SubObjectTriple triple = (SubObjectTriple)i.next();
        	triple.collectFields(Util.getSandbox(), fields);
        }
	}
	@Override
	public void loadContext(Sandbox temp, MasterReport.ContextProvider cp) {
       // Every triple, not just the active one, is re-resolved against currentSlot, because any of
       // them may become active later.
       Iterator it = subObjects.iterator();
       while (it.hasNext()) {
          SubObjectTriple triple = (SubObjectTriple)it.next();
          triple.activate(temp, currentSlot, cp);
       }
	}
	@Override
	public boolean referencesItem(Object ID) {
		Iterator iter = subObjects.iterator();
		while (iter.hasNext()) {
			SubObjectTriple i = (SubObjectTriple)iter.next();
			if (i.referencesItem(ID)) {
				return true;
			}
		}
		return false;
	}
	@Override
	public void collectFields(Sandbox sandbox, int slot, Set refs) {
		Iterator iter = subObjects.iterator();
		while (iter.hasNext()) {
			SubObjectTriple i = (SubObjectTriple)iter.next();
			i.collectReferencedFields(sandbox, slot, refs);
		}
	}
	@Override
	public void getLocalizableItems(Object ownerId, long itemId, String type, List<LocalizableItem> items) {
		Iterator iter = subObjects.iterator();
		while (iter.hasNext()) {
			SubObjectTriple i = (SubObjectTriple)iter.next();
			i.getLocalizableItems(ownerId, itemId, type, items);
		}
	}
	@Override
	public boolean usesField(Field field) {
		Iterator iter = subObjects.iterator();
		while (iter.hasNext()) {
			SubObjectTriple i = (SubObjectTriple)iter.next();
			if (i.usesField(field))
				return true;
		}
		return false;
	}
	@Override
	public void propagate(Sandbox sandbox, MasterReport parent) {
		Iterator iter = subObjects.iterator();
		while (iter.hasNext()) {
			SubObjectTriple i = (SubObjectTriple)iter.next();
			i.applyToReport(sandbox, parent);
		}
	}
	@Override
	public void collectItems(Sandbox sandbox, Collection items) {
		Iterator iter = subObjects.iterator();
		while (iter.hasNext()) {
			SubObjectTriple i = (SubObjectTriple)iter.next();
			i.applyToCollection(sandbox, items);
		}
	}
	/**
	 * These three overrides do nothing for this generator.
	 */
	@Override
	public void applyIterator(FieldIteratorProvider ip) {
	}
	@Override
	public void collectReports(FieldIteratorProvider ip, List clps) {
	}
	@Override
	public void applyPageSetup(Collection exporters, PageSetupPreference psp) {
	}
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(0);
		out.writeInt(currentSlot);
		out.writeObject(subObjects);
		out.writeObject(layoutConstraint);
	}
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readInt();
		currentSlot = in.readInt();
		subObjects = (LinkedNodeList)in.readObject();
		layoutConstraint = (ReportLayout.ReportLayoutConstraint)in.readObject();
	}
	@Override
	public void remapForms(Sandbox sandbox, Map formMap) {
		Iterator iter = subObjects.iterator();
		while (iter.hasNext()) {
			SubObjectTriple i = (SubObjectTriple)iter.next();
			i.remapForms(sandbox, formMap);
		}
	}
	/**
	 * Panel for one rendered triple. Its text content is not added as a child; it is stamped
	 * through a CellRendererPane at bounds computed from the insets, the alignment and the painted
	 * height. An embedded report panel, if any, is a real child. The panel also serves as the
	 * header data provider for the text viewer and turns mouse releases into command execution.
	 */
	static public class ReportSubObjectGeneratedPanel extends JPanel implements MouseListener, MouseMotionListener, Header.HeaderDataProvider {
		public SubObjectTriple triple;
		public FieldIteratorProvider iterator;
		/**
		 * Created on the first setContent call and reused afterwards; it is the only place content
		 * is painted.
		 */
		public CellRendererPane rendererPane;
		/**
		 * Painted through rendererPane instead of being added to the panel, so it gets no events
		 * of its own.
		 */
		public JComponent content;
		/**
		 * Alignment code read by getContentBounds.
		 */
		public int alignment;
		/**
		 * Height used for the source image, recorded by paint; when a reflector is present it is
		 * smaller than the full height.
		 */
		private int paintedHeight;
    	/**
    	 * Margins of the embedded form, added on top of the border insets.
    	 */
    	private Insets extraInsets = null;
		public ReportSubObjectGeneratedPanel(FieldIteratorProvider it) {
			super(new BorderLayout());
			addMouseListener(this);
			addMouseMotionListener(this);
			iterator = it;
		}
		// registers the panel with the help system whenever its tooltip changes
		@Override
		public void setToolTipText(String text) {
			super.setToolTipText(text);
		    Help.getInstance().register(this);
		}
		/**
		 * A second call removes whatever the renderer pane held from the previous content before
		 * the new content is stored.
		 */
		public void setContent(JComponent component, int align) {
			if (rendererPane == null) {
				rendererPane = new CellRendererPane();
				add(rendererPane);
			}
			else
				rendererPane.removeAll();
			content = component;
			alignment = align;
		}
    	/**
    	 * Used for the embedded report panel; the inset widens getInsets for all later layout.
    	 */
    	public void addContent(JComponent layoutComponent, Insets inset) {
    		add(layoutComponent);
    		extraInsets = inset;
    	}
		public boolean hasCommands() {
			return triple != null && triple.getCommandList() != null && triple.getCommandList().size() > 0;
		}
    	public int getPaintedHeight() {
    		return paintedHeight;
    	}
    	/**
    	 * Returns null for a panel with no triple, which turns off reflection in paint and
    	 * computePreferredSize.
    	 */
    	public ImageReflector getReflector() {
    		if (triple != null)
    			return triple.reflector;
    		return null;
    	}
		@Override
		public Insets getInsets() {
			Insets insets = super.getInsets();
	    	// add in the layout insets
			if (extraInsets != null) {
	    		insets.top += extraInsets.top;
	    		insets.bottom += extraInsets.bottom;
	    		insets.left += extraInsets.left;
	    		insets.right += extraInsets.right;
			}
	    	return insets;
		}
		/**
		 * Removes the form margins again and adds the strip below the painted area to the bottom.
		 * For example, with height 120, painted height 100 and a base bottom of 2, the bottom
		 * becomes 22, so content stays above the reflection.
		 */
		public Insets getContentInsets() {
			Insets insets = getInsets();
			insets.bottom += getHeight() - paintedHeight;
			if (extraInsets != null) {
	    		insets.top -= extraInsets.top;
	    		insets.bottom -= extraInsets.bottom;
	    		insets.left -= extraInsets.left;
	    		insets.right -= extraInsets.right;			
			}
			return insets;
		}
		/**
		 * Starts from the content bounds plus a 5 pixel margin and the content insets. It grows to
		 * fit the first ReportPanel child plus the full insets. If a reflector exists, it finally
		 * lets the reflector enlarge the height.
		 */
		public Dimension computePreferredSize() {
			Rectangle rect = getContentBounds();
			Insets insets = getContentInsets();
			ImageReflector reflector = getReflector();
			int maxY = rect.y + rect.height + 5 + insets.bottom;
			int maxX = rect.x + rect.width + 5 + insets.right;
			/* if there is any report panel, the size grows to hold it. */
			if (getComponentCount() > 0) {
				for (int i = 0; i < getComponentCount(); i++) {
					Component component = getComponent(i);
					if (component instanceof MasterReport.ReportPanel) {
						Dimension pref = component.getPreferredSize();
						Insets tinsets = getInsets();
						int value = pref.width + tinsets.left + tinsets.right;
						if (value > maxX)
							maxX = value;
						value = pref.height + tinsets.top + tinsets.bottom;
						if (value > maxY)
							maxY = value;
						// Only the first report panel found is measured.
						break;
					}
				}
			}
			if (reflector != null)
				maxY = reflector.getReflectedHeight(maxY);
			return new Dimension(maxX, maxY);
		}
		/**
		 * Fits the content's preferred size into the space left inside the content insets and then
		 * places it by alignment. For example, with 100 px of available width, a content width of
		 * 40 and alignment 12, displayX is 60 and displayY is 0; a left inset of 5 gives x 65.
		 * With no content the result is a 10 by 10 box at the inset origin.
		 */
		public Rectangle getContentBounds() {
			// essentially the preferred size for the label, not bigger than the panel
			Insets insets = getContentInsets();
			int offX = insets.left;
			int offY = insets.top;
			int width = 10, height = 10;
			int displayX = 0;
			int displayY = 0;
			if (content != null) {
				int availWidth = getWidth() - (insets.left+insets.right);
				int availHeight = getHeight() - (insets.top+insets.bottom);
				// A panel that has not been sized yet reports zero or negative space; treating
				// that as unbounded lets the content take its full preferred size.
				if (availWidth <= 0)
					availWidth = Integer.MAX_VALUE;
				if (availHeight <= 0)
					availHeight = Integer.MAX_VALUE;
				// The content gets the available size before it is asked for a preferred size, so
				// wrapping text can size itself to that width.
				content.setBounds(0, 0, availWidth, availHeight);
				Dimension dim = content.getPreferredSize();
				width = dim.width;
				height = dim.height;
				if (width > availWidth)
					width = availWidth;
				if (height > availHeight)
					height = availHeight;
				// 10 centers; 11 to 17 go clockwise from top to left; any other value is top-left
				switch (alignment) {
				case 10:
					displayX = (availWidth - width)/2;
					displayY = (availHeight - height) / 2;
					break;
				case 11:
					displayX = (availWidth - width)/2;
					displayY = 0;
					break;
				case 12:
					displayX = availWidth - width;
					displayY = 0;
					break;
				case 13:
					displayX = availWidth - width;
					displayY = (availHeight - height) / 2;
					break;
				case 14:
					displayX = availWidth - width;
					displayY = availHeight - height;
					break;
				case 15:
					displayX = (availWidth - width)/2;
					displayY = availHeight - height;
					break;
				case 16:
					displayX = 0;
					displayY = availHeight - height;
					break;
				case 17:
					displayX = 0;
					displayY = (availHeight - height) / 2;
					break;
				default:
					displayX = 0;
					displayY = 0;
					break;
				}
			}
			return new Rectangle(offX + displayX, offY + displayY, width, height);
		}
		
		@Override
		public void paintChildren(Graphics g) {
			// paints the rendered content before the child components
			if (rendererPane != null) {
				Rectangle rect = getContentBounds();
				rendererPane.paintComponent(g, content, this, rect.x, rect.y, rect.width, rect.height, true);
			}
			super.paintChildren(g);
		}
		/**
		 * Goes through super.paint so the border and UI delegate are painted along with the
		 * children.
		 */
		public void paintBase(Graphics g) {
        	// note that we have to paint the UI delegate as well!
    		super.paint(g);
		}
    	@Override
    	public void paint(Graphics g) {
    		paintedHeight = getHeight();
       		ImageReflector reflector = getReflector();
    		if (reflector != null) {
    			paintedHeight = reflector.getSourceHeight(getHeight());
	    		BufferedImage image = new BufferedImage(getWidth(), paintedHeight, BufferedImage.TYPE_INT_ARGB);
    			paintBase(image.getGraphics());
    			reflector.paintReflection(g, image, this);
    		}
    		else
        		paintBase(g);
    	}
    	/**
    	 * The triple's index, or 0 when no triple is bound; executeCommand uses it as the slot.
    	 */
    	public int getIndex() {
			if (triple != null)
				return triple.index;
			return 0;
    	}
    	/**
    	 * Walks up the parent chain and stops at the first report panel or popup dialog found. The
    	 * report panel is told the slot changed; for the popup, updateAccess is called with this
    	 * panel's iterator. If neither is found, nothing happens.
    	 */
    	public void dispatchCommand(int slot, Object source) {
        	// find a parent report, so that report can refresh the requisite panels
        	Component parent = getParent();
        	while (parent != null) {
        		if (parent instanceof MasterReport.ReportPanel) {
        			((MasterReport.ReportPanel)parent).notifyChanged(slot, this);
        			break;
        		}
        		else if (parent instanceof PopupCommand.MyPopupDialog) {
        			MasterReport.ReportPanel.updateAccess(parent, slot, iterator);
        			break;
        		}
        		parent = parent.getParent();
        	}
    	}
		@Override
		public void mouseClicked(MouseEvent e) {}
		@Override
		public void mousePressed(MouseEvent e) {}
		/**
		 * Runs only when the triple has commands, an iterator exists and the sandbox privileges
		 * differ from 256. It uses the iterator's current provider for the triple's index, falling
		 * back to the sandbox's current provider. It then submits a sandbox command carrying the
		 * triple and tells the enclosing report to refresh. An ExtException is reported wrapped
		 * with a localized message, not thrown.
		 */
		public void executeCommand() {
			if (hasCommands() && iterator != null && iterator.getSandbox().privileges != 256L) { 
				try {
					int index = getIndex(); 
					FieldDataProvider op = iterator.getCurrent(index);
					if (op == null)
						op = iterator.getSandbox().getCurrent(index);
		        	iterator.getSandbox().getCommandExecutor().handle(new SandboxCommand(36, 
		        			iterator.getSandbox(), op, triple, iterator.getSandbox().privileges, null));
		        	dispatchCommand(index, this);
	        	}
	        	catch (ExtException e2) {
	    			String message = resourceBundle.getString("Problems_executing_the_command");
	        		ErrorProcessing.report(new ExtException(e2, message));
	        	}
			}
		}
		@Override
		public void mouseReleased(MouseEvent e) {
			executeCommand();
		}
		@Override
		public void mouseEntered(MouseEvent e) {}
		@Override
		public void mouseExited(MouseEvent e) {}
		@Override
		public void mouseDragged(MouseEvent e) {}
		@Override
		public void mouseMoved(MouseEvent e) {
			if (hasCommands())
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
		/**
		 * The header callbacks below return fixed placeholders: a single space, true, or zero.
		 */
		@Override
		public String getSubstitutionText(int col, String format) {
			return " ";
		}
		@Override
		public boolean substituteLoop(ExtForumPostDocument document, Collection collected, int slot) {
			return true;
		}
		@Override
		public FieldDataProvider getFieldDataProvider(int slot) {
			if (iterator != null) {
				FieldDataProvider fdp = Util.getSandbox().findCurrent(slot, iterator.getScope());
				if (fdp == null)
					return iterator.getCurrent(slot);
				return fdp;
			}
			return Util.getSandbox().getCurrent(slot);
		}
		@Override
		public int getTotalPages() {
			// not defined here
			return 0;
		}
		@Override
		public int getPage() {
			return 0;
		}
		@Override
		public int getRow() {
			return 0;
		}
		@Override
		public int getCol() {
			return 0;
		}
	}
	/**
	 * Base for the editor pages of one sub-object; every change reported through listener
	 * validates the page and then refreshes the dialog's preview.
	 */
	abstract static class ReportSubObjectEditPanel extends ExtJTitledPanel {
		public ReportSubObjectEditPanel(LayoutManager layout) {
			super(layout);
		}
		public void refreshPanel() {
			validateInput();
			notifyDialog();
		}
		public void notifyDialog() {
			// The dialog is searched for until one is found and is then cached. A panel not yet
			// placed inside a dialog simply skips the preview refresh.
			if (editDialog == null) {
				// the outermost enclosing edit dialog is used
				Component component = getParent();
				while (component != null) {
					if (component instanceof ReportUIObjectEditDlg) {
						editDialog = (ReportUIObjectEditDlg)component;
					}
					component = component.getParent();
				}
			}
			if (editDialog != null)
				editDialog.refreshPreview();
		}
		public abstract boolean validateInput();
		public abstract SubObject getSubObject();
		/**
		 * Cached by notifyDialog; null until the panel has been placed inside a
		 * ReportUIObjectEditDlg.
		 */
		public ReportUIObjectEditDlg editDialog;
		interface SuperListener extends PropertyChangeListener, ItemListener, ChangeListener, ActionListener, FocusListener {
			void onChanged();
		}
		/**
		 * One object serves as every kind of listener, so editor controls can all register the
		 * same instance. Focus gain is ignored, and onChanged refreshes the preview without
		 * validating.
		 */
		public SuperListener listener = new SuperListener() {
			@Override
			public void propertyChange(PropertyChangeEvent e) {
				refreshPanel();
			}
			@Override
			public void stateChanged(ChangeEvent e) {
				refreshPanel();
			}
			@Override
			public void itemStateChanged(ItemEvent e) {
				refreshPanel();
			}
			@Override
			public void actionPerformed(ActionEvent e) {
				refreshPanel();
			}
			@Override
			public void focusGained(FocusEvent e) {
			}
			@Override
			public void focusLost(FocusEvent e) {
				refreshPanel();
			}
			@Override
			public void onChanged() {
				notifyDialog();
			}
		};
	}
	/**
	 * Contract for the visual part of a triple: copying, its editor and generated panels,
	 * collecting fields, preparing against a context and a hook after refresh.
	 */
	interface SubObject extends Externalizable, ItemReferencer, LocalizableProvider {
		SubObject copy();
		ReportSubObjectEditPanel createEditPanel(Sandbox sandbox, int slot);
		ReportSubObjectGeneratedPanel createPanel(FieldIteratorProvider provider);
		void collectFields(Set fields);
		void prepare(Sandbox sandbox, MasterReport.ContextProvider dp);
		void collectReferencedFields(Sandbox sandbox, int slot, Set refs);
		boolean usesField(Field field);
		void afterRender();
	}
	/**
	 * Gives no-op defaults for the optional SubObject methods, so subclasses override only the
	 * ones they use.
	 */
	abstract static class AbstractSubObject implements SubObject {
		private static final long serialVersionUID = -6672731906558330179L;
		// the panel is transient...
		public transient ReportSubObjectGeneratedPanel panel;
		public AbstractSubObject() {
		}
		@Override
		public void collectFields(Set fields) {
			
		}
		@Override
		public void prepare(Sandbox sandbox, MasterReport.ContextProvider dp) {
			
		}
		@Override
		public boolean referencesItem(Object ID) {
			return false;
		}
		@Override
		public void collectReferencedFields(Sandbox sandbox, int slot, Set refs) {
			
		}
		@Override
		public void getLocalizableItems(Object ownerId, long itemId, String type, List<LocalizableItem> items) {
			
		}
		@Override
		public boolean usesField(Field field) {
			return false;
		}
		@Override
		public void afterRender() {
			
		}
		/**
		 * Adds the label to the given list so equalizeWidths can later align it with its siblings.
		 */
		public ExtJLabel createLabel(LinkedNodeList labels, ResourceBundle resourceBundle, String key) {
			ExtJLabel label = new ExtJLabel(resourceBundle, key);
			labels.add(label);
			return label;
		}
		/**
		 * First pass finds the widest preferred width; second pass gives every component that
		 * width while keeping its own height. An empty list is left unchanged.
		 */
		public void equalizeWidths(LinkedNodeList labels) {
			double maxSize = 0;
			Iterator i = labels.iterator();
			while (i.hasNext()) {
				JComponent component = (JComponent)i.next();
				Dimension size = component.getPreferredSize();
				if (size.getWidth() > maxSize)
					maxSize = size.getWidth();
			}
			i = labels.iterator();
			while (i.hasNext()) {
				JComponent component = (JComponent)i.next();
				Dimension size = component.getPreferredSize();
				size.setSize(maxSize, size.getHeight());
				component.setPreferredSize(size);
			}
		}
	}
	/**
	 * One alternative of a ReportUIObject. field is the condition that gates it, subObject draws
	 * it, objectText holds its localized text, form may embed another report, and commandList
	 * holds the actions run on click. index is the slot it is resolved against, also exposed as
	 * getMode.
	 */
	static class SubObjectTriple implements Externalizable, MutableExpressionProvider.FilterExpressionProvider, 
		WFActionCmdInfo.CommandListProvider, FormsHolder, ItemReferencer, LocalizableProvider {
		/**
	     * add version numbers here...if you change the implementation, increment the version number.
	     * In the readExternal, add a legacy reader.
		 */
		private static final long serialVersionUID = 1L;
		public Field field;
		public SubObject subObject;
		/**
		 * 18 lies outside the 10 to 17 range handled in getContentBounds, so by default text is
		 * placed at the top left.
		 */
		public int alignment = 18;
		private LocalizableDocument objectText; 
		// may be null
		public FormObject form;
		public ImageReflector reflector;
		public int index;
		
		public WFActionCmdInfo.CommandInfoList commandList;
		
		public SubObjectTriple () {
			commandList = new WFActionCmdInfo.CommandInfoList();
		}
		@Override
		public WFActionCmdInfo.CommandInfoList getCommandList() {
			return commandList;
		}
		@Override
		public void setCommandList(WFActionCmdInfo.CommandInfoList input) {
			this.commandList = input;
		}
		@Override
		public int getMode() {
			return index;
		}
		@Override
		public int getCount() {
			return 0;
		}

		public SubObjectTriple(Field f, SubObject so, int theIndex) {
			commandList = new WFActionCmdInfo.CommandInfoList();
			field = f;
			subObject = so;
			index = theIndex;
		}
		/**
		 * A condition with a negative field id is cloned, while others are shared. The sub-object,
		 * text, form and command list are copied, and the reflector is shared. When the source has
		 * no command list, the fresh empty list from the start of the constructor is kept.
		 */
		public SubObjectTriple(SubObjectTriple copy) {
			commandList = new WFActionCmdInfo.CommandInfoList();
			if (copy.field != null) {
				if (copy.field.getFieldId() < 0)
					field = (Field)copy.field.clone();
				else
					field = copy.field;
			}
			subObject = copy.subObject.copy();
			if (copy.objectText != null)
				objectText = new LocalizableDocument(copy.objectText);
			alignment = copy.alignment;
			reflector = copy.reflector;
			if (copy.form != null)
				form = (FormObject)copy.form.clone();
			if (copy.commandList != null)
				commandList = new WFActionCmdInfo.CommandInfoList(copy.commandList);
			index = copy.index;
		}
		/**
		 * The toNext argument is not used; only the slot is passed on.
		 */
		public void applyObjectText(Sandbox sandbox, int slot, boolean toNext) {
			if (objectText != null)
				objectText.applyChanges(sandbox, slot);
		}
		@Override
		public void remapForms(Sandbox sandbox, Map formMap) {
			if (form != null)
				form.remapForms(sandbox, formMap);
			WFActionCmdInfo.CommandInfoList.remapAllForms(this, sandbox, formMap);
		}
		/**
		 * Text read from an older stream gets its headers applied afresh; other text has its
		 * headers updated. The condition field is resolved under a label made of the localized
		 * condition prefix and the field name. The form report is detached before it is resolved
		 * again for the new index.
		 */
		public void activate(Sandbox sandbox, int newIndex, MasterReport.ContextProvider cp) {
			// an index of -1 marks text read from an older stream
			if (getDocument() != null) {
				if (index == -1)
					getDocument().applyHeaders(sandbox, newIndex);
				else
					getDocument().updateHeaders(sandbox, newIndex);
			}
			// we load using the new index
			index = newIndex;
			if (field != null)
				field = Cell.resolveField(resourceBundle.getString("Report_Object_Condition") + 
						(field.getName() != null? field.getName() : ""), sandbox, field, cp);
			subObject.prepare(sandbox, cp);
			if (form != null) {
				form.detachReport(sandbox);
				form.resolveReport(sandbox, newIndex);
			}
			MasterReport.CommandInfoListHelper.resolveLaunchItems(commandList, sandbox, newIndex, cp);
		}
		@Override
		public boolean referencesItem(Object ID) {
			return (getObjectText() != null && getObjectText().referencesItem(ID)) 
			|| Field.refersTo(field, ID) || subObject.referencesItem(ID) 
				|| commandList.referencesItem(ID) 
				|| (form != null && form.referencesItem(ID));
		}
		/**
		 * Checks in turn the condition, the sub-object, the commands, the embedded form report and
		 * the fields referenced by the text, and stops at the first match.
		 */
		public boolean usesField(Field ref) {
			if (field != null && field.isEquivalent(ref))
				return true;
			if (subObject.usesField(ref))
				return true;
			if (MasterReport.CommandInfoListHelper.usesField(commandList, ref))
				return true;
			if (form != null && form.report != null && form.report.usesField(Util.getSandbox(), ref))
				return true;
			if (getObjectText() != null && getObjectText().referencesItem(ref))
				return true;
			return false;
		}
		/**
		 * Gathers the fields used for a specific slot; collectFields below instead gathers field
		 * keys independent of slot.
		 */
		public void collectReferencedFields(Sandbox sandbox, int slot, Set fields) {
			Cell.collectFieldsOf(field, slot, fields);
			MasterReport.CommandInfoListHelper.collectFieldIds(commandList, sandbox, slot, fields);
			subObject.collectReferencedFields(sandbox, slot, fields);
			if (form != null && form.report != null)
				form.report.collectFields(sandbox, slot, fields);
			if (getObjectText() != null)
				getObjectText().applyToAll(sandbox, slot, fields);
		}
		public void collectFields(Sandbox sandbox, Set fields) {
			Cell.collectFieldRefs(field, fields);
			MasterReport.CommandInfoListHelper.collectFields(commandList, fields);
			subObject.collectFields(fields);
			if (form != null && form.report != null)
				form.report.collectFieldIds(sandbox, -1, fields);
			// Text fields are first resolved into a temporary set at this triple's own index, and
			// each one then adds its keys to the result.
			if (getObjectText() != null) {
				Set tempFields = new HashSet();
				getObjectText().applyToAll(sandbox, index, tempFields);
				Iterator i = tempFields.iterator();
				while (i.hasNext()) {
					Field ftemp = (Field)i.next();
					ftemp.collectKeys(fields);
				}
			}
		}
		public void applyToReport(Sandbox temp, MasterReport report) {
			MasterReport.CommandInfoListHelper.applyReport(commandList, report);
		}
		public void applyToCollection(Sandbox temp, Collection items) {
			MasterReport.CommandInfoListHelper.collectReportItems(commandList, temp, items);
		}
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(3);
			out.writeObject(subObject);
			out.writeObject(DummyField.toDummy(field));
			out.writeObject(commandList);
			// this object may be null - it is a representation of the content.
			out.writeObject(objectText);
			if (objectText != null)
				out.writeInt(alignment);
			out.writeObject(reflector);
		    // null unless the form has a name
			if (form != null && form.reportName != null)
				out.writeObject(form);
			else
				out.writeObject(null);
		}
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			// Format 3 and above store the LocalizableDocument directly. Formats 1 and 2 store a
			// marker object followed by styled document content, and format 0 stores a
			// ConvertableStyledDocument object. Older text is wrapped into a LocalizableDocument,
			// and index is set to -1 so activate applies headers afresh.
			int id = in.readInt();
			subObject = (SubObject)in.readObject();
			field = (Field)in.readObject();
			Object options = in.readObject();
			// A value that is not a CommandInfoList is ignored, leaving the empty list made by the
			// no-arg constructor.
			if (options instanceof WFActionCmdInfo.CommandInfoList) {
				commandList = (WFActionCmdInfo.CommandInfoList)options;
			}
			if (id > 2) { 
				objectText = (LocalizableDocument)in.readObject();
				if (objectText != null)
					alignment = in.readInt();
			} else {
				ConvertableStyledDocument document = null;
				if (id > 0) {
					if (in.readObject() != null) {
						document = new ConvertableStyledDocument();
						document.readContent(in);
					}
				} else {
					document = (ConvertableStyledDocument)in.readObject();
				}
				if (document != null) {
					alignment = in.readInt();
					objectText = new LocalizableDocument(document);
				}
				index = -1;
			}
			reflector = (ImageReflector)in.readObject();
			// may be null
			form = (FormObject)in.readObject();
			// change the old property to a new property
			if (id < 2 && subObject instanceof ReportButtonObject) {
				String value = ((ReportButtonObject)subObject).legacyValue; 
				if (value != null && value.length() > 0) {
					String existing = commandList.getName(); 
					if (existing != null && existing.length() > 0)
						value += "/" + existing;
					commandList.setName(value);
					((ReportButtonObject)subObject).legacyValue = null;
				}
			}
		}
		public LocalizableDocument getObjectText() {
			return objectText;
		}
		/**
		 * Creates an empty text holder on first use, so callers such as toString and renderText
		 * can add text to a triple that had none; from then on writeExternal stores the alignment
		 * and getLocalizableItems reports it.
		 */
		public ConvertableStyledDocument getDocument() {
			if (objectText == null)
				objectText = new LocalizableDocument();
			return objectText.getCurrentDocument();
		}
		@Override
		public Field getFilterField() {
			return field;
		}
		@Override
		public ExpressionField getExpression() {
			if (field instanceof ExpressionField && field.getFieldId() < 0)
				return (ExpressionField)field;
			ExpressionField dump = null;
			if (field instanceof ExpressionField) {
				dump = (ExpressionField)field.clone();
				dump.setDefaultText("");
			} else if (field != null) {
				Sandbox sandbox = Util.getSandbox();
				dump = new FilterField(sandbox, -1, -1, 4, FieldDataOperator.getParentOperator());
				dump.setFormula(sandbox, sandbox.getSlotContext(index), field.toString());
			}
			return dump;
		}	
		@Override
		public void setFilterField(Field param) {
			field = param;
		}
		@Override
		public boolean setExpression(ExpressionField newFilter) {
			field = newFilter;
			return true;
		}
		/**
		 * Empty text is not installed as content, so the panel paints only its sub-object.
		 */
		public void renderText(ReportUIObject.ReportSubObjectGeneratedPanel gp) {
			ConvertableStyledDocument document = getDocument();
			if (objectText != null && editing)
				objectText.updateStatusBar();
			if (document != null && document.getLength() > 0) {
				gp.setContent(document.createViewer(gp.iterator, gp, index), alignment);
			}
		}
		static public LocalizableDocument getObjectTextOf(SubObjectTriple triple) {
			return triple.objectText;
		}
		/**
		 * On refresh the existing text pane is rebound to the current document, and content that
		 * is not a JTextPane is left as it is.
		 */
		public void renderTextPane(ReportUIObject.ReportSubObjectGeneratedPanel gp) {
			if (gp.content instanceof JTextPane) {
				getDocument().bindPane(gp.iterator, gp, (JTextPane)gp.content);
			}
		}
		/**
		 * The validation mode codes 1 and 3 are tested here exactly as stored on the form.
		 */
		public boolean isSimpleForm() {
			return form != null && form.validationMode == 1;
		}
		public boolean isNamedForm() {
			return form != null && form.reportName != null && form.validationMode == 3;
		}
		public boolean evaluateForm(Sandbox sandbox, int slot, FieldDataProvider dp) {
			return (form != null && form.validateReport(sandbox, slot, dp));
		}
		/**
		 * Mirrors the choices made in createPanel2. The text is rebound unless a named form
		 * validated, and the embedded report is refreshed only when the form validated and the
		 * panel has children. afterRender runs in every case.
		 */
		public void refresh(ReportUIObject.ReportSubObjectGeneratedPanel gp, FieldSandbox sandbox, FieldDataProvider dp,
				EditableFieldModel efm, boolean found) {
			if (!isNamedForm() || !found)
				renderTextPane(gp);
			// if there is an embedded report panel, then refresh it...
			if (found && gp.getComponentCount() > 0) {
				refreshReport(gp, sandbox, dp, efm);
			}
			subObject.afterRender();
		}
		public void refreshReport(ReportUIObject.ReportSubObjectGeneratedPanel gp, FieldSandbox sandbox, FieldDataProvider dp,
				EditableFieldModel efm) {
			// the embedded report panel is the last component
			Component lastComponent = gp.getComponent(gp.getComponentCount() - 1);
			if (lastComponent instanceof MasterReport.ReportPanel) {
				MasterReport.ReportPanel rp = (MasterReport.ReportPanel)lastComponent;
				rp.updateFields(dp, efm);
				rp.repaint();
			}
		}
		/**
		 * Returns null when there is no form report or when the parent chain already contains this
		 * form's report id, which stops a report from embedding itself. Otherwise it duplicates
		 * the form report with its page setup and ancestors, loads it into a transparent panel and
		 * adds that panel with the form margins.
		 */
		public MasterReport createSubReport(ReportUIObject.ReportSubObjectGeneratedPanel gp, MasterReport parent) {
			MasterReport result = null;
			if (form != null && form.report != null) {
				MasterReport.ReportPanel rp = new MasterReport.ReportPanel(true) {
					@Override
					public void setOpaque(boolean opaque) {
						super.setOpaque(opaque);
						if (Util.isOptionSet(4)) {
							Color color = getBackground();
							if (color != null) {
								if (opaque) {
									if (color.getAlpha() == 0) {
							        	color = new Color(color.getRGB());
							        	setBackground(color);
									}
								} else {
									if (color.getAlpha() != 0) {
							        	color = new Color(color.getRed(), color.getGreen(), color.getBlue(), 0);
							        	setBackground(color);
									}
								}
							}
						}
					}
					@Override
					public void notifyChanged(int slot, Object source) {
						// relay the information to the generating panel
						gp.dispatchCommand(slot, source);
					}
				};
				// The sandbox comes from the panel's iterator, falling back to the global sandbox.
				// A missing iterator is replaced by a new one over that sandbox.
				Sandbox sandbox = null;
				FieldIteratorProvider ip = gp.iterator;
				if (ip != null)
					sandbox = ip.getSandbox();
				if (sandbox == null)
					sandbox = Util.getSandbox();
				if (ip == null)
					ip = new FieldIteratorProvider(sandbox);
				if (parent == null || !parent.hasAncestor(form.reportId)) {
					result = form.report.duplicate(sandbox);
					result.setPageSetup(form.report.getPageSetupPreference());
					result.copyAncestors(parent);
					rp.loadReport(result, ip);
					rp.setOpaque(false);
					gp.addContent(rp, form.margins);
				}
			}
			return result;
		}
		@Override
		public void getLocalizableItems(Object ownerId, long itemId, String type, List<LocalizableItem> items) {
			if (objectText != null) {
				items.add(new LocalizableItem(ownerId, itemId, type + ".ObjectText", 
						new LocalizableDocumentString(objectText, index), false));
			}
			subObject.getLocalizableItems(ownerId, itemId, type, items);
		}
	}
}
