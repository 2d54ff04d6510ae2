/*
 * Shows a login dialog that collects a login ID, password and domain. It preloads them from the
 * passed AuthenticationParms or from settings returned by Util.loadSettings. Pressing OK runs
 * captureCredentials and then saveSettings. captureCredentials turns the password field into its
 * stored form and, for a fat client on an HTTPS address, fills the SHA hash fields. saveSettings
 * writes the choices back into authParms and persists the keys CL, CP and CSkip. Callers read
 * confirmed, result, loginId, password and the hash fields once the dialog is disposed, and a
 * nested LocaleComboBox maps locale codes to display names.
 */
package com.selsaza.psnext.domainconfig;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.Enigma;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import org.apache.commons.codec.binary.Base64;

/**
 * The public fields are the dialog's output: after OK, confirmed is true and result is 1; after
 * Cancel, result stays 0 and authParms is left untouched.
 */
public class LoginDlg extends ExtJDialog {
	/**
	 * Static and shared by every instance; it supplies the title, the label and button texts, and
	 * the save error message.
	 */
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("domainconfig.LoginDlg");
	
	private JPanel contentPanel = new JPanel();
	private JPanel centerPanel = new JPanel();
	private ExtJLabel logoLabel = new ExtJLabel();
	private JPanel buttonPanel = new JPanel();
	private JPanel okCancelPanel = new JPanel();
	private GridLayout buttonLayout = new GridLayout();
	private ExtJButton okButton = new ExtJButton();
	private ExtJButton cancelButton = new ExtJButton();
	private FlowLayout flowLayout = new FlowLayout();
	private BorderLayout borderLayout = new BorderLayout();
	private Border emptyBorder;
	private JPanel formPanel = new JPanel();
	private ExtGridBagLayout formLayout = new ExtGridBagLayout();
	private ExtJLabel loginIdLabel = new ExtJLabel();
	private JTextField loginIdField = new JTextField();
	private ExtJCheckBox rememberIdCheckBox = new ExtJCheckBox();
	private ExtJLabel passwordLabel = new ExtJLabel();
	private JPasswordField passwordField = new JPasswordField();
	private ExtJCheckBox rememberPasswordCheckBox = new ExtJCheckBox();
	private ExtJLabel domainLabel = new ExtJLabel();
	private ExtJComboBox domainComboBox = new ExtJComboBox();
	private ExtJCheckBox skipCheckBox = new ExtJCheckBox();
	private Border logoBorder;
	/**
	 * These hashes stay null unless captureCredentials finds a fat client whose protocol plus
	 * servlet URL starts with https.
	 */
	public String loginIdHash = null;
	public String passwordHash = null;
	
	/**
	 * These 25 spaces are shown in place of a saved password; captureCredentials recognises them
	 * only by an exact match and then reuses the saved CP value.
	 */
	private final String passwordPlaceholder = "                         ";
	
	/**
	 * Replaced in the constructor by the loaded settings, then edited and written back by
	 * saveSettings under the keys CL, CP and CSkip.
	 */
	private Properties savedProperties = new Properties();
	public boolean confirmed = false;
	private boolean skipAllowed = false;
	public String loginId = "";
	public DomainObject currentDomain = null;
	/**
	 * Holds the authParms password at first, and after OK the stored form produced by
	 * captureCredentials.
	 */
	public char[] password;
	

	
	private ExtGridBagLayout centerLayout = new ExtGridBagLayout();
	private JLabel spacerLabel = new JLabel();
	public int result = 0;
	/**
	 * Stays -1 unless a startup domain matches the current domain's servlet URL, or no startup
	 * domain is listed.
	 */
	public int selectedIndex = -1;
	public AuthenticationParms authParms = null;
	public boolean loginIdEditable = false;
	public boolean showStartupDomains = false;

	

