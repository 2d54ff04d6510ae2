/*
 * A named non-project time category (vacation, sick time and the like) that carries a
 * resource-bundle key for its hours, an internal id, a code and enabled and visible flags.
 * Instances are built through a chain of constructors that all end in the six-argument one. They
 * are copied with copyFrom or clone and saved by hand through a versioned Externalizable format.
 * Equality and hashing use the name alone, so lookups in collections match by name.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

public class NonProjectItem implements Externalizable, Cloner
{ static public ResourceBundle bundle = ExtResourceBundle.getBundle("setup.NonProjectItem");
  private String name;
  private String hoursKey;
  private long internalId;
  private boolean enabled;
  private boolean visible;
  /**
   * Not written by writeExternal, so a deserialized item keeps the true that the no-arg
   * constructor sets, not this initializer's false.
   */
  public transient boolean active=false;
  private String code;
  
  public static final long serialVersionUID = -17723477555577771L;
  /**
   * Five built-in categories whose name and hours key come from the bundle; each has an empty code
   * and internalId -1.
   */
  public static final NonProjectItem defaultItems[] = new NonProjectItem[]
  {
    new NonProjectItem(bundle.getString("Vacation"),bundle.getString("non_project_vacation_hours")),
    new NonProjectItem(bundle.getString("Holiday"),bundle.getString("non_project_holiday_hours")),
    new NonProjectItem(bundle.getString("Sick"),bundle.getString("non_project_sick_time_hours")),
    new NonProjectItem(bundle.getString("Jury_duty"),bundle.getString("non_project_jury_duty_hours")),
    new NonProjectItem(bundle.getString("Other"),bundle.getString("non_project_other_hours"))
  };
  
  /**
   * Only the code is set; name and hoursKey are both "", so all items built this way are equal
   * under equals.
   */
  public NonProjectItem(String code) {
	  this(code, "", "", true, true, true);
  }
  
  public NonProjectItem(String name, String hoursKey)
  { this(name, hoursKey, true, true);
  }
  
    public NonProjectItem(String name, String hoursKey, boolean active, boolean enabled)
    { this(name,hoursKey,active,enabled,true);
    }

  public NonProjectItem(String name, String hoursKey, boolean active, boolean enabled, boolean visible)
  { this("", name, hoursKey, active, enabled, visible);
  }
  
  public NonProjectItem(String code, String name, String hoursKey, boolean active, boolean enabled, boolean visible) {
	  this.name = name;
	  this.hoursKey = hoursKey;
	  this.active = active;
	  this.enabled = enabled;
	  this.visible = visible;
	  // -1 marks an item that has not yet been given an id.
	  internalId = -1;
	  this.code = code;
  }

  public NonProjectItem(NonProjectItem other)
  { copyFrom(other);
  }
  
  /**
   * Needed by Externalizable, which creates the object this way before calling readExternal; it
   * leaves code "" and active true.
   */
  public NonProjectItem()
  { this("","");
  }

  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
  { // Default externalizing specifies the class's fields
    // (not static, transient, or declared final)
    int version = input.readInt();
    name = (String)input.readObject();
    hoursKey = (String)input.readObject();
    internalId = input.readLong();
    enabled = input.readBoolean();
	// A version 1 stream has no code, so code stays "" from the no-arg constructor.
	if (version >= 1) {
		visible = input.readBoolean();
		if (version >= 2) {
			code = (String)input.readObject();
		}
	} else {
		// A version 0 stream predates these fields, so they get fixed values.
		visible = true;
		code = "";
	}
  }

  public void writeExternal(ObjectOutput output) throws IOException
  { // Default externalizing specifies the class's fields
    // (not static, transient, or declared final)
	int version = 2;
    output.writeInt(version);
    output.writeObject(name);
    output.writeObject(hoursKey);
    output.writeLong(internalId);
    output.writeBoolean(enabled);
	output.writeBoolean(visible);
	output.writeObject(code);
  }

  public String toString()
  { return name;
  }
  
  public String getCode() {
	  return code;
  }
  
  public void setCode(String code) {
	  this.code = code;
  }

  public String getName()
  { return name;
  }
  public void setName(String name)
  { this.name=name;
  }
  public String getHoursKey()
  { return hoursKey;
  }
  public void setHoursKey(String hoursKey)
  { this.hoursKey=hoursKey;
  }
  public boolean isEnabled()
  { return enabled;
  }
  public boolean isVisible() {
	  return visible;
  }
  public void setEnabled(boolean enabled)
  { this.enabled=enabled;
  }
  public void setVisible(boolean visible) {
	this.visible = visible;
  }
  public long getInternalId()
  { return internalId;
  }
  public void setInternalId(long id)
  { internalId=id;
  }
  /**
   * Only the name is compared, and hashCode is derived from the name to match.
   */
  public boolean equals(Object other)
  { if (other instanceof NonProjectItem)
    { NonProjectItem otherItem = (NonProjectItem)other;
      return Util.areEqual(name, otherItem.name);
    }
    return false;
  }
  public int hashCode()
  { return name == null ? 0 : name.hashCode();
  }
  public Object clone()
  { return new NonProjectItem(this);
  }

  public void copyFrom(NonProjectItem other)
  { name = other.name;
	code=other.code;
    hoursKey = other.hoursKey;
    internalId = other.internalId;
    enabled = other.enabled;
	visible = other.visible;
  }
  /**
   * Leaves code and internalId alone, so the target keeps its own identity while taking the other
   * item's settings.
   */
  public void copyBasicFrom(NonProjectItem other)
  { name = other.name;
    hoursKey = other.hoursKey;
    enabled = other.enabled;
	visible = other.visible;
  }
}
