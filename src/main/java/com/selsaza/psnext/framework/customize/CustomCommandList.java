package com.selsaza.psnext.framework.customize;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.setup.UICommandPlugin;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.ProgressDialog;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * A named list of custom command events and external commands.
 */
public class CustomCommandList extends NamedItemList implements Externalizable, ItemReferencer
{
  /**
   * Specify the version of the serialized list of this class.
   */
  public final static long serialVersionUID = 1;
  /**
   * Custom Commands Criteria
   */
  private CustomCommandCriteria customCommandCriteria = new CustomCommandCriteria();
  /**
   * External Commands Criteria
   */
  private ExternalCommandCriteria externalCommandCriteria = new ExternalCommandCriteria();
  private EnabledCustomCommandCriteria enabledCustomCommandCriteria =
          new EnabledCustomCommandCriteria();
  private UICommandCriteria uiCommandCriteria = new UICommandCriteria();
  /**
   * Identifies the source of this command list.
   */
  private long sourceId;
  /**
   * Counts of enabled and disabled unreachable events found by the last jar check.
   */
  private int enabledCount;
  private int disabledCount;
  // Scan for external or other command types
  private transient boolean externalFound = false;
  private transient boolean otherFound = false;

  /**
   * Class constructor.
   */
  public CustomCommandList()
  {
  }

  /**
   * Class constructor.
   *
   * @param name the name of the list.
   */
  public CustomCommandList(String name)
  {
    setName4(name);
  }

  /**
   * Called to persist the contents of this object.
   */
  @Override
  public void writeExternal(ObjectOutput objout)
      throws IOException
  {
    // Writes format version 1 before the source id; readExternal depends on this order.
    objout.writeInt(1);
    objout.writeLong(sourceId);
    super.writeExternal(objout);
  }

  /**
   * Called to read/restore the contents of this object.
   */
  @Override
  public void readExternal(ObjectInput objin)
      throws IOException, ClassNotFoundException
  {
    // The source id is only present from version 1 on.
    if (objin.readInt() > 0)
      sourceId = objin.readLong();
    super.readExternal(objin);
  }

  /**
   * Assigns a new internal id to every command that has none yet.
   */
  public void assignInternalIds()
  {
    ExtIterator geom = itemIterator();
    geom.toFirst();
    while (geom.hasNext())
    {
      UICommandInfo ci = (UICommandInfo) geom.next();
      // Only ids below zero are taken as unassigned; commands that already have an id keep it.
      if (ci.getInternalId() < 0)
        ci.setInternalId(Client.nextInternalId());
    }
  }

  /**
   * Removes the commands that are not available for the given sandbox.
   *
   * @param sandbox Used to determine the application and user info
   * @return always true
   */
  public boolean removeUnavailable(Sandbox sandbox)
  {
    ExtIterator deletions = itemIterator();
    deletions.toFirst();
    while (deletions.hasNext())
    {
      UICommandInfo ci = (UICommandInfo) deletions.next();
      if (!ci.isVisible(sandbox))
        deletions.remove();
    }
    return true;
  }

  /* (non-Javadoc)
   * @see com.selsaza.psnext.util.ItemReferencer#referencesItem(java.lang.Object)
   */
  @Override
  public boolean referencesItem(Object o)
  {
    // Iterate this list looking for first match.
    for (UICommandInfo uiCommandInfo : (Iterable<UICommandInfo>) this)
    {
      if (uiCommandInfo.referencesItem(o))
        return true;
    }
    return false;
  }

  /**
   * Finds a command by its internal id.
   *
   * @param internalId value to search for
   * @return the command info object being searched.
   */
  public UICommandInfo findByInternalId(long internalId)
  {
    ExtIterator geom = extIterator();
    geom.toFirst();
    while (geom.hasNext())
    {
      // The loop reads current() and advances only on a miss, so the first match is returned; null
      // means no match.
      UICommandInfo ci = (UICommandInfo) geom.current();
      if (ci.getInternalId() == internalId)
        return ci;
      else
        geom.next();
    }
    return null;
  }

  /**
   * Utility method used to find commands by name.
   *
   * @param commandName
   * @return the command found.
   */
  public UICommandInfo findByName(String commandName)
  {
    ExtIterator geom = extIterator();
    geom.toFirst();
    while (geom.hasNext())
    {
      UICommandInfo ci = (UICommandInfo) geom.current();
      // Names are compared with case intact, and a command whose name is null throws here.
      if (ci.getName().equals(commandName))
        return ci;
      else
        geom.next();
    }
    return null;
  }

  /** The other command of that name (not notThisOne): all items of the list are commands. */
  @Override
  public UICommandInfo findByName(String name, NamedItem notThisOne)
  {
    return (UICommandInfo) super.findByName(name, notThisOne);
  }

