/*
 * Checked exception whose message is the toString of the value it carries; getValue returns that
 * value.
 */
package com.selsaza.psnext.workflow;

public class WorkFlowException
extends Exception {

    private Object value;

    public WorkFlowException(Object ref) {
        // ref must not be null, because its toString is called for the message.
        super(ref.toString());
        value = ref;
        }

    public Object getValue() {
        return value;
        }

}
