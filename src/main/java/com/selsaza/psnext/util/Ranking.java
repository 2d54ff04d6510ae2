package com.selsaza.psnext.util;

import com.selsaza.psnext.portfoliocontrol.RankingBlob;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

/**
 * Holds ranking values indexed by user, item and criterion, together with the per-item and criterion averages and the
 * weighted combined value per item computed from them. A value of -1 means unset.
 */
public class Ranking implements Externalizable
{
  public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("util.Ranking");
  public static final long serialVersionUID = 1L;

  private int[] states; // Indexed by user index.
  private int[] prevStates; // Indexed by user index.
  /**
   * Indexed [user][item][criterion]. -1.0 marks an unset entry, and compute() treats any negative
   * entry as unset.
   */
  private double[][][] values;
  private double[][] pairValues; // Average value for (item+criterion).
  private double[] combinedValues; // Weighted values across criterion for each item.
  /**
   * Filled by computeWeights(), which divides each weight by their total, so weights 2, 1, 1
   * become 0.5, 0.25, 0.25.
   */
  private double[] criterionWeightsNormalized;
  private int userCount;
  private int itemCount;
  private int criterionCount;
  private Vector users = new Vector(); // User IDs
  private Vector items = new Vector(); // Item IDs
  private Vector criteria = new Vector(); // Criterion names.
  private HashMap userIndex = new HashMap();
  private HashMap itemIndex = new HashMap();
  private HashMap criterionIndex = new HashMap();
  private Vector criterionWeights = new Vector(); // Criterion weights.
  /**
   * Snapshot taken by rebuildIndexes(). refresh() compares against it to spot weight changes made
   * through putCriterion().
   */
  private Vector savedCriterionWeights = new Vector(); // Saved criterion weights.
  private boolean stale = true; // true if pairValues is stale relative to values and criterionWeights
  private boolean modified = false; // true if any values have been set
  private boolean persisted = false; // true if all values are saved in persistence
  private boolean notifyOnChange = true; // passed to RankingBlob.markChanged() by setValue()
  private boolean combinedSet = false; // true if combinedValues were set, otherwise computed from pairValues
  private boolean notComputed = true; // Set when this ranking hasn't yet cached the combinedValues
  private RankingBlob blob = null; // blob, if any, to update when setValue() is called

  /**
   * Blank constructor for Externalize only
   */
  public Ranking()
  {
    values = null;
  }

  @Override
  public void writeExternal(ObjectOutput out)
      throws IOException
  {
    // Format version 3. Fields must be written in exactly the order readExternal() reads them.
    out.writeInt(3); // version

    out.writeObject(users);
    out.writeObject(items);
    out.writeObject(criteria);
    out.writeObject(criterionWeights);

    for (int i = 0; i < userCount; i++)
    {
      out.writeInt(states[i]);
      out.writeInt(prevStates[i]);
    }

    // Values go out criterion first, then user, then item. readExternal() reads them in the same
    // order.
    for (int k = 0; k < criterionCount; k++)
    {
      for (int i = 0; i < userCount; i++)
      {
        for (int j = 0; j < itemCount; j++)
        {
          out.writeDouble(values[i][j][k]);
        }
      }
    }

    out.writeBoolean(combinedSet);
    for (int i = 0; i < itemCount; i++)
    {
      out.writeDouble(combinedValues[i]);
    }
  }

  @Override
  public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException
  {
    int version = in.readInt();
    users = (Vector) in.readObject();
    items = (Vector) in.readObject();
    criteria = (Vector) in.readObject();
    criterionWeights = (Vector) in.readObject();

    // refresh() sizes the arrays from the lists just read, so it must run before any states or
    // values are read. On a blank-constructed object values is null, so every entry starts at -1.
    refresh();

    // Older streams carry less state. Version 2 has no previous state, and version 1 has only a
    // ranked flag, mapped to state 2 or 1. Earlier streams have no state at all.
    if (version >= 3) 
    {
      for (int row = 0; row < userCount; row++) 
      {
        states[row] = in.readInt();
        prevStates[row] = in.readInt();
      }
    }
    else if (version == 2)
    {
      for (int row = 0; row < userCount; row++) 
      {
        states[row] = in.readInt();
        prevStates[row] = states[row];
      }
    }
    else if (version == 1)
    {
      for (int row = 0; row < userCount; row++)
      {
        boolean ranked = in.readBoolean();
        states[row] = ranked ? 2 : 1; 
        prevStates[row] = states[row];
      }
    }
    else // old version
    {
      for (int row = 0; row < userCount; row++)
      {
        states[row] = 1;
        prevStates[row] = states[row];
      }
    }

    for (int i = 0; i < criterionCount; i++)
    {
      for (int row = 0; row < userCount; row++)
      {
        for (int col = 0; col < itemCount; col++)
        {
          values[row][col][i] = in.readDouble();
        }
      }
    }

    // Combined values are read even when combinedSet is false. compute() then overwrites them from
    // the pair values.
    combinedSet = in.readBoolean();
    for (int i = 0; i < itemCount; i++)
    {
      combinedValues[i] = in.readDouble();
    }

    // Rebuilds pairValues and, unless combinedSet, the combined values, and clears notComputed.
    compute();
  }

