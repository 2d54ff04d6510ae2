package com.selsaza.psnext.fest;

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
 * script run that ScriptRunner's prelude binds through setRobot.
 */
public class Finder {
    private static Robot robot;

    public static void setRobot(Robot r) {
        robot = r;
    }

    public static FrameFixture frame(String name) {
        return WindowFinder.findFrame(name).using(robot);
    }

    public static FrameFixture frame(GenericTypeMatcher<? extends Frame> matcher) {
        return WindowFinder.findFrame(matcher).using(robot);
    }

    public static DialogFixture dialog(String name) {
        return WindowFinder.findDialog(name).using(robot);
    }

    public static DialogFixture dialog(GenericTypeMatcher<? extends Dialog> matcher) {
        return WindowFinder.findDialog(matcher).using(robot);
    }
}
