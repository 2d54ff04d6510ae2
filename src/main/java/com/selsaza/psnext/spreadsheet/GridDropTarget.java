/*
 * Accepts drag-and-drop onto a grid and hands accepted drops to the grid's GridTransferHandler.
 * dragEnter asks the handler for a drag mode and, in mode 1, counts the rows and columns of the
 * dragged text. On every enter, move, action change and drop, computeDropAction decides the action
 * from the user's gesture, the grid's grouping and the cell under the pointer. dragExit and drop
 * clear the feedback and the counts first.
 */
package com.selsaza.psnext.spreadsheet;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.IOException;

public class GridDropTarget extends DropTarget
{
	private Grid grid;
	private Point lastPoint = null;
	public int dragMode = 0;
	private int textRow;
	private int textColumn;

	public GridDropTarget(Grid grid)
	{
		this.grid = grid;
	}

	public Grid getGrid()
	{
		return grid;
	}

	public int getDragMode()
	{
		return dragMode;
	}

	public int getTextRow()
	{
		return textRow;
	}

	public int getTextColumn()
	{
		return textColumn;
	}

	/**
	 * @return the drop actions (DnDConstants bits) this target takes as they are; subclasses narrow
	 *         them
	 */
	public int getAcceptedActions()
	{
		return DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK;
	}

	/**
	 * @return the action a drop is treated as when the user's action is not an accepted one
	 *         (ACTION_NONE refuses it)
	 */
	public int getDefaultAction()
	{
		return DnDConstants.ACTION_NONE;
	}

	/**
	 * An action outside getAcceptedActions falls back to getDefaultAction, which here refuses the
	 * drop. Copy and link both become copy. Move stays move only on a grouped grid outside mode 3
	 * and otherwise becomes copy, so the result is always none, copy or move. Integer.MAX_VALUE
	 * from the lookups is treated like a negative index, as out of range.
	 */
	public int computeDropAction(int defaultAction, Point p)
	{
		if (defaultAction != DnDConstants.ACTION_NONE && (defaultAction & getAcceptedActions()) == 0)
		{
			defaultAction = getDefaultAction();
		}
		int action = defaultAction;

		switch (defaultAction)
		{
			case DnDConstants.ACTION_MOVE:
				if (grid.isGrouped())
				{
					if (dragMode == 3)
					{
						action = DnDConstants.ACTION_COPY;
					}
				}
				else
				{
					action = DnDConstants.ACTION_COPY;
				}
				break;

			case DnDConstants.ACTION_COPY:
			case DnDConstants.ACTION_LINK:
				action = DnDConstants.ACTION_COPY;
				break;

			default:
				return DnDConstants.ACTION_NONE;
		}

		// don't drop into a bogus location
		int row = grid.rowAtPoint(p, dragMode == 2);
		int col = grid.columnAtPoint(p, dragMode == 2);

		// Mode 2 refuses only group rows inside the data area, so a negative row passes. Mode 3
		// needs a valid row but allows a negative column, and every other mode needs both indexes
		// valid.
		if (dragMode == 2)
		{
			if (row >= 0 // in the data area
					&& grid.isGrouped() && grid.isGroupRow(row, -1)) // is group
			{
				return DnDConstants.ACTION_NONE;
			}
		}
		else if (dragMode == 3)
		{
			if ((row < 0) || (row == Integer.MAX_VALUE) || (col == Integer.MAX_VALUE))
			{
				return DnDConstants.ACTION_NONE;
			}
		}
		else if ((row < 0) || (col < 0) || (row == Integer.MAX_VALUE) || (col == Integer.MAX_VALUE))
		{
			return DnDConstants.ACTION_NONE;
		}

		return action;
	}

