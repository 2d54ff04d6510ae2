/*
 * Manages the list of static report definitions in setup, held in a LinkedNodeList that is also
 * handed to the base list panel. addNotify wires the new, edit, inspect, copy and delete actions.
 * Each action changes the list in memory: edited items are reinserted in sorted order, removed
 * ones collect in deletedItems, and CFG entries are recorded in cache. saveAll writes the changed
 * items, deletes the collected ones and passes cache to sandbox.applyConfigChanges. refresh
 * rebuilds the list from the sandbox, and onFinish uses it after releasing locks.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.BlobInputStream;
import com.selsaza.psnext.dbinterface.BlobOutputStream;
import com.selsaza.psnext.framework.ItemListPanel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.reports.CannedReportDlg;
import com.selsaza.psnext.reports.CannedReportObject;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.SolutionListCellRenderer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

public class CannedReportPanel extends ItemListPanelSetupAdapter implements ActionListener
{
  private static final long serialVersionUID = 1L;
  public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("setup.CannedReportPanel");
  private static final HelpEditInfo helpInfo = new HelpEditInfo(resourceBundle, "Canned_Reports");
  public ExtJButton actionButton = new ExtJButton();
  public static final String helpName = helpInfo.title;
  public Sandbox sandbox;

  // items removed since the last save
  public LinkedNodeList deletedItems = new LinkedNodeList();

  /**
   * Action labelled through the bundle's Generate key; it only sets that text.
   */
  public class GenerateAction extends ExtAction
  {
    private static final long serialVersionUID = 1L;

    public GenerateAction()
    {
      super(resourceBundle, "Generate");
    }
  }

  /** The static report definitions shown: the panel's node list. */
  private final LinkedNodeList reports;

  public CannedReportPanel(Sandbox sandbox, SetupComponent component, String key)
  {
    // The list is created here so the private constructor can pass one instance both to super and
    // to the reports field, which cannot be assigned before super runs.
    this(sandbox, component, key, new LinkedNodeList());
  }

  private CannedReportPanel(Sandbox sandbox, SetupComponent component, String key, LinkedNodeList reports)
  {
    super(component, reports, key);
    this.reports = reports;
    
	setName("listStaticReports");
    newAction.setPrimaryText("tbactionSystemNewStaticReport");
    this.sandbox = sandbox;
    this.selectItem((String) null);
    getList().setCellRenderer(new SolutionListCellRenderer());
  }

  @Override
  public void addNotify()
  {
    super.addNotify();
    getNewAction().addListener(new NewListener());
    getEditAction().addListener(new EditListener(false));
    getInspectAction().addListener(new EditListener(true));
    getCopyAction().addListener(new CopyListener());
    getDeleteAction().addListener(new DeleteListener());
  }

  @Override
  public void reloadModel()
  {
    // Keeps the selection across the reload: the first item equal to the old selection is
    // reselected and scrolled into view; if none matches, the selection is left as the reload set
    // it.
    Object selected = getList().getSelectedValue();
    super.reloadModel();
    if (selected != null)
    {
      Iterator it = getItems().iterator();
      while (it.hasNext())
      {
        CannedReportObject o = (CannedReportObject) it.next();
        if (o.equals(selected))
        {
          getList().setSelectedValue(o, true);
          return;
        }
      }
    }
  }

  @Override
  public HelpEditInfo getHelpInfo()
  {
    return helpInfo;
  }

  @Override
  public String toString()
  {
    return helpInfo.title;
  }

  @Override
  public boolean hasEditPermission()
  {
    return Client.getRights().hasLicenseRight(13);
  }

  /**
   * Makes only the first buildMenus load the definitions from the sandbox; later calls skip that.
   */
  public boolean loaded2 = false;

  @Override
  public void buildMenus()
  {
    if (!loaded2)
    {
      refresh();
      loaded2 = true;
    }
    super.buildMenus();

  }

  @Override
  public void refresh()
  {
    // The list is rebuilt from stored state, so pending deletions are dropped, and items are
    // sorted by compareTo, the same order that insertItem keeps.
    sandbox.getCache().reload(sandbox);
    deletedItems.clear();

    super.nodeList.clear();
    ArrayList objects = CannedReportObject.loadAllConfigs(sandbox);
    Collections.sort(objects);
    super.nodeList.addAll(objects);

    reloadModel();
  }

  class DeleteListener extends ItemListPanel.ItemListWithSelectionActionListner
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      CannedReportObject selected = (CannedReportObject) getList().getSelectedValue();
      if (selected != null)
      {
        // Items the sandbox reports as referenced are not removed; a message is shown instead.
        if (!sandbox.isReferenced(selected))
        {
          // Removal needs the lock, either already held by this user or acquired now; if neither,
          // nothing changes.
          if (selected.isLockedByCurrentUser()
              || selected.acquireLock(sandbox, resourceBundle.getString("Static_report_definition_0_")))
          {
            getItems().remove(selected);
            // Items in state 2, the state NewListener gives new objects, are dropped without
            // entering deletedItems, so saveAll issues no delete for them.
            if (selected.getDBstate() != 2)
            {
              deletedItems.add(selected);
            }
          listModel.update();
          loaded = true;
	      // Deleted CFG items map to true here, while edited ones map to false in EditListener;
	      // saveAll hands this map to the sandbox.
	      if (cache == null) cache = new HashMap();
          if (selected instanceof CannedReportObject.CFG)
          {
		     CannedReportObject.CFG currentSelected = (CannedReportObject.CFG) selected;
			 cache.put(currentSelected, true);
          }
          }
        }
        else
        {
          MessageDialog.showMessage(SolutionSetup.resources, "Can_t_delete_ref_item", 
            "Ref_by_solution", 0);
        }
      }
    }
  }

  @Override
  public String getTitle()
  {
    return resourceBundle.getString("Canned_Report_Data");
  }

  public LinkedNodeList getItems()
  {
    return reports;
  }

  @Override
  public void onApply() throws Throwable
  {
    saveAll(true);
  }

  @Override
  public void onFinish() throws Throwable
  {
    boolean refresh = false;

    // any removed items?
    if (!deletedItems.isEmpty())
    {
      refresh = true;
    }

    // check if any items are locked by us
    for (Iterator it = nodeList.iterator(); it.hasNext();)
    {
      CannedReportObject cfg = (CannedReportObject) it.next();
      if (cfg.getInternalId() != 0 && cfg.isLockedByCurrentUser())
      {
        cfg.setMyLock(false);
        refresh = true;
      }
      else if (cfg.getInternalId() == 0)
      {
        refresh = true;
      }
    }

    if (refresh)
    {
      refresh();
    }
    else
    {
      reloadModel();
    }
  }

  @Override
  public void onRemove() throws Throwable
  {
    refresh();
    repaint();
  }

  @Override
  public void onDiscard() throws Throwable
  {
    saveAll(false);
  }

  public void saveAll(boolean releaseLocks) throws Throwable
  {
    // save them all
    for (Iterator it = nodeList.iterator(); it.hasNext();)
    {
      CannedReportObject cfg = (CannedReportObject) it.next();
      // Items in state 1 are skipped; the others are saved, after their internal lock is cleared
      // to 0 when releaseLocks is true.
      if (cfg.getDBstate() != 1)
      {
        if (releaseLocks)
        {
          cfg.setInternalLock(0); // release
        }
        cfg.save();
      }
    }

    // and delete those
    for (Iterator it = deletedItems.iterator(); it.hasNext();)
    {
      CannedReportObject cfg = (CannedReportObject) it.next();
      // Collected items are saved in state 4 unless they are in state 2; the list is then cleared,
      // the cache applied and the edit flag reset.
      if (cfg.getDBstate() != 2)
      {
        cfg.setDBstate(4);
        cfg.save();
      }
    }
    deletedItems.clear();
	sandbox.applyConfigChanges(CannedReportObject.CFG.class, cache);
    onEdited(false);
  }

  public void insertItem(CannedReportObject cfg)
  {
    // insert item in alpha order
    ensureUniqueName(cfg);
    ExtListIterator it = getItems().extListIterator();
    while (it.hasNext())
    {
      CannedReportObject item = (CannedReportObject) it.peek();
      if (cfg.compareTo(item) < 0)
      {
        it.add(cfg);
        break;
      }
      it.next();
    }
    if (!it.hasNext())
    {
      getItems().add(cfg);
    }

    listModel.setSelectedItem(cfg);
    // Locking the item to the current user and session lets later edits and deletes find it
    // already locked by this user.
    cfg.setInternalLock(Client.getCurrentUser().getInternalID());
    cfg.setSessionID(Client.getSession().getSessionID());
    listModel.update();
    this.getList().setSelectedValue(cfg, true);
  }

  class NewListener extends ItemListPanel.ItemListActionListner
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
		// New objects get the default name, id 0 and state 2; if the dialog returns several
		// objects, each is inserted instead of this one.
		CannedReportObject obj = new CannedReportObject(resourceBundle.getString("DefaultName"), 0);
        obj.setDBstate(2);
        if(obj != null){
    	CannedReportDlg dlg = new CannedReportDlg(sandbox, obj, false, getItems(), true, false);
    	dlg.show();
    	if(dlg.getFieldData()) {
    		if (dlg.newObjects != null)
            {
              java.util.Iterator it = dlg.newObjects.iterator();
              while (it.hasNext())
              {
                CannedReportObject o = (CannedReportObject) it.next();
                o.setDBstate(2);
                insertItem(o);
              }
            }
            else
            {
              insertItem(obj);
            }
    		loaded = true;
    	}
    }
  }
  }

  public void ensureUniqueName(CannedReportObject cfg)
  {
    // Each clash retries the base name with the next number appended and rescans the whole list:
    // "Report" becomes "Report 1", then "Report 2". Numbers never stack.
    int counter = 1;

    // ensure name is unique by appending a digit
    String name = cfg.getDisplayName(); // base name
    boolean seen;
    do
    {
      seen = false;
      Iterator it = getItems().iterator();
      while (it.hasNext())
      {
        CannedReportObject obj = (CannedReportObject) it.next();
        if (obj != cfg && obj.sameAs(cfg))
        {
          seen = true;
          break;
        }
      }
      if (seen) cfg.setName(name + " " + Integer.toString(counter++));
    } while (seen);
  }

  class CopyListener extends ItemListPanel.ItemListWithSelectionActionListner
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      CannedReportObject selected = (CannedReportObject) getList().getSelectedValue();
      if (selected != null)
      {
        CannedReportObject newItem = (CannedReportObject) selected.clone();
        // Id 0 marks the copy as unsaved, which makes onFinish refresh.
        newItem.setInternalId(0);

        String copyText = resourceBundle.getString("CopySuffix");
        String name = newItem.getDisplayName();
        // remove suffix if it exists
        int index = name.lastIndexOf(copyText);
        if (index != -1)
        {
          if (index + copyText.length() + 1 < name.length())
          {
            if (name.charAt(index + copyText.length()) == ' ')
            {
              int i = index + copyText.length() + 1;
              while (i < name.length() && Character.isDigit(name.charAt(i)))
              {
                i++;
              }
              if (i != name.length())
              {
                index = -1;
              }
            }
            else
            {
              index = -1;
            }
          }
          if (index != -1) name = name.substring(0, index);
        }

        if (newItem.favorite != null)
        {
          try
          {
            // deep copy of the favorite through serialization
            BlobOutputStream bos = BlobOutputStream.create(true);
            bos.writeObject(newItem.favorite);
            BlobInputStream bis = new BlobInputStream(bos.getBytes());
            newItem.favorite = (MasterReport.ExtReportFavorite) bis.readObject();
          }
          catch (Throwable t)
          {
          }
        }
        newItem.setName(name + copyText);
        // reset the localizable string
        newItem.getLocalizableString().reset();
        insertItem(newItem);
        loaded = true;
      }
    }
  }

  class EditListener extends ItemListPanel.ItemListActionListner
  {
    private boolean readOnly;

    public EditListener(boolean readOnly)
    {
      this.readOnly = readOnly;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      CannedReportObject obj = (CannedReportObject) getList().getSelectedValue();
      if (obj != null)
      {
        // Inspect always opens read-only. Edit tries to take the lock and falls back to a
        // read-only view when it cannot. A freshly taken lock clears favorite so it is reloaded by
        // findFavorite.
        boolean setUIReadOnly = readOnly;
        if (!readOnly)
        {
          setUIReadOnly = false;
          if (!obj.isLockedByCurrentUser())
          {
            if (!obj.acquireLock(sandbox, resourceBundle.getString("The_definition_for_static")))
            {
              // view only
              setUIReadOnly = true;
            }
            else
            {
              // reload
              obj.favorite = null;
            }
          }
        }
        if (obj.favorite == null)
        {
          obj.favorite = CannedReportObject.findFavorite(sandbox, obj.getInternalId());
        }

        CannedReportDlg dlg = new CannedReportDlg(sandbox, obj, setUIReadOnly, getItems());
        dlg.show();
        if (dlg.getFieldData() && !setUIReadOnly)
        {
          // An accepted edit removes and reinserts the item to keep the order and unique names;
          // state 2 is kept so new items stay new, others move to state 3, and an item that is not
          // saveable is replaced by a copy.
          getItems().remove(obj);
          if(obj.getDBstate() != 2) {
    		obj.setDBstate(3);
    	  }
          if (!obj.isSaveable()) obj = new CannedReportObject().copyFrom(obj);
          insertItem(obj);
          loaded = true;
		  if (cache == null) cache = new HashMap();
		  CannedReportObject.CFG cfg = new CannedReportObject.CFG(obj);
		  cache.put(cfg, false);
        }
      }
    }

    @Override
    public void applyEnabled(ExtAction action)
    {
      // Needs a selection; inspect is always allowed then, edit only while the panel is not
      // read-only.
      action.setEnabled(getList().getSelectedValue() != null && (readOnly || !isReadOnly()));
    }
  }
}
