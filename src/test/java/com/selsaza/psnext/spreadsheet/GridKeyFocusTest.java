/*
 * Drives a real frame, holding a grid and a second button, through the system event queue, so
 * every test is skipped when the environment is headless. setUp builds the frame on the event
 * dispatch thread, focuses cell 0,0 and waits until the cell pane owns the focus. The row model
 * refuses every write after it moves the focus to the other button, as a message would. press
 * posts a key to the current focus owner and waits on the event thread so the key is handled
 * before the assertions run.
 */
package com.selsaza.psnext.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.selsaza.psnext.framework.StaticContainer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * Typing rows into a grid as a user does (needs a display): Tab on a cell moves to the next cell
 * instead of out of the grid, and Escape cancels a value the data model refused after its message
 * took the focus.
 */
public class GridKeyFocusTest
{
	/**
	 * Set in setUp on the event dispatch thread; frame stays null when the assumption skips the
	 * test, which tearDown checks.
	 */
	private JFrame frame;
	private JButton other;
	private Grid grid;
	private GridCellTextEditor text;
	private GridEditingTest.RowModel model;

	@Before
	public void setUp () throws Exception
	{
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		text = new GridCellTextEditor();
		model = new GridEditingTest.RowModel("Design", "3")
		{
			@Override
			public boolean setCellValue (Object value, int row, int column)
			{
				// the message about the value takes the focus, and the value is refused
				other.requestFocusInWindow();
				// A refused write leaves cells as they were, so the Escape test can expect the
				// original "Design".
				return false;
			}
		};
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run ()
			{
				StaticContainer.createExclusiveContainer();
				grid = GridEditingTest.grid(model, text);
				other = new JButton("Other");
				frame = new JFrame();
				frame.getContentPane().add(grid, BorderLayout.CENTER);
				frame.getContentPane().add(other, BorderLayout.SOUTH);
				frame.setSize(400, 200);
				frame.setVisible(true);
				grid.setFocusCell(0, 0);
				grid.getCellPane().requestFocus();
			}
		});
		// Focus moves asynchronously, so setUp waits for the pane before any test sends a key.
		awaitFocus(grid.getCellPane());
	}

	@After
	public void tearDown () throws Exception
	{
		if (frame != null)
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run ()
				{
					frame.dispose();
					StaticContainer.clearExclusiveContainer();
				}
			});
	}

	@Test
	public void tabOnACellMovesToTheNextCell () throws Exception
	{
		press(KeyEvent.VK_TAB);
		assertEquals(1, grid.getFocusColumn());
		// Tab moved the focus column to 1 and focus stayed on the cell pane instead of leaving the
		// grid.
		assertSame(grid.getCellPane(), focusOwner());
	}

	@Test
	public void escapeCancelsAValueTheModelRefused () throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run ()
			{
				grid.editCellAt(0, 0);
				text.getTextComponent().setText("xyz");
				text.getTextComponent().requestFocus();
			}
		});
		awaitFocus(text.getTextComponent());
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run ()
			{
				// Returns false because the model refused the value; the editor stays open, and
				// the wait below expects the focus back in its text field.
				assertFalse(grid.stopEditing());
			}
		});
		awaitFocus(text.getTextComponent());
		press(KeyEvent.VK_ESCAPE);
		assertNull(grid.getCurrentEditor());
		assertEquals("Design", model.cells[0]);
	}

	private void press (int key) throws Exception
	{
		Component target = focusOwner();
		// Posted rather than dispatched, so the key goes through focus routing and key bindings as
		// a real keystroke does.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
				new KeyEvent(target, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED));
		// Events run in the order posted, so this empty runnable finishes only after the key above
		// has been handled.
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run ()
			{
			}
		});
	}

	private static Component focusOwner ()
	{
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
	}

	private static void awaitFocus (Component component) throws Exception
	{
		// Polls up to 50 times at 100 ms, about five seconds, then fails if the focus never
		// arrived.
		for (int i = 0; i < 50 && focusOwner() != component; i++)
			Thread.sleep(100);
		assertSame(component, focusOwner());
	}
}
