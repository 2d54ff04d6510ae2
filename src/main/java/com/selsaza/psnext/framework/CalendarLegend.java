/*
 * Shows a bold heading followed by three icon labels for working, special-hours and non-working
 * time, all in one row. The constructor loads the icons, lays out and names the labels with bundle
 * texts, then assigns icons and alignment. Any exception there is reported with context rather
 * than thrown, so a failure can leave the panel partly set up.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class CalendarLegend extends JPanel {
   public static final long serialVersionUID = 5146683102318181420L;

   /**
    * Source of the label texts and tooltips bound in layoutComponents.
    */
   public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.CalendarLegend");

   private ExtJLabel legendLabel = new ExtJLabel();
   private ExtJLabel workingLabel = new ExtJLabel();
   private ExtJLabel specialLabel = new ExtJLabel();
   private ExtJLabel nonWorkingLabel = new ExtJLabel();

   /**
    * Public so other code can reuse the same icons; they stay null if loading failed.
    */
   public ImageIcon workingIcon = null;
   public ImageIcon specialIcon = null;
   public ImageIcon nonWorkingIcon = null;

   private ExtGridBagLayout layout = new ExtGridBagLayout();

   /**
    * Class constructor.
    */
   public CalendarLegend() {
      try {
         workingIcon = ImageUtil.loadIcon("worktime.gif");
         specialIcon = ImageUtil.loadIcon("excepttime.gif");
         nonWorkingIcon = ImageUtil.loadIcon("nonworktime.gif");

         // Runs before the icons are set and before the heading is bolded, so the bold derives
         // from the font the heading has after layout.
         layoutComponents();

         workingLabel.setIcon(workingIcon);
         specialLabel.setIcon(specialIcon);
         nonWorkingLabel.setIcon(nonWorkingIcon);

         workingLabel.setHorizontalAlignment(SwingConstants.LEADING);
         specialLabel.setHorizontalAlignment(SwingConstants.LEADING);
         nonWorkingLabel.setHorizontalAlignment(SwingConstants.LEADING);

         // Use a bold font
         legendLabel.setFont(legendLabel.getFont().deriveFont(Font.BOLD));
      }

      catch (Exception e) {
         ErrorProcessing.reportWithContext(e, "Initialization of CalendarLegend failed");
      }
   }

   /*
    * Set up the GUI, including all components on this panel.
    */
   private void layoutComponents() throws Exception {
      this.setLayout(layout);

      legendLabel.setName("labelLegend");
      workingLabel.setName("labelWorking");
      specialLabel.setName("labelSpecail");
      nonWorkingLabel.setName("labelNonWorking");

      legendLabel.bindResourceWithTip(bundle, "Legend", true);

      // Use a 10-point font
      Font f = legendLabel.getFont().deriveFont(10.0f);

      workingLabel.bindResourceWithTip(bundle, "Working", true);
      workingLabel.setFont(f);

      specialLabel.bindResourceWithTip(bundle, "Special_Hours", true);
      specialLabel.setFont(f);

      nonWorkingLabel.bindResourceWithTip(bundle, "Non_working", true);
      nonWorkingLabel.setFont(f);

      // Columns 0 to 3 of row 0, each with weight 1, so extra width is shared evenly; labels are
      // anchored west with 4-pixel insets.
      add(legendLabel, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
      add(workingLabel, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
      add(specialLabel, new GridBagConstraints(2, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
      add(nonWorkingLabel, new GridBagConstraints(3, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
   }
}
