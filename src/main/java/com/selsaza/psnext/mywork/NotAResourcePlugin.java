/*
 * My Work plugin panel that shows one fixed, wrapped message from its resource bundle and nothing
 * else. Its lifecycle methods do nothing, it always reports itself enabled and active, and its
 * title is empty. The constructor names the panel after getPluginName and then builds the text
 * area. Any failure there goes to ErrorProcessing instead of being thrown, which leaves the panel
 * without its message.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJTextArea;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkData;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.UIManager;

public class NotAResourcePlugin extends JPanel implements MyWorkPlugin {

    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("mywork.NotAResourcePlugin");

    private ExtGridBagLayout layout = new ExtGridBagLayout();
    private ExtJTextArea textArea = new ExtJTextArea();


        public NotAResourcePlugin() {
        super();
		// Set the name of the plugin
        setName(getPluginName());

        try {
            initComponents();
        } catch (Exception e) {
            ErrorProcessing.handleException(e, "Initialization of NotAResourcePlugin failed");
        }
    }

	@Override
	public void unload() {
	}

	@Override
	public void init() {
	}

    @Override
    public boolean isPluginEnabled() {
        return true;
    }

    @Override
    public void start() {
    }

	/**
	 * Returns true whenever the module is active
	 */
	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public void stop() {
	}

    @Override
    public String getTitle() {
        return ""; //$NON-NLS-1$
    }

    @Override
    public String getPluginName() {
        return "plugNotAResource"; //$NON-NLS-1$
    }

    @Override
    public void handleLink(LinkData newlink) {
    }

    private void initComponents() throws Exception {
        setLayout(layout);

        // The text area takes the label background and is neither editable nor focusable, so it
        // looks and acts like a wrapped label.
        textArea.setBackground(UIManager.getColor("Label.background")); //$NON-NLS-1$
        textArea.setFont(new Font("SansSerif", Font.BOLD, 12)); //$NON-NLS-1$
        textArea.setBundleText(resourceBundle,"This_view_only_displays_data"); //$NON-NLS-1$
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setEditable(false);
        textArea.setFocusable(false);

        // One cell at 0,0 with weight 1.0 both ways and BOTH fill lets the text fill the panel
        // inside a 12-pixel margin on each side.
        add(textArea, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(12, 12, 12, 12), 0 , 0));
    }
}