	/**
	 * Because lastChar starts as a newline, the first token opens row 1. A new row begins after
	 * any token whose getLastChar is a line break, which resets textColumn, so textColumn ends as
	 * the token count of the last row, not of the widest. If the text cannot be fetched, the
	 * counts keep whatever they had reached.
	 */
	private void measureText(Transferable transferable)
	{
		if (dragMode == 1)
		{
			textRow = 0;
			textColumn = 0;
			String text;

			try
			{
				text = (String) transferable.getTransferData(DataFlavor.stringFlavor);
				GridTokenizer tokenizer = new GridTokenizer(text);
				char lastChar = '\n';

				while (tokenizer.hasNext())
				{
					if ((lastChar == '\n') || (lastChar == '\r'))
					{
						textColumn = 0;
						textRow++;
					}

					textColumn++;
					tokenizer.next();
					lastChar = tokenizer.getLastChar();
				}
			}
			catch (UnsupportedFlavorException ufE)
			{
				;
			}
			catch (IOException ioE)
			{
				;
			}
		}
	}

	@Override
	public void dragEnter(DropTargetDragEvent event)
	{
		if (!grid.isEnabled())
		{
			event.rejectDrag();
			return;
		}

		GridTransferHandler handler = (GridTransferHandler) grid.getDataComponent().getTransferHandler();
		if (handler == null)
		{
			event.rejectDrag();
			return;
		}

		DataFlavor[] flavors = event.getCurrentDataFlavors();
		// The mode must be set before measureText and computeDropAction, since both branch on it.
		dragMode = handler.hasStringFlavor(grid, flavors);
		measureText(event.getTransferable());

		int action = computeDropAction(event.getDropAction(), event.getLocation());
		if (action != DnDConstants.ACTION_NONE)
		{
			grid.setDropActive(true);
			event.acceptDrag(action);
		}
		else
			event.rejectDrag();
	}

	@Override
	public void dragOver(DropTargetDragEvent event)
	{
		boolean ok;
		int action = computeDropAction(event.getDropAction(), event.getLocation());

		if (action != DnDConstants.ACTION_NONE)
		{
			event.acceptDrag(action);
			ok = true;
		}
		else
		{
			event.rejectDrag();
			ok = false;
		}

		// Passes the previous accepted point along with the current one. Storing null after a
		// rejection leaves the next call with no old feedback to erase.
		grid.paintDropFeedback(lastPoint, event.getLocation(), ok, this);

		if (ok)
			lastPoint = event.getLocation();
		else
			lastPoint = null;
	}

	@Override
	public void dragExit(DropTargetEvent event)
	{
		grid.paintDropFeedback(lastPoint, null, false, this);
		grid.setDropActive(false);
		lastPoint = null;
		textRow = 0;
		textColumn = 0;
	}

	@Override
	public void drop(DropTargetDropEvent event)
	{
		// Feedback and counters are cleared first, so they are reset whether the drop is accepted,
		// refused or fails.
		grid.paintDropFeedback(lastPoint, null, false, this);
		grid.setDropActive(false);
		lastPoint = null;
		textRow = 0;
		textColumn = 0;

		int action = computeDropAction(event.getDropAction(), event.getLocation());
		if (action != DnDConstants.ACTION_NONE)
		{
			GridTransferHandler handler = (GridTransferHandler) grid.getDataComponent().getTransferHandler();
			if (handler != null)
			{
				// acceptDrop has to precede reading the transferable's data. The handler receives
				// the drop point and chosen action before importData.
				event.acceptDrop(action);
				try
				{
					Transferable transferable = event.getTransferable();
					handler.setDropPoint(event.getLocation());
					handler.setMode(action);
					boolean result = handler.importData(grid, transferable);
					event.dropComplete(result);
				}
				catch (RuntimeException exception)
				{
					event.dropComplete(false);
				}

				return;
			}
		}

		event.rejectDrop();
	}

	/**
	 * Re-evaluates the action whenever the user changes the drag gesture, for example by pressing
	 * a modifier key.
	 */
	@Override
	public void dropActionChanged(DropTargetDragEvent event)
	{
		int action = computeDropAction(event.getDropAction(), event.getLocation());
		if (action != DnDConstants.ACTION_NONE)
			event.acceptDrag(action);
		else
			event.rejectDrag();
	}
}
