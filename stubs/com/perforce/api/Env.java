/*
 * Stand-in for the Perforce Java API class com.perforce.api.Env (not served by any registry):
 * the settings of a Perforce connection (P4PORT, P4USER, P4PASSWD, P4CLIENT), used by the other
 * stand-ins, which run the p4 command line program with them.
 */
package com.perforce.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Env
{
    private final Properties props = new Properties();

    public Env()
    {
    }

    public Env(Properties p)
    {
        if (p != null)
            props.putAll(p);
    }

    public String getProperty(String key)
    {
        return props.getProperty(key);
    }

    /** Checks that the server answers with these settings ("p4 info"); throws when it does not. */
    public void checkValidity() throws IOException
    {
        run(null, "info");
    }

    /**
     * Runs "p4 args..." with this environment, feeding it the input (or nothing), and returns its
     * output lines; a failing run throws.
     */
    List<String> run(String input, String... args) throws IOException
    {
        List<String> cmd = new ArrayList<String>();
        cmd.add(props.getProperty("p4.executable", "p4"));
        for (String a : args)
            cmd.add(a);
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.redirectErrorStream(true);
        Map<String, String> env = pb.environment();
        for (String k : new String[] { "P4PORT", "P4USER", "P4PASSWD", "P4CLIENT" }) {
            String v = props.getProperty(k, props.getProperty(k.toLowerCase().replace("p4", "p4.")));
            if (v != null)
                env.put(k, v);
        }
        Process p = pb.start();
        Utils.register(p);
        try (OutputStream out = p.getOutputStream()) {
            if (input != null)
                out.write(input.getBytes("UTF-8"));
        }
        List<String> lines = new ArrayList<String>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"))) {
            String line;
            while ((line = r.readLine()) != null)
                lines.add(line);
        }
        try {
            if (p.waitFor() != 0)
                throw new IOException("p4 " + String.join(" ", args) + " failed: " + String.join("\n", lines));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("p4 interrupted");
        } finally {
            Utils.unregister(p);
        }
        return lines;
    }
}