   /**
    * authParms and its password must be non-null, because they are read before the try block; any
    * later setup failure is reported and the dialog is still shown.
    */
   public LoginDlg(
      Frame frame,
      DomainObjectList domains,
      AuthenticationParms authParms,
      boolean loginIdEditable,
      boolean showStartupDomains,
			boolean modal) {
      super(frame, modal);     
      this.confirmed = false;
      
      this.authParms = authParms;
      this.loginId = this.authParms.loginId;
      this.password = this.authParms.password.toCharArray();
      this.currentDomain = authParms.domain;
      this.loginIdEditable = loginIdEditable;
      this.showStartupDomains = showStartupDomains;

      try {
         // Setting several icons at once on the frame needs Java 1.6,
         // so the method is looked up and invoked by reflection.
         String javaVersion = System.getProperty("java.version");
         // The first three characters of java.version are parsed, so "1.8.0" gives 1.8 and
         // "11.0.2" gives "11." and so 11.0, and both reach the multi-icon branch.
         double version = Double.parseDouble(javaVersion.substring(0, Math.min(3, javaVersion.length())));
         boolean canSetMutipleIcons = (version >= 1.6 ? true : false);
         if (canSetMutipleIcons) {
            // This code is only executed for Version 1.6 or better
            ArrayList icons = new ArrayList();
            icons.add(ImageUtil.loadImage("r3logo16.gif")); 
            icons.add(ImageUtil.loadImage("pslogo32.gif")); 
            icons.add(ImageUtil.loadImage("pslogo64.gif")); 
            // The three logo images are handed to the frame's setIconImages through reflection,
            // with the list as the single argument.
            Method m = frame.getClass().getMethod("setIconImages", new Class[] { List.class });
            if (m != null) {
               m.invoke(frame, new Object[] {icons});
            } else {
               Verify.isTrue(false, "Expected to be able to invoke setIconImages for login dialog!");
               // Fallthrough to revert to displaying a single icon
               frame.setIconImage(ImageUtil.loadImage("r3logo16.gif"));
            }
         } else {
            // Version < 1.6, just set icon to default
            frame.setIconImage(ImageUtil.loadImage("r3logo16.gif"));
         }
         setTitle(bundle.getString("Config_Login"));
         initComponents();
         pack();
         // The font and margins are read after the first pack, copied onto the login ID field so
         // both text fields look alike, and pack runs again to relayout with them.
         Font passwordFieldFont = passwordField.getFont();
         Insets passwordFieldMargins = passwordField.getMargin();         
         loginIdField.setFont(passwordFieldFont);
         loginIdField.setMargin(new Insets(
        		 passwordFieldMargins.top,passwordFieldMargins.left,
				passwordFieldMargins.bottom,passwordFieldMargins.right));
         loginIdField.repaint();
         pack();
         rememberIdCheckBox.setHighlighted(true);
         rememberPasswordCheckBox.setHighlighted(true);
         skipCheckBox.setHighlighted(true);
         // Load up the Domains combo to show only the active ones marked for startup
         int count = 0;
         // Only active domains whose StartupData value is "true" are added, and selectedIndex
         // counts among the added ones. For example, with A inactive and B a matching startup
         // domain, B becomes index 0; if several match, the last one wins.
         if(showStartupDomains){
	          for(int i=0; i<domains.size(); i++) {
	             DomainObject dom = (DomainObject) domains.get(i);
	             String tempServUrl=dom.getServletURL();
	         	String showOption = (String)dom.get("StartupData");
	         	
	             if (dom.isActive() && (showOption != null && showOption.equals("true"))) {	 
	               domainComboBox.addItem(dom);
	               
	               currentDomain.getServletURL();
	               if (tempServUrl.equals(currentDomain.getServletURL())) {
	                  selectedIndex = count;
	                  domainComboBox.setSelectedItem(dom);
	               }
	              count ++;
	             }
	          }
         }
         // count is 0 when startup domains are not shown or none qualify; the combo then holds
         // just currentDomain and is disabled.
         if (count == 0) {
            domainComboBox.addItem(currentDomain);
            selectedIndex = 0;
            domainComboBox.setSelectedIndex(selectedIndex);
            domainComboBox.setEditable(false);
            domainComboBox.setEnabled(false);
         }
         savedProperties = Util.loadSettings();
         // A login ID passed in authParms takes precedence over the saved CL value.
         if (loginId != null && loginId.length() > 0) {
            loginIdField.setText(loginId);
         } else if (savedProperties.getProperty("CL") != null) {
            loginId = savedProperties.getProperty("CL");
            loginIdField.setText(loginId);
         }
         rememberIdCheckBox.setSelected(false);
         if (savedProperties.getProperty("CL") != null) {
            rememberIdCheckBox.setSelected(true);
         }
         if (!loginIdEditable) {
            loginIdField.setEditable(false);
         }
         // A passed password is shown as is; otherwise a saved CP value is shown only as the
         // placeholder.
         if (password != null && password.length > 0) {
            passwordField.setText(new String(password));
         } else if (savedProperties.getProperty("CP") != null) {
            passwordField.setText(passwordPlaceholder);
            rememberPasswordCheckBox.setSelected(true);
         }
         // Whatever happened above, this checkbox ends up selected exactly when a CP value is
         // saved.
         rememberPasswordCheckBox.setSelected(false);
         if (savedProperties.getProperty("CP") != null) {
            rememberPasswordCheckBox.setSelected(true);
         }
         // The skip box is usable only while both remember boxes are selected, and its initial
         // tick comes from the presence of CSkip.
         if (rememberIdCheckBox.isSelected() && rememberPasswordCheckBox.isSelected()) {	
            skipCheckBox.setEnabled(true);
            if (savedProperties.getProperty("CSkip") != null) {	         
               skipCheckBox.setSelected(true);
            }	         
          } else {
            skipAllowed = false;
            skipCheckBox.setSelected(false);
            skipCheckBox.setEnabled(false);
         }
      } catch (Throwable e) {
         ErrorProcessing.reportQuietlyWithContext(e, "Initialization error in LoginDlg");
      }
      // When an ID is already filled in, the cursor goes straight to the password.
      if (loginId != null && loginId.length() > 0) {
         passwordField.requestFocus();
      }


   }

