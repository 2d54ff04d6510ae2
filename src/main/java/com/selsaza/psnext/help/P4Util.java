/*
 * Wraps P4 access for the help editor. isAvailable lazily builds a shared Env from the .psnextP4
 * properties file, and openForAdd and openForEdit use that Env to open a file into a pending
 * change list. They reuse the number stored under LastS5Change when that change still exists with
 * status 1; otherwise they commit a new change and save its number back. An init failure switches
 * to offline mode, and isAvailable then stops calling init. Results are reported through
 * showMessage, which queues a borderless, always-on-top button frame on the event dispatch thread,
 * and a one-shot timer hides and disposes that frame after the given seconds.
 */
package com.selsaza.psnext.help;

import com.perforce.api.Change;
import com.perforce.api.Env;
import com.perforce.api.FileEntry;
import com.perforce.api.Utils;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;
import com.sun.awt.AWTUtilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.Popup;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.LineBorder;

public class P4Util {

	private static Log log = Log.getLoggerFor(P4Util.class);

	/**
	 * Shared P4 environment. It stays null until init succeeds, and init resets it to null on
	 * failure, so isAvailable reports only whether it is set.
	 */
	private static Env env = null;

	/**
	 * Contents of .psnextP4, loaded once. The open methods write LastS5Change into this same
	 * object, and saveProperties writes the whole object back.
	 */
	private static Properties p4Properties = null;

	/**
	 * Number of the change list last used for opens, held as text. The value "0" means none, which
	 * makes the open methods commit a new change.
	 */
	private static String lastChange = "0";

	/**
	 * Set by any init failure and by any openForEdit failure. While it is true, isAvailable skips
	 * init and returns whether env is set, which can still be true after an openForEdit failure.
	 */
	private static boolean offline = false;

	/* isAvailable will also init perforce on demand */

	public static boolean isAvailable() {
		if (offline == false) {
			if (env == null) {
				init();
			}
		}
		return (env != null);
	}

	/**
	 * Returns true only when the properties load and the new Env passes checkValidity. Every
	 * failure shows a dialog, clears env and sets offline.
	 */
	private static boolean init() {
		try {
			// Probes for the P4 API class first, so a missing jar reaches the
			// ClassNotFoundException branch with its own message.
			Class.forName("com.perforce.api.Env");
			if (p4Properties == null) {
				p4Properties = loadProperties();
			}
			if (p4Properties == null) {
				MessageDialog.showMessage("Invalid Perforce environment, Missing .psnextP4 properties file.\nAssuming offline mode.\n");
				offline = true;
				return false;
			}
			// A missing key gives "0", and an empty value is also mapped to "0", so the open
			// methods treat both cases as having no previous change.
			lastChange = p4Properties.getProperty("LastS5Change", "0");
			if (lastChange != null && lastChange.isEmpty()) {
				lastChange = "0";
			}
			env = new Env(p4Properties);
			// If validation throws, the Throwable branch resets env to null, so an Env that failed
			// its check is not kept.
			env.checkValidity();
			return true;

		} catch (ClassNotFoundException e) {
			MessageDialog.showMessage("Perforce class files not found on classpath.\nAdd p4.jar to classpath.\nAssuming offline mode.\n\n");
			env = null;
			offline = true;
			return false;
		} catch (Throwable t) {
			MessageDialog.showMessage("Invalid Perforce environment, server may be down.\nAssuming offline mode.\n\n" + t.getMessage());
			env = null;
			offline = true;
			return false;
		}
	}

	/**
	 * Returns null, not an empty Properties, when the file is missing or unreadable. init relies
	 * on that null to enter offline mode.
	 */
	public static Properties loadProperties() {
		Properties props = new Properties();
		FileInputStream s = null;
		try {
			s = new FileInputStream(getPropertiesFile());
			props.load(s);
			s.close();
		} catch (Exception e) {
			props = null;
		} finally {
			// Closes the stream on the error path. On success the stream is already closed, and
			// closeQuietly absorbs the second close.
			closeQuietly(s);
		}
		return props;
	}

