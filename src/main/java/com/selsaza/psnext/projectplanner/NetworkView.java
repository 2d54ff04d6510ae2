/*
 * Displays a project's tasks as a network chart in a NodeGrid and edits their links and positions.
 * The view takes its active ViewPreference from an InstanceState preference manager built in the
 * constructor, and reads that item's colour, shape, border and content styles to draw nodes, links
 * and zoom. ViewPreference carries one item's styles, filter list, link direction, label flags and
 * font, and serializes them with a version number; ViewPreferenceList stores the items, and
 * ViewPreferencePlugin edits a clone that is copied back on reset. Nodes and links are produced on
 * demand by filtering the project's task list through OnNetworkCriteria. onMessage reacts to
 * dispatcher codes by repainting, updating commands or reactivating the preference.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.DefaultWithPageSetupPreferenceItem;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.FieldUser;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.MessageNotifyHelper;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.framework.ViewPrefFilterListProvider;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.nodechart.Connector;
import com.selsaza.psnext.nodechart.LinkRendererInfo;
import com.selsaza.psnext.nodechart.Node;
import com.selsaza.psnext.nodechart.NodeGrid;
import com.selsaza.psnext.nodechart.NodeGridDataListener;
import com.selsaza.psnext.nodechart.NodeGridSelectionListener;
import com.selsaza.psnext.nodechart.NodeRenderer;
import com.selsaza.psnext.spreadsheet.FiltersAndSortingOptionsPanel;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ActivatePreferenceHelper;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ActiveItemPreferenceListProvider;
import com.selsaza.psnext.util.ActivePreferenceItemProvider;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.GUICleaner;
import com.selsaza.psnext.util.IndirectExtIterator;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.PageSetupChooserPanel;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.SerializableMatcher;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Network view, containing a customized NodeGrid.
 */