  /**
   * Flips back into the unset case.
   */
  public void reset()
  {
    // Clears every per-criterion value to -1 and leaves combined mode, so compute() derives the
    // combined values again.
    resetValues();
    stale = true;
    combinedSet = false;
    compute();
  }

  /**
   * Returns true if no values have been set.
   */
  public boolean isUnset()
  {
    return allValuesUnset() && !combinedSet;
  }

  /**
   * Clears the arrays.
   * <p>
   * The normal calling sequence when filling the object is :
   *
   * <pre>
   *    clear();
   *    addUser();
   *    ...
   *    addItem();
   *    ...
   *    addCriterion(); // (optional)
   *    ...
   *    refresh();
   *    setValue(...); // for each value
   *    compute(); // call when all values have been set
   * </pre>
   */
  public void clear()
  {
    // Only the lists are cleared. The arrays and indexes stay until refresh(), which carries over
    // the values of any user, item or criterion that is added again.
    users.clear();
    items.clear();
    criteria.clear();
    criterionWeights.clear();
  }

  public void addUser(Object user)
  {
    users.addElement(user);
  }

  public Object getUser(int index)
  {
    return users.get(index);
  }

  public void addItem(Object item)
  {
    items.addElement(item);
  }

  public Object getItem(int index)
  {
    return items.get(index);
  }

  public void addCriterion(Object criterion, Double weight)
  {
    criteria.addElement(criterion);
    criterionWeights.addElement(weight);
  }

  public Object getCriterion(int index)
  {
    return criteria.get(index);
  }

  public Double getCriterionWeight(int index)
  {
    return (Double) criterionWeights.get(index);
  }

  public int getUserCount()
  {
    return users.size();
  }

  public int getItemCount()
  {
    return items.size();
  }

  public int getCriterionCount()
  {
    return criteria.size();
  }

  public int getCriteriaCount()
  {
    return getCriterionCount();
  }

  public Vector getItems()
  {
    return items;
  }

  public Vector getCriteria()
  {
    return criteria;
  }

  /**
   * Fills in the indexes for the user, item and criterion lists.
   * <p>
   * Always call this before using the indexOfItem() and indexOfCriterion() methods.
   */
  public void rebuildIndexes()
  {
    userIndex.clear();
    itemIndex.clear();
    criterionIndex.clear();

    for (int i = 0; i < users.size(); i++)
    {
      Object user = users.get(i);
      userIndex.put(user, new Integer(i));
    }
    for (int i = 0; i < items.size(); i++)
    {
      Object item = items.get(i);
      itemIndex.put(item, new Integer(i));
    }
    for (int i = 0; i < criteria.size(); i++)
    {
      Object crit = criteria.get(i);
      criterionIndex.put(crit, new Integer(i));
    }

    // The weight snapshot lets refresh() detect a weight change even when the lists are unchanged.
    savedCriterionWeights.clear();
    savedCriterionWeights.addAll(criterionWeights);
  }

  public int indexOfItem(Object itemID)
  {
    // -1 when the item is absent, or when it was added after the last rebuildIndexes().
    int index = -1;
    Integer inte = (Integer) itemIndex.get(itemID);
    if (inte != null)
    {
      index = inte.intValue();
    }
    return index;
  }

  public int indexOfCriterion(Object criterion)
  {
    int index = -1;
    Integer inte = (Integer) criterionIndex.get(criterion);
    if (inte != null)
    {
      index = inte.intValue();
    }
    return index;
  }

  private void resetValues()
  {
    for (int k = 0; k < criterionCount; k++)
    {
      for (int i = 0; i < userCount; i++)
      {
        for (int j = 0; j < itemCount; j++)
        {
          values[i][j][k] = -1.0;
        }
      }
    }
    // notComputed stays true until compute() runs.
    notComputed = true;
  }

