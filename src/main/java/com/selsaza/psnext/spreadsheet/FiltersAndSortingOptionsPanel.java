/*
 * Builds a panel that combines an optional field-sort control with a filter control and caption
 * for each view-preference filter provider. Every constructor leads to the five-argument one,
 * which creates the controls and then lays them out. Filter rows go into a grid-bag panel placed
 * at the top, and the sort control fills the center.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.framework.FilterControl;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ViewPrefFilterListProvider;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Outliner;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class FiltersAndSortingOptionsPanel extends JPanel implements ActionListener{
   public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.FilterControl");
   private GridSortControl sortControl = null;
   private ArrayList labels = new ArrayList();
   private ArrayList filterControls = new ArrayList();
   private int filterCount = 0;
   private BorderLayout borderLayout = new BorderLayout();
   private ExtGridBagLayout gridLayout = new ExtGridBagLayout();
   private JPanel filterPanel = new JPanel();

   public FiltersAndSortingOptionsPanel( Sandbox sand, FieldSortListProvider fieldsSortDesc, ViewPrefFilterListProvider prefsFilter)
   {
      // Each single provider is wrapped in a one-element array; a null sort provider becomes a
      // null array and so produces no sort control.
      this (sand, fieldsSortDesc == null? null:new FieldSortListProvider[]{fieldsSortDesc},
	    new ViewPrefFilterListProvider[]{prefsFilter});
   }

   public FiltersAndSortingOptionsPanel( Sandbox sand, FieldSortListProvider[] inpFields, ViewPrefFilterListProvider[] prefFilters)
   {
      // Uses no outliner and sets inHierarchy to false.
      this (sand, inpFields, prefFilters, null, false);
   }

   public FiltersAndSortingOptionsPanel (Sandbox sand, FieldSortListProvider[] fieldsSortDesc, ViewPrefFilterListProvider[] prefsFilter, Outliner outliner, boolean inHierarchy)
   {
      if(fieldsSortDesc != null)
        sortControl = new GridSortControl(sand, fieldsSortDesc, outliner, inHierarchy);

      if(prefsFilter != null)
      {
	 for(int i=0; i<prefsFilter.length; i++)
	 {
	    FilterControl filterControl = new FilterControl(
	       prefsFilter[i].createFieldListProvider(sand),
	       prefsFilter[i].getFilterList(),
	       prefsFilter[i].getOptions().getFilters(),
	       "");

	   filterControls.add(filterControl);

	   //  --- add a label to describe each
	   filterControl.setNotificationsEnabled(false);
	   ExtJLabel label = new ExtJLabel();
	   // The caption fills the bundle pattern with the provider's getName2 value, and the control
	   // is named by its index, e.g. labelPrefFilter0.
	   label.setFormattedText(bundle, "Additional_0_filters", new Object[]{prefsFilter[i].getName2()});
	   label.setName("labelPrefFilter" + i);
	   label.setHorizontalAlignment(SwingConstants.LEFT);
	   label.setHorizontalTextPosition(SwingConstants.LEFT);
	   label.setLabelFor(filterControl);

	   labels.add(label);
	   filterCount++;
	 }
      }
      if (filterCount > 1)
      {
      }

      layoutComponents();
   }

   public void layoutComponents()
   {
      this.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
      this.setLayout(borderLayout);

      filterPanel.setLayout( gridLayout);

      // Both filter branches produce the same layout: caption in column 0 with 12 pixels of extra
      // width, control in column 1 taking the horizontal weight, one grid row per filter.
      if (filterCount > 1)
      {
	 for(int i=0; i<filterCount; i++)
	 {
	    filterPanel.add( (ExtJLabel)labels.get(i),
	       new GridBagConstraints(0,i,1,1,0,0,
	       GridBagConstraints.WEST,
	       GridBagConstraints.NONE,
	       new Insets(6, 6, 6, 6), 12, 0));

	    filterPanel.add( (FilterControl)filterControls.get(i),
	       new GridBagConstraints(1,i,1,1,1,0,
	       GridBagConstraints.WEST,
	       GridBagConstraints.NONE,
	       new Insets(6, 6, 6, 6), 0, 0));

	   // Adding filterPanel again on each pass still leaves it once in NORTH, because Swing
	   // removes a component from its container before adding it back.
	   this.add(filterPanel, BorderLayout.NORTH);
	 }

	 if (sortControl != null)
	 {
           this.add(sortControl, BorderLayout.CENTER);
	 }
      }
      else if (filterCount > 0)
      {
	 filterPanel.add( (ExtJLabel)labels.get(0),
	     new GridBagConstraints(0,0,1,1,0,0,
	     GridBagConstraints.WEST,
	     GridBagConstraints.NONE,
	     new Insets(6, 6, 6, 6), 12, 0));

	 filterPanel.add( (FilterControl)filterControls.get(0),
	    new GridBagConstraints(1,0,1,1,1,0,
	    GridBagConstraints.WEST,
	    GridBagConstraints.NONE,
	    new Insets(6, 6, 6, 6), 0, 0));

	 this.add(filterPanel, BorderLayout.NORTH);

	 if (sortControl != null)
         {
            this.add(sortControl, BorderLayout.CENTER);
         }
      }
      else if (sortControl != null)
      {
        this.add(sortControl, BorderLayout.CENTER);
      }
   }

  class GridSortControl extends SortByFieldsControl
  {
    public GridSortControl(Sandbox sand, FieldSortListProvider[] fieldSortProviders, Outliner outliner, boolean isInOutliner)
    {
      super(sand, fieldSortProviders, outliner, isInOutliner);
    }

    /**
     * Returns a fixed title string; updateState does nothing, so this control never refreshes
     * itself.
     */
    public String getTitle()
    {
      return "gridSpreadsheetSort";
    }
    public void updateState()
    {
    }
  }

   public void actionPerformed(ActionEvent event)
   {
   }

}
