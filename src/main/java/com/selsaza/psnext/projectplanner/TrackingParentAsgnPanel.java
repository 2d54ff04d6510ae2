/*
 * Edits one flag of an AssignmentDistrView preference through a single check box: the constructor
 * shows the preference's distrVisible value, and applyPreference writes the box's state back.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JPanel;

public class TrackingParentAsgnPanel extends JPanel
{
	public static ResourceBundle bundle = 
		ExtResourceBundle.load("projectplanner.TrackingParentAsgnPanel");

  private AssignmentDistrView.AssignmentDistrViewPreference preference;

  private ExtJCheckBox showVirtualCheck;


  public TrackingParentAsgnPanel(AssignmentDistrView.AssignmentDistrViewPreference pref)
  {
    preference = pref;
    buildUi();
  
    // Must follow buildUi, which creates showVirtualCheck.
    showVirtualCheck.setSelected(pref.distrVisible);
  }

  private void buildUi()
  {
    showVirtualCheck = new ExtJCheckBox(bundle, "ShowVirtAsgns");

    setLayout(new ExtGridBagLayout());

		add(showVirtualCheck, new GridBagConstraints(0,0,1,1,1.0,1.0
			,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
  }


  
  /**
   * Stores the check state into the preference object passed to the constructor and always returns
   * true.
   */
  public boolean applyPreference()
  {
    preference.distrVisible = showVirtualCheck.isSelected();
    
    return true;
  }
}
