/*
 * Shows a tree grid rooted at the sandbox's sample skill and keeps its sort field, direction and
 * grid options in a per-instance ViewPreference held by a preference manager created with index
 * 22. Sandbox messages drive the view: codes 13 and 15 copy the grid's sort into the preference,
 * 47 and 109 reapply the active preference, and 34 revalidates the list. ViewPreferenceList
 * creates the preferences and sends 47 on reset, change or refresh. ViewPreferencePlugin edits a
 * clone of one preference in a tabbed dialog and copies it back on reset, also sending 47. init
 * registers the view for messages and start removes it.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.FieldDataProviderTreeGridPanel;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.Plugin;
import com.selsaza.psnext.framework.RemoveAuditor;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SkillTreeGrid;
import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditPanel;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ActiveItemPreferenceListProvider;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.DefaultPreferenceItem;
import com.selsaza.psnext.util.DefaultWithGridPreferenceItem;
import com.selsaza.psnext.util.EditPanel;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.MutableTabIdProvider;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.SerializableMatcher;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.JPanel;

public class SkillTreeView extends JPanel implements MessageListener, ActiveItemPreferenceListProvider, ViewPreferences.IndexProvider, Plugin, RemoveAuditor, FieldGrid.EditDialogProvider {
    private static final long serialVersionUID = 1L;
    private SkillTreeGrid grid;
	private FieldDataProviderTreeGridPanel gridPanel;

    private JPanel container = new JPanel();
    private BorderLayout containerLayout = new BorderLayout();
    private BorderLayout viewLayout;
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("resourcemgr.SkillTreeView"); //$NON-NLS-1$
    
    /**
     * Created once in the constructor before any call to getPreference; every use of the active
     * preference in this class goes through it.
     */
    public InstanceState.PreferenceManager preferenceManager;
    /**
     * Passed to the preference manager, the grid panel and the grid, so all three refer to the
     * same view instance.
     */
    private long instanceId;

    public SkillTreeView(long instanceId, ExtActionDelegator delegator) {
		this.viewLayout = new BorderLayout();
        this.instanceId = instanceId;
        // Throws ClassCastException if the delegator is not a DockableComponent; index 22 is the
        // same value getIndex returns.
        preferenceManager = ((DockableComponent)delegator).getInstanceState().createPreferenceManager(22, instanceId);
        
        SampleSkill root = Util.getSandbox().getSampleSkill();
        gridPanel = new FieldDataProviderTreeGridPanel(Util.getSandbox(), root, instanceId, -1);
        grid = new SkillTreeGrid(Util.getSandbox(), null, instanceId);
        grid.setEditDialogProvider(this);
        // The grid receives the active preference before it is placed in the panel, and the
        // panel's options come from that same preference.
        grid.setPreferenceItem(getPreference());
        gridPanel.setGrid(grid);
        gridPanel.applyOptions(getPreference().getOptions());
        
        buildLayout();
    }
    
    /**
     * Returns null only when no manager exists; callers in this class dereference the result
     * directly and rely on the constructor having created the manager.
     */
    public ViewPreference getPreference() {
        if(preferenceManager == null) {
        	return null;
        }
    	// The cast assumes the manager's active item is a ViewPreference, as
    	// ViewPreferenceList.createItem produces.
    	return (ViewPreference) preferenceManager.getActiveItem();
    }
    
    /* (non-Javadoc)
     * @see com.selsaza.psnext.util.ActiveItemPreferenceListProvider#getPreferenceList()
     */
    @Override
    public ActiveItemPreferenceList getPreferenceList() {
        return preferenceManager.getList();
    }

    /**
     * The grid panel sits in the center of the container, which sits in the center of this view,
     * so the grid fills all available space.
     */
    public void buildLayout() {
        setLayout(viewLayout);
        container.setLayout(containerLayout);
        container.add(gridPanel, BorderLayout.CENTER);
        
        add(container, BorderLayout.CENTER);
    }

    /* Overrides */
    @Override
    public void addNotify() {
        super.addNotify();
        // Focus is requested after super.addNotify because Swing only grants focus to a component
        // that has become displayable.
        container.requestFocus();
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
    }

	@Override
	public void onMessage(Object source, int arg) {
		switch (arg) {
		// Both sort codes store the grid's current sort field and direction in the active
		// preference, then refresh rows and repaint so the shown order follows it.
		case 13:
		case 15:
			getPreference().setField(grid.getSortField());
			getPreference().setAscending(grid.isSortAscending());
			grid.getRowModel().refreshRows();
			grid.repaint();
			break;
		case 34:
			// Hands the sandbox to the list, which stores it for createItem and its message sends;
			// the boolean result is ignored.
			getPreferenceList().isValid(Util.getSandbox());
			break;
		case 47:
		// Code 47 is what ViewPreferenceList and ViewPreferencePlugin send, so any edit to the
		// preferences reaches the grid through this case.
		case 109:
			applyPreference();
			break;
		default:
			break;
		}
	}

    /**
     * Reapplies the active preference in three steps: the grid's preference item, its sort field
     * and direction, then the panel options.
     */
    public void applyPreference() {
        grid.setPreferenceItem(getPreference());
        grid.setSortField(getPreference().getField(), getPreference().getAscending());
        gridPanel.applyOptions(getPreference().getOptions());
    }

	@Override
	public boolean handleDoubleClick(MouseEvent event) {
		// Opens the options dialog at the node of this view's preference; if that node uses a
		// ViewPreferencePlugin and the click falls on a grid row (index 0 or more), that row index
		// is selected in the plugin's column panel.
		UserOptionsMasterDialog dialog = new UserOptionsMasterDialog();
		UserOptionsTreeNode node = dialog.selectNodeByItem(getPreference());
		if (node != null) {
			if (node.getDialogPlugin() instanceof ViewPreferencePlugin) {
				ViewPreferencePlugin plugin = (ViewPreferencePlugin) node.getDialogPlugin();
				if (event.getPoint() != null) {
					int row = grid.getRowAt(event.getPoint());
					if (row >= 0) {
						plugin.columnPanel.selectRow(row);
					}
				}
			}
		}
		// Runs even when no node matched, and the method returns true in every case.
		dialog.restoreWindowState();
		return true;
	}

    @Override
    public void unload() {
        grid.getRowModel().refreshRows();
        grid.repaint();
    }

	@Override
	public void init() {
        // Order matters: rows are refreshed, the list receives the sandbox, the view starts
        // listening for messages, and only then is the preference applied.
        grid.getRowModel().refreshRows();
        grid.repaint();
		getPreferenceList().isValid(Util.getSandbox());
        Util.getSandbox().getMessageCenter().addMessageListener(this);
	    applyPreference();
	}

	@Override
	public boolean canRemove() {
	    return true;
	}

	@Override
	public void start() {
	    // After this, the view stops reacting to message center messages until init registers it
	    // again.
	    Util.getSandbox().getMessageCenter().removeMessageListener(this);
	}

	@Override
	public boolean isEnabled3() {
		return true;
	}

	@Override
	public boolean isActive() {
	    return true;
	}

	@Override
	public void stop() {
	}

	
	@Override
	public int getIndex() {
		// Same index as the preference manager and ViewPreference.getIndex use.
		return 22;
	}
	
	/**
	 * Holds this view's preferences; reset, notifyChanged and refresh all broadcast message 47 so
	 * listening views reapply their active preference.
	 */
	public static class ViewPreferenceList extends ActiveItemPreferenceList implements MutableTabIdProvider {
	    public static final long serialVersionUID = 1L;
		/**
		 * Read from the same bundle base as resourceBundle; readExternal overwrites any stored
		 * name with this value.
		 */
		public static final String LIST_NAME = ExtResourceBundle.forBaseName("resourcemgr.SkillTreeView").getString("SkillTreePrefListName"); //$NON-NLS-1$

		/**
		 * Neither field is written by writeExternal; after reading, sandbox stays null until
		 * isValid runs, and ownerId stays 0 until setTabId runs.
		 */
		private transient Sandbox sandbox;
		private transient long ownerId;

		/**
		 * Externalizable reading needs a public no-argument constructor.
		 */
		public ViewPreferenceList() {
		}
		public ViewPreferenceList(Sandbox sandbox, long ownerId) {
			super(LIST_NAME);
			this.sandbox = sandbox;
			this.ownerId = ownerId;
		}
		
		/**
		 * Copies sandbox and owner by hand, since the superclass copy does not carry these fields
		 * across filtered copies.
		 */
		public ViewPreferenceList(ViewPreferenceList source, Criteria criteria, boolean addCopy) {
			super(source, criteria, addCopy);
			this.sandbox = source.sandbox;
			this.ownerId = source.ownerId;
		}
		@Override
		public PreferenceList copyFiltered(Criteria criteria, boolean addCopy) {
			return new ViewPreferenceList(this, criteria, addCopy);
		}
		@Override
		public String getEditorTitle(UserOptionsMasterDialog master, UserOptionsTreeNode node) {
			return null;
		}
		// Externalizable methods
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// The version int is written before the superclass data, and readExternal reads and
			// discards it.
			out.writeInt(0); // version
			super.writeExternal(out);
		}
		
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			super.readExternal(in);
			setName(LIST_NAME);
		}

		/**
		 * Set the sandbox
		 */
		@Override
		public boolean isValid(Sandbox sandbox) {
			// The sandbox is stored before super.isValid; createItem, reset, notifyChanged and
			// refresh all dereference it, so isValid must have run first.
			this.sandbox = sandbox;
			return super.isValid(sandbox);
		}
		
		/* (non-Javadoc)
		 * @see com.selsaza.psnext.util.ActiveItemPreferenceList#createItem()
		 */
		@Override
		public PreferenceItem createItem() {
			// New items share the list's sandbox and owner and get a unique name.
			return new ViewPreference(sandbox,
			        createUniqueName((String) null),
			        ownerId);
		}

		/* (non-Javadoc)
		 * @see com.selsaza.psnext.util.ActiveItemPreferenceList#insertItem(com.selsaza.psnext.util.PreferenceItem)
		 */
		@Override
		public boolean insertItem(PreferenceItem item) {
			// Opens the options dialog at the item's node and returns true; this method itself
			// does not add the item to the list.
			UserOptionsMasterDialog dialog = new UserOptionsMasterDialog();
			dialog.selectNodeByItem(item);
			dialog.restoreWindowState();
			return true;
		}
		
		@Override
		public void reset() {
		    sandbox.getMessageCenter().sendMessage(this, 47);
		}
		
		@Override
		public void notifyChanged() {
		    sandbox.getMessageCenter().sendMessage(this, 47);
		}

		@Override
		public void refresh() {
		    sandbox.getMessageCenter().sendMessage(this, 47);
		}
		
		@Override
		public long getTabId() {
			return ownerId;
		}
		@Override
		public void setTabId(long tabId) {
			// Pushes the new id to every item as well; the cast assumes each item is a
			// ViewPreference.
			this.ownerId = tabId;
			for(Iterator iter = this.iterator(); iter.hasNext();) {
				ViewPreference pref = (ViewPreference) iter.next();
				pref.setTabId(tabId);
			}
		}
	}
	
	/**
	 * One saved layout for the skill tree: sort field, direction and grid options, plus whatever
	 * the superclass stores.
	 */
	public static class ViewPreference extends DefaultWithGridPreferenceItem implements ViewPreferences.IndexProvider, MutableTabIdProvider {
        public static final long serialVersionUID = 1L;
		/** hidden accessor to the sandbox */
        public transient Sandbox sandbox;
        /**
         * May stay null; isValid resolves it only when it is non-null.
         */
        private Field field = null;
        private boolean ascending = true;
        private FieldDataProviderTreeGridPanel.Options options;
        private transient long ownerId;
        
        /**
         * Needed for Externalizable reading; fields stay unset until readExternal and isValid run.
         */
        public ViewPreference() {
        }
        public ViewPreference(Sandbox sandbox, String name, long tabId) {
            super(name);
            this.sandbox = sandbox;
            // A new preference sorts ascending on the sample skill's name field.
            this.field = sandbox.getSampleSkill().nameField;
            this.ascending = true;
            this.ownerId = tabId;
            initOptions();
        }
        public ViewPreference(ViewPreference other) {
            copyFrom(other);
        }
        /**
         * Converts another view's preference: internal id becomes -1, sort field and direction
         * come from its tertiary field and tertiary-enabled flag, and the owner becomes 1.
         */
        public ViewPreference(Sandbox sandbox, ResourceOrgTreeView.ViewPreference from) {
        	super(from);
        	this.sandbox = sandbox;
        	setInternalId(-1L);
        	this.field = from.getTertiaryField();
        	this.ascending = from.isTertiaryEnabled();
            ownerId = 1L;
            initOptions();
        }
        public ViewPreference(Sandbox sandbox, ResourceDefinitionView.ViewPreference from) {
        	super(from);
        	this.sandbox = sandbox;
        	setInternalId(-1L);
        	this.field = (Field) from.getSecondarySortField();
        	this.ascending = from.isShowSummary();
            ownerId = 1L;
            initOptions();
        }
        
        /**
         * Requires sandbox to be set; the column array {0} is passed as the initial columns for
         * the options.
         */
        private void initOptions() {
	        SampleSkill root = sandbox.getSampleSkill();
	        options = new FieldDataProviderTreeGridPanel.Options(sandbox, root, new int[] {0});
        }
        @Override
        public UserOptionsDialogPlugin getDialogPlugin() {
            return new ViewPreferencePlugin(this);
        }

        @Override
        public Object clone() {
            // Goes through copyFrom, so the clone gets its own copy of options.
            return new ViewPreference(this);
        }

        /* (non-Javadoc)
         * @see com.selsaza.psnext.util.DefaultPreferenceItem#copyFrom(com.selsaza.psnext.util.DefaultPreferenceItem)
         */
        @Override
        public void copyFrom(DefaultPreferenceItem source) {
			super.copyFrom(source);
			if(source instanceof ViewPreference) {
			    ViewPreference view = (ViewPreference) source;
			    this.sandbox = view.sandbox;
			    this.field = view.field;
			    this.ascending = view.ascending;
			    // Cloning keeps the plugin's edited copy from sharing a column model with the
			    // original until reset copies it back.
			    this.options = (FieldDataProviderTreeGridPanel.Options) view.options.clone();
			    this.ownerId = view.ownerId;
			}
        }

        /* (non-Javadoc)
         * @see com.selsaza.psnext.util.DefaultWithGridPreferenceItem#writeExternal(java.io.ObjectOutput)
         */
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // Version 2 layout: superclass data, the field in serializable form, the ascending
            // flag, then options.
            out.writeInt(2); // version
            super.writeExternal(out);
            out.writeObject(DummyField.toSerializable(field));
            out.writeBoolean(ascending);
            out.writeObject(options);
        }
        
        /* (non-Javadoc)
         * @see com.selsaza.psnext.util.DefaultWithGridPreferenceItem#readExternal(java.io.ObjectInput)
         */
        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        	int version = in.readInt();
        	// Streams older than version 1 go through readFromStream instead of the superclass
        	// reader; options exist only from version 2, so a version 1 stream leaves options
        	// null, and isValid later fills in defaults.
        	if(version < 1) {
        		readFromStream(in);
        	} else {
        		super.readExternal(in);
        	}
            // The field read here is the serialized form; isValid resolves it against the sandbox.
            field = (Field) in.readObject();
            ascending = in.readBoolean();
            if(version >= 2) {
                options = (FieldDataProviderTreeGridPanel.Options) in.readObject();
            }
        }
        
        /* (non-Javadoc)
         * @see com.selsaza.psnext.util.ActiveItem#isValid(com.selsaza.psnext.framework.Sandbox)
         */
        @Override
        public boolean isValid(Sandbox sandbox) {
        	// Stores the sandbox, resolves the field, then creates or resolves the options; it
        	// returns true on every path.
        	this.sandbox = sandbox;
    		if(field != null) {
        		field = (Field) this.field.resolve(sandbox);
        	}
    		if(options == null) {
    		    initOptions();
    		} else {
    		    options.resolveFields(sandbox);
    		}
    		return true;
        }
    	@Override
    	public int getItemType() { return getIndex(); }

    	@Override
    	public int getIndex() {
    		return 22;
    	}

		@Override
		public long getTabId() {
			return ownerId;
		}
		@Override
		public void setTabId(long tabId) {
			this.ownerId = tabId;
		}
	
        public Field getField() {
            return field;
        }
        
        public void setField(Field field) {
            this.field = field;
        }
        
        public boolean getAscending() {
            return ascending;
        }
        
        public void setAscending(boolean ascending) {
            this.ascending = ascending;
        }
        
        public FieldDataProviderTreeGridPanel.Options getOptions() {
            return options;
        }
    }	

    /**
     * A three-tab editor (columns, sort, general edit panel) working on a clone of the preference,
     * so the original changes only when reset runs.
     */
    static class ViewPreferencePlugin extends ExtJTabbedPane implements UserOptionsDialogPlugin {
        private ViewPreference original;
        private ViewPreference edited;
        public FieldGridColumnModelEditPanel columnPanel; 
        private SkillTreeOptionsPanel sortPanel;
        private UserOptionsMasterDialog dialog = null;
        private EditPanel editPanel;

        public ViewPreferencePlugin(ViewPreference preference) {
        	this.dialog = null;
            original = preference;
            edited = (ViewPreference) preference.clone();
            Sandbox sandbox = edited.sandbox;
            // The column panel edits the clone's column model directly, and reset flushes it.
            columnPanel = new FieldGridColumnModelEditPanel(sandbox, edited.getOptions().getColumnModel(), sandbox.getSampleSkill());
            editPanel = edited.getEditPanel();
            sortPanel = new SkillTreeOptionsPanel(edited);
            addBundleTab(resourceBundle, "Spreadsheet", columnPanel); //$NON-NLS-1$
            addBundleTab(resourceBundle, "Sort", sortPanel); //$NON-NLS-1$
            // The third tab takes its bundle and title key from the edit panel itself.
            addBundleTab(editPanel.getResourceBundle(), editPanel.getTitle(), (Component) editPanel);
        }
        @Override
        public void attachDialog(UserOptionsMasterDialog dialog) {
        	this.dialog = dialog;
        	updateTitle();
		}
		@Override
		public boolean isAvailable() {
		    return true;
		}

		@Override
		public void reset() {
            // Each tab first flushes its widgets into the clone, and the localizable string is
            // kept from the original.
            columnPanel.applyChanges();
            sortPanel.applyPreferences();
            editPanel.apply();
            edited.setLocalizableString(original.getLocalizableString());
            // Compared before copyFrom, since afterwards the two would match; the original is
            // marked modified only when it is in the sandbox and its serialized form differs.
            if(edited.sandbox.contains((Object) original) && !SerializableMatcher.isSerializedEqual(original, edited)) {
            	edited.sandbox.markModified(original);
            }
            original.copyFrom(edited);
		    // Message 47 makes listening views reapply their active preference.
		    Util.getSandbox().getMessageCenter().sendMessage(this, 47);
		}

		@Override
		public Component asComponent() {
			return this;
		}
		
		@Override
		public String getHelpKey(UserOptionsTreeNode context) {
			return getTitle();
		}
		@Override
		public void onOptionChanged(UserOptionItem option) {
			updateTitle();
		}
		public void updateTitle() {
			if(dialog != null) {
				dialog.setHelpPage(getTitle());
			}
		}
		public String getTitle() {
			return null;
		}
        
    }
}