  /**
   * Tests the scope id against the current event bindings, ignoring the given source.
   *
   * @param scopeId the id to search for
   * @param theSource the item to ignore
   * @return the command event info found with this id
   */
  public CustomCommandEventInfo findDuplicateEvent(long scopeId
      , NamedItem theSource)
  {
    ExtIterator geom = iterateCustomCommands();
    geom.toFirst();
    while (geom.hasNext())
    {
      CustomCommandEventInfo evi = (CustomCommandEventInfo) geom.current();
      // A scope id equal to NO_COMMAND is never counted as a duplicate, and the given source is
      // skipped so an item does not match itself.
      if (evi != theSource
          && evi.getScopeId() != ClientCommands.NO_COMMAND.longValue()
          && evi.getScopeId() == scopeId)
        return evi;
      else
        geom.next();
    }
    return null;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    return UICommandPlugin.bundle.getString("CustomPanelName");
  }

  /* (non-Javadoc)
   * @see com.selsaza.psnext.util.NamedItemList#assign(com.selsaza.psnext.util.NamedItemList, boolean)
   */
  @Override
  public void assign(NamedItemList source, boolean uniqueify)
  {
    super.assign(source, uniqueify);
    // The source id is copied only when the source is also a CustomCommandList.
    if (source instanceof CustomCommandList)
      setSourceId(((CustomCommandList) source).getSourceId());
  }

  /**
   * @return Returns the sourceId.
   */
  public long getSourceId()
  {
    return sourceId;
  }

  /**
   * @param sourceId The sourceId.
   */
  public void setSourceId(long sourceId)
  {
    this.sourceId = sourceId;
  }

  /**
   * Checks the jar access of every custom command event and counts
   * the unreachable ones by their enabled state.
   * Show progress since this can be long.
   *
   * @return true if at least one proxy jar is found
   */
  public boolean verifyJars()
  {
    // Counters are reset first so each check counts only this run.
    enabledCount = 0;
    disabledCount = 0;

    ProgressDialog dialog = new ProgressDialog(Client.getMainFrame());
    WorkerThreadManager task = new WorkerThreadManager(2000, dialog, null, null)
    {
      @Override
      public Object doWork(WorkerThreadManager worker)
      {
        ProgressDialog dlg = (ProgressDialog) worker.getFirstParam();
        // A range of -1, -1 is passed because the number of steps is not known in advance.
        dlg.setProgress(-1, -1);

        URL proxyTarget = Util.getConnection().getProxyUrl();
        // Keep track of every unique entry in the list.
        // Do not bother to verify against a url that has already
        // verified and the access property is already set.
        // Note that it is possible for the same event to be duplicated on different
        // custom commands.
        Map catalog = new HashMap();
        boolean any = false;
        ExtIterator geom = CustomCommandList.this.iterateCustomCommands();
        // Only the message call checks dlg for null; setNote below calls it directly.
        if (dlg != null)
          dlg.setMessage(CustomCommandPanel.resources.getString("verifyJarFiles"));
        while (geom.hasNext())
        {
          CustomCommandEventInfo evi =
                  (CustomCommandEventInfo) geom.next();
          String url = evi.getResolvedJarUrl();
          dlg.setSubtitle(url);

          // get any existing event in the catalog
          // to avoid repeating ourselves.
          CustomCommandEventInfo existing =
                  (CustomCommandEventInfo) catalog.get(url);
          // Each url is checked against the jar only once; later events with the same url reuse
          // the first result.
          if (existing == null)
          {
            if (evi.verifyJarAccess(proxyTarget))
            {
              any = true;
              if (evi.isUnreachable())
              {
                if (evi.isDisabled())
                  incrementDisabledCount(CustomCommandList.this);
                else
                  incrementEnabledCount(CustomCommandList.this);
              }
            }
            // The url is stored whether the check passed or not, so a failed check is not repeated
            // for the same url.
            catalog.put(url, evi);
          }
          else if (existing.isUnreachable())
          {
            // Reuse the disabled state of the entry already checked.
            evi.updateDisabled(existing.isDisabled());
            if (existing.isDisabled())
              incrementDisabledCount(CustomCommandList.this);
            else incrementEnabledCount(CustomCommandList.this);
          }
        }
        return new Boolean(any);
      }
    };

    task.executeWithUi(true, dialog);
    // The result is read after execute; a null result would fail on unboxing.
    return ((Boolean) task.getResult()).booleanValue();
  }

  /**
   * @return true if there are external commands found in the last scan.
   */
  public boolean hasExternal()
  {
    return externalFound;
  }

  /**
   * @return true if there are other commands found in the last scan.
   */
  public boolean hasOther()
  {
    return otherFound;
  }

  /**
   * @return true if thereare any commands found in the last scan.
   */
  public boolean hasAny()
  {
    return externalFound || otherFound;
  }

