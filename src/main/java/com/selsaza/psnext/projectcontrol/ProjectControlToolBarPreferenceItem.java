/*
 * Toolbar preference entry for the project control tab that wraps the planner item's external form
 * with its own int. writeExternal writes 0 and then the superclass fields, while readExternal
 * reads and discards that int before delegating, so the two must change together. clone goes
 * through the copy constructor, and the no-arg constructor yields an invisible entry with an empty
 * name.
 */
package com.selsaza.psnext.projectcontrol;

import com.selsaza.psnext.projectplanner.PlannerToolBarPreferenceItem;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ProjectControlToolBarPreferenceItem extends PlannerToolBarPreferenceItem
{
    public static final long serialVersionUID = 3112347684120169103L;

    public ProjectControlToolBarPreferenceItem()
    {
        this(false, "");
    }
    public ProjectControlToolBarPreferenceItem(boolean visible, String name)
    {
        super(visible, name);
    }
    public ProjectControlToolBarPreferenceItem(ProjectControlToolBarPreferenceItem old)
    {
        super(old);
    }
    @Override
    public Object clone()
    {
        return new ProjectControlToolBarPreferenceItem(this);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeInt(0); // subversion
        super.writeExternal(out);
    }
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        in.readInt(); // subversion
        super.readExternal(in);
    }
}