	public int getFieldData() {
		return (result);
	}
	
	/**
	 * Reflects the combo selection only after saveSettings has stored it in currentDomain.
	 */
	public String getCurrentServletURL() {
		return (currentDomain.getServletURL());
	}


	/**
	 * The layout stacks the logo, a dark spacer 12 pixels tall from its ipady, and the form, with
	 * OK and Cancel aligned to the right below them; the component names give each control a
	 * stable identifier.
	 */
	private void initComponents() throws Exception {
		setName("dlgConfigLogin");
		loginIdField.setName("tfLoginID");
		passwordField.setName("tfPassword");
		domainComboBox.setName("cbDomain");
		rememberIdCheckBox.setName("chkRememberID");
		rememberPasswordCheckBox.setName("chkRememberPassword");
		emptyBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
		contentPanel.setLayout(borderLayout);
		contentPanel.setBorder(emptyBorder);
		centerPanel.setLayout(centerLayout);
		logoLabel.setBackground(new Color(255, 255, 255));
		logoBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
		logoLabel.setBorder(logoBorder);
		logoLabel.setOpaque(true);
		logoLabel.setHorizontalAlignment(SwingConstants.CENTER);	
		logoLabel.setPreferredSize(new Dimension(359, 83));
		logoLabel.setIcon(ImageUtil.loadIcon("logindlg.png"));
		okButton.setBundleText(bundle, "OK1");
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onOk(e);
			}
		});
		cancelButton.setBundleText(bundle, "Cancel1");	
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCancel(e);
			}
		});
		buttonPanel.setLayout(flowLayout);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		flowLayout.setAlignment(FlowLayout.RIGHT);
		buttonLayout.setHgap(5);
		okCancelPanel.setLayout(buttonLayout);
		formPanel.setLayout(formLayout);
		// A single listener serves both remember boxes, so onCheckBoxChanged tells them apart by
		// event source.
		ItemListener pll = new java.awt.event.ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				onCheckBoxChanged(e);
			}
		};
		loginIdLabel.setLabelFor(loginIdField);
		loginIdLabel.setBundleText(bundle, "_Login_ID_1");
		if (loginId != null && loginId.length() > 0) {	         
			loginIdField.setText(loginId);
			passwordField.requestFocus();
		} else {
			loginIdField.requestFocus();
		}
		rememberIdCheckBox.setTextFromBundle(bundle, "Remember_ID_");
		rememberIdCheckBox.addItemListener(pll);
		passwordLabel.setLabelFor(passwordField);
		passwordLabel.setBundleText(bundle, "_Password_1");
		passwordField.setColumns(20);
		rememberPasswordCheckBox.setTextFromBundle(bundle, "_Remember_password_");
		rememberPasswordCheckBox.addItemListener(pll);
		domainLabel.setLabelFor(domainComboBox);
		domainLabel.setBundleText(bundle, "Domain_");
		skipCheckBox.setTextFromBundle(bundle, "Skip_this_dialog_in_future");
		spacerLabel.setBackground(new Color(22, 22, 22));
		spacerLabel.setOpaque(true);
		centerPanel.add(logoLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		centerPanel.add(spacerLabel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
		GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 12));
		centerPanel.add(formPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
		GridBagConstraints.BOTH, new java.awt.Insets(24, 12, 6, 12), 0, 0));
		buttonPanel.add(okCancelPanel, null);
		okCancelPanel.add(okButton, null);
		okCancelPanel.add(cancelButton, null);
		// Each row's label uses curRow and its field uses curRow++, so label and field share a
		// row. Tracing it gives row 0 ID, 1 remember ID, 2 password, 3 remember password, 4
		// domain, 5 skip.
		int curRow = 0;
		formPanel.add(loginIdLabel, new GridBagConstraints(0, curRow, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		formPanel.add(loginIdField, new GridBagConstraints(1, curRow++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
		GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 12, 0, 0), 0, 0));
		formPanel.add(rememberIdCheckBox, new GridBagConstraints(1, curRow++, 3, 1, 0.9, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 12, 0, 0), 0, 0));
		formPanel.add(passwordLabel, new GridBagConstraints(0, curRow, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new java.awt.Insets(8, 0, 0, 0), 0, 0));
		formPanel.add(passwordField, new GridBagConstraints(1, curRow++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
		GridBagConstraints.HORIZONTAL, new java.awt.Insets(8, 12, 0, 0), 0, 0));
		formPanel.add(rememberPasswordCheckBox, new GridBagConstraints(1, curRow++, 2, 1, 0.9, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 12, 0, 0), 0, 0));
		formPanel.add(domainLabel, new GridBagConstraints(0, curRow, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new java.awt.Insets(8, 0, 0, 0), 0, 0));
		formPanel.add(domainComboBox, new GridBagConstraints(1, curRow++, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
		GridBagConstraints.HORIZONTAL, new java.awt.Insets(8, 12, 0, 0), 0, 0));
		formPanel.add(skipCheckBox, new GridBagConstraints(0, curRow++, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
		GridBagConstraints.NONE, new java.awt.Insets(12, 0, 0, 0), 0, 0));
		contentPanel.add(centerPanel, BorderLayout.CENTER);
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Pressing Enter anywhere in the dialog triggers OK.
		getRootPane().setDefaultButton(okButton);
	}

	// The skip option is only available while both the ID and the password are remembered
	public void onCheckBoxChanged(ItemEvent evt) {	
		// Selecting either box enables skip only if the other is also selected; deselecting either
		// clears and disables skip.
		ItemSelectable source = evt.getItemSelectable();
		if ((source == rememberIdCheckBox) || (source == rememberPasswordCheckBox)) {
			if (evt.getStateChange() == ItemEvent.SELECTED) {
				if (rememberIdCheckBox.isSelected() && rememberPasswordCheckBox.isSelected()) {				
					skipCheckBox.setEnabled(true);
				}
			} else if (evt.getStateChange() == ItemEvent.DESELECTED) {
				skipCheckBox.setSelected(false);
				skipCheckBox.setEnabled(false);
			}
		}
	}

	/**
	 * Reads the fields into loginId and password, so it must run before saveSettings, which copies
	 * those values.
	 */
	private void captureCredentials() {
		this.loginId = loginIdField.getText();
		char[] tmpPass;
		try {
			tmpPass = passwordField.getPassword();
		} catch (NullPointerException npe) {
			tmpPass = new char[0];
		}
		// If a saved CP exists and the field still holds exactly the placeholder, the saved string
		// is reused unchanged. Otherwise the typed text goes through Enigma.encryptString, and the
		// temporary array is blanked with spaces.
		if ((savedProperties.getProperty("CP") != null)
				&& (Arrays.equals(tmpPass, passwordPlaceholder.toCharArray())))
		{
			password = savedProperties.getProperty("CP").toCharArray();
		}else {
			password = Enigma.encryptString(new String(tmpPass)).toCharArray();	
			Arrays.fill(tmpPass, ' ');
		}
		// Only generate passwordHash and loginIdHash if connection
		// is HTTPS and client is a fat client
		if (Util.isFatClient() && (currentDomain.getProtocol() + currentDomain.getServletURL()).toLowerCase().startsWith("https")) {
			String sPassword = new String();			
			sPassword = String.copyValueOf(password);						
			// The hash is taken of the stored form just computed, not of the typed characters.
			passwordHash = hashString(sPassword);
			loginIdHash = hashString(loginId);
		}
	}

	/**
	 * Copies the combo selection and the captured credentials into authParms. Each remember box
	 * then either sets or removes its key before the file is saved. A failure is shown in a
	 * message dialog instead of being thrown, so onOk still confirms.
	 */
	public void saveSettings() {
		try {			
			this.currentDomain = (DomainObject) this.domainComboBox.getSelectedItem();
			this.authParms.domain = this.currentDomain;
			this.authParms.loginId = loginId;
			this.authParms.password = new String(this.password);
			if (rememberIdCheckBox.isSelected()) {
				this.savedProperties.setProperty("CL", this.loginId);
			} else {
				this.savedProperties.remove("CL");
			}
			if (this.rememberPasswordCheckBox.isSelected()) {
				String stringPass = new String(this.password);			
				this.savedProperties.setProperty("CP", stringPass);
			} else {
				this.savedProperties.remove("CP");
			}
			if (this.skipCheckBox.isSelected()) {
				this.savedProperties.setProperty("CSkip", "true");
			} else {
				this.savedProperties.remove("CSkip");
			}
			Util.saveSettings(this.savedProperties);
		} catch (Exception e) {
			MessageDialog.showMessage(
				bundle.getString( "Could_not_save_data_for_next_") + e.getMessage(), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Returns the Base64 text of the SHA digest of the UTF-8 bytes. If the digest cannot be
	 * created or updated, it returns Enigma.encryptString of the input instead, and the caller
	 * gets no sign of which form it received.
	 */
	private String hashString(String stringToHash) {
		MessageDigest sha;
		String stringToPass = null;
		try {			
			sha = MessageDigest.getInstance("SHA");	
			sha.update(stringToHash.getBytes("UTF-8"));	
		} catch (Throwable e) {
			System.out.println("Failed to access JCE");
			// Use encryption to encrypt info
			stringToPass = Enigma.encryptString(stringToHash);
			return (stringToPass);
		}
		byte raw[] = sha.digest();
		// SHA yields 20 bytes, which Base64 encodes as 28 characters including one padding sign.
		stringToPass = Base64.encodeBase64String(raw);		
		return (stringToPass);
	}

	/**
	 * confirmed and result are set only if capture and save both return normally. The wait cursor
	 * pushed first is always popped in finally, even when an error is reported.
	 */
	public void onOk(ActionEvent e) {
		try {
			CursorMgr.pushWaitCursor();
			captureCredentials();
			saveSettings();	
			confirmed = true;
			result = 1;
			dispose();
		} catch (Throwable t) {
			ErrorProcessing.report(t);
		} finally {
			CursorMgr.popCursor();
		}
	}

	/**
	 * Cancel leaves confirmed false and writes nothing back to authParms or the settings.
	 */
	public void onCancel(ActionEvent e) {
		result = 0;
		dispose();
	}
	
	/**
	 * A mutable holder: the constructor reads all three fields, and saveSettings overwrites all
	 * three after OK.
	 */
	public static class AuthenticationParms
	{
		public DomainObject domain;
		public String loginId;
		public String password;
		
		public AuthenticationParms(DomainObject o, String s1, String s2)
		{
			this.domain = o;
			this.loginId = s1;
			this.password = s2;
		}
		
	}

	/**
	 * A combo box of the languages of a locale list such as "en_US;de_DE", shown by their display
	 * names; the maps translate between the codes and the names shown.
	 */
	public static class LocaleComboBox extends ExtJComboBox
	{
		/**
		 * The linked map keeps codes in list order, while nameToCode serves reverse lookups from
		 * the shown name.
		 */
		private Map codeToName = new LinkedHashMap();
		private Map nameToCode = new HashMap();

		/**
		 * @param localeList the locale codes, separated by ';'
		 * @param selectedCode the code selected at first, or null
		 */
		public LocaleComboBox(String localeList, String selectedCode)
		{
			// Codes are split on ';' and trimmed, and blank or repeated codes are skipped; "en_US;
			// de_DE;en_US;" yields two entries.
			if (localeList != null) {
				String[] codes = localeList.split(";");
				for (int i = 0; i < codes.length; i++) {
					String code = codes[i].trim();
					if (code.length() == 0 || codeToName.containsKey(code))
						continue;
					String[] parts = code.split("_");
					// Only the first two '_' parts are used, as language and country, and any
					// further part is ignored.
					Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
					// Each name is rendered in its own locale's language.
					String name = locale.getDisplayName(locale);
					codeToName.put(code, name);
					// If two codes give the same name, both names are added to the list but
					// nameToCode keeps only the later code.
					nameToCode.put(name, code);
					addItem(name);
				}
			}
			// A null or unknown code leaves the combo's default selection.
			if (selectedCode != null && codeToName.containsKey(selectedCode))
				setSelectedItem(codeToName.get(selectedCode));
		}

		/** @return the display name of each locale code */
		public Map getCodeToName()
		{
			// Returns the map held by the combo itself, so changes made by the caller alter its
			// mapping.
			return codeToName;
		}

		/** @return the locale code of each display name */
		public Map getNameToCode()
		{
			return nameToCode;
		}
	}
}
