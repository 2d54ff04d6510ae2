/*
 * Records the text entered into a text component and writes it as a setText call. The stream holds
 * an int 0 and then the text, and they are read back in that order.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Replaces the text of a text component with the text typed while recording.
 */
public class TextInput implements ScriptableAction {
    public static final long serialVersionUID = 1L;
    private String value;

    /**
     * Externalizable needs this public no-arg constructor; value stays null until readExternal
     * sets it.
     */
    public TextInput() {
    }

    public TextInput(String value) {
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
        // StringLiteralFormatter quotes and escapes the text. The value a"b gives setText("a\"b"),
        // and null gives setText(null).
        return "setText(" + StringLiteralFormatter.format(value) + ")";
    }
}
