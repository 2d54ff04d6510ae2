package com.selsaza.psnext.setup;

import com.selsaza.psnext.util.Cloner;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Display flags for the overview; new instances have all four set to true.
 */
public class OverviewConfig implements Externalizable, Cloner
{ public static final long serialVersionUID = 1;
  private boolean showSummary;
  private boolean showDetails;
  private boolean showCharts;
  private boolean showTotals;
  public Object clone()
  { return new OverviewConfig(this);
  }
  public OverviewConfig()
  { showSummary=true;
    showDetails=true;
    showCharts=true;
    showTotals=true;
  }
  public boolean getShowSummary()
  { return showSummary;
  }
  public boolean getShowDetails()
  { return showDetails;
  }
  public boolean getShowCharts()
  { return showCharts;
  }
  public boolean getShowTotals()
  { return showTotals;
  }
  public void setShowSummary(boolean flag)
  { showSummary=flag;
  }
  public void setShowDetails(boolean flag)
  { showDetails=flag;
  }
  public void setShowCharts(boolean flag)
  { showCharts=flag;
  }
  public void setShowTotals(boolean flag)
  { showTotals=flag;
  }
  public OverviewConfig(OverviewConfig other)
  { showSummary=other.showSummary;
    showDetails=other.showDetails;
    showCharts=other.showCharts;
    showTotals=other.showTotals;
  }

  /**
   * The version is read and ignored, because only version 0 has ever been written. If fields are
   * added, this must start checking the version.
   */
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
  { // Default externalizing specifies the class's fields
    // (not static, transient, or declared final)
    input.readInt(); // version
    showSummary= input.readBoolean();
    showDetails= input.readBoolean();
    showCharts= input.readBoolean();
    showTotals= input.readBoolean();
  }
  /**
   * The four flags must be written in the same order that readExternal reads them.
   */
  public void writeExternal(ObjectOutput output) throws IOException
  { // Default externalizing specifies the class's fields
    // (not static, transient, or declared final)
    int version=0;
    output.writeInt(version);
    output.writeBoolean(showSummary);
    output.writeBoolean(showDetails);
    output.writeBoolean(showCharts);
    output.writeBoolean(showTotals);
  }
}
