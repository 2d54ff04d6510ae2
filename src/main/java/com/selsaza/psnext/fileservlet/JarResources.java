package com.selsaza.psnext.fileservlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The files of a jar (the help of one language), by their names in the jar. A jar up to
 * MAX_CACHED_SIZE bytes is read into memory once and can be kept (cacheable); a bigger one is read
 * from the file at each request. Without a jar the pages shipped with the program (English) are
 * served.
 */
public class JarResources {

    public static final long MAX_CACHED_SIZE = 64L * 1024 * 1024;

    /** True when the whole jar is held in memory. */
    public boolean cacheable;

    /** A page of the help shipped with the program (help_en/... beside this class). */
    static final String SHIPPED_INDEX = "help_en/index.html";

    private final String jarFileName;
    private final Map contents = new HashMap();
    private boolean shipped;

    public JarResources(String jarFileName) throws IOException {
        this.jarFileName = jarFileName;
        File file = new File(jarFileName);
        if (!file.isFile()) {
            if (JarResources.class.getResource(SHIPPED_INDEX) == null) {
                throw new IOException("Help jar not found: " + jarFileName);
            }
            // no help jar in the web application: the help pages shipped with the program
            shipped = true;
            cacheable = true;
            return;
        }
        cacheable = file.length() <= MAX_CACHED_SIZE;
        if (cacheable) {
            JarFile jar = new JarFile(file);
            try {
                for (Enumeration e = jar.entries(); e.hasMoreElements();) {
                    JarEntry entry = (JarEntry) e.nextElement();
                    if (!entry.isDirectory()) {
                        contents.put(entry.getName(), readAll(jar.getInputStream(entry)));
                    }
                }
            } finally {
                jar.close();
            }
        }
    }

    /**
     * @return the content of the named file of the jar, or null when it has none
     */
    public InputStream getResource(String name) throws IOException {
        if (shipped) {
            return JarResources.class.getResourceAsStream(name);
        }
        if (cacheable) {
            byte[] data = (byte[]) contents.get(name);
            return data == null ? null : new ByteArrayInputStream(data);
        }
        JarFile jar = new JarFile(jarFileName);
        try {
            JarEntry entry = jar.getJarEntry(name);
            return entry == null ? null : new ByteArrayInputStream(readAll(jar.getInputStream(entry)));
        } finally {
            jar.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
