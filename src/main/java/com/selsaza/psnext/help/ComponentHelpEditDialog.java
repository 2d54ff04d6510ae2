/*
 * Lets a user edit the label text and tooltip of one component in the current locale's resource
 * bundle source file, with the English entries shown read-only in a side panel. The constructors
 * go through initialize, which takes the bundle name and keys from the arguments or from
 * HelpProvider and ToolTipProvider targets, reads both bundle files through ResBundleFile, splits
 * a '#' accelerator off the text and then builds the panels. onOk writes changed entries through
 * saveBundle and adds new translations to the TMX match finder. Setup failures set loadFailed,
 * which addNotify uses to close the dialog.
 */
package com.selsaza.psnext.help;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FlatIconNavbarButton;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.ToolTipPane;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.html.HTMLEditorKit;

import org.omegat.core.data.StringEntry;

/**
 * Dialog to edit the resource bundle label and tooltip texts of a component.
 */
public class ComponentHelpEditDialog extends ExtJDialog implements TMXMatchesDialog.InputAcceptor
{
   /**
    * Labels and messages of this dialog; the getString calls below expect keys such as
    * bundle_path, EN_bundle_path, Parse_HTML, OK and Cancel to be present.
    */
   public static ResourceBundle messages = ExtResourceBundle.forBaseName("help.ComponentHelpEditDialog");
   /**
    * Static, so whether the English panel is shown carries over from one dialog to the next;
    * onToggleEnglish sets it and updateEnglishPanel reads it.
    */
   public static boolean showEnglish = false;
   /**
    * 0 after cancel or close, 1 once OK has finished (with a successful save when anything
    * changed); read through getResult.
    */
   public int result = 0;

   public JPanel mainPanel = new JPanel();
   public BorderLayout mainLayout = new BorderLayout();

   public JPanel buttonPanel = new JPanel();
   public JPanel spacerPanel = new JPanel();
   public GridLayout spareGridLayout = new GridLayout();
   public GridLayout buttonLayout = new GridLayout();
   public FlowLayout buttonFlowLayout = new FlowLayout();

   public JPanel southPanel = new JPanel();
   public JButton okButton = new JButton();
   public JButton cancelButton = new JButton();
   public GridBagLayout centerLayout = new GridBagLayout();
   public JPanel centerPanel = new JPanel();
   public JLabel bundlePathLabel = new JLabel();
   public JLabel bundleNameLabel = new JLabel();
   public JLabel bundleKeyLabel = new JLabel();

   public JTextField bundlePathField = new JTextField();
   public JTextField bundleNameField = new JTextField();
   public JTextField bundleKeyField = new JTextField();
   public JButton browsePathButton = new JButton();
   public JButton toggleEnglishButton = new JButton();
   public JButton tmxButton = new JButton();

   public GridBagLayout textLayout = new GridBagLayout();
   public JPanel textPanel = new JPanel();
   public JLabel tooltipLabel = new JLabel();
   public JLabel tooltipCaretLabel = new JLabel();
   public JLabel spareLabel = new JLabel();
   public JLabel textLabel = new JLabel();
   public JLabel acceleratorLabel = new JLabel();
   public JButton parseHtmlButton = new JButton();
   public JLabel htmlDisplayLabel = new JLabel();
   public JTextArea textArea = new JTextArea();
   public JTextField acceleratorField = new JTextField();
   public JScrollPane tooltipScrollPane = new JScrollPane();
   public JTextArea tooltipArea = new JTextArea();
   public JScrollPane htmlScrollPane = new JScrollPane();
   public ToolTipPane htmlPane = new ToolTipPane();

   public GridBagLayout englishLayout = new GridBagLayout();
   public JPanel englishPanel = new JPanel();
   public JLabel englishTitleLabel = new JLabel("<HTML><B>Original Eglish Values</B></HTML>");
   public JLabel englishBundlePathLabel = new JLabel();
   public JLabel englishTooltipLabel = new JLabel();
   public JLabel englishCaretLabel = new JLabel();
   public JLabel spareEnglishLabel = new JLabel();
   public JLabel englishTextLabel = new JLabel();
   public JLabel englishAcceleratorLabel = new JLabel();
   public JButton englishParseButton = new JButton();
   public JLabel englishHtmlLabel = new JLabel();
   public JTextArea englishTextArea = new JTextArea();

   public JTextField englishBundlePathField = new JTextField();
   public JTextField englishAcceleratorField = new JTextField();
   public JScrollPane englishTooltipScrollPane = new JScrollPane();
   public JTextArea englishTooltipArea = new JTextArea();
   public JScrollPane englishHtmlScrollPane = new JScrollPane();
   public ToolTipPane englishHtmlPane = new ToolTipPane();

   /**
    * Editable area that TMX search and acceptText work on; focus on either an edit area or its
    * English counterpart maps to the edit area, and null is treated as the label text.
    */
   public JTextArea focusedArea = null;
   public JButton englishBrowsePathButton = new JButton();

   /**
    * Help roots of the current locale and of English; the bundle files are resolved below these
    * and the paths are shown in the header.
    */
   public String rootPath;
   public String englishRootPath;
   public String bundleName;
   public Object target;
   public String text;
   /**
    * Loaded text, compared with the edited value in onOk to decide whether to save; for split
    * texts it holds the accelerator with "pressed" removed, so that stripping alone does not count
    * as a change.
    */
   public String originalText;
   public String bundleKey;
   public String tooltipText;
   /**
    * Loaded tooltip, compared with tooltipText in onOk.
    */
   public String originalTooltip;
   public String tooltipKey;
   public String locale = null;
   public String englishText;
   public String englishTooltip;
   /**
    * True only when a tooltip key is known; it decides whether the tooltip editor, preview and
    * their listeners are built.
    */
   public boolean hasTooltip;
   public boolean changed;
   /**
    * Set by any setup failure; addNotify then closes the dialog instead of showing it.
    */
   public boolean loadFailed = false;
   /**
    * Set once English loading starts; it guards the filling of the English text and tooltip
    * widgets.
    */
   public boolean englishLoaded = false;
   public File bundleFile = null;
   /**
    * Reader and writer of the locale's bundle file; onOk saves through it, while the English one
    * is only read.
    */
   public ResBundleFile resBundle = null;
   public File englishBundleFile = null;
   public ResBundleFile englishResBundle = null;

   /**
    * Takes bundle name, keys and texts from the target, which has to be a HelpProvider or
    * ToolTipProvider for anything to load; the tooltip part is kept only when a ToolTipProvider
    * gives a non-null tip title.
    */
   public ComponentHelpEditDialog(Frame parent, Object target)
   {
      super(parent, true);
      initialize(target, null, null, null, null, null, true);
   }

