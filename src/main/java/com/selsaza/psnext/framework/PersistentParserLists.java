package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.NamedItemList;

/**
 * The setup record of the parsers (setup record "Parsers", config items 41 to 44): one named list per kind
 * of parser (0 to 3; Sandbox.getParsers(kind) gives them), each named "Parsers" + kind.
 */
public class PersistentParserLists extends Sandbox.SandboxSetupList {
    private static final long serialVersionUID = 1L;

    /** The kinds of parser (0 to 3). */
    public static final int KIND_COUNT = 4;

    public PersistentParserLists() {
        super("Parsers", 0x1000000L);
    }

    @Override
    public NamedItemList createItemList() {
        return new NamedItemList();
    }

    /** The parsers of one kind as this record holds them (an empty list is added for a kind not held yet). */
    public NamedItemList getParsers(int kind) {
        String name = "Parsers" + kind;
        for (Object item : getItemList()) {
            if (item instanceof ParserList && name.equals(((ParserList) item).getName()))
                return (ParserList) item;
        }
        ParserList list = new ParserList(name);
        getItemList().add(list);
        return list;
    }

    /** A new database gets a list for every kind of parser (the sandbox's parsers are these lists). */
    @Override
    public void initialize(Sandbox sandbox) {
        super.initialize(sandbox);
        for (int kind = 0; kind < KIND_COUNT; kind++)
            getParsers(kind);
    }

    /** The lists read hold the log preferences of their types: they become the sandbox's log preferences. */
    @Override
    public void markLoaded(Sandbox sandbox) {
        super.markLoaded(sandbox);
        LogPreferenceList preferences = sandbox.getAllLogPreferences();
        preferences.clear();
        for (int kind = 0; kind < KIND_COUNT; kind++)
            preferences.addAll(getParsers(kind));
    }

    /** The parsers of one kind, named after it. */
    public static class ParserList extends NamedItemList implements NamedItem {
        private static final long serialVersionUID = 1L;

        public ParserList() {
        }

        public ParserList(String name) {
            setName4(name);
        }
    }
}
