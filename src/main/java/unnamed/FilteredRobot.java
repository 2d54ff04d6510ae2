/*
 * Wraps a FEST BasicRobot and can run it in a mode where real mouse input to the application is
 * suppressed. When built with startQuiet, it pushes a MouseEventFilterQueue onto the system event
 * queue; that queue discards every MouseEvent that is not a RobotMouseEvent. Clicks are then done
 * by a task on the event dispatch thread that dispatches RobotMouseEvents straight to the target
 * component. In that mode five of the mouse move, press and release methods do nothing, while the
 * rest forward to the delegate. cleanUp or cleanUpWithoutDisposingWindows pops the filter queue
 * off again.
 */
package unnamed;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.fest.swing.awt.AWT;
import org.fest.swing.core.BasicRobot;
import org.fest.swing.core.ComponentFinder;
import org.fest.swing.core.ComponentPrinter;
import org.fest.swing.core.MouseButton;
import org.fest.swing.core.Robot;
import org.fest.swing.core.Scrolling;
import org.fest.swing.core.Settings;
import org.fest.swing.hierarchy.ComponentHierarchy;

public class FilteredRobot implements Robot, RobotFacade{
    /**
     * Does the real work in unfiltered mode and backs every call this class does not intercept.
     */
    public BasicRobot delegate;
    public static JPanel hostPanel = new JPanel();
    public static MouseEvent sentinelEvent = new MouseEvent(hostPanel, MouseEvent.MOUSE_RELEASED, 0, 0, 0, 0, 0, false);
    
    /**
     * newAwt selects which FEST component hierarchy the delegate is built with; the filter queue
     * is pushed only after the delegate exists, and from then until cleanup real mouse events no
     * longer reach the application.
     */
    public FilteredRobot(boolean newAwt, boolean startQuiet){
        delegate = newAwt ? (BasicRobot)BasicRobot.robotWithNewAwtHierarchy() : (BasicRobot)BasicRobot.robotWithCurrentAwtHierarchy();
        if (startQuiet){
            filterQueue = new MouseEventFilterQueue();
            Toolkit.getDefaultToolkit().getSystemEventQueue().push(filterQueue);
        }
    }
    
    /**
     * Gives an unfiltered robot over the current AWT hierarchy, so every call simply forwards to
     * BasicRobot.
     */
    public static Robot createRobot(){
        return new FilteredRobot(false, false);
    }
    
    /**
     * Null in unfiltered mode; whether it is set is the mode switch every intercepted mouse method
     * checks.
     */
    public MouseEventFilterQueue filterQueue;
    /**
     * Pops the filter first so real input is restored before the delegate releases its resources.
     */
    public void cleanUp() {
        if (filterQueue != null){
            filterQueue.popQueue();
        }
        delegate.cleanUp();
    }

    @Override
    public void cleanUpWithoutDisposingWindows() {
        if (filterQueue != null){
            filterQueue.popQueue();
        }
        delegate.cleanUpWithoutDisposingWindows();
    }
    
    // Dispatches synthetic mouse events straight to the component, bypassing the filtered queue.
    public void sendClick(final Component component, final Point point, final MouseButton button, final int times){
        // A move is sent first, then each round sends press, release and click with clickCount i +
        // 1; for times 2 that is seven events with counts 1,1,1,2,2,2. Only a right-button press
        // carries the popup-trigger flag, and all events are dispatched synchronously on the
        // calling thread.
        component.dispatchEvent(new RobotMouseEvent(component, MouseEvent.MOUSE_MOVED, 1L, button.mask, point.x, point.y, 1, false));
        for (int i = 0; i < times; i++){
            component.dispatchEvent(new RobotMouseEvent(component, MouseEvent.MOUSE_PRESSED, 1L, button.mask, point.x, point.y, i + 1, button == MouseButton.RIGHT_BUTTON));
            component.dispatchEvent(new RobotMouseEvent(component, MouseEvent.MOUSE_RELEASED, 1L, button.mask, point.x, point.y, i + 1, false));
            component.dispatchEvent(new RobotMouseEvent(component, MouseEvent.MOUSE_CLICKED, 1L, button.mask, point.x, point.y, i + 1, false));
        }        
    }
    
    public void click(Component component) {
        click(component, MouseButton.LEFT_BUTTON);
    }