	/**
	 * Overwrites .psnextP4 with every entry of p. A failure only shows a dialog, so callers cannot
	 * tell whether the change number was stored.
	 */
	public static void saveProperties(Properties p) {
		FileOutputStream s = null;
		try {
			s = new FileOutputStream(getPropertiesFile());
			p.store(s, null);
			s.close();
		} catch (Exception e) {
			MessageDialog.showMessage("Could not save p4 properties\n" + e.getMessage(), 0);
		} finally {
			closeQuietly(s);
		}
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				// already closed or not closable; nothing more to do
			}
		}
	}

	public static File getPropertiesFile() {

		// Prefers the home directory and falls back to user.dir when user.home is unset.
		String path = System.getProperty("user.home");

		if (path == null)
			path = System.getProperty("user.dir");

		if (path == null)
			path = "";

		return new File(path, ".psnextP4");
	}

	public static boolean openForAdd(String path) {
		// This default description is used only if a new change list has to be committed.
		return openForAdd("S5 UI Updates", path);
	}

	public static boolean openForAdd(String description, String path) {
		// Shows the fading confirmation by default.
		return openForAdd(description, path, true);
	}

	/**
	 * Returns true once the file is opened for add. It returns false when P4 is unavailable or any
	 * step throws; a failure is printed to standard output only and leaves offline unchanged.
	 */
	public static boolean openForAdd(String description, String path, boolean show) {

		boolean opened = false;
		try {
			isAvailable(); // this will initialize P4 Util, on demand

			if (env != null) {
				Change change = null;
				// With a non-empty description, the file goes into the remembered change or a new
				// described one. With a null or empty description, it goes into a new Change built
				// without env.
				if (description != null && description.length() > 0) {
					boolean opendir = true;
					if (!lastChange.equals("0")) {
						// Reuse the last change list when it still exists and has status 1
						change = Change.getChange(env, lastChange, true);
						// sync refreshes the change from the server. A number that no longer
						// exists shows up as "no such change" in the description.
						change.sync();
						if (change.getDescription().indexOf("no such change") == -1 && change.getStatus() == 1) {
							opendir = false;
						}
					}

					// Example: when lastChange is "0", or change 1234 came back with another
					// status, a new change is committed. Its number becomes lastChange and is
					// written to .psnextP4 at once, so the next call reuses it.
					if (opendir) {
						change = new Change(env);
						change.setDescription(description);
						change.commit();
						lastChange = Integer.toString(change.getNumber());
						p4Properties.setProperty("LastS5Change", lastChange);
						saveProperties(p4Properties);
					}

					FileEntry.openForAdd(env, path, change);
					change.resolve(true);
					// Reports through MessageDialog and also, when show is true, through the
					// fading frame.
					MessageDialog.showMessage("P4 Opened file for add: " + path);
					// When path lacks "psnext_", the whole path is shown.
					int i = Math.max(0, path.indexOf("psnext_"));
					if (show) {
						// Example: for /ws/src/psnext_help/a.txt the frame shows
						// psnext_help/a.txt.
						showMessage("<HTML><B>P4 Opened for add: </B><BR>" + path.substring(i) + "</HTML>");
					}
					opened = true;
				} else {
					// Built without env, and committed before use as in the described branch.
					change = new Change();
					change.commit();

					FileEntry.openForAdd(env, path, change);
					change.resolve(true);

					MessageDialog.showMessage("P4 Opened file for add: " + path);
					int i = Math.max(0, path.indexOf("psnext_"));
					if (show) {
						showMessage("<HTML><B>P4 Opened for add: </B><BR>" + path.substring(i) + "</HTML>");
					}
					opened = true;
				}

			} else {
				System.out.println("P4 not configured.");
			}
		} catch (Exception e) {
			System.out.println("P4 OpenedForAdd failed on file: " + path + "\n"
			        + "Check .psnextP4 file.\n"
			        + e.getMessage());
		} finally {
			// Utils.cleanUp runs after every attempt made with an environment, whether it
			// succeeded or failed.
			if (env != null) {
				Utils.cleanUp();
			}
		}
		return opened;
	}

	public static boolean openForEdit(String path) {
		return openForEdit("S5 UI Updates", path);
	}

	public static boolean openForEdit(String description, String path) {
		return openForEdit(description, path, true);
	}

	/**
	 * Returns true at once, showing nothing, when a file with the same depot path is already open.
	 * Otherwise it returns true only after the file has been opened for edit.
	 */
	public static boolean openForEdit(String description, String path, boolean show) {

		boolean opened = false;
		try {
			isAvailable(); // this will initialize P4 Util, on demand
			if (env != null) {
				boolean alreadyAdded = false;
				FileEntry file = new FileEntry(env, path);
				file.sync(); // open for edit may have been called on a file
				// already added.
				String depotPath = file.getDepotPath(); // check against each
				// open for edit.
				Iterator _openFiles = FileEntry.getOpened(env, false).iterator();
				while (_openFiles.hasNext()) {
					FileEntry entry = (FileEntry) _openFiles.next();
					// Entries with a null depot path are skipped, and a null depotPath for the
					// target matches no entry.
					if (entry.getDepotPath() != null && entry.getDepotPath().equals(depotPath)) {
						// this file is already opened
						return true;
					}
				}
				if (!alreadyAdded) {
					if (description != null && description.length() > 0) {
						Change change = null;
						boolean opendir = true;
						if (!lastChange.equals("0")) {
							// Reuse the last change list when it still exists and has status 1
							change = Change.getChange(env, lastChange, true);
							change.sync();
							if (change.getDescription().indexOf("no such change") == -1 && change.getStatus() == 1) {
								opendir = false;
							}
						}

						if (opendir) {
							change = new Change(env);
							change.setDescription(description);
							change.commit();
							lastChange = Integer.toString(change.getNumber());
							p4Properties.setProperty("LastS5Change", lastChange);
							saveProperties(p4Properties);
						}

						if (alreadyAdded == false) {
							FileEntry.openForEdit(env, path, true, false, change);
							int i = Math.max(0, path.indexOf("psnext_"));
							if (show) {
								showMessage("<HTML><B>P4 Opened for edit: </B><BR>" + path.substring(i) + "</HTML>");
							}
							System.out.println("P4 Opened for edit: " + path.substring(i));
							opened = true;
						}
					} else {
						if (alreadyAdded == false) {
							// Without a description, the FileEntry synced above opens itself, and
							// no change list is chosen here.
							file.openForEdit();
							int i = Math.max(0, path.indexOf("psnext_"));
							if (show) {
								showMessage("<HTML><B>P4 Opened for edit: </B><BR>" + path.substring(i) + "</HTML>");
							}
							System.out.println("P4 Opened for edit: " + path.substring(i));
							opened = true;
						}
					}
				}
			}

		} catch (Exception e) {
			System.out.println("P4 OpenedForEdit failed on file: " + path + "\n" + e.getMessage());
			int i = Math.max(0, path.indexOf("psnext_"));
			if (show) {
				showMessage("<HTML><B>P4 OpenedForEdit failed on file: </B><BR>" + path.substring(i) + "<BR><BR>" + e.getMessage() + "<BR><BR>Assuming offline mode.</HTML>");
			}
			// Unlike openForAdd, a failure here sets offline, so later isAvailable calls stop
			// attempting init. env is left as it was.
			offline = true;
		} finally {
			if (env != null) {
				Utils.cleanUp();
			}
		}
		return opened;
	}

	public static void showMessage(String text) {
		// Shows the message for three seconds by default.
		showMessage(text, 3);
	}

	public static void showMessage(String text, int seconds) {
		// Always centres the frame.
		showMessageAsync(text, seconds, true);
	}

	/**
	 * Each message is queued to the event dispatch thread, where showFadingFrame is called.
	 */
	public static void showMessageAsync(final String text, final int seconds, final boolean center) {
		Runnable r = new Runnable() {

			public void run() {
				showMessageNow(text, seconds, center);
			}

		};
		// Can be called from any thread; it returns before the frame exists.
		SwingUtilities.invokeLater(r);
	}

	/**
	 * Builds the frame, packs it to fit the button text, then places it. Like all Swing work it
	 * belongs on the event dispatch thread, which showMessageAsync arranges.
	 */
	private static void showFadingFrame(String text, final int seconds, boolean center) {
		final FadingFrame frame = new FadingFrame("FadingFrame");
		int width = 0;
		int height = 0;
		AWTUtilities.isTranslucencySupported(AWTUtilities.Translucency.TRANSLUCENT);

		JButton button = new JButton(text);
		button.setMargin(new Insets(2, 2, 2, 2));
		frame.getContentPane().add(button);
		frame.setUndecorated(true);
		frame.pack();
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		// Starts from the pointer position. In the centred case that position is replaced only
		// when an active component or the main window exists.
		Point p = MouseInfo.getPointerInfo().getLocation();
		if (center) {
			// Center on the active component, or else on the main client window
			Component active = Util.getActiveComponent();
			if (active != null) {
				p.x = active.getX();
				p.y = active.getY();
				width = active.getWidth();
				height = active.getHeight();
			} else if (Client.getMainWindow() != null) {
				p.x = Client.getMainWindow().getX();
				p.y = Client.getMainWindow().getY();
				width = Client.getMainWindow().getWidth();
				height = Client.getMainWindow().getHeight();
			}

			// Example: an 800x600 window at (100,50) and a 200x40 frame give (400,330). rem is
			// clamped to 0, so a frame larger than the window is pinned to the window's corner.
			// With no window, width and height stay 0 and the frame stays at the pointer.
			Dimension frameSize = frame.getSize();
			int rem = width - frameSize.width;
			if (rem < 0) {
				rem = 0;
			}
			p.x += rem / 2;
			rem = height - frameSize.height;
			if (rem < 0) {
				rem = 0;
			}
			p.y += rem / 2;
		} else {
			// When not centred, the frame is centred horizontally on the pointer and placed 20
			// pixels below it.
			Dimension frameSize = frame.getSize();
			p.x -= frameSize.width / 2;
			p.y += 20;
		}
		frame.setLocation(p.x, p.y);

		// Clicking the message hides it early; the timer below still disposes it.
		button.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				frame.setVisible(false);
			}

		});

		frame.setAlwaysOnTop(true);
		frame.setVisible(true);
		frame.toFront();

		// Each call starts a one-shot Swing timer that hides and disposes the frame.
		Timer hideTimer = new Timer(seconds * 1000, new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				frame.setVisible(false);
				frame.dispose();
			}
		});
		// Without setRepeats(false), the listener would run again every interval on a frame that
		// is already disposed.
		hideTimer.setRepeats(false);
		hideTimer.start();
	}

	/**
	 * Frame whose opacity steps by 0.1 on each timer event while a fade timer is set. A fade-in
	 * stops at 1.0 and clears its timer; a fade-out stops at 0 and then hides and disposes the
	 * frame.
	 */
	public static class FadingFrame extends JFrame implements ActionListener {

		/**
		 * Starts at 0. The fade direction comes from whichever timer field is non-null, and
		 * fade-in is checked first.
		 */
		private float opacity = 0.0f;
		private Timer fadeOutTimer = null;
		private Timer fadeInTimer = null;
		public JFrame frame = this;

		public FadingFrame(String title) throws HeadlessException {
			super(title);
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			if (fadeInTimer != null) {
				opacity += .1;
				if (opacity >= 1.0f) {
					// Clamping keeps float rounding from leaving the 0 to 1 range that
					// setWindowOpacity accepts.
					opacity = 1.0f;
					fadeInTimer.stop();
					fadeInTimer = null;
				}
				AWTUtilities.setWindowOpacity(this, opacity);
				paint(this.getGraphics());
			} else if (fadeOutTimer != null) {
				opacity += -.1;
				if (opacity <= 0) {
					opacity = 0;
					fadeOutTimer.stop();
					fadeOutTimer = null;
				}
				AWTUtilities.setWindowOpacity(this, opacity);
				paint(this.getGraphics());

				// The frame is disposed on the step that reaches 0, after the final opacity has
				// been applied.
				if (opacity <= 0) {
					setVisible(false);
					this.removeAll();
					dispose();
				}
			}
		}
	}

	/**
	 * Panel that paints its own background over its children at the current opacity, stepping by
	 * 0.03 per timer event. About 34 events take opacity from 0 to the 1.0 clamp, and at that
	 * point fade-in hides and disposes owner.
	 */
	public static class FadingMirror extends JPanel implements ActionListener {

		private float opacity = 0.0f;
		private Timer fadeInTimer = null;
		private Timer fadeOutTimer = null;
		private JFrame owner;

		@Override
		public void actionPerformed(ActionEvent event) {
			if (fadeInTimer != null) {
				opacity += 0.03;
				if (opacity >= 1.0f) {
					opacity = 1.0f;
					fadeInTimer.stop();
					owner.setVisible(false);
					fadeInTimer = null;
				}
				repaint();
				if (opacity >= 1.0f) {
					owner.dispose();
				}
			} else if (fadeOutTimer != null) {
				opacity += -.03;
				if (opacity <= 0) {
					opacity = 0;
					fadeOutTimer.stop();
					fadeOutTimer = null;
				}
				repaint();
			}
		}

		@Override
		public void paint(Graphics g1) {
			super.paint(g1);
			Graphics2D g = (Graphics2D) g1;
			// SRC_OVER at this alpha lays the background over what super.paint drew, so at 1.0 the
			// children are fully covered.
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
			g.setColor(this.getBackground());
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
		}

	}

	/**
	 * Synchronous variant; callers off the event dispatch thread should use showMessageAsync.
	 */
	public static void showMessageNow(String text, final int seconds, boolean center) {
		showFadingFrame(text, seconds, center);
	}

	public static class UndecoratedFrame extends JFrame {

		private LineBorder border = new LineBorder(Color.BLUE, 4);

		/**
		 * Keeps its decorations and strips buttons from its tree before the close button is added,
		 * so that button survives. It then sets a root-pane frame decoration with a 4-pixel blue
		 * border, sizes itself to 400 by 340 and shows itself.
		 */
		public UndecoratedFrame() {
			final UndecoratedFrame frame = this;
			setUndecorated(false);
			removeDecorationButtons(this);
			getRootPane().setWindowDecorationStyle(JRootPane.FRAME);
			getRootPane().setBorder(border);
			JButton button = new JButton("close");
			button.setMargin(new Insets(2, 2, 2, 2));
			getContentPane().add(button);

			button.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					frame.setVisible(false);
				}

			});

			setSize(400, 340);
			setVisible(true);
		}

		/**
		 * Walks the tree depth first, removing JButtons with the three accessible names and any
		 * other AbstractButton that has a parent.
		 */
		public void removeDecorationButtons(Component component) {
			// Remove the title pane buttons (Maximize, minimize and close)
			// and any other button found in the component tree
			if (component instanceof JButton) {
				String name = ((JButton) component).getAccessibleContext().getAccessibleName();

				System.out.println(name);
				if (name.equals("Maximize") || name.equals("Iconify") || name.equals("Close")) {
					component.getParent().remove(component);
				}
			}
			// The parent check also skips a button already removed just above.
			if (component instanceof AbstractButton && component.getParent() != null) {
				component.getParent().remove(component);
			}

			if (component instanceof Container) {
				// getComponents returns a copy of the array, so removing children during the loop
				// does not disturb it.
				final Component[] children = ((Container) component).getComponents();
				for (final Component child : children) {
					removeDecorationButtons(child);
				}
			}
		}
	}

	/**
	 * Hides, without disposing, the frame that must be assigned to the field before the listener
	 * fires.
	 */
	public static final class HideFrameListener implements ActionListener {
		public JFrame frame;

		@Override
		public void actionPerformed(ActionEvent e) {
			frame.setVisible(false);
		}

	}

	public static final class HidePopupListener implements ActionListener {
		public Popup popup;

		public void actionPerformed(ActionEvent e) {
			popup.hide();
		}

	}

	/**
	 * Does the same as HidePopupListener, but as a Runnable, for example for
	 * SwingUtilities.invokeLater.
	 */
	public static final class HidePopupRunnable implements Runnable {
		public Popup popup;

		public void run() {
			popup.hide();
		}

	}
}
