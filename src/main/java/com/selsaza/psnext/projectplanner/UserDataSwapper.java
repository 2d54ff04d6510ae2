/*
 * Keeps a per-field snapshot of user data for one data provider so it can be exchanged with the
 * live values and exchanged back. The constructor selects the field updaters whose target field
 * belongs to the given provider and creates one Pair for each. Each Pair stores a clone of that
 * field's user data for the provider. swap() walks the pairs in list order, so a second call
 * undoes the first. addIfMatched creates a swapper only when at least one updater matches.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.UserData;
import com.selsaza.psnext.fieldengine.UserField;
import com.selsaza.psnext.framework.FieldUpdater;
import com.selsaza.psnext.util.Swapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserDataSwapper implements Swapper
{
  /**
   * Relies on every matching updater's target field being a UserField; the cast throws otherwise.
   * Non-matching updaters are skipped.
   */
  public UserDataSwapper(FieldDataProvider dataProvider, List fieldUpdaters)
  {
    this.dataProvider = dataProvider;

    this.pairs = new ArrayList();

    for (Iterator i = fieldUpdaters.iterator(); i.hasNext();)
    {
      FieldUpdater fu = (FieldUpdater) i.next();
      long fieldDataProviderId = fu.targetField.getDataProviderId();

      if (fieldDataProviderId == dataProvider.getFieldDataProviderId())
      {
        pairs.add(new Pair((UserField) fu.targetField));
      }
    }
  }

  /**
   * Stops at the first match, so at most one swapper is added per call. When nothing matches the
   * list is unchanged. The new swapper scans the full updater list again to build its pairs.
   */
  public static void addIfMatched(ArrayList providers, FieldDataProvider dataProvider, List fieldUpdaters)
  {
    for (Iterator i = fieldUpdaters.iterator(); i.hasNext();)
    {
      FieldUpdater fu = (FieldUpdater) i.next();
      long fieldDataProviderId = fu.targetField.getDataProviderId();

      if (fieldDataProviderId == dataProvider.getFieldDataProviderId())
      {
        providers.add(new UserDataSwapper(dataProvider, fieldUpdaters));
        break;
      }
    }
  }

  @Override
  public void swap()
  {
    for (Iterator i = pairs.iterator(); i.hasNext();)
    {
      Pair pair = (Pair) i.next();
      pair.swap();
    }
  }

  public FieldDataProvider dataProvider;
  public ArrayList pairs;

  /**
   * Inner class so that it can use the enclosing swapper's dataProvider.
   */
  class Pair implements Swapper
  {
    public UserData data;
    public UserField field;

    public Pair(UserField field)
    {
      this.field = field;
      UserData d = field.getUserData(dataProvider);
      // A clone is stored so that later edits to the live data do not change the snapshot. Null
      // stays null.
      this.data = (d != null) ? (UserData) d.clone() : null;
    }

    @Override
    public void swap()
    {
      UserData d = field.getUserData(dataProvider);
      field.setUserData(dataProvider, this.data);
      this.data = d;
    }
  }
}
