package com.selsaza.psnext.workflow;

import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.MutableExpressionProvider;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.LocalizableProvider;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.List;

/**
 * This class is a single "condition" line in the condition grid of the action properties panel.
 * <p>
 * It defines a filter expression and an optional help message.
 * <p>
 * After a change of the filter, {@link #resolveFilter(FieldSandbox, HashSet)} resolves it against a sandbox.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class WFActionCondition
    implements Externalizable, Cloneable, MutableExpressionProvider, LocalizableProvider{
  
  // Changing this value stops streams written with the old value from being read back.
  public static final long serialVersionUID = -1L;

  // The filter expression
  private FilterField filter = null;

  // An optional help message
  private LocalizableString helpMessage ;   

  /** Constructor */
  public WFActionCondition () {
  }

  /** Copy constructor */
  public WFActionCondition (WFActionCondition r)
  {
    // Filters without a field id are cloned, others are shared
    if ((r.filter != null) && (r.filter.getFieldId() < 0))
      filter = (FilterField) r.filter.clone();
    else
      filter = r.filter;
		helpMessage = new LocalizableString(r.helpMessage) ;
  }

  /**
   * Constructs a condition with a filter and a help message
   * <p>
   * Note : the filter is not validated here!
   *
   * @param filterField Filter
   * @param helpMessage Help message (can be empty)
   */
  public WFActionCondition (FilterField filterField, String helpMessage) {
    // The filter instance is kept as given, not cloned, and is not validated here.
    this.filter      = filterField;
    setHelpMsg(helpMessage);
  }

  // Write order is int, filter, help message; readExternal must read in exactly this order.
  public void writeExternal(ObjectOutput out) throws IOException {
    // Leading int that readExternal reads and discards; both sides must keep writing and reading
    // it.
    out.writeInt(0);
    out.writeObject(filter);
    out.writeObject(helpMessage);
  }
  
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    in.readInt();
    filter = (FilterField)in.readObject();
    // The help message may arrive as a plain String or as a LocalizableString; a String is wrapped
    // through setHelpMsg.
    Object hlp = in.readObject() ;
    if( hlp instanceof String ) {
			setHelpMsg( (String)hlp ) ;
    }
    else {
			helpMessage= (LocalizableString) hlp ;
      }
  }

  public boolean equals(Object obj) {
  	return this == obj ;
  }

  /**
   * Resolves the filter symbols and wellness against the given sandbox.
   * @param sandbox  Sandbox to use for resolving the filter
   * @param refIDs   Set passed on to the filter validation
   * @return         True if resolution is successful, false if filter is not well formed
   */
  public boolean resolveFilter(FieldSandbox sandbox, HashSet refIDs) {
    if(  filter != null ) {
      // Only a resolved filter with a field id replaces the local one; otherwise the local filter
      // is validated in place.
      FilterField f = (FilterField) filter.resolveSelf(sandbox);

      if(  (f != null) && (f.getFieldId() > -1) ) {
          filter = f;
      } else {
          // 131072 is the error flag of the filter
          if(  !filter.validateWith(sandbox, refIDs) ){
              // The flag stays on the filter until a later successful validation clears it.
              filter.addParseFlags(131072);
              return false;
          }

          // Clears the flag left by an earlier failed resolution.
          if( filter.hasFlags(131072) )
              filter.clearFlags(131072);
      }
    }

    // Also true when there is no filter.
    return true;
  }

  /**
   * Tells whether or not this condition's filter refers to a given expression.
   * @param expr  Expression to match
   * @return      True if the filter refers to the provided expression, false otherwise
   */
  public boolean matches(Object expr) {
    return Field.refersTo(filter, expr);
  }
  
  // Helper : returns the filter's name, or its expression text if it has no name
  public String getFilterName() {
    if (filter != null) {
    	// An empty name counts as no name, so the expression text is shown instead.
    	if (filter.getName() != null && filter.getName().length()>0) {
			return filter.getName();
      }else
        return filter.getExpressionText((FieldSandbox)Util.getCurrentSandbox());
    }
    // A condition without a filter has an empty name.
    return "";
  }

  /** @return the help message. */
  public String getHelpMsg() {
   	return helpMessage.getLocalized() ;
  }

  public String getDisplayText() {
   	String helpMsg = getHelpMsg();
    // A non-empty help message takes precedence; otherwise the filter name, which is "" when there
    // is no filter.
    if( helpMsg != null && helpMsg.length() > 0)
      return helpMsg;
    else
      return getFilterName();
  }

  /**
   * Sets a string as the help message
   * 
   * @param hlp Help message string
   */
  public void setHelpMsg(String hlp)
  {
  	// Created on first use; later calls update the same instance.
  	if( helpMessage == null ){
  		helpMessage = new LocalizableString() ;
  	}
   	helpMessage.setValue( hlp ) ;
  }

  /**
   * Evaluates the expression returning true if it is true.
   * <p>
   * Returns true if no filter field defined
   */
   public boolean evaluate(FieldSandbox sandbox, FieldDataProvider fdp) {
     // A condition without a filter always passes.
     boolean result = true;

    if(  filter != null ) {
      // fdp must not be null whenever a filter is set.
      result  = filter.evaluate(sandbox, fdp, fdp.getSummaryIterator());
    }
    return result;
  }
   
   @Override
   public ExpressionField getExpression() {
   	return filter ;
   }

   @Override
   public boolean setExpression(ExpressionField expr) {
   	// expr must be a FilterField or null; null removes the filter, so evaluate then returns true.
   	filter = (FilterField)expr ;
   	return true ;
   }
   
   @Override
   public  void getLocalizableItems( Object theOwner, long theOwnerId, String theKey, List<LocalizableItem> theResult ) {
  	 // Empty messages are not listed; for example, theKey "Cond1" yields the key "Cond1.HelpMsg".
  	 if( (helpMessage != null) && (!helpMessage.isEmpty()) ) {
			 theResult.add(new LocalizableItem(theOwner, theOwnerId, theKey + ".HelpMsg", helpMessage, false)) ;
     }
   }
  
 }
