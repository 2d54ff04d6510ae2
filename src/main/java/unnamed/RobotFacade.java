package unnamed;

import java.awt.Component;
import java.awt.Point;

import org.fest.swing.core.MouseButton;

/**
 * What a script robot offers beyond the FEST robot: clicks sent straight to a component, without
 * going through the system event queue.
 */
public interface RobotFacade {

    void sendClick(Component component, Point point, MouseButton button, int times);
}
