/*
 * Records the text a label or text component showed and writes a requireText check. The stream
 * holds an int 0 and then the text, and they are read back in that order.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Checks the text shown by a label or text component.
 */
public class TextValue implements DialogTarget {
    public static final long serialVersionUID = 1L;
    private String value;

    /**
     * Externalizable needs this public no-arg constructor; value stays null until readExternal
     * sets it.
     */
    public TextValue() {
    }

    public TextValue(String value) {
        this.value = value;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(0);
        out.writeObject(value);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt();
        value = (String) in.readObject();
    }

    @Override
    public String toScript() {
        // The text is quoted and escaped: a value with a line break, such as "a" followed by a
        // newline and "b", gives requireText("a\nb"). A null value gives requireText(null).
        return "requireText(" + StringLiteralFormatter.format(value) + ")";
    }
}
