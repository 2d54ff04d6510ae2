/*
 * Stand-in for the Perforce Java API class com.perforce.api.Change (not served by any registry):
 * a changelist, read with "p4 change -o" and written with "p4 change -i".
 */
package com.perforce.api;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Change
{
    public static final int PENDING = 1;
    public static final int SUBMITTED = 2;

    private Env env;
    private int number = -1;
    private String description = "";
    private int status = PENDING;

    public Change()
    {
        this(new Env());
    }

    public Change(Env env)
    {
        this.env = env;
    }

    /** The changelist of the number (read with sync when asked to). */
    public static Change getChange(Env env, String number, boolean sync) throws IOException
    {
        Change c = new Change(env);
        c.number = Integer.parseInt(number.trim());
        if (sync)
            c.sync();
        return c;
    }

    public int getNumber()
    {
        return number;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description == null ? "" : description;
    }

    public int getStatus()
    {
        return status;
    }

    /** Reads the description and status of the changelist. */
    public void sync() throws IOException
    {
        List<String> lines;
        try {
            lines = env.run(null, "change", "-o", Integer.toString(number));
        } catch (IOException e) {
            description = "no such change " + number;
            return;
        }
        StringBuilder desc = new StringBuilder();
        boolean inDesc = false;
        for (String line : lines) {
            if (line.startsWith("Status:"))
                status = line.contains("submitted") ? SUBMITTED : PENDING;
            if (line.startsWith("Description:")) {
                inDesc = true;
                continue;
            }
            if (inDesc) {
                if (line.startsWith("\t"))
                    desc.append(desc.length() > 0 ? "\n" : "").append(line.substring(1));
                else if (line.length() > 0)
                    inDesc = false;
            }
        }
        description = desc.toString();
    }

    /** Creates the changelist (or updates it) with its description. */
    public void commit() throws IOException
    {
        StringBuilder spec = new StringBuilder();
        spec.append("Change:\t").append(number > 0 ? Integer.toString(number) : "new").append('\n');
        spec.append("Description:\n");
        for (String line : description.split("\n"))
            spec.append('\t').append(line).append('\n');
        List<String> out = env.run(spec.toString(), "change", "-i");
        for (String line : out) {
            Matcher m = Pattern.compile("Change (\\d+) (created|updated)").matcher(line);
            if (m.find())
                number = Integer.parseInt(m.group(1));
        }
    }

    /** Resolves the files of the changelist, accepting the merged result when asked to. */
    public void resolve(boolean acceptMerged) throws IOException
    {
        if (number > 0)
            env.run(null, "resolve", acceptMerged ? "-am" : "-as", "-c", Integer.toString(number));
    }

    Env getEnv()
    {
        return env;
    }
}
