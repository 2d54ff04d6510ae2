/*
 * Matches a component by the text of the JLabel that labels it, and writes itself as a constructor
 * call for a script. getLabelText searches only the component's siblings in its parent container,
 * looking for a JLabel whose labelFor is that exact component. It returns the first such label's
 * text. isMatching counts two nulls as a match, so an unlabelled component matches a matcher with
 * null text. Only the label text is externalized, not the type.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.fest.swing.core.GenericTypeMatcher;

public class LabelTextMatcher extends GenericTypeMatcher implements ComponentMatcher, Externalizable {

    public static final long serialVersionUID = 1;

    public String labelText;

    public LabelTextMatcher() {
        // The no-arg constructor, which Externalizable needs, matches any JComponent, and
        // readExternal does not change that type.
        super(JComponent.class, true);
    }

    public LabelTextMatcher(Class c, String labelText) {
        super(c, true);
        this.labelText = labelText;
    }

    /**
     * The form toScript writes: the type by its class name.
     */
    public LabelTextMatcher(String className, String labelText) throws ClassNotFoundException {
        this(Class.forName(className), labelText);
    }

    public void writeExternal(ObjectOutput s) throws IOException {
        int ver = 0;
        // A format number of 0 comes before the text, and readExternal reads both back in the same
        // order.
        s.writeInt(ver);
        s.writeObject(labelText);
    }

    public void readExternal(ObjectInput s) throws IOException, ClassNotFoundException {
        int ver;
        ver = s.readInt();
        labelText = (String) s.readObject();
    }

    public boolean isMatching(Component component) {
        String labelTextComp = getLabelText(component);
        if (labelTextComp == null)
            return labelText == null;
        else
            return labelTextComp.equals(labelText);
    }

    public String toString() {
        String str = supportedType().getName();
        if (labelText != null)
            str += " : " + labelText;
        return str;
    }

    public static String getLabelText(Component component) {
        Container parentContainer = component.getParent();
        // A component with no parent has no label and yields null.
        if (parentContainer != null) {
            for (int i = 0; i < parentContainer.getComponentCount(); i++) {
                Component current = parentContainer.getComponent(i);
                // This is an identity comparison, so the label must point at this very component
                // object.
                if ((current instanceof JLabel
                        && ((JLabel) current).getLabelFor() == component)
                        ) {
                    return ((JLabel) current).getText();
                }
            }
        }
        return null;
    }

    @Override
    public String toScript() {
        // For example, a JTextField matcher with null text gives new
        // LabelTextMatcher("javax.swing.JTextField",null).
        return MessageFormat.format("new LabelTextMatcher(\"{0}\",{1})",
                supportedType().getName(),
                labelText != null ? StringLiteralFormatter.quote(labelText) : "null");
    }

}
