package com.selsaza.psnext.light.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.RunAsyncCallback;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.i18n.client.LocaleInfo;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.selsaza.psnext.light.shared.LoginResponse;

import java.util.Date;

/**
 * Builds the login page: a language picker that reloads the page with the chosen locale, and the
 * credential form.
 */
public class LoginScreen {
	private VerticalPanel mainPanel = new VerticalPanel();
	private String countryCode = null;

	public LoginScreen() {
		this.buildUi();
	}

	private void buildUi() {
		mainPanel.setStyleName("wrapper");

		// Build the header panel, and add stuff to it...
		HorizontalPanel headerPanel = new HorizontalPanel();
		headerPanel.setStyleName("login-title");

		// The left-hand side of the panel is the selsaza logo.
		Image logoImage = new Image(timesheet.images.getSelsazaLogoResource()
				.getSafeUri());
		logoImage.setSize("224px", "45px");
		headerPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		headerPanel.add(logoImage);

		// The right-hand side of the panel holds the language selection.
		HorizontalPanel titlePanelContainer = new HorizontalPanel();
		titlePanelContainer.setStyleName("login-title-right");
		headerPanel.add(titlePanelContainer);
		titlePanelContainer.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		titlePanelContainer.add(new Label(timesheet.constants.languageLabel()));

		// Create a simple list box that lists available languages.
		final ListBox languagesListBox = new ListBox();
		languagesListBox.addItem("English", "en");
		languagesListBox.addItem("Français", "fr");
		languagesListBox.addItem("Deutsch", "de");
		languagesListBox.addItem("Español", "es");
		languagesListBox.addItem("日本語", "ja");

		// Split a locale name longer than two characters into language
		// and country parts.
		String currentLocale = LocaleInfo.getCurrentLocale().getLocaleName();
		// Assumes a longer name has the form "xx_YY". The country part is taken with its
		// separator, so "fr_CA" gives "_CA". Everything after the first two characters is kept.
		if (currentLocale.length() > 2) {
			countryCode = currentLocale.substring(2);
			currentLocale = currentLocale.substring(0, 2);
		}

		// Select the default locale that is set as the GWT locale.
		for (int index = 0; index < languagesListBox.getItemCount(); index++)
			if (languagesListBox.getValue(index).equals(currentLocale)) {
				languagesListBox.setSelectedIndex(index);
				break;
			}
		titlePanelContainer.add(languagesListBox);

		// Add a handler that kicks off a page reload if a different
		// language is selected.
		languagesListBox.addChangeHandler(new ChangeHandler() {
			public void onChange(ChangeEvent event) {
				String languageCode = languagesListBox
						.getValue(languagesListBox.getSelectedIndex());
				// The country suffix is only kept when the combined locale, such as "fr" + "_CA",
				// is one of the compiled locales. Otherwise the bare language is used.
				if (countryCode != null) {
					String[] availableLocaleNames = LocaleInfo
							.getAvailableLocaleNames();
					for (int index = 0; index < availableLocaleNames.length; index++) {
						if (availableLocaleNames[index]
								.equalsIgnoreCase(languageCode + countryCode)) {
							languageCode = languageCode + countryCode;
							break;
						}
					}
				}
				// The locale cookie lasts 365 days. Reloading the current URL makes GWT pick up
				// the new locale on startup.
				Cookies.setCookie(LocaleInfo.getLocaleCookieName(),
						languageCode, DateUtils.addDays(new Date(), 365));
				Window.Location.replace(Window.Location.getHref());
			}
		});

		// Add the header to the main panel.
		mainPanel.add(headerPanel);

		// Create all the visible controls for the "login" portion
		// of the screen.
		final Label remember = new Label(timesheet.constants.userNameLabel());
		remember.setWordWrap(false);
		final CheckBox rememberBox = new CheckBox(timesheet.constants.rememberMe());
		rememberBox.setWordWrap(false);
		final TextBox usernameBox = new TextBox();
		final Label passwordLabel = new Label(timesheet.constants.passwordLabel());
		passwordLabel.setWordWrap(false);
		final PasswordTextBox passwordBox = new PasswordTextBox();
		final Button button = new Button(timesheet.constants.loginButton());

		// Default the username field to what is saved in the cookie.
		if (Cookies.getCookie("username") != null) {
			usernameBox.setValue(Cookies.getCookie("username"));
			rememberBox.setValue(true);
		}

		// Lay out the login controls in a table.
		FlexTable layout = new FlexTable();
		Label startPanelTitle = new Label(timesheet.constants.loginHeader());
		layout.setWidget(0, 0, startPanelTitle);
		layout.getFlexCellFormatter().setColSpan(0, 0, 3);
		startPanelTitle.setStyleName("gwt-Label-Login");
		startPanelTitle.addStyleName("login-header");

		remember.setStyleName("gwt-Label-Login");
		layout.setWidget(1, 0, remember);

		// Enter in the username field clicks the login button.
		usernameBox.addKeyPressHandler(new KeyPressHandler() {
			public void onKeyPress(KeyPressEvent event) {
				if (event.getCharCode() == KeyCodes.KEY_ENTER)
					button.click();
			}
		});

		// Set the focus on the next run through the dispatch loop.
		// If remember is selected, focus goes to the password field,
		// otherwise to the username field.
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
			public void execute() {
				if (rememberBox.getValue())
					passwordBox.setFocus(true);
				else
					usernameBox.setFocus(true);
			}
		});

		usernameBox.setStyleName("LoginTextBox");
		layout.setWidget(1, 1, usernameBox);
		layout.setWidget(1, 2, rememberBox);

		passwordLabel.setStyleName("gwt-Label-Login");
		layout.setWidget(2, 0, passwordLabel);

		// Enter in the password field clicks the login button.
		passwordBox.addKeyPressHandler(new KeyPressHandler() {
			public void onKeyPress(KeyPressEvent event) {
				if (event.getCharCode() == KeyCodes.KEY_ENTER)
					button.click();
			}
		});
		passwordBox.setStyleName("LoginTextBox");
		layout.setWidget(2, 1, passwordBox);

		button.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				// The remember choice is saved before the credentials are checked, so the cookie
				// updates even when login is refused.
				if (rememberBox.getValue())
					Cookies.setCookie("username", usernameBox.getValue(),
							DateUtils.addDays(new Date(), 365));
				else
					Cookies.removeCookie("username");

				if (usernameBox.getText().length() == 0
						|| passwordBox.getText().length() == 0)
					new ErrorDialog(timesheet.constants.missingCredentials()).show();
				else {
					// Change mouse cursor to waiting state
					RootPanel.get().addStyleName("waitCursor");

					// The wait cursor set above must be removed on every callback path, or it
					// stays on.
					timesheet.service.authentificate(usernameBox.getText(),
							passwordBox.getText(),
							languagesListBox.getValue(languagesListBox
									.getSelectedIndex()),
							new AsyncCallback<LoginResponse>() {
								public void onSuccess(LoginResponse loginResult) {
									// A null response means the credentials were rejected. It is
									// not a transport error.
									if (loginResult == null) {
										// Change mouse cursor to default state
										RootPanel.get().removeStyleName(
												"waitCursor");

										ErrorDialog errorDialog = new ErrorDialog(
												timesheet.constants.loginFailed());
										errorDialog.show();
										return;
									}

									// Wait for the main screen code before leaving the login page.
									if (timesheet.screen == null) {
										final AsyncCallback<LoginResponse> loginCallback = this;
										final LoginResponse pendingResult = loginResult;
										GWT.runAsync(TimesheetLargeScreen.class, new RunAsyncCallback() {
											public void onSuccess() {
												if (timesheet.screen == null)
													timesheet.screen = new TimesheetLargeScreen();
												loginCallback.onSuccess(pendingResult);
											}

											public void onFailure(Throwable reason) {
												RootPanel.get().removeStyleName("waitCursor");
												new ErrorDialog(reason).show();
											}
										});
										return;
									}

									// Store the session values at the main app level.
									timesheet.labelOne = usernameBox.getText();
									timesheet.labelTwo = passwordBox.getText();
									timesheet.labelThree = languagesListBox
											.getValue(languagesListBox
													.getSelectedIndex());
									timesheet.labelFour = loginResult
											.getSessionKey();
									timesheet.labelFive = loginResult
											.getUserID();
									timesheet.startTime = loginResult
											.getServerGMTOffset();
									// One is subtracted from the start day the server sends, to
									// give a zero-based day.
									timesheet.pendingCount = loginResult
											.getStartDayOfWeek() - 1;
									// Units of "d", compared without regard to case, turn this
									// flag off.
									if (loginResult.getUnits().compareToIgnoreCase("d") == 0) {
										timesheet.enabled = false;
									}
									timesheet.setCurrentFormat(NumberFormat
											.getFormat(loginResult
													.getNumberFormat()));
									// Now move on to the main screen.
									timesheet.rootPanel.clear();
									Date defaultDate = new Date();
									// timesheet.screen is assigned by a runAsync callback, and
									// the check above waits for it, so it is set here.
									timesheet.screen
											.refreshDay(defaultDate);
									timesheet.rootPanel.add(timesheet.screen
											.createWidget());
									timesheet.rootPanel.setVisible(true);

									// Update the history tracker.
									timesheet.currentValue = Window.Location
											.getHref();
									// Adding a history token means navigation starts from the main
									// screen and not the login page.
									History.newItem(timesheet.defaultMode);
									// Change mouse cursor to default state
									RootPanel.get().removeStyleName("waitCursor");
								}

								public void onFailure(Throwable error) {
									// Change mouse cursor to default state
									RootPanel.get().removeStyleName(
											"waitCursor");

									new ErrorDialog(error).show();
									timesheet.rootPanel.setVisible(true);
								}
							});
				}
			}
		});

		layout.setWidget(3, 2, button);
		layout.getCellFormatter().setHorizontalAlignment(3, 2,
				HasHorizontalAlignment.ALIGN_RIGHT);
		layout.addStyleName("login");
		layout.setCellSpacing(5);

		// Attach the login panel to the main panel.
		mainPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		mainPanel.add(layout);

		// Load the large screen in the background.
		GWT.runAsync(TimesheetLargeScreen.class, new RunAsyncCallback() {
			public void onSuccess() {
				timesheet.screen = new TimesheetLargeScreen();
			}

			public void onFailure(Throwable reason) {
				new ErrorDialog(reason).show();
			}
		});
	}

	public Widget getWidget() {
		return mainPanel.asWidget();
	}

	/**
	 * Gives the "_YY" suffix parsed from the locale, or null when the locale name had two
	 * characters or fewer.
	 */
	public static String getCountryCode(LoginScreen loginScreen) {
		return loginScreen.countryCode;
	}
}
