package com.selsaza.psnext.client;

import com.selsaza.psnext.framework.LayoutItemMap;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.framework.layout.LayoutActionItem;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * The window that the layout button of the shortcut panel opens: a button for each workspace and
 * layout the user can open. Choosing one opens it and closes the window.
 */
public class LayoutPanelWindow extends JWindow {
    public static final long serialVersionUID = 1L;

    private final ShortcutPanel panel;

    private LayoutPanelWindow(ShortcutPanel panel) {
        super(SwingUtilities.getWindowAncestor(panel));
        this.panel = panel;
    }

    /**
     * @return the window of the workspaces and layouts for the panel, at x, y on the screen
     */
    public static LayoutPanelWindow create(ShortcutPanel panel, int x, int y) {
        LayoutPanelWindow window = new LayoutPanelWindow(panel);
        Map items = new LinkedHashMap();
        UserRoleObject role = Client.getUser().getUserRole();
        if (role != null) {
            // the role's menu (its Shortcut Bar items are the buttons beside the tabs)
            for (Iterator it = role.getResolvedMenuItems().iterator(); it.hasNext();) {
                Object ref = it.next();
                if (ref instanceof LayoutActionItem)
                    items.put(((LayoutActionItem) ref).getName(), ref);
            }
        }
        LayoutItemMap map = Util.getSandbox().getUserOptions().getLayoutItemMap();
        if (map != null) {
            // a tab's layout is known by the tab's title (its key in the map)
            for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                if (entry.getValue() instanceof LayoutActionItem && !items.containsKey(entry.getKey()))
                    items.put(entry.getKey(), entry.getValue());
            }
        }
        JPanel content = new JPanel(new GridLayout(0, 1));
        content.setBorder(BorderFactory.createLineBorder(Color.gray));
        for (Iterator it = items.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            final LayoutActionItem item = (LayoutActionItem) entry.getValue();
            JButton button = new JButton((String) entry.getKey(), item.getSmallIcon());
            button.setName("btnLayout." + entry.getKey());
            button.setHorizontalAlignment(JButton.LEFT);
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    window.close();
                    try {
                        LayoutActionItem.Helper.getComponent(item);
                    } catch (Throwable t) {
                        ErrorProcessing.reportWithContext(t, "Opening " + item.getName() + " (LayoutPanelWindow)");
                    }
                }
            });
            content.add(button);
        }
        window.getContentPane().add(content);
        window.addWindowListener(new WindowAdapter() {
            public void windowDeactivated(WindowEvent e) {
                window.close();
            }
        });
        window.pack();
        window.setLocation(x, y);
        return window;
    }

    public void display() {
        setVisible(true);
        toFront();
    }

    /**
     * Closes the window; the layout button opens it again.
     */
    public void close() {
        panel.layoutWindowOpen = false;
        setVisible(false);
        dispose();
    }
}