  private boolean allValuesUnset()
  {
    boolean allUnset = true;
    for (int k = 0; k < criterionCount && allUnset; k++)
    {
      for (int i = 0; i < userCount && allUnset; i++)
      {
        for (int j = 0; j < itemCount && allUnset; j++)
        {
          if (values[i][j][k] != -1.0)
          {
            allUnset = false;
          }
        }
      }
    }
    return allUnset;
  }

  /**
   * Resets the combinedValues array to -1 for all items.  Called by refresh().
   */
  private void resetCombined()
  {
    for (int i = 0; i < itemCount; i++)
    {
      combinedValues[i] = -1.0;
    }
  }

  private void computeWeights()
  {
    // With one criterion its stored weight is ignored and it counts fully.
    if (criterionCount == 1)
    {
      criterionWeightsNormalized[0] = 1;
    }
    else
    {
      double total = 0;
      for (int i = 0; i < criterionCount; i++)
      {
        total += ((Double) criterionWeights.get(i)).doubleValue();
      }
      for (int i = 0; i < criterionCount; i++)
      {
        double w = ((Double) criterionWeights.get(i)).doubleValue();
        criterionWeightsNormalized[i] = w / total;
      }
    }
  }

  private boolean isIndexed(Vector list, HashMap map)
  {
    // True only when every list entry still maps to its own position, i.e. the list is unchanged
    // since the last rebuildIndexes(). Duplicate entries collapse in the map, so the sizes differ
    // and this returns false.
    if (list.size() != map.size())
    {
      return false;
    }
    for (int i = 0; i < list.size(); i++)
    {
      Integer index = (Integer) map.get(list.get(i));
      if (index == null || i != index.intValue())
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Maps position i of the current list to the element's position at the last rebuildIndexes(), or
   * -1 if the element is new.
   */
  private int lookupIndex(int i, Vector list, HashMap map)
  {
    int result = -1;
    Integer index = (Integer) map.get(list.get(i));
    if (index != null)
    {
      result = index.intValue();
    }
    return result;
  }

  /**
   * Brings the arrays in line with the user, item and criterion lists.
   * <p>
   * When there are no arrays yet, they are created with the list sizes and every value is set to -1.
   * <p>
   * Otherwise, if the lists or weights changed since the last refresh, the values are carried over to the new
   * positions of their users, items and criteria; new entries are set to -1.
   */
  public void refresh()
  {
    // If there are no criteria, add a default criterion with a weight of 1.
    if (criteria.size() <= 0)
    {
      // Every ranking gets at least one criterion, so the third dimension of values is never zero.
      addCriterion(resourceBundle.getString("Default"), new Double(1.0));
    }

    if (values == null)
    {
      // No arrays yet: create them from the lists.
      rebuildIndexes();
      userCount = users.size();
      itemCount = items.size();
      criterionCount = criteria.size();
      states = new int[userCount]; // i.e. state is zero for new records.
      prevStates = new int[userCount]; // i.e. state is zero for new records.
      values = new double[userCount][itemCount][criterionCount];
      pairValues = new double[itemCount][criterionCount];
      combinedValues = new double[itemCount];
      criterionWeightsNormalized = new double[criterionCount];
      computeWeights();
      resetValues();
      resetCombined();
    }
    else
    {
      // Skip the rebuild if the lists and weights are unchanged.
      boolean userIndexed = isIndexed(users, userIndex);
      boolean itemIndexed = isIndexed(items, itemIndex);
      boolean criterionIndexed = isIndexed(criteria, criterionIndex);

      if (userIndexed && itemIndexed && criterionIndexed)
      {
        // Unchanged lists with a changed weight still go through the rebuild, so the normalized
        // weights are recomputed.
        boolean changed = false;
        for (int i = 0; i < criterionWeights.size(); i++)
        {
          if (!criterionWeights.get(i).equals(savedCriterionWeights.get(i)))
          {
            changed = true;
            break;
          }
        }
        if (!changed)
        {
          // Nothing changed, so the arrays and cached results are kept as they are.
          return;
        }
      }
      // States follow their user to the new position. New users get state 0.
      int[] newStates = new int[users.size()];
      int[] newPrevStates = new int[users.size()];
      for (int i = 0; i < users.size(); i++)
      {
        int found = lookupIndex(i, users, userIndex);
        if (found >= 0)
        {
          newStates[i] = states[found];
          newPrevStates[i] = prevStates[found];
        }
        else
        {
          newStates[i] = 0;
          newPrevStates[i] = 0;
        }
      }
      states = newStates;
      prevStates = newPrevStates;

      // Carry the values over from their previous positions.
      double[][][] newValues = new double[users.size()][items.size()][criteria.size()];
      // Entries whose user, item or criterion is new start at -1. Entries whose element was
      // removed are dropped.
      for (int k = 0; k < criteria.size(); k++)
      {
        for (int i = 0; i < users.size(); i++)
        {
          for (int j = 0; j < items.size(); j++)
          {
            int uindex = lookupIndex(i, users, userIndex);
            int iindex = lookupIndex(j, items, itemIndex);
            int kindex = lookupIndex(k, criteria, criterionIndex);
            if ((uindex >= 0) && (iindex >= 0) && (kindex >= 0))
            {
              newValues[i][j][k] = values[uindex][iindex][kindex];
            }
            else
            {
              newValues[i][j][k] = -1.0;
            }
          }
        }
      }
      values = newValues;

      // Reallocate the pairValues array
      pairValues = new double[items.size()][criteria.size()];

      // Carry combined values over only if they were set directly
      if (combinedSet)
      {
        // Directly set combined values follow their item. Otherwise the new zero-filled array is
        // filled by compute(), since stale is set below.
        double[] newCombinedValues = new double[items.size()];
        for (int i = 0; i < items.size(); i++)
        {
          int iindex = lookupIndex(i, items, itemIndex);
          if (iindex >= 0)
          {
            newCombinedValues[i] = combinedValues[iindex];
          }
          else
          {
            newCombinedValues[i] = -1.0;
          }
        }
        combinedValues = newCombinedValues;
      }
      else
      {
        combinedValues = new double[items.size()];
      }

      criterionWeightsNormalized = new double[criteria.size()];
      // Must come after every lookupIndex() call, because those rely on the old indexes.
      rebuildIndexes();
      userCount = users.size();
      itemCount = items.size();
      criterionCount = criteria.size();
      computeWeights();
      stale = true;
    }
  }

  /**
   * Returns true if this object has at least one user and item record.
   */
  public boolean hasUsersAndItems()
  {
    return getUserCount() > 0 && getItemCount() > 0;
  }

  /**
   * Returns whether this object is flagged as having been modified.
   */
  public boolean isModified()
  {
    return modified;
  }

  /**
   * Sets the modified flag. Setting it also clears the persisted flag.
   */
  public void setModified(boolean modified)
  {
    this.modified = modified;
    if (modified)
    {
      setPersisted(false);
    }
  }

  /** False for a ranking shown for reading only (another user's ranking): its control does not edit it. */
  private transient boolean editable = true;

  public void setEditable(boolean editable)
  {
    this.editable = editable;
  }

  public boolean isEditable()
  {
    return editable;
  }

  /**
   * Returns true if the values in this object are persisted in the database.
   */
  public boolean isPersisted()
  {
    return persisted;
  }

  public void setPersisted(boolean persisted)
  {
    this.persisted = persisted;
  }

  /**
   * Returns true if the combined values were set directly rather than computed from the values.
   */
  public boolean isCombinedSet()
  {
    return combinedSet;
  }

  /**
   * setValue() calls RankingBlob.markChanged(notifyOnChange) whenever a value changes.
   */
  public void setNotifyOnChange(boolean notifyOnChange)
  {
    this.notifyOnChange = notifyOnChange;
  }

  /**
   * Sets the blob that is notified (via markChanged()) when setValue() is called.
   */
  public void setBlob(RankingBlob blob)
  {
    this.blob = blob;
  }

  /**
   * Sets an entry in the values array, or the combined value of item v when k is not below the criterion count.
   * <p>
   * Records an undo step, marks this object modified and notifies the blob, if any.
   */
  public void setValue(int u, int v, int k, double value)
  {
    // The undo snapshot is taken before anything changes, so undo restores the prior values.
    recordUndo();
    if (k < criterionCount)
    {
      // Once combined values are set directly, per-criterion writes are ignored.
      if (!combinedSet)
      {
        values[u][v][k] = value;
      }
    }
    else
    {
      // A k of criterionCount or more addresses the combined value, which exists only for user 0.
      Verify.verify((u == 0), "Voter index not zero in Ranking set combined value case.");
      combinedValues[v] = value;
      if (!combinedSet)
      {
        combinedSet = true;
        // Switching to combined mode discards every per-criterion value.
        resetValues();
      }
    }
    stale = true;
    setModified(true);
    if (blob != null)
    {
      blob.markChanged(notifyOnChange);
    }
  }

  private void setState2(int u, int state)
  {
    states[u] = state;
  }

  private void setPrevState2(int u, int state)
  {
    prevStates[u] = state;
  }

  /**
   * Returns the value for a user, item and criterion, or the combined value of item v when k is not below the
   * criterion count.
   */
  public double getValue(int u, int v, int k)
  {
    // -1 also comes back for a combined value that has not been computed.
    double value = -1.0;

    if (k < criterionCount)
    {
      value = values[u][v][k];
    }
    else
    {
      Verify.verify((u == 0), "Voter index not zero in Ranking get combined value case.");
      // May run compute() first when stale.
      if (isComputed())
      {
        value = combinedValues[v];
      }
    }
    return value;
  }

  public int getState2(int u)
  {
    return states[u];
  }

  public int getPrevState2(int u)
  {
    return prevStates[u];
  }

  /**
   * Returns the cached, computed average value for an item and criterion.
   */
  public double getPairValue(int item, int criterion)
  {
    double value = -1;
    if (isComputed())
    {
      value = pairValues[item][criterion];
    }
    return value;
  }

  /**
   * Returns the cached, computed combined value for an item.
   */
  public double getCombinedValue(int itemIndex)
  {
    double value = -1;
    if (isComputed())
    {
      value = combinedValues[itemIndex];
    }
    return value;
  }

  /**
   * Recomputes if stale and returns true if the computed values are available.
   */
  public boolean isComputed()
  {
    if (stale)
    {
      compute();
    }
    return !notComputed;
  }

  /**
   * Averages the values over the users for each item and criterion, then combines the criteria by weight for each
   * item. Does nothing if the combined values were set directly.
   */
  public boolean compute()
  {
    // Cleared first so that a combinedSet ranking still reports itself computed.
    notComputed = false;
    if (combinedSet)
    {
      return true;
    }
    // Average over the users that have a value.
    for (int j = 0; j < itemCount; j++)
    {
      for (int k = 0; k < criterionCount; k++)
      {
        // Users with a negative value drop out of the average. Example: values 3, -1 and 5 give a
        // total of 8 over 2 users, so 4.
        double quot = userCount;
        double total = 0.0;
        for (int i = 0; i < userCount; i++)
        {
          if (values[i][j][k] < 0)
          {
            quot = quot - 1;
          }
          else
          {
            total += values[i][j][k];
          }
        }
        double pairValue;
        if (quot > 0)
        {
          pairValue = total / quot;
        }
        else
        {
          // No user has a value for this item and criterion.
          pairValue = -1;
        }
        pairValues[j][k] = pairValue;
      }
    }

    // Now average all the criteria for this item.
    for (int j = 0; j < itemCount; j++)
    {
      // Missing criteria are left out and the remaining weights rescaled. Example: normalized
      // weights 0.5 and 0.5 with pair values 4 and -1 give 2 / 0.5 = 4.
      int missingCount = 0;
      double totalWeight = 0.0;
      double combinedValue = 0.0;

      for (int k = 0; k < criterionCount; k++)
      {
        if (pairValues[j][k] < 0)
        {
          missingCount++;
        }
        else
        {
          // Sum up the criteria for the pairs that have values only.
          totalWeight += criterionWeightsNormalized[k];
          combinedValue += (criterionWeightsNormalized[k] * pairValues[j][k]);
        }
      }
      // With no missing criterion the normalized weights already sum to 1, so no division is
      // needed.
      if (missingCount > 0)
      {
        if ((missingCount < criterionCount) && (totalWeight > 0))
        {
          // Divide out by the weights.
          combinedValue /= totalWeight;
        }
        else
        {
          // Nothing to go on so leave value unset.
          combinedValue = -1;
        }
      }
      combinedValues[j] = combinedValue;
    }
    stale = false; // up to date.
    return !notComputed;
  }

  /**
   * Adds one user entry if it's not already in the user ID list.
   *
   * @param userID The user ID to add.
   * @return true if the user ID was added, i.e., it isn't a duplicate. Callers may check here for dubious duplicate
   *         adds.
   */
  public boolean addUserId(long userID)
  {
    // Linear scan. Every entry in users must be a Long or the cast fails.
    for (Long id : (Vector<Long>) users)
    {
      if (userID == id.longValue())
      {
        return false;
      }
    }
    addUser(new Long(userID));
    return true;
  }

  /**
   * Adds one item entry if it's not already in the item ID list.
   *
   * @param itemID The item ID to add.
   * @return true if the item ID was added, i.e., it isn't a duplicate.
   */
  public boolean addItemId(long itemID)
  {
    for (Long id : (Vector<Long>) items)
    {
      if (itemID == id.longValue())
      {
        return false;
      }
    }
    addItem(new Long(itemID));
    return true;
  }

  /**
   * Adds or replaces a criterion entry.
   *
   * @return True if this entry wasn't already in the list, i.e., it's new.
   */
  public boolean putCriterion(String criterionName, Double criterionWeight)
  {
    // Replacing a weight keeps the criterion at its position. refresh() notices the new weight
    // through the saved snapshot.
    for (int i = 0; i < criteria.size(); i++)
    {
      if (criterionName.equals((String) criteria.get(i)))
      {
        criterionWeights.set(i, criterionWeight);
        return false;
      }
    }
    addCriterion(criterionName, criterionWeight);
    return true;
  }

  /**
   * Returns the user ID for a one-user ranking object.
   */
  public long getUserId()
  {
    Verify.verify((userCount == 1), "Call to getUserID() made with other than exactly one user in Ranking object.");

    return ((Long) getUser(0)).longValue();
  }

  /**
   * Returns the user state for a one-user ranking object.
   */
  public int getUserState()
  {
    // A ranking with no users reports state 0 instead of failing the one-user check.
    if (userCount <= 0)
    {
      return 0;
    }

    Verify.verify((userCount == 1), "Call to getState() made with other than exactly one user in Ranking object.");

    return getState2(0);
  }

  /**
   * Returns the user's previous state for a one-user ranking object.
   */
  public int getUserPrevState()
  {
    if (userCount <= 0)
    {
      return 0;
    }

    Verify.verify((userCount == 1), "Call to getPrevState() made with other than exactly one user in Ranking object.");

    return getPrevState2(0);
  }

  /**
   * Returns true if the user state is 2.
   */
  public boolean hasStateTwo()
  {
    return getUserState() == 2;
  }

  /**
   * Sets the user state for a one-user ranking object.  It always maintains the previous state of this user.
   */
  public void setUserState(int state)
  {
    // Setting state 0 on an empty ranking does nothing. Any other state requires exactly one user.
    if ((userCount <= 0) && (state == 0))
    {
      return;
    }

    Verify.verify((userCount == 1), "Call to setState() made with other than exactly one user in Ranking object.");

    // Keep the previous state.
    setUserPrevState(getUserState());
    // getUserState() must be read before setState2() replaces it.
    setState2(0, state);
  }

  /**
   * Sets the user previous state for a one-user ranking object.
   */
  public void setUserPrevState(int prevState)
  {
    if ((userCount <= 0) && (prevState == 0))
    {
      return;
    }

    Verify.verify((userCount == 1), "Call to setPrevState() made with other than exactly one user in Ranking object.");

    setPrevState2(0, prevState);
  }

  // ---- one-user ranking of projects (items) by metrics (criteria), as the portfolio ranking fills it

  /** Starts filling: the lists are cleared; values of users, items and criteria added again are kept by endUpdate(). */
  public void beginUpdate()
  {
    clear();
  }

  /** Ends filling: sizes the arrays to the lists and computes the averages and combined values. */
  public void endUpdate()
  {
    refresh();
    compute();
  }

  public void setUserId(long userId)
  {
    addUserId(userId);
  }

  public void addProject(long projectId)
  {
    addItemId(projectId);
  }

  public void addMetric(String metricName, Double weight)
  {
    putCriterion(metricName, weight);
  }

  /** The project IDs (Long), in item order. */
  public Vector getProjectIds()
  {
    return getItems();
  }

  /** The metric names, in criterion order. */
  public Vector getMetricNames()
  {
    return getCriteria();
  }

  /** The weighted value of the project across the metrics. */
  public double getScaledRank(int projectIndex)
  {
    return getCombinedValue(projectIndex);
  }

  /** The value the user gave the project for the metric. */
  public double getScaledMetricRank(int userIndex, int projectIndex, int metricIndex)
  {
    return getValue(userIndex, projectIndex, metricIndex);
  }

  /** Whether the user has ranked nothing yet. */
  public boolean isUnranked()
  {
    return isUnset();
  }

  public void clearRanks()
  {
    reset();
  }

  public void setRankingState(int state)
  {
    setUserState(state);
  }

  public void setRankingModified(boolean modified)
  {
    setModified(modified);
  }

  /** Whether the user's ranking was changed and not yet saved. */
  public boolean isUserModified()
  {
    return isModified();
  }

  /** Whether the user's ranking is published (state 3). */
  public boolean isPublished()
  {
    return getUserState() == 3;
  }

  /**
   * Gathers the one-user rankings in state 2 into one Ranking object with one user row per ranking.
   */
  public Ranking(LinkedHashMap map)
  {
    // Accumulate users, items and criteria
    for (Map.Entry<Long, Ranking> entry : ((Set<Map.Entry<Long, Ranking>>) map.entrySet()))
    {
      Ranking ranking = entry.getValue();
      // Only one-user rankings in state 2 contribute. Null entries and other states are skipped
      // the same way in both passes, so user rows follow the map's iteration order.
      if ((ranking != null) && ranking.hasStateTwo())
      {
        Verify.verify(ranking.getUserCount() == 1,
            "User ranking object has other than exactly one user when constructing manager ranking object.");

        for (Long item : (Vector<Long>) ranking.getItems())
        {
          // Items and criteria are merged. A criterion present in several rankings keeps the
          // weight of the last one seen.
          addItemId(item.longValue());
        }
        for (int k = 0; k < ranking.getCriterionCount(); k++)
        {
          Object criterionName = ranking.getCriterion(k);
          Double criterionWeight = ranking.getCriterionWeight(k);

          String name = ((String) criterionName);
          Double weight = ((Double) criterionWeight);

          putCriterion(name, weight);
        }
        addUserId(((Long) ranking.getUser(0)).longValue());
      }
    }

    // If there were no users or items, there is nothing to fill in.
    if (!this.hasUsersAndItems())
    {
      // Returns with values still null, so no arrays exist until a later refresh().
      return;
    }

    // Now set up all the values per item per criteria per user.
    refresh();

    int user = 0;
    for (Map.Entry<Long, Ranking> entry : ((Set<Map.Entry<Long, Ranking>>) map.entrySet()))
    {
      Ranking ranking = entry.getValue();
      if ((ranking != null) && ranking.hasStateTwo())
      {
        for (int i = 0; i < itemCount; i++)
        {
          // -1 when this ranking lacks the item. The criterion lookup below behaves the same, and
          // such entries are written as -1.
          int index = ranking.indexOfItem(getItem(i));

          for (int k = 0; k < criterionCount; k++)
          {
            int cindex = ranking.indexOfCriterion(getCriterion(k));

            double value = -1;
            int state = 0;

            if ((index >= 0) && (cindex >= 0))
            {
              value = ranking.getValue(0, index, cindex);
              state = ranking.getState2(0);
              setState2(user, state);
            }
            // Each call records its own undo step and notifies the blob, if any.
            setValue(user, i, k, value);
          }
        }
        user++;
      }
    }
    setModified(true);
  }

  /**
   * Creates a one-user ranking for the given user ID, filled with the pair values of the given ranking.
   */
  public Ranking(long aUserId, Ranking ranking)
  {
    // Add items and criteria.
    for (Object item : ranking.getItems())
    {
      addItem(item);
    }
    for (int k = 0; k < ranking.getCriterionCount(); k++)
    {
      // Same items and criteria in the same order, so indices i and k match those of the source
      // ranking.
      addCriterion(ranking.getCriterion(k), ranking.getCriterionWeight(k));
    }
    int userID = 0;
    addUser(new Long(aUserId));

    refresh();
    // Set values.
    for (int i = 0; i < itemCount; i++)
    {
      for (int k = 0; k < criterionCount; k++)
      {
        // getPairValue() may compute the source ranking. Pairs without a computed value arrive as
        // -1 and stay unset.
        setValue(userID, i, k, ranking.getPairValue(i, k));
      }
    }

    // Mark the state as -1.
    setState2(userID, -1);
    setModified(true);
  }

  public void recordUndo()
  {
    // Undo is recorded only while an undo sequence is active on the active manager.
    if ((ExtUndoManager.getActiveManager() != null)
        && (ExtUndoManager.getActiveManager().isSequenceActive()))
    {
      ExtUndoManager.getActiveManager().addUndo(new UndoSetValue());
    }
  }

  /**
   * Snapshot of values, combined values, states and flags taken before a setValue(). pairValues,
   * the counts and the lists are not captured.
   */
  class UndoSetValue extends ExtUndo
  {
    public double[][][] savedValues;
    public double[] savedCombinedValues;
    public int[] savedStates;
    public int[] savedPrevStates;
    public boolean savedCombinedSet;
    public boolean savedStale;
    public boolean savedModified;

    public UndoSetValue()
    {
      super("Ranking setValue");
      // Copied element by element, so later writes to the live arrays leave the snapshot
      // unchanged.
      savedValues = new double[userCountOf(Ranking.this)][itemCountOf(Ranking.this)][criterionCountOf(Ranking.this)];
      savedCombinedValues = new double[itemCountOf(Ranking.this)];
      savedStates = new int[userCountOf(Ranking.this)];
      savedPrevStates = new int[userCountOf(Ranking.this)];
      for (int k = 0; k < criterionCountOf(Ranking.this); k++)
      {
        for (int i = 0; i < userCountOf(Ranking.this); i++)
        {
          for (int j = 0; j < itemCountOf(Ranking.this); j++)
          {
            savedValues[i][j][k] = valuesOf(Ranking.this)[i][j][k];
          }
        }
      }
      for (int i = 0; i < itemCountOf(Ranking.this); i++)
      {
        savedCombinedValues[i] = combinedValuesOf(Ranking.this)[i];
      }
      for (int i = 0; i < userCountOf(Ranking.this); i++)
      {
        savedStates[i] = statesOf(Ranking.this)[i];
        savedPrevStates[i] = prevStatesOf(Ranking.this)[i];
      }
      savedCombinedSet = isCombinedSetOf(Ranking.this);
      savedStale = isStaleOf(Ranking.this);
      savedModified = isModifiedOf(Ranking.this);
    }

    /**
     * Swaps instead of copying, so the same object always holds the state to return to for the
     * next undo or redo.
     */
    private void swapWithRanking()
    {
      double[][][] aSavedValues = valuesOf(Ranking.this);
      setValuesOf(Ranking.this, this.savedValues);
      this.savedValues = aSavedValues;

      double[] aSavedCombinedValues = combinedValuesOf(Ranking.this);
      setCombinedValuesOf(Ranking.this, this.savedCombinedValues);
      this.savedCombinedValues = aSavedCombinedValues;

      int[] aSavedStates = statesOf(Ranking.this);
      setStatesOf(Ranking.this, this.savedStates);
      this.savedStates = aSavedStates;

      int[] aSavedPrevStates = prevStatesOf(Ranking.this);
      setPrevStatesOf(Ranking.this, this.savedPrevStates);
      this.savedPrevStates = aSavedPrevStates;

      boolean aSavedCombinedSet = isCombinedSetOf(Ranking.this);
      setCombinedSetOf(Ranking.this, this.savedCombinedSet);
      this.savedCombinedSet = aSavedCombinedSet;

      boolean aSavedStale = isStaleOf(Ranking.this);
      setStaleOf(Ranking.this, true);
      this.savedStale = aSavedStale;

      boolean aSavedModified = isModifiedOf(Ranking.this);
      setModifiedOf(Ranking.this, this.savedModified);
      this.savedModified = aSavedModified;
    }

    @Override
    public void undo()
    {
      super.undo();
      swapWithRanking();
    }

    @Override
    public void redo()
    {
      super.redo();
      swapWithRanking();
    }

  }

  /**
   * These static accessors let the inner undo class read and replace private state.
   */
  public static int userCountOf(Ranking ranking)
  {
    return ranking.userCount;
  }

  public static int itemCountOf(Ranking ranking)
  {
    return ranking.itemCount;
  }

  public static int criterionCountOf(Ranking ranking)
  {
    return ranking.criterionCount;
  }

  public static double[][][] valuesOf(Ranking ranking)
  {
    return ranking.values;
  }

  public static double[] combinedValuesOf(Ranking ranking)
  {
    return ranking.combinedValues;
  }

  public static int[] statesOf(Ranking ranking)
  {
    return ranking.states;
  }

  public static int[] prevStatesOf(Ranking ranking)
  {
    return ranking.prevStates;
  }

  public static boolean isCombinedSetOf(Ranking ranking)
  {
    return ranking.combinedSet;
  }

  public static boolean isStaleOf(Ranking ranking)
  {
    return ranking.stale;
  }

  public static boolean isModifiedOf(Ranking ranking)
  {
    return ranking.modified;
  }

  public static double[][][] setValuesOf(Ranking ranking, double[][][] value)
  {
    return ranking.values = value;
  }

  public static double[] setCombinedValuesOf(Ranking ranking, double[] value)
  {
    return ranking.combinedValues = value;
  }

  public static int[] setStatesOf(Ranking ranking, int[] value)
  {
    return ranking.states = value;
  }

  public static int[] setPrevStatesOf(Ranking ranking, int[] value)
  {
    return ranking.prevStates = value;
  }

  public static boolean setCombinedSetOf(Ranking ranking, boolean value)
  {
    return ranking.combinedSet = value;
  }

  public static boolean setStaleOf(Ranking ranking, boolean value)
  {
    return ranking.stale = value;
  }

  public static boolean setModifiedOf(Ranking ranking, boolean value)
  {
    return ranking.modified = value;
  }

}
