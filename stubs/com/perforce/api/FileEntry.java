/*
 * Stand-in for the Perforce Java API class com.perforce.api.FileEntry (not served by any
 * registry): a file of the depot; opens files for add and edit with "p4 add" and "p4 edit".
 */
package com.perforce.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileEntry
{
    private final Env env;
    private final String path;
    private String depotPath;

    public FileEntry(Env env, String path)
    {
        this.env = env;
        this.path = path;
    }

    /** Reads the depot path of the file ("p4 fstat"). */
    public void sync() throws IOException
    {
        for (String line : env.run(null, "fstat", path))
            if (line.startsWith("... depotFile "))
                depotPath = line.substring("... depotFile ".length()).trim();
    }

    public String getDepotPath()
    {
        return depotPath;
    }

    public String getPath()
    {
        return path;
    }

    public void openForEdit() throws IOException
    {
        env.run(null, "edit", path);
    }

    private static String[] changeArgs(String cmd, Change change, String path)
    {
        if (change != null && change.getNumber() > 0)
            return new String[] { cmd, "-c", Integer.toString(change.getNumber()), path };
        return new String[] { cmd, path };
    }

    public static FileEntry openForAdd(Env env, String path, Change change) throws IOException
    {
        env.run(null, changeArgs("add", change, path));
        return new FileEntry(env, path);
    }

    /**
     * Opens the file for edit in the changelist; with sync the file is brought to the head
     * revision first; with lock it is locked too.
     */
    public static FileEntry openForEdit(Env env, String path, boolean sync, boolean lock, Change change)
            throws IOException
    {
        if (sync)
            env.run(null, "sync", path);
        env.run(null, changeArgs("edit", change, path));
        if (lock)
            env.run(null, "lock", path);
        return new FileEntry(env, path);
    }

    /** The files opened in the client ("p4 opened"); with allClients those of every client. */
    public static List<FileEntry> getOpened(Env env, boolean allClients) throws IOException
    {
        List<FileEntry> result = new ArrayList<FileEntry>();
        List<String> lines = allClients ? env.run(null, "opened", "-a") : env.run(null, "opened");
        for (String line : lines) {
            int hash = line.indexOf('#');
            if (line.startsWith("//") && hash > 0) {
                FileEntry f = new FileEntry(env, line.substring(0, hash));
                f.depotPath = f.path;
                result.add(f);
            }
        }
        return result;
    }
}