    public void rightClick(Component component) {
        click(component, MouseButton.RIGHT_BUTTON);
    }

    public void click(Component component, MouseButton button) {
        click(component, button, 1);
    }

    public void doubleClick(Component component) {
        click(component, MouseButton.LEFT_BUTTON, 2);
    }

    public void click(Component component, MouseButton button, int times) {
        Point point = AWT.visibleCenterOf(component);
        if (component instanceof JComponent) {
            // The center is taken again after scrolling, because scrolling a JComponent into view
            // changes which part of it is visible and so where its visible center lies.
            point = scrollAndCenter((JComponent) component, point);
        }
        click(component, point, button, times);
    }

    private Point scrollAndCenter(JComponent component, Point componentPoint) {
        Scrolling.scrollToVisible(this, component);
        return AWT.visibleCenterOf(component);
    }

    public void click(Component component, Point where) {
        click(component, where, MouseButton.LEFT_BUTTON, 1);
    }

    /**
     * Passes a null component; in filtered mode the component under the screen point is looked up
     * when the synthetic click is sent.
     */
    public void click(Point where, MouseButton button, int times) {
        click(null, where, button, times);
    }

    /**
     * In filtered mode the click runs later on the event dispatch thread, so this returns before
     * any event is delivered; the queued task is an invocation event, not a MouseEvent, so the
     * filter lets it through.
     */
    public void click(final Component component, final Point where, final MouseButton button, final int times) {
        if (filterQueue == null){
            delegate.click( component, where, button, times);
        } else{
            SwingUtilities.invokeLater(new Runnable(){
                @Override
                public void run() {
                    Component target = component;
                    Point point = where;
                    if (target == null) {
                        // With no component given, the deepest component under the screen point is
                        // used and the point is converted into its coordinates; if nothing lies
                        // under the point the click is silently dropped.
                        target = componentAt(where);
                        if (target == null) {
                            return;
                        }
                        point = new Point(where);
                        SwingUtilities.convertPointFromScreen(point, target);
                    }
                    sendClick(target, point, button, times);
                }
            });
        }
    }

