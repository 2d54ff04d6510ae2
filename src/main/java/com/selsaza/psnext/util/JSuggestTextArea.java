package com.selsaza.psnext.util;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text area for lists of names (separated by ',' or ';') that completes the name being typed
 * from its suggestions: the rest of the first suggestion starting with it is inserted, selected,
 * so typing on replaces it. It also tells whether its text was modified.
 */
public class JSuggestTextArea extends JTextArea implements DocumentListener
{
    public static final long serialVersionUID = 1L;

    private final List<String> suggestions = new ArrayList<String>();
    private boolean modified = false;
    private boolean completing = false;

    /** @param owner the dialog or panel the area is in */
    public JSuggestTextArea(Component owner, Collection suggestions)
    {
        super();
        if (suggestions != null)
            for (Object s : suggestions)
                if (s != null)
                    this.suggestions.add(s.toString());
        setLineWrap(true);
        setWrapStyleWord(true);
        getDocument().addDocumentListener(this);
    }

    public boolean isModified()
    {
        return modified;
    }

    public void setModified(boolean modified)
    {
        this.modified = modified;
    }

    @Override
    public void insertUpdate(DocumentEvent e)
    {
        modified = true;
        if (!completing && e.getLength() == 1)
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run()
                {
                    complete();
                }
            });
    }

    @Override
    public void removeUpdate(DocumentEvent e)
    {
        modified = true;
    }

    @Override
    public void changedUpdate(DocumentEvent e)
    {
    }

    /** Completes the name before the caret from the suggestions. */
    private void complete()
    {
        String text = getText();
        int caret = getCaretPosition();
        if (caret != text.length())
            return;
        int start = Math.max(text.lastIndexOf(','), text.lastIndexOf(';')) + 1;
        String typed = text.substring(start).trim();
        if (typed.length() == 0)
            return;
        for (String s : suggestions) {
            if (s.length() > typed.length() && s.toLowerCase().startsWith(typed.toLowerCase())) {
                completing = true;
                try {
                    String rest = s.substring(typed.length());
                    append(rest);
                    select(caret, caret + rest.length());
                } finally {
                    completing = false;
                }
                return;
            }
        }
    }
}
