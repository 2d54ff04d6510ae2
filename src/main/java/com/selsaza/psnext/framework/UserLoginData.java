package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.Cloner;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.Vector;

/**
* User login information provider
*/
public class UserLoginData implements Cloner, Externalizable
{
  public static final long serialVersionUID = 1234567895555522564L;

  /**
   * Holds Strings; copyFrom casts every element to String and fails on anything else.
   */
  private Vector history;                    // history records (newest first)
  private Date startDate;                    // start date
  private Date endDate;                      // end date
  private boolean disabled;                  // disabled flag
  private boolean passwordExpired;           // password expired flag
  private boolean passwordNeverExpires;      // password exempt from expiry

  //---------------------------------------------------------------------------
  /**
  * Constructor
  */
  public UserLoginData()
  {
    history = new Vector();
   	endDate = null;
    disabled = false;
    passwordExpired = false;
    
    // A new object starts now, with no end date, enabled and password not expired.
    setStartDate( new Date());   
  }
  
  //---------------------------------------------------------------------------
  /**
  * Constructor
  * 
  * @param data User login data
  */
  public UserLoginData( UserLoginData data)
  {
    copyFrom( data);
  }
  
  //---------------------------------------------------------------------------
  /**
  * Copies data from another login data object to this object
  * @param data Data to copy from
  */
  public void copyFrom( UserLoginData data)
  {
    // Always a fresh Vector, so the copy never shares the history list with the source.
    history = new Vector();
    // Dates are shared by reference, so mutating a Date through one object affects the other.
    startDate = data.startDate;
    endDate = data.endDate;
    if (data.history != null && data.history.size() > 0)
    {
      // clone the vector
      history = new Vector();
      for (int i = 0; i < data.history.size(); ++i)
      {
        String mSavedHistItem = ( String) data.history.get(i);
        history.add( mSavedHistItem);
      }
    }
    disabled = data.disabled;
    passwordExpired = data.passwordExpired;     
    passwordNeverExpires = data.passwordNeverExpires;
  }
  
  //---------------------------------------------------------------------------
  /**
  * Write object info to output
  *
  * @param output Output to write to
  * @exception IOException Thrown by called methods
  */
  @Override
  public void writeExternal( ObjectOutput output) 
    throws IOException
  {
    // Version 2 added passwordExpired, version 3 passwordNeverExpires; readExternal defaults them
    // to false for older streams.
    int version = 3;
    output.writeInt( version);

    // The history Vector is written as a whole object, so its String entries travel with it.
    output.writeObject(history);  
    output.writeObject(startDate);
    output.writeObject(endDate);
    output.writeBoolean(disabled);
    output.writeBoolean(passwordExpired);
    output.writeBoolean(passwordNeverExpires);
  }
  
  //---------------------------------------------------------------------------
  /**
  * Read object info from input
  *
  * @param input Input to read from
  * @exception IOException Thrown by called methods
  * @exception ClassNotFoundException Thrown by called methods
  */
  @Override
  public void readExternal( ObjectInput input) 
    throws IOException, ClassNotFoundException
  {
    int version = input.readInt();

    // May yield null if a null history was written; getHistory recreates an empty list in that
    // case.
    history = (Vector)(input.readObject());
    startDate = (Date)(input.readObject());
		endDate = (Date)(input.readObject());
    disabled = input.readBoolean();
    // Only streams of version 2 or later carry the passwordExpired flag.
    if (version > 1) 
    	passwordExpired = input.readBoolean();
    else
      passwordExpired = false;
    passwordNeverExpires = version > 2 && input.readBoolean();
  }

  //---------------------------------------------------------------------------
  /**
  * Clone login data
  * 
  * @return Cloned data
  */
  @Override
  public Object clone()
  {
    // Goes through copyFrom, so the clone has its own history list but shares the Date objects.
    return new UserLoginData( this);
  }
  
  //
  // getters/setters
  //
  
  public Vector getHistory()
  {
    // Lazily replaces a null history so callers can always add to the returned list.
    if( history == null)
    {
      history = new Vector();
    }
    return history;
  }

  public Date getStartDate()
  {
    return startDate;
  }

  public void setStartDate( Date date)
  {
    startDate = date;
  }
  
  public Date getEndDate()
  {
    return endDate;
  }

  public void setEndDate( Date date)
  {
    endDate = date;
  }
  
  public boolean isDisabled()
  {
    return disabled;
  }

  public void setDisabled( boolean state)
  {
    disabled = state;
  }

  public boolean isPasswordExpired()
  {
    return passwordExpired;
  }

  public void setPasswordExpired( boolean state)
  {
    passwordExpired = state;
  }

  public boolean isPasswordNeverExpires()
  {
    return passwordNeverExpires;
  }

  public void setPasswordNeverExpires( boolean state)
  {
    passwordNeverExpires = state;
  }

  //---------------------------------------------------------------------------
  /**
  * Add history entry
  * 
  * @param text History text
  */
  public void addHistory( String text)
  {
    // only add the text if the entry is not null/empty      
    if( text != null && text.length() > 0)
    {
      // add by inserting at index 0 (newest to oldest)
      getHistory().add( 0, text);
    }
  }
}