    private static Component componentAt(Point screenPoint) {
        // Later windows (dialogs, popups) lie over the ones they belong to, so they are tried first.
        Window[] windows = Window.getWindows();
        // getDeepestComponentAt gives null when the point lies outside a window, so the first
        // showing window that contains the point wins; if none does, null is returned.
        for (int i = windows.length - 1; i >= 0; i--) {
            Window window = windows[i];
            if (window.isShowing()) {
                Point p = new Point(screenPoint);
                SwingUtilities.convertPointFromScreen(p, window);
                Component c = SwingUtilities.getDeepestComponentAt(window, p.x, p.y);
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * In filtered mode this and the next four mouse methods return at once; the other move and
     * press overloads below still forward to the delegate, whose native events are plain
     * MouseEvents that the filter queue then discards.
     */
    public void moveMouse(Component component, int x, int y) {
        if (filterQueue == null){
            delegate.moveMouse(component, x , y);
        }
    }

    public void moveMouse(int x, int y) {
        if (filterQueue == null){
            delegate.moveMouse(x, y );
        }
    }

    public void pressMouse(Component component, Point where, MouseButton button) {
        if (filterQueue == null){
            delegate.pressMouse(component, where, button );
        }
    }

    public void releaseMouse(MouseButton button) {
        if (filterQueue == null){
            delegate.releaseMouse(button );
        }
    }

    public void releaseMouseButtons() {
        if (filterQueue == null){
            delegate.releaseMouseButtons( );
        }
    }

    /**
     * From here on calls forward unchanged in both modes.
     */
    public ComponentHierarchy hierarchy() {
        return delegate.hierarchy( );
    }

    public ComponentFinder finder() {
        return delegate.finder( );
    }

    public ComponentPrinter printer() {
        return delegate.printer( );
    }

    public void showWindow(Window window) {
        delegate.showWindow(window);
    }

    public void showWindow(Window window, Dimension size) {
        delegate.showWindow(window, size);
    }

    public void showWindow(Window window, Dimension size, boolean allowResize) {
        delegate.showWindow(window, size, allowResize);
    }

    public void close(Window window) {
        delegate.close(window);
    }

    public void focus(Component component) {
        delegate.focus(component);
    }

    public void focusAndWaitForFocusGain(Component component) {
        delegate.focusAndWaitForFocusGain(component);
    }

    public void pressMouse(MouseButton button) {
        delegate.pressMouse(button);
    }

    public void pressMouse(Component component, Point where) {
        delegate.pressMouse(component, where);
    }

    public void pressMouse(Point where, MouseButton button) {
        delegate.pressMouse(where, button);
    }

    public void moveMouse(Component component) {
        delegate.moveMouse(component);
    }

    public void moveMouse(Component component, Point p) {
        delegate.moveMouse(component, p);    
    }

    public void moveMouse(Point p) {
        delegate.moveMouse(p);
    }

    public void rotateMouseWheel(Component component, int wheelAmt) {
        delegate.rotateMouseWheel(component, wheelAmt);
    }

    public void rotateMouseWheel(int wheelAmt) {
        delegate.rotateMouseWheel(wheelAmt);
    }

    public void jitter(Component c) {
        delegate.jitter(c);
    }

    public void jitter(Component c, Point where) {
        delegate.jitter(c, where);
    }

    public void enterText(String text) {
        delegate.enterText(text);
    }

    public void type(char c) {
        delegate.type(c);
    }

    public void pressAndReleaseKey(int keyCode, int... modifiers) {
        delegate.pressAndReleaseKey(keyCode, modifiers);
    }

    public void pressAndReleaseKeys(int... keyCodes) {
        delegate.pressAndReleaseKeys(keyCodes);
    }

    public void pressKey(int keyCode) {
        delegate.pressKey(keyCode);
    }

    public void releaseKey(int keyCode) {
        delegate.releaseKey(keyCode);
    }

    public void pressModifiers(int mask) {
        delegate.pressModifiers(mask);
    }

    public void releaseModifiers(int mask) {
        delegate.releaseModifiers(mask);
    }

    public void waitForIdle() {
        delegate.waitForIdle();
    }

    public boolean isDragging() {
        return delegate.isDragging();
    }

    public boolean isReadyForInput(Component component) {
        return delegate.isReadyForInput(component);
    }

    public JPopupMenu showPopupMenu(Component invoker) {
        return delegate.showPopupMenu(invoker);
    }

    public JPopupMenu showPopupMenu(Component invoker, Point location) {
        return delegate.showPopupMenu(invoker, location);
    }

    public JPopupMenu findActivePopupMenu() {
        return delegate.findActivePopupMenu();
    }

    public void requireNoJOptionPaneIsShowing() {
        delegate.requireNoJOptionPaneIsShowing();
    }

    public Settings settings() {
        return delegate.settings();
    }
    
    /**
     * Adds nothing to MouseEvent; only its class lets the filter queue tell robot-made events from
     * real ones.
     */
    static class RobotMouseEvent extends MouseEvent{

        public RobotMouseEvent(Component source, int id, long when, 
                int modifiers, int x, int y, int clickCount, boolean popupTrigger) {
            super(source, id, when, modifiers, x, y, clickCount, popupTrigger);
        }
        
    }
    
    // Event queue that drops all mouse events except those created by this robot.
    static class MouseEventFilterQueue extends EventQueue{

        public MouseEventFilterQueue() {
        }

        /**
         * Exposes the protected EventQueue.pop, which stops this queue and hands event handling,
         * with pending events, back to the queue it was pushed over.
         */
        public void popQueue(){
            pop();
        }
        
        @Override
        public void dispatchEvent(AWTEvent awte) {
            // MouseWheelEvent and other MouseEvent subclasses are dropped too, unless they are
            // RobotMouseEvents.
            if (awte instanceof MouseEvent && 
                    !(awte instanceof RobotMouseEvent)){
                return;
            }
            super.dispatchEvent(awte);
        }

        
        @Override
        public void postEvent(AWTEvent awte) {
            // Rejects every MouseEvent posted directly to this queue, robot events included, so
            // robot clicks must reach components through Component.dispatchEvent as sendClick
            // does.
            if (awte instanceof MouseEvent){
                return;
            }
            super.postEvent(awte);
        }
        
    }
    
    @Override
    public boolean isActive() {
        return delegate.isActive();
    }
    
}