public class NetworkView extends NodeView implements ActiveItemPreferenceListProvider,
        ViewPreferences.IndexProvider, ActivePreferenceItemProvider,
        PagePrinter.PageSetupOwnerProvider, GUICleaner
{
    /**
     * Shared bundle for tab titles, action labels and getTypeKey; loaded once per class.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.NetworkView");

    /**
     * Active preference item, read by every style getter, by render and by addLink; the
     * constructor sets it from the preference manager before the grid background or zoom is read.
     */
    public ViewPreference viewPreference;
    /**
     * Created in the constructor for index 2 and this project; getPreferenceList delegates to it.
     */
    public InstanceState.PreferenceManager preferenceManager = null;
    /**
     * Filter manager for index 2, consulted together with projectId by OnNetworkCriteria and
     * FiltersUseField.
     */
    public InstanceState.FilterManager filterManager2 = null;
    public long projectId;

    /**
     * One network view setting: node styles, task filters, link direction, link label flags and
     * font, plus the page setup and name handled by the superclass.
     */
    public static class ViewPreference extends DefaultWithPageSetupPreferenceItem implements Externalizable, 
        ViewPrefFilterListProvider, Criteria, ViewPreferences.IndexProvider, LinkDirectionPanel.Options, ItemReferencer
    {
        public static final long serialVersionUID = 758738947598734579L;
        
        /**
         * No-argument constructor used by Externalizable deserialization; styles and sandbox stay
         * null until readExternal and isValid fill them, while the direction flag, label flags and
         * font get the defaults older streams rely on.
         */
        public ViewPreference()
        {
            isPredecessorToSuccessor = true;
            isLabeled = false;
            showLinks = false;
            font = new Font("SansSerif", Font.PLAIN, 12);
        }
        
        /**
         * Builds a fresh item with new default styles for the sandbox; isLabeled and showLinks
         * keep their field default of false.
         */
        public ViewPreference(Sandbox sandbox, String key)
        {
            super(key);
            this.sandbox = sandbox;
            colorStyle = new NodeColorStyle(sandbox);
            shapeStyle = new NodeShapeStyle(sandbox);
            borderStyle = new NodeBorderStyle(sandbox);
            contentStyle = new NodeContentStyle(sandbox);
            isPredecessorToSuccessor = true;
            font = new Font("SansSerif", Font.PLAIN, 12);
        }

        /**
         * Delegates to copyFrom, which needs non-null colour, shape and border styles and a
         * non-null filter list in other.
         */
        public ViewPreference(ViewPreference other)
        {
            copyFrom(other);
        }
        
        /**
         * Style objects and the filter list are cloned so edits on the copy never reach the
         * source, while the font is shared by reference. A null contentStyle in other leaves this
         * item's current content style in place.
         */
        public void copyFrom(ViewPreference other)
        {
            super.copyFrom(other);
            sandbox = other.sandbox;
            colorStyle = (NodeColorStyle)(other.colorStyle.clone());
            shapeStyle = (NodeShapeStyle)(other.shapeStyle.clone());
            borderStyle = (NodeBorderStyle)(other.borderStyle.clone());
            if (other.contentStyle != null)
                contentStyle = (NodeContentStyle)(other.contentStyle.clone());
            filters = (FilterList)(other.filters.clone());
            isPredecessorToSuccessor = other.isPredecessorToSuccessor;
            isLabeled = other.isLabeled;
            showLinks = other.showLinks;
            font = other.font;
        }

        /**
         * The plugin clones this item and edits the clone; this item changes only when the
         * plugin's reset runs.
         */
        public UserOptionsDialogPlugin getDialogPlugin()
            { return new ViewPreferencePlugin(this); }

        // INTERFACE: Object

        public Object clone()
        {
            // The copy is made between incrementGuard and decrementGuard, so the guard is raised
            // for the whole of copyFrom.
            ExtUndoManager.incrementGuard();
            ViewPreference rval = new ViewPreference(this);
            ExtUndoManager.decrementGuard();
            return rval;
        }
        
        // INTERFACE: java.io.Externalizable

        public void writeExternal(ObjectOutput out)
            throws IOException
        {
            // readExternal reads these values in exactly this order and uses the version to decide
            // which trailing values are present.
            int version = 4;
            out.writeInt(version);
            super.writeExternal(out);
            out.writeObject(colorStyle);
            out.writeObject(borderStyle);
            out.writeObject(contentStyle);
            out.writeObject(shapeStyle);
            out.writeObject(filters);
            out.writeBoolean(isPredecessorToSuccessor);
            out.writeBoolean(isLabeled);
            out.writeBoolean(showLinks);
            out.writeObject(font);
        }

        public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException
        {
            // Each later field is read only if the stream's version includes it. For example, a
            // version 2 stream carries shape style and filters, so isPredecessorToSuccessor,
            // isLabeled, showLinks and font keep the no-argument constructor's values: true,
            // false, false and SansSerif 12. A version 0 stream leaves shapeStyle null, which
            // isValid later replaces.
            int version = in.readInt();
            super.readExternal(in);
            colorStyle = (NodeColorStyle)(in.readObject());
            borderStyle = (NodeBorderStyle)(in.readObject());
            contentStyle = (NodeContentStyle)in.readObject();
            if (version >= 1)
                shapeStyle = (NodeShapeStyle)in.readObject();
            if (version >= 2)
                filters = (FilterList)in.readObject();
            if (version >= 3)
                isPredecessorToSuccessor = in.readBoolean();
            if (version >= 4)
            {
                isLabeled = in.readBoolean();
                showLinks = in.readBoolean();
                // The stored font is passed through Util.resolveFont before use.
                font = Util.resolveFont((Font)in.readObject());
            }
        }

        // INTERFACE: ViewPreferences.IndexProvider

        public int getIndex()
            { return 2; }
        
        /** The view this item belongs to: its index. */
        @Override
        public int getItemType() {
            // The item type equals the view index 2, the same value NetworkView.getIndex returns.
            return getIndex();
        }

        /**
         * Fixed tab id for network view items.
         */
        public long getTabId()
            { return 4L; }
        
        /**
         * Each style receives the index mask and adds its data to the shared set; the content
         * style only collects its fields.
         */
        public void applyStyles(int indexMask, Set collectedFields)
        {
            colorStyle.applyFieldSetAt(indexMask, collectedFields);
            shapeStyle.applyFilterSet(indexMask, collectedFields);
            borderStyle.applyFieldSetAt(indexMask, collectedFields);
            contentStyle.collectFields(indexMask, collectedFields);
        }
    
        public void applyStyles(Set collectedFields)
        {
            colorStyle.applyFieldSet(collectedFields);
            shapeStyle.applyFilters(collectedFields);
            borderStyle.applyFieldSet(collectedFields);
            contentStyle.collectFields(collectedFields);
        }

        /**
         * Rebinds the transient sandbox after loading, then validates each style. Because of the
         * && chain, the first failing check skips the remaining style checks; for example, if
         * colorStyle fails, the shape, border and content styles are not pruned. A null shapeStyle
         * is replaced before its check, and filters are resolved whatever the result.
         */
        public boolean isValid(Sandbox sandbox)
        {
            this.sandbox = sandbox;
            boolean rval = true;
            rval = rval && colorStyle.removeUnresolved(sandbox);
            if(shapeStyle == null)
                shapeStyle = new NodeShapeStyle(sandbox);
            rval = rval && shapeStyle.pruneShapeSets(sandbox);
            rval = rval && borderStyle.removeUnresolved(sandbox);
            rval = rval && contentStyle.resolveFields(sandbox);
            filters.resolveAll(sandbox);
            return rval;
        }

        public boolean acceptsField(Field f)
            { return referencesItem(f); }
        
        /**
         * Superclass references are checked first; only Field items are then looked up in the
         * styles and the filter list.
         */
        public boolean referencesItem(Object item)
        {
            boolean rval = super.referencesItem(item);
            if(!rval && item instanceof Field)
            {
                Field f = (Field)item;
                rval = colorStyle.containsField(f)
                       || shapeStyle.containsField(f)
                       || borderStyle.containsField(f)
                       || filters.containsFieldReference(f)
		       || contentStyle.containsField(f);
            }
            return rval;
        }

        // INTERFACE: LinkDirectionPanel.Options

        public boolean isPredecessorToSuccessor()
        {
            return isPredecessorToSuccessor;
        }

        public void setPredecessorToSuccessor(boolean value)
        {
           isPredecessorToSuccessor = value;
        }

        // Items to control style/content of text/links

        public boolean getShowLabels()
        {
            // isLabeled backs both the show-labels option and isShowLag.
            return isLabeled;
        }

        public void setShowLabels(boolean value)
        {
            this.isLabeled = value;
        }

        public boolean getShowLinks()
        {
            return showLinks;
        }

        public void setShowLinks(boolean value)
        {
            this.showLinks = value;
        }

        /** Whether the link labels show the link type (the "logic" setting, same as getShowLinks). */
        public boolean isShowLinkType()
        {
            return getShowLinks();
        }

        /** Whether the link labels show the lead/lag (same as getShowLabels). */
        public boolean isShowLag()
        {
            return getShowLabels();
        }

        public Font getFont()
        {
            return font;
        }

        public void setFont(Font value)
        {
            this.font = value;
        }

        // INTERFACE: ViewPrefFilterListProvider

        public FilterList getFilterList()
            { return filters; }
        
        /**
         * Active filter options come from the client's user options, not from this item.
         */
        public ActiveFilterDialog.Options getOptions()
            { return Client.getUserOptions().getActiveFilterOptions(); }

        // INTERFACE: Criteria

        public boolean accepts(Object item)
        {
            // Tasks must pass every filter of this item, evaluated against the sandbox; non-task
            // objects are accepted. OnNetworkCriteria uses this as its last test.
            if(item instanceof Task)
                return filters.evaluateAll(sandbox, (Task)item);
            else
                return true;
        }
 
        // INTERFACE: ViewPrefFilterListProvider

        public boolean accepts2(Field field)
        {
            // Checks only this item's filter list, not its styles; FiltersUseField relies on this
            // to find fields used by filters.
            return filters.containsFieldReference(field);
        }
    
        public String getName2()
        {
            return resourceBundle.getString("Task");
        }
    
        public SampleFieldListProvider createFieldListProvider(Sandbox sandbox2)
        {
            return sandbox2.getTaskFields();
        }
        
        // ATTRIBUTES
        
        public transient Sandbox   sandbox;
        /**
         * Public so NetworkView and the plugin panels read them directly; the panels edit the
         * style objects of the plugin's edited copy in place.
         */
        public NodeColorStyle      colorStyle;
        public NodeShapeStyle      shapeStyle;
        public NodeBorderStyle     borderStyle;
        public NodeContentStyle    contentStyle;

        /**
         * Initialised here so even deserialized items have a list; a stream older than version 2
         * keeps this empty list.
         */
        private FilterList            filters                 = new FilterList();
        /**
         * Link direction flag: true means a drag from one node to another adds the link on the
         * dragged-from node (see NetworkView.addLink).
         */
        private boolean               isPredecessorToSuccessor;
        private boolean               isLabeled;
        private boolean               showLinks;
        private Font                   font;
    }
 
    /**
     * Preference list holding the ViewPreference items of network views.
     */
    public static class ViewPreferenceList extends ActiveItemPreferenceList
    {
        public static final long serialVersionUID = -788888847262476661L;

        public ViewPreferenceList() {}

        /**
         * New lists are named with networkLabel.
         */
        public ViewPreferenceList(Sandbox sandbox)
        {
            super(networkLabel);
            this.sandbox = sandbox;
        }
 
        /**
         * Filtered copy keeps the source list's sandbox so createItem and messages still work.
         */
        public ViewPreferenceList(ViewPreferenceList other, Criteria criteria, boolean inverse)
        {
            super(other, criteria, inverse);
            sandbox = other.sandbox;
        }

        public PreferenceList copyFiltered(Criteria criteria, boolean inverse)
            { return new ViewPreferenceList(this, criteria, inverse); }

        public void setListName(String value)
        {
            super.setName8(value);
        }

        /**
         * Returns a key string, not display text.
         */
        public String getEditorTitle(UserOptionsMasterDialog dialog, UserOptionsTreeNode node)
            { return "dlgOptions.cmpPlanner.modNetwork.ItemList"; }

        public void writeExternal(ObjectOutput out)
            throws IOException
        {
            // Writes a version value of 0; readExternal reads and discards it.
            out.writeInt(0);
            super.writeExternal(out);
        }
        
        public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException
        {
            in.readInt();
            super.readExternal(in);
            // The stored name is replaced by networkLabel, so the list name follows the current
            // resource bundle rather than the stream.
            setListName(networkLabel);
        }

        public boolean isValid(Sandbox sandbox)
        {
            this.sandbox = sandbox;
            return super.isValid(sandbox);
        }

        /**
         * Code 125 is the preference reactivation message handled by onMessage. The sandbox must
         * already be set by the sandbox constructor, copy constructor or isValid.
         */
        public void reset()
        {
            sandbox.getMessageDispatcher().sendMessage(this, 125);
        }
        
        /**
         * Code 142 falls in the same reactivation branch of onMessage.
         */
        public void refresh()
        {
            sandbox.getMessageDispatcher().sendMessage(this, 142);
        }
        
        /**
         * New item bound to this list's sandbox with a unique generated name.
         */
        public PreferenceItem createItem()
            { return new ViewPreference(sandbox, createUniqueName((String)null)); }
        
        /**
         * Opens the options dialog at the new item and returns true; no insertion is done here.
         */
        public boolean insertItem(PreferenceItem newbie)
        {
            UserOptionsMasterDialog dialog = new UserOptionsMasterDialog();
            dialog.selectNodeByItem(newbie);
            dialog.restoreWindowState();
            return true;
        }

        private transient Sandbox sandbox;
        /**
         * Loaded from the same base name as NetworkView.resourceBundle.
         */
        public static final String networkLabel = ExtResourceBundle.forBaseName("projectplanner.NetworkView").getString("Network");
    }
    
    /**
     * Options dialog page for one ViewPreference, with tabs for style, content, links, filters and
     * page setup.
     */
    public static class ViewPreferencePlugin extends ExtJTabbedPane
        implements UserOptionsDialogPlugin
    {
        /**
         * original is written only in reset; every panel edits edited, so leaving the dialog
         * without reset leaves original unchanged.
         */
        private ViewPreference original;
        private ViewPreference edited;

        private NodeStyleEditPanel stylePanel;
        private NodeContentEditPanel contentPanel;
        private FiltersAndSortingOptionsPanel filtersPanel;
	private PageSetupChooserPanel pageSetupPanel;

	private UserOptionsMasterDialog dialog = null;
	private NetworkLinkPanel        linkPanel;

        public ViewPreferencePlugin(ViewPreference originalValue)
        {
            original = originalValue;
            // Cloning here keeps panel edits off the original until reset copies them back.
            edited = (ViewPreference)originalValue.clone();

	    Sandbox sandbox         = edited.sandbox;

	    stylePanel       =
                new NodeStyleEditPanel(sandbox, edited.colorStyle,
				       edited.shapeStyle, edited.borderStyle);
	    contentPanel      = new NodeContentEditPanel(sandbox, edited.contentStyle);
	    // The filters panel gets edited as its only filter list provider.
	    filtersPanel      = new FiltersAndSortingOptionsPanel(sandbox, null, new ViewPrefFilterListProvider[]{edited});
	    pageSetupPanel    = new PageSetupChooserPanel(null, edited.getPageSetupPreference());
            linkPanel         = new NetworkLinkPanel(edited);

            addBundleTab(resourceBundle, "Style", stylePanel);
            addBundleTab(resourceBundle, "Content", contentPanel);
            addBundleTab(resourceBundle, "Links", linkPanel);
            addBundleTab(resourceBundle, "Filters", filtersPanel);
            addBundleTab(resourceBundle, "Page_Setup", pageSetupPanel);
            // Switching tabs refreshes the dialog's help key to match the selected tab.
            addChangeListener
                ( new ChangeListener()
                  {
                    public void stateChanged(ChangeEvent e)
                        { refreshTabName(); }
                  }
                );
        }

        /** Reset the contents of this plugin from a modified PreferenceItem */
        public void applyPreference(ViewPreference changedOriginal)
        {
            // copyFrom replaces edited's style objects with fresh clones, so the style and content
            // panels, bound to the old objects, are rebuilt below; the links, filters and page
            // setup panels are kept.
            edited.copyFrom(changedOriginal);

            Sandbox sandbox = edited.sandbox;

            {
                int oldIndex = indexOfComponent(stylePanel);

                stylePanel =
		    new NodeStyleEditPanel(sandbox, edited.colorStyle,
					   edited.shapeStyle, edited.borderStyle);
		
                // The new panel takes the old panel's tab position.
                setComponentAt(oldIndex, stylePanel);
            }
	    {
		int oldIndex = indexOfComponent(contentPanel);
		contentPanel      = new NodeContentEditPanel(sandbox, edited.contentStyle);
		setComponentAt(oldIndex, contentPanel);
	    }
        }

        // INTERFACE: UserOptionsDialogPlugin

        public void attachDialog(UserOptionsMasterDialog newDialog)
        {
            dialog = newDialog;
            // Selects the first tab on each attach, then updates the help key for it.
            getModel().setSelectedIndex(0);
            refreshTabName();
        }

        public Component asComponent()
            { return this; }

        /**
         * Commits the edit. The style, content, link and page setup panels push their values into
         * edited, the name is taken over from original, a change is recorded only when original
         * belongs to the sandbox and its serialized form differs, then original takes edited's
         * values and message 125 makes views reactivate it.
         */
        public void reset()
        {
	    stylePanel.isAllValid();
	    contentPanel.applyNodeSettings();
            linkPanel.apply();
            edited.setPageSetup(pageSetupPanel.getSelectedPreference());
	    edited.setLocalizableString(original.getLocalizableString());

            // The comparison must come before copyFrom below; afterwards the two would serialize
            // alike and the change would never be marked.
            if(edited.sandbox.containsItem((Object)original) && !SerializableMatcher.isSerializedEqual(original, edited))
                edited.sandbox.markItemChanged(original);
            
            original.copyFrom(edited);
            original.sandbox.getMessageDispatcher().sendMessage(this, 125);
        }

        public String getHelpKey(UserOptionsTreeNode node)
            { return getTabKey(); }
        
        public boolean isAvailable() { return true; }

        public void onOptionChanged(UserOptionItem item)
        {
            refreshTabName();
        }

        // UTILITIES

        public void refreshTabName()
        {
            if(dialog != null)
                dialog.setHelpKey(getTabKey());
        }

        /**
         * Only the style and content tabs have help keys; for any other tab null is returned and
         * refreshTabName passes it to the dialog.
         */
        public String getTabKey()
        {
	    if(getSelectedComponent() == stylePanel)
		return "dlgOptions.cmpPlanner.modNetwork.tabStyle";
	    else if(getSelectedComponent() == contentPanel)
		return "dlgOptions.cmpPlanner.modNetwork.tabContent";
            else
                return null;
        }
    }

    /**
     * Context menu action that extends the current selection with every task in the work packages
     * of the selected tasks.
     */
    class SelectWorkPackageAction extends ExtAction
    {
        public SelectWorkPackageAction()
        {
            super(resourceBundle, "SelectWPMnu", null);
        }

        public void actionPerformed(ActionEvent e)
        {
            LinkedNodeList greatPackage = new LinkedNodeList();

            ExtIterator selection = grid.getSelectionIterator();
            selection.reset();
            while(selection.hasNext())
            {
                // Each selected node is treated as a Task.NetworkNode; its task's work package
                // tasks are gathered by their active network nodes.
                ExtIterator packageTasks = ((Task.NetworkNode)selection.next()).getTask().getWorkPackageIterator();
                packageTasks.reset();
                while(packageTasks.hasNext())
                    greatPackage.add(((Task)packageTasks.next()).getActiveNetworkNode());
            }
            
            // Nodes are added to the existing selection, and the view repaints only when something
            // was gathered.
            if(!greatPackage.isEmpty())
            {
                ExtIterator iti = greatPackage.nodeIterator();
                iti.reset();
                while(iti.hasNext())
                {
                    Task.NetworkNode node = (Task.NetworkNode)iti.next();
                    grid.addNodeToSelection(node);
                }
                repaint();
            }
        }
    }

    /**
     * Context menu action that creates a task at the clicked grid cell.
     */
    class NewTaskAction extends ExtAction
    {
        public NewTaskAction(Point l)
        {
            super(resourceBundle, "NewTaskMnu", null);
            location = l;
            // Enabled only when bit 1 of the grid's edit flags is set and no node lies at the
            // click point; for example flags 3 enable it, flags 2 do not.
            setEnabled((grid.getEditFlags() & 1) != 0 && grid.getNodeAt(location, false) == null);
        }

        public void actionPerformed(ActionEvent e)
        {
            // The task is added to the project, selected, and placed at the grid cell converted
            // from the click's pixel position, all within one compound edit; message 158 and
            // recalculation follow after the edit is closed.
            Task newTask = new Task(sandbox, project);

            sandbox.getUndoManager().beginCompoundEdit("Place_Task", 101);
            project.addTask(newTask);
            project.refresh();
            sandbox.selectItem(2, newTask);
            addNode(grid.toColumn(location.x), grid.toRow(location.y));
            sandbox.getUndoManager().endCompoundEdit();
            // Message 158 is in onMessage's refresh group, but this view skips it as the source
            // and repaints itself below.
            sandbox.getMessageDispatcher().sendMessage(this, 158);
            project.recalculate();
            repaint();
        }

        public Point location;
    }

    /**
     * Binds the view to a project and to the preference and filter managers of the dockable
     * component holding it.
     */
    public NetworkView(Sandbox sandbox, ExtActionDelegator focus, long projectId)
    {
        super(sandbox, focus, projectId);
        
        this.projectId = projectId;
        setName(getViewName());

        // focus must be a DockableComponent; any other type fails with ClassCastException.
        InstanceState state = ((DockableComponent)focus).getInstanceState();
        preferenceManager = state.createPreferenceManager(2, projectId);
        filterManager2 = state.createFilterManager(2);

        // The active item is set before its border and content styles are read for the background
        // and zoom.
        setActivePreferenceItem(preferenceManager.getActiveItem());
        grid.setBackgroundColor(viewPreference.borderStyle.getColor());
        setZoom(viewPreference.contentStyle.getVisibleCount());

        placeUnplacedTasks();

        NodeGrid mygrid = grid;
        // The popup is checked on both press and release because platforms differ in which event
        // is the popup trigger.
        mygrid.addMouseListener
            ( new MouseAdapter()
              {
                  private void showPopup(MouseEvent e)
                  {
                      if(e.isPopupTrigger())
                      {
                          JPopupMenu popup = new JPopupMenu();
                          // A new NewTaskAction is built per popup so its enabled state reflects
                          // the clicked point.
                          popup.add(new NewTaskAction(e.getPoint()));
                          popup.addSeparator();
                          popup.add(new SelectWorkPackageAction());

                          popup.show(grid, e.getX(), e.getY());
                      }
                  }
                  
                  public void mousePressed(MouseEvent e) { showPopup(e); }
                  public void mouseReleased(MouseEvent e) { showPopup(e); }
              }
            );
    }

    /** a project none of whose tasks stands in the network yet opens on the layout its Rearrange gives */
    void placeUnplacedTasks()
    {
        // The loop stops at the first task already on the network; if none is found, including an
        // empty project, every task is arranged.
        if (project != null) {
            boolean placed = false;
            ExtIterator tasks = project.getTaskListIterator();
            tasks.reset();
            while (!placed && tasks.hasNext())
                placed = ((Task) tasks.next()).isNetworkNodeFlagged();
            if (!placed)
                arrangeTasks(project, null);
        }
    }

    /** arranges the tasks by their links; the tasks the arrange leaves without a place (no links) stand in a row of their own below the others */
    static void arrangeTasks(Project project, Criteria criteria)
    {
        // After AutoArrange, row becomes one past the highest network node value; for example, if
        // the highest is 3, unplaced tasks go to columns 0, 1, 2 of row 4, and if every value is
        // negative, row stays 0.
        new AutoArrange(project, criteria).arrange(true);
        int row = 0, column = 0;
        ExtIterator tasks = project.getTaskListIterator();
        for (tasks.reset(); tasks.hasNext();)
            row = Math.max(row, ((Task) tasks.next()).getNetworkNode() + 1);
        for (tasks.reset(); tasks.hasNext();) {
            Task task = (Task) tasks.next();
            // A task counts as unplaced when either its level or its node value is negative.
            if (task.getNetworkLevel() < 0 || task.getNetworkNode() < 0)
                task.setNetworkPosition(column++, row);
        }
    }

    public String getViewName()
    {
        return "vwNetwork";
    }

    /**
     * Unregisters the focus, data and selection listeners from the grid before Util.cleanUp.
     */
    public void clean()
    {
        grid.removeFocusListener(this);
        grid.removeDataListener((NodeGridDataListener)this);
        grid.removeSelectionListener((NodeGridSelectionListener)this);
        Util.cleanUp(grid);
    }

    // INTERFACE: ActiveItemPreferenceListProvider

    public ActiveItemPreferenceList getPreferenceList()
    {
        return preferenceManager.getList();
    }

    // INTERFACE: ActivePreferenceItemProvider
    
    public void setActivePreferenceItem(PreferenceItem item)
    {
        // The item must be a ViewPreference; any other PreferenceItem throws ClassCastException
        // here.
        viewPreference = (ViewPreference)item;
    }

    public PreferenceItem getActivePreferenceItem()
    {
        return viewPreference;
    }

    // INTERFACE: PagePrinter.PageSetupOwnerProvider
    
    public PagePrinter.PageSetupOwner getPageSetupOwner()
    {
        return viewPreference;
    }
    
    /**
     * onMessage handles 125 without checking the source, so this view reactivates its own
     * preference too.
     */
    public void notifyViewChanged()
        { super.sandbox.getMessageDispatcher().sendMessage(this, 125); }

    /**
     * Tells MessageNotifyHelper whether a changed field matters to this view: it is used by the
     * shared filter manager for this project, by the border, colour or shape style, or by the
     * active item's filters.
     */
    class FiltersUseField
        implements FieldUser
    {
        public boolean acceptsField(Field field)
        {
            return filterManager2.usesField(field, projectId)
                   || (getBorderStyle().containsField(field))
                   || getColorStyle().containsField(field)
                   || getShapeStyle().containsField(field)
                   || ((ViewPreference) getActivePreferenceItem()).accepts2(field);
        }
    }

    /**
     * Dispatcher codes fall into three groups: field changes, which repaint only when this view
     * uses the field; structural changes from other sources, which update commands and repaint;
     * and preference changes, which reactivate the preference and reapply background and zoom.
     */
    public void onMessage(Object source, int messageType)
    {
        switch(messageType)
        {
        case 4:
        case 12:
        case 16:
        case 105:
        case 106:
        case 108:
        case 210:
        case 212:
        case 213:
        case 214:
        case 215:
        case 216:
            if(MessageNotifyHelper.isFieldAffected(super.sandbox, new FiltersUseField(), messageType))
            {
                grid.revalidate();
                grid.repaint();
            }
            break;
        
        case 101:
        case 102:
        case 103:
        case 104:
        case 107:
        case 113:
        case 158:
        case 164:
        case 218:
            // Messages sent by this view are skipped, since the sending code already repaints.
            if(source != this)
            {
                updateCommandStates();
                // a project opened while the view is on screen is placed as when the view opens
                if(messageType == 113)
                    placeUnplacedTasks();
                grid.revalidate();
                grid.repaint();
            }
            break;
        
        // Reactivate the preference and refresh the grid
        case 109:
        case 110:
        case 125:
        case 142:
            // Reactivates the preference with 142 as the refresh code, then reapplies background
            // colour and zoom from the item that is now active.
            ActivatePreferenceHelper.activatePreference(this, this, messageType, 142);
            grid.setBackgroundColor(viewPreference.borderStyle.getColor());
            setZoom(getContentStyle().getVisibleCount());
            grid.revalidate();
            grid.repaint();
            break;

        default:
            break;
        }
    }
    
    // INTERFACE: NodeView
    
    public int getIndex()
    {
        return 2;
    }

    /**
     * Tasks are selectable only when flagged as network nodes; anything else is selectable.
     */
    public boolean isSelectable(Object item)
    {
        if(item instanceof Task)
            return ((Task)item).isNetworkNodeFlagged();
        else
            return true;
    }
    
    /**
     * The lane and time values are stored as the task's network node range.
     */
    public void placeItem(Object item, int lane, int time)
    {
        ((Task)item).setNetworkNodeRange(lane, time);
    }
    
    /**
     * Tasks not on the network have no location and return null.
     */
    public Point getItemLocation(Object item)
    {
        return (((Task)item).isNetworkNodeFlagged() ?
                grid.getNodeBounds(((Task)item).getActiveNetworkNode(), null).getLocation() :
                null);
    }
    
    public int getEventId()
    {
        return 125;
    }
    
    public String getTypeKey()
    {
        return resourceBundle.getString("Network");
    }
    
    public NodeColorStyle getColorStyle()
    {
        return viewPreference.colorStyle;
    }
    
    public NodeShapeStyle getShapeStyle()
    {
        return viewPreference.shapeStyle;
    }
    
    public NodeBorderStyle getBorderStyle()
    {
        return viewPreference.borderStyle;
    }
    
    public NodeContentStyle getContentStyle()
    {
        return viewPreference.contentStyle;
    }

    /**
     * The link is added on source with target as argument; when isPredecessorToSuccessor is false
     * the roles swap, so the same drag adds the link the other way.
     */
    public boolean addLink(Node source, Node target)
    {
        return viewPreference.isPredecessorToSuccessor() ?
                ((Task.NetworkNode)source).addLink(target) :
                ((Task.NetworkNode)target).addLink(source);
    }

    /**
     * Creates a task, places it in the outline and at grid cell x, y, and links it to source.
     * Returns false when the project is missing or no network node is made, though in the second
     * case the task remains created.
     */
    public boolean addLinkToNew(Node source, int x, int y)
    {
        boolean success = false;
        Project p = sandbox.getProject(projectId);
        
        if(p != null)
        {
            Task newTask = new Task(sandbox, p);
            Task nodeSibling = null;
        
            Task priorTask = ((Task.NetworkNode)source).getTask();
            sandbox.getUndoManager().beginCompoundEdit("Place_Task", 101);

            // The new task goes before the first following task whose outline level is not deeper
            // than the prior task's, so it lands after the prior task's subtree; for example, a
            // level 1 prior followed by levels 2, 2, 1 puts it before that last level 1 task.
            if(viewPreference.isPredecessorToSuccessor())
            {
                ExtIterator folks = p.iteratorFrom(priorTask);
                // skip the starting task
                folks.next();
                while(folks.hasNext())
                {
                    Task curTask = (Task)folks.next();
                    if(curTask.getOutlineLevel() <= priorTask.getOutlineLevel())
                    {
                        nodeSibling = curTask;
                        break;
                    }
                }
                if(nodeSibling != null)
                    p.insertBefore(newTask, nodeSibling);
                else
                    p.insertAfter(newTask, null);
                newTask.setOutlineLevel(priorTask.getOutlineLevel());
                p.updateOutline();
            }
            else
            {
                // The new task goes before the first task in the list with the prior task's
                // outline level; when the prior task is in the list, the search stops at it at the
                // latest.
                ExtIterator folks = p.getTaskListIterator();
                folks.reset();
                while(folks.hasNext())
                {
                    Task curTask = (Task)folks.next();
                    if(curTask.getOutlineLevel() == priorTask.getOutlineLevel())
                    {
                        nodeSibling = curTask;
                        break;
                    }
                }
                p.insertBefore(newTask, nodeSibling);
                newTask.setOutlineLevel(priorTask.getOutlineLevel());
                p.updateOutline();
            }
            p.refresh();
            sandbox.selectItem(2, newTask);
            addNode(x, y);

            // Link creation uses addLink, so the configured link direction applies to the new task
            // too.
            Task.NetworkNode newNode = newTask.getOrCreateNetworkNode(true);
            if(newNode != null)
                success = addLink(source, newNode);
            
            // The compound edit is closed before the change message is sent and before the project
            // is scheduled again with the new link, so the new task follows its predecessor and its
            // summaries span it where it stands.
            sandbox.getUndoManager().endCompoundEdit();
            sandbox.getMessageDispatcher().sendMessage(this, 158);
            p.refresh();
        }
        return success;
    }
    
    public boolean removeLink(Node source, Node target)
    {
        return ((Task.NetworkNode)source).removeLink(target);
    }
    
    /**
     * Draws a link between node centres. The target's renderer trims the connector to the target's
     * bounds, the label text comes from the active item, active links are blue and others black,
     * and the extra drawing mode is used when more than one content line is visible.
     */
    public void render(LinkRendererInfo i, Graphics g)
    {
        NodeGrid        grid = i.grid;
        Connector       connector = new Connector();
        connector.setStart(grid.getNodeCenter(i.from));
        connector.setEnd(grid.getNodeCenter(i.to));
        NodeRenderer    renderer = grid.getNodeRenderer(i.to);
        Rectangle bounds = grid.getNodeBounds(i.to, null);
        renderer.drawConnector(i.to, bounds, connector);
        String label = connector.getLabel(i, viewPreference);
        g.setColor(i.active ? Color.BLUE : Color.BLACK);
        connector.drawConnector(g, viewPreference.contentStyle.getVisibleCount() > 1);
        if (label != null)
            connector.drawLabel(g, label, grid.getBackgroundColor(),viewPreference.getFont(),
                                                viewPreference.contentStyle.getVisibleCount());
    }

    /**
     * Returns the distance, truncated to int, from the point to the straight segment between the
     * two node centres, without the renderer trimming used by render.
     */
    public int hitTest(LinkRendererInfo i, Point p)
    {
        NodeGrid grid = i.grid;
        Connector connector = new Connector();
        connector.setStart(grid.getNodeCenter(i.from));
        connector.setEnd(grid.getNodeCenter(i.to));
        return (int)(connector.ptSegDist(p.getX(), p.getY()));
    }

    /**
     * Tasks that pass OnNetworkCriteria are mapped to their active network nodes; with no project
     * an ExtIteratorAdapter is returned instead.
     */
    public ExtIterator getNodes()
    {
        if(project != null)
        {
            return
                new IndirectExtIterator(new CriteriaExtIterator(project.getTaskListIterator(), new OnNetworkCriteria())) {

                        public Object map(Object o)
                        { return ((Task)o).getActiveNetworkNode(); } };
        }
        else
            return new ExtIteratorAdapter();
    }
    
    /**
     * Successor links are filtered by their successor task and mapped to that task's active
     * network node; node must be a Task.TaskNode.
     */
    public ExtIterator getLinks(Node node)
    {
        return new IndirectExtIterator(new CriteriaExtIterator(((Task.TaskNode)node).getTask().getSuccessorLinkIterator(), new OnNetworkCriteria())) {

                public Object map(Object o)
                { return ((TaskLink)o).getSuccessor().getActiveNetworkNode(); } };
    }

    /**
     * A task, or the successor of a TaskLink, passes when it is flagged as a network node, passes
     * the shared filter manager for this project with its summary tasks, and passes the active
     * item's own filters; any other object is rejected.
     */
    class OnNetworkCriteria
        implements Criteria
    {
        public boolean accepts(Object o)
        {
            Task task = null;

            if(o instanceof Task)
                task = (Task)o;
            else if(o instanceof TaskLink)
                task = ((TaskLink)o).getSuccessor();
            else
                return false;

            return task.isNetworkNodeFlagged() && (filterManager2.acceptsInIteration(sandbox, task, task.getSummaryIterator(), projectId)) &&
                   ((ViewPreference) getActivePreferenceItem()).accepts(task);
        }

        /**
         * The criteria holds no state of its own, so a new instance serves as the copy.
         */
        public Object clone()
        { return new OnNetworkCriteria(); }
    }

    /**
     * Wraps arrangeTasks in one compound edit, unlike placeUnplacedTasks, which calls arrangeTasks
     * directly.
     */
    public static void rearrangeTasks(Project project, Criteria criteria)
    {
        project.getSandbox().getUndoManager().beginCompoundEdit("Rearrange_Tasks", 101);
        arrangeTasks(project, criteria);
        project.getSandbox().getUndoManager().endCompoundEdit();
    }

    /**
     * Opens the rearrange dialog for the given tasks, only when a project is loaded.
     */
    public void selectItems(ExtIterator tasks)
    {
        if (project !=null)
            new NetworkRearrangeDialog(project, tasks, projectId).show();
    }
}
