package com.selsaza.psnext.fest;

import com.selsaza.psnext.spreadsheet.Grid;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;

import org.fest.swing.core.GenericTypeMatcher;
import org.fest.swing.core.Robot;
import org.fest.swing.finder.WindowFinder;
import org.fest.swing.fixture.DialogFixture;
import org.fest.swing.fixture.FrameFixture;

/**
 * The window functions a script line starts with (frame(...), dialog(...), as the script
 * recorder writes them): they find the window by its name or by a matcher, with the robot of the
 * script run that ScriptRunner's prelude binds through setRobot. Their fixtures also find the
 * program's grids, grid(...).
 */
public class Finder {
    private static Robot robot;

    public static void setRobot(Robot r) {
        robot = r;
    }

    public static GridFrameFixture frame(String name) {
        return new GridFrameFixture(WindowFinder.findFrame(name).using(robot).target);
    }

    public static GridFrameFixture frame(GenericTypeMatcher<? extends Frame> matcher) {
        return new GridFrameFixture(WindowFinder.findFrame(matcher).using(robot).target);
    }

    public static GridDialogFixture dialog(String name) {
        return new GridDialogFixture(WindowFinder.findDialog(name).using(robot).target);
    }

    public static GridDialogFixture dialog(GenericTypeMatcher<? extends Dialog> matcher) {
        return new GridDialogFixture(WindowFinder.findDialog(matcher).using(robot).target);
    }

    static GridFixture grid(Container window, String name) {
        return new GridFixture(robot, robot.finder().findByName(window, name, Grid.class, true));
    }

    static GridFixture grid(Container window, GenericTypeMatcher<? extends Grid> matcher) {
        return new GridFixture(robot, robot.finder().find(window, matcher));
    }

    public static class GridFrameFixture extends FrameFixture {
        public GridFrameFixture(Frame target) {
            super(Finder.robot, target);
        }

        public GridFixture grid(String name) {
            return Finder.grid(target, name);
        }

        public GridFixture grid(GenericTypeMatcher<? extends Grid> matcher) {
            return Finder.grid(target, matcher);
        }
    }

    public static class GridDialogFixture extends DialogFixture {
        public GridDialogFixture(Dialog target) {
            super(Finder.robot, target);
        }

        public GridFixture grid(String name) {
            return Finder.grid(target, name);
        }

        public GridFixture grid(GenericTypeMatcher<? extends Grid> matcher) {
            return Finder.grid(target, matcher);
        }
    }
}
