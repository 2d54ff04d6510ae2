/*
 * Adapts one item and criterion of a one-user Ranking to Rankable. The value is the item's ID, the
 * label and object are the project looked up by that ID in the sandbox, and the rank is read from
 * and written to user row 0.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.framework.CombinedBasicProject;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.portfoliocontrol.RankingDataMap;

public class RankingItem implements Rankable
{
  private Sandbox sandbox;
  private Ranking ranking;

  // the index number in the ranking object's item, criterion arrays for this rankable entry.
  private int itemIndex;
  private int criterionIndex;

  public RankingItem(Sandbox sandbox, Ranking ranking, int itemIndex, int criterionIndex)
  {
    this.sandbox = sandbox;
    this.ranking = ranking;
    this.itemIndex = itemIndex;
    this.criterionIndex = criterionIndex;

  }

  @Override
  public Object getValue()
  {
    return ranking.getItem(itemIndex);
  }

  @Override
  public String getLabel()
  {
    CombinedBasicProject bp = RankingDataMap.getProject(sandbox, ((Long) this.getValue()));

    return bp != null ? bp.toString() : "";
  }

  /** The project the item stands for. */
  @Override
  public Object getObject()
  {
    return RankingDataMap.getProject(sandbox, ((Long) this.getValue()));
  }

  @Override
  public Integer getRank()
  {
    double value = ranking.getValue(0, itemIndex, criterionIndex);
    Integer rank = null;

    if (value >= 0)
    {
      // Rounds half up to the nearest whole rank, so 2.5 gives 3 and 2.4 gives 2; an unset value
      // (-1) gives null.
      rank = new Integer((int) (value + 0.5));
    }
    return rank;
  }

  @Override
  public void setRank(Integer rank)
  {
    // set null to -1
    double value = -1.0;
    // A null rank is stored as -1, the unset marker.
    if (rank != null)
    {
      value = rank.doubleValue();
    }
    // takes care of the undo work
    ranking.setValue(0, itemIndex, criterionIndex, value);

  }

}
