/*
 * Holds four flags that choose which alert groups are shown: issues, timesheets, managed projects
 * and assignment projects. All four start true, and the copy constructor and clone copy them one
 * for one. The object is saved through Externalizable as a version number followed by the four
 * booleans, in the same order on read and write.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.util.Cloner;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class OverviewConfig implements Externalizable, Cloner
{ public static final long serialVersionUID = 1;
  private boolean showIssueAlerts;
  private boolean showTimesheetAlerts;
  private boolean showManagedProjectAlerts;
  private boolean showAssignmentProjectAlerts;
  public Object clone()
  { return new OverviewConfig(this);
  }
  public OverviewConfig()
  { showIssueAlerts=true;
    showTimesheetAlerts=true;
    showManagedProjectAlerts=true;
    showAssignmentProjectAlerts=true;
  }
  public boolean getShowIssueAlerts()
  { return showIssueAlerts;
  }
  public boolean getShowTimesheetAlerts()
  { return showTimesheetAlerts;
  }
  public boolean getShowManagedProjectAlerts()
  { return showManagedProjectAlerts;
  }
  public boolean getShowAssignmentProjectAlerts()
  { return showAssignmentProjectAlerts;
  }
  public void setShowIssueAlerts(boolean flag)
  { showIssueAlerts=flag;
  }
  public void setShowTimesheetAlerts(boolean flag)
  { showTimesheetAlerts=flag;
  }
  public void setShowManagedProjectAlerts(boolean flag)
  { showManagedProjectAlerts=flag;
  }
  public void setShowAssignmentProjectAlerts(boolean flag)
  { showAssignmentProjectAlerts=flag;
  }
  /**
   * Copies all four flags, so the copy is independent of the source; clone relies on this.
   */
  public OverviewConfig(OverviewConfig other)
  { showIssueAlerts=other.showIssueAlerts;
    showTimesheetAlerts=other.showTimesheetAlerts;
    showManagedProjectAlerts=other.showManagedProjectAlerts;
    showAssignmentProjectAlerts=other.showAssignmentProjectAlerts;
  }

  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
  { // Default externalizing specifies the class's fields
    // (not static, transient, or declared final)
    input.readInt(); // version
    showIssueAlerts= input.readBoolean();
    showTimesheetAlerts= input.readBoolean();
    showManagedProjectAlerts= input.readBoolean();
    showAssignmentProjectAlerts= input.readBoolean();
  }
  public void writeExternal(ObjectOutput output) throws IOException
  { // Default externalizing specifies the class's fields
    // (not static, transient, or declared final)
    int version=0;
    output.writeInt(version);
    output.writeBoolean(showIssueAlerts);
    output.writeBoolean(showTimesheetAlerts);
    output.writeBoolean(showManagedProjectAlerts);
    output.writeBoolean(showAssignmentProjectAlerts);
  }
}
