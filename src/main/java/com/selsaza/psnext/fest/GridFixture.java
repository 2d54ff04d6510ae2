/*
 * Drives and checks a Grid through the FEST robot. Cells names a rectangle from a start row and
 * column, and every action on it ends in the private click, which scrolls to the cell and reads
 * its bounds on the event thread, then clicks the middle of that cell with the robot. Checks read
 * values or colors for a block the size of the expected array through GridCells on the event
 * thread and compare them with Arrays.deepEquals, throwing AssertionError on a mismatch; each
 * method returns its Cells or fixture so calls chain.
 */
package com.selsaza.psnext.fest;

import com.selsaza.psnext.spreadsheet.Grid;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import org.fest.swing.core.MouseButton;
import org.fest.swing.core.Robot;
import org.fest.swing.edt.GuiActionRunner;
import org.fest.swing.edt.GuiQuery;

import unnamed.GridCells;

/**
 * The grid functions a script line calls after grid(...), as the script recorder writes them:
 * cell(row, column) or cells(row, column, rows, columns) (the recorder's selection rectangle,
 * column -1 for the row header), then the action or check on those cells.
 */
public class GridFixture {
    public Robot robot;
    public Grid target;

    public GridFixture(Robot robot, Grid target) {
        this.robot = robot;
        this.target = target;
    }

    public GridFixture requireEnabled() {
        return requireEnabled(true);
    }

    public GridFixture requireDisabled() {
        return requireEnabled(false);
    }

    /**
     * Compares the grid's enabled state with the wanted one and fails with the grid's name in the
     * message.
     */
    private GridFixture requireEnabled(boolean enabled) {
        if (target.isEnabled() != enabled)
            throw new AssertionError("Grid " + target.getName() + " enabled: expected " + enabled);
        return this;
    }

    public Cells cell(int row, int column) {
        return new Cells(row, column, 1, 1);
    }

    public Cells cells(int row, int column, int rows, int columns) {
        return new Cells(row, column, rows, columns);
    }

    public class Cells {
        public int row;
        public int column;
        public int rows;
        public int columns;

        public Cells(int row, int column, int rows, int columns) {
            this.row = row;
            this.column = column;
            this.rows = rows;
            this.columns = columns;
        }

        /**
         * Clicks the first cell (the row header for column -1) and, for a larger range, the last
         * one with shift held.
         */
        public Cells select() {
            click(row, column, 0, 1);
            // Sizes below 1 count as 1: row 2, column 3, rows 3, columns 0 shift-clicks the cell
            // at row 4, column 3.
            if (rows > 1 || columns > 1)
                click(row + Math.max(rows, 1) - 1, column + Math.max(columns, 1) - 1, InputEvent.SHIFT_MASK, 1);
            return this;
        }

        public Cells addToSelection() {
            // Ctrl-clicks every cell of the rectangle one by one, so a 2 by 2 block at row 0,
            // column 0 takes four clicks.
            for (int r = row; r < row + Math.max(rows, 1); r++)
                for (int c = column; c < column + Math.max(columns, 1); c++)
                    click(r, c, InputEvent.CTRL_MASK, 1);
            return this;
        }

        public Cells doubleClick() {
            click(row, column, 0, 2);
            return this;
        }

        /**
         * Types the value into the cell as the user did, Enter ends the edit.
         */
        public Cells setValue(String value) {
            // Clicking first gives the cell focus for the typed text.
            click(row, column, 0, 1);
            robot.enterText(value);
            robot.pressAndReleaseKeys(KeyEvent.VK_ENTER);
            // Waiting lets the Enter end the edit before a following check reads the grid.
            robot.waitForIdle();
            return this;
        }

        public Cells requireValue(String value) {
            return requireValues(new String[][] { { value } });
        }

        public Cells requireValues(final String[][] values) {
            return require(values, GuiActionRunner.execute(new GuiQuery<String[][]>() {
                protected String[][] executeInEDT() {
                    // The expected array sets the block that is read, values.length rows by
                    // values[0].length columns, so it needs at least one row.
                    return GridCells.readCellValues(target, row, column, values.length, values[0].length);
                }
            }));
        }

        public Cells requireForegroundColor(Color color) {
            return requireForegroundColors(new Color[][] { { color } });
        }

        public Cells requireBackgroundColor(Color color) {
            return requireBackgroundColors(new Color[][] { { color } });
        }

        public Cells requireForegroundColors(Color[][] colors) {
            return requireColors(colors, false);
        }

        public Cells requireBackgroundColors(Color[][] colors) {
            return requireColors(colors, true);
        }

        private Cells requireColors(final Color[][] colors, final boolean background) {
            return require(colors, GuiActionRunner.execute(new GuiQuery<Color[][]>() {
                protected Color[][] executeInEDT() {
                    return GridCells.readCellColors(target, row, column, colors.length, colors[0].length, background);
                }
            }));
        }

        private Cells require(Object[][] expected, Object[][] actual) {
            // A block of another shape or any differing element fails; colors compare with
            // Color.equals.
            if (!Arrays.deepEquals(expected, actual))
                throw new AssertionError("Cells of grid " + target.getName() + " at row " + row + ", column " + column
                        + ": expected " + Arrays.deepToString(expected) + " but was " + Arrays.deepToString(actual));
            return this;
        }
    }

    private void click(final int row, final int column, int modifiers, int times) {
        Rectangle cell = GuiActionRunner.execute(new GuiQuery<Rectangle>() {
            protected Rectangle executeInEDT() {
                // Column -1 means the row header: scrolling uses column 0 while getCellRect gets
                // -1 as given.
                target.scrollToCell(row, Math.max(column, 0));
                return target.getCellRect(row, column);
            }
        });
        robot.waitForIdle();
        if (modifiers != 0)
            robot.pressModifiers(modifiers);
        // The finally releases pressed modifiers even when the click throws, so Shift or Ctrl does
        // not stay held.
        try {
            // Clicks the middle of the cell, e.g. bounds x 40, y 20, width 80, height 18 give the
            // point (80, 29) in the cell pane.
            robot.click(target.getCellPane(), new Point(cell.x + cell.width / 2, cell.y + cell.height / 2),
                    MouseButton.LEFT_BUTTON, times);
        } finally {
            if (modifiers != 0)
                robot.releaseModifiers(modifiers);
        }
        robot.waitForIdle();
    }
}