  /**
   * Used to determine if any of the current commands in the list
   * correspond to those found in the proxy jar file.
   *
   * @param proxyTarget
   * @return true if any matching command was found.
   */
  public boolean scanUrl(URL proxyTarget)
  {
    // Flags are transient and reset on each scan, so they describe only the last scan and are lost
    // on serialization.
    externalFound = false;
    otherFound = false;

    ExtIterator geom = iterateCustomCommands();
    while (geom.hasNext())
    {
      CustomCommandEventInfo evi =
              (CustomCommandEventInfo) geom.next();
      if (evi.verifyJarAccess(proxyTarget))
      {
        // Unreachable events set externalFound; all other verified events set otherFound.
        if (evi.isUnreachable())
          externalFound = true;
        else otherFound = true;
      }
    }
    return hasAny();
  }

  /**
   * @return true if at least one disabled entry found.
   */
  public boolean hasDisabledEntries()
  {
    ExtIterator geom = iterateCustomCommands();
    while (geom.hasNext())
    {
      CustomCommandEventInfo evi =
              (CustomCommandEventInfo) geom.next();
      if (evi.isDisabled())
        return true;
    }
    return false;
  }

  /**
   * @return Returns the enabledCount.
   */
  public int getEnabledCount()
  {
    return enabledCount;
  }

  /**
   * @return Returns the disabledCount.
   */
  public int getDisabledCount()
  {
    return disabledCount;
  }

  /**
   * Returns an iterator on the current list of custom commands.
   */
  public ExtIterator iterateCustomCommands()
  {
    ExtIterator iter = new CriteriaExtIterator(itemIterator(), customCommandCriteria);
    iter.toFirst();
    return iter;
  }

  /**
   * Returns an iterator on the current list of external commands.
   */
  public ExtIterator iterateExternalCommands()
  {
    ExtIterator iter = new CriteriaExtIterator(itemIterator(), externalCommandCriteria);
    iter.toFirst();
    return iter;
  }

  /**
   * Method iterates over commands by type.
   *
   * @param type 0 for custom commands, otherwise external
   * @return the iterator parameter according to the type of command
   */
  public ExtIterator iterateByType(int type)
  {
    // Any type other than 0, negative values included, selects external commands.
    return (type == 0) ? iterateCustomCommands() : iterateExternalCommands();
  }

  /**
   * Returns an iterator on the current list of enabled commands.
   */
  public ExtIterator iterateEnabledCommands()
  {
    ExtIterator iter = new CriteriaExtIterator(itemIterator(), enabledCustomCommandCriteria);
    iter.toFirst();
    return iter;
  }

  /**
   * Returns an iterator on the current list of custom and external commands.
   */
  public ExtIterator iterateUICommands()
  {
    ExtIterator iter = new CriteriaExtIterator(itemIterator(), uiCommandCriteria);
    iter.toFirst();
    return iter;
  }

  /**
   * Accessor to increment the disabled count of a list.
   *
   * @param instance the list that is incremented
   * @return the count before the increment
   */
  public static int incrementDisabledCount(CustomCommandList instance)
  {
    // Post-increment returns the count before the increment.
    return instance.disabledCount++;
  }

  /**
   * Accessor to increment the enabled count of a list.
   *
   * @param instance the list that is incremented
   * @return the count before the increment
   */
  public static int incrementEnabledCount(CustomCommandList instance)
  {
    return instance.enabledCount++;
  }

  class CustomCommandCriteria implements Criteria
  {
    public CustomCommandCriteria()
    {
    }

    @Override
    public boolean accepts(Object arg)
    {
      // These criteria select by runtime type only; clone returns a new instance because the
      // criteria hold no state.
      return arg instanceof CustomCommandEventInfo;
    }

    @Override
    public Object clone()
    {
      return new CustomCommandCriteria();
    }
  }

  class EnabledCustomCommandCriteria implements Criteria
  {
    public EnabledCustomCommandCriteria()
    {
    }

    @Override
    public boolean accepts(Object arg)
    {
      // Enabled means a custom command event that is not disabled; external commands are never
      // included.
      return arg instanceof CustomCommandEventInfo && !((CustomCommandEventInfo) arg).isDisabled();
    }

    @Override
    public Object clone()
    {
      return new EnabledCustomCommandCriteria();
    }
  }

  class ExternalCommandCriteria implements Criteria
  {
    public ExternalCommandCriteria()
    {
    }

    @Override
    public boolean accepts(Object arg)
    {
      return arg instanceof ExternalCommandInfo;
    }

    @Override
    public Object clone()
    {
      return new ExternalCommandCriteria();
    }
  }

  class UICommandCriteria implements Criteria
  {
    public UICommandCriteria()
    {
    }

    @Override
    public boolean accepts(Object arg)
    {
      return arg instanceof CustomCommandEventInfo || arg instanceof ExternalCommandInfo;

    }

    @Override
    public Object clone()
    {
      return new UICommandCriteria();
    }
  }
}
