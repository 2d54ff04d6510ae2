package com.selsaza.psnext.domainconfig;

import com.borland.jbcl.layout.BoxLayout2;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * The LocalesDialog is a dialog for selecting the languages available on an instance.
 * <p>
 * The dialog displays a check box for each available locale. At least one locale must be selected. When exactly one
 * locale is selected, the user may also choose to force the format country by that language; otherwise the forced
 * country setting is cleared.
 */

public class LocalesDialog
	extends ExtJDialog
   {
   /**
    * resources, reside in this package tree leaf domainconfig/ in language package compatible named LocalesDialog
    */
   public static ResourceBundle resources = ExtResourceBundle.forBaseName("domainconfig.LocalesDialog");

   /**
    * mainPanel
    */
   private JPanel mainPanel = new JPanel();

   /**
    * optionsPanel
    */
   private JPanel optionsPanel = new JPanel();

   /** buttonBar */
   private JPanel buttonBar = new JPanel();

   /**
    * buttonPanel
    */
   private JPanel buttonPanel = new JPanel();

   /** okButton */
   private ExtJButton okButton = new ExtJButton();

   /** cancelButton */
   private ExtJButton cancelButton = new ExtJButton();

   /**
    * flowLayout
    */
   private FlowLayout flowLayout = new FlowLayout();

   /**
    * gridLayout
    */
   private GridLayout gridLayout = new GridLayout();
   /**
    * borderLayout
    */
   private BorderLayout borderLayout = new BorderLayout();
   /**
    * mainBorder
    */
   private Border mainBorder;
   /**
    * boxLayout
    */
   private BoxLayout2 boxLayout = new BoxLayout2();

   /**
    * buttonBorder
    */
   private Border buttonBorder;

   /** localeItems */
   private java.util.List localeItems = new ArrayList();

   /**
    * optionsBorder
    */
   private Border optionsBorder;

   /** forceCountryCheckBox */
   private ExtJCheckBox forceCountryCheckBox = new ExtJCheckBox();

   /**
    * gridBagLayout
    */
   private ExtGridBagLayout gridBagLayout = new ExtGridBagLayout();
   /**
    * domainObject
    */
   private DomainObject domainObject;

   /** languagesPanel */
   private ExtJTitledPanel languagesPanel = new ExtJTitledPanel();

   /**
    * readOnly
    */
   private boolean readOnly = false;

   /**
    * changed
    */
   private boolean changed = false;

   /**
    * result
    */
   private int result; // 1 for OK, 0 for cancel

   /**
    * LocalesDialog constructor
    *
    * @param parent owner frame
    * @param domainObject instance whose language options are edited
    * @param readOnly boolean whether editable ( not at all )
    * @param modal Desired modal behaviour
    */
   public LocalesDialog(Frame parent, DomainObject domainObject, boolean readOnly, boolean modal)
      {
      super(parent, modal);

      this.domainObject = domainObject;
      this.readOnly = readOnly;

      // Construct dialog
      try
         {
         initComponents();
         pack();
         }
      catch (Exception e)
         {
         ErrorProcessing.reportQuietlyWithContext(e, "Initialization error in LocalesDialog");
         }

      // The fixed size overrides the size computed by pack(). It is also applied when
      // initialisation failed.
      setSize(500, 300);
      }

   /**
    * getFieldData
    *
    * @return int 1 for ok, 0 for cancel
    */
   public int getFieldData()
      {
      return result;
      }

   /**
    * isChanged
    *
    * @return boolean
    */
   public boolean isChanged()
      {
      return changed;
      }

   /**
    * initComponents
    */
   public void initComponents()
      throws Exception
      {
      optionsBorder = new TitledBorder(BorderFactory.createEmptyBorder(), "");
      getContentPane().setLayout(boxLayout);
      getContentPane().add(mainPanel, null);

      optionsPanel.setBorder(optionsBorder);
      optionsPanel.setLayout(gridBagLayout);

      // languages panel content and layout
      int localeRow = 0;
      int localeCol = 1;
      languagesPanel.setTitleFromBundle(resources, "Languages_available_");
      languagesPanel.setLayout(gridBagLayout);
      // The three Util locale arrays are indexed in parallel, so they must have the same length
      // and order. Index i of localeItems matches entry i of those arrays.
      for (int i = 0; i < Util.getAvailLocales().length; ++i)
         {
         final String languageCode = Util.getAvailLocales()[i];
         String localeLabel = Util.getResources().getString(Util.getAvailLongLocales()[i]);
         String localeDescription = Util.getResources().getString(Util.getAvailShortLocales()[i]);
         ExtJCheckBox cb = new ExtJCheckBox();
         cb.addActionListener
               (
                  new ActionListener()
               {
               public void actionPerformed(ActionEvent e)
                  {
                  onLocaleToggled(e);
                  }
               }
               );
         cb.setIconTextGap(12);
         // The displayed text keeps the '&' marker. Only the stored label strips the first '&',
         // because the label is substituted into the force-country message.
         cb.setText(localeLabel + " - " + languageCode);
         
         // remove the mnemonic marker from the label
         String longLocale = localeLabel.replaceFirst("&", "");
         
         localeItems.add(new LocaleItem(cb, languageCode, longLocale, localeDescription));
         // Each locale takes its own row, in the same order as localeItems.
         languagesPanel.add(cb, new GridBagConstraints(0, localeRow++, localeCol, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
               GridBagConstraints.HORIZONTAL, new Insets(0, 12, 0, 6), 0, 0));
         }

      // checkbox for country forced by locale, set enabled field and text
      // according to selection, text is set when selection changes
      forceCountryCheckBox.setTextFromBundle(resources, "Force_format_0_1_");
      forceCountryCheckBox.setIconTextGap(12);
      forceCountryCheckBox.setVerticalAlignment(SwingConstants.TOP);
      forceCountryCheckBox.setVerticalTextPosition(SwingConstants.TOP);

      // options panel content and layout
      int maxCol = 3;
      int row = 0;
      int col = 0;
      optionsPanel.add(languagesPanel, new GridBagConstraints(col, row++, maxCol, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      // The checkbox's text is replaced by updateForceCountryLabel. The bundle text only serves as
      // a placeholder before loadSettings runs.
      optionsPanel.add(forceCountryCheckBox, new GridBagConstraints(col, row++, maxCol, 2, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(12, 0, 0, 0), 0, 0));
      optionsPanel.add(new ExtJLabel(), new GridBagConstraints(2, row++, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      okButton.setBundleText(resources, "OK");
      okButton.addActionListener(new ActionListener()
      {
      public void actionPerformed(ActionEvent e)
         {
         onOkAction(e);
         }
      });
      okButton.setToolTipText(resources.getString("Save_Language_options"));

      cancelButton.setBundleText(resources, "Cancel");
      cancelButton.addActionListener(new ActionListener()
      {
      public void actionPerformed(ActionEvent e)
         {
         onCancelAction(e);
         }
      });
      gridLayout.setHgap(5);
      buttonPanel.setLayout(gridLayout);
      buttonPanel.add(okButton, null);
      buttonPanel.add(cancelButton, null);
      flowLayout.setAlignment(FlowLayout.RIGHT);
      flowLayout.setHgap(0);
      flowLayout.setVgap(0);
      buttonBar.add(buttonPanel, null);
      buttonBar.setLayout(flowLayout);

      buttonBorder = BorderFactory.createEmptyBorder();
      buttonBar.setBorder(buttonBorder);

      mainBorder = BorderFactory.createEmptyBorder(12, 12, 12, 12);
      mainPanel.setBorder(mainBorder);
      borderLayout.setVgap(8);
      mainPanel.setLayout(borderLayout);
      mainPanel.add(optionsPanel, BorderLayout.CENTER);
      mainPanel.add(buttonBar, BorderLayout.SOUTH);
      getRootPane().setDefaultButton(okButton);

      // Settings are loaded after all check boxes exist, because loadSettings and
      // updateForceCountryLabel index into localeItems.
      loadSettings();

      if (readOnly)
         {
         setEditable(false);
         }
      } /*
         * end initComponents
         */

   /**
    * loadSettings
    *  <br/> Sets the title and fills the controls from the domain object.
    */
   public void loadSettings()
      {
      setFormattedTitle(resources, "Language_Options_0", new Object[] { (String) domainObject.get("ServletURL") });

      InstanceList domainLanguages = domainObject.getLanguagesList();

      for (int i = 0; i < localeItems.size(); ++i)
         {
         LocaleItem item = (LocaleItem) localeItems.get(i);
         // A locale is checked only if its code is in the domain's language list. Codes in the
         // domain that are not available here are silently dropped when OK is pressed.
         item.checkBox.setSelected(domainLanguages.contains(item.code));
         }

      // The flag is restored even when several locales are selected, but the checkbox stays hidden
      // in that case.
      forceCountryCheckBox.setSelected(domainObject.getForceCountryByLanguage());

      updateForceCountryLabel();
      }

   /**
    * updateForceCountryLabel sets the force country checkbox text for the selected locale and shows it when exactly
    * one locale is selected; otherwise the checkbox is hidden
    */
   public void updateForceCountryLabel()
      {
      int selectedIndex = findSingleSelectedIndex();
      if (selectedIndex != - 1)
         {
         LocaleItem item = (LocaleItem) localeItems.get(selectedIndex);
         forceCountryCheckBox
               .setText(MessageFormat.format(resources.getString("Force_format_0_1_"), item.label, item.description));
         forceCountryCheckBox.setVisible(true);
         }
      else
         {
         forceCountryCheckBox.setVisible(false);
         }
      }

   /**
    * setEditable sets condition for this dialog, setting the enabled property of the locale check boxes
    * and OK button appropriately for normal and readonly
    */
   public void setEditable(boolean editable)
      {
      forceCountryCheckBox.setEnabled(editable);

      for (int i = 0; i < localeItems.size(); ++i)
         {
         ((LocaleItem) localeItems.get(i)).checkBox.setEnabled(editable);
         }

      okButton.setEnabled(editable);
      }

   /**
    * onOkAction requires at least one selected locale and stores the selection and the force country flag in the
    * domain object
    */
   public void onOkAction(ActionEvent e)
      {
      int selectedCount = countSelectedLocales();
      if (selectedCount < 1)
         {
         MessageDialog.showMessage(resources.getString("No_Locales_selected"), 0);
         return;
         }

      // now have the selection, make the strings
      String selectedLocales = "";
      int selectedLoop = 0;
      for (int i = 0; i < localeItems.size(); ++i)
         {
         LocaleItem item = (LocaleItem) localeItems.get(i);
         if (item.checkBox.isSelected())
            {
            if (selectedLoop != 0)
               {
               selectedLocales += ";";
               }
            selectedLocales += item.code;
            ++selectedLoop;
            }
         }

      // The codes are joined with ';' in dialog order, for example "en;fr". The same languages
      // stored in a different order still count as a change.
      if (!selectedLocales.equals(domainObject.getAvailableLanguages()))
         {
         changed = true;
         }
      domainObject.put("AvailableLanguages", selectedLocales);

      // A difference in the hidden checkbox also marks the dialog as changed, even when several
      // locales are selected and the flag is then cleared.
      if (forceCountryCheckBox.isSelected() != domainObject.getForceCountryByLanguage())
         {
         changed = true;
         }

      // The force-country flag is stored only when exactly one locale is selected. Otherwise it is
      // cleared, which matches hiding the checkbox.
      if (selectedCount == 1)
         {
         if (forceCountryCheckBox.isSelected())
            {
            domainObject.put("ForceCountryByLanguage", "true");
            }
         else
            {
            domainObject.put("ForceCountryByLanguage", "false");
            }

         }
      else
         {
         domainObject.clearForceCountryByLanguage();
         }

      result = 1;
      dispose();
      }

   /**
    * processWindowEvent treats closing the window as cancel
    */
   public void processWindowEvent(WindowEvent e)
      {
      // The superclass handles the event first. A window close then always reports cancel, even if
      // OK had already been pressed.
      super.processWindowEvent(e);

      if (e.getID() == WindowEvent.WINDOW_CLOSING)
         {
         result = 0;
         dispose();
         }
      }

   /**
    * onCancelAction sets result flag to cancel code and closes the dialog
    */
   public void onCancelAction(ActionEvent e)
      {
      result = 0;
      dispose();
      }

   /**
    * countSelectedLocales
    *
    * @return number of selected locales
    */
   public int countSelectedLocales()
      {
      int count = 0;

      for (int i = 0; i < localeItems.size(); ++i)
         {
         if (((LocaleItem) localeItems.get(i)).checkBox.isSelected())
            {
            ++count;
            }
         }

      return count;
      }

   /**
    * findSingleSelectedIndex
    *
    * @return index of the selected locale if exactly one is selected, else -1
    */
   public int findSingleSelectedIndex()
      {
      int count = 0;
      int index = - 1;

      for (int i = 0; i < localeItems.size(); ++i)
         {
         if (((LocaleItem) localeItems.get(i)).checkBox.isSelected())
            {
            ++count;
            index = i;
            }
         }

      // The last selected index is returned only when the count is exactly 1. Both zero and
      // multiple selections give -1.
      return (count == 1) ? index : - 1;
      }

   /**
    * onLocaleToggled
    *  <br/> Updates the force country checkbox when a locale check box changes.
    *
    * @param e action event
    */
   public void onLocaleToggled(ActionEvent e)
      {
      updateForceCountryLabel();
      }

   /**
    * utility class to associate locale codes and descriptions with check boxes
    */
   public static class LocaleItem
      {
      /**
       * LocaleItem constructor
       */
      public LocaleItem(ExtJCheckBox cb, String code, String label, String description)
         {
         checkBox = cb;
         this.code = code;
         this.label = label;
         this.description = description;
         }

      /**
       * checkBox
       */
      public ExtJCheckBox checkBox;

      /**
       * locale code
       */
      public String code;

      /**
       * label locale display label
       */
      public String label;

      /**
       * description locale description
       */
      public String description;
      }
   }

;
;
