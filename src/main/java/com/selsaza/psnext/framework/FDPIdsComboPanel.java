/*
 * Shows a combo box of field provider ids, displayed by their descriptions, with an optional label
 * to its left that is tied to the box.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;

import java.awt.BorderLayout;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

public class FDPIdsComboPanel extends JPanel {
	
	
	public ExtJLabel label;
	public ExtJComboBox idCombo;

	 public FDPIdsComboPanel(ResourceBundle bundle, String labelString, int[] givenFDPIds) {
		 super();
		 this.setLayout(new BorderLayout(6,6));
		 Vector fdpIds = new Vector();
		 // The loop index runs over array positions, not field types. Each id is wrapped so that
		 // the combo shows its description while the int stays in fdpId.
		 for (int fieldType = 0; fieldType < givenFDPIds.length; fieldType++)
			 fdpIds.add(new FDPIdObject(givenFDPIds[fieldType]));
         idCombo = new ExtJComboBox(new DefaultComboBoxModel(fdpIds));
        idCombo.setBundle(bundle, "cbFDPIds");
		this.add(idCombo, BorderLayout.CENTER);		    
		
        // Without both a bundle and a label key, no label is made and label stays null.
        if((bundle != null)&&(labelString!=null)){
		    label = new ExtJLabel(bundle,labelString);
		    label.setLabelFor(idCombo);
		    this.add(label, BorderLayout.WEST);
        }	
	}

	class FDPIdObject {
		public int fdpId;
		public FDPIdObject( int fdpId )
		{
			this.fdpId = fdpId;
		}
		public String toString() {
			return FieldSandboxUtilities.describeProviderId(fdpId);
		}
	}

	public ExtJComboBox getIdCombo( )
	{
		return idCombo;
	}
}
