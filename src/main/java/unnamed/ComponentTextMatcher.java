/*
 * Matches Swing components of a given type by their visible text, and can write itself back as a
 * Java constructor call for a generated script. getComponentText reads that text by component
 * kind: button text (falling back to the action's name, then its short description), check box,
 * menu item, radio button and label text, or a dialog's title. Any other component has no text.
 * isMatching compares the component's text with the stored text and counts two nulls as a match.
 * Externalized form is the text followed by the type's class name, and readExternal restores the
 * type by reflection.
 */
package unnamed;

import java.awt.Component;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Field;
import java.text.MessageFormat;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;

import org.fest.swing.core.GenericTypeMatcher;

public class ComponentTextMatcher extends GenericTypeMatcher implements ComponentMatcher, Externalizable {

    public static final long serialVersionUID = 1;

    public String text;

    public ComponentTextMatcher() {
        // The no-arg constructor, which Externalizable needs, matches any Component until
        // readExternal sets the stored type.
        super(Component.class, true);
    }

    public ComponentTextMatcher(Class c, String text) {
        super(c, true);
        this.text = text;
    }

    /**
     * The form toScript writes: the type by its class name.
     */
    public ComponentTextMatcher(String className, String text) throws ClassNotFoundException {
        this(Class.forName(className), text);
    }

    public void writeExternal(ObjectOutput s) throws IOException {
        int ver = 0;
        // A format number of 0 is written first, and readExternal reads it back before the fields,
        // in the same order.
        s.writeInt(ver);
        s.writeObject(text);
        s.writeObject(supportedType().getName());
    }

    public void readExternal(ObjectInput s) throws IOException, ClassNotFoundException {
        int ver;
        ver = s.readInt();
        text = (String) s.readObject();

        // The class name is read after the text because writeExternal writes them in that order.
        String className = (String) s.readObject();
        try {
        	// hack to set a protected field in a parent class
        	Field f = getClass().getSuperclass().getDeclaredField("supportedType");
        	f.setAccessible(true);
			// The class is loaded by name, so it must be on the classpath when the object is read.
			// A ClassNotFoundException is passed on to the caller.
			f.set(this, Class.forName(className));
        }
        catch (ClassNotFoundException e) {
        	throw e;
        }
        catch (Exception e) {
			// Any other reflection failure is only printed, and the type stays as the constructor
			// set it (Component for the no-arg form).
			e.printStackTrace();
        }
    }

    public boolean isMatching(Component component) {
        String compTxt = getComponentText(component);
        // A component with no text matches only when the stored text is also null. For example, a
        // JPanel yields null and so matches only a matcher with null text.
        if (compTxt == null)
            return text == null;
        else
            return compTxt.equals(text);
    }

    public String toString() {
        String str = supportedType().getName();
        if (text != null)
            str += " : " + text;
        return str;
    }

    public static String getComponentText(Component component) {
        if (component instanceof JButton) {
            JButton b = (JButton) component;
            String text = b.getText();
            // When the button text is empty or null, the action's NAME is used instead. If NAME is
            // an empty string, SHORT_DESCRIPTION replaces it. If NAME is null, the original text
            // is returned unchanged.
            if (text == null || text.length() == 0) {
                Action action = b.getAction();
                if (action != null) {
                    Object obj = action.getValue(Action.NAME);
                    if (obj != null) {
                        text = obj.toString();
                        if (text.length() == 0) {
                            obj = action.getValue(Action.SHORT_DESCRIPTION);
                            if (obj != null) {
                                text = obj.toString();
                            }
                        }
                    }
                }
            }
            return text;

        } else if (component instanceof JCheckBox) {
            return ((JCheckBox) component).getText();

        } else if (component instanceof JMenuItem) {
            return ((JMenuItem) component).getText();

        } else if (component instanceof JRadioButton) {
            return ((JRadioButton) component).getText();

        } else if (component instanceof JLabel) {
            return ((JLabel) component).getText();

        } else if (component instanceof JDialog) {
            return ((JDialog) component).getTitle();

        } else {
            return null;
        }
    }

    @Override
    public String toScript() {
        // A JButton matcher with null text gives new
        // ComponentTextMatcher("javax.swing.JButton",null), which the class-name constructor can
        // take back. Non-null text goes through StringLiteralFormatter.quote.
        return MessageFormat.format("new ComponentTextMatcher(\"{0}\",{1})",

                supportedType().getName(),
                text != null ? StringLiteralFormatter.quote(text) : "null");
    }
}