   /**
    * Uses the given bundle name and keys; text and tooltipText are replaced by the values read
    * from the bundle file, and a null tooltipKey turns the tooltip part off unless the target
    * supplies one.
    */
   public ComponentHelpEditDialog(Frame parent, Object target, String bundleName,
                                  String bundleKey, String text, String tooltipKey,
                                  String tooltipText)
   {
      super(parent, true);
      initialize(target, bundleName, bundleKey, text, tooltipKey, tooltipText, true);
   }

   /**
    * Sets the state, loads both bundle files and builds the UI, in that order, since
    * layoutComponents reads the accelerator field and hasTooltip. A failure returns early with
    * loadFailed set, and any Throwable is passed to ErrorProcessing.report, so initialize itself
    * does not throw.
    */
   private void initialize(Object target, String bundleName,
                           String bundleKey, String text, String tooltipKey,
                           String tooltipText, boolean hasTooltip)
   {
      try
      {
         this.bundleName = bundleName;
         this.target = target;
         this.bundleKey = bundleKey;
         this.text = text;
         this.tooltipKey = tooltipKey;
         this.tooltipText = tooltipText;
         this.hasTooltip = hasTooltip;

         if (tooltipKey == null)
            this.hasTooltip = false;

         // Provider values fill in only what the arguments left null; the provider's help text is
         // replaced later by the bundle entry.
         if ((bundleKey == null) && (target instanceof HelpProvider))
         {
            this.bundleName = ((HelpProvider) target).getBundleName();
            this.bundleKey = ((HelpProvider) target).getHelpKey();
            this.text = ((HelpProvider) target).getHelpText();
         }

         // A null tooltipKey argument can still be filled from a ToolTipProvider; a null tip title
         // leaves the tooltip part off.
         if ((tooltipKey == null) && (target instanceof ToolTipProvider))
         {
            this.tooltipKey = ((ToolTipProvider) target).getTipTitle();
            this.tooltipText = ((ToolTipProvider) target).getToolTipText();

            if (this.tooltipKey != null)
               this.hasTooltip = true;
         }

         // Without a bundle name nothing can be edited; the message is shown, the dialog closed
         // and the load marked failed.
         if (this.bundleName == null)
         {
            MessageDialog.showMessage("Object: " + this.target.getClass().getSimpleName() +
                    " does not have bundle setup to process edits.");
            this.close();
            this.loadFailed = true;
            return;
         }

         if (true)
         {
            // locate the bundle files of the current locale and of English
            ExtResourceBundle.getCurrentLocale();
            // The language code picks the bundle file suffix and later decides whether the English
            // panel and TMX entries are used, which happens for every code except "en".
            this.locale = Util.getLanguageCode();
            rootPath = Help.getLocaleHelpRoot();

            String localRootPath = rootPath;

            // No help root means no file to edit; no message is shown for this case.
            if (localRootPath == null)
            {
               this.loadFailed = true;
               return;
            }

            // A bundle name must be package-qualified, because its dots become directory
            // separators below.
            if (!this.bundleName.contains("."))
            {
               MessageDialog.showMessage("ERROR: improper bundleName= " + this.bundleName);
               loadFailed = true;
               return;
            }

            // Example with '/' as separator: root /help, bundle name help.ComponentHelpEditDialog
            // and locale fr give /help/help/ComponentHelpEditDialog_fr.java.
            String bundle = this.bundleName.replace('.', File.separatorChar);
            String localPath = localRootPath + File.separatorChar + bundle + "_" + locale + ".java";
            bundleFile = new File(localPath);
            resBundle = new ResBundleFile(bundleFile, locale);
            Map<String, ResBundleStringInfo> infoMap = resBundle.getEntries();

            // A missing file is reported with its full path and stops the load.
            if (!bundleFile.exists() || !bundleFile.isFile())
            {
               MessageDialog.showMessage("ERROR: bundle path does not exist: " + localPath);
               loadFailed = true;
               return;
            }

            // The texts shown are those in the file, not those passed in; a key absent from the
            // file gives an empty string.
            this.text = "";
            if ((this.bundleKey != null) && (infoMap.get(this.bundleKey) != null))
               this.text = infoMap.get(this.bundleKey).toString();

            this.tooltipText = "";
            if ((this.tooltipKey != null) && (infoMap.get(this.tooltipKey) != null))
               this.tooltipText = infoMap.get(this.tooltipKey).toString();

            if (true)
            {
               this.englishLoaded = true;
               // The English bundle uses the same relative path under the English help root with
               // an _en suffix, for example help/ComponentHelpEditDialog_en.java.
               englishRootPath = Help.resolveHelpRoot("en");

               if (englishRootPath == null)
               {
                  this.loadFailed = true;
                  return;
               }

               String localBundleName = this.bundleName;

               if (!this.bundleName.contains("."))
               {
                  MessageDialog.showMessage("ERROR: improper bundleName= " + this.bundleName);
                  loadFailed = true;
                  return;
               }

               this.bundleName.replace('.', File.separatorChar);

               String enPath = englishRootPath + File.separatorChar + bundle + "_en.java";
               englishBundleFile = new File(enPath);

               englishResBundle = new ResBundleFile(englishBundleFile, "en");
               Map<String, ResBundleStringInfo> enInfoMap = englishResBundle.getEntries();

               if (!englishBundleFile.exists() || !englishBundleFile.isFile())
               {
                  MessageDialog.showMessage("ERROR: EN bundle path does not exist: " + enPath);
                  loadFailed = true;
                  return;
               }

               // English values default to empty strings when the key is missing, so a missing
               // entry gives an empty TMX source rather than null.
               englishText = "";

               if ((this.bundleKey != null) && (enInfoMap.get(this.bundleKey) != null))
                  englishText = enInfoMap.get(this.bundleKey).toString();

               englishTooltip = "";

               if ((this.tooltipKey != null) && (enInfoMap.get(this.tooltipKey) != null))
                  englishTooltip = enInfoMap.get(this.tooltipKey).toString();
            }
         }

         // Snapshot taken before the accelerator split; for split texts originalText is replaced
         // below.
         originalText = this.text;
         originalTooltip = this.tooltipText;
         bundlePathLabel.setText(messages.getString("bundle_path"));
         // The header fields are read-only, borderless and transparent so they look like labels
         // while their text stays selectable.
         bundlePathField.setText(rootPath);
         bundlePathField.setEditable(false);
         bundlePathField.setEnabled(true);
         bundlePathField.setOpaque(false);
         bundlePathField.setBorder(BorderFactory.createEmptyBorder());

         bundlePathField.setBackground(new Color(0, 0, 0, 0));
         browsePathButton.setEnabled(true);
         browsePathButton.setText("");
         // The browse button only changes the stored help root; see onBrowsePath.
         browsePathButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
         browsePathButton.setPreferredSize(new Dimension(24, 24));

         browsePathButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               onBrowsePath(e);
            }
         });

         englishBundlePathLabel.setText(messages.getString("EN_bundle_path"));
         englishBundlePathField.setText(englishRootPath);
         englishBundlePathField.setEditable(false);
         englishBundlePathField.setEnabled(true);
         englishBundlePathField.setOpaque(false);
         englishBundlePathField.setBorder(BorderFactory.createEmptyBorder());

         englishBundlePathField.setBackground(new Color(0, 0, 0, 0));
         englishBrowsePathButton.setEnabled(true);
         englishBrowsePathButton.setText("");
         englishBrowsePathButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
         englishBrowsePathButton.setPreferredSize(new Dimension(24, 24));

         englishBrowsePathButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               onBrowseEnglishPath(e);
            }
         });

         bundleNameLabel.setText(messages.getString("bundle_name"));

         bundleNameField.setText(this.bundleName);
         bundleNameField.setEditable(false);
         bundleNameField.setEnabled(true);
         bundleNameField.setOpaque(false);
         bundleNameField.setBorder(BorderFactory.createEmptyBorder());

         bundleNameField.setBackground(new Color(0, 0, 0, 0));

         bundleKeyLabel.setText(messages.getString("bundle_key"));

         // The key field shows the bundle key, or the tooltip key when there is no bundle key.
         String resKey = "";

         if ((this.bundleKey != null) && (this.bundleKey.length() > 0))
            resKey = this.bundleKey;
         else
            resKey = this.tooltipKey;

         bundleKeyField.setText(resKey);
         bundleKeyField.setEditable(false);
         bundleKeyField.setEnabled(true);
         bundleKeyField.setOpaque(false);
         bundleKeyField.setBorder(BorderFactory.createEmptyBorder());

         bundleKeyField.setBackground(new Color(0, 0, 0, 0));

         acceleratorLabel.setText(messages.getString("Menu_accelerator_"));

         englishAcceleratorLabel.setText(messages.getString("Menu_accelerator_"));


         // Title and section labels name the target's class and key; Field targets get field
         // wording.
         if (this.target instanceof Field)
         {
            setTitle("Edit " + this.target.getClass().getSimpleName() +
                    ": " + ((this.bundleKey != null) ? this.bundleKey : this.tooltipKey));

            setLabelText("Field Base name: ");
            setTooltipLabel("Field ToolTip: (key=" + this.tooltipKey + "): ");
         }
         else
         {
            String title = "Edit " + this.target.getClass().getSimpleName() +
                    ": " + ((this.bundleKey != null) ? this.bundleKey : this.tooltipKey);

            setTitle(title);
            setLabelText("Component label/text: ");
            setTooltipLabel("Component ToolTip (key=" + this.tooltipKey + "): ");
         }

         // English widgets are enabled but read-only, so their text can be selected and copied but
         // not changed.
         englishTextLabel.setEnabled(true);
         englishTextArea.setEnabled(true);
         englishTextArea.setEditable(false);
         englishAcceleratorLabel.setEnabled(true);
         englishAcceleratorField.setEnabled(true);
         englishAcceleratorField.setEditable(false);

         // Without a bundle key only the tooltip can be edited; an ExtJButton whose
         // action does not allow it keeps its text as well.
         if ((this.bundleKey == null) || (this.bundleKey.length() == 0))
         {
            textLabel.setEnabled(false);
            textArea.setEnabled(false);
            acceleratorLabel.setEnabled(false);
            acceleratorField.setEnabled(false);
         }
         else if ((this.target instanceof ExtJButton) && !(this.target instanceof FlatIconNavbarButton))
         {
            ExtJButton extButton = (ExtJButton) this.target;

            if ((extButton.getExtAction() != null) && !extButton.getExtAction().isTextEditable())
            {
               textLabel.setEnabled(false);
               textArea.setEnabled(false);
               acceleratorLabel.setEnabled(false);
               acceleratorField.setEnabled(false);
            }
         }

         // The text is split at its first '#' into label and accelerator only for menu items,
         // actions and buttons. Example: "Open#ctrl pressed O" gives label "Open", accelerator
         // "ctrl O" and originalText "Open#ctrl O"; other texts go to the editor whole with an
         // empty accelerator.
         if (this.text != null)
         {
            int pos = -1;

            if ((this.target instanceof JMenuItem) ||
                    (this.target instanceof AbstractAction) ||
                    (this.target instanceof JButton))
            {
               // Do not parse HTML!! The "pound" sign may be part of a legal color spec!!
               if (!this.text.toLowerCase().startsWith("<html"))
                  pos = this.text.indexOf('#');
            }

            if ((pos > -1) && !(this.target instanceof Field))
            {
               String mainText = this.text.substring(0, pos);
               setEditorText(mainText);
               String acceleratorText = stripPressed(this.text.substring(pos + 1));
               setAcceleratorText(acceleratorText);
               originalText = mainText + '#' + acceleratorText;  // stripped...
            }
            else
            {
               setEditorText(this.text);
               setAcceleratorText(null);
            }

            final Insets TEXT_MARGINS = new Insets(2, 4, 2, 4);
            textArea.setMargin(TEXT_MARGINS);
            textArea.setLineWrap(true);
         }

         // The English text gets the same split so both panels line up; it only fills the
         // read-only widgets and never touches originalText.
         if (englishLoaded)
         {
            if (englishText != null)
            {
               int pos = -1;

               if ((this.target instanceof JMenuItem) ||
                       (this.target instanceof AbstractAction) ||
                       (this.target instanceof JButton))
               {
                  // Do not parse HTML!! The "pound" sign may be part of a legal color spec!!
                  if (!englishText.toLowerCase().startsWith("<html"))
                     pos = englishText.indexOf('#');
               }

               if ((pos > -1) && !(this.target instanceof Field))
               {
                  String mainText = englishText.substring(0, pos);
                  englishTextArea.setText(mainText);
                  String acceleratorText = stripPressed(englishText.substring(pos + 1));
                  englishAcceleratorField.setText(acceleratorText);
               }
               else
               {
                  englishTextArea.setText(englishText);
                  englishAcceleratorField.setText(null);
               }

               final Insets TEXT_MARGINS = new Insets(2, 4, 2, 4);
               englishTextArea.setMargin(TEXT_MARGINS);
               englishTextArea.setLineWrap(true);
            }
         }

         // Layout has to follow setAcceleratorText, since a non-empty accelerator field adds the
         // accelerator rows.
         layoutComponents();

         // Setting the tooltip after layout lets the document listener added there copy the text
         // into tooltipText and draw the preview; the carets then return to the top.
         if (this.hasTooltip)
         {
            setTooltipText(this.tooltipText);
            tooltipArea.setCaretPosition(0);
            htmlPane.setCaretPosition(0);

            if (englishLoaded)
            {
               englishTooltipArea.setText(englishTooltip);
               englishHtmlPane.setText(englishTooltip);
               englishTooltipArea.setCaretPosition(0);
               englishHtmlPane.setCaretPosition(0);
            }
         }

         this.pack();

         // Focus on an English area counts as focus on its editable counterpart, so a TMX match
         // chosen from either side is inserted into the edit area.
         FocusListener focusListener = new FocusListener()
         {
            public void focusGained(FocusEvent arg0)
            {
               if (arg0.getComponent().equals(textArea) || arg0.getComponent().equals(englishTextArea))
               {
                  focusedArea = textArea;
               }
               else if (arg0.getComponent().equals(tooltipArea) || arg0.getComponent().equals(englishTooltipArea))
               {
                  focusedArea = tooltipArea;
               }

            }

            public void focusLost(FocusEvent arg0)
            { }
         };
         textArea.addFocusListener(focusListener);
         tooltipArea.addFocusListener(focusListener);
         englishTextArea.addFocusListener(focusListener);
         englishTooltipArea.addFocusListener(focusListener);

         // Focus starts in the tooltip when there is one, otherwise in the label text.
         if (this.hasTooltip)
            tooltipArea.requestFocus();
         else
            textArea.requestFocus();

         // For non-English locales the panel is shown or hidden per the shared showEnglish flag,
         // keeping the packed width when hidden; in English the toggle is disabled and the English
         // panel stays hidden.
         if (!locale.equals("en"))
            updateEnglishPanel(true);
         else
            toggleEnglishButton.setEnabled(false);

      }
      catch (Throwable ex)
      {
         ErrorProcessing.report(ex);
      }

   }

   /**
    * When the load failed, the dialog is closed (result 0) and hidden just before its peer is
    * created, so showing it does not present an empty editor.
    */
   public void addNotify()
   {
      if (this.loadFailed)
      {
         this.close();
         this.setVisible(false);
      }

      super.addNotify();
   }


   /**
    * Returns whether loading failed; true means the dialog has nothing to edit.
    */
   public boolean getFieldData()
   {
      return this.loadFailed;
   }

   /**
    * Builds a two-sided layout: edit widgets in columns 0 to 2 and the initially hidden English
    * widgets in columns 3 to 5 of centerPanel, with OK and Cancel at the bottom right. It must run
    * after the accelerator field and hasTooltip are set.
    */
   private void layoutComponents() throws Exception
   {
      mainPanel.setLayout(mainLayout);
      southPanel.setLayout(buttonFlowLayout);
      buttonLayout.setColumns(2);
      buttonLayout.setHgap(5);
      buttonFlowLayout.setAlignment(FlowLayout.RIGHT);
      buttonFlowLayout.setHgap(16);
      buttonFlowLayout.setVgap(16);

      bundlePathLabel.setLabelFor(bundlePathField);
      bundleNameLabel.setLabelFor(bundleNameField);
      bundleKeyLabel.setLabelFor(bundleKeyField);
      textLabel.setLabelFor(textArea);
      acceleratorLabel.setLabelFor(acceleratorField);
      tooltipLabel.setLabelFor(tooltipArea);
      htmlDisplayLabel.setLabelFor(htmlPane);

      // Rows of textPanel are counted by row, which is incremented after each full-width
      // component.
      textPanel.setLayout(textLayout);

      final int LEFT_RIGHT_INSET = 12;
      int row = 0;
      textPanel.add(textLabel, new GridBagConstraints(0, row++, 3, 1,
                                                      1.0, 0.0,
                                                      GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                      new Insets(0, 0, 0, 0), 0, 0));

      textPanel.add(textArea, new GridBagConstraints(0, row++, 3, 1,
                                                     1.0, 0.0,
                                                     GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                     new Insets(0, 0, 6, 0), 0, 0));

      // Accelerator rows appear for menu items, or for any target whose text carried an
      // accelerator.
      if ((target instanceof JMenuItem) ||
              ((acceleratorField.getText() != null) && (acceleratorField.getText().length() > 0)))
      {
         textPanel.add(acceleratorLabel, new GridBagConstraints(0, row++, 3, 1,
                                                                1.0, 0.0,
                                                                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                                new Insets(0, 0, 0, 0), 0, 0));

         textPanel.add(acceleratorField, new GridBagConstraints(0, row++, 3, 1,
                                                                1.0, 0.0,
                                                                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                                new Insets(0, 0, 12, 0), 0, 0));
      }

      // Tooltip section: label, Parse HTML button, caret offset label, editor and HTML preview,
      // with editor and preview sharing the spare height at weight 0.5 each.
      if (hasTooltip)
      {
         tooltipLabel.setLabelFor(htmlPane);
         tooltipScrollPane.getViewport().add(tooltipArea);
         tooltipScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
         tooltipScrollPane.setViewportBorder(BorderFactory.createLoweredBevelBorder());
         tooltipScrollPane.setMinimumSize(new Dimension(500, 200));
         tooltipScrollPane.setPreferredSize(new Dimension(500, 200));

         tooltipArea.setLineWrap(true);
         tooltipArea.setWrapStyleWord(true);

         // Every edit of the tooltip refreshes tooltipText and the preview; getTooltipValue and
         // onOk read tooltipText, not the area.
         DocumentListener docListener = new DocumentListener()
         {
            public void changedUpdate(DocumentEvent e)
            {
               onTooltipChanged(e);
            }

            public void insertUpdate(DocumentEvent e)
            {
               onTooltipChanged(e);
            }

            public void removeUpdate(DocumentEvent e)
            {
               onTooltipChanged(e);
            }
         };
         tooltipArea.getDocument().addDocumentListener(docListener);

         // Shows the caret's character offset in the tooltip text in the label beside the Parse
         // HTML button.
         CaretListener editCaretListener = new CaretListener()
         {
            public void caretUpdate(CaretEvent e)
            {
               tooltipCaretLabel.setText(Integer.toString(tooltipArea.getCaretPosition()));
            }
         };

         tooltipArea.addCaretListener(editCaretListener);
         tooltipCaretLabel.setText("   ");
         htmlDisplayLabel.setText("HTML display:");
         htmlScrollPane.getViewport().add(htmlPane);
         htmlScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
         htmlScrollPane.setViewportBorder(BorderFactory.createLoweredBevelBorder());
         htmlScrollPane.setMinimumSize(new Dimension(500, 200));
         htmlScrollPane.setPreferredSize(new Dimension(500, 200));

         parseHtmlButton.setText(messages.getString("Parse_HTML"));

         parseHtmlButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               onParseHtml(e);
            }
         });

         textPanel.add(tooltipLabel, new GridBagConstraints(0, row++, 3, 1,
                                                            1.0, 0.0,
                                                            GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                            new Insets(6, 0, 0, 0), 0, 0));
         // The parse button and the caret label share one row: row is only incremented after the
         // caret label.
         textPanel.add(parseHtmlButton, new GridBagConstraints(0, row, 1, 1,
                                                               0.0, 0.0,
                                                               GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                                               new Insets(4, 0, 4, 0), 0, 0));

         textPanel.add(tooltipCaretLabel, new GridBagConstraints(2, row++, 1, 1,
                                                                 0.0, 0.0,
                                                                 GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
                                                                 new Insets(4, 0, 4, 0), 0, 0));

         textPanel.add(tooltipScrollPane, new GridBagConstraints(0, row++, 3, 1,
                                                                 1.0, 0.5,
                                                                 GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                                                                 new Insets(4, 0, 6, 0), 0, 0));
         textPanel.add(htmlDisplayLabel, new GridBagConstraints(0, row++, 3, 1,
                                                                0.0, 0.0,
                                                                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                                new Insets(6, 0, 0, 0), 0, 0));
         textPanel.add(htmlScrollPane, new GridBagConstraints(0, row++, 3, 1,
                                                              1.0, 0.5,
                                                              GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                                                              new Insets(4, 0, 6, 0), 0, 0));

         textPanel.setPreferredSize(new Dimension(500, 400));
      }
      else
      {
         // Without a tooltip a filler label with full weight takes the spare height, so the text
         // rows stay at the top.
         textPanel.add(new JLabel(), new GridBagConstraints(0, row++, 3, 1,
                                                            1.0, 1.0,
                                                            GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                                                            new Insets(4, 0, 6, 0), 0, 0));
         textPanel.setPreferredSize(new Dimension(500, 400));
      }

      englishTextLabel.setLabelFor(englishTextArea);
      englishAcceleratorLabel.setLabelFor(englishAcceleratorField);
      englishTooltipLabel.setLabelFor(englishTooltipArea);
      englishHtmlLabel.setLabelFor(englishHtmlPane);

      englishPanel.setLayout(englishLayout);
      // The English panel repeats the same rows so both sides align; its accelerator test reads
      // the edit side's accelerator field.
      row = 0;
      englishPanel.add(englishTextLabel, new GridBagConstraints(0, row++, 3, 1,
                                                                1.0, 0.0,
                                                                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                                new Insets(0, 0, 0, 0), 0, 0));

      englishPanel.add(englishTextArea, new GridBagConstraints(0, row++, 3, 1,
                                                               1.0, 0.0,
                                                               GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                               new Insets(0, 0, 6, 0), 0, 0));

      if ((target instanceof JMenuItem) ||
              ((acceleratorField.getText() != null) && (acceleratorField.getText().length() > 0)))
      {
         englishPanel.add(englishAcceleratorLabel, new GridBagConstraints(0, row++, 3, 1,
                                                                          1.0, 0.0,
                                                                          GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                                          new Insets(0, 0, 0, 0), 0, 0));

         englishPanel.add(englishAcceleratorField, new GridBagConstraints(0, row++, 3, 1,
                                                                          1.0, 0.0,
                                                                          GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                                          new Insets(0, 0, 12, 0), 0, 0));
      }

      if (hasTooltip)
      {
         englishTooltipLabel.setLabelFor(englishHtmlPane);
         englishTooltipScrollPane.getViewport().add(englishTooltipArea);
         englishTooltipScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
         englishTooltipScrollPane.setViewportBorder(BorderFactory.createLoweredBevelBorder());
         englishTooltipScrollPane.setMinimumSize(new Dimension(500, 200));
         englishTooltipScrollPane.setPreferredSize(new Dimension(500, 200));

         englishTooltipArea.setLineWrap(true);
         englishTooltipArea.setWrapStyleWord(true);
         englishTooltipArea.setEditable(false);

         CaretListener editCaretListener = new CaretListener()
         {
            public void caretUpdate(CaretEvent e)
            {
               englishCaretLabel.setText(Integer.toString(englishTooltipArea.getCaretPosition()));
            }
         };

         englishTooltipArea.addCaretListener(editCaretListener);
         englishCaretLabel.setText("   ");
         englishHtmlLabel.setText("HTML display:");
         englishHtmlScrollPane.getViewport().add(englishHtmlPane);
         englishHtmlScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
         englishHtmlScrollPane.setViewportBorder(BorderFactory.createLoweredBevelBorder());
         englishHtmlScrollPane.setMinimumSize(new Dimension(500, 200));
         englishHtmlScrollPane.setPreferredSize(new Dimension(500, 200));

         englishParseButton.setText(messages.getString("Parse_HTML"));

         englishParseButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               onParseEnglishHtml(e);
            }
         });

         englishPanel.add(englishTooltipLabel, new GridBagConstraints(0, row++, 3, 1,
                                                                      1.0, 0.0,
                                                                      GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                                      new Insets(6, 0, 0, 0), 0, 0));

         englishPanel.add(englishParseButton, new GridBagConstraints(0, row, 1, 1,
                                                                     0.0, 0.0,
                                                                     GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                                                     new Insets(4, 0, 4, 0), 0, 0));

         englishPanel.add(englishCaretLabel, new GridBagConstraints(2, row++, 1, 1,
                                                                    0.0, 0.0,
                                                                    GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
                                                                    new Insets(4, 0, 4, 0), 0, 0));

         englishPanel.add(englishTooltipScrollPane, new GridBagConstraints(0, row++, 3, 1,
                                                                           1.0, 0.5,
                                                                           GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                                                                           new Insets(4, 0, 6, 0), 0, 0));
         englishPanel.add(englishHtmlLabel, new GridBagConstraints(0, row++, 3, 1,
                                                                   0.0, 0.0,
                                                                   GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                                   new Insets(6, 0, 0, 0), 0, 0));
         englishPanel.add(englishHtmlScrollPane, new GridBagConstraints(0, row++, 3, 1,
                                                                        1.0, 0.5,
                                                                        GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                                                                        new Insets(4, 0, 6, 0), 0, 0));

         englishPanel.setPreferredSize(new Dimension(500, 400));
      }
      else
      {
         englishPanel.add(new JLabel(), new GridBagConstraints(0, row++, 3, 1,
                                                               1.0, 1.0,
                                                               GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                                                               new Insets(4, 0, 6, 0), 0, 0));

         englishPanel.setPreferredSize(new Dimension(500, 400));
      }

      // All English widgets start hidden; updateEnglishPanel shows or hides them together.
      englishBundlePathLabel.setVisible(false);
      englishBundlePathField.setVisible(false);
      englishBrowsePathButton.setVisible(false);
      englishTitleLabel.setVisible(false);
      englishPanel.setVisible(false);
      tmxButton.setVisible(false);

      toggleEnglishButton.setText("EN >>");
      toggleEnglishButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onToggleEnglish(e);
         }
      });

      tmxButton.setText("TMX...");
      tmxButton.setIcon(ImageUtil.loadMenuIcon("omegat.gif"));
      tmxButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onTmxSearch(e);
         }
      });

      // centerPanel rows: 0 and 1 path, 2 and 3 bundle name, 4 and 5 key with the toggle and TMX
      // buttons spanning both, 6 the two text panels. The English path and title sit at fixed rows
      // 0 to 3 in columns 3 to 5.
      centerPanel.setLayout(centerLayout);
      row = 0;
      final int TOP_BOTTOM_INSET = 4;
      centerPanel.add(bundlePathLabel, new GridBagConstraints(0, row, 2, 1,
                                                              1.0, 0.0,
                                                              GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                              new Insets(TOP_BOTTOM_INSET + 2, LEFT_RIGHT_INSET, 0, LEFT_RIGHT_INSET), 0, 0));
      centerPanel.add(browsePathButton, new GridBagConstraints(2, row++, 1, 2,
                                                               0.0, 0.0,
                                                               GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                               new Insets(TOP_BOTTOM_INSET, 2, TOP_BOTTOM_INSET, LEFT_RIGHT_INSET), 0, 0));
      centerPanel.add(bundlePathField, new GridBagConstraints(0, row++, 3, 1,
                                                              1.0, 0.0,
                                                              GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                              new Insets(0, LEFT_RIGHT_INSET, TOP_BOTTOM_INSET, 6), 0, 0));

      centerPanel.add(englishBundlePathLabel, new GridBagConstraints(3, 0, 2, 1,
                                                                     0.0, 0.0,
                                                                     GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                                     new Insets(TOP_BOTTOM_INSET + 2, LEFT_RIGHT_INSET, 0, LEFT_RIGHT_INSET), 0, 0));

      centerPanel.add(englishBrowsePathButton, new GridBagConstraints(5, 0, 1, 2,
                                                                      0.0, 0.0,
                                                                      GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                                      new Insets(TOP_BOTTOM_INSET, 2, TOP_BOTTOM_INSET, LEFT_RIGHT_INSET), 0, 0));

      centerPanel.add(englishBundlePathField, new GridBagConstraints(3, 1, 3, 1,
                                                                     1.0, 0.0,
                                                                     GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                                     new Insets(0, LEFT_RIGHT_INSET, TOP_BOTTOM_INSET, 6), 0, 0));

      centerPanel.add(bundleNameLabel, new GridBagConstraints(0, row++, 3, 1,
                                                              1.0, 0.0,
                                                              GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                              new Insets(TOP_BOTTOM_INSET + 2, LEFT_RIGHT_INSET, 0, LEFT_RIGHT_INSET), 0, 0));

      centerPanel.add(bundleNameField, new GridBagConstraints(0, row++, 3, 1,
                                                              1.0, 0.0,
                                                              GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                              new Insets(0, LEFT_RIGHT_INSET, TOP_BOTTOM_INSET, LEFT_RIGHT_INSET), 0, 0));


      centerPanel.add(englishTitleLabel, new GridBagConstraints(3, 2, 3, 2,
                                                                0.0, 0.0,
                                                                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                                new Insets(LEFT_RIGHT_INSET, LEFT_RIGHT_INSET, LEFT_RIGHT_INSET, LEFT_RIGHT_INSET), 0, 0));

      centerPanel.add(bundleKeyLabel, new GridBagConstraints(0, row++, 3, 1,
                                                             1.0, 0.0,
                                                             GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                             new Insets(TOP_BOTTOM_INSET + 2, LEFT_RIGHT_INSET, 0, LEFT_RIGHT_INSET), 0, 0));

      centerPanel.add(bundleKeyField, new GridBagConstraints(0, row++, 2, 1,
                                                             1.0, 0.0,
                                                             GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                             new Insets(0, LEFT_RIGHT_INSET, 6, LEFT_RIGHT_INSET), 0, 0));

      centerPanel.add(toggleEnglishButton, new GridBagConstraints(2, 4, 1, 2,
                                                                  0.0, 0.0,
                                                                  GridBagConstraints.EAST,
                                                                  GridBagConstraints.NONE,
                                                                  new Insets(0, 6, LEFT_RIGHT_INSET, LEFT_RIGHT_INSET), 0, 0));

      centerPanel.add(tmxButton, new GridBagConstraints(3, 4, 1, 2,
                                                        0.0, 0.0,
                                                        GridBagConstraints.CENTER,
                                                        GridBagConstraints.NONE,
                                                        new Insets(0, LEFT_RIGHT_INSET, LEFT_RIGHT_INSET, LEFT_RIGHT_INSET), 0, 0));

      centerPanel.add(textPanel, new GridBagConstraints(0, row, 3, 1,
                                                        1.0, 1.0,
                                                        GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                                                        new Insets(TOP_BOTTOM_INSET + 2, LEFT_RIGHT_INSET, 0,
                                                                   LEFT_RIGHT_INSET), 0, 0));

      centerPanel.add(englishPanel, new GridBagConstraints(3, row++, 3, 1,
                                                           1.0, 1.0,
                                                           GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                                                           new Insets(TOP_BOTTOM_INSET + 2, LEFT_RIGHT_INSET, 0,
                                                                      LEFT_RIGHT_INSET), 0, 0));

      okButton.setText(messages.getString("OK"));
      okButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onOk(e);
         }
      });

      cancelButton.setText(messages.getString("Cancel"));
      cancelButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onCancel(e);
         }
      });

      buttonPanel.setLayout(buttonLayout);
      buttonPanel.add(okButton, null);
      buttonPanel.add(cancelButton, null);
      southPanel.add(buttonPanel, null);

      mainPanel.add(centerPanel, BorderLayout.CENTER);
      mainPanel.add(southPanel, BorderLayout.SOUTH);

      // Enter triggers OK.
      getRootPane().setDefaultButton(okButton);
      this.getContentPane().add(mainPanel);
   }

   public int getResult()
   {
      return result;
   }

   public void setLabelText(String text)
   {
      textLabel.setText(text);
      englishTextLabel.setText(text);
   }

   public void setEditorText(String text)
   {
      textArea.setText(text);
   }

   /**
    * Rebuilds the stored text form: label plus '#' and accelerator when the accelerator field is
    * non-empty, else the label alone. Example: "Open" and "ctrl O" give "Open#ctrl O", matching
    * originalText when nothing was edited.
    */
   public String getTextValue()
   {
      String pSign = "";
      String accelText = acceleratorField.getText();

      if ((accelText != null) && (accelText.length() > 0))
      {
         String nonAccelText = textArea.getText();

         if ((nonAccelText != null) && (nonAccelText.length() > 0))
            pSign = '#' + accelText;
         else
            pSign = "#" + accelText;

         return textArea.getText() + pSign;
      }
      else
         return textArea.getText();
   }

   /**
    * Same rebuild for the English side; used as the TMX source text in onOk.
    */
   public String getEnglishTextValue()
   {
      String pSign = "";
      String accelText = englishAcceleratorField.getText();

      if ((accelText != null) && (accelText.length() > 0))
      {
         String nonAccelText = englishTextArea.getText();

         if ((nonAccelText != null) && (nonAccelText.length() > 0))
            pSign = '#' + accelText;
         else
            pSign = "#" + accelText;

         return englishTextArea.getText() + pSign;
      }
      else
         return englishTextArea.getText();
   }

   public void setAcceleratorText(String text)
   {
      acceleratorField.setText(text);
   }

   /**
    * Removes the first "pressed", matched case-insensitively, and the one space after it: "ctrl
    * pressed O" and "ctrl PRESSED O" both give "ctrl O". Text without it comes back unchanged.
    */
   public String stripPressed(String text)
   {
      String returnText = text;

      int index = text.toLowerCase().indexOf("pressed");

      if (index > -1)
      {
         StringBuffer work = new StringBuffer(text);
         if (work.charAt(index + 7) == ' ')
            returnText = work.delete(index, index + 8).toString();
         else
            returnText = work.delete(index, index + 7).toString();
      }

      return returnText;
   }

   /**
    * Returns tooltipText as last copied from the editor by onTooltipChanged, or as loaded when
    * there is no tooltip editor.
    */
   public String getTooltipValue()
   {
      return tooltipText;
   }

   /**
    * English tooltip as loaded; used as the TMX source for a tooltip translation.
    */
   public String getEnglishTooltip()
   {
      return englishTooltip;
   }

   public void setTooltipText(String text)
   {
      tooltipArea.setText(text);
   }

   public void onTooltipChanged(DocumentEvent e)
   {
      tooltipText = tooltipArea.getText();
      updateHtmlPreview(tooltipText);
   }

   /**
    * Re-renders the preview and keeps the view near its old place: the old scroll value is clamped
    * to maximum minus bar height, a value of 0 puts the caret at the start, and otherwise the
    * caret is set at the same fraction of the new caret position. Example: scroll 150 of maximum
    * 300 with caret 400 after setText gives caret 200.
    */
   public void updateHtmlPreview(String text)
   {
      int lastCaretPos = htmlPane.getCaretPosition();
      int lastScrollPos = htmlScrollPane.getVerticalScrollBar().getValue();

      htmlPane.setText(text);
      int caretPos = htmlPane.getCaretPosition();

      if (lastCaretPos > caretPos)
      {
         caretPos = caretPos;
      }

      int maximum = htmlScrollPane.getVerticalScrollBar().getMaximum() - htmlScrollPane.getVerticalScrollBar().getHeight();

      if (lastScrollPos > maximum)
         lastScrollPos = maximum;

      if (lastScrollPos == 0)
      {
         htmlPane.setCaretPosition(0);
         return;
      }

      // keep the caret at the same relative position as the scroll bar
      htmlPane.setCaretPosition(lastScrollPos * caretPos / maximum);
   }

   public void setTooltipLabel(String text)
   {
      tooltipLabel.setText(text);
      englishTooltipLabel.setText(text);
   }

   /**
    * Lets the user pick another help root for the locale; the dialog keeps the files it loaded, so
    * a different root only takes effect after reopening.
    */
   public void onBrowsePath(ActionEvent e)
   {
      String currPath = Help.chooseHelpRoot(locale, true);

      if (!Util.samePath(currPath, rootPath))
         MessageDialog.showMessage("You will need to Canel off this dialog and re-edit the component to enable the new Help root.");
   }
   
   /**
    * Same check against the English help root.
    */
   public void onBrowseEnglishPath(ActionEvent e)
   {
      String currPath = Help.chooseHelpRoot("en", true);

      if (!Util.samePath(currPath, englishRootPath))
         MessageDialog.showMessage("You will need to Canel off this dialog and re-edit the component to enable the new EN Help root.");
   }

   /**
    * Looks up translation-memory matches for the English source of the focused area (the tooltip
    * when it last had focus, the label text otherwise) in a TMXMatchesDialog, which hands its
    * choice back through acceptText. The wait cursor is popped in finally, also when the search
    * fails.
    */
   public void onTmxSearch(ActionEvent e)
   {
      try
      {
         CursorMgr.pushWaitCursor(this);
         String fuzzyString  = "";

         if (tooltipArea.equals(focusedArea))
            fuzzyString = englishTooltipArea.getText();
         else
            fuzzyString = englishTextArea.getText();

         TMXMatchesDialog fuzzyMatchesDlg = new TMXMatchesDialog(this, fuzzyString);
         fuzzyMatchesDlg.show();
      }
      catch (Exception ex)
      {
         MessageDialog.showMessage("Exception finding fuzzy match." + ex.getMessage());
         return;
      }
      finally
      {
         CursorMgr.popCursor(this);
      }
   }

   /**
    * Flips the shared flag from the panel's current visibility, then resizes with keepWidth false.
    */
   public void onToggleEnglish(ActionEvent e)
   {
      ComponentHelpEditDialog.showEnglish = !englishPanel.isVisible();

      updateEnglishPanel(false);
   }

   /**
    * Shows or hides the English widgets per showEnglish and resizes: showing doubles the width,
    * hiding halves it unless keepWidth. Example: at 600 wide, toggling on gives 1200 and toggling
    * off again 600; the initial call with showEnglish false keeps 600.
    */
   public void updateEnglishPanel(boolean keepWidth)
   {
      int width = this.getWidth();
      int height = this.getHeight();

      if (ComponentHelpEditDialog.showEnglish)
      {
         toggleEnglishButton.setText("EN <<");
         width *= 2;
      }
      else
      {
         toggleEnglishButton.setText("EN >>");

         // the initial call keeps the packed width
         if (!keepWidth)
            width /= 2;
      }

      englishBundlePathLabel.setVisible(ComponentHelpEditDialog.showEnglish);
      englishBundlePathField.setVisible(ComponentHelpEditDialog.showEnglish);
      englishBrowsePathButton.setVisible(ComponentHelpEditDialog.showEnglish);
      englishTitleLabel.setVisible(ComponentHelpEditDialog.showEnglish);
      tmxButton.setVisible(ComponentHelpEditDialog.showEnglish);
      englishPanel.setVisible(ComponentHelpEditDialog.showEnglish);

      this.setSize(width, height);
      this.repaint();
   }

   /**
    * Checks tooltipText with Swing's HTML parser; errors reported through the callback are listed
    * in a scrollable message, and a parse without errors shows nothing.
    */
   public void onParseHtml(ActionEvent evt)
   {
      ParserGetter kit = new ParserGetter();
      HTMLEditorKit.Parser parser = kit.getParser();
      MyParserCallback listener = new MyParserCallback();

      try
      {
         parser.parse(new StringReader(tooltipText), listener, false);

         if (listener.getErrors().size() > 0)
            ScrollableMsgDlg.showMessage(Client.getMainFrame(), listener.getErrorReport(),
                                         "HTML errors detected", JOptionPane.INFORMATION_MESSAGE, false);
      }
      catch (Exception ex)
      {
         MessageDialog.showMessage("HTML parse exception." + ex.getMessage());
      }
   }

   /**
    * Same check for the English tooltip, read from its area.
    */
   public void onParseEnglishHtml(ActionEvent evt)
   {
      ParserGetter kit = new ParserGetter();
      HTMLEditorKit.Parser parser = kit.getParser();
      MyParserCallback listener = new MyParserCallback();

      try
      {
         parser.parse(new StringReader(englishTooltipArea.getText()), listener, false);

         if (listener.getErrors().size() > 0)
            ScrollableMsgDlg.showMessage(Client.getMainFrame(), listener.getErrorReport(),
                                         "HTML errors detected", JOptionPane.INFORMATION_MESSAGE, false);
      }
      catch (Exception ex)
      {
         MessageDialog.showMessage("HTML parse exception." + ex.getMessage());
      }
   }

   public void onCancel(ActionEvent e)
   {
      this.close();
   }

   /**
    * Used by Cancel and by failed loads; sets result to 0 before disposing.
    */
   public void close()
   {
      result = 0;
      this.dispose();
   }

   public boolean isChanged()
   {
      return changed;
   }

   /**
    * Validates, detects changes and saves; the dialog stays open when the accelerator is invalid
    * or the save returns an ERROR string.
    */
   public void onOk(ActionEvent e)
   {
      // Validate the accelerator text
      String accelText = acceleratorField.getText();
      // KeyStroke.getKeyStroke returns null for text it cannot parse, such as "ctrl+O", while
      // "ctrl O" passes.
      if ((accelText != null) && (accelText.length() > 0))
      {
         KeyStroke keyStroke = KeyStroke.getKeyStroke(accelText);
         if (keyStroke == null)
         {
            MessageDialog.showResourceMessage(messages, "Incorrect_accel_text");
            return;
         }
      }

      changed = false;

      // The text is checked first; the tooltip counts as changed when it was absent and is now
      // non-empty, or differs from the loaded value.
      if ((originalText != null) && !getTextValue().equals(originalText))
         changed = true;
      else if (((originalTooltip == null) && (tooltipText != null) && (tooltipText.length() > 0)) ||
              ((originalTooltip != null) && !getTooltipValue().equals(originalTooltip)))
         changed = true;

      if (changed)
      {
         CursorMgr.pushWaitCursor(this);

         String textValue = getTextValue();
         String tooltipValue = getTooltipValue();

         // The map holds just the label and tooltip entries; both are written when their keys
         // exist, even if only one of them changed.
         Map<String, ResBundleStringInfo> infoMap = new HashMap<String, ResBundleStringInfo>();

         if ((bundleKey != null) && (bundleKey.length() > 0) && (textValue != null))
         {
            infoMap.put(bundleKey, new ResBundleStringInfo(bundleKey, textValue));

            // For non-English locales the English text and its new translation are added to the
            // shared match finder, when there is one, so later TMX searches can find them.
            if (!locale.equals("en"))
            {
               if ((TMXMatchesDialog.matchFinder != null) && (textValue.length() > 0))
               {
                  StringEntry src = new StringEntry(getEnglishTextValue());
                  src.setTranslation(textValue);
                  TMXMatchesDialog.matchFinder.addEntry(src);
               }
            }
         }

         if ((tooltipKey != null) && (tooltipKey.length() > 0) && (tooltipValue != null))
         {
            ResBundleStringInfo resTool = new ResBundleStringInfo(tooltipKey, tooltipValue);

            // Tooltip keys ending in _Tip are marked hidden in the saved entry.
            if (tooltipKey.endsWith("_Tip"))
               resTool.hidden = true;

            infoMap.put(tooltipKey, resTool);

            if (!locale.equals("en"))
            {
               if ((TMXMatchesDialog.matchFinder != null) && (tooltipValue.length() > 0))
               {
                  StringEntry src = new StringEntry(getEnglishTooltip());
                  src.setTranslation(tooltipValue);
                  TMXMatchesDialog.matchFinder.addEntry(src);
               }
            }
         }

         // saveBundle reports failure as a returned string starting with ERROR, not as an
         // exception.
         String rc = resBundle.saveBundle(infoMap);

         // The cursor is restored before the result check, so an ERROR result shows its message
         // with the normal cursor.
         CursorMgr.popCursor(this);
         if (rc.startsWith("ERROR"))
         {
            MessageDialog.showMessage("Failure updating bundle file:" + rc);
            return;
         }
      }

      // Also reached with no change, so OK without edits returns 1 without writing.
      result = 1;
      this.dispose();
   }

   /**
    * Receives the text chosen in TMXMatchesDialog: it replaces the selection of the focused edit
    * area, or is inserted at the caret when nothing is selected; a read-only area is left as is.
    */
   @Override
   public void acceptText(String text)
   {
      if (focusedArea == null)
         focusedArea = textArea;
      if (focusedArea.isEditable())
      {
         int startPos = focusedArea.getSelectionStart();
         int endPos = focusedArea.getSelectionEnd();

         if ((endPos - startPos) > 0)
         {
            focusedArea.replaceSelection(text);
         }
         else
         {
            focusedArea.insert(text, focusedArea.getCaretPosition());
         }
      }
   }

   /**
    * Subclass only to reach HTMLEditorKit's protected getParser.
    */
   class ParserGetter extends HTMLEditorKit
   {
      public HTMLEditorKit.Parser getParser()
      {
         return super.getParser();
      }
   }

   /**
    * Collects parser error messages with their positions; text and tags are ignored.
    */
   class MyParserCallback extends HTMLEditorKit.ParserCallback
   {
      public List<String> errors = new ArrayList<String>();

      public List<String> getErrors()
      {
         return errors;
      }

      /**
       * One error per line, each ending with a newline; an empty string when there are none.
       */
      public String getErrorReport()
      {
         String rc = "";
         for (int i = 0; i < errors.size(); i++)
            rc += errors.get(i) + '\n';

         return rc;
      }

      public MyParserCallback()
      {
         super();
      }

      public void handleText(char[] text, int pos)
      {
         // only errors are collected
      }

      /**
       * Each error becomes one entry naming the message and the character position where the
       * parser reported it.
       */
      public void handleError(String errorMsg, int pos)
      {
         errors.add("Parsing error: " + errorMsg + " at " + pos);
      }
   }

}
